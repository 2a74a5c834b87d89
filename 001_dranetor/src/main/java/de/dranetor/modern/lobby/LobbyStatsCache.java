/*
 * Caches fetched player stats and keeps a queue of pending online lookups. Threads share it
 * through synchronized methods. A caller queues a player with request(), a worker takes one
 * request with next(), fetches it, and hands the reply to accept(). accept() then either caches
 * the stats or puts the request back. A retry time in any reply makes next() return null until
 * that time has passed.
 */
package de.dranetor.modern.lobby;

import de.dranetor.client.stats.api.PlayerStats;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Bounded stats cache with a request queue for the online lookups. Requests leave the queue one
 * at a time through next(); a rate limit reply holds the queue for its retry time.
 */
public final class LobbyStatsCache {
    public record Request(UUID id, String name) {}

    private static final int CAPACITY = 512, QUEUE = 64;
    /** Access order, so the least recently shown player is dropped first. */
    private final Map<UUID, PlayerStats> stats = new LinkedHashMap<>(16, 0.75f, true) {
        // The map grows to 512 entries; the 513th put drops the least recently read or written
        // player.
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, PlayerStats> eldest) { return size() > CAPACITY; }
    };
    /**
     * Insertion order makes the first entry the oldest request, which next() takes; the map keys
     * also reject a second request for the same player.
     */
    private final Map<UUID, Request> queue = new LinkedHashMap<>();
    /**
     * Starting at the current time lets next() hand out requests at once.
     */
    private long waitUntil = System.nanoTime();

    /**
     * In access order a get() reorders the map, so even this read needs the lock.
     */
    public synchronized PlayerStats get(UUID id) { return stats.get(id); }

    /** Queues a lookup unless the player is cached, already queued, or the queue is full. */
    public synchronized void request(UUID id, String name) {
        if (!stats.containsKey(id) && !queue.containsKey(id) && queue.size() < QUEUE) queue.put(id, new Request(id, name));
    }

    /** The oldest queued request, or null while the queue is empty or waiting on a rate limit. */
    public synchronized Request next() {
        // Comparing the difference with zero, rather than the two values, keeps the check correct
        // across a nanoTime wrap-around.
        if (queue.isEmpty() || System.nanoTime() - waitUntil < 0) return null;
        Iterator<Request> first = queue.values().iterator();
        Request request = first.next();
        // Removing the request here means a request a worker is handling can't be taken twice. It
        // comes back only through accept().
        first.remove();
        return request;
    }

    /** Stores a reply; a rate-limited reply (no stats) puts the request back and waits. */
    public synchronized void accept(Request request, LobbyStatsHttp.Reply reply) {
        // A retry of 30 seconds holds the queue for 30 billion nanoseconds. The wait applies even
        // when the same reply carries stats.
        if (reply.retrySeconds() > 0) waitUntil = System.nanoTime() + reply.retrySeconds() * 1_000_000_000L;
        // next() already removed the request, so putIfAbsent adds it back at the end, behind
        // requests queued in the meantime.
        if (reply.stats() == null) queue.putIfAbsent(request.id(), request);
        else { queue.remove(request.id()); stats.put(request.id(), reply.stats()); }
    }

    public synchronized int pending() { return queue.size(); }
}
