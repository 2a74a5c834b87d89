// Stand-in for Minecraft 1.8.9's net.minecraft.server.management.ServerConfigurationManager: the server's list of logged-in players.
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S01PacketJoinGame;
import net.minecraft.network.play.server.S02PacketChat;
import net.minecraft.network.play.server.S21PacketChunkData;
import net.minecraft.network.play.server.S38PacketPlayerListItem;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

public class ServerConfigurationManager {
    public final List<EntityPlayerMP> field_72404_b = new ArrayList<>();
    private final MinecraftServer server;

    private int viewDistance = 10;

    public ServerConfigurationManager(MinecraftServer server) { this.server = server; }

    public int func_72395_o() { return viewDistance; }

    /** The view distance for every world's players. */
    public void func_152611_a(int distance) {
        viewDistance = distance;
        for (WorldServer world : server.field_71305_c) world.func_73040_p().func_152622_a(distance);
    }

    /** Logs the player in: into the list, its world and the profile cache. */
    public void func_72377_c(EntityPlayerMP player) {
        field_72404_b.add(player);
        server.func_152358_ax().func_152649_a(player.func_146103_bH());
        player.func_71121_q().func_72838_d(player);
    }

    /**
     * Connects the player on the connection's server end: its play handler, the join packet (the client makes its world and
     * player), the log-in, the player placed at the world's spawn, its inventory watched, then Forge's log-in event.
     */
    public void func_72355_a(NetworkManager manager, EntityPlayerMP player) {
        // No saved player data is read, so the player always starts at spawn; 1.8.9 loads its NBT
        // first and also sends its spawn point, abilities, held slot, time, weather and potion
        // effects.
        WorldServer world = player.func_71121_q();
        NetHandlerPlayServer handler = new NetHandlerPlayServer(server, manager, player);
        handler.func_147359_a(new S01PacketJoinGame(player.func_145782_y(), player.field_71134_c.func_73081_b(), world.func_72912_H().func_76093_s(),
                world.field_73011_w.func_177502_q(), world.func_175659_aa(), 20, WorldType.field_77138_c, false));
        func_72377_c(player);
        // A player joining over the network is announced, and it and the others enter each other's tab lists.
        if (!manager.func_150731_c()) {
            func_148540_a(new S02PacketChat(new ChatComponentText(EnumChatFormatting.YELLOW + player.func_70005_c_() + " joined the game")));
            func_148540_a(new S38PacketPlayerListItem(S38PacketPlayerListItem.Action.ADD_PLAYER, player));
            for (EntityPlayerMP other : field_72404_b)
                if (other != player) handler.func_147359_a(new S38PacketPlayerListItem(S38PacketPlayerListItem.Action.ADD_PLAYER, other));
        }
        BlockPos spawn = world.func_175694_M();
        // The chunks in view of the spawn that the world holds.
        int view = world.func_152379_p();
        for (int x = (spawn.func_177958_n() >> 4) - view; x <= (spawn.func_177958_n() >> 4) + view; x++)
            for (int z = (spawn.func_177952_p() >> 4) - view; z <= (spawn.func_177952_p() >> 4) + view; z++)
                if (world.func_72863_F().func_73149_a(x, z)) handler.func_147359_a(new S21PacketChunkData(world.func_72964_e(x, z), true, 65535));
        handler.func_147364_a(spawn.func_177958_n() + 0.5, spawn.func_177956_o(), spawn.func_177952_p() + 0.5, 0.0F, 0.0F);
        // Its inventory window keeps the client in step from now on.
        player.field_71069_bz.func_75132_a(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs every player out and closes its connection. */
    public void func_72392_r() {
        for (EntityPlayerMP p : new ArrayList<>(field_72404_b)) {
            func_72367_e(p);
            if (p.field_71135_a != null) p.field_71135_a.func_147360_c("Server closed");
        }
    }

    /** Logs the player out, once: Forge's log-out event, out of the list and its world; the others' tab lists drop it. */
    public void func_72367_e(EntityPlayerMP player) {
        if (!field_72404_b.contains(player)) return;
        // Nothing is saved; 1.8.9 writes the player's data as it logs out.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        field_72404_b.remove(player);
        player.func_71121_q().func_72900_e(player);
        func_148540_a(new S38PacketPlayerListItem(S38PacketPlayerListItem.Action.REMOVE_PLAYER, player));
        if (player.field_71135_a != null && !player.field_71135_a.field_147371_a.func_150731_c())
            func_148540_a(new S02PacketChat(new ChatComponentText(EnumChatFormatting.YELLOW + player.func_70005_c_() + " left the game")));
    }

    public EntityPlayerMP func_177451_a(UUID id) {
        for (EntityPlayerMP p : field_72404_b) if (p.func_110124_au().equals(id)) return p;
        return null;
    }

    public EntityPlayerMP func_152612_a(String name) {
        for (EntityPlayerMP p : field_72404_b) if (p.func_70005_c_().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Hands the packet to each player's connection. */
    public void func_148540_a(Packet<?> packet) {
        for (EntityPlayerMP p : field_72404_b) if (p.field_71135_a != null) p.field_71135_a.func_147359_a(packet);
    }

    /**
     * Fixed at 144 blocks here; 1.8.9 works it out from the current view distance (distance times
     * 16, less 16), so a new view distance would change it.
     */
    public int func_72372_a() { return 10 * 16 - 16; }
}
