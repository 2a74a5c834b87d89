package de.dranetor.client.module.general;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the latest name set per source. A candidate exists only when every source names the same
 * single name.
 */
final class NickStatsMatch {
    private final Map<String, Set<String>> sources = new HashMap<>();

    void update(String source, Iterable<String> names, boolean capped) {
        Set<String> next = new HashSet<>();
        for (String name : names) if (name != null && name.matches("[A-Za-z0-9_]{1,16}")) next.add(name.toLowerCase(Locale.ROOT));
        // Valid names are at least one character long, so "" can only come from here. It marks a
        // capped list, and candidate() then refuses.
        if (capped) next.add("");
        sources.put(source, next);
    }

    String candidate() {
        String seen = null;
        for (Set<String> names : sources.values()) {
            // Several names or the cap marker in any source gives null. Empty sources are skipped,
            // and if all are empty the result is null.
            if (names.size() > 1 || names.contains("")) return null;
            for (String name : names) {
                if (seen != null && !seen.equals(name)) return null;
                seen = name;
            }
        }
        return seen;
    }
}
