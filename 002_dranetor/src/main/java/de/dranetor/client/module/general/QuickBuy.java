/*
 * Holds the Bedwars Quick Buy catalog and layouts. Item entries and presets are loaded from
 * bundled JSON when the class initializes, and user layouts live in a JSON data file behind a
 * lazily created Store. Layouts can also be shared as text codes. A layout is always 21 slot ids,
 * each either null for an empty slot or a key of the item catalog. Presets, the data file and
 * codes all pass through the same slots() validation. Mode maps the current server to a per-mode
 * default layout, and Entry supplies titles, mode-dependent prices and matching against item
 * stacks.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.HudModes;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.item.Item;
import net.minecraft.item.ItemAxe;
import net.minecraft.item.ItemPickaxe;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;

/** Quick Buy item data, presets, saved layouts and compact layout codes. */
public final class QuickBuy {

    public static final int ROWS = 3, COLUMNS = 7, SLOTS = 21;
    private static final String PREFIX = "ASC-Q1-";
    private static final Map<String, Entry> ITEMS = new LinkedHashMap<>();
    private static final List<Preset> PRESETS = new ArrayList<>();
    private static Store instance;

    static {
        // Items must load before presets, because preset slot validation looks ids up in ITEMS;
        // the LinkedHashMap keeps the resource order for items().
        for (JsonElement e : resource("shop_items.json")) { Entry item = new Entry(e.getAsJsonObject()); ITEMS.put(item.id, item); }
        for (JsonElement e : resource("quickbuy_vorlagen.json")) PRESETS.add(new Preset(e.getAsJsonObject()));
    }

    /** Server mode keyed by the exact HUD mode and its Bedwars server token. */
    public enum Mode {
        SOLO("bw_solo", "BEDWARS_EIGHT_ONE"), DOUBLES("bw_doppel", "BEDWARS_EIGHT_TWO"),
        THREES("bw_3v3v3v3", "BEDWARS_FOUR_THREE"), FOURS("bw_4v4v4v4", "BEDWARS_FOUR_FOUR");
        final String hud, location;
        Mode(String h, String l) { hud = h; location = l; }
        public String title() { return HudModes.name(hud); }
        /**
         * An exact server token wins. A non-empty but unknown token yields null without trying the
         * HUD name, and only an empty token falls back to matching "bw_" plus the HUD name, so an
         * empty token with HUD "solo" gives SOLO.
         */
        static Mode detect(String location, String hud) { for (Mode mode : values()) if (mode.location.equals(location)) return mode; if (!location.isEmpty()) return null; for (Mode mode : values()) if (mode.hud.equals("bw_" + hud)) return mode; return null; }
    }

