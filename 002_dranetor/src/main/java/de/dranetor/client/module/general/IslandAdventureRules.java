package de.dranetor.client.module.general;

/**
 * Tracks a three-room switch puzzle: the first room takes the order in FIRST,
 * the second only switch 0, the third the order in LAST. A wrong switch in an
 * ordered room restarts that room's sequence and counts as a mistake.
 */
public final class IslandAdventureRules {
    private static final int[] FIRST = {2, 0, 1};
    private static final int[] LAST = {1, 2, 0};

    private volatile int room;
    private volatile int sequence;
    private volatile int mistakes;

    public int room() { return room; }
    public int progress() { return sequence; }
    public int mistakes() { return mistakes; }
    public boolean complete() { return room == 3; }

    /**
     * Returns true only when a room is finished. Room 1 ignores a wrong switch without counting a
     * mistake. The fields are volatile, but a press is not atomic.
     */
    public boolean press(int switchId) {
        if (complete() || switchId < 0 || switchId > 2) return false;
        if (room == 1) {
            if (switchId != 0) return false;
            room++;
            sequence = 0;
            return true;
        }
        int[] order = room == 0 ? FIRST : LAST;
        // A wrong switch restarts the room. For example, 2,0,0 in the first room resets on the
        // third press.
        if (switchId != order[sequence]) {
            sequence = 0;
            mistakes++;
            return false;
        }
        if (++sequence == order.length) {
            room++;
            sequence = 0;
            return true;
        }
        return false;
    }
}
