/*
 * Checks that a party invite from the server plays note.pling, puts a clickable accept row in chat
 * and shows an invite title. A player's chat message with the same words must do nothing.
 * Lang.force(false) fixes the language for the German expected texts, and Lang.force(null) lifts
 * it again in finally, next to switching the module off.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PartyInviteTest {
    @Test
    void invitePlaysSoundShowsTitleAndAcceptRow() {
        TestGame.get();
        Lang.force(false);
        ModuleManager.byId("partyinvite").setEnabled(true);
        try {
            List<String> shown = new ArrayList<>();
            // ConsoleRun.sounds returns the sounds played while the lambda runs; the lambda also
            // keeps every line the run shows, including what the render pass draws.
            assertEquals(List.of("note.pling"), ConsoleRun.sounds(() ->
                    shown.addAll(ConsoleRun.run("receive [MVP+] Steve has invited you to join their party!", "render"))));
            // The accept row comes before the invite itself.
            assertEquals("§8» §a§l[Annehmen] §7Einladung von Steve", shown.get(0));
            assertEquals("[MVP+] Steve has invited you to join their party!", shown.get(1));
            // The title is looked for anywhere among the shown lines by its ending; a failure
            // prints all of them.
            assertTrue(shown.stream().anyMatch(line -> line.endsWith("Party-Einladung von §fSteve")), String.join("\n", shown));
            // A player's chat line that only looks like an invite is no invite.
            assertEquals(List.of(), ConsoleRun.sounds(() -> ConsoleRun.run("receive Steve: has invited you to join their party!")));
        } finally {
            ModuleManager.byId("partyinvite").setEnabled(false);
            Lang.force(null);
        }
    }
}
