/*
 * Lists resource-pack updates found by PackUpdates and installs one on click, five rows per page.
 * Check and each row click start a daemon worker thread, and the worker's result is applied back
 * through func_152344_a on the client. The busy flag used by both paths stops a second job from
 * starting while one runs. Every state change ends with a call to func_73866_w_, which rebuilds
 * the buttons from updates, page and busy, so it has to run after any of those fields change.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.module.TexturePacks;
import de.dranetor.client.module.general.PackUpdates;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

public final class PackUpdatesScreen extends GuiScreen {
    private final GuiScreen parent;
    /**
     * Starts empty so the row loop and paging work before any check; each change assigns a new
     * list rather than editing this one.
     */
    private List<PackUpdates.Update> updates = Collections.emptyList();
    private boolean busy;
    private String status = "";
    /**
     * Zero-based page of five rows; it is reset to 0 whenever the list is replaced.
     */
    private int page;

    public PackUpdatesScreen(GuiScreen parent) { this.parent = parent; }

    private static String tr(String german, String en) { return Lang.tr(german, en); }

    @Override public void func_73866_w_() {
        // The panel is at most 420 wide with 10 px side margins, 236 tall and centred;
        // func_73863_a repeats the same math so the buttons line up with the drawn window.
        int w = Math.min(420, this.field_146294_l - 20), x = (this.field_146294_l - w) / 2, y = (this.field_146295_m - 236) / 2;
        this.field_146292_n.clear();
        // Rows get ids 10 to 14, which func_146284_a maps back to an index as page*5 + id - 10;
        // for 12 updates on page 2, only ids 10 and 11 appear.
        for (int i = 0; i < 5; i++) {
            int at = this.page * 5 + i;
            if (at >= this.updates.size()) break;
            PackUpdates.Update u = this.updates.get(at);
            String label = u.path.getFileName() + " → " + u.version;
            // The label is cut to the row width minus padding so long file names stay inside the
            // button.
            this.field_146292_n.add(new RoundButton(10 + i, x + 14, y + 57 + i * 26, w - 28, 22,
                    this.field_146297_k.field_71466_p.func_78269_a(label, w - 46)));
        }
        // The three bottom buttons share w - 38: a 14 px margin on each side and two 5 px gaps.
        this.field_146292_n.add(new RoundButton(1, x + 14, y + 196, (w - 38) / 3, 20, tr("Prüfen", "Check")));
        this.field_146292_n.add(new RoundButton(2, x + 19 + (w - 38) / 3, y + 196, (w - 38) / 3, 20, tr("Weiter", "Next")));
        this.field_146292_n.add(new RoundButton(0, x + 24 + 2 * ((w - 38) / 3), y + 196, (w - 38) / 3, 20, tr("Zurück", "Back")));
        // While busy, only Back (id 0) stays enabled.
        for (GuiButton b : this.field_146292_n) b.field_146124_l = !this.busy || b.field_146127_k == 0;
    }

    private void scan() {
        if (this.busy) return;
        // Rebuilding right away disables the buttons before the thread starts.
        this.busy = true; this.status = tr("Suche passende Modrinth-Updates …", "Checking matching Modrinth updates …"); this.func_73866_w_();
        Thread t = new Thread(() -> {
            try {
                // Scans the client's resource-pack folder off the client thread.
                List<PackUpdates.Update> found = PackUpdates.scan(this.field_146297_k.func_110438_M().func_110612_e().toPath());
                // Results are applied through func_152344_a so the fields and buttons change on
                // the client, not on the worker.
                this.field_146297_k.func_152344_a(() -> {
                    this.updates = found; this.page = 0; this.busy = false;
                    this.status = found.isEmpty() ? tr("Keine passenden Updates gefunden.", "No matching updates found.") : tr("Klick: Update installieren; alte Datei sichern.", "Click: install update and preserve the old file.");
                    this.func_73866_w_();
                });
            } catch (Exception e) { this.done(tr("Prüfung fehlgeschlagen.", "Update check failed."), e); }
        }, "Ascend-Pack-Check");
        // Daemon, so a slow check does not keep the JVM from exiting.
        t.setDaemon(true); t.start();
    }

    /**
     * Shared failure path for both workers: it logs the exception and clears busy on the client so
     * the buttons come back.
     */
    private void done(String text, Exception e) {
        BwLog.LOG.warn("Pack updates", e);
        this.field_146297_k.func_152344_a(() -> { this.status = text; this.busy = false; this.func_73866_w_(); });
    }

    @Override protected void func_146284_a(GuiButton b) {
        // Back is handled before the busy check so it works while a job runs.
        if (b.field_146127_k == 0) { this.field_146297_k.func_147108_a(this.parent); return; }
        if (this.busy) return;
        if (b.field_146127_k == 1) { this.scan(); return; }
        // The page count is the size rounded up to fives, at least 1. With 12 updates there are 3
        // pages and Next on page 2 wraps to 0; with none the page stays 0.
        if (b.field_146127_k == 2) { this.page = (this.page + 1) % Math.max(1, (this.updates.size() + 4) / 5); this.func_73866_w_(); return; }
        int at = this.page * 5 + b.field_146127_k - 10;
        // Ignores an id whose computed index falls outside the current list.
        if (at < 0 || at >= this.updates.size()) return;

        PackUpdates.Update u = this.updates.get(at);
        this.busy = true; this.status = tr("Lade und prüfe das Update …", "Downloading and verifying update …"); this.func_73866_w_();
        Thread t = new Thread(() -> {
            try {
                PackUpdates.install(u);
                this.field_146297_k.func_152344_a(() -> {
                    // Removes the installed entry from a copy and returns to page 0, since the
                    // indices have shifted.
                    ArrayList<PackUpdates.Update> remaining = new ArrayList<>(this.updates); remaining.remove(u);
                    this.updates = remaining; this.page = 0; this.busy = false;
                    this.status = tr("Aktualisiert; alte Datei im Sicherungsordner.", "Updated; old file kept in the backup folder.");
                    // Reloads the client's resources only when the replaced file is an active
                    // pack.
                    if (TexturePacks.isActive(u.path.getFileName().toString())) this.field_146297_k.func_110436_a();
                    this.func_73866_w_();
                });
            } catch (Exception e) { this.done(tr("Update fehlgeschlagen; vorhandenes Pack erhalten.", "Update failed; existing pack preserved."), e); }
        }, "Ascend-Pack-Update");
        t.setDaemon(true); t.start();
    }

    @Override public void func_73863_a(int mx, int my, float pt) {
        int w = Math.min(420, this.field_146294_l - 20), x = (this.field_146294_l - w) / 2, y = (this.field_146295_m - 236) / 2;
        Theme.backdrop(this.field_146294_l, this.field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, 236, 12, 245);
        Theme.title(tr("Texturepack-Updates", "Resource pack updates"), x + 14, y + 14, 1.3F);
        // The status is cut to the panel width; an empty status shows the hint that checks only
        // start on click.
        Render.text(this.field_146297_k.field_71466_p.func_78269_a(this.status.isEmpty() ? tr("Prüfung wird nur auf deinen Klick gestartet.", "Checks run only when you click Check.") : this.status, w - 28), x + 14, y + 38, 0xFFB3BFD1, false);
        super.func_73863_a(mx, my, pt);
    }

    @Override protected void func_73869_a(char c, int k) throws IOException {
        // Key code 1 is Escape, which returns to the parent screen.
        if (k == 1) this.field_146297_k.func_147108_a(this.parent);
        else super.func_73869_a(c, k);
    }
}
