/*
 * Draws cosmetic models loaded from Blockbench files onto player render states as an extra feature
 * layer, and draws a companion follower beside the player. register() adds the layer to avatar
 * renderers and blocks the normal cape whenever the appearance holds a "studio/Client-Cape-"
 * model. model() builds each key's model once, registers its textures and cape frames with the
 * texture manager, and caches the result; a key that fails is not tried again until clear()
 * releases everything. method_4199 picks the appearance, places each selected model, chooses
 * animated cape textures by time, and hands the node tree to renderNode. renderNode applies
 * animations chosen by node name and emits each triangle as a quad.
 */
package de.dranetor.modern.cosmetic;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.ascy.AscyAppearance;
import de.dranetor.modern.ascy.AscyFollower;
import de.dranetor.modern.ascy.AscyRenderer;
import de.dranetor.modern.sync.SharedTextures;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_591;

import org.joml.Quaternionf;

public final class CosmeticLayer extends class_3887<class_10055, class_591> {
	/** Live preview state for the wardrobe. */
	public static final class Preview extends class_10055 {
		/**
		 * Set by the wardrobe caller; when it is null, method_4199 draws nothing for this state.
		 */
		public Wardrobe.Appearance appearance;
	}

	/** Per-frame offset of the companion follower. */
	public static final RenderStateDataKey<AscyFollower.Offset> ASCY_OFFSET =
			RenderStateDataKey.create(() -> "Ascend companion follow");
	/** Cosmetic appearance attached to a player render state. */
	public static final RenderStateDataKey<Wardrobe.Appearance> APPEARANCE =
			RenderStateDataKey.create(() -> "Ascend cosmetics");

	/**
	 * The batches of the model index into textures; when capeFrames is non-empty, one of its
	 * frames replaces index 0 at draw time.
	 */
	private record Loaded(BlockbenchModel model, List<class_2960> textures, List<class_2960> capeFrames) {}

	/**
	 * Keyed by the model key; entries stay until clear().
	 */
	private static final Map<String, Loaded> CACHE = new HashMap<>();
	/**
	 * Keys whose load threw; model() returns null for them without retrying until clear() empties
	 * this set.
	 */
	private static final Set<String> FAILED = new HashSet<>();
	/**
	 * Statistics counters: triangles add vertices.length / 18 per batch, player frames count
	 * non-preview layer calls that have an appearance, and remote frames count those whose entity
	 * id differs from the local player's.
	 */
	public static long submittedTriangles;
	public static long renderedPlayerFrames;
	public static long renderedRemoteFrames;

	public static int failures() {
		return FAILED.size();
	}

	public static int loadedCapeFrames() {
		// Sums frame counts over all cached entries, so a role cape contributes its single frame.
		return CACHE.values().stream().mapToInt(model -> model.capeFrames().size()).sum();
	}

	/**
	 * Distinct cape-frame ids actually chosen while drawing; emptied by clear().
	 */
	private static final Set<class_2960> DISPLAYED_CAPE_FRAMES = new HashSet<>();
	public static int displayedCapeFrames() { return DISPLAYED_CAPE_FRAMES.size(); }

	/** Renders a cosmetic model outside the layer, at full brightness. */
	public static void renderAttached(String key, class_4587 pose, class_11659 c,
			class_10055 s, float t, int tint) {
		Loaded l = model(key);
		// Uses the same full-bright light constant as glowing nodes and the cached textures
		// without any cape-frame swap; does nothing if the model failed to load.
		if (l != null) renderNode(l, l.model.root(), pose, c, s, 15728880, tint, false, false, t, l.textures);
	}

	public CosmeticLayer(class_3883<class_10055, class_591> parent) {
		super(parent);
	}

	public static void register() {
		LivingEntityFeatureRendererRegistrationCallback.EVENT.register((type, renderer, helpers, context) -> {
			// The layer is added only to renderers that are class_1007 instances.
			if (renderer instanceof class_1007<?> avatar)
				helpers.register(new CosmeticLayer(avatar));
		});
		// The vanilla cape is allowed when there is no appearance or when none of its models
		// starts with the client cape prefix.
		LivingEntityFeatureRenderEvents.ALLOW_CAPE_RENDER.register(state ->
				state.getData(APPEARANCE) == null || state.getData(APPEARANCE).models().stream()
						.noneMatch(model -> model.model().startsWith("studio/Client-Cape-")));
	}

	public static void clear() {
		// Each registered texture id is released before the cache is dropped, so the next model()
		// call registers fresh ones; clearing FAILED lets failed keys load again.
		class_1060 manager = class_310.method_1551().method_1531();
		CACHE.values().forEach(model -> {
			model.textures().forEach(manager::method_4615);
			model.capeFrames().forEach(manager::method_4615);
		});
		CACHE.clear();
		FAILED.clear();
		DISPLAYED_CAPE_FRAMES.clear();
	}

