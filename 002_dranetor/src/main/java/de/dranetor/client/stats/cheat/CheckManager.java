/*
 * Watches the other players in the current world using only the positions, rotations, swings,
 * block changes, hurt and velocity packets this client receives, and turns suspicious patterns
 * into local findings. A single shared instance is driven by onTick: it rebuilds state on a world
 * change, decides whether checking is active, refreshes one PlayerData per visible player, runs
 * the movement checks and then resolves the deferred evaluations. Packet callbacks such as
 * onSwing, onVelocity, onHurt, onCrit and onBlockChange feed the same maps between ticks, keyed by
 * entity id or UUID and stamped with the shared tick counter. Hits, crits and placements are
 * queued and judged a few ticks later, so the velocity, swing and rotation packets that follow
 * them have arrived. Every finding goes through violation or hint, which add weight to per-UUID
 * levels and pass threshold crossings to report, which records the alarm and prints a chat line
 * under a cooldown.
 */
package de.dranetor.client.stats.cheat;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.AiCoach;
import de.dranetor.client.stats.BwStatsMod;
import de.dranetor.client.stats.config.ModConfig;
import de.dranetor.client.stats.feature.FlagChecker;
import de.dranetor.client.stats.feature.TabHandler;
import de.dranetor.client.stats.util.Chat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemFood;
import net.minecraft.item.ItemPotion;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

/**
 * Lokale Client-Prüfungen. Ausgewertet werden nur Daten, die der eigene Client tatsächlich empfängt.
 */
public final class CheckManager {
    /**
     * The one shared instance; the constructor is private, so packet code and event registration
     * reach this state through get().
     */
    private static final CheckManager INSTANCE = new CheckManager();

    // ---- Grenzwerte -------------------------------------------------------
    private static final double NOSLOW_SPEED = 0.20;     // b/t beim Benutzen eines Items
    /**
     * OmniSprint needs a 4-tick average above 0.18 b/t, a movement direction more than 125° away
     * from the head yaw, and a head yaw that moved less than 20° over the last 6 ticks, so a
     * player who is turning is not counted.
     */
    private static final double OMNI_SPEED = 0.18;
    private static final double OMNI_ANGLE = 125.0;
    private static final double OMNI_YAW_STABLE = 20.0;
    /**
     * Speed and Timer compare the smaller of two back-to-back 10-tick averages against these
     * limits; 0.45 b/t is 9 blocks per second, and the higher value applies while potion particles
     * are visible.
     */
    private static final double SPEED_LIMIT_POTION = 0.62;
    private static final double SPEED_LIMIT = 0.45;
    /**
     * Sprinting while using an item counts for NoSlow once the 6-tick average passes this, even if
     * it stays under NOSLOW_SPEED.
     */
    private static final double NOSLOW_SPRINT_SPEED = 0.18;
    /**
     * Horizontal velocity below this length does not open a Velocity observation window in
     * onVelocity.
     */
    private static final double VELOCITY_MIN_KB = 0.25;
    private static final int VELOCITY_TICKS = 6;
    /**
     * Bridging also needs BACK_TICKS of backward movement wider than BACK_ANGLE, as counted by
     * pushBack and backTicks.
     */
    private static final double BRIDGE_SPEED = 0.235;  // b/t rueckwaerts beim Bauen
    private static final double BACK_ANGLE = 105.0;
    private static final int BACK_TICKS = 16;
    /**
     * KeepSprint only looks at attackers moving faster than 0.2 b/t before the hit and flags when
     * at least 90% of that speed is kept afterwards.
     */
    private static final double KEEPSPRINT_MIN = 0.2;
    private static final double KEEPSPRINT_RATIO = 0.9;
    private static final double AURA_ANGLE = 100.0;  // Treffer bei Blick weit weg vom Ziel
    /**
     * KillAura angle and Wallhit are only judged when the closest attacker-to-victim reach found
     * around the hit is within 4.5 blocks.
     */
    private static final double AURA_RANGE = 4.50;
    /**
     * Reach above 4.10 blocks is a violation; hits whose minimum reach exceeds 6.0 are not judged
     * for Reach at all.
     */
    private static final double REACH_LIMIT = 4.10;
    private static final double REACH_MAX = 6.0;
    /**
     * Hits with horizontal knockback below 0.15 and vertical below 0.2 are skipped in
     * processPendingHits; Reach also needs at least this much horizontal knockback.
     */
    private static final double KB_MIN = 0.15;
    private static final double KB_DIR = 60.0;  // Knockback muss ungefaehr in Schlagrichtung gehen
    /**
     * A placement with no logged pitch of at least 45° in the surrounding window becomes a
     * Scaffold hint.
     */
    private static final float SCAFFOLD_PITCH = 45.0F;
    private static final double TOWER_RISE = 5.5; // Bloecke Anstieg in 20 Ticks
    /**
     * Observed players whose tab ping exceeds 400 ms are left out of most checks; the same value
     * divided by 25 gives the 16 used to restart the local track.
     */
    private static final int MAX_PING_MS = 400;
    private static final int MIN_OBSERVE = 40;   // Ticks, bevor ein Spieler bewertet wird
    /**
     * Players within 10 blocks of an explosion get their lastExplosionTick set; movement checks
     * then wait 60 ticks.
     */
    private static final double EXPLOSION_RADIUS = 10.0;
    private static final int EXPLOSION_TICKS = 60;
    /**
     * A detected lag phase suppresses checks for 40 ticks, or 20 ticks when it comes from several
     * frozen players.
     */
    private static final int LAG_TICKS = 40;
    /**
     * Three consecutive one-second windows at 20 or more received swing animations produce an
     * Autoclicker hint.
     */
    private static final int AUTOCLICK_CPS = 20;
    /**
     * A crit is flagged when the attacker's height varies by less than 0.20 blocks over the window
     * around the hit.
     */
    private static final double CRIT_FLAT = 0.20;
    /**
     * Bed breaking from farther than 5.6 blocks from the nearest point of the bed box is a BedAura
     * violation.
     */
    private static final double BED_REACH = 5.6;
    /**
     * A Step needs a single-tick rise of 0.9 to 2.6 blocks after two flat ticks.
     */
    private static final double STEP_RISE = 0.9;
    /**
     * Blink needs a jump of 4.5 to 40 blocks after at least 8 frozen ticks in the direction of
     * earlier movement.
     */
    private static final double BLINK_MIN = 4.5;
    private static final double BLINK_MAX = 40.0;
    private static final int BLINK_FREEZE = 8;  // Ticks in Folge angehalten
    /**
     * Head yaw changes above 100° between updates 1 to 4 ticks apart count towards the spin
     * counter.
     */
    private static final float SPIN_DEG = 100.0F;
    /**
     * Timer only applies on ground that stayed flat for 20 ticks, where the limit is lower than
     * Speed's.
     */
    private static final double TIMER_LIMIT = 0.33;
    private static final double TIMER_LIMIT_POTION = 0.45;
    /**
     * Jesus needs a 4-tick average above 0.12 b/t on a water surface for 30 net ticks.
     */
    private static final double JESUS_SPEED = 0.12;
    private static final int JESUS_TICKS = 30;
    /**
     * Falls of at least 5 blocks, or 10 with potion particles, are watched for a hurt packet
     * within 10 ticks of landing.
     */
    private static final double NOFALL_MIN = 5.0;
    private static final double NOFALL_MIN_POTION = 10.0;
    private static final int NOFALL_WAIT = 10;
    /**
     * FastPlace hints when at least 38 of the last 40 ticks held a placement.
     */
    private static final int FASTPLACE_TICKS = 38;
    /**
     * FastBreak flags a break that took less than half the computed minimum, and only for blocks
     * needing at least 8 ticks.
     */
    private static final double FASTBREAK_RATIO = 0.5;
    private static final double FASTBREAK_MIN = 8.0;
    /**
     * AimAssist looks for a target within 4.5 blocks that sweeps at least 2° per tick and a mean
     * aim error under 3.5°.
     */
    private static final double AIM_RANGE = 4.5;
    private static final double AIM_TURN = 2.0;
    private static final double AIM_ERR = 3.5;
    /**
     * Tick of the last tick an ender pearl existed in the world; starting at -1000 means the
     * 60-tick Blink pause is not active at start.
     */
    private int lastPearlTick = -1000;
    /**
     * Soft checks count 1.5 times towards suspicion but cannot raise an alarm alone until the
     * player already has an alarm or enough total suspicion.
     */
    private static final Set<Check> SOFT = EnumSet.of(Check.BLINK, Check.STEP, Check.AUTOCLICKER, Check.FASTPLACE, Check.AIMASSIST, Check.TRIGGERBOT);
    private static final double SUSPICION_W_SOFT = 1.5;
    // ------------------------------------------------------------------------

    // Gesammelte Meldungen je Spieler
    private static final class Alerts {
        /**
         * Display name captured when the entry is created; alertsFor matches on it
         * case-insensitively.
         */
        final String name;

        /**
         * Alarm count per check; only non-tentative reports add to it, so an empty map means the
         * player only has suspicions.
         */
        final Map<Check, Integer> counts = new EnumMap<>(Check.class);

        /**
         * Wall-clock millis of the last chat line per check for alarms; compared with
         * acCooldownSec to throttle repeats.
         */
        final Map<Check, Long> lastShown = new EnumMap<>(Check.class);

        /**
         * Separate cooldown timestamps for tentative reports, so a hint does not hold back a later
         * alarm for the same check.
         */
        final Map<Check, Long> lastHintShown = new EnumMap<>(Check.class);

        /**
         * Set when a hint or a soft violation is reported without confirmation; alertsFor and
         * suspectOnly read it only while counts is empty.
         */
        boolean suspect;

        Alerts(String name) {
            this.name = name;
        }
    }

    // Empfangenes Velocity-Paket mit Tick
    private static final class Vel {
        /**
         * Tick when the velocity packet arrived; processPendingHits accepts it only within 0 to 3
         * ticks after the hurt tick.
         */
        final int tick;

        final double x, y, z;

