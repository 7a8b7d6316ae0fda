/*
 * Holds what must be masked: view ids, views tagged with HIDDEN_TAG, password text fields, and
 * tags for web content. isHidden checks a view and then its ancestors by id. hide assigns an id to
 * views that lack one so they can be matched later. Web tags are stored separately and handed out
 * as a copy.
 */
package com.lanviza.capture;

import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

import com.lanviza.Constants;
import com.lanviza.view.util.ViewUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Filters screenshots based on views that are hidden.
 *
 */
public class ViewFilter {

    private Set<Integer> hiddenIds;
    private Set<String> hiddenTags = new HashSet<>();
    /**
     * Counts distinct ids added through hideId; an id added twice counts once.
     */
    private int hiddenCount = 0;

    public static final String HIDDEN_TAG = "_tfhidden";

    public ViewFilter() {
        hiddenIds = new HashSet<>();
    }

    /**
     * Only ids count here; hidden tags don't make the filter non-empty.
     */
    public boolean isEmpty() {
        return hiddenIds.isEmpty();
    }

    public boolean isIdHidden(View view) {
        return hiddenIds.contains(view.getId());
    }

    public boolean isHidden(View view) {

        if (hiddenIds.contains(view.getId())) {
            return true;
        }

        if (HIDDEN_TAG.equals(view.getTag())) {
            return true;
        }

        if (view instanceof EditText) {

            EditText editText = (EditText) view;
            // Keeps only the text-class bit and the password-variation bit. For example, inputType
            // 0x81 (text password) keeps both bits and is hidden, while 0x01 (plain text) is not
            // hidden.
            int inputType = editText.getInputType() & (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if ((inputType & InputType.TYPE_CLASS_TEXT) > 0 && (inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) > 0) {
                return true;
            }

        }

        // Remembers visited parents so that a cyclic parent chain ends the walk instead of
        // looping.
        Set<ViewParent> parents = new HashSet<>(16);
        ViewParent parent = view.getParent();
        while (parent != null) {
            parents.add(parent);
            if (parent instanceof View) {
                View parentView = (View) parent;
                if (hiddenIds.contains(parentView.getId())) {
                    return true;
                }
            }
            parent = parent.getParent();
            if (parents.contains(parent)) {
                break;
            }
        }

        return false;
    }

    public void hide(View view) {

        if (view == null) {
            Log.d(Constants.TAG, "View is null. Cannot hide null views.");
            return;
        }

        // Only ids are stored, so a view without an id gets a generated one and keeps it.
        if (view.getId() == View.NO_ID) {
            view.setId(ViewUtils.generateViewId());
        }

        hideId(view.getId());
    }

    public void hideId(Integer resourceId) {
        int beforeCount = hiddenIds.size();
        hiddenIds.add(resourceId);
        int afterCount = hiddenIds.size();
        if (beforeCount != afterCount) {
            hiddenCount++;
        }
    }

    public int getHiddenCount() {
        return hiddenCount;
    }


    /**
     * Returns the live set, so changes made through it change this filter.
     */
    public Set<Integer> getHiddenIds() {
        return hiddenIds;
    }


    /**
     * Hides a web view's content
     * @param tag The tag of the webview to hide
     */
    public void hideTag(String tag) {
        // Single quotes are escaped before the tag is stored
        String encoded = tag.replace("'", "\\\\'");
        // For example, the tag it's is stored as it\\'s, with two backslashes before the quote.
        hiddenTags.add(encoded);
    }

    public Set<String> getHiddenTags()
    {
        // Returns a fresh set on each call, so callers can't alter the stored tags.
        Set<String> webViewTags = new HashSet<>();
        for (String tag : hiddenTags) {
            webViewTags.add(tag);
        }
        return webViewTags;
    }
}