	private static Loaded model(String key) {
		if (FAILED.contains(key)) return null;
		if (CACHE.containsKey(key)) return CACHE.get(key);
		List<class_2960> textures = new ArrayList<>();
		List<class_2960> frames = new ArrayList<>();
		try {
			// A non-empty role switches to the shared role-cape model instead of the model named
			// by the key.
			String role = RoleCape.role(key);
			var model = BlockbenchModel.load(role.isEmpty() ? key : "studio/Client-Cape-Capes-Rollen-Cape");
			for (var texture : model.textures()) {
				class_1011 image = class_1011.method_4309(new ByteArrayInputStream(texture.png()));
				// CACHE.size() serves as the slot of this key, e.g. the third key to load gets
				// "cosmetic/2/0", "cosmetic/2/1"; a failed load releases its ids, so the next key
				// reuses that slot.
				class_2960 id = class_2960.method_60655("bwclient", "cosmetic/" + CACHE.size() + "/" + textures.size());
				class_310.method_1551().method_1531().method_4616(id, new class_1043(() -> "Ascend cosmetic " + key, image));
				textures.add(id);
			}
			if (!role.isEmpty()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The role image is encoded to PNG bytes and decoded again to produce a single
				// frame named "role".
				ImageIO.write(RoleCape.image(role), "PNG", bytes);
				class_1011 image = class_1011.method_4309(new ByteArrayInputStream(bytes.toByteArray()));
				class_2960 id = class_2960.method_60655("bwclient", "cosmetic/" + CACHE.size() + "/role");
				class_310.method_1551().method_1531().method_4616(id, new class_1043(() -> "Ascend role cape", image));
				frames.add(id);
			} else if (key.startsWith("studio/Client-Cape-Capes-") || key.startsWith("studio/Client-Cape-Reward-")) {
				boolean reward = key.startsWith("studio/Client-Cape-Reward-");
				// Reward keys drop both the prefix and the trailing "-cape", so
				// "studio/Client-Cape-Reward-Gold-cape" gives design "Gold".
				String design = reward ? key.substring("studio/Client-Cape-Reward-".length(), key.length() - "-cape".length())
						: key.substring("studio/Client-Cape-Capes-".length());
				// At most 8 frames are loaded; the loop stops at the first missing index, so the
				// frames always run 0..n-1 without gaps.
				for (int frame = 0; frame < 8; frame++) {
					var file = design.equals("Eigenes-Bild") ? Files.newInputStream(AscendClient.get().wardrobe().customCape())
							: CosmeticLayer.class.getResourceAsStream((reward ? "/assets/bwclient/textures/rewards/capes/"
							: "/assets/bwclient/cosmetics/capes/") + design + "_" + frame + ".png");
					// getResourceAsStream gives null for a missing resource, which ends the frame
					// list; Files.newInputStream throws instead, and the catch below handles that.
					if (file == null) break;
					// try-with-resources closes the stream even when decoding throws.
					try (file) {
						var image = class_1011.method_4309(file);
						class_2960 id = class_2960.method_60655("bwclient", "cosmetic/" + CACHE.size() + "/frame_" + frame);
						class_310.method_1551().method_1531().method_4616(id,
								new class_1043(() -> "Ascend cape frame", image));
						frames.add(id);
					}
					// The "Eigenes-Bild" design loads the wardrobe's single custom file once
					// rather than a frame sequence.
					if (design.equals("Eigenes-Bild")) break;
				}
			}
			Loaded loaded = new Loaded(model, List.copyOf(textures), List.copyOf(frames));
			CACHE.put(key, loaded);
			return loaded;
		} catch (IOException | RuntimeException e) {
			class_1060 manager = class_310.method_1551().method_1531();
			textures.forEach(manager::method_4615);
			frames.forEach(manager::method_4615);
			FAILED.add(key);
			AscendClient.LOG.error("Cosmetic model failed: {}", key, e);
			return null;
		}
	}

