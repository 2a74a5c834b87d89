/*
 * Draws the shop's premium looks around a player after the normal model is rendered. draw picks a
 * branch from the selected look: miniMe renders a shrunken copy of the player's own skin model
 * beside the body, and aura builds flat rings, ribbons and diamonds in one tessellator batch.
 * Every other look goes to ShopSkyLooks. One time value in seconds drives all animation and is
 * pinned to zero when Accessibility.REDUCE_MOTION is on. The two companion models are static and
 * reused for every player, so miniMe rewrites their per-player state before each render; arc and
 * shard are package-visible so ShopSkyLooks can reuse them for its halo.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.module.Accessibility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EnumPlayerModelParts;
import net.minecraftforge.client.event.RenderPlayerEvent;

import org.lwjgl.opengl.GL11;

/**
 * Premium shop looks drawn around the player, including the animated mini companion.
 */
final class ShopPremiumLooks {
    /**
     * One shared model per arm width; miniMe picks one by the player's skin type on every frame.
     */
    private static final ModelPlayer MINI_CLASSIC = new MiniCompanion(false);
    private static final ModelPlayer MINI_SLIM = new MiniCompanion(true);
    /**
     * Full circle in radians, used as the sweep of closed rings and to space repeated shapes
     * evenly.
     */
    private static final double TURN = Math.PI * 2D;

    private ShopPremiumLooks() {
    }

    /**
     * Player model whose pose hook adds idle head turns, nods, reaches and waves on top of the
     * normal pose, and damps them as limb movement grows.
     */
    static final class MiniCompanion extends ModelPlayer {
        MiniCompanion(boolean slim) {
            super(0F, slim);
        }

        @Override
        public void func_78087_a(float walk, float amount, float age, float yaw, float pitch,
                float scale, Entity entity) {
            super.func_78087_a(walk, amount, age, yaw, pitch, scale, entity);
            // With reduced motion the pose stays exactly as the super call set it.
            if (Accessibility.REDUCE_MOTION.on()) {
                return;
            }
            // miniMe passes time*20 as age, so this recovers the same seconds value.
            float ticks = age / 20F;
            // Movement damping: amount is clamped at 0, doubled and capped at 1, so any amount of
            // 0.5 or more gives the same calm. calm is 1 minus 0.85 times the eased value and
            // scales every action weight below.
            float calm = 1F - PetMotion.ease(Math.min(1F, Math.max(0F, amount) * 2F)) * 0.85F;
            float turn = PetMotion.action(ticks, 0) * calm;
            float reach = PetMotion.action(ticks, 1) * calm;
            float wave = PetMotion.action(ticks, 2) * calm;
            float nod = PetMotion.action(ticks, 3) * calm;

            // Head yaw and roll both follow lookYaw, the roll with opposite sign and a much
            // smaller scale; the nod is sampled six seconds behind the clock.
            field_78116_c.field_78796_g += turn * PetMotion.lookYaw(ticks) * 0.0174533F;
            field_78116_c.field_78795_f += nod * PetMotion.nod(ticks - 6F) * 0.08F;
            field_78116_c.field_78808_h = -turn * PetMotion.lookYaw(ticks) * 0.002F;
            // Arm actions are sampled 0.10 s behind the head, so the arms trail the head slightly;
            // these values replace the reach and wave taken above.
            float arm = ticks - 0.10F;
            reach = PetMotion.action(arm, 1) * calm;
            wave = PetMotion.action(arm, 2) * calm;
            // Reach rolls both arms outward by opposite amounts, and wave lifts one arm by pitch.
            field_178724_i.field_78808_h -= reach * 0.58F;
            field_178723_h.field_78808_h += reach * 0.58F;
            field_178723_h.field_78795_f -= wave * 2.05F;
            // While waving, that arm's roll wobbles around 0.25 by sin((cycle(arm, 24) - 14) * 7)
            // * 0.13.
            field_178723_h.field_78808_h += wave * (0.25F
                    + (float) Math.sin((PetMotion.cycle(arm, 24F) - 14F) * 7F) * 0.13F);

            // Copy the changed head and arm rotations onto the layers miniMe toggles with the HAT
            // and sleeve settings, so those overlays follow the adjusted pose.
            func_178685_a(field_78116_c, field_178720_f);
            func_178685_a(field_178724_i, field_178734_a);
            func_178685_a(field_178723_h, field_178732_b);
        }
    }

