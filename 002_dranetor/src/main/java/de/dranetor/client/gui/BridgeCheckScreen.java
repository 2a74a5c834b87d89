/*
 * Shows the Bridge-check panel in two modes. With no run, it offers to start a check or a transfer
 * and shows the last saved scores. With a run, it shows that run's status, mistake reason,
 * practice comparison and result. The layout method rebuilds the buttons from the run's current
 * state, and updateButtons re-reads the asynchronous score and comparison futures on every update
 * so the transfer button turns on once they resolve. Button ids route clicks to BridgeCheck and
 * ReplayPractice, and the screen hands back to its parent once practice is no longer active.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.BridgeCheck;
import de.dranetor.client.module.general.ReplayPractice;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/**
 * Screen for the Bridge check. It starts a run, shows the result and practice feedback, or returns
 * to the parent screen.
 */
public final class BridgeCheckScreen extends net.minecraft.client.gui.GuiScreen {
    /**
     * Screen to go back to; in run mode it is taken from the run itself.
     */
    private final GuiScreen parent;
    /**
     * Null when opened before any run; most branches test this to choose between the start panel
     * and the run panel.
     */
    private final BridgeCheck.Run run;
    /**
     * Prior saved scores, loaded only in start-panel mode and null otherwise; always read with
     * getNow so drawing never waits on it.
     */
    private final CompletableFuture<BridgeCheck.Scores> scores;
    /**
     * Kept as fields because updateButtons changes their enabled state and label after layout.
     */
    private GuiButton primary, transfer;
    /**
     * Tip text is wrapped once per layout to the 348-pixel text width, so drawing does not re-wrap
     * it every frame.
     */
    private List<String> tipLines = Collections.emptyList();

    /**
     * Start-panel mode: there is no run, and the last check and transfer scores begin loading
     * here.
     */
    public BridgeCheckScreen(GuiScreen parent) {
        this.parent = parent;
        this.run = null;
        this.scores = BridgeCheck.scores();
    }

    /**
     * Run mode: the parent comes from the run and no saved scores are fetched.
     */
    public BridgeCheckScreen(BridgeCheck.Run run) {
        this.parent = run.parent;
        this.run = run;
        this.scores = null;
    }

