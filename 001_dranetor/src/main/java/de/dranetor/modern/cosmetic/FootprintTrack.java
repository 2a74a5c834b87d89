/*
 * Keeps at most 90 footprints and drops each one 160 ticks after it was placed. tick() adds a
 * print once the player has moved 0.55 horizontally on the ground since the last reference point,
 * alternating a ±0.14 offset along (cos yaw, sin yaw).
 */
package de.dranetor.modern.cosmetic;

import java.util.ArrayDeque;
import java.util.List;

/** Bounded trail of recent footprints. */
public final class FootprintTrack {
	public record Print(double x, double y, double z, float yaw, int born, boolean left) {}

	private final ArrayDeque<Print> prints = new ArrayDeque<>();
	private double lastX, lastZ; private boolean placed, left;
	public void clear() { prints.clear(); placed = false; }
	public List<Print> snapshot() { return List.copyOf(prints); }

	public void tick(int tick, double x, double y, double z, float yaw, boolean ground,
			boolean swimming, boolean crouching) {
		while (!prints.isEmpty() && tick - prints.getFirst().born() >= 160) prints.removeFirst();
		// The first tick after clear() only sets the reference point.
		if (!placed) { lastX = x; lastZ = z; placed = true; return; }
		// The distance is squared, so the limit of 36 means 6 blocks and the step threshold is
		// 0.55².
		double dx = x - lastX, dz = z - lastZ, distance = dx * dx + dz * dz;
		// large jumps are teleports or respawns, not steps
		if (distance > 36.0) { lastX = x; lastZ = z; return; }
		// The reference point is not moved here, so short moves add up until a step is placed.
		if (!ground || swimming || crouching || distance < 0.55 * 0.55) return;
		left = !left; double side = left ? 0.14 : -0.14;
		double radians = Math.toRadians(yaw);
		prints.addLast(new Print(x + Math.cos(radians) * side, y + 0.012,
				z + Math.sin(radians) * side, yaw, tick, left));
		if (prints.size() > 90) prints.removeFirst();
		lastX = x; lastZ = z;
	}
}
