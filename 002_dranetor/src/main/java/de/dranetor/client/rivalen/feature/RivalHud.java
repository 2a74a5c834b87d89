package de.dranetor.client.rivalen.feature;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.rivalen.RivalenMod;
import de.dranetor.client.rivalen.config.ModConfig;
import de.dranetor.client.rivalen.data.Rival;
import de.dranetor.client.rivalen.data.RivalStore;
import de.dranetor.client.rivalen.util.Tab;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * HUD-Quelle fuer Rivalen.
 *
 * <p>Nur wer gerade angeschaut wird und nicht hinter Bloecken steht, wird angezeigt. Die Anzeige
 * haelt nach dem Wegsehen kurz nach.
 */
public final class RivalHud {

    /** Einzige Instanz. */
    private static final RivalHud INSTANCE = new RivalHud();

    /**
     * "Ziel liegt im Blick"-Schwelle als Cosinus. Das HUD wird nur eingeblendet, wenn der Winkel
     * zur Zielrichtung weniger als {@link ModConfig#aimAngle} Grad abweicht.
     */
    private static double maxCos() {
        // This is compared with a dot product of unit vectors, so a larger cosine means a narrower
        // cone. Example: 4 degrees gives about 0.9976, so the target must lie within 4 degrees of
        // the look direction.
        return Math.cos(Math.toRadians(ModConfig.aimAngle));
    }

    /** Aktuell dargestellte Zeile, {@code null} sofern dieses HUD nichts anbietet. */
    private String text;

    /** Verbleibende Haltezeit in Ticks. */
    private int holdTicks;

    /** Ticks-Zaehler, um die Suche nicht jeden Tick durchzuziehen. */
    private int tick;

    private RivalHud() {}

    /** Einzige Instanz. */
    public static RivalHud get() {
        return INSTANCE;
    }

    /** Sucht nur jeden zweiten Tick nach dem angezeigten Ziel. */
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        try {
            // The hold counts down every tick, ahead of the every-second-tick gate, so hold time
            // is measured in full ticks.
            if (holdTicks > 0 && --holdTicks == 0) text = null;
            if (++tick % 2 != 0) return;
            Minecraft mc = Minecraft.func_71410_x();
            if (!ModConfig.showHud || !Tab.isActive(mc)) {
                // Cleared at once when the HUD is off or Tab is inactive, without waiting for the
                // hold to run out.
                text = null;
                return;
            }
            String t = findTarget(mc);
            if (t != null) {
                text = t;
                // Tenths of a second become ticks: 10 tenths give 20 ticks, one second at 20 ticks
                // per second. A miss does not clear text; the line lingers until the hold runs
                // out.
                holdTicks = ModConfig.holdTenths * 2;
            }
        } catch (Exception e) {
            RivalenMod.LOG.error("Fehler im RivalHud", e);
            text = null;
        }
    }

    /**
     * Naechster angeschauter Gegner mit Geschichte. Steht ein Block zwischen dir und ihm, wird er
     * nicht angezeigt.
     *
     * @return Anzeigezeile des besten Treffers oder null
     */
    private String findTarget(Minecraft mc) {
        Vec3 eyes = mc.field_71439_g.func_174824_e(1.0F);
        Vec3 look = mc.field_71439_g.func_70676_i(1.0F);
        EntityOtherPlayerMP best = null;
        Rival bestRival = null;
        double bestDist = Double.MAX_VALUE;

        for (Object o : new ArrayList<>(mc.field_71441_e.field_73010_i)) {
            if (!(o instanceof EntityOtherPlayerMP)) continue;
            EntityOtherPlayerMP p = (EntityOtherPlayerMP) o;
            if (p.field_70128_L || p.func_82150_aj() || p.func_175149_v()) continue;
            if (Bedwars.isTeammate(mc, p)) continue;   // Teammitglieder nicht anzeigen
            // Nur Gegner mit gespeicherter Geschichte.
            Rival r = RivalStore.get().get(p.func_110124_au());
            if (r == null || !r.hasHistory()) continue;

            // Koerpermitte als Zielpunkt
            Vec3 target = new Vec3(p.field_70165_t, p.field_70163_u + p.field_70131_O * 0.5, p.field_70161_v);
            Vec3 dir = target.func_178788_d(eyes);
            double dist = dir.func_72433_c();
            // Targets closer than half a block are skipped before the direction is normalised.
            if (dist > ModConfig.aimRange || dist < 0.5) continue;
            // Der naechste Treffer gewinnt.
            if (dist >= bestDist) continue;
            // The direction is normalised, so its dot product with the look vector serves as the
            // cosine compared with maxCos().
            double cos = dir.func_72432_b().func_72430_b(look);
            // Liegt die Mitte nicht im Blick, zaehlen auch Fuesse oder Augenhoehe.
            if (cos < maxCos() && !hitsBody(eyes, look, p)) continue;
            // The block check always traces to the body centre, even when only the feet or eye
            // height passed the angle test.
            MovingObjectPosition hit = mc.field_71441_e.func_147447_a(eyes, target, false, true, false);
            // Any block hit on the way hides the player; entity hits do not.
            if (hit != null && hit.field_72313_a == MovingObjectPosition.MovingObjectType.BLOCK) continue;
            // Only candidates closer than the current best get here, so the nearest visible rival
            // wins.
            best = p;
            bestRival = r;
            bestDist = dist;
        }
        if (best == null) return null;
        return line(bestRival);
    }

    /** Trifft der Blick Fuesse oder Augenhoehe (nicht nur die Mitte)? */
    private static boolean hitsBody(Vec3 eyes, Vec3 look, EntityOtherPlayerMP p) {
        // Feet are sampled 0.1 blocks above the player's position.
        double[] ys = {p.field_70163_u + 0.1, p.field_70163_u + p.func_70047_e()};   // Fuesse, Augenhoehe
        for (double y : ys) {
            Vec3 d = new Vec3(p.field_70165_t, y, p.field_70161_v).func_178788_d(eyes);
            // Zero-length vectors are skipped before normalising.
            if (d.func_72433_c() > 0 && d.func_72432_b().func_72430_b(look) >= maxCos()) return true;
        }
        return false;
    }

    /** Aufbau der HUD-Zeile. Beispiel: "Nemesis 1:4 | nutzt oft TNT". */
    public static String line(Rival r) {
        Rival.Category c = r.category();
        StringBuilder sb = new StringBuilder(c.color).append(c.label).append(' ').append(r.balance());
        String extra = null;
        if (!r.notes.isEmpty()) {
            // A note takes precedence over tendencies, and only the last note is shown.
            extra = r.notes.get(r.notes.size() - 1);            // aktuellste Notiz
        } else {
            List<String> t = r.tendencies();
            if (!t.isEmpty()) extra = t.get(0);                  // sonst die haeufigste Tendenz
        }
        if (extra != null) {
            // Cut to 39 characters plus the ellipsis, so the extra text is at most 40 characters.
            if (extra.length() > 40) extra = extra.substring(0, 39) + "…";
            sb.append(" §8| §7").append(extra);
        }
        return sb.toString();
    }

    /**
     * Aktuelle Anzeigezeile.
     *
     * @return Anzeigezeile oder null, wenn das HUD aus ist
     */
    public String text() {
        // The master switch is checked here on read because onTick ignores it. Turning it off
        // hides the line at once, even while text is still set.
        if (!ModConfig.enabled || !ModConfig.showHud) return null;
        return text;
    }
}
