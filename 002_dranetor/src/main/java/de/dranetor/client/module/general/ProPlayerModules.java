/*
 * Holds only a tr helper that returns the English or German string according to the current
 * language setting.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;

public final class ProPlayerModules {
  private ProPlayerModules() {}

  static String tr(String de, String en) {
    return Lang.english() ? en : de;
  }

}
