/*
 * Runs an endless runner where the ground scrolls left at a speed that rises with elapsed time t,
 * while Ascy keeps a fixed x and moves only vertically. Platforms, fireballs and collectibles are
 * held in fixed-size parallel arrays whose slots are reused; a zero width or a false flag marks a
 * free slot. Each update scrolls the platforms, tops them up via extend, applies gravity, and
 * checks for landing or falling. It then spawns, moves and collision-tests fireballs and
 * collectibles, while press and click both route to jump. Once falling is set, update only runs
 * the death timer until gameOver.
 */
package de.dranetor.modern.ascy.arcade;

import org.lwjgl.glfw.GLFW;

/**
 * Side-scrolling runner for the arcade table: platforms scroll to the left,
 * the player jumps with Space, W or a click, and the pace rises over time.
 */
public final class JumpGame extends ArcadeGame {

    /**
     * Pool sizes; if all slots of a kind are in use, a new spawn is skipped.
     */
    private static final int SEGS = 10, FIRE = 6, GEMS = 8;
    private final float[] segX = new float[SEGS], segW = new float[SEGS];
    private final float[] fX = new float[FIRE], fY = new float[FIRE];
    private final boolean[] fOn = new boolean[FIRE];
    private final float[] gX = new float[GEMS], gY = new float[GEMS];
    /**
     * Collectible kind: 1 is a diamond worth 15 points, drawn as item 2; otherwise it is gold
     * worth 5, drawn as item 1.
     */
    private final int[] gK = new int[GEMS];
    private final boolean[] gOn = new boolean[GEMS];

    /**
     * ay is Ascy's vertical offset from ground level, negative upward, and vy is its velocity in
     * px/s. fireIn and gemIn are countdowns in seconds to the next spawn.
     */
    private float speed, dist, ay, vy, fireIn, gemIn, fall;
    /**
     * doubleUsed records that the mid-air jump is spent; landing clears it.
     */
    private boolean onGround, doubleUsed, falling;
    private int gems;

    @Override
    public String key() {
        return "sprung";
    }

    @Override
    public String title() {
        return tr("Ascy-Sprung", "Ascy jump");
    }

    @Override
    public int diamondFrom() {
        return 250;
    }

    @Override
    public String[] rules() {
        return new String[]{
                "§7" + tr("Leertaste, W oder Klick: springen – in der Luft noch einmal", "Space, W or click: jump – once more in the air"),
                "§7" + tr("Spring über Lücken, weich den Feuerbällen aus", "Jump over gaps, dodge the fireballs"),
                "§e" + tr("Gold +5 · Diamant +15", "Gold +5 · diamond +15"),
                "§c" + tr("Lücke oder Feuerball: vorbei", "Gap or fireball: game over")};
    }

    @Override
    public String overLine() {
        // Every 20 px of distance counts as one block.
        return "§7" + ((int) (dist / 20)) + tr(" Blöcke gelaufen · ", " blocks run · ") + gems + tr(" Schätze", " treasures");
    }

    @Override
    public String leftInfo() {
        return "§7" + ((int) (dist / 20)) + tr(" Blöcke", " blocks");
    }

    private float groundY() {
        return fy + fh - 60;
    }

    private float ascyX() {
        return 90;
    }

    @Override
    protected void reset() {
        speed = 130f;
        dist = 0f;
        gems = 0;
        ay = 0f;
        vy = 0f;
        onGround = true;
        doubleUsed = false;
        falling = false;
        fall = 0f;
        fireIn = 3f;
        gemIn = 1.5f;
        // The first segment spans the whole field, so the run starts on solid ground; every other
        // slot starts free.
        float x = 0;
        for (int i = 0; i < SEGS; i++) {
            segX[i] = x;
            segW[i] = i == 0 ? fw : 0;
            x += segW[i];
        }
        for (int i = 1; i < SEGS; i++) segW[i] = 0;
        for (int i = 0; i < FIRE; i++) fOn[i] = false;
        for (int i = 0; i < GEMS; i++) gOn[i] = false;
    }

    /** Places the next platform behind the rightmost one. */
    private void extend() {
        // Finds where the rightmost platform ends and the first free slot.
        float right = 0;
        int free = -1;
        for (int i = 0; i < SEGS; i++) {
            if (segW[i] > 0) right = Math.max(right, segX[i] + segW[i]);
            else if (free < 0) free = i;
        }
        // Adds at most one platform per call, and only once the rightmost edge is within 40 px
        // beyond the field, so new platforms appear just before scrolling into view.
        if (free < 0 || right > fw + 40) return;
        // The gap's random part is min(56, 18 + dist/400). At the start, gaps are 34 to 52 px; the
        // cap is reached at dist 15200, giving gaps of 34 to 90.
        float gap = 34 + rng.nextFloat() * Math.min(56f, 18f + dist / 400f);
        segX[free] = right + gap;
        segW[free] = 70 + rng.nextFloat() * 150;
    }

    private boolean groundAt(float x) {
        for (int i = 0; i < SEGS; i++) {
            // Edges are inclusive, so the exact end of a platform still counts as ground.
            if (segW[i] > 0 && x >= segX[i] && x <= segX[i] + segW[i]) return true;
        }
        return false;
    }

    private void jump() {
        if (falling) return;
        if (onGround) {
            // The ground jump starts at -330 px/s, and the single air jump at -290 px/s.
            vy = -330;
            onGround = false;
            cue("click");
        } else if (!doubleUsed) {
            vy = -290;
            doubleUsed = true;
            cue("click");
        }
    }

