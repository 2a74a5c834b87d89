// Stand-in for Minecraft 1.8.9's net.minecraft.server.management.ItemInWorldManager: a server player's game mode, block breaking and item use, plain.
package net.minecraft.server.management;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;

public class ItemInWorldManager {
    public World field_73092_a;
    public EntityPlayerMP field_73090_b;
    private WorldSettings.GameType gameType = WorldSettings.GameType.NOT_SET;

    public ItemInWorldManager(World world) { this.field_73092_a = world; }

    public void func_73076_a(WorldSettings.GameType type) {
        gameType = type;
        // Other players aren't told; 1.8.9 also sends every player a tab-list game-mode update.
        type.func_77147_a(field_73090_b.field_71075_bZ);
        field_73090_b.func_71016_p();
    }

    public WorldSettings.GameType func_73081_b() { return gameType; }

    /** Breaks the block outright (no drops in the stand-in) unless Forge's break event is cancelled; false for air or outside the world. */
    public boolean func_180237_b(BlockPos pos) {
        if (field_73092_a.func_175623_d(pos)) return false;
        // The event is never posted already cancelled here; Forge's 1.8.9 posts it cancelled for a
        // spectator, or for an adventure player whose held item can't break the block.
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(field_73092_a, pos, field_73092_a.func_180495_p(pos), field_73090_b))) return false;
        return field_73092_a.func_175698_g(pos);
    }

    /**
     * A right click on the block face: Forge's interact event (cancelled: nothing happens), then the stack is used on it; a
     * block it places goes through Forge's place event, and a cancelled placement is undone.
     */
    public boolean func_180236_a(EntityPlayer player, World world, ItemStack stack, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ) {
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(player, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK, pos, side, world))) return false;
        // The block itself is never activated here (a door or chest does nothing), and a creative
        // player's stack is not given back its size after use, as 1.8.9 does for both.
        if (stack == null || gameType == WorldSettings.GameType.SPECTATOR) return false;
        BlockPos at = world.func_180495_p(pos).func_177230_c().func_149688_o().func_76229_l() ? pos : pos.func_177972_a(side);
        IBlockState before = world.func_180495_p(at);
        int size = stack.field_77994_a;
        if (!stack.func_179546_a(player, world, pos, side, hitX, hitY, hitZ)) return false;
        IBlockState placed = world.func_180495_p(at);
        if (placed != before && MinecraftForge.EVENT_BUS.post(new BlockEvent.PlaceEvent(world, at, placed, new BlockSnapshot(before), player, stack))) {
            world.func_175656_a(at, before);
            stack.field_77994_a = size;
            return false;
        }
        return true;
    }

    /** A left click on the block face: Forge's interact event (cancelled: nothing happens); in creative the block breaks at once. */
    public void func_180784_a(BlockPos pos, EnumFacing side) {
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(field_73090_b, PlayerInteractEvent.Action.LEFT_CLICK_BLOCK, pos, side, field_73092_a))) return;
        // Outside creative nothing starts; 1.8.9 begins breaking the block over time.
        if (gameType == WorldSettings.GameType.CREATIVE) func_180237_b(pos);
    }

    /** Uses the item in the air (a spectator can't): its right click; what it leaves in the hand is held, nothing once used up. */
    public boolean func_73085_a(EntityPlayer player, World world, ItemStack stack) {
        if (gameType == WorldSettings.GameType.SPECTATOR || stack == null) return false;
        int size = stack.field_77994_a;
        ItemStack left = stack.func_77973_b().func_77659_a(stack, world, player);
        if (left == stack && left.field_77994_a == size && !player.func_71039_bw()) return false;
        player.field_71071_by.field_70462_a[player.field_71071_by.field_70461_c] = left.field_77994_a <= 0 ? null : left;
        return true;
    }
}
