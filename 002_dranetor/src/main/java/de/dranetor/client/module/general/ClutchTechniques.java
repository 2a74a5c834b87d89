/*
 * Runs seventeen clutch drills in a single-player world. A start button triggers begin(), and the
 * server thread then builds a small arena and hands out the kit. Each attempt pushes the player
 * off an edge, or lets a bot hit them, and then judges whether they saved themselves. Timing and
 * judging run on the client tick, while every world or player change is queued onto the integrated
 * server thread, so the static state is read from both threads. Forge event handlers record proof
 * of a real rescue in PROOF, and a save counts only when settleRescue sees that proof together
 * with a safe position. After the set number of attempts, finish reports the result and stop tears
 * everything down.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.module.general.fake.ActionPack;
import de.dranetor.client.module.general.fake.FakePlayer;
import de.dranetor.client.module.general.fake.FakePlayers;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.EnderTeleportEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * Siebzehn Clutch-Übungen in drei Stufen. Eine Rettung zählt nur mit Nachweis über
 * gesetzte Blöcke, Leitern, Wasser, Enderperle oder Feuerball.
 */
public final class ClutchTechniques extends Module {

    /**
     * Each constant carries a key, a display name and a description. The key names the settings,
     * the hotbar memory entry and the best-value key.
     */
    enum Tech {
        SPEED("speedclutch", "Speed Clutch", "Stöße in Serie auf einer Säule – 10 Rettungen auf Zeit"),
        HIT("hitclutch", "Hit Block Clutch", "Ein Bot schlägt dich an der Kante – rette dich mit einem Block"),
        HIGH("highclutch", "High Block Clutch", "Hoher Stoß von der Säule – Block unter dich, bevor du vorbei bist"),
        WALL("wallclutch", "Wall Block Clutch", "Seitlicher Stoß von einer schmalen Mauer – Block an die Mauerseite"),
        SIDE("sideclutch", "Side Clutch", "Lauf über eine 1 breite Brücke – ein Stoß zur Seite, rette dich"),
        LADDER("ladderclutch", "Ladder Clutch", "Von der Kante gestoßen – Leiter an die Wand setzen"),
        KB("kbclutch", "Knockback Clutch", "Bot mit Rückstoß-Schwert trifft dich an der Kante"),
        KBWALL("kbwall", "Knockback Wall Clutch", "Rückstoß über eine Lücke – rette dich an die Wand gegenüber"),
        BLADDER("bladderclutch", "Bladder Clutch",
                "Über die Kante gestoßen, keine Wand – Block setzen, sofort eine Leiter dran und auf der Leiter landen"),
        DBLADDER("dbladder", "Double Bladder Clutch",
                "Seitlich von der Brücke gestoßen – zwei Blöcke raus, beim dritten die Leiter, spät schleichen"),
        DOUBLE("doubleclutch", "Double Block Clutch",
                "Weiter Stoß über die Kante – zwei Blöcke rausbauen, schnell klicken, steil nach unten zielen"),
        EXTENSION("extension", "Long Block Extension",
                "Sehr starker Rückstoß – eine lange Blockreihe unter dir bauen, Blick fast senkrecht nach unten"),
        PEARL("pearlclutch", "Pearl Clutch",
                "Seitlich von der schmalen Brücke gestoßen – wirf dich mit der Enderperle zurück auf die Brücke"),
        PEARLWALL("pearlwallclutch", "Pearl-Wand-Clutch",
                "Seitlich von der schmalen Mauer gestoßen – Perle an die Wand werfen, sofort auf Blöcke wechseln"),
        LADDERBLOCK("ladderblockclutch", "Leiter-Block-Clutch",
                "Von der Kante gestoßen – Block und Leiter beide griffbereit, die ultimative Kombi ohne Fallschaden"),
        WATERCLUTCH("waterclutch", "Water Bucket Clutch",
                "Von der Kante gestoßen – leere den Wassereimer unter dir, bevor du aufschlägst"),
        FIREBALL("fireballclutch", "Fireball-Knockback-Clutch",
                "Von der Kante gestoßen – wirf dir selbst einen Feuerball vor die Füße und nutze den Rückstoß");

        /**
         * key must stay unique, because init builds the section id "sec"+key and the button id
         * from it, and key() derives the stored best value from it.
         */
        final String key, name, desc;

        Tech(String key, String name, String desc) {
            this.key = key;
            this.name = name;
            this.desc = desc;
        }

        /**
         * Ladder drills count a save only when the player hangs on a placed ladder. They get a
         * deeper fall limit in onTick (9 blocks instead of 5) and skip the block-landing check in
         * settleRescue.
         */
        boolean ladder() { return this == LADDER || this == BLADDER || this == DBLADDER || this == LADDERBLOCK; }

        /**
         * Bladder drills get ladders in slot 1 through the default branch of kit.
         */
        boolean bladder() { return this == BLADDER || this == DBLADDER; }
    }

    // ---- Konfiguration --------------------------------------------------------

    static final ModeSetting LEVEL = new ModeSetting("level", "Stufe",
            new String[] { "Leicht", "Mittel", "Schwer" }, "Mittel");
    /**
     * Also the number of saves Speed Clutch needs before its time is taken, read through tries().
     */
    static final SliderSetting ATTEMPTS = new SliderSetting("attempts", "Versuche pro Übung",
            5, 20, 1, 10);
    /**
     * Read in seconds: onTick multiplies it into milliseconds, with a much shorter factor after a
     * Speed Clutch save.
     */
    static final SliderSetting PAUSE = new SliderSetting("pause", "Pause zwischen Versuchen",
            0.5, 3, 0.1, 1.5);
    static final BoolSetting SOUND = new BoolSetting("sound", "Treffer-/Rettungs-Ton", true);

    /**
     * Shared randomness for the push direction, the push strength and the jitter added to the
     * pause between attempts.
     */
    private static final Random RNG = new Random();

    // ---- Zustand --------------------------------------------------------------

