/*
 * A Forge input handler that turns key presses and mouse button presses into module toggles. Both
 * paths act only in game with no screen open. Each first offers the code to
 * WorkflowShortcuts.handleGame and calls toggle only if that does not consume it. Mouse buttons
 * are mapped into the same key-code space via KeySetting.mouseCode, so modules can be bound to
 * either.
 */
package de.dranetor.client.core;

import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.KeySetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class Keybinds {
    @SubscribeEvent
    public void onKey(InputEvent.KeyInputEvent event) {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            // Only key-down events count; releases and any presses while a GUI is open are
            // ignored.
            if (mc.field_71462_r != null || !Keyboard.getEventKeyState()) {
                return;
            }
            int key = Keyboard.getEventKey();
            // A key code of 0 or less is ignored, as is any key that WorkflowShortcuts already
            // handled.
            if (key <= 0 || WorkflowShortcuts.handleGame(mc, key)) {
                return;
            }
            toggle(mc, key);
        } catch (Throwable t) {
            BwLog.LOG.error("Fehler beim Tastenkürzel", t);
        }
    }

    @SubscribeEvent
    public void onMouse(InputEvent.MouseInputEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        int button = Mouse.getEventButton();
        // LWJGL reports button -1 for move and wheel events; these are skipped along with button
        // releases.
        if (mc.field_71462_r != null || !mc.field_71415_G || button < 0
                || !Mouse.getEventButtonState()) {
            return;
        }
        int key = KeySetting.mouseCode(button);
        if (!WorkflowShortcuts.handleGame(mc, key)) {
            toggle(mc, key);
        }
    }

    /**
     * Keys bound to an Ascend hold binding are skipped. Otherwise every module bound to the key is
     * flipped and a toast is shown for each.
     */
    private static void toggle(Minecraft mc, int key) {
        // Tasten, die einer Ascend-Haltetaste gehören, schalten keine Module um.
        if (holdKey(mc, key)) {
            return;
        }
        // Several modules may share one key; all of them toggle, and the config is saved only once
        // afterwards.
        boolean changed = false;
        for (Module m : ModuleManager.all()) {
            if (m.keybind() != null && m.keybind().key() == key) {
                m.toggle();
                ToastHud.show(m.name, m.isEnabled());
                changed = true;
            }
        }
        if (changed) ClientConfig.save();
    }

    /**
     * Prüft, ob die Taste einer Ascend-Tastenbelegung „(halten)" zugeordnet ist.
     */
    static boolean holdKey(Minecraft mc, int key) {
        // Returns true at the first binding that passes all three checks; with no matching binding
        // it returns false.
        for (KeyBinding k : mc.field_71474_y.field_74324_K) {
            if (k.func_151463_i() == key && "Ascend".equals(k.func_151466_e())
                    && k.func_151464_g().endsWith("(halten)")) {
                return true;
            }
        }
        return false;
    }
}
