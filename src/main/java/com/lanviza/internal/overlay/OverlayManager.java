package com.lanviza.internal.overlay;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Small views laid over an activity that show the SDK's state; tapping one calls its listener.
 */
public class OverlayManager {

    public enum OverlayType {
        // word and colour of the placeholder art; a dot is round, the others are rounded boxes
        TAKE_SCREENSHOT("Capture", 0xFF1565C0),
        SESSION_LOADING("Loading", 0xFF757575),
        STOP_SESSION("Stop", 0xFFC62828),
        BLINKING_DOT("REC", 0xFFEF6C00);

        final String word;
        final int color;

        OverlayType(String word, int color) {
            this.word = word;
            this.color = color;
        }
    }

    public interface OverlayListener {
        /** Starts or stops the session. */
        void onPrimaryAction();

        /** Captures the screen. */
        void onSecondaryAction();
    }

    /**
     * Views added by attach, in the order added. The references are weak so that views of a
     * finished activity are not kept alive. The list's size sets where the next overlay goes, and
     * it only empties in removeAll.
     */
    private static final List<WeakReference<View>> shown = new ArrayList<>();

    /**
     * Replaces every overlay with one of the given type.
     */
    public static void show(Activity activity, OverlayType type, OverlayListener listener) {
        // Clearing first empties the list, so the new overlay takes the first slot, one size below
        // the top.
        removeAll();
        attach(activity, type, listener);
    }

    /**
     * Adds an overlay of the given type next to those already shown and returns its view.
     */
    public static View attach(Activity activity, final OverlayType type, final OverlayListener listener) {
        TextView view = new TextView(activity);
        view.setText(type.word);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        // 56 dp in pixels: at a density of 2.0 this is 112 px, the height of every overlay.
        int size = (int) (56 * activity.getResources().getDisplayMetrics().density);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(type.color);
        if (type == OverlayType.BLINKING_DOT) {
            shape.setShape(GradientDrawable.OVAL);
        } else {
            // A quarter of the height: 28 px of corner radius for a 112 px box.
            shape.setCornerRadius(size / 4f);
        }
        view.setBackground(shape);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only TAKE_SCREENSHOT calls the secondary action. Every other type, including the
                // dot and the loading box, calls the primary one.
                if (type == OverlayType.TAKE_SCREENSHOT) {
                    listener.onSecondaryAction();
                } else {
                    listener.onPrimaryAction();
                }
            }
        });

        // Stacked in the top right corner, one below the other.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                type == OverlayType.BLINKING_DOT ? size : size * 2, size, Gravity.TOP | Gravity.END);
        // The first overlay sits at one size from the top and the second at two. Entries whose
        // view was collected still count, because the list is not pruned before removeAll.
        params.topMargin = size * (1 + shown.size());
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, params);
        shown.add(new WeakReference<View>(view));
        return view;
    }

    public static void removeAll() {
        for (WeakReference<View> ref : shown) {
            View view = ref.get();
            // The view may be collected already or not attached, and then it is skipped. Otherwise
            // it is removed from whatever parent it has now.
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        shown.clear();
    }
}
