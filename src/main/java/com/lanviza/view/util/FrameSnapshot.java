package com.lanviza.view.util;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * The pixels of the last uploaded frame, to tell whether a new frame shows the same screen.
 */
public class FrameSnapshot {
    private final int width;
    private final int height;
    private final int[] pixels;

    public FrameSnapshot(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // One int per pixel: a 1080×1920 frame holds 2,073,600 ints, about 8 MB.
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * True when the bitmap has the same size and the same pixels, that is the screen is unchanged.
     */
    public boolean isSimilar(Bitmap bitmap) {
        // Size is checked first, so frames of another size skip the pixel copy.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            return false;
        }
        int[] other = new int[width * height];
        bitmap.getPixels(other, 0, width, 0, 0, width, height);
        // Exact match only: a single changed pixel counts as a new screen.
        return Arrays.equals(pixels, other);
    }
}
