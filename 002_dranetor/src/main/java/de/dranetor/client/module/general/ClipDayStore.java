/*
 * Keeps a JSON index of clip entries that point into .ascr replay files and enforces count, size
 * and date rules on it. The constructor loads and validates the index and rejects the whole file
 * if any entry is invalid. Each mutating method is synchronized and saves through a temp file and
 * a move. When a save fails, the previous in-memory list or flag is put back. maintain prunes
 * entries and evicts the oldest unsaved ones until the estimated size fits the cap, and offer runs
 * maintain before adding an entry. highlight writes a "C" mark into the replay's JSON sidecar and
 * sets saved, which exempts the entry from expiry and eviction.
 */
package de.dranetor.client.module.general;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/** Index der aufbewahrten Clips: lädt und speichert ihn atomar und hält den Speicherbedarf unter einer Obergrenze. */
final class ClipDayStore {

	/**
	 * Calendar days for grouping and for announcements are all computed in this zone.
	 */
	static final java.time.ZoneId ZONE = java.time.ZoneId.of("Europe/Berlin");
	/**
	 * One day in milliseconds; unsaved entries expire three of these after their peak moment.
	 */
	static final long DAY = 86400000L;
	final File index;
	final File replays;
	/**
	 * May be null when the two-argument constructor is used, and then video files are not counted
	 * toward the size.
	 */
	final File media;

	/**
	 * from, to and at are millisecond offsets inside the replay, and start is the absolute start
	 * time, so start + at is the wall-clock time of the peak moment.
	 */
	static final class Entry {

		String file, map, day;
		long round, start, from, to, at;
		int score, kinds;
		boolean saved;

		/**
		 * Gson uses this constructor when it builds entries from the stored index.
		 */
		Entry() {}

		Entry(String file, String map, long round, long start, ClipMoments.Clip clip) {
			this.file = file;
			this.map = map;
			this.round = round;
			this.start = start;
			from = clip.from;
			to = clip.to;
			at = clip.at;
			score = clip.score;
			kinds = clip.kinds;
			// The day comes from the peak moment's absolute time, not from the round start, so a
			// round that crosses midnight files its clip under the later day.
			day = date(start + at);
		}

		/**
		 * For example, "123.ascr:7". The key must be unique, which load and offer both enforce.
		 */
		String key() {
			return file + ":" + round;
		}

	}

	final java.util.List<Entry> entries = new java.util.ArrayList<>();
	/**
	 * Holds the date string of the last day announced; the empty string means none has been
	 * recorded yet.
	 */
	String announced = "";
	/**
	 * Counts successful saves during this run and is not written to the index.
	 */
	long revision;

	ClipDayStore(File index, File replays) throws IOException {
		this(index, replays, null);
	}

	ClipDayStore(File index, File replays, File media) throws IOException {
		this.index = index;
		this.replays = replays;
		this.media = media;
		// Loading runs during construction, so a corrupt or oversized index makes the constructor
		// throw.
		load();
	}

	static String date(long time) {
		return java.time.Instant.ofEpochMilli(time).atZone(ZONE).toLocalDate().toString();
	}

	/**
	 * Accepts only 1 to 17 digits followed by .ascr, such as "1700000000000.ascr", and the
	 * canonical parent must be the replays directory itself. The returned file may still not
	 * exist.
	 */
	private File source(Entry entry) throws IOException {
		if (!entry.file.matches("[0-9]{1,17}\\.ascr"))
			throw new IOException("invalid clip source");
		File file = new File(replays, entry.file);
		if (!file.getCanonicalFile().getParentFile().equals(replays.getCanonicalFile()))
			throw new IOException("clip source outside replays");
		return file;
	}

