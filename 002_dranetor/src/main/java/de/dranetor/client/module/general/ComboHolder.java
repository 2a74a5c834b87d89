/*
 * Implements a combo-training module that watches the local player's attacks and key states each
 * client tick and shows feedback on two HUD elements. onAttack records the hit target and captures
 * per-hit snapshots into pending fields. onTick later consumes those snapshots when the combo
 * count reported by HitTracker rises. That tick also grades either the Zest rhythm at once or a
 * W/S tap over an eight-tick window, plays a rising tone, and calls finish when the count drops to
 * zero. finish builds a one-line explanation from the accumulated counters and resets them. BarHud
 * and ResultHud only read this shared state.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Combo-Trainer: Abstands-Balken, Analyse nach jeder Combo, Tap-Bewertung
 * und steigender Ton pro Treffer.
 *
 * Liest Tasten und Distanz nur zur Anzeige. Der Tap selbst bleibt Spieler-Hand.
 */
public final class ComboHolder extends Module
{
	/**
	 * Hidden toggle bound to the module's enabled state in init; every handler and HUD checks
	 * ON.on() before doing work.
	 */
	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
	static final BoolSetting BAR = new BoolSetting("bar", "Abstands-Balken", true);
	static final BoolSetting ANALYSIS = new BoolSetting("analysis", "Combo-Bruch-Analyse", true);
	static final BoolSetting SOUND = new BoolSetting("sound", "Steigender Ton pro Treffer", true);
	/**
	 * Index order matters: 0 is Zest, 1 W-Tap, 2 S-Tap and 3 off, and the code compares
	 * TAP.index() against these numbers throughout.
	 */
	static final ModeSetting TAP = new ModeSetting("tap", "Tap-Trainer",
		new String[] { "Zest-Tap", "W-Tap", "S-Tap", "Aus" }, "Zest-Tap");
	static final ModeSetting ZEST = new ModeSetting("zestRhythm", "Zest-Rhythmus",
		new String[] { "Automatisch (Ping)", "3 Treffer", "2 Treffer" }, "Automatisch (Ping)");
	static final BoolSetting KEYS = new BoolSetting("keys", "Tasten-Hinweis", true);

	/**
	 * Tick offsets after the hit: a tap starting later than 4 is graded late, one lasting more
	 * than 5 is too long, and grading runs once 8 ticks have passed.
	 */
	private static final int TAP_LATE = 4;
	private static final int TAP_LONG = 5;
	private static final int TAP_WINDOW = 8;
	/**
	 * Distance band in blocks that zoneColor and the bar paint green.
	 */
	private static final double IDEAL_MIN = 2.5;
	private static final double IDEAL_MAX = 3.0;

	/**
	 * Last living entity the player attacked; dropped on the tick after targetUntil passes or once
	 * its field_70128_L is set.
	 */
	private Entity target;
	private long targetUntil;
	/**
	 * Combo value from HitTracker on the previous tick; comparing it with the current value
	 * detects new hits and the end of a combo.
	 */
	private int lastCombo;
	private int peak;
	private int early;
	private int noReset;
	/**
	 * Starts true and becomes true again on any tick where the player's func_70051_ag() is false;
	 * each attack clears it.
	 */
	private boolean resetSinceHit = true;
	/**
	 * Stays -1 until a target has been measured, so reason() can skip the "too close" check.
	 */
	private double lastSeenDist = -1;
	/**
	 * Pending fields are written in onAttack and only counted when onTick sees the combo rise.
	 */
	private boolean pendingEarly;
	private boolean pendingNoReset;
	private int lastTaken;
	private String result;
	private long resultAt;

	/**
	 * Static totals survive finish() and feed the "since game start" info box.
	 */
	private static int combos;
	private static int totalHits;
	private static int best;

	private int tick;
	/**
	 * -1000 is the "no event" sentinel for tick stamps and tap offsets; it keeps old stamps far
	 * outside the 2-tick and 8-tick windows.
	 */
	private int hitTick = -1000;
	private int lastSDown = -1000;
	private int lastWUp = -1000;
	private boolean evaluating;
	private boolean prevS;
	private boolean prevW;
	/**
	 * Offsets in ticks relative to hitTick; they can be negative when the key edge came just
	 * before the hit.
	 */
	private int sDown;
	private int sUp;
	private int wUp;
	private int wDown;

	private int longTaps;

	private String tapFeedback;

