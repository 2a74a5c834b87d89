package de.dranetor.client.module.general;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.TextSetting;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.World;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Trainingsübungen im Spiel mit Live-Rückmeldung, persönlichen Bestwerten
 * und Medaillen.
 */
public final class TrainingDrills extends Module {
    private static final TrainingAttemptStats ATTEMPTS = new TrainingAttemptStats();
    private static final TrainingProgression PROGRESSION = new TrainingProgression();
    private static final TechniqueProof PROOF = new TechniqueProof();
    private static boolean waterTouched;
    private static boolean bedMined;
    private static final Set<BlockPos> OWN_PLACED = Collections
            .newSetFromMap(new ConcurrentHashMap<>());
    private static final List<BlockPos> PARKOUR_STEPS = new ArrayList<>();
    private static final Set<BlockPos> OWN_BROKEN = Collections
            .newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<Integer> LADDER_LEVELS = Collections
            .newSetFromMap(new ConcurrentHashMap<>());
    private static int parkourStep;

    /** Persönliche Bestwerte je Übung – "Key=Zahl;". */
    static final TextSetting BESTS = (TextSetting) new TextSetting("bests",
            "Bestwerte", "").maxLength(400).hidden();
	private static volatile Map<BlockPos, BedDefenses.Mat> required = Collections.emptyMap();
    /** Erreichte Medaillen je Übung – "Key=1;" Bronze, 2 Silber, 3 Gold. */
    static final TextSetting MEDALS = (TextSetting) new TextSetting("medals",
            "Medaillen", "").maxLength(400).hidden();
    private static int lastMedal;
    private static boolean lastMedalNew;

    /** Taste für die manuelle Pause. */
    static final KeySetting PAUSE_KEY =
            new KeySetting("pauseKey2", "Pause-Taste", 24);
    private static volatile boolean manualPause;

    static final ModeSetting SB_MODE =
            new ModeSetting("selfMode", "Block-in",
                    new String[] { "Am gegnerischen Bett", "Nur einbauen" }, "Am gegnerischen Bett");
    private static volatile boolean blockedIn;
    private static volatile Drill drill = Drill.NONE;
    private static volatile String status = "";
    private static int bx, bz, y0 = 100; // Bett-Block (eigenes Bett)
    private static volatile long graceUntil; // Schonfrist nach Teleport
    private static volatile long startedAt; // System.currentTimeMillis bei Start
    private static volatile int score; // Treffer/Punkte
    private static volatile boolean hurt; // Schaden genommen
    private static volatile List<BlockPos> targets = Collections.emptyList(); // Ziel-Blöcke
    private static int tx, tz; // Ziel-Position
    private static volatile int hdx, hdz = 1; // Richtung der zweiten Betthälfte
    private static volatile int ty; // Zielhöhe
    private static volatile int cur; // Stufenzähler
    private static volatile int trapR = 2, trapTop = 4; // Fallen-Radius und -Höhe
    private static BlockPos finish;