    static void draw(RenderPlayerEvent.Post event, ShopItems.NativeLook look) {
        boolean still = Accessibility.REDUCE_MOTION.on();
        // Tick counter plus the partial tick, divided by 20 ticks per second, gives smooth
        // seconds; e.g. 100 ticks plus 0.5 partial gives 5.025 s.
        float time = still ? 0F : (event.entityPlayer.field_70173_aa + event.partialRenderTick) / 20F;
        switch (look) {
        case MINI_ME:
            miniMe(event, time, still);
            break;
        case AURORA:
        case EMBER:
        case ORBIT:
            aura(event, look, time);
            break;
        // These looks draw nothing in this method.
        case STAR_TRAIL:
        case MOON_STEPS:
        case CAPE_STARS:
        case CAPE_FOREST:
        case CAPE_SUN:
        case COLLECTION_CAPE:
            break;
        // Everything else, including NONE, goes to ShopSkyLooks, which returns early on NONE.
        default:
            ShopSkyLooks.draw(event, look, time);
            break;
        }
    }

    private static void miniMe(RenderPlayerEvent.Post event, float time, boolean still) {
        // A client player is needed for the skin type, the model-part settings and the skin
        // texture.
        if (!(event.entityPlayer instanceof AbstractClientPlayer)) {
            return;
        }
        AbstractClientPlayer player = (AbstractClientPlayer) event.entityPlayer;
        ModelPlayer mini = "slim".equals(player.func_175154_l()) ? MINI_SLIM : MINI_CLASSIC;
        // Every flag and visibility is rewritten on each call, because the static model keeps
        // whatever the previous player left on it.
        mini.field_78091_s = false;
        mini.field_178720_f.field_78806_j = player.func_175148_a(EnumPlayerModelParts.HAT);
        mini.field_178730_v.field_78806_j = player.func_175148_a(EnumPlayerModelParts.JACKET);
        mini.field_178734_a.field_78806_j = player.func_175148_a(EnumPlayerModelParts.LEFT_SLEEVE);
        mini.field_178732_b.field_78806_j = player.func_175148_a(EnumPlayerModelParts.RIGHT_SLEEVE);
        mini.field_178733_c.field_78806_j = player.func_175148_a(EnumPlayerModelParts.LEFT_PANTS_LEG);
        mini.field_178731_d.field_78806_j = player.func_175148_a(EnumPlayerModelParts.RIGHT_PANTS_LEG);
        // Reduced motion freezes the legs as well as the extra pose.
        float walk = still ? 0F : player.field_70754_ba;
        float amount = still ? 0F : CosmeticModules.lerp(player.field_70722_aY, player.field_70721_aZ,
                event.partialRenderTick);
        // The texture binding and texture enable state are read before drawing and restored in
        // finally, because the skin bind and texture enable below change both.
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        boolean texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        GlStateManager.func_179094_E();
        try {
            CosmeticModules.toBody(event);
            // Places the companion beside the body; the y term bobs it by ±0.018 at 1.7 rad per
            // second.
            GlStateManager.func_179109_b(-0.79F, 1.20F + (float) Math.sin(time * 1.7F) * 0.018F, -0.13F);
            GlStateManager.func_179114_b(180F, 0F, 1F, 0F);
            // Shrinks the model to 0.44 and flips x and y, so the model's downward-growing parts
            // stand upright; the next translate runs in this scaled space.
            GlStateManager.func_179152_a(-0.44F, -0.44F, 0.44F);
            GlStateManager.func_179109_b(0F, -1.5F, 0F);
            GlStateManager.func_179098_w();
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            Minecraft.func_71410_x().func_110434_K().func_110577_a(player.func_110306_p());
            // age is time*20, so MiniCompanion's division by 20 gives back seconds. Head yaw sways
            // ±3 and pitch ±0.8, and 0.0625 is 1/16 per model unit.
            mini.func_78088_a(player, walk, amount, time * 20F,
                    still ? 0F : (float) Math.sin(time * 0.45F) * 3F,
                    still ? 0F : (float) Math.sin(time * 0.85F) * 0.8F, 0.0625F);
        } finally {
            GlStateManager.func_179144_i(previousTexture);
            if (!texture) {
                GlStateManager.func_179090_x();
            }
            GlStateManager.func_179121_F();
        }
    }

