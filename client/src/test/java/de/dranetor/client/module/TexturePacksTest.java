/*
 * Tests pack files and the texture-pack module's button. Save writes bytes to the pack folder
 * under a cleaned file name and rejects content that is not a zip. SetActive adds the pack to the
 * game's resource pack list, and delete removes both the file and the list entry. Pressing the
 * module's open button shows PackBrowserScreen.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.gui.PackBrowserScreen;
import de.dranetor.client.setting.ButtonSetting;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class TexturePacksTest {
    /**
     * Used as the bytes of a pack that save accepts; the HTML bytes in the first check are the
     * kind of content it rejects.
     */
    private static final byte[] ZIP = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @Test
    void savesActivatesAndDeletesPacksInThePackFolder() throws Exception {
        Minecraft mc = TestGame.get();
        // Content that does not look like a zip throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> TexturePacks.save("<html>".getBytes(), "page"));
        String name = TexturePacks.save(ZIP, "Faithful: 32x");
        // The colon in the title becomes an underscore, and .zip is appended.
        assertEquals("Faithful_ 32x.zip", name);
        assertTrue(TexturePacks.installed().contains(name));
        TexturePacks.setActive(name, true);
        try {
            assertTrue(TexturePacks.isActive(name));
            // Activation puts the pack at the front of the game options' pack list.
            assertEquals(name, mc.field_71474_y.field_151453_l.get(0));
        } finally {
            // Delete runs in finally so a failed check does not leave the file behind; as the
            // checks below show, it also deactivates the pack.
            TexturePacks.delete(name);
        }
        assertFalse(TexturePacks.isActive(name));
        assertFalse(new File(TexturePacks.dir(), name).exists());
        assertFalse(mc.field_71474_y.field_151453_l.contains(name));
    }

    @Test
    void theBrowserButtonOpensThePackBrowser() {
        Minecraft mc = TestGame.get();
        ((ButtonSetting) (Object) Console.setting(Console.module("texturepacks"), "open")).press();
        // The check comes after one tick, and the screen is cleared again in finally.
        Console.run("tick");
        try {
            assertTrue(mc.field_71462_r instanceof PackBrowserScreen, String.valueOf(mc.field_71462_r));
        } finally {
            mc.func_147108_a(null);
        }
    }
}
