/*
 * Runs the before/after flow: the player records a baseline series of three measured runs, and
 * later a comparison series under the same input setup. A run request leaves the current server if
 * needed and opens the training world. It then waits for five consecutive ready ticks before
 * starting an ActiveLearning measurement with the series' next seed, while LearningBenchmarkWatch
 * flags setting changes. The measurement callback turns the result into a Trial, adds it to the
 * series, and hands a complete series to LearningBenchmarkStore. The fields series, before,
 * waitingWorld and running drive both the enabled buttons and these steps, and requestId discards
 * stale world-opening callbacks.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.ReplayOpen;
import de.dranetor.client.gui.RoundButton;
import de.dranetor.client.gui.Theme;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.potion.Potion;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import org.lwjgl.input.Keyboard;

/** Unified comparison flow backed by the normal clean training world. */
public final class LearningBenchmarkScreen extends GuiScreen {
    private final GuiScreen parent;
    /**
     * Loaded from disk when the screen is built; the saved baseline and comparison come from here.
     */
    private final LearningBenchmarkStore store = LearningBenchmarkStore.current();
    /**
     * Series being recorded, or null between series; it is cleared on cancel and after a
     * successful save.
     */
    private LearningBenchmark.Series series;
    /**
     * before tells whether the current series is a baseline (true) or a comparison (false) and is
     * fixed for that series. pendingBefore holds the requested kind until the world is ready, and
     * running stays true from measurement start until its callback.
     */
    private boolean before, waitingWorld, pendingBefore, running;
    private String notice = "";
    /**
     * warmTicks counts consecutive ready ticks; requestId is incremented per request and per
     * cancel so older async callbacks can tell they are stale.
     */
    private int x, y, w, warmTicks, requestId;

    public LearningBenchmarkScreen(GuiScreen parent) { this.parent = parent; }

    private static String tr(String de, String en) { return LearningWorkshop.tr(de, en); }

    /**
     * Rebuilds every button from the current state, so it is called again after each state change.
     * A complete series whose save failed relabels its button as a save retry.
     */
    @Override public void func_73866_w_() {
        w = Math.min(420, field_146294_l - 16);
        x = (field_146294_l - w) / 2;
        y = (field_146295_m - 260) / 2;
        field_146292_n.clear();
        int half = (w - 34) / 2;
        GuiButton base = new RoundButton(1, x + 14, y + 164, half, 20,
                series != null && before
                        ? (series.complete() ? tr("Erneut speichern", "Retry saving")
                        : tr("N\u00e4chster Basislauf", "Next baseline run"))
                        : tr("Basis starten", "Start baseline"));
        GuiButton compare = new RoundButton(2, x + 20 + half, y + 164, half, 20,
                series != null && !before
                        ? (series.complete() ? tr("Erneut speichern", "Retry saving")
                        : tr("N\u00e4chster Vergleich", "Next comparison run"))
                        : tr("Vergleich starten", "Start comparison"));
        // Baseline is enabled only with no series or a baseline series; comparison additionally
        // needs a saved baseline and no baseline series in progress; both are off while waiting or
        // running.
        base.field_146124_l = !waitingWorld && !running && (series == null || before);
        compare.field_146124_l = !waitingWorld && !running && store.before != null
                && (series == null || !before);
        field_146292_n.add(base);
        field_146292_n.add(compare);
        GuiButton cancel = new RoundButton(3, x + 14, y + 190, w - 28, 20,
                tr("Laufserie abbrechen", "Cancel this series"));
        // Cancel stays usable while a run is in progress, so it can stop the measurement.
        cancel.field_146124_l = series != null || waitingWorld;
        field_146292_n.add(cancel);
        field_146292_n.add(new RoundButton(4, x + 14, y + 226, w - 28, 20, tr("Zur\u00fcck", "Back")));
    }

