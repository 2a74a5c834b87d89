// Stand-in for Minecraft 1.8.9's net.minecraft.entity.player.EntityPlayerMP: the server's player: its connection, game mode and window ids; its
// client's reports drive its update, and its inventory window keeps the client in step.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.inventory.Container;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.S02PacketChat;
import net.minecraft.network.play.server.S06PacketUpdateHealth;
import net.minecraft.network.play.server.S2BPacketChangeGameState;
import net.minecraft.network.play.server.S2FPacketSetSlot;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;

public class EntityPlayerMP extends EntityPlayer {
    public NetHandlerPlayServer field_71135_a;
    public final MinecraftServer field_71133_b;
    public final ItemInWorldManager field_71134_c;
    public int field_71139_cq;
    private int field_147101_bU = 60;
    private float lastHealth = -1.0E8F;
    private int lastFood = -99999999;

    public EntityPlayerMP(MinecraftServer server, WorldServer world, GameProfile profile, ItemInWorldManager manager) {
        super(world, profile);
        this.field_71133_b = server;
        this.field_71134_c = manager;
        manager.field_73090_b = this;
    }

    /** The message goes to the player's connection as a chat packet. */
    @Override
    public void func_145747_a(IChatComponent message) {
        if (field_71135_a != null) field_71135_a.func_147359_a(new S02PacketChat(message));
    }

    public WorldServer func_71121_q() { return (WorldServer) field_70170_p; }

    /** Places the player through its connection, so that its client follows. */
    @Override
    public void func_70634_a(double x, double y, double z) {
        if (field_71135_a != null) field_71135_a.func_147364_a(x, y, z, field_70177_z, field_70125_A);
        else super.func_70634_a(x, y, z);
    }

    /** Sets the game mode and tells its client. */
    public void func_71033_a(WorldSettings.GameType type) {
        field_71134_c.func_73076_a(type);
        if (field_71135_a != null) field_71135_a.func_147359_a(new S2BPacketChangeGameState(3, type.func_77148_a()));
    }

    @Override public boolean func_175149_v() { return field_71134_c.func_73081_b() == WorldSettings.GameType.SPECTATOR; }

    public int func_71117_bO() { return field_71139_cq = field_71139_cq % 100 + 1; }

    /**
     * Unlike Minecraft, the window's onContainerClosed isn't called, so items left in it or on the
     * cursor aren't given back or dropped.
     */
    public void func_71053_j() { field_71070_bA = field_71069_bz; }

    /** Nothing is sent: the stand-in has no client connection to update. */
    public void func_71120_a(Container container) { }
    public void func_71113_k() { }

    /**
     * The world's update of the player: its open window sends what changed, and a change of health or food goes to its client;
     * its connection drives the rest (func_71127_g).
     */
    @Override
    public void func_70071_h_() {
        if (field_70172_ad > 0) field_70172_ad--;
        field_71070_bA.func_75142_b();
        // Minecraft also resends when saturation reaches or leaves zero; in this stub only health
        // and food trigger it.
        if (field_71135_a != null && (func_110143_aJ() != lastHealth || func_71024_bL().func_75116_a() != lastFood)) {
            lastHealth = func_110143_aJ();
            lastFood = func_71024_bL().func_75116_a();
            field_71135_a.func_147359_a(new S06PacketUpdateHealth(lastHealth, lastFood, func_71024_bL().func_75115_e()));
        }
    }

    /** A slot of the window changed: its client is told. */
    public void func_71111_a(Container container, int slot, ItemStack stack) {
        if (field_71135_a != null) field_71135_a.func_147359_a(new S2FPacketSetSlot(container.field_75152_c, slot, stack));
    }

    /** The player's own update, as its connection runs it: the player's tick. */
    public void func_71127_g() { super.func_70071_h_(); }

    /** The fall of a player on the server counts by what its connection reports (func_71122_b), not by its own moves. */
    @Override
    protected void updateFallState(double dy, boolean onGround) { }

    /** The fall as the player's client moved it. */
    public void func_71122_b(double dy, boolean onGround) { super.updateFallState(dy, onGround); }


}
