// Stand-in for Minecraft 1.8.9's net.minecraft.network.PacketBuffer: a ByteBuf over another buffer's bytes, with the game's var-ints, strings, UUIDs, block positions, item stacks, NBT and chat components.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;

@SuppressWarnings("deprecation")
public class PacketBuffer extends DuplicatedByteBuf {
    public PacketBuffer(ByteBuf wrapped) {
        super(wrapped);
    }

    public void func_150787_b(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }

    public PacketBuffer func_180714_a(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        func_150787_b(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String readString(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 4) throw new IllegalStateException("String of " + length + " bytes is too long");
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void func_179252_a(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
    }

    public UUID readUuid() {
        return new UUID(readLong(), readLong());
    }

    public void func_179255_a(BlockPos pos) {
        writeLong(pos.func_177986_g());
    }

    public BlockPos func_179259_c() {
        return BlockPos.func_177969_a(readLong());
    }

    public void writeByteArray(byte[] bytes) {
        func_150787_b(bytes.length);
        writeBytes(bytes);
    }

    public byte[] readByteArray() {
        byte[] bytes = new byte[readVarInt()];
        readBytes(bytes);
        return bytes;
    }

    /** A present flag, then the compound in the NBT binary format. */
    public void writeNbt(NBTTagCompound tag) {
        // A boolean flag leads here, unlike Minecraft, which writes a single 0 byte for no tag and
        // otherwise the tag alone.
        writeBoolean(tag != null);
        if (tag != null) {
            try {
                CompressedStreamTools.func_74800_a(tag, new ByteBufOutputStream(this));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public NBTTagCompound readNbt() throws IOException {
        return readBoolean() ? CompressedStreamTools.func_152456_a(new DataInputStream(new ByteBufInputStream(this)), new NBTSizeTracker(2097152L)) : null;
    }

    /** The item id as a short (-1 for no stack), then the stack saved as a compound. */
    public void func_150788_a(ItemStack stack) {
        if (stack == null) {
            writeShort(-1);
            return;
        }
        // The stack travels as its whole saved compound, unlike Minecraft, which writes a size
        // byte and a damage short and then only the stack's tag.
        writeShort(Item.func_150891_b(stack.func_77973_b()));
        writeNbt(stack.func_77955_b(new NBTTagCompound()));
    }

    public ItemStack func_150791_c() throws IOException {
        if (readShort() < 0) return null;
        NBTTagCompound tag = readNbt();
        return tag == null ? null : ItemStack.func_77949_a(tag);
    }

    /** A chat component travels as its formatted text. */
    public void func_179256_a(IChatComponent component) {
        // Minecraft writes the component as JSON instead; reading it back here gives one plain
        // text component.
        func_180714_a(component.func_150254_d());
    }

    public IChatComponent readChatComponent() {
        return new ChatComponentText(readString(32767));
    }
}
