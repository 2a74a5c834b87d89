/*
 * Runs an editor that stacks PNG clothing layers over a base skin, previews the result and exports
 * it. func_73866_w_ loads the base skin on first use and rebuilds every button from the current
 * state. func_146284_a changes the model, selection, page or view by button id, sets dirty and
 * rebuilds. func_73863_a recomposes the preview texture only while dirty is set. func_146281_b
 * frees that texture and the model, which the deferred file-import callback checks for before
 * touching anything.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

/**
 * Button ids: 0 goes back, 1 to 9 form the left column, 20 to 23 act on the selected layer, 24 and
 * 25 page the layer list, and 100 plus i selects layer i.
 */
public final class SkinLayersScreen extends GuiScreen {
    private final GuiScreen parent;
    private SkinLayers model;
    private DynamicTexture texture;
    private ResourceLocation location;
    private int x, y, w, h;
    private int selected, color, focus, view, layerPage, layerRows;
    private boolean dirty = true, slim;
    private String status = "";
    /**
     * Palette stepped by the colour button, used both for new garments and for the swatch drawn
     * next to the status text.
     */
    private final int[] colors = {-14247494, -10653508, -4236955, -6444619, -11121035, -11830175};

    public SkinLayersScreen(GuiScreen parent) { this.parent = parent; }

