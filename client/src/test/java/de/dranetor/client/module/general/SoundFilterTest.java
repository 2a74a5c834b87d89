/*
 * Plays five sounds through the game's sound handler while ConsoleRun.sounds records which ones
 * get through with soundfilter on. It expects only the hurt and cow sounds, in the order they were
 * played. The module is switched off in finally so other tests hear every sound.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.util.ResourceLocation;
import org.junit.jupiter.api.Test;

class SoundFilterTest {
    @Test
    void mutesChosenNoisesOnly() {
        Minecraft mc = TestGame.get();
        ModuleManager.byId("soundfilter").setEnabled(true);
        try {
            // Villagers, rain and portals are muted by default; hits and animals (off by default) still play.
            assertEquals(List.of("game.player.hurt", "mob.cow.say"), ConsoleRun.sounds(() -> {
                for (String name : new String[] {"mob.villager.idle", "ambient.weather.rain", "portal.trigger", "game.player.hurt", "mob.cow.say"})
                    mc.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation(name), 1.0F));
            }));
        } finally {
            ModuleManager.byId("soundfilter").setEnabled(false);
        }
    }
}
