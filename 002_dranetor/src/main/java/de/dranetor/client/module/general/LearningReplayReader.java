/*
 * Lists recordings that match a locally archived round which is not simulated, not abrupt and not
 * shared, and loads one of them into a quiz scene, a risk report and a coach round log. choices
 * pairs EchtReplay infos with RoundArchive entries by round id. load checks those pairings again,
 * adds an ownership check, then reads health samples from the recording file and the map replay
 * from the round's .replay.gz. Both readers open files through input, which gunzips through
 * Limited so the decompressed size is capped. Counts read from either stream pass bounded before
 * they size a loop or an array, and malformed data ends in an IOException.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.ClientConfig;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/** Reads only closed, owned local round artifacts for the personal workshop. */
public final class LearningReplayReader {
	/**
	 * MAX_CHUNKS and MAX_REPLAY_CELLS cap the chunk count and the total ints across all chunks in
	 * readMap.
	 */
	private static final int MAX_CHUNKS = 1600;
	private static final int MAX_REPLAY_CELLS = 2_000_000;
	/**
	 * One day in milliseconds (86,400,000), the largest recording duration load accepts.
	 */
	private static final int MAX_TIME_MS = 24 * 60 * 60 * 1000;
	private static final int MAX_RECORDS = 1_000_000;

	/**
	 * Pairs a recording with the archive entry whose id equals the recording's round.
	 */
	public static final class Selection {
		public final EchtReplay.Info recording;
		public final RoundArchive.Entry round;

		public Selection(EchtReplay.Info recording, RoundArchive.Entry round) {
			this.recording = recording;
			this.round = round;
		}
	}

	/**
	 * When loaded for risk analysis, scene stays null and sceneSecond stays 0.
	 */
	public static final class Loaded {
		public final OverviewQuiz.Scene scene;
		public final RiskyWins.Report report;
		public final AiCoach.RoundLog round;
		public final float sceneSecond;

		Loaded(OverviewQuiz.Scene scene, RiskyWins.Report report,
				AiCoach.RoundLog round, float second) {
			this.scene = scene;
			this.report = report;
			this.round = round;
			this.sceneSecond = second;
		}
	}

	/**
	 * The first pass indexes eligible entries by id, so a later entry with the same id replaces an
	 * earlier one. Results follow EchtReplay.list order and stop at 128. With winsOnly, both the
	 * archive entry and the recording must be flagged won.
	 */
	public static List<Selection> choices(boolean winsOnly) {
		Map<Long, RoundArchive.Entry> rounds = new HashMap<>();
		for (RoundArchive.Entry e : RoundArchive.list()) {
			if (e.id > 0L && !e.sim && !e.abrupt &&
					(e.sharedBy == null || e.sharedBy.isEmpty()))
				rounds.put(e.id, e);
		}
		List<Selection> result = new ArrayList<>();
		for (EchtReplay.Info info : EchtReplay.list()) {
			RoundArchive.Entry e = rounds.get(info.round);
			if (e == null || (winsOnly && (!e.won || !info.won || info.round <= 0L)))
				continue;
			result.add(new Selection(info, e));
			if (result.size() == 128)
				break;
		}
		return Collections.unmodifiableList(result);
	}

