/*
 * Checks that joining a Hypixel address makes the client send /locraw after a delay, then hide the
 * JSON answer from chat and expose its mode and map through HypixelLocation. A later JSON line
 * reaches chat again, and leaving for another server clears the Bedwars state.
 */
package de.dranetor.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;

import net.minecraft.client.entity.EntityPlayerSP;
import org.junit.jupiter.api.Test;

class HypixelLocationTest {
    @Test
    void asksHypixelWhereThePlayerIsAndReadsTheHiddenAnswer() throws InterruptedException {
        TestGame.get();
        List<String> sent = new ArrayList<>();
        Consumer<String> old = EntityPlayerSP.printer;
        // Collects what the player sends, so the test can see the /locraw request.
        EntityPlayerSP.printer = sent::add;
        try {
            Console.run("join mc.hypixel.net", "tick");
            // Nothing is sent on the first tick after the join, because the request waits.
            assertEquals(List.of(), sent);
            // 1600 ms outlasts that wait, so the next tick sends the request.
            Thread.sleep(1600);
            Console.run("tick");
            assertEquals(List.of("/locraw"), sent);
            List<String> chat = Console.chat("receive {\"server\":\"mini12A\",\"gametype\":\"BEDWARS\",\"mode\":\"BEDWARS_EIGHT_TWO\",\"map\":\"Lighthouse\"}");
            assertEquals(List.of(), chat);
            assertTrue(HypixelLocation.bedwarsGame());
            assertEquals("BEDWARS_EIGHT_TWO", HypixelLocation.bedwarsMode());
            assertEquals("Lighthouse", HypixelLocation.map());
            assertEquals(1, Console.chat("receive {\"server\":\"mini12A\"}").size());
        } finally {
            EntityPlayerSP.printer = old;
            // Joining localhost is what the assertion after the finally block relies on to clear
            // bedwarsGame.
            Console.run("join localhost", "tick");
        }
        assertFalse(HypixelLocation.bedwarsGame());
    }
}
