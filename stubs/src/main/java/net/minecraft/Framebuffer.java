// Stand-in for the current Minecraft's main framebuffer (callers never name the class): no renderer, nothing drawn into it.
package net.minecraft;

public class Framebuffer {
}
