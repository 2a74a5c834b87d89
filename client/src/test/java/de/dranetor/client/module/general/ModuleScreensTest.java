/*
 * Runs once per CSV row: module id, name of the settings button, and the simple class name of the
 * screen that button must open. After the press, a tick and a render must leave that screen
 * current, so each screen also draws once without failing. The screen is reset with null
 * afterwards, whatever the outcome.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.TestGame;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The buttons in the modules' settings that open their screens; each screen then draws. */
class ModuleScreensTest {
    @ParameterizedTest
    @CsvSource({
            "skinclothes, editor, SkinLayersScreen",
            "partycenter, open, PartyScreen",
            "statspage, open, StatsScreen",
            "career, careerOpen, CareerScreen",
            "wardrobe, open, WardrobeScreen",
            "menucursor, editor, CursorEditorScreen",
            "buildblueprints, library, BlueprintScreen",
            "markers, manager, WaypointScreen",
            "panorama, gallery, PanoramaGallery",
            "clips, gallery, ClipsScreen",
            "enderchestmemory, preview, EnderChestScreen"})
    void buttonOpensTheModulesScreen(String module, String button, String screen) {
        Minecraft mc = TestGame.get();
        try {
            ConsoleRun.press(module, button);
            ConsoleRun.run("tick", "render");
            // A missing screen compares as null, so the failure message shows that nothing opened
            // rather than throwing.
            assertEquals(screen, mc.field_71462_r == null ? null : mc.field_71462_r.getClass().getSimpleName());
        } finally {
            mc.func_147108_a(null);
        }
    }
}