        Vel(int tick, double x, double y, double z) {
            this.tick = tick;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    // Treffer, auf den noch einige Ticks auf Folgepakete gewartet wird
    private static final class PendingHit {
        /**
         * The id is copied at creation so later code can look it up again and check that the same
         * Entity object still occupies it.
         */
        final int victimId;

        final Entity victim;

        /**
         * True when the local player was hit, so selfTrack is used instead of an observed player's
         * track.
         */
        final boolean self;

        final int tick;

        PendingHit(Entity victim, boolean self, int tick) {
            this.victim = victim;
            this.victimId = victim.func_145782_y();
            this.self = self;
            this.tick = tick;
        }
    }

    /**
     * One PlayerData per entity id of a visible other player; rebuilt in onTick and pruned each
     * tick to the ids seen.
     */
    private final Map<Integer, PlayerData> data = new HashMap<>();
    /**
     * Violation levels per UUID, so a player's levels survive the entity being re-created within
     * the same world; cleared only by resetWorld.
     */
    private final Map<UUID, PlayerData.Vl> vls = new HashMap<>();
    /**
     * Reported alerts per UUID in first-report order, which summary and alertsFor follow; cleared
     * only when a new world object appears.
     */
    private final Map<UUID, Alerts> alerts = new LinkedHashMap<>();
    /**
     * Hurt events waiting 6 ticks for their velocity packet before processPendingHits judges them.
     */
    private final List<PendingHit> pendingHits = new ArrayList<>();
    /**
     * Crit animations waiting 3 ticks so the attacker's following positions are in its history.
     */
    private final List<PendingHit> pendingCrits = new ArrayList<>();

    /**
     * Statistics shown by status or kept for it; all of them are zeroed by resetWorld.
     */
    private int combatHitsObserved;
    private int combatHitsEvaluated;
    private int combatMissingVelocity;
    private int combatAmbiguous;
    private int combatAimSamples;
    private int combatAimWindows;
    private int combatVelocityEvaluated;
    private int combatCpsWindows;
    private int combatHintReports;

    /**
     * Per-tick scratch lists filled in onTick and tickChecks and cleared after use the same tick.
     */
    private final List<PlayerData> blinkCandidates = new ArrayList<>();
    private final List<PlayerData> aimCandidates = new ArrayList<>();
    /**
     * Last velocity packet per entity id, including ids that are not observed players; entries
     * older than 100 ticks are dropped every 200 ticks.
     */
    private final Map<Integer, Vel> velocities = new HashMap<>();
    /**
     * Solid block placements seen since the last tick, at most 256 distinct positions;
     * processPlacements consumes and clears them.
     */
    private final List<BlockPos> placedThisTick = new ArrayList<>();
    /**
     * Tick of each recent placement, capped at 2048 entries; line-of-sight checks treat a block
     * placed less than 60 ticks ago as not blocking.
     */
    private final Map<BlockPos, Integer> recentPlaced = new HashMap<>();
    /**
     * Position history of the local player, so hits on the local player and aim at the local
     * player can use the same Track methods as observed players.
     */
    private final Track selfTrack = new Track();
    /**
     * Scratch arrays of 32 floats that collect calls write into; each use reads them within the
     * same call, so the contents never carry over.
     */
    private final float[] buf = new float[32];
    private final float[] buf2 = new float[32];
    private final float[] pitchBuf = new float[32];
    /**
     * Compared by reference each tick to notice a new world object.
     */
    private WorldClient lastWorld;
    /**
     * Client tick counter used as the time base for every stored tick in this class; it only
     * advances while connected and in END phase.
     */
    private int tick = 0;
    private boolean active = false;
    /**
     * Untranslated German status text; status passes it through Lang.t.
     */
    private String reason = "Noch nicht gestartet";

    /**
     * Incremented from the network thread, hence volatile; read by status.
     */
    volatile long packets; // vom Netz-Thread gezählt
    private int violationsTotal;
    private int alertsTotal;
    private String lastViolation = "–";
    // Testmodus: Verstöße und Hinweise werden zusätzlich geloggt.
    public static boolean testMode;

    /**
     * Checks treat ticks before this as unreliable; -1 means no lag phase is pending.
     */
    private int lagUntil = -1;        // bis hierhin gelten die Daten als ungenau
    /**
     * Starts at -1000 so the 5-tick explosion guard in onHurt is not active for the local player
     * at start.
     */
    private int selfExplosionTick = -1000;
    /**
     * Zero means no previous sample, so the first tick or time update after a reset cannot start a
     * lag phase.
     */
    private long lastTickNanos = 0;
    private long lastTimeUpdateNanos = 0;

    private CheckManager() {
    }

    /**
     * Returns the shared instance; there is no other way to obtain one.
     */
    public static CheckManager get() {
        return INSTANCE;
    }

    /**
     * Attaches the packet listener as soon as a connection opens; onTick attaches it again for
     * each new world.
     */
    @SubscribeEvent
    public void onConnect(FMLNetworkEvent.ClientConnectedToServerEvent event) {
        // Passes the connection's manager object from the event to PacketListener.inject.
        PacketListener.inject(event.manager);
    }

    /**
     * Main driver, called once per client tick after the END-phase filter; everything time-based
     * in this class depends on it running each tick.
     */
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Ticks are counted only at END so each client tick advances the counter exactly once.
        if (event.phase != TickEvent.Phase.END)
            return;
        Minecraft mc = Minecraft.func_71410_x();
        // Without a world, player or network handler nothing can be checked; the state is dropped
        // and lastWorld cleared so the next world goes through the rebuild branch.
        if (mc.field_71441_e == null || mc.field_71439_g == null || mc.func_147114_u() == null) {
            resetWorld();
            lastWorld = null;
            active = false;
            reason = "Nicht mit einer Spielwelt verbunden";
            return;
        }
        // Welt gewechselt -> alles neu aufsetzen
        if (mc.field_71441_e != lastWorld) {
            // A new world object resets all tracking and clears the stored alerts, which the
            // disconnect branch above keeps.
            lastWorld = mc.field_71441_e;
            resetWorld();
            alerts.clear();
            // Paket-Listener an die aktuelle Verbindung hängen
            PacketListener.inject(mc.func_147114_u().func_147298_b());
        }
        // The counter advances before any check runs, so every stamp written during this tick
        // carries the new value.
        tick++;
        // Ein sehr langer Clienttick markiert eine Lag-Phase.
        long now = System.nanoTime();
        // More than 250 ms between ticks, i.e. five normal 50 ms ticks, opens a 40-tick lag phase.
        if (lastTickNanos != 0 && now - lastTickNanos > 250_000_000L)
            lagUntil = tick + LAG_TICKS;
        lastTickNanos = now;
        // When the value func_70092_e gives for the newest track point exceeds 16 (MAX_PING_MS /
        // 25.0), the history is discarded so a respawn or teleport does not blend into one path.
        if (selfTrack.count() > 0 && mc.field_71439_g.func_70092_e(selfTrack.x(0), selfTrack.y(0), selfTrack.z(0)) > MAX_PING_MS / 25.0)
            selfTrack.reset();
        // The local position is recorded even while checking is inactive, so selfTrack has history
        // as soon as checks start.
        selfTrack.add(mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v);

        // Precedence: disabled beats everything; otherwise the Bedwars-only setting applies unless
        // testMode is on; otherwise checks run everywhere.
        if (!ModConfig.anticheatEnabled) {
            active = false;
            reason = "Ausgeschaltet";
        } else if (!testMode && ModConfig.acOnlyInBedwars) {
            if (Bedwars.inGame(mc)) {
                active = true;
                reason = "Aktiv (Bedwars-Runde)";
            } else {
                active = false;
                reason = Bedwars.isBedwars(mc) ? "Wartet auf Rundenstart (Lobby)" : "Wartet: Client-Prüfungen nur in Bedwars";
            }
        } else {
            active = true;
            reason = testMode ? "Testmodus" : "Aktiv (überall)";
        }
        // While inactive, per-player data and pending events are dropped so nothing stale is
        // judged later, but vls and velocities are kept.
        if (!active) {
            data.clear();
            // Auch ausstehende Treffer und Platzierungen verwerfen
            pendingHits.clear();
            pendingCrits.clear();
            placedThisTick.clear();
            return;
        }

        // Any ender pearl in the world marks this tick; Blink is then skipped for 60 ticks because
        // pearl teleports look the same.
        for (Entity e : mc.field_71441_e.field_72996_f) {
            if (e instanceof EntityEnderPearl) {
                lastPearlTick = tick;
                break;
            }
        }
        // Entity ids handled this tick; also guards against the same id appearing twice in the
        // player list.
        Set<Integer> seen = new HashSet<>();
        for (EntityPlayer ep : mc.field_71441_e.field_73010_i) {
            // The local player and any player not of the other-player class are ignored.
            if (ep == mc.field_71439_g || !(ep instanceof EntityOtherPlayerMP))
                continue;
            UUID id = ep.func_146103_bH().getId();
            // Players with no UUID or that TabHandler treats as NPCs are not observed.
            if (id == null || TabHandler.isNpc(id, ep.func_146103_bH().getName()))
                continue;
            EntityOtherPlayerMP p = (EntityOtherPlayerMP) ep;
            if (!seen.add(p.func_145782_y()))
                continue;
            // Bei neuer Entity oder anderer UUID auf derselben ID neue Daten anlegen
            PlayerData d = data.get(p.func_145782_y());
            // A new PlayerData is created when the entity object or UUID at this id changed; vlOf
            // returns the existing levels for the UUID, so they carry over.
            if (d == null || d.entity != p || !d.uuid.equals(id)) {
                d = new PlayerData(p, vlOf(id), tick);
                data.put(p.func_145782_y(), d);
            }
            // History is updated before the exemption test, so exempt players keep a continuous
            // track for use as aim and hit targets.
            d.update(p, tick);
            if (isExempt(mc, p))
                continue;
            // Runs the per-player movement checks and queues the player for the aim and trigger
            // pass below.
            tickChecks(mc, p, d);
            // Blink is decided after all players are updated, so simultaneous freezes can be told
            // apart from a single blinker.
            if (d.teleported)
                blinkCandidates.add(d);
        }
        // Mehrere gleichzeitig eingefrorene Spieler -> es ruckelt der Server
        int frozen = 0;
        // Counts candidates frozen at least BLINK_FREEZE ticks; two or more at once points to the
        // server stalling rather than one player.
        for (PlayerData d : blinkCandidates)
            if (d.tpFreeze >= BLINK_FREEZE)
                frozen++;
        // With two frozen players the lag phase is extended by 20 ticks and no Blink is checked
        // for anyone this tick.
        if (frozen >= 2) {
            lagUntil = Math.max(lagUntil, tick + LAG_TICKS / 2);
            if (testMode)
                BwStatsMod.LOG.info("[Anticheat] Server-Ruckler: " + frozen + " Spieler gleichzeitig eingefroren – kein Blink");
        } else {
            for (PlayerData d : blinkCandidates)
                blinkCheck(d);
        }
        blinkCandidates.clear();
        // Aim und Triggerbot nach dem Aktualisieren aller Spieler auswerten
        for (PlayerData d : aimCandidates) {
            checkAim(mc, d.entity, d);
            checkTrigger(mc, d);
        }
        aimCandidates.clear();
        // Removes data of players not seen this tick; their UUID levels in vls stay.
        data.keySet().retainAll(seen);
        // Placements are resolved before hits and crits, so recentPlaced already holds this tick's
        // blocks for the Wallhit line-of-sight check.
        processPlacements(mc);
        processPendingHits(mc);
        processPendingCrits(mc);
        // Every 200 ticks, velocity packets and placement stamps older than 100 ticks are pruned,
        // so the maps stay bounded.
        if (tick % 200 == 0) {
            velocities.values().removeIf(v -> tick - v.tick > 100);
            recentPlaced.values().removeIf(t -> tick - t > 100);
        }
    }

    /**
     * Drops all per-world tracking; alerts, testVio, violationsTotal, alertsTotal, lastViolation
     * and packets are kept.
     */
    private void resetWorld() {
        data.clear();
        vls.clear();
        pendingHits.clear();
        velocities.clear();
        pendingCrits.clear();
        // The combat statistics restart with each world.
        combatAmbiguous = combatMissingVelocity = combatHitsEvaluated = combatHitsObserved = 0;
        combatCpsWindows = combatVelocityEvaluated = 0;
        combatAimWindows = combatAimSamples = combatHintReports = 0;
        placedThisTick.clear();
        selfTrack.reset();
        pingPeaks.clear();
        recentPlaced.clear();
        blinkCandidates.clear();
        aimCandidates.clear();
        // Lag, explosion and pearl markers go back to their start values so old ticks cannot
        // suppress checks after the counter continues.
        lagUntil = -1;
        selfExplosionTick = -1000;
        lastPearlTick = -1000;
        lastTickNanos = 0;
        lastTimeUpdateNanos = 0;
    }

    /**
     * Returns the stored levels for the UUID, creating and storing a new one stamped with the
     * current tick when missing.
     */
    private PlayerData.Vl vlOf(UUID id) {
        PlayerData.Vl v = vls.get(id);
        if (v == null) {
            v = new PlayerData.Vl(tick);
            vls.put(id, v);
        }
        return v;
    }

    /**
     * Exempt when any of the five entity conditions holds, when the tab list has no entry for the
     * UUID, or when that entry's game type is creative or spectator.
     */
    private static boolean isExempt(Minecraft mc, EntityOtherPlayerMP p) {
        if (p.field_70154_o != null || p.func_70608_bn() || p.field_70128_L || p.func_110143_aJ() <= 0 || p.func_82150_aj())
            return true;
        NetworkPlayerInfo info = mc.func_147114_u().func_175102_a(p.func_110124_au());
        // A player with no tab entry is exempt, so entities not in the tab list never produce
        // findings.
        if (info == null)
            return true;
        WorldSettings.GameType g = info.func_178848_b();
        return g == WorldSettings.GameType.CREATIVE || g == WorldSettings.GameType.SPECTATOR;
    }

    // Höchster Ping der letzten PING_PEAK_TICKS Ticks, damit kurze Einbrüche nicht als niedriger Ping gelten
    private int pingMs(Minecraft mc, UUID id) {
        NetworkPlayerInfo info = mc.func_147114_u().func_175102_a(id);
        // A missing tab entry reads as 0, which then returns any still-valid peak.
        int now = info == null ? 0 : info.func_178853_c();
        int[] peak = pingPeaks.get(id);
        // Spitzenwerte gelten nur begrenzt lange.
        if (peak != null && now < peak[0] && tick - peak[1] <= 600)
            return peak[0];
        // Equal or higher readings, and expired peaks, replace the entry with the current value
        // and tick.
        pingPeaks.put(id, new int[]{now, tick});
        return now;
    }

    /**
     * Peak ping and the tick it was stored, per UUID; cleared by resetWorld.
     */
    private final Map<UUID, int[]> pingPeaks = new HashMap<>();

    private static final int PING_PEAK_TICKS = 600;

    /**
     * True until the tick counter reaches lagUntil; -1 never blocks.
     */
    private boolean lagging() {
        return tick < lagUntil;
    }

