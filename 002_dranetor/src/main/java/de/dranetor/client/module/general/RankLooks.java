/*
 * Draws a player's pet or aura cosmetic after the player is rendered and ignores every other slot.
 * It saves the lighting, culling, blending, texturing, depth-write and blend-function state. It
 * then sets up a transform and the shape mode through CosmeticModules and lets RankPets or
 * RankAuras fill a single tessellator buffer. The saved state is restored in finally.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.module.Accessibility;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.client.event.RenderPlayerEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

final class RankLooks {
	private RankLooks() {
	}

	static void draw(RenderPlayerEvent.Post event, CosmeticRanks.Item item) {
		if (!item.slot.equals("pets") && !item.slot.equals("aura"))
			return;
		// Time in seconds at 20 ticks per second. Reduced motion freezes it at 0, which also stops
		// the pet from bobbing.
		float t = Accessibility.REDUCE_MOTION.on() ? 0f : (event.entityPlayer.field_70173_aa + event.partialRenderTick) / 20f;
		// Offset the phase by level and variant so different pets don't move in sync.
		if (!Accessibility.REDUCE_MOTION.on() && item.slot.equals("pets"))
			t += item.level * 2.11f + item.variant * 1.71f;
		// Forces full alpha and shifts the rank color toward a pale tint by 8% per variant, so
		// variant 2 mixes 16%.
		int color = 0xFF000000 | RankTextures.mix(CosmeticRanks.get(item.rank).color, 0xE5F6FF, item.variant * 0.08f);
		boolean light = GL11.glIsEnabled(GL11.GL_LIGHTING), cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		boolean blend = GL11.glIsEnabled(GL11.GL_BLEND), texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
		boolean write = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		int src = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), dst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
		int srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
		// Records whether beginShapes returned, so endShapes runs only after a successful begin.
		boolean begun = false;
		GlStateManager.func_179094_E();
		try {
			CosmeticModules.beginShapes();
			begun = true;
			if (item.slot.equals("pets")) {
				CosmeticModules.toBody(event);
				if (!RankMoments.petAnchor(event))
					// Default shoulder position when no anchor applies.
					GlStateManager.func_179137_b(-0.72, 1.48 + Math.sin(t * 1.7 + item.variant) * 0.018
							+ RankMoments.petCheer(event.entityPlayer), -0.06);
				GlStateManager.func_179114_b((float) Math.sin(t * 0.45) * 3f, 0f, 1f, 0f);
				float breath = Accessibility.REDUCE_MOTION.on() ? 0f : (float) Math.sin(t * 1.7) * 0.006f;
				// Gestures are sampled 0.08 s behind the main time so they trail the rest of the
				// motion.
				float follow = t - 0.08f;
				float look = PetMotion.action(follow, 0), stretch = PetMotion.action(follow, 1);
				float greet = PetMotion.action(follow, 2), special = PetMotion.action(follow, 3);
				GlStateManager.func_179137_b(0, greet * 0.015, 0);
				GlStateManager.func_179114_b(look * PetMotion.lookYaw(follow) * 0.3f, 0f, 1f, 0f);
				GlStateManager.func_179114_b(greet * PetMotion.nod(follow) * 2f
						+ special * (float) Math.sin((PetMotion.cycle(follow, 24f) - 20f) * 3f) * 1.5f, 0f, 0f, 1f);
				// Breathing narrows width and depth by half of what it adds to height; stretch
				// narrows them by 0.01 per unit while adding 0.025 to height.
				GlStateManager.func_179152_a(1f - breath * 0.5f - stretch * 0.01f, 1f + breath + stretch * 0.025f,
						1f - breath * 0.5f - stretch * 0.01f);
			} else {
				GlStateManager.func_179137_b(event.x, event.y + 0.045, event.z);
				// The aura draws with depth writes off; the saved mask is restored in finally.
				GlStateManager.func_179132_a(false);
			}
			Tessellator tessellator = Tessellator.func_178181_a();
			WorldRenderer buffer = tessellator.func_178180_c();
			buffer.func_181668_a(7, DefaultVertexFormats.field_181706_f);
			if (item.slot.equals("pets"))
				RankPets.draw(buffer, item.level, item.variant, t, color);
			else
				RankAuras.draw(buffer, item.level, item.variant, t, color);
			tessellator.func_78381_a();
		} finally {
			if (begun)
				CosmeticModules.endShapes();
			GlStateManager.func_179121_F();
			// Each saved state is restored to its exact earlier value rather than a fixed default,
			// so whatever the surrounding render had set survives this draw. The color is then
			// reset to opaque white.
			GlStateManager.func_179120_a(src, dst, srcA, dstA);
			GlStateManager.func_179132_a(write);
			if (light)
				GlStateManager.func_179145_e();
			else
				GlStateManager.func_179140_f();
			if (cull)
				GlStateManager.func_179089_o();
			else
				GlStateManager.func_179129_p();
			if (blend)
				GlStateManager.func_179147_l();
			else
				GlStateManager.func_179084_k();
			if (texture)
				GlStateManager.func_179098_w();
			else
				GlStateManager.func_179090_x();
			GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
		}
	}

}
