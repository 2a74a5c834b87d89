package de.dranetor.client.core;

/**
 * Begrenzt die Zeit für Chunk-Rebuilds innerhalb eines Frames auf LIMIT Nanosekunden
 * und erlaubt pro Frame höchstens einen synchronen Rebuild.
 */
public final class ChunkFrameBudget
{
	private static final long LIMIT = 2_000_000L;
	private long spent;
	private boolean synchronous;

	public void reset()
	{
		spent = 0L;
		synchronous = false;
	}

	public boolean takeSynchronous()
	{
		// Only the first call after reset() returns true.
		if (synchronous)
			return false;
		synchronous = true;
		return true;
	}

	public void charge(final long nanos)
	{
		// Each charge is clamped to 0..LIMIT and the total never exceeds LIMIT. Example: 1.5 ms
		// spent plus a 1 ms charge gives 2 ms.
		spent = Math.min(LIMIT, spent + Math.max(0L, Math.min(LIMIT, nanos)));
	}

	/** Absolute Frist: höchstens requested und höchstens das verbleibende Budget; 0 bleibt 0. */
	public long deadline(final long requested, final long now)
	{
		if (requested == 0L)
			return 0L;
		// Example: now = 100 with 0.5 ms spent gives at most 100 + 1_500_000. Once the budget is
		// used up, the deadline is now.
		return Math.min(requested, now + Math.max(0L, LIMIT - spent));
	}
}
