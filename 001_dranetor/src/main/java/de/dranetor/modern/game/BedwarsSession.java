/*
 * Follows a Bedwars session on the client from outside events (ticks, chat lines, clicks, attacks,
 * damage packets, titles). The sidebar, the player list and the own team marker are read into a
 * RoundDetector, which calls back started and finished. Finished rounds are queued and written
 * through MatchStats, with a retry every five seconds after a failure. Combat events go to
 * CombatTracker and, when set, to CoachModule, and kills involving the local player update Rival
 * records. initialize must run before rounds can be saved, because flush does nothing while stats
 * is null.
 */
package de.dranetor.modern.game;

import de.dranetor.client.rivalen.data.Rival;
import de.dranetor.client.rivalen.data.RivalStore;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.coach.CoachModule;
import de.dranetor.modern.progression.RankedEvidence;
import de.dranetor.modern.replay.ReplaySession;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_8111;
import net.minecraft.class_8143;
import net.minecraft.class_8646;
import net.minecraft.class_9011;

public final class BedwarsSession {
    private final CombatTracker combat = new CombatTracker();
    /**
     * The detector calls started and finished through these method references, so both run inside
     * detector.observe, detector.message or the other detector calls below.
     */
    private final RoundDetector detector = new RoundDetector(this::started, this::finished);
    /**
     * Case-insensitive name to UUID map, so a killer or victim name from chat finds its UUID even
     * when the letter case differs from the player list.
     */
    private final Map<String, UUID> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Finished rounds not yet stored, oldest first; a round leaves only after stats.finish
     * succeeds.
     */
    private final ArrayDeque<RoundData> pending = new ArrayDeque<>();
    /**
     * No-op defaults keep callbacks from failing if a round ends before initialize has set the
     * real consumers.
     */
    private Consumer<RoundData> onStart = r -> {};
    private Consumer<RoundData> onFinish = r -> {};
    private MatchStats stats;
    private CoachModule coach;

    public void coach(CoachModule value) {
        coach = value;
    }
    /**
     * owner starts empty, so the first observe always counts as an owner change and tells the
     * detector the identity.
     */
    private String owner = "", status = "Statistik bereit";
    private boolean active;
    private List<String> sidebar = List.of();
    private Object world;
    /**
     * refresh throttles observe to every fifth tick; kills, deaths and finals are totals across
     * rounds and reset only when the owner changes.
     */
    private int refresh, kills, deaths, finals;
    private long retry;
    /**
     * Number of finished rounds dropped because the queue already held 8.
     */
    private int overflow;

    public void initialize(Path directory, Consumer<RoundData> start, Consumer<RoundData> finish) {
        stats = new MatchStats(directory);
        onStart = start;
        onFinish = finish;
        try {
            // Recovery failure only changes the status text; stats stays set, so later rounds
            // still try to save.
            stats.recover(System.currentTimeMillis());
        } catch (IOException | RuntimeException failure) {
            failed();
        }
    }

    private void started(RoundData round) {
        // A round that starts while the tracker still has an active round does not restart combat
        // tracking.
        if (combat.active().isEmpty()) combat.begin(round);
        try {
            stats.begin(round);
            status = "Runden werden lokal gespeichert";
        } catch (IOException | RuntimeException failure) {
            failed();
        }
        // Partial rounds are still passed to stats.begin but are not announced to the start
        // consumer.
        if (!round.partial) onStart.accept(round);
    }

    private void finished(RoundData round) {
        combat.end(round.ended);
        // At most 8 finished rounds wait for storage; further ones are only counted.
        if (pending.size() < 8) pending.add(round);
        else overflow++;
        // The new round is written at once; if that fails it stays queued for the retry in tick,
        // and the finish consumer is called either way.
        flush();
        onFinish.accept(round);
    }

    private void failed() {
        status = "Statistik nicht speicherbar · vorhandene Datei bleibt erhalten";
    }

    private void flush() {
        if (stats == null) return;
        while (!pending.isEmpty()) {
            try {
                stats.finish(pending.getFirst());
                // Removal only after a successful write keeps a failing round at the head, so
                // order is kept and nothing is skipped.
                pending.removeFirst();
                status = "Runden werden lokal gespeichert";
            } catch (IOException | RuntimeException failure) {
                failed();
                // Stops at the first failure so the rest of the queue waits for the next retry.
                break;
            }
        }
    }

    public void tick(class_310 mc) {
        long now = System.currentTimeMillis();
        // refresh is post-incremented, so observe runs on ticks where the old value is 0, 5, 10
        // and so on, and at once whenever the world object changes.
        if (world != mc.field_1687 || refresh++ % 5 == 0) observe(mc, now);
        if (detector.participating() && mc.field_1724 != null) {
            combat.tick(now, mc.field_1690.field_1913.method_1434() || mc.field_1690.field_1849.method_1434(),
                    mc.field_1724.method_6039());
        }
        // Retry unsaved rounds every 5 seconds.
        if (now >= retry && !pending.isEmpty()) {
            // The deadline is set before flushing, so a failed retry waits the full 5000 ms; with
            // retry still 0 the first attempt runs on the next tick.
            retry = now + 5000L;
            flush();
        }
    }

