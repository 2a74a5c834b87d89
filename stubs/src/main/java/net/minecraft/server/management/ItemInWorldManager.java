// Stand-in for Minecraft 1.8.9's net.minecraft.server.management.ItemInWorldManager: a server player's game mode, block breaking and item use, plain.
package net.minecraft.server.management;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;

public class ItemInWorldManager {
    public World field_73092_a;
    public EntityPlayerMP field_73090_b;
    private WorldSettings.GameType gameType = WorldSettings.GameType.NOT_SET;

    public ItemInWorldManager(World world) { this.field_73092_a = world; }

    public void func_73076_a(WorldSettings.GameType type) {
        gameType = type;
        type.func_77147_a(field_73090_b.field_71075_bZ);
        field_73090_b.func_71016_p();
    }

    public WorldSettings.GameType func_73081_b() { return gameType; }

    /** Breaks the block outright (no drops in the stand-in); false for air or outside the world. */
    public boolean func_180237_b(BlockPos pos) {
        if (field_73092_a.func_175623_d(pos)) return false;
        return field_73092_a.func_175698_g(pos);
    }

    /** Uses the stack on the block face; a block item places its block. */
    public boolean func_180236_a(EntityPlayer player, World world, ItemStack stack, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ) {
        if (stack == null || gameType == WorldSettings.GameType.SPECTATOR) return false;
        return stack.func_179546_a(player, world, pos, side, hitX, hitY, hitZ);
    }

    /** Using an item in the air does nothing in the stand-in. */
    public boolean func_73085_a(EntityPlayer player, World world, ItemStack stack) { return false; }
}
