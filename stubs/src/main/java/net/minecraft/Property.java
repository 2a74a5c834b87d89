// Stand-in for the current Minecraft's block state property (callers never name the class): a named property.
package net.minecraft;

public record Property<T>(String name) { }
