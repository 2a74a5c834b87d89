/*
 * Enables the world minimap while connected to a server and expects no map texture to be
 * registered. It then moves to the training island and ticks long enough to paint the whole map.
 * The centre pixel must equal the colour of the top block in the player's column, taken from the
 * integrated server's world and shaded by height parity.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ResourceLocation;
import org.junit.jupiter.api.Test;

/** World minimap: in an own world it paints the loaded surface around the player (north up); on a server it keeps no map. */
class WorldMinimapTest {
    @Test
    void itPaintsTheIslandsSurfaceAroundThePlayer() {
        Minecraft mc = TestGame.get();
        Module m = Console.module("worldminimap");
        m.setEnabled(true);
        ResourceLocation map = new ResourceLocation("dynamic/ascend-live-map_1");
        try {
            ConsoleRun.run("tick");
            // On a server, the texture manager holds nothing under the map's name.
            assertNull(mc.func_110434_K().func_110581_b(map), "no map on a server");
            ConsoleRun.island();
            // 16 ticks at 256 columns each make 4096, all columns of the 64 x 64 map.
            ConsoleRun.run("tick 16"); // 256 columns a tick
            int[] pixels = ((DynamicTexture) mc.func_110434_K().func_110581_b(map)).func_110565_c();
            // The middle of the 64 x 64 map is the player's column: the colour of its top block on the server.
            BlockPos top = mc.func_71401_C().func_71218_a(0).func_175645_m(new BlockPos(mc.field_71439_g)).func_177977_b();
            int rgb = mc.func_71401_C().func_71218_a(0).func_180495_p(top).func_177230_c().func_180659_g(null).field_76291_p;
            // Even heights keep the full colour and odd heights are darkened to 88 %.
            float shade = top.func_177956_o() % 2 == 0 ? 1.0F : 0.88F;
            // Each channel is scaled separately and packed as opaque ARGB; for example, a red
            // channel of 200 at an odd height gives 176.
            int expected = 0xFF000000 | (int) ((rgb >> 16 & 0xFF) * shade) << 16 | (int) ((rgb >> 8 & 0xFF) * shade) << 8 | (int) ((rgb & 0xFF) * shade);
            // Index 32 * 64 + 32 = 2080 is row 32, column 32, the middle. Comparing hex strings
            // makes a failure show both colours.
            assertEquals(Integer.toHexString(expected), Integer.toHexString(pixels[32 * 64 + 32]));
            assertNotEquals(0xFF1B2026, pixels[32 * 64 + 32]);
        } finally {
            m.setEnabled(false);
            ConsoleRun.run("tick", "join localhost");
        }
    }
}
