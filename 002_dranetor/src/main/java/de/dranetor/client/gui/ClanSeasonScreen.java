/*
 * Shows the clan season in a centred panel of at most 460x310: a loading line until ClanSeason
 * reports data, then the player's own clan card and a leaderboard for one of three league tabs.
 * func_73866_w_ lays out the panel and rebuilds every button. It runs on open, on each tab click,
 * and from the tick whenever ClanSeason.known() differs from the snapshot taken at the last
 * layout. The Back button (id 0) or the key with code 1 returns to the parent screen, and tab
 * buttons 10–12 select leagues 0–2.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.ClanCrest;
import de.dranetor.client.module.general.ClanSeason;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Clan season: own clan card and the league leaderboards. */
public final class ClanSeasonScreen extends GuiScreen {
    private static final int ROW = 22;

    private final GuiScreen parent;
    private int px, py, pw, ph;
    /**
     * -1 means no tab chosen yet; drawing treats it as league 0.
     */
    private int tab = -1;
    private boolean wasKnown;

    public ClanSeasonScreen(GuiScreen parent) { this.parent = parent; }
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /**
     * Keeps the game running while the screen is open.
     */
    @Override public boolean func_73868_f() { return false; }

    /** Preselects a league tab. */
    public ClanSeasonScreen debugTab(int t) { tab = t; return this; }

    @Override
    public void func_73866_w_() {
        // The panel is clamped to the screen with 10 px side margins and 8 px top and bottom
        // margins.
        pw = Math.min(field_146294_l - 20, 460);
        ph = Math.min(field_146295_m - 16, 310);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        wasKnown = ClanSeason.known();
        // The default tab is chosen once, and only after data arrives: the player's own league if
        // they have a clan, otherwise league 0.
        if (tab < 0 && wasKnown) tab = ClanSeason.hasClan() ? ClanSeason.myLeagueIndex() : 0;

        // Buttons are cleared first because this method runs again on every tab change and data
        // arrival.
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zurück", "Back")));
        int ty = tabY(), x = px + 16;
        for (int i = 0; i < 3; i++) {
            // The active tab is bolded, and each width is measured from the final label.
            String label = (i == Math.max(0, tab) ? "§l" : "") + ClanSeason.leagueShort(i);
            int w = Render.width(label) + 22;
            field_146292_n.add(new RoundButton(10 + i, x, ty, w, 20, label));
            x += w + 4;
        }
    }

    /**
     * Sits below the clan card (py+44, 44 high) with an 8 px gap, at py+96.
     */
    private int tabY() { return py + 44 + 44 + 8; }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        else if (button.field_146127_k >= 10 && button.field_146127_k <= 12) {
            tab = button.field_146127_k - 10;
            // Rebuilding moves the bold marker onto the new tab.
            func_73866_w_();
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int key) throws IOException {
        if (key == 1) field_146297_k.func_147108_a(parent);
    }

    @Override
    public void func_73876_c() {
        ClanSeason.refresh(true);
        if (ClanSeason.known() != wasKnown) func_73866_w_(); // data landed: build correct tabs
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xaa05070d);
        Theme.window(px, py, pw, ph, 12f, 245);
        Theme.title(tr("Clan-Saison", "Clan season") + (ClanSeason.known() ? " " + ClanSeason.season() : ""), px + 16, py + 14, 1.3f);

        if (!ClanSeason.known()) {
            Render.text(tr("Wird geladen …", "Loading …"), px + 16, py + 44, 0xffb3bfd1, false);
            // The buttons are still drawn while loading.
            super.func_73863_a(mouseX, mouseY, partialTicks);
            return;
        }
        Render.text(ClanSeason.dateRange() + " · " + tr("Siege, Betten und Finals zählen", "Wins, beds and finals count"), px + 16, py + 32, 0xffb3bfd1, false);

