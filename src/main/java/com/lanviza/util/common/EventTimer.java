package com.lanviza.util.common;

/**
 * Event time in milliseconds since the last reset, moved by the session's clock offset.
 */
public class EventTimer {

    private long start = System.currentTimeMillis();

    public void reset() {
        start = System.currentTimeMillis();
    }

    public long timestamp(long now, long clockOffset) {
        // E.g. start 1000, now 1500 and offset 20 give 520 ms.
        return now - start + clockOffset;
    }
}
