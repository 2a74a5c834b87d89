/*
 * Runs a timed multiple-choice quiz screen with three states: an overview of per-category hit
 * rates, a question view and a round summary. A round is a list of scenarios from GameSense: a
 * mixed set, a category-filtered set, or up to ten drawn from the player's own rounds. The own
 * rounds are loaded into the volatile own field by a background thread started in the constructor.
 * show() prepares each question, answer() scores it and updates both session and GameSense
 * statistics, and next() advances or ends the round. Each rendered frame also drives the chat
 * playback and the 15-second timeout, and clicks resolve against hit areas that the last frame
 * registered through Ui.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.MenuBlur;
import de.dranetor.client.gui.SignalColors;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.GameSense;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Gamesense-Training: Situationen lesen und per Klick oder Taste 1-4 antworten, 15 Sekunden
 * pro Frage. Punkte belohnen Tempo, die Bilanz wird je Kategorie gefuehrt.
 */
public final class GameSenseScreen extends GuiScreen {

    private final GuiScreen parent;

    public GameSenseScreen(GuiScreen parent) {
        this.parent = parent;
        // The load runs on a daemon thread so building the screen does not wait for it. A
        // RuntimeException leaves an empty list rather than null, so the overview can tell a
        // finished load that found nothing from one still running.
        Thread t = new Thread(() -> {
            try {
                own = GameSense.fromRounds(25);
            } catch (RuntimeException e) {
                own = new ArrayList<GameSense.Scenario>();
            }
        }, "BwClient-GameSenseLoad");
        t.setDaemon(true);
        t.start();
    }

    private static String L(String key) {
        return Lang.t(key);
    }

    /**
     * Screen states. HOME is the overview, QUESTION covers both chat playback and answering, and
     * SUMMARY shows the round result.
     */
    private static final int HOME = 0, QUESTION = 1, SUMMARY = 2;
    private int state = HOME;
    private List<GameSense.Scenario> list = new ArrayList<GameSense.Scenario>();
    private int index;
    /**
     * Index of the picked option, -1 while unanswered and -2 after a timeout.
     */
    private int chosen = -1;
    private int points;

    private int right;
    /**
     * shownAt starts the answer timer, answeredAt freezes the countdown bar once an answer is
     * given, and chatStart times the chat playback.
     */
    private long shownAt;
    private long answeredAt;
    private long chatStart;

    /**
     * True while a chat scenario is still playing its lines; answers are refused until it ends.
     */
    private boolean streaming;

    private static final long LINE_MS = 650;

    /**
     * Category to {correct, asked} for the current round only. Insertion order is kept so the
     * summary lists categories in the order they first appeared.
     */
    private final Map<String, int[]> sessionCats = new LinkedHashMap<String, int[]>();
    /** Szenarien aus eigenen Runden; wird im Hintergrund geladen und ist bis dahin null. */
    private volatile List<GameSense.Scenario> own;
    private static final long LIMIT = 15000;

    /**
     * gpd is screen pixels per design unit (at most 0.5), and W and H are the screen size in
     * design units, recomputed every frame.
     */
    private float gpd = 0.5f, W, H;
    private long openedAt;

    private static int GOOD() {
        return SignalColors.good();
    }

    private static int BAD() {
        return SignalColors.bad();
    }

    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(false);
        // openedAt is set only on the first call, so later calls do not restart the 300 ms
        // fade-in.
        if (openedAt == 0L) openedAt = System.currentTimeMillis();
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_146281_b() {
        // The render loop restarts the blur each frame while a world is loaded, so stopping it
        // here only ends it once rendering stops; the config is saved as well.
        MenuBlur.stop();
        Gfx.resetClip();
        ClientConfig.save();
    }

    /** Runde aus bis zu 10 zufaellig gewaehlten eigenen Szenarien. */
    private void startOwn() {
        List<GameSense.Scenario> o = own;
        // Does nothing until the background load has finished with at least one scenario.
        if (o == null || o.isEmpty()) return;
        // Copying before the shuffle leaves the shared own list in its loaded order. Wrapping the
        // sublist in a new ArrayList keeps the first ten without holding a view onto the larger
        // copy.
        list = new ArrayList<GameSense.Scenario>(o);
        Collections.shuffle(list);
        if (list.size() > 10) list = new ArrayList<GameSense.Scenario>(list.subList(0, 10));
        index = 0;
        points = 0;
        right = 0;
        sessionCats.clear();
        show();
    }

