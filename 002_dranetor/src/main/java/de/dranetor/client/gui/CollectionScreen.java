/*
 * Shows a two-pane collection panel: a left column with one row per entry of Rewards.TYPES and its
 * unlocked/total count, and a right, scrollable grid of cards built by items() for the selected
 * group. The draw method rebuilds the cards every frame and also records each card button's
 * rectangle in hits and its tag in hitIds. The click handler walks those two lists, so a click
 * only resolves against what the last frame drew. The static tab and the instance scroll feed both
 * methods, and the wheel clamps scroll against the maxScroll that drawing computes.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.menu.ExclusiveThemes;
import de.dranetor.client.module.general.Erfolge;
import de.dranetor.client.module.general.RewardCosmetics;
import de.dranetor.client.module.general.Rewards;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Die Sammlung: links die Gruppen mit „freigeschaltet / gesamt", rechts die Karten mit
 * Quelle, Vorschau und „Ausrüsten".
 */
public final class CollectionScreen extends GuiScreen {

    private final GuiScreen parent;
    /**
     * Panel rectangle, set only in func_73866_w_; drawing and click hit-tests both read it, so
     * that method has to run first.
     */
    private int px, py, pw, ph;

    /** Zuletzt gewählter Tab; statisch, bleibt also beim erneuten Öffnen erhalten. */
    private static int tab;
    /** Setzt den Tab von außen (Debug). */
    public static void debugTab(int t) { tab = t; }
    /**
     * scroll is subtracted from every card's y; maxScroll is only computed while drawing, so
     * before the first frame it is 0 and the wheel keeps scroll at 0.
     */
    private float scroll, maxScroll;
    /** Solange das Wallpaper gespeichert wird: kein Doppelklick. */
    private boolean savingWallpaper;
    /**
     * Shown below the grid on the theme tab only; it starts empty and the wallpaper save sets it.
     */
    private String wallpaperMessage = "";
    /** Klickflächen der Karten: {x, y, w, h} plus Typ/ID. */
    private final List<float[]> hits = new ArrayList<float[]>();
    /**
     * Same index as hits. Equip tags have two entries {type, id}; wallpaper and preview tags add a
     * third, and the click handler branches on that length and third entry.
     */
    private final List<String[]> hitIds = new ArrayList<String[]>();

    /**
     * parent is where both the Back button and Escape lead.
     */
    public CollectionScreen(GuiScreen parent) { this.parent = parent; }

    @Override public boolean func_73868_f() { return false; }

