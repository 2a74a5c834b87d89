// Stand-in for the Fabric loader's Version: a semantic version (X.Y.Z with an optional -pre.release part), ordered.
package net.fabricmc.loader.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version implements Comparable<Version> {
    private static final Pattern FORMAT = Pattern.compile("(\\d+(?:\\.\\d+)*)(?:-([0-9A-Za-z.-]+))?(?:\\+[0-9A-Za-z.-]+)?");
    private final String text;
    private final int[] numbers;
    private final String[] prerelease;

    private Version(String text, int[] numbers, String[] prerelease) { this.text = text; this.numbers = numbers; this.prerelease = prerelease; }

    public static Version parse(String text) throws VersionParsingException {
        Matcher m = text == null ? null : FORMAT.matcher(text);
        // A string that does not match throws here, whereas the Fabric loader's Version.parse
        // falls back to a plain string version and throws only on an empty string.
        if (m == null || !m.matches()) throw new VersionParsingException("Invalid version: " + text);
        String[] parts = m.group(1).split("\\.");
        int[] numbers = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) numbers[i] = Integer.parseInt(parts[i]);
        } catch (NumberFormatException e) { throw new VersionParsingException("Invalid version: " + text); }
        return new Version(text, numbers, m.group(2) == null ? new String[0] : m.group(2).split("\\."));
    }

    public String getFriendlyString() { return text; }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            int c = Integer.compare(i < numbers.length ? numbers[i] : 0, i < other.numbers.length ? other.numbers[i] : 0);
            if (c != 0) return c;
        }
        // A pre-release sorts before the release itself; its parts compare numerically where both are numbers.
        if (prerelease.length == 0 || other.prerelease.length == 0) return Integer.compare(other.prerelease.length, prerelease.length);
        for (int i = 0; i < Math.min(prerelease.length, other.prerelease.length); i++) {
            String a = prerelease[i], b = other.prerelease[i];
            boolean an = a.matches("\\d+"), bn = b.matches("\\d+");
            int c = an && bn ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : an ? -1 : bn ? 1 : a.compareTo(b);
            if (c != 0) return c;
        }
        return Integer.compare(prerelease.length, other.prerelease.length);
    }

    @Override public boolean equals(Object o) { return o instanceof Version v && compareTo(v) == 0; }
    @Override public int hashCode() { return text.hashCode(); }
    @Override public String toString() { return text; }
}