    private static boolean nativeGoal(EntityPlayer p) {
        World w = p.field_70170_p;
        // Sampling 0.05 below the feet maps a player standing on a block top to that block, not to
        // the air above it.
        BlockPos foot = new BlockPos(p.field_70165_t, p.field_70163_u - 0.05, p.field_70161_v); // genau: ein Block unter den Füßen
        boolean gold = p.field_70122_E && w.func_180495_p(foot).func_177230_c() == Blocks.field_150340_R;
        // Bettbruch-Kriterium: EINES der beiden Hälften-Felder reicht – egal welches.
        boolean bedGone = w.func_180495_p(new BlockPos(bx, y0 + 1, bz)).func_177230_c() != Blocks.field_150324_C
                || w.func_180495_p(new BlockPos(bx + hdx, y0 + 1, bz + hdz)).func_177230_c() != Blocks.field_150324_C;
        switch (drill) {
            case TOWER:
                // The 0.01 allows for rounding in the height. The block underfoot must be one the
                // player placed.
                return p.field_70122_E && p.field_70163_u >= y0 + 1 + cur - 0.01 && OWN_PLACED.contains(foot) && ownTower(w);
            case MLG:
                return waterTouched && PROOF.has(4) && !hurt && p.field_70163_u >= y0 && p.field_70163_u < y0 + 2.1;
            case DIAGONAL: case BACKBRIDGE: case STRAIGHT: case STAIRBRIDGE:
                // strict landing goes through the generic settle path later
                return gold && Math.abs(p.field_70165_t - tx - 0.5) <= 2.6 && Math.abs(p.field_70161_v - tz - 0.5) <= 2.6
                        && connectedBridge(w, new BlockPos(bx, y0, bz), new BlockPos(tx, drill == Drill.STAIRBRIDGE ? ty : y0, tz), OWN_PLACED);
            case LADDER:
                // With cur below 3, fewer distinct levels suffice; with cur 0, none are needed.
                // The z tolerance is much tighter than x.
                return gold && LADDER_LEVELS.size() >= Math.min(3, cur)
                        && Math.abs(p.field_70165_t - tx - 0.5) <= 1.5 && Math.abs(p.field_70161_v - tz - 0.5) <= 0.5;
            case REPAIR:
                return gold && OWN_PLACED.containsAll(targets) && correct(w) >= targets.size();
            case TOOLRUN:
                // Every target must have been broken by the player, and none may hold a block
                // again.
                return gold && OWN_BROKEN.containsAll(targets) && filled(w) == 0;
            case SLALOM:
                // With no targets, the score condition holds at once.
                return gold && score >= targets.size();
            case DESCENT:
                return gold && score >= targets.size();
            case PEARL:
                return pearlPoints(p) > 0;
            case BOW:
                return score > 0;
            case PARKOUR:
                return gold && parkourStep == PARKOUR_STEPS.size() && foot.equals(finish);
            case TNT: case FIREBALL:
                return p.field_70122_E && Math.abs(p.field_70165_t - tx - 0.5) <= 1.8 && Math.abs(p.field_70161_v - tz - 0.5) <= 1.8
                        && p.field_70163_u >= ty + 0.9 && PROOF.has(48);
            case BLOCKIN:
                // An empty required map falls back to the targets. That branch needs at least one
                // target, so an empty layout never counts.
                return required.isEmpty()
                        ? !targets.isEmpty() && OWN_PLACED.containsAll(targets) && filled(w) >= targets.size()
                        : OWN_PLACED.containsAll(required.keySet()) && correct(w) >= required.size();
            case BEDBREAK:
                return bedMined && bedGone;
            case PRECISION:
                return OWN_PLACED.containsAll(required.keySet()) && correct(w) >= required.size();
            case REACTION:
                return score >= 12;
            case TRAP:
                // The player must have broken at least one block and be more than trapR + 0.8 from
                // the bed centre on one axis, or above the trap top. With trapR 2, that is beyond
                // 2.8 blocks.
                return p.field_70122_E && !OWN_BROKEN.isEmpty()
                        && (Math.abs(p.field_70165_t - bx - 0.5) > trapR + 0.8 || Math.abs(p.field_70161_v - bz - 0.5) > trapR + 0.8
                        || p.field_70163_u > y0 + trapTop + 1.2);
            case SELFBLOCK:
                // Modus 0: am gegnerischen Bett einbauen und das Bett abbauen;
                // sonst genügt es, rundum selbst eingebaut zu sein.
                return SB_MODE.index() == 0 ? blockedIn && bedMined && bedGone
                        : enclosed(p) >= 9 && ownCover(p) >= 9;
            default:
                return false;
        }
    }

    /** Ziel erreicht; Lande-Übungen zählen erst nach dem Technik-Nachweis. */
    static boolean acceptedGoal(EntityPlayer player, int sampleTick) {
        if (!nativeGoal(player)) {
            return false;
        }
        switch (drill) {
            case TOWER: case DIAGONAL: case BACKBRIDGE: case STRAIGHT:
            case STAIRBRIDGE: case LADDER: case REPAIR: case TOOLRUN:
            case SLALOM: case DESCENT: case PARKOUR:
            case TNT: case FIREBALL: case TRAP:
                // These drills only count once PROOF.settle confirms the landing for this tick.
                // MLG also accepts the second flag in place of the first.
                return PROOF.settle(sampleTick, player.field_70122_E);
            case MLG:
                return PROOF.settle(sampleTick, player.field_70122_E || player.func_70090_H());
            default:
                return true;
        }
    }

    /** Für die Akademie zählen nur Block-in- und gerade Brücken-Ziele. */
    static boolean academyGoal(EntityPlayer player, int sampleTick) {
        // Thanks to short-circuiting, other drills never reach PROOF.settle through this path.
        return (drill == Drill.BLOCKIN || drill == Drill.STRAIGHT) && acceptedGoal(player, sampleTick);
    }

