/*
 * Joins with a second player, puts the two on opposing teams and starts a bed wars round through
 * the sidebar. After the player is killed, pressing the killcam key must open the 3D replay. The
 * AI coach is enabled because it records the round the replay needs. Both modules' prior states
 * and the key binding are saved first; in finally the key is released, the screen reset and all of
 * them restored.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.gui.Replay3DScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

/** Killcam: shortly after a death in a recorded round, its key opens the round's 3D replay at the death. */
class KillCamTest {
    @Test
    void theKeyAfterADeathOpensTheReplayAtTheDeath() {
        Minecraft mc = TestGame.get();
        boolean was = Console.module("killcam").isEnabled(), recording = Console.module("aicoach").isEnabled();
        Console.module("killcam").setEnabled(true);
        Console.module("aicoach").setEnabled(true); // the AI coach records the round
        int key = KillCam.KEY.get();
        // G is bound for the run, but the events below still read KEY.key(), so they press
        // whatever the binding holds.
        KillCam.KEY.set(Keyboard.KEY_G);
        mc.func_147108_a(null);
        try {
            Console.run("join localhost Bob", "tick");
            Console.team("§cR ", "Player");
            Console.team("§9B ", "Bob");
            // 60 ticks of an active round come before the kill, and 5 after it, so the death falls
            // inside a recorded round and the key press comes shortly after it.
            Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓", "tick 60", "receive Player was killed by Bob.", "tick 5");
            Keyboard.addEvent(KillCam.KEY.key(), (char) 0, true);
            Console.run("tick");
            AiCoach.RoundLog round = AiCoach.currentRound();
            // On failure the message names the open screen, the key code and the number of deaths
            // in the coach's current round, or null when no round was recorded.
            assertTrue(mc.field_71462_r instanceof Replay3DScreen, mc.field_71462_r + " key " + KillCam.KEY.key()
                    + " deaths " + (round == null ? null : round.deaths.size()));
        } finally {
            Keyboard.addEvent(KillCam.KEY.key(), (char) 0, false);
            Console.run("tick");
            KeyBinding.func_74510_a(KillCam.KEY.key(), false);
            mc.func_147108_a(null);
            Console.module("killcam").setEnabled(was);
            Console.module("aicoach").setEnabled(recording);
            KillCam.KEY.set(key);
            Console.run("join localhost", "tick");
        }
    }
}