	private void load() throws IOException {
		// With no index file, the store starts empty and announced stays the empty string.
		if (!index.isFile())
			return;
		if (index.length() > 1024L * 1024L)
			throw new IOException("clip index limit");
		try {
			com.google.gson.JsonObject object = new com.google.gson.JsonParser().parse(
					new String(java.nio.file.Files.readAllBytes(index.toPath()), java.nio.charset.StandardCharsets.UTF_8))
					.getAsJsonObject();
			announced = object.has("announced") ? object.get("announced").getAsString() : "";
			// Gson parse and type errors are RuntimeExceptions, which the catch below turns into
			// IOException.
			com.google.gson.JsonArray array = object.getAsJsonArray("clips");
			if (array.size() > 4096)
				throw new IOException("clip count limit");
			com.google.gson.Gson gson = new com.google.gson.Gson();
			java.util.Set<String> keys = new java.util.HashSet<>();
			for (com.google.gson.JsonElement item : array) {
				Entry entry = gson.fromJson(item, Entry.class);
				// The call is made only for its checks, and a bad file name aborts the load.
				source(entry);
				// The upper bound on to is three hours plus four seconds, which matches the
				// three-hour moment limit plus the four-second tail in ClipMoments. kinds must fit
				// the six flag bits (1 to 63), and the stored day must equal the recomputed one.
				if (entry.start <= 0L || entry.round <= 0L || entry.from < 0L || entry.to <= entry.from
						|| entry.to > 3L * 60L * 60L * 1000L + 4000L || entry.at < entry.from || entry.at > entry.to
						|| entry.score <= 0 || entry.score > 100000 || entry.kinds <= 0 || entry.kinds > 63
						|| entry.map == null || entry.map.length() > 80 || !date(entry.start + entry.at).equals(entry.day)
						|| !keys.add(entry.key()))
					throw new IOException("invalid clip metadata");
				entries.add(entry);
			}
		} catch (RuntimeException e) {
			throw new IOException("invalid clip index", e);
		}
	}

