package com.lanviza.capture;

/**
 * Why a capture gave no bitmap.
 */
public enum CaptureError {
    /** The host engine's surface holds no frame to capture yet. */
    SURFACE_NOT_READY
}
