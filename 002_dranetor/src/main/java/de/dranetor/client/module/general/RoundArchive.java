/*
 * Keeps an on-disk archive of finished rounds: each round becomes a gzip-compressed JSON file,
 * plus an optional gzip 3D-replay file, under runden/ (simulated rounds under runden/sim), listed
 * in a small index.json that is cached in memory. saveNow writes a round file and then rewrites
 * the index, trimming real and simulated rounds separately to their own limits. list() builds the
 * index once, heals wrong sim flags and fills in rounds whose files exist but are not in the
 * index. The cached list is the one every change passes on to writeIndex. export packs a round
 * into a .bwreplay ZIP, and importAll turns received ZIPs back into archive entries. Most public
 * methods synchronize on the class, and revision() lets callers detect index changes.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

/**
 * Rundenzentrale – hält jede beendete Runde vor: Punkte, Ereignisse, Tode, Wege, den Kartenausschnitt
 * und den Coach-Bericht, dazu das 3D-Replay, falls vorhanden. Runden lassen sich als Datei teilen und
 * importieren. Über die Obergrenzen hinaus fallen die ältesten Runden raus.
 */
public final class RoundArchive
{
	/** Höchstzahl echter Runden im Archiv. */
	private static final int MAX = 5000;
	/** Simulationen zählen getrennt, damit sie echte Runden nicht verdrängen. */
	private static final int MAX_SIM = 100;
	/**
	 * Index entries, newest first; null until the first list() call, afterwards the exact list
	 * last handed to writeIndex, so in-place changes to its entries are visible to every caller.
	 */
	private static List<Entry> cache;

	/**
	 * Only static members; no instances are made.
	 */
	private RoundArchive()
	{
	}

	/** Ordner der echten Runden; Simulationen liegen im Unterordner sim. */
	private static File dir()
	{
		// Created on every call, so later file writes never fail for a missing folder.
		File d = ClientConfig.dataFile("runden");
		d.mkdirs();
		return d;
	}

	private static File simDir()
	{
		File d = new File(dir(), "sim");
		d.mkdirs();
		return d;
	}

	/** Rundendatei im echten Ordner, sonst im Simulator-Ordner. */
	private static File file(long id, String ext)
	{
		// Lookup order matters for reading and deleting: a real round wins, then runden/sim, and
		// if neither exists the real path is returned. Example: id 123 present only as
		// sim/123.json.gz yields the sim file; absent everywhere yields runden/123.json.gz.
		File f = new File(dir(), id + ext);
		if (f.isFile())
			return f;
		File s = new File(new File(dir(), "sim"), id + ext);
		return s.isFile() ? s : f;   /* nicht gefunden: echter Pfad zum Anlegen */
	}

	private static File index()
	{
		return new File(dir(), "index.json");
	}

	/** Positions-/Zeitwerte auf eine Nachkommastelle. */
	private static float r1(float v)
	{
		// Multiplies by 10, rounds to the nearest whole number and divides back. Example: 12.34
		// becomes 123.4, then 123, then 12.3; -0.05 becomes -0.5, which Math.round turns into 0,
		// giving 0.0.
		return Math.round(v * 10) / 10f;
	}

	// ==================================================================================================
	// Speichern (Hintergrund)
	// ==================================================================================================

