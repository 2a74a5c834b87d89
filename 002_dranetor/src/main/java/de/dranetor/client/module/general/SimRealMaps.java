package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLeaves;
import net.minecraft.block.BlockLog;
import net.minecraft.block.material.MapColor;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.init.Bootstrap;
import net.minecraft.util.EnumFacing;

/**
 * Groups all rounds recorded with the replay recorder by map and builds real maps for the simulator
 * arena out of them: the blocks are merged over the rounds of a map, team islands, spawn points,
 * diamond and emerald spots are found automatically and stored relative to the spawn floor. Recordings
 * of the same map are recognized by their map name or by overlapping block positions.
 * The work runs on its own, low-priority thread; finished maps are cached on disk.
 */
final class SimRealMaps {

	/**
	 * Written into index.dat. An index of another version is ignored and all maps are built again,
	 * so change this whenever the index layout changes.
	 */
	private static final int FILE_VERSION = 4;
	/** More blocks than this are not built. */
	private static final int MAX_BLOCKS = 600_000;

	/** One Hypixel map, built from the rounds of a group. Positions are relative to the spawn floor. */
	static final class RealMap {
		/** Key – the file name of the first recording of the group, without extension. */
		String key;
		/** Map name from the recordings; empty means none. */
		String title = "";
		/** Index in the list (numbers the maps without name). */
		int number;
		/** Number of team islands (4 or 8). */
		int teams;
		/** How many rounds belong to the map. */
		int rounds;
		/** Whether all used recordings carried real block states. */
		boolean textured;
		/** Largest |x| or |z| of the blocks. */
		int extent;
		/** How high/deep the blocks reach, relative to the spawn floor. */
		int minY, maxY;
		/** Spawn points of the team islands (x, z) and the direction of the island (dx, dz). */
		int[][] spawns;
		/** Relative diamond positions. */
		int[][] diamonds;
		/** Relative emerald positions. */
		int[][] emeralds;
		/** Number of stored blocks. */
		int blockCount;
		/** Signature of the rounds the map was built from – detects changes of the group. */
		long groupSig;

		/** Name to show the player. */
		String name() {
			return title.isEmpty() ? Lang.t("Hypixel-Map") + " " + number : title;
		}

		/**
		 * The block count is shown in whole thousands, rounded down.
		 */
		String describe() {
			return name() + " §8· §f" + teams + Lang.t(" Teams") + " §8· §7" + rounds
					+ (rounds == 1 ? Lang.t(" Runde") : Lang.t(" Runden")) + " §8· §7"
					+ blockCount / 1000 + "k " + Lang.t("Blöcke") + (textured ? "" : " §8(" + Lang.t("Farben") + ")");
		}
	}

	private SimRealMaps() {}

	/** Empty until the background scan has finished. */
	private static volatile List<RealMap> maps = new ArrayList<>();
	private static volatile boolean loading;
	private static volatile boolean requested;
	private static volatile String status = "";

	static List<RealMap> maps() {
		ensureLoaded();
		return maps;
	}

	/** Whether a scan has been started already. */
	static boolean requested() {
		return requested;
	}

	/**
	 * Shares the class lock with loadAsync, so concurrent callers start only one scan.
	 */
	static synchronized void ensureLoaded() {
		if (!requested) loadAsync();
	}

	/** Whether the map analysis is underway – then {@link #maps()} may still be empty. */
	static boolean loading() {
		return loading;
	}

	private static final List<Runnable> WHEN_LOADED = new ArrayList<>();

	/** Runs {@code r} when the analysis is done, or right away when no analysis is running. */
	static void whenLoaded(Runnable r) {
		synchronized (WHEN_LOADED) {
			// Checking and queueing under one lock pairs with the drain in loadAsync. Otherwise r
			// runs at once on the calling thread.
			if (loading) { WHEN_LOADED.add(r); return; }
		}
		r.run();
	}

	/** Short status line of what was found so far. */
	static String summary() {
		ensureLoaded();
		if (loading)
			return Lang.t("Aufnahmen werden eingelesen …") + (status.isEmpty() ? "" : " §8" + status);
		int n = maps.size();
		if (n == 0)
			return Lang.t("Noch keine Hypixel-Map gefunden – spiel ein paar Runden auf Hypixel (Aufnahme an)");
		return n + " " + Lang.t(n == 1 ? "echte Hypixel-Map aus deinen Runden" : "echte Hypixel-Maps aus deinen Runden");
	}

	/** Key of the map with that name – or null when there is none. */
	static String keyFor(String name) {
		if (name == null || name.isEmpty()) return null;
		ensureLoaded();
		for (RealMap x : maps)
			if (x.title.equalsIgnoreCase(name) || Bedwars.cleanMapName(x.title).equalsIgnoreCase(name)) return x.key;
		return null;
	}

	/** Picks the map for a fresh fight: the map with that key, otherwise a random one. */
	static RealMap pick(String key, Random r) {
		List<RealMap> m = maps;
		if (m.isEmpty()) return null;
		for (RealMap x : m)
			if (x.key.equals(key)) return x;
		// An unknown or null key gives a random map.
		return m.get(r.nextInt(m.size()));
	}

	/**
	 * Strictly in sequence: the map after {@code key} in the list, or empty after the last map. With an
	 * unknown key, the first one.
	 */
	static String next(String key) {
		List<RealMap> m = maps;
		if (m.isEmpty()) return "";
		for (int i = 0; i < m.size(); i++)
			if (m.get(i).key.equals(key)) return i + 1 < m.size() ? m.get(i + 1).key : "";
		return m.get(0).key;
	}

	private static File dir() {
		File d = ClientConfig.dataFile("sim-maps");
		d.mkdirs();
		return d;
	}

	/** All recordings – also those of other client installations. */
	static File[] recordings() {
		List<File> dirs = new ArrayList<>();
		dirs.add(ClientConfig.dataFile("runden"));
		String app = System.getenv("APPDATA"), home = System.getProperty("user.home");
		if (app != null) for (String c : new String[] { "ascend", "bwclient" }) {
			dirs.add(new File(app, ".minecraft/config/" + c + "/runden"));
			dirs.add(new File(app, ".ascend/game/config/" + c + "/runden"));
			dirs.add(new File(app, ".bwclient/game/config/" + c + "/runden"));
		}
		if (home != null) {
			dirs.add(new File(home, ".lunarclient/profiles/1.8/config/ascend/runden"));
			dirs.add(new File(home, ".lunarclient/profiles/1.8/config/bwclient/runden"));
		}
		Map<String, File> byName = new TreeMap<>(); // early directories win
		for (File d : dirs) {
			File[] files = d.listFiles((x, n) -> n.endsWith(".replay.gz"));
			for (File f : files == null ? new File[0] : files)
				if (!byName.containsKey(f.getName())) byName.put(f.getName(), f);
		}
		// Sorted by file name, because of the TreeMap.
		return byName.values().toArray(new File[0]);
	}

