package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.setting.TextSetting;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.client.event.RenderPlayerEvent;

/** Per-cosmetic placement values for the local and shared wardrobe avatar. */
public final class CosmeticPlacement {
    /** Compact persisted map: {@code {"key":[scale,x,y,z],...}}. */
    static final TextSetting SAVED = (TextSetting) new TextSetting("placements", "Cosmetic-Positionen", "{}")
            .maxLength(60000).hidden();

    /** Unchanged size and offset. */
    public static final Values DEFAULT = new Values(1D, 0D, 0D, 0D);

    /** Compact value accepted by both the local and shared wardrobe; out-of-range values are clamped. */
    public static final class Values {
        public final double size, x, y, z;
        public Values(double size, double x, double y, double z) {
            // Values out of range are clamped and non-finite ones fall back. Example: (2, -1, NaN,
            // .3) becomes (1.5, -.5, 0, .3).
            this.size = bounded(size, 0.5D, 1.5D, 1D);
            this.x = bounded(x, -0.5D, 0.5D, 0D);
            this.y = bounded(y, -0.5D, 0.5D, 0D);
            this.z = bounded(z, -0.5D, 0.5D, 0D);
        }
        /** Reads a UI component (0 scale, 1/2/3 x/y/z offset). */
        public double at(int component) {
            // Any component other than 0, 1 or 2 reads z.
            return component == 0 ? size : component == 1 ? x : component == 2 ? y : z;
        }
        public Values with(int c, double v) {
            // A component outside 0..3 returns an equal copy.
            return new Values(c == 0 ? v : size, c == 1 ? v : x, c == 2 ? v : y, c == 3 ? v : z);
        }
        public boolean normal() {
            // Exact comparison. save relies on it to drop entries that are back at the default.
            return size == 1D && x == 0D && y == 0D && z == 0D;
        }
        /** Serialises the values as [size, x, y, z]. */
        JsonArray json() {
            JsonArray array = new JsonArray();
            for (double v : new double[]{size, x, y, z}) array.add(new JsonPrimitive(v));
            return array;
        }
    }

    private static double bounded(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }

