// Stand-in for Minecraft 1.8.9's net.minecraft.client.multiplayer.PlayerControllerMP: the player's interaction controller (game mode, block breaking state).
package net.minecraft.client.multiplayer;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public class PlayerControllerMP {
    private WorldSettings.GameType currentGameType = WorldSettings.GameType.SURVIVAL;
    private BlockPos field_178895_c;
    private float field_78770_f;
    private boolean isHittingBlock;

    public void func_78746_a(WorldSettings.GameType type) { currentGameType = type; }

    public WorldSettings.GameType func_178889_l() { return currentGameType; }

    public boolean func_181040_m() { return isHittingBlock; }

    public boolean func_78747_a() { return currentGameType == WorldSettings.GameType.SPECTATOR; }

    public boolean func_78758_h() { return currentGameType == WorldSettings.GameType.CREATIVE; }

    public boolean func_78763_f() {
        return currentGameType == WorldSettings.GameType.SURVIVAL || currentGameType == WorldSettings.GameType.ADVENTURE;
    }

    /** Uses the held item on the block face; a spectator or an empty hand does nothing. */
    public boolean func_178890_a(EntityPlayerSP player, WorldClient world, ItemStack stack, BlockPos pos, EnumFacing side, Vec3 hit) {
        if (currentGameType == WorldSettings.GameType.SPECTATOR || stack == null) return false;
        float x = (float) (hit.field_72450_a - pos.func_177958_n());
        float y = (float) (hit.field_72448_b - pos.func_177956_o());
        float z = (float) (hit.field_72449_c - pos.func_177952_p());
        return stack.func_179546_a(player, world, pos, side, x, y, z);
    }

    /** A click on a slot of the player's open container, done on the container itself. */
    public ItemStack func_78753_a(int windowId, int slotId, int mouseButton, int mode, EntityPlayer player) {
        return player.field_71070_bA.func_75144_a(slotId, mouseButton, mode, player);
    }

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

    /** An attack goes through Forge's attack hook; no server is told and no damage is dealt. */
    public void func_78764_a(EntityPlayer player, Entity target) {
        MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target));
    }
}
