// Stand-in for the current Minecraft's tag key (callers never name the class): names a tag; no tag has members here.
package net.minecraft;

public record TagKey<T>(class_2960 comp_327) { }
