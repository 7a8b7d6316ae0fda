package com.lanviza.screenshots.capture.masks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;
import android.view.View;

import com.lanviza.view.util.ImageLoader;

/**
 * Draws a texture view's current content, which a software canvas leaves out, or covers it when
 * the content cannot be read.
 */
public class TextureViewMask extends View {
    private TextureView textureView;

    public TextureViewMask(Context context) {
        super(context);
    }

    public void attach(TextureView textureView) {
        this.textureView = textureView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // getBitmap gives null while the texture is not available. Then, as when no view is
        // attached, the area is covered with the mask colour.
        Bitmap content = textureView != null ? textureView.getBitmap() : null;
        if (content != null) {
            // Drawn at the mask's origin, so the mask must sit over the texture view at the same
            // size.
            canvas.drawBitmap(content, 0, 0, null);
        } else {
            canvas.drawColor(ImageLoader.MASK_COLOR);
        }
    }
}
