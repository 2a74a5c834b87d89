/*
 * Compares each 36-slot inventory snapshot with the previous one to find slots that just gained
 * items. A slot is marked when its item's total across all slots rose and the slot either holds a
 * different key than before or a larger count. Marks last 4000 ms from the update's time unless
 * the slot's key changes first. After clear(), the next update only records a baseline.
 */
package de.dranetor.client.module.general;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Marks inventory slots whose item total just grew, for a few seconds. */
public final class NewItemTracker {

    /**
     * Null means no baseline, so the first update after construction or clear() marks nothing.
     */
    private Map<String, Integer> previous;
    private final long[] until = new long[36];
    private final String[] marked = new String[36];
    /**
     * Per-slot state from the last update, cloned from the caller's arrays so later edits to those
     * arrays cannot change it.
     */
    private String[] oldKeys = new String[36];
    private int[] oldCounts = new int[36];

    public void clear() {
        previous = null;
        Arrays.fill(until, 0L);
        Arrays.fill(marked, null);
    }

    /** Consumes one main-inventory snapshot in slot order 0..35. */
    public void update(String[] keys, int[] counts, long now) {
        if (keys.length != 36 || counts.length != 36)
            throw new IllegalArgumentException("Inventory size");
        Map<String, Integer> total = new HashMap<>();
        for (int i = 0; i < 36; i++) {
            if (keys[i] != null && counts[i] > 0)
                total.put(keys[i], total.getOrDefault(keys[i], 0) + counts[i]);
        }
        for (int i = 0; i < 36; i++) {
            // Changing the item in a slot drops its mark at once.
            if (!Objects.equals(marked[i], keys[i])) {
                until[i] = 0L;
                marked[i] = null;
            }
            if (previous != null && keys[i] != null
                    && total.getOrDefault(keys[i], 0) > previous.getOrDefault(keys[i], 0)
                    && (!Objects.equals(oldKeys[i], keys[i]) || counts[i] > oldCounts[i])) {
                until[i] = now + 4_000L;
                marked[i] = keys[i];
            }
        }
        previous = total;
        oldKeys = keys.clone();
        oldCounts = counts.clone();
    }

    public boolean fresh(int slot, long now) {
        // Slot indices outside 0 to 35 are simply reported as not fresh.
        return slot >= 0 && slot < 36 && until[slot] > now;
    }
}
