/*
 * Computes centered main-menu boxes for a theme: eight navigation buttons laid out in a grid, with
 * one row of quick toggles beneath them.
 */
package de.dranetor.modern.core;

import java.util.ArrayList;
import java.util.List;

/** Hauptmenü-Geometrie je Theme. */
public final class ThemeHomePlan {
    public record Box(int x,int y,int width,int height) {}
    public final List<Box> navigation;
    public final List<Box> quick;
    public final int left, width;

    public ThemeHomePlan(String theme, int screenWidth, int screenHeight) {
        width = Math.min(700, Math.max(240, screenWidth - 24));
        left = (screenWidth - width) / 2;
        // Layouts narrower than 560 px always use two columns; otherwise the theme picks one, two
        // or three.
        boolean compact = width < 560; int cols = compact ? 2 : switch (theme) { case "Arena", "Neon", "Gold", "Galaxie" -> 3; case "Düster", "Matrix", "Kaffee" -> 1; default -> 2; };
        // Rows is the ceiling of 8/cols, and the screen height minus 133 px is shared among them,
        // clamped to 18..28. For example, 1000x400 with Neon gives width 700, three columns, three
        // rows, height 28 and button width 222.
        int rows = (8 + cols - 1) / cols; int h = Math.max(18, Math.min(28, (screenHeight - 133) / rows - 4));
        int gap = 4, bw = (width - 24 - gap * (cols - 1)) / cols; List<Box> nav = new ArrayList<>();
        for (int i = 0; i < 8; i++) nav.add(new Box(left + 12 + (i % cols) * (bw + gap), 72 + (i / cols) * (h + gap), bw, h));
        // Quick toggles start 5 px below the last navigation row, in two columns when compact and
        // four otherwise.
        navigation = List.copyOf(nav); int y = 72 + rows * (h + gap) + 5; int qcols = compact ? 2 : 4; List<Box> toggles = new ArrayList<>();
        int qw = (width - 24 - gap * (qcols - 1)) / qcols; for (int i = 0; i < qcols; i++) toggles.add(new Box(left + 12 + i * (qw + gap), y, qw, 18)); quick = List.copyOf(toggles);
    }
}
