/*
 * Checks player notes from start to end. /notiz with a name and text saves the note to notes.json
 * and confirms it. Joining a game whose tab list holds that player shows the note once, and /notiz
 * with only the name deletes it. Names are matched without regard to case, and the language is
 * forced to the German texts during the test.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlayerNotesTest {
    @Test
    void noteIsSavedAndShownWhenThePlayerIsInTheGame() throws Exception {
        TestGame.get();
        Lang.force(false);
        ModuleManager.byId("playernotes").setEnabled(true);
        try {
            assertEquals(List.of("§8» §e✎ §7Notiz gespeichert für §fAlex"), ConsoleRun.run("/notiz Alex rusht immer links"));
            assertTrue(Files.readString(ClientConfig.dataFile("notes.json").toPath()).contains("\"Alex\":\"rusht immer links\""));
            // Alex is in the next game's tab list: the note shows once.
            List<String> shown = ConsoleRun.run("join localhost alex Steve", "tick 80");
            assertEquals(List.of("§8» §e✎ alex§7: §frusht immer links"), shown);
            // A name with no text deletes the note. ALEX in capitals still finds it, and note()
            // afterwards returns null for alex.
            assertEquals(List.of("§8» §7Notiz gelöscht: ALEX"), ConsoleRun.run("/notiz ALEX"));
            assertEquals(null, PlayerNotes.note("alex"));
        } finally {
            ModuleManager.byId("playernotes").setEnabled(false);
            Lang.force(null);
        }
    }
}
