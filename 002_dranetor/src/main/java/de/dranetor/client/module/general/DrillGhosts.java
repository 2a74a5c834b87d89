/*
 * Records the player's position during a training drill, one point per 100 ms, in tenths of a
 * block along the drill's forward, up and side axes measured from its start, and replays stored
 * runs as translucent boxes. prepare resets the recording and loads the drill's ghosts, sample
 * fills PATH while the drill runs, and onFinish saves a best run to a local JSON file, uploads it
 * on a daemon thread and puts it first in the drill's ghost list. load merges the local run with
 * online ghosts, fetched at most once per REFRESH_MS per drill. GHOSTS is guarded by its own lock
 * because those background threads, the HUD lines and the render handler all share it.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.AxisAlignedBB;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.opengl.GL11;

/**
 * Geister für die Trainings-Drills: Pfade der besten Läufe als Punktreihe
 * (alle 100ms, in 0,1-Block-Einheiten, relativ zu Start und Drillrichtung).
 */
public final class DrillGhosts
{
	/**
	 * At one sample per 100 ms, 1500 points cover 150 seconds, and later time slots are not
	 * recorded.
	 */
	private static final int MAX_POINTS = 1500;
	/**
	 * A drill's online ghosts are requested again only once this minute has passed since its last
	 * request.
	 */
	private static final long REFRESH_MS = 60_000;

	/**
	 * Each entry is {forward, up, side} in tenths of a block, and its list index is the elapsed
	 * time in tenths of a second.
	 */
	private static final List<int[]> PATH = new ArrayList<>(); // mein laufender Pfad
	/**
	 * Per drill key, the ghosts to show; the entry with me set is the local run.
	 */
	private static final Map<String, List<TrainingCamp.Ghost>> GHOSTS = new HashMap<>();
	/**
	 * Time of the last online request per drill key, read by load to throttle requests.
	 */
	private static final Map<String, Long> FETCHED = new HashMap<>();
	/**
	 * Drill key being recorded; while it is empty the render handler draws nothing.
	 */
	private static volatile String key = "";
	/**
	 * Zero while a run is in progress; once set, playback in onRender stops at this moment.
	 */
	private static long finishedAt;

	private DrillGhosts()
	{
	}

	public static void register()
	{
		SafeEvents.register(new DrillGhosts());
	}

	private static String tr(String german, String english)
	{
		return Lang.english() ? english : german;
	}

	/** Drills, für die Geister aufgenommen werden. */
	static boolean supports(String drillKey)
	{
		// Only keys with these prefixes are saved and uploaded by onFinish.
		return drillKey.startsWith("straight") || drillKey.startsWith("back")
			|| drillKey.startsWith("diag") || drillKey.startsWith("tower");
	}

	// ---- Speicher: je Drill der eigene beste Lauf ----

	private static File file()
	{
		return ClientConfig.dataFile("drillghosts.json"); // {drill: {time, path}}
	}

	/** Set by read() when the file exists but could not be read. */
	private static boolean readFailed;

	/**
	 * A missing file, a non-object root and a failed parse all yield an empty object, but only a
	 * failure sets readFailed; because the method is synchronized, saveOwn checks the flag from
	 * its own call.
	 */
	private static synchronized JsonObject read()
	{
		readFailed = false;
		try
		{
			File f = file();
			if (f.isFile())
			{
				JsonElement e = new JsonParser().parse(JsonFiles.read(f));
				if (e.isJsonObject())
					return e.getAsJsonObject();
			}
		}
		catch (Exception e)
		{
			readFailed = true;
			BwLog.LOG.warn("Geister nicht lesbar: " + e);
		}
		return new JsonObject();
	}

	/**
	 * Rewrites the whole file, replacing only this drill's entry and keeping every other drill's
	 * best run. An unreadable file is left as it is.
	 */
	private static synchronized void saveOwn(String k, long time, String path)
	{
		JsonObject all = read();
		// Returning here keeps a damaged file from being replaced by an object that holds only
		// this drill.
		if (readFailed)
			return;
		JsonObject o = new JsonObject();
		o.addProperty("time", time);
		o.addProperty("path", path);
		all.add(k, o);
		try
		{
			JsonFiles.writeAtomic(file(), all.toString());
		}
		catch (Exception e)
		{
			BwLog.LOG.warn("Geist nicht gespeichert: " + e);
		}
	}

	// ---- Aufnahme ----

