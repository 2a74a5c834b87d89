/*
 * Estimates server ticks per second from world-time packets. onTime receives each packet's world
 * time and arrival time and keeps up to WINDOW intervals in shared static state. measured sums
 * those intervals into one ratio for the HUD line and for tps(). Both methods synchronise on the
 * class, so packet handling and rendering do not interleave.
 */
package de.dranetor.client.module.general;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Server-TPS: schätzt die Ticks pro Sekunde des Servers aus den Zeitpaketen. Der Server schickt
 * seine Weltzeit etwa einmal pro Sekunde; wie viele Ticks zwischen zwei Paketen vergangen sind,
 * geteilt durch die echte Zeit dazwischen, ergibt die TPS.
 */
public final class ServerTps extends SimpleHudModule {

    /** Intervals kept for the average: about the last ten seconds. */
    private static final int WINDOW = 10;
    /** A gap this long (or time running backwards) means a new world, so the history starts over. */
    private static final long RESET_NANOS = 30_000_000_000L;

    /** {ticks, nanos} per interval, oldest first. */
    private static final ArrayDeque<long[]> INTERVALS = new ArrayDeque<>();
    /**
     * lastTicks -1 means no packet has arrived yet, so the first packet only sets the baseline.
     */
    private static long lastTicks = -1, lastNanos;

    public ServerTps() {
        super("servertps", "Server-TPS", "Wie flüssig der Server läuft (20 = normal)", false, 0.03f, 0.18f);
    }

    /** One time packet: the server's total world time in ticks, received at {@code nanos}. */
    public static synchronized void onTime(long worldTicks, long nanos) {
        if (lastTicks >= 0) {
            long dt = worldTicks - lastTicks, dn = nanos - lastNanos;
            // Clearing still updates the baseline below, so the next packet starts a fresh
            // interval from here.
            if (dt < 0 || dn <= 0 || dn > RESET_NANOS) INTERVALS.clear();
            else {
                INTERVALS.addLast(new long[] {dt, dn});
                while (INTERVALS.size() > WINDOW) INTERVALS.removeFirst();
            }
        }
        lastTicks = worldTicks;
        lastNanos = nanos;
    }

    /** Estimated server TPS, 0..20; 20 while nothing is measured yet. */
    public static double tps() {
        double v = measured();
        return v < 0 ? 20.0 : v;
    }

    /** Ticks over time across the window, capped at 20; -1 without a measured interval. */
    private static synchronized double measured() {
        long ticks = 0, nanos = 0;
        for (long[] i : INTERVALS) {
            ticks += i[0];
            nanos += i[1];
        }
        if (nanos <= 0) return -1;
        // Summing ticks and time before dividing weights each interval by its length: 200 ticks
        // over 10.5 s give 19.05. The result is capped at 20.
        return Math.min(20.0, ticks * 1_000_000_000.0 / nanos);
    }

    private String text(double tps) {
        // Green from 18, yellow from 15, red below.
        String c = tps >= 18 ? "§a" : tps >= 15 ? "§e" : "§c";
        return label("TPS") + c + String.format(Locale.ROOT, "%.1f", tps);
    }

    @Override protected List<String> lines() {
        double v = measured();
        // Shows a grey ellipsis until the first interval exists, whereas tps() reports 20 in that
        // case.
        return Collections.singletonList(v < 0 ? label("TPS") + "§7…" : text(v));
    }

    @Override protected List<String> preview() {
        return Collections.singletonList(text(19.8));
    }
}
