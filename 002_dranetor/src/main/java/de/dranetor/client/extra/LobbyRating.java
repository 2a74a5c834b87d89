/*
 * Rates the waiting lobby from opponents gathered three ways: the tab list, visible player
 * entities with version-4 UUIDs, and names parsed from join and chat lines, which are resolved to
 * UUIDs one by one on a background thread. Every 20th client tick, onTick clears all per-world
 * state when the world object changes. While the module is on and the client is in a waiting
 * lobby, it then collects visible players, rebuilds the Result with compute and passes it to
 * maybeAnnounce. The map extra and the sets nickNames and quit are shared by onChat, onTick and
 * the lookup thread, so every access locks on extra. Announcements only ever go up in level, apart
 * from one refinement once most stats are loaded.
 */
package de.dranetor.client.extra;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.module.LobbyModule;
import de.dranetor.client.module.general.KiLearning;
import de.dranetor.client.stats.api.MojangApi;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.api.StatsManager;
import de.dranetor.client.stats.config.Blacklist;
import de.dranetor.client.stats.config.ModConfig;
import de.dranetor.client.stats.feature.StarTracker;
import de.dranetor.client.stats.feature.TabHandler;
import de.dranetor.client.stats.util.Chat;
import de.dranetor.client.stats.util.Fmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.World;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Schätzt die Stärke der Bedwars-Warte-Lobby über FKDR und Sterne der bekannten
 * Spieler ein und meldet sie im Chat, sobald genug Daten vorliegen.
 */
public final class LobbyRating {

    /** Lobby-Stufen, leicht → extrem. */
    public static final String[] LEVELS = {"Leicht", "Mittel", "Schwer", "Extrem"};
    /** Farbcodes passend zu {@link #LEVELS}. */
    public static final String[] LEVEL_COL = {"§a", "§e", "§c", "§4§l"};

    /** Ergebnis einer Lobby-Analyse. */
    public static final class Result {
        public int level = -1;        // -1 = (noch) keine Daten
        /**
         * Mean of fkdr() over players with usable stats; stays 0 when none are loaded.
         */
        public double avgFkdr;
        /**
         * Mean over the levels of loaded players plus the StarTracker stars of players without
         * stats; nicks never count.
         */
        public double avgStar;
        public int loaded;            // Spieler mit bekanntem FKDR (ohne Nicks)
        public int total;             // alle bekannten Spieler (inkl. Nicks)
        public int sweats;            // FKDR ≥ Sweat-Schwelle oder Stufe ≥ 500
        public int nicks;             // als genickt erkannte Spieler
        public final List<String> threats = new ArrayList<String>(); // bis zu drei gefährlichste Spieler, eingefärbt
        public final List<String> blacklisted = new ArrayList<String>(); // Spieler auf der eigenen Blacklist
        public boolean starOnly;      // keine FKDR-Daten, nur die ø-Stufe aus dem Stern-Tracker
    }

    private static final LobbyRating INSTANCE = new LobbyRating();

    /**
     * Replaced by a fresh Result on every pass and on each world change, never updated in place.
     */
    private Result current = new Result();
    /**
     * Compared by identity with the client world to detect a new world or server.
     */
    private World lastWorld;
    /**
     * Level and loaded/total counts of the last chat announcement; maybeAnnounce uses them to
     * decide on escalation and the single refinement.
     */
    private int announcedLevel = -1, announcedLoaded, announcedTotal;
    /**
     * Set once the one allowed refinement has been posted; reset only on a world change.
     */
    private boolean refined;
    /**
     * Failed Mojang lookups counted per lowercase name; cleared on a world change.
     */
    private final Map<String, Integer> retries = new HashMap<String, Integer>();
    /**
     * Time of the last world change; 25 s later maybeAnnounce stops waiting for half the stats to
     * load.
     */
    private long firstSeen;
    /**
     * Counts client ticks so that work runs only on every 20th tick end.
     */
    private int tick;
    /** Gesammelte Spieler, die das Tab nicht kennt; null = UUID noch im Lookup. */
    private final Map<String, UUID> extra = new java.util.LinkedHashMap<String, UUID>();
    /**
     * Lowercase names for which MojangApi.lookup returned null; compute counts them as nicks.
     */
    private final java.util.Set<String> nickNames = new java.util.HashSet<String>();
    /**
     * Lowercase names seen in a quit line; compute skips them until add sees the name again.
     */
    private final java.util.Set<String> quit = new java.util.HashSet<String>();