	/** Startet eine neue Aufnahme und lädt die Geister des Drills. */
	static void prepare(String drillKey)
	{
		key = drillKey;
		synchronized (PATH)
		{
			PATH.clear();
		}
		finishedAt = 0;
		load(drillKey);
	}

	/** Nimmt die aktuelle Position in den Pfad auf (ein Punkt je 100ms). */
	static void sample(double px, double py, double pz)
	{
		// A start time of 0 means no drill is running, so the partial path is discarded.
		long st = TrainingDrills.startedAtMs();
		synchronized (PATH)
		{
			if (st == 0)
			{ // kein laufender Drill
				PATH.clear();
				return;
			}
			double[] f = TrainingDrills.frame();
			// f[3] and f[4] act as the x and z parts of the forward direction, and the offsets are
			// projected onto it and onto its perpendicular; with f[3]=0, f[4]=1 and an offset of
			// dx=0.3, dz=2.0, fwd=20 and side=-3.
			double dx = px - (f[0] + 0.5), dz = pz - (f[1] + 0.5);
			int fwd = (int) Math.round((dx * f[3] + dz * f[4]) * 10);
			int side = (int) Math.round((-dx * f[4] + dz * f[3]) * 10);
			int up = (int) Math.round((py - (f[2] + 1.0)) * 10);
			int idx = (int) ((System.currentTimeMillis() - st) / 100);
			// Every slot up to idx is filled with the current position, so after a 350 ms gap with
			// one point stored, slots 1 to 3 are added and index still equals time; a second call
			// within the same slot adds nothing.
			while (PATH.size() <= idx && PATH.size() < MAX_POINTS)
				PATH.add(new int[] {fwd, up, side});
		}
	}

	/** Beendet die Aufnahme; bei Bestzeit wird der Pfad gespeichert und geteilt. */
	static void onFinish(String drillKey, double seconds, boolean best)
	{
		// Set before the best-time check so playback freezes after every finished run, not only
		// best ones.
		finishedAt = System.currentTimeMillis(); // Geister bleiben auf diesem Zeitpunkt stehen
		if (!best || !supports(drillKey))
			return;
		List<int[]> pts;
		synchronized (PATH)
		{
			pts = new ArrayList<>(PATH);
		}
		// Runs with fewer than 10 points, under about one second, are not kept.
		if (pts.size() < 10)
			return;
		long ms = Math.round(seconds * 1000);
		String path = TrainingCamp.encode(pts);
		saveOwn(drillKey, ms, path);
		upload(drillKey, ms, path);
		synchronized (GHOSTS)
		{ // eigenen Geist sofort anzeigen
			// Copies the list, drops any earlier own ghost and puts the new one first without
			// sorting, so it shows at once in the HUD and the renderer.
			List<TrainingCamp.Ghost> g = new ArrayList<>(GHOSTS.containsKey(drillKey) ? GHOSTS.get(drillKey) : Collections.emptyList());
			g.removeIf(x -> x.me);
			g.add(0, new TrainingCamp.Ghost(tr("Du", "You"), ms, pts, true));
			GHOSTS.put(drillKey, g);
		}
	}

	private static boolean shareReady()
	{
		String h = FriendsOnline.serverAddress();
		// Sharing needs the setting switched on, a non-empty server address and a non-empty token.
		return TrainingCamp.SHARE.on() && h != null && !h.isEmpty()
			&& !FriendsOnline.TOKEN.get().isEmpty();
	}

	private static void upload(String k, long ms, String path)
	{
		if (!shareReady() || path.length() > 24_000)
			return; // zu lange Pfade bleiben nur lokal
		String h = FriendsOnline.serverAddress();
		// Token and uuid are read here on the calling thread and captured by the worker.
		String tok = FriendsOnline.TOKEN.get(), uuid = FriendsOnline.myUuid(Minecraft.func_71410_x());
		// The request runs on a daemon thread, so the game thread does not wait for the server,
		// and failures are only logged.
		Thread t = new Thread(() -> {
			try
			{
				JsonObject body = new JsonObject();
				body.addProperty("uuid", uuid);
				body.addProperty("token", tok);
				body.addProperty("course", "d-" + k);
				body.addProperty("time", ms);
				body.addProperty("path", path);
				FriendsOnline.post(h, "/api/ghost", body);
			}
			catch (Exception e)
			{
				BwLog.LOG.info("Geist nicht hochgeladen: " + e);
			}
		}, "Ascend-Geister");
		t.setDaemon(true);
		t.start();
	}

	// ---- Laden: eigener Geist sofort + Online-Geister async ----

