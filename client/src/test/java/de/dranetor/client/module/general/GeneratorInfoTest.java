/*
 * Checks that GeneratorInfo works out the round's elapsed time from the next-event countdown in
 * the sidebar and from it prints the diamond and emerald generator tiers with their next upgrades.
 * ConsoleRun.sidebar sets the scoreboard lines, separated by |, and the HUD is read after each
 * change.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.TextHud;

import java.util.List;

import org.junit.jupiter.api.Test;

class GeneratorInfoTest {
    @Test
    void tiersAndUpgradesFollowTheSidebarsCountdown() {
        TestGame.get();
        Lang.force(false);
        GeneratorInfo module = (GeneratorInfo) ModuleManager.byId("geninfo");
        TextHud hud = (TextHud) module.hudElements().get(0);
        module.setEnabled(true);
        try {
            // Outside a round the clock is unknown.
            assertEquals(List.of(), hud.lines(false));
            // The next event is emerald II in 3:40, so the round runs for 500 s.
            ConsoleRun.sidebar("§lBED WARS|Emerald II in §a3:40|§cR §fRed: §a✓ §7YOU");
            List<String> lines = hud.lines(false);
            // Diamond comes first and emerald second.
            assertTrue(lines.get(0).startsWith("§bDiamant II "), lines.get(0));
            // The sidebar only names emerald II, so the 9:40 to diamond III is worked out from the
            // 500 s elapsed alone.
            assertTrue(lines.get(0).endsWith("III in 9:40"), lines.get(0));
            assertTrue(lines.get(1).startsWith("§2Smaragd I "), lines.get(1));
            assertTrue(lines.get(1).endsWith("II in 3:40"), lines.get(1));
            // Past both upgrades no countdown is left for the emeralds.
            ConsoleRun.sidebar("§lBED WARS|Bed Gone in 5:00");
            assertTrue(!hud.lines(false).get(1).contains(" in "), hud.lines(false).get(1));
        } finally {
            // An empty string clears the sidebar, so later tests start outside a round.
            ConsoleRun.sidebar("");
            module.setEnabled(false);
            Lang.force(null);
        }
    }
}
