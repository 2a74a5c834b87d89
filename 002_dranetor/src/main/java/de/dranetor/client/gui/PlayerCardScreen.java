/*
 * Shows a player card screen that works in two ways: a static stats card for the user or a friend,
 * or an animated identity card for the user. The static card is drawn each frame by drawCard from
 * the JSON fields read through intOf, doubleOf and stringOf, and it can be saved as a PNG by
 * reading the card rectangle back from the framebuffer. The animated card is drawn by
 * drawIdentityCard with a looping phase and can be exported as a GIF by feeding 24 captured frames
 * into AnimatedPlayerCardExport. The layout fields cx, cy, cw and ch are shared by the drawing,
 * hit-testing and capture code.
 */
package de.dranetor.client.gui;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.CosmeticRanks;
import de.dranetor.client.module.general.PlayerCard;
import de.dranetor.client.module.general.StatusBadges;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.util.Session;

/**
 * Spielerkarte; die eigene Karte l\u00e4sst sich als Bild speichern,
 * die animierte Variante als GIF.
 */
public final class PlayerCardScreen extends GuiScreen {
    /**
     * ARGB colours for gold, silver and bronze medals, used for the medal counters and the drill
     * medal dots.
     */
    private static final int GOLD = 0xFFFACC15, SILVER = 0xFFCBD5E1, BRONZE = 0xFFD97706;

    private final GuiScreen parent;
    private final JsonObject card;
    private final boolean own;
    /**
     * Start time that drives the ease-in of the level bar and the animation phase of the animated
     * card.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * Set in func_73866_w_ and read by every drawing, hit-test and capture step, so all of them
     * agree on where the card sits.
     */
    private float cx, cy, cw, ch; // die Karte (für den Schnappschuss)
    private boolean saveNext, debug;
    /**
     * Status line shown under the card, for save results and export progress or failures; null
     * means nothing to show.
     */
    private String note;
    private boolean animatedCard;
    private ProfileSkinPreview skinPreview;
    private AnimatedPlayerCardExport export;
    private CosmeticRanks.Rank cardRank;
    private java.io.File animatedFile;
    private String cardIdentity;

    /**
     * Builds the animated variant for the current session: the card JSON holds only the name, own
     * is true so the save button appears, and the rank and identity are captured now so
     * drawAnimated can later detect a changed rank or account.
     */
    public static PlayerCardScreen animated(GuiScreen parent) {
        JsonObject identity = new JsonObject();
        identity.addProperty("name", Minecraft.func_71410_x().func_110432_I().func_111285_a());
        PlayerCardScreen screen = new PlayerCardScreen(parent, identity, true);
        screen.animatedCard = true;
        screen.skinPreview = new ProfileSkinPreview();
        screen.cardRank = de.dranetor.client.module.general.ShopCosmetics.rank();
        screen.cardIdentity = currentIdentity();
        return screen;
    }

    /**
     * Identity key built as profile id, a colon, and session name; drawAnimated compares it
     * against this value on each frame.
     */
    private static String currentIdentity() {
        Session session = Minecraft.func_71410_x().func_110432_I();
        return session.func_148256_e().getId() + ":" + session.func_111285_a();
    }

    public PlayerCardScreen(GuiScreen parent) {
        this(parent, PlayerCard.mine(), true);
    }

    /**
     * Falls back to a JSON object holding only the name when PlayerCard.friend returns null, so
     * every stat reads as missing (-1 or empty) and is drawn as a dash.
     */
    public static PlayerCardScreen ofFriend(GuiScreen parent, String name) {
        JsonObject c = PlayerCard.friend(name);
        if (c == null) {
            c = new JsonObject();
            c.addProperty("name", name);
        }
        return new PlayerCardScreen(parent, c, false);
    }

    /**
     * Shared by all entry points; animatedCard, skinPreview and cardRank stay unset unless
     * animated() fills them in afterwards.
     */
    private PlayerCardScreen(GuiScreen parent, JsonObject card, boolean own) {
        this.parent = parent;
        this.card = card;
        this.own = own;
    }

    /**
     * Picks the English text when Lang.english() is true and the German text otherwise.
     */
    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    /**
     * Returns -1 for a missing key, which callers treat as unknown; values are rounded, so 57.6
     * becomes 58.
     */
    private int intOf(String key) {
        return card.has(key) ? (int) Math.round(card.get(key).getAsDouble()) : -1;
    }

    private double doubleOf(String key) {
        return card.has(key) ? card.get(key).getAsDouble() : -1;
    }