	private double prevTargetY = Double.NaN;
	private boolean targetFalling;
	private boolean pendingFalling;
	private int cycleHit;
	private int zestGood;
	private int zestThird;
	private int evalCycle;
	private boolean evalFalling;
	private boolean pendingW;
	private boolean pendingAir;
	private double targetVy;
	private double pendingVy;
	/**
	 * Strafe codes: 0 none, 1 the binding drawn as "A", 2 the binding drawn as "D".
	 */
	private int pendingStrafe;
	private int seqStrafe;
	private int lastSeqStrafe;
	/**
	 * Cycle length for Zest, chosen once at each combo's first hit by zestLength().
	 */
	private int zestLen = 3;
	private static int zestHits;
	private static int zestWOk;
	private static int zestSeqs;
	private static int zestSwitch;

	private int comboWrongW;
	private int comboApexMiss;
	private int comboSameStrafe;
	private long tapAt;
	private static int tapHits;
	private static int taps;
	private static int goodTaps;

	public ComboHolder()
	{
		super("comboholder", "Combo-Halter",
			"Combo-Trainer: Abstand, Analyse und Ton pro Treffer", Category.TRAINING);
	}

	private static String tr(String german, String en)
	{
		// Every user-facing string goes through this, so both languages stay together at the call
		// site.
		return Lang.english() ? en : german;
	}

	@Override
	public void init()
	{
		// Settings are added in display order; ZEST and KEYS are indented sub-settings that only
		// show for the matching TAP modes.
		bindEnabled(ON::get, ON::set);
		add(BAR.desc("Grün = idealer Abstand (2,5–3,0 Blöcke)", "Zu nah: kurz S · Zu weit: aufholen"));
		add(ANALYSIS.desc("Nach jeder Combo ab 3 Treffern: woran sie gerissen ist"));
		add(SOUND.desc("Jeder Treffer in Folge klingt etwas höher"));
		add(TAP.desc("Bewertet deinen Tap nach jedem Treffer (liest nur deine Tasten)",
			"Zest: 2 Treffer mit W, 3. ohne W am höchsten Punkt · je Sequenz A ↔ D",
			"W-Tap: W kurz loslassen · S-Tap: S kurz antippen",
			"Gut: 0–4 Ticks nach dem Treffer, 1–5 Ticks lang"));
		add(ZEST.desc("Automatisch: 2-Treffer-Zest bei Ping unter 70 ms, sonst 3-Treffer")
			.visibleIf(() -> TAP.index() == 0).sub());
		add(KEYS.desc("Zeigt vor jedem Treffer, was du drücken sollst",
			"Zest: W halten/loslassen (rot) · A/D = Strafe · » JETZT = höchster Punkt",
			"Grüner Punkt = Taste gedrückt. Du drückst selbst.")
			.visibleIf(() -> TAP.index() != 3).sub());
		// Percentages use integer division and truncate, for example 2 good taps of 3 gives 66%;
		// the average uses double division, so 14 hits over 4 combos shows 3.5.
		add(new InfoSetting("stats", "Seit Spielstart", () -> Arrays.asList(
			"§7Combos (3+): §f" + combos + "   §7Längste: §f" + best,
			"§7Ø Treffer pro Combo: §f" + (combos == 0 ? "–" : String.format(Locale.ROOT, "%.1f", (double) totalHits / combos)),
			"§7Taps: §f" + (tapHits == 0 ? "–" : taps * 100 / tapHits + "% §7der Treffer, davon gut: §f"
				+ (taps == 0 ? "–" : goodTaps * 100 / taps + "%")),
			"§7Zest: Treffer ohne W am höchsten Punkt: §f"
				+ (zestThird == 0 ? "–" : zestGood * 100 / zestThird + "%")
				+ " §7· W richtig: §f" + (zestHits == 0 ? "–" : zestWOk * 100 / zestHits + "%"),
			"§7Zest: Strafe gewechselt: §f" + (zestSeqs == 0 ? "–" : zestSwitch * 100 / zestSeqs + "%")))
			.boxed());
		addHud(new BarHud());
		addHud(new ResultHud());
		// Creating the tracker here means it exists before the first tick asks it for combo
		// counts.
		HitTracker.get(); // Tracker frueh anlegen
		SafeEvents.register(this);
	}

