// Stand-in for LWJGL 2's org.lwjgl.openal.AL: the OpenAL context; creating it always works and plays nothing.
package org.lwjgl.openal;

import org.lwjgl.LWJGLException;

public class AL {
    private static ALCdevice device;

    public static void create() throws LWJGLException {
        // A second call just replaces the device; LWJGL throws while a context already exists.
        device = new ALCdevice();
    }

    public static void create(String deviceArguments, int contextFrequency, int contextRefresh, boolean contextSynchronized)
            throws LWJGLException {
        create();
    }

    public static void destroy() {
        device = null;
    }

    public static boolean isCreated() {
        return device != null;
    }

    public static ALCdevice getDevice() {
        return device;
    }
}
