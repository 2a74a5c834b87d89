/*
 * Runs a catching game in which items spawn across the top and fall faster as elapsed time grows,
 * while Ascy moves along the bottom under keyboard, mouse or auto control. Items live in a fixed
 * pool of parallel arrays, with alive marking the used slots. update spawns items through
 * pickType, moves them and hands catches to catchItem. catchItem applies combo-multiplied points,
 * TNT damage or a power-up. Mode 1 ends at 60 seconds and turns TNT into a 10-point loss, while
 * the other modes end when lives run out.
 */
package de.dranetor.modern.ascy.arcade;

/**
 * Resource rain: resources fall, the player steers Ascy at the bottom and
 * catches them while avoiding TNT. Three modes: classic, 60 seconds and chaos.
 * Rare power-ups help, and a periodic emerald rain brings valuable resources.
 */
public final class RainGame extends ArcadeGame {

    /** Types: 0 iron, 1 gold, 2 diamond, 3 emerald, 4 TNT, 5-8 power-ups. */
    private static final int[] POINTS = {1, 3, 8, 15};
    /**
     * Pool size; spawn does nothing while all slots are alive.
     */
    private static final int MAX = 48;
    private static final int TNT = 4, MAGNET = 5, SHIELD = 6, SLOW = 7, APPLE = 8;
    private static final int LIVES = 3, TIME_LIMIT = 60;
    /**
     * Glow colour per item type; the 0 for iron is replaced by a grey in catchItem.
     */
    private static final int[] GLOW = {0, 0xFFF2C14E, 0xFF6FE3F5, 0xFF22C55E,
            0xFFEF4444, 0xFFB866E0, 0xFF60A5FA, 0xFFFACC15, 0xFFF59E0B};
    private static final String[] PLUS = {"+1", "+3", "+8", "+15"};

    /**
     * Item positions already include fx and fy. iv is the fall speed, and ixv is the horizontal
     * velocity built up by the magnet.
     */
    private final float[] ix = new float[MAX], iy = new float[MAX], iv = new float[MAX], ixv = new float[MAX];
    private final int[] type = new int[MAX];
    private final boolean[] alive = new boolean[MAX];
    /**
     * combo counts consecutively caught resources; lives only matters outside mode 1.
     */
    private int mode, caught, combo, bestCombo, lives;
    /**
     * Starts at -1 so the first mouse position read is not taken as movement.
     */
    private int lastMx = -1;
    /**
     * nextRain is the time t when the next emerald rain starts, and rainT the seconds of rain
     * left.
     */
    private float ax, timer, spawnIn, magnetT, slowT, rainT, nextRain, bannerT;
    /**
     * While follow is set, Ascy keeps easing toward the mouse until a key moves him.
     */
    private boolean shield, follow;
    private String banner = "";

    /** Mode picker: 0 classic, 1 60 seconds, 2 chaos. */
    public void mode(int mode) {
        // Ignored while state is 1, the value the catch loop treats as a running game, and for
        // values outside 0 to 2.
        if (state != 1 && mode >= 0 && mode < 3) this.mode = mode;
    }

    public int mode() {
        return mode;
    }

    @Override
    public String key() {
        return "regen";
    }

    @Override
    public String title() {
        return "Ressourcen-Regen";
    }

    @Override
    public int diamondFrom() {
        return 500;
    }

    @Override
    public String[] rules() {
        return new String[]{
                "A/D, Pfeile oder Maus: Ressourcen fangen",
                "TNT ausweichen · Magnet, Schild, Zeitlupe und Apfel",
                "Drei Modi: Klassisch, 60 Sekunden und Chaos"};
    }

    @Override
    public String leftInfo() {
        // Mode 1 shows the seconds left, never below 0; the other modes show lives.
        return mode == 1 ? Math.max(0, TIME_LIMIT - (int) t) + " s" : lives + " Leben";
    }

    private void over() {
        gameOver();
    }

    @Override
    protected void reset() {
        ax = fw / 2f;
        combo = caught = score = bestCombo = 0;
        lives = LIVES;
        bannerT = rainT = slowT = magnetT = t = 0;
        nextRain = 35 + rng.nextFloat() * 15; // after a grace period, so no rain right at the start
        shield = follow = false;
        spawnIn = 0.5f;
        for (int i = 0; i < MAX; i++) alive[i] = false;
        // Clears the first 16 popup timers and 64 spark timers.
        for (int i = 0; i < 16; i++) popT[i] = 0;
        for (int i = 0; i < 64; i++) spT[i] = 0;
        express(1, 800);
        cue("click");
    }

