/*
 * Delays the single-player connection's traffic by half the simulator's ping setting in each
 * direction. install puts the handler at the head of the pipeline. channelRead and write stamp
 * each message with a due time, queue it, and schedule a drain on the channel's executor whenever
 * the queue was empty. Each drain passes on everything due and reschedules itself for the next
 * head. Outside a running simulation, or with ping 0, messages go straight through once the queues
 * are empty.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

/**
 * Netty-Handler, der ein- und ausgehende Pakete im Simulator um den halben eingestellten
 * „Ping" verzögert.
 */
final class SimLag extends ChannelDuplexHandler {
  static final String NAME = "bwsim_ping";

  /**
   * Due times come first and never decrease along a queue, so the head is always the next message
   * to release.
   */
  private final ArrayDeque<Object[]> inQ = new ArrayDeque<>();   // {ankunftNanos, nachricht}
  private final ArrayDeque<Object[]> outQ = new ArrayDeque<>();  // {ankunftNanos, msg, promise}
  private long lastIn, lastOut;

  /** Hängt die Verzögerung in die laufende Verbindung (nur im Einzelspieler). */
  static void install(Minecraft mc) {
    try {
      if (mc.func_147114_u() == null || !mc.func_71356_B()) return;
      Channel ch = mc.func_147114_u().func_147298_b().channel();
      // At the head, inbound messages reach this handler before every other handler and outbound
      // writes reach it after them; the name check prevents stacking a second instance.
      if (ch != null && ch.pipeline().get(NAME) == null)
        ch.pipeline().addFirst(NAME, new SimLag());
    } catch (Throwable t) {
      BwLog.LOG.warn("Simulator-Ping nicht verfügbar: " + t);
    }
  }

  /** Ist die Verzögerung drin? */
  static boolean installed(Minecraft mc) {
    try {
      return mc.func_147114_u() != null
          && mc.func_147114_u().func_147298_b().channel().pipeline().get(NAME) != null;
    } catch (Throwable t) { return false; }
  }

  /** Halbe Wegzeit in Nanosekunden: Ping/2 mit ±8 % Zufall je Paket. */
  private static long halfDelay() {
    if (!BedwarsSim.running()) return 0;                 // außerhalb des Simulators keine Verzögerung
    double ms = BedwarsSim.PING.value();
    if (ms <= 0) return 0;
    // Example: a ping of 100 ms gives 50 ms, scaled by a factor between 0.92 and 1.08, so 46-54
    // ms, returned in nanoseconds.
    return (long) (ms / 2 * (1 + (Math.random() - 0.5) * 0.16) * 1_000_000);
  }

  @Override public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    long now = System.nanoTime(), d = halfDelay();
    // Even with no delay a message waits while older ones are queued, otherwise it would overtake
    // them.
    if (d <= 0 && inQ.isEmpty()) { ctx.fireChannelRead(msg); return; }
    lastIn = Math.max(now + d, lastIn);                 // nie vor dem vorigen Paket → Reihenfolge bleibt
    inQ.add(new Object[] { lastIn, msg });
    // Only the message that made the queue non-empty schedules a drain; later ones rely on the
    // drain rescheduling itself, so at most one timer is pending per queue.
    if (inQ.size() == 1) ctx.executor().schedule(() -> drainIn(ctx),
        lastIn - now, TimeUnit.NANOSECONDS);
  }

  private void drainIn(ChannelHandlerContext ctx) {
    long now = System.nanoTime();
    while (!inQ.isEmpty() && (Long) inQ.peek()[0] <= now) {
      Object msg = inQ.poll()[1];
      if (ctx.channel().isOpen()) ctx.fireChannelRead(msg);   // bei geschlossener Verbindung verworfen
    }
    // The next run is timed for the new head's due time.
    if (!inQ.isEmpty()) ctx.executor().schedule(() -> drainIn(ctx),
        (Long) inQ.peek()[0] - now, TimeUnit.NANOSECONDS);
  }

  @Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    long now = System.nanoTime(), d = halfDelay();
    if (d <= 0 && outQ.isEmpty()) { ctx.write(msg, promise); return; }
    lastOut = Math.max(now + d, lastOut);
    outQ.add(new Object[] { lastOut, msg, promise });
    if (outQ.size() == 1) ctx.executor().schedule(() -> drainOut(ctx),
        lastOut - now, TimeUnit.NANOSECONDS);
  }

  private void drainOut(ChannelHandlerContext ctx) {
    long now = System.nanoTime();
    boolean any = false;
    while (!outQ.isEmpty() && (Long) outQ.peek()[0] <= now) {
      Object[] e = outQ.poll();
      if (ctx.channel().isOpen()) { ctx.write(e[1], (ChannelPromise) e[2]); any = true; }
    }
    // The caller's flush passes this handler while the message is still queued, so the released
    // batch is flushed here once written.
    if (any) ctx.flush();
    if (!outQ.isEmpty()) ctx.executor().schedule(() -> drainOut(ctx),
        (Long) outQ.peek()[0] - now, TimeUnit.NANOSECONDS);
  }
}
