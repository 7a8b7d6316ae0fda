/*
 * Wraps a window's Window.Callback so touches, selected keys and EditText focus changes are
 * recorded into the EventQueue before the calls reach the original callback. install creates one
 * interceptor per window, stores it and the root view in static weak maps, installs it as the
 * window callback and registers it for focus changes. A posted runnable then builds the
 * GestureDetector, whose GestureTracker feeds tap records back through recordTouch. suspend and
 * resume switch recording off and on; stop restores the original callback. While either flag is
 * set, dispatches go straight to the delegate.
 */
package com.lanviza.capture;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import com.lanviza.Constants;
import com.lanviza.recorder.SessionRecorder;
import com.lanviza.events.EventQueue;
import com.lanviza.model.Event;
import com.lanviza.model.ViewEvent;
import com.lanviza.view.lifecycle.DelayedAction;
import com.lanviza.view.lifecycle.Stoppable;
import com.lanviza.view.lifecycle.Suspendable;
import com.lanviza.view.util.ViewUtils;
import com.lanviza.view.helpers.StatusBarHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * <p>
 * Intercepts events before they get sent to the target window
 */
public abstract class WindowInterceptor implements Window.Callback, ViewTreeObserver.OnGlobalFocusChangeListener, Stoppable, Suspendable {
    // Map of window => root view / interceptor. The values are weak too: the view and the
    // interceptor's delegate reach the window, and would keep a destroyed activity's entry alive.
    private static final WeakHashMap<Window, WeakReference<View>> viewByWindow = new WeakHashMap<Window, WeakReference<View>>();
    /**
     * install checks viewByWindow to detect a wrapped window, but returns the existing interceptor
     * from this map.
     */
    private static final WeakHashMap<Window, WeakReference<WindowInterceptor>> interceptorByWindow = new WeakHashMap<Window, WeakReference<WindowInterceptor>>();
    private final NodeBuilder nodeBuilder;
    /**
     * Held weakly, so the interceptor alone does not keep the window alive.
     */
    private WeakReference<Window> windowRef;
    /**
     * Package-visible so GestureTracker can check both flags; suspended toggles, while stopped is
     * only ever set to true.
     */
    boolean suspended = false;
    boolean stopped = false;


    /**
     * Null until the runnable posted by install runs, so every use checks it first.
     */
    private GestureDetector gestureDetector;
    /**
     * One tracker serves as both the gesture listener and the double-tap listener of the detector.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureTracker(this);

    private EventQueue eventQueue;
    private SessionRecorder settings;
    /**
     * The window's callback from before install; it receives the forwarded calls and stop puts it
     * back.
     */
    private Window.Callback delegate;

    /**
     * Records touch event
     */
    static class TouchRecord {
        private ViewEvent.TapType type;
        private View view;
        private long time;

        public TouchRecord(ViewEvent.TapType type, View view, long time) {
            this.type = type;
            this.view = view;
            this.time = time;
        }

        public ViewEvent.TapType getType() {
            return type;
        }

        public View getView() {
            return view;
        }

        public long getTime() {
            return time;
        }
    }

    /**
     * LongPressTimer uses cancel to make an already posted run do nothing.
     */
    interface CancelableRunnable extends Runnable {
        void cancel();
    }


    /**
     * Raw touch and key payloads share this one event type and are told apart by their "t" entry:
     * 0 for a touch, 1 for a key.
     */
    private void sendEvent(Map<String, Integer> payload) {
        Event event = new Event(3, payload);
        eventQueue.addEvent(event);
    }

