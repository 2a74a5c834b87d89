/*
 * Fetches player stats from the Hypixel API, either with the configured key or keyless, and hands
 * each result to callbacks on the main thread. request() answers from the cache or marks a
 * non-version-4 UUID as nicked; otherwise it records the callbacks in pending and queues a
 * Request. Three daemon workers poll the queue, call HypixelApi, and pass the result to finish(),
 * which caches it and fires every waiting callback. A UUID's pending entry is what deduplicates
 * requests: a worker only fetches a queued UUID while that entry exists. The shared state is the
 * concurrent cache, pending (always locked on itself), the deque, and the volatile key-state and
 * rate-limit timestamps.
 */
package de.dranetor.client.stats.api;

import de.dranetor.client.stats.BwStatsMod;
import de.dranetor.client.stats.config.ModConfig;
import de.dranetor.client.stats.util.Chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Zentrale Abfrage der Hypixel-Stats, mit eigenem Key oder ohne Key.
 * Anfragen werden dedupliziert, gequeued, gecacht und von Worker-Threads abgearbeitet.
 */
public final class StatsManager {

    /**
     * Created eagerly, so the worker threads start as soon as the class is initialised.
     */
    private static final StatsManager INSTANCE = new StatsManager();

    private static final long ERROR_TTL_MS = 60_000;
    private static final long NOT_FOUND_TTL_MS = 5 * 60_000;

    /**
     * The timestamp is taken when the entry is built, so an entry's age counts from when its
     * result was stored.
     */
    private static final class Entry {
        final PlayerStats stats;
        final long time = System.currentTimeMillis();
        Entry(PlayerStats stats) { this.stats = stats; }
    }

    private static final class Request {
        final UUID uuid; final String name;
        Request(UUID uuid, String name) { this.uuid = uuid; this.name = name; }
    }

    /**
     * The cache is read and written by callers and workers without a lock, so it is concurrent.
     * pending is a plain HashMap, so every access to it is synchronized on the map itself.
     */
    private final Map<UUID, Entry> cache = new ConcurrentHashMap<>();
    private final Map<UUID, List<Callback>> pending = new HashMap<>();
    /**
     * A deque, so priority requests and rate-limited retries can go to the front.
     */
    private final LinkedBlockingDeque<Request> queue = new LinkedBlockingDeque<>();

    /**
     * Set by a worker when the API reports the key as invalid. Only onNewKey() clears it.
     */
    private volatile boolean keyInvalid = false;
    private volatile long blockedUntil = 0;       // Rate-Limit-Sperre des eigenen Keys
    private volatile long keylessBlockedUntil = 0; // Rate-Limit-Sperre ohne Key

    /**
     * Three workers are started. Worker 0 is the only one that fetches with the key; the others
     * sit idle unless keyless fetching is in play.
     */
    private StatsManager() {
        int workers = 3;
        for (int i = 0; i < workers; i++) {
            final int idx = i;
            Thread t = new Thread(() -> workerLoop(idx), "BwStats-API-" + (i + 1));
            t.setDaemon(true);
            t.start();
        }
    }

    /** Verwirft gequeuete Anfragen, auf die kein Callback wartet; alle anderen bleiben in der Queue. */
    public void dropQueued() {
        // Each kept request is offered again at the tail, in drained order. A dropped one also
        // loses its pending entry, so a later request() for it queues a fresh fetch instead of
        // joining an entry that has no queued request.
        List<Request> old = new ArrayList<>();
        queue.drainTo(old);
        synchronized (pending) {
            for (Request r : old) {
                List<Callback> cbs = pending.get(r.uuid);
                if (cbs != null && !cbs.isEmpty()) queue.offer(r);
                else pending.remove(r.uuid);
            }
        }
    }

    public static StatsManager get() { return INSTANCE; }

    /** Ob eine Abfrage grundsaetzlich moeglich ist (Key vorhanden oder Keyless erlaubt). */
    public boolean canFetch() { return hasKey() || ModConfig.keylessStats; }

    /**
     * False if the key is empty or has been marked invalid.
     */
    public boolean hasKey() { return !ModConfig.apiKey.isEmpty() && !keyInvalid; }

    public boolean canUseKey() { return hasKey() && blockedUntil <= System.currentTimeMillis(); }

    /** Nach Eingabe eines neuen Keys: ungueltig-Flag, Sperre und Fehler-Cache zuruecksetzen. */
    public void onNewKey() {
        keyInvalid = false;
        blockedUntil = 0;
        clearErrors();
    }

