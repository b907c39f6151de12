package com.cmcm.gl.engine.render.drawer;

import android.graphics.Paint;

import com.cmcm.gl.engine.view.GLLayer;
import com.cmcm.gl.view.GLCanvas;

/** Stand-in drawer: records each call in the canvas's layer instead of drawing. */
public class TextDrawer {

    public static void drawText(GLCanvas canvas, String text, float x, float y, Paint paint) {
        GLLayer.record(canvas, "drawText", text, x, y);
    }

    public static void drawPosText(GLCanvas canvas, char[] text, int index, int count,
            float[] pos, Paint paint) {
        GLLayer.record(canvas, "drawPosText", String.valueOf(text, index, count));
    }
}
