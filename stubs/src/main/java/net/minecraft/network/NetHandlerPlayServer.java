// Stand-in for Minecraft 1.8.9's net.minecraft.network.NetHandlerPlayServer: the server's side of a player's play connection.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.INetHandlerPlayServer;
import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.network.play.client.C02PacketUseEntity;
import net.minecraft.network.play.client.C03PacketPlayer;
import net.minecraft.network.play.client.C07PacketPlayerDigging;
import net.minecraft.network.play.client.C08PacketPlayerBlockPlacement;
import net.minecraft.network.play.client.C09PacketHeldItemChange;
import net.minecraft.network.play.client.C17PacketCustomPayload;
import net.minecraft.network.play.server.S02PacketChat;
import net.minecraft.network.play.server.S08PacketPlayerPosLook;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class NetHandlerPlayServer implements INetHandlerPlayServer {
    public final NetworkManager field_147371_a;
    public EntityPlayerMP field_147369_b;
    private final MinecraftServer server;

    /** Attaches itself to the connection and to the player. */
    public NetHandlerPlayServer(MinecraftServer server, NetworkManager manager, EntityPlayerMP player) {
        this.server = server;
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
        // Closes without sending the reason, unlike Minecraft, which first sends the client a
        // disconnect packet with it.
        field_147371_a.func_150718_a(new ChatComponentText(reason));
    }

    /** The connection ended: the player logs out. */
    public void func_147231_a(IChatComponent reason) {
        server.func_71203_ab().func_72367_e(field_147369_b);
    }

    /** The client's chat line: a command runs with the player as its sender, other text goes to every player as its line. */
    @Override
    public void func_147354_a(C01PacketChatMessage packet) {
        String message = packet.func_149439_c();
        // No ServerChatEvent fires and no length or characters are checked, unlike Forge's server,
        // and the line is plain text, not a translated chat.type.text.
        if (message.startsWith("/")) server.func_71187_D().func_71556_a(field_147369_b, message);
        else server.func_71203_ab().func_148540_a(new S02PacketChat(new ChatComponentText("<" + field_147369_b.func_70005_c_() + "> " + message)));
    }

    /** The client attacks or right-clicks an entity of the player's world within reach. */
    @Override
    public void func_147340_a(C02PacketUseEntity packet) {
        EntityPlayerMP p = field_147369_b;
        Entity target = packet.func_149564_a(p.field_70170_p);
        // The reach is always 36, unlike Minecraft, which lowers it to 9 when the player cannot
        // see the target.
        if (target == null || target == p || p.func_70068_e(target) >= 36.0D) return;
        if (packet.func_149565_c() == C02PacketUseEntity.Action.ATTACK) p.func_71059_n(target);
        else p.func_70998_m(target);
    }

    /** The client's place of its player: the player's update runs, then it stands where its client says, and its fall counts. */
    @Override
    public void func_147347_a(C03PacketPlayer packet) {
        EntityPlayerMP p = field_147369_b;
        double dy = packet.y - p.field_70163_u;
        p.func_71127_g();
        // The position is taken as sent, unlike Minecraft, which checks speed and collisions and
        // may set the player back.
        p.func_70107_b(packet.x, packet.y, packet.z);
        p.field_70177_z = packet.yaw;
        p.field_70125_A = packet.pitch;
        p.field_70122_E = packet.onGround;
        p.func_71122_b(dy, packet.onGround);
        p.func_71121_q().func_73040_p().func_72685_d(p);
    }

    /** The client breaks a block: a start is a left click on it, a finish breaks it (within reach). */
    @Override
    public void func_147345_a(C07PacketPlayerDigging packet) {
        EntityPlayerMP p = field_147369_b;
        if (p.func_174831_c(packet.func_179715_a()) > 36.0D) return;
        // Abort, drop and release-use actions do nothing here, unlike Minecraft, which handles
        // them.
        if (packet.func_180762_c() == C07PacketPlayerDigging.Action.START_DESTROY_BLOCK) p.field_71134_c.func_180784_a(packet.func_179715_a(), packet.func_179714_b());
        else if (packet.func_180762_c() == C07PacketPlayerDigging.Action.STOP_DESTROY_BLOCK) p.field_71134_c.func_180237_b(packet.func_179715_a());
    }

    /**
     * The client right-clicks with the player's held stack: into the air Forge's interact event, then the item's use; on a
     * block face within reach the use on that block (its events in ItemInWorldManager).
     */
    @Override
    public void func_147346_a(C08PacketPlayerBlockPlacement packet) {
        EntityPlayerMP p = field_147369_b;
        ItemStack stack = p.field_71071_by.func_70448_g();
        if (packet.func_149568_f() == 255) {
            if (stack != null && !MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(p, PlayerInteractEvent.Action.RIGHT_CLICK_AIR, null, null, p.field_70170_p)))
                p.field_71134_c.func_73085_a(p, p.field_70170_p, stack);
        } else if (p.func_174831_c(packet.func_179724_a()) < 64.0D) {
            p.field_71134_c.func_180236_a(p, p.field_70170_p, stack, packet.func_179724_a(), EnumFacing.values()[packet.func_149568_f()],
                    packet.facingX, packet.facingY, packet.facingZ);
        }
    }

    /** The client selects a hotbar slot for its player. */
    @Override
    public void func_147355_a(C09PacketHeldItemChange packet) {
        if (packet.func_149614_c() >= 0 && packet.func_149614_c() < 9) field_147369_b.field_71071_by.field_70461_c = packet.func_149614_c();
    }

    /** A plugin message of the client: the integrated server listens on no channel. */
    @Override
    public void func_147349_a(C17PacketCustomPayload packet) {
    }

    /** Places the player and tells its client. */
    public void func_147364_a(double x, double y, double z, float yaw, float pitch) {
        field_147369_b.func_70080_a(x, y, z, yaw, pitch);
        func_147359_a(new S08PacketPlayerPosLook(x, y, z, yaw, pitch));
    }
}
