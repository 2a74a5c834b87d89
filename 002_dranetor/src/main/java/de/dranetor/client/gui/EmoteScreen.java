/*
 * Draws a centered emote browser with a sidebar on the left and a paged grid of emote tiles on the
 * right. The sidebar shows the name, the duration and a looping 3D preview of the selected emote.
 * Init computes the layout, and every frame calls refresh, which rebuilds the match list only when
 * the query, the filter, the language, ownership or favorites have changed. Clicks, arrow keys and
 * the mouse wheel move the selection or the page. All of these index into the shared matches/count
 * list, so matches must be rebuilt before they read it.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.general.CosmeticPurchases;
import de.dranetor.client.module.general.EmoteAnimation;
import de.dranetor.client.module.general.EmotePreview;
import de.dranetor.client.module.general.Emotes;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.IntBuffer;
import java.util.BitSet;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Emote browser with search, filter, a paged grid and a preview of the selected emote in the sidebar.
 */
public final class EmoteScreen extends GuiScreen {

    private final GuiScreen parent;
    private GuiTextField search;

    private int x;
    private int y;
    private int w;
    private int h;
    private int sidebar;

    private int columns;
    private int rows;
    private float gridX;
    private float gridY;
    private float gridW;
    private float cellW;
    /**
     * Id of the emote shown in the sidebar. Play, favorite and the preview all act on it, even
     * when it is not in the current match list.
     */
    private int selected = 15;
    /**
     * Start time of the preview in nanoseconds. The preview's age is measured from it, so
     * resetting it restarts the preview.
     */
    private long selectedAt = System.nanoTime();
    private int filter;
    private int page;
    /**
     * Query, ownership, favorites, filter and language from the last rebuild. refresh compares
     * against them to skip rebuilding. lastFilter = -1 and a null lastQuery force the first
     * rebuild.
     */
    private String lastQuery;
    private BitSet lastOwned;
    private BitSet lastFavorites;
    private int lastFilter = -1;
    private boolean lastEnglish;

    /**
     * Emote ids that pass the current filter and search, in display order. Only the first count
     * entries are valid.
     */
    private final int[] matches = new int[Emotes.NAMES.length];
    private int count;
    private final BitSet owned = new BitSet();
    private final BitSet favorites = new BitSet();
    /**
     * Holds the four scissor-box integers read back in drawPreview so the caller's clip rectangle
     * can be restored.
     */
    private final IntBuffer clip = BufferUtils.createIntBuffer(16);

    public EmoteScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        // Layout example: a 900x524 screen gives w=860 and h=500. Then sidebar=min(240, 249)=240,
        // gridW=584, columns=(590/142)=4, cellW=(584-18)/4=141.5 and rows=352/50=7, so one page
        // holds 28 tiles.
        w = Math.min(860, field_146294_l - 24);
        h = Math.min(500, field_146295_m - 24);
        x = (field_146294_l - w) / 2;
        y = (field_146295_m - h) / 2;
        sidebar = Math.max(100, Math.min(240, w * 29 / 100));
        gridX = x + sidebar + 22;
        gridY = y + 104;
        gridW = w - sidebar - 36;
        columns = Math.max(1, (int) ((gridW + 6) / 142));
        cellW = (gridW - (columns - 1) * 6) / columns;
        rows = Math.max(1, (h - 148) / 50);

        // Keeps any typed query when the screen is re-initialised, for example after a resize,
        // because the field is recreated at the new position.
        String query = search == null ? "" : search.func_146179_b();
        search = new RoundButton.Field(0, field_146289_q, (int) gridX, y + 44, (int) gridW, 24);
        search.func_146203_f(50);
        search.func_146180_a(query);
        search.func_146195_b(false);