	/**
	 * Scans all recordings in the background: a small signature per file is enough to group them. Only
	 * maps that are not cached yet get built ({@link #analyzeGroup}).
	 */
	static synchronized void loadAsync() {
		if (loading) return;
		requested = true;
		// Set before the thread starts, so whenLoaded calls made right after this queue up.
		loading = true;
		Thread t = new Thread(() -> {
			try {
				long t0 = System.nanoTime();
				File[] files = recordings();
				List<Sig> sigs = signatures(files);
				List<Group> groups = group(sigs);
				RoundArchive.inferMaps(inferred(groups));
				List<RealMap> c = buildMaps(groups);
				// Only a finished scan replaces the list; after a failure the previous list stays.
				maps = c;
				db = database(files, sigs, groups);
				BwLog.LOG.info("[Simulator] Hypixel-Maps: " + c.size() + " von " + groups.size()
						+ " erkannten Maps aus " + files.length + " Aufnahmen in "
						+ (System.nanoTime() - t0) / 1_000_000 + " ms");
			} catch (Throwable e) {
				BwLog.LOG.warn("[Simulator] Hypixel-Maps: " + e);
			} finally {
				status = "";
				List<Runnable> run;
				// loading is cleared inside the lock, so whenLoaded cannot queue a callback after
				// the drain. Callbacks run on this thread.
				synchronized (WHEN_LOADED) { loading = false; run = new ArrayList<>(WHEN_LOADED); WHEN_LOADED.clear(); }
				for (Runnable r : run) r.run();
			}
		}, "bw-sim-maps");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/** Drops the map index and rescans. */
	static void rebuild() {
		// Deleting the index drops cached maps and skip reasons, so every group is analyzed again.
		new File(dir(), "index.dat").delete();
		loadAsync();
	}

	/** Statistics of the last scan. */
	private static volatile RecordingDatabase.Db db;

	static RecordingDatabase.Db db() { return db; }

	static String progress() { return status; }

	private static RecordingDatabase.Db database(File[] files, List<Sig> sigs, List<Group> groups) {
		RecordingDatabase.Db d = new RecordingDatabase.Db();
		d.files = files.length;
		for (File f : files) {
			d.bytes += f.length();
			File j = new File(f.getParentFile(), f.getName().replace(".replay.gz", ".json.gz"));
			d.bytes += j.length();
		}
		for (Sig s : sigs)
			if (s.usable) { d.usable++; d.named += s.name.isEmpty() ? 0 : 1; d.pristine += s.pristine ? 1 : 0; }
		int unknown = 0;
		for (Group g : groups) {
			RecordingDatabase.DbMap m = new RecordingDatabase.DbMap();
			m.name = !g.name.isEmpty() ? g.name : g.map != null ? g.map.name()
					: Lang.t("Unbekannte Map") + " " + ++unknown;
			m.rounds = g.members.size();
			for (Sig s : g.members) { m.pristine += s.pristine ? 1 : 0; m.last = Math.max(m.last, idOf(s.file)); }
			m.built = g.map != null;
			m.teams = g.map != null ? g.map.teams : 0;
			m.note = g.note;
			d.maps.add(m);
		}
		// Most rounds first, then by name ignoring case.
		d.maps.sort((a, b) -> a.rounds != b.rounds ? b.rounds - a.rounds : a.name.compareToIgnoreCase(b.name));
		return d;
	}

	/** Numeric id from the file name, otherwise the modification time. */
	private static long idOf(File f) {
		try { return Long.parseLong(f.getName().replace(".replay.gz", "")); }
		catch (NumberFormatException e) { return f.lastModified(); }
	}

	// ------------------------------------------------------------ signatures & grouping

	/** Compact identity of a recording – all that is needed to group and pick rounds without re-reading. */
	static final class Sig {
		File file;
		long length;
		/** Whether enough of the map got recorded. */
		boolean usable;
		boolean textured;
		/** The recording carries first-seen chunk data. */
		boolean pristine;
		/** Map name from the round's metadata, empty when unknown. */
		String name = "";
		int topCount;
		/** Fingerprint of the column tops (see {@link #sampled}), sorted. */
		int[] sample = new int[0];
		/** Chunks of the recording, packed (chunk x &lt;&lt; 16 | chunk z). */
		int[] chunks = new int[0];
		/** Spawn candidates (x, y, z). */
		double[][] spawns = new double[0][];
		/** First positions of other players recorded right at the start. */
		double[][] early = new double[0][];
		/** Dwell heat: packed block positions with the number of samples spent standing there. */
		long[] dwellK = new long[0];
		int[] dwellN = new int[0];
	}

	/** Roughly one in sixteen column tops; stable hash, so samples compare directly. */
	private static boolean sampled(int top) {
		// Multiplicative hash of the whole top value. The choice depends only on the value, so the
		// same column top is sampled in every recording of a map and two samples can be
		// intersected directly. Keeping only values whose mixed low four bits are zero leaves
		// about one in sixteen.
		int h = top * -1640531535;
		return ((h ^ h >>> 16) & 15) == 0;
	}

	static Sig sigOf(File f, Rec r) {
		Sig s = new Sig();
		s.file = f;
		s.length = f.length();
		// With 800 column tops or fewer the recording is unusable. Its signature is still cached
		// with the length, so the file is not read again.
		if (r == null || r.tops.size() <= 800) return s;
		s.usable = true;
		s.textured = r.textured;
		s.pristine = r.pristine;
		s.name = r.name;
		s.topCount = r.tops.size();
		int[] smp = new int[r.tops.size()];
		int n = 0;
		for (long t : r.tops) if (sampled((int) t)) smp[n++] = (int) t;
		s.sample = Arrays.copyOf(smp, n);
		Arrays.sort(s.sample);
		s.chunks = new int[r.chunks.size()];
		int i = 0;
		// Chunk x goes to the high 16 bits and chunk z to the low 16, each truncated to 16 bits.
		// read() keeps only chunks within ±20, so nothing is lost. Chunk (-2, 3) packs to
		// 0xFFFE0003.
		for (long c : r.chunks) s.chunks[i++] = (int) (c >> 32) << 16 | (int) c & 0xFFFF;
		s.spawns = r.spawns.toArray(new double[0][]);
		s.early = r.early.toArray(new double[0][]);
		List<Map.Entry<Long, Integer>> dw = new ArrayList<>(r.dwell.entrySet());
		// Hottest positions first, and only 400 are kept.
		dw.sort((a, b) -> b.getValue() - a.getValue());
		int dn = Math.min(400, dw.size());
		s.dwellK = new long[dn];
		s.dwellN = new int[dn];
		for (int k = 0; k < dn; k++) {
			s.dwellK[k] = dw.get(k).getKey();
			s.dwellN[k] = dw.get(k).getValue();
		}
		return s;
	}

	/** A record rebuilt from its signature – without blocks, those are read again when needed. */
	private static Rec recOf(Sig s) {
		Set<Long> chunks = new HashSet<>();
		// Reverses the packing of sigOf. The short casts restore the signs, and the mask keeps a
		// negative z from flipping the high half, which gives the ((long) cx << 32 ^ cz) form of
		// Rec.chunks. 0xFFFE0003 becomes cx -2, cz 3.
		for (int c : s.chunks) chunks.add(((long) (short) (c >> 16)) << 32 ^ (short) c & 0xFFFFFFFFL);
		// The blocks map stays empty and tops null. analyze() sees the empty map and reads the
		// blocks from the file again through blocksOf.
		Rec r = new Rec(s.file, s.textured, new HashMap<>(), chunks, new ArrayList<>(Arrays.asList(s.spawns)), null);
		r.pristine = s.pristine;
		r.name = s.name;
		r.early.addAll(Arrays.asList(s.early));
		for (int k = 0; k < s.dwellK.length; k++) r.dwell.put(s.dwellK[k], s.dwellN[k]);
		return r;
	}

	private static final int SIG_VERSION = 2;

	/** Signatures of all recordings – unchanged ones are not read again. */
	private static List<Sig> signatures(File[] files) {
		File cf = new File(dir(), "aufnahmen.dat");
		Map<String, Sig> cache = readSigs(cf);
		List<Sig> out = new ArrayList<>();
		// A differing count, which includes removed recordings, forces a rewrite.
		boolean changed = cache.size() != files.length;
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			Sig s = cache.get(f.getName());
			// A cached signature counts as current while name and length match.
			if (s == null || s.length != f.length()) {
				status = Lang.t("Aufnahme ") + (i + 1) + "/" + files.length;
				s = sigOf(f, read(f, false));
				changed = true;
			}
			// Cached signatures carry no File, so it is set every time.
			s.file = f;
			out.add(s);
		}
		if (changed) writeSigs(cf, out);
		return out;
	}

