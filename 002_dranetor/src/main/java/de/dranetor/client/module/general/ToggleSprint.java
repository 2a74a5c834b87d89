/*
 * Turns the sprint key, and optionally the sneak key, into a press-to-toggle switch, or holds
 * sprint permanently in the first mode. At the end of each client tick it reads the physical keys
 * through LWJGL, flips a toggle on each fresh press, and writes the combined state back into the
 * key bindings. onDisable hands the bindings back to the physical keys. A HUD entry shows the
 * current state through statusLines().
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * Sprint (und optional Schleichen) per Tastendruck umschalten statt
 * gedrückt halten. Setzt den Zustand der Tasten jeden Tick über
 * KeyBinding.
 */
public final class ToggleSprint extends Module {
    /**
     * Hidden setting that stores the module's enabled state through bindEnabled().
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final ModeSetting MODE = new ModeSetting("mode", "Sprint",
            new String[] {"Immer an", "Umschalten mit Taste"}, "Immer an");
    static final BoolSetting SNEAK = new BoolSetting("sneak", "Toggle Sneak", false);
    static final BoolSetting STATUS = new BoolSetting("status", "Status anzeigen", false);

    /**
     * Starts true, so in toggle mode sprint is on until the first press.
     */
    private boolean sprintToggled = true;
    private boolean sneakToggled;
    /**
     * Key state from the previous tick, used to react only to the press edge and not to holding.
     */
    private boolean sprintWasDown, sneakWasDown;

    public ToggleSprint() {
        super("togglesprint", "Toggle Sprint",
                "Sprinten ohne Taste halten (optional auch Schleichen)", Category.ALLGEMEIN);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(MODE.desc("Immer an: automatisch sprinten beim Vorwärtslaufen",
                "Umschalten: Sprint-Taste drücken = an/aus"));
        add(SNEAK.desc("Schleich-Taste einmal drücken = Schleichen an/aus"));
        add(STATUS.desc("Kleine Anzeige '[Sprint]' / '[Schleichen]'"));
        // The entry shows only while both the module and the status setting are on; statusLines
        // supplies the live text.
        addHud(new de.dranetor.client.core.TextHud("togglesprint", "Toggle-Sprint-Status",
                0.03f, 0.95f, this::statusLines,
                () -> java.util.Collections.singletonList("\u00a77[\u00a7fSprint \u00a78(umgeschaltet)\u00a77]"),
                () -> ON.on() && STATUS.on(), () -> -1, () -> true, () -> false));
        SafeEvents.register(this);
    }

    private List<String> statusLines() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return java.util.Collections.emptyList();
        // A toggled sneak takes precedence over the sprint line.
        if (SNEAK.on() && sneakToggled) {
            return java.util.Collections.singletonList("\u00a77[\u00a7fSchleichen \u00a78(umgeschaltet)\u00a77]");
        }
        // The sprint line is marked as toggled only in the second mode.
        if (mc.field_71439_g.func_70051_ag()) {
            return java.util.Collections.singletonList("\u00a77[\u00a7fSprint"
                    + (MODE.index() == 1 ? " \u00a78(umgeschaltet)" : "") + "\u00a77]");
        }
        return java.util.Collections.emptyList();
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        KeyBinding sprint = mc.field_71474_y.field_151444_V;
        KeyBinding sneak = mc.field_71474_y.field_74311_E;

        // Nur aktiv, solange kein Menü offen ist
        if (!ON.on() || mc.field_71462_r != null) return;

        boolean sDown = physical(sprint.func_151463_i());
        // Press edge: a key held for 5 ticks flips the toggle on the first of them only.
        if (sDown && !sprintWasDown) sprintToggled = !sprintToggled;
        sprintWasDown = sDown;
        // Die echte Taste wirkt immer zusätzlich
        boolean sprintOn = (MODE.index() == 0) || sprintToggled;
        // Mode index 0 forces sprint every tick and index 1 follows the toggle; a physically held
        // key keeps the binding pressed either way.
        KeyBinding.func_74510_a(sprint.func_151463_i(), sprintOn || sDown);

        // Sneak uses the same edge detection, and its state is only read and written while the
        // sneak setting is on.
        if (SNEAK.on()) {
            boolean nDown = physical(sneak.func_151463_i());
            if (nDown && !sneakWasDown) sneakToggled = !sneakToggled;
            sneakWasDown = nDown;
            KeyBinding.func_74510_a(sneak.func_151463_i(), sneakToggled || nDown);
        }
    }

    private static boolean physical(int code) {
        // Codes outside 1..255 count as not pressed, so they are never passed to
        // Keyboard.isKeyDown.
        return code > 0 && code < 256 && Keyboard.isKeyDown(code);
    }

    @Override
    protected void onDisable() {
        // Kontrolle an das Spiel zurückgeben; gehaltene Taste bleibt gedrückt
        Minecraft mc = Minecraft.func_71410_x();
        // Each binding is reset to its physical state so no forced press stays behind;
        // sprintToggled is kept, while sneakToggled is cleared below.
        KeyBinding.func_74510_a(mc.field_71474_y.field_151444_V.func_151463_i(),
                physical(mc.field_71474_y.field_151444_V.func_151463_i()));
        KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(),
                physical(mc.field_71474_y.field_74311_E.func_151463_i()));
        sneakToggled = false;
    }
}
