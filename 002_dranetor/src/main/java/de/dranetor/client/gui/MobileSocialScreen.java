/*
 * Shows a panel for mobile-app friend invitations and lets the player accept or decline them one
 * at a time. The constructor copies the invite list and records the account, server and session,
 * and func_73876_c closes the panel as soon as any of these no longer match or the module is
 * disabled. func_73866_w_ rebuilds the buttons and all displayed text from index, saving and
 * status, so every change to those fields is followed by a call to it. func_146284_a moves between
 * invites or sends a response whose callback updates status and the invite's state, then rebuilds
 * again. func_73863_a only paints the strings prepared by the rebuild.
 */
package de.dranetor.client.gui;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.MobileSocial;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.Session;

/** In-game prompt for private mobile-app social invitations. */
public final class MobileSocialScreen extends GuiScreen {
  private final GuiScreen parent;
  private final List<JsonObject> invites;
  private final int badges;
  private final String account;
  private final String server;
  private final Session session;
  private int index;
  private int x;
  private int y;
  private int w;
  private int h;
  private String status = "";
  private String title = "";
  private String counter = "";
  private String hint = "";
  private String subline = "";
  private String[] bodyLines = new String[0];
  private String[] statusLines = new String[0];
  private boolean saving;

  public MobileSocialScreen(GuiScreen parent, List<JsonObject> invites, int badges) {
    this.parent = parent;
    // The list itself is a shallow copy, but the JsonObject elements are shared, so the state
    // written after a successful response is also visible to whoever holds the original objects.
    this.invites = new ArrayList<JsonObject>(invites);
    this.badges = badges;
    // These three values are the reference the tick check compares against.
    this.account = MobileSocial.account();
    this.server = MobileSocial.server();
    this.session = Minecraft.func_71410_x().func_110432_I();
  }

  public GuiScreen parent() {
    return parent;
  }

  @Override
  public boolean func_73868_f() {
    return false;
  }

  private static String tr(String de, String en) {
    return Lang.tr(de, en);
  }

  /**
   * Returns "" for a missing key, a JSON null or a non-string value, and strips every § plus the
   * following character, so "§aBob" shows as "Bob".
   */
  private static String text(JsonObject o, String key) {
    try {
      return o.get(key).getAsString().replaceAll("§.", "");
    } catch (Exception e) {
      return "";
    }
  }

  @Override
  public void func_73866_w_() {
    // The panel is capped at 460x218 and keeps a 12 px margin on each side; on a 320 px wide
    // screen w is 296 and x is 12.
    w = Math.min(field_146294_l - 24, 460);
    h = Math.min(field_146295_m - 24, 218);
    x = (field_146294_l - w) / 2;
    y = (field_146295_m - h) / 2;
    field_146292_n.clear();
    field_146292_n.add(
        new RoundButton(0, x + 12, y + h - 30, w - 24, 20, tr("Später / Zurück", "Later / Back")));
    if (!invites.isEmpty()) {
      // Accept and Decline appear only while the current invite's state is "open".
      boolean open = "open".equals(text(invites.get(index), "state"));
      if (open) {
        field_146292_n.add(
            new RoundButton(1, x + 12, y + h - 80, (w - 32) / 2, 20, tr("Annehmen", "Accept")));
        field_146292_n.add(
            new RoundButton(
                2, x + w / 2 + 4, y + h - 80, (w - 32) / 2, 20, tr("Ablehnen", "Decline")));
      }
      if (invites.size() > 1) {
        field_146292_n.add(
            new RoundButton(3, x + 12, y + h - 55, (w - 32) / 2, 20, tr("Vorherige", "Previous")));
        field_146292_n.add(
            new RoundButton(4, x + w / 2 + 4, y + h - 55, (w - 32) / 2, 20, tr("Nächste", "Next")));
        // The last two buttons added are Previous and Next: Previous is enabled only when index is
        // above 0, and Next only before the last invite. This is the only bound on index.
        field_146292_n.get(field_146292_n.size() - 2).field_146124_l = index > 0;
        field_146292_n.get(field_146292_n.size() - 1).field_146124_l = index + 1 < invites.size();
      }
    }
    // While a response is pending, Accept and Decline stay disabled so a second request can't be
    // sent.
    for (GuiButton b : field_146292_n)
      if (b.field_146127_k == 1 || b.field_146127_k == 2) b.field_146124_l = !saving;
    title = tr("Freunde in der Handy-App", "Friends in the mobile app");
    counter = invites.size() > 1 ? (index + 1) + " / " + invites.size() : "";
    hint = tr("Annehmen startet nichts automatisch.", "Accepting starts nothing automatically.");
    subline =
        tr(
            "Alle Einladungen: Handy-App → Freunde",
            "All invitations: mobile app → Friends");
    // With no invites the body shows the badge count; otherwise it shows the name followed by a
    // phrase that depends on the state.
    String line =
        invites.isEmpty()
            ? tr("Neue private Wochenabzeichen: ", "New private weekly badges: ") + badges
            : text(invites.get(index), "name")
                + ("open".equals(text(invites.get(index), "state"))
                    ? tr(" möchte mit dir spielen.", " wants to play with you.")
                    : tr(" · Einladung beantwortet.", " · invitation answered."));
    // Text is wrapped to the inner width once per rebuild, not on every frame.
    bodyLines = Render.font().func_78271_c(line, w - 24).toArray(new String[0]);
    statusLines = Render.font().func_78271_c(status, w - 24).toArray(new String[0]);
  }