	@Override
	public void method_4199(class_4587 pose, class_11659 collector, int light, class_10055 state,
			float headYaw, float headPitch) {
		// In the wardrobe companion preview only the companion is drawn, and the method returns
		// before any cosmetics.
		if (state instanceof AscyRenderer.Preview ascyPreview) {
			pose.method_22903();
			// companion preview in the wardrobe
			pose.method_22904(0.0, 0.7, 0.0);
			pose.method_22905(0.8f, -0.8f, -0.8f);
			AscyRenderer.submit(pose, collector, ascyPreview.ascy, state, state.field_53328 / 20f);
			pose.method_22909();
			return;
		}
		if (state.field_53333 || state.field_53542) return;
		Wardrobe.Appearance appearance;
		if (state instanceof Preview preview) {
			appearance = preview.appearance;
		} else {
			appearance = state.getData(APPEARANCE);
		}
		if (appearance == null) return;
		if (!(state instanceof Preview)) renderedPlayerFrames++;
		if (!(state instanceof Preview)
				&& class_310.method_1551().field_1724 != null
				&& state.field_53528 != class_310.method_1551().field_1724.method_5628()) renderedRemoteFrames++;
		// With reduced motion, time stays at 0 so every animation holds its first pose; otherwise
		// field_53328 / 20, e.g. 40 gives 2.0.
		float time = appearance.reducedMotion() ? 0.0f : state.field_53328 / 20.0f;
		AscyAppearance ascy = state.getData(AscyRenderer.APPEARANCE);
		for (Wardrobe.ModelSelection selection : appearance.models()) {
			// Pet models are skipped while a companion appearance is present, because the follower
			// below draws it.
			if (ascy != null && selection.model().startsWith("studio/Atelier-Pet-")) continue;
			Loaded loaded = model(selection.model());
			if (loaded == null) continue;
			pose.method_22903();
			if (state.field_53410) this.method_17165().field_3391.method_22703(pose);
			// Moves the origin up 1.5 and scales by 1/16 with X and Y flipped, so model units map
			// onto the player.
			pose.method_22904(0, 1.5, 0); pose.method_22905(-0.0625f, -0.0625f, 0.0625f);
			// Orbit parts are spread evenly on a circle of radius 12.48 by ordinal; with 3 parts,
			// ordinal 1 starts 2π/3 ahead. The count is recomputed for each selection.
			if (selection.model().startsWith("studio/OrbitPart-")) {
				long parts = appearance.models().stream()
						.filter(candidate -> candidate.model().startsWith("studio/OrbitPart-")).count();
				double angle = time * 1.7 + selection.ordinal() * Math.PI * 2.0 / parts;
				pose.method_22904(Math.cos(angle) * 12.48, 16.0 + Math.sin(time * 2.3 + selection.ordinal()) * 2.88,
						Math.sin(angle) * 12.48);
				pose.method_22907(new Quaternionf().rotationY(time * 3.1415927F / 2.0F));
				pose.method_22905(0.938667f, 0.938667f, 0.938667f); pose.method_22904(-10.8, -19.2, 0);
			}
			// Scaling happens between two translations, so the model grows or shrinks around the
			// point (0, 23, 3) rather than around the origin.
			if (selection.size() != 1.0f) {
				pose.method_46416(0.0f, 23.0f, 3.0f);
				pose.method_22905(selection.size(), selection.size(), selection.size());
				pose.method_46416(0.0f, -23.0f, -3.0f);
			}
			// A tint of -2 means a cycling hue that repeats every 1 / 0.18 ≈ 5.6 seconds, with the
			// alpha bits masked off; renderNode draws any other negative tint as white.
			int tint = selection.tint() == -2 ? Color.HSBtoRGB(time * 0.18f % 1.0f, 0.8f, 1.0f) & 0xFFFFFF : selection.tint();
			List<class_2960> textures = loaded.textures;
			// The list is copied before index 0 is replaced, so the cached list stays unchanged;
			// frames advance at 8 per second, e.g. time 1.3 with 3 frames picks floorMod(10, 3) =
			// 1.
			if (!loaded.capeFrames().isEmpty()) {
				textures = new ArrayList<>(textures);
				var frame = loaded.capeFrames().get(Math.floorMod((int) (time * 8.0f), loaded.capeFrames().size()));
				textures.set(0, frame);
				DISPLAYED_CAPE_FRAMES.add(frame);
			}
			// Frames shared through the appearance take priority at 5 per second; if that texture
			// is not ready yet, the model is skipped for this frame after the pose opened above is
			// closed.
			if (selection.model().startsWith("studio/Client-Cape-Capes-") && !appearance.capeFrames().isEmpty()) {
				var frame = SharedTextures.texture(appearance.capeFrames().get(Math.floorMod((int) (time * 5.0f), appearance.capeFrames().size())));
				if (frame == null) { pose.method_22909(); continue; }
				textures = new ArrayList<>(textures);
				textures.set(0, frame);
			}
			renderNode(loaded, loaded.model.root(), pose, collector, state, light, tint,
					false, false, time, textures);
			pose.method_22909();
		}
		// The aura is drawn once, after all models, with the layer's own pose.
		CosmeticEffects.aura(pose, collector, appearance, time);
		if (ascy != null) {
			// companion follower beside the player
			pose.method_22903();
			// The follow offset is optional; a fixed shift and a flipped 0.42 scale are applied
			// after it.
			AscyFollower.Offset offset = state.getData(ASCY_OFFSET);
			if (offset != null) pose.method_46416(offset.x(), offset.y(), offset.z());
			pose.method_22904(-0.75, -0.25, 0.25);
			pose.method_22905(0.42f, -0.42f, -0.42f);
			AscyRenderer.submit(pose, collector, ascy, state, time);
			pose.method_22909();
		}
	}

