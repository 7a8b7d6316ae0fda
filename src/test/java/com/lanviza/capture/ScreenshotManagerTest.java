/*
 * Records a short session against BackendStub and checks the frames ScreenshotManager uploads to
 * /frame and the events it puts on an EventQueue. startRecording starts a Session with the given
 * token and an optional Encryptor, a SessionRecorder with an interval of 100, and a
 * ScreenshotManager. frames() then advances the main looper in 100 ms steps, with real sleeps in
 * between so uploads can reach the stub, until n frames have arrived or the ticks run out. The
 * tests cover the first frame and its queued tree and text, skipping an unchanged screen, and
 * resending a failed encrypted upload.
 */
package com.lanviza.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.config.Config;
import com.lanviza.core.Session;
import com.lanviza.events.EventQueue;
import com.lanviza.model.Event;
import com.lanviza.network.client.NetworkClient;
import com.lanviza.recorder.SessionRecorder;
import com.lanviza.utils.crypto.Encryptor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import backend.BackendStub;

/**
 * Job 4, frames: ScreenshotManager takes frames through CaptureController and ScreenshotTask
 * uploads them to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotManagerTest {
    private BackendStub backend;
    private Activity activity;
    private TextView text;
    private final EventQueue queue = new EventQueue();
    private ScreenshotManager manager;

    @Before
    public void setUp() throws Exception {
        backend = BackendStub.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        text = new TextView(activity);
        text.setText("Hello lanviza");
        layout.addView(text);
        activity.setContentView(layout);
        // Runs the pending layout so the views have sizes before recording starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (manager != null) {
            // Null when a test failed before startRecording. Otherwise the manager is stopped so
            // its loop ends with the test.
            manager.stop();
        }
        backend.stop();
    }

    private void startRecording(String token, Encryptor encryptor) throws Exception {
        Session session = new Session(activity, new Config(backend.url(), "app", null));
        // The interval of 100 lines up with the 100 ms looper steps frames() takes.
        SessionRecorder recorder = new SessionRecorder(new JSONObject("{\"interval\":100}"));
        session.start(new com.lanviza.engine.Session(token, backend.url(), "1",
                new com.lanviza.engine.Session.Collector("c"), new NetworkClient(backend.url()), 0), recorder, encryptor);
        recorder.start();
        manager = new ScreenshotManager(session, queue, new ViewFilter());
        manager.start();
    }

    /** Lets the recording loop run until the backend has n frames, or for the given ticks. */
    private List<BackendStub.Request> frames(int n, int ticks) throws InterruptedException {
        // Stops early once n frames have arrived, and otherwise returns however many arrived.
        // Callers assert the size.
        for (int i = 0; i < ticks && backend.requests("/frame").size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The looper step schedules the capture, and the real sleep lets the upload, which
            // runs off the main thread, reach the stub.
            Thread.sleep(50);
        }
        return backend.requests("/frame");
    }

    private List<JSONObject> events(int kind) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Iterates over a copy, because the manager may still add events while the list is read.
        for (Event e : new ArrayList<>(queue.getPendingEvents())) {
            JSONObject json = e.toJson();
            if (json.getInt("kind") == kind) {
                found.add(json.getJSONObject("data"));
            }
        }
        return found;
    }

    @Test
    public void frameGoesOutAsScaledJpegWithSeqAndItsTreeAndTextAreQueued() throws Exception {
        // The token was issued by the stub, so the upload is answered with 200.
        startRecording(backend.issueSession("app"), null);

        BackendStub.Request frame = frames(1, 200).get(0);
        assertEquals(200, frame.status);
        assertEquals("1", frame.fields.get("seq"));
        assertEquals("image/jpeg", frame.contentType);
        Bitmap jpeg = BitmapFactory.decodeByteArray(frame.body, 0, frame.body.length);
        // The JPEG is half the decor view's width, so frames are scaled down by two. The first
        // frame's seq is 1.
        assertEquals(activity.getWindow().getDecorView().getWidth() / 2, jpeg.getWidth());

        // Kind 23 events carry the view tree with the same seq as the frame, and kind 28 events
        // carry the on-screen text.
        List<JSONObject> trees = events(23);
        assertEquals(1, trees.size());
        assertEquals(1, trees.get(0).getInt("seq"));
        assertTrue(trees.get(0).getJSONObject("viewNode").toString().contains("Hello lanviza"));
        List<JSONObject> texts = events(28);
        assertEquals(1, texts.size());
        assertTrue(texts.get(0).getJSONArray("textOnScreen").toString().contains("\"Hello lanviza\""));
    }

    @Test
    public void unchangedScreenIsSkippedAndChangedOneUploaded() throws Exception {
        startRecording(backend.issueSession("app"), null);
        // Twenty ticks over an unchanged screen add no frame. Once the text changes, the next
        // frame gets seq 2, so skipped ticks use no seq numbers.
        assertEquals(1, frames(1, 200).size());
        // twenty more ticks of the same screen
        assertEquals(1, frames(2, 20).size());

        text.setText("Something else");
        List<BackendStub.Request> frames = frames(2, 200);
        assertEquals(2, frames.size());
        assertEquals("2", frames.get(1).fields.get("seq"));
    }

    @Test
    public void failedEncryptedUploadIsResentWithTheSameBytes() throws Exception {
        // A 16-byte key, which gives AES-128.
        byte[] key = "0123456789abcdef".getBytes();
        // The stub did not issue this token, so the upload is refused with 403.
        startRecording("not-issued", new Encryptor(key, true));

        frames(2, 200);
        // sent once more, not again and again
        List<BackendStub.Request> frames = frames(3, 10);
        // Exactly the original and one resend arrive, with the same seq and byte-identical bodies.
        // The encrypted body is kept and resent rather than encrypted again.
        assertEquals(2, frames.size());
        assertEquals(403, frames.get(0).status);
        assertEquals("application/octet-stream", frames.get(0).contentType);
        assertEquals(frames.get(0).fields.get("seq"), frames.get(1).fields.get("seq"));
        assertArrayEquals(frames.get(0).body, frames.get(1).body);

        byte[] body = frames.get(0).body;
        // The body is a 12-byte GCM IV followed by the ciphertext and its 128-bit tag. Decrypting
        // it gives a JPEG, which starts with the FF D8 marker.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, body, 0, 12));
        byte[] jpeg = cipher.doFinal(body, 12, body.length - 12);
        assertEquals(Arrays.toString(new byte[]{(byte) 0xFF, (byte) 0xD8}), Arrays.toString(Arrays.copyOf(jpeg, 2)));
        // with a key set, the tree and text go out only inside the frame
        assertEquals(0, events(23).size() + events(28).size());
    }
}
