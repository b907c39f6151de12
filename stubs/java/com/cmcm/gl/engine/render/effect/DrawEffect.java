package com.cmcm.gl.engine.render.effect;

/**
 * Stand-in for the GL renderer's draw effect: a plain value type with nothing to draw.
 */
public class DrawEffect {
}