        field_146292_n.clear();
        field_146292_n.add(new RoundButton(1, x + w - 82, y + 8, 68, 20, Lang.tr("Zurück", "Back")));
        field_146292_n.add(new RoundButton(2, x + 20, y + h - 66, sidebar - 26, 24, Lang.tr("Abspielen", "Play")));
        field_146292_n.add(new RoundButton(3, x + 20, y + h - 37, sidebar - 26, 20, ""));
        int filterWidth = Math.min(150, (int) (gridW * 0.54F));
        field_146292_n.add(new RoundButton(4, (int) gridX, y + 76, filterWidth, 20, ""));
        field_146292_n.add(new RoundButton(5, (int) gridX + filterWidth + 6, y + 76, (int) gridW - filterWidth - 6, 20, Lang.tr("B-Rad / Ascy", "B wheel / Ascy")));
        field_146292_n.add(new RoundButton(7, (int) gridX, y + h - 34, 26, 20, "<"));
        field_146292_n.add(new RoundButton(8, x + w - 40, y + h - 34, 26, 20, ">"));
        // Clears the cache key so the next refresh rebuilds with the new page size.
        lastQuery = null;
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    public void func_73876_c() {
        search.func_146178_a();
    }

    private void select(int id) {
        if (id != selected) {
            selected = id;
            selectedAt = System.nanoTime();
        }
    }

    /**
     * Never zero, because columns and rows are both clamped to at least 1. The divisions by it are
     * therefore safe.
     */
    private int pageSize() {
        return columns * rows;
    }

