// Stand-in for Minecraft 1.8.9's net.minecraft.network.play.client.C08PacketPlayerBlockPlacement: the client right-clicks a block face
// (255: into the air) with the stack it holds.
package net.minecraft.network.play.client;

import java.io.IOException;

import net.minecraft.item.ItemStack;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;
import net.minecraft.util.BlockPos;

public class C08PacketPlayerBlockPlacement implements Packet<INetHandlerPlayServer> {
    private BlockPos position;
    private int placedBlockDirection;
    private ItemStack stack;
    public float facingX, facingY, facingZ;

    public C08PacketPlayerBlockPlacement() {
    }

    /** A right click into the air. */
    public C08PacketPlayerBlockPlacement(ItemStack stack) {
        this(new BlockPos(-1, -1, -1), 255, stack, 0.0F, 0.0F, 0.0F);
    }

    public C08PacketPlayerBlockPlacement(BlockPos position, int direction, ItemStack stack, float facingX, float facingY, float facingZ) {
        this.position = position;
        this.placedBlockDirection = direction;
        this.stack = stack == null ? null : stack.func_77946_l();
        this.facingX = facingX;
        this.facingY = facingY;
        this.facingZ = facingZ;
    }

    public BlockPos func_179724_a() { return position; }
    public int func_149568_f() { return placedBlockDirection; }
    public ItemStack func_149574_g() { return stack; }

    @Override
    public void func_148837_a(PacketBuffer buf) throws IOException {
        position = buf.func_179259_c();
        placedBlockDirection = buf.readUnsignedByte();
        stack = buf.func_150791_c();
        facingX = buf.readUnsignedByte() / 16.0F;
        facingY = buf.readUnsignedByte() / 16.0F;
        facingZ = buf.readUnsignedByte() / 16.0F;
    }

    @Override
    public void func_148840_b(PacketBuffer buf) {
        buf.func_179255_a(position);
        buf.writeByte(placedBlockDirection);
        buf.func_150788_a(stack);
        buf.writeByte((int) (facingX * 16.0F));
        buf.writeByte((int) (facingY * 16.0F));
        buf.writeByte((int) (facingZ * 16.0F));
    }

    @Override
    public void func_148833_a(INetHandlerPlayServer handler) {
        handler.func_147346_a(this);
    }
}
