package de.dranetor.client.rivalen.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Protokoll eines Gegners: Bilanz, Final Kills, gesehene Runden, Notizen und Sichtungen.
 */
public final class Rival {

    /** Was dieser Gegner fuer einen gerade ist. */
    public enum Category {
        /** mind. 2 Tode mehr als Kills gegen ihn, und wenigstens 3 – er hat dich oefter erwischt. */
        NEMESIS("Nemesis", "§c"),
        /** umgekehrt: entscheidend oefter du ihn. */
        OPFER("Opfer", "§a"),
        /** Geschichte, aber ohne klare Richtung. */
        RIVALE("Rivale", "§e"),
        /** keine gemeinsame Geschichte. */
        NONE("Unbekannt", "§7");

        /** Bezeichnung fuer die Anzeige. */
        public final String label;

        /** Chat-Farbe passend zur Kategorie. */
        public final String color;

        Category(String label, String color) {
            this.label = label;
            this.color = color;
        }
    }

    /** Zuletzt bekannter Name. */
    public String name;

    /** Siege gegen ihn. */
    public int kills;

    /** Niederlagen gegen ihn. */
    public int deaths;

    /** Final Kills gegen ihn. */
    public int finalKills;

    /** Final Deaths gegen ihn. */
    public int finalDeaths;

    /** In wie vielen Runden er gesehen wurde. */
    public int rounds;

    /** Epoch-Millisekunden der letzten Sichtung (Anzeige). */
    public long lastSeen;

    /** Freie Notizen. */
    public List<String> notes = new ArrayList<>();

    /**
     * Sichtungen je Gegenstand: Schluessel ist ein {@link ObsType}-Name. Gedeutet wird erst beim
     * Anzeigen (siehe {@link #tendencies()}).
     */
    public Map<String, Integer> seen = new LinkedHashMap<>();

    /** Konstruktor fuer Gson. */
    public Rival() {}

    public Rival(String name) {
        this.name = name;
    }

    /**
     * Felder, die aus der Datei als null kommen, auf gueltige Werte setzen – das muss vor der
     * ersten Benutzung geschehen.
     */
    void fix() {
        // A null written in the file overwrites the field initialisers. After this, notes, seen
        // and name are non-null for every loaded profile.
        if (notes == null) notes = new ArrayList<>();
        if (seen == null) seen = new LinkedHashMap<>();
        if (name == null) name = "?";
    }

    /** Kills und Tode zusammen. */
    public int fights() {
        return kills + deaths;
    }

    /** Gibt es echte Geschichte, aus der sich eine Richtung ablesen laesst? */
    public boolean hasHistory() {
        return fights() > 0;
    }

    /**
     * Nemesis oder Opfer – dazu braucht es mindestens zwei mehr auf einer Seite und dort wenigstens
     * drei. Sonst ist er mit Geschichte Rivale, ohne Geschichte unbekannt.
     */
    public Category category() {
        // The two conditions can never both hold, so the check order does not matter. Example: 1
        // kill and 4 deaths gives NEMESIS; 0 kills and 2 deaths is only RIVALE, because at least 3
        // deaths are required.
        if (deaths >= kills + 2 && deaths >= 3) return Category.NEMESIS;
        if (kills >= deaths + 2 && kills >= 3) return Category.OPFER;
        return hasHistory() ? Category.RIVALE : Category.NONE;
    }

    /** Bilanz aus deiner Sicht ("3:1"). */
    public String balance() {
        return "§a" + kills + "§7:§c" + deaths;
    }

    /** Bilanz der Final Kills ("1:4"). */
    public String finals() {
        return "§a" + finalKills + "§7:§c" + finalDeaths;
    }

    /** In wie vielen Runden fiel er dir mit diesem Gegenstand auf. */
    public int seenCount(ObsType t) {
        // A missing key means the type was never seen.
        Integer n = seen.get(t.name());
        return n == null ? 0 : n;
    }

    /** Zaehlt eine Sichtung mit. */
    public void addSeen(ObsType t) {
        // The count is stored under the constant name; the first sighting stores 1.
        seen.put(t.name(), seenCount(t) + 1);
    }

    /**
     * Tendenzen aus den Sichtungen: was mindestens in jeder zweiten gesehenen Runde auftauchte,
     * ab zwei Runden. Sortiert nach Haeufigkeit.
     */
    public List<String> tendencies() {
        List<ObsType> types = new ArrayList<>();
        // Below two rounds no tendency is reported. Example: with 5 rounds, 3 sightings give 6 >=
        // 5 and count, but 2 sightings give 4 < 5 and do not.
        if (rounds >= 2) {
            for (ObsType t : ObsType.values()) {
                if (seenCount(t) * 2 >= rounds) types.add(t);
            }
        }
        // The sort is stable, so types with equal counts keep their enum declaration order.
        types.sort((a, b) -> Integer.compare(seenCount(b), seenCount(a)));
        List<String> out = new ArrayList<>();
        for (ObsType t : types) out.add(t.tendency);
        return out;
    }
}
