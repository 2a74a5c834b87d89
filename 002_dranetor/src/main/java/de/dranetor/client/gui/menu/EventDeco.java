package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.GameEventScreen;
import de.dranetor.client.module.general.GameEvents;
import de.dranetor.client.module.general.GameEventsModule;

import java.util.Random;

import net.minecraft.client.Minecraft;

/**
 * Saisondeko fuer das aktive {@link GameEvents}-Event: Schneekristall am Logo, Schneefall, Feuerwerk und Event-Band.
 * Greift nur, wenn {@link GameEventsModule#DECO} aktiv ist.
 */
final class EventDeco {

	private static final int FLAKES = 46;
	/** deterministisch: {x, phase, speed, size, drift} */
	private static final float[][] FLAKE = new float[FLAKES][];

	static {
		// The fixed seed gives the same flake layout on every start, so the snowfall depends only
		// on the time t.
		Random r = new Random(1512L);
		for (int i = 0; i < FLAKES; i++)
			FLAKE[i] = new float[]{r.nextFloat(), r.nextFloat(), 10f + r.nextFloat() * 12f,
					1.4f + r.nextFloat() * 2.6f, 6f + r.nextFloat() * 18f};
	}

	private EventDeco() {
	}

	/** Aktives Event nur dann, wenn die Deko-Option eingeschaltet ist. */
	static GameEvents.Def ev() {
		GameEvents.Def d = GameEvents.current();
		// Null means no event or deco off; every drawing method returns early on null.
		return d != null && GameEventsModule.DECO.on() ? d : null;
	}

	private static void open() {
		Minecraft mc = Minecraft.func_71410_x();
		GameEvents.Def d = GameEvents.current();
		if (d != null) mc.func_147108_a(new GameEventScreen(mc.field_71462_r, d));
	}

	/** Schneekristall mit {@code r} als Halbspannweite. */
	static void flake(float cx, float cy, float r, int c) {
		for (int k = 0; k < 3; k++) {
			// Each ellipse reaches both sides of the centre, so three bars give six arms.
			float rot = (float) (k * Math.PI / 3.0);
			StartLayouts.ellipseFill(cx, cy, r, r * 0.16f, rot, c); // schlanke Balken, 60-Grad-versetzt
		}
		Gfx.circle(cx, cy, r * 0.28f, c);
	}

	/**
	 * Kleiner Kristall an der unteren rechten Ecke des Logos, nur beim Schnee-Event. Klick oeffnet die Eventansicht,
	 * Hover zeigt den Event-Text als Tooltip.
	 */
	static void logo(float lx, float ly, float size, HalloweenDeco.ModMenuTip tip) {
		GameEvents.Def d = ev();
		if (d == null || !"snow".equals(d.deco())) return;
		float r = size * 0.24f;
		// The centre sits 0.3r inside the logo's bottom-right corner, so the crystal overlaps the
		// logo edge.
		float cx = lx + size - r * 0.30f, cy = ly + size - r * 0.30f;
		Gfx.circle(cx, cy, r * 1.25f, MenuTheme.bg0); // Hintergrundscheibe hebt den Kristall vom Logo ab
		flake(cx, cy, r, 0xFFE0F2FE);
		Ui.Hit h = Ui.hit(cx - r * 1.2f, cy - r * 1.2f, r * 2.4f, r * 2.4f, EventDeco::open);
		h.tooltip = GameEvents.banner(d);
		if (Ui.over(cx - r * 1.2f, cy - r * 1.2f, r * 2.4f, r * 2.4f)) tip.tip(h.tooltip);
	}

	/** Schneefall oder Feuerwerk auf der Menu-Flaeche. Ohne Animationen steht der Schnee still, Feuerwerk entfaellt. */
	static void background(float x, float y, float w, float h, boolean anim) {
		GameEvents.Def d = ev();
		if (d == null) return;
		// The one-hour modulo keeps t below 3600, so float precision holds. Without animation, a
		// fixed t=4 freezes the snow in one pose.
		float t = anim ? (System.currentTimeMillis() % 3_600_000L) / 1000f : 4f;
		if ("snow".equals(d.deco()))
			for (float[] f : FLAKE) {
				// Fall progress runs from 0 to 1. f[2] is the seconds per fall (10 to 22) and f[1]
				// staggers the start. Example: t=5, f[2]=10, f[1]=0.2 gives 0.7.
				float p = (t / f[2] + f[1]) % 1f;
				float fx = x + f[0] * w + (float) Math.sin(t * 0.7f + f[1] * 9f) * f[4];
				// Spans h+20, so flakes start 10 px above and leave 10 px below the area instead
				// of popping in at the edges.
				float fy = y - 10 + p * (h + 20);
				Gfx.circle(fx, fy, f[3], MenuTheme.alpha(0xFFFFFFFF, 150));
			}
		if (GameEvents.fireworks(d) && anim) fireworks(x, y, w, h, t);
	}

