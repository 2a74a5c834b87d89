/*
 * Animation parameters that go with an appearance.
 */
package de.dranetor.modern.ascy;

public record AscyDynamics(int previous, float blend, float spin, float yaw, float alpha, float grow, int weather, boolean warm, boolean night, boolean cosmos, boolean old, boolean friday, boolean aura, float red, int petGlow) {
    /**
     * Neutral dynamics: expression as both current and previous value, full blend, opacity and
     * size, no spin or effects, and petGlow −1.
     */
    public static AscyDynamics plain(int expression) { return new AscyDynamics(expression, 1, 0, 0, 1, 1, 0, false, false, false, false, false, false, 0, -1); }
}
