/*
 * Checks DeviceInfo and ProcessHelper on the machine running the tests. The first test compares
 * the JSON device facts with Build and the Robolectric display metrics, and requires positive
 * memory and CPU counts. The second starts a real process named logcat, finds this JVM's uid from
 * its pid, and polls until getLogcatPidsForUid lists the new pid.
 */
package com.lanviza.view.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Job 12: device facts as JSON for the session data; the logcat processes of a uid found in
 * /proc.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {

    @Test
    public void deviceFactsAsJson() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Values are strings in the JSON, so the numbers are compared as String.valueOf.
        JSONObject info = new DeviceInfo().getDeviceInfo(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        assertEquals(Build.MODEL, info.getString("deviceModel"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), info.getString("apiLevel"));
        assertEquals(String.valueOf(metrics.widthPixels), info.getString("screenWidth"));
        assertEquals(String.valueOf(metrics.densityDpi), info.getString("screenDensity"));
        // read from /proc/meminfo and /sys of the machine
        assertTrue(Integer.parseInt(info.getString("memorySize")) > 0);
        assertTrue(Integer.parseInt(info.getString("cpuCores")) > 0);
    }

    @Test
    public void logcatProcessesOfAUid() throws Exception {
        // a process named logcat: sleep started under that name
        Path logcat = Files.createTempDirectory("bin").resolve("logcat");
        // Uses /usr/bin/sleep when it exists and /bin/sleep otherwise.
        Path sleep = Files.exists(Paths.get("/usr/bin/sleep")) ? Paths.get("/usr/bin/sleep") : Paths.get("/bin/sleep");
        Files.createSymbolicLink(logcat, sleep);
        // Runs for 30 s, long enough for the polling below; it is destroyed in finally either way.
        Process process = new ProcessBuilder(logcat.toString(), "30").start();
        try {
            // The uid is looked up from this JVM's own pid, so it is the same uid as the child
            // process.
            int uid = ProcessHelper.getUidForPid((int) ProcessHandle.current().pid());
            String pid = String.valueOf(process.pid());
            String pids = "";
            long end = System.currentTimeMillis() + 5000;
            // Polls every 50 ms for up to 5 s, because the new process may not be listed at once;
            // pids is comma-separated.
            while (!Arrays.asList(pids.split(",")).contains(pid) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                pids = ProcessHelper.getLogcatPidsForUid(uid);
            }
            assertTrue(pids, Arrays.asList(pids.split(",")).contains(pid));
            assertTrue(uid >= 0);
            // A uid with no logcat processes yields an empty string.
            assertEquals("", ProcessHelper.getLogcatPidsForUid(uid + 12345));
        } finally {
            process.destroy();
        }
    }
}
