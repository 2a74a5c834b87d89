/*
 * Runs a singleplayer aim drill. toggle() resets the counters, bumps the run counter and queues a
 * server task that places the player and sets survival mode. After that, each client tick end in
 * onTick spawns one AI-less slime at a time through spawn(), moves it sideways, counts an expired
 * target as a miss and calls stop(true) once the configured count is reached. onAttack runs on the
 * server, cancels hits on the current target, scores them by reaction time and schedules the next
 * spawn; stale server tasks from an older run detect this through the run counter. Finished runs
 * are stored per configuration in a JSON file and replayed as a ghost on the HUD.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.monster.EntitySlime;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Ziel-Trainer: nahe Slimes erscheinen, du drehst dich schnell hin und schl\u00e4gst sie.
 *
 * <p>Die Trefferpr\u00fcfung l\u00e4uft im Angriffsereignis auf dem Server: nur der eigene Spieler
 * z\u00e4hlt, und das Ziel muss in Reichweite sein.</p>
 */
public final class AimDrill {

    /**
     * Shared source for spawn angle, distance, height and the random part of the delay before the
     * next spawn.
     */
    private static final Random RNG = new Random();

    /**
     * Defaults only; toggle() overwrites targets and lifetimeMs from the drill settings on every
     * start. lifetimeMs is how long a live target may stand before onTick counts it as missed.
     */
    private static int targets = 20;
    private static long lifetimeMs = 2500L;
    /**
     * Written from client ticks, server tasks and the logout handler, so it is volatile to keep
     * each thread seeing the latest value.
     */
    private static volatile boolean running;
    /**
     * Entity id of the current slime, or -1 when none stands. onTick uses targetId >= 0 to choose
     * between moving or expiring the target and spawning a new one, and onAttack matches the
     * attacked entity against it.
     */
    private static volatile int targetId = -1;

    /** Lauf-Z\u00e4hler: Server-Tasks aus einem \u00e4lteren Lauf erkennen daran, dass sie veraltet sind. */
    private static volatile int run;

    /** Treffer und Schl\u00e4ge f\u00fcr die F\u00e4higkeiten-Probe. */
    static int assessmentHits() { return hits; }

    /**
     * Counts attack-key presses made during an assessment, so a caller can relate them to
     * assessmentHits(), for example 6 hits in 10 attempts.
     */
    static int assessmentAttempts() { return attempts; }

    /**
     * True from the moment spawn() queues its server task until that task finishes for the same
     * run; it keeps onTick from queuing a second spawn while one is outstanding.
     */
    private static volatile boolean spawnPending;
    /**
     * Time the current target entered the world; it is the basis for the reaction time, the
     * lifetime check and the moving-target wave, and it is shifted forward after a pause.
     */
    private static volatile long spawnedAt;
    /**
     * Earliest time for the next spawn: 1500 ms after the start, then 350 to 799 ms after each hit
     * or miss.
     */
    private static volatile long nextSpawnAt;
    /**
     * Counts targets actually added to the world; compared with targets to end a live run, and
     * spawned % 6 selects which targets move.
     */
    private static volatile int spawned;
    private static volatile int hits;
    /**
     * Expired targets; only debugState() reports this count.
     */
    private static volatile int misses;
    private static volatile int points;
    /**
     * Sum of live reaction times in ms; stop() divides it by hits for the average.
     */
    private static volatile long reactSum;

    /** F\u00e4higkeiten-Probe: Versuche (Klicks) und letzter gewerteter Treffer-Zeitpunkt (h\u00f6chstens alle 450 ms). */
    private static int attempts;
    /**
     * Reset to 0 at start, so the first assessment hit always passes the 450 ms check (now - 0 >=
     * 450).
     */
    private static long lastAssessmentHit;
    /**
     * Time the game was first seen paused, or 0 while running; on resume the paused span is added
     * to the time stamps.
     */
    private static long pauseAt;

    /**
     * Base position of the current target from spawn(EntityPlayerMP); onTick adds the sideways
     * offset to tx only.
     */
    private static double tx, ty, tz;
    /**
     * World at start; onTick ends the run as soon as the client world is no longer this same
     * object.
     */
    private static Object world;
    /**
     * UUID of the player who started the run; onAttack and onLogout compare against it.
     */
    private static volatile UUID player;
    /**
     * Game mode before the run, captured by the start task; stop() and onLogout restore it, and
     * null means nothing to restore.
     */
    private static WorldSettings.GameType prevMode;

