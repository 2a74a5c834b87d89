/*
 * Plays a short click sound for key presses and for left and right mouse presses while the module
 * is on. The two event handlers filter raw input and pass a key code or button index to play. play
 * checks allowed(), throttles against the shared last timestamp, then hands the game's sound
 * handler a sample built from the current TYPE and VOLUME settings. The settings are static, so
 * every instance reads the same values, and init() must run before the handlers receive any
 * events.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.PositionedSound;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;

/** Eigene, mechanisch klickende Tastatur- und Mausklickklänge. */
public final class KeySounds extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting KEYS = new BoolSetting("keys", "Tastatur", true);
    static final BoolSetting MOUSE = new BoolSetting("mouse", "Maus", true);
    static final ModeSetting TYPE = new ModeSetting(
            "type", "Tastaturklang", new String[] {"Weich", "Klickend", "Tief"}, "Weich");
    /**
     * sample divides this value by 100, so the default of 25 plays at a volume of 0.25.
     */
    static final SliderSetting VOLUME = new SliderSetting("volume", "Lautstärke", 0.0, 100.0, 5.0, 25.0);

    public KeySounds() {
        super("keysounds", "Tastenklänge", "Eigene mechanische Tastatur- und Mausklickklänge beim Spielen", Category.ALLGEMEIN);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(KEYS);
        add(MOUSE);
        add(TYPE);
        add(VOLUME.suffix("%"));
        // Subscribes keyboard and mouse below to input events; without this call neither handler
        // ever runs.
        SafeEvents.register(this);
    }

    /**
     * System.nanoTime of the last sound played, shared by keyboard and mouse, so a key press and a
     * click less than 12 ms apart yield one sound; it starts at 0.
     */
    private long last;

    /**
     * True only when ON is on, field_71439_g and field_71441_e are non-null, field_71462_r is
     * null, field_71415_G is set and the LWJGL display has focus.
     */
    static boolean allowed() {
        Minecraft mc = Minecraft.func_71410_x();
        return ON.on() && mc.field_71439_g != null && mc.field_71441_e != null
                && mc.field_71462_r == null && mc.field_71415_G && Display.isActive();
    }

    static String sound() {
        // Any mode value other than "Klickend" or "Tief" falls back to "soft".
        return "Klickend".equals(TYPE.get()) ? "click" : "Tief".equals(TYPE.get()) ? "deep" : "soft";
    }

    static ISound sample(boolean mouse, int key) {
        return new PositionedSound(new ResourceLocation("ascend_keys", mouse ? "mouse" : sound())) {
            { field_147662_b = (float) KeySounds.VOLUME.value() / 100f;
              // Keyboard pitch is 0.94 plus 0.02 per step of the key code mod 7, so it spans 0.94
              // to 1.06; key 17 gives 17 % 7 = 3, so pitch 1.00. Mouse clicks stay at 1.
              field_147663_c = mouse ? 1f : 0.94f + (Math.abs(key) % 7) * 0.02f; // leichte Tonvariation
              // With no attenuation the volume does not fall off with distance from the sound's
              // position.
              field_147666_i = ISound.AttenuationType.NONE; }
        };
    }

    private void play(boolean mouse, int key) {
        // Checked before the throttle, so blocked input never moves last forward.
        if (!allowed()) return;                       // höchstens ein Klang pro 12 ms
        long now = System.nanoTime();
        // Presses inside the window are dropped, not queued; subtracting nanoTime values keeps the
        // comparison correct even if the counter wraps.
        if (now - last < 12_000_000L) return;
        last = now;
        Minecraft.func_71410_x().func_147118_V().func_147682_a(sample(mouse, key));
    }

    @SubscribeEvent
    public void keyboard(InputEvent.KeyInputEvent event) {
        // Only fresh key-down events pass: releases, auto-repeats and key code 0 are ignored.
        if (KEYS.on() && Keyboard.getEventKeyState() && !Keyboard.isRepeatEvent() && Keyboard.getEventKey() > 0)
            play(false, Keyboard.getEventKey());
    }

    @SubscribeEvent
    public void mouse(MouseEvent event) {
        // Only presses of buttons 0 and 1 count; the button index reaches sample as key, but mouse
        // pitch ignores it.
        if (MOUSE.on() && event.buttonstate && (event.button == 0 || event.button == 1))
            play(true, event.button);
    }
}
