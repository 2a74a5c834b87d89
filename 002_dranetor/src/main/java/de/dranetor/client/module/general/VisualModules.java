/*
 * Declares an empty final class that cannot be instantiated.
 */
package de.dranetor.client.module.general;

public final class VisualModules
{
    private VisualModules() {}
}
