/*
 * Receiver of capture outcomes: masking code gets a PerfTracker from it, then reports a masked
 * bitmap with view data, a raw bitmap, or an error, and it also takes ReportSink messages.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;

import com.lanviza.perf.PerfTracker;
import com.lanviza.session.report.ReportSink;
import com.lanviza.view.util.ViewInfo;
import com.lanviza.view.util.ViewNode;

import java.util.List;
import java.util.Set;

public interface CaptureSink extends ReportSink {
    
    PerfTracker createPerfTracker();

    void onMaskedBitmap(Bitmap bitmap, ViewNode rootViewNode, Set<String> textOnScreen, List<ViewInfo> viewInfo, long durationMillis);

    void onError(CaptureError error, long durationMillis);

    void onBitmap(Bitmap bm, long durationMillis);

}
