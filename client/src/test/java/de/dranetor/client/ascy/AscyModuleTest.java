/*
 * Tests that the ascy module's window button opens AscyScreen and that holding the left mouse
 * button on the companion there adds a reward line to chat; both tests close the screen
 * afterwards.
 */
package de.dranetor.client.ascy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.setting.ButtonSetting;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Ascy: the companion's window opens from the module's page; held there with the mouse, he is petted. */
class AscyModuleTest {
    @Test
    void theWindowOpensFromTheModulesPage() {
        Minecraft mc = TestGame.get();
        AscyModule m = Console.module("ascy");
        try {
            ((ButtonSetting) (Object) Console.setting(m, "window")).press();
            // The screen is checked right after the press, with no tick in between, so the button
            // has to open it at once.
            assertTrue(mc.field_71462_r instanceof AscyScreen, String.valueOf(mc.field_71462_r));
        } finally {
            mc.func_147108_a(null);
        }
    }

    @Test
    void heldInTheWindowAscyIsPettedAndTheFirstTimeRewardsPurr() {
        Minecraft mc = TestGame.get();
        // Lang.force(true) fixes the client's language so the expected reward text stays the same;
        // passing null in finally lifts that again.
        Lang.force(true);
        try {
            ((ButtonSetting) (Object) Console.setting(Console.module("ascy"), "window")).press();
            // The pointer onto Ascy (a click there), then the left button held there for a second.
            List<String> chat = Console.chat("drag 207 206 207 206", "hold BUTTON0 20");
            assertTrue(chat.stream().anyMatch(line -> line.contains("[Reward] Purr")), chat.toString());
        } finally {
            Lang.force(null);
            mc.func_147108_a(null);
        }
    }
}
