/*
 * Decides for each particle whether it lies inside the camera frustum, so the caller can skip
 * drawing it. Each render pass is bracketed by begin() and end(). begin() arms culling only when
 * the performance option, the fast render path and a loaded world allow it and the budget grants
 * the pass. While armed, visible() samples the clipping matrix once and tests an interpolated,
 * camera-relative box for each vanilla particle. Whenever culling is not armed, visible() answers
 * true, so particles are drawn as before. The three counters add up across passes, because neither
 * begin() nor reset() clears them.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.general.PerformanceModules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.EntityFX;
import net.minecraft.client.renderer.culling.ClippingHelperImpl;

/** Frustum culling for vanilla particles within a render pass, limited by a cull budget. */
public final class ParticleVisibility {
    /**
     * Planes shared by every visible() call of a pass; begin() and reset() empty them, and they
     * are filled lazily on the first tested particle.
     */
    private static final ParticleFrustum FRUSTUM = new ParticleFrustum();
    private static final ParticleCullBudget BUDGET = new ParticleCullBudget();
    /**
     * Only begin() can set this to true, and only when the budget grants the pass; end() and
     * reset() clear it.
     */
    private static boolean active;
    /**
     * Set once the frustum holds this pass's matrix, so the clipping array is read at most once
     * per pass.
     */
    private static boolean sampled;
    /**
     * Last world and view entity, compared by reference in begin() to notice a world or camera
     * change.
     */
    private static Object world;
    private static Object view;
    /**
     * Running totals since class load of tested particles, culled particles and matrix reads.
     */
    public static long tested;
    public static long skipped;
    public static long matrixSamples;

    private ParticleVisibility() {
    }

    public static void begin() {
        active = false;
        sampled = false;
        FRUSTUM.clear();
        Minecraft minecraft = Minecraft.func_71410_x();
        if (!PerformanceModules.particleFrustumCulling() || !RenderCompatibility.fastPath() || minecraft == null
                || minecraft.field_71441_e == null || minecraft.field_71474_y.field_74337_g) {
            reset();
            return;
        }
        Object current = minecraft.func_175606_aa();
        // A different world or camera entity, checked by identity, restarts the budget, so earlier
        // outcomes don't carry over.
        if (world != minecraft.field_71441_e || view != current) {
            BUDGET.reset();
        }
        world = minecraft.field_71441_e;
        view = current;
        active = BUDGET.beginPass();
    }

    public static void end() {
        // endPass runs even when begin() returned early without arming culling.
        BUDGET.endPass();
        active = false;
    }

    public static void reset() {
        sampled = false;
        active = false;
        view = null;
        world = null;
        FRUSTUM.clear();
        BUDGET.reset();
    }

    public static boolean visible(
            final EntityFX particle,
            final float partial,
            final float scale,
            final float offsetX,
            final float offsetY,
            final float offsetZ,
            final float diagonalXY,
            final float diagonalXZ) {
        // Class names are matched exactly, so a subclass of a listed type is never culled and
        // always drawn.
        if (!active || !BUDGET.testing() || !vanilla(particle.getClass())) {
            return true;
        }
        // The matrix is read at the first tested particle rather than in begin(), so a pass with
        // no candidate particle samples nothing.
        if (!sampled) {
            FRUSTUM.set(ClippingHelperImpl.func_78558_a().field_78557_a);
            sampled = true;
            matrixSamples++;
        }
        // The position is interpolated between the previous and current tick, then shifted by
        // EntityFX's static offsets; e.g. previous 10, current 12 and partial 0.25 give 10.5
        // before the shift.
        float x = (float) (particle.field_70169_q + (particle.field_70165_t - particle.field_70169_q) * partial
                - EntityFX.field_70556_an);
        float y = (float) (particle.field_70167_r + (particle.field_70163_u - particle.field_70167_r) * partial
                - EntityFX.field_70554_ao);
        float z = (float) (particle.field_70166_s + (particle.field_70161_v - particle.field_70166_s) * partial
                - EntityFX.field_70555_ap);
        // Base margin of 0.1 per unit of scale, e.g. scale 2 gives 0.2, fed into each axis extent.
        float size = 0.1F * scale;
        tested++;
        // Box test with per-axis extents; Y passes 0 as its diagonal, so only X and Z are widened
        // by the diagonal terms.
        boolean visible = FRUSTUM.visible(
                x,
                y,
                z,
                ParticleFrustum.extent(x, offsetX, diagonalXY, size),
                ParticleFrustum.extent(y, offsetY, 0.0F, size),
                ParticleFrustum.extent(z, offsetZ, diagonalXZ, size));
        // Every culled result is reported to the budget, whose testing() answer gates the culling
        // path above.
        BUDGET.record(!visible);
        if (!visible) skipped++;
        return visible;
    }

    /**
     * Matches the exact runtime class name against a fixed list; the nested spark class is named
     * in binary form with '$', and the base EntityFX is itself included.
     */
    static boolean vanilla(final Class<?> type) {
        return switch (type.getName()) {
            case "net.minecraft.client.particle.EntityAuraFX", "net.minecraft.client.particle.EntityBlockDustFX",
                 "net.minecraft.client.particle.EntityBreakingFX", "net.minecraft.client.particle.EntityBubbleFX",
                 "net.minecraft.client.particle.EntityCloudFX", "net.minecraft.client.particle.EntityCritFX",
                 "net.minecraft.client.particle.EntityCrit2FX", "net.minecraft.client.particle.EntityDiggingFX",
                 "net.minecraft.client.particle.EntityDropParticleFX",
                 "net.minecraft.client.particle.EntityEnchantmentTableParticleFX",
                 "net.minecraft.client.particle.EntityExplodeFX",
                 "net.minecraft.client.particle.EntityFirework$SparkFX", "net.minecraft.client.particle.EntityFishWakeFX",
                 "net.minecraft.client.particle.EntityFlameFX", "net.minecraft.client.particle.EntityHeartFX",
                 "net.minecraft.client.particle.EntityLavaFX", "net.minecraft.client.particle.EntityNoteFX",
                 "net.minecraft.client.particle.EntityPortalFX", "net.minecraft.client.particle.EntityRainFX",
                 "net.minecraft.client.particle.EntityReddustFX", "net.minecraft.client.particle.EntitySmokeFX",
                 "net.minecraft.client.particle.EntitySnowShovelFX",
                 "net.minecraft.client.particle.EntitySpellParticleFX",
                 "net.minecraft.client.particle.EntitySplashFX", "net.minecraft.client.particle.EntitySuspendFX",
                 "net.minecraft.client.particle.EntityFX" -> true;
            default -> false;
        };
    }
}
