package de.dranetor.client.module.general;

/** Scene cue motion for a shot position, eased with a quintic smoothstep curve. */
final class CinematicSceneMotion {
    private CinematicSceneMotion() {}

    static double ease(double progress) {
        double x = Math.max(0, Math.min(1, progress));
        // 6x^5 - 15x^4 + 10x^3 has zero slope and curvature at both ends. 0.5 maps to 0.5.
        return x * x * x * (x * (x * 6 - 15) + 10);
    }

    /** Mutates `position` in place: dolly, small orbit or lift, depending on the scene. */
    static void apply(double[] position, double hx, double hy, double hz, int scene, double progress) {
        double e = ease(progress), dx = position[0] - hx, dz = position[2] - hz;
        // floorMod also maps negative scene numbers to 0..2.
        switch (Math.floorMod(scene, 3)) {
            // Dollies from 1.08 to 0.92 of the horizontal distance.
            case 0 -> { double scale = 1.08 - .16 * e; position[0] = hx + dx * scale; position[2] = hz + dz * scale; }
            // Orbits from -6 to +6 degrees.
            case 1 -> { double a = Math.toRadians(-6 + 12 * e), c = Math.cos(a), s = Math.sin(a); position[0] = hx + dx * c - dz * s; position[2] = hz + dx * s + dz * c; }
            // The lift settles from 0.65 above to 0.
            default -> position[1] += .65 * (1 - e);
        }
    }
}
