/*
 * Builds fourteen exclusive menu themes and draws their live effects, each theme locked behind one
 * achievement. build turns the DEFS rows plus colours from a bundled JSON into Design.Mood
 * objects, borrowing shape, font and glass from a named base mood. unlocked, applyFor and choose
 * gate and apply a theme; choose also records the first selection on disk and starts the unlock
 * moment. While an exclusive theme is active, the menu code calls overlay, top, decorate, button
 * and click. These share static state: the per-frame click edge, particle pools and the round
 * results stored by onRound.
 */
package de.dranetor.client.gui.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ErfolgeScreen;
import de.dranetor.client.module.general.Erfolge;
import de.dranetor.client.module.general.Ranked;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Mouse;

/**
 * Exklusive Themes – vierzehn Designs, jedes an einen Erfolg gebunden.
 * Die Farben kommen aus der belohnungen.json, Form, Schrift und Glas
 * von einer bestehenden Basis-Stimmung.
 */
public final class ExclusiveThemes {
    private ExclusiveThemes() {}

    /**
     * Picks the German or English text on every call, so a language switch takes effect on the
     * next frame without rebuilding anything.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /** {@code [Name DE, Name EN, Schlüssel, Erfolg-ID, Basis-Stimmung, Symbol, Beschreibung DE, Beschreibung EN]}. */
    static final String[][] DEFS = {
        {"Titan",         "Titan",          "titan",              "win500",           "Gold",     "crown",   "Stahlgrau und Gold: ein riesiges Zahnrad dreht sich, Goldnähte glühen", "Steel grey and gold: a giant gear turns, golden seams glow"},
        {"Inferno",       "Inferno",        "inferno",            "streak10",         "Lava",     "fire",    "Flammen am unteren Rand, Funken unter der Maus – nach einem Sieg lodern sie höher", "Flames along the bottom, sparks under the cursor – after a win they blaze higher"},
        {"Mondwolf",      "Moon wolf",      "mondwolf",           "lastman",          "Düster",   "ghost",   "Silberne Nacht mit der echten Mondphase – um Mitternacht heult der Wolf", "Silver night with the real moon phase – at midnight the wolf howls"},
        {"Obsidian",      "Obsidian",       "obsidian",           "bed1000",          "Galaxie",  "sparkle", "Schwarzer Stein mit pulsierenden Adern – Klicks reißen leuchtende Risse", "Black stone with pulsing veins – clicks tear glowing cracks"},
        {"Trophäenhalle", "Trophy hall",    "trophaeenhalle",     "sammler",          "Gold",     "trophy",  "Bordeaux und Gold – auf den Sockeln stehen deine echten Trophäen", "Bordeaux and gold – your real trophies stand on the pedestals"},
        {"Phönix",        "Phoenix",        "phoenix",            "zweite_chance",    "Lava",     "fire",    "Flügel aus Glut – Sieg nach einer Pechsträhne: Wiedergeburt mit Feuerregen", "Wings of embers – a win after a losing streak: rebirth with a rain of fire"},
        {"Endgegner",     "Final boss",     "endgegner",          "final2500",        "Düster",   "ghost",   "Der Boss-Balken ist dein Weg zur nächsten Liga, die Augen folgen dir", "The boss bar is your way to the next league, its eyes follow you"},
        {"Blitz",         "Lightning",      "blitz",              "triple",           "Neon",     "bolt",    "Gewitter über dir – Blitze schlagen ein, auch wo du klickst", "A storm above – lightning strikes, also where you click"},
        {"Bollwerk",      "Bulwark",        "bollwerk",           "mauer",            "Tiefsee",  "drop",    "Steinmauer mit Runen – je 25 gehaltene Betten leuchtet eine weitere", "Stone wall with runes – every 25 beds you held lights another"},
        {"Ascendant",     "Ascendant",      "ascendant",          "aufsteiger",       "Standard", "rocket",  "Die Himmelstreppe zeigt deine Liga, Pfeile steigen mit deiner Serie", "The sky stairs show your league, arrows rise with your streak"},
        {"Champion",      "Champion",       "champion",           "pokal",            "Gold",     "trophy",  "Konfetti, ein Scheinwerfer folgt der Maus – dein Name auf dem Treppchen", "Confetti, a spotlight follows the cursor – your name on the podium"},
        {"Sternenstaub",  "Stardust",       "sternenstaub",       "ascy_legend",      "Galaxie",  "rocket",  "Eine Galaxie dreht sich, Sternenstaub folgt deinem Zeiger", "A galaxy turns, stardust follows your cursor"},
        {"Zuhause",       "Home",           "zuhause",            "treu",             "Kaffee",   "hourglass","Kaminzimmer mit Tag und Nacht nach echter Uhrzeit – Ascy wärmt sich am Feuer", "Fireside room with day and night by the real clock – Ascy warms up by the fire"},
        {"Lumen",         "Lumen",          "lumen",              "archivar",         "Natur",    "sun",     "Ascys Heimat: acht Inseln unter einem warmen Licht", "Ascy's home: eight islands under a warm light"},
    };

    /** Schaltet zum Testen alle exklusiven Themes frei. */
    public static boolean debugUnlockAll;

    /** Zeitpunkt, zu dem jedes Theme zum ersten Mal gewählt wurde. */
    private static JsonObject seenData;

    /**
     * Round timestamps in epoch milliseconds written by onRound; zero means the event has not
     * happened since start, which rebirth checks explicitly and runes treats as far in the past.
     */
    static volatile long lastWin, rebirthAt, defendAt;
    /**
     * Consecutive lost rounds; reset to zero by any win.
     */
    private static int lossStreak;

    /** Baut die Themes aus DEFS und den Farben in der belohnungen.json. */
    static Design.Mood[] build(Design.Mood[] standard) {
        // Starts empty so that a missing or unreadable JSON still yields fourteen themes, all with
        // the grey fallback colours.
        JsonObject themes = new JsonObject();
        try (InputStream in = ExclusiveThemes.class.getResourceAsStream("/assets/bwclient/erfolge/belohnungen.json")) {
            themes = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("themes");
        } catch (Exception e) { BwLog.LOG.warn("Exklusive Themes: Farben nicht geladen: " + e); }
        Design.Mood[] out = new Design.Mood[DEFS.length];
        for (int i = 0; i < DEFS.length; i++) {
            String[] d = DEFS[i];
            int[] c = new int[8];
            // The lookup uses the German name from column 0, so a JSON entry keyed by the English
            // name or the key column is not found and the theme stays grey.
            JsonArray colors = themes.has(d[0]) ? themes.getAsJsonObject(d[0]).getAsJsonArray("farben") : null;
            for (int k = 0; k < 8; k++) {
                // Each colour string has its first character cut off and is read as hex, then
                // forced opaque; for example "#F2C14E" becomes 0xFFF2C14E. Slots beyond the array
                // length, or every slot when the theme is absent, get opaque grey 0xFF808080.
                c[k] = 0xFF000000 | (colors != null && k < colors.size()
                    ? Integer.parseInt(colors.get(k).getAsString().substring(1), 16) : 0x808080);
            }
            // Defaults to the first standard mood; the loop keeps the last mood whose name equals
            // column 4, so duplicate names resolve to the later one. An empty standard array would
            // fail here.
            Design.Mood base = standard[0];
            for (Design.Mood m : standard) if (m.name.equals(d[4])) base = m;
            // The eight parsed colours fill most slots; the remaining ones are derived: a 30% mix
            // of colours 5 and 6, and translucent copies of colours 0, 1 and 3 at alpha 0x4C, 0x1E
            // and 0xF4.
            MenuTheme pal = new MenuTheme("", c[0], c[1], c[2], c[3], c[4], c[5], c[6],
                MenuTheme.mix(c[5], c[6], 0.3f), c[7],
                MenuTheme.alpha(c[0], 0x4C), MenuTheme.alpha(c[1], 0x1E), MenuTheme.alpha(c[3], 0xF4));
            // Motion and glow are raised to at least 0.8 and 1.0 so exclusive themes never animate
            // or glow less than that, even on a calm base mood; round, font, glass and grain are
            // copied unchanged.
            Design.Mood m = new Design.Mood(d[0], d[1], d[5], d[6], d[7], pal, base.round,
                    Math.max(0.8f, base.motion), Math.max(1.0f, base.glow), base.font, base.glass, base.grain,
                    true, c[7], c[6]);
            // Card style, title style and base name come from the base mood after construction;
            // exclusive and exKey mark the mood as exclusive, which active() and every runtime
            // switch depend on.
            m.bg = "none";
            m.card = base.card; m.title = base.title; m.base = base.name;
            m.exclusive = d[3]; m.exKey = d[2];
            out[i] = m;
        }
        return out;
    }

