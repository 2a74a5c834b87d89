/*
 * Pressing F2 makes the game write a screenshot and name it in chat. The helper then adds a chat
 * line with actions, and its editor command opens the editor screen for that file. The finally
 * block closes the screen, deletes every PNG in the folder and switches the module off.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.gui.ScreenshotEditorScreen;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class ScreenshotHelperTest {
    @Test
    void afterF2TheChatOffersTheNewScreenshotAndEditOpensIt() throws Exception {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        ModuleManager.byId("screenshothelper").setEnabled(true);
        File folder = new File(mc.field_71412_D, "screenshots");
        try {
            // F2: the game writes the picture (blank in the window's size) and names it in the chat, the helper finds it.
            List<String> shown = ConsoleRun.run("key F2", "tick 10");
            // Exactly one PNG is expected, which holds only if the folder starts empty; the
            // finally block deletes them all again.
            File[] shots = folder.listFiles((dir, name) -> name.endsWith(".png"));
            assertEquals(1, shots.length);
            BufferedImage picture = ImageIO.read(shots[0]);
            // The picture must have the window's width and height.
            assertEquals(List.of(mc.field_71443_c, mc.field_71440_d), List.of(picture.getWidth(), picture.getHeight()));
            // The game's own message appears as its translation key, followed by the helper's
            // action line.
            assertEquals(List.of("screenshot.success", "§8» §7Screenshot: §b[Bearbeiten] §a[Kopieren] §b[Öffnen] §e[Ordner] §d[Discord]"), shown);
            // The file name alone is enough for the edit command to find the picture.
            ConsoleRun.run("/client shotedit " + shots[0].getName(), "tick");
            assertTrue(mc.field_71462_r instanceof ScreenshotEditorScreen);
        } finally {
            // Closes the editor so later tests start without a screen.
            mc.func_147108_a(null);
            for (File shot : folder.listFiles((dir, name) -> name.endsWith(".png"))) shot.delete();
            ModuleManager.byId("screenshothelper").setEnabled(false);
            Lang.force(null);
        }
    }
}
