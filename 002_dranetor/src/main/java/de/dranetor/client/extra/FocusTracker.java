/*
 * Tracks a 0–100 focus score for the local player during Bedwars and posts break hints when it or
 * related patterns look bad. Chat events detect own deaths and lower the score, while a
 * once-per-20-ticks tick handler adds slow recovery, detects round ends through world changes,
 * scores new coach fight reports and checks the session length. Every hint type has its own
 * timestamp and a shared five-minute cooldown, and all hints go through hint(), which writes to
 * chat if enabled and flashes the HUD.
 */
package de.dranetor.client.extra;

import de.dranetor.client.coach.fight.CoachHistory;
import de.dranetor.client.coach.fight.Report;
import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.module.FocusModule;
import de.dranetor.client.stats.util.Chat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.World;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class FocusTracker {

	private static final FocusTracker INSTANCE = new FocusTracker();
	/**
	 * Five minutes, 300000 ms, between two hints of the same kind.
	 */
	private static final long HINT_COOLDOWN = 5 * 60_000L;
	private static final String[] DEATH_TIPS = new String[] {
			"Nach dem Respawn erst Rüstung, Schwert und Blöcke holen – nicht direkt zurückrennen.",
			"Mit Mitspielern zusammen angreifen statt allein.",
			"Kurz durchatmen: Ruhig spielen gewinnt mehr Kämpfe als hektisch klicken.",
			"Auf Brücken vorsichtiger sein – viele Tode kommen durch Knockback ins Void." };

	/**
	 * Kept within 0–100 by change(); focus() rounds it for display.
	 */
	private float focus = 100f;
	/**
	 * Death timestamps, oldest first; onDeath trims entries older than the configured window.
	 */
	private final Deque<Long> deaths = new ArrayDeque<Long>();
	private int lossStreak;
	private boolean finalDeathThisRound;
	private boolean wasInGame;
	private World lastWorld;
	private long sessionStart = System.currentTimeMillis();
	private long lastSessionHint, lastDeathHint, lastFocusHint, lastStreakHint, lastTrendHint;
	/**
	 * Starts at construction, so fight reports already stored at startup never affect the score.
	 */
	private long lastSeenReport = System.currentTimeMillis();
	private int tick, tipIndex;

	private FocusTracker() {
	}

	public static FocusTracker get() {
		return INSTANCE;
	}

	public int focus() {
		return Math.round(focus);
	}

	public int lossStreak() {
		return lossStreak;
	}

	public long sessionMinutes() {
		return (System.currentTimeMillis() - sessionStart) / 60_000L;
	}

	/**
	 * lastSessionHint goes back to 0 so the first session reminder can fire once the new session
	 * reaches the configured length.
	 */
	public void resetSession() {
		focus = 100f;
		deaths.clear();
		lossStreak = 0;
		sessionStart = System.currentTimeMillis();
		lastSessionHint = 0;
	}

	private void change(float delta) {
		// Clamps the result, so 95 + 8 gives 100 and 3 - 8 gives 0.
		focus = Math.max(0f, Math.min(100f, focus + delta));
	}

	@SubscribeEvent
	public void onChat(ClientChatReceivedEvent event) {
		try {
			if (!FocusModule.ENABLED.on() || event.type == 2 || event.message == null)
				return;
			Minecraft mc = Minecraft.func_71410_x();
			if (mc.field_71439_g == null || !Bedwars.inGame(mc))
				return;
			String line = EnumChatFormatting.func_110646_a(event.message.func_150260_c());
			// A death message that contains a colon is dropped as well.
			if (line == null || line.contains(":"))
				return; // Spielerchat ignorieren

			line = line.trim();
			String me = mc.field_71439_g.func_70005_c_();
			// The name must be followed by a space, so only lines about the local player count.
			if (!line.startsWith(me + " "))
				return;
			String rest = line.substring(me.length()).toLowerCase(Locale.ROOT);
			// A keyword match decides what counts as a death; disconnect and reconnect lines are
			// excluded even when they contain one.
			boolean death = rest.contains(" by ") || rest.contains("void") || rest.contains("died") || rest.contains("fell");
			if (!death || rest.contains("disconnected") || rest.contains("reconnected"))
				return;
			// The check runs on the original-case line, because rest was lowercased.
			onDeath(line.contains("FINAL KILL"));
		} catch (Throwable t) {
			BwLog.LOG.error("Fehler im Fokus-Wächter", t);
		}
	}

	private void onDeath(boolean finalDeath) {
		long now = System.currentTimeMillis();
		// Read before adding, so prev is the previous death and not this one.
		Long prev = deaths.peekLast();
		deaths.addLast(now);
		// From 100, one death gives 92, a second within 60 s gives 92 - 8 - 6 = 78, and a final
		// death takes 6 more.
		change(-8f);
		if (prev != null && now - prev < 60_000L)
			change(-6f); // tilt-artig
		if (finalDeath) {
			change(-6f);
			finalDeathThisRound = true;
		}

		// DEATH_WINDOW is in minutes, so 10 becomes 600000 ms; pruning runs after adding, so the
		// current death counts.
		long window = (long) (FocusModule.DEATH_WINDOW.value() * 60_000);
		while (!deaths.isEmpty() && now - deaths.peekFirst() > window)
			deaths.pollFirst();
		if (deaths.size() >= (int) FocusModule.DEATH_COUNT.value() && now - lastDeathHint > HINT_COOLDOWN) {
			lastDeathHint = now;
			// tipIndex keeps rising, so the four tips rotate in order.
			hint("Du bist " + deaths.size() + "x in " + Math.round(FocusModule.DEATH_WINDOW.value()) + " min gestorben.",
					DEATH_TIPS[tipIndex++ % DEATH_TIPS.length]);
		}
	}

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END || (++tick % 20) != 0)
			return; // ~1 Hz
		try {
			Minecraft mc = Minecraft.func_71410_x();
			if (mc.field_71441_e == null || !FocusModule.ENABLED.on())
				return;
			long now = System.currentTimeMillis();
			// About 60 passes a minute at 20 ticks per second, which is roughly 3 points of
			// recovery per minute.
			change(0.05f); // langsame Erholung zu 100%

			// Rundenwechsel erkennen (neue Welt / zurück aus dem Spiel)
			if (mc.field_71441_e != lastWorld) {
				lastWorld = mc.field_71441_e;
				// A round ends only if the previous world was seen in game, so switching between
				// lobbies leaves the streak alone; both flags are cleared for the next round.
				if (wasInGame)
					onRoundEnd(now);
				wasInGame = false;
				finalDeathThisRound = false;
			}
			if (Bedwars.inGame(mc))
				wasInGame = true;

			checkFights(now);

			if (focus < FocusModule.WARN_BELOW.value() && now - lastFocusHint > HINT_COOLDOWN) {
				lastFocusHint = now;
				hint("Dein Fokus ist niedrig (" + focus() + "%).",
						"Eine kurze Pause (2–5 min) hilft oft mehr als die nächste Runde direkt hinterher.");
			}
			double every = FocusModule.SESSION_REMINDER.value();
			// every is in minutes: with 30, the first hint comes at 30 minutes, then again 30
			// minutes after each hint.
			if (every > 0 && sessionMinutes() >= every && now - lastSessionHint > every * 60_000L) {
				lastSessionHint = now;
				hint("Du spielst seit " + sessionMinutes() + " min.", "Kurz aufstehen, trinken, Augen entspannen.");
			}
		} catch (Throwable t) {
			BwLog.LOG.error("Fehler im Fokus-Wächter", t);
		}
	}

	private void onRoundEnd(long now) {
		// A final death in the round counts as being out: streak +1 and -10 focus; otherwise the
		// streak resets and focus gains 8.
		if (finalDeathThisRound) {
			lossStreak++;
			change(-10f);
		} else {
			lossStreak = 0;
			change(8f);
		}
		if (lossStreak >= (int) FocusModule.LOSS_STREAK.value() && now - lastStreakHint > HINT_COOLDOWN) {
			lastStreakHint = now;
			hint(lossStreak + " Runden hintereinander ausgeschieden.",
					"Das passiert jedem. Eine Pause oder ein Modus-Wechsel (z.B. Solo statt 4v4) bricht die Serie oft.");
		}
	}

	private void checkFights(long now) {
		List<Report> all = CoachHistory.get().all();
		long newest = lastSeenReport;
		for (Report r : all) {
			// Stops at the first report already scored, so the list must be newest first.
			if (r.time <= lastSeenReport)
				break;
			int g = r.grade;
			// Grade 0 gives +4, 1 gives +2, 3 gives -3, 4 gives -6, any other value 0.
			change(g == 0 ? 4f : g == 1 ? 2f : g == 3 ? -3f : g == 4 ? -6f : 0f);
			newest = Math.max(newest, r.time);
		}
		lastSeenReport = newest;

		// Tilt-Muster: letzte 4 Kämpfe deutlich schwächer als die 4 davor
		if (all.size() >= 8 && now - lastTrendHint > HINT_COOLDOWN) {
			double recent = 0, before = 0;
			for (int i = 0; i < 4; i++) {
				recent += all.get(i).points;
				before += all.get(i + 4).points;
			}
			// Example: recent sum 160 (average 40) and previous sum 240 (average 60) triggers the
			// hint.
			if (recent / 4 < 45 && before / 4 >= 55) {
				lastTrendHint = now;
				hint("Deine letzten Kämpfe waren deutlich schlechter als davor.",
						"Typisches Tilt-Zeichen. Vorsichtiger spielen, weniger 1-gegen-2-Kämpfe annehmen.");
			}
		}
	}

	private void hint(String what, String advice) {
		if (FocusModule.CHAT.on())
			Chat.send("§d[Fokus] §f" + what + " §7" + advice);
		FocusHud.flash();
	}
}
