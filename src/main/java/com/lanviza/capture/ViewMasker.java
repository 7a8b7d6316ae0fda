/*
 * Draws the app's root views onto one canvas with sensitive content hidden. For each root,
 * drawView moves the canvas to the view's screen position. collectMasks then changes the live view
 * tree: mask views go above surface, texture and web views, text is made transparent, and views
 * with filtered ids are set to alpha 0. The view is drawn, and every change is undone from the
 * RestoreList. draw repeats this for all roots, optionally inside a caller's MaskDrawCallback, and
 * appends each root's ViewInfo records to the regions list.
 */
package com.lanviza.capture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.screenshots.capture.masks.AlphaRestorer;
import com.lanviza.screenshots.capture.masks.GLSurfaceMask;
import com.lanviza.screenshots.capture.masks.MaskDrawCallback;
import com.lanviza.screenshots.capture.masks.Restorable;
import com.lanviza.screenshots.capture.masks.SurfaceViewRestorer;
import com.lanviza.screenshots.capture.masks.TextColorRestorer;
import com.lanviza.screenshots.capture.masks.TextureViewMask;
import com.lanviza.screenshots.capture.masks.ViewRestorer;
import com.lanviza.screenshots.capture.masks.WebViewMask;
import com.lanviza.util.constants.ViewTypes;
import com.lanviza.view.util.ViewInfo;
import com.lanviza.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewMasker {

    /**
     * TYPE_CLASS_TEXT (0x1) with TYPE_TEXT_VARIATION_PASSWORD (0x80) gives 0x81. A field matches
     * when both bits are set, so 0x81 and 0x91 match while plain text 0x01 and email 0x21 don't.
     */
    private static final int PASSWORD_INPUT_TYPE  = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int TRANSPARENT = Color.TRANSPARENT;
    /**
     * One target shared by every root view; drawView replaces its matrix on each call.
     */
    private final Canvas canvas;
    private final List<View> views;
    /**
     * Output list owned by the caller; draw appends to it and never clears it.
     */
    private final List<ViewInfo> regions;
    private final ViewFilter filter;
    private final MaskOptions options;

    public ViewMasker(Canvas canvas, List<View> views, List<ViewInfo> regions,
                      ViewFilter filter, MaskOptions options) {
        super();
        this.canvas = canvas;
        this.views = views;
        this.regions = regions;
        this.filter = filter;
        this.options = options;
    }

    /**
     * Hidden roots are skipped entirely. Because the matrix is set, not concatenated, a root at
     * screen position (0, 240) is drawn 240 px down no matter which roots came before it.
     */
    private void drawView(Canvas canvas, ViewFilter filter, View view) {
        if (filter.isHidden(view)) {
            return;
        }

        int[] location = new int[2];
        Matrix matrix = new Matrix();
        view.getLocationOnScreen(location);
        matrix.setTranslate(location[0], location[1]);

        canvas.setMatrix(matrix);

        // Masks must be in place before view.draw and undone right after; the finally block
        // reverts the live views even when drawing throws.
        RestoreList maskList = collectMasks(view, filter, null);
        try {
            view.draw(canvas);
        } finally {
            restore(maskList);
        }
    }

    /**
     * Undo actions in the order they were recorded; restore walks them front to back.
     */
    private static class RestoreList {
        public List<Restorable> items = new ArrayList<>();
    }

    /**
     * Each change to the tree gets a Restorable in the returned list. The exceptions are the
     * AppBarLayout toggle and the invalidations, which leave nothing to undo.
     */
    private RestoreList collectMasks(View root, ViewFilter filter, CaptureSink sink) {
        RestoreList restoreList = new RestoreList();

        List<SurfaceView> surfaceViews = ViewUtils.findViewsOfType(root, SurfaceView.class);

        for (SurfaceView surfaceView : surfaceViews) {
            if (filter.isHidden(surfaceView)) {
                continue;
            }

            // A SurfaceView set to skip drawing adds nothing to view.draw, so drawing is turned on
            // for the capture and the restorer turns it back.
            if (surfaceView.willNotDraw()) {
                surfaceView.setWillNotDraw(false);
                SurfaceViewRestorer restorer = new SurfaceViewRestorer(surfaceView);
                restoreList.items.add(restorer);
            }

            // The parent must be a ViewGroup, because masks are added to it as siblings of the
            // surface.
            ViewGroup surfaceParent = (ViewGroup) surfaceView.getParent();

            if (surfaceView instanceof GLSurfaceView) {
                // Place a mask view right above the GL surface; it is removed again on restore
                GLSurfaceView glSurfaceView = (GLSurfaceView) surfaceView;
                // index + 1 places the mask directly after the surface among its siblings, so it
                // draws over the surface; a surface at index 2 gets its mask at 3, and later
                // siblings shift up by one.
                int index = ViewUtils.indexInParent(surfaceView);
                GLSurfaceMask glSurfaceMask = new GLSurfaceMask(surfaceView.getContext(), glSurfaceView);

                glSurfaceMask.layout(
                    surfaceView.getLeft(),
                    surfaceView.getTop(),
                    surfaceView.getRight(),
                    surfaceView.getBottom()
                );
                glSurfaceMask.invalidate();
                glSurfaceMask.setWillNotDraw(false);
                surfaceParent.addView(glSurfaceMask, index + 1);

                ViewRestorer restorer = new ViewRestorer(glSurfaceMask);
                restoreList.items.add(restorer);
            }
            // Compared by exact class name from ViewTypes, so subclasses don't match; this mask
            // gets attach(null) instead of the surface.
            if (surfaceView.getClass().getName().equals(ViewTypes.UNITY_SURFACE_VIEW_CLASS)) {
                ViewGroup parent = (ViewGroup) surfaceView.getParent();
                int index = ViewUtils.indexInParent(surfaceView);

                GLSurfaceMask mask = new GLSurfaceMask(surfaceView.getContext());
                mask.attach(null);

                mask.layout(
                        surfaceView.getLeft(),
                        surfaceView.getTop(),
                        surfaceView.getRight(),
                        surfaceView.getBottom()
                );

                parent.addView(mask, index + 1);
                mask.invalidate();

                ViewRestorer restorer = new ViewRestorer(mask);
                restoreList.items.add(restorer);
            }
        }

        // TextureView exists from API 14, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            List<TextureView> textureViews = ViewUtils.findViewsOfType(root, TextureView.class);
            for (TextureView textureView : textureViews) {
                if (filter.isHidden(textureView)) {
                    continue;
                }

                // Every non-hidden TextureView gets a mask sibling, unlike SurfaceViews, where
                // only GL surfaces and the named class do.
                ViewGroup textureParent = (ViewGroup) textureView.getParent();
                int index = ViewUtils.indexInParent(textureView);
                TextureViewMask textureViewMask = new TextureViewMask(textureView.getContext());
                textureViewMask.attach(textureView);

                textureViewMask.layout(
                    textureView.getLeft(),
                    textureView.getTop(),
                    textureView.getRight(),
                    textureView.getBottom()
                );

                textureParent.addView(textureViewMask, index + 1);
                textureViewMask.invalidate();

                ViewRestorer restorer = new ViewRestorer(textureViewMask);
                restoreList.items.add(restorer);
            }
        }

        List<WebView> webViews = ViewUtils.findViewsOfType(root, WebView.class);
        for (WebView webView : webViews) {
            if (filter.isHidden(webView)) {
                continue;
            }

            ViewGroup webViewParent = (ViewGroup) webView.getParent();
            int index = ViewUtils.indexInParent(webView);
            WebViewMask webViewMask = new WebViewMask(webView.getContext());
            webViewMask.attach(webView);

            // Copying the web view's scroll offset lines the mask up with the scrolled content;
            // setScrollX and setScrollY need API 14.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                webViewMask.setScrollX(webView.getScrollX());
                webViewMask.setScrollY(webView.getScrollY());
            }

            webViewMask.layout(
                webView.getLeft(),
                webView.getTop(),
                webView.getRight(),
                webView.getBottom()
            );

            webViewParent.addView(webViewMask, index + 1);
            webViewMask.invalidate();

            ViewRestorer restorer = new ViewRestorer(webViewMask);
            restoreList.items.add(restorer);
        }


        // Toggle the layer type of AppBarLayouts to force a redraw
        if (options.appBarLayoutFix) {
            List<LinearLayout> linearLayouts = ViewUtils.findViewsOfType(root, LinearLayout.class);
            for (View linearLayout : linearLayouts) {
                // compareTo(...) == 0 is an exact class-name match, so subclasses of AppBarLayout
                // are left out.
                if (linearLayout.getClass().getName().compareTo("android.support.design.widget.AppBarLayout") == 0) {
                    // The layer type is set to hardware and straight back, so the net type is
                    // unchanged and nothing goes on the restore list.
                    int layerType = linearLayout.getLayerType();
                    linearLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    linearLayout.setLayerType(layerType, null);  // restore the original layer type
                }
            }
        }

        // The two text passes exclude each other: without maskAllEditTexts only password-typed
        // TextViews are blanked, and with it every visible EditText is blanked, whatever its input
        // type.
        if (!options.maskAllEditTexts) {
            List<TextView> textViews = ViewUtils.findViewsOfType(root, TextView.class);
            for (TextView textView : textViews) {
                // Hide the text of visible password fields
                if ((textView.getInputType() & PASSWORD_INPUT_TYPE) == PASSWORD_INPUT_TYPE
                    && textView.getVisibility() == View.VISIBLE) {
                    // The restorer is built before setTextColor, while the original color is still
                    // on the view.
                    TextColorRestorer restorer = new TextColorRestorer(textView);
                    textView.setTextColor(TRANSPARENT);
                    restoreList.items.add(restorer);
                }
            }
        }

        if(options.maskAllEditTexts) {
            List<EditText> editTexts = ViewUtils.findViewsOfType(root, EditText.class);
            for(EditText editText : editTexts) {
                if(editText.getVisibility() == View.VISIBLE) {
                    TextColorRestorer restorer = new TextColorRestorer(editText);
                    editText.setTextColor(TRANSPARENT);
                    restoreList.items.add(restorer);
                }
            }
        }

        // Invalidate view group backgrounds
        if (options.invalidateBackgrounds) {
            // This only calls invalidateSelf on each background, so there is nothing to restore.
            List<ViewGroup> viewGroups = ViewUtils.findViewsOfType(root, ViewGroup.class);
            for (ViewGroup viewGroup : viewGroups) {
                Drawable background = viewGroup.getBackground();
                if (background != null) {
                    background.invalidateSelf();
                }
            }
        }

        // Invalidate NativeScript widgets
        if (options.invalidateNativeScript) {
            List<View> nativeScriptViews = ViewUtils.findViewsOfType(root, View.class);
            for (View view : nativeScriptViews) {
                // Views are picked by class-name prefix, and every view under the root is checked.
                if(view.getClass().getName().startsWith("org.nativescript.widgets.")) {
                    view.invalidate();
                }
            }
        }

        // Views with filtered ids are hidden by alpha 0 rather than skipped, so their parents and
        // siblings still draw; AlphaRestorer puts each alpha back.
        for (Integer viewId : filter.getHiddenIds()) {
            List<View> hiddenViews = ViewUtils.findViewsById(root, viewId);
            for (View view : hiddenViews) {
                AlphaRestorer restorer = new AlphaRestorer(view);
                view.setAlpha(0);
                restoreList.items.add(restorer);
            }
        }

        return restoreList;
    }

    private void restore(RestoreList restoreList) {
        for (Restorable restorable : restoreList.items) {
            restorable.restore();
        }
    }

    public SurfaceHolder maskSurface(SurfaceHolder surface) {
        return null;
    }

    /**
     * With a callback, that callback gets the canvas and a nested MaskDrawCallback. The views are
     * drawn only when it calls the nested callback, after whatever callback that call passes in
     * has drawn. Without a callback, all roots are drawn directly.
     */
    public void draw(MaskDrawCallback callback) {
        if (callback != null) {
            callback.draw(canvas, new MaskDrawCallback() {
                @Override
                public void draw(Canvas canvas, MaskDrawCallback callback) {
                    if (callback != null) {
                        callback.draw(canvas, null);
                    }
                    // Draw all views
                    for (View rootView : views) {
                        drawView(canvas, filter, rootView);
                        // regions gains each root's ViewInfos after that root is drawn, in root
                        // order.
                        regions.addAll(ViewUtils.getViewInfos(rootView));
                    }
                }
            });
        } else {
            for (View rootView : views) {
                drawView(canvas, filter, rootView);
                regions.addAll(ViewUtils.getViewInfos(rootView));
            }
        }
    }
}
