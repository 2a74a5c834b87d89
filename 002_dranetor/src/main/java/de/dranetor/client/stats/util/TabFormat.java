/*
 * Assembles one tab-list line from the displayed name, the fetched stats and a flag marker. It
 * first adds the nick-match tag and the warning icon. It then branches on whether stats exist and
 * on their status, and ModConfig switches decide which pieces appear. Star badges and numeric
 * coloring come from Fmt.
 */
package de.dranetor.client.stats.util;

import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.config.ModConfig;
import de.dranetor.client.stats.feature.StarTracker;

/** Builds the tab-list text for one player. */
public final class TabFormat {

    /**
     * Gray separator between the stat columns of the OK case.
     */
    private static final String SEP = " §7· ";

    private TabFormat() {}

    /** @param pending stats not fetched yet (show "...") */
    public static String entry(String base, PlayerStats st, boolean flagged, boolean pending) {
        StringBuilder sb = new StringBuilder();
        // The nick-match tag and the flag icon come before everything else, whatever the status.
        if (st != null) sb.append(st.nickMatchTag());
        if (flagged && ModConfig.showFlagIcon) sb.append("§4").append(Fmt.WARN).append(" §r");

        if (st == null) {
            // Without stats only the name shows, with "..." added while the fetch is pending.
            sb.append(base);
            if (pending) sb.append(" §8...");
            return sb.toString();
        }
        switch (st.status) {
            case NICKED:
                if (ModConfig.showNickTag) sb.append("§c[NICK] §r");
                sb.append(base);
                return sb.toString();

            case ERROR:
                // A quiet en-dash when the player is not in the cache, "[?]" otherwise.
                sb.append(base).append(st.notInCache() ? " §8" + Fmt.DASH : " §8[?]");
                return sb.toString();

            case STAR_ONLY:
                // Only the star is known; skip it if the name already carries one.
                if (ModConfig.showStar && !StarTracker.hasStar(base)) {
                    sb.append(Fmt.star(st.level)).append(" §r");
                }
                sb.append(base);
                return sb.toString();

            // Covers OK and any status not listed above.
            default: // OK
                if (ModConfig.showStar) sb.append(Fmt.star(st.level)).append(" §r");
                sb.append(base);
                // Each enabled stat adds a separator, an optional label and the value. For
                // example, with FKDR and WS on and labels on, the line reads "name · FKDR 2.50 ·
                // WS 3".
                if (ModConfig.showFkdr)   sb.append(SEP).append(label("FKDR")).append(Fmt.fkdr(st));
                if (ModConfig.showWlr)    sb.append(SEP).append(label("WLR")).append(Fmt.wlr(st));
                if (ModConfig.showWs)     sb.append(SEP).append(label("WS")).append(Fmt.ws(st));
                // Final kills and wins are printed white, with no threshold coloring.
                if (ModConfig.showFinals) sb.append(SEP).append(label("FK")).append("§f").append(st.finalKills);
                if (ModConfig.showWins)   sb.append(SEP).append(label("W")).append("§f").append(st.wins);
                return sb.toString();
        }
    }

    /**
     * Returns an empty string when labels are off, so the value follows the separator directly.
     */
    private static String label(String s) { return ModConfig.showLabels ? "§7" + s + " " : ""; }
}
