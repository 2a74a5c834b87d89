/*
 * Lists the current scope's waypoints through the shared choice screen. Each row shows a tick or a
 * circle for visibility, the name and the rounded coordinates, and opens the editor on click,
 * while an extra button creates a waypoint at the player's position.
 */
package de.dranetor.client.gui;

import de.dranetor.client.module.general.Markers;
import de.dranetor.client.module.general.StreamerPrivacy;
import de.dranetor.client.module.general.WaypointStore;

import net.minecraft.client.gui.GuiScreen;

public final class WaypointScreen extends ChoiceScreen {

    public WaypointScreen(GuiScreen parent) {
        super(parent, tr("Wegpunkte", "Waypoints"), tr("Lokale Ziele dieser Welt und Dimension", "Local targets for this world and dimension"));
    }

    @Override
    protected void collect() {
        for (WaypointStore.Point point : Markers.points())
            all.add(new Row((point.visible ? "✓ " : "○ ") + point.name,
                    StreamerPrivacy.hideCoordinates()
                            ? tr("Koordinaten verborgen", "Coordinates hidden")
                            : Math.round(point.x) + " / " + Math.round(point.y) + " / " + Math.round(point.z),
                    () -> field_146297_k.func_147108_a(new WaypointEditScreen(this, point))));
    }

    @Override
    protected void extraButtons() {
        field_146292_n.add(new RoundButton(10, 0, 0, 145, 20, tr("Hier setzen", "Add here")));
        // Enabled only while a player exists, matching the check in extraAction.
        field_146292_n.get(field_146292_n.size() - 1).field_146124_l = field_146297_k.field_71439_g != null;
    }

    @Override
    protected void extraAction(int id) {
        // A new point starts with colour 1 at the player's position; nothing is stored until the
        // editor saves it.
        if (id == 10 && field_146297_k.field_71439_g != null)
            field_146297_k.func_147108_a(new WaypointEditScreen(this, new WaypointStore.Point(tr("Mein Ziel", "My waypoint"),
                    field_146297_k.field_71439_g.field_70165_t, field_146297_k.field_71439_g.field_70163_u,
                    field_146297_k.field_71439_g.field_70161_v, 1)));
    }
}
