/*
 * In the first test, PackFolders.assign stores a folder name per pack file and saves the map to
 * pack_folders.json. It trims the name, treats names that differ only in case as one folder, and
 * treats an empty name as removal. The second test builds a folder pack "Clicks" in the game's
 * pack directory with a single sound entry and activates it. SoundLibrary must then list that
 * sound and play it through a PlaySoundEvent when it is chosen as the notice sound. Everything
 * created is undone in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonParser;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.module.TexturePacks;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import org.junit.jupiter.api.Test;

/** Sorting installed packs into folders, and the sound browser's choice of pack and game sounds. */
class PackFoldersAndSoundLibraryTest {
    @Test
    void packsAreSortedIntoSavedFolders() throws Exception {
        TestGame.get();
        // "  Retro " is stored trimmed, and "retro" for Bare.zip lands in the same folder, so
        // folders() yields two names, not three.
        PackFolders.assign("Faithful.zip", "  Retro ");
        PackFolders.assign("Bare.zip", "retro");
        PackFolders.assign("Dark.zip", "PvP");
        try {
            assertEquals("Retro", PackFolders.folder("Faithful.zip"));
            // Loose.zip has no folder and adds nothing; the expected order puts PvP before Retro.
            assertEquals(List.of("PvP", "Retro"), new ArrayList<>(PackFolders.folders(List.of("Faithful.zip", "Bare.zip", "Dark.zip", "Loose.zip"))));
            assertEquals("PvP", new JsonParser().parse(JsonFiles.read(ClientConfig.dataFile("pack_folders.json"))).getAsJsonObject()
                    .get("Dark.zip").getAsString());
        } finally {
            // An empty folder name removes the assignment, which the isEmpty check below relies
            // on.
            for (String pack : List.of("Faithful.zip", "Bare.zip", "Dark.zip")) PackFolders.assign(pack, "");
        }
        assertTrue(PackFolders.folders(List.of("Faithful.zip", "Bare.zip", "Dark.zip")).isEmpty());
    }

    @Test
    void theChosenNoticeSoundFromAPackPlays() throws Exception {
        Minecraft mc = TestGame.get();
        File pack = new File(mc.func_110438_M().func_110612_e(), "Clicks");
        new File(pack, "assets/minecraft").mkdirs();
        // pack.mcmeta declares pack_format 1, and sounds.json has one entry, ascend.ping, pointing
        // at ascend/ping; no sound file is written.
        Files.writeString(new File(pack, "pack.mcmeta").toPath(), "{\"pack\":{\"pack_format\":1,\"description\":\"x\"}}");
        Files.writeString(new File(pack, "assets/minecraft/sounds.json").toPath(), "{\"ascend.ping\":{\"category\":\"master\",\"sounds\":[\"ascend/ping\"]}}");
        List<String> played = new ArrayList<>();
        // Records the name of every PlaySoundEvent posted while it is registered, so the test sees
        // exactly what notification played.
        Object ear = new Object() {
            @SubscribeEvent
            public void sound(PlaySoundEvent e) {
                played.add(e.name);
            }
        };
        MinecraftForge.EVENT_BUS.register(ear);
        try {
            assertFalse(SoundLibrary.names().contains("minecraft:ascend.ping"));
            TexturePacks.setActive("Clicks", true);
            // Once the pack is active, the sound is listed with the minecraft: prefix; on failure
            // the message shows the whole list.
            assertTrue(SoundLibrary.names().contains("minecraft:ascend.ping"), SoundLibrary.names().toString());
            SoundLibrary.NOTICE.set("minecraft:ascend.ping");
            assertTrue(SoundLibrary.notification(0.5f));
            // The event carries the name without the minecraft: prefix, and exactly one sound was
            // played.
            assertEquals(List.of("ascend.ping"), played);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(ear);
            SoundLibrary.NOTICE.reset();
            TexturePacks.setActive("Clicks", false);
            // Deleted from the innermost file outward, since File.delete does not remove a
            // directory that still has contents.
            new File(pack, "assets/minecraft/sounds.json").delete();
            new File(pack, "assets/minecraft").delete();
            new File(pack, "assets").delete();
            new File(pack, "pack.mcmeta").delete();
            pack.delete();
        }
    }
}
