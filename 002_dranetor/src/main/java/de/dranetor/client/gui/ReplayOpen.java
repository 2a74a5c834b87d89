package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.EchtReplay;
import de.dranetor.client.module.general.EchtReplayControl;
import de.dranetor.client.module.general.EchtReplayPlayer;
import de.dranetor.client.module.general.JarvisReview;
import de.dranetor.client.module.general.RoundTurn;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Opens round replays: the real round replay in its own world, guarded
 *  by a confirmation when it would disconnect the user. Falls back to
 *  the 3D blueprint viewer only when no real replay exists. */
public final class ReplayOpen {
	/** Replay view modes passed to {@code open}. */
	public static final int PLAIN = 0, CINE = 1, FILM = 2;

	private ReplayOpen() {
	}

	private static String tr(String de, String en) {
		return Lang.english() ? en : de;
	}

	/** Computes the round's turning point and hands it to the replay
	 *  player. */
	private static void turn(de.dranetor.client.module.general.AiCoach.RoundLog r, EchtReplay.Info i) {
		// Analysis failures are only logged, so a broken turning point never stops the replay from
		// opening.
		try {
			EchtReplayPlayer.setNextTurn(RoundTurn.analyse(r, new Replay3DScreen(null, r).data()),
					r.startMillis() - i.start);
		} catch (RuntimeException ex) {
			de.dranetor.client.core.BwLog.LOG.warn("Wendepunkt nicht berechnet: " + ex);
		}
	}

	/** Returns the real replay for the round, or null when there is none. */
	public static EchtReplay.Info real(de.dranetor.client.module.general.AiCoach.RoundLog r) {
		return r == null ? null : EchtReplay.forRound(r.startMillis());
	}

	/** Opens a single round. Blueprint only when no real replay exists;
	 *  the real replay is otherwise the primary way. */
	public static void open(GuiScreen parent, de.dranetor.client.module.general.AiCoach.RoundLog r) {
		// A seconds value of -1 means from the start, with plain mode and no follow target.
		open(parent, r, -1f, PLAIN, null);
	}

	/** Opens a round at {@code sec} seconds into the round (negative: from
	 *  the start), with a view mode and an optional follow target. */
	public static void open(GuiScreen parent, de.dranetor.client.module.general.AiCoach.RoundLog r, float sec, int mode,
			String follow) {
		Minecraft mc = Minecraft.func_71410_x();
		EchtReplay.Info i = real(r);
		if (i == null) {
			// No real replay: round-local 3D blueprint.
			mc.func_147108_a(sec < 0 ? new Replay3DScreen(parent, r) : Replay3DScreen.at(parent, r, sec));
			return;
		}
		// Seek offset into the recording, not the round: round start plus sec, minus recording
		// start. With a recording start of 10000, a round start of 25000 and sec 3, this gives
		// 25000 + 3000 - 10000 = 18000 ms. It is clamped at 0, and a negative sec seeks to 0, the
		// start of the recording.
		final long ms = sec < 0 ? 0 : Math.max(0, r.startMillis() + (long) (sec * 1000) - i.start);
		Runnable go = () -> {
			mc.func_147108_a(null);
			turn(r, i); // compute the turning point before the replay runs
			EchtReplayControl.start(i, ms, mode, follow);
		};
		// The prompt appears only when field_71441_e is set and func_71356_B is false. Otherwise
		// go runs at once with no confirmation.
		if (mc.field_71441_e != null && !mc.func_71356_B())
			mc.func_147108_a(new Confirm(parent, r, sec, go));
		else
			go.run();
	}

	/** Review tour: the round's deaths replayed back to back. */
	public static void review(GuiScreen parent, de.dranetor.client.module.general.AiCoach.RoundLog r) {
		Minecraft mc = Minecraft.func_71410_x();
		EchtReplay.Info i = real(r);
		if (i == null) {
			// Ohne Echt-Replay: Blueprint mit Tod-Tour öffnen.
			mc.func_147108_a(Replay3DScreen.withReview(parent, r));
			return;
		}
		// A parentless Replay3DScreen is built here only to obtain the round data for the stop
		// list.
		java.util.List<JarvisReview.Stop> stops = JarvisReview.build(r,
				new Replay3DScreen(null, r).data());
		// With no stops, the tour is never started. The user gets a notice and the plain replay
		// instead.
		if (stops.isEmpty()) {
			ToastHud.notice(tr("Keine Tode in dieser Runde – stark!", "No deaths this round – well played!"),
					0xFF4ADE80);
			open(parent, r);
			return;
		}
		JarvisReview.enrich(stops);
		// The death tour always starts at the first stop, using the review variant.
		tour(parent, r, i, stops, 0, false);
	}

	/** Replays the given key moments in the real replay world, starting
	 *  at {@code idx}. */
	public static void moments(GuiScreen parent, de.dranetor.client.module.general.AiCoach.RoundLog r,
			java.util.List<JarvisReview.Stop> stops, int idx) {
		Minecraft mc = Minecraft.func_71410_x();
		EchtReplay.Info i = real(r);
		if (i == null) {
			mc.func_147108_a(Replay3DScreen.moments(parent, r, stops, idx));
			return;
		}
		tour(parent, r, i, stops, idx, true);
	}

