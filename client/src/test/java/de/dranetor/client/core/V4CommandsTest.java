/*
 * Each check runs a command and one tick through Console, then reads the open screen and closes
 * it. Jarvis answers are read from the entries appended to Jarvis.LOG since the command ran.
 */
package de.dranetor.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.gui.JarvisScreen;
import de.dranetor.client.gui.PlayerProfileScreen;
import de.dranetor.client.gui.RecapScreen;
import de.dranetor.client.gui.RoundCenterScreen;
import de.dranetor.client.module.general.Jarvis;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** /runden, /rueckblick, /jarvis and /profil open their screens; /profil without a valid name answers with its usage. */
class V4CommandsTest {
    /**
     * Runs one tick after the command, so a screen opened on the following tick is also seen.
     * Returns null when no screen is open, and always closes the screen afterwards.
     */
    private static Class<?> screenAfter(String command) {
        Minecraft mc = TestGame.get();
        Console.run(command, "tick");
        Class<?> shown = mc.field_71462_r == null ? null : mc.field_71462_r.getClass();
        mc.func_147108_a(null);
        return shown;
    }

    @Test
    void eachCommandOpensItsScreen() {
        assertEquals(RoundCenterScreen.class, screenAfter("/runden"));
        assertEquals(RecapScreen.class, screenAfter("/rueckblick"));
        assertEquals(JarvisScreen.class, screenAfter("/jarvis"));
        assertEquals(PlayerProfileScreen.class, screenAfter("/profil Bob"));
    }

    @Test
    void jarvisWithAQuestionAnswersInItsLog() {
        // Only the entries this command adds are checked, as LOG keeps earlier ones.
        int before = Jarvis.LOG.size();
        Console.run("/jarvis hilfe");
        List<String[]> log = Jarvis.LOG.subList(before, Jarvis.LOG.size());
        // Each entry is a speaker and a text: first the user's question, then Jarvis's non-empty
        // answer.
        assertEquals("user", log.get(0)[0]);
        assertEquals("hilfe", log.get(0)[1]);
        assertEquals("jarvis", log.get(1)[0]);
        assertFalse(log.get(1)[1].isEmpty());
    }

    @Test
    void profilWithoutAValidNameShowsItsUsage() {
        // a-b is rejected as a name, so only the usage line is printed and no screen opens.
        assertEquals(List.of("» /profil <name>"), Console.chat("/profil a-b"));
        assertNull(screenAfter("/profil"));
    }
}
