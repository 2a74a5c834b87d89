/*
 * Compares an original player's health over time with a practice attempt. A Baseline of
 * seconds-relative HP points comes either from an in-memory track (legacy) or from a gzip replay
 * file read on a background thread (packet, then readPacket), with its end time chosen by end().
 * An Attempt collects HP samples and hit and block counters during play, and finish turns them
 * into a Result. The Result measures HP lost by both series over their shared time window and
 * renders table rows, improvement text, tips, outcome labels and notes in English or German. Gaps
 * over 0.75 s make loss return NaN, which the Result shows as dashes.
 */
package de.dranetor.client.module.general;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

/**
 * Reconstructs the original-player HP baseline and compares it to the practice attempt.
 */
public final class ReplayPracticeReview {
  /**
   * dead() counts DEATH, VOID, FALL and EXPLOSION as losses; WIN, SURVIVED, EDGE and MANUAL are
   * not.
   */
  public enum End { DEATH, VOID, FALL, EXPLOSION, WIN, SURVIVED, EDGE, MANUAL }

  /**
   * t is in seconds relative to the comparison start; hp is NaN when a replay record carries no
   * health value.
   */
  public static final class Point { public final float t; public final float hp; public Point(float t, float hp){this.t=t;this.hp=hp;} }

  public static final class Baseline {
    public final float duration; public final boolean death; public final boolean approximate; public final List<Point> points;
    public Baseline(float duration, boolean death, boolean approximate, List<Point> points) {
      // A non-positive duration is what rows() reads as an unknown time alive.
      this.duration = Math.max(0, duration);
      this.death = death;
      this.approximate = approximate;
      // The list is copied before wrapping, so later changes to the caller's list do not reach the
      // baseline.
      this.points = Collections.unmodifiableList(new ArrayList<>(points));
    }
    /**
     * Zero duration makes every Result window zero, so loss returns NaN and health cells show
     * dashes.
     */
    public static Baseline unknown() { return new Baseline(0, false, false, Collections.emptyList()); }
  }

  public static final class Attempt {
    private final List<Point> points = new ArrayList<>();
    public int hits, taken, blocks;
    public void sample(float t, float hp) {
      Point p = new Point(t, hp);
      // A sample with the same time as the last one replaces it, keeping one point per timestamp;
      // at and loss expect times in ascending order.
      if (!points.isEmpty() && points.get(points.size() - 1).t == t) points.set(points.size() - 1, p);
      else points.add(p);
    }
    /**
     * Points are copied, so sampling after finish does not alter the Result.
     */
    public Result finish(Baseline original, float seconds, End end) {
      return new Result(original, new ArrayList<>(points), Math.max(0, seconds), end, hits, taken, blocks);
    }
  }

  public static final class Result {
    public final Baseline original; public final float seconds; public final float window;
    public final float beforeLoss; public final float afterLoss; public final End end;
    public final int hits, taken, blocks;
    private Result(Baseline original, List<Point> now, float seconds, End end, int hits, int taken, int blocks) {
      this.original = original; this.seconds = seconds; this.end = end;
      this.hits = hits; this.taken = taken; this.blocks = blocks;
      // Both series are measured over the same span: an attempt of 12 s against an original of 8 s
      // gives window 8.
      this.window = Math.min(seconds, original.duration);
      this.beforeLoss = loss(original.points, window);
      this.afterLoss = loss(now, window);
    }
    public boolean comparableHealth() { return window >= .5f && Float.isFinite(beforeLoss) && Float.isFinite(afterLoss); }
    public boolean dead() { return end == End.DEATH || end == End.VOID || end == End.FALL || end == End.EXPLOSION; }
    /**
     * The 0.15 s margin means an original death at 5.0 s is passed by 5.2 s but not by 5.1 s.
     */
    public boolean passedDeath() { return original.death && original.duration > 0 && seconds > original.duration + .15f; }
    public String[][] rows(boolean en) {
      // Each row holds label, original value, attempt value; "≥ " marks a lower bound because no
      // death ended that run.
      return new String[][]{
          {en ? "Time alive" : "Am Leben", original.duration <= 0 ? "—" : (original.death ? "" : "≥ ") + num(original.duration) + " s", (dead() ? "" : "≥ ") + num(seconds) + " s"},
          {(en ? "HP lost / " : "LP verloren / ") + num(window) + " s", comparableHealth() ? num(beforeLoss) : "—", window < .5f || !Float.isFinite(afterLoss) ? "—" : num(afterLoss)},
          {en ? "Hits landed / taken" : "Treffer gesetzt / kassiert", "—", hits + " / " + taken},
          {en ? "Blocks placed" : "Blöcke gesetzt", "—", String.valueOf(blocks)}
      };
    }