	private static Map<String, Sig> readSigs(File f) {
		Map<String, Sig> m = new HashMap<>();
		if (!f.isFile()) return m;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(f)), 65536))) {
			if (in.readInt() != SIG_VERSION) return m;
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				Sig s = new Sig();
				String file = in.readUTF();
				s.length = in.readLong();
				s.usable = in.readBoolean();
				if (s.usable) {
					s.textured = in.readBoolean();
					s.pristine = in.readBoolean();
					s.name = in.readUTF();
					s.topCount = in.readInt();
					s.sample = ints(in);
					s.chunks = ints(in);
					s.spawns = points(in);
					s.early = points(in);
					int dn = in.readInt();
					s.dwellK = new long[dn];
					s.dwellN = new int[dn];
					for (int k = 0; k < dn; k++) { s.dwellK[k] = in.readLong(); s.dwellN[k] = in.readInt(); }
				}
				m.put(file, s);
			}
		}
		catch (IOException | RuntimeException e) { m.clear(); }
		return m;
	}

	private static void writeSigs(File f, List<Sig> sigs) {
		// Written to a temporary file first, so the previous cache stays when writing fails.
		File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(tmp)), 65536))) {
			out.writeInt(SIG_VERSION);
			out.writeInt(sigs.size());
			for (Sig s : sigs) {
				out.writeUTF(s.file.getName());
				out.writeLong(s.length);
				out.writeBoolean(s.usable);
				if (!s.usable) continue;
				out.writeBoolean(s.textured);
				out.writeBoolean(s.pristine);
				out.writeUTF(s.name);
				out.writeInt(s.topCount);
				ints(out, s.sample);
				ints(out, s.chunks);
				points(out, s.spawns);
				points(out, s.early);
				out.writeInt(s.dwellK.length);
				for (int k = 0; k < s.dwellK.length; k++) { out.writeLong(s.dwellK[k]); out.writeInt(s.dwellN[k]); }
			}
		} catch (IOException e) { BwLog.LOG.warn("[Simulator] Aufnahmen-Zwischenspeicher nicht gespeichert: " + e); return; }
		f.delete();
		tmp.renameTo(f);
	}

	private static int[] ints(DataInputStream in) throws IOException {
		int[] a = new int[in.readInt()];
		for (int i = 0; i < a.length; i++) a[i] = in.readInt();
		return a;
	}

	private static void ints(DataOutputStream out, int[] a) throws IOException {
		out.writeInt(a.length);
		for (int v : a) out.writeInt(v);
	}

	private static double[][] points(DataInputStream in) throws IOException {
		double[][] a = new double[in.readInt()][];
		// Points are stored as floats, so cached spawn candidates lose double precision.
		for (int i = 0; i < a.length; i++) a[i] = new double[] { in.readFloat(), in.readFloat(), in.readFloat() };
		return a;
	}

	private static void points(DataOutputStream out, double[][] a) throws IOException {
		out.writeInt(a.length);
		for (double[] p : a) for (int k = 0; k < 3; k++) out.writeFloat((float) p[k]);
	}

	/** Recordings of the same map. */
	static final class Group {
		String name = "";
		final List<Sig> members = new ArrayList<>();
		final List<Sig> reps = new ArrayList<>();
		/** Built map when the group was analyzed. */
		RealMap map;
		/** Why the analysis skipped the group. */
		String note = "";
	}

	/** Fraction shared of the sampled column tops. */
	private static double similar(Sig a, Sig b) {
		int i = 0, j = 0, same = 0;
		while (i < a.sample.length && j < b.sample.length) {
			if (a.sample[i] < b.sample[j]) i++;
			else if (a.sample[i] > b.sample[j]) j++;
			else { same++; i++; j++; }
		}
		// Shared count over the smaller sample: 30 shared between samples of 40 and 100 gives
		// 0.75. An empty sample gives 0.
		return (double) same / Math.max(1, Math.min(a.sample.length, b.sample.length));
	}

	/**
	 * Groups the recordings by map. The same map name joins directly; otherwise the sampled column tops
	 * decide – so repeats of an unnamed map are recognized too.
	 */
	static List<Group> group(List<Sig> sigs) {
		List<Group> groups = new ArrayList<>();
		for (Sig s : sigs) {
			if (!s.usable) continue;
			Group best = null;
			double bj = 0;
			if (!s.name.isEmpty())
				for (Group g : groups) if (g.name.equalsIgnoreCase(s.name)) { best = g; bj = 1; break; }
			if (best == null)
				for (Group g : groups) {
					// two different map names never merge
					if (!s.name.isEmpty() && !g.name.isEmpty()) continue;
					for (Sig o : g.reps) {
						double j = similar(s, o);
						if (j > bj) { bj = j; best = g; }
					}
				}
			// A similarity of 0.35 or less starts a new group.
			if (best == null || bj <= 0.35) { best = new Group(); groups.add(best); }
			best.members.add(s);
			// A group takes the name of its first named member, even when earlier members were
			// unnamed.
			if (best.name.isEmpty()) best.name = s.name;
			// Only the first 8 members act as representatives, which bounds the comparisons per
			// recording.
			if (best.reps.size() < 8) best.reps.add(s);
		}
		return groups;
	}

	/**
	 * Names the unnamed rounds: in a group with a name, an unnamed round that shares at least 50 % of
	 * the sampled column tops with one of the named rounds gets the group's name. Groups without a name
	 * set none. The recordings themselves remain untouched.
	 */
	static Map<Long, String> inferred(List<Group> groups) {
		Map<Long, String> out = new HashMap<>();
		for (Group g : groups) {
			if (g.name.isEmpty()) continue;
			List<Sig> named = new ArrayList<>();
			for (Sig s : g.members) if (!s.name.isEmpty() && named.size() < 8) named.add(s);
			for (Sig s : g.members) {
				if (!s.name.isEmpty()) continue;
				double best = 0;
				for (Sig o : named) best = Math.max(best, similar(s, o));
				if (best >= 0.5) out.put(idOf(s.file), Bedwars.cleanMapName(g.name));
				if (verbose) BwLog.LOG.info("[MapNamen] " + s.file.getName() + " ~ " + g.name
						+ " " + Math.round(best * 100) + " %");
			}
		}
		return out;
	}

	/** Rounds used for building: pristine and textured ones first, then by file name descending, at most 24. */
	static List<Sig> pick(List<Sig> members) {
		List<Sig> l = new ArrayList<>(members);
		l.sort((a, b) -> {
			int qa = (a.pristine ? 2 : 0) + (a.textured ? 1 : 0);
			int qb = (b.pristine ? 2 : 0) + (b.textured ? 1 : 0);
			// Quality: pristine counts 2 and textured 1. At equal quality, later file names come
			// first.
			return qa != qb ? qb - qa : b.file.getName().compareTo(a.file.getName());
		});
		return new ArrayList<>(l.subList(0, Math.min(24, l.size())));
	}

	/** Hash of the chosen rounds – changes when rounds are added or discarded. */
	private static long groupSig(List<Sig> use) {
		List<String> names = new ArrayList<>();
		for (Sig s : use) names.add(s.file.getName() + ":" + s.length);
		Collections.sort(names);
		long h = 4;
		// Sorted first so member order does not matter. The length in each entry makes a changed
		// file change the signature.
		for (String n : names) h = h * 1_000_003 + n.hashCode();
		return h;
	}

	private static final int MAX_HIDDEN = 400_000;
	private static final int HIDDEN_DEPTH = 4;

	/**
	 * Fills the unseen insides of walls with the block of the wall: starting at the hidden sides of
	 * opaque blocks, up to a few blocks deep, but only between real blocks of the same column and never
	 * next to air known to be open. Gives up without filling when too many blocks would be added.
	 */
	static void fillHidden(Map<Long, Integer> blocks, Map<Long, Integer> free, Set<Long> chunks) {
		Map<Long, int[]> colY = new HashMap<>(); // lowest and highest real block per column
		for (long k : blocks.keySet()) {
			long c = col(kx(k), kz(k));
			int y = ky(k);
			int[] m = colY.get(c);
			if (m == null) colY.put(c, new int[] { y, y });
			else { m[0] = Math.min(m[0], y); m[1] = Math.max(m[1], y); }
		}
		Map<Long, Integer> add = new HashMap<>();
		ArrayDeque<Long> todo = new ArrayDeque<>();
		int[][] d = Replay3D.DIRS;
		for (Map.Entry<Long, Integer> e : free.entrySet()) {
			int f = e.getValue();
			// The value holds one open-side bit per direction of Replay3D.DIRS. 63 means all six
			// sides are open, so nothing behind the block is hidden.
			if (f == 63) continue;
			IBlockState st = Block.func_176220_d(blocks.get(e.getKey()));
			// seeds only on opaque walls
			if (!st.func_177230_c().func_149662_c()) continue;
			int fill = inner(st);
			long k = e.getKey();
			for (int i = 0; i < 6; i++)
				if ((f >> i & 1) == 0)
					hidden(kx(k) + d[i][0], ky(k) + d[i][1], kz(k) + d[i][2], fill, 1, blocks, free, chunks, colY, add, todo);
		}
		while (!todo.isEmpty()) {
			// The limit is checked before the blocks are merged. Once it is passed, nothing at all
			// is added rather than a partial fill.
			if (add.size() > MAX_HIDDEN) return;
			long k = todo.poll();
			// The queue holds pairs, a position key followed by its depth. Every poll must take
			// both, or the pairs shift.
			int fill = add.get(k), depth = (int) (long) todo.poll();
			if (depth >= HIDDEN_DEPTH) continue;
			for (int[] o : d)
				hidden(kx(k) + o[0], ky(k) + o[1], kz(k) + o[2], fill, depth + 1, blocks, free, chunks, colY, add, todo);
		}
		blocks.putAll(add);
	}

	private static void hidden(int x, int y, int z, int fill, int depth, Map<Long, Integer> blocks,
			Map<Long, Integer> free, Set<Long> chunks, Map<Long, int[]> colY,
			Map<Long, Integer> add, ArrayDeque<Long> todo) {
		long k = key(x, y, z);
		// Positions already present are skipped, so each one enters the queue at most once. y
		// stays within 1..254, and x and z stay inside recorded chunks.
		if (y < 1 || y > 254 || blocks.containsKey(k) || add.containsKey(k) || !chunks.contains(chunkOf(x, z))) return;
		// must be enclosed within the column: below and above a real block of this column
		int[] m = colY.get(col(x, z));
		// The position must lie strictly between the lowest and highest real block of its column.
		// The fill therefore never grows a column upwards or downwards, nor into a column without
		// blocks.
		if (m == null || y <= m[0] || y >= m[1]) return;
		// ... and no neighbor may be known to be open towards this position
		int[][] d = Replay3D.DIRS;
		for (int i = 0; i < 6; i++) {
			Integer f = free.get(key(x + d[i][0], y + d[i][1], z + d[i][2]));
			// i ^ 1 is taken as the direction opposite to i, i.e. the neighbor's side facing back
			// to this position. If that side is open, the position can be seen and stays empty.
			if (f != null && (f >> (i ^ 1) & 1) != 0) return;
		}
		add.put(k, fill);
		todo.add(k);
		todo.add((long) depth);
	}

	/** Filling block behind a wall: grass and mycelium become dirt, everything else stays. */
	private static int inner(IBlockState st) {
		Block b = st.func_177230_c();
		return Block.func_176210_f(b == Blocks.field_150349_c || b == Blocks.field_150391_bh
				? Blocks.field_150346_d.func_176223_P() : st);
	}

	/** All blocks of a recording, or empty when it carries no map. */
	private static Map<Long, Integer> blocksOf(File f) {
		Rec r = read(f, true);
		return r == null ? new HashMap<>() : r.blocks;
	}

	// ---------------------------------------------------------------- building one map

	/**
	 * Runs {@link #analyze} over the picked recordings of one group and keeps the reason when the map
	 * fails.
	 */
	static Built analyzeGroup(Group g) {
		List<Rec> recs = new ArrayList<>();
		for (Sig s : pick(g.members)) recs.add(recOf(s));
		lastWhy = "";
		try {
			return analyze(recs);
		} catch (RuntimeException e) {
			BwLog.LOG.warn("[Simulator] Hypixel-Map aus " + g.members.get(0).file.getName() + " übersprungen: " + e);
			lastWhy = "Fehler beim Auswerten";
			return null;
		}
	}

	/** The real maps, cached: an unchanged group is not built twice – only missing maps are built. */
	private static List<RealMap> buildMaps(List<Group> groups) {
		// cached maps and skip reasons of the last run
		Index prev = readIndex();
		Map<String, RealMap> old = new HashMap<>();
		for (RealMap m : prev.maps) old.put(m.key, m);
		List<RealMap> out = new ArrayList<>();
		Set<Long> live = new HashSet<>();
		int gi = 0;
		for (Group g : groups) {
			gi++;
			long gs = groupSig(pick(g.members));
			live.add(gs);
			// The map key is the name of the group's first member; recordings() returns files
			// sorted by name.
			String key = g.members.get(0).file.getName().replace(".replay.gz", "");
			RealMap m = old.get(key);
			// A cached map is reused only when key, group signature and block file all still
			// match.
			if (m == null || m.groupSig != gs
					|| !new File(dir(), key + ".map.gz").isFile()) {
				// groups that failed before with the same rounds are not analyzed again
				String why = prev.skipped.get(gs);
				if (why != null) { g.note = why; continue; }
				status = Lang.t("Map ") + gi + "/" + groups.size();
				Built b = analyzeGroup(g);
				if (b == null) {
					g.note = lastWhy.isEmpty() ? "nicht auswertbar" : lastWhy;
					// The reason is stored by signature, so adding or dropping a round makes the
					// group get analyzed again.
					prev.skipped.put(gs, g.note);
					continue;
				}
				b.map.key = key;
				b.map.groupSig = gs;
				writeBlocks(b);
				m = b.map;
			}
			// Rounds, title and number are refreshed every run, even for cached maps.
			m.rounds = g.members.size();
			if (!g.name.isEmpty()) m.title = g.name;
			m.number = out.size() + 1;
			g.map = m;
			out.add(m);
		}
		Set<String> keep = new HashSet<>();
		for (RealMap m : out) keep.add(m.key + ".map.gz");
		File[] files = dir().listFiles((x, n) -> n.endsWith(".map.gz"));
		// Block files of maps no longer in the list are deleted.
		for (File f : files == null ? new File[0] : files)
			if (!keep.contains(f.getName())) f.delete();
		// keep the skip reasons only for groups that still exist
		prev.skipped.keySet().retainAll(live);
		writeIndex(out, prev.skipped);
		return out;
	}

	/** One recording, decoded: blocks at their absolute position, chunks, column tops and player positions. */
	private static final class Rec {
		final File file;
		final boolean textured;
		/** All blocks of the recording, keyed by {@link #key}. */
		final Map<Long, Integer> blocks;
		/** Chunks of the recording: ((long) cx &lt;&lt; 32 ^ cz). */
		final Set<Long> chunks;
		/** Highest block per column: (column &lt;&lt; 8) | y. */
		final Set<Long> tops;
		/** Spawn candidates of all players (see {@link #addSpawn}). */
		final List<double[]> spawns;
		/** Whether the recording carries first-seen chunk data. */
		boolean pristine;
		/** Map name from the round's metadata, empty when unknown. */
		String name = "";
		/** First positions (x, y, z) of other players recorded within the first 1.5 s. */
		final List<double[]> early = new ArrayList<>();
		/** Dwell heat of the map: block position (key) with the number of samples spent standing there. */
		final Map<Long, Integer> dwell = new HashMap<>();

		Rec(File file, boolean textured, Map<Long, Integer> blocks, Set<Long> chunks, List<double[]> spawns, Set<Long> tops) {
			this.file = file; this.textured = textured; this.blocks = blocks; this.chunks = chunks; this.spawns = spawns; this.tops = tops;
		}
	}

	static long key(int x, int y, int z) {
		// Packs a block position into 40 bits: x in bits 20–31 and z in bits 8–19 (12 bits each,
		// two's complement, -2048..2047) and y in bits 0–7 (0..255). key(-1, 64, 5) gives
		// 0xFFF00540, and kx, kz and ky return -1, 5 and 64 again. Positions outside these ranges
		// wrap and collide.
		return ((long) (x & 0xFFF) << 20) | ((long) (z & 0xFFF) << 8) | (y & 0xFF);
	}

	/**
	 * Shifts the 12 x bits to the top of the long; the arithmetic shift back sign-extends them, so
	 * negative x survives the round trip.
	 */
	static int kx(long k) { return (int) (k << 32 >> 52); }
	static int kz(long k) { return (int) (k << 44 >> 52); }
	static int ky(long k) { return (int) (k & 0xFF); }

	private static long col(int x, int z) {
		// Column key with the same 12-bit x and z as key(), 24 bits in all. (column << 8 | y) in
		// Rec.tops therefore fits in the low 32 bits, and casting a top to int keeps all of it.
		return ((long) (x & 0xFFF) << 12) | (z & 0xFFF);
	}

	private static Rec read(File f, boolean full) {
		Replay3D r;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(f)), 65536))) {
			r = Replay3D.read(in);
		} catch (IOException | RuntimeException e) { return null; }
		if (r == null || r.others.isEmpty() || r.chunks.isEmpty()) return null;
		Map<Long, Integer> blocks = new HashMap<>();
		Map<Long, Integer> top = new HashMap<>();
		Set<Long> chunks = new HashSet<>();
		// Open sides are only needed to fill hidden blocks, and only full textured reads do that.
		Map<Long, Integer> free = full && r.textured ? new HashMap<>() : null; // open sides per block
		// Starts from the latest chunk states. putAll then lets the first-seen states replace
		// them, so blocks placed or broken during the round do not end up in the map.
		Map<Long, int[]> src = new HashMap<>(r.chunks);
		// the first-seen state of a chunk wins over later ones
		src.putAll(r.first);
		for (Map.Entry<Long, int[]> e : src.entrySet()) {
			int cx = (int) (e.getKey() >> 32), cz = (int) (long) e.getKey();
			if (Math.abs(cx) > 20 || Math.abs(cz) > 20) continue; // far outside the map
			chunks.add(e.getKey());
			int[] v = e.getValue();
			// The array holds pairs (position, value). The position packs x in bits 0–3, z in bits
			// 4–7 and y in bits 8–15 within the chunk. An odd trailing element is ignored.
			for (int i = 0; i + 1 < v.length; i += 2) {
				int p = v[i];
				int x = cx * 16 + (p & 0xF), z = cz * 16 + (p >> 4 & 0xF), y = p >> 8 & 0xFF;
				// Textured values keep the block state in the low 16 bits and the open sides in
				// bits 16–21. Untextured values are kept whole, because stateOf reads both the
				// color and the see-through flag from them.
				if (full) { blocks.put(key(x, y, z), r.textured ? v[i + 1] & 0xFFFF : v[i + 1]); if (free != null) free.put(key(x, y, z), v[i + 1] >>> 16 & 63); }
				Long c = col(x, z);
				Integer t = top.get(c);
				if (t == null || t < y) top.put(c, y);
			}
		}
		if (free != null) fillHidden(blocks, free, chunks);
		Set<Long> tops = new HashSet<>();
		for (Map.Entry<Long, Integer> e : top.entrySet()) tops.add(e.getKey() << 8 | e.getValue());
		List<double[]> spawns = new ArrayList<>();
		addSpawn(spawns, r.self.pts);
		for (Replay3D.Track t : r.others.values()) addSpawn(spawns, t.pts);
		Rec rec = new Rec(f, r.textured, blocks, chunks, spawns, tops);
		rec.pristine = !r.first.isEmpty();
		rec.name = mapNameOf(f);
		// dwell heat: where players stand still – used for diamond and emerald spots. Walking samples
		// do not count.
		List<List<float[]>> all = new ArrayList<>();
		all.add(r.self.pts);
		for (Replay3D.Track t : r.others.values()) all.add(t.pts);
		for (List<float[]> pts : all) for (int i = 1; i < pts.size(); i++) {
			float[] a = pts.get(i - 1), b = pts.get(i);
			float dt = b[0] - a[0];
			// Samples are (time, x, y, z). Samples in the first 20 time units are skipped, as are
			// gaps of 0.6 or more and times that do not increase.
			if (b[0] <= 20 || dt <= 0 || dt >= 0.6f) continue;
			// A horizontal speed of 0.4 blocks per time unit or more counts as walking.
			if (Math.hypot(b[1] - a[1], b[3] - a[3]) / dt >= 0.4) continue;
			if (Math.abs(b[2] - Math.round(b[2])) >= 0.05) continue; // not standing on a block
			// Feet stand on top of block y - 1, so that block gets the count.
			long k = key((int) Math.floor(b[1]), Math.round(b[2]) - 1, (int) Math.floor(b[3]));
			Integer n = rec.dwell.get(k);
			rec.dwell.put(k, n == null ? 1 : n + 1);
		}
		// first positions of players recorded right at the start – used to find the lobby height
		for (Replay3D.Track t : r.others.values())
			if (!t.pts.isEmpty() && t.pts.get(0)[0] < 1.5f) {
				float[] p = t.pts.get(0);
				rec.early.add(new double[] { p[1], p[2], p[3] });
			}
		return rec;
	}

	/** Map name from the metadata file next to the replay, empty when missing. */
	private static String mapNameOf(File replay) {
		File j = new File(replay.getParentFile(), replay.getName().replace(".replay.gz", ".json.gz"));
		if (!j.isFile()) return "";
		try (Reader rd = new InputStreamReader(new GZIPInputStream(new FileInputStream(j)), StandardCharsets.UTF_8)) {
			JsonObject o = new JsonParser().parse(rd).getAsJsonObject();
			return o.has("map") ? Bedwars.cleanMapName(o.get("map").getAsString()) : "";
		} catch (Exception e) { return ""; }
	}

	private static void addSpawn(List<double[]> out, List<float[]> pts) {
		float[] prev = null;
		int n = 0;
		for (float[] p : pts) {
			// A spawn point has its feet on a whole y (within 0.02) and x and z on the half-block
			// grid (within 0.02 after doubling), e.g. 10.5 / 64.0 / -3.0. Points within 8 blocks
			// of the origin horizontally are dropped.
			boolean exact = Math.abs(p[2] - Math.round(p[2])) < 0.02
					&& Math.abs(p[1] * 2 - Math.round(p[1] * 2)) < 0.04
					&& Math.abs(p[3] * 2 - Math.round(p[3] * 2)) < 0.04
					// positions close to the center are no spawns
					&& Math.hypot(p[1], p[3]) > 8;
			// a spawn follows a teleport: the very start, a time gap or a big jump
			boolean jump = prev == null ? p[0] < 15
					: p[0] - prev[0] > 1 || Math.abs(p[1] - prev[1]) + Math.abs(p[3] - prev[3]) > 6;
			// A jump is either the first sample when it lies before time 15, a gap of more than
			// one time unit, or a horizontal move of more than 6 blocks (x plus z distance).
			if (exact && jump) {
				out.add(new double[] { p[1], p[2], p[3] });
				// At most six spawn candidates are taken per track.
				if (++n >= 6) return;
			}
			prev = p;
		}
	}

	// ------------------------------------------------------------ analysis & construction

	/** One built map with all game positions; x and z stay absolute, y is relative to the spawn floor. */
	static final class Built {
		RealMap map;
		/** Block positions (x, y, z) and block state. */
		int[] x, y, z, state;
	}

	/** Builds one map from one or several recordings – null when the data is no usable map. */
	static Built analyze(List<Rec> rounds) {
		if (rounds.isEmpty()) return null;
		// block votes per position: how often seen and which state
		Map<Long, int[]> votes = new HashMap<>();
		Map<Long, Integer> cover = new HashMap<>();
		boolean textured = true;
		for (Rec r : rounds) {
			textured &= r.textured;
			// cover counts, per chunk, how many rounds recorded it; the majority vote below
			// depends on it.
			for (long c : r.chunks) { Integer n = cover.get(c); cover.put(c, n == null ? 1 : n + 1); }
		}
		for (Rec r : rounds) {
			Map<Long, Integer> bl = r.blocks.isEmpty() ? blocksOf(r.file) : r.blocks;
			for (Map.Entry<Long, Integer> e : bl.entrySet()) {
				int[] v = votes.get(e.getKey());
				// v[0] counts sightings and v[1] holds the state; the first round that sees the
				// block sets it.
				if (v == null) { votes.put(e.getKey(), new int[] { 1, stateOf(e.getValue(), r.textured) }); continue; }
				v[0]++;
				// A textured round overwrites the state, so an untextured color only survives
				// where no textured round saw the block.
				if (r.textured) v[1] = stateOf(e.getValue(), true); // textured recordings win
			}
		}
		List<double[]> spawnPts = new ArrayList<>();
		for (Rec r : rounds) spawnPts.addAll(r.spawns);
		Map<Long, Integer> blocks = new HashMap<>();
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
		for (Map.Entry<Long, int[]> e : votes.entrySet()) {
			long k = e.getKey();
			int x = kx(k), z = kz(k);
			// Chunk of the block, in the same form as chunkOf. A chunk missing from cover counts
			// as one round.
			Integer cv = cover.get(((long) (x >> 4)) << 32 ^ (z >> 4) & 0xFFFFFFFFL);
			int c = cv == null ? 1 : cv;
			if (e.getValue()[1] == 0) continue; // no building block
			// a block must be in more than half of the rounds that covered its chunk
			if (c <= 1 || e.getValue()[0] * 2 > c) {
				blocks.put(k, e.getValue()[1]);
				minX = Math.min(minX, x);
				maxX = Math.max(maxX, x);
				minZ = Math.min(minZ, z);
				maxZ = Math.max(maxZ, z);
			}
		}
		if (blocks.size() < 2000) return skip(rounds, "nur " + blocks.size() + " Blöcke");
		// rotational symmetry: complete the parts no recording covered before looking for spawns
		int[] box = symmetryFill(blocks, cover.keySet(), textured);
		if (box != null) {
			minX = Math.min(minX, box[0]); maxX = Math.max(maxX, box[1]);
			minZ = Math.min(minZ, box[2]); maxZ = Math.max(maxZ, box[3]);
		}
		int w = maxX - minX + 1, h = maxZ - minZ + 1;
		// spawn candidates that stand on a block are the team spawns
		List<int[]> sp = new ArrayList<>();
		Map<Integer, Integer> floors = new HashMap<>();
		for (double[] p : spawnPts) {
			// off-grid points count only when another point lies close to them
			if (Math.abs(p[0] - Math.round(p[0])) > 0.1 || Math.abs(p[2] - Math.round(p[2])) > 0.1) {
				int near = 0;
				for (double[] q : spawnPts)
					if (q != p && Math.abs(q[0] - p[0]) + Math.abs(q[2] - p[2]) < 2 && Math.abs(q[1] - p[1]) < 1) near++;
				if (near == 0) continue;
			}
			int x = (int) Math.round(p[0]), z = (int) Math.round(p[2]), fy = (int) Math.round(p[1]) - 1;
			// there must be a block beneath
			boolean ground = false;
			// Checks the 2×2×2 blocks below and around the point, because a point on a block edge
			// can stand on either neighbor.
			for (int a = -1; a <= 0 && !ground; a++) for (int b = -1; b <= 0 && !ground; b++)
				for (int dy = -1; dy <= 0 && !ground; dy++) ground = blocks.containsKey(key(x + a, fy + dy, z + b));
			if (!ground) continue;
			sp.add(new int[] { x, fy, z });
			Integer n = floors.get(fy);
			floors.put(fy, n == null ? 1 : n + 1);
		}
		if (sp.isEmpty()) return skip(rounds, "kein Spawn erkannt (" + spawnPts.size() + " Startpunkte)");
		// map spawn height: the height with most spawn points
		int floor = 0, fn = 0;
		// Takes the most frequent floor height; a tie goes to whichever comes first in the map's
		// iteration order.
		for (Map.Entry<Integer, Integer> e : floors.entrySet())
			if (e.getValue() > fn) { fn = e.getValue(); floor = e.getKey(); }
		// height of the lobby (early positions high above) – the map must not reach into it
		int lobby = Integer.MAX_VALUE;
		// Early positions more than 8 above the floor count as lobby; lobby becomes the lowest
		// such foot height minus one.
		for (Rec r : rounds) for (double[] p : r.early) if (p[1] > floor + 8) lobby = Math.min(lobby, (int) Math.floor(p[1]) - 1);
		// Height band used for the map: floor 70 with a lobby sample at y 100 gives lo 25 and hi
		// min(125, 96) = 96.
		int lo = floor - 45, hi = Math.min(floor + 55, lobby - 3);
		int[][] top = new int[w][h];
		// -1 marks a column without a block in the band.
		for (int[] row : top) Arrays.fill(row, -1);
		for (long k : blocks.keySet()) {
			int x = kx(k) - minX, z = kz(k) - minZ, y = ky(k);
			if (y >= lo && y <= hi && y > top[x][z]) top[x][z] = y;
		}
		// occupied columns within the height band; keep only columns where a full 3x3 square of occupied
		// columns fits, so thin bridges vanish and islands separate
		boolean[][] occ = new boolean[w][h];
		for (long k : blocks.keySet()) { int y = ky(k); if (y >= lo && y <= hi) occ[kx(k) - minX][kz(k) - minZ] = true; }
		boolean[][] er = new boolean[w][h];
		boolean[][] keep = new boolean[w][h];
		// Erosion: a column survives only when all of its 3×3 neighbors are occupied. Border
		// columns are never centers.
		for (int x = 1; x < w - 1; x++) for (int z = 1; z < h - 1; z++) {
			boolean all = true;
			for (int a = -1; a <= 1 && all; a++) for (int b = -1; b <= 1 && all; b++) all = occ[x + a][z + b];
			er[x][z] = all;
		}
		// Dilation back to the 3×3 squares around the survivors. Together the two steps remove
		// parts thinner than three columns.
		for (int x = 1; x < w - 1; x++) for (int z = 1; z < h - 1; z++) if (er[x][z])
			for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) keep[x + a][z + b] = true;
		int[][] comp = new int[w][h];
		List<Integer> area = new ArrayList<>(); // index 0 = no component
		area.add(0);
		{ int[] stack = new int[w * h];
		  for (int x = 0; x < w; x++) for (int z = 0; z < h; z++) {
			if (!keep[x][z] || comp[x][z] != 0) continue;
			int id = area.size(), n = 0, sz = 0;
			stack[n++] = x * h + z; comp[x][z] = id;
			while (n > 0) {
				int c = stack[--n], cx = c / h, cz = c % h;
				sz++;
				// Diagonal neighbors count, so components are 8-connected.
				for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
					int nx = cx + a, nz = cz + b;
					if (nx >= 0 && nz >= 0 && nx < w && nz < h && keep[nx][nz] && comp[nx][nz] == 0) { comp[nx][nz] = id; stack[n++] = nx * h + nz; }
				}
			}
			area.add(sz);
		} }
		// drop components smaller than 12 columns
		for (int x = 0; x < w; x++) for (int z = 0; z < h; z++)
			if (comp[x][z] != 0 && area.get(comp[x][z]) < 12) comp[x][z] = 0;
		boolean[][] ground = new boolean[w][h];
		for (long k : blocks.keySet()) { int y = ky(k); if (Math.abs(y - floor) <= 3) ground[kx(k) - minX][kz(k) - minZ] = true; }
		Grid gr = new Grid(minX, minZ, w, h, comp, top, ground);
		// team islands: components at spawn height near the spawn points, turned in quarter steps and
		// mirrored, of similar size as the first one found; only 4 or 8 islands make a map
		List<int[]> isl = new ArrayList<>();
		Set<Integer> islComp = new HashSet<>();
		List<int[]> cand = new ArrayList<>();
		for (int[] p : sp) {
			int x = p[0], z = p[2];
			// Each spawn point plus its three quarter turns about the origin, (x, z) → (-z, x).
			for (int k = 0; k < 4; k++) { cand.add(new int[] { x, z }); int t = x; x = -z; z = t; }
		}
		for (int[] p : sp)
			for (int m = 0; m < 2; m++) {
				// Mirrored copies: m 0 mirrors x and m 1 mirrors z, each again in four quarter
				// turns. They come after all the turned candidates, so the first spawn point
				// itself is tried first.
				int x = m == 0 ? -p[0] : p[0], z = m == 0 ? p[2] : -p[2];
				for (int k = 0; k < 4; k++) { cand.add(new int[] { x, z }); int t = x; x = -z; z = t; }
			}
		int spawnArea = 0;
		for (int[] c : cand) {
			// any ground column near the point: the point alone can fall on void
			int id = gr.compNear(c[0], c[1], 2, floor);
			// A component counts only once, however many candidates fall on it.
			if (id <= 0 || islComp.contains(id)) continue;
			// The first island found sets the reference area. Later ones must lie between 0.45 and
			// 2.2 times it, e.g. 135 to 660 columns for 300.
			if (spawnArea == 0) spawnArea = area.get(id);
			else if (area.get(id) < spawnArea * 0.45 || area.get(id) > spawnArea * 2.2) continue; // not a team area
			islComp.add(id);
			isl.add(c);
		}
		int teams = isl.size();
		if (teams != 4 && teams != 8) { lastWhy = teams + " Team-Inseln gefunden"; BwLog.LOG.info("[Simulator] Hypixel-Map übersprungen (" + rounds.get(0).file.getName() + "): " + teams + " Team-Inseln gefunden"); return null; }
		// Islands are ordered by angle around the origin, from -π to π of atan2(z, x).
		isl.sort((a, b) -> Double.compare(Math.atan2(a[1], a[0]), Math.atan2(b[1], b[0])));
		double spawnDist = 0;
		int[][] spawns = new int[teams][];
		for (int i = 0; i < teams; i++) {
			int[] c = isl.get(i);
			spawnDist += Math.hypot(c[0], c[1]) / teams;
			boolean xAxis = Math.abs(c[0]) >= Math.abs(c[1]);
			// The island direction is the sign of its dominant axis and points away from the
			// origin: spawn (40, 5) gets (1, 0). Equal |x| and |z| counts as the x axis.
			spawns[i] = new int[] { c[0], c[1], xAxis ? Integer.signum(c[0]) : 0, xAxis ? 0 : Integer.signum(c[1]) };
		}
		// 0 when no kept column lies within 14 columns of the origin.
		int mid = gr.compNear(0, 0, 14, Integer.MIN_VALUE); // center component, at any height
		// dwell heat of all recordings merged blockwise; per component the hottest block
		Map<Long, Integer> dwell = new HashMap<>();
		for (Rec r : rounds) for (Map.Entry<Long, Integer> e : r.dwell.entrySet()) {
			Integer n = dwell.get(e.getKey());
			dwell.put(e.getKey(), (n == null ? 0 : n) + e.getValue());
		}
		Map<Integer, Integer> compDwell = new HashMap<>();
		Map<Integer, long[]> hot = new HashMap<>(); // comp -> {key, 3x3x3 sum of the hottest block}
		for (Map.Entry<Long, Integer> e : dwell.entrySet()) {
			long k = e.getKey();
			int x = kx(k) - minX, z = kz(k) - minZ;
			if (x < 0 || z < 0 || x >= w || z >= h || comp[x][z] == 0) continue;
			int id = comp[x][z];
			Integer n = compDwell.get(id);
			compDwell.put(id, (n == null ? 0 : n) + e.getValue());
			// sum over the 3x3x3 neighborhood
			int around = 0;
			for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) for (int dy = -1; dy <= 1; dy++) {
				Integer v = dwell.get(key(kx(k) + a, ky(k) + dy, kz(k) + b));
				around += v == null ? 0 : v;
			}
			long[] best = hot.get(id);
			// Keeps, per component, the dwell position whose 3×3×3 neighborhood sum is largest.
			if (best == null || around > best[1]) hot.put(id, new long[] { k, around });
		}
		Map<Integer, double[]> cent = gr.centroids();
		int[][] dias = null;
		double bestScore = -1;
		for (Map.Entry<Integer, double[]> e : cent.entrySet()) {
			int id = e.getKey();
			double[] c = e.getValue();
			double r = Math.hypot(c[0], c[1]);
			// The center, the team islands and components under 16 or over 1500 columns cannot
			// hold the diamond spots.
			if (id == mid || islComp.contains(id) || area.get(id) < 16 || area.get(id) > 1500) continue;
			// With a mean spawn distance of 60, the centroid must lie 12 to 96 from the origin.
			if (r < spawnDist * 0.2 || r > spawnDist * 1.6) continue; // between center and bases
			// four spots turned in quarter steps must all sit on platforms outside the center and the
			// islands; prefer the configuration where players stood still the most
			int[][] orbit = new int[4][];
			double x = c[0], z = c[1], score = 0;
			boolean ok = true;
			for (int k = 0; k < 4 && ok; k++) {
				int oid = gr.compNear((int) Math.round(x), (int) Math.round(z), 4, Integer.MIN_VALUE);
				ok = oid > 0 && oid != mid && !islComp.contains(oid);
				if (ok) {
					Integer dv = compDwell.get(oid);
					// Standing time dominates: one dwell sample outweighs up to 999 columns of
					// area, so area only breaks ties.
					score += (dv == null ? 0 : dv) * 1000 + area.get(oid);
					long[] hs = hot.get(oid);
					// the hottest block when players stood there, otherwise the platform center
					if (hs != null && hs[1] >= 4) orbit[k] = new int[] { kx(hs[0]), ky(hs[0]), kz(hs[0]) };
					else {
						double[] oc = cent.get(oid);
						orbit[k] = gr.surfaceNear((int) Math.round(oc[0]), (int) Math.round(oc[1]), oid);
					}
					ok = orbit[k] != null;
				}
				double t = x;
				x = -z;
				z = t;
			}
			if (verbose && ok) System.out.printf(Locale.ROOT, "    Kandidat %d bei %.0f/%.0f r=%.0f Fläche %d Stillstand %s -> %.0f%n", id, c[0], c[1], r, area.get(id), compDwell.get(id), score);
			if (ok && score > bestScore) { bestScore = score; dias = orbit; }
		}
		if (dias == null) { // no qualifying platform: surface spots roughly halfway to the spawns
			List<int[]> l = new ArrayList<>();
			// Fallback points lie on the diagonals at 0.45 of the mean spawn distance. Points
			// whose surface search finds no column are left out, so fewer than four can result.
			int a = (int) Math.round(spawnDist * 0.45);
			for (int[] q : new int[][] {{ a, a }, { -a, a }, { -a, -a }, { a, -a }}) {
				int[] s = gr.surfaceNear(q[0], q[1], -1);
				if (s != null) l.add(s);
			}
			dias = l.toArray(new int[0][]);
		}
		List<int[]> ems = new ArrayList<>();
		// the hottest block of the center, turned in quarter steps
		long[] mh = mid > 0 ? hot.get(mid) : null;
		if (mh != null && mh[1] >= 4) {
			int x = kx(mh[0]), y = ky(mh[0]), z = kz(mh[0]);
			for (int k = 0; k < 4; k++) {
				if (teams == 8 || k % 2 == 0) { // 4 teams: two opposite spots
					boolean dup = false; // skip spots that coincide
					for (int[] q : ems) dup |= Math.abs(q[0] - x) + Math.abs(q[2] - z) < 3;
					// After the turn, a spot must hit a block or a kept column.
					if (!dup && (blocks.containsKey(key(x, y, z)) || gr.kept(x, z))) ems.add(new int[] { x, y, z });
				}
				int t = x;
				x = -z;
				z = t;
			}
		}
		if (ems.isEmpty()) {
			// Fixed points 3 blocks off the origin on the center component. With mid 0 no column
			// matches, and the list stays empty.
			for (int[] q : teams == 8 ? new int[][] {{ 3, 0 }, { -3, 0 }, { 0, 3 }, { 0, -3 }} : new int[][] {{ 3, 0 }, { -3, 0 }})
				{ int[] s = gr.surfaceNear(q[0], q[1], mid); if (s != null) ems.add(s); }
		}
		int n = 0;
		// Counts with exactly the filter of the copy loop below. The two must stay equal, or the
		// arrays are over- or underfilled.
		for (long k : blocks.keySet()) { int y = ky(k); if (y >= lo && y <= hi && gr.kept(kx(k), kz(k))) n++; }
		if (n > MAX_BLOCKS) { lastWhy = "zu groß (" + n + " Blöcke)"; BwLog.LOG.info("[Simulator] Hypixel-Map übersprungen: zu groß (" + n + " Blöcke)"); return null; }
		Built b = new Built();
		b.x = new int[n];
		b.y = new int[n];
		b.z = new int[n];
		b.state = new int[n];
		RealMap m = new RealMap();
		m.minY = Integer.MAX_VALUE;
		m.maxY = Integer.MIN_VALUE;
		int i = 0;
		for (Map.Entry<Long, Integer> e : blocks.entrySet()) {
			long k = e.getKey();
			int x = kx(k), y = ky(k), z = kz(k);
			if (y < lo || y > hi || !gr.kept(x, z)) continue; // outside the height band or dropped column
			b.x[i] = x;
			b.y[i] = y - floor;
			b.z[i] = z;
			b.state[i] = e.getValue();
			// Extent and x, z stay measured from the world origin, which the turns above treat as
			// the map center; only y is shifted.
			m.extent = Math.max(m.extent, Math.max(Math.abs(x), Math.abs(z)));
			m.minY = Math.min(m.minY, y - floor);
			m.maxY = Math.max(m.maxY, y - floor);
			i++;
		}
		// buildMaps replaces this with the group's key.
		m.key = rounds.get(0).file.getName().replace(".replay.gz", "");
		// most frequent map name across the rounds
		Map<String, Integer> names = new HashMap<>();
		for (Rec r : rounds) if (!r.name.isEmpty()) { Integer c = names.get(r.name); names.put(r.name, c == null ? 1 : c + 1); }
		for (Map.Entry<String, Integer> e : names.entrySet())
			if (m.title.isEmpty() || e.getValue() > names.get(m.title)) m.title = e.getKey();
		m.teams = teams;
		m.rounds = rounds.size();
		m.textured = textured;
		m.spawns = spawns;
		// Diamond and emerald spots carry a y and are shifted. Spawns carry a direction instead of
		// a y.
		m.diamonds = rel(dias, floor);
		m.emeralds = rel(ems.toArray(new int[0][]), floor);
		m.blockCount = n;
		b.map = m;
		return b;
	}

	/** Chunk key of a block position. */
	private static long chunkOf(int x, int z) {
		return ((long) (x >> 4)) << 32 ^ (z >> 4) & 0xFFFFFFFFL;
	}

	/** Quarter (q = 1) or half turn of a block position, shifted by (a, b). */
	private static int[] turn(int x, int z, int q, int a, int b) {
		// The shift (a, b) in -1..1 puts the turn center on a block, an edge or a corner. A
		// quarter turn of (10, 0) with a 1 and b 0 gives (1, 10).
		return q == 1 ? new int[] { -z + a, x + b } : new int[] { -x + a, -z + b };
	}

	/**
	 * Completes maps the recordings covered only partly: finds the quarter or half turn under which the
	 * blocks match themselves best (at least 60 %) and copies them, turned, into chunks no recording
	 * covered. Returns the bounding box of the added blocks, or null when nothing was added.
	 */
	static int[] symmetryFill(Map<Long, Integer> blocks, Set<Long> known, boolean textured) {
		List<Long> keys = new ArrayList<>(blocks.keySet());
		// At most about 40,000 sampled blocks are compared per candidate turn.
		int step = Math.max(1, keys.size() / 40_000);
		int bq = 0, ba = 0, bb = 0;
		double best = 0;
		for (int q = 1; q <= 2; q++)
			for (int a = -1; a <= 1; a++)
				for (int b = -1; b <= 1; b++) {
					int hit = 0, seen = 0;
					for (int i = 0; i < keys.size(); i += step) {
						long k = keys.get(i);
						int[] p = turn(kx(k), kz(k), q, a, b);
						// Only targets in recorded chunks count; elsewhere a miss says nothing
						// about symmetry.
						if (!known.contains(chunkOf(p[0], p[1]))) continue;
						seen++;
						hit += blocks.containsKey(key(p[0], ky(k), p[1])) ? 1 : 0;
					}
					// Fewer than 400 comparisons give no verdict.
					double fit = seen < 400 ? 0 : (double) hit / seen;
					// half turns only win when clearly better than the best quarter turn
					if (q == 1 ? fit > best : fit > best + 0.1 && fit > 0.6) { best = fit; bq = q; ba = a; bb = b; }
				}
		if (verbose) System.out.printf(Locale.ROOT, "  Symmetrie: %s um %d/%d, passt zu %.0f %%%n",
				bq == 1 ? "Vierteldrehung" : "halbe Drehung", ba, bb, best * 100);
		if (best < 0.6) return null;
		Map<Long, Integer> add = new HashMap<>();
		for (long k : keys) {
			int x = kx(k), z = kz(k), y = ky(k);
			int s = blocks.get(k);
			// A quarter turn adds three turned copies, a half turn one.
			for (int t = 1; t < (bq == 1 ? 4 : 2); t++) {
				int[] p = turn(x, z, bq, ba, bb);
				x = p[0]; z = p[1];
				// The orientation is turned as often as the position; color values carry no
				// orientation.
				s = textured ? rotated(s, bq == 1 ? 1 : 2) : s;
				long nk = key(x, y, z);
				// Copies only go into unrecorded chunks and never replace a block.
				if (!known.contains(chunkOf(x, z)) && !blocks.containsKey(nk) && !add.containsKey(nk))
					add.put(nk, s);
			}
		}
		// With too many blocks (over 900,000) the map is left unchanged and null is returned.
		if (add.isEmpty() || blocks.size() + add.size() > MAX_BLOCKS * 1.5) return null;
		int[] box = { Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE };
		for (Map.Entry<Long, Integer> e : add.entrySet()) {
			int x = kx(e.getKey()), z = kz(e.getKey());
			box[0] = Math.min(box[0], x); box[1] = Math.max(box[1], x);
			box[2] = Math.min(box[2], z); box[3] = Math.max(box[3], z);
			blocks.put(e.getKey(), e.getValue());
		}
		if (verbose) System.out.println("  ergänzt: " + add.size() + " Blöcke");
		return box;
	}

	/** Turns the horizontal orientation of a block state by quarter turns. */
	private static int rotated(int state, int quarters) {
		IBlockState st = Block.func_176220_d(state);
		for (IProperty p : st.func_177227_a()) {
			Comparable v = st.func_177229_b(p);
			Object o = v;
			for (int i = 0; i < quarters; i++) {
				// Only horizontal facings turn, one step per quarter.
				if (o instanceof EnumFacing && ((EnumFacing) o).func_176740_k().func_176722_c())
					o = ((EnumFacing) o).func_176746_e();
				else if (o instanceof BlockLog.EnumAxis)
					o = o == BlockLog.EnumAxis.X ? BlockLog.EnumAxis.Z : o == BlockLog.EnumAxis.Z ? BlockLog.EnumAxis.X : o;
				else if (o instanceof EnumFacing.Axis && o != EnumFacing.Axis.Y)
					o = o == EnumFacing.Axis.X ? EnumFacing.Axis.Z : EnumFacing.Axis.X;
			}
			// The turned value is applied only when the property accepts it.
			if (o != v && p.func_177700_c().contains(o)) st = st.func_177226_a(p, (Comparable) o);
		}
		return Block.func_176210_f(st);
	}

	/** Why the last analysis failed. */
	static String lastWhy = "";

	private static Built skip(List<Rec> rounds, String why) {
		lastWhy = why;
		if (verbose) System.out.println("  " + rounds.get(0).file.getName() + ": " + why);
		return null;
	}

	/** Diagnostic output, switched on by the console main. */
	static boolean verbose;

	private static int[][] rel(int[][] pts, int floor) {
		int[][] o = new int[pts.length][];
		for (int i = 0; i < pts.length; i++) o[i] = new int[] { pts[i][0], pts[i][1] - floor, pts[i][2] };
		return o;
	}

	/** Column grid of the kept components. */
	private static final class Grid {
		final int minX, minZ, w, h;
		final int[][] comp;
		final int[][] top;
		/** Columns with a block near the spawn floor. */
		final boolean[][] ground;

		Grid(int minX, int minZ, int w, int h, int[][] comp, int[][] top, boolean[][] ground) {
			this.minX = minX; this.minZ = minZ; this.w = w; this.h = h; this.comp = comp; this.top = top; this.ground = ground;
		}

		boolean kept(int x, int z) {
			x -= minX; z -= minZ;
			return x >= 0 && z >= 0 && x < w && z < h && comp[x][z] != 0;
		}

		int compNear(int x, int z, int r, int floor) {
			int best = 0;
			double bd = Double.MAX_VALUE;
			for (int a = -r; a <= r; a++) for (int b = -r; b <= r; b++) {
				int gx = x + a - minX, gz = z + b - minZ;
				if (gx < 0 || gz < 0 || gx >= w || gz >= h || comp[gx][gz] == 0) continue;
				if (floor != Integer.MIN_VALUE && !ground[gx][gz]) continue; // only the spawn floor
				double d = a * a + b * b;
				if (d < bd) { bd = d; best = comp[gx][gz]; }
			}
			return best;
		}

		/** Top block of the nearest kept column of component {@code id}; id &lt; 0 accepts any. */
		int[] surfaceNear(int x, int z, int id) {
			for (int r = 0; r <= 10; r++)
				for (int a = -r; a <= r; a++) for (int b = -r; b <= r; b++) {
					if (Math.max(Math.abs(a), Math.abs(b)) != r) continue;
					int gx = x + a - minX, gz = z + b - minZ;
					if (gx < 0 || gz < 0 || gx >= w || gz >= h || comp[gx][gz] == 0) continue;
					if (id >= 0 && comp[gx][gz] != id) continue;
					return new int[] { x + a, top[gx][gz], z + b };
				}
			return null;
		}

		Map<Integer, double[]> centroids() {
			Map<Integer, double[]> s = new HashMap<>();
			for (int x = 0; x < w; x++) for (int z = 0; z < h; z++) {
				int id = comp[x][z];
				if (id == 0) continue;
				double[] c = s.get(id);
				if (c == null) s.put(id, c = new double[3]);
				c[0] += x + minX; c[1] += z + minZ; c[2]++;
			}
			for (double[] c : s.values()) { c[0] /= c[2]; c[1] /= c[2]; }
			return s;
		}
	}

	/** Map color → standard block of that color, for recordings without block states; built once. */
	private static Map<Integer, Integer> solid, glass;

	/**
	 * Block state to build: textured recordings keep theirs, except beds, chests, signs, skulls and air
	 * (0 = no block). Colors of untextured recordings become the standard block of that color, see-through
	 * colors stained glass; unknown colors become glass or stone.
	 */
	static int stateOf(int value, boolean textured) {
		if (textured) {
			Block b = Block.func_176220_d(value).func_177230_c();
			if (b == Blocks.field_150324_C || b == Blocks.field_150486_ae || b == Blocks.field_150477_bB
					|| b == Blocks.field_150447_bR || b == Blocks.field_150350_a || b == Blocks.field_150472_an
					|| b == Blocks.field_150444_as || b == Blocks.field_150465_bP) return 0;
			return value;
		}
		if (solid == null) colorTables();
		// Bit 24 flags a see-through color; the low 24 bits are the color.
		boolean see = (value & 0x1000000) != 0;
		Integer s = (see ? glass : solid).get(value & 0xFFFFFF);
		if (s == null && see) s = Block.func_176210_f(Blocks.field_150359_w.func_176223_P());
		return s != null ? s : Block.func_176210_f(Blocks.field_150348_b.func_176223_P());
	}

	/** Builds the color tables: per map color the first block of the list wins. */
	private static synchronized void colorTables() {
		if (solid != null) return;
		Map<Integer, Integer> s = new HashMap<>(), g = new HashMap<>();
		List<IBlockState> l = new ArrayList<>();
		l.add(Blocks.field_150417_aV.func_176223_P());                  // stone bricks
		l.add(Blocks.field_150349_c.func_176223_P());                   // grass
		l.add(Blocks.field_150346_d.func_176223_P());                   // dirt
		l.add(Blocks.field_150322_A.func_176223_P());                   // sandstone
		for (int i = 0; i < 6; i++) l.add(Blocks.field_150344_f.func_176203_a(i)); // planks in all woods
		l.add(Blocks.field_150362_t.func_176223_P().func_177226_a(BlockLeaves.field_176237_a, false)); // leaves
		l.add(Blocks.field_150371_ca.func_176223_P());                  // quartz block
		for (int i = 0; i < 16; i++) l.add(Blocks.field_150406_ce.func_176203_a(i)); // stained clay
		l.add(Blocks.field_150405_ch.func_176223_P());                  // hardened clay
		l.add(Blocks.field_150433_aE.func_176223_P());                  // snow
		l.add(Blocks.field_150403_cj.func_176223_P());                  // packed ice
		l.add(Blocks.field_150435_aG.func_176223_P());                  // clay
		l.add(Blocks.field_150340_R.func_176223_P());                   // gold block
		l.add(Blocks.field_150339_S.func_176223_P());                   // iron block
		l.add(Blocks.field_150484_ah.func_176223_P());                  // diamond block
		l.add(Blocks.field_150475_bE.func_176223_P());                  // emerald block
		l.add(Blocks.field_150368_y.func_176223_P());                   // lapis block
		l.add(Blocks.field_150451_bX.func_176223_P());                  // redstone block
		l.add(Blocks.field_150343_Z.func_176223_P());                   // obsidian
		l.add(Blocks.field_150424_aL.func_176223_P());                  // netherrack
		l.add(Blocks.field_150425_aM.func_176223_P());                  // soul sand
		l.add(Blocks.field_150377_bs.func_176223_P());                  // end stone
		l.add(Blocks.field_180397_cI.func_176223_P());                  // prismarine
		l.add(Blocks.field_150391_bh.func_176223_P());                  // mycelium
		l.add(Blocks.field_150355_j.func_176223_P());                   // water
		l.add(Blocks.field_150353_l.func_176223_P());                   // lava
		l.add(Blocks.field_150426_aN.func_176223_P());                  // glowstone
		l.add(Blocks.field_150360_v.func_176223_P());                   // sponge
		l.add(Blocks.field_150407_cf.func_176223_P());                  // hay bale
		l.add(Blocks.field_150402_ci.func_176223_P());                  // coal block
		l.add(Blocks.field_150336_V.func_176223_P());                   // bricks
		l.add(Blocks.field_150357_h.func_176223_P());                   // bedrock
		for (int i = 0; i < 16; i++) l.add(Blocks.field_150325_L.func_176203_a(i)); // wool
		// List order matters: the first block with a given color keeps it.
		for (IBlockState st : l) {
			MapColor mc = st.func_177230_c().func_180659_g(st);
			if (mc != null && !s.containsKey(mc.field_76291_p))
				s.put(mc.field_76291_p, Block.func_176210_f(st));
		}
		g.put(0xC8E6F0, Block.func_176210_f(Blocks.field_150359_w.func_176223_P())); // light blue glass tint
		for (int i = 0; i < 16; i++) {
			IBlockState st = Blocks.field_150399_cn.func_176203_a(i);   // stained glass
			MapColor mc = st.func_177230_c().func_180659_g(st);
			if (mc != null && !g.containsKey(mc.field_76291_p))
				g.put(mc.field_76291_p, Block.func_176210_f(st));
		}
		IBlockState gl = Blocks.field_150359_w.func_176223_P();
		MapColor gm = gl.func_177230_c().func_180659_g(gl);
		if (gm != null) g.put(gm.field_76291_p, Block.func_176210_f(gl));
		// glass is set before solid, because stateOf checks only solid before reading both tables.
		glass = g; solid = s;
	}

	// ---------------------------------------------------------------------------- storage

	private static void writeBlocks(Built b) {
		File f = new File(dir(), b.map.key + ".map.gz");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(f)), 65536))) {
			out.writeInt(b.x.length);
			for (int i = 0; i < b.x.length; i++) {
				// Stored as 16-bit shorts. x, z and the relative y fit, and the state is read back
				// unsigned.
				out.writeShort(b.x[i]);
				out.writeShort(b.y[i]);
				out.writeShort(b.z[i]);
				out.writeShort(b.state[i]);
			}
		} catch (IOException e) { BwLog.LOG.warn("[Simulator] Hypixel-Map nicht gespeichert: " + e); }
	}

	/** Block data of a map as parallel int arrays {x, y, z, state}, or null when missing. */
	static int[][] loadBlocks(RealMap m) {
		File f = new File(dir(), m.key + ".map.gz");
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(f)), 65536))) {
			int n = in.readInt();
			int[][] o = new int[4][n];
			for (int i = 0; i < n; i++) {
				o[0][i] = in.readShort();
				o[1][i] = in.readShort();
				o[2][i] = in.readShort();
				o[3][i] = in.readShort() & 0xFFFF;
			}
			return o;
		} catch (IOException e) { return null; }
	}

	private static final class Index {
		final List<RealMap> maps = new ArrayList<>();
		/** Groups that produced no map, by group signature, with the reason. */
		final Map<Long, String> skipped = new HashMap<>();
	}

	private static void writeIndex(List<RealMap> list, Map<Long, String> skipped) {
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(new File(dir(), "index.dat"))))) {
			// The field order must match readIndex exactly.
			out.writeInt(FILE_VERSION);
			out.writeInt(list.size());
			for (RealMap m : list) {
				out.writeUTF(m.key);
				out.writeLong(m.groupSig);
				out.writeUTF(m.title);
				out.writeInt(m.number);
				out.writeInt(m.teams);
				out.writeInt(m.rounds);
				out.writeBoolean(m.textured);
				out.writeInt(m.extent);
				out.writeInt(m.minY);
				out.writeInt(m.maxY);
				out.writeInt(m.blockCount);
				// Each list is written with its length, and each point with its own length: spawns
				// have 4 ints, diamonds and emeralds 3.
				for (int[][] a : new int[][][] { m.spawns, m.diamonds, m.emeralds }) {
					out.writeInt(a.length);
					for (int[] p : a) {
						out.writeInt(p.length);
						for (int v : p) out.writeInt(v);
					}
				}
			}
			out.writeInt(skipped.size());
			for (Map.Entry<Long, String> e : skipped.entrySet()) {
				out.writeLong(e.getKey());
				out.writeUTF(e.getValue());
			}
		} catch (IOException e) { BwLog.LOG.warn("[Simulator] Hypixel-Maps nicht gespeichert: " + e); }
	}

	/** Versions other than the current one return an empty index – the maps rebuild from scratch. */
	private static Index readIndex() {
		Index ix = new Index();
		File f = new File(dir(), "index.dat");
		if (!f.isFile()) return ix;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(f))))) {
			if (in.readInt() != FILE_VERSION) return ix;
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				RealMap m = new RealMap();
				m.key = in.readUTF();
				m.groupSig = in.readLong();
				m.title = in.readUTF();
				m.number = in.readInt();
				m.teams = in.readInt();
				m.rounds = in.readInt();
				m.textured = in.readBoolean();
				m.extent = in.readInt();
				m.minY = in.readInt();
				m.maxY = in.readInt();
				m.blockCount = in.readInt();
				int[][][] arr = new int[3][][];
				for (int a = 0; a < 3; a++) {
					arr[a] = new int[in.readInt()][];
					for (int j = 0; j < arr[a].length; j++) {
						arr[a][j] = new int[in.readInt()];
						for (int k = 0; k < arr[a][j].length; k++) arr[a][j][k] = in.readInt();
					}
				}
				m.spawns = arr[0];
				m.diamonds = arr[1];
				m.emeralds = arr[2];
				ix.maps.add(m);
			}
			int s = in.readInt();
			for (int i = 0; i < s; i++) ix.skipped.put(in.readLong(), in.readUTF());
		} catch (IOException e) { return new Index(); }
		return ix;
	}

	/**
	 * Console main: reads all recordings of a directory, groups the maps and renders each real map as a
	 * PNG (brightness by height, red = spawn, cyan = diamond, green = emerald).
	 */
	public static void main(String[] a) throws IOException {
		verbose = true;
		// register the blocks without starting the game
		Block.func_149671_p();
		// mark the bootstrap as done so it is not run again
		try {
			Field f = Bootstrap.class.getDeclaredField("alreadyRegistered");
			f.setAccessible(true);
			f.setBoolean(null, true);
		} catch (ReflectiveOperationException e) { throw new IOException(e); }
		File[] files = new File(a[0]).listFiles((d, n) -> n.endsWith(".replay.gz"));
		Arrays.sort(files);
		File outDir = new File(a[1]);
		outDir.mkdirs();
		long t0 = System.nanoTime();
		List<Sig> sigs = new ArrayList<>();
		int usable = 0;
		for (File f : files) {
			Sig s = sigOf(f, read(f, false));
			sigs.add(s);
			usable += s.usable ? 1 : 0;
		}
		System.out.println(usable + " Aufnahmen mit Karte (Kurzfassungen in " + (System.nanoTime() - t0) / 1_000_000 + " ms)");
		List<Group> groups = group(sigs);
		int gi = 0;
		for (Group g : groups) {
			gi++;
			Built b = analyzeGroup(g);
			if (b == null) { System.out.println("Map " + gi + " (" + g.members.size() + " Runden, " + g.members.get(0).file.getName() + "): übersprungen – " + lastWhy); continue; }
			RealMap m = b.map;
			System.out.println("Map " + gi + " (" + g.members.size() + " Runden): " + m.teams + " Teams, " + m.blockCount
					+ " Blöcke, Ausdehnung " + m.extent + ", y " + m.minY + ".." + m.maxY
					+ ", Diamanten " + m.diamonds.length + ", Smaragde " + m.emeralds.length);
			// The image covers -extent..extent at 3 pixels per block.
			int s = m.extent * 2 + 1, sc = 3;
			BufferedImage img = new BufferedImage(s * sc, s * sc, BufferedImage.TYPE_INT_RGB);
			int[][] ty = new int[s][s];
			for (int[] row : ty) Arrays.fill(row, Integer.MIN_VALUE);
			int[][] col = new int[s][s];
			for (int i = 0; i < b.x.length; i++) {
				int x = b.x[i] + m.extent, z = b.z[i] + m.extent;
				if (b.y[i] > ty[x][z]) {
					ty[x][z] = b.y[i];
					IBlockState st = Block.func_176220_d(b.state[i]);
					MapColor mc = st.func_177230_c().func_180659_g(st);
					col[x][z] = mc == null ? 0x888888 : mc.field_76291_p;
				}
			}
			for (int x = 0; x < s; x++) for (int z = 0; z < s; z++) {
				int c = col[x][z];
				if (ty[x][z] != Integer.MIN_VALUE) {
					// Brightness 1 + y / 40, clamped to 0.5..1.3: y 12 gives 1.3 and y -20 gives
					// 0.5.
					float f = Math.max(0.5f, Math.min(1.3f, 1f + ty[x][z] / 40f));
					c = Math.min(255, (int) ((c >> 16 & 255) * f)) << 16 | Math.min(255, (int) ((c >> 8 & 255) * f)) << 8
							| Math.min(255, (int) ((c & 255) * f));
				} else c = 0x101018;
				for (int sx = 0; sx < sc; sx++) for (int sy = 0; sy < sc; sy++) img.setRGB(x * sc + sx, z * sc + sy, c);
			}
			Graphics2D gfx = img.createGraphics();
			for (int[] p : m.spawns) {
				gfx.setColor(Color.RED);
				gfx.fillOval((p[0] + m.extent) * sc - 6, (p[1] + m.extent) * sc - 6, 12, 12);
				// Draws a line 8 blocks from the spawn against the island direction, towards the
				// center; spawns keep z in p[1].
				gfx.drawLine((p[0] + m.extent) * sc, (p[1] + m.extent) * sc, (p[0] + m.extent - p[2] * 8) * sc, (p[1] + m.extent - p[3] * 8) * sc);
			}
			for (int[] p : m.diamonds) {
				gfx.setColor(Color.CYAN);
				gfx.fillRect((p[0] + m.extent) * sc - 5, (p[2] + m.extent) * sc - 5, 10, 10);
			}
			for (int[] p : m.emeralds) {
				gfx.setColor(Color.GREEN);
				gfx.fillRect((p[0] + m.extent) * sc - 5, (p[2] + m.extent) * sc - 5, 10, 10);
			}
			ImageIO.write(img, "png", new File(outDir, "map" + gi + ".png"));
		}
		System.out.println(groups.size() + " Maps erkannt, gesamt " + (System.nanoTime() - t0) / 1_000_000 + " ms");
	}
}
