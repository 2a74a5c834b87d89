/*
 * Draws small decorative props for the profile room in immediate mode: a planted pot with optional
 * flowers, a row of books, a lantern, a bevelled soft box, a blanket and a hearth with logs and
 * flames. Each package-level drawing method opens one or more batches with begin, emits quads
 * through the shared helpers quad, box, lathe, disk and corner, and closes them with end. Textured
 * batches take sprites from block states through ProfileRoomMaterials. Untextured batches pass a
 * null sprite. Every begin in this class is closed by end before the next begin, because all
 * batches share the one Tessellator buffer.
 */
package de.dranetor.client.gui;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.init.Blocks;

import org.lwjgl.opengl.GL11;

final class ProfileRoomDecor {
	/**
	 * Texturing is switched per batch so untextured props show only their vertex colours. Culling
	 * is turned off so each quad shows from both sides, whichever way its corners wind. The buffer
	 * is returned already started, and the helpers append four vertices per quad.
	 */
	private static WorldRenderer begin(boolean textured) {
		if (textured) GL11.glEnable(GL11.GL_TEXTURE_2D);
		else GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glDisable(GL11.GL_CULL_FACE);
		WorldRenderer buffer = Tessellator.func_178181_a().func_178180_c();
		buffer.func_181668_a(7, DefaultVertexFormats.field_181709_i);
		return buffer;
	}

	/**
	 * Draws everything queued since begin, then turns culling and texturing back on, so the next
	 * caller finds both enabled whichever kind of batch came before.
	 */
	private static void end() {
		Tessellator.func_178181_a().func_78381_a();
		GL11.glEnable(GL11.GL_CULL_FACE);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
	}

	/**
	 * Resolves the block state's model sprite through the client's block renderer, then routes it
	 * through ProfileRoomMaterials.sprite before use.
	 */
	private static TextureAtlasSprite texture(IBlockState state) {
		return ProfileRoomMaterials.sprite(Minecraft.func_71410_x().func_175602_ab().func_175023_a().func_178122_a(state));
	}

	private static int shade(int colour, double factor) {
		return ProfileRoomScreen.shade(colour, (float) factor);
	}

	/**
	 * u and w run from 0 to 1 and are scaled by 16 for the sprite lookup, so u 0.5 becomes 8. A
	 * null sprite gives -1 for both coordinates. The colour's own alpha is ignored and 0xFF is
	 * written, so 0xFFE3B397 becomes red 227, green 179, blue 151, alpha 255.
	 */
	private static void vertex(WorldRenderer buffer, TextureAtlasSprite sprite, double x, double y, double z, double u, double w, int colour) {
		buffer.func_181662_b(x, y, z).func_181673_a(sprite == null ? -1 : sprite.func_94214_a(u * 16.0D), sprite == null ? -1 : sprite.func_94207_b(w * 16.0D))
				.func_181669_b((colour >> 16) & 0xFF, (colour >> 8) & 0xFF, colour & 0xFF, 0xFF).func_181675_d();
	}

	/**
	 * Corners are emitted in the order given, with texture corners (0,1), (1,1), (1,0), (0,0), so
	 * the first two corners take the w = 1 edge. Every quad maps the whole texture, whatever its
	 * size.
	 */
	private static void quad(WorldRenderer buffer, TextureAtlasSprite sprite, double x, double y, double z,
			double x2, double y2, double z2, double x3, double y3, double z3, double x4, double y4, double z4, int colour) {
		vertex(buffer, sprite, x, y, z, 0.0D, 1.0D, colour);
		vertex(buffer, sprite, x2, y2, z2, 1.0D, 1.0D, colour);
		vertex(buffer, sprite, x3, y3, z3, 1.0D, 0.0D, colour);
		vertex(buffer, sprite, x4, y4, z4, 0.0D, 0.0D, colour);
	}

