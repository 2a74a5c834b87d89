/*
 * Builds, once at class initialisation, an id-keyed cosmetic catalogue from four sources in a
 * fixed order. The sources are the built-in list, a bundled tab-separated resource, the purchase
 * entries, and the rank items. A later source replaces an earlier item with the same id. The only
 * exception is the resource, which must not repeat any id already present, or loading fails.
 * Callers look items up by id. They also reduce a purchased-id list to one wearable per slot or
 * test whether a slot is used.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Catalogue of the shop cosmetics: the built-in items, the bundled collection,
 *  purchasable entries and rank items. */
public final class ShopItems {

    /** Cosmetics with their own built-in look. */
    enum NativeLook {
        NONE, MINI_ME, AURORA, EMBER, ORBIT, COMET_WINGS, SOLAR_HALO, PRISM_ORBIT,
        STAR_TRAIL, MOON_STEPS, CAPE_STARS, CAPE_FOREST, CAPE_SUN, COLLECTION_CAPE
    }

    /**
     * collection is empty for built-in and purchase entries, holds the last resource cell for
     * bundled items, and holds the rank for rank items.
     */
    public final String id, name, slot, model, collection;
    /**
     * -1 marks an item that is not an emote.
     */
    public final int emote;
    final NativeLook nativeLook;

    private ShopItems(String id, String name, String slot, String model, int emote) {
        this(id, name, slot, model, emote, NativeLook.NONE);
    }
    private ShopItems(String id, String name, String slot, NativeLook nativeLook) {
        this(id, name, slot, "", -1, nativeLook);
    }
    private ShopItems(String id, String name, String slot, String model, int emote, NativeLook nativeLook) {
        this(id, name, slot, model, emote, nativeLook, "");
    }
    private ShopItems(String id, String name, String slot, String model, int emote,
            NativeLook nativeLook, String collection) {
        this.id = id; this.name = name; this.slot = slot; this.model = model; this.emote = emote;
        this.nativeLook = nativeLook; this.collection = collection;
    }

