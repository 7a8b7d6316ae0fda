/*
 * Builds the payload of a tap or focus event through describe, which copies the caller's info and
 * adds the event word, the view's class and, for text views, the text with masking applied.
 */
package com.lanviza.model;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.capture.MaskOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A tap on a view (kind 5) or a text field gaining or losing focus (kind 6). Field text is
 * written as "*****" for password fields, and for every field when the mask options hide them.
 */
public class ViewEvent extends Event {

    public enum TapType {
        SHORT,
        LONG,
        DOUBLE
    }

    public enum FocusType {
        FOCUS_GAINED,
        FOCUS_LOST
    }

    public ViewEvent(View view, TapType type, String path, MaskOptions maskOptions) {
        super(5, describe(view, maskOptions, "tap", type.name(), Collections.singletonMap("path", path)));
    }

    public ViewEvent(EditText view, FocusType type, Map<String, Object> info, MaskOptions maskOptions) {
        super(6, describe(view, maskOptions, "focus", type.name(), info));
    }

    private static Map<String, Object> describe(View view, MaskOptions maskOptions, String key, String type, Map<String, ?> info) {
        // Copied into a new map because the tap constructor passes an immutable singletonMap; the
        // keys put below overwrite info keys of the same name.
        Map<String, Object> data = new HashMap<>(info);
        data.put(key, type);
        data.put("cls", view.getClass().getName());
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // For an EditText of inputType TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (0x81),
            // masking with 0xff0 leaves 0x80, the password variation, so its text becomes "*****".
            int variation = ((TextView) view).getInputType() & InputType.TYPE_MASK_VARIATION;
            boolean masked = view instanceof EditText && (maskOptions.maskAllEditTexts
                    || variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                    || variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // A TextView that is not an EditText keeps its text whatever its input type.
            data.put("text", masked ? "*****" : String.valueOf(text));
        }
        return data;
    }
}
