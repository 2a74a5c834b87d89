// Stand-in for the current Minecraft's game window (callers never name the class): a real GLFW window on GLFW's null platform
// (no display, no graphics API), hidden and unfocused, made when its handle is first asked for. Needs the LWJGL natives at run time.
// The size is the scaled size screens are laid out in; a resize lays the open screen out anew, as the game does.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class Window {
    private int width = 854, height = 480;
    private long handle;

    /** The GLFW handle of the window. */
    public long method_4490() {
        if (handle == 0) {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW did not start");
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_FOCUSED, GLFW.GLFW_FALSE);
            handle = GLFW.glfwCreateWindow(width, height, "Minecraft", 0, 0);
            GLFW.glfwSetWindowSizeCallback(handle, (window, w, h) -> resized(w, h));
        }
        return handle;
    }

    public int method_4486() { return width; }
    public int method_4502() { return height; }

    /** Set by the start: the scaled size screens are laid out in. */
    public void setSize(int width, int height) { this.width = width; this.height = height; }

    private void resized(int width, int height) {
        setSize(width, height);
        class_310 mc = class_310.method_1551();
        // The framebuffer takes the scaled size here; in the game it is resized to the window's
        // framebuffer size in pixels, and only screens get the scaled size.
        mc.method_1522().field_1482 = width;
        mc.method_1522().field_1481 = height;
        if (mc.field_1755 != null) mc.field_1755.method_25410(width, height);
    }
}
