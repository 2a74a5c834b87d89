/*
 * Keeps a persistent name-to-reason list in a static insertion-ordered map whose keys are all
 * lower-cased with Locale.ROOT, so lookups ignore case. load() binds the file and fills the map,
 * add() and remove() change the map and then rewrite the whole file through JsonFiles.writeAtomic,
 * and all() hands out a copy. Every public method synchronizes on the class, so the map and the
 * bound file are touched under that lock, and save() runs only from inside it.
 */
package de.dranetor.client.stats.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.stats.BwStatsMod;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Eigene Flag-Liste. Dateiformat: { "name": "grund" }. */
public final class Blacklist {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<String, String> ENTRIES = new LinkedHashMap<>();
    private static File file;

    private Blacklist() {}

    /**
     * Earlier entries are dropped before reading, and a missing file leaves an empty list that
     * stays bound, so the first add() creates the file.
     */
    public static synchronized void load(File f) {
        file = f;
        ENTRIES.clear();
        if (!f.exists()) return;
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            Type type = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
            // An empty file yields null and leaves the list empty. A parse error is logged,
            // also leaves it empty, and keeps later changes in memory only.
            Map<String, String> m = GSON.fromJson(r, type);
            if (m != null) {
                for (Map.Entry<String, String> e : m.entrySet()) {
                    // Keys that differ only in case collapse into one and the later one in file
                    // order wins, e.g. "Foo":"a" then "foo":"b" leaves foo -> b.
                    ENTRIES.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
                }
            }
        } catch (Exception e) {
            file = null;
            BwStatsMod.LOG.error("Blacklist konnte nicht geladen werden", e);
        }
    }

    private static void save() {
        // Before load() has run, or after it failed to read the file, changes stay in memory only.
        if (file == null) return;
        try {
            JsonFiles.writeAtomic(file, GSON.toJson(ENTRIES));
        } catch (IOException e) {
            BwStatsMod.LOG.error("Blacklist konnte nicht gespeichert werden", e);
        }
    }

    public static synchronized void add(String name, String reason) {
        ENTRIES.put(name.toLowerCase(Locale.ROOT), reason);
        save();
    }

    public static synchronized boolean remove(String name) {
        // The file is rewritten only when remove() found a value, so removing an unknown name
        // leaves it untouched.
        boolean removed = ENTRIES.remove(name.toLowerCase(Locale.ROOT)) != null;
        if (removed) save();
        return removed;
    }

    public static synchronized String getReason(String name) {
        return ENTRIES.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * A copy lets callers iterate or change the result outside the lock without touching the
     * stored list.
     */
    public static synchronized Map<String, String> all() {
        return new LinkedHashMap<>(ENTRIES);
    }
}
