package com.lanviza.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.recorder.SessionRecorder;
import com.lanviza.util.view.ScreenshotResult;
import com.lanviza.view.helpers.StatusBarHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class C1ScratchTest {
    static class Probe extends TextView {
        List<String> log = new ArrayList<>();
        Probe(Activity a, String t) { super(a); setText(t); }
        @Override protected void onDraw(Canvas c) { log.add("alpha=" + getAlpha() + " color=" + Integer.toHexString(getCurrentTextColor())); super.onDraw(c); }
    }

    @Test
    public void scratch() throws Exception {
        System.out.println("graphics mode " + org.robolectric.config.ConfigurationRegistry.get(org.robolectric.annotation.GraphicsMode.Mode.class));
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        Probe plain = new Probe(a, "plain text");
        Probe hidden = new Probe(a, "hidden text");
        Probe tagged = new Probe(a, "tagged text");
        tagged.setTag(ViewFilter.HIDDEN_TAG);
        EditText pw = new EditText(a);
        pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pw.setText("secret");
        root.addView(plain); root.addView(hidden); root.addView(tagged); root.addView(pw);
        a.setContentView(root);
        ShadowLooper.idleMainLooper();
        View[] roots = StatusBarHelper.getRootViews();
        System.out.println("roots " + roots.length + " " + (roots.length > 0 ? roots[0] + " " + roots[0].getWidth() + "x" + roots[0].getHeight() + " shown=" + roots[0].isShown() : ""));
        ViewFilter filter = new ViewFilter();
        filter.hide(hidden);
        final List<ScreenshotResult> results = new ArrayList<>();
        CaptureSession session = new CaptureSession(() -> "test", (k, m) -> System.out.println("report " + k + " " + m), r -> results.add(r));
        CaptureController c = new CaptureController(CaptureController.CaptureMode.SINGLE_USE, new SessionRecorder(new JSONObject()), null, filter, session);
        c.captureAndDeliver(true);
        System.out.println("results " + results.size() + " " + (results.isEmpty() ? "" : results.get(0)));
        if (!results.isEmpty() && results.get(0) != null) {
            Bitmap b = results.get(0).getBitmap();
            System.out.println("bitmap " + b.getWidth() + "x" + b.getHeight() + " pixel " + Integer.toHexString(b.getPixel(5, 5)));
            System.out.println("desc " + ((org.robolectric.shadows.ShadowBitmap) Shadow.extract(b)).getDescription());
            System.out.println("tree " + results.get(0).getViewNode().toJson().toString(1));
        }
        System.out.println("plain " + plain.log + " hidden " + hidden.log + " tagged " + tagged.log + " alpha after " + hidden.getAlpha() + " pw color after " + Integer.toHexString(pw.getCurrentTextColor()));
    }
}
