// Stand-in for the current Minecraft's net.minecraft.class_2350 (intermediary name): plain, no game behind it.
package net.minecraft;

public enum class_2350 {;
    public enum class_2351 {}
}
