// Stand-in for the current Minecraft's net.minecraft.class_2945 (intermediary name): plain, no game behind it.
package net.minecraft;

public class class_2945 {
    public static class class_7834<T> {}
}