	/**
	 * Six faces of the axis-aligned box from (x,y,z) to (xx,yy,zz). The zz face and the top keep
	 * the full colour. The z, x, xx and bottom faces use factors 0.80, 0.85, 0.90 and 0.70, giving
	 * simple directional shading.
	 */
	private static void box(WorldRenderer buffer, TextureAtlasSprite sprite, double x, double y, double z, double xx, double yy, double zz, int colour) {
		quad(buffer, sprite, x, y, zz, xx, y, zz, xx, yy, zz, x, yy, zz, colour);
		quad(buffer, sprite, xx, y, z, x, y, z, x, yy, z, xx, yy, z, shade(colour, 0.80D));
		quad(buffer, sprite, x, y, z, x, y, zz, x, yy, zz, x, yy, z, shade(colour, 0.85D));
		quad(buffer, sprite, xx, y, zz, xx, y, z, xx, yy, z, xx, yy, zz, shade(colour, 0.90D));
		quad(buffer, sprite, x, yy, zz, xx, yy, zz, xx, yy, z, x, yy, z, colour);
		quad(buffer, sprite, x, y, z, xx, y, z, xx, y, zz, x, y, zz, shade(colour, 0.70D));
	}

	/**
	 * Builds a surface of revolution around the vertical axis through (x,z). Each neighbouring
	 * pair of profile entries becomes a band of sides quads, with heights taken relative to y. The
	 * two arrays must be the same length, and with fewer than two entries nothing is drawn. The
	 * tint 0.82 + 0.18 cos(a - 0.4) is 1.0 for a wedge starting at 0.4 rad and 0.64 for the
	 * opposite one. A final radius of 0 closes the band to a point.
	 */
	private static void lathe(WorldRenderer buffer, TextureAtlasSprite sprite, double x, double y, double z, double[] heights, double[] radii, int sides, int colour) {
		for (int ring = 0; ring < heights.length - 1; ring++) for (int i = 0; i < sides; i++) {
			// a and b bound one wedge. With 16 sides, i = 4 spans π/2 to 5π/8.
			double a = (Math.PI * 2.0D * i) / sides, b = (Math.PI * 2.0D * (i + 1)) / sides;
			int tint = shade(colour, 0.82D + 0.18D * Math.cos(a - 0.4D));
			vertex(buffer, sprite, x + Math.cos(a) * radii[ring], y + heights[ring], z + Math.sin(a) * radii[ring], (double) i / sides, (double) ring / (heights.length - 1), tint);
			vertex(buffer, sprite, x + Math.cos(b) * radii[ring], y + heights[ring], z + Math.sin(b) * radii[ring], (double) (i + 1) / sides, (double) ring / (heights.length - 1), tint);
			vertex(buffer, sprite, x + Math.cos(b) * radii[ring + 1], y + heights[ring + 1], z + Math.sin(b) * radii[ring + 1], (double) (i + 1) / sides, (double) (ring + 1) / (heights.length - 1), tint);
			vertex(buffer, sprite, x + Math.cos(a) * radii[ring + 1], y + heights[ring + 1], z + Math.sin(a) * radii[ring + 1], (double) i / sides, (double) (ring + 1) / (heights.length - 1), tint);
		}
	}

	// A flat fan of quads, each with its centre vertex repeated.
	private static void disk(WorldRenderer buffer, TextureAtlasSprite sprite, double x, double y, double z, double radius, int colour) {
		// Sixteen wedges of π/8 close the circle. The doubled centre collapses each quad to a
		// triangle. The texture is centred at 0.5 with radius 0.5, so the disk samples the circle
		// inscribed in the tile.
		for (int i = 0; i < 16; i++) {
			double a = (Math.PI * i) / 8.0D, b = (Math.PI * (i + 1)) / 8.0D;
			vertex(buffer, sprite, x, y, z, 0.5D, 0.5D, colour);
			vertex(buffer, sprite, x, y, z, 0.5D, 0.5D, colour);
			vertex(buffer, sprite, x + Math.cos(b) * radius, y, z + Math.sin(b) * radius, 0.5D + Math.cos(b) * 0.5D, 0.5D + Math.sin(b) * 0.5D, colour);
			vertex(buffer, sprite, x + Math.cos(a) * radius, y, z + Math.sin(a) * radius, 0.5D + Math.cos(a) * 0.5D, 0.5D + Math.sin(a) * 0.5D, colour);
		}
	}

