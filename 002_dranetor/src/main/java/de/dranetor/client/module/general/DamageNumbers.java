/*
 * Shows a floating number above a living entity after the local player hits it, giving how much
 * health the hit cost. An attack event records the target id, its health and a timestamp in a
 * pending list. Each client tick end compares that record with the current health, and once health
 * has dropped it moves a finished number (position, damage, spawn time) into a second list and
 * drops stale entries. The world render pass draws each finished number as camera-facing text that
 * rises and fades over the configured lifetime, and both lists are cleared whenever there is no
 * world or the module is off.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Nach jedem eigenen Treffer steigt über dem Gegner kurz eine Zahl mit dem verlorenen Leben auf.
 */
public final class DamageNumbers extends Module {

    /**
     * Hidden flag that init binds to the module's enabled state; every handler checks it before
     * doing work.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting UNIT = new ModeSetting("unit", "Einheit", new String[] { "Herzen", "Leben (HP)" }, "Herzen");
    static final SliderSetting SIZE = new SliderSetting("size", "Größe", 50, 200, 10, 100);
    /**
     * Lifetime in seconds; onTick and onRender multiply it by 1000, so a value of 1.5 gives 1500
     * ms.
     */
    static final SliderSetting TIME = new SliderSetting("time", "Dauer", 0.5, 2.5, 0.1, 1.0);

    /** Treffer, deren HP-Drop noch bestätigt werden muss: Entity-ID, Ausgangs-Leben, Zeitpunkt. */
    private final List<double[]> pending = new ArrayList<>();
    /** Fertige Zahlen: x, y, z, damage, spawn (Zeitpunkt in ms). */
    private final List<double[]> numbers = new ArrayList<>();

    /**
     * Set by init so the static debugAdd can reach the instance's number list, so debugAdd relies
     * on init having run first.
     */
    private static DamageNumbers last;

    public DamageNumbers() {
        super("damagenumbers", "Schadens-Zahlen", "Zeigt über dem Gegner, wie viel Leben dein Treffer gekostet hat",
                Category.OPTIK);
    }

    @Override
    public String icon() {
        return "burst";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        about("Nach jedem Treffer steigt kurz eine Zahl über dem Gegner auf: so viele Herzen hat er "
                + "verloren. So siehst du, ob Schwert, Rüstung oder Schlagabstand wirklich Schaden machen.");
        add(UNIT.desc("Herzen (1 Herz = 2 Leben) oder Lebenspunkte"));
        add(SIZE.suffix(" %").desc("Wie groß die Zahlen sind"));
        add(TIME.suffix(" s").desc("Wie lange die Zahlen zu sehen sind"));
        last = this;
        SafeEvents.register(this);
    }