	private static void load(String k)
	{
		List<TrainingCamp.Ghost> own = new ArrayList<>();
		// The own run comes from the local file, and only when its entry has a path.
		JsonObject o = read().has(k) ? read().getAsJsonObject(k) : null;
		if (o != null && o.has("path"))
			own.add(new TrainingCamp.Ghost(tr("Du", "You"), o.get("time").getAsLong(),
				TrainingCamp.decode(o.get("path").getAsString()), true));
		synchronized (GHOSTS)
		{ // eventuell schon vorhandene Online-Geister mitnehmen
			// Online ghosts already loaded are kept, while the previous own entry is replaced by
			// the one just read.
			List<TrainingCamp.Ghost> old = GHOSTS.get(k);
			if (old != null)
				for (TrainingCamp.Ghost g : old)
					if (!g.me)
						own.add(g);
			// Sorting by time in ascending order puts the fastest run first, and hudLines relies
			// on that order.
			own.sort(java.util.Comparator.comparingLong(a -> a.time));
			GHOSTS.put(k, own);
			Long last = FETCHED.get(k);
			if (last != null && System.currentTimeMillis() - last < REFRESH_MS)
				return;
			// The timestamp is stored before the request, so a failed request also waits out
			// REFRESH_MS before the next try.
			FETCHED.put(k, System.currentTimeMillis());
		}
		if (!shareReady())
			return;
		String h = FriendsOnline.serverAddress();
		String tok = FriendsOnline.TOKEN.get(), uuid = FriendsOnline.myUuid(Minecraft.func_71410_x());
		Thread t = new Thread(() -> {
			try
			{
				JsonObject body = new JsonObject();
				body.addProperty("uuid", uuid);
				body.addProperty("token", tok);
				body.addProperty("course", "d-" + k);
				JsonObject r = FriendsOnline.post(h, "/api/ghosts", body);
				List<TrainingCamp.Ghost> all = new ArrayList<>();
				synchronized (GHOSTS)
				{ // den eigenen Geist behalten
					// Whatever own ghost is current when the reply arrives is kept, including one
					// that onFinish added in the meantime.
					for (TrainingCamp.Ghost g : GHOSTS.get(k))
						if (g.me)
							all.add(g);
				}
				if (r.has("ghosts"))
					for (JsonElement e : r.getAsJsonArray("ghosts"))
					{
						JsonObject g = e.getAsJsonObject();
						if (g.has("me") && g.get("me").getAsBoolean())
							continue; // eigener Eintrag: der lokale Geist reicht
						all.add(new TrainingCamp.Ghost(g.get("name").getAsString(), g.get("time").getAsLong(),
							TrainingCamp.decode(g.get("path").getAsString()), false));
					}
				all.sort(java.util.Comparator.comparingLong(a -> a.time));
				synchronized (GHOSTS)
				{
					// The whole list is replaced, so online ghosts missing from this reply
					// disappear.
					GHOSTS.put(k, all);
				}
			}
			catch (Exception e)
			{
				BwLog.LOG.info("Geister nicht geladen: " + e);
			}
		}, "Ascend-Geister");
		t.setDaemon(true);
		t.start();
	}

	/** HUD-Liste der schnellsten Geister für den laufenden Drill. */
	static List<String> hudLines(String drillKey)
	{
		List<String> out = new ArrayList<>();
		synchronized (GHOSTS)
		{
			List<TrainingCamp.Ghost> g = GHOSTS.get(drillKey);
			if (g == null)
				return out;
			// Shows at most the first three entries, with the own name in a different colour code
			// from the others.
			for (int i = 0; i < Math.min(3, g.size()); i++)
			{
				out.add("§7" + tr("Geist ", "Ghost ") + (g.get(i).me ? "§e" : "§f") + g.get(i).name
					+ " §f" + TrainingCamp.time(g.get(i).time));
			}
		}
		return out;
	}

	/** Testgeist: ein Zick-Zack-Geist über die Bahn. */
	public static void debugGhost()
	{
		int len = TrainingDrills.debugLength();
		List<int[]> pts = new ArrayList<>();
		for (int i = 0; i < 70; i++)
			pts.add(new int[] {Math.round(len * 10f * i / 69), 0, (i % 10 < 5) ? 0 : 1});
		synchronized (GHOSTS)
		{
			List<TrainingCamp.Ghost> g = new ArrayList<>();
			g.add(new TrainingCamp.Ghost("Ben", 7000, pts, false));
			// Replaces every ghost of the current drill key with this single one.
			GHOSTS.put(key, g);
		}
	}

