/*
 * Runs a bed-defense arcade game in which attackers approach a central bed and are removed by
 * clicking. Enemies live in fixed parallel arrays of MAX slots. spawn() fills a free slot,
 * update() moves every live slot toward the bed and takes a bed life on contact, and click()
 * damages the live slot nearest the pointer. The inherited time t raises enemy speed, spawn rate
 * and the share of zombies and creepers as the run goes on. Kills add to the inherited score with
 * a combo multiplier, and losing the last bed life ends the game.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.UiSound;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** Bed guard. Defend your bed against a wave of attackers. */
final class BettScreen extends ArcadeScreen {

    /**
     * Upper limit on attackers alive at once. When all 24 slots are alive, spawn() adds nothing.
     */
    private static final int MAX = 24;
    private static final int BED_LIVES = 3;
    private static final net.minecraft.item.ItemStack BED = new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151104_aV);
    /**
     * Indexed by the kind code, so the order must stay player, zombie, creeper.
     */
    private static final net.minecraft.item.ItemStack[] HEADS = {
        new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151144_bL, 1, 3),
        new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151144_bL, 1, 2),
        new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151144_bL, 1, 4)};

    /**
     * Slot i holds one attacker's position, its speed in units per second, and its remaining
     * slow-down time after a knockback.
     */
    private final float[] ex = new float[MAX], ey = new float[MAX], ev = new float[MAX], hitT = new float[MAX];
    private final int[] kind = new int[MAX]; // 0 player, 1 zombie, 2 creeper
    private final int[] hp = new int[MAX];
    private final boolean[] alive = new boolean[MAX];
    /**
     * combo counts kills chained within 1.2 seconds of each other and is cleared whenever an
     * attacker reaches the bed.
     */
    private int lives, defeated, combo;
    private float spawnIn;
    /**
     * lastHit is the value of t at the latest kill. autoIn counts down to the next autopilot
     * click.
     */
    private float lastHit, autoIn;

    BettScreen(GuiScreen parent) {
        super(parent);
    }

    @Override
    protected String key() {
        return "bett";
    }

    @Override
    protected String title() {
        return tr("Bettwächter", "Bed guard");
    }

    @Override
    protected int diamondFrom() {
        return 400;
    }

    @Override
    protected String[] rules() {
        return new String[]{
                "\u00a77" + tr("Klick die Gegner weg, bevor sie dein Bett erreichen",
                        "Click the attackers before they reach your bed"),
                "\u00a77" + tr("Spieler 1 Klick \u00b7 Zombie schnell \u00b7 Creeper 2 Klicks",
                        "Player 1 click \u00b7 zombie fast \u00b7 creeper 2 clicks"),
                "\u00a7e" + tr("Schnelle Treffer hintereinander: Kombo-Bonus",
                        "Quick hits in a row: combo bonus"),
                "\u00a7c" + tr("3 Herzen \u2013 dann ist das Bett weg",
                        "3 hearts \u2013 then the bed is gone")
        };
    }

    @Override
    protected String overLine() {
        return "\u00a77" + defeated + tr(" Gegner abgewehrt", " attackers stopped");
    }

    @Override
    protected String leftInfo() {
        return (lives == 1 ? "\u00a7c" : "\u00a7f") + tr("Bett ", "Bed ") + lives + "/" + BED_LIVES;
    }

    @Override
    protected void reset() {
        lives = BED_LIVES;
        combo = 0;
        defeated = 0;
        spawnIn = 1F;
        // Starting at −9 means the first kill is always more than 1.2 seconds after it, so the
        // combo starts at 1.
        lastHit = -9;
        for (int i = 0; i < MAX; i++) alive[i] = false;
    }

    private float cx() {
        return fx + fw / 2F;
    }

    private float cy() {
        // The bed centre sits 14 pixels below the field centre.
        return fy + fh / 2F + 14;
    }

    private void spawn() {
        for (int i = 0; i < MAX; i++) {
            if (alive[i]) continue;
            double r = rng.nextDouble();
            // At t = 0, 20% of spawns are zombies, 15% creepers and 65% players. By t = 50 both
            // caps are reached, giving 35% zombies, 20% creepers and 45% players.
            kind[i] = r < 0.20 + Math.min(0.15, t * 0.003) ? 1 : r < 0.35 + Math.min(0.20, t * 0.004) ? 2 : 0;
            hp[i] = kind[i] == 2 ? 2 : 1;
            double a = rng.nextDouble() * Math.PI * 2;
            // Spawn points lie on an ellipse whose radius is 0.62 of the larger field side. The
            // vertical radius is squashed by a further 0.62.
            float rad = Math.max(fw, fh) * 0.62F;
            ex[i] = cx() + (float) Math.cos(a) * rad;
            ey[i] = cy() + (float) Math.sin(a) * rad * 0.62F;
            // Speed grows by 0.9 per second of play. For example, a player spawned at t = 20 moves
            // at 38 + 18 = 56 units per second.
            ev[i] = (kind[i] == 1 ? 62 : kind[i] == 2 ? 26 : 38) + t * 0.9F;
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
            // The next spawn comes after max(0.35, 1.4 − 0.02t) seconds, scaled by a random factor
            // from 0.7 to 1.3. At t = 0 that is 0.98 to 1.82 seconds, and the 0.35 floor is
            // reached at t = 52.5.
            spawnIn = Math.max(0.35F, 1.4F - t * 0.02F) * (0.7F + rng.nextFloat() * 0.6F);
        }
        if (auto) {
            autoIn -= dt;
            if (autoIn <= 0) { // autopilot clicks the closest
                autoIn = 0.28F;
                int best = -1;
                float bd = Float.MAX_VALUE;
                for (int i = 0; i < MAX; i++) {
                    // Dead slots score Float.MAX_VALUE and are never picked. The autopilot
                    // therefore clicks the live attacker closest to the bed, using the same hit
                    // test as the player.
                    float d = alive[i] ? (ex[i] - cx()) * (ex[i] - cx()) + (ey[i] - cy()) * (ey[i] - cy()) : Float.MAX_VALUE;
                    if (d < bd) {
                        bd = d;
                        best = i;
                    }
                }
                if (best >= 0) click((int) ex[best], (int) ey[best]);
            }
        }
        for (int i = 0; i < MAX; i++) {
            if (!alive[i]) continue;
            hitT[i] = Math.max(0, hitT[i] - dt);
            float dx = cx() - ex[i], dy = cy() - ey[i];
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // Contact within 20 units removes the attacker, costs one bed life and breaks the
            // combo. Returning on game over skips moving the remaining slots.
            if (d < 20) { // reached the bed
                alive[i] = false;
                lives--;
                combo = 0;
                sparks(cx(), cy(), 0xFFEF4444);
                pop(cx(), cy() - 30, "-1", 0xFFEF4444);
                UiSound.play("fehler");
                ascy.brain.show(4, 800);
                if (lives <= 0) {
                    gameOver();
                    return;
                }
                continue;
            }
            // For 0.4 seconds after a knockback the attacker moves at 20% speed.
            float slow = hitT[i] > 0 ? 0.2F : 1F;
            // Because d is at least 20 here, the division is safe. The step is the unit direction
            // times speed times dt.
            ex[i] += dx / d * ev[i] * dt * slow;
            ey[i] += dy / d * ev[i] * dt * slow;
        }
    }

    @Override
    protected void click(int mx, int my) {
        int best = -1;
        // A click only counts within 15 pixels of an attacker. The test compares squared
        // distances, so exactly 15 pixels misses.
        float bd = 15 * 15;
        for (int i = 0; i < MAX; i++) {
            float d = alive[i] ? (ex[i] - mx) * (ex[i] - mx) + (ey[i] - my) * (ey[i] - my) : Float.MAX_VALUE;
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        if (best < 0) return;
        int i = best;
        hp[i]--;
        // Only creepers start with 2 hit points. The first click pushes them 30 units away from
        // the bed, and the max(1) guard avoids dividing by zero at the centre.
        if (hp[i] > 0) { // knocked back
            float dx = ex[i] - cx(), dy = ey[i] - cy();
            float d = Math.max(1F, (float) Math.sqrt(dx * dx + dy * dy));
            ex[i] += dx / d * 30;
            ey[i] += dy / d * 30;
            hitT[i] = 0.4F;
            sparks(ex[i], ey[i], 0xFF22C55E);
            UiSound.play("ui_klick");
            return;
        }
        alive[i] = false;
        defeated++;
        // A kill within 1.2 seconds of the previous kill extends the combo; otherwise the combo
        // restarts at 1.
        combo = t - lastHit < 1.2F ? combo + 1 : 1;
        lastHit = t;
        // The multiplier is min(4, 1 + combo/4): combos 1–3 give ×1, 4–7 give ×2, 8–11 give ×3,
        // and 12 or more give ×4. A creeper killed at combo 8 therefore scores 20 × 3 = 60.
        int pts = (kind[i] == 2 ? 20 : kind[i] == 1 ? 15 : 10) * Math.min(4, 1 + combo / 4);
        score += pts;
        pop(ex[i], ey[i] - 12, "+" + pts, combo >= 4 ? 0xFFF2C14E : 0xFFFFFFFF);
        sparks(ex[i], ey[i], kind[i] == 2 ? 0xFF22C55E : kind[i] == 1 ? 0xFF60A5FA : 0xFFF2C14E);
        UiSound.play("ui_klick");
        if (combo == 4 || combo == 8) ascy.brain.show(1, 600);
    }

    @Override
    protected void drawGame(float sec, boolean calm, int mx, int my) {
        int acc = acc();
        float cx = cx(), cy = cy();

        Render.circle(cx, cy + 6, 46, Render.withAlpha(0xFF4CAF50, 60)); // land
        Render.circle(cx, cy + 6, 38, Render.withAlpha(0xFF7A5230, 90)); // dirt
        // Unless calm is set, the aura scale swings between 0.70 and 1.00. The aura turns red on
        // the last bed life.
        float pulse = calm ? 1F : 0.85F + 0.15F * (float) Math.sin(sec * 3);
        Render.circle(cx, cy, 26 * pulse, Render.withAlpha(lives == 1 ? 0xFFEF4444 : acc, 50)); // friendly aura
        item(BED, cx - 16, cy - 16, 2F);
        boolean motion = ClientModule.ANIMATIONS.on();
        ascy.draw(cx + 52, cy - 8, 38, mx, my, motion);

        for (int i = 0; i < MAX; i++) {
            if (!alive[i]) continue;
            // Adding the slot index to the phase makes each attacker bob out of step with the
            // others.
            float bob = calm ? 0 : (float) Math.sin(sec * 8 + i) * 1.5F;
            if (hitT[i] > 0) Render.circle(ex[i], ey[i], 14, 0x40FFFFFF); // knockback flash
            item(HEADS[kind[i]], ex[i] - 10, ey[i] - 10 + bob, 1.25F);
            if (kind[i] == 2 && hp[i] > 1)
                Render.circle(ex[i] + 9, ey[i] - 10, 2.5F, 0xFF22C55E); // armor dot
        }
        // The cursor ring is drawn only while state is 1 and the pointer is inside the field.
        if (state == 1 && mx >= fx && mx < fx + fw && my >= fy && my < fy + fh) {
            Render.circle(mx, my, 6, Render.withAlpha(0xFFFFFFFF, 40));
            Render.circle(mx, my, 1.5F, 0xCCFFFFFF);
        }
        if (combo >= 4 && state == 1) {
            String cb = "\u00a7e" + tr("Kombo ", "Combo ") + combo + " \u00a76\u00d7" + Math.min(4, 1 + combo / 4);
            Render.text(cb, fx + fw / 2F - Render.width(cb) / 2F, fy + 34, 0xFFFFFFFF, true);
        }
    }
}
