/*
 * Samples FPS, ping and heap use once every 20 client ticks, but only while a game is running.
 * Each sample goes into session totals, into round totals and into per-instance sliding windows.
 * Session and round figures are static, so the static report() and roundLine() can read them. The
 * windows and tip flags belong to the one instance that register() hands to SafeEvents. The
 * windows feed advise(), which posts at most one chat tip per kind and changes nothing itself.
 * roundReset() opens a round, and roundLine() summarizes everything measured since then.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Zwei Dinge in einem Modul, weil beide aus derselben Messung leben: ein Leistungsbericht ueber die
 * Sitzung und der Leistungswaechter "Bescheid sagen". Der Waechter *meldet* nur, er aendert nie
 * selbst etwas; er mischt sich nur per Chat ein.
 */
public final class PerfWatch {

  /**
   * Private, so the only instance is the one register() creates to receive tick events.
   */
  private PerfWatch() {}

  // Einmal je 20 Ticks = ein Messpunkt pro Sekunde
  private static final int WINDOW = 45; // ~45 Sekunden Kurzgedaechtnis

  /**
   * Holds a count of samples per FPS value, with bins 0 to 500; any rate above 500 is counted in
   * bin 500.
   */
  private static final int[] FPS_HIST = new int[501];
  private static long fpsN;
  private static long fpsSum;
  /**
   * MAX_VALUE stands for no FPS sample yet, and report() prints a dash in that case.
   */
  private static int fpsMin = Integer.MAX_VALUE;
  private static long pingN;
  private static long pingSum;
  /**
   * Zero stands for no ping sample yet, since only positive pings are recorded.
   */
  private static int pingMax;
  private static int spikes;
  /**
   * Fraction of the maximum heap, from 0 to 1, kept as the highest value seen this session.
   */
  private static double heapPeak;

  // Rundenstatistik, getrennt vom Sitzungsbericht.
  private static final int[] R_HIST = new int[501];
  private static long rFpsN;
  private static long rFpsSum;
  private static long rPingN;
  private static long rPingSum;
  private static int rSpikes0; // Zaehlerstand zu Rundenbeginn fuer die Differenz

  /**
   * Clears only the round figures; spikes is not cleared but remembered as a baseline, so the
   * session count stays intact.
   */
  static void roundReset() {
    Arrays.fill(R_HIST, 0);
    rPingSum = 0;
    rPingN = 0;
    rFpsSum = 0;
    rFpsN = 0;
    rSpikes0 = spikes;
  }

  static int roundFps() {
    // Uses integer division, so 299 over 3 samples gives 99; with no samples it returns 0.
    return rFpsN == 0 ? 0 : (int) (rFpsSum / rFpsN);
  }

  static int roundPing() {
    return rPingN == 0 ? 0 : (int) (rPingSum / rPingN);
  }

  /** Zeile fuer die laufende Runde oder null bei zu wenigen Messpunkten. */
  static String roundLine() {
    // Returns null only if both FPS and ping have fewer than 30 samples, so one well-filled series
    // is enough.
    if (rFpsN < 30 && rPingN < 30) {
      return null; // keine verwertbare Runde
    }
    // The number of worst samples to average is 1 % of the sample count, at least one; with 300
    // samples, take is 3.
    long take = Math.max(1, rFpsN / 100);
    long got = 0;
    double sum = 0;
    // Walks the bins from the lowest FPS upward and takes samples until take is reached, so the
    // result is the mean of the lowest samples.
    for (int f = 0; f < R_HIST.length && got < take; f++) {
      long n = Math.min(R_HIST[f], take - got);
      got += n;
      sum += (double) n * f;
    }
    int fps = roundFps();
    int low = got == 0 ? 0 : (int) Math.round(sum / got);
    int ping = roundPing();
    // The spikes since roundReset(), computed as the current session count minus the baseline it
    // stored.
    int sp = spikes - rSpikes0;
    // FPS of 100 or more and ping under 60 get the first colour, and 60–99 FPS and 60–119 ms the
    // middle one; a ping of 0 or less is grey.
    String fc = fps >= 100 ? "§g" : fps >= 60 ? "§e" : "§h";
    String pc = ping <= 0 ? "§7" : ping < 60 ? "§g" : ping < 120 ? "§e" : "§h";
    StringBuilder b = new StringBuilder();
    b.append("§7FPS ").append(fc).append(fps).append(" §8(").append(tr("schlechteste 1 % ", "worst 1% ")).append(low)
        .append(")");
    if (ping > 0) {
      b.append("  §7Ping ").append(pc).append(ping).append(" ms");
      if (sp > 0) {
        b.append(" §8(").append(sp)
            .append(sp == 1 ? tr(" Spitze", " spike") : tr(" Spitzen", " spikes"))
            .append(")");
      }
    }
    // The stutter marker needs a low value between 1 and 24, so an empty histogram, whose low is
    // 0, never adds it.
    if (low > 0 && low < 25) {
      b.append("  §h").append(tr("Ruckler", "stutters"));
    }
    return b.toString();
  }