	/**
	 * The pot profile flares from radius 0.135 at the base to 0.235 at the rim. It then turns
	 * inward to 0.184 and drops to 0.31, forming the inner lip. The soil disk at 0.315 has radius
	 * 0.183, just inside that lip. Stems, leaves and flowers follow in a second, untextured batch.
	 */
	static void pot(double x, double y, double z, boolean flowers) {
		WorldRenderer buffer = begin(true);
		lathe(buffer, texture(Blocks.field_150405_ch.func_176223_P()), x, y, z,
				new double[] { 0.0D, 0.035D, 0.290D, 0.300D, 0.360D, 0.360D, 0.310D },
				new double[] { 0.135D, 0.155D, 0.205D, 0.235D, 0.235D, 0.184D, 0.184D }, 16, 0xFFE3B397);
		disk(buffer, texture(Blocks.field_150346_d.func_176223_P()), x, y + 0.315D, z, 0.183D, 0xFFBBA88F);
		end();

		buffer = begin(false);
		for (int stem = 0; stem < 5; stem++) {
			// Stepping by 0.8π places the five stems at 0, 0.8π, 1.6π, 0.4π and 1.2π on a circle
			// of radius 0.09, which are five distinct directions. The term stem % 3 gives tops at
			// 0.590, 0.665, 0.740, 0.590 and 0.665.
			double angle = stem * Math.PI * 0.8D, dx = Math.cos(angle) * 0.09D, dz = Math.sin(angle) * 0.09D, height = 0.590D + (stem % 3) * 0.075D;
			box(buffer, null, x + dx - 0.009D, y + 0.310D, z + dz - 0.009D, x + dx + 0.009D, y + height, z + dz + 0.009D, 0xFF687648);
			// Three leaves per stem rise 0.09 apart, each turned a further 2.3 rad. Their lengths
			// alternate 0.19, 0.26, 0.19.
			for (int leaf = 0; leaf < 3; leaf++) leaf(buffer, x + dx, y + 0.370D + leaf * 0.090D, z + dz, angle + leaf * 2.3D, 0.190D + (leaf % 2) * 0.070D, 0.105D, 0xFF82965B);
			// Only stems 0 to 2 flower. Stem 1 takes the pale petal colour and the others the
			// second colour.
			if (flowers && stem < 3) {
				double cy = y + height;
				for (int petal = 0; petal < 6; petal++) {
					// Six petals sit at 60° steps, each centred 0.07 out from the stem top.
					double a = Math.PI * petal / 3.0D, px = x + dx + Math.cos(a) * 0.070D, pz = z + dz + Math.sin(a) * 0.070D;
					for (int p = 0; p < 8; p++) {
						double b = Math.PI * p / 4.0D, c = Math.PI * (p + 1) / 4.0D;
						// Each petal is an ellipse with half-axes 0.071 and 0.044, rotated by a,
						// built from eight wedges. The first two vertices both sit 0.02 above the
						// rim, so each petal is a shallow cone.
						quad(buffer, null, px, cy + 0.020D, pz, px, cy + 0.020D, pz,
								px + Math.cos(a) * Math.cos(c) * 0.071D - Math.sin(a) * Math.sin(c) * 0.044D, cy, pz + Math.sin(a) * Math.cos(c) * 0.071D + Math.cos(a) * Math.sin(c) * 0.044D,
								px + Math.cos(a) * Math.cos(b) * 0.071D - Math.sin(a) * Math.sin(b) * 0.044D, cy, pz + Math.sin(a) * Math.cos(b) * 0.071D + Math.cos(a) * Math.sin(b) * 0.044D,
								stem == 1 ? 0xFFEADBB8 : 0xFFC7AAC5);
					}
				}
				// The flower centre sits at +0.025, just above the petal apex at +0.020, so it
				// covers the cones' tips.
				disk(buffer, null, x + dx, cy + 0.025D, z + dz, 0.033D, 0xFFD2A749);
			}
		}
		end();
	}

	/**
	 * Two quads share a spine that runs from the base through a midpoint at 45% of the length
	 * (+0.085 up) to the tip (+0.12 up). The side points lie half a width out along the
	 * perpendicular (-dz, dx) at +0.04, so the leaf folds along its spine. The second half is
	 * shaded 0.82.
	 */
	private static void leaf(WorldRenderer buffer, double x, double y, double z, double angle, double length, double width, int colour) {
		double dx = Math.cos(angle), dz = Math.sin(angle), mx = x + dx * length * 0.45D, mz = z + dz * length * 0.45D, tx = x + dx * length, tz = z + dz * length;
		quad(buffer, null, x, y, z, mx - dz * width * 0.5D, y + 0.040D, mz + dx * width * 0.5D, tx, y + 0.120D, tz, mx, y + 0.085D, mz, colour);
		quad(buffer, null, x, y, z, mx, y + 0.085D, mz, tx, y + 0.120D, tz, mx + dz * width * 0.5D, y + 0.040D, mz - dx * width * 0.5D, shade(colour, 0.82D));
	}

