/*
 * Drives ProvideFeedbackActivity under Robolectric against a BackendStub HTTP server. setUp starts
 * the stub and a Session with a session the stub issued. It shows a host activity holding one text
 * view and builds a FeedbackManager bound to that host through an ActivityProvider. open() shakes
 * the manager, takes the intent it started from the host, optionally strips entries from the
 * registered bundle and then builds the form. The shared options callback records every outcome,
 * in order, in outcomes, and the tests compare that list after cancelling, sending, failing
 * verification, failing offline and asking for a screenshot or a recording.
 */
package com.lanviza.activities;

import static com.lanviza.engine.feedback.FeedbackManagerTest.fillAndSend;
import static com.lanviza.engine.feedback.FeedbackManagerTest.find;
import static com.lanviza.engine.feedback.FeedbackManagerTest.formView;
import static com.lanviza.engine.feedback.FeedbackManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.config.Config;
import com.lanviza.core.ActivityProvider;
import com.lanviza.core.Session;
import com.lanviza.engine.feedback.FeedbackManager;
import com.lanviza.network.client.NetworkClient;
import com.lanviza.recorder.SessionRecorder;
import com.lanviza.storage.feedback.PendingFeedbackStore;
import com.lanviza.util.constants.BundleKeys;
import com.lanviza.util.constants.TextKeys;
import com.lanviza.util.helpers.BundleRegistry;
import com.lanviza.view.helpers.LocalizedStrings;

import org.json.JSONObject;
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

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import backend.BackendStub;

