// Stand-in for Minecraft 1.8.9's numeric and array NBT tags (byte, short, int, long, float, double, byte[], int[]) in one holder.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

final class NBTValue extends NBTBase {
    private final byte id;
    final Object value;

    NBTValue(byte id, Object value) { this.id = id; this.value = value; }

    @Override byte id() { return id; }

    Number number() { return (Number) value; }

    @Override void write(DataOutput out) throws IOException {
        switch (id) {
            case 1: out.writeByte((Byte) value); break;
            case 2: out.writeShort((Short) value); break;
            case 3: out.writeInt((Integer) value); break;
            case 4: out.writeLong((Long) value); break;
            case 5: out.writeFloat((Float) value); break;
            case 6: out.writeDouble((Double) value); break;
            case 7: { byte[] b = (byte[]) value; out.writeInt(b.length); out.write(b); break; }
            default: { int[] a = (int[]) value; out.writeInt(a.length); for (int v : a) out.writeInt(v); }
        }
    }

    @Override NBTBase copy() {
        if (value instanceof byte[]) return new NBTValue(id, ((byte[]) value).clone());
        if (value instanceof int[]) return new NBTValue(id, ((int[]) value).clone());
        return this;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof NBTValue) || ((NBTValue) o).id != id) return false;
        Object v = ((NBTValue) o).value;
        if (value instanceof byte[]) return Arrays.equals((byte[]) value, (byte[]) v);
        if (value instanceof int[]) return Arrays.equals((int[]) value, (int[]) v);
        return Objects.equals(value, v);
    }

    @Override public int hashCode() {
        if (value instanceof byte[]) return Arrays.hashCode((byte[]) value);
        if (value instanceof int[]) return Arrays.hashCode((int[]) value);
        return Objects.hashCode(value) ^ id;
    }

    /**
     * Numbers print bare and a byte array prints its values here, unlike Minecraft, which appends
     * b, s, L, f or d to a number and prints a byte array as its length in bytes.
     */
    @Override public String toString() {
        if (value instanceof byte[]) return Arrays.toString((byte[]) value);
        if (value instanceof int[]) return Arrays.toString((int[]) value);
        return String.valueOf(value);
    }
}
