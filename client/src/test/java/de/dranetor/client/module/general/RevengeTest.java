/*
 * Tracks the player who last killed you and shows that name on the Revenge HUD. A kill of Steve by
 * someone else leaves the mark in place. Your own kill of Steve adds a chat notice before the
 * original line, plays the level-up sound and empties the HUD.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.TextHud;

import java.util.List;

import org.junit.jupiter.api.Test;

class RevengeTest {
    @Test
    void marksTheLastKillerUntilYouGetHim() {
        TestGame.get();
        // Forcing the language off gives the German texts the assertions expect.
        Lang.force(false);
        Revenge revenge = (Revenge) ModuleManager.byId("revenge");
        TextHud hud = (TextHud) revenge.hudElements().get(0);
        revenge.setEnabled(true);
        try {
            // "Player" is the local player's name, so this death makes Steve the mark.
            ConsoleRun.run("receive Player was knocked into the void by Steve.");
            assertEquals(List.of("§c☠ Rache: §fSteve"), hud.lines(false));
            // Someone else's kill of Steve is not your revenge.
            ConsoleRun.run("receive Steve was killed by Alex.");
            assertEquals(List.of("§c☠ Rache: §fSteve"), hud.lines(false));
            // ConsoleRun.sounds collects the sound ids played while the lambda runs, and the chat
            // assertion runs inside it.
            List<String> played = ConsoleRun.sounds(() -> assertEquals(List.of("§8» §a☠ Rache genommen an §fSteve§a!", "Steve was shot by Player. FINAL KILL!"),
                    ConsoleRun.run("receive Steve was shot by Player. FINAL KILL!")));
            assertEquals(List.of("random.levelup"), played);
            // Once revenge is taken, nothing is left to show.
            assertFalse(hud.shouldRender());
        } finally {
            revenge.setEnabled(false);
            Lang.force(null);
        }
    }
}
