/*
 * Checks the lock that holds field_74335_Z at GuiScaleLock.target while a client screen is open.
 * Opening HubScreen swaps in the target and writes the user's value to gui-skalierung.txt.
 * Switching to the game's GuiChat puts the value back and deletes the file. restoreAfterCrash
 * reads a leftover file on its own, as the next start would.
 */
package de.dranetor.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import de.dranetor.client.TestGame;
import de.dranetor.client.gui.HubScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import org.junit.jupiter.api.Test;

class GuiScaleLockTest {
    @Test
    void ownMenusUseTheFixedScaleAndTheUsersScaleComesBackEvenAfterACrash() throws Exception {
        Minecraft mc = TestGame.get();
        File saved = new File(ClientConfig.dir(), "gui-skalierung.txt");
        // Kept so the finally block can put back whatever value the test run started with.
        int user = mc.field_71474_y.field_74335_Z;
        mc.field_71474_y.field_74335_Z = 3;
        try {
            mc.func_147108_a(new HubScreen(null));
            assertEquals(GuiScaleLock.target(mc), mc.field_71474_y.field_74335_Z);
            // The file holds the user's value as plain text, here 3, not the target.
            assertEquals("3", Files.readString(saved.toPath()));
            mc.func_147108_a(new GuiChat());
            assertEquals(3, mc.field_71474_y.field_74335_Z);
            assertFalse(saved.exists());
            // a crash while an own menu was open leaves the file behind: the next start puts the scale back
            Files.writeString(saved.toPath(), "2");
            GuiScaleLock.restoreAfterCrash();
            assertEquals(2, mc.field_71474_y.field_74335_Z);
            assertFalse(saved.exists());
        } finally {
            mc.func_147108_a(null);
            mc.field_71474_y.field_74335_Z = user;
        }
    }
}
