package de.dranetor.client.module.general;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

public final class TrainingDrills extends Module {

    private static final TrainingAttemptStats ATTEMPTS = new TrainingAttemptStats();
    private static long techniqueRetryUntil;
    private static final TrainingProgression PROGRESSION = new TrainingProgression();
    private static final TechniqueProof PROOF = new TechniqueProof();
    private static boolean pearlLanded;
    private static final java.util.List<BlockPos> PARKOUR_STEPS = new ArrayList<>();
    private static int parkourStep; private static boolean parkourAir; static final SliderSetting LAYERS =
            new SliderSetting("layers", "Schichten", 1.0, 3.0, 1.0, 2.0);

    private static volatile BedDefenses.Variant variant = BedDefenses.get(1);
    private static volatile boolean manualPause; private static boolean keyWas;
    private static long pauseStart;
    static final SliderSetting PEARL_D = new SliderSetting("pearlD", "Entfernung", 12.0, 40.0, 2.0, 22.0);
    static final SliderSetting BOW_T = new SliderSetting("bowT", "Dauer", 20.0, 90.0, 5.0, 45.0);
    static final SliderSetting PARKOUR_N = new SliderSetting("parkourN", "Spr\u00fcnge", 8.0, 30.0, 1.0, 15.0);
    static final KeySetting PAUSE_KEY = new KeySetting("pauseKey2", "Pause-Taste", 24);
    static final KeySetting STOP_KEY = new KeySetting("stopKey", "Beenden-Taste", 14);

    // Soll-Bl&#246;cke der gew&#228;hlten Verteidigung (leer: einfacher Bett-Einbau).
    private static volatile Map<BlockPos, BedDefenses.Mat> required = java.util.Collections.emptyMap();
    private static volatile BedDefenses.Variant biVariant = BedDefenses.get(1);
    private static boolean stopWas;

    // Selbsteinbau: am gegnerischen Bett einbauen und abbauen oder nur einbauen.
    static final ModeSetting SB_MODE = new ModeSetting("selfMode", "Block-in",
            new String[]{"Am gegnerischen Bett", "Nur einbauen"}, "Am gegnerischen Bett");
    static final BoolSetting SB_PUSH = new BoolSetting("selfPush", "Verteidiger sto\u00dfen dich", true);
    static final BoolSetting SB_JUMP = new BoolSetting("selfJump", "Mit Sprungkraft (Invis)", false);
    private static volatile boolean blockedIn;
    private static volatile long nextPush;
    private static final Random RNG = new Random();

