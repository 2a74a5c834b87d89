/*
 * Replaces IPv4 addresses, host names with an optional port, and IPv6 forms with [Hidden] while
 * active is set; null or inactive input is returned as is.
 */
package de.dranetor.client.core;

import java.util.regex.Pattern;

/** Visual-only replacement used while privacy mode hides server addresses. */
public final class PrivacyText {
    public static volatile boolean active;
    /**
     * A match may start right after a § formatting pair, e.g. a host directly after §e, even
     * though the letter e precedes it. It never starts on the code letter itself.
     */
    private static final Pattern ADDRESS = Pattern.compile(
            "(?i)(?<!\\u00a7)(?:(?<![a-z0-9_])|(?<=\\u00a7[0-9a-z]))(?:(?:\\d{1,3}\\.){3}\\d{1,3}|"
                    + "(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63})"
                    + "(?::\\d{1,5})?(?![a-z0-9_])");
    private static final Pattern IPV6 = Pattern.compile(
            "(?i)(?<!\\u00a7)(?:(?<![a-z0-9_:])|(?<=\\u00a7[0-9a-z]))"
                    + "(?:\\[[0-9a-f:]+\\](?::\\d{1,5})?|[0-9a-f:]*::[0-9a-f:]+|"
                    + "(?:[0-9a-f]{1,4}:){7}[0-9a-f]{1,4})(?![a-z0-9_:])");

    private PrivacyText() {
    }

    public static String filter(final String text) {
        // The IPv6 pattern runs on the text after IPv4 and host matches are already replaced.
        return !active || text == null ? text
                : IPV6.matcher(ADDRESS.matcher(text).replaceAll("[Hidden]")).replaceAll("[Hidden]");
    }
}
