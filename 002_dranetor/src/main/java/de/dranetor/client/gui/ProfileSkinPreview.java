/*
 * Renders the player model and its equipped cosmetics in GUI space, with the head tilting toward
 * the mouse when motion is allowed. The skin, cape and model type come from the local player when
 * one exists; otherwise they are looked up once from the session profile, and the lookup's
 * callback can later replace them. draw() records a wide set of GL state before drawing and
 * restores all of it in a finally block, so the surrounding screen gets its state back even if
 * drawing throws. turn() and face() only pick which way the model faces on the next draw.
 */
package de.dranetor.client.gui;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.general.EquippedCosmeticPreview;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

/** Reusable live player hologram. */
final class ProfileSkinPreview {
	/**
	 * Static models shared by every preview, so draw() resets their flags each time before
	 * rendering.
	 */
	private static final ModelPlayer CLASSIC = new ModelPlayer(0.0F, false);
	private static final ModelPlayer SLIM = new ModelPlayer(0.0F, true);
	private final Entity pose = new Entity(null) {
		protected void func_70088_a() { }

		protected void func_70037_a(NBTTagCompound data) { }

		protected void func_70014_b(NBTTagCompound data) { }
	};
	/**
	 * Volatile because the texture lookup callback can write these fields outside the draw call.
	 */
	private volatile ResourceLocation skin = DefaultPlayerSkin.func_177335_a();
	private volatile ResourceLocation officialCape;
	private volatile boolean slim;
	/**
	 * Makes sure the profile lookup happens at most once per preview while there is no player.
	 */
	private boolean requested;
	private int draws;
	private final EquippedCosmeticPreview equipped = new EquippedCosmeticPreview();
	private final long opened = System.nanoTime();
	private boolean back;

	void turn() { back = !back; }

	void face(boolean back) { this.back = back; }

	boolean isBack() { return back; }

	float framingScale() { return equipped.framingScale(); }

