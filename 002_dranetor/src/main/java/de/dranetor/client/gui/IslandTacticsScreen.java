/*
 * Draws a centred panel for one island tactics practice run. Before or during play it shows the
 * status, the mode's instruction and rules; once the run is finished it shows the result and
 * per-mode statistics. Init computes the panel bounds into x, y, w and h, which both text helpers
 * and the render pass reuse. Buttons and Escape drive ReplayPractice: resume, retry or go back.
 * The tick re-runs init when the finished state changes, so the first button appears or is
 * relabelled as the run ends.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.IslandTactics;
import de.dranetor.client.module.general.ReplayPractice;
import de.dranetor.client.module.general.ReplayPracticeReview;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

public final class IslandTacticsScreen extends GuiScreen {
	private final IslandTactics run;
	/**
	 * Snapshot of ReplayPractice.finished() from the last init; the tick compares against it to
	 * detect the change.
	 */
	private boolean wasFinished;
	private int x, y, w, h;

	public IslandTacticsScreen(IslandTactics run) { this.run = run; }
	private static String tr(String german, String en) { return Lang.english() ? en : german; }

	@Override public void func_73866_w_() {
		// Width is capped at 440 with an 8px margin per side, e.g. a 300px screen gives w=284 and
		// x=8. CHAIN needs the taller panel for its six stage rows.
		w = Math.min(440, field_146294_l - 16);
		h = run.mode == IslandTactics.Mode.CHAIN ? 252 : 204;
		x = (field_146294_l - w) / 2; y = (field_146295_m - h) / 2;
		wasFinished = ReplayPractice.finished();
		field_146292_n.clear();
		// The left button exists only while playing or finished; otherwise only the back button on
		// the right half is shown.
		if (wasFinished || ReplayPractice.playing())
			field_146292_n.add(new RoundButton(1, x + 14, y + h - 34, (w - 32) / 2, 20, wasFinished ? tr("Erneut spielen", "Play again") : tr("Weiterspielen", "Continue")));
		// Both buttons are (w-32)/2 wide: with w=440 that is 204, at x+14 and x+222, leaving 14px
		// at each edge.
		field_146292_n.add(new RoundButton(2, x + w / 2 + 2, y + h - 34, (w - 32) / 2, 20, run.parent == null ? tr("Zur Trainingsinsel", "Back to island") : tr("Trainingslager", "Training camp")));
	}

	@Override protected void func_146284_a(GuiButton b) {
		// The action is chosen by the state at click time, not by the label shown, so a stale
		// button still does the right thing.
		if (b.field_146127_k == 2) ReplayPractice.back();
		else if (ReplayPractice.finished()) ReplayPractice.retry();
		else if (ReplayPractice.playing()) field_146297_k.func_147108_a(null);
	}

	// Rebuild the buttons once the practice run finishes
	@Override public void func_73876_c() { if (wasFinished != ReplayPractice.finished()) this.func_73866_w_(); }
	/**
	 * Returns true only while a practice is playing or finished.
	 */
	@Override public boolean func_73868_f() { return ReplayPractice.playing() || ReplayPractice.finished(); }
	// Key code 1 is Escape: resume a running practice, otherwise leave it
	@Override protected void func_73869_a(char c, int key) throws IOException { if (key != 1) super.func_73869_a(c, key); else if (ReplayPractice.playing()) field_146297_k.func_147108_a(null); else ReplayPractice.back(); }
	/**
	 * Trims to the panel width minus the 14px side margins, so long text never overflows the
	 * window.
	 */
	private void line(String s, int cy) {
		Render.text(Render.trim(s, w - 28), x + 14, y + cy, 0xFFB3BFD1, false);
	}

	/**
	 * Each wrapped row is 14px lower; callers must leave enough space before the next fixed row.
	 */
	private void wrapped(String s, int cy) {
		for (String line : Render.wrap(s, w - 28)) {
			line(line, cy);
			cy += 14;
		}
	}

	@Override public void func_73863_a(int mx, int my, float pt) {
		Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D); Theme.window(x, y, w, h, 12, 245);
		Theme.title(run.mode.title(), x + 14, y + 14, 1.2F);
		// A result is read only once finished; null selects the pre-run view.
		IslandTactics.Result r = ReplayPractice.finished() ? run.result() : null;
		if (r == null) {
			line(!ReplayPractice.active() ? tr("Lokales Taktiktraining", "Local tactics practice") : ReplayPractice.playing() ? tr("Übung pausiert", "Practice paused") : ReplayPractice.status(), 42);
			wrapped(run.mode.instruction(), 66);
			line(run.mode.seconds + tr(" Sekunden · Ein Leben · R: auswerten", " seconds · One life · R: review"), 110);
			if (run.mode == IslandTactics.Mode.CHAIN) {
				line(tr("Block-in: drei eigene Seitenblöcke und ein Dach.", "Block-in: three placed side blocks and a roof."), 138);
				line(tr("Deckung am Bett erst danach mit der Schere öffnen.", "Then open the bed cover using your shears."), 156);
			}
		} else {
			// Any end other than WIN, SURVIVED or MANUAL is shown as lost.
			String result = r.end == ReplayPracticeReview.End.WIN ? tr("Ziel geschafft", "Objective completed") : r.end == ReplayPracticeReview.End.SURVIVED ? tr("Zeit abgelaufen", "Time expired") : r.end == ReplayPracticeReview.End.MANUAL ? tr("Versuch beendet", "Attempt ended") : tr("Versuch verloren", "Attempt lost");
			line(result + " · " + String.format(Locale.ROOT, "%.1f s", r.seconds), 42);
			line(tr("Treffer ", "Hits ") + r.hits + tr(" · Kassiert ", " · Taken ") + r.taken + tr(" · Blöcke ", " · Blocks ") + r.blocks, 63);
			if (run.mode == IslandTactics.Mode.CHAIN) {
				// Six stage rows, 19px apart, from y+86 to y+181, stay above the buttons at y+218
				// in the 252px panel.
				for (int i = 0; i < 6; i++) line(IslandTactics.stageName(i) + "  " + r.stageTime(i), 86 + i * 19);
			} else if (run.mode == IslandTactics.Mode.TRADE) {
				line(tr("Eigenes Bett: ", "Your bed: ") + (r.homeIntact ? tr("gerettet", "saved") : tr("verloren", "lost")), 89);
				line(tr("Gegnerbett: ", "Enemy bed: ") + (r.enemyIntact ? tr("steht noch", "intact") : tr("zerstört", "broken")), 108);
				line(tr("Wiederhole und probiere die andere Entscheidung.", "Retry and try the other decision."), 133);
			} else if (run.mode == IslandTactics.Mode.READ) {
				line(tr("Treffer im Angriff/Rückzug: ", "Hits during attack/retreat: ") + r.timingHits, 89);
				line(tr("Bei einer Finte über die Mitte verfolgt: ", "Chased past mid during a feint: ") + r.feintChases, 108);
				line(tr("Bei Finten Deckung halten, bei echtem Rückzug nachsetzen.", "Hold cover during feints; follow a committed retreat."), 133);
			} else if (run.mode == IslandTactics.Mode.FIREBALL) {
				line(tr("Abgefeuerte Feuerbälle: ", "Fireballs launched: ") + r.shots, 89);
				line(tr("Abwehren, ausweichen oder nach dem Treffer retten.", "Deflect, dodge or recover after impact."), 114);
			} else wrapped(run.mode.instruction(), 89);
		}
		// The superclass draws the buttons last, so they sit on top of the panel.
		super.func_73863_a(mx, my, pt);
	}
}
