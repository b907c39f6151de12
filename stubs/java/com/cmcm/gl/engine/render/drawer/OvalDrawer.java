package com.cmcm.gl.engine.render.drawer;

import android.graphics.Paint;

import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.view.GLCanvas;

/** Stand-in drawer: records each call in the canvas's layer instead of drawing. */
public class OvalDrawer {

    public static void drawOval(GLCanvas canvas, float left, float top, float right,
            float bottom, Paint paint) {
        GLLayer.record(canvas, "drawOval", left, top, right, bottom);
    }
}