	/** Distanz vom Auge zum naechsten Punkt der erweiterten Hitbox. */
	private static double distance(Entity target)
	{
		// Clamps the eye position into the target box, grown by func_70111_Y() on each side, which
		// gives the box's closest point; with the eye at x=0 and the box spanning x 2..3, x clamps
		// to 2, and an eye inside the box yields 0.
		Minecraft mc = Minecraft.func_71410_x();
		Vec3 eye = mc.field_71439_g.func_174824_e(1.0f);
		final float border = target.func_70111_Y();
		AxisAlignedBB bb = target.func_174813_aQ().func_72314_b(border, border, border);
		double x = Math.max(bb.field_72340_a, Math.min(bb.field_72336_d, eye.field_72450_a));
		double y = Math.max(bb.field_72338_b, Math.min(bb.field_72337_e, eye.field_72448_b));
		double z = Math.max(bb.field_72339_c, Math.min(bb.field_72334_f, eye.field_72449_c));
		return eye.func_72438_d(new Vec3(x, y, z));
	}

	@SubscribeEvent
	public void onAttack(AttackEntityEvent e)
	{
		Minecraft mc = Minecraft.func_71410_x();
		// Only the local player's hits on living entities count; other attacks leave all state
		// untouched.
		if (ON.on() && e.entityPlayer == mc.field_71439_g && e.target instanceof EntityLivingBase)
		{
			EntityLivingBase t = (EntityLivingBase) e.target;
			target = t;
			targetUntil = System.currentTimeMillis() + 2500L;
			// Each snapshot is taken at attack time because the combo increase is only seen on a
			// later tick, after the target's values may have changed.
			pendingEarly = t.field_70737_aN > 1;
			pendingFalling = targetFalling;
			pendingW = mc.field_71474_y.field_74351_w.func_151470_d();
			pendingVy = targetVy;
			pendingAir = !t.field_70122_E;
			// If both strafe bindings are held, the one drawn as "A" wins and gives code 1.
			pendingStrafe = mc.field_71474_y.field_74370_x.func_151470_d() ? 1
				: mc.field_71474_y.field_74366_z.func_151470_d() ? 2 : 0;
			// Counts as no reset only inside an ongoing combo when no tick since the previous
			// attack saw func_70051_ag() false.
			pendingNoReset = mc.field_71439_g.func_70051_ag() && !resetSinceHit && lastCombo > 0;
			resetSinceHit = false;
		}
	}

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent e)
	{
		Minecraft mc = Minecraft.func_71410_x();
		if (e.phase != TickEvent.Phase.END || mc.field_71439_g == null) return;
		// Runs before the ON check, so the reset flag stays current even while the module is off.
		if (!mc.field_71439_g.func_70051_ag()) resetSinceHit = true;
		if (!ON.on()) return;

		tick++;
		boolean sKey = mc.field_71474_y.field_74368_y.func_151470_d();
		boolean wKey = mc.field_71474_y.field_74351_w.func_151470_d();

		// S/W fortlaufend loggen: ein Tap darf VOR dem Treffer beginnen,
		// die Bewertung uebernimmt nachtraeglich zugeordnete Logs
		if (sKey && !prevS) lastSDown = tick;
		// Key edges are stamped every tick, not only during grading, so a tap started just before
		// the hit can be credited.
		if (!wKey && prevW) lastWUp = tick;

		if (evaluating)
		{
			// Only the first press and first release after it are kept; for example, S pressed at
			// offset 1 and released at 3 gives sDown 1 and sUp 3.
			int off = tick - hitTick;
			if (sKey && !prevS && sDown == -1000) sDown = off;
			if (!sKey && prevS && sDown != -1000 && sUp == -1000) sUp = off;
			if (!wKey && prevW && wUp == -1000) wUp = off;
			if (wKey && !prevW && wUp != -1000 && wDown == -1000) wDown = off;
			// At offset 8 the window closes and the tap is graded, even if the key is still held.
			if (off >= TAP_WINDOW) evaluateTap();
		}
		prevS = sKey;
		prevW = wKey;
		HitTracker h = HitTracker.get();
		int c = h.combo();
		// Forgets the target 2500 ms after the last attack or once its field_70128_L is set, which
		// also resets the vertical tracking below.
		if (target != null && (target.field_70128_L || System.currentTimeMillis() > targetUntil)) target = null;
		if (target != null)
		{
			lastSeenDist = distance(target);
			// Vertical speed is the per-tick change in height; with no previous sample it is 0
			// rather than a jump from NaN.
			targetVy = Double.isNaN(prevTargetY) ? 0 : target.field_70163_u - prevTargetY;
			// Falling requires a drop of more than 0.02 since the last tick while field_70122_E is
			// false, which filters small jitter.
			targetFalling = !Double.isNaN(prevTargetY)
				&& target.field_70163_u < prevTargetY - 0.02 && !target.field_70122_E;
			prevTargetY = target.field_70163_u;
		}
		else
		{
			prevTargetY = Double.NaN;
			targetFalling = false;
			targetVy = 0;
		}

		// A rising count means at least one new hit; the pending flags from onAttack are applied
		// once per rise.
		if (c > lastCombo)
		{
			if (pendingEarly) early++;
			if (pendingNoReset) noReset++;
			peak = Math.max(peak, c);
			if (c == 1) zestLen = zestLength();
			// Maps the combo onto its position in the cycle: with zestLen 3, hits 1,2,3,4,5 become
			// 1,2,3,1,2.
			cycleHit = ((c - 1) % zestLen) + 1;
			if (TAP.index() == 0)
			{
				evaluateZest(); // sofort, am Treffer selbst – Zest braucht keine Tap-Tasten
			}
			else if (TAP.index() != 3)
			{
				// A new hit inside an open window grades the previous tap first, so each hit gets
				// its own window.
				if (evaluating) evaluateTap();
				evaluating = true;
				hitTick = tick;
				evalCycle = cycleHit;
				evalFalling = pendingFalling;
				// Tap schon VOR dem Treffer gestartet: Start negativ relativ zum Treffer
				sDown = mc.field_71474_y.field_74368_y.func_151470_d() && tick - lastSDown <= 2
					? lastSDown - tick : -1000;
				// Pre-hit edges count only within 2 ticks: S pressed at tick 98 and still held at
				// a hit on tick 100 gives sDown -2.
				sUp = -1000;
				wUp = !mc.field_71474_y.field_74351_w.func_151470_d() && tick - lastWUp <= 2
					? lastWUp - tick : -1000;
				wDown = -1000;
			}
			if (SOUND.on() && c >= 2)
			{
				// Pitch rises 0.12 per hit from 0.7: combo 2 gives 0.94 and combo 11 reaches the
				// 2.0 cap.
				float pitch = Math.min(2.0f, 0.7f + 0.12f * c);
				mc.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation("note.pling"), pitch));
			}
		}
		else if (c == 0 && lastCombo > 0)
		{
			// The combo counts as broken by a hit back if HitTracker's takenCombo() grew since the
			// previous tick.
			finish(h.takenCombo() > lastTaken);
		}
		// Updated after the checks so the next tick compares against this tick's values.
		lastTaken = h.takenCombo();
		lastCombo = c;
	}

	private void finish(boolean gotHit)
	{
		// Runs of 1 or 2 hits are neither counted nor analysed, but the per-combo counters below
		// are still cleared.
		if (peak >= 3)
		{
			combos++;
			totalHits += peak;
			best = Math.max(best, peak);
			if (ANALYSIS.on())
			{
				result = "\u00a7e" + tr("Combo ", "Combo ") + peak + tr(" vorbei", " over")
					+ " \u00a77\u2013 " + reason(gotHit);
				resultAt = System.currentTimeMillis();
			}
		}
		peak = 0;
		longTaps = 0;
		noReset = 0;
		early = 0;
		comboSameStrafe = comboApexMiss = comboWrongW = 0;
		// Clearing the strafe memory stops the first sequence of the next combo from being
		// compared with this one.
		lastSeqStrafe = seqStrafe = 0;
	}

	private String reason(boolean gotHit)
	{
		// Checks run in priority order and the first match wins; with no hit back, no Zest faults
		// and d 3.6, the text becomes "too far (3.6 Bl.)".
		double d = lastSeenDist;
		if (gotHit)
		{
			// The d >= 0 guard skips this when no distance was ever measured (-1).
			if (d >= 0 && d < 2.2) return tr("er traf zurück – zu nah (", "he hit back – too close (")
				+ fmt(d) + tr("). Kurz S antippen.", "). Tap S briefly.");
			if (noReset > 0) return tr("er traf zurück – ", "he hit back – ")
				+ noReset + tr("x kein Sprint-Reset, dein Rückstoß war zu schwach.",
					"x no sprint reset, too little knockback.");
			if (TAP.index() == 0) return tr(
				"er traf zurück – Combo neu starten: auf seinen Treffer warten, dann leicht hit-selecten.",
				"he hit back – restart: wait for his hit, then lightly hit-select.");
			return tr("er traf zurück – seitlich ausweichen (Strafe) hilft.",
				"he hit back – strafing helps.");
		}
		// The three Zest checks only apply in Zest mode and come before the distance checks.
		if (TAP.index() == 0 && comboWrongW >= 2) return comboWrongW + tr(
			"x W falsch – 2 Treffer mit W halten, den letzten ohne W.",
			"x wrong W – hold W for 2 hits, release for the last.");
		if (TAP.index() == 0 && comboApexMiss >= 1) return tr(
			"letzter Treffer nicht am höchsten Punkt – achte auf den Klang, finde den Takt.",
			"last hit not at the peak – listen to the hit sounds and find the beat.");
		if (TAP.index() == 0 && comboSameStrafe >= 1) return tr(
			"Strafe nicht gewechselt – jede Sequenz in die andere Richtung (A ↔ D).",
			"didn't switch strafe – alternate A/D every sequence.");
		// longTaps only grows in S-Tap mode, so this case needs that mode and a last distance
		// above 3.1.
		if (longTaps >= 1 && d > 3.1) return tr(
			"S zu lange gehalten – nur kurz antippen (1–3 Ticks), sonst fällst du zurück.",
			"held S too long – just tap it (1–3 ticks), or you fall behind.");
		if (d > 3.4) return tr("zu weit weg (", "too far (") + fmt(d)
			+ tr(") – nach jedem Treffer sofort nachsprinten.", ") – sprint after every hit.");
		if (early >= 2) return early + tr("x zu früh geklickt – er war noch unverwundbar.",
			"x clicked too early – he was still invulnerable.");
		if (noReset >= 2) return noReset + tr("x kein Sprint-Reset – W kurz loslassen zwischen den Schlägen.",
			"x no sprint reset – release W briefly between hits.");
		return tr("nicht nachgesetzt.", "didn't follow up.");
	}

	/** Rhythmuslaenge: manuell, oder Automatik nach Ping. */
	private int zestLength()
	{
		// Fixed choices return at once; automatic mode needs a player target with an entry in the
		// connection's player list.
		if (ZEST.index() == 1) return 3;
		if (ZEST.index() == 2) return 2;
		Minecraft mc = Minecraft.func_71410_x();
		if (target instanceof EntityPlayer && mc.func_147114_u() != null)
		{
			NetworkPlayerInfo i = mc.func_147114_u().func_175102_a(target.func_110124_au());
			// A func_178853_c() of 0 or less is ignored, so it falls back to 3; values 1 to 69
			// pick the 2-hit cycle, which the ZEST text calls ping under 70 ms.
			if (i != null && i.func_178853_c() > 0 && i.func_178853_c() < 70) return 2;
		}
		return 3;
	}

	/** 1 = steigt noch (oder am Boden), 0 = am höchsten Punkt, -1 = fällt schon. */
	private static int apex(boolean air, double vy)
	{
		if (!air) return 1;
		// The band is asymmetric: vy 0.2 counts as rising, -0.05 as the peak and -0.15 as falling.
		return vy > 0.1 ? 1 : vy < -0.12 ? -1 : 0;
	}

	/** Zest: keine Tap-Tasten – bewertet W-Rhythmus, höchsten Punkt und Strafe je Treffer. */
	private void evaluateZest()
	{
		boolean last = cycleHit == zestLen;
		zestHits++;
		StringBuilder fb = new StringBuilder("\u00a77" + cycleHit + "/" + zestLen + " ");
		// Hits before the last must be made with W held; the last one must be made without it.
		boolean wOk = last ? !pendingW : pendingW;
		if (wOk)
		{
			zestWOk++;
			fb.append("\u00a7g\u2714 ").append(last ? tr("ohne W", "no W") : tr("W gehalten", "W held"));
		}
		else
		{
			comboWrongW++;
			fb.append("\u00a7h\u2718 ").append(last ? tr("W loslassen!", "release W!") : tr("W halten!", "hold W!"));
		}
		if (last)
		{
			++zestThird;
			// Uses the air state and speed captured at the attack, so the verdict refers to the
			// moment of the hit and not this tick.
			int a = apex(pendingAir, pendingVy);
			if (a == 0)
			{
				zestGood++;
				fb.append(" \u00a7g\u2714 ").append(tr("höchster Punkt", "peak"));
			}
			else
			{
				comboApexMiss++;
				fb.append(" \u00a7e~ ").append(a > 0 ? tr("zu früh (steigt noch)", "too early (still rising)")
					: tr("zu spät (fällt schon)", "too late (already falling)"));
			}
		}
		if (cycleHit == 1)
		{
			// At each sequence start the previous non-zero direction is kept, so a sequence
			// without strafe does not erase the reference.
			if (seqStrafe != 0) lastSeqStrafe = seqStrafe;
			seqStrafe = pendingStrafe;
			// lastCombo still holds the pre-hit value here, so the first sequence of a combo
			// (lastCombo 0) is never scored, only hinted.
			if (lastCombo >= 1 && lastSeqStrafe != 0)
			{
				ComboHolder.zestSeqs++;
				if (seqStrafe != 0 && seqStrafe != lastSeqStrafe) ComboHolder.zestSwitch++;
				else
				{
					comboSameStrafe++;
					fb.append(seqStrafe == 0 ? " \u00a7e~ " + tr("strafen!", "strafe!")
						: " \u00a7e~ " + tr("Richtung wechseln", "switch direction"));
				}
			}
			else if (seqStrafe == 0) fb.append(" \u00a7e~ ").append(tr("strafen (A/D)", "strafe (A/D)"));
		}
		// Zest feedback replaces any tap feedback and the bar shows it for 1200 ms.
		tapFeedback = fb.toString();
		tapAt = System.currentTimeMillis();
	}

	/** Bewertet den Tap nach dem letzten Treffer. */
	private void evaluateTap()
	{
		evaluating = false;
		int mode = TAP.index();
		boolean useS = mode == 2;
		// Modes other than 2 grade W: the tap starts when W is released and ends when it is
		// pressed again.
		int start = useS ? sDown : wUp;
		int end = useS ? sUp : wDown;
		String name = useS ? "S-Tap" : "W-Tap";
		tapHits++;
		String fb;
		// No start edge in the window counts as a missing tap but still adds to tapHits, which
		// lowers the tap percentage.
		if (start != -1000 && start <= TAP_WINDOW)
		{
			ComboHolder.taps++;
			// An unfinished tap is measured up to offset 8: start 2 with no end gives length 6 and
			// is shown as ">6 T".
			int len = (end == -1000 ? TAP_WINDOW : end) - start;
			if (start > TAP_LATE)
			{
				fb = "\u00a7e~ " + name + tr(" zu spät", " too late") + " \u00a77(+" + start + " T)";
			}
			else if (end != -1000 && len <= TAP_LONG)
			{
				goodTaps++;
				fb = "\u00a7g\u2714 " + name + " \u00a77(" + (start < 0 ? start : "+" + start) + " T, " + len + " T)";
			}
			else
			{
				fb = "\u00a7e~ " + name + tr(" zu lang", " too long") + " \u00a77(" + (end == -1000 ? ">" : "") + len + " T)";
				if (useS) longTaps++;
			}
		}
		else
		{
			fb = "\u00a7h\u2718 " + tr("kein ", "no ") + name;
		}
		// Adds a cycle prefix and a falling check from the hit snapshot if TAP reads 0 when the
		// window closes.
		if (mode == 0)
		{
			fb = "\u00a77" + evalCycle + "/3 " + fb;
			if (evalCycle == 3)
			{
				fb += evalFalling ? " \u00a7g\u2714 " + tr("beim Fallen", "while falling")
					: " \u00a7h\u2718 " + tr("zu früh – warte bis er fällt", "too early – wait for the fall");
			}
		}
		tapFeedback = fb;
		tapAt = System.currentTimeMillis();
	}

	private static String fmt(double d)
	{
		return String.format(Locale.ROOT, "%.1f Bl.", d);
	}

	private static int zoneColor(double d)
	{
		// Colour zones: 2.5–3.0 green, below 2.0 or above 3.4 red, and the gaps between amber, so
		// 3.2 is amber.
		if (d >= ComboHolder.IDEAL_MIN && d <= ComboHolder.IDEAL_MAX) return 0xFF22C55E; // Grün
		if (d < 2.0 || d > 3.4) return 0xFFEF4444; // Rot
		return 0xFFF59E0B; // Amber
	}

	// ===== HUD: Abstands-Balken =========================================================

	private final class BarHud extends HudElement
	{
		BarHud()
		{
			super("comboholder_bar", "Combo-Halter: Abstand", 0.5f, 0.5f, 0, -34);
		}

		@Override
		public boolean shouldRender()
		{
			// The bar element also carries the key hints and tap feedback, so it shows when either
			// the bar or a tap mode is on, but only during a combo and with no screen open.
			return ON.on() && (BAR.on() || TAP.index() != 3) && target != null && lastCombo >= 1
				&& Minecraft.func_71410_x().field_71462_r == null;
		}

		@Override
		public boolean isEditable()
		{
			return ON.on() && (BAR.on() || TAP.index() != 3);
		}

		@Override
		public int width(boolean preview)
		{
			return 120;
		}

		@Override
		public int height(boolean preview)
		{
			// Extra height leaves room for the key row, and in Zest mode also for the text line
			// under it at y+42.
			return KEYS.on() && TAP.index() != 3 ? (TAP.index() == 0 ? 50 : 40) : 24;
		}

		@Override
		public void render(float x, float y, boolean preview)
		{
			double d = preview ? 2.8 : lastSeenDist;
			float w = width(preview);
			// The bar spans 0 to 4.5 blocks over 120 px, so the green band starts near 66.7 px and
			// is about 13.3 px wide.
			float max = 4.5f;
			if (BAR.on() || preview)
			{
			float by = y + 9f;
			Render.rounded(x, by, w, 4f, 2f, Render.withAlpha(0xFF000000, 130));
			// Ideal-Band
			float gx = x + (float) (IDEAL_MIN / max) * w;
			float gw = (float) ((IDEAL_MAX - IDEAL_MIN) / max) * w;
			Render.rounded(gx, by, gw, 4f, 2f, Render.withAlpha(0xFF22C55E, 150));
			// Zeiger
			float mx = x + (float) Math.max(0, Math.min(1, d / max)) * w;
			// The pointer position is clamped to the bar, so distances above 4.5 stay at the right
			// edge.
			int col = zoneColor(d);
			Render.rounded(mx - 1.5f, by - 2f, 3f, 8f, 1.5f, col);
			String t = d < 2.0 ? tr("zu nah", "too close") : d > 3.4 ? tr("aufholen", "catch up")
				: String.format(Locale.ROOT, "%.1f", d);
			// Centring uses the unscaled text width times the 0.75 draw scale.
			Render.textScaled(t, x + w / 2f - Render.width(t) * 0.75f / 2f, y, 0.75f, col, true);
			}
			if (KEYS.on() && TAP.index() == 0) drawZestKeys(x, y, w, preview);
			else if (KEYS.on() && TAP.index() != 3)
			{
				// Hints only show in the 0–8 ticks after the last graded hit; the preview acts as
				// tick 1.
				int since = preview ? 1 : tick - hitTick;
				if (since < 0 || since > TAP_WINDOW) since = -1000;
				if (since != -1000)
				{
					boolean wTap = TAP.index() != 2;
					// Phase 1 covers ticks 0–2 and phase 2 ticks 3–6, so ticks 7 and 8 show keys
					// with no highlight.
					boolean phase1 = since <= TAP_LATE / 2;
					boolean phase2 = since >= TAP_LATE / 2 + 1 && since <= 6;
					Minecraft mc = Minecraft.func_71410_x();
					boolean sDown = !preview && mc.field_71474_y.field_74368_y.func_151470_d();
					boolean wDown = !preview && mc.field_71474_y.field_74351_w.func_151470_d();
					float kx = x + w / 2f;
					float ky = y + 26f;
					if (wTap)
					{
						// For W-Tap the W key is framed red in phase 1 and lit in phase 2; for
						// S-Tap, S is lit in phase 1 and W in phase 2.
						key(kx - 7f, ky, "W", phase2, phase1, wDown);
					}
					else
					{
						key(kx - 16f, ky, "S", phase1, false, sDown);
						key(kx + 2f, ky, "W", phase2, false, wDown);
					}
				}
			}
			// Preview shows sample text; live feedback disappears 1200 ms after the last
			// evaluation.
			String tapText = preview ? (TAP.index() == 0
				? "\u00a773/3 \u00a7g\u2714 " + tr("ohne W", "no W") + " \u00a7g\u2714 " + tr("höchster Punkt", "peak")
					: "\u00a7g\u2714 W-Tap \u00a77(+1 T, 2 T)")
				: tapFeedback != null && System.currentTimeMillis() - tapAt < 1200 ? tapFeedback : null;
			if (tapText != null && TAP.index() != 3)
			{
				Render.textScaled(tapText, x + w / 2f - Render.width(tapText) * 0.75f / 2f,
					y + 16f, 0.75f, 0xFFFFFFFF, true);
			}
		}
	}

	private void drawZestKeys(float x, float y, float w, boolean preview)
	{
		Minecraft mc = Minecraft.func_71410_x();
		// Cycle position of the coming hit: with zestLen 3 and lastCombo 2 it is 3, the no-W hit.
		int next = preview ? 3 : lastCombo % zestLen + 1;
		boolean lastHit = next == zestLen;
		boolean wDown = !preview && mc.field_71474_y.field_74351_w.func_151470_d();
		boolean aDown = !preview && mc.field_71474_y.field_74370_x.func_151470_d();
		boolean dDown = !preview && mc.field_71474_y.field_74366_z.func_151470_d();
		// A new sequence suggests the opposite of the last direction (1 and 2 swap, none becomes
		// 1); inside a sequence it keeps the current one, defaulting to 1.
		int dir = next == 1 ? (seqStrafe == 1 ? 2 : seqStrafe == 2 ? 1 : 1) : seqStrafe != 0 ? seqStrafe : 1;
		float kx = x + w / 2f;
		float ky = y + 26f;
		key(kx - 25f, ky, "A", dir == 1, false, aDown);
		key(kx - 7f, ky, "W", !lastHit, lastHit, wDown);
		key(kx + 11f, ky, "D", dir == 2, false, dDown);
		String z;
		if (lastHit)
		{
			// Uses the target's live state for the hint; with no target it shows the "still
			// rising" wait text.
			int a = preview ? 0 : target == null ? 1 : apex(!target.field_70122_E, targetVy);
			z = a == 0 ? "\u00a7g\u00bb " + tr("JETZT – höchster Punkt", "NOW – peak")
				: a > 0 ? "\u00a77\u00b7 " + tr("ohne W · warte, er steigt noch", "no W · wait, still rising")
					: "\u00a7e\u00b7 " + tr("fällt schon – schnell", "falling – hurry");
		}
		else z = "\u00a77" + next + "/" + zestLen + " \u00b7 " + tr("mit W schlagen", "hit holding W");
		Render.textScaled(z, x + w / 2f - Render.width(z) * 0.7f / 2f, y + 42f, 0.7f, 0xFFFFFFFF, true);
	}

	private static void key(float x, float y, String label, boolean press, boolean release, boolean held)
	{
		int fill = press ? Theme.accent() : Render.withAlpha(0xFF000000, 150);
		// The release frame is drawn first and 1 px larger, so it shows as a red border around the
		// key.
		if (release) Render.rounded(x - 1f, y - 1f, 16f, 14f, 4f, 0xFFEF4444);
		Render.rounded(x, y, 14f, 12f, 3f, fill);
		Render.text(label, x + 7f - Render.width(label) / 2f, y + 2f,
			press ? 0xFFFFFFFF : 0xFFB4BCCB, false);
		// The green dot under a key mirrors the real key state and is never drawn in preview.
		if (held) Render.circle(x + 7f, y + 15f, 1.5f, 0xFF22C55E);
	}

	// ===== HUD: Analyse =================================================================

	private final class ResultHud extends HudElement
	{
		ResultHud()
		{
			super("comboholder_result", "Combo-Halter: Analyse", 0.5f, 0.66f, 0, 0);
		}

		private String text(boolean preview)
		{
			if (preview) return "\u00a7eCombo 6 vorbei \u00a77\u2013 zu weit weg (3.6 Bl.) \u2013 nach jedem Treffer sofort nachsprinten.";
			// An analysis line stays visible for 3500 ms after finish() sets it.
			return result != null && System.currentTimeMillis() - resultAt < 3500 ? result : null;
		}

		@Override
		public boolean shouldRender()
		{
			return ON.on() && ANALYSIS.on() && text(false) != null;
		}

		@Override
		public boolean isEditable()
		{
			return ON.on() && ANALYSIS.on();
		}

		@Override
		public boolean hasBackground()
		{
			return true;
		}

		@Override
		public int width(boolean preview)
		{
			String t = text(preview);
			// The width follows the current text plus 12 px of padding, falling back to 100 when
			// nothing is shown.
			return t == null ? 100 : Render.width(t) + 12;
		}

		@Override
		public int height(boolean preview)
		{
			return 14;
		}

		@Override
		public void render(float x, float y, boolean preview)
		{
			String t = text(preview);
			if (t == null) return;
			// The accent is drawn after the panel so it sits on top of the background.
			panel(x, y, width(preview), height(preview), Theme.r(4.0f), bg(160));
			// eingerückter Akzent
			Render.insetAccent(x, y, width(preview), height(preview),
				Math.max(4f, Theme.r(4.0f)), 2f, 0xFFF59E0B, 0xFFF59E0B);
			Render.text(t, x + 7f, y + 3f, 0xFFFFFFFF, true);
		}
	}
}
