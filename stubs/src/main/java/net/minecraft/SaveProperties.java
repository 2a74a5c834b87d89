// Stand-in for the current Minecraft's save properties of a world (callers never name the class): its level name.
package net.minecraft;

public record SaveProperties(String method_150) { }
