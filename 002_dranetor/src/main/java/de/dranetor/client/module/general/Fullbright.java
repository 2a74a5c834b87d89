/*
 * On every client tick end, while enabled, it overwrites the settings field field_74333_Y with the
 * slider value divided by 100, and gives the player an effect from Potion.field_76439_r whenever
 * it is missing. When disabled, it writes back the value saved on the first enabled tick. It
 * removes the effect only if this class added it. saved and addedNv carry that state between
 * ticks.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Hebt die Helligkeit über das normale Maximum und gibt dauerhaft
 *  Nachtsicht; beim Ausschalten wird beides zurückgesetzt. */
public final class Fullbright extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting LEVEL = new SliderSetting("level",
            "Helligkeit", 100, 1500, 50, 1000);

    public Fullbright() { super("fullbright", "Fullbright",
            "Alles hell – auch in dunklen Ecken", Category.OPTIK); }

    /**
     * -1 means nothing is saved; any other value is restored on disable.
     */
    private float saved = -1f;
    /**
     * Set only when this class applied the effect, so disabling never removes one that came from
     * elsewhere.
     */
    private boolean addedNv;

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(LEVEL.suffix("%").desc("Normale Maximalhelligkeit ist 100%"));
        SafeEvents.register(this);
    }

    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work happens once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (ON.on()) {
            // Captured only on the first enabled tick and clamped to at most 1, so a raised value
            // left over from before is restored as 1.
            if (saved < 0) saved = Math.min(1f, mc.field_71474_y.field_74333_Y);
            // A slider value of 1000 writes 10.0.
            mc.field_71474_y.field_74333_Y = (float) LEVEL.value() / 100f;
            // lange Nachtsicht ohne Partikel; merken, dass sie von hier stammt
            if (mc.field_71439_g != null && !mc.field_71439_g.func_70644_a(Potion.field_76439_r)) {
                mc.field_71439_g.func_70690_d(new PotionEffect(
                        Potion.field_76439_r.field_76415_H, 1000000, 0, true, false));
                addedNv = true;
            }
        } else {
            // Resetting to -1 makes the next enable save a fresh value.
            if (saved >= 0) { mc.field_71474_y.field_74333_Y = saved; saved = -1f; }
            if (addedNv) {
                // Cleared even without a player, in which case the effect is not removed.
                addedNv = false;
                if (mc.field_71439_g != null)
                    mc.field_71439_g.func_70618_n(Potion.field_76439_r.field_76415_H);
            }
        }
    }
}
