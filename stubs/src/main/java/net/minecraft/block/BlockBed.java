// Stand-in for Minecraft 1.8.9: net.minecraft.block.BlockBed. Shell; its callers in this tree say what it holds.
package net.minecraft.block;

public class BlockBed {
    public enum EnumPartType {
    }
}
