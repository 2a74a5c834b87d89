/*
 * Runs a timed bed-defence exercise on the integrated server. toggle builds a grey platform with a
 * bed, swaps out the player's inventory, mode and difficulty, and starts a build countdown. A
 * client tick handler then spawns attackers and queues a server task on every tick; that task
 * steers each attacker through advanceEnemy, counts kills, refills empty slots and notices a
 * destroyed bed. All state is static and shared between the client thread and server tasks, with
 * the ENEMIES list guarded by its own monitor. stop, or onLogout when the player leaves, removes
 * attackers and arena blocks and hands back the saved inventory, mode, difficulty and position.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.BlockDirectional;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * "Verteidigung": Bedwars-Inselsimulation im Einzelspieler.
 *  1) Arenastart: graue 21 x 21-Plattform, das Bett mittig und ein festes Startinventar;
 *  2) Bauphase: Der Spieler legt eigene Blöcke um bzw. über das Bett;
 *  3) Verteidigungsphase: Angreifer erscheinen von einer der vier Seiten, bauen Blöcke im Weg ab und
 *     zerstören das Bett, sobald sie es erreichen.
 *
 * <p>Punkte: überlebte Sekunden plus 3 P je besiegtem Angreifer und +20 P, wenn das Bett bis zum
 * Ende hält.</p>
 */
public final class DefendDrill {
    /**
     * Private, yet register creates one instance so the event bus can reach the non-static
     * handlers; every piece of drill state lives in static fields.
     */
    private DefendDrill() {
    }

    /**
     * These are only defaults; toggle overwrites both from the drill settings as seconds times 20,
     * e.g. a build setting of 15 gives 300 ticks.
     */
    private static int BUILD_TICKS = 300;  // 15 Sekunden Baupause.
    private static int DEFEND_TICKS = 1800; // 90 Sekunden Verteidigung.
    private static final Random RNG = new Random();
    private static final String NAME = "§hAngreifer";
    /**
     * Written by the client thread and by server tasks, hence volatile; onTick does nothing while
     * it is false.
     */
    private static volatile boolean running;
    /**
     * ticks counts client ticks since toggle, build phase included; kills is only raised inside
     * the server task queued by onTick.
     */
    private static int ticks, kills;
    /**
     * Arena anchor: the platform lies at height by, the bed foot at (bx, by+1, bz) and its head
     * one block further at bz+1.
     */
    private static int bx, by, bz;
    /**
     * Counts defence-phase ticks only; stop converts it into the survived seconds.
     */
    private static int phaseTicks;
    private static boolean defending;
    /**
     * One int[4] per attacker slot: entity id or -1, mining step counter, respawn countdown, and
     * spawn side 0 to 3. Structural changes happen under synchronized(ENEMIES) because server
     * tasks read it; the arrays themselves are changed in place by the server task through its
     * snapshot.
     */
    private static final List<int[]> ENEMIES = new ArrayList<>();
    /**
     * Maps an attacker's entity id to the block it is currently working on; switching to a
     * different block resets that attacker's step counter in p[1].
     */
    private static final Map<Integer, BlockPos> MINING = new HashMap<>();
    /**
     * Side index of the attacker that broke the bed, used by stop to pick a compass word for the
     * tip; -1 when no breach happened.
     */
    private static int lastBreachSide = -1;
    /**
     * Player position and rotation captured in the setup task and replayed by stop or onLogout.
     */
    private static double sx, sy, sz;
    private static float syaw, spitch;
    /**
     * Copy of the main inventory taken at start; set to null once handed back, so it is returned
     * at most once.
     */
    private static ItemStack[] savedInv;
    private static WorldSettings.GameType prevMode;
    /**
     * Non-null only when the server world was peaceful; the restore code puts it back only if the
     * world still reads EASY.
     */
    private static EnumDifficulty prevDiff;
    // Frühere Schwierigkeit der Clientwelt, falls sie friedlich war.
    private static EnumDifficulty prevClientDifficulty;
    /**
     * The client world whose difficulty was raised; restoreClientDifficulty acts only while this
     * is still the loaded world.
     */
    private static World difficultyClientWorld;
    /**
     * Identity of the client world at start; onTick ends the drill as soon as a different world is
     * loaded.
     */
    private static Object world;
    /**
     * Set by the server task when an attacker finishes the bed; onTick only sees it on a later
     * tick and then calls stop(true).
     */
    private static volatile boolean bedGone;
    // Diagnose: Zustand des ersten Angreifers.
    private static volatile String dbg = "";

