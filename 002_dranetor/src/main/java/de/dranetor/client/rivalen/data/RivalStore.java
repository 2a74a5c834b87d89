package de.dranetor.client.rivalen.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.dranetor.client.rivalen.RivalenMod;

import java.io.File;
import java.io.Reader;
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
 * Alle Gegner-Daten, gespeichert in der rivalen.json.
 *
 * <p>Die Zugriffe sind synchronisiert, und geschrieben wird nur bei Aenderungen.
 */
public final class RivalStore {

    /** Einzige Instanz. */
    private static final RivalStore INSTANCE = new RivalStore();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** UUID (als Text) -> Protokoll. LinkedHashMap: in der Reihenfolge der Bekanntschaft. */
    private final Map<String, Rival> rivals = new LinkedHashMap<>();

    /** Ziel-Datei; {@code null}, bis {@link #load(File)} gerufen wurde. */
    private File file;

    /** Hat sich seit dem letzten Schreiben etwas geaendert? */
    private boolean dirty;

    private RivalStore() {}

    /** Der Store. */
    public static RivalStore get() {
        return INSTANCE;
    }

    /**
     * Liest die Datei ein. Kann sie nicht gelesen werden, wird der Fehler geloggt und die Datei
     * als Sicherung ({@code .kaputt}) danebengelegt.
     *
     * @param f Quelldatei; bei ihrem Fehlen startet eine leere Sammlung
     */
    public synchronized void load(File f) {
        // The target is set before the existence check, so a later save creates a missing file.
        // Clearing first keeps a reload from merging with old entries.
        file = f;
        rivals.clear();
        if (!f.exists()) return;
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            Map<String, Rival> loaded = GSON.fromJson(r, new TypeToken<LinkedHashMap<String, Rival>>() {}.getType());
            if (loaded != null) {
                for (Map.Entry<String, Rival> e : loaded.entrySet()) {
                    // kaputte Eintraege (keine UUID, fehlender Schluessel oder Inhalt) fallen
                    // einzeln raus. Der Schluessel wird als kanonische UUID gespeichert.
                    if (e.getKey() == null || e.getValue() == null) continue;
                    try {
                        // Round-tripping through UUID normalises the key, so upper-case hex is
                        // stored lower-case. Keys that denote the same UUID collapse, and the
                        // later entry wins.
                        UUID id = UUID.fromString(e.getKey());
                        // fix() must run before the entry can be reached through get or all.
                        e.getValue().fix();
                        rivals.put(id.toString(), e.getValue());
                    } catch (IllegalArgumentException ignored) {
                        // kein gueltiger Schluessel – Eintrag verwerfen
                    }
                }
            }
        } catch (Exception e) {
            RivalenMod.LOG.error("rivalen.json konnte nicht geladen werden – Sicherung wird angelegt", e);
            try {
                // The broken file is copied, not moved, and dirty is left unchanged. The original
                // is only overwritten by the first save after a change. An older .kaputt copy is
                // replaced.
                Files.copy(f.toPath(), new File(f.getParentFile(), f.getName() + ".kaputt").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
        }
    }

    /** Profil per UUID. Namensaenderungen spielen keine Rolle. */
    public synchronized Rival get(UUID id) {
        return id == null ? null : rivals.get(id.toString());
    }

    /**
     * Profil holen oder anlegen. Ein neu angelegtes Profil markiert den Store als geaendert.
     *
     * @param id   UUID des Spielers
     * @param name bekannter Name fuer das neue Profil
     * @return Bestandsprofil oder neu angelegter Eintrag
     */
    public synchronized Rival create(UUID id, String name) {
        // id must not be null. An existing profile keeps its stored name; the given name is used
        // only for a new one.
        Rival r = rivals.get(id.toString());
        if (r == null) {
            r = new Rival(name);
            r.lastSeen = System.currentTimeMillis();
            rivals.put(id.toString(), r);
            dirty = true;
        }
        return r;
    }

    /** Profil loeschen (nur wenn es existiert). */
    public synchronized boolean remove(UUID id) {
        boolean removed = rivals.remove(id.toString()) != null;
        if (removed) dirty = true;
        return removed;
    }

    /**
     * Aktuellstes Profil mit diesem Namen. Gibt es mehrere Profile mit demselben Namen, gewinnt
     * das zuletzt gesehene.
     *
     * @param name gesuchter Name (case-insensitiv)
     * @return aktuellstes Treffer-Paar aus UUID und Protokoll oder null
     */
    public synchronized Map.Entry<UUID, Rival> findByName(String name) {
        Map.Entry<UUID, Rival> best = null;
        for (Map.Entry<String, Rival> e : rivals.entrySet()) {
            // equalsIgnoreCase(null) is false, so a null search name finds nothing.
            if (!e.getValue().name.equalsIgnoreCase(name)) continue;
            // The comparison is strict, so at equal lastSeen the earliest entry in insertion order
            // wins.
            if (best == null || e.getValue().lastSeen > best.getValue().lastSeen) {
                best = new AbstractMap.SimpleEntry<>(UUID.fromString(e.getKey()), e.getValue());
            }
        }
        return best;
    }

    /** Snapshot aller Profile in Bekanntschafts-Reihenfolge. */
    public synchronized Map<UUID, Rival> all() {
        Map<UUID, Rival> out = new LinkedHashMap<>();
        // Only the map is new; the Rival objects are shared. Changes made through them still need
        // markDirty.
        for (Map.Entry<String, Rival> e : rivals.entrySet()) out.put(UUID.fromString(e.getKey()), e.getValue());
        return out;
    }

    /** Alle bekannten Namen. */
    public synchronized List<String> names() {
        List<String> out = new ArrayList<>();
        for (Rival r : rivals.values()) out.add(r.name);
        return out;
    }

    /** Profil wurde direkt (per Referenz) geaendert; darf also spaeter gespeichert werden. */
    public synchronized void markDirty() {
        dirty = true;
    }

    /** Schreibt nur bei Aenderungen. */
    public synchronized void saveIfDirty() {
        // The caller holds the lock, so save() itself need not be synchronized.
        if (dirty) save();
    }

    /** Schreibt ueber eine temporaere Datei und verschiebt sie dann auf das Ziel. */
    private void save() {
        // Without load no target is known. Nothing is written, and dirty stays set.
        if (file == null) return;
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            Path target = file.toPath();
            // The temp file sits next to the target so the move stays on one file system and can
            // be atomic. Readers then see either the old file or the new one.
            Path tmp = new File(dir, file.getName() + ".tmp").toPath();
            Files.write(tmp, GSON.toJson(rivals).getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // This fallback replaces the target non-atomically.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // Cleared only after a successful move, so a failed write is retried by the next
            // saveIfDirty.
            dirty = false;
        } catch (Exception e) {
            RivalenMod.LOG.error("rivalen.json konnte nicht gespeichert werden", e);
        }
    }
}
