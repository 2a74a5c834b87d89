/*
 * Renders a static gallery of up to nine non-live AscyWidget instances on a 3×3 grid, each dressed
 * with one id from galleryIds in the slot named by gallerySlot. The caller sets fixed, gallerySlot
 * and galleryIds. Each frame, func_73863_a redresses every shown cell through dress, so a change
 * to the fields shows on the next draw. Escape closes the screen by opening a null screen.
 */
package de.dranetor.client.ascy;

import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;

import java.io.IOException;

import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/**
 * Test gallery for the Ascy cosmetics run of AscyKosmetikTest: up to nine display-only Ascys in a
 * 3×3 grid, each wearing one id of {@link #gallerySlot}. For the "emote" slot the ids are
 * expression numbers. In the secured mode ({@link #fixed}) every Ascy stands still in its rest
 * view, so each shot of a page looks the same.
 */
public final class AscyTestScreen extends GuiScreen {

    /** Secured mode: rest view, no motion. */
    public boolean fixed;
    /** Slot shown: hut, ring, mond, antenne, spur, skin or emote. */
    public String gallerySlot = "";
    /** The ids of the page, at most nine. */
    public String[] galleryIds = new String[0];

    /**
     * Nine widgets are built once and reused on every frame; ids past the ninth are never drawn.
     */
    private final AscyWidget[] cells = new AscyWidget[9];

    public AscyTestScreen() {
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new AscyWidget();
            // Display only: no state, achievements or reactions.
            cells[i].live = false;
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) this.field_146297_k.func_147108_a(null);
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(this.field_146294_l, this.field_146295_m, 0xff05070d);
        // A null id array counts as empty, so the title shows 0 and no cell is drawn.
        String[] ids = galleryIds == null ? new String[0] : galleryIds;
        Render.text("§7" + gallerySlot + " · " + ids.length, 8, 6, 0xffb3bfd1, false);
        // Three columns and rows share the screen below a 16 px title line.
        float cw = this.field_146294_l / 3f, ch = (this.field_146295_m - 16) / 3f;
        // Each Ascy takes 70% of the smaller cell side; e.g. a 480×256 screen gives cells of
        // 160×80, so size is 56.
        float size = Math.min(cw, ch) * 0.7f;
        for (int i = 0; i < Math.min(ids.length, cells.length); i++) {
            AscyWidget w = cells[i];
            dress(w, ids[i]);
            if (fixed) w.setView(AscyWidget.BASE_YAW, AscyWidget.BASE_PITCH);
            // Column is i % 3 and row is i / 3, so i = 4 lands in the middle cell; the centre is
            // raised 6 px to leave room for the id label.
            float cx = cw * (i % 3) + cw / 2f, cy = 16 + ch * (i / 3) + ch / 2f - 6;
            // The mouse is passed as the centre, so every Ascy looks straight ahead.
            w.draw(cx, cy, size, cx, cy, !fixed);
            // The label is centred horizontally under the Ascy, 2 px below half its size.
            Render.text("§f" + ids[i], cx - Render.width(ids[i]) / 2f, cy + size * 0.5f + 2, 0xffffffff, false);
        }
    }

    /** Puts one gallery id on the Ascy and clears every other cosmetic slot. */
    private void dress(AscyWidget w, String id) {
        // Every slot is reset first because the same widgets are reused each frame; without this
        // an id from an earlier slot or page would stay visible.
        AscyPose p = w.pose;
        p.rHut = p.rRing = p.rMond = p.rAntenne = p.rSkin = p.rSpur = "";
        // Stage 4 shows ring, both moons and antenna without the stage-5 gold ring.
        p.stage = 4;
        p.hunger = p.mood = 100f;
        w.forceExpr = -1;
        // An unknown or null slot leaves the Ascy bare; for emote, an id that is not a whole
        // number keeps forceExpr at -1.
        switch (gallerySlot == null ? "" : gallerySlot) {
            case "hut": p.rHut = id; break;
            case "ring": p.rRing = id; break;
            case "mond": p.rMond = id; break;
            case "antenne": p.rAntenne = id; break;
            case "spur": p.rSpur = id; break;
            case "skin": p.rSkin = id; break;
            case "emote":
                try { w.forceExpr = Integer.parseInt(id); } catch (NumberFormatException ignored) { }
                break;
            default: break;
        }
    }
}
