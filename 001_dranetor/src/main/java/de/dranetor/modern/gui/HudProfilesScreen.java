/*
 * Lets the player save, list, load, copy, paste and delete HUD profiles kept in the client's
 * HudProfiles store. method_25426 builds one of three layouts from the screen's fields: an import
 * confirmation while a pasted profile waits in incoming, a delete confirmation while deleting is
 * set, and otherwise the name field, the paged profile list and the action buttons. Each button
 * changes those fields and calls method_41843 to rebuild, so name, selected, page and status carry
 * state from one rebuild to the next. Button actions that touch the store or the clipboard run
 * through act, which turns a thrown failure into a status message.
 */
package de.dranetor.modern.gui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.HudProfiles;
import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class HudProfilesScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    private String name = "Mein HUD";
    /**
     * Id of the chosen profile. Empty means none is chosen: Laden and Kopieren are then disabled
     * and Löschen does nothing.
     */
    private String selected = "";
    private String status = "Positionen, Größe, Farben und Sichtbarkeit speichern";
    private int x;
    private int w;
    private int page;
    private int rows;
    private boolean deleting;
    /**
     * Profile parsed from the clipboard that waits for confirmation; while it is non-null, its
     * layout wins over the delete confirmation.
     */
    private JsonObject incoming;

    public HudProfilesScreen(AscendClient client, class_437 back) { super(class_2561.method_43470("HUD-Profile")); this.client = client; this.back = back; }

    private void button(int bx, int y, int width, String label, Runnable run) {
        method_37063(new AscendButton(bx, y, width, 22, class_2561.method_43470(label), b -> run.run()));
    }

    /**
     * Store calls wrap IOException in RuntimeException, so this one catch reports every failure in
     * status. The rebuild runs either way, so the outcome shows at once.
     */
    private void act(Runnable run) {
        try { run.run(); }
        catch (RuntimeException e) { status = "Profil nicht übernommen · Name, Inhalt oder Speicher prüfen"; }
        method_41843();
    }

    @Override protected void method_25426() {
        // For example, height 480 leaves (480 - 190) / 25 = 11 list rows, and at least one row is
        // kept on tiny windows.
        w = Math.min(680, field_22789 - 24); x = (field_22789 - w) / 2; rows = Math.max(1, (field_22790 - 190) / 25);
        HudProfiles store = client.hudProfiles();
        if (incoming != null) {
            button(x + 12, 76, w - 24, "Profil „" + JsonStore.text(incoming, "name", "") + "“ übernehmen", () -> act(() -> {
                // incoming is cleared only after add returns, so a failed save keeps the
                // confirmation open.
                try { selected = store.add(incoming); incoming = null; status = "Profil gespeichert; zum Anwenden Laden wählen"; }
                catch (IOException e) { throw new RuntimeException(e); }
            }));
            button(x + 12, 106, w - 24, "Abbrechen", () -> { incoming = null; method_41843(); });
        } else if (deleting) {
            button(x + 12, 76, w - 24, "Ausgewähltes Profil löschen bestätigen", () -> act(() -> {
                try { store.delete(selected); selected = ""; deleting = false; status = "Profil gelöscht; laufendes HUD bleibt erhalten"; }
                catch (IOException e) { throw new RuntimeException(e); }
            }));
            button(x + 12, 106, w - 24, "Abbrechen", () -> { deleting = false; method_41843(); });
        } else {
            class_342 input = method_37063(new class_342(field_22793, x + 12, 44, w - 142, 22, class_2561.method_43470("Profilname")));
            // The listener copies each edit into name, and name is what refills the field after a
            // rebuild.
            input.method_1880(32); input.method_1852(name); input.method_47404(class_2561.method_43470("Profilname")); input.method_1863(text -> name = text);
            button(x + w - 124, 44, 112, "Neu speichern", () -> act(() -> {
                try { selected = store.add(HudProfiles.capture(name, client.modules())); status = "Neues Profil gespeichert"; }
                catch (IOException e) { throw new RuntimeException(e); }
            }));
            List<HudProfiles.Row> profiles = store.rows();
            // Pulls page back into range, which also bounds the → button. With 23 profiles at 11
            // rows, pages 0 to 2 are allowed, and an empty list gives 0 because -1 / 11 truncates
            // to 0.
            page = Math.clamp(page, 0, Math.max(0, (profiles.size() - 1) / rows));
            for (int i = 0; i < rows && page * rows + i < profiles.size(); ++i) {
                HudProfiles.Row p = profiles.get(page * rows + i);
                button(x + 12, 78 + i * 25, w - 24, (p.id().equals(selected) ? "› " : "") + p.name() + " · " + p.modules() + " Anzeigen", () -> { selected = p.id(); method_41843(); });
            }
            // Three equal buttons fit between 12 px margins with two 4 px gaps, so the third ends
            // about 12 px from the right edge.
            int bw = (w - 32) / 3;
            AscendButton load = method_37063(new AscendButton(x + 12, field_22790 - 93, bw, 22, class_2561.method_43470("Laden"), b -> act(() -> status = store.apply(selected, client.modules(), client.config())
                    ? "HUD-Profil angewendet" : "Profil nicht angewendet · Speicher prüfen")));
            load.field_22763 = !selected.isEmpty();
            AscendButton copy = method_37063(new AscendButton(x + 16 + bw, field_22790 - 93, bw, 22, class_2561.method_43470("Kopieren"), b -> act(() -> {
                // The selected profile goes to the clipboard as Gson-serialized JSON; Einfügen
                // reads the clipboard back through HudProfiles.parse.
                field_22787.field_1774.method_1455(new Gson().toJson(store.get(selected))); status = "HUD-Profil kopiert";
            })));
            copy.field_22763 = !selected.isEmpty();
            button(x + 20 + 2 * bw, field_22790 - 93, bw, "Einfügen …", () -> act(() -> incoming = HudProfiles.parse(field_22787.field_1774.method_1460())));
            // Opens the confirmation only when a profile is selected.
            button(x + 108, field_22790 - 36, w - 232, "Löschen …", () -> { if (!selected.isEmpty()) { deleting = true; method_41843(); } });
        }
        button(x + 12, field_22790 - 36, 40, "←", () -> { page = Math.max(0, page - 1); method_41843(); });
        button(x + 58, field_22790 - 36, 40, "→", () -> { ++page; method_41843(); });
        button(x + w - 112, field_22790 - 36, 100, "Zurück", this::method_25419);
    }

    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.method_25294(x, 12, x + w, field_22790 - 12, MenuTheme.bg0);
        graphics.method_51433(field_22793, "HUD-Profile", x + 12, 24, MenuTheme.TEXT, false);
        graphics.method_51433(field_22793, field_22793.method_27523(status, w - 24), x + 12, field_22790 - 56, MenuTheme.DESC, false);
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    @Override public void method_25419() { field_22787.method_1507(back); }
    @Override public boolean method_25421() { return false; }
}
