package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;

/**
 * Ersetzt das Flackern der Vanilla-Nachtsicht am Ende der Wirkung durch ein
 * ruhiges Ausblenden – nur der Bildfilter, die Wirkung selbst bleibt unverändert.
 */
public final class CalmNightVision extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting(
            "enabledState", "Aktiv", false).hidden();

    public CalmNightVision() {
        super("calmnightvision", "Ruhige Nachtsicht",
                "Nachtsicht ohne Flackern ausblenden", Category.OPTIK);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
    }

    /** Dauer der Ausblendphase in Ticks (10 s). */
    private static final int FADE_TICKS = 200;

    /** 1 = volle Nachtsicht, 0 = nichts mehr – linear über die Ausblendphase. */
    public static float fade(int remainingTicks, float partialTicks) {
        // Subtracting partialTicks moves the fade smoothly between ticks. Example: 100 ticks left
        // gives 0.5.
        float left = remainingTicks - partialTicks;
        return Math.max(0F, Math.min(1F, left / FADE_TICKS));
    }

    /** Helligkeit der Nachtsicht; ohne aktiven Effekt bleibt der Vanilla-Wert. */
    public static float brightness(float vanilla, EntityLivingBase entity, float partialTicks) {
        if (!ON.on() || entity == null) return vanilla;
        PotionEffect eff = entity.func_70660_b(Potion.field_76439_r);
        if (eff == null) return vanilla;
        // With more than 200 ticks left this returns 1 and ignores the vanilla value. It clamps to
        // 0 at the end.
        return fade(eff.func_76459_b(), partialTicks);
    }
}