    /**
     * Ordinary moods (null or no achievement) are always unlocked. The debug flag opens all
     * exclusive themes. Otherwise the result is the unlock state of the achievement whose id
     * matches, and false when no achievement has that id.
     */
    public static boolean unlocked(Design.Mood m) {
        if (m == null || m.exclusive == null) return true;
        if (debugUnlockAll) return true;
        for (Erfolge.Def d : Erfolge.all()) {
            if (d.id.equals(m.exclusive)) return Erfolge.unlocked(d);
        }
        return false;
    }

    /** Wie das Theme frei wird. Geheime Erfolge bleiben verborgen, bis sie erreicht sind. */
    static String source(Design.Mood m) {
        // Returns the achievement title as the unlock hint, "???" for a secret achievement not yet
        // reached, and "?" when no achievement matches.
        for (Erfolge.Def d : Erfolge.all()) {
            if (d.id.equals(m.exclusive)) {
                return d.secret && !Erfolge.unlocked(d) ? "???" : d.title();
            }
        }
        return "?";
    }

    /** Ob das Hintergrundbild zum Erfolg gespeichert werden darf. */
    public static boolean canSaveWallpaper(String achievement) {
        // Only the first exclusive theme bound to the given achievement decides; no matching theme
        // means false.
        for (Design.Mood m : Design.EXCLUSIVE) {
            if (m.exclusive.equals(achievement)) return unlocked(m);
        }
        return false;
    }

    /**
     * Completes with false immediately when no exclusive theme matches the achievement or it is
     * still locked; otherwise the export runs on the common fork-join pool and completes with true
     * or false depending on whether it threw.
     */
    public static CompletableFuture<Boolean> saveWallpaper(String achievement, Path dir) {
        for (Design.Mood m : Design.EXCLUSIVE) {
            if (m.exclusive.equals(achievement) && unlocked(m)) {
                // The key is read before the lambda so the background task only captures a string,
                // not the mood.
                String key = m.exKey;
                // Der Export läuft im Hintergrund.
                return CompletableFuture.supplyAsync(() -> {
                    try {
                        ThemeWallpaper.write(key, dir);
                        return true;
                    } catch (IOException | RuntimeException e) {
                        BwLog.LOG.warn("Wallpaper export failed", e);
                        return false;
                    }
                });
            }
        }
        return CompletableFuture.completedFuture(false);
    }

