/*
 * Runs a supplied device query on one daemon worker thread and publishes each successful result as
 * a volatile snapshot that callers read without blocking. request is throttled: it returns while a
 * query runs or before nextPoll, which moves 2 seconds ahead per accepted request and at least 10
 * seconds past a failure. A failure leaves the previous snapshot in place and warns only once per
 * run of consecutive failures.
 */
package de.dranetor.client.core;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/** Queries the driver away from the render thread; callers always read the latest successful snapshot. */
final class AudioDeviceDiscovery {
    static final class Snapshot {
        final List<String> devices;
        final String defaultDevice;

        Snapshot(final List<String> devices, final String defaultDevice) {
            this.devices = devices;
            this.defaultDevice = defaultDevice;
        }
    }

    private static final long MIN_INTERVAL = 2_000L;
    private static final long FAILURE_INTERVAL = 10_000L;
    private final Supplier<Snapshot> query;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        final Thread thread = new Thread(task, "Ascend-AudioDevices");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Snapshot snapshot = new Snapshot(Collections.singletonList(""), "");
    private volatile boolean busy;
    private volatile long nextPoll;
    private boolean warned;

    AudioDeviceDiscovery(final Supplier<Snapshot> query) {
        this.query = query;
    }

    Snapshot snapshot() {
        return snapshot;
    }

    boolean busy() {
        return busy;
    }

    synchronized void request(final long now) {
        if (busy || now < nextPoll) {
            return;
        }

        busy = true;
        nextPoll = now + MIN_INTERVAL;
        worker.execute(() -> {
            try {
                snapshot = query.get();
                warned = false;
            } catch (final RuntimeException unavailable) {
                // Math.max keeps the later deadline, so backoff never shortens; e.g. request at
                // 1000 sets 3000, a failure at 1500 raises it to 11500.
                nextPoll = Math.max(nextPoll, System.currentTimeMillis() + FAILURE_INTERVAL);
                if (!warned) {
                    BwLog.LOG.warn("Audiogeräte konnten nicht gelesen werden: " + unavailable.getMessage());
                }
                warned = true;
            } finally {
                // Cleared in finally so a thrown query cannot block later requests.
                busy = false;
            }
        });
    }
}
