/*
 * Drives the callouts module end to end through the test console. It joins a Bed Wars-like
 * sidebar, places the player with a fixed yaw, holds the module's key and moves the mouse onto the
 * first wheel entry. It then releases the key and checks what the player sent. The player's
 * outgoing-message sink is swapped for a list and put back in the finally block, together with the
 * module's earlier enabled state, so later tests find the game as before.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Callout-Rad: hold V, point at a message, let go: the message goes to the team chat, placeholders filled in. */
class CalloutsTest {
    @Test
    void theChosenMessageIsSentWhenTheKeyIsReleased() throws InterruptedException {
        Minecraft mc = TestGame.get();
        // The previous state is kept so the finally block restores it rather than forcing the
        // module off.
        boolean was = Console.module("callouts").isEnabled();
        Console.module("callouts").setEnabled(true);
        List<String> sent = new ArrayList<>();
        Consumer<String> printer = EntityPlayerSP.printer;
        EntityPlayerSP.printer = sent::add;
        try {
            Console.run("join localhost", "sidebar BED WARS|Red: ✓ YOU|Blue: ✓");
            mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 90, 0); // facing west
            // The press is queued before the tick so the module sees the key as held on that tick.
            Keyboard.addEvent(Callouts.KEY.func_151463_i(), 'v', true);
            Console.run("tick");
            // the mouse straight above the wheel's centre points at the first message
            Mouse.addEvent(-1, false, mc.field_71443_c / 2, mc.field_71440_d - 1, 0);
            Console.run("tick", "render");
            Thread.sleep(100);
            Keyboard.addEvent(Callouts.KEY.func_151463_i(), 'v', false);
            Console.run("tick");
            // After the release no screen is left open, and exactly one message went out, with its
            // placeholder filled as West from the yaw of 90 set above.
            assertNull(mc.field_71462_r);
            assertEquals(List.of("Enemy rushing from West!"), sent);
        } finally {
            EntityPlayerSP.printer = printer;
            Console.module("callouts").setEnabled(was);
            mc.func_147108_a(null);
            // Rejoining and ticking drops the sidebar set for this test.
            Console.run("join localhost", "tick");
        }
    }
}
