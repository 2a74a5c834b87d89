// Stand-in for the current Minecraft's game window (callers never name the class): no real window, a size the start may set.
package net.minecraft;

public class Window {
    private int width = 854, height = 480;

    /** The GLFW handle: 0, there is no window. */
    public long method_4490() { return 0L; }
    public int method_4486() { return width; }
    public int method_4502() { return height; }

    /** Set by the start: the scaled size screens are laid out in. */
    public void setSize(int width, int height) { this.width = width; this.height = height; }
}
