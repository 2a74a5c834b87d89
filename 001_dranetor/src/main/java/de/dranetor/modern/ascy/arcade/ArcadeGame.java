/*
 * Base for the arcade mini-games: it holds the run state, score, elapsed time, playfield
 * rectangle, input flags and fixed pools of floating score texts and sparks, while each subclass
 * supplies its own reset, update, click/key reactions and painting. The host calls feedback once
 * to wire expression and sound callbacks, start to begin a seeded run, key and mouse to forward
 * input, and step every frame. step advances only while RUNNING and then drives the subclass
 * update and the shared effects. effects draws the pools over the subclass's own paint output.
 */
package de.dranetor.modern.ascy.arcade;

import org.lwjgl.glfw.GLFW;

import java.util.Arrays;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Common arcade mechanics without any Minecraft types. */
public abstract class ArcadeGame {
    /**
     * Run states: start moves to RUNNING, and gameOver moves only RUNNING to OVER, so an unstarted
     * game stays READY.
     */
    public static final int READY = 0;
    public static final int RUNNING = 1;
    public static final int OVER = 2;

    /**
     * Slot counts of the floating-text and spark pools; a free slot is one whose remaining time is
     * zero or below.
     */
    protected static final int POPS = 16;
    protected static final int SPARKS = 64;
    protected static final String CLICK = "click";
    protected static final String LEVEL = "level";
    protected static final String ERROR = "error";
    protected static final String NOTIFY = "notify";

    protected final Random rng = new Random();
    protected int state = READY;
    protected int score;
    protected int fx;
    protected int fy;
    /**
     * Playfield rectangle that games lay out against; fx and fy start at 0 and the size starts at
     * 460 by 290.
     */
    protected int fw = 460;
    protected int fh = 290;
    protected float t;
    /**
     * Package-private autoplay switch that subclasses read in update; BedGame uses it to click
     * targets itself.
     */
    boolean auto;

    protected boolean hold;
    protected boolean left;
    protected boolean right;
    protected final float[] popX = new float[POPS];
    protected final float[] popY = new float[POPS];
    protected final float[] popT = new float[POPS];
    protected final String[] popS = new String[POPS];
    protected final int[] popC = new int[POPS];
    protected final float[] spX = new float[SPARKS];
    protected final float[] spY = new float[SPARKS];
    protected final float[] spVx = new float[SPARKS];
    protected final float[] spVy = new float[SPARKS];
    protected final float[] spT = new float[SPARKS];
    protected final int[] spC = new int[SPARKS];

    /**
     * No-op defaults, so cue and express are safe to call before feedback wires real handlers.
     */
    private BiConsumer<Integer, Integer> expression = (e, d) -> {};

    private Consumer<String> sound = s -> {};

    public abstract String key();

    public abstract String title();

    public abstract String[] rules();

    public abstract int diamondFrom();

    protected abstract void reset();

    protected abstract void update(float dt, int mx, int my);

    public abstract void paint(Painter painter);

    public String leftInfo() {
        return "";
    }

    public String overLine() {
        return "";
    }

    protected void press(int key) {}

    protected void click(int x, int y) {}

    protected static String tr(String de, String en) {
        return de;
    }

    protected void cue(String sound) {
        this.sound.accept(sound);
    }

    protected void express(int expression, int duration) {
        this.expression.accept(expression, duration);
    }

    public void feedback(BiConsumer<Integer, Integer> expression, Consumer<String> sound) {
        this.expression = expression;
        this.sound = sound;
    }

    /**
     * Seeding rng makes spawn and spark randomness repeat for the same seed. Clearing the pool
     * timers and input flags before reset() means the subclass starts from an empty effects state.
     */
    public void start(long seed) {
        rng.setSeed(seed);
        state = RUNNING;
        score = 0;
        t = 0;
        right = left = hold = false;
        Arrays.fill(popT, 0);
        Arrays.fill(spT, 0);
        reset();
    }

    public int state() {
        return state;
    }

    public int score() {
        return score;
    }

    public float time() {
        return t;
    }

    public void finish() {
        gameOver();
    }