    // Geist: Zeitpunkte (ms ab Lauf-Start), zu denen jedes Ziel getroffen oder verpasst wurde.
    private static final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Reference point for times and the ghost, equal to the first possible spawn time; shifted by
     * pauses like the other stamps.
     */
    private static long runStartAt;
    /**
     * Entry i is when target i was resolved in the stored run; null when the ghost is off, none is
     * stored for this configuration, or an assessment runs.
     */
    private static long[] ghostTimes;
    /**
     * Cache filled lazily by data(), changed in place by saveRun and kept for the rest of the
     * process.
     */
    private static JsonObject data;
    /** Set when the file exists but cannot be read; save() then leaves it as it is. */
    private static boolean unreadable;

    /**
     * All state is static; register() creates the one instance whose handler methods the event bus
     * calls.
     */
    private AimDrill() {
    }

    public static void register() {
        SafeEvents.register(new AimDrill());
    }

    /**
     * Checked on each call, so a language switch applies to the next message.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private static void say(String m) {
        // Messages are dropped without error when the client has no player.
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(SignalText.component("\u00a78\u00bb \u00a7g[" + tr("Ziele", "Targets") + "] \u00a7r" + m));
        }
    }

    /** Eine Datei; Bestlauf und letzter Lauf werden je Konfiguration (Anzahl/Dauer/Winkel/Abstand) gespeichert. */
    private static File file() {
        // Resolved through ClientConfig on each call; one file holds every configuration's ghosts.
        return ClientConfig.dataFile("ziel_trainer.json");
    }

    /**
     * Loaded once. A missing or unparsable file yields an empty object; an unparsable file is never
     * written over.
     */
    private static synchronized JsonObject data() {
        // The method is synchronized, so concurrent callers share one load and see the same
        // object.
        if (data == null) {
            try {
                data = file().isFile()
                        ? new JsonParser().parse(JsonFiles.read(file())).getAsJsonObject()
                        : new JsonObject();
            } catch (Exception e) {
                // Reached on read or parse errors and when the root is not an object; the flag
                // keeps save() from replacing the existing file.
                data = new JsonObject();
                unreadable = true;
            }
        }
        return data;
    }

