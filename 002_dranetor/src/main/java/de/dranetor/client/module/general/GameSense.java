/*
 * Runs a timed multiple-choice trainer that draws on three sources: a fixed library of scenarios,
 * randomly generated chat-log drills, and questions built from the user's archived rounds.
 * Per-category answer counts and a Leitner box per library scenario are held in two static maps.
 * Those maps are filled lazily from the hidden PROGRESS text and written back after every recorded
 * answer. session() picks and orders questions by box and weakest category, then shuffles each
 * question's options. correct() scores a selection against the 15-second limit, and answered()
 * records the result.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.menu.GameSenseScreen;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gamesense trainer: short situational quiz for the decisions you make under
 * time pressure in a match. The user answers against a clock; progress per
 * category is persisted in a hidden text setting.
 */
public final class GameSense extends Module {

    /** Hidden persistence: "k:Kategorie=richtig/gesamt;b:ID=box" (box 0-4 Leitner). */
    static final TextSetting PROGRESS = (TextSetting) new TextSetting("progress", "Fortschritt", "")
            .maxLength(4000).hidden();

    /**
     * The order of this array sets the row order in statLines() and breaks ties in weakest(). The
     * library holds no "Chat" entries, so questions in that category come only from chatDrill()
     * and from the user's rounds.
     */
    public static final String[] CATEGORIES = {
            "Rush", "Verteidigung", "Ressourcen", "Kampf", "Übersicht", "Chat", "Endspiel"};

    /** One scenario. Immutable domain record. */
    public static final class Scenario {
        /**
         * The explain text belongs with the index in correct, so copies made by shuffled() keep it
         * unchanged.
         */
        public final String id, category, situation, explain;
        /**
         * The library entries and the generated drills give exactly four options.
         */
        public final String[] options;
        /**
         * This is an index into options, and shuffled() rewrites it whenever it reorders them.
         */
        public final int correct;
        /** True for questions derived from the user's own rounds. */
        public final boolean own;
        /** Chat-drill lines (null for plain scenarios). */
        public final String[] chat;

        /**
         * Delegates with a null chat array, which marks a plain scenario with no chat lines to
         * show.
         */
        Scenario(String id, String category, String situation, int correct, String explain, boolean own,
                 String... options) {
            this(id, category, situation, correct, explain, own, null, options);
        }

        /**
         * The option array is stored as passed, so a varargs call gets its own fresh array.
         */
        Scenario(String id, String category, String situation, int correct, String explain, boolean own,
                 String[] chat, String... options) {
            this.id = id; this.category = category; this.situation = situation;
            this.correct = correct; this.explain = explain; this.own = own; this.chat = chat;
            this.options = options;
        }
    }

    /**
     * The static initializer fills this list once when the class loads, and every entry has own =
     * false.
     */
    private static final List<Scenario> LIBRARY = new ArrayList<Scenario>();
    /**
     * Maps a category to {right, total}. Insertion order is kept, so save() writes categories in
     * the order they were first seen or loaded.
     */
    private static final Map<String, int[]> CAT = new LinkedHashMap<String, int[]>();
    /**
     * Maps a library scenario id to its Leitner box, 0 to 4. Own-round scenarios never get an
     * entry here.
     */
    private static final Map<String, Integer> BOX = new LinkedHashMap<String, Integer>();
    /**
     * Guards load() so PROGRESS is parsed only once. The reset button clears the flag so the next
     * read starts from the emptied text.
     */
    private static boolean loaded;

    // --- chat content for the drill generator -----------------------------
    private static final String[] TEAMS =
            {"Red", "Blue", "Green", "Yellow", "Aqua", "White", "Pink", "Gray"};
    /**
     * This array runs parallel to TEAMS, and the same index gives a team's prefix and its name.
     */
    private static final String[] TEAM_COL =
            {"§h", "§9", "§g", "§e", "§b", "§f", "§d", "§7"};
    /**
     * chatDrill() uses indices 0–3 for the named roles, 4–7 for the extra final kills and 10–15
     * for noise lines, so a noise speaker is never one of the named actors.
     */
    private static final String[] NAMES =
            {"Stxrmy", "xNinjaHD", "ClutchKing", "Fearless", "BlockyBoi", "TryhardTim", "LeoPvP", "Kxmpi",
                    "SnowStorm", "Mr_Bridge", "Vexii", "Dandelion", "Pr0Gamer", "Zyrox", "Fynn_", "NoobSlayer"};
    /**
     * The "{p}" token is replaced by a random player name when a drill is built.
     */
    private static final String[] NOISE = {
            "§7[MVP§h+§7] {p}§f: gg", "§7{p}§7: lol", "§7{p}§7: wer rusht mit?", "§7[VIP] {p}§f: ez",
            "§gYou purchased §6Wool", "§7{p} §7reconnected.", "§7{p}§7: teamen?", "§6+8 Iron",
            "§7{p}§7: hacker...", "§gYou purchased §6Stone Sword"};

    /**
     * Registers under the id "gamesense" in the TRAINING category.
     */
    public GameSense() {
        super("gamesense", "Gamesense-Trainer", "Trainiert schnelle, richtige Entscheidungen im Spiel",
                Category.TRAINING);
    }

