// Stand-in for Minecraft 1.8.9's net.minecraft.util.MouseHelper: the mouse movement since the last frame; no device, so it reads none.
package net.minecraft.util;

public class MouseHelper {
    public int field_74377_a;
    public int field_74375_b;

    public void func_74374_c() {
        field_74377_a = 0;
        field_74375_b = 0;
    }
}