    private static synchronized void save() {
        if (unreadable) return;
        try {
            // Writes the whole cached object; a failed write is only logged, and the run stays in
            // memory for a later save.
            JsonFiles.writeAtomic(file(), data().toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Ziel-Trainer: Geister-Lauf nicht gespeichert: " + e);
        }
    }

    /** Schl\u00fcssel der aktuellen Konfiguration (Anzahl_Dauer_Winkel_Abstand). */
    private static String configKey() {
        // Example: 20 targets, 2500 ms, cone 45.0 and distance 3.5 give "20_2500_45_35"; distance
        // times ten keeps one decimal in the key.
        return targets + "_" + lifetimeMs + "_" + Math.round(TrainingDrills.AIM_CONE.value())
                + "_" + Math.round(TrainingDrills.AIM_DIST.value() * 10.0);
    }

    /** Geist-Zeiten (ms) passend zur aktuellen Konfiguration bzw. null. */
    private static long[] loadGhost() {
        // Index 1 of the ghost source setting selects the last run; any other index selects the
        // best run.
        String key = (TrainingDrills.AIM_GHOST_SRC.index() == 1 ? "last_" : "best_") + configKey();
        if (!data().has(key)) {
            return null;
        }
        JsonArray a = data().getAsJsonArray(key);
        long[] out = new long[a.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.get(i).getAsLong();
        }
        return out;
    }

    /** Geist-Zeile f\u00fcr die HUD: letzter Zielabstand zum Geist in Sekunden, oder "". */
    private static String ghostLine() {
        if (!TrainingDrills.AIM_GHOST.on() || ghostTimes == null || times.isEmpty()) {
            return "";
        }
        // Index of the most recently resolved target, compared with the ghost's time for the same
        // index.
        int i = times.size() - 1;
        // Once this run has resolved more targets than the ghost stored, no comparison is shown.
        if (i >= ghostTimes.length) {
            return "";
        }
        // Example: now 5200 ms into the run, ghost 6000 ms gives d = -800 and the ahead marker
        // with "0,8 s" (German locale, decimal comma); d = 0 also counts as ahead.
        long d = times.get(i) - ghostTimes[i]; // negativ = schneller als Geist
        String s = String.format(Locale.GERMANY, "%.1f s", Math.abs(d) / 1000.0);
        return " \u00a78\u00b7 " + (d <= 0 ? "\u00a7g\u25bc\u2212" + s : "\u00a76\u25b2+" + s);
    }

    /** Zeiten des eben gelaufenen Laufs als letzter Geist (+Bestzeit). */
    private static void saveRun(List<Long> t) {
        // The last run is overwritten on every saved run.
        JsonArray a = new JsonArray();
        for (long v : t) {
            a.add(new JsonPrimitive(v));
        }
        data().add("last_" + configKey(), a);
        String bestKey = "best_" + configKey();
        // Compares the final entries, i.e. when the last target was resolved: 41200 ms against a
        // best of 43050 ms replaces the best, while an equal time keeps the old one.
        boolean better = !t.isEmpty() && (!data().has(bestKey)
                || t.get(t.size() - 1) < data.getAsJsonArray(bestKey).get(data.getAsJsonArray(bestKey).size() - 1).getAsLong());
        if (better) {
            JsonArray b = new JsonArray();
            for (long v : t) {
                b.add(new JsonPrimitive(v));
            }
            data.add(bestKey, b);
        }
        // One save writes both the last and the possibly new best entry.
        save();
    }

    private static MinecraftServer server() {
        Minecraft mc = Minecraft.func_71410_x();
        // Returns null when the condition fails; toggle() treats null as not singleplayer, as its
        // message says.
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }

    public static boolean running() {
        return running;
    }

    /**
     * A second toggle while running ends the run without a summary or ghost save.
     */
    public static void toggle() {
        if (running) {
            stop(false);
            return;
        }
        // Refuses to start while a learning activity is active.
        if (ActiveLearning.active()) {
            say(tr("Beende zuerst deine laufende Lern\u00fcbung.", "End your current learning activity first."));
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        if (srv == null || mc.field_71439_g == null) {
            say("\u00a7h" + tr("Nur im Einzelspieler \u2013 erstelle eine Welt und starte dort.", "Singleplayer only \u2013 create a world and start there."));
            return;
        }
        // Only one training run at a time, so a running combat drill is stopped first.
        if (CombatDrill.running()) {
            // Nur ein Trainingslauf gleichzeitig.
            CombatDrill.stop(false);
        }
        mc.func_147108_a(null);
        targets = (int) Math.round(TrainingDrills.AIM_TARGETS.value());
        lifetimeMs = Math.round(TrainingDrills.AIM_LIFETIME.value());
        attempts = 0;
        points = 0;
        misses = 0;
        hits = 0;
        spawned = 0;
        lastAssessmentHit = 0L;
        reactSum = 0L;
        targetId = -1;
        // Bumping run makes spawn tasks queued by an earlier run discard themselves.
        run++;
        spawnPending = false;
        // The first target appears no sooner than 1500 ms after start, and runStartAt is the same
        // instant, so ghost time 0 is the first possible spawn.
        nextSpawnAt = System.currentTimeMillis() + 1500;
        runStartAt = nextSpawnAt;
        times.clear();
        // Assessments never load a ghost.
        ghostTimes = SkillAssessment.aim() ? null : (TrainingDrills.AIM_GHOST.on() ? loadGhost() : null);
        world = mc.field_71441_e;
        running = true;
        pauseAt = 0L;
        // The UUID is captured now because the lambda runs later on the server thread.
        final UUID id = mc.field_71439_g.func_110124_au();
        player = id;
        // The start task aborts if a learning activity began meanwhile; otherwise, in the training
        // world, it moves the player to the arena block centre (+0.5) at height 101.
        srv.func_152344_a(() -> {
            if (ActiveLearning.active()) {
                running = false; // Lern\u00fcbung begann, w\u00e4hrend der Server-Task wartete
                return;
            }
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null) {
                if (TrainingWorld.isTrainingWorld(sp.field_70170_p)) {
                    double x = TrainingWorld.ARENA[0] + 0.5, z = TrainingWorld.ARENA[1] + 0.5;
                    if (SkillAssessment.aim()) {
                        WorldServer w = (WorldServer) sp.field_70170_p;
                        if (w.func_175623_d(new BlockPos(x, 100, z))) {
                            TrainingWorld.buildArena(w); // Arena fehlt noch
                        }
                        // Motion fields are zeroed before repositioning, so the assessment player
                        // starts at rest facing the fixed target from spawn().
                        sp.field_70179_y = 0;
                        sp.field_70181_x = 0;
                        sp.field_70159_w = 0;
                        sp.field_70143_R = 0;
                        sp.field_71135_a.func_147364_a(x, 101, z, 0, 0);
                    } else {
                        sp.func_70634_a(x, 101, z);
                    }
                }
                // Captured before switching to survival, so stop() or onLogout can switch back.
                prevMode = sp.field_71134_c.func_73081_b();
                sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            }
        });
        if (SkillAssessment.aim()) {
            say(tr("Triff das seitlich laufende Ziel. Jeder Schlag z\u00e4hlt.", "Hit the strafing target. Every swing counts."));
        } else {
            say("\u00a7f" + tr(targets + " Ziele, jedes " + String.format(Locale.GERMANY, "%.1f", lifetimeMs / 1000.0) + " Sekunden. Dreh dich schnell hin und schlag zu \u2013 je schneller, desto mehr Punkte.",
                    targets + " targets, " + String.format(Locale.GERMANY, "%.1f", lifetimeMs / 1000.0) + " seconds each. Turn quickly and hit \u2013 the faster the more points."));
        }
    }

    /** Spawnt das n\u00e4chste Ziel im Server-Thread; Tasks aus einem \u00e4lteren Lauf werden verworfen. */
    private static void spawn() {
        // Returns without setting spawnPending, so a later tick retries while nextSpawnAt has
        // passed.
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) {
            return;
        }
        final UUID id = mc.field_71439_g.func_110124_au();
        // Run number at queue time; the task compares it with the current run.
        final int request = run;
        spawnPending = true;
        srv.func_152344_a(() -> {
            try {
                // Drops the task if the run was stopped, restarted, or a learning activity began.
                if (ActiveLearning.active() || !running || request != run) {
                    return;
                }
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                if (sp != null) {
                    spawn(sp);
                }
            } finally {
                // Only the matching run clears the flag; a stale task must not clear a flag that a
                // newer run's spawn has set, or two spawns could be queued.
                if (request == run) {
                    spawnPending = false;
                }
            }
        });
    }