    /**
     * Picks the language at call time, so the Back label built during layout keeps the language
     * that was active then.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override
    public void func_73866_w_() {
        // Example: a 480x300 screen gives pw = min(460, 620) = 460, ph = min(284, 340) = 284, px =
        // 10, py = 8.
        pw = Math.min(this.field_146294_l - 20, 620);
        ph = Math.min(this.field_146295_m - 16, 340);
        px = (this.field_146294_l - pw) / 2;
        py = (this.field_146295_m - ph) / 2;
        this.field_146292_n.clear();
        // Id 0 is the only button, and func_146284_a reacts to id 0 alone.
        this.field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zur\u00fcck", "Back")));
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) this.field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73869_a(char c, int code) throws IOException {
        if (code == Keyboard.KEY_ESCAPE) this.field_146297_k.func_147108_a(parent);
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int d = Mouse.getEventDWheel();
        // signum makes every wheel event move 30 px whatever its size. Example: scroll 0,
        // maxScroll 42; one step down gives 30, the next gives 60, clamped to 42.
        if (d != 0) scroll = Math.max(0, Math.min(maxScroll, scroll - Math.signum(d) * 30f));
    }

    @Override
    protected void func_73864_a(int mx, int my, int b) throws IOException {
        super.func_73864_a(mx, my, b);
        // Only button 0 is handled; other buttons stop here after the superclass call.
        if (b != 0) return;
        // Tab-Wahl links
        for (int i = 0; i < Rewards.TYPES.length; i++) {
            // Same row geometry as the left list in the draw method (y = py + 40 + i * 15, 14
            // high, x from px + 10 to px + 150); both places must change together.
            float y = py + 40 + i * 15;
            // Scroll is reset because the new group has a different card count and maxScroll.
            if (mx >= px + 10 && mx < px + 150 && my >= y && my < y + 14) { tab = i; scroll = 0; return; }
        }
        // Klick auf eine Schaltfläche einer Karte
        for (int i = 0; i < hits.size(); i++) {
            float[] h = hits.get(i);
            // Edges are inclusive here, unlike the tab rows. The first matching rectangle in
            // drawing order wins.
            if (mx >= h[0] && mx <= h[0] + h[2] && my >= h[1] && my <= h[1] + h[3]) {
                String[] id = hitIds.get(i);
                if (id.length > 2 && "wallpaper".equals(id[2])) {
                    // Blocks a second save while one is still running; drawing also stops adding
                    // wallpaper hit areas while the flag is set.
                    if (savingWallpaper) return;
                    savingWallpaper = true;
                    wallpaperMessage = tr("Wallpaper wird gespeichert \u2026", "Saving wallpaper\u2026");
                    // The result arrives later through thenAccept, and the reset of the flag and
                    // message is passed to field_146297_k.func_152344_a as a Runnable rather than
                    // being set inline.
                    ExclusiveThemes.saveWallpaper(id[1], field_146297_k.field_71412_D.toPath().resolve("wallpapers"))
                            .thenAccept(saved -> field_146297_k.func_152344_a(() -> {
                                savingWallpaper = false;
                                wallpaperMessage = saved
                                        ? tr("PNG gespeichert: wallpapers/",
                                             "PNG saved in wallpapers/")
                                        : tr("Wallpaper konnte nicht gespeichert werden.",
                                             "Could not save the wallpaper.");
                            }));
                    return;
                }
                // Any other three-entry tag is a preview, and id[1] is looked up with
                // Rewards.forAchievement.
                if (id.length > 2) {                          // Vorschau öffnen
                    field_146297_k.func_147108_a(new RewardPreviewScreen(this, Rewards.forAchievement(id[1])));
                    return;
                }
                // Two-entry tags equip; the click sound plays only when equip returns true.
                if (Rewards.equip(id[0], id[1])) {
                    field_146297_k.field_71439_g.func_85030_a("random.click", 0.6f, 1.2f);
                }
                return;
            }
        }
    }

    /**
     * One card's display data. secret is true only while the entry is locked, and then the name,
     * description and source are replaced by placeholders.
     */
    private static final class Item {
        String name, desc, source, type, id;
        boolean open, secret;
    }

