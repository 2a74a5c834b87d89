// Stand-in for Forge 1.8.9's net.minecraftforge.common.util.BlockSnapshot: the block state a placement replaced.
package net.minecraftforge.common.util;

import net.minecraft.block.state.IBlockState;

public class BlockSnapshot {
    private final IBlockState replacedBlock;

    public BlockSnapshot(IBlockState replacedBlock) {
        this.replacedBlock = replacedBlock;
    }

    public IBlockState getReplacedBlock() {
        return replacedBlock;
    }
}
