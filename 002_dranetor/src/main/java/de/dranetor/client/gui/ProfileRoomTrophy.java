/*
 * Draws a row of trophies as raw coloured and textured quads: bases() lays down one two-tier
 * wooden plinth per slot, and cups() builds a metal cup on each from a lathe profile, two tube
 * handles, a front medal with a star and a plaque with gem discs. Both place slot i at x = (i - (n
 * - 1) / 2) * 1.15, so with equal counts each cup stands on its plinth; for n = 3 that gives
 * -1.15, 0 and 1.15. Each method writes all its vertices into the shared Tessellator buffer and
 * issues one draw at the end.
 */
package de.dranetor.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.init.Blocks;

import org.lwjgl.opengl.GL11;

final class ProfileRoomTrophy {
	private static final int SIDES = 20;
	/**
	 * Indexed by the clamped tier in cups(), so METAL and GEM must keep the same length.
	 */
	private static final int[] METAL = { -4818109, -4080470, -3103933, -1913190, -3300016 };
	private static final int[] GEM = { -5478081, -4405046, -2050231, -9060683, -6851917 };
	/**
	 * Profile of the cup as paired rings: HEIGHT[k] and RADIUS[k] give one ring, and neighbouring
	 * rings are joined into a band. The heights rise to 1.700 and then fall back to 1.360, so the
	 * last entries trace the inside of the bowl.
	 */
	private static final double[] HEIGHT = { 0.98, 1.025, 1.075, 1.250, 1.340, 1.480, 1.640, 1.700, 1.700, 1.655,
			1.480, 1.360 };
	private static final double[] RADIUS = { 0.205, 0.205, 0.075, 0.065, 0.160, 0.255, 0.300, 0.300, 0.265, 0.265,
			0.215, 0.035 };

	/**
	 * The upper box tops out at 0.980, the same height y() scales cups from, so cups sit on the
	 * plinth whatever their scale.
	 */
	static void bases(int count) {
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		TextureAtlasSprite wood = ProfileRoomMaterials.sprite(Minecraft.func_71410_x().func_175602_ab().func_175023_a().func_178122_a(Blocks.field_150344_f.func_176203_a(5)));
		WorldRenderer body = Tessellator.func_178181_a().func_178180_c();
		body.func_181668_a(7, DefaultVertexFormats.field_181709_i);
		for (int i = 0; i < count; i++) {
			double x = (i - (count - 1) * 0.5) * 1.15;
			// Wider, flatter slab first, then a narrower block on top of it from 0.89 to 0.980.
			woodenBox(body, wood, x - 0.300, 0.85, 0.220, x + 0.300, 0.89, 0.840, -7377591);
			woodenBox(body, wood, x - 0.265, 0.89, 0.255, x + 0.265, 0.980, 0.805, -2838140);
		}
		Tessellator.func_178181_a().func_78381_a();
	}