    /**
     * Declared above BY_ID because static fields initialise in source order, and load() reads this
     * list.
     */
    private static final List<ShopItems> ORIGINAL = Arrays.asList(
        new ShopItems("energy-aura", "Energie-Aura", "aura", NativeLook.NONE),
        new ShopItems("lightning-aura", "Blitz-Aura", "aura", NativeLook.NONE),
        new ShopItems("flame-aura", "Flammen-Aura", "aura", NativeLook.NONE),
        new ShopItems("stardust-aura", "Sternenstaub-Aura", "aura", NativeLook.NONE),
        new ShopItems("frost-aura", "Frost-Aura", "aura", NativeLook.NONE),
        new ShopItems("hearts-aura", "Herzen-Aura", "aura", NativeLook.NONE),
        new ShopItems("ender-aura", "Ender-Aura", "aura", NativeLook.NONE),
        new ShopItems("blossom-aura", "Blüten-Aura", "aura", NativeLook.NONE),
        new ShopItems("soul-aura", "Seelen-Aura", "aura", NativeLook.NONE),
        new ShopItems("rainbow-aura", "Regenbogen-Aura", "aura", NativeLook.NONE),
        new ShopItems("rune-vortex-aura", "Runenwirbel-Aura", "aura", NativeLook.NONE),
        new ShopItems("meteor-aura", "Meteor-Aura", "aura", NativeLook.NONE),
        new ShopItems("orbit-wings", "Orbit-Flügel", "wings", "Atelier-Fluegel-Orbit", -1),
        new ShopItems("ascy-pilot", "Ascy Orbitpilot", "pets", "Atelier-Shop-Ascy-Orbitpilot", -1),
        new ShopItems("arrow-crown", "Pfeilkrone", "hats", "Atelier-Shop-Pfeilkrone", -1),
        new ShopItems("gg-emote", "Good Game", "emote", "", 12),
        new ShopItems("star-halo", "Starfall Halo", "halo", "Atelier-Halo-Starfall", -1),
        new ShopItems("ascy-moon", "Ascy Mondfreund", "pets", "Atelier-Shop-Ascy-Mondfreund", -1),
        new ShopItems("night-bandana", "Night Runner", "hats", "Atelier-Night-Runner", -1),
        new ShopItems("wave-emote", "Hey, du!", "emote", "", 13),
        new ShopItems("starlight-headset", "Starlight Headset", "hats", "Atelier-Hut-Kopfhoerer", -1),
        new ShopItems("aurora-frame", "Aurora-Rahmen", "badge", "", -1),
        new ShopItems("victory-emote", "Kleiner Triumph", "emote", "", 14),
        new ShopItems("cloudline-wings", "Cloudline-Flügel", "wings", "Atelier-Fluegel-Cloudline", -1),
        new ShopItems("mini-me", "Mini-Me", "pets", NativeLook.MINI_ME),
        new ShopItems("aurora-aura", "Aurora-Aura", "aura", NativeLook.AURORA),
        new ShopItems("ember-aura", "Glut-Aura", "aura", NativeLook.EMBER),
        new ShopItems("orbit-aura", "Sternenorbit-Aura", "aura", NativeLook.ORBIT),
        new ShopItems("comet-wings", "Kometenflügel", "wings", NativeLook.COMET_WINGS),
        new ShopItems("solar-halo", "Sonnenhalo", "halo", NativeLook.SOLAR_HALO),
        new ShopItems("prism-orbit", "Prismenorbit", "orbit", NativeLook.PRISM_ORBIT),
        new ShopItems("kitsune-mask", "Kitsune-Maske", "hats", "Atelier-Premium-Kitsune-Maske", -1),
        new ShopItems("mist-tail", "Nebelschweif", "tail", "Atelier-Premium-Nebelschweif", -1),
        new ShopItems("crystal-blade", "Kristallklinge", "backsword", "Atelier-Premium-Kristallklinge", -1),
        new ShopItems("star-trail", "Sternenspur", "trail", NativeLook.STAR_TRAIL),
        new ShopItems("moon-steps", "Mondabdrücke", "footprints", NativeLook.MOON_STEPS),
        new ShopItems("moon-lantern", "Mondlaterne", "pets", "Atelier-Premium-Mondlaterne", -1),
        new ShopItems("star-map-cape", "Sternenkarte-Cape", "capes", NativeLook.CAPE_STARS),
        new ShopItems("mistwood-cape", "Nebelwald-Cape", "capes", NativeLook.CAPE_FOREST),
        new ShopItems("suncrest-cape", "Sonnenwappen-Cape", "capes", NativeLook.CAPE_SUN)
    );

    private static final Map<String, ShopItems> BY_ID = load();