    @Override public String icon() { return "brain"; }

    @Override
    public void init() {
        // Opens the screen on the next tick rather than immediately. The null argument is passed
        // through as given.
        add(new ButtonSetting("start", "Training starten",
                () -> MenuOpener.openNextTick(new GameSenseScreen(null)))
                .desc("10 Situationen, je 15 Sekunden – falsche kommen öfter wieder"));
        // The info box calls statLines on demand, so it reflects the latest stored progress each
        // time it is rendered.
        add(new InfoSetting("stats", "Dein Stand", GameSense::statLines).boxed());
        add(new ButtonSetting("reset", "Fortschritt löschen", () -> {
            // Resetting clears both the value and its draft, and drops the loaded flag. The next
            // load() then parses the empty string, whose single empty part matches neither prefix,
            // and leaves both maps empty.
            PROGRESS.set(""); PROGRESS.syncDraft(); loaded = false;
        }).confirm());
        // Adding the hidden text setting makes it part of the module's settings so that its value
        // is stored with them.
        add(PROGRESS);
    }

    // --- library: 4 answer options, index 0..3 ---
    static {
        // Rush
        lib("rush_wood", "Rush", "Das gegnerische Bett ist mit Holz abgedeckt. Womit kommst du am schnellsten durch?",
                1, "Holz bricht mit der Axt am schnellsten, mit der Spitzhacke dauert es deutlich länger.",
                "Spitzhacke", "Axt", "Schere", "Schwert");
        // In each lib() call the integer is the zero-based position of the right answer in the
        // options that follow, so here 0 selects "Spitzhacke".
        lib("rush_endstone", "Rush", "Der Bettschutz besteht aus Endstein. Welches Werkzeug brauchst du?",
                0, "Endstein ist Stein – Spitzhacke. Mit der Hand oder Axt dauert es ewig.",
                "Spitzhacke", "Axt", "Schere", "Hand");
        lib("rush_wool", "Rush", "Nur Wolle schützt das Bett. Was ist am schnellsten?",
                2, "Schere bricht Wolle sofort. Ohne Schere geht es auch mit der Hand, aber langsamer.",
                "Spitzhacke", "Axt", "Schere", "TNT");
        lib("rush_obsidian", "Rush", "Obsidian um das Bett. Was ist realistisch?",
                2, "Obsidian dauert selbst mit guter Spitzhacke lange – meist lohnt sich ein anderes Ziel oder ein Weg von unten/der Seite.",
                "Mit der Hand durchbrechen", "Feuerball draufschießen", "Anderes Ziel wählen oder anderen Weg suchen", "Schere benutzen");
        lib("rush_bridge_fb", "Rush", "Ein Gegner bridgt gerade auf deine Insel zu. Du hast einen Feuerball.",
                0, "Feuerball auf ihn oder die Brücke: Rückstoß über dem Void ist fast immer ein Kill oder kostet ihn die Brücke.",
                "Feuerball auf ihn/die Brücke", "Warten, bis er auf der Insel ist", "Ihm entgegenbridgen ohne Plan", "Ignorieren");
        lib("rush_respawn", "Rush", "Du tötest den einzigen Verteidiger eines Betts. Wie viel Zeit hast du ungefähr?",
                1, "Wer noch ein Bett hat, respawnt nach etwa 5 Sekunden – jetzt sofort aufs Bett.",
                "Unbegrenzt", "Etwa 5 Sekunden", "Etwa 30 Sekunden", "Bis zum Rundenende");

        // Verteidigung
        lib("def_glass", "Verteidigung", "Gegner rushen gern mit Feuerbällen und TNT. Welcher Block hält Explosionen aus?",
                2, "Glas (gehärtet) wird von Explosionen nicht zerstört – perfekt gegen Feuerball-Rushes.",
                "Wolle", "Holz", "Glas", "Lehm");
        lib("def_breaking", "Verteidigung", "Ein Gegner steht auf deinem Bett und baut ab. Was zuerst?",
                0, "Sofort angreifen und wegschlagen – Nachbauen bringt nichts, solange er weiter abbaut.",
                "Ihn angreifen und wegschlagen", "Blöcke nachbauen", "Zum Shop laufen", "Im Chat um Hilfe bitten");
        lib("def_trap", "Verteidigung", "Wozu ist die Basis-Falle (\"It's a trap\") im Team-Shop gut?",
                1, "Sie verlangsamt und blendet den ersten Eindringling und warnt dich – Zeit zum Reagieren.",
                "Sie schützt dein Bett komplett", "Sie bremst Eindringlinge und warnt dich", "Sie gibt dir Diamanten", "Gar nicht");
        lib("def_alone", "Verteidigung", "Dein Mitspieler rusht, du bist allein an der Basis. Ein Gegner bridgt heran.",
                1, "Mit Bogen oder Feuerball auf die Brücke – ihn gar nicht erst ankommen lassen.",
                "Hinterherrennen zu deinem Mitspieler", "Mit Bogen/Feuerball die Brücke angreifen", "Am Bett warten und nichts tun", "Zum Diamant-Generator gehen");
        lib("def_early", "Verteidigung", "Rundenstart, du hast deine ersten Wollblöcke. Was ist eine solide erste Aktion?",
                0, "Ein schneller erster Bettschutz verhindert frühe Rushes. Danach Schwert und Rüstung.",
                "Bett schnell abdecken", "Alles für Leitern ausgeben", "Sofort zur Mitte", "Nichts kaufen, sparen");

        // Ressourcen
        lib("res_iron_armor", "Ressourcen", "Was kostet die Eisenrüstung im Hypixel-Shop?",
                1, "Eisenrüstung kostet 12 Gold und bleibt nach dem Tod erhalten.",
                "24 Eisen", "12 Gold", "4 Diamanten", "6 Smaragde");
        lib("res_dia_armor", "Ressourcen", "Was kostet die Diamantrüstung?",
                3, "6 Smaragde – darum lohnt es sich, Smaragd-Generatoren zu kontrollieren.",
                "12 Gold", "24 Eisen", "4 Diamanten", "6 Smaragde");
        lib("res_chain", "Ressourcen", "Was kostet die Kettenrüstung?",
                0, "24 Eisen – günstiger erster Schritt, bevor das Gold für Eisenrüstung reicht.",
                "24 Eisen", "12 Gold", "40 Eisen", "2 Smaragde");
        lib("res_hoard", "Ressourcen", "Du hast 40 Eisen und 10 Gold in der Tasche und gehst in einen Kampf.",
                2, "Stirbst du durch einen Spieler, bekommt er deine Ressourcen. Vorher in Rüstung oder Schwert stecken.",
                "Alles sparen für später", "Einfach kämpfen", "Vorher Rüstung/Schwert kaufen", "Ressourcen wegwerfen");
        lib("res_gens", "Ressourcen", "Was passiert ungefähr nach 6 Minuten auf Hypixel?",
                1, "Die Diamant-Generatoren werden auf Stufe II verbessert (später auch Smaragd).",
                "Alle Betten werden zerstört", "Diamant-Generatoren werden schneller", "Die Runde endet", "Der Shop schließt");
        lib("res_sharp", "Ressourcen", "Euer Team hat die ersten Diamanten. Was bringt dem ganzen Team im Kampf am meisten?",
                0, "Schärfe (Sharpened Swords) und verstärkte Rüstung gelten für alle im Team – Diamanten am besten dort investieren.",
                "Team-Upgrades wie Schärfe/Rüstung", "Diamanten aufheben", "Nur für dich ausgeben", "In Wolle tauschen");

        // Kampf
        lib("fight_void_bow", "Kampf", "Ein Gegner steht auf einer schmalen Brücke über dem Void. Du hast einen Bogen.",
                0, "Ein einziger Treffer kann ihn ins Void stoßen – über dem Void ist der Bogen extrem stark.",
                "Schießen", "Hinlaufen und nahkämpfen", "Warten, bis er bei dir ist", "Nichts tun");
        lib("fight_edge", "Kampf", "Du kämpfst am Rand deiner Insel, hinter dir das Void.",
                1, "Weg von der Kante oder Ränder bauen – ein Treffer mit Rückstoß kann sonst ein Tod sein.",
                "Weiterkämpfen, es passt schon", "Weg von der Kante oder Ränder bauen", "Rückwärts laufen", "Springen");
        lib("fight_diaarmor", "Kampf", "Der Gegner trägt Diamantrüstung, du nur Eisen. Wie spielst du?",
                2, "Nicht frontal 1v1 – Rückstoß, Void, Bogen oder dein Team nutzen und bessere Ausrüstung holen.",
                "Frontal 1v1, Glück entscheidet", "Weglaufen über das Void ohne Blöcke", "Void/Bogen/Team nutzen statt frontal", "Rüstung ausziehen");
        lib("fight_wtap", "Kampf", "Warum loslassen und wieder sprinten (W-Tap) zwischen den Schlägen?",
                1, "Jeder neue Sprint-Treffer verursacht mehr Rückstoß – du hältst den Gegner auf Abstand.",
                "Mehr Schaden pro Treffer", "Mehr Rückstoß beim Gegner", "Schnellere Angriffe", "Weniger eigener Schaden");
        lib("fight_invis", "Kampf", "Ein Gegner hat einen Unsichtbarkeitstrank getrunken. Woran erkennst du ihn trotzdem?",
                2, "Unsichtbare hinterlassen Fußspuren-Partikel und machen Geräusche – darauf achten.",
                "Gar nicht", "An seiner Rüstung", "An Fußspuren und Geräuschen", "Am Namen über dem Kopf");

        // Übersicht
        lib("aware_final", "Übersicht", "Zwei Gegner vor dir: einer hat noch ein Bett, der andere nicht. Wen zuerst?",
                1, "Wer kein Bett hat, ist nach dem Tod raus (Final Kill). Das bringt mehr als ein normaler Kill.",
                "Den mit Bett", "Den ohne Bett", "Egal", "Keinen von beiden");
        lib("aware_feed", "Übersicht", "Im Chat: zwei Betten sind schon gefallen, deins steht noch. Was heißt das für dich?",
                0, "Gegner ohne Bett spielen alles oder nichts und suchen sich Betten – deine Verteidigung wird wichtiger.",
                "Verteidigung wird wichtiger", "Nichts, weiterspielen", "Sofort alleine alle angreifen", "Shop ignorieren");
        lib("aware_sound", "Übersicht", "Du hörst hinter deiner Basis Blöcke setzen, siehst aber niemanden.",
                0, "Jemand bridgt heran – umdrehen, nachsehen und die Brücke angreifen, bevor er da ist.",
                "Nachsehen und reagieren", "Ignorieren", "Zum Generator laufen", "Ausloggen");
        lib("aware_mid", "Übersicht", "Ein Gegner-Team holt sich gerade die mittleren Smaragde. Was bedeutet das bald?",
                2, "Mehr Smaragde heißt bald Diamantrüstung – du musst früher kämpfen oder selbst ausrüsten.",
                "Nichts Besonderes", "Sie verlassen das Spiel", "Bald Diamantrüstung beim Gegner", "Sie haben kein Bett");

        // Endspiel
        lib("end_nobed", "Endspiel", "Dein Bett ist weg, du lebst noch. Wie spielst du jetzt?",
                1, "Jeder Tod ist jetzt endgültig – vorsichtiger spielen, mit dem Team bleiben, keine riskanten Brücken.",
                "Genauso riskant wie vorher", "Vorsichtiger, mit dem Team", "Allein alle Betten rushen", "AFK gehen");
        lib("end_lastteam", "Endspiel", "Nur noch du und ein Gegner-Team mit voller Diamant-Ausrüstung.",
                2, "Erst selbst aufrüsten und die Basis sichern, Gegner kommen lassen, Void und Projektile nutzen.",
                "Sofort ohne Ausrüstung angreifen", "Aufgeben", "Aufrüsten, sichern, Void/Projektile nutzen", "Nur Wolle kaufen");
        lib("end_gapple", "Endspiel", "Wofür ist ein Goldapfel im Kampf gut?",
                0, "Absorption und Regeneration – vor oder in einem schweren Kampf essen.",
                "Extra Leben und Regeneration", "Mehr Schaden", "Schneller laufen", "Unsichtbarkeit");
    }

