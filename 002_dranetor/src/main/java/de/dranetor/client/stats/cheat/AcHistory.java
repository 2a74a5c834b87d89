/*
 * Keeps a per-player count of anticheat flags for each check and persists it as JSON in the client
 * data folder, keyed by UUID string. load() reads the file lazily into a static map the first time
 * it is needed. add() increments a count, then rewrites the whole file atomically. get() finds a
 * record by UUID or, failing that, by name. Every static method that touches the map is
 * synchronized on the class.
 */
package de.dranetor.client.stats.cheat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Verlauf der Anticheat-Meldungen pro Spieler; zaehlt die Meldungen je Pruefung.
 */
public final class AcHistory {

    /**
     * counts maps a Check title to the number of flags, in insertion order. last is the time of
     * the latest flag in epoch milliseconds.
     */
    public static final class Record {
        public String name;
        public long last;
        public final Map<String, Integer> counts = new LinkedHashMap<>();

        /**
         * Sums all counts; a record with no counts gives 0.
         */
        public int total() {
            int n = 0;
            for (int v : counts.values()) n += v;
            return n;
        }
    }

    private AcHistory() {}

    private static File file() { return ClientConfig.dataFile("anticheat-verlauf.json"); }

    private static Map<String, Record> data;
    /** Set when the file exists but cannot be read; add() then leaves it as it is. */
    private static boolean unreadable;

    private static synchronized Map<String, Record> load() {
        if (data != null) return data;
        // Set before parsing, so a read error is logged once and never retried. Entries read
        // before the error remain, and the file is then never written over.
        data = new LinkedHashMap<>();
        try {
            if (file().isFile()) {
                try (Reader rd = new InputStreamReader(new FileInputStream(file()), StandardCharsets.UTF_8)) {
                    // The expected shape is an object keyed by UUID, each holding name, last and
                    // counts. A missing field or a wrong type throws and marks the history as
                    // unreadable.
                    for (Map.Entry<String, JsonElement> e : new JsonParser().parse(rd).getAsJsonObject().entrySet()) {
                        JsonObject o = e.getValue().getAsJsonObject();
                        Record r = new Record();
                        r.name = o.get("name").getAsString();
                        r.last = o.get("last").getAsLong();
                        for (Map.Entry<String, JsonElement> c : o.getAsJsonObject("counts").entrySet())
                            r.counts.put(c.getKey(), c.getValue().getAsInt());
                        data.put(e.getKey(), r);
                    }
                }
            }
        } catch (Exception e) {
            unreadable = true;
            BwLog.LOG.warn("Anticheat-Verlauf nicht lesbar: " + e);
        }
        return data;
    }

    /**
     * Zaehlt einen Verdacht fuer den Spieler und speichert den Verlauf (nicht im Testmodus).
     */
    static synchronized void add(java.util.UUID uuid, String name, Check c) {
        // In test mode nothing is counted, not even in memory.
        if (CheckManager.testMode) return;
        Record r = load().get(uuid.toString());
        if (r == null) {
            r = new Record();
            // data is non-null here because load() has just run.
            data.put(uuid.toString(), r);
        }
        r.name = name;
        r.last = System.currentTimeMillis();
        Integer old = r.counts.get(c.title);
        // The key is the check's title; for example, a stored 2 becomes 3, and a first flag starts
        // at 1.
        r.counts.put(c.title, old == null ? 1 : old + 1);
        // The in-memory count above has still changed.
        if (unreadable) return;

        // The whole history is serialised on every add, not only the changed record.
        JsonObject root = new JsonObject();
        for (Map.Entry<String, Record> e : data.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", e.getValue().name);
            o.addProperty("last", e.getValue().last);
            JsonObject cs = new JsonObject();
            for (Map.Entry<String, Integer> ce : e.getValue().counts.entrySet()) cs.addProperty(ce.getKey(), ce.getValue());
            o.add("counts", cs);
            root.add(e.getKey(), o);
        }
        try {
            JsonFiles.writeAtomic(file(), root.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Anticheat-Verlauf nicht gespeichert", e);
        }
    }

    public static synchronized Record get(java.util.UUID uuid, String name) {
        Map<String, Record> d = load();
        // The UUID match wins. The name fallback compares case-insensitively and returns the first
        // record in insertion order. Null if neither matches.
        if (uuid != null && d.containsKey(uuid.toString())) return d.get(uuid.toString());
        for (Record r : d.values()) if (name != null && name.equalsIgnoreCase(r.name)) return r;
        return null;
    }
}
