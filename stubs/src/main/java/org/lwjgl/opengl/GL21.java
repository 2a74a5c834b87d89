// Stand-in for LWJGL 2's org.lwjgl.opengl.GL21: OpenGL 2.1 constants.
package org.lwjgl.opengl;

public class GL21 {
    public static final int GL_PIXEL_PACK_BUFFER = 0x88EB, GL_PIXEL_PACK_BUFFER_BINDING = 0x88ED;
}
