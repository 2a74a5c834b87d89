/*
 * Packs the backend version from a ViaProxy server brand into one number and answers feature
 * checks by threshold; an unrecognized brand gives 0 and fails every check.
 */
package de.dranetor.client.stats.cheat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Version facts derived from the backend version in a ViaProxy server brand. */
final class CombatServerRules {
    /**
     * The whole brand must match. It ends in a parenthesized version with an optional third part
     * and an optional .x or dash suffix.
     */
    private static final Pattern VIA_BACKEND = Pattern.compile(
            "^ViaProxy \\([^)]*\\) -> .* (?:§r)?\\((\\d{1,2})\\.(\\d{1,2})(?:\\.(\\d{1,2}))?(?:\\.x|-[\\d.]+)?\\)$");

    private CombatServerRules() {
    }

    static boolean hasConfigurableReach(String brand) {
        return backendVersion(brand) >= 12005;
    }

    /** Sweep attacks exist from backend version 1.9 on. */
    static boolean hasSweepingAttacks(String brand) {
        return backendVersion(brand) >= 10900;
    }

    private static int backendVersion(String brand) {
        if (brand == null || !brand.startsWith("ViaProxy (")) return 0;
        Matcher version = VIA_BACKEND.matcher(brand);
        if (!version.matches()) return 0;
        int major = Integer.parseInt(version.group(1));
        int minor = Integer.parseInt(version.group(2));
        int patch = version.group(3) == null ? 0 : Integer.parseInt(version.group(3));
        // Example: 1.20.5 packs to 12005 and 1.9 to 10900.
        return major * 10_000 + minor * 100 + patch;
    }
}