    /**
     * Startet eine Runde mit 10 Fragen. {@code focus} null = gesamt, sonst Kategoriefilter.
     */
    private void start(String focus) {
        List<GameSense.Scenario> o = own;
        // If the session comes back empty, the method returns before resetting, so the screen
        // stays in its current state.
        list = GameSense.session(10, focus, o);
        if (list.isEmpty()) return;
        index = 0;
        points = 0;
        right = 0;
        sessionCats.clear();
        show();
    }

    private void show() {
        state = QUESTION;
        chosen = -1;
        shownAt = System.currentTimeMillis();
        GameSense.Scenario s = list.get(index);
        // A scenario with a non-empty chat array first plays its lines; otherwise the question is
        // shown at once.
        streaming = s.chat != null && s.chat.length > 0;
        chatStart = shownAt;
    }

    private void answer(int i) {
        // Rejects input outside the question state, a second answer, and any answer during chat
        // playback. This also covers key presses during playback.
        if (state != QUESTION || chosen != -1 || streaming) return;
        GameSense.Scenario s = list.get(index);
        long took = System.currentTimeMillis() - shownAt;
        boolean ok = GameSense.correct(s, i, took);
        chosen = i;
        answeredAt = System.currentTimeMillis();
        if (ok) {
            right++;
            // The speed bonus is one point per 150 ms left, using integer division on longs. For
            // example, answering after 3000 ms gives 100 + 12000 / 150 = 180 points, and any time
            // past 15000 ms gives a bonus of 0.
            points += 100 + (int) Math.max(0, (LIMIT - took) / 150);
        }
        int[] c = sessionCats.get(s.category);
        if (c == null) {
            // The first answer in a category creates its counter pair, with index 0 for correct
            // and index 1 for asked.
            sessionCats.put(s.category, c = new int[2]);
        }
        c[1]++;
        if (ok) c[0]++;
        GameSense.answered(s, ok);
        Minecraft.func_71410_x().func_147118_V()
                .func_147682_a(PositionedSoundRecord.func_147674_a(
                        new ResourceLocation(ok ? "random.orb" : "note.bass"), ok ? 1.2f : 0.6f));
    }

