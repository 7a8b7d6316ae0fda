package com.lanviza.view.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Bitmap helpers: decoding embedded images, encoding, masking and raw pixel conversion.
 */
public class ImageLoader {

    public static final int MASK_COLOR = Color.BLACK;

    /**
     * Fills the part of the rect that lies in the bitmap with MASK_COLOR.
     */
    public static void maskRect(Bitmap bitmap, Rect rect) {
        // Rect.intersect clips the rect it is called on, so it works on a copy and the caller's
        // rect stays unchanged.
        Rect area = new Rect(rect);
        // A rect that misses the bitmap leaves nothing to fill, and setPixels is never called with
        // a zero-sized area.
        if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return;
        }
        // For a 100x50 bitmap and the rect (80,40,120,60), the clipped area is (80,40,100,50),
        // which is 20 x 10 = 200 pixels.
        int[] pixels = new int[area.width() * area.height()];
        Arrays.fill(pixels, MASK_COLOR);
        // The array is densely packed, so the stride equals the area width. setPixels needs a
        // mutable bitmap.
        bitmap.setPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height());
    }

    /**
     * Decodes base64 image data for the display density of the resources; null if it is no image.
     */
    public static Bitmap decodeBase64(Resources resources, String data) {
        // Malformed base64 throws IllegalArgumentException here. Only bytes that decode but are
        // not an image give null.
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null) {
            // Tagging the bitmap with the display density means it is not rescaled when drawn at
            // that density.
            bitmap.setDensity(resources.getDisplayMetrics().densityDpi);
        }
        return bitmap;
    }

    /**
     * The bitmap scaled to width x height as a drawable; null for a null bitmap.
     */
    public static Drawable createDrawable(Resources resources, Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(resources, Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    /**
     * The bitmap as PNG bytes, or null if it could not be encoded.
     */
    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * A frame with nothing to show: no bitmap, a recycled one or one without area.
     */
    public static boolean isBlank(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0;
    }

    /**
     * Converts RGBA pixels (0xRRGGBBAA) to ARGB; null when there are fewer pixels than
     * width x height.
     */
    public static int[] rawToArgb(int[] raw, int width, int height) {
        // width and height must both be positive.
        if (raw == null || width <= 0 || height <= 0 || raw.length < width * height) {
            return null;
        }
        // Raw entries beyond width x height are ignored.
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            // For example, 0x11223344 becomes 0x44112233. The unsigned shift keeps a high red byte
            // from spreading ones into the alpha byte.
            argb[i] = (raw[i] >>> 8) | (raw[i] << 24);
        }
        return argb;
    }
}
