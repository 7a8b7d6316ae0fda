/*
 * Drives a Robolectric activity holding a button and two text fields through a WindowInterceptor
 * installed from the button, then reads what it queued back out of the EventQueue as JSON. Events
 * go in through the window's callback, which is the interceptor once install has run, so each test
 * can check what was queued and, through the Host counters, that the activity still received every
 * touch and key. The main looper is idled by hand between steps, so gesture timing comes from idle
 * durations rather than from real time.
 */
package com.lanviza.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanviza.events.EventQueue;
import com.lanviza.model.Event;
import com.lanviza.recorder.SessionRecorder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 4, input: an installed WindowInterceptor queues taps, listed keys and focus changes and
 * still passes every event on to the window's own callback.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowInterceptorTest {

    /**
     * Counts every touch and key dispatch that reaches the activity, so the tests can show the
     * interceptor forwarded events rather than swallowing them.
     */
    public static class Host extends Activity {
        int touches;
        int keys;

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            touches++;
            return super.dispatchTouchEvent(ev);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            keys++;
            return super.dispatchKeyEvent(event);
        }
    }

    private final EventQueue queue = new EventQueue();
    private Host host;
    private Button button;
    private EditText name;
    private EditText password;
    private Window.Callback callback;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(Host.class).setup().get();
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        button = new Button(host);
        button.setText("Go");
        name = new EditText(host);
        name.setText("Ann");
        password = new EditText(host);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText("secret");
        layout.addView(button);
        layout.addView(name);
        layout.addView(password);
        host.setContentView(layout);
        // Runs the pending layout pass, so the button has a size and a screen position before any
        // touch is aimed at it.
        idle(0);

        WindowInterceptor.install(button, queue, new SessionRecorder(new JSONObject()), new NodeBuilder());
        // Lets anything install posted to the main looper run before the window callback is read.
        idle(0);
        callback = host.getWindow().getCallback();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due in that time; 0 only
        // runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, long downTime) {
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // Aims at the button's centre in screen coordinates, and the same downTime for down and up
        // keeps both in one gesture.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f, 0);
        // True means the dispatch reported the event as handled somewhere down the chain.
        assertTrue(callback.dispatchTouchEvent(event));
    }

    /**
     * The hold between down and up is what the first test varies to get short and long taps.
     */
    private void tap(long holdMs) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down);
        idle(holdMs);
        touch(MotionEvent.ACTION_UP, down);
    }

    private List<JSONObject> events(int kind) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (Event e : queue.getPendingEvents()) {
            JSONObject json = e.toJson();
            // Keeps only events of the given kind and returns their data objects in queue order.
            if (json.getInt("kind") == kind) {
                found.add(json.getJSONObject("data"));
            }
        }
        return found;
    }

    @Test
    public void tapsAreQueuedAndReachTheWindow() throws Exception {
        // Four taps are made but three tap events are expected: 50 ms is short, 700 ms is long,
        // and the last two 50 ms taps, only 100 ms apart, must merge into one DOUBLE.
        tap(50);
        idle(400);
        tap(700);
        idle(400);
        tap(50);
        idle(100);
        tap(50);
        idle(400);

        List<JSONObject> taps = events(5);
        assertEquals(3, taps.size());
        assertEquals("SHORT", taps.get(0).getString("tap"));
        assertEquals("LONG", taps.get(1).getString("tap"));
        assertEquals("DOUBLE", taps.get(2).getString("tap"));
        assertTrue(taps.get(0).getString("path").endsWith("android.widget.Button[1]"));
        assertEquals("Go", taps.get(0).getString("text"));
        // every down and up is also a raw touch, and reached the activity
        assertEquals(8, events(3).size());
        assertEquals(8, host.touches);
    }

    @Test
    public void listedKeysAndFocusChangesAreQueued() throws Exception {
        callback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        callback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Of the two key downs only VOLUME_UP is expected in the queue; KEYCODE_A must be left
        // out, yet both still reach the activity.
        List<JSONObject> keys = events(3);
        assertEquals(1, keys.size());
        assertEquals(1, keys.get(0).getInt("t"));
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, keys.get(0).getInt("kc"));
        assertEquals(2, host.keys);

        name.requestFocus();
        password.requestFocus();
        // Moving focus from name to password gives three records: name gained, name lost, then
        // password gained with its text masked.
        List<JSONObject> focus = events(6);
        assertEquals(3, focus.size());
        assertEquals("FOCUS_GAINED Ann", focus.get(0).getString("focus") + " " + focus.get(0).getString("text"));
        assertEquals("FOCUS_LOST Ann", focus.get(1).getString("focus") + " " + focus.get(1).getString("text"));
        assertEquals("FOCUS_GAINED *****", focus.get(2).getString("focus") + " " + focus.get(2).getString("text"));

        // a suspended or stopped interceptor records no focus change
        WindowInterceptor interceptor = (WindowInterceptor) callback;
        // The cast works because install made the interceptor the window's callback.
        interceptor.suspend();
        name.requestFocus();
        interceptor.resume();
        interceptor.stop();
        password.requestFocus();
        assertEquals(3, events(6).size());
    }

    /** The interceptors' window maps keep no destroyed activity alive. */
    @Test
    public void aDestroyedActivityIsNotKeptByItsInterceptor() throws Exception {
        // A second activity gets its own interceptor, installed from its decor view, and then runs
        // its lifecycle through to destroyed.
        ActivityController<Host> other = Robolectric.buildActivity(Host.class).setup();
        WindowInterceptor.install(other.get().getWindow().getDecorView(), queue, new SessionRecorder(new JSONObject()), new NodeBuilder());
        idle(0);
        WeakReference<Host> gone = new WeakReference<>(other.get());
        other.pause().stop().destroy();
        other = null;
        // Up to 50 collections, 20 ms apart, give the collector about a second to clear the weak
        // reference; it stays set only while something still holds the activity.
        for (int i = 0; i < 50 && gone.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(gone.get());
    }
}
