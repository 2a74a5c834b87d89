// Stand-in for the current Minecraft's net.minecraft.class_1923 (intermediary name): plain, no game behind it.
package net.minecraft;

public class class_1923 {}
