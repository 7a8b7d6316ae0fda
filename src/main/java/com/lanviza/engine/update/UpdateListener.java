package com.lanviza.engine.update;

/**
 * Hears how an update offer ended: 0 no activity, 1 bad offer, 2 declined, 7 no download URL.
 */
public interface UpdateListener {
    /**
     * The engine logs each result and passes it on to the Config's listener.
     */
    void onUpdateResult(int result);
}
