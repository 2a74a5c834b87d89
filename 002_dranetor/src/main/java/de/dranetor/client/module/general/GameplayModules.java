/*
 * Chooses between a German and an English string by Lang.english() for the gameplay modules.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;

/** Gemeinsame Hilfe der Spielablauf-Module. */
public final class GameplayModules {
    private GameplayModules() {
    }

    static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }
}
