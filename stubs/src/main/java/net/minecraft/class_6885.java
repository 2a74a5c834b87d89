// Stand-in for the current Minecraft's net.minecraft.class_6885 (intermediary name): plain, no game behind it.
package net.minecraft;

public class class_6885 {
    public static class class_6888<T> {}
}
