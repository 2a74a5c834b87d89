/*
 * Learns bed defense recipes from recorded rounds and keeps them for random picks. loadAsync lists
 * the recordings and reuses a gzip cache of per-bed measurements when its signature still matches.
 * Otherwise it runs measure on every readable replay and rewrites the cache. build then turns the
 * measurements into variants and swaps them into learned in one assignment. measure compares a
 * round's first block snapshot with its final chunks and counts, ring by ring around each bed, the
 * cells that ended up holding a defense material. pick and learned() only read the current list,
 * so they see an empty list until a load has finished.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.item.EnumDyeColor;

/**
 * Lernt Bettverteidigungen aus den mitgeschnittenen Runden (Replay3D): zu jedem Bett wird
 * gemessen, welches Material je Ebene neu gesetzt wurde, und daraus eine Variante gebaut.
 */
final class SimDefenses {
  private static final int FILE_VERSION = 1;

  /** Gelernte Verteidigungen, atomar getauscht. */
  private static volatile List<BedDefenses.Variant> learned = new ArrayList<>();
  /**
   * Set before the worker starts and cleared in its finally, so a second loadAsync call while one
   * runs returns at once, and a later call can try again after a failure.
   */
  private static volatile boolean loading;

  private SimDefenses() {}

  static List<BedDefenses.Variant> learned() { return learned; }

  /** Eine zufällige gelernte mit passender Ebenenzahl, sonst {@code null}. */
  static BedDefenses.Variant pick(Random r, int layers) {
    // The enhanced for reads learned once, so a swap during the loop can't mix two lists; returns
    // null when no variant has exactly the requested number of layers.
    List<BedDefenses.Variant> c = new ArrayList<>();
    for (BedDefenses.Variant v : learned) if (v.layers.length == layers) c.add(v);
    return c.isEmpty() ? null : c.get(r.nextInt(c.size()));
  }

  // ══════════════════════════════════════════════════════════════════════════
  // reine Kernlogik: Block-Klassifikation und Messung (ohne Minecraft)
  // ══════════════════════════════════════════════════════════════════════════

  static BedDefenses.Mat mat(int state) {
    // Only the low 12 bits, the block ID, are compared, so metadata such as wool color or wood
    // type never changes the class; any unlisted ID yields null, which measure treats as a
    // non-defense block.
    switch (state & 0xFFF) {
      case 35:  return BedDefenses.Mat.WOOL;      // colored_wool (alle 16 Farben)
      case 5: case 17: case 162: return BedDefenses.Mat.WOOD;
      case 159: case 172: return BedDefenses.Mat.CLAY;    // hardened & stained clay
      case 20: case 95: return BedDefenses.Mat.GLASS;     // glass, stained glass
      case 49:  return BedDefenses.Mat.OBSIDIAN;
      case 121: return BedDefenses.Mat.END_STONE;
      default:  return null;                              // Luft, Bett, alles andere
    }
  }

  /** y:20 | z:22 (vorzeichenbehaftet) | x:22. */
  static long key(int x, int y, int z) {
    // x and z keep their low 22 bits and y its low 20; measure restores the sign of x and z with
    // <<10>>10, e.g. x = -1 packs to 0x3FFFFF and comes back as -1, while y is read back unsigned.
    return ((x & 0x3FFFFFL) << 42) | ((z & 0x3FFFFFL) << 20) | (y & 0xFFFFF);
  }

  /** Blockzustände einer Aufnahme: Schlüssel → Zustand (12 Bit ID | 4 Bit Meta). */
  static Map<Long, Integer> blocks(Map<Long, int[]> chunks) {
    Map<Long, Integer> out = new HashMap<>();
    for (Map.Entry<Long, int[]> e : chunks.entrySet()) {
      // Chunk keys hold cx in the upper 32 bits and cz in the lower 32.
      int cx = (int) (e.getKey() >> 32), cz = (int) (long) e.getKey();
      int[] p = e.getValue();
      // p holds pairs of packed position and state, and a trailing odd entry is ignored; the
      // position packs local x in bits 0-3, local z in bits 4-7 and y in bits 8-15, and only the
      // low 16 bits of the state are kept.
      for (int i = 0; i + 1 < p.length; i += 2) {
        int lp = p[i], st = p[i + 1] & 0xFFFF;
        out.put(key(cx * 16 + (lp & 15), (lp >> 8) & 0xFF, cz * 16 + ((lp >> 4) & 15)), st);
      }
    }
    return out;
  }

