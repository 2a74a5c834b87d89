/*
 * Projects the name tags of nearby other players into screen space and draws them as a flat
 * overlay. collect snapshots the current modelview, projection and viewport. It then stores one
 * Tag per visible player with window-pixel coordinates. draw later converts those coordinates to
 * scaled GUI coordinates. The tag list is the state shared between the two calls, so collect must
 * run for a frame before draw, and clear empties it.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.gui.Render;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.util.Vec3;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

/** Sammelt die Namensschilder sichtbarer naher Spieler in Bildschirmkoordinaten und zeichnet sie als Overlay. */
final class ReplayNameTags {
    private final FloatBuffer model = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer projection = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer point = BufferUtils.createFloatBuffer(3);
    private final IntBuffer viewport = BufferUtils.createIntBuffer(16);
    /**
     * Refilled by each collect call and read by draw.
     */
    private final List<Tag> tags = new ArrayList<>();

    void clear() { tags.clear(); }

    void collect(Minecraft mc, float partialTicks, EntityPlayer firstPerson) {
        tags.clear();
        Entity cam = mc.func_175606_aa();
        if (cam == null) return;
        RenderManager rm = mc.func_175598_ae();
        Vec3 eye = cam.func_174824_e(partialTicks);
        // Synchronous on the client thread: model/projection/viewport belong to the frame being drawn.
        model.clear(); projection.clear(); viewport.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, model);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projection);
        GL11.glGetInteger(GL11.GL_VIEWPORT, viewport);
        // Skips players that are not EntityOtherPlayerMP, the firstPerson player, players caught
        // by the three flag checks, and any whose distance value from the camera exceeds 1024.
        for (EntityPlayer player : mc.field_71441_e.field_73010_i) {
            if (!(player instanceof EntityOtherPlayerMP) || player == firstPerson || player.field_70128_L
                    || player.func_82150_aj() || player.func_175149_v() || cam.func_70068_e(player) > 1024) continue;
            // Interpolates between the previous and current position by partialTicks, and the tag
            // point sits 0.3 above the player's height field.
            double x = player.field_70142_S + (player.field_70165_t - player.field_70142_S) * partialTicks;
            double y = player.field_70137_T + (player.field_70163_u - player.field_70137_T) * partialTicks
                    + player.field_70131_O + 0.3;
            double z = player.field_70136_U + (player.field_70161_v - player.field_70136_U) * partialTicks;
            // A non-null ray-trace hit from the eye to the tag point means the view is blocked.
            if (mc.field_71441_e.func_147447_a(eye, new Vec3(x, y, z), false, true, false) != null) continue;
            point.clear();
            // Positions are made relative to the render manager's offsets before projecting. A
            // window depth outside (0, 1) lies behind the camera or past the far plane and is
            // dropped.
            if (!GLU.gluProject((float) (x - rm.field_78730_l), (float) (y - rm.field_78731_m),
                    (float) (z - rm.field_78728_n), model, projection, viewport, point)
                    || point.get(2) <= 0 || point.get(2) >= 1) continue;
            tags.add(new Tag(ScorePlayerTeam.func_96667_a(player.func_96124_cp(), player.func_70005_c_()),
                    point.get(0), point.get(1)));
        }
    }

    void draw(Minecraft mc, ScaledResolution resolution) {
        int scale = resolution.func_78325_e();
        for (Tag tag : tags) {
            // GL window y grows upward, so it is flipped against mc.field_71440_d and divided by
            // the GUI scale: with scale 2, height 720 and tag.y 300, y is 210.
            float x = tag.x / scale, y = (mc.field_71440_d - tag.y) / scale;
            float w = mc.field_71466_p.func_78256_a(tag.text);
            // Tags whose label would come within 3 of either side, lie above 13 or come within 6
            // of the bottom are skipped rather than clamped.
            if (x - w / 2 < 3 || x + w / 2 > resolution.func_78326_a() - 3
                    || y < 13 || y > resolution.func_78328_b() - 6) continue;
            Render.rect(x - w / 2 - 2, y - 10, w + 4, 10, 0x95000000);
            mc.field_71466_p.func_175063_a(tag.text, x - w / 2, y - 9, 0xFFFFFFFF);
        }
    }

    private static final class Tag {
        final String text;
        final float x, y;
        Tag(String text, float x, float y) { this.text = text; this.x = x; this.y = y; }
    }
}
