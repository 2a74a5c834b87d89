/*
 * Holds nothing but a private constructor, so it cannot be instantiated.
 */
package de.dranetor.client.module.general;

public final class InfoModules
{
    private InfoModules()
    {
    }
}
