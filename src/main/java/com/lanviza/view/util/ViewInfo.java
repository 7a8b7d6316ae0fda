package com.lanviza.view.util;

import android.graphics.Rect;
import android.view.View;

/**
 * A view of interest found on screen (an ad view), with its network and screen bounds.
 */
public class ViewInfo {
    private final String network;
    private final View view;
    private final Rect rect;

    /**
     * The rect is stored as given, so later changes the caller makes to it show through getRect.
     */
    public ViewInfo(String network, View view, Rect rect) {
        this.network = network;
        this.view = view;
        this.rect = rect;
    }

    public String getNetwork() {
        return network;
    }

    public View getView() {
        return view;
    }

    public Rect getRect() {
        return rect;
    }
}
