/*
 * Calls DistributionChecker against a local BackendStub and collects the DistributionStatus its
 * listener receives into a blocking queue. The check helper polls that queue while idling the main
 * looper, so the answer can arrive from a background thread or a posted callback. Builds
 * registered in the stub decide the answer, and the stub's request log shows whether a call was
 * made at all.
 */
package com.lanviza.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendStub;

import com.lanviza.DistributionStatus;
import com.lanviza.config.Config;
import com.lanviza.core.Session;
import com.lanviza.network.client.NetworkClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Job 8: the app asks the backend stand-in whether its build may run. */
@RunWith(RobolectricTestRunner.class)
public class DistributionCheckerTest {
    private BackendStub backend;
    private Session session;
    private final LinkedBlockingQueue<DistributionStatus> answers = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        backend = BackendStub.start(0);
        // The session supplies the app version and bundle id that the registered builds and the
        // assertions rely on.
        session = new Session(RuntimeEnvironment.getApplication(), new Config(backend.url(), "app-1", null));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private DistributionStatus check(String backendUrl, String appToken) throws InterruptedException {
        new DistributionChecker(session, new NetworkClient(backendUrl)).checkDistribution(appToken, answers::add);
        DistributionStatus status = null;
        // Up to 500 polls of 20 ms, idling the main looper between them, give the answer about ten
        // seconds to arrive.
        for (int i = 0; i < 500 && status == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            status = answers.poll(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull("the listener heard nothing", status);
        return status;
    }

    @Test
    public void knownBuildIsEnabledWithItsAutoUpdateUrl() throws Exception {
        // Registers exactly the version the session reports, so the check matches this build.
        backend.addBuild("app-1", session.getAppVersion(), "http://127.0.0.1/app-2.apk");

        DistributionStatus status = check(backend.url(), "app-1");

        assertTrue(status.isEnabled());
        assertTrue(status.isAutoUpdateAvailable());
        assertEquals("http://127.0.0.1/app-2.apk", status.getAutoUpdateDownloadUrl());
        assertEquals(session.getBundleId(), backend.requests("/distribution").get(0).fields.get("bundleId"));
    }

    @Test
    public void unknownBuildAndUnreachableBackendAreDisabled() throws Exception {
        backend.addBuild("app-1", session.getAppVersion(), "http://127.0.0.1/app-2.apk");

        DistributionStatus unknown = check(backend.url(), "other-app");
        assertFalse(unknown.isEnabled());
        assertFalse(unknown.isAutoUpdateAvailable());

        // Keeps the URL before stopping the stub, so the second check targets an address nothing
        // listens on and must still report disabled with no download URL.
        String down = backend.url();
        backend.stop();
        DistributionStatus failed = check(down, "app-1");
        assertFalse(failed.isEnabled());
        assertNull(failed.getAutoUpdateDownloadUrl());
    }

    @Test
    public void emptyTokenOrNoListenerMakesNoCall() throws Exception {
        DistributionChecker checker = new DistributionChecker(session, new NetworkClient(backend.url()));
        // An empty token and a null listener should each return without a request; the check that
        // follows then proves only its own call reached the stub.
        checker.checkDistribution("", answers::add);
        checker.checkDistribution("app-1", null);

        check(backend.url(), "app-1");

        assertEquals(1, backend.requests("/distribution").size());
        // Empty because check took its own answer out and neither earlier call produced one.
        assertTrue(answers.isEmpty());
    }
}
