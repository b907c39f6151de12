package com.cmcm.gl.engine.render.drawer;

import android.graphics.Paint;

import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.view.GLCanvas;

/** Stand-in drawer: records each call in the canvas's layer instead of drawing. */
public class ColorDrawer {

    public static void drawColor(GLCanvas canvas, int color) {
        GLLayer.record(canvas, "drawColor", Integer.toHexString(color));
    }

    public static void drawRect(GLCanvas canvas, float left, float top, float right,
            float bottom, Paint paint) {
        GLLayer.record(canvas, "drawRect", left, top, right, bottom);
    }
}