    private void next() {
        // After the last question the round ends in SUMMARY; index stays on the last question.
        if (index + 1 >= list.size()) {
            state = SUMMARY;
        } else {
            index++;
            show();
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float pt) {
        long now = System.currentTimeMillis();
        int scale = new ScaledResolution(field_146297_k).func_78325_e();
        // gpd is capped at 0.5 and shrinks so a 1280x720 design canvas fits the screen. For
        // example, a 480x270 scaled screen gives 0.375, so W = 480 / 0.375 = 1280.
        gpd = Math.min(0.5f, Math.min(field_146294_l / 1280f, field_146295_m / 720f));
        gpd = Math.min(gpd, Math.min(field_146294_l / 1060f, field_146295_m / 600f));
        W = field_146294_l / gpd;
        H = field_146295_m / gpd;
        // Multiplying by the GUI scale factor turns design units into real pixels for the drawing
        // and font code.
        Gfx.px = UiFont.scale = gpd * scale;
        Ui.mx = Mouse.getX() / (gpd * scale);
        // LWJGL counts mouse Y from the bottom, so the value is flipped against the display height
        // before being converted to design units.
        Ui.my = (field_146297_k.field_71440_d - Mouse.getY() - 1) / (gpd * scale);
        Design.sync(true);
        Ui.frame();
        UiFont.frame();
        if (field_146297_k.field_71441_e != null) MenuBlur.start();
        // Chat fertig abgespielt -> Frage zeigen; unbeantwortet nach LIMIT -> Timeout.
        if (state == QUESTION && streaming
                && now - chatStart > list.get(index).chat.length * LINE_MS + 1200) {
            // Resetting shownAt makes the 15-second limit start only after playback. For example,
            // 4 chat lines end at 4 * 650 + 1200 = 3800 ms.
            streaming = false;
            shownAt = now;
        }
        if (state == QUESTION && !streaming && chosen == -1 && now - shownAt > LIMIT) {
            // -2 is not an option index; it is recorded as the choice so the question view shows
            // the timeout verdict.
            answer(-2);
        }
        // With animations off the screen is fully opaque at once; otherwise it eases in over 300
        // ms from openedAt.
        float fade = ClientModule.ANIMATIONS.on() ? Ui.ease((now - openedAt) / 300f) : 1f;
        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(gpd, gpd, 1f);
        Gfx.alpha = fade;
        // The finally block restores alpha, clip, the pushed matrix and the colour even when
        // drawing throws, so one faulty frame does not leak GL state into the next.
        try {
            Gfx.rect(0, 0, W, H, 0, MenuTheme.rgba(15, 24, 34, 0.74));
            if (ClientModule.MENU_BG_ANIM.on())
                MenuBackground.draw(W, H, 1f, ClientModule.ANIMATIONS.on());

            /* Hauptpanel mittig auf dem abgedunkelten Hintergrund, nicht randvoll. */
            BlurPipeline.capture(Gfx.px);
            // The panel is at most 940x660 design units and keeps a margin of 28 on each side on
            // smaller screens.
            float cw = Math.min(940, W - 56), ch = Math.min(660, H - 56);
            float cx = (W - cw) / 2f, cy = (H - ch) / 2f;
            Gfx.shadow(cx, cy, cw, ch, 24, 80, 30, MenuTheme.alpha(0, 140));
            if (BlurPipeline.ok() && BlurPipeline.fb18() != null) {
                Gfx.glass(cx, cy, cw, ch, 24, BlurPipeline.fb18());
                Gfx.rect(cx, cy, cw, ch, 24, MenuTheme.alpha(MenuTheme.panel, 200));
            } else {
                Gfx.rect(cx, cy, cw, ch, 24, MenuTheme.panel);
            }
            Gfx.border(cx, cy, cw, ch, 24, 1, MenuTheme.line);

            Gfx.pushClip(cx, cy, cw, ch);
            float x = cx + 40, w = cw - 80, y = cy + 34;
            if (state == HOME) home(x, y, w, cy + ch);
            else if (state == QUESTION) question(x, y, w, cy + ch, now);
            else summary(x, y, w, cy + ch);
            Gfx.popClip();
            Gfx.rect(cx + 22, cy, cw - 44, 2, 1, MenuTheme.acc, MenuTheme.acc2, 2);
            // Grain is drawn only once the fade-in has finished.
            if (fade >= 0.99f)
                Gfx.grain(cx, cy, cw, ch, 24, StyleTextures.noise(), 160);
        } catch (RuntimeException e) {
            BwLog.LOG.error("Gamesense-Fenster", e);
            /* Fehler nur loggen, der Zustand bleibt erhalten. */
        } finally {
            Gfx.alpha = 1f;
            Gfx.resetClip();
            GlStateManager.func_179121_F();
            GlStateManager.func_179131_c(1, 1, 1, 1);
        }
    }

    private void home(float x, float y, float w, float bottom) {
        Ui.eyebrow(L("Training"), x, y, MenuTheme.ACC_TEXT);
        NeonTitle.draw(L("Gamesense-Trainer"), x, y + 18, 40, MenuTheme.acc, MenuTheme.glow);
        y += 76;
        UiFont.draw(L("Situation lesen, schnell richtig entscheiden. 15 Sekunden pro Frage."),
                x, y, 16, false, MenuTheme.DESC);
        y += 44;
        /* Trefferquote je Kategorie. */
        Ui.eyebrow(L("Dein Stand"), x, y, MenuTheme.muted);
        y += 24;
        for (String c : GameSense.CATEGORIES) {
            // A negative rate means no data yet; it draws an empty bar and a dash.
            float r = GameSense.rate(c);
            UiFont.draw(L(c), x, y + 3, 15, false, MenuTheme.TEXT);
            float bx = x + 170, bw = w - 170 - 90;
            Gfx.rect(bx, y + 9, bw, 8, 4, MenuTheme.bg0);
            // Each category's bar animates under its own key, so the bars move independently
            // toward their rates.
            float f = Ui.anim("gsbar" + c, r < 0 ? 0 : r, 10);
            if (f > 0.001f)
                Gfx.rect(bx, y + 9, Math.max(8, bw * f), 8, 4, MenuTheme.acc, MenuTheme.acc2, 2);
            String v = r < 0 ? "–" : Math.round(r * 100) + " %";
            UiFont.draw(v, x + w - UiFont.width(v, 14, true, true), y + 3, 14, true,
                    r < 0 ? MenuTheme.muted : r >= 0.8f ? GOOD() : r >= 0.5f ? MenuTheme.soft : BAD(), true);
            y += 32;
        }
        y += 18;
        final float bw = 260;
        Ui.button(L("Training starten"), x, y, bw, true, () -> start(null));
        /* Fokus-Buttons reihen sich rechts daneben an. */
        String weak = GameSense.weakest();
        float bx = x + bw + 12;
        // Ui.button returns the width it drew, which is added to bx so each focus button follows
        // the previous one with a 12-unit gap.
        bx += Ui.button(L("Chat lesen"), bx, y, 0, false, () -> start("Chat")) + 12;
        if (weak != null) bx += Ui.button(L("Schwäche üben") + ": " + L(weak), bx, y, 0, false,
                () -> start(weak)) + 12;
        List<GameSense.Scenario> o = own;
        String ownLabel = o == null ? L("Deine Runden werden geladen …")
                : o.isEmpty() ? L("Noch keine passenden Runden")
                : L("Aus deinen Runden") + " (" + o.size() + ")";
        // While the load is running or found nothing, the button still shows its status label but
        // does nothing when clicked.
        Ui.button(ownLabel, bx, y, 0, false, o != null && !o.isEmpty() ? this::startOwn : () -> {});
        UiFont.draw(L("Esc schließt"), x, bottom - 34, 13, false, MenuTheme.muted);
    }

    private void question(float x, float y, float w, float bottom, long now) {
        GameSense.Scenario s = list.get(index);
        if (streaming) {
            chatStream(s, x, y, w, bottom, now);
            return;
        }
        Ui.eyebrow(L("Frage") + " " + (index + 1) + "/" + list.size() + " · "
                + L(s.category) + (s.own ? " · " + L("aus deiner Runde") : ""), x, y, MenuTheme.ACC_TEXT);
        String pts = points + " " + L("Punkte");
        UiFont.draw(pts, x + w - UiFont.width(pts, 14, true, true), y - 3, 14, true, MenuTheme.soft, true);
        y += 22;
        /* Countdown-Balken. */
        long t = chosen == -1 ? now - shownAt : answeredAt - shownAt;
        float left = Math.max(0, 1 - t / (float) LIMIT);
        Gfx.rect(x, y, w, 6, 3, MenuTheme.bg0);
        // The bar turns red below a quarter of the time left, that is, under 3.75 seconds.
        Gfx.rect(x, y, Math.max(6, w * left), 6, 3, left < 0.25f ? BAD() : MenuTheme.acc,
                left < 0.25f ? BAD() : MenuTheme.acc2, 2);
        y += 26;
        for (String l : UiFont.wrap(s.situation, 22, true, w)) {
            UiFont.draw(l, x, y, 22, true, MenuTheme.TEXT);
            y += 22 * 1.35f;
        }
        y += 18;
        for (int i = 0; i < s.options.length; i++) {
            final int idx = i;
            float bh = 52;
            boolean hov = chosen == -1 && Ui.over(x, y, w, bh);
            int fill = MenuTheme.bg1, border = hov ? MenuTheme.acc : MenuTheme.line;
            // After an answer, the correct option is tinted green and a wrong pick red. A timeout
            // (-2) matches no option, so only the correct one is marked.
            if (chosen != -1) {
                if (i == s.correct) {
                    fill = MenuTheme.mix(MenuTheme.bg1, GOOD(), 0.25f);
                    border = GOOD();
                } else if (i == chosen) {
                    fill = MenuTheme.mix(MenuTheme.bg1, BAD(), 0.25f);
                    border = BAD();
                }
            }
            Gfx.rect(x, y, w, bh, 14, fill);
            Gfx.border(x, y, w, bh, 14, 1, border);
            Gfx.rect(x + 12, y + 12, 28, 28, 8, MenuTheme.bg0);
            UiFont.center(String.valueOf(i + 1), x + 26, y + 12 + (28 - UiFont.lineHeight(14)) / 2, 14,
                    true, MenuTheme.muted);
            List<String> ol = UiFont.wrap(s.options[i], 16, false, w - 70);
            // Wrapped option text is centred vertically inside the fixed 52-unit button.
            float ty = y + (bh - ol.size() * UiFont.lineHeight(16)) / 2;
            for (String l : ol) {
                UiFont.draw(l, x + 54, ty, 16, false, MenuTheme.TEXT);
                ty += UiFont.lineHeight(16);
            }
            // Hit areas are registered only while unanswered, so clicks on options after an answer
            // reach nothing.
            if (chosen == -1) Ui.hit(x, y, w, bh, () -> answer(idx));
            y += bh + 10;
        }
        if (chosen != -1) {
            boolean ok = chosen == s.correct;
            y += 6;
            String verdict = chosen == -2 ? L("Zeit abgelaufen") : ok ? L("Richtig") : L("Nicht ganz");
            UiFont.draw(verdict, x, y, 18, true, ok ? GOOD() : BAD());
            y += 28;
            for (String l : UiFont.wrap(s.explain, 15, false, w)) {
                UiFont.draw(l, x, y, 15, false, MenuTheme.DESC);
                y += 15 * 1.45f;
            }
            Ui.button(index + 1 >= list.size() ? L("Auswertung") : L("Weiter") + " · Enter",
                    x + w - 220, bottom - 64, 220, true, this::next);
        }
    }

    private void chatStream(GameSense.Scenario s, float x, float y, float w, float bottom, long now) {
        Ui.eyebrow(L("Frage") + " " + (index + 1) + "/" + list.size() + " · " + L("Chat"), x, y, MenuTheme.ACC_TEXT);
        y += 22;
        UiFont.draw(L("Achte auf den Chat – danach kommt eine Frage."), x, y, 20, true, MenuTheme.TEXT);
        y += 40;
        // The first line appears at once and another follows every 650 ms. At 1400 ms, 1400 / 650
        // + 1 gives 3 lines.
        int shown = (int) Math.min(s.chat.length, (now - chatStart) / LINE_MS + 1);
        float boxH = bottom - y - 40, lh = 22;
        int fit = Math.max(1, (int) ((boxH - 20) / lh));
        Gfx.rect(x, y, w, boxH, 14, MenuTheme.alpha(0, 150));
        // When more lines are shown than fit, only the newest fit lines are drawn.
        int from = Math.max(0, shown - fit);
        // Empty slots are added on top so the visible lines sit at the bottom of the box, like a
        // chat.
        float ly = y + 10 + (fit - (shown - from)) * lh;
        for (int i = from; i < shown; i++) {
            // Each line fades in over 180 ms, measured from its own appearance time i * LINE_MS.
            float age = (now - chatStart - i * LINE_MS) / 180f;
            float old = Gfx.alpha;
            Gfx.alpha = old * Math.min(1, Math.max(0, age));
            UiFont.draw(s.chat[i], x + 14, ly, 15, false, 0xFFFFFFFF);
            Gfx.alpha = old;
            ly += lh;
        }
        // The progress bar spans the same playback length that ends streaming in the render
        // method.
        float prog = Math.min(1, (float) (now - chatStart) / (s.chat.length * LINE_MS + 1200));
        Gfx.rect(x, bottom - 26, w, 4, 2, MenuTheme.bg0);
        Gfx.rect(x, bottom - 26, Math.max(4, w * prog), 4, 2, MenuTheme.acc, MenuTheme.acc2, 2);
    }

    private void summary(float x, float y, float w, float bottom) {
        Ui.eyebrow(L("Auswertung"), x, y, MenuTheme.ACC_TEXT);
        NeonTitle.draw(right + " / " + list.size() + " " + L("richtig"), x, y + 18, 40, MenuTheme.acc, MenuTheme.glow);
        y += 80;
        UiFont.draw(points + " " + L("Punkte"), x, y, 18, true, MenuTheme.soft, true);
        y += 40;
        for (Map.Entry<String, int[]> e : sessionCats.entrySet()) {
            int[] c = e.getValue();
            String s = L(e.getKey()) + ": " + c[0] + "/" + c[1];
            UiFont.draw(s, x, y, 15, false,
                    c[0] == c[1] ? GOOD() : c[0] * 2 >= c[1] ? MenuTheme.TEXT : BAD());
            y += 26;
        }
        String weak = GameSense.weakest();
        y += 14;
        if (weak != null) {
            UiFont.draw(L("Am meisten bringt dir gerade") + ": " + L(weak), x, y, 15, true, MenuTheme.TEXT);
            y += 30;
        }
        float bx = x;
        bx += Ui.button(L("Nochmal"), bx, bottom - 64, 200, true, () -> start(null)) + 12;
        if (weak != null) bx += Ui.button(L("Schwäche üben"), bx, bottom - 64, 0, false,
                () -> start(weak)) + 12;
        // Returning to the overview keeps the list and counters; a new start replaces them.
        Ui.button(L("Übersicht"), bx, bottom - 64, 0, false, () -> state = HOME);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        // The scale is recomputed from the event position the same way the render method converts
        // the mouse, so the click lands in the hit areas registered by the last frame.
        float spx = gpd * new ScaledResolution(field_146297_k).func_78325_e();
        Ui.Hit h = Ui.top(Mouse.getEventX() / spx,
                (field_146297_k.field_71440_d - Mouse.getEventY() - 1) / spx);
        // Only the left button triggers a hit, and Ui.top picks the topmost area under the cursor.
        if (h != null && h.left != null && button == 0) h.left.run();
    }

    @Override
    protected void func_73869_a(char c, int code) throws IOException {
        // During a question Escape abandons the round and returns to the overview. Elsewhere it
        // leaves the screen.
        if (code == Keyboard.KEY_ESCAPE) {
            if (state == QUESTION) state = HOME;
            else field_146297_k.func_147108_a(parent);
            return;
        }
        if (state == QUESTION && chosen == -1 && c >= '1' && c <= '4') {
            // The digit maps to an option index, so '1' becomes 0. Digits beyond the option count
            // are ignored.
            int i = c - '1';
            if (i < list.get(index).options.length) answer(i);
            return;
        }
        // Enter and space are ignored while the chat is still playing.
        if (state == QUESTION && streaming) return;
        // After an answer, Enter, space or keypad Enter moves on; on the overview, Enter or space
        // starts a mixed round.
        if (state == QUESTION && chosen != -1 && (code == Keyboard.KEY_RETURN || code == Keyboard.KEY_SPACE || code == Keyboard.KEY_NUMPADENTER)) next();
        else if (state == HOME && (code == Keyboard.KEY_RETURN || code == Keyboard.KEY_SPACE)) start(null);
    }

    /** Dev-Erzeugung (stage: 1 Questions, 2 mit Antwort, 3 Summary, 4 Chat, ab 5 Chat-Frage). */
    public static GameSenseScreen debug(int stage) {
        GameSenseScreen s = new GameSenseScreen(null);
        // The opening time is moved back one second so the fade-in has already finished.
        s.openedAt = System.currentTimeMillis() - 1000;
        if (stage >= 4) {
            s.start("Chat");
            if (stage == 4) {
                // Backdating the chat start by 4000 ms shows the chat already partly played.
                s.chatStart = System.currentTimeMillis() - 4000;
            } else {
                // For stage 5 and above, playback is skipped and the question timer starts now.
                s.streaming = false;
                s.shownAt = System.currentTimeMillis();
            }
            return s;
        }
        if (stage >= 1) {
            s.start(null);
            // Picks option 1 if the correct answer is 0 and option 0 otherwise, so the preview
            // always shows a wrong answer.
            if (stage >= 2) s.answer(s.list.get(0).correct == 0 ? 1 : 0);
            if (stage >= 3) s.state = SUMMARY;
        }
        return s;
    }
}
