// Stand-in for LWJGL 2's org.lwjgl.opengl.ContextCapabilities: which GL versions and extensions the context offers; with no renderer, none.
package org.lwjgl.opengl;

public class ContextCapabilities {
    public final boolean OpenGL15 = false;
    public final boolean OpenGL20 = false;
    public final boolean OpenGL30 = false;
    public final boolean OpenGL32 = false;
    public final boolean GL_ARB_framebuffer_object = false;
}
