/*
 * Drives UpdateManager directly with a plain Robolectric activity. parseUpdate is given a JSON
 * offer, showUpdate presents it, and each integer result code passed to the manager's callback is
 * collected in results. The tests check the reported codes, whether an AlertDialog was created,
 * and hasPendingUpdate.
 */
package com.lanviza.engine.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 9, the other outcomes of an offer: Not now is reported (2), a missing URL is reported (7)
 * and silent mode shows nothing. (SessionControllerTest shows the offer and its Update button.)
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private final List<Integer> results = new ArrayList<>();
    /**
     * Every result code the manager reports is appended here, in order.
     */
    private final UpdateManager manager = new UpdateManager(results::add);
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static JSONObject offer(String downloadUrl) throws Exception {
        // The offer always has latestVersion, dialogTitle and versionName; downloadUrl is added
        // only when given.
        JSONObject offer = new JSONObject("{\"latestVersion\":\"2.0\",\"dialogTitle\":\"Version 2.0 is ready\",\"versionName\":\"2.0\"}");
        // put returns the same JSONObject, so the offer is returned with the URL added.
        return downloadUrl == null ? offer : offer.put("downloadUrl", downloadUrl);
    }

    @Test
    public void notNowIsReported() throws Exception {
        manager.parseUpdate(offer("https://example.com/app.apk"));
        manager.showUpdate(activity, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Clicks Not now; its listener is posted, so the main looper is idled next.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(2), results);
        // After Not now, the update is no longer pending.
        assertTrue(!manager.hasPendingUpdate());
    }

    @Test
    public void missingDownloadUrlReportsSeven() throws Exception {
        manager.parseUpdate(offer(null));
        manager.showUpdate(activity, false);
        assertEquals(Arrays.asList(7), results);
        // Without a download URL no dialog is created at all; only code 7 is reported.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void silentModeShowsNothing() throws Exception {
        manager.parseUpdate(offer("https://example.com/app.apk"));
        manager.showUpdate(activity, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(results.isEmpty());
        // Silent mode reports nothing and keeps the update pending.
        assertTrue(manager.hasPendingUpdate());
    }
}
