/*
 * Runs a first-to-three-rounds melee duel between the local player and a SimBot on the integrated
 * server, shifting the bot's strength after each round and, at the end, updating a stored rating
 * and learned habits. start() hands begin() to TrainingCamp. begin() resets all match state and
 * queues arena placement on the server thread, which then queues nextRound() back on the client
 * thread; nextRound() rebuilds the floor, the kit and the bot on the server. onTick runs the
 * countdown, watches strafing, detects falls and calls endRound(), which either schedules another
 * round or calls finish() to compute the Elo change and write kiduell.json. All state is static
 * and shared by both threads, and the request counter lets queued server tasks notice that the
 * duel was stopped or restarted.
 */
package de.dranetor.client.module.general;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * 1-gegen-1 gegen einen Bot, der seine Stärke nach jeder Runde anpasst
 * und beobachtet, wie der Spieler sich bewegt und trifft. Wertung (Elo)
 * und Gelerntes stehen in kiduell.json.
 *
 * Auf Servern läuft das Duell auf der Trainings-Insel.
 */
public final class AiDuel extends Module {

    /**
     * WIN is the number of round wins that ends the match; HALF_X and HALF_Z are half-extents of
     * the floor, which spans -8..8 by -5..5 around the anchor, 17 by 11 blocks.
     */
    static final int WIN = 3, HALF_X = 8, HALF_Z = 5;

    // ---- Laufzeit-Zustand --------------------------------------------------

    private static volatile boolean running;
    /**
     * Zähler gegen veraltete Server-Aufträge: eine Bau-Kette läuft nur weiter,
     * solange ihr Stand noch der aktuelle ist.
     */
    private static volatile int request;
    /** Arena und Bot der aktuellen Runde stehen. */
    private static volatile boolean roundReady;

    /** Steuerwerte, die der Bot liest. */
    static final class Ctl {
        /**
         * Held inside 0..2.4: skillFor clamps to it, endRound steps by 0.15 within the same range,
         * and the assessment fight fixes it at 1.0.
         */
        volatile float skill;       // 0..2.4
        /**
         * applyLearning gives the opposite sign of the stored bias, so a player who mostly strafes
         * right (positive bias) yields -1.
         */
        volatile int strafeDir;     // -1/0/+1 aus gelernter Gewohnheit
        volatile double lead;       // 0..1 Antizipations-Stärke
        volatile boolean keepAway;  // Krit-Anteil hoch → Abstand halten
        /**
         * Long.MAX_VALUE while a round is being built, then now plus 3000 ms once bot and arena
         * stand; onTick and onHurt both read it.
         */
        volatile long frozenUntil;  // Countdown-Phase (ms)
        volatile UUID player;

        /**
         * Compares the current wall clock with frozenUntil; the callers in this class pass 0.
         */
        boolean frozen(long t) { return System.currentTimeMillis() < frozenUntil; }

        /** Der Spieler auf dem Server, null wenn er nicht (mehr) da ist. */
        EntityPlayer target() {
            MinecraftServer srv = server();
            // Null when there is no integrated server, no recorded player id, or no online player
            // with that id.
            return srv == null || player == null ? null : srv.func_71203_ab().func_177451_a(player);
        }
    }

    /** Die Steuerwerte des laufenden Duells. */
    private static final Ctl CTL = new Ctl();

    /**
     * Replaced on the server thread by nextRound(), cleared by stop() and read on the client
     * thread, hence volatile and copied to a local before use.
     */
    private static volatile SimBot bot;

    /**
     * Arena anchor chosen on the server thread in begin(); the floor lies at height ay and both
     * fighters spawn at ay + 1.
     */
    private static volatile int ax, ay, az;
    /**
     * Game mode and position taken at duel start; stop() restores them and then sets both to null
     * so the next duel records fresh values.
     */
    private static WorldSettings.GameType previousMode;
    private static volatile double[] backTo;

    /**
     * Score for the player and the bot; round is incremented by nextRound() before it builds.
     */
    private static int you, ai, round;          // Runde
    /**
     * True from nextRound() until a round ends; while false, onTick only waits for nextRoundAt.
     */
    private static volatile boolean live;
    /** Zeitpunkte (ms) für nächste Runde bzw. Ende — 0 = aus. */
    private static long nextRoundAt, endAt;

    /**
     * Set by onTick on a fall more than 8 blocks below the floor, by onHurt on a lethal hit and by
     * onBotDown(); nextRound() clears both.
     */
    private static volatile boolean playerDown, botDown;
    // Kampfstatistik der Partie
    private static volatile int hits, taken, combo, bestCombo, crits, botCrits;
    /** Beobachtung: strafet der Spieler lieber links oder rechts? */
    private static int strafeL, strafeR;
    /**
     * Player hits landed while airborne and falling versus all others; finish() turns their ratio
     * into the crit habit once at least 6 hits exist.
     */
    private static int airHits, groundHits;
    /**
     * Skill at match start, shown next to the final skill in the closing chat line.
     */
    private static float startSkill;
    /** Stärken der bisherigen Runden — die Wertung zählt nur den Schnitt. */
    private static final List<Float> roundSkills = new ArrayList<>();
    /** Flankenerkennung der Abbruch-Taste. */
    private static boolean stopWas;
    /** Debug: automatisch auf den Bot schlagen, solange er nah ist. */
    private static boolean debugAuto;

