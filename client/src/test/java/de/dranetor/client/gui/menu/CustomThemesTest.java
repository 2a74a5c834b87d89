/*
 * Writes a themes.json whose middle entry has an object instead of a name, then creates a theme.
 * The file must keep its exact bytes, so a partly unreadable file is not replaced by the save.
 */
package de.dranetor.client.gui.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;

import org.junit.jupiter.api.Test;

class CustomThemesTest {
    @Test
    void aThemesFileWithAnUnreadableEntryIsNotOverwrittenByTheNextSave() throws Exception {
        TestGame.get();
        File file = new File(ClientConfig.dir(), "themes.json");
        String stored = "[{\"n\":\"Abend\"},{\"n\":{}},{\"n\":\"Morgen\"}]";
        Files.write(file.toPath(), stored.getBytes(StandardCharsets.UTF_8));
        CustomThemes.create();
        assertEquals(stored, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
