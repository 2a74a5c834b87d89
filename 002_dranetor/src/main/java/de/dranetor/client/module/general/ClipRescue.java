/*
 * Decides from sampled positions whether a fall of at least six blocks was caught, either by a
 * recent pearl teleport or by landing on a freshly placed own block. The caller reports pearls and
 * blocks with their times, then feeds sample; a reported death resets the track.
 */
package de.dranetor.client.module.general;

/** Erkennt eine echte Bewegungsrettung ohne Welt- oder Chat-Scan: Spur plus Landblock-Evidenz. */
final class ClipRescue {
    private double peak, x, y, z;
    // Startwerte weit in der Vergangenheit, damit frühe Zeitpunkte nicht als frische Ereignisse gelten.
    private long pearl = -10_000, block = -10_000, last = -10_000;

    ClipRescue(double x,double y,double z) { this.x = x; peak = y; this.y = y; this.z = z; }
    void pearl(long at) { pearl = at; }
    void block(long at) { block = at; }
    void death(double x,double y,double z) { this.x = x; peak = y; this.y = y; this.z = z; block = -10_000; pearl = -10_000; }

    /**
     * Example: with peak 70 and y 63, the player has fallen. A pearl 2000 ms earlier plus a
     * vertical jump over 4 counts as saved, unless the last save was within 10 seconds.
     */
    boolean sample(long at,double nx,double ny,double nz,boolean ground,boolean ownNewBlock,boolean alive) {
        if (!alive) { death(nx,ny,nz); return false; }
        boolean fallen = peak - ny >= 6.0D || peak - y >= 6.0D;
        boolean teleported = at >= pearl && at - pearl < 5000 && (Math.abs(ny - y) > 4.0D || Math.hypot(nx - x, nz - z) > 6.0D);
        boolean landed = at >= block && at - block < 2500 && ground && ownNewBlock;
        boolean saved = fallen && (teleported || landed) && at - last > 10_000;
        if (saved) { last = at; peak = ny; block = -10_000; pearl = -10_000; }
        // Peak follows footing or new highs, so each fall is measured from the last ground or the
        // top of the arc.
        if (ground || ny > peak) peak = ny;
        x = nx; y = ny; z = nz;
        return saved;
    }
}
