// Stand-in for the current Minecraft's net.minecraft.class_1937 (intermediary name): a world: blocks set into it, its entities, scoreboard, time and weather. No simulation.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public abstract class class_1937 {
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final List<class_1297> entities = new ArrayList<>();
    private final class_269 scoreboard;
    private final DamageSources damageSources = new DamageSources();
    private long time, timeOfDay;
    private float rain, thunder;

    protected class_1937(class_269 scoreboard) { this.scoreboard = scoreboard; }

    /** True in the client's world. */
    public abstract boolean method_8608();
    public abstract List<? extends class_1657> method_18456();

    public MinecraftServer method_8503() { return null; }
    public class_269 method_8428() { return scoreboard; }
    public DamageSources method_48963() { return damageSources; }

    /**
     * A position never set reads as air, and nothing is loaded or generated as the game's chunks
     * would be.
     */
    public class_2680 method_8320(class_2338 pos) { return blocks.getOrDefault(pos, class_2246.field_10124.method_9564()); }

    /**
     * Flags are ignored and the call always reports success, whereas the game returns false for
     * out-of-range or unchanged blocks.
     */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (state.method_26215()) blocks.remove(pos);
        else blocks.put(pos, state);
        return true;
    }

    void forEachBlock(java.util.function.BiConsumer<class_2338, class_2680> action) { blocks.forEach(action); }

    /** The entities in the world, in the order they came. */
    protected List<class_1297> entities() { return entities; }

    public class_1297 method_8469(int id) {
        for (class_1297 entity : entities) if (entity.method_5628() == id) return entity;
        return null;
    }

    public class_1657 method_18470(UUID id) {
        for (class_1657 player : method_18456()) if (player.method_5667().equals(id)) return player;
        return null;
    }

    public long method_75260() { return time; }
    public long method_8532() { return timeOfDay; }
    public void method_29089(long time, long timeOfDay, boolean advance) { this.time = time; this.timeOfDay = timeOfDay; }
    public float method_8430(float delta) { return rain; }
    public void method_8519(float rain) { this.rain = rain; }
    public float method_8478(float delta) { return thunder; }
    public void method_8496(float thunder) { this.thunder = thunder; }
    /**
     * Bottom, top and sea level are fixed here, where the game takes them from the dimension.
     */
    public int method_31607() { return -64; }
    public int method_31600() { return 320; }
    public int method_8615() { return 63; }
}
