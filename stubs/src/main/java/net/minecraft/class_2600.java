// Stand-in for the current Minecraft's net.minecraft.class_2600 (intermediary name): runs received packets on the game thread (a mixin target).
package net.minecraft;

public final class class_2600 {
    private class_2600() { }
}
