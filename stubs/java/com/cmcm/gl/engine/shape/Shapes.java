package com.cmcm.gl.engine.shape;

/**
 * Stand-in for the GL renderer's shapes: plain value types with nothing to draw.
 */
public class Shapes {
    public static class Shape {
    }
}
