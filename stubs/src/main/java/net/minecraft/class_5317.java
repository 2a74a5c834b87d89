// Stand-in for the current Minecraft's net.minecraft.class_5317 (intermediary name): the world presets; no world generation here.
package net.minecraft;

public final class class_5317 {
    private class_5317() { }

    /** The default dimensions for the registries: none here. */
    public static Object method_64225(class_5455 registries) { return null; }
}
