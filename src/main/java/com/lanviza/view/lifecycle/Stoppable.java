package com.lanviza.view.lifecycle;

/**
 * A part that can be stopped for good.
 */
public interface Stoppable {
    /**
     * Final: a stopped part is not resumed; Suspendable is for pausing.
     */
    void stop();
}
