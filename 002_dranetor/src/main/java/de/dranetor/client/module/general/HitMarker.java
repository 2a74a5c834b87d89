/*
 * Draws a short ✕ around the crosshair after one of your own attacks visibly damages a living
 * entity, in red and larger on a kill. onAttack remembers the target and a 6-tick window. onTick,
 * at the end of each client tick, confirms the hit or lets the window expire. A confirmed hit
 * stamps the static shownAt and kill fields, and onOverlay draws from those for 250 ms.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.EntityLivingBase;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Treffer-Marker: ein kurzer ✕ ums Fadenkreuz, wenn ein Schlag dem Gegner Schaden zufuegt -
 * rot statt weiss bei einem Kill. Die Erkennung laeuft wie der Hitsound ueber den clientseitigen
 * Hurt-Flag des Gegners; ein Schlag, der keinen Schaden macht, zeigt nichts.
 */
public final class HitMarker extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    private EntityLivingBase target;
    private int wait;
    /**
     * Static, so the last confirmed hit stays visible to the overlay after target has been
     * cleared.
     */
    private static long shownAt;
    private static boolean kill;

    public HitMarker() {
        super("hitmarker", "Treffer-Marker", "\u2715 am Fadenkreuz bei Treffern, rot bei Kills", Category.OPTIK);
    }

    @Override public String icon() { return "target"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent e) {
        if (!ON.on()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (e.entityPlayer != mc.field_71439_g || !(e.target instanceof EntityLivingBase)) return;
        target = (EntityLivingBase) e.target;
        wait = 6;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        // A null target means no attack is waiting for confirmation.
        if (e.phase != TickEvent.Phase.END || target == null) return;
        // A hurtTime of 8 or more right after the attack counts as a hit. A dead target or one
        // with health at or below 0 counts as a kill, even without a hurt pulse.
        if (target.field_70737_aN >= 8 || target.field_70128_L || target.func_110143_aJ() <= 0f) {
            shownAt = System.currentTimeMillis();
            kill = target.field_70128_L || target.func_110143_aJ() <= 0f;
            target = null;
        } else if (--wait <= 0) target = null;
    }

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post e) {
        if (!ON.on() || e.type != RenderGameOverlayEvent.ElementType.CROSSHAIRS) return;
        // Nothing is drawn while IronHud.othersNow() is below 0.01.
        if (IronHud.othersNow() < 0.01f) return;
        long age = System.currentTimeMillis() - shownAt;
        if (age > 250) return;
        float cx = e.resolution.func_78326_a() / 2f, cy = e.resolution.func_78328_b() / 2f;
        // Fades linearly. Example: at age 125 ms, a = 127.
        int a = (int) (255 * (1f - age / 250f)); // Ausklingen
        int col = Render.withAlpha(kill ? 0xFFFF4040 : 0xFFFFFFFF, a);
        // Each arm runs diagonally from 3 px to 6 px from the screen center, or to 8 px on a kill.
        float in = 3f, out = kill ? 8f : 6f;
        Render.line(cx - in, cy - in, cx - out, cy - out, 1.5f, col);
        Render.line(cx + in, cy - in, cx + out, cy - out, 1.5f, col);
        Render.line(cx - in, cy + in, cx - out, cy + out, 1.5f, col);
        Render.line(cx + in, cy + in, cx + out, cy + out, 1.5f, col);
    }
}
