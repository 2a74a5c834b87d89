/*
 * Reads the JVM heap in use and its maximum, both in whole MiB, and turns them into one HUD line
 * whose percentage colour depends on the load. The preview feeds the same formatter fixed sample
 * numbers.
 */
package de.dranetor.client.module.general;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * RAM-Anzeige: belegter Arbeitsspeicher von Minecraft. Hilft dabei, Ruckler
 * einzuordnen, die vom Arbeitsspeicher kommen.
 */
public final class Memory extends SimpleHudModule {

    public Memory() {
        super("memory", "RAM-Anzeige", "Belegter Arbeitsspeicher von Minecraft (hilft bei Rucklern)", false, 0.03f, 0.32f);
    }

    /** Prozentzeile mit Farbe nach Auslastung, z.B. "43% §7(1320/3072 MB)". */
    private String text(long used, long max, int pct) {
        // Three bands choose the colour prefix: below 70, 70 to 84, and 85 or more.
        String c = pct < 70 ? "§g" : pct < 85 ? "§e" : "§h";
        return label("RAM") + c + pct + "% §7(" + used + "/" + max + " MB)";
    }

    @Override
    protected List<String> lines() {
        Runtime r = Runtime.getRuntime();
        // In-use memory is allocated heap minus its free part. Integer division by 1048576
        // truncates, so 1.9 MiB shows as 1.
        long used = (r.totalMemory() - r.freeMemory()) / (1024 * 1024);
        long max = r.maxMemory() / (1024 * 1024);
        // Math.max(1, max) prevents division by zero when the maximum rounds down to 0. For
        // example, used 1536 and max 3072 give 153600 / 3072 = 50%, and any fraction is truncated.
        return Collections.singletonList(text(used, max, (int) (used * 100 / Math.max(1, max))));
    }

    @Override
    protected List<String> preview() {
        return Arrays.asList(text(1320, 3072, 43));
    }
}