	/**
	 * Texturing and face culling are turned off here and both are turned back on at the end,
	 * whatever their state was before the call.
	 */
	static void cups(int[] tiers) {
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glDisable(GL11.GL_CULL_FACE);
		WorldRenderer worldRenderer = Tessellator.func_178181_a().func_178180_c();
		worldRenderer.func_181668_a(7, DefaultVertexFormats.field_181709_i);
		for (int i = 0; i < tiers.length; i++) {
			// Out-of-range tiers are clamped rather than rejected, so -3 uses index 0 and 9 uses
			// index 4.
			int tier = Math.max(0, Math.min(METAL.length - 1, tiers[i]));
			double x = (i - (tiers.length - 1) * 0.5) * 1.15;
			// Only the middle slot is enlarged; for an even count it is the upper middle, such as
			// index 2 of 4.
			double scale = i == tiers.length / 2 ? 1.06 : 0.97;
			for (int layer = 0; layer < HEIGHT.length - 1; layer++) {
				for (int side = 0; side < SIDES; side++) {
					double a = side * Math.PI * 2 / SIDES;
					double b = (side + 1) * Math.PI * 2 / SIDES;
					// Bands 8 to 10, the inner bowl, get a flat 0.62, while the outside varies
					// with angle from 0.68 to 1.0 and is brightest at angle 0.5 rad.
					int shade = shade(METAL[tier], layer >= 8 ? 0.62 : 0.84 + 0.16 * Math.cos(a - 0.5));
					quad(worldRenderer, x + Math.cos(a) * RADIUS[layer] * scale, y(HEIGHT[layer], scale),
							0.530 + Math.sin(a) * RADIUS[layer] * scale, x + Math.cos(b) * RADIUS[layer] * scale,
							y(HEIGHT[layer], scale), 0.530 + Math.sin(b) * RADIUS[layer] * scale,
							x + Math.cos(b) * RADIUS[layer + 1] * scale, y(HEIGHT[layer + 1], scale),
							0.530 + Math.sin(b) * RADIUS[layer + 1] * scale,
							x + Math.cos(a) * RADIUS[layer + 1] * scale, y(HEIGHT[layer + 1], scale),
							0.530 + Math.sin(a) * RADIUS[layer + 1] * scale, shade);
				}
			}
			for (int side = 0; side < SIDES; side++) {
				double a = side * Math.PI * 2 / SIDES, b = (side + 1) * Math.PI * 2 / SIDES;
				// Caps the bottom of the inner bowl with a flat disc at the last profile ring
				// (height 1.36, radius 0.035). Two equal centre vertices make each quad a
				// triangle, and culling is off, so both sides are drawn.
				quad(worldRenderer, x, y(1.36, scale), 0.53, x, y(1.36, scale), 0.53,
						x + Math.cos(b) * 0.035 * scale, y(1.36, scale), 0.53 + Math.sin(b) * 0.035 * scale,
						x + Math.cos(a) * 0.035 * scale, y(1.36, scale), 0.53 + Math.sin(a) * 0.035 * scale,
						shade(METAL[tier], 0.52));
			}
			// One handle on each side; the sign mirrors the handle in x.
			for (int side : new int[] { -1, 1}) {
				handle(worldRenderer, x, scale, side, METAL[tier]);
			}
			medal(worldRenderer, x, y(1.49, scale), 0.530 + 0.267 * scale, 0.083 * scale,
					shade(METAL[tier], 0.70));
			// Pushed 0.010 further out in z than the medal disc, so the star sits in front of it
			// rather than at the same depth.
			star(worldRenderer, x, y(1.49, scale), 0.540 + 0.267 * scale, 0.055 * scale, -9838);
			medal(worldRenderer, x, 0.934, 0.811, 0.032, GEM[tier]);
			// The plaque lies at z 0.810, just in front of the upper plinth's front face at 0.805,
			// with a larger gem disc at 0.811 and a smaller one at 0.814.
			quad(worldRenderer, x - 0.160, 0.899, 0.810, x + 0.160, 0.899, 0.810, x + 0.160, 0.964, 0.810,
					x - 0.160, 0.964, 0.810, shade(METAL[tier], 0.72));
			medal(worldRenderer, x, 0.934, 0.814, 0.021, GEM[tier]);
		}
		Tessellator.func_178181_a().func_78381_a();
		GL11.glEnable(GL11.GL_CULL_FACE);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
	}

	/**
	 * Scales a height about the plinth top at 0.980, so a cup grows upward only. With scale 1.06,
	 * height 1.700 becomes 0.980 + 0.72 * 1.06 = 1.7432.
	 */
	private static double y(double height, double scale) {
		return 0.980 + (height - 0.980) * scale;
	}

	/**
	 * Builds half a torus. Here u sweeps from -π/2 to π/2 in 14 steps along the handle's arc, and
	 * v goes once round the tube in 8 steps; the shading is brightest where cos v is 1.
	 */
	private static void handle(WorldRenderer body, double x, double scale, int side, int color) {
		for (int seg = 0; seg < 14; seg++) {
			for (int ring = 0; ring < 8; ring++) {
				double u0 = -Math.PI / 2 + seg * Math.PI / 14, u1 = -Math.PI / 2 + (seg + 1) * Math.PI / 14;
				double v0 = ring * Math.PI / 4, v1 = (ring + 1) * Math.PI / 4;
				int shade = shade(color, 0.82 + 0.15 * Math.cos(v0));
				handleQuad(body, x, scale, side, u0, u1, v0, v1, shade);
			}
		}
	}

	private static void handleQuad(WorldRenderer body, double x, double scale, int side, double u0, double u1,
			double v0, double v1, int color) {
		handlePoint(body, x, scale, side, u0, v0, color);
		handlePoint(body, x, scale, side, u1, v0, color);
		handlePoint(body, x, scale, side, u1, v1, color);
		handlePoint(body, x, scale, side, u0, v1, color);
	}

	/**
	 * The arc is centred 0.210 from the cup axis with horizontal radius 0.200 and vertical radius
	 * 0.170 around height 1.500. The tube cross-section of radius 0.034 adds r along the arc
	 * direction and 0.034 * sin v in z.
	 */
	private static void handlePoint(WorldRenderer body, double x, double scale, int side, double u, double v,
			int color) {
		double r = 0.034 * Math.cos(v);
		point(body, x + side * (0.210 + 0.200 * Math.cos(u) + r * Math.cos(u)) * scale,
				y(1.500 + 0.170 * Math.sin(u) + r * Math.sin(u), scale), 0.530 + 0.034 * Math.sin(v) * scale, color);
	}

