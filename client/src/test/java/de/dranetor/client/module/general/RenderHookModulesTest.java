/*
 * Three independent tests, each switching one module on and back off in a finally block. Chat
 * heads pads chat lines whose sender is a known player. Glint colour returns the game's colour
 * unchanged while off and a custom tint while on. The sound mixer scales a single sound's volume
 * by a per-sound gain, and only while enabled.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.Console;
import de.dranetor.client.core.Module;

import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ResourceLocation;
import org.junit.jupiter.api.Test;

/** Modules whose hooks the coremod puts into the game's renderer, chat and sound system: glint colour, chat heads, sound mixer. */
class RenderHookModulesTest {
    @Test
    void chatHeadsMakeRoomForTheHeadOfAKnownSender() {
        Module m = Console.module("chatheads");
        m.setEnabled(true);
        try {
            // Joining with Bob makes Bob a known player. "Unknown" is never joined, so its line
            // passes through unchanged.
            Console.run("join localhost Bob");
            // The four leading spaces leave room for the head before the rank tag.
            assertEquals("    [MVP+] Bob: gg", ChatHeads.decorate(new ChatComponentText("[MVP+] Bob: gg")).func_150260_c());
            assertEquals("Unknown: hi", ChatHeads.decorate(new ChatComponentText("Unknown: hi")).func_150260_c());
        } finally {
            m.setEnabled(false);
        }
    }

    @Test
    void glintColorTintsEnchantedItemsOnlyWhileOn() {
        Module m = Console.module("glintcolor");
        assertEquals(0x8040CC, GlintColor.item(0x8040CC), "the game's colour while off");
        m.setEnabled(true);
        // The custom colour mode with hue 0 and full strength fixes the expected tint.
        Console.setting(m, "mode").set("Eigene Farbe");
        Console.setting(m, "hue").set(0.0);
        Console.setting(m, "strength").set(100.0);
        try {
            assertEquals(0xFFFF4D4D, GlintColor.item(0x8040CC));
        } finally {
            // All three settings go back to their defaults, so other tests see the stock glint.
            for (String id : new String[] {"mode", "hue", "strength"}) Console.setting(m, id).reset();
            m.setEnabled(false);
        }
    }

    @Test
    void soundMixerScalesOneSoundsVolume() {
        Module m = Console.module("soundmixer");
        m.setEnabled(true);
        try {
            // Worked example: a gain of 25 turns a volume of 0.8 into 0.8 × 25 / 100 = 0.2. The
            // key carries the minecraft namespace, which ResourceLocation("random.orb") also
            // resolves to.
            SoundMixer.setGain("minecraft:random.orb", 25);
            assertEquals(0.2F, SoundMixer.volume(0.8F, PositionedSoundRecord.func_147674_a(new ResourceLocation("random.orb"), 1F)), 1e-6);
            // No gain was set for this sound, so its volume stays 0.8.
            assertEquals(0.8F, SoundMixer.volume(0.8F, PositionedSoundRecord.func_147674_a(new ResourceLocation("random.click"), 1F)), 1e-6);
            m.setEnabled(false);
            // With the module off, the stored gain of 25 no longer applies.
            assertEquals(0.8F, SoundMixer.volume(0.8F, PositionedSoundRecord.func_147674_a(new ResourceLocation("random.orb"), 1F)), 1e-6);
        } finally {
            // Clears the gains so no other test inherits the quieter orb sound.
            SoundMixer.reset();
            m.setEnabled(false);
        }
    }
}
