// Stand-in for the WebRTC renderer helpers: converts between 4x4 GL and 3x3 Android matrices.
package cn.rongcloud.rtc.core;

import android.graphics.Matrix;

public class RendererCommon {
    // The 4x4 matrix is column-major; its z row and column are dropped.
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] m) {
        if (m == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{m[0], m[4], m[12], m[1], m[5], m[13], m[3], m[7], m[15]});
        return matrix;
    }

    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        if (matrix == null) {
            return null;
        }
        float[] v = new float[9];
        matrix.getValues(v);
        return new float[]{v[0], v[3], 0, v[6], v[1], v[4], 0, v[7], 0, 0, 1, 0, v[2], v[5], 0, v[8]};
    }
}
