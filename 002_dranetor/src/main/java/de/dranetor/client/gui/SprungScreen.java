/*
 * Runs an endless side-scroller inside ArcadeScreen's field: cliffs scroll left, Ascy jumps, and
 * fireballs and gems travel in from the right. Cliffs, fireballs and gems live in fixed-size slot
 * arrays; a cliff slot is free when its width is 0, the others use their On flags, and each spawn
 * takes the first free slot. Per dt, update runs speed and distance, cliff scroll and extension,
 * gravity and landing, optional auto-play, then fireballs and gems, returning early once a fall
 * starts. Positions are relative to the field origin fx and the ground line, with negative y above
 * ground.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.UiSound;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

import org.lwjgl.input.Keyboard;

/**
 * <b>Ascy-Sprung.</b> Endlos-Läufer über Klippen mit Lücken, Feuerbällen
 * (hoch oder tief) und Edelsteinen in der Luft. Springen über Leertaste, W,
 * Pfeil hoch oder Klick; ein zweiter Sprung in der Luft ist möglich.
 */
final class SprungScreen extends ArcadeScreen {

	private static final int SEGS = 10, FIRE = 6, GEMS = 8;
	private static final ItemStack FIREBALL = new ItemStack(Items.field_151059_bz);
	private static final ItemStack GOLD = new ItemStack(Items.field_151043_k);
	private static final ItemStack DIAMOND = new ItemStack(Items.field_151045_i);

	private final float[] segX = new float[SEGS], segW = new float[SEGS];
	private final float[] fX = new float[FIRE], fY = new float[FIRE];
	private final boolean[] fOn = new boolean[FIRE];
	private final float[] gX = new float[GEMS], gY = new float[GEMS];
	private final int[] gK = new int[GEMS];
	private final boolean[] gOn = new boolean[GEMS];
	/**
	 * ay is Ascy's height offset from the ground line, negative upward, and vy its vertical speed;
	 * dist is the distance scrolled, at 20 units per block.
	 */
	private float speed, dist, ay, vy;
	/**
	 * Seconds until the next fireball and gem spawn.
	 */
	private float fireIn, gemIn;
	/**
	 * Seconds spent falling after a hit or a missed gap; gameOver follows once it passes 0.8.
	 */
	private float fall;
	private boolean onGround, doubleUsed, falling;
	private int gems;

	SprungScreen(GuiScreen parent) {
		super(parent);
	}

	@Override
	protected String key() {
		return "sprung";
	}

	@Override
	protected String title() {
		return tr("Ascy-Sprung", "Ascy jump");
	}

	@Override
	protected int diamondFrom() {
		return 250;
	}

	@Override
	protected String[] rules() {
		return new String[] {
				"\u00a77" + tr("Leertaste, W oder Klick: springen – in der Luft noch einmal",
						"Space, W or click: jump – once more in the air"),
				"\u00a77" + tr("Spring über Lücken, weich den Feuerbällen aus",
						"Jump over gaps, dodge the fireballs"),
				"\u00a7e" + tr("Gold +5 · Diamant +15", "Gold +5 · diamond +15"),
				"\u00a7c" + tr("Lücke oder Feuerball: vorbei", "Gap or fireball: game over") };
	}

	@Override
	protected String overLine() {
		return "\u00a77" + (int) (dist / 20) + tr(" Blöcke gelaufen · ", " blocks run · ")
				+ gems + tr(" Schätze", " treasures");
	}

	@Override
	protected String leftInfo() {
		return "\u00a77" + (int) (dist / 20) + tr(" Blöcke", " blocks");
	}

	private float groundY() {
		// The ground line sits 60 px above the field's bottom edge.
		return fy + fh - 60;
	}

	private float ascyX() {
		return 90;
	}

	@Override
	protected void reset() {
		speed = 130;
		dist = 0;
		gems = 0;
		ay = 0;
		vy = 0;
		onGround = true;
		doubleUsed = false;
		falling = false;
		fall = 0;
		// The first fireball comes after 3 s and the first gem after 1.5 s.
		fireIn = 3;
		gemIn = 1.5F;
		float x = 0;
		for (int i = 0; i < SEGS; i++) {
			segX[i] = x;
			// Only segment 0 exists at the start, covering the full field width; extend adds the
			// rest.
			segW[i] = i == 0 ? fw : 0;
			x += segW[i];
		}
		for (int i = 1; i < SEGS; i++) {
			segW[i] = 0;
		}
		for (int i = 0; i < FIRE; i++) {
			fOn[i] = false;
		}
		for (int i = 0; i < GEMS; i++) {
			gOn[i] = false;
		}
	}

