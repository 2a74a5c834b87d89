// Stand-in for the current Minecraft's voxel shape (callers never name the class): empty, or the full block.
package net.minecraft;

public record VoxelShape(boolean empty) {
    public boolean method_1110() { return empty; }
    public double method_1105(class_2350.class_2351 axis) { return empty ? 0 : 1; }
}
