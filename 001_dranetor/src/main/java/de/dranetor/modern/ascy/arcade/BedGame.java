/*
 * Defense game: attackers spawn on an ellipse around the bed at the playfield center and walk
 * straight toward it, and clicks remove them before they touch it. update spawns on a shrinking
 * random timer, optionally autoclicks, moves attackers and costs a life on contact. click picks
 * the nearest attacker under the cursor, then either knocks it back or scores it with a combo
 * multiplier. All attacker data lives in parallel arrays indexed by pool slot, and alive marks
 * which slots are in use.
 */
package de.dranetor.modern.ascy.arcade;

/** Bettwächter: Angreifer wegklicken, bevor sie das Bett erreichen. */
public final class BedGame extends ArcadeGame {
    /**
     * At most 24 attackers at once; spawn does nothing while every slot is alive.
     */
    private static final int MAX = 24;
    private static final int BED_LIVES = 3;

    private final float[] ex = new float[MAX];
    private final float[] ey = new float[MAX];
    private final float[] ev = new float[MAX];
    private final float[] hitT = new float[MAX];
    /**
     * Attacker kind 0, 1 or 2 picks its speed, points, drawn item and hit points; only kind 2
     * needs two clicks.
     */
    private final int[] kind = new int[MAX];
    private final int[] hp = new int[MAX];
    private final boolean[] alive = new boolean[MAX];
    private int lives;
    private int defeated;
    private int combo;
    private float spawnIn;
    /**
     * Time of the last kill, used to decide whether the next kill continues the combo.
     */
    private float lastHit;
    private float autoIn;

    @Override
    public String key() {
        return "bett";
    }

    @Override
    public String title() {
        return tr("Bettwächter", "Bed guard");
    }

    @Override
    public int diamondFrom() {
        return 400;
    }

    @Override
    public String[] rules() {
        return new String[]{
            "\u00a77" + tr("Klick die Gegner weg, bevor sie dein Bett erreichen", "Click the attackers before they reach your bed"),
            "\u00a77" + tr("Spieler 1 Klick · Zombie schnell · Creeper 2 Klicks", "Player 1 click · zombie fast · creeper 2 clicks"),
            "\u00a7e" + tr("Schnelle Treffer hintereinander: Kombo-Bonus", "Quick hits in a row: combo bonus"),
            "\u00a7c" + tr("3 Herzen – dann ist das Bett weg", "3 hearts – then the bed is gone")
        };
    }

    @Override
    public String overLine() {
        return "\u00a77" + defeated + tr(" Gegner abgewehrt", " attackers stopped");
    }

    @Override
    public String leftInfo() {
        return (lives == 1 ? "\u00a7c" : "\u00a7f") + tr("Bett ", "Bed ") + lives + "/3";
    }

    /**
     * lastHit starts at -9 so the first kill is always more than 1.2 s after it and opens a fresh
     * combo.
     */
    @Override
    protected void reset() {
        lives = BED_LIVES;
        combo = 0;
        defeated = 0;
        spawnIn = 1;
        lastHit = -9;
        for (int i = 0; i < MAX; i++)
            alive[i] = false;
    }

    private float cx() {
        return fx + fw / 2f;
    }

    /**
     * The bed sits 14 units below the playfield center.
     */
    private float cy() {
        return fy + fh / 2f + 14;
    }

    private void spawn() {
        for (int i = 0; i < MAX; i++)
            if (!alive[i]) {
                double r = rng.nextDouble();
                // Chances shift over time. At t=0, kind 1 has 20%, kind 2 15% and kind 0 65%. By
                // t=50, kind 1 has 35% and kind 2 20%, both capped, leaving 45% for kind 0.
                kind[i] = r < .2 + Math.min(.15, t * .003) ? 1 : r < .35 + Math.min(.2, t * .004) ? 2 : 0;
                hp[i] = kind[i] == 2 ? 2 : 1;
                double a = rng.nextDouble() * Math.PI * 2;
                // Spawn ellipse: with the default 460-wide field the radius is 285.2 horizontally
                // and about 177 vertically, which is outside the visible field in x.
                float rad = Math.max(fw, fh) * .62f;
                ex[i] = cx() + (float) Math.cos(a) * rad;
                ey[i] = cy() + (float) Math.sin(a) * rad * .62f;
                // Base speeds 62, 26 and 38 for kinds 1, 2 and 0; each second of play adds 0.9 to
                // new spawns.
                ev[i] = (kind[i] == 1 ? 62 : kind[i] == 2 ? 26 : 38) + t * .9f;
                hitT[i] = 0;
                alive[i] = true;
                return;
            }
    }