	private void extend() {
		// Finds the right edge of the farthest cliff and the first empty slot; it adds at most one
		// cliff per call, and only once that edge is no more than 40 px past the field's right
		// side.
		float right = 0;
		int free = -1;
		for (int i = 0; i < SEGS; i++) {
			if (segW[i] > 0) {
				right = Math.max(right, segX[i] + segW[i]);
			} else if (free < 0) {
				free = i;
			}
		}
		if (free < 0 || right > fw + 40) {
			return;
		}
		// The gap range widens with distance up to a cap of 56: at dist 0 gaps are 34–52, and from
		// dist 15200 on they are 34–90. New cliffs are 70–220 wide.
		float gap = 34 + rng.nextFloat() * Math.min(56, 18 + dist / 400);
		segX[free] = right + gap;
		segW[free] = 70 + rng.nextFloat() * 150;
	}

	private boolean groundAt(float x) {
		for (int i = 0; i < SEGS; i++) {
			// Both ends count as ground, so a foot exactly on a cliff edge still stands.
			if (segW[i] > 0 && x >= segX[i] && x <= segX[i] + segW[i]) {
				return true;
			}
		}
		return false;
	}

	private void jump() {
		if (falling) {
			return;
		}
		// A ground jump sets vy to −330; one weaker air jump of −290 is allowed until landing
		// clears doubleUsed, and nothing happens while falling.
		if (onGround) {
			vy = -330;
			onGround = false;
			de.dranetor.client.core.UiSound.play("ui_klick");
		} else if (!doubleUsed) {
			vy = -290;
			doubleUsed = true;
			de.dranetor.client.core.UiSound.play("ui_klick");
		}
	}

	@Override
	protected void press(int key) {
		if (key == Keyboard.KEY_SPACE || key == Keyboard.KEY_W || key == Keyboard.KEY_UP) {
			jump();
		}
	}

	@Override
	protected void click(int mx, int my) {
		jump();
	}

	@Override
	protected void update(float dt, int mx, int my) {
		if (falling) {
			// During a fall only the timer and a steady downward drift run; the world stays
			// frozen.
			fall += dt;
			ay += 400 * dt;
			if (fall > 0.8F) {
				gameOver();
			}
			return;
		}

		// Speed climbs from 130 by 3.2 per unit of t and caps at 320, reached when t is about
		// 59.4.
		speed = Math.min(320, 130 + t * 3.2F);
		float dx = speed * dt;
		dist += dx;
		// Score is blocks run plus gem points, e.g. dist 1000 with one diamond scores 50 + 15 =
		// 65.
		score = (int) (dist / 20) + gems;

		for (int i = 0; i < SEGS; i++) {
			if (segW[i] > 0) {
				segX[i] -= dx;
				if (segX[i] + segW[i] < -20) {
					segW[i] = 0;
				}
			}
		}
		extend();

		vy += 900 * dt;
		ay += vy * dt;
		// Ascy stands if either foot, 8 px left or right of centre, is over a cliff.
		boolean ground = groundAt(ascyX() - 8) || groundAt(ascyX() + 8);
		// Landing requires Ascy at or below the ground line, not moving up, and ground under a
		// foot; it snaps to the line and restores the air jump.
		if (ay >= 0 && ground && vy >= 0) {
			ay = 0;
			vy = 0;
			onGround = true;
			doubleUsed = false;
		} else if (ay > 6 || (!ground && ay >= 0)) {
			onGround = false;
			if (ay > 14 && !ground) {
				falling = true;
				ascy.brain.show(4, 1500L);
				de.dranetor.client.core.UiSound.play("fehler");
				return;
			}
		}

		if (auto) {
			// Auto-play looks 26 px ahead for a gap and jumps from the ground; for fireballs it
			// reacts only to low ones (fY above −40) within 70 px ahead.
			boolean gapAhead = !groundAt(ascyX() + 26) && onGround;
			boolean fireAhead = false;
			for (int i = 0; i < FIRE; i++) {
				fireAhead |= fOn[i] && fX[i] - ascyX() < 70 && fX[i] > ascyX() && fY[i] > -40;
			}
			if (gapAhead || (fireAhead && onGround)) {
				jump();
			}
		}

		// Feuerbälle kommen von rechts, hoch oder tief.
		fireIn -= dt;
		if (fireIn <= 0) {
			for (int i = 0; i < FIRE; i++) {
				if (!fOn[i]) {
					fOn[i] = true;
					fX[i] = fw + 20;
					// −14 is a low fireball at Ascy's standing centre, and −46 is a high one.
					fY[i] = rng.nextBoolean() ? -14 : -46;
					break;
				}
			}
			// With all six slots busy the spawn is skipped but the timer still resets. The base
			// interval shrinks from 3.2 to a floor of 1.1 and is scaled by 0.7–1.3, so at t 0 the
			// next one comes in 2.24–4.16 s.
			fireIn = Math.max(1.1F, 3.2F - t * 0.03F) * (0.7F + rng.nextFloat() * 0.6F);
		}
		for (int i = 0; i < FIRE; i++) {
			if (!fOn[i]) {
				continue;
			}
			// Fireballs close in 90 faster than the ground scrolls.
			fX[i] -= (speed + 90) * dt;
			if (fX[i] < -30) {
				fOn[i] = false;
			} else if (Math.abs(fX[i] - ascyX()) < 16 && Math.abs(fY[i] - (ay - 14)) < 18) {
				fOn[i] = false;
				sparks(fx + fX[i], groundY() + fY[i], 0xFFF97316);
				falling = true;
				ascy.brain.show(4, 1500L);
				de.dranetor.client.core.UiSound.play("fehler");
				return;
			}
		}

		// Edelsteine in der Luft.
		gemIn -= dt;
		if (gemIn <= 0) {
			for (int i = 0; i < GEMS; i++) {
				if (!gOn[i]) {
					gOn[i] = true;
					gX[i] = fw + 20;
					// Gems float 30–80 px above the ground; a quarter are diamonds (kind 1, 15
					// points) and the rest are gold (5 points).
					gY[i] = -30 - rng.nextFloat() * 50;
					gK[i] = rng.nextDouble() < 0.25 ? 1 : 0;
					break;
				}
			}
			// The next gem comes in 1.2–2.8 s; with all eight slots busy that spawn is skipped.
			gemIn = 1.2F + rng.nextFloat() * 1.6F;
		}
		for (int i = 0; i < GEMS; i++) {
			if (!gOn[i]) {
				continue;
			}
			// Gems move at ground speed, so they stay fixed relative to the cliffs.
			gX[i] -= speed * dt;
			if (gX[i] < -30) {
				gOn[i] = false;
			} else if (Math.abs(gX[i] - ascyX()) < 18 && Math.abs(gY[i] - (ay - 14)) < 22) {
				gOn[i] = false;
				int p = gK[i] == 1 ? 15 : 5;
				gems += p;
				pop(fx + gX[i], groundY() + gY[i] - 10, "+" + p, gK[i] == 1 ? 0xFF6FE3F5 : 0xFFF2C14E);
				sparks(fx + gX[i], groundY() + gY[i], gK[i] == 1 ? 0xFF6FE3F5 : 0xFFF2C14E);
				if (gK[i] == 1) {
					ascy.brain.show(1, 500L);
				}
			}
		}
	}

