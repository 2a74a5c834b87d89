/*
 * Covers the void warning. VoidModule settings are written into the static voidwarn ModConfig,
 * DangerTracker grades the danger from the ground around the player and enemies near it,
 * WarningOverlay shows the text, and /voidwarn toggles config flags or previews the warning.
 * ModConfig is static and shared, so each test saves the fields it changes and sets them back.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.voidwarn.config.ModConfig;
import de.dranetor.client.voidwarn.feature.DangerTracker;
import de.dranetor.client.voidwarn.feature.WarningOverlay;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import org.junit.jupiter.api.Test;

class VoidModuleTest {
    @SuppressWarnings("unchecked")
    private static void set(VoidModule m, String id, String value) {
        for (Setting<?> s : m.settings()) if (s.id.equals(id)) ((Setting<String>) s).set(value);
    }

    @Test
    void settingsDriveTheVoidWarningConfig() {
        // A new, initialised instance whose settings still write into the shared static ModConfig.
        VoidModule m = new VoidModule();
        m.init();
        set(m, "style", "Beides");
        set(m, "level", "Früh");
        // The choice "Beides" maps to style 2 and "Früh" maps to level 0.
        assertEquals(2, ModConfig.style);
        assertEquals(0, ModConfig.level);
        m.enabledSetting().set(false);
        assertEquals(false, ModConfig.enabled);
        // Turning the module off wrote false into the shared config, so it is set back by hand.
        ModConfig.enabled = true;
    }

    @Test
    void anEnemyInFrontOfAVoidEdgeGivesARedWarningBehindYouAndTestPreviewsIt() {
        Minecraft mc = TestGame.get();
        VoidModule m = Console.module("voidwarn");
        boolean only = ModConfig.onlyInBedwars;
        m.setEnabled(true);
        // No Bed Wars sidebar is shown in this test, so the round-only restriction is turned off
        // and restored afterwards.
        ModConfig.onlyInBedwars = false;
        BlockPos floor = new BlockPos(0, 63, 0);
        // On a single block over the void, facing south (+Z), with Bob two blocks in front.
        Console.run("block 0 63 0 stone", "move me 0.5 64 0.5", "spawn 4713 Bob 0.5 64 2.5");
        // The ground flag is set by hand and cleared again in finally.
        mc.field_71439_g.field_70122_E = true;
        try {
            Console.run("tick 2", "render");
            assertEquals(DangerTracker.Level.RED, DangerTracker.get().getLevel());
            // Colour codes (the section sign and the character after it) are stripped before the
            // text is compared.
            assertEquals("⚠ VOID HINTER DIR", WarningOverlay.currentText().replaceAll("\u00a7.", ""));
            Console.run("remove 4713", "tick 2", "render");
            // Without the enemy the level drops to EDGE and the overlay shows no text.
            assertEquals(DangerTracker.Level.EDGE, DangerTracker.get().getLevel(), "without an enemy only the edge is marked");
            assertNull(WarningOverlay.currentText());
            // The preview brings back the RED level two ticks later, even though no enemy is
            // present.
            List<String> chat = Console.chat("/voidwarn test", "tick 2");
            assertTrue(chat.get(0).contains("Vorschau"), chat.toString());
            assertEquals(DangerTracker.Level.RED, DangerTracker.get().getLevel(), "/voidwarn test previews the red warning");
        } finally {
            // Removes the spawned entity and the floor block, so the block is gone even if the
            // enemy was already removed.
            Console.run("remove 4713", "block 0 63 0 air");
            mc.field_71439_g.field_70122_E = false;
            ModConfig.onlyInBedwars = only;
            m.setEnabled(false);
            Console.run("tick 2");
        }
    }

    @Test
    void voidwarnCommandTogglesAndPreviews() {
        TestGame.get();
        // The three flags that the subcommands flip are saved first so finally can restore them.
        boolean enabled = ModConfig.enabled, sound = ModConfig.sound, always = ModConfig.warnWithoutEnemies;
        try {
            assertTrue(Console.chat("/voidwarn").get(0).contains("Void-Warnung"));
            Console.run("/voidwarn toggle", "/voidwarn sound", "/voidwarn mode");
            assertEquals(!enabled, ModConfig.enabled);
            assertEquals(!sound, ModConfig.sound);
            assertEquals(!always, ModConfig.warnWithoutEnemies);
        } finally {
            ModConfig.enabled = enabled;
            ModConfig.sound = sound;
            ModConfig.warnWithoutEnemies = always;
        }
    }
}
