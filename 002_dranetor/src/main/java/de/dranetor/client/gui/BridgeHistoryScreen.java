/*
 * Shows per-bridge outcome rates from the Bridge-check history, comparing earlier and recent
 * attempts, and offers practice of the most frequent mistake. The history loads asynchronously and
 * is polled on each update. Once it finishes, the layout is rebuilt, which also computes the stats
 * for the selected bridge. Four tab buttons switch the bridge, and the practice button passes the
 * recommendation to BridgeCheck. After practice starts without an active run, the history is
 * reloaded at the next layout, so new results appear on return.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.BridgeCheck;
import de.dranetor.client.module.general.BridgeCheckHistory;
import de.dranetor.client.module.general.ReplayPractice;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/**
 * Presents the outcome rates per bridge from the loaded Bridge-check history, split into earlier
 * and recent attempts, and offers practice of the most frequent mistake.
 */
public final class BridgeHistoryScreen extends GuiScreen {
    /**
     * Outcome rows in display order; each row is drawn 15 pixels below the previous one.
     */
    private static final BridgeCheck.Reason[] ROWS = {
            BridgeCheck.Reason.GOAL, BridgeCheck.Reason.HIT_VOID,
            BridgeCheck.Reason.VOID, BridgeCheck.Reason.FALL,
            BridgeCheck.Reason.DEFEAT, BridgeCheck.Reason.TIME
    };
    /**
     * Tab names indexed by fixture, so both arrays must keep the same order and length. Button id
     * 10 + index selects a tab, and the click handler accepts ids 10 to 13, matching four entries.
     */
    private static final String[] FIXTURE_DE = {"Gerade", "Knick", "Stufen", "Transfer"};
    private static final String[] FIXTURE_EN = {"Straight", "Corner", "Steps", "Transfer"};

    private final GuiScreen parent;
    private final BridgeCheck.Run active;
    /**
     * Replaced when a reload is needed; history stays null until it finishes.
     */
    private CompletableFuture<BridgeCheckHistory.View> loading;
    private BridgeCheckHistory.View history;
    /**
     * Stats for the selected bridge; null while loading or when the history is unavailable.
     */
    private BridgeCheckHistory.Stats stats;
    private int fixture;
    /**
     * Set when the saved spot could not be loaded. It keeps the practice button disabled until
     * another tab is chosen.
     */
    private boolean practiceFailed;
    /**
     * Set after practice is launched without an active run, so the next layout reloads the
     * history.
     */
    private boolean refreshOnReturn;

    public BridgeHistoryScreen(GuiScreen parent, BridgeCheck.Run active) {
        this.parent = parent;
        this.active = active;
        // Starts on the active run's bridge, or on the first tab when there is no run.
        this.fixture = active == null ? 0 : active.fixture();
        this.loading = BridgeCheck.history();
    }

    /** @return the German or English phrase for visible Bridge-check GUI text. */
    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    @Override public void func_73866_w_() {
        if (refreshOnReturn) {
            // Clearing history makes the update poll pick up the new load, and the screen shows
            // the loading text meanwhile.
            refreshOnReturn = false;
            history = null;
            loading = BridgeCheck.history();
        }
        int x = this.field_146294_l / 2 - 215, y = this.field_146295_m / 2 - 140;
        this.field_146292_n.clear();
        String[] names = Lang.english() ? FIXTURE_EN : FIXTURE_DE;
        for (int i = 0; i < names.length; i++) {
            GuiButton button = new RoundButton(10 + i, x + 16 + i * 100, y + 36, 96, 20, names[i]);
            // The selected tab is disabled, which marks it and blocks reselecting it.
            button.field_146124_l = i != fixture;
            this.field_146292_n.add(button);
        }
        this.stats = history != null && history.available ? history.bridge(fixture) : null;
        GuiButton practice = new RoundButton(1, x + 16, y + 248, 224, 20,
                tr("Letzte Stelle üben", "Practise last spot"));
        // Enabled only for a recommendation that has a saved spot and no earlier load failure on
        // this tab.
        practice.field_146124_l = stats != null && stats.recommendation != null
                && stats.recommendation.canPractise() && !practiceFailed;
        this.field_146292_n.add(practice);
        this.field_146292_n.add(new RoundButton(0, x + 244, y + 248, 170, 20,
                tr("Zurück", "Back")));
    }

    @Override public void func_73876_c() {
        // Polls without blocking; once the load finishes, the layout is rebuilt so stats and the
        // practice button reflect the result.
        if (history == null && loading.isDone()) {
            history = loading.getNow(null);
            func_73866_w_();
        }
    }

    @Override protected void func_146284_a(GuiButton button) {
        if (!button.field_146124_l) return;
        if (button.field_146127_k == 0) this.field_146297_k.func_147108_a(parent);
        else if (button.field_146127_k == 1) {
            // practiseHistory reports success. On failure the layout is rebuilt to disable the
            // button and show the error; on success only a screen without an active run reloads on
            // return.
            practiceFailed = !BridgeCheck.practiseHistory(this, active, fixture, stats.recommendation);
            if (practiceFailed) func_73866_w_();
            else refreshOnReturn = active == null;
        } else if (button.field_146127_k >= 10 && button.field_146127_k < 14) {
            // Ids 10 to 13 map to fixtures 0 to 3, and changing tab clears an earlier failure.
            fixture = button.field_146127_k - 10;
            practiceFailed = false;
            func_73866_w_();
        }
    }

