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
        File shot = new File(mc.field_71412_D, "screenshots/2026-01-02_10.00.00.png");
        try {
            // F2: the game writes the picture (the stand-in has no renderer, so the test writes it), the helper finds it.
            shot.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", shot);
            List<String> shown = ConsoleRun.run("key F2", "tick 10");
            assertEquals(List.of("§8» §7Screenshot: §b[Bearbeiten] §a[Kopieren] §b[Öffnen] §e[Ordner] §d[Discord]"), shown);
            ConsoleRun.run("/client shotedit " + shot.getName(), "tick");
            assertTrue(mc.field_71462_r instanceof ScreenshotEditorScreen);
        } finally {
            mc.func_147108_a(null);
            shot.delete();
            ModuleManager.byId("screenshothelper").setEnabled(false);
            Lang.force(null);
        }
    }
}
