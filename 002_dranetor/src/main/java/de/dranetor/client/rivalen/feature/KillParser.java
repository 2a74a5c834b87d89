package de.dranetor.client.rivalen.feature;

import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Wertet Chatzeilen auf Kills aus.
 *
 * <p>Erkennt nur Zeilen, die (nach einem moeglichen Final-Suffix) mit {@code .} enden. Zeilen mit
 * Doppelpunkt (Chat) werden verworfen.
 */
public final class KillParser {

    /** Minecraft-Spielername: 1–16 Zeichen. */
    public static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_]{1,16}$");

    /** Minecraft-Formatcodes (§x). */
    private static final Pattern FORMAT = Pattern.compile("(?i)§[0-9a-fk-or]");

    /** Suffix fuer Final Kills. */
    private static final String FINAL = "FINAL KILL!";

    /** Ergebnis einer Kill-Meldung; beide Namen sind bereits aufgeloest. */
    public static final class Kill {
        /** Der Spieler, der gekillt wurde. */
        public final String victim;
        /** Der Spieler, der gekillt hat. */
        public final String killer;
        /** final Kill oder normaler Kill. */
        public final boolean finalKill;

        public Kill(String victim, String killer, boolean finalKill) {
            this.victim = victim;
            this.killer = killer;
            this.finalKill = finalKill;
        }

        @Override
        public String toString() {
            return victim + " <- " + killer + (finalKill ? " (FINAL)" : "");
        }
    }

    private KillParser() {}

    /**
     * Versucht, eine Kill-Meldung zu erkennen.
     *
     * @param line    rohe Zeile aus dem Chat
     * @param resolve loest ein Wort zu einem bekannten Spielernamen auf oder liefert {@code null};
     *                ist es selbst {@code null}, wird nichts erkannt
     * @return der erkannte Kill oder {@code null}
     */
    public static Kill parse(String line, Function<String, String> resolve) {
        if (line == null || resolve == null) return null;
        // Formatting codes are removed first so they cannot break the suffix and dot checks below.
        String s = FORMAT.matcher(line).replaceAll("").trim();
        if (s.isEmpty() || s.indexOf(':') >= 0) return null;   // Doppelpunkt = Spielerchat, nicht das System

        // Final-Erkennung: Suffix "FINAL KILL!" entfernen.
        boolean fin = false;
        if (s.endsWith(FINAL)) {
            fin = true;
            // Example: "Foo was slain by Bar. FINAL KILL!" leaves "Foo was slain by Bar." with fin
            // set.
            s = s.substring(0, s.length() - FINAL.length()).trim();
        } else {
            // Sonst: ein Schlussteil nach dem letzten Punkt, ganz in Grossbuchstaben und mit "!"
            // am Ende, gilt ebenfalls als Final-Markierung.
            int dot = s.lastIndexOf('.');
            String tail = dot < 0 ? "" : s.substring(dot + 1).trim();    // Rest nach dem Punkt
            // The lower-case comparison requires at least one letter, so a tail like "!!" alone is
            // not a final marker.
            if (!tail.isEmpty() && tail.endsWith("!")
                    && tail.equals(tail.toUpperCase(Locale.ROOT))
                    && !tail.equals(tail.toLowerCase(Locale.ROOT))) {
                fin = true;
                s = s.substring(0, dot + 1).trim();
            }
        }

        // Das erste Wort muss ein aufloesbarer Spieler (Opfer) sein, und weiter hinten muss ein
        // zweiter aufloesbarer Spieler (Killer) stehen.
        if (!s.endsWith(".")) return null;
        // Only the one trailing dot is removed here. The words keep their own punctuation, which
        // cleanWord strips.
        s = s.substring(0, s.length() - 1).trim();
        String[] words = s.split("\\s+");
        // A line needs a victim, at least one word in between and a killer. The first word is
        // matched raw, without cleanWord, so "Foo's" or "(Foo" is never a victim.
        if (words.length < 3 || !NAME.matcher(words[0]).matches()) return null;
        String victim = resolve.apply(words[0]);
        if (victim == null) return null;
        // Killer steht meist hinten – von rechts nach links nehmen, was aufloesbar ist.
        for (int i = words.length - 1; i >= 2; i--) {
            String w = cleanWord(words[i]);
            if (w == null) continue;
            String killer = resolve.apply(w);
            // Genitiv ohne Apostroph: mit abgeschnittenem "s" noch einmal versuchen.
            if (killer == null && w.length() > 2 && (w.endsWith("s") || w.endsWith("S"))) killer = resolve.apply(w.substring(0, w.length() - 1));
            if (killer != null) {
                // If killer and victim resolve to the same player, the line is dropped rather than
                // searched further left.
                return killer.equalsIgnoreCase(victim) ? null : new Kill(victim, killer, fin);
            }
        }
        return null;
    }

    /** Entfernt Satzzeichen und eine Genitiv-Endung ("'s") – uebrig bleibt ein gueltiger Name oder null. */
    static String cleanWord(String w) {
        String s = w;
        // Example: "(Bar's)." loses ")." here, "(" in the next loop and "'s" below, leaving "Bar".
        while (!s.isEmpty() && "()[],.!?\"".indexOf(s.charAt(s.length() - 1)) >= 0) {
            s = s.substring(0, s.length() - 1);
        }
        while (!s.isEmpty() && "()[]\"".indexOf(s.charAt(0)) >= 0) {
            s = s.substring(1);
        }
        // Only one possessive ending is removed, with either a straight or a typographic
        // apostrophe.
        if (s.endsWith("'s") || s.endsWith("’s")) {
            s = s.substring(0, s.length() - 2);
        } else if (s.endsWith("'") || s.endsWith("’")) {
            s = s.substring(0, s.length() - 1);
        }
        return NAME.matcher(s).matches() ? s : null;
    }
}