    /** Manueller Abbruch: jede Übungsform beenden. */
    static void stopAll() {
        // Each form is checked on its own, so several can end together, each with its own message.
        if (drill != Drill.NONE) {
            stop();
            say("\u00dcbung beendet.");
        }
        if (TrainingArena.running()) {
            TrainingArena.debugStart(-1);
            say("\u00dcbung beendet.");
        }
        if (BedwarsSim.running()) {
            BedwarsSim.stop();
            say("Simulator beendet.");
        }
    }

    @SubscribeEvent
    public void onGuiInit(GuiScreenEvent.InitGuiEvent.Post e) {
        if (e.gui instanceof GuiIngameMenu
                && (SkillAssessment.active() || drill != Drill.NONE || TrainingArena.running() || BedwarsSim.running())) {
            // The id 31517 must match the check in onGuiAction.
            e.buttonList.add(new GuiButton(31517, e.gui.field_146294_l / 2 - 100, e.gui.field_146295_m / 4 - 16,
                    SignalText.nativeText(BedwarsSim.running() ? "\u00a7cSimulator beenden" : "\u00a7c\u00dcbung beenden")));
        }
    }

    @SubscribeEvent
    public void onGuiAction(GuiScreenEvent.ActionPerformedEvent.Pre e) {
        if (e.gui instanceof GuiIngameMenu && e.button.field_146127_k == 31517) {
            // The event is cancelled so the menu's own handling does not also run on this button.
            SkillAssessment.cancel();
            stopAll();
            Minecraft.func_71410_x().func_147108_a(null);
            e.setCanceled(true);
        }
    }

    /** Menschenlesbarer Tastenname. */
    static String keyLabel(KeySetting k) {
        String n = k.keyName();
        switch (n) {
            case "BACK": return "R\u00fccktaste";
            case "RETURN": return "Enter";
            case "SPACE": return "Leertaste";
            // Names without a mapping are returned unchanged.
            default: return n;
        }
    }

    /** true während der manuellen Pause. */
    static boolean isPaused() {
        return manualPause;
    }

