package de.dranetor.client.stats.cheat;

/**
 * <b>SwingCadence</b> – auto-click detector keyed on a rigid swing rhythm. The gaps between consecutive
 * swings are collected into windows of {@value #SIZE}; a window whose two halves are both dominated by the
 * same gap size is the cadence tell, while an irregular spread across many sizes is not.
 *
 * <p>One instance per player. Only feed swings made while fighting a player.
 */
final class SwingCadence {

    /** Gaps (game ticks) between consecutive swings that make up one cadence window. */
    private static final int SIZE = 48;
    /** Maximum gap (game ticks) still counted; a longer pause restarts the window. */
    private static final int MAX_GAP = 12;
    /** Gap size that never flags on its own. */
    private static final int GRANDMA_GAP = 4;
    /** Gaps of one size that each half of a window needs to flag. */
    private static final int GRANDMA_GAPS = 22;

    /** Inter-swing gaps of the window being filled. */
    private final int[] gaps = new int[SIZE];
    /**
     * Starts far in the past so the first swing's gap exceeds MAX_GAP and only starts the count
     * instead of entering the window.
     */
    private int previous = -1000;
    private int count;

    /**
     * Records one swing. Returns true when the just completed window has, in both its halves, at least
     * {@value #GRANDMA_GAPS} gaps of the same size between 3 and 8 ticks (except {@value #GRANDMA_GAP}).
     * A swing outside a fight, or a gap out of range, restarts the window.
     */
    boolean sample(int tick, boolean playerTarget) {
        int gap = tick - previous;
        // Updated before the range check, so even a rejected swing becomes the base for the next
        // gap.
        previous = tick;
        // A gap of 0 or less (same tick, or the clock going back) also restarts the window, as
        // does any swing not at a player.
        if (!playerTarget || gap <= 0 || gap > MAX_GAP) { count = 0; return false; }
        gaps[count++] = gap;
        if (count < gaps.length) return false;
        // Windows never overlap: after 48 gaps the next window starts empty.
        count = 0;
        // Gap histograms of the first and the second half of the window.
        int[] histFirst = new int[SIZE / 4 + 1];
        // 13 slots (SIZE / 4 + 1) hold gaps 0..12; this only works while MAX_GAP stays at most
        // SIZE / 4.
        int[] histSecond = new int[SIZE / 4 + 1];
        // The first 24 gaps go to histFirst and the last 24 to histSecond.
        for (int i = 0; i < gaps.length; i++) (i < gaps.length / 2 ? histFirst : histSecond)[gaps[i]]++;
        for (int g = 3; g <= 8; g++)
            if (g != GRANDMA_GAP && histFirst[g] >= GRANDMA_GAPS && histSecond[g] >= GRANDMA_GAPS) return true;
        return false;
    }

}