    public static final class Entry {
        /**
         * Removes a trailing duration such as " (45 seconds)" or " (45 Sekunden)" from potion
         * names before comparing.
         */
        private static final Pattern POTION_DURATION = Pattern.compile(" \\(\\d+ (seconds|Sekunden)\\)$");
        public final String id, category; private final String deName, en, icon, currency; private final int meta, smallPrice, teamPrice; private ItemStack iconStack;
        Entry(JsonObject o) {
            id = o.get("id").getAsString(); category = o.get("category").getAsString(); deName = o.get("de").getAsString(); en = o.get("en").getAsString();
            icon = o.get("icon").getAsString(); meta = o.has("meta") ? o.get("meta").getAsInt() : 0; currency = o.get("currency").getAsString();
            // teamPrice falls back to the base price when the resource omits it.
            smallPrice = o.get("price").getAsInt(); teamPrice = o.has("teamPrice") ? o.get("teamPrice").getAsInt() : smallPrice;
        }
        public String title() { return Lang.tr(deName, en); }
        /**
         * Threes and fours use the team price, while solo and doubles use the base price. Any
         * currency other than iron or gold is labelled as emeralds, singular only for a price of
         * 1, so in English 1 reads "1 emerald" and 4 reads "4 emeralds".
         */
        public String price(Mode mode) { int price = mode == Mode.THREES || mode == Mode.FOURS ? teamPrice : smallPrice; return price + " " + ("iron".equals(currency) ? Lang.tr("Eisen", "iron") : "gold".equals(currency) ? Lang.tr("Gold", "gold") : price == 1 ? Lang.tr("Smaragd", "emerald") : Lang.tr("Smaragde", "emeralds")); }
        /**
         * The stack is built on the first call and the same instance is returned afterwards.
         */
        public ItemStack icon() { if (iconStack == null) iconStack = new ItemStack(Item.func_111206_d(icon), 1, meta); return iconStack; }
        boolean matches(ItemStack stack) {
            if (stack == null) return false;
            Item item = stack.func_77973_b();
            // Axes and pickaxes match by item class, so any tier counts.
            if ("axe".equals(id)) return item instanceof ItemAxe;
            if ("pickaxe".equals(id)) return item instanceof ItemPickaxe;
            if (item != icon().func_77973_b()) return false;
            // Potions, bows and spawn eggs also need the display name to match, so the variant is
            // checked; all other items match on the item alone.
            if (!icon.equals("minecraft:potion") && !icon.equals("minecraft:bow") && !icon.equals("minecraft:spawn_egg")) return true;
            return matchesVariantName(stack.func_82833_r());
        }
        /**
         * Compares the unformatted display name with the English or German title.
         * Potion display names may append a duration, which is stripped first.
         */
        boolean matchesVariantName(String displayName) {
            String name = EnumChatFormatting.func_110646_a(displayName);
            if (icon.equals("minecraft:potion")) name = POTION_DURATION.matcher(name).replaceFirst("");
            return en.equalsIgnoreCase(name) || deName.equalsIgnoreCase(name);
        }
    }
    public static final class Preset {
        private final String deName, en; private final String[] slots;
        Preset(JsonObject o) { deName = o.get("de").getAsString(); en = o.get("en").getAsString(); slots = QuickBuy.slots(o.getAsJsonArray("slots")); }
        public String title() { return Lang.tr(deName, en); }
        public String[] layout() { return slots.clone(); }
    }
    public static final class Plan {
        public final String name; private final String[] slots;
        /**
         * The name is trimmed and must be 1 to 28 characters with no section sign or control
         * character, and there must be exactly SLOTS slots. The array is copied, so later changes
         * by the caller do not reach the plan.
         */
        public Plan(String name, String[] slots) { this.name = name.trim(); if (this.name.isEmpty() || this.name.length() > 28 || this.name.indexOf('§') >= 0 || this.name.chars().anyMatch(Character::isISOControl) || slots.length != SLOTS) throw new IllegalArgumentException("Invalid layout"); this.slots = slots.clone();
            for (String id : slots) if (id != null && !ITEMS.containsKey(id)) throw new IllegalArgumentException("Unknown item"); }
        public String[] layout() { return slots.clone(); }
        Entry itemAt(int index) { return QuickBuy.item(slots[index]); }
        /**
         * Empty slots are written as JSON null so that positions survive the round trip through
         * slots().
         */
        JsonObject json() { JsonObject o = new JsonObject(); o.addProperty("name", name); JsonArray a = new JsonArray(); for (String id : slots) if (id == null) a.add(JsonNull.INSTANCE); else a.add(new JsonPrimitive(id)); o.add("slots", a); return o; }
    }

