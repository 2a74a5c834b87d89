/*
 * Loads achievement definitions from a bundled JSON resource, turns each condition text into a
 * variable, a comparison and a numeric target, and checks them against a persisted store of
 * values. Values come from round logs (afterRound, then round, roundPhase2 and roundPhase3), from
 * a one-time archive import on first start, from polls of module state every 100 client ticks, and
 * from direct counter and report calls. Every path ends in check, which stamps newly met
 * achievements with a time, queues toasts and saves when anything changed. The store is one
 * in-memory JSON object with "vals" and "unlocked" sections, written whole to a data file. Queued
 * toasts are drawn one at a time for 4.6 s over the HUD or open menus, with a clickable equip
 * button inside menus, and icons are loaded once and cached as textures, grayed when locked.
 */
package de.dranetor.client.module.general;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.ascy.AscyPath;
import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.DesktopAscyEvents;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.SignalColors;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.ExclusiveThemes;
import de.dranetor.client.gui.menu.ReliableScreens;
import de.dranetor.client.module.ClientModule;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Mouse;

/**
 * Erfolge über Zielwerte: Variable, Vergleich, Zielwert. Werte stammen aus echten
 * Daten (Runden-Archiv, Stats, Modul-Zustände): fehlt die Datenquelle,
 * schaltet der Erfolg nie frei. Persistiert, mit einmaligem Rückwärts-Import alter Runden.
 */
public final class Erfolge {
    /**
     * Def.tier indexes into TIERS; TIER_COLOR is indexed by the same tier, so both arrays must
     * keep the same length and order.
     */
    public static final String[] TIERS = {"bronze", "silber", "gold", "diamant", "geheim"};
    public static final int[] TIER_COLOR = {0xFFC98A5B, 0xFFB8C4D2, 0xFFF2C14E, 0xFF6FE3F5, 0xFFB866E0};

    /**
     * One achievement, filled by all() and then by parse(); var, op and target come only from
     * parse(), and target stays NaN when the condition yields no number, which makes supported()
     * false.
     */
    public static final class Def {
        public String id, name, desc, cond, icon, genre;
        String nameEn, descEn; // optionale englische Anzeige (Zielwerte bleiben sprachneutral)
        public int tier;
        public boolean secret;
        String var, op;
        double target = Double.NaN;

        /** Anzeigename in der GUI-Sprache (englisch wenn per Sprachwahl gesetzt). */
        public String title() { return Lang.english() && nameEn != null ? nameEn : name; }

        /** Beschreibung in der GUI-Sprache. */
        public String text() { return Lang.english() && descEn != null ? descEn : desc; }
        /**
         * True only when parse found a variable that is either listed in SUPPORTED or was produced
         * by the date form, and a numeric target; "wins >= 10" qualifies, a condition naming an
         * unlisted variable never unlocks.
         */
        public boolean supported() {
            return var != null && (SUPPORTED.contains(var) || var.startsWith("date_") || var.startsWith("win_date_")) && !Double.isNaN(target);
        }
        /**
         * Only ">=" and ">" count as upward; every other operator is treated as yes/no by
         * progress().
         */
        public boolean upward() { return ">=".equals(op) || ">".equals(op); }
        public double target() { return target; }
        public String var() { return var; }
    }

