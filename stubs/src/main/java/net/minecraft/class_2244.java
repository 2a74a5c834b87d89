// Stand-in for the current Minecraft's net.minecraft.class_2244 (intermediary name): plain, no game behind it.
package net.minecraft;

public class class_2244 {}
