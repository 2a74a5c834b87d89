// Stand-in for the current Minecraft's net.minecraft.class_312 (intermediary name): the mouse handler (a mixin target), plain.
package net.minecraft;

public class class_312 {
}
