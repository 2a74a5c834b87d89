/*
 * Lists every sound in SoundLibrary with its current gain, and opening a row goes to a
 * SoundLevelScreen for that sound. An extra button clears the whole mix.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.module.general.SoundLibrary;
import de.dranetor.client.module.general.SoundMixer;

import net.minecraft.client.gui.GuiScreen;

public final class SoundMixerScreen extends ChoiceScreen {
    public SoundMixerScreen(GuiScreen parent) {
        super(parent, tr("Sound-Mixer", "Sound mixer"),
                tr("Geräusch wählen und seine Lautstärke einstellen", "Choose a sound and set its volume"));
    }

    @Override
    protected void collect() {
        for (String sound : SoundLibrary.names())
            all.add(new Row(sound, SoundMixer.gain(sound) + "%", () ->
                    this.field_146297_k.func_147108_a(new SoundLevelScreen(this, sound))));
    }

    @Override
    protected void extraButtons() {
        this.field_146292_n.add(new RoundButton(10, 0, 0, 150, 20, tr("Mischung zurücksetzen", "Reset mix")));
    }

    @Override
    protected void extraAction(int id) {
        // Reset clears all gains, saves the config, then refreshes so the rows show the new
        // percentages.
        if (id == 10) {
            SoundMixer.reset();
            ClientConfig.save();
            refresh();
        }
    }
}
