// Stand-in for the current Minecraft's dimension type (callers never name the class): the overworld's.
package net.minecraft;

public class DimensionType {
    /** The lowest block height of the world. */
    public int method_28105(class_1937 world) { return world.method_31607(); }
}