    /** Setzt einen Schleim ohne KI als Ziel vor den Spieler. */
    private static void spawn(EntityPlayerMP sp) {
        WorldServer w = (WorldServer) sp.field_70170_p;
        // Assessment target sits at a fixed spot 2.3 blocks further along z than the player's
        // start point (2.8 - 0.5).
        if (SkillAssessment.aim()) {
            tx = TrainingWorld.ARENA[0] + 0.5;
            ty = 101;
            tz = TrainingWorld.ARENA[1] + 2.8; // mittig vor der Start-Blickrichtung
        } else {
            int cone = (int) Math.round(TrainingDrills.AIM_CONE.value());
            // The offset is a whole number in [-cone, cone] degrees added to the player's yaw;
            // with cone 30, a draw of 50 gives +20 degrees.
            double yaw = Math.toRadians(sp.field_70177_z + RNG.nextInt(2 * cone + 1) - cone);
            // Distance lies between AIM_DIST and AIM_DIST + 0.7; with -sin/cos, yaw 0 places the
            // target straight along +z from the player.
            double dist = TrainingDrills.AIM_DIST.value() + RNG.nextDouble() * 0.7;
            tx = sp.field_70165_t - Math.sin(yaw) * dist;
            tz = sp.field_70161_v + Math.cos(yaw) * dist;
            ty = sp.field_70163_u + 0.1 + RNG.nextDouble() * 1.3; // auf Brust- bis Kopfh\u00f6he
        }
        EntitySlime z = new EntitySlime(w);
        NBTTagCompound tag = new NBTTagCompound();
        z.func_70109_d(tag);
        // NoAI and Size are set on the tag between the two calls on the slime, giving a small
        // target that does not act on its own.
        tag.func_74774_a("NoAI", (byte) 1);
        tag.func_74768_a("Size", 1);
        z.func_70020_e(tag);
        z.func_70012_b(tx, ty, tz, 0, 0);
        // Counters and targetId change only when adding succeeds; otherwise targetId stays -1 and
        // onTick queues another spawn once spawnPending clears.
        if (w.func_72838_d(z)) {
            spawned++;
            spawnedAt = System.currentTimeMillis();
            targetId = z.func_145782_y();
        }
    }

