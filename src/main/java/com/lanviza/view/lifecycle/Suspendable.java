package com.lanviza.view.lifecycle;

/**
 * A part that can be paused and resumed while it stays installed.
 */
public interface Suspendable {
    /**
     * True after suspend until the next resume.
     */
    boolean isSuspended();

    void suspend();

    void resume();
}
