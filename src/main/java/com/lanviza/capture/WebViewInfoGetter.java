/*
 * Hides web page elements in a capture. execute runs a script in each on-screen WebView that
 * returns the device-pixel rects of elements matching the tags, and addRects shifts those rects by
 * the web view's screen position. When the last answer arrives, drawAll has the masker draw the
 * views and then paints the rects in the mask color. The pending count joins the asynchronous
 * answers, so drawing and the capture callback happen once, after every web view has replied.
 */
package com.lanviza.capture;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanviza.Constants;
import com.lanviza.perf.log.Level;
import com.lanviza.screenshots.capture.masks.MaskDrawCallback;
import com.lanviza.view.util.ImageLoader;
import com.lanviza.view.util.ViewUtils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Asks every shown web view for the screen rects of its elements that match a hidden tag (a CSS
 * selector), then draws the views and covers those rects. Runs on the main thread.
 */
class WebViewInfoGetter {

    private final Set<String> tags;
    private final List<View> views;
    private final ViewMasker masker;
    private final CaptureCallback callback;
    /**
     * Rects from all web views in screen coordinates, read by drawAll.
     */
    private final List<Rect> rects = new ArrayList<>();
    /**
     * The number of web views that have not answered yet.
     */
    private int pending;

    WebViewInfoGetter(Set<String> tags, List<View> views, ViewMasker masker, CaptureCallback callback) {
        this.tags = tags;
        this.views = views;
        this.masker = masker;
        this.callback = callback;
    }

    /**
     * Tags become a JavaScript array of quoted strings, for example ['.ad','#pw']. The script
     * multiplies each bounding box by devicePixelRatio, or by 1 when that is missing, so a left
     * edge of 10 at a ratio of 2.5 becomes 25.
     */
    private String script() {
        StringBuilder list = new StringBuilder();
        for (String tag : tags) {
            list.append(list.length() > 0 ? "," : "").append('\'').append(tag).append('\'');
        }
        return "(function(t){var r=[],d=window.devicePixelRatio||1;"
                + "for(var i=0;i<t.length;i++){var e=document.querySelectorAll(t[i]);"
                + "for(var j=0;j<e.length;j++){var b=e[j].getBoundingClientRect();"
                + "r.push([b.left*d,b.top*d,b.right*d,b.bottom*d]);}}return r;})([" + list + "])";
    }

    public void execute() {
        List<WebView> webViews = new ArrayList<>();
        for (View root : views) {
            for (WebView webView : ViewUtils.findViewsOfType(root, WebView.class)) {
                if (ViewUtils.isOnScreen(webView)) {
                    webViews.add(webView);
                }
            }
        }
        // The count is set before any script runs, so no answer can see it still at zero.
        pending = webViews.size();
        String script = script();
        for (final WebView webView : webViews) {
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    addRects(webView, value);
                    // Only the last answer brings the count to zero and starts the drawing.
                    if (--pending == 0) {
                        drawAll();
                    }
                }
            });
        }
    }

    /**
     * The value is a JSON array of [left, top, right, bottom]. Flooring the start edges and
     * ceiling the end edges widens fractional rects outward: 24.5..50.2 in a web view at x 100
     * becomes 124..151. A value that does not parse is logged and adds no rects.
     */
    private void addRects(WebView webView, String value) {
        try {
            int[] location = new int[2];
            webView.getLocationOnScreen(location);
            JSONArray list = new JSONArray(value);
            for (int i = 0; i < list.length(); i++) {
                JSONArray r = list.getJSONArray(i);
                rects.add(new Rect(location[0] + (int) Math.floor(r.getDouble(0)), location[1] + (int) Math.floor(r.getDouble(1)),
                        location[0] + (int) Math.ceil(r.getDouble(2)), location[1] + (int) Math.ceil(r.getDouble(3))));
            }
        } catch (Exception e) {
            Log.d(Constants.TAG, "No web element rects from " + value, e);
        }
    }

    private void drawAll() {
        try {
            masker.draw(new MaskDrawCallback() {
                @Override
                public void draw(Canvas canvas, MaskDrawCallback drawViews) {
                    // The views are drawn first. Resetting the matrix then makes the
                    // screen-coordinate rects land as given, not through a transform left over
                    // from drawing the views.
                    drawViews.draw(canvas, null);
                    canvas.setMatrix(null);
                    Paint paint = new Paint();
                    paint.setColor(ImageLoader.MASK_COLOR);
                    for (Rect rect : rects) {
                        canvas.drawRect(rect, paint);
                    }
                }
            });
            // onCaptured is inside the try block, so a Throwable from drawing or from onCaptured
            // itself leads to onFailed.
            callback.onCaptured();
            callback.log(Level.I, "Took a screenshot with " + rects.size() + " hidden web elements");
        } catch (Throwable t) {
            Log.e(Constants.TAG, "Drawing web elements failed", t);
            callback.onFailed();
        }
    }
}
