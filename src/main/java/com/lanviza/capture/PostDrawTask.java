package com.lanviza.capture;

/**
 * Runs right after the draw that started the copy and removes the draw listener, which the
 * view tree does not allow inside onDraw itself.
 */
class PostDrawTask implements Runnable {

    /**
     * Its view is the one whose tree observer the listener was added to.
     */
    final WindowDrawListener listener;

    PostDrawTask(WindowDrawListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.view.getViewTreeObserver().removeOnDrawListener(listener);
    }
}
