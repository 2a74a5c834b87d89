/*
 * Keeps one shared, insertion-ordered map from UUID strings to Rival objects and stores it as
 * pretty-printed JSON. load() ties the store to a file and fills the map from it. create() and
 * remove() change the map and set the dirty flag; a caller that edits a Rival in place has to call
 * markDirty() itself. saveIfDirty() writes only while that flag is set, through a temporary file
 * that is then moved over the target. Every public instance method synchronizes on the single
 * instance, so that monitor guards the map, the file and the flag.
 */
package de.dranetor.client.rivalen.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.dranetor.client.rivalen.RivalenMod;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Persistente Liste aller Rivalen (rivalen.json). Sind Eigenschaften von Rivalen geändert worden,
 * schreibt saveIfDirty() die Datei. Beim Laden wird eine .kaputt-Sicherung angelegt, falls die Datei nicht
 * gelesen werden kann.
 */
public final class RivalStore {

    /**
     * Created eagerly; the constructor is private, so the static get() is the only way to reach
     * the store.
     */
    private static final RivalStore INSTANCE = new RivalStore();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * load() passes each key through UUID.fromString and toString, so an uppercase key in the file
     * is stored in the lowercase form that get(UUID) looks up.
     */
    private final Map<String, Rival> rivals = new LinkedHashMap<>();
    /**
     * Stays null until load() runs, and save() writes nothing while it is null.
     */
    private File file;
    private boolean dirty;

    private RivalStore() {}

    public static RivalStore get() {
        return INSTANCE;
    }

    /**
     * The map is cleared before anything is read, so a missing file leaves an empty store. The
     * file is still recorded, so a later save creates it.
     */
    public synchronized void load(File source) {
        this.file = source;
        rivals.clear();
        if (!source.exists()) {
            return;
        }
        try (Reader r = Files.newBufferedReader(source.toPath(), StandardCharsets.UTF_8)) {
            // The anonymous TypeToken subclass captures the full generic type, so Gson builds a
            // LinkedHashMap and the order in the file is kept.
            Type type = new TypeToken<LinkedHashMap<String, Rival>>() {
            }.getType();
            Map<String, Rival> loaded = GSON.fromJson(r, type);
            // Gson returns null for an empty file, which is treated the same as an empty object.
            if (loaded != null) {
                for (Map.Entry<String, Rival> e : loaded.entrySet()) {
                    if (e.getKey() == null || e.getValue() == null) {
                        continue;
                    }
                    // A key that is not a UUID throws IllegalArgumentException, so only that entry
                    // is skipped and the other entries still load.
                    try {
                        UUID id = UUID.fromString(e.getKey());
                        e.getValue().fix();
                        rivals.put(id.toString(), e.getValue());
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        } catch (Exception e) {
            // Entries added before the failure stay in the map. The ".kaputt" copy replaces any
            // older one, and a failed copy is ignored.
            RivalenMod.LOG.error("rivalen.json konnte nicht geladen werden – Sicherung wird angelegt", e);
            try {
                Files.copy(source.toPath(),
                        new File(source.getParentFile(), source.getName() + ".kaputt").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A null id gives null instead of throwing.
     */
    public synchronized Rival get(UUID id) {
        return id == null ? null : rivals.get(id.toString());
    }

    /**
     * Liefert den Rivalen; legt ihn bei Bedarf unter dem aktuellen Namen an.
     */
    public synchronized Rival create(UUID id, String name) {
        // An existing rival is returned unchanged: the name argument is ignored and lastSeen is
        // not updated. The id must not be null.
        Rival r = rivals.get(id.toString());
        if (r == null) {
            r = new Rival(name);
            r.lastSeen = System.currentTimeMillis();
            rivals.put(id.toString(), r);
            dirty = true;
        }
        return r;
    }

    public synchronized boolean remove(UUID id) {
        boolean removed = rivals.remove(id.toString()) != null;
        if (removed) {
            dirty = true;
        }
        return removed;
    }

    /**
     * Sucht per Namen, bevorzugt die zuletzt gesehene Identität.
     */
    public synchronized Map.Entry<UUID, Rival> findByName(String name) {
        // The name match ignores case, and a rival wins only with a strictly greater lastSeen. For
        // example, "Abc" with lastSeen 100 and "abc" with 200 returns the second; on a tie the
        // entry inserted first is kept. The result is null if nothing matches.
        Map.Entry<UUID, Rival> best = null;
        for (Map.Entry<String, Rival> e : rivals.entrySet()) {
            if (e.getValue().name.equalsIgnoreCase(name)
                    && (best == null || e.getValue().lastSeen > best.getValue().lastSeen)) {
                best = new AbstractMap.SimpleEntry<>(UUID.fromString(e.getKey()), e.getValue());
            }
        }
        return best;
    }

    /**
     * Returns a new map, but its values are the live Rival objects, so changes made through it
     * need markDirty().
     */
    public synchronized Map<UUID, Rival> all() {
        Map<UUID, Rival> out = new LinkedHashMap<>();
        for (Map.Entry<String, Rival> e : rivals.entrySet()) {
            out.put(UUID.fromString(e.getKey()), e.getValue());
        }
        return out;
    }

    /**
     * Names come in insertion order and may repeat.
     */
    public synchronized List<String> names() {
        List<String> out = new ArrayList<>();
        for (Rival r : rivals.values()) {
            out.add(r.name);
        }
        return out;
    }

    public synchronized void markDirty() {
        this.dirty = true;
    }

    public synchronized void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    private void save() {
        if (file == null) {
            return;
        }
        try {
            // getAbsoluteFile() gives a bare relative file name a parent directory as well.
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            Path target = file.toPath();
            Path tmp = new File(dir, file.getName() + ".tmp").toPath();
            // The whole JSON goes to a sibling ".tmp" file first, so the target itself is never
            // left half-written.
            Files.write(tmp, GSON.toJson(rivals).getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // When the file system cannot move atomically, this falls back to a plain
                // replacing move.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // The flag is cleared only after the move succeeds. After any exception it stays set,
            // so the next saveIfDirty() tries again.
            dirty = false;
        } catch (Exception e) {
            RivalenMod.LOG.error("rivalen.json konnte nicht gespeichert werden", e);
        }
    }
}
