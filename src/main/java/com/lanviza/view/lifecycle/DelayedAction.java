package com.lanviza.view.lifecycle;

/**
 * Posted with a delay, it holds a strong reference to its target until it runs, so that a target
 * kept only in weak maps is not collected in the meantime.
 */
public class DelayedAction<T> implements Runnable {
    private T target;

    public DelayedAction(T target) {
        this.target = target;
    }

    @Override
    public void run() {
        // Dropping the reference once run lets the target be collected again.
        target = null;
    }
}