    /** Zwischenstand der laufenden Partie. */
    static int assessmentRound() { return round; }
    static int assessmentHits() { return hits; }
    static int assessmentTaken() { return taken; }
    /**
     * Assessment tick at which this round's fighting began; -1 until the countdown ends, then the
     * 600-tick assessment limit counts from it.
     */
    private static int assessmentRoundTick;

    /** Profil-Cache — erst beim ersten Zugriff von der Platte, danach im Speicher. */
    private static JsonObject profile;
    /** Set when kiduell.json exists but cannot be read; save() then leaves it as it is. */
    private static boolean unreadable;

    public AiDuel() {
        super("kiduell", "KI-Duell",
            "1 gegen 1 gegen einen Gegner, der sich an dich anpasst und deine Gewohnheiten lernt",
            Category.TRAINING);
    }

    @Override public String icon() { return "sword"; }

    @Override
    public void init() {
        // Hooks AiDuel::start as the button action.
        add(new ButtonSetting("start", "KI-Duell starten", AiDuel::start)
            .desc("Wer zuerst 3 Runden gewinnt (auch auf Servern: es öffnet sich die Trainings-Insel)"));
        // The supplier rebuilds the lines on each read: rating, then wins over losses, where
        // losses are matches minus wins, then the learned habits.
        add(new InfoSetting("info", "Dein Stand", () -> Arrays.asList(
            "§7" + tr("Duell-Wertung ", "Duel rating ") + "§f" + rating() + " §8· "
                + "§7" + tr("Bilanz ", "Record ") + "§g" + num("wins") + "§7/" + "§h" + (num("matches") - num("wins")),
            "§7" + tr("Gelernt: ", "Learned: ") + "§f" + learnedText())).boxed());
        add(new ButtonSetting("reset", "Gelerntes vergessen", () -> {
            // Clears only bias and crit; rating, match counts and history stay in the profile.
            JsonObject p = profile(); p.addProperty("bias", 0); p.addProperty("crit", 0); save();
        }).desc("Der Gegner fängt wieder ohne Wissen über deine Gewohnheiten an"));

        addHud(new TextHud("kiduell", "KI-Duell", 0.5f, 0.06f, AiDuel::hudLines,
            () -> Arrays.asList("§l§hKI-Duell §8· §7Runde 3",
                                "§gDu 2 §8: §h1 KI",
                                "§7KI-Stärke §f1,4 §8· §7Treffer §f23 §8· §7Combo §f5"),
            () -> running, () -> -1, () -> true, () -> true));
        // Subscribes onTick, onAttack and onHurt.
        SafeEvents.register(this);
    }

    /**
     * English text when Lang reports English, German otherwise.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    // ---- Status / Hilfen ---------------------------------------------------

    public static boolean running() { return running; }

    private static MinecraftServer server() {
        Minecraft mc = Minecraft.func_71410_x();
        // The integrated server or null; every caller treats null as "no server work possible".
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }

    private static void chat(String m) {
        Minecraft mc = Minecraft.func_71410_x();
        // Chat lines are dropped while there is no client player.
        if (mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(SignalText.component(
                    "§8» §h[" + tr("KI-Duell", "AI duel") + "] §r" + m));
    }

    private static void title(String t, String sub) {
        Minecraft mc = Minecraft.func_71410_x();
        // Three calls: the first passes only the timing values 2, 30 and 8, the second the
        // subtitle, the third the title.
        mc.field_71456_v.func_175178_a(null, null, 2, 30, 8);
        mc.field_71456_v.func_175178_a(null, SignalText.nativeText(sub), 2, 30, 8);
        mc.field_71456_v.func_175178_a(SignalText.nativeText(t), null, 2, 30, 8);
    }

    // ---- Profil / Wertung --------------------------------------------------

    private static File file() { return new File(ClientConfig.dir(), "kiduell.json"); }

    /**
     * Loaded once. A read failure leaves an empty object in the cache, the file is not read again
     * and it is never written over.
     */
    private static synchronized JsonObject profile() {
        // The empty object is cached before reading, so a missing file, a non-object root or an
        // exception all leave an empty profile, and the file is never read again in this session.
        if (profile == null) {
            profile = new JsonObject();
            try {
                if (file().isFile()) {
                    JsonElement e = new JsonParser().parse(JsonFiles.read(file()));
                    if (e.isJsonObject()) profile = e.getAsJsonObject();
                }
            } catch (Exception e) { unreadable = true; BwLog.LOG.warn("kiduell.json unlesbar: " + e); }
        }
        return profile;
    }

    private static synchronized void save() {
        // Once a read has failed, every save is skipped so the broken file stays instead of being
        // replaced by an almost empty profile.
        if (unreadable) return;
        // Writes the whole cached profile pretty-printed; failures are only logged, and the
        // in-memory values stay changed.
        try { JsonFiles.writeAtomic(file(), new GsonBuilder().setPrettyPrinting().create().toJson(profile())); }
        catch (Exception e) { BwLog.LOG.warn("kiduell.json nicht gespeichert: " + e); }
    }

    private static double dbl(String k, double def) {
        // Goes through profile(), so the first lookup loads the file; a missing key gives the
        // default.
        JsonObject p = profile(); return p.has(k) ? p.get(k).getAsDouble() : def;
    }
    /**
     * Casts to int, so values stored as doubles read back as whole numbers.
     */
    public static int num(String k) { return (int) dbl(k, 0); }

