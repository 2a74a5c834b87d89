package de.dranetor.client.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.world.WorldSettings;

/**
 * Maps HUD elements to the observed Bedwars phase (HUD context bitmask).
 *
 * The per-element visibility masks themselves live in {@link HudLayouts} (per layout,
 * sectioned); the legacy flat ``HudContext`` key is read for migration only.
 */
public final class HudContext {
    /**
     * Bits combine. DEFAULT covers all three phases but not FOCUS.
     */
    public static final int LOBBY = 1, GAME = 2, DEAD = 4, FOCUS = 8, DEFAULT = LOBBY | GAME | DEAD;

    /** While set, only elements marked for focus mode are visible. */
    public static boolean focus;

    private static final Map<String, Integer> masks = new HashMap<>();
    private static final Map<String, long[]> timing = new HashMap<>(); // {ema nanos, samples}
    private static final Map<String, Integer> errors = new HashMap<>();
    private static Supplier<String> load;
    private static Consumer<String> store;

    private HudContext() {
    }

    /** Links the legacy flat mask storage (used for migration). */
    public static void bind(Supplier<String> getter, Consumer<String> setter) {
        load = getter;
        store = setter;
    }

    /**
     * Reparses from scratch on every call. Without a bound getter, the map keeps its previous
     * contents.
     */
    private static void ensureLoaded() {
        if (load == null) return;
        masks.clear();
        String v = load.get();
        if (v == null) return;
        for (String part : v.split(";")) {
            int c = part.indexOf(':');
            // Entries without a key before ':' or with a non-numeric value are skipped.
            if (c > 0) try {
                masks.put(part.substring(0, c), Integer.parseInt(part.substring(c + 1)));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /** Visibility mask of an element in the active layout. */
    public static int mask(String id) {
        return HudLayouts.mask(id);
    }

    /** Source of a non-default mask for migration into the layout sections. */
    static int legacyMask(String id) {
        ensureLoaded();
        Integer m = masks.get(id);
        // Unknown ids report DEFAULT.
        return m == null ? DEFAULT : m;
    }

    public static void toggle(String id, int bit) {
        setMask(id, mask(id) ^ bit);
    }

    public static void setMask(String id, int m) {
        // The layout is updated first, then the legacy string is rewritten as "id:mask" pairs
        // joined by ';'. Masks equal to DEFAULT are omitted, so setting DEFAULT removes an entry.
        HudLayouts.setMask(id, m);
        ensureLoaded();
        masks.put(id, m);
        if (store != null) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> e : masks.entrySet()) if (e.getValue() != DEFAULT)
                sb.append(sb.length() == 0 ? "" : ";").append(e.getKey()).append(':').append(e.getValue());
            store.accept(sb.toString());
        }
    }

    public static int current(Minecraft mc) {
        // No player or no running game means LOBBY. A spectator or dead player means DEAD.
        if (mc.field_71439_g == null || !Bedwars.inGame(mc)) return LOBBY;
        boolean spec = mc.field_71442_b != null
                && mc.field_71442_b.func_178889_l() == WorldSettings.GameType.SPECTATOR;
        return (spec || mc.field_71439_g.field_70128_L) ? DEAD : GAME;
    }

    public static boolean visible(Minecraft mc, HudElement h) {
        return (!focus || HudLayouts.focus(h.id)) && HudLayouts.visible(h, current(mc));
    }

    /** Records one frame's render cost. */
    public static void recordTime(String id, long nanos) {
        long[] t = timing.get(id);
        if (t == null) {
            t = new long[2];
            timing.put(id, t);
        }
        // Moving average with weight 1/16, seeded by the first sample. Example: average 16000 and
        // new 32000 gives (240000 + 32000) / 16 = 17000.
        t[0] = t[1] == 0 ? nanos : (t[0] * 15 + nanos) / 16;
        t[1]++;
    }

    /** {id, average microseconds} pairs sorted descending by cost. */
    public static List<Object[]> costs() {
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<String, long[]> e : timing.entrySet())
            out.add(new Object[]{e.getKey(), e.getValue()[0] / 1000.0});
        Collections.sort(out, (a, b) -> Double.compare((Double) b[1], (Double) a[1]));
        return out;
    }

    /**
     * Counts a failing element; returns true exactly once, on its third failure.
     */
    public static boolean recordError(String id) {
        Integer n = errors.get(id);
        n = n == null ? 1 : n + 1;
        errors.put(id, n);
        // Only the count 3 returns true. Later failures keep counting but return false.
        return n == 3;
    }
}