    private void observe(class_310 mc, long now) {
        // The account UUID with hyphens removed is the owner key compared on every observe.
        String currentOwner = mc.method_1548().method_44717().toString().replace("-", "");
        if (!owner.equals(currentOwner)) {
            detector.identity(currentOwner, mc.method_53462().name(), now);
            owner = currentOwner;
            finals = deaths = kills = 0;
        }
        if (world != mc.field_1687) {
            world = mc.field_1687;
            // Names from the previous world must not resolve to UUIDs in the new one.
            players.clear();
        }
        String title = "";
        char own = '?';
        List<String> lines = new ArrayList<>();
        // Without a world, player or network handler, the board is read as empty title, no lines
        // and own team '?'.
        if (mc.field_1687 != null && mc.field_1724 != null && mc.method_1562() != null) {
            class_269 board = mc.field_1687.method_8428();
            class_266 objective = board.method_1189(class_8646.field_45157);
            if (objective != null) {
                title = objective.method_1114().getString();
                // Visible sidebar lines, highest score first, as the client renders them.
                board.method_1184(objective).stream().filter(e -> !e.method_55385() && !e.comp_2127().startsWith("#"))
                        .sorted(Comparator.comparingInt(class_9011::comp_2128).reversed()).limit(15)
                        .forEach(e -> lines.add(class_268.method_1142(board.method_1164(e.comp_2127()), e.comp_2129() == null
                                ? class_2561.method_43470(e.comp_2127()) : e.comp_2129()).getString()));
            }
            class_268 team = board.method_1164(mc.field_1724.method_7334().name());
            // The own team char comes from RankedEvidence.prefix of the team prefix text; with no
            // team it stays '?'.
            if (team != null) own = RankedEvidence.prefix(team.method_1144().getString());
            mc.method_1562().method_2880().forEach(info -> players.put(info.method_2966().name(), info.method_2966().id()));
            // The local player is added explicitly after the player list entries, so it is always
            // present while in a world.
            players.put(mc.field_1724.method_7334().name(), mc.field_1724.method_5667());
        }
        // active depends only on whether RoundDetector.bedwars accepts the sidebar title.
        active = RoundDetector.bedwars(title);
        sidebar = List.copyOf(lines);
        // The last flag is true when there is no local player, as well as when method_7325 is
        // true.
        detector.observe(new RoundDetector.Board(mc.field_1687, title, sidebar, own,
                mc.field_1724 == null || mc.field_1724.method_7325()), now);
        detector.players(players);
    }

    /**
     * The board is refreshed first so the detector parses the chat line against the current state.
     */
    public void message(class_310 mc, String text, boolean trackRivals) {
        if (isolated()) return;
        long now = System.currentTimeMillis();
        observe(mc, now);
        RoundData before = detector.current();
        // Round counters before parsing; after detector.message the same RoundData is read again
        // and the difference added. Example: kills 3 before, 4 after gives kills += 1. When no
        // round was current before, nothing is added.
        int k = before == null ? 0 : before.kills, d = before == null ? 0 : before.deaths, f = before == null ? 0 : before.finals;
        KillParser.Kill kill = detector.message(text, now);
        if (before != null) {
            kills += before.kills - k;
            deaths += before.deaths - d;
            finals += before.finals - f;
        }
        if (coach != null && mc.field_1724 != null) coach.message(mc, text, kill);
        // Every parsed kill reaches the combat tracker; rival stats only count kills where the
        // local player is killer or victim.
        if (kill == null || mc.field_1724 == null) return;
        String self = mc.field_1724.method_7334().name();
        combat.kill(kill.victim, kill.killer, self, now);
        if (!trackRivals || kill.killer.isEmpty()) return;
        boolean won = kill.killer.equalsIgnoreCase(self), lost = kill.victim.equalsIgnoreCase(self);
        if (!won && !lost) return;
        String opponent = won ? kill.victim : kill.killer;
        UUID id = players.get(opponent);
        // An opponent missing from the player map gets no Rival record.
        if (id == null) return;
        Rival rival = RivalStore.get().create(id, opponent);
        rival.name = opponent;
        rival.lastSeen = now;
        if (won) {
            rival.kills++;
            if (kill.finalKill) rival.finalKills++;
        } else {
            rival.deaths++;
            if (kill.finalKill) rival.finalDeaths++;
        }
        RivalStore.get().markDirty();
    }

    private boolean enemy(class_310 mc, class_1657 player) {
        // The local player and the network handler must both be present, and the player must have
        // an entry for its UUID in the handler's list.
        return mc.field_1724 != null && player != mc.field_1724 && !player.method_7325() && !mc.field_1724.method_5722(player)
                && mc.method_1562() != null && mc.method_1562().method_2871(player.method_5667()) != null;
    }

