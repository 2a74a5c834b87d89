/*
 * Sets a two-line sidebar and proves that a plain render draws its red "§c1" score. It then
 * enables cleanlook and checks that the frame keeps the sidebar text without the score and that
 * slot 1 still holds the objective afterwards. Two world values set to 1.0 must make func_72867_j
 * read 0 after one tick. With SOUNDS on, only one of two played sounds may get through. The
 * finally block clears the flag, the module and the sidebar in that order.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.util.ResourceLocation;
import org.junit.jupiter.api.Test;

class CleanLookTest {
    @Test
    void sidebarWithoutNumbersNoWeatherAndCalmSounds() {
        Minecraft mc = TestGame.get();
        ConsoleRun.sidebar("BED WARS|Map: Lighthouse");
        try {
            // The game draws the sidebar with its red numbers.
            assertTrue(ConsoleRun.run("render").stream().anyMatch(line -> line.endsWith(": §c1")));
            ModuleManager.byId("cleanlook").setEnabled(true);
            List<String> drawn = ConsoleRun.run("render");
            assertTrue(drawn.stream().anyMatch(line -> line.endsWith(": Map: Lighthouse")), String.join("\n", drawn));
            assertFalse(drawn.stream().anyMatch(line -> line.endsWith(": §c1")), String.join("\n", drawn));
            // The sidebar is back in its slot after the frame.
            assertEquals("BED WARS", mc.field_71441_e.func_96441_U().func_96539_a(1).func_96678_d());
            mc.field_71441_e.func_72894_k(1.0F);
            mc.field_71441_e.func_147442_i(1.0F);
            ConsoleRun.run("tick");
            assertEquals(0.0F, mc.field_71441_e.func_72867_j(1.0F));
            CleanLook.SOUNDS.set(true);
            // Two sounds are played in order and only random.bow may be recorded, so the fall
            // sound is dropped while SOUNDS is true.
            assertEquals(List.of("random.bow"), ConsoleRun.sounds(() -> {
                for (String name : new String[] {"game.player.hurt.fall.big", "random.bow"})
                    mc.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation(name), 1.0F));
            }));
        } finally {
            CleanLook.SOUNDS.set(false);
            ModuleManager.byId("cleanlook").setEnabled(false);
            ConsoleRun.sidebar("");
        }
    }
}