	/** Sich ausbreitende, verblassende Funkenringe. */
	private static void fireworks(float x, float y, float w, float h, float t) {
		int[] col = {0xFFFDE047, 0xFF7DD3FC, 0xFFF472B6, 0xFF86EFAC, 0xFFFB923C};
		for (int i = 0; i < 6; i++) { //  6 Salven, je Salve seed-stabil -> kein Flackern
			float period = 2.2f + i * 0.37f;
			// Each salvo has its own period (2.2 s to 4.05 s) plus a 0.9 s offset, so bursts do
			// not fire together.
			float ph = ((t + i * 0.9f) % period) / period;
			// The seed changes only when this salvo starts a new cycle, so position and colour
			// stay fixed for a whole burst.
			Random r = new Random((long) ((t + i * 0.9f) / period) * 31 + i);
			float cx = x + w * (0.15f + r.nextFloat() * 0.7f), cy = y + h * (0.15f + r.nextFloat() * 0.35f);
			int c = col[r.nextInt(col.length)];
			// The ring grows from 18 to 88 px and fades from 230 to 0 over one period. ph*ph*18
			// adds an accelerating drop.
			float rad = 18 + ph * 70, alpha = 230 * (1 - ph);
			for (int k = 0; k < 14; k++) {
				double a = k * Math.PI * 2 / 14;
				Gfx.circle(cx + (float) Math.cos(a) * rad, cy + (float) Math.sin(a) * rad + ph * ph * 18, 2.2f,
						MenuTheme.alpha(c, (int) alpha));
			}
		}
	}

	/**
	 * Schlankes Event-Band oben im Menue: Countdown oder Eventtitel, darunter Punkte, Stufe und Tagesaufgabe.
	 * Klick oeffnet die volle Eventansicht, Hover zeigt den Untertitel.
	 *
	 * @return Belegte Hoehe inkl. Abstand, oder 0 ohne aktives Event.
	 */
	static float banner(float x, float y, float w, HalloweenDeco.ModMenuTip tip) {
		GameEvents.Def d = ev();
		if (d == null) return 0;
		float hh = 46;
		boolean hov = Ui.over(x, y, w, hh);
		Gfx.rect(x, y, w, hh, 14 * Design.round(), MenuTheme.mix(d.color2, d.color, hov ? 0.45f : 0.3f),
				MenuTheme.mix(d.color2, 0xFF000000, 0.35f), 2);
		flake(x + 26, y + hh / 2f, 12, 0xFFFFFFFF);
		long cd = GameEvents.countdownSeconds(d);
		String head = cd >= 0
				? (GameEvents.fireworks(d) ? Lang.tr("Frohes neues Jahr!", "Happy New Year!")
				: d.countdownName() + " " + Lang.tr("in ", "in ") + String.format("%02d:%02d", cd / 60, cd % 60))
				: GameEvents.banner(d);
		UiFont.draw(head, x + 50, y + 7, 16, true, 0xFFFFFFFF);
		GameEvents.Task task = GameEvents.task(d);
		String sub = d.pts(GameEvents.points(d)) + " \u00b7 " + Lang.tr("Stufe ", "Level ") + GameEvents.level(d) + "/"
				+ d.levels + (task == null ? "" : " \u00b7 " + Lang.tr("Heute: ", "Today: ") + task.name()
				+ (GameEvents.taskDone(d) ? " \u2714" : ""));
		// The last 170 px are reserved for the "Open event" label.
		UiFont.draw(UiFont.ellipsize(sub, 13, false, w - 170), x + 50, y + 26, 13, false, 0xFFE0F2FE);
		String go = Lang.tr("Zum Event", "Open event") + " \u203a";
		UiFont.draw(go, x + w - 16 - UiFont.width(go, 14, true), y + 15, 14, true, hov ? 0xFFFFFFFF : 0xFFBAE6FD);
		Ui.hit(x, y, w, hh, EventDeco::open).tooltip = d.subtitle();
		if (hov) tip.tip(d.subtitle());
		return hh + 16;
	}
}
