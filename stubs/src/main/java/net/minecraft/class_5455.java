// Stand-in for the current Minecraft's net.minecraft.class_5455 (intermediary name): plain, no game behind it.
package net.minecraft;

public class class_5455 {
    public static class class_6890 {}
}
