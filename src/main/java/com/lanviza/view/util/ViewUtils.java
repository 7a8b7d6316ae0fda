/*
 * Static helpers that walk Android view trees: they search them by type, class-name prefix, id or
 * screen point, describe them as indented text, build a ViewNode snapshot, compute bounds, paths
 * and display texts, and generate view ids. Most searches recurse depth-first in pre-order,
 * visiting a view before its children in child-index order, and pass one result list down the
 * recursion. buildTreeSnapshot drives buildNode, which masks the text of filtered views and
 * password fields and adds the other on-screen TextView texts to a set the caller supplies. The
 * only shared state is the atomic id counter that generateViewId uses below API 17.
 */
package com.lanviza.view.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanviza.capture.ViewFilter;
import com.lanviza.util.constants.ViewTypes;
import com.lanviza.view.helpers.PackageNames;
import com.lanviza.view.collections.ViewArrays;
import com.lanviza.view.collections.ViewPredicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds no instance state; every member is static.
 */
public class ViewUtils {

    /**
     * Each mask combines an input class with its password variation; buildNode compares
     * TextView.getInputType() against both.
     */
    public static final int INPUT_TYPE_PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    public static final int INPUT_TYPE_NUMBER_PASSWORD = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

    /**
     * Next id handed out by the fallback path of generateViewId; it starts at 1 and stays within 1
     * to 0x00FFFFFF.
     */
    private static final AtomicInteger nextViewId = new AtomicInteger(1);

