/*
 * Collects the players of the current Hypixel lobby once a second and turns them into a
 * LobbySnapshot. Gaps are filled with stars parsed from chat and, when online lookups are on, with
 * stats fetched one at a time on a background thread. tick drives everything: it resets on a world
 * change, rebuilds the player list, queues lookups, samples the running round and starts the next
 * fetch. Fetch results come back through mc.execute rather than being written from the worker
 * thread.
 */
package de.dranetor.modern.lobby;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.gui.LobbyScreen;
import de.dranetor.modern.progression.RankedEvidence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;

/**
 * Estimates the strength of the Hypixel Bedwars lobby from the tab list, the stars seen in chat and,
 * when online lookups are on, the players' stats from the free stats cache. The round sample gives
 * Ranked its lobby value.
 */
public final class LobbyModule extends ModernModule {
    /** "[123✫] Name: text", optionally with a rank tag before the name. */
    private static final Pattern STAR = Pattern.compile("^\\[(\\d{1,4})[✫✪⚝]] (?:\\[[^]]{1,20}] ?)?(\\w{1,16}): ");

    /** Strength of the opponents of one round: their average FKDR times 100, 0..1000; -1 = unknown. */
    public static final class Round {
        /**
         * Starts unknown and stays -1 until a sample finds at least one opponent with usable
         * stats.
         */
        private int value = -1;

        /** Teammates, the player and players without usable stats are left out; an empty sample keeps the last value. */
        public void sample(List<LobbySnapshot.Player> players, UUID self, char ownTeam, Function<UUID, PlayerStats> lookup) {
            double sum = 0;
            int n = 0;
            for (LobbySnapshot.Player p : players) {
                // With ownTeam '?' no one counts as a teammate, so every other player is sampled.
                if (p.id().equals(self) || ownTeam != '?' && p.team() == ownTeam) continue;
                PlayerStats stats = lookup.apply(p.id());
                if (stats == null || !stats.isOk()) continue;
                // Each FKDR is capped at 10, so one extreme player cannot dominate: FKDRs 2.5 and
                // 14 give (2.5 + 10) / 2 × 100 = 625.
                sum += Math.min(10, stats.fkdr());
                n++;
            }
            if (n > 0) value = (int) Math.round(sum / n * 100);
        }
    }