  @Override
  public void func_73876_c() {
    // Leaves the panel if the module is disabled or the session, server or account differs from
    // the values taken at construction.
    if (!MobileSocial.enabled()
        || field_146297_k.func_110432_I() != session
        || !server.equals(MobileSocial.server())
        || !account.equals(MobileSocial.account()))
      field_146297_k.func_147108_a(parent);
  }

  @Override
  protected void func_146284_a(GuiButton b) {
    if (b.field_146127_k == 0) {
      field_146297_k.func_147108_a(parent);
      return;
    }
    if (b.field_146127_k == 3 || b.field_146127_k == 4) {
      index += b.field_146127_k == 3 ? -1 : 1;
      status = "";
      func_73866_w_();
      return;
    }
    // Ignores clicks while saving and when there is no invite.
    if (saving || invites.isEmpty()) return;
    saving = true;
    status = tr("Wird gespeichert …", "Saving …");
    func_73866_w_();
    // The invite is captured before the request, so the callback updates the invite that was
    // answered even if the player has moved on.
    final JsonObject invite = invites.get(index);
    final String action = b.field_146127_k == 1 ? "accept" : "decline";
    MobileSocial.respond(
        action,
        text(invite, "id"),
        (ok, line) -> {
          saving = false;
          status = line;
          // On success the state stops being "open", so the rebuild removes Accept and Decline.
          if (ok) invite.addProperty("state", action.equals("accept") ? "accepted" : "declined");
          func_73866_w_();
        });
  }

  @Override
  public void func_73863_a(int mx, int my, float pt) {
    Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
    Theme.window(x, y, w, h, 12, 0xF5);
    Theme.title(title, x + 12, y + 12, 1.3f);
    int ty = y + 36;
    for (int i = 0; i < bodyLines.length; i++) {
      Render.text(bodyLines[i], x + 12, ty, 0xFFF4F6FB, false);
      ty += 11;
    }
    Render.text(hint, x + 12, ty + 5, 0xFFB3BFD1, false);
    Render.text(subline, x + 12, ty + 18, 0xFFB3BFD1, false);
    if (!counter.isEmpty()) Render.text(counter, x + w - 56, y + 16, 0xFFB3BFD1, false);
    // At most three status lines are drawn; they sit above the button rows.
    int sy = y + h - 106;
    for (int i = 0; i < Math.min(3, statusLines.length); i++) {
      Render.text(statusLines[i], x + 12, sy, 0xFFB3BFD1, false);
      sy += 10;
    }
    super.func_73863_a(mx, my, pt);
  }
}