  /**
   * Sliding windows of the last WINDOW samples, read only by the spike check and advise().
   */
  private final List<Integer> fpsWin = new ArrayList<>();
  private final List<Integer> pingWin = new ArrayList<>();
  private final List<Long> spikeTimes = new ArrayList<>();
  private long lastSpike;
  /**
   * Counts consecutive samples with heap use above 92 %, and drops to 0 after any lower sample.
   */
  private int heapHigh;
  private int tick;
  /**
   * Set on the first tip of each kind and never cleared in this class, so each tip appears once
   * per instance.
   */
  private boolean tipFps;
  private boolean tipPing;
  private boolean tipHeap;

  public static void register() {
    SafeEvents.register(new PerfWatch());
  }

  @SubscribeEvent
  public void onTick(TickEvent.ClientTickEvent e) {
    Minecraft mc = Minecraft.func_71410_x();
    // Thanks to short-circuiting, tick only counts END phases, so the work runs on every 20th END
    // tick.
    if (e.phase != TickEvent.Phase.END || ++tick % 20 != 0) {
      return;
    }
    if (mc.field_71439_g == null || mc.field_71441_e == null || !Bedwars.inGame(mc)) {
      return;
    }
    // Gemessen wird nur im Spiel (Bedwars.inGame); Menues/Lobby verzerren
    // den Bericht sonst.

    int fps = Minecraft.func_175610_ah();
    if (fps > 0) {
      fpsN++;
      fpsSum += fps;
      fpsMin = Math.min(fpsMin, fps);
      FPS_HIST[Math.min(fps, 500)]++;
      rFpsN++;
      rFpsSum += fps; // Runde
      R_HIST[Math.min(fps, 500)]++;
      push(fpsWin, fps);
    }

    int tab = 0;
    if (mc.func_147114_u() != null) {
      NetworkPlayerInfo me = mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au());
      tab = me == null ? 0 : me.func_178853_c();
    }
    // A result of 0 or less counts as no sample and leaves every ping figure untouched.
    int ping = PingMeter.get(tab);
    if (ping > 0) {
      pingN++;
      pingSum += ping;
      rPingN++;
      rPingSum += ping; // Runde
      pingMax = Math.max(pingMax, ping);
      // Spitze = deutlich ueber dem eigenen jungen Durchschnitt
      double avg = mean(pingWin);
      // The window mean is taken before the new ping is pushed, so the sample is compared against
      // earlier values only. For example, with a mean of 60, a ping of 250 is a spike: it is above
      // 160 and above 200, given 10 or more samples and 10 s since the last spike.
      if (pingWin.size() >= 10
          && ping > avg + 100
          && ping > 200
          && System.currentTimeMillis() - lastSpike > 10_000) {
        lastSpike = System.currentTimeMillis();
        spikes++;
        spikeTimes.add(lastSpike);
      }
      push(pingWin, ping);
    }

    Runtime rt = Runtime.getRuntime();
    double used = (double) (rt.totalMemory() - rt.freeMemory()) / rt.maxMemory();
    heapPeak = Math.max(heapPeak, used);
    // At one sample per 20 ticks, reaching 30 takes 30 high samples in a row before the heap tip
    // fires.
    heapHigh = used > 0.92 ? heapHigh + 1 : 0;