    /**
     * Builds the exact input fingerprint compared by the benchmark. The two float settings are
     * written as raw bits so any change, however small, alters the string. It is followed by the
     * key codes of nine fixed bindings and then of every binding in field_151456_ac, all joined
     * with ';'. Assistance is always 0 here.
     */
    static LearningBenchmark.Parameters parameters(Minecraft mc) {
        StringBuilder key = new StringBuilder("vanilla-v1;");
        key.append(Float.floatToIntBits(mc.field_71474_y.field_74341_c)).append(';')
                .append(Float.floatToIntBits(mc.field_71474_y.field_74334_X)).append(';')
                .append(mc.field_71474_y.field_74338_d);
        KeyBinding[] core = {mc.field_71474_y.field_74312_F, mc.field_71474_y.field_74313_G,
                mc.field_71474_y.field_74351_w, mc.field_71474_y.field_74368_y,
                mc.field_71474_y.field_74370_x, mc.field_71474_y.field_74366_z,
                mc.field_71474_y.field_74314_A, mc.field_71474_y.field_74311_E,
                mc.field_71474_y.field_151444_V};
        for (KeyBinding binding : core) key.append(';').append(binding.func_151463_i());
        for (KeyBinding binding : mc.field_71474_y.field_151456_ac)
            key.append(';').append(binding.func_151463_i());
        return new LearningBenchmark.Parameters(LearningBenchmark.COURSE, key.toString(), 0);
    }

    /**
     * Requires a player, a false capability flag, a capability value within 1.0E-4 of 0.1F, and
     * none of three potion effects, so runs are measured under the same physics.
     */
    static boolean vanillaReady(Minecraft mc) {
        return mc.field_71439_g != null && !mc.field_71439_g.field_71075_bZ.field_75100_b
                && Math.abs(mc.field_71439_g.field_71075_bZ.func_75094_b() - 0.1F) < 1.0E-4F
                && !mc.field_71439_g.func_70644_a(Potion.field_76424_c)
                && !mc.field_71439_g.func_70644_a(Potion.field_76421_d)
                && !mc.field_71439_g.func_70644_a(Potion.field_76430_j);
    }

    @Override protected void func_146284_a(GuiButton button) {
        // Disabled buttons are ignored, so the enable rules in the button rebuild also guard the
        // actions.
        if (!button.field_146124_l) return;
        if (button.field_146127_k == 4) { cancelWaiting(); field_146297_k.func_147108_a(parent); return; }
        // Stops a running measurement and drops the unfinished series; the store is not touched,
        // so saved results stay.
        if (button.field_146127_k == 3) {
            if (running) ActiveLearning.stop();
            series = null; cancelWaiting();
            notice = tr("Serie beendet. Die gespeicherte Basis bleibt erhalten.",
                    "Series ended. The saved baseline is kept.");
            func_73866_w_(); return;
        }
        if (button.field_146127_k == 1 || button.field_146127_k == 2) request(button.field_146127_k == 1);
    }

    private void request(boolean asBefore) {
        // A complete series here means an earlier save failed, so the click retries the save
        // instead of starting a new run.
        if (series != null && series.complete()) { saveCompleted(); func_73866_w_(); return; }
        if (ActiveLearning.active() || GravityLab.active() || IslandAdventures.active()
                || RogueDraft.active() || ReplayPractice.active()
                || SkillAssessment.active()
                || (TrainingWorld.active() && TrainingWorld.busy())) {
            notice = tr("Beende zuerst deine laufende \u00dcbung.",
                    "End your current activity first.");
            return;
        }
        // The request is recorded before any world change; the tick handler later reads
        // pendingBefore and waitingWorld to start the run.
        pendingBefore = asBefore; waitingWorld = true; warmTicks = 0;
        final int requested = ++requestId;
        notice = tr("Warte auf die normale Trainingsphysik \u2026",
                "Waiting for normal training physics \u2026");
        func_73866_w_();
        // Already in the training world: the tick handler starts the run once it is ready, so no
        // world change is needed.
        if (TrainingWorld.active()) return;
        final LearningBenchmarkScreen returnScreen = this;
        // Both callbacks compare the captured request number with requestId, so a cancel or a
        // newer request in the meantime turns them into no-ops.
        ReplayOpen.leaveServer(this, () -> {
            if (!waitingWorld || requested != requestId) return;
            TrainingWorld.open(() -> {
                if (waitingWorld && requested == requestId) field_146297_k.func_147108_a(returnScreen);
            });
        });
    }

    /**
     * Waiting is cancelled here only when the training world is already active; during the world
     * switch the wait is kept.
     */
    @Override public void func_146281_b() { if (waitingWorld && TrainingWorld.active()) cancelWaiting(); }

    /**
     * Incrementing requestId invalidates any callbacks still pending from request.
     */
    private void cancelWaiting() { waitingWorld = false; requestId++; warmTicks = 0; }