	// ---- Render: jeder Geist als halbtransparenter Quader mit Kanten ----

	@SubscribeEvent
	public void onRender(RenderWorldLastEvent e)
	{
		if (PovCapture.cleanVisuals())
			return;
		TrainingDrills.Drill d = TrainingDrills.currentDrill();
		long st = TrainingDrills.startedAtMs();
		if ((d != TrainingDrills.Drill.STRAIGHT && d != TrainingDrills.Drill.BACKBRIDGE
				&& d != TrainingDrills.Drill.DIAGONAL && d != TrainingDrills.Drill.TOWER)
			|| st == 0 || !TrainingCamp.GHOSTS.on() || key.isEmpty())
			return;
		List<TrainingCamp.Ghost> list;
		synchronized (GHOSTS)
		{
			// Copied under the lock so the drawing loop runs without holding it.
			list = GHOSTS.containsKey(key) ? new ArrayList<>(GHOSTS.get(key)) : Collections.emptyList();
		}
		if (list.isEmpty())
			return;
		double[] f = TrainingDrills.frame();
		Minecraft mc = Minecraft.func_71410_x();
		double vx = mc.func_175598_ae().field_78730_l, vy = mc.func_175598_ae().field_78731_m,
			vz = mc.func_175598_ae().field_78728_n;
		// Time in tenths of a second, the same unit as a path index; 1234 ms elapsed gives
		// t=12.34, so a=12, bi=13 and fr=0.34.
		double t = ((finishedAt > 0 ? finishedAt : System.currentTimeMillis()) - st) / 100.0;

		GlStateManager.func_179090_x();
		GlStateManager.func_179147_l();
		GlStateManager.func_179120_a(770, 771, 1, 0);
		GlStateManager.func_179140_f();
		GlStateManager.func_179129_p();
		GlStateManager.func_179132_a(false);
		Tessellator tes = Tessellator.func_178181_a();
		WorldRenderer wr = tes.func_178180_c();
		int i = 0;
		for (TrainingCamp.Ghost g : list)
		{
			// The colour comes from the list position and advances even for empty paths, so each
			// ghost keeps the colour of its place.
			int c = TrainingCamp.ghostColor(i++);
			if (g.pts.isEmpty())
				continue;
			// Once past the last point, a and bi both clamp to it, so the ghost stays at its final
			// position.
			int a = (int) Math.min(g.pts.size() - 1, Math.floor(t));
			int bi = Math.min(g.pts.size() - 1, a + 1);
			double fr = Math.max(0, Math.min(1, t - a));
			int[] p = g.pts.get(a), q = g.pts.get(bi);
			double fwd = (p[0] + (q[0] - p[0]) * fr) / 10.0;
			double up = (p[1] + (q[1] - p[1]) * fr) / 10.0;
			double side = (p[2] + (q[2] - p[2]) * fr) / 10.0;
			// Reverses sample's projection: forward maps to (f[3], f[4]) and side to (-f[4],
			// f[3]), and vx, vy, vz are subtracted from each world position.
			double x = f[0] + 0.5 + fwd * f[3] - side * f[4] - vx;
			double z = f[1] + 0.5 + fwd * f[4] + side * f[3] - vz;
			double y = f[2] + 1.0 + up - vy;
			// Splits the packed 0xRRGGBB colour into channels from 0 to 1.
			float r = ((c >> 16) & 255) / 255f, gg = ((c >> 8) & 255) / 255f, bl = (c & 255) / 255f;
			// After its path ends, a ghost is drawn fainter, both the faces here and the edges
			// below.
			float al = t >= g.pts.size() ? 0.12f : 0.28f; // nach Ende des Pfads bleibt er stehen, blass
			// A 0.6-wide, 1.8-tall box whose bottom sits at the interpolated height.
			AxisAlignedBB box = new AxisAlignedBB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
			wr.func_181668_a(7, DefaultVertexFormats.field_181706_f);
			TrainingCamp.quads(wr, box, r, gg, bl, al);
			tes.func_78381_a();
			GL11.glLineWidth(2.0f);
			wr.func_181668_a(1, DefaultVertexFormats.field_181706_f);
			TrainingCamp.lines(wr, box, r, gg, bl, t >= g.pts.size() ? 0.3f : 0.9f);
			tes.func_78381_a();
		}
		GlStateManager.func_179132_a(true);
		GlStateManager.func_179089_o();
		GlStateManager.func_179098_w();
		GlStateManager.func_179084_k();
	}
}
