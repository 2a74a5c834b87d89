// Stand-in for LWJGL 2's org.lwjgl.openal.ALCdevice: an OpenAL output device handle.
package org.lwjgl.openal;

public class ALCdevice {
}
