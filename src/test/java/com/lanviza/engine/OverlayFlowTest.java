package com.lanviza.engine;

import static com.lanviza.engine.SessionControllerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.config.Config;
import com.lanviza.engine.feedback.FeedbackManagerTest;
import com.lanviza.feedback.ui.FeedbackView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.BackendStub;

/**
 * Job 3: the form asks for a screenshot or a recording and closes; the app's next activity shows
 * the matching overlay, whose action captures or records, and the form comes back with its email
 * and message. Activities go through their lifecycle in Android's order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayFlowTest {
    private BackendStub backend;
    private SessionController controller;
    private ActivityController<Activity> app;
    private ActivityController<ProvideFeedbackActivity> form;

    @Before
    public void setUp() throws Exception {
        backend = BackendStub.start(0);
        // Reports a connected Wi-Fi network, so the engine sees a network when the session starts.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The callbacks do nothing; the flow is observed through the overlays and the reopened
        // form.
        Config config = new Config(backend.url(), "app-token", new FeedbackOptions().setCallback(new FeedbackOptions.Callback() {
            public void onFeedbackSent(FeedbackContent content) {
            }

            public void onFeedbackCancelled() {
            }

            public void onFeedbackFailed(int reason, FeedbackContent content) {
            }
        }));
        controller = new SessionController(RuntimeEnvironment.getApplication(), config);
        app = Robolectric.buildActivity(Activity.class).setup();
        TextView text = new TextView(app.get());
        text.setText("The app");
        app.get().setContentView(text);
        controller.startSession(app.get(), config, true);
        waitFor(() -> controller.getSession().isSessionActive());
    }

    @After
    public void tearDown() {
        controller.stopSession();
        backend.stop();
    }

    /** The form the engine opened last, launched as Android would. */
    private FeedbackView openedForm() throws InterruptedException {
        // A one-element array lets the lambda hand out the intent it found.
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(app.get()).getNextStartedActivity()) != null);
        // The app pauses before the form is created, matching Android's order when one activity
        // starts another.
        app.pause();
        form = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent[0]).setup();
        // The FeedbackView is expected to be the first child of the form's content root.
        return (FeedbackView) ((ViewGroup) form.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The form has finished: it pauses, the app resumes, then the form stops. */
    private void backToApp() {
        // The form must have called finish itself; this helper only drives the lifecycle that
        // follows.
        assertTrue(form.get().isFinishing());
        form.pause();
        app.resume();
        form.stop().destroy();
    }

    private View overlay(String word) {
        return FeedbackManagerTest.find(app.get().getWindow().getDecorView(), word);
    }

    private void askForRecording(FeedbackView view) {
        form.get().onVideoRequested();
        // Confirms the recording dialog, then runs its posted work before the form returns to the
        // app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        backToApp();
    }

    @Test
    public void overlaysFollowTheFormsRequestsAndTheFormComesBack() throws Exception {
        // recording: the blinking dot, on the activity resumed before the session was issued
        assertNotNull(overlay("REC"));

        // screenshot: the capture overlay, whose tap brings the form back with a screenshot
        controller.feedbackManager.onShakeAutomatic(true);
        FeedbackView view = openedForm();
        view.getEmailField().setText("me@example.com");
        view.getCommentField().setText("The button does nothing");
        form.get().onScreenshotRequested();
        backToApp();
        // Once a screenshot has been requested, the recording dot is no longer shown.
        assertNull(overlay("REC"));
        overlay("Capture").performClick();
        view = openedForm();
        // Email and message survive the trip through the overlay because the form comes back with
        // them.
        assertEquals("me@example.com", view.getEmailField().getText().toString());
        assertEquals("The button does nothing", view.getCommentField().getText().toString());
        assertNotNull(view.getScreenshot());

        // recording asked for while a session records: the stop overlay ends it and the form comes back
        askForRecording(view);
        // The recorder was running, so asking for a recording shows the Stop overlay. Its click
        // ends the recording and brings the form back.
        assertNotNull(overlay("Stop"));
        overlay("Stop").performClick();
        assertFalse(controller.recorder.isRecording());
        view = openedForm();
        assertEquals("The button does nothing", view.getCommentField().getText().toString());

        // recording asked for with no session: loading, while a new session starts
        askForRecording(view);
        // With the recorder stopped, a new session has to start, so Loading shows alongside Stop
        // and a second /session request is made.
        assertNotNull(overlay("Loading"));
        assertNotNull(overlay("Stop"));
        waitFor(() -> controller.recorder.isRecording());
        assertEquals(2, backend.requests("/session").size());
    }
}
