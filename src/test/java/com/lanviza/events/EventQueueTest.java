/*
 * Checks EventQueue's sending and saving of event batches against a BackendStub. Each queue gets a
 * temporary storage folder, a started SessionRecorder with batch size 2, and a Session pointing at
 * a given URL and token. Every started queue is collected and shut down after the test, before the
 * server stops. Saved batches are found by file name prefix, and sent batches are read back from
 * the "events" field the server recorded.
 */
package com.lanviza.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.engine.Session;
import com.lanviza.network.client.NetworkClient;
import com.lanviza.recorder.SessionRecorder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStub;

/**
 * Job 5: batches of a recording session reach the backend; a failed batch is saved and sent by
 * the next start; files saved under the anonymous token are renamed and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    /**
     * A fresh folder for each test, removed afterwards, so saved files never leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendStub backend;
    /**
     * Every queue started by startQueue is shut down in tearDown, before the backend stops.
     */
    private final List<EventQueue> queues = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = BackendStub.start(0);
        // a normal online session: on Wi-Fi
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        // Shuts down every queue started during the test, including ones the test never kept.
        for (EventQueue queue : queues) {
            queue.shutdown();
        }
        backend.stop();
    }

    /**
     * With batchSize 2, the second added event completes a batch, which the uploader then sends to
     * url under token.
     */
    private EventQueue startQueue(String url, String token) throws Exception {
        EventQueue queue = new EventQueue();
        queue.setStoragePath(folder.getRoot().getAbsolutePath());
        SessionRecorder recorder = new SessionRecorder(new JSONObject("{\"batchSize\":2}"));
        recorder.start();
        queue.setRecorder(recorder);
        queue.start(new Session(token, url, "1", new Session.Collector(url), new NetworkClient(url), 0));
        queues.add(queue);
        return queue;
    }

    private File[] saved(String token) {
        // Saved batches are files named "lanviza-events.<token>." followed by a suffix.
        return folder.getRoot().listFiles((dir, name) -> name.startsWith("lanviza-events." + token + "."));
    }

    /**
     * Polls every 50 ms for up to 10 s and returns whatever is saved then, possibly nothing.
     */
    private File[] awaitSaved(String token) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (saved(token).length == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return saved(token);
    }

    /**
     * The events field is JSON text; the batch's own "events" array is inside it.
     */
    private static JSONObject batch(BackendStub.Request request) throws Exception {
        return new JSONObject(request.fields.get("events"));
    }

    @Test
    public void batchOfARecordingSessionIsSent() throws Exception {
        String token = backend.issueSession("app");
        EventQueue queue = startQueue(backend.url(), token);
        queue.startUploader();
        queue.addTypeEvent(4);
        queue.addTypeEvent(16, "screen", "Main");

        // await gives up after 10 s; get(0) then throws if no request arrived.
        BackendStub.Request request = backend.await("/events", 1).get(0);
        assertEquals(200, request.status);
        assertEquals(token, request.fields.get("sessionToken"));
        assertEquals(2, batch(request).getJSONArray("events").length());
        // A batch that was sent successfully leaves no file behind.
        assertEquals(0, saved(token).length);
    }

    @Test
    public void failedBatchIsSavedAndSentOnTheNextStart() throws Exception {
        String token = backend.issueSession("app");
        // the send fails only after the queue has been shut down
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Makes accept fail after 10 s instead of blocking the test forever.
        server.setSoTimeout(10000);
        EventQueue first = startQueue("http://127.0.0.1:" + server.getLocalPort(), token);
        first.startUploader();
        first.addTypeEvent(4);
        first.addTypeEvent(5);
        // Returns once the uploader has connected, so the request is in flight.
        Socket connection = server.accept();
        first.shutdown();
        // Closing the accepted connection after shutdown makes that send fail, and the batch is
        // saved to a file.
        connection.close();
        server.close();
        File[] files = awaitSaved(token);
        assertEquals(1, files.length);

        // A new queue under the same token, now pointed at the real server, sends the saved batch.
        startQueue(backend.url(), token).startUploader();
        BackendStub.Request request = backend.await("/events", 1).get(0);
        assertEquals(token, request.fields.get("sessionToken"));
        assertEquals(2, batch(request).getJSONArray("events").length());
        // Gives the queue time to delete the file after the send succeeded.
        Thread.sleep(500);
        assertFalse(files[0].exists());
    }

    @Test
    public void anonymousFilesAreRenamedToTheSessionAndSent() throws Exception {
        // A batch saved under the anonymous token before any session existed.
        File anonymous = new File(folder.getRoot(), "lanviza-events.anonymous.000007");
        // One event with ts 5; the assertion below shows it is sent unchanged.
        Files.write(anonymous.toPath(), "{\"events\":[{\"kind\":16,\"ts\":5,\"data\":{\"type\":4}}]}".getBytes(StandardCharsets.UTF_8));
        String token = backend.issueSession("app");

        startQueue(backend.url(), token).startUploader();
        BackendStub.Request request = backend.await("/events", 1).get(0);
        assertEquals(200, request.status);
        assertEquals(token, request.fields.get("sessionToken"));
        assertEquals(5, batch(request).getJSONArray("events").getJSONObject(0).getLong("ts"));
        // The anonymous file is gone once it has been renamed to the session token and sent.
        assertFalse(anonymous.exists());
    }
}
