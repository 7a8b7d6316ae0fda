/*
 * Runs CrashReportSender against a local BackendStub, with a temporary folder as report storage,
 * then checks both what the stub received and which report files are left on disk. Sending happens
 * off the test thread, so the tests wait on the stub's recorded requests and poll the folder
 * through CrashStore while idling the main looper. One test sends fresh crashes directly; the
 * other saves report files first and lets sendStoredReports pick them up.
 */
package com.lanviza.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendStub;

import com.lanviza.network.client.NetworkClient;
import com.lanviza.utils.io.CrashStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 6: crash reports are stored, sent to the backend stand-in and removed once it has them. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportSenderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendStub backend;
    private String storage;

    @Before
    public void setUp() throws Exception {
        backend = BackendStub.start(0);
        storage = folder.getRoot().getAbsolutePath();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * A minimal report in the form the sender takes: a stack trace and a thread name.
     */
    private static Map<String, String> report(String trace) {
        Map<String, String> report = new HashMap<>();
        report.put("stackTrace", trace);
        report.put("thread", "main");
        return report;
    }

    private void awaitStoredReports(int count) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about ten seconds), idling the main looper on each
        // pass so posted callbacks can delete files; the final assert makes a timeout fail instead
        // of passing silently.
        for (int i = 0; i < 500 && new CrashStore(storage).getStoredReports().length != count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, new CrashStore(storage).getStoredReports().length);
    }

    @Test
    public void reportsWithAndWithoutSessionTokenArriveAndTheirFilesAreRemoved() throws Exception {
        String token = backend.issueSession("app-1");
        CrashReportSender sender = new CrashReportSender(new NetworkClient(backend.url()), storage);

        // The trace carries a CrashReporter Key line, which the assertions below expect to arrive
        // as the guid.
        sender.reportCrash(token, report("java.lang.IllegalStateException\nCrashReporter Key: key-42\n\tat A.b"));
        // With a null token the report is expected on the anonymous endpoint, its fields arriving
        // as the plain map.
        sender.reportCrash(null, report("java.lang.NullPointerException"));

        BackendStub.Request withToken = backend.await("/crash", 1).get(0);
        assertEquals(200, withToken.status);
        assertEquals(token, withToken.fields.get("sessionToken"));
        JSONObject data = new JSONObject(withToken.fields.get("data"));
        assertEquals("key-42", data.getString("guid"));
        assertEquals("main", data.getString("thread"));

        BackendStub.Request anonymous = backend.await("/crash/anonymous", 1).get(0);
        assertEquals(report("java.lang.NullPointerException"), anonymous.fields);
        awaitStoredReports(0);
    }

    @Test
    public void storedReportsAreSentByTheNextStartAndARefusedOneIsKept() throws Exception {
        String token = backend.issueSession("app-1");
        CrashStore store = new CrashStore(storage);
        store.saveReport(token, new JSONObject(report("stored with session")));
        store.saveReport(null, new JSONObject(report("stored without session")));
        // Saved under a token the stub never issued, so the stub is expected to refuse it and the
        // file must survive.
        File refused = store.saveReport("token-the-backend-never-issued", new JSONObject(report("refused")));

        new CrashReportSender(new NetworkClient(backend.url()), storage).sendStoredReports();

        // Both token reports go to /crash; exactly one should be answered 200, the one saved with
        // the issued session.
        List<BackendStub.Request> sessionReports = backend.await("/crash", 2);
        assertEquals(2, sessionReports.size());
        int accepted = 0;
        for (BackendStub.Request r : sessionReports) {
            if (r.status == 200) {
                accepted++;
                assertEquals("stored with session", new JSONObject(r.fields.get("data")).getString("stackTrace"));
            }
        }
        assertEquals(1, accepted);
        assertEquals("stored without session", backend.await("/crash/anonymous", 1).get(0).fields.get("stackTrace"));
        awaitStoredReports(1);
        // Waits and idles once more, so any late deletion would already have happened before the
        // refused file is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.exists());
    }
}
