// Stand-in for the current Minecraft's net.minecraft.class_1058 (intermediary name): a sprite on a texture atlas (a mixin parameter), plain.
package net.minecraft;

public class class_1058 {
}