    public String better(boolean en) {
      String life = passedDeath()
          ? (en ? "Survived past the original death by " : "Früheren Todeszeitpunkt um ") + num(seconds - original.duration) + (en ? " s." : " s überstanden.") : "";
      // Health praise is withheld when the attempt died before the original's death time.
      boolean earlyDeath = dead() && original.death && seconds < original.duration;
      // A gain must be at least 0.5 HP: before 6.0 and after 5.4 gives 0.6 and is reported, after
      // 5.6 gives 0.4 and is not.
      String health = comparableHealth() && !earlyDeath && beforeLoss - afterLoss >= .5f ? num(beforeLoss - afterLoss) + (en ? " less HP lost in the same window." : " LP weniger im gleichen Zeitfenster verloren.") : "";
      if (!life.isEmpty() || !health.isEmpty()) return life + (!life.isEmpty() && !health.isEmpty() ? " " : "") + health;
      if (end == End.WIN) return en ? "You defeated the practice opponents." : "Du hast die Trainingsgegner besiegt.";
      if (!comparableHealth()) return en ? "There is not enough comparable replay data for this attempt." : "Für diesen Versuch fehlen ausreichend vergleichbare Replay-Messwerte.";
      return en ? "No clear improvement in the comparable measurements yet." : "Noch kein klarer Fortschritt in den vergleichbaren Messwerten.";
    }

    /**
     * Checks run in order and the first match wins, so a VOID end gives the void tip even when
     * more hits were taken than landed.
     */
    public String tip(boolean en) {
      if (end == End.VOID) return en ? "Practice placing a safety block before crossing the edge; land first, then continue." : "Übe einen Sicherungsblock vor der Kante: erst sicher landen, dann weiterlaufen.";
      if (end == End.FALL) return en ? "Break the descent into shorter drops and prepare a safe landing before jumping." : "Teile den Abstieg in kleinere Sprünge auf und bereite vor dem Absprung eine sichere Landung vor.";
      if (end == End.EXPLOSION) return en ? "Create more distance from the explosion and use cover before attacking again." : "Vergrößere den Abstand zur Explosion und nutze Deckung, bevor du wieder angreifst.";
      if (end == End.EDGE) return en ? "The attempt ended at the scene boundary. Stay inside the copied area for the next comparison." : "Der Versuch endete am Szenenrand. Bleibe für den nächsten Vergleich innerhalb der kopierten Umgebung.";
      if (end == End.MANUAL && window < .5f) return en ? "The attempt was too short to compare. Play at least until the original mistake." : "Der Versuch war für einen Vergleich zu kurz. Spiele mindestens bis zum ursprünglichen Fehlermoment.";
      // The && binds first: this fires when more hits were taken than landed, or on a DEATH end
      // with any hit taken.
      if (taken > hits || end == End.DEATH && taken > 0) return en ? "After an enemy hit, create space and aim again before trading the next hit." : "Gewinne nach einem Gegentreffer kurz Abstand und ziele neu, bevor du den nächsten Treffer tauschst.";
      if (end == End.DEATH) return en ? "Check the last damage moment: leave the danger area before trying the next action." : "Prüfe den letzten Schadensmoment: Verlasse zuerst den Gefahrenbereich, bevor du die nächste Aktion versuchst.";
      if (comparableHealth() && afterLoss > beforeLoss + .5f) return en ? "More HP was lost in the same window. Prioritize safe footing and a clear retreat." : "Im gleichen Zeitfenster gingen mehr LP verloren. Achte auf sicheren Stand und einen freien Rückweg.";
      if (end == End.MANUAL && passedDeath()) return en ? "You passed the original mistake. Now play until victory or 20 seconds to check whether the improvement holds." : "Du hast den Fehlermoment überstanden. Spiele nun bis zum Sieg oder bis 20 Sekunden, um zu prüfen, ob die Verbesserung hält.";
      if (end == End.MANUAL) return en ? "This attempt was stopped, not lost. Continue beyond the original mistake next time." : "Dieser Versuch wurde abgebrochen, nicht verloren. Spiele beim nächsten Mal über den ursprünglichen Fehlermoment hinaus.";
      return en ? "Repeat the successful decision from the same start, then choose another mistake." : "Wiederhole die erfolgreiche Entscheidung vom gleichen Start aus; wähle danach einen anderen Fehler.";
    }

