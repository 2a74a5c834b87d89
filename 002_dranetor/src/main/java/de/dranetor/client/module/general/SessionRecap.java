/*
 * Builds a recap of the player's own rounds and puts it in front of the title screen once new
 * rounds have been played. compute sorts the rounds by id, which it treats as a millisecond start
 * time, and splits them at the client start into the current session and earlier rounds.
 * lastSession finds the previous session by the one-hour gap rule, and mistake counts death causes
 * from coach history rows inside the session's time window. onOpen compares the current round
 * count with shownRounds, so the recap appears only once per batch of new rounds.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.CustomMenus;
import de.dranetor.client.gui.RecapScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Sitzungs-Rückblick: nach dem Spielen Bilanz, häufigster Fehler mit Tipp und der Vergleich zur
 * letzten Sitzung. Eine Sitzung ist alles seit dem Spielstart; ältere Runden zerfallen in
 * Sitzungen, wo zwischen zwei Runden mehr als eine Stunde liegt.
 */
public final class SessionRecap extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    /** A pause longer than this between two rounds starts a new session. */
    static final long GAP_MS = 60 * 60_000L;
    /** Client start: rounds from here on form the current session. */
    private static final long STARTED = System.currentTimeMillis();

    /** Number of current-session rounds when the recap was last shown. */
    private int shownRounds;

    /** Everything the recap screen shows. */
    public static final class Data {
        /**
         * start stays 0 when there are no rounds at all.
         */
        public long start;
        public boolean current;
        public int rounds, wins, avgScore, kills, finals, beds;
        public RoundArchive.Entry best;
        public String mistake = "", tip = "";
        /**
         * The prev fields stay 0 when there is no current session or no earlier rounds.
         */
        public int prevRounds, prevWins, prevAvg;
        public long prevStart;
    }

    public SessionRecap() {
        super("recap", "Sitzungs-Rückblick", "Nach dem Spielen: Bilanz, häufigster Fehler mit Tipp, Vergleich zur letzten Sitzung",
                Category.FORTSCHRITT);
    }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(new ButtonSetting("show", "Rückblick jetzt zeigen", () -> {
            Minecraft mc = Minecraft.func_71410_x();
            mc.func_147108_a(new RecapScreen(mc.field_71462_r, data()));
        }));
        SafeEvents.register(this);
    }

    /** Back on the title screen after new rounds: the recap goes in front of it once. */
    @SubscribeEvent public void onOpen(GuiOpenEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only while no world is loaded and the screen being opened is one of the two main menu
        // types.
        if (!ON.on() || mc.field_71441_e != null
                || !(event.gui instanceof GuiMainMenu || event.gui instanceof CustomMenus.MainMenu)) return;
        Data d = data();
        if (!d.current || d.rounds <= shownRounds) return;
        shownRounds = d.rounds;
        // Replaces the screen being opened; the menu becomes the recap's parent screen.
        event.gui = new RecapScreen(event.gui, d);
    }

    /** Recap of the current session, or of the last one while nothing was played since the start. */
    public static Data data() {
        List<RoundArchive.Entry> own = new ArrayList<>();
        // Leaves out simulated rounds and rounds shared by others.
        for (RoundArchive.Entry e : RoundArchive.list()) if (!e.sim && e.sharedBy.isEmpty()) own.add(e);
        return compute(own, RoundTrend.all(), STARTED);
    }

    /** Builds the recap from archive rounds (any order), coach history and the session start. */
    static Data compute(List<RoundArchive.Entry> rounds, List<JsonObject> trend, long sessionStart) {
        List<RoundArchive.Entry> sorted = new ArrayList<>(rounds);
        // Ids are compared against the session start in milliseconds, so a round's id serves as
        // its start time.
        sorted.sort((a, b) -> Long.compare(a.id, b.id));
        List<RoundArchive.Entry> current = new ArrayList<>(), before = new ArrayList<>();
        for (RoundArchive.Entry e : sorted) (e.id >= sessionStart ? current : before).add(e);
        Data d = new Data();
        List<RoundArchive.Entry> shown;
        if (!current.isEmpty()) {
            d.current = true;
            d.start = sessionStart;
            shown = current;
            List<RoundArchive.Entry> prev = lastSession(before);
            if (!prev.isEmpty()) {
                d.prevStart = prev.get(0).id;
                d.prevRounds = prev.size();
                for (RoundArchive.Entry e : prev) {
                    d.prevWins += e.won ? 1 : 0;
                    d.prevAvg += e.score;
                }
                // Integer division truncates; scores 10 and 11 average to 10.
                d.prevAvg /= prev.size();
            }
        } else {
            shown = lastSession(before);
            d.start = shown.isEmpty() ? 0L : shown.get(0).id;
        }
        for (RoundArchive.Entry e : shown) {
            d.rounds++;
            d.wins += e.won ? 1 : 0;
            d.avgScore += e.score;
            d.kills += e.kills;
            d.finals += e.finals;
            d.beds += e.beds;
            // A strict comparison keeps the first of several rounds with the same best score.
            if (d.best == null || e.score > d.best.score) d.best = e;
        }
        if (d.rounds > 0) d.avgScore /= d.rounds;
        // The window runs from the first to the last start of the shown rounds.
        if (!shown.isEmpty()) mistake(d, trend, shown.get(0).id, shown.get(shown.size() - 1).id);
        return d;
    }

    /** The newest run of rounds without a pause longer than {@link #GAP_MS}; rounds sorted by id. */
    private static List<RoundArchive.Entry> lastSession(List<RoundArchive.Entry> sorted) {
        // Walks back from the newest round. Each gap runs from the end of the earlier round (id
        // plus duration) to the start of the later one; a round ending at 14:00 followed by one
        // starting at 15:30 gives 90 minutes, which breaks the session.
        int from = sorted.size() - 1;
        while (from > 0) {
            RoundArchive.Entry prev = sorted.get(from - 1);
            if (sorted.get(from).id - (prev.id + prev.durationSec * 1000L) > GAP_MS) break;
            from--;
        }
        // An empty list gives from = -1, and max(0, from) turns that into an empty result.
        return new ArrayList<>(sorted.subList(Math.max(0, from), sorted.size()));
    }

    /**
     * The death cause seen most often in the session's coach history, with a tip. History rows
     * are stamped when a round ends, so the window runs from the first start to an hour after the
     * last start. Two deaths of one cause are needed.
     */
    private static void mistake(Data d, List<JsonObject> trend, long from, long lastStart) {
        Map<String, Integer> count = new HashMap<>();
        for (JsonObject o : trend) {
            // Rows without a time count as 0 and so fall before the window.
            long t = o.has("time") ? o.get("time").getAsLong() : 0L;
            if (t < from || t > lastStart + GAP_MS || o.has("sim") && o.get("sim").getAsBoolean() || !o.has("causes")) continue;
            for (JsonElement c : o.getAsJsonArray("causes")) count.merge(c.getAsString(), 1, Integer::sum);
        }
        String top = null;
        for (Map.Entry<String, Integer> e : count.entrySet())
            if (top == null || e.getValue() > count.get(top)) top = e.getKey();
        // With fewer than two deaths, mistake and tip stay empty strings.
        if (top == null || count.get(top) < 2) return;
        d.mistake = Lang.tr("Tod durch ", "Death by ") + top + " §7(" + count.get(top) + "×)";
        d.tip = tip(top);
    }

    /** Tip for a death cause as AiCoach records it, German or English. */
    static String tip(String cause) {
        // Accepts both German and English cause names; an unknown cause gets the general tip.
        switch (cause) {
            case "Void":
                return Lang.tr("Brücken mit Rand bauen, Kämpfe auf schmalen Brücken meiden und die Void-Warnung nutzen.",
                        "Build bridges with edges, avoid fights on narrow bridges and use the void warning.");
            case "Bogen": case "Bow":
                return Lang.tr("Im Zickzack laufen, hinter Blöcken Deckung suchen und selbst einen Bogen mitnehmen.",
                        "Move in zigzags, take cover behind blocks and carry a bow yourself.");
            case "Explosion":
                return Lang.tr("Abstand zu Feuerbällen halten und Glas oder Endstein ums Bett bauen.",
                        "Keep away from fireballs and put glass or end stone around your bed.");
            case "Fallschaden": case "Fall damage":
                return Lang.tr("Einen Wassereimer oder Leitern dabeihaben und nicht an hohen Kanten kämpfen.",
                        "Carry a water bucket or ladders and don't fight on high edges.");
            case "Nahkampf": case "Melee":
                return Lang.tr("Erst Rüstung und Schwert aufwerten, Kämpfe mit Vorteil wählen und W-Tap üben.",
                        "Upgrade armour and sword first, pick fights you have the edge in and practise W-tapping.");
            default:
                return Lang.tr("Auf die Umgebung achten und einen Rückweg planen, bevor du angreifst.",
                        "Watch your surroundings and plan a way back before you attack.");
        }
    }
}