    /** Wählt das Theme zum Erfolg, sofern es freigeschaltet ist. */
    public static boolean applyFor(String achievement) {
        // Returns false both for an unknown achievement and for a locked theme; callers cannot
        // tell the two apart from the result.
        for (Design.Mood m : Design.EXCLUSIVE) {
            if (m.exclusive.equals(achievement)) {
                if (!unlocked(m)) return false;
                choose(m);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the mood every time, but only the first selection of each theme stores a timestamp,
     * writes the file and starts the unlock moment, so re-choosing a theme replays nothing.
     */
    static void choose(Design.Mood m) {
        Design.applyMood(m);
        if (!seen().has(m.exKey)) {
            // The timestamp is written into the cached object before saveSeen so the file on disk
            // already contains the new key.
            seen().addProperty(m.exKey, System.currentTimeMillis());
            saveSeen();
            // moment and momentAt are read by moment(w, h), which shows the animation for 2.6
            // seconds from this instant.
            moment = m;
            momentAt = System.currentTimeMillis();
        }
    }

    /**
     * Loads the first-selection record lazily on the first call and keeps it for the rest of the
     * session. A missing file, or any read or parse failure, leaves an empty object, and the next
     * save then writes only what was added since.
     */
    private static JsonObject seen() {
        if (seenData == null) {
            try {
                File f = ClientConfig.dataFile("exklusive_themes.json");
                seenData = f.isFile() ? new JsonParser().parse(
                    new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
            } catch (Exception e) { seenData = new JsonObject(); }
        }
        return seenData;
    }

    /**
     * Rewrites the whole file from the cached object; failures are only logged, so the in-memory
     * record stays ahead of the disk until the next successful save.
     */
    private static void saveSeen() {
        try {
            Files.write(ClientConfig.dataFile("exklusive_themes.json").toPath(),
                seen().toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { BwLog.LOG.warn("Exklusive Themes nicht gespeichert", e); }
    }

    // ---- Laufzeit: nur wenn das eigene Theme aktiv ist ----

    /** Das aktive Exklusiv-Theme oder null. */
    static Design.Mood active() {
        // Returns the current mood only when it carries an achievement id, so every runtime method
        // returns early for ordinary themes.
        Design.Mood m = Design.mood();
        return m.exclusive != null ? m : null;
    }

    /** Klick-Klang des aktiven Exklusiv-Themes. */
    public static boolean click() {
        // Returns false without sound when no exclusive theme is active. Themes without their own
        // case (ascendant, sternenstaub, lumen) share the harp sound.
        Design.Mood m = active();
        if (m == null) return false;
        String s; float p;
        switch (m.exKey) {
            case "titan":          s = "random.anvil_land"; p = 1.9f; break;
            case "inferno":
            case "phoenix":        s = "fire.ignite"; p = 1.5f; break;
            case "mondwolf":       s = "dig.snow"; p = 1.5f; break;
            case "obsidian":       s = "dig.glass"; p = 1.4f; break;
            case "trophaeenhalle":
            case "champion":       s = "random.orb"; p = 1.6f; break;
            case "endgegner":      s = "note.bassattack"; p = 0.7f; break;
            case "blitz":          s = "random.fizz"; p = 1.9f; break;
            case "bollwerk":       s = "dig.stone"; p = 0.9f; break;
            case "zuhause":        s = "dig.wood"; p = 1.2f; break;
            default:               s = "note.harp"; p = 1.7f; break;
        }
        // The chosen sound name and float value are handed to the client's sound call in one step.
        Minecraft.func_71410_x().func_147118_V().func_147682_a(
            PositionedSoundRecord.func_147674_a(new ResourceLocation(s), p));
        return true;
    }

    /** Runde zu Ende: Sieg, Niederlagenserie und gehaltenes Bett merken. */
    public static void onRound(boolean won, boolean bedKept) {
        // Example: three losses raise lossStreak to 3; the next win stamps rebirthAt, which
        // triggers the one-minute phoenix rain. Two losses then a win only records lastWin.
        long now = System.currentTimeMillis();
        if (won) { lastWin = now; if (lossStreak >= 3) rebirthAt = now; lossStreak = 0; }
        else lossStreak++;
        // A kept bed is recorded independently of the result, so a lost round can still start the
        // bulwark shield pulse.
        if (bedKept) defendAt = now;
    }

    /** Alpha der Vordergrundebene: beim Titan pulsiert sie, sonst bleibt sie voll. */
    static float frontAlpha(String k, float sec) {
        // Only the titan front layer pulses, between 0.45 and 1.0 opacity, with one cycle about
        // every 3.9 seconds (2π divided by 1.6).
        if ("ex_titan".equals(k)) return 0.45f + 0.55f * (0.5f + 0.5f * (float)Math.sin(sec * 1.6));
        return 1f;
    }

    /** Partikeldrift in x/y: Glut steigt, sonst schräg abwärts. */
    private static final float[] EMBERS = {0, -14};
    /**
     * Slow drift of 5 right and 7 down per second for all non-fire themes.
     */
    private static final float[] PARTICLES = {5, 7};
    /**
     * Button state of the previous overlay call, used to detect the press edge.
     */
    private static boolean wasDown;
    /** Linke Maustaste in diesem Frame neu gedrückt. */
    private static boolean clicked;

    /** Wie die Partikel dieses Themes treiben: x/y-Bewegung pro Sekunde. */
    static float[] drift(String k) {
        // Feuer steigt, der Rest treibt nach unten.
        return "ex_inferno".equals(k) || "ex_phoenix".equals(k) ? EMBERS : PARTICLES;
    }

    /** Animierte Ebene des aktiven Themes. {@code ox/oy/s}: Versatz und Maßstab des Bildraums. */
    static void overlay(String k, float w, float h, float ox, float oy, float s, float sec, boolean act) {
        // The press edge is computed here, before the switch, because trophies, cracks and
        // lightning read clicked in the same call; it is true for exactly one overlay call per
        // press. This relies on overlay running once per frame, and top() does not refresh it.
        boolean down = Mouse.isButtonDown(0);
        clicked = down && !wasDown;
        wasDown = down;
        // Mausposition.
        float mx = Ui.mx, my = Ui.my;
        switch (k) {
            // Eight teeth, 45 degrees apart, each a radial line from 76 to 104 units out, turning
            // at 0.12 radians per second around a point at 960,600 in design coordinates scaled by
            // s.
            case "ex_titan": {
                // Getriebezähne drehen sich im Kreis.
                float gx = ox + 960 * s, gy = oy + 600 * s;
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + sec * 0.12;
                    float x1 = gx + (float)Math.cos(a) * 76 * s, y1 = gy + (float)Math.sin(a) * 76 * s;
                    float x2 = gx + (float)Math.cos(a) * 104 * s, y2 = gy + (float)Math.sin(a) * 104 * s;
                    Gfx.line(x1, y1, x2, y2, 3 * s, 0xB8F7CB70);
                }
                break;
            }
            case "ex_inferno": sparks(mx, my, sec, act); break;
            // The moon centre and radius are given in design coordinates and converted here; howl
            // runs alongside because it only plays a sound.
            case "ex_mondwolf": moon(ox + 625 * s, oy + 515 * s, 125 * s); howl(); break;
            case "ex_trophaeenhalle": trophies(ox, oy, s); break;
            case "ex_obsidian": cracks(mx, my, sec); break;
            case "ex_phoenix": rebirth(w, h, sec); break;
            case "ex_endgegner": eyes(ox, oy, s, mx, my); break;
            case "ex_blitz": lightning(ox, oy, s, w, h, sec, mx, act); break;
            case "ex_bollwerk": runes(ox, oy, s, sec); break;
            case "ex_ascendant": ascend(ox, oy, s, w, h, sec); break;
            case "ex_champion": spotlight(ox, oy, s, mx, my, h); break;
            case "ex_sternenstaub": dust(mx, my, sec, act); break;
            case "ex_zuhause": home(ox, oy, s, sec); break;
            case "ex_lumen": islands(ox, oy, s, sec); break;
        }
    }

    /** Oberste Ebene: Boss-Balken beim Endgegner, Konfetti und Spielername beim Champion. */
    static void top(String k, float w, float h, float ox, float oy, float s, float sec, boolean act) {
        // Only two themes draw on this top layer; all other keys fall through and draw nothing.
        if ("ex_endgegner".equals(k)) bossBar(ox, oy, s);
        else if ("ex_champion".equals(k)) {
            confetti(w, h, sec, act);
            // The name string comes from the client's session object and is centred on the podium,
            // never smaller than 12 units.
            String n = Minecraft.func_71410_x().func_110432_I().func_111285_a();
            UiFont.center(n, ox + 960 * s, oy + 685 * s, Math.max(12, 30 * s), true, 0xFF2A2210);
        }
    }

    // ---- Inferno: Funken folgen dem Cursor ----
    private static final Random RND = new Random();
    /**
     * Pool of 24 sparks, each entry {x, y, birth time, horizontal speed}; null slots are filled on
     * first use.
     */
    private static final float[][] SPARK = new float[24][];
    private static void sparks(float mx, float my, float sec, boolean act) {
        // When inactive, sparks are neither drawn nor respawned, so the pool keeps its old birth
        // times and respawns them all on the next active frame.
        if (!act) return;
        for (int i = 0; i < SPARK.length; i++) {
            float[] p = SPARK[i];
            // A spark lives 1.1 seconds. The new birth time is moved back by up to 0.5 seconds so
            // that spawned sparks do not all expire in the same frame.
            if (p == null || sec - p[2] > 1.1f) {
                SPARK[i] = p = new float[]{mx + (RND.nextFloat() - 0.5f) * 30, my + (RND.nextFloat() - 0.5f) * 10, sec - RND.nextFloat() * 0.5f, (RND.nextFloat() - 0.5f) * 40};
            }
            float t = sec - p[2];
            // Sparks rise 70 units per second and drift sideways at up to ±20 per second; opacity
            // falls linearly, e.g. at t = 0.55 the glow alpha is 160 × 0.5 = 80.
            float x = p[0] + p[3] * t, y = p[1] - 70 * t;
            Gfx.radial(x, y, 6, MenuTheme.alpha(0xFFFFB04A, Math.round(160 * (1 - t / 1.1f))));
            Gfx.circle(x, y, 1.6f, MenuTheme.alpha(0xFFFFE6A0, Math.round(230 * (1 - t / 1.1f))));
        }
    }

    // ---- Mondwolf: die echte Mondphase aus der Unix-Zeit ----
    private static void moon(float cx, float cy, float r) {
        // Synodischer Monat: Phase 0 = Neumond; Referenz-Neumond 2000-01-06.
        double days = System.currentTimeMillis() / 86_400_000.0 - 10962.759;
        // The double modulo keeps the phase between 0 and 1 even for times before the reference,
        // where days is negative and % alone would give a negative remainder.
        double p = ((days % 29.530588) + 29.530588) % 29.530588 / 29.530588;
        Gfx.radial(cx, cy, r * 2.2f, MenuTheme.alpha(0xFF8A96B0, 0x46));
        Gfx.circle(cx, cy, r, 0xFFE8ECF4);
        // Krater
        int[][] cr = {{-60, -40, 50}, {70, 30, 36}, {-10, 90, 28}, {90, -80, 22}};
        for (int[] c : cr) Gfx.circle(cx + c[0] * r / 230, cy + c[1] * r / 230, c[2] * r / 230, 0x30A0A8B8);
        // Phase: Schattenversatz je nach Anteil.
        float off = p < 0.5 ? (float)(p / 0.5) * 2f * r : (float)(1.0 - (p - 0.5) / 0.5) * 2f * r;
        float sx = p < 0.5 ? cx - off : cx + off;
        Gfx.circle(sx, cy, r * 1.02f, 0xF00E1420);
    }

    /**
     * ISO date of the last howl; the empty start value never equals a real date, so the first
     * midnight always plays.
     */
    private static String howledOn = "";
    private static void howl() {
        LocalTime t = LocalTime.now();
        String day = LocalDate.now().toString();
        // Plays at most once per local calendar day, during the minute 00:00, provided the
        // mondwolf overlay is drawn in that minute.
        if (t.getHour() == 0 && t.getMinute() == 0 && !day.equals(howledOn)) {
            howledOn = day;
            Minecraft.func_71410_x().func_147118_V().func_147682_a(
                PositionedSoundRecord.func_147674_a(new ResourceLocation("mob.wolf.howl"), 1f));
        }
    }

    // ---- Trophäenhalle: echte Erfolge stehen auf den Sockeln ----
    private static void trophies(float ox, float oy, float s) {
        // Erfolge ab Stufe 2 + Turniersiege.
        int have = 0;
        // Counts unlocked achievements of tier 2 or higher plus tournament wins; a missing
        // statistic adds nothing.
        for (Erfolge.Def d : Erfolge.all()) have += Erfolge.unlocked(d) && d.tier >= 2 ? 1 : 0;
        Double tw = Erfolge.value("tournament_wins");
        have += tw == null ? 0 : tw.intValue();
        // Perspektive wie ein langer Gang: hinten klein und oben, vorn groß.
        final float vx = 960, vy = 453.59998f;
        int n = 0;
        // Ten pedestals, five rows deep on two sides, numbered front row first and left side first
        // within a row. Example: have = 3 lights both front pedestals and the left one of the
        // second row.
        for (int i = 0; i < 5; i++) for (int side = -1; side <= 1; side += 2) {
            float t = i / 5.0f;
            // Scale shrinks from 1 at the front to 1 − 0.8 × 0.78 = 0.376 at the back; x, base
            // height and trophy size all follow it, giving the corridor perspective.
            float sc = 1 - t * 0.78f;
            float x = vx + side * (820 * sc + 40);
            float yb = vy + 120 + (1058.4f - vy - 120) * sc;
            float px = x - side * 160 * sc, ty = yb - 120 * sc;
            boolean lit = n++ < have;
            float X = ox + px * s, Y = oy + ty * s, u = s * sc;
            float tw2 = 40 * u;
            int gold = lit ? 0xFFF2C14E : 0x553A2A20;
            int dark = lit ? 0xFFC9952E : 0x44302018;
            if (lit) Gfx.radial(X, Y - 60 * u, 70 * u, MenuTheme.alpha(0xFFF2C14E, 60));
            Gfx.quad(X - tw2, Y - 90 * u, gold, X + tw2, Y - 90 * u, gold,
                     X + tw2 * 0.6f, Y - 40 * u, dark, X - tw2 * 0.6f, Y - 40 * u, dark);
            Gfx.rect(X - 6 * u, Y - 40 * u, 12 * u, 26 * u, 0, dark);
            Gfx.rect(X - 24 * u, Y - 14 * u, 48 * u, 14 * u, 0, dark);
            // Clicking a lit trophy opens the achievement screen; the hit box is the trophy cup,
            // from its top edge down to the base line Y, checked against the same scaled
            // coordinates used for drawing.
            if (lit && clicked && Ui.mx >= X - tw2 && Ui.mx <= X + tw2 && Ui.my >= Y - 90 * u && Ui.my <= Y) {
                Minecraft mc = Minecraft.func_71410_x();
                mc.func_147108_a(new ErfolgeScreen(mc.field_71462_r));
            }
        }
    }

    // ---- Obsidian: jeder Klick reißt einen leuchtenden Riss ----
    private static final float[][][] CRACKS = new float[6][][];
    private static final float[] CRACK_AT = new float[6];
    private static int crackNext;
    private static void cracks(float mx, float my, float sec) {
        if (clicked) {
            // crackNext only grows; the modulo picks the slot, e.g. click 8 reuses slot 1.
            int i = crackNext++ % CRACKS.length;
            CRACK_AT[i] = sec;
            float[][] lines = new float[7][];
            // Each crack gets seven bent lines: a first segment half as long, angled 0.4 radians
            // off, to a bend point, then a second segment to the end point at the full length of
            // 40 to 130 units.
            for (int k = 0; k < lines.length; k++) {
                double a = RND.nextDouble() * Math.PI * 2;
                float len = 40 + RND.nextFloat() * 90;
                float bx = (float)Math.cos(a + 0.4) * len * 0.5f, by = (float)Math.sin(a + 0.4) * len * 0.5f;
                lines[k] = new float[]{mx, my, mx + bx, my + by, mx + (float)Math.cos(a) * len, my + (float)Math.sin(a) * len};
            }
            CRACKS[i] = lines;
        }
        for (int i = 0; i < CRACKS.length; i++) {
            if (CRACKS[i] == null) continue;
            float t = sec - CRACK_AT[i];
            // A crack lives 1.8 seconds; a negative age, when sec runs backwards, also clears it
            // so it cannot be drawn forever.
            if (t > 1.8f || t < 0) { CRACKS[i] = null; continue; }
            int fade = Math.round(255 * (1 - t / 1.8f));
            for (float[] l : CRACKS[i]) {
                // Lines grow to full length in the first 1/6 second while fading linearly over 1.8
                // seconds.
                float grow = Math.min(1, t * 6);
                Gfx.line(l[0], l[1], l[0] + (l[2] - l[0]) * grow, l[1] + (l[3] - l[1]) * grow, 3,
                    MenuTheme.alpha(0xFF8A4BFF, fade / 2));
                Gfx.line(l[0], l[1], l[0] + (l[2] - l[0]) * grow, l[1] + (l[3] - l[1]) * grow, 1.4f,
                    MenuTheme.alpha(0xFFE2C8FF, fade));
                Gfx.line(l[2], l[3], l[2] + (l[4] - l[2]) * grow, l[3] + (l[5] - l[3]) * grow, 1.2f,
                    MenuTheme.alpha(0xFFB46BFF, fade));
            }
            // The glow sits at the click point, stored as the start of the first line.
            Gfx.radial(CRACKS[i][0][0], CRACKS[i][0][1], 30, MenuTheme.alpha(0xFFB46BFF, fade / 3));
        }
    }

    // ---- Phönix: nach einem Comeback glutregnet es eine Minute ----
    private static void rebirth(float w, float h, float sec) {
        long age = System.currentTimeMillis() - rebirthAt;
        // Draws only during the 60 seconds after a rebirth; rebirthAt = 0 means none happened.
        if (rebirthAt == 0 || age > 60_000) return;
        float f = 1 - age / 60_000f;
        Gfx.radial(w / 2, h * 0.6f, h * 0.7f, MenuTheme.alpha(0xFFFF7A2E, Math.round(110 * f)));
        for (int i = 0; i < 60; i++) {
            // Spreads the 60 embers over the width without randomness: i = 1, 2, 3 land at 37.5%,
            // 75% and 12.5% of w.
            float x = (i * 137.5f % 100) / 100 * w;
            float sp = 120 + (i % 7) * 30;
            // Fall speed is 120 to 300 units per second by i % 7, and each ember wraps over h + 40
            // starting 20 above the top.
            float y = (sec * sp + i * 53) % (h + 40) - 20;
            Gfx.line(x, y, x - 4, y - 14, 2, MenuTheme.alpha(i % 2 == 0 ? 0xFFFFB04A : 0xFFFF5A2A, Math.round(220 * f)));
        }
    }

    // ---- Endgegner: Augenpaar, Pupillen folgen der Maus ----
    private static void eyes(float ox, float oy, float s, float mx, float my) {
        for (int side = -1; side <= 1; side += 2) {
            float ex = ox + (960 + side * 146) * s, ey = oy + 404 * s;
            float tilt = 30 * side * s;
            Gfx.radial(ex, ey + 10 * s, 160 * s, MenuTheme.alpha(0xFFFF2D3A, 70));
            Gfx.quad(ex - 65 * s, ey - (side < 0 ? 0 : tilt), 0xFFFF2832, ex + 65 * s, ey - (side < 0 ? tilt : 0), 0xFFFF2832,
                     ex + 65 * s, ey + 45 * s, 0xFFC0141E, ex - 65 * s, ey + 50 * s, 0xFFC0141E);
            // Pupil offset is clamped to one unit of travel: a cursor 200 × s to the right gives
            // dx = 0.5 and moves the pupil 19 × s. Vertical travel is only 10 × s at full
            // deflection.
            float dx = Math.max(-1, Math.min(1, (mx - ex) / (400 * s)));
            float dy = Math.max(-1, Math.min(1, (my - ey) / (300 * s)));
            Gfx.rect(ex - 16 * s + dx * 38 * s, ey + 2 * s + dy * 10 * s, 32 * s, 40 * s, 14 * s, 0xFF280000);
        }
    }

    private static void bossBar(float ox, float oy, float s) {
        Ranked.State st = Ranked.get();
        // Without ranked data the bar stays full and the label says "Placement".
        float p = st == null ? 0 : Ranked.progress(st.rating);
        int tier = st == null ? -1 : Ranked.tier(st.rating);
        // The label names the next league; in the last league it repeats the current name.
        String next = tier < 0 ? tr("Platzierung", "Placement") : tier + 1 < Ranked.TIERS.length ? Ranked.tierName(tier + 1) : Ranked.tierName(tier);
        float bx = ox + 400 * s, by = oy + 90 * s, bw = 1120 * s, bh = 26 * s;
        UiFont.center(tr("ENDGEGNER · ", "FINAL BOSS · ")+next.toUpperCase(Locale.ROOT), ox + 960 * s, by - 34 * s, Math.max(12, 22 * s), true, 0xFFFFC8C8);
        Gfx.rect(bx - 4 * s, by - 4 * s, bw + 8 * s, bh + 8 * s, 2 * s, 0xFF14080A);
        Gfx.border(bx - 4 * s, by - 4 * s, bw + 8 * s, bh + 8 * s, 2 * s, 2 * s, 0xFF78202A);
        // The red fill drains as league progress rises: at p = 0.25 it covers 840 × s of the 1120
        // × s width.
        Gfx.rect(bx, by, bw * (1 - p), bh, 0, 0xFFDC1E2C);
        Gfx.rect(bx, by, bw * (1 - p), bh * 0.3f, 0, 0xFFFF6E78);
    }

    // ---- Blitz: alle ~6 Sekunden ein Gewitter; ein Klick setzt eins ----
    private static float strikeAt = -9, strikeX;
    private static long strikeSeed;
    /**
     * Index of the 6-second period already scheduled; −1 forces scheduling on the first active
     * frame.
     */
    private static int lastAuto = -1;
    private static void lightning(float ox, float oy, float s, float w, float h, float sec, float mx, boolean act) {
        // Returns before reading clicked, so clicks while inactive do not trigger a strike.
        if (!act) return;
        int seg = (int)(sec / 6);
        // Each 6-second period schedules one automatic strike at a random moment in its first 3
        // seconds, between 15% and 85% of the width.
        if (seg != lastAuto) { lastAuto = seg; strikeX = w * (0.15f + RND.nextFloat() * 0.7f); strikeAt = sec + RND.nextFloat() * 3; strikeSeed = RND.nextLong(); }
        // Handled after the automatic schedule, so a click in the same frame as a new period wins.
        if (clicked) {
            strikeX = mx; strikeAt = sec; strikeSeed = RND.nextLong();
            Minecraft.func_71410_x().func_147118_V().func_147682_a(
                PositionedSoundRecord.func_147674_a(new ResourceLocation("ambient.weather.thunder"), 1.4f));
        }
        float t = sec - strikeAt;
        if (t < 0 || t > 0.45f) return;
        float flash = 1 - t / 0.45f;
        // The flash fades out over 0.45 seconds and drops to 40% between 0.08 and 0.16 seconds,
        // giving a flicker.
        int fade = Math.round(255 * flash * (t >= 0.08f && t <= 0.16f ? 0.4f : 1));
        Gfx.rect(0, 0, w, h, 0, MenuTheme.alpha(0xFFB4C8FF, fade / 9));
        // Seeding with strikeSeed rebuilds the identical bolt each frame for the whole strike; a
        // new seed makes a new shape.
        Random r = new Random(strikeSeed);
        float x = strikeX, y = 0;
        // The bolt walks down in steps of 18 to 44 units with up to ±23 sideways until 85% of the
        // height; each step has an 18% chance of a short branch.
        while (y < h * 0.85f) {
            float nx = x + (r.nextFloat() - 0.5f) * 46, ny = y + 18 + r.nextFloat() * 26;
            Gfx.line(x, y, nx, ny, 6, MenuTheme.alpha(0xFF2E7BFF, fade / 3));
            Gfx.line(x, y, nx, ny, 2.2f, MenuTheme.alpha(0xFFFFF4A0, fade));
            if (r.nextFloat() < 0.18f) Gfx.line(nx, ny, nx + (r.nextFloat() - 0.5f) * 90, ny + 40 + r.nextFloat() * 40, 1.2f, MenuTheme.alpha(0xFFFFF4A0, fade * 2 / 3));
            x = nx; y = ny;
        }
    }

    // ---- Bollwerk: je 25 gehaltene Betten eine Rune mehr, eine Verteidigung lässt das Wappen pulsieren ----
    private static void runes(float ox, float oy, float s, float sec) {
        Double v = Erfolge.value("win_with_bed_intact");
        // One rune is always lit, plus one per 25 wins with the bed intact, capped at 16: 60 such
        // wins light 1 + 2 = 3.
        int lit = Math.min(16, 1 + (v == null ? 0 : v.intValue()) / 25);
        // A fixed seed gives the same rune positions, sizes and glyphs every frame; the draw order
        // of the calls below must stay the same to keep that layout.
        Random r = new Random(11L);
        // Sechs verschiedene Glyphen, 16 Positionen.
        int[][][] glyph = {
            {{0,0,0,40},{0,10,20,0},{0,25,20,15}},
            {{0,0,20,40},{20,40,40,0}},
            {{0,40,20,0},{20,0,40,40},{10,20,30,20}},
            {{0,0,0,40},{0,40,30,40}},
            {{20,0,20,40},{0,15,40,15}},
            {{0,0,30,20},{30,20,0,40}}
        };
        for (int i = 0; i < 16; i++) {
            float gx = 80 + r.nextFloat() * 1720, gy = 80 + r.nextFloat() * 920;
            float sc = 1 + r.nextFloat() * 0.8f;
            int[][] g = glyph[r.nextInt(glyph.length)];
            boolean on = i < lit;
            // Lit runes breathe between alpha 145 and 255 with a per-rune phase; unlit ones stay
            // faint.
            int c = on ? MenuTheme.alpha(0xFF5FD3E0, Math.round(200 + 55 * (float)Math.sin(sec * 1.3 + i))) : 0x3A5FD3E0;
            for (int[] l : g) {
                if (on) Gfx.line(ox + (gx + l[0] * sc) * s, oy + (gy + l[1] * sc) * s, ox + (gx + l[2] * sc) * s, oy + (gy + l[3] * sc) * s, 8 * s, MenuTheme.alpha(0xFF5FD3E0, 50));
                Gfx.line(ox + (gx + l[0] * sc) * s, oy + (gy + l[1] * sc) * s, ox + (gx + l[2] * sc) * s, oy + (gy + l[3] * sc) * s, 3 * s, c);
            }
        }
        // Verteidigung zündet: ein Wappenpuls aus der Mitte.
        long age = System.currentTimeMillis() - defendAt;
        // The base pulse swings between 0.4 and 0.7; a defence adds up to 0.4 that decays over 8
        // seconds. The stroke clamps the sum at 1, the glow uses it unclamped.
        float pulse = 0.55f + 0.15f * (float)Math.sin(sec * 1.4) + (age < 8000 ? 0.4f * (1 - age / 8000f) : 0);
        float cx = ox + 960 * s, cy = oy + 540 * s;
        int c = MenuTheme.alpha(0xFF5FD3E0, Math.round(255 * Math.min(1, pulse)));
        Gfx.radial(cx, cy, 260 * s, MenuTheme.alpha(0xFF5FD3E0, Math.round(60 * pulse)));
        // Schild aus Linienpolygon.
        float[][] sh = {{-170,-200},{170,-200},{170,-20},{0,210},{-170,-20},{-170,-200}};
        // Consecutive point pairs form the outline; the last point repeats the first, so five
        // lines close the shield.
        for (int i = 0; i < sh.length - 1; i++)
            Gfx.line(cx + sh[i][0] * s, cy + sh[i][1] * s, cx + sh[i + 1][0] * s, cy + sh[i + 1][1] * s, 7 * s, c);
        Gfx.line(cx, cy - 200 * s, cx, cy + 200 * s, 4 * s, c);
        Gfx.line(cx - 170 * s, cy - 60 * s, cx + 170 * s, cy - 60 * s, 4 * s, c);
    }

    // ---- Ascendant: die Stufe zeigt die Liga, Pfeile steigen mit der Serie schneller ----
    private static void ascend(float ox, float oy, float s, float w, float h, float sec) {
        Ranked.State st = Ranked.get();
        int tier = st == null ? -1 : Ranked.tier(st.rating);
        // Maps the league index onto stair steps 0 to 11, with unranked players on step 0. It
        // divides by TIERS.length − 1, so it needs at least two leagues.
        int step = tier < 0 ? 0 : Math.round(tier * 11f / (Ranked.TIERS.length - 1));
        float t = step / 12f;
        // Higher steps are narrower and higher: step 0 gives width 1520 at y 1020; step 11 (t ≈
        // 0.917) gives about 237 wide at y ≈ 525.6.
        float sw = 1400 * (1 - t) + 120, y = 1020 - step * 62 * (1 - t * 0.3f);
        float glow = 0.6f + 0.4f * (float)Math.sin(sec * 2);
        Gfx.radial(ox + 960 * s, oy + (y - 9) * s, sw * 0.4f * s, MenuTheme.alpha(0xFF7FD8FF, Math.round(70 * glow)));
        Gfx.rect(ox + (960 - sw / 2) * s, oy + (y - 20) * s, sw * s, 4 * s, 2 * s, MenuTheme.alpha(0xFFF2C14E, Math.round(255 * glow)));
        int streak = st == null ? 0 : Math.max(0, st.streak);
        // Arrow speed grows from 30 to 210 units per second with the win streak, capped at ten
        // wins; negative streaks count as zero.
        float speed = 30 + 18 * Math.min(10, streak);
        for (int i = 0; i < 26; i++) {
            // Fixed per-index positions and sizes spread the 26 arrows without randomness; each
            // has its own speed factor from 0.6 to 1.2.
            float x = (i * 173 % 1000) / 1000f * w;
            float sz = 10 + i * 37 % 30;
            float yy = h + 30 - ((sec * speed * (0.6f + (i % 5) * 0.15f) + i * 97) % (h + 60));
            int c = MenuTheme.alpha(i % 3 == 0 ? 0xFFF2C14E : (i % 3 == 1 ? 0xFF7FD8FF : 0xFFFFFFFF), 170);
            Gfx.line(x - sz, yy + sz * 0.6f, x, yy - sz * 0.1f, Math.max(1.5f, sz * 0.16f), c);
            Gfx.line(x, yy - sz * 0.1f, x + sz, yy + sz * 0.6f, Math.max(1.5f, sz * 0.16f), c);
        }
    }

    // ---- Champion: Scheinwerfer und Konfetti ----
    private static void spotlight(float ox, float oy, float s, float mx, float my, float h) {
        float top = ox + 960 * s, tw = 60 * s, bw = 300 * s;
        // A trapezoid 120 × s wide at the top centre widens to 600 × s at the bottom under the
        // cursor x, fading from alpha 55 to fully transparent.
        Gfx.quad(top - tw, oy, MenuTheme.alpha(0xFFFFF0BE, 55), top + tw, oy, MenuTheme.alpha(0xFFFFF0BE, 55),
                 mx + bw, h, MenuTheme.alpha(0xFFFFF0BE, 0), mx - bw, h, MenuTheme.alpha(0xFFFFF0BE, 0));
        Gfx.radial(mx, my, 120, MenuTheme.alpha(0xFFFFF0BE, 40));
    }

    private static void confetti(float w, float h, float sec, boolean act) {
        int[] col = {0xFFF2C14E, 0xFFFFF1C4, 0xFF7FD8FF, 0xFFFFFFFF, 0xFFFF7A9C};
        // When not active, time is frozen at 3 seconds so the confetti shows a still picture.
        float tt = act ? sec : 3;
        for (int i = 0; i < 110; i++) {
            float x0 = (i * 211 % 1000) / 1000f * w;
            float sp = 30 + (i % 9) * 8;
            float y = (tt * sp + i * 71) % (h + 30) - 15;
            float x = x0 + (float)Math.sin(tt * 1.3 + i) * 18;
            float rot = tt * (1 + i % 4) + i, sz = 3 + i % 4;
            // Each piece is a rotated diamond with a long half-axis of 1.6 × size and a short one
            // of 0.5 × size; 1.57 is about a quarter turn.
            Gfx.quad(x + (float)Math.cos(rot) * sz * 1.6f, y + (float)Math.sin(rot) * sz * 1.6f, col[i % col.length],
                     x + (float)Math.cos(rot + 1.57) * sz * 0.5f, y + (float)Math.sin(rot + 1.57) * sz * 0.5f, col[i % col.length],
                     x - (float)Math.cos(rot) * sz * 1.6f, y - (float)Math.sin(rot) * sz * 1.6f, col[i % col.length],
                     x - (float)Math.cos(rot + 1.57) * sz * 0.5f, y - (float)Math.sin(rot + 1.57) * sz * 0.5f, col[i % col.length]);
        }
    }

    // ---- Sternenstaub: folgt dem Cursor nachtreibend ----
    private static final float[][] DUST = new float[40][];
    private static void dust(float mx, float my, float sec, boolean act) {
        for (int i = 0; i < DUST.length; i++) {
            if (DUST[i] == null) DUST[i] = new float[]{mx, my};
            // Each particle eases toward a point circling the cursor, covering 2% to 10.4% of the
            // gap per frame, so the trail depends on frame rate. When inactive the factor is 1 and
            // particles snap to their targets.
            float lag = 0.02f + (i % 8) * 0.012f;
            double ang = sec * (0.8 + (i % 5) * 0.2) + i;
            float r = 12 + (i % 7) * 9;
            float tx = mx + (float)Math.cos(ang) * r, ty = my + (float)Math.sin(ang) * r;
            DUST[i][0] += (tx - DUST[i][0]) * (act ? lag : 1);
            DUST[i][1] += (ty - DUST[i][1]) * (act ? lag : 1);
            float tw = 0.5f + 0.5f * (float)Math.sin(sec * 5 + i);
            Gfx.radial(DUST[i][0], DUST[i][1], 5, MenuTheme.alpha(0xFF9FD4FF, Math.round(120 * tw)));
            Gfx.circle(DUST[i][0], DUST[i][1], 1.1f, MenuTheme.alpha(0xFFFFFFFF, Math.round(160 + 90 * tw)));
        }
    }

    // ---- Zuhause: Kamin, Tageszeit nach Uhr, Ascy wärmt sich ----
    private static AscyWidget homeAscy;
    private static long crackleAt;
    private static void home(float ox, float oy, float s, float sec) {
        int hr = LocalTime.now().getHour();
        // Night runs from 20:00 to 06:59, dusk is hour 7 and 18:00 to 19:59, day the rest; at
        // 19:30 the window shows dusk colours.
        boolean night = hr < 7 || hr >= 20;
        boolean dusk = hr == 7 || (hr >= 18 && hr < 20);
        // Fenster.
        float wx = ox + 710 * s, wy = oy + 270 * s, ww = 145 * s, wh = 170 * s;
        int top = night ? 0xFF0A1226 : (dusk ? 0xFF3A2A5A : 0xFF5AA0E0);
        int bot = night ? 0xFF16264A : (dusk ? 0xFFE08A50 : 0xFFAED4F2);
        Gfx.rect(wx, wy, ww, wh, 0, top, bot, 1);
        if (night) {
            // A fixed seed keeps the 50 stars in place from frame to frame.
            Random r = new Random(15);
            for (int i = 0; i < 50; i++) Gfx.circle(wx + r.nextFloat() * ww, wy + r.nextFloat() * wh, 1.4f * s + 0.4f, MenuTheme.alpha(0xFFE6ECFA, 140 + r.nextInt(100)));
            Gfx.circle(wx + ww - 120 * s, wy + 80 * s, 40 * s, 0xFFF0ECD2); // Mond
        } else {
            Gfx.radial(wx + ww - 120 * s, wy + 90 * s, 90 * s, MenuTheme.alpha(0xFFFFF4C8, dusk ? 140 : 200));
            Gfx.circle(wx + ww - 120 * s, wy + 90 * s, 34 * s, dusk ? 0xFFFFB070 : 0xFFFFF6D0); // Sonne
        }
        // Kamin.
        float fx = ox + 706 * s, fy = oy + 570 * s;
        Gfx.radial(fx + 260 * s, fy - 60 * s, 320 * s, MenuTheme.alpha(0xFFFF8A30, Math.round(90 + 30 * (float)Math.sin(sec * 6))));
        for (int k = 0; k < 7; k++) {
            float x = fx + 185 * s + k * 22 * s;
            // Seven flame tongues, each with its own flicker speed, 30 to 80 units high before
            // scaling.
            float fh = (55 + 25 * (float)Math.sin(sec * (5 + k) + k * 2)) * s;
            Gfx.quad(x - 30 * s, fy, 0xF0FF7820, x + 30 * s, fy, 0xF0FF7820,
                     x + 4 * s * (float)Math.sin(sec * 9 + k), fy - fh, 0x00FFE070, x + 4 * s * (float)Math.sin(sec * 9 + k), fy - fh, 0x00FFE070);
        }
        // crackleAt starts at 0, so the first frame plays the fire sound; after that it repeats
        // every 4 to 10 seconds. This happens whether or not the scene is active.
        if (System.currentTimeMillis() > crackleAt) {
            crackleAt = System.currentTimeMillis() + 4000 + RND.nextInt(6000);
            Minecraft.func_71410_x().func_147118_V().func_147682_a(
                PositionedSoundRecord.func_147674_a(new ResourceLocation("fire.fire"), 1f + RND.nextFloat() * 0.3f));
        }
        // Created once and reused, so the widget keeps its own state across frames.
        if (homeAscy == null) homeAscy = new AscyWidget();
        homeAscy.draw(ox + 806 * s, oy + 650 * s, 150 * s, Ui.mx, Ui.my, true);
    }

    // ---- Lumen: Insel für Insel unter dem Licht ----
    private static AscyWidget homeIsland;
    private static void islands(float ox, float oy, float s, float sec) {
        Double v = Erfolge.value("diary_pages");
        int pages = v == null ? 0 : v.intValue();
        // Eight islands light up over 12 diary pages, rounded: 6 pages light 4, 12 or more light
        // all 8.
        int lit = Math.min(8, Math.round(pages * 8f / 12));
        float cx = ox + 960 * s, cy = oy + 540 * s;
        // Orbit.
        for (int i = 0; i < 64; i++) {
            double a1 = i / 64.0 * Math.PI * 2, a2 = (i + 1) / 64.0 * Math.PI * 2;
            Gfx.line(cx + (float)Math.cos(a1) * 640 * s, cy + (float)Math.sin(a1) * 300 * s,
                     cx + (float)Math.cos(a2) * 640 * s, cy + (float)Math.sin(a2) * 300 * s, 2 * s, 0x46FFD68C);
        }
        float[] home = null;
        for (int k = 0; k < 8; k++) {
            // Islands orbit slowly, 0.02 radians per second, on an ellipse of 640 × 300 scaled
            // units; lower islands (positive sine) are drawn up to 1.1 times larger, upper ones
            // down to 0.75.
            double ang = k / 8.0 * Math.PI * 2 + 0.2 + sec * 0.02;
            float x = cx + (float)Math.cos(ang) * 640 * s, y = cy + (float)Math.sin(ang) * 300 * s;
            float sc = 0.75f + 0.35f * ((float)Math.sin(ang) + 1) / 2;
            float w = 150 * sc * s, hh = 34 * sc * s;
            boolean on = k < lit;
            // Insel = Hügel.
            Gfx.quad(x - w, y, 0xFF46301E, x + w, y, 0xFF46301E, x + w * 0.5f, y + hh * 2.6f, 0xFF2E2014, x - w * 0.6f, y + hh * 2.4f, 0xFF2E2014);
            StartLayouts.ellipseFill(x, y, w, hh * 0.6f, 0, on ? 0xFF5C9646 : 0xFF3A4A34);
            if (on) {
                Gfx.radial(x, y - 60 * sc * s, 50 * sc * s, MenuTheme.alpha(0xFFFFD68C, Math.round(150 + 60 * (float)Math.sin(sec * 2 + k))));
                Gfx.circle(x, y - 60 * sc * s, 8 * s, 0xFFFFD68C);
            }
            // Island 2 is remembered as the spot where the Ascy widget sits.
            if (k == 2) home = new float[]{x, y, sc};
        }
        // Ascys Insel: ab 12 Tagebuchseiten sichtbar.
        if (pages >= 12 && home != null) {
            if (homeIsland == null) homeIsland = new AscyWidget();
            homeIsland.draw(home[0], home[1] - 50 * home[2] * s, 90 * home[2] * s, Ui.mx, Ui.my, true);
        }
    }

    /** Verziert die Kachel des aktiven Exklusiv-Themes in dessen Stil. */
    static void decorate(String name, float x, float y, float w, float h, float u) {
        Design.Mood m = active();
        // Only the tile whose name equals the active exclusive theme gets decorated; other tiles,
        // and all tiles under ordinary themes, are left untouched.
        if (m == null || !m.name.equals(name)) return;
        // Seconds that wrap every 100 seconds, driving the tile animations below.
        float t = (System.currentTimeMillis() % 100_000) / 1000f;
        boolean mv = ThemeKit.moving();
        int acc = MenuTheme.acc;
        switch (m.exKey) {
            case "titan":
                // Nieten an den vier Ecken.
                for (float[] p : new float[][]{{x + 8 * u, y + 8 * u}, {x + w - 8 * u, y + 8 * u},
                        {x + 8 * u, y + h - 8 * u}, {x + w - 8 * u, y + h - 8 * u}}) {
                    Gfx.circle(p[0], p[1], 3.2f * u, 0xFF787E88);
                    Gfx.circle(p[0] - 0.8f * u, p[1] - 0.8f * u, 1.4f * u, 0xFFC8CED6);
                }
                break;
            case "obsidian":
                // Risse aus den Ecken.
                for (int i = 0; i < 4; i++) {
                    float cx = i % 2 == 0 ? x : x + w, cy = i < 2 ? y : y + h;
                    float sx = i % 2 == 0 ? 1 : -1, sy = i < 2 ? 1 : -1;
                    Gfx.quad(cx, cy, acc, cx + sx * 16 * u, cy, MenuTheme.alpha(acc, 0), cx + sx * 6 * u, cy + sy * 6 * u, acc, cx, cy + sy * 16 * u, MenuTheme.alpha(acc, 0));
                }
                break;
            case "blitz":
                // Blitzstrich an der Oberkante, treibt.
                Random r = new Random(mv ? (long)(t * 12) : 1);
                float px = x + 12 * u, py = y;
                while (px < x + w - 12 * u) {
                    float nx = px + 6 * u + r.nextFloat() * 10 * u, ny = y + (r.nextFloat() - 0.5f) * 4 * u;
                    Gfx.line(px, py, nx, ny, 1.2f * u, MenuTheme.alpha(0xFFFFE14A, 200));
                    px = nx; py = ny;
                }
                break;
            case "endgegner":
                // Gehörnter Rand: zwei Hörner über dem Kachelrand.
                Gfx.quad(x + 10 * u, y, 0xFF7A0A14, x + 26 * u, y, 0xFF7A0A14, x + 2 * u, y - 14 * u, 0xFFFF2D3A, x + 2 * u, y - 14 * u, 0xFFFF2D3A);
                Gfx.quad(x + w - 26 * u, y, 0xFF7A0A14, x + w - 10 * u, y, 0xFF7A0A14, x + w - 2 * u, y - 14 * u, 0xFFFF2D3A, x + w - 2 * u, y - 14 * u, 0xFFFF2D3A);
                break;
            case "inferno": case "phoenix":
                // Glutleiste unter der Kachel, atmet.
                Gfx.rect(x + 12 * u, y + h - 3 * u, w - 24 * u, 3 * u, 1.5f * u, MenuTheme.alpha(acc, Math.round(170 + 80 * (float)Math.sin(t * 3))));
                break;
            case "trophaeenhalle": case "champion":
                // Goldrahmen-Innenlinie.
                Gfx.border(x + 5 * u, y + 5 * u, w - 10 * u, h - 10 * u, 6 * u, 1 * u, MenuTheme.alpha(0xFFF2C14E, 170));
                break;
            case "bollwerk":
                // Fugenlinie wie in Stein gehauen.
                Gfx.border(x, y, w, h, 4 * u, 3 * u, MenuTheme.alpha(0xFF323E44, 230));
                break;
            case "mondwolf":
                // Silberner Mond in der Ecke.
                Gfx.circle(x + w - 18 * u, y + 14 * u, 5 * u, 0xFFE8ECF4);
                Gfx.circle(x + w - 15 * u, y + 13 * u, 4.6f * u, MenuTheme.bg1);
                break;
            // Reached by ascendant, sternenstaub, zuhause and lumen.
            default:
                // Standard: Akzentlinie, bei Bewegung mit wanderndem Lichtpunkt.
                Gfx.rect(x + 14 * u, y + u, w - 28 * u, 1.5f * u, 0.75f * u, MenuTheme.alpha(acc, 190));
                if (mv) {
                    // The light point crosses the accent line once every 4 seconds.
                    float p = (t * 0.25f) % 1;
                    Gfx.rect(x + 14 * u + (w - 40 * u) * p, y + u, 12 * u, 1.5f * u, 0.75f * u, 0xCCFFFFFF);
                }
        }
    }

    /** Verziert einen Knopf im aktiven Exklusiv-Theme. */
    static void button(float x, float y, float w, float h, float hover) {
        // Titan adds four rivets; blitz draws sparks only while hover exceeds 0.3. Other exclusive
        // themes leave buttons unchanged.
        Design.Mood m = active();
        if (m == null) return;
        if ("titan".equals(m.exKey)) {
            // Nieten an den Ecken.
            Gfx.circle(x + 3, y + 3, 1.2f, 0xFFA9B0BA);
            Gfx.circle(x + w - 3, y + 3, 1.2f, 0xFFA9B0BA);
            Gfx.circle(x + 3, y + h - 3, 1.2f, 0xFFA9B0BA);
            Gfx.circle(x + w - 3, y + h - 3, 1.2f, 0xFFA9B0BA);
        } else if ("blitz".equals(m.exKey) && hover > 0.3f) {
            // Blitzstriche zünden, solange die Maus verweilt.
            Random r = new Random(System.currentTimeMillis() / 80);
            for (int i = 0; i < 3; i++) {
                float px = x + r.nextFloat() * w, py = r.nextBoolean() ? y : y + h;
                Gfx.line(px, py, px + (r.nextFloat() - 0.5f) * 8, py + (r.nextFloat() - 0.5f) * 6, 1f, 0xEEFFE14A);
            }
        }
    }

    /** Vorschaubilder, einmal je Theme geladen. */
    private static final Map<String, Integer> PREVIEW = new HashMap<>();
    static int preview(String key) {
        Integer t = PREVIEW.get(key);
        if (t == null) {
            t = -1;
            try (InputStream in = ExclusiveThemes.class.getResourceAsStream("/assets/bwclient/textures/backgrounds/exklusiv/" + key + "/hinten.jpg")) {
                if (in != null) {
                    BufferedImage img = ImageIO.read(in);
                    // The background image is scaled to 480 × 270 with bilinear filtering before
                    // it becomes a texture, so each preview has that fixed small size.
                    BufferedImage small = new BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = small.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(img, 0, 0, 480, 270, null);
                    g.dispose();
                    t = new DynamicTexture(small).func_110552_b();
                }
            } catch (Exception e) { BwLog.LOG.warn("Vorschau ex_" + key + " nicht ladbar: " + e); }
            PREVIEW.put(key, t);
        }
        return t;
    }

    static void badge(float x, float y) {
        String b = tr("EXKLUSIV", "EXCLUSIVE");
        // The badge is drawn to the left of x, so x is its right edge; its width is the text width
        // plus 14 and its corners are fully rounded at height 18.
        float bw = UiFont.width(b, 11, true) + 14;
        Gfx.rect(x - bw, y, bw, 18, 9, 0xF0140F06);
        Gfx.border(x - bw, y, bw, 18, 9, 1.2f, 0xFFF2C14E);
        UiFont.center(b, x - bw / 2, y + (18 - UiFont.lineHeight(11)) / 2f, 11, true, 0xFFF2C14E);
    }

    /** Freischalt-Moment: abgedunkelter Hintergrund, Vorschaubild zoomt heraus, Name blendet ein. */
    private static Design.Mood moment;
    private static long momentAt;
    static void moment(float w, float h) {
        if (moment == null) return;
        long age = System.currentTimeMillis() - momentAt;
        // After 2.6 seconds the moment clears itself, so later calls return at once.
        if (age > 2600) { moment = null; return; }
        float t = age / 2600f;
        // Fades in over the first 18% (about 468 ms) and out over the last 20%; at age 1300 ms, t
        // = 0.5, the opacity is 1 and the zoom is 1.15.
        float in = Math.min(1, t / 0.18f), out = t > 0.8f ? (t - 0.8f) / 0.2f : 0;
        float a = in * (1 - out);
        int tex = preview(moment.exKey);
        float z = 1.25f - 0.20f * t; // das Bild zieht sich zurück
        Gfx.rect(0, 0, w, h, 0, MenuTheme.alpha(0xFF000000, Math.round(200 * a)));
        if (tex >= 0) {
            float iw = w * z, hgt = iw * 9 / 16;
            // Cover fit at 16:9: for w = 1600, h = 1000, z = 1.25 the width gives height 1125,
            // less than 1250, so the height becomes 1250 and the width about 2222, centred and
            // cropped by the screen.
            if (hgt < h * z) { hgt = h * z; iw = hgt * 16 / 9; }
            Gfx.texQuad((w - iw) / 2, (h - hgt) / 2, iw, hgt, tex, 1, 1, MenuTheme.alpha(0xFFFFFFFF, Math.round(255 * a)));
        }
        Gfx.rect(0, h * 0.38f, w, h * 0.24f, 0, MenuTheme.alpha(0xFF000000, Math.round(150 * a)));
        // The global alpha is multiplied for the two text lines and restored afterwards; without
        // the restore everything drawn later would stay faded.
        float old = Gfx.alpha; Gfx.alpha = old * a;
        UiFont.center(tr("EXKLUSIVES THEME FREIGESCHALTET","EXCLUSIVE THEME UNLOCKED"), w / 2, h * 0.41f, 16, true, 0xFFF2C14E);
        UiFont.center(tr(moment.name,moment.nameEn), w / 2, h * 0.46f, 48, true, 0xFFFFFFFF);
        Gfx.alpha = old;
    }
    /** Zeigt den Freischalt-Moment eines Themes – nur zum Testen. */
    public static void debugMoment(int i) { moment = Design.EXCLUSIVE[i]; momentAt = System.currentTimeMillis(); }

    /** Anzahl der mitgelieferten Themes. */
    public static int count() { return DEFS.length; }
    /** Name mit Sperrstand – für den Prüf-Schalter. */
    static JsonElement debugList() {
        JsonArray a = new JsonArray();
        for (Design.Mood m : Design.EXCLUSIVE) a.add(new JsonPrimitive(m.name + "=" + unlocked(m)));
        return a;
    }
    /** Wählt ein Theme unabhängig vom Erfolg – nur zum Testen. */
    public static void debugChoose(int i) { choose(Design.EXCLUSIVE[i]); }
}
