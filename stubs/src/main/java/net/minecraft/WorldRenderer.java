// Stand-in for the current Minecraft's world renderer (callers never name the class): no renderer behind it.
package net.minecraft;

public class WorldRenderer {
    /** Whether the visible chunks are built: there are none to build. */
    public boolean method_3281() { return true; }
}
