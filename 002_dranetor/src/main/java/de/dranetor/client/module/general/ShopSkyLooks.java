/*
 * Draws three sky looks as plain colored geometry. draw sets up a shared shape batch, puts the
 * origin at the head for the halo or at the body otherwise, picks quads for the halo and triangles
 * for the others, then passes the WorldRenderer to a single builder. wings and prisms emit
 * triangles directly, while halo reuses the quads from ShopPremiumLooks' arc and shard. The depth
 * write mask is saved first and restored in finally.
 */
package de.dranetor.client.module.general;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.client.event.RenderPlayerEvent;

import org.lwjgl.opengl.GL11;

/**
 * Premium-Himmelslooks, direkt als Formen um den Spieler gezeichnet.
 */
final class ShopSkyLooks {
    private static final double TURN = Math.PI * 2D;
    /**
     * One prism per entry: prisms spaces them evenly, so the array length sets the count.
     */
    private static final int[] PRISM_COLORS = {
        0xFF94E5FF, 0xFFBFA1FF, 0xFF86F4CB, 0xFFFFCD9F
    };

    private ShopSkyLooks() {
    }

    static void draw(RenderPlayerEvent.Post event, ShopItems.NativeLook look, float time) {
        if (look == ShopItems.NativeLook.NONE) {
            return;
        }
        boolean front = look == ShopItems.NativeLook.SOLAR_HALO;
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        CosmeticModules.beginShapes();
        try {
            // The halo floats 0.17 above the head origin and is drawn without depth writes; the
            // body looks keep depth writes on.
            if (front) {
                CosmeticModules.toHead(event);
                GlStateManager.func_179137_b(0D, 0.17D, 0D);
                GlStateManager.func_179132_a(false);
            } else {
                CosmeticModules.toBody(event);
            }
            Tessellator tessellator = Tessellator.func_178181_a();
            WorldRenderer world = tessellator.func_178180_c();
            // The halo's helpers emit four-vertex quads and the other builders emit three-vertex
            // triangles, so the mode must match the look.
            world.func_181668_a(front ? GL11.GL_QUADS : GL11.GL_TRIANGLES,
                    DefaultVertexFormats.field_181706_f);
            switch (look) {
            case COMET_WINGS:
                wings(world, time);
                break;
            case SOLAR_HALO:
                halo(world, time);
                break;
            case PRISM_ORBIT:
                prisms(world, time);
                break;
            default:
                break;
            }
            tessellator.func_78381_a();
        } finally {
            GlStateManager.func_179132_a(depthWrite);
            CosmeticModules.endShapes();
        }
    }

    private static void wings(WorldRenderer world, float time) {
        // The flap angle swings between 0.04 and 0.42 rad at 4.8 rad/s.
        double flap = 0.23D + 0.19D * Math.sin(time * 4.8D);
        double cosine = Math.cos(flap);
        double sine = Math.sin(flap);
        // side −1 and 1 mirror the wing in x. Feathers run from 5, the lowest and shortest, up to
        // 0, the highest, whose tip is at x 1.21, y 2.02.
        for (int side = -1; side <= 1; side += 2) {
            for (int feather = 5; feather >= 0; feather--) {
                double y0 = 1.42D - feather * 0.071D;
                double y1 = y0 + 0.21D;
                double y2 = y0 - 0.135D;
                double tx = 1.21D - feather * 0.125D;
                double ty = 2.02D - feather * 0.219D;
                double bx = 0.43D - feather * 0.027D;
                int core = 0xFF345478;
                int ice = 0xFF6AD7FA;
                int tip = 0xFFD0FBFF;
                int shadow = 0xFF92CFFF;
                // Each feather is two triangles sharing the root and the tip: one reaches up
                // through the upper base point, the other down through the lower base point pushed
                // 1.22 times further out.
                wingPoint(world, side, cosine, sine, 0D, y0, -0.022D, core);
                wingPoint(world, side, cosine, sine, bx, y1, -0.070D, ice);
                wingPoint(world, side, cosine, sine, tx, ty, -0.190D, tip);
                wingPoint(world, side, cosine, sine, 0D, y0, -0.022D, core);
                wingPoint(world, side, cosine, sine, tx, ty, -0.190D, shadow);
                wingPoint(world, side, cosine, sine, bx * 1.22D, y2, -0.071D, 0xFF6358AB);
            }
        }
    }

    private static void wingPoint(WorldRenderer world, int side, double cosine, double sine,
            double x, double y, double z, int color) {
        // The flap rotates feather x: cos spreads it outward from 0.19, and sin pushes it back
        // from −0.23, so a larger flap folds the wing further behind the player.
        CosmeticModules.vertex(world, side * (0.19D + x * cosine),
                y, -0.23D - x * sine + z, color);
    }

    private static void halo(WorldRenderer world, float time) {
        // A fixed inner ring plus four arcs of 0.82 rad rotating at 0.57 rad/s, each with a
        // diamond at its center.
        ShopPremiumLooks.arc(world, 0.30D, 0.012D, 0D, TURN, 0xE8FFCA67);
        for (int i = 0; i < 4; i++) {
            double angle = i * TURN / 4D + time * 0.57D;
            ShopPremiumLooks.arc(world, 0.43D, 0.018D, angle - 0.41D, 0.82D, 0xD8FFA54D);
            ShopPremiumLooks.shard(world, 0.45D, angle, 0.01D, 0.048D, 0xFFFFE7A0);
        }
    }

    private static void prisms(WorldRenderer world, float time) {
        for (int i = 0; i < PRISM_COLORS.length; i++) {
            // Prisms are spaced evenly on a circle of radius 0.69 orbiting at 0.69 rad/s. Each
            // bobs ±0.10 with its own phase and spins 0.72 rad/s faster than the orbit.
            double angle = i * TURN / PRISM_COLORS.length + time * 0.69D;
            double radius = 0.69D;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            double y = 1.03D + 0.10D * Math.sin(time * 2.0F + i);
            prism(world, x, y, z, angle + time * 0.72D, PRISM_COLORS[i]);
        }
    }

    private static void prism(WorldRenderer world, double x, double y, double z,
            double rotation, int color) {
        // Octahedron: each of the four sides gives an upper triangle to the apex 0.17 above and a
        // lower one to the apex 0.17 below, around a square equator 0.072 from center. The lower
        // triangle lists b before a, reversing the upper's order because its apex is on the other
        // side. Alternate sides get a 0.78 or 0.58 shade, forced opaque.
        for (int side = 0; side < 4; side++) {
            double a = rotation + side * TURN / 4D;
            double b = a + Math.PI / 2D;
            double ax = x + Math.cos(a) * 0.072D;
            double az = z + Math.sin(a) * 0.072D;
            double bx = x + Math.cos(b) * 0.072D;
            double bz = z + Math.sin(b) * 0.072D;
            int shaded = 0xFF000000 | CosmeticModules.shade(color, side % 2 == 0 ? 0.78F : 0.58F);
            CosmeticModules.vertex(world, x, y + 0.17D, z, color);
            CosmeticModules.vertex(world, ax, y, az, shaded);
            CosmeticModules.vertex(world, bx, y, bz, color);

            CosmeticModules.vertex(world, x, y - 0.17D, z, shaded);
            CosmeticModules.vertex(world, bx, y, bz, color);
            CosmeticModules.vertex(world, ax, y, az, shaded);
        }
    }
}
