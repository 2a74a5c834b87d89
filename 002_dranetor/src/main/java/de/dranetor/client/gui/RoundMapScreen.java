/*
 * Shows a recorded round as a map with a playback clock and a timeline. The log is either a fixed
 * archived round or, when none is given, fetched again from AiCoach.mapRound() on every call. time
 * holds the round position in seconds. While playing, each frame advances it by real elapsed time
 * multiplied by the chosen speed. Dragging on the timeline sets time directly and stops playback.
 * Hover text from the map view takes priority over timeline event tooltips.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.AiCoach;

import java.util.Collections;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Mouse;

/** Map view of a round: the player's path with timed events and seeking. */
public final class RoundMapScreen extends GuiScreen {
  private final GuiScreen parent;
  /**
   * Playback position in round seconds, kept between 0 and the log's durationSec.
   */
  private float time;
  private boolean playing;
  /**
   * Wall-clock time of the previous playback advance, in milliseconds.
   */
  private long lastFrame;
  private int px, py, pw, ph;

  private final AiCoach.RoundLog archived; // a specific round, or null = live

  public RoundMapScreen(GuiScreen parent) { this(parent, null); }
  public RoundMapScreen(GuiScreen parent, AiCoach.RoundLog round) {
    this.parent = parent;
    this.archived = round;
  }

  /**
   * Live logs are fetched again on each call, so the round can change between frames.
   */
  private AiCoach.RoundLog round() { return archived != null ? archived : AiCoach.mapRound(); }

  private static String tr(String german, String en) { return Lang.english() ? en : german; }

  @Override public boolean func_73868_f() { return false; }

  @Override public void func_73866_w_() {
    // Panel width is capped at 460 with 15 px margins; the height fills the screen minus 30.
    pw = Math.min(field_146294_l - 30, 460);
    ph = field_146295_m - 30;
    px = (field_146294_l - pw) / 2;
    py = 15;
    field_146292_n.clear();
    int by = py + ph - 26;
    field_146292_n.add(new RoundButton(1, px + 10, by, 90, 20, tr("Abspielen", "Play")));
    field_146292_n.add(new RoundButton(2, px + 104, by, 90, 20, tr("Ganze Runde", "Whole round")));
    field_146292_n.add(new RoundButton(3, px + 198, by, 70, 20, speedLabel()));
    field_146292_n.add(new RoundButton(4, px + 272, by, 90, 20, "\u00a7b" + tr("3D-Replay", "3D replay")));
    field_146292_n.add(new RoundButton(0, px + pw - 90, by, 80, 20, tr("Zurück", "Back")));
    AiCoach.RoundLog log = round();
    // Opens at the end of the round so the whole path is visible.
    time = log == null ? 0 : log.durationSec;
  }

  @Override
  protected void func_146284_a(GuiButton button) {
    AiCoach.RoundLog log = round();
    if (button.field_146127_k == 4 && log != null) {
      ReplayOpen.open(this, log);
    } else if (button.field_146127_k == 0) {
      field_146297_k.func_147108_a(parent);
    } else if (button.field_146127_k == 1 && log != null) {
      // Pressing Play at the end rewinds to the start first.
      if (!playing && time >= log.durationSec) time = 0;
      playing = !playing;
      // Resetting the timestamp keeps time spent paused from being counted.
      lastFrame = System.currentTimeMillis();
    } else if (button.field_146127_k == 3) {
      // speedIdx is static, so the chosen speed persists across screen instances.
      speedIdx = (speedIdx + 1) % SPEEDS.length;
      button.field_146126_j = speedLabel();
    } else if (button.field_146127_k == 2 && log != null) {
      playing = false;
      // Whole round stops playback and jumps to the end.
      time = log.durationSec;
    }
  }

  /**
   * Round seconds played per real second.
   */
  private static final int[] SPEEDS = {2, 5, 15, 40};
  private static int speedIdx = 2;

  private static String speedLabel() { return tr("Tempo ", "Speed ") + SPEEDS[speedIdx] + "x"; }

  @Override
  public void func_146281_b() { RoundMapView.release(); }

