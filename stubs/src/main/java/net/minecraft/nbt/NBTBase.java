// Stand-in for Minecraft 1.8.9's net.minecraft.nbt.NBTBase: the base of all named-binary-tag values.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class NBTBase {
    abstract byte id();
    abstract void write(DataOutput out) throws IOException;
    abstract NBTBase copy();

    public NBTBase func_74737_b() { return copy(); }

    /** Reads a payload of the given tag id. */
    static NBTBase read(byte id, DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        // Minecraft throws a RuntimeException for depth over 512, from compounds and lists only;
        // here it is an IOException raised for every tag type.
        if (depth > 512) throw new IOException("NBT tag too deeply nested");
        switch (id) {
            case 1: tracker.read(1); return new NBTValue(id, in.readByte());
            case 2: tracker.read(2); return new NBTValue(id, in.readShort());
            case 3: tracker.read(4); return new NBTValue(id, in.readInt());
            case 4: tracker.read(8); return new NBTValue(id, in.readLong());
            case 5: tracker.read(4); return new NBTValue(id, in.readFloat());
            case 6: tracker.read(8); return new NBTValue(id, in.readDouble());
            case 7: {
                int n = in.readInt(); tracker.read(4 + (long) n);
                byte[] b = new byte[n]; in.readFully(b); return new NBTValue(id, b);
            }
            case 8: { String s = in.readUTF(); tracker.read(2 + 2L * s.length()); return new NBTTagString(s); }
            case 9: return NBTTagList.readPayload(in, depth, tracker);
            case 10: return NBTTagCompound.readPayload(in, depth, tracker);
            case 11: {
                int n = in.readInt(); tracker.read(4 + 4L * n);
                int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new NBTValue(id, a);
            }
            default: throw new IOException("Unknown NBT tag type " + id);
        }
    }
}