    /**
     * Per-tick movement checks for one non-exempt player, plus queuing for aim and trigger and the
     * Velocity follow-up; each check has its own gate on top of moveOk.
     */
    private void tickChecks(Minecraft mc, EntityOtherPlayerMP p, PlayerData d) {
        // Movement is judged only outside lag, after 40 ticks of observation, 20 ticks after a
        // teleport, 60 ticks after an explosion, at ping up to 400 ms and after the choppy period.
        boolean moveOk = !lagging() && tick - d.firstTick >= MIN_OBSERVE && tick - d.lastTeleportTick >= 20 && tick - d.lastExplosionTick >= EXPLOSION_TICKS && pingMs(mc, d.uuid) <= MAX_PING_MS && tick >= d.choppyUntil;
        // Players in water or inside a cobweb-type material box follow other physics, so movement
        // checks are switched off.
        if (p.func_70090_H() || mc.field_71441_e.func_72875_a(p.func_174813_aQ(), Material.field_151569_G))
            moveOk = false; // Wasser/Netz: eigene Physik
        // Knockback ueberdeckt die Bewegungs-Physik.
        boolean pushed = d.recentlyPushed(tick, 20);

        // Step: in einem Tick um mindestens STEP_RISE gestiegen, davor flach.
        if (on(Check.STEP) && moveOk && !pushed && d.moved && d.moveGap <= 2 && d.history() >= 4 && !hasPotionParticles(p) && !p.func_70617_f_() && !p.func_70090_H() && !p.func_180799_ab()) {
            // Rise between the last two samples; history of at least 4 is required so indexes 0 to
            // 3 exist.
            double rise = d.y(0) - d.y(1);
            // Example: heights 64.0, 64.0, 64.0 then 65.0 give a rise of 1.0 after two flat steps
            // and a violation; a rise above 2.6 is left to other checks.
            if (rise >= STEP_RISE && rise <= 2.6 && Math.abs(d.y(1) - d.y(2)) < 0.01 && Math.abs(d.y(2) - d.y(3)) < 0.01)
                violation(d, Check.STEP, 1.0, String.format(Locale.ROOT, "+%.2f Bl.", rise));
        }

        // NoSlow: zu schnell am Boden beim Benutzen eines Items oder Sprint dabei.
        double noSlowSpeed = d.avgSpeed(6);
        // Sprinting counts after 5 use ticks, while the main NoSlow gate below needs 8.
        boolean sprintUse = d.usingTicks > 5 && p.func_70051_ag() && noSlowSpeed > NOSLOW_SPRINT_SPEED;
        // Only on ground, after 8 use ticks and without recent knockback.
        if (on(Check.NOSLOW) && moveOk && d.usingTicks >= 8 && p.field_70122_E && !pushed && (noSlowSpeed > NOSLOW_SPEED || sprintUse)) {
            // The counter grows on qualifying ticks and shrinks by one otherwise, so a violation
            // needs 16 net qualifying ticks; it is reset after firing.
            if (++d.noSlowTicks >= 16) {
                d.noSlowTicks = 0;
                // Sprinting while using weighs a fixed 1.5; otherwise AcMath.weight derives the
                // weight from the speed and the limit.
                violation(d, Check.NOSLOW, sprintUse ? 1.5 : AcMath.weight(noSlowSpeed, NOSLOW_SPEED), bpt(noSlowSpeed) + (sprintUse ? ", sprintet" : ""));
            }
        } else if (d.noSlowTicks > 0)
            d.noSlowTicks--;

        // OmniSprint: Sprint mit Bewegung weit abseits der Blickrichtung bei stabilem Blick.
        double moveYaw = d.moveYaw(4);
        // The current head yaw is compared with the movement yaw of the last 4 ticks.
        float headYaw = p.field_70759_as;
        // With no movement direction the angle counts as 0, so nothing can pass the threshold.
        double omniAngle = Double.isNaN(moveYaw) ? 0 : AcMath.yawDiff(moveYaw, headYaw);
        if (on(Check.OMNISPRINT) && moveOk && p.func_70051_ag() && p.field_70122_E && !pushed && !Double.isNaN(moveYaw) && d.avgSpeed(4) > OMNI_SPEED && omniAngle > OMNI_ANGLE && yawSpread(d, headYaw, tick - 6) < OMNI_YAW_STABLE) {
            // Same net counter pattern as NoSlow, here 15 net ticks.
            if (++d.omniTicks >= 15) {
                d.omniTicks = 0;
                violation(d, Check.OMNISPRINT, AcMath.weight(omniAngle, OMNI_ANGLE), deg(omniAngle));
            }
        } else if (d.omniTicks > 0)
            d.omniTicks--;

        // Speed: Eis verlängert den Schwung, daher danach eine Zeit lang nicht prüfen.
        boolean longPushed = d.recentlyPushed(tick, 40);
        // Standing on either of the two listed materials refreshes the ice stamp; Speed and Timer
        // wait 20 ticks after it.
        if (onIce(mc, d))
            d.lastIceTick = tick;
        boolean iceMomentum = tick - d.lastIceTick <= 20;
        // Speed needs more than 20 samples, no knockback for 40 ticks, no ice momentum, and no
        // recent flag within the 20-tick cooldown.
        if (on(Check.SPEED) && moveOk && !longPushed && !iceMomentum && !p.func_82150_aj() && tick >= d.speedCooldownUntil && d.history() > 20) {
            // Taking the smaller of ticks 0-10 and 10-20 means both halves must be fast. Example:
            // 0.50 and 0.30 give 0.30, below 0.45, so no flag.
            double s = Math.min(d.pos.avgSpeed(0, 10), d.pos.avgSpeed(10, 20));
            double limit = hasPotionParticles(p) ? SPEED_LIMIT_POTION : SPEED_LIMIT;
            if (s > limit) {
                violation(d, Check.SPEED, AcMath.weight(s, limit), bpt(s));
                // At most one Speed violation per second per player.
                d.speedCooldownUntil = tick + 20;
            }
        }

        // Timer: zu schnell über 20 Ticks auf flachem Boden.
        if (on(Check.TIMER) && moveOk && !longPushed && tick >= d.timerCooldownUntil && d.history() > 20 && p.field_70122_E && flatFor(d, 20) && !iceMomentum) {
            // Same two-window minimum as Speed, but only after 20 flat ticks on ground.
            double s = Math.min(d.pos.avgSpeed(0, 10), d.pos.avgSpeed(10, 20));
            double limit = hasPotionParticles(p) ? TIMER_LIMIT_POTION : TIMER_LIMIT;
            if (s > limit) {
                violation(d, Check.TIMER, AcMath.weight(s, limit), bpt(s) + " am Boden");
                d.timerCooldownUntil = tick + 20;
            }
        }

        // Jesus: dauerhaft genau auf einer Wasseroberflaeche bei Bewegung.
        if (on(Check.JESUS) && !lagging() && tick - d.firstTick >= MIN_OBSERVE && !longPushed && d.history() > 10) {
            // Jesus is gated on lag, observation time and knockback but not on moveOk, so it also
            // runs where water disables the other movement checks.
            if (onWaterSurface(mc, p, d) && d.avgSpeed(4) > JESUS_SPEED && flatFor(d, 10)) {
                // Another net counter; 30 net ticks on the surface fire once and restart.
                if (++d.jesusTicks >= JESUS_TICKS) {
                    d.jesusTicks = 0;
                    violation(d, Check.JESUS, 1.0, bpt(d.avgSpeed(10)) + " auf Wasser");
                }
            } else if (d.jesusTicks > 0)
                d.jesusTicks--;
        }

        // NoFall: nach hohem Fall kein Schaden.
        checkNoFall(mc, p, d);

        // Every non-exempt player that reached this point gets the aim and trigger pass in onTick.
        aimCandidates.add(d);

        // Fly: 40 Ticks ohne Bodennähe, kaum gesunken, aber bewegt.
        if (on(Check.FLY) && moveOk && !longPushed && !p.func_82150_aj() && !d.teleported && chunkLoaded(mc, p)) {
            // Touching or nearly touching ground, liquid, ladder or web restarts the airborne
            // window.
            if (nearGround(mc, p))
                resetAir(d);
            else {
                // Path length is summed as 3D distance between consecutive samples, starting from
                // the second airborne tick.
                if (d.airTicks > 0 && d.history() > 1) {
                    double dx = d.x(0) - d.x(1), dy = d.y(0) - d.y(1), dz = d.z(0) - d.z(1);
                    d.airPath += Math.sqrt(dx * dx + dy * dy + dz * dz);
                }
                // Largest gap between position updates during the flight; flights with long gaps
                // are not judged.
                if (d.moved)
                    d.airMaxGap = Math.max(d.airMaxGap, d.moveGap);
                // After 40 airborne ticks the window is judged and restarted either way.
                if (++d.airTicks >= 40) {
                    // Positive drop means the player went down. Example: start 70.0, now 69.6
                    // gives 0.4; with a path of 3.0 blocks and no update gap over 8 ticks this is
                    // a Fly violation.
                    double drop = d.airStartY - d.y(0);
                    if (drop <= 0.5 && d.airPath >= 2.0 && d.airMaxGap <= 8)
                        violation(d, Check.FLY, 1.0, String.format(Locale.ROOT, "%.0f Ticks, %+.1f Bl.", 40.0, -drop));
                    resetAir(d);
                }
            }
        } else
            resetAir(d);

        // Scaffold: beim Platzieren kein nach unten gerichteter Blick sichtbar.
        if (d.pendingScaffoldTick >= 0 && tick >= d.pendingScaffoldTick) {
            // The check is one-shot per scheduled placement; processPlacements only schedules a
            // new one while none is pending.
            d.pendingScaffoldTick = -1;
            // The pitch log must have an entry no older than 6 ticks before the placement,
            // otherwise there is no evidence either way.
            if (on(Check.SCAFFOLD) && !lagging() && tick >= d.choppyUntil && d.pitchLog.latestTick() >= d.scaffoldPlaceTick - 6) {
                float maxPitch = -90.0F;
                // Collects pitches from 6 ticks before to 3 ticks after the placement into buf;
                // the highest one is taken.
                int n = d.pitchLog.collect(d.scaffoldPlaceTick - 6, d.scaffoldPlaceTick + 3, buf);
                for (int i = 0; i < n; i++)
                    maxPitch = Math.max(maxPitch, buf[i]);
                // Nach oben gerichteter Blick wiegt schwerer als ein flacher.
                if (n > 0 && maxPitch < SCAFFOLD_PITCH)
                    hint(d, Check.SCAFFOLD, maxPitch < 0 ? 0.75 : 0.5, "kein passender Blick beim Bauen sichtbar (" + deg(maxPitch) + "; Verdacht)");
            }
        }

        // Tower: schnelles senkrechtes Hochbauen.
        if (on(Check.SCAFFOLD) && moveOk && !longPushed && !hasPotionParticles(p) && tick >= d.towerCooldownUntil && d.history() > 20 && d.placementsSince(tick - 20) >= 3) {
            // Rise over the last 20 samples, i.e. blocks per second. Example: 64.0 to 70.0 is 6.0,
            // above 5.5 with at least 3 placements, so a Tower violation.
            double rise = d.y(0) - d.y(20);
            if (rise > TOWER_RISE) {
                violation(d, Check.SCAFFOLD, AcMath.weight(rise, TOWER_RISE), String.format(Locale.ROOT, "Tower %.1f Bl./s", rise));
                d.towerCooldownUntil = tick + 20;
            }
        }

        // Bridging: rückwärts laufen und dabei Blöcke setzen.
        double moveNow = d.moveYaw(2);
        // Each tick records whether the player moved at least 0.08 b/t more than 105° away from
        // the head yaw; backTicks reads these records.
        d.pushBack(!Double.isNaN(moveNow) && d.avgSpeed(2) > 0.08 && AcMath.yawDiff(moveNow, p.field_70759_as) > BACK_ANGLE);
        // Bridging needs 4 placements in 20 ticks and 16 backward ticks, with the 20-tick cooldown
        // passed.
        if (on(Check.SCAFFOLD) && moveOk && !longPushed && !hasPotionParticles(p) && tick >= d.bridgeCooldownUntil && d.history() > 20 && d.placementsSince(tick - 20) >= 4 && d.backTicks() >= BACK_TICKS) {
            ItemStack held = p.func_70694_bm();
            double bridge = d.avgSpeed(10);
            boolean blocks = held != null && held.func_77973_b() instanceof ItemBlock;
            // Height change over 10 ticks under one block counts as level bridging.
            boolean level = Math.abs(d.y(0) - d.y(10)) < 1;
            // Fast level backward bridging while holding blocks is weighted by speed; otherwise
            // sprinting backwards above 0.15 b/t while holding blocks counts with weight 1.
            if (blocks && level && bridge > BRIDGE_SPEED) {
                violation(d, Check.SCAFFOLD, AcMath.weight(bridge, BRIDGE_SPEED), String.format(Locale.ROOT, "rückwärts %.1f Bl./s", bridge * 20));
                d.bridgeCooldownUntil = tick + 20;
            } else if (blocks && p.func_70051_ag() && bridge > 0.15) {
                violation(d, Check.SCAFFOLD, 1.0, "Sprint rückwärts beim Bauen");
                d.bridgeCooldownUntil = tick + 20;
            }
        }

        // Platzierungen ohne empfangene Armanimation im Umkreis von 6 Ticks.
        while (!d.swingPending.isEmpty() && tick - d.swingPending.peekFirst() >= 6) {
            // Each placement waits 6 ticks, then records whether no swing was received from 6
            // ticks before to 6 ticks after it.
            int placed = d.swingPending.pollFirst();
            d.addSwingResult(!d.swings.between(placed - 6, placed + 6));
        }
        // Both values from unswungStats must reach 8 before a hint; the stats are then cleared.
        int[] us = d.unswungStats();
        if (on(Check.SCAFFOLD) && !lagging() && us[1] >= 8 && us[0] >= 8) {
            hint(d, Check.SCAFFOLD, 1.0, us[0] + "/" + us[1] + " Blöcke ohne sichtbare Animation (Verdacht)");
            d.resetSwingStats();
        }

        // Velocity runs on every tick for the player, independent of moveOk, because it keeps its
        // own window and gates.
        checkVelocity(mc, p, d);
    }

    /**
     * Restarts the airborne window from the current height; with no history the start height is 0.
     */
    private static void resetAir(PlayerData d) {
        d.airTicks = 0;
        d.airStartY = d.history() > 0 ? d.y(0) : 0;
        d.airPath = 0;
        d.airMaxGap = 0;
    }