    /** Ranked-Wertung; Bot-Stärke leitet sich aus der Wertung ab. */
    public static int rating() { return (int) Math.round(dbl("rating", 1000)); }

    static float skillFor(int rating) {
        // Linear map: 600 gives 0, each further 400 points adds 1, so 1000 gives 1.0, anything
        // from 1560 up is capped at 2.4, and anything below 600 stays 0.
        return (float) Math.max(0.0, Math.min(2.4, (rating - 600) / 400.0));
    }

    static String learnedText() {
        double bias = dbl("bias", 0), crit = dbl("crit", 0);
        List<String> l = new ArrayList<>();
        // The same thresholds as applyLearning, |bias| at least 0.25 and crit at least 0.35, so
        // the text names exactly the habits the bot reacts to.
        if (Math.abs(bias) >= 0.25)
            l.add(bias > 0 ? tr("du strafst meist nach rechts", "you mostly strafe right")
                           : tr("du strafst meist nach links", "you mostly strafe left"));
        if (crit >= 0.35)
            l.add(tr("du kämpfst viel mit Sprung-Krits", "you fight with lots of jump crits"));
        return l.isEmpty() ? tr("noch nichts Auffälliges", "nothing notable yet") : String.join(", ", l);
    }

    /** Lernerfolg in die Bot-Logik uebersetzen (beim Start und nach jeder Wertung). */
    private static void applyLearning() {
        double bias = dbl("bias", 0), crit = dbl("crit", 0);
        // Bias is (right − left) / total and lies in -1..1; for example bias 0.4 gives strafeDir
        // -1 and lead 0.6, while bias 0.2 gives strafeDir 0 but still lead 0.3.
        CTL.strafeDir = Math.abs(bias) >= 0.25 ? (bias > 0 ? -1 : 1) : 0;
        CTL.lead = Math.min(1.0, Math.abs(bias) * 1.5);
        CTL.keepAway = crit >= 0.35;
    }

    // ---- Aufbau -------------------------------------------------------------

    public static void start() {
        // Start läuft über TrainingCamp in der Trainingswelt
        TrainingCamp.inWorld(AiDuel::begin);
    }

    private static void begin() {
        HotbarMemory.module("kiduell");
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        // Closes any open screen before the checks, so even an aborted start returns to the game.
        mc.func_147108_a(null);
        if (srv == null || mc.field_71439_g == null) return;
        // laufende Trainings auf der Insel beenden
        if (TrainingWorld.busy() && !running) {
            TrainingDrills.stopAll();
            if (TrainingCamp.mode() != TrainingCamp.Mode.NONE) TrainingCamp.stop();
        }

        final UUID id = mc.field_71439_g.func_110124_au();
        CTL.player = id;
        // Startwerte sofort setzen; das HUD liest sie schon vor dem ersten Tick.
        if (SkillAssessment.fight()) {
            // The assessment ignores rating and learned habits so every first measurement faces
            // the same bot.
            CTL.skill = startSkill = 1.0f;          // feste Referenzstärke für die Erstvermessung
            CTL.strafeDir = 0; CTL.lead = 0; CTL.keepAway = false;
        } else {
            CTL.skill = startSkill = skillFor(rating());
            applyLearning();
        }
        // All per-match counters restart here on the client thread, before the server task runs,
        // because the HUD reads them immediately.
        round = 0; you = ai = 0; bestCombo = combo = crits = taken = hits = airHits = groundHits = strafeL = strafeR = botCrits = 0;
        roundSkills.clear();
        nextRoundAt = 0L; endAt = 0L; live = false; roundReady = false;
        // Incrementing request invalidates tasks queued by any earlier start or round; each lambda
        // compares its captured value before acting.
        final int startRequest = ++request; running = true;

        // Arena-Position und Spielmodus auf dem Server festlegen, danach die
        // erste Runde im Client-Thread starten.
        srv.func_152344_a(() -> {
            if (!running || request != startRequest) return;
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) return;
            WorldServer w = (WorldServer) sp.field_70170_p;
            previousMode = sp.field_71134_c.func_73081_b();
            // Saved before any teleport so stop() can send the player back here when not on the
            // training island.
            backTo = new double[] { sp.field_70165_t, sp.field_70163_u, sp.field_70161_v };

            // Freie Höhe für Spielfeld plus 6 Blöcke Rand suchen; sonst
            // Standardhöhe (höchstens 200).
            int[] at = TrainingWorld.zone(TrainingWorld.DUEL, (int) Math.floor(sp.field_70165_t), (int) Math.floor(sp.field_70161_v));
            ax = at[0]; az = at[1];
            // The search covers the floor plus a 6-block margin and passes the same 12 and 8 that
            // clearArena uses as its vertical range; a non-positive result falls back to the
            // configured arena height, at most 200.
            int ceil = TrainingDrills.freeHeight(w, ax - HALF_X - 6, az - HALF_Z - 6,
                ax + HALF_X + 6, az + HALF_Z + 6, 12, 8, (int) TrainingArena.HEIGHT.value());
            ay = ceil > 0 ? ceil : Math.min(200, (int) TrainingArena.HEIGHT.value());

            // Survival mode, so the player takes damage and onHurt sees it.
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            mc.func_152344_a(() -> {
                // The check that server() is still the same instance keeps a round from starting
                // after the world was left and another one opened.
                if (running && request == startRequest && server() == srv) nextRound();
            });
        });

