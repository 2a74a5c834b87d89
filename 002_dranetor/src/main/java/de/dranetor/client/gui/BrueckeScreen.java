/*
 * Runs a hold-to-grow bridge game as a phase machine in update: WAIT, GROW and FALL, then either
 * WALK and SHIFT back to WAIT, or DROP into gameOver. Islands and the bridge use field-relative x
 * values (aX/aW for the current island, bX/bW for the next), which drawGame offsets by fx and
 * places on the groundY line. next rolls each following island from the bridges count, so islands
 * get narrower and gaps wider, and in auto mode it also picks where growth stops. needRelease
 * makes a press still held from earlier be let go before a new bridge can start.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.UiSound;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Verlängere die Brücke per Halten, lass sie kippen und laufe auf die
 * nächste Insel. Wer die Brücke zu kurz oder zu lang macht, stürzt ab.
 */
final class BrueckeScreen extends ArcadeScreen {

	/**
	 * DROP has no case of its own in update's switch and is handled by default.
	 */
	private static final int WAIT = 0, GROW = 1, FALL = 2, WALK = 3, SHIFT = 4, DROP = 5;

	/**
	 * bridges counts landed bridges and raises difficulty in next and the grow speed; perfects
	 * counts centre hits for overLine.
	 */
	private int phase, bridges, perfects;
	private boolean needRelease;
	/**
	 * len is the bridge length in pixels, angle runs 0 to 90 degrees, walk and drop are 0-to-1
	 * progress values.
	 */
	private float aX, aW, bX, bW, len, angle, walk, shift, drop, autoTarget;

	BrueckeScreen(GuiScreen parent) {
		super(parent);
	}

	@Override
	protected String key() {
		return "bruecke";
	}

	@Override
	protected String title() {
		return tr("Brückenbauer", "Bridge builder");
	}

	@Override
	protected int diamondFrom() {
		return 25;
	}

	@Override
	protected String[] rules() {
		return new String[] {
				"§7" + tr("Halte Maus oder Leertaste – die Brücke wächst",
						"Hold mouse or space – the bridge grows"),
				"§7" + tr("Loslassen: sie kippt um und muss die nächste Insel treffen",
						"Release: it tips over and must reach the next island"),
				"§e" + tr("Mitte getroffen: Perfekt! +2", "Hit the centre: perfect! +2"),
				"§h" + tr("Zu kurz oder zu lang: ab ins Void",
						"Too short or too long: into the void") };
	}

	@Override
	protected String overLine() {
		return "§7" + bridges + tr(" Brücken · ", " bridges · ") + perfects
				+ tr(" perfekt", " perfect");
	}

	@Override
	protected void reset() {
		// aX and aW must be set before next, which places the next island relative to them;
		// needRelease keeps the press that started the game from beginning a bridge at once.
		perfects = 0;
		bridges = 0;
		aX = 30;
		aW = 70;
		next();
		phase = WAIT;
		needRelease = true;
	}

	private void next() {
		// The random width range shrinks by 1.5 per bridge but never below 14: 26 to 80 at bridges
		// 0, and 26 to 40 from bridges 27 on.
		bW = 26 + rng.nextFloat() * Math.max(14, 54 - bridges * 1.5f);
		// The random part of the gap is capped at the smaller of fw - 200 and 120 + 6 per bridge,
		// e.g. 150 at bridges 5.
		float gap = 50 + rng.nextFloat() * Math.min(fw - 200, 120 + bridges * 6);
		bX = aX + aW + gap;
		len = 0;
		angle = 0;
		walk = 0;
		// Aims at the next island's centre, measured from the bridge base, shifted randomly by up
		// to a quarter of bW either way, so auto play is not always perfect.
		autoTarget = bX - (aX + aW) + bW / 2 + (rng.nextFloat() - 0.5f) * bW * 0.5f;
	}

	private float groundY() {
		return fy + fh * 0.62f;
	}

	/** Leertaste oder linke Maustaste gedrückt. */
	private boolean held() {
		return Keyboard.isKeyDown(Keyboard.KEY_SPACE) || Mouse.isButtonDown(0);
	}

