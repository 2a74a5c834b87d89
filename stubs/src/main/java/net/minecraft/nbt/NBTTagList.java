// Stand-in for Minecraft 1.8.9's net.minecraft.nbt.NBTTagList: a list of tags of one element type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NBTTagList extends NBTBase {
    private final List<NBTBase> tags = new ArrayList<>();
    private byte type = 0;

    @Override byte id() { return 9; }

    int elementType() { return type; }

    @Override void write(DataOutput out) throws IOException {
        out.writeByte(tags.isEmpty() ? 0 : type);
        out.writeInt(tags.size());
        for (NBTBase t : tags) t.write(out);
    }

    static NBTTagList readPayload(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.read(37);
        NBTTagList l = new NBTTagList();
        l.type = in.readByte();
        int n = in.readInt();
        // Minecraft throws a RuntimeException here rather than an IOException.
        if (l.type == 0 && n > 0) throw new IOException("Missing type on ListTag");
        tracker.read(4L * n);
        for (int i = 0; i < n; i++) l.tags.add(NBTBase.read(l.type, in, depth + 1, tracker));
        return l;
    }

    /** Appends the tag; a tag of another type than the list's is refused. */
    public void func_74742_a(NBTBase tag) {
        if (type == 0) type = tag.id();
        else if (type != tag.id()) return;
        tags.add(tag);
    }

    public int func_74745_c() { return tags.size(); }

    public NBTTagCompound func_150305_b(int i) {
        return i >= 0 && i < tags.size() && type == 10 ? (NBTTagCompound) tags.get(i) : new NBTTagCompound();
    }

    public String func_150307_f(int i) {
        // Minecraft returns a non-string element's toString here, not an empty string.
        return i >= 0 && i < tags.size() && type == 8 ? ((NBTTagString) tags.get(i)).data : "";
    }

    @Override NBTTagList copy() {
        NBTTagList l = new NBTTagList();
        l.type = type;
        for (NBTBase t : tags) l.tags.add(t.copy());
        return l;
    }

    @Override public boolean equals(Object o) {
        return o instanceof NBTTagList && ((NBTTagList) o).type == type && ((NBTTagList) o).tags.equals(tags);
    }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Minecraft prints indices, as [0:a,1:b]; here the Java list form [a, b] is printed.
     */
    @Override public String toString() { return tags.toString(); }
}
