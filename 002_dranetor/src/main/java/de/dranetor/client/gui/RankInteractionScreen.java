/*
 * Shows a centered dialog for one paired interaction, chosen by the kind string, in one of two
 * modes: an invitation that can be accepted or declined, or a paged list of target players with
 * one invite button each. Layout sizes the panel, fetches the targets from RankInteractions,
 * clamps the page and rebuilds every button. Rendering draws text rows at the same panel offsets
 * the buttons use. The action handler dispatches on button id, and the paging arrows simply re-run
 * layout. Escape and Back both return to the parent screen.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.RankInteractions;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayer;

import org.lwjgl.input.Keyboard;

public final class RankInteractionScreen extends GuiScreen {

    private final GuiScreen parent;

    private final String kind;

    private final boolean invitation;

    /**
     * Starts as an empty list so nothing is null before the first layout replaces it.
     */
    private List<EntityPlayer> players = Collections.emptyList();

    /**
     * Zero-based page of three players; it survives re-layouts and is clamped on each one.
     */
    private int page;

    /**
     * The panel bounds px, py, pw and ph are set in layout and are the reference for every button
     * and text position.
     */
    private int px;

    private int py;

    private int pw;

    private int ph;

    public RankInteractionScreen(final GuiScreen parent, final String kind, final boolean invitation) {

        this.parent = parent;

        this.kind = kind;

        this.invitation = invitation;

    }

    private static String tr(final String de, final String en) {

        return Lang.tr(de, en);

    }

    @Override
    public boolean func_73868_f() {

        return false;

    }

    @Override
    public void func_73866_w_() {

        // The panel is the screen size minus 20, capped at 450 by 250, and then centered; a
        // 400-wide screen gives pw 380 and px 10.
        this.pw = Math.min(this.field_146294_l - 20, 450);

        this.ph = Math.min(this.field_146295_m - 20, 250);

        this.px = (this.field_146294_l - this.pw) / 2;

        this.py = (this.field_146295_m - this.ph) / 2;

        this.field_146292_n.clear();

        // The targets are re-fetched on every layout, so a page change or a resize shows the
        // current players.
        this.players = RankInteractions.targets(this.kind);

        // The last valid page is (size - 1) / 3; 7 players give 6 / 3 = 2, so pages 0 to 2, and an
        // empty list gives page 0. This also pulls the page back when an arrow overshoots or the
        // list shrinks.
        this.page = Math.max(0, Math.min(this.page, Math.max(0, this.players.size() - 1) / 3));

        if (this.invitation) {

            // The two buttons split pw - 40 evenly, with a 16 px margin and an 8 px gap; pw 450
            // gives 205 px each, and the second starts at px + 229.
            this.field_146292_n.add(new RoundButton(1, this.px + 16, this.py + this.ph - 50, (this.pw - 40) / 2, 20, tr("Zustimmen", "Accept")));

            this.field_146292_n.add(new RoundButton(2, this.px + 24 + (this.pw - 40) / 2, this.py + this.ph - 50, (this.pw - 40) / 2, 20, tr("Ablehnen", "Decline")));

        } else {

            // Ids 10 to 12 encode the slot on the current page; the action handler turns them back
            // into a list index with page * 3 + id - 10.
            for (int i = 0; i < 3 && this.page * 3 + i < this.players.size(); i++) {

                final EntityPlayer p = this.players.get(this.page * 3 + i);

                // Rows start at py + 106 and are 25 px apart, lining up with the names drawn at py
                // + 111.
                final RoundButton b = new RoundButton(10 + i, this.px + this.pw - 100, this.py + 106 + i * 25, 84, 20, tr("Einladen", "Invite"));

                b.field_146124_l = RankInteractions.enabledForInvite(this.kind);

                this.field_146292_n.add(b);

            }

            // The arrows appear only when there is more than one page, and they are never
            // disabled; stepping past either end is undone by the clamp in layout.
            if (this.players.size() > 3) {

                this.field_146292_n.add(new RoundButton(3, this.px + 16, this.py + this.ph - 50, 50, 20, "◀"));

                this.field_146292_n.add(new RoundButton(4, this.px + 70, this.py + this.ph - 50, 50, 20, "▶"));

            }

        }

        // Back (id 0) is added in both modes, as a full-width bottom row.
        this.field_146292_n.add(new RoundButton(0, this.px + 16, this.py + this.ph - 26, this.pw - 32, 20, tr("Zurück", "Back")));

    }

    @Override
    public void func_73863_a(final int mx, final int my, final float pt) {

        Theme.backdrop(this.field_146294_l, this.field_146295_m, 0xAA05070D);

        Style.frame(this.px, this.py, this.pw, this.ph, 36);

        // The title depends on the kind: "duo-emotes" gets a fixed title, and every other kind
        // gets the photo title.
        Theme.clientText(this.kind.equals("duo-emotes") ? "High Five" : tr("Gemeinsames Siegfoto", "Shared victory photo"), this.px + 16, this.py + 12, 14, true, Style.accText());

        Theme.clientText(Theme.clientFit(RankInteractions.status(this.kind), 12, false, this.pw - 32), this.px + 16, this.py + 43, 12, false, 0xFFB3BFD1);

        final String hint = this.kind.equals("duo-emotes") ? tr("Gegenüber · etwa 1–1,2 Blöcke Abstand", "Face each other · about 1–1.2 blocks apart") : tr("Beide im Bild · F5 vorher selbst wählen", "Both in frame · choose F5 yourself first");

        Theme.clientText(Theme.clientFit(hint, 12, false, this.pw - 32), this.px + 16, this.py + 62, 12, false, 0xFFB3BFD1);

        // "party-photo" gets the local-only note, and every other kind gets the consent note.
        Theme.clientText(Theme.clientFit(this.kind.equals("party-photo") ? tr("Nur lokal · HUD optional vorher mit F1 ausblenden", "Local only · optionally hide HUD with F1 first") : tr("Nur mit Zustimmung · Bewegung bricht ab", "Mutual consent · moving cancels"), 12, false, this.pw - 32), this.px + 16, this.py + 80, 12, false, 0xFFB3BFD1);

        if (this.invitation) {

            Theme.clientText(Theme.clientFit(RankInteractions.invitationName() + tr(" lädt dich ein.", " invited you."), 12, false, this.pw - 32), this.px + 16, this.py + 115, 12, false, Style.accText());

            Theme.clientText(Theme.clientFit(tr("Foto wird nur lokal gespeichert.", "Photos are saved only on your computer."), 12, false, this.pw - 32), this.px + 16, this.py + 138, 12, false, 0xFFB3BFD1);

        } else if (this.players.isEmpty()) {

            Theme.clientText(tr("Keine passenden Spieler in der Nähe.", "No eligible players nearby."), this.px + 16, this.py + 115, 12, false, 0xFFB3BFD1);

        } else {

            // This uses the same slot indexing as the button loop; the name width pw - 130 leaves
            // room for the 84 px invite button at pw - 100.
            for (int i = 0; i < 3 && this.page * 3 + i < this.players.size(); i++) {

                Theme.clientText(Theme.clientFit(this.players.get(this.page * 3 + i).func_70005_c_(), 12, false, this.pw - 130), this.px + 16, this.py + 111 + i * 25, 12, false, Style.accText());

            }

        }

        // Buttons are drawn last, over the text.
        super.func_73863_a(mx, my, pt);

    }

    @Override
    protected void func_146284_a(final GuiButton button) throws IOException {

        if (button.field_146127_k == 0) {

            this.field_146297_k.func_147108_a(this.parent);

        } else if (button.field_146127_k == 1) {

            // Accepting leaves this screen open, whereas declining also returns to the parent.
            RankInteractions.acceptInvitation();

        } else if (button.field_146127_k == 2) {

            RankInteractions.decline();

            this.field_146297_k.func_147108_a(this.parent);

        } else if (button.field_146127_k == 3 || button.field_146127_k == 4) {

            // The page may briefly go to -1 or past the end; the layout call right after clamps
            // it.
            this.page += button.field_146127_k == 3 ? -1 : 1;

            this.func_73866_w_();

        } else {

            // The range check keeps a stale id from indexing past the list when the list is
            // shorter than the slots.
            final int i = this.page * 3 + button.field_146127_k - 10;

            if (i >= 0 && i < this.players.size()) RankInteractions.invite(this.kind, this.players.get(i).func_110124_au());

        }

    }

    @Override
    protected void func_73869_a(final char c, final int key) throws IOException {

        // Escape goes straight back to the parent, and every other key goes to the default
        // handling.
        if (key == Keyboard.KEY_ESCAPE) this.field_146297_k.func_147108_a(this.parent);

        else super.func_73869_a(c, key);

    }

}
