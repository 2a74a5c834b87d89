/*
 * Walks through the blueprint cycle on the island. The block under the player is marked as corner
 * a and as corner b, saved as one file, and loaded back from the library under the name Mein
 * Aufbau. The HUD then names the blueprint and one missing block until that block is set one above
 * the corner and 20 ticks have passed, after which it reports Build complete. The finally block
 * clears the loaded blueprint, deletes the saved files, calls func_147108_a with null and rejoins.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.util.BlockPos;
import org.junit.jupiter.api.Test;

/**
 * Build blueprints: on the island the block marked as both corners is saved as a blueprint; loaded from the library, its hologram
 * lists the block as missing until the block stands there.
 */
class BuildBlueprintsTest {
    @Test
    void aSavedBlueprintListsWhatIsMissingUntilItIsBuilt() {
        Minecraft mc = TestGame.get();
        Module m = Console.module("buildblueprints");
        m.setEnabled(true);
        // English is forced, which gives the Build complete text; Mein Aufbau is the blueprint's
        // name as it appears in the library.
        Lang.force(true);
        try {
            ConsoleRun.island();
            // The player looks down at the block under his feet and marks it.
            BlockPos under = new BlockPos(mc.field_71439_g).func_177977_b();
            ConsoleRun.run("look " + under.func_177958_n() + " " + under.func_177956_o() + " " + under.func_177952_p());
            // Both corners on the same block make a blueprint of exactly one block, hence the
            // single 1× line below.
            ConsoleRun.press("buildblueprints", "a");
            ConsoleRun.press("buildblueprints", "b");
            ConsoleRun.press("buildblueprints", "save");
            List<File> saved = BuildBlueprints.files();
            assertEquals(1, saved.size());
            ConsoleRun.press("buildblueprints", "library");
            Console.click("Mein Aufbau");
            List<String> hud = Console.hud(m);
            assertEquals("Mein Aufbau", hud.get(0));
            assertTrue(hud.size() == 2 && hud.get(1).startsWith("1× "), hud.toString());
            // The hologram stands one block above the corner; the player builds the block there.
            BlockPos feet = new BlockPos(mc.field_71439_g);
            // The block is set in world 0 of func_71401_C, copying the state that stands under the
            // feet so it matches the marked block.
            mc.func_71401_C().func_71218_a(0).func_175656_a(feet, mc.field_71441_e.func_180495_p(feet.func_177977_b()));
            ConsoleRun.run("tick 20");
            assertEquals(List.of("Mein Aufbau", "Build complete"), Console.hud(m));
        } finally {
            BuildBlueprints.clear();
            // Every file returned by files() is deleted, so the library is empty after the test.
            for (File f : BuildBlueprints.files()) f.delete();
            mc.func_147108_a(null);
            m.setEnabled(false);
            ConsoleRun.run("tick", "join localhost");
            Lang.force(null);
        }
    }
}
