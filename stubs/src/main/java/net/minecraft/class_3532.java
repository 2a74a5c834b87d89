// Stand-in for the current Minecraft's net.minecraft.class_3532 (intermediary name): math helpers.
package net.minecraft;

public final class class_3532 {
    private class_3532() { }

    /** The angle in degrees, brought into -180..180. */
    public static float method_15393(float degrees) {
        float wrapped = degrees % 360f;
        if (wrapped >= 180f) wrapped -= 360f;
        if (wrapped < -180f) wrapped += 360f;
        return wrapped;
    }
}
