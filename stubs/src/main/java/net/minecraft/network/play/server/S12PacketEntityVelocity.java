// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S12PacketEntityVelocity: an entity's motion, in 1/8000 block per tick.
package net.minecraft.network.play.server;

import net.minecraft.entity.Entity;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S12PacketEntityVelocity implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private int motionX, motionY, motionZ;

    public S12PacketEntityVelocity() {
    }

    public S12PacketEntityVelocity(Entity entity) {
        entityId = entity.func_145782_y();
        motionX = scaled(entity.field_70159_w);
        motionY = scaled(entity.field_70181_x);
        motionZ = scaled(entity.field_70179_y);
    }

    /** Motion is capped at 3.9 so that it fits the short it travels in. */
    private static int scaled(double motion) {
        return (int) (Math.max(-3.9, Math.min(3.9, motion)) * 8000.0);
    }

    public int func_149412_c() {
        return entityId;
    }

    public int func_149411_d() {
        return motionX;
    }

    public int func_149410_e() {
        return motionY;
    }

    public int func_149409_f() {
        return motionZ;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) {
        entityId = buf.readVarInt();
        motionX = buf.readShort();
        motionY = buf.readShort();
        motionZ = buf.readShort();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(entityId);
        buf.writeShort(motionX);
        buf.writeShort(motionY);
        buf.writeShort(motionZ);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleEntityVelocity(this);
    }
}