    /**
     * Wraps library entries as plain, non-own scenarios with no chat lines.
     */
    private static void lib(String id, String cat, String q, int correct, String explain, String... o) {
        LIBRARY.add(new Scenario(id, cat, q, correct, explain, false, o));
    }

    // --- progress storage ---------------------------------------------------
    private static void load() {
        // The flag is set before parsing, so a text that parses badly is still read only once
        // until a reset.
        if (loaded) return;
        loaded = true;
        CAT.clear(); BOX.clear();
        String v = PROGRESS.get();
        // An empty string still reaches the loop and produces no entries.
        if (v == null) return;
        // Entries look like "k:Rush=7/10" or "b:rush_wood=3". A later duplicate key overwrites an
        // earlier one through put.
        for (String part : v.split(";")) {
            // A missing '=' or '/' raises ArrayIndexOutOfBoundsException, and a non-number raises
            // NumberFormatException. Both are RuntimeExceptions, so only the broken entry is
            // dropped and parsing goes on.
            try {
                if (part.startsWith("k:")) {
                    String[] kv = part.substring(2).split("=");
                    String[] n = kv[1].split("/");
                    CAT.put(kv[0], new int[]{Integer.parseInt(n[0]), Integer.parseInt(n[1])});
                } else if (part.startsWith("b:")) {
                    String[] kv = part.substring(2).split("=");
                    BOX.put(kv[0], Integer.parseInt(kv[1]));
                }
            } catch (RuntimeException ignored) { /* damaged entry -> skip */ }
        }
    }

