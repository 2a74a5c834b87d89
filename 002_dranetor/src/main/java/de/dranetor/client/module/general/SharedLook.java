/*
 * Builds one player's shared appearance from untrusted JSON, keeping only values that pass type,
 * range and catalog checks. The catalog is read once from a bundled resource into SCHEMA and
 * decides which settings, models and reward values are accepted; anything invalid is dropped or
 * replaced by a fallback, never thrown. The constructor fills immutable maps and lists, capes as
 * hashes or a reward id, and placed decals, and the helpers at the end do the defensive JSON
 * access. Callers then read the result through reward, enabled, choice and ascyPose.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.ascy.AscyPose;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Vec3;

/** Validated shared appearance of one player, checked against the bundled catalog. */
final class SharedLook {

    static final class Decal {
        final Sprays.Spray spray; final String asset;
        Decal(Sprays.Spray s, String a) { spray = s; asset = a; }
    }

    final Map<String, Object> settings;
    final Map<String, Integer> colors;
    final Map<String, CosmeticPlacement.Values> placements;
    final List<String> models, shop; final Map<String, String> rewards; final JsonObject ascy;
    final List<String> capeFrames; final String capeReward; final String signature;
    final int accent, accent2; final RankAppearance.Profile rankStyle; final Decal[] decals;

