/*
 * Marks the light level on standable surfaces in a 25 × 25 column grid centred on the player and
 * draws a coloured cross on each marked surface. The client-tick handler rescans 32 grid cells per
 * tick into the parallel positions and lights arrays, and the world-render handler reads those
 * arrays to draw. Both rely on the world field: the grid is rebuilt when the world or the player's
 * position changes enough, and cleared when the module is off.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Arrays;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.util.BlockPos;
import net.minecraft.world.EnumSkyBlock;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/**
 * Lichtkarte — markiert die Helligkeit auf Bodenflächen in der unmittelbaren Umgebung farbig.
 */
public final class LightOverlay extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting DARK = new BoolSetting("onlyDark", "Nur dunkle Flächen", true);
    /**
     * Cell index i maps to column offset x = i % 25 − 12 and z = i / 25 − 12; null means no
     * surface was found in that column.
     */
    private final BlockPos[] positions = new BlockPos[25 * 25];
    /**
     * Light value per cell, meaningful only where positions holds an entry.
     */
    private final int[] lights = new int[25 * 25];
    private Object world;
    /**
     * Grid centre, plus a cursor that counts the next cell to rescan.
     */
    private int cx, cy, cz, cursor;

    public LightOverlay() {
        super("lightoverlay", "Lichtkarte",
                "Beleuchtung auf nahen Bodenflächen farbig markieren", Category.WELT);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(DARK);
        add(new InfoSetting("legend", "Farben", () -> Arrays.asList(
                Lang.tr("Rot: 0–7 · Gelb: 8–11 · Grün: 12–15",
                        "Red: 0–7 · Yellow: 8–11 · Green: 12–15"),
                Lang.tr("Aktuelle Helligkeit, keine vollständige Prüfung aller Mob-Spawnregeln.",
                        "Current light, not a complete check of every mob spawning rule."))).boxed());
        SafeEvents.register(this);
    }

    @Override
    protected void onDisable() {
        // Clearing world makes render's world check fail, so nothing is drawn until tick fills the
        // grid again.
        Arrays.fill(positions, null);
        world = null;
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // When off, or with no world or player, the grid is cleared once; checking world first
        // avoids clearing it on every tick.
        if (!ON.on() || mc.field_71441_e == null || mc.field_71439_g == null) { if (world != null) onDisable(); return; }
        int x = (int) Math.floor(mc.field_71439_g.field_70165_t), y = (int) Math.floor(mc.field_71439_g.field_70163_u), z = (int) Math.floor(mc.field_71439_g.field_70161_v);
        // Recentres and restarts the sweep on a world change, a horizontal move of more than 3
        // blocks, or any change in height; smaller horizontal moves keep the old centre.
        if (world != mc.field_71441_e || Math.abs(x - cx) > 3 || Math.abs(z - cz) > 3 || y != cy) {
            world = mc.field_71441_e; cx = x; cy = y; cz = z; cursor = 0; Arrays.fill(positions, null);
        }
        // Pro Tick 32 Spalten des 25x25-Rasters neu abtasten
        for (int n = 0; n < 32; n++) {
            // With 625 cells and 32 per tick, a full sweep takes 20 ticks; e.g. index 37 covers
            // column cx + 0, cz − 11.
            int index = cursor++ % positions.length;
            // Cleared first so a column that no longer has a surface loses its old mark.
            positions[index] = null;
            int px = cx + index % 25 - 12, pz = cz + index / 25 - 12;
            // Scans downward from 3 above to 4 below the player's block height, clamped to 0..254,
            // and keeps the first match.
            for (int py = Math.min(254, cy + 3); py >= Math.max(0, cy - 4); py--) {
                BlockPos pos = new BlockPos(px, py, pz);
                // Stops the column at the first position the world check rejects, which leaves the
                // cell empty.
                if (!mc.field_71441_e.func_175667_e(pos)) break;
                Block block = mc.field_71441_e.func_180495_p(pos).func_177230_c();
                // A match needs a non-air block that passes the material and block checks, with
                // air directly above it.
                if (!mc.field_71441_e.func_175623_d(pos) && block.func_149688_o().func_76220_a() && block.func_149686_d()
                        && mc.field_71441_e.func_175623_d(pos.func_177984_a())) {
                    positions[index] = pos;
                    BlockPos above = pos.func_177984_a();
                    // Light is read in the space above the surface: the larger of block light and
                    // sky light minus the func_72967_a value; e.g. block 5, sky 15 and a value of
                    // 11 give max(5, 4) = 5.
                    lights[index] = Math.max(mc.field_71441_e.func_175642_b(EnumSkyBlock.BLOCK, above),
                            mc.field_71441_e.func_175642_b(EnumSkyBlock.SKY, above) - mc.field_71441_e.func_72967_a(1.0F));
                    break;
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void render(RenderWorldLastEvent event) {
        // Skipped while the grid belongs to another world, or while clean visuals or coordinate
        // hiding are active.
        if (!ON.on() || world != Minecraft.func_71410_x().field_71441_e || PovCapture.cleanVisuals() || StreamerPrivacy.hideCoordinates()) return;
        Entity camera = Minecraft.func_71410_x().func_175606_aa();
        // The camera position is interpolated by partial ticks so vertices are placed relative to
        // where the view is drawn.
        double cameraX = camera.field_70142_S + (camera.field_70165_t - camera.field_70142_S) * event.partialTicks;
        double cameraY = camera.field_70137_T + (camera.field_70163_u - camera.field_70137_T) * event.partialTicks;
        double cameraZ = camera.field_70136_U + (camera.field_70161_v - camera.field_70136_U) * event.partialTicks;
        // All GL attributes are saved and restored in finally, even if drawing throws.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D); GL11.glDisable(GL11.GL_LIGHTING); GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false); GL11.glEnable(GL11.GL_BLEND); GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA); GL11.glLineWidth(2f);
            GL11.glBegin(GL11.GL_LINES);
            for (int i = 0; i < positions.length; i++) {
                // With DARK on, cells with light 8 or more are skipped.
                if (positions[i] == null || DARK.on() && lights[i] >= 8) continue;
                int band = WorldGrid.lightBand(lights[i]);
                // Bands 0 and 1 each pick their own colour code; any other band uses a third.
                int rgb = SignalText.color(band == 0 ? 'h' : band == 1 ? 'i' : 'g');
                GL11.glColor4f((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f, .8f);
                // Lifted 0.006 above the top face so the depth-tested lines are not hidden by the
                // surface itself.
                double x = positions[i].func_177958_n() - cameraX, y = positions[i].func_177956_o() + 1.006D - cameraY, z = positions[i].func_177952_p() - cameraZ;
                // Two diagonals from 0.2 to 0.8 of the block form an X set in from the edges.
                GL11.glVertex3d(x + .2D, y, z + .2D); GL11.glVertex3d(x + .8D, y, z + .8D);
                GL11.glVertex3d(x + .8D, y, z + .2D); GL11.glVertex3d(x + .2D, y, z + .8D);
            }
            GL11.glEnd();
        } finally { GL11.glPopAttrib(); }
    }
}
