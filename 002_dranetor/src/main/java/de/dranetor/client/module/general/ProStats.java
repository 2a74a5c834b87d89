/*
 * Derives end-of-round numbers from raw inputs. compute copies the given values, counts deaths,
 * measures survival after losing the bed, and counts path samples near the bed and near the map
 * origin. efficiency compares the prices of bought items with the resources collected. teamRole
 * reuses compute's path counts together with purchases to choose one role label. mmss formats
 * seconds for display.
 */
package de.dranetor.client.module.general;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reine Berechnung der End-Statistik — frei von GL/Forge.
 */
public final class ProStats {
  private ProStats() {}

  /**
   * sec is on the same time scale as bedLostSec and duration, which compute compares it against.
   */
  public static final class DeathIn {
    public final int sec;

    public final boolean voidDeath;

    public DeathIn(int sec, boolean voidDeath) {
      this.sec = sec;
      this.voidDeath = voidDeath;
    }
  }

  /** Computed values; missing data stays -1/0 instead of inventing a value. */
  public static final class Values {
    public int firstArmorSec = -1;

    public int bedLostSec = -1;

    public int finals;

    public int duration;

    public int voidDeaths;

    public int totalDeaths;

    public int survivedAfterBedSec = -1;

    public int firstEnemySec = -1;

    public int midSec; // path samples near the map center

    public int homeSec; // path samples near the own bed

    public int eff = -1;

  }

  /** Berechnet die Werte; fehlende Daten bleiben -1 bzw. 0 statt erfunden zu werden. */
  public static Values compute(int firstArmorSec, int bedLostSec, int eff, int duration, int finals,
      List<DeathIn> deaths, float[] bed, List<float[]> path) {
    Values v = new Values();
    v.firstArmorSec = firstArmorSec;
    v.bedLostSec = bedLostSec;
    v.eff = eff;
    v.duration = duration;
    v.finals = finals;
    // Earliest death at or after the bed loss, or -1 while there is none.
    int firstDeathAfterBed = -1;
    for (DeathIn d : deaths) {
      v.totalDeaths++;
      if (d.voidDeath) v.voidDeaths++;
      if (bedLostSec >= 0 && d.sec >= bedLostSec
          && (firstDeathAfterBed < 0 || d.sec < firstDeathAfterBed))
        firstDeathAfterBed = d.sec;
    }
    // Without a later death, survival runs to the end of the round. With the bed lost at 300 and
    // deaths at 200 and 420, the result is 120; with no later death and duration 900, it is 600.
    if (bedLostSec >= 0)
      v.survivedAfterBedSec = (firstDeathAfterBed >= 0 ? firstDeathAfterBed : duration) - bedLostSec;
    // In each path sample, p[0] is the time and p[1], p[2] are the two coordinates compared with
    // bed[0] and bed[1]. The map center is taken as the origin. homeSec and midSec count samples.
    if (bed != null && path != null && !path.isEmpty()) {
      double homeDist = Math.hypot(bed[0], bed[1]);
      int mid = 0;
      for (float[] p : path) {
        double dOrigin = Math.hypot(p[1], p[2]);
        double dBed = Math.hypot(p[1] - bed[0], p[2] - bed[1]);
        if (dBed < 25) v.homeSec++;
        if (dOrigin < 24) mid++;
        // Leaving base means the first sample more than 1.3 times the bed's own distance from the
        // origin away from the bed. This only applies when the bed lies more than 10 from the
        // origin, e.g. bed at 60 gives a threshold of 78.
        if (v.firstEnemySec < 0 && homeDist > 10 && dBed > homeDist * 1.3)
          v.firstEnemySec = (int) p[0]; // left own base
      }
      v.midSec = mid;
    }
    return v;
  }

  /** Effizienz: ausgegebene / gesammelte Ressourcen in Prozent. -1 = keine Daten. */
  public static int efficiency(int[] collected, List<String> purchases) {
    if (collected == null)
      return -1;
    int totalCollected = 0;
    for (int c : collected)
      totalCollected += Math.max(0, c);
    if (totalCollected <= 0 || purchases == null)
      return -1;
    int spent = 0;
    for (String p : purchases) {
      // The item name is the text after the first space, or the whole string if there is none.
      // Element 1 of priceFor is added as the cost.
      int sp = p.indexOf(' ');
      String item = sp >= 0 ? p.substring(sp + 1) : p;
      int[] price = SimShop.priceFor(item);
      if (price != null) spent += price[1];
    }
    // The result is a rounded percentage clamped to 0..100; collected {40, 10} with 30 spent gives
    // 60.
    return Math.max(0, Math.min(100, Math.round(spent * 100f / totalCollected)));
  }

  /**
   * Rollenvorschlag aus dem Spielverhalten: "rusher" = früh Richtung Gegner,
   * "defender" = viel Zeit am eigenen Bett, "collector" = Team-Upgrades gekauft.
   * Passt keine oder mehr als eine Rolle, ist es "allrounder".
   */
  static String teamRole(float[] bed, List<float[]> path, List<String> purchases, int gems, int beds) {
    // Fewer than 30 path samples, or no bed, gives an empty role.
    if (bed == null || path.size() < 30)
      return "";
    // Placeholder -1 and 0 values and no deaths are passed in, because only the path counts are
    // used here.
    Values v = compute(-1, -1, -1, 0, 0, Collections.<DeathIn>emptyList(), bed, path);
    int upgrades = 0;
    for (String purchase : purchases) {
      String name = purchase.substring(purchase.indexOf(' ') + 1).toLowerCase(Locale.ROOT);
      if (name.startsWith("reinforced armor") || name.startsWith("sharpened swords")
          || name.startsWith("maniac miner") || name.contains("forge") || name.startsWith("heal pool")
          || name.startsWith("dragon buff") || name.contains("trap"))
        upgrades++;
    }
    // Rush: left base by time 95, and either destroyed a bed or spent under a third of the samples
    // at home. Defend: at least 60% of samples at home and did not leave by 95. With 100 samples,
    // 70 at home, a firstEnemySec of -1 and no upgrades, only defend holds, giving "defender".
    boolean rush = v.firstEnemySec >= 0 && v.firstEnemySec <= 95 && (beds > 0 || v.homeSec * 3 < path.size());
    boolean defend = v.homeSec * 5 >= path.size() * 3 && (v.firstEnemySec < 0 || v.firstEnemySec > 95);
    boolean collect = upgrades >= 2 || (upgrades >= 1 && gems >= 4 && v.midSec * 6 >= path.size());
    int roles = (rush ? 1 : 0) + (defend ? 1 : 0) + (collect ? 1 : 0);
    if (roles != 1)
      return "allrounder";
    return rush ? "rusher" : defend ? "defender" : "collector";
  }

  public static String mmss(int sec) {
    // Negative times show as an en dash; 125 gives "2:05".
    if (sec < 0)
      return "\u2013";
    return String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60);
  }
}
