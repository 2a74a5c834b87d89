/*
 * Adds client-side hit particles when the local player attacks. Each AttackEntityEvent from
 * field_71439_g runs AMOUNT rounds. Each round makes at most one CRIT call and one CRIT_MAGIC call
 * to field_71452_i.func_178926_a for the target. The settings are static, so the handler reads
 * them directly.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.util.EnumParticleTypes;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Extra hit particles on your own attacks, purely cosmetic. */
public final class Particles extends Module {
    /**
     * Hidden from the settings list and bound to the module's enabled state in init, so toggling
     * the module flips it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting AMOUNT = new SliderSetting("amount", "Menge", 1, 8, 1, 2);
    static final BoolSetting ALWAYS_CRIT = new BoolSetting("alwaysCrit", "Immer Krit-Partikel", false);
    static final BoolSetting SHARP = new BoolSetting("sharp", "Schärfe-Partikel", true);

    public Particles() { super("particles", "Mehr Partikel", "Mehr Treffer-Partikel bei deinen Schlägen (nur Optik)", Category.OPTIK); }
    
    @Override
    public void init() {
        bindEnabled(ON::get, ON::set); add(AMOUNT.suffix("x").desc("Zusätzliche Partikel-Wolken pro Treffer")); add(ALWAYS_CRIT.desc("Krit-Sterne bei jedem Treffer, nicht nur bei Sprung-Treffern"));
        add(SHARP.desc("Blaue Partikel, wenn dein Schwert verzaubert ist")); SafeEvents.register(this); }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Ignores attack events from any player other than field_71439_g, and skips when
        // field_71452_i is null.
        if (!ON.on() || e.entityPlayer != mc.field_71439_g || mc.field_71452_i == null) return;
        Entity target = e.target; EntityPlayer p = mc.field_71439_g;
        // crit needs a positive field_70143_R, a false field_70122_E, both method checks false and
        // a null field_70154_o. ALWAYS_CRIT bypasses all of these.
        boolean crit = p.field_70143_R > 0 && !p.field_70122_E && !p.func_70617_f_() && !p.func_70090_H() && p.field_70154_o == null;
        // The held item must be non-null, must pass func_77948_v, and must not be
        // Items.field_151055_y.
        boolean enchanted = p.func_70694_bm() != null && p.func_70694_bm().func_77948_v() && p.func_70694_bm().func_77973_b() != Items.field_151055_y;
        // AMOUNT.value() is truncated to an int. Example: at 3, with crit and an enchanted item,
        // six calls are made; when neither particle condition holds, the loop does nothing.
        for (int i = 0; i < (int) AMOUNT.value(); i++) { if (crit || ALWAYS_CRIT.on()) mc.field_71452_i.func_178926_a(target, EnumParticleTypes.CRIT); if (SHARP.on() && enchanted) mc.field_71452_i.func_178926_a(target, EnumParticleTypes.CRIT_MAGIC); } } }
