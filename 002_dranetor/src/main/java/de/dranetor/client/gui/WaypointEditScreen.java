/*
 * Edits one waypoint: its name, X, Y, Z, colour and visibility, with Save, a two-step Delete and
 * Back. Changes go to a separate Point built from the one passed in, and only Markers.save
 * persists them, after a check that the world scope captured on opening is still current. While
 * coordinates are hidden for privacy, only Back and Escape do anything. Keyboard focus runs over
 * the four text fields (0 to 3) and then the buttons in list order (4 onward); Tab moves it, and
 * Enter and Space act on it. Key repeat is switched on while the screen is open, and the earlier
 * setting is restored on close.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.Markers;
import de.dranetor.client.module.general.StreamerPrivacy;
import de.dranetor.client.module.general.WaypointStore;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;

public final class WaypointEditScreen extends GuiScreen {

    private final GuiScreen parent;
    private final WaypointStore.Point point;
    private final String context;
    private final GuiTextField[] fields = new GuiTextField[4];
    private int x, y, w, h, focus;
    private boolean confirmDelete, repeat, ownsRepeat;

    public WaypointEditScreen(GuiScreen parent, WaypointStore.Point original) {
        this.parent = parent;
        // Builds a new Point from the original's values and carries over its id and visibility, so
        // colour and visibility toggles here leave the passed-in point as it was until a save.
        this.point = new WaypointStore.Point(original.name, original.x, original.y, original.z, original.color);
        this.point.id = original.id;
        this.point.visible = original.visible;
        // Scope key at opening; a later save or delete is refused if the key has changed.
        this.context = Markers.scopeKey();
    }

    @Override
    public void func_73866_w_() {
        // On the first init the fields do not exist yet, so values come from the point; on later
        // inits, such as after a resize, the typed text is kept.
        String[] values = fields[0] == null
                ? new String[]{point.name, Double.toString(point.x), Double.toString(point.y), Double.toString(point.z)}
                : new String[]{fields[0].func_146179_b(), fields[1].func_146179_b(), fields[2].func_146179_b(),
                        fields[3].func_146179_b()};
        // The window is capped at 500 by 250 and keeps at least 12 px of margin per side on
        // smaller screens.
        w = Math.min(field_146294_l - 24, 500);
        h = Math.min(field_146295_m - 24, 250);
        x = (field_146294_l - w) / 2;
        y = (field_146295_m - h) / 2;
        field_146292_n.clear();
        for (int i = 0; i < 4; i++) {
            fields[i] = new RoundButton.Field(i, field_146289_q, x + 82, y + 38 + i * 25, w - 98, 18);
            // The name takes up to 48 characters, each coordinate up to 16.
            fields[i].func_146203_f(i == 0 ? 48 : 16);
            fields[i].func_146180_a(values[i]);
        }
        for (int i = 0; i < 4; i++)
            fields[i].func_146195_b(focus == i);

        // Three equal buttons with 12 px edges and 7 px gaps, so w - 38 is split by three.
        int bw = (w - 38) / 3;
        // List order matters: index 0 colour, 1 visibility, 2 delete, 3 save, 4 back. Keyboard
        // focus and the privacy draw path address buttons by these indices.
        field_146292_n.add(new RoundButton(1, x + 12, y + 143, bw, 20, Lang.tr("Farbe: ", "Colour: ") + (point.color + 1)));
        field_146292_n.add(new RoundButton(2, x + 19 + bw, y + 143, bw, 20,
                point.visible ? Lang.tr("Sichtbar", "Visible") : Lang.tr("Ausgeblendet", "Hidden")));
        field_146292_n.add(new RoundButton(3, x + 26 + 2 * bw, y + 143, bw, 20,
                confirmDelete ? Lang.tr("Bestätigen", "Confirm") : Lang.tr("Löschen", "Delete")));
        field_146292_n.add(new RoundButton(4, x + 12, y + h - 30, (w - 32) / 2, 20, Lang.tr("Speichern", "Save")));
        field_146292_n.add(new RoundButton(0, x + 20 + (w - 32) / 2, y + h - 30, (w - 32) / 2, 20, Lang.tr("Zurück", "Back")));
        // Records the previous repeat setting only on the first init; a later init would otherwise
        // read back the true set here, and the restore on close would lose the original value.
        if (!ownsRepeat) {
            repeat = Keyboard.areRepeatEventsEnabled();
            ownsRepeat = true;
            Keyboard.enableRepeatEvents(true);
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) {
            field_146297_k.func_147108_a(parent);
            return;
        }
        // Privacy mode blocks every action except Back, which is handled above.
        if (StreamerPrivacy.hideCoordinates())
            return;
        if (button.field_146127_k == 1) {
            // Cycles through six colours stored as 0 to 5 and shown as 1 to 6, so colour 5 wraps
            // to 0 and reads "Colour: 1".
            point.color = (point.color + 1) % 6;
            button.field_146126_j = Lang.tr("Farbe: ", "Colour: ") + (point.color + 1);
            return;
        }
        if (button.field_146127_k == 2) {
            point.visible = !point.visible;
            button.field_146126_j = point.visible ? Lang.tr("Sichtbar", "Visible") : Lang.tr("Ausgeblendet", "Hidden");
            return;
        }
        // The first Delete click only arms the confirmation; the second click skips this branch
        // and falls through to the scope check and the save with the delete flag set.
        if (button.field_146127_k == 3 && !confirmDelete) {
            confirmDelete = true;
            button.field_146126_j = Lang.tr("Bestätigen", "Confirm");
            return;
        }
        // Refuses to persist anything if the world or dimension scope changed since the screen
        // opened.
        if (!context.equals(Markers.scopeKey())) {
            ToastHud.notice(Lang.tr("Welt gewechselt – Wegpunkte neu öffnen.", "World changed – reopen waypoints."), 0xFFB3BFD1);
            return;
        }
        try {
            if (button.field_146127_k == 4) {
                point.name = fields[0].func_146179_b().trim();
                // Accepts a comma as the decimal separator, so "12,5" becomes 12.5; unparsable
                // text throws NumberFormatException, an IllegalArgumentException, which is caught
                // below.
                point.x = Double.parseDouble(fields[1].func_146179_b().replace(',', '.'));
                point.y = Double.parseDouble(fields[2].func_146179_b().replace(',', '.'));
                point.z = Double.parseDouble(fields[3].func_146179_b().replace(',', '.'));
            }
            // For a confirmed delete the fields are not read and the point is passed with the
            // delete flag true. On success a fresh list opens, and its parent skips over an old
            // WaypointScreen parent, so Back leads past the stale list.
            if (Markers.save(point, button.field_146127_k == 3))
                field_146297_k.func_147108_a(new WaypointScreen(parent instanceof WaypointScreen
                        ? ((WaypointScreen) parent).parent : parent));
        } catch (IllegalArgumentException bad) {
            ToastHud.notice(Lang.tr("Name oder Koordinaten prüfen.", "Check name and coordinates."), 0xFFB3BFD1);
        }
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, h, 12, 245);
        Theme.title(Lang.tr("Wegpunkt", "Waypoint"), x + 12, y + 12, 1.3f);
        if (StreamerPrivacy.hideCoordinates()) {
            Render.text(Lang.tr("Koordinaten durch Datenschutz verborgen.", "Coordinates hidden by privacy mode."),
                    x + 12, y + 46, 0xFFB3BFD1, false);
            // Index 4 is the Back button, the only control drawn in privacy mode.
            field_146292_n.get(4).func_146112_a(field_146297_k, mx, my);
            return;
        }
        String[] labels = {Lang.tr("Name", "Name"), "X", "Y", "Z"};
        for (int i = 0; i < 4; i++) {
            Render.text(labels[i], x + 12, y + 44 + i * 25, 0xFFB3BFD1, false);
            fields[i].func_146194_f();
        }
        super.func_73863_a(mx, my, pt);
        // Underlines the focused button with a one-pixel accent line along its bottom edge.
        if (focus >= 4 && focus - 4 < field_146292_n.size()) {
            GuiButton selected = field_146292_n.get(focus - 4);
            Render.rect(selected.field_146128_h, selected.field_146129_i + selected.field_146121_g - 1,
                    selected.field_146120_f, 1, Theme.accent());
        }
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        super.func_73864_a(mx, my, button);
        for (int i = 0; i < fields.length; i++) {
            // Each field handles the click itself; focus becomes the index of a field that holds
            // focus afterwards, and otherwise keeps its previous value.
            fields[i].func_146192_a(mx, my, button);
            if (fields[i].func_146206_l())
                focus = i;
        }
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(parent);
            return;
        }
        if (StreamerPrivacy.hideCoordinates())
            return;
        if (key == Keyboard.KEY_TAB) {
            // Cycles over 4 fields plus every button, 9 positions here; floorMod makes Shift+Tab
            // from the name field wrap to the last button.
            focus = Math.floorMod(focus + (func_146272_n() ? -1 : 1), 4 + field_146292_n.size());
            for (int i = 0; i < 4; i++)
                fields[i].func_146195_b(focus == i);
            return;
        }
        if (key == Keyboard.KEY_RETURN || (key == Keyboard.KEY_SPACE && focus >= 4)) {
            // Enter in a text field presses list index 3, the Save button; Enter or Space on a
            // focused button presses that button.
            func_146284_a(focus >= 4 ? field_146292_n.get(focus - 4) : field_146292_n.get(3));
            return;
        }
        for (GuiTextField field : fields)
            if (field.func_146206_l())
                field.func_146201_a(c, key);
    }

    @Override
    public void func_146281_b() {
        // Restores the repeat setting recorded on the first init.
        Keyboard.enableRepeatEvents(repeat);
    }
}
