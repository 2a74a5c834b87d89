package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class TrainingArena extends Module {

    private enum Drill { NONE, BRIDGE, CLUTCH, AIM }

    /** Beste Werte. */
    static final TextSetting BESTS = (TextSetting) new TextSetting("bests", "Bestwerte", "")
        .maxLength(120).hidden();

    static final SliderSetting HEIGHT = new SliderSetting("height", "Höhe der Arena", 40, 200, 10, 100);
    static final BoolSetting CLEAN = new BoolSetting("clean", "Blöcke nach jedem Versuch löschen", true);

    static final SliderSetting BRIDGE_LEN = new SliderSetting(
        "bridgeLen", "Länge der Strecke", 10, 100, 5, 40);

    static final ModeSetting PUSH = new ModeSetting("push", "Stoßstärke", (String[]) new String[]{"Leicht", "Mittel", "Stark"}, "Mittel");
    static final SliderSetting PAUSE = new SliderSetting(
        "pause", "Pause zwischen Stößen", 1, 8, 0.5, 3);

    static final SliderSetting AIM_TIME = new SliderSetting("aimTime", "Dauer", 10, 120, 5, 30);
    static final SliderSetting AIM_DIST = new SliderSetting(
        "aimDist", "Ziel-Abstand bis", 3, 10, 0.5, 5.5);
    static final BoolSetting AIM_MOVE = new BoolSetting("aimMove", "Ziel bewegt sich", false);

    private static int curY = 100;
    private static int curLen = 40;
    private static WorldSettings.GameType previousMode;
    private static double targetAngle;
    private static double targetDist;
    private static final Random RNG = new Random();
    /**
     * These are written and read both by the client tick and by tasks queued on the server.
     */
    private static volatile Drill drill = Drill.NONE;
    private static WorldServer builtIn;
    private static volatile String status = "";

    private static int baseX, baseZ;
    private static long startedAt, endsAt, nextPush;
    private static int saves, tries, hits;

    private static volatile int bridgeOff, bridgeDy;
    private static long pauseStart;
    private static boolean pushed;
    private static final TechniqueProof BRIDGE_LANDING =
        new TechniqueProof();
    private static final Set<BlockPos> BRIDGE_BLOCKS =
        Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final TechniqueProof CLUTCH_PROOF =
        new TechniqueProof();
    private static final Set<BlockPos> CLUTCH_BLOCKS =
        Collections.newSetFromMap(new ConcurrentHashMap<>());

    private static int targetId = -1;
    private static volatile long graceUntil;

    public TrainingArena() {
        super("trainingarena", "Trainings-Arena",
            "Bridge-, Clutch- und Ziel-Training (nur Einzelspieler)", Category.TRAINING);
    }

    @Override public String icon() { return "target"; }
    @Override public boolean isToggleable() { return false; }

    @Override
    public void init() {
        // The info text calls bestsText each time it is supplied.
        add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
            "§7Erstelle eine Einzelspieler-Welt (am besten flach) und starte hier eine Übung.",
            "§7Die Arena wird hoch über dir gebaut. Auf Servern ist sie gesperrt.",
            "§7Bestwerte: " + bestsText())).boxed());

        add(new SectionSetting("secGeneral", "Allgemein"));
        add(HEIGHT.format(v -> "Y " + Math.round(v)).desc("Höhe der Arena über dem Boden"));
        add(CLEAN.desc("Baut die Arena nach jedem Versuch neu auf", "Beim Beenden verschwindet alles"));

        add(new SectionSetting("secBridge", "Bridge-Strecke"));
        add(new ButtonSetting("bridge", "Bridge-Strecke starten", () -> start(Drill.BRIDGE))
            .desc("So schnell wie möglich zur goldenen Plattform"));
        add(BRIDGE_LEN.format(v -> Math.round(v) + " Blöcke"));

        add(new SectionSetting("secClutch", "Clutch-Übung"));
        add(new ButtonSetting("clutch", "Clutch-Übung starten", () -> start(Drill.CLUTCH))
            .desc("Stöße in zufällige Richtungen – setz schnell einen Block unter dich"));
        add(PUSH);
        add(PAUSE.format(v -> String.format(Locale.GERMANY, "%.1f s", v)).desc("Wartezeit nach dem Landen bis zum nächsten Stoß"));

        add(new SectionSetting("secAim", "Ziel-Training"));
        add(new ButtonSetting("aim", "Ziel-Training starten", () -> start(Drill.AIM))
            .desc("Ein Ziel springt um dich herum – triff es so oft du kannst"));
        add(AIM_TIME.format(v -> Math.round(v) + " s"));
        add(AIM_DIST.format(v -> String.format(Locale.GERMANY, "%.1f Blöcke", v)));
        add(AIM_MOVE.desc("Das Ziel bewegt sich langsam"));

        add(new ButtonSetting("stop", "Übung beenden", TrainingArena::stop)
            .visibleIf(() -> drill != Drill.NONE));
        add(BESTS);

        addHud(new TextHud("training", "Trainings-Arena", 0.5F, 0.3F, TrainingArena::hudLines,
            () -> Arrays.asList("§lBridge-Strecke", "§7Zeit: §f8,4 s §8(Bestzeit 7,9 s)"), () -> drill != Drill.NONE, () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    /**
     * Null means the arena is refused. start reports it, and onTick ends a running drill.
     */
    private static MinecraftServer server() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }

    static boolean running() { return drill != Drill.NONE; }

    private static void start(Drill d) {
        if (ActiveLearning.active()) {
            say(Lang.tr("Beende zuerst deine laufende Lernübung.", "End your current learning activity first."));
            return;
        }
        HotbarMemory.module("arena" + d.name().toLowerCase());
        if (TrainingDrills.running()) TrainingDrills.stop();
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        if (srv == null || mc.field_71439_g == null) {
            status = "§hNur im Einzelspieler – auf Servern ist die Arena gesperrt.";
            mc.func_147108_a(null);
            if (mc.field_71439_g != null)
                mc.field_71439_g.func_145747_a(SignalText.component("§h[Training] Nur im Einzelspieler verfügbar."));
            return;
        }
        mc.func_147108_a(null);
        UUID id = mc.field_71439_g.func_110124_au();
        srv.func_152344_a(() -> {
            if (ActiveLearning.active()) { drill = Drill.NONE; return; }
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) return;
            WorldServer w = (WorldServer) sp.field_70170_p;
            clearTarget(w);

            // A new base is taken when the arena stands in another world or the player is more
            // than 6 blocks from standing height curY + 1. Otherwise the base is reused, and
            // previousMode keeps the game mode from before the first arena rather than the
            // survival mode set below.
            boolean fresh = builtIn != w
                || Math.abs(sp.field_70163_u - curY - 1) > 6;
            if (fresh || previousMode == null) previousMode = sp.field_71134_c.func_73081_b();
            // This must run before curY and curLen are read from the settings again, because
            // clearArea uses them to find the old arena.
            if (builtIn == w) clearArea(w);

            if (fresh) { baseX = (int) Math.floor(sp.field_70165_t); baseZ = (int) Math.floor(sp.field_70161_v); }
            curY = (int) HEIGHT.value();
            curLen = (int) BRIDGE_LEN.value();

            // freeHeight may return a Y other than curY, and below zero when no space is found.
            // Both cases are reported through the client thread, because say uses the client
            // player.
            int fy = TrainingDrills.freeHeight(w,
                baseX - 9, baseZ - 9, baseX + 9, baseZ + curLen + 7, 3, 7, curY);
            if (fy < 0) {
                Minecraft.func_71410_x().func_152344_a(
                    () -> say("Hier ist kein Platz frei – geh an eine offene Stelle."));
                drill = Drill.NONE;
                return;
            }
            if (fy != curY) {
                int moved = fy;
                Minecraft.func_71410_x().func_152344_a(() -> say(
                    "Dort war etwas im Weg – die Arena ist auf Y " + moved + " gerückt."));
            }
            curY = fy;

            clearArea(w);
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            sp.field_71071_by.func_174888_l();
            sp.func_70606_j(sp.func_110138_aP());
            sp.func_71024_bL().func_75122_a(20, 20.0F);

            build(w, d);
            builtIn = w;

            switch (d) {
                case BRIDGE:
                    sp.field_71071_by.func_70299_a(0,
                        new ItemStack(Blocks.field_150325_L, 64, EnumDyeColor.WHITE.func_176765_a()));
                    sp.field_71071_by.func_70299_a(1,
                        new ItemStack(Blocks.field_150325_L, 64, EnumDyeColor.WHITE.func_176765_a()));
                    // Yaw 0 faces +Z, toward the goal platform at baseZ + curLen.
                    tp(sp, baseX + 0.5, curY + 1, baseZ + 0.5, 0F);
                    break;
                case CLUTCH:
                    sp.field_71071_by.func_70299_a(0,
                        new ItemStack(Blocks.field_150325_L, 64, EnumDyeColor.WHITE.func_176765_a()));
                    tp(sp, baseX + 0.5, curY + 1, baseZ + 0.5, sp.field_70177_z);
                    break;
                default:
                    sp.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151041_m));
                    tp(sp, baseX + 0.5, curY + 1, baseZ + 0.5, sp.field_70177_z);
                    spawnTarget(w);
            }
            // This selects hotbar slot 0 and sends the inventory changes so the client sees the
            // new items.
            sp.field_71071_by.field_70461_c = 0;
            sp.field_71069_bz.func_75142_b();
        });
        // These are set on the client at once, before the queued server task runs. That task sets
        // drill back to NONE when it stops for a learning activity or for lack of space. The 1500
        // ms grace keeps fall detection and the bridge timer quiet while the teleport arrives.
        drill = d;
        graceUntil = System.currentTimeMillis() + 1500;
        startedAt = 0; hits = 0; tries = 0; saves = 0; pushed = false;
        BRIDGE_LANDING.reset(0, 0, false); BRIDGE_BLOCKS.clear();
        // The first clutch push comes 3000 ms after the start.
        nextPush = System.currentTimeMillis() + 3000;
        endsAt = d == Drill.AIM ? System.currentTimeMillis()
            + (long) (AIM_TIME.value() * 1000) : 0;
        status = "";
    }

    public static int debugTargetId() { return targetId; }

    public static void debugStart(int i) {
        // A negative value stops. 0 starts the bridge, 1 the clutch, and any other value the aim
        // drill.
        if (i < 0) stop();
        else start(i == 0 ? Drill.BRIDGE : i == 1 ? Drill.CLUTCH : Drill.AIM);
    }

    private static void stop() {
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv != null && mc.field_71439_g != null) {
            UUID id = mc.field_71439_g.func_110124_au();
            boolean clean = CLEAN.on();
            // CLEAN is read before queuing. The task clears the target and drops even when it does
            // not clean.
            srv.func_152344_a(() -> {
                WorldServer w = builtIn != null ? builtIn : srv.func_71218_a(0);
                clearTarget(w);
                removeDrops(w);
                EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                if (clean) {
                    clearArea(w);
                    builtIn = null;
                    if (sp != null) {
                        BlockPos ground = w.func_175672_r(
                            new BlockPos(baseX, 0, baseZ));
                        tp(sp, baseX + 0.5, ground.func_177956_o() + 0.1, baseZ + 0.5, sp.field_70177_z);
                    }
                }
                // previousMode is restored once and then cleared.
                if (sp != null && previousMode != null)
                    sp.func_71033_a(previousMode);
                previousMode = null;
            });
        }
        drill = Drill.NONE;
    }

    private static void build(WorldServer w, Drill d) {
        switch (d) {
            case BRIDGE: {
                platform(w, baseX, baseZ, 2, Blocks.field_150325_L, EnumDyeColor.LIME);
                boolean vary = TrainingDrills.VARY.on();
                // With VARY on, the goal shifts sideways by −4..4 and up by 0..2 blocks. clearArea
                // and settleArenaBridge rely on these bounds.
                bridgeOff = vary ? RNG.nextInt(9) - 4 : 0;
                bridgeDy = vary ? RNG.nextInt(3) : 0;
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                    w.func_175656_a(new BlockPos(baseX + bridgeOff + dx,
                        curY + bridgeDy, baseZ + curLen + dz), Blocks.field_150340_R.func_176223_P());
                break; }
            case CLUTCH:
                platform(w, baseX, baseZ, 0, Blocks.field_150325_L, EnumDyeColor.LIME); break;
            default:
                // Radius 6 gives a 13 × 13 floor.
                platform(w, baseX, baseZ, 6, Blocks.field_150406_ce, EnumDyeColor.GRAY); break;
        }
    }

    private static void removeDrops(WorldServer w) {
        AxisAlignedBB box = new AxisAlignedBB(
            baseX - 10, curY - 4, baseZ - 10, baseX + 10, curY + 6, baseZ + curLen + 6);
        for (EntityItem it : w.func_72872_a(EntityItem.class, box)) it.func_70106_y();
    }

    /** Räumt den Arenabereich von Y −2 bis +4 um die Arena-Höhe auf. */
    private static void clearArea(WorldServer w) {
        // The range covers every build. The goal platform reaches at most x ±6 (offset 4 plus
        // radius 2), z curLen + 2 and y curY + 2. With curLen 40 this checks 17 × 53 × 7 = 6307
        // positions, and only non-air ones are set to air.
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= curLen + 4; dz++)
            for (int dy = -2; dy <= 4; dy++) {
                BlockPos p = new BlockPos(baseX + dx, curY + dy, baseZ + dz);
                if (!w.func_175623_d(p)) w.func_175698_g(p);
            }
    }

    private static void platform(WorldServer w, int x, int z, int r, Block b, EnumDyeColor color) {
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            BlockPos p = new BlockPos(x + dx, curY, z + dz);
            if (color != null && b == Blocks.field_150325_L)
                w.func_175656_a(p, Blocks.field_150325_L.func_176203_a(color.func_176765_a()));
            else if (color != null && b == Blocks.field_150406_ce)
                w.func_175656_a(p, Blocks.field_150406_ce.func_176203_a(color.func_176765_a()));
            else
                w.func_175656_a(p, b.func_176223_P());
        }
    }

    private static void tp(EntityPlayerMP sp, double x, double y, double z, float yaw) {
        // Fall distance and motion are zeroed so a teleport out of a fall neither hurts nor keeps
        // momentum.
        sp.field_70143_R = 0; sp.field_70159_w = sp.field_70181_x = sp.field_70179_y = 0;
        sp.field_71135_a.func_147364_a(x, y, z, yaw, 10);
    }

    private static void spawnTarget(WorldServer w) {
        EntityArmorStand stand = new EntityArmorStand(w);
        NBTTagCompound tag = new NBTTagCompound();
        // The stand is written to NBT, the flags are set, and it is read back. NoGravity keeps the
        // stand at curY + 1 when it is moved through the air.
        stand.func_70109_d(tag);
        tag.func_74757_a("Invulnerable", true);
        tag.func_74774_a("ShowArms", (byte) 1);
        tag.func_74774_a("NoGravity", (byte) 1);
        stand.func_70020_e(tag);
        int red = 0xE53935;
        for (int slot = 1; slot <= 4; slot++) {
            ItemStack armor = new ItemStack(slot == 1 ? Items.field_151021_T
                : slot == 2 ? Items.field_151026_S
                : slot == 3 ? Items.field_151027_R : Items.field_151024_Q);
            ((ItemArmor) armor.func_77973_b()).func_82813_b(armor, red);
            stand.func_70062_b(slot, armor);
        }
        placeTarget(stand);
        w.func_72838_d(stand);
        targetId = stand.func_145782_y();
    }

    private static void placeTarget(Entity entity) {
        double max = AIM_DIST.value();
        targetAngle = RNG.nextDouble() * Math.PI * 2;
        // The distance lies between min(max, 2.5) and that plus max(0.1, max − 2.5). For 5.5 it is
        // 2.5..5.5, and for 3 it is 2.5..3.0.
        targetDist = Math.min(max, 2.5) + RNG.nextDouble() * Math.max(0.1, max - 2.5);
        entity.func_70080_a(
            baseX + 0.5 + Math.cos(targetAngle) * targetDist, curY + 1,
            baseZ + 0.5 + Math.sin(targetAngle) * targetDist,
            RNG.nextFloat() * 360, 0);
    }

    private static void clearTarget(WorldServer w) {
        if (targetId >= 0 && w != null) {
            Entity e = w.func_73045_a(targetId);
            if (e != null) e.func_70106_y();
        }
        targetId = -1;
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent e) {
        if (drill != Drill.AIM || e.target == null) return;
        if (targetId < 0 || e.target.func_145782_y() != targetId) return;
        // The attack is cancelled before the player check, so the target takes no damage from any
        // attacker.
        e.setCanceled(true);
        Minecraft mc = Minecraft.func_71410_x();
        // Only the server-side instance of the local player counts, so one swing is not counted
        // twice.
        if (!(e.entityPlayer instanceof EntityPlayerMP)
            || mc.field_71439_g == null || !e.entityPlayer.func_110124_au().equals(mc.field_71439_g.func_110124_au()))
            return;
        if (!TrainingContact.reachable(
            (EntityPlayerMP) e.entityPlayer, e.target, 3.0)) return;
        hits++;
        placeTarget(e.target);
        // This applies the position chosen by placeTarget through a position update.
        e.target.func_70634_a(e.target.field_70165_t, e.target.field_70163_u, e.target.field_70161_v);
    }

    @SubscribeEvent
    public void onClutchBlock(BlockEvent.PlaceEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Every wool block the local player places during the bridge drill is collected on the
        // server side. connectedBridge uses this set to check the path.
        if (drill == Drill.BRIDGE && !e.world.field_72995_K && !e.isCanceled()
                && mc.field_71439_g != null && e.player.func_110124_au().equals(mc.field_71439_g.func_110124_au())
                && e.placedBlock.func_177230_c() == Blocks.field_150325_L)
            BRIDGE_BLOCKS.add(e.pos);
        if (drill != Drill.CLUTCH || !pushed || e.world.field_72995_K || e.isCanceled()
            || mc.field_71439_g == null
            || !e.player.func_110124_au().equals(mc.field_71439_g.func_110124_au())) return;
        // Set.add returns false for a position already recorded, so each position counts once
        // toward CLUTCH_PROOF.
        if (e.placedBlock.func_177230_c() == Blocks.field_150325_L
            && CLUTCH_BLOCKS.add(e.pos))
            CLUTCH_PROOF.block();
    }

    /**
     * This is called at each push and forgets the blocks from the previous push.
     */
    private static void prepareArenaClutch() {
        pushed = true;
        CLUTCH_PROOF.reset(1, 1, true);
        CLUTCH_BLOCKS.clear();
    }

    private static boolean settleArenaClutch(EntityPlayer p, int tick) {
        if (!p.field_70122_E) CLUTCH_PROOF.airborne();
        // A save needs the player on the ground, at least 0.9 above platform level, and standing
        // on blocks placed since the push.
        return CLUTCH_PROOF.settle(tick, p.field_70122_E && p.field_70163_u >= curY + 0.90
            && TrainingCamp.supportedByRescue(p, CLUTCH_BLOCKS));
    }

    private static boolean settleArenaBridge(EntityPlayer p, int tick) {
        // 0.05 below the feet lands in the block the player stands on.
        BlockPos foot = new BlockPos(p.field_70165_t, p.field_70163_u - 0.05, p.field_70161_v);
        return BRIDGE_LANDING.settle(tick, p.field_70122_E
            && TrainingDrills.connectedBridge(p.field_70170_p, new BlockPos(baseX, curY, baseZ),
                new BlockPos(baseX + bridgeOff, curY + bridgeDy, baseZ + curLen),
                BRIDGE_BLOCKS)
            && p.field_70170_p.func_180495_p(foot).func_177230_c() == Blocks.field_150340_R
            && p.field_70161_v - baseZ - 0.5 >= curLen - 2.5
            && Math.abs(p.field_70165_t - baseX - bridgeOff - 0.5) <= 2.6
            && p.field_70163_u >= curY + bridgeDy + 0.90);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END || drill == Drill.NONE) {
            return;
        }
        MinecraftServer srv = server();
        if (srv == null || mc.field_71439_g == null) { drill = Drill.NONE; return; }
        long now = System.currentTimeMillis();
        if (mc.func_147113_T() || TrainingDrills.isPaused()) {
            if (pauseStart == 0) pauseStart = now;
            return;
        }
        // Time spent paused is added to every deadline, so it counts toward neither the bridge
        // time, the aim limit nor the push delay. Grace lasts at least 300 ms after resuming.
        if (pauseStart > 0) {
            long dt = now - pauseStart; pauseStart = 0;
            if (startedAt > 0) startedAt += dt;
            if (endsAt > 0) endsAt += dt;
            nextPush += dt;
            graceUntil = Math.max(graceUntil + dt, now + 300);
        }
        double y = mc.field_71439_g.field_70163_u;
        // Dropping more than 4 below the arena counts as a fall only after the grace period.
        boolean fell = y < curY - 4 && now > graceUntil;
        UUID id = mc.field_71439_g.func_110124_au();
        switch (drill) {
            case BRIDGE: {
                double dz = mc.field_71439_g.field_70161_v - (baseZ + 0.5);
                // The start platform spans 2.5 blocks each side of its centre. 2.6 adds 0.1, so
                // standing on the edge does not start the timer, and the timer starts only while
                // still above platform level.
                boolean off = Math.abs(dz) > 2.6
                    || Math.abs(mc.field_71439_g.field_70165_t - baseX - 0.5) > 2.6;
                if (startedAt == 0 && off && now > graceUntil && y > curY) startedAt = now;
                if (fell) {
                    status = "§hAbgestürzt – nochmal!"; startedAt = 0;
                    reset(srv, id, 0);
                } else if (startedAt > 0 && settleArenaBridge(
                    mc.field_71439_g, mc.field_71439_g.field_70173_aa)) {
                    double sec = (now - startedAt) / 1000.0;
                    // Bests are kept per track length, so "bridge40" and "bridge60" stay separate.
                    boolean best = record("bridge" + curLen, sec, true);
                    say(String.format(Locale.GERMANY, "%d Blöcke in %.1f Sekunden%s",
                        curLen, sec, best ? " – neue Bestzeit!" : "."));
                    status = ""; startedAt = 0;
                    BRIDGE_LANDING.reset(0, 0, false);
                    reset(srv, id, 0);
                }
                break; }
            case CLUTCH:
                if (!mc.field_71439_g.field_70122_E) CLUTCH_PROOF.airborne();
                if (fell) {
                    tries++; pushed = false;
                    status = "§hRunter – " + saves + " von " + tries + " gerettet";
                    nextPush = now + (long) (PAUSE.value() * 1000) + 1500;
                    reset(srv, id, mc.field_71439_g.field_70177_z);
                } else if (!pushed && now >= nextPush && mc.field_71439_g.field_70122_E) {
                    prepareArenaClutch();
                    // The horizontal force is 0.4, 0.55 or 0.75 by mode, plus up to 0.2. The
                    // upward part is always 0.38.
                    double base = PUSH.index() == 0 ? 0.4 : PUSH.index() == 1 ? 0.55 : 0.75;
                    double angle = RNG.nextDouble() * Math.PI * 2;
                    double force = base + RNG.nextDouble() * 0.2;
                    srv.func_152344_a(() -> {
                        EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                        if (sp != null) {
                            sp.field_70159_w = Math.cos(angle) * force;
                            sp.field_70179_y = Math.sin(angle) * force;
                            sp.field_70181_x = 0.38;
                            // The changed motion is flagged so it reaches the client.
                            sp.field_70133_I = true;
                        }
                    });
                    // A landing counts only from 900 ms after the push. If none is accepted by
                    // 6000 ms after the push (900 + 5100), the try fails in the branch below.
                    nextPush = now + 900;
                } else if (pushed && now >= nextPush
                    && settleArenaClutch(mc.field_71439_g, mc.field_71439_g.field_70173_aa)) {
                    tries++; saves++; pushed = false;
                    status = "";
                    record("clutch", saves, false);
                    // The next push comes after the pause setting plus a random 1.5..3.0 s.
                    nextPush = now + (long) (PAUSE.value() * 1000)
                        + RNG.nextInt(1500) + 1500;
                    if (CLEAN.on())
                        reset(srv, id, mc.field_71439_g.field_70177_z);
                } else if (pushed && now >= nextPush + 5100) {
                    tries++; pushed = false;
                    status = "§7" + Lang.t("Keine Blockrettung");
                    nextPush = now + (long) (PAUSE.value() * 1000) + 1500;
                    reset(srv, id, mc.field_71439_g.field_70177_z);
                }
                break;
            case AIM: {
                if (fell) reset(srv, id, mc.field_71439_g.field_70177_z);
                boolean move = AIM_MOVE.on();
                // While moving, the target is checked every tick, otherwise every 20 ticks. A
                // missing or dead target is respawned.
                boolean check = mc.field_71439_g.field_70173_aa % 20 == 0;
                if (move || check)
                    srv.func_152344_a(() -> {
                        WorldServer w = builtIn != null ? builtIn : srv.func_71218_a(0);
                        Entity t = targetId < 0 ? null : w.func_73045_a(targetId);
                        if (t == null || t.field_70128_L) {
                            removeDrops(w);
                            spawnTarget(w);
                            return;
                        }
                        if (move) {
                            // At 0.035 rad per tick a full circle takes about 180 ticks, roughly 9
                            // s at 20 ticks per second.
                            targetAngle += 0.035;
                            t.func_70634_a(baseX + 0.5 + Math.cos(targetAngle) * targetDist,
                                curY + 1,
                                baseZ + 0.5 + Math.sin(targetAngle) * targetDist);
                        }
                    });
                if (now >= endsAt) {
                    int secs = (int) Math.round(AIM_TIME.value());
                    // This is keyed by the rounded duration, so records for 30 s and 60 s stay
                    // apart.
                    boolean best = record("aim" + secs, hits, false);
                    say(hits + " Treffer in " + secs + " Sekunden"
                        + (best ? " – neuer Rekord!" : "."));
                    stop();
                }
                break; }
            default: break;
        }
    }

    private static void reset(MinecraftServer srv, UUID id, float yaw) {
        BRIDGE_LANDING.reset(0, 0, false); BRIDGE_BLOCKS.clear();
        graceUntil = System.currentTimeMillis() + 1500;
        boolean clean = CLEAN.on();
        // drill and CLEAN are captured on the client, because drill may change before the server
        // task runs.
        Drill d = drill;
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            // The aim drill is not rebuilt, which keeps its target and floor.
            if (clean && d != Drill.AIM) {
                WorldServer w = builtIn != null ? builtIn : srv.func_71218_a(0);
                clearArea(w);
                build(w, d);
            }
            if (sp != null) {
                tp(sp, baseX + 0.5, curY + 1, baseZ + 0.5, yaw);
                sp.func_70606_j(sp.func_110138_aP());
                if (d != Drill.AIM) {
                    sp.field_71071_by.func_70299_a(0,
                        new ItemStack(Blocks.field_150325_L, 64, EnumDyeColor.WHITE.func_176765_a()));
                    if (d == Drill.BRIDGE)
                        sp.field_71071_by.func_70299_a(1,
                            new ItemStack(Blocks.field_150325_L, 64, EnumDyeColor.WHITE.func_176765_a()));
                    sp.field_71069_bz.func_75142_b();
                }
            }
        });
    }

    private static void say(String msg) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(SignalText.component(
                "§6[Training] §f" + msg));
        if (Jarvis.ON.on()) Jarvis.say(msg);
    }

    // ── Bestwerte ────────────────────────────────────────────────

    private static boolean record(String key, double v, boolean lowerBetter) {
        // Bests are stored as "key=value;" with two decimals in map order, for example
        // "bridge40=8.40;clutch=5.00;".
        Map<String, Double> m = bests();
        Double old = m.get(key);
        if (old == null || (lowerBetter ? v < old : v > old)) {
            m.put(key, v);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Double> e : m.entrySet())
                sb.append(e.getKey()).append('=')
                    .append(String.format(Locale.ROOT, "%.2f", e.getValue())).append(';');
            BESTS.set(sb.toString());
            return true;
        }
        return false;
    }

    private static Map<String, Double> bests() {
        Map<String, Double> m = new LinkedHashMap<>();
        for (String p : BESTS.get().split(";")) {
            int i = p.indexOf('=');
            // Parts without '=' or with an empty key are skipped, and values that fail to parse
            // are dropped. An empty setting gives an empty map.
            if (i > 0) try {
                m.put(p.substring(0, i), Double.parseDouble(p.substring(i + 1))); }
                catch (NumberFormatException ignored) {}
        }
        return m;
    }

    private static String bestsText() {
        Map<String, Double> m = bests();
        if (m.isEmpty()) return "§8noch keine";
        List<String> l = new ArrayList<String>();
        for (Map.Entry<String, Double> e : m.entrySet()) {
            if (e.getKey().startsWith("bridge")) {
                // "bridge" has 6 characters and "aim" has 3, so the rest of the key is the length
                // or the duration.
                String len = e.getKey().substring(6);
                l.add(String.format(Locale.GERMANY, "§fBridge%s %.1f s",
                    len.isEmpty() ? "" : " " + len, e.getValue()));
            }
        }
        if (m.containsKey("clutch"))
            l.add("§fClutch " + Math.round(m.get("clutch")) + " Rettungen");
        for (Map.Entry<String, Double> e : m.entrySet()) {
            if (e.getKey().startsWith("aim")) {
                String secs = e.getKey().substring(3);
                l.add("§fZiel " + Math.round(e.getValue()) + " Treffer"
                    + (secs.isEmpty() ? "" : " / " + secs + " s"));
            }
        }
        return String.join("§7, ", l);
    }

    private static List<String> hudLines() {
        if (drill == Drill.NONE) return Collections.emptyList();
        Map<String, Double> m = bests();
        long now = System.currentTimeMillis();
        List<String> out = new ArrayList<String>();
        if (TrainingDrills.isPaused())
            out.add("§e⏸ Pausiert – " + TrainingDrills.keyLabel(TrainingDrills.PAUSE_KEY) + " zum Weitermachen");
        else
            out.add("§8" + TrainingDrills.keyLabel(TrainingDrills.PAUSE_KEY) + " Pause · "
                + TrainingDrills.keyLabel(TrainingDrills.STOP_KEY) + " Beenden");
        switch (drill) {
            case BRIDGE: {
                out.add("§lBridge-Strecke");
                double sec = startedAt == 0 ? 0 : (now - startedAt) / 1000.0;
                out.add(String.format(Locale.GERMANY, "§7Zeit: §f%.1f s", sec)
                    + (m.containsKey("bridge" + curLen)
                    ? String.format(Locale.GERMANY, " §8(Bestzeit %.1f s)",
                        m.get("bridge" + curLen)) : ""));
                out.add(startedAt == 0 ? "§8Los geht's, sobald du die Startplattform verlässt"
                    : "§8Ziel: goldene Plattform");
                break; }
            case CLUTCH:
                out.add("§lClutch-Übung");
                out.add("§7Gerettet: §f" + saves + " §7von §f" + tries
                    + (m.containsKey("clutch") ? " §8(Rekord " + Math.round(m.get("clutch")) + ")" : ""));
                break;
            default:
                out.add("§lZiel-Training");
                // Remaining seconds use integer division and never go below 0.
                out.add("§7Treffer: §f" + hits + " §7· noch §f"
                    + Math.max(0, (endsAt - now) / 1000) + " s"
                    + (m.containsKey("aim" + Math.round(AIM_TIME.value()))
                    ? " §8(Rekord " + Math.round(m.get("aim" + Math.round(AIM_TIME.value()))) + ")" : ""));
                break;
        }
        if (!status.isEmpty()) out.add(status);
        return out;
    }
}
