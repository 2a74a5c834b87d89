/*
 * Holds the latest state of other players reported by the server, keyed by UUID in insertion
 * order. Entries count as stale 6 seconds after they were last seen. clear() drops all entries and
 * bumps an epoch. accept() rejects any response whose request was started under an older epoch,
 * then rebuilds the map from that response: it carries session-bound event state forward and
 * removes players the response no longer lists.
 */
package de.dranetor.modern.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.modern.core.JsonStore;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CosmeticPeers {
	/**
	 * poseAt and seen are System.nanoTime() values; expressionUntil is the nanoTime at which the
	 * expression ends.
	 */
	public record Peer(UUID id, String session, PublicLook look, int clip, int serial, long poseAt, long seen, int expression, long expressionUntil, long lastEvent) {
		/**
		 * Returns the seconds since the pose started, clamped to 0 if now is earlier than poseAt.
		 */
		public float age(long now) { return Math.max(0, (now - poseAt) / 1_000_000_000f); }
		public int expression(long now) { return now < expressionUntil ? expression : 0; }
	}
	private final Map<UUID, Peer> peers = new LinkedHashMap<>(); private long epoch;

	public long epoch() { return epoch; }
	public void clear() { peers.clear(); epoch++; }
	/**
	 * 6,000,000,000 ns is 6 s, the same cutoff that all() uses when it prunes.
	 */
	public Peer get(UUID id, long now) { Peer peer = peers.get(id); return peer != null && now - peer.seen < 6_000_000_000L ? peer : null; }
	public List<Peer> all(long now) { peers.values().removeIf(peer -> now - peer.seen >= 6_000_000_000L); return List.copyOf(peers.values()); }

	// An unchanged session keeps its expression timer and last seen event id.
	public boolean accept(long requestEpoch, JsonObject response, Set<UUID> loaded, UUID self, long now) {
		// The response is ignored unless the epoch matches, "ok" is true and the protocol reads as
		// 1.
		if (requestEpoch != epoch || !JsonStore.bool(response, "ok") || JsonStore.integer(response, "protocol", 0, 1, 1) != 1) return false;
		Set<UUID> present = new HashSet<>(); int count = 0;
		for (JsonElement raw : PublicLook.array(response, "peers")) {
			// count includes skipped elements, so at most 48 array entries are examined, whether
			// or not they are valid.
			if (count++ >= 48) break; if (!raw.isJsonObject()) continue; JsonObject in = raw.getAsJsonObject(); String compact = JsonStore.text(in, "uuid", "");
			if (!compact.matches("[a-f0-9]{32}")) continue; UUID id = uuid(compact); if (id.equals(self) || !loaded.contains(id) || present.contains(id)) continue;
			String session = JsonStore.text(in, "session", ""); if (!session.matches("[a-f0-9]{32}")) continue; PublicLook look = new PublicLook(JsonStore.object(in, "look"));
			Peer old = peers.get(id); boolean same = old != null && session.equals(old.session);
			// A changed or new session starts from event id 0 with no expression, so all of its
			// events are processed again.
			long last = same ? old.lastEvent : 0; long until = same ? old.expressionUntil : 0; int expression = same ? old.expression : 0;
			for (JsonElement item : PublicLook.array(in, "events")) {
				// The last id advances for every newer event, including kinds that are not
				// handled, so each id is processed once per session.
				if (!item.isJsonObject()) continue; JsonObject event = item.getAsJsonObject(); long eventId = JsonStore.integer(event, "id", -1, 0, Integer.MAX_VALUE); if (eventId <= last) continue; last = eventId;
				if (!JsonStore.text(event, "kind", "").equals("ascy")) continue; int ex = JsonStore.integer(event, "expression", -1, 0, 22), duration = JsonStore.integer(event, "duration", -1, 1000, 5000), age = JsonStore.integer(event, "age", 0, 0, 5000);
				// The remaining time is duration minus age: a duration of 3000 and an age of 1000
				// give until = now + 2,000,000,000 ns. It applies only when look.ascy(false, 0) is
				// non-null.
				if (ex >= 0 && duration > age && look.ascy(false, 0) != null) { expression = ex; until = now + (duration - age) * 1_000_000L; }
			}
			JsonObject pose = JsonStore.object(in, "pose"); int clip = JsonStore.integer(pose, "clip", -1, -1, 14), serial = JsonStore.integer(pose, "serial", 0, 0, Integer.MAX_VALUE), age = JsonStore.integer(pose, "age", 0, 0, 3_600_000);
			// poseAt is backdated by the pose age in milliseconds: an age of 500 gives now −
			// 500,000,000.
			peers.put(id, new Peer(id, session, look, clip, serial, now - age * 1_000_000L, now, expression, until, last)); present.add(id);
		}
		// Players missing from this response are removed even if they have not reached the
		// 6-second expiry.
		peers.keySet().retainAll(present); return true;
	}
	/**
	 * Inserts dashes in the 8-4-4-4-12 layout, so the input must already be 32 characters long.
	 */
	public static UUID uuid(String compact) { return UUID.fromString(compact.substring(0, 8) + "-" + compact.substring(8, 12) + "-" + compact.substring(12, 16) + "-"
		+ compact.substring(16, 20) + "-" + compact.substring(20)); }
}