/**
 * Job 1 and the form side of job 3: the form opened from the bundle FeedbackManager stores, against
 * the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProvideFeedbackActivityTest {
    private BackendStub backend;
    private Activity host;
    private FeedbackManager manager;
    private String sessionId;
    /**
     * Because options is a field, its callback exists before setUp, and flags a test changes
     * later, such as setEmailMandatory, are seen by forms opened after the change.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final FeedbackOptions options = new FeedbackOptions().setCallback(new FeedbackOptions.Callback() {
        public void onFeedbackSent(FeedbackContent content) {
            outcomes.add("sent");
        }

        public void onFeedbackCancelled() {
            outcomes.add("cancelled");
        }

        public void onFeedbackFailed(int reason, FeedbackContent content) {
            outcomes.add("failed");
        }
    });

    @Before
    public void setUp() throws Exception {
        // Started with 0. The test that restarts the stub reads the port it actually got back from
        // url().
        backend = BackendStub.start(0);
        Context app = RuntimeEnvironment.getApplication();
        Session session = new Session(app, new Config(backend.url(), "app-token", options));
        // PendingFeedbackStore.count is read per session id, so a new random id gives each test
        // its own count of unsent feedback.
        sessionId = "id-" + UUID.randomUUID();
        // The session token is one the stub issued for "app-token", so sends are accepted, and the
        // request's token field is expected to be "app-token".
        session.start(new com.lanviza.engine.Session(backend.issueSession("app-token"), backend.url() + "/s", sessionId,
                new com.lanviza.engine.Session.Collector("c"), new NetworkClient(backend.url()), 0),
                new SessionRecorder(new JSONObject()), null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(host);
        text.setText("Checkout");
        host.setContentView(text);
        ActivityProvider provider = new ActivityProvider();
        // The host is marked resumed with the provider, so the manager starts the form from it,
        // and open() looks for the started intent on this host.
        provider.onResumed(host);
        manager = new FeedbackManager(provider, session, app, (SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // The manager holds the same options object, so later changes to it take effect.
        manager.setOptions(options);
    }

    @After
    public void tearDown() {
        // Robolectric never pauses the forms a test leaves open
        ProvideFeedbackActivity.resumed = false;
        // In the offline test the backend field is reassigned to the restarted stub, so this stops
        // whichever stub is current.
        backend.stop();
    }

    /** Opens the form the way the engine does, with or without a screenshot, and without the dropped bundle entries. */
    private ActivityController<ProvideFeedbackActivity> open(boolean withScreenshot, String... dropped) throws Exception {
        // Cleared before each shake as well, because a test may open several forms and none of the
        // earlier ones is paused.
        ProvideFeedbackActivity.resumed = false;
        // The form is started asynchronously after the shake, so the next line polls until the
        // host has a started activity.
        manager.onShakeAutomatic(withScreenshot);
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so a later open() in the same test sees only
        // its own new intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        for (String key : dropped) {
            // The intent carries only a bundle id, and the bundle itself stays in BundleRegistry.
            // Removing keys there before the activity is built means the form never sees those
            // entries.
            BundleRegistry.getInstance().get(intent.getIntExtra(BundleKeys.BUNDLE_ID, -1)).remove(key);
        }
        return Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup();
    }

    private static String dialogMessage() {
        // The dialog is shown through the main looper, so it is idled first. Null means the latest
        // dialog is not showing.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void defaultVerifierRules() {
        // With default options the email is optional, so even a malformed address passes.
        DefaultFeedbackVerifier optional = new DefaultFeedbackVerifier(new FeedbackOptions());
        assertTrue(optional.verifyFeedback(new FeedbackContent("Hi", "not-an-email", 1f)));

        DefaultFeedbackVerifier mandatory = new DefaultFeedbackVerifier(new FeedbackOptions().setEmailMandatory(true));
        // A mandatory email fails when empty, and the message is reset to null after a passing
        // check, so it reflects only the last call.
        assertFalse(mandatory.verifyFeedback(new FeedbackContent("Hi", "", 1f)));
        assertEquals(DefaultFeedbackVerifier.emailRequiredError, mandatory.getVerificationFailedMessage());
        assertTrue(mandatory.verifyFeedback(new FeedbackContent("Hi", "a@b.com", 1f)));
        assertNull(mandatory.getVerificationFailedMessage());
    }

    /** An empty message, a bad mandatory email and the app's own verifier each stop the send. */
    @Test
    public void failedVerificationShowsMessageAndSendsNothing() throws Exception {
        ProvideFeedbackActivity form = open(true).get();
        // The arguments are email, then message. A message of only spaces fails as empty.
        fillAndSend(form, "", "   ");
        assertEquals(DefaultFeedbackVerifier.emptyMessageError, dialogMessage());

        // Changed after setOptions, yet still applied to the next form, because the manager shares
        // this object.
        options.setEmailMandatory(true);
        form = open(true).get();
        fillAndSend(form, "me@", "Broken");
        assertEquals(DefaultFeedbackVerifier.invalidEmailError, dialogMessage());

        // This replaces the default verifier. "Broken" has 6 characters, not more than 10, so it
        // fails even with a valid email.
        manager.setVerifier(new FeedbackVerifier() {
            public boolean verifyFeedback(FeedbackContent content) {
                return content.getText().length() > 10;
            }

            public String getVerificationFailedMessage() {
                return "Tell us more";
            }
        });
        form = open(true).get();
        fillAndSend(form, "me@example.com", "Broken");
        assertEquals("Tell us more", dialogMessage());

        // Waits so that any send that had been started would have reached the stub before
        // asserting that none did. No callback fires for a failed verification.
        Thread.sleep(300);
        assertTrue(backend.requests("/feedback").isEmpty());
        assertFalse(form.isFinishing());
        assertTrue(outcomes.isEmpty());
    }

    /** Cancel, and Back once an expanded screenshot is collapsed, report a cancel. */
    @Test
    public void cancelAndBackReportCancel() throws Exception {
        ProvideFeedbackActivity form = open(true).get();
        // Cancel finishes the form at once and reports one cancel.
        find(formView(form), "Cancel").performClick();
        assertTrue(form.isFinishing());
        assertEquals("[cancelled]", outcomes.toString());

        form = open(true).get();
        // Expanding the thumbnail locks the form to portrait and hides Send. The first Back only
        // collapses it, and the second one finishes the form and reports a second cancel.
        find(formView(form), "Screenshot thumbnail").performClick();
        assertTrue(formView(form).isScreenshotExpanded());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, form.getRequestedOrientation());
        assertNull(find(formView(form), "Send"));
        form.onBackPressed();
        assertFalse(formView(form).isScreenshotExpanded());
        assertNotNull(find(formView(form), "Send"));
        assertFalse(form.isFinishing());
        form.onBackPressed();
        assertTrue(form.isFinishing());
        assertEquals("[cancelled, cancelled]", outcomes.toString());
    }

    /** Sent without the removed screenshot, and from a bundle without the optional session attributes. */
    @Test
    public void removedScreenshotIsNotSent() throws Exception {
        // The session attributes are dropped from the bundle to show that the form still opens and
        // sends without them.
        ProvideFeedbackActivity form = open(true, BundleKeys.SESSION_ATTRIBUTES).get();
        find(formView(form), "Remove screenshot").performClick();
        assertNull(find(formView(form), "Screenshot thumbnail"));
        assertNotNull(find(formView(form), "Take a screenshot"));
        fillAndSend(form, "", "No picture please");

        // await blocks until one /feedback request arrives. With the screenshot removed, the
        // request flags screenshotDisabledByUser and carries no file parts.
        BackendStub.Request request = backend.await("/feedback", 1).get(0);
        assertEquals("No picture please", request.fields.get("text"));
        assertEquals("true", request.fields.get("screenshotDisabledByUser"));
        assertEquals("app-token", request.fields.get("token"));
        assertTrue(request.files.isEmpty());
    }

    /** With the backend down the feedback is kept, counted on the next form, and sent once it is back. */
    @Test
    public void failedSendIsKeptCountedAndRetried() throws Exception {
        // The port is kept so the stub can come back on the same address that the session's
        // NetworkClient already uses.
        int port = URI.create(backend.url()).getPort();
        backend.stop();
        ActivityController<ProvideFeedbackActivity> first = open(true);
        fillAndSend(first.get(), "", "Sent while offline");
        // The send runs asynchronously. When it fails, the feedback is stored under this session
        // id, so the test polls the count.
        waitFor(() -> PendingFeedbackStore.count(sessionId) == 1);
        // not sent again at once
        Thread.sleep(300);
        // Idles a second of main-looper time so any queued retry or callback would run. The
        // failure is reported exactly once.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, Collections.frequency(outcomes, "failed"));
        // Paused by hand, since forms are otherwise never paused in these tests.
        first.pause();

        ProvideFeedbackActivity next = open(false).get();
        // The new form, opened without a screenshot, shows how many stored feedbacks are still
        // unsent.
        assertNotNull(find(formView(next), "There is 1 unsent feedback"));

        // After the restart the stored feedback is sent with no new user action. Byte 1 of its
        // screenshot is 'P', from the PNG file signature. The store then empties and the sent
        // callback fires.
        backend = BackendStub.start(port);
        waitFor(() -> !backend.requests("/feedback").isEmpty());
        assertEquals("Sent while offline", backend.requests("/feedback").get(0).fields.get("text"));
        assertEquals('P', backend.requests("/feedback").get(0).files.get("screenshot")[1]);
        waitFor(() -> PendingFeedbackStore.count(sessionId) == 0);
        waitFor(() -> outcomes.contains("sent"));
    }

    /** Take a screenshot / a screen recording (after consent) close the form, keep its fields and tell the engine. */
    @Test
    public void screenshotAndRecordingRequestsCloseTheForm() throws Exception {
        ProvideFeedbackActivity form = open(false).get();
        // Fields filled before leaving are saved through LocalizedStrings under TextKeys and
        // restored in the next form.
        formView(form).getEmailField().setText("me@example.com");
        formView(form).getCommentField().setText("Half written");
        find(formView(form), "Take a screenshot").performClick();
        assertTrue(form.isFinishing());
        assertTrue(manager.isScreenshotRequested());
        assertEquals("me@example.com", LocalizedStrings.load(form, TextKeys.EMAIL));

        ActivityController<ProvideFeedbackActivity> again = open(false);
        form = again.get();
        assertEquals("me@example.com", formView(form).getEmailField().getText().toString());
        assertEquals("Half written", formView(form).getCommentField().getText().toString());
        // A recording request first shows a consent dialog titled "Session recording". The form
        // stays open until the positive button is clicked.
        find(formView(form), "Take a screen recording").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(form.isFinishing());
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Session recording", shadowOf(consent).getTitle().toString());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(form.isFinishing());
        assertTrue(manager.isVideoRequested());
        assertEquals("Half written", LocalizedStrings.load(form, TextKeys.MESSAGE));
    }
}
