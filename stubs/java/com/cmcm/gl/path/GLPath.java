package com.cmcm.gl.path;

/**
 * Stand-in for the GL renderer's path: a plain value type with nothing to draw.
 */
public class GLPath {
}
