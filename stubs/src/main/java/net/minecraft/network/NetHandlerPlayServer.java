// Stand-in for Minecraft 1.8.9's net.minecraft.network.NetHandlerPlayServer: the server's side of a player's play connection.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.INetHandlerPlayServer;
import net.minecraft.network.play.client.C03PacketPlayer;
import net.minecraft.network.play.server.S08PacketPlayerPosLook;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

public class NetHandlerPlayServer implements INetHandlerPlayServer {
    public final NetworkManager field_147371_a;
    public EntityPlayerMP field_147369_b;

    /** Attaches itself to the connection and to the player. */
    public NetHandlerPlayServer(MinecraftServer server, NetworkManager manager, EntityPlayerMP player) {
        field_147371_a = manager;
        field_147369_b = player;
        manager.func_150719_a(this);
        player.field_71135_a = this;
    }

    public void func_147359_a(Packet packet) {
        field_147371_a.func_179290_a(packet);
    }

    /** Kicks the player: the connection closes. */
    public void func_147360_c(String reason) {
        field_147371_a.func_150718_a(new ChatComponentText(reason));
    }

    /** The client's place of its player: the player's update runs, then it stands where its client says, and its fall counts. */
    @Override
    public void func_147347_a(C03PacketPlayer packet) {
        EntityPlayerMP p = field_147369_b;
        double dy = packet.y - p.field_70163_u;
        p.func_71127_g();
        p.func_70107_b(packet.x, packet.y, packet.z);
        p.field_70177_z = packet.yaw;
        p.field_70125_A = packet.pitch;
        p.field_70122_E = packet.onGround;
        p.func_71122_b(dy, packet.onGround);
    }

    /** Places the player and tells its client. */
    public void func_147364_a(double x, double y, double z, float yaw, float pitch) {
        field_147369_b.func_70080_a(x, y, z, yaw, pitch);
        func_147359_a(new S08PacketPlayerPosLook(x, y, z, yaw, pitch));
    }
}