	/**
	 * Values are degrees in X, Y, Z order; rotationZYX takes them as Z, Y, X angles.
	 */
	private static void rotate(class_4587 pose, double[] values) {
		pose.method_22907(new Quaternionf().rotationZYX((float) Math.toRadians(values[2]),
				(float) Math.toRadians(values[1]), (float) Math.toRadians(values[0])));
	}

	private static void renderNode(Loaded loaded, BlockbenchModel.Node node, class_4587 pose, class_11659 collector,
			class_10055 state, int light, int tint, boolean inherited, boolean inheritedGlow, float time,
			List<class_2960> textures) {
		pose.method_22903();
		String name = node.name();
		// A head node marks all of its descendants through the inherited flag, but only the
		// topmost head applies the head rotation, so the rotation is never applied twice.
		boolean skull = inherited || name.equals("head") || name.startsWith("head_") || name.endsWith("_head");
		boolean glow = inheritedGlow || node.glow();
		// Rotates around a pivot at height 24 by the negated head yaw, then the negated pitch.
		if (skull && !inherited) {
			pose.method_46416(0.0f, 24.0f, 0.0f);
			pose.method_22907(new Quaternionf().rotationY((float) Math.toRadians(-state.field_53447))
					.rotateX((float) Math.toRadians(-state.field_53448)));
			pose.method_46416(0.0f, -24.0f, 0.0f);
		}
		double[] origin = node.origin();
		pose.method_22904(origin[0], origin[1], origin[2]);
		// Movement clamped to 1 scales the sway and flap amplitudes, e.g. sway ranges from 8° at
		// rest to 20° when moving fully.
		float moving = Math.min(1.0f, state.field_53451);
		if (name.contains("spin")) pose.method_22907(new Quaternionf().rotationY(time * 3.1415927F / 2.0F));
		if (name.contains("bob")) pose.method_22904(0.0, Math.sin(time * 2.5) * 1.2, 0.0);
		if (name.contains("sway"))
			pose.method_22907(new Quaternionf().rotationY((float) Math.toRadians(Math.sin(time * 1.8) * (8 + 12 * moving))));
		if (name.contains("flap"))
			pose.method_22907(new Quaternionf().rotationZ((float) Math.toRadians(Math.sin(time * (4 + 8 * moving))
					* (12 + 18 * moving) * (origin[0] < 0 ? -1 : 1))));
		if (name.equals("cape"))
			pose.method_22907(new Quaternionf().rotationX((float) Math.toRadians(-6.0f
					- state.field_53537 - state.field_53536 / 2.0f)));
		// The node's own rotation is applied about its origin: translate there, rotate, then
		// translate back.
		rotate(pose, node.rotation());
		pose.method_22904(-origin[0], -origin[1], -origin[2]);
		// Glowing nodes use full-bright light and a shade of 1, ignoring the per-vertex shade.
		int packedLight = glow ? 15728880 : light;
		boolean lightEmitting = glow;
		for (var batch : node.batches()) {
			float[] vertices = batch.vertices();
			int color = tint < 0 ? 0xFFFFFF : tint;
			// each triangle is 3 vertices of 6 floats: x, y, z, u, v, shade
			submittedTriangles += vertices.length / 18;
			collector.method_73483(pose, class_12249.method_75994(textures.get(batch.texture())), (entry, buffer) -> {
				for (int index = 0; index < vertices.length; index += 18) {
					// emitted as a quad whose last corner repeats the third vertex
					for (int corner = 0; corner < 4; corner++) {
						// For corner 3, min(3, 2) = 2 repeats the third vertex, so each triangle
						// becomes a degenerate quad.
						int offset = index + Math.min(corner, 2) * 6;
						float shade = lightEmitting ? 1f : vertices[offset + 5];
						buffer.method_56824(entry, vertices[offset], vertices[offset + 1], vertices[offset + 2])
								.method_1336(Math.round((color >> 16 & 255) * shade), Math.round((color >> 8 & 255) * shade),
										Math.round((color & 255) * shade), 255)
								.method_22913(vertices[offset + 3], vertices[offset + 4])
								.method_22922(class_4608.field_21444).method_60803(packedLight)
								.method_60831(entry, 0.0f, 1.0f, 0.0f);
					}
				}
			});
		}
		// Children get the parent's incoming light rather than packedLight; glow reaches them
		// through inheritedGlow.
		for (var child : node.children())
			renderNode(loaded, child, pose, collector, state, light, tint, skull, glow, time, textures);
		pose.method_22909();
	}
}
