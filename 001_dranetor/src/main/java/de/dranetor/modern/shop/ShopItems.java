package de.dranetor.modern.shop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixed catalog of shop items with id lookup and normalisation of selections. An item with emote
 * >= 0 is an emote with an empty model; emote -1 marks a wearable that fills its slot, with a
 * model name that ShopVisuals prefixes with "studio/".
 */
public final class ShopItems {
    public final String id;
    public final String name;
    public final String slot;
    public final String model;
    public final int emote;

    private ShopItems(String id, String name, String slot, String model, int emote) {
        this.id = id;
        this.name = name;
        this.slot = slot;
        this.model = model;
        this.emote = emote;
    }

    public static final List<ShopItems> ALL = Collections.unmodifiableList(Arrays.asList(
            new ShopItems("orbit-wings", "Orbit-Flügel", "wings",
                    "Atelier-Fluegel-Orbit", -1),
            new ShopItems("ascy-pilot", "Ascy Orbitpilot", "pets",
                    "Atelier-Shop-Ascy-Orbitpilot", -1),
            new ShopItems("arrow-crown", "Pfeilkrone", "hats",
                    "Atelier-Shop-Pfeilkrone", -1),
            new ShopItems("gg-emote", "Good Game", "emote", "", 12),
            new ShopItems("star-halo", "Starfall Halo", "halo",
                    "Atelier-Halo-Starfall", -1),
            new ShopItems("ascy-moon", "Ascy Mondfreund", "pets",
                    "Atelier-Shop-Ascy-Mondfreund", -1),
            new ShopItems("night-bandana", "Night Runner", "hats",
                    "Atelier-Night-Runner", -1),
            new ShopItems("wave-emote", "Hey, du!", "emote", "", 13),
            new ShopItems("starlight-headset", "Starlight Headset", "hats",
                    "Atelier-Hut-Kopfhoerer", -1),
            new ShopItems("aurora-frame", "Aurora-Rahmen", "badge", "", -1),
            new ShopItems("victory-emote", "Kleiner Triumph", "emote", "", 14),
            new ShopItems("cloudline-wings", "Cloudline-Flügel", "wings",
                    "Atelier-Fluegel-Cloudline", -1)));

    /**
     * Linear search; returns null for unknown ids, including null.
     */
    public static ShopItems get(String id) {
        for (ShopItems item : ALL)
            if (item.id.equals(id))
                return item;
        return null;
    }

    /**
     * Keyed by slot in a LinkedHashMap: a later id replaces an earlier one in the same slot but
     * keeps the slot's first position. For example, [arrow-crown, orbit-wings, night-bandana]
     * gives [night-bandana, orbit-wings]. Unknown ids and emotes are dropped, and duplicates
     * collapse.
     */
    public static List<String> equipment(Iterable<String> ids) {
        Map<String, String> slots = new LinkedHashMap<>();
        for (String id : ids) {
            ShopItems item = get(id);
            if (item != null && item.emote < 0)
                slots.put(item.slot, id);
        }
        return Collections.unmodifiableList(new ArrayList<>(slots.values()));
    }
}