    @Override
    protected void update(float dt, int mx, int my) {
        spawnIn -= dt;
        if (spawnIn <= 0) {
            spawn();
            // The next spawn comes after a base of 1.4 s shrinking by 0.02 per second, with a
            // floor of 0.35 s from t=52.5, scaled by a random 0.7–1.3. At t=0, that is 0.98 to
            // 1.82 s.
            spawnIn = Math.max(.35f, 1.4f - t * .02f) * (.7f + rng.nextFloat() * .6f);
        }
        // Autoplay clicks every 0.28 s, straight at the live attacker closest to the bed, so the
        // click always lands within reach.
        if (auto) {
            autoIn -= dt;
            if (autoIn <= 0) {
                autoIn = .28f;
                int best = -1;
                float bd = Float.MAX_VALUE;
                for (int i = 0; i < MAX; i++) {
                    float d = alive[i] ? (ex[i] - cx()) * (ex[i] - cx()) + (ey[i] - cy()) * (ey[i] - cy()) : Float.MAX_VALUE;
                    if (d < bd) {
                        bd = d;
                        best = i;
                    }
                }
                if (best >= 0)
                    click((int) ex[best], (int) ey[best]);
            }
        }
        for (int i = 0; i < MAX; i++) {
            if (!alive[i])
                continue;
            hitT[i] = Math.max(0, hitT[i] - dt);
            float dx = cx() - ex[i];
            float dy = cy() - ey[i];
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // Within 20 units of the bed, the attacker is removed, costs a life and breaks the
            // combo. The early return on the last life stops the remaining attackers from moving
            // after game over.
            if (d < 20) {
                alive[i] = false;
                lives--;
                combo = 0;
                sparks(cx(), cy(), 0xFFEF4444);
                pop(cx(), cy() - 30, "-1", 0xFFEF4444);
                cue(ERROR);
                express(4, 800);
                if (lives <= 0) {
                    gameOver();
                    return;
                }
            }
            else {
                // Only reached at a distance of 20 or more, so dividing by d is well defined. A
                // recently hit attacker moves at 20% speed.
                float slow = hitT[i] > 0 ? .2f : 1f;
                ex[i] += dx / d * ev[i] * dt * slow;
                ey[i] += dy / d * ev[i] * dt * slow;
            }
        }
    }

    @Override
    protected void click(int mx, int my) {
        int best = -1;
        float bd = 225;
        for (int i = 0; i < MAX; i++) {
            float d = alive[i] ? (ex[i] - mx) * (ex[i] - mx) + (ey[i] - my) * (ey[i] - my) : Float.MAX_VALUE;
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        if (best < 0)
            return;
        int i = best;
        hp[i]--;
        // A surviving creeper-type attacker is pushed 30 units away from the bed and slowed for
        // 0.4 s. The distance is floored at 1 to avoid dividing by zero.
        if (hp[i] > 0) {
            float dx = ex[i] - cx();
            float dy = ey[i] - cy();
            float d = Math.max(1, (float) Math.sqrt(dx * dx + dy * dy));
            ex[i] += dx / d * 30;
            ey[i] += dy / d * 30;
            hitT[i] = .4f;
            sparks(ex[i], ey[i], 0xFF22C55E);
            cue("click");
            return;
        }
        alive[i] = false;
        defeated++;
        // Kills less than 1.2 s apart extend the combo; otherwise it restarts at 1.
        combo = t - lastHit < 1.2f ? combo + 1 : 1;
        lastHit = t;
        // Multiplier min(4, 1 + combo/4): combo 1–3 gives ×1, 4–7 ×2, 8–11 ×3 and 12+ ×4. For
        // example, a kind 2 kill at combo 5 scores 20 × 2 = 40.
        int pts = (kind[i] == 2 ? 20 : kind[i] == 1 ? 15 : 10) * Math.min(4, 1 + combo / 4);
        score += pts;
        pop(ex[i], ey[i] - 12, "+" + pts, combo >= 4 ? 0xFFF2C14E : 0xFFFFFFFF);
        sparks(ex[i], ey[i], kind[i] == 2 ? 0xFF22C55E : kind[i] == 1 ? 0xFF60A5FA : 0xFFF2C14E);
        cue("click");
        if (combo == 4 || combo == 8)
            express(1, 600);
    }

    @Override
    public void paint(ArcadeGame.Painter p) {
        // The bed and its keeper are drawn first so attackers appear on top. Kind 2 with both hit
        // points left gets a small green dot to show it still needs two clicks.
        p.circle(cx(), cy() + 6, 38, 0xFF557D47);
        p.item(9, cx() - 8, cy() - 8);
        p.ascy(cx() + 52, cy() - 8, 38);
        for (int i = 0; i < MAX; i++) {
            if (!alive[i])
                continue;
            p.item(10 + kind[i], ex[i] - 8, ey[i] - 8);
            if (kind[i] == 2 && hp[i] > 1)
                p.circle(ex[i] + 9, ey[i] - 10, 2.5f, 0xFF22C55E);
        }
    }
}
