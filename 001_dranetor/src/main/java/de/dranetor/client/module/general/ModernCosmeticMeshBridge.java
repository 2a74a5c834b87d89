package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** Bridge to the modern runtime: cosmetic meshes, role capes, cosmetic trails and auras. */
public final class ModernCosmeticMeshBridge {
	private ModernCosmeticMeshBridge() {}

	/** Renders a role cape in the given colour. */
	public static synchronized BufferedImage roleCape(int color) {
		return CapeCollectionTextures.styled(19, true, color, 0, "");
	}

	/** Copy of a live trail particle. */
	public record Particle(double x, double y, double z, int life, int age, int type, int color) {}

	/** Fixed-size pool of trail particles. */
	public static final class Trail {
		private final TrailPool pool = new TrailPool();

		public void clear() { pool.clear(); }
		public void tick() { pool.tick(); }
		public void add(double x, double y, double z, int type, int color, int seed) { pool.add(x, y, z, type, color, seed); }

		public List<Particle> snapshot() {
			ArrayList<Particle> particles = new ArrayList<>();
			// Scans all 256 slots, and a slot is live only while its life is positive. The
			// returned list is unmodifiable.
			for (int i = 0; i < 256; i++) if (pool.life[i] > 0)
				particles.add(new Particle(pool.x[i], pool.y[i], pool.z[i], pool.life[i], pool.age[i], pool.type[i], pool.color[i]));
			return List.copyOf(particles);
		}
	}

	/** Aura particle i of count at time t in the aura pattern: x, y, z in blocks around the feet, then alpha. */
	public static double[] auraParticle(int particle, int count, float time, int style) {
		float phase = AuraPattern.phase(particle, count, time, style);
		double angle = AuraPattern.angle(particle, count, time, style), radius = AuraPattern.radius(phase, style);
		return new double[] {Math.cos(angle) * radius, AuraPattern.height(phase, style), Math.sin(angle) * radius, AuraPattern.alpha(phase)};
	}

	/** The own tint of the aura styles 9 to 16. */
	public static int auraTint(int style, float time, int particle) { return AuraPattern.tint(style, time, particle); }

	public record Batch(int texture, float[] vertices) {}

	public static List<Batch> load(JsonObject mesh, List<double[]> boxes) {
		// Vertices are cloned so the returned batches do not share arrays with the loaded mesh.
		return CosmeticMesh.load(mesh, boxes).batches.stream()
				.map(b -> new Batch(b.texture, b.vertices.clone())).toList();
	}

}
