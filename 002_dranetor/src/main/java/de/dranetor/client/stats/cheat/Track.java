package de.dranetor.client.stats.cheat;

/** Ring buffer of a target's recent positions with per-tick speed sampling. */
final class Track {
    static final int SIZE = 48;
    private final double[] xs = new double[SIZE];
    private final double[] ys = new double[SIZE];
    private final double[] zs = new double[SIZE];
    /**
     * Starts at -1 so the first add writes slot 0.
     */
    private int idx = -1;
    private int count = 0;

    void add(double x, double y, double z) {
        idx = (idx + 1) % SIZE;
        xs[idx] = x;
        ys[idx] = y;
        zs[idx] = z;
        count = Math.min(SIZE, count + 1);
    }

    /**
     * Only the count is cleared; old positions stay in the arrays but count() reports none.
     */
    void reset() { count = 0; }

    int count() { return count; }

    /**
     * Double modulo keeps the index non-negative, e.g. idx 2, ago 5: (-3 % 48 + 48) % 48 = 45.
     */
    private int at(int ago) { return ((idx - ago) % SIZE + SIZE) % SIZE; }

    double x(int ago) { return xs[at(ago)]; }

    double y(int ago) { return ys[at(ago)]; }

    double z(int ago) { return zs[at(ago)]; }

    /** Horizontal units/tick between the samples {@code ago} and {@code to} ticks back, to being the older one. 0 if out of range. */
    double avgSpeed(int ago, int to) {
        // Needs a sample 'to' ticks back, so count must exceed 'to'. Only x and z count, e.g. 4
        // units apart over to - ago = 4 gives 1.0.
        if (count <= to || to <= ago) return 0;
        double dx = x(ago) - x(to);
        double dz = z(ago) - z(to);
        return Math.sqrt(dx * dx + dz * dz) / (to - ago);
    }

}