    /**
     * Installs an event interceptor into a view hierarchy.
     * returns the existing interceptor if the window
     * is already intercepted.
     *
     * @param view       A view that is part of the window
     * @param eventQueue Event queue
     */
    public static WindowInterceptor install(View view, final EventQueue eventQueue, final SessionRecorder settings, NodeBuilder nodeBuilder) {
        Window window = StatusBarHelper.getWindow(view, true);
        // A window already in viewByWindow falls through and gets its existing interceptor back; a
        // null window falls through and gets null.
        if (window != null && !viewByWindow.containsKey(window)) {
            WeakReference<Window> windowRef = new WeakReference<>(window);

            // The current callback is captured as the delegate before it is replaced, which is
            // what lets stop restore it.
            final WindowInterceptor listener = new WindowInterceptor(eventQueue, settings, windowRef, window.getCallback(), nodeBuilder) {

                @Override
                protected View getRootView() {
                    // The view is looked up again on every call, so this returns null once stop
                    // has removed the entry or the view has been collected.
                    Window window = windowRef.get();
                    if (window != null) {
                        WeakReference<View> viewRef = viewByWindow.get(window);
                        View view = viewRef != null ? viewRef.get() : null;
                        if (view != null) {
                            // Every successful lookup also posts two DelayedAction runnables, one
                            // for the view and one for the window, to run 2000 ms later.
                            view.postDelayed(new DelayedAction<View>(view), 2000);
                            view.postDelayed(new DelayedAction<Window>(window), 2000);
                        }
                        return view;
                    }
                    return null;
                }
            };
            // Only weak references are stored, so the maps never keep the view or the interceptor
            // alive.
            viewByWindow.put(window, new WeakReference<>(view));
            interceptorByWindow.put(window, new WeakReference<>(listener));

            window.setCallback(listener);
            view.getViewTreeObserver().addOnGlobalFocusChangeListener(listener);
            // The detector is built later in a posted runnable, so touches that arrive before it
            // runs are recorded only as raw touches.
            view.post(new Runnable() {
                @Override
                public void run() {
                    listener.initGestureDetector(window.getContext().getApplicationContext());
                }
            });


            return listener;
        }

        WeakReference<WindowInterceptor> interceptorRef = interceptorByWindow.get(window);
        return interceptorRef != null ? interceptorRef.get() : null;
    }


    /**
     * Ctor
     *
     * @param eventQueue Event queue
     * @param delegate   Original window callback
     */
    public WindowInterceptor(EventQueue eventQueue, SessionRecorder settings, WeakReference<Window> windowRef, Window.Callback delegate, NodeBuilder nodeBuilder) {
        this.eventQueue = eventQueue;
        this.settings = settings;
        this.delegate = delegate;
        this.nodeBuilder = nodeBuilder;
        this.windowRef = windowRef;
    }

    /**
     * Gets root view to navigate from
     */
    protected abstract View getRootView();


