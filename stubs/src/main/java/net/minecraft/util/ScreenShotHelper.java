// Stand-in for Minecraft 1.8.9's net.minecraft.util.ScreenShotHelper: takes a screenshot of the window into the game folder's
// screenshots/. There is no renderer, so the picture is blank, in the window's size.
package net.minecraft.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import net.minecraft.client.shader.Framebuffer;
import net.minecraft.event.ClickEvent;
import org.apache.logging.log4j.LogManager;

public class ScreenShotHelper {
    public static IChatComponent func_148260_a(File gameDirectory, int width, int height, Framebuffer buffer) {
        return func_148259_a(gameDirectory, null, width, height, buffer);
    }

    /** Saves the window's picture under the name (null: the date and time); the chat message names the file, a click opens it. */
    public static IChatComponent func_148259_a(File gameDirectory, String name, int width, int height, Framebuffer buffer) {
        try {
            File folder = new File(gameDirectory, "screenshots");
            folder.mkdir();
            // The framebuffer argument is never read. Minecraft copies the pixels from it when
            // framebuffers are enabled, and takes the width and height from it as well.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            File file = name == null ? func_74290_a(folder) : new File(folder, name);
            ImageIO.write(image, "png", file);
            IChatComponent link = new ChatComponentText(file.getName());
            link.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.OPEN_FILE, file.getAbsolutePath()));
            link.func_150256_b().func_150228_d(true);
            return new ChatComponentTranslation("screenshot.success", link);
        } catch (Exception e) {
            LogManager.getLogger().warn("Couldn't save screenshot", e);
            return new ChatComponentTranslation("screenshot.failure", e.getMessage());
        }
    }

    /** A file named by the date and time that does not exist yet (_2, _3, ... after the time when it does). */
    private static File func_74290_a(File folder) {
        String time = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        for (int i = 1; ; i++) {
            File file = new File(folder, time + (i == 1 ? "" : "_" + i) + ".png");
            if (!file.exists()) return file;
        }
    }
}
