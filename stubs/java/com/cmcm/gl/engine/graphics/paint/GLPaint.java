package com.cmcm.gl.engine.graphics.paint;

/**
 * Stand-in for the GL renderer's paint: a plain value type with nothing to draw.
 */
public class GLPaint {
}
