/*
 * Class that cannot be instantiated, with a private constructor and no members.
 */
package de.dranetor.client.module.general;

public final class RenderModules {
    private RenderModules() {}
}
