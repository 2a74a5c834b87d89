/*
 * Draws a party panel: member cards with rank styling, stats and shared-round counts on the left,
 * and command buttons plus an invite field on the right. The buttons are not GuiButtons: button()
 * paints each one and records its rectangle and command in hits during func_73863_a, and
 * func_73864_a tests clicks against that list. Clicks therefore always use the layout from the
 * last frame. Every command, whether it comes from a click, the Invite button or Enter in the
 * field, goes through run, which sends it via PartyCenter and shows a short confirmation.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.PartyCenter;
import de.dranetor.client.module.general.RankAppearance;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.util.Fmt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/**
 * Party command center: per-member mini stat cards, queue buttons, quick
 * leader actions and one-click party-chat callouts. Each button sends its
 * command when clicked.
 */
public final class PartyScreen extends GuiScreen {
    private final GuiScreen parent;
    /**
     * The open time drives the 250 ms fade-in.
     */
    private final long opened = System.currentTimeMillis();
    private int px, py, pw, ph;
    private RoundButton.Field invite;
    private int inviteW;
    /**
     * Each entry is {float[]{x, y, w, h}, command}; the list is cleared and refilled on every
     * draw.
     */
    private final List<Object[]> hits = new ArrayList<Object[]>();
    /**
     * Text of the last sent command, shown for 3 seconds after flashAt.
     */
    private String flash = "";
    private long flashAt;

    public PartyScreen(GuiScreen parent) { this.parent = parent; }

    /**
     * Chooses English or German through Lang.english() directly.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override public boolean func_73868_f() { return false; }

    @Override public void func_73866_w_() {
        // Key repeat is on while the screen is open; func_146281_b turns it off again.
        Keyboard.enableRepeatEvents(true);
        this.pw = Math.min(this.field_146294_l - 20, 640);
        this.ph = Math.min(this.field_146295_m - 20, 340);
        this.px = (this.field_146294_l - this.pw) / 2;
        this.py = (this.field_146295_m - this.ph) / 2;
        float rx = this.px + this.pw * 0.5F + 8;
        // Leaves 84 px after the field: a 6 px gap and the 78 px Invite button drawn in
        // func_73863_a.
        this.inviteW = (int) (this.pw * 0.5F - 24 - 84);
        this.invite = new RoundButton.Field(0, this.field_146289_q, (int) rx, this.py + this.ph - 34, this.inviteW, 20);
        // A 16-character limit, matching the name check in inviteNow.
        this.invite.func_146203_f(16);
    }

    @Override public void func_146281_b() { Keyboard.enableRepeatEvents(false); }

    @Override protected void func_73869_a(char c, int key) throws IOException {
        if (key == 1) { this.field_146297_k.func_147108_a(this.parent); return; }
        // 28 and 156 are Enter and keypad Enter; they invite only while the field has focus, and
        // every other key goes to the field.
        if ((key == 28 || key == 156) && this.invite.func_146206_l()) { inviteNow(); return; }
        this.invite.func_146201_a(c, key);
    }

    private void inviteNow() {
        String n = this.invite.func_146179_b().trim();
        // After trimming, the name must be 1 to 16 word characters; anything else, such as "a b",
        // is ignored and left in the field to edit.
        if (n.matches("\\w{1,16}")) { run("/p invite " + n); this.invite.func_146180_a(""); }
    }

    private void run(String cmd) {
        PartyCenter.send(cmd);
        // func_73863_a keeps this confirmation line visible for 3 seconds.
        this.flash = "§g" + tr("Gesendet: ", "Sent: ") + "§f" + cmd;
        this.flashAt = System.currentTimeMillis();
    }

    @Override protected void func_73864_a(int mx, int my, int button) throws IOException {
        super.func_73864_a(mx, my, button);
        this.invite.func_146192_a(mx, my, button);
        // The first matching rectangle wins; "#invite" is a marker routed to inviteNow rather than
        // sent as a command.
        for (Object[] h : this.hits) {
            float[] r = (float[]) h[0];
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                String cmd = (String) h[1];
                if (cmd.equals("#invite")) inviteNow(); else run(cmd);
                return;
            }
        }
    }

    /**
     * Ticks the invite field on every screen update.
     */
    @Override public void func_73876_c() { this.invite.func_146178_a(); }

