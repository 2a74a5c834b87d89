/*
 * Watches the client for stalls and shows one short warning line in a HUD element. onTick does
 * nothing until the same world object has been present for six seconds. After that it checks how
 * long ago lastPacketNanos was set, and every 20th tick it compares ServerTps.tps(), the own ping
 * and the FPS against fixed bounds and running averages. onRender checks the gap between two
 * frames. Every finding goes through show, which throttles per cause and writes text, color and
 * shownAt; the inner Hud reads those three fields to draw and fade the message.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.SignalColors;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Erklärt Aussetzer statt sie nur anzuzeigen: ein Hinweis mit Ursache (Server, Verbindung, Ping-Spike)
 * und — auf Wunsch — der eigene PC (FPS-Einbruch oder Standbild). Nach Welt-/Serverwechsel werden die
 * Normalwerte neu eingemessen; die ersten Sekunden bleibt es still.
 */
public final class LagNotice extends Module {

   /**
    * Hidden switch bound to the module's enabled state in init; both handlers and the Hud stop or
    * hide when it is off.
    */
   static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
   /**
    * Gates the FPS comparison in onTick and the whole frame-gap check in onRender.
    */
   static final BoolSetting PC = new BoolSetting("pc", "Auch Ruckler am eigenen PC", true);

   /** Zeitpunkt (System.nanoTime) des zuletzt empfangenen Pakets; wird von außerhalb gesetzt. */
   public static volatile long lastPacketNanos;

   private static final long SHOW_MS = 3500L;
   private static final long COOLDOWN_MS = 10000L;

   /**
    * Written only by show and read by Hud; text stays null until the first warning.
    */
   private String text;
   private int color;
   private long shownAt;
   /** Pro Ursache ein eigener Zeitstempel — Warnungen überschreiben sich nicht. */
   private final long[] lastByType = new long[4];
   /**
    * -1 marks "not measured yet", so the first sample becomes the average instead of being blended
    * with zero.
    */
   private double avgPing = -1;
   private double avgFps = -1;
   private long lastFrame;
   private int tick;
   private Object lastWorld;
   private long worldSince;

   public LagNotice() {
      super("lagnotice", "Lag-Hinweis", "Zeigt, ob ein Hänger von Server, Verbindung oder PC kommt",
            Category.LEISTUNG);
   }

   @Override
   public void init() {
      bindEnabled(ON::get, ON::set);
      add(PC.desc("Auch FPS-Einbrüche und Standbilder melden"));
      addHud(new Hud());
      SafeEvents.register(this);
   }

   /**
    * Drops the message if the same cause fired less than 10 s ago. Otherwise it replaces whatever
    * text is on screen and restarts its display time, so a newer cause wins over an older one.
    */
   private void show(int type, String t, int col) {
      long now = System.currentTimeMillis();
      if (now - lastByType[type] < COOLDOWN_MS) return; // gleiche Ursache nicht spammen, andere schon
      lastByType[type] = now;
      text = t; color = col; shownAt = now;
   }

