package com.lanviza.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.recorder.SessionRecorder;
import com.lanviza.util.view.ScreenshotResult;
import com.lanviza.view.helpers.StatusBarHelper;
import com.lanviza.view.util.ImageLoader;
import com.lanviza.view.util.ViewUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Job 11: the shown windows are captured through CaptureController into a CaptureSession, with
 * hidden views, hidden web elements and password text masked. Robolectric draws in its legacy
 * graphics mode, so masking is seen from what each view holds while it is drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureControllerTest {

    /** A text view that notes its alpha and text colour each time it is drawn. */
    static class Probe extends EditText {
        final List<String> draws = new ArrayList<>();

        Probe(Activity activity, String text, int inputType) {
            super(activity);
            setInputType(inputType);
            setText(text);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Masking changes alpha and text colour only while the capture draws and restores them
            // afterwards, so the probe records them at draw time.
            draws.add(getAlpha() + "/" + Integer.toHexString(getCurrentTextColor()));
            super.onDraw(canvas);
        }

        String shown() {
            // Shows how an unmasked draw is recorded; a float concatenated with a string reads
            // "1.0/...".
            return 1.0f + "/" + Integer.toHexString(getCurrentTextColor());
        }
    }

    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    /**
     * Password fields are hidden even without a filter entry.
     */
    private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    private final List<ScreenshotResult> results = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();
    private final ViewFilter filter = new ViewFilter();
    private Activity activity;
    private LinearLayout layout;
    private Probe plain;
    private Probe hidden;
    private Probe password;
    private CaptureSession session;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        plain = new Probe(activity, "plain text", TEXT);
        hidden = new Probe(activity, "hidden text", TEXT);
        password = new Probe(activity, "secret", PASSWORD);
        layout.addView(plain);
        layout.addView(hidden);
        layout.addView(password);
        // The view is registered with the filter before any controller is built.
        filter.hide(hidden);
        session = new CaptureSession(() -> "test", (kind, message) -> reports.add(message), results::add);
    }

    private CaptureController controller(CaptureController.CaptureMode mode, String settings) throws Exception {
        // The content view is set here, so views the test adds beforehand are part of the laid-out
        // tree. Idling lets the layout finish.
        activity.setContentView(layout);
        ShadowLooper.idleMainLooper();
        return new CaptureController(mode, new SessionRecorder(new JSONObject(settings)), null, filter, session);
    }

    private static int centre(Bitmap bitmap, View view) {
        Rect bounds = ViewUtils.getScreenBounds(view);
        // The bitmap has the decor's size, as the first test asserts, so screen coordinates index
        // it directly.
        return bitmap.getPixel(bounds.centerX(), bounds.centerY());
    }

    @Test
    public void capturesShownWindowWithHiddenViewsWebElementsAndPasswordsMasked() throws Exception {
        // Robolectric's WebView has no engine and is never laid out; this one reports the place
        // a laid-out web view would have.
        WebView web = new WebView(activity) {
            @Override
            public boolean getGlobalVisibleRect(Rect r, Point offset) {
                r.set(0, 300, 200, 400);
                return true;
            }

            @Override
            public void getLocationOnScreen(int[] location) {
                location[0] = 0;
                location[1] = 300;
            }
        };
        layout.addView(web);
        filter.hideTag("#card");
        // A numeric password is hidden as well, and is checked against the tree below.
        layout.addView(new Probe(activity, "13579", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD));
        CaptureController controller = controller(CaptureController.CaptureMode.SINGLE_USE, "{}");

        controller.captureAndDeliver(true);

        // The page is asked for the hidden elements; nothing is delivered before it answers.
        ShadowWebView shadowWeb = Shadow.extract(web);
        // The selectors are passed to the page script as an array argument, for example
        // (['#card']).
        assertTrue(shadowWeb.getLastEvaluatedJavascript().contains("querySelectorAll(t[i])"));
        assertTrue(shadowWeb.getLastEvaluatedJavascript().endsWith("(['#card'])"));
        assertTrue(results.isEmpty());
        // The answer lists one element, which gives the "1 hidden web elements" in the report.
        shadowWeb.getLastEvaluatedJavascriptCallback().onReceiveValue("[[10,20,50.5,60]]");

        assertEquals(1, results.size());
        Bitmap bitmap = results.get(0).getBitmap();
        View decor = StatusBarHelper.getRootViews()[0];
        assertEquals(decor.getWidth(), bitmap.getWidth());
        assertEquals(decor.getHeight(), bitmap.getHeight());
        assertTrue(reports.contains("Took a screenshot with 1 hidden web elements"));

        // Plain text is drawn as shown, the hidden view at alpha 0, the password text transparent;
        // afterwards the live views are as before.
        assertEquals(List.of(plain.shown()), plain.draws);
        assertEquals(List.of("0.0/" + Integer.toHexString(hidden.getCurrentTextColor())), hidden.draws);
        // Text colour 0 is fully transparent, so the password is drawn invisibly while its view
        // keeps alpha 1.
        assertEquals(List.of("1.0/0"), password.draws);
        // After the capture, the live views have their own alpha and colour back.
        assertEquals(1.0f, hidden.getAlpha(), 0f);
        assertNotEquals(0, password.getCurrentTextColor());

        // The view tree, sent as JSON, holds the plain text but neither the hidden view nor the
        // password fields.
        String tree = results.get(0).getViewNode().toJson().toString();
        assertTrue(tree.contains("\"text\":\"plain text\""));
        assertFalse(tree.contains("hidden text"));
        assertFalse(tree.contains("secret"));
        assertFalse(tree.contains("13579"));
    }

    @Test
    public void pixelCopyMasksHiddenViewBoundsInTheCopy() throws Exception {
        // maskSurfaces off selects PixelCopy. Robolectric's legacy graphics never draws a frame,
        // so the frame's draw is dispatched here; its PixelCopy shadow then copies the window.
        CaptureController controller = controller(CaptureController.CaptureMode.SINGLE_USE, "{\"maskSurfaces\":false}");
        controller.captureAndDeliver(true);
        assertTrue(results.isEmpty());

        // A frame's draw is what starts the copy. Without it, only the timeout ends the capture,
        // as the next test shows.
        StatusBarHelper.getRootViews()[0].getViewTreeObserver().dispatchOnDraw();
        ShadowLooper.idleMainLooper(PixelCopyCapture.DRAW_DELAY_MS, TimeUnit.MILLISECONDS);

        assertEquals(1, results.size());
        Bitmap bitmap = results.get(0).getBitmap();
        assertEquals(ImageLoader.MASK_COLOR, centre(bitmap, hidden));
        assertNotEquals(ImageLoader.MASK_COLOR, centre(bitmap, plain));
        assertTrue(reports.get(0).startsWith("Took a screenshot with 1 window, 1 hidden views"));
    }

    @Test
    public void pixelCopyWithoutDrawFailsAfterItsTimeout() throws Exception {
        CaptureController controller = controller(CaptureController.CaptureMode.SINGLE_USE, "{\"maskSurfaces\":false}");
        controller.captureAndDeliver(true);

        // When no draw comes within TIMEOUT_MS, the session delivers null.
        ShadowLooper.idleMainLooper(PixelCopyCapture.TIMEOUT_MS, TimeUnit.MILLISECONDS);

        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void sessionTimesOutWithNullWhenNothingIsDelivered() throws Exception {
        CaptureController controller = controller(CaptureController.CaptureMode.MULTIPLE_USE, "{}");
        final List<Integer> timeouts = new ArrayList<>();
        final int[] triggered = new int[2];
        session.scheduleTimeout(timeouts::add);
        session.setPendingRunnable(() -> triggered[1]++);
        // An external provider that is asked for the frame but never hands it over.
        controller.setRunnableHandler(() -> triggered[0]++);

        controller.captureAndDeliver(true);
        // After 2999 ms nothing is delivered. The next millisecond reaches the 3000 ms timeout,
        // which is passed to the callback.
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
        assertEquals(1, triggered[0]);
        assertTrue(results.isEmpty());

        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(List.of(3000), timeouts);
        assertEquals(1, results.size());
        assertNull(results.get(0));
        assertEquals(1, triggered[1]);

        // A late frame is taken by the handler but the session has already answered.
        assertTrue(controller.deliverBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertEquals(1, results.size());
    }

    @Test
    public void maskRules() throws Exception {
        // Hidden: by id, by tag, a password field, anything under a hidden id.
        TextView tagged = new TextView(activity);
        tagged.setText("tagged text");
        tagged.setTag(ViewFilter.HIDDEN_TAG);
        LinearLayout hiddenGroup = new LinearLayout(activity);
        TextView inside = new TextView(activity);
        hiddenGroup.addView(inside);
        filter.hide(hiddenGroup);
        layout.addView(tagged);
        layout.addView(hiddenGroup);
        assertTrue(filter.isHidden(hidden));
        assertTrue(filter.isHidden(tagged));
        assertTrue(filter.isHidden(password));
        assertTrue(filter.isHidden(inside));
        assertFalse(filter.isHidden(plain));
        // Only views registered through hide() are counted, here hidden and hiddenGroup. The
        // tagged view, the password field and the child are hidden without being counted.
        assertEquals(2, filter.getHiddenCount());

        // Recording with maskTextFields hides the text of every field, through the legacy drawing
        // path; a tagged view is left out of the view tree.
        CaptureController controller = controller(CaptureController.CaptureMode.MULTIPLE_USE, "{\"maskTextFields\":true}");
        controller.captureAndDeliver(true);
        assertEquals(1, results.size());
        // With maskTextFields, plain text is drawn transparent too, while its live colour is left
        // unchanged.
        assertEquals(List.of("1.0/0"), plain.draws);
        assertEquals(List.of("1.0/0"), password.draws);
        assertNotEquals(0, plain.getCurrentTextColor());
        assertFalse(results.get(0).getViewNode().toJson().toString().contains("tagged text"));
        // This layout has no web view, so no page is asked and the report counts 0.
        assertTrue(reports.contains("Took a screenshot with 0 hidden web elements"));
    }
}
