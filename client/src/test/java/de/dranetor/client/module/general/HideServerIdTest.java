/*
 * Checks that HideServerId replaces the server name with BWC in received chat and in the sidebar's
 * scoreboard team, leaving other text alone.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class HideServerIdTest {
    @Test
    void replacesTheServerNumberInSidebarAndChat() {
        Minecraft mc = TestGame.get();
        ModuleManager.byId("hideserverid").setEnabled(true);
        try {
            assertEquals(List.of("Sending you to BWC!"), ConsoleRun.run("receive Sending you to mini123A!"));
            // Only the sending-you message is rewritten; the same name in other chat stays.
            assertEquals(List.of("Hello mini123A"), ConsoleRun.run("receive Hello mini123A"));
            // Colour codes around the name survive, so the match works inside formatted text.
            assertEquals(List.of("§7Sending you to §aBWC!"), ConsoleRun.run("receive §7Sending you to §amini123A!"));
            // The sidebar's server line keeps its text in a scoreboard team; the next tick rewrites it.
            var board = mc.field_71441_e.func_96441_U();
            var team = board.func_96527_f("line");
            team.func_96666_b("§701/02/26 ");
            // The team holds two text parts; after the tick only the one with the server name
            // changes, keeping its colour code, while the other keeps its text.
            team.func_96662_c("§8m45C");
            ConsoleRun.run("tick");
            assertEquals("§8BWC", team.func_96663_f());
            assertEquals("§701/02/26 ", team.func_96668_e());
            // The team is removed again so the scoreboard is as before.
            board.func_96511_d(team);
        } finally {
            ModuleManager.byId("hideserverid").setEnabled(false);
        }
    }
}