    private static void save() {
        StringBuilder sb = new StringBuilder();
        // All category totals are written first, with no size check, so they always survive a
        // save.
        for (Map.Entry<String, int[]> e : CAT.entrySet())
            sb.append(sb.length() == 0 ? "" : ";").append("k:").append(e.getKey())
                    .append('=').append(e.getValue()[0]).append('/').append(e.getValue()[1]);
        for (Map.Entry<String, Integer> e : BOX.entrySet()) {
            // Box entries stop once the text is longer than 3800 characters, which leaves room
            // below the 4000-character limit on PROGRESS. Boxes that no longer fit are lost after
            // the next reload.
            if (sb.length() > 3800) break;
            sb.append(";b:").append(e.getKey()).append('=').append(e.getValue());
        }
        // The text is set and its draft synced together, the same pair of calls the reset button
        // uses.
        PROGRESS.set(sb.toString()); PROGRESS.syncDraft();
    }

    /** Records one answer and persists the progress. */
    public static void answered(Scenario s, boolean right) {
        // load() must run first, or the counts would start from empty maps and the next save would
        // overwrite the stored progress.
        load();
        int[] c = CAT.get(s.category);
        // The first answer in a category creates its {0, 0} counter, which is then incremented
        // below.
        if (c == null) CAT.put(s.category, c = new int[2]);
        if (right) c[0]++;
        c[1]++;
        if (!s.own) { // own-round questions carry no Leitner box
            Integer b = BOX.get(s.id);
            // A wrong answer drops the box to 0. A right one moves it up by one, capped at 4, with
            // a missing box counting as 0. So a first correct answer stores 1, the value box()
            // already assumes for unseen scenarios, and box 4 stays at 4.
            BOX.put(s.id, right ? Math.min(4, (b == null ? 0 : b) + 1) : 0);
        }
        save();
    }

