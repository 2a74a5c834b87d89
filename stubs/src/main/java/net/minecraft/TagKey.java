// Stand-in for the current Minecraft's tag key (callers never name the class): names a tag; class_3489 and class_3481 hold the members.
package net.minecraft;

public record TagKey<T>(class_2960 comp_327) { }