    private static volatile Tech tech;
    /**
     * Client time when a pause began, or 0 while running. onTick shifts all running timers by the
     * paused span, so a pause costs no time.
     */
    private static long pausedAt;
    /**
     * Anchor of the arena: ax and az come from TrainingWorld.zone, and ay is the height of the top
     * arena layer. Every layout, reset position, fall limit and clearBox range is relative to it.
     */
    private static volatile int ax, ay, az;
    /**
     * UUID of the practising player. Server tasks look the player up by it instead of holding an
     * entity across threads.
     */
    private static volatile UUID player;
    /**
     * Game mode from before the drill; stop restores it and then clears it.
     */
    private static WorldSettings.GameType previousMode;
    /**
     * Position from before the drill. stop uses it only when the player is not in the training
     * world.
     */
    private static volatile double[] backTo;
    /**
     * Slider value cut to an int, e.g. 10.0 becomes 10.
     */
    static int tries() { return (int) ATTEMPTS.value(); }
    /**
     * Every position placed by build. clearBox(w, false) keeps these and removes everything else
     * in the box, so rescue wool disappears while the arena stays.
     */
    private static final Set<BlockPos> ARENA = new HashSet<>();
    /**
     * Opponent for HIT, KB and KBWALL, null for the other drills; stop removes it from the world.
     */
    private static volatile FakePlayer bot;

    /**
     * Attempts judged and attempts saved in the running drill; begin sets both to 0.
     */
    private static int tries, saves;
    /**
     * Millisecond timestamps: startMs is the first push (0 until then), pushedAt the latest push,
     * and nextAt the earliest time the next push may come.
     */
    private static long startMs, pushAt, pushedAt, nextAt;
    /**
     * pushed is true from prepareAttempt until onTick judges the attempt. Most handlers ignore
     * events while it is false. usedBoost allows one fireball per attempt.
     */
    private static volatile boolean pushed, usedBoost;
    /**
     * Entity id of the drill's own fireball, or -1 when there is none. clearBox kills it, and
     * onRescueExplosion uses it to tell its own explosion from others.
     */
    private static volatile int fireballId = -1;
    /**
     * Collects proof flags for the current attempt. prepareAttempt resets it, the event handlers
     * add to it, and settleRescue asks it for the verdict.
     */
    private static final TechniqueProof PROOF = new TechniqueProof();
    /** Im laufenden Versuch vom Spieler gesetzte Wolle. */
    private static final Set<BlockPos> RESCUE_BLOCKS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Ladders placed in the running attempt, each position once. A ladder save needs the player's
     * own block position to be in here.
     */
    private static final Set<BlockPos> RESCUE_LADDERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Set only once the bucket proof (4) exists and the player is in water, so being in water
     * counts only after the bucket was used in this attempt.
     */
    private static boolean waterTouched;
    /**
     * Status line for the HUD; when it is empty, hudLines leaves it out.
     */
    private static String status = "";

    public ClutchTechniques() {
        super("clutchtechniken", "Clutch-Techniken",
                "Siebzehn Clutch-Übungen wie auf Bedwars-Practice-Servern – mit Bot, Zeit und Medaillen",
                Category.TRAINING);
    }

    @Override public String icon() { return "bolt"; }

    /**
     * Not toggleable: drills are started by the buttons that init adds and ended by stop.
     */
    @Override public boolean isToggleable() { return false; }

    /**
     * Returns the English text when Lang reports English, otherwise the German one.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override
    public void init() {
        add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
                "\u00a77Wolle liegt in deiner Hand. Nach jedem Stoß: schnell einen Block setzen, nicht runterfallen.",
                "\u00a77Speed Clutch zählt die Zeit für die eingestellte Zahl Rettungen, die anderen die Rettungen davon (Einstellung \u201eVersuche pro Übung\u201c).",
                "\u00a77Bladder: Wolle auf 1, Leiter auf 2. Gerettet ist, wer auf der Leiter hängt.",
                "\u00a77Pearl Clutch: Enderperlen in der Hand. Zurück auf die Brücke zielen und werfen, bevor du fällst.",
                "\u00a77Leiter-Block-Clutch: Block und Leiter beide dabei – nimm, was zuerst sitzt, für null Fallschaden.",
                "\u00a77Water Bucket Clutch: Wassereimer direkt unter dich leeren, bevor du aufschlägst.",
                "\u00a77Fireball-Knockback-Clutch: Feuerball vor die eigenen Füße werfen (Rechtsklick) und zurückschnellen.",
                "\u00a77Beenden mit der Beenden-Taste der Trainings-Übungen.")).boxed());
        add(LEVEL.desc("Wie schwer die Übungen sind – stärkerer Rückstoß bzw. Bot-Knockback, eigene Bestwerte je Stufe"));
        add(ATTEMPTS.desc("Wie viele Rettungen eine Übung zählt, bevor sie ausgewertet wird"));
        add(PAUSE.suffix(" s").desc("Wartezeit zwischen zwei Versuchen"));
        add(SOUND.desc("Ton bei Rettung bzw. Fehlschlag"));
        // Adds one section and one start button per drill, in enum order. Each button lambda
        // captures its own constant.
        for (Tech t : Tech.values()) {
            add(new SectionSetting("sec" + t.key, t.name));
            add(new ButtonSetting(t.key, t.name + tr(" starten", " start"), () -> start(t)).desc(t.desc));
        }
        // Shown only while a drill is running.
        add(new ButtonSetting("stop", "Übung beenden", ClutchTechniques::stop).visibleIf(() -> tech != null));
        // The HUD is visible only while tech is set, and its live lines come from hudLines.
        addHud(new TextHud("clutchtechniken", "Clutch-Techniken", 0.5f, 0.06f,
                ClutchTechniques::hudLines,
                () -> Arrays.asList("§l§6Hit Block Clutch", "§7Versuch §f4/10 §8· §7gerettet §g3"),
                () -> tech != null, () -> -1, () -> true, () -> true));
        // Registers the @SubscribeEvent handlers of this instance.
        SafeEvents.register(this);
    }

    private static MinecraftServer server() {
        Minecraft mc = Minecraft.func_71410_x();
        // Only a singleplayer client has an integrated server. Callers treat null as "no drill can
        // run".
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }

    private static void chat(String m) {
        Minecraft mc = Minecraft.func_71410_x();
        // Messages are dropped silently when there is no client player.
        if (mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(SignalText.component("§6[Clutch] §f" + m));
    }

    // ---- Ablauf ---------------------------------------------------------------

    /** Übungen, deren Bestwert-Schlüssel auch auf der mittleren Stufe die Stufenzahl trägt. */
    private static final Set<Tech> SUFFIX_AT_MITTEL = EnumSet.of(Tech.KB, Tech.KBWALL, Tech.DBLADDER, Tech.EXTENSION);

