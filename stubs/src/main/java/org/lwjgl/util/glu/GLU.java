// Stand-in for LWJGL 2's org.lwjgl.util.glu.GLU: the GLU entry points, here the projection helpers of Project.
package org.lwjgl.util.glu;

public class GLU extends Project {
}