    /** Success rate 0–1 per category, -1 if never answered. */
    public static float rate(String category) {
        // Loads lazily, so the stats box and session() can call this without any set-up step.
        load();
        int[] c = CAT.get(category);
        // For example, {7, 10} gives 0.7. A counter with a zero total also returns -1, which
        // guards the division.
        return c == null || c[1] == 0 ? -1f : (float) c[0] / c[1];
    }

    public static int answeredCount(String category) {
        load();
        int[] c = CAT.get(category);
        // Returns the total number of answers, right or wrong, not the number of right ones.
        return c == null ? 0 : c[1];
    }

    private static List<String> statLines() {
        List<String> out = new ArrayList<String>();
        for (String c : CATEGORIES) {
            float r = rate(c);
            // Rates at or above 0.8, at or above 0.5, and below 0.5 each get their own prefix. For
            // example, 2 right out of 3 gives round(66.67) = 67 and prints "67 % (3)". Categories
            // never answered show a dash instead.
            out.add("§7" + c + ": " + (r < 0 ? "§8–"
                    : (r >= 0.8f ? "§g" : r >= 0.5f ? "§e" : "§h") + Math.round(r * 100f) + " % §8(" + answeredCount(c) + ")"));
        }
        return out;
    }

    /**
     * Builds one session: without a focus two chat drills and up to three
     * own-round scenarios first, then library scenarios with the lowest box
     * and the weakest categories first.
     */
    public static List<Scenario> session(int count, String focus, List<Scenario> own) {
        // The loaded box and rate data drive the sort below, so the maps must be filled before
        // ordering.
        load();
        // The Random is unseeded, so every session differs. The chat drills for own rounds use a
        // seeded Random instead, which keeps their option order stable.
        Random rnd = new Random();
        List<Scenario> out = new ArrayList<Scenario>();
        // Chat focus fills the whole session with fresh drills, and a count of 0 or less returns
        // an empty list.
        if ("Chat".equals(focus))
            while (out.size() < count) out.add(shuffled(chatDrill(rnd), rnd));
        else {
            // The two chat drills are added without checking count, so with no focus they always
            // open the list before anything else.
            if (focus == null) { out.add(shuffled(chatDrill(rnd), rnd)); out.add(shuffled(chatDrill(rnd), rnd)); }
            List<Scenario> pool = new ArrayList<Scenario>();
            // The own scenarios are taken only when there is no focus. They are copied before
            // shuffling, so the caller's list keeps its order.
            if (focus == null && own != null) { // user's own rounds every session, max 3
                List<Scenario> o = new ArrayList<Scenario>(own); Collections.shuffle(o, rnd);
                out.addAll(o.subList(0, Math.min(3, o.size())));
            }
            // A focus that matches no library category leaves the pool empty, so only the chat
            // drills and own scenarios added above remain.
            for (Scenario s : LIBRARY) if (focus == null || focus.equals(s.category)) pool.add(s);
            // Collections.sort is stable, so shuffling first gives a random order among scenarios
            // with equal box and equal category rate.
            Collections.shuffle(pool, rnd);
            Collections.sort(pool, (a, b) -> {
                // unknown boxes are treated like box 1: early encounter, not top priority
                int ba = box(a), bb = box(b);
                if (ba != bb) return Integer.compare(ba, bb);
                // Within a box, lower category rates sort first. For example, a category at 0.4
                // beats one at 0.5, which is also the value an unanswered category gets.
                return Float.compare(rateOr(a.category), rateOr(b.category));
            });
            for (Scenario s : pool) {
                // Library scenarios only top up the list to count. With boxes 0, 1 (unseen) and 2,
                // the box-0 ones, answered wrong last time, fill the free slots first.
                if (out.size() >= count) break;
                out.add(s);
            }
            // Shuffling the whole list mixes the chat, own and library questions. The loop then
            // shuffles each question's options, so stored correct indices never show up as a fixed
            // answer position.
            Collections.shuffle(out, rnd);
            for (int i = 0; i < out.size(); i++) out.set(i, shuffled(out.get(i), rnd));
        }
        return out;
    }

    /** Leitner box; a never answered scenario counts as box 1. */
    private static int box(Scenario s) {
        Integer b = BOX.get(s.id);
        // An unseen scenario counts as box 1, so it sorts after box-0 scenarios but before any
        // scenario already raised to box 2 or higher.
        return b == null ? 1 : b;
    }

    private static float rateOr(String c) {
        float r = rate(c);
        // Because 0.5 is used for categories with no answers, they sort between weak and strong
        // categories.
        return r < 0 ? 0.5f : r; // unknown categories rank in the middle
    }