    /**
     * Resources are read from the bundled quickbuy asset folder; an IOException becomes an
     * IllegalStateException naming the file, which fails class initialization.
     */
    private static JsonArray resource(String name) {
        try (InputStreamReader r = new InputStreamReader(QuickBuy.class.getResourceAsStream("/assets/bwclient/quickbuy/" + name), StandardCharsets.UTF_8)) { return new JsonParser().parse(r).getAsJsonArray(); }
        catch (IOException e) { throw new IllegalStateException(name, e); }
    }
    /**
     * Rejects arrays that are not exactly 21 long and any non-null element that is not a string id
     * in ITEMS; nulls become empty slots.
     */
    private static String[] slots(JsonArray a) { if (a.size() != SLOTS) throw new IllegalArgumentException("Invalid slot count"); String[] slots = new String[SLOTS]; for (int i = 0; i < SLOTS; i++) { JsonElement e = a.get(i); if (!e.isJsonNull()) { if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString() || !ITEMS.containsKey(e.getAsString())) throw new IllegalArgumentException("Unknown item"); slots[i] = e.getAsString(); } } return slots; }
    /**
     * The name must be a JSON string; the Plan constructor then enforces the length and character
     * rules.
     */
    static Plan plan(JsonObject o) { JsonElement n = o.get("name"); if (n == null || !n.isJsonPrimitive() || !n.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("Invalid layout name"); return new Plan(n.getAsString(), slots(o.getAsJsonArray("slots"))); }

    public static Entry item(String id) { return ITEMS.get(id); }
    public static List<Entry> items() { return new ArrayList<>(ITEMS.values()); }
    public static List<Preset> presets() { return Collections.unmodifiableList(PRESETS); }
    /**
     * A code is the prefix followed by unpadded URL-safe Base64 of the plan JSON, and decode
     * reverses it.
     */
    public static String code(Plan plan) { return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(plan.json().toString().getBytes(StandardCharsets.UTF_8)); }
    public static Plan decode(String text) {
        // Surrounding whitespace is ignored. Codes longer than 1024 characters or without the
        // prefix are rejected before decoding, and bad Base64, bad JSON or an invalid layout then
        // fails in the decoder, the parser or plan validation.
        text = text.trim(); if (!text.startsWith(PREFIX) || text.length() > 1024) throw new IllegalArgumentException("Invalid code");
        return plan(new JsonParser().parse(new String(Base64.getUrlDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8)).getAsJsonObject());
    }
    /**
     * Created from the quickbuy.json data file on the first call and reused afterwards.
     */
    public static Store store() { if (instance == null) instance = new Store(ClientConfig.dataFile("quickbuy.json")); return instance; }

    public static final class Store {
        private final File file; private final List<Plan> plans = new ArrayList<>(); private final Map<Mode, Integer> defaults = new EnumMap<>(Mode.class); private boolean unreadable;
        /**
         * A missing file gives an empty store. Plans collect in a temporary list and are kept only
         * if the whole file parses; on any error neither plans nor defaults are kept, and save
         * leaves the file as it is. Default indices outside the loaded list are dropped.
         */
        Store(File file) { this.file = file; if (!file.isFile()) return; try { JsonObject root = new JsonParser().parse(JsonFiles.read(file)).getAsJsonObject(); List<Plan> loaded = new ArrayList<>(); for (JsonElement e : root.getAsJsonArray("layouts")) loaded.add(plan(e.getAsJsonObject())); JsonObject d = root.getAsJsonObject("defaults"); for (Mode m : Mode.values()) if (d.has(m.name())) { int i = d.get(m.name()).getAsInt(); if (i >= 0 && i < loaded.size()) defaults.put(m, i); } plans.addAll(loaded); } catch (Exception e) { defaults.clear(); unreadable = true; BwLog.LOG.warn("Could not load Quick Buy plans", e); } }
        public List<Plan> layouts() { return Collections.unmodifiableList(plans); }
        /**
         * -1 means that mode has no default, which selected turns into null.
         */
        public int defaultIndex(Mode mode) { return defaults.getOrDefault(mode, -1); }
        public Plan selected(Mode mode) { int index = defaultIndex(mode); return index < 0 ? null : plans.get(index); }
        /**
         * True once any mode has a default.
         */
        public boolean active() { return !defaults.isEmpty(); }
        /**
         * Writes a changed copy first and replaces the in-memory plans and defaults only after the
         * atomic write succeeds, so a failed write leaves the store unchanged. A negative index
         * appends, any other index replaces that plan, and a null mode keeps the existing
         * defaults. For example, with two saved plans, save(-1, p, SOLO) stores p at index 2, sets
         * SOLO to 2 and returns 2.
         */
        public int save(int index, Plan plan, Mode mode) throws IOException {
            if (unreadable) throw new IOException("Quick Buy plans unreadable");
            List<Plan> copy = new ArrayList<>(plans); if (index < 0) { index = copy.size(); copy.add(plan); } else copy.set(index, plan);
            Map<Mode, Integer> chosen = new EnumMap<>(Mode.class); chosen.putAll(defaults); if (mode != null) chosen.put(mode, index);
            JsonObject root = new JsonObject(); JsonObject d = new JsonObject(); JsonArray a = new JsonArray(); for (Plan value : copy) a.add(value.json()); chosen.forEach((m, i) -> d.addProperty(m.name(), i)); root.add("layouts", a); root.add("defaults", d); JsonFiles.writeAtomic(file, root.toString()); plans.clear(); plans.addAll(copy); defaults.clear(); defaults.putAll(chosen); return index;
        }
    }
    private QuickBuy() {}
}