	public static Loaded load(Selection selected, String playerId, boolean risk)
			throws IOException {
		if (selected == null || selected.round == null || selected.recording == null)
			throw new IOException("selection");
		EchtReplay.Info info = selected.recording;
		RoundArchive.Entry entry = selected.round;
		// Selection has a public constructor, so the eligibility rules from choices are enforced
		// again here, together with the ownership check.
		if (entry.id <= 0L || info.round != entry.id || entry.sim || entry.abrupt ||
				(entry.sharedBy != null && !entry.sharedBy.isEmpty()) ||
				!ReplayQuiz.owned(info, EchtReplay.dir(), playerId))
			throw new IOException("own replay unavailable");
		if (info.duration <= 0L || info.duration > MAX_TIME_MS)
			throw new IOException("duration");
		List<RiskyWins.Kill> kills = new ArrayList<>();
		// Each usable mark is [time, tag]. "K" and "F" become kills, and "F" sets the kill's flag
		// to true.
		if (info.marks.size() > 4096) throw new IOException("marks");
		for (Object[] mark : info.marks) {
			if (mark == null || mark.length < 2 || !(mark[0] instanceof Number)) continue;
			if ("K".equals(mark[1]) || "F".equals(mark[1]))
				kills.add(new RiskyWins.Kill(((Number) mark[0]).longValue(), "F".equals(mark[1])));
		}
		// Health is read only in risk mode; otherwise the report is built from kills alone.
		RiskyWins.Report report = RiskyWins.analyse(info.round > 0L && info.won && entry.won,
				info.duration, risk ? readHealth(info.file, info.start, playerId,
				info.duration) : Collections.<RiskyWins.Health>emptyList(), kills);
		Replay3D replay = null;
		File replayFile = new File(ClientConfig.dataFile("runden"), entry.id + ".replay.gz");
		if (replayFile.isFile()) {
			try {
				replay = readMap(replayFile);
			} catch (IOException ex) {
				if (!risk) throw ex;
				// Risk analysis works from health and kills alone, so the map is optional there.
			}
		}
		AiCoach.RoundLog round = new AiCoach.RoundLog();
		round.start = entry.id;
		round.map = entry.map;
		round.won = entry.won;
		// Clamps the round length to 1..86,400 seconds.
		round.durationSec = Math.max(1, Math.min(86_400, entry.durationSec));
		round.replay = replay;

		OverviewQuiz.Scene scene = null;
		float second = 0f;
		if (!risk) {
			if (replay == null || replay.self.pts.isEmpty())
				throw new IOException("map replay unavailable");
			// Picks the first self point at 2 s or later that has at least one other player close
			// enough for a scene.
			for (float[] self : replay.self.pts) {
				if (self[0] < 2f) continue;
				scene = scene(replay, self, entry.map);
				if (scene != null) {
					second = self[0];
					break;
				}
			}
			if (scene == null) throw new IOException("no simultaneous recorded players");
		}
		return new Loaded(scene, report, round, second);
	}

	public static Replay3D readMap(File file) throws IOException {
		// Decompressed input is capped at 128 MiB.
		try (DataInputStream in = input(file, 128L * 1024L * 1024L)) {
			int version = in.readInt();
			if (version < 1 || version > 6) throw new IOException("map version");
			Replay3D map = new Replay3D();
			map.textured = version >= 2;
			map.fileVersion = version;
			// Version 4 and later stores 9 floats per point and older versions store 8, so the
			// ninth slot stays 0 in older files.
			int fields = version >= 4 ? 9 : 8;
			int total = track(in, map.self, fields, 40_000);
			int count = bounded(in.readInt(), 0, 40);
			for (int i = 0; i < count; i++) {
				String name = in.readUTF();
				if (name.length() > 64 || map.others.containsKey(name))
					throw new IOException("player name");
				Replay3D.Track t = new Replay3D.Track(name);
				t.team = in.readChar();
				// Other tracks get at most 22,000 points each and 250,000 in total, self included.
				// Example: after 40,000 self points and nine others at 22,000 each (238,000 in
				// total), the tenth may hold 12,000 and every later one must be empty.
				total += track(in, t, fields, Math.min(22_000,
						250_000 - total));
				map.others.put(name, t);
			}
			int chunks = bounded(in.readInt(), 0, MAX_CHUNKS);
			int entries = 0;
			for (int i = 0; i < chunks; i++) {
				long key = in.readLong();
				// Chunk ints come in (position, value) pairs, so n must be even and positions must
				// lie in 0..65,535. The bound shrinks as entries grow, which keeps the running
				// total at or below MAX_REPLAY_CELLS. Repeated chunk keys are rejected.
				int n = bounded(in.readInt(), 0, Math.min(131_072, MAX_REPLAY_CELLS - entries));
				if ((n & 1) != 0 || map.chunks.containsKey(key))
					throw new IOException("chunk");
				int[] blocks = new int[n];
				entries += n;
				for (int j = 0; j < n; j++) {
					blocks[j] = in.readInt();
					if ((j & 1) == 0 && (blocks[j] < 0 || blocks[j] > 65_535))
						throw new IOException("block position");
				}
				map.chunks.put(key, blocks);
			}
			return map;
		}
	}

