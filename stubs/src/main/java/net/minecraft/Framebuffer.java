// Stand-in for the current Minecraft's main framebuffer (callers never name the class): its size is the window's; nothing is drawn into it.
package net.minecraft;

public class Framebuffer {
    public int field_1482 = 854, field_1481 = 480;
}