  /** Ein gemessenes Bett: Lage, Materialzählung je Ebene und mögliche Zellen je Ring. */
  static final class Bed {
    int x, y, z;
    /**
     * Both arrays are indexed by ring 1-4, and index 0 stays unused; slots counts the cells a ring
     * could hold, count the newly placed blocks per Mat ordinal.
     */
    final int[] slots = new int[5];                              // Index = Ring 1-4
    final int[][] count = new int[5][BedDefenses.Mat.values().length];
  }

  /**
   * Misst alle Betten einer Replay-Runde. Ein Bett ohne neu gesetzten Verteidigungsblock im
   * Umkreis bleibt unberücksichtigt.
   */
  static List<Bed> measure(Replay3D r) {
    List<Bed> out = new ArrayList<>();
    // A round with no entries in first or in others yields no beds.
    if (r.first.isEmpty() || r.others.isEmpty()) return out;
    Map<Long, Integer> start = blocks(r.first);
    Map<Long, Integer> end = blocks(r.chunks);

    for (Map.Entry<Long, Integer> e : start.entrySet()) {
      int st = e.getValue(), meta = (st >> 12) & 0xF;
      // Only the half with meta bit 8 clear and block ID 26 seeds a bed, so each bed is measured
      // once.
      if ((st & 0xFFF) != 26 || (meta & 8) != 0) continue;       // Kopfhälfte meldet sich nicht
      long k = e.getKey();
      int x = (int) (k >>> 42) << 10 >> 10, z = (int) (k >>> 20 & 0x3FFFFFL) << 10 >> 10,
          y = (int) (k & 0xFFFFF);
      int dir = meta & 3;                                        // Fuß → Kopf, vom Minecraft-Code
      // The low two meta bits give the head offset: 0 → +z, 1 → -x, 2 → -z, 3 → +x.
      int hdx = dir == 1 ? -1 : dir == 3 ? 1 : 0, hdz = dir == 0 ? 1 : dir == 2 ? -1 : 0;

      Bed b = new Bed(); b.x = x; b.y = y; b.z = z;
      boolean seen = false;
      for (int n = 1; n <= 4; n++) {
        for (int dx = -n - 1; dx <= n + 1; dx++)
        for (int dz = -n - 1; dz <= n + 1; dz++)
        for (int dy = 0; dy <= n; dy++) {
          // A cell's ring is its Manhattan distance to the nearer bed half, with upward offsets
          // only (dy ≥ 0). The box reaches n+1 sideways because a cell can be n from the head but
          // n+1 from the foot. Example with the head at +z: cell (0, 0, 2) is 2 from the foot but
          // 1 from the head, so it falls in ring 1.
          int dist = Math.min(Math.abs(dx) + Math.abs(dz) + dy, Math.abs(dx - hdx) + Math.abs(dz - hdz) + dy);
          if (dist != n) continue;
          long q = key(x + dx, y + dy, z + dz);
          Integer s0 = start.get(q);
          // Cells that held a non-defense block at the start are not slots; cells that already
          // held a defense block are slots but never count as new.
          if (s0 != null && mat(s0) == null) continue;           // fremder Kartenblock zählt nicht mit
          b.slots[n]++;
          Integer s1 = end.get(q);
          // A cell counts as placed only when it has no start entry and its final state is a
          // defense material.
          BedDefenses.Mat m = s1 == null || s0 != null ? null : mat(s1);
          if (m != null) { b.count[n][m.ordinal()]++; seen = true; }  // neu gesetzter Block
        }
      }
      // Beds with nothing new in any ring are dropped.
      if (seen) out.add(b);
    }
    return out;
  }

  // ══════════════════════════════════════════════════════════════════════════
  // Messung → Varianten: die Grundmenge nimmt ALLE Betten, die Vorlagen die gut gefüllten
  // ══════════════════════════════════════════════════════════════════════════

