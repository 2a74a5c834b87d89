/*
 * Estimates server TPS by comparing each game-tick and nanosecond-clock sample with the previous
 * one.
 */
package de.dranetor.modern.utility;

/** Schätzt die Server-TPS aus Tickständen und der Clientuhr. */
public final class ServerTiming {
	private long game = -1, nanos; private double tps = -1;
	public void sample(long ticks, long now) {
		// For example, 100 ticks over 5 s gives 20. Intervals outside 0.25–60 s or rates outside
		// 1–40 yield -1, and accepted rates are capped at 20.
		if (game >= 0 && ticks > game && now > nanos) { double seconds = (now - nanos) / 1_000_000_000D; double rate = (ticks - game) / seconds; tps = seconds >= .25D && seconds <= 60 && rate >= 1 && rate <= 40 ? Math.min(20, rate) : -1; }
		game = ticks; nanos = now;
	}
	/**
	 * An estimate older than 60 s reads as -1.
	 */
	public double value(long now) { return now >= nanos && now - nanos <= 60_000_000_000L ? tps : -1; }
	public void clear() { game = -1; nanos = 0; tps = -1; }
}
