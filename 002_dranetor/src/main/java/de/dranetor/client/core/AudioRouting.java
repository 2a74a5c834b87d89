package de.dranetor.client.core;

import java.util.List;

/** Pure re-routing rule: the preferred device if connected, else the fallback, else the system default. */
public final class AudioRouting {
    private AudioRouting() {
    }

    /**
     * An empty preference means system default and is returned unchanged.
     */
    public static String choose(final String preferred, final String fallback, final List<String> available) {
        // Preferred "A" missing and fallback "B" listed gives "B"; if neither is listed, "".
        return !preferred.isEmpty() && !available.contains(preferred)
                ? (available.contains(fallback) ? fallback : "")
                : preferred;
    }
}
