// Stand-in for LWJGL 2's org.lwjgl.opengl.GL12: OpenGL 1.2 constants.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;

public class GL12 {
    public static final int GL_BGRA = 0x80E1, GL_CLAMP_TO_EDGE = 0x812F, GL_RESCALE_NORMAL = 0x803A,
            GL_TEXTURE_3D = 0x806F, GL_TEXTURE_BINDING_3D = 0x806A, GL_TEXTURE_MAX_LEVEL = 0x813D,
            GL_TEXTURE_WRAP_R = 0x8072, GL_UNSIGNED_INT_8_8_8_8_REV = 0x8367;

    public static void glTexImage3D(int target, int level, int internalFormat, int width, int height, int depth, int border, int format, int type, ByteBuffer pixels) {}
}