    @Override protected void func_73869_a(char c, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) this.field_146297_k.func_147108_a(parent);
        else super.func_73869_a(c, key);
    }

    @Override public boolean func_73868_f() {
        // True only when an active run exists and its bridge is finished.
        return active != null && ReplayPractice.bridgeFinished(active);
    }

    /**
     * Draws a 430 x 280 window. The six outcome rows run from y + 106 to y + 181, above the
     * recommendation line at y + 205.
     */
    @Override public void func_73863_a(int mx, int my, float partialTicks) {
        int x = this.field_146294_l / 2 - 215, y = this.field_146295_m / 2 - 140;
        Theme.backdrop(this.field_146294_l, this.field_146295_m, 0xAA05070D);
        Theme.window(x, y, 430, 280, 12, 245);
        Theme.title(tr("Brücken-Verlauf", "Bridge history"), x + 16, y + 13, 1.3F);
        if (stats == null) {
            line(history == null ? tr("Verlauf wird geladen …",
                    "Loading history …") : tr("Der Verlauf konnte nicht gelesen werden.",
                    "The history could not be read."), x + 16, y + 78);
        } else {
            String name = (Lang.english() ? FIXTURE_EN : FIXTURE_DE)[fixture];
            line(name + " · " + stats.retained + tr(" gewertete Versuche im Verlauf",
                    " rated attempts in history"), x + 16, y + 66);
            line(tr("Ausgang", "Outcome"), x + 16, y + 87);
            line(tr("Früher", "Earlier"), x + 258, y + 87);
            line(tr("Zuletzt", "Recent"), x + 340, y + 87);
            int rowY = y + 106;
            for (BridgeCheck.Reason reason : ROWS) {
                line(rowLabel(reason), x + 16, rowY);
                // Earlier and recent counts have separate sample sizes; the recent column is drawn
                // in the accent colour.
                line(rate(stats.earlier(reason), stats.earlierSize), x + 258, rowY);
                Render.text(rate(stats.recent(reason), stats.recentSize), x + 340, rowY, Theme.accent(), false);
                rowY += 15;
            }
            BridgeCheckHistory.Recommendation suggestion = stats.recommendation;
            if (suggestion != null) {
                line(tr("Häufigster Fehler  ", "Most frequent mistake  ") + rowLabel(suggestion.reason)
                        + " · " + suggestion.count + "/" + suggestion.sample, x + 16, y + 205);
                if (practiceFailed) {
                    line(tr("Die gespeicherte Stelle konnte nicht geladen werden.",
                            "The saved spot could not be loaded."), x + 16, y + 224);
                } else if (!suggestion.canPractise()) {
                    line(tr("Für diesen Fehler ist noch keine Stelle gespeichert.",
                            "There is no saved spot for this mistake yet."), x + 16, y + 224);
                }
            } else if (stats.retained == 0) {
                line(tr("Der Verlauf beginnt mit dem ersten gewerteten Versuch.",
                        "History starts with the first rated attempt."), x + 16, y + 205);
            } else {
                line(tr("Keine Fehler in den jüngsten Versuchen.",
                        "No mistakes in the latest attempts."), x + 16, y + 205);
            }
            // These conditions exclude both messages above, so at most one line is drawn at y +
            // 224.
            if (suggestion != null && suggestion.canPractise() && !practiceFailed
                    && suggestion.progress.attempts > 0) {
                line(tr("Übung gesamt · ", "Practice total · ")
                        + BridgeCheckScreen.practiceCounts(suggestion.progress), x + 16, y + 224);
            } else if (stats.earlierSize == 0 && !practiceFailed
                    && (suggestion == null || suggestion.canPractise())) {
                line(tr("Vergleich ab vier Versuchen auf derselben Brücke.",
                        "Comparison starts after four attempts on this bridge."), x + 16, y + 224);
            }
        }
        super.func_73863_a(mx, my, partialTicks);
    }

    /**
     * Three outcomes get history-specific wording; all others use the reason's own label.
     */
    private static String rowLabel(BridgeCheck.Reason reason) {
        switch (reason) {
        case HIT_VOID:
            return tr("Sturz nach Bot-Treffer", "Void fall after a bot hit");
        case VOID:
            return tr("Übrige Stürze ins Leere", "Other void falls");
        case FALL:
            return tr("Fallschaden", "Fall damage");
        default:
            return reason.label();
        }
    }

    /**
     * An empty sample shows a dash instead of a count, so 2 of 5 shows "2/5" and size 0 shows "—".
     */
    private static String rate(int count, int size) {
        return size == 0 ? "—" : count + "/" + size;
    }

    /**
     * Unlike the check screen, x already includes the margin and the text is not trimmed.
     */
    private static void line(String text, int x, int y) {
        Render.text(text, x, y, 0xFFB3BFD1, false);
    }
}