    /** The category with the lowest success (min 3 answers) – for the recommendation. */
    public static String weakest() {
        // Setting low to 2 means any real rate, at most 1, can replace it.
        String best = null; float low = 2f;
        for (String c : CATEGORIES) {
            float r = rate(c);
            // Categories need a rate of at least 0 and 3 or more answers to count. A strict <
            // keeps the earlier category in CATEGORIES on ties, and the method returns null when
            // none qualifies.
            if (r >= 0 && answeredCount(c) >= 3 && r < low) { low = r; best = c; }
        }
        return best;
    }

    // --- chat drill content ---------------------------------------------------
    static Scenario chatDrill(Random rnd) {
        List<Integer> teams = new ArrayList<Integer>();
        // The indices are shuffled instead of the team names, so TEAMS and TEAM_COL stay aligned
        // by index.
        for (int i = 0; i < TEAMS.length; i++) teams.add(i);
        Collections.shuffle(teams, rnd);
        List<String> names = new ArrayList<String>(Arrays.asList(NAMES));
        Collections.shuffle(names, rnd);

        // The first four shuffled indices are all different, which gives four different teams for
        // the four roles. Indices 4 and 5 are kept free for extra final kills.
        int bedTeam = teams.get(0), elimTeam = teams.get(1), killTeam = teams.get(2), otherTeam = teams.get(3);
        String breaker = names.get(0), victim = names.get(1), killer = names.get(2), extra = names.get(3);
        // At most 2 extra final kills are added, using team indices 4–5 and names 4–7, all
        // distinct from the role picks.
        int extraFinals = rnd.nextInt(3); // 0..2 extra finals

        List<String> events = new ArrayList<String>();
        events.add("§f§lBED DESTRUCTION > " + TEAM_COL[bedTeam] + TEAMS[bedTeam] + " Bed §7was destroyed by "
                + TEAM_COL[otherTeam] + breaker + "§7!");
        events.add(TEAM_COL[killTeam] + victim + " §7was killed by " + TEAM_COL[otherTeam] + killer + "§7.");
        // When i is 1, the victim is names[6] and the killer names[7], so the two extra kill lines
        // never share a name.
        for (int i = 0; i < extraFinals; i++) {
            int t = teams.get(4 + i);
            events.add(TEAM_COL[t] + names.get(4 + i * 2) + " §7was killed by "
                    + TEAM_COL[otherTeam] + names.get(5 + i * 2) + "§7. §b§lFINAL KILL!");
        }
        Collections.shuffle(events, rnd); // key events in random order; the final void kill and elimination stay together
        // A position from 0 to size inclusive lets the pair land before, between or after the
        // other events.
        int at = rnd.nextInt(events.size() + 1);
        // This void death is always a final kill, so the drill's final-kill total is 1 +
        // extraFinals.
        events.add(at, TEAM_COL[elimTeam] + extra + " §7fell into the void. §b§lFINAL KILL!");
        // Inserting at at + 1 right after the void line places the elimination message directly
        // after it at this point.
        events.add(at + 1, "§f§lTEAM ELIMINATED > " + TEAM_COL[elimTeam] + TEAMS[elimTeam] + " Team §hhas been eliminated!");
        // Between 5 and 8 noise lines are added, each inserted at a random position in the growing
        // list.
        int noise = 5 + rnd.nextInt(4);
        for (int i = 0; i < noise; i++)
            events.add(rnd.nextInt(events.size() + 1),
                    NOISE[rnd.nextInt(NOISE.length)].replace("{p}", names.get(10 + rnd.nextInt(6))));
        String[] lines = events.toArray(new String[0]);

        // In every case option 0 is the right answer, and session() shuffles the options before
        // they are shown.
        switch (rnd.nextInt(4)) {
            case 0:
                return new Scenario("chat_bed", "Chat", "Welches Bett ist gerade gefallen?", 0,
                        "\"BED DESTRUCTION\" heißt: dieses Team respawnt nicht mehr – jeder Kill dort ist ein Final Kill.",
                        false, lines, teamOptions(rnd, bedTeam, elimTeam, killTeam));
            case 1:
                return new Scenario("chat_elim", "Chat", "Welches Team ist komplett raus?", 0,
                        "\"TEAM ELIMINATED\" – ein Gegner weniger. Die übrigen Teams werden jetzt gefährlicher.",
                        false, lines, teamOptions(rnd, elimTeam, bedTeam, otherTeam));
            case 2:
                return new Scenario("chat_breaker", "Chat", "Wer hat das " + TEAMS[bedTeam] + " Bed zerstört?", 0,
                        "Wer Betten bricht, rusht weiter – sein nächstes Ziel kann deine Basis sein.",
                        false, lines, breaker, killer, victim, extra);
            default:
                return new Scenario("chat_finals", "Chat", "Wie viele Final Kills standen im Chat?", 0,
                        "Jeder Final Kill nimmt einen Spieler endgültig raus – so weißt du, wie viele Gegner noch übrig sind.",
                        false, lines, numberOptions(1 + extraFinals));
        }
    }

