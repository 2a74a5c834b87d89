package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.inventory.Slot;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Mouse;

/**
 * Makes hotbar keybinds work on a mouse button while an inventory window is open.
 *
 * A hotbar keybind bound to a mouse button is forwarded here as the matching
 * hotbar swap on the slot under the cursor.
 */
public final class InventoryMouse extends Module
{
    static final BoolSetting ON =
            (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    public InventoryMouse()
    {
        super("invmouse", "Hotbar-Maustasten im Inventar",
                "Im Inventar funktionieren auch Hotbar-Tasten, die auf Maustasten (z. B. Seitentasten) liegen.",
                Category.ALLGEMEIN);
    }

    @Override
    public String icon()
    {
        return "bolt";
    }

    @Override
    public void init()
    {
        bindEnabled(ON::get, ON::set);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onMouse(GuiScreenEvent.MouseInputEvent.Pre e)
    {
        if (!ON.on() || !((Object) e.gui instanceof GuiContainer)
                || !Mouse.getEventButtonState()) return;
        int button = Mouse.getEventButton();
        // Buttons 0 and 1 return before any keybind lookup, so left and right click are never
        // remapped.
        if (button < 2) return; // 0 and 1 stay left and right click
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71442_b == null) return;

        // Keybind codes store mouse buttons as button - 100.
        int hot = -1;
        // Only the nine hotbar keybinds are checked. The first match decides the slot.
        for (int i = 0; i < 9; i++)
            if (mc.field_71474_y.field_151456_ac[i].func_151463_i() == button - 100)
            {
                hot = i;
                break;
            }
        if (hot < 0) return;

        GuiContainer gui = (GuiContainer) (Object) e.gui;
        Slot slot;
        try
        {
            // Looked up by both field names. If the lookup fails, the click is left to the screen
            // unchanged.
            slot = (Slot) ReflectionHelper
                    .findField(GuiContainer.class, "field_147006_u", "theSlot").get(gui);
        }
        catch (Exception ex)
        {
            return;
        }
        // No slot under the cursor means there is nothing to swap.
        if (slot == null) return;
        // Mode 2 with the hotbar index performs the hotbar swap on the slot under the cursor.
        mc.field_71442_b.func_78753_a(gui.field_147002_h.field_75152_c, slot.field_75222_d, hot,
                2, mc.field_71439_g);
        // Cancelled so the container screen does not also handle the button.
        e.setCanceled(true);
    }
}