    public static void register() {
        SafeEvents.register(new DefendDrill());
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /**
     * Sends the text to the local player with a localized prefix; with no player present the
     * message is silently dropped.
     */
    private static void say(String m) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(SignalText.component(
                    "§8» §6[" + tr("Verteidigung", "Defence") + "] §r" + m));
        }
    }

    /**
     * Returns the integrated server only when func_71356_B holds, otherwise null; callers treat
     * null as "not singleplayer" and abort or stop.
     */
    private static MinecraftServer server() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }

    public static boolean running() {
        return running;
    }

    /** Abbauzeit eines Blocks in Angreifer-Schritten aus seiner Härte, höchstens 200. */
    static int mineTicks(Block b, WorldServer w, BlockPos p) {
        // Steps grow linearly with hardness: a hardness of 2.0 gives round(28) + 6 = 34 steps, and
        // advanceEnemy adds one step per server pass.
        float h = b.func_176195_g(w, p);
        // A negative value maps straight to the 200-step cap.
        if (h < 0) return 200;
        return Math.min(200, Math.round(h * 14f) + 6);
    }

    /**
     * A call while running stops without a score. Otherwise it refuses during a learning activity
     * or without an integrated server, stops other drills, loads settings, resets counters, picks
     * the arena and queues the server-side setup; the client countdown starts at once, even before
     * that setup task has run.
     */
    public static void toggle() {
        if (running) { stop(false); return; }
        if (ActiveLearning.active()) {
            say(tr("Beende zuerst deine laufende Lernübung.", "End your current learning activity first."));
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        if (srv == null || mc.field_71439_g == null) {
            say("§h" + tr("Nur im Einzelspieler – erstelle eine Welt und starte dort.",
                    "Singleplayer only – create a world and start there."));
            return;
        }
        if (CombatDrill.running()) CombatDrill.stop(false);
        if (AimDrill.running()) AimDrill.stop(false);
        mc.func_147108_a(null);
        BUILD_TICKS = (int) Math.round(TrainingDrills.DEF_BUILD.value()) * 20;
        DEFEND_TICKS = (int) Math.round(TrainingDrills.DEF_TIME.value()) * 20;
        kills = 0;
        ticks = 0;
        defending = false;
        bedGone = false;
        lastBreachSide = -1;
        ENEMIES.clear();
        MINING.clear();
        // The arena is placed via TrainingWorld.zone from a point 300 blocks along x from the
        // player; only x and z come from the result, and the height is fixed at 110.
        int[] at = TrainingWorld.zone(
                TrainingWorld.DEFEND,
                (int) Math.floor(mc.field_71439_g.field_70165_t) + 300,
                (int) Math.floor(mc.field_71439_g.field_70161_v));
        bx = at[0];
        bz = at[1];
        by = 110;
        world = mc.field_71441_e;
        running = true;
        UUID id = mc.field_71439_g.func_110124_au();
        EnumDifficulty serverDifficulty = srv.func_71218_a(mc.field_71439_g.field_71093_bK)
                .func_175659_aa();
        // Records the difficulty only if it is peaceful; the setup task repeats this check on the
        // player's actual server world.
        prevDiff = serverDifficulty == EnumDifficulty.PEACEFUL ? serverDifficulty : null;
        difficultyClientWorld = mc.field_71441_e;
        EnumDifficulty clientDifficulty = mc.field_71441_e.func_175659_aa();
        // Friedliche Clientwelt vorübergehend auf Leicht stellen.
        prevClientDifficulty = clientDifficulty == EnumDifficulty.PEACEFUL ? clientDifficulty : null;
        if (prevClientDifficulty == EnumDifficulty.PEACEFUL) {
            mc.field_71441_e.func_72912_H().func_176144_a(EnumDifficulty.EASY);
        }
        // Welt einrichten und den Spieler im Server-Thread versetzen.
        srv.func_152344_a(() -> {
            // Conditions are checked again inside the task because they may have changed since it
            // was queued; on abort running is cleared and the client difficulty is put back.
            if (ActiveLearning.active()) { running = false; restoreClientDifficulty(); return; }
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) { running = false; restoreClientDifficulty(); return; }
            WorldServer w = (WorldServer) sp.field_70170_p;
            sx = sp.field_70165_t;
            sy = sp.field_70163_u;
            sz = sp.field_70161_v;
            syaw = sp.field_70177_z;
            spitch = sp.field_70125_A;
            prevMode = sp.field_71134_c.func_73081_b();
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            // Friedliche Serverwelt vorübergehend auf Leicht stellen.
            if (w.func_175659_aa() == EnumDifficulty.PEACEFUL) {
                prevDiff = EnumDifficulty.PEACEFUL;
                w.func_72912_H().func_176144_a(EnumDifficulty.EASY);
            }
            // Inventar sichern und leeren.
            savedInv = new ItemStack[sp.field_71071_by.field_70462_a.length];
            // Each non-null stack is stored through func_77946_l and its slot emptied, so the kit
            // below is not mixed with the player's own items.
            for (int i = 0; i < savedInv.length; i++) {
                ItemStack st = sp.field_71071_by.field_70462_a[i];
                savedInv[i] = st == null ? null : st.func_77946_l();
                sp.field_71071_by.field_70462_a[i] = null;
            }
            // Graue 21 x 21-Plattform legen und darüber sechs Blöcke freiräumen.
            for (int dx = -10; dx <= 10; dx++)
                for (int dz = -10; dz <= 10; dz++) {
                    w.func_175656_a(new BlockPos(bx + dx, by, bz + dz),
                            Blocks.field_150406_ce.func_176203_a(
                                    EnumDyeColor.GRAY.func_176765_a()));
                    for (int dy = 1; dy <= 6; dy++) w.func_175698_g(new BlockPos(bx + dx, by + dy, bz + dz));
                }
            // Bett mittig auf die Plattform setzen.
            IBlockState base = Blocks.field_150324_C.func_176223_P()
                    .func_177226_a(BlockDirectional.field_176387_N,
                            EnumFacing.SOUTH);
            // Foot at bz and head at bz+1, both facing south; attackers aim at z = bz+1.0, the
            // seam between the two halves.
            w.func_175656_a(new BlockPos(bx, by + 1, bz),
                    base.func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.FOOT));
            w.func_175656_a(new BlockPos(bx, by + 1, bz + 1),
                    base.func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.HEAD));
            // Zufällige Teamfarbe und Startinventar: Schwert, Wolle, Holz, Endstein, Glas, Spitzhacke.
            EnumDyeColor team = EnumDyeColor.values()[RNG.nextInt(16)];
            sp.field_71071_by.field_70462_a[0] = new ItemStack(Items.field_151040_l);
            sp.field_71071_by.field_70462_a[1] = new ItemStack(Blocks.field_150325_L, 64, team.func_176765_a());
            sp.field_71071_by.field_70462_a[2] = new ItemStack(Blocks.field_150344_f, 32);
            sp.field_71071_by.field_70462_a[3] = new ItemStack(Blocks.field_150377_bs, 24);
            sp.field_71071_by.field_70462_a[4] = new ItemStack(Blocks.field_150399_cn, 16, team.func_176765_a());
            sp.field_71071_by.field_70462_a[5] = new ItemStack(Items.field_151035_b);
            // Selects slot 1, the wool stack, so the player can build straight away; the container
            // call then pushes the new kit to the client.
            sp.field_71071_by.field_70461_c = 1;
            sp.field_71069_bz.func_75142_b();
            sp.field_70143_R = 0;
            sp.field_70179_y = 0;
            sp.field_70181_x = 0;
            sp.field_70159_w = 0;
            // Moves the player 3.5 blocks along +x from the bed foot on top of the platform, with
            // fixed rotation values.
            sp.field_71135_a.func_147364_a(bx + 3.5, by + 1, bz + 0.5, 90f, 15f);
        });
        // The announced time is BUILD_TICKS / 20, e.g. 300 ticks give "15".
        say("§f" + tr(BUILD_TICKS / 20 + " Sekunden: schütz dein Bett! Wolle ist schnell weg, "
                        + "Endstein hält lange, Holz ist ein guter Mix. Danach graben sich Angreifer durch.",
                BUILD_TICKS / 20 + " seconds: protect your bed! Wool goes quickly, end stone lasts, "
                        + "planks are a good mix. Then attackers dig through."));
    }

    /**
     * The side is chosen on the calling thread before queuing. The slot must already exist in
     * ENEMIES; it stays at id -1 until this task has added the zombie and written its id.
     */
    private static void spawnEnemy(MinecraftServer srv, UUID id, int slot) {
        int side = RNG.nextInt(4);
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) return;
            WorldServer w = (WorldServer) sp.field_70170_p;
            // Eine zufällige Seite in acht Blöcken Abstand, mit leichter Streuung entlang der Seite.
            double[][] sides = {{0, -8}, {8, 0}, {0, 8}, {-8, 0}};
            // Jitter lies in [-2, 2) and is applied along the side only: x for sides 0 and 2, z
            // for sides 1 and 3.
            double jitter = RNG.nextDouble() * 4.0 - 2.0;
            // Example: side 1 with jitter 1.3 gives x = bx + 8.5 and z = bz + 1.0 + 1.3 = bz +
            // 2.3.
            double x = bx + 0.5 + sides[side][0] + (side % 2 == 0 ? jitter : 0);
            double z = bz + 1.0 + sides[side][1] + (side % 2 == 1 ? jitter : 0);
            EntityZombie zo = new EntityZombie(w);
            // NoAI vor dem Weltbeitritt setzen; die Steuerung übernimmt advanceEnemy.
            NBTTagCompound tag = new NBTTagCompound();
            // The entity is written to a tag, the flag is set, and the tag is read back, so the
            // flag takes effect before the entity joins the world.
            zo.func_70109_d(tag);
            tag.func_74774_a("NoAI", (byte) 1);
            zo.func_70020_e(tag);
            // Helm-Slot: eiserner Helm.
            zo.func_70062_b(4, new ItemStack(Items.field_151028_Y));
            zo.func_70062_b(0, new ItemStack(Items.field_151035_b));
            // NAME is also the marker stop and onLogout use to find leftover attackers.
            zo.func_96094_a(NAME);
            // Namen immer anzeigen.
            zo.func_174805_g(true);
            zo.func_70012_b(x, by + 1, z, 0f, 0f);
            w.func_72838_d(zo);
            // Under the lock the slot gets the new entity id, a zero mining counter and countdown,
            // and the chosen side.
            synchronized (ENEMIES) {
                ENEMIES.get(slot)[0] = zo.func_145782_y();
                ENEMIES.get(slot)[1] = 0;
                ENEMIES.get(slot)[2] = 0;
                ENEMIES.get(slot)[3] = side;
            }
        });
    }

    /** Beim Verlassen der Welt Inventar, Spielmodus und Position zurückgeben und die Arena räumen. */
    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Runs on the server side; unlike stop it acts directly on the leaving player without
        // queuing a task, and it leaves the client difficulty alone.
        if (!running || !(e.player instanceof EntityPlayerMP)) return;
        final EntityPlayerMP sp = (EntityPlayerMP) e.player;
        running = false;
        // The entity list is copied before attackers are marked dead, so the loop does not walk
        // the live list while entities change state.
        for (Object zombie : new ArrayList<>(sp.field_70170_p.field_72996_f)) {
            if (zombie instanceof EntityZombie && NAME.equals(((EntityZombie) zombie).func_95999_t())) {
                ((EntityZombie) zombie).func_70106_y();
            }
        }
        if (savedInv != null) {
            for (int i = 0; i < savedInv.length && i < sp.field_71071_by.field_70462_a.length; i++) {
                sp.field_71071_by.field_70462_a[i] = savedInv[i];
            }
            savedInv = null;
        }
        if (prevMode != null) sp.func_71033_a(prevMode);
        // Difficulty goes back only if the world still reads EASY, so a level the player picked in
        // the meantime is kept.
        if (prevDiff != null && sp.field_70170_p.func_175659_aa() == EnumDifficulty.EASY) {
            sp.field_70170_p.func_72912_H().func_176144_a(prevDiff);
        }
        sp.func_70012_b(sx, sy, sz, syaw, spitch);
        BwLog.LOG.info(
                "[Verteidigung] Welt verlassen: Inventar, Spielmodus und Position zurückgegeben");
        // Arena räumen.
        for (int dx = -14; dx <= 14; dx++) {
            for (int dz = -14; dz <= 14; dz++) {
                for (int dy = 0; dy <= 12; dy++) {
                    BlockPos pp = new BlockPos(bx + dx, by + dy, bz + dz);
                    if (!sp.field_70170_p.func_175623_d(pp)) {
                        sp.field_70170_p.func_180501_a(pp, Blocks.field_150350_a.func_176223_P(), 2);
                    }
                }
            }
        }
    }

    /** An dieser Stelle liegt ein Block, der keine Luft ist. */
    private static boolean solid(WorldServer w, int x, int y, int z) {
        return !w.func_175623_d(new BlockPos(x, y, z));
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Work happens once per client tick, in the END phase only.
        if (!running || e.phase != TickEvent.Phase.END) return;
        // The drill only goes on while the same client world is loaded; otherwise execution falls
        // through to the end, which resets flags without any server cleanup.
        if (mc.field_71439_g != null && mc.field_71441_e != null && mc.field_71441_e == world) {
            MinecraftServer srv = server();
            if (srv == null) {
                running = false;
                restoreClientDifficulty();
                return;
            }
            ticks++;
            final UUID id = mc.field_71439_g.func_110124_au();
            if (!defending) {
                if (ticks % 5 == 0) {
                    // The countdown is refreshed every 5 ticks with ceiling division: with
                    // BUILD_TICKS 300, ticks 279 shows (300 - 279 + 19) / 20 = 2 and ticks 280
                    // shows 1.
                    mc.field_71456_v.func_110326_a(
                            SignalText.nativeText("§6" + tr("Bauen: noch ", "Build: ")
                                    + "§f" + Math.max(0, (BUILD_TICKS - ticks + 19) / 20)
                                    + " s"), false);
                }
                // The switch happens on the first tick at or past BUILD_TICKS; each start slot is
                // added before spawnEnemy, so the queued task finds its index.
                if (ticks >= BUILD_TICKS) {
                    defending = true;
                    phaseTicks = 0;
                    int start = (int) Math.round(TrainingDrills.DEF_START.value());
                    for (int i = 0; i < start; i++) {
                        synchronized (ENEMIES) { ENEMIES.add(new int[]{-1, 0, 0, 0}); }
                        spawnEnemy(srv, id, i);
                    }
                    say("§h" + tr("Die Angreifer kommen! Halte das Bett "
                            + (DEFEND_TICKS / 20) + " Sekunden.",
                            "The attackers are coming! Hold the bed for "
                                    + (DEFEND_TICKS / 20) + " seconds."));
                }
                return;
            }
            phaseTicks++;
            // Lasting the full DEFEND_TICKS ends the run with a score; bedGone is still false, so
            // the bonus applies.
            if (phaseTicks >= DEFEND_TICKS) { stop(true); return; }
            // Example: an interval setting of 10 gives 200 ticks, so a new slot is added at
            // phaseTicks 200, 400 and so on while fewer than DEF_MAX slots exist. Slots are never
            // removed; respawns reuse them.
            int interval = (int) Math.round(TrainingDrills.DEF_INTERVAL.value()) * 20;
            int maxEnemies = (int) Math.round(TrainingDrills.DEF_MAX.value());
            if (phaseTicks % interval == 0 && ENEMIES.size() < maxEnemies) {
                int slot;
                synchronized (ENEMIES) {
                    ENEMIES.add(new int[]{-1, 0, 0, 0});
                    slot = ENEMIES.size() - 1;
                }
                spawnEnemy(srv, id, slot);
            }
            // Angreiferverwaltung im Serverthread: Bewegung, Ziel, Abbau und Tod.
            final int[][] snapshot;
            // Only the list is copied, not the int arrays, so the server task changes the live
            // slot arrays while the client may append new slots.
            synchronized (ENEMIES) { snapshot = ENEMIES.toArray(new int[0][]); }
            final int fphase = phaseTicks;
            srv.func_152344_a(() -> {
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                if (sp == null) return;
                WorldServer w = (WorldServer) sp.field_70170_p;
                for (int pi = 0; pi < snapshot.length; pi++) {
                    int[] p = snapshot[pi];
                    Entity ent = p[0] < 0
                            ? null : w.func_73045_a(p[0]);
                    if (!(ent instanceof EntityZombie) || ent.field_70128_L
                            || ((EntityZombie) ent).func_110143_aJ() <= 0) {
                        // Tot oder verschwunden: zählen und erst nach 80 Ticks neu besetzen.
                        if (p[0] >= 0) { kills++; p[0] = -1; p[2] = 80; }
                        // The countdown drops once per pass, so the slot respawns on the 80th pass
                        // after the kill, at the same index. fphase > 20 keeps newly added slots,
                        // whose countdown starts at 0, from spawning twice in the first second.
                        if (p[0] < 0 && --p[2] <= 0 && fphase > 20) {
                            // Hoher Wert verhindert weitere Spawns, bis spawnEnemy den Slot belegt.
                            p[2] = 1000;
                            spawnEnemy(srv, id, pi);
                        }
                        continue;
                    }
                    EntityZombie zo = (EntityZombie) ent;
                    // Only slot 0 feeds the diagnostic string read by debugState.
                    if (pi == 0) {
                        dbg = String.format(Locale.ROOT,
                                "pos %.1f/%.1f/%.1f, bett %d/%d/%d, hp %.0f, mine %d, mot %.2f/%.2f, boden %b",
                                zo.field_70165_t, zo.field_70163_u, zo.field_70161_v,
                                bx, by, bz, zo.func_110143_aJ(), p[1],
                                zo.field_70159_w, zo.field_70179_y, zo.field_70122_E);
                    }
                    // The first bed break ends the whole pass and skips the remaining attackers;
                    // advanceEnemy has already removed the bed blocks.
                    if (!advanceEnemy(w, zo, p)) continue;
                    bedGone = true;
                    lastBreachSide = p[3];
                    return;
                }
                // Reached only when no attacker broke the bed in this pass; if an earlier pass set
                // bedGone, both bed positions are cleared again.
                if (bedGone) {
                    w.func_175698_g(new BlockPos(bx, by + 1, bz));
                    w.func_175698_g(new BlockPos(bx, by + 1, bz + 1));
                }
            });
            // bedGone is read before the task just queued has run, so a breach triggers stop on a
            // later tick.
            if (bedGone) {
                stop(true);
                return;
            }
            // Same ceiling display as the build countdown, plus the current kill count.
            if (ticks % 5 == 0) {
                mc.field_71456_v.func_110326_a(
                        SignalText.nativeText("§h" + tr("Bett halten: ", "Hold the bed: ")
                                + "§f" + Math.max(0, (DEFEND_TICKS - phaseTicks + 19) / 20)
                                + " s §8· §7" + tr("Besiegt ", "Defeated ") + "§f" + kills),
                        false);
            }
            return;
        }
        // Clientwelt gewechselt oder kein Spieler mehr: Drill beenden.
        running = false;
        restoreClientDifficulty();
    }

    /** Führt einen Angreifer einen Schritt weiter: am Bett schlagen, einen Block im Weg abbauen oder
     * Richtung Bett laufen.
     *
     * @return {@code true} genau dann, wenn das Bett gerade zerstört wurde.
     */
    private static boolean advanceEnemy(WorldServer w, EntityZombie zo, int[] p) {
        // While field_70737_aN is above zero the attacker skips the whole step, so hitting it
        // pauses both mining and walking.
        if (zo.field_70737_aN > 0) return false;
        // The target is the seam between the bed halves at (bx+0.5, bz+1); d is the horizontal
        // distance to it.
        double dx = bx + 0.5 - zo.field_70165_t;
        double dz = bz + 1 - zo.field_70161_v;
        double d = Math.hypot(dx, dz);
        BlockPos bed = new BlockPos(bx, by + 1, bz);
        // Nah am Bett: nur mit freier Sicht und in Reichweite auf das Bett schlagen, sonst den
        // getroffenen Block abbauen.
        BlockPos hit = null;
        // Within 1.7 the attacker ray-traces from its eyes to a point above the foot half. It
        // strikes the bed if the measured value is at most 9.0 and the ray hits nothing or either
        // bed half; otherwise the block the ray hit becomes the mining target.
        if (d < 1.7) {
            MovingObjectPosition ray = w.func_72933_a(zo.func_174824_e(1.0f),
                    new Vec3(bx + 0.5, by + 1.3, bz + 0.5));
            double eye = zo.func_174824_e(1.0f).func_72436_e(ray == null
                    ? new Vec3(bx + 0.5, by + 1.3, bz + 0.5) : ray.field_72307_f);
            if (eye <= 9.0D && (ray == null || bed.equals(ray.func_178782_a()) || bed.func_177968_d().equals(ray.func_178782_a()))) {
                // Turning to the bed resets the counter; 8 strikes in a row remove both halves and
                // return true.
                if (!bed.equals(MINING.get(zo.func_145782_y()))) { MINING.put(zo.func_145782_y(), bed); p[1] = 0; }
                zo.func_71038_i();
                if (++p[1] >= 8) {
                    w.func_175698_g(bed);
                    w.func_175698_g(bed.func_177968_d());
                    return true;
                }
                return false;
            }
            if (ray != null && eye <= 9.0D) hit = ray.func_178782_a();
        }
        // Keeps the division below finite when the attacker stands exactly on the target.
        d = Math.max(0.001, d);
        double ux = dx / d, uz = dz / d;
        // Block knapp vor dem Angreifer, auf Fuß- oder Kopfhöhe.
        int cx = (int) Math.floor(zo.field_70165_t + ux * 0.9);
        int cz = (int) Math.floor(zo.field_70161_v + uz * 0.9);
        int cy = (int) Math.floor(zo.field_70163_u + 0.1);
        // Priority: the block hit by the near-bed ray, then a solid block at foot height, then one
        // at head height; null means the way is open.
        BlockPos block = hit != null ? hit : solid(w, cx, cy, cz)
                ? new BlockPos(cx, cy, cz)
                : solid(w, cx, cy + 1, cz) ? new BlockPos(cx, cy + 1, cz) : null;
        // Zum Bett drehen.
        float face = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        zo.field_70177_z = face;
        zo.func_70034_d(face);
        if (block != null) {
            // Betten und Blöcke ohne freie Sicht in Reichweite werden nicht abgebaut.
            if (w.func_180495_p(block).func_177230_c() == Blocks.field_150324_C || !miningReach(w, zo, block)) {
                p[1] = 0;
                MINING.remove(zo.func_145782_y());
                return false;
            }
            if (!block.equals(MINING.get(zo.func_145782_y()))) {
                MINING.put(zo.func_145782_y(), block);
                p[1] = 0;
            }
            // Progress rises by one each step, and the arm swing shows only every 6th step.
            if (++p[1] % 6 == 0) zo.func_71038_i();
            Block material = w.func_180495_p(block).func_177230_c();
            // Example: a block worth 34 steps falls after 34 consecutive steps on that same
            // target; changing targets starts again at zero.
            if (p[1] >= mineTicks(material, w, block)) {
                // Abbaueffekt wie beim Spieler, dann Block entfernen.
                w.func_175718_b(2001, block, Block.func_176210_f(w.func_180495_p(block)));
                w.func_175698_g(block);
                p[1] = 0;
                MINING.remove(zo.func_145782_y());
            }
        } else {
            // Weg frei: Richtung Bett laufen.
            p[1] = 0;
            MINING.remove(zo.func_145782_y());
            // Moves 0.11 along the unit vector with no vertical part; from about 8 blocks out, an
            // unblocked attacker needs (8 - 1.7) / 0.11, rounded up to 58 steps, to reach striking
            // range.
            zo.func_70091_d(ux * 0.11, 0, uz * 0.11);
        }
        return false;
    }

    /**
     * True only when the ray to the block's centre stops on that exact block with a value of at
     * most 9.0; any block in between makes it false, so attackers work from the outside in.
     */
    private static boolean miningReach(WorldServer world, EntityZombie attacker, BlockPos block) {
        Vec3 eyes = attacker.func_174824_e(1.0f);
        MovingObjectPosition hit = world.func_72933_a(eyes,
                new Vec3(block.func_177958_n() + 0.5, block.func_177956_o() + 0.5, block.func_177952_p() + 0.5));
        return hit != null && block.equals(hit.func_178782_a())
                && eyes.func_72436_e(hit.field_72307_f) <= 9.0D;
    }

    /**
     * The fields are read and cleared before queuing, so repeated calls restore at most once; the
     * queued check does nothing if another world is loaded or the level no longer reads EASY.
     */
    private static void restoreClientDifficulty() {
        World originalWorld = difficultyClientWorld;
        EnumDifficulty original = prevClientDifficulty;
        difficultyClientWorld = null;
        prevClientDifficulty = null;
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_152344_a(() -> {
            if (originalWorld != null && mc.field_71441_e == originalWorld
                    && original != null && originalWorld.func_175659_aa() == EnumDifficulty.EASY) {
                originalWorld.func_72912_H().func_176144_a(original);
            }
        });
    }

    /**
     * finished is true when time runs out or the bed falls, and false on a manual toggle or when
     * another drill calls it. Values are captured before the flags are cleared, because the server
     * task and the summary need them.
     */
    public static void stop(boolean finished) {
        boolean was = running;
        boolean fell = bedGone;
        // Capped at the phase length: a 90-second setting with phaseTicks 1805 still yields
        // min(90, 90) = 90.
        int seconds = Math.min(DEFEND_TICKS / 20, phaseTicks / 20);
        int k = kills;
        int side = lastBreachSide;
        boolean built = defending;
        running = false;
        restoreClientDifficulty();
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        // Without a server or player, neither the arena nor the inventory is restored here.
        if (srv != null && mc.field_71439_g != null) {
            final UUID id = mc.field_71439_g.func_110124_au();
            final List<int[]> enemies;
            // The list is copied and cleared under the lock, so the cleanup task gets the tracked
            // ids while the live list starts empty for the next run.
            synchronized (ENEMIES) {
                enemies = new ArrayList<>(ENEMIES);
                ENEMIES.clear();
                MINING.clear();
            }
            final ItemStack[] inv = savedInv;
            final WorldSettings.GameType mode = prevMode;
            final EnumDifficulty diff = prevDiff;
            final double rx = sx, ry = sy, rz = sz;
            final float ryaw = syaw, rpitch = spitch;
            // Cleared now, so a later onLogout or stop cannot hand the inventory back a second
            // time.
            savedInv = null;
            // Aufräumen im Server-Thread: Angreifer entfernen, Arena räumen, Inventar, Modus und
            // Position zurückgeben.
            srv.func_152344_a(() -> {
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                if (sp == null) return;
                WorldServer w = (WorldServer) sp.field_70170_p;
                // Tracked attackers are removed first; the name scan afterwards catches any
                // spawned after the copy or never written to a slot.
                for (int[] p : enemies) {
                    Entity z = p[0] < 0
                            ? null : w.func_73045_a(p[0]);
                    if (z != null) z.func_70106_y();
                }
                // Übrige Angreifer am Namen erkennen.
                for (Object zombie : new ArrayList<>(w.field_72996_f)) {
                    if (zombie instanceof EntityZombie && NAME.equals(((EntityZombie) zombie).func_95999_t())) {
                        ((EntityZombie) zombie).func_70106_y();
                    }
                }
                // Same 29 by 29 by 13 box as in onLogout.
                for (int dx = -14; dx <= 14; dx++)
                    for (int dz = -14; dz <= 14; dz++)
                        for (int dy = 0; dy <= 12; dy++) {
                            BlockPos pp = new BlockPos(bx + dx, by + dy, bz + dz);
                            if (!w.func_175623_d(pp)) w.func_180501_a(pp, Blocks.field_150350_a.func_176223_P(), 2);
                        }
                // Item entities in a box slightly larger than the cleared one are removed, which
                // takes away drops from broken blocks.
                for (Entity drop : (List<Entity>) (List) w.func_72872_a(
                        EntityItem.class,
                        new AxisAlignedBB(bx - 16, by - 2, bz - 16, bx + 17, by + 14, bz + 17))) {
                    drop.func_70106_y();
                }
                if (inv != null) {
                    for (int i = 0; i < inv.length && i < sp.field_71071_by.field_70462_a.length; i++) {
                        sp.field_71071_by.field_70462_a[i] = inv[i];
                    }
                    sp.field_71069_bz.func_75142_b();
                }
                if (mode != null) sp.func_71033_a(mode);
                if (diff != null && sp.field_70170_p.func_175659_aa() == EnumDifficulty.EASY) {
                    w.func_72912_H().func_176144_a(diff);
                }
                sp.field_70143_R = 0;
                sp.field_70179_y = 0;
                sp.field_70181_x = 0;
                sp.field_70159_w = 0;
                // In der Trainingswelt zurück zum Hub, sonst an die Startposition.
                if (TrainingWorld.isTrainingWorld(w)) {
                    TrainingWorld.hub(sp);
                } else {
                    sp.field_71135_a.func_147364_a(rx, ry, rz, ryaw, rpitch);
                }
            });
        }
        // Reset outside the server branch, so the next toggle always starts in the build phase.
        defending = false;
        // A summary appears only if the drill was running on entry; a score needs finished true
        // and a reached defence phase.
        if (was && mc.field_71439_g != null) {
            mc.field_71456_v.func_110326_a(SignalText.nativeText(""), false);
            if (finished && built) {
                // Example: 90 s, 5 kills and an intact bed give 90 + 15 + 20 = 125; a bed lost
                // after 42 s with 3 kills gives 42 + 9 = 51.
                int score = seconds + 3 * k + (fell ? 0 : 20);
                String[] dirs = {tr("Norden", "north"), tr("Osten", "east"),
                        tr("Süden", "south"), tr("Westen", "west")};
                say("§f" + (fell
                        ? tr("Dein Bett ist nach ", "Your bed fell after ") + "§h" + seconds
                        + " s" + tr(" gefallen", "")
                        : tr("Dein Bett hat gehalten!", "Your bed held!"))
                        + " §8· §7" + k + " " + tr("Angreifer besiegt", "attackers defeated")
                        + " §8· §e" + score + " " + tr("Punkte", "points"));
                TrainingDrills.reportExternal("defend90", score, false);
                // side indexes dirs the same way as the spawn offsets: 0 is -z, 1 is +x, 2 is +z,
                // 3 is -x.
                if (fell && side >= 0) say("§7" + tr(
                        "Tipp: Der Angreifer kam von " + dirs[side] + " durch. Schütze jede "
                        + "Seite und die Decke, und nimm für die erste Schicht Endstein oder "
                        + "Holz – Wolle allein hält nur Sekunden.",
                        "Tip: the attacker broke through from the " + dirs[side] + ". Cover every "
                        + "side and the top, and use end stone or planks for the first layer – "
                        + "wool alone lasts seconds."));
                BwLog.LOG.info("[Verteidigung] " + score + " Punkte, "
                        + seconds + " s, besiegt " + k + ", gefallen " + fell);
                return;
            }
            say("§7" + tr("Verteidigung beendet.", "Defence stopped."));
        }
    }

    /** Diagnosezustand als Text. */
    public static String debugState() {
        // dbg holds slot 0's values from the most recent server pass, or is empty before the first
        // one.
        return String.format(Locale.ROOT,
                "Ticks %d, verteidigt %b, Angreifer %d, besiegt %d, Bett weg %b | %s",
                ticks, defending, ENEMIES.size(), kills, bedGone, dbg);
    }

    /** Diagnose: sofort in die Verteidigungsphase schalten. */
    public static void debugSkipBuild() {
        // onTick increments ticks before comparing, so the next tick reaches BUILD_TICKS and
        // starts the defence phase.
        ticks = BUILD_TICKS - 1;
    }

    /** Diagnose: das Bett mit einer Hülle aus dem gegebenen Blocktyp ummauern. */
    public static void debugWall(Block block) {
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) return;
        final UUID id = mc.field_71439_g.func_110124_au();
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) return;
            WorldServer w = (WorldServer) sp.field_70170_p;
            // Covers x from -2 to 2, z from -2 to 3 and the two layers above the platform around
            // the two-block bed. Only air positions on the outer x or z faces, or in the top
            // layer, get the block, so the bed, existing blocks and the air ring at bed height
            // stay as they are.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 3; dz++) {
                    for (int dy = 1; dy <= 2; dy++) {
                        BlockPos pp = new BlockPos(bx + dx, by + dy, bz + dz);
                        boolean bed = dx == 0 && (dz == 0 || dz == 1) && dy == 1;
                        if (bed || !w.func_175623_d(pp)) continue;
                        if (Math.abs(dx) == 2 || dz == -2 || dz == 3 || dy == 2) {
                            w.func_175656_a(pp, block.func_176223_P());
                        }
                    }
                }
            }
        });
    }
}