    @Override public void func_73863_a(int mx, int my, float pt) {
        // The fade factor runs from 0 to 1 over 250 ms; at 125 ms it is 0.5, giving a backdrop
        // alpha of 85 out of 170.
        float in = Math.min(1F, (System.currentTimeMillis() - this.opened) / 250F);
        // Cleared first because button() re-adds every rectangle during this draw.
        this.hits.clear();
        Render.rect(0, 0, this.field_146294_l, this.field_146295_m, Render.withAlpha(0xFF05070D, (int) (170 * in)));
        // The global Render.alpha scales everything drawn below, and the finally block restores it
        // so a drawing error cannot leave it changed for other screens.
        float old = Render.alpha; Render.alpha = in;
        try {
            Theme.window(this.px, this.py, this.pw, this.ph, 12, 245);
            Render.text("§l" + tr("Party-Zentrale", "Party centre"), this.px + 16, this.py + 14, 0xFFF4F6FB, false);

            members(this.px + 16, this.py + 34, this.pw * 0.5F - 24, this.ph - 50, mx, my);
            actions(this.px + this.pw * 0.5F + 8, this.py + 34, this.pw * 0.5F - 24, mx, my);

            this.invite.func_146194_f();
            // The placeholder shows only when the field is empty and unfocused.
            if (this.invite.func_146179_b().isEmpty() && !this.invite.func_146206_l())
                Render.text("§8" + tr("Name zum Einladen …", "Name to invite …"),
                        this.invite.field_146209_f + 6, this.invite.field_146210_g + 6, 0xFFFFFFFF, false);
            button(this.invite.field_146209_f + this.inviteW + 6, this.invite.field_146210_g, 78,
                tr("Einladen", "Invite"), "#invite", mx, my, Theme.accent());

            // After 3 seconds the flash is hidden but its text is not cleared.
            if (!this.flash.isEmpty() && System.currentTimeMillis() - this.flashAt < 3000)
                Render.text(this.flash, this.px + this.pw * 0.5F + 8, this.py + this.ph - 48, 0xFFFFFFFF, false);
        } finally { Render.alpha = old; }
        super.func_73863_a(mx, my, pt);
    }

    private void members(float x, float y, float w, float h, int mx, int my) {
        Theme.box(x, y, w, h, 8, Theme.card());
        List<String> list = PartyCenter.members();
        RankAppearance.Profile own = RankAppearance.own();
        // The player's own rank group is appended to the header when it is known.
        String group = own != null && !own.group.isEmpty() ? " · " + own.group : "";
        Render.text(Render.trim(tr("Mitglieder", "Members") + " (" + list.size() + ")" + group, (int) w - 20),
                x + 10, y + 8, 0xFFF4F6FB, false);

        // With no members, a hint and a /p list button replace the cards.
        if (list.isEmpty()) {
            Render.text("§7" + tr("Keine Party erkannt.", "No party detected."), x + 10, y + 28, 0xFFFFFFFF, false);
            Render.text("§8" + tr("Schreib /p list oder lade jemanden ein.", "Type /p list or invite someone."), x + 10, y + 40, 0xFFFFFFFF, false);
            button(x + 10, y + 56, 90, "/p list", "/p list", mx, my, Theme.cardHover());
            return;
        }
        float ry = y + 26;
        for (String n : list) {
            // Cards are 32 tall and spaced 36 apart; the loop stops before a card that would cross
            // the box's bottom padding, so extra members are not drawn.
            if (ry + 34 > y + h - 4) break;
            Theme.box(x + 6, ry, w - 12, 32, 6, Theme.cardHover());
            RankAppearance.Profile rank = RankAppearance.forName(n);
            RankAppearance.profile(rank, x + 6, ry, w - 12, 32);
            Render.text((rank == null ? "§f§l" : "§l") + n, x + 14, ry + 5, rank == null ? 0xFFF4F6FB : rank.color, false);
            PlayerStats s = PartyCenter.stats(n);
            String st;
            // The stats line reads loading while nothing is fetched yet, shows a nick marker,
            // shows star and ratios when the stats are valid, and otherwise shows no stats.
            if (s == null) st = "§8" + tr("Stats werden geladen …", "Loading stats …");
            else if (s.status == PlayerStats.Status.NICKED) st = "§h[NICK]";
            else if (s.isOk()) st = Fmt.star(s.level) + " §7FKDR " + Fmt.fkdr(s)
                    + " §7WLR " + Fmt.wlr(s) + " §7WS " + Fmt.ws(s);
            else st = "§8" + tr("keine Stats", "no stats");
            Render.text(st, x + 14, ry + 18, 0xFFFFFFFF, false);
            int[] tg = PartyCenter.together(n);
            // Shows tg[1] as a percentage of tg[0], with the zero case handled first; 5 of 8 shows
            // 63 %.
            String t = tg[0] == 0 ? "§8" + tr("noch keine Runde zusammen", "no rounds together yet")
                    : "§7" + tg[0] + tr(" zusammen · ", " together · ") + "§f" + Math.round(tg[1] * 100F / tg[0]) + " %";
            // Right-aligned inside the card with 14 px of padding.
            Render.text(t, x + w - 14 - Render.width(t), ry + 5, 0xFFFFFFFF, false);
            ry += 36;
        }
    }

