// Stand-in for Minecraft 1.8.9's net.minecraft.entity.DataWatcher: an entity's numbered metadata values (flags, health, model parts, item).
package net.minecraft.entity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.BlockPos;

public class DataWatcher {
    private final Map<Integer, WatchableObject> objects = new TreeMap<>();

    /** Registers a value under an id; the type follows the value's class. */
    public void func_75682_a(int id, Object value) {
        // A repeated id is overwritten and an unknown value class taken as type 5 here, where the
        // game throws for both and for ids above 31.
        objects.put(id, new WatchableObject(typeOf(value), id, value));
    }

    /** Registers an empty entry of the given type. */
    public void func_82709_a(int id, int type) {
        objects.put(id, new WatchableObject(type, id, null));
    }

    private static int typeOf(Object value) {
        if (value instanceof Byte) return 0;
        if (value instanceof Short) return 1;
        if (value instanceof Integer) return 2;
        if (value instanceof Float) return 3;
        if (value instanceof String) return 4;
        if (value instanceof BlockPos) return 6;
        return 5;
    }

    private Object get(int id) {
        WatchableObject o = objects.get(id);
        return o == null ? null : o.value;
    }

    /**
     * A missing id or wrong type gives 0 or null in this stub, where the game's getters throw.
     */
    public byte func_75683_a(int id) { Object v = get(id); return v instanceof Byte ? (Byte) v : 0; }
    public int func_75679_c(int id) { Object v = get(id); return v instanceof Integer ? (Integer) v : 0; }
    public float func_111145_d(int id) { Object v = get(id); return v instanceof Float ? (Float) v : 0F; }
    public ItemStack func_82710_f(int id) { Object v = get(id); return v instanceof ItemStack ? (ItemStack) v : null; }

    public void func_75692_b(int id, Object value) {
        WatchableObject o = objects.get(id);
        // An unknown id gets registered here, where the game throws; no change is marked for
        // sending.
        if (o == null) func_75682_a(id, value);
        else o.value = value;
    }

    public List<WatchableObject> func_75685_c() {
        return new ArrayList<>(objects.values());
    }

    /** Applies received values to the entries with the same id. */
    public void func_75687_a(List<WatchableObject> list) {
        for (WatchableObject in : list) {
            WatchableObject o = objects.get(in.id);
            if (o != null) o.value = in.value;
        }
    }

    /** Writes the list in the metadata wire layout: a header byte (type << 5 | id) per value, then 127. */
    public static void func_151507_a(List<WatchableObject> list, PacketBuffer buf) throws IOException {
        if (list != null) {
            for (WatchableObject o : list) {
                buf.writeByte((o.type << 5 | o.id & 31) & 255);
                switch (o.type) {
                    case 0: buf.writeByte((Byte) o.value); break;
                    case 1: buf.writeShort((Short) o.value); break;
                    case 2: buf.writeInt((Integer) o.value); break;
                    case 3: buf.writeFloat((Float) o.value); break;
                    case 4: buf.func_180714_a((String) o.value); break;
                    case 5: buf.func_150788_a((ItemStack) o.value); break;
                    default: {
                        BlockPos p = (BlockPos) o.value;
                        buf.writeInt(p.func_177958_n()); buf.writeInt(p.func_177956_o()); buf.writeInt(p.func_177952_p());
                    }
                }
            }
        }
        buf.writeByte(127);
    }

    public static class WatchableObject {
        private final int type, id;
        private Object value;

        public WatchableObject(int type, int id, Object value) {
            this.type = type;
            this.id = id;
            this.value = value;
        }

        public int func_75672_a() { return id; }
        public Object func_75669_b() { return value; }
        public int func_75674_c() { return type; }
    }
}