  static List<BedDefenses.Variant> build(List<Bed> beds) {
    // Summen über alle Betten: Ersatz für Ringe, die ein einzelnes Bett kaum gefüllt hat
    int[][] inner = new int[5][BedDefenses.Mat.values().length];
    // inner pools every bed's counts per ring, including beds that later yield no template.
    for (Bed b : beds) for (int n = 1; n <= 4; n++)
      for (int m = 0; m < inner[n].length; m++) inner[n][m] += b.count[n][m];

    List<BedDefenses.Variant> out = new ArrayList<>();
    Set<String> seen = new HashSet<>();                          // gleiche Rezepte nur einmal
    for (Bed b : beds) {
      int layers = 0;
      for (int n = 4; n >= 1 && layers == 0; n--) {
        int filled = 0; for (int c : b.count[n]) filled += c;
        // layers is the outermost ring, checked from 4 inward, that is at least 40 % filled. For
        // example, 9 of 20 slots in ring 2 passes (9 ≥ 8) if rings 3 and 4 fail, giving two
        // layers. A bed with no such ring gives no variant.
        if (b.slots[n] > 0 && filled >= b.slots[n] * 0.4) layers = n;   // mind. 40 % → gebaut
      }
      if (layers == 0) continue;
      BedDefenses.Layer[] ls = new BedDefenses.Layer[layers];
      for (int n = 1; n <= layers; n++) {
        int filled = 0; for (int c : b.count[n]) filled += c;
        // An inner ring under 30 % filled takes the pooled counts instead; a ring with zero slots
        // passes the check (0 ≥ 0) and keeps its all-zero counts, which layer turns into uniform
        // wool.
        int[] use = filled >= b.slots[n] * 0.3 ? b.count[n] : inner[n];
        ls[n - 1] = layer(use);
      }
      // Ids and seeds follow the number of variants already kept, so a skipped duplicate uses up
      // no number.
      BedDefenses.Variant v = new BedDefenses.Variant(1000 + out.size() + 1, ls,
          57072L + out.size(), EnumDyeColor.WHITE);
      // Dedup compares the name only from the colon on, so beds giving the same layer recipe keep
      // just the first variant.
      String sig = v.name().substring(v.name().indexOf(':'));    // ohne den Teil vor dem Doppelpunkt
      if (seen.add(sig)) out.add(v);
    }
    return out;
  }

  /** Zählung → Ebene. Haupt-/Nebenmaterial sind die zwei häufigsten; gemischt, wenn das
   * zweite mindestens 25 % ausmacht. */
  private static BedDefenses.Layer layer(int[] c) {
    int best = -1, second = -1;
    // A new maximum pushes the old best into second, and because the comparison is strict a tie
    // keeps the lower ordinal.
    for (int m = 0; m < c.length; m++)
      if (best < 0 || c[m] > c[best]) { second = best; best = m; }
      else if (second < 0 || c[m] > c[second]) second = m;
    int total = 0; for (int x : c) total += x;
    BedDefenses.Mat ma = total == 0 ? BedDefenses.Mat.WOOL : BedDefenses.Mat.values()[best];
    // Example: counts 6 and 2 in the first two ordinals, total 8; the second reaches 8 × 0.25 = 2,
    // so the layer is mixed. An all-zero count gives uniform wool.
    boolean mixed = second >= 0 && total > 0 && c[second] >= total * 0.25;
    BedDefenses.Mat mb = mixed ? BedDefenses.Mat.values()[second] : ma;
    return new BedDefenses.Layer(ma, mb, mixed ? BedDefenses.Pattern.MIXED : BedDefenses.Pattern.UNIFORM);
  }

  // ══════════════════════════════════════════════════════════════════════════
  // Cache + Laden (Replay-Dateien bleiben die Quelle; die Auswertung wird nur einmal gemacht)
  // ══════════════════════════════════════════════════════════════════════════

  private static File cache() {
    File dir = ClientConfig.dataFile("sim-maps");
    // mkdirs runs on every call so that writing the cache finds its directory.
    dir.mkdirs();
    return new File(dir, "verteidigungen.dat");
  }