	/** Starts the real-replay tour through stops; {@code moments} selects
	 *  the key-moment variant of the tour. */
	private static void tour(GuiScreen parent, de.dranetor.client.module.general.AiCoach.RoundLog r, EchtReplay.Info i,
			java.util.List<JarvisReview.Stop> stops, int idx, boolean moments) {
		Minecraft mc = Minecraft.func_71410_x();
		// Unlike the seek in open, this offset is not clamped, so it is negative when the round
		// began before the recording.
		long offset = r.startMillis() - i.start;
		Runnable go = () -> {
			mc.func_147108_a(null);
			turn(r, i);
			EchtReplayPlayer.startTour(i, stops, idx, moments, offset);
		};
		if (mc.field_71441_e != null && !mc.func_71356_B())
			mc.func_147108_a(new Confirm(parent, r, -1f, go));
		else
			go.run();
	}

	/** Asks before leaving the server, then runs {@code go}. */
	public static void leaveServer(GuiScreen parent, Runnable go) {
		leaveServer(parent, go, null);
	}

	/** Leave-server confirm for an arbitrary action (Training etc.), with a
	 *  custom title instead of "Real replay". */
	public static void leaveServer(GuiScreen parent, Runnable go, String trainingTitle) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71441_e != null && !mc.func_71356_B())
			mc.func_147108_a(new Confirm(parent, null, -1f, go, trainingTitle));
		else
			go.run();
	}

	/** Confirm: the real replay replaces the current world (server). */
	static final class Confirm extends GuiScreen {
		private final GuiScreen parent;
		private final de.dranetor.client.module.general.AiCoach.RoundLog round;
		private final float sec;
		private final Runnable go;
		private final String trainingTitle;

		Confirm(GuiScreen parent, de.dranetor.client.module.general.AiCoach.RoundLog round, float sec, Runnable go) {
			this(parent, round, sec, go, null);
		}

		Confirm(GuiScreen parent, de.dranetor.client.module.general.AiCoach.RoundLog round, float sec, Runnable go,
				String trainingTitle) {
			this.parent = parent;
			this.trainingTitle = trainingTitle;
			this.round = round;
			this.sec = sec;
			this.go = go;
		}

		@Override
		public void func_73866_w_() {
			field_146292_n.clear();
			int cx = field_146294_l / 2, y = field_146295_m / 2 + 4;
			field_146292_n.add(new RoundButton(1, cx - 150, y, 300, 20, "\u00a7c\u25CF \u00a7f"
					+ (trainingTitle == null ? tr("Echtes Replay ansehen (Server verlassen)",
							"Watch real replay (leave server)")
							: tr("Training starten (Server verlassen)", "Start training (leave server)"))));
			// The 3D-view button needs a round, so leaveServer confirms (round null) show only a
			// full-width cancel.
			if (round != null) {
				field_146292_n.add(new RoundButton(2, cx - 150, y + 24, 148, 20,
						"\u00a7b" + tr("3D-Ansicht hier", "3D view here")));
				field_146292_n.add(new RoundButton(0, cx + 2, y + 24, 148, 20, tr("Abbrechen", "Cancel")));
			} else {
				field_146292_n.add(new RoundButton(0, cx - 150, y + 24, 300, 20,
						tr("Abbrechen (hier bleiben)", "Cancel (stay here)")));
			}
		}

		@Override
		protected void func_146284_a(GuiButton b) {
			// Button 1 runs the action. Button 2 opens the blueprint at the same sec. Any other
			// id, including cancel (0), returns to parent.
			if (b.field_146127_k == 1)
				go.run();
			else if (b.field_146127_k == 2 && round != null)
				field_146297_k.func_147108_a(sec < 0 ? new Replay3DScreen(parent, round) : Replay3DScreen.at(parent, round, sec));
			else
				field_146297_k.func_147108_a(parent);
		}

		@Override
		public void func_73863_a(int mx, int my, float pt) {
			// The 112-high panel spans height/2 - 52 to height/2 + 60, which encloses both button
			// rows at height/2 + 4 and height/2 + 28.
			int cx = field_146294_l / 2, top = field_146295_m / 2 - 52;
			Theme.backdrop(field_146294_l, field_146295_m, 0xA005070D);
			Render.shadow(cx - 165, top, 330, 112, 12, 16, 120);
			Render.rounded(cx - 165, top, 330, 112, 12, Render.withAlpha(Theme.bg(), 245));
			Render.text("\u00a7f\u00a7l" + (trainingTitle == null ? tr("Echtes Replay", "Real replay") : trainingTitle),
					cx - 150, top + 12, 0xFFFFFFFF, false);
			Render.text("\u00a77" + (trainingTitle == null ? tr("Läuft in einer eigenen Welt – 1:1 wie im Spiel.",
					"Runs in its own world – 1:1 like in game.")
					: tr("Das Training öffnet eine lokale Welt.", "Training opens a local world.")), cx - 150, top + 26,
					0xFFFFFFFF, false);
			Render.text(
					"\u00a77" + tr("Dafür verlässt du den Server.", "You will leave the server for it."), cx - 150,
					top + 37, 0xFFFFFFFF, false);
			super.func_73863_a(mx, my, pt);
		}

		@Override
		protected void func_73869_a(char c, int key) throws IOException {
			// Only key code 1 returns to parent. Every other key is ignored because super is not
			// called.
			if (key == 1)
				field_146297_k.func_147108_a(parent);
		}
	}
}
