/*
 * Runs the feedback flow end to end under Robolectric. setUp starts a BackendStub on a free port,
 * adds an accelerometer to the shadow SensorManager, and starts a SessionController against that
 * server, waiting until its session is active. The tests then feed accelerometer samples or call a
 * FeedbackManager directly, press AlertDialog buttons, and follow the started intents into
 * BundleRegistry and ProvideFeedbackActivity. Finally they check what the server recorded.
 * Callbacks posted to the main thread only run when the main looper is idled, so every wait goes
 * through waitFor, which idles it while polling. formView, fillAndSend and find are public static
 * helpers that locate and operate the form's views.
 */
package com.lanviza.engine.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.config.Config;
import com.lanviza.core.ActivityProvider;
import com.lanviza.engine.SessionController;
import com.lanviza.feedback.ui.FeedbackView;
import com.lanviza.util.constants.BundleKeys;
import com.lanviza.util.helpers.BundleRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

/**
 * Job 2 with job 1's send, as an app runs it: the app starts SessionController against the stand-in,
 * a shake of the accelerometer asks for feedback, Yes opens the form and Send reaches the backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackManagerTest {
    private BackendStub backend;
    private SessionController controller;
    private Activity activity;
    /**
     * Filled only by onFeedbackSent below; the first test waits until it is non-empty.
     */
    private final List<FeedbackContent> sent = new ArrayList<>();
    /**
     * Passed into Config in setUp, so sends made through the controller's session report here;
     * cancelled and failed outcomes are ignored.
     */
    private final FeedbackOptions options = new FeedbackOptions().setCallback(new FeedbackOptions.Callback() {
        public void onFeedbackSent(FeedbackContent content) {
            sent.add(content);
        }

        public void onFeedbackCancelled() {
        }

        public void onFeedbackFailed(int reason, FeedbackContent content) {
        }
    });

    /**
     * Polls for up to 20 s. Each round idles the main looper for 100 ms of Robolectric time, then
     * sleeps 10 ms of real time so other threads can progress. If the condition already holds, it
     * returns without idling at all. If the deadline passes, the test fails with "timed out".
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp() throws Exception {
        // resumed is a static field, so it is cleared before each test as well as in tearDown;
        // otherwise a value left by an earlier test could carry over.
        ProvideFeedbackActivity.resumed = false;
        // Port 0 lets the system pick a free port; url() reports the one actually bound.
        backend = BackendStub.start(0);
        Context app = RuntimeEnvironment.getApplication();
        // Registers an accelerometer on the application's shadow SensorManager; accelerate later
        // delivers events to every listener registered with this same manager.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Config config = new Config(backend.url(), "app-token", options);
        controller = new SessionController(RuntimeEnvironment.getApplication(), config);
        // setup() drives the activity through create, start and resume, so it has a window and
        // decor view to capture.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A visible text view gives the window content, so the captured screenshot is of a
        // laid-out screen.
        TextView text = new TextView(activity);
        text.setText("Shake me");
        activity.setContentView(text);
        controller.startSession(activity, config, false);
        // The session becomes active only later, so setUp blocks until it is; every test may rely
        // on an active session.
        waitFor(() -> controller.getSession().isSessionActive());
    }

    @After
    public void tearDown() {
        // Robolectric never pauses the forms a test leaves open
        ProvideFeedbackActivity.resumed = false;
        // The controller is stopped while the server is still running, and the server is stopped
        // last.
        controller.stopSession();
        backend.stop();
    }

    /** Accelerometer samples (m/s^2) 100 ms apart, to every registered listener. */
    private static void accelerate(float... magnitudes) {
        // Each magnitude m becomes the vector (0.6m, 0.8m, 0), whose length is m because 0.36 +
        // 0.64 = 1. For example, 30 gives (18, 24, 0), and sqrt(324 + 576) = 30.
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        long t = System.nanoTime();
        for (float m : magnitudes) {
            // Advances the timestamp by 100,000,000 ns (100 ms), starting just after the current
            // nanoTime.
            t += 100000000L;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {m * 0.6f, m * 0.8f, 0f}).setTimestamp(t).build());
        }
    }

    /**
     * Returns the latest AlertDialog only while it is still showing, so a dismissed dialog counts
     * as none.
     */
    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a button of the dialog on screen; its listener runs from the main looper. */
    private static void click(int button) {
        // Throws NullPointerException, failing the test, if no dialog is showing.
        shownDialog().getButton(button).performClick();
        // The button's listener is posted to the main looper, so the looper is idled to let it run
        // before returning.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shakeAsksThenYesOpensFormWhoseSendReachesBackend() throws Exception {
        // holding, walking and a single bump are no shake
        accelerate(9.8f, 12f, 9.8f, 30f, 9.8f, 11f);
        // Idles a full second so any dialog these samples might trigger would have appeared before
        // the assertion.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shownDialog());

        // Three strong peaks alternating with near-zero samples, 100 ms apart; the test expects
        // this pattern to raise the dialog.
        accelerate(30f, 5f, 32f, 4f, 30f);
        waitFor(() -> shownDialog() != null);
        click(DialogInterface.BUTTON_POSITIVE);

        // getNextStartedActivity consumes the intent, so a later call would not return it again.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProvideFeedbackActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries only an int id, with -1 as the default if it is absent; the
        // screenshot and session token are looked up in BundleRegistry by that id.
        Map<String, Object> bundle = BundleRegistry.getInstance().get(intent.getIntExtra(BundleKeys.BUNDLE_ID, -1));
        Bitmap screenshot = (Bitmap) bundle.get(BundleKeys.SCREENSHOT);
        // The screenshot has the same width as the decor view, so it spans the whole window.
        assertEquals(activity.getWindow().getDecorView().getWidth(), screenshot.getWidth());
        assertEquals(controller.getSession().getSession().getToken(), bundle.get(BundleKeys.SESSION_TOKEN));

        // Launches the form with exactly the intent the Yes button started.
        ProvideFeedbackActivity form = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup().get();
        fillAndSend(form, "me@example.com", "The button is too small");

        // the session records the screen, so the feedback goes to the session
        waitFor(() -> !backend.requests("/session/feedback").isEmpty());
        BackendStub.Request request = backend.requests("/session/feedback").get(0);
        assertEquals(200, request.status);
        assertEquals(controller.getSession().getSession().getToken(), request.fields.get("sessionToken"));
        assertEquals("The button is too small", request.fields.get("text"));
        assertEquals("me@example.com", request.fields.get("reporterEmail"));
        // Matches the simple class name of the plain Activity used in setUp.
        assertEquals("Activity", request.fields.get("screenName"));
        assertEquals("false", request.fields.get("screenshotDisabledByUser"));
        byte[] png = request.files.get("screenshot");
        // Bytes 1 to 3 of a PNG file are 'P', 'N', 'G'; byte 0 is not checked.
        assertEquals('P', png[1]);
        assertEquals('N', png[2]);
        // The app callback arrives after the HTTP request, so it is awaited separately.
        waitFor(() -> !sent.isEmpty());
        assertEquals("The button is too small", sent.get(0).getText());
        waitFor(() -> shownDialog() != null
                && "Thank you for your feedback".equals(String.valueOf(shadowOf(shownDialog()).getMessage())));
        // After the thank-you dialog, the form finishes itself.
        waitFor(form::isFinishing);
    }

    /** No drops the collected data, a feedback URL opens that page, the automatic path skips the dialog. */
    @Test
    public void noUrlAndAutomaticPaths() throws Exception {
        // The provider is told this activity resumed, so the manager built from it works with this
        // activity.
        ActivityProvider provider = new ActivityProvider();
        provider.onResumed(activity);
        // A second FeedbackManager on the controller's session, driven directly instead of through
        // sensor events.
        FeedbackManager manager = new FeedbackManager(provider, controller.getSession(), activity,
                (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));

        manager.triggerShake();
        waitFor(() -> shownDialog() != null);
        // bundleId holds the registry id of the data collected for this dialog.
        int dropped = manager.bundleId;
        // No removes that entry from BundleRegistry, clears bundleId, and starts no activity.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(BundleRegistry.getInstance().get(dropped));
        assertNull(manager.bundleId);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a URL option, Yes starts an ACTION_VIEW intent for that URL instead of the form.
        // The query carries the session URL, the user set on the next line, the platform, the
        // package name and a timestamp.
        manager.setOptions(new FeedbackOptions().setUrl("https://feedback.example.com/form"));
        controller.getSession().setUser("jane");
        manager.triggerShake();
        waitFor(() -> shownDialog() != null);
        click(DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri uri = browser.getData();
        assertEquals("feedback.example.com", uri.getHost());
        assertEquals(controller.getSession().getSession().getUrl(), uri.getQueryParameter("sessionUrl"));
        assertEquals("jane", uri.getQueryParameter("user"));
        assertEquals("android", uri.getQueryParameter("platform"));
        assertEquals(activity.getPackageName(), uri.getQueryParameter("packageName"));
        assertNotNull(uri.getQueryParameter("timestamp"));

        manager.setOptions(null);
        // Clears Robolectric's record of dialogs, so shownDialog cannot see the one from the
        // previous step.
        ShadowAlertDialog.reset();
        // With true, the shake skips the dialog and starts the form directly.
        manager.onShakeAutomatic(true);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertNull(shownDialog());
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProvideFeedbackActivity.class.getName(), form.getComponent().getClassName());
        // without app options the form still opens
        assertFalse(Robolectric.buildActivity(ProvideFeedbackActivity.class, form).setup().get().isFinishing());

        // an app that does not declare the form gets nothing from a shake
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, ProvideFeedbackActivity.class));
        // A new manager is built after the form was removed from the package manager; its shake
        // must show no dialog.
        new FeedbackManager(provider, controller.getSession(), activity,
                (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).triggerShake();
        // Idles so that any dialog posted by the shake would already be showing.
        ShadowLooper.idleMainLooper();
        assertNull(shownDialog());
    }

    /** The form on screen. */
    public static FeedbackView formView(ProvideFeedbackActivity form) {
        // Assumes the FeedbackView is the first child of the content frame; any other view there
        // throws ClassCastException.
        return (FeedbackView) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Types into the form's fields and taps its Send button. */
    public static void fillAndSend(ProvideFeedbackActivity form, String email, String message) {
        formView(form).getEmailField().setText(email);
        formView(form).getCommentField().setText(message);
        // Sets the text fields directly, then clicks the first shown view whose text is "Send".
        find(formView(form), "Send").performClick();
    }

    /** The shown view with this text (or, for an image, description), or null. */
    public static View find(View view, String text) {
        // TextView subclasses, such as buttons, match on their text; all other views match on
        // their content description.
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // isShown is true only when the view and all its ancestors are visible, so hidden copies
        // of a label are skipped.
        if (shown != null && text.equals(shown.toString()) && view.isShown()) {
            return view;
        }
        // Searches depth-first through children in order and returns the first match; null means
        // nothing shown matched.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
