// Stand-in for LWJGL 2's org.lwjgl.openal.ALC11: the OpenAL 1.1 device list names.
package org.lwjgl.openal;

public class ALC11 {
    public static final int ALC_DEFAULT_ALL_DEVICES_SPECIFIER = 0x1012, ALC_ALL_DEVICES_SPECIFIER = 0x1013;
}
