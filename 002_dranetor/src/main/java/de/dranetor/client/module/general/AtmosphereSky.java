/*
 * Draws a custom overworld sky dome with stars, aurora bands or a sun-like disc, chosen by the
 * LOOK setting, and installs it on the world provider from the client tick. tick() tracks the
 * current world and puts the Sky renderer and an empty cloud renderer only into provider slots
 * that are null. release() and releaseClouds() clear only slots that still hold this module's own
 * instances. Shader detection is cached and refreshed on a ten-tick countdown. Sky.render() reads
 * the static LOOK and STARS settings each frame and draws the opaque dome first, then the blended
 * overlays.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.client.IRenderHandler;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/** Atmosphären-gestützter Himmel der Oberwelt ohne Ressourcenpaket. */
public final class AtmosphereSky extends Module {
    /**
     * Hidden setting that stores the module's enabled state; init binds it to the module so that
     * ON.on() in tick reflects whether the module is enabled.
     */
    private static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    private static final ModeSetting LOOK = new ModeSetting("look", "Himmelsmotiv", new String[]{"Aurora",
        "Golden Hour", "Cotton Candy", "Deep Space"}, "Aurora");
    private static final BoolSetting STARS = new BoolSetting("stars", "Sterne", true);

    /**
     * One renderer instance is kept so that release can recognise by identity whether the provider
     * still holds this module's sky.
     */
    private final Sky renderer = new Sky();
    /**
     * Cloud renderer that draws nothing; installing it hides clouds, and its identity lets
     * releaseClouds tell it apart from anyone else's renderer.
     */
    private final IRenderHandler clearNight = new IRenderHandler() { @Override public void render(float partialTicks,
            WorldClient world, Minecraft mc) {} };
    /**
     * World seen on the previous tick; release works on this field, so it must still point at the
     * old world when a switch is detected.
     */
    private WorldClient world;
    /**
     * Countdown in ticks until the shader pack is checked again; setting it to 0 forces a check on
     * the next active tick.
     */
    private int nextShaderCheck;
    private boolean shaderActive;

    public AtmosphereSky() {
        super("atmosphereSky", "Atmosphären-Himmel",
            "Vier eigene Himmel für die Oberwelt ohne Ressourcenpaket", Category.OPTIK);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(LOOK);
        add(STARS.desc("Sterne in Aurora und Deep Space anzeigen"));
        SafeEvents.register(this);
    }

    @Override
    protected void onDisable() {
        release();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        WorldClient current = Minecraft.func_71410_x().field_71441_e;
        // On a world switch, release runs before the field is reassigned so that the previous
        // world's provider is cleaned up, not the new one.
        if (current != world) {
            release();
            world = current;
            nextShaderCheck = 0;
        }
        // Any failed condition removes the sky and clouds and resets the countdown, so the shader
        // state is checked again as soon as drawing becomes possible.
        if (!ON.on() || current == null || current.field_73011_w.func_177502_q() != 0
                || VideoRender.current() != null || PovCapture.cleanVisuals()) {
            release();
            nextShaderCheck = 0;
            return;
        }

        // Pre-decrement: from 0 the first active tick checks immediately, then nine more ticks
        // pass before the next check.
        if (--nextShaderCheck <= 0) {
            shaderActive = !PovCapture.activeShaderPack().isEmpty();
            nextShaderCheck = 10;
        }

        // Shader-Himmel respektieren. Ein kompatibler Custom-Sky ist zudem
        // immer der Eigentümer; AtmosphereSky darf ihn niemals ersetzen.
        Module clip = ModuleManager.byId("clipsky");
        if (shaderActive || clip instanceof ClipSky && ((ClipSky) clip).hasSky(current)) {
            release();
            return;
        }
        // Never overwrites another sky renderer; if the slot is taken, the check below sees a
        // foreign renderer and leaves the clouds alone.
        if (current.field_73011_w.getSkyRenderer() == null) current.field_73011_w.setSkyRenderer(renderer);

        // Bei Aurora und Deep Space die Wolken durch einen leeren Renderer ersetzen.
        int look = LOOK.index();
        // Looks 0 (Aurora) and 3 (Deep Space) get the empty cloud renderer, but only while this
        // module's sky is actually installed; any other look or owner returns the clouds.
        if (current.field_73011_w.getSkyRenderer() == renderer && (look == 0 || look == 3)) {
            if (current.field_73011_w.getCloudRenderer() == null)
                current.field_73011_w.setCloudRenderer(clearNight);
        } else releaseClouds();
    }