    /** Manuelle Pause umschalten: der Spieler schwebt und wird angehalten. */
    private static void setPause(boolean on) {
        // The flag flips even without a server or player; the server-side changes then do not
        // happen.
        manualPause = on;
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        if (srv == null || mc.field_71439_g == null) {
            return;
        }
        UUID id = mc.field_71439_g.func_110124_au();
        // Runs as a server task. Only the UUID is captured, and the server-side player is looked
        // up there and skipped if absent.
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null) {
                // When unpausing, this flag stays set only if field_75098_d is.
                sp.field_71075_bZ.field_75101_c = on || sp.field_71075_bZ.field_75098_d;
                sp.field_71075_bZ.field_75100_b = on;
                sp.field_70179_y = sp.field_70181_x = sp.field_70159_w = 0;
                sp.field_70143_R = 0;
                sp.func_71016_p();
            }
        });
        mc.field_71439_g.func_145747_a(new ChatComponentText(on
                ? "\u00a76[Training] \u00a7fPausiert \u2013 \u00a7e" + keyLabel(PAUSE_KEY) + " \u00a7fzum Weitermachen"
                : "\u00a76[Training] \u00a7fWeiter geht's!"));
    }

    /** Zählt die gefüllten Ziel-Blöcke. */
    private static int filled(World w) {
        int n = 0;
        for (BlockPos p : targets) {
            Block b = w.func_180495_p(p).func_177230_c();
            if (b != Blocks.field_150350_a && b != Blocks.field_150324_C) {
                n++;
            }
        }
        return n;
    }

    private static void backToStart(Minecraft mc) {
        MinecraftServer srv = server();
        if (srv == null) {
            return;
        }
        UUID id = mc.field_71439_g.func_110124_au();
        // The grace period starts on the client clock before the teleport task runs.
        graceUntil = System.currentTimeMillis() + 900; // Schonfrist nach dem Teleport
        // The yaw is read here, on the client side, and handed into the task.
        float yaw = mc.field_71439_g.field_70177_z;
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null) {
                // Places the player in the middle of the bed block, one above y0.
                tp(sp, bx + 0.5, y0 + 1, bz + 0.5, yaw);
            }
        });
    }

    /**
     * Ergebnis werten, Bestwert merken, Belohnung + Meldung, Neustart nach kurzer
     * Verschnaufpause (lowerBetter = Zeit-Übung, sonst Punkte-Übung).
     */
    private static void finish(String msg, String key, double value, boolean lowerBetter) {
        EntityPlayer actor = Minecraft.func_71410_x().field_71439_g;
        // PEARL skips the goal check here and is also kept out of ATTEMPTS and PROGRESSION below.
        // Any other drill with no player is dropped.
        if (drill != Drill.PEARL && (actor == null || !acceptedGoal(actor, actor.field_70173_aa))) {
            return;
        }
        // The return sits outside the inner if. Once building is finished, nothing is recorded;
        // only a warm-up schedules the next course.
        if (SkillAssessment.buildingFinished()) {
            if (SkillAssessment.warmingUp()) {
                startedAt = 0;
                status = Lang.tr("\u00a7gGeschafft \u00b7 n\u00e4chste Strecke gleich", "\u00a7gDone \u00b7 next course in a moment");
                again(1300);
            } return;
        }
        if (drill == Drill.BLOCKIN || drill == Drill.STRAIGHT) AcademyPractice.onValidatedResult(drill.key);
        boolean best = record(key, value, lowerBetter);
        if (drill != Drill.PEARL) { ATTEMPTS.record(true); }
        if (drill != Drill.PEARL) { PROGRESSION.result(true); }
        DrillDuel.onResult(key, value, lowerBetter);
        DrillGhosts.onFinish(key, value, best);
        // record() has just set lastMedal and lastMedalNew. Both must be read before lastMedal is
        // reset below, or no medal appears in the message and title.
        String medal = lastMedal == 0 ? "" : " – " + MEDAL_NAMES[lastMedal] + (lastMedalNew ? " (neue Medaille!)" : "");
        WarmUp.onResult(key, value);
        String next = nextMedalHint(key, value, lowerBetter, lastMedal);
        resultTitle(lastMedal, best, msg);
        // Reset so that a later result without a medal does not show this one again.
        lastMedal = 0;
        say(msg + medal + (best ? (lowerBetter ? " – neue Bestzeit!" : " – neuer Rekord!") : ".") + next);
        status = best ? "§6Neuer Bestwert!" : "";
        startedAt = 0;
        // The next attempt starts after 2500 ms.
        again(2500);
    }

    /** Von außen gemeldetes Ergebnis: identische Bestlogik. */
    static void reportExternal(String key, double value, boolean lowerBetter) {
        boolean best = record(key, value, lowerBetter);
        String medal = lastMedal == 0 ? "" : " – " + MEDAL_NAMES[lastMedal] + (lastMedalNew ? " (neue Medaille!)" : "");
        String next = nextMedalHint(key, value, lowerBetter, lastMedal);
        // Trailing digits are stripped for the display name, so "shopsprint2" is shown as
        // "shopsprint".
        resultTitle(lastMedal, best, Career.drillName(key.replaceAll("\\d+$", "")) + ": " + Math.round(value));
        lastMedal = 0;
        say(Career.drillName(key.replaceAll("\\d+$", "")) + ": " + Math.round(value) + medal
                + (best ? " – neuer Rekord!" : ".") + next);
    }

    /** Titel fürs Ergebnis: Rekord oder Medaille. */
    static void resultTitle(int medal, boolean best, String sub) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71456_v == null) {
            return;
        }
        // A record outranks any medal in the title.
        String title = best ? "\u00a7a\u00a7l" + Lang.t("Neuer Rekord!")
                : medal >= 3 ? "\u00a76\u00a7lGold"
                : medal == 2 ? "\u00a77\u00a7l" + Lang.t("Silber")
                : medal == 1 ? "\u00a7c\u00a7lBronze"
                : "\u00a7f\u00a7l" + Lang.t("Geschafft");
        // The first call passes only 5, 50, 15. The subtitle, with formatting codes removed, is
        // sent before the title.
        mc.field_71456_v.func_175178_a(null, null, 5, 50, 15);
        mc.field_71456_v.func_175178_a(null, SignalText.nativeText("\u00a77" + sub.replaceAll("\u00a7.", "")), 5, 50, 15);
        mc.field_71456_v.func_175178_a(SignalText.nativeText(title), null, 5, 50, 15);
        // Levelup-Sound nur bei Rekord oder Gold, sonst der leisere Orb
        mc.field_71439_g.func_85030_a(best || medal >= 3 ? "random.levelup" : "random.orb", 0.7F,
                best ? 1.2F : 1.0F);
    }

    /** Hinweis, was noch bis zur nächsten Medaille fehlt. */
    private static String nextMedalHint(String key, double v, boolean lowerBetter, int have) {
        double[] lim = medalLimits(key);
        if (lim == null || have >= 3) {
            return "";
        }
        // The limits array runs Gold, Silber, Bronze, so index 2 - have picks the next medal up.
        // have 0 gives lim[2] (Bronze), and have 2 gives lim[0] (Gold).
        double goal = lim[2 - have];
        // The gap is positive only while the next medal is still out of reach. For example, 12.3 s
        // against a 10.0 s goal prints "2,3 s" in the German locale, and 17.5 points against 20
        // rounds up to 3 points.
        double gap = lowerBetter ? v - goal : goal - v;
        if (gap <= 0) {
            return "";
        }
        String[] name = { "Bronze", "Silber", "Gold" };
        return String.format(Locale.GERMANY,
                lowerBetter ? " §7Noch %.1f s bis %s." : " §7Noch %d Punkte bis %s.",
                lowerBetter ? (Object) gap : (int) Math.ceil(gap), name[have]);
    }

    private static void say(String msg) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(new ChatComponentText("§6[Training] §f" + msg));
        }
        if (Jarvis.ON.on()) {
            Jarvis.say(msg);
        }
    }

    /** Menü-Übungen (Bett-Sprint) laufen aus dem Menü, melden aber wie alle. */
    static void recordMenuResult(String key, double seconds) {
        // Only shopsprint1–3 and shopsprintpriority1–3 are accepted. NaN, infinite and
        // non-positive times are ignored.
        if (!key.matches("shopsprint(?:priority)?[1-3]") || !Double.isFinite(seconds)
                || seconds <= 0) return;
        record(key, seconds, true);
        // This path saves the config itself.
        ClientConfig.save();
    }

    private static boolean record(String key, double v, boolean lowerBetter) {
        boolean best = saveBest(key, v, lowerBetter);
        ProgressLog.add(key, v);
        TrainingSync.request();
        FirstSteps.onResult();
        lastMedal = medal(key, v);
        WeekChallenge.onResult(key, lastMedal);
        Map<String, Double> got = medals();
        // A medal is new only if it beats the stored one; an equal medal is not.
        lastMedalNew = lastMedal > 0 && (!got.containsKey(key) || got.get(key) < lastMedal);
        if (lastMedalNew) {
            got.put(key, (double) lastMedal);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Double> e : got.entrySet()) {
                // Medals are stored as whole numbers, and the full map is rewritten on each
                // change.
                sb.append(e.getKey()).append('=').append(Math.round(e.getValue())).append(';');
            }
            MEDALS.set(sb.toString());
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) {
                mc.field_71439_g.func_85030_a("random.levelup", 0.6F, lastMedal == 3 ? 1.4F : 1.1F);
            }
        }
        Career.onDrill(key, v, lowerBetter, best);
        // nur neue Bestwerte werden eingereicht
        if (best) {
            DrillBoard.submit(key, v, lowerBetter);
        }
        return best;
    }

    /** Bestwert setzen; true, wenn es ein NEUER Rekord ist. */
    private static boolean saveBest(String key, double v, boolean lowerBetter) {
        Map<String, Double> m = bests();
        Double old = m.get(key);
        // The negated comparisons mean that an equal value is not a new best and that NaN never
        // replaces a stored value. Without a stored value, any value is stored.
        if (old != null && (lowerBetter ? !(v < old) : !(v > old))) {
            return false;
        }
        m.put(key, v);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Double> e : m.entrySet()) {
            // Locale.ROOT with two decimals always writes a dot separator, giving entries like
            // "tower=12.35;".
            sb.append(e.getKey()).append('=').append(String.format(Locale.ROOT, "%.2f", e.getValue())).append(';');
        }
        BESTS.set(sb.toString());
        // old is null on the first best for a key.
        MonthlyProgress.best(key, old, v, lowerBetter);
        return true;
    }

    /**
     * Index 0 is empty, so medal numbers 1–3 index straight into this array.
     */
    static final String[] MEDAL_NAMES = { "", "\u00a7cBronze\u00a7f", "\u00a77Silber\u00a7f", "\u00a76Gold\u00a7f" };

    /** Debug-Ausgabe von Bestwert und Medaille. */
    static String debugBest(String key) {
        Double v = bests().get(key);
        return v == null ? "kein Bestwert"
                : String.format(Locale.ROOT, "Bestwert %.1f, Medaille %d", v, medal(key, v));
    }

}
