// Stand-in for LWJGL 2's org.lwjgl.opengl.GLSync: a GL fence sync object.
package org.lwjgl.opengl;

public class GLSync {
}