	/**
	 * Each point is a 9-float array with the first fields slots filled. Times must not decrease,
	 * which nearest relies on for its binary search. Returns n so readMap can keep a running
	 * total.
	 */
	private static int track(DataInputStream in, Replay3D.Track track, int fields, int max)
			throws IOException {
		int n = bounded(in.readInt(), 0, max);
		float last = -1f;
		for (int i = 0; i < n; i++) {
			float[] p = new float[9];
			for (int j = 0; j < fields; j++) {
				p[j] = in.readFloat();
				if (!Float.isFinite(p[j])) throw new IOException("non-finite track");
			}
			if (p[0] < last || p[0] < 0f || p[0] > 86_400f || Math.abs(p[1]) > 30_000_000f ||
					Math.abs(p[3]) > 30_000_000f || Math.abs(p[2]) > 4096f)
				throw new IOException("track range");
			last = p[0];
			track.pts.add(p);
		}
		return n;
	}

	/**
	 * The header is a magic int, version 1 and the expected start time. The first string is
	 * skipped, and the second (owner) must match playerId when hyphens and case are ignored. Each
	 * record is a 4-byte time, a kind byte and a length, followed by that many bytes.
	 */
	public static List<RiskyWins.Health> readHealth(File file, long start, String playerId,
			long duration) throws IOException {
		List<RiskyWins.Health> result = new ArrayList<>();
		try (DataInputStream in = input(file, 192L * 1024 * 1024)) {
			if (in.readInt() != 0x41534352 || in.readInt() != 1 || in.readLong() != start)
				throw new IOException("header");
			in.readUTF();
			String owner = in.readUTF();
			if (playerId == null || !owner.replace("-", "").equalsIgnoreCase(playerId.replace("-", "")))
				throw new IOException("owner");
			int records = 0;
			for (;;) {
				// The first time byte is read with read() so that a clean end of stream between
				// records ends the loop instead of throwing.
				int first = in.read();
				if (first == -1) break;
				// If the first byte is 128 or higher, millis becomes negative and the check below
				// rejects the record.
				int millis = first << 24 | in.readUnsignedByte() << 16 |
						in.readUnsignedByte() << 8 | in.readUnsignedByte();
				int kind = in.readUnsignedByte();
				int len = bounded(in.readInt(), 0, 8 * 1024 * 1024);
				// Allows 1 s past the recorded duration. Only kinds 0..4 are accepted.
				if (++records > MAX_RECORDS || millis < 0 || millis > duration + 1_000L ||
						kind > 4)
					throw new IOException("record");
				// In a kind-1 record of 37 bytes or more, the float at byte offset 33 is health. A
				// kind-1 record of exactly 33 bytes carries no health and is skipped.
				if (kind == 1 && len >= 37) {
					skip(in, 33);
					float hp = in.readFloat();
					skip(in, len - 37);
					if (result.size() == 100_000) throw new IOException("health limit");
					result.add(new RiskyWins.Health(millis, hp));
				} else if (kind == 1 && len != 33)
					throw new IOException("self record");
				else skip(in, len);
			}
		}
		return result;
	}

