// Stand-in for the current Minecraft's net.minecraft.class_4603 (intermediary name): the in-game screen overlays (water, fire, in-block; a mixin target), plain.
package net.minecraft;

public final class class_4603 {
    private class_4603() { }
}
