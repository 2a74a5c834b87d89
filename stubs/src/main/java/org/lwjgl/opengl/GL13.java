// Stand-in for LWJGL 2's org.lwjgl.opengl.GL13: OpenGL 1.3; calls do nothing.
package org.lwjgl.opengl;

public class GL13 {
    public static final int GL_ACTIVE_TEXTURE = 0x84E0, GL_TEXTURE0 = 0x84C0, GL_TEXTURE1 = 0x84C1;

    public static void glActiveTexture(int texture) {}
    public static void glMultiTexCoord2f(int target, float s, float t) {}
}
