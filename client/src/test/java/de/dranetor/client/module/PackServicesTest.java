/*
 * WebServices.ensure and TestGame.get run once before all tests, so every search and download
 * below has its services and game. The tests cover a Modrinth search with and without a query and
 * the download into the pack folder. They also cover the CurseForge key check, installing a mod
 * together with its required dependency, and the update scan that finds newer versions of local
 * zips by their hash.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonParser;

import de.dranetor.client.TestGame;
import de.dranetor.client.module.general.PackUpdates;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import webservices.WebServices;

/** Texture packs and mods from the replacements of Modrinth and CurseForge: search, install, dependencies, the update check by hash. */
class PackServicesTest {
    @BeforeAll
    static void services() throws Exception {
        WebServices.ensure();
        TestGame.get();
    }

    @Test
    void modrinthSearchListsAPackForThisVersionAndInstallsIt() throws Exception {
        // An empty query at offset 0 lists every pack offered; the query clear narrows that to
        // one.
        assertEquals(List.of("Red Night PvP", "Clear Skies"), TexturePacks.searchModrinth("", 0).stream().map(p -> p.title).toList());
        List<TexturePacks.Pack> found = TexturePacks.searchModrinth("clear", 0);
        assertEquals(List.of("Clear Skies"), found.stream().map(p -> p.title).toList());
        // download returns the name of the file it saved, and that name then shows up in
        // installed().
        assertEquals("Clear-Skies-1.2.zip", TexturePacks.download(found.get(0)));
        assertTrue(TexturePacks.installed().contains("Clear-Skies-1.2.zip"), TexturePacks.installed().toString());
    }

    @Test
    void curseForgeSearchNeedsAValidKey() throws Exception {
        String key = TexturePacks.CF_KEY.get();
        try {
            TexturePacks.CF_KEY.set("wrong");
            // With a wrong key the search throws IllegalStateException with this message instead
            // of returning an empty list.
            assertEquals("CurseForge-Schlüssel ungültig", assertThrows(IllegalStateException.class, () -> TexturePacks.searchCurseForge("", 0)).getMessage());
            TexturePacks.CF_KEY.set("$2a$10$cfTestKeyForTheReplacementOnly0000000000000000000000");
            List<TexturePacks.Pack> found = TexturePacks.searchCurseForge("wool", 0);
            assertEquals("Soft Wool", found.get(0).title);
            assertEquals("SoftWool.zip", TexturePacks.download(found.get(0)));
        } finally {
            TexturePacks.CF_KEY.set(key);
        }
    }

    @Test
    void aModIsInstalledWithItsRequiredDependency() throws Exception {
        ModrinthMods.Mod mod = ModrinthMods.search("keystrokes", 0).get(0);
        // install returns the mod's title followed by its required dependency's, and the
        // dependency's jar lands in modsDir as well.
        assertEquals(List.of("Keystrokes Plus", "HUD Core Lib"), ModrinthMods.install(mod.id, mod.title));
        assertTrue(new File(ModrinthMods.modsDir(), "HudCoreLib-1.0.4.jar").isFile());
    }

    @Test
    void theUpdateCheckFindsTheNewerVersionOfAnInstalledFileByItsHash() throws Exception {
        Path dir = Files.createTempDirectory("packs");
        // Element 1 of the version list is taken as the older release, and its file is saved under
        // the 1.1 name for the scan to find.
        String old = JsonParser.parseString(TexturePacks.get("https://api.modrinth.com/v2/project/clear-skies/version", null))
                .getAsJsonArray().get(1).getAsJsonObject().getAsJsonArray("files").get(0).getAsJsonObject().get("url").getAsString();
        Files.write(dir.resolve("Clear-Skies-1.1.zip"), TexturePacks.fetch(old));
        // A file holding only a zip header matches no known version, so the scan must skip it and
        // find exactly one update.
        Files.write(dir.resolve("own.zip"), new byte[] {'P', 'K', 3, 4});
        List<PackUpdates.Update> updates = PackUpdates.scan(dir);
        assertEquals(1, updates.size());
        assertEquals("1.2", updates.get(0).version);
        PackUpdates.install(updates.get(0));
        // install replaces the file in place: the 1.1 name now holds content whose hash is
        // newHash.
        assertEquals(updates.get(0).newHash, PackUpdates.hash(dir.resolve("Clear-Skies-1.1.zip")));
    }
}