    private int pickType() {
        boolean chaos = mode == 2;
        double r = rng.nextDouble();
        if (rainT > 0) return r < 0.6 ? 3 : 2; // emerald rain: only emeralds and diamonds
        if (r < 0.035) { // rare power-ups
            double p = rng.nextDouble();
            // Power-ups split 30% magnet, 25% shield, 25% slow motion and 20% apple, except that
            // mode 1 turns the apple share into magnet.
            return p < 0.30 ? MAGNET : p < 0.55 ? SHIELD : p < 0.80 ? SLOW : mode == 1 ? MAGNET : APPLE;
        }
        r = rng.nextDouble();
        // TNT chance grows by 0.0015 per second. In classic mode it goes from 0.15 to a cap of
        // 0.28 at about 87 s; in chaos mode from 0.22 to 0.32 at about 67 s.
        double tnt = Math.min(chaos ? 0.32 : 0.28, (chaos ? 0.22 : 0.15) + t * 0.0015);
        double emerald = chaos ? 0.08 : 0.04, diamond = chaos ? 0.18 : 0.10;
        // At t = 0 in classic mode, the odds are 15% TNT, 4% emerald, 10% diamond, 24% gold and
        // the remaining 47% iron.
        return r < tnt ? TNT : r < tnt + emerald ? 3 : r < tnt + emerald + diamond ? 2
                : r < tnt + emerald + diamond + 0.24 ? 1 : 0;
    }

    private void spawn() {
        for (int i = 0; i < MAX; i++) {
            if (alive[i]) continue;
            type[i] = pickType();
            ix[i] = fx + 16 + rng.nextFloat() * (fw - 32);
            iy[i] = fy + 30;
            // Fall speed is 80 + 2.5t plus up to 30 px/s, times 1.4 in chaos; for example, 130 to
            // 160 at t = 20 in classic mode.
            iv[i] = (mode == 2 ? 1.4f : 1f) * (80 + t * 2.5f + rng.nextFloat() * 30);
            ixv[i] = 0;
            alive[i] = true;
            return;
        }
    }

    private void setBanner(String s) {
        banner = s;
        bannerT = 2f;
    }

    private int multiplier() {
        // The multiplier rises by one every 10 combo, capped at 4 from combo 30.
        return Math.min(4, 1 + combo / 10);
    }

    @Override
    protected void update(float dt, int mx, int my) {
        float sp = slowT > 0 ? 0.5f : 1f; // slow motion slows spawning and falling
        magnetT = Math.max(0, magnetT - dt);
        slowT = Math.max(0, slowT - dt);
        bannerT = Math.max(0, bannerT - dt);
        // A new rain can start only when none is running; the next one is scheduled 40 to 60 s
        // later.
        if (rainT > 0) rainT -= dt;
        else if (t >= nextRain) {
            rainT = 4;
            nextRain = t + 40 + rng.nextFloat() * 20;
            setBanner(tr("Smaragd-Regen!", "Emerald rain!"));
            cue("notify");
        }

        // Checked before spawning and moving, so nothing is caught after time is up.
        if (mode == 1 && t >= TIME_LIMIT) { over(); return; }

        spawnIn -= dt * sp;
        if (spawnIn <= 0) {
            spawn();
            // During rain the base interval is 0.12 s. Otherwise it is max(0.2, 0.7 - 0.01t),
            // reaching 0.2 at t = 50, and chaos mode shortens it by 0.7. A jitter of 0.7 to 1.3
            // then applies.
            float base = rainT > 0 ? 0.12f : Math.max(0.20f, 0.70f - t * 0.01f) * (mode == 2 ? 0.7f : 1f);
            spawnIn = base * (0.7f + rng.nextFloat() * 0.6f);
        }

        // Ascy: keyboard or mouse; in auto mode he goes for the lowest useful resource
        float tspeed = 300 * dt;
        if (auto) {
            // Targets the non-TNT item lowest on screen that is still above the last 40 px, so
            // power-ups count as useful. Ascy stays put if there is none.
            float target = ax, bestY = -1;
            for (int i = 0; i < MAX; i++) {
                if (alive[i] && type[i] != TNT && iy[i] > bestY && iy[i] < fy + fh - 40) {
                    bestY = iy[i];
                    target = ix[i];
                }
            }
            // Auto movement is clamped to the same 300 px/s as the keys.
            ax += Math.max(-tspeed, Math.min(tspeed, target - ax));
        } else if (left) { ax -= tspeed; follow = false; }
        else if (right) { ax += tspeed; follow = false; }
        else if (follow || mx != lastMx && lastMx >= 0) { follow = true; ax += (mx - ax) * Math.min(1f, dt * 18f); }
        lastMx = mx;
        // Keeps Ascy 20 px inside both field edges.
        ax = Math.max(fx + 20, Math.min(fx + fw - 20, ax));

        // The catch band is 36 px tall. Testing the previous y against its bottom means an item
        // that skips the whole band in one frame still counts.
        float catchTop = fy + fh - 62, catchBottom = fy + fh - 26;
        float ground = fy + fh - 16;
        for (int i = 0; i < MAX; i++) {
            if (!alive[i]) continue;
            // Only resources within 140 px are pulled. Velocity accumulates, so the pull speeds up
            // over time.
            if (magnetT > 0 && type[i] < TNT && Math.abs(ix[i] - ax) < 140) {
                ixv[i] += Math.signum(ax - ix[i]) * 260 * dt; // magnet pulls resources in
                ix[i] += ixv[i] * dt;
            }
            float before = iy[i];
            iy[i] += iv[i] * dt * sp;
            if (iy[i] >= catchTop && before < catchBottom && Math.abs(ix[i] - ax) < 22) {
                alive[i] = false;
                catchItem(i);
                if (state != 1) return; // a catch can end the game
            } else if (iy[i] > ground) {
                alive[i] = false;
                if (type[i] < TNT) combo = 0; // a missed resource costs the combo
            }
        }
    }