	/**
	 * The centre and feet arguments position the model on screen; scale is multiplied by the
	 * cosmetics' framing scale, and the mouse position drives the head angles.
	 */
	void draw(float centre, float feet, float scale, int mouseX, int mouseY) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g != null) {
			skin = mc.field_71439_g.func_110306_p();
			slim = "slim".equals(mc.field_71439_g.func_175154_l());
		} else if (!requested) {
			requested = true;
			GameProfile profile = mc.func_110432_I().func_148256_e();
			if (profile.getId() != null) {
				skin = DefaultPlayerSkin.func_177334_a(profile.getId());
				slim = "slim".equals(DefaultPlayerSkin.func_177332_b(profile.getId()));
				// The remote texture lookup runs only for profiles whose UUID version is not 0;
				// otherwise the default skin chosen from the UUID stays.
				if (profile.getId().version() != 0) {
					mc.func_152342_ad().func_152790_a(profile, (type, resource, texture) -> {
						if (type == MinecraftProfileTexture.Type.CAPE) officialCape = resource;
						if (type == MinecraftProfileTexture.Type.SKIN) { skin = resource; slim = "slim".equals(texture.getMetadata("model")); }
					}, false);
				}
			}
		}
		boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST), cull = GL11.glIsEnabled(GL11.GL_CULL_FACE),
				blend = GL11.glIsEnabled(GL11.GL_BLEND), light = GL11.glIsEnabled(GL11.GL_LIGHTING),
				light0 = GL11.glIsEnabled(GL11.GL_LIGHT0), light1 = GL11.glIsEnabled(GL11.GL_LIGHT1),
				colorMaterial = GL11.glIsEnabled(GL11.GL_COLOR_MATERIAL), rescale = GL11.glIsEnabled(GL12.GL_RESCALE_NORMAL),
				mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK), alpha = GL11.glIsEnabled(GL11.GL_ALPHA_TEST),
				texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
		int alphaFunc = GL11.glGetInteger(GL11.GL_ALPHA_TEST_FUNC), textureName;
		float alphaRef = GL11.glGetFloat(GL11.GL_ALPHA_TEST_REF);
		int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
				srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
		float brightX = OpenGlHelper.lastBrightnessX, brightY = OpenGlHelper.lastBrightnessY;
		int materialFace = GL11.glGetInteger(GL11.GL_COLOR_MATERIAL_FACE),
				materialMode = GL11.glGetInteger(GL11.GL_COLOR_MATERIAL_PARAMETER),
				shade = GL11.glGetInteger(GL11.GL_SHADE_MODEL),
				oldActiveTextureUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		// Switches to that texture unit before reading the binding, so the saved texture name
		// belongs to it. The finally block restores in the same order: unit, binding, then the
		// original active unit.
		GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
		textureName = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		// The lighting attribute push and the matrix push here are undone by the pop calls in the
		// finally block; they must stay paired.
		GL11.glPushAttrib(GL11.GL_LIGHTING_BIT);
		GlStateManager.func_179094_E();
		try {
			GlStateManager.func_179126_j();
			GlStateManager.func_179132_a(true);
			GlStateManager.func_179129_p();
			GlStateManager.func_179147_l();
			GlStateManager.func_179091_B();
			mc.func_110434_K().func_110577_a(skin);
			GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, Render.alpha);
			OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240.0F, 240.0F);
			RenderHelper.func_74520_c();
			GlStateManager.func_179109_b(centre, feet, 150.0F);
			scale *= equipped.framingScale();
			GlStateManager.func_179152_a(scale, scale, scale);
			GlStateManager.func_179114_b(-8.0F, 1.0F, 0.0F, 0.0F);
			// The two angles are 180 apart, so turn() shows the opposite side from the same
			// three-quarter angle.
			GlStateManager.func_179114_b(back ? 340.0F : 160.0F, 0.0F, 1.0F, 0.0F);
			GlStateManager.func_179109_b(0.0F, -1.5F, 0.0F);
			boolean motion = Design.animations() && !Accessibility.REDUCE_MOTION.on();
			// Yaw is the mouse's horizontal offset divided by 30 and clamped to ±8, so 300 px
			// right of centre gives 10, clamped to 8. Pitch uses the already framed scale and is
			// clamped to ±4.
			float yaw = motion ? Math.max(-8.0F, Math.min(8.0F, (mouseX - centre) / 30.0F)) : 0.0F,
					pitch = motion ? Math.max(-4.0F, Math.min(4.0F, (mouseY - feet + scale) / 45.0F)) : 0.0F;
			ModelPlayer model = slim ? SLIM : CLASSIC;
			// These flags are reset every draw because the model instances are shared statics.
			model.field_78091_s = false;
			model.field_78117_n = false;
			model.field_78095_p = 0.0F;
			model.func_78088_a(pose, 0.0F, 0.0F, 0.0F, yaw, pitch, 0.0625F);
			// The last argument is the number of seconds since this preview was created, or 0 when
			// motion is off.
			equipped.draw(skin, officialCape, slim, yaw, pitch,
					motion ? (System.nanoTime() - opened) / 1_000_000_000F : 0.0F);
			draws++;
		} finally {
			RenderHelper.func_74518_a();
			GL11.glPopAttrib();
			GlStateManager.func_179104_a(materialFace, materialMode);
			GlStateManager.func_179103_j(shade);
			// Lighting and the two lights are only re-enabled here. Any that were off before are
			// left to the popped lighting attribute.
			if (light) GlStateManager.func_179145_e(); if (light0) GlStateManager.func_179085_a(0); if (light1) GlStateManager.func_179085_a(1);
			if (colorMaterial) GlStateManager.func_179142_g(); else GlStateManager.func_179119_h();
			if (rescale) GlStateManager.func_179091_B(); else GlStateManager.func_179101_C();
			if (depth) GlStateManager.func_179126_j(); else GlStateManager.func_179097_i();
			if (cull) GlStateManager.func_179089_o(); else GlStateManager.func_179129_p();
			if (blend) GlStateManager.func_179147_l(); else GlStateManager.func_179084_k();
			if (alpha) GlStateManager.func_179141_d(); else GlStateManager.func_179118_c();
			GlStateManager.func_179092_a(alphaFunc, alphaRef);
			GlStateManager.func_179120_a(srcRgb, dstRgb, srcA, dstA);
			if (texture) GlStateManager.func_179098_w(); else GlStateManager.func_179090_x();
			GlStateManager.func_179132_a(mask);
			OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, brightX, brightY);
			GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
			GlStateManager.func_179144_i(textureName);
			GlStateManager.func_179138_g(oldActiveTextureUnit);
			// Resets to opaque white, since Render.alpha was applied as the draw colour.
			GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
			GlStateManager.func_179121_F();
		}
	}
}
