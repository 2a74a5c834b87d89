/*
 * A HUD element whose size and drawing come from suppliers read on every call, so nothing is
 * cached between frames. `width`, `height` and `render` all go through `lines(preview)`, so layout
 * and drawing see the same list. The box flag adds padding to the measured size and draws a panel
 * with an accent bar, so toggling it changes the size on the next frame. The preview flag only
 * picks which line supplier is used.
 */
package de.dranetor.client.core;

import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * HUD-Element aus Textzeilen: die Module liefern Zeilen, Vorschau, Sichtbarkeit, Textfarbe,
 * Schatten und Kasten als Supplier, die bei jedem Zeichnen neu gelesen werden.
 */
public final class TextHud extends HudElement {
    /** Zeilenabstand; die Schrift ist 9 px hoch. */
    private static final int LINE = 10;
    /** Innenabstand im Kasten: links neben dem Akzentstrich, rechts, oben und unten. */
    private static final int LEFT = 8, RIGHT = 6, TOP = 3, BOTTOM = 2;

    private final Supplier<List<String>> lines, preview;
    private final BooleanSupplier show, shadow, box;
    private final IntSupplier color;

    public TextHud(String id, String name, float fx, float fy, Supplier<List<String>> lines,
            Supplier<List<String>> preview, BooleanSupplier show, IntSupplier color,
            BooleanSupplier shadow, BooleanSupplier box) {
        // Width and height are given as 0 because the overrides below compute the real size from
        // the current lines.
        super(id, name, fx, fy, 0, 0);
        this.lines = lines;
        this.preview = preview;
        this.show = show;
        this.color = color;
        this.shadow = shadow;
        this.box = box;
    }

    /** Die echten Zeilen oder die Vorschau; null zählt als leer. */
    public List<String> lines(boolean preview) {
        List<String> l = (preview ? this.preview : lines).get();
        // Mapping null to an empty list lets every caller iterate without a null check.
        return l == null ? Collections.<String>emptyList() : l;
    }

    /** Gezeichnet wird nur, solange das Modul es will und es etwas zu zeigen gibt. */
    @Override
    public boolean shouldRender() {
        // Tests the real lines, not the preview, so a module that currently has nothing to say
        // hides the element.
        return show.getAsBoolean() && !lines(false).isEmpty();
    }

    /** Im HUD-Editor verschiebbar, solange das Modul die Anzeige will. */
    @Override
    public boolean isEditable() {
        return show.getAsBoolean();
    }

    @Override
    public boolean hasBackground() {
        return box.getAsBoolean();
    }

    @Override
    public int width(boolean preview) {
        int w = 0;
        // The widest line sets the width; an empty list gives 0, or just the padding when boxed.
        for (String line : lines(preview)) w = Math.max(w, Render.width(line));
        return box.getAsBoolean() ? w + LEFT + RIGHT : w;
    }

    @Override
    public int height(boolean preview) {
        // The last line needs only the 9 px of the font, not the full line spacing.
        int h = Math.max(1, lines(preview).size()) * LINE - 1;
        // Example: 3 lines give 3 × 10 − 1 = 29 px, or 34 with the box; no lines still measure as
        // one line, 9 px.
        return box.getAsBoolean() ? h + TOP + BOTTOM : h;
    }

    @Override
    public void render(float x, float y, boolean preview) {
        List<String> l = lines(preview);
        if (l.isEmpty()) return;
        boolean boxed = box.getAsBoolean();
        if (boxed) {
            int w = width(preview), h = height(preview);
            // Panel and accent bar take the same `w` and `h` that `width` and `height` report, so
            // the box matches the layout size.
            panel(x, y, w, h, Theme.r(4), bg(0xAA));
            Render.accentBar(x, y, w, h, Theme.r(4), Theme.accent(), Theme.accent2());
        }
        // Boxed text starts inside the left and top padding, leaving room for the accent bar.
        float tx = boxed ? x + LEFT : x, ty = boxed ? y + TOP : y;
        // Colour and shadow are read once per frame, so all lines of one frame share them.
        int c = color.getAsInt();
        boolean s = shadow.getAsBoolean();
        for (String line : l) {
            Render.text(line, tx, ty, c, s);
            ty += LINE;
        }
    }
}
