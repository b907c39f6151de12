package com.cmcm.gl.engine.matrix;

import android.opengl.Matrix;

import java.util.Arrays;

/**
 * A stack of column-major 4x4 matrices stored back to back; the top one starts at topOffset.
 */
public class MatrixStack {

    public float[] matrices = new float[16 * 8];
    public int topOffset;
    public int depth;
    private final float[] mTemp = new float[16];

    public MatrixStack() {
        reset();
    }

    /**
     * Leaves one identity matrix at depth 0.
     */
    public void reset() {
        depth = 0;
        topOffset = 0;
        Matrix.setIdentityM(matrices, 0);
    }

    /**
     * Pushes a copy of the top matrix.
     */
    public void push() {
        if (topOffset + 32 > matrices.length) {
            matrices = Arrays.copyOf(matrices, matrices.length * 2);
        }
        System.arraycopy(matrices, topOffset, matrices, topOffset + 16, 16);
        depth++;
        topOffset += 16;
    }

    /**
     * Does nothing at depth 0.
     */
    public void pop() {
        popTo(depth - 1);
    }

    /**
     * Pops down to the given depth; a depth below 0 or not below the current one does nothing.
     */
    public void popTo(int newDepth) {
        if (newDepth >= 0 && newDepth < depth) {
            depth = newDepth;
            topOffset = newDepth * 16;
        }
    }

    public void multiply(float[] m) {
        Matrix.multiplyMM(mTemp, 0, matrices, topOffset, m, 0);
        System.arraycopy(mTemp, 0, matrices, topOffset, 16);
    }

    public void translate(float x, float y, float z) {
        Matrix.translateM(matrices, topOffset, x, y, z);
    }

    public void scale(float x, float y, float z) {
        Matrix.scaleM(matrices, topOffset, x, y, z);
    }

    public void rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(matrices, topOffset, angle, x, y, z);
    }
}
