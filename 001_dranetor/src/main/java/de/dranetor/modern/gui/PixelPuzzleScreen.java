/*
 * Runs a 3×3 sliding puzzle built from a seed and breaks seal 4 in the journal once the board is
 * solved. method_25426 lays out one Tile button per cell and a bottom button. Each Tile click asks
 * the shared SlidingPuzzle to move that cell and, on success, rebuilds via method_41843 so that
 * labels and enabled flags follow the new board. Besides the puzzle, the only state is the status
 * string, which replaces the title once it is set.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.ascy.AscyJournal;
import de.dranetor.modern.ascy.SlidingPuzzle;

import java.io.IOException;

import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class PixelPuzzleScreen extends class_437 {
    private final class_437 back;
    private final AscyJournal journal;
    private final SlidingPuzzle puzzle;
    private String status = "";

    public PixelPuzzleScreen(final class_437 back, final AscyJournal journal, final long seed) {
        super(class_2561.method_43470("Ein seltsames Schiebepuzzle"));
        this.back = back;
        this.journal = journal;
        this.puzzle = new SlidingPuzzle(seed);
    }

    public SlidingPuzzle puzzle() {
        return this.puzzle;
    }

    @Override
    protected void method_25426() {
        // Tile size is a third of the height left after an 80-pixel margin, clamped to 24..64.
        // Height 300 gives (300-80)/3 = 73, capped to 64, so width 400 centres the grid at
        // (400-192)/2 = 104.
        final int tile = Math.max(24, Math.min(64, (this.field_22790 - 80) / 3));
        final int left = (this.field_22789 - tile * 3) / 2;
        final int top = 40;
        for (int index = 0; index < 9; index++) {
            final int targetIndex = index;
            // Cells are row-major, so index 5 is column 2, row 1, at left+128 and top+64 for a
            // 64-pixel tile.
            Tile button = this.method_37063(new Tile(left + index % 3 * tile, top + index / 3 * tile, tile, targetIndex));
            // The gap (value 0) and every cell of a solved board are disabled, so no move is
            // possible after solving.
            button.field_22763 = !this.puzzle.solved() && this.puzzle.tile(index) > 0;
        }
        this.method_37063(new AscendButton(this.field_22789 / 2 - 70, this.field_22790 - 28, 140, 20,
                class_2561.method_43470(this.puzzle.solved() && !this.journal.seal(4) ? "Siegel speichern" : "Zurück"), button -> {
                    // Label and click both re-check solved and seal(4), so once the seal is broken
                    // this acts as a plain back button.
                    if (this.puzzle.solved() && !this.journal.seal(4)) {
                        try {
                            this.journal.breakSeal(4);
                            this.status = "Gelöst! Siegel 4 gebrochen.";
                        } catch (IOException error) {
                            this.status = "Siegel noch nicht gespeichert";
                        }
                        this.method_41843();
                    } else {
                        this.method_25419();
                    }
                }));
    }

    private final class Tile extends class_4185 {
        private final int index;

        Tile(final int x, final int y, final int size, final int index) {
            // The label number is read once here and stays current only because each successful
            // move rebuilds all tiles.
            super(x, y, size - 2, size - 2, class_2561.method_43470("Teil " + puzzle.tile(index)), button -> {
                if (puzzle.move(index)) {
                    if (puzzle.solved()) {
                        try {
                            // The seal is broken on the move that completes the board. An
                            // IOException only changes the status, which leaves the bottom button
                            // to retry.
                            journal.breakSeal(4);
                            status = "Gelöst! Siegel 4 gebrochen.";
                        } catch (IOException error) {
                            status = "Gelöst · Siegel noch nicht gespeichert";
                        }
                    }
                    method_41843();
                }
            }, field_40754);
            this.index = index;
        }

        @Override
        protected void method_75752(final class_332 context, final int mouseX, final int mouseY, final float delta) {
            final int value = puzzle.tile(this.index);
            context.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + this.method_25368(),
                    this.method_46427() + this.method_25364(), this.method_25370() ? MenuTheme.acc : MenuTheme.line);
            if (value > 0) {
                final int size = 21;
                // The sheet is read as 64×64 with 21-pixel cells three to a row. Value 5 reads
                // u=(4%3)*21=21, v=(4/3)*21=21, drawn inside a 1-pixel border.
                context.method_25302(class_10799.field_56883,
                        class_2960.method_60655("bwclient", "erfolge/icons/ascy_legend.png"), this.method_46426() + 1,
                        this.method_46427() + 1, (value - 1) % 3 * size, (value - 1) / 3 * size,
                        this.method_25368() - 2, this.method_25364() - 2, size, size, 64, 64);
            }
        }
    }

    @Override
    public void method_25394(final class_332 context, final int mouseX, final int mouseY, final float delta) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, MenuTheme.bg0);
        context.method_25300(this.field_22793,
                this.status.isEmpty() ? "Ein seltsames Schiebepuzzle" : this.status,
                this.field_22789 / 2, 18, MenuTheme.TEXT);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(this.back);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