    /** Bestwert-Schlüssel: auf der mittleren Stufe meist der reine Name, sonst mit Stufenzahl. */
    static String key(Tech t) {
        // Worked example: at index 1 (Mittel), SPEED maps to "speedclutch" but KB maps to
        // "kbclutch2". At index 2 (Schwer), every drill gets the suffix 3, e.g. "speedclutch3".
        int idx = LEVEL.index();
        if (idx == 1 && !SUFFIX_AT_MITTEL.contains(t))
            return t.key;
        return t.key + (idx + 1);
    }

    /** Startet eine Übung in der Trainingswelt. */
    public static void start(Tech t) { TrainingCamp.inWorld(() -> begin(t)); }

    /**
     * Runs on the client thread. It sets only counters and the UUID, then queues build, so the
     * arena exists only after that server task has run.
     */
    private static void begin(Tech t) {
        HotbarMemory.module(t.key);
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        // Offenes Menü schließen.
        mc.func_147108_a(null);
        // Without an integrated server or a client player nothing starts, although the open screen
        // has already been closed.
        if (srv == null || mc.field_71439_g == null)
            return;
        // A drill that is already running is torn down first, so its arena and bot do not stay
        // behind.
        if (tech != null)
            stop();
        player = mc.field_71439_g.func_110124_au();
        tech = t;
        pausedAt = 0;
        saves = 0;
        tries = 0;
        startMs = 0;
        pushed = false;
        // The first push waits at least 2.5 s, which gives build time to run and the player time
        // to get ready.
        nextAt = System.currentTimeMillis() + 2500;
        status = tr("Gleich geht's los …", "Get ready …");
        // build changes blocks and the server-side player, so it runs as a task on the server
        // thread.
        srv.func_152344_a(ClutchTechniques::build);
        chat("§6" + t.name + " §7(" + LEVEL.get() + ")§f – " + tr(t.desc, t.desc));
    }

    private static void build() {
        MinecraftServer srv = MinecraftServer.func_71276_C();
        // Looks the player up by the UUID stored in begin. If the player left, or the drill was
        // stopped before this task ran, nothing is built.
        EntityPlayerMP sp = srv == null ? null : srv.func_71203_ab().func_177451_a(player);
        if (sp == null || tech == null)
            return;
        WorldServer w = (WorldServer) sp.field_70170_p;
        previousMode = sp.field_71134_c.func_73081_b();
        // Saved before any teleport, so stop can put the player back.
        backTo = new double[] { sp.field_70165_t, sp.field_70163_u, sp.field_70161_v };
        int[] at = TrainingWorld.zone(new int[] { 320, -320 },
                (int) Math.floor(sp.field_70165_t), (int) Math.floor(sp.field_70161_v));
        ax = at[0];
        az = at[1];
        // Looks for free height over a 25 by 25 square around the anchor. A result of 0 or less
        // falls back to the configured arena height, capped at 200.
        int y = TrainingDrills.freeHeight(w, ax - 12, az - 12, ax + 12, az + 12,
                16, 10, (int) TrainingArena.HEIGHT.value());
        ay = y > 0 ? y : Math.min(200, (int) TrainingArena.HEIGHT.value());
        // Wipes the whole box, including leftover arena blocks from an earlier drill, before ARENA
        // is emptied.
        clearBox(w, true);
        ARENA.clear();
        // Two variants of the same block: the gold one marks the edge or top the player starts
        // from, and the stone one is used for the rest.
        IBlockState stone = Blocks.field_150406_ce.func_176203_a(9);
        IBlockState gold = Blocks.field_150406_ce.func_176203_a(4);
        switch (tech) {
            case SPEED:
            case HIGH:
                // Builds a five-block column from ay-4 up to ay, with a gold top block.
                for (int i = -4; i <= 0; i++)
                    put(w, new BlockPos(ax, ay + i, az), i == 0 ? gold : stone);
                break;
            case HIT:
            case KB:
            case BLADDER:
            case DOUBLE:
            case EXTENSION:
            case WATERCLUTCH:
            case FIREBALL:
                // Builds a platform four blocks long in x and three wide in z. The gold row at x =
                // 0 is the edge: the player faces -x and is pushed toward +x over it.
                for (int x = -3; x <= 0; x++)
                    for (int z = -1; z <= 1; z++)
                        put(w, new BlockPos(ax + x, ay, az + z), x == 0 ? gold : stone);
                break;
            case KBWALL:
                for (int x = -3; x <= 0; x++)
                    for (int z = -1; z <= 1; z++)
                        put(w, new BlockPos(ax + x, ay, az + z), x == 0 ? gold : stone);
                // Adds a wall at ax+4, five wide and six high, which leaves a three-block gap
                // (ax+1 to ax+3) to be crossed after the knockback.
                for (int z = -2; z <= 2; z++)
                    for (int i = -5; i <= 0; i++)
                        put(w, new BlockPos(ax + 4, ay + i, az + z), stone);
                break;
            case WALL:
            case PEARLWALL:
                // Builds a seven-block wall along x at z = az, four high with a gold top, so a
                // push along ±z drops the player on either side.
                for (int x = -3; x <= 3; x++)
                    for (int i = -3; i <= 0; i++)
                        put(w, new BlockPos(ax + x, ay + i, az), i == 0 ? gold : stone);
                break;
            case SIDE:
            case DBLADDER:
            case PEARL:
                // Builds a one-wide bridge 21 blocks long with gold ends. The player starts near
                // the -x end and walks toward +x.
                for (int x = -10; x <= 10; x++)
                    put(w, new BlockPos(ax + x, ay, az), Math.abs(x) == 10 ? gold : stone);
                break;
            case LADDER:
            case LADDERBLOCK:
                // Builds a three-long platform. The wall below its edge row gives the ladder
                // something to attach to.
                for (int x = -2; x <= 0; x++)
                    for (int z = -1; z <= 1; z++)
                        put(w, new BlockPos(ax + x, ay, az + z), x == 0 ? gold : stone);
                // Wand unter der Kante, an die die Leiter gesetzt wird.
                for (int z = -1; z <= 1; z++)
                    for (int i = -8; i <= -1; i++)
                        put(w, new BlockPos(ax, ay + i, az + z), stone);
                break;
            default:
                break;
        }
        sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
        // The inventory is cleared before kit, so the player carries only drill items.
        sp.field_71071_by.func_174888_l();
        kit(sp);
        // Selects slot 0, where kit puts the main item.
        sp.field_71071_by.field_70461_c = 0;
        // Sends the inventory changes to the client.
        sp.field_71069_bz.func_75142_b();
        // The bot stands at ax-1.5, two blocks behind the player and facing +x, so its hit drives
        // the player over the +x edge.
        if (tech == Tech.HIT || tech == Tech.KB || tech == Tech.KBWALL) {
            // Bot mit Schwert, Rückstoß-Verzauberung je nach Stufe.
            bot = FakePlayers.spawn(w, "Clutch-Gegner", ax - 1.5, ay + 1, az + 0.5, -90);
            ItemStack sword = new ItemStack(net.minecraft.init.Items.field_151040_l);
            // The knockback level equals the level index: no enchantment at Leicht, 1 at Mittel
            // and 2 at Schwer.
            int kb = LEVEL.index();
            if (kb > 0)
                sword.func_77966_a(net.minecraft.enchantment.Enchantment.field_180313_o, kb);
            bot.func_70062_b(0, sword);
        }
        // reset places the player for the first attempt.
        reset(sp);
    }