    private static volatile Drill drill = Drill.NONE;
    private static volatile boolean preparingRound;
    private static volatile int roundRequest;
    private static volatile double[] roundSpawn;
    private static volatile String status = "";
    private static int bx, bz, y0 = 100;        // Startplattform
    private static volatile long graceUntil, startedAt, endsAt, resultAt;
    private static volatile int score, tries, shots;
    private static volatile boolean airborne; private static volatile java.util.List<BlockPos> targets = java.util.Collections.emptyList(); private static volatile long landedAt; private static int tx, tz; private static volatile int hdx, hdz = 1,
            ty, cur, trapR = 2, trapTop = 4;
    private static BlockPos finish; private static int lowestY, lookTicks, forwardTicks,
            pearlsBefore, bdx = 1, bdz;

    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END) return;
        // Pause-Taste: pausiert den Drill/die Arena bis zum erneuten Dr&#252;cken.
        int key = PAUSE_KEY.key();
        boolean keyDown = key > 0 && mc.field_71462_r == null && mc.field_71439_g != null
                && Keyboard.isKeyDown(key);
        // Toggles only on the key-down edge (keyWas). Toggling is ignored while a round is being
        // rebuilt and when neither a drill nor the arena is running.
        if (keyDown && !keyWas && !preparingRound && (drill != Drill.NONE || TrainingArena.running()))
            setPause(!manualPause);
        keyWas = keyDown;
        // Beenden-Taste: bricht alles Laufende ab.
        int sk = STOP_KEY.key();
        boolean stopDown = sk > 0 && mc.field_71462_r == null && mc.field_71439_g != null
                && Keyboard.isKeyDown(sk);
        // Like the pause key, the stop key fires once per press, not on every tick it is held.
        if (stopDown && !stopWas) stopAll();
        stopWas = stopDown;
        // Ohne Drill/Arena: Pause-Schalter nicht verwaist lassen.
        if (manualPause && drill == Drill.NONE && !TrainingArena.running()) setPause(false);
        if (drill == Drill.NONE) return;
        // Without a server, player or world the drill cannot continue. The drill and all
        // round-preparation state are reset, and the pause is cleared.
        if (server() == null || mc.field_71439_g == null || mc.field_71441_e == null) {
            drill = Drill.NONE; roundRequest++; preparingRound = false; roundSpawn = null; manualPause = false;
            return; }
        if (preparingRound) return;            // Runde wird neu aufgebaut
        long now = System.currentTimeMillis();
        // Pause/Men&#252; friert alle Fristen ein; die Gnadenfrist beh&#228;lt ihren Rest.
        if (manualPause || mc.func_147113_T()) {
            // pauseStart of 0 means "not frozen". It is set only on the first frozen tick, so the
            // whole pause is measured from that tick.
            if (pauseStart == 0) pauseStart = now;   // erstes Einfrieren erfassen
            return;
        }
        confirmBreaks(mc, now);
        // Once the pause ends, every running deadline moves forward by the pause length, so time
        // spent paused never counts. For example, a 4000 ms pause moves endsAt from 12:00:10.0 to
        // 12:00:14.0. The grace period keeps whatever was left of it, but always gets at least 300
        // ms after resuming.
        if (pauseStart > 0) {                  // Pause vorbei: alle Fristen um die Pausendauer verschieben
            long dt = now - pauseStart; pauseStart = 0;
            if (startedAt > 0) startedAt += dt;
            if (endsAt > 0) endsAt += dt;
            if (resultAt > 0) resultAt += dt;
            if (landedAt > 0) landedAt += dt;
            graceUntil = Math.max(graceUntil + dt, now + 300);
        }
        // While a result is pending, no drill logic runs. Once resultAt is reached, it is cleared
        // before doAgain() starts the next round.
        if (resultAt > 0) { if (now >= resultAt) { resultAt = 0; doAgain(); } return; }
        // Als Flug gilt erst, wer deutlich &#252;ber der Plattform war.
        if (drill == Drill.MLG && mc.field_71439_g.field_70163_u > y0 + 6) airborne = true;
        observeNative(mc.field_71439_g);
        // observeNative and the airborne check above still run during the grace period. Only
        // scoring and failure checks wait.
        if (now < graceUntil) return;          // Vorbereitung: erst loslegen d&#252;rfen
        double px = mc.field_71439_g.field_70165_t, py = mc.field_71439_g.field_70163_u,
                pz = mc.field_71439_g.field_70161_v;
        boolean ground = mc.field_71439_g.field_70122_E; World w = mc.field_71441_e;
        switch (drill) {
            case TOWER: {
                DrillGhosts.sample(px, py, pz);
                int h = cur;
                // Start, sobald der Spieler &#252;ber der Plattform ist.
                if (startedAt == 0 && py > y0 + 1.3) startedAt = now;
                // The tower counts as done when the player stands on top of h blocks. For example,
                // with y0=100 and h=5, py must be at least 105.99 while on the ground.
                if (startedAt > 0 && ground && py >= y0 + 1 + h - 0.01) {
                    finish(String.format(Locale.GERMANY, "%d Bl\u00f6cke Turm in %.1f s", h,
                            (now - startedAt) / 1000.0), "tower" + h, (now - startedAt) / 1000.0, true);
                } else if (py < y0 - 4) { status = "\u00a7cAbgest\u00fcrzt \u2013 nochmal!"; retry(500); }
                break; }
            case MLG: {
                // The landing time is recorded once and never cleared here. 300 ms after the first
                // touchdown, the attempt counts as landed even if the player bounces.
                boolean down = airborne && py < y0 + 2.6
                        && (ground || mc.field_71439_g.func_70090_H());
                if (down && landedAt == 0) landedAt = now;
                boolean landed = landedAt > 0 && (now - landedAt) > 300;
                if (landed || py < y0 - 6) {
                    boolean rescued = landed && nativeGoal(mc.field_71439_g);
                    // A rescue that acceptedGoal rejects ends the tick without counting a try. The
                    // same landing is checked again on the next tick.
                    if (rescued && !acceptedGoal(mc.field_71439_g, mc.field_71439_g.field_70173_aa)) { return; }
                    tries++;
                    if (rescued) { ATTEMPTS.record(true); PROGRESSION.result(true); score++;
                        status = "\u00a7aGerettet! \u00a77(" + score + " von " + tries + ")";
                        // A failed attempt sets techniqueRetryUntil to 6 s from now.
                        record("mlg", score, false); } else { ATTEMPTS.record(false); PROGRESSION.result(false); techniqueRetryUntil = now + 6000;
                        status = "\u00a7cZu sp\u00e4t \u2013 " + score + " von " + tries + " gerettet"; }
                    again(1200);
                } break; }
            case DIAGONAL: {
                if (!SkillAssessment.building()) DrillGhosts.sample(px, py, pz);
                // The start area is a square extending 2.6 blocks from the platform centre
                // (bx+0.5, bz+0.5). Leaving it while above y0 starts the timer.
                boolean onStart = Math.abs(px - bx - 0.5) <= 2.6 && Math.abs(pz - bz - 0.5) <= 2.6;
                if (startedAt == 0 && !onStart && py > y0) startedAt = now;
                if (startedAt > 0 && ground && Math.abs(px - tx - 0.5) <= 2.6
                        && Math.abs(pz - tz - 0.5) <= 2.6) {
                    int len = cur; finish(String.format(Locale.GERMANY, "Diagonal %d Bl\u00f6cke in %.1f s", len,
                            (now - startedAt) / 1000.0), "diag" + len, (now - startedAt) / 1000.0, true);
                } else if (py < y0 - 4) { SkillAssessment.bridgeFall(); status = "\u00a7cAbgest\u00fcrzt \u2013 nochmal!"; retry(500); }
                break; }
            case BACKBRIDGE: {
                DrillGhosts.sample(px, py, pz);
                boolean onStart = Math.abs(px - bx - 0.5) <= 1.6 && Math.abs(pz - bz - 0.5) <= 1.6;
                if (startedAt == 0 && !onStart && py > y0) { startedAt = now;
                    lookTicks = 0; forwardTicks = 0; }
                if (startedAt > 0 && !onStart) { // Blickrichtung merken: echtes Backbridge
                    double yaw = Math.toRadians(mc.field_71439_g.field_70177_z); // schaut zur&#252;ck
                    lookTicks++;
                    // This is the dot product of the horizontal look direction (-sin yaw, cos yaw)
                    // with the build direction (bdx, bdz). Values above 0.3 count as facing
                    // forward. For example, yaw 0 with bdz=1 gives 1.0, which is forward.
                    forwardTicks += (-Math.sin(yaw) * bdx + Math.cos(yaw) * bdz) > 0.3 ? 1 : 0; }
                if (startedAt > 0 && ground && Math.abs(px - tx - 0.5) <= 1.6
                        && Math.abs(pz - tz - 0.5) <= 1.6) {
                    double sec = (now - startedAt) / 1000.0;
                    // For example, 31 forward ticks out of 100 exceeds 30 %, so the run is
                    // rejected even though the target was reached.
                    if (forwardTicks > lookTicks * 0.3) {      // &gt;30&#160;% vorw&#228;rts gebaut: kein Backbridge
                        say(String.format(Locale.GERMANY, "%d Bl\u00f6cke in %.1f s \u2013 aber vorw\u00e4rts gebaut, das z\u00e4hlt hier nicht. Blick zur\u00fcck zur Startplattform!", cur, sec));
                        status = "\u00a7eR\u00fcckw\u00e4rts bauen: R\u00fccken zum Ziel";
                        // startedAt is reset so the retried run is timed from its own start.
                        startedAt = 0; retry(2500);
                    } else finish(String.format(Locale.GERMANY, "R\u00fcckw\u00e4rts %d Bl\u00f6cke in %.1f s", cur, sec), "back" + cur, sec, true);
                } else if (py < y0 - 4) { status = "\u00a7cAbgest\u00fcrzt \u2013 nochmal!"; retry(500); }
                break; }
            case STRAIGHT: {
                if (!SkillAssessment.building()) DrillGhosts.sample(px, py, pz);
                boolean onStart = Math.abs(px - bx - 0.5) <= 1.6 && Math.abs(pz - bz - 0.5) <= 1.6;
                if (startedAt == 0 && !onStart && py > y0) startedAt = now;
                if (startedAt > 0 && ground && Math.abs(px - tx - 0.5) <= 1.6
                        && Math.abs(pz - tz - 0.5) <= 1.6) {
                    double sec = (now - startedAt) / 1000.0;
                    finish(String.format(Locale.GERMANY, "Gerade %d Bl\u00f6cke in %.1f s", cur, sec),
                            "straight" + cur, sec, true);
                } else if (py < y0 - 4) { SkillAssessment.bridgeFall(); status = "\u00a7cAbgest\u00fcrzt \u2013 nochmal!"; retry(500); }
                break; }
            case STAIRBRIDGE: case LADDER: {
                // Ziel: auf dem Goldblock der Zielplattform stehen (Leiter: schmaler Korridor).
                boolean onGoal = ground && py >= ty + 1 - 0.01 && py < ty + 1.2
                        && Math.abs(px - tx - 0.5) <= 1.5 && Math.abs(pz - tz - 0.5) <= (drill == Drill.LADDER ? 0.5 : 1.5)
                        && w.func_180495_p(new BlockPos(px, py - 0.1, pz)).func_177230_c() == Blocks.field_150340_R;
                if (startedAt > 0 && onGoal) {
                    double sec = (now - startedAt) / 1000.0;
                    finish(String.format(Locale.GERMANY, "%s in %.1f s", Lang.t(drill.title), sec),
                            bestKey(), sec, true);
                } else if (py < y0 - 4) {
                    status = "\u00a7cAbgest\u00fcrzt \u2013 nochmal!"; retry(500);
                } break; }
            case REPAIR: case TOOLRUN: {
                boolean repair = drill == Drill.REPAIR;
                // REPAIR counts correctly placed blocks. TOOLRUN counts targets no longer filled,
                // i.e. blocks removed.
                int done = repair ? correct(w) : targets.size() - filled(w);
                // Only TOOLRUN starts its timer here, on the first removed block.
                if (startedAt == 0 && !repair && done > 0) startedAt = now;
                boolean gold = ground && w.func_180495_p(new BlockPos(px, py - 0.1, pz)).func_177230_c() == Blocks.field_150340_R && Math.abs(px - tx - 0.5) < 1.6 && Math.abs(pz - tz - 0.5) < 1.6 && Math.abs(py - ty - 1.0) < .2;
                if (startedAt > 0 && gold && done == targets.size()) { double sec=(now-startedAt)/1000.0; finish(String.format(Locale.GERMANY, "%s in %.1f s", Lang.t(drill.title), sec), bestKey(), sec, true); }
                else if (gold && done < targets.size()) status = Lang.tr("\u00a7eErst alle Aufgaben erledigen: ", "\u00a7eComplete every task first: ") + done + "/" + targets.size();
                else if (py < y0 - 4) { status = Lang.tr("\u00a7eTipp: An der L\u00fccke ducken und erst den n\u00e4chsten Block sichern.", "\u00a7eTip: sneak at the gap and secure the next block first."); retry(1000); }
                break; }
            case SLALOM: case DESCENT: {
                // The timer starts as soon as the player moves more than 0.2 blocks from the start
                // centre.
                if (startedAt == 0 && Math.hypot(px - bx - 0.5, pz - bz - 0.5) > .2) startedAt = now;
                observeRoute(mc.field_71439_g); boolean goal = ground && w.func_180495_p(new BlockPos(px, py - .1, pz)).func_177230_c() == Blocks.field_150340_R;
                // score counts checkpoints reached in order. The goal only finishes the run once
                // all targets have been visited.
                if (startedAt > 0 && goal && score == targets.size()) { double sec=(now-startedAt)/1000.0; finish(String.format(Locale.GERMANY, "%s in %.1f s", Lang.t(drill.title), sec), bestKey(), sec, true); }
                else if (goal && score < targets.size()) status = Lang.tr("\u00a7eKontrollpunkte der Reihe nach! Als N\u00e4chstes: ", "\u00a7eVisit checkpoints in order! Next: ") + (score + 1);
                else if (py < (drill == Drill.DESCENT ? ty : y0) - 4) { status = drill == Drill.DESCENT ? Lang.tr("\u00a7eTipp: Auf die n\u00e4chste blaue Plattform zielen, dann den n\u00e4chsten Sprung planen.", "\u00a7eTip: aim for the next blue platform, then plan the next jump.") : Lang.tr("\u00a7eTipp: Blick fr\u00fch zum n\u00e4chsten Mauerdurchgang drehen.", "\u00a7eTip: turn towards the next opening early."); retry(1000); }
                break; }
            case PEARL: {
                // Wurf erkennen: der Perlenstack in Slot 0 schrumpft genau dann,
                // wenn eine Perle geworfen wird.
                ItemStack s = mc.field_71439_g.field_71071_by.func_70301_a(0);
                int left = s != null && s.func_77973_b() == Items.field_151079_bi ? s.field_77994_a : 0;
                // Any drop in the pearl count counts as a throw and restarts the flight timer. A
                // stack that is not pearls counts as 0 left.
                if (left < pearlsBefore) {
                    pearlsBefore = left; shots++; startedAt = now; }
                boolean away = Math.abs(px - bx - 0.5) > 3.0 || Math.abs(pz - bz - 0.5) > 3.0;
                // A throw is resolved on landing, after falling 6 below the lower of y0 and ty, or
                // after 5 s. In every case at least 400 ms must have passed, so the throw tick
                // itself never resolves.
                if (startedAt > 0 && (pearlLanded && ground || py < Math.min(y0, ty) - 6
                        || (now - startedAt) > 5000) && (now - startedAt) > 400) {
                    int dx = Math.abs((int) Math.floor(px) - tx), dz = Math.abs((int) Math.floor(pz) - tz);
                    int pts = pearlPoints(mc.field_71439_g);
                    score += pts;
                    // Any points count as a hit for ATTEMPTS, but PROGRESSION only counts 2 or
                    // more points as a success. A miss sets the 6 s technique retry.
                    ATTEMPTS.record(pts > 0); PROGRESSION.result(pts >= 2); if (pts == 0) techniqueRetryUntil = now + 6000;
                    startedAt = 0; pearlLanded = false; PROOF.reset(0,0,false);
                    status = pts == 3 ? "\u00a76Volltreffer! +3" : pts > 0 ? "\u00a7a+" + pts
                            : "\u00a7cDaneben";
                    // After 10 throws the series finishes and score and shots restart from 0.
                    // Otherwise the player goes back to the start for the next throw.
                    if (shots >= 10) { finish(score + " Punkte mit 10 Perlen",
                            "pearl" + (int) PEARL_D.value(), score, false);
                        score = 0; shots = 0; } else { backToStart(mc); }
                }
                break; }
            case BOW:
                // Absturz: zur&#252;ck zum Start.
                if (py < y0 - 4) backToStart(mc);
                // The bow drill ends only by time. endsAt has already been shifted by any pause.
                if (now >= endsAt) {
                    int secs = (int) Math.round(BOW_T.value());
                    String acc = shots > 0 ? String.format(Locale.GERMANY,
                            " (%d %% Trefferquote)", Math.round(100.0 * score / shots)) : "";
                    boolean best = record("bow" + secs, score, false);
                    say(score + " Treffer in " + secs + " s" + acc
                            + (best ? " \u2013 neuer Rekord!" : "."));
                    // If the warm-up takes the result and moves to its next step, the drill is not
                    // stopped here.
                    if (WarmUp.onResult("bow" + secs, score) && WarmUp.next()) return;
                    stop(); return;
                }
                break;
            case PARKOUR: {
                // Finishing requires every parkour step to have been passed and the player to
                // stand on the finish block. Falling 3 below the lowest block resets the step
                // count and timer.
                observeParkour(mc.field_71439_g); boolean onStart = Math.abs(px - bx - 0.5) <= 1.6 && Math.abs(pz - bz - 0.5) <= 1.6; if (startedAt == 0 && !onStart) startedAt = now; if (finish != null && ground && parkourStep == PARKOUR_STEPS.size() && new BlockPos(px, py - 0.5, pz).equals(finish) && startedAt > 0) { int n=(int)PARKOUR_N.value(); finish(String.format(Locale.GERMANY,"%d Spr\u00fcnge in %.1f s",n,(now-startedAt)/1000.0), "parkour"+n, (now-startedAt)/1000.0, true);} else if (py < lowestY - 3) { status="\u00a7cRunter \u2013 zur\u00fcck zum Start"; startedAt=0; parkourStep=0; parkourAir=false; backToStart(mc); } break; }
            // Success here depends only on acceptedGoal. A fall 6 below the lower of y0 and ty
            // counts as a failed try.
            case TNT: { boolean onB=Math.abs(px-tx-.5)<=1.8&&Math.abs(pz-tz-.5)<=1.8&&py>=ty+0.9; if(acceptedGoal(mc.field_71439_g,mc.field_71439_g.field_70173_aa)) { ATTEMPTS.record(true); PROGRESSION.result(true); tries++; score++; status="\u00a7aGeschafft! \u00a77("+score+" von "+tries+")"; record("tnt"+cur,score,false); again(1000); } else if(py < Math.min(y0,ty)-6){tries++;status="\u00a7cZu kurz \u2013 "+score+" von "+tries;retry(600);} break; }
            case FIREBALL: { boolean onF=Math.abs(px-tx-.5)<=1.8&&Math.abs(pz-tz-.5)<=1.8&&py>=ty+0.9; if(acceptedGoal(mc.field_71439_g,mc.field_71439_g.field_70173_aa)) { ATTEMPTS.record(true); PROGRESSION.result(true); tries++; score++; status="\u00a7aGeschafft! \u00a77("+score+" von "+tries+")"; record("fireball"+cur,score,false); again(1000); } else if(py < Math.min(y0,ty)-6){tries++;status="\u00a7cDaneben \u2013 "+score+" von "+tries+" \u00a78(Tipp: Feuerball direkt hinter dich auf den Boden, dann springen)";retry(600);} break; }
            case BLOCKIN: {
                int filled = filled(w);
                if (startedAt == 0 && filled > 0) startedAt = now;
                // Without a chosen defence, every target must be filled. With one, every required
                // block must be correct.
                boolean done = required.isEmpty() ? filled >= targets.size()
                        : correct(w) >= required.size();
                if (startedAt > 0 && done) {
                    String what = required.isEmpty() ? "Bett" : "Verteidigung "
                            + biVariant.number;
                    String bk = required.isEmpty() ? "blockin" + (int) LAYERS.value()
                            : "blockinv" + biVariant.layers.length;
                    finish(String.format(Locale.GERMANY, "%s in %.1f s eingebaut", what,
                            (now - startedAt) / 1000.0), bk, (now - startedAt) / 1000.0, true);
                }
                if (py < y0 - 4) { status = "\u00a7cRunter gefallen \u2013 nochmal!"; retry(600); }
                break; }
            // The run counts as unfinished while both bed halves, at (bx, y0+1, bz) and offset by
            // (hdx, hdz), are still the same block. If the timer never started, the time is 0 s.
            case BEDBREAK: { if(startedAt==0&&filled(w)<targets.size()) startedAt=now; if(w.func_180495_p(new BlockPos(bx,y0+1,bz)).func_177230_c()==Blocks.field_150324_C&&w.func_180495_p(new BlockPos(bx+hdx,y0+1,bz+hdz)).func_177230_c()==Blocks.field_150324_C){ if(py<y0-4){status="\u00a7cRunter gefallen \u2013 nochmal!";retry(600);} } else { double sec=startedAt==0?0:(now-startedAt)/1000.0; finish(String.format(Locale.GERMANY, "Bett (Verteidigung %d) in %.1f s abgebaut", variant.number, sec), "bedbreak"+variant.layers.length, sec, true);} break; }
            case PRECISION: if(startedAt>0 && correct(w)==required.size() && !required.isEmpty()) { double sec=(now-startedAt)/1000.0; finish(String.format(Locale.GERMANY, Lang.tr("9 Wollfelder in %.1f s", "9 wool targets in %.1f s"), sec), bestKey(), sec, true);} else if(py<y0-4){status="\u00a7cAbgest\u00fcrzt \u2013 nochmal!"; retry(500);} break;
            case REACTION: if(startedAt>0&&score>=12){double sec=(now-startedAt)/1000.0;finish(String.format(Locale.GERMANY, Lang.tr("12 Reaktionsziele in %.1f s","12 reaction targets in %.1f s"),sec),bestKey(),sec,true);} else if(py<y0-4){status=Lang.tr("\u00a7eTipp: Auf der Plattform bleiben und nur das markierte Feld setzen.","\u00a7eTip: stay on the platform and place only at the marked target.");retry(1000);} break;
            // The timer only starts on every 4th player tick. Breakout is being more than
            // trapR+0.8 from the centre, or above y0+trapTop+1.2. For example, trapR=2 and
            // trapTop=4 give 2.8 blocks and y0+5.2.
            case TRAP: if(startedAt==0&&(mc.field_71439_g.field_70173_aa%4)==0&&filled(w)<targets.size()) startedAt=now; boolean out=Math.abs(px-bx-.5)>trapR+.8||Math.abs(pz-bz-.5)>trapR+.8||py>y0+trapTop+1.2; if(out&&startedAt>0){finish(String.format(Locale.GERMANY,"In %.1f s ausgebrochen",(now-startedAt)/1000.0),"trap",(now-startedAt)/1000.0,true);} else if(py<y0-4) retry(500); break;
            case SELFBLOCK: {
                int n = enclosed(mc);
                if (SB_MODE.index() == 0) {
                    // The timer starts on a jump above y0+1.6, on the first removed target block,
                    // or on horizontal motion above 0.05.
                    if (startedAt == 0 && (py > y0 + 1.6 || filled(w) < targets.size()
                            || Math.abs(mc.field_71439_g.field_70159_w)
                                    + Math.abs(mc.field_71439_g.field_70179_y) > 0.05))
                        startedAt = now;
                    observeNative(mc.field_71439_g);
                    boolean bedGone = w.func_180495_p(new BlockPos(bx, y0+1, bz)).func_177230_c() != Blocks.field_150324_C
                            || w.func_180495_p(new BlockPos(bx+hdx, y0+1, bz+hdz)).func_177230_c() != Blocks.field_150324_C;
                    if (bedGone) {
                        double sec = startedAt == 0 ? 0 : (now - startedAt) / 1000.0;
                        // A broken bed only counts if the player was blocked in first. Otherwise
                        // the timer resets and the round is retried.
                        if (blockedIn) {
                            finish(String.format(Locale.GERMANY, "Block-in: Bett in %.1f s" + " \u2013 sauber eingebaut", sec)
                                    + (sec <= 2.5 ? " \u00a76\u2013 Profi-Ziel 2,5 s geschafft!" : ""),
                                    (SB_JUMP.on() ? "blockinj" : "blockinbed") + variant.layers.length, sec, true);
                        } else {
                            say(String.format(Locale.GERMANY, "Bett in %.1f s \u2013 aber" + " ohne Block-in (z\u00e4hlt nicht)", sec));
                            status = "\u00a7eErst oben rundum einbauen, dann zum Bett!";
                            startedAt = 0; retry(2500);
                        }
                    } else if (py < y0-4) {
                        status = "\u00a7cRunter gefallen \u2013 nochmal!"; retry(600);
                    } else if (SB_PUSH.on() && startedAt > 0 && n < 9 && now >= nextPush) {
                        nextPush = now + 2200 + RNG.nextInt(2200);
                        status = "\u00a7cEin Verteidiger trifft dich \u2013 bau dich ein!";
                        MinecraftServer srv = server();
                        UUID id = mc.field_71439_g.func_110124_au();
                        double a = RNG.nextDouble() * Math.PI * 2;
                        // Sto&#223; in zuf&#228;llige Richtung auf dem Server-Thread ausf&#252;hren
                        if (srv != null) srv.func_152344_a(() -> {
                            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
                            if (sp != null) { sp.field_70159_w = Math.cos(a) * 0.42;
                                sp.field_70179_y = Math.sin(a) * 0.42; sp.field_70181_x = 0.32;
                                sp.field_70133_I = true;
                                sp.field_70170_p.func_72956_a(sp, "game.player.hurt", 1, 1); } });
                    }
                } else {
                    if (startedAt == 0 && n > 0) startedAt = now;
                    // Only-build mode finishes once all 9 positions counted by enclosed() are
                    // closed.
                    if (startedAt > 0 && n >= 9) {
                        finish(String.format(Locale.GERMANY, "In %.1f s eingebaut", (now - startedAt) / 1000.0),
                                "selfblock", (now - startedAt) / 1000.0, true);
                    } else if (py < y0-4) {
                        status = "\u00a7cRunter gefallen \u2013 nochmal!"; retry(500);
                    }
                }
                break; }
            default: break;
        }
    }

}
