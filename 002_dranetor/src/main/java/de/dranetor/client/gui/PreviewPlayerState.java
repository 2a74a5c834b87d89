/*
 * Puts a player entity into a neutral pose and later puts it back. The constructor first copies
 * every field it will touch into final fields, then overwrites them. close writes each saved value
 * back, so the constructor must run before the work that needs the neutral pose and close after
 * it. As an AutoCloseable it fits a try-with-resources block.
 */
package de.dranetor.client.gui;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.entity.Entity;

final class PreviewPlayerState implements AutoCloseable {

    private final EntityPlayerSP player;
    private final double chaseX, chaseY, chaseZ;
    private final double prevChaseX, prevChaseY, prevChaseZ;
    private final float limb, amount, prevAmount, walk, prevWalk, camera, prevCamera;
    private final float swing, prevSwing, body, prevBody, yaw, prevYaw, pitch, prevPitch;
    private final float head, prevHead;
    private final boolean sneaking;
    private final Entity riding;

    PreviewPlayerState(EntityPlayerSP player) {
        this.player = player;
        chaseX = player.field_71094_bP; chaseY = player.field_71095_bQ; chaseZ = player.field_71085_bR;
        prevChaseX = player.field_71091_bM; prevChaseY = player.field_71096_bN; prevChaseZ = player.field_71097_bO;
        limb = player.field_70754_ba; amount = player.field_70721_aZ; prevAmount = player.field_70722_aY;
        walk = player.field_70140_Q; prevWalk = player.field_70141_P; camera = player.field_71109_bG;
        prevCamera = player.field_71107_bF; swing = player.field_70733_aJ; prevSwing = player.field_70732_aI;
        body = player.field_70761_aq; prevBody = player.field_70760_ar; yaw = player.field_70177_z;
        prevYaw = player.field_70126_B; pitch = player.field_70125_A; prevPitch = player.field_70127_C;
        head = player.field_70759_as; prevHead = player.field_70758_at;
        // Saved as false when field_71158_b is null; close then skips the write as well, so the
        // flag is only touched when that object exists.
        sneaking = player.field_71158_b != null && player.field_71158_b.field_78899_d;
        riding = player.field_70154_o;

        // Each current chase field takes field_70165_t, field_70163_u or field_70161_v and each
        // previous one takes field_70169_q, field_70167_r or field_70166_s, so both chase sets
        // match those values pair for pair.
        player.field_71094_bP = player.field_70165_t; player.field_71091_bM = player.field_70169_q;
        player.field_71095_bQ = player.field_70163_u; player.field_71096_bN = player.field_70167_r;
        player.field_71085_bR = player.field_70161_v; player.field_71097_bO = player.field_70166_s;
        // Chained assignments zero the current and previous value of each pair together, so both
        // sides agree at 0.
        player.field_70722_aY = player.field_70721_aZ = player.field_70754_ba = 0.0F;
        player.field_70141_P = player.field_70140_Q = 0.0F;
        player.field_71107_bF = player.field_71109_bG = 0.0F;
        player.field_70732_aI = player.field_70733_aJ = 0.0F;
        player.field_70760_ar = player.field_70761_aq = player.field_70126_B = player.field_70177_z = 0.0F;
        player.field_70758_at = player.field_70759_as = 0.0F;
        player.field_70127_C = player.field_70125_A = 0.0F;
        if (player.field_71158_b != null) player.field_71158_b.field_78899_d = false;
        // Detached only until close, which reattaches the saved entity.
        player.field_70154_o = null;
    }

    @Override
    public void close() {
        // Restores exactly the fields the constructor changed, overwriting any change made to them
        // in between; the saved values are final, so a second close writes the same values again.
        player.field_71094_bP = chaseX; player.field_71095_bQ = chaseY; player.field_71085_bR = chaseZ;
        player.field_71091_bM = prevChaseX; player.field_71096_bN = prevChaseY; player.field_71097_bO = prevChaseZ;
        player.field_70754_ba = limb; player.field_70721_aZ = amount; player.field_70722_aY = prevAmount;
        player.field_70140_Q = walk; player.field_70141_P = prevWalk;
        player.field_71109_bG = camera; player.field_71107_bF = prevCamera;
        player.field_70733_aJ = swing; player.field_70732_aI = prevSwing;
        player.field_70761_aq = body; player.field_70760_ar = prevBody;
        player.field_70177_z = yaw; player.field_70126_B = prevYaw;
        player.field_70125_A = pitch; player.field_70127_C = prevPitch;
        player.field_70759_as = head; player.field_70758_at = prevHead;
        if (player.field_71158_b != null) player.field_71158_b.field_78899_d = sneaking;
        player.field_70154_o = riding;
    }
}
