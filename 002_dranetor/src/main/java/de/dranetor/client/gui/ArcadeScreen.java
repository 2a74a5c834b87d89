/*
 * Supplies the shared frame for small arcade rounds. A subclass provides the title, rules, diamond
 * threshold and the per-step logic, while this base owns the READY/RUNNING/OVER state, the frame
 * timer, pooled score pops and sparks, the HUD and the start and end cards. Each draw call first
 * advances time and calls update while running. It then paints background, game, effects, HUD and
 * at most one card, whose button rectangles land in hit for the next click. begin clears shared
 * state before reset, and gameOver reports a round to RessourcenRegen at most once.
 */
package de.dranetor.client.gui;

import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.ThemeKit;
import de.dranetor.client.module.general.RessourcenRegen;

import java.io.IOException;
import java.util.Random;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.item.ItemStack;

import org.lwjgl.input.Keyboard;

/**
 * Gemeinsame Basis der Ascy-Mini-Spiele: Spielfeld, Effekte, HUD sowie
 * Start- und Endkarte. Sobald der Spieler im Spiel ist, schliesst sich der
 * Screen.
 */
public abstract class ArcadeScreen extends GuiScreen {

    // -- Zustand ----------------------------------------------------------------

    /** {@code true}, wenn die Runde ueber {@link #debugStart} gestartet wurde. */
    protected boolean auto;
    /**
     * Only begin sets RUNNING and only gameOver sets OVER; READY holds just until the first round
     * starts.
     */
    protected static final int READY = 0;
    protected static final int RUNNING = 1;
    protected static final int OVER = 2;

    private final GuiScreen parent;
    protected final AscyWidget ascy = new AscyWidget();
    protected final Random rng = new Random();

    protected int state = READY;
    protected int score;
    protected float t;          // Spielzeit der laufenden Runde
    /**
     * Timestamp of the previous frame in nanoseconds; begin sets it so the first dt counts from
     * the round start.
     */
    private long last;

    // Das Spielfeld-Rechteck, in initGui mittig berechnet.
    protected int fx;
    protected int fy;
    protected int fw;
    protected int fh;

    // Welt
    private static final int POPS = 16;
    private final float[] popX = new float[POPS];
    private final float[] popY = new float[POPS];
    private final float[] popT = new float[POPS];
    private final String[] popS = new String[POPS];
    private final int[] popC = new int[POPS];

    /**
     * Spark pool with position, velocity, remaining life and colour; as with pops, a non-positive
     * timer marks a free slot.
     */
    private static final int SPARKS = 64;
    private final float[] spX = new float[SPARKS];
    private final float[] spY = new float[SPARKS];
    private final float[] spVx = new float[SPARKS];
    private final float[] spVy = new float[SPARKS];
    private final float[] spT = new float[SPARKS];
    private final int[] spC = new int[SPARKS];

    /**
     * Stars keep x as a fraction of the field width, y as a fraction of the sky band (up to 0.6)
     * and a twinkle phase.
     */
    private static final int STARS = 36;
    private final float[] starX = new float[STARS];   // 0..1 der Breite
    private final float[] starY = new float[STARS];
    private final float[] starP = new float[STARS];

    // Ergebnis der letzten Runde aus RessourcenRegen.
    private RessourcenRegen.Result result;
    // {x, y, w, h} der Karten-Knoepfe - jedes Frame neu gesetzt
    private final float[][] hit = new float[2][];

    protected ArcadeScreen(GuiScreen parent) {
        this.parent = parent;
        // The phase spans roughly one full sine period (6.28) so the stars twinkle out of step;
        // this uses rng before any debugStart seed is applied.
        for (int i = 0; i < STARS; i++) {
            starX[i] = rng.nextFloat();
            starY[i] = rng.nextFloat() * 0.6f;
            starP[i] = rng.nextFloat() * 6.28f;
        }
    }

