// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.server.S04PacketEntityEquipment: one piece of an entity's equipment (slot 0 the held item, 1-4 boots to helmet).
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.item.ItemStack;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S04PacketEntityEquipment implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private int equipmentSlot;
    private ItemStack itemStack;

    public int func_149389_d() {
        return entityId;
    }

    public int func_149388_e() {
        return equipmentSlot;
    }

    public ItemStack func_149390_c() {
        return itemStack;
    }

    @Override
    public void func_148837_a(PacketBuffer buf) throws IOException {
        entityId = buf.readVarInt();
        equipmentSlot = buf.readShort();
        itemStack = buf.func_150791_c();
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_150787_b(entityId);
        buf.writeShort(equipmentSlot);
        buf.func_150788_a(itemStack);
    }

    @Override
    public void func_148833_a(INetHandlerPlayClient handler) {
        handler.handleEntityEquipment(this);
    }
}
