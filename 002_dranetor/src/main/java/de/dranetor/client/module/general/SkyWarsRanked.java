/*
 * Tracks SkyWars rounds from the scoreboard sidebar and from chat, turns each finished round into
 * a stored game, and replays the whole history into a personal Elo rating with ranks and seasons.
 * Every tenth client tick feeds sidebar(), which starts a round and keeps kills, the peak player
 * count, mode and map. While a round is tracked, onTitle and onChat set its win or death flags.
 * Once the round's sidebar has been absent long enough, finish() records the game, recomputes the
 * rating in compute() and hands the history and a per-round probe log to a background writer. The
 * static game list and rating are shared with show(), addWebFields() and the HUD, and each of
 * these calls load() first.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** SkyWars-Ranked: baut aus deinen SkyWars-Runden eine eigene Elo/Rang-Leiter.
 *
 *  Daten kommen aus der Sidebar:
 *    "Players left: N" / "Teams left: N" — hoechster je gesehener Wert
 *    "Kills: N"                           — laufender Killzaehler
 *    "Map: X" / "Mode: X"                 — Metadaten
 *
 *  Gewertet wird pro Runde (Sieg/Niederlage, Kills) ueber Ranked.delta.
 *  Einordnungsphase = erste 5 Runden. Sieg / Tod kommen aus Titel UND Chat.
 *  Jede Runde wird in skywars-probe.json mitgeloggt. */
public final class SkyWarsRanked extends SimpleHudModule {

    /**
     * Controls only the summary chat message in finish(); the round is recorded and saved either
     * way.
     */
    private final BoolSetting resultChat = new BoolSetting("resultChat", "Ergebnis nach der Runde", true);
    /**
     * Controls the HUD line; lines() returns nothing when it is off or no round is tracked.
     */
    private final BoolSetting ingameHud = new BoolSetting("ingameHud", "In der Runde anzeigen", true);

    /**
     * Matches the first run of digits in a sidebar line, so "Kills: 3" gives 3.
     */
    private static final Pattern NUM = Pattern.compile("(\\d+)");
    /**
     * Accepts "Winner" or "Winners", an optional space, then a hyphen, en dash or colon, and
     * captures everything after it as the winner list.
     */
    private static final Pattern WINNER = Pattern.compile("^Winners? ?[-–:] ?(.+)$");

    /**
     * Holds the most recently constructed module, so the static onTitle can reach the running
     * round.
     */
    private static SkyWarsRanked instance;

    // ── laufende Runde ───────────────────────────────────────────────────────
    private boolean tracking, won, dead;
    /**
     * missing counts ticks since the round's sidebar was last seen, in steps of 10; maxPlayers
     * keeps the highest players- or teams-left value of the round.
     */
    private int kills, maxPlayers, missing;
    private long startedAt;
    private String mode = "", map = "";
    /** Alle Beobachtungen der Runde (fuer die Probe-Log). */
    private final List<String> probe = new ArrayList<>();
    /**
     * Lines collected here are copied in finish() and written to the probe log.
     */
    private void probe(String line) { probe.add(line); }

    // ── History ──────────────────────────────────────────────────────────────
    static final class Game {
        /**
         * t is the round's start time in milliseconds and is the sort key for compute(); sec is
         * the round length in seconds.
         */
        long t;
        boolean won;
        /**
         * delta and after are filled only by compute() and are never written to the file, so they
         * are rebuilt on every recompute.
         */
        int kills, players, sec, delta, after;
        String mode = "", map = "";
    }
    /**
     * Guarded by synchronizing on the list itself, because save's background thread and the client
     * thread both touch it.
     */
    private static final List<Game> GAMES = new ArrayList<>();
    private static boolean loaded;
    /**
     * rating starts at 1000 until load() and compute() replace it; seasonGames and seasonWins
     * count only the current season.
     */
    private static int rating = 1000, seasonGames, seasonWins;