    /**
     * Any busy or non-ready tick resets the counter, so the run needs five ready ticks in a row;
     * for example four ready ticks followed by one with a potion effect start over at 0.
     */
    @Override public void func_73876_c() {
        if (!waitingWorld || !TrainingWorld.active() || field_146297_k.field_71439_g == null) return;
        if (TrainingWorld.busy() || !vanillaReady(field_146297_k)) { warmTicks = 0; return; }
        if (++warmTicks < 5) return;
        waitingWorld = false;
        startRun(pendingBefore);
    }

    private void startRun(boolean asBefore) {
        LearningBenchmark.Parameters now = parameters(field_146297_k);
        // A comparison run needs a saved baseline whose fingerprint equals the current one,
        // checked before any series is created.
        if (!asBefore && (store.before == null || !store.before.parameters.equals(now))) {
            notice = tr("Nicht vergleichbar: Eingaben oder Einstellungen wurden ge\u00e4ndert.",
                    "Not comparable: input settings have changed."); func_73866_w_(); return;
        }
        // The series is created on its first run and takes the current setup as its fixed
        // Parameters.
        if (series == null) { series = new LearningBenchmark.Series(now); before = asBefore; }
        // Later runs must be of the same kind and setup as the series' first run; otherwise
        // nothing starts until the settings are restored or the series is cancelled.
        if (before != asBefore || !series.parameters.equals(now)) {
            notice = tr("Einstellungen ge\u00e4ndert. Stelle sie wieder her oder beende die Serie.",
                    "Settings changed. Restore them or cancel this series."); func_73866_w_(); return;
        }
        // Captured so the callback can tell whether the series was cancelled or replaced, and
        // whether the player is still in the same world, when the measurement ends.
        final LearningBenchmark.Series measuring = series;
        final World trialWorld = field_146297_k.field_71441_e;
        final MinecraftServer trialServer = field_146297_k.func_71401_C();
        running = true; notice = "";
        LearningBenchmarkWatch.start(series.parameters);
        ActiveLearning.startMeasure(series.nextSeed(), result -> {
            running = false;
            // end() is always called to clear the watcher, even when the result is then thrown
            // away.
            boolean settingsChanged = LearningBenchmarkWatch.end();
            if (series != measuring) { returnToResult(trialWorld, trialServer); return; }
            LearningBenchmark.Trial trial;
            // Measurement values outside the Trial limits throw here; such a run is reported and
            // not added.
            try {
                trial = new LearningBenchmark.Trial(result.seed, result.attempts,
                        result.successes, result.errors, result.activeTicks,
                        result.assistLevel, result.completed);
            } catch (IllegalArgumentException invalid) {
                notice = tr("Ung\u00fcltiger Messlauf; nichts gespeichert.",
                        "Invalid measurement; nothing saved.");
                returnToResult(trialWorld, trialServer); return;
            }
            // A change noticed by the watcher at any tick wins over add. add also compares the
            // setup at the end, which catches a change that was reverted.
            LearningBenchmark.Rejected rejected = settingsChanged
                    ? LearningBenchmark.Rejected.SETTINGS : series.add(trial, parameters(field_146297_k));
            if (rejected != LearningBenchmark.Rejected.NONE) {
                notice = rejected == LearningBenchmark.Rejected.SETTINGS
                        ? tr("Einstellungen ge\u00e4ndert; dieser Lauf z\u00e4hlt nicht.",
                        "Settings changed; this run does not count.")
                        : tr("Lauf nicht abgeschlossen; nichts erg\u00e4nzt.",
                        "Run not completed; nothing added.");
            } else if (series.complete()) saveCompleted();
            else notice = tr("Lauf gespeichert. Der n\u00e4chste wartet auf deinen Start.",
                    "Run saved. Start the next one when ready.");
            returnToResult(trialWorld, trialServer);
        });
        // If ActiveLearning is not active right after startMeasure and the callback has not
        // cleared running, the start is treated as failed and the watcher is released.
        if (!ActiveLearning.active() && running) {
            running = false; LearningBenchmarkWatch.end();
            notice = tr("Messlauf konnte nicht starten. Beende andere \u00dcbungen zuerst.",
                    "Could not start the run. End other activities first."); func_73866_w_();
        }
    }

