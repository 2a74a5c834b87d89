/*
 * Decides whether a target counts as in reach of a player. It measures from the player's eye point
 * to the nearest point of the target's box, grown by the target's border on every side, and then
 * also requires the player's check against the target to pass.
 */
package de.dranetor.client.module.general;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.Vec3;

final class TrainingContact {
    private TrainingContact() {}

    static boolean reachable(EntityLivingBase player, Entity target, double range) {
        Vec3 eyes = player.func_174824_e(1f);
        double border = target.func_70111_Y();
        AxisAlignedBB box = target.func_174813_aQ().func_72314_b(border, border, border);
        // On each axis the gap is zero when the eye lies inside the box span, otherwise it is the
        // distance to the nearer face; box x 0..1 with eye x 3 gives dx 2.
        double dx = Math.max(0, Math.max(box.field_72340_a - eyes.field_72450_a, eyes.field_72450_a - box.field_72336_d));
        double dy = Math.max(0, Math.max(box.field_72338_b - eyes.field_72448_b, eyes.field_72448_b - box.field_72337_e));
        double dz = Math.max(0, Math.max(box.field_72339_c - eyes.field_72449_c, eyes.field_72449_c - box.field_72334_f));
        // Squared distance is compared with squared range, so no square root is needed.
        return dx * dx + dy * dy + dz * dz <= range * range && player.func_70685_l(target);
    }
}
