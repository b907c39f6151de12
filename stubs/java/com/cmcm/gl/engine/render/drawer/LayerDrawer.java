package com.cmcm.gl.engine.render.drawer;

import android.graphics.Rect;

import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.engine.view.GLNode;
import com.cmcm.gl.view.GLCanvas;

/** Stand-in drawer: records each call in the canvas's layer instead of drawing. */
public class LayerDrawer {

    /**
     * Sizes the layer to the canvas.
     */
    public static void prepare(GLCanvas canvas) {
        canvas.getLayer().setSize(canvas.getWidth(), canvas.getHeight());
        GLLayer.record(canvas, "prepare", canvas.getWidth(), canvas.getHeight());
    }

    public static void drawNode(GLCanvas canvas, GLNode node, Rect region, int flag) {
        GLLayer.record(canvas, "drawNode", node, region, flag);
    }
}
