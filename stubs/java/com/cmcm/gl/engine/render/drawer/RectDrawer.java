package com.cmcm.gl.engine.render.drawer;

import com.cmcm.gl.engine.render.RenderOp;
import com.cmcm.gl.engine.render.RenderParams;
import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.view.GLCanvas;

/** Stand-in drawer: records each call in the canvas's layer instead of drawing. */
public class RectDrawer {

    public static void draw(GLCanvas canvas, RenderOp op) {
        GLLayer.record(canvas, "drawOp");
    }

    public static void draw(GLCanvas canvas, RenderOp op, RenderParams params) {
        GLLayer.record(canvas, "drawOpWithParams");
    }
}
