/*
 * Defines the wardrobe's slots as immutable data built once at class load. slot() turns a list of
 * display names into variants, marks the listed capes as locked and derives each model key from a
 * prefix plus slug(name). MODELS is read from the bundled shared-catalog.json while the class
 * initialises, so a missing or unreadable file makes the first use of this class fail. Variant
 * names double as stored setting values, so code that compares or indexes them depends on their
 * spelling and order; the aura effects are one such user.
 */
package de.dranetor.modern.cosmetic;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The wardrobe's slots with their variants, the same cosmetics as the 1.8.9 part's modules (ids,
 * setting ids and variant names are shared, so looks travel between both parts), and the 3D
 * models of the Ascend atelier that the shared catalog lists.
 */
public final class CosmeticCatalog {
    /** A choice of a slot; model is the Blockbench model key, empty for effects drawn in code. */
    public record Variant(String name, boolean locked, String model) {}

    /** A slot: the module id, the setting id under it, its title, default variant and choices. */
    public record Slot(String id, String setting, String title, String initial, List<Variant> variants) {
        /**
         * Copies the variants into an unmodifiable list, so later changes to the builder's list do
         * not reach the slot; a null element throws.
         */
        public Slot { variants = List.copyOf(variants); }
        /** Unique per slot; also the key in outfit files. */
        public String key() { return id + "." + setting; }
    }

    /** Capes that a reward, a role or an own picture unlocks. */
    private static final Set<String> LOCKED_CAPES = Set.of("Saison-Cape (Ranked)", "Turnier-Champion", "Event-Cape",
        "Clan-Cape", "Wegbereiter", "Rollen-Cape", "Clutch-Meister", "Brückenbauer", "Tagessieger", "Gruselwoche", "Masters-Cape");

    /**
     * Slots and variants keep the order written here; the two aura slots share the id "aura" and
     * differ only by setting, so their keys are aura.style and aura.color.
     */
    public static final List<Slot> SLOTS = List.of(
        slot("capes", "design", "Capes", "Navy", "studio/Client-Cape-Capes-", "Navy", "Feuer", "Galaxie", "Bedwars",
            "Schwarz-Gold", "Regenbogen (animiert)", "Galaxie (animiert)", "Lava (animiert)", "Polarlicht (animiert)",
            "Drachenschuppen", "Kirschblüte", "Ozean (animiert)", "Gewitter (animiert)", "Ascend", "Saison-Cape (Ranked)",
            "Turnier-Champion", "Event-Cape", "Clan-Cape", "Wegbereiter", "Rollen-Cape", "Clutch-Meister", "Brückenbauer",
            "Tagessieger", "Gruselwoche", "Masters-Cape", "Eigenes Bild"),
        slot("wings", "style", "Flügel", "Engel", "studio/Atelier-Fluegel-", "Engel", "Drache", "Feuer", "Eis", "Schatten",
            "Gold", "Schmetterling", "Smaragd", "Fledermaus", "Phönix"),
        slot("trail", "type", "Partikel-Spur", "Funken", "", "Herzen", "Flammen", "Noten", "Magie", "Funken", "Regenbogen",
            "Schnee", "Wolken", "Smaragde", "Wasser", "Portal"),
        slot("orbit", "style", "Orbit", "Kristalle", "", "Kristalle", "Feuer", "Eis", "Regenbogen"),
        // Gold is the atelier halo; the others tint it with the accent or a running rainbow.
        new Slot("halo", "color", "Heiligenschein", "Gold", List.of(new Variant("Gold", false, "studio/Atelier-Halo-Gold"),
            new Variant("Akzent", false, ""), new Variant("Regenbogen", false, ""))),
        slot("aura", "style", "Auren", "Ring", "", "Ring", "Doppelring", "Sternenkreis", "Flammenkreis", "Runen", "Energie",
            "Blitze", "Flammen", "Sternenstaub", "Frost", "Herzen", "Ender", "Blüten", "Seelen", "Regenbogen", "Runenwirbel",
            "Meteore", "Saturn", "Doppelhelix", "Schutzschild", "Schmetterlinge", "Wellen", "Gewitter", "Kristallsturm",
            "Schwarzes Loch"),
        slot("aura", "color", "Aura-Farbe", "Stilfarbe", "", "Akzent", "Gold", "Eis", "Lila", "Rot", "Regenbogen", "Stilfarbe"),
        slot("footprints", "style", "Fußspuren", "Glühend", "", "Abdrücke", "Glühend", "Regenbogen", "Schnee"),
        slot("backsword", "style", "Rücken-Waffe", "Diamantschwert", "studio/Atelier-Ruecken-", "Diamantschwert",
            "Goldschwert", "Holzschwert", "Netherit-Klinge", "Leuchtklinge"),
        slot("tail", "style", "Schwanz", "Fuchs", "studio/Atelier-Schwanz-", "Fuchs", "Katze", "Drache", "Teufel", "Wolf",
            "Kitsune"),
        slot("hats", "hat", "Hüte", "Krone", "studio/Atelier-Hut-", "Krone", "Zylinder", "Partyhut", "Wikingerhelm",
            "Hexenhut", "Weihnachtsmütze", "Cowboyhut", "Katzenohren", "Hasenohren", "Teufelshörner", "Kopfhörer",
            "Froschmütze", "Sternenkrone", "Astronautenhelm"),
        slot("pets", "pet", "Begleiter", "Würfel-Bot", "studio/Atelier-Pet-", "Würfel-Bot", "Biene", "Geist", "Slime",
            "Feuerseele", "Enderauge", "Mini-Drache", "Pinguin"));

    /** The atelier models in the shared catalog's order. */
    public static final Collection<String> MODELS = models();

    private CosmeticCatalog() {}

    /**
     * An empty prefix gives every variant an empty model, meaning it is drawn in code; locking
     * applies only in the capes slot.
     */
    private static Slot slot(String id, String setting, String title, String initial, String prefix, String... names) {
        List<Variant> variants = new ArrayList<>();
        for (String name : names)
            variants.add(new Variant(name, id.equals("capes") && LOCKED_CAPES.contains(name), prefix.isEmpty() ? "" : prefix + slug(name)));
        return new Slot(id, setting, title, initial, variants);
    }

    /** Model name part of a display name: umlauts spelled out, spaces as dashes, other signs dropped. */
    private static String slug(String text) {
        // "Regenbogen (animiert)" becomes "Regenbogen-(animiert)" and then "Regenbogen-animiert",
        // and "Kirschblüte" becomes "Kirschbluete". The result holds only letters, digits and
        // dashes, the characters BlockbenchModel.load accepts.
        return text.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss").strip()
            .replaceAll("\\s+", "-").replaceAll("[^A-Za-z0-9-]", "");
    }

    private static Collection<String> models() {
        // requireNonNull turns a missing resource into an exception during class initialisation
        // instead of a silent empty list.
        try (InputStream input = CosmeticCatalog.class.getResourceAsStream("/assets/bwclient/cosmetics/shared-catalog.json")) {
            Set<String> out = new LinkedHashSet<>();
            // Each entry of the models array must be a string; the LinkedHashSet drops repeats and
            // keeps each name at its first position.
            for (JsonElement model : JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(input), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("models")) out.add(model.getAsString());
            // The returned list is unmodifiable.
            return List.copyOf(out);
        } catch (IOException e) {
            // Wraps the checked exception because a static initializer cannot throw it.
            throw new UncheckedIOException(e);
        }
    }
}
