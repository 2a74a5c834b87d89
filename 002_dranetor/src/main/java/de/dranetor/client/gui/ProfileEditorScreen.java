/*
 * Draws a centred modal profile card and rebuilds its click targets on every frame. Each render
 * pass lays rows out from a running y coordinate shifted by the scroll offset, and each
 * interactive row adds its rectangle and action to hits. Clicks test those entries from the last
 * frame, and the wheel clamps scroll against the maxScroll measured in that frame. Actions write
 * straight to ProfileCard and MonthlyProgress, so the next frame shows the stored values.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.Career;
import de.dranetor.client.module.general.Erfolge;
import de.dranetor.client.module.general.MonthlyProgress;
import de.dranetor.client.module.general.ProfileCard;
import de.dranetor.client.module.general.ProfileRewards;
import de.dranetor.client.module.general.RewardEffects;
import de.dranetor.client.module.general.Rewards;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Mouse;

/** Bearbeitet Sichtbarkeit, Lieblings-Erfolge und Monatswertung des Profils. */
public final class ProfileEditorScreen extends GuiScreen {

    private static final int BG = 0xFF0B1220;
    private static final int CARD = 0xFF121C2E;

    private final GuiScreen parent;
    private int px, py, pw, ph;
    /**
     * Each entry is {Float x, Float y, Float width, Float height, Runnable}. The click handler
     * casts to Float, so every coordinate must be added as a float, hence the 16f, 13f and 14f
     * literals.
     */
    private final List<Object[]> hits = new ArrayList<>();
    private String notice = "";
    /**
     * Time in milliseconds of the last save; the notice is drawn for 2500 ms after it.
     */
    private long noticeAt;

