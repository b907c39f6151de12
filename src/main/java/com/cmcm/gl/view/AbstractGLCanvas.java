/*
 * Adds to Canvas the GL-specific calls a renderer canvas must supply: sizing, recycling, drawing a
 * laid-out text run, counting clips, and applying GLNode state. Concrete subclasses provide each
 * of them.
 */
package com.cmcm.gl.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cmcm.gl.engine.view.GLNode;

/**
 * A Canvas that draws through the GL renderer; declares what Canvas itself lacks.
 */
public abstract class AbstractGLCanvas extends Canvas {

    public abstract void setSize(int width, int height);

    public abstract void recycle();

    public abstract void drawTextLayout(char[] text, int start, int count, int spanStart,
            int spanCount, float x, float y, int dir, Paint paint);

    public abstract int clipCount(Rect rect);

    public abstract int applyNode(GLNode node, Rect region, int flag);

    public abstract void applyNodeDefault(GLNode node);
}
