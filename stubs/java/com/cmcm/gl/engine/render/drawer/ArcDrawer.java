package com.cmcm.gl.engine.render.drawer;

import com.cmcm.gl.engine.shape.Shapes;
import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.view.GLCanvas;

/** Stand-in drawer: records each call in the canvas's layer instead of drawing. */
public class ArcDrawer {

    public static void draw(GLCanvas canvas, Shapes.Shape shape, float left, float top,
            float right, float bottom) {
        GLLayer.record(canvas, "drawShape", left, top, right, bottom);
    }
}
