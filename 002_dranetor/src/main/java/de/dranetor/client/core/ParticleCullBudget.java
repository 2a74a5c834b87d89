/*
 * Decides for each render pass whether frustum tests run: a pass tests only when no skip passes
 * remain. When fewer than a quarter of the tested particles are hidden, the next eight passes skip
 * testing.
 */
package de.dranetor.client.core;

/** Skips particle visibility tests for a few passes when a probe shows few particles are hidden. */
final class ParticleCullBudget {
	static final int PROBE_SIZE = 32;
	static final int SKIP_PASSES = 8;
	private int tested, hidden, remaining;
	private boolean testing;

	boolean beginPass() {
		hidden = 0;
		tested = 0;
		testing = remaining == 0;
		if (remaining > 0)
			remaining--;
		return testing;
	}

	boolean testing() {
		return testing;
	}

	void record(boolean rejected) {
		if (!testing)
			return;
		tested++;
		if (rejected)
			hidden++;
		// After 32 tests with at most 7 hidden (7 * 4 = 28 < 32), testing stops early and the skip
		// begins.
		if (tested == PROBE_SIZE && hidden * 4 < tested) {
			remaining = SKIP_PASSES;
			testing = false;
		}
	}

	void endPass() {
		if (tested > 0 && hidden * 4 < tested)
			remaining = SKIP_PASSES;
		testing = false;
	}

	void reset() {
		remaining = 0;
		hidden = 0;
		tested = 0;
		testing = false;
	}
}
