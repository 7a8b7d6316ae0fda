package com.lanviza.perf;

import com.lanviza.model.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * The figures of one capture and its upload: where it came from, how it was captured, how long
 * capture, encoding and upload took and whether the image went out encrypted. Queued as an event
 * once the upload has succeeded.
 */
public class PerfTracker extends Event {
    /**
     * The kind number under which these figures are queued.
     */
    public static final int KIND = 30;

    public enum Method {
        LEGACY,
        PIXEL_COPY,
        EXTERNAL
    }

    private final Map<String, Object> figures;
    private final String source;
    private Method method;
    private long captureStart;
    private long captureEnd;
    private long frameStart;
    private long encodeStart;
    private long encodeEnd;
    private long uploadStart;
    private boolean encrypted;

    public PerfTracker(String source) {
        // One map serves both as the event payload and as the figures, so whatever stop writes is
        // what toJson sends.
        this(source, new HashMap<String, Object>());
    }

    private PerfTracker(String source, Map<String, Object> figures) {
        super(KIND, figures);
        this.figures = figures;
        this.source = source;
        clear();
    }

    /**
     * Drops every figure taken so far and starts the capture time again.
     */
    public void clear() {
        method = null;
        captureStart = System.currentTimeMillis();
        // Zero means "not marked". The capture and process figures use it to write -1.
        captureEnd = frameStart = encodeStart = encodeEnd = uploadStart = 0;
        encrypted = false;
        // The payload is emptied too, so a tracker queued after clear and before stop sends empty
        // data.
        figures.clear();
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    /** The capture has produced its bitmap (or given up). */
    public void finish() {
        captureEnd = System.currentTimeMillis();
    }

    public void markFrameStart() {
        frameStart = System.currentTimeMillis();
    }

    public void markEncodeStart() {
        encodeStart = System.currentTimeMillis();
    }

    public void markEncodeEnd() {
        encodeEnd = System.currentTimeMillis();
    }

    public void markUploadStart() {
        uploadStart = System.currentTimeMillis();
    }

    public void markEncrypted() {
        encrypted = true;
    }

    /**
     * The upload has ended: the figures are written into the event payload.
     */
    public void stop() {
        // stop may run again, and it then overwrites the figures with a new upload time.
        long now = System.currentTimeMillis();
        figures.put("source", source);
        figures.put("method", method != null ? method.name() : null);
        // For example a start at 1000 and finish at 1040 gives 40 ms; it is -1 when finish was
        // never called.
        figures.put("capture", captureEnd > 0 ? captureEnd - captureStart : -1);
        // For example a frame start at 1040 and encode start at 1055 gives 15 ms.
        figures.put("process", frameStart > 0 ? encodeStart - frameStart : -1);
        // Encode and upload have no guard: their marks must have been set, or the difference is
        // taken from 0.
        figures.put("encode", encodeEnd - encodeStart);
        figures.put("upload", now - uploadStart);
        figures.put("encrypted", encrypted);
    }
}