    private static void aura(RenderPlayerEvent.Post event, ShopItems.NativeLook look, float time) {
        // Depth writing is turned off for the batch, and the saved mask is restored in finally
        // even when drawing throws.
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        CosmeticModules.beginShapes();
        try {
            GlStateManager.func_179132_a(false);
            // Moves the origin to the player's render position, lifted 0.045 so the shapes sit
            // just above the feet.
            GlStateManager.func_179137_b(event.x, event.y + 0.045D, event.z);
            Tessellator tessellator = Tessellator.func_178181_a();
            WorldRenderer world = tessellator.func_178180_c();
            // Every helper below emits four vertices per shape, so all three looks share this one
            // batch, which is drawn once after the switch.
            world.func_181668_a(7, DefaultVertexFormats.field_181706_f);

            switch (look) {
            case AURORA:
                // A full thin ring plus two ribbons moving in opposite directions, the second
                // starting half a turn away.
                arc(world, 0.62D, 0.021D, 0D, TURN, 0xA04DEBC5);
                ribbon(world, 0.76D, time * 0.52D, time, 0xD05FEFCA);
                ribbon(world, 0.83D, -time * 0.40D + Math.PI, time + 1.6D, 0xC0BD86FF);
                break;
            case EMBER:
                for (int i = 0; i < 3; i++) {
                    // Three 1.68 rad arcs spaced evenly and rotating backwards at 0.35 rad/s.
                    arc(world, 0.63D, 0.044D, i * TURN / 3D - time * 0.35D, 1.68D, 0xCCFF934C);
                }
                for (int i = 0; i < 10; i++) {
                    // Each of ten sparks has its own phase, and life loops from 0 to 1 about every
                    // 1.92 s. Alpha is 220*sin(π·life): 0 at birth and death and 220 at life 0.5.
                    // Over its life a spark rises from 0.07 to 0.50, drifts out from 0.72 to 0.81
                    // and shrinks from 0.044 to 0.022.
                    double life = (i * 0.37D + time * 0.52D) % 1D;
                    double angle = i * TURN / 10D + time * 0.57D;
                    int alpha = (int) (220D * Math.sin(Math.PI * life));
                    shard(world, 0.72D + life * 0.09D, angle, 0.07D + life * 0.43D,
                            0.022D + 0.022D * (1D - life), (alpha << 24) | 0xFFD479);
                }
                break;
            case ORBIT:
                arc(world, 0.58D, 0.020D, 0D, TURN, 0xA060BDFF);
                // Six 0.56 rad arcs centered on angles rotating at 0.60 rad/s, each with a diamond
                // at its middle that bobs ±0.035 out of phase by index.
                for (int i = 0; i < 6; i++) {
                    double angle = i * TURN / 6D + time * 0.60D;
                    arc(world, 0.80D, 0.026D, angle - 0.28D, 0.56D, 0xC889CFFF);
                    shard(world, 0.80D, angle, 0.13D + 0.035D * Math.cos(time * 2.1D + i),
                            0.052D, 0xF0D5F7FF);
                }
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

    static void arc(WorldRenderer world, double radius, double width, double start, double sweep,
            int color) {
        // At least 8 segments, about nine per radian: a full turn gives ceil(56.55) = 57 segments,
        // and a 0.56 sweep gives ceil(5.04) = 6, raised to 8. Each segment is a flat quad at y = 0
        // spanning radius ± width.
        int steps = Math.max(8, (int) Math.ceil(sweep * 9.0D));
        for (int i = 0; i < steps; i++) {
            double a = start + sweep * i / steps;
            double b = start + sweep * (i + 1) / steps;
            point(world, radius - width, a, 0D, color);
            point(world, radius + width, a, 0D, color);
            point(world, radius + width, b, 0D, color);
            point(world, radius - width, b, 0D, color);
        }
    }

    private static void ribbon(WorldRenderer world, double radius, double start, double time,
            int color) {
        // 24 segments span 2.5 rad from start. The bottom edge at height 0.045 takes the color's
        // alpha scaled by sin(u·π), so it fades to 0 at both ends and peaks midway. The top edge
        // sits 0.035 further out, waves at 0.29 ± 0.10 with sin(3a − time), and keeps only the RGB
        // bits, so its alpha is 0 and the band fades upward.
        for (int i = 0; i < 24; i++) {
            double u = i / 24D;
            double v = (i + 1) / 24D;
            double a = start + 2.5D * u;
            double b = start + 2.5D * v;
            int aColor = ((int) ((color >>> 24) * Math.sin(u * Math.PI)) << 24) | (color & 0x00FFFFFF);
            int bColor = ((int) ((color >>> 24) * Math.sin(v * Math.PI)) << 24) | (color & 0x00FFFFFF);
            point(world, radius, a, 0.045D, aColor);
            point(world, radius + 0.035D, a, 0.29D + 0.10D * Math.sin(3.0D * a - time),
                    color & 0x00FFFFFF);
            point(world, radius + 0.035D, b, 0.29D + 0.10D * Math.sin(3.0D * b - time),
                    color & 0x00FFFFFF);
            point(world, radius, b, 0.045D, bColor);
        }
    }

    static void shard(WorldRenderer world, double radius, double angle, double y, double size,
            int color) {
        // Outward-facing diamond: the side corners sit size/radius radians to either side, so
        // their arc distance is about size, and the top and bottom corners sit 1.65 times size
        // above and below y.
        point(world, radius, angle - size / radius, y, color);
        point(world, radius, angle, y + size * 1.65D, color);
        point(world, radius, angle + size / radius, y, color);
        point(world, radius, angle, y - size * 1.65D, color);
    }

    private static void point(WorldRenderer world, double radius, double angle, double y,
            int color) {
        // Converts polar coordinates to x/z around the current origin, with y unchanged.
        CosmeticModules.vertex(world, Math.cos(angle) * radius, y, Math.sin(angle) * radius, color);
    }
}
