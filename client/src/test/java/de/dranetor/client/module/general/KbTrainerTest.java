/*
 * Simulates one hit on the player while the knockback trainer runs, then reads its HUD. Jump is
 * pressed a tick before the hurt animation, and the player is then moved 2 blocks; the HUD must
 * report both the timing and the distance. The space key is released through KeyBinding in
 * finally, so a held jump does not leak into later tests.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

/** Knockback-Trainer: a hit taken is judged by when jump was pressed, and the knockback is measured. */
class KbTrainerTest {
    @Test
    void aHitTakenIsJudgedByTheJumpAndTheKnockbackMeasured() {
        Minecraft mc = TestGame.get();
        Module m = Console.module("kbtrainer");
        m.setEnabled(true);
        try {
            Console.run("join localhost", "tick");
            mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
            mc.field_71439_g.field_70122_E = true;
            // Space goes down a full tick before the hurt animation below, which is why the
            // expected verdict is "1 Tick zu früh".
            Keyboard.addEvent(Keyboard.KEY_SPACE, ' ', true);
            Console.run("tick");
            mc.field_71439_g.func_70057_ab(); // the server's hurt animation arrives
            Console.run("tick");
            Keyboard.addEvent(Keyboard.KEY_SPACE, ' ', false);
            mc.field_71439_g.field_70122_E = false; // the jump lifts the player
            // Moving from z 0.5 to z 2.5 is the 2.0 blocks the HUD must show; the 8 ticks after it
            // let the measurement finish.
            mc.field_71439_g.func_70080_a(0.5, 64, 2.5, 0, 0); // pushed 2 blocks
            Console.run("tick 8");
            List<String> drawn = Console.drawnHud(m.hudElements().get(0));
            assertTrue(drawn.stream().anyMatch(t -> t.endsWith(": 1 Tick zu früh")), drawn.toString());
            assertTrue(drawn.stream().anyMatch(t -> t.endsWith(": Rückstoß 2.0 Bl.")), drawn.toString());
        } finally {
            KeyBinding.func_74510_a(Keyboard.KEY_SPACE, false);
            m.setEnabled(false);
        }
    }
}