    /** @return the German or English phrase for visible Bridge-check GUI text. */
    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    /**
     * Rebuilds every button from the run state. Each row spans 348 pixels from x: either two
     * 172-wide buttons with a 4-pixel gap, or 112 + 112 + 116 with two gaps.
     */
    @Override public void func_73866_w_() {
        int x = field_146294_l / 2 - 174;
        int y = field_146295_m / 2 + 55;
        boolean finished = run != null && ReplayPractice.bridgeFinished(run);
        boolean exercise = run != null && ReplayPractice.bridgeExercise(run);
        BridgeCheck.Feedback feedback = run == null ? null
                : ReplayPractice.bridgeFeedback(run);
        // The exercise panel draws its saved-progress total at window y + 168, which is height/2 +
        // 52. Moving the buttons from height/2 + 55 to height/2 + 71 keeps them clear of that
        // line.
        if (exercise && finished && feedback != null && feedback.savedProgress != null) y += 16;
        BridgeCheck.Reason transferFocus = run == null ? null
                : ReplayPractice.bridgeTransferFocus(run);
        // A transfer focus takes precedence over the feedback reason as the source of the tips.
        BridgeCheck.Reason tip = transferFocus != null ? transferFocus
                : feedback == null ? null : feedback.reason;
        tipLines = tip == null ? Collections.emptyList() : Render.wrap(tip.tip(), 348);

        // The order of these tests matters: a finished exercise is caught before the complete-run
        // and unfinished cases, and an unfinished exercise falls through to Continue.
        String label;
        if (run == null) label = tr("Check starten", "Start check");
        else if (exercise && finished) label = practiceReturnLabel();
        else if (!exercise && run.complete()) label = tr("Neuer Check", "New check");
        else if (!finished) label = tr("Weiterspielen", "Continue");
        else if (!run.scoredStage()) label = tr("Erneut versuchen", "Retry");
        else label = tr("Nächste Brücke", "Next bridge");
        // When true, the primary button shrinks to 112 pixels so that three buttons fit in the
        // row.
        boolean offerTransfer = run != null && ReplayPractice.canPracticeBridgeTransfer(run);

        field_146292_n.clear();
        primary = new RoundButton(1, x, y, offerTransfer ? 112 : 172, 20, label);
        field_146292_n.add(primary);
        // Created even when it is not added to the list, because updateButtons always writes to
        // it.
        transfer = new RoundButton(2, x + 176, y, 172, 20,
                tr("Transfer starten", "Start transfer"));
        // Finished exercise: a retry button (id 5), plus a transfer-practice button (id 7) when
        // transfer is offered.
        if (exercise && finished) {
            if (offerTransfer) {
                field_146292_n.add(new RoundButton(5, x + 116, y, 112, 20,
                        tr("Erneut üben", "Practise again")));
                field_146292_n.add(new RoundButton(7, x + 232, y, 116, 20,
                        tr("Transfer üben", "Practise transfer")));
            } else {
                String retry = transferFocus == null
                        ? tr("Stelle erneut üben", "Practise the spot again")
                        : tr("Transfer erneut üben", "Practise transfer again");
                field_146292_n.add(new RoundButton(5, x + 176, y, 172, 20, retry));
            }
        } else if (exercise || (run != null && !run.complete())) {
            GuiButton stop = new RoundButton(3, x + 176, y, 172, 20,
                    finished ? tr("Trainingslager", "Training camp")
                    : tr("Versuch abbrechen", "Stop attempt"));
            // In an exercise, the stop button is enabled only while playing.
            stop.field_146124_l = !exercise || ReplayPractice.playing();
            field_146292_n.add(stop);
            if (finished && feedback != null) {
                field_146292_n.add(practiceButton(x, y + 24, 172));
                field_146292_n.add(new RoundButton(6, x + 176, y + 24, 172, 20,
                        tr("Verlauf", "History")));
            }
        } else {
            // No run, or a complete scored run: transfer, optional practice, history and the
            // training-camp exit (id 4) fill two rows.
            field_146292_n.add(transfer);
            boolean hasFeedback = feedback != null;
            if (hasFeedback) field_146292_n.add(practiceButton(x, y + 24, 112));
            int historyX = hasFeedback ? x + 116 : x;
            field_146292_n.add(new RoundButton(6, historyX, y + 24, hasFeedback ? 112 : 172, 20,
                    tr("Verlauf", "History")));
            field_146292_n.add(new RoundButton(4, hasFeedback ? x + 232 : x + 176, y + 24,
                    hasFeedback ? 116 : 172, 20, tr("Trainingslager", "Training camp")));
        }
        // Applies the enabled states and future-dependent labels right after layout, so they are
        // correct before the first update.
        updateButtons();
    }

    /**
     * Labels the way back from a finished exercise: transfer practice leads back to mistake
     * practice, a standalone exercise back to history, and any other exercise back to the result.
     */
    private String practiceReturnLabel() {
        if (ReplayPractice.bridgeTransferFocus(run) != null) {
            return tr("Zurück zur Fehlerübung", "Back to mistake practice");
        }
        return ReplayPractice.bridgeStandaloneExercise(run)
                ? tr("Zurück zum Verlauf", "Back to history")
                : tr("Zurück zur Wertung", "Back to result");
    }

    /**
     * Only called where feedback has just been found non-null. The label says whether practice
     * restarts the bridge or resumes from the saved spot.
     */
    private GuiButton practiceButton(int x, int y, int width) {
        BridgeCheck.Feedback feedback = ReplayPractice.bridgeFeedback(run);
        String label = feedback.fromStart ? tr("Brücke üben", "Practise bridge")
                : tr("Stelle üben", "Practise the spot");
        return new RoundButton(5, x, y, width, 20, label);
    }