    /**
     * For "titel" the cards come from every Erfolge definition, and each one is its own source.
     * Any other type comes from Rewards.ofType, with the source taken from the linked achievement.
     */
    private List<Item> items(String type) {
        List<Item> l = new ArrayList<Item>();
        if (type.equals("titel")) {
            for (Erfolge.Def d : Erfolge.all()) {
                Item it = new Item();
                it.open = Erfolge.unlocked(d);
                it.secret = d.secret && !it.open;
                it.name = it.secret ? "???" : "\u201e" + d.title() + "\u201c";
                it.desc = it.secret ? tr("Geheimer Erfolg", "Secret achievement") : d.text();
                it.source = it.secret ? "???" : d.title();
                it.type = "titel"; it.id = d.id;
                l.add(it);
            }
        } else {
            for (Rewards.Reward r : Rewards.ofType(type)) {
                Item it = new Item();
                it.open = r.unlocked();
                it.secret = r.secret && !it.open;   // Geheimes bleibt bis zur Freischaltung verborgen
                Erfolge.Def src = r.source();
                it.name = it.secret ? "???" : r.name();
                it.desc = it.secret ? tr("Geheime Belohnung", "Secret reward") : r.desc();
                // The source also falls back to "???" when a reward has no linked achievement.
                it.source = !it.secret && src != null ? src.title() : "???";
                it.type = type; it.id = r.id();
                l.add(it);
            }
        }
        // Freigeschaltetes zuerst
        l.sort((x, y) -> Boolean.compare(y.open, x.open));
        return l;
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Render.rect(0, 0, this.field_146294_l, this.field_146295_m, 0xAA03060C);
        Render.shadow(px, py, pw, ph, 12, 16, 0x78);
        Render.rounded(px, py, pw, ph, 12, Theme.bg());
        Render.rounded(px, py, pw, 3, 1.5f, 0xFFF2C14E);

        // Titelzeile
        Render.textScaledShadow("\u00A7l" + tr("Sammlung", "Collection"), px + 14, py + 12, 1.4f, 0xFFFFFFFF);
        // Clamped because debugTab can set any value. Example: tab 99 with 5 types uses index 4.
        String type = Rewards.TYPES[Math.max(0, Math.min(Rewards.TYPES.length - 1, tab))][0];
        Render.text("\u00A77" + Rewards.typeName(type) + "  \u00A7f" + Rewards.unlockedCount(type) + "/"
                + Rewards.total(type), px + 120, py + 15, 0xFFFFFFFF, false);

        // Linke Liste: Gruppen mit Anzahl
        for (int i = 0; i < Rewards.TYPES.length; i++) {
            String t = Rewards.TYPES[i][0];
            float y = py + 40 + i * 15;
            boolean act = i == tab;
            boolean hov = mx >= px + 10 && mx < px + 150 && my >= y && my < y + 14;
            if (act || hov) Theme.box(px + 10, y, 140, 14, 4, act ? Render.withAlpha(Theme.accent(), 60)
                    : Theme.card());
            // The group name is trimmed to 100 px so the count fits on the right.
            Render.text((act ? "\u00A7f" : "\u00A77") + Render.font().func_78269_a(Rewards.typeName(t), 100),
                    px + 15, y + 3, 0xFFFFFFFF, false);
            String c = Rewards.unlockedCount(t) + "/" + Rewards.total(t);
            Render.text("\u00A78" + c, px + 146 - Render.width(c), y + 3, 0xFFFFFFFF, false);
        }

        // Karten
        boolean live = Rewards.live(type);
        boolean themes = "theme".equals(type);
        String saveWallpaper = tr("Als Wallpaper speichern", "Save as wallpaper");
        // lh loses 14 px for the footer text whenever the group is not live or is the theme tab.
        // Example: ph 284 gives lh 232, or 218 with the footer.
        float lx = px + 160, ly = py + 40, lw = pw - 172, lh = ph - 52 - (live && !themes ? 0 : 14);
        // Rebuilt from scratch every frame, so the click handler never sees areas from cards that
        // are no longer drawn.
        hits.clear(); hitIds.clear();
        List<Item> list = items(type);
        String eq = Rewards.equipped(type);
        // Theme cards drop to one column when the list is narrower than 400 px, which leaves room
        // for the wallpaper button.
        int cols = themes && lw < 400 ? 1 : 2;
        float cw = (lw - 8) / cols, ch = 46;
        int rows = (list.size() + cols - 1) / cols;
        // Rows use ceiling division. Example: 10 items in 2 columns give 5 rows, 5 * 52 = 260 px
        // of content, and with lh 218 a maxScroll of 42.
        maxScroll = Math.max(0, rows * (ch + 6) - lh);
        // The scissor clips cards that are partly outside the list; cards fully outside are
        // skipped by the check below.
        Render.pushScissor(lx, ly, lw, lh);
        for (int i = 0; i < list.size(); i++) {
            Item it = list.get(i);
            float x = lx + (i % cols) * (cw + 8);
            float y = ly + (i / cols) * (ch + 6) - scroll;
            if (y + ch < ly || y > ly + lh) continue;
            // A card counts as equipped only when it is unlocked and its id matches
            // Rewards.equipped for this type.
            boolean on = it.open && it.id.equals(eq);
            Theme.box(x, y, cw, ch, 8, on ? Render.withAlpha(Theme.accent(), 50) : Theme.card());
            // linke Akzentleiste – Freigeschaltetes farbig, Gesperrtes grau
            Render.rounded(x, y + 8, 2.5f, ch - 16, 1.25f, it.open ? 0xFFF2C14E : 0xFF475569);
            Render.text((it.open ? "\u00A7f" : "\u00A77") + Render.font().func_78269_a(it.name, (int) cw - 90),
                    x + 10, y + 6, 0xFFFFFFFF, false);
            Render.text("\u00A78" + Render.font().func_78269_a(it.desc, (int) cw - 16), x + 10, y + 18,
                    0xFFFFFFFF, false);
            if (themes && it.open && ExclusiveThemes.canSaveWallpaper(it.id)) {
                float bw = Render.width(saveWallpaper) + 12, bx = x + cw - bw - 6, by = y + 29;
                Theme.box(bx, by, bw, 14, 4, Theme.card());
                Render.text(saveWallpaper, bx + 6, by + 3, 0xFFB3BFD1, false);
                // The button becomes clickable only when it lies fully inside the visible list
                // area, so a clipped button cannot be hit.
                if (!savingWallpaper && by >= ly && by + 14 <= ly + lh) {
                    hits.add(new float[]{bx, by, bw, 14});
                    hitIds.add(new String[]{it.type, it.id, "wallpaper"});
                }
            } else
                Render.text((it.open ? "\u00A72\u2714 " : "\u00A78\u2718 ") + "\u00A77" + tr("Erfolg: ", "Achievement: ") + Render
                    .font().func_78269_a(it.source, (int) cw - (RewardCosmetics.previewType(type) ? 155 : 90)),
                    x + 10, y + 31, 0xFFFFFFFF, false);
            // Preview appears on locked cards too, as long as they are not secret.
            if (!it.secret && RewardCosmetics.previewType(type)) {
                String b = tr("Vorschau", "Preview");
                float bw = Render.width(b) + 12, bx = x + cw - bw - 6, by = y + 29;
                Theme.box(bx, by, bw, 14, 4, Theme.card());
                Render.text(b, bx + 6, by + 3, 0xFFB3BFD1, false);
                if (by >= ly && by + 14 <= ly + lh) {
                    hits.add(new float[]{bx, by, bw, 14});
                    hitIds.add(new String[]{it.type, it.id, "preview"});
                }
            }
            // "ascy_emote" rewards get no equip button, only the note below.
            if (it.open && !type.equals("ascy_emote")) {
                // Nicht live wirkende Belohnungen lassen sich nur vormerken
                String b = on ? tr("Ausgerüstet", "Equipped")
                        : live ? tr("Ausrüsten", "Equip") : tr("Vormerken", "Pre-select");
                float bw = Render.width(b) + 12, bx = x + cw - bw - 6, by = y + 5;
                // Hover also requires the pointer to be vertically inside the list viewport, so
                // buttons scrolled under the edge do not light up.
                boolean hov = mx >= bx && mx <= bx + bw && my >= by && my <= by + 14 && my >= ly && my <= ly + lh;
                Render.rounded(bx, by, bw, 14, 4, on ? 0xFF22C55E : hov ? Theme.accent()
                        : Render.withAlpha(Theme.accent(), 120));
                Render.text("\u00A7f" + b, bx + 6, by + 3, 0xFFFFFFFF, false);
                if (by >= ly && by + 14 <= ly + lh) {
                    hits.add(new float[]{bx, by, bw, 14});
                    // A two-entry tag, which the click handler treats as equip.
                    hitIds.add(new String[]{it.type, it.id});
                }
            } else if (it.open) {
                // Emotes werden über das Emote-Rad genutzt
                String b = tr("Im Emote-Rad", "In the emote wheel");
                Render.text("\u00A78" + b, x + cw - Render.width(b) - 6, y + 7, 0xFFFFFFFF, false);
            }
        }
        Render.popScissor();
        if (themes) Render.text(Render.font().func_78269_a(wallpaperMessage, (int) lw), lx, py + ph - 15,
                0xFFB3BFD1, false);

        if (!live) Render.text("\u00A78" + tr("Diese Belohnungen wirken ab einem der nächsten Updates – vormerken geht schon.",
                "These rewards take effect in an upcoming update \u2013 you can pre-select already."),
                lx, py + ph - 12, 0xFFFFFFFF, false);

        // The superclass draws the Back button last, so it sits above the panel.
        super.func_73863_a(mx, my, pt);
    }
}