    private void catchItem(int i) {
        int k = type[i];
        // Feedback appears 70 px above the field bottom.
        float y = fy + fh - 70;
        if (k == TNT) {
            if (shield) {
                shield = false; // shield absorbs one TNT
                pop(ix[i], y, tr("Schild!", "Shield!"), 0xFF60A5FA);
                sparks(ix[i], y + 20, 0xFF60A5FA);
                return;
            }
            combo = 0;
            express(4, 600);
            cue("error");
            sparks(ix[i], y + 20, 0xFFEF4444);
            if (mode == 1) {
                score = Math.max(0, score - 10);
                pop(ix[i], y, "-10", 0xFFEF4444);
            } else {
                lives--;
                pop(ix[i], y, "-1", 0xFFEF4444);
                if (lives <= 0) over();
            }
            return;
        }
        if (k >= MAGNET) {
            cue("notify");
            sparks(ix[i], y + 20, GLOW[k]);
            express(1, 700);
            if (k == MAGNET) {
                magnetT = 6;
                pop(ix[i], y, tr("Magnet!", "Magnet!"), GLOW[k]);
            } else if (k == SHIELD) {
                shield = true;
                pop(ix[i], y, tr("Schild!", "Shield!"), GLOW[k]);
            } else if (k == SLOW) {
                slowT = 5;
                pop(ix[i], y, tr("Zeitlupe!", "Slow motion!"), GLOW[k]);
            } else {
                // The apple can raise lives to at most 4, one above the starting count.
                lives = Math.min(4, lives + 1);
                pop(ix[i], y, tr("+1 Leben", "+1 life"), GLOW[k]);
            }
            return;
        }
        combo++;
        bestCombo = Math.max(bestCombo, combo);
        int m = multiplier();
        // For example, combo 12 gives multiplier 2, so a diamond scores 16.
        score += POINTS[k] * m;
        caught++;
        pop(ix[i], y, m > 1 ? PLUS[k] + " ×" + m : PLUS[k], k == 0 ? 0xFFE5E7EB : GLOW[k]);
        sparks(ix[i], y + 20, k == 0 ? 0xFFE5E7EB : GLOW[k]);
        if (k >= 2) express(1, 500); // diamonds and emeralds
        // These are the combos where the multiplier steps up to 2, 3 and 4.
        if (combo == 10 || combo == 20 || combo == 30) {
            setBanner(tr("Kombo ×", "Combo ×") + multiplier());
            cue("level");
        }
    }

    @Override
    public void paint(ArcadeGame.Painter p) {
        for (int i = 0; i < MAX; i++) {
            if (alive[i]) p.item(type[i], ix[i] - 8, iy[i] - 8);
        }
        p.ascy(ax, fy + fh - 44, 46);
        if (shield) p.circle(ax, fy + fh - 44, 26, 0x558ED8FF);
        // The banner shows for 2 seconds after setBanner.
        if (!banner.isEmpty() && bannerT > 0) p.text(banner, fw / 2 - 50, 30, 0xFFF2C14E);
    }
}
