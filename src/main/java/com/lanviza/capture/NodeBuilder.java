package com.lanviza.capture;

import android.view.View;

import com.lanviza.view.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes a view for the input events: its path in the hierarchy, class and resource name.
 */
public class NodeBuilder {

    /**
     * getInfo takes its "path" entry from this method.
     */
    public String getPath(View view) {
        return ViewUtils.getViewPath(view);
    }

    public Map<String, Object> getInfo(View view) {
        // A capacity of 4 at load factor 0.75 holds the three entries without resizing.
        Map<String, Object> info = new HashMap<>(4);
        info.put("path", getPath(view));
        info.put("cls", view.getClass().getName());
        info.put("id", ViewUtils.getResourceName(view));
        return info;
    }
}
