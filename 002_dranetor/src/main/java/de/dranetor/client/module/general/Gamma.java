/*
 * Forces the game's field_74333_Y option to the slider value on every client tick while the hidden
 * ON flag is set, and puts the previous value back once it is cleared. The first applied tick
 * stores the old value in saved. While Fullbright.ON is on, apply() does nothing at all, so
 * neither setting nor restoring happens until it is off again.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Hält die Helligkeit auf einem festen Wert, ohne Nachtsicht; beim Ausschalten
 *  kommt der eigene Wert zurück. */
public final class Gamma extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting LEVEL = new SliderSetting("gamma", "Helligkeit", 0, 100, 5, 100);

    /** Own brightness from before the first applied tick, -1 = nothing saved. */
    private float saved = -1f;

    public Gamma() {
        super("gamma", "Helligkeit", "Feste Helligkeit – ohne Nachtsicht", Category.OPTIK);
    }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(LEVEL.suffix(" %").desc("100 % = hellste normale Stufe", "Für mehr als 100 % gibt es Fullbright"));
        SafeEvents.register(this);
    }

    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        apply(Minecraft.func_71410_x());
    }

    /** Sets or restores the game's brightness. While Fullbright is on it owns the value. */
    void apply(Minecraft mc) {
        if (Fullbright.ON.on()) return;
        if (ON.on()) {
            if (saved < 0) saved = mc.field_71474_y.field_74333_Y;
            // The slider's 0–100 becomes 0.0–1.0, e.g. 65 gives 0.65, and it is written again on
            // every tick.
            mc.field_71474_y.field_74333_Y = (float) LEVEL.value() / 100f;
        } else if (saved >= 0) {
            mc.field_71474_y.field_74333_Y = saved;
            saved = -1f;
        }
    }
}
