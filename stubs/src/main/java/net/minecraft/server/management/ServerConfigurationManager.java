// Stand-in for Minecraft 1.8.9's net.minecraft.server.management.ServerConfigurationManager: the server's list of logged-in players.
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.Packet;
import net.minecraft.server.MinecraftServer;

public class ServerConfigurationManager {
    public final List<EntityPlayerMP> field_72404_b = new ArrayList<>();
    private final MinecraftServer server;

    public ServerConfigurationManager(MinecraftServer server) { this.server = server; }

    /** Logs the player in: into the list, its world and the profile cache. */
    public void func_72377_c(EntityPlayerMP player) {
        field_72404_b.add(player);
        server.func_152358_ax().func_152649_a(player.func_146103_bH());
        player.func_71121_q().func_72838_d(player);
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

    public int func_72372_a() { return 10 * 16 - 16; }
}
