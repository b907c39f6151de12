package com.cmcm.gl.engine.render.drawer;

import android.graphics.Paint;

import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.view.GLCanvas;

/** Stand-in drawer: records each call in the canvas's layer instead of drawing. */
public class LineDrawer {

    public static void drawLine(GLCanvas canvas, float startX, float startY, float stopX,
            float stopY, Paint paint) {
        GLLayer.record(canvas, "drawLine", startX, startY, stopX, stopY);
    }
}
