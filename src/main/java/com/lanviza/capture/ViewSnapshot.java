/*
 * Records a hidden view's window bounds and the hash codes of its ancestor chain when the snapshot
 * is taken. isStillVisible later uses them to tell whether the view moved, changed ancestors or
 * collapsed to zero size while the copy was in flight.
 */
package com.lanviza.capture;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

import com.lanviza.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

class ViewSnapshot {

    final Rect bounds;
    final View view;
    final List<Integer> parentHashes = new ArrayList<>();
    /**
     * Sticky: once isStillVisible sets it false, later calls return false at once.
     */
    boolean visible = true;

    public ViewSnapshot(View view) {
        bounds = ViewUtils.getWindowBounds(view);
        this.view = view;
        ViewParent parent = view.getParent();
        while (parent != null) {
            parentHashes.add(parent.hashCode());
            parent = parent.getParent();
        }
    }

    public boolean isStillVisible() {

        if (!visible) {
            return false;
        }

        Rect boundsRect = ViewUtils.getWindowBounds(view);
        Rect globalRect = ViewUtils.getGlobalRect(view);

        visible = visible && bounds.equals(boundsRect);

        ViewParent parent = view.getParent();
        if (parent == null && parentHashes.size() > 0) {
            visible = false;
        } else {
            int index = 0;
            while (parent != null) {
                // Ancestors are compared by hashCode, level by level, against the chain recorded
                // at construction.
                visible = visible && parentHashes.get(index) == parent.hashCode();
                if (!visible) {
                    break;
                }
                parent = parent.getParent();
                index++;
            }
        }

        // A view whose global rect has zero width or height fails even if nothing else changed.
        if (globalRect.height() == 0 || globalRect.width() == 0) {
            visible = false;
        }

        // A changed view only counts against the snapshot while it is still on screen
        visible = visible || !ViewUtils.isOnScreen(view);

        return visible;
    }

    /**
     * Yields the id and the current global rect, for example "42 - Rect(0, 0 - 100, 50)".
     */
    public String describe() {
        return view.getId() + " - " + ViewUtils.getGlobalRect(view).toString();
    }
}
