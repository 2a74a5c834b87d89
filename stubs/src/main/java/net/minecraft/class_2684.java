// Stand-in for the current Minecraft's net.minecraft.class_2684 (intermediary name): plain, no game behind it.
package net.minecraft;

public class class_2684 {
    public static class class_2685 {}
    public static class class_2686 {}
    public static class class_2687 {}
}