    private static final Set<String> ALLOWED = new HashSet<>();
    static {
        // Any failure reading or parsing the catalogue fails class initialisation, so a
        // half-filled ALLOWED is never used.
        try (Reader r = new InputStreamReader(CosmeticPlacement.class
                .getResourceAsStream("/assets/bwclient/cosmetics/shared-catalog.json"), "UTF-8")) {
            for (JsonElement id : new JsonParser().parse(r).getAsJsonObject()
                    .getAsJsonArray("placementKeys")) ALLOWED.add(id.getAsString());
            // Shop items with a negative emote value become supported keys in addition to the
            // catalogue keys.
            for (CosmeticRanks.Item item : CosmeticRanks.ITEMS) if (item.emote < 0) ALLOWED.add("shop:" + item.id);
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private static final ThreadLocal<Edit> EDIT = new ThreadLocal<>();
    /**
     * This is the saved text last parsed into local. load reparses only when the setting's text
     * differs from it.
     */
    private static String parsed;
    /** Preview value set for the current thread. */
    private static final class Edit { final String key; final Values value;
        Edit(String key, Values value) { this.key = key; this.value = value; } }
    private static Map<String, Values> local = Collections.emptyMap();

    /** Accepts only supported keys with four in-range numbers; other entries are ignored. */
    static Map<String, Values> parse(JsonElement value, int maximum) {
        Map<String, Values> out = new LinkedHashMap<>();
        if (value == null || !value.isJsonObject()) return out;
        for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
            // The maximum counts accepted entries. Later entries in the object are not read at
            // all.
            if (out.size() >= maximum) break;
            if (!supported(e.getKey()) || !e.getValue().isJsonArray()) continue;
            JsonArray a = e.getValue().getAsJsonArray(); if (a.size() != 4) continue;
            double[] v = new double[4]; boolean ok = true;
            for (int i = 0; i < 4; i++) {
                JsonElement n = a.get(i);
                // JSON strings are rejected even when they hold a number.
                if (!n.isJsonPrimitive() || !n.getAsJsonPrimitive().isNumber()) { ok = false; break; }
                v[i] = n.getAsDouble();
                // parse rejects an out-of-range entry instead of clamping it, unlike the Values
                // constructor.
                if (!Double.isFinite(v[i]) || v[i] < (i == 0 ? 0.5D : -0.5D) || v[i] > (i == 0 ? 1.5D : 0.5D)) { ok = false; break; }
            }
            if (ok) out.put(e.getKey(), new Values(v[0], v[1], v[2], v[3]));
        }
        return Collections.unmodifiableMap(out);
    }
    private static void load() { if (!SAVED.get().equals(parsed)) { parsed = SAVED.get();
        // On malformed text the map stays empty until the saved text changes, because parsed is
        // already updated.
        try { local = parse(new JsonParser().parse(parsed), 512); } catch (RuntimeException ex) { local = Collections.emptyMap(); } } }

    /** Returns true for a key listed in the catalogue or naming a non-emote shop item. */
    public static boolean supported(String key) { return key != null && ALLOWED.contains(key); }
    /** Returns the base placement key for a wardrobe slot, or an empty string when no slot matches. */
    public static String baseKey(String slot) {
        // A slot titled "Aura-Farbe" is skipped, but another slot with the same moduleId can still
        // match.
        for (Wardrobe.Slot s : Wardrobe.slots())
            if (s.moduleId.equals(slot) && !s.title.equals("Aura-Farbe"))
                return "base:" + slot + ":" + CosmeticView.text(s.mode(), s.mode().get());
        return "";
    }
    public static String shopKey(String id) { return "shop:" + id; }

    public static String modelKey(String model) { return "model:" + model; }
    static String modelPlacementKey(String model) {
        // The first active shop item using the model wins. Without one, the plain model key is
        // used.
        for (String id : ShopCosmetics.active()) if (model.equals(ShopItems.get(id).model)) return shopKey(id);
        return modelKey(model);
    }
    static String modelPlacementSlot(String model) {
        for (String id : ShopCosmetics.active()) if (model.equals(ShopItems.get(id).model)) return ShopItems.get(id).slot;
        return "model";
    }
    public static Values local(String key) { load(); Values v = local.get(key); return v == null ? DEFAULT : v; }
    /** Thumbnails use the default; otherwise a peer's shared look, then the active preview, then the saved value. */

    public static Values current(String key) { return value(key); }
    static Values value(String key) {
        if (WardrobePreview.thumbnail()) return DEFAULT;
        SharedLook peer = CosmeticView.current();
        // For a peer, a missing key gives the default rather than the local saved value.
        if (peer != null) { Values v = peer.placements.get(key); return v == null ? DEFAULT : v; }
        Edit edit = EDIT.get(); if (edit != null && edit.key.equals(key)) return edit.value;
        return local(key);
    }
    public static void save(String key, Values value) { if (!supported(key)) return;
        // Starts from the freshly loaded map so the write includes the latest saved text.
        load(); Map<String, Values> next = new LinkedHashMap<>(local);
        if (value.normal()) next.remove(key); else next.put(key, value);
        JsonObject object = new JsonObject(); for (Map.Entry<String, Values> e : next.entrySet()) object.add(e.getKey(), e.getValue().json());
        // The config is persisted first, then shared state is told of the change.
        SAVED.set(object.toString()); ClientConfig.save(); SharedCosmetics.changed(); }

    /** Saved placements of the selected slots, active shop items and custom models, at most 32. */
    static JsonObject shared() {
        JsonObject out = new JsonObject(); load(); Set<String> keys = new LinkedHashSet<>();
        for (Wardrobe.Slot slot : Wardrobe.slots()) if (slot.selected() >= 0) keys.add(baseKey(slot.moduleId));
        for (String id : ShopCosmetics.active()) keys.add(shopKey(id));
        for (String model : CustomCosmetics.activeNames()) keys.add(modelKey(model));
        // Keys keep insertion order: base slots, then shop items, then models. Only keys with
        // saved values count toward the 32.
        for (String key : keys) { Values v = local.get(key); if (v != null && out.entrySet().size() < 32) out.add(key, v.json()); }
        return out;
    }

    public static final class Scope implements AutoCloseable {
        /**
         * This is a field initialiser, so it runs before the constructor body replaces EDIT.
         * Nested scopes therefore restore the outer preview when closed.
         */
        private final Edit previous = EDIT.get();
        private Scope(String key, Values v) { EDIT.set(new Edit(key, v)); }
        @Override public void close() { if (previous == null) EDIT.remove(); else EDIT.set(previous); }
    }
    static boolean editing(String key) { Edit edit = EDIT.get(); return edit != null && edit.key.equals(key); }
    /** Previews a value for the key until the returned scope is closed. */
    public static Scope preview(String key, Values value) { return new Scope(key, value); }

    /** Applies the body-relative placement for a key; does nothing for the default placement. */
    static void apply(RenderPlayerEvent e, String key, String slot) { Values v = value(key);
        if (v.normal()) return;
        float body = CosmeticModules.lerp(e.entityPlayer.field_70760_ar, e.entityPlayer.field_70761_aq, e.partialRenderTick);
        // These steps are undone in reverse after transform, so the placement is applied in the
        // body's frame about the player position.
        GlStateManager.func_179137_b(e.x, e.y, e.z); GlStateManager.func_179114_b(-body, 0, 1, 0);
        // Pivot height of each slot above the feet.
        double h = slot.equals("hats") ? 1.9D : slot.equals("halo") ? 2.1D : slot.equals("pets") ? 1.65D
            : slot.equals("aura") ? 0D : slot.equals("tail") ? 0.85D : 1.2D;
        // The pivot stays fixed under scaling. Example: a hat pivot of 1.9 at size 1.5 still meets
        // the head at 1.9, plus y.
        transform(v, 0D, h, 0D); GlStateManager.func_179114_b(body, 0, 1, 0); GlStateManager.func_179137_b(-e.x, -e.y, -e.z); }

    /** Scales about an explicit pivot; the world offset then moves the geometry without changing it. */
    static void transform(Values v, double px, double py, double pz) {
        // The pivot p maps to p plus the offset. Example: size .5, pivot 1.9, and a point at 2.1
        // land at 2.0 before the offset.
        GlStateManager.func_179137_b(v.x + px, v.y + py, v.z + pz);
        GlStateManager.func_179139_a(v.size, v.size, v.size); GlStateManager.func_179137_b(-px, -py, -pz); }

    /** Rotates the avatar-local horizontal offset by yaw and returns its world X part. */
    static double worldX(Values v, double yaw) {
        // Example: x .2, z 0 at yaw 90 gives worldX about 0 and worldZ .2.
        double r = Math.toRadians(yaw); return Math.cos(r) * v.x - Math.sin(r) * v.z; }

    /** Rotates the avatar-local horizontal offset by yaw and returns its world Z part. */
    static double worldZ(Values v, double yaw) {
        double r = Math.toRadians(yaw); return Math.sin(r) * v.x + Math.cos(r) * v.z; }
}
