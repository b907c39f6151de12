package com.cmcm.gl.engine.render.drawer;

import android.graphics.Paint;

import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.view.GLCanvas;

/** Stand-in drawer: records each call in the canvas's layer instead of drawing. */
public class RoundRectDrawer {

    public static void drawRoundRect(GLCanvas canvas, float left, float top, float right,
            float bottom, float rx, float ry, Paint paint) {
        GLLayer.record(canvas, "drawRoundRect", left, top, right, bottom, rx, ry);
    }
}
