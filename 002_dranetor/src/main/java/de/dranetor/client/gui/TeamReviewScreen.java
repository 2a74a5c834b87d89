/*
 * Draws a centered panel listing each teammate's stats from TeamLink.review(), with the entry
 * named by TeamLink.mvp highlighted and an impact bar scaled against the highest points value. The
 * tick method polls TeamRanked.reviewRoles at most every 5 seconds and stores the callback result
 * in roles together with rolesAt. Drawing shows a role only while that result is under 7 seconds
 * old. The panel bounds are computed in func_73866_w_, so drawing relies on that method having run
 * first. The Back button (id 0) and key code 1 both return to parent.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.TeamLink;
import de.dranetor.client.module.general.TeamRanked;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Shows shared-game stats per teammate and the team MVP. */
public final class TeamReviewScreen extends GuiScreen {
  private final GuiScreen parent;
  /**
   * Start time of the screen, used to stagger and time the growth of the impact bars.
   */
  private final long openedAt = System.currentTimeMillis();
  private int px, py, pw, ph;
  /**
   * nextRoles is the earliest time the next roles request may start; rolesAt is when the last
   * result arrived.
   */
  private long nextRoles, rolesAt;
  /**
   * Set while a request is outstanding and cleared only in the callback, so at most one request
   * runs at a time.
   */
  private boolean fetchingRoles;
  /**
   * Keyed by lower-cased player name, which is how drawing looks names up.
   */
  private Map<String, String> roles = Collections.emptyMap();

  public TeamReviewScreen(GuiScreen parent) {
    this.parent = parent;
  }

  private static String tr(String german, String english) {
    return Lang.english() ? english : german;
  }

  @Override
  public boolean func_73868_f() {
    return false;
  }

  @Override
  public void func_73866_w_() {
    // Clamps the panel to 460x260 while keeping 10 px horizontal and 8 px vertical margins; e.g. a
    // width of 400 gives pw 380 and px 10.
    pw = Math.min(field_146294_l - 20, 460);
    ph = Math.min(field_146295_m - 16, 260);
    px = (field_146294_l - pw) / 2;
    py = (field_146295_m - ph) / 2;
    // Clearing first keeps a repeated layout pass, such as after a resize, from adding a second
    // Back button.
    field_146292_n.clear();
    field_146292_n.add(new RoundButton(0, px + pw - 78, py + 6, 70, 20, tr("Zurück", "Back")));
  }

  @Override
  public void func_73876_c() {
    long now = System.currentTimeMillis();
    // Throttles requests: a fetch at t=0 blocks the next one until t=5000 ms, and the next can
    // only start once the callback has run.
    if (fetchingRoles || now < nextRoles) return;
    nextRoles = now + 5000L;
    fetchingRoles = true;
    TeamRanked.reviewRoles(
        result -> {
          roles = result;
          rolesAt = System.currentTimeMillis();
          fetchingRoles = false;
        });
  }

  @Override
  protected void func_146284_a(GuiButton button) {
    if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
  }

  @Override
  protected void func_73869_a(char typedChar, int key) throws IOException {
    if (key == 1) field_146297_k.func_147108_a(parent);
  }

