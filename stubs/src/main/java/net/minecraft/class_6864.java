// Stand-in for the current Minecraft's net.minecraft.class_6864 (intermediary name): plain, no game behind it.
package net.minecraft;

public class class_6864 {
    public static class class_5748 {}
}