    /**
     * Looks at samples 0 to n, fewer if history is shorter. With no history the loop does nothing
     * and the negative difference returns true, so callers check history first.
     */
    private static boolean flatFor(PlayerData d, int n) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i <= n && i < d.history(); i++) {
            min = Math.min(min, d.y(i));
            max = Math.max(max, d.y(i));
        }
        return max - min < 0.01;
    }

    private static boolean onIce(Minecraft mc, PlayerData d) {
        // Reads the block half a block below the feet.
        BlockPos below = new BlockPos(d.x(0), d.y(0) - 0.5, d.z(0));
        Material m = mc.field_71441_e.func_180495_p(below).func_177230_c().func_149688_o();
        return m == Material.field_151588_w || m == Material.field_151598_x;
    }

    /**
     * Surface means liquid 0.2 below the feet, no liquid 0.1 above them, no collision boxes within
     * 0.6 blocks around the feet and no func_70617_f_ state.
     */
    private static boolean onWaterSurface(Minecraft mc, EntityOtherPlayerMP p, PlayerData d) {
        Block under = mc.field_71441_e.func_180495_p(new BlockPos(d.x(0), d.y(0) - 0.2, d.z(0))).func_177230_c();
        if (!under.func_149688_o().func_76224_d())
            return false;
        if (mc.field_71441_e.func_180495_p(new BlockPos(d.x(0), d.y(0) + 0.1, d.z(0))).func_177230_c().func_149688_o().func_76224_d())
            return false;
        // Keine festen Blöcke um die Füße
        AxisAlignedBB feet = new AxisAlignedBB(d.x(0) - 0.6, d.y(0) - 0.6, d.z(0) - 0.6, d.x(0) + 0.6, d.y(0) + 0.1, d.z(0) + 0.6);
        return mc.field_71441_e.func_72945_a(p, feet).isEmpty() && !p.func_70617_f_();
    }

    private void checkNoFall(Minecraft mc, EntityOtherPlayerMP p, PlayerData d) {
        // Fall tracking needs two samples and no teleport this tick; otherwise both the peak and
        // any pending landing are discarded.
        boolean ok = !d.teleported && d.history() >= 2;
        if (!ok) {
            d.fallPeakY = Double.NaN;
            d.landTick = -1;
            return;
        }
        // While airborne the highest height seen becomes the fall peak.
        if (!nearGround(mc, p)) {
            if (Double.isNaN(d.fallPeakY) || d.y(0) > d.fallPeakY)
                d.fallPeakY = d.y(0);
        } else if (!Double.isNaN(d.fallPeakY)) {
            // On landing the fall height is measured once and the peak is cleared for the next
            // fall.
            double fall = d.fallPeakY - d.y(0);
            d.fallPeakY = Double.NaN;
            // A landing is recorded only if none is pending, there was no hurt in the last 20
            // ticks, the player is observed long enough and not teleported recently.
            if (fall >= (hasPotionParticles(p) ? NOFALL_MIN_POTION : NOFALL_MIN) && d.landTick < 0
                    && !softLanding(mc, p) // Flüssigkeit/Leiter/Netz/Schleim/Heu
                    && tick - d.lastHurtTick > 20 && tick - d.firstTick >= MIN_OBSERVE
                    && tick - d.lastTeleportTick > 20)
            {
                d.landTick = tick;
                d.landFall = fall;
            }
        }
        // Waits 10 ticks after landing so a late hurt packet can arrive. Example: landing at tick
        // 500 is judged at 510 and flags if the last hurt was before tick 498.
        if (d.landTick >= 0 && tick - d.landTick >= NOFALL_WAIT) {
            int landed = d.landTick;
            d.landTick = -1;
            // Kein Schadenspaket seit kurz vor der Landung
            if (on(Check.NOFALL) && d.lastHurtTick < landed - 2 && !lagging()) {
                violation(d, Check.NOFALL, 1.0, String.format(Locale.ROOT, "%.1f Bl. gefallen, kein Schaden", d.landFall));
            }
        }
    }

    // Landung, die Fallschaden verhindert oder mindert
    private static boolean softLanding(Minecraft mc, EntityOtherPlayerMP p) {
        // Checks a box 0.3 wider on each side and one block deeper than the hitbox for liquid and
        // the cobweb-type material.
        AxisAlignedBB under = p.func_174813_aQ().func_72314_b(0.3, 0, 0.3).func_72321_a(0, -1.0, 0);
        if (mc.field_71441_e.func_72953_d(under) || p.func_70617_f_() || mc.field_71441_e.func_72875_a(under, Material.field_151569_G))
            return true;
        // Also accepts the two listed blocks half a block below the player.
        Block b = mc.field_71441_e.func_180495_p(new BlockPos(p.field_70165_t, p.field_70163_u - 0.5, p.field_70161_v)).func_177230_c();
        return b == Blocks.field_180399_cE || b == Blocks.field_150407_cf; // Schleim, Heu
    }

    // AimAssist: Blick bleibt über viele frische Updates sehr nah an einem sich bewegenden Ziel.
    private void checkAim(Minecraft mc, EntityOtherPlayerMP p, PlayerData d) {
        // AimAssist needs a sword, 12 samples, a head yaw log, no choppy or teleport period, ping
        // within limit, no block breaking for 20 ticks and a swing in the last 20 ticks; otherwise
        // the window is cleared.
        ItemStack held = p.func_70694_bm();
        if (!on(Check.AIMASSIST) || lagging() || held == null || !(held.func_77973_b() instanceof ItemSword) || d.history() < 12 || d.yawLog.isEmpty() || tick < d.choppyUntil || tick - d.lastTeleportTick < 20 || pingMs(mc, d.uuid) > MAX_PING_MS || tick - d.lastBreakTick < 20 || !d.swings.between(tick - 20, tick)) {
            d.aimWindow.reset();
            return;
        }

        // Körper-Yaw bevorzugen, sonst Kopf-Yaw; nur frische Updates zählen
        PlayerData.RotLog rotations = d.bodyYawLog.isEmpty() ? d.yawLog : d.bodyYawLog;
        // Only rotations received in the last tick are sampled, so repeated old values cannot fill
        // the window.
        if (tick - rotations.latestTick() > 1) {
            d.aimWindow.reset();
            return;
        }

        // Nächstes Ziel innerhalb von AIM_RANGE suchen
        Track best = null;
        EntityPlayer target = null;
        // Start at the squared range, 4.5² = 20.25; only closer candidates replace it.
        double bestDist = AIM_RANGE * AIM_RANGE;
        // Der lokale Spieler als mögliches Ziel über die eigene Positionshistorie
        if (selfTrack.count() > 3 && !Bedwars.isTeammate(mc, d.entity)) {
            double dx = selfTrack.x(0) - d.x(0), dz = selfTrack.z(0) - d.z(0);
            if (dx * dx + dz * dz < bestDist) {
                bestDist = dx * dx + dz * dz;
                best = selfTrack;
                target = mc.field_71439_g;
            }
        }
        // Other observed players are candidates unless they lack history, are exempt, match
        // func_142014_c with the observer, or are in a choppy or teleport period.
        for (PlayerData o : data.values()) {
            if (o == d || o.history() < 12 || isExempt(mc, o.entity) || o.entity.func_142014_c(p) || tick < o.choppyUntil || tick - o.lastTeleportTick < 20)
                continue;
            double dx = o.x(0) - d.x(0), dz = o.z(0) - d.z(0);
            if (dx * dx + dz * dz < bestDist) {
                bestDist = dx * dx + dz * dz;
                best = o.pos;
                target = o.entity;
            }
        }
        // Targets closer than 1.5 blocks horizontally are dropped because small moves swing the
        // direction too much; the observer must also pass func_70685_l for the target.
        if (best == null || bestDist < 1.5 * 1.5 || target == null || !p.func_70685_l(target)) {
            d.aimWindow.reset();
            return;
        }
        // The observer's current position is the origin for every direction below.
        double ax = d.x(0), az = d.z(0);
        // Nur wenn das Ziel sich seitlich genug bewegt
        double turn = AcMath.yawDiff(AcMath.yawTo(best.x(0) - ax, best.z(0) - az), AcMath.yawTo(best.x(2) - ax, best.z(2) - az)) / 2;
        // A target that barely moves sideways is skipped without clearing the window, so collected
        // samples stay.
        if (turn < AIM_TURN) {
            return;
        }

        // aimWindow.prepare decides from target id and rotation tick whether this tick may add a
        // sample.
        if (!d.aimWindow.prepare(target.func_145782_y(), tick, rotations.latestTick()))
            return;
        // The newest rotation from the last two ticks is compared with the target positions.
        int bodies = rotations.collect(tick - 1, tick, buf2);
        if (bodies == 0)
            return;
        float yaw = buf2[0];

        double min = Double.MAX_VALUE;
        // Zu Fensterbeginn prüfen, ob das Ziellog wiederholte Positionen enthält; dann geglättet vergleichen
        if (d.aimWindow.empty()) {
            // At the start of a window, identical consecutive target positions switch to averaging
            // three samples, so repeated updates do not create fake steps.
            d.aimSmoothed = false;
            for (int n = 0; n < Math.min(3, best.count() - 1); n++)
                if (Math.abs(best.x(n) - best.x(n + 1)) + Math.abs(best.z(n) - best.z(n + 1)) < 0.00001)
                    d.aimSmoothed = true;
        }
        // Computes the yaw error against the target position 0 to 7 ticks back, clamped to the
        // track length, covering the delay between target movement and the observer's view.
        for (int j = 0; j < 8; j++) {
            int k = Math.min(best.count() - 1, j);
            int k1 = Math.min(best.count() - 1, k + 1), k2 = Math.min(best.count() - 1, k + 2);
            // With smoothing, positions k, k+1 and k+2 are averaged; at the end of the track the
            // clamp repeats the last sample.
            double tx = d.aimSmoothed ? (best.x(k) + best.x(k1) + best.x(k2)) / 3 : best.x(k);
            double tz = d.aimSmoothed ? (best.z(k) + best.z(k1) + best.z(k2)) / 3 : best.z(k);
            aimBuf[j] = AcMath.yawDiff(yaw, AcMath.yawTo(tx - ax, tz - az));
            min = Math.min(min, aimBuf[j]);
        }
        // Blick weit weg von jeder Zielposition: Fenster verwerfen
        if (min > 30.0) {
            // No match within 30° means the observer is looking elsewhere, so the window is
            // discarded.
            d.aimWindow.reset();
            return;
        }
        // sample returns NaN until the window is full, then the mean error; NaN fails the
        // comparison below, so hints start only with full windows.
        double mean = d.aimWindow.sample(aimBuf);
        combatAimSamples++;
        if (!Double.isNaN(mean))
            combatAimWindows++;
        if (testMode && !Double.isNaN(mean))
            BwStatsMod.LOG.info("[Anticheat] Aim " + d.name + String.format(Locale.ROOT, " Ø %.2f°", mean) + (d.aimSmoothed ? " interpoliert" : " direkt"));
        // Example: a full window averaging 2.8° is under 3.5° and adds a hint weighted 2.0.
        if (mean < AIM_ERR) {
            hint(d, Check.AIMASSIST, 2.0, String.format(Locale.ROOT, "Ø %.1f° neben demselben Ziel über 60 frische Blickupdates", mean));
        }
    }

    // Triggerbot statistisch: Schlag fast sofort, sobald der Blick auf einem Spieler liegt.
    private void checkTrigger(Minecraft mc, PlayerData d) {
        // Triggerbot needs a sword, ping between 1 and 150 ms, no lag, teleport, break or choppy
        // period, and fresh yaw and pitch from the last 2 ticks.
        ItemStack held = d.entity.func_70694_bm();
        int ping = pingMs(mc, d.uuid);
        // The last two collect calls also fill buf and buf2, which the next lines read.
        boolean ready = on(Check.TRIGGERBOT) && !lagging() && tick >= d.choppyUntil && tick - d.firstTick >= MIN_OBSERVE && tick - d.lastTeleportTick >= 20 && tick - d.lastBreakTick >= 20 && ping > 0 && ping <= 150 && held != null && held.func_77973_b() instanceof ItemSword && !isExempt(mc, d.entity) && d.yawLog.collect(tick - 2, tick, buf) != 0 && d.pitchLog.collect(tick - 2, tick, buf2) != 0;
        if (!ready) {
            d.trigger.reset();
            return;
        }
        // The first collected yaw and pitch give the view direction.
        float yaw = buf[0], pitch = buf2[0];
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
        Vec3 from = new Vec3(d.x(0), d.y(0) + d.entity.func_70047_e(), d.z(0));
        // A ray of 3.1 blocks from the eyes along yaw and pitch. Example: yaw 0 and pitch 0 give
        // the end point 3.1 blocks along +z.
        Vec3 to = from.func_72441_c(-Math.sin(yr) * Math.cos(pr) * 3.1, -Math.sin(pr) * 3.1, Math.cos(yr) * Math.cos(pr) * 3.1);
        MovingObjectPosition wall = mc.field_71441_e.func_147447_a(from, to, false, true, false);
        // A block hit shortens the ray to the wall, so players behind it do not count as aimed at.
        double limit = wall == null ? 3.1 : from.func_72438_d(wall.field_72307_f);
        boolean aimed = false;
        for (Object w : mc.field_71441_e.field_73010_i) {
            EntityPlayer o = (EntityPlayer) w;

            // Players farther than 4 blocks (16 squared), dead, func_82150_aj, func_175149_v or
            // matching func_142014_c are skipped.
            if (o == d.entity || o.field_70128_L || o.func_82150_aj() || o.func_175149_v() || o.func_142014_c(d.entity) || o.func_70068_e(d.entity) > 16.0)
                continue;
            // Hitboxes grow by 0.05 on each side before intersecting the ray.
            MovingObjectPosition hit = o.func_174813_aQ().func_72314_b(0.05, 0.05, 0.05).func_72327_a(from, to);
            if (hit != null && from.func_72438_d(hit.field_72307_f) < limit) {
                aimed = true;
                break;
            }
        }
        // trigger.tick combines the aim state with earlier swing stamps and reports when its
        // statistic is reached.
        if (d.trigger.tick(tick, aimed)) {
            violation(d, Check.TRIGGERBOT, 2.0, "23/24 Zielwechsel: sofortiger Schlag (statistischer Verdacht)");
        }
    }

    /**
     * Yaw errors for the 8 target positions of the current aim sample.
     */
    private final double[] aimBuf = new double[8];

    /**
     * Largest yaw difference between the current head yaw and any head yaw logged from fromTick to
     * now; 0 when nothing is logged.
     */
    private float yawSpread(PlayerData d, float current, int fromTick) {
        int n = d.yawLog.collect(fromTick, tick, buf2);
        float max = 0;
        for (int i = 0; i < n; i++)
            max = (float) Math.max(max, AcMath.yawDiff(buf2[i], current));
        return max;
    }

    /**
     * A non-zero value in data watcher slot 7 counts as potion particles; a RuntimeException from
     * the read counts as none.
     */
    private static boolean hasPotionParticles(EntityOtherPlayerMP p) {
        try {
            return p.func_70096_w().func_75679_c(7) != 0; // Trankpartikel-Farbe aus den Entity-Daten
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Fly is skipped unless the chunk at the player exists and passes both chunk tests.
     */
    private static boolean chunkLoaded(Minecraft mc, Entity e) {
        Chunk c = mc.field_71441_e.func_175726_f(new BlockPos(e));
        return c != null && c.func_177410_o() && !c.func_76621_g();
    }

    // Boden unter den Füßen, Flüssigkeit, Leiter oder Netz in der Nähe.
    private static boolean nearGround(Minecraft mc, EntityOtherPlayerMP p) {
        // Collision boxes within 0.3 blocks sideways and 0.8 below the hitbox count as ground.
        AxisAlignedBB box = p.func_174813_aQ().func_72314_b(0.3, 0, 0.3).func_72321_a(0, -0.8, 0);
        if (!mc.field_71441_e.func_72945_a(p, box).isEmpty())
            return true;
        // The liquid test uses the ground box widened by 0.5 vertically; ladder and cobweb-type
        // material also count.
        return mc.field_71441_e.func_72953_d(box.func_72314_b(0, 0.5, 0)) || p.func_70617_f_() || mc.field_71441_e.func_72875_a(box, Material.field_151569_G);
    }

    // --- Einstiegspunkte für Tests ---
    public void debugSwing(int entityId) {
        // The debug entry points call the same handlers as the packet listener, so tests follow
        // the live path.
        onSwing(entityId);
    }

    public void debugBlockChange(BlockPos pos, IBlockState newState) {
        onBlockChange(pos, newState);
    }

    public void debugHit(Entity victim, double vx, double vy, double vz) {
        // Hurt then velocity in the same tick: the queued hit finds a velocity stamped with its
        // own tick once processPendingHits gets to it 6 ticks later.
        onHurt(victim);
        onVelocity(victim.func_145782_y(), vx, vy, vz);
    }

    public void debugCrit(int victimId) {
        onCrit(victimId);
    }

    public void debugHeadYaw(int entityId, float yaw) {
        onHeadYaw(entityId, yaw);
    }

    public void debugBreak(int breakerId, BlockPos pos) {
        // Without a progress value, stage 3 is used, inside the accepted 0 to 9 range.
        onBreakAnim(breakerId, pos, 3);
    }

    public void debugBreak(int breakerId, BlockPos pos, int progress) {
        onBreakAnim(breakerId, pos, progress);
    }

    public void debugHurt(Entity victim) {
        onHurt(victim);
    }

    // --- Swing: Basis für Autoclicker und Autoblock ---
    void onSwing(int entityId) {
        // Swings of ids not observed this tick are ignored.
        PlayerData d = data.get(entityId);
        if (d == null)
            return;
        // The swing is stamped one tick ahead for the trigger statistic.
        d.trigger.swing(tick + 1);
        d.lastSwingTick = tick;
        // addSwing returns the current swings-per-second value used below.
        int cps = d.addSwing(tick);
        // Regelmäßiger Schlagrhythmus im Kampf ist nur ein Hinweis.
        ItemStack swingItem = d.entity.func_70694_bm();
        // Rhythm is sampled only in sword combat with an enemy within 6 blocks; otherwise the
        // sample tells swingCadence to discard its run.
        boolean cadenceCombat = active && on(Check.AUTOCLICKER) && !lagging() && tick >= d.choppyUntil
                && tick - d.lastTeleportTick >= 20 && !isExempt(Minecraft.func_71410_x(), d.entity)
                && swingItem != null && swingItem.func_77973_b() instanceof ItemSword
                && tick - d.lastBreakTick > 20 && enemyNear(d, 6.0);
        if (d.swingCadence.sample(tick, cadenceCombat))
            hint(d, Check.AUTOCLICKER, 2.0, "regelmäßige empfangene Schlagfolge über 48 Abstände (Verdacht)");
        // CPS nur mit Schwert in der Hand und Gegner in der Nähe, einmal pro Sekunde.
        if (active && on(Check.AUTOCLICKER) && tick - d.lastCpsCheck >= 20) {
            // The CPS test runs at most once per 20 ticks per player.
            d.lastCpsCheck = tick;
            ItemStack held = d.entity.func_70694_bm();
            boolean fighting = held != null && held.func_77973_b() instanceof ItemSword
                    && tick - d.lastBreakTick > 20 && enemyNear(d, 6.0);
            if (fighting)
                combatCpsWindows++;
            // The streak grows only in fighting windows at 20 CPS or more outside lag, and any
            // other window resets it. Example: 21, 22, 20 in three windows gives a hint; 21, 15,
            // 22 does not.
            d.cpsStreak = fighting && cps >= AUTOCLICK_CPS && !lagging() ? d.cpsStreak + 1 : 0;
            if (d.cpsStreak >= 3) {
                d.cpsStreak = 0;
                hint(d, Check.AUTOCLICKER, 1.0, cps + " empfangene Animationen/s (keine Messung der Klicks)");
            }
        }
        // Autoblock: mehrere Schläge während durchgehenden Blockens.
        if (active && on(Check.AUTOBLOCK) && d.blockingTicks >= 10 && tick - d.lastUseOffTick >= 10) {
            // Blocking swings more than 20 ticks apart start a new count; three in a row while
            // blocking for at least 10 ticks are a violation.
            if (tick - d.lastBlockSwingTick > 20)
                d.blockSwings = 0;
            d.lastBlockSwingTick = tick;
            if (++d.blockSwings >= 3) {
                d.blockSwings = 0;
                violation(d, Check.AUTOBLOCK, 1.0, d.blockingTicks + " Ticks geblockt");
            }
        }
    }

    void onFlags(int entityId, byte flags) {
        PlayerData d = data.get(entityId);
        // Bit 0x10 clear stamps the end of item use and resets the block-swing count; set, it
        // stamps the start.
        if (d != null && (flags & 0x10) == 0) {
            d.lastUseOffTick = tick;
            d.blockSwings = 0; // Blockphase beendet
        } else if (d != null)
            d.lastUseOnTick = tick;
    }

    void onPitch(int entityId, float pitch) {
        PlayerData d = data.get(entityId);
        if (d == null)
            return;
        // Every pitch is logged, even while inactive, so Scaffold, KillAura and Triggerbot have
        // data when checks start.
        d.pitchLog.add(tick, pitch);
        // Pitch außerhalb des gültigen Bereichs
        if (active && on(Check.ROTATION) && Math.abs(pitch) > 91.0F && tick - d.lastRotFlagTick > 20 && !isExempt(Minecraft.func_71410_x(), d.entity)) {
            // Out-of-range pitch is flagged at most once per 20 ticks.
            d.lastRotFlagTick = tick;
            violation(d, Check.ROTATION, 1.5, "Blick " + deg(pitch));
        }
    }

    void onBodyYaw(int entityId, float yaw) {
        PlayerData d = data.get(entityId);
        if (d == null)
            return;
        // Body yaw is logged separately; AimAssist and KillAura prefer or add it to the head yaw.
        d.bodyYawLog.add(tick, yaw);
        d.lastBodyYawTick = tick;
    }

    // Dauerhaft sehr schnelle Kopfdrehungen
    void onHeadYaw(int entityId, float yaw) {
        PlayerData d = data.get(entityId);
        if (d == null)
            return;
        // Every head yaw is logged before the spin test.
        d.yawLog.add(tick, yaw);
        int gap = tick - d.lastYawTick;
        // Turns over 100° between updates 1 to 4 ticks apart raise the counter, any other update
        // lowers it. Example: 12 fast turns in a row give a hint and reset the counter.
        if (!Float.isNaN(d.lastYaw) && gap >= 1 && gap <= 4 && AcMath.yawDiff(yaw, d.lastYaw) > SPIN_DEG)
            d.spinCount++;
        else if (d.spinCount > 0)
            d.spinCount--;
        d.lastYaw = yaw;
        d.lastYawTick = tick;
        if (active && on(Check.ROTATION) && d.spinCount >= 12 && !lagging()) {
            d.spinCount = 0;
            hint(d, Check.ROTATION, 1.0, "dreht sich dauerhaft schnell");
        }
    }

    /**
     * True when the local player is within r and not a teammate, or any other observed player is
     * within r regardless of team.
     */
    private boolean enemyNear(PlayerData d, double r) {
        Minecraft mc = Minecraft.func_71410_x();
        // Without a position there is nothing to compare, so no enemy counts as near.
        if (d.history() == 0)
            return false;
        if (mc.field_71439_g.func_70092_e(d.x(0), d.y(0), d.z(0)) <= r * r && !Bedwars.isTeammate(mc, d.entity))
            return true;
        for (PlayerData o : data.values()) {
            if (o == d || o.history() <= 0)
                continue;
            double dx = o.x(0) - d.x(0), dy = o.y(0) - d.y(0), dz = o.z(0) - d.z(0);
            if (dx * dx + dy * dy + dz * dz <= r * r)
                return true;
        }
        return false;
    }

    // --- Criticals: Crit-Animation ohne sichtbaren Sprung des Angreifers ---
    void onCrit(int victimId) {
        Minecraft mc = Minecraft.func_71410_x();
        // Crits are only queued while active, with the check on and outside lag.
        if (!active || !on(Check.CRITICALS) || lagging() || mc.field_71441_e == null)
            return;
        // Crits on entities that no longer exist are ignored; the local player is marked so
        // selfTrack is used later.
        Entity victim = mc.field_71441_e.func_73045_a(victimId);
        if (victim != null)
            pendingCrits.add(new PendingHit(victim, victim == mc.field_71439_g, tick));
    }

    private void processPendingCrits(Minecraft mc) {
        Iterator<PendingHit> events = pendingCrits.iterator();
        while (events.hasNext()) {
            PendingHit h = events.next();
            // Each crit waits at least 3 ticks so the attacker's following positions are recorded.
            if (tick - h.tick < 3)
                continue;
            events.remove();
            PlayerData target = data.get(h.victimId);
            // The victim's history comes from selfTrack or from the observed victim; an unobserved
            // victim ends the evaluation.
            Track victim = h.self ? selfTrack : target == null ? null : target.pos;
            if (victim == null || mc.field_71441_e.func_73045_a(h.victimId) != h.victim || !on(Check.CRITICALS) || lagging())
                continue;
            // The crit is judged only with a single clear attacker who was not pushed, is not in
            // water or on a ladder and stands near ground.
            PlayerData a = hitAttacker(mc, h.victimId, victim, h.tick);
            if (a == null || a.recentlyPushed(h.tick, 20) || a.entity.func_70090_H() || a.entity.func_70617_f_() || !nearGround(mc, a.entity))
                continue;
            // History indexes from 2 ticks after the crit to 10 ticks before it. Example: crit at
            // tick 100 judged at tick 103 gives indexes 1 to 13, clamped to the history.
            int from = Math.max(0, tick - h.tick - 2), to = Math.min(a.history() - 1, tick - h.tick + 10);
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (int i = from; i <= to; i++) {
                min = Math.min(min, a.y(i));
                max = Math.max(max, a.y(i));
            }
            // A flat path alone is not enough; clearCriticalTakeoff must confirm open space above
            // and a steady whole-block floor.
            if (max - min < CRIT_FLAT && clearCriticalTakeoff(mc, a, from, to))
                violation(a, Check.CRITICALS, 1.0, String.format(Locale.ROOT, "Crit ohne Sprung (%.2f Bl.)", max - min));
        }
    }

    // Freier Raum über dem Kopf und durchgehend derselbe ganzzahlige Boden unter den Füßen
    private static boolean clearCriticalTakeoff(Minecraft mc, PlayerData a, int from, int to) {
        // Any collision box 0.25 above the hitbox means the player could not have jumped.
        AxisAlignedBB head = a.entity.func_174813_aQ().func_72317_d(0, 0.25, 0);
        if (!mc.field_71441_e.func_72945_a(a.entity, head).isEmpty())
            return false;
        double level = Double.NaN;
        for (int i = from; i <= to; i++) {
            // A thin box at each recorded foot position, reaching 0.3 below and 0.01 above the
            // feet, finds the supporting blocks.
            AxisAlignedBB feet = new AxisAlignedBB(a.x(i) - 0.29, a.y(i) - 0.3, a.z(i) - 0.29,
                    a.x(i) + 0.29, a.y(i) + 0.01, a.z(i) + 0.29);
            List<AxisAlignedBB> blocks = mc.field_71441_e.func_72945_a(a.entity, feet);
            if (blocks.isEmpty())
                return false;
            double top = -Double.MAX_VALUE;
            for (AxisAlignedBB block : blocks)
                top = Math.max(top, block.field_72337_e);
            // The highest box top must be a whole number and the same at every sample, so slabs,
            // stairs or a changing floor reject the case.
            if (Math.abs(top - Math.rint(top)) > 0.01 || !Double.isNaN(level) && Math.abs(top - level) > 0.01)
                return false;
            level = top;
        }
        return true;
    }

    // --- Break-Animation: Basis für FastBreak und BedAura ---
    void onBreakAnim(int breakerId, BlockPos pos, int progress) {
        PlayerData d = data.get(breakerId);
        Minecraft mc = Minecraft.func_71410_x();
        // A progress outside 0 to 9 for the tracked block ends that break; a new block or a pause
        // over 100 ticks restarts the break timer.
        if (d != null && (progress < 0 || progress > 9) && pos.equals(d.breakPos))
            d.breakPos = null;
        if (d == null || mc.field_71441_e == null || progress < 0 || progress > 9)
            return;
        // Any break animation stamps lastBreakTick, which pauses aim, trigger and autoclicker
        // checks for 20 ticks.
        d.lastBreakTick = tick;
        // Neuer Block oder lange Pause beginnt eine neue Zeitbasis
        if (!pos.equals(d.breakPos) || tick - d.breakLast > 100) {
            d.breakPos = pos;
            d.breakStart = tick;
        }
        // breakLast is the last animation tick; checkBreak accepts breaks up to 60 ticks after it.
        d.breakLast = tick;
        // BedAura: Bett aus zu großer Entfernung oder ohne freie Sicht abgebaut.
        if (active && on(Check.BEDAURA) && !lagging() && d.history() >= 5 && tick - d.lastBedCheckTick >= 30 && mc.field_71441_e.func_180495_p(pos).func_177230_c() instanceof BlockBed && !isExempt(mc, d.entity)) {
            // BedAura runs at most once per 30 ticks per player and only for a bed block at that
            // position.
            d.lastBedCheckTick = tick;
            int ping = pingMs(mc, d.uuid);
            // Positionen im Ping-Rückstand mit prüfen
            int back = Math.min(d.history() - 1, AcMath.pingTicks(ping) + 3);
            double best = Double.MAX_VALUE;
            boolean visible = false;
            // Prüfpunkte auf Oberseite und Seiten des Betts
            double[][] pts = {{0.5, 0.56, 0.5}, {0.1, 0.56, 0.1}, {0.9, 0.56, 0.1}, {0.1, 0.56, 0.9}, {0.9, 0.56, 0.9}, {0.5, 0.3, 0.02}, {0.5, 0.3, 0.98}, {0.02, 0.3, 0.5}, {0.98, 0.3, 0.5}};
            // Each past position is tried with standing and sneaking eye height; the smallest
            // distance and any clear sight line count.
            for (int i = 0; i <= back; i++)
                for (double eye : new double[]{EYE_STAND, EYE_SNEAK}) {
                    Vec3 from = new Vec3(d.x(i), d.y(i) + eye, d.z(i));
                    // Abstand zum nächsten Punkt der Bett-Box
                    double cx = Math.max(pos.func_177958_n(), Math.min(pos.func_177958_n() + 1, from.field_72450_a));
                    double cy = Math.max(pos.func_177956_o(), Math.min(pos.func_177956_o() + 0.5625, from.field_72448_b));
                    double cz = Math.max(pos.func_177952_p(), Math.min(pos.func_177952_p() + 1, from.field_72449_c));
                    best = Math.min(best, from.func_72438_d(new Vec3(cx, cy, cz)));
                    // Sichtlinie: freier Strahl, Treffer auf ein Bett oder auf einen frisch platzierten Block zählt als sichtbar
                    for (double[] pt : pts) {
                        // Stops ray tests after the first visible point, though distances are
                        // still computed for all positions.
                        if (visible)
                            break;
                        Vec3 to = new Vec3(pos.func_177958_n() + pt[0], pos.func_177956_o() + pt[1], pos.func_177952_p() + pt[2]);
                        MovingObjectPosition hit = mc.field_71441_e.func_147447_a(from, to, false, true, false);
                        // No block hit, or a hit on a bed, means the bed is visible from that
                        // point.
                        if (hit == null || hit.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK || mc.field_71441_e.func_180495_p(hit.func_178782_a()).func_177230_c() instanceof BlockBed) {
                            visible = true;
                        } else {
                            // A block placed in the last 60 ticks may not have been there when the
                            // player broke the bed, so it does not hide the bed.
                            Integer placed = recentPlaced.get(hit.func_178782_a());
                            if (placed != null && tick - placed < 60)
                                visible = true;
                        }
                    }
                }
            // Distance takes precedence: a far break is reported with a weight from the distance,
            // blocked sight only when within reach.
            if (best > BED_REACH) {
                violation(d, Check.BEDAURA, AcMath.weight(best, BED_REACH), String.format(Locale.ROOT, "Bett aus %.1f Bl.", best));
            } else if (!visible) {
                violation(d, Check.BEDAURA, 1.0, "Bett durch Bl\u00f6cke");
            }
        }
    }

    /**
     * Standing and sneaking eye heights tried by the BedAura and Wallhit ray tests.
     */
    private static final double EYE_STAND = 1.62, EYE_SNEAK = 1.54;

    // Blink: nach Stillstand plötzlich lange Strecke in Bewegungsrichtung.
    private void blinkCheck(PlayerData d) {
        // Blink is skipped within 60 ticks of a pearl or explosion, at ping over 200 ms, with
        // recent knockback, in lag or for new players.
        if (!d.teleported || !on(Check.BLINK) || lagging() || tick - lastPearlTick < 60 || tick - d.firstTick < MIN_OBSERVE || pingMs(Minecraft.func_71410_x(), d.uuid) > 200 || d.recentlyPushed(tick, 20) || tick - d.lastExplosionTick < 60) {
            return;
        }
        // Example: frozen 10 ticks after moving at 0.2 b/t, then jumping 6 blocks with a direction
        // cosine of 0.8, is a violation.
        if (d.tpFreeze >= BLINK_FREEZE && d.tpPrevSpeed > 0.15 && d.tpDist >= BLINK_MIN && d.tpDist <= BLINK_MAX && d.tpDirCos > 0.7)
            violation(d, Check.BLINK, 1.0, String.format(Locale.ROOT, "%.1f Bl. nach %d Ticks Stillstand", d.tpDist, d.tpFreeze));
    }

    // Explosionen in der Nähe markieren den eigenen Spieler und alle beobachteten Spieler
    void onExplosion(double x, double y, double z) {
        Minecraft mc = Minecraft.func_71410_x();
        // An explosion within 10 blocks of the local player stops hits on it from counting for 5
        // ticks.
        if (mc.field_71439_g != null && mc.field_71439_g.func_70092_e(x, y, z) <= EXPLOSION_RADIUS * EXPLOSION_RADIUS)
            selfExplosionTick = tick;
        for (PlayerData d : data.values()) {
            if (d.history() == 0)
                continue;
            double dx = d.x(0) - x, dy = d.y(0) - y, dz = d.z(0) - z;
            if (dx * dx + dy * dy + dz * dz <= EXPLOSION_RADIUS * EXPLOSION_RADIUS)
                d.lastExplosionTick = tick;
        }
    }

    // Lange Lücke zwischen zwei TIME_UPDATE-Paketen = Lag-Phase.
    void onTimeUpdate(long nanos) {
        // Time updates more than 1.6 s apart open a 40-tick lag phase.
        if (lastTimeUpdateNanos != 0 && nanos - lastTimeUpdateNanos > 1_600_000_000L) {
            lagUntil = tick + LAG_TICKS;
        }
        lastTimeUpdateNanos = nanos;
    }

    void onHurt(Entity victim) {
        Minecraft mc = Minecraft.func_71410_x();
        // Hits on the local player are always judged; hits on other entities need observed
        // history.
        boolean self = victim == mc.field_71439_g;
        PlayerData vd = data.get(victim.func_145782_y());
        if (vd != null) {
            // The hurt stamp is set before any other gate, so NoFall sees damage even while combat
            // checks are off or lagging.
            vd.lastHurtTick = tick; // für NoFall
        }
        if (!active || !self && (vd == null || vd.history() == 0) || lagging())
            return;
        // When none of the combat checks is enabled there is nothing to queue.
        if (!on(Check.KILLAURA) && !on(Check.REACH) && !on(Check.KEEPSPRINT) && !on(Check.EATAURA) && !on(Check.AUTOBLOCK) && !on(Check.WALLHIT))
            return;
        // Schaden kurz nach einer Explosion nicht als Nahkampftreffer werten
        if (tick - (self ? selfExplosionTick : vd.lastExplosionTick) <= 5)
            return;
        // Queued hits are judged 6 ticks later so velocity and follow-up positions are in.
        pendingHits.add(new PendingHit(victim, self, tick));
        combatHitsObserved++;
    }

    // Einziger Spieler, der um den Treffer-Tick geschwungen hat und höchstens 7.5 Block entfernt war.
    // Bei mehreren Kandidaten null.
    private PlayerData hitAttacker(Minecraft mc, int victimId, Track vt, int hurtTick) {
        // Returns the only observed player who swung from 1 tick before to 2 ticks after the hurt
        // and was within 7.5 blocks at that moment; two candidates give null.
        PlayerData found = null;
        // Ticks since the hurt, used as history index for both tracks.
        int ago = tick - hurtTick;
        // A victim track not reaching back to the hurt cannot be matched.
        if (vt.count() <= ago)
            return null;
        for (PlayerData d : data.values()) {
            // Candidates need at least ago + 10 samples, a swing in the window and no exemption;
            // the victim itself is excluded.
            if (d.entity.func_145782_y() == victimId || !d.swings.between(hurtTick - 1, hurtTick + 2)
                    || d.history() <= ago + 9 || isExempt(mc, d.entity))
                continue;
            // Both positions are read at the same age, i.e. at the tick of the hurt.
            double dx = d.x(ago) - vt.x(ago), dy = d.y(ago) - vt.y(ago), dz = d.z(ago) - vt.z(ago);
            if (dx * dx + dy * dy + dz * dz > 7.5 * 7.5)
                continue;
            // A second candidate makes the hit ambiguous and ends the search.
            if (found != null)
                return null;
            found = d;
        }
        return found;
    }

    private void processPendingHits(Minecraft mc) {
        if (pendingHits.isEmpty())
            return;
        // The server brand decides whether reach may be configured or sweeping attacks exist;
        // Reach or two-target KillAura are then left out.
        String brand = mc.field_71439_g.func_142021_k();
        boolean configurableReach = on(Check.REACH) && CombatServerRules.hasConfigurableReach(brand);
        boolean sweepingAttacks = on(Check.KILLAURA) && CombatServerRules.hasSweepingAttacks(brand);
        Iterator<PendingHit> it = pendingHits.iterator();
        while (it.hasNext()) {
            PendingHit h = it.next();
            // Hits younger than 6 ticks stay queued; older ones are removed and judged once.
            if (tick - h.tick < 6)
                continue; // auf Folgepakete warten
            it.remove();
            // In lag, or if the id now belongs to another entity, the hit is dropped.
            if (lagging() || mc.field_71441_e.func_73045_a(h.victimId) != h.victim)
                continue;
            Track vt;
            if (h.self)
                vt = selfTrack;
            else {
                PlayerData vd = data.get(h.victimId);
                // Victims that teleported within 20 ticks before the hit or are choppy at that
                // tick are not judged.
                if (vd == null || vd.lastTeleportTick >= h.tick - 20 || vd.choppyUntil >= h.tick)
                    continue;
                vt = vd.pos;
            }
            PlayerData a = hitAttacker(mc, h.victimId, vt, h.tick);
            // Ambiguous or unmatched hits are only counted for status.
            if (a == null) {
                combatAmbiguous++;
                continue;
            }
            int aPing = pingMs(mc, a.uuid);
            // Bad attacker data also clears the running reach window and KillAura mismatch streak.
            if (aPing > MAX_PING_MS || a.lastTeleportTick >= h.tick - 20 || a.choppyUntil >= h.tick) {
                // Unzuverlässige Angreiferdaten: laufende Fenster verwerfen
                a.reachWindow.reset();
                a.auraMismatches = 0;
                continue;
            }
            ItemStack held = a.entity.func_70694_bm();
            if (held == null)
                continue;
            Vel v = velocities.get(h.victimId);
            // Velocity must arrive within 0 to 3 ticks of the hurt; otherwise the hit is counted
            // as missing velocity.
            if (v == null || v.tick < h.tick || v.tick > h.tick + 3) {
                combatMissingVelocity++;
                continue;
            }
            double kb = Math.sqrt(v.x * v.x + v.z * v.z);
            // Treffer ohne nennenswerten Rückstoß nicht auswerten
            if (kb < KB_MIN && v.y < 0.2)
                continue;

            // e is the age of the hit in ticks, at least 6 here.
            int e = tick - h.tick;
            combatHitsEvaluated++;
            // EatAura: still eating or drinking longer than the hit's age plus 6, with no use end
            // since before the hit, and func_70113_ah true.
            if (on(Check.EATAURA) && a.usingTicks > 6 + e && a.lastUseOffTick < h.tick - 1 && a.entity.func_70113_ah() && (held.func_77973_b() instanceof ItemFood || held.func_77973_b() instanceof ItemPotion))
                violation(a, Check.EATAURA, 1.0, "isst seit " + a.usingTicks + " Ticks");
            // Übrige Kampfprüfungen nur mit Schwert
            if (!(held.func_77973_b() instanceof ItemSword))
                continue;
            // Victim positions are searched back through the attacker's ping plus 4 ticks, plus
            // the local ping when the local player is the victim.
            int back = AcMath.pingTicks(aPing) + 4;
            if (h.self)
                back += AcMath.pingTicks(pingMs(mc, mc.field_71439_g.func_110124_au()));
            // KillAura: zwei verschiedene Ziele im selben Tick, außer der Server erlaubt Flächenschläge.
            if (on(Check.KILLAURA) && !sweepingAttacks && a.lastHitVictim != -1 && a.lastHitVictim != h.victimId && h.tick - a.lastHitTick <= 0)
                violation(a, Check.KILLAURA, 1.0, "2 Ziele gleichzeitig");
            // Stores the victim and tick, so a different victim with the same hurt tick counts as
            // two targets at once.
            a.lastHitVictim = h.victimId;
            a.lastHitTick = h.tick;
            // AutoBlock: fast jeder Treffer im selben Tick wie der Blockbeginn.
            if (on(Check.AUTOBLOCK)) {
                // Each hit records whether blocking started in the tick before or of the hit; 14
                // of 15 such hits are a violation.
                a.addBlockHit(a.lastUseOnTick >= h.tick - 1 && a.lastUseOnTick <= h.tick);
                if (a.blockHitCount >= 15 && a.blockHits() >= 14) {
                    a.blockHitCount = 0;
                    violation(a, Check.AUTOBLOCK, 1.0, "blockt bei 14/15 Treffern im selben Tick");
                }
            }
            // KeepSprint: Tempo nach dem Treffer auf flachem Boden gehalten, obwohl weiter gesprintet wird.
            boolean flatGround = a.history() > e + 7;
            // Flat ground means every sample from 1 to e + 4 stays within 1/16 block of the
            // current height.
            for (int k = 1; flatGround && k <= e + 4; k++)
                flatGround = Math.abs(a.y(k) - a.y(0)) <= 0.0625;
            // The player must also have a collision box just below the feet.
            if (on(Check.KEEPSPRINT) && flatGround && !a.recentlyPushed(h.tick, 10) && !mc.field_71441_e.func_72945_a(a.entity, a.entity.func_174813_aQ().func_72317_d(0, -0.05, 0)).isEmpty()) {
                // Before covers ticks e+1 to e+7, after covers 0 to e. Example: 0.25 before and
                // 0.24 after is 96%, a violation while still sprinting.
                double before = a.pos.avgSpeed(e + 1, e + 7);
                double after = a.pos.avgSpeed(0, e);
                if (before > KEEPSPRINT_MIN && after >= before * KEEPSPRINT_RATIO && a.entity.func_70051_ag()) {
                    violation(a, Check.KEEPSPRINT, 1.0, String.format(Locale.ROOT, "%.0f%% Tempo", 100 * after / before));
                }
            }
            // Positionsfenster um den Treffer: Opfer mit Ping-Rückstand, Angreifer ±2 Ticks
            int vFrom = Math.max(0, e - 2), vTo = Math.min(vt.count() - 1, e + back);
            // The attacker window covers 2 ticks around the hit; the victim window also reaches
            // back by the ping delay.
            int aFrom = Math.max(0, e - 2), aTo = Math.min(a.history() - 1, e + 2);
            // Short tracks can leave an empty window, in which case nothing positional is judged.
            if (vTo < vFrom || aTo < aFrom) {
                continue;
            }
            // Smallest AcMath.reach over all attacker and victim positions in the windows, so
            // delays never raise the result.
            double minReach = Double.MAX_VALUE;
            for (int i = aFrom; i <= aTo; i++)
                for (int j = vFrom; j <= vTo; j++)
                    minReach = Math.min(minReach, AcMath.reach(a.x(i), a.y(i), a.z(i), vt.x(j), vt.y(j), vt.z(j)));
            // Reach nur, wenn der Rückstoß zur Richtung vom Angreifer zum Opfer passt.
            if (on(Check.REACH) && !configurableReach && minReach <= REACH_MAX && kb >= KB_MIN) {
                // The direction test uses positions at the hit's age, clamped to the windows.
                int vi = Math.min(e, vTo), ai = Math.min(e, aTo);
                // Knockback must point roughly away from the attacker; a NaN angle skips Reach.
                double dir = AcMath.angleBetween(v.x, v.z, vt.x(vi) - a.x(ai), vt.z(vi) - a.z(ai));
                if (!Double.isNaN(dir) && dir <= KB_DIR) {
                    if (minReach > REACH_LIMIT) {
                        violation(a, Check.REACH, AcMath.weight(minReach, REACH_LIMIT), String.format(Locale.ROOT, "%.2f Bl.", minReach));
                    }
                    // Every matching hit feeds the reach window; it returns a mean once its own
                    // condition holds, which becomes a hint.
                    double meanReach = a.reachWindow.sample(h.tick, minReach);
                    if (!Double.isNaN(meanReach)) {
                        hint(a, Check.REACH, 2.5, String.format(Locale.ROOT, "mind. 9/12 Treffer über 3.2 Bl., Ø %.2f (Verdacht)", meanReach));
                    }
                }
            }
            // KillAura-Winkel: kleinste Blickabweichung zum Ziel über Kopf-, Körper-Yaw und Pitch.
            if (on(Check.KILLAURA) && minReach <= AURA_RANGE) {
                // Head and body yaw from 4 ticks before the hit to now are both tried; without
                // head yaw the current head yaw is used.
                int n = a.yawLog.collect(h.tick - 4, tick, buf), bodies = a.bodyYawLog.collect(h.tick - 4, tick, buf2);
                // Pitch is used only if the log has an entry from that range.
                int pitches = a.pitchLog.latestTick() >= h.tick - 4 ? a.pitchLog.collect(h.tick - 4, tick, pitchBuf) : 0;
                if (n == 0) {
                    buf[0] = a.entity.field_70759_as;
                    n = 1;
                }
                // Without pitch samples the pitch error stays 0, so only yaw decides.
                double minOff = Double.MAX_VALUE, minPitchOff = pitches == 0 ? 0 : Double.MAX_VALUE;
                boolean any = false;
                for (int i = aFrom; i <= aTo; i++) {
                    for (int j = vFrom; j <= vTo; j++) {
                        double dx = vt.x(j) - a.x(i), dz = vt.z(j) - a.z(i);
                        // Position pairs under 1 block apart horizontally give no usable
                        // direction; if all are skipped, any stays false and the hit cannot count
                        // as a mismatch.
                        if (dx * dx + dz * dz < 1) {
                            continue; // zu nah für eine sinnvolle Blickrichtung
                        }
                        any = true;
                        for (int k = 0; k < n; k++)
                            minOff = Math.min(minOff, AcMath.auraOffset(buf[k], a.x(i), a.z(i), vt.x(j), vt.z(j)));
                        for (int k = 0; k < bodies; k++)
                            minOff = Math.min(minOff, AcMath.auraOffset(buf2[k], a.x(i), a.z(i), vt.x(j), vt.z(j)));
                        for (int k = 0; k < pitches; k++)
                            minPitchOff = Math.min(minPitchOff, AcMath.pitchOffset(pitchBuf[k], a.x(i), a.y(i), a.z(i), vt.x(j), vt.y(j), vt.z(j)));
                    }
                }
                // A mismatch streak older than 100 ticks starts over.
                if (tick - a.lastAuraEvidence > 100)
                    a.auraMismatches = 0;
                a.lastAuraEvidence = tick;
                // Yaw over 100° or pitch over 45° away from the victim counts; three in a row give
                // a hint, and a matching hit clears the streak.
                if (any && (minOff > AURA_ANGLE || minPitchOff > 45)) {
                    if (++a.auraMismatches >= 3) {
                        a.auraMismatches = 0;
                        hint(a, Check.KILLAURA, 2.0, "3 Treffer bei abweichendem Blick (Yaw " + deg(minOff) + ", Pitch " + deg(minPitchOff) + "; Verdacht)");
                    }
                } else
                    a.auraMismatches = 0; // passender Treffer setzt die Zählung zurück
            }
            // Wallhit: jede Sichtlinie zwischen Angreifer und Opfer ist durch Blöcke versperrt.
            if (on(Check.WALLHIT) && minReach <= AURA_RANGE && minReach > 1 && throughWalls(mc, a, vt, aFrom, aTo, vFrom, vTo))
                violation(a, Check.WALLHIT, 1.0, "Sicht versperrt");
        }
    }

    /**
     * Returns false as soon as any eye height at any position pair reaches the victim at 0.3, 0.9
     * or 1.6 blocks without a block hit, or hits a block placed in the last 60 ticks; true only if
     * every ray is blocked.
     */
    private boolean throughWalls(Minecraft mc, PlayerData a, Track vt, int aFrom, int aTo, int vFrom, int vTo) {
        double[] heights = {0.3, 0.9, 1.6};
        for (int i = aFrom; i <= aTo; i++)
            for (int j = vFrom; j <= vTo; j++)
                for (double eye : new double[]{EYE_STAND, EYE_SNEAK}) {
                    Vec3 from = new Vec3(a.x(i), a.y(i) + eye, a.z(i));
                    for (double hgt : heights) {
                        Vec3 to = new Vec3(vt.x(j), vt.y(j) + hgt, vt.z(j));
                        MovingObjectPosition hit = mc.field_71441_e.func_147447_a(from, to, false, true, false);
                        if (hit == null || hit.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK)
                            return false; // Sichtlinie zum Ziel existiert
                        // Frisch platzierter Block: kein Wallhit
                        Integer placed = recentPlaced.get(hit.func_178782_a());
                        if (placed != null && tick - placed < 60)
                            return false;
                    }
                }
        return true;
    }

    void onVelocity(int entityId, double x, double y, double z) {
        // Every velocity packet is stored, so hits on the local player and unobserved entities can
        // find their knockback.
        velocities.put(entityId, new Vel(tick, x, y, z));
        PlayerData d = data.get(entityId);
        if (d != null) {
            d.lastVelocityTick = tick;
            // A new packet during an open window discards that window and clears the ratio
            // history.
            if (d.kbTick >= 0)
                d.kbRatioCount = 0;
            d.kbTick = -1;
            // Knockback of at least 0.25 horizontal opens a new window starting from the current
            // position.
            if (Math.sqrt(x * x + z * z) >= VELOCITY_MIN_KB && d.history() > 0) {
                d.kbTick = tick;
                d.kbX = x;
                d.kbY = y;
                d.kbZ = z;
                d.kbStartX = d.x(0);
                d.kbStartY = d.y(0);
                d.kbStartZ = d.z(0);
                d.kbPeak = 0;
                d.kbPeakY = 0;
                d.kbObstructed = false;
            }
        }
    }

    // Velocity: gemessene Bewegung in Rückstoßrichtung nach einem freien Knockback.
    private void checkVelocity(Minecraft mc, EntityOtherPlayerMP p, PlayerData d) {
        // Runs each tick while a Velocity window is open.
        if (d.kbTick < 0)
            return;
        double kb = Math.sqrt(d.kbX * d.kbX + d.kbZ * d.kbZ);
        // Unit vector of the horizontal knockback; kb is at least 0.25 here, so the division is
        // defined.
        double ux = d.kbX / kb, uz = d.kbZ / kb;
        // Hindernis in Rückstoßrichtung, über dem Kopf, Flüssigkeit, Leiter oder Netz
        AxisAlignedBB ahead = p.func_174813_aQ().func_72317_d(ux * 0.6, 0, uz * 0.6);
        // Obstruction is sticky for the window: any block ahead or above, liquid, ladder or web at
        // any tick rules the impulse out.
        d.kbObstructed |= !mc.field_71441_e.func_72945_a(p, ahead).isEmpty()
                || !mc.field_71441_e.func_72945_a(p, p.func_174813_aQ().func_72321_a(0, 1.0, 0)).isEmpty() || p.func_70090_H() || p.func_180799_ab()
                || p.func_70617_f_() || mc.field_71441_e.func_72875_a(p.func_174813_aQ(), Material.field_151569_G);
        // Furthest distance along the knockback direction and highest rise since the packet.
        d.kbPeak = Math.max(d.kbPeak, (d.x(0) - d.kbStartX) * ux + (d.z(0) - d.kbStartZ) * uz);
        d.kbPeakY = Math.max(d.kbPeakY, d.y(0) - d.kbStartY);
        // Beobachtungsfenster wächst mit dem Ping
        int window = Math.min(14, 6 + AcMath.pingTicks(pingMs(mc, d.uuid)));
        if (tick - d.kbTick < window)
            return;
        // The window closes now whatever the outcome.
        int kbTick = d.kbTick;
        d.kbTick = -1;
        if (!on(Check.VELOCITY) || lagging() || d.lastTeleportTick >= kbTick || tick - d.lastExplosionTick < 20
                || pingMs(mc, d.uuid) > MAX_PING_MS || d.choppyUntil > kbTick || d.kbObstructed) {
            d.kbRatioCount = 0;
            return;
        }
        // Expected travel is three times the horizontal knockback. Example: kb 0.4 expects 1.2
        // blocks; moving 0.3 gives a ratio of 0.25.
        double moved = d.kbPeak;
        combatVelocityEvaluated++;
        double expected = kb * 3.0;
        if (!mc.field_71441_e.func_72945_a(p, ahead).isEmpty() || p.func_70090_H() || p.func_70617_f_())
            return;
        // Nur bei deutlichem Aufwärtsimpuls, ohne Anstieg über 0.25 und mit freiem Raum über dem Kopf bewerten.
        if (d.kbY < 0.3 || d.kbPeakY > 0.25 || !mc.field_71441_e.func_72945_a(p, p.func_174813_aQ().func_72321_a(0, 1.0, 0)).isEmpty()) {
            d.kbRatioCount = 0;
            return;
        }
        // A gap over 100 ticks since the last sample clears the ratio history.
        if (tick - d.lastKbSample > 100)
            d.kbRatioCount = 0;
        d.lastKbSample = tick;
        // Verhältnis von gemessener zu erwarteter Strecke über die letzten Impulse
        double ratio = Math.max(0, Math.min(1.50, moved / expected));
        d.kbRatio[d.kbRatioIdx] = ratio;
        d.kbRatioIdx = (d.kbRatioIdx + 1) % d.kbRatio.length;
        d.kbRatioCount = Math.min(d.kbRatio.length, d.kbRatioCount + 1);
        // Once the buffer is full, an average under 0.5 with at least 6 values under 0.6 gives a
        // hint and restarts the count.
        if (d.kbRatioCount >= d.kbRatio.length) {
            double sum = 0;
            int low = 0;
            for (double value : d.kbRatio) {
                sum += value;
                if (value < 0.60)
                    low++;
            }
            if (sum / d.kbRatio.length < 0.50 && low >= 6) {
                d.kbRatioCount = 0;
                hint(d, Check.VELOCITY, 2.0, "wiederholt geringe Bewegung nach 8 freien Rückstoßimpulsen (Verdacht)");
            }
        }
        // Direkter Verstoß nur bei praktisch keiner Bewegung
        if (moved > 0.05) {
            // A direct violation needs almost no movement: at most 0.05 along the knockback and at
            // most 1/16 block rise.
            return;
        }
        if (d.kbPeakY > 0.0625)
            return;
        violation(d, Check.VELOCITY, moved <= 0.05 ? 1.5 : 1.0, "keine sichtbare Bewegung nach freiem Rückstoßimpuls");
    }

    // --- Block-Änderung: Abbau für FastBreak, Platzierung für Scaffold/FastPlace ---
    void onBlockChange(BlockPos pos, IBlockState newState) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!active || mc.field_71441_e == null)
            return;
        // The world still holds the previous state here, so it is compared with newState.
        IBlockState old = mc.field_71441_e.func_180495_p(pos);
        // A block turning into air is a break and goes to checkBreak.
        if (old.func_177230_c() != Blocks.field_150350_a && newState.func_177230_c() == Blocks.field_150350_a) {
            checkBreak(mc, pos, old);
            return;
        }
        // Air turning into a solid block is a placement, buffered for processPlacements and
        // stamped for line-of-sight checks.
        if (old.func_177230_c() == Blocks.field_150350_a && newState.func_177230_c() != Blocks.field_150350_a && newState.func_177230_c().func_149688_o().func_76220_a()) {
            // Puffer begrenzen
            if (placedThisTick.size() < 256 && !placedThisTick.contains(pos))
                placedThisTick.add(pos);
            if (recentPlaced.size() < 2048)
                recentPlaced.put(pos, tick);
        }
    }

    private void checkBreak(Minecraft mc, BlockPos pos, IBlockState old) {
        PlayerData breaker = null;
        for (PlayerData d : data.values()) {
            // The breaker is the observed player whose current break position matches, with an
            // animation in the last 60 ticks.
            if (pos.equals(d.breakPos) && tick - d.breakLast <= 60) {
                // Two matching players make it ambiguous: both break positions are cleared and
                // nothing is judged.
                if (breaker != null) {
                    breaker.breakPos = null;
                    d.breakPos = null;
                    return; // mehrdeutig
                }
                breaker = d;
            }
        }
        if (breaker == null)
            return;
        // The break position is cleared so one break is judged once.
        breaker.breakPos = null; // ein Bruch, ein Zeitfenster
        if (!on(Check.FASTBREAK) || lagging() || isExempt(mc, breaker.entity))
            return;
        int took = tick - breaker.breakStart;
        double need = minBreakTicks(mc, breaker.entity, old, pos);
        // Example: need 20 ticks, took 8, under the half of 10, so a violation; blocks needing
        // less than 8 ticks are never judged.
        if (need >= FASTBREAK_MIN && took < need * FASTBREAK_RATIO) {
            violation(breaker, Check.FASTBREAK, AcMath.weight(need * FASTBREAK_RATIO, Math.max(1, took)), String.format(Locale.ROOT, "%s in %d statt mind. %.0f Ticks", old.func_177230_c().func_149732_F(), took, need));
        }
    }

    // Mindestanzahl Ticks zum Abbauen aus Härte, Werkzeug und Effizienz-Verzauberung
    private static double minBreakTicks(Minecraft mc, EntityOtherPlayerMP p, IBlockState state, BlockPos pos) {
        // Minimum break time in ticks from hardness, held item strength, the enchantment read for
        // the held item and harvestability.
        Block b = state.func_177230_c();
        float hard = b.func_176195_g(mc.field_71441_e, pos);
        // Zero or negative hardness breaks instantly and is never judged.
        if (hard <= 0) {
            return 0; // sofort abbaubar
        }
        ItemStack held = p.func_70694_bm();
        float str = held == null ? 1.0F : held.func_150997_a(b);
        // The enchantment level adds eff² + 1 to the strength only when the item is faster than
        // the hand.
        if (str > 1.0F) {
            int eff = EnchantmentHelper.func_77506_a(Enchantment.field_77349_p.field_77352_x, held);
            if (eff > 0)
                str += eff * eff + 1;
        }
        boolean harvest = b.func_149688_o().func_76229_l() || held != null && held.func_150998_b(b);
        // Damage per tick is strength / hardness / 30 when harvestable, else /100. Example:
        // hardness 2, strength 1, harvestable gives 1/60; 0.70 × 60 − 1 = 41 ticks.
        double perTick = str / hard / (harvest ? 30.0 : 100.0);
        return 0.70 / perTick - 1;
    }

    // Platzierungen genau einem Spieler zuordnen
    private void processPlacements(Minecraft mc) {
        // Each buffered placement is assigned to at most one observed player; the buffer is
        // cleared at the end.
        if (placedThisTick.isEmpty())
            return;
        for (BlockPos pos : placedThisTick) {
            // Vermutlich eigene Platzierung
            ItemStack localHeld = mc.field_71439_g.func_70694_bm();
            // A block within 5.5 blocks (30.25 squared) of the local player's eye while holding a
            // block is taken as local and resets placement timing.
            if (localHeld != null && localHeld.func_77973_b() instanceof ItemBlock && mc.field_71439_g.func_70092_e(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5 - mc.field_71439_g.func_70047_e(), pos.func_177952_p() + 0.5) <= 30.25) {
                resetPlacementTiming();
                continue;
            }
            // Mehrere nahe Blöcke im selben Tick: nicht einzeln zuordenbar
            boolean burst = false;
            // Two blocks within 9 squared distance placed in the same tick cannot be told apart,
            // so timing is reset.
            for (BlockPos o : placedThisTick)
                if (!o.equals(pos) && o.func_177951_i(pos) <= 9) {
                    burst = true;
                    break;
                }
            if (burst) {
                resetPlacementTiming();
                continue;
            }
            // Spieler, der direkt über dem Block steht
            PlayerData best = null;
            // Counts eligible players standing over the block within 1.1 blocks sideways and up to
            // 1.3 above its top.
            int found = 0;
            for (PlayerData d : data.values()) {
                ItemStack held = d.entity.func_70694_bm();
                if (!placementEligible(mc, d, held))
                    continue;
                double hx = Math.abs(d.x(0) - (pos.func_177958_n() + 0.5));
                double hz = Math.abs(d.z(0) - (pos.func_177952_p() + 0.5));
                double above = d.y(0) - (pos.func_177956_o() + 1);
                if (hx <= 1.1 && hz <= 1.1 && above >= -0.05 && above <= 1.3) {
                    best = d;
                    found++;
                }
            }
            // Spieler in Platzierreichweite (5.5 Block ab Augenhöhe)
            PlayerData placer = null;
            // Counts eligible players whose eye is within 5.5 blocks of the block's center.
            int near = 0;
            for (PlayerData d : data.values()) {
                ItemStack held = d.entity.func_70694_bm();
                if (!placementEligible(mc, d, held))
                    continue;
                double dx = d.x(0) - (pos.func_177958_n() + 0.5), dy = d.y(0) + 1.62 - (pos.func_177956_o() + 0.5), dz = d.z(0) - (pos.func_177952_p() + 0.5);
                if (dx * dx + dy * dy + dz * dz <= 30.25) {
                    placer = d;
                    near++;
                }
            }
            // With no player or several in reach the placement is unassigned and all cadence runs
            // reset.
            if (near != 1) {
                resetPlacementTiming();
                continue;
            }
            // Scaffold tracking is added only when the single player in reach is also the single
            // one standing over the block.
            if (found == 1 && best == placer) {
                best.addPlacement(tick);
                if (best.swingPending.size() < 32)
                    best.swingPending.addLast(tick);
                // Blick drei Ticks später auswerten
                if (best.pendingScaffoldTick < 0) {
                    best.scaffoldPlaceTick = tick;
                    best.pendingScaffoldTick = tick + 3;
                }
            }
            // The single player in reach gets the placement for FastPlace, whether or not they
            // stood on it.
            placer.addPlaceAny(tick);
            if (on(Check.FASTPLACE) && placer.placementCadence.sample(tick))
                hint(placer, Check.FASTPLACE, 1.0, "24 gleichmäßige kurze Platzierabstände (auch legitimes Klicken möglich)");
            // The 38-of-40 test runs at most once per 20 ticks per player.
            if (on(Check.FASTPLACE) && !lagging() && tick - placer.lastFastPlaceCheck >= 20 && placer.placeTicks40(tick) >= FASTPLACE_TICKS) {
                placer.lastFastPlaceCheck = tick;
                hint(placer, Check.FASTPLACE, 1.0, placer.placeTicks40(tick) + " von 40 Ticks mit Block (Verdacht)");
            }
        }
        placedThisTick.clear();
    }

    /**
     * Placement needs 40 history samples, no lag, teleport or choppy period, ping within limit, a
     * block in hand and no exemption.
     */
    private boolean placementEligible(Minecraft mc, PlayerData d, ItemStack held) {
        return !lagging() && d.history() >= MIN_OBSERVE && tick - d.lastTeleportTick >= 20 && tick >= d.choppyUntil && pingMs(mc, d.uuid) <= MAX_PING_MS && held != null && held.func_77973_b() instanceof ItemBlock && !isExempt(mc, d.entity);
    }

    /**
     * Clears each observed player's placement rhythm run.
     */
    private void resetPlacementTiming() {
        for (PlayerData d : data.values())
            d.placementCadence.reset();
    }

    /**
     * Adds weight to the hint level; at the configured threshold the level restarts at 0 and a
     * tentative report follows.
     */
    private void hint(PlayerData d, Check c, double weight, String detail) {
        // Levels are decayed to the current tick before weight is added.
        d.vl.decay(tick);
        int i = c.ordinal();
        d.vl.hints[i] += weight;
        if (testMode) {
            Map<Check, Double> tv = testVio.get(d.uuid);
            if (tv == null)
                testVio.put(d.uuid, tv = new EnumMap<>(Check.class));
            tv.put(c, (tv.containsKey(c) ? tv.get(c) : 0.0) + weight);
            BwStatsMod.LOG.info("[Anticheat] Hinweis " + d.name + " – " + c.title + " [" + detail + "]");
        }
        // Below the threshold nothing is reported; test mode still logs and sums the weight.
        if (d.vl.hints[i] < ModConfig.checkThreshold[i])
            return;
        d.vl.hints[i] = 0;
        Alerts a = alerts.get(d.uuid);
        if (a == null)
            alerts.put(d.uuid, a = new Alerts(d.name));
        // Hinweise werden immer als Verdacht gemeldet
        report(a, d, c, detail, true);
    }

    /**
     * Each check is enabled by its ordinal in the config array.
     */
    private static boolean on(Check c) {
        return ModConfig.checkEnabled[c.ordinal()];
    }

    // Geschwindigkeit in Blöcken pro Tick für die Detailzeile
    private static String bpt(double v) {
        return String.format(Locale.ROOT, "%.2f b/t", v);
    }

    private static String deg(double v) {
        return String.format(Locale.ROOT, "%.0f°", v);
    }

    /**
     * Adds weight to the violation level, feeds total suspicion for non-tentative checks and
     * reports when the check's own threshold is reached.
     */
    private void violation(PlayerData d, Check c, double weight, String detail) {
        boolean soft = SOFT.contains(c);
        int i = c.ordinal();
        d.vl.decay(tick);
        // Levels are decayed first, so old findings fade before the new weight.
        d.vl.v[i] += weight;
        // Nicht-vorläufige Verstöße zählen zusätzlich zum Gesamtverdacht, weiche stärker gewichtet
        if (!c.tentative())
            d.vl.addSuspicion(i, weight * (soft ? SUSPICION_W_SOFT : 1.0));
        // Every violation updates the totals and the last-finding line, whether or not it reaches
        // a threshold.
        violationsTotal++;
        lastViolation = d.name + " – " + c.title + (detail == null ? "" : " [" + detail + "]");
        if (testMode) {
            BwStatsMod.LOG.info("[Anticheat] Verstoß " + lastViolation + " vl=" + String.format(Locale.ROOT, "%.1f", d.vl.v[i]));
            Map<Check, Double> tv = testVio.get(d.uuid);
            if (tv == null)
                testVio.put(d.uuid, tv = new EnumMap<>(Check.class));
            tv.put(c, (tv.containsKey(c) ? tv.get(c) : 0.0) + weight);
        }
        // Below the check's own threshold, a non-tentative check may still trigger a combined
        // suspicion alarm.
        if (d.vl.v[i] < ModConfig.checkThreshold[i]) {
            if (!c.tentative())
                suspicionAlarm(d);
            return;
        }
        // The level restarts at 0 once it reaches the threshold.
        d.vl.v[i] = 0;
        if (!c.tentative())
            alertsTotal++;
        BwStatsMod.LOG.info("[Anticheat] " + (c.tentative() ? "VERDACHT " : "ALARM ") + d.name + " – " + c.title + (detail == null ? "" : " [" + detail + "]"));
        Alerts a = alerts.get(d.uuid);
        if (a == null)
            alerts.put(d.uuid, a = new Alerts(d.name));
        // Weiche Prüfungen melden allein nicht: erst nach anderem Alarm oder genügend Gesamtverdacht
        if (!c.tentative() && soft && a.counts.isEmpty() && d.vl.suspicion < ModConfig.acSuspicionThreshold) {
            // A soft check without earlier alarms and below the suspicion threshold marks the
            // player as suspect only.
            a.suspect = true;
            BwStatsMod.LOG.info("[Anticheat] Verdacht (wartet auf Bestätigung) " + d.name + " – " + c.title);
            return;
        }
        // The shorter overload decides alarm or suspicion from the check itself.
        report(a, d, c, detail);
    }

    // Summenverdacht: viele Verstöße unter der Einzelschwelle ergeben einen Alarm für die stärkste Prüfung.
    private void suspicionAlarm(PlayerData d) {
        // Steht ein regulärer Alarm kurz bevor, dem nicht vorgreifen
        if (d.vl.suspicion < ModConfig.acSuspicionThreshold || imminentAlarm(d))
            return;
        // The check with the most suspicion points names the alarm; a negative index means there
        // is none.
        int i = d.vl.dominantSuspicion();
        if (i < 0)
            return;
        Check c = Check.values()[i];
        Alerts a = alerts.get(d.uuid);
        if (a == null)
            alerts.put(d.uuid, a = new Alerts(d.name));
        // A check already alarmed for this player is not repeated through suspicion.
        if (a.counts.containsKey(c))
            return; // für diese Prüfung bereits gemeldet
        long now = System.currentTimeMillis();
        Long last = a.lastShown.get(c);
        // The alarm cooldown for this check also applies here.
        if (last != null && now - last < ModConfig.acCooldownSec * 1000L)
            return;
        double total = d.vl.suspicion;
        StringBuilder det = new StringBuilder(String.format(Locale.ROOT, "Verdacht %.1f Punkte", total));
        // Bis zu drei Prüfungen mit den meisten Verdachtspunkten auflisten
        double[] pts = d.vl.suspByCheck.clone();
        // Lists up to three checks with at least 0.5 points, highest first, using a copy so the
        // stored points stay unchanged until the reset below.
        StringBuilder part = new StringBuilder();
        for (int k = 0; k < 3; k++) {
            int best = -1;
            for (int m = 0; m < pts.length; m++)
                if (pts[m] >= 0.5 && (best < 0 || pts[m] > pts[best]))
                    best = m;
            if (best < 0)
                break;
            if (part.length() > 0)
                part.append(", ");
            part.append(Check.values()[best].title);
            pts[best] = 0;
        }
        if (part.length() > 0)
            det.append(" (").append(part).append(")");
        String detail = det.toString();
        // Suspicion is cleared after it produces an alarm.
        d.vl.resetSuspicion();
        BwStatsMod.LOG.info("[Anticheat] ALARM " + d.name + " – " + c.title + " [" + detail + "]");
        report(a, d, c, detail);
    }

    // Eine harte Prüfung hat mindestens die halbe Alarmschwelle erreicht
    private boolean imminentAlarm(PlayerData d) {
        // True when any non-tentative, non-soft check has at least half its threshold, so a proper
        // alarm for it is likely soon.
        for (Check c : Check.values())
            if (!c.tentative() && !SOFT.contains(c) && d.vl.v[c.ordinal()] >= ModConfig.checkThreshold[c.ordinal()] * 0.5)
                return true;
        return false;
    }

    private void report(Alerts a, PlayerData d, Check c, String det) {
        // Tentative checks report as suspicion, all others as alarms.
        report(a, d, c, det, c.tentative());
    }

    // Meldung speichern und mit Abklingzeit im Chat anzeigen
    private void report(Alerts a, PlayerData d, Check c, String det, boolean tentative) {
        Integer old = a.counts.get(c);
        int n = old == null ? 1 : old + 1;
        // Suspicions only count for status and mark the player; alarms increment the count and are
        // passed to AcHistory, AiCoach and the tab flags.
        if (tentative) {
            combatHintReports++;
            a.suspect = true;
        } else {
            a.counts.put(c, n);
            AcHistory.add(d.uuid, d.name, c);
            AiCoach.noteAlarm(d.name, c.title, det, d.x(0), d.z(0));
            TabHandler.get().flags().markFlagged(d.uuid);
        }
        long now = System.currentTimeMillis();
        // Alarms and suspicions have separate cooldowns per check, so one never silences the
        // other.
        Map<Check, Long> shown = tentative ? a.lastHintShown : a.lastShown;
        Long last = shown.get(c);
        // Within the cooldown the report is stored but no chat line is sent.
        if (last != null && now - last < ModConfig.acCooldownSec * 1000L)
            return;
        shown.put(c, now);
        String dash = " \u00a77\u2013 ";
        // The detail part is left out for a null or empty detail.
        String dd = det == null || det.isEmpty() ? "" : " \u00a77[\u00a7f" + det + "\u00a77]";
        // The alarm line ends with the count; suspicion lines have no count.
        IChatComponent msg = new ChatComponentText((tentative ? "\u00a7e[Verdacht] \u00a7f" : "\u00a74\u00a7l[HACK] \u00a7c") + d.name + dash + "\u00a7e" + c.title + dd + (tentative ? "" : " \u00a77(x" + n + ")"));
        // The report button only appears on alarms when enabled, and suggests a command with the
        // player name rather than sending it.
        if (ModConfig.wdrButton && !tentative) {
            ChatComponentText btn = new ChatComponentText(" \u00a78[\u00a7cMelden\u00a78]");
            btn.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/wdr " + d.name));
            btn.func_150256_b().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ChatComponentText("\u00a77Klicken, um \u00a7f/wdr " + d.name + " \u00a77einzuf\u00fcgen")));
            msg.func_150257_a(btn);
        }
        Chat.sendComponent(msg);
        // The sound plays on alarms only and only when enabled.
        if (ModConfig.flagSound && !tentative)
            FlagChecker.playSound();
    }

    // Statuszeilen für die Anzeige
    public List<String> status() {
        // Display lines built from the current state; the text is translated through Lang.
        List<String> l = new ArrayList<>();
        // Missing-velocity hits add a note that combat data is limited.
        l.add("\u00a77Status: " + (active ? "\u00a7a" : "\u00a7e") + Lang.t(reason) + (active && combatMissingVelocity > 0 ? Lang.tr(" \u00a7e(Kampfdaten eingeschr\u00e4nkt)", " \u00a7e(limited combat data)") : ""));
        l.add(Lang.tr("\u00a77Client-Beobachtung: \u00a7fben\u00f6tigt kein Server-Plugin", "\u00a77Client observation: \u00a7fno server plugin needed"));
        l.add(Lang.tr("\u00a77Abdeckung: \u00a7fnur empfangene, sichtbare Spieldaten; kein Cheat-Produktnachweis", "\u00a77Coverage: \u00a7freceived visible game data only; no cheat product identification"));
        Minecraft mc = Minecraft.func_71410_x();
        // On a server whose brand allows configured reach, a line explains that Reach is not
        // judged there.
        if (active && on(Check.REACH) && mc.field_71439_g != null && CombatServerRules.hasConfigurableReach(mc.field_71439_g.func_142021_k())) {
            l.add(Lang.tr("\u00a77Reach: \u00a7eServer-Reichweite nicht sichtbar", "\u00a77Reach: \u00a7eserver reach limit is not visible"));
        }
        l.add("\u00a77"+Lang.tr("Beobachtete Spieler","Observed players")+": \u00a7f" + data.size() + "  \u00a77" + Lang.tr("Pakete","Packets") + ": " + (packets > 0 ? "\u00a7a" + packets : Lang.tr("\u00a7e0 (noch keine Daten)","\u00a7e0 (no data yet)")));
        l.add("\u00a77"+Lang.tr("Verst\u00f6\u00dfe","Findings")+": \u00a7f" + violationsTotal + "  \u00a77" + Lang.tr("Alarme","Alerts") + ": \u00a7f" + alertsTotal);
        if (active) {
            l.add("\u00a77"+Lang.tr("Kampftreffer auswertbar","Evaluable combat hits")+": \u00a7f" + combatHitsEvaluated + "/" + combatHitsObserved + " \u00a77\u00b7 " + Lang.tr("Hinweise","Hints") + ": \u00a7f" + combatHintReports);
        }
        l.add("\u00a77" + Lang.tr("Zuletzt", "Latest") + ": \u00a7f" + lastViolation);
        PlayerData top = null;
        // Only a player with more than 0.5 suspicion points is shown, the highest one.
        double topScore = 0.5;
        for (PlayerData d : data.values())
            if (d.vl.suspicion > topScore) {
                topScore = d.vl.suspicion;
                top = d;
            }
        if (top != null)
            l.add("\u00a77" + Lang.tr("Verdacht", "Suspicion") + ": \u00a7f" + top.name + " \u00a77" + String.format(Locale.ROOT, "%.1f", topScore) + Lang.tr(" von ", " of ") + String.format(Locale.ROOT, "%.1f", ModConfig.acSuspicionThreshold) + Lang.tr(" Punkten", " points"));
        return l;
    }

    // Alarme eines Spielers nach UUID oder Name; "?" für reinen Verdacht
    public List<String> alertsFor(UUID uuid, String name) {
        // Entries match by UUID or, when a name is given, by name ignoring case; a suspect with no
        // alarms yields "?".
        List<String> out = new ArrayList<>();
        for (Map.Entry<UUID, Alerts> e : alerts.entrySet()) {
            Alerts a = e.getValue();
            if (!e.getKey().equals(uuid) && (name == null || !name.equalsIgnoreCase(a.name)))
                continue;
            if (a.counts.isEmpty() && a.suspect)
                out.add("?");
            for (Map.Entry<Check, Integer> c : a.counts.entrySet())
                out.add(c.getKey().title + " x" + c.getValue());
        }
        return out;
    }

    public Map<Check, Integer> alarmsOf(UUID uuid) {
        Alerts a = alerts.get(uuid);
        // Returns a copy, so callers cannot change the stored counts.
        return a == null ? new EnumMap<>(Check.class) : new EnumMap<>(a.counts);
    }

    public boolean suspectOnly(UUID uuid) {
        Alerts a = alerts.get(uuid);
        // True only for a stored suspect with no alarm yet.
        return a != null && a.suspect && a.counts.isEmpty();
    }

    // Nur im Testmodus gefüllt: aufsummierte Gewichte je Prüfung
    public Map<Check, Double> testViolationsOf(UUID uuid) {
        // Returns the stored map itself when present, otherwise a new empty map.
        Map<Check, Double> m = testVio.get(uuid);
        return m == null ? new EnumMap<>(Check.class) : m;
    }

    /**
     * Summed weights per UUID and check, filled only while testMode is on and never cleared here.
     */
    private final Map<UUID, Map<Check, Double>> testVio = new HashMap<>();

    public List<String> summary() {
        List<String> lines = new ArrayList<>();
        for (Alerts a : alerts.values()) {
            // Players with only suspicions get one line marked as unconfirmed; others list each
            // alarmed check with its count.
            if (a.counts.isEmpty()) {
                lines.add("\u00a77" + a.name + " \u00a78" + "\u2013" + " \u00a77Verdacht (noch nicht best\u00e4tigt)");
                continue;
            }
            StringBuilder sb = new StringBuilder("\u00a7c" + a.name + " \u00a77" + "\u2013" + " ");
            boolean first = true;
            for (Map.Entry<Check, Integer> e : a.counts.entrySet()) {
                if (!first)
                    sb.append("\u00a77, ");
                first = false;
                sb.append("\u00a7e").append(e.getKey().title).append(" \u00a77x").append(e.getValue());
            }
            lines.add(sb.toString());
        }
        return lines;
    }
}
