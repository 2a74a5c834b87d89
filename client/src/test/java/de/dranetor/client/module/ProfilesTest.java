/*
 * Drives the profiles module through its button settings: saving the current settings under a name
 * and loading them back, exporting them as JSON to the clipboard and importing an edited copy, and
 * applying the ranked preset. Loading and importing never apply directly; both open a
 * ProfileDiffScreen, and only clicking its German apply label commits the change. The tests change
 * global state (the chatcopy colors setting, the menu font, the language, the open screen and
 * module enable flags), so setup pins German texts and a fixed font, and teardown puts all of them
 * back.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.gui.ProfileDiffScreen;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.Setting;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Profiles: saving and loading sets of settings, sharing them as text, the presets. */
class ProfilesTest {
    private final Minecraft mc = TestGame.get();
    private final Module profiles = Console.module("profiles");
    /**
     * The value each profile test flips to see whether a profile carries it; restore() sets it
     * back to false after every test.
     */
    private final Setting<Boolean> colors = Console.setting(Console.module("chatcopy"), "colors");
    private String font;

    @BeforeEach
    void german() {
        // German is forced because the tests click the label "Übernehmen"; the current menu font
        // is saved before it is pinned so restore() can put it back.
        Lang.force(false);
        font = ClientModule.FONT_MENU.get();
        ClientModule.FONT_MENU.set("Minecraft");
    }

    @AfterEach
    void restore() {
        ClientModule.FONT_MENU.set(font);
        colors.set(false);
        // Passing null to func_147108_a clears any screen a test left open, so the next test
        // starts without one.
        mc.func_147108_a(null);
        Lang.force(null);
    }

    private void press(String id) {
        ((ButtonSetting) (Object) Console.setting(profiles, id)).press();
    }

    @Test
    void savedProfileLoadsBack() {
        Console.setting(profiles, "profileName").set("Probe");
        colors.set(true);
        // Colors is saved as true and then cleared, so only the loaded profile can make it true
        // again.
        press("save");
        colors.set(false);
        press("load");
        // The screen is passed as the failure message, so a failure shows which screen opened
        // instead.
        assertTrue(mc.field_71462_r instanceof ProfileDiffScreen, String.valueOf(mc.field_71462_r));
        Console.run("click \u00dcbernehmen");
        assertTrue(colors.get());
        press("delete");
        press("delete");
    }

    @Test
    void settingsShareAsTextWithoutTheApiKey() {
        // The key gets a value that is easy to find, so the exported text can be searched for it;
        // the finally block resets it even when an assertion fails.
        de.dranetor.client.stats.config.ModConfig.apiKey = "secret-key";
        try {
            press("export");
            String text = GuiScreen.func_146277_j();
            assertFalse(text.contains("secret-key"));
            JsonObject root = new JsonParser().parse(text).getAsJsonObject();
            assertTrue(root.getAsJsonObject("modules").has("chatcopy"));
            // The exported JSON is edited to turn colors on and put back on the clipboard, so a
            // true value afterwards can only come from the import.
            root.getAsJsonObject("modules").getAsJsonObject("chatcopy").getAsJsonObject("settings").addProperty("colors", true);
            GuiScreen.func_146275_d(root.toString());
            press("import");
            assertTrue(mc.field_71462_r instanceof ProfileDiffScreen, String.valueOf(mc.field_71462_r));
            Console.run("click \u00dcbernehmen");
            assertTrue(colors.get());
        } finally {
            de.dranetor.client.stats.config.ModConfig.apiKey = "";
        }
    }

    @Test
    void rankedPresetSwitchesTheFunOff() {
        // Every module's enable flag is recorded first because the preset switches many modules;
        // the finally block restores each one, whatever the preset did.
        Map<Module, Boolean> before = new HashMap<>();
        for (Module m : ModuleManager.all()) before.put(m, m.isEnabled());
        Console.module("trail").setEnabled(true);
        try {
            press("presetRanked");
            press("presetRanked");
            assertFalse(Console.module("trail").isEnabled());
            assertTrue(Console.module("finaltargets").isEnabled());
        } finally {
            before.forEach(Module::setEnabled);
        }
    }

    @Test
    void hudCodeCarriesLayoutAndCrosshair() {
        // The round trip reports its checks in German, and the report must begin with position,
        // crosshair and undo all OK.
        String result = de.dranetor.client.module.general.HudShare.debugRoundTrip();
        assertTrue(result.startsWith("HUD-Code: Position OK, Fadenkreuz OK, R\u00fcckg\u00e4ngig OK"), result);
    }
}
