// Stand-in for LWJGL 2's org.lwjgl.opengl.GL15: OpenGL 1.5 buffers and queries; calls do nothing, new names count up.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;

public class GL15 {
    public static final int GL_ARRAY_BUFFER_BINDING = 0x8894, GL_CURRENT_QUERY = 0x8865, GL_QUERY_RESULT = 0x8866,
            GL_QUERY_RESULT_AVAILABLE = 0x8867, GL_READ_ONLY = 0x88B8, GL_SAMPLES_PASSED = 0x8914,
            GL_STREAM_READ = 0x88E1;

    public static ByteBuffer glMapBuffer(int target, int access, long length, ByteBuffer oldBuffer) { return oldBuffer; }
    public static boolean glUnmapBuffer(int target) { return true; }
    public static int glGenBuffers() { return GL11.newName(); }
    public static int glGenQueries() { return GL11.newName(); }
    public static int glGetQueryObjecti(int id, int pname) { return 0; }
    public static int glGetQueryi(int target, int pname) { return 0; }
    public static void glBeginQuery(int target, int id) {}
    public static void glBindBuffer(int target, int buffer) {}
    public static void glBufferData(int target, long size, int usage) {}
    public static void glDeleteBuffers(int buffer) {}
    public static void glDeleteQueries(int id) {}
    public static void glEndQuery(int target) {}
}