    @Override
    protected void press(int key) {
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_W || key == GLFW.GLFW_KEY_UP) jump();
    }

    @Override
    protected void click(int mx, int my) {
        jump();
    }

    @Override
    protected void update(float dt, int mx, int my) {
        if (falling) {
            fall += dt;
            ay += 400 * dt;
            if (fall > 0.8f) gameOver();
            return;
        }

        // Speed rises by 3.2 px/s per second from 130 and caps at 320 after about 59 s.
        speed = Math.min(320f, 130f + t * 3.2f);
        float dx = speed * dt;
        dist += dx;
        // Recomputed every frame from blocks run plus collectible points.
        score = (int) (dist / 20) + gems;
        for (int i = 0; i < SEGS; i++) {
            if (segW[i] > 0) {
                segX[i] -= dx;
                // A platform that ends more than 20 px past the left edge frees its slot.
                if (segX[i] + segW[i] < -20) segW[i] = 0;
            }
        }
        extend();

        vy += 900 * dt;
        ay += vy * dt;
        // Sampling 8 px on either side lets Ascy keep standing while half over an edge.
        boolean ground = groundAt(ascyX() - 8) || groundAt(ascyX() + 8);
        // Landing requires moving down or at rest, at or below ground level, over a platform. It
        // snaps to the surface and restores the air jump.
        if (ay >= 0 && ground && vy >= 0) {
            ay = 0;
            vy = 0;
            onGround = true;
            doubleUsed = false;
        } else if (ay > 6 || (!ground && ay >= 0)) {
            onGround = false;
            // sunk below the ledge with no platform underneath: the run is over
            if (ay > 14 && !ground) {
                falling = true;
                express(4, 1500);
                cue("error");
                return;
            }
        }

        // auto-play: jump at a gap, or when a fireball is close while standing
        if (auto) {
            // Looks 26 px ahead; only counted while standing, so auto play jumps only from the
            // ground.
            boolean gapAhead = !groundAt(ascyX() + 26) && onGround;
            boolean fireAhead = false;
            for (int i = 0; i < FIRE; i++) {
                // Sees only fireballs within 70 px ahead and low ones at -14, because high ones at
                // -46 fail the -40 test.
                fireAhead |= fOn[i] && fX[i] - ascyX() < 70 && fX[i] > ascyX() && fY[i] > -40;
            }
            if (gapAhead || (fireAhead && onGround)) jump();
        }

        fireIn -= dt;
        if (fireIn <= 0) {
            for (int i = 0; i < FIRE; i++) {
                if (!fOn[i]) {
                    fOn[i] = true;
                    fX[i] = fw + 20;
                    fY[i] = rng.nextBoolean() ? -14 : -46; // low or high flight
                    break;
                }
            }
            // The base interval is max(1.1, 3.2 - 0.03t), bottoming out at t = 70, times a jitter
            // of 0.7 to 1.3. At t = 0 the next fireball comes in 2.24 to 4.16 s.
            fireIn = Math.max(1.1f, 3.2f - t * 0.03f) * (0.7f + rng.nextFloat() * 0.6f);
        }

        for (int i = 0; i < FIRE; i++) {
            if (!fOn[i]) continue;
            // Fireballs travel 90 px/s faster than the ground.
            fX[i] -= (speed + 90) * dt;
            if (fX[i] < -30) {
                fOn[i] = false;
            } else if (Math.abs(fX[i] - ascyX()) < 16 && Math.abs(fY[i] - (ay - 14)) < 18) {
                fOn[i] = false;
                sparks(fx + fX[i], groundY() + fY[i], 0xFFF97316);
                falling = true;
                express(4, 1500);
                cue("error");
                return;
            }
        }

        gemIn -= dt;
        if (gemIn <= 0) {
            for (int i = 0; i < GEMS; i++) {
                if (!gOn[i]) {
                    gOn[i] = true;
                    gX[i] = fw + 20;
                    // Collectibles float 30 to 80 px above ground level.
                    gY[i] = -30 - rng.nextFloat() * 50;
                    gK[i] = rng.nextDouble() < 0.25 ? 1 : 0;
                    break;
                }
            }
            // The next collectible comes in 1.2 to 2.8 s.
            gemIn = 1.2f + rng.nextFloat() * 1.6f;
        }
        for (int i = 0; i < GEMS; i++) {
            if (!gOn[i]) continue;
            gX[i] -= speed * dt;
            if (gX[i] < -30) {
                gOn[i] = false;
            } else if (Math.abs(gX[i] - ascyX()) < 18 && Math.abs(gY[i] - (ay - 14)) < 22) {
                gOn[i] = false;
                int p = gK[i] == 1 ? 15 : 5;
                // gems feeds the score formula on the next update.
                gems += p;
                pop(fx + gX[i], groundY() + gY[i] - 10, "+" + p, gK[i] == 1 ? 0xFF6FE3F5 : 0xFFF2C14E);
                sparks(fx + gX[i], groundY() + gY[i], gK[i] == 1 ? 0xFF6FE3F5 : 0xFFF2C14E);
                if (gK[i] == 1) express(1, 500);
            }
        }
    }

    @Override
    public void paint(ArcadeGame.Painter p) {
        float gy = groundY();
        for (int i = 0; i < SEGS; i++) {
            if (segW[i] <= 0) continue;
            p.box(segX[i], gy, segW[i], 4, 0xFF557D47);
            p.box(segX[i], gy + 4, segW[i], 14, 0xFF7A5230);
        }
        for (int i = 0; i < GEMS; i++) {
            if (gOn[i]) p.item(gK[i] == 1 ? 2 : 1, gX[i] - 8, gy + gY[i] - 8);
        }
        for (int i = 0; i < FIRE; i++) {
            if (fOn[i]) p.item(13, fX[i] - 8, gy + fY[i] - 8);
        }
        // Drawn at the ay offset, so jumps and the death fall show.
        p.ascy(ascyX(), gy - 18 + ay, 40);
    }
}
