/*
 * Runs a bridge-building round as a phase machine that update advances once per frame. The bridge
 * waits for input, grows while it is held, then tips over to horizontal. If the tip lands on the
 * target island, Ascy walks across; otherwise he drops into the void. After a successful walk,
 * both islands slide left until the reached one becomes the new start island, and next() creates a
 * new target. update and paint share the island and bridge fields, and in auto mode a precomputed
 * target length replaces the held input.
 */
package de.dranetor.modern.ascy.arcade;

/**
 * Bridge-building arcade mode: hold to grow a bridge from the island's edge,
 * release to tip it over, and walk across if its tip lands on the next island.
 */
public final class BridgeGame extends ArcadeGame {

    /**
     * Phase values for the switch in update; DROP is handled by its default branch.
     */
    private static final int WAIT = 0, GROW = 1, FALL = 2, WALK = 3, SHIFT = 4, DROP = 5;
    private int phase, bridges, perfects;
    /**
     * Set when a new bridge must wait for the input to be released once, so a press that is still
     * held does not start growing straight away.
     */
    private boolean needRelease;
    private float aX, aW, bX, bW;
    private float len, angle, walk, shift, drop;
    /**
     * Bridge length at which auto mode stops growing, set by next().
     */
    private float autoTarget;

    @Override
    public String key() {
        return "bruecke";
    }

    @Override
    public String title() {
        return tr("Brückenbauer", "Bridge builder");
    }

    @Override
    public int diamondFrom() {
        return 25;
    }

    @Override
    public String[] rules() {
        return new String[]{
                "§7" + tr("Halte Maus oder Leertaste – die Brücke wächst", "Hold mouse or space – the bridge grows"),
                "§7" + tr("Loslassen: sie kippt um und muss die nächste Insel treffen", "Release: it tips over and must reach the next island"),
                "§e" + tr("Mitte getroffen: Perfekt! +2", "Hit the centre: perfect! +2"),
                "§h" + tr("Zu kurz oder zu lang: ab ins Void", "Too short or too long: into the void")};
    }

    @Override
    public String overLine() {
        return "§7" + bridges + tr(" Brücken · ", " bridges · ") + perfects + tr(" perfekt", " perfect");
    }

    @Override
    public String leftInfo() {
        return "§7" + bridges + tr(" Brücken", " bridges");
    }

    @Override
    protected void reset() {
        perfects = 0;
        bridges = 0;
        aX = 30f;
        aW = 70f;
        // next() places the target relative to aX and aW, so those must be set first.
        next();
        phase = WAIT;
        // The input that started the round must be released before the first bridge grows.
        needRelease = true;
    }

    /** Generates the island the next bridge has to reach. */
    private void next() {
        // Width is 26 plus a random share of a range that shrinks by 1.5 per bridge down to 14. At
        // 0 bridges that gives 26 to 80; from 27 bridges it gives 26 to 40.
        bW = 26f + rng.nextFloat() * Math.max(14f, 54f - bridges * 1.5f);
        // The gap's random part is capped by both the field width and 120 + 6 per bridge. For
        // example, with fw 500 the cap reaches 300 at 30 bridges.
        float gap = 50f + rng.nextFloat() * Math.min(fw - 200, 120 + bridges * 6);
        bX = aX + aW + gap;
        len = 0f;
        angle = 0f;
        walk = 0f;
        // Distance from the start edge to the target centre, moved by up to a quarter of bW either
        // way. With bW 40, the auto tip lands within 10 px of the centre, but that counts as
        // perfect only within 5 px.
        autoTarget = bX - (aX + aW) + bW / 2f + (rng.nextFloat() - 0.5f) * (bW * 0.5f);
    }

    private float groundY() {
        return fy + fh * 0.62f;
    }

    private boolean held() {
        return hold;
    }