    public void clearErrors() {
        // Removing entries while iterating is allowed here, because ConcurrentHashMap iterators
        // never throw ConcurrentModificationException.
        for (Map.Entry<UUID, Entry> e : cache.entrySet())
            if (e.getValue().stats.status == PlayerStats.Status.ERROR) cache.remove(e.getKey());
    }

    public void clearCache() { cache.clear(); }

    public void invalidate(UUID uuid) { cache.remove(uuid); }

    /** Cache-Zugriff; alte Eintraege werden je nach Art (Erfolg/Fehler/nicht gefunden) verworfen. */
    public PlayerStats getCached(UUID uuid) {
        Entry e = cache.get(uuid);
        if (e == null) return null;
        // notInCache() is checked before status, so such entries get five minutes whatever their
        // status. Errors get one minute, and anything else gets cacheMinutes; for example, 10
        // gives 600000 ms.
        long ttl = e.stats.notInCache() ? NOT_FOUND_TTL_MS
                : e.stats.status == PlayerStats.Status.ERROR ? ERROR_TTL_MS
                : ModConfig.cacheMinutes * 60_000L;
        // An expired entry is removed, so the caller treats it as a miss and fetches again.
        if (System.currentTimeMillis() - e.time > ttl) {
            cache.remove(uuid);
            return null;
        }
        return e.stats;
    }

    public boolean isPending(UUID uuid) {
        synchronized (pending) { return pending.containsKey(uuid); }
    }

    /**
     * Fordert Stats an. Cache-Treffer und Nicks werden sofort geliefert; alles andere wird
     * einmalig abgefragt. Priorisierte Anfragen kommen an den Anfang der Queue.
     */
    public void request(UUID uuid, String name, boolean priority, Callback cb) {
        PlayerStats cached = getCached(uuid);
        if (cached != null) { deliver(cb, cached); return; }

        // No API call is made for these UUIDs. The nick result is cached and delivered at once.
        if (uuid.version() != 4) {
            PlayerStats nick = PlayerStats.nicked(name);
            cache.put(uuid, new Entry(nick));
            deliver(cb, nick);
            return;
        }
        // This error is delivered without being cached or queued, so the next call checks again.
        if (!canFetch()) {
            deliver(cb, PlayerStats.error(name, ModConfig.apiKey.isEmpty()
                    ? "Kein API-Key – \"Stats ohne API-Key\" einschalten oder /stats key <KEY>"
                    : "API-Key ungültig – /stats key <KEY>"));
            return;
        }

        synchronized (pending) {
            List<Callback> list = pending.get(uuid);
            // A fetch is already running or queued, so the callback joins it. With priority, the
            // request moves to the front only if it is still in the queue; if a worker has already
            // taken it, removeIf returns false and nothing is added twice.
            if (list != null) {
                if (cb != null) list.add(cb);
                if (priority && queue.removeIf(r -> r.uuid.equals(uuid)))
                    queue.offerFirst(new Request(uuid, name));
                return;
            }
            list = new ArrayList<>();
            // Even with a null callback, the pending entry is created, so the fetch still runs and
            // fills the cache.
            if (cb != null) list.add(cb);
            pending.put(uuid, list);
        }
        // The request is queued outside the lock. A worker that takes it checks isPending before
        // doing any work.
        Request r = new Request(uuid, name);
        if (priority) queue.offerFirst(r);
        else queue.offerLast(r);
    }

    private void deliver(Callback cb, PlayerStats stats) {
        // Callbacks always run on the main thread, never on the worker.
        if (cb != null) Chat.runOnMain(() -> cb.accept(stats));
    }

    private void finish(UUID uuid, PlayerStats stats) {
        // The result is cached before the pending entry is removed. A request() arriving in
        // between then hits the cache rather than finding neither and queueing a second fetch.
        cache.put(uuid, new Entry(stats));
        List<Callback> cbs;
        synchronized (pending) {
            cbs = pending.remove(uuid);
        }
        if (cbs != null) for (Callback cb : cbs) deliver(cb, stats);
    }