    /** Mojang-Lookups der Chat-Kandidaten – eigener Daemon-Thread. */
    private static final java.util.concurrent.ExecutorService LOOKUP =
            java.util.concurrent.Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
                // A single daemon thread runs lookups one after another and does not keep the JVM
                // alive.
                @Override public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "bwclient-lobby-lookup");
                    t.setDaemon(true);
                    return t;
                }
            });

    private LobbyRating() {
    }

    public static LobbyRating get() {
        return INSTANCE;
    }

    /** Aktuelle Einschätzung (level -1 = keine Daten). */
    public Result current() {
        return current;
    }

    /** Warteraum: Auto-Kontext des Tabs, außerhalb einer laufenden Runde. */
    public static boolean inWaitingLobby(Minecraft mc) {
        return TabHandler.get().isAutoContext(mc) && !Bedwars.inGame(mc);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Only END phases count, and the counter is incremented before the check, so work runs on
        // ticks 20, 40, 60 and so on, about once per second.
        if (event.phase != TickEvent.Phase.END || ++tick % 20 != 0) return;
        try {
            Minecraft mc = Minecraft.func_71410_x();
            // compute and add dereference all three of these, so the pass is skipped until they
            // exist.
            if (mc.field_71441_e == null || mc.field_71439_g == null || mc.func_147114_u() == null) return;
            if (mc.field_71441_e != lastWorld) {           // neue Welt/neuer Server: Lobby-Zustand frisch
                lastWorld = mc.field_71441_e;
                current = new Result();
                announcedLevel = -1;
                announcedLoaded = announcedTotal = 0;
                refined = false;
                retries.clear();
                // Cleared under the same lock that onChat and the lookup thread use.
                synchronized (extra) { extra.clear(); nickNames.clear(); quit.clear(); }
                firstSeen = System.currentTimeMillis();
            }
            // The reset above runs before this check, so world changes are tracked even while the
            // module is off or a game is running.
            if (!LobbyModule.ENABLED.on() || !inWaitingLobby(mc)) return;
            collectVisible(mc);
            current = compute(mc);
            maybeAnnounce(mc);
        } catch (Throwable t) {
            BwLog.LOG.error("Fehler in der Lobby-Einschätzung", t);
        }
    }

    // ---- Spieler-Erfassung: sichtbare Spieler und Namen aus dem Chat ---------------

    private static final Pattern JOIN = Pattern.compile("^(\\w{1,16}) has joined \\(\\d+/\\d+\\)!$");
    /**
     * Matches a line such as "Alex_1 has quit!" exactly, after onChat has stripped formatting
     * codes.
     */
    private static final Pattern QUIT = Pattern.compile("^(\\w{1,16}) has quit!$");
    /** Chat-Schreiber, optional mit Tags in eckigen Klammern davor. */
    private static final Pattern CHAT = Pattern.compile("^(?:\\[[^\\]]{1,20}\\] ?)*(\\w{1,16}): .+$");

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Also returns without a player or connection, since add needs both.
        if (event.type == 2 || event.message == null || mc.field_71439_g == null || mc.func_147114_u() == null) return;
        if (!LobbyModule.ENABLED.on() || !inWaitingLobby(mc)) return;
        // Formatting codes are stripped and whitespace trimmed so the anchored patterns see bare
        // text.
        String msg = EnumChatFormatting.func_110646_a(event.message.func_150260_c()).trim();
        String low = msg.toLowerCase(Locale.ROOT);
        if (low.startsWith("party >") || low.startsWith("guild >") || low.startsWith("from ")
                || low.startsWith("to ") || low.startsWith("friend >") || low.startsWith("officer >")) {
            return; // private Kanäle ignorieren
        }
        // Quit lines are handled first and never reach add.
        Matcher q = QUIT.matcher(msg);
        if (q.matches()) {   // Spieler hat die Lobby verlassen
            synchronized (extra) { quit.add(q.group(1).toLowerCase(Locale.ROOT)); }
            return;
        }
        Matcher m = JOIN.matcher(msg);
        // Join lines are tried first, then chat lines; "[MVP+] Alex_1: gg" matches CHAT with group
        // 1 = Alex_1 because the bracket tags are skipped.
        if (!m.matches()) m = CHAT.matcher(msg);
        if (!m.matches()) return;
        // Chat names carry no UUID, so add queues a lookup for them.
        add(mc, m.group(1), null);
    }

    /** Sichtbare Spieler der Welt (echte UUID v4) mit bekannter UUID übernehmen. */
    private void collectVisible(Minecraft mc) {
        for (net.minecraft.entity.player.EntityPlayer p : mc.field_71441_e.field_73010_i) {
            // The instanceof check keeps only other players' entities.
            if (p instanceof net.minecraft.client.entity.EntityOtherPlayerMP && p.func_110124_au().version() == 4) {
                add(mc, p.func_70005_c_(), p.func_110124_au());
            }
        }
    }

    /**
     * Adds a name to extra unless it is malformed, the own name or already in the tab list. With a
     * known UUID the stats request goes out at once. Otherwise a lookup is queued that fills in
     * the UUID and requests stats, or moves the name to nickNames when no profile comes back.
     */
    private void add(Minecraft mc, String name, UUID known) {
        // matches() needs the whole name to fit, so a name like "Al-ex" is dropped.
        if (name == null || !name.matches("^[A-Za-z0-9_]{1,16}$")) return;
        if (name.equalsIgnoreCase(mc.field_71439_g.func_70005_c_())) return;
        if (mc.func_147114_u().func_175104_a(name) != null) return; // Tab kennt ihn schon
        final String key = name.toLowerCase(Locale.ROOT);
        synchronized (extra) {
            quit.remove(key); // neu beigetreten → wieder gewertet
            // A name already present is only overwritten when a UUID arrives for an entry still at
            // null, so a repeated chat line never queues a second lookup.
            if (extra.containsKey(name) && (known == null || extra.get(name) != null)) return;
            extra.put(name, known); // null = in Lookup (wird nach Abschluss gesetzt)
        }
        if (known != null) {
            // Without canFetch() no request is sent, but the entry stays in extra with its UUID.
            if (StatsManager.get().canFetch()) StatsManager.get().request(known, name, false, null);
            return;
        }
        LOOKUP.submit(new Runnable() { @Override public void run() {
            try {
                MojangApi.Profile p = MojangApi.lookup(name);
                synchronized (extra) {
                    // Moving the name from extra to nickNames makes compute count it as a nick
                    // instead of a player.
                    if (p == null) { nickNames.add(key); extra.remove(name); }
                    else extra.put(name, p.uuid);
                }
                if (p != null && StatsManager.get().canFetch()) {
                    StatsManager.get().request(p.uuid, p.name, false, null);
                }
            } catch (Exception e) {
                synchronized (extra) { // Fehler: bis zu dreimal einen neuen Versuch zulassen
                    // The first three failures remove a still-pending entry so a later chat line
                    // can add it again. From the fourth failure on, the null entry stays and
                    // blocks further chat-triggered lookups in this world.
                    int n = retries.merge(key, 1, Integer::sum);
                    if (n <= 3 && extra.get(name) == null) extra.remove(name);
                }
            }
        }});
    }

    /**
     * Builds a new Result from tab entries plus resolved, not-quit extra entries, counting each
     * UUID once. Nicks only raise total and nicks. Players with usable stats feed both averages,
     * and the rest add only a known StarTracker star.
     */
    private Result compute(Minecraft mc) {
        Result r = new Result();
        UUID self = mc.field_71439_g.func_110124_au();
        List<PlayerStats> ok = new ArrayList<PlayerStats>();
        double starSum = 0;
        int starN = 0;
        // Kandidaten als {UUID, Name}: Tab-Einträge plus gesammelte Spieler.
        List<Object[]> players = new ArrayList<Object[]>();
        for (NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
            players.add(new Object[]{info.func_178845_a().getId(), info.func_178845_a().getName()});
        }
        synchronized (extra) {
            for (Map.Entry<String, UUID> e : extra.entrySet()) {
                if (quit.contains(e.getKey().toLowerCase(Locale.ROOT))) continue; // hat die Lobby verlassen
                if (e.getValue() == null) continue; // UUID noch im Lookup
                players.add(new Object[]{e.getValue(), e.getKey()});
            }
            // Unresolved nicks have no UUID, so they are counted here and bypass the UUID check
            // below.
            for (String n : nickNames) {
                if (quit.contains(n)) continue;
                r.total++;
                r.nicks++;
            }
        }
        java.util.Set<UUID> seen = new java.util.HashSet<UUID>();
        for (Object[] pl : players) {
            UUID id = (UUID) pl[0];
            String name = (String) pl[1];
            // Drops the own player and anything that is not a plain 1–16 character name.
            if (id == null || name == null || id.equals(self) || !name.matches("^[A-Za-z0-9_]{1,16}$")) continue;
            if (TabHandler.isNpc(id, name) || !seen.add(id)) continue; // NPCs und UUID-Dubletten
            r.total++;
            // Blacklisted names are listed even when the player is a nick or has no stats yet.
            if (Blacklist.getReason(name) != null) r.blacklisted.add(name);
            PlayerStats st = StatsManager.get().getCached(id);
            if (st != null && st.status == PlayerStats.Status.NICKED) {
                r.nicks++;
                continue;
            }
            // Loaded players add their own level to the star average; StarTracker is asked only
            // for players without usable stats.
            if (st != null && st.isOk()) {
                ok.add(st);
                starSum += st.level;
                starN++;
                continue;
            }
            Integer star = StarTracker.get().getStar(name);
            if (star != null) {
                starSum += star;
                starN++;
            }
        }
        r.loaded = ok.size();
        // Stars 100 and 300 plus a tracker value of 200 give avgStar 200; with no values it stays
        // 0.
        r.avgStar = starN == 0 ? 0 : starSum / starN;
        if (!ok.isEmpty()) {
            double sum = 0;
            for (PlayerStats s : ok) {
                sum += s.fkdr();
                if (s.fkdr() >= LobbyModule.SWEAT.value() || s.level >= 500) r.sweats++;
            }
            r.avgFkdr = sum / ok.size();
            // The thresholds from LobbyModule pick the tier. If MEDIUM, HARD and EXTREME were 1, 2
            // and 4, an avgFkdr of 2.5 would give 2.
            int level = r.avgFkdr < LobbyModule.MEDIUM.value() ? 0
                    : r.avgFkdr < LobbyModule.HARD.value() ? 1 : r.avgFkdr < LobbyModule.EXTREME.value() ? 2 : 3;
            // Enough sweats raise the level to at least 2 (Schwer) even when the average is low;
            // this never lowers it.
            if (r.sweats >= (int) LobbyModule.SWEAT_COUNT.value()) level = Math.max(level, 2);
            r.level = level;
            // Sorted by FKDR in descending order so the first entries are the strongest players.
            Collections.sort(ok, new Comparator<PlayerStats>() {
                @Override public int compare(PlayerStats a, PlayerStats b) { return Double.compare(b.fkdr(), a.fkdr()); }
            });
            // Only the top three are checked, and only those with FKDR ≥ 2.0 are listed, so
            // threats can hold fewer than three names.
            for (int i = 0; i < Math.min(3, ok.size()); i++) {
                PlayerStats s = ok.get(i);
                if (s.fkdr() >= 2.0) {
                    r.threats.add(Fmt.color(s.fkdr(), ModConfig.fkdrSteps) + s.name + " §7(" + Fmt.two(s.fkdr()) + ")");
                }
            }
        } else if (starN > 0) {
            // Keine FKDR-Daten: nur die ø-Stufe werten.
            r.starOnly = true;
            // Fixed star scale: an avgStar of 180 gives 1 (Mittel), and 500 or more gives 3.
            r.level = r.avgStar < 100 ? 0 : r.avgStar < 250 ? 1 : r.avgStar < 500 ? 2 : 3;
        }
        return r;
    }

    /**
     * Sends the current Result to chat and may play a sound. This happens only for the first
     * rating, a higher level than last announced, or the one refinement.
     */
    private void maybeAnnounce(Minecraft mc) {
        Result r = current;
        // Needs a level and at least three counted players, nicks included.
        if (r.level < 0 || r.total < 3) return;
        // Enough means star-only data, at least max(2, total/2) loaded players, or more than 25 s
        // since the world change; a total of 9 needs 4 loaded.
        boolean enough = r.starOnly || r.loaded >= Math.max(2, r.total / 2)
                || System.currentTimeMillis() - firstSeen > 25000;
        if (!enough) return;
        // Einmal nachschärfen, wenn die erste Meldung auf weniger als der Hälfte beruhte
        // und inzwischen mindestens drei Viertel geladen sind.
        boolean refine = announcedLevel >= 0 && !refined
                && announcedLoaded * 2 < announcedTotal && r.loaded * 4 >= r.total * 3;
        // Equal or lower levels are suppressed, so the announced level never drops within a world;
        // a refinement is posted even at an equal or lower level.
        if (r.level <= announcedLevel && !refine) return;
        if (refine) refined = true;
        // These counts are the basis of the next refinement check: a first post at 3/10 loaded (6
        // < 10) is refined once at 8/10 (32 ≥ 30).
        announcedLoaded = r.loaded;
        announcedTotal = r.total;
        // Read before announcedLevel is overwritten; it chooses the "Einschätzung" wording for the
        // first post.
        boolean first = announcedLevel < 0;
        announcedLevel = r.level;
        if (LobbyModule.CHAT.on()) {
            Chat.send("§6[Lobby] §f" + (first ? "Einschätzung" : "Lobby jetzt") + ": "
                    + LEVEL_COL[r.level] + LEVELS[r.level] + " "
                    + (r.starOnly
                    ? "§7(nur Stern: Ø " + Math.round(r.avgStar) + "✫)"
                    : "§7(Ø FKDR " + Fmt.two(r.avgFkdr)
                    + " · Ø " + Math.round(r.avgStar) + "✫ · " + r.loaded + "/" + r.total + " geladen)"));
            if (!r.threats.isEmpty()) {
                Chat.send("§7  Gefährlich: " + String.join("§8, ", r.threats));
            }
            // Gelernte Siegchance, falls vorhanden.
            java.lang.Double chance = KiLearning.winChance();
            // The line is left out when winChance returns null; 0.634 becomes 63 in green, 0.45
            // becomes 45 in yellow.
            if (chance != null) {
                int pct = (int) Math.round(chance * 100);
                Chat.send("§7  Siegchance §8(lernend)§7: "
                        + (pct >= 60 ? "§a" : pct >= 40 ? "§e" : "§c") + pct + "%");
            }
            if (r.nicks > 0 || !r.blacklisted.isEmpty()) {
                Chat.send("§7  " + (r.nicks > 0 ? "Nicks: §c" + r.nicks + " " : "")
                        + (r.blacklisted.isEmpty() ? "" : "§4Blacklist: §c"
                        + String.join(", ", r.blacklisted)));
            }
        }
        // The sound plays for levels 2 and 3 even when chat output is off, at the coordinates read
        // from the player entity.
        if (LobbyModule.SOUND.on() && r.level >= 2 && mc.field_71439_g != null) {
            mc.func_147118_V().func_147682_a(new PositionedSoundRecord(
                    new net.minecraft.util.ResourceLocation("note.bass"), 1.0F, 0.8F,
                    (float) mc.field_71439_g.field_70165_t, (float) mc.field_71439_g.field_70163_u,
                    (float) mc.field_71439_g.field_70161_v));
        }
    }
}