	static void save(AiCoach.RoundLog r, String report)
	{
		// Each call starts its own daemon thread, so the caller is never blocked and the thread
		// does not keep the JVM alive; saveNow's lock serializes overlapping saves.
		Thread t = new Thread(() -> saveNow(r, report), "BwClient-Rundenarchiv");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Writes the round file, the optional replay file, and then the updated index, in that order.
	 * Any exception is only logged, so a round file can exist without an index entry; recover()
	 * adds such files back the next time the index is built from disk. r.map is overwritten with
	 * the cleaned name, so the caller's log changes too.
	 */
	static synchronized void saveNow(AiCoach.RoundLog r, String report)
	{
		try
		{
			JsonObject o = new JsonObject();
			o.addProperty("id", r.start);
			/* Kartennamen bereinigen */
			r.map = Bedwars.cleanMapName(r.map);
			o.addProperty("map", r.map);
			o.addProperty("won", r.won);
			o.addProperty("duration", r.durationSec);
	// Social data is kept only for real rounds that ended normally with a finished recording and
	// whose owner is exactly 32 lowercase hex characters; it goes into the index entry only, never
	// into the round file.
	boolean social = !r.sim && !r.abrupt && r.recordFinished
			&& r.socialOwner != null && r.socialOwner.matches("[a-f0-9]{32}");
	// Falls back to the round duration when no recording end time was set (0 or less).
	int socialEnd = r.recordEndSec > 0 ? r.recordEndSec : r.durationSec;
	// Bed time is the recorded loss if there is one, else the end time if the bed was seen, else
	// 0. Example: bedLostSec -1, bed seen, recordEndSec 0, duration 650 gives 650.
	int socialBed = r.bedLostSec >= 0 ? r.bedLostSec
			: r.recordBedSeen ? socialEnd : 0;
			o.addProperty("kills", r.kills);
			o.addProperty("finals", r.finals);
			o.addProperty("beds", r.beds);
			o.addProperty("score", r.score);
			o.addProperty("report", report);
			if (r.sim)
				o.addProperty("sim", true);    /* Simulator-Runde */
			// The same value goes to both the file and the index entry, so they cannot disagree.
			boolean mvp = AiCoach.bestOfTeam(r);   /* einmal berechnet, für Datei und Übersicht */
			if (r.unrated) o.addProperty("unrated", true);
			if (mvp) o.addProperty("mvp", true);
			// Teams is only stored together with a positive place; Entry.place 0 means no
			// placement.
			if (r.place > 0)
			{
				o.addProperty("place", r.place);
				o.addProperty("teams", r.teams);
			}
			if (r.abrupt) o.addProperty("abrupt", true);
			if (r.disconnectMate) o.addProperty("disconnect", true);
			if (AiCoach.partyMate(r)) o.addProperty("party", true);

			/* Armor-Zeit, Bett-Verlust, Effizienz */
			if (r.firstArmorSec >= 0) o.addProperty("firstArmor", r.firstArmorSec);
			if (r.bedLostSec >= 0)    o.addProperty("bedLost", r.bedLostSec);
			// A negative result is treated as not available and left out of the file; proStats
			// reads a missing "eff" back as -1.
			int eff = ProStats.efficiency(r.collected, r.purchases);
			if (eff >= 0) o.addProperty("eff", eff);

			/* Bettposition */
			if (r.bed != null)
			{
				// Only the first two coordinates of the bed are stored; load and proStats read
				// exactly two.
				JsonArray b = new JsonArray();
				b.add(new JsonPrimitive(r.bed[0]));
				b.add(new JsonPrimitive(r.bed[1]));
				o.add("bed", b);
			}

			/* der Weg, auf eine Nachkommastelle gerundet */
			o.add("path", points(r.path));

			/* Ereignisse */
			JsonArray ev = new JsonArray();
			for (AiCoach.Event e : r.events)
			{
				JsonObject eo = new JsonObject();
				eo.addProperty("s", e.sec);
				eo.addProperty("t", e.text);
				eo.addProperty("x", r1(e.x));
				eo.addProperty("z", r1(e.z));
				ev.add(eo);
			}
			o.add("events", ev);

			/* Tode mit dem Ressourcenstand */
			JsonArray deaths = new JsonArray();
			for (AiCoach.Death d : r.deaths)
			{
				JsonObject dd = new JsonObject();
				dd.addProperty("s", d.sec);
				dd.addProperty("c", d.cause);
				if (d.killer != null) dd.addProperty("k", d.killer);
				dd.addProperty("f", d.finalDeath);
				if (d.resources != null)
				{
					JsonArray res = new JsonArray();
					// Death resources are stored as a plain number array in their original order;
					// load reads back at most four of them.
					for (int v : d.resources) res.add(new JsonPrimitive(v));
					dd.add("r", res);
				}
				deaths.add(dd);
			}
			o.add("deaths", deaths);

			/* Spieler mit Team und Weg */
			JsonObject pl = new JsonObject();
			for (Map.Entry<String, AiCoach.PlayerTrack> e : r.players.entrySet())
			{
				JsonObject po = new JsonObject();
				po.addProperty("team", String.valueOf(e.getValue().team));
				po.add("pts", points(e.getValue().pts));
				pl.add(e.getKey(), po);
			}
			o.add("players", pl);

			JsonArray mates = new JsonArray();
			for (String m : r.mates) mates.add(new JsonPrimitive(m));
			o.add("mates", mates);

			/* Kartenausschnitt als PNG */
			int[] b = r.terrain.bounds();
			if (b != null)
			{
				// bounds() gives inclusive corner coordinates, hence the +1; each side is capped
				// at 1024 pixels from the lower corner. Example: {-100, -50, 1000, 60} gives w =
				// min(1024, 1101) = 1024 and h = 111.
				int w = Math.min(1024, b[2] - b[0] + 1);
				int h = Math.min(1024, b[3] - b[1] + 1);
				int[] px = r.terrain.pixels(b[0], b[1], w, h);
				JsonObject t = new JsonObject();
				t.addProperty("x", b[0]);
				t.addProperty("z", b[1]);
				t.addProperty("w", w);
				t.addProperty("h", h);
				t.addProperty("png", Base64.getEncoder().encodeToString(png(px, w, h)));
				o.add("terrain", t);
			}

			File folder = r.sim ? simDir() : dir();
			// The file name is the round's start time, which also serves as its id everywhere in
			// the archive.
			File f = new File(folder, r.start + ".json.gz");
			try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(f)), StandardCharsets.UTF_8))
			{
				w.write(o.toString());
			}