	/**
	 * Five books sit along +x at a 0.125 pitch. Each is 0.112 wide, leaving 0.013 gaps. Heights
	 * cycle through 0.340, 0.395 and 0.450. Each book is built from edge strips, side boards 0.013
	 * thick, a cream page block inset on every side, and a slab across the far-z end.
	 */
	static void books(double x, double y, double z) {
		WorldRenderer buffer = begin(false);
		int[] colours = { 0xFF775348, 0xFF71794F, 0xFFA37B46, 0xFF476C68, 0xFF80654B };
		for (int i = 0; i < 5; i++) {
			double left = x + i * 0.125D, height = 0.340D + (i % 3) * 0.055D, right = left + 0.112D;
			int colour = colours[i];
			box(buffer, null, left, y, z, right, y + 0.018D, z + 0.300D, colour);
			box(buffer, null, left, y + height - 0.018D, z, right, y + height, z + 0.300D, colour);
			box(buffer, null, left, y, z, left + 0.013D, y + height, z + 0.300D, colour);
			box(buffer, null, right - 0.013D, y, z, right, y + height, z + 0.300D, colour);
			box(buffer, null, left + 0.013D, y + 0.019D, z + 0.025D, right - 0.013D, y + height - 0.019D, z + 0.265D, 0xFFDCCDAE);
			box(buffer, null, left, y, z + 0.265D, right, y + height, z + 0.300D, colour);
			// The bands sit 0.065 from the bottom and from the top. They start at z + 0.301, just
			// beyond the end slab's face at z + 0.300, so the two faces do not coincide.
			for (double band : new double[] { 0.065D, height - 0.065D })
				box(buffer, null, left + 0.008D, y + band, z + 0.301D, right - 0.008D, y + band + 0.011D, z + 0.305D, 0xFFC3A16A);
			box(buffer, null, left + 0.022D, y + height * 0.470D, z + 0.302D, right - 0.022D, y + height * 0.470D + 0.045D, z + 0.306D, 0xFFB8A482);
		}
		end();
	}

	/**
	 * Draws a base ring and a roof that narrows from radius 0.27 to 0.085. It adds a floor disk at
	 * 0.025 and eight posts at radius 0.225 in 45° steps. Inside are a candle with its top disk, a
	 * wick and a flame cone closing to radius 0 at 0.37, with an arched handle above.
	 */
	static void lantern(double x, double y, double z) {
		WorldRenderer buffer = begin(false);
		int metal = 0xFF796047;
		lathe(buffer, null, x, y, z, new double[] { -0.070D, -0.025D, 0.0D, 0.025D }, new double[] { 0.220D, 0.260D, 0.260D, 0.210D }, 8, metal);
		lathe(buffer, null, x, y, z, new double[] { 0.385D, 0.410D, 0.460D, 0.510D, 0.535D }, new double[] { 0.230D, 0.270D, 0.230D, 0.120D, 0.085D }, 8, metal);
		disk(buffer, null, x, y + 0.025D, z, 0.210D, 0xFFA28150);
		for (int i = 0; i < 8; i++) {
			double a = Math.PI * i / 4.0D, px = x + Math.cos(a) * 0.225D, pz = z + Math.sin(a) * 0.225D;
			box(buffer, null, px - 0.012D, y + 0.018D, pz - 0.012D, px + 0.012D, y + 0.405D, pz + 0.012D, shade(metal, 0.80D));
		}
		lathe(buffer, null, x, y, z, new double[] { 0.025D, 0.060D, 0.235D, 0.250D }, new double[] { 0.072D, 0.078D, 0.078D, 0.065D }, 12, 0xFFE8D6A5);
		disk(buffer, null, x, y + 0.250D, z, 0.065D, 0xFFE5CD98);
		box(buffer, null, x - 0.008D, y + 0.250D, z - 0.008D, x + 0.008D, y + 0.285D, z + 0.008D, 0xFF594733);
		lathe(buffer, null, x, y, z, new double[] { 0.260D, 0.285D, 0.320D, 0.370D }, new double[] { 0.018D, 0.042D, 0.028D, 0.0D }, 10, 0xFFFFD18B);
		// Twelve steps of π/12 sweep a half ring over the top. The band runs from a 0.100 by 0.120
		// ellipse at z - 0.015 to a 0.077 by 0.092 ellipse at z + 0.015.
		for (int i = 0; i < 12; i++) {
			double a = Math.PI * i / 12.0D, b = Math.PI * (i + 1) / 12.0D;
			quad(buffer, null, x + Math.cos(a) * 0.100D, y + 0.535D + Math.sin(a) * 0.120D, z - 0.015D, x + Math.cos(b) * 0.100D, y + 0.535D + Math.sin(b) * 0.120D, z - 0.015D,
					x + Math.cos(b) * 0.077D, y + 0.535D + Math.sin(b) * 0.092D, z + 0.015D, x + Math.cos(a) * 0.077D, y + 0.535D + Math.sin(a) * 0.092D, z + 0.015D, metal);
		}
		// Only when y exceeds 3 is a rod drawn, from 0.65 above the base up to absolute height
		// 5.0. For y = 3.5 it spans 4.15 to 5.0.
		if (y > 3.0D) box(buffer, null, x - 0.012D, y + 0.650D, z - 0.012D, x + 0.012D, 5.0D, z + 0.012D, 0xFF68533F);
		end();
	}

