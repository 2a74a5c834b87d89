/*
 * Opens the client menu in the new layout, searches for the privacy panel and opens it, then
 * scrolls the wheel over it. It clicks the delete-my-data action twice and expects a chat line
 * about the server. Layout, language and open screen are all global, so the finally block resets
 * them.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The privacy panel of the menu: the wheel over it scrolls down to "delete my data", which a confirmed click starts. */
class TransparencyTest {
    @Test
    void theWheelScrollsThePanelToDeleteMyData() {
        Minecraft mc = TestGame.get();
        ClientModule.MENU_LAYOUT.set("Neu (4.0)");
        Lang.force(true);
        try {
            Console.inGameFont(() -> {
                // The panel opens beside the card; the pointer goes over it, and the wheel turns down.
                Console.run("key RSHIFT", "type Datenschutz", "rclick Datenschutz & Verbindungen", "render 30", "mouse 400 0", "scroll -10", "render 30");
                // The second click on the confirmation label is the one the test expects to start
                // the deletion and produce the chat line.
                List<String> chat = Console.chat("click Meine Daten auf dem Ascend-Server löschen", "click Wirklich? Nochmal klicken");
                assertTrue(chat.stream().anyMatch(line -> line.contains("Ascend server")), chat.toString());
            });
        } finally {
            Lang.force(null);
            ClientModule.MENU_LAYOUT.reset();
            mc.func_147108_a(null);
        }
    }
}
