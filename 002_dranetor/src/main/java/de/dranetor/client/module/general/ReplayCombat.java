/*
 * Tracks close-range fights between the local player and enemy players, sampling every tick and
 * grouping the samples into fights that replays can display and assess. attack records when the
 * local player strikes a visible enemy within reach. tick turns rising hurt times into given and
 * taken hits, detects sprint resets and appends samples through add. outcome later marks the
 * newest open fight against a named player as won or lost. write and read use one fixed binary
 * layout, and read checks counts, ordering and ranges; the methods that change state are
 * synchronized.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.coach.fight.Tip;
import de.dranetor.client.coach.util.Context;
import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;

/** Records close-range fights against enemies for replays. */
public final class ReplayCombat {
	/**
	 * GIVEN, TAKEN and RESET are bits in Sample.flags; OPEN, WON and LOST are values of
	 * Fight.result.
	 */
	public static final int GIVEN = 1;
	public static final int TAKEN = 1 << 1;
	public static final int RESET = 1 << 2;
	public static final int OPEN = 0;
	public static final int WON = 1;
	public static final int LOST = 2;

	/**
	 * Both caps are enforced in add and in read; MAX_SAMPLES counts samples across all fights
	 * together.
	 */
	private static final int MAX_FIGHTS = 512;
	private static final int MAX_SAMPLES = 24_000;
	/**
	 * A hit more than GAP after a fight's last hit starts a new fight; OUTCOME_WINDOW limits how
	 * late an outcome can attach and how long an absent opponent is kept.
	 */
	private static final float GAP = 3.0F;
	private static final float OUTCOME_WINDOW = 6.0F;

	public static final class Sample {
		public final float at, distance, health;
		public final int armor, flags;
		Sample(float at, float distance, float health, int armor, int flags) {
			this.at = at; this.distance = distance; this.health = health;
			this.armor = armor; this.flags = flags;
		}
	}

	public static final class Fight {
		public final char team;
		private final List<Sample> samples = new ArrayList<>();
		private final List<Sample> view = Collections.unmodifiableList(samples);
		private int result;
		private float lastHit;

		Fight(char team) { this.team = team; }
		public List<Sample> samples() { return view; }
		public int result() { return result; }
		/**
		 * start and end assume at least one sample; add always adds one right after creating a
		 * fight, and read rejects empty fights.
		 */
		public float start() { return samples.get(0).at; }
		public float end() { return samples.get(samples.size() - 1).at; }
		/**
		 * A combo takes priority; otherwise hits given with no detected reset yield the W-tap
		 * reason, and an empty string means nothing was found.
		 */
		public String reason() {
			float turn = comboTurn();
			if (turn >= 0F) return Lang.tr("Drei Gegentreffer in Folge", "Three hits taken in a row");
			boolean given = false, reset = false;
			for (Sample s : samples) { given |= (s.flags & GIVEN) != 0; reset |= (s.flags & RESET) != 0; }
			return given && !reset ? Lang.tr("Kein W-Tap erkannt", "No W-tap detected") : "";
		}
		public String tip() {
			if (comboTurn() >= 0F)
				return Lang.tr(Tip.COMBOED.title, "Break the combo with a jump reset and a change of direction.");
			if (!reason().isEmpty())
				return Lang.tr(Tip.NO_RESET.title, "Reset your sprint after each hit (W-tap).");
			return Lang.tr(Tip.NO_STRAFE.title, "Vary your sideways movement.");
		}
		/**
		 * Returns the time of the first of three taken hits, each within 1.4 of the previous, with
		 * no given hit or reset in between, or -1 if none. Example: taken hits at 10.0, 10.8 and
		 * 11.5 return 10.0; a second hit at 11.5 instead restarts the chain there.
		 */
		public float comboTurn() {
			int chain = 0; float start = -1F, previous = -10F;
			for (Sample s : samples) {
				if ((s.flags & (GIVEN | RESET)) != 0) chain = 0;
				if ((s.flags & TAKEN) == 0) continue;
				if (chain == 0 || s.at - previous > .7F * 2F) { start = s.at; chain = 0; }
				previous = s.at;
				if (++chain == 3) return start;
			}
			return -1F;
		}
	}

	private static final class Opponent {
		final String name; final char team; int hurt;
		float attackAt = -10F, lastSwing = -10F;
		boolean swinging; Fight fight;
		Opponent(EntityPlayer player, char team) {
			name = player.func_70005_c_(); this.team = team; hurt = player.field_70737_aN;
		}
	}