        // The assessment starts silently; only a normal duel announces the rules, the strength and
        // the learned habits.
        if (SkillAssessment.fight()) return;
        chat("§f" + tr("Wer zuerst " + WIN + " Runden gewinnt. ", "First to " + WIN + " rounds. ")
            + "§7" + tr("KI-Stärke ", "AI strength ") + "§f" + fmt(CTL.skill) + " §8· "
            + "§7" + tr("Gelernt: ", "Learned: ") + "§f" + learnedText());
    }

    /**
     * The German locale gives a decimal comma, e.g. 1.4 is shown as 1,4.
     */
    private static String fmt(float s) { return String.format(Locale.GERMANY, "%.1f", s); }

    private static void nextRound() {
        // Reset so onTick takes a fresh tick baseline when this round's countdown ends.
        assessmentRoundTick = -1;
        roundReady = false;
        // Bau-Auftrag verfällt, wenn das Duell inzwischen beendet oder neu gestartet wurde
        final int buildRequest = request;
        round++;
        // The skill is stored at round start, before endRound changes it, so finish() averages the
        // strength the bot really had in each round.
        roundSkills.add(CTL.skill); botDown = false; playerDown = false; combo = 0; live = true;
        // eingefroren, bis Arena und Bot stehen
        CTL.frozenUntil = Long.MAX_VALUE;
        final MinecraftServer srv = server();
        if (srv == null) return;
        final UUID id = CTL.player;
        srv.func_152344_a(() -> {
            if (!running || request != buildRequest) return;
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) return;
            WorldServer w = (WorldServer) sp.field_70170_p;

            // Clears the previous floor, the blocks around it and every non-player entity, which
            // also removes the old round's leftovers.
            clearArena(w);
            // Spielfeld: Schachbrett in zwei Farben + mittige Linie
            IBlockState even = Blocks.field_150406_ce.func_176203_a(0), odd = Blocks.field_150406_ce.func_176203_a(8);
            // The x == 0 column gets metadata 14 as the centre line; the other cells alternate
            // between metadata 0 and 8 by the parity of x + z.
            for (int x = -HALF_X; x <= HALF_X; x++)
                for (int z = -HALF_Z; z <= HALF_Z; z++) {
                    boolean mid = x == 0;
                    w.func_180501_a(new BlockPos(ax + x, ay, az + z),
                        mid ? Blocks.field_150406_ce.func_176203_a(14) : ((x + z) & 1) == 0 ? even : odd, 2);
                }

            // Ausstattung des Spielers
            sp.field_71071_by.func_174888_l();
            sp.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151040_l));
            sp.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150325_L, 32, 11));
            sp.field_71071_by.field_70460_b[0] = new ItemStack(Items.field_151167_ab);
            sp.field_71071_by.field_70460_b[1] = new ItemStack(Items.field_151165_aa);
            // blau gefärbte Lederbrust und -kappe
            ItemStack duelChest = new ItemStack(Items.field_151027_R);
            ItemStack duelHelm = new ItemStack(Items.field_151024_Q);
            Items.field_151027_R.func_82813_b(duelChest, 0x3C44AA);
            Items.field_151024_Q.func_82813_b(duelHelm, 0x3C44AA);
            sp.field_71071_by.field_70460_b[2] = duelChest;
            sp.field_71071_by.field_70460_b[3] = duelHelm;
            sp.field_71071_by.field_70461_c = 0;
            sp.field_71069_bz.func_75142_b();
            sp.func_70606_j(sp.func_110138_aP());
            sp.func_71024_bL().func_75122_a(20, 20.0f);
            sp.func_70066_B();
            sp.field_70143_R = 0.0f; sp.field_70159_w = sp.field_70181_x = sp.field_70179_y = 0.0;
            // The player stands at ax − 5 facing yaw −90 and the bot at ax + 5 facing 90, so they
            // start 10 blocks apart on opposite sides of the centre line.
            sp.field_71135_a.func_147364_a(ax - 5 + 0.5, ay + 1, az + 0.5, -90f, 5f);

            // Neuen Gegner bauen (alten Bot wegraeumen)
            if (bot != null && !bot.field_70128_L) bot.func_70106_y();
            SimBot nb = SimBot.create(w, "KI", ax + 5 + 0.5, ay + 1, az + 0.5, 90f);
            // Linking CTL gives the bot the shared control values; onAttack also recognises duel
            // bots by this non-null field.
            nb.duel = CTL;
            nb.duelKit();
            nb.func_96094_a("§hKI §7" + fmt(CTL.skill));
            nb.func_174805_g(true);
            bot = nb;

            // 3 Sekunden Countdown, erst wenn alles steht
            CTL.frozenUntil = System.currentTimeMillis() + 3000;
            // Set last, so onTick never runs the countdown or the fall checks against a half-built
            // arena.
            roundReady = true;
        });
        // Runs on the client at once, without waiting for the server task.
        title("§f" + tr("Runde ", "Round ") + round, "§g" + you + " §8: §h" + ai);
    }

    /**
     * Clears a box 29 by 23 blocks (floor plus a 6-block margin) from 12 below to 8 above the
     * floor, then removes every non-player entity within 20 blocks sideways, 40 below and 20
     * above.
     */
    private static void clearArena(WorldServer w) {
        // Spielfeld samt Rand und Raum darunter/darüber leeren
        for (int x = -(HALF_X + 6); x <= HALF_X + 6; x++)
            for (int z = -(HALF_Z + 6); z <= HALF_Z + 6; z++)
                for (int y = -12; y <= 8; y++) {
                    BlockPos p = new BlockPos(ax + x, ay + y, az + z);
                    if (!w.func_175623_d(p)) w.func_180501_a(p, Blocks.field_150350_a.func_176223_P(), 2);
                }
        for (Entity e : w.func_72872_a(Entity.class,
                new AxisAlignedBB(ax - 20, ay - 40, az - 20, ax + 20, ay + 20, az + 20)))
            if (!(e instanceof EntityPlayerMP)) e.func_70106_y();
    }

    /** Duell beenden und Spieler zuruecksetzen (Trainingswelt: Hub, sonst Ausgangsposition). */
    public static void stop() {
        if (!running) return;
        // Clearing running and bumping request first makes pending tasks from begin() and
        // nextRound() return without building.
        running = false; request++; live = false; roundReady = false;
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        // Without a server or player only the flags are reset; the arena and the player's state
        // stay as they are.
        if (srv == null || mc.field_71439_g == null) return;
        final UUID id = mc.field_71439_g.func_110124_au();
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            // Clears the arena in the player's world, where nextRound() built it.
            WorldServer w = sp != null ? (WorldServer) sp.field_70170_p : srv.func_71218_a(0);
            clearArena(w);
            bot = null;
            if (sp != null) {
                if (previousMode != null) sp.func_71033_a(previousMode);
                sp.field_71071_by.func_174888_l();
                sp.field_71069_bz.func_75142_b();
                sp.func_70606_j(sp.func_110138_aP());
                sp.func_70066_B();
                sp.field_70143_R = 0.0f; sp.field_70159_w = sp.field_70181_x = sp.field_70179_y = 0.0;
                // Return target order: the training island hub, otherwise the position saved by
                // begin(), otherwise the surface above the arena anchor.
                if (TrainingWorld.isTrainingWorld(w)) {
                    // zurueck auf die Insel
                    TrainingWorld.hub(sp);
                } else if (backTo != null) {
                    sp.field_71135_a.func_147364_a(backTo[0], backTo[1], backTo[2], sp.field_70177_z, 10f);
                } else {
                    BlockPos gp = w.func_175672_r(new BlockPos(ax, 0, az));
                    sp.field_71135_a.func_147364_a(ax + 0.5, gp.func_177956_o() + 0.1, az + 0.5, sp.field_70177_z, 10f);
                }
            }
            backTo = null; previousMode = null;
        });
    }

    // ---- Geometrie-Helfer fuer die Bot-KI ----------------------------------

    static double centerX() { return ax + 0.5; }
    static double centerZ() { return az + 0.5; }

    static double[] clamp(double x, double z) {
        // Keeps a point 1.6 inside the floor edges; the floor covers ax − 8 to ax + 9 in world
        // coordinates, so with ax = az = 0, x is held in −6.4..7.4 and z in −3.4..4.4.
        return new double[] {
            Math.max(ax - HALF_X + 1.6, Math.min(ax + HALF_X + 1 - 1.6, x)),
            Math.max(az - HALF_Z + 1.6, Math.min(az + HALF_Z + 1 - 1.6, z)) };
    }

    /** Liegt x/z naeher als m an der Arenakante? */
    static boolean nearEdge(double x, double z, double m) {
        // The same edges as clamp with a variable margin: for ax = 0 and m = 2, x below −6 or
        // above 7 counts as near the edge.
        return x < ax - HALF_X + m || x > ax + HALF_X + 1 - m
            || z < az - HALF_Z + m || z > az + HALF_Z + 1 - m;
    }

    // ---- Runden-Ticker ------------------------------------------------------

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only the END phase of each client tick is used.
        if (e.phase != TickEvent.Phase.END || !running) return;
        // Leaving the world or the integrated game ends the duel by the flag alone, without
        // calling stop().
        if (mc.field_71439_g == null || !mc.func_71356_B()) { running = false; return; }
        // Abbruch-Taste (nur bei geschlossenem Menue)
        int key = TrainingDrills.STOP_KEY.key();
        // A key code of 0 or less is ignored; stopWas makes a held key cancel only once.
        boolean stopKey = key > 0 && Keyboard.isKeyDown(key) && mc.field_71462_r == null;
        if (stopKey && !stopWas) { stopWas = true; chat("§7" + tr("Duell abgebrochen.", "Duel cancelled.")); stop(); return; }
        stopWas = stopKey;

        long now = System.currentTimeMillis();
        // After finish(), endAt holds the result on screen for 5 s; nothing else runs until it
        // passes and stop() tears down.
        if (endAt > 0) { if (now > endAt) { endAt = 0; stop(); } return; }
        if (!live) {
            // Between rounds only the scheduled start is checked: endRound sets it 3.5 s ahead,
            // the assessment 1 s.
            if (nextRoundAt > 0 && now > nextRoundAt) { nextRoundAt = 0; nextRound(); }
            return;
        }
        if (!roundReady) return;

        if (now < CTL.frozenUntil) {
            // Countdown anzeigen
            long s = (CTL.frozenUntil - now) / 1000 + 1;
            // Sounds on every 20th player tick, about once per second.
            if (mc.field_71439_g.field_70173_aa % 20 == 0)
                mc.field_71439_g.func_85030_a("note.hat", 0.6f, 1.0f);
            mc.field_71456_v.func_110326_a(SignalText.nativeText("§e" + s), false);
            return;
        }

        if (assessmentRoundTick < 0) assessmentRoundTick = SkillAssessment.elapsedTicks();

        // Verhaltensbeobachtung: strafst du nach links oder rechts wenn der
        // Bot nahe ist?
        SimBot b = bot;
        if (b != null && !b.field_70128_L) {
            double dx = b.field_70165_t - mc.field_71439_g.field_70165_t, dz = b.field_70161_v - mc.field_71439_g.field_70161_v;
            double dl = Math.sqrt(dx * dx + dz * dz);
            double vx = mc.field_71439_g.field_70165_t - mc.field_71439_g.field_70169_q, vz = mc.field_71439_g.field_70161_v - mc.field_71439_g.field_70166_s;
            // Counts only ticks where the bot is within 5 blocks and the player moved more than
            // about 0.055 blocks horizontally since the last tick.
            if (dl < 5 && dl > .1 && vx * vx + vz * vz > .003) {
                // Cross product of the player-to-bot vector and the movement, divided by the
                // distance: with the bot 2 blocks away on +x and a move of 0.2 along +z the value
                // is 0.2, counted as right; the ±0.08 dead zone ignores moves mostly toward or
                // away from the bot.
                double cross = (dx * vz - dz * vx) / dl;   // + = rechts vom Bot
                if (cross > .08) strafeR++; else if (cross < -.08) strafeL++;
            }
            // Debug: alle 9 Ticks automatisch zuschlagen, wenn der Bot nah ist
            if (debugAuto && dl < 3.2 && mc.field_71439_g.field_70173_aa % 9 == 0) debugSwing(b);
        }

        // Tod / Sieg erkennen
        if (mc.field_71439_g.field_70163_u < ay - 8) playerDown = true;
        // A dead, removed or fallen bot sets botDown; a null bot forces it back to false each
        // tick.
        if (b == null || b.field_70128_L || b.field_70163_u < ay - 8) botDown = b != null;

        // Erstvermessung: Runden enden nach Sturz oder 600 Ticks, ohne Wertung.
        if (SkillAssessment.fight()) {
            // A paused game ends no round; otherwise a fall, a down flag or 600 ticks ends it,
            // with no score or skill change.
            if (!mc.func_147113_T() && (playerDown || botDown
                    || SkillAssessment.elapsedTicks() - assessmentRoundTick >= 600)) {
                live = false;
                // From the third round on, outside warm-up, control passes to SkillAssessment;
                // otherwise the next round starts 1 s later.
                if (round >= 3 && !SkillAssessment.warmingUp())
                    SkillAssessment.fightFinished();
                else
                    nextRoundAt = now + 1000;
            }
            return;
        }
        // A double knockout counts as a loss: a win needs the bot down and the player still up.
        if (playerDown || botDown) endRound(botDown && !playerDown);
    }

    private static void endRound(boolean won) {
        live = false;
        // Skill steps 0.15 toward the result: from 1.0 a win gives 1.15 and a loss 0.85, clamped
        // to 0..2.4.
        if (won) { you++; CTL.skill = Math.min(2.4f, CTL.skill + 0.15f); }
        else     { ai++;  CTL.skill = Math.max(0.0f, CTL.skill - 0.15f); }
        Minecraft mc = Minecraft.func_71410_x();
        mc.field_71439_g.func_85030_a(won ? "random.levelup" : "note.bass", 0.8f, won ? 1.2f : 0.6f);

        if (you >= WIN || ai >= WIN) { finish(you >= WIN); return; }
        title(won ? "§g" + tr("Runde gewonnen", "Round won") : "§h" + tr("Runde verloren", "Round lost"),
              "§g" + you + " §8: §h" + ai + " §8· §7" + tr("KI jetzt ", "AI now ") + "§f" + fmt(CTL.skill));
        nextRoundAt = System.currentTimeMillis() + 3500;
    }

    private static void finish(boolean won) {
        JsonObject p = profile();

        // Gewohnheiten glaetten (gleitender Mittelwert) und sofort uebernehmen
        int s = strafeL + strafeR;
        // Habits change only with enough data, 40 strafe samples or 6 hits; otherwise the stored
        // value is fed back in and stays the same.
        double bias = s >= 40 ? (double) (strafeR - strafeL) / s : dbl("bias", 0);
        double crit = airHits + groundHits >= 6 ? (double) airHits / (airHits + groundHits) : dbl("crit", 0);
        // Moving average weighting the new match 0.4: old bias 0 and a match with 30 right and 10
        // left (0.5) store 0.2, rounded to two decimals.
        p.addProperty("bias", round2(dbl("bias", 0) * 0.6 + bias * 0.4));
        p.addProperty("crit", round2(dbl("crit", 0) * 0.6 + crit * 0.4));

        float avg = 0;
        for (float sk : roundSkills) avg += sk / roundSkills.size();
        int r = rating();
        // Referenz: der Bot steht fuer 600 + Stärke*400
        double botR = 600 + avg * 400;
        // Elo expectation against a bot rated 600 + 400 × average skill, K = 32: rating 1000
        // against average skill 1.0 (bot 1000) gives 0.5, so a win yields 1016 and a loss 984.
        double exp = 1.0 / (1.0 + Math.pow(10, (botR - r) / 400.0));
        int nr = (int) Math.round(r + 32 * ((won ? 1 : 0) - exp));

        p.addProperty("rating", nr);
        p.addProperty("matches", num("matches") + 1);
        p.addProperty("wins", num("wins") + (won ? 1 : 0));
        p.addProperty("best", Math.max(num("best"), nr));
        // The new entry is appended, then the list is cut to its last 30 entries.
        JsonArray hist = p.has("history") ? p.getAsJsonArray("history") : new JsonArray();
        JsonObject h = new JsonObject();
        h.addProperty("t", System.currentTimeMillis());
        h.addProperty("won", won);
        h.addProperty("score", you + ":" + ai);
        h.addProperty("skill", round2(avg));
        h.addProperty("rating", nr);
        h.addProperty("hits", hits); h.addProperty("taken", taken); h.addProperty("combo", bestCombo);
        hist.add(h);
        JsonArray trimmed = new JsonArray();
        for (int i = Math.max(0, hist.size() - 30); i < hist.size(); i++) trimmed.add(hist.get(i));
        p.add("history", trimmed);
        save();
        // Reads the updated profile, so the next match already uses the new habits.
        applyLearning();

        title(won ? "§g§l" + tr("SIEG", "VICTORY") : "§h§l" + tr("NIEDERLAGE", "DEFEAT"),
              "§g" + you + " §8: §h" + ai + " §8· §7" + tr("Wertung ", "Rating ") + "§f" + nr
                + " §8(" + (nr >= r ? "§g+" : "§h") + (nr - r) + "§8)");
        // Kept after the match so debugState can show it.
        lastSummary = "§f" + (won ? tr("Sieg ", "Won ") : tr("Niederlage ", "Lost ")) + you + ":" + ai
            + " §8· §7" + tr("Treffer ", "Hits ") + "§f" + hits + " §8· §7" + tr("kassiert ", "taken ") + "§f" + taken
            + " §8· §7" + tr("beste Combo ", "best combo ") + "§f" + bestCombo + " §8· §7" + tr("Krits ", "crits ") + "§f" + crits;
        chat(lastSummary);
        chat("§7" + tr("KI-Stärke ", "AI strength ") + "§f" + fmt(startSkill) + " → " + fmt(CTL.skill)
            + " §8· §7" + tr("Wertung ", "Rating ") + "§f" + r + " → " + nr);
        chat("§7" + tr("Er hat gelernt: ", "It learned: ") + "§f" + learnedText());
        // Shown only when the player took more than 1.3 times the hits they landed, e.g. 14 taken
        // against 10 hits.
        if (hits + taken > 0 && taken > hits * 1.3)
            chat("§8" + tr("Tipp: Er trifft dich öfter als du ihn – auf Schlagweite bleiben und seitlich laufen, nicht gerade auf ihn zu.",
                           "Tip: it hits you more often than you hit it – stay at reach and move sideways, not straight at it."));
        // 45 career XP for a win, 20 for a loss.
        Career.xp(20 + (won ? 25 : 0), tr("KI-Duell", "AI duel"));
        endAt = System.currentTimeMillis() + 5000;
    }

    /**
     * Two decimals: 0.2349 becomes 0.23.
     */
    private static double round2(double v) { return Math.round(v * 100) / 100.0; }
    private static String lastSummary = "";

    // ---- Kampf-Bookkeeping (von der Bot-KI gemeldet) -----------------------

    static void onPlayerHitBot(SimBot b, float amount, EntityPlayer attacker) {
        // Each player hit grows the combo; onBotHitPlayer resets it to 0.
        hits++; combo++; bestCombo = Math.max(bestCombo, combo);
        // When the attacker's field_70122_E is false and vertical speed is negative, the hit
        // counts as an air hit and a crit.
        if (!attacker.field_70122_E && attacker.field_70181_x < 0) { airHits++; crits++; } else groundHits++;
    }

    static void onBotHitPlayer(boolean crit) { taken++; combo = 0; botCrits += crit ? 1 : 0; }

    static void onBotDown() { botDown = true; }

    // ---- Events -------------------------------------------------------------

    /** Treffer auf den Duell-Bot zaehlen nur mit echter Reichweite (3 Bloecke). */
    @SubscribeEvent
    public void onAttack(AttackEntityEvent e) {
        // Only server-side events during a duel; the client's copy of the world is skipped.
        if (!running || e.entityPlayer.field_70170_p.field_72995_K) return;
        if (e.target instanceof SimBot && ((SimBot) e.target).duel != null) {
            // Hits on duel bots are cancelled when the attacker is not a server player or
            // TrainingContact.reachable fails at 3 blocks; other SimBots are untouched.
            if (!(e.entityPlayer instanceof EntityPlayerMP) || !TrainingContact.reachable((EntityPlayerMP) e.entityPlayer, e.target, 3.0))
                e.setCanceled(true);
        }
    }

    /** Spielerschaden im Duell: vor Rundenstart und bei Fall keiner, ein toedlicher Treffer beendet die Runde. */
    @SubscribeEvent
    public void onHurt(LivingHurtEvent e) {
        if (!running || !(e.entityLiving instanceof EntityPlayerMP)
            || e.entityLiving instanceof SimBot || e.entityLiving.field_70170_p.field_72995_K) return;
        EntityPlayerMP sp = (EntityPlayerMP) e.entityLiving;
        // All damage is cancelled between rounds and during the countdown.
        if (!live || CTL.frozen(0)) {
            e.setCanceled(true);
        } else if (e.source == DamageSource.field_76379_h) {
            // kein Fallschaden in der Arena
            e.setCanceled(true);
        } else if (sp.func_110143_aJ() - e.ammount * 0.6f <= 0.5f) {
            // toedlicher Treffer: Runde verloren, Leben auffuellen
            e.setCanceled(true);
            // Reached when health minus 0.6 × damage is at most 0.5, e.g. 5 health and an 8-point
            // hit leave 0.2; health is refilled and onTick gives the round to the bot on its next
            // tick.
            sp.func_70606_j(sp.func_110138_aP());
            playerDown = true;
        }
    }

    // ---- HUD ---------------------------------------------------------------

    static List<String> hudLines() {
        List<String> out = new ArrayList<>();
        // An empty list while no duel runs, so the HUD shows nothing.
        if (!running) return out;
        out.add("§l§h" + tr("KI-Duell", "AI duel") + " §8· §7" + tr("Runde ", "Round ") + "§f" + round
            + (SkillAssessment.fight() ? "" : " §8· §7" + tr("zuerst " + WIN, "first to " + WIN)));
        // The assessment shows hits taken instead of a score and drops the first-to-three note.
        if (SkillAssessment.fight()) {
            out.add("§7" + tr("Kassiert ", "Taken ") + "§f" + taken);
        } else {
            out.add("§g" + tr("Du ", "You ") + you + " §8: §h" + ai + " KI");
        }
        out.add("§7" + tr("KI-Stärke ", "AI strength ") + "§f" + fmt(CTL.skill) + " §8· "
            + "§7" + tr("Treffer ", "Hits ") + "§f" + hits + " §8· §7Combo §f" + combo);
        out.add("§8" + TrainingDrills.STOP_KEY.keyName() + " " + tr("Beenden", "Quit"));
        return out;
    }

    /** Debug: der Spieler schlaegt serverseitig einmal auf den Bot. */
    private static void debugSwing(final SimBot b) {
        final MinecraftServer srv = server(); final UUID id = CTL.player;
        // Runs on the server thread and is skipped if the player is gone or the bot died in the
        // meantime.
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null && !b.field_70128_L) { sp.func_71059_n(b); sp.func_71038_i(); }
        });
    }

    /** Debug-Treffer fuer die Erstvermessung. */
    static void debugAssessmentHit() {
        final SimBot target = bot;
        // Swings only during a live, fully built, unfrozen round.
        if (live && roundReady && target != null && !CTL.frozen(0)) debugSwing(target);
    }

    /** Debug: Duell starten, optional mit automatischen Treffern. */
    public static void debugStart(boolean autoHit) { debugAuto = autoHit; start(); }

    /** Debug: Wertungsformel und Umsetzung des Gelernten pruefen. */
    public static String debugLogic() {
        // Checks skillFor at three points: 600 gives 0, 1000 gives 1, 2000 is capped at 2.4.
        boolean ok = skillFor(600) == 0f && Math.abs(skillFor(1000) - 1f) < 1e-6 && skillFor(2000) == 2.4f;
        JsonObject p = profile();
        double b0 = dbl("bias", 0), c0 = dbl("crit", 0);
        // Writes bias −0.6 and crit 0.5 for a moment, expecting strafeDir 1, lead 0.9 and
        // keepAway, then restores the old values without saving.
        p.addProperty("bias", -0.6); p.addProperty("crit", 0.5); applyLearning();
        ok &= CTL.strafeDir == 1 && CTL.lead > 0.8 && CTL.keepAway;
        p.addProperty("bias", b0); p.addProperty("crit", c0); applyLearning();
        return (ok ? "OK" : "FEHLER") + " – Wertung " + rating() + ", Stärke " + fmt(skillFor(rating()))
            + ", gelernt: " + learnedText();
    }

    /** Debug: Momentaufnahme des Duells. */
    public static String debugState() {
        SimBot b = bot; Minecraft mc = Minecraft.func_71410_x();
        // Color codes are stripped from the summary with the pattern "§." so it reads as plain
        // text.
        return "läuft=" + running + " live=" + live + " eingefroren=" + (System.currentTimeMillis() < CTL.frozenUntil)
            + " Du " + (mc.field_71439_g == null ? "-" : String.format(Locale.ROOT, "%.1f HP", mc.field_71439_g.func_110143_aJ()))
            + " Runde " + round + " " + you + ":" + ai + " Stärke " + fmt(CTL.skill)
            + " Treffer " + hits + " kassiert " + taken
            + " Strafe L/R " + strafeL + "/" + strafeR
            + " Bot " + (b == null ? "-" : b.field_70128_L ? "tot" : String.format(Locale.ROOT, "%.1f HP", b.func_110143_aJ()))
            + (lastSummary.isEmpty() ? "" : " | " + lastSummary.replaceAll("§.", ""));
    }
}