    /**
     * Slot 0 gets the main item and slot 1 the optional second one. Slot 1 is written even when b
     * is null, so each reset overwrites whatever was there.
     */
    private static void kit(EntityPlayerMP sp) {
        Tech t = tech;
        ItemStack a = new ItemStack(Blocks.field_150325_L, 64, 1); // Wolle
        ItemStack b = null;
        if (t != null) switch (t) {
            case WATERCLUTCH -> a = new ItemStack(Items.field_151131_as);
            case FIREBALL -> a = new ItemStack(Items.field_151059_bz, 16);
            case PEARLWALL -> {
                a = new ItemStack(Items.field_151079_bi, 16);
                b = new ItemStack(Blocks.field_150325_L, 64, 1);
            }
            case PEARL -> a = new ItemStack(Items.field_151079_bi, 16);
            case LADDER -> a = new ItemStack(Blocks.field_150468_ap, 64);
            case LADDERBLOCK -> b = new ItemStack(Blocks.field_150468_ap, 64);
            // Covers every other drill. Bladder drills add ladders in slot 1, and all the rest
            // keep wool alone.
            default -> { if (t.bladder()) b = new ItemStack(Blocks.field_150468_ap, 64); }
        }
        sp.field_71071_by.func_70299_a(0, a);
        sp.field_71071_by.func_70299_a(1, b);
    }

    private static void put(WorldServer w, BlockPos p, IBlockState s) {
        // Flag 2 sends the block change to clients without notifying neighbours.
        w.func_180501_a(p, s, 2);
        // Recording each position lets clearBox tell arena blocks apart from rescue blocks.
        ARENA.add(p);
    }

    /**
     * Räumt den Übungsraum und entfernt den eigenen Feuerball. Ohne {@code all}
     * bleibt die aufgebaute Arena stehen, mit {@code all} verschwindet alles.
     */
    private static void clearBox(WorldServer w, boolean all) {
        // Only a SimFireball is killed, so another entity that has the same id is left alone.
        Entity ball = w.func_73045_a(fireballId);
        if (ball instanceof BedwarsSim.SimFireball)
            ball.func_70106_y();
        fireballId = -1;
        // The box spans x ±14, z ±8 and y -14 to +6 around the anchor. It covers the 21-long
        // bridge and the deepest fall limit of 10 blocks.
        for (int x = -14; x <= 14; x++)
            for (int z = -8; z <= 8; z++)
                for (int y = -14; y <= 6; y++) {
                    BlockPos p = new BlockPos(ax + x, ay + y, az + z);
                    // Air positions are skipped, so only real blocks are set to air.
                    if ((all || !ARENA.contains(p)) && !w.func_175623_d(p))
                        w.func_175698_g(p);
                }
    }

    /** Setzt Raum, Ausrüstung und Spieler für den nächsten Versuch zurück. */
    private static void reset(EntityPlayerMP sp) {
        // Always runs on the server thread: called from build, resetLater and nothing on the
        // client.
        WorldServer w = (WorldServer) sp.field_70170_p;
        clearBox(w, false);
        kit(sp);
        sp.field_71069_bz.func_75142_b();
        // Full health, no fall distance and zero velocity, so the next attempt starts without
        // leftover damage or momentum.
        sp.func_70606_j(sp.func_110138_aP());
        sp.field_70143_R = 0;
        sp.field_70179_y = 0;
        sp.field_70181_x = 0;
        sp.field_70159_w = 0;
        double x = ax + 0.5, z = az + 0.5;
        float yaw = -90;
        switch (tech) {
            // These drills start on the anchor facing -x, with their back to the drop the push
            // goes over.
            case HIT, KB, BLADDER, DOUBLE, EXTENSION, WATERCLUTCH, FIREBALL, KBWALL, LADDER, LADDERBLOCK -> yaw = 90;
            case SIDE, DBLADDER, PEARL -> {
                // The bridge drills start at ax-8.5, near the -x gold end at ax-10, facing +x
                // along the bridge.
                x = ax - 8.5;
                yaw = -90;
            }
            default -> { }
        }
        // Teleports to one block above the top layer with pitch 30. SPEED, HIGH, WALL and
        // PEARLWALL keep the defaults: the anchor and yaw -90.
        sp.field_71135_a.func_147364_a(x, ay + 1, z, yaw, 30);
        FakePlayer b = bot;
        if (b != null) {
            // The bot returns to its spot with its actions stopped, turned toward the player's
            // side.
            b.func_70634_a(ax - 1.5, ay + 1, az + 0.5);
            b.actions.stopAll();
            b.actions.look(-90, 10);
        }
    }

