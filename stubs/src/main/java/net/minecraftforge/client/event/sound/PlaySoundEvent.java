// Stand-in for Forge 1.8.9's net.minecraftforge.client.event.sound.PlaySoundEvent: a sound is about to play; result is what plays (null plays nothing).
package net.minecraftforge.client.event.sound;

import net.minecraft.client.audio.ISound;
import net.minecraftforge.fml.common.eventhandler.Event;

public class PlaySoundEvent extends Event {
    public String name;
    public ISound sound;
    public ISound result;

    public PlaySoundEvent() {
    }

    public PlaySoundEvent(String name, ISound sound) {
        this.name = name;
        this.sound = sound;
        this.result = sound;
    }
}
