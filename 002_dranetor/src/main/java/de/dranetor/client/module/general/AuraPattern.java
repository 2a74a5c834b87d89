/*
 * Computes where, how bright and in what colour each particle of an animated aura is drawn, from
 * its index, the particle count, a time value and a numeric style. phase gives each particle a
 * repeating 0..1 position in its cycle, and radius, height and alpha turn that phase into
 * distance, vertical offset and opacity. angle places the particle around the centre, and tint
 * picks its colour. The methods are static and keep no state, so a caller can combine them freely
 * per particle and frame.
 */
package de.dranetor.client.module.general;

import java.awt.Color;

final class AuraPattern {
    private AuraPattern() {}

    /**
     * Spreads particles evenly by index and advances them with time at a speed set by the style,
     * keeping only the fractional part. Example: particle 3 of 12, time 2, style 7 gives 0.25 +
     * 0.9 = 1.15, so the phase is 0.15.
     */
    static float phase(final int particle, final int particleCount, final float time, final int style) {
        final float speed = style == 7 ? 0.45F : style == 16 ? 0.55F
                : style == 9 || style == 12 ? 0.12F
                : style == 8 || style == 10
                ? 0.13F : 0.28F;
        final double raw = particle / (double) particleCount + time * speed;
        return (float) (raw - Math.floor(raw));
    }

    static double angle(final int particle, final int particleCount, final float time, final int style) {
        if (style == 14 || style == 15)
            return particle / (double) particleCount * Math.PI * 6.0 + time * 0.7;
        final double speed = style == 16 ? 0.0
                : style == 11 ? 1.1
                : style == 8 || style == 9
                || style == 12 ? 0.3 : 0.65;
        // Each particle is offset by a fixed step per index, so neighbours do not line up. Style
        // 16 uses speed 0 and stays still, and style 5 adds a second twist across the particle
        // range.
        return particle * 2.3999632297 + time * speed
                + (style == 5 ? particle / (double) particleCount * Math.PI * 4.0 : 0.0);
    }

    static double radius(final float phase, final int style) {
        if (style == 7)
            return 0.46 + phase * 0.25;
        if (style == 11)
            return 0.62 + 0.08 * Math.sin(phase * Math.PI * 2.0);
        return style == 5 || style == 15
                ? 0.57 + 0.07 * Math.sin(phase * Math.PI * 4.0) : 0.68;
    }

    /**
     * Example: style 8 at phase 0.5 gives 0.12 + 0.5 * 2.05 = 1.145.
     */
    static double height(final float phase, final int style) {
        // these styles fall instead of rising
        final float rising = style == 9 || style == 12
                || style == 16 ? 1.0F - phase : phase;
        return 0.12 + rising * (style == 8
                || style == 10 ? 2.05 : 1.9);
    }

    static float alpha(final float phase) {
        // Fades in and out at both ends of the cycle and peaks at 0.8. Phase 0.1 gives 0.6 * 0.8 =
        // 0.48, and phase 0.5 gives the full 0.8.
        return Math.min(1.0F, Math.min(phase, 1.0F - phase) * 6.0F) * 0.8F;
    }

    /**
     * Only styles 9 to 16 are handled, and any other style throws. Style 14 moves the hue with
     * time and particle index, while 12 and 16 alternate between two colours for even and odd
     * particles.
     */
    static int tint(final int style, final float time, final int particle) {
        switch (style) {
            case 9:
                return 0xFFA8E6FF;
            case 10:
                return 0xFFFF83B5;
            case 11:
                return 0xFFB47BFF;
            case 12:
                return particle % 2 == 0 ? 0xFFFFB8DE : 0xFFFFE0F0;
            case 13:
                return 0xFF72E8DD;
            case 14:
                return Color.HSBtoRGB((time * 0.1F + particle / 24.0F) % 1.0F, 0.7F, 1.0F);
            case 15:
                return 0xFFD1B3FF;
            case 16:
                return particle % 2 == 0 ? 0xFFFFD27E : 0xFFFF9B5A;
            default:
                throw new IllegalArgumentException("aura style");
        }
    }
}