	/**
	 * The footprint is an octagon from corner. Three bands rise from the bottom bevel, through the
	 * straight walls, to the top bevel, shaded 0.88, 0.94 and 1.00. An eight-triangle cap closes
	 * the top, and no bottom face is drawn. Cap texture coordinates are each vertex's position
	 * within the footprint, scaled to 0 to 1.
	 */
	static void softBox(IBlockState material, double x, double y, double z, double xx, double yy, double zz, double bevel, int colour) {
		WorldRenderer buffer = begin(true);
		TextureAtlasSprite sprite = texture(material);
		double[] heights = { y, y + bevel, yy - bevel, yy };
		// Band 0's lower edge and band 2's upper edge are inset by 0.6 × bevel, which rounds the
		// box. With a bevel of 0.1, the bottom ring shrinks 0.06 on each side.
		for (int ring = 0; ring < 3; ring++) for (int side = 0; side < 8; side++) {
			double[] a = corner(x, z, xx, zz, bevel, side, ring == 0 ? bevel * 0.6D : 0.0D), b = corner(x, z, xx, zz, bevel, (side + 1) % 8, ring == 0 ? bevel * 0.6D : 0.0D),
					c = corner(x, z, xx, zz, bevel, (side + 1) % 8, ring == 2 ? bevel * 0.6D : 0.0D), d = corner(x, z, xx, zz, bevel, side, ring == 2 ? bevel * 0.6D : 0.0D);
			quad(buffer, sprite, a[0], heights[ring], a[1], b[0], heights[ring], b[1], c[0], heights[ring + 1], c[1], d[0], heights[ring + 1], d[1], shade(colour, 0.88D + ring * 0.06D));
		}
		for (int side = 0; side < 8; side++) {
			double[] a = corner(x, z, xx, zz, bevel, side, bevel * 0.6D), b = corner(x, z, xx, zz, bevel, (side + 1) % 8, bevel * 0.6D);
			vertex(buffer, sprite, (x + xx) * 0.5D, yy, (z + zz) * 0.5D, 0.5D, 0.5D, colour);
			vertex(buffer, sprite, (x + xx) * 0.5D, yy, (z + zz) * 0.5D, 0.5D, 0.5D, colour);
			vertex(buffer, sprite, b[0], yy, b[1], (b[0] - x) / (xx - x), (b[1] - z) / (zz - z), colour);
			vertex(buffer, sprite, a[0], yy, a[1], (a[0] - x) / (xx - x), (a[1] - z) / (zz - z), colour);
		}
		end();
	}

