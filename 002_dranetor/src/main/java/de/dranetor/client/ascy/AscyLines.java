/*
 * Keeps per-situation lines, a face name per situation and level ranks, read once from a bundled
 * JSON resource. Every public method calls load first, so the data is filled on first use. line
 * draws randomly without repeating the previous pick and fills placeholders. lineAt reads by
 * clamped index. expression and angry map the face name, and rank picks the highest rank reached.
 * All of this lives in shared static maps.
 */
package de.dranetor.client.ascy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;

/**
 * Das Sprüche-Register und die Ränge aus einer Datendatei. Gewählt wird zufällig,
 * nie dieselbe Zeile zweimal hintereinander, Platzhalter werden ersetzt.
 */
public final class AscyLines
{

	/**
	 * Each entry holds German at index 0 and English at index 1; callers choose by Lang.english().
	 */
	private static final Map<String, List<String[]>> LINES = new HashMap<>(); // Situation -> {de, en}
	private static final Map<String, String> FACES = new HashMap<>();
	/**
	 * Stores the index that line last returned for each situation, so the next draw can avoid it.
	 */
	private static final Map<String, Integer> LAST = new HashMap<>();
	/**
	 * Ranks stay in file order. rank lets later entries override earlier ones, so it relies on
	 * ascending ab_level.
	 */
	private static final List<Object[]> RANKS = new ArrayList<>(); // {ab_level, de, en}
	private static final Random RNG = new Random();
	private static boolean loaded;

	private AscyLines()
	{}

	private static synchronized void load()
	{
		if (loaded) return;
		// The flag is set before reading, so a failed load is not retried. The maps keep any
		// entries added before the exception, and unknown situations then yield "".
		loaded = true;
		try (InputStream in = AscyLines.class.getResourceAsStream("/assets/bwclient/ascy/ascy_sprueche.json"))
		{
			JsonObject o = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("situationen").entrySet())
			{
				JsonObject s = e.getValue().getAsJsonObject();
				List<String[]> l = new ArrayList<>();
				for (JsonElement z : s.getAsJsonArray("zeilen"))
					l.add(new String[] {z.getAsJsonObject().get("de").getAsString(), z.getAsJsonObject().get("en").getAsString()});
				LINES.put(e.getKey(), l);
				// A situation without "gesicht" counts as "normal".
				FACES.put(e.getKey(), s.has("gesicht") ? s.get("gesicht").getAsString() : "normal");
			}
			if (o.has("raenge")) for (JsonElement r : o.getAsJsonArray("raenge"))
			{
				JsonObject j = r.getAsJsonObject();
				RANKS.add(new Object[] {j.get("ab_level").getAsInt(), j.get("de").getAsString(), j.get("en").getAsString()});
			}
		}
		catch (Exception e)
		{
			BwLog.LOG.warn("Ascy-Sprüche nicht geladen: " + e);
		}
	}

	/**
	 * Eine zufällige Zeile der Situation, keine doppelte in Folge. {var}-Platzhalter ersetzen.
	 */
	public static synchronized String line(String situation, String... vars)
	{
		load();
		List<String[]> l = LINES.get(situation);
		if (l == null || l.isEmpty())
			return "";
		int i = RNG.nextInt(l.size());
		Integer last = LAST.get(situation);
		// On a repeat, the index shifts by 1 to size-1 steps modulo size, so it can never land on
		// the last pick. For example, with size 3, last 1 and i 1, nextInt(2)=1 gives (1+1+1)%3 =
		// 0.
		if (l.size() > 1 && last != null && i == last) i = (i + 1 + RNG.nextInt(l.size() - 1)) % l.size();
		LAST.put(situation, i);
		String s = Lang.english() ? l.get(i)[1] : l.get(i)[0];
		Minecraft mc = Minecraft.func_71410_x();
		// If func_110432_I is null, {player} becomes empty.
		s = s.replace("{player}", mc.func_110432_I() == null ? "" : mc.func_110432_I().func_111285_a()).replace("{version}", "9.47.319");
		// vars are key/value pairs, and an odd trailing key is ignored. For example, ("kills",
		// "5") turns {kills} into 5.
		for (int k = 0; k + 1 < vars.length; k += 2)
			s = s.replace("{" + vars[k] + "}", vars[k + 1]);
		// This drops that literal pair first. Any lowercase placeholder still left afterwards
		// becomes an ellipsis.
		s = s.replace("{richtung}/{direction}", "");
		return s.replaceAll("\\{[a-z]+\\}", "…");
	}

	/**
	 * Eine bestimmte Zeile der Situation - für Stellen, die nicht zufällig ziehen dürfen.
	 */
	public static synchronized String lineAt(String situation, int index)
	{
		load();
		List<String[]> l = LINES.get(situation);
		if (l == null || l.isEmpty())
			return "";
		// The index is clamped into range. For example, index 7 on three lines returns the last
		// line and -2 returns the first.
		String[] z = l.get(Math.max(0, Math.min(l.size() - 1, index)));
		return Lang.english() ? z[1] : z[0];
	}

	/**
	 * Der Gesichtsausdruck zur Situation (AscyPose-Konstante).
	 */
	public static int expression(String situation)
	{
		load();
		// An unknown situation or face name falls back to NORMAL.
		switch (FACES.getOrDefault(situation, "normal"))
		{
			case "freude":
			case "verliebt": return AscyPose.JOY;
			case "sieg": return AscyPose.VICTORY;
			case "traurig": return AscyPose.SAD;
			case "ueberrascht":
			case "wuetend":
			case "alarm": return AscyPose.SURPRISED;
			case "essen": return AscyPose.EAT;
			case "winken": return AscyPose.WAVE;
			case "muede": return AscyPose.SLEEP;
			default: return AscyPose.NORMAL;
		}
	}

	/**
	 * Ob die Situation "böse/alarmiert" ist.
	 */
	public static boolean angry(String situation)
	{
		load();
		String f = FACES.getOrDefault(situation, "");
		return f.equals("wuetend") || f.equals("alarm");
	}

	/**
	 * Rang zum Level: der höchste, den du erreicht hast.
	 */
	public static synchronized String rank(int level)
	{
		load();
		String out = "";
		for (Object[] r : RANKS)
			if (level >= (Integer) r[0]) out = Lang.english() ? (String) r[2] : (String) r[1];
		return out;
	}

	public static String debugCount()
	{
		load();
		int n = 0;
		for (List<String[]> l : LINES.values()) n += l.size();
		return LINES.size() + " Situationen, " + n + " Sprüche";
	}
}
