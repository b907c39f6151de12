package com.cmcm.gl.engine.render;

/**
 * Stand-in for the GL renderer's render op: a plain value type with nothing to draw.
 */
public class RenderOp {
}