    public String outcome(boolean en) {
      switch (end) {
        case VOID: return en ? "Fell into the void" : "Ins Leere gefallen";
        case DEATH: return en ? "Attempt lost" : "Versuch verloren";
        case FALL: return en ? "Defeated by fall damage" : "Durch Fallschaden ausgeschieden";
        case EXPLOSION: return en ? "Defeated by an explosion" : "Durch Explosion ausgeschieden";
        case WIN: return en ? "Practice opponents defeated" : "Trainingsgegner besiegt";
        case SURVIVED: return en ? "Survived 20 seconds" : "20 Sekunden überlebt";
        case EDGE: return en ? "Scene boundary reached" : "Szenenrand erreicht";
        default: return en ? "Attempt ended and reviewed" : "Versuch beendet und ausgewertet";
      }
    }

    public String note(boolean en) {
      if (!comparableHealth()) return en ? "Replay HP data missing or window too short. Dashes mean unknown. Bots react differently." : "Replay-LP fehlen oder das Zeitfenster ist zu kurz. Striche bedeuten unbekannt. Bots reagieren anders.";
      return original.approximate ? (en ? "3D reconstruction with simplified equipment. Bots react differently." : "3D-Rekonstruktion mit vereinfachter Ausrüstung. Bots reagieren anders.") : (en ? "HP uses the same time window. Bots react differently from the original opponents." : "LP werden im gleichen Zeitfenster verglichen. Bots reagieren anders als die Originalgegner.");
    }
  }

  private ReplayPracticeReview() {}

  /**
   * Locale.ROOT keeps the decimal point as '.' in every locale; 3.14159 becomes "3.1".
   */
  private static String num(float n) { return String.format(Locale.ROOT, "%.1f", n); }

  /**
   * Scans points in time order: an exact time match is returned, a time between two points is
   * interpolated, and a time past the last point reuses it only within 0.15 s. With points (1.0,
   * 20) and (1.5, 16), t = 1.2 gives f = 0.4 and hp 18.4.
   */
  private static Point at(List<Point> points, float t) {
    Point before = null;
    for (Point p : points) {
      if (p.t == t) return p;
      if (p.t < t) { before = p; continue; }
      // A time before the first point, or a gap wider than 0.75 s, counts as missing data.
      if (before == null || p.t - before.t > .75f) return null;
      float f = (t - before.t) / (p.t - before.t);
      return new Point(t, before.hp + (p.hp - before.hp) * f);
    }
    return before != null && t - before.t <= .15f ? before : null;
  }

  /**
   * Sums only HP decreases between consecutive values from time 0 to until, so healing never
   * offsets damage. With HP 20 at 0, 18 at 0.5, 19 at 1.0 and 17 at 1.5, loss up to 1.5 is 2 + 0 +
   * 2 = 4.
   */
  static float loss(List<Point> points, float until) {
    if (until <= 0) return Float.NaN;
    Point first = at(points, 0), last = at(points, until);
    if (first == null || last == null || !Float.isFinite(first.hp) || !Float.isFinite(last.hp)) return Float.NaN;
    Point previous = first; float lost = 0;
    for (Point p : points) {
      // Points at or before 0 and at or after until are skipped because the interpolated first and
      // last values stand for those ends.
      if (p.t <= 0) continue;
      if (p.t >= until) continue;
      // Any counted gap over 0.75 s or any non-finite HP makes the whole measurement unknown.
      if (p.t - previous.t > .75f || !Float.isFinite(p.hp)) return Float.NaN;
      lost += Math.max(0, previous.hp - p.hp);
      previous = p;
    }
    // The stretch from the last counted point to until must also be 0.75 s or shorter.
    return until - previous.t > .75f ? Float.NaN : lost + Math.max(0, previous.hp - last.hp);
  }