    @Override
    protected void update(float dt, int mx, int my) {
        // Auto mode simulates input: held throughout GROW, and pressed in WAIT once needRelease
        // has cleared, which takes one released frame.
        boolean down = auto ? (phase == GROW || (phase == WAIT && !needRelease)) : held();
        if (!down) needRelease = false;

        switch (phase) {
            case WAIT -> {
                if (down && !needRelease) phase = GROW;
            }
            case GROW -> {
                // Growth runs at 150 px/s plus 4 px/s per completed bridge.
                len += (150 + bridges * 4) * dt;
                if (auto ? len >= autoTarget : !down) {
                    phase = FALL;
                    cue("click");
                }
            }
            case FALL -> {
                // Turning at 360 degrees per second, the fall takes a quarter second; the clamp
                // keeps the angle exactly 90 for the tip check.
                angle = Math.min(90f, angle + 360f * dt);
                if (angle >= 90f) {
                    float tip = aX + aW + len;
                    // Both island edges count as a hit.
                    if (tip >= bX && tip <= bX + bW) {
                        phase = WALK;
                    } else {
                        phase = DROP;
                        drop = 0f;
                        express(4, 1500);
                    }
                }
            }
            case WALK -> {
                // The walk fraction runs from 0 to 1 in about 0.45 s.
                walk = Math.min(1f, walk + dt * 2.2f);
                if (walk >= 1f) {
                    bridges++;
                    float tip = aX + aW + len;
                    float centre = bX + bW / 2f;
                    // The tip must lie within 5 px of the target centre to count as perfect.
                    boolean perfect = Math.abs(tip - centre) <= 5f;
                    score += perfect ? 3 : 1;
                    if (perfect) {
                        perfects++;
                        pop(fx + centre, groundY() - 50, tr("Perfekt! +3", "Perfect! +3"), 0xFFF2C14E);
                        sparks(fx + centre, groundY() - 4, 0xFFF2C14E);
                        cue("level");
                    } else {
                        pop(fx + centre, groundY() - 50, "+1", 0xFFFFFFFF);
                    }
                    express(1, 600);
                    phase = SHIFT;
                    shift = 0f;
                }
            }
            case SHIFT -> {
                // The position bX must reach so that the reached island's right edge ends at 30
                // plus the width of the island being left. For example, aW 70 and bW 40 give
                // target 60, with the right edge at 100.
                float target = 30f + aW - bW;
                // Each frame covers a fraction dt*3 of the remaining distance, capped at 1, so a
                // long frame snaps into place instead of overshooting.
                float step = Math.min(1f, dt * 3f);
                float dx = (bX - target) * step;
                // Both islands move by the same dx, so the bridge drawn from aX + aW stays
                // attached to its island.
                aX -= dx;
                bX -= dx;
                // The easing never reaches the target exactly, so it snaps once within half a
                // pixel.
                if (Math.abs(bX - target) < 0.5f) {
                    aX = target;
                    aW = bW;
                    next();
                    phase = WAIT;
                    // If the player is still holding after the slide, a release is required before
                    // the next bridge.
                    needRelease = !auto && held();
                }
            }
            default -> {
                // The drop fraction reaches 1 after 0.625 s, and then the game ends.
                drop += dt * 1.6f;
                if (drop >= 1f) gameOver();
            }
        }
    }

    @Override
    public void paint(ArcadeGame.Painter p) {
        float gy = groundY();
        p.box(aX, gy, aW, 35, 0xFF557D47);
        p.box(bX, gy, bW, 35, 0xFF557D47);
        p.box(bX + bW / 2f - 3, gy - 1, 6, 2, 0xFFF2C14E);

        if (len > 0) {
            double r = Math.toRadians(angle);
            // Angle 0 points straight up and 90 lies flat to the right, so sine gives the x extent
            // and cosine the upward extent.
            p.line(aX + aW, gy, aX + aW + (float) Math.sin(r) * len, gy - (float) Math.cos(r) * len, 4f, 0xFF9ED9E5);
        }

        float x = aX + aW - 14, y = gy - 13;
        // Interpolates from the start edge to the target centre by the walk fraction.
        if (phase == WALK) x = aX + aW + (bX + bW / 2f - aX - aW) * walk;
        if (phase == SHIFT) x = bX + bW / 2f;
        if (phase == DROP) {
            // Ascy falls just past the bridge tip, kept 20 px inside the field. The y drop grows
            // quadratically up to 0.7 of the field height.
            x = Math.min(aX + aW + len + 10, fw - 20);
            y += drop * drop * fh * 0.7f;
        }
        p.ascy(x, y, 42f);
    }
}