  /** Liest alle Replays mit (Cache über Namen+Größe) und baut die Varianten im Hintergrund. */
  static void loadAsync() {
    if (loading) return;
    loading = true;
    Thread t = new Thread(() -> {
      try {
        File[] files = SimRealMaps.recordings();
        long sig = 1;
        // The signature mixes each recording's name hash and size, so adding, removing, renaming
        // or resizing a file makes the cache stale and forces a full remeasure.
        for (File f : files) sig = sig * 31 + f.getName().hashCode() + f.length();

        // The cache holds only slots and counts, not bed positions, since build uses nothing else.
        List<Bed> beds = readCache(sig);
        if (beds == null) {
          beds = new ArrayList<>();
          for (File f : files) {
            Replay3D r = read(f);
            if (r != null) beds.addAll(measure(r));
          }
          writeCache(sig, beds);
        }
        List<BedDefenses.Variant> vs = build(beds);
        // build has finished before this single assignment, so readers never see a partial list.
        learned = vs;
        BwLog.LOG.info(
            "[Simulator] Bettverteidigungen: " + vs.size() + " aus " + beds.size() + " Betten gelernt");
      } catch (Throwable err) {
        BwLog.LOG.warn("[Simulator] Bettverteidigungen: " + err);
      } finally { loading = false; }
    }, "bw-sim-defenses");
    // As a daemon the worker doesn't keep the JVM alive, and it runs at the lowest thread
    // priority.
    t.setDaemon(true);
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  private static Replay3D read(File f) {
    // Replays are gzip streams; any IO or runtime error while parsing skips that file.
    try (DataInputStream in = new DataInputStream(
        new BufferedInputStream(new GZIPInputStream(new FileInputStream(f)), 65536))) {
      return Replay3D.read(in);
    } catch (IOException | RuntimeException e) {
      return null;                                                 // defekte Datei überspringen
    }
  }

  private static List<Bed> readCache(long sig) {
    File f = cache();
    if (!f.isFile()) return null;
    try (DataInputStream in = new DataInputStream(
        new BufferedInputStream(new GZIPInputStream(new FileInputStream(f))))) {
      // Layout, mirrored in writeCache: version, signature, bed count, then for rings 1-4 the slot
      // count followed by one count per Mat value. Record length depends on the number of Mat
      // values, while only FILE_VERSION and the signature are checked.
      if (in.readInt() != FILE_VERSION || in.readLong() != sig) return null;
      int n = in.readInt();
      List<Bed> out = new ArrayList<>();
      for (int i = 0; i < n; i++) {
        Bed b = new Bed();
        for (int l = 1; l <= 4; l++) {
          b.slots[l] = in.readInt();
          for (int m = 0; m < b.count[l].length; m++) b.count[l][m] = in.readInt();
        }
        out.add(b);
      }
      return out;
    } catch (IOException e) {
      return null;                                                 // veraltet/defekt → neu messen
    }
  }

  private static void writeCache(long sig, List<Bed> beds) {
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
        new GZIPOutputStream(new FileOutputStream(cache()))))) {
      out.writeInt(FILE_VERSION);
      out.writeLong(sig);
      // The bed count comes before the records so readCache knows how many to read.
      out.writeInt(beds.size());
      for (Bed b : beds)
        for (int l = 1; l <= 4; l++) {
          out.writeInt(b.slots[l]);
          for (int c : b.count[l]) out.writeInt(c);
        }
    } catch (IOException e) {
      BwLog.LOG.warn("[Simulator] Bettverteidigungen nicht gespeichert: " + e);
    }
  }

  /** Diagnose ohne Minecraft: Betten je Replay + Verteidigungen aus diesem Ordner. */
  public static void main(String[] args) {
    // args[0] is a directory, only files ending in .replay.gz are read, and a missing or
    // unreadable directory gives an empty run.
    File[] files = new File(args[0]).listFiles((d, n) -> n.endsWith(".replay.gz"));
    List<Bed> beds = new ArrayList<>();
    for (File f : files == null ? new File[0] : files) {
      Replay3D r = read(f);
      if (r == null) continue;
      List<Bed> m = measure(r);
      if (!m.isEmpty()) {
        StringBuilder sb = new StringBuilder();
        for (Bed b : m) {
          sb.append(" [");
          for (int n = 1; n <= 4; n++) { int c = 0; for (int x : b.count[n]) c += x;
            // Each bed is printed ring by ring as filled/slots, separated by spaces.
            sb.append(n == 1 ? "" : " ").append(c).append("/").append(b.slots[n]); }
          sb.append("]");
        }
        System.out.println(f.getName() + ": " + m.size() + " Betten" + sb);
      }
      beds.addAll(m);
    }
    List<BedDefenses.Variant> v = build(beds);
    System.out.println(beds.size() + " Betten gemessen, " + v.size() + " Verteidigungen:");
    for (BedDefenses.Variant x : v) System.out.println("  " + x.name());
  }
}
