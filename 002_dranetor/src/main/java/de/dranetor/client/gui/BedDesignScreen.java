/*
 * Edits a bed design in a window with a 16×16 pixel grid for the selected face, a drag-to-rotate
 * preview, a colour palette with a hex field, and button rows for templates, faces, tools,
 * undo/redo, save slots and applying the design. Edits first push a copy of the current design
 * onto the undo stack through remember, then set repaint so the next frame rebuilds the preview
 * texture through BedDesignPreview. The exchange flag swaps in a second button set for codes and
 * PNG files and blocks grid and key input.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.BedDesign;
import de.dranetor.client.module.general.BedDesignPack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.lwjgl.Sys;
import org.lwjgl.input.Keyboard;

public final class BedDesignScreen extends GuiScreen {
    private static final String[] TEMPLATE_DE = {
        "Galaxie", "Ascy", "Kariert", "Lava", "Frost", "Gold"
    };
    private static final String[] TEMPLATE_EN = {
        "Galaxy", "Ascy", "Checked", "Lava", "Frost", "Gold"
    };
    private static final String[] FACE_DE = {
        "Kopf", "Fuß", "Kopfseite", "Fußseite", "Kopfende", "Fußende"
    };
    private static final String[] FACE_EN = {
        "Head", "Foot", "Head side", "Foot side", "Head end", "Foot end"
    };
    private static final int ERASER = 0x613740;
    private final GuiScreen parent;
    /**
     * undo holds independent copies, newest first, and remember caps it at 40 by dropping the
     * oldest; redo is filled only by undo steps and is emptied by every call to remember.
     */
    private final Deque<BedDesign> undo = new ArrayDeque<>();
    private final Deque<BedDesign> redo = new ArrayDeque<>();
    private BedDesign design = BedDesign.template(0);
    private DynamicTexture preview;
    private GuiTextField hex;
    private int x, y, w, h, gridX, gridY, cell, previewX, previewY, previewW, previewH;
    private int template, face, slot, tool, ink = 0xE984AC;
    /**
     * These fields serve two gestures: during a paint stroke they hold the last painted grid cell,
     * and during rotation lastX holds the last mouse x in pixels; -1 means no gesture is active.
     */
    private int lastX = -1, lastY = -1;
    private float angle = -37;
    private boolean repaint = true, rotating, exchange;
    private String status = "";

    public BedDesignScreen(GuiScreen parent) {
        this.parent = parent;
    }

    private static String tr(String de, String en) {
        return Lang.tr(de, en);
    }

    @Override
    public void func_73866_w_() {
        w = Math.min(548, field_146294_l - 14);
        h = Math.min(320, field_146295_m - 14);
        x = (field_146294_l - w) / 2;
        y = (field_146295_m - h) / 2;
        gridX = x + 16;
        gridY = y + 94;
        // Cell size is the largest that fits 16 cells both below the top rows and in the left
        // half, clamped to 3–11 pixels; for a 548×320 window, min(155/16 = 9, 250/16 = 15) gives
        // 9.
        cell = Math.max(3, Math.min(11, Math.min((h - 165) / 16, (w / 2 - 24) / 16)));
        previewX = x + w / 2;
        previewY = gridY;
        previewW = w / 2 - 13;
        previewH = Math.min(h - 167, previewW * 2 / 3 + 12);
        hex = new GuiTextField(0, field_146289_q, x + 115, y + h - 65, 68, 16);
        hex.func_146203_f(7);
        setInk(ink);
        Keyboard.enableRepeatEvents(true);
        buttons();
    }

    private void buttons() {
        // The list is rebuilt from scratch, so labels such as the template name, slot number and
        // tool highlight reflect the fields at the time of the call.
        field_146292_n.clear();
        add(0, x + w - 76, y + 8, 68, tr("Zurück", "Back"));
        // Exchange mode shows only Back and the five code/PNG buttons (ids 20–24), so no editor
        // button can fire while it is open.
        if (exchange) {
            int wide = (w - 30) / 2;
            add(20, x + 12, y + 52, wide, tr("Code kopieren", "Copy code"));
            add(21, x + 18 + wide, y + 52, wide, tr("Code einfügen", "Paste code"));
            add(22, x + 12, y + 82, wide, tr("PNG exportieren", "Export PNG"));
            add(23, x + 18 + wide, y + 82, wide, tr("PNG importieren", "Import PNG"));
            add(24, x + 12, y + 112, wide, tr("Importordner öffnen", "Open import folder"));
            return;
        }
        int top = y + 35;
        int wide = (w - 34) / 4;
        // The template index reads into the six-entry name arrays, so these need one entry per
        // BedDesign template.
        String preset = Lang.english() ? TEMPLATE_EN[template] : TEMPLATE_DE[template];
        add(1, x + 8, top, wide, preset + " >");
        add(2, x + 14 + wide, top, wide, design.manual
            ? tr("Manuelle Seiten", "Manual sides") : tr("Auto-Seiten", "Auto sides"));
        add(3, x + 20 + 2 * wide, top, wide, tr("Alle Betten", "All beds"));
        add(17, x + 26 + 3 * wide, top, wide, tr("Eigenes im Sim", "Own in sim"));

        int row = y + 60;
        int toolWide = (w - 40) / 8;
        String side = Lang.english() ? FACE_EN[face] : FACE_DE[face];
        add(4, x + 8, row, 2 * toolWide, side + " >");
        toolButton(5, x + 12 + 2 * toolWide, row, toolWide, tr("Stift", "Pen"), 0);
        toolButton(6, x + 16 + 3 * toolWide, row, toolWide, tr("Rad.", "Erase"), 1);
        toolButton(7, x + 20 + 4 * toolWide, row, toolWide, tr("Füllen", "Fill"), 2);
        toolButton(8, x + 24 + 5 * toolWide, row, toolWide, tr("Pipette", "Pick"), 3);
        add(9, x + 28 + 6 * toolWide, row, 2 * toolWide, tr("Spiegeln", "Mirror"));

        int bottom = y + h - 28;
        int wide6 = (w - 40) / 6;
        add(10, x + 8, bottom, wide6, "<");
        add(11, x + 12 + wide6, bottom, wide6, ">");
        add(12, x + 16 + 2 * wide6, bottom, wide6, tr("Platz ", "Slot ") + (slot + 1));
        add(13, x + 20 + 3 * wide6, bottom, wide6, tr("Laden", "Load"));
        add(14, x + 24 + 4 * wide6, bottom, wide6, tr("Speichern", "Save"));
        add(15, x + 28 + 5 * wide6, bottom, wide6, tr("Tauschen", "Trade"));
        // Undo and redo are greyed out while their stack is empty, which is why paths that change
        // the stacks call buttons() afterwards.
        for (GuiButton button : field_146292_n) {
            if (button.field_146127_k == 10) button.field_146124_l = !undo.isEmpty();
            if (button.field_146127_k == 11) button.field_146124_l = !redo.isEmpty();
        }
        if (BedDesignPack.active()) add(16, x + w - 82, y + h - 68, 70, "Vanilla");
    }

    private void add(int id, int x, int y, int width, String text) {
        field_146292_n.add(new RoundButton(id, x, y, width, 20, text));
    }

    private void toolButton(int id, int x, int y, int width, String label, int value) {
        add(id, x, y, width, tool == value ? "§a" + label : label);
    }

    private void remember() {
        undo.push(design.copy());
        if (undo.size() > 40) undo.removeLast();
        redo.clear();
    }

    private void restore(Deque<BedDesign> from, Deque<BedDesign> to) {
        if (from.isEmpty()) return;
        // The current design object moves to the other stack without being copied; this screen
        // stops editing it because the next line replaces design with the popped entry.
        to.push(design);
        design = from.pop();
        clampFace();
        repaint = true;
    }

    private void clampFace() {
        // Without manual sides only faces 0 and 1 are editable; face %= 2 maps face 3 (foot side)
        // to 1 (foot) and face 4 (head end) to 0 (head).
        if (!design.manual && face >= 2) face %= 2;
    }

    private void replace(BedDesign next) {
        // The outgoing design is saved first, so loads, imports and template changes can all be
        // undone.
        remember();
        design = next;
        clampFace();
        repaint = true;
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        status = "";
        try {
            switch (button.field_146127_k) {
                case 0 -> {
                    if (exchange) exchange = false;
                    else field_146297_k.func_147108_a(parent);
                }
                case 1 -> {
                    template = (template + 1) % BedDesign.TEMPLATES.length;
                    replace(BedDesign.template(template));
                }
                case 2 -> {
                    remember();
                    // Manual sides are toggled in place after remember has saved a copy; clampFace
                    // then fixes a face index that is no longer selectable.
                    design.editSides(!design.manual);
                    clampFace();
                    repaint = true;
                }
                case 3 -> {
                    BedDesign.select(design);
                    status = tr("Betten-Texturen geladen", "Bed textures loaded");
                }
                case 4 -> face = (face + 1) % (design.manual ? 6 : 2);
                case 5, 6, 7, 8 -> tool = button.field_146127_k - 5;
                case 9 -> {
                    remember();
                    design.mirror(face);
                    repaint = true;
                }
                case 10 -> restore(undo, redo);
                case 11 -> restore(redo, undo);
                case 12 -> slot = (slot + 1) % 10;
                case 13 -> {
                    BedDesign loaded = BedDesign.load(slot);
                    // A null result means an empty slot, and the design and undo history stay
                    // untouched.
                    if (loaded != null) replace(loaded);
                    status = loaded == null
                        ? tr("Platz ist leer", "Slot is empty")
                        : tr("Design geladen", "Design loaded");
                }
                case 14 -> {
                    design.save(slot);
                    status = tr("Design gespeichert", "Design saved");
                }
                case 15 -> exchange = true;
                case 16 -> {
                    BedDesign.select(null);
                    status = tr("Vanilla geladen", "Vanilla loaded");
                }
                case 17 -> {
                    BedDesign.select(design, true);
                    status = tr("Design fürs eigene Simulatorbett geladen",
                        "Design ready for your simulator bed");
                }
                case 20 -> {
                    GuiScreen.func_146275_d(design.code());
                    status = tr("Code kopiert", "Code copied");
                }
                case 21 -> {
                    // Clipboard text is trimmed before decoding; if decoding throws an IOException
                    // or RuntimeException, replace is not reached and the catch below reports the
                    // failure.
                    replace(BedDesign.decode(GuiScreen.func_146277_j().trim()));
                    status = tr("Design importiert", "Design imported");
                }
                case 22 -> design.sharePng();
                case 23 -> {
                    replace(BedDesign.importPng(BedDesign.importFile()));
                    status = tr("Design importiert", "Design imported");
                }
                case 24 -> {
                    File folder = BedDesign.importFile().getParentFile();
                    Files.createDirectories(folder.toPath());
                    // The folder is created first so there is something to open; when the URL
                    // cannot be opened, its absolute path is shown as the status instead.
                    if (!Sys.openURL(folder.toURI().toString())) status = folder.getAbsolutePath();
                }
                default -> {
                }
            }
        } catch (IOException | RuntimeException ignored) {
            status = tr("Aktion fehlgeschlagen", "Action failed");
        }
        buttons();
    }

    @Override
    protected void func_73869_a(char keyChar, int keyCode) {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            if (exchange) {
                exchange = false;
                buttons();
            } else {
                field_146297_k.func_147108_a(parent);
            }
            return;
        }
        if (exchange) return;
        // Ctrl+Z undoes and Ctrl+Y or Ctrl+Shift+Z redoes, but only while the hex field is
        // unfocused, so these keys stay free for editing text.
        if (func_146271_m() && (keyCode == Keyboard.KEY_Z || keyCode == Keyboard.KEY_Y)
            && !hex.func_146206_l()) {
            if (keyCode == Keyboard.KEY_Y || func_146272_n()) restore(redo, undo);
            else restore(undo, redo);
            buttons();
            return;
        }
        if (hex.func_146201_a(keyChar, keyCode)) {
            String value = hex.func_146179_b();
            // Ink changes only once the text is a full six-digit hex colour with an optional '#',
            // e.g. "#1A2B3C" gives 0x1A2B3C; partial input keeps the old ink.
            if (value.matches("#?[0-9A-Fa-f]{6}")) {
                ink = Integer.parseInt(value.replace("#", ""), 16);
            }
        }
    }

    private void setInk(int color) {
        ink = color;
        hex.func_146180_a(String.format(Locale.ROOT, "#%06X", ink));
    }

    private int[] palette() {
        // Accent colours are masked to their RGB part, matching the alpha-free values ink gets
        // from the hex field, so the swatch highlight can match them.
        return new int[]{
            Theme.accent() & 0xFFFFFF, Theme.accent2() & 0xFFFFFF, 0xFBF0E1,
            0x252634, 0xB64862, 0xE6A758, 0x51B48B, 0x607DCE
        };
    }

    private boolean inGrid(int mouseX, int mouseY) {
        return mouseX >= gridX && mouseX < gridX + cell * 16
            && mouseY >= gridY && mouseY < gridY + cell * 16;
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        // This is captured before super handles buttons: clicking Back in exchange mode clears
        // exchange inside super, and without this check the same click would fall through to the
        // palette and grid.
        boolean wasExchange = exchange;
        super.func_73864_a(mouseX, mouseY, button);
        if (field_146297_k.field_71462_r != this || exchange || wasExchange || button != 0)
            return;
        hex.func_146192_a(mouseX, mouseY, button);
        int swatchY = y + h - 63;
        // The swatch strip spans eight 12-pixel slots starting at x + 12; e.g. mouseX = x + 40
        // gives 28 / 12 = 2, the third colour.
        if (mouseX >= x + 12 && mouseX < x + 108 && mouseY >= swatchY && mouseY < swatchY + 12) {
            setInk(palette()[(mouseX - x - 12) / 12]);
        } else if (inGrid(mouseX, mouseY)) {
            int cellX = (mouseX - gridX) / cell;
            int cellY = (mouseY - gridY) / cell;
            // Pick only reads the cell colour into ink and adds no undo entry.
            if (tool == 3) {
                setInk(design.get(face, cellX, cellY));
                return;
            }
            // One undo entry covers the whole stroke, because the drag handler paints further
            // cells without calling remember.
            remember();
            // Fill leaves lastX and lastY at -1, so dragging after a fill paints nothing; pen and
            // eraser record the start cell for the drag.
            if (tool == 2) design.fill(face, cellX, cellY, ink);
            else {
                lastX = cellX;
                lastY = cellY;
                design.set(face, cellX, cellY, tool == 1 ? ERASER : ink);
            }
            repaint = true;
            buttons();
        } else if (mouseX >= previewX && mouseX < previewX + previewW
            && mouseY >= previewY && mouseY < previewY + previewH) {
            // A press in the preview starts rotation; lastX now holds a mouse x in pixels, and
            // because rotating is checked first, the drag handler does not paint.
            rotating = true;
            lastX = mouseX;
        }
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long elapsed) {
        if (exchange || button != 0) return;
        if (rotating) {
            // Each dragged pixel turns the bed 2 degrees, so 10 pixels to the right add 20; % 360
            // keeps the sign, so the angle stays between -360 and 360.
            angle = (angle + (mouseX - lastX) * 2) % 360;
            lastX = mouseX;
            repaint = true;
        } else if (lastX >= 0 && lastY >= 0 && inGrid(mouseX, mouseY)) {
            int cellX = (mouseX - gridX) / cell;
            int cellY = (mouseY - gridY) / cell;
            int dx = cellX - lastX;
            int dy = cellY - lastY;
            // The gap since the last cell is filled with one cell per step along the longer axis,
            // so fast drags leave no holes; step 0, the start cell, is already painted.
            int distance = Math.max(Math.abs(dx), Math.abs(dy));
            // Example: from (2,3) to (6,5), dx = 4, dy = 2 and distance 4, which paints (3,4),
            // (4,4), (5,5) and (6,5); Math.round rounds halves up.
            for (int step = 1; step <= distance; step++) {
                design.set(face, lastX + Math.round(dx * (float) step / distance),
                    lastY + Math.round(dy * (float) step / distance),
                    tool == 1 ? ERASER : ink);
            }
            lastX = cellX;
            lastY = cellY;
            repaint |= distance > 0;
        }
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int button) {
        super.func_146286_b(mouseX, mouseY, button);
        rotating = false;
        lastY = lastX = -1;
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        // The preview's texture is freed here, and repaint makes the next draw create a new one if
        // the screen is shown again.
        if (preview != null) preview.func_147631_c();
        preview = null;
        repaint = true;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, h, 12, 248);
        Theme.title(exchange ? tr("Design tauschen", "Trade designs") : tr("Bett-Designer", "Bed Designer"),
            x + 12, y + 12, 1.2f);
        if (exchange) {
            Render.text(tr("PNG für den Import als import.png ablegen (96 × 16).", "For PNG import, use import.png (96 × 16)."), x + 12, y + 143, 0xFFB3BFD1, false);
        } else {
            drawEditor();
        }
        String help = !status.isEmpty() ? status
            : exchange ? tr("Codes und PNGs lassen sich direkt weitergeben.",
            "Share designs as a code or PNG.")
            : BedDesignPack.ownOnly()
            ? tr("Aktiv: eigenes Bett im Simulator", "Active: your own bed in the simulator")
            : BedDesignPack.active() ? tr("Aktiv: alle Vanilla-Betten", "Active: all vanilla beds")
            : tr("Eigene Betten sind nur im Simulator eindeutig zugeordnet.",
            "Only the simulator identifies your own bed.");
        Render.text(Render.trim(help, w - 24), x + 12, y + h - (exchange ? 18 : 43),
            0xFFB3BFD1, false);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    private void drawEditor() {
        int side = 16 * cell;
        Theme.box(gridX - 3, gridY - 3, side + 6, side + 6, 4,
            Theme.line());
        for (int cellY = 0; cellY < 16; cellY++) {
            for (int cellX = 0; cellX < 16; cellX++) {
                // Each cell is drawn one pixel smaller than its pitch, leaving one-pixel gaps that
                // show the box behind as grid lines.
                Render.rect(gridX + cellX * cell, gridY + cellY * cell, cell - 1, cell - 1,
                    0xFF000000 | design.get(face, cellX, cellY));
            }
        }
        Theme.box(previewX, previewY - 3, previewW, previewH, 6,
            Theme.field());
        // Re-rendering happens only when an edit, undo or rotation has set repaint, and the old
        // texture is freed before it is replaced.
        if (repaint) {
            if (preview != null) preview.func_147631_c();
            preview = new DynamicTexture(BedDesignPreview.render(design, angle));
            repaint = false;
        }
        int drawH = Math.max(1, previewH - 15);
        // This keeps the 3:2 shape of the 240×160 image; e.g. previewH = 153 and previewW = 261
        // give drawH = 138 and drawW = min(257, 207) = 207.
        int drawW = Math.min(previewW - 4, drawH * 3 / 2);
        GlStateManager.func_179147_l();
        GlStateManager.func_179131_c(1, 1, 1, 1);
        GlStateManager.func_179144_i(preview.func_110552_b());
        // The texture size passed equals the draw size, so the whole preview image is scaled into
        // drawW×drawH.
        Gui.func_146110_a(previewX + (previewW - drawW) / 2,
            previewY, 0, 0, drawW, drawH, drawW, drawH);
        Render.text(tr("Ziehen zum Drehen", "Drag to rotate"), previewX + 7, previewY + previewH - 15, 0xFFB3BFD1, false);

        int[] colors = palette();
        for (int i = 0; i < colors.length; i++) {
            int sampleX = x + 12 + i * 12;
            int sampleY = y + h - 63;
            Render.rect(sampleX, sampleY, 11, 11, 0xFF000000 | colors[i]);
            if (colors[i] == ink) Render.rect(sampleX, sampleY + 11, 11, 2, 0xFFF4F6FB);
        }
        hex.func_146194_f();
    }
}