	/**
	 * Flat 12-segment disc facing along z, built as a fan with the centre vertex doubled in each
	 * quad.
	 */
	private static void medal(WorldRenderer body, double x, double y, double z, double r, int color) {
		for (int side = 0; side < 12; side++) {
			double a = side * Math.PI / 6, b = (side + 1) * Math.PI / 6;
			quad(body, x, y, z, x, y, z, x + Math.cos(b) * r, y + Math.sin(b) * r, z, x + Math.cos(a) * r,
					y + Math.sin(a) * r, z, color);
		}
	}

	/**
	 * The ten rim vertices alternate between r and 0.44 * r, starting at the top (π/2), which
	 * gives a five-pointed star.
	 */
	private static void star(WorldRenderer body, double x, double y, double z, double r, int color) {
		for (int side = 0; side < 10; side++) {
			double a = Math.PI / 2 + side * Math.PI / 5, b = Math.PI / 2 + (side + 1) * Math.PI / 5;
			double ar = side % 2 == 0 ? r : r * 0.44, br = side % 2 == 0 ? r * 0.44 : r;
			quad(body, x, y, z, x, y, z, x + Math.cos(b) * br, y + Math.sin(b) * br, z, x + Math.cos(a) * ar,
					y + Math.sin(a) * ar, z, color);
		}
	}

	/**
	 * Narrows the multiplier to float for ProfileRoomScreen.shade.
	 */
	private static int shade(int rgb, double multiplier) { return ProfileRoomScreen.shade(rgb, (float) multiplier); }

	/**
	 * Every untextured vertex gets the fixed texture coordinate (-1, -1) and full alpha, with the
	 * colour unpacked from the int's RGB bytes.
	 */
	private static void point(WorldRenderer body, double x, double y, double z, int rgb) {
		body.func_181662_b(x, y, z).func_181673_a(-1.0, -1.0)
				.func_181669_b((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 255)
				.func_181675_d();
	}

	private static void quad(WorldRenderer body, double x1, double y1, double z1, double x2, double y2, double z2,
			double x3, double y3, double z3, double x4, double y4, double z4, int rgb) {
		point(body, x1, y1, z1, rgb);
		point(body, x2, y2, z2, rgb);
		point(body, x3, y3, z3, rgb);
		point(body, x4, y4, z4, rgb);
	}

	/**
	 * Shading by direction is baked into the tint: the front (max z) and top keep it, while the
	 * back, left, right and bottom are multiplied by 0.80, 0.85, 0.90 and 0.70.
	 */
	private static void woodenBox(WorldRenderer body, TextureAtlasSprite texture, double minX, double minY,
			double minZ, double maxX, double maxY, double maxZ, int tint) {
		woodFace(body, texture, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, tint);
		woodFace(body, texture, maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ,
				shade(tint, 0.80));
		woodFace(body, texture, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ,
				shade(tint, 0.85));
		woodFace(body, texture, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ,
				shade(tint, 0.90));
		woodFace(body, texture, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, tint);
		woodFace(body, texture, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ,
				shade(tint, 0.70));
	}

	/**
	 * Stretches the whole sprite over the face. The first two corners take one V edge of the
	 * sprite and the last two take the other, so corner order sets how the texture is oriented.
	 */
	private static void woodFace(WorldRenderer body, TextureAtlasSprite texture, double x1, double y1, double z1,
			double x2, double y2, double z2, double x3, double y3, double z3, double x4, double y4, double z4,
			int tint) {
		body.func_181662_b(x1, y1, z1).func_181673_a(texture.func_94209_e(), texture.func_94210_h())
				.func_181669_b((tint >> 16) & 0xFF, (tint >> 8) & 0xFF, tint & 0xFF, 255).func_181675_d();
		body.func_181662_b(x2, y2, z2).func_181673_a(texture.func_94212_f(), texture.func_94210_h())
				.func_181669_b((tint >> 16) & 0xFF, (tint >> 8) & 0xFF, tint & 0xFF, 255).func_181675_d();
		body.func_181662_b(x3, y3, z3).func_181673_a(texture.func_94212_f(), texture.func_94206_g())
				.func_181669_b((tint >> 16) & 0xFF, (tint >> 8) & 0xFF, tint & 0xFF, 255).func_181675_d();
		body.func_181662_b(x4, y4, z4).func_181673_a(texture.func_94209_e(), texture.func_94206_g())
				.func_181669_b((tint >> 16) & 0xFF, (tint >> 8) & 0xFF, tint & 0xFF, 255).func_181675_d();
	}
}
