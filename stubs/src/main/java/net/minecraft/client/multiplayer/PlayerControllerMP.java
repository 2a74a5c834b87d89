// Stand-in for Minecraft 1.8.9's net.minecraft.client.multiplayer.PlayerControllerMP: the player's interaction controller (game mode, block breaking state).
package net.minecraft.client.multiplayer;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.client.C02PacketUseEntity;
import net.minecraft.network.play.client.C07PacketPlayerDigging;
import net.minecraft.network.play.client.C08PacketPlayerBlockPlacement;
import net.minecraft.network.play.client.C09PacketHeldItemChange;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public class PlayerControllerMP {
    private WorldSettings.GameType currentGameType = WorldSettings.GameType.SURVIVAL;
    private BlockPos field_178895_c;
    private float field_78770_f;
    private boolean isHittingBlock;
    private int currentPlayerItem;

    public void func_78746_a(WorldSettings.GameType type) { currentGameType = type; }

    public WorldSettings.GameType func_178889_l() { return currentGameType; }

    public boolean func_181040_m() { return isHittingBlock; }

    public boolean func_78747_a() { return currentGameType == WorldSettings.GameType.SPECTATOR; }

    public boolean func_78758_h() { return currentGameType == WorldSettings.GameType.CREATIVE; }

    public boolean func_78763_f() {
        return currentGameType == WorldSettings.GameType.SURVIVAL || currentGameType == WorldSettings.GameType.ADVENTURE;
    }

    /**
     * Uses the held item on the block face: the server is told (it uses the stack that its player holds), then the client
     * uses its own; a spectator or an empty hand does nothing here.
     */
    public boolean func_178890_a(EntityPlayerSP player, WorldClient world, ItemStack stack, BlockPos pos, EnumFacing side, Vec3 hit) {
        float x = (float) (hit.field_72450_a - pos.func_177958_n());
        float y = (float) (hit.field_72448_b - pos.func_177956_o());
        float z = (float) (hit.field_72449_c - pos.func_177952_p());
        // The clicked block's own activation (a chest opening, a door turning) is not tried first
        // here, as it is in the game, and the held slot is not synced before the packet goes out.
        player.field_71174_a.func_147297_a(new C08PacketPlayerBlockPlacement(pos, side.ordinal(), stack, x, y, z));
        if (currentGameType == WorldSettings.GameType.SPECTATOR || stack == null) return false;
        return stack.func_179546_a(player, world, pos, side, x, y, z);
    }

    /** Uses the held item in the air: the server is told, then the client uses it too; true when that changed the hand. */
    public boolean func_78769_a(EntityPlayer player, World world, ItemStack stack) {
        if (currentGameType == WorldSettings.GameType.SPECTATOR) return false;
        Minecraft.func_71410_x().func_147114_u().func_147297_a(new C08PacketPlayerBlockPlacement(stack));
        int size = stack.field_77994_a;
        ItemStack left = stack.func_77973_b().func_77659_a(stack, world, player);
        if (left == stack && left.field_77994_a == size) return false;
        player.field_71071_by.field_70462_a[player.field_71071_by.field_70461_c] = left.field_77994_a <= 0 ? null : left;
        return true;
    }

    /** A right click on an entity: the server is told, and the player interacts with it (Forge's entity interact event). */
    public boolean func_78768_b(EntityPlayer player, Entity target) {
        Minecraft.func_71410_x().func_147114_u().func_147297_a(new C02PacketUseEntity(target, C02PacketUseEntity.Action.INTERACT));
        return currentGameType != WorldSettings.GameType.SPECTATOR && player.func_70998_m(target);
    }

    /** A new hotbar slot of the player goes to the server. */
    public void func_78750_j() {
        Minecraft mc = Minecraft.func_71410_x();
        int slot = mc.field_71439_g.field_71071_by.field_70461_c;
        if (slot == currentPlayerItem) return;
        currentPlayerItem = slot;
        mc.func_147114_u().func_147297_a(new C09PacketHeldItemChange(slot));
    }

    /** A click on a slot of the player's open container, done on the container itself. */
    public ItemStack func_78753_a(int windowId, int slotId, int mouseButton, int mode, EntityPlayer player) {
        // No click packet goes to the server here and windowId is ignored; the game also sends the
        // click, with the resulting stack, to the server.
        return player.field_71070_bA.func_75144_a(slotId, mouseButton, mode, player);
    }

    /**
     * Starts breaking the block: the server is told; in creative, or when one hit is enough, it breaks at once, else the
     * breaking goes on (func_180512_c) while the key is held.
     */
    public boolean func_180511_b(BlockPos pos, EnumFacing face) {
        Minecraft mc = Minecraft.func_71410_x();
        if (isHittingBlock && pos.equals(field_178895_c)) return true;
        mc.func_147114_u().func_147297_a(new C07PacketPlayerDigging(C07PacketPlayerDigging.Action.START_DESTROY_BLOCK, pos, face));
        Block block = mc.field_71441_e.func_180495_p(pos).func_177230_c();
        if (func_78758_h() || block.func_149688_o() != Material.field_151579_a && block.func_180647_a(mc.field_71439_g, mc.field_71441_e, pos) >= 1.0F) {
            if (!func_78758_h()) mc.func_147114_u().func_147297_a(new C07PacketPlayerDigging(C07PacketPlayerDigging.Action.STOP_DESTROY_BLOCK, pos, face));
            isHittingBlock = false;
            return mc.field_71441_e.func_175698_g(pos);
        }
        field_178895_c = pos;
        field_78770_f = 0.0F;
        isHittingBlock = true;
        return true;
    }

    /** Goes on breaking the block by the player's speed on it; done, the server breaks it too. A new block starts over. */
    public boolean func_180512_c(BlockPos pos, EnumFacing face) {
        if (!isHittingBlock || !pos.equals(field_178895_c)) return func_180511_b(pos, face);
        Minecraft mc = Minecraft.func_71410_x();
        field_78770_f += mc.field_71441_e.func_180495_p(pos).func_177230_c().func_180647_a(mc.field_71439_g, mc.field_71441_e, pos);
        if (field_78770_f < 1.0F) return true;
        isHittingBlock = false;
        mc.func_147114_u().func_147297_a(new C07PacketPlayerDigging(C07PacketPlayerDigging.Action.STOP_DESTROY_BLOCK, pos, face));
        return mc.field_71441_e.func_175698_g(pos);
    }

    /** The key is let go: the breaking stops. */
    public void func_78767_c() { isHittingBlock = false; }

    /** An attack: the server is told (it deals the damage), and on the client it goes through Forge's attack hook. */
    public void func_78764_a(EntityPlayer player, Entity target) {
        Minecraft.func_71410_x().func_147114_u().func_147297_a(new C02PacketUseEntity(target, C02PacketUseEntity.Action.ATTACK));
        // The client's own attack with the held item never runs here, and a spectator posts the
        // event too; the game runs that attack, which posts this event, only outside spectator
        // mode.
        MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target));
    }
}
