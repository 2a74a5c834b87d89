/*
 * Holds mutable drawing state for one Ascy: view angles and look direction, the current and
 * previous face with a blend between them, needs values, chosen cosmetics and progress counters,
 * plus shared-state flags. The int constants are face ids; AscyLines.expression returns them.
 */
package de.dranetor.client.ascy;

public final class AscyPose
{

	public boolean shared;
	public boolean sharedCosmos;
	public boolean sharedOld;
	public boolean sharedFriday;
	/** 0 = keiner, 1/2/3 = Krieger/Baumeister/Stratege. */
	public int sharedPath;
	public boolean monthCrown;

	public static final int NORMAL = 0, JOY = 1, EAT = 2, SLEEP = 3, SURPRISED = 4, SAD = 5, WAVE = 6, VICTORY = 7, DIZZY = 8,
			E_HIGHFIVE = 9, E_CARDS = 10, E_DOUBLEFIST = 11, E_SHIELD = 12, E_FLAIL = 13, E_SHAKE = 14, E_BUG = 15, E_POINT = 16,
			E_FLEX = 17, E_THUMBSUP = 18, E_SLOWMO = 19, E_SELFIE = 20, E_PURR = 21, E_SWORD = 22;
	public float yaw, pitch, time;
	public boolean motion = true;
	public float lookX, lookY;
	/**
	 * Holds one of the constants above; blend moves from previous to this face.
	 */
	public int expression = AscyPose.NORMAL; // das aktuelle Gesicht
	public int previous = AscyPose.NORMAL; // das vorige Gesicht
	public float blend = 1f; // Mischung previous -> expression
	public float ringSpin;
	public float hunger = 100f;
	public float mood = 100f;
	public float petGlow = -1f; // -1 = ruhig
	/**
	 * Defaults to 3, the lowest stage at which AscyPath.current(stage) reports a chosen path
	 * instead of NONE.
	 */
	public int stage = 3;
	public float red;
	public int food;
	public float grow = 1f;
	public int head;
	public int moonSkin;
	public int ringSkin;
	public int trail;
	public float alpha = 1f;
	public float morseGlow = -1f; // -1 = ruhig
	public float moonGlow;
	// gewählte Kosmetik je Slot, leer = keine
	public String rHut = "", rRing = "", rMond = "", rAntenne = "", rSkin = "", rSpur = "";
	public long killGlowUntil;
	public boolean prestigeAura;
	public boolean emptyCup;
	public int progressRing;
	public int progressHat;
	public int progressTrail;
	public int ascyStars;
	public int progressConstellation;
}