    public void initGestureDetector(Context context) {
        gestureDetector = new GestureDetector(context.getApplicationContext(), gestureListener);
        gestureDetector.setOnDoubleTapListener(gestureListener);
        // The detector's own long press is turned off; GestureTracker's timer decides long presses
        // instead.
        gestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Hit-tests from getRootView using raw screen coordinates truncated to int; each call also
     * triggers the root view's delayed posts.
     */
    View findTouchedView(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        return ViewUtils.findViewAt(getRootView(), x, y);
    }


    /**
     * Records a touch, either as a recognized tap or as a raw touch event
     */
    final void recordTouch(MotionEvent event, TouchRecord input) {
        try {
            View view = input != null ? input.getView() : findTouchedView(event);
            // A touch outside every view is dropped entirely, so even its raw coordinates are not
            // reported.
            if (view == null) {
                return;
            }

            if (input != null && settings.isCapturingTouches()) {
                ViewEvent.TapType type = input.getType();
                String path = nodeBuilder.getPath(view);
                ViewEvent viewEvent = new ViewEvent(view, type, path, settings.getMaskOptions());
                // The event is stamped with the down time from the record, not the time
                // recognition finished.
                eventQueue.addEvent(viewEvent, input.getTime());

                // stop here
                return;
            }

            // Raw touch: report the scaled screen coordinates
            if (input == null) {
                final float x = event.getRawX();
                final float y = event.getRawY();
                // Coordinates are scaled the same way as the screenshot; for example, raw x 721.6
                // at scale 0.5 gives 360.
                final int cx = (int) (x * settings.getScale());
                final int cy = (int) (y * settings.getScale());

                Map<String, Integer> payload = new HashMap<String, Integer>(4);
                payload.put("t", 0);
                payload.put("act", event.getAction());
                payload.put("x", cx);
                payload.put("y", cy);
                sendEvent(payload);
            }

        } catch (Throwable e) {
            // Errors are only logged, so recording never interrupts touch dispatch.
            Log.d(Constants.TAG, "TouchListener Exception: ", e);
        }
    }

    @Override
    public boolean isSuspended() {
        return suspended;
    }

    @Override
    public void suspend() {
        this.suspended = true;
    }

    @Override
    public void resume() {
        this.suspended = false;
    }

    /**
     * Restores the original callback, removes the focus listener and drops this window's entries
     * from both maps. The stopped flag makes every dispatch pass straight through from then on.
     */
    @Override
    public void stop() {
        // Set first, so dispatches that arrive during teardown already pass straight through.
        this.stopped = true;

        Window window = windowRef.get();

        // If the window has already been collected there is nothing to restore, and the weak keys
        // drop its map entries on their own.
        if (window != null) {
            window.setCallback(delegate);
            WeakReference<View> viewRef = viewByWindow.remove(window);
            View view = viewRef != null ? viewRef.get() : null;
            if (view != null) {
                view.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
            }
            interceptorByWindow.remove(window);
        }

        // Only the double-tap and context-click listeners are cleared; the detector keeps its
        // gesture listener.
        if (this.gestureDetector != null) {
            this.gestureDetector.setOnDoubleTapListener(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.gestureDetector.setContextClickListener(null);
            }
        }
    }


    /**
     * Intercept keyboard event
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Nothing is recorded while suspended or stopped, but the key is still delivered.
        if (suspended || stopped) {
            return delegate.dispatchKeyEvent(event);
        }
        // Only these keys are reported
        int[] reportedKeyCodes = {
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_HOME,
                KeyEvent.KEYCODE_MOVE_HOME,
                KeyEvent.KEYCODE_APP_SWITCH,
                KeyEvent.KEYCODE_SEARCH,
                KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_MUTE,
                KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_ALL_APPS
        };

        // Only the listed key codes are reported, and at most once per event.
        for (int code : reportedKeyCodes) {
            if (code != event.getKeyCode()) {
                continue;
            }

            try {
                Map<String, Integer> payload = new HashMap<String, Integer>(4);
                // Key payloads use "t" = 1 and carry the action and key code.
                payload.put("t", 1);
                payload.put("act", event.getAction());
                payload.put("kc", event.getKeyCode());
                sendEvent(payload);

            } catch (Exception e) {
                // Ignore
            }
            break;
        }

        // The key is forwarded whether or not it was reported, and the delegate's result is
        // returned.
        return delegate.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public void onGlobalFocusChanged(View oldView, View newView) {
        // Focus changes are not recorded while suspended or stopped.
        if (suspended || stopped) {
            return;
        }
        // Losing focus is queued before gaining it, so moving between two EditTexts yields a lost
        // event and then a gained event.
        if (oldView instanceof EditText) {
            eventQueue.addEvent(new ViewEvent((EditText) oldView, ViewEvent.FocusType.FOCUS_LOST, nodeBuilder.getInfo(oldView), settings.getMaskOptions()));
        }
        if (newView instanceof EditText) {
            eventQueue.addEvent(new ViewEvent((EditText) newView, ViewEvent.FocusType.FOCUS_GAINED, nodeBuilder.getInfo(newView), settings.getMaskOptions()));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (suspended || stopped) {
            return delegate.dispatchTouchEvent(event);
        }
        try {
            // The raw touch is recorded before the detector sees the event, so a down is queued
            // before any tap that it leads to.
            recordTouch(event, null);

            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }

        } catch (Throwable e) {
            Log.e(Constants.TAG, "Exception during TouchListener dispatch", e);
        }

        // The delegate receives the event even when recording threw an exception.
        return delegate.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return delegate.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (suspended || stopped) {
            return delegate.dispatchGenericMotionEvent(event);
        }

        // onGenericMotionEvent exists only from API 23, so older devices just forward the event.
        if (gestureDetector != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gestureDetector.onGenericMotionEvent(event);
        }

        return delegate.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return delegate.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return delegate.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        delegate.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        delegate.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        delegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        delegate.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return delegate.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        // Below API 23 this returns false without calling the delegate.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? delegate.onSearchRequested(searchEvent) : false;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // Below API 23 no action mode is created here, and the delegate is not asked.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? delegate.onWindowStartingActionMode(callback, type) : null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // Below Honeycomb this returns null instead of delegating.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? delegate.onWindowStartingActionMode(callback) : null;
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Forwarded only on API 24 and later; on older devices it does nothing.
            delegate.onProvideKeyboardShortcuts(data, menu, deviceId);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Forwarded only on API 26 and later.
            delegate.onPointerCaptureChanged(hasCapture);
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Action mode callbacks are forwarded only on Honeycomb and later.
            delegate.onActionModeStarted(mode);
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            delegate.onActionModeFinished(mode);
        }
    }
}