	/**
	 * The size limit is checked before anything is written, so an oversized index never reaches
	 * disk.
	 */
	private void save() throws IOException {
		com.google.gson.JsonObject object = new com.google.gson.JsonObject();
		object.addProperty("announced", announced);
		object.add("clips", new com.google.gson.Gson().toJsonTree(entries));
		byte[] bytes = object.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		if (bytes.length > 1024 * 1024)
			throw new IOException("clip index limit");
		java.nio.file.Files.createDirectories(index.getParentFile().toPath());
		// The temp file sits in the same directory so the move can be atomic. Where that is
		// unsupported, a plain replacing move is used instead.
		Path temp = new File(index.getParentFile(), "index.tmp").toPath();
		java.nio.file.Files.write(temp, bytes);
		try {
			java.nio.file.Files.move(temp, index.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE,
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (java.nio.file.AtomicMoveNotSupportedException e) {
			java.nio.file.Files.move(temp, index.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		// Incremented only after the move succeeds.
		revision++;
	}

	/** Geschätzter Speicherbedarf: Index plus Replay, Metadaten und zugehörige Videodateien jeder Quelle. */
	private long bytes(java.util.List<Entry> list) throws IOException {
		// The serialized list plus 128 bytes of slack. Each distinct replay file is counted once,
		// even when several entries share it.
		long result = new com.google.gson.Gson().toJson(list).getBytes(java.nio.charset.StandardCharsets.UTF_8).length + 128;
		java.util.Set<String> counted = new java.util.HashSet<>();
		for (Entry entry : list)
			if (counted.add(entry.file)) {
				File file = source(entry);
				// File.length gives 0 for a missing sidecar, so an absent sidecar adds nothing.
				File meta = new File(replays, entry.file.replace(".ascr", ".json"));
				result += file.length() + meta.length();
				if (media != null) {
					// The stem drops the five-character ".ascr". The pattern quotes it and matches
					// names such as "123-1.mp4" and "123-1.mp4.wav".
					String stem = entry.file.substring(0, entry.file.length() - 5);
					File[] videos = media.listFiles((dir, name) -> name.matches(java.util.regex.Pattern.quote(stem + "-")
							+ "[0-9]+\\.mp4(?:\\.json|\\.log|\\.wav|\\.audio\\.log)?"));
					// A null listing for a directory that exists means it could not be read. A
					// directory that does not exist simply adds nothing.
					if (videos == null && media.exists())
						throw new IOException("clip media directory unreadable");
					for (File video : videos == null ? new File[0] : videos)
						if (video.isFile())
							result += video.length();
				}
			}
		return result;
	}

	private void writeMeta(File meta, byte[] bytes) throws IOException {
		// Uses the same temp-then-move pattern as save, with the temp file placed beside the
		// sidecar.
		Path temp = new File(meta.getParentFile(), meta.getName() + ".clip.tmp").toPath();
		java.nio.file.Files.write(temp, bytes);
		try {
			java.nio.file.Files.move(temp, meta.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE,
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (java.nio.file.AtomicMoveNotSupportedException e) {
			java.nio.file.Files.move(temp, meta.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	synchronized void maintain(long now, long cap) throws IOException {
		java.util.List<Entry> old = new java.util.ArrayList<>(entries);
		// Removes entries whose replay is gone. Unsaved entries are also removed if their peak is
		// at least three days old or more than 60 seconds in the future.
		entries.removeIf(entry -> !new File(replays, entry.file).isFile() || (!entry.saved && (now - (entry.start + entry.at) >= 3L * DAY
				|| entry.start + entry.at > now + 60000L)));
		// Sorting by peak time makes the eviction loop below remove the oldest unsaved entry
		// first.
		entries.sort(java.util.Comparator.comparingLong(entry -> entry.start + entry.at));
		while (bytes(entries) > cap) {
			Entry victim = null;
			for (Entry entry : entries)
				if (!entry.saved) {
					victim = entry;
					break;
				}
			// If only saved entries remain, the list can stay over the cap.
			if (victim == null)
				break;
			entries.remove(victim);
		}
		// Entry does not override equals, so this compares the same objects in the same order. A
		// reorder from the sort alone also triggers a save.
		if (!old.equals(entries))
			try {
				save();
			} catch (IOException e) {
				entries.clear();
				entries.addAll(old);
				throw e;
			}
	}

	synchronized boolean offer(Entry entry, long now, long cap) throws IOException {
		// A bad file name throws here, before maintain changes anything.
		source(entry);
		maintain(now, cap);
		for (Entry old : entries)
			if (old.key().equals(entry.key()))
				return false;
		// Also rejected: a replay that is missing or larger than the whole cap on its own, and an
		// empty or unscored window.
		if (entries.size() >= 4096 || !source(entry).isFile() || source(entry).length() > cap || entry.to <= entry.from || entry.score <= 0)
			return false;
		java.util.List<Entry> candidate = new java.util.ArrayList<>(entries);
		candidate.add(entry);
		// Walks a copy in list order, which is oldest peak first because maintain sorted it. It
		// drops unsaved entries until the list fits, and never drops the new entry.
		if (bytes(candidate) > cap) {
			java.util.List<Entry> old = new java.util.ArrayList<>(candidate);
			for (Entry candidateOld : old) {
				if (bytes(candidate) <= cap)
					break;
				if (candidateOld != entry && !candidateOld.saved)
					candidate.remove(candidateOld);
			}
		}
		if (bytes(candidate) > cap)
			return false;
		// The candidate replaces the live list only for the save, and the old list comes back if
		// writing fails.
		java.util.List<Entry> old = new java.util.ArrayList<>(entries);
		entries.clear();
		entries.addAll(candidate);
		try {
			save();
			return true;
		} catch (IOException e) {
			entries.clear();
			entries.addAll(old);
			throw e;
		}
	}

	/**
	 * Returns the first match only; round numbers are not unique across files.
	 */
	synchronized Entry round(long round) {
		for (Entry entry : entries)
			if (entry.round == round)
				return entry;
		return null;
	}

	/**
	 * Picks the highest score for that day. On a tie the earlier peak wins, and the result is null
	 * if the day has no entries.
	 */
	synchronized Entry day(String day) {
		Entry best = null;
		for (Entry entry : entries)
			if (entry.day.equals(day)
					&& (best == null || entry.score > best.score
							|| entry.score == best.score && entry.start + entry.at < best.start + best.at))
				best = entry;
		return best;
	}

	/**
	 * Falls back to the previous Berlin calendar day when today has no clip.
	 */
	synchronized Entry latestDay(long now) {
		Entry entry = day(date(now));
		return entry != null ? entry
				: day(java.time.Instant.ofEpochMilli(now).atZone(ZONE).toLocalDate().minusDays(1).toString());
	}

	/**
	 * Reports whether any entry, saved or not, still refers to the replay file.
	 */
	synchronized boolean keeps(String source) {
		for (Entry entry : entries)
			if (entry.file.equals(source))
				return true;
		return false;
	}

	synchronized Entry saved(String source, long end) {
		for (Entry entry : entries)
			if (entry.saved && entry.file.equals(source) && entry.to == end)
				return entry;
		return null;
	}

	/**
	 * Removes every entry with that file and end, whether saved or not, and saves even when
	 * nothing matched.
	 */
	synchronized void forget(String source, long end) throws IOException {
		java.util.List<Entry> old = new java.util.ArrayList<>(entries);
		entries.removeIf(entry -> entry.file.equals(source) && entry.to == end);
		try {
			save();
		} catch (IOException e) {
			entries.clear();
			entries.addAll(old);
			throw e;
		}
	}

	synchronized boolean highlight(Entry entry, long cap) throws IOException {
		// contains compares identity, so only an entry object taken from this store qualifies.
		if (!entries.contains(entry) || !source(entry).isFile() || bytes(entries) > cap)
			return false;
		if (entry.saved)
			return true;
		File meta = new File(replays, entry.file.replace(".ascr", ".json"));
		if (!meta.isFile() || meta.length() > 1024 * 1024)
			throw new IOException("clip metadata missing");
		byte[] old = java.nio.file.Files.readAllBytes(meta.toPath());
		com.google.gson.JsonObject object = new com.google.gson.JsonParser()
				.parse(new String(old, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
		com.google.gson.JsonArray marks = object.has("marks") ? object.getAsJsonArray("marks") : new com.google.gson.JsonArray();
		boolean exists = false;
		for (com.google.gson.JsonElement mark : marks) {
			com.google.gson.JsonArray pair = mark.getAsJsonArray();
			if (pair.get(0).getAsLong() == entry.to && "C".equals(pair.get(1).getAsString())) {
				// The label is the window length in seconds, rounded up, plus the score. For from
				// 2000 and to 14000, (12000 + 999) / 1000 gives 12, so the label reads
				// "12|Highlight · 95". An existing "C" mark at the same time with a different
				// label makes the method give up.
				if (!pair.get(2).getAsString().equals((entry.to - entry.from + 999) / 1000 + "|Highlight · " + entry.score))
					return false;
				exists = true;
			}
		}
		if (!exists) {
			com.google.gson.JsonArray mark = new com.google.gson.JsonArray();
			mark.add(new com.google.gson.JsonPrimitive(entry.to));
			mark.add(new com.google.gson.JsonPrimitive("C"));
			mark.add(new com.google.gson.JsonPrimitive((entry.to - entry.from + 999) / 1000 + "|Highlight · " + entry.score));
			marks.add(mark);
		}
		object.add("marks", marks);
		byte[] changed = object.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// Only the growth of the sidecar is added to the current estimate before it is checked
		// against the cap.
		if (bytes(entries) + Math.max(0, changed.length - old.length) > cap)
			return false;
		// The sidecar is written before the flag and the index. If saving the index fails, both
		// are reverted, and any failure during that revert is attached as suppressed.
		writeMeta(meta, changed);
		entry.saved = true;
		try {
			save();
			return true;
		} catch (IOException e) {
			entry.saved = false;
			try {
				writeMeta(meta, old);
			} catch (IOException rollback) {
				e.addSuppressed(rollback);
			}
			throw e;
		}
	}

	synchronized boolean announceYesterday(long now) throws IOException {
		String today = date(now);
		String yesterday = java.time.Instant.ofEpochMilli(now).atZone(ZONE).toLocalDate().minusDays(1).toString();
		// Returns true at most once per Berlin day, and only when yesterday has a clip. The date
		// is persisted so a restart does not announce again.
		if (today.equals(announced) || day(yesterday) == null)
			return false;
		String old = announced;
		announced = today;
		try {
			save();
			return true;
		} catch (IOException e) {
			announced = old;
			throw e;
		}
	}

}