    private void actions(float x, float y, float w, int mx, int my) {
        Render.text("§7" + tr("Party", "Party"), x, y + 2, 0xFFFFFFFF, false);
        String[][] party = {
            {"/p list", "/p list"}, {"/p warp", "/p warp"}, {tr("Verlassen", "Leave"), "/p leave"},
        };
        // Three buttons share the width with two 6 px gaps.
        float bw = (w - 12) / 3;
        for (int i = 0; i < party.length; i++)
            button(x + i * (bw + 6), y + 14, bw, party[i][0], party[i][1], mx, my, Theme.card());

        Render.text("§7" + tr("Runde starten (als Party-Leiter)", "Start a game (as party leader)"), x, y + 44, 0xFFFFFFFF, false);
        // Each queue button is a quarter of the width minus three 6 px gaps, and all of them sit
        // on one row.
        float qw = (w - 18) / 4;
        for (int i = 0; i < PartyCenter.QUEUES.length; i++)
            button(x + i * (qw + 6), y + 56, qw, PartyCenter.QUEUES[i][0], PartyCenter.QUEUES[i][1], mx, my, Theme.card());

        Render.text("§7" + tr("Schnelle Ansagen im Party-Chat", "Quick party chat callouts"), x, y + 86, 0xFFFFFFFF, false);
        float cw = (w - 6) / 2;
        for (int i = 0; i < PartyCenter.CALLOUTS.length; i++) {
            // Callouts fill two columns, left then right, with a new row every 26 px; index 3
            // lands in the right column of the second row.
            float cx = x + (i % 2) * (cw + 6);
            float cy = y + 98 + (i / 2) * 26;
            // Each callout's text is sent prefixed with /pc.
            button(cx, cy, cw, PartyCenter.CALLOUTS[i][0], "/pc " + PartyCenter.CALLOUTS[i][1], mx, my, Theme.card());
        }
    }

    private void button(float x, float y, float w, String label, String cmd, int mx, int my, int color) {
        // Uses the same 20 px tall rectangle that is recorded as the hit area, so the hover
        // highlight matches what a click triggers.
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + 20;
        // Hovered buttons are mixed 14% toward white.
        Render.rounded(x, y, w, 20, 10, hov ? Render.mix(color, 0xFFFFFFFF, 0.14F) : color);
        Render.centered(Render.trim(label, (int) w - 10), x + w / 2, y + 6, 0xFFFFFFFF);
        this.hits.add(new Object[] { new float[] { x, y, w, 20 }, cmd });
    }
}