    /**
     * Refreshes state that can change after layout. The primary button stays disabled while a run
     * is neither playing nor finished. A finished run without feedback gets a return or retry
     * label instead.
     */
    private void updateButtons() {
        boolean finished = run != null && ReplayPractice.bridgeFinished(run);
        primary.field_146124_l = run == null || ReplayPractice.playing() || finished;
        if (finished && ReplayPractice.bridgeFeedback(run) == null) {
            if (ReplayPractice.bridgeExercise(run)) {
                primary.field_146126_j = practiceReturnLabel();
            } else {
                primary.field_146126_j = tr("Erneut versuchen", "Retry");
            }
        }
        // getNow(null) never blocks: both values stay null until their futures finish, so the
        // transfer button is enabled on a later update. A negative check score means there is no
        // prior check.
        BridgeCheck.Scores prior = scores == null ? null : scores.getNow(null);
        BridgeCheck.Comparison comparison = run != null && run.complete()
                ? (BridgeCheck.Comparison) run.comparison().getNow(null) : null;
        transfer.field_146124_l = (prior != null && prior.check >= 0) || comparison != null;
        if (run == null) {
            // Only the start panel relabels it, hinting that transfer unlocks after a check.
            transfer.field_146126_j = transfer.field_146124_l
                    ? tr("Transfer starten", "Start transfer")
                    : tr("Transfer nach dem Check", "Transfer after the check");
        }
    }

    /**
     * Once the practice session has ended, a run-mode screen returns to its parent; otherwise the
     * buttons are refreshed.
     */
    @Override public void func_73876_c() {
        if (run != null && !ReplayPractice.active()) {
            field_146297_k.func_147108_a(parent);
        } else {
            updateButtons();
        }
    }

    @Override protected void func_146284_a(GuiButton button) {
        // Disabled buttons are ignored even if a click reaches here.
        if (!button.field_146124_l) return;
        switch (button.field_146127_k) {
        case 1:
            // Primary action. In an exercise it closes the screen while playing, otherwise it
            // returns from the exercise. With no run or a complete run it starts a new check.
            // Mid-run it closes the screen while playing, or otherwise advances.
            if (run != null && ReplayPractice.bridgeExercise(run)) {
                if (ReplayPractice.playing()) field_146297_k.func_147108_a(null);
                else ReplayPractice.returnFromBridgeExercise(run);
            } else if (run == null || run.complete()) BridgeCheck.start(parent, false);
            else if (ReplayPractice.playing()) field_146297_k.func_147108_a(null);
            else BridgeCheck.advance(run);
            break;
        // Same start call as a new check, but with the flag set to true, matching the transfer
        // label.
        case 2: BridgeCheck.start(parent, true); break;
        case 3:
            // Stop ends the current attempt while playing, otherwise it leaves.
            if (ReplayPractice.playing()) ReplayPractice.endAttempt();
            else leave();
            break;
        case 4: leave(); break;
        case 5: ReplayPractice.practiseBridge(run); break;
        case 6:
            // History opens with this screen as its parent, so its Back button returns here.
            field_146297_k.func_147108_a(new BridgeHistoryScreen(this, run));
            break;
        case 7: ReplayPractice.practiceBridgeTransfer(run); break;
        default:
        }
    }

    /**
     * With a run, leaving goes through ReplayPractice; without one, it goes straight back to the
     * parent screen.
     */
    private void leave() {
        if (run != null) ReplayPractice.back();
        else field_146297_k.func_147108_a(parent);
    }

    @Override protected void func_73869_a(char c, int key) throws IOException {
        // Escape mirrors the primary button's exits: it closes while playing, returns from an
        // exercise, and otherwise leaves. Other keys get the default handling.
        if (key == Keyboard.KEY_ESCAPE) {
            if (run != null && ReplayPractice.playing()) field_146297_k.func_147108_a(null);
            else if (run != null && ReplayPractice.bridgeExercise(run)) {
                ReplayPractice.returnFromBridgeExercise(run);
            } else leave();
        } else super.func_73869_a(c, key);
    }

    @Override public boolean func_73868_f() {
        // True only when a run exists and is either playing or has its bridge finished, so the
        // start panel always returns false.
        return run != null && (ReplayPractice.playing() || ReplayPractice.bridgeFinished(run));
    }

