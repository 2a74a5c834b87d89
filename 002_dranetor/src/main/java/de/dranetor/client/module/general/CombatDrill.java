/*
 * Runs a timed singleplayer melee drill against a zombie with its AI disabled, which circles the
 * player and strikes back at a pace set by the chosen level. Starting happens on the client, which
 * snapshots settings and schedules a server task that spawns the opponent and publishes its entity
 * id in partnerId. After that, each client tick advances the clock, counts swings and schedules a
 * server task that moves the zombie and applies its strike. Server event handlers filter and score
 * the player's hits. All of this shares the static run state, and stop, the logout handler or an
 * abort path restores game mode and difficulty.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Kampf-Training im Einzelspieler: ein KI-loser Trainings-Zombie umkreist den
 * Spieler, schlägt in stufenabhängigem Takt zurück und wird nur über diese
 * Klasse gesteuert. Gewertet werden Treffer in Reichweite, Combos und
 * kassierte Schläge.
 */
public final class CombatDrill {

    /**
     * Shared source for direction flips, orbit radius targets and attack intervals.
     */
    private static final Random RNG = new Random();

    // Rüstung des Gegners je CMB_ARMOR-Stufe (keine, Leder, Eisen)
    private static final ItemStack[] ARMOR_HELMET = {null, new ItemStack(Items.field_151024_Q),
            new ItemStack(Items.field_151028_Y)};
    /**
     * Indexed by the CMB_ARMOR index 0..2; index 0 is null, meaning no armor, and only the helmet
     * entry is null-checked before both arrays are read.
     */
    private static final ItemStack[] ARMOR_CHEST = {null, new ItemStack(Items.field_151027_R),
            new ItemStack(Items.field_151030_Z)};

    /**
     * The only instance is the one created in register, because the event handlers are instance
     * methods while all drill state is static.
     */
    private CombatDrill() {}

    public static void register() {
        SafeEvents.register(new CombatDrill());
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private static MinecraftServer server() {
        Minecraft mc = Minecraft.func_71410_x();
        // Returns the integrated server only in singleplayer; callers treat null as not
        // singleplayer and refuse to start or abort the run.
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }

    private static void say(String m) {
        Minecraft mc = Minecraft.func_71410_x();
        // Messages are silently dropped when no client player exists.
        if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component("\u00a78\u00bb \u00a7h[" + tr("Kampf", "Combat") + "] \u00a7r" + m));
    }

    // =====================================================================
    // Stufen (leicht/mittel/schwer): Schlagtakt, Bewegung
    // =====================================================================

    private static int level = 1;
    /**
     * Result key per level, passed to reportExternal when a run finishes.
     */
    private static final String[] LEVEL_KEY = {"kampfl60", "kampf60", "kampfs60"};

    // Server-Tuning je Stufe
    private static final int[] ATTACK_MIN = {26, 14, 8};
    /**
     * Ticks between strikes are ATTACK_MIN plus nextInt(ATTACK_VAR): easy 26..45, medium 14..27,
     * hard 8..17.
     */
    private static final int[] ATTACK_VAR = {20, 14, 10};
    /**
     * Upper bound on the zombie's horizontal step per server task, in blocks.
     */
    private static final double[] SPEED = {0.20, 0.28, 0.36};

    public static int level() { return level; }

    /**
     * Clamps into 0..2, so 5 becomes 2 and -1 becomes 0.
     */
    public static void setLevel(int l) { level = Math.max(0, Math.min(2, l)); }

    // =====================================================================
    // Lauf-Zustand
    // =====================================================================

    private static int duration = 20 * 60;          // 60 s
    /**
     * Volatile because server tasks and event handlers read it alongside the client tick.
     */
    private static volatile boolean running;
    public static boolean running() { return running; }
    /**
     * Compared in onHurt so that only this player's hits score.
     */
    private static volatile UUID trainee;
    /**
     * Stays -1 until the spawn task confirms the zombie, so tick tasks find no entity and return
     * until then.
     */
    private static int partnerId = -1;              // Server-Entity-ID des Gegners

