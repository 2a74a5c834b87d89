// Stand-in for the current Minecraft's net.minecraft.class_7701 (intermediary name): the feature flags; callers only pass the vanilla set on.
package net.minecraft;

public final class class_7701 {
    public static final Object field_40183 = "vanilla";

    private class_7701() { }
}
