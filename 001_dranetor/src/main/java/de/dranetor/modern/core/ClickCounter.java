/*
 * Counts left and right button presses within a sliding window of 1,000,000,000 clock units, which
 * is one second with the default nanosecond clock. press() stamps button 0 or 1 into its own
 * queue, and every press and every read first drops stale stamps, so left() and right() return the
 * recent counts.
 */
package de.dranetor.modern.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.LongSupplier;

public final class ClickCounter {
	private final Deque<Long> left = new ArrayDeque<>();
	private final Deque<Long> right = new ArrayDeque<>();
	private final LongSupplier clock;

	public ClickCounter() { this(System::nanoTime); }
	public ClickCounter(LongSupplier clock) { this.clock = clock; }
	public void press(int button) {
		if(button == 0) left.addLast(clock.getAsLong());
		else if(button == 1) right.addLast(clock.getAsLong());
		trim(left); trim(right);
	}
	public int left() { trim(left); return left.size(); }
	public int right() { trim(right); return right.size(); }
	public void clear() { left.clear(); right.clear(); }
	/**
	 * Stamps are appended in clock order, so removal from the front can stop at the first young
	 * stamp; a stamp exactly 1e9 old already counts as stale.
	 */
	private void trim(Deque<Long> events) {
		long now = clock.getAsLong();
		while(!events.isEmpty() && now - events.peekFirst() >= 1_000_000_000L) events.removeFirst();
	}
}
