// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.OpenGlHelper: GL capability flags and calls, no GL behind it
// (shaders are reported supported, as on an ordinary PC with the game; no framebuffers or buffer objects).
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

public class OpenGlHelper {
    public static int field_77478_a = 33984;
    public static int field_77476_b = 33985;
    public static int field_176089_P = 34962;
    public static int field_148826_e = 35044;
    public static int field_153198_e = 36160;
    public static boolean field_148824_g = true;
    public static boolean field_148823_f;
    public static float lastBrightnessX;
    public static float lastBrightnessY;
    private static int buffers;

    public static boolean func_148822_b() { return field_148824_g; }
    public static boolean func_176075_f() { return false; }
    /**
     * Buffer names come from a counter starting at 1, not from GL.
     */
    public static synchronized int func_176073_e() { return ++buffers; }
    public static void func_176072_g(int target, int buffer) {}
    public static void func_176071_a(int target, ByteBuffer data, int usage) {}
    public static void func_176074_g(int buffer) {}
    public static void func_77472_b(int unit) {}
    public static void func_77473_a(int unit) {}
    public static void func_153171_g(int target, int framebuffer) {}
    public static void func_148821_a(int srcColor, int dstColor, int srcAlpha, int dstAlpha) {}

    public static void func_77475_a(int unit, float x, float y) {
        // Only the lightmap unit's coordinates are kept, and nothing reaches GL.
        if (unit == field_77476_b) {
            lastBrightnessX = x;
            lastBrightnessY = y;
        }
    }
}
