/*
 * Draws a fixed sky dome as a replacement sky renderer. The first render call compiles the dome
 * into a GL display list, and every later frame only replays that list inside a saved matrix and
 * attribute state. close() deletes the list and resets the handle, so the next render compiles it
 * again.
 */
package de.dranetor.client.module.general;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.client.IRenderHandler;

import org.lwjgl.opengl.GL11;

/**
 * The "Fullbright · Filmhimmel" sky of a film export: a plain daylight dome from a pale horizon
 * to a clear blue zenith, with no sun, moon, stars or clouds that would flicker between frames.
 * FilmWorld installs it as the world's sky renderer at lighting level 5 and puts the previous one
 * back when filming ends.
 */
final class CleanFilmSky extends IRenderHandler {
    /**
     * Segments around the vertical axis: each of the six ring bands gets 32 quads, so the dome is
     * 192 quads or 768 vertices.
     */
    private static final int SLICES = 32;
    /**
     * Dome radius: a vertex sits at height RADIUS times its ring fraction, so ring -1.0 collapses
     * to a single point at y = -80 and ring 1.0 to the apex at y = 80; RINGS and COLORS must keep
     * equal lengths because vertex() indexes both with the same ring.
     */
    private static final float RADIUS = 80f;
    /** Ring heights as a fraction of the radius, from below the horizon to the zenith. */
    private static final double[] RINGS = {-1.0, -0.2, 0.0, 0.15, 0.4, 0.75, 1.0};
    /** One colour per ring: a soft haze at the horizon, a deeper blue overhead. */
    private static final int[] COLORS = {0x9DB8D6, 0xB7CDE3, 0xD6E3EF, 0xC4D8EC, 0x9CC0E6, 0x78A8E0, 0x6A9EDC};

    /** The dome is compiled once into a display list; 0 until the first frame and after close(). */
    private int list;

    @Override
    public void render(float partialTicks, WorldClient world, Minecraft mc) {
        GL11.glPushMatrix();
        // These bits cover every state changed below: enable flags, depth mask, shade model and
        // current colour, so the pop in finally hands the world renderer back its own state even
        // if the list call throws.
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT
                | GL11.GL_LIGHTING_BIT | GL11.GL_CURRENT_BIT);
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_BLEND);
            // With depth test and depth writes both off, the dome never hides terrain drawn after
            // it, whatever its radius.
            GL11.glDepthMask(false);
            // Smooth shading blends the two ring colours across each quad, which turns the seven
            // colours into a continuous gradient.
            GL11.glShadeModel(GL11.GL_SMOOTH);
            if (list == 0) {
                list = GL11.glGenLists(1);
                // GL_COMPILE only records the commands, so the glCallList below is what actually
                // draws the dome, also on the first frame.
                GL11.glNewList(list, GL11.GL_COMPILE);
                dome();
                GL11.glEndList();
            }
            GL11.glCallList(list);
        } finally {
            GL11.glPopAttrib();
            GL11.glPopMatrix();
        }
    }

    private static void dome() {
        Tessellator tessellator = Tessellator.func_178181_a();
        WorldRenderer buffer = tessellator.func_178180_c();
        // Mode 7 draws quads: each ring pair and slice gives one quad of the dome.
        buffer.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        // Quads run from the lower ring to the upper ring; slice SLICES has angle 2π, the same
        // point as slice 0, so each band closes without a seam.
        for (int ring = 0; ring < RINGS.length - 1; ring++)
            for (int i = 0; i < SLICES; i++) {
                vertex(buffer, ring, i);
                vertex(buffer, ring, i + 1);
                vertex(buffer, ring + 1, i + 1);
                vertex(buffer, ring + 1, i);
            }
        // The buffered quads are issued here while the list is still being recorded, so they end
        // up inside it.
        tessellator.func_78381_a();
    }

    /** Frees the display list when filming ends. */
    void close() {
        if (list != 0) GL11.glDeleteLists(list, 1);
        // Resetting the handle to 0 makes the next render compile a fresh list.
        list = 0;
    }

    private static void vertex(WorldRenderer buffer, int ring, int slice) {
        double angle = Math.PI * 2 * slice / SLICES;
        // The ring's horizontal radius follows the unit circle. For example ring 3 (0.15) gives 80
        // × sqrt(1 − 0.0225) ≈ 79.1 at height 12, and slice 8 (angle π/2) puts it at x = 0, z ≈
        // 79.1.
        double radius = RADIUS * Math.sqrt(1.0 - RINGS[ring] * RINGS[ring]);
        int c = COLORS[ring];
        // The packed colour is split into bytes, e.g. 0xC4D8EC gives red 196, green 216, blue 236,
        // always fully opaque.
        buffer.func_181662_b(Math.cos(angle) * radius, RADIUS * RINGS[ring], Math.sin(angle) * radius)
                .func_181669_b(c >> 16 & 255, c >> 8 & 255, c & 255, 255).func_181675_d();
    }
}