    // Measuring goes on whether or not watching is enabled; only the chat tips depend on it.
    if (FpsBoostSwitch.watching()) {
      advise(mc);
    }
  }

  /**
   * Drops the oldest entries from the front, so the list keeps the newest WINDOW values in order.
   */
  private static void push(List<Integer> w, int v) {
    w.add(v);
    while (w.size() > WINDOW) {
      w.remove(0);
    }
  }

  private static double mean(List<Integer> w) {
    if (w.isEmpty()) {
      return 0;
    }
    double s = 0;
    for (int v : w) {
      s += v;
    }
    return s / w.size();
  }

  /**
   * Population form, dividing by n; an empty list gives 0.
   */
  private static double jitter(List<Integer> w) { // Standardabweichung
    double m = mean(w), v = 0;
    for (int x : w) {
      v += (x - m) * (x - m);
    }
    return w.isEmpty() ? 0 : Math.sqrt(v / w.size());
  }

  private void advise(Minecraft mc) {
    long now = System.currentTimeMillis();
    // Spitzen aelter als 3 Minuten vergessen
    while (!spikeTimes.isEmpty() && now - spikeTimes.get(0) > 180_000) {
      spikeTimes.remove(0);
    }

    // Needs a full window of 45 samples with a mean under 45 FPS, and no tip while performance
    // mode is already on.
    if (!tipFps
        && fpsWin.size() >= WINDOW
        && mean(fpsWin) < 45
        && !PerformanceModules.FpsBoost.perfModeActive()) {
      tipFps = true;
      ChatComponentText t =
          SignalText.component(
              "§8» §g[Leistung] §r"
                  + tr(
                      "Deine FPS liegen seit einer Minute bei ca. "
                          + Math.round(mean(fpsWin))
                          + ". ",
                      "Your FPS have been around " + Math.round(mean(fpsWin)) + " for a minute. "));
      ChatComponentText b =
          SignalText.component("§g[" + tr("Performance-Modus an", "Performance mode on") + "]");
      // Clicking the bracketed part runs the client command that turns performance mode on.
      b.func_150255_a(
          new ChatStyle()
              .func_150241_a(
                  new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client leistung an")));
      mc.field_71439_g.func_145747_a(t.func_150257_a(b));
    }

    // Because && binds tighter than ||, either three spikes kept within the last three minutes or
    // a full window with a spread above 35 ms is enough.
    if (!tipPing && (spikeTimes.size() >= 3 || pingWin.size() >= WINDOW && jitter(pingWin) > 35)) {
      tipPing = true;
      String spikeText =
          spikeTimes.size() >= 3
              ? spikeTimes.size()
                  + tr(" Ping-Spitzen in 3 Minuten", " ping spikes in 3 minutes")
              : tr("starke Ping-Schwankung", "strong ping jitter");
      // Hintergrundsuche im eigenen Thread, die Chatmeldung danach im Client-Thread
      Thread th =
          new Thread(
              () -> {
                List<String> hogs = PcOptimizer.hogsNow();
                String msg =
                    hogs.isEmpty()
                        ? tr(
                            "Kein bekanntes Programm im Hintergrund gefunden – oft hilft ein LAN-Kabel statt WLAN und das Pausieren von Streams/Downloads im Netz.",
                            "No known background program found – a LAN cable instead of Wi-Fi and pausing streams/downloads on the network often helps.")
                        : tr("Möglicher Auslöser im Hintergrund: ", "Possible cause in the background: ")
                            + String.join(", ", hogs)
                            + tr(" – beenden oder pausieren.", " – close or pause it.");
                // spikeText is built on the tick thread before the thread starts, so the message
                // uses the count as it was when the tip fired.
                String m = "§8» §g[Leistung] §r" + spikeText + ". " + msg;
                Minecraft.func_71410_x()
                    .func_152344_a(
                        () -> {
                          // The player may be gone by the time the scheduled task runs, so the
                          // message is dropped then.
                          if (Minecraft.func_71410_x().field_71439_g != null) {
                            Minecraft.func_71410_x()
                                .field_71439_g
                                .func_145747_a(SignalText.component(m));
                          }
                        });
              },
              "Ascend-PerfWatch");
      // As a daemon thread, the background search does not keep the JVM running on exit.
      th.setDaemon(true);
      th.start();
    }

    if (!tipHeap && heapHigh >= 30) {
      tipHeap = true;
      mc.field_71439_g.func_145747_a(
          SignalText.component(
              "§8» §g[Leistung] §r"
                  + tr(
                      "Der Arbeitsspeicher von Minecraft ist fast voll (Ruckler durch Aufräumpausen). Gib ihm im Launcher oder Lunar mehr RAM (4 GB reichen).",
                      "Minecraft's memory is almost full (stutters from cleanup pauses). Give it more RAM in the launcher or Lunar (4 GB is enough).")));
    }
  }

  // ---- Sprache ---------------------------------------------------------------------
  private static String tr(String german, String en) {
    // Picks the English text when Lang.english() is true and the German text otherwise.
    return Lang.english() ? en : german;
  }

  // ---- Sitzungsbericht -------------------------------------------------------------
  public static void report() {
    Minecraft mc = Minecraft.func_71410_x();
    if (mc.field_71439_g == null) {
      return;
    }
    // Returns early only when both series are empty; if one is empty, its figures show a dash
    // below.
    if (fpsN == 0 && pingN == 0) {
      mc.field_71439_g.func_145747_a(
          SignalText.component(
              "§8» §g[Leistung] §7"
                  + tr(
                      "Noch keine Messung – der Bericht füllt sich in Runden.",
                      "No data yet – the report fills during games.")));
      return;
    }
    // "1-%-Low": Durchschnitt der schlechtesten 1 % aller Messpunkte, aus dem Histogramm
    long take = Math.max(1, fpsN / 100);
    long got = 0;
    double sum = 0;
    // Same worst-1 % walk as in roundLine(), applied to the session histogram.
    for (int f = 0; f < FPS_HIST.length && got < take; f++) {
      long n = Math.min(FPS_HIST[f], take - got);
      got += n;
      sum += (double) n * f;
    }
    String avgFps = fpsN == 0 ? "–" : String.valueOf(fpsSum / fpsN);
    String low = got == 0 ? "–" : String.valueOf(Math.round(sum / got));
    // Integer division, so a ping sum of 14400 over 300 samples prints 48 ms.
    String avgPing = pingN == 0 ? "–" : (pingSum / pingN) + " ms";
    mc.field_71439_g.func_145747_a(
        SignalText.component(
            "§8» §g[Leistung] §7"
                + tr("Bericht dieses Starts (nur Runden)", "Report of this session (games only)")));
    mc.field_71439_g.func_145747_a(
        SignalText.component(
            "§7FPS: §fØ "
                + avgFps
                + " §8· §7"
                + tr("schlechteste 1 %: ", "worst 1%: ")
                + "§f"
                + low
                + " §8· §7min §f"
                + (fpsMin == Integer.MAX_VALUE ? "–" : String.valueOf(fpsMin))));
    mc.field_71439_g.func_145747_a(
        SignalText.component(
            "§7Ping: §fØ "
                + avgPing
                + " §8· §7max §f"
                + (pingMax == 0 ? "–" : pingMax + " ms")
                + " §8· §7"
                + tr("Spitzen: ", "spikes: ")
                + "§f"
                + spikes));
    // Locale.ROOT fuer ein einheitliches Zahlenformat
    mc.field_71439_g.func_145747_a(
        SignalText.component(
            "§7"
                + tr("Speicher-Spitze: ", "Memory peak: ")
                + "§f"
                + String.format(Locale.ROOT, "%.0f %%", heapPeak * 100)));
  }

  /** Fuellt den Bericht mit Testwerten. */
  public static void debugFill() {
    // Adds 300 samples, six of them at 22 FPS, for i = 0, 50 … 250. With take 3, the report's
    // worst-1 % figure becomes 22.
    for (int i = 0; i < 300; i++) {
      int f = i % 50 == 0 ? 22 : 90 + (i % 20); // gelegentliche schwere Ruckler
      fpsN++;
      fpsSum += f;
      fpsMin = Math.min(fpsMin, f);
      FPS_HIST[f]++;
    }
    pingN = 300;
    pingSum = 300 * 48L;
    pingMax = 260;
    spikes = 2;
    heapPeak = 0.71;
  }

  /**
   * Simuliert eine Runde (FPS 90+, ein paar Rucklerwerte) und liefert die Rundenzeile.
   */
  public static String debugRoundLine() {
    // Adds 300 samples to a fresh round. The FPS sum is 29412, so the round line shows 98 FPS, a
    // low of 22 with the stutter marker, a 48 ms ping and 1 spike.
    roundReset();
    for (int i = 0; i < 300; i++) {
      int f = i % 50 == 0 ? 22 : 90 + (i % 20);
      rFpsN++;
      rFpsSum += f;
      R_HIST[f]++;
      rPingN++;
      rPingSum += 48;
    }
    spikes++;
    String l = roundLine();
    return l == null ? "null" : l;
  }

  /** Fragt, ob der Leistungswaechter eingeschaltet ist. */
  static final class FpsBoostSwitch {
    /**
     * Only decides whether advise() runs; sampling in onTick does not depend on it.
     */
    static boolean watching() {
      return PerformanceModules.FpsBoost.watchOn();
    }
  }
}