    // -- Vertrag fuer das Spiel -------------------------------------------------

    /** Text in der eingestellten Sprache. */
    protected static String tr(String de, String en) {
        return Lang.tr(de, en);
    }

    /** Schluessel fuer Rekord und Belohnung in RessourcenRegen. */
    protected abstract String key();
    /** Titel fuer HUD und Startkarte. */
    protected abstract String title();
    /** Regelzeilen der Startkarte. */
    protected abstract String[] rules();
    /** Punktzahl, ab der es einen Diamanten gibt. */
    protected abstract int diamondFrom();

    /** Alles fuer eine neue Runde zuruecksetzen. */
    protected abstract void reset();

    /** Spiellogik fuer einen Schritt von dt Sekunden. */
    protected abstract void update(float dt, int mx, int my);

    /** Zeichnet das Spiel ins Spielfeld; calm: Bewegung ist reduziert. */
    protected abstract void drawGame(float sec, boolean calm, int mx, int my);

    /** HUD-Text links in der Kopfzeile. */
    protected String leftInfo() { return ""; }

    /** Taste waehrend der Runde (Escape verlaesst das Spiel). */
    protected void press(int key) { }

    /** Klick im Spielfeld. */
    protected void click(int mx, int my) { }

    /** Zusatzzeile auf der Endkarte. */
    protected String overLine() { return ""; }

    // -- Helfer -----------------------------------------------------------------

    protected static boolean calm() {
        // Motion counts as calm when the design motion setting is at or below 0.01; drawGame
        // receives this flag.
        return Design.motion() <= 0.01f;
    }

    protected static int acc() {
        // OR-ing 0xFF000000 forces full opacity whatever alpha the mood colour carries.
        return Design.mood().acc() | 0xFF000000;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        // Field is capped at 460 by 290 with at least 20 pixels margin per side, e.g.
        // field_146294_l = 400 gives fw = 360 and fx = 20; the button list is cleared because all
        // buttons are drawn by hand.
        fw = Math.min(field_146294_l - 40, 460);
        fh = Math.min(field_146295_m - 40, 290);
        fx = (field_146294_l - fw) / 2;
        fy = (field_146295_m - fh) / 2 + 6;   // etwas nach unten versetzt
        field_146292_n.clear();
    }

    /** Verlaesst den Screen; eine laufende Runde wird dabei gewertet. */
    protected void leave() {
        // A round in progress is scored before returning to the parent screen.
        if (state == RUNNING) {
            gameOver();
        }
        field_146297_k.func_147108_a(parent);
    }

    protected void begin() {
        // Order matters: result is cleared so no stale end card shows, all effect slots are freed,
        // reset sees a zero score, and last is taken after reset so its run time is not counted as
        // the first dt.
        state = RUNNING;
        score = 0;
        t = 0;
        result = null;
        for (int i = 0; i < POPS; i++) popT[i] = 0;
        for (int i = 0; i < SPARKS; i++) spT[i] = 0;
        reset();
        last = System.nanoTime();
        ascy.brain.show(1, 800L);
        UiSound.play("ui_klick");
    }

    protected void gameOver() {
        // Guard makes repeated calls harmless: leave, func_73876_c and debugOver may all reach
        // here, but finishGame runs once per round.
        if (state != RUNNING) return;
        state = OVER;
        // The returned result drives the end card, the Ascy reaction and the sound.
        result = RessourcenRegen.finishGame(key(), score, diamondFrom());
        ascy.brain.show(result.record ? 7 : 5, 2500L);
        UiSound.play(result.record ? "level_up" : "fehler");
    }

    @Override
    public void func_73876_c() {
        // Im Spiel wird die Runde beendet und der Screen geschlossen.
        if (Bedwars.inGame(field_146297_k)) {
            // The round is scored first, then the screen is closed with null.
            gameOver();
            field_146297_k.func_147108_a(null);
        }
    }

