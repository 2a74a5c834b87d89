/*
 * Draws a small planet-shaped mascot described by an AscyAppearance by queueing tinted triangle
 * meshes against a single white texture. submit is the entry point. It calls prepare to make sure
 * the meshes and texture exist, then nests pose transforms for the body, face, hands, headwear,
 * weather effects, rings, moon, stars and trail. Each shape goes through part, directly or via
 * sphere and ellipsoid. Static state is shared across calls: the texture flag that clear resets,
 * the opacity that part reads, and two counters. Cosmetic rewards found by key are drawn through
 * accessory by CosmeticLayer instead of by built-in meshes.
 */
package de.dranetor.modern.ascy;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.cosmetic.CosmeticLayer;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.class_10055;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;

import org.joml.Quaternionf;

public final class AscyRenderer {
	public static final RenderStateDataKey<AscyAppearance> APPEARANCE = RenderStateDataKey.create(() -> "Ascend Ascy");
	/**
	 * Render state type that submit checks with instanceof to pick the dimmer default antenna
	 * colour.
	 */
	public static final class Preview extends class_10055 { public AscyAppearance ascy; }
	private static final class_2960 WHITE = class_2960.method_60655("bwclient", "ascy/white");
	/**
	 * True once WHITE is registered, so prepare registers it only once and clear releases it only
	 * when it exists.
	 */
	private static boolean texture;
	/**
	 * Set from the dynamics alpha at the start of each submit, scaled down briefly for the cloud
	 * pass, and multiplied into every vertex alpha by part.
	 */
	private static float opacity = 1f;
	/**
	 * Counters: frames rise once per non-null submit, props once per prop expression drawn.
	 */
	public static long renderedProps, renderedFrames;

	public static void clear() {
		if (texture) class_310.method_1551().method_1531().method_4615(WHITE);
		texture = false;
	}

	private static void prepare() {
		AscyMeshes.build();
		if (texture) return;
		class_1011 img = new class_1011(1, 1, false);
		// A packed value of -1 sets every channel bit, so the single pixel is opaque white and the
		// vertex colours alone carry the tint.
		img.method_4305(0, 0, -1);
		class_310.method_1551().method_1531().method_4616(WHITE,
			new class_1043(() -> "Ascend Ascy material", img));
		texture = true;
	}

	// Each triangle holds 3 vertices of 10 floats (position, normal, color, alpha); the last corner is repeated to emit a quad.
	private static void part(int id, class_4587 pose, class_11659 q, int color) {
		// Copies the current opacity before building the lambda, so restoring the field after the
		// cloud pass cannot change this part's alpha.
		float alpha = opacity;
		float[] data = MeshBuilder.shape(id);
		// Unpacks 0xRRGGBB, so 0xFF8000 gives 255, 128 and 0.
		int red = color >> 16 & 255, green = color >> 8 & 255, blue = color & 255;
		q.method_73483(pose, class_12249.method_76000(WHITE), (matrix, consumer) -> {
			for(int index = 0; index < data.length; index += 30) for(int corner = 0; corner < 4; corner++) {
				// Corners 0 to 3 read vertices 0, 1, 2 and 2, at offsets 0, 10, 20 and 20 within
				// each 30-float triangle.
				int base = index + Math.min(corner, 2) * 10;
				// Each channel is the tint times the vertex colour factor, and alpha is the vertex
				// alpha times 255 times opacity; for example alpha 1 at opacity 0.5 gives 127.5,
				// which rounds to 128. UV is fixed at the centre of the one-pixel texture.
				consumer.method_56824(matrix, data[base], data[base + 1], data[base + 2])
					.method_1336(clamp(red * data[base + 6]), clamp(green * data[base + 7]), clamp(blue * data[base + 8]),
						clamp(data[base + 9] * 255f * alpha))
					.method_22913(.5f, .5f).method_22922(class_4608.field_21444).method_60803(15728880)
					.method_60831(matrix, data[base + 3], data[base + 4], data[base + 5]);
			}
		});
	}

	/**
	 * Rounds first and then limits to 0 to 255, so 300 becomes 255 and -3 becomes 0.
	 */
	private static int clamp(float value) { return Math.max(0, Math.min(255, Math.round(value))); }

