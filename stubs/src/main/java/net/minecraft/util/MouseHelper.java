// Stand-in for Minecraft 1.8.9's net.minecraft.util.MouseHelper: the mouse movement since the last frame, read from the window's
// pointer position as the start feeds it.
package net.minecraft.util;

import org.lwjgl.input.Mouse;

public class MouseHelper {
    public int field_74377_a;
    public int field_74375_b;
    private int lastX = Integer.MIN_VALUE, lastY;

    /** Grabs the pointer as the game takes the input focus: movement counts from here, what came before turns nothing. */
    public void func_74372_a() {
        // Unlike Minecraft, whose version calls Mouse.setGrabbed(true), this stub never grabs the
        // cursor and only records where it is.
        lastX = Mouse.getX();
        lastY = Mouse.getY();
        field_74377_a = field_74375_b = 0;
    }

    public void func_74374_c() {
        int x = Mouse.getX(), y = Mouse.getY();
        field_74377_a = lastX == Integer.MIN_VALUE ? 0 : x - lastX;
        field_74375_b = lastX == Integer.MIN_VALUE ? 0 : y - lastY;
        lastX = x;
        lastY = y;
    }
}
