/*
 * Holds the values used to draw the character: growth state, skins, progress, rewards, mood and
 * motion. The short constructor fills in AscyDynamics.plain(expression) for callers that have no
 * animation dynamics.
 */
package de.dranetor.modern.ascy;

import java.util.Map;

public record AscyAppearance(int stage, int path, int head, int moonSkin, int ringSkin, int progressRing, int progressHat, int progressTrail, int stars, Map<String, String> rewards, int expression, float hunger, float mood, boolean motion, int accent, int accent2, AscyDynamics dynamics) {
    /**
     * The rewards map is copied into an unmodifiable map, so later changes to the caller's map do
     * not reach the record. Map.copyOf throws on a null map, null keys or null values.
     */
    public AscyAppearance { rewards = Map.copyOf(rewards); }
    public AscyAppearance(int stage, int path, int head, int moonSkin, int ringSkin, int progressRing, int progressHat, int progressTrail, int stars, Map<String, String> rewards, int expression, float hunger, float mood, boolean motion, int accent, int accent2) {
        this(stage, path, head, moonSkin, ringSkin, progressRing, progressHat, progressTrail, stars, rewards, expression, hunger, mood, motion, accent, accent2, AscyDynamics.plain(expression));
    }
}
