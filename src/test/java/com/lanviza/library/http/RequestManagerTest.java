/*
 * Sends GET, form-encoded POST, multipart POST and raw uploads through one RequestManager to a
 * BackendStub. Each request gets a Recorder, which logs the callback order and blocks until both
 * the result and onFinish have arrived. The tests then compare what the server recorded, such as
 * method, content type, fields, files and raw body, with what was sent. Later requests reuse the
 * same manager and the same params, to show that nothing from an earlier request carries over.
 */
package com.lanviza.library.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 10: requests arrive at the backend stand-in as they were made. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    private BackendStub backend;
    /**
     * One manager is shared by every request in a test, so state carried between requests would
     * show up in the later assertions.
     */
    private final RequestManager manager = new RequestManager();

    @Before
    public void setUp() throws Exception {
        backend = BackendStub.start(0);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Records the callbacks of one request and waits for its result and its end. */
    static class Recorder extends HttpCallback {
        /**
         * Synchronized because the callbacks may run on a thread other than the test's.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Counts down twice, once for success or failure and once for onFinish, so await returns
         * only after both.
         */
        final CountDownLatch done = new CountDownLatch(2);
        /**
         * Volatile so that values written by a callback thread are visible to the test thread.
         */
        volatile String response;
        volatile Throwable error;

        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onUploadStarted() {
            calls.add("upload");
        }

        @Override
        public void onSuccess(String body) {
            response = body;
            calls.add("success");
            done.countDown();
        }

        @Override
        public void onFailure(Throwable e, String content) {
            error = e;
            calls.add("failure");
            done.countDown();
        }

        @Override
        public void onFinish() {
            calls.add("finish");
            done.countDown();
        }

        /** Requests made on the main thread call back there, so the main looper is idled meanwhile. */
        Recorder await() throws InterruptedException {
            // Up to 500 rounds of a 20 ms wait, or 10 s in all; the main looper is idled after
            // each round that did not finish.
            for (int i = 0; i < 500 && !done.await(20, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Fails the test if success or failure, or finish, never arrived.
            assertEquals("request did not end", 0, done.getCount());
            return this;
        }
    }

    /**
     * Takes key and value pairs in turn; an odd count throws ArrayIndexOutOfBoundsException, and a
     * null value is allowed.
     */
    private static RequestParams params(String... keyValues) {
        RequestParams params = new RequestParams();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    @Test
    public void getFormMultipartAndRawUploadArriveAsSentThroughOneManager() throws Exception {
        String url = backend.url();
        // Registers app 1 at version 2.0, so /distribution answers OK with this URL.
        backend.addBuild("app 1", "2.0", "http://dl/app.apk");

        Recorder get = new Recorder();
        // The space in "app 1" must be encoded in the query and decoded by the server, as checked
        // below.
        manager.get(url + "/distribution", params("appToken", "app 1", "appVersion", "2.0"), get);
        get.await();
        // The callbacks come in this exact order on success.
        assertEquals("[start, upload, success, finish]", get.calls.toString());
        assertEquals("{\"status\":\"OK\",\"autoUpdateUrl\":\"http://dl/app.apk\"}", get.response);
        BackendStub.Request got = backend.requests("/distribution").get(0);
        assertEquals("GET", got.method);
        assertEquals("app 1", got.fields.get("appToken"));

        Recorder posted = new Recorder();
        // '&', '=', space, newline and a non-ASCII letter must all survive form encoding. The null
        // value arrives as an empty field.
        manager.post(url + "/crash/anonymous", params("stackTrace", "a=b&c d\nümlaut", "empty", null), posted);
        posted.await();
        BackendStub.Request form = backend.requests("/crash/anonymous").get(0);
        assertEquals("POST", form.method);
        assertEquals("application/x-www-form-urlencoded", form.contentType);
        assertEquals("a=b&c d\nümlaut", form.fields.get("stackTrace"));
        assertEquals("", form.fields.get("empty"));

        // Contains a zero byte, 0xff, CR LF and "--", so any change to binary or boundary-like
        // bytes in the multipart body would show.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff, '-', '-'};
        RequestParams multipart = params("text", "hello", "token", "app 1");
        // Adding a stream makes the post multipart, with the text params as fields and the stream
        // as file "screenshot".
        multipart.putStream("screenshot", new ByteArrayInputStream(png));
        Recorder uploaded = new Recorder();
        manager.post(url + "/feedback", multipart, uploaded);
        uploaded.await();
        BackendStub.Request feedback = backend.requests("/feedback").get(0);
        assertTrue(feedback.contentType.startsWith("multipart/form-data; boundary="));
        assertEquals("hello", feedback.fields.get("text"));
        assertEquals("app 1", feedback.fields.get("token"));
        assertArrayEquals(png, feedback.files.get("screenshot"));

        String token = backend.issueSession("app 1");
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        Recorder raw = new Recorder();
        // A raw upload: the body is exactly these bytes with the given content type, while the
        // token and seq travel in the URL query.
        manager.upload(null, url + "/frame?sessionToken=" + token + "&seq=7", jpeg, "image/jpeg", raw);
        raw.await();
        BackendStub.Request frame = backend.requests("/frame").get(0);
        // 200 because issueSession registered this token with the server.
        assertEquals(200, frame.status);
        assertEquals("7", frame.fields.get("seq"));
        assertEquals("image/jpeg", frame.contentType);
        assertArrayEquals(jpeg, frame.body);

        // After the raw upload, a form post on the same manager sends its own fields again.
        Recorder again = new Recorder();
        manager.post(url + "/crash/anonymous", params("stackTrace", "second"), again);
        again.await();
        BackendStub.Request second = backend.requests("/crash/anonymous").get(1);
        assertEquals("application/x-www-form-urlencoded", second.contentType);
        // An exact map equality, so any field left from an earlier request would fail it.
        assertEquals(Collections.singletonMap("stackTrace", "second"), second.fields);

        // A form post and a multipart post sent back to back each keep their own content type.
        Recorder form2 = new Recorder();
        Recorder multipart2 = new Recorder();
        // The two posts are started back to back, before either is awaited.
        manager.post(url + "/crash/anonymous", params("stackTrace", "third"), form2);
        manager.post(url + "/feedback", multipart, multipart2);
        form2.await();
        multipart2.await();
        assertEquals("application/x-www-form-urlencoded", backend.requests("/crash/anonymous").get(2).contentType);
        assertEquals("third", backend.requests("/crash/anonymous").get(2).fields.get("stackTrace"));
        // the same params again carry the whole file
        assertArrayEquals(png, backend.requests("/feedback").get(1).files.get("screenshot"));
    }

    @Test
    public void statusOf300OrMoreAndUnreachableBackendAreFailures() throws Exception {
        Recorder refused = new Recorder();
        // The token was never issued, so the server answers 403, which must arrive as onFailure.
        manager.upload(null, backend.url() + "/frame?sessionToken=unknown", new byte[]{1}, "image/jpeg", refused);
        refused.await();
        assertEquals(403, backend.requests("/frame").get(0).status);
        assertEquals("[start, upload, failure, finish]", refused.calls.toString());
        assertNull(refused.response);
        // The failure's message carries the status code.
        assertTrue(refused.error.getMessage().contains("403"));

        // The URL is saved before stopping, so the next request goes to a port with no server.
        String down = backend.url();
        backend.stop();
        Recorder unreachable = new Recorder();
        manager.post(down + "/feedback", params("text", "x"), unreachable);
        unreachable.await();
        assertTrue(unreachable.calls.contains("failure"));
        // An unreachable server produces only failure, never success.
        assertTrue(!unreachable.calls.contains("success"));
    }
}