        // Own clan card (only for members, otherwise an invitation).
        int cy = py + 44;
        Theme.box(px + 12, cy, pw - 24, 44f, 8f, Theme.card());
        Render.rect(px + 12, cy + 6, 3f, 32f, ClanSeason.color());
        if (ClanSeason.hasClan()) {
            float cw = 30f;
            if (!ClanSeason.myCrest().isEmpty()) ClanCrest.draw(ClanSeason.myCrest(), px + 22, cy + 4, cw);
            // Text starts 40 px further right when a 30 px crest is drawn.
            float tx = px + 22 + (ClanSeason.myCrest().isEmpty() ? 0f : cw + 10f);
            Render.text("§f§l" + Render.trim(ClanSeason.myName(), (int) (pw * 0.5f)) + " §r[" + ClanSeason.myTag() + "]", tx, cy + 8, 0xfff4f6fb, false);
            String place = ClanSeason.myPlace() > 0 ? tr("Platz ", "Place ") + "§f" + ClanSeason.myPlace() + "§r" : tr("noch ohne Platz", "not placed yet");
            Render.text(place + " · §f" + ClanSeason.myPts() + "§r" + tr(" Punkte · Liga ", " points · league ") + ClanSeason.leagueShort(ClanSeason.myLeagueIndex()),
                    tx, cy + 20, 0xffb3bfd1, false);
            // Personal contribution: what *you* earned (after the cap).
            String mine = tr("Dein Beitrag: ", "Your share: ") + "§f" + ClanSeason.meCounted() + "§r"
                    + (ClanSeason.me() > ClanSeason.meCounted()
                            ? tr(" (von " + ClanSeason.me() + ", gedeckelt)", " (of " + ClanSeason.me() + ", capped)") : "");
            Render.text(Render.trim(mine, (int) (px + pw - 20 - tx)), tx, cy + 31, 0xffb3bfd1, false);
        } else {
            Render.text(tr("Du bist in keinem Clan.", "You're not in a clan."), px + 22, cy + 10, 0xfff4f6fb, false);
            Render.text(tr("Gründen oder beitreten kannst du auf der Website unter „Clans“.",
                    "Found or join one on the website under “Clans”."), px + 22, cy + 24, 0xffb3bfd1, false);
        }

        // League leaderboard of the active tab.
        int t = Math.max(0, tab);
        Render.text(ClanSeason.leagueName(t), px + pw - 16 - Render.width(ClanSeason.leagueName(t)), tabY() + 6, 0xffb3bfd1, false);
        List<ClanSeason.Row> rows = ClanSeason.league(t);
        int y = tabY() + 26;
        // Rows stop 36 px above the panel's bottom edge, leaving room for the two footer lines.
        int bottom = py + ph - 36;
        if (rows.isEmpty()) {
            Render.text(tr("In dieser Liga gibt es noch keinen Clan.", "No clan in this league yet."), px + 16, y + 4, 0xffb3bfd1, false);
        }
        for (ClanSeason.Row r : rows) {
            // There is no scrolling: rows that would cross the bottom are not drawn.
            if (y + ROW > bottom) break;
            // The player's own clan is found by matching tags and gets the hover card colour.
            boolean mine = r.tag.equals(ClanSeason.myTag());
            Theme.box(px + 12, y, pw - 24, 20f, 6f, mine ? Theme.cardHover() : Theme.card());
            String pl = r.place > 0 ? String.valueOf(r.place) : "–";
            // Places 1–3 get medal colours; everything else, including unplaced clans, is grey.
            int medal = r.place == 1 ? 0xfff2c14e : r.place == 2 ? 0xffb8c4d2 : r.place == 3 ? 0xffc98a5b : 0xffb3bfd1;
            Render.text(pl, px + 30 - Render.width(pl) / 2f, y + 6, medal, false);
            float nx = px + 44;
            if (!r.crest.isEmpty()) {
                ClanCrest.draw(r.crest, nx, y + 1, 15f);
                nx += 20f;
            }
            String pts = r.pts + tr(" P.", " pts"), size = r.size + tr(" Mitgl.", " mem.");
            // Size and points are right-aligned with a 12 px gap, and the name is trimmed to end
            // 40 px before the size.
            float sx = px + pw - 24 - Render.width(pts) - 12 - Render.width(size);
            Render.text((mine ? "§f§l" : "§f") + Render.trim(r.name, (int) (sx - nx - 40f)) + " §r[" + r.tag + "]", nx, y + 6, 0xfff4f6fb, false);
            Render.text(size, sx, y + 6, 0xffb3bfd1, false);
            Render.text("§f" + pts, px + pw - 24 - Render.width(pts), y + 6, 0xfff4f6fb, false);
            y += ROW;
        }

        String winner = ClanSeason.lastWinner(t);
        if (ClanSeason.lastSeason() > 0 && !winner.isEmpty()) {
            Render.text(Render.trim(tr("Saison ", "Season ") + ClanSeason.lastSeason() + tr(" gewann ", " was won by ") + "§f" + winner + "§r" + tr(" in dieser Liga.", " in this league."), pw - 32), px + 16, py + ph - 30, 0xffb3bfd1, false);
        }
        Render.text(Render.trim(tr("Niemand trägt den Clan allein (Deckel je Mitglied) – mitspielen ist nie Pflicht.",
                "Nobody carries the clan alone (cap per member) – playing is never required."), pw - 32), px + 16, py + ph - 18, 0xffb3bfd1, false);

        // Buttons are drawn last, on top of the panel.
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