    private static String[] teamOptions(Random rnd, int right, int a, int b) {
        // Stepping forward from a random start, wrapping modulo 8, finds the first team not
        // already used. This always ends because only three of the eight teams are excluded. For
        // example, right 2, a 5, b 0 and a start of 5 gives 6.
        int c = rnd.nextInt(TEAMS.length);
        while (c == right || c == a || c == b) c = (c + 1) % TEAMS.length;
        return new String[]{TEAMS[right], TEAMS[a], TEAMS[b], TEAMS[c]};
    }

    private static String[] numberOptions(int right) {
        List<String> o = new ArrayList<String>();
        o.add(String.valueOf(right));
        int v = 0;
        // The remaining three options are the smallest non-negative numbers other than right, so
        // right 1 gives "1", "0", "2", "3".
        while (o.size() < 4) { if (v != right) o.add(String.valueOf(v)); v++; }
        return o.toArray(new String[0]);
    }

    /** Returns a copy of {@code s} with the options in random order. */
    static Scenario shuffled(Scenario s, Random rnd) {
        List<Integer> idx = new ArrayList<Integer>();
        for (int i = 0; i < s.options.length; i++) idx.add(i);
        Collections.shuffle(idx, rnd);
        String[] o = new String[s.options.length];
        int correct = 0;
        // Option i takes the old option idx[i], and the new correct index is the position where
        // the old one landed. For example, A,B,C,D with correct 1 and idx [2,0,3,1] give C,A,D,B
        // with correct 3.
        for (int i = 0; i < idx.size(); i++) { o[i] = s.options[idx.get(i)]; if (idx.get(i) == s.correct) correct = i; }
        // Only the options array and the index are new. Id, texts, own flag and chat array come
        // from s, so answered() still files the result under the same id and category.
        return new Scenario(s.id, s.category, s.situation, correct, s.explain, s.own, s.chat, o);
    }

    // --- own rounds as scenarios ----------------------------------------------

    /** Builds scenarios from up to {@code maxRounds} non-shared archived rounds. */
    public static List<Scenario> fromRounds(int maxRounds) {
        List<Scenario> out = new ArrayList<Scenario>();
        // n counts every non-shared entry it reaches, including those whose load fails, so
        // maxRounds limits how many archive entries are tried rather than how many produce
        // questions.
        int n = 0;
        for (RoundArchive.Entry e : RoundArchive.list()) {
            if (n >= maxRounds) break;
            // A non-empty sharedBy marks a round from someone else, which is skipped and does not
            // count toward maxRounds.
            if (!e.sharedBy.isEmpty()) continue; // only the user's own recordings
            n++;
            RoundArchive.Loaded l = RoundArchive.load(e.id);
            if (l != null && l.round != null) fromRound(l.round, e.map, out);
        }
        return out;
    }

    private static String time(int sec) {
        // The seconds are zero-padded with a fixed locale, so 125 becomes "2:05".
        return sec / 60 + ":" + String.format(java.util.Locale.ROOT, "%02d", sec % 60);
    }

