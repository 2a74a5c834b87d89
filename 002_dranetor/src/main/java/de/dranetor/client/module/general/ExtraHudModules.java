/*
 * Holds only a private constructor, so it can never be instantiated.
 */
package de.dranetor.client.module.general;

public final class ExtraHudModules {
    private ExtraHudModules() {
    }
}
