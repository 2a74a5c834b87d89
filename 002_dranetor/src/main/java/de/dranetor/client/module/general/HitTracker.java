package de.dranetor.client.module.general;

import de.dranetor.client.core.SafeEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Zaehlt eure Treffer und Treffer-Kombos, erlittene Treffer in Folge und merkt die Reichweite des
 * letzten Treffers.
 *
 * Zum Treffer wird nicht der Klick gezaehlt, sondern der Hurt-Flag des angegriffenen Ziels: er muss
 * binnen der Bestaetigungsfrist nach dem Schlag nahe an sein Maximum springen. Alle Nutzer teilen
 * sich diesen einen Zaehler.
 */
public final class HitTracker {

    /**
     * Single shared instance. Event registration waits until get() is first called.
     */
    private static final HitTracker INSTANCE = new HitTracker();

    private static final long CONFIRM_MS = 600;

    private Entity pending;
    private long pendingAt;
    private double pendingDist;
    private int pendingHurt;
    private int combo;
    private long hitCount;
    private long lastHit;
    private int takenCombo;
    private long lastTaken;
    private double lastReach = -1;
    private long lastReachAt;
    private int ownHurt;
    private boolean registered;

    private HitTracker() {}

    public static HitTracker get() {
        // The flag makes registration happen once, however many callers use get().
        if (!INSTANCE.registered) { INSTANCE.registered = true; SafeEvents.register(INSTANCE); }
        return INSTANCE;
    }

    public long hitCount() { return hitCount; }
    public int combo() { return combo; }
    /** Erlittene Treffer in Folge, ohne eigenen Treffer dazwischen. */
    public int takenCombo() { return takenCombo; }
    /** Reichweite des jeweils letzten Treffers in Blocks, -1 wenn noch keiner war. */
    public double lastReach() { return lastReach; }
    public long lastReachAt() { return lastReachAt; }

    /** Merkt sich das Ziel des eigenen Angriffs samt Reichweite und aktueller hurtTime. */
    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.entityPlayer != mc.field_71439_g || !(event.target instanceof EntityLivingBase)) return;
        pending = event.target;
        pendingAt = System.currentTimeMillis();
        pendingDist = reach(mc.field_71439_g, event.target);
        // Baseline for the confirmation. A hit needs the value to rise above it.
        pendingHurt = ((EntityLivingBase) event.target).field_70737_aN;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        long now = System.currentTimeMillis();
        if (mc.field_71439_g == null || mc.field_71441_e == null) {
            // Only the combos and the pending target reset. hitCount keeps growing, so callers
            // reading deltas stay consistent.
            combo = 0; takenCombo = 0; pending = null; return;
        }
        // Treffer bestaetigen: hurtTime des Ziels steigt innerhalb der Frist nahe an ihr Maximum.
        if (pending != null) {
            // The cast holds because onAttack only stores EntityLivingBase targets.
            EntityLivingBase t = (EntityLivingBase) pending;
            // The 600 ms deadline uses wall-clock time, not ticks.
            if (now - pendingAt > CONFIRM_MS || t.field_70128_L) pending = null;
            else if (t.field_70737_aN > pendingHurt && t.field_70737_aN >= t.field_70738_aO - 3) {
                combo++; hitCount++;
                ProfileRewards.ownHit();
                takenCombo = 0; lastHit = now;
                lastReach = pendingDist; lastReachAt = now;
                pending = null;
            } else pendingHurt = Math.min(pendingHurt, t.field_70737_aN);
        }
        // Selbst erlittene Treffer: eigene hurtTime springt nahe an ihr Maximum.
        int hurt = mc.field_71439_g.field_70737_aN;
        // Same rule for the own player. A hit taken also breaks the own hit combo.
        if (hurt > ownHurt && hurt >= mc.field_71439_g.field_70738_aO - 3) {
            combo = 0; takenCombo++; lastTaken = now;
        }
        ownHurt = hurt;
        // The hit combo expires 2.5 s after the last confirmed hit.
        if (now - lastHit > 2500) combo = 0;
        // Nach 2,5 s ohne erlittenen Treffer oder beim Tod zuruecksetzen
        if (now - lastTaken > 2500 || mc.field_71439_g.func_110143_aJ() <= 0) takenCombo = 0;
    }

    /** Abstand vom Auge zum naechsten Punkt der um den Kollisionsrand erweiterten Hitbox. */
    private static double reach(EntityPlayer p, Entity target) {
        Vec3 eye = p.func_174824_e(1.0f);
        float b = target.func_70111_Y();
        AxisAlignedBB bb = target.func_174813_aQ().func_72314_b(b, b, b);
        // Clamping each eye coordinate into the box gives its nearest point. An eye inside the box
        // yields 0.
        double x = Math.max(bb.field_72340_a, Math.min(bb.field_72336_d, eye.field_72450_a));
        double y = Math.max(bb.field_72338_b, Math.min(bb.field_72337_e, eye.field_72448_b));
        double z = Math.max(bb.field_72339_c, Math.min(bb.field_72334_f, eye.field_72449_c));
        return eye.func_72438_d(new Vec3(x, y, z));
    }
}