			/* das 3D-Replay dazu */
			if (r.replay != null && !r.replay.isEmpty())
				try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
						new GZIPOutputStream(new FileOutputStream(new File(folder, r.start + ".replay.gz"))))))
				{
					r.replay.write(out);
				}

			/* Übersicht aktualisieren */
			List<Entry> list = new ArrayList<>(list());
			// Saving an id that already exists replaces its entry instead of adding a duplicate.
			list.removeIf(e -> e.id == r.start);
			Entry en = new Entry();
			en.id = r.start;
			en.map = r.map == null ? "" : r.map;
			en.won = r.won;
			en.kills = r.kills;
			en.finals = r.finals;
			en.beds = r.beds;
			en.deaths = r.deaths.size();
			en.score = r.score;
			en.durationSec = r.durationSec;
			if (social)
			{
				en.socialOwner = r.socialOwner;
				en.socialEndSec = socialEnd;
				en.socialBedSec = socialBed;
			}
			en.lobby = r.lobby;
			en.players.addAll(r.players.keySet());
			en.sim = r.sim;
			en.unrated = r.unrated;
			en.mvp = mvp;
			en.place = r.place;
			en.teams = r.teams;
			en.abrupt = r.abrupt;
			en.disconnect = r.disconnectMate;
			en.party = AiCoach.partyMate(r);
			// The new round goes in front so the list stays newest first, which the trimming loop
			// below relies on.
			list.add(0, en);
			/* Quoten getrennt: Simulationen dürfen echte Runden nie verdrängen. */
			int real = 0, sim = 0;
			// Walks from newest to oldest and removes every entry beyond its own quota, deleting
			// its files from whichever folder holds them. Example: with 100 sims stored, saving
			// one more removes the 101st sim and leaves all real rounds alone.
			for (Iterator<Entry> it = list.iterator(); it.hasNext();)
			{
				Entry e = it.next();
				// Only the counter for the entry's kind is increased, so real and simulated rounds
				// never count against each other.
				if (e.sim ? ++sim > MAX_SIM : ++real > MAX)
				{
					it.remove();
					file(e.id, ".json.gz").delete();
					file(e.id, ".replay.gz").delete();
				}
			}
			// Also replaces the cache with this copy and raises the revision.
			writeIndex(list);
		}
		catch (Exception e)
		{
			BwLog.LOG.warn("Rundenzentrale: Runde nicht gespeichert", e);
		}
	}

	/**
	 * Flattens each point to three consecutive numbers rounded to one decimal place. Example:
	 * [12.34, 5.0, -3.06] becomes 12.3, 5.0, -3.1.
	 */
	private static JsonArray points(List<float[]> pts)
	{
		JsonArray a = new JsonArray();
		for (float[] p : pts)
		{
			a.add(new JsonPrimitive(r1(p[0])));
			a.add(new JsonPrimitive(r1(p[1])));
			a.add(new JsonPrimitive(r1(p[2])));
		}
		return a;
	}

	/**
	 * Reads the array back as triples; a leftover of one or two numbers at the end is dropped.
	 * Example: 7 numbers give two points.
	 */
	private static List<float[]> points(JsonArray a)
	{
		List<float[]> out = new ArrayList<>();
		for (int i = 0; i + 2 < a.size(); i += 3)
			out.add(new float[] {a.get(i).getAsFloat(), a.get(i + 1).getAsFloat(), a.get(i + 2).getAsFloat()});
		return out;
	}

	// ==================================================================================================
	// Pro-Werte aus einer archivierten Runde zurückgewinnen
	// ==================================================================================================

	private static final Map<Long, ProStats.Values> PRO_CACHE = new HashMap<>();

	/** Pro-Werte einer archivierten Runde (gelesen wird je Runde nur einmal). */
	public static ProStats.Values proStats(long id)
	{
		// The cache lookup and the later store hold the lock only briefly, so the file is read
		// outside the lock.
		synchronized (PRO_CACHE)
		{
			ProStats.Values c = PRO_CACHE.get(id);
			if (c != null) return c;
		}
		ProStats.Values v = new ProStats.Values();
		// Reads only the real folder; for an id stored only under sim, or an unreadable file, the
		// default empty Values are returned.
		File f = new File(ClientConfig.dataFile("runden"), id + ".json.gz");
		if (f.isFile())
		{
			try (Reader rd = new InputStreamReader(new GZIPInputStream(new FileInputStream(f)), StandardCharsets.UTF_8))
			{
				JsonObject o = new JsonParser().parse(rd).getAsJsonObject();
				// Absent fields get the same defaults saveNow implies by leaving them out: -1 for
				// times and efficiency, 0 for counts.
				int firstArmor = o.has("firstArmor") ? o.get("firstArmor").getAsInt() : -1;
				int bedLost = o.has("bedLost") ? o.get("bedLost").getAsInt() : -1;
				int eff = o.has("eff") ? o.get("eff").getAsInt() : -1;
				int duration = o.has("duration") ? o.get("duration").getAsInt() : 0;
				int finals = o.has("finals") ? o.get("finals").getAsInt() : 0;
				List<ProStats.DeathIn> deaths = new ArrayList<>();
				if (o.has("deaths"))
					for (JsonElement el : o.getAsJsonArray("deaths"))
					{
						JsonObject d = el.getAsJsonObject();
						int sec = d.has("s") ? d.get("s").getAsInt() : -1;
						// Only the death time and whether the cause was "Void" (matched without
						// regard to case) are passed on.
						boolean isVoid = d.has("c") && "Void".equalsIgnoreCase(d.get("c").getAsString());
						deaths.add(new ProStats.DeathIn(sec, isVoid));
					}
				float[] bed = null;
				if (o.has("bed"))
				{
					JsonArray b = o.getAsJsonArray("bed");
					bed = new float[] {b.get(0).getAsFloat(), b.get(1).getAsFloat()};
				}
				List<float[]> path = o.has("path") ? points(o.getAsJsonArray("path")) : null;
				v = ProStats.compute(firstArmor, bedLost, eff, duration, finals, deaths, bed, path);
			}
			catch (Exception e)
			{
				BwLog.LOG.info("Statistik (Pro): Runde " + id + " nicht lesbar: " + e);
			}
		}
		// Failed reads are cached too, so each id is read at most once per session; entries are
		// never removed.
		synchronized (PRO_CACHE) {PRO_CACHE.put(id, v);}
		return v;
	}

	/**
	 * Expects w*h ARGB values in rows of width w, as produced by terrain.pixels.
	 */
	private static byte[] png(int[] px, int w, int h) throws Exception
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, w, h, px, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ==================================================================================================
	// Lesen
	// ==================================================================================================

	/** @return Übersicht der archivierten Runden, neueste zuerst (ohne Pfade). */
	public static synchronized List<Entry> list()
	{
		// After the first call the same list object is returned every time, so callers that change
		// membership must work on a copy.
		if (cache != null) return cache;
		List<Entry> out = new ArrayList<>();
		try
		{
			// A missing index simply yields an empty list, which recover() then fills from the
			// round files.
			if (index().isFile())
				try (Reader rd = new InputStreamReader(new FileInputStream(index()), StandardCharsets.UTF_8))
				{
					for (JsonElement e : new JsonParser().parse(rd).getAsJsonArray())
					{
						JsonObject o = e.getAsJsonObject();
						Entry en = new Entry();
						en.id = o.get("id").getAsLong();
						en.map = Bedwars.cleanMapName(o.has("map") ? o.get("map").getAsString() : "");
						en.won = o.has("won") && o.get("won").getAsBoolean();
						en.kills = o.has("kills") ? o.get("kills").getAsInt() : 0;
						en.finals = o.has("finals") ? o.get("finals").getAsInt() : 0;
						en.beds = o.has("beds") ? o.get("beds").getAsInt() : 0;
						en.deaths = o.has("deaths") ? o.get("deaths").getAsInt() : 0;
						en.score = o.has("score") ? o.get("score").getAsInt() : 0;
						en.durationSec = o.has("duration") ? o.get("duration").getAsInt() : 0;
						// Social fields are taken only when all three are present, otherwise the
						// entry keeps its empty defaults.
						readSocial(en, o);
						en.lobby = o.has("lobby") ? o.get("lobby").getAsInt() : -1;
						en.sharedBy = o.has("sharedBy") ? o.get("sharedBy").getAsString() : "";
						en.sim = o.has("sim") && o.get("sim").getAsBoolean();
						en.unrated = o.has("unrated") && o.get("unrated").getAsBoolean();
						en.mvp = o.has("mvp") && o.get("mvp").getAsBoolean();
						en.place = o.has("place") ? o.get("place").getAsInt() : 0;
						en.teams = o.has("teams") ? o.get("teams").getAsInt() : 0;
						en.abrupt = o.has("abrupt") && o.get("abrupt").getAsBoolean();
						en.crashed = o.has("crashed") && o.get("crashed").getAsBoolean();
						en.disconnect = o.has("disconnect") && o.get("disconnect").getAsBoolean();
						en.party = o.has("party") && o.get("party").getAsBoolean();
						if (o.has("players"))
							for (JsonElement p : o.getAsJsonArray("players"))
								en.players.add(p.getAsString());
						out.add(en);
					}
				}
		}
		catch (Exception e)
		{
			BwLog.LOG.warn("Rundenzentrale: Übersicht nicht lesbar: " + e);
		}
		// Both repairs always run, and either change causes a rewrite. A read error above still
		// leaves a partial list, and that list is cached, so a broken index is not re-read until
		// restart.
		boolean fixed = repairSim(out);
		if (recover(out) | fixed)
			try
			{
				writeIndex(out);
			}
			catch (Exception e)
			{
				BwLog.LOG.warn("Rundenzentrale: Übersicht nicht gespeichert: " + e);
			}
		return cache = out;
	}

	/**
	 * Baut Runden, die in runden/ oder runden/sim liegen, aber in der Übersicht fehlen, aus ihren
	 * Rundendateien nach.
	 */
	private static boolean recover(List<Entry> list)
	{
		// Files whose name is not a number, or whose id is already listed, are skipped. The
		// index-only fields lobby, sharedBy and social data are not in round files, so recovered
		// entries keep their defaults.
		Set<Long> known = new HashSet<>();
		for (Entry e : list) known.add(e.id);
		boolean added = false;
		for (File d : new File[] {dir(), new File(dir(), "sim")})
		{
			// Decided by folder name alone; every file found in runden/sim is marked as simulated
			// even without the flag.
			boolean simDir = d.getName().equals("sim");
			File[] files = d.listFiles((x, n) -> n.endsWith(".json.gz"));
			for (File f : files == null ? new File[0] : files)
			{
			long id;
			// Example: 1700000000000.json.gz gives that id, while notes.json.gz throws and is
			// skipped.
			try { id = Long.parseLong(f.getName().replace(".json.gz", "")); }
			catch (NumberFormatException e) { continue; }   /* keine Runden-ID im Namen */
			if (known.contains(id)) continue;
			try (Reader rd = new InputStreamReader(new GZIPInputStream(new FileInputStream(f)), StandardCharsets.UTF_8))
			{
				JsonObject o = new JsonParser().parse(rd).getAsJsonObject();
				Entry en = new Entry();
				en.id = id;
				en.map = Bedwars.cleanMapName(o.has("map") ? o.get("map").getAsString() : "");
				en.won = o.has("won") && o.get("won").getAsBoolean();
				en.kills = o.has("kills") ? o.get("kills").getAsInt() : 0;
				en.finals = o.has("finals") ? o.get("finals").getAsInt() : 0;
				en.beds = o.has("beds") ? o.get("beds").getAsInt() : 0;
				// Round files hold the death list, so its length is used, while the index stores
				// only the count.
				en.deaths = o.has("deaths") ? o.getAsJsonArray("deaths").size() : 0;
				en.score = o.has("score") ? o.get("score").getAsInt() : 0;
				en.durationSec = o.has("duration") ? o.get("duration").getAsInt() : 0;
				// Round files key players by name, so only the keys are taken.
				en.sim = o.has("sim") && o.get("sim").getAsBoolean() || simDir;
				en.unrated = o.has("unrated") && o.get("unrated").getAsBoolean();
				en.mvp = o.has("mvp") && o.get("mvp").getAsBoolean();
				en.place = o.has("place") ? o.get("place").getAsInt() : 0;
				en.teams = o.has("teams") ? o.get("teams").getAsInt() : 0;
				en.abrupt = o.has("abrupt") && o.get("abrupt").getAsBoolean();
				en.crashed = o.has("crashed") && o.get("crashed").getAsBoolean();
				en.disconnect = o.has("disconnect") && o.get("disconnect").getAsBoolean();
				en.party = o.has("party") && o.get("party").getAsBoolean();
				if (o.has("players"))
					for (Map.Entry<String, JsonElement> p : o.getAsJsonObject("players").entrySet())
						en.players.add(p.getKey());
				list.add(en);
				known.add(id);
				added = true;
			}
			catch (Exception e)
			{
				BwLog.LOG.warn("Rundenzentrale: " + f.getName() + " nicht lesbar: " + e);   /* einzelne Kaputte bremsen nicht */
			}
			}
		}
		if (added)
		{
			// Re-sorted by id in descending order, which keeps newest first, since ids are start
			// times.
			list.sort((a, b) -> Long.compare(b.id, a.id));
			BwLog.LOG.info("Rundenzentrale: fehlende Runden in der Übersicht nachgetragen");
		}
		return added;
	}

	/**
	 * Heilt Einträge, die als Simulator markiert sind, deren Rundendatei im echten Ordner aber kein
	 * Simulator-Flag trägt. Ist die Datei nicht lesbar, bleibt der Eintrag unverändert.
	 */
	private static boolean repairSim(List<Entry> list)
	{
		// Checks only entries flagged sim whose file lies in the real folder; a file without a
		// true "sim" flag clears the entry's flag. Entries whose file is in runden/sim are left as
		// they are.
		boolean fixed = false;
		for (Entry en : list)
		{
			File f = new File(dir(), en.id + ".json.gz");
			if (!en.sim || !f.isFile()) continue;
			try (Reader rd = new InputStreamReader(new GZIPInputStream(new FileInputStream(f)), StandardCharsets.UTF_8))
			{
				JsonObject o = new JsonParser().parse(rd).getAsJsonObject();
				if (!o.has("sim") || !o.get("sim").getAsBoolean()) { en.sim = false; fixed = true; }
			}
			catch (Exception ignored)
			{
				/* nicht lesbar: Eintrag bleibt unverändert */
			}
		}
		if (fixed) BwLog.LOG.info("Rundenzentrale: echte Runden waren als Simulator markiert – korrigiert");
		return fixed;
	}

	/** Zählt jede Änderung der Übersicht. */
	private static volatile int revision;

	/**
	 * Raised by each writeIndex call, even when the write then fails; the field is volatile, so
	 * other threads see the new value without locking.
	 */
	public static int revision()
	{
		return revision;
	}

	/** Gibt Runden ohne gespeicherten Map-Namen den an ihren Inseln erkannten Namen. Gibt die Anzahl zurück. */
	static synchronized int inferMaps(Map<Long, String> names)
	{
		// Changes only real entries without a map name, editing the cached entries in place, and
		// rewrites the index only if at least one name was set.
		if (names.isEmpty()) return 0;
		List<Entry> list = list();
		int n = 0;
		for (Entry en : list)
		{
			String m = names.get(en.id);
			if (m != null && (en.map == null || en.map.isEmpty()) && !en.sim)
			{
				en.map = m;
				n++;
			}
		}
		if (n > 0)
			try
			{
				writeIndex(list);
				BwLog.LOG.info("Rundenzentrale: " + n + " alten Runden den Map-Namen gegeben (an den Inseln erkannt)");
			}
			catch (Exception e)
			{
				BwLog.LOG.warn("Rundenzentrale: Map-Namen nicht gespeichert: " + e);
			}
		return n;
	}

	private static void readSocial(Entry entry, JsonObject saved)
	{
		// Returns early unless owner, end and bed are all present, so an entry never gets only
		// part of its social data.
		if (!saved.has("socialOwner") || !saved.has("socialEnd") || !saved.has("socialBed")) return;
		entry.socialOwner = saved.get("socialOwner").getAsString();
		entry.socialEndSec = saved.get("socialEnd").getAsInt();
		entry.socialBedSec = saved.get("socialBed").getAsInt();
	}

	private static synchronized void writeIndex(List<Entry> list) throws Exception
	{
		// Also runs when called from other synchronized methods, because the class lock is
		// reentrant.
		revision++;
		JsonArray a = new JsonArray();
		for (Entry en : list)
		{
			JsonObject o = new JsonObject();
			o.addProperty("id", en.id);
			o.addProperty("map", Bedwars.cleanMapName(en.map));
			o.addProperty("won", en.won);
			o.addProperty("kills", en.kills);
			o.addProperty("finals", en.finals);
			o.addProperty("beds", en.beds);
			o.addProperty("deaths", en.deaths);
			o.addProperty("score", en.score);
			o.addProperty("duration", en.durationSec);
			// An empty owner means no social data, matching saveNow, which fills it only when the
			// round qualified.
			if (!en.socialOwner.isEmpty())
			{
				o.addProperty("socialOwner", en.socialOwner);
				o.addProperty("socialEnd", en.socialEndSec);
				o.addProperty("socialBed", en.socialBedSec);
			}
			if (en.lobby >= 0) o.addProperty("lobby", en.lobby);
			if (!en.sharedBy.isEmpty()) o.addProperty("sharedBy", en.sharedBy);
			if (en.sim) o.addProperty("sim", true);
			if (en.unrated) o.addProperty("unrated", true);
			if (en.mvp) o.addProperty("mvp", true);
			if (en.place > 0)
			{
				o.addProperty("place", en.place);
				o.addProperty("teams", en.teams);
			}
			if (en.abrupt) o.addProperty("abrupt", true);
			if (en.crashed) o.addProperty("crashed", true);
			if (en.disconnect) o.addProperty("disconnect", true);
			if (en.party) o.addProperty("party", true);
			JsonArray p = new JsonArray();
			for (String s : en.players) p.add(new JsonPrimitive(s));
			o.add("players", p);
			a.add(o);
		}
		// The cache is replaced only after the write returned, so a failed write leaves the old
		// cache in place.
		JsonFiles.writeAtomic(index(), a.toString());
		cache = list;
	}

	/** Markiert eine abgebrochene Runde nachträglich als Absturz. */
	public static synchronized boolean markCrashed(long id)
	{
		// The list is copied, but its entries are the cached objects, so the crashed flag is
		// visible in list() even if the write fails. Only an abrupt, not yet crashed round is
		// changed; otherwise false is returned.
		List<Entry> list = new ArrayList<>(list());
		for (Entry en : list)
			if (en.id == id && en.abrupt && !en.crashed)
			{
				en.crashed = true;
				try
				{
					writeIndex(list);
				}
				catch (Exception e)
				{
					BwLog.LOG.warn("Rundenzentrale: Absturz-Schutz nicht gespeichert: " + e);
				}
				return true;
			}
		return false;
	}

	/**
	 * Absturz-Schutz beim Start: sucht die jüngste abgebrochene, noch nicht markierte echte Runde und
	 * markiert sie als Absturz, wenn ein passendes Crash-Log (hs_err_pid* oder crash-*) im
	 * Minecraft-Ordner, dessen Elternordner oder crash-reports liegt.
	 */
	public static void checkCrashProtection(File mcDir)
	{
		try
		{
			/* die jüngste abgebrochene, noch nicht markierte echte Runde */
			Entry last = null;
			// Because the list is newest first, the first match is the most recent abrupt real
			// round.
			for (Entry en : list())
				if (en.abrupt && !en.crashed && !en.sim) { last = en; break; }
			if (last == null) return;
			// Ids are start times in milliseconds, so adding the duration in milliseconds gives
			// the end time.
			long roundEnd = last.id + last.durationSec * 1000L;   /* Startzeit plus Rundendauer */
			long now = System.currentTimeMillis();
			// Example: start T, duration 600 s gives end T + 600000; a log last changed at T +
			// 700000 lies inside the 5-minute grace period up to T + 900000 and counts if it is
			// less than 6 hours old.
			long newest = 0;
			// The parent folder can be null, hence the check below; only the newest matching file
			// across all three folders is compared with the window.
			for (File dir : new File[] {mcDir, mcDir.getParentFile(), new File(mcDir, "crash-reports")})
				if (dir != null && dir.isDirectory())
				{
					File[] fs = dir.listFiles((d, n) -> n.startsWith("hs_err_pid") || n.startsWith("crash-"));
					if (fs != null)
						for (File f : fs)
							newest = Math.max(newest, f.lastModified());
				}
			/* Crashlog muss nach dem Rundenstart und spätestens 5 Minuten nach dem Rundenende
			   entstanden sein und darf höchstens 6 Stunden alt sein. */
			if (newest >= last.id && newest <= roundEnd + 300_000L && now - newest < 6 * 3600_000L
					&& markCrashed(last.id))
				BwLog.LOG.info("Rundenzentrale: Absturz-Schutz – Runde " + last.id
						+ " zählt nicht für Ranked (Crash-Log gefunden)");
		}
		catch (Exception e)
		{
			BwLog.LOG.warn("Rundenzentrale: Absturz-Prüfung fehlgeschlagen: " + e);
		}
	}

	/** Entfernt eine Runde samt ihrer Dateien aus dem Archiv. */
	public static synchronized void delete(long id)
	{
		// Files are deleted from whichever folder holds them, and the index is rewritten even if
		// the id was not listed.
		List<Entry> list = new ArrayList<>(list());
		list.removeIf(e -> e.id == id);
		file(id, ".json.gz").delete();
		file(id, ".replay.gz").delete();
		try
		{
			writeIndex(list);
		}
		catch (Exception e)
		{
			BwLog.LOG.warn("Rundenzentrale: Löschen fehlgeschlagen", e);
		}
	}

	// ==================================================================================================
	// Teilen
	// ==================================================================================================

	/** Ordner für geteilte Replays, mit Unterordner für empfangene. */
	public static File shareDir()
	{
		// The folder for received files is created here so users can drop files in without
		// creating it first.
		File d = ClientConfig.dataFile("replays-teilen");
		new File(d, "empfangen").mkdirs();
		return d;
	}

	/**
	 * Exportiert eine Runde als .bwreplay-ZIP in den Teilen-Ordner. Gibt die Datei zurück, oder null,
	 * wenn die Runde fehlt oder der Export scheitert.
	 */
	public static File export(long id)
	{
		// If an id were listed twice, the last match would win; a missing round file returns null
		// even when the entry exists.
		Entry en = null;
		for (Entry e : list()) if (e.id == id) en = e;
		File json = file(id, ".json.gz"), replay = file(id, ".replay.gz");
		if (en == null || !json.isFile()) return null;
		String me = Minecraft.func_71410_x().func_110432_I().func_111285_a();
		// Everything except letters, digits, underscore and hyphen is stripped, keeping the file
		// name portable; an empty map name becomes "Runde".
		String map = en.map.isEmpty() ? "Runde" : en.map.replaceAll("[^A-Za-z0-9_-]", "");
		File out = new File(shareDir(), "Bedwars-" + map + "-"
				+ new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date(id)) + "-" + me + ".bwreplay");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out)))
		{
			JsonObject meta = new JsonObject();
			meta.addProperty("format", 1);
			meta.addProperty("id", en.id);
			meta.addProperty("map", en.map);
			meta.addProperty("won", en.won);
			meta.addProperty("kills", en.kills);
			meta.addProperty("finals", en.finals);
			meta.addProperty("beds", en.beds);
			meta.addProperty("deaths", en.deaths);
			meta.addProperty("score", en.score);
			meta.addProperty("duration", en.durationSec);
			// A round that was itself imported keeps its original sharer instead of the current
			// user.
			meta.addProperty("by", en.sharedBy.isEmpty() ? me : en.sharedBy);
			JsonArray pl = new JsonArray();
			for (String s : en.players) pl.add(new JsonPrimitive(s));
			meta.add("players", pl);
			z.putNextEntry(new ZipEntry("meta.json"));
			z.write(meta.toString().getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
			z.putNextEntry(new ZipEntry("round.json.gz"));   /* Rohdaten 1:1 */
			// The gzip round file is copied unchanged, so importAll can write it back as is.
			Files.copy(json.toPath(), z);
			z.closeEntry();
			if (replay.isFile())
			{
				z.putNextEntry(new ZipEntry("replay.gz"));
				Files.copy(replay.toPath(), z);
				z.closeEntry();
			}
			// Returned from inside the try block, so the ZIP is closed and complete before the
			// caller gets the file.
			return out;
		}
		catch (Exception e)
		{
			BwLog.LOG.warn("Replay-Export fehlgeschlagen", e);
			// Removes a partly written ZIP so no broken file is left behind.
			out.delete();
			return null;
		}
	}

	/** Importiert alle freigegebenen Replays aus dem Empfangen-Ordner ins Archiv (idempotent). */
	public static synchronized int importAll()
	{
		// A received file is moved to empfangen/importiert once it has been read without error,
		// even if its id was already present. Files that throw or lack the required entries stay
		// in place, so they are tried again on the next call.
		File in = new File(shareDir(), "empfangen");
		File[] files = in.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".bwreplay"));
		if (files == null) return 0;
		int added = 0;
		List<Entry> list = new ArrayList<>(list());
		for (File f : files)
		{
			try (ZipFile z = new ZipFile(f))
			{
				ZipEntry me = z.getEntry("meta.json"), rj = z.getEntry("round.json.gz");
				// Without the metadata or round entry the archive is skipped and stays in
				// empfangen, because continue bypasses the move below.
				if (me == null || rj == null) continue;
				JsonObject o;
				try (Reader rd = new InputStreamReader(z.getInputStream(me), StandardCharsets.UTF_8))
				{
					o = new JsonParser().parse(rd).getAsJsonObject();
				}
				long id = o.get("id").getAsLong();
				boolean exists = false;
				// Ids already present, imported ones included, are not copied again, which makes
				// repeated imports add nothing.
				for (Entry e : list) exists |= e.id == id;
				if (!exists)
				{
					// Imported rounds always go to the real folder and are never marked as
					// simulated.
					Files.copy(z.getInputStream(rj), new File(dir(), id + ".json.gz").toPath(),
							StandardCopyOption.REPLACE_EXISTING);
					ZipEntry rp = z.getEntry("replay.gz");
					if (rp != null)
						Files.copy(z.getInputStream(rp), new File(dir(), id + ".replay.gz").toPath(),
								StandardCopyOption.REPLACE_EXISTING);
					Entry en = new Entry();
					en.id = id;
					en.map = o.has("map") ? o.get("map").getAsString() : "";
					en.won = o.has("won") && o.get("won").getAsBoolean();
					en.kills = o.has("kills") ? o.get("kills").getAsInt() : 0;
					en.finals = o.has("finals") ? o.get("finals").getAsInt() : 0;
					en.beds = o.has("beds") ? o.get("beds").getAsInt() : 0;
					en.deaths = o.has("deaths") ? o.get("deaths").getAsInt() : 0;
					en.score = o.has("score") ? o.get("score").getAsInt() : 0;
					en.durationSec = o.has("duration") ? o.get("duration").getAsInt() : 0;
					// A "?" marks a file without a "by" value as received, since an empty sharedBy
					// means the round is the user's own.
					en.sharedBy = o.has("by") ? o.get("by").getAsString() : "?";
					if (o.has("players")) for (JsonElement p : o.getAsJsonArray("players")) en.players.add(p.getAsString());
					// Finds the first entry that is not newer, keeping newest-first order.
					// Example: ids [300, 200, 100] with 250 imported gives position 1.
					int pos = 0;
					while (pos < list.size() && list.get(pos).id > id) pos++;
					list.add(pos, en);
					added++;
				}
			}
			catch (Exception e)
			{
				BwLog.LOG.warn("Replay-Import: " + f.getName() + " nicht lesbar: " + e);
				// Skips the move so a damaged file stays for inspection or retry.
				continue;
			}
			File done = new File(in, "importiert");
			done.mkdirs();
			// The result of the rename is ignored; if it fails the file stays, and the next run
			// skips it as already present.
			f.renameTo(new File(done, f.getName()));   /* verarbeitete Datei wegräumen */
		}
		try
		{
			// The index is written only if something was added; -1 means files were copied but the
			// index was not saved.
			if (added > 0) writeIndex(list);
			return added;
		}
		catch (Exception e)
		{
			BwLog.LOG.warn("Replay-Import: Übersicht nicht gespeichert", e);
			return -1;
		}
	}

	/** Öffnet den Windows-Explorer; eine Datei wird darin markiert, ein Ordner geöffnet. */
	public static void reveal(File f)
	{
		try
		{
			// The "/select," argument makes Explorer highlight the file inside its folder; on
			// systems without explorer.exe, start() throws and only a warning is logged.
			if (f.isFile()) new ProcessBuilder("explorer.exe", "/select,", f.getAbsolutePath()).start();
			else new ProcessBuilder("explorer.exe", f.getAbsolutePath()).start();
		}
		catch (Exception e)
		{
			BwLog.LOG.warn("Explorer nicht startbar: " + e);
		}
	}

	/** @return kompletter Datensatz einer Runde, bereit fürs Anschauen (Karte, Bericht) – oder null. */
	public static Loaded load(long id)
	{
		// Rebuilds a RoundLog from the round file for viewing. "path" and "events" are read
		// without a presence check, so a file lacking them ends in the catch and returns null.
		File f = file(id, ".json.gz");
		if (!f.isFile()) return null;
		try (Reader rd = new InputStreamReader(new GZIPInputStream(new FileInputStream(f)), StandardCharsets.UTF_8))
		{
			JsonObject o = new JsonParser().parse(rd).getAsJsonObject();
			AiCoach.RoundLog r = new AiCoach.RoundLog();
			// The 3D replay is kept out of this object; loadReplay reads it separately.
			r.replay = null;
			r.start = o.get("id").getAsLong();
			r.map = o.has("map") ? o.get("map").getAsString() : "";
			if (r.map.isEmpty())   /* alte Runden: den Namen aus der Übersicht nehmen */
				for (Entry en : list())
					if (en.id == id) r.map = en.map == null ? "" : en.map;
			r.won = o.has("won") && o.get("won").getAsBoolean();
			r.durationSec = o.has("duration") ? o.get("duration").getAsInt() : 0;
			r.kills = o.has("kills") ? o.get("kills").getAsInt() : 0;
			r.finals = o.has("finals") ? o.get("finals").getAsInt() : 0;
			r.beds = o.has("beds") ? o.get("beds").getAsInt() : 0;
			r.score = o.has("score") ? o.get("score").getAsInt() : 0;
			r.sim = o.has("sim") && o.get("sim").getAsBoolean();
			r.abrupt = o.has("abrupt") && o.get("abrupt").getAsBoolean();
			r.bedLostSec = o.has("bedLost") ? o.get("bedLost").getAsInt() : -1;
			if (o.has("mates"))
				for (JsonElement mate : o.getAsJsonArray("mates"))
					r.mates.add(mate.getAsString());
			if (o.has("bed"))
			{
				JsonArray b = o.getAsJsonArray("bed");
				r.bed = new float[] {b.get(0).getAsFloat(), b.get(1).getAsFloat()};
			}
			// Point triples are decoded the same way they were written by points(List).
			r.path.addAll(points(o.getAsJsonArray("path")));
			for (JsonElement e : o.getAsJsonArray("events"))
			{
				JsonObject eo = e.getAsJsonObject();
				r.events.add(new AiCoach.Event(eo.get("s").getAsInt(), eo.get("t").getAsString(),
						eo.get("x").getAsFloat(), eo.get("z").getAsFloat()));
			}
			if (o.has("deaths"))
				for (JsonElement e : o.getAsJsonArray("deaths"))
				{
					JsonObject dd = e.getAsJsonObject();
					// Always four resource slots: missing values stay 0 and extra values are
					// ignored.
					int[] res = new int[4];
					if (dd.has("r"))
					{
						JsonArray ra = dd.getAsJsonArray("r");
						for (int k = 0; k < Math.min(4, ra.size()); k++) res[k] = ra.get(k).getAsInt();
					}
					r.deaths.add(new AiCoach.Death(dd.get("s").getAsInt(), dd.get("c").getAsString(),
							dd.has("k") ? dd.get("k").getAsString() : null, res,
							dd.has("f") && dd.get("f").getAsBoolean()));
				}
			if (o.has("players"))
				for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("players").entrySet())
				{
					JsonObject po = e.getValue().getAsJsonObject();
					AiCoach.PlayerTrack pt = new AiCoach.PlayerTrack(e.getKey());
					String t = po.has("team") ? po.get("team").getAsString() : "?";
					// Only the first character of the team text is kept; empty or missing text
					// becomes '?'.
					pt.team = t.isEmpty() ? '?' : t.charAt(0);
					pt.pts.addAll(points(po.getAsJsonArray("pts")));
					r.players.put(e.getKey(), pt);
				}
			if (o.has("terrain"))
			{
				JsonObject t = o.getAsJsonObject("terrain");
				// The image size comes from the decoded PNG, not the stored w and h; the stored x
				// and z place it on the map.
				byte[] png = Base64.getDecoder().decode(t.get("png").getAsString());
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
				int w = img.getWidth(), h = img.getHeight();
				int[] px = img.getRGB(0, 0, w, h, null, 0, w);
				r.terrain.loadImage(t.get("x").getAsInt(), t.get("z").getAsInt(), w, h, px);
			}
			return new Loaded(r, o.has("report") ? o.get("report").getAsString() : "");
		}
		catch (Exception e)
		{
			BwLog.LOG.warn("Rundenzentrale: Runde " + id + " nicht lesbar", e);
			return null;
		}
	}

	/** @return 3D-Replay zur Runde, oder null wenn nicht vorhanden oder nicht lesbar. */
	public static Replay3D loadReplay(long id)
	{
		// Looks in the real folder first, then in runden/sim, like the round file.
		File f = file(id, ".replay.gz");
		if (!f.isFile()) return null;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				new GZIPInputStream(new FileInputStream(f)))))
		{
			return Replay3D.read(in);
		}
		catch (Exception e)
		{
			BwLog.LOG.warn("Rundenzentrale: 3D-Replay " + id + " nicht lesbar", e);
			return null;
		}
	}

	/** 7 Testrunden mit Pro-Werten quer über 30 Tage – für Balken, Trend und Zeilen. */
	public static void debugFillPro()
	{
		// Each row writes one real round through saveNow on the calling thread. Rows hold: days
		// back, first-armour second, bed-loss second (-1 means kept), finals, and four collected
		// resource counts. Ids are now minus whole days.
		long now = System.currentTimeMillis();
		int[][] data = {   /* ältester zuerst: Tage zurück, firstArmor, bedLost, finals, gesammelte Ressourcen (4) */
			{29, 420, 180, 0, 80, 10, 1, 0}, {25, 300, -1, 1, 150, 30, 4, 2}, {20, 180, 420, 2, 200, 40, 6, 3},
			{15, -1, 90, 0, 60, 5, 0, 0}, {10, 150, 500, 3, 220, 50, 8, 4}, {5, 120, -1, 4, 260, 60, 10, 5},
			{1, 90, 600, 2, 180, 35, 5, 2}};
		for (int[] d : data)
		{
			AiCoach.RoundLog r = new AiCoach.RoundLog();
			// Example: 29 days back puts the id 29 * 86400000 ms before now.
			r.start = now - d[0] * 86_400_000L;
			r.map = "Lighthouse";
			r.durationSec = 700;
			r.finals = d[3];
			r.kills = d[3] + 2;
			r.beds = d[3] > 1 ? 1 : 0;
			r.won = d[3] > 1;
			r.firstArmorSec = d[1];
			r.bedLostSec = d[2];
			r.collected = new int[] {d[4], d[5], d[6], d[7]};
			r.purchases.addAll(Arrays.asList("10s Wool", d[1] >= 0 ? d[1] + "s Permanent Iron Armor" : "1s Wool", "50s Stone Sword"));
			r.bed = new float[] {40, 40};
			for (int s = 0; s <= r.durationSec; s += 20)   /* gerader Weg quer über die Karte */
			{
				double t = (double) s / r.durationSec;
				// Points are stored as [second, x, z], running from (40, 40) to (-40, -40) in
				// steps of 20 seconds, 36 points in total.
				r.path.add(new float[] {s, (float) (40 - 80 * t), (float) (40 - 80 * t)});
			}
			// The death comes 30 seconds after bed loss, or 10 seconds before the end when the bed
			// was kept.
			r.deaths.add(new AiCoach.Death(d[2] >= 0 ? d[2] + 30 : r.durationSec - 10, "Void", "Bot",
					new int[] {10, 2, 0, 0}, false));
			saveNow(r, "Testbericht");
		}
	}

	/** 45 Testrunden im Abstand von drei Tagen für den Verbesserungswegweiser – alle mit Weg, Bett, Kills. */
	public static void debugFillWeg()
	{
		// Writes 45 real rounds, oldest first, with results that improve as i grows.
		long now = System.currentTimeMillis();
		for (int i = 0; i < 45; i++)
		{
			AiCoach.RoundLog r = new AiCoach.RoundLog();
			// Example: i = 0 is 135 days back; i = 44 is 3 days back plus 440 minutes. The minute
			// offset keeps ids distinct.
			r.start = now - (45 - i) * 3L * 86_400_000L + i * 600_000L;   /* alle drei Tage, älteste zuerst */
			r.map = "Lighthouse";
			r.durationSec = 700;
			r.won = i >= 18;           /* ab Runde 18 gewonnen */
			r.kills = 1 + (i / 3);
			// Gives 4 deaths for i 0 to 14, 3 for 15 to 29 and 2 for 30 to 44.
			int deaths = Math.max(1, 4 - i / 15);   /* anfangs mehr Tode */
			for (int d = 0; d < deaths; d++)
				r.deaths.add(new AiCoach.Death(60 + d * 60, "PvP", "Bot", new int[] {10, 2, 0, 0}, false));
			r.finals = i >= 25 ? 1 : 0;
			r.beds = i >= 8 ? 1 : 0;   /* Bett erst ab Runde 8 */
			r.firstArmorSec = 300;
			// Won rounds keep their bed (-1); lost rounds lose it at 400 seconds.
			r.bedLostSec = r.won ? -1 : 400;
			r.collected = new int[] {120, 20, 2, 0};
			r.purchases.addAll(Arrays.asList("10s Wool", "50s Stone Sword"));
			r.bed = new float[] {40, 40};
			for (int s = 0; s <= r.durationSec; s += 20)
			{
				double t = (double) s / r.durationSec;
				r.path.add(new float[] {s, (float) (40 - 80 * t), (float) (40 - 80 * t)});
			}
			saveNow(r, "Testbericht");
		}
	}

	/**
	 * Pairs a rebuilt round with its coach report; the report is empty when the file has none.
	 */
	public static final class Loaded
	{
		public final AiCoach.RoundLog round;
		public final String report;

		Loaded(AiCoach.RoundLog round, String report)
		{
			this.round = round;
			this.report = report;
		}
	}

	/**
	 * One index row: the summary fields read and written by list, recover, importAll and
	 * writeIndex. Boolean flags are written only when true, and the defaults below stand for "not
	 * set".
	 */
	public static final class Entry
	{
		public long id;
		public String map = "";
		public boolean won;
		public int kills;
		public int finals;
		public int beds;
		public int deaths;
		public int score;
		public int durationSec;
		/**
		 * -1 means no lobby was recorded; writeIndex stores it only when it is 0 or higher.
		 */
		public int lobby = -1;
		public final List<String> players = new ArrayList<>();
		/**
		 * Empty for the user's own rounds; set from the ZIP's "by" value, or "?", for imported
		 * ones.
		 */
		public String sharedBy = "";
		public boolean sim;
		/**
		 * Empty means no social data; the end and bed seconds are only meaningful when an owner is
		 * set.
		 */
		public String socialOwner = "";
		public int socialEndSec;
		public int socialBedSec;
		public boolean unrated;
		public boolean mvp;
		public int place;              /* 0 = kein Platz gespeichert */
		public int teams;
		public boolean abrupt;
		public boolean crashed;        /* Absturz per Crash-Log erkannt → zählt nicht für Ranked */
		public boolean disconnect;
		public boolean party;
	}
}
