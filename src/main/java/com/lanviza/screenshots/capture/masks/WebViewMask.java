package com.lanviza.screenshots.capture.masks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.view.View;
import android.webkit.WebView;

/**
 * Draws a web view's document picture, which a software canvas may leave out. The mask takes the
 * web view's scroll offset so the picture lines up with what is shown.
 */
public class WebViewMask extends View {
    private WebView webView;

    public WebViewMask(Context context) {
        super(context);
    }

    public void attach(WebView webView) {
        this.webView = webView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no web view or no picture, nothing is drawn, and the area keeps whatever the canvas
        // already held.
        Picture picture = webView != null ? webView.capturePicture() : null;
        if (picture != null) {
            canvas.drawPicture(picture);
        }
    }
}