	/**
	 * For each other track, takes its point within 0.15 s of self and keeps it if it lies within
	 * 40 blocks on both p[1] and p[3], up to 6 points. These are laid on a 9×9 grid of 10-block
	 * cells with self at cell 40 (x 4, z 4). Example: dx +23 and dz −7 give x 4+2=6 and z 4−1=3,
	 * so cell 3·9+6=33.
	 */
	private static OverviewQuiz.Scene scene(Replay3D map, float[] self, String title) {
		List<float[]> points = new ArrayList<>();
		for (Replay3D.Track track : map.others.values()) {
			float[] nearest = nearest(track.pts, self[0]);
			if (nearest != null && Math.abs(nearest[1] - self[1]) <= 40f &&
					Math.abs(nearest[3] - self[3]) <= 40f)
				points.add(nearest);
			if (points.size() == 6) break;
		}
		if (points.isEmpty()) return null;
		List<OverviewQuiz.Marker> markers = new ArrayList<>();
		Set<Integer> occupied = new HashSet<>();
		occupied.add(40);
		for (float[] point : points) {
			int x = Math.max(0, Math.min(8, 4 + Math.round((point[1] - self[1]) / 10f)));
			int z = Math.max(0, Math.min(8, 4 + Math.round((point[3] - self[3]) / 10f)));
			int cell = z * 9 + x;
			// A point landing on an occupied cell, including self's, is dropped, so the letters A,
			// B, … stay consecutive.
			if (occupied.add(cell))
				markers.add(new OverviewQuiz.Marker(String.valueOf((char) ('A' + markers.size())),
						cell, OverviewQuiz.Role.OBSERVED));
		}
		if (markers.isEmpty()) return null;
		// Strips § formatting codes and limits the title to 100 characters.
		String mapName = title == null ? "Replay" : title.replaceAll("§.", "");
		if (mapName.length() > 100) mapName = mapName.substring(0, 100);
		return new OverviewQuiz.Scene(mapName,
				"Replay · " + String.format(Locale.ROOT, "%.1f s · 10 blocks/cell", self[0]),
				false, 40, markers, Collections.emptySet());
	}

	/**
	 * Binary search finds the first point at or after second. Only that point and the one before
	 * it are compared, and a point must lie within 0.15 s. On a tie the earlier point wins because
	 * the comparison is strict.
	 */
	private static float[] nearest(List<float[]> points, float second) {
		int lo = 0, hi = points.size();
		while (lo < hi) {
			int m = (lo + hi) >>> 1;
			if (points.get(m)[0] < second) lo = m + 1;
			else hi = m;
		}
		float[] best = null;
		for (int i = Math.max(0, lo - 1); i <= lo && i < points.size(); i++) {
			if (Math.abs(points.get(i)[0] - second) <= .15f &&
					(best == null || Math.abs(points.get(i)[0] - second) <
							Math.abs(best[0] - second)))
				best = points.get(i);
		}
		return best;
	}

	/**
	 * The compressed file may be at most 64 MiB, and limit caps what it expands to. If setting up
	 * the GZIP stream fails, raw is closed here because no wrapper owns it yet.
	 */
	private static DataInputStream input(File file, long limit) throws IOException {
		if (file == null || !file.isFile() || file.length() > 64L * 1024 * 1024)
			throw new IOException("file size");
		FileInputStream raw = new FileInputStream(file);
		try {
			return new DataInputStream(new BufferedInputStream(new Limited(
					new GZIPInputStream(raw), limit)));
		} catch (IOException | RuntimeException ex) {
			try { raw.close(); } catch (IOException close) { ex.addSuppressed(close); }
			throw ex;
		}
	}

	/**
	 * Once limit bytes have been delivered, any further read throws, even one that would only
	 * report end of stream.
	 */
	private static final class Limited extends FilterInputStream {
		long remaining;

		Limited(InputStream in, long n) {
			super(in);
			remaining = n;
		}

		@Override public int read() throws IOException {
			if (remaining <= 0) throw new IOException("expanded size");
			int n = in.read();
			if (n >= 0) remaining--;
			return n;
		}

		@Override public int read(byte[] b, int off, int len) throws IOException {
			if (remaining <= 0) throw new IOException("expanded size");
			// The length is clamped to remaining so one bulk read cannot overshoot the cap.
			int n = in.read(b, off, (int) Math.min(len, remaining));
			if (n > 0) remaining -= n;
			return n;
		}
	}

	/**
	 * Both bounds are inclusive.
	 */
	private static int bounded(int n, int min, int max) throws IOException {
		if (n < min || n > max) throw new IOException("size bound");
		return n;
	}
	/**
	 * Loops because read may return fewer bytes than asked for. Reaching end of stream before n
	 * bytes are skipped throws EOFException.
	 */
	private static void skip(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[Math.min(8192, n)];
		while (n > 0) {
			int count = in.read(b, 0, Math.min(b.length, n));
			if (count < 0) throw new EOFException();
			n -= count;
		}
	}

	private LearningReplayReader() { }
}
