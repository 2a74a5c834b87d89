package de.dranetor.client.ascy;

import com.google.gson.JsonArray;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ToastHud;

/**
 * Ascys Weg: Krieger, Baumeister, Stratege – vorgeschlagen nach der eigenen Spielweise.
 */
public final class AscyPath
{

	/**
	 * These values index RING and wrap around in cycle(); they must stay 0..3.
	 */
	public static final int NONE = 0, KRIEGER = 1, BAUMEISTER = 2, STRATEGE = 3;
	/** Ringfarben je Weg: keiner blau, Krieger rot, Baumeister grün, Stratege lila. */
	private static final int[][] RING = {{0xDDF4FF, 0x4F9EEA}, {0xFFD0B8, 0xE0343A}, {0xEAF7C8, 0x4FA33A}, {0xF3E3FF, 0x8A4FE0}};
	/** Bezugswerte je Weg (Kämpfe, Bauen+Bett gehalten, Betten) für den Vorschlag. */
	private static final float[] BASELINE = {3f, 5f, 2f};

	private AscyPath()
	{}

	private static String tr(String de, String en)
	{
		return Lang.english() ? en : de;
	}

	public static int current()
	{
		return current(AscyState.stage());
	}

	public static int current(int stage)
	{
		// A path only takes effect from stage 3 on; below that it counts as none.
		return stage >= 3 ? AscyState.path() : NONE;
	}

	public static String name(int p)
	{
		switch (p)
		{
			case KRIEGER:
				return tr("Krieger", "Warrior");
			case BAUMEISTER:
				return tr("Baumeister", "Builder");
			case STRATEGE:
				return tr("Stratege", "Strategist");
			default:
				return tr("Keiner", "None");
		}
	}

	public static int[] ringColors(int p)
	{
		// Out-of-range values are clamped to the nearest colour pair.
		return RING[Math.max(0, Math.min(RING.length - 1, p))];
	}

	/** Eine Runde in den Speicher – Kämpfe, Bauen+Bett gehalten, Betten zerstört. */
	public static void recordRound(int kills, int builds, int beds, boolean bedSurvived)
	{
		// Example: 20 blocks built with the bed kept gives 2 + 5 = 7.
		float builder = builds / 10f + (bedSurvived ? 5f : 0f);
		float strategist = beds * 5f;
		AscyState.addPathRound(kills, builder, strategist);
	}

	private static float[] averages()
	{
		JsonArray a = AscyState.pathRounds();
		float k = 0, b = 0, s = 0;
		int n = a.size();
		for (int i = 0; i < n; i++)
		{
			JsonArray r = a.get(i).getAsJsonArray();
			k += r.get(0).getAsFloat();
			b += r.get(1).getAsFloat();
			s += r.get(2).getAsFloat();
		}
		// With no rounds the sums are all zeros, which avoids dividing by zero.
		if (n == 0) return new float[] {k, b, s};
		return new float[] {k / n, b / n, s / n};
	}

	/**
	 * Der Weg, zu dem deine Spielweise passt (für Ascys einmaligen Vorschlag).
	 */
	public static int suggestion()
	{
		float[] a = averages();
		// Example: averages of 6, 5 and 2 give ratios 2, 1 and 1, so the result is Krieger.
		float[] r = {a[0] / BASELINE[0], a[1] / BASELINE[1], a[2] / BASELINE[2]};
		int best = 0;
		// Only a strictly larger ratio wins, so ties go to the earlier path. The result is always
		// 1..3, never NONE.
		for (int i = 1; i < 3; i++)
			if (r[i] > r[best]) best = i;
		return best + 1;
	}

	/**
	 * Genug Runden für einen Vorschlag?
	 */
	public static boolean enoughData()
	{
		return AscyState.pathRounds().size() >= 5;
	}

	/** Einmaliger Vorschlag – wählen darfst du selbst jederzeit im Ascy-Fenster. */
	public static void maybeSuggest()
	{
		if (AscyState.pathSuggested() || AscyState.path() != NONE) return;
		// The flag is set before the data check, so with fewer than 5 rounds the one chance is
		// used up without a message.
		AscyState.setPathSuggested();
		if (!enoughData()) return;
		int p = suggestion();
		AscyWidget.MENU.brain.say(tr("Ich glaub, ich werd ein " + name(p) + "!", "I think I'm becoming a " + name(p) + "!"), 5000);
		ToastHud.notice(tr("Ascy schlägt vor: ", "Ascy suggests: ") + name(p) + tr(" (im Ascy-Fenster wählen)",
				" (choose in the Ascy window)"), 0xFF6FE3F5);
	}

	/** Nächster Weg reihum (keiner -> Krieger -> Baumeister -> Stratege -> keiner). */
	public static void cycle()
	{
		int next = (AscyState.path() + 1) % 4;
		AscyState.setPath(next);
		AscyState.setPathSuggested(); // danach kein Vorschlag mehr
	}

	public static String situation()
	{
		switch (current())
		{
			case KRIEGER:
				return "weg_krieger";
			case BAUMEISTER:
				return "weg_baumeister";
			case STRATEGE:
				return "weg_stratege";
			default:
				// An empty situation gives an empty line in AscyLines.line.
				return "";
		}
	}

	/** Weg zurück auf keiner (Debug). */
	public static void debugReset()
	{
		AscyState.setPath(NONE);
	}

	public static String debugState()
	{
		float[] a = averages();
		return "Weg=" + name(current()) + " (" + current() + "), Vorschlag=" + name(suggestion()) + ", Runden=" + AscyState.pathRounds().size()
				+ ", Ø K=" + a[0] + " B=" + a[1] + " S=" + a[2];
	}
}