    private static int ticks;                       // Trainings-Uhr (Client)
    private static int nextAttack;                  // Ticks bis zum nächsten Schlag
    private static int flipIn;                      // Ticks bis zum Richtungswechsel
    private static double angle;                    // Umkreisungswinkel
    /**
     * radius eases toward targetRadius each tick instead of jumping when a new target is drawn.
     */
    private static double radius = 2.8, targetRadius = 2.8;
    private static int dir = 1;

    // Snapshots für Abmeldung und Restore
    private static WorldSettings.GameType prevMode;
    private static EnumDifficulty prevDifficulty;
    private static EnumDifficulty prevClientDifficulty;
    /**
     * Client world whose difficulty was raised, kept so a restore never touches a different world.
     */
    private static World difficultyClientWorld;
    /**
     * World at start; onTick ends the run if the client world is no longer this object.
     */
    private static Object world;

    // Live-Wertung
    private static volatile int hits, kills, combo, maxCombo, taken, swings;
    /**
     * Starts far in the past so the first hit's gap exceeds 30 ticks and the combo begins at 1.
     */
    private static volatile int lastHitTick = -1000;

    // =====================================================================
    // Toggle
    // =====================================================================

    /** Startet mit der angegebenen Stufe (sonst CMB_LEVEL-Einstellung) oder beendet das Training. */
    public static void toggle(String lv) {
        // The level is only chosen when starting; a running drill stops whatever lv says.
        if (!running) {
            if (lv != null) {
                String l = lv.toLowerCase(Locale.ROOT);
                // The first letter decides: "leicht" or "easy" gives 0, "schwer" or "hard" gives
                // 2, anything else, such as "mittel", gives 1.
                level = l.startsWith("l") || l.startsWith("e") ? 0
                        : (l.startsWith("s") || l.startsWith("h") ? 2 : 1);
            } else {
                level = TrainingDrills.CMB_LEVEL.index();
            }
        }
        toggle();
    }