    private static void removeTarget() {
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) {
            return;
        }
        final UUID id = mc.field_71439_g.func_110124_au();
        // The id is captured and targetId cleared at once, so onTick stops moving or expiring this
        // target before the removal task runs.
        final int pid = targetId;
        targetId = -1;
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            Entity z = sp == null ? null : sp.field_70170_p.func_73045_a(pid);
            if (z != null) {
                z.func_70106_y();
            }
        });
    }

    /** Ziel getroffen? (nur Server-Thread) -> Punkte nach Geschwindigkeit. */
    @SubscribeEvent
    public void onAttack(AttackEntityEvent e) {
        // Only server-side players count, and only while a run is active.
        if (!running || !(e.entityPlayer instanceof EntityPlayerMP) || e.target == null) {
            return;
        }
        if (e.target.func_145782_y() != targetId) {
            return;
        }
        // Every attack on the target is cancelled, including another player's or an out-of-reach
        // one, so the slime takes no damage; scoring needs the run's player within 3.0 reach.
        e.setCanceled(true);
        if (!e.entityPlayer.func_110124_au().equals(player)
                || !TrainingContact.reachable((EntityPlayerMP) e.entityPlayer, e.target, 3.0)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (SkillAssessment.aim()) {
            // Example: hits at 1000, 1300 and 1460 ms count, ignore, count, because 1300 - 1000 <
            // 450.
            if (now - lastAssessmentHit >= 450L) { // h\u00f6chstens ein gewerteter Treffer je 450 ms
                lastAssessmentHit = now;
                hits++;
                // Treffer sichtbar machen (Schadensanimation).
                e.target.field_70170_p.func_72960_a(e.target, (byte) 2);
            }
            return;
        }
        // Reaction time since the target entered the world.
        long t = now - spawnedAt;
        hits++;
        reactSum += t;
        // 10 Punkte bei Sofortreaktion, absinkend auf 1 \u2013 belohnt schnelles Anvisieren.
        points += Math.max(1, (int) Math.round(10.0 - 3L * t / 1000.0));
        // Recorded relative to runStartAt, matching the indices of the stored ghost.
        times.add(now - runStartAt);
        e.target.func_70106_y();
        targetId = -1;
        // nextInt(450) yields 0 to 449, so the next target comes 350 to 799 ms later.
        nextSpawnAt = System.currentTimeMillis() + 350 + RNG.nextInt(450);
        final Minecraft mc = Minecraft.func_71410_x();
        // This handler runs on the server thread, so the sound is queued for the client thread.
        mc.func_152344_a(() -> {
            if (Minecraft.func_71410_x().field_71439_g != null) {
                Minecraft.func_71410_x().field_71439_g.func_85030_a("random.orb", 0.5f, 1.2f);
            }
        });
    }

    // Eigene Schl\u00e4ge w\u00e4hrend einer Treffer-Probe z\u00e4hlen (clientseitig).
    // Maustasten werden wie in den Tastenbelegungen als Taste - 100 \u00fcbergeben.
    @SubscribeEvent
    public void onMouse(InputEvent.MouseInputEvent e) {
        // Only presses count; releases are ignored.
        if (Mouse.getEventButtonState()) {
            assessmentSwing(Mouse.getEventButton() - 100);
        }
    }

    @SubscribeEvent
    public void onKey(InputEvent.KeyInputEvent e) {
        // Key repeats are ignored, so holding the key counts as one attempt.
        if (Keyboard.getEventKeyState() && !Keyboard.isRepeatEvent()) {
            assessmentSwing(Keyboard.getEventKey());
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Only the run's own player logging out ends the run; the target is removed through that
        // player's world directly instead of through a queued task.
        if (running && e.player instanceof EntityPlayerMP && e.player.func_110124_au().equals(player)) {
            running = false;
            Entity z = e.player.field_70170_p.func_73045_a(targetId);
            if (z != null) {
                z.func_70106_y();
            }
            targetId = -1;
            if (prevMode != null) {
                ((EntityPlayerMP) e.player).func_71033_a(prevMode);
            }
        }
    }

    private static void assessmentSwing(int key) {
        Minecraft mc = Minecraft.func_71410_x();
        // An attempt counts only in an assessment, while a target stands, when the client check
        // passes and the key equals the code of the binding read here, which the comment above
        // describes as the swing.
        if (SkillAssessment.aim() && running && targetId >= 0 && mc.field_71462_r == null
                && key == mc.field_71474_y.field_74312_F.func_151463_i()) {
            attempts++;
        }
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Work runs once per tick, in the END phase.
        if (!running || e.phase != TickEvent.Phase.END) {
            return;
        }
        // Ends the run by clearing the flag only, without stop(), when the player or world is gone
        // or the world has changed.
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.field_71441_e != world) {
            running = false;
            return;
        }
        long now = System.currentTimeMillis();
        MinecraftServer srv = server();
        if (srv == null) {
            running = false;
            return;
        }
        boolean assessment = SkillAssessment.aim();
        // Pause: kein Spawn/Treffer-Fenster w\u00e4hrend das Spiel steht \u2013 sonst laufen
        // Lifetime/Reaktionszeit gegen ein nicht mitdrehbares Ziel. Alle Zeitgeber bleiben bis
        // zur Wiederaufnahme eingefroren.
        if (mc.func_147113_T()) {
            // Only the first paused tick sets pauseAt, so the span covers the whole pause.
            if (pauseAt == 0L) {
                pauseAt = now;
            }
            return;
        }
        // Example: paused at 10000, resumed at 13000, so 3000 ms is added to each stamp and
        // neither lifetime, reaction time nor ghost times include the pause.
        if (pauseAt != 0L) {
            long paused = now - pauseAt;
            spawnedAt += paused;
            nextSpawnAt += paused;
            runStartAt += paused;
            pauseAt = 0L;
        }
        if (targetId >= 0) {
            final int pid = targetId;
            // Seitliche Bewegung: in der Probe immer, sonst optional f\u00fcr jedes zweite Dreierpaket von Zielen.
            double off = assessment
                    ? 1.25 * Math.sin(SkillAssessment.elapsedTicks() * 0.17)
                    : TrainingDrills.AIM_MOVING.on() && spawned % 6 >= 3
                    ? 0.75 * Math.sin((now - spawnedAt) * 0.0024) : 0;
            final double x = tx + off;
            final double y = ty;
            final double z = tz;
            final UUID id = mc.field_71439_g.func_110124_au();
            // Each tick the target's velocity is zeroed and it moves to the new spot only if no
            // collision boxes lie there, so it stays put against walls.
            srv.func_152344_a(() -> {
                // The target stands in the player's world, where spawn() put it.
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                Entity t = sp == null ? null : sp.field_70170_p.func_73045_a(pid);
                if (t != null) {
                    t.field_70179_y = 0;
                    t.field_70181_x = 0;
                    t.field_70159_w = 0;
                    // Nur bewegen, wenn die neue Box frei von Kollisionen ist.
                    AxisAlignedBB proposed = t.func_174813_aQ().func_72317_d(
                            x - t.field_70165_t, y - t.field_70163_u, z - t.field_70161_v);
                    if (t.field_70170_p.func_72945_a(t, proposed).isEmpty()) {
                        t.func_70107_b(x, y, z);
                    }
                }
            });
            // A miss is also recorded in times, so ghost entries stay aligned with target order.
            if (!assessment && now - spawnedAt > lifetimeMs) { // nur Live-Runden: Proben verpassen nicht
                misses++;
                times.add(now - runStartAt);
                removeTarget();
                nextSpawnAt = now + 350 + RNG.nextInt(450);
            }
        } else if (!spawnPending && now >= nextSpawnAt) {
            if (!assessment && spawned >= targets) {
                stop(true);
            } else {
                spawn();
            }
        }
        // HUD refresh every 5 ticks; Math.min keeps the shown count at most the target total.
        if (!assessment && mc.field_71439_g.field_70173_aa % 5 == 0) {
            mc.field_71456_v.func_110326_a(SignalText.nativeText("\u00a7g" + tr("Ziele ", "Targets ") + "\u00a7f" + Math.min(targets, spawned) + "\u00a77/" + targets
                    + " \u00a78\u00b7 \u00a77" + tr("Treffer ", "Hits ") + "\u00a7f" + hits
                    + " \u00a78\u00b7 \u00a77" + tr("Punkte ", "Points ") + "\u00a7f" + points
                    + ghostLine()), false);
        }
    }

    /**
     * Bumping run makes pending spawn tasks discard themselves; the target is removed before the
     * mode is restored.
     */
    public static void stop(boolean finished) {
        boolean was = running;
        running = false;
        run++;
        removeTarget();
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv != null && mc.field_71439_g != null && prevMode != null) {
            final UUID id = mc.field_71439_g.func_110124_au();
            final WorldSettings.GameType mode = prevMode;
            srv.func_152344_a(() -> {
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                if (sp != null) {
                    sp.func_71033_a(mode);
                    // Only a player still in the training world is sent to the hub.
                    if (TrainingWorld.isTrainingWorld(sp.field_70170_p)) { // nur wer NOCH drin ist zur\u00fcck
                        TrainingWorld.hub(sp);
                    }
                }
            });
        }
        // Cleared even when no restore task was queued.
        prevMode = null;
        // The summary appears only for a run that was live, with a player present, outside an
        // assessment.
        if (!was || mc.field_71439_g == null || SkillAssessment.aim()) {
            return;
        }
        if (!finished) {
            say("\u00a77" + tr("Ziel-Trainer beendet.", "Target trainer stopped."));
            return;
        }
        // Integer average; with 0 hits the average is 0 instead of dividing by zero.
        long avg = hits == 0 ? 0 : reactSum / hits;
        // Only runs that reached the end through stop(true) get here, so an aborted run leaves the
        // ghost unchanged.
        if (!times.isEmpty()) {
            saveRun(times);
        }
        say("\u00a7f" + tr("Fertig: ", "Done: ") + "\u00a7e" + points + " " + tr("Punkte", "points") + " \u00a78\u00b7 \u00a77"
                + hits + "/" + targets + " " + tr("getroffen", "hit") + " \u00a78\u00b7 \u00a77"
                + tr("\u00d8 Reaktion ", "avg reaction ") + "\u00a7f" + avg + " ms");
        TrainingDrills.reportExternal("ziele20", points, false);
        // Tipp je nach Trefferquote bzw. Reaktionszeit.
        if (hits < targets * 0.7) {
            say("\u00a77" + tr("Tipp: Viele Ziele verpasst \u2013 dreh dich erst ganz zum Ziel und schlag dann, statt im Schwung zu klicken.",
                    "Tip: many targets missed \u2013 turn fully onto the target and then hit instead of clicking mid-swing."));
        } else if (avg > 1300) {
            say("\u00a77" + tr("Tipp: Du triffst, aber langsam. Halte die Maus locker und dreh mit dem Handgelenk statt mit dem ganzen Arm.",
                    "Tip: you hit but slowly. Keep a loose grip and turn with your wrist instead of your whole arm."));
        }
        // Clears the HUD line left by onTick.
        mc.field_71456_v.func_110326_a(SignalText.nativeText(""), false);
    }

    // Debug-Hilfen (nur Einzelspieler)
    public static String debugState() {
        return String.format(Locale.ROOT, "gespawnt %d, Treffer %d, verpasst %d, Punkte %d, Ziel %d",
                spawned, hits, misses, points, targetId);
    }

    /** Geist-Zeile wie im HUD, ohne Farbcodes. */
    public static String debugGhostLine() {
        String s = ghostLine();
        // Strips the colour codes and separator, leaving arrow and seconds.
        return s.isEmpty() ? "kein Geist/noch kein Ziel"
                : s.replaceAll("\u00a7.", "").replace("\u00b7 ", "");
    }

    /** Simuliert einen Treffer auf das aktuelle Ziel \u00fcber den Event-Bus. */
    public static void debugHit() {
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) {
            return;
        }
        final UUID id = mc.field_71439_g.func_110124_au();
        final int pid = targetId;
        // Posts a synthetic attack on the server thread, so onAttack's player and reach checks
        // still apply.
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            Entity z = sp == null ? null : sp.field_70170_p.func_73045_a(pid);
            if (z != null) {
                MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(sp, z));
            }
        });
    }
}
