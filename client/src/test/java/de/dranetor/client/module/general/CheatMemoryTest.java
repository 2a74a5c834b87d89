/*
 * Checks that a player who leaves the tab list just as the server sends its removal notice is
 * recorded as banned, and that the record is announced again when the same name shows up in a
 * later game. The setup forces the language so the German texts below match, enables the module
 * and sets its OWN flag. The finally block undoes all three, so other tests run with the defaults.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class CheatMemoryTest {
    @Test
    void aPlayerRemovedFromTheGameIsRememberedAsBannedAndNamedNextTime() throws Exception {
        TestGame.get();
        Lang.force(false);
        ModuleManager.byId("cheatmemory").setEnabled(true);
        CheatMemory.OWN.set(true);
        try {
            ConsoleRun.run("join localhost");
            ConsoleRun.tab("Hacker", "Steve");
            ConsoleRun.run("tick 5");
            Thread.sleep(600);
            // Hacker vanishes from the game with the server's notice, without leaving himself.
            ConsoleRun.untab("Hacker");
            ConsoleRun.run("receive A player has been removed from your game.", "tick 5");
            // Real time has to pass after the removal before the next tick. The list must hold
            // exactly one [BAN] line, so a repeated announcement would also fail the check.
            Thread.sleep(2100);
            assertEquals(List.of("§8» §4§l[BAN] §hHacker §7wurde gebannt – gemerkt"),
                    ConsoleRun.run("tick").stream().filter(line -> line.contains("[BAN]")).toList());
            // Joining again starts a new game with only Hacker in the tab list. The forty ticks
            // leave room for the remembered-ban notice, which must appear exactly once.
            ConsoleRun.run("join localhost");
            ConsoleRun.tab("Hacker");
            assertEquals(List.of("§8» §4§l[BAN] §hHacker §7wurde schon mal aus deiner Runde gebannt"),
                    ConsoleRun.run("tick 40").stream().filter(line -> line.contains("[BAN]")).toList());
        } finally {
            CheatMemory.OWN.set(false);
            ModuleManager.byId("cheatmemory").setEnabled(false);
            Lang.force(null);
        }
    }
}
