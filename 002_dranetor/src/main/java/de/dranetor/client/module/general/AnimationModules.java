/*
 * A final class that cannot be instantiated and holds no members.
 */
package de.dranetor.client.module.general;

public final class AnimationModules {
    private AnimationModules() {}
}