	private final List<Fight> fights = new ArrayList<>();
	private final List<Fight> view = Collections.unmodifiableList(fights);
	private final Map<Integer, Opponent> opponents = new HashMap<>();
	/**
	 * ownHurt of -1 and selfId of MIN_VALUE make the first tick initialize its own hurt baseline
	 * instead of counting a hit.
	 */
	private int samples, ownHurt = -1, selfId = Integer.MIN_VALUE;
	private boolean forward, sprint;
	private float released = -10F;
	private Opponent lastGiven;

	public List<Fight> fights() { return view; }

	/**
	 * Keyed by entity id but recreated when the name differs. At 80 tracked opponents it returns
	 * null, and callers skip that player.
	 */
	private Opponent opponent(Minecraft mc, EntityPlayer player) {
		int id = player.func_145782_y();
		Opponent o = opponents.get(id);
		if (o == null || !o.name.equals(player.func_70005_c_())) {
			if (opponents.size() >= 80) return null;
			char team = mc.func_147114_u() == null ? '?' : Bedwars.teamOf(
					mc.func_147114_u().func_175102_a(player.func_110124_au()));
			o = new Opponent(player, team); opponents.put(id, o);
		}
		return o;
	}

	synchronized void attack(Minecraft mc, Entity entity, float t) {
		if (!Context.isEnemy(mc, entity) || !mc.field_71439_g.func_70685_l(entity)
				|| mc.field_71439_g.func_70032_d(entity) > 4.5) return;
		Opponent o = opponent(mc, (EntityPlayer) entity);
		if (o != null) o.attackAt = t;
	}

	synchronized void tick(Minecraft mc, float t) {
		EntityPlayer self = mc.field_71439_g;
		// A new local entity id resets the baselines so that stale hurt values and releases do not
		// carry over.
		if (selfId != self.func_145782_y()) {
			selfId = self.func_145782_y(); ownHurt = self.field_70737_aN;
			lastGiven = null; released = -10F;
		}
		boolean gotHurt = ownHurt >= 0 && self.field_70737_aN > ownHurt;
		ownHurt = self.field_70737_aN;
		boolean w = mc.field_71474_y.field_74351_w.func_151470_d();
		// Releasing forward within .65 of a given hit records the release; a reset is forward
		// pressed again, sprint turning on, and no more than .65 since that release.
		if (forward && !w && lastGiven != null && lastGiven.fight != null
				&& t - lastGiven.fight.lastHit <= .65F) released = t;
		boolean reset = w && !sprint && self.func_70051_ag() && t - released <= .65F;
		forward = w; sprint = self.func_70051_ag();

		Opponent incoming = null; EntityPlayer attacker = null; int candidates = 0;
		// Opponents whose entity is gone are dropped unless their fight had a hit within
		// OUTCOME_WINDOW, so outcome can still find them.
		for (Iterator<Map.Entry<Integer, Opponent>> it = opponents.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Opponent> e = it.next(); Opponent o = e.getValue();
			if (mc.field_71441_e.func_73045_a(e.getKey()) == null
					&& (o.fight == null || t - o.fight.lastHit > OUTCOME_WINDOW)) it.remove();
		}

		for (EntityPlayer enemy : mc.field_71441_e.field_73010_i) {
			float d = self.func_70032_d(enemy);
			Opponent o = opponents.get(enemy.func_145782_y());
			// Enemies beyond 5 are skipped unless their fight had a hit within GAP, so a running
			// fight keeps sampling at range.
			if ((d > 5F && (o == null || o.fight == null || t - o.fight.lastHit > GAP))
					|| !Context.isEnemy(mc, enemy) || !self.func_70685_l(enemy)) continue;
			o = opponent(mc, enemy);
			if (o == null) continue;
			// A given hit needs the enemy's hurt time to rise within .45 of our attack while
			// within 5.
			boolean hit = enemy.field_70737_aN > o.hurt && t - o.attackAt <= .45F && d <= 5F;
			o.hurt = enemy.field_70737_aN;
			if (enemy.field_82175_bq && (!o.swinging || enemy.field_110158_av <= 1)) o.lastSwing = t;
			o.swinging = enemy.field_82175_bq;
			// An enemy counts as attacker when we were hurt this tick, it is within 4.5, swung
			// within .35 and faces us.
			if (gotHurt && d <= 4.5 && t - o.lastSwing <= .35F && lookingAt(enemy, self))
				{ incoming = o; attacker = enemy; candidates++; }

			int flags = hit ? GIVEN : 0;
			// RESET is only marked on the last opponent hit while its fight is open and was hit
			// within 1; clearing released makes one release count once.
			if (reset && o == lastGiven && o.fight != null && o.fight.result == OPEN
					&& t - o.fight.lastHit <= 1F) { flags |= RESET; released = -10F; }
			if (hit) { o.attackAt = -10F; lastGiven = o; }
			add(o, t, d, self.func_110143_aJ(),
					self.func_70658_aO(), flags);
		}
		// A taken hit is only attributed when exactly one enemy could have dealt it.
		if (candidates == 1) add(incoming, t, self.func_70032_d(attacker),
				self.func_110143_aJ(), self.func_70658_aO(), TAKEN);
	}

