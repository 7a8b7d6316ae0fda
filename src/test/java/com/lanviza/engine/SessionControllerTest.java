/*
 * Starts a SessionController on a Robolectric activity, with a local BackendStub behind it and a
 * Wi-Fi connection faked through ConnectivityManager, then checks what reached the stub and what
 * was left in session storage. Most of the work runs on background threads, so waitFor polls a
 * condition while idling the main looper in 100 ms slices until it holds or 20 s pass. The start
 * helper begins a session and returns its token once it is active, which is how the tests tie
 * frames, events, screenshots and stored file names back to one session.
 */
package com.lanviza.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;
import com.lanviza.capture.WindowInterceptor;
import com.lanviza.config.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import backend.BackendStub;

/**
 * Jobs 4, 5, 7 and 9 through the engine as an app starts it: a session records frames, with the
 * views the app hides masked, and events into the backend stand-in until stopped; an offline
 * session saves its batches; the last screenshot and its view tree are sent on the next start; an
 * update offer in the session reply is shown and Update opens its URL.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionControllerTest {
    private BackendStub backend;
    private Config config;
    private SessionController controller;
    private Activity activity;
    private LinearLayout layout;

    @Before
    public void setUp() throws Exception {
        backend = BackendStub.start(0);
        // Reports a connected Wi-Fi network, so the device appears online to the controller.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        config = new Config(backend.url(), "app-token", new FeedbackOptions());
        controller = new SessionController(RuntimeEnvironment.getApplication(), config);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Three 100 by 100 red views; the first test hides the second by reference and the third
        // by id, then checks that their red centres vanish from frames.
        for (String shown : new String[] {"Hello lanviza", "Hidden view", "Hidden id"}) {
            TextView text = new TextView(activity);
            text.setText(shown);
            text.setBackgroundColor(Color.RED);
            text.setId(View.generateViewId());
            layout.addView(text, 100, 100);
        }
        activity.setContentView(layout);
    }

    @After
    public void tearDown() {
        controller.stopSession();
        backend.stop();
    }

    /**
     * Loops until done holds, failing after 20 s of real time; each pass runs 100 ms of
     * main-looper time and sleeps 10 ms so background threads can progress.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private String start() throws InterruptedException {
        controller.startSession(activity, config, true);
        waitFor(() -> controller.getSession().isSessionActive());
        // Returns the token the backend issued, used to match requests and stored file names to
        // this session.
        return controller.getSession().getSession().getToken();
    }

    private String[] lastScreenshots(String token) {
        // Matches stored last-screenshot files by a name prefix that embeds the session token.
        return new File(controller.getSession().getStoragePath())
                .list((dir, name) -> name.startsWith("lanviza-last-screenshot." + token + "."));
    }

    /** Whether the centre of this view is red in a frame scaled to half. */
    private static boolean redIn(Bitmap frame, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Halves the window position of the view's centre to index the half-size frame; a view at
        // x 0 and 100 wide is sampled at column (0 + 50) / 2 = 25.
        int pixel = frame.getPixel((at[0] + view.getWidth() / 2) / 2, (at[1] + view.getHeight() / 2) / 2);
        // Strong red with little green counts as red, so a masked centre of another colour reads
        // as not red.
        return Color.red(pixel) > 200 && Color.green(pixel) < 80;
    }

    @Test
    public void sessionRecordsFramesAndEventsUntilStopped() throws Exception {
        // One view is hidden by reference and one by id before the session starts, so both kinds
        // of hiding are covered.
        controller.getViewFilter().hide(layout.getChildAt(1));
        controller.getViewFilter().hideId(layout.getChildAt(2).getId());
        String token = start();
        assertEquals(1, backend.requests("/session").size());
        assertEquals("app-token", backend.requests("/session").get(0).fields.get("token"));

        waitFor(() -> !backend.requests("/frame").isEmpty());
        BackendStub.Request frame = backend.requests("/frame").get(0);
        assertEquals(200, frame.status);
        assertEquals(token, frame.fields.get("sessionToken"));
        // The frame body is decoded as an image so its pixels can be checked against the views'
        // positions.
        Bitmap jpeg = BitmapFactory.decodeByteArray(frame.body, 0, frame.body.length);
        assertTrue(redIn(jpeg, layout.getChildAt(0)));
        assertFalse(redIn(jpeg, layout.getChildAt(1)));
        assertFalse(redIn(jpeg, layout.getChildAt(2)));

        long now = SystemClock.uptimeMillis();
        // Sent through the window callback, which the session has replaced, so the touch should be
        // queued as a raw event.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Flushing pushes the batch out now, and the wait then looks for a batch that contains a
        // kind 3 event.
        controller.eventQueue.flush();
        waitFor(() -> backend.requests("/events").stream().anyMatch(r -> r.fields.get("events").contains("\"kind\":3")));
        assertEquals(token, backend.requests("/events").get(0).fields.get("sessionToken"));
        assertEquals(200, backend.requests("/events").get(0).status);
        String events = backend.requests("/events").stream().map(r -> r.fields.get("events")).collect(Collectors.joining());
        assertTrue(events.contains("Hello lanviza"));
        // The hidden views' texts must appear in no events batch, while the visible view's text
        // must.
        assertFalse(events.contains("Hidden"));

        controller.stopSession();
        // After stopping, the frame count is taken, three seconds of looper time pass, and the
        // count must not have grown.
        Thread.sleep(500);
        int frames = backend.requests("/frame").size();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertEquals(frames, backend.requests("/frame").size());
        // Stopping must also restore the window's own callback and end shake listening.
        assertFalse(activity.getWindow().getCallback() instanceof WindowInterceptor);
        assertFalse(controller.feedbackManager.isShakeListening());
        assertFalse(controller.getSession().isSessionActive());
    }

    @Test
    public void offlineSessionSavesItsBatchesAndSendsNone() throws Exception {
        // Offline mode is set before start, so the flushed batch should be saved as a
        // lanviza-events file for this token and none sent.
        controller.getEventQueue().enableOfflineMode();
        String token = start();
        controller.getEventQueue().addTypeEvent(16, "screen", "Offline");
        controller.getEventQueue().flush();
        File storage = new File(controller.getSession().getStoragePath());
        waitFor(() -> storage.list((dir, name) -> name.startsWith("lanviza-events." + token + ".")).length > 0);
        assertTrue(backend.requests("/events").isEmpty());
    }

    @Test
    public void lastScreenshotIsSentOnTheNextStart() throws Exception {
        String first = start();
        // Waits for the first saved screenshot and keeps its name to compare against later frames.
        waitFor(() -> lastScreenshots(first).length > 0);
        String saved = lastScreenshots(first)[0];
        // a later frame replaces it: only the last one is kept
        waitFor(() -> lastScreenshots(first).length > 0 && !saved.equals(lastScreenshots(first)[0]));
        assertEquals(1, lastScreenshots(first).length);
        controller.stopSession();

        // The second start should send the first session's saved screenshot and view tree under
        // the first token, after which both files are expected to be deleted.
        String second = start();
        waitFor(() -> !backend.requests("/screenshot").isEmpty());
        BackendStub.Request sent = backend.requests("/screenshot").get(0);
        assertEquals(200, sent.status);
        assertEquals(first, sent.fields.get("sessionToken"));
        assertTrue(sent.files.get("screenshot").length > 0);
        BackendStub.Request tree = backend.await("/viewnode", 1).get(0);
        assertEquals(200, tree.status);
        assertEquals(first, tree.fields.get("sessionToken"));
        assertTrue(!first.equals(second));
        waitFor(() -> lastScreenshots(first).length == 0);
        waitFor(() -> new File(controller.getSession().getStoragePath())
                .list((dir, name) -> name.startsWith("lanviza-last-viewnode." + first + ".")).length == 0);
    }

    @Test
    public void updateOfferIsShownAndUpdateOpensTheDownloadUrl() throws Exception {
        Map<String, String> offer = new HashMap<>();
        offer.put("latestVersion", "2.0");
        offer.put("dialogTitle", "Version 2.0 is ready");
        offer.put("versionName", "2.0");
        offer.put("downloadUrl", "https://example.com/app-2.0.apk");
        // The stub includes this offer in its reply to the session request for app-token.
        backend.offerUpdate("app-token", offer);

        start();
        // The dialog is expected to be showing as soon as start returns.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Version 2.0 is ready", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the click's work runs before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/app-2.0.apk", intent.getDataString());
    }
}
