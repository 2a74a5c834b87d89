/*
 * Checks that the subtitles module lists only important sounds within hearing range, each with an
 * arrow for its direction relative to where the player looks. Five sounds are played at the
 * player's height around a player standing at 0.5, 64, 0.5, and the HUD lines are read back in
 * order.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class SoundSubtitlesTest {
    @Test
    void importantSoundsInHearingRangeShowWithTheirDirection() {
        Minecraft mc = TestGame.get();
        Console.run("move me 0.5 64 0.5");
        Module m = Console.module("subtitles");
        m.setEnabled(true);
        try {
            play(mc, "random.bow", 0.5, 10.5);        // straight ahead (the player looks along +z)
            play(mc, "dig.stone", -9.5, 0.5);         // to the right, in range
            // This sound is 20 blocks behind the player.
            play(mc, "dig.stone", 0.5, -19.5);        // too far for a block sound
            // This explosion is only about 0.7 blocks away, since the square root of 0.25 plus
            // 0.25 is about 0.707.
            play(mc, "random.explode", 1.0, 1.0);     // too close
            play(mc, "mob.cow.say", 5.5, 0.5);        // not an important sound
            List<String> lines = Console.hud(m);
            // Only the bow shot and the near block sound remain, and the sound straight ahead
            // comes first. Language is not forced, so each line may be in English or German.
            assertEquals(2, lines.size(), lines.toString());
            assertTrue(lines.get(0).matches("↑ (Bow shot|Bogen-Schuss)"), lines.get(0));
            assertTrue(lines.get(1).matches("→ (Block broken|Block abgebaut)"), lines.get(1));
        } finally {
            m.setEnabled(false);
        }
    }

    /**
     * Plays the sound through the console at height 64, the player's height.
     */
    private static void play(Minecraft mc, String name, double x, double z) {
        Console.run("sound " + name + " " + x + " 64 " + z);
    }
}
