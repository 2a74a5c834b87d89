// Stand-in for Minecraft 1.8.9's net.minecraft.nbt.NBTTagCompound: a named map of tags that really stores, reads back and serializes.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class NBTTagCompound extends NBTBase {
    /**
     * Minecraft keeps tags in a HashMap, so written and printed order follows hashing; here they
     * keep insertion order.
     */
    private final Map<String, NBTBase> tags = new LinkedHashMap<>();

    @Override byte id() { return 10; }

    @Override void write(DataOutput out) throws IOException {
        for (Map.Entry<String, NBTBase> e : tags.entrySet()) {
            out.writeByte(e.getValue().id());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    static NBTTagCompound readPayload(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.read(48);
        NBTTagCompound c = new NBTTagCompound();
        byte id;
        while ((id = in.readByte()) != 0) {
            String key = in.readUTF();
            tracker.read(28 + 2L * key.length());
            c.tags.put(key, NBTBase.read(id, in, depth + 1, tracker));
        }
        return c;
    }

    public void func_74782_a(String key, NBTBase value) { tags.put(key, value); }
    public void func_74774_a(String key, byte value) { tags.put(key, new NBTValue((byte) 1, value)); }
    public void func_74768_a(String key, int value) { tags.put(key, new NBTValue((byte) 3, value)); }
    public void func_74772_a(String key, long value) { tags.put(key, new NBTValue((byte) 4, value)); }
    public void func_74776_a(String key, float value) { tags.put(key, new NBTValue((byte) 5, value)); }
    public void func_74780_a(String key, double value) { tags.put(key, new NBTValue((byte) 6, value)); }
    public void func_74778_a(String key, String value) { tags.put(key, new NBTTagString(value)); }
    public void func_74783_a(String key, int[] value) { tags.put(key, new NBTValue((byte) 11, value)); }
    public void func_74757_a(String key, boolean value) { func_74774_a(key, (byte) (value ? 1 : 0)); }

    public NBTBase func_74781_a(String key) { return tags.get(key); }
    public boolean func_74764_b(String key) { return tags.containsKey(key); }

    /** Whether the key holds a tag of that type; 99 stands for any number. */
    public boolean func_150297_b(String key, int type) {
        NBTBase t = tags.get(key);
        if (t == null) return false;
        return t.id() == type || type == 99 && t.id() >= 1 && t.id() <= 6;
    }

    private Number number(String key) {
        return func_150297_b(key, 99) ? ((NBTValue) tags.get(key)).number() : 0;
    }

    public byte func_74771_c(String key) { return number(key).byteValue(); }
    public int func_74762_e(String key) { return number(key).intValue(); }
    public long func_74763_f(String key) { return number(key).longValue(); }
    public float func_74760_g(String key) { return number(key).floatValue(); }
    public double func_74769_h(String key) { return number(key).doubleValue(); }
    public boolean func_74767_n(String key) { return func_74771_c(key) != 0; }
    public String func_74779_i(String key) { return func_150297_b(key, 8) ? ((NBTTagString) tags.get(key)).data : ""; }
    public int[] func_74759_k(String key) { return func_150297_b(key, 11) ? (int[]) ((NBTValue) tags.get(key)).value : new int[0]; }
    public NBTTagCompound func_74775_l(String key) { return func_150297_b(key, 10) ? (NBTTagCompound) tags.get(key) : new NBTTagCompound(); }

    /** The list under key when its elements have the given type; else a new empty list. */
    public NBTTagList func_150295_c(String key, int type) {
        if (func_150297_b(key, 9)) {
            NBTTagList list = (NBTTagList) tags.get(key);
            if (list.func_74745_c() == 0 || list.elementType() == type) return list;
        }
        return new NBTTagList();
    }

    public void func_82580_o(String key) { tags.remove(key); }

    @Override NBTTagCompound copy() {
        NBTTagCompound c = new NBTTagCompound();
        for (Map.Entry<String, NBTBase> e : tags.entrySet()) c.tags.put(e.getKey(), e.getValue().copy());
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof NBTTagCompound && ((NBTTagCompound) o).tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, NBTBase> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            b.append(e.getKey()).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