    /**
     * Guarding on RUNNING keeps a READY game from jumping to OVER and makes repeated calls
     * harmless.
     */
    protected void gameOver() {
        if (state == RUNNING)
            state = OVER;
    }

    /**
     * Held-state flags follow both key down and key up, but press fires only on key down during a
     * run, so releases never trigger game actions.
     */
    public void key(int key, boolean down) {
        if (key == GLFW.GLFW_KEY_SPACE)
            hold = down;
        if (key == GLFW.GLFW_KEY_A || key == GLFW.GLFW_KEY_LEFT)
            left = down;
        if (key == GLFW.GLFW_KEY_D || key == GLFW.GLFW_KEY_RIGHT)
            right = down;
        if (down && state == RUNNING)
            press(key);
    }

    /**
     * Any mouse button state also drives hold, so a click and the space key share the same hold
     * flag.
     */
    public void mouse(int x, int y, boolean down) {
        hold = down;
        if (down && state == RUNNING)
            click(x, y);
    }

    /**
     * Non-finite or non-positive frame times are ignored, and longer frames are cut to 0.05 s; for
     * example, a 0.2 s stall advances the game by only 0.05 s, so motion never jumps past
     * collision checks.
     */
    public void step(float dt, int mx, int my) {
        if (state != RUNNING || !Float.isFinite(dt) || dt <= 0)
            return;
        dt = Math.min(0.05f, dt);
        t += dt;
        update(dt, mx, my);
        for (int i = 0; i < POPS; i++)
            if (popT[i] > 0) {
                popT[i] -= dt;
                // Floating texts rise 26 units per second; a spark's vertical speed grows by 240
                // per second as gravity.
                popY[i] -= 26 * dt;
            }
        for (int i = 0; i < SPARKS; i++)
            if (spT[i] > 0) {
                spT[i] -= dt;
                spX[i] += spVx[i] * dt;
                spY[i] += spVy[i] * dt;
                spVy[i] += 240 * dt;
            }
    }

    /**
     * Takes the first free slot for 0.9 s. When all 16 slots are busy, the text is dropped.
     */
    protected void pop(float x, float y, String text, int color) {
        for (int i = 0; i < POPS; i++) {
            if (popT[i] <= 0) {
                popX[i] = x;
                popY[i] = y;
                popS[i] = text;
                popC[i] = color;
                popT[i] = .9f;
                return;
            }
        }
    }

    /**
     * Fills up to 7 free slots, stopping at fewer if the pool is full. Each spark gets a random
     * direction and a speed of 40–100, minus 40 vertically so the burst leans upward, and lives
     * 0.5 s.
     */
    protected void sparks(float x, float y, int color) {
        int n = 0;
        for (int i = 0; i < SPARKS && n < 7; i++) {
            if (spT[i] <= 0) {
                double angle = rng.nextDouble() * Math.PI * 2;
                float speed = 40 + rng.nextFloat() * 60;
                spX[i] = x;
                spY[i] = y;
                spVx[i] = (float) Math.cos(angle) * speed;
                spVy[i] = (float) Math.sin(angle) * speed - 40;
                spC[i] = color;
                spT[i] = .5f;
                n++;
            }
        }
    }

    /**
     * The reduced flag skips every floating text and spark while leaving the game's own paint
     * untouched.
     */
    public void effects(Painter painter, boolean reduced) {
        if (reduced)
            return;
        for (int i = 0; i < POPS; i++)
            if (popT[i] > 0)
                painter.text(popS[i], popX[i], popY[i], popC[i]);
        for (int i = 0; i < SPARKS; i++)
            if (spT[i] > 0)
                painter.box(spX[i], spY[i], 2, 2, spC[i]);
    }

    /**
     * Drawing surface a host provides; games use only these primitives, with colors as ARGB ints
     * such as 0xFFEF4444.
     */
    public interface Painter {
        void box(float x, float y, float w, float h, int color);

        void circle(float x, float y, float radius, int color);

        void line(float x1, float y1, float x2, float y2, float width, int color);

        void item(int id, float x, float y);

        void ascy(float x, float y, float scale);

        void text(String value, float x, float y, int color);
    }
}