    /**
     * Loaded at class initialisation; a missing or unparsable catalog raises
     * ExceptionInInitializerError, so the class cannot be used at all.
     */
    private static final JsonObject SCHEMA;
    static {
        try (Reader r = new InputStreamReader(SharedLook.class.getResourceAsStream(
                "/assets/bwclient/cosmetics/shared-catalog.json"), "UTF-8")) {
            SCHEMA = new JsonParser().parse(r).getAsJsonObject();
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    SharedLook(JsonObject input) {
        rankStyle = RankAppearance.remote(object(input, "rankStyle"));
        List<String> selected = new ArrayList<String>();
        // Keeps at most the first 12 string entries in order, before ShopItems.equipment gets
        // them.
        for (JsonElement item : array(input, "shop")) if (selected.size() < 12 && item.isJsonPrimitive()
                && item.getAsJsonPrimitive().isString()) selected.add(item.getAsString());
        shop = ShopItems.equipment(selected);
        placements = CosmeticPlacement.parse(input.get("placements"), 32);
        // The whole input JSON serialised as a string.
        signature = input.toString();
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        JsonObject incoming = object(input, "settings");
        JsonObject specs = SCHEMA.getAsJsonObject("settings");
        // Only keys listed in the catalog are read, so unknown incoming keys are ignored, and a
        // value of the wrong type or out of range is left out instead of defaulted.
        for (Map.Entry<String, JsonElement> e : specs.entrySet()) {
            String key = e.getKey();
            JsonObject spec = e.getValue().getAsJsonObject();
            JsonElement value = incoming.get(key);
            if (value == null || !value.isJsonPrimitive()) continue;
            JsonPrimitive p = value.getAsJsonPrimitive();
            String type = spec.get("type").getAsString();
            if ("boolean".equals(type) && p.isBoolean()) values.put(key, p.getAsBoolean());
            if ("enum".equals(type) && p.isString() && contains(spec.getAsJsonArray("values"), p.getAsString()))
                values.put(key, p.getAsString());
            if ("number".equals(type) && p.isNumber()) {
                // Numbers are stored as Double and must be finite and within the spec's inclusive
                // min and max.
                double n = p.getAsDouble();
                if (Double.isFinite(n) && n >= spec.get("min").getAsDouble()
                        && n <= spec.get("max").getAsDouble()) values.put(key, n);
            }
        }
        // Accepted outside the catalog's settings schema.
        JsonElement enabled = incoming.get("customcosmetics.enabledState");
        if (enabled != null && enabled.isJsonPrimitive() && enabled.getAsJsonPrimitive().isBoolean())
            values.put("customcosmetics.enabledState", enabled.getAsBoolean());
        settings = Collections.unmodifiableMap(values);

        Map<String, Integer> cc = new HashMap<String, Integer>();
        JsonObject col = object(input, "colors");
        for (String key : new String[]{"wings", "tail", "orbit", "capes", "hats", "halo", "pets", "aura",
                "trail", "backsword", "footprints", "customcosmetics", "killfx", "swords"})
            if (col.has(key)) { int v = integer(col, key, -1, -1, 0xFFFFFF); if (v >= 0) cc.put(key, v); }
        colors = Collections.unmodifiableMap(cc);

        // Up to 8 catalog-listed model names in input order; duplicates are not removed.
        List<String> ms = new ArrayList<String>();
        for (JsonElement e : array(input, "models"))
            if (ms.size() < 8 && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                    && contains(SCHEMA.getAsJsonArray("models"), e.getAsString())) ms.add(e.getAsString());
        models = Collections.unmodifiableList(ms);

        Map<String, String> rr = new HashMap<String, String>();
        JsonObject rew = object(input, "rewards");
        JsonObject allowed = SCHEMA.getAsJsonObject("rewards");
        // Only these fixed slots are read, and each value must appear in the catalog's list for
        // that slot.
        for (String key : new String[]{"cape", "ascy_hut", "ascy_ring", "ascy_mond", "ascy_antenne",
                "ascy_skin", "ascy_spur", "effekt_kill", "effekt_final", "effekt_bett", "sieg_feier"}) {
            JsonElement e = rew.get(key);
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && allowed.has(key)
                    && contains(allowed.getAsJsonArray(key), e.getAsString())) rr.put(key, e.getAsString());
        }
        rewards = Collections.unmodifiableMap(rr);

        // Colours must be whole numbers from 0 to 0xFFFFFF, otherwise the given default is used.
        accent = integer(input, "accent", 0x9ED9E5, 0, 0xFFFFFF);
        accent2 = integer(input, "accent2", 0xAAC4ED, 0, 0xFFFFFF);
        // Kept raw here and range-checked field by field in ascyPose.
        ascy = object(input, "ascy");
        List<String> frames = new ArrayList<String>();
        for (JsonElement e : array(object(input, "cape"), "frames"))
            if (frames.size() < 8 && e.isJsonPrimitive() && e.getAsString().matches("[a-f0-9]{64}"))
                frames.add(e.getAsString());
        capeFrames = Collections.unmodifiableList(frames);
        // Empty string when no valid cape reward was sent, which SharedImages.cape reads as no
        // reward.
        capeReward = rewards.containsKey("cape") ? rewards.get("cape") : "";

        List<Decal> ds = new ArrayList<Decal>();
        for (JsonElement item : array(input, "decals")) {
            // Checked before each item, so at most 30 decals are accepted no matter how many
            // entries are invalid.
            if (ds.size() >= 30) break; // quota before constructing validated values
            if (!item.isJsonObject()) continue;
            JsonObject d = item.getAsJsonObject();
            // Integer.MIN_VALUE marks a missing or invalid coordinate because -1 lies inside the
            // allowed range.
            int bx = integer(d, "bx", Integer.MIN_VALUE, -30_000_000, 30_000_000);
            int by = integer(d, "by", -1, 0, 255);
            int bz = integer(d, "bz", Integer.MIN_VALUE, -30_000_000, 30_000_000);
            int face = integer(d, "face", -1, 0, 5);
            // -1 means the decal names an uploaded asset by hash instead of one of the image
            // indexes 0 to 7.
            int image = integer(d, "image", -1, -1, 7);
            if (bx == Integer.MIN_VALUE || bz == Integer.MIN_VALUE || by < 0 || face < 0) continue;
            try {
                double x = d.get("x").getAsDouble(), y = d.get("y").getAsDouble(), z = d.get("z").getAsDouble(),
                        size = d.get("size").getAsDouble(), yaw = d.get("yaw").getAsDouble();
                // Each axis must lie within 1.01 of the block centre: with bx = 10, x = 11.4 is
                // 0.9 away and passes, x = 11.6 is 1.1 away and is rejected.
                if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Double.isFinite(size)
                    && Double.isFinite(yaw) && !(Math.abs(x - bx - .5) > 1.01) && !(Math.abs(y - by - .5) > 1.01)
                    && !(Math.abs(z - bz - .5) > 1.01) && !(size < .5) && !(size > 3) && !(Math.abs(yaw) > 3600)) {
                    // A missing x, y, z, size or yaw, or a non-primitive asset, throws inside this
                    // try and only that decal is skipped.
                    String asset = image < 0 && d.has("asset") ? d.get("asset").getAsString() : "";
                    if (image < 0 && !asset.matches("[a-f0-9]{64}")) continue;
                    // face is already limited to 0..5, the six indexes of EnumFacing.values().
                    ds.add(new Decal(new Sprays.Spray(new Vec3(x, y, z), EnumFacing.values()[face],
                            new BlockPos(bx, by, bz), image, (float) yaw, size), asset));
                }
            } catch (RuntimeException ignored) { }
        }
        decals = ds.toArray(new Decal[ds.size()]);
    }

