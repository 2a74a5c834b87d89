// Stand-in for LWJGL 2's org.lwjgl.opengl.GL30: OpenGL 3.0 framebuffers; calls do nothing, new names count up.
package org.lwjgl.opengl;

public class GL30 {
    public static final int GL_COLOR_ATTACHMENT0 = 0x8CE0, GL_DRAW_FRAMEBUFFER = 0x8CA9,
            GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6, GL_FRAMEBUFFER_COMPLETE = 0x8CD5,
            GL_MAX_RENDERBUFFER_SIZE = 0x84E8, GL_READ_FRAMEBUFFER = 0x8CA8, GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;

    public static void glDeleteFramebuffers(int framebuffer) {}
    public static int glGenFramebuffers() { return GL11.newName(); }
}
