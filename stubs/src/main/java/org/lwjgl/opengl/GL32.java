// Stand-in for LWJGL 2's org.lwjgl.opengl.GL32: OpenGL 3.2 sync objects; calls do nothing.
package org.lwjgl.opengl;

public class GL32 {
    public static final int GL_ALREADY_SIGNALED = 0x911A, GL_CONDITION_SATISFIED = 0x911C,
            GL_SYNC_GPU_COMMANDS_COMPLETE = 0x9117;

    public static GLSync glFenceSync(int condition, int flags) { return new GLSync(); }
    public static int glClientWaitSync(GLSync sync, int flags, long timeout) { return 0; }
    public static void glDeleteSync(GLSync sync) {}
}