    private String stringOf(String key) {
        return card.has(key) ? card.get(key).getAsString() : "";
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        // Cancelling first keeps all frames of one export captured with a single card rectangle,
        // because the rectangle is recomputed below.
        if (export != null) {
            export.cancel();
            export = null;
        }
        // Karten-Verhältnis ~5:3, möglichst groß
        cw = Math.min(this.field_146294_l - 20, 330);
        // The card is capped at 330 by 196; for example, with field_146294_l = 400 and
        // field_146295_m = 300, cw = min(380, 330) = 330, ch = min(254, 196) = 196, and cx = (400
        // - 330) / 2 = 35.
        ch = Math.min(this.field_146295_m - 46, 196);
        cx = (this.field_146294_l - cw) / 2;
        // The badge strip only exists on the static own card when the user owns at least one
        // status badge.
        boolean strip = !animatedCard && own && !StatusBadges.own().isEmpty();
        // When the strip is shown, the card moves up by 28 so that the card, the 26 px button row
        // and the 56 px strip are centred together; with the numbers above and no strip, cy = (300
        // - 196 - 26) / 2 = 39.
        cy = (this.field_146295_m - ch - 26 - (strip ? 56 : 0)) / 2;
        this.field_146292_n.clear();
        // The buttons sit 6 below the card; with two buttons they are 120 wide and placed 4 either
        // side of the card's centre line.
        int by = (int) (cy + ch + 6);
        if (own) {
            this.field_146292_n.add(new RoundButton(1, (int) (cx + cw / 2 - 124), by, 120, 20, animatedCard
                ? tr("GIF speichern", "Save GIF") : tr("Als Bild speichern", "Save as image")));
            this.field_146292_n.add(new RoundButton(0, (int) (cx + cw / 2 + 4), by, 120, 20,
                tr("Zurück", "Back")));
        } else {
            this.field_146292_n.add(new RoundButton(0, (int) (cx + cw / 2 - 60), by, 120, 20,
                tr("Zurück", "Back")));
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Button id 0 returns to the parent screen; id 1 is the save or export button, which only
        // exists on the own card.
        if (button.field_146127_k == 0) {
            this.field_146297_k.func_147108_a(parent);
        } else if (button.field_146127_k == 1) {
            // The static save is only flagged here, so that save() runs later inside func_73863_a,
            // right after the card has been drawn into the framebuffer.
            if (!animatedCard) saveNext = true;
            else if (export != null) {
                export.cancel();
                export = null;
                note = tr("Export abgebrochen.", "Export cancelled.");
            } else if (de.dranetor.client.module.general.RankMoments.enabled("animated-cards")) {
                export = new AnimatedPlayerCardExport();
                note = tr("Karte wird vorbereitet …", "Preparing card …");
            }
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int key) throws IOException {
        // Key code 1 returns to the parent screen; all other keys are ignored.
        if (key == 1) this.field_146297_k.func_147108_a(parent);
    }

    /**
     * Cubic ease-out with input clamped to 0..1; for example t = 0.5 gives 1 - 0.125 = 0.875.
     */
    private static float ease(float t) {
        t = Math.max(0, Math.min(1, t));
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    // === Status-Leiste (nur eigene Karte): klicken zum Anzeigen/Verbergen ===

    private String badgeAt(int mx, int my) {
        // Returns the badge id under the mouse, or null. The geometry must match drawStrip
        // exactly, or clicks would miss the drawn badges; for example three badges give total = 3
        // * 32 - 6 = 90, so the first starts 45 left of the screen centre.
        if (this.animatedCard) return null;
        java.util.List<String> l = StatusBadges.own();
        float size = 26, gap = 6;
        float total = l.size() * (size + gap) - gap;
        float x0 = this.field_146294_l / 2f - total / 2, y0 = cy + ch + 46;
        for (int k = 0; k < l.size(); k++) {
            float bx = x0 + k * (size + gap);
            if (mx >= bx && mx < bx + size && my >= y0 && my < y0 + size) return l.get(k);
        }
        return null;
    }

    /**
     * Draws the clickable badge strip below the card. Shown badges get an accent halo and full
     * opacity, hovered ones are full opacity too, and the rest are drawn at 0.55; hovering also
     * shows a tooltip with name, description and rarity.
     */
    private void drawStrip(int mx, int my) {
        java.util.List<String> l = StatusBadges.own();
        if (!own || l.isEmpty()) return;
        java.util.List<String> shown = StatusBadges.shown();
        float size = 26, gap = 6;
        float total = l.size() * (size + gap) - gap;
        float x0 = this.field_146294_l / 2f - total / 2, y0 = cy + ch + 46;
        String head = "\u00A77" + tr("Status-Abzeichen", "Status badges")
            + " \u00A78\u00B7 \u00A77" + tr("Klick = anzeigen (bis zu 3)", "click = show (up to 3)");
        Render.text(head, this.field_146294_l / 2f - Render.width(head) / 2, y0 - 12, 0xFFFFFFFF, false);
        String hover = badgeAt(mx, my);
        for (int k = 0; k < l.size(); k++) {
            float bx = x0 + k * (size + gap);
            boolean on = shown.contains(l.get(k));
            if (on) Render.rounded(bx - 2, y0 - 2, size + 4, size + 4, 6,
                Render.withAlpha(Theme.accent(), 90));
            // Badges that are neither shown nor hovered are dimmed to 0.55 opacity.
            StatusBadges.draw(l.get(k), bx, y0, size,
                on || l.get(k).equals(hover) ? 1 : 0.55f);
        }
        // The tooltip is anchored just above and to the right of the cursor and sized to its text
        // plus 10 px padding.
        if (hover != null) {
            StatusBadges.Def def = StatusBadges.def(hover);
            String t = "\u00A7f\u00A7l" + def.name() + " \u00A78\u00B7 \u00A77"
                + Lang.t(def.desc) + " \u00A78\u00B7 " + StatusBadges.rarityName(def);
            float tw = Render.width(t) + 10;
            Render.rounded(mx + 8, my - 16, tw, 13, 4, 0xF0101820);
            Render.text(t, mx + 13, my - 13, 0xFFFFFFFF, false);
        }
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        // A click on a badge toggles it and consumes the click; all other clicks go to the
        // superclass, which handles the buttons.
        String id = own ? badgeAt(mx, my) : null;
        if (id != null) {
            StatusBadges.toggleShown(id);
            return;
        }
        super.func_73864_a(mx, my, button);
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // The backdrop is drawn first for both variants; the animated card then takes its own path
        // and returns early.
        Theme.backdrop(this.field_146294_l, this.field_146295_m, 0xB005070D);
        if (animatedCard) {
            drawAnimated(mx, my, pt);
            return;
        }
        drawCard();
        drawStrip(mx, my);
        // Reading pixels here, after drawCard and drawStrip but before the buttons and the note
        // are drawn, captures this frame's card.
        if (saveNext) {
            saveNext = false;
            save();
        }
        super.func_73863_a(mx, my, pt);
        if (note != null)
            Render.text(note, this.field_146294_l / 2f - Render.width(note) / 2,
                cy + ch + 30, 0xFFFFFFFF, false);
    }

    /**
     * Each frame this checks that the account, the feature and the rank still match the ones
     * captured when the card was opened, and cancels a running export if not. It then draws the
     * card, feeds one captured frame into the export, collects a finished result, updates button 1
     * and shows one status message.
     */
    private void drawAnimated(int mx, int my, float pt) {
        // False when the session changed after the card was opened; the card then shows a reopen
        // hint instead of the old identity.
        boolean sameIdentity = cardIdentity.equals(currentIdentity());
        boolean available = sameIdentity
            && de.dranetor.client.module.general.RankMoments.available("animated-cards")
            && de.dranetor.client.module.general.ShopCosmetics.rank() == cardRank;
        if (!available && export != null) {
            export.cancel();
            export = null;
        }
        boolean enabled = available
            && de.dranetor.client.module.general.RankMoments.enabled("animated-cards");
        boolean moving = enabled && de.dranetor.client.gui.menu.Design.animations()
            && !de.dranetor.client.module.Accessibility.REDUCE_MOTION.on();
        if (!enabled && export != null) {
            export.cancel();
            export = null;
        }
        // Phase runs from 0 to 1. During an export it advances with the frame count, so 24 frames
        // cover exactly one loop; otherwise it loops every 1920 ms, so 960 ms after opening gives
        // 0.5. Without motion it stays at 0.
        float phase = !moving ? 0 : export != null && !export.encoding()
            ? export.size() / 24f
            : (System.currentTimeMillis() - openedAt) % 1920 / 1920f;
        if (sameIdentity) drawIdentityCard(phase);
        else {
            Theme.window(cx, cy, cw, ch, 12, 255);
            Render.textCentered(tr("Konto gewechselt · Karte erneut öffnen",
                "Account changed · reopen this card"), cx + cw / 2, cy + ch / 2, 0xFFB3BFD1);
        }
        // A frame is only added while the export is not encoding, and it is captured right after
        // drawIdentityCard so the framebuffer holds the current frame.
        if (export != null && !export.encoding()) {
            try {
                export.add(captureCard());
                // Saving starts once the 24th frame has been added, which matches the 24-step
                // phase above.
                if (export.size() == 24)
                    export.save(new java.io.File(
                        this.field_146297_k.field_71412_D, "screenshots/ascend-cards"),
                        stringOf("name"));
            } catch (RuntimeException exception) {
                export.cancel();
                export = null;
                note = tr("Export fehlgeschlagen.", "Export failed.");
            }
        }
        // A finished export is collected once: the file or the error text becomes the note, and
        // export is cleared so the button label goes back to "Save GIF".
        if (export != null && export.done()) {
            animatedFile = export.result();
            note = export.result() != null
                ? tr("Gespeichert: ", "Saved: ") + export.result().getName()
                : tr("Export fehlgeschlagen: ", "Export failed: ") + export.error();
            export = null;
        }
        // The button is enabled and relabelled every frame, because availability can change while
        // the screen is open.
        for (GuiButton button : this.field_146292_n) {
            if (button.field_146127_k == 1) {
                button.field_146124_l = enabled;
                button.field_146126_j = export == null
                    ? tr("GIF speichern", "Save GIF") : tr("Abbrechen", "Cancel");
            }
        }
        super.func_73863_a(mx, my, pt);
        // Message priority: a missing rank, then a disabled feature, then the note, then the
        // default hint; it is trimmed to fit field_146294_l minus 24.
        String message = !available ? tr("Nova-Rang erforderlich.", "Nova rank required.")
            : !enabled ? tr("Animierte Spielerkarten in der Garderobe einschalten.",
            "Enable animated player cards in the wardrobe.")
            : note != null ? note
            : tr("Nur dein Look · lokal als GIF · keine privaten Statistiken",
            "Your look only · local GIF · no private statistics");
        Render.textCentered(Render.trim(message, Math.max(0, this.field_146294_l - 24)),
            this.field_146294_l / 2f, cy + ch + 31, 0xFFB3BFD1);
    }

    /**
     * Draws the animated identity card, clipped to the card's inner area. The popScissor in
     * finally runs even if a draw call throws, so the scissor stack stays balanced.
     */
    private void drawIdentityCard(float phase) {
        Theme.window(cx, cy, cw, ch, 12, 255);
        Render.pushScissor(cx + 1, cy + 1, cw - 2, ch - 2);
        try {
            // The rank colour tints the particles, the top line and the rank label; with no rank
            // it falls back to the theme accent.
            int ink = cardRank == null ? Theme.accent() : cardRank.color;
            float turn = (float) Math.sin(phase * Math.PI * 2);
            for (int k = 0; k < 10; k++) {
                // Ten particles are spread by modular steps; with cw = 330 the modulus is 294, so
                // k = 7 gives 329 mod 294 = 35. Math.max(1, …) keeps the modulus positive on very
                // small cards.
                float px = cx + 18 + (k * 47) % Math.max(1, (int) cw - 36);
                float py = cy + 22 + (k * 29) % Math.max(1, (int) ch - 44);
                // Each particle sways sideways by up to k % 3 + 1 px with the sine turn and bobs 3
                // px with a cosine offset by k.
                Render.circle(px + turn * (k % 3 + 1),
                    py + (float) Math.cos(phase * Math.PI * 2 + k) * 3, 1.3f,
                    Render.withAlpha(ink, 65));
            }
            Render.gradientH(cx + 12, cy + 8, cw - 24, 1, Render.withAlpha(ink, 25),
                Render.withAlpha(ink, 120));
            // The 26 px marker slides along the line; at the end of the phase its right edge
            // reaches cx + 12 + (cw - 50) + 26 = cx + cw - 12, the line's end.
            Render.rect(cx + 12 + (cw - 50) * phase, cy + 8, 26, 1, ink);
            float center = cx + cw * 0.23f, feet = cy + ch - 22;
            float scale = Math.min(52, ch * 0.29f);
            // The look target sweeps up to 120 either side of the figure's centre as turn swings
            // between -1 and 1.
            skinPreview.draw(center, feet, scale, (int) (center + turn * 120),
                (int) (feet - scale));
            float tx = cx + cw * 0.43f, tw = cw * 0.57f - 16;
            Render.text(Render.trim(stringOf("name"), (int) tw), tx, cy + ch * 0.29f,
                0xFFF4F6FB, false);
            Render.text(cardRank == null ? "Ascend" : cardRank.name, tx,
                cy + ch * 0.29f + 22, ink, false);
            BrandMark.draw(tx, cy + ch - 56, 30, 0xFFF4F6FB);
            Render.text("ASCEND", tx + 38, cy + ch - 44, 0xFFB3BFD1, false);
        } finally {
            Render.popScissor();
        }
    }

    /**
     * Reads the card rectangle back from the framebuffer and returns it as an RGB image at most
     * 660 wide, used as one GIF frame.
     */
    private java.awt.image.BufferedImage captureCard() {
        ScaledResolution sr = new ScaledResolution(this.field_146297_k);
        int factor = sr.func_78325_e();
        // GUI units are multiplied by the scale factor; for example cw = 330 at factor 3 gives pw
        // = 990. The clamps keep sizes at least 1 and the origin not negative.
        int pw = Math.max(1, (int) (cw * factor)), ph = Math.max(1, (int) (ch * factor));
        int px = Math.max(0, (int) (cx * factor));
        // GL reads rows from the bottom, so the top of the read is field_71440_d minus the card's
        // lower edge in pixels.
        int py = Math.max(0, this.field_146297_k.field_71440_d
            - (int) ((cy + ch) * factor));
        java.nio.ByteBuffer pixels = org.lwjgl.BufferUtils.createByteBuffer(pw * ph * 4);
        // The buffer is indexed as tightly packed rows, so pack alignment is set to 1 for the
        // read, and the previous value is restored in finally.
        int alignment = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_PACK_ALIGNMENT);
        try {
            org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_PACK_ALIGNMENT, 1);
            org.lwjgl.opengl.GL11.glReadPixels(px, py, pw, ph,
                org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, pixels);
        } finally {
            org.lwjgl.opengl.GL11.glPixelStorei(
                org.lwjgl.opengl.GL11.GL_PACK_ALIGNMENT, alignment);
        }
        // Nearest-neighbour downscale keeping the aspect ratio; for example pw = 990 and ph = 588
        // give ow = 660 and oh = 588 * 660 / 990 = 392.
        int ow = Math.min(660, pw), oh = Math.max(1, ph * ow / pw);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(ow, oh,
            java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                // Picks the source pixel for (x, y): rows are flipped because GL rows start at the
                // bottom, and each pixel is 4 bytes of RGBA.
                int index = ((ph - 1 - y * ph / oh) * pw + x * pw / ow) * 4;
                // Alpha is dropped; only red, green and blue are packed into the RGB image.
                image.setRGB(x, y, (pixels.get(index) & 255) << 16
                    | (pixels.get(index + 1) & 255) << 8 | pixels.get(index + 2) & 255);
            }
        }
        return image;
    }

