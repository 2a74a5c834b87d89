/*
 * Swaps a game setting between the player's value and the SENS slider value while the module is
 * on, driven each client tick by the bound key. onTick decides the wanted state from the mode.
 * set() performs the swap only on a change, remembering the previous value in saved and writing it
 * back when switching off. Turning off, whether through onDisable or an off setting seen on a
 * tick, goes through set(false), so the remembered value is put back.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Schaltet per Taste auf eine zweite Mausempfindlichkeit um und stellt danach
 * die vorherige wieder her.
 */
public final class SensSwitch extends Module {

    /**
     * Starts with code 0, which keyDown() treats as unbound.
     */
    public static final KeyBinding KEY = new KeyBinding("Empfindlichkeit wechseln", 0, "Ascend");

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting MODE = new ModeSetting("mode", "Taste",
            new String[]{"Umschalten", "Halten"}, "Umschalten");
    /**
     * set() divides this value by 200, so 100 becomes 0.5 in the game setting and 50 becomes 0.25.
     */
    static final SliderSetting SENS = new SliderSetting("sens", "Zweite Empfindlichkeit", 1, 200, 1, 50);

    /** Empfindlichkeit vor dem Umschalten; -1 = nichts gemerkt. */
    private float saved = -1f;
    /**
     * Whether the second value is applied right now; set() compares against it so repeated calls
     * with the same state do nothing.
     */
    private boolean active;

    public SensSwitch() {
        super("sensswitch", "Empfindlichkeits-Umschalter",
                "Per Taste zwischen zwei Mausempfindlichkeiten wechseln", Category.ALLGEMEIN);
    }

    @Override
    public String icon() {
        return "target";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SENS.suffix("%").desc("Wie in Minecraft: 100% = Standard", "Taste: Optionen -> Steuerung"));
        add(MODE.desc("Umschalten: einmal drücken = wechseln", "Halten: nur solange die Taste gedrückt ist"));
        SafeEvents.register(this);
    }

    /**
     * Fragt die Taste direkt ab: negative Codes sind Maustasten (Code + 100),
     * sonst Tastatur.
     */
    private boolean keyDown() {
        // For example, k = -100 checks mouse button 0 and k = -99 mouse button 1.
        int k = KEY.func_151463_i();
        if (k == 0) return false;
        return k < 0 ? Mouse.isButtonDown(k + 100) : Keyboard.isKeyDown(k);
    }

    private void set(boolean on) {
        Minecraft mc = Minecraft.func_71410_x();
        // The early return keeps saved from being overwritten with the already swapped value when
        // set(true) runs on every tick in Halten mode.
        if (on == active) return;
        active = on;
        if (on) {
            saved = mc.field_71474_y.field_74341_c;
            mc.field_71474_y.field_74341_c = (float) SENS.value() / 200f;
            GeneralModules.actionBar("§7Empfindlichkeit: §f" + Math.round(SENS.value()) + "%");
        } else if (saved >= 0f) {
            mc.field_71474_y.field_74341_c = saved;
            // Shows the restored value as a percent; for example, 0.5 displays as 100%.
            GeneralModules.actionBar("§7Empfindlichkeit: §f" + Math.round(saved * 200) + "% §8(normal)");
            saved = -1f;
        }
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs once per tick at END and only while a player exists.
        if (event.phase != TickEvent.Phase.END || mc.field_71439_g == null) return;
        if (!ON.on()) {
            set(false);
            return;
        }
        if (MODE.index() == 1) {
            // Halten: nur ohne offenen Bildschirm.
            set(mc.field_71462_r == null && keyDown());
        } else if (KEY.func_151468_f() && mc.field_71462_r == null) {
            // Umschalten: bei jedem Tastendruck, nicht während GUIs.
            set(!active);
        }
    }

    /** Beim Ausschalten die gemerkte Empfindlichkeit wiederherstellen. */
    @Override
    protected void onDisable() {
        set(false);
    }
}
