/*
 * Drives the example activity from start to end under Robolectric. The backend is the URL in the
 * lanviza.backend property, or a BackendStub started here when the property is missing. Each step
 * is checked by polling captured log lines, shadow state or ExampleActivity's static fields. run
 * goes in order: fake a Wi-Fi network and an accelerometer, set up the activity, wait for a
 * session and its REC view, wait for a frame file, then tap and background the app so events go
 * out. Then it shakes to open the feedback form, fills it, sends it and stops the session. waitFor
 * runs the main looper between checks, so work posted to it can finish while the test thread
 * polls.
 */
package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.engine.feedback.FeedbackManagerTest;
import com.lanviza.feedback.ui.FeedbackView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

/**
 * Runs the example app under Robolectric (the device) against the backend stand-in at
 * -Dlanviza.backend=URL, or against one started here when the property is not set: a session
 * starts and its recording dot shows, frames and an event batch reach the backend, and a shake
 * sends a feedback. Named so that surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleAppRun {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("lanviza.backend");
        // The stub starts only when no URL is given; otherwise stub stays null and the request
        // counts at the end are skipped.
        BackendStub stub = url == null ? BackendStub.start(0) : null;
        // This must be set before the activity is built, because onCreate reads backendUrl into
        // the Config it starts the session with.
        ExampleActivity.backendUrl = url != null ? url : stub.url();
        say("backend at " + ExampleActivity.backendUrl);

        // the device: on Wi-Fi, with an accelerometer
        Context app = RuntimeEnvironment.getApplication();
        // Set before setup() so that a connected Wi-Fi network is already active when onCreate
        // starts the session.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // Once the accelerometer is registered, getDefaultSensor returns it later, and
        // sendSensorEventToListeners reaches listeners registered for it.
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        // Log lines are also printed to stdout, and ShadowLog.getLogs still keeps them for
        // logged() to search.
        ShadowLog.stream = System.out;
        // setup() takes the activity through create, start and resume, so onCreate has already
        // started the session when this returns.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        final ExampleActivity activity = controller.get();

        // The session becomes active through work the looper and other threads finish, so the
        // check is polled rather than asserted at once.
        waitFor("a session", () -> activity.lanviza.getSession().isSessionActive());
        say("session started: " + activity.lanviza.getSession().getSession().getUrl());
        assertTrue("the recording dot is shown", FeedbackManagerTest.find(activity.getWindow().getDecorView(), "REC") != null);
        say("the recording dot is shown");

        final File storage = new File(activity.lanviza.getSession().getStoragePath());
        // A frame counts as recorded once a file whose name starts with lanviza-last-screenshot
        // appears in the session's storage directory.
        waitFor("a frame", () -> storage.list((dir, name) -> name.startsWith("lanviza-last-screenshot")).length > 0);
        say("frames are being recorded");

        // a tap on the screen, then the app goes to the background: the batch goes out
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point (20, 20), 50 ms apart, make a tap, sent through the
        // window callback as a real touch would be.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        // Stopping the only started activity brings the started count to zero, which the lifecycle
        // listener reports as going to the background.
        controller.pause().stop();
        waitFor("an event batch sent", () -> logged("Successfully sent events"));
        say("an event batch reached the backend");
        // The activity is resumed again so the shake and the feedback form act on a foreground
        // activity.
        controller.start().resume();

        // a shake: three strong jolts
        for (int i = 0; i < 3; i++) {
            // Three readings 100 ms apart (timestamps in nanoseconds) with x at 30 beside 9.8 on z
            // make strong jolts meant to count as a shake.
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{30f, 0f, 9.8f}).setTimestamp(i * 100_000_000L).build());
        }
        waitFor("the shake dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The positive button starts the form; idling the looper runs what the click posted, so
        // getNextStartedActivity can return its intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertTrue("the feedback form is opened", form != null);

        // The form is built from the captured intent so it gets the same extras; the first child
        // of its content view is the FeedbackView.
        ProvideFeedbackActivity feedback = Robolectric.buildActivity(ProvideFeedbackActivity.class, form).setup().get();
        FeedbackView view = (FeedbackView) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
        view.getEmailField().setText("user@example.com");
        view.getCommentField().setText("The example app works");
        feedback.onSendClick(null);
        // sentFeedback is set by the onFeedbackSent callback that ExampleActivity installed.
        waitFor("the feedback sent", () -> ExampleActivity.sentFeedback != null);
        say("feedback sent: " + ExampleActivity.sentFeedback.getText());

        activity.lanviza.stopSession();
        // ScreenshotManager.stop logs this line with its upload stats; findFirst().get() throws if
        // the line is missing.
        say(ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("Screen recording stopped")).findFirst().get().msg);
        // UploadStats prints "N frames uploaded" after "stopped, ", so this text matches only a
        // count of zero, not 10 or 20.
        assertTrue("frames reached the backend", !logged(", 0 frames uploaded"));
        if (stub != null) {
            // the last batch goes out as the session stops
            Thread.sleep(1500);
            // The two feedback paths are added together into one feedback count.
            say("the stand-in received: " + stub.requests("/session").size() + " session, " + stub.requests("/frame").size()
                    + " frames, " + stub.requests("/events").size() + " event batches, "
                    + (stub.requests("/feedback").size() + stub.requests("/session/feedback").size()) + " feedback");
            stub.stop();
        }
    }

    /**
     * Scans every captured log line and skips those with a null message.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }

    /**
     * Checks the condition first, so a condition that is already true returns at once. Each round
     * runs main-looper tasks due within 100 ms and sleeps 20 ms for other threads. The assertion
     * fails with what was awaited once the 30-second deadline passes.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * The prefix keeps progress lines apart from the streamed log output.
     */
    private static void say(String line) {
        System.out.println("[example] " + line);
    }
}