	/**
	 * The inset first shrinks the rectangle on every side. The octagon's corners then go round in
	 * order: sides 0 and 1 on the z edge, 2 and 3 on xx, 4 and 5 on zz, and 6 and 7 on x. For a
	 * unit square with bevel 0.1, side 0 gives (0.1, 0) and side 2 gives (1, 0.1). Any value
	 * outside 0 to 6 falls to the default, the side 7 corner.
	 */
	private static double[] corner(double x, double z, double xx, double zz, double bevel, int side, double inset) {
		x += inset; z += inset; xx -= inset; zz -= inset;
		switch (side) {
			case 0: return new double[] { x + bevel, z }; case 1: return new double[] { xx - bevel, z }; case 2: return new double[] { xx, z + bevel };
			case 3: return new double[] { xx, zz - bevel }; case 4: return new double[] { xx - bevel, zz }; case 5: return new double[] { x + bevel, zz };
			case 6: return new double[] { x, zz - bevel }; default: return new double[] { x, z + bevel };
		}
	}

	/**
	 * The coordinates are fixed. A textured top slab 0.024 thick is joined by a side panel from
	 * 0.43 to 0.90. Seven untextured strips hang below that panel's lower edge at 0.074 spacing.
	 */
	static void blanket() {
		WorldRenderer buffer = begin(true);
		TextureAtlasSprite sprite = texture(Blocks.field_150325_L.func_176203_a(5));
		box(buffer, sprite, -0.270D, 0.895D, 0.430D, 0.330D, 0.919D, 0.980D, 0xFFE0DEB8);
		box(buffer, sprite, -0.285D, 0.430D, 0.430D, -0.263D, 0.900D, 0.980D, 0xFFCFCBAA);
		end();
		buffer = begin(false);
		for (int i = 0; i < 7; i++) box(buffer, null, -0.287D, 0.390D, 0.450D + i * 0.074D, -0.265D, 0.445D, 0.460D + i * 0.074D, 0xFFC9C3A2);
		end();
	}

	/**
	 * The arch in the plane z = -7.98 is ten segments over π between an outer ellipse of 1.3 by
	 * 0.86 and an inner one of 1.08 by 0.67, both centred at height 0.3. The colours alternate per
	 * segment. The second quad of each segment is the inner face, running back to -8.45 and shaded
	 * 0.72. Two blocks carry the arch's feet.
	 */
	static void hearth() {
		WorldRenderer buffer = begin(true);
		TextureAtlasSprite stone = texture(Blocks.field_150417_aV.func_176223_P());
		for (int i = 0; i < 10; i++) {
			double a = Math.PI * i / 10.0D, b = Math.PI * (i + 1) / 10.0D;
			int colour = i % 2 == 0 ? 0xFFCFC7B7 : 0xFFBBB6A9;
			quad(buffer, stone, Math.cos(a) * 1.300D, 0.300D + Math.sin(a) * 0.860D, -7.980D, Math.cos(b) * 1.300D, 0.300D + Math.sin(b) * 0.860D, -7.980D,
					Math.cos(b) * 1.080D, 0.300D + Math.sin(b) * 0.670D, -7.980D, Math.cos(a) * 1.080D, 0.300D + Math.sin(a) * 0.670D, -7.980D, colour);
			quad(buffer, stone, Math.cos(a) * 1.080D, 0.300D + Math.sin(a) * 0.670D, -7.980D, Math.cos(b) * 1.080D, 0.300D + Math.sin(b) * 0.670D, -7.980D,
					Math.cos(b) * 1.080D, 0.300D + Math.sin(b) * 0.670D, -8.450D, Math.cos(a) * 1.080D, 0.300D + Math.sin(a) * 0.670D, -8.450D, shade(colour, 0.72D));
		}
		box(buffer, stone, -1.300D, 0.120D, -8.450D, -1.080D, 0.300D, -7.980D, 0xFFCCC4B6);
		box(buffer, stone, 1.080D, 0.120D, -8.450D, 1.300D, 0.300D, -7.980D, 0xFFCCC4B6);
		end();

		// This batch is closed before the logs because each log draws under its own pushed matrix.
		// Queued quads are transformed by the matrix current when they are drawn.
		log(-0.430D, 0.610D, -8.280D, false);
		log(0.430D, 0.610D, -8.280D, false);
		log(0.0D, 0.730D, -8.420D, true);

		buffer = begin(false);
		box(buffer, null, -1.000D, 0.505D, -8.570D, 1.000D, 0.525D, -7.900D, 0xFF624333);
		for (int i = 0; i < 7; i++) disk(buffer, null, -0.820D + i * 0.270D, 0.531D, -8.100D, 0.100D, 0xFFAA6337);
		for (int i = 0; i < 5; i++) {
			// Flame x runs from -0.66 to 0.66 in steps of 0.33. The heights are 0.32, 0.37, 0.42,
			// 0.32 and 0.37. The lean alternates between +0.07 and -0.05, and the inner flame
			// takes 70% of the height and half the lean.
			double x = -0.660D + i * 0.330D, h = 0.320D + (i % 3) * 0.050D, lean = i % 2 == 0 ? 0.070D : -0.050D;
			flame(buffer, x, 0.580D, -8.270D, h, 0.150D, lean, 0xFFF0A552);
			flame(buffer, x + 0.018D, 0.580D, -8.170D, h * 0.70D, 0.080D, lean * 0.5D, 0xFFFFD99B);
		}
		for (int i = 0; i < 5; i++) box(buffer, null, -0.830D + i * 0.415D, 0.510D, -7.875D, -0.805D + i * 0.415D, 0.810D, -7.850D, 0xFF695847);
		box(buffer, null, -0.880D, 0.780D, -7.882D, 0.880D, 0.805D, -7.850D, 0xFF79644D);
		end();
	}