	@Override
	protected void update(float dt, int mx, int my) {
		// In auto mode the press is simulated: held through GROW, and pressed in WAIT once
		// needRelease is cleared.
		boolean down = auto ? (phase == GROW || (phase == WAIT && !needRelease))
				: held();
		// Any frame without a press clears needRelease.
		if (!down) {
			needRelease = false;
		}
		switch (phase) {
		case WAIT:
			if (down && !needRelease) {
				phase = GROW;
			}
			break;
		case GROW:
			// Growth speed is 150 px/s at the start and 190 px/s after 10 bridges.
			len += (150 + bridges * 4) * dt;
			if (auto ? len >= autoTarget : !down) {
				phase = FALL;
				UiSound.play("ui_klick");
			}
			break;
		case FALL:
			// 360 degrees per second makes the quarter turn take 0.25 s; the clamp leaves the
			// bridge exactly flat.
			angle = Math.min(90, angle + 360 * dt);
			if (angle >= 90) {
				float tip = aX + aW + len;
				// Only the tip counts, and both island edges are inclusive.
				if (tip >= bX && tip <= bX + bW) {
					phase = WALK;
				} else {
					phase = DROP;
					drop = 0;
					ascy.brain.show(4, 1500);
				}
			}
			break;
		case WALK:
			walk = Math.min(1f, walk + dt * 2.2f);
			if (walk >= 1f) {
				bridges++;
				float tip = aX + aW + len;
				float centre = bX + bW / 2, off = Math.abs(tip - centre);
				// Perfect means the tip lies within 5 px of the centre; it scores 3 against 1.
				boolean perfect = off <= 5f;
				score += perfect ? 3 : 1;
				if (perfect) {
					perfects++;
					pop(fx + centre, groundY() - 50,
							tr("Perfekt! +3", "Perfect! +3"), 0xFFF2C14E);
					sparks(fx + centre, groundY() - 4, 0xFFF2C14E);
					UiSound.play("level_up");
				} else {
					pop(fx + centre, groundY() - 50, "+1", 0xFFFFFFFF);
				}
				ascy.brain.show(1, 600);
				phase = SHIFT;
				shift = 0;
			}
			break;
		case SHIFT:
			// bX is moved to 30 + aW - bW, so the next island's right edge ends at 30 + aW; both
			// islands move by the same dx.
			float target = 30 + aW - bW;
			// Each frame covers a dt * 3 share of the remaining distance, capped at 1 so a long
			// frame cannot overshoot.
			float step = Math.min(1f, dt * 3f);
			float dx = (bX - target) * step;
			aX -= dx;
			bX -= dx;
			// Once within half a pixel, the next island becomes the current one and a new one is
			// rolled.
			if (Math.abs(bX - target) < 0.5f) {
				aX = target;
				aW = bW;
				next();
				phase = WAIT;
				// A player still holding from the last bridge must release first; auto never has
				// to.
				needRelease = !auto && held();
			}
			break;
		default:
			// The fall lasts 1 / 1.6, about 0.63 s, before the game ends.
			drop += dt * 1.6f;
			if (drop >= 1f) {
				gameOver();
			}
			break;
		}
	}

	@Override
	protected void drawGame(float sec, boolean calm, int mx, int my) {
		int acc = acc();
		float gy = groundY();
		island(fx + aX, aW, gy, acc);
		island(fx + bX, bW, gy, acc);
		// Ziel-Markierung in der Mitte der nächsten Insel
		Render.rect(fx + bX + bW / 2 - 3, gy - 1, 6, 2, 0xFFF2C14E);

		// Brücke
		float bx = fx + aX + aW;
		if (len > 0) {
			// The bridge turns about its base: at 0 degrees it points up, at 90 it lies flat, e.g.
			// len 100 then ends at bx + 100, gy.
			double a = Math.toRadians(angle);
			float ex = bx + (float) Math.sin(a) * len;
			float ey = gy - (float) Math.cos(a) * len;
			Render.line(bx, gy, ex, ey, 4, acc);
			// Sprossen auf dem liegenden Steg
			if (angle >= 90) {
				for (float s = 8; s < len; s += 8) {
					Render.rect(bx + s, gy - 2, 1, 4, 0x40000000);
				}
			}
		}

		// Held
		float ax = fx + aX + aW - 14, ay = gy - 13;
		// While walking the hero moves from the bridge base to the next island's centre; during
		// SHIFT it stays on that centre.
		if (phase == WALK || (phase == SHIFT && walk >= 1f)) {
			ax = bx + (fx + bX + bW / 2 - bx) * Math.min(1, walk);
		}
		if (phase == WALK) {
			// The absolute sine gives four hops over one walk.
			ay -= Math.abs((float) Math.sin(walk * Math.PI * 4)) * 4;
		}
		if (phase == SHIFT) {
			ax = fx + bX + bW / 2;
		}
		if (phase == DROP) {
			// The fall starts 10 px past the tip, kept at least 20 px inside the field's right
			// side.
			ax = Math.min(fx + aX + aW + len + 10, fx + fw - 20);
			// Squaring drop makes the fall speed up, reaching 0.7 * fh below the start at drop 1.
			ay = gy - 13 + drop * drop * fh * 0.7f;
		}
		boolean motion = ClientModule.ANIMATIONS.on();
		ascy.draw(ax, ay, 42, ax + 60, ay - 20, motion);

		// The hint appears only in state 1 before the first bridge.
		if (state == 1 && phase == WAIT && bridges == 0) {
			String h = "§7" + tr("Halten zum Bauen", "Hold to build");
			Render.text(h, fx + fw / 2f - Render.width(h) / 2f, fy + 50, 0xFFFFFFFF, false);
		}
	}

	private void island(float x, float w, float gy, int acc) {
		Render.rect(x, gy, w, 4, 0xFF4CAF50);
		Render.rect(x, gy + 4, w, 16, 0xFF7A5230);
		Render.rect(x + 3, gy + 20, w - 6, 18, 0xFF6B6B6B);
		// The bottom band is kept at least 4 px wide on narrow islands.
		Render.rect(x + 10, gy + 38, Math.max(4, w - 20), 12, 0xFF555555);
		// Akzentkante
		Render.rect(x, gy, w, 1, Render.withAlpha(acc, 140));
	}

	@Override
	protected String leftInfo() {
		return "§7" + bridges + tr(" Brücken", " bridges");
	}

}
