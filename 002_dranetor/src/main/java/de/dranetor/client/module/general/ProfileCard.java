/*
 * Keeps profile-card settings in one JSON object loaded lazily from profilkarte.json. A "vis"
 * object maps block keys to a level from 0 to 2, and a "fav" array lists pinned achievement ids.
 * Each setter changes the in-memory object and then rewrites the whole file atomically. If loading
 * failed, saving is skipped so the file on disk stays untouched. The class also picks a palette
 * colour for a seed string and looks up the equipped banner and frame rewards.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Profilkarte: Sichtbarkeit je Block (Öffentlich/Freunde/Privat) und bis zu drei
 * angepinnte Erfolge, gespeichert in profilkarte.json.
 */
public final class ProfileCard {
  private ProfileCard() {}

  private static String tr(String de, String en) {
    return Lang.tr(de, en);
  }

  /**
   * Block keys; both BLOCK_NAMES arrays are indexed in the same order.
   */
  public static final String[] BLOCKS = {"ascy", "rang", "abzeichen", "lieblinge", "clan"};

  private static final String[] BLOCK_NAMES_DE =
      {"Ascy", "Ranked-Rang", "Abzeichen", "Lieblings-Erfolge", "Clan"};

  private static final String[] BLOCK_NAMES_EN =
      {"Ascy", "Ranked rank", "Badges", "Favorite achievements", "Clan"};

  public static String blockName(String block) {
    for (int i = 0; i < BLOCKS.length; i++)
      if (BLOCKS[i].equals(block)) return Lang.english() ? BLOCK_NAMES_EN[i] : BLOCK_NAMES_DE[i];
    // Unknown keys are returned unchanged.
    return block;
  }

  /**
   * Labels indexed by the visibility value 0, 1 or 2.
   */
  public static final String[] LEVEL_DE = {"Öffentlich", "Nur Freunde", "Privat"};

  public static final String[] LEVEL_EN = {"Public", "Friends only", "Private"};

  private static final int FAV_MAX = 3;

  private static JsonObject data;
  /** Set when the file exists but cannot be read; save() then leaves the file as it is. */
  private static boolean unreadable;

  private static File file() {
    return ClientConfig.dataFile("profilkarte.json");
  }

  /**
   * Loads once. An unparsable file or non-object content gives an empty object and sets
   * unreadable. Missing "vis" and "fav" entries are added, so the getters below always find them.
   */
  private static synchronized JsonObject data() {
    if (data == null) {
      try {
        data = file().isFile() ? new JsonParser().parse(JsonFiles.read(file())).getAsJsonObject()
            : new JsonObject();
      } catch (Exception e) {
        data = new JsonObject();
        unreadable = true;
      }
      if (!data.has("vis")) data.add("vis", new JsonObject());
      if (!data.has("fav")) data.add("fav", new JsonArray());
    }
    return data;
  }

  private static synchronized void save() {
    if (unreadable) return;
    try {
      JsonFiles.writeAtomic(file(), data().toString());
    } catch (Exception e) {
      BwLog.LOG.warn("Profilkarte: nicht gespeichert: " + e);
    }
  }

  public static synchronized int visibility(String block) { // 0 öffentlich, 1 Freunde, 2 privat
    JsonObject v = data().getAsJsonObject("vis");
    // A block with no entry counts as public.
    return v.has(block) ? v.get(block).getAsInt() : 0;
  }

  public static synchronized void setVisibility(String block, int level) {
    // The level is clamped, so 5 is stored as 2 and -1 as 0.
    data().getAsJsonObject("vis").addProperty(block, Math.max(0, Math.min(2, level)));
    save();
  }

  public static boolean publicVisible(String block) {
    return visibility(block) == 0;
  }

  // ===== Anpinnbare Erfolge =====

  public static synchronized List<String> favorites() {
    List<String> out = new ArrayList<>();
    for (JsonElement e : data().getAsJsonArray("fav")) out.add(e.getAsString());
    return out;
  }

  /**
   * Setzt Favorit {@code slot}; nur freigeschaltete Erfolge und maximal 3 Plätze.
   */
  public static synchronized boolean setFavorite(int slot, String erfolgId) {
    // An empty id clears the slot without the unlock check, while any other id must belong to an
    // unlocked achievement.
    if (slot < 0 || slot >= FAV_MAX) return false;
    if (!erfolgId.isEmpty()) {
      boolean ok = false;
      for (Erfolge.Def d : Erfolge.all())
        if (d.id.equals(erfolgId) && Erfolge.unlocked(d)) {
          ok = true;
          break;
        }
      if (!ok) return false;
    }
    List<String> fav = favorites();
    while (fav.size() <= slot) fav.add("");
    fav.set(slot, erfolgId);
    JsonArray arr = new JsonArray();
    for (String f : fav) arr.add(new JsonPrimitive(f));
    data().add("fav", arr);
    save();
    return true;
  }

  /** Feste Farbe je Seed aus einer kleinen Palette. */
  private static final int[] PALETTE = {
      0xFF22B8E6, 0xFF2FD18A, 0xFFFF8A3D, 0xFF8B7BFF, 0xFFFF5FA2, 0xFF9C569D, 0xFFF2C14E,
      0xFF60A5FA};

  public static int hashColor(String seed) {
    int h = 0;
    // The same seed always maps to the same palette entry; overflow in h wraps around.
    for (int i = 0; i < seed.length(); i++) h = h * 31 + seed.charAt(i);
    return PALETTE[Math.abs(h) % PALETTE.length];
  }

  /**
   * Ausgerüsteter Banner/Rahmen aus den Rewards-Slots; null, wenn keiner aktiv ist.
   */
  public static Rewards.Reward equippedBanner() {
    // An empty active id means nothing is equipped; otherwise the reward is looked up by that id.
    String id = Rewards.active("banner");
    return id.isEmpty() ? null : Rewards.forAchievement(id);
  }

  public static Rewards.Reward equippedFrame() {
    String id = Rewards.active("rahmen");
    return id.isEmpty() ? null : Rewards.forAchievement(id);
  }
}
