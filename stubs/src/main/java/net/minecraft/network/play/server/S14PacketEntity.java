// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S14PacketEntity: an entity moves; it may carry a new look.
package net.minecraft.network.play.server;

import net.minecraft.entity.Entity;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.world.World;

public class S14PacketEntity implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private boolean rotating;
    private byte yaw, pitch;

    public Entity func_149065_a(World world) {
        return world.func_73045_a(entityId);
    }

    /** Whether the packet carries a look. */
    public boolean func_149060_h() {
        return rotating;
    }

    public byte func_149066_f() {
        return yaw;
    }

    public byte func_149063_g() {
        return pitch;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readVarInt();
        rotating = buf.readBoolean();
        yaw = buf.readByte();
        pitch = buf.readByte();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(entityId);
        buf.writeBoolean(rotating);
        buf.writeByte(yaw);
        buf.writeByte(pitch);
    }

    /**
     * The body is empty in this stub, while Minecraft's S14PacketEntity passes itself to the
     * handler's handleEntityMovement.
     */
    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
    }
}
