/*
 * Measures how long the client takes to start. Static hooks time the pre-init span, the init span
 * and each module's init. The first non-null GUI opened afterwards ends the measurement.
 * `preInitStart`/`preInitEnd` and `initStart`/`initEnd` must run in pairs, and the Ascend share is
 * the sum of both spans. `onGui` works only when an instance is registered as an event handler; it
 * fires once, takes the JVM uptime and writes the last pair and a rolling history to a JSON file.
 * `last()` prefers this run's values and falls back to the file, while `history()` reads only the
 * file.
 */
package de.dranetor.client.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Misst den Spielstart: Dauer bis zum ersten Menü, Anteil von Ascend (Pre-Init und Init) und die
 * Init-Zeit jedes Moduls. Die Gesamtzeiten der letzten Starts liegen in startup-stats.json.
 */
public final class StartupStats {
    /** So viele Starts bleiben im Verlauf. */
    private static final int HISTORY = 10;

    /**
     * `ascendNanos` is -1 until a span ends, which `ascendMs` reports as "not measured". Example:
     * pre-init of 300 ms followed by init of 500 ms gives 800 ms.
     */
    private static long preInitAt, ascendNanos = -1, initAt;
    /**
     * Stays -1 until the first menu; after that `onGui` ignores every further event, so the file
     * is written once per start.
     */
    private static long menuMs = -1;
    /**
     * A repeated id overwrites the earlier time but keeps its original position; insertion order
     * decides ties in `slowest` because the sort is stable.
     */
    private static final Map<String, Long> MODULES = new LinkedHashMap<>();

    public static void preInitStart() {
        preInitAt = System.nanoTime();
    }

    public static void preInitEnd() {
        ascendNanos = System.nanoTime() - preInitAt;
    }

    public static void initStart() {
        initAt = System.nanoTime();
    }

    public static void initEnd() {
        // `Math.max` turns the initial -1 into 0, so init is still counted when `preInitEnd` never
        // ran.
        ascendNanos = Math.max(0, ascendNanos) + System.nanoTime() - initAt;
    }

    /** Init-Dauer eines Moduls in Nanosekunden. */
    public static void module(String id, long nanos) {
        MODULES.put(id, nanos);
    }

    /** Das erste Menü nach dem Init beendet die Messung und wird gespeichert. */
    @SubscribeEvent
    public void onGui(GuiOpenEvent event) {
        if (menuMs >= 0 || event.gui == null) return;
        // JVM uptime runs from process start, so the total also covers everything before pre-init,
        // not just the measured spans.
        menuMs = ManagementFactory.getRuntimeMXBean().getUptime();
        store(menuMs, ascendMs());
    }

    /** {Dauer bis zum Menü in ms, davon Ascend in ms}; -1, wo noch nichts gemessen ist. */
    public static long[] last() {
        // Within the same run the in-memory values win; otherwise the pair stored by the previous
        // start is read, and `store` always writes exactly two elements there.
        if (menuMs >= 0) return new long[]{menuMs, ascendMs()};
        JsonObject o = load();
        if (o == null || !o.has("last")) return new long[]{-1, -1};
        JsonArray a = o.getAsJsonArray("last");
        return new long[]{a.get(0).getAsLong(), a.get(1).getAsLong()};
    }

    /** Gesamtdauern der letzten Starts, ältester zuerst. */
    public static long[] history() {
        JsonObject o = load();
        if (o == null || !o.has("history")) return new long[0];
        JsonArray a = o.getAsJsonArray("history");
        long[] out = new long[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsLong();
        return out;
    }

    /** Die langsamsten Module dieses Starts als {id, ms}, langsamstes zuerst. */
    public static List<Object[]> slowest(int n) {
        List<Map.Entry<String, Long>> all = new ArrayList<>(MODULES.entrySet());
        // Sorts by descending nanoseconds.
        all.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<Object[]> out = new ArrayList<>();
        // A request larger than the map is capped at its size. Milliseconds are truncated, so
        // 1,999,999 ns shows as 1.
        for (Map.Entry<String, Long> e : all.subList(0, Math.min(n, all.size())))
            out.add(new Object[]{e.getKey(), e.getValue() / 1_000_000L});
        return out;
    }

    private static long ascendMs() {
        // Integer division truncates, e.g. 812,700,000 ns becomes 812 ms.
        return ascendNanos < 0 ? -1 : ascendNanos / 1_000_000L;
    }

    private static File file() {
        // Without a config directory there is no file, so `load` returns null and `store` writes
        // nothing.
        return ClientConfig.dir() == null ? null : ClientConfig.dataFile("startup-stats.json");
    }

    private static JsonObject load() {
        File f = file();
        if (f == null || !f.isFile()) return null;
        try {
            // Content that is not a JSON object, or that fails to read or parse, counts as no
            // file; only a parse or read failure is logged.
            JsonElement e = new JsonParser().parse(JsonFiles.read(f));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            BwLog.LOG.warn("Startzeiten nicht lesbar: " + e);
            return null;
        }
    }

    private static void store(long total, long ascend) {
        File f = file();
        if (f == null) return;
        // The old history is read before the file is replaced. An unreadable file starts a new
        // history instead of failing.
        JsonObject old = load();
        JsonArray history = new JsonArray();
        if (old != null && old.has("history")) {
            JsonArray a = old.getAsJsonArray("history");
            // Only the newest HISTORY - 1 older entries are kept beside this start.
            for (int i = Math.max(0, a.size() - (HISTORY - 1)); i < a.size(); i++) history.add(a.get(i));
        }
        history.add(total);
        JsonArray last = new JsonArray();
        last.add(total);
        last.add(ascend);
        JsonObject o = new JsonObject();
        o.add("last", last);
        o.add("history", history);
        try {
            // The whole object is rewritten every time, replacing both "last" and "history".
            JsonFiles.writeAtomic(f, o.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Startzeiten nicht gespeichert: " + e);
        }
    }
}