    private static void fromRound(AiCoach.RoundLog r, String map, List<Scenario> out) {
        String where = map != null && !map.isEmpty() ? " auf " + map : "";
        // Ids end with the round's start time, so rebuilding the same round gives the same ids.
        String key = String.valueOf(r.startMillis());

        // died with a lot of loot carried
        for (AiCoach.Death d : r.deaths) {
            // A null resource array counts as all zeros and never meets the thresholds.
            int[] res = d.resources == null ? new int[4] : d.resources;
            // Going by the text built below, the indices 0–3 are labelled iron, gold, diamonds and
            // emeralds. A death counts if any one of them reaches 24, 8, 4 or 3.
            if (res[0] >= 24 || res[1] >= 8 || res[2] >= 4 || res[3] >= 3) {
                String bag = (res[0] > 0 ? res[0] + " Eisen, " : "") + (res[1] > 0 ? res[1] + " Gold, " : "")
                        + (res[2] > 0 ? res[2] + " Diamanten, " : "") + (res[3] > 0 ? res[3] + " Smaragde, " : "");
                // Only non-zero amounts are listed. For example, {30, 0, 2, 0} gives "30 Eisen, 2
                // Diamanten, ", which is trimmed to "30 Eisen, 2 Diamanten".
                bag = bag.endsWith(", ") ? bag.substring(0, bag.length() - 2) : bag;
                out.add(new Scenario("own_bag_" + key + "_" + d.sec, "Ressourcen",
                        "Deine Runde" + where + ": Bei " + time(d.sec) + " bist du mit " + bag + " in der Tasche gestorben"
                                + (d.killer != null ? " (gegen " + d.killer + ")" : "") + ". Was wäre besser gewesen?",
                        1, "Volle Taschen beim Tod sind verlorene Ausrüstung – und gegen Spieler kassiert der Killer alles. Vor Kämpfen ausgeben.",
                        true, "Noch mehr sparen", "Vorher in Rüstung/Schwert/Upgrades stecken", "Ressourcen wegwerfen", "Nichts, war richtig"));
                // Only the first death that qualifies becomes a question, which keeps the id
                // unique per round.
                break;
            }
        }

        // deaths in the void -> knockback awareness
        int voids = 0;
        for (AiCoach.Death d : r.deaths) if ("Void".equals(d.cause)) voids++;
        // A single void death produces no question. Two or more do, and the text quotes the void
        // count against all deaths.
        if (voids >= 2) {
            out.add(new Scenario("own_void_" + key, "Kampf",
                    "Deine Runde" + where + ": " + voids + " deiner " + r.deaths.size() + " Tode waren im Void. Was hilft am meisten?",
                    2, "Void-Tode kommen meist von Rückstoß an Kanten und auf Brücken: Abstand zur Kante, Ränder an Brücken, Bögen im Blick behalten.",
                    true, "Mehr Wolle kaufen und schneller bridgen", "Häufiger springen", "Weg von Kanten kämpfen, Brücken mit Rand bauen", "Gar nicht mehr bridgen"));
        }

        // bed destroyed far away -> defense awareness
        if (r.bed != null) for (AiCoach.Event ev : r.events) {
            // Lower-casing with Locale.ROOT lets the two fixed prefixes match regardless of case.
            String t = ev.text.toLowerCase(java.util.Locale.ROOT);
            if (t.startsWith("dein bett wurde zerstört") || t.startsWith("your bed was destroyed")) {
                // Distance is measured in the x/z plane only, with bed[0] and bed[1] used as x and
                // z. A bed at (0, 0) and an event at (30, 40) give 50.
                int dist = Math.round((float) Math.hypot(ev.x - r.bed[0], ev.z - r.bed[1]));
                if (dist >= 40) out.add(new Scenario("own_bed_" + key, "Verteidigung",
                        "Deine Runde" + where + ": Dein Bett fiel bei " + time(ev.sec) + ", du warst " + dist
                                + " Blöcke weg. Was hätte am meisten geholfen?",
                        0, "Wer weit weg ist, kann nicht verteidigen. Vor dem Losgehen das Bett besser schützen (z.B. Endstein/Glas) oder einen Mitspieler zurücklassen.",
                        true, "Bett vor dem Losgehen besser schützen", "Noch weiter weg spielen", "Schneller rushen", "Nichts, Pech gehabt"));
                // The loop stops at the first bed-loss event even when it was closer than 40
                // blocks, so later losses are never checked.
                break;
            }
        }

        // chat drill from the user's real chat: which bed fell first?
        for (AiCoach.Event ev : r.events) {
            // The first word after "Bett" or "Bed" is taken as the team name, and the line must go
            // on with "weg" or "lost".
            Matcher bm = Pattern.compile("^(?:Bett|Bed) (\\w+) (?:weg|lost)").matcher(ev.text);
            if (!bm.find()) continue;
            int team = -1;
            // Names are compared case-insensitively. A word that is not one of the eight TEAMS
            // leaves team at -1, and no question is added.
            for (int i = 0; i < TEAMS.length; i++) if (TEAMS[i].equalsIgnoreCase(bm.group(1))) team = i;
            if (team >= 0) {
                // Seeding with the round's start time makes the random distractor and the option
                // order the same every time this round is rebuilt.
                Random rnd = new Random(r.startMillis());
                out.add(shuffled(new Scenario("own_chat_" + key, "Chat",
                        "Deine Runde" + where + ": Welches Bett fiel bei " + time(ev.sec) + " als erstes – laut Chat?",
                        0, "Das stand als \"BED DESTRUCTION\" im Chat. Wer früh sieht, welches Team kein Bett mehr hat, holt sich leichte Final Kills.",
                        true, teamOptions(rnd, team, (team + 1) % TEAMS.length, (team + 3) % TEAMS.length)), rnd));
            }
            // Only the first matching line is used, even if its team is unknown, which fits the
            // "first bed" wording of the question.
            break;
        }

        // died early without gear
        for (AiCoach.Death d : r.deaths) {
            // Deaths before 100 seconds, at most 1:39, count as early. Void deaths are left out
            // here because the void question covers them.
            if (d.sec < 100 && !"Void".equals(d.cause)) {
                out.add(new Scenario("own_early_" + key, "Rush",
                        "Deine Runde" + where + ": Du bist schon bei " + time(d.sec) + " gestorben"
                                + (d.killer != null ? " (gegen " + d.killer + ")" : "") + ". Was ist am Anfang sinnvoll?",
                        3, "In den ersten Minuten ohne Schwert und Rüstung kämpfen ist ein Münzwurf. Erst Eisen sammeln, Schwert/Rüstung holen, Bett sichern.",
                        true, "Sofort die Mitte stürmen", "Ohne Ausrüstung jeden angreifen", "Auf Diamanten warten", "Erst Schwert/Rüstung, Bett sichern"));
                break;
            }
        }
    }

    /** Reaction-time scoring: correct answer within at most 15 s. */
    public static boolean correct(Scenario s, int selected, long elapsedMillis) {
        // Each condition must hold: non-null scenario, selection within the options, selection
        // equal to the correct index, and elapsed time between 0 and 15 000 ms. Exactly 15 000 ms
        // still counts, while a negative time or an index of -1 scores as wrong.
        return s != null && selected >= 0 && selected < s.options.length
                && selected == s.correct && elapsedMillis >= 0 && elapsedMillis <= 15_000L;
    }
}