    public static void toggle() {
        // A second toggle while running stops without the result summary.
        if (running) { stop(false); return; }
        if (ActiveLearning.active()) {
            say(tr("Beende zuerst deine laufende Lernübung.", "End your current learning activity first."));
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        if (srv == null || mc.field_71439_g == null) {
            say("\u00a7h" + tr("Nur im Einzelspieler – erstelle eine Welt und starte dort.", "Singleplayer only – create a world and start there."));
            return;
        }
        // Ends a running knockback drill so the two drills never run together.
        if (KbTrainer.drillRunning()) KbTrainer.stopDrill();
        mc.func_147108_a(null);
        // The setting is in seconds, so 60 becomes 1200 ticks.
        duration = (int) Math.round(TrainingDrills.CMB_DURATION.value()) * 20;
        int armor = TrainingDrills.CMB_ARMOR.index();
        swings = taken = maxCombo = combo = kills = hits = 0;
        lastHitTick = -1000;
        ticks = 0;
        // The first strike comes after 50 ticks and the first direction change after 25.
        nextAttack = 50;
        flipIn = 25;
        angle = 0;
        radius = targetRadius = 2.8;
        // Reset so a swing still in progress from before the start is not missed as a new one.
        wasSwinging = false;
        partnerId = -1;
        world = mc.field_71441_e;
        // Set before the server task is scheduled so that task's abort paths can clear it.
        running = true;
        UUID id = mc.field_71439_g.func_110124_au();
        trainee = id;
        EnumDifficulty serverDifficulty = srv.func_71218_a(mc.field_71439_g.field_71093_bK)
                .func_175659_aa();
        // Only PEACEFUL is recorded; null means there is nothing to restore later.
        prevDifficulty = serverDifficulty == EnumDifficulty.PEACEFUL ? serverDifficulty : null;
        difficultyClientWorld = mc.field_71441_e;
        EnumDifficulty clientDifficulty = mc.field_71441_e.func_175659_aa();
        prevClientDifficulty = clientDifficulty == EnumDifficulty.PEACEFUL ? clientDifficulty : null;
        // Mirrors on the client world the PEACEFUL to EASY change the server task makes.
        if (prevClientDifficulty == EnumDifficulty.PEACEFUL)
            mc.field_71441_e.func_72912_H().func_176144_a(EnumDifficulty.EASY);

        // Runs on the server thread; every failure path clears running and undoes the difficulty
        // snapshots.
        srv.func_152344_a(() -> {
            // Checked again because a learning activity may have begun between scheduling and
            // execution.
            if (ActiveLearning.active()) {
                running = false;
                restoreClientDifficulty();
                return;
            }
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) { running = false; restoreClientDifficulty(); return; }
            WorldServer w = (WorldServer) sp.field_70170_p;
            // In the training world the player is moved to a fixed spot next to the arena origin
            // before the opponent is placed.
            if (TrainingWorld.isTrainingWorld(w))
                sp.func_70634_a(TrainingWorld.ARENA[0] + 0.5, 101, TrainingWorld.ARENA[1] + 3.5);
            prevMode = sp.field_71134_c.func_73081_b();
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            // Re-read on the server thread, so PEACEFUL is recorded even if the client-side read
            // missed it.
            if (w.func_175659_aa() == EnumDifficulty.PEACEFUL) {
                prevDifficulty = EnumDifficulty.PEACEFUL;
                w.func_72912_H().func_176144_a(EnumDifficulty.EASY);
            }
            // An empty hand receives an item so the player has something to hit with.
            if (sp.field_71071_by.func_70448_g() == null)
                sp.field_71071_by.func_70299_a(sp.field_71071_by.field_70461_c, new ItemStack(Items.field_151040_l));
            // Übrig gebliebene Trainingsgegner entsorgen (Doppelstart/Absturzrest)
            for (Object o : new ArrayList<>(w.field_72996_f))
                if (o instanceof EntityZombie && "\u00a7hTrainingsgegner".equals(((EntityZombie) o).func_95999_t()))
                    ((EntityZombie) o).func_70106_y();
            EntityZombie z = new EntityZombie(w);
            NBTTagCompound tag = new NBTTagCompound();
            // Writes the entity to NBT, sets NoAI in the tag and reads it back, which is how the
            // flag reaches the zombie.
            z.func_70109_d(tag);
            tag.func_74774_a("NoAI", (byte) 1);   // KI aus – bewegt/schlägt nur über uns
            z.func_70020_e(tag);
            // Slot 4 takes the helmet and slot 3 the chestplate; copies are used so the shared
            // template stacks are not handed to the entity.
            if (ARMOR_HELMET[armor] != null) {
                z.func_70062_b(4, ARMOR_HELMET[armor].func_77946_l());
                z.func_70062_b(3, ARMOR_CHEST[armor].func_77946_l());
            }
            z.func_70062_b(0, new ItemStack(Items.field_151040_l));
            // The leftover sweep above identifies earlier opponents by exactly this string, so
            // both must match.
            z.func_96094_a("\u00a7hTrainingsgegner");
            z.func_174805_g(true);   // Namensschild immer anzeigen
            // Radius 2.8 at angle 0 puts the zombie 2.8 blocks toward +x of the player.
            place(z, sp, 2.8, 0);
            BlockPos spawn = new BlockPos(z);
            // All flags start false, so an exception inside the try leads straight into the
            // cleanup branch.
            boolean chunkReady = false, spawnAccepted = false, registered = false;
            try {
                w.func_175726_f(spawn);
                chunkReady = w.func_175667_e(spawn);
                spawnAccepted = w.func_72838_d(z);   // false = Vanilla lehnt Entity ab
                // Accepted only if the id lookup returns this very zombie and it is in the loaded
                // entity list.
                registered = w.func_73045_a(z.func_145782_y()) == z && w.field_72996_f.contains(z);
            } catch (RuntimeException ex) {
                BwLog.LOG.warn("[Kampf] Gegner konnte nicht erzeugt werden", ex);
            }
            // Chunk coordinates come from shifting by 4, so block x 37 logs chunk 2.
            BwLog.LOG.info("[Kampf] Gegnerstart chunk=" + (spawn.func_177958_n() >> 4)
                    + "/" + (spawn.func_177952_p() >> 4) + " chunkReady=" + chunkReady
                    + " spawnAccepted=" + spawnAccepted + " registered=" + registered);
            if (!chunkReady || !spawnAccepted || !registered) {
                z.func_70106_y();
                partnerId = -1;
                running = false;
                if (prevMode != null) sp.func_71033_a(prevMode);
                // Difficulty is restored only while it is still EASY, so a change made by the
                // player in the meantime is kept.
                if (prevDifficulty != null && w.func_175659_aa() == EnumDifficulty.EASY)
                    w.func_72912_H().func_176144_a(prevDifficulty);
                restoreClientDifficulty();
                if (TrainingWorld.isTrainingWorld(w)) TrainingWorld.hub(sp);
                // The message is handed to the client thread because this code runs on the server
                // thread.
                mc.func_152344_a(() -> say("\u00a7h" + tr(
                        "Gegner konnte nicht gestartet werden. Bitte versuche es erneut.",
                        "The opponent could not start. Please try again.")));
                return;
            }
            // Publishing the id last makes tick tasks and hit handlers act only on a fully spawned
            // opponent.
            partnerId = z.func_145782_y();
        });

        // The level name shown is picked by the same index, 0..2, as the tuning arrays.
        say("\u00a7f" + tr("60 Sekunden (" + new String[] {"leicht", "mittel", "schwer"}[level]
                + "): schlag so oft und so sauber wie möglich zu. Er schlägt zurück – wer getroffen wird, verliert die Combo.",
                "60 seconds (" + new String[] {"easy", "medium", "hard"}[level]
                + "): hit as often and as cleanly as you can. He hits back – getting hit breaks your combo."));
    }