   @SubscribeEvent
   public void onTick(TickEvent.ClientTickEvent e) {
      Minecraft mc = Minecraft.func_71410_x();
      if (e.phase != TickEvent.Phase.END || !ON.on() || mc.field_71439_g == null || mc.field_71441_e == null
            || mc.func_71356_B()) return;
      tick++;
      long nowN = System.nanoTime();

      // Neu kalibrieren nach Welt-/Serverwechsel; die ersten 6 s immer still.
      if (mc.field_71441_e != lastWorld) {
         lastWorld = mc.field_71441_e;
         worldSince = nowN;
         avgPing = -1;
         avgFps = -1;
      }
      // Returning here also skips the packet-gap check while the averages refill after a reset.
      if (nowN - worldSince < 6_000_000_000L) return;

      // Seit > 1,5 s keine Daten: bei niedrigen TPS hängt der Server, sonst die Verbindung.
      if (lastPacketNanos > 0 && nowN - lastPacketNanos > 1_500_000_000L) {
         // Runs on every tick while the gap lasts, and show throttles it. Example: a 2.7 s gap
         // with the value from ServerTps.tps() at 18 shows the connection message reading "2 s",
         // because the integer division truncates.
         double tps = ServerTps.tps();
         if (tps < 15) show(0, "\u00a7h\u26a0 Server laggt \u00a77(TPS " + Math.round(tps) + ")", 0xFFEF4444);
         else show(1, "\u00a7h\u26a0 Verbindung hängt \u00a77– keine Daten seit "
               + (nowN - lastPacketNanos) / 1_000_000_000L + " s", 0xFFEF4444);
      }

      if (tick % 20 == 0) {
         // Server-Laggs auch ohne Datenpause erkennen.
         double tps = ServerTps.tps();
         // A stricter bound than the 15 used during a packet gap; it shares cause index 0, and
         // with it the cooldown.
         if (tps < 14) show(0, "\u00a7i\u26a0 Server laggt \u00a77(TPS " + String.format(Locale.ROOT, "%.1f", tps) + ")", 0xFFF59E0B);

         // Ping-Spitze gegen Normal.
         NetworkPlayerInfo me = mc.func_147114_u() == null ? null
               : mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au());
         if (me != null && me.func_178853_c() > 0) {
            int ping = me.func_178853_c();
            // Compared before the average moves. With avgPing 80, a ping of 200 is over 150 and
            // over 160, so it warns; the average then becomes 80·0.9 + 200·0.1 = 92.
            if (avgPing > 0 && ping > 150 && ping > avgPing * 2)
               show(2, "\u00a7i\u26a0 Ping-Spike \u00a77(" + ping + " ms, sonst ~" + Math.round(avgPing) + ")", 0xFFF59E0B);
            avgPing = avgPing < 0 ? ping : avgPing * 0.9 + ping * 0.1;
         }

         // Eigener PC: FPS-Einbruch unter Normallauf.
         if (PC.on()) {
            int fps = Minecraft.func_175610_ah();
            // Needs an established average above 60. With avgFps 100, 25 FPS is under 30 and under
            // 40, so it warns; 35 FPS would not.
            if (avgFps > 60 && fps < 30 && fps < avgFps * 0.4)
               show(3, "\u00a7i\u26a0 Dein PC ruckelt \u00a77(" + fps + " FPS statt ~" + Math.round(avgFps) + ")", 0xFFF59E0B);
            avgFps = avgFps < 0 ? fps : avgFps * 0.9 + fps * 0.1;
         }
      }
   }

   @SubscribeEvent
   public void onRender(TickEvent.RenderTickEvent e) {
      if (e.phase != TickEvent.Phase.END || !ON.on() || !PC.on()) return;
      // Standbild: mehr als 400 ms zwischen zwei Frames.
      Minecraft mc = Minecraft.func_71410_x();
      long now = System.currentTimeMillis();
      // The gap is measured in wall-clock milliseconds. More than 400 ms counts as a freeze and
      // uses cause index 3, sharing the cooldown with the FPS warning.
      if (lastFrame > 0 && now - lastFrame > 400 && mc.field_71439_g != null && mc.field_71462_r == null
            && !mc.func_71356_B())
         show(3, "\u00a7i\u26a0 Standbild am PC \u00a77(" + (now - lastFrame) + " ms)", 0xFFF59E0B);
      // Updated on every frame that passes the first guard, whether or not a warning was shown.
      lastFrame = now;
   }

   private final class Hud extends HudElement {
      Hud() { super("lagnotice", "Lag-Hinweis", 0.5f, 0.16f, 0, 0); }

      /** Aktueller Hinweistext, solange er angezeigt wird; in der Vorschau ein fester Beispieltext. */
      private String current(boolean preview) {
         // Outside preview, a message counts only while less than SHOW_MS has passed since
         // shownAt.
         return preview ? "§i⚠ Server laggt §7(TPS 12)"
               : (text != null && System.currentTimeMillis() - shownAt < SHOW_MS) ? text : null;
      }

      @Override public boolean shouldRender() { return ON.on() && current(false) != null; }
      @Override public boolean isEditable() { return ON.on(); }
      @Override public boolean hasBackground() { return true; }
      @Override public int width(boolean preview) {
         String t = current(preview);
         // 60 is the width when nothing is shown; otherwise 14 px are added, 8 before the text and
         // 6 after it.
         return t == null ? 60 : Render.width(t) + 14;
      }
      @Override public int height(boolean preview) { return 14; }

      @Override
      public void render(float x, float y, boolean preview) {
         String t = current(preview);
         if (t == null) return;
         // Kurz einblenden, ruhig ausblenden.
         long age = preview ? 1000 : System.currentTimeMillis() - shownAt;
         // Fades in over the first 120 ms and out over the last 400 ms. At age 60 the alpha is
         // 0.5; at age 3300 it is (3500−3300)/400 = 0.5. Preview fixes the age at 1000, which is
         // fully opaque.
         float fade = age > SHOW_MS - 400 ? (SHOW_MS - age) / 400f : Math.min(1f, age / 120f);
         float old = Render.alpha;
         Render.alpha = Math.max(0f, Math.min(1f, fade));
         try {
            panel(x, y, width(preview), height(preview), Theme.r(4), bg(0xAA));
            // Im Farbsehmodus Signalfarben nach Schwere, sonst die Farbe des Hinweises.
            int accent = Accessibility.colorVisionOn() ? (t.contains("\u00a7h")
                  ? SignalColors.bad() : SignalColors.warn())
                  : (preview ? 0xFFF59E0B : color);
            Render.insetAccent(x, y, width(preview), height(preview),
                  Math.max(4, Theme.r(4)), 2, accent, accent);
            Render.text(t, x + 8, y + 3, 0xFFFFFFFF, true);
         } finally {
            // Restored in finally so the fade never leaks into later drawing, even if drawing
            // throws.
            Render.alpha = old;
         }
      }
   }
}