    /** Mindestens vier Chunks für den Himmelsdurchgang, solange der eigene Himmel aktiv ist. */
    public static int skyPassDistance(int chunks) {
        if (chunks >= 4) return chunks;
        WorldClient world = Minecraft.func_71410_x().field_71441_e;
        return world != null && world.field_73011_w.getSkyRenderer() instanceof Sky ? 4 : chunks;
    }

    /** Tageslicht für Himmel-Beschriftungen; mit eigenem Himmel abhängig vom Motiv. */
    static float captionDaylight(WorldClient world, float partialTicks) {
        if (world.field_73011_w.getSkyRenderer() instanceof Sky) {
            int look = LOOK.index();
            return look == 1 ? 0.70F : look == 2 ? 1.0F : 0.0F;
        }
        return world.func_72971_b(partialTicks);
    }

    /**
     * Clears only renderers this module installed, so a sky or cloud renderer set by other code is
     * left as it is.
     */
    private void release() {
        if (world != null && world.field_73011_w.getSkyRenderer() == renderer)
            world.field_73011_w.setSkyRenderer(null);
        releaseClouds();
    }

    private void releaseClouds() {
        if (world != null && world.field_73011_w.getCloudRenderer() == clearNight)
            world.field_73011_w.setCloudRenderer(null);
    }

    /**
     * Renders the dome as a sphere split into 48 slices and 6 ring bands, coloured per look from
     * PALETTES, plus the overlays for that look.
     */
    private static final class Sky extends IRenderHandler {
        private static final int SLICES = 48;
        private static final float RADIUS = 82.0F;
        private static final double TAU = 6.283185307179586;
        /**
         * Heights on a unit sphere from bottom pole to top pole; each value is paired with the
         * palette colour at the same index.
         */
        private static final double[] RINGS = {-1.0, -0.35, 0.0, 0.28, 0.6, 0.88, 1.0};
        /**
         * One row per look in LOOK's order, each with one colour per RINGS entry; dome colours are
         * interpolated between neighbouring rings.
         */
        private static final int[][] PALETTES = {
            {0x080E22, 0x101C37, 0x23365E, 0x233058, 0x151D43, 0x0B1430, 0x09122B},
            {0x4D354A, 0x8C5256, 0xF5A066, 0xECB58B, 0x8C89AE, 0x525F9C, 0x425890},
            {0x614A76, 0xAC7CA4, 0xFFC2C7, 0xF2AEDB, 0xB3A8ED, 0x819CE0, 0x7298DC},
            {0x100D25, 0x1D1739, 0x352653, 0x211B45, 0x111535, 0x0A1128, 0x080E23}
        };

        /**
         * Tables hold SLICES + 1 entries, so index i + 1 stays valid for the last slice and wraps
         * to the same point as index 0.
         */
        private final double[] sin = new double[SLICES + 1];
        private final double[] cos = new double[SLICES + 1];
        private final double[] ringRadius = new double[RINGS.length];
        /**
         * Each star stores x, y, z, half size and base alpha.
         */
        private final double[][] stars = new double[192][5];

        Sky() {
            for (int i = 0; i <= SLICES; i++) {
                sin[i] = Math.sin(TAU * i / SLICES);
                cos[i] = Math.cos(TAU * i / SLICES);
            }
            // Horizontal radius of each ring on the unit sphere, e.g. RINGS 0.6 gives sqrt(1 -
            // 0.36) = 0.8 and both poles give 0.
            for (int i = 0; i < RINGS.length; i++) ringRadius[i] = Math.sqrt(1.0 - RINGS[i] * RINGS[i]);
            // Fixed seed gives the same star layout on every construction.
            Random random = new Random(738_402L); // deterministische Starposition
            for (double[] star : stars) {
                double alpha = random.nextDouble() * TAU;
                // Heights from 0.10 to 0.98 of the radius keep stars above the horizon and away
                // from the zenith, so y lies between 7.6 and about 74.5.
                double yUnit = 0.10 + 0.88 * random.nextDouble();
                double radius = Math.sqrt(1.0 - yUnit * yUnit);
                star[0] = 76.0 * radius * Math.sin(alpha);
                star[1] = 76.0 * yUnit;
                star[2] = 76.0 * radius * Math.cos(alpha);
                // Half sizes from 0.045 to 0.16 and base alphas from 0.32 to 1.0.
                star[3] = 0.045 + random.nextDouble() * 0.115;
                star[4] = 0.32 + random.nextDouble() * 0.68;
            }
        }

