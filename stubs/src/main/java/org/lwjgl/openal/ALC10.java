// Stand-in for LWJGL 2's org.lwjgl.openal.ALC10: OpenAL context queries; there are no devices, so strings are empty and no extension is present.
package org.lwjgl.openal;

public class ALC10 {
    public static final int ALC_DEFAULT_DEVICE_SPECIFIER = 0x1004, ALC_DEVICE_SPECIFIER = 0x1005;

    public static String alcGetString(ALCdevice device, int pname) {
        return "";
    }

    public static boolean alcIsExtensionPresent(ALCdevice device, String extname) {
        return false;
    }
}
