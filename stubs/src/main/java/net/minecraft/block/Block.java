// Stand-in for Minecraft 1.8.9: net.minecraft.block.Block. Shell; its callers in this tree say what it holds.
package net.minecraft.block;

public class Block {
    public static class SoundType {
    }
}