  @Override
  protected void func_73869_a(char typedChar, int key) {
    // Only Escape is handled; super is not called, so other keys do nothing.
    if (key == 1) field_146297_k.func_147108_a(parent);
  }

  @Override
  public void func_73863_a(int mx, int my, float partialTicks) {
    func_146276_q_();
    AiCoach.RoundLog log = round();
    Style.frame(px, py, pw, ph, 26);
    Render.text("\u00A7l" + tr("Runden-Karte", "Round map"), px + 10, py + 9, 0xFFFFFFFF, true);
    // A path needs at least two points to be drawn.
    if (log == null || log.path.size() < 2) {
      Render.textCentered("\u00A77" + tr("Noch keine Runde aufgezeichnet.", "No round recorded yet."),
        px + pw / 2f, py + ph / 2f, 0xFFFFFFFF);
      super.func_73863_a(mx, my, partialTicks);
      return;
    }

    if (playing) {
      long now = System.currentTimeMillis();
      // A 16 ms frame at 15x advances time by 0.24 s.
      time += (now - lastFrame) / 1000f * SPEEDS[speedIdx];
      lastFrame = now;
      // Clamped to the end, and playback stops there.
      if (time >= log.durationSec) { time = log.durationSec; playing = false; }
    }

    String clock = String.format(Locale.ROOT, "%d:%02d / %d:%02d",
      (int) time / 60, (int) time % 60, log.durationSec / 60, log.durationSec % 60);
    Render.text("\u00A77" + clock, px + pw - 10 - Render.width(clock), py + 9, 0xFFFFFFFF, true);

    // Leaves 58 px below the map for the timeline, the legend and the button row.
    float mapX = px + 14, mapY = py + 34, mapW = pw - 28, mapH = ph - 34 - 58;
    String hover = RoundMapView.draw(log, mapX, mapY, mapW, mapH, time, mx, my);
    String hoveredEvent = null;

    // Timeline: drag to seek, markers for events.
    float tx = mapX, tw = mapW, ty = mapY + mapH + 10;
    Render.rounded(tx, ty, tw, 4, 2, Style.on() ? Style.bg2() : 0xFF22324A);
    // Math.max(1, …) avoids dividing by zero when a round lasts 0 seconds.
    Render.rounded(tx, ty, tw * (time / Math.max(1, log.durationSec)), 4, 2, Theme.accent());
    for (AiCoach.Event event : log.events) {
      int c = RoundMapView.eventColor(event);
      // Kind 2 events get a wider, taller marker (3×14) than the others (2×10).
      boolean death = event.kind == 2;
      float ex = tx + tw * event.sec / Math.max(1, log.durationSec);
      Render.rect(ex - (death ? 1.5f : 1), ty - (death ? 5 : 3), death ? 3 : 2, death ? 14 : 10, c);
      // The pointer must be within 4 px of a marker; if several overlap, the last one wins.
      if (Math.abs(mx - ex) < 4 && my >= ty - 6 && my <= ty + 10) {
        hoveredEvent = String.format(Locale.ROOT, "%d:%02d ", event.sec / 60, event.sec % 60) + event.text;
      }
    }
    if (mx >= tx && mx <= tx + tw && my >= ty - 4 && my <= ty + 8 && Mouse.isButtonDown(0)) {
      // Maps the pointer linearly, e.g. 100 px into a 400 px strip of a 600 s round seeks to 150
      // s.
      time = (mx - tx) / tw * log.durationSec;
      playing = false;
    }
    Render.text("\u00A7g\u25CF Kill  \u00A7h\u2716 " + tr("Tod", "Death") + "  \u00A7i\u25CF "
      + tr("Bett weg", "Bed lost") + "  \u00A7f\u25A0 " + tr("dein Bett", "your bed"), mapX, ty + 10, 0xFFFFFFFF, true);

    // Map hover text takes priority; event tooltips show only when the map has none.
    if (hover == null) hover = hoveredEvent;
    if (hover != null) func_146283_a(Collections.singletonList(SignalText.nativeText(hover)), mx, my);
    super.func_73863_a(mx, my, partialTicks);
  }
}
