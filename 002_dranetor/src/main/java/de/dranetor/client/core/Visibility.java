/*
 * Decides whether the local player can see another player. Cheap rejections run first, then the
 * game's line-of-sight test.
 */
package de.dranetor.client.core;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;

/** Was der eigene Spieler selbst sehen kann: nah genug, nicht unsichtbar, freie Sichtlinie. */
public final class Visibility {
    private Visibility() {
    }

    /** Sieht der eigene Spieler {@code p} innerhalb von {@code range} Blöcken? */
    public static boolean canSee(Minecraft mc, EntityPlayer p, double range) {
        EntityPlayer self = mc.field_71439_g;
        // Missing players, the local player itself and players for which that flag check is true
        // are never counted as seen.
        if (self == null || p == null || p == self || p.func_82150_aj()) return false;
        // Compared against the squared range, so no square root is needed; range 8 allows a
        // squared distance of up to 64.
        if (self.func_70068_e(p) > range * range) return false;
        // The game's own line-of-sight test from eye to eye, blocked by solid blocks.
        return self.func_70685_l(p);
    }
}