        @Override
        public void render(float partialTicks, WorldClient world, Minecraft mc) {
            int look = LOOK.index();
            float rain = world.func_72867_j(partialTicks);
            // The value in rain darkens the dome by up to 52 percent, e.g. rain 1.0 gives
            // intensity 0.48.
            float intensity = 1.0F - 0.52F * rain;

            GL11.glPushMatrix();
            // The matrix and the listed attribute groups are pushed here and popped in finally, so
            // the GL state changes below do not leak into later rendering even when drawing
            // throws.
            GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT
                    | GL11.GL_LIGHTING_BIT | GL11.GL_CURRENT_BIT);
            try {
                // Kuppel bei geringer Sichtweite entsprechend verkleinern.
                float fog = Math.min(1.0F, mc.field_71474_y.field_151451_c * 12.0F / RADIUS);
                // Example: a setting of 4 gives 48 / 82, about 0.585, while 7 or more gives 84 /
                // 82, capped at 1.0.
                GL11.glScalef(fog, fog, fog);
                GL11.glDisable(GL11.GL_TEXTURE_2D);
                GL11.glDisable(GL11.GL_FOG);
                GL11.glDisable(GL11.GL_CULL_FACE);
                GL11.glDisable(GL11.GL_DEPTH_TEST);
                GL11.glDisable(GL11.GL_LIGHTING);
                GL11.glDisable(GL11.GL_ALPHA_TEST);
                GL11.glDisable(GL11.GL_BLEND);
                // With depth writes and depth testing off, the sky never hides world geometry
                // drawn afterwards.
                GL11.glDepthMask(false);
                GL11.glShadeModel(GL11.GL_SMOOTH);

                Tessellator tessellator = Tessellator.func_178181_a();
                WorldRenderer buffer = tessellator.func_178180_c();
                buffer.func_181668_a(7, DefaultVertexFormats.field_181706_f);
                // Each cell between two rings and two slices gets four corners, lower ring first,
                // with colours taken from the matching palette entries.
                for (int ring = 0; ring < RINGS.length - 1; ring++)
                    for (int i = 0; i < SLICES; i++) {
                        dome(buffer, ring, i, PALETTES[look][ring], intensity);
                        dome(buffer, ring, i + 1, PALETTES[look][ring], intensity);
                        dome(buffer, ring + 1, i + 1, PALETTES[look][ring + 1], intensity);
                        dome(buffer, ring + 1, i, PALETTES[look][ring + 1], intensity);
                    }
                tessellator.func_78381_a();

                // Overlays use alpha blending over the dome, so vertices with alpha 0 fade out
                // smoothly.
                GL11.glEnable(GL11.GL_BLEND);
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                buffer.func_181668_a(7, DefaultVertexFormats.field_181706_f);
                // Stars fade with rain down to 5 percent at rain 1.0.
                if ((look == 0 || look == 3) && STARS.on()) stars(buffer, 1.0F - rain * 0.95F);
                if (look == 0) {
                    // Phase completes one full turn every 4800 units of func_82737_E(); with
                    // reduced motion it stays at 0 and the aurora does not move.
                    double phase = Accessibility.REDUCE_MOTION.on() ? 0.0
                        : (world.func_82737_E() % 4_800L + partialTicks) * TAU / 4_800.0;
                    aurora(buffer, phase, 1.0F - rain);
                } else disc(buffer, look, 1.0F - rain);
                tessellator.func_78381_a();
            } finally {
                GL11.glPopAttrib();
                GL11.glPopMatrix();
            }
        }

        private void dome(WorldRenderer buffer, int ring, int slice, int color, float intensity) {
            // Ring radius times 82 gives the horizontal distance, and the RINGS value times 82
            // gives the height.
            double radius = RADIUS * ringRadius[ring];
            vertex(buffer, cos[slice] * radius, RADIUS * RINGS[ring], sin[slice] * radius, color, intensity, 1.0F);
        }

        private void stars(WorldRenderer buffer, float alphaScale) {
            for (double[] star : stars) {
                double x = star[0], y = star[1], z = star[2], size = star[3];
                float alpha = (float) star[4] * alphaScale;
                // Four points form a diamond around the star centre, with bluish side points and
                // white top and bottom points.
                vertex(buffer, x - size, y, z, 0xD5E8FF, 1.0F, alpha);
                vertex(buffer, x, y + size, z - size, 0xFFFFFF, 1.0F, alpha);
                vertex(buffer, x + size, y, z, 0xD5E8FF, 1.0F, alpha);
                vertex(buffer, x, y - size, z + size, 0xFFFFFF, 1.0F, alpha);
            }
        }

