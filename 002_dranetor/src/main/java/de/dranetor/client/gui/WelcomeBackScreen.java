/*
 * Shows a single welcome-back card with recent changelog entries, online friends and clan, an
 * optional ranked placement note and a comeback bonus note. The card closes through its one
 * button, Escape or Enter. Layout only sizes the panel and places the button. Drawing stacks the
 * sections top to bottom with a running y cursor, and measures the news card from its wrapped text
 * before drawing it.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.Changelog;
import de.dranetor.client.module.general.FriendsOnline;
import de.dranetor.client.module.general.Ranked;
import de.dranetor.client.module.general.ReturnWelcome;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/**
 * Single-screen welcome-back card.
 */
public final class WelcomeBackScreen extends GuiScreen {

    private static final int BG = 0xFF0B1220, CARD = 0xFF121C2E, ACC = 0xFF22B8E6;

    private final GuiScreen parent;
    private int px;
    private int py;
    private int pw;
    private int ph;

    public WelcomeBackScreen(GuiScreen parent) { this.parent = parent; }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override
    public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        // At most 480 by 360, otherwise keeping a 10 px side margin and an 8 px top and bottom
        // margin, centred.
        pw = Math.min(this.field_146294_l - 20, 480);
        ph = Math.min(this.field_146295_m - 16, 360);
        px = (this.field_146294_l - pw) / 2;
        py = (this.field_146295_m - ph) / 2;
        this.field_146292_n.clear();
        this.field_146292_n.add(new RoundButton(0, px + pw / 2 - 60, py + ph - 32, 120, 20,
                tr("Los geht's!", "Let's go!")));
    }

    /**
     * The button and both keys all go through here, so the return is marked as announced on every
     * way out.
     */
    private void close() { ReturnWelcome.markAnnounced(); this.field_146297_k.func_147108_a(parent); }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) close();
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws java.io.IOException {
        if (keyCode == Keyboard.KEY_ESCAPE || keyCode == Keyboard.KEY_RETURN) close();
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        Render.rect(0, 0, this.field_146294_l, this.field_146295_m, 0xAA03060C);
        Render.shadow(px, py, pw, ph, 12, 16, 120);
        Render.rounded(px, py, pw, ph, 12, BG);
        Render.rounded(px, py, pw, 3, 1.5f, ACC);

        Render.textScaledShadow("§l" + tr("Schön, dass du da bist!", "Good to see you!"),
                px + 16, py + 14, 1.4f, ACC);

        // cy is the top edge of the next section; each section advances it by its height plus a
        // gap.
        float cy = py + 42;
        // The number of news entries is clamped to 1..3: zero unseen versions still shows one
        // entry, and seven show three.
        final int missed = Math.min(3, Math.max(1, Changelog.unseenVersions(ReturnWelcome.versionAtReturn())));
        final java.util.List<java.util.Map.Entry<String, String[]>> news = Changelog.recent(missed);
        final int innerW = pw - 52;
        final java.util.List<java.util.List<String>> wrapped = new java.util.ArrayList<java.util.List<String>>();
        // The card height is summed before drawing: 14, plus 10 per entry name, plus 10 per kept
        // line. For example, an entry with two lines and an entry with an empty array give 14 + 30
        // + 10 = 54.
        int newsH = 14;
        for (java.util.Map.Entry<String, String[]> entry : news) {
            // Only the first string of each entry's array is translated and wrapped; an entry with
            // an empty array keeps just its name.
            java.util.List<String> lines = entry.getValue().length == 0 ? java.util.Collections.<String>emptyList()
                    : Render.font().func_78271_c(Lang.t(entry.getValue()[0]), innerW);
            // At most two lines per entry are kept, and the same lists are drawn below, so the
            // measured height and the drawing agree.
            lines = lines.subList(0, Math.min(2, lines.size()));
            wrapped.add(lines);
            newsH += 10 + lines.size() * 10;
        }
        Render.rounded(px + 16, cy, pw - 32, newsH, 8, CARD);
        Render.text("§8" + tr("WAS IST NEU", "WHAT'S NEW"), px + 26, cy + 7, 0xFFFFFFFF, false);
        float ny = cy + 20;
        for (int i = 0; i < news.size(); i++) {
            Render.text("§f§l" + news.get(i).getKey(), px + 26, ny, 0xFFFFFFFF, false); ny += 10;
            boolean first = true;
            for (String line : wrapped.get(i)) {
                Render.text((first ? "§7• " : "§7  ") + line, px + 26, ny, 0xFFFFFFFF, false); first = false; ny += 10;
            }
        }
        cy = ny + 10;

        // ── Friends & clan ──────────────────────────────────────────────────────
        final int active = FriendsOnline.activeFriendCount();
        final java.util.List<String> activeNames = FriendsOnline.activeFriendNames(3);
        final String clan = FriendsOnline.clanLabel();
        Render.rounded(px + 16, cy, pw - 32, 36, 8, CARD);
        Render.text("§8" + tr("FREUNDE & CLAN", "FRIENDS & CLAN"), px + 26, cy + 7, 0xFFFFFFFF, false);
        // The count shows whenever it is nonzero, with up to three names in parentheses; the clan
        // label is appended only when it is non-empty.
        final String friendLine = active == 0
                ? tr("Keine Freunde gerade online", "No friends online right now")
                : active + tr(" Freunde gerade online", " friends online right now")
                        + (activeNames.isEmpty() ? "" : " (" + String.join(", ", activeNames) + ")");
        Render.text("§f" + friendLine + (clan.isEmpty() ? "" : " §8· §f" + clan),
                px + 26, cy + 20, 0xFFFFFFFF, false);
        cy += 46;

        // ── Ranked ──────────────────────────────────────────────────────────────
        final Ranked.State state = Ranked.get();
        // This card appears only while a state exists with fewer than 5 rated games; otherwise cy
        // is not advanced and the bonus card moves up.
        if (state != null && state.rated < 5) {
            Render.rounded(px + 16, cy, pw - 32, 36, 8, CARD);
            Render.text("§8RANKED", px + 26, cy + 7, 0xFFFFFFFF, false);
            Render.text("§f" + tr("Neue Saison begonnen – erst 5 Platzierungsrunden, dann steht dein Rang.",
                    "A new season has started – play 5 placement games first, then your rank is set."),
                    px + 26, cy + 20, 0xFFFFFFFF, false);
            cy += 46;
        }

        // ── Comeback bonus ──────────────────────────────────────────────────────
        Render.rounded(px + 16, cy, pw - 32, 36, 8, CARD);
        Render.text("§8" + tr("AUFHOL-BONUS", "COMEBACK BONUS"), px + 26, cy + 7, 0xFFFFFFFF, false);
        Render.text("§g" + tr("Die nächsten 5 Runden: doppelte Ascy-XP beim Füttern.",
                "Next 5 games: double Ascy XP when feeding."), px + 26, cy + 20, 0xFFFFFFFF, false);

        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
