package com.lanviza.screenshots.capture.masks;

import android.content.Context;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.lanviza.view.util.ImageLoader;

/**
 * Covers a GL surface, whose pixels a software canvas cannot read. Attached to a surface it
 * covers only while that surface is shown; unattached it always covers.
 */
public class GLSurfaceMask extends View {
    private GLSurfaceView surface;

    public GLSurfaceMask(Context context) {
        super(context);
    }

    public GLSurfaceMask(Context context, GLSurfaceView surface) {
        this(context);
        attach(surface);
    }

    public void attach(GLSurfaceView surface) {
        this.surface = surface;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no surface attached, the mask always fills. When attached, it fills only while
        // isShown holds: the surface and all of its ancestors are visible.
        if (surface == null || surface.isShown()) {
            canvas.drawColor(ImageLoader.MASK_COLOR);
        }
    }
}
