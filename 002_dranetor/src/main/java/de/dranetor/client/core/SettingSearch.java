/*
 * Normalises search text and ranks how well a setting matches a query. A Document normalises its
 * name, translated name, module and description once at construction. rank then takes a query
 * already run through normalize, plus its tokens, and returns the best tier it reaches, so callers
 * can sort settings by that number.
 */
package de.dranetor.client.core;

import java.util.Locale;

/** Suche in den Einstellungen: einheitlich normalisierter Text und eine Trefferrangfolge. */
public final class SettingSearch {
    private SettingSearch() {
    }

    /**
     * Kleinbuchstaben ohne Formatcodes, Umlaute ausgeschrieben, Satzzeichen als Leerzeichen,
     * außen gekürzt: "§aGrün-Ton!" wird "gruen ton". Null wird "".
     */
    public static String normalize(String s) {
        if (s == null) return "";
        // A format code is the section sign plus one following character; umlauts are replaced
        // after lower-casing, so Ä also becomes ae.
        String n = s.replaceAll("\u00a7.", "").toLowerCase(Locale.ROOT)
                .replace("\u00e4", "ae").replace("\u00f6", "oe").replace("\u00fc", "ue").replace("\u00df", "ss");
        // Runs of anything but letters and digits collapse into one space, so "a--b" and "a b"
        // normalise the same.
        return n.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** Suchdokument einer Einstellung: Name (deutsch und übersetzt), Modul und Beschreibung. */
    public static final class Document {
        private final String name, module, all;

        public Document(String name, String translatedName, String module, String description) {
            // Both names sit in one string, so a query can match either of them.
            this.name = normalize(name) + " " + normalize(translatedName);
            this.module = normalize(module);
            this.all = this.name + " " + this.module + " " + normalize(description);
        }

        /**
         * Rang eines Treffers, kleiner ist besser; -1 ohne Treffer. 0: ein Wort im Namen beginnt mit der
         * Suche, 1: ein Name enthält sie, 2: alle Wörter im Namen, 3: im Namen oder Modul,
         * 4: irgendwo, auch in der Beschreibung.
         */
        public int rank(String normalized, String[] tokens) {
            // An empty query matches nothing, even though containsAll would accept an empty token
            // list.
            if (normalized.isEmpty()) return -1;
            // A word start is the start of the text or a point right after a space; e.g. for the
            // name "gruen ton" the query "ton" ranks 0 and "on" ranks 1.
            if (name.startsWith(normalized) || name.contains(" " + normalized)) return 0;
            if (name.contains(normalized)) return 1;
            if (containsAll(name, tokens)) return 2;
            if (containsAll(name + " " + module, tokens)) return 3;
            return containsAll(all, tokens) ? 4 : -1;
        }

        private static boolean containsAll(String text, String[] tokens) {
            // Tokens are found as substrings in any order; empty tokens are skipped, so an array
            // of only empty tokens counts as a match.
            for (String token : tokens) if (!token.isEmpty() && !text.contains(token)) return false;
            return true;
        }
    }
}