    /** Debug: drei Zahlen direkt vor dem Spieler (Schadens-Stufen-Farben). */
    public static void debugAdd() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            return;
        }
        // Forward offset is (-sin, cos)·d and sideways offset is (cos, sin)·side, so i=0 sits 0.8
        // ahead and 0.35 to one side, and i=2 sits 1.0 ahead and 0.35 to the other side.
        double yaw = Math.toRadians(mc.field_71439_g.field_70177_z);
        // The spawn time is set back 150 ms, so the debug numbers start slightly into their rise
        // and fade.
        long now = System.currentTimeMillis() - 150;
        // These damages fall in the white (<3), yellow (3–5) and red (≥8) colour buckets used by
        // onRender.
        double[] dmg = { 1.5, 4, 9 };
        for (int i = 0; i < 3; i++) {
            double d = 0.8 + i * 0.1;
            double side = (i - 1) * 0.35;
            instance().numbers.add(new double[] {
                    mc.field_71439_g.field_70165_t - Math.sin(yaw) * d + Math.cos(yaw) * side,
                    mc.field_71439_g.field_70163_u + 1.9,
                    mc.field_71439_g.field_70161_v + Math.cos(yaw) * d + Math.sin(yaw) * side,
                    dmg[i], now });
        }
    }

    private static DamageNumbers instance() {
        return last;
    }

    /** Jeder Schlag zählt — mit dem Ausgangs-Leben, das später die Differenz liefert. */
    @SubscribeEvent
    public void onAttack(AttackEntityEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only the local player's own attacks on living targets are tracked.
        if (!ON.get() || e.entityPlayer != mc.field_71439_g || !(e.target instanceof EntityLivingBase)) {
            return;
        }
        // The health read here is the value before the hit lands; onTick later subtracts the
        // current health from it. The entity id is stored as a double, which holds any int
        // exactly.
        pending.add(new double[] { e.target.func_145782_y(), ((EntityLivingBase) e.target).func_110143_aJ(),
                System.currentTimeMillis() });
        // Caps the queue at 12 by evicting the oldest hit.
        if (pending.size() > 12) {
            pending.remove(0);
        }
    }

    /** Jeder Tick: Alter Trefferwert gegen aktuelles HP vergleichen, abgelaufene Einträge streichen. */
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs once per tick by ignoring the START phase.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        // Clearing here stops ids from a previous world from matching entities in a new one.
        if (mc.field_71441_e == null || !ON.get()) {
            pending.clear();
            numbers.clear();
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<double[]> it = pending.iterator();
        while (it.hasNext()) {
            double[] p = it.next();
            Entity t = mc.field_71441_e.func_73045_a((int) p[0]);
            // An entry is dropped if the entity is gone or not living, or if no health drop was
            // seen within 700 ms of the attack.
            if (!(t instanceof EntityLivingBase) || now - (long) p[2] > 700) {
                it.remove();
                continue;
            }
            double hp = ((EntityLivingBase) t).func_110143_aJ();
            // The 0.05 margin ignores tiny float changes. For example, a stored 20.0 and a current
            // 14.0 create a number with damage 6.0 placed 0.25 above the entity's height.
            if (hp < p[1] - 0.05) {
                numbers.add(new double[] { t.field_70165_t, t.field_70163_u + t.field_70131_O + 0.25, t.field_70161_v,
                        p[1] - hp, now });
                it.remove();
                continue;
            }
            // The baseline is only raised after 120 ms, while field_70737_aN is positive and
            // health has risen by more than 0.05.
            if (now - (long) p[2] > 120 && ((EntityLivingBase) t).field_70737_aN > 0 && hp > p[1] + 0.05) {
                p[1] = hp; // Leben ist gestiegen: Ausgangswert nachziehen
            }
        }
        // Numbers older than the lifetime are removed here, and onRender also stops drawing them
        // through its fade cut-off.
        long life = (long) (TIME.value() * 1000);
        Iterator<double[]> it2 = numbers.iterator();
        while (it2.hasNext()) {
            if (now - (long) it2.next()[4] > life) {
                it2.remove();
            }
        }
    }

    @SubscribeEvent
    public void onRender(RenderWorldLastEvent e) {
        // No drawing at all while PovCapture.cleanVisuals() returns true.
        if (PovCapture.cleanVisuals()) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.get() || numbers.isEmpty() || mc.field_71439_g == null) {
            return;
        }
        RenderManager rm = mc.func_175598_ae();
        FontRenderer fr = mc.field_71466_p;
        long now = System.currentTimeMillis();
        long life = (long) (TIME.value() * 1000);
        boolean hearts = UNIT.index() == 0;
        for (double[] n : numbers) {
            // f is the age as a fraction of the lifetime, clamped to 1. It drives both the rise
            // and the fade.
            float f = Math.min(1f, (now - (long) n[4]) / (float) life);
            double dmg = n[3];
            // In heart mode damage is halved, so 7 HP becomes "-3.5♥"; otherwise it shows "-7.0".
            // Locale.ROOT keeps a dot as the decimal separator.
            String s = "-" + (hearts ? String.format(Locale.ROOT, "%.1f", dmg / 2) + "♥"
                    : String.format(Locale.ROOT, "%.1f", dmg));
            // Farbe nach Schwere: weiß → gelb → orange → rot
            int g = dmg >= 8 ? 0xFF3030 : dmg >= 5 ? 0xFF8A30 : dmg >= 3 ? 0xFFD040 : 0xFFFFFF;
            // spät sackt die Sichtbarkeit weich weg (quadratisch), kein harter Abbruch
            int alpha = (int) (255 * (1f - f * f));
            // alpha = 255·(1−f²), so f=0.5 gives 191. Numbers are skipped once alpha falls below
            // 8, which is roughly f > 0.984.
            if (alpha < 8) {
                continue;
            }
            // Grundgröße aus der Einstellung, starker Schaden wird bis zu 60 % größer
            float scale = 0.026f * (float) SIZE.value() / 100f * (1f + (float) Math.min(0.6, dmg / 20.0));
            GlStateManager.func_179094_E();
            // Positions are made relative to the render manager's viewer coordinates, and the text
            // climbs 0.9 blocks over its lifetime.
            GlStateManager.func_179137_b(n[0] - rm.field_78730_l, n[1] + f * 0.9 - rm.field_78731_m,
                    n[2] - rm.field_78728_n);
            // Yaw and pitch rotations turn the text toward the camera; pitch is negated when
            // field_74320_O is 2.
            GlStateManager.func_179114_b(-rm.field_78735_i, 0, 1, 0);
            GlStateManager.func_179114_b(rm.field_78732_j * (mc.field_71474_y.field_74320_O == 2 ? -1 : 1), 1, 0, 0);
            // Negative x and y scale flip the font's screen-space orientation into world space.
            GlStateManager.func_179152_a(-scale, -scale, scale);
            // Lighting is disabled and alpha blending is enabled (770/771 are GL_SRC_ALPHA /
            // GL_ONE_MINUS_SRC_ALPHA) for the draw, then both are restored in reverse order.
            GlStateManager.func_179140_f();
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0);
            // The text is centred horizontally on the point. Colour is ARGB, with the fade alpha
            // in the top byte.
            Render.textWorld(s, -Render.widthGame(s) / 2f, 0, (alpha << 24) | g, true);
            GlStateManager.func_179084_k();
            GlStateManager.func_179145_e();
            GlStateManager.func_179121_F();
        }
        // The colour is reset to opaque white after the loop so later rendering is not tinted.
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }
}
