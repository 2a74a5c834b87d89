/*
 * Describes eleven training islands, each with German and English texts and three featured
 * stations, and turns that data into world coordinates. Every non-temple island also carries a hub
 * height and depth plus four area triples. Every position method starts from centre, which puts
 * the hall at the hub and each other category at its stored triple; station, arrival, directory,
 * gate and returnPad then shift from that point by fixed amounts. The temple is handled apart: its
 * area centres, stations and directories come from the category and station objects. named maps a
 * stored key back to an island.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.util.BlockPos;

public enum IslandVariant {

    /**
     * Only hubY and hubZ follow the focus keys here, so the temple has no area triples.
     */
    TEMPLE("tempel", "Tempelinsel", "Temple island",
            "Die klassische Halle mit vier Toren",
            "The classic hall with four gates",
            "Tempel", "Temple", "Grundlagen", "Basics",
            "erste", "straight", "kampf", 100, 5),

    /**
     * After the focus keys come hubY, hubZ, then four (x offset, y, z) triples; here the third
     * area sits at (1536 - 35, 94, 32).
     */
    SHAFT("schacht", "Schacht Null", "Shaft Zero",
            "Industrieschacht mit vier Tiefen",
            "An industrial shaft on four levels",
            "Schacht", "Shaft", "Höhenwechsel", "Elevation",
            "tower", "ladderup", "descent", 131, -65,
            -36, 119, -34, 34, 108, -10, -35, 94, 32, 34, 82, 54),

    NAUTILUS("nautilus", "Druckstation Nautilus", "Nautilus pressure station",
            "Glaskammern und Druckröhren",
            "Glass chambers and pressure tubes",
            "Nautilus", "Nautilus", "Wasser & Perlen", "Water & pearls",
            "mlg", "waterclutch", "pearlclutch", 105, -56,
            -68, 101, -7, -23, 96, 26, 24, 102, -5, 71, 105, 26),

    DRAGON("drache", "Der Drachenkamm", "The Dragon Ridge",
            "Ein Weg vom Schädel zu den Rippen",
            "A path from the skull to the ribs",
            "Drachen", "Dragon", "Rückstoß", "Knockback",
            "fm2", "kbtrainer", "kbclutch", 107, -59,
            -61, 105, -22, -19, 109, 27, 26, 113, -15, 68, 110, 31),

    CHESS("schach", "Das begehbare Schachbrett", "The Walkable Chessboard",
            "Vier Ecken zwischen großen Figuren",
            "Four corners among giant chess pieces",
            "Schachbrett", "Chessboard", "Taktikduelle", "Tactical duels",
            "of6", "of5", "of2", 100, -4, -36,
            100, -39, 36, 100, -39, -36, 100, 39, 36, 100, 39),

    GROTTO("grotte", "Glühpilz-Grotte", "Glowcap Grotto",
            "Pilzpfade und Höhlenterrassen",
            "Mushroom paths and cavern terraces",
            "Grotte", "Grotto", "Kantenrettung", "Edge clutches",
            "sideclutch", "wallclutch", "ladderclutch", 112, -67,
            -32, 109, -31, 35, 94, -5, -35, 119, 28, 31, 105, 55),

    HOURGLASS("sanduhr", "Die Sanduhr", "The Hourglass",
            "Zwei Glaskammern und eine Außentreppe",
            "Two glass chambers and an outer stair",
            "Sanduhr", "Hourglass", "Reaktion & Tempo", "Reaction & speed",
            "reactbuild", "wechsel", "speedclutch", 73, -67,
            -26, 79, -23, 29, 91, 10, -29, 122, 17, 27, 146, 48),

    CIRCUIT("platine", "Leiterplatte", "Circuit Board",
            "Leiterbahnen führen zu den Übungen",
            "Circuit traces lead to the drills",
            "Leiterplatte", "Circuit", "Präzision", "Precision",
            "precision", "ziele", "bow", 100, -65,
            -50, 100, -25, 47, 100, -21, -46, 100, 34, 49, 100, 39),

    STUDIO("studio", "Studio nach Drehschluss", "Studio After Hours",
            "Bühne, Laufstege und Kulissen",
            "Stage, catwalks and backstage sets",
            "Studio", "Studio", "Freies Training", "Free practice",
            "editor", "sparring", "simulator", 100, -64,
            -32, 100, -26, 34, 115, -20, -32, 114, 26, 34, 101, 29),

    ROOFS("daecher", "Häuser über den Gleisen", "Rooftops Above the Tracks",
            "Ein Viertel mit Dächern und Feuertreppen",
            "A district with rooftops and fire escapes",
            "Dächer", "Rooftops", "Parkour", "Parkour",
            "slalom", "jumparound", "wallrun", 129, -68,
            -33, 119, -28, 32, 129, -14, -36, 110, 29, 35, 115, 49),

    ORBIT("orbit", "Würfel im Orbit", "Cubes in Orbit",
            "Schwebende Würfel mit Stegen",
            "Floating cubes linked by catwalks",
            "Orbit", "Orbit", "Void-Strecken", "Void courses",
            "aufwaermen", "cornerbuild", "parkour", 91, -80,
            -40, 97, -42, 10, 117, -8, -21, 132, 35, 49, 148, 67);

    /**
     * named matches this exactly, so if two islands shared a key only the earlier one could be
     * found.
     */
    final String key;

    private final String titleDe;

    private final String titleEn;

    private final String infoDe;

    private final String infoEn;

    private final String shortDe;

    private final String shortEn;

    private final String focusDe;

    private final String focusEn;

    /**
     * Keeps the three keys in the order passed, which is also the order focusStations returns.
     */
    private final List<String> focusKeys;

    /**
     * Origin of all area offsets: SHAFT (ordinal 1) lands at 1536 and ORBIT (ordinal 10) at 6144,
     * so strips are 512 blocks apart.
     */
    final int baseX;

    final int hubY;

    final int hubZ;

    // Area centres as (x offset from baseX, y, z) triples, one per non-hall category
    private final int[] areas;

    /**
     * The areas array is stored without copying and read by index, so a non-temple island needs
     * twelve values or centre runs past its end.
     */
    IslandVariant(String key, String titleDe, String titleEn, String infoDe, String infoEn, String shortDe,
            String shortEn, String focusDe, String focusEn, String firstFocus, String secondFocus, String thirdFocus,
            int hubY, int hubZ, int... areas) {
        this.key = key;
        this.titleDe = titleDe;
        this.titleEn = titleEn;
        this.infoDe = infoDe;
        this.infoEn = infoEn;
        this.shortDe = shortDe;
        this.shortEn = shortEn;
        this.focusDe = focusDe;
        this.focusEn = focusEn;
        this.focusKeys = Arrays.asList(firstFocus, secondFocus, thirdFocus);
        // The temple sits at the origin; every other island gets its own strip along X
        this.baseX = ordinal() == 0 ? 0 : 1024 + ordinal() * 512;
        this.hubY = hubY;
        this.hubZ = hubZ;
        this.areas = areas;
    }

    /**
     * Lang.english() is read on every call, so the text follows the language current at that
     * moment, not at construction.
     */
    public String title() {
        return Lang.english() ? titleEn : titleDe;
    }

    public String description() {
        return Lang.english() ? infoEn : infoDe;
    }

    String shortTitle() {
        return Lang.english() ? shortEn : shortDe;
    }

    String focusTitle() {
        return Lang.english() ? focusEn : focusDe;
    }

    boolean features(TrainingPlatforms.Ex station) {
        return this.focusKeys.contains(station.key);
    }

    /**
     * The menu station's marker shows on every island, featured or not.
     */
    boolean showsMarker(TrainingPlatforms.Ex station) {
        return "menu".equals(station.key) || this.features(station);
    }

    /**
     * Each focus key goes through TrainingPlatforms.byKey, so the list always has three entries in
     * focusKeys order.
     */
    List<TrainingPlatforms.Ex> focusStations() {
        List<TrainingPlatforms.Ex> stations = new ArrayList<>(this.focusKeys.size());
        for (String key : this.focusKeys) {
            stations.add(TrainingPlatforms.byKey(key));
        }
        return stations;
    }

    /**
     * Any key matching no island, including null, falls back to TEMPLE.
     */
    static IslandVariant named(String key) {
        for (IslandVariant island : values()) {
            if (island.key.equals(key)) {
                return island;
            }
        }
        return TEMPLE;
    }

    /**
     * The category with ordinal 1 reads the first triple; on SHAFT, ordinal 2 gives i = 3 and the
     * point (1570, 108, -10).
     */
    BlockPos centre(TrainingPlatforms.Cat cat) {
        if (cat == TrainingPlatforms.Cat.HALL) {
            return new BlockPos(this.baseX, this.hubY, this.hubZ);
        }
        if (this == TEMPLE) {
            return new BlockPos(cat.cx(), 100, cat.cz());
        }
        int i = (cat.ordinal() - 1) * 3;
        return new BlockPos(this.baseX + this.areas[i], this.areas[i + 1], this.areas[i + 2]);
    }

    /**
     * Temple stations use their own x and z at height 100.
     */
    BlockPos station(TrainingPlatforms.Ex ex) {
        if (this == TEMPLE) {
            return new BlockPos(ex.x, 100, ex.z);
        }
        BlockPos centre = this.centre(ex.cat);
        // Hall numbers 1 to 4 fill a grid: even i goes 9 toward -x, odd 9 toward +x; the first two
        // sit 8 toward -z, the rest 13 toward +z. For other categories number 7 gives i = 6, so x
        // offset -7 and z offset -3.
        int i = ex.number - 1;
        if (ex.cat == TrainingPlatforms.Cat.HALL) {
            return centre.func_177982_a(i % 2 == 0 ? -9 : 9, 0, i < 2 ? -8 : 13);
        }
        // Five stations per row, rows 7 blocks apart
        return centre.func_177982_a((i % 5 - 2) * 7, 0, -10 + i / 5 * 7);
    }

    /**
     * 19 blocks toward -z from the centre, at the same height.
     */
    BlockPos arrival(TrainingPlatforms.Cat cat) {
        return this.centre(cat).func_177982_a(0, 0, -19);
    }

    /**
     * Elsewhere the directory sits 2 toward -x, one block up and 16 toward -z from the area
     * centre.
     */
    BlockPos directory(TrainingPlatforms.Cat cat) {
        return this == TEMPLE ? cat.directory() : this.centre(cat).func_177982_a(-2, 1, -16);
    }

    /**
     * n runs 0 to 3 over the area categories, and each pair of islands arranges its gates
     * differently around the hub. For GROTTO and HOURGLASS the x offsets are -12, -4, 4, 12; for
     * ROOFS and ORBIT n = 0 gives (-11, 4), 1 gives (0, 10), 2 gives (11, 4), 3 gives (0, -10).
     */
    BlockPos gate(TrainingPlatforms.Cat cat) {
        int n = cat.ordinal() - 1;
        BlockPos hub = this.centre(TrainingPlatforms.Cat.HALL);
        switch (this) {
            case CHESS:
            case CIRCUIT:
                return hub.func_177982_a(cat.dx * 10, 0, cat.dz * 10);
            case NAUTILUS:
            case DRAGON:
                return hub.func_177982_a(n % 2 == 0 ? -11 : 11, 0, n < 2 ? -2 : 6);
            case GROTTO:
            case HOURGLASS:
                return hub.func_177982_a((n * 2 - 3) * 4, 0, n % 2 == 0 ? -3 : 6);
            case ROOFS:
            case ORBIT:
                return hub.func_177982_a(n % 2 == 0 ? (n == 0 ? -11 : 11) : 0, 0, n == 1 ? 10 : n == 3 ? -10 : 4);
            // TEMPLE, SHAFT and STUDIO share this layout: 11 blocks to either side of the hub, at
            // z offsets 1 and 8.
            default:
                return hub.func_177982_a(n % 2 == 0 ? -11 : 11, 0, n < 2 ? 1 : 8);
        }
    }

    /**
     * Shares the -16 z offset with directory but sits 4 toward +x and at floor height.
     */
    BlockPos returnPad(TrainingPlatforms.Cat cat) {
        return this.centre(cat).func_177982_a(4, 0, -16);
    }

    /**
     * The temple never counts as inside; a 140-block half-width inside 512-block spacing means at
     * most one island matches a point.
     */
    boolean contains(double x, double z) {
        return this != TEMPLE && Math.abs(x - this.baseX) < 140.0 && Math.abs(z) < 135.0;
    }

    // Five blocks below the lowest area or hub floor
    int rescueY() {
        // Steps by three over the y entries; SHAFT's lowest is 82, giving 77, while the temple,
        // with no areas, gets 95.
        int lowest = this.hubY;
        for (int i = 1; i < this.areas.length; i += 3) {
            lowest = Math.min(lowest, this.areas[i]);
        }
        return lowest - 5;
    }
}