        private void aurora(WorldRenderer buffer, double phase, float alphaScale) {
            // Two bands: green at base height 20 and violet at 32, each waving 4 units three times
            // around the circle at radius 63, offset by the band index.
            for (int band = 0; band < 2; band++) {
                int color = band == 0 ? 0x5EF4C8 : 0xAD8EFF;
                for (int i = 0; i < SLICES; i++) {
                    double leftAngle = TAU * i / SLICES, rightAngle = TAU * (i + 1) / SLICES;
                    double leftY = 20 + band * 12 + 4.0 * Math.sin(leftAngle * 3.0 + phase + band);
                    double rightY = 20 + band * 12 + 4.0 * Math.sin(rightAngle * 3.0 + phase + band);
                    // Per slice, alpha rises from 0 at the wave to 0.54 seven units higher, then
                    // falls back to 0 at twenty units, giving a soft curtain.
                    vertex(buffer, cos[i] * 63.0, leftY, sin[i] * 63.0, color, 1.0F, 0.0F);
                    vertex(buffer, cos[i + 1] * 63.0, rightY, sin[i + 1] * 63.0, color, 1.0F, 0.0F);
                    vertex(buffer, cos[i + 1] * 63.0, rightY + 7.0, sin[i + 1] * 63.0, color, 1.0F,
                        alphaScale * 0.54F);
                    vertex(buffer, cos[i] * 63.0, leftY + 7.0, sin[i] * 63.0, color, 1.0F, alphaScale * 0.54F);
                    vertex(buffer, cos[i] * 63.0, leftY + 7.0, sin[i] * 63.0, color, 1.0F, alphaScale * 0.54F);
                    vertex(buffer, cos[i + 1] * 63.0, rightY + 7.0, sin[i + 1] * 63.0, color, 1.0F, alphaScale * 0.54F);
                    vertex(buffer, cos[i + 1] * 63.0, rightY + 20.0, sin[i + 1] * 63.0, color, 1.0F, 0.0F);
                    vertex(buffer, cos[i] * 63.0, leftY + 20.0, sin[i] * 63.0, color, 1.0F, 0.0F);
                }
            }
        }

        private void disc(WorldRenderer buffer, int look, float alphaScale) {
            // Golden Hour is a warm yellow, Cotton Candy a pale pink, and any other look (Deep
            // Space) violet; Deep Space gets radius 9 and the others 5, with the glow reaching 1.8
            // times that, e.g. 16.2 for radius 9.
            int color = look == 1 ? 0xFFF0BB : look == 2 ? 0xFFF2F7 : 0xBB9CF5;
            double sunRadius = look == 3 ? 9.0 : 5.0, glowRadius = sunRadius * 1.8;
            double height = look == 1 ? 16.0 : 29.0;
            for (int i = 0; i < SLICES; i++) {
                double leftX = 19.0 + cos[i] * sunRadius, leftY = height + sin[i] * sunRadius;
                double rightX = 19.0 + cos[i + 1] * sunRadius, rightY = height + sin[i + 1] * sunRadius;
                // Centre at x 19, z 63 with full brightness, rim at 0.88 brightness; the glow goes
                // from the centre and rim out to zero alpha at glowRadius.
                vertex(buffer, 19.0, height, 63.0, color, 1.0F, alphaScale);
                vertex(buffer, leftX, leftY, 63.0, color, 0.88F, alphaScale);
                vertex(buffer, rightX, rightY, 63.0, color, 0.88F, alphaScale);

                vertex(buffer, 19.0, height, 63.0, color, 1.0F, alphaScale);
                vertex(buffer, leftX, leftY, 63.0, color, 0.88F, alphaScale * 0.28F);
                vertex(buffer, rightX, rightY, 63.0, color, 0.88F, alphaScale * 0.28F);
                vertex(buffer, 19.0 + cos[i + 1] * glowRadius, height + sin[i + 1] * glowRadius, 63.0,
                    color, 1.0F, 0.0F);
                vertex(buffer, 19.0 + cos[i] * glowRadius, height + sin[i] * glowRadius, 63.0, color,
                    1.0F, 0.0F);
            }
        }

        private static void vertex(WorldRenderer buffer, double x, double y, double z, int rgb,
                float brightness, float alpha) {
            // Unpacks 0xRRGGBB into channels scaled by brightness, e.g. 0xF5A066 gives 0.961,
            // 0.627 and 0.4 before scaling; alpha is passed unchanged.
            buffer.func_181662_b(x, y, z).func_181666_a(((rgb >> 16) & 255) / 255.0F * brightness,
                (((rgb >> 8) & 255) / 255.0F) * brightness, ((rgb & 255) / 255.0F) * brightness, alpha)
                .func_181675_d();
        }
    }
}
