package de.dranetor.client.module.general;

/** Logik des Pong-Minispiels. Alle Werte sind auf 0..1 normiert, unabhaengig von der Anzeigegroesse. */
public final class PongGame {

    /* ball and paddles, 0..1 in both axes */
    public float x = 0.5f, y = 0.5f, vx = 0.48f, vy = 0.21f, player = 0.5f, opponent = 0.5f;
    /**
     * The game ends once either side reaches 7.
     */
    public int won, lost;
    public boolean over;
    private float remainder;

    /** Advances by the passed real time. The sim runs at a fixed step so the ball behaves the same at any framerate. */
    public void tick(float dt, float targetY) {
        if (over) return;
        // The paddle centre stays within 0.12..0.88, so a paddle of half-height 0.14 stays near
        // the field edges.
        player = clamp(targetY, 0.12f, 0.88f); /* the bat follows the input directly */
        // Negative time is ignored. A stall counts as at most 0.1 s, which is 24 steps at 240 per
        // second.
        remainder += Math.max(0f, Math.min(0.1f, dt)); /* Sprung begrenzen */
        final float step = 1f / 240f;
        while (remainder >= step) { step(step); remainder -= step; }
    }

    private void step(float dt) {
        /* Gegner folgt langsam und begrenzt */
        opponent += clamp(y - opponent, -0.42f * dt, 0.42f * dt);
        opponent = clamp(opponent, 0.12f, 0.88f);

        final float paddle = 0.14f;
        float oldX = x;
        x += vx * dt; y += vy * dt;
        // Reflects the overshoot back off the edge, e.g. y 0.01 becomes 0.03.
        if (y < 0.02f) { y = 0.04f - y; vy = Math.abs(vy); }
        if (y > 0.98f) { y = 1.96f - y; vy = -Math.abs(vy); }
        /* Schlaege nur, wenn die Kugel gerade von dieser Seite herangekommen ist */
        if (vx < 0 && oldX >= 0.07f && x < 0.07f && Math.abs(y - player) < paddle) {
            // Each hit speeds the ball up by 4%, up to 0.9. The return angle follows the hit
            // offset: 0.1 off-centre gives vy 0.3.
            x = 0.07f; vx = Math.min(0.9f, -vx * 1.04f); vy = (y - player) * 3.0f;
        }
        if (vx > 0 && oldX <= 0.93f && x > 0.93f && Math.abs(y - opponent) < paddle) {
            x = 0.93f; vx = -Math.min(0.9f, vx * 1.04f); vy = (y - opponent) * 3.0f;
        }
        if (x < 0 || x > 1) {
            boolean playerScored = x > 1;
            if (playerScored) won++; else lost++;
            over = won >= 7 || lost >= 7;
            x = y = 0.5f;
            // The serve goes toward the side that just scored. Its vertical direction alternates
            // with the total number of points.
            vx = playerScored ? -0.48f : 0.48f;
            vy = (won + lost) % 2 == 0 ? 0.21f : -0.21f;
        }
    }

    private static float clamp(float v, float a, float b) { return Math.max(a, Math.min(b, v)); }
}
