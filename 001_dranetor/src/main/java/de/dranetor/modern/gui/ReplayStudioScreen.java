/*
 * Edits a replay camera path and starts or cancels video export for the given ReplaySession,
 * handing every action to its ReplayStudio. method_25426 builds one of two layouts: only a cancel
 * button while exporting, otherwise a 3×3 grid of path, range and camera controls plus a paged
 * list of keyframes. The exportControls field records which layout was built. Tick and render both
 * compare it with the studio's live export state and rebuild on a mismatch, so the screen follows
 * exports that start or end outside its own buttons. Closing cancels a running export and opens
 * ReplayPlayerScreen for the same session.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.module.general.CameraPath;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.replay.ReplaySession;
import de.dranetor.modern.replay.ReplayStudio;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Camera-path and video studio menu. */
public final class ReplayStudioScreen extends class_437 {

    private final ReplaySession replay;
    private int x;
    private int w;
    private int page;
    private int rows;
    /**
     * Export state at the last rebuild, used to tell when the current layout no longer matches.
     */
    private boolean exportControls;

    public ReplayStudioScreen(ReplaySession replay) {
        super(class_2561.method_43470("Replay-Studio"));
        this.replay = replay;
    }

    private AscendButton button(int x, int y, int width, String text, Runnable run) {
        return method_37063(new AscendButton(x, y, width, 20, class_2561.method_43470(text),
                b -> run.run()));
    }

    @Override
    protected void method_25426() {
        w = Math.min(660, field_22789 - 24);
        x = (field_22789 - w) / 2;
        // Number of keyframe rows per page, at least one. A window 480 pixels tall gives (480 -
        // 210) / 24 = 11.
        rows = Math.max(1, (field_22790 - 210) / 24);

        ReplayStudio s = replay.studio;
        exportControls = s.exporting();
        if (s.exporting()) {
            button(x + 12, field_22790 - 36, w - 24, "Export abbrechen", s::cancel);
            return;
        }

        // Three equal columns with 4-pixel gaps. At w = 660, bw = 209 and the columns start at
        // x+12, x+225 and x+438.
        int bw = (w - 32) / 3;
        button(x + 12, 46, bw, "Kamerapunkt setzen", () -> { s.key(); method_41843(); });
        // The label shows whether the path was playing when the widgets were built.
        button(x + 16 + bw, 46, bw, s.pathPlaying() ? "Kamerafahrt aus" : "Kamerafahrt an", s::preview);
        button(x + 20 + 2 * bw, 46, bw, "Szene trainieren", s::train);
        button(x + 12, 72, bw, "Start hier", s::startHere);
        button(x + 16 + bw, 72, bw, "Ende hier", s::endHere);
        button(x + 20 + 2 * bw, 72, bw, "MP4 exportieren", () -> { s.export(); method_41843(); });
        button(x + 12, 98, bw, "Roll −5°", () -> s.roll(-5f));
        button(x + 16 + bw, 98, bw, "Roll +5°", () -> s.roll(5f));
        // Steps the field-of-view option up by 5 and wraps around: 105 becomes 110, and any value
        // at or above 110 goes back to 30.
        button(x + 20 + 2 * bw, 98, bw, "FOV +5°", () -> field_22787.field_1690.method_41808().method_41748(
                field_22787.field_1690.method_41808().method_41753() >= 110 ? 30
                        : field_22787.field_1690.method_41808().method_41753() + 5));

        CameraPath path = s.camera.path;
        // Ceiling division with a minimum of one page. For example, 25 keys at 11 rows give (25 +
        // 10) / 11 = 3 pages.
        int pages = Math.max(1, (path.size() + rows - 1) / rows);
        // Pulls the remembered page back into range after a deletion shrinks the list or a resize
        // changes rows.
        page = Math.clamp(page, 0, pages - 1);
        for (int i = 0; i < rows && page * rows + i < path.size(); i++) {
            int index = page * rows + i;
            // Each key is read by position: element 0 is the replay time, elements 1 to 5 feed the
            // player position and angles, and element 7 is the FOV.
            double[] k = path.keys.get(index);
            button(x + 12, 129 + i * 24, w - 92,
                    "Punkt " + (index + 1) + " · " + ReplaySession.format((long) k[0]) + " · FOV " + (int) k[7],
                    () -> {
                        // Jumping to a key seeks the replay to its time, calls replay.free(),
                        // moves the player to the stored position and angles, applies the stored
                        // FOV and marks the key as selected.
                        replay.seek((long) k[0]);
                        replay.free();
                        field_22787.field_1724.method_5808(k[1], k[2], k[3], (float) k[4], (float) k[5]);
                        field_22787.field_1690.method_41808().method_41748((int) k[7]);
                        path.selected = index;
                    });
            button(x + w - 76, 129 + i * 24, 64, "Löschen", () -> {
                // Rebuilds after removal so indices and the page count are recomputed. Each row's
                // captured index would otherwise point at a shifted key.
                s.remove(index); method_41843();
            });
        }
        // The arrow buttons are created, then disabled at either end of the list through their
        // active flag.
        button(x + 12, field_22790 - 36, 32, "←", () -> { page--; method_41843(); }).field_22763 = page > 0;
        button(x + 48, field_22790 - 36, 32, "→", () -> { page++; method_41843(); }).field_22763 = page < pages - 1;
        button(x + w - 112, field_22790 - 36, 100, "Zurück", this::method_25419);
        button(x + 88, field_22790 - 36, w - 212, "Video-Werkzeug", () -> AscendClient.get().videoTool().open());
    }

    @Override
    public void method_25393() {
        if (exportControls != replay.studio.exporting()) method_41843();
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // Checked here as well as in tick so a state change is caught before the outdated layout
        // is drawn.
        if (exportControls != replay.studio.exporting()) method_41843();
        if (replay.studio.exporting()) {
            // While the studio hides controls for capture, nothing is drawn, not even widgets.
            // Otherwise only a status strip and the cancel button appear.
            if (!replay.studio.hidingControlsForCapture()) {
                g.method_25294(x, 12, x + w, 43, MenuTheme.bg0);
                g.method_51433(field_22793, field_22793.method_27523(replay.studio.status(), w - 24),
                        x + 12, 24, MenuTheme.TEXT, false);
                super.method_25394(g, mx, my, delta);
            }
            return;
        }
        g.method_25294(x, 12, x + w, field_22790 - 12, MenuTheme.bg0);
        g.method_25294(x, 12, x + w, 14, MenuTheme.acc);
        g.method_51433(field_22793, "Replay-Studio · Kamerafahrt & Video", x + 12, 24, MenuTheme.TEXT, false);
        // One trimmed line summarising the export range from studio.from() to studio.to().
        g.method_51433(field_22793, field_22793.method_27523("Video: " + ReplaySession.format(replay.studio.from()) +
                " – " + ReplaySession.format(replay.studio.to()) + " · 30 FPS · aktuelle Größe · ohne Ton",
                w - 24), x + 12, field_22790 - 83, MenuTheme.DESC, false);
        g.method_51433(field_22793, field_22793.method_27523(replay.studio.status(), w - 24), x + 12,
                field_22790 - 59, MenuTheme.TEXT, false);

        super.method_25394(g, mx, my, delta);
    }

    @Override
    public void method_25419() {
        // Leaving stops a running export before switching to the player screen for this session.
        if (replay.studio.exporting()) replay.studio.cancel();
        field_22787.method_1507(new ReplayPlayerScreen(replay));
    }

    @Override
    public boolean method_25421() { return false; }
}