    /**
     * Places the entity at angle a and distance r around the player and turns it toward them: for
     * a=0 and r=2.8 it sits at +2.8 x, atan2(0, -2.8) is 180 degrees, and minus 90 gives yaw 90,
     * which faces back toward -x.
     */
    private static void place(Entity z, EntityPlayerMP sp, double r, double a) {
        double x = sp.field_70165_t + Math.cos(a) * r, pz = sp.field_70161_v + Math.sin(a) * r;
        float face = (float) Math.toDegrees(Math.atan2(sp.field_70161_v - pz, sp.field_70165_t - x)) - 90f;
        z.func_70012_b(x, sp.field_70163_u, pz, face, 0);
        z.func_70034_d(face);
    }

    // =====================================================================
    // Server-Hook: nur reale Treffer zählen
    // =====================================================================

    @SubscribeEvent
    public void onMelee(AttackEntityEvent e) {
        // Only server-side attacks on the current opponent are considered.
        if (!running || e.entityPlayer.field_70170_p.field_72995_K) return;
        if (!(e.entityPlayer instanceof EntityPlayerMP)) return;
        if (e.target == null || e.target.func_145782_y() != partnerId) return;
        // Within 3 blocks the attack proceeds and scoring happens later in onHurt.
        if (!TrainingContact.reachable((EntityPlayerMP) e.entityPlayer, e.target, 3.0))
            e.setCanceled(true); // außer Reichweite → Angriff verwerfen
    }

    @SubscribeEvent
    public void onHurt(LivingHurtEvent e) {
        if (!running) return;
        // Damage to any other entity is ignored.
        if (e.entityLiving == null || e.entityLiving.func_145782_y() != partnerId) return;
        if (!(e.source.func_76346_g() instanceof EntityPlayerMP)) return;
        EntityPlayerMP attacker = (EntityPlayerMP) e.source.func_76346_g();
        // Hits from other players or from beyond 3 blocks are cancelled, so they neither hurt nor
        // score.
        if (!attacker.func_110124_au().equals(trainee) || !TrainingContact.reachable(attacker, e.entityLiving, 3.0)) {
            e.setCanceled(true); // fremde oder ferne Treffer zählen nicht
            return;
        }
        // Uses the client tick clock read from the server thread, so combo gaps are measured in
        // drill ticks.
        int now = ticks;
        hits++;
        // Hits at ticks 100 and 125 are 25 apart, giving combo 2; a next hit at 160 is 35 later
        // and restarts at 1.
        combo = (now - lastHitTick) <= 30 ? combo + 1 : 1; // ≤1,5 s = gleiche Combo
        maxCombo = Math.max(maxCombo, combo);
        lastHitTick = now;
        // With 4 health and 6 damage the result is -2, so the hit is cancelled, counted as a kill
        // and health is reset to maximum, keeping the same opponent alive.
        if (e.entityLiving.func_110143_aJ() - e.ammount <= 0) { // tödlich: als Sieg zählen, Gegner heilen
            e.setCanceled(true);
            kills++;
            e.entityLiving.func_70606_j(e.entityLiving.func_110138_aP());
        }
    }

