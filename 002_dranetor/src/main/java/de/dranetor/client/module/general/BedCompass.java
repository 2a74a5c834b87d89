/*
 * Shows a HUD arrow and label pointing toward the player's own bed during running Bedwars games.
 * The bed position comes from OwnBed, which init queries once early. The HUD reads that position
 * each frame to compute horizontal distance and an arrow angle relative to the player's yaw. The
 * label reads "Bett" or a red "Insel" according to the Bedwars team status, optionally followed by
 * the rounded distance.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.BlockPos;

public final class BedCompass extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false)
            .hidden();
    static final BoolSetting DISTANCE = new BoolSetting("distance", "Entfernung zeigen", true);
    static final SliderSetting HIDE_NEAR = new SliderSetting("hideNear", "Ausblenden näher als", 0, 30, 2, 8);

    public BedCompass() {
        super("bedcompass", "Bett-Kompass", "Pfeil und Entfernung zu deinem Bett", Category.WELT);
    }

    @Override
    public String icon() { return "back"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(DISTANCE.desc("Blöcke bis zum Bett neben dem Pfeil"));
        // Values below 1 are shown as "nie" and disable hiding, matching the check in
        // shouldRender.
        add(HIDE_NEAR.format(v -> v < 1 ? "nie" : Math.round(v) + " Blöcke")
                .desc("In der Nähe deines Betts ausblenden"));
        addHud(new CompassHud());
        // Bett-Position vorab ermitteln
        OwnBed.get();
    }

    private static BlockPos bedPos() { return OwnBed.get(); }

    /** Das eigene Bett gilt als intakt, solange die Team-Auswertung nichts anderes meldet. */
    private boolean ownBedAlive() {
        // Takes the bed flag of the first team entry marked as yours.
        for (Bedwars.TeamStatus t : Bedwars.teams(Minecraft.func_71410_x()).values()) {
            if (t.you) return t.bed;
        }
        return true; // (Noch) keine Aussage: als intakt annehmen
    }

    private final class CompassHud extends HudElement {
        CompassHud() { super("bedcompass", "Bett-Kompass", 0.50f, 0.08f, 0, 0); }

        /**
         * Horizontal distance to the bed block's centre, ignoring height. Bed at x 10, z 0 and
         * player at 10.5, 4.5 give 4.5. bedPos and the player are dereferenced unchecked;
         * shouldRender checks both first.
         */
        private double dist() {
            Minecraft mc = Minecraft.func_71410_x();
            double dx = bedPos().func_177958_n() + 0.5 - mc.field_71439_g.field_70165_t;
            double dz = bedPos().func_177952_p() + 0.5 - mc.field_71439_g.field_70161_v;
            return Math.sqrt(dx * dx + dz * dz);
        }

        @Override public boolean shouldRender() {
            Minecraft mc = Minecraft.func_71410_x();
            if (!ON.on() || bedPos() == null || mc.field_71439_g == null) return false;
            // nur in laufenden Bedwars-Partien
            if (!Bedwars.inGame(mc)) return false;
            // With the slider at 8, a bed 5 blocks away hides the HUD and one 12 blocks away shows
            // it.
            return HIDE_NEAR.value() < 1 || dist() > HIDE_NEAR.value();
        }

        @Override public boolean isEditable() { return ON.on(); }
        @Override public boolean hasBackground() { return true; }

        private String label(boolean preview) {
            // Preview shows the intact text and a fixed 37 m so the layout can be edited outside a
            // game.
            boolean alive = preview || ownBedAlive();
            String s = alive ? "Bett" : "\u00A7cInsel";
            if (DISTANCE.on()) s += " \u00A77" + (preview ? 37 : Math.round(dist())) + "m";
            return s;
        }

        /**
         * 26 px covers the arrow area before the label, which starts 20 px in, plus padding after
         * it.
         */
        @Override public int width(boolean preview) { return 26 + Render.width(label(preview)); }
        @Override public int height(boolean preview) { return 18; }

        @Override
        public void render(float x, float y, boolean preview) {
            Minecraft mc = Minecraft.func_71410_x();
            panel(x, y, width(preview), 18, Theme.r(4f), bg(150));
            // Pfeil: dreht sich zum Bett (Yaw → Bildschirm-Rotation)
            float angle = 30f; // Vorschau: feste schräge Blickrichtung
            if (!preview && bedPos() != null && mc.field_71439_g != null) {
                double dx = bedPos().func_177958_n() + 0.5 - mc.field_71439_g.field_70165_t;
                double dz = bedPos().func_177952_p() + 0.5 - mc.field_71439_g.field_70161_v;
                // atan2(-dx, dz) gives the yaw facing the bed (0 toward +z); subtracting the
                // player's yaw makes the upward-drawn arrow mean straight ahead. A bed due +z with
                // player yaw 90 gives angle -90.
                float target = (float) Math.toDegrees(Math.atan2(-dx, dz));
                angle = target - mc.field_71439_g.field_70177_z;
            }
            // The arrow's centre, 10 px in and at half of the 18 px height.
            float cx = x + 10, cy = y + 9;
            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b(cx, cy, 0);
            GlStateManager.func_179114_b(angle, 0, 0, 1);
            Render.triangle(0, -6, -4.5f, 5, 4.5f, 5, Theme.accent());
            Render.triangle(-4.5f, 5, 0, 2.5f, 4.5f, 5, Render.withAlpha(0xFF000000, 120));
            GlStateManager.func_179121_F();

            Render.text(label(preview), x + 20, y + 5, 0xFFFFFFFF, true);
        }
    }
}
