package com.cmcm.gl.engine.render.drawer;

import android.graphics.Region;

import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.view.GLCanvas;

/** Stand-in drawer: records each call in the canvas's layer instead of drawing. */
public class ClipDrawer {

    public static void clipRect(GLCanvas canvas, float left, float top, float right,
            float bottom, Region.Op op) {
        GLLayer.record(canvas, "clipRect", left, top, right, bottom, op);
    }
}
