/*
 * Exercises ClientModule's static settings: the language choice behind Lang.tr, the favourites
 * list, the confirmed design reset, the one-time design migration, the active-module list drawn on
 * render, and the reload button that reads settings.json again. The settings are static and
 * outlive each test, so every test changes them and sets them back in finally.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.Setting;

import org.junit.jupiter.api.Test;

/** The client's menu and design module: language, favourites, design reset and updates, module list, reading the settings again. */
class ClientModuleTest {
    /**
     * Some buttons ask for confirmation: the first press only arms them, and a second press while
     * armed carries the action out. A button that is not armed after one press is already done, so
     * it gets no second press.
     */
    private static void press(String id) {
        ButtonSetting b = (ButtonSetting) (Object) Console.setting(Console.module("client"), id);
        b.press();
        if (b.isArmed()) b.press();
    }

    @Test
    void theLanguageSettingChoosesTheClientsTexts() {
        TestGame.get();
        ClientModule.LANGUAGE.set("Deutsch");
        try {
            // Lang.tr gives its first argument under Deutsch and its second under English.
            assertEquals("Aus", Lang.tr("Aus", "Off"));
            ClientModule.LANGUAGE.set("English");
            assertEquals("Off", Lang.tr("Aus", "Off"));
        } finally {
            ClientModule.LANGUAGE.reset();
        }
    }

    @Test
    void favouritesAreToggledAndKept() {
        TestGame.get();
        // toggleFavorite adds an id that is absent and removes one that is present, so calling it
        // twice on zoom leaves zoom out.
        ClientModule.toggleFavorite("zoom");
        ClientModule.toggleFavorite("clock");
        try {
            assertTrue(ClientModule.isFavorite("zoom") && ClientModule.isFavorite("clock"));
            ClientModule.toggleFavorite("zoom");
            assertFalse(ClientModule.isFavorite("zoom"));
            // FAVORITES holds the ids as one string; with zoom removed, only clock is left, with
            // no separator left behind.
            assertEquals("clock", ClientModule.FAVORITES.get());
        } finally {
            ClientModule.FAVORITES.reset();
        }
    }

    @Test
    void resetDesignAfterConfirmingPutsTheLookBackButKeepsTheRest() {
        TestGame.get();
        ClientModule.TITLE.set("Mine");
        ClientModule.ROUNDNESS.set(2.0);
        String font = ClientModule.FONT_HUD.get();
        ClientModule.FONT_HUD.set("Minecraft");
        try {
            // resetDesign asks for confirmation, so press() presses twice. Title and roundness go
            // back to Ascend and 9.0, while the HUD font is not part of the design reset and stays
            // Minecraft.
            press("resetDesign");
            assertEquals("Ascend", ClientModule.TITLE.get());
            assertEquals(9.0, ClientModule.ROUNDNESS.value());
            assertEquals("Minecraft", ClientModule.FONT_HUD.get());
        } finally {
            ClientModule.FONT_HUD.set(font);
        }
    }

    @Test
    void olderSettingsGetTheNewDesignStandardsOnce() {
        TestGame.get();
        // A stored HUD version of 8, below 11, marks settings from before the current design
        // standards, which migrateDesign brings up to date.
        ClientModule.HUD_VERSION.set(8.0);
        ClientModule.HUD_STYLE.set("Vanilla");
        ClientModule.HUD_DOCK.set(false);
        ClientModule.MENU_LAYOUT.set("Klassisch");
        try {
            ClientModule.migrateDesign();
            assertEquals(11.0, ClientModule.HUD_VERSION.value());
            assertEquals("Minimal", ClientModule.HUD_STYLE.get());
            assertTrue(ClientModule.HUD_DOCK.on());
            // The old menu layout value carries over into the design preset.
            assertEquals("Klassisch", ClientModule.DESIGN_PRESET.get());
            // After the first run the version is 11, so a second migrateDesign must leave a style
            // the user picked alone: the migration happens once.
            ClientModule.HUD_STYLE.set("Vanilla");
            ClientModule.migrateDesign();
            assertEquals("Vanilla", ClientModule.HUD_STYLE.get());
        } finally {
            ClientModule.HUD_STYLE.reset();
            ClientModule.HUD_DOCK.reset();
            ClientModule.MENU_LAYOUT.reset();
            ClientModule.DESIGN_PRESET.reset();
        }
    }

    @Test
    void theModuleListShowsTheSwitchedOnModules() {
        Module clock = Console.module("clock");
        clock.setEnabled(true);
        ClientModule.ACTIVE_LIST.set(true);
        String font = ClientModule.FONT_HUD.get();
        ClientModule.FONT_HUD.set("Minecraft");
        try {
            List<String> drawn = Console.drawn("render");
            // Drawn strings have the form x,y: text; the clock's name and its ON mark are accepted
            // in either language.
            assertTrue(drawn.stream().anyMatch(s -> s.matches("\\d+,\\d+: (Uhrzeit|Clock)")), drawn.toString());
            assertTrue(drawn.stream().anyMatch(s -> s.matches("\\d+,\\d+: (AN|ON)")), drawn.toString());
        } finally {
            ClientModule.ACTIVE_LIST.reset();
            ClientModule.FONT_HUD.set(font);
            clock.setEnabled(false);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void reloadReadsTheSettingsFileAgain() throws Exception {
        TestGame.get();
        // every value as it is, to be put back after the reload
        Map<Setting<Object>, Object> values = new HashMap<>();
        // Every setting of every module is recorded, because the reload replaces all values from
        // the file and the test must put them all back; the unchecked cast lets Setting::set write
        // each value back.
        for (Module m : ModuleManager.all()) for (Setting<?> st : m.settings()) values.put((Setting<Object>) st, st.get());
        // Saving first makes the file match the current values, so after the edit the title is the
        // only difference the reload can pick up.
        ClientConfig.save();
        File file = new File(ClientConfig.dir(), "settings.json");
        JsonObject root = new JsonParser().parse(JsonFiles.read(file)).getAsJsonObject();
        root.getAsJsonObject("modules").getAsJsonObject("client").getAsJsonObject("settings").addProperty("title", "Edited");
        JsonFiles.writeAtomic(file, root.toString());
        try {
            press("reload");
            assertEquals("Edited", ClientModule.TITLE.get());
        } finally {
            // Setting every recorded value and saving again leaves both memory and settings.json
            // as they were before the test.
            values.forEach(Setting::set);
            ClientConfig.save();
        }
    }
}
