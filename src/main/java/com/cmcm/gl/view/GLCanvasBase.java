package com.cmcm.gl.view;

/**
 * Holds the canvas size set by setSize.
 */
public abstract class GLCanvasBase extends AbstractGLCanvas {

    protected int mWidth;
    protected int mHeight;

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }
}
