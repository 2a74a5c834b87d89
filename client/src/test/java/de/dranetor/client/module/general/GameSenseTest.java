/*
 * Drives the gamesense module through the console. Its start button opens the trainer screen,
 * RETURN begins a session, and number-key answers are fed until the shared GameSense.PROGRESS text
 * shows an answered situation. The reset button in finally clears what the run counted.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.menu.GameSenseScreen;
import de.dranetor.client.setting.ButtonSetting;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Gamesense-Trainer: a session of situations answered with the number keys; each answer counts in its category. */
class GameSenseTest {
    @Test
    void anAnsweredSituationCountsInItsCategory() throws InterruptedException {
        Minecraft mc = TestGame.get();
        Module m = Console.module("gamesense");
        try {
            ((ButtonSetting) (Object) Console.setting(m, "start")).press();
            Console.run("tick");
            assertTrue(mc.field_71462_r instanceof GameSenseScreen, String.valueOf(mc.field_71462_r));
            Console.run("key RETURN");
            // a situation told as chat lines can be answered once the lines have played
            long until = System.currentTimeMillis() + 20_000;
            // Polls every 200 ms for at most 20 s, rendering and pressing 1 each round, because an
            // answer only counts after the chat lines have played and PROGRESS stays empty until
            // then.
            while (GameSense.PROGRESS.get().isEmpty() && System.currentTimeMillis() < until) {
                Console.run("render", "key 1");
                Thread.sleep(200);
            }
            // The progress text is given as the message, so a failure shows what was counted
            // instead.
            assertTrue(GameSense.PROGRESS.get().contains("/1"), GameSense.PROGRESS.get());
        } finally {
            ((ButtonSetting) (Object) Console.setting(m, "reset")).press();
            mc.func_147108_a(null);
        }
    }
}
