package de.dranetor.client.ascy;

import com.google.gson.JsonObject;

/**
 * Lineare Level-Kurve für Ascy: Stufe n -> n+1 kostet {@code 60 + 4*(n-1)} XP.
 * Gespeichert wird die Gesamt-XP; {@link #CURVE_VERSION} wird als {@code levelCurve} mitgeschrieben.
 * <p>
 * Gesamt-XP für Level n ist die Summe der Stufenkosten davor: mit {@code m = n-1} gilt
 * {@code F_n = m * (60 + 2*(m-1))}. Level = die letzte Stufe, deren Gesamtkosten die Gesamt-XP
 * nicht übersteigen (1..2^31-1).
 */
public final class AscyLeveling
{

	/** Stufe n -> n+1 kostet {@code BASE_XP + GROWTH_XP*(n-1)}. */
	private static final int BASE_XP = 60, GROWTH_XP = 4;
	/** Version der {@link #xpForLevel Level-XP-Kurve}, gespeichert als {@code levelCurve}. */
	public static final int CURVE_VERSION = 1;
	/** Der alte Pro-Level-Faktor (alte Kurve: {@code 1+xp/60}), genutzt von {@link #migrate}. */
	private static final int LEGACY_XP_PER_LEVEL = 60;

	private AscyLeveling()
	{}

	/** XP für Stufe n -> n+1: {@code 60 + 4*(n-1)}, n>=1. */
	public static long xpForNextLevel(int n)
	{
		// Example: n = 3 costs 60 + 4*2 = 68. Any n below 1 is treated as 1.
		return (long) BASE_XP + (long) GROWTH_XP * (Math.max(1, n) - 1);
	}

	/** Gesamt-XP um Level n zu erreichen (F_1=0); bei Überlauf {@code Long.MAX_VALUE} (saturierend). */
	public static long xpForLevel(int n)
	{
		long m = Math.max(1, n) - 1;
		// m = 0 gives 58 here but still yields 0 below; m = 2 gives 62, so F_3 = 124 = 60 + 64.
		long term = (long) BASE_XP + 2L * (m - 1); // mittlere Kosten der Stufen 1..m
		// term is never below 58, so the division is safe; the check keeps m * term from wrapping.
		if (m > 0 && m > Long.MAX_VALUE / term)
		{
			return Long.MAX_VALUE;
		}
		return m * term;
	}

	/** Level zu Gesamt-XP: die letzte Stufe, deren Gesamtkosten {@code <= xp} (1..2^31-1),
	 *  per binärer Suche gegen {@link #xpForLevel}. */
	public static int level(long xp)
	{
		// Negative XP counts as 0, which is level 1.
		long total = Math.max(0, xp);
		int lo = 1, hi = Integer.MAX_VALUE;
		// Intervallbreite in long gerechnet: hi - lo + 1 läuft nicht über
		while (lo < hi)
		{
			// Upper middle: with lo = mid on success, a lower middle could stop the loop from
			// advancing. Example: xp 124 gives level 3, xp 123 gives level 2.
			int mid = lo + (int) (((long) hi - lo + 1) / 2);
			if (xpForLevel(mid) <= total)
			{
				lo = mid;
			}
			else
			{
				hi = mid - 1;
			}
		}
		return lo;
	}

	/** Neuer XP-Wert für einen alten Spielstand: Level nach alter Kurve ({@code 1+xpAlt/60}),
	 *  Rest-Bruch skaliert nach den neuen Kosten dieser Stufe. */
	public static long fromLegacyXp(long xpAlt)
	{
		long total = Math.max(0, Math.min(Integer.MAX_VALUE, xpAlt));
		// Example: 150 old XP gives old level 3 with 30 left over. That is 124 + 30*68/60 = 158,
		// which is still level 3 and half way, as before.
		int base = 1 + (int) (total / LEGACY_XP_PER_LEVEL);
		return xpForLevel(base) + (total % LEGACY_XP_PER_LEVEL) * xpForNextLevel(base) / LEGACY_XP_PER_LEVEL;
	}

	/** Rechnet alte Spielstände (ohne {@code levelCurve} oder mit älterer Version) auf die neue Kurve um.
	 *
	 * @param data der {@code ascy}-Block
	 * @return true wenn migriert wurde */
	public static boolean migrate(JsonObject data)
	{
		// Any stored levelCurve of 1 or more skips conversion, so running this twice never
		// converts twice.
		if (data.has("levelCurve") && data.get("levelCurve").getAsInt() >= 1)
		{
			return false; // neue Installation oder bereits migriert
		}
		// A missing xp becomes 0, which maps to 0 on the new curve.
		long xpAlt = data.has("xp") ? data.get("xp").getAsLong() : 0L;
		data.addProperty("xp", fromLegacyXp(xpAlt)); // auf die neue Kurve umgerechnet
		data.addProperty("levelCurve", CURVE_VERSION);
		return true;
	}

	/** Saturierend addieren - die Gesamt-XP darf nie überlaufen und damit das Level rückwärts springen. */
	public static long addXp(long xp, int delta)
	{
		long safe = Math.max(0, xp);
		// Zero or negative deltas never lower the total.
		if (delta <= 0)
		{
			return safe;
		}
		return safe > Long.MAX_VALUE - delta ? Long.MAX_VALUE : safe + delta;
	}
}
