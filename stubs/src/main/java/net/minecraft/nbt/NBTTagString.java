// Stand-in for Minecraft 1.8.9's net.minecraft.nbt.NBTTagString: a string tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NBTTagString extends NBTBase {
    final String data;

    public NBTTagString(String data) {
        if (data == null) throw new IllegalArgumentException("Empty string not allowed");
        this.data = data;
    }

    @Override byte id() { return 8; }
    @Override void write(DataOutput out) throws IOException { out.writeUTF(data); }
    /**
     * Returns this same tag, unlike Minecraft, which makes a new one.
     */
    @Override NBTBase copy() { return this; }
    @Override public boolean equals(Object o) { return o instanceof NBTTagString && ((NBTTagString) o).data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
    @Override public String toString() { return "\"" + data.replace("\"", "\\\"") + "\""; }
}
