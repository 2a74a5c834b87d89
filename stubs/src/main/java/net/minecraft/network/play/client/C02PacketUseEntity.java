// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.client.C02PacketUseEntity: the client attacks or right-clicks an entity.
package net.minecraft.network.play.client;

import net.minecraft.entity.Entity;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;
import net.minecraft.world.World;

public class C02PacketUseEntity implements Packet<INetHandlerPlayServer> {
    public enum Action { INTERACT, ATTACK, INTERACT_AT }

    private int entityId;
    private Action action;

    public C02PacketUseEntity() {
    }

    public C02PacketUseEntity(Entity entity, Action action) {
        this.entityId = entity.func_145782_y();
        this.action = action;
    }

    public Entity func_149564_a(World world) { return world.func_73045_a(entityId); }
    public Action func_149565_c() { return action; }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readVarInt();
        // The game also carries a hit position of three floats after INTERACT_AT; this stub never
        // reads or writes it.
        action = Action.values()[buf.readVarInt()];
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(entityId);
        buf.func_150787_b(action.ordinal());
    }

    @Override
    public void func_148833_a(INetHandlerPlayServer handler) {
        handler.func_147340_a(this);
    }
}
