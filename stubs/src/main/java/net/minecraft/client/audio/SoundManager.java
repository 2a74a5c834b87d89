// Stand-in for Minecraft 1.8.9's net.minecraft.client.audio.SoundManager: keeps the sounds that are playing; there is no audio
// output, so a sound plays until it is stopped (the oldest counts as finished once 128 are held). Loading opens the sound library.
package net.minecraft.client.audio;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import paulscode.sound.libraries.LibraryLWJGLOpenAL;

public class SoundManager {
    private static final int MAX_PLAYING = 128;
    private final List<ISound> playingSounds = new ArrayList<>();
    private boolean loaded;
    private LibraryLWJGLOpenAL library;

    synchronized void playSound(ISound sound) {
        if (!loaded) return;
        PlaySoundEvent event = new PlaySoundEvent(sound.func_147650_b().func_110623_a(), sound);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.result == null) return;
        if (playingSounds.size() >= MAX_PLAYING) playingSounds.remove(0);
        playingSounds.add(event.result);
    }

    synchronized void stopAllSounds() { playingSounds.clear(); }

    /** Closes the sound system and opens it again (with its OpenAL output). */
    public void func_148596_a() {
        func_148613_b();
        func_148608_i();
    }

    private synchronized void func_148608_i() {
        library = new LibraryLWJGLOpenAL();
        loaded = library.init();
    }

    public synchronized void func_148613_b() {
        stopAllSounds();
        if (library != null) library.cleanup();
        library = null;
        loaded = false;
    }
}