    static boolean active() { return tech != null; }

    public static void stop() {
        // tech is cleared at once, so onTick and the handlers stop acting before the server-side
        // cleanup runs.
        Tech t = tech;
        if (t == null)
            return;
        tech = null;
        MinecraftServer srv = server();
        if (srv == null)
            return;
        // The UUID is copied before queueing, because a new drill could overwrite player before
        // the task runs.
        UUID id = player;
        srv.func_152344_a(() -> {
            FakePlayer b = bot;
            bot = null;
            if (b != null)
                FakePlayers.remove(b);
            // If the player is gone, the cleanup falls back to world 0 for the box.
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            // Cleanup uses the player's world, where build() placed the room.
            WorldServer w = sp != null ? (WorldServer) sp.field_70170_p : srv.func_71218_a(0);
            // Den ganzen Raum restlos aufräumen, samt Arena.
            clearBox(w, true);
            ARENA.clear();
            if (sp != null) {
                if (previousMode != null)
                    sp.func_71033_a(previousMode);
                sp.field_71071_by.func_174888_l(); // Wolle darf nicht mit zurück
                sp.field_71069_bz.func_75142_b();
                sp.func_70606_j(sp.func_110138_aP());
                sp.field_70143_R = 0;
                // Zurück in den Hub der Trainingswelt oder an den Ausgangspunkt.
                if (TrainingWorld.isTrainingWorld(w))
                    TrainingWorld.hub(sp);
                else if (backTo != null)
                    sp.field_71135_a.func_147364_a(backTo[0], backTo[1], backTo[2], sp.field_70177_z, 10);
            }
            // Cleared only after the restore, so the next build records fresh values.
            backTo = null;
            previousMode = null;
        });
    }

