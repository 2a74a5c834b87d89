/*
 * Tracks whether the game thread is alive through shared volatile fields. onTick stores the
 * current thread and time at the start of each client tick, and a daemon thread started by start()
 * wakes every second and compares that time with STALL_MS. When ticks stop for 10 s or more, it
 * logs the game thread's stack once per stall. Nothing happens unless the handler is registered
 * for tick events and start() is called.
 */
package de.dranetor.client.core;

import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Erkennt Hänger des Spiel-Threads: Jeder Client-Tick meldet sich hier, ein Hintergrund-Thread
 * prüft jede Sekunde. Bleibt der Tick länger als {@link #STALL_MS} aus, wird einmal der Stack des
 * Spiel-Threads geloggt, damit sich die Ursache finden lässt.
 */
public final class StallWatchdog {
    /** So lange darf ein Tick ausbleiben, bevor es als Hänger zählt. */
    static final long STALL_MS = 10_000L;

    /**
     * Stays 0 until the first tick; volatile so the watcher sees updates from the game thread
     * without locking.
     */
    private static volatile long lastTick;
    private static volatile Thread gameThread;
    /**
     * Only read and written inside the synchronized start().
     */
    private static Thread watcher;

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        gameThread = Thread.currentThread();
        lastTick = System.currentTimeMillis();
    }

    /** Startet den Wächter-Thread einmal; weitere Aufrufe tun nichts. */
    public static synchronized void start() {
        if (watcher != null) return;
        watcher = new Thread(StallWatchdog::watch, "Ascend-StallWatchdog");
        // A daemon never keeps the game process alive on exit.
        watcher.setDaemon(true);
        watcher.start();
    }

    private static void watch() {
        // Holds the lastTick value already reported; a new tick changes lastTick and re-arms
        // reporting.
        long reported = 0;
        while (true) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // An interrupt ends the watcher for good, but watcher stays set, so start() will
                // not launch another.
                return;
            }
            long last = lastTick;
            // Nothing is judged before the first tick, and each stall is reported once.
            if (last == 0 || last == reported || System.currentTimeMillis() - last < STALL_MS) continue;
            reported = last;
            report(System.currentTimeMillis() - last);
        }
    }

    private static void report(long stalledMs) {
        Thread thread = gameThread;
        StringBuilder trace = new StringBuilder();
        // The stack is read from another thread, so it shows where the game thread is at that
        // moment, which may differ from where it stalled.
        if (thread != null) for (StackTraceElement e : thread.getStackTrace()) trace.append("\n    at ").append(e);
        // The duration is printed in whole seconds, rounded down, so 12345 ms prints 12 s.
        BwLog.LOG.warn("Spiel-Thread hängt seit " + stalledMs / 1000 + " s" + trace);
    }
}