    /**
     * Returns an empty string for a slot with no accepted reward.
     */
    String reward(String slot) { String v = rewards.get(slot); return v == null ? "" : v; }
    /**
     * True only when the stored value is Boolean true; a missing key counts as off.
     */
    boolean enabled(String module) { return Boolean.TRUE.equals(settings.get(module + ".enabledState")); }
    int choice(String key, String[] choices) {
        Object v = settings.get(key);
        // Falls back to index 0 when the setting is missing, not a string or not among the
        // choices.
        for (int i = 0; i < choices.length; i++) if (choices[i].equals(v)) return i;
        return 0;
    }

    /**
     * Overwrites the pose with the shared values, clamping each ascy field to its range with a
     * fixed default, for example stage 3 within 1 to 5.
     */
    void ascyPose(AscyPose p) {
        p.progressConstellation = 0;
        p.shared = true; p.sharedPath = integer(ascy, "path", 0, 0, 3); p.sharedCosmos = bool(ascy, "cosmos");
        p.sharedOld = bool(ascy, "old"); p.sharedFriday = bool(ascy, "friday");
        p.stage = integer(ascy, "stage", 3, 1, 5); p.head = integer(ascy, "head", 0, 0, 4);
        p.moonSkin = integer(ascy, "moonSkin", 0, 0, 3); p.ringSkin = integer(ascy, "ringSkin", 0, 0, 2);
        p.progressRing = integer(ascy, "progressRing", 0, 0, 32);
        p.progressHat = integer(ascy, "progressHat", 0, 0, 32);
        p.progressTrail = integer(ascy, "progressTrail", 0, 0, 32); p.ascyStars = integer(ascy, "stars", 0, 0, 12);
        p.trail = integer(ascy, "trail", 0, 0, 1); p.prestigeAura = bool(ascy, "aura");
        p.rHut = reward("ascy_hut"); p.rRing = reward("ascy_ring"); p.rMond = reward("ascy_mond");
        p.rAntenne = reward("ascy_antenne"); p.rSkin = reward("ascy_skin"); p.rSpur = reward("ascy_spur");
    }

    static boolean contains(JsonArray a, String value) {
        if (a == null) return false;
        // Compares the string form of primitive entries only; a null array counts as not
        // containing the value.
        for (JsonElement e : a) if (e.isJsonPrimitive() && value.equals(e.getAsString())) return true;
        return false;
    }
    static JsonObject object(JsonObject o, String key) {
        // Returns a fresh empty object when the key is missing or not an object, so callers can
        // chain reads without null checks.
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }
    static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }
    static int integer(JsonObject o, String key, int fallback, int min, int max) {
        try {
            JsonPrimitive p = o.getAsJsonPrimitive(key);
            if (p == null || !p.isNumber()) return fallback;
            double n = p.getAsDouble();
            // Only whole numbers inside the range pass: 2.0 gives 2, while 2.5 or a value past max
            // gives the fallback; a non-primitive value throws and is caught the same way.
            return Double.isFinite(n) && n == Math.rint(n) && n >= min && n <= max ? (int) n : fallback;
        } catch (RuntimeException ex) { return fallback; }
    }
    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Only a real JSON true counts; strings such as "true" give false.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }
}