    private float scroll, maxScroll;

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        // Each wheel notch moves 28 pixels, up for positive deltas, clamped to 0..maxScroll from
        // the previous frame.
        if (wheel != 0)
            scroll = Math.max(0, Math.min(maxScroll, scroll - (wheel > 0 ? 28 : -28)));
    }

    public ProfileEditorScreen(GuiScreen parent) {
        this.parent = parent;
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        // The panel is at most 480 by 420, with at least 10 and 8 pixels of margin per side; a 427
        // by 240 screen gives 407 by 224 at (10, 8).
        this.pw = Math.min(field_146294_l - 20, 480);
        this.ph = Math.min(field_146295_m - 16, 420);
        this.px = (field_146294_l - pw) / 2;
        this.py = (field_146295_m - ph) / 2;
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // Key code 1 is LWJGL's Escape, matching the hint in the header.
        if (key == 1) field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        super.func_73864_a(mx, my, button);

        // Ignores clicks outside the scissored band from py+32 to py+ph-24, so rows scrolled out
        // of view cannot be hit.
        if (my < py + 32 || my > py + ph - 24) return;
        for (Object[] h : hits) {
            float x = (Float) h[0], y = (Float) h[1], w = (Float) h[2], ht = (Float) h[3];
            // The first matching entry wins and ends the search; edges count as inside.
            if (mx >= x && mx <= x + w && my >= y && my <= y + ht) {
                ((Runnable) h[4]).run();
                return;
            }
        }
    }

    private String[] favLabel(String id) {
        // Null or empty shows a placeholder, a known id its title, and an unknown id the raw id.
        if (id == null || id.isEmpty()) return new String[]{tr("– leer –", "– empty –")};
        for (Erfolge.Def d : Erfolge.all()) if (d.id.equals(id)) return new String[]{d.title()};
        return new String[]{id};
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // Cleared first so only this frame's targets remain for the next click.
        hits.clear();
        Render.rect(0, 0, field_146294_l, field_146295_m, 0xAA03060C);
        Render.shadow(px, py, pw, ph, 12, 16, 0x78);
        Render.rounded(px, py, pw, ph, 12, BG);
        Render.rounded(px, py, pw, 3, 1.5f, Theme.accent());
        Render.text("§l" + tr("Profil bearbeiten", "Edit profile"), px + 16, py + 14, 0xFFFFFFFF, false);
        Render.text("§8" + tr("Esc schließt", "Esc closes"),
                px + pw - 16 - Render.width(tr("Esc schließt", "Esc closes")), py + 15, 0xFFFFFFFF, false);

        Render.pushScissor(px + 8, py + 32, pw - 16, ph - 56);
        // Content starts 34 pixels below the panel top when unscrolled; subtracting scroll moves
        // everything up.
        float cy = py + 34 - scroll;

        Rewards.Reward banner = ProfileCard.equippedBanner();
        Rewards.Reward frame = ProfileCard.equippedFrame();
        if (banner != null) {
            ProfileRewards.ownBanner(banner.id(), px + 16, cy, pw - 32, 28, System.currentTimeMillis(), RewardEffects.motion());
            Render.rect(px + 16, cy, pw - 32, 28, 0x66000000);
            Render.text("§l" + banner.name(), px + 24, cy + 9, 0xFFFFFFFF, false);
            // The banner strip takes 34 pixels only when one is equipped, shifting everything
            // below it.
            cy += 34;
        }

        int frameColor = Theme.line();
        int star = Career.prestigeStars();
        // The prestige ring is a 40-pixel square drawn 2 pixels outside the 36-pixel frame, only
        // for stars above 0.
        if (star > 0) Render.rounded(px + 14, cy - 2, 40, 40, 9,
                Career.prestigeColor(star, System.currentTimeMillis()));
        Render.rounded(px + 16, cy, 36, 36, 8, frameColor);
        Render.rounded(px + 18, cy + 2, 32, 32, 6, CARD);
        if (frame != null) ProfileRewards.ownFrame(frame.id(), px + 14, cy - 2, 40, 40,
                System.currentTimeMillis(), RewardEffects.motion());
        Render.text(tr("Rahmen: ", "Frame: ") + (frame != null ? frame.name() : tr("keins", "none")),
                px + 60, cy + 4, 0xFFF4F6FB, false);
        Render.text("§7" + tr("Titel: ", "Title: ") + (Rewards.title().isEmpty() ? tr("keiner", "none") : Rewards.title()),
                px + 60, cy + 16, 0xFFFFFFFF, false);
        if (star > 0) {
            Render.text("§6" + tr("Prestige: ", "Prestige: ") + Career.prestigeTag(star) + " §f"
                    + Lang.t(Career.prestigeName(star)), px + 60, cy + 28, 0xFFFFFFFF, false);
        }
        Render.text("§8" + tr("Banner, Rahmen und Titel ausrüsten: Sammlung", "Equip banner, frame and title: Collection"),
                px + 16, cy + 42, 0xFFFFFFFF, false);
        // 58 pixels cover the frame, the three text lines beside it and the collection hint.
        cy += 58;

        boolean monthly = MonthlyProgress.enabled();
        Theme.checkbox(px + 16, cy, monthly, Theme.checkboxHit(mx, my, px + 16, cy, pw - 32), true,
                tr("Spieler des Monats", "Player of the month"));
        // The hit area spans the full row width and 13 pixels and toggles the stored setting
        // directly.
        hits.add(new Object[]{px + 16f, cy, (float) (pw - 32), 13f, (Runnable) MonthlyProgress::toggle});
        Render.text(tr("Öffentliches Profil · ab 30 neuen Monatsrunden", "Public profile · 30 new monthly games required"), px + 32, cy + 15, 
                0xFFB3BFD1, false);
        cy += 34;

        Render.text("§l" + tr("Sichtbarkeit", "Visibility"), px + 16, cy, 0xFFF4F6FB, false);
        cy += 12;
        for (String block : ProfileCard.BLOCKS) {
            int lvl = ProfileCard.visibility(block);
            String[] names = Lang.english() ? ProfileCard.LEVEL_EN : ProfileCard.LEVEL_DE;
            Render.rounded(px + 16, cy, pw - 32, 18, 5, CARD);
            Render.text(ProfileCard.blockName(block), px + 24, cy + 5, 0xFFF4F6FB, false);
            // names is indexed by the level, so visibility must return 0, 1 or 2.
            String val = names[lvl];
            float bw = Render.width(val) + 16;
            boolean hov = in(mx, my, px + pw - 16 - bw, cy + 2, bw, 14);
            Render.rounded(px + pw - 16 - bw, cy + 2, bw, 14, 4, hov ? Theme.accent() : 0xFF1E293B);
            Render.textCentered(val, px + pw - 16 - bw / 2, cy + 5, 0xFFFFFFFF);
            final String b2 = block;
            final int l2 = lvl;
            hits.add(new Object[]{px + pw - 16 - bw, cy + 2, bw, 14f,
                    (Runnable) () -> ProfileCard.setVisibility(b2, (l2 + 1) % 3)});
            cy += 21;
        }
        // The note appears only while the clan block is above level 0.
        if (ProfileCard.visibility("clan") != 0) {
            Render.text("§8" + tr("„Nur Freunde“ ist auf der öffentlichen Seite wie „Privat“ – sie kennt den Besucher nicht.",
                    "\"Friends only\" acts like \"Private\" on the public page – it doesn't know the visitor."), px + 16, cy, 0xFFFFFFFF, false);
            cy += 20;
        }
        cy += 6;

        Render.text("§l" + tr("Drei Lieblings-Erfolge", "Three favorite achievements"), px + 16, cy, 0xFFF4F6FB, false);
        cy += 12;
        List<String> fav = ProfileCard.favorites();
        for (int i = 0; i < 3; i++) {
            // Slots past the end of the stored list show as empty.
            String id = i < fav.size() ? fav.get(i) : "";
            Render.rounded(px + 16, cy, pw - 32, 18, 5, CARD);
            Render.text((i + 1) + ". " + favLabel(id)[0], px + 24, cy + 5, 0xFFF4F6FB, false);
            boolean hov = in(mx, my, px + pw - 70, cy + 2, 54, 14);
            Render.rounded(px + pw - 70, cy + 2, 54, 14, 4, hov ? Theme.accent() : 0xFF1E293B);
            Render.textCentered(tr("Ändern", "Change"), px + pw - 43, cy + 5, 0xFFFFFFFF);
            final int slot = i;
            hits.add(new Object[]{px + pw - 70f, cy + 2, 54f, 14f, (Runnable) () -> cycleFavorite(slot)});
            cy += 21;
        }

        // cy + scroll is the content bottom without scrolling, and the excess past the viewport
        // bottom py+ph-26 is the scroll range; content ending at 500 with that bottom at 206
        // allows 294.
        maxScroll = Math.max(0, cy + scroll - (py + ph - 26));
        // Pulls scroll back when the content has shrunk, such as when the clan note disappears.
        scroll = Math.min(scroll, maxScroll);
        Render.popScissor();

        if (!notice.isEmpty() && System.currentTimeMillis() - noticeAt < 2500)
            Render.text("§a" + notice, px + 16, py + ph - 16, 0xFFFFFFFF, false);

        super.func_73863_a(mx, my, pt);
    }

    private void cycleFavorite(int slot) {
        List<Erfolge.Def> unlocked = new ArrayList<>();
        for (Erfolge.Def d : Erfolge.all()) if (Erfolge.unlocked(d)) unlocked.add(d);
        List<String> fav = ProfileCard.favorites();
        String cur = slot < fav.size() ? fav.get(slot) : "";
        int idx = -1;
        // idx stays -1 when the slot is empty or holds an achievement not in the unlocked list, so
        // the next pick is the first unlocked one.
        for (int i = 0; i < unlocked.size(); i++) if (unlocked.get(i).id.equals(cur)) { idx = i; break; }
        // After the last unlocked achievement, or when none is unlocked, the slot becomes empty;
        // with unlocked a, b, c and current c, idx 2 gives 3, which is not below 3, so empty.
        String next = idx + 1 < unlocked.size() ? unlocked.get(idx + 1).id : "";
        ProfileCard.setFavorite(slot, next);
        notice = tr("Gespeichert", "Saved");
        noticeAt = System.currentTimeMillis();
    }

    private static boolean in(int mx, int my, float x, float y, float w, float h) {
        // Inclusive on all four edges, like the click test.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
}
