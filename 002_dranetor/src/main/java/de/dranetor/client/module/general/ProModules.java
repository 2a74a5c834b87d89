/*
 * Shared helpers for modules: picking a string by language, printing to the local player's chat,
 * and reacting to titles. onTitle lower-cases each title it is given. It fires the trap alarm on
 * "trap", forwards the title to SkyWarsRanked, and on a victory title notifies round history, the
 * coach, round stats and the victory party.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;

import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ChatComponentText;

public final class ProModules {
  private ProModules() {}

  static String tr(String de, String en) {
    return Lang.english() ? en : de;
  }

  /**
   * Nothing is printed while no player exists. The prefix is a colour code followed by a
   * guillemet.
   */
  static void chat(String msg) {
    Minecraft mc = Minecraft.func_71410_x();
    if (mc.field_71439_g != null)
      mc.field_71439_g.func_145747_a(
          new ChatComponentText("\u00A78\u00BB " + msg));
  }

  /** Victory titles in other languages. */
  private static final Pattern VICTORY_ANY = Pattern.compile(
      "^\\W*(sieg|victoire|victoria|vittoria|vit\u00F3ria|vitoria|overwinning|zwyci\u0119stwo|"
          + "\u043F\u043E\u0431\u0435\u0434\u0430|zafer)\\W*$");

  public static void onTitle(String plain) {
    if (plain == null) return;
    String low = plain.toLowerCase(Locale.ROOT);
    if (low.contains("trap")) TrapAlarm.trigger();
    SkyWarsRanked.onTitle(plain);
    // "victory" anywhere in the title counts as a win, e.g. "victory royale".
    if (low.contains("victory") || VICTORY_ANY.matcher(low).find()) {
      RoundHistory.won = true;
      AiCoach.observeVictory(Minecraft.func_71410_x());
      AiCoach.recordVictory();
      // Team victory needs a stricter match: the title is only "victory" surrounded by non-word
      // characters, or one of the localized words.
      if (low.matches("^\\W*victory\\W*$") || VICTORY_ANY.matcher(low).find())
        BedwarsModules.RoundStats.INSTANCE.teamVictory();
      BedwarsModules.RoundStats.INSTANCE.overlayResult(true);
      VictoryParty.onVictory();
    }
  }
}