  @Override
  public void func_73863_a(int mx, int my, float pt) {
    Theme.backdrop(field_146294_l, field_146295_m, 0xaa05070d);
    Theme.window(px, py, pw, ph, 12, 245);
    Render.text("§l" + tr("Team-Rückblick", "Team review"), px + 14, py + 12, 0xfff4f6fb, false);

    Map<String, int[]> rev = TeamLink.review();
    if (rev.isEmpty()) {
      Render.text("§7" + tr("Noch keine gemeinsame Runde.", "No shared game yet."), px + 14, py + 44, 0xffffffff, false);
      Render.text("§8" + tr("Spielt zusammen mit Ascend, als gegenseitige Freunde und mit Freunde-Server.", "Play together with Ascend, as mutual friends and with a friends server."), px + 14, py + 58, 0xffffffff, false);
      super.func_73863_a(mx, my, pt);
      return;
    }
    String mvp = TeamLink.mvp(rev);
    List<Map.Entry<String, int[]>> rows = new ArrayList<>(rev.entrySet());
    // Starting at 1 avoids division by zero when every row scores zero or below.
    int maxPts = 1;
    for (Map.Entry<String, int[]> e : rows) maxPts = Math.max(maxPts, TeamLink.points(e.getValue()));

    float y = py + 38;
    String[] head = {tr("SPIELER", "PLAYER"), "KILLS", "FINALS", tr("BETTEN", "BEDS"), tr("TODE", "DEATHS"), tr("BEITRAG", "IMPACT")};
    // Column x positions are fractions of the panel width, so the table stretches with the panel.
    float[] col = {px + 34, px + pw * 0.36f, px + pw * 0.46f, px + pw * 0.57f, px + pw * 0.67f, px + pw * 0.77f};
    for (int i = 0; i < head.length; i++) Render.text("§8" + head[i], col[i], y, 0xffffffff, false);
    y += 14;
    for (int i = 0; i < rows.size(); i++) {
      Map.Entry<String, int[]> e = rows.get(i);
      int[] v = e.getValue();
      float ry = y + i * 30;
      boolean isMvp = e.getKey().equals(mvp);
      Theme.box(px + 12, ry - 4, pw - 24, 26, 7, isMvp ? Render.withAlpha(0xfffacc15, 40) : Theme.card());
      HeadCache.draw(e.getKey(), px + 16, ry + 1, 14);
      // The first row is always yellow, whether or not it is the MVP.
      Render.text((i == 0 ? "§e" : "§f") + e.getKey() + (isMvp ? " §6§l MVP" : ""), col[0], ry, 0xffffffff, false);
      // A roles result older than 7 s is ignored, so a stalled request hides the roles instead of
      // showing stale ones.
      String role = System.currentTimeMillis() - rolesAt < 7000L ? roles.getOrDefault(e.getKey().toLowerCase(Locale.ROOT), "") : "";
      Render.text(TeamRanked.roleName(role), col[0], ry + 10, 0xffb3bfd1, false);
      // The first four values are kills, finals, beds and deaths, in header order; a negative
      // value prints as a dash.
      for (int k = 0; k < 4; k++)
        Render.text(v[k] < 0 ? "–" : String.valueOf(v[k]), col[k + 1], ry + 4, 0xfff4f6fb, false);
      if (v[0] >= 0) {
        int pts = TeamLink.points(v);
        // Each bar grows from 0 to 1 over 500 ms, and each row starts 80 ms after the one before;
        // row 2 at 600 ms gives (600-160)/500 = 0.88.
        float grow = Math.min(1f, (System.currentTimeMillis() - openedAt - i * 80) / 500f);
        // Width is the span from the impact column to 20 px short of the right edge, times
        // pts/maxPts and grow; negative points give a minimum 3 px bar.
        float bw = (px + pw - 20 - col[5]) * Math.max(0, pts) / (float) maxPts * Math.max(0f, grow);
        Render.rounded(col[5], ry + 4, Math.max(3, bw), 6, 3, isMvp ? 0xfffacc15 : 0xff38bdf8);
        Render.text("§7" + pts, col[5] + Math.max(3, bw) + 4, ry + 3, 0xffffffff, false);
      }
    }

    // Resource totals of the first row, shown when the review carries them.
    int[] me = rows.get(0).getValue();
    // rows is non-empty here because of the early return, and indices 4 to 7 are iron, gold,
    // diamond and emerald.
    if (me.length >= 8 && me[4] >= 0)
      Render.text("§7" + tr("Deine gesammelten Ressourcen: ", "Resources you collected: ") + "§f" + me[4] + tr(" Eisen", " iron") + " §6" + me[5] + " Gold §b" + me[6] + tr(" Diamant", " diamond") + " §a" + me[7] + tr(" Smaragd", " emerald"), px + 14, py + ph - 28, 0xffffffff, false);
    Render.text("§8" + tr("Beitrag = 3 je Final, 4 je Bett, 1 je Kill, −1 je Tod", "Impact = 3 per final, 4 per bed, 1 per kill, −1 per death"), px + 14, py + ph - 14, 0xffffffff, false);
    super.func_73863_a(mx, my, pt);
  }
}
