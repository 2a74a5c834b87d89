// Stand-in for Minecraft 1.8.9's net.minecraft.client.multiplayer.PlayerControllerMP: the player's interaction controller (game mode, block breaking state).
package net.minecraft.client.multiplayer;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.WorldSettings;

public class PlayerControllerMP {
    private WorldSettings.GameType currentGameType;
    private BlockPos field_178895_c;
    private float field_78770_f;
    private boolean isHittingBlock;

    public void func_78746_a(WorldSettings.GameType type) { currentGameType = type; }

    public WorldSettings.GameType func_178889_l() { return currentGameType; }

    public boolean func_181040_m() { return isHittingBlock; }

    /** Starts breaking the block; there is no server to tell, so only the target is kept. */
    public boolean func_180511_b(BlockPos pos, EnumFacing face) {
        field_178895_c = pos;
        field_78770_f = 0.0F;
        isHittingBlock = true;
        return true;
    }

    /** Goes on breaking the block; a new block starts over. */
    public boolean func_180512_c(BlockPos pos, EnumFacing face) {
        if (!isHittingBlock || !pos.equals(field_178895_c)) return func_180511_b(pos, face);
        return true;
    }

    /** An attack is told to the server; there is none here. */
    public void func_78764_a(EntityPlayer player, Entity target) { }
}
