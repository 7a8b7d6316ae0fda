package com.lanviza.session.report;

import com.lanviza.perf.log.Level;

/**
 * Hears the reports a capture writes about itself.
 */
public interface ReportSink {
    /**
     * Called once per report; kind is the report's log level.
     */
    void report(Level kind, String message);
}
