/*
 * With two friend names set, checks that chat from a friend gets a star prefix while a line that
 * only mentions a friend stays as it is, and that a friend's join message gets the star and plays
 * one orb sound. The setting holds "alex_1" and the chat says "Alex_1", so names match regardless
 * of case. The names are cleared and the module switched off in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class FriendsTest {
    @Test
    void starsFriendsInChatAndChimesWhenOneJoins() {
        TestGame.get();
        ModuleManager.byId("friends").setEnabled(true);
        Friends.NAMES.set("Steve, alex_1");
        try {
            assertEquals(List.of("§a★ [VIP] Steve: hi", "Notch: hi Steve"), ConsoleRun.run("receive [VIP] Steve: hi", "receive Notch: hi Steve"));
            // sounds() collects what is played while the inner assert runs; exactly one orb sound
            // is expected.
            assertEquals(List.of("random.orb"), ConsoleRun.sounds(() -> assertEquals(List.of("§a★ Alex_1 has joined (3/8)!"),
                    ConsoleRun.run("receive Alex_1 has joined (3/8)!"))));
        } finally {
            Friends.NAMES.set("");
            ModuleManager.byId("friends").setEnabled(false);
        }
    }
}