	@Override
	protected void drawGame(float sec, boolean calm, int mx, int my) {
		int acc = acc();
		float gy = groundY();
		// Die grünen Klippen.
		for (int i = 0; i < SEGS; i++) {
			if (segW[i] <= 0) {
				continue;
			}
			float x = fx + segX[i], w = segW[i];
			Render.rect(x, gy, w, 4, 0xFF4CAF50); // Grasnarbe.
			Render.rect(x, gy + 4, w, 14, 0xFF7A5230);
			Render.rect(x + 4, gy + 18, Math.max(2, w - 8), 14, 0xFF6B6B6B);
			Render.rect(x + 12, gy + 32, Math.max(2, w - 24), 10, 0xFF555555);
			Render.rect(x, gy, w, 1, Render.withAlpha(acc, 140));
		}

		// Edelsteine & Feuerbälle.
		for (int i = 0; i < GEMS; i++) {
			if (gOn[i]) {
				// Bobbing and flicker are off in calm mode; bobbing is only visual, and collisions
				// use gY.
				float bob = calm ? 0 : (float) Math.sin(sec * 4 + i) * 2;
				Render.circle(fx + gX[i], gy + gY[i] + bob, 12,
						Render.withAlpha(gK[i] == 1 ? 0xFF6FE3F5 : 0xFFF2C14E, 40));
				item(gK[i] == 1 ? DIAMOND : GOLD, fx + gX[i] - 8, gy + gY[i] - 8 + bob, 1);
			}
		}
		for (int i = 0; i < FIRE; i++) {
			if (!fOn[i]) {
				continue;
			}
			float flick = calm ? 1 : 0.8F + 0.2F * (float) Math.sin(sec * 20 + i);
			Render.circle(fx + fX[i], gy + fY[i], 14 * flick, Render.withAlpha(0xFFF97316, 60));
			item(FIREBALL, fx + fX[i] - 10, gy + fY[i] - 10, 1.25F);
		}

		// Ascy, um die Sprunghöhe versetzt.
		boolean motion = ClientModule.ANIMATIONS.on();
		// Drawn 18 px above the ground line plus ay, looking at a point 80 px ahead.
		ascy.draw(fx + ascyX(), gy - 18 + ay, 40, fx + ascyX() + 80, gy - 30, motion);
	}
}
