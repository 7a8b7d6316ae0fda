package com.lanviza.perf.log;

/**
 * Level of a capture report handed to a ReportSink.
 */
public enum Level {
    /**
     * The only level; every report carries it.
     */
    I
}