    public final ToggleSetting online = add(new ToggleSetting("online", "Online-Abfragen (freie Stats-Datenbank)", false));
    public final LobbyStatsCache cache = new LobbyStatsCache();
    public final Round round = new Round();
    private final AscendClient client;
    private final LobbyStatsHttp http = new LobbyStatsHttp();
    /** One daemon thread fetches one player at a time. */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "Ascend-Lobby-Stats"); t.setDaemon(true); return t; });
    /**
     * Lower-cased name to star count from chat; cleared on each new world.
     */
    private final Map<String, Integer> stars = new HashMap<>();
    private List<LobbySnapshot.Player> players = List.of();
    private UUID self;
    /**
     * Starts as an empty snapshot so result() never returns null.
     */
    private LobbySnapshot result = LobbySnapshot.of(List.of(), null, id -> null);
    private Object world;
    /**
     * System.nanoTime value of the next allowed tick pass; 0 lets the first pass run.
     */
    private long next;
    /**
     * Highest level announced in this world; -1 so the first level is always announced.
     */
    private int announced = -1;
    /**
     * True while a fetch is queued or running; cleared only inside mc.execute, together with the
     * cache update.
     */
    private boolean fetching;
    private String status = "";

    public LobbyModule(AscendClient client) {
        super("lobby", "Lobby-Einschätzung", "Stärke der Bedwars-Lobby aus FKDR und Sternen", Category.STATS, true);
        this.client = client;
        add(new ButtonSetting("open", "Lobby-Statistiken öffnen", () -> {
            class_310 mc = class_310.method_1551();
            mc.method_1507(new LobbyScreen(client, mc.field_1755));
        }));
    }

    /** Connected to hypixel.net or one of its subdomains, port ignored. */
    public static boolean hypixel(class_310 mc) {
        if (mc.method_1496() || mc.method_1558() == null) return false;
        // Lower-cased with any trailing port removed: "MC.Hypixel.net:25565" becomes
        // "mc.hypixel.net" and matches, while "nothypixel.net" does not.
        String address = mc.method_1558().field_3761.toLowerCase(Locale.ROOT).replaceAll(":\\d+$", "");
        return address.equals("hypixel.net") || address.endsWith(".hypixel.net");
    }

    public LobbySnapshot result() { return result; }
    public Iterable<LobbySnapshot.Player> players() { return players; }
    public String line() { return isEnabled() ? result.line() : ""; }
    public int rankedLobby() { return round.value; }

    public String status() {
        if (!isEnabled()) return "Lobby-Einschätzung ausgeschaltet";
        if (!online.on()) return "Online-Abfragen aus · Sterne aus dem Chat";
        // An empty status means no failure or rate-limit note, so the number of open lookups is
        // shown instead.
        return status.isEmpty() ? cache.pending() + " Abfragen offen" : status;
    }

    /** Test hook: takes these players as the lobby instead of the tab list. */
    public void fixture(List<LobbySnapshot.Player> players, UUID self) {
        this.players = List.copyOf(players);
        this.self = self;
        // Every rebuild of the snapshot reads stats through the cache, so it shows whatever the
        // cache holds at that moment.
        result = LobbySnapshot.of(this.players, self, cache::get);
    }

    /** Stars that players show in chat fill in for missing stats. */
    public void message(String text) {
        // Colour codes, a section sign plus one character, are removed first: "[123✫] [MVP+]
        // Steve: hi" stores 123 for "steve".
        Matcher m = STAR.matcher(text.replaceAll("§.", ""));
        // At most 256 names are kept; once full, new names and updates are ignored until the next
        // world.
        if (isEnabled() && m.find() && stars.size() < 256) stars.put(m.group(2).toLowerCase(Locale.ROOT), Integer.parseInt(m.group(1)));
    }

    /** A new round starts with a new sample of the current lobby. */
    public void startRound() {
        // The value is cleared first, so a lobby without usable stats yields -1 rather than the
        // last round's value.
        round.value = -1;
        round.sample(players, self, ownTeam(), cache::get);
    }

    private char ownTeam() {
        for (LobbySnapshot.Player p : players) if (p.id().equals(self)) return p.team();
        // '?' when the player is not in the list, which sample treats as no team filter.
        return '?';
    }

    public void tick(class_310 mc) {
        // A new world starts a new lobby.
        if (world != mc.field_1687) { world = mc.field_1687; players = List.of(); stars.clear(); announced = -1; result = LobbySnapshot.of(players, null, cache::get); }
        // The world change above is handled even when the module is off or the server is not
        // Hypixel.
        if (!isEnabled() || !hypixel(mc) || mc.field_1687 == null || mc.field_1724 == null || mc.method_1562() == null) return;
        // Comparing the difference rather than the raw values stays correct if nanoTime wraps; the
        // rest runs at most once per second.
        if (System.nanoTime() - next < 0) return;
        next = System.nanoTime() + 1_000_000_000L;
        var board = mc.field_1687.method_8428();
        List<LobbySnapshot.Player> seen = new ArrayList<>();
        for (var info : mc.method_1562().method_2880()) {
            String name = info.method_2966().name();
            var team = board.method_1164(name);
            seen.add(new LobbySnapshot.Player(info.method_2966().id(), name,
                team == null ? '?' : RankedEvidence.prefix(team.method_1144().getString()), stars.get(name.toLowerCase(Locale.ROOT))));
        }
        UUID own = mc.field_1724.method_5667();
        // The own player is never queued for lookup.
        if (online.on()) for (var p : seen) if (!p.id().equals(own)) cache.request(p.id(), p.name());
        fixture(seen, own);
        // Outside a running round the sample is left alone, so the last value stays.
        if (client.roundRunning()) round.sample(players, own, ownTeam(), cache::get);
        // Only a rise of the level is announced.
        if (result.level() > announced) { announced = result.level(); client.jarvis().lobby(); }
        // Called once per pass, this starts at most one lookup each second.
        fetch(mc);
    }

    private void fetch(class_310 mc) {
        // Only one request runs at a time; the next starts after the previous result has been
        // accepted.
        if (!online.on() || fetching) return;
        LobbyStatsCache.Request request = cache.next();
        if (request == null) return;
        fetching = true;
        io.execute(() -> {
            LobbyStatsHttp.Reply reply;
            String failure = "";
            try { reply = http.fetch(request.id(), request.name()); }
            catch (Exception e) { reply = new LobbyStatsHttp.Reply(PlayerStats.error(request.name(), "Stats-Dienst nicht erreichbar"), 0); failure = "Stats-Dienst nicht erreichbar"; }
            LobbyStatsHttp.Reply done = reply;
            // A network failure is shown as such; otherwise a positive retry delay becomes a
            // rate-limit note, and an empty note clears the status.
            String note = failure.isEmpty() && done.retrySeconds() > 0 ? "Ratenlimit · nächste Abfrage in " + done.retrySeconds() + " s" : failure;
            // Cache update, status and the busy flag change together in one mc.execute task after
            // the worker finishes.
            mc.execute(() -> { cache.accept(request, done); status = note; fetching = false; });
        });
    }

    public void close() { io.shutdownNow(); }
}
