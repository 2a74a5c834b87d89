// Stand-in for LWJGL 2's org.lwjgl.opengl.GL30: OpenGL 3.0 framebuffers; calls do nothing, new names count up.
package org.lwjgl.opengl;

import java.nio.FloatBuffer;

public class GL30 {
    public static final int GL_COLOR_ATTACHMENT0 = 0x8CE0, GL_DRAW_FRAMEBUFFER = 0x8CA9,
            GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6, GL_FRAMEBUFFER_COMPLETE = 0x8CD5,
            GL_MAX_RENDERBUFFER_SIZE = 0x84E8, GL_READ_FRAMEBUFFER = 0x8CA8, GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;

    public static int glCheckFramebufferStatus(int target) { return 0; }
    public static int glGenFramebuffers() { return GL11.newName(); }
    public static void glBindFramebuffer(int target, int framebuffer) {}
    public static void glBlitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {}
    public static void glClearBuffer(int buffer, int drawbuffer, FloatBuffer value) {}
    public static void glDeleteFramebuffers(int framebuffer) {}
    public static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {}
}
