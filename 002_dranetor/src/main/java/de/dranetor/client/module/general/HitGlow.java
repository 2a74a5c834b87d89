/*
 * Makes players hit by your own attacks glow briefly. A hit only counts once the target's hurtTime
 * rises after the attack. onAttack records each hit target in a shared static map and starts a
 * short wait. onTick, at the end of each client tick, turns a rise in hurtTime into a glow of up
 * to 10 ticks, counts it down and drops finished or stale entries. Render code reads the same map
 * through isGlowing and tint. The map is cleared on a world change or when the module is toggled,
 * and every read also checks the world.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ColorSetting;
import de.dranetor.client.setting.SliderSetting;

import java.nio.FloatBuffer;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.potion.Potion;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Laesst getroffene Spieler fuer einen kurzen Moment in deiner Wunschfarbe aufleuchten.
 *
 * Ein Krit leuchtet staerker auf und blitzt kurz weiss, bevor er in den Farbton uebergeht.
 */
public final class HitGlow extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ColorSetting COLOR = new ColorSetting("color", "Farbe",
            new int[]{0xFF55FFFF, 0xFFFF5555, 0xFF55FF55, 0xFF5599FF, 0xFFFF55FF, 0xFFFFFF55, 0xFFFFFFFF},
            new String[]{"T\u00fcrkis", "Rot", "Gr\u00fcn", "Blau", "Pink", "Gelb", "Wei\u00df"}, 0xFF55FFFF);
    static final SliderSetting OPACITY = (SliderSetting) new SliderSetting("opacity", "Deckkraft", 5.0, 100.0, 5.0, 80.0)
            .suffix("%").desc("Wie stark der getroffene Spieler eingef\u00e4rbt wird",
                              "How strongly the hit player is tinted");
    static final BoolSetting CRIT_FLASH = new BoolSetting("critFlash", "Krit-Blitz", true);

    /**
     * Per-target state. An entry is in one of two phases: waiting (wait > 0), where it watches for
     * hurtTime to rise, or glowing (glow > 0).
     */
    private static final class Hit {
        int hurt;   // zuletzt gesehene hurtTime des Ziels
        int wait;   // Ticks, in denen noch auf den Anstieg der hurtTime gewartet wird
        int glow;   // Ticks der Einfaerbung
        boolean crit;
    }

    /**
     * Identity map, so lookups from isGlowing and tint with a plain Object match only the exact
     * same entity instance.
     */
    private static final Map<EntityPlayer, Hit> hits = new IdentityHashMap<>();
    /**
     * The world the map entries belong to. If it differs from the current world, onTick clears the
     * map and isGlowing returns false.
     */
    private static World world;

    public HitGlow() {
        super("hitglow", "Treffer-Leuchten", "Getroffene Spieler leuchten kurz in deiner Wunschfarbe auf", Category.OPTIK);
    }

    @Override public String icon() { return "sparkle"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(COLOR);
        add(OPACITY);
        add(CRIT_FLASH);
        about("Wenn dein Schlag einen Spieler trifft, leuchtet er kurz in deiner Farbe auf. Krits blitzen heller.");
        ON.onChange(hits::clear);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || mc.field_71441_e == null || event.entityPlayer != mc.field_71439_g) return;
        if (!(event.target instanceof EntityPlayer)
                || event.target == mc.field_71439_g
                || event.target.field_70170_p != mc.field_71441_e || event.target.field_70128_L) return;
        // Entries from a previous world are dropped before a new one is added.
        if (world != mc.field_71441_e) { hits.clear(); world = mc.field_71441_e; }
        EntityPlayer p = (EntityPlayer) event.target;
        Hit h = hits.get(p);
        if (h == null) { h = new Hit(); hits.put(p, h); }
        // The baseline is the hurtTime at the moment of the attack. Only a rise above it counts as
        // a hit.
        h.hurt = p.field_70737_aN;
        h.wait = 6;
        // Crit is judged from the attacker's state at the moment of the swing, not when the hit is
        // confirmed.
        h.crit = crit(mc.field_71439_g);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Clears the map and also adopts the current world, so the first tick after a world switch
        // starts with an empty map.
        if (!ON.on() || mc.field_71439_g == null || world != mc.field_71441_e) { hits.clear(); world = mc.field_71441_e; return; }

        Iterator<Map.Entry<EntityPlayer, Hit>> it = hits.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<EntityPlayer, Hit> e = it.next();
            EntityPlayer p = e.getKey();
            Hit h = e.getValue();
            // Drops entries whose player no longer belongs to this world, is dead, or is no longer
            // the entity the world returns for its id.
            if (p.field_70170_p != world || world.func_73045_a(p.func_145782_y()) != p || p.field_70128_L) { it.remove(); continue; }
            // Glow counts down before the wait check, so a glow started in this tick keeps its
            // full length until the next tick.
            if (h.glow > 0) h.glow--;
            if (h.wait > 0) {
                // Example: the baseline is 0 and the next tick shows hurtTime 10, so glow becomes
                // 10 and the wait ends. If hurtTime does not rise, the baseline follows it
                // downward and wait drops by one. After 6 ticks with no rise, the entry is removed
                // below.
                if (p.field_70737_aN > h.hurt) { h.glow = Math.min(10, p.field_70737_aN); h.wait = 0; }
                else { h.hurt = p.field_70737_aN; h.wait--; }
            }
            if (h.wait == 0 && h.glow == 0) it.remove();
        }
    }

    /** Lesezugriff fuer den Hurt-Tint. */
    public static boolean isGlowing(Object entity) {
        if (!ON.on() || world != Minecraft.func_71410_x().field_71441_e) return false;
        Hit h = hits.get(entity);
        return h != null && h.glow > 0;
    }

    /**
     * True only when fall distance is positive and all five other checks on the attacker's state
     * pass.
     */
    private static boolean crit(EntityPlayer p) {
        return p.field_70143_R > 0f && !p.field_70122_E && !p.func_70617_f_() && !p.func_70090_H()
            && !p.func_70115_ae() && !p.func_70644_a(Potion.field_76440_q);
    }

    /**
     * Schreibt die Einfaerbung fuer einen leuchtenden Spieler: ein frischer Treffer blitzt kurz
     * weiss auf, danach klingt die Farbe mit der verbleibenden Leuchtzeit ab.
     *
     * @param buffer float-Buffer im Layout (r,g,b,a)
     */
    public static void tint(FloatBuffer buffer, Object entity, float partialTicks) {
        if (!isGlowing(entity)) return;
        Hit h = hits.get(entity);
        // Example: glow 10 at partialTicks 0 gives t = 1. Glow 5 at partialTicks 0.5 gives t =
        // 0.45.
        float t = Math.max(0f, Math.min(1f, (h.glow - partialTicks) / 10f)); // 1 = frischer Treffer
        boolean crit = h.crit && CRIT_FLASH.on();
        // The setting range 5 to 100 maps to 0.05 to 1.0.
        float opacity = (float) (OPACITY.get().doubleValue() / 100D);

        // Weiss nur ganz zu Beginn (Blitz), dann sinkt es
        float white = Math.max(0f, (t - 0.7f) / 0.3f) * (crit ? 0.85f : 0.45f);
        // Alpha faellt mit der Leuchtzeit ab, Krits bekommen einen kleinen Aufschlag
        float shape = (t * t * 0.55f + t * 0.25f + (crit ? 0.1f * t : 0f)) / 0.8f;
        float alpha = Math.min(1f, shape * opacity);
        int color = COLOR.color();
        // The color is unpacked as ARGB. Its alpha byte is ignored, because alpha comes from the
        // fade.
        float r = ((color >> 16) & 0xFF) / 255f, g = ((color >> 8) & 0xFF) / 255f, b = (color & 0xFF) / 255f;

        // Each channel is blended toward 1 by the white share, so white = 0 leaves the chosen
        // color unchanged.
        buffer.put(0, r + (1f - r) * white);
        buffer.put(1, g + (1f - g) * white);
        buffer.put(2, b + (1f - b) * white);
        buffer.put(3, alpha);
    }
}
