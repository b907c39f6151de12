package com.cmcm.gl.engine.texture;

/**
 * Stand-in for the GL renderer's texture: only its size, no GPU storage.
 */
public class GLTexture {

    private final int mWidth;
    private final int mHeight;

    public GLTexture(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
