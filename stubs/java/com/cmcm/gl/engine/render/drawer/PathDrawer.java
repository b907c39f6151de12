package com.cmcm.gl.engine.render.drawer;

import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.path.GLPath;
import com.cmcm.gl.view.GLCanvas;

/** Stand-in drawer: records each call in the canvas's layer instead of drawing. */
public class PathDrawer {

    public static void drawPath(GLCanvas canvas, GLPath path) {
        GLLayer.record(canvas, "drawPath");
    }
}
