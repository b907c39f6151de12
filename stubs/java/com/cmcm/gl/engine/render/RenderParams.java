package com.cmcm.gl.engine.render;

/**
 * Stand-in for the GL renderer's render parameters: a plain value type with nothing to draw.
 */
public class RenderParams {
}
