/*
 * Holds one view of a captured screen as plain fields filled through setters, with its child
 * nodes, and turns the whole subtree into JSON. A builder sets the fields and calls addChild for
 * each child; toJson then walks the subtree depth-first, and each child writes its own object into
 * its parent's "children" array. isVisible and isWithin let callers filter nodes by visibility and
 * by overlap with a screen rect.
 */
package com.lanviza.view.util;

import android.graphics.Rect;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One view of a captured screen's tree, with its screen position; sent to the backend as JSON.
 */
public class ViewNode {
    private String name;
    /**
     * Defaults to View.VISIBLE, so a node whose visibility is never set counts as visible in
     * isVisible.
     */
    private int visibility = View.VISIBLE;
    private int x;
    private int y;
    private int width;
    private int height;
    private String contentDescription;
    private String resourceName;
    /**
     * Defaults to fully opaque.
     */
    private float alpha = 1.f;
    private boolean focusable;
    private boolean enabled;
    private String text;
    /**
     * Children keep the order they were added in, and toJson writes them in that order. Adding the
     * same node twice keeps both entries.
     */
    private final List<ViewNode> children = new ArrayList<>();

    public void setName(String name) { this.name = name; }
    public void setVisibility(int visibility) { this.visibility = visibility; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public void setContentDescription(String contentDescription) { this.contentDescription = contentDescription; }
    public void setResourceName(String resourceName) { this.resourceName = resourceName; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public void setFocusable(boolean focusable) { this.focusable = focusable; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setText(String text) { this.text = text; }

    public void addChild(ViewNode child) {
        children.add(child);
    }

    public boolean isVisible() {
        return visibility == View.VISIBLE;
    }

    /**
     * True when some of the node's screen area lies in the rect.
     */
    public boolean isWithin(Rect rect) {
        // The node's rect runs from (x, y) to (x + width, y + height). Rect.intersects needs a
        // real overlap: a node at x = 0 with width 100 and a rect whose left is 100 share only an
        // edge, so the result is false.
        return Rect.intersects(rect, new Rect(x, y, x + width, y + height));
    }

    /**
     * The node and its children; text is present only for text views.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("x", x);
        json.put("y", y);
        json.put("width", width);
        json.put("height", height);
        json.put("visibility", visibility);
        json.put("alpha", (double) alpha);
        json.put("focusable", focusable);
        json.put("enabled", enabled);
        // JSONObject.put with a null value removes the key, so a null content description or
        // resource name is left out of the JSON rather than written as null.
        json.put("contentDescription", contentDescription);
        json.put("resourceName", resourceName);
        // A null text is left out, but an empty string is still written as "".
        if (text != null) {
            json.put("text", text);
        }
        JSONArray list = new JSONArray();
        for (ViewNode child : children) {
            // Each child serializes its own subtree, so the recursion goes as deep as the view
            // tree.
            list.put(child.toJson());
        }
        json.put("children", list);
        return json;
    }
}