    public SkyWarsRanked() {
        super("swranked", "SkyWars-Ranked", "Eigene Elo und Ränge aus deinen SkyWars-Runden", true, 0.02f, 0.36f);
        // Constructing any instance, including the one in debugRun, replaces the static instance.
        instance = this;
    }

    @Override public String icon() { return "sword"; }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override protected void extraSettings() {
        add(resultChat.desc("Nach jeder SkyWars-Runde: Sieg oder Niederlage, Kills, Elo-Änderung und neuer Rang"));
        add(ingameHud.desc("In der Runde: Kills, Spieler übrig und die Elo-Vorschau für einen Sieg"));
        // Registers the tick and chat handlers of this object with the event bus.
        SafeEvents.register(this);
    }

    private static void chat(String s) {
        Minecraft mc = Minecraft.func_71410_x();
        // The message is queued through mc.func_152344_a, and it is dropped if no player exists
        // when the queued task runs.
        mc.func_152344_a(() -> { if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(new ChatComponentText(s)); });
    }
    private static int numberIn(String s) {
        Matcher m = NUM.matcher(s);
        // Returns -1 when the line has no digits; the callers take a maximum with it, so a missing
        // number never lowers a count.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** SkyWars-Runde erkennen: Sidebar-Titel enthaelt "SKYWARS" UND eine der
     *  Spieler-/Team-Zeilen ist da. */
    static boolean inGame(String title, List<String> lines) {
        // The title check ignores case, but the line prefixes must match exactly.
        if (!title.toUpperCase(Locale.ROOT).contains("SKYWARS")) return false;
        for (String l : lines) if (l.startsWith("Players left") || l.startsWith("Teams left")) return true;
        return false;
    }

    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // tick is incremented only on END phases and before the enabled check, so the body runs on
        // every tenth end phase.
        if (e.phase != TickEvent.Phase.END || ++tick % 10 != 0 || !isEnabled()) return;
        // Ohne Welt oder im Replay nicht mitzaehlen; laufende Runde endet nach 60 Ticks.
        if (mc.field_71439_g == null || mc.field_71441_e == null || EchtReplayPlayer.playing()) {
            // Each check adds 10, so a tracked round finishes on the seventh check in a row
            // without a world, at missing = 70.
            if (tracking) { missing += 10; if (missing > 60) finish(); }
            return;
        }
        // Outside these cases, round detection and data collection are left entirely to sidebar().
        sidebar(Bedwars.sidebarTitle(mc), Bedwars.sidebarLines(mc));
    }
    private int tick;

    /** Sidebar-Auswertung: Rundenstart, Kills, Spielerzahl und Metadaten. */
    void sidebar(String title, List<String> lines) {
        // Seeing the round's sidebar resets missing, so brief gaps of up to six checks do not end
        // the round.
        boolean in = inGame(title, lines);
        if (in) {
            missing = 0;
            if (!tracking) {
                // A new round begins only on the first matching sidebar after tracking ended, and
                // it clears every per-round value and the probe list.
                tracking = true; won = false; dead = false;
                kills = 0; maxPlayers = 0;
                startedAt = System.currentTimeMillis();
                map = ""; mode = "";
                probe.clear();
                probe.add("start: " + title + " | " + String.join(" | ", lines));
            }
            for (String l : lines) {
                // Kills only rise: a line reading 2 after 3 leaves 3, and a line without digits
                // gives -1 and changes nothing.
                if (l.startsWith("Kills")) kills = Math.max(kills, numberIn(l));
                else if (l.startsWith("Players left") || l.startsWith("Teams left"))
                    maxPlayers = Math.max(maxPlayers, numberIn(l));
                else if (l.startsWith("Mode:")) mode = l.substring(5).trim();
                else if (l.startsWith("Map:")) map = Bedwars.cleanMapName(l.substring(4));
            }
        } else if (tracking) {
            // Same timeout as in onTick: the seventh sidebar in a row that is not a SkyWars round
            // ends the tracked round.
            missing += 10;
            if (missing > 60) finish();
        }
    }