    /**
     * The LinkedHashMap keeps each id at its first insertion position even when a later source
     * replaces the value. ALL therefore lists built-ins first.
     */
    private static Map<String, ShopItems> load() {
        Map<String, ShopItems> result = new LinkedHashMap<>();
        for (ShopItems item : ORIGINAL) result.put(item.id, item);
        String path = "/assets/bwclient/cosmetics/shop-collection.tsv";
        try (InputStream in = ShopItems.class.getResourceAsStream(path)) {
            if (in == null) throw new IOException("Missing " + path);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // The limit -1 keeps trailing empty cells, so a row with an empty collection
                    // still yields five cells.
                    String[] cells = line.split("\\t", -1);
                    // Every row needs exactly five cells (id, name, slot, model, collection) and a
                    // lowercase id of letters, digits and hyphens. A blank line yields one cell
                    // and also fails.
                    if (cells.length != 5 || !cells[0].matches("[a-z0-9-]+") || result.containsKey(cells[0]))
                        throw new IOException("Invalid collection item: " + line);
                    // Cape rows ignore the model cell and use the shared collection cape look
                    // instead.
                    ShopItems item = cells[2].equals("capes")
                            ? new ShopItems(cells[0], cells[1], cells[2], "", -1, NativeLook.COLLECTION_CAPE, cells[4])
                            : new ShopItems(cells[0], cells[1], cells[2], cells[3], -1, NativeLook.NONE, cells[4]);
                    result.put(item.id, item);
                }
            }
        } catch (IOException error) {
            // Wrapped unchecked because this runs during static initialisation; the class then
            // fails to initialise and no catalogue is available.
            throw new IllegalStateException("Cannot load bundled shop collection", error);
        }
        // Purchase entries may overwrite built-in or bundled items of the same id; their emote
        // defaults to -1 when absent.
        for (JsonObject entry : CosmeticPurchases.entries()) {
            String id = CosmeticPurchases.text(entry, "id");
            result.put(id, new ShopItems(id, CosmeticPurchases.text(entry, "name"),
                    CosmeticPurchases.text(entry, "slot"), CosmeticPurchases.text(entry, "model"),
                    entry.has("emote") ? entry.get("emote").getAsInt() : -1));
        }
        // Rank items are applied last and so win over every other source for a shared id.
        for (CosmeticRanks.Item item : CosmeticRanks.ITEMS)
            result.put(item.id, new ShopItems(item.id, item.name, item.slot, "", item.emote, NativeLook.NONE, item.rank));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Must follow BY_ID so the map is already built; the order matches BY_ID's insertion order.
     */
    public static final List<ShopItems> ALL = Collections.unmodifiableList(new ArrayList<>(BY_ID.values()));

    public static ShopItems get(String id) { return BY_ID.get(id); }

    /** Aura effect index for this item, or -1 if it has none. */
    public int bodyAura() {
        // Only the ids listed here count as body auras. Any other id, including built-in auras
        // with a native look, returns -1.
        switch (id) {
            case "energy-aura": return 5;
            case "lightning-aura": return 6;
            case "flame-aura": return 7;
            case "stardust-aura": return 8;
            case "frost-aura": return 9;
            case "hearts-aura": return 10;
            case "ender-aura": return 11;
            case "blossom-aura": return 12;
            case "soul-aura": return 13;
            case "rainbow-aura": return 14;
            case "rune-vortex-aura": return 15;
            case "meteor-aura": return 16;
            case "saturn-aura": return 17;
            case "double-helix-aura": return 18;
            case "shield-aura": return 19;
            case "butterfly-aura": return 20;
            case "wave-aura": return 21;
            case "thunderstorm-aura": return 22;
            case "crystal-storm-aura": return 23;
            case "black-hole-aura": return 24;
            default: return -1;
        }
    }

    /** The Ascy pets that are no longer offered. */
    public boolean retiredAscy() { return id.equals("ascy-pilot") || id.equals("ascy-moon"); }

    /** Whether any of the given items occupies the given slot. */
    static boolean hasAttachment(Iterable<String> purchased, String slot) {
        // Ids missing from the catalogue are ignored; the loop stops at the first match.
        for (String id : purchased) {
            ShopItems item = get(id);
            if (item != null && item.slot.equals(slot)) return true;
        }
        return false;
    }

    /** Wearable items, one per slot; the last one listed for a slot wins. */
    public static List<String> equipment(Iterable<String> purchased) {
        // Putting an existing slot keeps that slot's position but swaps in the newer id. For
        // example, comet-wings, energy-aura and orbit-wings (assuming neither wing is legacy) give
        // just orbit-wings. The aura is dropped because bodyAura returns 5.
        Map<String, String> oneActivePerSlot = new LinkedHashMap<>();
        for (String id : purchased) {
            ShopItems item = get(id);
            // Emotes, body auras, legacy purchases and unknown ids are never returned as
            // equipment.
            if (item != null && item.emote < 0 && item.bodyAura() < 0
                    && !CosmeticPurchases.legacy(id))
                oneActivePerSlot.put(item.slot, id);
        }
        return Collections.unmodifiableList(new ArrayList<>(oneActivePerSlot.values()));
    }
}
