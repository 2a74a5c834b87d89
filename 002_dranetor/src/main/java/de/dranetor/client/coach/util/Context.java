package de.dranetor.client.coach.util;

import de.dranetor.client.coach.config.ModConfig;
import de.dranetor.client.core.Bedwars;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.util.EnumChatFormatting;

/** Wann der Coach überhaupt wach ist: nur im Spiel, auf Wunsch nur in Bedwars – und nie gegen
 *  Server-NPCs. */
public final class Context {

  // Server-NPCs tragen einen 10-stelligen Namen aus Kleinbuchstaben und Ziffern.
  private static final Pattern NPC_NAME = Pattern.compile("^[a-z0-9]{10}$");

  private Context() {}

  public static boolean isActive(Minecraft mc) {
    if (!ModConfig.enabled || mc.field_71439_g == null || mc.field_71441_e == null) {
      return false;
    }
    if (!ModConfig.onlyInBedwars) {
      return true;
    }
    // In onlyInBedwars mode the coach stays off until this objective exists.
    ScoreObjective obj = mc.field_71441_e.func_96441_U().func_96539_a(1);
    if (obj == null) {
      return false; // noch kein Sidebar-Objektiv
    }
    // Formatting codes are stripped before matching. Locale.ROOT keeps upper-casing independent of
    // the system locale.
    String title = strip(obj.func_96678_d());
    return title.toUpperCase(Locale.ROOT).contains("BED WARS");
  }

  /** UUID in Version 2 und ein NPC-typischer Name = ein Server-NPC. */
  public static boolean isNpc(UUID id, String name) {
    // Both checks are required. A null id or name never counts as an NPC.
    return id != null && name != null
        && id.version() == 2
        && NPC_NAME.matcher(name).matches();
  }

  /**
   * Ist dieses Ding ein lebender Gegner – ein anderer Spieler, weder NPC noch Teammitglied?
   */
  public static boolean isEnemy(Minecraft mc, Object o) {
    // Only other players qualify, so the local player is never an enemy.
    if (!(o instanceof EntityOtherPlayerMP) || mc.field_71439_g == null) {
      return false;
    }
    EntityPlayer p = (EntityPlayer) o;
    // Dead players, and players at zero health or below, are never enemies.
    if (p.field_70128_L || p.func_110143_aJ() <= 0.0f || p.func_175149_v()) {
      return false;
    }
    // With no profile the NPC check is skipped and only the team check decides.
    if (p.func_146103_bH() != null && isNpc(p.func_146103_bH().getId(), p.func_70005_c_())) {
      return false;
    }
    return !Bedwars.isTeammate(mc, p);
  }

  /**
   * Null gives "", so callers can use the result without a null check.
   */
  public static String strip(String s) {
    if (s == null) {
      return "";
    }
    String t = EnumChatFormatting.func_110646_a(s);
    return t == null ? "" : t;
  }

}
