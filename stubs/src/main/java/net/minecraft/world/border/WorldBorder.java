// Stand-in for Minecraft 1.8.9's net.minecraft.world.border.WorldBorder: the world border, a square around the centre.
package net.minecraft.world.border;

import net.minecraft.util.BlockPos;

public class WorldBorder {
    /**
     * The size is fixed here, unlike the game's border.
     */
    private static final double SIZE = 6.0E7D;

    public boolean func_177746_a(BlockPos pos) {
        return Math.abs(pos.func_177958_n() + 1) < SIZE / 2 + 1 && Math.abs(pos.func_177952_p() + 1) < SIZE / 2 + 1;
    }
}