	/**
	 * Draws the unit sphere mesh scaled evenly by size at the given offset, restoring the pose
	 * afterwards.
	 */
	private static void sphere(class_4587 pose, class_11659 q, float x, float y, float z, float size, int color) {
		pose.method_22903();
		pose.method_46416(x, y, z);
		pose.method_22905(size, size, size);
		part(AscyMeshes.sphere, pose, q, color);
		pose.method_22909();
	}

	/**
	 * Takes x, y and z angles in degrees and passes them to rotationZYX in z, y, x order.
	 */
	private static void rotate(class_4587 pose, float x, float y, float z) { pose.method_22907(new Quaternionf()
		.rotationZYX((float)Math.toRadians(z), (float)Math.toRadians(y), (float)Math.toRadians(x))); }

	// Moves the pose onto the planet surface (radius 0.6) at the given face position, facing outward.
	private static void surface(class_4587 pose, float x, float y) {
		// Solves x² + y² + z² = 0.36 for the front z, using 0 when the point lies outside the
		// disc. For the eye at x = 0.21 and y = 0.1: 0.36 - 0.0441 - 0.01 = 0.3059, so z ≈ 0.553,
		// pitch ≈ -9.6° and yaw ≈ 20.8°.
		float z = (float)Math.sqrt(Math.max(0, .36f - x * x - y * y));
		float pitch = -(float)Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, y / .6f))));
		float yaw = (float)Math.toDegrees(Math.atan2(x, z));
		rotate(pose, pitch, yaw, 0);
		// The translation comes after the rotation, so it pushes out along the rotated z axis to
		// the surface.
		pose.method_46416(0, 0, .6f);
	}

	public static void submit(
		class_4587 pose, class_11659 q, AscyAppearance view, class_10055 state, float time
	) {
		// A null view returns before prepare runs, so no texture is made and no frame is counted.
		if(view == null) return;
		prepare();
		renderedFrames++;
		AscyDynamics dyn = view.dynamics();
		opacity = dyn.alpha();
		// Animation time is frozen at 0 when motion is off; expression 19 runs at 30% speed.
		float t = view.motion() ? (view.expression() == 19 ? time * .3f : time) : 0;
		// Clamped into the 0 to 22 range used to index the expression tables.
		int expression = Math.max(0, Math.min(22, view.expression()));
		pose.method_22903();
		rotate(pose, 0, dyn.yaw(), 0);
		// Maps grow onto a scale factor, so 0 gives 0.75 and 1 gives full size.
		float growth = .75f + .25f * dyn.grow();
		pose.method_22905(growth, growth, growth);
		pose.method_22904(0, view.motion() ? Math.sin(t * 1.6) * .02 : 0, 0);
		float scale = view.stage() == 1 ? .82f : 1f;
		pose.method_22905(scale, scale, scale);

		String skin = view.rewards().getOrDefault("ascy_skin", "");
		// The cosmos tint takes priority over the friday tint, and both take priority over the
		// skin reward's tint.
		int tint = dyn.cosmos() ? 12487423 : dyn.friday() ? 13559034 : switch(skin) {
			case "minimalist" -> 14544639;
			case "siegelbrecher" -> 13215487;
			default -> 16777215;
		};
		part(AscyMeshes.planet, pose, q, tint);
		// Side -1 and side 1 mirror the eye and cheek positions across x.
		for(var side : new int[]{-1, 1}) {
			pose.method_22903();
			surface(pose, side * .21f, .1f);
			var eye = AscyExpressionTables.EYES[expression];
			var old = AscyExpressionTables.EYES[dyn.previous()];
			// Eye width and height are blended between the previous and the current expression's
			// table entries by dyn.blend().
			pose.method_22905(lerp(old[0], eye[0], dyn.blend()), lerp(old[1], eye[1], dyn.blend()), 1);
			// Expression 8 spins each eye one full turn per time unit, in opposite directions.
			if(expression == 8) rotate(pose, 0, 0, t * 360 * side);
			part(AscyMeshes.eye, pose, q, 16777215);
			pose.method_22909();
			pose.method_22903();
			surface(pose, side * .38f, -.05f);
			part(AscyMeshes.cheek, pose, q, 16777215);
			pose.method_22909();
		}
		pose.method_22903();
		surface(pose, 0, -.1f);
		// Only expression 2 with motion chews: y scale swings between 0.8 and 1.
		float chew = expression == 2 && view.motion() ? .8f + .2f * (float)Math.abs(Math.sin(t * 9)) : 1f;
		pose.method_22905(1, chew, 1);
		part(AscyMeshes.MOUTH[AscyExpressionTables.MOUTHS[expression]], pose, q, 16777215);
		pose.method_22909();
		part(AscyMeshes.antenna, pose, q, 5996496);
		// The built-in antenna tip is drawn only when no antenna reward exists; in previews it is
		// dimmer while antennaGlow is below 0.5.
		if(view.rewards().getOrDefault("ascy_antenne", "").isEmpty()) sphere(pose, q, .15f, .92f, -.03f, .07f,
			state instanceof Preview && AscendClient.get() != null && AscendClient.get().ascy().antennaGlow() < .5f ? 5852977 : 16770442);

		// Each HANDS row holds six floats: x, y and z for side 0, then for side 1.
		for(int side = 0; side < 2; side++) {
			var hand = AscyExpressionTables.HANDS[expression];
			var previous = AscyExpressionTables.HANDS[dyn.previous()];
			float x = lerp(previous[side * 3], hand[side * 3], dyn.blend());
			float y = lerp(previous[side * 3 + 1], hand[side * 3 + 1], dyn.blend());
			float z = lerp(previous[side * 3 + 2], hand[side * 3 + 2], dyn.blend());
			if(view.motion()) {
				y += (float)Math.sin(t * 2.1 + side * 1.7) * .025f;
				// && binds tighter, so this is (expression 6 and side 0) or expression 13.
				if(expression == 6 && side == 0 || expression == 13) {
					x += (float)Math.sin(t * 9 + side * 3) * .06f;
					y += (float)Math.cos(t * 9 + side * 3) * .03f;
				}
			}
			pose.method_22903();
			pose.method_46416(x, y, z);
			// Mirrors the second hand in x so that a single mesh serves both hands.
			if(side == 1) pose.method_22905(-1, 1, 1);
			part(AscyMeshes.hand, pose, q, expression == 22 ? 9952255 : 7327999);
			pose.method_22909();
		}
		props(expression, pose, q, t);
		if(expression == 2) sphere(pose, q, 0, -.22f, .8f, .09f, 15909198);

		String hat = view.rewards().getOrDefault("ascy_hut", "");
		if(view.progressHat() > 0 || view.stage() >= 5 || expression == 7) {
			// progressHat 1 gives 3 stars, 5 gives 7 and 6 wraps back to 3; without progressHat
			// there are 5.
			int stars = view.progressHat() > 0 ? 3 + Math.floorMod(view.progressHat() - 1, 5) : 5;
			for(int index = 0; index < stars; index++) {
				double angle = index * Math.PI * 2 / stars;
				sphere(pose, q, (float)Math.cos(angle) * .22f, .64f, (float)Math.sin(angle) * .22f, .055f, 15909198);
			}
		} else if(!hat.isEmpty()) accessory("AscyHat-" + hat, .2f, 9.5f, 27, pose, q, state, t, -1);
		else if(view.head() == 1) {
			pose.method_22903();
			pose.method_22904(-.12, .5, -.02);
			rotate(pose, 0, 0, 14);
			part(AscyMeshes.witchHat, pose, q, 16777215);
			pose.method_22909();
		} else if(view.head() == 2 || view.head() == 4) {
			pose.method_22903();
			pose.method_22904(0, .3, -.02);
			pose.method_22905(.84f, .84f, .84f);
			part(view.head() == 2 ? AscyMeshes.beanie : AscyMeshes.winterHat, pose, q, 16777215);
			pose.method_22909();
		} else if(view.head() == 3 || dyn.old() || dyn.warm()) part(AscyMeshes.sunglasses, pose, q, 16777215);

		if(skin.isEmpty() == false) accessory("AscySkin-" + skin, .2f, 9.5f, 27, pose, q, state, t, -1);
		String antenna = view.rewards().getOrDefault("ascy_antenne", "");
		if(antenna.isEmpty() == false) {
			pose.method_22903();
			pose.method_22904(.15, .92, -.03);
			pose.method_22905(.07f, .07f, .07f);
			accessory("AscyAntenna-" + antenna, 1.1f, 9.5f, 32.12f, pose, q, state, t, -1);
			pose.method_22909();
		}

		// Weather 5 adds the winter hat only when head is 0 and the crown and hat reward branches
		// were not taken.
		if(view.head() == 0 && hat.isEmpty() && view.progressHat() == 0 && view.stage() < 5
			&& expression != 7 && dyn.weather() == 5) {
			pose.method_22903();
			pose.method_22904(0, .3, -.02);
			pose.method_22905(.84f, .84f, .84f);
			part(AscyMeshes.winterHat, pose, q, 16777215);
			pose.method_22909();
		}
		if(dyn.weather() == 4 || dyn.weather() == 6) {
			ellipsoid(pose, q, 0, 1.05f, 0, .9f, .16f, .9f, 8232437);
			ellipsoid(pose, q, .32f, .6f, .02f, .018f, .45f, .018f, 14478330);
		}
		// Flashes during the first 180 of every 5000 thousandths of t, that is t mod 5 below 0.18.
		if(dyn.weather() == 6 && view.motion() && (int)(t * 1000) % 5000 < 180) for(int index = 0; index < 3; index++)
			sphere(pose, q, .15f + (index - 1) * .12f, 1.03f, .03f, .025f, 16777164);
		if(dyn.night()) for(int index = 0; index < 5; index++)
			sphere(pose, q, (index - 2) * .34f, 1.15f + index % 2 * .18f, -.2f, .018f, 13623291);
		if(dyn.weather() == 2 || dyn.weather() == 3) {
			float old = opacity;
			// Opacity is lowered for these ellipsoids and restored right after; weather 3 uses
			// 0.22 and sits them low at y 0.1.
			opacity *= dyn.weather() == 3 ? .22f : .7f;
			for(int index = 0; index < 3; index++) ellipsoid(pose, q, (index - 1) * .45f,
				dyn.weather() == 3 ? .1f : 1.13f, -.35f, .45f, .13f, .2f, 12702694);
			opacity = old;
		}
		if(dyn.weather() == 4 || dyn.weather() == 5 || dyn.weather() == 6)
			for(int index = 0; index < 9; index++) {
				// Each flake's offset cycles from 0 up to 1.6, staggered by 0.37 per index; index
				// % 3 and index / 3 place the flakes on a 3 by 3 grid.
				float fall = (t * .7f + index * .37f) % 1.6f;
				ellipsoid(pose, q, (index % 3 - 1) * .68f, 1.2f - fall, (index / 3 - 1) * .48f,
					.012f, dyn.weather() == 5 ? .012f : .055f, .012f,
					dyn.weather() == 5 ? 16777215 : 9361663);
			}

		pose.method_22903();
		// Tilt and spin shared by the seam, rings, arrows and moon; this pose level closes after
		// the moon.
		rotate(pose, 21.8f, 0, 11.5f);
		rotate(pose, 0, dyn.spin(), 0);
		part(AscyMeshes.seam, pose, q, 12449023);
		if(view.stage() >= 2) {
			String ring = view.rewards().getOrDefault("ascy_ring", "");
			// The base colour comes from stage 5 and above, then progressRing, then path; ringSkin
			// 2, old and cosmos then overwrite it in that order, so the last match wins.
			int category = view.stage() >= 5 ? 15909198 : view.progressRing() > 0 ? progressColor(view.progressRing())
				: switch(view.path()) {
					case 1 -> 16751736;
					case 2 -> 11130728;
					case 3 -> 13147888;
					default -> 16777215;
				};
			if(view.ringSkin() == 2 && view.stage() < 5) category = 6219519;
			if(dyn.old()) category = 10792383;
			if(dyn.cosmos()) category = 11172853;
			// Only the theme ring reward gets the view's accent tint; other rewards pass -1.
			if(ring.isEmpty() == false && view.progressRing() == 0) accessory("AscyRing-" + ring, .2f, 9.5f, 26.4f,
				pose, q, state, t, ring.equals("theme") ? view.accent() : -1);
			else part(view.stage() >= 5 ? AscyMeshes.ringGold : view.ringSkin() == 1 ? AscyMeshes.ringHalloween : AscyMeshes.ring,
				pose, q, category);
			if(view.stage() >= 4) {
				pose.method_22903();
				rotate(pose, -38, 0, 20);
				pose.method_22905(.92f, .92f, .92f);
				part(view.stage() >= 5 ? AscyMeshes.ringGold : AscyMeshes.ring, pose, q, category);
				pose.method_22909();
			}
			for(int index = 0; index < 4; index++) {
				pose.method_22903();
				// The four arrows start 0.5 rad apart from the axis and are spaced about a quarter
				// turn; they rotate 20° per time unit, reversed for gegenstrom.
				rotate(pose, 0, -(float)Math.toDegrees(.5 + index * 1.57)
					- t * 20 * (ring.equals("gegenstrom") ? -1 : 1), 0);
				pose.method_22904(1.025, .013, 0);
				rotate(pose, 0, 90, 0);
				// The arrow matching petGlow is white; arrow 3 uses the darker colour when mood is
				// below 80.
				part(AscyMeshes.arrow, pose, q, dyn.petGlow() == index ? 16777215
					: view.mood() >= 80 || index < 3 ? 12449023 : 5403550);
				pose.method_22909();
			}
		}
		if(view.stage() >= 3) {
			double orbit = t * .65;
			// The moon orbits at radius 1.55 at 0.65 rad per time unit; at stage 4 and above a
			// second body sits opposite at 0.72 of that radius.
			float x = (float)Math.cos(orbit) * 1.55f, z = (float)Math.sin(orbit) * 1.55f;
			String moon = view.rewards().getOrDefault("ascy_mond", "");
			pose.method_22903();
			pose.method_46416(x, 0, z);
			rotate(pose, 0, t * 16, 0);
			if(moon.isEmpty() == false) {
				pose.method_22905(.11f, .11f, .11f);
				accessory("AscyMoon-" + moon, .86f, 14.8f, 30.3f, pose, q, state, t, -1);
			} else if(view.moonSkin() == 1) {
				pose.method_22905(.11f, .11f, .11f);
				for(int index = -1; index <= 1; index++) {
					pose.method_22903();
					pose.method_22904(index * .35, 0, 0);
					pose.method_22905(index == 0 ? .9f : .75f, .85f, .9f);
					part(AscyMeshes.sphere, pose, q, 16347926);
					pose.method_22909();
				}
				part(AscyMeshes.pumpkinStem, pose, q, 16777215);
			} else if(view.moonSkin() == 3) {
				int[] bands = {15680580, 16436245, 3900150, 16317180};
				pose.method_22905(.11f, .11f, .11f);
				for(int index = 0; index < 4; index++) {
					pose.method_22903();
					rotate(pose, 0, index * 90, 0);
					pose.method_22905(1.01f - index * .002f, 1, .45f);
					part(AscyMeshes.sphere, pose, q, bands[index]);
					pose.method_22909();
				}
			} else sphere(pose, q, 0, 0, 0, .11f,
				view.moonSkin() == 2 ? 16054527 : 12174550);
			pose.method_22909();
			if(view.stage() >= 4) sphere(pose, q, -x * .72f, .08f, -z * .72f, .1f, 13952504);
		}
		pose.method_22909();
		// At most 8 stars are drawn, all coloured by count, so 3 stars use progressColor(7).
		int stars = Math.min(8, view.stars());
		for(int index = 0; index < stars; index++) {
			double angle = t * .35 + index * Math.PI * 2 / stars;
			sphere(pose, q, (float)Math.cos(angle) * .95f, .68f, (float)Math.sin(angle) * .95f,
				.045f, progressColor(stars + 4));
		}
		// The trail shows with progressTrail or a spur reward; at progressTrail 0, progressColor
		// wraps to the last palette entry.
		if(view.progressTrail() > 0 || !view.rewards().getOrDefault("ascy_spur", "").isEmpty()) for(int index = 0; index < 5; index++) {
			float fall = (t * .5f + index * .23f) % 1.4f;
			// The size shrinks as the fall grows: a fall of 0.8 gives 0.045 × 0.5 = 0.0225.
			sphere(pose, q, -.75f - fall, .12f * (float)Math.sin(t + index), -.45f,
				.045f * (1 - fall / 1.6f), progressColor(view.progressTrail()));
		}
		// Closes the pose level opened at the start of submit.
		pose.method_22909();
	}

	/**
	 * Linear blend: 0 gives a and 1 gives b.
	 */
	private static float lerp(float a, float b, float blend) { return a + (b - a) * blend; }

	/**
	 * Like sphere, but with a separate scale on each axis.
	 */
	private static void ellipsoid(class_4587 pose, class_11659 q, float x, float y, float z, float sx, float sy, float sz, int color) {
		pose.method_22903();
		pose.method_46416(x, y, z);
		pose.method_22905(sx, sy, sz);
		part(AscyMeshes.sphere, pose, q, color);
		pose.method_22909();
	}

	private static void props(int expression, class_4587 pose, class_11659 q, float time) {
		// Only expressions 10, 15, 20 and 22 draw props and add to renderedProps.
		switch(expression) {
			case 10 -> {
				renderedProps++;
				for(int index = 0; index < 5; index++) {
					// Each piece falls from 0 to 1.4 and then restarts, staggered by 0.37 per
					// index.
					float height = (time * 1.3f + index * .37f) % 1.4f;
					pose.method_22903();
					pose.method_46416(-.3f + index * .18f, .3f - height, .5f);
					rotate(pose, 0, 0, time * 200 + index * 60);
					ellipsoid(pose, q, 0, 0, 0, .08f, .11f, .005f, index % 2 == 0 ? 16777215 : 15680580);
					pose.method_22909();
				}
			}
			case 15 -> {
				renderedProps++;
				pose.method_22903();
				// Uses the same tilt as the seam, so the prop orbits in the ring plane at radius
				// 1.03.
				rotate(pose, 21.8f, 0, 11.5f);
				ellipsoid(pose, q, (float)Math.cos(time * 1.4) * 1.03f, .02f,
					(float)Math.sin(time * 1.4) * 1.03f, .045f, .03f, .06f, 4139546);
				pose.method_22909();
			}
			case 20 -> {
				renderedProps++;
				ellipsoid(pose, q, .3f, .33f, .78f, .09f, .17f, .02f, 2042167);
				ellipsoid(pose, q, .3f, .33f, .801f, .06f, .11f, .004f, 3718648);
			}
			case 22 -> {
				renderedProps++;
				pose.method_22903();
				pose.method_46416(.55f, -.05f, .6f);
				rotate(pose, 0, -10, -80);
				ellipsoid(pose, q, 0, .275f, 0, .018f, .28f, .018f, 13358561);
				pose.method_22909();
				// Drawn after the pose is restored, so the tip sits at the same offset without the
				// rotation.
				sphere(pose, q, .55f, -.05f, .6f, .035f, 11817737);
			}
		}
	}

	private static int progressColor(int style) {
		int[] palette = {16557477, 3718648, 12891645, 3462041, 16639626, 12248829, 10859772, 16486972,
			10741301, 12616956, 6220500, 16498468, 16361684, 8490232, 16638023, 14202110};
		// floorMod wraps any style into the palette: 1 and 17 give the first entry, and 0 gives
		// the last.
		return palette[Math.floorMod(style - 1, palette.length)];
	}

	private static void accessory(
		String key, float scale, float centerX, float centerY, class_4587 pose, class_11659 q,
		class_10055 state, float time, int tint
	) {
		pose.method_22903();
		rotate(pose, 0, 180, 0);
		pose.method_22905(scale, scale, scale);
		// Scaling before the shift means the center is in the cosmetic's own units: a hat center
		// of (9.5, 27) at scale 0.2 moves by (1.9, 5.4). The 180° turn makes the cosmetic face the
		// same way as the body.
		pose.method_46416(-centerX, -centerY, 0);
		// Builds the cosmetic key under studio/, with underscores turned into hyphens.
		CosmeticLayer.renderAttached("studio/" + key.replace('_', '-'), pose, q, state, time, tint);
		pose.method_22909();
	}

	/**
	 * Private constructor: the class is used only through its static members.
	 */
	private AscyRenderer() { }
}
