package com.cmcm.gl.engine.matrix;

import android.graphics.Matrix;

public class MatrixUtils {

    private static final float[] sValues = new float[9];

    /**
     * Writes the 3x3 matrix into out as a column-major 4x4 with y negated, as GLCanvas keeps
     * its stack, and returns out. Shares a scratch array, so one thread at a time.
     */
    public static float[] toGLMatrix(Matrix matrix, float[] out) {
        float[] v = sValues;
        matrix.getValues(v);
        out[0] = v[Matrix.MSCALE_X];
        out[1] = -v[Matrix.MSKEW_Y];
        out[2] = 0;
        out[3] = v[Matrix.MPERSP_0];
        out[4] = -v[Matrix.MSKEW_X];
        out[5] = v[Matrix.MSCALE_Y];
        out[6] = 0;
        out[7] = -v[Matrix.MPERSP_1];
        out[8] = 0;
        out[9] = 0;
        out[10] = 1;
        out[11] = 0;
        out[12] = v[Matrix.MTRANS_X];
        out[13] = -v[Matrix.MTRANS_Y];
        out[14] = 0;
        out[15] = v[Matrix.MPERSP_2];
        return out;
    }
}
