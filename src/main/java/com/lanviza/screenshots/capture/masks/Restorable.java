package com.lanviza.screenshots.capture.masks;

/**
 * Undoes one change made to the live UI for a capture.
 */
public interface Restorable {
    /**
     * Undoes only the change that existed when this restorer was made.
     */
    void restore();
}
