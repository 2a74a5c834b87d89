// Stand-in for LWJGL 2's org.lwjgl.util.glu.Project: GLU projection helpers; the matrix setters do nothing (no GL), gluProject computes window coordinates for real.
package org.lwjgl.util.glu;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class Project {
    public static void gluPerspective(float fovy, float aspect, float zNear, float zFar) {
    }

    public static void gluLookAt(float eyex, float eyey, float eyez, float centerx, float centery, float centerz,
            float upx, float upy, float upz) {
    }

    /** Maps an object point through the column-major model and projection matrices and the viewport; false when it has no projection (w = 0). */
    public static boolean gluProject(float objx, float objy, float objz, FloatBuffer modelMatrix, FloatBuffer projMatrix,
            IntBuffer viewport, FloatBuffer winPos) {
        float[] in = {objx, objy, objz, 1};
        float[] eye = multiply(modelMatrix, in);
        float[] clip = multiply(projMatrix, eye);
        if (clip[3] == 0)
            return false;
        float x = clip[0] / clip[3] * 0.5f + 0.5f;
        float y = clip[1] / clip[3] * 0.5f + 0.5f;
        float z = clip[2] / clip[3] * 0.5f + 0.5f;
        int v = viewport.position();
        winPos.put(winPos.position(), x * viewport.get(v + 2) + viewport.get(v));
        winPos.put(winPos.position() + 1, y * viewport.get(v + 3) + viewport.get(v + 1));
        winPos.put(winPos.position() + 2, z);
        return true;
    }

    private static float[] multiply(FloatBuffer m, float[] in) {
        float[] out = new float[4];
        int p = m.position();
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                out[row] += m.get(p + col * 4 + row) * in[col];
        return out;
    }
}
