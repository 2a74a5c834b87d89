// Stand-in for LWJGL 2's org.lwjgl.LWJGLException: a failure of the window, input or audio library.
package org.lwjgl;

public class LWJGLException extends Exception {
    public LWJGLException(String message) {
        super(message);
    }
}
