/*
 * Records one round with a clip once for the whole class. Each test then opens that recording in
 * the replay viewer and leaves it again afterwards. One test saves a photo from photo mode and
 * finds the PNG on disk. The other switches on the cinema filter and reads its private shader
 * group by reflection to find a Strength uniform. The game fonts, language and both modules are
 * set in BeforeAll and undone in AfterAll.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.gui.Cinema;

import java.io.File;
import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.shader.ShaderGroup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The replay viewer's filters on its picture: photo mode's shader, which a saved photo passes, and the cinema filter's post chain. */
class ReplayFiltersTest {
    /**
     * Held from BeforeAll to AfterAll; closing it undoes the font change.
     */
    private static ConsoleRun.Restore fonts;

    @BeforeAll
    static void recordARound() throws Exception {
        TestGame.get();
        Lang.force(true);
        ModuleManager.byId("echtreplay").setEnabled(true);
        ModuleManager.byId("clips").setEnabled(true);
        fonts = ConsoleRun.gameFonts();
        // The count before recording lets the wait below spot the new recording.
        int before = EchtReplay.list().size();
        // A round on a server, you on a block and Steve near you; the clip key keeps the recording.
        ConsoleRun.roundStart();
        ConsoleRun.run("move me 0 65 0", "block 0 64 0 stone", "spawn 50 Steve 3 65 3", "tick 20", "key F9");
        ConsoleRun.roundEnd();
        ConsoleRun.run("join localhost");
        // The recording is listed some time after the round ends, so the list is polled up to 50
        // times at 100 ms, about 5 s. If it never appears, the viewer steps fail later.
        for (int i = 0; i < 50 && EchtReplay.list().size() == before; i++) Thread.sleep(100);
    }

    @BeforeEach
    void watchIt() {
        // Opens the replay list, plays the newest entry as a real replay (leaving the server),
        // then lets 40 ticks pass before the test acts.
        ConsoleRun.run("/client replays", "tick", "click ▶ Play", "click ● Watch real replay (leave server)", "tick 40");
    }

    @AfterEach
    void leave() {
        // Escape closes the viewer; rejoining localhost puts the next test back on a server.
        ConsoleRun.run("key ESCAPE", "join localhost");
    }

    @AfterAll
    static void restore() {
        fonts.close();
        ModuleManager.byId("clips").setEnabled(false);
        ModuleManager.byId("echtreplay").setEnabled(false);
        Lang.force(null);
    }

    @Test
    void photoModeSavesItsFilteredPicture() throws Exception {
        // P opens photo mode, and the save button writes a local PNG.
        ConsoleRun.run("key P", "render", "click Save local PNG", "render 4");
        // The PNG is written in the background; then the game thread shows its name.
        String saved = null;
        // Polls for about 5 s, rendering once per try, because the name appears only after the
        // background write. The 7 skipped characters are the length of "Saved: ", so what remains
        // is the file name.
        for (int i = 0; i < 50 && saved == null; i++, Thread.sleep(100))
            for (String line : ConsoleRun.run("render"))
                if (line.contains("Saved: ")) saved = line.substring(line.indexOf("Saved: ") + 7);
        assertNotNull(saved, "no photo saved: " + PhotoMode.status());
        // Photos land under screenshots/fotomodus in the game's directory.
        assertTrue(new File(Minecraft.func_71410_x().field_71412_D, "screenshots/fotomodus/" + saved).isFile());
    }

    @Test
    void cinemaModeFiltersThroughItsChainWithStrength() throws Exception {
        // M opens the viewer menu, where the Cinema entry turns the filter on.
        ConsoleRun.run("key M", "render", "click Cinema", "render");
        // group is a static field of Cinema, so it is read with a null receiver once it is made
        // accessible.
        Field group = Cinema.class.getDeclaredField("group");
        group.setAccessible(true);
        assertNotNull(group.get(null), "the cinema chain did not load");
        // Strength is found in the chain's passes as the filter looks it up.
        assertNotNull(Console.uniform((ShaderGroup) group.get(null), "Strength"), "no pass of the cinema chain has Strength");
    }
}