    /**
     * Draws a 380 x 232 window centred on the screen. Every text line starts 16 pixels in, leaving
     * 348 pixels, the same width used for wrapping and trimming.
     */
    @Override public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        int x = field_146294_l / 2 - 190, y = field_146295_m / 2 - 116;
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, 380, 232, 12, 245);

        boolean exercise = run != null && ReplayPractice.bridgeExercise(run);
        BridgeCheck.Reason transferFocus = run == null ? null
                : ReplayPractice.bridgeTransferFocus(run);
        // Title precedence: transfer practice, then exercise, then the start panel, else the run's
        // own title.
        String title = transferFocus != null ? tr("Transfer-Übung", "Transfer practice")
                : exercise ? tr("Brücken-Übung", "Bridge practice")
                : run == null ? tr("Brücken-Check", "Bridge check") : run.title();
        Theme.title(title, x + 16, y + 14, 1.3F);
        line(exercise ? tr("Übung ohne Wertung", "Unscored practice")
                : tr("Silber · feste Stärke und Ausrüstung", "Silver · fixed difficulty and kit"), x, y + 40);

        if (run == null) {
            line(tr("Erreiche auf jeder Brücke den Goldblock.", "Reach the gold block on each bridge."), x, y + 59);
            BridgeCheck.Scores prior = scores.getNow(null);
            // A negative score means no result was saved, so that line is skipped. The check is
            // shown out of 3 and the transfer out of 1.
            if (prior != null && prior.check >= 0) {
                line(tr("Letzter Check  ", "Last check  ") + prior.check + "/3", x, y + 77);
            }
            if (prior != null && prior.transfer >= 0) {
                line(tr("Letzter Transfer  ", "Last transfer  ") + prior.transfer + "/1", x, y + 95);
            }
        } else {
            BridgeCheck.Feedback feedback = ReplayPractice.bridgeFeedback(run);
            if (transferFocus != null) {
                // With a transfer focus the tips start at y + 84, below the single reason line.
                line(feedback == null ? ReplayPractice.status() : feedback.reason.label(), x, y + 59);
                int focusY = y + 84;
                for (String tip : tipLines) { line(tip, x, focusY); focusY += 12; }
            } else if (feedback == null) {
                line(ReplayPractice.status(), x, y + 59);
            } else {
                if (exercise) {
                    line(tr("Vorher  ", "Before  ") + feedback.originalReason.label(), x, y + 59);
                    line(tr("Jetzt  ", "Now  ") + feedback.reason.label(), x, y + 77);
                } else line(feedback.reason.label(), x, y + 59);
                // Exercise feedback has two reason lines, so its tips start at y + 97 instead of y
                // + 80.
                int tipY = y + (exercise ? 97 : 80);
                for (String tip : tipLines) { line(tip, x, tipY); tipY += 12; }
                if (exercise) {
                    line(practiceComparison(feedback), x, y + 132);
                    String series = practiceSeries(feedback);
                    // The streak is capped at the target, so a streak of 5 shows as 3/3.
                    if (feedback.savedProgress != null && feedback.series.attempts > 0) {
                        int target = 3;
                        series += tr(" · In Folge ", " · In a row ")
                                + Math.min(target, feedback.series.streak) + "/" + target;
                    }
                    line(series, x, y + 151);
                    // Saved progress is read only once its future has finished; until then a
                    // loading line is shown.
                    if (feedback.savedProgress != null) {
                        if (feedback.savedProgress.isDone()) {
                            BridgeCheck.PracticeSeries saved = feedback.savedProgress.getNow(null);
                            String total;
                            // A null value means no progress was returned; zero attempts means
                            // nothing has been saved yet.
                            if (saved == null) {
                                total = tr("Übungsfortschritt nicht verfügbar",
                                        "Practice progress unavailable");
                            } else if (saved.attempts == 0) {
                                total = tr("Noch keine abgeschlossene Übung gespeichert.",
                                        "No completed practice saved yet.");
                            } else {
                                total = tr("Gesamt · ", "Total · ")
                                        + practiceCounts(saved);
                            }
                            line(total, x, y + 168);
                        } else {
                            line(tr("Lade Übungsfortschritt …",
                                    "Loading practice progress …"), x, y + 168);
                        }
                    }
                } else {
                    String practice = feedback.fromStart
                            ? tr("Übung ab Brückenstart", "Practice from bridge start")
                            : tr("Übung ab gespeichertem Standpunkt", "Practice from the saved spot");
                    line(practice, x, y + 111);
                    line(tr("Ziele sicher erreicht  ", "Goals reached safely  ")
                            + run.score() + "/" + run.total(), x, y + 130);
                }
            }
            // Only scored runs compare against the previous complete run. A null future value
            // means saving has not finished.
            if (!exercise && run.complete()) {
                BridgeCheck.Comparison comparison = (BridgeCheck.Comparison)
                        run.comparison().getNow(null);
                if (comparison == null) line(tr("Speichere Ergebnis …",
                                "Saving result …"), x, y + 149);
                else if (!comparison.saved) line(tr("Ergebnis nur für diese Sitzung",
                                "Result available for this session"), x, y + 149);
                else if (comparison.previous >= 0) {
                    line(tr("Vorher  ", "Previous  ") + comparison.previous
                            + "/" + run.total(), x, y + 149);
                } else {
                    line(tr("Erster vollständiger Lauf",
                            "First complete run"), x, y + 149);
                }
            }
        }
        // Drawn last, so the buttons render over the window and its text.
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    /**
     * Compares the original and new outcomes, and both must be completed. For example, original
     * FALL and now GOAL gives the avoided-mistake text, while original FALL and now VOID gives the
     * different-mistake text.
     */
    private static String practiceComparison(BridgeCheck.Feedback feedback) {
        BridgeCheck.Reason before = feedback.originalReason, now = feedback.reason;
        if (!before.completed() || !now.completed()) {
            return tr("Vergleich nur nach vollständigen Versuchen.",
                    "Comparison requires completed attempts.");
        }
        if (before == BridgeCheck.Reason.GOAL) {
            return now == before ? tr("Ziel erneut erreicht.",
                            "Reached the goal again.")
                    : tr("Diesmal blieb das Ziel unerreicht.",
                            "The goal was missed this time.");
        }
        if (now == BridgeCheck.Reason.GOAL) {
            return tr("Ursprünglichen Fehler vermieden.",
                    "Avoided the original mistake.");
        }
        if (now == before) {
            return tr("Derselbe Fehler ist erneut aufgetreten.",
                    "The same mistake happened again.");
        }
        return tr("Diesmal trat ein anderer Fehler auf.",
                "The practice ended with a different mistake.");
    }

    /**
     * Same-mistake counts are added only when the original outcome was a completed mistake. For a
     * reached goal or an incomplete original, only goals are shown, for example "Goal 2/4".
     */
    private static String practiceSeries(BridgeCheck.Feedback feedback) {
        BridgeCheck.PracticeSeries series = feedback.series;
        if (series.attempts == 0) {
            return tr("Noch kein abgeschlossener Versuch in dieser Serie.",
                    "No completed attempts in this series yet.");
        }
        String summary = tr("Serie · ", "Series · ") + (feedback.originalReason.completed()
                && feedback.originalReason != BridgeCheck.Reason.GOAL ? practiceCounts(series)
                : tr("Ziel ", "Goal ") + series.goals + "/" + series.attempts);
        return summary;
    }

    /**
     * Also used by BridgeHistoryScreen. With 2 goals and 1 repeated mistake in 4 attempts it gives
     * "Goal 2/4 · Same mistake 1/4".
     */
    static String practiceCounts(BridgeCheck.PracticeSeries series) {
        return tr("Ziel ", "Goal ") + series.goals + "/" + series.attempts
                + tr(" · Gleicher Fehler ", " · Same mistake ") + series.repeated + "/" + series.attempts;
    }

    /**
     * Trims to the 348-pixel text width and adds the 16-pixel margin to x.
     */
    private void line(String text, int x, int y) {
        Render.text(Render.trim(text, 348), x + 16, y, 0xFFB3BFD1, false);
    }
}