    public void click(class_310 mc) {
        if (isolated()) return;
        // A target is set only when the crosshair hit is an enemy player; otherwise coach and
        // tracker get null.
        class_1657 target = mc.field_1765 instanceof class_3966 hit
                && hit.method_17782() instanceof class_1657 opponent && enemy(mc, opponent) ? opponent : null;
        if (coach != null) coach.click(mc, target);
        if (!detector.participating()) return;
        combat.click(target == null ? null : target.method_5667().toString(),
                target == null ? "" : target.method_7334().name(), System.currentTimeMillis());
    }

    public void attack(class_310 mc, class_1297 target) {
        if (isolated()) return;
        // enemy returns false when the local player is null, so the calls on mc.field_1724 below
        // only run with a player present.
        if (!(target instanceof class_1657 opponent) || !enemy(mc, opponent)) return;
        if (coach != null) coach.attack(mc, opponent);
        if (!detector.participating()) return;
        combat.attack(opponent.method_5667().toString(), opponent.method_7334().name(),
                mc.field_1724.method_5739(opponent), mc.field_1724.method_7261(0.0F),
                mc.field_1724.method_6047().method_7964().getString(), System.currentTimeMillis());
    }

    public void damage(class_310 mc, class_8143 packet) {
        if (isolated()) return;
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        class_1297 victim = mc.field_1687.method_8469(packet.comp_1267()), source = packet.method_49071(mc.field_1687).method_5529();

        class_1282 observedDamage = packet.method_49071(mc.field_1687);
        // A hit is confirmed only when the local player is both the source and the direct source
        // of one of the two damage types, against an enemy.
        if (source == mc.field_1724 && victim instanceof class_1657 opponent && enemy(mc, opponent)
                && observedDamage.method_5526() == source
                && (observedDamage.method_49708(class_8111.field_42320)
                || observedDamage.method_49708(class_8111.field_52431))) {
            AscendClient client = AscendClient.get();
            if (client != null && client.utility() != null) {
                client.utility().confirmedHit(mc.field_1724.method_5739(opponent));
            }
        }
        if (coach != null) {
            class_1282 damage = packet.method_49071(mc.field_1687);
            boolean melee = damage.method_5526() == source && (damage.method_49708(class_8111.field_42320)
                    || damage.method_49708(class_8111.field_52431));
            if (victim == mc.field_1724 && source instanceof class_1657 attacker && enemy(mc, attacker) && melee) {
                coach.damage(mc, attacker, false);
            } else if (source == mc.field_1724 && victim instanceof class_1657 attacked && enemy(mc, attacked) && melee) {
                coach.damage(mc, attacked, true);
            } else if (victim == mc.field_1724 && !(source instanceof class_1657)) coach.unknown();
        }
        // Combat damage is recorded only while the detector reports playing, a check other than
        // the participating check used for clicks and attacks.
        if (!detector.playing()) return;
        if (victim == mc.field_1724) {
            if (source instanceof class_1657 attacker && enemy(mc, attacker)) {
                combat.damage(false, attacker.method_5667().toString(), attacker.method_7334().name(),
                        mc.field_1724.method_5739(attacker), false, false, System.currentTimeMillis());
            } else if (!(source instanceof class_1657)) combat.unknownDamage(System.currentTimeMillis());
        } else if (source == mc.field_1724 && victim instanceof class_1657 attacked && enemy(mc, attacked)) {
            combat.damage(true, attacked.method_5667().toString(), attacked.method_7334().name(),
                    mc.field_1724.method_5739(attacked), mc.field_1724.method_5624(), !mc.field_1724.method_24828(),
                    System.currentTimeMillis());
        }
    }

    public void title(String text) {
        if (!isolated()) detector.title(text, System.currentTimeMillis());
    }

    private boolean isolated() {
        AscendClient client = AscendClient.get();
        // && binds tighter than ||, so an active replay isolates on its own, and training isolates
        // only when a client exists and reports it active.
        return ReplaySession.active() || client != null && client.training() != null && client.training().active();
    }

    /**
     * Pending rounds, overflow, owner and session totals are kept across reset.
     */
    public void reset() {
        detector.disconnect(System.currentTimeMillis());
        players.clear();
        world = null;
        active = false;
        sidebar = List.of();
        refresh = 0;
    }

    public void close() {
        reset();
        // The flush after reset gives queued rounds one last write attempt.
        flush();
    }

    public boolean knows(String name) {
        return players.containsKey(name);
    }

    public boolean active() {
        return active;
    }

    public boolean playing() {
        return detector.playing();
    }

    public int kills() {
        return kills;
    }

    public int deaths() {
        return deaths;
    }

    public int finals() {
        return finals;
    }

    public List<String> sidebar() {
        return sidebar;
    }

    public RoundDetector detector() {
        return detector;
    }

    public CombatTracker combat() {
        return combat;
    }

    public MatchStats stats() {
        return stats;
    }

    public String owner() {
        return owner;
    }

    public String status() {
        // Example: 2 pending and 1 overflow append " · 2 Runde(n) ungespeichert · 1 weitere Runden
        // verloren (Speicher voll)".
        return status
                + (pending.isEmpty() ? "" : " · " + pending.size() + " Runde(n) ungespeichert")
                + (overflow == 0 ? "" : " · " + overflow + " weitere Runden verloren (Speicher voll)");
    }
}
