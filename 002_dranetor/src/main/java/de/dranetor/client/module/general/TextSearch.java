/*
 * Matches text against a small query language, ignoring case, accents and colour codes. normalize
 * prepares both sides, and matches expects text the caller has already passed through normalize.
 */
package de.dranetor.client.module.general;

import java.text.Normalizer;
import java.util.Locale;

/** Small search syntax: words, quoted phrases, ! negation, & and | operators. */
public final class TextSearch {
    private TextSearch() {}

    /**
     * Removes each § with the character after it, splits accented letters into base plus marks,
     * drops the marks and lowercases, e.g. "§aSchärfe" becomes "scharfe".
     */
    public static String normalize(String text) {
        return Normalizer.normalize(text == null ? "" : text.replaceAll("§.", ""),
                Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Adjacent terms or terms joined by & are ANDed into a group, | starts a new group, and any
     * true group makes a match, e.g. "iron !gold | emerald" matches "iron sword". Malformed
     * queries return false: leading, trailing or doubled operators, unclosed or empty quotes, a
     * lone !, over 32 terms or over 256 characters.
     */
    public static boolean matches(String normalizedText, String query) {
        if (query == null || query.trim().isEmpty()) return true;
        if (query.length() > 256) return false;
        String input = normalize(query);
        boolean result = false;
        boolean group = true, hasTerm = false, needTerm = true;
        int terms = 0;
        for (int at = 0; at < input.length();) {
            char c = input.charAt(at);
            if (Character.isWhitespace(c)) { at++; continue; }
            if (c == '|' || c == '&') {
                if (needTerm || !hasTerm) return false;
                if (c == '|') { result |= group; group = true; hasTerm = false; }
                needTerm = true; at++; continue;
            }
            boolean negate = false;
            // Each ! flips negation, so !!word means word.
            while (at < input.length() && input.charAt(at) == '!') { negate = !negate; at++; }
            StringBuilder word = new StringBuilder();
            boolean quoted = at < input.length() && input.charAt(at) == '"';
            if (quoted) {
                at++;
                while (at < input.length() && input.charAt(at) != '"') word.append(input.charAt(at++));
                if (at == input.length()) return false;
                at++;
            } else {
                while (at < input.length()) {
                    c = input.charAt(at);
                    if (Character.isWhitespace(c) || c == '|' || c == '&') break;
                    word.append(c); at++;
                }
            }
            if (word.length() == 0 || ++terms > 32) return false;
            // Plain substring test, so "iron" also matches inside "irony".
            boolean found = normalizedText.contains(word);
            group &= negate ? !found : found;
            hasTerm = true; needTerm = false;
        }
        return !needTerm && hasTerm && (result || group);
    }
}
