/*
 * Covers the client's key handling through Console's simulated presses on the shared TestGame. A
 * module bound to a key toggles on each press, and a toast names it. A key Zoom holds does not
 * toggle the module. Every client binding appears in the game's controls array under Ascend. F7
 * opens BindingsScreen, and Ctrl+K opens ActionPaletteScreen. Each test restores what it changes
 * in finally, because later tests share the same game.
 */
package de.dranetor.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.gui.ActionPaletteScreen;
import de.dranetor.client.gui.BindingsScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.CoachModule;
import de.dranetor.client.module.HudProfiles;
import de.dranetor.client.module.general.Freelook;
import de.dranetor.client.module.general.Zoom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.settings.KeyBinding;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

class KeybindsTest {
    @Test
    void aModulesKeySwitchesItWithANoticeButHoldKeysAreLeftAlone() {
        Module clock = Console.module("clock");
        String font = ClientModule.FONT_HUD.get();
        // The HUD font is pinned to Minecraft for this test and restored from font afterwards.
        ClientModule.FONT_HUD.set("Minecraft");
        try {
            clock.keybind().set(Keyboard.KEY_F8);
            Console.run("key F8");
            assertTrue(clock.isEnabled());
            // the notice: the client's toast shows the module and its new state
            HudElement toast = Console.module("client").hudElements().stream().filter(e -> e instanceof ToastHud).findFirst().get();
            assertTrue(toast.shouldRender());
            List<String> drawn = new ArrayList<>();
            Consumer<String> printer = FontRenderer.printer;
            FontRenderer.printer = drawn::add;
            // Render.hud is on only around this one render call, and it is reset even if rendering
            // throws.
            Render.hud = true;
            try {
                toast.render(0, 0, false);
            } finally {
                Render.hud = false;
                FontRenderer.printer = printer;
            }
            // Either the German or the English module name is accepted, so the check holds in both
            // languages.
            assertTrue(drawn.stream().anyMatch(s -> s.endsWith(": Uhrzeit") || s.endsWith(": Clock")), drawn.toString());
            Console.run("key F8");
            assertFalse(clock.isEnabled());
            // C is the zoom key, held to zoom: it switches nothing
            clock.keybind().set(Keyboard.KEY_C);
            Console.run("key C");
            assertFalse(clock.isEnabled());
        } finally {
            // 0 clears the binding again, so later key presses don't toggle clock.
            clock.keybind().set(0);
            clock.setEnabled(false);
            ClientModule.FONT_HUD.set(font);
        }
    }

    @Test
    void theClientsBindingsAreInTheGamesControls() {
        List<KeyBinding> controls = Arrays.asList(TestGame.get().field_71474_y.field_74324_K);
        // the menu, the profile and hub keys, F7 from pre-init and the 28 of the modules registered in init
        assertEquals(31, controls.stream().filter(k -> "Ascend".equals(k.func_151466_e())).distinct().count());
        // The failure message is the binding's func_151464_g, so a missing key is named in the
        // report.
        for (KeyBinding k : List.of(MenuOpener.MENU_KEY, MenuOpener.PROFILE_KEY, MenuOpener.HUB_KEY, WorkflowShortcuts.OVERVIEW,
                Zoom.KEY, Freelook.KEY, HudProfiles.FOCUS_KEY, HudProfiles.RECORDING_KEY, CoachModule.OPEN_KEY))
            assertTrue(controls.contains(k), k.func_151464_g());
    }

    @Test
    void f7OpensTheKeyOverviewAndCtrlKTheActionPalette() {
        Minecraft mc = TestGame.get();
        try {
            Console.run("key F7");
            assertTrue(mc.field_71462_r instanceof BindingsScreen, String.valueOf(mc.field_71462_r));
            mc.func_147108_a(null);
            // Left Control is held down before K and released after it, giving the Ctrl+K chord. K
            // alone opens CoachScreen, as MenuOpenerTest shows.
            Keyboard.addEvent(Keyboard.KEY_LCONTROL, (char) 0, true);
            Console.run("key K");
            Keyboard.addEvent(Keyboard.KEY_LCONTROL, (char) 0, false);
            assertTrue(mc.field_71462_r instanceof ActionPaletteScreen, String.valueOf(mc.field_71462_r));
        } finally {
            mc.func_147108_a(null);
            Console.run("tick");
        }
    }
}
