package de.dranetor.client.core;

import de.dranetor.client.gui.ActionPaletteScreen;
import de.dranetor.client.gui.BindingsScreen;
import de.dranetor.client.gui.ClickGui;
import de.dranetor.client.gui.menu.ModMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.input.Keyboard;

/**
 * Tastenkürzel für Arbeitsabläufe: Strg-K öffnet die Aktionspalette, im Spiel direkt, in offenen Menüs
 * über dem aktuellen Bildschirm.
 *
 * <p>Die Tastenübersicht öffnet über eine eigene, belegbare Taste.
 */
public final class WorkflowShortcuts {

    public static final KeyBinding OVERVIEW =
            new KeyBinding("Tastenübersicht", Keyboard.KEY_F7, "Ascend");

    /** Strg-K. */
    public static boolean paletteChord(int key) {
        // This matches K only while the control modifier is held.
        return key == Keyboard.KEY_K && GuiScreen.func_146271_m();
    }

    /**
     * Tastendruck im Spiel: öffnet Aktionspalette oder Tastenübersicht und meldet, ob die Taste verbraucht wurde.
     */
    public static boolean handleGame(Minecraft mc, int key) {
        if (paletteChord(key)) {
            // The parent is null because no screen was open in game.
            mc.func_147108_a(new ActionPaletteScreen(null));
            return true;
        }
        // Eine nicht belegte Übersichtstaste (0) öffnet nichts.
        if (key != Keyboard.KEY_NONE && key == OVERVIEW.func_151463_i()) {
            mc.func_147108_a(new BindingsScreen(null));
            return true;
        }
        return false;
    }

    /** Strg-K in offenen Menüs; Texteingaben, die Palette selbst und die eigenen Menüs bleiben ausgenommen. */
    @SubscribeEvent
    public void menuKey(GuiScreenEvent.KeyboardInputEvent.Pre event) {
        // Only key presses count, not releases, so one chord opens the palette once.
        if (!Keyboard.getEventKeyState() || !paletteChord(Keyboard.getEventKey())) return;
        GuiScreen gui = event.gui;
        // In these screens Ctrl-K is left alone: text entry keeps the key, the palette would open
        // over itself, and the mod's own menus are excluded.
        if (gui instanceof GuiChat || gui instanceof net.minecraft.client.gui.inventory.GuiEditSign
                || gui instanceof net.minecraft.client.gui.GuiScreenBook
                || gui instanceof ActionPaletteScreen || gui instanceof ModMenu
                || gui instanceof ClickGui) return;
        // The open screen becomes the parent. Cancelling stops that screen from also handling the
        // K press.
        Minecraft.func_71410_x().func_147108_a(new ActionPaletteScreen(gui));
        event.setCanceled(true);
    }

}