    private void refresh() {
        owned.clear();
        favorites.clear();
        for (int i = 0; i < Emotes.NAMES.length; i++) {
            if (Emotes.available(i)) owned.set(i);
            if (Emotes.favorite(i)) favorites.set(i);
        }
        // The query is trimmed and lower-cased before matching. An empty query matches every
        // label, because contains("") is true.
        String query = search.func_146179_b().trim().toLowerCase(Locale.ROOT);
        if (query.equals(lastQuery) && owned.equals(lastOwned) && favorites.equals(lastFavorites)
                && filter == lastFilter && lastEnglish == Lang.english()) return;
        lastQuery = query;
        lastOwned = (BitSet) owned.clone();
        lastFavorites = (BitSet) favorites.clone();
        lastFilter = filter;
        lastEnglish = Lang.english();
        // page only resets to 0 on a real rebuild. Otherwise the user's paging survives each
        // frame's refresh call.
        count = 0;
        page = 0;
        // Favorites are listed first, then the rest.
        for (int pass = 0; pass < 2; pass++) for (int i = 0; i < Emotes.NAMES.length; i++) {
            boolean favorite = favorites.get(i);
            boolean available = owned.get(i);
            if (favorite != (pass == 0)) continue;
            // filter 0 keeps only available emotes, filter 1 only favorites, and 2 keeps all,
            // matching the label order in func_73863_a.
            if (filter == 0 && !available || filter == 1 && !favorite) continue;
            if (!Emotes.searchLabel(i).toLowerCase(Locale.ROOT).contains(query)) continue;
            matches[count++] = i;
        }
        // If the selection is still listed, the view jumps to its page. For example, index 30 with
        // a page size of 28 gives page 1. Otherwise the first match is selected, which is on page
        // 0. When nothing matches, the old selection stays.
        boolean found = false;
        for (int i = 0; i < count; i++) {
            if (matches[i] == selected) {
                found = true;
                page = i / pageSize();
            }
        }
        if (!found && count > 0) select(matches[0]);
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        switch (button.field_146127_k) {
            case 1:
                field_146297_k.func_147108_a(parent);
                break;
            case 2:
                // Available emotes close the screen and start playing. Any other emote opens its
                // shop page in the system browser instead. Failures, such as a system without
                // desktop support, are only logged.
                if (Emotes.available(selected)) {
                    field_146297_k.func_147108_a(null);
                    Emotes.start(selected);
                } else try {
                    Desktop.getDesktop().browse(new URI("https://shop.example/shop?item=" + CosmeticPurchases.emote(selected)));
                } catch (Exception failure) {
                    BwLog.LOG.warn("Emote shop", failure);
                }
                break;
            case 3:
                Emotes.toggleFavorite(selected);
                break;
            case 4:
                // Cycles 0 -> 1 -> 2 -> 0. The changed filter makes the next refresh rebuild the
                // list.
                filter = (filter + 1) % 3;
                break;
            case 5:
                Emotes.wheel(this);
                break;
            case 7:
                page = Math.max(0, page - 1);
                break;
            case 8:
                // Clamped to the last page, (count-1)/pageSize. With count=0, Java's truncating
                // division gives 0, so paging stays on page 0.
                page = Math.min(Math.max(0, (count - 1) / pageSize()), page + 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        super.func_73864_a(mx, my, button);
        // Stops here if a button action already replaced this screen. A stale click then cannot
        // select a tile.
        if (field_146297_k.field_71462_r != this) return;
        search.func_146192_a(mx, my, button);
        // Only left clicks inside the grid's bounds reach the tile hit test.
        if (button != 0 || mx < gridX || mx >= gridX + gridW || my < gridY || my >= gridY + rows * 50) return;
        int col = (int) ((mx - gridX) / (cellW + 6));
        int row = (int) ((my - gridY) / 50F);
        // Clicks in the 6px column gaps or the 6px row gaps are ignored. With cellW=141.5, the
        // stride is 147.5. x offset 150 gives col 1 inside its tile, while offset 145 gives col 0
        // but lies past 141.5, so it is dropped.
        if (col >= columns || mx >= gridX + col * (cellW + 6) + cellW || my >= gridY + row * 50 + 44) return;
        // Turns the grid cell into an index in matches, so the click can pick a tile on the
        // current page.
        int at = page * pageSize() + row * columns + col;
        if (at < count) select(matches[at]);
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // This branch is checked before the focus test, so the shortcut can focus the search field
        // even while it is already being typed in.
        if (func_146271_m() && key == Keyboard.KEY_F) {
            search.func_146195_b(true);
        } else if (search.func_146206_l()) {
            // While the search field has focus, Escape and Enter only unfocus it instead of
            // leaving or playing, and other keys go into the field.
            if (key == Keyboard.KEY_ESCAPE || key == Keyboard.KEY_RETURN) search.func_146195_b(false);
            else search.func_146201_a(c, key);
        } else if (key == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(parent);
        } else if (key == Keyboard.KEY_TAB) {
            search.func_146195_b(true);
        } else if (key == Keyboard.KEY_RETURN) {
            // Index 1 in the button list is the Play/View in shop button (id 2), so Enter acts
            // like clicking it.
            func_146284_a(field_146292_n.get(1));
        } else if (key == Keyboard.KEY_SPACE) {
            selectedAt = System.nanoTime();
        } else if (key == Keyboard.KEY_F) {
            Emotes.toggleFavorite(selected);
        } else {
            // Left and right move by one, and up and down move by one row (columns entries) in the
            // match list.
            int delta = key == Keyboard.KEY_RIGHT ? 1 : key == Keyboard.KEY_LEFT ? -1 : key == Keyboard.KEY_DOWN ? columns : key == Keyboard.KEY_UP ? -columns : 0;
            if (delta != 0 && count > 0) {
                int at = 0;
                // If the selection is not in matches, the search starts from index 0. The result
                // is clamped. For example, count=10, columns=4 and at=8 with Down gives 12, which
                // is clamped to 9. The page then follows the new selection.
                for (int i = 0; i < count; i++) if (matches[i] == selected) at = i;
                at = Math.max(0, Math.min(count - 1, at + delta));
                select(matches[at]);
                page = at / pageSize();
            }
        }
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        // Scrolling down (negative delta) goes to the next page, and scrolling up goes to the
        // previous one. The result is clamped the same way as the > button.
        if (wheel != 0) page = Math.max(0, Math.min(Math.max(0, (count - 1) / pageSize()), page + (wheel < 0 ? 1 : -1)));
    }

    @Override
    public void func_73863_a(int mx, int my, float partial) {
        // Runs every frame, so favorite or ownership changes made elsewhere show up without
        // reopening the screen.
        refresh();
        Theme.backdrop(field_146294_l, field_146295_m, 0xBD05070D);
        Style.frame(x, y, w, h, 36F);
        Theme.title("Emotes", x + 16, y + 12, 1.2F);

        Theme.box(x + 10, y + 44, sidebar - 8, h - 54, 8, Theme.sidebar());
        Render.textCentered(Render.trim("§l" + Emotes.label(selected), sidebar - 28), x + sidebar / 2F + 6, y + 54, 0xFFF4F6FB);
        // A duration of 0 is shown as a loop rather than a length.
        String duration = EmoteAnimation.DURATION[selected] == 0F
            ? Lang.tr("Schleife", "Loop") : String.format(Locale.ROOT, "%.1f s", EmoteAnimation.DURATION[selected]);
        Render.textCentered(duration, x + sidebar / 2F + 6, y + 69, 0xFFB3BFD1);
        if (field_146297_k.field_71439_g != null) {
            // Passes the seconds since selectedAt, so selecting an emote or pressing Space
            // restarts the preview from 0.
            float time = EmotePreview.time(selected, (System.nanoTime() - selectedAt) / 1.0E9F, Accessibility.REDUCE_MOTION.on());
            drawPreview(time);
        }

        search.func_146194_f();
        if (search.func_146179_b().isEmpty() && !search.func_146206_l())
            Render.text(Lang.tr("Emotes suchen …", "Search emotes …"), gridX + 6, y + 52, 0xFFB3BFD1, false);
        String[] filters = {
            Lang.tr("Nutzbar", "Available"), Lang.tr("Favoriten", "Favorites"), Lang.tr("Alle Emotes", "All emotes")
        };
        // Button labels follow the selection each frame. List indices 1 to 3 are the play,
        // favorite and filter buttons.
        field_146292_n.get(1).field_146126_j = Emotes.available(selected) ? Lang.tr("Abspielen", "Play") : Lang.tr("Im Shop ansehen", "View in shop");
        field_146292_n.get(2).field_146126_j = Emotes.favorite(selected)
            ? Lang.tr("Favorit entfernen", "Unfavorite") : Lang.tr("Als Favorit", "Favorite");
        field_146292_n.get(3).field_146126_j = filters[filter] + " ▼";
        // Indices 5 and 6 are the < and > buttons. They are enabled only when a previous page or a
        // further match exists.
        field_146292_n.get(5).field_146124_l = page > 0;
        field_146292_n.get(6).field_146124_l = (page + 1) * pageSize() < count;

        int end = Math.min(count, (page + 1) * pageSize());
        for (int at = page * pageSize(); at < end; at++) {
            int i = matches[at];
            int offset = at - page * pageSize();
            // Tile position from its slot on the page. The cell stride is cellW+6 across and 50
            // down, and a tile is 44 tall.
            float cx = gridX + offset % columns * (cellW + 6);
            float cy = gridY + offset / columns * 50;
            boolean hover = mx >= cx && mx < cx + cellW && my >= cy && my < cy + 44;
            if (i == selected) Render.outline(cx, cy, cellW, 44, 7, Theme.accent());
            Style.card(cx, cy, cellW, 44, hover ? 0.65F : 0F);
            Render.text(Render.trim(Emotes.label(i), (int) cellW - 18), cx + 9, cy + 9, 0xFFF4F6FB, false);
            if (Emotes.favorite(i)) VectorIcons.draw("star", cx + cellW - 15, cy + 8, 8, Style.accText());
            // The subtitle is "Shop" for unavailable emotes. Available ones show the "Free · New"
            // text for ids 15 and up and "In your collection" below that.
            Render.text(Render.trim(!Emotes.available(i) ? "Shop" : i >= 15
                ? Lang.tr("Kostenlos · Neu", "Free · New") : Lang.tr("In deiner Sammlung", "In your collection"), (int) cellW - 18),
                cx + 9, cy + 26, Emotes.available(i) ? 0xFFB4BCCB : 0xFFB3BFD1, false);
        }
        if (count == 0) Render.text(Lang.tr("Keine passenden Emotes.", "No matching emotes."), gridX, gridY + 12, 0xFFB3BFD1, false);
        // Page count is rounded up. For example, 29 matches at 28 per page gives 2 pages, and 0
        // matches still shows "1 / 1".
        Render.textCentered((page + 1) + " / " + Math.max(1, (count + pageSize() - 1) / pageSize()),
            gridX + gridW / 2F, y + h - 28, 0xFFB3BFD1);
        // The key hint row is drawn only when the window is at least 330 tall, so it cannot
        // overlap the paging controls.
        if (h >= 330) Render.text(Render.trim(Lang.tr("Pfeile: wählen · Enter: abspielen · F: Favorit · Leertaste: Vorschau neu",
            "Arrows: select · Enter: play · F: favorite · Space: replay preview"), (int) gridW), gridX, y + h - 49, 0xFFB3BFD1, false);
        super.func_73863_a(mx, my, partial);
    }

    private void drawPreview(float time) {
        // Saves the caller's depth test, scissor state and box, render-manager flags, view angle
        // and lightmap coordinates. The finally block restores every one of them.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean boxes = field_146297_k.func_175598_ae().func_178634_b();
        boolean shadow = field_146297_k.func_175598_ae().func_178627_a();
        float view = field_146297_k.func_175598_ae().field_78735_i;
        float lightX = OpenGlHelper.lastBrightnessX;
        float lightY = OpenGlHelper.lastBrightnessY;
        clip.clear();
        GL11.glGetInteger(GL11.GL_SCISSOR_BOX, clip);
        int factor = new ScaledResolution(field_146297_k).func_78325_e();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // GL scissor coordinates are in real pixels from the bottom-left, so GUI units are
        // multiplied by the scale factor and y is flipped against the display height. The clip
        // spans from y+88 down to y+h-78 in GUI units.
        GL11.glScissor((int) (x + 11) * factor, field_146297_k.field_71440_d - (int) (y + h - 78) * factor, (sidebar - 10) * factor, Math.max(1, h - 166) * factor);
        field_146297_k.func_175598_ae().func_178629_b(false);
        GlStateManager.func_179126_j();
        // Model scale is fitted to the smaller of the sidebar width and height budgets, with a
        // minimum of 12. For example, sidebar 240 and h 500 give min(92.88, 110.84) = 92.88.
        float size = Math.max(12F, Math.min((sidebar - 24) * 0.43F, (h - 174) * 0.34F));
        GlStateManager.func_179142_g();
        GlStateManager.func_179094_E();
        // Both resources are closed before the finally block runs, so the player state and preview
        // pose are undone before the GL state is restored.
        try (PreviewPlayerState ignored = new PreviewPlayerState(field_146297_k.field_71439_g);
             EmotePreview preview = EmotePreview.enter(selected, time)) {
            GlStateManager.func_179109_b(x + sidebar / 2 + 6, y + h - 81, 150F);
            // The negative x scale and the 180 degree z rotation mirror and upright the model for
            // GUI space. The 135 degree turn is undone after the lighting setup, so the light
            // keeps that orientation while the model is turned 20 degrees.
            GlStateManager.func_179152_a(-size, size, size);
            GlStateManager.func_179114_b(180F, 0F, 0F, 1F);
            GlStateManager.func_179114_b(135F, 0F, 1F, 0F);
            RenderHelper.func_74519_b();
            GlStateManager.func_179114_b(-135F, 0F, 1F, 0F);
            GlStateManager.func_179114_b(-8F, 1F, 0F, 0F);
            GlStateManager.func_179114_b(20F, 0F, 1F, 0F);
            field_146297_k.func_175598_ae().func_178631_a(180F);
            field_146297_k.func_175598_ae().func_178633_a(false);
            // Full lightmap brightness makes the preview look the same wherever the player stands.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240F, 240F);
            EmotePreview.renderSteve(field_146297_k.field_71439_g);
        } finally {
            GlStateManager.func_179121_F();
            RenderHelper.func_74518_a();
            GlStateManager.func_179101_C();
            GlStateManager.func_179138_g(OpenGlHelper.field_77476_b);
            GlStateManager.func_179090_x();
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179098_w();
            field_146297_k.func_175598_ae().func_178629_b(boxes);
            field_146297_k.func_175598_ae().func_178633_a(shadow);
            field_146297_k.func_175598_ae().func_178631_a(view);
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, lightX, lightY);
            GL11.glScissor(clip.get(0), clip.get(1), clip.get(2), clip.get(3));
            if (!scissor) GL11.glDisable(GL11.GL_SCISSOR_TEST);
            if (depth) GlStateManager.func_179126_j();
            else GlStateManager.func_179097_i();
        }
    }
}