  /** Ends at the first death after start, or at most 20 s after start. */
  public static long end(long start, long duration, List<Long> deaths) {
    long end = Math.min(duration, start + 20_000);
    // Because end only shrinks, the earliest death inside the window wins in any list order: start
    // 10000, duration 60000 and deaths 5000, 18000, 25000 give 18000.
    for (long death : deaths) if (death > start && death < end) end = death;
    // If duration lies before start, the result collapses to start, giving a zero-length baseline.
    return Math.max(start, end);
  }

  /** Builds an approximate baseline from a recorded track; index 7 holds the HP. */
  public static Baseline legacy(List<float[]> track, long start, long end, boolean death) {
    List<Point> pts = new ArrayList<>();
    // Track times are already in seconds while start is in milliseconds, hence the division.
    for (float[] p : track) pts.add(new Point(p[0] - start / 1000f, p[7]));
    return new Baseline((end - start) / 1000f, death, true, pts);
  }

  public static CompletableFuture<Baseline> packet(File file, long start, long end, boolean death) {
    CompletableFuture<Baseline> future = new CompletableFuture<>();
    Thread reader = new Thread(() -> {
      try { future.complete(readPacket(file, start, end, death)); }
      catch (IOException | RuntimeException ex) { future.complete(new Baseline((end - start) / 1000f, death, false, Collections.emptyList())); }
    }, "Ascend-ReplayComparison");
    // As a daemon the reader does not keep the JVM alive.
    reader.setDaemon(true);
    reader.start();
    return future;
  }

  static Baseline readPacket(File file, long start, long end, boolean death) throws IOException {
    List<Point> pts = new ArrayList<>();
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
      // The stream must open with a fixed magic int and format version 1.
      if (in.readInt() != 0x41534352 || in.readInt() != 1) throw new IOException("Unsupported replay header");
      // The rest of the header, a long and two UTF strings, is read and discarded.
      in.readLong(); in.readUTF(); in.readUTF(); Point prior = null;
      while (true) {
        // End of file is accepted only at a record boundary; running out inside a record throws
        // EOFException.
        int t; try { t = in.readInt(); } catch (EOFException eof) { break; }
        // Each record is a millisecond timestamp, an unsigned kind byte and a payload length.
        int kind = in.readUnsignedByte(); int len = in.readInt();
        if (len < 0) throw new IOException("Invalid record length");
        // A kind 1 payload starts with three doubles, two floats and a byte, which is 33 bytes; HP
        // is read right after them only when the length is at least 67, and the rest is skipped.
        if (kind == 1 && len >= 33) {
          in.readDouble(); in.readDouble(); in.readDouble(); in.readFloat(); in.readFloat(); in.readByte();
          float hp = Float.NaN; int used = 33;
          if (len >= 67) { hp = in.readFloat(); used += 4; }
          Point p = new Point((t - start) / 1000f, hp);
          // Of the samples before start only the latest is kept, and it is placed ahead of the
          // first in-window sample so at(0) can interpolate across the start.
          if (t < start) prior = p; else { if (pts.isEmpty() && prior != null) pts.add(prior); pts.add(p); }
          skip(in, len - used);
          // Kind 1 reading stops after the first sample at or past end, so the last point covers
          // the end boundary; other records stop only when strictly past end.
          if (t >= end) break;
        } else {
          skip(in, len);
          if (t > end) break;
        }
      }
      // When no sample reaches start, the last earlier one alone is kept.
      if (pts.isEmpty() && prior != null) pts.add(prior);
    }
    return new Baseline((end - start) / 1000f, death, false, pts);
  }

  private static void skip(DataInputStream in, int bytes) throws IOException {
    while (bytes > 0) {
      int n = in.skipBytes(bytes);
      // skipBytes may return 0 before the stream ends, so one byte is read to tell progress from
      // end of file.
      if (n == 0) { if (in.read() < 0) throw new EOFException(); n = 1; }
      bytes -= n;
    }
  }
}
