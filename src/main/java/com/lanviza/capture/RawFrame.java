package com.lanviza.capture;

/**
 * A frame handed over as raw pixels rather than a bitmap. ScreenshotTask converts the pixels to
 * ARGB in place.
 */
public class RawFrame {
    /**
     * This field is public and mutable: ScreenshotTask rewrites these pixels to ARGB in place.
     */
    public int[] pixels;
    private final int width;
    private final int height;

    public RawFrame(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public int[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
