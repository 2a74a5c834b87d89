// Stand-in for LWJGL 2's org.lwjgl.util.vector.Matrix4f: a 4x4 float matrix, mCR = column C, row R, stored column-major; starts as identity.
package org.lwjgl.util.vector;

import java.nio.FloatBuffer;

public class Matrix4f {
    public float m00 = 1, m01, m02, m03, m10, m11 = 1, m12, m13, m20, m21, m22 = 1, m23, m30, m31, m32, m33 = 1;

    public Matrix4f load(FloatBuffer buf) {
        float[] a = new float[16];
        buf.get(a);
        set(a);
        return this;
    }

    public Matrix4f store(FloatBuffer buf) {
        buf.put(get());
        return this;
    }

    private float[] get() {
        return new float[]{m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33};
    }

    private void set(float[] a) {
        m00 = a[0]; m01 = a[1]; m02 = a[2]; m03 = a[3];
        m10 = a[4]; m11 = a[5]; m12 = a[6]; m13 = a[7];
        m20 = a[8]; m21 = a[9]; m22 = a[10]; m23 = a[11];
        m30 = a[12]; m31 = a[13]; m32 = a[14]; m33 = a[15];
    }

    /** Writes the inverse of src into dest (a new matrix when null) and returns it; null when src is singular. */
    public static Matrix4f invert(Matrix4f src, Matrix4f dest) {
        float[] m = src.get();
        float[] inv = new float[16];
        for (int i = 0; i < 16; i++)
            inv[i] = cofactor(m, i / 4, i % 4);
        float det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
        if (det == 0)
            return null;
        for (int i = 0; i < 16; i++)
            inv[i] /= det;
        if (dest == null)
            dest = new Matrix4f();
        dest.set(inv);
        return dest;
    }

    /** Entry (r, c) of the adjugate: the signed minor of element (c, r). */
    private static float cofactor(float[] m, int r, int c) {
        float[] s = new float[9];
        int k = 0;
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                if (i != c && j != r)
                    s[k++] = m[i * 4 + j];
        float minor = s[0] * (s[4] * s[8] - s[5] * s[7]) - s[1] * (s[3] * s[8] - s[5] * s[6]) + s[2] * (s[3] * s[7] - s[4] * s[6]);
        return (r + c) % 2 == 0 ? minor : -minor;
    }
}
