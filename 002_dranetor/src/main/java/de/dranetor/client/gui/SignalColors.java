/*
 * Supplies status colors as ARGB ints chosen by the color vision setting, plus symbols that show
 * status without relying on color.
 */
package de.dranetor.client.gui;

import de.dranetor.client.module.Accessibility;

/**
 * Zentrale Statusfarben, angepasst an den eingestellten Farbsehmodus.
 */
public final class SignalColors {
  private SignalColors() {}

  public static int good() {
    // Matches the exact setting strings; any other value falls back to the default palette.
    switch (Accessibility.COLOR_VISION.get()) {
      case "Rot-Grün": return 0xff0072b2;
      case "Blau-Gelb": return 0xff009e73;
      default: return 0xff4ade80;
    }
  }

  public static int bad() {
    switch (Accessibility.COLOR_VISION.get()) {
      case "Rot-Grün": return 0xffe69f00;
      case "Blau-Gelb": return 0xffd55e00;
      default: return 0xffef4444;
    }
  }

  public static int warn() {
    switch (Accessibility.COLOR_VISION.get()) {
      case "Rot-Grün": return 0xfff0e442;
      case "Blau-Gelb": return 0xffcc79a7;
      default: return 0xfffacc15;
    }
  }

  public static int neutral() {
    // Picks between only two values through Accessibility.colorVisionOn() instead of matching each
    // mode.
    return Accessibility.colorVisionOn() ? 0xff999999 : 0xff94a3b8;
  }

  /**
   * Two-state shortcut with no warning case; callers needing one use warn().
   */
  public static int of(boolean good) { return good ? good() : bad(); }

  // Zeichen, die den Status zusätzlich zur Farbe anzeigen.
  public static String goodMark() { return "▲"; }
  public static String badMark() { return "▼"; }
  public static String warnMark() { return "!"; }
  public static String okMark() { return "✓"; }
  public static String failMark() { return "✕"; }
}