    /**
     * Recursively renders view and its descendants, one line each: depth spaces of indent, class,
     * id, type markers, screen position and measured size, then attribute flags, then a WebView
     * URL. Children are rendered at depth + 4, so a grandchild's line starts with 8 spaces.
     */
    private static String describeView(View view, int depth) {
        StringBuilder out = new StringBuilder(32);

        // The builder starts empty, so this pads exactly depth spaces.
        while (out.length() < depth) {
            out.append(' ');
        }

        out.append(view.getClass().toString());
        out.append(" #");
        out.append(view.getId());
        out.append(' ');

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // Attribute flags are collected here and appended after the geometry, while the type
        // markers below go straight into out before it.
        String attrs = "";

        if (view instanceof TextView) {
            TextView tv = (TextView)view;
            attrs += " TextView.text='" + tv.getText() + "'";
        }

        if (view.willNotCacheDrawing()) {
            attrs += " willNotCacheDrawing";
        }

        if (view.willNotDraw()) {
            attrs += " willNotDraw";
        }

        if (view.getVisibility() != View.VISIBLE) {
            attrs += " visibility=" + view.getVisibility();
        }

        if (!view.isShown()) {
            attrs += " !isShown";
        }

        if (view instanceof GLSurfaceView) {
            out.append(" GLSurfaceView");
        }

        if (view instanceof SurfaceView) {
            out.append(" SurfaceView");
            // Classes whose fully qualified name starts with "maps." get one extra marker.
            if (view.getClass().getName().startsWith("maps.")) {
                out.append(" GoogleMaps");
            }
        }

        // TextureView is only checked on API 14 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (view instanceof TextureView) {
                out.append(" TextureView");
            }
        }

        // Position is screen-absolute; size is the measured size, which can differ from the
        // laid-out size.
        out.append(" (" + location[0] + "," + location[1] + " " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight() + ")" + attrs);

        if (view instanceof WebView) {
            WebView wv = (WebView)view;
            out.append(" url: ");
            out.append(wv.getUrl());
        }

        out.append("\n");

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;

            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                out.append(describeView(child, depth + 4));
            }
        }

        return out.toString();
    }

    /**
     * Entry point for describeView, starting with no indent.
     */
    public static String dumpHierarchy(View view) {
        return describeView(view, 0);
    }

    /**
     * Returns an empty list if view is not shown; otherwise [class name] for a leaf, or [class
     * name, children] for a ViewGroup. Children holds only shown children: nested ViewGroups as
     * the multi-line text from dumpHierarchy and other views as class names, so only one level of
     * list nesting is produced.
     */
    public static List getVisibleHierarchy(View view) {
        List result = new ArrayList();

        if (!view.isShown()) {
            return result;
        }

        result.add(view.getClass().getName());

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            List children = new ArrayList();

            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);

                if (!child.isShown()) {
                    continue;
                }

                if (child instanceof ViewGroup) {
                    children.add(dumpHierarchy(child));
                }
                else {
                    children.add(child.getClass().getName());
                }
            }

            result.add(children);
        }

        return result;
    }

    /**
     * Adds view and every descendant that is an instance of type, subclasses included, to results
     * in pre-order, and returns that same list.
     */
    private static List collectInstances(final View view, final Class type, List results) {
        if (type.isInstance(view)) {
            results.add(view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            final int childCount = vg.getChildCount();

            for (int i = 0; i < childCount; i++) {
                collectInstances(vg.getChildAt(i), type, results);
            }
        }

        return results;
    }

    /**
     * Unlike collectInstances, looks only at direct children and never at view itself; a view that
     * is not a group gives an empty list.
     */
    private static List<View> getChildrenOfType(final View view, final Class type) {
        List<View> results = new LinkedList<View>();

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            final int childCount = vg.getChildCount();

            for (int i = 0; i < childCount; i++) {
                if (type.isInstance(vg.getChildAt(i))) {
                    results.add(vg.getChildAt(i));
                }
            }
        }

        return results;
    }

    /**
     * Includes view itself when it matches. The unchecked cast holds because collectInstances adds
     * only objects that pass type.isInstance.
     */
    public static <T> List<T> findViewsOfType(final View view, final Class<T> type) {
        return (List<T>) collectInstances(view, type, new ArrayList());
    }

    /**
     * Sums matches across the given roots; if one root lies inside another, the shared views are
     * counted once per root.
     */
    public static <T> int countViewsOfType(final List<View> views, final Class<T> type) {
        int numInstances = 0;

        for (View view : views) {
            List instances = findViewsOfType(view, type);
            numInstances += instances.size();
        }

        return numInstances;
    }

    /**
     * Same walk as countViewsOfType, but counts only matches for which isOnScreen is true.
     */
    public static <T> int countVisibleViewsOfType(final List<View> viewHierarchies, final Class<T> type) {
        int numInstances = 0;

        for (View view : viewHierarchies) {
            List instances = findViewsOfType(view, type);

            for (Object item : instances) {
                if (item instanceof View) {
                    if (isOnScreen((View)item)) {
                        numInstances++;
                    }
                }
            }
        }

        return numInstances;
    }

    /**
     * Matches on a plain prefix of the fully qualified class name, e.g. prefix "android.widget."
     * matches both android.widget.TextView and android.widget.Button.
     */
    private static List collectByClassName(final View view, final String name, List results) {
        if (view.getClass().getName().startsWith(name)) {
            results.add(view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            final int childCount = vg.getChildCount();

            for (int i = 0; i < childCount; i++) {
                collectByClassName(vg.getChildAt(i), name, results);
            }
        }

        return results;
    }

    /**
     * The element type T is unchecked: the list holds Views, so callers must choose a View type.
     */
    public static <T> List<T> findViewsByClassPrefix(View view, String classNamePrefix) {
        return (List<T>) collectByClassName(view, classNamePrefix, new ArrayList());
    }

    /**
     * Position of view among its parent's children, compared by identity; returns 0 both for the
     * first child and when view is not found. The parent is cast to ViewGroup, so view must have a
     * ViewGroup parent.
     */
    public static int indexInParent(final View view) {
        final ViewGroup parent = (ViewGroup)view.getParent();
        int index = 0;
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            if (parent.getChildAt(i) == view) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * True when childView is parent itself or any descendant of it, compared by reference.
     */
    public static boolean containsView(View parent, View childView) {
        if (parent == childView) {
            return true;
        }

        if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)parent;
            final int childCount = vg.getChildCount();

            for (int i = 0; i < childCount; i++) {
                if (containsView(vg.getChildAt(i), childView)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Follows getRootView until it returns null or the view itself, and returns the last view
     * reached.
     */
    public static View findRootView(View view) {
        while (view.getRootView() != null && view != view.getRootView()) {
            view = view.getRootView();
        }

        return view;
    }

    /**
     * Every view in root's subtree, root included, whose id equals id, in pre-order.
     */
    public static List<View> findViewsById(View root, int id) {
        return collectViewsById(root, id, new ArrayList<View>());
    }

    private static List<View> collectViewsById(View root, int id, List<View> collection) {
        if (root.getId() == id) {
            collection.add(root);
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)root;

            for (int i = 0; i < group.getChildCount(); i++) {
                collectViewsById(group.getChildAt(i), id, collection);
            }
        }

        return collection;
    }

    /**
     * Builds an "app" node sized to the display and attaches one node per hierarchy, keeping only
     * nodes for which isVisibleIn holds against the display rect. buildNode fills visibleTexts as
     * a side effect.
     */
    public static ViewNode buildTreeSnapshot(List<View> viewHierarchy, ViewFilter viewFilter, int displayWidth, int displayHeight, Set<String> visibleTexts) {
        Rect displayRect = new Rect(0, 0, displayWidth, displayHeight);
        ViewNode result = new ViewNode();

        result.setName("app");
        result.setWidth(displayWidth);
        result.setHeight(displayHeight);

        for (View view : viewHierarchy) {
            // An exception while building one hierarchy drops only that hierarchy and the rest are
            // still added; any texts it had already put into visibleTexts stay there.
            try {
                ViewNode node = buildNode(view, viewFilter, displayRect, visibleTexts);
                if (isVisibleIn(node, displayRect)) {
                    result.addChild(node);
                }
            } catch (Exception ex) {
                // NOOP
            }
        }

        return result;
    }

    /**
     * Copies class, visibility, screen position, measured size, content description, resource
     * name, alpha, focus and enabled state into a new ViewNode, then recurses. A child node is
     * attached only if isVisibleIn holds, so its whole subtree is dropped even where parts of it
     * lie on screen, though texts from that subtree may already be in visibleTexts.
     */
    private static ViewNode buildNode(View view, ViewFilter viewFilter, Rect screenRect, Set<String> visibleTexts) {
        ViewNode result = new ViewNode();

        result.setName(view.getClass().toString());
        result.setVisibility(view.getVisibility());

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        result.setX(location[0]);
        result.setY(location[1]);
        result.setWidth(view.getMeasuredWidth());
        result.setHeight(view.getMeasuredHeight());

        // A missing content description is stored as an empty string.
        String contentDescription = view.getContentDescription() == null ? "" : view.getContentDescription().toString();
        result.setContentDescription(contentDescription);
        result.setResourceName(getResourceName(view));

        // Alpha is read only on API 14 and above; older devices record 1, fully opaque.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            result.setAlpha(view.getAlpha());
        } else {
            result.setAlpha(1.f);
        }
        
        result.setFocusable(view.isFocusable());
        result.setEnabled(view.isEnabled());

        if (view instanceof TextView) {
            TextView textView = (TextView)view;
            // Excluded views and password fields are masked with a fixed placeholder, and their
            // text is never added to visibleTexts. The check matches only when every bit of
            // INPUT_TYPE_PASSWORD, or of INPUT_TYPE_NUMBER_PASSWORD, is set.
            if (viewFilter.isHidden(view) || (textView.getInputType() & INPUT_TYPE_PASSWORD) == INPUT_TYPE_PASSWORD
                    || (textView.getInputType() & INPUT_TYPE_NUMBER_PASSWORD) == INPUT_TYPE_NUMBER_PASSWORD) {
                result.setText("*****");
            } else {
                // A null text is stored as an empty string.
                final String text = textView.getText() == null ? "" : textView.getText().toString();
                result.setText(text);

                // Add visible texts in this view
                if (textView.getText() != null && isVisibleIn(result, screenRect)) {
                    // isVisibleIn runs on the partly built node, so it sees the geometry,
                    // visibility and alpha set above but no children yet; being a Set, repeated
                    // texts are kept once.
                    visibleTexts.add(textView.getText().toString());
                }
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;

            for (int i = 0; i < vg.getChildCount(); i++) {
                View subView = vg.getChildAt(i);
                // Hidden children are skipped before recursion, so nothing from their subtree
                // reaches the node or visibleTexts.
                if (viewFilter.isHidden(subView)) {
                    continue;
                }

                ViewNode childNode = buildNode(subView, viewFilter, screenRect, visibleTexts);
                if (isVisibleIn(childNode, screenRect)) {
                    result.addChild(childNode);
                }
            }
        }

        return result;
    }

    /**
     * Both ViewNode.isVisible and ViewNode.isWithin must hold.
     */
    private static boolean isVisibleIn(ViewNode node, Rect screenRect) {
        return node.isVisible() && node.isWithin(screenRect);
    }

    /**
     * Half-open bounds test: with location (10, 20) and measured size 100x50, x from 10 to 109 and
     * y from 20 to 69 match, while x = 110 does not.
     */
    private static boolean containsPoint(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        if (x >= location[0] && y >= location[1] &&
                x < location[0] + view.getMeasuredWidth() &&
                    y < location[1] + view.getMeasuredHeight()) {
            return true;
        }

        return false;
    }

    /**
     * Returns the deepest view whose screen bounds contain (x, y), or null when view is null or
     * does not contain the point. At each level only the first child in index order that contains
     * the point is followed, whatever its visibility; if no child does, the group itself is
     * returned.
     */
    public static View findViewAt(View view, int x, int y) {
        if (view == null) {
            return null;
        }

        if (!containsPoint(view, x, y)) {
            return null;
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            final int childCount = vg.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View subView = vg.getChildAt(i);
                if (containsPoint(subView, x, y)) {
                    return findViewAt(subView, x, y);
                }
            }
        }

        return view;
    }

    /**
     * Takes the first non-empty of TextView text, content description and resource name; returns
     * "" when none gives a value, and null only for a null view.
     */
    public static String getVisibleText(View view) {
        if (view == null) {
            return null;
        }

        CharSequence text = null;

        if (view instanceof TextView) {
            text = ((TextView)view).getText();
            if (TextUtils.isEmpty(text)) {
                text = null;
            }
        }

        if (text == null) {
            text = view.getContentDescription();
            if (TextUtils.isEmpty(text)) {
                text = null;
            }
        }

        if (text == null) {
            text = getResourceName(view);
        }

        return text == null ? "" : text.toString();
    }

    /**
     * TextView text only: "" for other views or empty text, null for a null view.
     */
    public static String getTextValue(View view) {
        if (view == null) {
            return null;
        }

        CharSequence text = null;

        if (view instanceof TextView) {
            text = ((TextView)view).getText();
            if (TextUtils.isEmpty(text)) {
                text = null;
            }
        }

        return text == null ? "" : text.toString();
    }

    /**
     * Returns "" when the view has no context or its id is 0 or NO_ID, null when the lookup yields
     * an empty name, and the package name plus :id/0x and the uppercase hex id when the lookup
     * throws, e.g. id 255 ends in :id/0xFF.
     */
    public static String getResourceName(View view) {
        String resourceName = "";

        Context context = view.getContext();
        final int viewId = view.getId();

        if (context == null || viewId == 0 || viewId == View.NO_ID) {
            return resourceName;
        }

        // Declared outside the try so the fallback can use it; if getPackageName itself throws,
        // the fallback has an empty package part.
        String packageName = "";
        try {
            packageName = PackageNames.getPackageName(context);
            resourceName = context.getResources().getResourceName(viewId);
            // Replaces the literal sequence :id\/ with :id/; String.replace does not treat its
            // argument as a regex.
            resourceName = resourceName.replace(":id\\/", ":id/");

            if (TextUtils.isEmpty(resourceName)) {
                resourceName = null;
            }
        } catch (Throwable ex) {
            final String idHex = Integer.toHexString(viewId).toUpperCase();
            resourceName = packageName + ":id/0x" + idHex;
        }

        return resourceName;
    }

    /**
     * Below API 17 the shared counter is advanced in a compare-and-set retry loop, so two
     * concurrent callers cannot both take the same current value; from API 17 the platform
     * View.generateViewId is used.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (;;) {
                final int result = nextViewId.get();
                int newValue = result + 1;
                // Example: with the counter at 0x00FFFFFF, that value is returned and the counter
                // resets to 1.
                if (newValue > 0x00FFFFFF) {
                    newValue = 1; // Roll over to 1, not 0.
                }
                // If another thread changed the counter after get, the compare-and-set fails and
                // the loop retries with the fresh value.
                if (nextViewId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    /**
     * Scales dp by the display density of context, e.g. 16 dp at density 2.0 gives 32 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Screen-absolute bounds from getLocationOnScreen plus the measured size; getWindowBounds is
     * the window-relative counterpart.
     */
    public static Rect getScreenBounds(View view) {
        final int width = view.getMeasuredWidth();
        final int height = view.getMeasuredHeight();
        final int[] screenLocation = new int[2];
        view.getLocationOnScreen(screenLocation);

        return new Rect(screenLocation[0],
                        screenLocation[1],
                        screenLocation[0] + width,
                        screenLocation[1] + height);
    }

    /**
     * Collects every view in the subtree whose class name starts with ViewTypes.CLASS_NAME_PREFIX
     * and pairs it with that prefix and its screen bounds.
     */
    public static List<ViewInfo> getViewInfos(View view) {
        List<ViewInfo> viewInfos = new ArrayList<ViewInfo>();

        String classNamePrefix = ViewTypes.CLASS_NAME_PREFIX;

        List<View> adViews = ViewUtils.findViewsByClassPrefix(view, classNamePrefix);
        for (View adView: adViews) {
            Rect rect = getScreenBounds(adView);

            viewInfos.add(new ViewInfo(classNamePrefix, adView, rect));
        }

        return viewInfos;
    }

    /**
     * Measured area over the system display area, e.g. a 540x960 view on a 1080x1920 display gives
     * 0.25. The product is taken in float, so large sizes cannot overflow int.
     */
    public static float getScreenAreaRatio(View view) {
        final float deviceScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        final float deviceScreenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        return ((float)view.getMeasuredWidth() * view.getMeasuredHeight()) / (deviceScreenWidth * deviceScreenHeight);
    }

    /**
     * Same rectangle as getScreenBounds, but positioned relative to the view's window.
     */
    public static Rect getWindowBounds(View view) {
        final int[] windowLocation = new int[2];
        view.getLocationInWindow(windowLocation);
        final int windowX = windowLocation[0];
        final int windowY = windowLocation[1];
        final int width = view.getMeasuredWidth();
        final int height = view.getMeasuredHeight();

        return new Rect(windowX, windowY, windowX + width, windowY + height);
    }

    /**
     * Uses the laid-out getHeight, not the measured height; an empty list gives 0.
     */
    public static int maxHeight(final List<View> views) {
        int height = 0;

        for (View view : views) {
            if (height < view.getHeight()) {
                height = view.getHeight();
            }
        }

        return height;
    }

    /**
     * Same as maxHeight, using getWidth.
     */
    public static int maxWidth(final List<View> views) {
        int width = 0;

        for (View view : views) {
            if (width < view.getWidth()) {
                width = view.getWidth();
            }
        }

        return width;
    }

    /**
     * Keeps the views a predicate on isShown accepts; from API 21 they are then sorted by
     * ascending Z. Collections.sort is stable, so views with equal Z keep their filtered order. A
     * null or empty array gives a new empty list.
     */
    public static List<View> getShownViews(View[] views) {
        if (views == null || views.length == 0) {
            return new ArrayList<>();
        }

        List<View> shownViews = ViewArrays.filter(views, new ViewPredicate<View>() {
            @Override
            public boolean accept(View arg) {
                return arg.isShown();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Collections.sort(shownViews, new Comparator<View>() {
                public int compare(View left, View right) {
                    return Float.compare(left.getZ(), right.getZ());
                }
            });
        }

        return shownViews;
    }

    /**
     * The accessibility class name is read only on API 23 and above; older devices get "".
     */
    public static String getAccessibilityClassName(View view) {
        String accessibilityClassName = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            accessibilityClassName = view.getAccessibilityClassName().toString();
            if (TextUtils.isEmpty(accessibilityClassName)) {
                accessibilityClassName = "";
            }
        }

        return accessibilityClassName;
    }

    /**
     * Only String tags are returned; a tag of any other type, or no tag, gives "".
     */
    public static String getTagString(View view) {

        String result = "";

        if (view.getTag() != null) {
            if (view.getTag() instanceof String) {
                result = view.getTag().toString();
            }
        }

        return result;
    }

    /**
     * A null content description gives "".
     */
    public static String getContentDescriptionText(View view) {

        String result = "";
        if (view.getContentDescription() != null) {
            result = view.getContentDescription().toString();
        }

        return result;
    }

    /**
     * Fills a new Rect with the visible part of the view in global coordinates.
     */
    public static Rect getGlobalRect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * A null or hidden view counts as off screen; otherwise its visible rect must overlap the
     * system display rect. Rect.intersect shrinks rect to the overlap, but only its boolean result
     * is returned.
     */
    public static boolean isOnScreen(View view) {
        if (view == null || !view.isShown()) {
            return false;
        }

        Rect rect = getGlobalRect(view);
        final DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        final int fullWidth = dm.widthPixels;
        final int fullHeight = dm.heightPixels;
        return rect.intersect(new Rect(0, 0, fullWidth, fullHeight));
    }

    /**
     * Builds a path from the top down to view, one segment per ancestor, each /ClassName[n] with n
     * the 1-based position among siblings that are instances of that class. The climb stops at a
     * view with no ViewGroup parent, whose segment is just /, or at the child of the
     * android:id/content view. Example: C under B under content P under G gives
     * //G[1]/P[1]/B[1]/C[1] when each is its parent's only child of its class.
     */
    public static String getViewPath(final View view) {
        if (view == null) {
            return "";
        }

        StringBuilder viewPathBuilder = new StringBuilder();
        View nextView = view;

        while (nextView != null) {
            StringBuilder partialBuilder = new StringBuilder();
            partialBuilder.append("/");

            ViewGroup parentView = null;

            if (nextView.getParent() instanceof ViewGroup) {
                parentView = (ViewGroup)nextView.getParent();

                boolean skipNext = false;

                // Only when the content view's own parent is a View; otherwise the climb continues
                // normally past the content view.
                if (getResourceName(parentView).equals("android:id/content") && parentView.getParent() instanceof View) {
                    partialBuilder.append(parentView.getParent().getClass().getName());
                    int pathIndex = indexAmongSameType((View)parentView.getParent()) + 1;
                    partialBuilder.append("[" + pathIndex + "]/");
                    partialBuilder.append(parentView.getClass().getName());
                    pathIndex = indexAmongSameType(parentView) + 1;
                    partialBuilder.append("[" + pathIndex + "]/");
                    skipNext  = true;
                }

                partialBuilder.append(nextView.getClass().getName());
                int pathIndex = indexAmongSameType(nextView) + 1;
                partialBuilder.append("[").append(pathIndex).append("]");

                if (skipNext) {
                    // Clearing parentView ends the loop, since the content view and its parent are
                    // already written into this segment.
                    parentView = null;
                }
            }

            viewPathBuilder.insert(0, partialBuilder.toString());
            nextView = parentView;
        }

        viewPathBuilder.insert(0, "/");
        return viewPathBuilder.toString();
    }

    /**
     * Returns the 0-based position of view among its parent's direct children that are instances
     * of view's class, subclasses included, or -1 if view is not among them.
     */
    private static int indexAmongSameType(final View view) {
        final List<View> result = getChildrenOfType((View)view.getParent(), view.getClass());
        int index = 0;

        for (View currentView: result) {
            if (currentView.equals(view)) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * True for the same array or both null; otherwise the lengths must match and each pair of
     * Rects, taken in order, must be equal by Rect.equals.
     */
    public static boolean rectsEqual(final Rect[] a, final Rect[] b) {
        if (a == b) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        if (a.length != b.length) {
            return false;
        }

        for (int i = 0; i < a.length; i++) {
            if (!a[i].equals(b[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same matches as findViewsById, but the result is a LinkedList and a null root gives an empty
     * list.
     */
    public static List<View> findViewsByIdOrdered(View view, int id) {
        List<View> matchingViews = new LinkedList<>();
        collectViewsByIdRecursive(view, id, matchingViews);
        return matchingViews;
    }

    /**
     * Pre-order: a view is added before any of its descendants, with children visited in index
     * order.
     */
    private static void collectViewsByIdRecursive(View view, int id, List<View> result) {
        if (view == null) {
            return;
        }

        if (view.getId() == id) {
            result.add(view);
        }

        if (view instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup)view;
            final int childCount = vg.getChildCount();

            for (int i = 0; i < childCount; i++) {
                collectViewsByIdRecursive(vg.getChildAt(i), id, result);
            }
        }
    }
}
