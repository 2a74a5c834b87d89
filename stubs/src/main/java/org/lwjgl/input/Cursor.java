// Stand-in for LWJGL 2's org.lwjgl.input.Cursor: a native mouse pointer image; nothing is shown.
package org.lwjgl.input;

import java.nio.IntBuffer;
import org.lwjgl.LWJGLException;

public class Cursor {
    public Cursor(int width, int height, int xHotspot, int yHotspot, int numImages, IntBuffer images, IntBuffer delays)
            throws LWJGLException {
    }

    public static int getMinCursorSize() {
        // Both limits are fixed here; LWJGL asks the native system.
        return 1;
    }

    public static int getMaxCursorSize() {
        return 128;
    }

    public void destroy() {
    }
}
