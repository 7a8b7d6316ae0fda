package com.lanviza.util.lifecycle;

/**
 * A part with a background worker that can be shut down for good.
 */
public interface Stoppable {
    /**
     * Ends the worker for good; the part is not started again.
     */
    void shutdown();
}
