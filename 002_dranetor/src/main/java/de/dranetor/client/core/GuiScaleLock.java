/*
 * Forces a fixed GUI scale while certain client screens are open and puts the player's own value
 * back once another screen opens. onOpen handles every screen change. On entering a locked screen
 * it saves field_74335_Z in userScale and in a file, then overwrites it with target(). On leaving
 * it writes the value back and deletes the file. restoreAfterCrash applies a leftover file, which
 * recovers a value saved while the game ended inside a locked screen.
 */
package de.dranetor.client.core;

import de.dranetor.client.gui.HudEditorScreen;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.module.ClientModule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Setzt in eigenen Menüs eine feste GUI-Skalierung und stellt beim Verlassen die Einstellung des
 * Nutzers wieder her. Der ursprüngliche Wert wird in einer Datei gesichert, damit er auch nach
 * einem Absturz zurückgesetzt werden kann.
 */
public final class GuiScaleLock {

    /**
     * -1 means no value is held. Only the first locked screen in a row stores a value, so later
     * locked screens don't replace it with the forced one.
     */
    private static int userScale = -1;

    public static void restoreAfterCrash() {
        File f = file();
        if (!f.isFile()) {
            return;
        }
        try {
            // Unparsable content lands in the catch and is only logged. The file is still deleted
            // below, so a broken file is tried just once.
            int s = Integer.parseInt(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8).trim());
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71474_y.field_74335_Z != s) {
                mc.field_71474_y.field_74335_Z = s;
                mc.field_71474_y.func_74303_b();
            }
        } catch (Exception e) {
            BwLog.LOG.warn("GUI-Größe nicht wiederhergestellt: " + e);
        }
        f.delete();
    }

    private static File file() {
        return new File(ClientConfig.dir(), "gui-skalierung.txt");
    }

    /** Soll für dieses Menü die feste GUI-Größe gelten? */
    private static boolean locked(GuiScreen s) {
        if (s == null) {
            return false;
        }
        String n = s.getClass().getName();
        // The vanilla main menu, or a subclass outside de.dranetor., is locked only while
        // CUSTOM_MAIN is on.
        if (s instanceof GuiMainMenu && !n.startsWith("de.dranetor.")) {
            return ClientModule.CUSTOM_MAIN.on();
        }
        return n.startsWith("de.dranetor.client.") && !(s instanceof HudEditorScreen)
                && !(s instanceof ModMenu);
    }

    /**
     * Integer division picks the largest whole factor both dimensions allow, with a minimum of 1.
     * 1920 and 1080 give 2. 2560 and 1080 give min(2, 2) = 2. 800 and 600 give 0, which is raised
     * to 1.
     */
    public static int target(Minecraft mc) {
        return Math.max(1, Math.min(mc.field_71443_c / 960, mc.field_71440_d / 540));
    }

    /**
     * Lowest priority lets other handlers run first, so the canceled flag and e.gui seen here are
     * their final values.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onOpen(GuiOpenEvent e) {
        if (e.isCanceled()) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        try {
            if (locked(e.gui)) {
                if (userScale < 0) {
                    userScale = mc.field_71474_y.field_74335_Z;
                    // The file is written before the scale changes. If writing throws, the catch
                    // skips the change, while userScale already holds the value for the later
                    // restore.
                    Files.write(file().toPath(),
                            String.valueOf(userScale).getBytes(StandardCharsets.UTF_8));
                }
                mc.field_71474_y.field_74335_Z = target(mc);
            } else if (userScale >= 0) {
                // Clearing the sentinel and deleting the file leaves restoreAfterCrash nothing to
                // do after a normal exit from the locked screens.
                mc.field_71474_y.field_74335_Z = userScale;
                userScale = -1;
                mc.field_71474_y.func_74303_b();
                file().delete();
            }
        } catch (Exception ex) {
            BwLog.LOG.warn("GUI-Größe: " + ex);
        }
    }
}
