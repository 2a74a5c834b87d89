/*
 * Loads rank definitions and rank cosmetic items from the bundled rank-cosmetics.json and answers
 * entitlement questions about them. The static block fills the id maps and then publishes
 * read-only ALL and ITEMS lists, which keep file order. entitled combines an item's rank level
 * with a monthly rotation from month, so a monthly item is usable only when its month index equals
 * the current one. The moment constants and arrays map moment ids to feature numbers and to
 * minimum levels.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

/**
 * Rank perks and rank cosmetics loaded from the bundled data. Monthly access is
 * computed from the current collection month.
 */
public final class CosmeticRanks {
    /**
     * Feature numbers 26 to 32 follow the order of MOMENTS, so index i in that array is feature 26
     * + i.
     */
    public static final int DUO_EMOTES = 26;
    public static final int PET_INTERACTIONS = 27;
    public static final int LOBBY_ENTRY = 28;
    public static final int VICTORY_POSE = 29;
    public static final int ANIMATED_CARDS = 30;
    public static final int PARTY_PHOTO = 31;
    public static final int ASCEND_SIGNATURE = 32;
    private static final String[] MOMENTS = {"duo-emotes", "pet-interactions", "lobby-entry",
            "victory-pose", "animated-cards", "party-photo", "ascend-signature"};
    /**
     * Minimum level for each moment, aligned by index with MOMENTS.
     */
    private static final int[] MOMENT_MINIMUM = {1, 2, 3, 3, 4, 4, 5};

    /**
     * For example, "lobby-entry" is at index 2 and gives 28, LOBBY_ENTRY; an unknown id gives -1.
     */
    public static int momentFeature(String id) {
        for (int i = 0; i < MOMENTS.length; i++) if (MOMENTS[i].equals(id)) return DUO_EMOTES + i;
        return -1;
    }

    /**
     * Subtracts DUO_EMOTES to reach the array index: "lobby-entry" gives 28 - 26 = 2, so its
     * minimum is 3. Unknown ids give -1.
     */
    public static int momentMinimum(String id) {
        int feature = momentFeature(id);
        return feature < 0 ? -1 : MOMENT_MINIMUM[feature - DUO_EMOTES];
    }
    /**
     * One rank built from a JSON object; any missing field fails loading, because text and get are
     * used without checks.
     */
    public static final class Rank {
        public final String id, name, mark;
        public final int level, color, price, variants;
        private final Set<Integer> features;

        Rank(JsonObject object) {
            id = text(object, "id");
            name = text(object, "name");
            mark = text(object, "mark");
            level = object.get("level").getAsInt();
            // The hex colour gets a full alpha byte, so "ff8800" becomes 0xFFFF8800.
            color = 0xFF000000 | Integer.parseInt(text(object, "color"), 16);
            price = object.get("price30DaysCents").getAsInt();
            variants = object.get("variants").getAsInt();
            Set<Integer> values = new HashSet<Integer>();
            for (JsonElement feature : object.getAsJsonArray("features")) values.add(feature.getAsInt());
            features = Collections.unmodifiableSet(values);
        }

        public boolean has(int feature) { return features.contains(feature); }
    }

    /**
     * One rank cosmetic. monthly below zero marks a permanent item, otherwise it is the month
     * index in which the item can be collected. emote is -1 when the field is absent.
     */
    public static final class Item {
        public final String id, name, rank, slot;
        public final int level, variant, monthly, emote;

        Item(JsonObject object) {
            id = text(object, "id");
            name = text(object, "name");
            rank = text(object, "rank");
            slot = text(object, "slot");
            level = object.get("level").getAsInt();
            variant = object.get("variant").getAsInt();
            monthly = object.get("monthly").getAsInt();
            emote = object.has("emote") ? object.get("emote").getAsInt() : -1;
        }
    }

    public static final Map<Integer, String> FEATURES;
    public static final List<Rank> ALL;
    public static final List<Item> ITEMS;
    private static final Map<String, Rank> RANKS = new LinkedHashMap<String, Rank>();
    private static final Map<String, Item> BY_ID = new LinkedHashMap<String, Item>();

    static {
        try {
            Reader reader = new InputStreamReader(CosmeticRanks.class.getResourceAsStream(
                    "/assets/bwclient/cosmetics/rank-cosmetics.json"), "UTF-8");
            try {
                JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
                // A TreeMap keeps the features sorted by number rather than by file order.
                Map<Integer, String> features = new TreeMap<Integer, String>();
                for (Entry<String, JsonElement> feature : root.getAsJsonObject("features").entrySet())
                    features.put(Integer.parseInt(feature.getKey()), feature.getValue().getAsString());
                FEATURES = Collections.unmodifiableMap(features);
                for (JsonElement element : root.getAsJsonArray("ranks")) {
                    Rank rank = new Rank(element.getAsJsonObject());
                    // A repeated id replaces the earlier rank but keeps its first position in the
                    // map.
                    RANKS.put(rank.id, rank);
                }
                for (JsonElement element : root.getAsJsonArray("items")) {
                    Item item = new Item(element.getAsJsonObject());
                    BY_ID.put(item.id, item);
                }
            } finally { reader.close(); }
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
        // ALL and ITEMS are copied only after loading succeeded; a failure has already thrown, so
        // they are never left half-filled.
        ALL = Collections.unmodifiableList(new ArrayList<Rank>(RANKS.values()));
        ITEMS = Collections.unmodifiableList(new ArrayList<Item>(BY_ID.values()));
    }

    private CosmeticRanks() { }

    /**
     * Unlike the lenient helper in CosmeticPurchases, this one throws when the field is missing.
     */
    private static String text(JsonObject object, String name) {
        return object.get(name).getAsString();
    }

    public static Rank get(String id) { return RANKS.get(id); }

    public static Item item(String id) { return BY_ID.get(id); }

    /**
     * Only clips 68 to 73 are rank emotes, numbered 15 to 20; for example, 70 gives
     * "rank-emote-17". Other clips give null.
     */
    public static String emote(int clip) {
        return clip < 68 || clip > 73 ? null : "rank-emote-" + (clip - 53);
    }

    /** Items up to the rank's level; monthly items only during their collection month. */
    public static boolean entitled(Rank rank, Item item, long now) {
        return rank != null && item != null && item.level <= rank.level &&
                (item.monthly < 0 || item.monthly == month(now));
    }

    /**
     * Counts months since year zero in UTC and reduces them modulo MONTHS, so consecutive months
     * cycle through 0, 1 and 2. floorMod keeps the result within 0 to 2.
     */
    public static int month(long now) {
        YearMonth month = YearMonth.from(Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC));
        return Math.floorMod(month.getYear() * 12 + month.getMonthValue() - 1, MONTHS);
    }

    private static final int MONTHS = 3;

    /**
     * Lists a rank's items for one slot, monthly or permanent according to the flag, in file
     * order. rank must not be null.
     */
    public static List<Item> collection(Rank rank, String slot, boolean monthly) {
        List<Item> result = new ArrayList<Item>();
        for (Item item : ITEMS) if (item.rank.equals(rank.id) && item.slot.equals(slot) &&
                (monthly ? item.monthly >= 0 : item.monthly < 0)) result.add(item);
        return result;
    }
}
