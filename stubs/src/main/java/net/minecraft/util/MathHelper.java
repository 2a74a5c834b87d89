// Stand-in for Minecraft 1.8.9's net.minecraft.util.MathHelper: the game's float math helpers (trigonometry, floor, ceiling, clamp, angle wrapping).
package net.minecraft.util;

public class MathHelper {
    public static int func_76125_a(int value, int min, int max) { return value < min ? min : value > max ? max : value; }
    /**
     * Sine and cosine are exact here; Minecraft reads both from a lookup table, so its results
     * differ slightly.
     */
    public static float func_76126_a(float radians) { return (float) Math.sin(radians); }

    public static float func_76134_b(float radians) { return (float) Math.cos(radians); }

    public static float func_76129_c(float value) { return (float) Math.sqrt(value); }

    public static int func_76141_d(float value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    public static int func_76128_c(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    public static int func_76123_f(float value) {
        int i = (int) value;
        return value > i ? i + 1 : i;
    }

    public static float func_76131_a(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }

    public static double func_151237_a(double value, double min, double max) {
        return value < min ? min : value > max ? max : value;
    }

    public static float func_76142_g(float angle) {
        angle = angle % 360.0F;
        if (angle >= 180.0F) angle -= 360.0F;
        if (angle < -180.0F) angle += 360.0F;
        return angle;
    }

    public static double func_76138_g(double angle) {
        angle = angle % 360.0;
        if (angle >= 180.0) angle -= 360.0;
        if (angle < -180.0) angle += 360.0;
        return angle;
    }
}