    /** Titel: "victory" = Sieg; "you died" / "game over" / "defeat" = Tod. */
    static void onTitle(String plain) {
        // Uses the static instance, so calls are ignored until the module exists and while no
        // round is tracked.
        SkyWarsRanked s = instance;
        if (s == null || !s.tracking || plain == null) return;
        String low = plain.toLowerCase(Locale.ROOT);
        // "victory" wins over the death words when a title contains both.
        if (low.contains("victory")) s.won = true;
        else if (low.contains("you died") || low.contains("game over") || low.contains("defeat")) s.dead = true;
        // Every title seen during a round is logged, including titles that match neither case.
        s.probe("title: " + plain);
    }

    /** Chat: "You died!" und "Winner - Name" / "Winners - A, B". In Team-Modi
     *  werden alle Gewinner genannt — deshalb wird auf den eigenen Namen geprueft. */
    @SubscribeEvent public void onChat(ClientChatReceivedEvent e) {
        // Messages of type 2 are skipped because they are action-bar texts, not chat lines.
        if (!tracking || e.type == 2 || e.message == null) return;
        String line = EnumChatFormatting.func_110646_a(e.message.func_150260_c());
        Minecraft mc = Minecraft.func_71410_x();
        // A missing player becomes an empty name, which can never equal a winner token.
        onLine(line == null ? "" : line.trim(), mc.field_71439_g == null ? "" : mc.field_71439_g.func_70005_c_());
    }
    void onLine(String line, String me) {
        if (line.isEmpty()) return;
        // Any line with ": " that does not start with "Winner" is treated as player chat, which
        // also keeps a player's "Winner - ..." text from counting.
        if (line.contains(": ") && !line.startsWith("Winner")) return; // Mitspieler-Chat
        Matcher m = WINNER.matcher(line);
        if (m.find()) {
            probe("chat: " + line);
            boolean mine = false;
            // Bracketed tags are removed before the split, so "Winner - [MVP+] Test_Player" leaves
            // the tokens "" and "Test_Player", and "Test_Player" matches exactly.
            for (String n : m.group(1).replaceAll("\\[[^\\]]*\\]", "").split("[,\\s]+"))
                mine |= n.equals(me);
            // Both flags can end up set during a round; finish() reads only won, so a death
            // followed by a team win still counts as a win.
            if (mine) won = true; else dead = true; // in Teams = Teamsieg
        } else if (line.startsWith("You died!")) {
            dead = true;
            probe("chat: " + line);
        } else if (line.contains("Killer") || line.startsWith("SkyWars")) {
            // Sonstige Rundenzeilen roh mitloggen.
            probe("chat: " + line);
        }
    }

    private void finish() {
        // Tracking ends before any check, so a discarded round is not retried either.
        tracking = false; missing = 0;
        long sec = (System.currentTimeMillis() - startedAt) / 1000;
        // Nur zaehlen, wenn es wirklich eine Partie war.
        if (!won && kills == 0 && sec < 25) return;
        Game g = new Game();
        g.t = startedAt; g.won = won; g.kills = Math.max(0, kills);
        g.players = maxPlayers; g.sec = (int) sec; g.mode = mode; g.map = map;
        // The copy keeps this round's lines for the background writer even after the next round
        // clears the field.
        List<String> pr = new ArrayList<>(probe);
        // Loading first means before reflects the stored history, so d is the true change caused
        // by this game.
        load();
        int before = rating;
        String rankBefore = Ranked.rankName(before);
        synchronized (GAMES) { GAMES.add(g); }
        // compute() replays the full sorted history, so the new game's delta is recomputed along
        // with all earlier games.
        compute();
        save(pr);
        if (resultChat.on()) {
            int d = rating - before;
            // While there are five games or fewer, the message shows placement progress instead of
            // a promotion notice.
            boolean placement = GAMES.size() <= 5;
            String rank = Ranked.rankName(rating);
            chat("§8» §d[SkyWars-Ranked] " + (g.won ? "§a§l" + tr("Sieg", "Win") : "§c" + tr("Niederlage", "Loss"))
                    + " §8· §7" + g.kills + " Kills §8· " + (d >= 0 ? "§a+" : "§c") + d + " Elo"
                    + " §8→ " + Ranked.chatColor(Ranked.tier(rating)) + rank
                    + " §7(" + rating + ")" + (placement ? " §8· §7" + tr("Platzierung ", "placement ")
                    + GAMES.size() + "/" + 5 : "")
                    + (!rank.equals(rankBefore) && !placement
                    ? (rating > before ? " §6▲ " + tr("Aufstieg!", "Promoted!") : " §c▼") : ""));
        }
    }

