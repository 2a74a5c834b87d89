// Stand-in for Minecraft 1.8.9's net.minecraft.server.network.NetHandlerLoginServer: the server's side of a connection that logs in.
// A plain log-in as on a server in offline mode: the player's id is derived from the name the client sends, no session is
// checked; the player joins the server's overworld at once, in survival.
package net.minecraft.server.network;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.EnumConnectionState;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.login.client.C00PacketLoginStart;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;

public class NetHandlerLoginServer implements INetHandler {
    private final MinecraftServer server;
    public final NetworkManager field_147333_a;

    public NetHandlerLoginServer(MinecraftServer server, NetworkManager manager) {
        this.server = server;
        this.field_147333_a = manager;
    }

    /** The client's name: its player (the offline id of the name) logs in to the overworld over this connection. */
    public void func_147316_a(C00PacketLoginStart packet) {
        String name = packet.func_149304_c().getName();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        // Minecraft sends a login-success packet and accepts the player on a later tick, after ban
        // and whitelist checks; here the connection switches to play and the player is added
        // within this call.
        field_147333_a.func_150723_a(EnumConnectionState.PLAY);
        WorldServer world = server.func_71218_a(0);
        EntityPlayerMP player = new EntityPlayerMP(server, world, profile, new ItemInWorldManager(world));
        player.func_71033_a(WorldSettings.GameType.SURVIVAL);
        server.func_71203_ab().func_72355_a(field_147333_a, player);
    }
}
