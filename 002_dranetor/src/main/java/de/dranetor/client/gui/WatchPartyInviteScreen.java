/*
 * Lets the player tick up to seven friends and send each of them a watch party invite for the
 * given code. Initialising fetches the friend names and rebuilds a Back button and an Invite
 * button whose label counts the picks, and it is rerun after every toggle so that label stays
 * current. A click on a friend row is turned into a synthetic button with id 100 plus the row
 * index, so buttons and rows share one action handler. Drawing and click testing use the same row
 * geometry, so the two must stay in sync.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.FriendsOnline;
import de.dranetor.client.module.general.WatchParty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Mehrfach-Auswahl von Freunden für eine Watch Party: Häkchen setzen, ein Klick schickt die Einladungen. */
public final class WatchPartyInviteScreen extends GuiScreen {

    /**
     * Cap on picks; the German and English messages below spell out the same 7, so they have to
     * change with it.
     */
    private static final int MAX = 7;

    private final GuiScreen parent;
    private final String code;
    /**
     * Replaced with a fresh friend list on every initialisation, including the one after each
     * toggle.
     */
    private List<String> names = new ArrayList<>();
    /**
     * Names currently ticked; a name is only added when absent, so it appears at most once.
     */
    private final List<String> picked = new ArrayList<>();
    /**
     * Index of the first friend shown; row i maps to names.get(scroll + i) in drawing and in
     * clicks alike.
     */
    private int scroll;
    private String status = "";

    public WatchPartyInviteScreen(GuiScreen parent, String code) {
        this.parent = parent;
        this.code = code;
    }

    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    /**
     * Returning false keeps the game running behind this screen.
     */
    @Override public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        names = FriendsOnline.allFriendNames();
        this.field_146292_n.clear();
        int cx = field_146294_l / 2;
        int top = field_146295_m / 2 - 110;
        field_146292_n.add(new RoundButton(0, cx - 100, top + 184, 98, 20, tr("Zurück", "Back")));
        // The label is built from the pick count at rebuild time, so three ticks give "Invite
        // (3)".
        field_146292_n.add(new RoundButton(1, cx + 2, top + 184, 98, 20, "§g" + tr("Einladen (", "Invite (") + picked.size() + ")"));
        // Index 1 is the Invite button because it was added second; with nothing ticked it stays
        // disabled.
        field_146292_n.get(1).field_146124_l = !picked.isEmpty();
    }

    @Override protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) {
            field_146297_k.func_147108_a(parent);
        } else if (b.field_146127_k == 1) {
            invite();
        } else if (b.field_146127_k >= 100) {
            // Converts the synthetic id back to a list position: id 102 with scroll 0 selects
            // names.get(2), the third row drawn.
            String name = names.get(scroll + b.field_146127_k - 100);
            // A picked name is removed; a new one is added only while fewer than MAX are picked,
            // otherwise only the limit message is set.
            if (picked.contains(name))
                picked.remove(name);
            else if (picked.size() < MAX)
                picked.add(name);
            else
                status = "§h" + tr("Höchstens 7 Freunde", "At most 7 friends");
            // Rebuilding the buttons refreshes the count in the Invite label and its enabled
            // state, and also refetches the friend names.
            func_73866_w_();
        }
    }

    private void invite() {
        status = "§7" + tr("Lade ein …", "Inviting …");
        // Iterates over a copy of the picks rather than the live list; each invite callback sets
        // the status line.
        for (String name : new ArrayList<>(picked))
            WatchParty.invite(code, name, ok -> status = "§g" + tr("Eingeladen", "Invited"));
    }

    private static final int ROW = 20;
    private static final int PER_PAGE = 8;

    @Override public void func_73863_a(int mx, int my, float pt) {
        int cx = field_146294_l / 2;
        int top = field_146295_m / 2 - 110;
        Render.rect(0, 0, field_146294_l, field_146295_m, 0xA005070D);
        Render.shadow(cx - 130, top, 260, 212, 12, 16, 120);
        Render.rounded(cx - 130, top, 260, 212, 12, Render.withAlpha(Theme.bg(), 245));
        Render.text("§g● §f§l" + tr("Freunde einladen", "Invite friends"), cx - 115, top + 10, 0xFFFFFFFF, false);
        Render.text("§7" + tr("Bis zu 7 – sie bekommen eine Nachricht mit Beitreten-Knopf",
                "Up to 7 – they get a message with a join button"), cx - 115, top + 22, 0xFFFFFFFF, false);

        if (names.isEmpty())
            Render.text("§7" + tr("Keine Freunde gefunden", "No friends found"), cx - 115, top + 50, 0xFFFFFFFF, false);
        // Draws at most PER_PAGE rows starting at scroll; the hover box is the same 230 by ROW - 2
        // area the click handler tests.
        for (int i = 0; i < PER_PAGE && scroll + i < names.size(); i++) {
            String name = names.get(scroll + i);
            float y = top + 38 + i * ROW;
            boolean on = picked.contains(name);
            boolean hov = mx >= cx - 115 && mx < cx + 115 && my >= y && my < y + ROW - 2;
            // Green fill marks picked rows; unpicked rows get a lighter fill while hovered.
            Render.rounded(cx - 115, y, 230, ROW - 2, 5, on ? 0xFF22C55E : (hov ? 0x33FFFFFF : 0x1AFFFFFF));
            Render.text((on ? "§0✔ §0" : "§f") + name, cx - 108, y + 5, 0xFFFFFFFF, false);
        }
        if (!status.isEmpty())
            Render.text(status, cx - 115, top + 168, 0xFFFFFFFF, false);
        super.func_73863_a(mx, my, pt);
    }

    @Override protected void func_73864_a(int mx, int my, int button) throws IOException {
        // Real buttons get the click first, and a click a button took goes no further. Row hits are
        // then handled below.
        super.func_73864_a(mx, my, button);
        int cx = field_146294_l / 2;
        int top = field_146295_m / 2 - 110;
        // The Back and Invite buttons sit at top + 184, overlapping the eighth row (top + 178 to
        // top + 196), so a click inside a button must not also toggle that row.
        for (Object o : field_146292_n)
            if (((GuiButton) o).func_146116_c(field_146297_k, mx, my)) return;
        for (int i = 0; i < PER_PAGE && scroll + i < names.size(); i++) {
            float y = top + 38 + i * ROW;
            if (mx >= cx - 115 && mx < cx + 115 && my >= y && my < y + ROW - 2) {
                // Only the id matters here; the action handler maps 100 + i back to the row's
                // name.
                func_146284_a(new GuiButton(100 + i, 0, 0, SignalText.nativeText("")));
                return;
            }
        }
    }
}