    /**
     * Reopens this screen only when the player is still in the world and server the run began in,
     * the training world is idle, RogueDraft is not active, and no other screen is open.
     */
    private void returnToResult(World trialWorld, MinecraftServer trialServer) {
        if (field_146297_k.field_71441_e == trialWorld && field_146297_k.func_71401_C() == trialServer
                && TrainingWorld.active() && !TrainingWorld.busy()
                && !RogueDraft.active()
                && (field_146297_k.field_71462_r == null || field_146297_k.field_71462_r == this))
            field_146297_k.func_147108_a(this);
    }

    /**
     * The series' before flag picks the store slot. On IOException the complete series is kept, so
     * the button offers a retry and request calls this again.
     */
    private void saveCompleted() {
        try {
            if (before) store.baseline(series); else store.comparison(series);
            series = null;
            notice = tr("Drei L\u00e4ufe gespeichert. Du kannst in deinem Tempo weiter\u00fcben.",
                    "Three runs saved. Continue practising at your own pace.");
        } catch (IOException failure) {
            notice = tr("Speichern fehlgeschlagen. Die bisherige Basis bleibt erhalten.",
                    "Could not save. The previous baseline is kept.");
        }
    }

    @Override protected void func_73869_a(char character, int key) throws IOException {
        // Escape invalidates any pending world callbacks before going back to the parent screen.
        if (key == Keyboard.KEY_ESCAPE) { cancelWaiting(); field_146297_k.func_147108_a(parent); }
        else super.func_73869_a(character, key);
    }

    /**
     * Returns false while waiting for the training world and true otherwise.
     */
    @Override public boolean func_73868_f() { return !waitingWorld; }

    @Override public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, 260, 12F, 245); Theme.title(tr("Vorher & Nachher", "Before & after"),
                x + 14, y + 13, 1.25F);
        int yy = y + 42;
        String[] lines = {
                tr("3 gleiche Pr\u00e4zisionsl\u00e4ufe \u00b7 ohne Hilfen \u00b7 normale Physik",
                        "3 matched precision runs \u00b7 no hints \u00b7 normal physics"),
                series == null ? tr("Vor dem \u00dcben Basis starten, danach den Vergleich.",
                        "Start a baseline before practice and compare afterwards.")
                        : (before ? tr("Basis ", "Baseline ") : tr("Vergleich ", "Comparison ")) + series.size() + "/3",
                summary(tr("Basis", "Baseline"), store.before), summary(tr("Danach", "After"), store.after)};
        for (String line : lines) { Render.text(Render.trim(line, w - 28), x + 14, yy,
                0xFFB3BFD1, false); yy += 17; }
        // Differences are shown as after minus before with explicit signs; for example accuracy
        // 85.0 then 90.0 shows +5.0 points, and fewer errors give a negative count.
        if (LearningBenchmark.comparable(store.before, store.after)) {
            Render.text(Render.trim(String.format(Locale.ROOT,
                    tr("Genauigkeit %+.1f Punkte \u00b7 Fehler %+d \u00b7 Zeit %+.1f s",
                            "Accuracy %+.1f points \u00b7 errors %+d \u00b7 time %+.1f s"),
                    store.after.accuracy() - store.before.accuracy(),
                    store.after.errors() - store.before.errors(),
                    store.after.meanSeconds() - store.before.meanSeconds()), w - 28),
                    x + 14, y + 114, 0xFFF4F6FB, false); }
        int lineY = y + 133;
        for (String line : Render.wrap(notice, w - 28)) {
            // Notice lines stop before y + 159 so the text ends above the first button row at y +
            // 164.
            if (lineY >= y + 159) break;
            Render.text(line, x + 14, lineY, 0xFFB3BFD1, false); lineY += 12;
        }
        super.func_73863_a(mx, my, pt);
    }

    /**
     * Locale.ROOT keeps the decimal point as '.' whatever the system locale; a missing series
     * shows the not-saved text instead of numbers.
     */
    private static String summary(String name, LearningBenchmark.Series s) {
        return s == null ? name + tr(": noch nicht gespeichert", ": not saved yet")
                : String.format(Locale.ROOT, "%s: %.1f%% \u00b7 %d %s \u00b7 %.1f s", name,
                s.accuracy(), s.errors(), tr("Fehler", "errors"), s.meanSeconds());
    }
}
