/*
 * Gives durations and pose curves for rank moment animations as functions of age in seconds. Every
 * curve is gated by live(), which rejects non-finite ages and ages outside [0, duration). smooth()
 * gives the eased ramps in and out, and reduced motion swaps them for fixed values.
 */
package de.dranetor.client.module.general;

/** Pure timing and pose math for rank moment animations. */
final class RankMomentMotion {
    static final float PET_SECONDS = 7.0F, ENTRY_SECONDS = 3.2F, VICTORY_SECONDS = 4.0F, SIGNATURE_SECONDS = 8.0F;
    private RankMomentMotion() {}
    /**
     * Smoothstep on a clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    static float smooth(float value) { value = Math.max(0, Math.min(1, value)); return value * value * (3 - 2 * value); }
    static boolean live(float age, float duration) { return Float.isFinite(age) && age >= 0 && age < duration; }
    static boolean safe(boolean lobby, boolean ground, boolean moving, boolean combat, boolean dead) {
        return lobby && ground && !moving && !combat && !dead;
    }
    static boolean victory(boolean won, boolean confirmed, boolean simulated, boolean abrupt, boolean scoreboard, long snapshotAge) {
        // snapshotAge must lie between 0 and 5_000_000_000 inclusive.
        return won && confirmed && !simulated && !abrupt && scoreboard && snapshotAge >= 0 && snapshotAge <= 5_000_000_000L;
    }
    /**
     * An unknown style gets 0. live(age, 0) is never true, so that animation never plays.
     */
    static float duration(String style) {
        return "pet-interactions".equals(style) ? PET_SECONDS
            : "lobby-entry".equals(style) ? ENTRY_SECONDS
            : "victory-pose".equals(style) ? VICTORY_SECONDS
            : "ascend-signature".equals(style) ? SIGNATURE_SECONDS : 0;
    }
    /**
     * Fills out[0..3] with the rest pose, or with the pose for the current phase. The phases are a
     * dip until 0.8, a rise with an arc until 1.65, a hold whose wobble dies out by 2.65, and a
     * return ending at 6.1. Each phase starts where the last ended: at age 0.8 both give (-.9,
     * .31, .06, -6).
     */
    static void pet(float age, boolean reduced, double[] out) {
        out[0] = -.72; out[1] = 1.48; out[2] = -.06; out[3] = 0;
        if (!live(age, PET_SECONDS)) return;
        if (reduced) { out[0] = -.4; out[1] = 1.62; out[2] = 0; return; }
        if (age < .8F) {
            float k = smooth(age / .8F); out[0] -= .18 * k; out[1] -= 1.17 * k; out[2] += .12 * k; out[3] = -6 * k;
        } else if (age < 1.65F) {
            float t = (age - .8F) / .85F; float k = smooth(t); out[0] = -.9 + .5 * k; out[1] = .31 + 1.31 * k + Math.sin(t * Math.PI) * .42; out[2] = .06 * (1 - k); out[3] = -6 * (1 - k);
        } else if (age < 4.9F) {
            out[0] = -.4; out[1] = 1.62; out[2] = 0; out[3] = Math.sin((age - 1.65F) * 3) * Math.max(0, 1 - (age - 1.65F)) * 3;
        } else {
            float t = Math.min(1, (age - 4.9F) / 1.2F); float k = smooth(t); out[0] = -.4 - .32 * k; out[1] = 1.62 - .14 * k + Math.sin(t * Math.PI) * .18; out[2] = -.06 * k;
        }
    }
    /** One small excited bounce; reduced motion returns no bounce. */
    static float petCheer(float age, boolean reduced) {
        // Uses the victory window; the bounce runs from 0.5 to 1.2 and peaks at .18 at age 0.85.
        return reduced || !live(age, VICTORY_SECONDS) ? 0 : (float) Math.sin(Math.min(1, Math.max(0, (age - .5F) / .7F)) * Math.PI) * .18F;
    }
    static float ringRadius(float age, boolean reduced) {
        // Grows over the first 0.55 seconds and shrinks over the last 0.7. At age 1.6 both ramps
        // are 1, giving 1.02.
        if (!live(age, ENTRY_SECONDS)) return 0; return reduced ? 1.02F : 1.02F * smooth(age / .55F) * smooth((ENTRY_SECONDS - age) / .7F);
    }
    static float entryAlpha(float age, boolean reduced) {
        // Full opacity until the last 0.5 seconds, then fades to 0.
        return live(age, ENTRY_SECONDS) ? (reduced ? .65F : .80F) * smooth((ENTRY_SECONDS - age) / .5F) : 0;
    }
    static float signatureProgress(float age, boolean reduced) { return !live(age, SIGNATURE_SECONDS) ? 0 : reduced ? 1 : smooth(age / 1.6F); }
    static float signatureAlpha(float age) { return live(age, SIGNATURE_SECONDS) ? .88F * smooth((SIGNATURE_SECONDS - age) / .65F) : 0; }
}