    // ── Rating ───────────────────────────────────────────────────────────────
    private static void compute() {
        synchronized (GAMES) {
            // Sorting by start time keeps the replay in order even when games loaded later are
            // appended after a game finished before a successful load.
            GAMES.sort((a, b) -> Long.compare(a.t, b.t));
            int r = 1000, season = -1, sg = 0, sw = 0;
            for (int i = 0; i < GAMES.size(); i++) {
                Game g = GAMES.get(i);
                int s = Ranked.season(g.t);
                // On each change of season between consecutive games, the running rating is
                // soft-reset and the season counters restart.
                if (season >= 0 && s != season) { r = Ranked.softReset(r); sg = sw = 0; }
                season = s;
                // Die ersten 5 Runden zaehlen als Einordnung.
                g.delta = Ranked.delta(r, g.won, g.kills, 0, 0, g.won ? 0 : 1, 50, i < 5);
                // The rating is floored at 0; after stores the value following this game for later
                // display.
                r = Math.max(0, r + g.delta);
                g.after = r;
                sg++; sw += g.won ? 1 : 0;
            }
            // If the newest game belongs to an earlier season, one more soft reset applies, and
            // the season counts become zero.
            if (season >= 0 && season != Ranked.currentSeason()) { r = Ranked.softReset(r); sg = sw = 0; }
            rating = r; seasonGames = sg; seasonWins = sw;
        }
    }

    // ── Persistenz ───────────────────────────────────────────────────────────
    private static File file() { return ClientConfig.dataFile("skywars-ranked.json"); }

    /**
     * The flag is set only after the whole file was parsed; an unreadable file is retried on the
     * next call, and no game from a failed attempt enters the list.
     */
    private static synchronized void load() {
        // Once the file has been read successfully, later calls return immediately and keep the
        // in-memory list as the source.
        if (loaded) return;
        List<Game> read = new ArrayList<>();
        try {
            File f = file();
            if (f.isFile()) {
                JsonObject o = new JsonParser().parse(JsonFiles.read(f)).getAsJsonObject();
                for (JsonElement e : o.getAsJsonArray("games")) {
                    JsonObject x = e.getAsJsonObject();
                    Game g = new Game();
                    // t, won and kills are required: if one is missing, reading it throws, and the
                    // whole attempt is abandoned; the other fields default to 0 or "".
                    g.t = x.get("t").getAsLong(); g.won = x.get("won").getAsBoolean();
                    g.kills = x.get("kills").getAsInt(); g.players = x.has("players") ? x.get("players").getAsInt() : 0;
                    g.sec = x.has("sec") ? x.get("sec").getAsInt() : 0;
                    g.mode = x.has("mode") ? x.get("mode").getAsString() : "";
                    g.map = x.has("map") ? x.get("map").getAsString() : "";
                    read.add(g);
                }
            }
        } catch (Exception e) { BwLog.LOG.warn("SkyWars-Ranked nicht lesbar: " + e); return; }
        loaded = true;
        // Loaded games are added to any games already finished in memory, and compute() then
        // orders them by time.
        synchronized (GAMES) { GAMES.addAll(read); }
        compute();
    }