    /**
     * Cancels any running export so it does not outlive this screen.
     */
    @Override
    public void func_146281_b() {
        if (export != null) {
            export.cancel();
            export = null;
        }
    }

    /**
     * Draws the static stats card: a header with banner, head, frame, name, level and win rate,
     * then five stat tiles, medals and badges on the left, favourite map and drills on the right,
     * and a footer with the current date.
     */
    private void drawCard() {
        float x = cx, y = cy, w = cw, h = ch; // Code unten referenziert diese lokalen Namen
        // Eases from 0 to 1 over the first 500 ms; only the level bar fill uses it.
        float in = ease((System.currentTimeMillis() - openedAt) / 500f);
        Render.shadow(x, y, w, h, 12, 16, 140);
        Render.rounded(x, y, w, h, 12, Render.withAlpha(Theme.bg(), 252));

        // === Header: Akzent-Verlauf, darüber ggf. das Banner ===
        Render.rounded(x, y, w, 52, 12, Render.withAlpha(Theme.accent(), 210),
            Render.withAlpha(Theme.accent2(), 150));
        // A banner is only drawn when the catalogue types the key as "banner"; the dark overlay on
        // top keeps the header text readable.
        if ("banner".equals(de.dranetor.client.module.general.ProfileRewardCatalog
            .type(stringOf("banner")))) {
            if (own) de.dranetor.client.module.general.ProfileRewards.ownBanner(stringOf("banner"),
                x, y, w, 52, System.currentTimeMillis(),
                de.dranetor.client.module.general.RewardEffects.motion());
            else de.dranetor.client.module.general.ProfileRewards.draw(stringOf("banner"),
                x, y, w, 52, System.currentTimeMillis(),
                de.dranetor.client.module.general.RewardEffects.motion());
            Render.rect(x, y, w, 52, 0x66000000);
        }
        // Fades the lower header into the card background.
        Render.gradientV(x, y + 36, w, 18, 0x00000000, Render.withAlpha(Theme.bg(), 252));
        String name = stringOf("name");
        // eigener Kopf mit Rang-Ring (Ranked-Farbe)
        if (own) {
            de.dranetor.client.module.general.Ranked.State rst = de.dranetor.client.module.general.Ranked.get();
            // A ring is drawn only for a known tier of 0 or more; the tier indexes Ranked.COLOR.
            int rt = rst == null ? -1 : rst.bestTier();
            if (rt >= 0) Render.outline(x + 11, y + 9, 42, 42, 6, de.dranetor.client.module.general.Ranked.COLOR[rt]);
        }
        HeadCache.draw(name, x + 12, y + 10, 40);
        if ("rahmen".equals(de.dranetor.client.module.general.ProfileRewardCatalog.type(stringOf("frame")))) {
            if (own) de.dranetor.client.module.general.ProfileRewards.ownFrame(stringOf("frame"),
                x + 9, y + 7, 46, 46, System.currentTimeMillis(),
                de.dranetor.client.module.general.RewardEffects.motion());
            else de.dranetor.client.module.general.ProfileRewards.draw(stringOf("frame"), x + 9, y + 7, 46, 46,
                System.currentTimeMillis(),
                de.dranetor.client.module.general.RewardEffects.motion());
        }
        // The width is divided by 1.6 because the text is drawn at 1.6× scale, so the trim limit
        // matches the scaled space.
        Render.textScaled("\u00A7l" + Render.trim(name, (int) (w / 1.6f - 140)),
            x + 60, y + 12, 1.6f, -1);
        // A missing level shows "Level unknown" instead of a number and title.
        int lvl = intOf("lvl");
        String lt = lvl < 0 ? "\u00A77" + tr("Level unbekannt", "Level unknown")
            : "\u00A7fLevel " + lvl + " \u00A78\u00B7 \u00A7e" + Lang.t(stringOf("title"));
        Render.text(lt, x + 60, y + 30, -1, false);
        if (own) { // eigene Abzeichen: klein hinter dem Titel (Klick steuert sie)
            float bx = x + 60 + Render.width(lt) + 5;
            for (String id : StatusBadges.shown()) {
                StatusBadges.draw(id, bx, y + 27, 13, 1);
                bx += 15;
            }
        }
        if (own && intOf("xpNeed") > 0) { // Level-Balken
            // Fill fraction is xpIn / xpNeed; for example 30 of 120 gives 0.25, or 22.5 of the 90
            // px bar once fully eased in. The drawn width never drops below 4.
            float bw = 90, f = (float) intOf("xpIn") / intOf("xpNeed");
            Render.rounded(x + 60, y + 42, bw, 4, 2, 0x30FFFFFF);
            Render.rounded(x + 60, y + 42, Math.max(4, bw * f * in), 4, 2, -1);
        }

        // === Siegquote (rechts im Header) ===
        int win = intOf("win");
        String wp = "\u00A7l" + (win < 0 ? "\u2013" : win + " %");
        // The win rate is drawn at scale 2, so its width is doubled to right-align it 14 from the
        // card edge.
        Render.textScaled(wp, x + w - 14 - Render.width(wp) * 2, y + 10, 2, -1);
        String crest = own ? de.dranetor.client.module.general.FriendsOnline.clanCrest() : "";
        if (!crest.isEmpty()) {
            // The crest sits 10 left of whichever is wider, the scaled win rate or its label, so
            // the two never overlap.
            float cwid = 30, wx = x + w - 14 - Math.max(Render.width(wp) * 2,
                Render.width("\u00A77" + tr("Siegquote", "Win rate"))) - 10 - cwid;
            de.dranetor.client.module.general.ClanCrest.draw(crest, wx, y + 7, cwid);
        }
        String wl = "\u00A77" + tr("Siegquote", "Win rate");
        Render.text(wl, x + w - 14 - Render.width(wl), y + 30, -1, false);

        // === Kompetenz-Kacheln ===
        double finals = doubleOf("finals"), fkdr = doubleOf("fkdr");
        // Each tile pairs a value with its label; missing values show an en dash, and decimals use
        // German formatting with one place, for example 2.35 as "2,4".
        String[][] tiles = {
            {intOf("rounds") < 0 ? "\u2013" : String.valueOf(intOf("rounds")), tr("Runden", "Rounds")},
            {finals < 0 ? "\u2013" : String.format(Locale.GERMANY, "%.1f", finals), tr("Ø Finals", "Ø finals")},
            {fkdr < 0 ? "\u2013" : String.format(Locale.GERMANY, "%.1f", fkdr), "FKDR"},
            {intOf("streak") < 0 ? "\u2013" : String.valueOf(intOf("streak")), tr("Serie", "Streak")},
            {intOf("rating") < 0 ? "\u2013" : String.valueOf(intOf("rating")), tr("Wertung", "Rating")}};
        // Five tiles share the inner width with four 5 px gaps; w = 330 gives tw = (330 - 24 - 20)
        // / 5 = 57.2.
        float ty = y + 58, gap = 5, tw = (w - 24 - gap * 4) / 5;
        for (int k = 0; k < tiles.length; k++) {
            float tx = x + 12 + k * (tw + gap);
            Theme.box(tx, ty, tw, 30, 6, Theme.card());
            Render.text("\u00A7f\u00A7l" + tiles[k][0], tx + tw / 2 - Render.width("\u00A7l" + tiles[k][0]) / 2,
                ty + 6, -1, false);
            String lb = Render.trim("\u00A77" + tiles[k][1], (int) tw - 4);
            Render.text(lb, tx + tw / 2 - Render.width(lb) / 2, ty + 18, -1, false);
        }

        // === mittlere Bänder ===
        float ly = ty + 38, colW = (w - 24 - 10) / 2, rx = x + 12 + colW + 10;
        // Medaillen + Abzeichen (links)
        Render.text("\u00A78" + tr("MEDAILLEN", "MEDALS"), x + 12, ly, -1, false);
        float mxp = x + 12;
        // Missing medal counts come back as -1 and are shown as 0.
        int[] medals = {intOf("gold"), intOf("silver"), intOf("bronze")};
        int[] colors = {GOLD, SILVER, BRONZE};
        for (int k = 0; k < 3; k++) {
            Render.circle(mxp + 4, ly + 16, 4, colors[k]);
            String v = "\u00A7f" + Math.max(0, medals[k]);
            Render.text(v, mxp + 11, ly + 12, -1, false);
            mxp += 14 + Render.width(v) + 8;
        }
        // The total is appended as "/all" only when it is positive.
        int badges = intOf("badges"), all = intOf("badgesAll");
        Render.text("\u00A78" + tr("ABZEICHEN ", "BADGES ") + "\u00A77" + Math.max(0, badges)
            + (all > 0 ? "/" + all : ""), x + 12, ly + 28, -1, false);
        float bx = x + 12, byy = ly + 40;
        // Diplomas and topBadges share the bx cursor, so diplomas come first and the badges follow
        // on the same row.
        if (own) { // Diplome zuerst, als Absolventen-Stempel
            for (String id : de.dranetor.client.module.general.Ausbildung.diplomaBadges()) {
                String n = de.dranetor.client.module.general.Ausbildung.diplomaLabel(id);
                float bw = Render.width(n) + 10;
                // Stops at the first chip that would cross the left column's right edge; later
                // chips are not tried.
                if (bx + bw > x + 12 + colW) break;
                int c = de.dranetor.client.module.general.Ausbildung.diplomaColor(id);
                Render.rounded(bx, byy, bw, 12, 6, Render.withAlpha(c, 70));
                Render.text("\u00A7f" + n, bx + 5, byy + 2, -1, false);
                bx += bw + 4;
            }
        }
        if (card.has("topBadges")) for (com.google.gson.JsonElement el : card.getAsJsonArray("topBadges")) {
            JsonObject b = el.getAsJsonObject();
            String n = Lang.t(b.get("name").getAsString());
            float bw = Render.width(n) + 10;
            if (bx + bw > x + 12 + colW) break;
            // Forces full alpha on the stored colour before tinting the chip.
            int c = b.get("color").getAsInt() | 0xFF000000;
            Render.rounded(bx, byy, bw, 12, 6, Render.withAlpha(c, 70));
            Render.text("\u00A7f" + n, bx + 5, byy + 2, -1, false);
            bx += bw + 4;
        }
        else if (!own) {
            Render.text("\u00A78" + tr("(nur bei dir selbst)", "(only for yourself)"), x + 12, byy + 2, -1, false);
        }

        // Favoriten-Map + st\u00e4rkste \u00dcbungen (rechts)
        Render.text("\u00A78" + tr("LIEBLINGS-MAP", "FAVOURITE MAP"), rx, ly, -1, false);
        String fav = stringOf("fav");
        Render.text(fav.isEmpty() ? "\u00A77\u2013" : "\u00A7f\u00A7l" + Render.trim(fav, (int) colW - 60),
            rx, ly + 12, -1, false);
        if (!fav.isEmpty() && intOf("favWin") >= 0) {
            String fw = "\u00A77" + intOf("favWin") + " % " + tr("Siege", "wins");
            Render.text(fw, rx + colW - Render.width(fw), ly + 12, -1, false);
        }
        Render.text("\u00A78" + tr("ST\u00C4RKSTE \u00DCBUNGEN", "BEST DRILLS"), rx, ly + 28, -1, false);
        float dy = ly + 40;
        // Medal 3 is gold, 2 silver and any other positive value bronze; 0 or less draws no dot.
        // Rows step down 11 px.
        if (card.has("drills") && card.getAsJsonArray("drills").size() > 0) {
            for (com.google.gson.JsonElement el : card.getAsJsonArray("drills")) {
                JsonObject dj = el.getAsJsonObject();
                int m = dj.get("medal").getAsInt();
                if (m > 0) Render.circle(rx + 3, dy + 4, 3, m == 3 ? GOLD : m == 2 ? SILVER : BRONZE);
                String v = "\u00A7f" + dj.get("value").getAsString();
                Render.text("\u00A77" + Render.trim(Lang.t(dj.get("name").getAsString()),
                    (int) colW - 14 - Render.width(v) - 6), rx + 10, dy, -1, false);
                Render.text(v, rx + colW - Render.width(v), dy, -1, false);
                dy += 11;
            }
        } else {
            Render.text("\u00A78" + (own ? tr("Noch keine \u2013 Trainings-\u00DCbungen ausprobieren",
                "None yet \u2013 try the training drills") : tr("(nur bei dir selbst)", "(only for yourself)")),
                rx, dy, -1, false);
        }

        // === Fu\u00dfzeile ===
        String foot = "\u00A78Ascend \u00B7 " + tr("Der Client, der dir hilft, besser zu werden",
            "The client that helps you get better");
        // The footer text is trimmed to the inner width; the date is right-aligned on the same
        // line.
        Render.text(Render.trim(foot, (int) w - 24), x + 12, y + h - 13, -1, false);
        String date = "\u00A78" + new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date());
        Render.text(date, x + w - 12 - Render.width(date), y + h - 13, -1, false);
    }

    // === Bild-Export: die Karte (und nur sie) aus dem Framebuffer lesen ===

    private void save() {
        // Reads the card rectangle at full pixel resolution, flips rows from GL order, and writes
        // a PNG to the screenshots folder named with the player name and the current day. Any
        // exception is reported in the note instead of propagating.
        try {
            ScaledResolution sr = new ScaledResolution(this.field_146297_k);
            int f = sr.func_78325_e();
            int px = (int) (cx * f), pw = (int) (cw * f), ph = (int) (ch * f);
            int py = this.field_146297_k.field_71440_d - (int) ((cy + ch) * f);
            java.nio.ByteBuffer buf = org.lwjgl.BufferUtils.createByteBuffer(pw * ph * 4);
            org.lwjgl.opengl.GL11.glReadPixels(px, py, pw, ph,
                    org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, buf);
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(pw, ph,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int yy = 0; yy < ph; yy++) {
                for (int xx = 0; xx < pw; xx++) {
                    int i = ((ph - 1 - yy) * pw + xx) * 4; // GL liest von unten
                    img.setRGB(xx, yy, (buf.get(i) & 255) << 16 | (buf.get(i + 1) & 255) << 8
                            | (buf.get(i + 2) & 255));
                }
            }
            java.io.File dir = new java.io.File(this.field_146297_k.field_71412_D, "screenshots");
            dir.mkdirs();
            // The date pattern uses Locale.ROOT, so the file name does not depend on the system
            // language.
            java.io.File out = new java.io.File(dir, "Ascend-Karte-" + stringOf("name") + "-"
                    + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + ".png");
            javax.imageio.ImageIO.write(img, "png", out);
            note = "\u00A7g" + tr("Gespeichert: ", "Saved: ") + "\u00A7f" + out.getName();
            // In debug mode the written file is not passed to RoundArchive.reveal.
            if (!debug) de.dranetor.client.module.general.RoundArchive.reveal(out);
        } catch (Exception e) {
            note = "\u00A7h" + tr("Bild nicht gespeichert: ", "Image not saved: ") + e.getMessage();
        }
    }

    /** Löst den Export für Tests aus, ohne die gespeicherte Datei anzuzeigen. */
    public void debugSave() {
        // Test entry point: starts a GIF export on the animated card when the feature is enabled,
        // otherwise flags a static save. Either way it sets debug, which save() uses to skip
        // revealing the file.
        if (animatedCard && de.dranetor.client.module.general.RankMoments.enabled("animated-cards"))
            export = new AnimatedPlayerCardExport();
        else saveNext = true;
        debug = true;
    }

    /**
     * The file of the last finished GIF export; it is null until an export completes and is also
     * null when the export produced no file.
     */
    public java.io.File debugAnimatedFile() {
        return animatedFile;
    }

    /**
     * Exposes the current status note so the result of a save or export can be checked.
     */
    public String debugNote() {
        return note;
    }
}