    // ---- Der Ablauf je Versuch ------------------------------------------------

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        // Drives each attempt from the client tick: wait until nextAt, push, then watch until a
        // fall, a confirmed save or a timeout, and count the result.
        Minecraft mc = Minecraft.func_71410_x();
        Tech t = tech;
        if (e.phase != TickEvent.Phase.END || t == null)
            return;
        MinecraftServer srv = server();
        if (mc.field_71439_g == null || srv == null) {
            // If the world or the server is lost, the drill ends without any server cleanup.
            tech = null;
            return;
        }
        // Abbruch: konfigurierte Taste, nur außerhalb von Chat/Menüs.
        int stopKey = TrainingDrills.STOP_KEY.key();
        // A key code of 0 or less means no stop key is set, and the key is ignored while a screen
        // or chat is open.
        if (stopKey > 0 && Keyboard.isKeyDown(stopKey) && mc.field_71462_r == null) {
            chat("§7" + tr("Abgebrochen.", "Cancelled."));
            stop();
            return;
        }
        long now = System.currentTimeMillis();
        // The pause start is recorded only once per pause, so a long pause is measured from its
        // first tick.
        if (mc.func_147113_T() || TrainingDrills.isPaused()) {
            if (pausedAt == 0)
                pausedAt = now;
            return;
        }
        // Example: a 4 s pause moves nextAt, pushedAt and a started clock 4 s later, so the wait,
        // the 700 ms grace, the 6 s timeout and the Speed time all skip it.
        if (pausedAt != 0) {
            long d = now - pausedAt;
            nextAt += d;
            pushedAt += d;
            if (startMs != 0)
                startMs += d;
            pausedAt = 0;
        }
        double y = mc.field_71439_g.field_70163_u;
        if (!pushed) {
            if (now < nextAt)
                return;
            // Auf der Brücke kommt der Stoß erst, wenn der Spieler losläuft.
            if ((t == Tech.SIDE || t == Tech.DBLADDER || t == Tech.PEARL)
                    && Math.abs(mc.field_71439_g.field_70165_t - mc.field_71439_g.field_70169_q) < 0.08) {
                // On the bridge the push waits until the player moves at least 0.08 blocks per
                // tick in x.
                status = tr("Lauf los (W)!", "Start walking (W)!");
                return;
            }
            // Pushes only from the ground, so every attempt starts from a stand.
            if (!mc.field_71439_g.field_70122_E)
                return;
            if (startMs == 0)
                startMs = now; // die Uhr beginnt beim ersten Stoß
            // Proof state is reset and pushed is set before the push task is queued.
            prepareAttempt(t);
            push(srv, t);
            status = tr("Rette dich!", "Save yourself!");
            return;
        }
        // Läuft: Fall oder Rettung auswerten.
        boolean fell = y < ay - (t.ladder() ? 9 : t == Tech.WATERCLUTCH ? 10 : 5);
        // Observation continues during the grace period, so the airborne and water flags are not
        // missed.
        observeRescue(mc.field_71439_g);
        // Die ersten 700 ms nach dem Stoß nur bei einem Fall auswerten.
        if (now - pushedAt < 700 && !fell)
            return;
        boolean secured = settleRescue(mc.field_71439_g, mc.field_71439_g.field_70173_aa);
        // An attempt ends on a fall, a confirmed save, or after 6 s without either. A timeout
        // counts as a failure, because saved needs secured.
        if (fell || secured || now - pushedAt > 6000) {
            boolean saved = !fell && secured;
            tries++;
            if (SOUND.on())
                if (saved)
                    mc.field_71439_g.func_85030_a("random.orb", 0.6f, 1.4f);
                else
                    mc.field_71439_g.func_85030_a("note.bass", 0.7f, 0.6f);
            if (saved)
                saves++;
            pushed = false;
            int goal = tries();
            if (t == Tech.SPEED) {
                if (!saved)
                    startMs -= 3000; // jeder Fehlschlag kostet drei Sekunden
                // With a goal of 10, the drill ends after 10 saves or after 25 attempts. The
                // latter passes 99, which finish treats as not finished.
                if (saves >= goal || tries >= goal + 15) { // zu viele Fehlversuche auch beenden
                    finish(t, saves >= goal ? (now - startMs) / 1000.0 : 99);
                    return;
                }
                status = "§g" + saves + "§7/" + goal + " " + tr("gerettet", "saved");
                // Example with a pause of 1.5: the next push comes 400 ms after a save and 1200 ms
                // after a fall.
                nextAt = now + (long) (PAUSE.value() * (saved ? 267 : 800));
                // A save only clears rescue blocks and teleports the player back, keeping the kit.
                // A fall gets a full reset.
                if (!saved) resetLater(srv); else resetPosition(srv);
            } else {
                // Bei der Extension zählt, wie weit die Blockreihe getragen hat.
                String far = t == Tech.EXTENSION && saved
                        ? " §f" + Math.max(0, (int) Math.floor(mc.field_71439_g.field_70165_t - (ax + 1))) + tr(" Blöcke", " blocks")
                        : "";
                // Extension width is floor(x - (ax+1)), e.g. a player standing at ax+4.3 has
                // carried the row 3 blocks.
                status = (saved ? "§g" + tr("Gerettet!", "Saved!") + far : "§h" + tr("Runter …", "Fell …")) + " §7" + saves + "/" + tries;
                // Drills other than Speed end after exactly goal attempts, whatever was saved.
                if (tries >= goal) {
                    finish(t, saves);
                    return;
                }
                // Example with a pause of 1.5: the next push comes after 1500 to 2299 ms.
                nextAt = now + (long) (PAUSE.value() * 1000) + RNG.nextInt(800);
                resetLater(srv);
            }
        }
    }

    /** Der eigentliche Stoß – in den Serverthread geschoben. */
    private static void push(MinecraftServer srv, Tech t) {
        UUID id = player;
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null)
                return;
            FakePlayer b = bot;
            // In the bot drills the push is a single bot attack aimed at chest height. The sword
            // supplies the knockback and onHurt records the hit.
            if (b != null && (t == Tech.HIT || t == Tech.KB || t == Tech.KBWALL)) {
                b.actions.lookAt(sp.field_70165_t, sp.field_70163_u + 1.2, sp.field_70161_v);
                b.actions.once(ActionPack.Type.ATTACK);
                return;
            }
            // a is the angle in the xz plane, with cos going to x velocity and sin to z. So a = 0
            // pushes toward +x over the platform edge, and ±π/2 pushes along ±z off a wall or
            // bridge.
            double a; // Stoßrichtung
            double f; // Knockback-Stärke
            // Upward velocity for every push unless a case overrides it.
            double up = 0.38;
            switch (t) {
                case SPEED -> {
                    // Any direction, since the column has a drop on every side.
                    a = RNG.nextDouble() * Math.PI * 2;
                    f = 0.5 + RNG.nextDouble() * 0.15;
                }
                case HIGH -> {
                    a = RNG.nextDouble() * Math.PI * 2;
                    f = 0.3;
                    up = 0.9;
                }
                case BLADDER, LADDER, LADDERBLOCK -> {
                    a = 0;
                    f = 0.45;
                    up = 0.3;
                }
                case DOUBLE -> {
                    a = 0;
                    f = 0.62;
                    up = 0.35;
                }
                case EXTENSION -> {
                    a = 0;
                    // Gives 0.85 at Leicht, 1.05 at Mittel and 1.25 at Schwer; the scaling below
                    // is skipped for this drill.
                    f = 0.85 + 0.2 * LEVEL.index();
                    up = 0.42;
                }
                // Seitlich von Mauer oder Brücke.
                case WALL, PEARLWALL, SIDE, PEARL -> {
                    a = RNG.nextBoolean() ? Math.PI / 2 : -Math.PI / 2;
                    f = 0.5 + RNG.nextDouble() * 0.1;
                }
                case DBLADDER -> {
                    a = RNG.nextBoolean() ? Math.PI / 2 : -Math.PI / 2;
                    f = 0.55 + 0.1 * LEVEL.index();
                }
                default -> { // gerader Stoß über die Kante
                    a = 0;
                    f = 0.5;
                }
            }
            // Every other strength is scaled by 0.85, 1.0 or 1.15 per level, e.g. DOUBLE on Schwer
            // gives 0.62 × 1.15 = 0.713.
            if (t != Tech.DBLADDER && t != Tech.EXTENSION)
                f *= 0.85 + 0.15 * LEVEL.index();
            sp.field_70159_w = Math.cos(a) * f;
            sp.field_70179_y = Math.sin(a) * f;
            sp.field_70181_x = up;
            // Marks the velocity as changed, so the server sends the new motion to the client.
            sp.field_70133_I = true;
        });
    }

    /**
     * Full reset after a fall or after a judged attempt outside Speed. It is skipped when the
     * drill was stopped in the meantime.
     */
    private static void resetLater(MinecraftServer srv) {
        UUID id = player;
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null && tech != null)
                reset(sp);
        });
    }

    /** Nach einer Rettung bei Speed Clutch: gesetzte Blöcke weg, zurück auf die Säule. */
    private static void resetPosition(MinecraftServer srv) {
        UUID id = player;
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null || tech == null)
                return;
            // Only blocks outside ARENA go, so the column stays and the player lands on it again.
            clearBox((WorldServer) sp.field_70170_p, false);
            sp.field_70143_R = 0;
            sp.field_71135_a.func_147364_a(ax + 0.5, ay + 1, az + 0.5, sp.field_70177_z, sp.field_70125_A);
        });
    }

    /**
     * Called from onTick when a drill completes. value is seconds for Speed (99 when not finished)
     * and saves otherwise.
     */
    private static void finish(Tech t, double value) {
        String k = key(t);
        tech = null;
        // Ergebnis melden; der Abbau läuft über stop()
        if (t == Tech.SPEED)
            chat(t.name + ": " + (value >= 99 ? "§h" + tr("nicht geschafft", "not finished")
                    : String.format(Locale.GERMANY, "§f%.1f s", value)));
        else
            chat(t.name + ": §f" + (int) value + "/" + tries() + " " + tr("gerettet", "saved"));
        // A failed Speed run is only shown in chat and not reported. The last argument is true
        // only for the timed drill.
        if (t != Tech.SPEED || value < 99)
            TrainingDrills.reportExternal(k, value, t == Tech.SPEED);
        // Für den Abbau (stop) wieder als aktiv markieren
        tech = t;
        stop();
    }

    // ---- Nachweise der Rettung --------------------------------------------------

    @SubscribeEvent
    public void onHurt(LivingHurtEvent e) {
        // Ein Treffer des Bots nach dem Stoß zählt als Nachweis.
        if (pushed && !e.isCanceled() && !e.entityLiving.field_70170_p.field_72995_K
                && e.entityLiving.func_110124_au().equals(player)
                && bot != null && e.source.func_76346_g() == bot
                && e.ammount > 0)
            PROOF.used(16);
        // Kein Fallschaden, beim Feuerball auch kein Explosionsschaden.
        if (tech == null || e.entityLiving.field_70170_p.field_72995_K
                || !e.entityLiving.func_110124_au().equals(player))
            return;
        // Fall damage to the player is cancelled during any drill, and for FIREBALL explosion
        // damage too, so only the fall limit decides a failure.
        if (e.source == DamageSource.field_76379_h
                || tech == Tech.FIREBALL && e.source.func_94541_c())
            e.setCanceled(true);
    }

    @SubscribeEvent
    public void onUse(PlayerInteractEvent e) {
        // Only server-side events from the practising player after the push count, and left clicks
        // on blocks are ignored.
        if (tech == null || !pushed || e.world.field_72995_K
                || e.entityPlayer == null
                || !e.entityPlayer.func_110124_au().equals(player)
                || e.isCanceled()
                || e.action == PlayerInteractEvent.Action.LEFT_CLICK_BLOCK)
            return;
        ItemStack held = e.entityPlayer.func_70694_bm();
        // Using a water bucket sets proof 4 in any drill, before the fireball checks.
        if (held != null && held.func_77973_b() == Items.field_151131_as)
            PROOF.used(4);
        if (tech != Tech.FIREBALL || usedBoost)
            return;
        if (held == null || held.func_77973_b() != Items.field_151059_bz)
            return;
        // The vanilla use is cancelled, and the drill spawns its own fireball along the look
        // vector instead.
        e.setCanceled(true);
        EntityPlayerMP sp = (EntityPlayerMP) e.entityPlayer;
        // Eigener Feuerball des Simulators, damit die Explosion zugeordnet werden kann.
        BedwarsSim.SimFireball ball = new BedwarsSim.SimFireball(sp.field_70170_p, sp, sp.func_70040_Z());
        // If the world refuses the entity, nothing is used up and usedBoost stays false, so the
        // player can try again.
        if (!sp.field_70170_p.func_72838_d(ball))
            return;
        usedBoost = true;
        fireballId = ball.func_145782_y();
        PROOF.used(16);
        sp.field_70170_p.func_72956_a(sp, "mob.ghast.fireball", 1, 1);
        // Takes one fireball from the stack and empties the selected slot when it reaches zero.
        if (--held.field_77994_a <= 0)
            sp.field_71071_by.func_70299_a(sp.field_71071_by.field_70461_c, null);
        sp.field_71069_bz.func_75142_b();
    }

    @SubscribeEvent
    public void onRescueBlock(BlockEvent.PlaceEvent e) {
        if (tech == null || !pushed || e.world.field_72995_K
                || e.isCanceled() || !e.player.func_110124_au().equals(player))
            return;
        // Each ladder position counts once as proof 2, and each wool position once through
        // PROOF.block.
        if (e.placedBlock.func_177230_c() == Blocks.field_150468_ap) {
            if (RESCUE_LADDERS.add(e.pos))
                PROOF.used(2);
        } else if (e.placedBlock.func_177230_c() == Blocks.field_150325_L && RESCUE_BLOCKS.add(e.pos)) {
            PROOF.block();
        }
    }

    @SubscribeEvent
    public void onRescueExplosion(ExplosionEvent.Detonate e) {
        if (tech != Tech.FIREBALL || !pushed || e.world.field_72995_K)
            return;
        net.minecraft.util.Vec3 centre = e.explosion.getPosition();
        // Explosions more than 40 blocks (1600 squared) from the top of the anchor are ignored.
        if (centre.func_72436_e(new net.minecraft.util.Vec3(ax + 0.5, ay + 1, az + 0.5)) > 40 * 40)
            return;
        // Only the drill's own fireball counts, and it must sit within 0.1 blocks (0.01 squared)
        // of the explosion centre.
        Entity own = e.world.func_73045_a(fireballId);
        // Nur der eigene Feuerball zählt; andere Explosionen im Raum zerstören nur keine Blöcke.
        if (!(own instanceof BedwarsSim.SimFireball)
                || own.func_70092_e(centre.field_72450_a, centre.field_72448_b, centre.field_72449_c) > 0.01)
            e.getAffectedBlocks().clear();
        else {
            // 12.25 is 3.5 squared, so the player must be within 3.5 blocks of the centre for
            // proof 32.
            for (Entity entity : e.getAffectedEntities())
                if (entity instanceof EntityPlayerMP && entity.func_110124_au().equals(player)
                        && entity.func_174791_d().func_72436_e(centre) <= 12.25)
                    PROOF.used(32);
            // Rückstoß nur für den übenden Spieler.
            BedwarsSim.boost(e, true, entity ->
                    entity instanceof EntityPlayerMP && entity.func_110124_au().equals(player), false);
            // The block list is cleared in both branches, so no explosion in the room breaks the
            // arena.
            e.getAffectedBlocks().clear();
        }
    }

    /** Nötige Nachweise je Übung; ungerade Werte verlangen einen gesetzten Rettungsblock. */
    private static int required(Tech technique) {
        // The values match the flags passed to PROOF.used in this class: 48 = 16 + 32 for fireball
        // plus explosion, 17 = 16 + 1 for a bot hit plus a block, 9 = 8 + 1 and 3 = 2 + 1.
        if (technique == Tech.FIREBALL) return 48;
        if (technique == Tech.WATERCLUTCH) return 4;
        if (technique == Tech.PEARL) return 8;
        if (technique == Tech.PEARLWALL) return 9;
        if (technique == Tech.LADDER) return 2;
        if (technique == Tech.HIT || technique == Tech.KB || technique == Tech.KBWALL)
            return 17;
        return technique.ladder() ? 3 : 1;
    }

    private static void prepareAttempt(Tech technique) {
        PROOF.reset(required(technique), minimumBlocks(technique), true);
        RESCUE_BLOCKS.clear();
        RESCUE_LADDERS.clear();
        waterTouched = false;
        // pushed is set here, before the push task has run on the server.
        pushed = true;
        pushedAt = System.currentTimeMillis();
        usedBoost = false;
    }

    private static void observeRescue(EntityPlayer player) {
        // Any tick off the ground during the attempt is reported to PROOF.
        if (!player.field_70122_E)
            PROOF.airborne();
        if (player.func_70090_H() && PROOF.has(4))
            waterTouched = true;
    }

    private static boolean settleRescue(EntityPlayer player, int tick) {
        observeRescue(player);
        Tech technique = tech;
        if (technique == null)
            return false;
        // A ladder save needs the player on a ladder placed in this attempt at their own position,
        // with vertical speed below 0.2.
        boolean ladder = technique.ladder() && player.func_70617_f_()
                && RESCUE_LADDERS.contains(new BlockPos(player))
                && Math.abs(player.field_70181_x) < 0.2;
        boolean water = technique == Tech.WATERCLUTCH
                && waterTouched && (player.func_70090_H() || player.field_70122_E);
        // A block save needs the player on the ground no lower than ay+0.9; for HIGH this is
        // ay-2.1, down the column. With an odd requirement, the player must also stand on rescue
        // wool.
        boolean block = !technique.ladder() && technique != Tech.WATERCLUTCH
                && player.field_70122_E
                && player.field_70163_u >= ay + 0.9 - (technique == Tech.HIGH ? 3 : 0)
                && ((required(technique) & 1) == 0
                || TrainingCamp.supportedByRescue(player, RESCUE_BLOCKS));
        // Passes the client tick counter and the position verdict to PROOF, which decides whether
        // the save is confirmed.
        return PROOF.settle(tick, ladder || water || block);
    }

    /**
     * Example: PEARLWALL requires 9, which is odd, so one block is needed; PEARL requires 8 and
     * needs none.
     */
    private static int minimumBlocks(Tech technique) {
        if (technique == Tech.DOUBLE || technique == Tech.DBLADDER)
            return 2;
        if (technique == Tech.EXTENSION)
            return 3;
        return (required(technique) & 1) != 0 ? 1 : 0;
    }

    @SubscribeEvent
    public void onPearl(EntityJoinWorldEvent e) {
        if (tech == null || !pushed || e.world.field_72995_K
                || e.isCanceled() || !(e.entity instanceof EntityEnderPearl))
            return;
        // Only pearls thrown by the practising player count as proof 16.
        Entity thrower = ((EntityEnderPearl) e.entity).func_85052_h();
        if (thrower != null && thrower.func_110124_au().equals(player))
            PROOF.used(16);
    }

    /**
     * Runs at the lowest priority, so a teleport cancelled by another handler is seen as cancelled
     * and not counted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPearlLanding(EnderTeleportEvent e) {
        // The landing proof 8 counts only after a throw (16) was recorded in this attempt.
        if ((tech != Tech.PEARL && tech != Tech.PEARLWALL) || !pushed
                || e.entityLiving.field_70170_p.field_72995_K
                || e.isCanceled()
                || !e.entityLiving.func_110124_au().equals(player)
                || !PROOF.has(16))
            return;
        PROOF.used(8);
    }

    // ---- HUD ------------------------------------------------------------------

    private static List<String> hudLines() {
        Tech t = tech;
        List<String> l = new ArrayList<>();
        if (t == null)
            return l;
        int goal = tries();
        l.add("§l§6" + t.name + " §7" + LEVEL.get());
        // Speed shows the running time and saves. Other drills show the attempt number tries+1,
        // capped at goal, so after the last of 10 attempts the HUD shows 10/10.
        if (t == Tech.SPEED)
            l.add("§7" + tr("Zeit ", "Time ") + "§f" + (startMs == 0 ? "0,0"
                    : String.format(Locale.GERMANY, "%.1f", (System.currentTimeMillis() - startMs) / 1000.0))
                    + " s §8· §g" + saves + "§7/" + goal);
        else
            l.add("§7" + tr("Versuch ", "Try ") + "§f" + Math.min(goal, tries + 1) + "/" + goal
                    + " §8· §7" + tr("gerettet ", "saved ") + "§g" + saves);
        if (!status.isEmpty())
            l.add(status);
        return l;
    }

    // ---- Für Tests ----------------------------------------------------------------

    static void debugStart(Tech t) { begin(t); }

    static int debugY() { return ay; }

    static int debugZ() { return az; }

    static String debugState() {
        // The regex removes each formatting code pair, leaving plain text.
        return (tech == null ? "-" : tech.name) + " Versuche " + tries
                + " gerettet " + saves + " | " + status.replaceAll("§.", "");
    }

}
