// Stand-in for LWJGL 2's org.lwjgl.opengl.GLContext: the current GL context, whose capabilities report no optional GL version or extension.
package org.lwjgl.opengl;

public class GLContext {
    private static final ContextCapabilities CAPABILITIES = new ContextCapabilities();

    public static ContextCapabilities getCapabilities() {
        return CAPABILITIES;
    }
}
