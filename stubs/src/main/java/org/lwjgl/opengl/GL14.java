// Stand-in for LWJGL 2's org.lwjgl.opengl.GL14: OpenGL 1.4; calls do nothing.
package org.lwjgl.opengl;

public class GL14 {
    public static final int GL_BLEND_DST_ALPHA = 0x80CA, GL_BLEND_DST_RGB = 0x80C8, GL_BLEND_SRC_ALPHA = 0x80CB,
            GL_BLEND_SRC_RGB = 0x80C9, GL_DEPTH_COMPONENT24 = 0x81A6;

    public static void glBlendColor(float red, float green, float blue, float alpha) {}
    public static void glBlendFuncSeparate(int sfactorRGB, int dfactorRGB, int sfactorAlpha, int dfactorAlpha) {}
}
