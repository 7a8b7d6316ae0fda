package com.lanviza.capture;

import android.graphics.Bitmap;

import com.lanviza.perf.PerfTracker;
import com.lanviza.session.report.ReportSink;
import com.lanviza.view.util.ViewInfo;
import com.lanviza.view.util.ViewNode;

import java.util.List;
import java.util.Set;

/**
 * Receives the outcome of one capture, plus reports forwarded through ReportSink.
 */
public interface CaptureSink extends ReportSink {
    
    PerfTracker getScreenInfo();

    /**
     * A null bitmap stands for an empty capture, as sent when no views were found.
     */
    void onMaskedBitmap(Bitmap bitmap, ViewNode rootViewNode, Set<String> targetViewIds, List<ViewInfo> viewInfo, long timestamp);

    void onError(CaptureError error, long timestamp);

    void onBitmap(Bitmap bm, long timestamp);

}