    // -- Eingabe ----------------------------------------------------------------

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // Escape leaves in any state; Space or Return start a round from READY or OVER; other keys
        // reach press only while running.
        if (key == Keyboard.KEY_ESCAPE) {
            leave();
        } else if (state != RUNNING && (key == Keyboard.KEY_SPACE || key == Keyboard.KEY_RETURN)) {
            begin();
        } else if (state == RUNNING) {
            press(key);
        }
    }

    /**
     * r is {x, y, w, h} with left and top inclusive, right and bottom exclusive: for {10, 20, 100,
     * 20}, mx 109 hits and 110 misses; null means no button this frame.
     */
    protected static boolean in(float[] r, int mx, int my) {
        return r != null && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        super.func_73864_a(mx, my, button);
        // Only button 0 is handled.
        if (button != 0) return;
        // While running, clicks go only to the game; hit is null then anyway because no card is
        // drawn.
        if (state == RUNNING) {
            click(mx, my);
        } else if (in(hit[0], mx, my)) {
            begin();
        } else if (in(hit[1], mx, my)) {
            leave();
        }
    }

    // -- Welt -------------------------------------------------------------------

    protected void pop(float x, float y, String s, int color) {
        // Takes the first free slot for 0.9 seconds; when all 16 are busy the pop is silently
        // dropped.
        for (int i = 0; i < POPS; i++) {
            if (popT[i] <= 0) {
                popX[i] = x;
                popY[i] = y;
                popS[i] = s;
                popC[i] = color;
                popT[i] = 0.9f;
                return;
            }
        }
    }

    protected void sparks(float x, float y, int color) {
        // Fills up to seven free slots, fewer if the pool is nearly full; speed is 40 to 100 in a
        // random direction, with 40 subtracted from vy as an initial kick.
        int n = 0;
        for (int i = 0; i < SPARKS && n < 7; i++) {
            if (spT[i] <= 0) {
                double a = rng.nextDouble() * Math.PI * 2;
                float v = 40 + rng.nextFloat() * 60;
                spX[i] = x;
                spY[i] = y;
                spVx[i] = (float) Math.cos(a) * v;
                spVy[i] = (float) Math.sin(a) * v - 40;
                spC[i] = color;
                spT[i] = 0.5f;
                n++;
            }
        }
    }

    // -- Zeichnen ---------------------------------------------------------------

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // Simulation advances only while running, so on the end card pops and sparks freeze in
        // place.
        if (state == RUNNING) {
            long now = System.nanoTime();
            // dt is capped at 0.05 seconds, so a 0.3-second stall advances the game by only 0.05.
            float dt = Math.min(0.05f, (now - last) / 1_000_000_000f);
            last = now;
            t += dt;
            update(dt, mx, my);
            for (int i = 0; i < POPS; i++) {
                if (popT[i] > 0) {
                    // Pops drift 26 pixels per second towards smaller y while their timer runs
                    // down.
                    popT[i] -= dt;
                    popY[i] -= 26 * dt;
                }
            }
            for (int i = 0; i < SPARKS; i++) {
                if (spT[i] > 0) {
                    spT[i] -= dt;
                    spX[i] += spVx[i] * dt;
                    spY[i] += spVy[i] * dt;
                    spVy[i] += 240 * dt;   // Schwerkraft
                }
            }
        }

        // Animation clock from wall time, wrapping every 100 seconds and running in every state.
        float sec = System.currentTimeMillis() % 100_000L / 1000f;
        boolean calm = calm();
        Design.Mood mood = Design.mood();
        int acc = acc();
        int skyTop = Render.mix(0xFF0B1020, mood.acc2() | 0xFF000000, 0.18f);
        int skyBottom = Render.mix(mood.bg1() | 0xFF000000, 0xFF05070D, 0.35f);

        // Hintergrund abdunkeln
        Render.rect(0, 0, field_146294_l, field_146295_m, 0xB005070D);
        // With ThemeKit its backdrop and frame are used; otherwise a shadowed rounded panel with a
        // 40-pixel top band and a gradient clipped inside the 14-pixel corner radius.
        boolean themed = ThemeKit.on();
        if (themed) {
            ThemeKit.backdrop(field_146294_l, field_146295_m);
            ThemeKit.frame(fx, fy, fw, fh, 0);
        } else {
            Render.shadow(fx, fy, fw, fh, 14, 18, 130);
            Render.rounded(fx, fy, fw, fh, 14, skyBottom);
            Render.rounded(fx, fy, fw, 40, 14, skyTop);
            Render.pushScissor(fx, fy + 14, fw, fh - 28);
            Render.gradientV(fx, fy + 14, fw, fh - 28, skyTop, skyBottom);
            Render.popScissor();
        }
        // Stars, game, sparks and pops are all clipped to the field.
        Render.pushScissor(fx, fy, fw, fh);

        for (int i = 0; i < STARS && !themed; i++) {   // Sterne nur ohne ThemeKit
            // Calm gives a steady 0.6; otherwise 0.4 plus 0.4 times a sine, so alpha ranges 0 to
            // 144 of 180; every seventh star is drawn larger.
            float tw = calm ? 0.6f : 0.4f + 0.4f * (float) Math.sin(sec * 1.7f + starP[i]);
            Render.circle(fx + starX[i] * fw, fy + 34 + starY[i] * (fh - 80), i % 7 == 0 ? 1.4f : 0.9f,
                Render.withAlpha(-1, (int) (180 * tw)));
        }

        drawGame(sec, calm, mx, my);

        for (int i = 0; i < SPARKS; i++) {
            if (spT[i] > 0) {
                // Life starts at 0.5, so spT * 2 starts at 1 and fades linearly; with 0.25 seconds
                // left the alpha is 127.
                Render.circle(spX[i], spY[i], 1.6f, Render.withAlpha(spC[i], (int) (255 * Math.min(1, spT[i] * 2))));
            }
        }
        for (int i = 0; i < POPS; i++) {
            if (popT[i] > 0) {
                // popT * 1.6 stays at or above 1 until popT falls to 0.625, so a pop is opaque for
                // its first 0.275 seconds, then fades.
                int a = (int) (255 * Math.min(1, popT[i] * 1.6f));
                Render.text("§l" + popS[i], popX[i] - Render.width("§l" + popS[i]) / 2f, popY[i],
                    Render.withAlpha(popC[i], a), true);
            }
        }
        Render.popScissor();

        hud();

        // Both rectangles are cleared before any card draws, so only a card drawn this frame has
        // clickable buttons; while running, or when OVER has no result, clicks on old positions do
        // nothing.
        float[][] hit = this.hit;
        this.hit[1] = null;   // Knopfflaechen gelten nur, wenn eine Karte sie
        hit[0] = null;        // in diesem Frame neu setzt
        if (state == READY) {
            readyCard(mx, my, acc);
        } else if (state == OVER && result != null) {
            overCard(mx, my, acc);
        }

        super.func_73863_a(mx, my, pt);
    }

    /** Kapsel-Hintergrund fuer HUD-Elemente. */
    protected static void pill(float x, float y, float w, float h) {
        if (ThemeKit.on()) {
            ThemeKit.pill(x, y, w, h);
            return;
        }
        Render.rounded(x, y, w, h, h / 2, Render.withAlpha(0xFF05070D, 150));
    }

    /** HUD: Punktzahl mittig, links Zusatzinfo, rechts Titel und Rekord. */
    private void hud() {
        // The 1.5 factor matches the text scale; the text starts at width * 0.75, which is half
        // the scaled width, so it sits centred in the pill.
        String sc = String.valueOf(score);
        float sw = Render.width("§l" + sc) * 1.5f + 26;
        pill(fx + fw / 2f - sw / 2f, fy + 8, sw, 22);
        Render.textScaledShadow("§l" + sc, fx + fw / 2f - Render.width("§l" + sc) * 0.75f, fy + 12, 1.5f, -1);

        String left = leftInfo();
        if (!left.isEmpty()) {
            pill(fx + 8, fy + 8, Render.width(left) + 16, 18);
            Render.text(left, fx + 16, fy + 13, -1, false);
        }

        // The title and best-score pill is right-aligned 8 pixels inside the field edge.
        String right = "§7" + title() + " §8· §7" + tr("Rekord ", "Best ") + "§f" + RessourcenRegen.bestOf(key());
        float rw = Render.width(right) + 16;
        pill(fx + fw - 8 - rw, fy + 8, rw, 18);
        Render.text(right, fx + fw - rw, fy + 13, -1, false);
    }

    /** Zentrierte Karte fuer Start- und Endanzeige. Rueckgabe: Oberkante. */
    private float card(float w, float h) {
        // Card is centred in the field, raised 10 pixels.
        float x = fx + (fw - w) / 2f;
        float y = fy + (fh - h) / 2f - 10;
        if (ThemeKit.on()) {
            ThemeKit.dialog(x, y, w, h);
            return y;
        }
        Render.shadow(x, y, w, h, 10, 12, 140);
        Render.rounded(x, y, w, h, 10, Render.withAlpha(Theme.bg(), 242));
        Render.outline(x, y, w, h, 10, 0x26FFFFFF);
        return y;
    }

    /** Titel einer Karte, mittig. */
    protected static void heading(String s, float cx, float y, float scale) {
        if (ThemeKit.on()) {
            ThemeKit.titleCentered(s, cx, y, scale);
            return;
        }
        Render.textScaledShadow("§l" + s, cx - Render.width("§l" + s) * scale / 2f, y, scale, -1);
    }

    /**
     * Mit ThemeKit waechst die Kartenbreite mit dem Text, hoechstens bis knapp
     * unter die Spielfeldbreite; sonst bleibt sie fest.
     */
    protected float fit(float w, String... lines) {
        // Example: w = 300 and a 350-pixel line give 374, then fw = 360 caps it at 340.
        if (!ThemeKit.on()) return w;
        for (String l : lines) w = Math.max(w, Render.width(l) + 24);
        return Math.min(w, fw - 20);
    }

    /** Klick-Button. primary traegt die Akzentfarbe des Themes. */
    protected static float[] button(String label, float cx, float y, float w, boolean primary, int acc, int mx, int my) {
        // Fixed height 20; callers store the returned rectangle in hit for click tests.
        float[] r = {cx - w / 2f, y, w, 20};
        boolean hov = in(r, mx, my);
        if (ThemeKit.on()) {
            if (primary) ThemeKit.action(r[0], r[1], r[2], r[3], label, hov);
            else ThemeKit.button(r[0], r[1], r[2], r[3], label, hov ? 1f : 0f, true);
            return r;
        }
        // Hovering a primary button mixes its accent 15% towards -1; secondary buttons use
        // translucent white, stronger on hover.
        Render.rounded(r[0], r[1], r[2], r[3], 10, primary
            ? (hov ? Render.mix(acc, -1, 0.15f) : acc)
            : (hov ? 0x30FFFFFF : 0x18FFFFFF));
        Render.text(label, cx - Render.width(label) / 2f, y + 6, primary ? Design.readable(-1, acc) : -1, false);
        return r;
    }

    private void readyCard(int mx, int my, int acc) {
        String[] lines = rules();
        String f = "§8" + tr("Rekord: ", "Best: ") + "§f" + RessourcenRegen.bestOf(key()) + " §8· "
            + tr("Futter für Ascy noch ", "food for Ascy ") + RessourcenRegen.rewardsLeft() + tr("× heute", "× left today");
        // Width fits both the rule lines and the footer; height grows 12 pixels per rule line
        // above a base of 74.
        float w = Math.max(fit(300, lines), fit(300, f));
        float h = 74 + lines.length * 12;
        float y = card(w, h);
        float cx = fx + fw / 2f;

        heading(title(), cx, y + 10, 1.3f);
        for (int i = 0; i < lines.length; i++) {
            Render.text(lines[i], cx - Render.width(lines[i]) / 2f, y + 32 + i * 12, -1, false);
        }
        Render.text(f, cx - Render.width(f) / 2f, y + 34 + lines.length * 12, -1, false);

        // Start spans cx - 105 to cx + 5 and Back spans cx + 31 to cx + 101, leaving a gap between
        // them.
        hit[0] = button(tr("Start (Leertaste)", "Start (space)"), cx - 50, y + h - 30, 110, true, acc, mx, my);
        hit[1] = button(tr("Zurück", "Back"), cx + 66, y + h - 30, 70, false, acc, mx, my);
    }

    private void overCard(int mx, int my, int acc) {
        float w = 280;
        float h = 116;
        float y = card(w, h);
        float cx = fx + fw / 2f;

        heading(result.score + " " + tr("Punkte", "points"), cx, y + 10, 1.4f);
        String sub = result.record ? "§6§l" + tr("Neuer Rekord!", "New best!") : "§7" + tr("Rekord ", "Best ") + RessourcenRegen.bestOf(key());
        Render.text(sub, cx - Render.width(sub) / 2f, y + 28, -1, false);
        String extra = overLine();
        if (!extra.isEmpty()) Render.text(extra, cx - Render.width(extra) / 2f, y + 40, -1, false);

        // food 2 means a diamond and 0 means iron; any other value reads as no reward for a zero
        // score, otherwise as the daily limit.
        String food = result.food == 2 ? "§a" + tr("+1 Diamant für Ascy", "+1 diamond for Ascy")
            : result.food == 0 ? "§a" + tr("+1 Eisen für Ascy", "+1 iron for Ascy")
            : result.score == 0 ? "§8" + tr("Keine Belohnung", "No reward")
            : "§8" + tr("Tageslimit erreicht – heute kein Futter mehr", "Daily limit reached – no more food today");
        Render.text(food, cx - Render.width(food) / 2f, y + 54, -1, false);

        hit[0] = button(tr("Nochmal", "Again"), cx - 50, y + h - 30, 90, true, acc, mx, my);
        hit[1] = button(tr("Zurück", "Back"), cx + 56, y + h - 30, 70, false, acc, mx, my);
    }

    /** Zeichnet ein Item skaliert an x/y. */
    protected void item(ItemStack s, float x, float y, float scale) {
        // The matrix push and pop around translate and scale draw the item at x, y with the given
        // scale without leaving the transform changed.
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0);
        GlStateManager.func_179152_a(scale, scale, 1);
        GlStateManager.func_179131_c(1, 1, 1, 1);
        RenderHelper.func_74520_c();
        field_146297_k.func_175599_af().func_180450_b(s, 0, 0);
        RenderHelper.func_74518_a();
        GlStateManager.func_179097_i();
        GlStateManager.func_179147_l();
        GlStateManager.func_179121_F();
    }

    // -- Autopilot ----------------------------------------------------------------
    // Hooks, ueber die eine Runde von aussen gesteuert und ausgewertet wird.

    /** Startet eine Runde wie per Knopfdruck, mit festem Zufallsseed. */
    public void debugStart(long seed) {
        // Seeding before begin makes reset and all later rng draws repeat for the same seed; the
        // stars were already placed in the constructor.
        rng.setSeed(seed);
        auto = true;
        begin();
    }

    /** Beendet die laufende Runde sofort. */
    public void debugOver() {
        // Has no effect unless a round is running.
        gameOver();
    }

    public int debugScore() {
        return score;
    }

    public boolean debugRunning() {
        return state == RUNNING;
    }

}
