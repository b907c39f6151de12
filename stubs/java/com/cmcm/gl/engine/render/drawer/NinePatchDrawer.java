/*
 * Both overloads record only the bitmap's size and the destination; the chunk and paint are left
 * out.
 */
package com.cmcm.gl.engine.render.drawer;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.view.GLCanvas;

/** Stand-in drawer: records each call in the canvas's layer instead of drawing. */
public class NinePatchDrawer {

    public static void draw(GLCanvas canvas, Bitmap bitmap, byte[] chunk, Rect dst, Paint paint) {
        GLLayer.record(canvas, "drawPatch", bitmap, dst);
    }

    public static void draw(GLCanvas canvas, Bitmap bitmap, byte[] chunk, RectF dst, Paint paint) {
        GLLayer.record(canvas, "drawPatch", bitmap, dst);
    }
}
