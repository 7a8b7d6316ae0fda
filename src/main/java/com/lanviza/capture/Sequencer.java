package com.lanviza.capture;

/**
 * The sequence number of uploaded frames; advanced once per frame, before anything reads it.
 */
public class Sequencer {
    /**
     * Starts at 0, so the first frame, which is advanced before it is read, is number 1.
     */
    private int value;

    public synchronized void advance() {
        value++;
    }

    public synchronized int current() {
        return value;
    }
}
