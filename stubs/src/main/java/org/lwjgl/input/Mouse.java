// Stand-in for LWJGL 2's org.lwjgl.input.Mouse: pointer position, button state and mouse event queue of the game window, as the start feeds them through addEvent.
package org.lwjgl.input;

import java.util.ArrayDeque;
import java.util.Deque;
import org.lwjgl.LWJGLException;

public class Mouse {
    private static final boolean[] DOWN = new boolean[16];
    private static final Deque<int[]> QUEUE = new ArrayDeque<>();
    private static int[] event = {-1, 0, 0, 0, 0};
    private static int x;
    private static int y;
    private static Cursor nativeCursor;

    /**
     * Feeds one mouse event (as from the window): button -1 for a move or wheel turn, else the button
     * pressed (state true) or released; x/y the new position (0,0 bottom left), dwheel the wheel turn.
     */
    public static synchronized void addEvent(int button, boolean state, int newX, int newY, int dwheel) {
        if (button >= 0)
            DOWN[button] = state;
        x = newX;
        y = newY;
        QUEUE.add(new int[]{button, state ? 1 : 0, newX, newY, dwheel});
    }

    /** Moves to the next queued event; false when none is left. */
    public static synchronized boolean next() {
        int[] e = QUEUE.poll();
        if (e == null)
            return false;
        event = e;
        return true;
    }

    public static boolean isCreated() {
        return true;
    }

    public static int getButtonCount() {
        // A fixed 16 here; LWJGL reports how many buttons the mouse has.
        return DOWN.length;
    }

    public static synchronized boolean isButtonDown(int button) {
        return button >= 0 && button < DOWN.length && DOWN[button];
    }

    public static synchronized int getX() {
        return x;
    }

    public static synchronized int getY() {
        return y;
    }

    public static synchronized int getEventButton() {
        return event[0];
    }

    public static synchronized boolean getEventButtonState() {
        return event[1] != 0;
    }

    public static synchronized int getEventX() {
        return event[2];
    }

    public static synchronized int getEventY() {
        return event[3];
    }

    public static synchronized int getEventDWheel() {
        return event[4];
    }

    public static boolean isGrabbed() {
        // Always false here; LWJGL reports the grab set by setGrabbed.
        return false;
    }

    public static boolean isInsideWindow() {
        // Always true here; LWJGL reports whether the pointer is over the window.
        return true;
    }

    public static synchronized Cursor getNativeCursor() {
        return nativeCursor;
    }

    /** Sets the pointer image (null for the system one); returns the one before. */
    public static synchronized Cursor setNativeCursor(Cursor cursor) throws LWJGLException {
        Cursor old = nativeCursor;
        nativeCursor = cursor;
        return old;
    }
}