    /**
     * Variables a condition may name and still count as supported; internal keys that start with
     * an underscore (_streak, _maps, _themes, _sinceDemote and others) are kept out of this set,
     * so no condition on them can be met.
     */
    public static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
            // Basis-Stats
            "client_start", "games", "wins", "beds", "finals", "winstreak",
            // Rundenfakten
            "win_under_s", "win_no_death", "win_kills", "beds_in_game", "kills_in_game",
            "bed_before_s", "final_before_s", "bed_while_invis", "win_with_bed_intact",
            "win_without_bed", "void_deaths", "maps_played", "game_len_s",
            // Client / Module (Live-Zustand)
            "theme_changed", "theme_redesign_used", "modules_active", "web_profile",
            "cape_equipped", "ranked_placed", "ranked_tier", "tournament_wins",
            "eventpass_max", "drill_gold", "analysis_opened", "sim_games", "ascy_fed",
            "ascy_food_types", "ascy_pets", "ascy_fed_streak_days",
            "ascy_stage", "finals_in_5s", "finals_in_10s", "revenge_final", "kb_void_kills",
            "counter_bed_s", "traps_triggered", "wool_placed", "bridge_len", "diamonds",
            "emeralds", "buys_in_game", "dia_armor_before_s", "gold_held", "golden_apples",
            "silverfish_used", "wins_solo", "wins_doubles", "wins_3s", "wins_4s",
            "wins_4v4", "modes_won", "wins_same_map", "drill_pb", "seasons_finished",
            "themes_tried", "wins_theme_matrix", "games_weekend",
            "first_game_of_day_win", "win_xmas", "friends", "invites_installed",
            "ascy_accessories", "ascy_front_view", "ascy_spam", "win_hour", "konami",
            "look_up_s", "ascy_eclipse_click", "ascy_spin_ccw", "ascy_alone_s",
            "regen_score", "arcade_all_over", "lexikon_maps_read", "statcard_shared",
            "clan_goal_top",
            "blocks_placed_game", "win_never_above_spawn", "end_unspent_resources",
            "win_no_armor_bought", "win_only_wood_sword", "win_bed_lost_before_s",
            "bed_survived_wool_only", "gg_after_win", "promote_within_after_demote",
            "games_ranked_paused", "daily_goal_then_quit",
            "mentor_goals", "mentee_goals"));

    /**
     * Filled once by all() and returned directly to callers; GENRES keeps the order of the
     * "genres" array in the resource.
     */
    private static final List<Def> DEFS = new ArrayList<>();
    private static final List<String> GENRES = new ArrayList<>();

    Erfolge() {}

    /**
     * Chooses between the two given literals by the current GUI language; nothing is looked up.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /** Decodiert geheime Texte (base64 + Byte-Umkehrung). */
    static String reveal(String s) {
        // Decodes base64, then reverses the byte order in place by swapping from both ends until
        // the indices meet (bytes 1,2,3 become 3,2,1), and reads the result as UTF-8.
        byte[] b = Base64.getDecoder().decode(s);
        for (int i = 0, j = b.length - 1; i < j; i++, j--) { byte t = b[i]; b[i] = b[j]; b[j] = t; }
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Loads definitions only while DEFS is empty, so after a successful load this just returns the
     * cached list. On any exception the error is logged and whatever was added so far is returned.
     */
    public static synchronized List<Def> all() {
        if (!DEFS.isEmpty()) return DEFS;
        try (InputStream in = Erfolge.class.getResourceAsStream("/assets/bwclient/erfolge/erfolge.json")) {
            JsonObject o = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement g : o.getAsJsonArray("genres")) GENRES.add(g.getAsString());
            if (o.has("genres_en")) for (JsonElement g : o.getAsJsonArray("genres_en")) GENRES_EN.add(g.getAsString());
            for (JsonElement el : o.getAsJsonArray("erfolge")) {
                JsonObject j = el.getAsJsonObject();
                // A "verdeckt" entry stores its descriptions, condition and icon encoded, so they
                // pass through reveal(); id, name and genre are always read as plain text.
                boolean hidden = j.has("verdeckt") && j.get("verdeckt").getAsBoolean();
                Def d = new Def();
                d.id = j.get("id").getAsString();
                d.name = j.get("name").getAsString();
                d.nameEn = j.has("name_en") ? j.get("name_en").getAsString() : null;
                d.descEn = j.has("beschreibung_en")
                        ? (hidden ? reveal(j.get("beschreibung_en").getAsString()) : j.get("beschreibung_en").getAsString()) : null;
                d.desc = hidden ? reveal(j.get("beschreibung").getAsString()) : j.get("beschreibung").getAsString();
                d.cond = hidden ? reveal(j.get("bedingung").getAsString()) : j.get("bedingung").getAsString();
                d.icon = hidden ? reveal(j.get("icon").getAsString()) : j.get("icon").getAsString();
                // The "icons/" prefix is dropped because icon() builds the full resource path
                // itself.
                d.icon = d.icon.replace("icons/", "");
                d.genre = j.get("genre").getAsString();
                // An unknown "stufe" gives indexOf -1, which is clamped to 0, the first tier.
                d.tier = Math.max(0, Arrays.asList(TIERS).indexOf(j.get("stufe").getAsString()));
                d.secret = j.get("geheim").getAsBoolean();
                // parse runs after the condition has been revealed, so hidden entries are parsed
                // in plain form.
                parse(d);
                DEFS.add(d);
            }
        } catch (Exception e) {
            BwLog.LOG.warn("Erfolge nicht geladen: " + e);
        }
        return DEFS;
    }

    public static List<String> genres() { all(); return GENRES; }
    /**
     * English genre names, matched to GENRES by position.
     */
    private static final List<String> GENRES_EN = new ArrayList<>();

    /** Genre-Anzeigename in der GUI-Sprache. */
    public static String genreName(String de) {
        // Falls back to the German name when the language is not English, the genre is unknown, or
        // the English list is shorter than the German one.
        int i = genres().indexOf(de);
        return Lang.english() && i >= 0 && i < GENRES_EN.size() ? GENRES_EN.get(i) : de;
    }

    /**
     * Tries three condition forms in order: a single date, the fixed Christmas window, then
     * "variable operator value".
     */
    private static void parse(Def d) {
        // date == MM-TT / win_date == MM-TT: Erfolg an diesem Datum.
        Matcher dm = Pattern.compile("^\\s*(date|win_date)\\s*==\\s*(\\d\\d-\\d\\d)\\s*$").matcher(d.cond);
        // Example: "date == 12-31" gives var "date_12-31", op "==" and target 1, so the
        // achievement unlocks once that variable holds exactly 1.
        if (dm.find()) { d.var = dm.group(1) + "_" + dm.group(2); d.op = "=="; d.target = 1; return; }
        // "12-24..12-26": festes Zeitfenster — als saisonaler Erfolg behandelt.
        if (d.cond.replace(" ", "").equals("win_datein12-24..12-26")) { d.var = "win_xmas"; d.op = "=="; d.target = 1; return; }
        // The two-character operators come first in the alternation so ">=" is not read as ">"
        // followed by "=". Spaces are optional, so "wins>=10" also matches; the value token may
        // contain lowercase letters, digits, dot, underscore and minus.
        Matcher m = Pattern.compile("^\\s*([a-z0-9_]+)\\s*(>=|<=|==|>|<)\\s*([a-z0-9_.-]+)\\s*$").matcher(d.cond);
        if (!m.find()) return; // keine Zahl ableitbar → nicht unterstützt, niemals geraten
        d.var = m.group(1); d.op = m.group(2);
        String v = m.group(3);
        // Three words map to fixed targets ("ranked_tier >= gold" gives target 2, "top" gives the
        // last index of Ranked.TIERS); any other token must parse as a double or target stays NaN
        // and the achievement is unsupported.
        switch (v) {
            case "gold": d.target = 2; break;
            case "diamond": d.target = 4; break;
            case "top": d.target = Ranked.TIERS.length - 1; break;
            default:
                try { d.target = Double.parseDouble(v); } catch (NumberFormatException e) { d.target = Double.NaN; }
        }
    }

    // ── Persistenz ────────────────────────────────────────────────────────────

    private static File file() { return ClientConfig.dataFile("erfolge.json"); }
    /**
     * The loaded store; null means it is read again from the file on the next access, which
     * debugReload relies on. Once unreadable is set, save() does nothing.
     */
    private static JsonObject data;
    private static boolean unreadable;

    private static synchronized JsonObject data() {
        if (data == null) {
            try {
                File f = file();
                // A missing or unreadable file starts an empty store. save() never writes over an
                // unreadable file.
                data = f.isFile() ? new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
            } catch (Exception e) { data = new JsonObject(); unreadable = true; }
            // Both sections are created here, so every caller can use getAsJsonObject("vals") and
            // ("unlocked") without checking for null.
            if (!data.has("vals")) data.add("vals", new JsonObject());
            if (!data.has("unlocked")) data.add("unlocked", new JsonObject());
        }
        return data;
    }

    /**
     * Set by every mutator and cleared only after a successful write; check() saves when it is
     * set.
     */
    private static boolean dirty;

    /**
     * data() is called first so that unreadable reflects a real load attempt before the write is
     * decided. A failed write is logged and leaves dirty set, so the next check() tries again.
     */
    static synchronized void save() {
        JsonObject d = data();
        if (unreadable) return;
        try { Files.write(file().toPath(), d.toString().getBytes(StandardCharsets.UTF_8)); dirty = false; }
        catch (Exception e) { BwLog.LOG.warn("Erfolge nicht gespeichert", e); }
    }

    private static JsonObject vals() { return data().getAsJsonObject("vals"); }

    /**
     * Returns null for a variable that was never written; met() treats that as not met and
     * progress() as 0.
     */
    public static synchronized Double value(String var) {
        JsonObject v = vals();
        return v.has(var) ? v.get(var).getAsDouble() : null;
    }

    /**
     * add treats a missing value as 0 (add("games", 1) on an empty store gives 1). max only raises
     * and min only lowers, and both accept the first value they see. min suits best-time
     * variables: min("win_under_s", 600) then min("win_under_s", 720) keeps 600.
     */
    static synchronized void add(String var, double n) { Double o = value(var); vals().addProperty(var, (o == null ? 0 : o) + n); dirty = true; }
    static synchronized void max(String var, double n) { Double o = value(var); if (o == null || n > o) { vals().addProperty(var, n); dirty = true; } }
    static synchronized void min(String var, double n) { Double o = value(var); if (o == null || n < o) { vals().addProperty(var, n); dirty = true; } }
    static synchronized void set(String var, double n) { vals().addProperty(var, n); dirty = true; }

    /**
     * "unlocked" maps an achievement id to the time of unlock in milliseconds; unlockedAt returns
     * 0 when there is none.
     */
    public static synchronized boolean unlocked(Def d) { return data().getAsJsonObject("unlocked").has(d.id); }
    public static synchronized long unlockedAt(Def d) { JsonObject u = data().getAsJsonObject("unlocked"); return u.has(d.id) ? u.get(d.id).getAsLong() : 0; }
    /**
     * A null genre counts across all achievements; count(String) below uses the same filter
     * without the unlock test.
     */
    public static int unlockedCount(String genre) {
        int n = 0;
        for (Def d : all()) if ((genre == null || genre.equals(d.genre)) && unlocked(d)) n++;
        return n;
    }
    public static int count(String genre) {
        int n = 0;
        for (Def d : all()) if (genre == null || genre.equals(d.genre)) n++;
        return n;
    }

    /** Fortschritt 0..1 für aufsteigende Ziele, sonst -1 (Ja/Nein). */
    public static double progress(Def d) {
        // The ratio is clamped to 0..1 and the divisor is at least 1, so a target of 0 or below 1
        // never divides by zero; 3 wins against target 10 gives 0.3, 15 wins gives 1.
        if (!d.supported() || !d.upward()) return -1;
        Double v = value(d.var);
        return v == null ? 0 : Math.max(0, Math.min(1, v / Math.max(1, d.target)));
    }

    /**
     * "==" and any other operator fall to the default branch, which compares with a 1e-9 tolerance
     * so stored doubles like 1.0 match target 1.
     */
    static boolean met(Def d) {
        if (!d.supported()) return false;
        Double v = value(d.var);
        if (v == null) return false;
        switch (d.op) {
            case ">=": return v >= d.target;
            case ">": return v > d.target;
            case "<=": return v <= d.target;
            case "<": return v < d.target;
            default: return Math.abs(v - d.target) < 1e-9;
        }
    }

    /**
     * Walks every definition; one already unlocked is skipped, so an unlock is never undone here
     * and never announced twice. With quiet set, unlocks are only recorded, without toast, reward
     * notice, Ascy reaction or desktop event, which start() uses for the historical import. The
     * final save also writes any value changes made by earlier mutators.
     */
    static synchronized void check(boolean quiet) {
        boolean announceDesktop = false;
        for (Def d : all()) {
            if (unlocked(d) || !met(d)) continue;
            data().getAsJsonObject("unlocked").addProperty(d.id, System.currentTimeMillis());
            dirty = true;
            if (!quiet) {
                announceDesktop = true; // genau EIN Desktop-Aufmerksamkeitspuls pro Durchgang
                TOASTS.add(d);
                Rewards.announce(d);
                // Menü offen → Ascy reagiert direkt darauf.
                if (Minecraft.func_71410_x().field_71462_r != null)
                    AscyWidget.MENU.brain.react(d.secret ? "erfolg_geheim" : "erfolg_freigeschaltet");
            }
        }
        // Fires at most once per pass, however many achievements unlocked in it.
        if (announceDesktop) DesktopAscyEvents.achievement();
        if (dirty) save();
    }

    // ── Rückwärts-Import alter Daten ──────────────────────────────────────────

    public static void start() {
        // Runs its body only once per session; later calls from onTick return at once.
        if (started) return;
        started = true;
        all();
        // The "imported" key is stored in the data file, so the archive is replayed only on the
        // very first start. The order matters: import the rounds, poll current state, set the
        // marker, then unlock silently.
        if (!data().has("imported")) {            // einmalig: Archiv nachrechnen
            importArchive();
            pollValues();                          // Ist-Stand
            data().addProperty("imported", System.currentTimeMillis());
            check(true);
        }
        // Counted on every launch after the import, and this check is the one that announces
        // anything newly met.
        add("client_start", 1);
        check(false);
        Rewards.grantRetroactive();
        Halloween.grantOnStart();
        GameEvents.grantOnStart();
    }
    private static boolean started;

    /**
     * Rounds are sorted by id so the streak logic in round() sees them in that order. Archive
     * entries carry no event times, so -1, false and 0 are passed, which skips the first-bed,
     * first-final, invisibility and void facts; bedLost -1 sets neither bed-related win fact. If
     * an exception occurs, values already added stay in the store.
     */
    private static void importArchive() {
        try {
            List<RoundArchive.Entry> l = new ArrayList<>(RoundArchive.list());
            l.sort((a, b) -> Long.compare(a.id, b.id));
            Set<String> maps = new HashSet<>();
            int n = 0;
            for (RoundArchive.Entry e : l) {
                // Shared rounds are skipped entirely, and simulated rounds count only toward
                // sim_games.
                if (!e.sharedBy.isEmpty()) continue;            // geteilte Runde — nicht zählen
                if (e.sim) { add("sim_games", 1); continue; }   // simulierte Test-Runden
                round(e.won, e.kills, e.finals, e.beds, e.durationSec, e.deaths == 0,
                        -1, -1, false, -1, 0);
                if (e.map != null && !e.map.isEmpty()) maps.add(e.map.toLowerCase(Locale.ROOT));
                n++;
            }
            max("maps_played", maps.size());
            // The distinct map names are stored under "_maps" so afterRound can keep deduplicating
            // against them.
            vals().add("_maps", new Gson().toJsonTree(new ArrayList<>(maps))); // Kartennamen mitspeichern
            BwLog.LOG.info("Erfolge: " + n + " Runden rückwirkend eingelesen");
        } catch (Exception e) {
            BwLog.LOG.warn("Erfolge: Archiv nicht eingelesen: " + e);
        }
    }

    /** Eine Runde verbuchen (Import und Live). */
    private static void round(boolean won, int kills, int finals, int beds, int dur, boolean noDeath,
                              int firstBedSec, int firstFinalSec, boolean invisBed, int bedLost, int voidDeaths) {
        // Negative time arguments mean unknown and are skipped; only durations above 0 are
        // recorded.
        add("games", 1);
        add("beds", beds);
        add("finals", finals);
        max("beds_in_game", beds);
        max("kills_in_game", kills);
        if (dur > 0) max("game_len_s", dur);
        if (firstBedSec >= 0) min("bed_before_s", firstBedSec);
        if (firstFinalSec >= 0) min("final_before_s", firstFinalSec);
        if (invisBed) set("bed_while_invis", 1);
        add("void_deaths", voidDeaths);
        if (won) {
            add("wins", 1);
            // Gewinnserie: zählt aufeinanderfolgende Siege, eine Niederlage setzt sie zurück.
            Double s = value("_streak");
            double streak = (s == null ? 0 : s) + 1;
            set("_streak", streak);
            max("winstreak", streak);
            if (dur > 0) min("win_under_s", dur);
            if (noDeath) set("win_no_death", 1);
            if (kills == 0) set("win_kills", 0);
            // bedLost 0 means the bed survived the win, 1 means the game was won without a bed,
            // and any other value records neither.
            if (bedLost == 0) set("win_with_bed_intact", 1);
            else if (bedLost == 1) set("win_without_bed", 1);
        } else {
            set("_streak", 0);
        }
    }

    /** Live direkt nach einer Runde auswerten. */
    static void afterRound(AiCoach.RoundLog r) {
        // A null log is ignored without any check.
        if (r == null) return;
        all(); // Definitionen laden, bevor sie ausgewertet werden
        if (r.sim) {                                   // simulierte Runden zählen nur als sim_games
            add("sim_games", 1);
        } else {
            // Only the first bed-destroyed event (German or English text) and the first "Final
            // Kill" event are kept, as seconds into the round; -1 stays when none occurs.
            int firstBed = -1;
            int firstFinal = -1;
            for (AiCoach.Event e : r.events) {
                if (firstBed < 0 && (e.text.contains("Bett zerstört") || e.text.contains("Bed destroyed"))) firstBed = e.sec;
                if (firstFinal < 0 && e.text.startsWith("Final Kill")) firstFinal = e.sec;
            }
            int voidDeaths = 0;
            // Counts deaths whose cause is exactly "Void".
            for (AiCoach.Death d : r.deaths) voidDeaths += "Void".equals(d.cause) ? 1 : 0;
            round(r.won, r.kills, r.finals, r.beds, r.durationSec, r.deaths.isEmpty(),
                    firstBed, firstFinal, r.invisBed, r.bedLostSec >= 0 ? 1 : 0, voidDeaths);
            roundPhase2(r);
            ExclusiveThemes.onRound(r.won, r.bedLostSec < 0);
            // Map names are lowercased and compared by a linear scan of "_maps"; maps_played is
            // then raised to the list size.
            if (r.map != null && !r.map.isEmpty()) { // Kartennamen → maps_played
                JsonArray maps = vals().has("_maps") ? vals().getAsJsonArray("_maps") : new JsonArray();
                String m = r.map.toLowerCase(Locale.ROOT);
                boolean seen = false;
                for (JsonElement e : maps) seen |= e.getAsString().equals(m);
                if (!seen) { maps.add(new JsonPrimitive(m)); vals().add("_maps", maps); }
                max("maps_played", maps.size());
            }
        }
        Minecraft.func_71410_x().func_152344_a(() -> check(false)); // auf dem Minecraft-Thread prüfen
    }

    /** Zähler erhöhen und prüfen. */
    public static void count(String var, double n) { add(var, n); check(false); }

    /** Gespeicherter Text-Wert, leer wenn nicht vorhanden. */
    static synchronized String text(String k) { JsonObject v = vals(); return v.has(k) ? v.get(k).getAsString() : ""; }
    /**
     * Marks the store dirty but does not check; the value is saved on the next check or save.
     */
    static synchronized void setText(String k, String s) { vals().addProperty(k, s); dirty = true; }

    /** Maximal-Wert setzen und prüfen. */
    public static void report(String var, double v) { max(var, v); check(false); }

    /**
     * Collects final kill times in event order and, when the own bed was lost, the first
     * bed-destroyed event at or after that moment.
     */
    private static void roundPhase2(AiCoach.RoundLog r) {
        List<Integer> fins = new ArrayList<>();
        int ownBedAfterLoss = -1;
        for (AiCoach.Event e : r.events) {
            if (e.text.startsWith("Final Kill")) fins.add(e.sec);
            if (r.bedLostSec >= 0 && ownBedAfterLoss < 0 && e.sec >= r.bedLostSec
                    && (e.text.contains("Bett zerstört") || e.text.contains("Bed destroyed"))) ownBedAfterLoss = e.sec;
        }
        // meiste Finals innerhalb von 5 bzw. 10 s ab jedem Final
        for (int i = 0; i < fins.size(); i++) {
            int in5 = 0, in10 = 0;
            for (int j = i; j < fins.size(); j++) {
                in5 += fins.get(j) - fins.get(i) <= 5 ? 1 : 0;
                in10 += fins.get(j) - fins.get(i) <= 10 ? 1 : 0;
            }
            max("finals_in_5s", in5);
            max("finals_in_10s", in10);
        }
        // Time from losing the own bed to the first bed destroyed afterwards; lost at 200 and
        // destroyed at 245 gives 45, and min keeps the fastest.
        if (ownBedAfterLoss >= 0) min("counter_bed_s", ownBedAfterLoss - r.bedLostSec);
        // Indices 2 and 3 of r.collected feed diamonds and emeralds.
        add("diamonds", r.collected[2]);
        add("emeralds", r.collected[3]);
        max("bridge_len", r.bestBridge);
        int apples = 0, bugs = 0;
        for (String p : r.purchases) {
            String low = p.toLowerCase(Locale.ROOT);
            apples += low.contains("golden apple") ? 1 : 0;
            bugs += low.contains("bedbug") || low.contains("silverfish") ? 1 : 0;
            if (low.contains("diamond armor")) {
                // Sekunden stehen vor dem ersten 's'; sonst ignorieren
                try { min("dia_armor_before_s", Integer.parseInt(p.substring(0, p.indexOf('s')))); }
                catch (RuntimeException e) { }
            }
        }
        max("buys_in_game", r.purchases.size());
        add("golden_apples", apples);
        add("silverfish_used", bugs);
        // An empty mode skips the per-mode counters. modes_won is the number of the five modes
        // that have at least one win.
        String mode = ErfolgeDetect.mode();
        if (r.won) {
            if (!mode.isEmpty()) {
                add("wins_" + mode, 1);
                int modes = 0;
                for (String m : new String[]{"solo", "doubles", "3s", "4s", "4v4"}) {
                    Double v = value("wins_" + m);
                    modes += v != null && v > 0 ? 1 : 0;
                }
                max("modes_won", modes);
            }
            if (r.map != null && !r.map.isEmpty()) {
                // Non-alphanumerics are stripped from the lowercased map name, so "Sky Port 2"
                // becomes the key "_mapwins_skyport2"; wins_same_map keeps the highest per-map win
                // count.
                String k = "_mapwins_" + r.map.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                add(k, 1);
                max("wins_same_map", value(k));
            }
            if ("Matrix".equals(Design.mood().base)) add("wins_theme_matrix", 1);
        }
        // Phase 3 and the day stats run before resetRound, so they still read this round's
        // detector state.
        roundPhase3(r);
        ErfolgeDetect.dayStats(r.won);
        ErfolgeDetect.resetRound();
    }

    /**
     * Scans purchases by keyword: "armor" or "chainmail" count as armor, and "wood" counts as
     * another block only when the same entry does not contain "sword", because && binds tighter
     * than ||.
     */
    private static void roundPhase3(AiCoach.RoundLog r) {
        max("blocks_placed_game", ErfolgeDetect.blocksPlaced());
        AscyPath.recordRound(r.kills + r.finals, ErfolgeDetect.blocksPlaced(), r.beds, r.bedLostSec < 0);
        max("end_unspent_resources", ErfolgeDetect.resources());
        boolean armor = false, wool = false, otherBlocks = false;
        for (String p : r.purchases) {
            String low = p.toLowerCase(Locale.ROOT);
            armor |= low.contains("armor") || low.contains("chainmail");
            wool |= low.contains("wool");
            otherBlocks |= low.contains("end stone") || low.contains("glass") || low.contains("plank")
                    || low.contains("wood") && !low.contains("sword") || low.contains("obsidian")
                    || low.contains("clay") || low.contains("ladder");
        }
        // These facts are recorded only for won rounds.
        if (r.won) {
            if (ErfolgeDetect.stayedLow()) max("win_never_above_spawn", 1);
            if (!armor) max("win_no_armor_bought", 1);
            if (ErfolgeDetect.onlyWoodHits()) max("win_only_wood_sword", 1);
            if (r.bedLostSec >= 0) min("win_bed_lost_before_s", r.bedLostSec);
            ErfolgeDetect.won();
        }
        // A round with wool bought, no other block keyword, the bed never lost and at least 300 s
        // played counts as surviving on wool alone.
        if (wool && !otherBlocks && r.bedLostSec < 0 && r.durationSec >= 300) max("bed_survived_wool_only", 1);
        if (Ranked.paused()) add("games_ranked_paused", 1);
    }

    /**
     * Like afterRound, the check is deferred onto the Minecraft thread.
     */
    static void ggAfterWin() {
        add("gg_after_win", 1);
        Minecraft.func_71410_x().func_152344_a(() -> check(false));
    }

    /** Runden seit dem letzten Abstieg zählen; Aufstieg danach → promote_within_after_demote. */
    static synchronized void rankedResult(boolean up, boolean down) {
        JsonObject v = vals();
        if (down) {
            v.addProperty("_sinceDemote", 0);
        } else if (v.has("_sinceDemote")) {
            int n = v.get("_sinceDemote").getAsInt() + 1;
            v.addProperty("_sinceDemote", n);
            if (up) {
                min("promote_within_after_demote", n);
                v.remove("_sinceDemote");
            }
        }
        dirty = true;
        Minecraft.func_71410_x().func_152344_a(() -> check(false));
    }

    /** Gelesene Lexikon-Karte zählen (nur verschiedene Karten). */
    public static synchronized void lexikonRead(String map) {
        JsonArray lexMaps = vals().has("_lexMaps") ? vals().getAsJsonArray("_lexMaps") : new JsonArray();
        String m = map.toLowerCase(Locale.ROOT);
        boolean seen = false;
        for (JsonElement e : lexMaps) seen |= e.getAsString().equals(m);
        if (seen) return;
        lexMaps.add(new JsonPrimitive(m));
        vals().add("_lexMaps", lexMaps);
        dirty = true;
        report("lexikon_maps_read", lexMaps.size());
    }

    /** Tagesziele erledigt; wird der Client binnen 15 Min beendet, zählt daily_goal_then_quit. */
    private static volatile long dailyDoneAt;
    private static boolean quitHook;
    /**
     * Each call moves the completion time forward, but only the first call registers the hook. At
     * exit, a completion within 15 minutes (900 000 ms) is recorded and saved directly, because no
     * later check runs.
     */
    public static synchronized void dailyGoalsDone() {
        dailyDoneAt = System.currentTimeMillis();
        if (!quitHook) {
            quitHook = true;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (dailyDoneAt > 0 && System.currentTimeMillis() - dailyDoneAt <= 15 * 60_000L) {
                    max("daily_goal_then_quit", 1);
                    save();
                }
            }, "Ascend-Erfolg-Pause"));
        }
    }

    /** Analyse geöffnet. */
    public static void analysisOpened() { add("analysis_opened", 1); check(false); }

    /** Momentaufnahmen aus echten Modul-Zuständen, dann prüfen. */
    static void poll() {
        // Before start() nothing is polled, so live snapshots never precede the one-time import.
        if (!started) return;
        pollValues();
        check(false);
    }

    /**
     * Reads current state from other modules and records only flags and maxima, so a later drop in
     * those values never lowers a stored value.
     */
    private static void pollValues() {
        if (!Design.mood().name.equals("Standard")) set("theme_changed", 1);
        if (ClientModule.THEME_MODE.index() == 1) set("theme_redesign_used", 1);
        int act = 0;
        for (Module m : ModuleManager.all()) act += m.isToggleable() && m.isEnabled() ? 1 : 0;
        max("modules_active", act);
        if (AscendWeb.PUBLIC.on()) set("web_profile", 1);
        if (Capes.ON.on()) set("cape_equipped", 1);
        Ranked.State s = Ranked.get();
        if (s != null && s.placed()) { set("ranked_placed", 1); max("ranked_tier", Ranked.bestTier()); }
        if (FriendsOnline.trophies() > 0) max("tournament_wins", FriendsOnline.trophies());
        if (EventPass.level() >= 20) set("eventpass_max", 1);
        int medal = 0;
        // Medal values are rounded, and the best of all drills and the combat training is compared
        // against 3.
        for (double v : TrainingDrills.medalMap().values()) medal = Math.max(medal, (int) Math.round(v));
        medal = Math.max(medal, TrainingCamp.bestMedal());   // Kampf-Training zählt mit
        if (medal >= 3) set("drill_gold", 1);
        String mood = Design.mood().base;               // bisher ausprobierte Themes
        String tried = text("_themes");
        // "_themes" is a ";"-separated list. Wrapping both sides in semicolons matches whole names
        // only: "Standard;Matrix" becomes ";Standard;Matrix;", which contains ";Matrix;", so
        // Matrix is not added twice.
        if (!(";" + tried + ";").contains(";" + mood + ";")) {
            setText("_themes", tried.isEmpty() ? mood : tried + ";" + mood);
            max("themes_tried", text("_themes").split(";").length);
        }
        max("friends", FriendsOnline.friendCount());
        max("invites_installed", FriendsOnline.refs());
        max("drill_pb", TrainingCamp.bestCount());       // Kampf-Training-Bestzahl
        if (s != null) {
            int done = 0;
            // Only finished seasons with at least one round count.
            for (Ranked.Season se : s.seasons) done += se.finished() && se.rounds > 0 ? 1 : 0;
            max("seasons_finished", done);
        }
    }

    // ── Unlock-Toast ────────────────────────────────────────────────────────

    private static final ArrayDeque<Def> TOASTS = new ArrayDeque<>();
    /**
     * The toast being shown and the time it started; drawToast advances the queue when it has run
     * 4600 ms.
     */
    private static Def showing;
    private static long shownAt;

    /**
     * Only every 100th end-phase client tick does any work. start() is a no-op after the first
     * call, and runtime exceptions are logged so they do not escape the handler.
     */
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || ++tick % 100 != 0) return;
        try { start(); poll(); }
        catch (RuntimeException x) { BwLog.LOG.warn("Erfolge: " + x); }
    }
    private static int tick;

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post e) {
        if (e.type != RenderGameOverlayEvent.ElementType.ALL) return;
        if (Minecraft.func_71410_x().field_71462_r != null) return;
        drawToast(e.resolution.func_78326_a());
    }

    // Toast auch in offenen Menüs zeichnen, außer im Studio.
    @SubscribeEvent
    public void onScreen(GuiScreenEvent.DrawScreenEvent.Post e) {
        // The studio screen never shows the toast.
        if (ReliableScreens.studio(e.gui)) return;
        drawToast(e.gui.field_146294_l);
    }

    /** Sofort-Ausrüsten per Klick auf den Toast: {x,y,w,h} des Ausrüsten-Knopfs, nur in Menüs gesetzt. */
    private static volatile float[] toastEquip;

    @SubscribeEvent
    public void onToastClick(GuiScreenEvent.MouseInputEvent.Pre e) {
        float[] b = toastEquip;
        Def d = showing;
        if (b == null || d == null || !Mouse.getEventButtonState() || Mouse.getEventButton() != 0) return;
        Minecraft mc = Minecraft.func_71410_x();
        int mx = Mouse.getEventX() * e.gui.field_146294_l / mc.field_71443_c;
        int my = e.gui.field_146295_m - Mouse.getEventY() * e.gui.field_146295_m / mc.field_71440_d - 1;
        if (mx >= b[0] && mx <= b[0] + b[2] && my >= b[1] && my <= b[1] + b[3]) {
            // The reward is equipped when its type is live; otherwise the achievement itself is
            // equipped as a "titel".
            Rewards.Reward r = Rewards.forAchievement(d.id);
            boolean ok = r != null && Rewards.live(r.type)
                    ? Rewards.equip(r.type, r.id()) : Rewards.equip("titel", d.id);
            ToastHud.notice(ok ? tr("Ausgerüstet", "Equipped") : tr("Nicht möglich", "Not possible"),
                    SignalColors.of(ok));
            toastEquip = null;                          // Klick verbraucht → nur 1x
            // Cancelling keeps the screen underneath from also handling this click.
            e.setCanceled(true);
        }
    }

    /**
     * Also advances the queue: after 4600 ms the next toast is taken and its tier sound plays.
     * That happens even when the toast module is off, so the queue still drains.
     */
    static void drawToast(int sw) {
        long now = System.currentTimeMillis();
        if (showing == null || now - shownAt > 4600) {
            showing = TOASTS.poll();
            if (showing == null) return;
            shownAt = now;
            UiSound.achievement(showing.tier);
        }
        if (!ErfolgeModule.TOAST.on()) return;
        long age = now - shownAt;
        boolean anim = ClientModule.ANIMATIONS.on();
        // Ohne Animationen: kein Slide/Fade/Glanz.
        float in = anim ? Math.min(1f, age / 300f) : 1f;
        // With animation, the toast slides in over the first 300 ms and out from 4300 to 4600 ms;
        // without it, it appears at once and vanishes after 4300 ms.
        float out = anim ? Math.max(0f, (age - 4300) / 300f) : (age > 4300 ? 1f : 0f);
        // Cubic ease-out: in = 0.5 gives 1 - 0.125 = 0.875, so most of the slide happens early.
        float ease = 1f - (1f - in) * (1f - in) * (1f - in);
        Rewards.Reward rw = Rewards.forAchievement(showing.id);
        boolean reward = rw != null;
        float w = 196, h = reward ? 54 : 40;
        // With ease 1 and out 0 the toast sits 8 px from the right edge; at ease 0 it is shifted w
        // + 16 to the right, fully off-screen. In menus it is drawn lower.
        float x = sw - w - 8 + (1f - ease + out) * (w + 16), y = Minecraft.func_71410_x().field_71462_r != null ? 40 : 8;
        int col = TIER_COLOR[showing.tier];
        // Hintergrund + Stufen-Akzent
        Render.rounded(x, y, w, h, 8, Render.withAlpha(Theme.bg(), 240));
        Render.insetAccent(x, y, w, h, 8, 3, col, col);
        icon(showing, true, x + 8, y + 6, 28, 1f);
        Render.text("§7" + tr("Erfolg freigeschaltet", "Achievement unlocked"), x + 42, y + 8, 0xFFFFFFFF, false);
        Render.text(Render.font().func_78269_a(showing.title(), (int) w - 50), x + 42, y + 21, col, false);
        // Belohnungszeile nur, wenn der Erfolg wirklich eine mitbringt.
        toastEquip = null;
        if (reward) {
            boolean inGui = Minecraft.func_71410_x().field_71462_r != null;
            String bl = "§7" + tr("Belohnung: ", "Reward: ") + "§f" + rw.name();
            // Inside menus the reward line is shortened further to leave room for the button.
            Render.text(Render.font().func_78269_a(bl, (int) w - (inGui ? 66 : 14)), x + 8, y + 38, 0xFFFFFFFF, false);
            if (inGui) {
                String eq = tr("Ausrüsten", "Equip");
                float bw = Render.width(eq) + 10;
                float bx = x + w - bw - 6, by = y + 35;
                Render.rounded(bx, by, bw, 13, 4, col);
                Render.text("§0" + eq, bx + 5, by + 3, 0xFFFFFFFF, false);
                toastEquip = new float[]{bx, by, bw, 13};
            }
        }
        // The shine needs tier 2 or above and the first 1200 ms. A 14 px strip sweeps from 20 px
        // left of the toast to 20 px past its right edge along the top and bottom borders, clipped
        // to the toast.
        if (showing.tier >= 2 && age < 1200 && anim) { // Glanz ab Stufe Gold
            float p = age / 1200f;
            float sx = x + p * (w + 40) - 20;
            Render.rect(Math.max(x, sx), y, Math.min(14, x + w - sx), 1.5f, 0x99FFFFFF);
            Render.rect(Math.max(x, sx), y + h - 1.5f, Math.min(14, x + w - sx), 1.5f, 0x99FFFFFF);
        }
    }

    // ── Icons (texturierte Quads, aus der Ressource) ─────────────────────────

    private static final Map<String, DynamicTexture> ICONS = new HashMap<>();
    /** open=false: geheime Erfolge zeigen das Sperr-Icon, andere werden grau. */
    public static void icon(Def d, boolean open, float x, float y, float size, float alpha) {
        // A locked secret achievement uses the shared lock image instead of its own icon, so its
        // real icon file is not loaded.
        String name = !open && d.secret ? "_gesperrt_geheim.png" : d.icon;
        String key = name + (!open && !d.secret ? "#grau" : "");
        DynamicTexture t = ICONS.get(key);
        if (t == null && !ICONS.containsKey(key)) {
            try (InputStream in = Erfolge.class.getResourceAsStream("/assets/bwclient/erfolge/icons/" + name)) {
                BufferedImage img = ImageIO.read(in);
                if (key.endsWith("#grau")) for (int py = 0; py < img.getHeight(); py++)
                    for (int px = 0; px < img.getWidth(); px++) {
                        int c = img.getRGB(px, py);
                        // Weighted gray 3:6:1 over 10 with alpha kept: pure red (255, 0, 0)
                        // becomes 76 in all three channels.
                        int g = (((c >> 16) & 0xFF) * 3 + ((c >> 8) & 0xFF) * 6 + (c & 0xFF)) / 10;
                        img.setRGB(px, py, (c & 0xFF000000) | (g << 16) | (g << 8) | g);
                    }
                t = new DynamicTexture(img);
            } catch (Exception e) { t = null; }
            ICONS.put(key, t);
        }
        if (t == null) return;
        GlStateManager.func_179147_l();
        // The tint carries the requested alpha times the global Render.alpha and is reset to
        // opaque white afterward so later draws are not tinted. The whole texture is drawn scaled
        // to size × size.
        GlStateManager.func_179131_c(1, 1, 1, alpha * Render.alpha);
        GlStateManager.func_179144_i(t.func_110552_b());
        Gui.func_146110_a((int) x, (int) y, 0, 0, (int) size, (int) size, size, size);
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    // ── HUD-Zeile ─────────────────────────────────────────────────────────────

    public static String hubLine() {
        // Counts across all genres.
        return unlockedCount(null) + " / " + count(null) + tr(" freigeschaltet", " unlocked");
    }

    // ── Debug ─────────────────────────────────────────────────────────────────

    public static void debugSet(String var, double v) { set(var, v); check(false); }
    /** Erfolg samt Wert zurücksetzen und speichern. */
    public static synchronized void debugLock(String id, String var) {
        // Removes the unlock and the value, then saves at once.
        data().getAsJsonObject("unlocked").remove(id);
        vals().remove(var);
        dirty = true;
        save();
    }

    /** Speichert, liest beim nächsten Zugriff neu ein und liefert den Ist-Stand. */
    public static synchronized String debugReload() {
        // Saves first so in-memory changes survive the reread. value() may return null, which is
        // printed as "null".
        save();
        data = null; // beim nächsten Zugriff neu aus der Datei einlesen
        return unlockedCount(null) + " freigeschaltet, wins=" + value("wins") + ", client_start=" + value("client_start");
    }

    /**
     * Queues a toast without unlocking anything; every definition with that id is queued.
     */
    public static void debugToast(String id) { for (Def d : all()) if (d.id.equals(id)) TOASTS.add(d); }

    public static String debugSupported() {
        int n = 0;
        Map<String, Integer> per = new LinkedHashMap<>();
        // LinkedHashMap keeps genres in the order they first appear among supported definitions.
        for (Def d : all()) if (d.supported()) { n++; per.merge(d.genre, 1, Integer::sum); }
        return n + "/" + all().size() + " erkennbar " + per;
    }

    // ── GUI-Hilfen ────────────────────────────────────────────────────────────

    /** Erfolge einer Kategorie (null = alle), in Dateireihenfolge. */
    static List<Def> sorted(String genre) {
        // Returns an unmodifiable copy, so callers cannot change DEFS through it.
        List<Def> out = new ArrayList<>();
        for (Def d : all()) if (genre == null || genre.equals(d.genre)) out.add(d);
        return Collections.unmodifiableList(out);
    }

    /** Erfolge einer Kategorie (null = alle). */
    public static List<Def> list(String genre) { return sorted(genre); }

    /**
     * A new resolution is built on each call, so it follows window and scale changes.
     */
    static ScaledResolution res() { return new ScaledResolution(Minecraft.func_71410_x()); }
}
