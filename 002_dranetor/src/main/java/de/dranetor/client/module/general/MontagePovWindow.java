/*
 * Chooses a time window inside a clip for the original-POV segment, given long timestamps for
 * highlights and [start, end] source intervals. plan searches for the shortest window around the
 * highlights whose merged source coverage reaches wanted. planContinuous and planOriginal instead
 * fit the window inside the single best-scoring source interval, and fightStart and coverage
 * refine and measure windows. Highlights must be sorted, since only the first and last entries are
 * read.
 */
package de.dranetor.client.module.general;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Selects a continuous original-POV action segment. */
final class MontagePovWindow {
	private MontagePovWindow() {}

	static long[] plan(long from, long to, List<Long> hits, List<double[]> source, double wanted) {
		if (to <= from || hits.isEmpty() || wanted <= 0) return null;
		List<double[]> intervals = new ArrayList<>();
		for (double[] s : source) {
			// Malformed or non-finite intervals are skipped, and the rest are clipped to [from,
			// to].
			if (s.length < 2 || !Double.isFinite(s[0]) || !Double.isFinite(s[1])) continue;
			double start = Math.max(from, s[0]), end = Math.min(to, s[1]);
			if (end > start) intervals.add(new double[] { start, end });
		}
		intervals.sort(Comparator.comparingDouble(i -> i[0]));
		List<double[]> merged = new ArrayList<>();
		for (double[] s : intervals) {
			// Sorting by start lets overlapping or touching intervals merge in one pass, so
			// coverage never counts time twice.
			if (!merged.isEmpty() && s[0] <= merged.get(merged.size() - 1)[1]) {
				merged.get(merged.size() - 1)[1] = Math.max(merged.get(merged.size() - 1)[1], s[1]);
			} else merged.add(s);
		}
		if (merged.isEmpty()) return null;

		// Margin at both ends: 300, or a twelfth of the clip if that is smaller.
		long reserve = Math.min(300, (to - from) / 12);
		long first = hits.get(0), last = hits.get(hits.size() - 1);
		// The search starts at 500 or the highlight spread plus 400, capped at the largest window.
		// If even that misses wanted, the largest window is returned.
		long max = to - from - reserve * 2, low = Math.min(max, Math.max(500, last - first + 400));
		long high = max;
		// Smallest window around the highlights that still reaches the wanted coverage.
		while (low < high) {
			long mid = (low + high) / 2;
			long[] w = center(from + reserve, to - reserve, first, last, mid);
			if (coverage(merged, w) >= wanted) high = mid; else low = mid + 1;
		}
		return center(from + reserve, to - reserve, first, last, low);
	}

	private static long[] center(long from, long to, long first, long last, long span) {
		// Centres the span on the highlights' midpoint, then clamps the start, and from wins over
		// to. center(0, 10000, 4000, 5000, 2000) gives [3500, 5500].
		long start = Math.max(from, Math.min(to - span, (first + last - span) / 2));
		return new long[] { start, start + span };
	}

	static long[] planContinuous(long from, long to, List<Long> hits,
			List<double[]> sources, double wanted) { return planContinuous(from, to, hits, sources, wanted, false); }

	/** Picks one source range that covers every highlight. */
	static long[] planOriginal(long from, long to, List<Long> hits,
			List<double[]> sources, double wanted) { return planContinuous(from, to, hits, sources, wanted, true); }

	private static long[] planContinuous(long from, long to, List<Long> hits,
			List<double[]> sources, double wanted, boolean coverHighlights) {
		if (to <= from || hits.isEmpty() || wanted < 900) return null;
		long reserve = Math.min(850, (to - from) / 6);
		long first = hits.get(0), last = hits.get(hits.size() - 1);
		long[] bestWindow = null;
		double bestScore = Double.NEGATIVE_INFINITY;
		for (double[] source : sources) {
			if (source.length < 2 || !Double.isFinite(source[0]) || !Double.isFinite(source[1])) continue;
			// Each source is shrunk by a reserve of 850 or a sixth of the clip, whichever is
			// smaller.
			long lo = Math.max(from + reserve, (long) Math.ceil(source[0]));
			long hi = Math.min(to - reserve, (long) Math.floor(source[1]));
			// For planOriginal the source must contain every highlight, or it is skipped.
			if (coverHighlights && (lo > first || hi <= last)) continue;
			long requested = coverHighlights ? Math.max(Math.round(wanted), last - first + 1) : Math.round(wanted);
			long span = Math.min(hi - lo, requested);
			if (span < 900) continue;
			long[] w = center(lo, hi, first, last, span);
			// The end is pushed to 650 past the last highlight where the source allows, so the
			// window may exceed span.
			w[1] = Math.max(w[1], Math.min(hi, last + 650));
			// Longer spans score higher, minus a quarter of the distance between the window centre
			// and the highlights' midpoint.
			double centrePenalty = .25 * Math.abs((w[0] + w[1]) / 2.0 - (first + last) / 2.0);
			double score = span - centrePenalty;
			if (score > bestScore) { bestScore = score; bestWindow = w; }
		}
		return bestWindow;
	}

	/** Fight start: the first contact, but no later than 400 ms before the first highlight. */
	static long fightStart(long[] window, long clipStart, long firstHighlight, long contact) {
		// Window [1000, 6000], clip start 1000, highlight 3000, contact 1200: the fallback is
		// 2600, the contact is raised to 1450, and the result is 1450. A negative contact means
		// none and uses the fallback.
		long fallback = Math.max(window[0], firstHighlight - 400);
		long start = contact < 0 ? fallback : Math.min(fallback, Math.max(clipStart + 450, contact));
		return Math.max(window[0], Math.min(start, window[1] - 900));
	}

	static double coverage(List<double[]> intervals, long[] window) {
		double total = 0;
		for (double[] s : intervals) {
			// Sums each interval's overlap with the window; this is exact only for non-overlapping
			// intervals such as plan's merged list.
			total += Math.max(0, Math.min(window[1], s[1]) - Math.max(window[0], s[0]));
		}
		return total;
	}
}