    // =====================================================================
    // Uhr (Client), KI + Strafe (Server-Task)
    // =====================================================================

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Runs on the server thread itself, so cleanup happens directly rather than through a
        // scheduled task.
        if (!running || !(e.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP sp = (EntityPlayerMP) e.player;
        running = false;
        restoreClientDifficulty();
        Entity z = sp.field_70170_p.func_73045_a(partnerId);
        if (z != null) z.func_70106_y();
        partnerId = -1;
        if (prevMode != null) sp.func_71033_a(prevMode);
        if (prevDifficulty != null && sp.field_70170_p.func_175659_aa() == EnumDifficulty.EASY)
            sp.field_70170_p.func_72912_H().func_176144_a(prevDifficulty);
    }

    /**
     * Used together with lastSwingInt to turn the local swing state into a count of swing starts.
     */
    private static boolean wasSwinging;
    private static int lastSwingInt;

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Counts once per client tick, at the END phase only.
        if (!running || e.phase != TickEvent.Phase.END) { return; }
        // Leaving or switching worlds ends the run quietly, with no summary and no server cleanup
        // task.
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.field_71441_e != world) {
            running = false;
            restoreClientDifficulty();
            return;
        }
        // While this holds the tick is skipped entirely, so the clock, movement and attack
        // countdowns all freeze.
        if (mc.func_147113_T()) return;
        ticks++;

        // Schwung liegt nur lokal vor → echte Schlagversuche client-seitig zählen
        boolean sw = mc.field_71439_g.field_82175_bq;
        // A swing counts at its rising edge, or when the swing progress value drops while still
        // swinging, which means a new swing restarted the animation.
        if (sw && (!wasSwinging || mc.field_71439_g.field_110158_av < lastSwingInt)) swings++;
        wasSwinging = sw;
        lastSwingInt = mc.field_71439_g.field_110158_av;

        // Reaching the duration ends the run with the summary.
        if (ticks >= duration) { stop(true); return; }

        // KI-Steuerung auf Server-Thread: umkreisen, Richtung wechseln, austeilen
        MinecraftServer srv = server();
        if (srv == null) {
            running = false;
            restoreClientDifficulty();
            return;
        }
        // Every 15..44 ticks a random direction and a new radius between 1.9 and 3.5 blocks are
        // drawn.
        if (--flipIn <= 0) {
            flipIn = 15 + RNG.nextInt(30);
            dir = RNG.nextBoolean() ? 1 : -1;
            targetRadius = 1.9 + RNG.nextDouble() * 1.6;
        }
        // Closes 12 percent of the gap per tick: from 2.8 toward 1.9 the first step is -0.108.
        radius += (targetRadius - radius) * 0.12;
        // 0.07 radians per tick, so one full orbit takes about 90 ticks.
        angle += dir * 0.07;
        // The strike decision is made on the client tick, and the countdown restarts even if the
        // server task later finds the player out of reach.
        boolean attack = --nextAttack <= 0;
        if (attack) nextAttack = ATTACK_MIN[level] + RNG.nextInt(ATTACK_VAR[level]);

