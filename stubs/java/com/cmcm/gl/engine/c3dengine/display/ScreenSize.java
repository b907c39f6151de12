package com.cmcm.gl.engine.c3dengine.display;

/**
 * Stand-in for the GL renderer's screen size holder, set by RenderPipeline.setSurfaceSize.
 */
public class ScreenSize {
    public static int width;
    public static int height;
}