    @Override
    public void func_73866_w_() {
        // The model is built only once, so rebuilding the layout after every action keeps the
        // layers; if the built-in skin cannot be read, it starts from a blank 64×64 image.
        if (model == null) try (InputStream in = field_146297_k.func_110442_L().func_110536_a(new ResourceLocation("textures/entity/steve.png")).func_110527_b()) {
            model = new SkinLayers(ImageIO.read(in));
        } catch (Exception ex) { model = new SkinLayers(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)); }
        // The window is capped at 780×420 with a 12-pixel margin on each side; a 640×360 screen
        // gives w=616, h=336, x=12, y=12.
        w = Math.min(780, field_146294_l - 24); h = Math.min(420, field_146295_m - 24); x = (field_146294_l - w) / 2; y = (field_146295_m - h) / 2;
        field_146292_n.clear();
        int bx = x + 12, bw = Math.min(210, w / 3), cy = y + 49;
        String[] labels = {Lang.tr("Basis-Skin importieren","Import base skin"), Lang.tr("PNG-Ebene hinzufügen","Add PNG layer"), Lang.tr("Jacke hinzufügen","Add jacket"), Lang.tr("Hose hinzufügen","Add trousers"), Lang.tr("Mütze hinzufügen","Add cap"), Lang.tr("Farbe: ","Colour: ") + (color + 1), slim ? "Slim / Alex" : "Classic / Steve", Lang.tr("Ansicht: ","View: ") + (view == 0 ? Lang.tr("Vorne","Front") : view == 1 ? Lang.tr("Hinten","Back") : "PNG"), Lang.tr("Skin-PNG exportieren","Export skin PNG")};
        for (int i = 0; i < labels.length; i++) field_146292_n.add(new RoundButton(i + 1, bx, cy + i * 24, bw, 20, labels[i]));
        // With h=336, (336-180)/24 gives 6 rows; with 8 layers the page is clamped to at most
        // (8-1)/6 = 1, so removing layers never leaves an empty page.
        int lx = x + w - 226; layerRows = Math.max(1, (h - 180) / 24); layerPage = Math.min(layerPage, Math.max(0, (model.layers.size() - 1) / layerRows));
        // The marker shows the selected layer and the tick or dash shows its visibility, so labels
        // only update because every action rebuilds the buttons.
        for (int row = 0; row < layerRows && layerPage * layerRows + row < model.layers.size(); row++) { int i = layerPage * layerRows + row; field_146292_n.add(new RoundButton(100 + i, lx, y + 49 + row * 24, 214, 20, (selected == i ? "› " : "") + (model.layers.get(i).visible ? "✓ " : "— ") + model.layers.get(i).name)); }
        // Paging buttons exist only when the layers do not fit on one page.
        if (model.layers.size() > layerRows) {
            field_146292_n.add(new RoundButton(24, lx, y + h - 132, 104, 20, Lang.tr("‹ Ebenen","‹ Layers")));
            field_146292_n.add(new RoundButton(25, lx + 110, y + h - 132, 104, 20, Lang.tr("Ebenen ›","Layers ›")));
        }
        String[] actions = {Lang.tr("An / Aus","Show / Hide"), Lang.tr("Nach oben","Move up"), Lang.tr("Nach unten","Move down"), Lang.tr("Entfernen","Remove")};
        // Lays the four layer actions out in two columns of two rows.
        for (int i = 0; i < actions.length; i++) field_146292_n.add(new RoundButton(20 + i, lx + (i % 2) * 110, y + h - 106 + (i / 2) * 24, 104, 20, actions[i]));
        field_146292_n.add(new RoundButton(0, x + 12, y + h - 30, w - 24, 20, Lang.tr("Zurück","Back")));
    }

    private void importPng(boolean base) {
        // The dialog completes later and off this call; a cancelled or failed pick leaves file
        // null and does nothing.
        TitleFileDialog.open("", base ? Lang.tr("64×64-Skin wählen", "Choose 64×64 skin") : Lang.tr("64×64-Kleidungsebene wählen", "Choose 64×64 clothing layer"), (dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".png")).whenComplete((file, error) -> {
            if (file == null) return;
            field_146297_k.func_152344_a(() -> {
                // The screen may have been closed while the dialog was open, and func_146281_b
                // nulls model then, so work stops unless this screen is still current.
                if (field_146297_k.field_71462_r != this) return;
                try {
                    BufferedImage png = ImageEdits.read(file, 64, 64, 4096L);
                    // A new layer becomes the selected one, while a base import keeps the current
                    // selection.
                    if (base) model.setBase(png); else { model.add(file.getName(), png); selected = model.layers.size() - 1; }
                    // Runs func_73866_w_ again so the new layer gets its button and the status
                    // shows.
                    png.flush(); dirty = true; status = Lang.tr("PNG übernommen.","PNG applied."); func_73866_w_();
                } catch (IOException | IllegalArgumentException failure) { status = Lang.tr("Bitte ein 64×64-PNG wählen (max. acht Ebenen).","Choose a 64×64 PNG (up to eight layers)."); }
            });
        });
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        try {
            // Returns at once, so dirty is not set and the layout is not rebuilt for the closing
            // screen.
            if (button.field_146127_k == 0) { field_146297_k.func_147108_a(parent); return; }
            if (button.field_146127_k == 1 || button.field_146127_k == 2) { importPng(button.field_146127_k == 1); return; }
            // Ids 3, 4 and 5 map to garment kinds 0, 1 and 2, built in the current palette colour
            // and body shape, and the new layer is selected.
            if (button.field_146127_k >= 3 && button.field_146127_k <= 5) { String[] names = {Lang.tr("Jacke","Jacket"), Lang.tr("Hose","Trousers"), Lang.tr("Mütze","Cap")}; BufferedImage png = SkinLayers.garment(button.field_146127_k - 3, colors[color], slim); model.add(names[button.field_146127_k - 3], png); png.flush(); selected = model.layers.size() - 1; }
            if (button.field_146127_k == 6) color = (color + 1) % colors.length; if (button.field_146127_k == 7) slim = !slim; if (button.field_146127_k == 8) view = (view + 1) % 3;
            // The composed image is flushed in the finally block even when saving throws.
            if (button.field_146127_k == 9) { BufferedImage png = model.compose(); try { File saved = ImageEdits.saveNew(png, new File(field_146297_k.field_71412_D, "screenshots/skins"), "Ascend-Skin"); status = Lang.tr("Skin exportiert: ","Skin exported: ") + saved.getName(); } finally { png.flush(); } }
            if (button.field_146127_k >= 100) selected = button.field_146127_k - 100;
            if (button.field_146127_k == 24) layerPage = Math.max(0, layerPage - 1); if (button.field_146127_k == 25) layerPage++;
            // Selection is clamped first because removals can leave it past the end. For "move up"
            // with selected 2, Collections.swap receives 2 and then --selected gives 1, so the
            // layer and the selection move together. After a removal the selection moves to the
            // layer before it.
            if (!model.layers.isEmpty()) { selected = Math.min(selected, model.layers.size() - 1); if (button.field_146127_k == 20) model.layers.get(selected).visible = !model.layers.get(selected).visible; if (button.field_146127_k == 21 && selected > 0) Collections.swap(model.layers, selected, --selected); if (button.field_146127_k == 22 && selected + 1 < model.layers.size()) Collections.swap(model.layers, selected, ++selected); if (button.field_146127_k == 23) { model.layers.remove(selected).image.flush(); selected = Math.max(0, selected - 1); } }
            // After adding or moving, the page jumps to the one holding the selection: selected 7
            // with 6 rows gives page 1.
            dirty = true; if (button.field_146127_k >= 3 && button.field_146127_k <= 5 || button.field_146127_k == 21 || button.field_146127_k == 22) layerPage = selected / Math.max(1, layerRows);
        } catch (IOException | IllegalArgumentException failure) { status = Lang.tr("Aktion fehlgeschlagen. Maximal acht Ebenen.","Action failed. Up to eight layers."); }
        func_73866_w_();
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, -1442511091);
        Theme.window(x, y, w, h, 12, 245);
        Theme.title(Lang.tr("Skin-Kleidung","Skin clothing"), x + 12, y + 12, 1.3f);
        Render.text(Lang.tr("Eigene PNG-Bildebenen · Vorschau und Export","Your PNG layers · preview and export"), x + 12, y + 32, -4997167, false);
        // Composing and uploading happen only after a change; the old texture is deleted first so
        // each rebuild replaces its one registered texture.
        if (dirty) {
            if (location != null) field_146297_k.func_110434_K().func_147645_c(location);
            // View 2 shows the flat 64×64 skin, while views 0 and 1 render the front or back
            // mannequin.
            BufferedImage skin = model.compose(); BufferedImage preview = view == 2 ? ImageEdits.copy(skin) : SkinLayers.mannequin(skin, view == 1, slim);
            texture = new DynamicTexture(preview); location = field_146297_k.func_110434_K().func_110578_a("ascend-skin-layers", texture); preview.flush(); skin.flush(); dirty = false;
        }
        // The preview sits between the left column and the layer list; the mannequin is 3/4 as
        // wide as it is tall to match its 48×64 source. With w=616 and x=12, left=251,
        // available=139, size=139, pw=104.
        int left = x + Math.min(210, w / 3) + 34, available = x + w - 238 - left, size = Math.max(24, Math.min(available, h - 108)), pw = view == 2 ? size : size * 3 / 4, ph = size;
        // Nothing is drawn when the gap between the columns is 16 pixels or less.
        if (available > 16) { field_146297_k.func_110434_K().func_110577_a(location); GlStateManager.func_179131_c(1f,1f,1f,1f); Gui.func_152125_a(left + (available - pw) / 2, y + 60, 0, 0, view == 2 ? 64 : 48, 64, pw, ph, view == 2 ? 64 : 48, 64); }
        Render.rect(x + 12, y + h - 49, 8, 8, colors[color]); Render.text(field_146289_q.func_78269_a(status, w - 42), x + 26, y + h - 49, -4997167, false);
        // Underlines the keyboard-focused button one pixel below its 20-pixel height; the modulo
        // keeps focus in range after the button count shrinks.
        super.func_73863_a(mx, my, pt); GuiButton selectedButton = field_146292_n.get(focus % field_146292_n.size()); Render.rect(selectedButton.field_146128_h, selectedButton.field_146129_i + 19, selectedButton.field_146120_f, 1, Theme.accent());
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == 1) { field_146297_k.func_147108_a(parent); return; }
        // Adding size-1 modulo size steps focus back by one, so func_146272_n reverses the
        // direction.
        if (key == 15) { focus = (focus + (func_146272_n() ? field_146292_n.size() - 1 : 1)) % field_146292_n.size(); return; }
        // Activation goes through func_146284_a, so keyboard and mouse share one path.
        if (key == 28 || key == 57) { func_146284_a(field_146292_n.get(focus % field_146292_n.size())); return; }
        super.func_73869_a(c, key);
    }

    @Override
    public void func_146281_b() { if (location != null) field_146297_k.func_110434_K().func_147645_c(location); location = null; texture = null; if (model != null) model.close(); model = null; }

    @Override
    public boolean func_73868_f() { return false; }
}