    private static void save(List<String> probe) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        synchronized (GAMES) {
            // Only the newest 500 games by position are written, so older ones are dropped from
            // the file on the next load.
            for (int i = Math.max(0, GAMES.size() - 500); i < GAMES.size(); i++) {
                Game g = GAMES.get(i);
                JsonObject x = new JsonObject();
                x.addProperty("t", g.t); x.addProperty("won", g.won); x.addProperty("kills", g.kills);
                x.addProperty("players", g.players); x.addProperty("sec", g.sec);
                x.addProperty("mode", g.mode); x.addProperty("map", g.map);
                a.add(x);
            }
        }
        o.add("games", a);
        // The history file is written only once the stored history has been read.
        boolean writeGames = loaded;
        Thread t = new Thread(() -> {
            try {
                if (writeGames) JsonFiles.writeAtomic(file(), o.toString());
                // Probe-Log: die letzten 20 Runden mit allen gesehenen Zeilen.
                File pf = ClientConfig.dataFile("skywars-probe.json");
                JsonArray pa = new JsonArray();
                if (pf.isFile()) {
                    // An existing probe file that is not a JSON array is ignored and replaced by a
                    // new array.
                    JsonElement el = new JsonParser().parse(JsonFiles.read(pf));
                    if (el.isJsonArray()) pa = el.getAsJsonArray();
                }
                JsonArray lines = new JsonArray();
                for (String l : probe) lines.add(new JsonPrimitive(l));
                pa.add(lines);
                JsonArray cut = new JsonArray();
                // Keeps only the last 20 rounds of the appended array.
                for (int i = Math.max(0, pa.size() - 20); i < pa.size(); i++) cut.add(pa.get(i));
                JsonFiles.writeAtomic(pf, cut.toString());
            } catch (Exception e) { BwLog.LOG.warn("SkyWars-Ranked nicht gespeichert: " + e); }
        }, "Ascend-SkyWars");
        // As a daemon, the writer does not keep the client alive at exit.
        t.setDaemon(true);
        t.start();
    }

    // ── Anzeige ──────────────────────────────────────────────────────────────
    public static void show() {
        // Loads before the empty check, so stored history counts even before the first round of
        // this session.
        load();
        if (GAMES.isEmpty()) {
            chat("§8» §d[SkyWars-Ranked] §7" + tr("Noch keine SkyWars-Runde gewertet. Spiel eine Runde auf Hypixel – die ersten 5 sind Platzierung.",
                    "No SkyWars game rated yet. Play a game on Hypixel – the first 5 are placement."));
            return;
        }
        int t = Ranked.tier(rating);
        chat("§8» §d§lSkyWars-Ranked §8· " + Ranked.chatColor(t) + Ranked.rankName(rating)
                + " §7(" + rating + " Elo) §8· §7" + tr("Saison ", "season ") + Ranked.currentSeason()
                + ": §a" + seasonWins + " §7/ §c" + (seasonGames - seasonWins)
                + (GAMES.size() <= 5 ? " §8· §7" + tr("Platzierung ", "placement ") + GAMES.size() + "/" + 5 : ""));
        StringBuilder sb = new StringBuilder(" §7" + tr("Letzte Runden: ", "Last games: "));
        synchronized (GAMES) {
            // Lists the deltas of the last ten games, oldest first, with a plus sign on zero or
            // positive values.
            for (int i = Math.max(0, GAMES.size() - 10); i < GAMES.size(); i++) {
                Game g = GAMES.get(i);
                sb.append(g.won ? "§a" : "§c").append(g.delta >= 0 ? "+" : "").append(g.delta).append(' ');
            }
        }
        chat(sb.toString());
        // When there is no higher tier, next is -1 and the distance line is skipped.
        int next = t + 1 < Ranked.FLOOR.length ? Ranked.FLOOR[t + 1] : -1;
        if (next > 0) chat(" §7" + tr("Bis ", "To ") + Ranked.tierName(t + 1) + ": §f" + (next - rating)
                + " Elo §8(" + tr("ein Sieg bringt ca. ", "a win gives about ")
                + "+" + Ranked.delta(rating, true, 2, 0, 0, 0, 50, false) + ")");
    }

    /** Web-Felder; erst nach abgeschlossener Einordnung gesetzt. */
    static void addWebFields(JsonObject f) {
        load();
        // Nothing is added until five games exist, so incomplete placement data never reaches
        // these fields.
        if (GAMES.size() >= 5) {
            f.addProperty("swElo", rating);
            f.addProperty("swRank", Ranked.rankName(rating));
            f.addProperty("swGames", seasonGames);
            f.addProperty("swWins", seasonWins);
        }
    }

    private String text(int k, int left, int rp, int win) {
        return label("SkyWars") + "§f" + k + " Kills §8· §7" + left + tr(" übrig", " left")
                + " §8· §d" + rp + " Elo §7(+" + win + ")";
    }

    @Override protected List<String> lines() {
        if (!tracking || !ingameHud.on()) return Collections.emptyList();
        load();
        // Live-Spielerzahl direkt aus der Sidebar.
        int left = 0;
        for (String l : Bedwars.sidebarLines(Minecraft.func_71410_x()))
            if (l.startsWith("Players left") || l.startsWith("Teams left")) left = numberIn(l);
        return Collections.singletonList(text(kills, left, rating,
                Ranked.delta(rating, true, kills, 0, 0, 0, 50, GAMES.size() < 5)));
    }

    /**
     * Fixed sample values for the HUD editor preview, not taken from any round.
     */
    @Override protected List<String> preview() { return Collections.singletonList(text(3, 4, 1186, 24)); }

    /** Selbsttest: Sieg mit eigenem Namen, Kill-Zaehlung, Mitspieler-Chat
     *  ignorieren und fremden Gewinner als Niederlage erkennen. */
    public static String debugRun() {
        SkyWarsRanked real = instance;
        // The new object becomes the static instance, so the onTitle calls below act on it; the
        // saved real instance is restored at the end.
        SkyWarsRanked s = new SkyWarsRanked();
        String me = "Test_Player";
        List<String> sb = Arrays.asList("10/17/26 m123A", "", "Players left: 12", "", "Kills: 0", "",
                "Map: Aquarius", "Mode: Insane", "", "www.hypixel.net");
        s.sidebar("SKYWARS", sb);
        boolean started = s.tracking;
        // The second sidebar raises kills to 3 and keeps the round running, since tracking is
        // already set.
        s.sidebar("SKYWARS", Arrays.asList("Players left: 4", "Kills: 3", "Map: Aquarius", "Mode: Insane"));
        onTitle("VICTORY!");
        s.onLine("Winner - [MVP+] Test_Player", me);
        String r1 = "start=" + started + " kills=" + s.kills + " won=" + s.won + " mode=" + s.mode + " map=" + s.map;
        // zweite Runde: fremder Sieger
        s.tracking = false; // ohne finish(), damit nichts gespeichert wird
        s.sidebar("SKYWARS", Arrays.asList("Players left: 8", "Kills: 1", "Map: Elven", "Mode: Normal"));
        // The line contains ": " and does not start with "Winner", so onLine returns before any
        // flag changes.
        s.onLine("SomeGuy: Winner - me lol", me); // Mitspielerchat — ignorieren
        boolean chatIgnored = !s.won && !s.dead;
        onTitle("YOU DIED!");
        // The only winner token is "Other", not the test name, so dead is set.
        s.onLine("Winner - [VIP] Other", me); // fremder Gewinner → dead
        String r2 = "chatIgnored=" + chatIgnored + " dead=" + s.dead + " won=" + s.won;
        s.tracking = false;
        instance = real;
        // Traces the rating from 1000 through a placement win with 3 kills, then a placement loss
        // with 1 kill, and reports both values.
        int r = 1000;
        r += Ranked.delta(r, true, 3, 0, 0, 0, 50, true);
        int afterWin = r;
        r += Ranked.delta(r, false, 1, 0, 0, 1, 50, true);
        return r1 + " | " + r2 + " | rp win=" + afterWin + " loss=" + r;
    }
}