        UUID id = mc.field_71439_g.func_110124_au();
        int pid = partnerId;
        // Snapshots for the task, since the fields change again on the next tick.
        double r = radius, a = angle;
        srv.func_152344_a(() -> {
            // Drops stale tasks from a stopped run or a replaced opponent.
            if (!running || pid != partnerId) return;
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            Entity z = sp == null ? null : sp.field_70170_p.func_73045_a(pid);
            if (!(z instanceof EntityZombie)) return;
            EntityZombie zo = (EntityZombie) z;
            // Steuern (nur außerhalb der Hitflash-Stunlock-Phase, sonst federt es)
            if (zo.field_70737_aN == 0) {
                double tx = sp.field_70165_t + Math.cos(a) * r, tz = sp.field_70161_v + Math.sin(a) * r;
                // Moves 35 percent of the way to the orbit point, capped at SPEED: a 1-block gap
                // gives 0.35, cut to 0.28 on medium.
                double mx = (tx - zo.field_70165_t) * 0.35, mz = (tz - zo.field_70161_v) * 0.35;
                double len = Math.hypot(mx, mz);
                if (len > SPEED[level]) { mx = mx / len * SPEED[level]; mz = mz / len * SPEED[level]; }
                zo.func_70091_d(mx, 0, mz);
            }
            // Blickrichtung + Rücksnap (falls geschoben)
            float face = (float) Math.toDegrees(Math.atan2(sp.field_70161_v - zo.field_70161_v,
                    sp.field_70165_t - zo.field_70165_t)) - 90f;
            // Facing is recomputed every task so the zombie keeps looking at the player even when
            // it was not moved.
            zo.field_70177_z = face;
            zo.func_70034_d(face);
            // If pushed more than 32 blocks away or more than 8 below the player, the zombie is
            // put straight back on the orbit.
            if (zo.func_70032_d(sp) > 32 || zo.field_70163_u < sp.field_70163_u - 8)
                place(zo, sp, r, a);

            // Strafe: fairer Schlag, sobald er Reichweite hat
            if (attack && TrainingContact.reachable(zo, sp, 3.0)) {
                zo.func_71038_i();
                // The player takes 1 damage and is then healed to maximum and fed, so a landed
                // strike only costs the combo and raises taken.
                boolean accepted = sp.func_70097_a(DamageSource.func_76358_a(zo), 1.0F);
                sp.func_70606_j(sp.func_110138_aP());
                sp.func_71024_bL().func_75122_a(20, 1f);
                if (accepted) {
                    taken++;
                    combo = 0;
                }
            }
        });
    }

    // Punkte: Treffer zählen, Combo krönen, Treffer kosten
    static int score() {
        // Example: 48 hits, best combo 7 and 5 taken give 48 + 35 - 5 = 78; the result is never
        // below 0.
        return Math.max(0, hits + 5 * maxCombo - taken);
    }

    /**
     * Clears the snapshot before scheduling, so a second call restores nothing; the restore runs
     * on the client thread and only if the same world is still loaded and still EASY.
     */
    private static void restoreClientDifficulty() {
        World originalWorld = difficultyClientWorld;
        EnumDifficulty original = prevClientDifficulty;
        difficultyClientWorld = null;
        prevClientDifficulty = null;
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_152344_a(() -> {
            if (originalWorld != null && mc.field_71441_e == originalWorld && original != null
                    && originalWorld.func_175659_aa() == EnumDifficulty.EASY)
                originalWorld.func_72912_H().func_176144_a(original);
        });
    }

    /**
     * Safe to call when not running: it still schedules cleanup but prints nothing.
     */
    public static void stop(boolean finished) {
        boolean was = running;
        running = false;
        restoreClientDifficulty();
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv != null && mc.field_71439_g != null) {
            UUID id = mc.field_71439_g.func_110124_au();
            // Captured before partnerId is reset below, because the server task runs later.
            int pid = partnerId;
            WorldSettings.GameType mode = prevMode;
            EnumDifficulty diff = prevDifficulty;
            srv.func_152344_a(() -> {
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                if (sp == null) { return; }
                Entity z = sp.field_70170_p.func_73045_a(pid);
                if (z != null) z.func_70106_y();
                if (mode != null) sp.func_71033_a(mode);
                if (diff != null && sp.field_70170_p.func_175659_aa() == EnumDifficulty.EASY)
                    sp.field_70170_p.func_72912_H().func_176144_a(diff);
                if (TrainingWorld.isTrainingWorld(sp.field_70170_p)) TrainingWorld.hub(sp);
            });
        }
        partnerId = -1;
        // A summary or stop message appears only if a run was actually active.
        if (!was || mc.field_71439_g == null) return;
        if (!finished) { say("\u00a77" + tr("Kampf-Training beendet.", "Combat drill stopped.")); return; }
        int sc = score();
        // Accuracy is hits per swing, capped at 100: 48 of 70 is 68.57, printed as "69 %".
        double acc = swings == 0 ? 0 : Math.min(100, hits * 100.0 / swings);
        say("\u00a7f" + tr("Fertig: ", "Done: ") + "\u00a7e" + sc + " " + tr("Punkte", "points")
                + " \u00a78· \u00a77" + hits + " " + tr("Treffer", "hits")
                + String.format(Locale.ROOT, " (%.0f %%)", acc) + " \u00a78· \u00a77"
                + tr("Combo ", "combo ") + "\u00a7f" + maxCombo
                + " \u00a78· \u00a77" + kills + " " + tr("Siege", "kills")
                + " \u00a78· \u00a77" + taken + " " + tr("kassiert", "taken"));
        TrainingDrills.reportExternal(LEVEL_KEY[level], sc, false);
        // Tipp zum größten Schwachpunkt: Trefferquote, sonst Combo-Länge
        if (acc < 55 && swings >= 20)
            say("\u00a77" + tr("Tipp: Über die Hälfte deiner Schläge geht ins Leere – schlag erst, wenn du sicher triffst, und halt das Fadenkreuz am Gegner.",
                    "Tip: over half your swings miss – hit when you are sure and keep your crosshair on him."));
        else if (maxCombo < 4)
            say("\u00a77" + tr("Tipp: Deine Combos sind kurz. Bleib nah dran, geh nach dem Treffer sofort wieder auf ihn und lauf nicht rückwärts.",
                    "Tip: your combos are short. Stay close, re-engage right after a hit and do not walk backwards."));
        BwLog.LOG.info("[Kampf] " + sc + " Punkte, Treffer " + hits + "/" + swings
                + ", Combo " + maxCombo + ", Siege " + kills + ", kassiert " + taken);
    }

    // =====================================================================
    // HUD
    // =====================================================================

    static List<String> hudLines() {
        // The first line shows remaining seconds rounded up: with 1200 ticks and tick 1, (1199 +
        // 19) / 20 gives 60.
        if (!running) return Collections.emptyList();
        return Arrays.asList(
                "\u00a7h" + tr("Kampf-Training", "Combat drill") + " \u00a77" + Math.max(0, (duration - ticks + 19) / 20) + " s",
                "\u00a77" + tr("Treffer ", "Hits ") + "\u00a7f" + hits
                        + " \u00a78· \u00a77Combo \u00a7f" + combo + " \u00a78(" + maxCombo + ") \u00a78· \u00a77"
                        + tr("Kassiert ", "Taken ") + "\u00a7f" + taken);
    }

    /**
     * Deals n hits of 6 damage from the player on the server, resetting the zombie's hurt cooldown
     * before each so every hit lands and passes through onHurt.
     */
    public static void debugPlayerHits(int n) {
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        if (srv == null || mc.field_71439_g == null) return;
        UUID id = mc.field_71439_g.func_110124_au();
        int pid = partnerId;
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            Entity z = sp == null ? null : sp.field_70170_p.func_73045_a(pid);
            if (!(z instanceof EntityZombie)) return;
            for (int i = 0; i < n; i++) {
                ((EntityZombie) z).field_70172_ad = 0;
                z.func_70097_a(DamageSource.func_76365_a(sp), 6f);
            }
        });
    }

    /**
     * Plain snapshot of the counters and the opponent id for debug output.
     */
    public static String debugState() {
        return "ticks " + ticks + ", Treffer " + hits + ", Schlaege " + swings
                + ", kassiert " + taken + ", Gegner " + partnerId;
    }

    /**
     * Sets fixed counters and marks the run active so stop(true) prints a full summary: score 78
     * and 69 % accuracy.
     */
    public static void debugResult() {
        hits = 48;
        swings = 70;
        kills = 9;
        maxCombo = 7;
        taken = 5;
        running = true;
        stop(true);
    }
}
