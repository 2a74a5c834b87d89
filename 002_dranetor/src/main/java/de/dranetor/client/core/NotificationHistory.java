/*
 * Keeps a process-wide, newest-first list of at most 100 notifications, with every public method
 * holding the class lock. record cleans and merges text, read rewrites entries and clear empties
 * the list, and each of these bumps revision. A viewer can therefore compare a stored revision
 * instead of copying the list each frame. entries() hands out a snapshot copy.
 */
package de.dranetor.client.core;

import java.util.ArrayList;
import java.util.List;

/** Session-wide system notification history. */
public final class NotificationHistory {
	private static final List<Entry> entries = new ArrayList<>();
	private static long revision;

	private NotificationHistory() {
	}

	public static final class Entry {
		public final String source;
		public final String text;
		public final long at;
		public final int count;
		public final boolean unread;

		Entry(String source, String text, long at, int count, boolean unread) {
			this.source = source;
			this.text = text;
			this.at = at;
			this.count = count;
			this.unread = unread;
		}
	}

	public static synchronized void record(String source, String message) {
		record(source, message, System.currentTimeMillis());
	}

	static synchronized void record(String source, String message, long now) {
		if (message == null)
			return;
		String text = message.replaceAll("\u00a7.", "").trim();
		if (text.isEmpty())
			return;
		if (text.length() > 2048)
			text = text.substring(0, 2048);
		int count = 1;
		for (int i = 0; i < entries.size(); i++) {
			Entry previous = entries.get(i);
			// The same source and text seen up to 299,999 ms earlier, and not later than now, is
			// merged: a repeat 10 s later removes the old entry and puts one with count 2 at the
			// head; the count stops at 9999.
			if (previous.source.equals(source) && previous.text.equals(text) && now - previous.at >= 0
					&& now - previous.at < 300_000L) {
				count = Math.min(9999, previous.count + 1);
				entries.remove(i);
				break;
			}
		}
		entries.add(0, new Entry(source, text, now, count, true));
		// Drops the oldest entries from the tail until 100 remain.
		while (entries.size() > 100)
			entries.remove(entries.size() - 1);
		revision++;
	}

	public static synchronized List<Entry> entries() {
		return new ArrayList<>(entries);
	}

	public static synchronized long revision() {
		return revision;
	}

	public static synchronized int unread() {
		int n = 0;
		for (Entry e : entries)
			if (e.unread)
				n++;
		return n;
	}

	public static synchronized void read() {
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			if (e.unread)
				entries.set(i, new Entry(e.source, e.text, e.at, e.count, false));
		}
		revision++;
	}

	public static synchronized void clear() {
		entries.clear();
		revision++;
	}
}