	/**
	 * A ten-sided profile tapers from 0.55 r up to r and then to a point. Its sideways offset
	 * grows with the square of the relative height: at 0.62 of the height the offset is 0.384 ×
	 * lean. The shade runs from 1.0 at a = 0 to 0.72 at a = π.
	 */
	private static void flame(WorldRenderer buffer, double x, double y, double z, double height, double radius, double lean, int colour) {
		double[] h = { 0.0D, height * 0.28D, height * 0.62D, height }, r = { radius * 0.55D, radius, radius * 0.50D, 0.0D };
		for (int ring = 0; ring < 3; ring++) for (int side = 0; side < 10; side++) {
			double a = Math.PI * side / 5.0D, b = Math.PI * (side + 1) / 5.0D, dx = lean * Math.pow(h[ring] / height, 2.0D), xx = lean * Math.pow(h[ring + 1] / height, 2.0D);
			quad(buffer, null, x + dx + Math.cos(a) * r[ring], y + h[ring], z + Math.sin(a) * r[ring], x + dx + Math.cos(b) * r[ring], y + h[ring], z + Math.sin(b) * r[ring],
					x + xx + Math.cos(b) * r[ring + 1], y + h[ring + 1], z + Math.sin(b) * r[ring + 1], x + xx + Math.cos(a) * r[ring + 1], y + h[ring + 1], z + Math.sin(a) * r[ring + 1],
					shade(colour, 0.86D + 0.14D * Math.cos(a)));
		}
	}

	/**
	 * The x rotation turns the lathe's vertical axis onto z. When across is set, the y rotation
	 * then turns it onto x. The 0.78-long log is centred on the origin, and its end disks of
	 * radius 0.103 sit just inside the 0.105 bark.
	 */
	private static void log(double x, double y, double z, boolean across) {
		GL11.glPushMatrix();
		GL11.glTranslated(x, y, z);
		GL11.glRotatef(across ? 90.0F : 0.0F, 0.0F, 1.0F, 0.0F);
		GL11.glRotatef(90.0F, 1.0F, 0.0F, 0.0F);
		WorldRenderer buffer = begin(true);
		lathe(buffer, texture(Blocks.field_150364_r.func_176203_a(1)), 0.0D, -0.390D, 0.0D, new double[] { 0.0D, 0.780D }, new double[] { 0.105D, 0.105D }, 12, 0xFFB7A07A);
		// The end faces use the atlas sprite registered as minecraft:blocks/log_spruce_top instead
		// of the bark state's sprite.
		TextureAtlasSprite rings = ProfileRoomMaterials.sprite(Minecraft.func_71410_x().func_147117_R().func_110572_b("minecraft:blocks/log_spruce_top"));
		disk(buffer, rings, 0.0D, 0.390D, 0.0D, 0.103D, 0xFFCCB894);
		disk(buffer, rings, 0.0D, -0.390D, 0.0D, 0.103D, 0xFFCCB894);
		end();
		GL11.glPopMatrix();
	}
}