    /**
     * Arbeitet die Queue ab. Nur der erste Worker fragt mit eigenem Key ab; die weiteren
     * arbeiten nur mit, wenn ohne Key abgefragt wird.
     */
    private void workerLoop(int idx) {
        while (true) {
            try {
                // Workers 1 and 2 wait while a key exists and either keyless fetching is off or
                // the key is currently usable. They only run when there is no key, or the key is
                // rate-blocked and keyless fetching is on.
                if (idx > 0 && hasKey() && (!ModConfig.keylessStats || canUseKey())) {
                    Thread.sleep(1000); // weitere Worker nur parallel Richtung Keyless
                    continue;
                }
                // The timeout lets the loop re-check the key and config state every second even
                // when the queue is empty.
                Request r = queue.poll(1, TimeUnit.SECONDS);
                // Skips requests whose pending entry was removed, for example by dropQueued().
                if (r == null || !isPending(r.uuid)) continue;

                PlayerStats cached = getCached(r.uuid);
                if (cached != null) { finish(r.uuid, cached); continue; }

                if (!canFetch()) {
                    finish(r.uuid, PlayerStats.error(r.name,
                            "Kein API-Key – \"Stats ohne API-Key\" einschalten oder /stats key <KEY>"));
                    continue;
                }

                // With a blocked key and keyless fetching off, this stays false, so the request
                // waits on blockedUntil.
                boolean keyless = !hasKey() || (ModConfig.keylessStats && !canUseKey());
                long wait = (keyless ? keylessBlockedUntil : blockedUntil) - System.currentTimeMillis();
                // The request is requeued at the tail and the worker sleeps at most 1 s, so other
                // requests and config changes are picked up in the meantime.
                if (wait > 0) {
                    queue.offerLast(r);
                    Thread.sleep(Math.min(wait, 1000));
                    continue;
                }

                HypixelApi.Result res = keyless
                        ? HypixelApi.fetchPlayerKeyless(r.uuid, r.name)
                        : HypixelApi.fetchPlayer(r.uuid, r.name, ModConfig.apiKey);

                if (!keyless) {
                    // Bei einem Rest von hoechstens einem Request wird der Key bis zum Reset pausiert.
                    if (res.rateLimited || (res.remaining >= 0 && res.remaining <= 1 && res.resetSeconds > 0)) {
                        // For example, remaining 1 with resetSeconds 30 pauses the key for 30 s. A
                        // 429 without a reset time pauses it for 60 s.
                        int secs = res.resetSeconds > 0 ? res.resetSeconds : 60;
                        blockedUntil = System.currentTimeMillis() + secs * 1000L;
                        BwStatsMod.LOG.warn("Hypixel Rate-Limit erreicht, eigener Key pausiert {}s", secs);
                    }
                    if (res.invalidKey && !keyInvalid) {
                        keyInvalid = true;
                        Chat.send("§c[Stats] Dein Hypixel-API-Key ist ungültig oder abgelaufen! Neuen setzen: §e/stats key <KEY>");
                    }
                    // Fallback: bei 429/ungültigem Key wird ohne Key abgefragt
                    if (ModConfig.keylessStats && (res.rateLimited || res.invalidKey)) {
                        // The keyless fallback runs in the same iteration, subject to the keyless
                        // block.
                        keyless = true;
                        wait = keylessBlockedUntil - System.currentTimeMillis();
                        if (wait > 0) {
                            queue.offerLast(r);
                            Thread.sleep(Math.min(wait, 1000));
                            continue;
                        }
                        res = HypixelApi.fetchPlayerKeyless(r.uuid, r.name);
                    }
                }

                // A rate-limited request goes back to the front and is retried. For the key,
                // blockedUntil was already set above; keyless fetching is blocked here, for 10 s
                // if no reset time is given.
                if (res.rateLimited) {
                    int secs = res.resetSeconds > 0 ? res.resetSeconds : 10;
                    if (keyless) keylessBlockedUntil = System.currentTimeMillis() + secs * 1000L;
                    queue.offerFirst(r); // Anfrage bleibt erhalten und wird erneut versucht
                    continue;
                }

                // Keyless fetching pauses pre-emptively once at most one request is left.
                if (keyless && res.remaining >= 0 && res.remaining <= 1 && res.resetSeconds > 0)
                    keylessBlockedUntil = System.currentTimeMillis() + res.resetSeconds * 1000L;
                finish(r.uuid, res.stats);
                // Keyless requests are spaced at least 350 ms apart; for example, requestDelayMs
                // 100 gives 350 ms keyless but 100 ms with the key.
                long delay = keyless ? Math.max(350, ModConfig.requestDelayMs) : ModConfig.requestDelayMs;
                if (delay > 0) Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                BwStatsMod.LOG.error("Fehler im API-Worker", t);
            }
        }
    }

    /**
     * Always invoked on the main thread through deliver().
     */
    public interface Callback {
        void accept(PlayerStats stats);
    }
}
