// Stand-in for LWJGL 2's org.lwjgl.opengl.Display: the one game window, 854x480 at 0,0 on a 1920x1080 desktop, created; active while it
// has the focus (the start's console gives and takes it); size, place and resizable flag hold what is set, fullscreen and vsync change
// nothing; sync keeps the frame rate.
package org.lwjgl.opengl;

import org.lwjgl.LWJGLException;

public class Display {
    private static final DisplayMode DESKTOP = new DisplayMode(1920, 1080, 60);
    private static DisplayMode mode = new DisplayMode(854, 480);
    private static int x;
    private static int y;
    private static boolean resizable;
    private static boolean active = true;
    private static long nextFrame;

    public static boolean isCreated() {
        return true;
    }

    public static boolean isActive() {
        return active;
    }

    /** Stand-in plumbing for the start: the window gains or loses the input focus. */
    public static void setActive(boolean focused) {
        active = focused;
    }

    /** Waits as long as keeps the frames at this rate. */
    public static void sync(int fps) {
        // An fps of zero or below paces at one frame a second here; LWJGL returns at once for such
        // a rate.
        long now = System.nanoTime(), frame = 1_000_000_000L / Math.max(1, fps);
        if (nextFrame - now > 0) {
            try {
                Thread.sleep((nextFrame - now) / 1_000_000L, (int) ((nextFrame - now) % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            nextFrame += frame;
        } else {
            nextFrame = now + frame;
        }
    }

    public static DisplayMode getDesktopDisplayMode() {
        return DESKTOP;
    }

    public static void setDisplayMode(DisplayMode displayMode) throws LWJGLException {
        mode = displayMode;
    }

    public static int getWidth() {
        return mode.getWidth();
    }

    public static int getHeight() {
        return mode.getHeight();
    }

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    public static void setLocation(int newX, int newY) {
        // Stored as given, even -1,-1 or off the desktop; LWJGL centres the window for -1,-1 and
        // keeps it on screen.
        x = newX;
        y = newY;
    }

    public static boolean isResizable() {
        return resizable;
    }

    public static void setResizable(boolean resizable) {
        Display.resizable = resizable;
    }

    public static void setFullscreen(boolean fullscreen) throws LWJGLException {
    }

    public static void setVSyncEnabled(boolean sync) {
    }
}