	private static boolean lookingAt(EntityPlayer enemy, EntityPlayer self) {
		double dx = self.field_70165_t - enemy.field_70165_t;
		double dz = self.field_70161_v - enemy.field_70161_v;
		double yaw = Math.toRadians(enemy.field_70759_as);
		// This compares the enemy's facing vector (-sin yaw, cos yaw) with the direction to self,
		// so it holds within 60 degrees of facing, since cos 60° = 0.5.
		return dx * -Math.sin(yaw) + dz * Math.cos(yaw) > .5 * Math.hypot(dx, dz);
	}

	/**
	 * Only a given or taken hit may open a new fight. Samples with no flags are thinned to one per
	 * .145 after the last sample, and once MAX_SAMPLES is reached nothing more is added.
	 */
	private void add(Opponent o, float t, float distance, float health, int armor, int flags) {
		if (samples >= MAX_SAMPLES) return;
		Fight f = o.fight;
		if (f == null || f.result != OPEN || t - f.lastHit > GAP) {
			if ((flags & (GIVEN | TAKEN)) == 0 || fights.size() >= MAX_FIGHTS) return;
			f = new Fight(o.team); f.lastHit = t; o.fight = f; fights.add(f);
		}
		if ((flags & (GIVEN | TAKEN)) != 0) f.lastHit = t;
		if (flags == 0 && !f.samples.isEmpty() && t - f.end() < .145F) return;
		f.samples.add(new Sample(t, distance, health, armor, flags)); samples++;
	}

	/**
	 * The name match ignores case, and among open fights hit within OUTCOME_WINDOW the one with
	 * the latest hit wins; otherwise nothing changes.
	 */
	synchronized void outcome(String name, int result, float t) {
		if (name == null) return;
		Fight latest = null;
		for (Opponent o : opponents.values()) {
			Fight f = o.fight;
			if (name.equalsIgnoreCase(o.name) && f != null && f.result == OPEN
					&& t - f.lastHit <= OUTCOME_WINDOW
					&& (latest == null || f.lastHit > latest.lastHit)) latest = f;
		}
		if (latest != null) latest.result = result;
	}

	synchronized void write(DataOutputStream out) throws IOException {
		// Layout: short fight count; for each fight a char team, a byte result and a short sample
		// count, then per sample three floats and two bytes.
		out.writeShort(fights.size());
		for (Fight f : fights) {
			out.writeChar(f.team); out.writeByte(f.result); out.writeShort(f.samples.size());
			for (Sample s : f.samples) {
				out.writeFloat(s.at); out.writeFloat(s.distance); out.writeFloat(s.health);
				out.writeByte(s.armor); out.writeByte(s.flags);
			}
		}
	}

	static ReplayCombat read(DataInputStream in) throws IOException {
		ReplayCombat combat = new ReplayCombat();
		int count = in.readUnsignedShort();
		if (count > MAX_FIGHTS) throw new IOException("Too many replay fights");
		for (int i = 0; i < count; i++) {
			Fight fight = new Fight(in.readChar());
			fight.result = in.readUnsignedByte();
			int size = in.readUnsignedShort();
			// The total is added before the sample loop, so the MAX_SAMPLES cap is checked across
			// all fights before any samples are read.
			combat.samples += size;
			if (size == 0 || combat.samples > MAX_SAMPLES || fight.result > LOST)
				throw new IOException("Invalid replay fight");
			for (int j = 0; j < size; j++) {
				Sample sample = new Sample(in.readFloat(), in.readFloat(), in.readFloat(),
						in.readUnsignedByte(), in.readUnsignedByte());
				if (!Float.isFinite(sample.at) || sample.at < 0
						|| (j > 0 && sample.at < fight.end())
						|| !Float.isFinite(sample.distance) || sample.distance < 0
						|| !Float.isFinite(sample.health) || sample.health < 0
						|| sample.flags > (GIVEN | TAKEN | RESET))
					throw new IOException("Invalid replay fight sample");
				fight.samples.add(sample);
			}
			combat.fights.add(fight);
		}
		return combat;
	}
}
