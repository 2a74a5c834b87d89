/*
 * Records facts about each Bedwars round from client ticks, chat lines and attack events into a
 * RoundLog, then scores that log with fixed rules, builds a colour-coded report and hands the
 * finished round to many other modules. onTick opens a new RoundLog when the in-game check turns
 * true, samples positions, tracks and counters, and arms the endAt deadline; once that deadline
 * passes, finishRound analyses, archives and posts the round. onChat refines the running log with
 * purchases, bed loss, own deaths (replacing the provisional death from the spectator switch) and
 * the places of enemy deaths. The static fields current and last are shared by the event handlers,
 * the shutdown hook and the background threads that send the round description and report to a
 * local model server's chat endpoint.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.ascy.AscyIngame;
import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.HypixelLocation;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.gui.AiScreen;
import de.dranetor.client.gui.RoundMapScreen;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.rivalen.util.Tab;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.TextSetting;
import de.dranetor.client.stats.feature.TabHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

// Sammelt bei jeder Runde Fakten, erstellt daraus einen lokalen Text - und kann
// optional ein lokales Modell über Ollama fragen.
public final class AiCoach extends Module {

    // ===== Optionen =====
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    /**
     * Read in finishRound: when on, a clickable line that runs /client ki is posted after the
     * round.
     */
    static final BoolSetting AUTO = new BoolSetting("autoOpen", "Nach jeder Runde Hinweis im Chat", true);
    static final BoolSetting TIPS = new BoolSetting("tipsChat", "Tipps direkt im Chat", true);
    static final BoolSetting TIPS_VOICE = new BoolSetting("tipsVoice", "Jarvis liest den wichtigsten Tipp vor", false);

    /**
     * Tip ids of recent rounds, newest first: rounds are separated by '|', ids within a round by
     * ','. Only tipsToChat reads and writes it, and it keeps the text under the 300-character
     * limit by cutting at a round boundary.
     */
    static final TextSetting TIP_HISTORY = (TextSetting) new TextSetting("tipHistory", "Tipp-Verlauf", "").maxLength(300).hidden();
    /**
     * Refilled by every analyze call with at most three [reason, tip] pairs; tipsToChat copies it,
     * so analyze must run before tipsToChat for the same round.
     */
    static final List<String[]> LAST_TIPS = new ArrayList<>(); // [grund, tipp] der letzten Analyse

    /**
     * The three settings below are only read when the local model is asked; post strips a trailing
     * '/' from the address before adding the API path.
     */
    static final BoolSetting LOCAL_AI = new BoolSetting("localAi", "Echte KI auf deinem PC (Ollama)", false);
    static final TextSetting MODEL = new TextSetting("model", "KI-Modell", "llama3.1").maxLength(60);
    static final TextSetting URL_SETTING = new TextSetting("url", "Ollama-Adresse", "http://localhost:11434").maxLength(80);

    // ===== Aufgezeichnete Fakten der aktuellen Runde =====
    public static final class Event {
        /**
         * The kind is never passed in; the constructor derives it from the start of the text, so
         * texts built elsewhere must keep these prefixes to be classified.
         */
        public static final int OTHER = 0, KILL = 1, DEATH = 2, BED = 3, ENEMY_DEATH = 4, ALARM = 5;
        public final int sec;
        public final String text;
        public final float x, z;   // wo es passierte
        public final int kind;

        /**
         * Takes the position from field_71439_g when it is present and uses 0, 0 otherwise, so
         * events can also be built without a loaded world.
         */
        Event(int sec, String text) {
            this(sec, text, net.minecraft.client.Minecraft.func_71410_x().field_71439_g == null ? 0f
                    : (float) net.minecraft.client.Minecraft.func_71410_x().field_71439_g.field_70165_t,
                    net.minecraft.client.Minecraft.func_71410_x().field_71439_g == null ? 0f
                    : (float) net.minecraft.client.Minecraft.func_71410_x().field_71439_g.field_70161_v);
        }

        /**
         * Prefix order matters: "⚠" gives ALARM, "☠" ENEMY_DEATH, "Kill"/"Final Kill" KILL,
         * "Tod"/"Death" DEATH, bed texts BED, anything else OTHER. For example "Final Kill (3)"
         * becomes KILL and "Dein Bett wurde zerstört" becomes BED.
         */
        Event(int sec, String text, float x, float z) {
            this.sec = sec;
            this.text = text;
            this.x = x;
            this.z = z;
            // Art des Ereignisses am Textanfang erkennen
            this.kind = text.startsWith("⚠") ? ALARM : text.startsWith("☠") ? ENEMY_DEATH
                    : (text.startsWith("Kill") || text.startsWith("Final Kill")) ? KILL
                    : (text.startsWith("Tod") || text.startsWith("Death")) ? DEATH
                    : (text.startsWith("Bett") || text.startsWith("Bed") || text.startsWith("Dein Bett")
                    || text.startsWith("Your bed")) ? BED : OTHER;
        }
    }

    // Die letzten eigenen Positionen (x, z, am Boden 1/0) - daraus wird der Ort
    // eines Todes bestimmt.
    private static final ArrayDeque<float[]> RECENT = new ArrayDeque<>();

    /**
     * Walks RECENT from newest to oldest and returns the newest sample whose ground flag is set;
     * with no grounded sample it returns the oldest one, and with an empty deque the current
     * coordinates with flag 0. For newest-first samples air, air, ground, air it returns the
     * third, the last spot before the fall.
     */
    private static float[] deathPos(net.minecraft.client.Minecraft mc) {
        float[] oldest = null;
        Iterator<float[]> it = RECENT.descendingIterator();
        while (it.hasNext()) {
            float[] p = it.next();
            if (p[2] > 0) return p;     // zuletzt am Boden
            oldest = p;
        }
        // Only reached when RECENT is empty, e.g. right after a previous death cleared it.
        return oldest != null ? oldest : new float[]{
                (float) mc.field_71439_g.field_70165_t, (float) mc.field_71439_g.field_70161_v, 0f};
    }

    /** Eine Spur pro Spieler. */
    public static final class PlayerTrack {
        /**
         * Key of RoundLog.players and the name matched against kill-feed and bed messages.
         */
        public final String name;
        /**
         * '?' until recordPlayers resolves the team once through the tab list.
         */
        public char team = '?';
        /**
         * Only recordPlayers appends, at most 4000 points per track.
         */
        public final List<float[]> pts = new ArrayList<>();   // Sekunde, x, z

        PlayerTrack(String name) {
            this.name = name;
        }

        /**
         * Returns null for an empty track; callers read index 1 and 2 as x and z.
         */
        float[] last() {
            return pts.isEmpty() ? null : pts.get(pts.size() - 1);
        }
    }

    /**
     * One own death; onChat may replace the entry first created by the spectator switch.
     */
    static final class Death {
        final int sec;
        final String cause;
        /**
         * Null when the kill message named no killer or the death came from the spectator switch.
         */
        final String killer;
        final int[] resources; // iron, gold, diamonds, emeralds in the inventory at death

        final boolean finalDeath; // bed was already gone -> the round is lost for you

        Death(int sec, String cause, String killer, int[] resources, boolean finalDeath) {
            this.sec = sec;
            this.cause = cause;
            this.killer = killer;
            this.resources = resources;
            this.finalDeath = finalDeath;
        }
    }

    /**
     * All data of one round. Timing fields use -1 for "has not happened" and count seconds from
     * start, so every sec value lines up with the path, events and deaths.
     */
    public static final class RoundLog {
        /**
         * Wall-clock start in milliseconds; sec() and secF() measure from it, and debugArchive
         * overwrites it temporarily.
         */
        long start = System.currentTimeMillis();
        /**
         * Set in finishRound for real rounds, before the archive save.
         */
        public int lobby = -1; // server the round was played on
        public final List<float[]> path = new ArrayList<>(); // sec, x, z
        /**
         * Insertion-ordered, limited to 40 entries by recordPlayers.
         */
        public final Map<String, PlayerTrack> players = new LinkedHashMap<>(); // alle Spieler
        /**
         * Filled by recordPlayers with at most 8 names; used for the disconnect check, partyMate
         * and bestOfTeam.
         */
        public final Set<String> mates = new LinkedHashSet<>(); // seen in own team

        /**
         * Fractional seconds, used for tracks, replay and combat so samples within one second keep
         * their order.
         */
        float secF() {
            return (System.currentTimeMillis() - start) / 1000f;
        }

        public final RoundTerrain terrain = new RoundTerrain();
        /**
         * Not final: onTick attaches a ReplayCombat at round start, and the debug helpers fill it
         * directly.
         */
        public Replay3D replay = new Replay3D(); // 3D replay of the whole round
        /**
         * Block centre x, z of the own bed, stored once from the first known bed position.
         */
        public float[] bed;
        public int durationSec;
        public final List<Event> events = new ArrayList<>();
        final List<Death> deaths = new ArrayList<>();
        final List<String> purchases = new ArrayList<>(); // "130s Iron Sword"
        /**
         * The three first-purchase seconds stay -1 until a matching "You purchased" line arrives.
         */
        int firstArmorSec = -1;
        int firstSwordSec = -1;
        int firstPickSec = -1;
        /**
         * Counts purchase lines naming a block type, not the number of blocks.
         */
        int blocksBought;
        int kills;
        int finals;
        int beds;
        boolean invisBed; // bed broken while invisible
        /**
         * Written only by Halloween.trackBridge.
         */
        int bestBridge; // longest bridge tracked (blocks)
        /**
         * Set by the team list in onTick or by the own bed message in onChat, whichever comes
         * first; never changed afterwards.
         */
        int bedLostSec = -1;
        char bedBreakerTeam = '?'; // team of whoever broke your bed
        char ownTeam = '?';
        /**
         * Set by elimination in the team list, a victory or the end-of-match summary; lets a round
         * end even when it lasted 60 seconds or less.
         */
        boolean confirmedResult;
        /**
         * The record fields are filled from end-game summaries and the mode from the location;
         * finishRound folds recordWon into won.
         */
        int recordMode = -1;
        int recordFirstBedSec = -1;
        int recordEndSec = -1;
        boolean recordBedSeen;
        boolean recordFinished;
        boolean recordWon;
        String socialOwner = ""; // own UUID (Hypixel only)
        /**
         * Straight-line distance to the bed when it fell; -1 when the bed position was unknown.
         */
        double bedLostDistance = -1;
        /**
         * Both counters rise once per 20 ticks, so their ratio is the share of time near the base.
         */
        int secondsNearBase;
        int secondsTotal;
        /**
         * Snapshot of CombatTiming.stats() at round start; analyze and describe use only the
         * change of indices 0 and 1 up to timingEnd.
         */
        int[] timingStart = new int[4]; // CombatTiming-Stand zu Rundenbeginn
        int[] timingEnd = new int[4];
        /**
         * Holds the totals at round start until finishRound replaces each entry with the gain
         * since then.
         */
        int[] collected = new int[4]; // resources gained during the round
        boolean won;
        public String map;
        /**
         * Set at round start for the simulator or a singleplayer world, and again each tick while
         * the simulator runs; sim rounds skip snapshots, spectator deaths and most follow-up
         * recording.
         */
        boolean sim; // simulated or singleplayer round
        /**
         * Zero until analyze sets it; snapshot uses 50 in the meantime.
         */
        int score;   // analysis score 0-100, saved in the archive
        boolean unrated; // Ranked was paused
        public int place;
        public int teams;
        /**
         * True for saves made while the round is still running or when the game closes;
         * finishRound resets it.
         */
        boolean abrupt;
        boolean disconnectMate;

        public long startMillis() {
            return start;
        }

        public boolean won() {
            return won;
        }

        public boolean diedInGame() {
            return !deaths.isEmpty();
        }

        public boolean perfectWin() {
            // A win without any recorded death and without a lost bed.
            return won && !diedInGame() && bedLostSec < 0;
        }

        public int score() {
            return score;
        }

        /**
         * Whole seconds, truncated: 1999 ms after start gives 1.
         */
        int sec() {
            return (int) ((System.currentTimeMillis() - start) / 1000);
        }
    }

    /**
     * Crash backup of a running round: the log stays current and keeps collecting. won is cleared
     * and abrupt set so the archive shows it as unfinished; score 50 stands in until analyze runs.
     */
    private static void snapshot(RoundLog r) {
        r.durationSec = r.sec();
        r.won = false;       // mid-round there is no result yet
        r.abrupt = true;     // marks the round as unfinished
        if (r.score == 0) r.score = 50;
        RoundArchive.save(r, tr("Die Runde lief noch, als das Spiel beendet wurde – das ist der letzte gesicherte Stand.",
                "The game was closed while this round was still running – this is the last saved state."));
    }

    // ===== Zustand =====
    private static RoundLog current;
    /**
     * Wall-clock time of the last crash backup; kept across rounds.
     */
    private static long lastSnapshot;
    /**
     * Round most recently finished or loaded by a debug helper; read by the screens and by
     * askLocalAi.
     */
    private static RoundLog last;
    /**
     * Report of last, including the trend and learning additions appended in finishRound.
     */
    private static String lastReport = "";

    // Event-Erkennung per diff gegen zuletzt
    private static boolean wasInGame;
    private static boolean wasSpectator;   // Moduswechsel-Todsanzeige: nur die Flanke zaehlt
    private static Death spectatorDeath;   // der vermutete Tod - mit der echten Meldung verrechnen
    private static Event spectatorEvent;
    /**
     * Counter values from the last per-second check; reset to zero at round start so rises are
     * measured within the round.
     */
    private static int lastKills, lastFinals, lastBeds;
    /**
     * 0 means no end is scheduled; otherwise the wall-clock millisecond after which onTick calls
     * finishRound once and resets it to 0.
     */
    private static long endAt; // Zeitpunkt, ab dem die Runde als beendet gilt

    // ===== Lokale KI (Ollama) =====
    private static volatile String aiStatus = "";
    /**
     * Shared between the game thread and the model thread; chat() sends a copy of it in order.
     */
    public static final List<String[]> conversation = Collections.synchronizedList(new ArrayList<>()); // [role,content]
    public static volatile String aiAnswer = "";
    /**
     * True from the request until the background thread ends; askLocalAi ignores calls in the
     * meantime.
     */
    public static volatile boolean aiBusy;

    /**
     * Requests to open a screen are only stored here; onTick opens the screen on the first END
     * tick while GuiChat is not the current screen.
     */
    private static boolean openNext;
    private static boolean openMapNext;

    public AiCoach() {
        super("aicoach", "KI-Coach", "Analysiert jede Runde: Stärken, Fehler und 3 Tipps", Category.KI);
    }

    @Override
    public String icon() {
        return "target";
    }

    @Override
    public void init() {
        // The visible on/off state is kept in the hidden ON setting, which onTick checks.
        bindEnabled(ON::get, ON::set);
        add(AUTO.desc("Am Rundenende ein Chat-Link zur Analyse"));
        add(TIPS.desc("Die 3 wichtigsten Tipps mit dem Grund aus deiner Runde gleich im Chat",
                "Wiederholt sich ein Fehler, steht dabei, die wievielte Runde in Folge es ist"));
        // A sub-option, only shown while chat tips are on.
        add(TIPS_VOICE.desc("Nur wenn Jarvis an ist").visibleIf(TIPS::on).sub());
        add(TIP_HISTORY);
        // Only sets openNext; the screen opens on a later tick.
        add(new ButtonSetting("open", "Letzte Analyse öffnen", AiCoach::openScreen));

        add(new SectionSetting("secAi", "Echte KI (optional, kostenlos)"));
        add(LOCAL_AI.desc("Lokale KI auf deinem PC – kostenlos, nichts geht ins Internet"));
        // Static setup text, only shown while the local model is enabled.
        add(new InfoSetting("setup", "Einrichtung (einmalig)", () -> Arrays.asList(
                "§f1. §7ollama.com öffnen und Ollama installieren",
                "§f2. §7In der Eingabeaufforderung: §follama pull llama3.1",
                "§f3. §7Hier 'Echte KI' einschalten und 'Verbindung testen'",
                "§8Braucht ca. 5 GB Speicher. Andere Modelle (z.B. qwen2.5) gehen auch."))
                .visibleIf(LOCAL_AI::on));
        add(MODEL.desc("Name des Modells in Ollama").visibleIf(LOCAL_AI::on).sub());
        add(URL_SETTING.desc("Normalerweise nicht ändern").visibleIf(LOCAL_AI::on).sub());
        add(new ButtonSetting("test", "Verbindung testen", AiCoach::testConnection)
                .visibleIf(LOCAL_AI::on));
        // Reads aiStatus each time it is displayed, so results from the test thread appear without
        // further calls.
        add(new InfoSetting("status", "Status", () -> Collections.singletonList(
                aiStatus.isEmpty() ? "§8–" : aiStatus))
                .visibleIf(LOCAL_AI::on));
        // After registration the event handlers below receive ticks, attacks and chat; the
        // shutdown hook runs saveOnExit once on exit.
        SafeEvents.register(this);
        // Eine laufende Runde beim Beenden des Spiels sichern.
        Runtime.getRuntime().addShutdownHook(new Thread(AiCoach::saveOnExit, "BwClient-Runde-sichern"));
    }

    /** The game is closing (quit or crash) while a round of at least 60 seconds
     *  is running: save it as an unfinished round. */
    private static void saveOnExit() {
        // Reads current once; the local copy keeps working even if current changes meanwhile.
        RoundLog r = current;
        // Rounds shorter than 60 seconds are not worth saving.
        if (r == null || r.sec() < 60) return;
        // Cleared before saving so a second run of this method finds nothing.
        current = null;   // a second trigger must not save twice
        r.durationSec = r.sec();
        r.abrupt = true;
        String report = "";
        // If the analysis throws, the report is only the note appended below, and saving still
        // runs.
        try {
            report = analyze(r);
        } catch (Throwable t) {
            // best effort - we are in the shutdown hook, nothing here may break saving
        }
        report += "\n" + tr("(Runde nicht zu Ende: das Spiel wurde beendet oder ist abgestürzt)",
                "(Round not finished: the game was closed or crashed)");
        try {
            RoundArchive.saveNow(r, report);
        } catch (Throwable t) {
            // the shutdown hook must never throw
        }
    }

    /**
     * Picks the text for the current client language; every player-facing string in this file goes
     * through it.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    public static boolean localAiEnabled() {
        return LOCAL_AI.on();
    }

    public static String lastReport() {
        return lastReport;
    }

    public static RoundLog mapRound() {
        return last;
    }

    public static boolean hasRound() {
        return last != null;
    }

    public static void openScreen() {
        openNext = true;
    }

    /** Records the first bed break claimed by an end-game summary. */
    static void recordFirstBed() {
        // Keeps only the first claim of a round; the stored second is at least 1.
        if (RogueDraft.suppressCoach()) return;
        if (current != null && current.recordFirstBedSec < 0)
            current.recordFirstBedSec = Math.max(1, current.sec());
    }

    /** Records the victory claimed by an end-game summary. */
    static void recordVictory() {
        // The first claimed end time wins; later claims only set the flags again.
        if (RogueDraft.suppressCoach()) return;
        if (current != null) {
            current.recordWon = true;
            current.recordFinished = true;
            if (current.recordEndSec < 0) current.recordEndSec = current.sec();
        }
    }

    public static void openMap() {
        openMapNext = true;
    }

    /**
     * Adds up the stack sizes of the four items in res over all slots of field_70462_a and returns
     * them in the same order, the order the Death.resources comment names; empty slots are
     * skipped.
     */
    private static int[] inventoryResources(Minecraft mc) {
        Item[] res = {Items.field_151042_j, Items.field_151043_k, Items.field_151045_i, Items.field_151166_bC};
        int[] out = new int[4];
        for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a)
            for (int r = 0; r < 4; r++)
                if (s != null && s.func_77973_b() == res[r]) out[r] += s.field_77994_a;
        return out;
    }

    /**
     * Runs once per client tick in the END phase. Order: pending screens, a pending round end,
     * then round start/end detection, crash backups and per-tick sampling, and once per 20 ticks
     * the per-second counters.
     */
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.phase != TickEvent.Phase.END) return;

        // Opened on the next tick where chat is not the current screen, with the screen before it
        // passed on to the new one.
        if (openMapNext && !(mc.field_71462_r instanceof GuiChat)) {
            openMapNext = false;
            mc.func_147108_a(new RoundMapScreen(mc.field_71462_r));
        }
        if (openNext && !(mc.field_71462_r instanceof GuiChat)) {
            openNext = false;
            mc.func_147108_a(new AiScreen(mc.field_71462_r));
        }
        // Checked before the world and ON checks, so a scheduled end still runs after the world
        // has been left.
        if (endAt > 0 && System.currentTimeMillis() > endAt) {
            endAt = 0;
            finishRound(mc);
        }
        if (mc.field_71439_g == null || mc.field_71441_e == null || !ON.on()) return;

        // The coach treats the time as no round while RogueDraft suppresses it.
        boolean in = Bedwars.inGame(mc) && !RogueDraft.suppressCoach();
        // Start edge: a new log with a fresh combat recorder, the counters and snapshots that
        // finishRound later subtracts, and a map name.
        if (in && !wasInGame) {
            current = new RoundLog();
            current.replay.combat = new ReplayCombat();
            Geheim.resetVoidCount();   // nur Tode dieser Runde zaehlen
            // func_71356_B is part of the sim condition, so such rounds are recorded but not
            // archived as real.
            current.sim = BedwarsSim.running() || mc.func_71356_B();
            current.unrated = Ranked.paused();
            if (!current.sim && ServerGuard.isHypixel())
                current.socialOwner = FriendsOnline.myUuid(mc);
            SimHumans.loadAsync();   // Vergleichswerte anderer Spieler laden
            current.timingStart = CombatTiming.stats();
            current.collected = ResourceRate.totals();
            lastBeds = 0;
            lastFinals = 0;
            lastKills = 0;
            // Map name from the sidebar line "Map: ...", otherwise from MapNotes, otherwise from
            // HypixelLocation; the first non-empty source wins.
            for (String l : Bedwars.sidebarLines(mc))
                if (l.startsWith("Map: ")) current.map = Bedwars.cleanMapName(l.substring(5));
            if ((current.map == null || current.map.isEmpty()) && MapNotes.currentMap() != null)
                current.map = Bedwars.cleanMapName(MapNotes.currentMap());
            if ((current.map == null || current.map.isEmpty()) && !HypixelLocation.map().isEmpty())
                current.map = Bedwars.cleanMapName(HypixelLocation.map());
        } else if (in && current != null && !current.sim && endAt == 0 && current.sec() > 60
                && Bedwars.onlyOwnTeamLeft(mc)) {
            // Only your own team remains: the round is won.
            RoundHistory.won = true;
            markVictory(current);
            recordVictory();
            endAt = System.currentTimeMillis() + 2500;
        } else if (!in && wasInGame && current != null && endAt == 0
                && (current.sec() > 60 || current.confirmedResult)) {
            // Lief die Runde schon etwas laenger (oder steht das Ergebnis) und
            // verschwindet die Bedwars-Anzeige, ist die Runde vorbei.
            endAt = System.currentTimeMillis() + 100;
        }
        // Laufende Runde gegen Absturz sichern: alle 1,5 Min. ein vollständiger Stand.
        if (in && current != null && !current.sim && endAt == 0 && current.sec() >= 60
                && System.currentTimeMillis() - lastSnapshot > 90000) {
            lastSnapshot = System.currentTimeMillis();
            snapshot(current);
        }

        // Updated after the edge checks and before sampling, so the edges above compare with the
        // previous tick.
        wasInGame = in;

        if (current != null && in) {
            current.sim |= BedwarsSim.running();
            String location = HypixelLocation.bedwarsMode();
            // The mode follows the latest non-empty location text.
            if (!location.isEmpty()) current.recordMode = PersonalRecords.mode(location);
            // The bed only counts as lost after it has been seen standing; a team list without the
            // bed at round start does not set bedLostSec.
            for (Bedwars.TeamStatus team : Bedwars.teams(mc).values()) {
                if (team.you && team.bed) current.recordBedSeen = true;
                if (team.you && !team.bed && current.recordBedSeen && current.bedLostSec < 0)
                    current.bedLostSec = current.sec();
            }
            // placeNow gives [place, team count]; the team count keeps its highest value because
            // teams drop out over the round.
            int[] pl = Bedwars.placeNow(mc);
            if (pl != null) {
                current.place = pl[0];
                current.teams = Math.max(current.teams, pl[1]);
            }
            // Runs only while something is unresolved; takes the first own team, and marks the
            // result confirmed when that team is eliminated.
            if (current.bedLostSec < 0 || current.ownTeam == '?' || !current.confirmedResult) {
                for (Bedwars.TeamStatus team : Bedwars.teams(mc).values()) {
                    if (!team.you) continue;
                    current.ownTeam = team.letter;
                    if (!team.bed && current.bedLostSec < 0) current.bedLostSec = current.sec();
                    if (team.eliminated) current.confirmedResult = true;
                    break;
                }
                // If the team list had no own entry, the team letter comes from the tab entry for
                // the own UUID.
                if (current.ownTeam == '?' && mc.func_147114_u() != null)
                    current.ownTeam = Bedwars.teamOf(mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au()));
            }
            current.terrain.tick(mc);
            float replayTime = current.secF();
            // playerView is false when field_75100_b or func_175149_v is set; the replay receives
            // the flag, and combat tracking only runs with it and without a scheduled end.
            boolean playerView = !mc.field_71439_g.field_71075_bZ.field_75100_b && !mc.field_71439_g.func_175149_v();
            current.replay.tick(mc, replayTime, playerView);
            if (playerView && endAt == 0 && current.replay.combat != null) current.replay.combat.tick(mc, replayTime);
            Halloween.trackBridge(mc, current);
            // Wechsel in den Zuschauermodus gilt als Tod; die Chatmeldung kommt
            // danach und wird mit diesem Eintrag verrechnet.
            boolean spec = mc.field_71442_b != null && mc.field_71442_b.func_178889_l() == WorldSettings.GameType.SPECTATOR;
            // Only the switch into SPECTATOR counts, and not within 3 seconds of the last death.
            // For example, a death recorded at 120 s and a switch at 122 s add nothing; the switch
            // alone stands in as a death until the chat message arrives.
            if (spec && !wasSpectator && !current.sim) {
                int t0 = current.sec();
                if (current.deaths.isEmpty() || t0 - current.deaths.get(current.deaths.size() - 1).sec > 3) {
                    Bedwars.TeamStatus own = null;
                    for (Bedwars.TeamStatus st : Bedwars.teams(mc).values()) if (st.you) own = st;
                    // Counted as final when the own team's bed is already missing.
                    boolean fin = own != null && !own.bed;
                    spectatorDeath = new Death(t0, tr("Sonstiges", "Other"), null, inventoryResources(mc), fin);
                    current.deaths.add(spectatorDeath);
                    float[] at = deathPos(mc);
                    // Kept in spectatorEvent so onChat can remove exactly this entry when it
                    // records the real death.
                    spectatorEvent = new Event(t0, tr("Tod", "Death") + (fin ? " – FINAL" : ""), at[0], at[1]);
                    current.events.add(spectatorEvent);
                }
            }
            wasSpectator = spec;
            // Alle 10 Ticks: jeder sichtbare Spieler als Spur.
            if (mc.field_71439_g.field_70173_aa % 10 == 0) recordPlayers(mc, current);
            // Keeps the last 120 samples of x, z and a ground flag, oldest first; at one sample
            // per tick that is about six seconds, which deathPos searches.
            if (!mc.field_71439_g.field_71075_bZ.field_75100_b && !mc.field_71439_g.func_175149_v()) {
                RECENT.addLast(new float[]{(float) mc.field_71439_g.field_70165_t,
                        (float) mc.field_71439_g.field_70161_v, mc.field_71439_g.field_70122_E ? 1 : 0});
                while (RECENT.size() > 120) RECENT.removeFirst();   // ~6 Sekunden
            }
        }

        // From here on the work runs once per 20 ticks, i.e. once per second.
        if (current == null || !in || mc.field_71439_g.field_70173_aa % 20 != 0) return;
        RoundLog r = current;
        r.secondsTotal++;
        // Path points [sec, x, z] are only taken under the same condition as playerView.
        if (!mc.field_71439_g.field_71075_bZ.field_75100_b && !mc.field_71439_g.func_175149_v())
            r.path.add(new float[]{r.sec(), (float) mc.field_71439_g.field_70165_t, (float) mc.field_71439_g.field_70161_v});
        BlockPos bed = OwnBed.get();
        // The first known bed position is stored at block centre, e.g. block 10, 64, -3 gives
        // 10.5, -2.5.
        if (bed != null && r.bed == null) r.bed = new float[]{bed.func_177958_n() + 0.5f, bed.func_177952_p() + 0.5f};
        // Squared distance against 625 means within 25 blocks, without a square root.
        if (bed != null && mc.field_71439_g.func_174818_b(bed) < 25 * 25) r.secondsNearBase++;

        // New events only when a counter rises; a kill in the same second as a rise in finals is a
        // final kill. With lastKills 2, lastFinals 0 and c = {3, 1, 0}, the event reads "Final
        // Kill (3)".
        int[] c = RoundSummary.current(); // {kills, finals, beds}
        if (c != null) {
            if (c[0] > lastKills)
                r.events.add(new Event(r.sec(), (c[1] > lastFinals ? "Final Kill" : "Kill") + " (" + c[0] + ")"));
            if (c[2] > lastBeds) {
                r.events.add(new Event(r.sec(), tr("Bett zerstört", "Bed destroyed")));
                // Notes a bed broken while the Potion.field_76441_p effect is active.
                if (mc.field_71439_g.func_70644_a(Potion.field_76441_p)) r.invisBed = true;
            }
            // The round totals follow the summary counters directly, even when one of them drops.
            lastKills = c[0];
            lastFinals = c[1];
            lastBeds = c[2];
            r.kills = c[0];
            r.finals = c[1];
            r.beds = c[2];
        }

    }

    /**
     * Passes own hits to the combat recorder only during a running round without a scheduled end,
     * and not when func_175149_v is set.
     */
    @SubscribeEvent
    public void onReplayAttack(AttackEntityEvent event) {
        if (RogueDraft.suppressCoach()) return;
        Minecraft mc = Minecraft.func_71410_x();
        RoundLog round = current;
        if (round == null || endAt != 0 || !wasInGame || event.entityPlayer != mc.field_71439_g
                || mc.field_71439_g.func_175149_v() || round.replay.combat == null) return;
        round.replay.combat.attack(mc, event.target, round.secF());
    }

    /**
     * Parses one chat line with formatting codes removed. A purchase or own-bed line is handled
     * and the method returns; other lines may be an own death, an enemy death, a disconnect,
     * another team's bed or the end summary, and one line may match several of these.
     */
    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        if (RogueDraft.suppressCoach()) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Type 2 lines are skipped, as is any line while no round is running.
        if (event.type == 2 || event.message == null || mc.field_71439_g == null || current == null) return;
        String msg = EnumChatFormatting.func_110646_a(event.message.func_150260_c()).trim();
        RoundLog r = current;
        int t = r.sec();

        // ---- Eigene Käufe ----
        if (msg.startsWith("You purchased ")) {
            String item = msg.substring("You purchased ".length()).replaceAll("[!.]$", "").trim();
            r.purchases.add(t + "s " + item);
            String low = item.toLowerCase(Locale.ROOT);
            if (low.contains("armor") && r.firstArmorSec < 0) r.firstArmorSec = t;
            if (low.contains("sword") && r.firstSwordSec < 0) r.firstSwordSec = t;
            if (low.contains("pickaxe") && r.firstPickSec < 0) r.firstPickSec = t;
            if (low.contains("wool") || low.contains("clay") || low.contains("wood")
                    || low.contains("end stone") || low.contains("glass")) r.blocksBought++;
            return;
        }
        // Eigenes Bett gefallen: Zeit, Team des Zerstörers und Abstand merken.
        if (msg.startsWith("BED DESTRUCTION") && msg.contains("Your Bed")) {
            if (r.bedLostSec < 0) r.bedLostSec = t;
            String breaker = BedDiary.breakerName(msg);
            if (!breaker.isEmpty() && mc.func_147114_u() != null) {
                char color = Bedwars.teamOf(mc.func_147114_u().func_175104_a(breaker));
                if (color != '?') r.bedBreakerTeam = color;
            }
            BlockPos bed = OwnBed.get();
            // The squared distance is turned into blocks; -1 when OwnBed has no position.
            r.bedLostDistance = bed == null ? -1 : Math.sqrt(mc.field_71439_g.func_174818_b(bed));
            r.events.add(new Event(t, tr("Dein Bett wurde zerstört", "Your bed was destroyed")));
            return;
        }
        // ---- Eigener Tod: Ort, Ursache, Killer, Ressourcen im Inventar ----
        String self = mc.field_71439_g.func_70005_c_();
        String shown = Tab.selfName(mc);  // angezeigter Name, falls er vom Kontonamen abweicht
        // If the line begins with the tab name and not with the account name, the tab name is used
        // as self from here on.
        if (shown != null && !msg.startsWith(self + " ") && msg.startsWith(shown + " ")) self = shown;
        // The missing ':' excludes player chat lines that begin with the own name.
        if (msg.startsWith(self + " ") && msg.indexOf(':') < 0) {
            KillParser.Kill k = KillParser.parse(msg, n -> n);
            String low = msg.toLowerCase(Locale.ROOT);
            // A death if the parsed victim is self or the line contains "void", " died" or "
            // fell".
            boolean death = (k != null && k.victim.equalsIgnoreCase(self))
                    || low.contains("void") || low.contains(" died") || low.contains(" fell");
            if (death) {
                // The first matching keyword wins: "shot into the void" gives Void, not Bow; Melee
                // needs a parsed killer.
                String cause = low.contains("void") ? "Void"
                        : low.contains("shot") || low.contains("bow") || low.contains("arrow") ? tr("Bogen", "Bow")
                        : low.contains("fireball") || low.contains("explo") || low.contains("tnt") ? "Explosion"
                        : low.contains("fell") ? tr("Fallschaden", "Fall damage")
                        : k != null && k.killer != null ? tr("Nahkampf", "Melee") : tr("Sonstiges", "Other");
                // Set by the message text; the replacement step below may also carry over the flag
                // from the spectator death.
                boolean fin = low.contains("final kill");
                // Der Zuschauer-Tod aus onTick existiert schon: durch den Eintrag
                // mit der echten Ursache ersetzen statt ihn doppelt anzulegen.
                if (!r.deaths.isEmpty() && r.deaths.get(r.deaths.size() - 1) == spectatorDeath
                        && t - spectatorDeath.sec <= 3) {
                    fin |= spectatorDeath.finalDeath;
                    r.deaths.remove(r.deaths.size() - 1);
                    if (spectatorEvent != null) r.events.remove(spectatorEvent);
                }
                spectatorDeath = null;
                r.deaths.add(new Death(t, cause, k == null ? null : k.killer, inventoryResources(mc), fin));
                // Outcome 2 stands for the own death here; the kill-feed branch below passes 1 for
                // an own kill.
                if (k != null && r.replay.combat != null) r.replay.combat.outcome(k.killer, 2, r.secF());
                if ("Void".equals(cause)) Geheim.voidDeathThisRound();
                // The place comes from the recent ground samples before they are cleared.
                float[] at = deathPos(mc);
                RECENT.clear();   // die Positionen gelten nicht ueber einen Tod hinaus
                r.events.add(new Event(t, tr("Tod", "Death") + " (" + cause
                        + (k != null && k.killer != null ? ", " + k.killer : "") + ")"
                        + (fin ? " – FINAL" : ""), at[0], at[1]));
            }
        }

        // Kill-feed pass for other players: names that are neither tracked nor the account name
        // are mapped to null before parsing.
        if (msg.indexOf(':') < 0) {
            // ---- Gegner-Tode / Final Kills mit Ort (Killfeed lesen) ----
            KillParser.Kill ok = KillParser.parse(msg, n -> !r.players.containsKey(n)
                    && !n.equalsIgnoreCase(mc.field_71439_g.func_70005_c_()) ? null : n);
            if (ok != null && !ok.victim.equalsIgnoreCase(self)) {
                if (r.replay.combat != null && ok.killer != null && ok.killer.equalsIgnoreCase(self))
                    r.replay.combat.outcome(ok.victim, 1, r.secF());
                // Ort = letzte Spur des Opfers
                PlayerTrack vt = r.players.get(ok.victim);
                float[] at = vt == null ? null : vt.last();
                if (at != null)
                    r.events.add(new Event(t, "☠ " + ok.victim + tr(" (von ", " (by ") + ok.killer + ")"
                            + (ok.finalKill ? " – FINAL" : ""), at[1], at[2]));
            }
            // Ein Teammate verlässt in den ersten 5 Minuten das Spiel.
            if (!r.disconnectMate && t <= 300) {
                Matcher dm = Pattern.compile(
                        "^(\\w+)\\s+(has disconnected|disconnected|left the game)\\.?$").matcher(msg);
                if (dm.find() && r.mates.contains(dm.group(1))) r.disconnectMate = true;
            }
            // ---- Bettzerstörungen anderer Teams mit Ort ----
            if (msg.startsWith("BED DESTRUCTION") && !msg.contains("Your Bed")) {
                Matcher bm = Pattern
                        .compile("BED DESTRUCTION > (\\w+) Bed .* by (\\w+)!?$").matcher(msg);
                if (bm.find()) {
                    PlayerTrack bt = r.players.get(bm.group(2));
                    float[] at = bt == null ? null : bt.last();
                    if (at != null && !bm.group(2).equalsIgnoreCase(mc.field_71439_g.func_70005_c_()))
                        r.events.add(new Event(t, tr("Bett ", "Bed ") + bm.group(1) + tr(" weg (", " lost (") + bm.group(2) + ")",
                                at[1], at[2]));
                }
            }
        }
        // End-of-match lines confirm the result without deciding win or loss; that comes from the
        // victory paths and recordWon.
        if (!msg.contains(": ") && (msg.startsWith("1st Killer -") || msg.startsWith("Winner -"))) {
            // End-of-match summary: the result is confirmed, finish the round shortly.
            r.confirmedResult = true;
            r.recordFinished = true;
            if (r.recordEndSec < 0) r.recordEndSec = t;
            endAt = System.currentTimeMillis() + 2500;
        }
    }

    // Spuren aller sichtbaren, lebenden Mitspieler aufzeichnen (max. 40 Spieler,
    // 4000 Punkte je Spur) und Team sowie Teammates merken.
    private static void recordPlayers(Minecraft mc, RoundLog r) {
        float t = r.secF();
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            if (p == mc.field_71439_g || !(p instanceof EntityOtherPlayerMP) || p.func_146103_bH() == null) continue;
            String name = p.func_70005_c_();
            if (name == null || TabHandler.isNpc(p.func_110124_au(), name)
                    || p.func_175149_v() || p.func_82150_aj() || p.func_110143_aJ() <= 0) continue;
            PlayerTrack pt = r.players.get(name);
            if (pt == null) {
                if (r.players.size() >= 40) continue;
                r.players.put(name, pt = new PlayerTrack(name));
            }
            // Team is resolved once per track, from the tab entry for the UUID.
            if (pt.team == '?' && mc.func_147114_u() != null)
                pt.team = Bedwars.teamOf(mc.func_147114_u().func_175102_a(p.func_110124_au()));
            if (r.mates.size() < 8 && Bedwars.isTeammate(mc, p)) r.mates.add(name);
            if (pt.pts.size() < 4000) pt.pts.add(new float[]{t, (float) p.field_70165_t, (float) p.field_70161_v});
        }
    }

    /**
     * Victory hook for outside callers; does nothing for sim rounds or outside a game, and keeps
     * an end that is already scheduled.
     */
    static void observeVictory(Minecraft mc) {
        if (current == null || current.sim || !Bedwars.inGame(mc) || RogueDraft.suppressCoach()) return;
        markVictory(current);
        if (endAt == 0) endAt = System.currentTimeMillis() + 2500;
    }

    static void markVictory(RoundLog round) {
        round.confirmedResult = true;
        round.won = true;
    }

    /**
     * Run only for real rounds with a confirmed result, from both paths of finishRound.
     */
    private static void recordCreative(Minecraft mc, RoundLog round) {
        BedDiary.record(round, mc.func_110432_I().func_111285_a());
        MatchArt.record(round);
    }

    /**
     * Runs once per scheduled end. Rounds under 30 seconds are not analysed; longer ones are
     * analysed, archived, passed to the follow-up modules and announced in chat.
     */
    private static void finishRound(Minecraft mc) {
        RoundLog r = current;
        if (r == null) return;
        r.durationSec = r.sec();
        // The win can come from onTick, an end-game summary or RoundHistory.won.
        r.won |= r.recordWon || RoundHistory.won;
        r.abrupt = false;    // the round reached its normal end
        // A short real round with a confirmed result is kept only for the creative records; any
        // other short round is dropped here and current stays as it is.
        if (r.durationSec < 30) {
            // Zu kurze Runde: nur mit bestätigtem Ergebnis festhalten.
            if (!r.sim && r.confirmedResult) {
                current = null;
                recordCreative(mc, r);
            }
            return;
        }
        // Cleared before the follow-up calls, so ticks and chat lines from now on no longer write
        // into this log.
        current = null;
        // Without a win, first place is impossible, so a reported 1 becomes 2.
        if (r.won) r.place = 1;
        else if (r.place == 1) r.place = 2;   // nicht gewonnen, also nicht Erster
        r.timingEnd = CombatTiming.stats();
        int[] now = ResourceRate.totals();
        // Gain since round start, never negative: iron 100 at start and 310 now gives 210.
        for (int i = 0; i < 4; i++) r.collected[i] = Math.max(0, now[i] - r.collected[i]);
        last = r;
        // analyze sets r.score and LAST_TIPS, which RoundTrend.add and tipsToChat below depend on.
        lastReport = analyze(r);
        List<String> causes = new ArrayList<>();
        for (Death d : r.deaths) causes.add(d.cause);
        RoundTrend.add(r, r.score, causes);

        ClipOfDay.finish(r);
        EchtReplay.roundFinished(r);
        // The trend and learning texts become part of the archived report and of the local model
        // prompt.
        lastReport += RoundTrend.report();
        lastReport += KiLearning.reportAddon(r.kills, r.finals, r.beds, r.deaths.size(),
                r.firstArmorSec, r.durationSec);
        // A new round clears the old model dialogue before the archive and the follow-up modules
        // run.
        conversation.clear();
        aiAnswer = "";
        save(r);
        if (!r.sim) r.lobby = Ranked.lobbyNow();
        RoundArchive.save(r, lastReport);
        if (!r.sim && r.confirmedResult) recordCreative(mc, r);
        // Starts the collected round report before proHighlights, tipsToChat and the link post
        // into it.
        if (!r.sim) RoundReport.begin();
        if (!r.sim) proHighlights(mc, r);
        PersonalRecords.afterRound(r);
        RankMoments.afterRound(r);
        RankInteractions.afterRound(r);
        MonthlyProgress.round(r);
        BingoProgress.round(r);
        Ranked.afterRound(r);
        EventPass.afterRound(r);
        Halloween.afterRound(r);
        GameEvents.afterRound(r);
        CommunityGoal.afterRound(r);
        LiveEvents.afterRound(r);
        Mentoring.afterRound(r);
        AscyFragt.afterRound(r);
        SeasonTheme.afterRound(r);
        Erfolge.afterRound(r);
        if (!r.sim) AscyState.afterRound(r.won, r.beds, r.finals, 0);
        if (!r.sim) AscyIngame.afterRound(r.won);
        Jarvis2.afterRound(r);
        TeamLink.afterRound(r);
        AscendWeb.afterRound(r);
        SimPractice.afterRound(r);
        Together.invalidate();
        AutoGif.afterRound(r);
        JarvisMemory.learn(r, lastReport);
        JarvisKnowledge.learnRound(r);
        RoundInsights.afterRound(r);
        StreakGuard.afterRound(r);
        TexturePackRotator.afterRound(r);
        // The automatic model analysis starts after last and lastReport are final.
        if (LOCAL_AI.on()) askLocalAi(null);

        // The three most important tips from the round, with the reason from the round data.
        if (TIPS.on() && mc.field_71439_g != null) tipsToChat(mc, r);

        // The short link goes into the collected report; if posting fails, the full link is sent
        // to chat.
        if (AUTO.on() && mc.field_71439_g != null) {
            ChatComponentText link = SignalText.component("§8» §d" + tr("KI-Coach: ", "AI coach: ") + "§f"
                    + tr("Deine Runde ist ausgewertet – ", "Your round has been analysed – ")
                    + "§g§n" + tr("hier klicken", "click here"));
            link.func_150255_a(new ChatStyle().func_150241_a(
                    new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client ki")));
            ChatComponentText shortLink = SignalText.component("§g§n"
                    + tr("Auswertung", "Analysis"));
            shortLink.func_150255_a(new ChatStyle().func_150241_a(
                    new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client ki")));
            if (!RoundReport.post("ki", shortLink)) mc.field_71439_g.func_145747_a(link);
        }
    }

    // Bis zu 2 Zeilen, in denen diese Runde deutlich besser war als dein Schnitt
    // (nur, wenn der Schnitt auf mindestens 3 Runden beruht).
    private static void proHighlights(Minecraft mc, RoundLog r) {
        List<String> n = new ArrayList<>();
        StatsBook.Book b = StatsBook.get();
        if (b == null || mc.field_71439_g == null) return;
        StatsBook.Agg avg = b.pro30;
        List<ProStats.DeathIn> deaths = new ArrayList<>();
        for (Death d : r.deaths) deaths.add(new ProStats.DeathIn(d.sec, "Void".equalsIgnoreCase(d.cause)));
        int eff = ProStats.efficiency(r.collected, r.purchases);
        ProStats.Values v = ProStats.compute(r.firstArmorSec, r.bedLostSec, eff, r.durationSec,
                r.finals, deaths, r.bed, r.path);

        // 1) Bett deutlich laenger gehalten als im Schnitt?
        if (v.bedLostSec >= 0 && avg.bedHoldN >= 3) {
            // Integer average; the bed must hold more than 1.3 times it and over 60 s. Average 300
            // s needs more than 390 s.
            int avgHold = avg.bedHoldSum / avg.bedHoldN;
            if (v.bedLostSec > avgHold * 1.3 && v.bedLostSec > 60)
                n.add(tr("Bett hielt " + ProStats.mmss(v.bedLostSec) + " – dein Schnitt "
                        + ProStats.mmss(avgHold), "Bed held " + ProStats.mmss(v.bedLostSec)
                        + " – your average " + ProStats.mmss(avgHold)));
        }
        // 2) Effizienz der Ressourcen.
        if (eff >= 0 && avg.effN >= 3) {
            // Needs at least 15 percentage points above the average efficiency.
            int a = avg.effSum / avg.effN;
            if (eff >= a + 15) n.add(tr("Ressourcen-Effizienz " + eff + " % – dein Schnitt " + a + " %",
                    "Resource efficiency " + eff + "% – your average " + a + "%"));
        }
        // 3) Ruestung frueher als gewohnt.
        if (v.firstArmorSec >= 0 && avg.firstArmorN >= 3) {
            // Armour must come before 70% of the usual time: an average of 120 s needs under 84 s.
            int a = avg.firstArmorSum / avg.firstArmorN;
            if (v.firstArmorSec > 0 && v.firstArmorSec < a * 0.7)
                n.add(tr("Rüstung schon nach " + ProStats.mmss(v.firstArmorSec) + " – dein Schnitt "
                        + ProStats.mmss(a), "Armour already after " + ProStats.mmss(v.firstArmorSec)
                        + " – your average " + ProStats.mmss(a)));
        }
        // 4) Final-Rate pro Minute.
        if (avg.rounds >= 3 && r.durationSec > 0) {
            // Finals per minute: 3 finals in 600 s give 0.3; at least 2 finals and more than 1.5
            // times the average are needed.
            double rate = r.finals / (r.durationSec / 60.0);
            if (r.finals >= 2 && rate > avg.finalsPerMin() * 1.5)
                n.add(String.format(Locale.ROOT, tr("%.1f Finals pro Minute – dein Schnitt %.1f",
                        "%.1f finals per minute – your average %.1f"), rate, avg.finalsPerMin()));
        }
        while (n.size() > 2) n.remove(n.size() - 1);
        for (String l : n) RoundReport.post("pro", SignalText.component(l));
    }

    /**
     * Keeps the low 20 bits of the hash, so an id has one to five hex digits; tips are only
     * compared by id, and two tips sharing an id count as the same.
     */
    private static String tipId(String tip) {
        return Integer.toHexString(tip.hashCode() & 0xFFFFF);
    }

    /**
     * Orders the round's tips by repeat streak, writes this round's ids to the front of the
     * history, then posts grade and tips either as one compact line or as separate lines. A round
     * with no entries in LAST_TIPS posts nothing.
     */
    static void tipsToChat(Minecraft mc, RoundLog r) {
        List<String[]> tips = new ArrayList<>(LAST_TIPS);
        if (tips.isEmpty()) return;
        // Verlauf auslesen: neueste Runde zuerst
        List<List<String>> hist = new ArrayList<>();
        for (String round : TIP_HISTORY.get().split("\\|"))
            if (!round.isEmpty()) hist.add(Arrays.asList(round.split(",")));
        Map<String, Integer> streak = new HashMap<>();
        // Streak counts this round plus each earlier round, newest first, whose ids contain the
        // tip, stopping at the first gap. With history "A,B|A|C", tip A gets 3.
        for (String[] t : tips) {
            int n = 1;
            for (List<String> h : hist) {
                if (!h.contains(tipId(t[1]))) break;
                n++;
            }
            streak.put(t[1], n);
        }
        // Hartnäckigkeit zuerst
        tips.sort((a, b) -> Integer.compare(streak.get(b[1]), streak.get(a[1])));

        // Speichern: diese Runde an den Anfang, dahinter max. 5 alte Runden
        List<String> ids = new ArrayList<>();
        for (String[] t : tips) ids.add(tipId(t[1]));
        StringBuilder nh = new StringBuilder(String.join(",", ids));
        for (int i = 0; i < Math.min(5, hist.size()); i++)
            nh.append('|').append(String.join(",", hist.get(i)));
        // Beyond 290 characters, the text is cut at the last '|' at or before index 290, so only
        // whole rounds remain.
        TIP_HISTORY.set(nh.length() > 290 ? nh.substring(0, nh.lastIndexOf("|", 290)) : nh.toString());
        ClientConfig.save();

        String grade = grade(r.score);
        // Gesammelter Rundenbericht offen: Note und erster Tipp in einer Zeile,
        // alle Tipps im Hover.
        if (RoundReport.open()){
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < Math.min(3, tips.size()); i++)
                all.append(i > 0 ? "\n" : "").append("§e").append(i + 1).append(". §f").append(tips.get(i)[1]);
            ChatComponentText k = SignalText.component(tr("Note ", "Grade ") + gradeColor(grade) + "§l" + grade
                    + " §r§8(" + r.score + "/100)" + (tips.isEmpty() ? "" : " §7· §e"
                    + tr("Tipp: ", "Tip: ") + "§f" + tips.get(0)[1].split("[:.!]")[0].trim()));
            k.func_150255_a(new ChatStyle()
                    .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT, SignalText.component(all.toString())))
                    .func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client ki")));
            // Übungs-Button zum ersten Tipp
            String drill = tips.isEmpty() ? null : CoachWeek.drillFor(tips.get(0)[1]);
            if (drill != null) k.func_150257_a(SignalText.component(" ")).func_150257_a(CoachWeek.button(drill));
            RoundReport.post("ki", k);
        } else {
            mc.field_71439_g.func_145747_a(SignalText.component("§8» §d" + tr("KI-Coach", "AI coach") + " §7· "
                    + tr("Note ", "Grade ") + gradeColor(grade) + "§l" + grade
                    + " §8(" + r.score + "/100) §7· " + tr("deine Tipps für die nächste Runde:", "your tips for the next round:")));
            for (int i = 0; i < Math.min(3, tips.size()); i++) {
                String[] t = tips.get(i);
                int n = streak.get(t[1]);
                String rep = n >= 2 ? "§h" + tr(n + ". Runde in Folge: ", n + " rounds in a row: ") : "";
                String why = t[0].isEmpty() ? "" : " §8(" + t[0].replaceAll("[.!]$", "") + ")";
                ChatComponentText line = SignalText.component("§e" + (i + 1) + ". " + rep + "§f" + t[1] + why);
                // Übungs-Button zum Tipp
                String drill = CoachWeek.drillFor(t[1]);
                if (drill != null) line.func_150257_a(SignalText.component(" ")).func_150257_a(CoachWeek.button(drill));
                mc.field_71439_g.func_145747_a(line);
            }
        }
        // Only the top tip after sorting is spoken, and only while Jarvis is on.
        if (TIPS_VOICE.on() && Jarvis.ON.on()) {
            String[] t = tips.get(0);
            int n = streak.get(t[1]);
            Jarvis.say((n >= 2 ? tr("Schon die " + n + ". Runde in Folge: ", n + " rounds in a row: ") : tr("Mein Tipp: ", "My tip: "))
                    + t[1]);
        }
    }

    /**
     * The reason is the newest warning, unless an earlier tip already used it. After warn [W1] a
     * tip gets W1; the next tip with no new warning, or any tip while warn is empty, gets an empty
     * reason.
     */
    private static void tip(List<String> bad, List<String> tips, List<String> why, String t) {
        String reason = "";
        if (!bad.isEmpty()) {
            String last = bad.get(bad.size() - 1);
            if (!why.contains(last)) reason = last;
        }
        tips.add(t);
        why.add(reason);
    }

    /**
     * Plain-text copy of the round for outside reading: describe output plus the report with each
     * '§' and its following character removed. Write errors are only logged.
     */
    private static void save(RoundLog r) {
        try {
            JsonFiles.writeAtomic(ClientConfig.dataFile("ki-letzte-runde.txt"),
                    describe(r) + "\n\n" + lastReport.replaceAll("§.", ""));
        } catch (Exception e) {
            BwLog.LOG.warn("KI-Coach: Runde konnte nicht gespeichert werden", e);
        }
    }

    /**
     * 742 seconds give "12:22".
     */
    private static String mmss(int sec) {
        return String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60);
    }

    // ===== Regelbasierte Analyse + lokaler Text =====
    static String analyze(RoundLog r) {
        List<String> good = new ArrayList<>();
        List<String> warn = new ArrayList<>();
        List<String> tips = new ArrayList<>();
        List<String> why = new ArrayList<>();
        int score = 50;

        if (r.won) {
            score += 25;
            good.add(tr("Runde gewonnen!", "Round won!"));
        }
        if (r.finals >= 3) {
            score += 10;
            good.add(tr(r.finals + " Final Kills – du hast Teams wirklich rausgenommen.",
                    r.finals + " final kills – you really eliminated teams."));
        }
        if (r.beds >= 1) {
            // Up to 3 beds count: 4 beds still give 24.
            score += 8 * Math.min(3, r.beds);
            good.add(tr(r.beds + " Bett(en) zerstört.", r.beds + " bed(s) destroyed."));
        }

        if (r.kills > 0 && r.finals == 0 && r.kills >= 4) {
            warn.add(tr("Viele Kills, aber kein Final – die Gegner hatten noch ihr Bett.",
                    "Lots of kills but no finals – your enemies still had their beds."));
            tip(warn, tips, why, tr("Erst Betten brechen, dann kämpfen: Kills ohne Bett sind nur Zeitgewinn.",
                    "Break beds first, then fight: kills on players with beds only buy time."));
        }

        // Todesursachen
        Death first = r.deaths.isEmpty() ? null : r.deaths.get(0);
        if (first != null && first.sec < 120) {
            score -= 10;
            warn.add(tr("Erster Tod schon nach " + mmss(first.sec) + " (" + first.cause + ").",
                    "First death after only " + mmss(first.sec) + " (" + first.cause + ")."));
            tip(warn, tips, why, tr("In den ersten 2 Minuten nicht ohne Rüstung rushen – erst Eisen farmen und Rüstung kaufen.",
                    "Don't rush without armour in the first 2 minutes – farm iron and buy armour first."));
        }
        int voids = 0;
        int melee = 0;
        int unspent = 0;
        for (Death d : r.deaths) {
            if ("Void".equals(d.cause)) voids++;
            if (d.cause.equals(tr("Nahkampf", "Melee"))) melee++;
            // Unspent value is gold×3 + diamonds×6 + emeralds×12 + iron/4 (integer), and the
            // largest value over all deaths counts: {20, 6, 0, 0} gives 18 + 5 = 23.
            unspent = Math.max(unspent, d.resources[1] * 3 + d.resources[2] * 6 + d.resources[3] * 12 + d.resources[0] / 4);
        }
        // At least half of all deaths and at least two: 2 of 3 deaths qualify because 4 ≥ 3.
        if (!r.deaths.isEmpty() && voids * 2 >= r.deaths.size() && voids >= 2) {
            score -= 8;
            warn.add(tr(voids + " von " + r.deaths.size() + " Toden im Void.",
                    voids + " of " + r.deaths.size() + " deaths in the void."));
            tip(warn, tips, why, tr("Bau dir an Brücken Ränder, kämpfe weg von der Kante und nimm KB-Resistenz ernst (Void-Warnung einschalten).",
                    "Build edges on bridges, fight away from the edge and turn on the void warning."));
        }
        if (melee >= 3) {
            warn.add(tr(melee + " Tode im Nahkampf.", melee + " melee deaths."));
            tip(warn, tips, why, tr("Übe Treffer-Timing und W-Tap mit dem Kampf-Timing-Trainer und kauf früher ein besseres Schwert.",
                    "Practise hit timing and W-tapping with the combat timing trainer and buy a better sword earlier."));
        }
        if (unspent >= 12) {
            score -= 6;
            warn.add(tr("Du bist mit vielen unverbrauchten Ressourcen gestorben.",
                    "You died with lots of unspent resources."));
            tip(warn, tips, why, tr("Ressourcen sofort ausgeben – im Inventar bringen sie nach dem Tod nichts.",
                    "Spend resources right away – they're worthless in your inventory when you die."));
        }

        // Ressourcen-Umsatz: gesammelt vs. ausgegeben
        int eff = ProStats.efficiency(r.collected, r.purchases);
        if (eff >= 0 && r.durationSec > 240) {
            if (eff < 40) {
                warn.add(tr("Nur " + eff + " % deiner Ressourcen ausgegeben.",
                        "Only " + eff + "% of your resources spent."));
                tip(warn, tips, why, tr("Lieber öfter in den Shop – gesammelte Ressourcen bringen erst etwas, wenn du sie kaufst.",
                        "Visit the shop more often – collected resources only help once you spend them."));
            } else if (eff >= 85) {
                good.add(tr(eff + " % deiner Ressourcen sinnvoll ausgegeben.",
                        eff + "% of your resources spent well."));
            }
        }

        // Wirtschaft
        if (r.firstArmorSec < 0 && r.durationSec > 300) {
            score -= 8;
            warn.add(tr("Keine Rüstung gekauft.", "No armour bought."));
            tip(warn, tips, why, tr("Kettenrüstung (24 Eisen) ist der beste frühe Kauf – sie verdoppelt fast deine Überlebenszeit.",
                    "Chainmail armour (24 iron) is the best early purchase – it nearly doubles your survival time."));
        } else if (r.firstArmorSec > 360) {
            warn.add(tr("Rüstung erst nach " + mmss(r.firstArmorSec) + " gekauft.",
                    "Armour bought only after " + mmss(r.firstArmorSec) + "."));
        } else if (r.firstArmorSec >= 0) {
            good.add(tr("Rüstung früh gekauft (" + mmss(r.firstArmorSec) + ").",
                    "Bought armour early (" + mmss(r.firstArmorSec) + ")."));
        }
        // A tip only, with no score change.
        if (r.firstPickSec < 0 && r.durationSec > 600 && r.beds == 0) {
            tip(warn, tips, why, tr("Kauf eine Spitzhacke – ohne sie kommst du kaum durch Bett-Verteidigungen.",
                    "Buy a pickaxe – without one you'll hardly get through bed defences."));
        }

        // Positionierung
        if (r.bedLostSec >= 0 && r.bedLostSec < 300) {
            score -= 8;
            warn.add(tr("Dein Bett war schon nach " + mmss(r.bedLostSec) + " weg",
                    "Your bed was gone after " + mmss(r.bedLostSec))
                    + (r.bedLostDistance > 60 ? tr(" – du warst " + Math.round(r.bedLostDistance) + " Blöcke weit weg.",
                    " – you were " + Math.round(r.bedLostDistance) + " blocks away.") : "."));
            tip(warn, tips, why, tr("Bett früh mit 2 Schichten schützen (Wolle innen, Endstein/Holz außen) und Fallen kaufen.",
                    "Protect your bed early with 2 layers (wool inside, end stone/wood outside) and buy traps."));
        }
        if (r.secondsTotal > 120) {
            // Integer percent: 120 of 742 seconds gives 16, which triggers neither branch.
            int pct = r.secondsNearBase * 100 / r.secondsTotal;
            if (pct > 70 && r.beds == 0 && !r.won) {
                warn.add(tr(pct + "% der Zeit an deiner Basis – sehr passiv.",
                        pct + "% of the time at your base – very passive."));
                tip(warn, tips, why, tr("Hol dir Diamanten/Smaragde in der Mitte und greif früher an.",
                        "Go for diamonds/emeralds in the middle and attack earlier."));
            } else if (pct < 10 && r.bedLostSec >= 0) {
                warn.add(tr("Kaum an der Basis – das Bett war ungeschützt.",
                        "Hardly at your base – your bed was unprotected."));
            }
        }

        // Farmrate
        double min = Math.max(1, r.durationSec / 60.0);
        if (r.collected[0] / min < 6 && r.durationSec > 240) {
            warn.add(tr("Wenig Eisen gesammelt (" + r.collected[0] + ").", "Little iron collected (" + r.collected[0] + ")."));
            tip(warn, tips, why, tr("Zwischendurch immer wieder am Generator vorbei – Eisen ist die Basis für alles.",
                    "Keep passing by your generator – iron is the basis of everything."));
        }
        if (r.collected[2] > 0) {
            good.add(tr(r.collected[2] + " Diamanten geholt.", r.collected[2] + " diamonds collected."));
        }

        // Eigenes Treffer-Timing in dieser Runde
        int g = r.timingEnd[0] - r.timingStart[0];
        int e = r.timingEnd[1] - r.timingStart[1];
        if (g + e >= 15) {
            int pct = g * 100 / (g + e);
            if (pct < 60) {
                warn.add(tr("Nur " + pct + "% deiner Schläge hatten gutes Timing.",
                        "Only " + pct + "% of your hits had good timing."));
                tip(warn, tips, why, tr("Nicht spammen: Warte, bis der Gegner nicht mehr rot blinkt, dann schlagen.",
                        "Don't spam: wait until the enemy stops flashing red, then hit."));
            } else if (pct >= 80) {
                good.add(tr("Sehr gutes Treffer-Timing (" + pct + "%).", "Very good hit timing (" + pct + "%)."));
            }
        }

        if (r.blocksBought == 0 && r.durationSec > 300) {
            tip(warn, tips, why, tr("Immer einen Stack Blöcke dabei haben – zum Bridgen und um Clutches zu schaffen.",
                    "Always carry a stack of blocks – for bridging and clutches."));
        }

        if (good.isEmpty()) good.add(tr("Du hast bis zum Ende durchgezogen.", "You kept going to the end."));
        // LAST_TIPS is filled before the fallback tip below is added, so a round without rule tips
        // puts no tip in chat.
        LAST_TIPS.clear();
        for (int i = 0; i < Math.min(3, tips.size()); i++)
            LAST_TIPS.add(new String[]{why.get(i), tips.get(i)});
        if (tips.isEmpty()) {
            tip(warn, tips, why, tr("Weiter so – achte auf frühes Bett-Verteidigen und schnelle Rüstung.",
                    "Keep it up – focus on early bed defence and quick armour."));
        }
        // Clamped to 0..100 after adding finals×2 and kills.
        score = Math.max(0, Math.min(100, score + r.finals * 2 + r.kills));
        r.score = score;

        // Report: grade header, a summary line, the good points, mistakes only if there are any,
        // up to three tips, the comparison, the weekly goal and the timeline.
        StringBuilder sb = new StringBuilder();
        String grade = grade(score);
        sb.append("§l").append(tr("Bewertung: ", "Rating: ")).append(gradeColor(grade)).append("§l").append(grade)
                .append(" §7(").append(score).append("/100)\n");
        sb.append("§7").append(r.won ? tr("Sieg", "Win") : tr("Niederlage", "Loss")).append(" · ").append(mmss(r.durationSec))
                .append(r.map != null ? " · " + r.map : "").append(" · §f")
                .append(r.kills).append(" Kills, ").append(r.finals).append(" Finals, ").append(r.beds)
                .append(tr(" Betten, ", " beds, ")).append(r.deaths.size()).append(tr(" Tode", " deaths")).append("\n\n");
        sb.append("§g§l").append(tr("Gut gemacht", "Well done")).append("\n");
        for (String s : good) sb.append("§g+ §f").append(s).append("\n");
        if (!warn.isEmpty()) {
            sb.append("\n§h§l").append(tr("Fehler", "Mistakes")).append("\n");
            for (String s : warn) sb.append("§h- §f").append(s).append("\n");
        }
        sb.append("\n§e§l").append(tr("Deine Tipps", "Your tips")).append("\n");
        for (int i = 0; i < Math.min(3, tips.size()); i++) sb.append("§e").append(i + 1).append(". §f").append(tips.get(i)).append("\n");

        List<String> cmp = compare(r);
        if (!cmp.isEmpty()) {
            sb.append("\n§b§l").append(tr("Im Vergleich zu anderen Spielern", "Compared with other players")).append("\n");
            for (String c : cmp) sb.append("§b» §f").append(c).append("\n");
        }
        JsonObject wk = CoachWeek.week();
        if (wk.has("focus")) {
            sb.append("\n§d§l").append(tr("Wochenziel", "Weekly goal")).append("\n");
            for (String l : CoachWeek.lines()) sb.append(l).append("\n");
        } else if (wk.has("proposals") && !wk.has("skipped")) {
            sb.append("\n§d§l").append(tr("Wochenziel", "Weekly goal")).append("\n");
            sb.append("§7").append(tr("Der Coach hat 3 Vorschl\u00e4ge f\u00fcr dein Wochenziel \u2013 w\u00e4hle im Karriere-Fenster oder mit /client fokus.",
                    "The coach has 3 suggestions for your weekly goal \u2013 pick one in the career window or with /client fokus.")).append("\n");
        }
        if (!r.events.isEmpty()) {
            sb.append("\n§7§l").append(tr("Ablauf", "Timeline")).append("\n");
            // Events appear in the order they were added, not sorted by second.
            for (Event ev : r.events) sb.append("§8").append(mmss(ev.sec)).append(" §7").append(ev.text).append("\n");
        }
        return sb.toString();
    }

    // "Im Vergleich zu anderen Spielern": Rüstungskauf, Rush-Zeitpunkt und
    // Feuerbälle gegen die Werte aus SimHumans - nur, wenn genug Daten da sind.
    static List<String> compare(RoundLog r) {
        List<String> out = new ArrayList<>();
        SimHumans.Stats s = SimHumans.stats();
        if (s.rounds < 5) return out;

        if (!Float.isNaN(s.chainSec) && s.gearPlayers >= 8 && r.firstArmorSec >= 0) {
            // Armour is flagged when more than 45 s later than the value the text calls half of
            // the players, or more than 30 s earlier. Armour at 150 s against 90 s gives "1:00
            // later".
            int d = Math.round(r.firstArmorSec - s.chainSec);
            if (d > 45)
                out.add(tr("R\u00fcstung " + mmss(d) + " sp\u00e4ter als die H\u00e4lfte der Spieler "
                        + "(die haben sie nach " + mmss(Math.round(s.chainSec)) + ").",
                        "Armour " + mmss(d) + " later than half of the players (they have it after "
                        + mmss(Math.round(s.chainSec)) + ")."));
            else if (d < -30)
                out.add(tr("R\u00fcstung " + mmss(-d) + " fr\u00fcher als die H\u00e4lfte der Spieler "
                        + "\u2013 stark.", "Armour " + mmss(-d) + " earlier than half of the players "
                        + "\u2013 strong."));
        }

        int rush = rushSec(r);
        float median = s.rush[2];
        // Compares with s.rush[2], which the text calls half of the players, and with s.rush[0],
        // which the text calls faster than 90%; no rush found skips the check.
        if (rush > 0) {
            if (rush > median + 60)
                out.add(tr("Du verl\u00e4sst deine Insel nach " + mmss(rush)
                        + " \u2013 die H\u00e4lfte der Spieler schon nach " + mmss(Math.round(median)) + ".",
                        "You leave your island after " + mmss(rush) + " \u2013 half of the players "
                        + "already after " + mmss(Math.round(median)) + "."));
            else if (rush < s.rush[0])
                out.add(tr("Sehr fr\u00fcher Rush (" + mmss(rush) + ") \u2013 schneller als 90 % "
                        + "der Spieler.", "Very early rush (" + mmss(rush) + ") \u2013 faster than "
                        + "90% of players."));
        }

        // Feuerbaelle: nur eigene, und nur bei Runden ueber 4 Min.
        if (s.fbMeasured && r.replay != null && r.durationSec > 240) {
            int own = 0;
            for (int i = 0; i < r.replay.shotBy.size(); i++)
                own += r.replay.shots.get(i)[0] == 0 && "".equals(r.replay.shotBy.get(i)) ? 1 : 0;
            float expect = s.fbPerMin * r.durationSec / 60f;
            if (own == 0 && expect >= 1.5f)
                out.add(tr("Kein Feuerball geworfen \u2013 andere werfen im Schnitt "
                        + String.format(Locale.ROOT, "%.1f", expect) + " in so einer Runde "
                        + "(treffen " + Math.round(s.fbHit * 100) + "%).",
                        "No fireball thrown \u2013 others throw " + String.format(Locale.ROOT, "%.1f", expect)
                        + " in a round like this (hitting " + Math.round(s.fbHit * 100) + "%)."));
            else if (own >= expect * 2 && own >= 3)
                out.add(tr(own + " Feuerb\u00e4lle \u2013 doppelt so viele wie \u00fcblich.",
                        own + " fireballs \u2013 twice as many as usual."));
        }
        return out;
    }

    // Sekunde, in der man sich erstmals mehr als 30 Bloecke vom Startpunkt
    // (erster Wegpunkt ab 3 Sek.) entfernt hat; -1 wenn nie.
    private static int rushSec(RoundLog r) {
        float[] start = null;
        for (float[] p : r.path) {
            if (p[0] < 3) continue;
            if (start == null) { start = p; continue; }
            if (Math.hypot(p[1] - start[1], p[2] - start[2]) > 30) return Math.round(p[0]);
        }
        return -1;
    }

    /**
     * Lower bounds: 90 S, 75 A, 60 B, 45 C, 30 D, otherwise E; 74 gives B.
     */
    public static String grade(int score) {
        return score >= 90 ? "S" : score >= 75 ? "A" : score >= 60 ? "B" : score >= 45 ? "C" : score >= 30 ? "D" : "E";
    }

    /**
     * Colour code per grade; E and any unknown text get "§h".
     */
    public static String gradeColor(String g) {
        switch (g) {
            case "S":
                return "§d";
            case "A":
                return "§g";
            case "B":
                return "§2";
            case "C":
                return "§e";
            case "D":
                return "§6";
            default:
                return "§h";
        }
    }

    /**
     * Describes the round in English plain text for the model prompt and the saved file; -1
     * timings become "never".
     */
    static String describe(RoundLog r) {
        StringBuilder sb = new StringBuilder();
        sb.append("Hypixel Bedwars round. Result: ").append(r.won ? "WIN" : "LOSS")
                .append(". Duration: ").append(mmss(r.durationSec));
        if (r.map != null) sb.append(". Map: ").append(r.map);
        sb.append("\nKills: ").append(r.kills).append(", Final kills: ").append(r.finals)
                .append(", Beds broken: ").append(r.beds).append(", Deaths: ").append(r.deaths.size());
        sb.append("\nOwn bed destroyed at: ").append(r.bedLostSec < 0 ? "never" : mmss(r.bedLostSec)
                + (r.bedLostDistance >= 0 ? " (player was " + Math.round(r.bedLostDistance) + " blocks away)" : ""));
        // Guarded because secondsTotal stays 0 when the round never reached a per-second check.
        sb.append("\nTime near own base: ").append(r.secondsTotal == 0 ? 0 : r.secondsNearBase * 100 / r.secondsTotal).append("%");
        sb.append("\nCollected: iron ").append(r.collected[0]).append(", gold ").append(r.collected[1])
                .append(", diamonds ").append(r.collected[2]).append(", emeralds ").append(r.collected[3]);
        sb.append("\nFirst armour: ").append(r.firstArmorSec < 0 ? "never" : mmss(r.firstArmorSec))
                .append(", first sword upgrade: ").append(r.firstSwordSec < 0 ? "never" : mmss(r.firstSwordSec))
                .append(", first pickaxe: ").append(r.firstPickSec < 0 ? "never" : mmss(r.firstPickSec));
        sb.append("\nPurchases: ").append(r.purchases.isEmpty() ? "none recorded" : String.join(", ", r.purchases));
        sb.append("\nDeaths:");
        for (Death d : r.deaths) sb.append("\n- ").append(mmss(d.sec)).append(" ").append(d.cause)
                .append(d.killer != null ? " by " + d.killer : "").append(d.finalDeath ? " (FINAL)" : "")
                .append(", unspent: ").append(d.resources[0]).append(" iron, ").append(d.resources[1]).append(" gold, ")
                .append(d.resources[2]).append(" diamonds, ").append(d.resources[3]).append(" emeralds");
        int g = r.timingEnd[0] - r.timingStart[0];
        int e = r.timingEnd[1] - r.timingStart[1];
        // Omitted when no hits were counted, which also avoids dividing by zero.
        if (g + e > 0) sb.append("\nHit timing: ").append(g * 100 / (g + e)).append("% well-timed of ").append(g + e).append(" hits");
        sb.append("\nTimeline:");
        for (Event ev : r.events) sb.append("\n").append(mmss(ev.sec)).append(" ").append(ev.text);
        return sb.toString();
    }

    // ===== Optional: Echte KI via lokalem Ollama =====
    // Shared with other classes of this package.
    static final String BEDWARS_FACTS_PUBLIC = BEDWARS_FACTS_TEXT();
    // Fixed game facts for the prompt, so the model does not invent mechanics.
    private static final String BEDWARS_FACTS =
            "Facts about Hypixel Bedwars (use only these, never invent items or mechanics): "
                    + "Falling into the void kills you instantly, there is no way back up. Avoid it by not fighting near edges, "
                    + "building small walls/edges on bridges, carrying blocks for clutching and staying away from fireballs/knockback sticks. "
                    + "Item shop: wool 16 for 4 iron, wood 16 for 4 gold, end stone 12 for 24 iron, glass 4 for 12 iron, obsidian 4 for 4 emeralds, "
                    + "ladder 8 for 4 iron, stone sword 10 iron, iron sword 7 gold, diamond sword 4 emeralds, knockback stick 5 gold, "
                    + "chainmail armour 24 iron, iron armour 12 gold, diamond armour 6 emeralds, shears 20 iron, pickaxe/axe upgrades "
                    + "with iron and gold, bow 12 gold, arrows 8 for 2 gold, golden apple 3 gold, fireball 40 iron, TNT 8 gold, "
                    + "ender pearl 4 emeralds, water bucket 3 gold, bridge egg 1 emerald, pop-up tower 24 iron, speed/jump potions 1 emerald, "
                    + "invisibility potion 2 emeralds. Team upgrades cost diamonds: sharpened swords, reinforced armour (protection), "
                    + "maniac miner (haste), iron/gold/emerald/molten forge, heal pool, dragon buff and traps (it's a trap, counter-offensive, "
                    + "alarm, miner fatigue). Iron and gold come from your island generator, diamonds and emeralds from generators on the map. "
                    + "While your bed stands you respawn after 5 seconds; without a bed, death is final. ";

    /**
     * BEDWARS_FACTS is a constant expression made only of literals, so it has its value before the
     * static field above calls this method; if it stopped being constant, that field would get
     * null.
     */
    private static String BEDWARS_FACTS_TEXT() {
        return BEDWARS_FACTS;
    }

    /**
     * Built on every call, because the knowledge parts and the answer language can change; askOnce
     * replaces the phrase "one round played by the user", so rewording that phrase breaks the
     * replacement without an error.
     */
    private static String systemPrompt() {
        return "You are an experienced, friendly Hypixel Bedwars coach. You receive the recorded data of one round "
                + "played by the user and an automatic rule-based assessment. "
                + "Explain what went well, the most important mistakes and give exactly 3 concrete, practical "
                + "tips for the next round. Base everything on the data; if something is not in the data, don't "
                + "invent it. Keep it short (max. 200 words), use plain text without Markdown symbols. "
                + "Only give legitimate advice – never suggest cheats, hacks or anything against the Hypixel rules. "
                + BEDWARS_FACTS + CoachWissen.forPrompt(2400) + JarvisKnowledge.forPrompt(null) + "Answer in " + (Lang.english() ? "English" : "German (informal 'du')") + ".";
    }

    /**
     * Asks the local model. question == null -> start a new round analysis.
     * Otherwise continue the dialogue about the last round.
     */
    public static void askLocalAi(String question) {
        // Needs a finished round and no running request. null starts a new dialogue with the round
        // data and the report without colour codes; a question is appended to the dialogue. The
        // request runs on a daemon thread, and aiBusy is set before it starts so repeat calls are
        // ignored.
        if (last == null || aiBusy) return;
        if (question == null) {
            conversation.clear();
            conversation.add(new String[]{"user", "Round data:\n" + describe(last)
                    + "\n\nRule-based assessment:\n" + lastReport.replaceAll("§.", "")});
        } else {
            conversation.add(new String[]{"user", question});
        }
        aiBusy = true;
        aiAnswer = "";
        Thread t = new Thread(() -> {
            try {
                String answer = chat();
                conversation.add(new String[]{"assistant", answer});
                aiAnswer = answer;
                aiStatus = "§g" + tr("KI hat geantwortet", "AI answered");
            } catch (Exception ex) {
                aiAnswer = "§h" + tr("Die lokale KI ist nicht erreichbar. Läuft Ollama? (",
                        "The local AI isn't reachable. Is Ollama running? (") + ex.getMessage() + ")";
                aiStatus = "§h" + tr("Nicht erreichbar", "Not reachable");
                // On failure no answer was added, so this removes the user message added just
                // before, and the same question can be asked again.
                if (!conversation.isEmpty()) conversation.remove(conversation.size() - 1);
            } finally {
                aiBusy = false;
            }
        }, "bwclient-ai");
        t.setDaemon(true);
        t.start();
    }

    // ===== Warnungen -> KI-Coach =====

    /** Warnung zu einem Spieler als Ereignis mit Ort festhalten. */
    public static void noteAlarm(String name, String check, String detail, double x, double z) {
        RoundLog r = current;
        if (r != null)
            r.events.add(new Event(r.sec(), "⚠ " + name + ": " + check
                    + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"),
                    (float) x, (float) z));
    }

    /** Ist ein Teammate dieser Runde ein Freund? */
    static boolean partyMate(RoundLog r) {
        // Case-insensitive comparison of each mate with the friend names.
        if (r.mates.isEmpty()) return false;
        Map<String, JsonObject> friends = FriendsOnline.friendStats();
        for (String mate : r.mates)
            for (String f : friends.keySet())
                if (f.equalsIgnoreCase(mate)) return true;
        return false;
    }

    /** Name eines ⚠-Ereignisses (wer die Warnung ausloeste); null bei anderen Events. */
    public static String alarmName(Event e) {
        // The name starts after "⚠ " at index 2 and ends at the first ':'; "⚠ Steve: Reach" gives
        // "Steve", and a ':' at index 2 or earlier gives null.
        int c = e.text.indexOf(':');
        return e.kind == Event.ALARM && c > 2 ? e.text.substring(2, c) : null;
    }

    /** Aktuelle Rundenzahlen: kills, finals, beds, deaths. */
    static int[] liveCounts() {
        // Zeros while no round is running.
        RoundLog r = current;
        return r == null ? new int[]{0, 0, 0, 0} : new int[]{r.kills, r.finals, r.beds, r.deaths.size()};
    }

    /** Hat man (mit Teammates) mindestens so viele Finals + Betten wie jeder
     *  einzelne Teammate laut Ereignisliste? Gleichstand zählt. */
    static boolean bestOfTeam(RoundLog r) {
        int mine = r.finals + r.beds;
        if (mine <= 0 || r.mates.isEmpty()) return false;
        Map<String, Integer> score = new HashMap<>();
        Pattern by = Pattern.compile("\\((?:von|by) (\\w+)\\)");
        Pattern bed = Pattern.compile("^(?:Bett|Bed) \\w+ (?:weg|lost) \\((\\w+)\\)");
        for (Event e : r.events) {
            Matcher m = null;
            if (e.text.endsWith(" – FINAL")) m = by.matcher(e.text);
            else if (e.text.startsWith("Bett ") || e.text.startsWith("Bed ")) m = bed.matcher(e.text);
            if (m != null && m.find() && r.mates.contains(m.group(1)))
                score.merge(m.group(1), 1, Integer::sum);
        }
        for (int v : score.values()) if (v > mine) return false;
        return true;
    }

    /** Die laufende Runde, oder null wenn keine läuft. */
    static RoundLog currentRound() {
        return current;
    }

    public static RoundLog lastRound() {
        return last;
    }

    /** Eine einzelne KI-Anfrage mit frei zusammengesetztem Inhalt, asynchron;
     *  Antwort oder Fehler kommen im Spiel-Thread an. */
    static void askOnce(String userContent, Consumer<String> ok,
                  Consumer<String> err) {
        Thread t = new Thread(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("model", MODEL.get().trim());
                body.addProperty("stream", false);
                JsonArray msgs = new JsonArray();
                JsonObject sys = new JsonObject();
                sys.addProperty("role", "system");
                sys.addProperty("content", systemPrompt().replace(
                        "one round played by the user", "the user's Bedwars data"));
                msgs.add(sys);
                JsonObject u = new JsonObject();
                u.addProperty("role", "user");
                u.addProperty("content", userContent);
                msgs.add(u);
                body.add("messages", msgs);
                // Waits up to 180 000 ms (3 minutes) for the answer; an "error" field is turned
                // into an exception.
                JsonObject res = new JsonParser().parse(post("/api/chat", body.toString(), 180000)).getAsJsonObject();
                if (res.has("error")) throw new IllegalStateException(res.get("error").getAsString());
                String answer = res.getAsJsonObject("message").get("content").getAsString().trim();
                Minecraft.func_71410_x().func_152344_a(() -> ok.accept(answer));
            } catch (Exception e) {
                String msg = e.getMessage();
                Minecraft.func_71410_x().func_152344_a(() -> err.accept(msg));
            }
        }, "bwclient-ai-once");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Sends the system prompt and then the whole dialogue without streaming; the dialogue is
     * copied first, so it is not iterated while other threads may append to it.
     */
    private static String chat() throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("model", MODEL.get().trim());
        body.addProperty("stream", false);
        JsonArray msgs = new JsonArray();
        JsonObject sys = new JsonObject();
        sys.addProperty("role", "system");
        sys.addProperty("content", systemPrompt());
        msgs.add(sys);
        for (String[] m : new ArrayList<>(conversation)) {
            JsonObject o = new JsonObject();
            o.addProperty("role", m[0]);
            o.addProperty("content", m[1]);
            msgs.add(o);
        }
        body.add("messages", msgs);

        JsonObject res = new JsonParser().parse(post("/api/chat", body.toString(), 180000)).getAsJsonObject();
        if (res.has("error")) throw new IllegalStateException(res.get("error").getAsString());
        return res.getAsJsonObject("message").get("content").getAsString().trim();
    }

    private static String post(String path, String json, int timeout) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(URL_SETTING.get().trim().replaceAll("/$", "") + path).openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(timeout);
        c.setRequestMethod(json == null ? "GET" : "POST");
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // For codes of 400 and above the error body is read, so the model-missing text can be
        // detected.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            in.close();
        }
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        // A 404 naming "model" becomes a hint to pull the configured model; other error codes give
        // "HTTP <code>".
        if (code == 404 && text.contains("model"))
            throw new IllegalStateException(tr("Modell nicht installiert – 'ollama pull " + MODEL.get().trim() + "' ausführen",
                    "model not installed – run 'ollama pull " + MODEL.get().trim() + "'"));
        if (code >= 400) throw new IllegalStateException("HTTP " + code);
        return text;
    }

    /**
     * Lists the installed models and matches the configured name exactly or with a ":" tag, so
     * "llama3.1" matches "llama3.1:latest". Any exception, including a malformed answer, is shown
     * as not found.
     */
    static void testConnection() {
        aiStatus = "§7" + tr("Teste …", "Testing …");
        Thread t = new Thread(() -> {
            try {
                JsonObject tags = new JsonParser().parse(post("/api/tags", null, 5000)).getAsJsonObject();
                JsonArray models = tags.getAsJsonArray("models");
                boolean found = false;
                for (int i = 0; i < models.size(); i++) {
                    String n = models.get(i).getAsJsonObject().get("name").getAsString();
                    if (n.equals(MODEL.get().trim()) || n.startsWith(MODEL.get().trim() + ":")) found = true;
                }
                aiStatus = found
                        ? "§g" + tr("Verbunden – Modell gefunden. Alles bereit!", "Connected – model found. All set!")
                        : "§e" + tr("Ollama läuft, aber das Modell fehlt: ollama pull ",
                        "Ollama is running, but the model is missing: ollama pull ") + MODEL.get().trim();
            } catch (Exception e) {
                aiStatus = "§h" + tr("Ollama nicht gefunden – installiert und gestartet?",
                        "Ollama not found – installed and running?");
            }
        }, "bwclient-ai-test");
        t.setDaemon(true);
        t.start();
    }

    // ===== Testhilfen =====
    /** Beispielrunde laden und ihre Tipps einmal in den Chat schreiben. */
    public static void debugTipsOnce() {
        // Clears the history first, so each tip shows without a streak.
        debugSampleRound();
        TIP_HISTORY.set("");   // frische Wiederholungs-Historie fuer den Test
        tipsToChat(Minecraft.func_71410_x(), last);
    }

    /** Verlauf mit Testrunden fuellen und RoundInsights fuer eine Beispielrunde laufen lassen. */
    public static void debugInsights() {
        // Rebuilds the trend file: six rounds from 7 to 2 hours ago with almost equal values, then
        // one current entry, then runs RoundInsights on a round with five void deaths.
        File f = ClientConfig.dataFile("ki-verlauf.json");
        f.delete();
        // 6 Verlaufsrunden mit fast gleichen Kennzahlen
        for (int i = 0; i < 6; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("time", System.currentTimeMillis() - (7 - i) * 3_600_000L);
            o.addProperty("won", i % 2 == 0);
            o.addProperty("kills", 3);
            o.addProperty("finals", 1);
            o.addProperty("deaths", 2);
            o.addProperty("armor", 50 + i);   // etwas Streuung
            o.addProperty("sword", 70);
            o.addProperty("ironpm", 30);
            RoundTrend.debugAdd(o);
        }
        // Beispielrunde: viele Void-Tode
        RoundLog r = new RoundLog();
        r.durationSec = 600;
        r.firstArmorSec = 95;
        r.firstSwordSec = 66;
        r.kills = 7;
        r.finals = 2;
        // 180 iron in 600 s is 18 per minute.
        r.collected[0] = 180;   // ~18 Eisen/Min
        for (int i = 0; i < 5; i++) r.deaths.add(new Death(100 + i * 60, "Void", "", new int[4], false));
        // Aktuelle Runde mit eigenem Eintrag
        JsonObject cur = new JsonObject();
        cur.addProperty("time", System.currentTimeMillis());
        RoundTrend.debugAdd(cur);
        RoundInsights.afterRound(r);
    }

    /**
     * The second call reads the history written by the first, so each tip shows "2 rounds in a
     * row".
     */
    public static void debugTips() {
        debugSampleRound();
        Minecraft mc = Minecraft.func_71410_x();
        TIP_HISTORY.set("");   // frische Wiederholungs-Historie fuer den Test
        // "Neuer Tipp" zeigen
        tipsToChat(mc, last);
        // zweites Mal: "jetzt schon N. Runde in Folge" muss erscheinen
        tipsToChat(mc, last);
    }

    /** Beispielrunde mit zusaetzlichen Kills, Bettzerstoerung und Warnungen. */
    public static void debugHighlightRound() {
        debugSampleRound();
        RoundLog r = last;
        float x = r.bed[0], z = r.bed[1];
        r.events.add(new Event(150, "Final Kill (2)", x + 5, z));
        r.events.add(new Event(330, "Kill (3)", x - 10, z + 8));
        r.events.add(new Event(337, "Kill (4)", x - 12, z + 9));
        r.events.add(new Event(420, "Bett zerstört", x + 20, z - 15));
        r.events.add(new Event(200, "\u26a0 Technoblade: Reach (4.6 Bl.)", x, z));
        r.events.add(new Event(480, "\u26a0 DiamondDan: KillAura (Winkel 140°)", x, z));
        java.util.Collections.sort(r.events, (a, b) -> Integer.compare(a.sec, b.sec));
    }

    // Archiv mit 7 Beispielrunden auf verschiedenen Maps fuellen (aus der letzten
    // Runde abgeleitet, die danach unveraendert bleibt).
    public static void debugArchive() {
        RoundLog r = last;
        if (r == null) return;
        String[] maps = {"Lighthouse", "Aquarium", "Glacier", "Lighthouse", "Rooftop", "Aquarium", "Lighthouse"};
        int[] scores = {42, 58, 71, 66, 35, 80, 77};
        long start = r.start;
        long now = System.currentTimeMillis();
        String map = r.map;
        int score = r.score;
        boolean won = r.won;
        for (int i = maps.length - 1; i >= 0; i--) {   // neueste zuletzt
            r.start = now - i * 2_400_000L;
            r.map = maps[i];
            r.score = scores[i];
            r.won = scores[i] >= 60;
            RoundArchive.saveNow(r, lastReport);
            if (i < 3) JarvisMemory.learn(r, lastReport);
        }
        r.start = start;
        r.map = map;
        r.score = score;
        r.won = won;
    }

    /** Beispielrunde zum Testen der Auswertung ohne echte Runde. */
    public static void debugSampleRound() {
        RoundLog r = new RoundLog();
        r.durationSec = 742;
        r.won = false;
        r.map = "Lighthouse";
        r.kills = 5;
        r.finals = 0;
        r.beds = 0;
        r.firstArmorSec = 410;
        r.firstSwordSec = 95;
        r.bedLostSec = 260;
        r.bedLostDistance = 84;
        r.secondsNearBase = 120;
        r.secondsTotal = 742;
        r.collected = new int[]{210, 34, 4, 0};
        r.purchases.addAll(Arrays.asList("12s Wool", "95s Stone Sword", "410s Chainmail Armor"));
        r.deaths.add(new Death(88, "Void", "Technoblade", new int[]{20, 6, 0, 0}, false));
        r.deaths.add(new Death(301, "Void", "DiamondDan", new int[]{8, 0, 2, 0}, false));
        r.deaths.add(new Death(742, tr("Nahkampf", "Melee"), "ClutchKing", new int[]{40, 4, 0, 0}, true));
        r.events.add(new Event(60, "Kill (1)", 19, 10));
        r.events.add(new Event(88, tr("Tod (Void, Technoblade)", "Death (void, Technoblade)"), 27, 14));
        r.events.add(new Event(260, tr("Dein Bett wurde zerstört", "Your bed was destroyed"), 38, 48));
        r.events.add(new Event(500, "Kill (4)", -38, 46));
        // Weg: eine Schleife um den Ursprung
        for (int s = 0; s <= 742; s += 4) {
            double a = (s / 742.0) * Math.PI * 2;
            r.path.add(new float[]{s, (float) (Math.sin(a) * 40 + Math.sin(a * 5) * 6), (float) (-Math.cos(a) * 30 + 30)});
        }
        r.bed = new float[]{0, 0};
        // 3 erfundene Gegner (relativ zum Ursprung - werden unten um die
        // eigene Position verschoben, falls eine Welt geladen ist)
        String[][] fakes = {{"Technoblade", "B"}, {"DiamondDan", "G"}, {"ClutchKing", "Y"}};
        for (int k = 0; k < fakes.length; k++) {
            PlayerTrack pt = new PlayerTrack(fakes[k][0]);
            pt.team = fakes[k][1].charAt(0);
            for (float s = 0; s <= 742; s += .5f) {
                double a = (s / 742.0) * Math.PI * 2 + k * 2.1;
                pt.pts.add(new float[]{s, (float) (Math.cos(a) * 35 + Math.sin(s / 20.0) * 5),
                        (float) (Math.sin(a) * 28 + 30)});
            }
            r.players.put(pt.name, pt);
        }
        // Alles um die eigene Position verschieben
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        // Only with a world: everything is moved so the bed sits at the current x and z minus 30.
        if (mc.field_71439_g != null) {
            float px = (float) mc.field_71439_g.field_70165_t, pz = (float) mc.field_71439_g.field_70161_v;
            for (float[] p : r.path) {
                p[1] += px;
                p[2] += pz - 30;
            }
            // Events are rebuilt because their coordinates are final.
            List<Event> ev = new ArrayList<>(r.events);
            r.events.clear();
            for (Event e : ev) r.events.add(new Event(e.sec, e.text, e.x + px, e.z + pz - 30));
            r.bed = new float[]{px, pz - 30};
            for (PlayerTrack pt : r.players.values())
                for (float[] q : pt.pts) {
                    q[1] += px;
                    q[2] += pz - 30;
                }
            // Gelaende und 3D-Replay mit echten Bloecken der Umgebung fuellen
            r.terrain.sampleAll(mc, 6);
            r.replay.debugFill(r, (float) mc.field_71439_g.field_70163_u);
            r.replay.sampleAll(mc, 4);
        }
        last = r;
        lastReport = analyze(r);
    }
}
