/*
 * Shows a scaled ranked-statistics window whose four pages (overview, league with a head-to-head
 * duel view, seasons, analysis) are built each frame from Ranked.State. initContents lays out the
 * panel and buttons once in a virtual space shrunk by viewScale, and func_73863_a scales the GL
 * matrix and delegates to drawContents, which dispatches on tab and duel. The page methods record
 * clickable rectangles and row lists while drawing; func_73864_a divides the mouse position by the
 * same scale and tests it against whatever the last frame recorded, so click handling depends on
 * drawing having run first. Both layout and drawing temporarily override Render.windowTextSize and
 * windowTextScale and restore them in finally blocks.
 */
package de.dranetor.client.gui;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.ThemeKit;
import de.dranetor.client.gui.menu.WindowText;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.general.AscendWeb;
import de.dranetor.client.module.general.DuelLink;
import de.dranetor.client.module.general.FriendsOnline;
import de.dranetor.client.module.general.Ranked;
import de.dranetor.client.module.general.Roles;
import de.dranetor.client.module.general.StatCards;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;

/**
 * Ranked screen with four tabs: overview, league (friends, with a duel view),
 * seasons and analysis.
 */
public final class RankedScreen extends GuiScreen {
    /**
     * Screen shown again when Back is pressed or Esc is hit outside the duel view.
     */
    private final GuiScreen parent;
    /**
     * Start time for the season chart's grow animation, which eases from empty to full over 900 ms
     * after the screen is created.
     */
    private final long openedAt = System.currentTimeMillis();

    /**
     * Panel rectangle in the scaled drawing space, set by initContents and used as the origin for
     * every drawing and hit test.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;

    /**
     * Current page: 0 overview, 1 league or duel, 2 seasons, any other value analysis; tab buttons
     * carry ids 10 + tab.
     */
    private int tab;
    /**
     * Factor of at most 1 applied to the GL matrix; mouse coordinates are divided by it so hit
     * tests match the scaled layout.
     */
    private float viewScale = 1f;

    /**
     * One emblem instance kept across frames and drawn as the overview hero crest.
     */
    private final RankedEmblem crest = new RankedEmblem();

    /** League rows, refreshed at most every 2 s. */
    private List<Ranked.LeagueRow> league = new ArrayList<>();
    /**
     * Time of the last league fetch; it starts at 0, so the first league() call always fetches.
     */
    private long leagueAt;

    /**
     * Season-goal click area; left null when the player is unplaced so clicks on that spot do
     * nothing.
     */
    private float[] goalBox;

    /** Click areas recorded while drawing, read back in the click handler. */
    private float[] duelBack;
    private float[] duelWeb;
    private float[] duelChallenge;
    private float[] pauseBox;
    /**
     * Null unless the pause toggle is locked, because the help link is only drawn then.
     */
    private float[] pauseHelpBox;
    private float[] rulesBox;
    /**
     * Whether the rules overlay is drawn on the seasons page; flipped by clicks on rulesBox.
     */
    private boolean rules;
    /** Game pinned by click; its breakdown stays visible. */
    private Ranked.Game pinned;
    /** {x,y,w,h} + game, for hit-testing in the click handler. */
    private final List<Object[]> gameHits = new ArrayList<>();
    /** {y, name} per clickable league row. */
    private final List<Object[]> rowHits = new ArrayList<>();

    /** Opponent shown in the duel view; null = league. */
    private String duel;
    /**
     * Own stats for the duel view, fetched once per opened duel; set back to null when another
     * league row is clicked so the next frame refetches.
     */
    private JsonObject duelMe;

    public RankedScreen(GuiScreen parent) {
        this.parent = parent;
    }

    /**
     * Picks the English or German text on every call, so page text follows Lang.english() from
     * frame to frame, while button labels only change when initContents runs again.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /** Selects the tab shown on open. */
    public RankedScreen tab(int t) {
        tab = t;
        return this;
    }

    /** Opens the rules panel. */
    public RankedScreen debugRules() {
        rules = true;
        return this;
    }

    /** Pins the latest game. */
    public RankedScreen debugPin() {
        // Ranked.get() may return null before any data exists; pinned then stays null.
        Ranked.State s = Ranked.get();
        pinned = s == null ? null : s.last();
        return this;
    }

    /** Opens the duel view against the given player. */
    public RankedScreen duel(String name) {
        // Also switches to the league tab, because the duel view is only drawn on page 1.
        tab = 1;
        duel = name;
        return this;
    }

    public boolean func_73868_f() {
        return false;
    }

    /**
     * Computes viewScale, then runs initContents with the window text settings overridden, since
     * Render.width results used for tab widths depend on them. With field_146294_l = 480 and
     * field_146295_m = 270 both ratios are 0.75, so viewScale is 0.75; with values at or above 640
     * and 360 it is capped at 1. The finally block restores the previous text settings even if
     * layout throws.
     */
    public void func_73866_w_() {
        viewScale = Math.min(1f, Math.min(field_146294_l / 640f, field_146295_m / 360f));
        float text = Render.windowTextSize;
        float quality = Render.windowTextScale;
        Render.windowTextSize = 8.5f;
        // Text scale follows the view scale divided by Render.pixel(), so window text is rendered
        // at the density it is shown at.
        Render.windowTextScale = viewScale / Render.pixel();
        try {
            initContents();
        } finally {
            Render.windowTextSize = text;
            Render.windowTextScale = quality;
        }
    }

    private void initContents() {
        // Virtual size before scaling; e.g. 480 / 0.75 = 640 and 270 / 0.75 = 360 give pw =
        // min(620, 620) = 620, ph = min(344, 370) = 344, px = 10 and py = 8.
        int ww = Math.round(field_146294_l / viewScale);
        int hh = Math.round(field_146295_m / viewScale);
        pw = Math.min(ww - 20, 620);
        ph = Math.min(hh - 16, 370);
        px = (ww - pw) / 2;
        py = (hh - ph) / 2;

        // Cleared first so running layout again does not stack duplicate buttons.
        field_146292_n.clear();
        // Action buttons sit along the top right edge and carry the ids dispatched in
        // func_146284_a: 22 warm-up, 0 back, 20 share, 21 season card.
        addAction(22, px + pw - 204, 90, tr("Aufwärmen", "Warm-up"), "target", false, null);
        addAction(0, px + pw - 42, 24, tr("Zurück", "Back"), "back", true, tr("Zurück · Esc", "Back · Esc"));
        addAction(20, px + pw - 74, 24, tr("Teilen", "Share"), "upload", true, tr("Saisonkarte in #clips teilen", "Share season card in #clips"));
        addAction(21, px + pw - 106, 24, tr("Saison-Karte", "Season card"), "camera", true, tr("Saisonkarte als Bild speichern", "Save season card as an image"));

        /* Tab buttons use ids 10..13. */
        String[] tabs = {tr("Übersicht", "Overview"), tr("Liga", "League"), tr("Saisons", "Seasons"), tr("Analyse", "Analysis")};
        // Tabs run left to right, each as wide as its label plus 20, with 14 between neighbours.
        int tx = px + 18;
        for (int i = 0; i < tabs.length; i++) {
            int tw = Render.width(tabs[i]) + 20;
            Theme.QuietButton t = new Theme.QuietButton(10 + i, tx, py + 32, tw, 20, tabs[i]);
            t.segmented = true;
            field_146292_n.add(t);
            tx += tw + 14;
        }
    }

    /**
     * Places an action button in the header row at py + 6; a null hint makes actionHints fall back
     * to the button label.
     */
    private void addAction(int id, int x, int width, String label, String icon, boolean iconOnly, String hint) {
        Theme.QuietButton button = new Theme.QuietButton(id, x, py + 6, width, 22, label);
        button.icon = icon;
        button.iconOnly = iconOnly;
        button.hint = hint;
        field_146292_n.add(button);
    }

    /**
     * Routes buttons by id. The ids 20, 21 and 22 must be checked before the ">= 10" branch, which
     * would otherwise treat them as tabs; that branch turns ids 10..13 into tab 0..3 and leaves
     * the duel view. Share also closes the screen by passing null.
     */
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) {
            field_146297_k.func_147108_a(parent);
        } else if (button.field_146127_k == 22) {
            field_146297_k.func_147108_a(new WarmupScreen(this));
        } else if (button.field_146127_k == 21) {
            StatCards.season();
        } else if (button.field_146127_k == 20) {
            Ranked.shareCard();
            field_146297_k.func_147108_a(null);
        } else if (button.field_146127_k >= 10) {
            tab = button.field_146127_k - 10;
            duel = null;
        }
    }

    /**
     * Coordinates are mapped before calling super so the base button hit tests use the same scaled
     * space the buttons were laid out in.
     */
    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        /* Mouse coordinates are mapped into the scaled drawing space. */
        mx = (int) (mx / viewScale);
        my = (int) (my / viewScale);
        super.func_73864_a(mx, my, button);
        // Only the primary button (0) reaches the page hit tests; other buttons still reach the
        // superclass handler above.
        if (button != 0) {
            return;
        }
        // Hit boxes survive tab switches, so every test is guarded by the tab that drew it;
        // otherwise a stale rectangle from another page could fire.
        if (tab == 0 && in(pauseHelpBox, mx, my)) {
            AscendWeb.openPath("/hilfe#ranked-pause");
            return;
        }
        if (tab == 0 && in(pauseBox, mx, my)) {
            // togglePause returns false while the change is refused; a toast explains that it
            // waits for the round to end.
            if (!Ranked.togglePause()) {
                ToastHud.notice(tr("Erst nach der Runde änderbar.", "Can only be changed after the game."), 0xffffe08a);
            }
            return;
        }
        if (tab == 2 && in(rulesBox, mx, my)) {
            rules = !rules;
            return;
        }
        if (tab == 0) {
            /* Clicking a recent game pins or unpins it. */
            for (Object[] h : gameHits) {
                if (in((float[]) h[0], mx, my)) {
                    pinned = pinned == h[1] ? null : (Ranked.Game) h[1];
                    return;
                }
            }
        }
        // A goal click cycles the season goal and calls Ranked.refresh().
        if (tab == 0 && in(goalBox, mx, my)) {
            Ranked.cycleGoal();
            Ranked.refresh();
        } else if (tab == 1 && duel != null && in(duelBack, mx, my)) {
            duel = null;
        } else if (tab == 1 && duel != null && in(duelChallenge, mx, my)) {
            DuelLink.challenge(duel);
            field_146297_k.func_147108_a(null);
        } else if (tab == 1 && duel != null && in(duelWeb, mx, my)) {
            // The web path carries the own player name from func_110432_I().func_111285_a()
            // followed by the opponent.
            AscendWeb.openPath("/duell/" + field_146297_k.func_110432_I().func_111285_a() + "/" + duel);
        } else if (tab == 1 && duel == null) {
            /* League rows: click = duel. */
            for (Object[] r : rowHits) {
                float ry = (float) r[0];
                if (my >= ry - 2 && my < ry + 16 && mx >= px + 18 && mx <= px + pw - 18) {
                    duel = (String) r[1];
                    duelMe = null;
                }
            }
        }
    }

    /**
     * Edges count as inside; a null rectangle is never hit, which is how hidden controls are
     * switched off.
     */
    private static boolean in(float[] r, int mx, int my) {
        return r != null && mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + r[3];
    }

    @Override
    protected void func_73869_a(char typedChar, int key) throws IOException {
        // The first Esc leaves the duel view, a second one returns to parent; Tab cycles 0→1→2→3→0
        // and also leaves the duel. Other keys do nothing here, since the superclass handler is
        // not called.
        if (key == Keyboard.KEY_ESCAPE && duel != null) {
            duel = null;
        } else if (key == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(parent);
        } else if (key == Keyboard.KEY_TAB) {
            tab = (tab + 1) % 4;
            duel = null;
        }
    }

    /** Cubic ease-out. */
    private static float ease(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /** Rank emblem: a diamond-shaped gem tinted by tier, with division pips below. */
    public static void emblem(float cx, float cy, float r, int tier, int division) {
        int col = tier < 0 ? 0xff64748b : Ranked.COLOR[tier];
        float h = r * 1.25f;
        /* Soft glow rings. */
        for (int i = 3; i >= 1; i--) {
            Render.circle(cx, cy, r + i * 4, Render.withAlpha(col, 18));
        }
        /* Lighter upper half, darker lower half. */
        Render.triangle(cx, cy - h, cx - r, cy, cx + r, cy, Render.mix(col, 0xffffffff, 0.15f));
        Render.triangle(cx - r, cy, cx, cy + h, cx + r, cy, Render.mix(col, 0xff000000, 0.35f));
        /* Inner facet, one shade darker. */
        float q = 0.60f;
        Render.triangle(cx, cy - h * q, cx - r * q, cy, cx + r * q, cy, Render.mix(col, 0xff000000, 0.45f));
        Render.triangle(cx - r * q, cy, cx, cy + h * q, cx + r * q, cy, Render.mix(col, 0xff000000, 0.60f));
        String glyph = tier < 0 ? "?" : Ranked.TIERS[tier].substring(0, 1);
        /* The letter scales with the emblem. */
        float lg = Math.max(1f, r / 14f);
        Render.textScaled("§l" + glyph, cx - Render.width("§l" + glyph) * lg / 2f, cy - 4 * lg, lg, 0xffffffff);
        /* Division pips. */
        if (division > 0) {
            // Fewer pips for higher division numbers: division 1 gives 3, division 3 gives 1,
            // centred at 7-unit spacing (for 3 pips the offsets are −7, 0 and 7); division 0 or
            // above 3 draws none.
            int dots = 4 - division;
            for (int i = 0; i < dots; i++) {
                Render.circle(cx + (i - (dots - 1) / 2f) * 7f, cy + h + 6f, 2.2f, 0xffffffff);
            }
        }
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // The backdrop covers the unscaled area before the matrix is pushed and scaled.
        Theme.backdrop(field_146294_l, field_146295_m, 0xaa05070d);
        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(viewScale, viewScale, 1f);
        float text = Render.windowTextSize;
        float quality = Render.windowTextScale;
        Render.windowTextSize = 8.5f;
        Render.windowTextScale = viewScale / Render.pixel();
        // Text settings and the matrix push are undone in finally, so a failure while drawing does
        // not leave the scale or text size applied to later screens.
        try {
            WindowText.frame();
            drawContents((int) (mx / viewScale), (int) (my / viewScale), pt);
        } finally {
            Render.windowTextSize = text;
            Render.windowTextScale = quality;
            GlStateManager.func_179121_F();
        }
    }

    private void drawContents(int mx, int my, float pt) {
        // High contrast raises the window and divider opacity.
        boolean hc = Accessibility.HIGH_CONTRAST.on();
        Theme.window(px, py, pw, ph, 12, hc ? 250 : 0xe2);
        if (ThemeKit.on()) {
            Theme.title("Ranked", px + 18, py + 10, 1.25f);
        } else {
            Render.textScaled("Ranked", px + 18, py + 10, 1.35f, 0xfff4f6fb, false);
        }

        /* Divider under the title. */
        Render.rect(px + 18, py + 54, pw - 36, .5f, Render.withAlpha(0xfff4f6fb, hc ? 95 : 16));

        // The state may be null while no rated data exists; then only a waiting message, the
        // buttons and their hints are drawn.
        Ranked.State s = Ranked.get();
        /* The active tab takes the rank colour. */
        int rank = s != null && s.placed() ? Ranked.COLOR[Ranked.tier(s.rating)] : Style.accText();
        // Selection is recomputed every frame from tab, so keyboard and button changes show on the
        // next frame; every QuietButton, action buttons included, gets the same selection colour.
        for (GuiButton b : field_146292_n) {
            if (b instanceof Theme.QuietButton) {
                Theme.QuietButton t = (Theme.QuietButton) b;
                t.selected = b.field_146127_k == 10 + tab;
                t.selectionColor = rank;
            }
        }

        /* Season and global place as meta text next to the title. */
        if (s != null && pw > 500) {
            String place = tr("Saison ", "Season ") + s.current().number;
            if (s.placed() && Ranked.globalPlace > 0)
                place += " · #" + Ranked.globalPlace + "/" + Ranked.globalOf;
            Render.text(Render.trim(place, pw - 306), px + 86, py + 12, 0xffb3bfd1, false);
        }

        if (s == null) {
            Render.text("§7" + tr("Deine Runden werden gewertet …", "Rating your rounds …"), px + 14, py + 68, 0xffffffff, false);
            super.func_73863_a(mx, my, pt);
            actionHints(mx);
            return;
        }
        if (tab == 0) {
            overview(s, mx, my);
        } else if (tab == 1) {
            if (duel != null) {
                duel(s, mx, my);
            } else {
                league(s, mx, my);
            }
        } else if (tab == 2) {
            seasons(s, mx, my);
        } else {
            analysis(s);
        }
        /* Buttons and their hints are drawn after the page content. */
        super.func_73863_a(mx, my, pt);
        actionHints(mx);
    }

    /**
     * Draws a tooltip under each button whose tooltipReady() is true. The box is centred on the
     * mouse but clamped inside the panel with a 12-unit margin; e.g. tw = 100 and mx = px + 5
     * gives mx − 50 = px − 45, which is clamped to px + 12.
     */
    private void actionHints(int mx) {
        for (int i = 0; i < field_146292_n.size(); i++) {
            GuiButton raw = field_146292_n.get(i);
            if (!(raw instanceof Theme.QuietButton)) {
                continue;
            }
            Theme.QuietButton b = (Theme.QuietButton) raw;
            if (b.tooltipReady()) {
                String hint = b.hint == null ? b.field_146126_j : b.hint;
                float tw = Render.width(hint) + 18;
                float x = Math.max(px + 12, Math.min(mx - tw / 2f, px + pw - 12 - tw));
                float y = b.field_146129_i + b.field_146121_g + 7;
                Render.shadow(x, y, tw, 22, 6, 8, 90);
                Theme.controlSurface(x, y, tw, 22, 0, true);
                Render.text(hint, x + 9, y + 4, 0xff000000 | Theme.bg(), false);
            }
        }
    }

    /**
     * Draws the overview: rank hero and season chart on the left, metrics, goal and recent games
     * on the right. Several hit targets (goalBox, pauseBox, pauseHelpBox, gameHits) are rebuilt
     * here every frame.
     */
    private void overview(Ranked.State s, int mx, int my) {
        Ranked.Season cur = s.current();
        float cx = px + 18;
        float y0 = py + 64;
        float width = pw - 36;
        float gap = 24;
        float bottom = py + ph - 12;

        /* Left column (52.5%) for the rank hero and history, right column for stats and recent games. */
        int tier = s.placed() ? Ranked.tier(s.rating) : -1;
        int c = tier < 0 ? Theme.accent() : Ranked.COLOR[tier];
        // The hero column takes 52.5 % of the width minus the gap; e.g. pw = 620 gives width 584,
        // heroW = 560 × 0.525 = 294 and colW = 584 − 294 − 24 = 266.
        float heroW = (width - gap) * 0.525f;
        float colW = width - heroW - gap;
        float rightX = cx + heroW + gap;

        float heroH = 106;
        float heroY = y0;
        boolean live = Design.animations();
        // Placed players show progress within the tier; unplaced ones show placement games out of
        // 5, e.g. 2 rated gives 0.4, and 7 is clamped to 1.
        float gpct = Math.max(0f, Math.min(1f, s.placed() ? Ranked.progress(s.rating) : s.rated / 5f));
        boolean hc = Accessibility.HIGH_CONTRAST.on();
        int well = Render.withAlpha(Theme.bg(), 255);
        // The hero card is tinted towards the rank colour, far less in high contrast.
        Render.rounded(cx, heroY - 2f, heroW, heroH + 4, 8f, Render.mix(well, c, hc ? .06f : .20f), Render.mix(well, c, .035f));
        Render.rounded(cx + 10, heroY + 12, 2f, 22f, 1f, c);
        if (!hc) {
            Render.triangle(cx + 16, heroY + 73, cx + 48, heroY + 9, cx + 67, heroY + 9, Render.withAlpha(c, 13));
            Render.triangle(cx + 16, heroY + 73, cx + 67, heroY + 9, cx + 35, heroY + 73, Render.withAlpha(c, 13));
        }
        crest.draw(cx + 36, heroY + 44, 28, tier, mx, my, System.currentTimeMillis(), live);

        float px2 = cx + 74;
        float panelW = 206;
        String rank = s.placed() ? Ranked.rankName(s.rating) : tr("Platzierung", "Placement");
        Render.textScaled(rank, px2, heroY + 9, 1.25f, Render.mix(c, 0xfff4f6fb, .30f));
        String num = s.placed() ? String.valueOf(s.rating) : s.rated + "/5";
        // Width of the big number at 2.55 scale, so the unit label starts just after it.
        float numW = Render.width(num) * 2.55f;
        Render.textScaled(num, px2, heroY + 27, 2.55f, 0xfff4f6fb);
        Render.text(s.placed() ? "ELO" : tr("Runden", "Games"), px2 + numW + 7, heroY + 46, 0xffb3bfd1, false);
        /* Progress bar towards the next rank. */
        Render.rounded(px2, heroY + 67, panelW, 2, 1, Render.withAlpha(0xffb3bfd1, 25));
        if (gpct > 0f) Render.rounded(px2, heroY + 67, Math.max(2, panelW * gpct), 2, 1, c);

        /* Segment ticks: five placement games, or three divisions below the top tier. */
        int ndiv = !s.placed() ? 5 : (tier < Ranked.TIERS.length - 1 ? 3 : 0);
        for (int i = 1; i < ndiv; i++) Render.rect(px2 + panelW * i / ndiv, heroY + 65, .7f, 6, Render.withAlpha(0xffb3bfd1, 85));
        /* Position marker, drawn even when the fill is empty. */
        float fx = px2 + panelW * gpct;
        Render.rounded(fx - 1, heroY + 65, 2, 6, 1, c);
        // The next tier's name is right-aligned above the bar only when a higher tier exists.
        if (s.placed() && tier >= 0 && tier < Ranked.TIERS.length - 1) { String nxt = Ranked.tierName(tier + 1); Render.text(nxt, px2 + panelW - Render.width(nxt), heroY + 54, 0xffb3bfd1, false); }
        String sub;
        // Unplaced players see the games left, never below 0. Otherwise the next step target is
        // the next tier's floor for division 1, else lo plus the share of the tier span for that
        // division, rounded up; e.g. lo = 1000 and next floor 1200 give 1067 for division 3 and
        // 1134 for division 2. Tier 0 uses 800 as lo, and the remaining Elo shown is at least 1.
        if (!s.placed()) sub = Math.max(0, 5 - s.rated) + tr(" Runden bis zum Rang", " games until ranked");
        else if (tier == Ranked.TIERS.length - 1) sub = tr("Höchster Rang erreicht", "Top rank reached");
        else {
            int div = Ranked.division(s.rating), lo = tier == 0 ? 800 : Ranked.FLOOR[tier];
            int goal = div == 1 ? Ranked.FLOOR[tier + 1] : lo + (int) Math.ceil((Ranked.FLOOR[tier + 1] - lo) * (4 - div) / 3.0);
            sub = Math.max(1, goal - s.rating) + tr(" Elo bis ", " Elo to ") + Ranked.rankName(goal);
        }
        // A warning line from Ranked.warnLine replaces the progress text when present and is drawn
        // in a warning tint.
        String warn = Ranked.warnLine(s);
        Render.text(Render.trim(warn == null ? sub : warn, (int) panelW), px2, heroY + 79, warn == null ? 0xffb3bfd1
                : Render.mix(SignalColors.of(false), 0xfff4f6fb, .2f), false);
        /* Own role tag if known, otherwise the wins-to-tier line. */
        String myrole = Roles.mine();
        // The own role tag is shown if known, otherwise the wins-to-tier line; a null line draws
        // nothing.
        String lvl = Roles.known(myrole) ? Roles.tag(myrole) : Ranked.winsToTierLine(s);
        if (lvl != null) Render.text(Render.trim(lvl, (int) panelW), px2, heroY + 92, 0xffb3bfd1, false);

        float mx2 = rightX + 12;
        float mw = colW - 24;
        // Three equal tiles, each 6 narrower than its block; win rate shows "–" for zero rounds,
        // e.g. 2 of 3 wins gives round(66.7) = 67 %.
        float block = mw / 3.0f;
        metric(mx2, y0 + 9, block - 6, Integer.toString(cur.rounds), tr("Runden", "Games"), Style.accText());
        metric(mx2 + block, y0 + 9, block - 6, Integer.toString(cur.wins), tr("Siege", "Wins"), SignalColors.of(true));
        metric(mx2 + block * 2, y0 + 9, block - 6, cur.rounds == 0 ? "–" : (Math.round(cur.wins * 100f / cur.rounds) + "%"), tr("Siegquote", "Win rate"), c);

        /* Elo change since the season start. */
        int gain = s.rating - cur.start;
        String dtxt = (gain >= 0 ? "§g+" : "§h") + gain + " Elo";
        String peakLbl = tr("Bestwert: ", "Peak: ") + (s.placed() ? Ranked.rankName(cur.peak) : "–");
        // The peak label is trimmed so it cannot run into the right-aligned Elo change.
        Render.text(Render.trim(peakLbl, (int) mw - Render.width(dtxt) - 10), mx2, y0 + 57, 0xffb3bfd1, false);
        Render.text(dtxt, mx2 + mw - Render.width(dtxt), y0 + 57, 0xfff4f6fb, false);

        // Reset each frame so an unplaced state drops the click target.
        goalBox = null;
        if (s.placed()) {
            int goal = Ranked.goal();
            goalBox = new float[] {mx2 - 4, y0 + 74, mw + 8, 28};
            // A surface is drawn only while hovered or in high contrast; hover passes level 1,
            // otherwise 0.
            if (in(goalBox, mx, my) || Accessibility.HIGH_CONTRAST.on()) Theme.quietSurface(goalBox[0], goalBox[1], goalBox[2], goalBox[3], in(goalBox, mx, my) ? 1f : 0f, false);
            Theme.controlIcon("target", goalBox[0] + 8, goalBox[1] + 9, 12, 0xffb3bfd1);
            Theme.controlIcon("chevron_r", goalBox[0] + goalBox[2] - 20, goalBox[1] + 9, 12, 0xffb3bfd1);
            String gl = goal < 0 ? tr("Saisonziel wählen", "Choose season goal")
                    : tr("Saisonziel: ", "Season goal: ") + Ranked.tierName(goal);
            Render.text(Render.trim(gl, (int) mw - 48), mx2 + 24, y0 + 78, goal < 0 ? 0xfff4f6fb : Ranked.COLOR[goal], false);
            String gx;
            // With no goal the line shows the XP for the current peak tier (clamped at tier 0); a
            // reached goal shows its XP; otherwise it shows Elo left to the goal floor (never
            // below 0), the per-day estimate and the XP.
            if (goal < 0)
                gx = tr("Höchstrang: +", "Peak reward: +") + Ranked.rewardXp(Math.max(0, Ranked.tier(cur.peak))) + " XP";
            else if (Ranked.goalReached(s, goal))
                gx = tr("Erreicht · +", "Reached · +") + Ranked.goalXp(s, goal) + " XP";
            else gx = Math.max(0, Ranked.FLOOR[goal] - s.rating) + " Elo · ~" + Ranked.goalPerDay(s, goal) + tr("/Tag · +", "/day · +") + Ranked.goalXp(s, goal) + " XP";
            Render.text(Render.trim(gx, (int) mw - 48), mx2 + 24, y0 + 91, 0xffb3bfd1, false);
        } else {
            Render.text(Render.trim(tr("Dein Rang entsteht aus echten Runden.", "Your rank comes from real games."), (int) mw), mx2, y0 + 77, 0xffb3bfd1, false);
        }

        // The history panel fills the space from under the hero down to the bottom margin.
        float leftY = heroY + heroH + 10;
        float leftH = bottom - leftY;
        Render.rounded(cx, leftY, heroW, leftH, 8, Render.withAlpha(Theme.bg(), hc ? 235 : 105));
        Render.rect(cx + 12, leftY + 10, 2, 9, c);
        Render.text(tr("Saisonverlauf", "Season history"), cx + 20, leftY + 10, 0xfff4f6fb, false);

        String lbl = Ranked.daysLeft(cur.ends() - System.currentTimeMillis());
        Render.text(lbl, cx + heroW - 12 - Render.width(lbl), leftY + 10, 0xffb3bfd1, false);
        // The chart height leaves 62 units for the header and the forecast line.
        chart(s, cx + 12, leftY + 32, heroW - 24, leftH - 62);
        int fc = Ranked.forecast(s);
        // A negative forecast falls back to a plain caption; during the season finale the finale
        // text replaces both.
        String fLine = fc < 0
                ? tr("Gewertete Runden dieser Saison", "Rated games this season")
                : tr("Prognose: ", "Forecast: ") + Ranked.rankName(fc) + " · " + fc + " Elo";
        if (Ranked.finaleNow()) fLine = tr("Saison-Finale · +25 % Elo", "Season finale · +25% Elo");
        Render.text(Render.trim(fLine, (int) heroW - 24), cx + 12, bottom - 16, 0xffb3bfd1, false);

        float lx = rightX + 12;
        Render.text(tr("Letzte Runden", "Recent games"), lx, leftY + 10, 0xfff4f6fb, false);
        /* Pause toggle; locked while a round is running. */
        boolean locked = Ranked.roundRunning();
        String plbl = Ranked.paused() ? tr("Pausiert", "Paused") : tr("Wertung aktiv", "Rating on");
        // Right-aligned in the column, with 30 extra units for the icon and padding.
        float pwidth = Render.width(plbl) + 30;
        pauseBox = new float[] {rightX + colW - 10 - pwidth, leftY + 5, pwidth, 18};
        int pcol = 0xffb3bfd1;
        // When a surface is drawn, its returned colour becomes the icon and label colour.
        if (Ranked.paused() || in(pauseBox, mx, my) || Accessibility.HIGH_CONTRAST.on())
            pcol = Theme.quietSurface(pauseBox[0], pauseBox[1], pauseBox[2], pauseBox[3], in(pauseBox, mx, my) && !locked ? 1f : 0f, Ranked.paused());
        Theme.controlIcon(Ranked.paused() ? "play" : "pause", pauseBox[0] + 7, pauseBox[1] + 4, 10, pcol);
        Render.text(plbl, pauseBox[0] + 22, leftY + 8, pcol, false);

        /* Help link, only shown while the toggle is locked. */
        String hl = tr("Mehr dazu ›", "Learn more ›");
        // Null while unlocked so the click handler ignores it.
        pauseHelpBox = locked ? new float[] {rightX + colW - 12 - Render.width(hl), bottom - 16, Render.width(hl), 10} : null;
        int[] form = Ranked.form(s);
        // Status priority: locked notice, then rank shield, then form once form[1] is at least 3,
        // else empty; a streak of 2 or more is appended when unlocked.
        String status = locked ? tr("Nach der Runde änderbar", "Change after game") : s.shield > 0 ? tr("Rang-Schutz: ", "Rank shield: ") + s.shield : form[1] >= 3 ? tr("Form: ", "Form: ") + (form[0] >= 0 ? "§g+" : "§h") + form[0] + " Elo" : "";
        if (s.streak >= 2 && !locked) status += tr(" §r· Serie ", " §r· Streak ") + s.streak;
        // When locked, the status is trimmed further to leave room for the help link.
        Render.text(Render.trim(status, (int) colW - 24 - (locked ? Render.width(hl) + 8 : 0)), lx, bottom - 16, 0xffb3bfd1, false);
        if (locked) Render.text("§n" + hl, pauseHelpBox[0], bottom - 16, Style.accText(), false);
        /* Up to 12 recent games across all seasons, newest first. */
        List<Ranked.Game> recent = new ArrayList<>();
        for (int si = s.seasons.size() - 1; si >= 0 && recent.size() < 12; si--) {
            List<Ranked.Game> sg = s.seasons.get(si).games;
            for (int gi = sg.size() - 1; gi >= 0 && recent.size() < 12; gi--) recent.add(sg.get(gi));
        }
        // Cleared before rebuilding so clicks only match rows drawn in this frame.
        gameHits.clear();
        if (recent.isEmpty()) {
            Render.text(Render.trim(tr("Noch keine Runden gespeichert.", "No games saved yet."), (int) mw), lx, leftY + 38, 0xffb3bfd1, false);
        } else {
            // Rows are 18 units tall; e.g. leftH = 200 gives (140 / 18) truncated to 7, plus 1, so
            // 8 rows, never fewer than 1.
            int fits = Math.max(1, (int) ((leftH - 60) / 18) + 1);
            Ranked.Game hovered = null;
            float hx = 0, hy = 0;
            for (int i = 0; i < Math.min(recent.size(), fits); i++) {
                Ranked.Game g = recent.get(i);
                float ry = leftY + 33 + i * 18;
                float[] box = {lx - 3, ry - 3, colW - 18, 15};
                gameHits.add(new Object[] {box, g});
                boolean won = g.won;
                int col = SignalColors.of(won);
                Render.rounded(box[0], box[1], box[2], box[3], 3, Render.withAlpha(0xfff4f6fb, i % 2 == 0 ? 6 : 0));
                Render.rounded(box[0], ry + 1, 1.5f, 7, .75f, Render.withAlpha(col, 160));
                // The first highlighted row sets hovered; a later row only replaces it when it is
                // under the mouse, so the hovered row wins over the pinned one in either order.
                if (in(box, mx, my) || g == pinned) {
                    Theme.box(box[0], box[1], box[2], box[3], 4, Theme.cardHover());
                    /* The hovered row wins over the pinned one. */
                    if (hovered == null || in(box, mx, my)) {
                        hovered = g;
                        hx = lx;
                        hy = ry;
                    }
                }
                // Positive or zero deltas are green with a plus; negative shielded ones get a
                // different colour code; other negatives take the loss colour.
                String delta = (g.delta >= 0 ? "§g+" : g.shielded ? "§b" : "§h")
                        + g.delta;
                Render.text(delta, lx, ry, 0xfff4f6fb, false);
                String stat = g.finals + "F " + g.beds + "B " + g.kills + "K";
                // The stats are right-aligned, and the map text is trimmed to the space left
                // between them and the delta.
                float sx = rightX + colW - 12 - Render.width(stat);
                String who = (g.won ? "§g✔ " : "§h✖ ") + "§r" + (g.map.isEmpty() ? "?" : g.map);
                Render.text(Render.trim(who, (int) (sx - lx - 36)), lx + 30, ry, 0xfff4f6fb, false);
                Render.text(stat, sx, ry, 0xffb3bfd1, false);
            }
            // The popup is drawn after all rows so it lies on top of them.
            if (hovered != null) breakdownBox(hovered, hx, hy);
        }
    }

    /** KPI tile for the overview. */
    private static void metric(float x, float y, float width, String value, String label, int color) {
        int well = Render.withAlpha(Theme.bg(), 255);
        Render.rounded(x - 6, y - 5, width, 45, 5, Render.mix(well, color, .075f), Render.mix(well, 0xfff4f6fb, .025f));
        Render.rounded(x + width - 16, y + 2, 3, 3, 1.5f, color);
        Render.text(label, x, y, 0xffb3bfd1, false);
        Render.textScaled(value, x, y + 16, 1.65f, 0xfff4f6fb);
    }

    /** Popup listing how a game's Elo change was made up. */
    private void breakdownBox(Ranked.Game g, float rx, float ry) {
        List<Object[]> parts = Ranked.breakdown(g);
        float w = 190;
        float h = 22 + parts.size() * 11 + 14;
        float x = Math.min(rx, px + pw - 14 - w);
        float y = Math.max(py + 58, Math.min(ry - h - 4, py + ph - 12 - h));
        Render.shadow(x, y, w, h, 6, 8, 120);
        Render.outline(x, y, w, h, 6, Render.withAlpha(0xffb3bfd1, 65));
        Render.rounded(x, y, w, h, 6, Render.withAlpha(Theme.bg(), 250));
        Render.text("§f" + tr("So kamen die Elo zustande", "How the Elo added up"), x + 8, y + 7, 0xffffffff, false);
        float py2 = y + 21;
        for (Object[] p : parts) {
            int v = (int) p[1];
            String vs = (v >= 0 ? "§g+" : "§h") + v;
            Render.text(Render.trim("§7" + p[0], (int) w - 24 - Render.width(vs)), x + 8, py2, 0xffffffff, false);
            Render.text(vs, x + w - 8 - Render.width(vs), py2, 0xffffffff, false);
            py2 += 11;
        }
        Render.rect(x + 8, py2 + 1, w - 16, 1, 0x30ffffff);
        // The total shown is the game's stored delta, not a sum of the listed parts.
        String tot = (g.delta >= 0 ? "§g+" : "§h") + g.delta + " Elo";
        Render.text("§f" + tr("Gesamt", "Total"), x + 8, py2 + 4, 0xffffffff, false);
        Render.text(tot, x + w - 8 - Render.width(tot), py2 + 4, 0xffffffff, false);
    }

    /**
     * Plots the current season's rating: the start value plus the rating after each game, so n
     * games give n + 1 points.
     */
    private void chart(Ranked.State s, float x, float y, float width, float height) {
        Ranked.Season cur = s.current();
        List<Integer> pts = new ArrayList<>();
        pts.add(cur.start);
        for (Ranked.Game g : cur.games) {
            pts.add(g.after);
        }

        /* No games yet: show the start value and how the previous season ended. */
        if (pts.size() < 2) {
            Ranked.Season prev = s.seasons.size() > 1 ? s.seasons.get(s.seasons.size() - 2) : null;
            Render.text(Render.trim(tr("Noch keine Runde · Start: ", "No games yet · Start: ") + cur.start + " Elo", (int) width), x, y + 4, 0xffb3bfd1, false);
            if (prev != null && prev.rounds > 0)
                Render.text("§8" + (prev.number == 0 ? tr("Vorsaison", "Pre-season") : tr("Saison ", "Season ") + prev.number) + tr(": Ende ", ": ended at ") + prev.end + " Elo · " + tr("halber Weg Richtung 1000", "halfway towards 1000"), x, y + 18, 0xffffffff, false);
            return;
        }
        // The range is padded by 30 on each side, so a flat series still spans 60 and the
        // divisions by hi − lo never see zero.
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        for (int v : pts) {
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        lo -= 30;
        hi += 30;

        /* Three quiet grid lines. */
        for (int i = 0; i <= 2; i++) {
            Render.rect(x, y + height * i / 2f, width, .5f, Render.withAlpha(0xffb3bfd1, 12));
        }
        /* Tier floors inside the visible range. */
        for (int i = 1; i < Ranked.FLOOR.length; i++) {
            int fl = Ranked.FLOOR[i];
            if (fl <= lo || fl >= hi) continue;
            float ly = y + height - (float) (fl - lo) / (hi - lo) * height;
            Render.rect(x, ly, width, .5f, Render.withAlpha(0xffb3bfd1, 35));
            Render.text("§8" + Ranked.tierName(i), x + width - Render.width(Ranked.tierName(i)), ly - 9, 0xffffffff, false);
        }

        // Without animations the chart is full at once; otherwise the number of drawn points grows
        // with the eased time but never below 2, e.g. 11 points at grow 0.5 gives round(5.5) = 6.
        float grow = Design.animations() ? ease((System.currentTimeMillis() - openedAt) / 900f) : 1f;
        int total = pts.size();
        int end = Math.max(2, Math.round(total * grow));
        /* Area fill is drawn in slices of up to end / 100 points. */
        int slice = Math.max(1, end / 100);
        int col = s.placed() ? Ranked.COLOR[Ranked.tier(s.rating)] : Theme.accent();
        for (int i = 1; i < end; i++) {
            float x1 = x + (i - 1) * width / (total - 1);
            float x2 = x + i * width / (total - 1);
            float y1 = y + height - (float) (pts.get(i - 1) - lo) / (hi - lo) * height;
            float y2 = y + height - (float) (pts.get(i) - lo) / (hi - lo) * height;
            // A fill runs from the slice start k0 to the current point; e.g. slice 2 and i = 4
            // give k0 = 2, and the last segment is always filled even when it does not end a
            // slice.
            if (i % slice == 0 || i == end - 1) {
                int k0 = (i - 1) / slice * slice;
                float ax = x + k0 * width / (total - 1);
                float ay = y + height - (float) (pts.get(k0) - lo) / (hi - lo) * height;
                Render.triangle(ax, ay, x2, y2, ax, y + height, Render.withAlpha(col, 20));
                Render.triangle(x2, y2, x2, y + height, ax, y + height, Render.withAlpha(col, 20));
            }
            // The line itself is drawn for every segment regardless of slicing.
            Render.line(x1, y1, x2, y2, 1.4f, col);
        }

        /* End point marker. */
        float ex = x + (end - 1) * width / (total - 1);
        float ey = y + height - (float) (pts.get(end - 1) - lo) / (hi - lo) * height;
        Render.circle(ex, ey, 4, Render.withAlpha(col, 25));
        Render.circle(ex, ey, 2.5f, 0xfff4f6fb);
    }

    /**
     * Refetches the league list at most every 2 s of wall time, replacing the list rather than
     * changing it.
     */
    private void league(Ranked.State s, int mx, int my) {
        if (System.currentTimeMillis() - leagueAt > 2000) {
            league = Ranked.league();
            leagueAt = System.currentTimeMillis();
        }
        float top = py + 58;
        Theme.box(px + 12, top, pw - 24, ph - 70, 10, Theme.card());
        Render.text(tr("Deine Liga", "Your league") + " §8· §7" + tr("Saison ", "Season ") + s.current().number, px + 22, top + 8, 0xffffffff, false);
        // leagueRank may return null, which hides the place summary.
        int[] lr = Ranked.leagueRank(s);
        if (lr != null) {
            String lbl = "§7" + tr("Platz ", "Place ") + "§f" + lr[0] + tr(" von ", " of ") + lr[1] + tr(" Freunden in ", " friends in ") + Ranked.chatColor(Ranked.tier(s.rating)) + Ranked.tierName(Ranked.tier(s.rating));
            Render.text(lbl, px + pw - 22 - Render.width(lbl), top + 8, 0xffffffff, false);
        }
        // Only chooses the hint text at the bottom; a null or blank server address counts as no
        // server.
        boolean onServer = FriendsOnline.serverAddress() != null && !FriendsOnline.serverAddress().trim().isEmpty();
        float y = top + 26;
        Render.text("§8#", px + 24, y, 0xffffffff, false);
        Render.text("§8" + tr("SPIELER", "PLAYER"), px + 64, y, 0xffffffff, false);
        Render.text("§8" + tr("RANG", "RANK"), px + pw * 0.45f, y, 0xffffffff, false);
        Render.text("§8RP", px + pw - 70, y, 0xffffffff, false);
        y += 12;
        // Only rated rows take a place number; e.g. rated, unrated, rated show 1, –, 2.
        int place = 0;
        rowHits.clear();
        for (int i = 0; i < league.size(); i++) {
            Ranked.LeagueRow r = league.get(i);
            float ry = y + i * 20;
            // Rows stop before reaching 40 units above the panel bottom, so rowHits only holds
            // visible rows.
            if (ry > py + ph - 40) {
                break;
            }
            /* Own row is highlighted; other rows are clickable. */
            if (r.me) {
                Render.rounded(px + 18, ry - 2, pw - 36, 18, 6, Render.withAlpha(Theme.accent(), 45));
            } else {
                rowHits.add(new Object[] {ry, r.name});
                // Same band as the click test in func_73864_a, so the hover cue matches what a
                // click does.
                if (my >= ry - 2 && my < ry + 16 && mx >= px + 18 && mx <= px + pw - 18) {
                    Render.rounded(px + 18, ry - 2, pw - 36, 18, 6, 0x18ffffff);
                    Render.text("§8" + tr("Duell ›", "Duel ›"), px + pw - 30 - Render.width(tr("Duell ›", "Duel ›")), ry + 3, 0xffffffff, false);
                }
            }
            String plc = r.rating < 0 ? "–" : String.valueOf(++place);
            Render.text("§f" + plc, px + 24, ry + 3, 0xffffffff, false);
            /* Places moved since yesterday. */
            if (r.move != 0)
                Render.text(r.move > 0 ? "§g▲" + r.move : "§h▼" + -r.move, px + 36, ry + 3, 0xffffffff, false);
            HeadCache.draw(r.name, px + 64, ry, 14);
            Render.text((r.me ? "§e" : "§f") + r.name, px + 84, ry + 3, 0xffffffff, false);
            String rrole = Roles.of(r.name);
            // The role tag follows the name, offset by the name's width.
            if (Roles.known(rrole)) Render.text(Roles.tag(rrole), px + 90 + Render.width(r.name), ry + 3, 0xffffffff, false);
            // A negative rating means unrated: the own row reads as placement, others as no rank.
            if (r.rating >= 0) {
                int t = Ranked.tier(r.rating);
                emblemSmall(px + pw * 0.45f + 5, ry + 7, t);
                Render.text(Ranked.chatColor(t) + Ranked.rankName(r.rating), px + pw * 0.45f + 16, ry + 3, 0xffffffff, false);
                Render.text("§f" + r.rating, px + pw - 70, ry + 3, 0xffffffff, false);
            } else {
                Render.text("§8" + (r.me ? tr("in der Platzierung", "in placement") : tr("noch kein Rang", "no rank yet")), px + pw * 0.45f, ry + 3, 0xffffffff, false);
            }
        }
        // Hint priority: no friends server, then a list of at most one row, then usage help.
        String hint = !onServer ? tr("Trage im Modul \"Freunde online\" einen Freunde-Server ein, dann siehst du hier deine Freunde.", "Set a friends server in the \"Friends online\" module to see your friends here.")
                : league.size() <= 1 ? tr("Noch keine gegenseitigen Freunde online gesehen.", "No mutual friends seen yet.")
                : tr("Klick auf einen Freund = Duell · ▲▼ = Plätze seit gestern", "Click a friend = duel · ▲▼ = places since yesterday");
        Render.text("§8" + hint, px + 22, py + ph - 26, 0xffffffff, false);
    }

    /** Head-to-head comparison with a friend. */
    private void duel(Ranked.State s, int mx, int my) {
        if (duelMe == null) {
            duelMe = FriendsOnline.myStats();
            if (duelMe == null) {
                duelMe = new JsonObject();
            }
        }
        JsonObject fr = (JsonObject) FriendsOnline.friendStats().get(duel);
        if (fr == null) fr = new JsonObject();
        float top = py + 58;
        Theme.box(px + 12, top, pw - 24, ph - 70, 10, Theme.card());

        String back = "§7‹ " + tr("Zurück zur Liga", "Back to league");
        // Recorded each frame for the click handler; hovering turns the link white.
        duelBack = new float[] {px + 20, top + 6, Render.width(back) + 6, 14};
        Render.text((in(duelBack, mx, my) ? "§f" : "") + back, px + 22, top + 9, 0xffffffff, false);
        String me = field_146297_k.func_110432_I().func_111285_a();
        int season = Ranked.currentSeason();
        // −1 marks an unplaced rating, matching the unknown value from num.
        int myRp = s.placed() ? s.rating : -1;
        /* The friend's Elo only counts if it belongs to the current season. */
        int frRp = fr.has("elo") && (!fr.has("rseason") || fr.get("rseason").getAsInt() == season)
                ? (int) fr.get("elo").getAsDouble() : -1;

        float midx = px + pw / 2f;
        float y = top + 28;
        float lx = px + pw * 0.25f;
        float rx2 = px + pw * 0.75f;
        HeadCache.draw(me, lx - 16, y, 32);
        HeadCache.draw(duel, rx2 - 16, y, 32);
        Render.text("§e" + me, lx - Render.width(me) / 2f, y + 38, 0xffffffff, false);
        Render.text("§f" + duel, rx2 - Render.width(duel) / 2f, y + 38, 0xffffffff, false);
        String myRankLbl = myRp < 0
                ? "§8" + tr("kein Rang", "no rank")
                : Ranked.chatColor(Ranked.tier(myRp)) + Ranked.rankName(myRp);
        String frRankLbl = frRp < 0
                ? "§8" + tr("kein Rang", "no rank")
                : Ranked.chatColor(Ranked.tier(frRp)) + Ranked.rankName(frRp);
        Render.text(myRankLbl, lx - Render.width(myRankLbl) / 2f, y + 50, 0xffffffff, false);
        Render.text(frRankLbl, rx2 - Render.width(frRankLbl) / 2f, y + 50, 0xffffffff, false);
        Render.textScaled("§8VS", midx - Render.width("VS") * 1.4f / 2f, y + 12, 1.4f, 0xffffffff);

        /* Rows: label, mine, theirs, format. Negative = unknown. */
        Object[][] rows = {
                {"Elo " + tr("(Saison ", "(season ") + season + ")", (double) myRp, (double) frRp, "%.0f"},
                {tr("Siegquote", "Win rate"), num(duelMe, "win"), num(fr, "win"), "%.0f %%"},
                {tr("Finals pro Runde", "Finals per game"), num(duelMe, "finals"), num(fr, "finals"), "%.2f"},
                {tr("Kills pro Runde", "Kills per game"), num(duelMe, "kills"), num(fr, "kills"), "%.2f"},
                {tr("Beste Siegesserie", "Best win streak"), num(duelMe, "streak"), num(fr, "streak"), "%.0f"},
                {tr("Karriere-Level", "Career level"), num(duelMe, "lvl"), num(fr, "lvl"), "%.0f"},
                {tr("Abzeichen", "Badges"), num(duelMe, "badges"), num(fr, "badges"), "%.0f"},
        };
        float ry = y + 70;
        int wonMe = 0;
        int wonFr = 0;
        for (Object[] r : rows) {
            double a = (double) r[1];
            double b = (double) r[2];
            // A row only scores when both values are known; equal values score for neither side.
            boolean both = a >= 0 && b >= 0;
            if (both && a > b) {
                wonMe++;
            } else if (both && b > a) {
                wonFr++;
            }
            String name = (String) r[0];
            Render.text("§7" + name, midx - Render.width(name) / 2f, ry, 0xffffffff, false);
            // Locale.ROOT keeps a dot as the decimal separator; the higher value gets an arrow.
            String as = a < 0 ? "§8–" : ((both && a > b ? "§g▲ " : "§f") + String.format(java.util.Locale.ROOT, (String) r[3], a));
            String br = b < 0 ? "§8–" : ((both && b > a ? "§g▲ " : "§f") + String.format(java.util.Locale.ROOT, (String) r[3], b));
            Render.text(as, lx - Render.width(as) / 2f, ry, 0xffffffff, false);
            Render.text(br, rx2 - Render.width(br) / 2f, ry, 0xffffffff, false);
            /* Share bar: own value relative to the sum of both. */
            if (both && a + b > 0) {
                float bw = pw * 0.36f;
                float bx = midx - bw / 2f;
                // The bar shows the own share of the sum, e.g. 3 and 1 give 0.75 of the width,
                // green when the own value is at least as high.
                float frac = (float) (a / (a + b));
                Render.rounded(bx, ry + 10, bw, 2, 1, 0x22ffffff);
                Render.rounded(bx, ry + 10, Math.max(2, bw * frac), 2, 1, a >= b ? 0xff4ade80 : 0xff94a3b8);
            }
            ry += 19;
        }

        // The leading side's count is printed first, so a friend lead reads as friend wins : own
        // wins.
        String verdict = wonMe == wonFr ? tr("Gleichstand ", "Tied ") + wonMe + ":" + wonFr : wonMe > wonFr ? tr("Du führst ", "You lead ") + wonMe + ":" + wonFr : duel + tr(" führt ", " leads ") + wonFr + ":" + wonMe;
        // The season comparison appears only when both are placed; e.g. 1040 against 1100 reads as
        // 60 Elo behind.
        String rank = myRp >= 0 && frRp >= 0 ? " §8· §7" + (myRp >= frRp ? tr("Saison: du liegst vorn", "Season: you're ahead") : tr("Saison: noch ", "Season: ") + (frRp - myRp) + tr(" Elo Rückstand", " Elo behind")) : "";
        String all = "§f" + verdict + rank;
        Render.text(all, midx - Render.width(all) / 2f, py + ph - 28, 0xffffffff, false);
        String web = tr("Im Browser teilen ›", "Share in browser ›");
        duelWeb = new float[] {px + pw - 26 - Render.width(web), top + 6, Render.width(web) + 6, 14};
        Render.text((in(duelWeb, mx, my) ? "§b§n" : "§b") + web, px + pw - 22 - Render.width(web), top + 9, 0xffffffff, false);

        String ch = tr("Herausfordern", "Challenge");
        float cw = Render.width(ch) + 36;
        // Recorded for the click handler, which sends the challenge and closes the screen.
        duelChallenge = new float[] {midx - cw / 2f, top + 4, cw, 16};
        int challengeColor = Theme.controlSurface(duelChallenge[0], duelChallenge[1], cw, 16, in(duelChallenge, mx, my) ? 1f : 0f, true);
        Theme.controlIcon("sword", duelChallenge[0] + 8, top + 7, 10, challengeColor);
        Render.text(ch, duelChallenge[0] + 24, top + 6, challengeColor, false);

        /* Record of direct duels against this friend. */
        int[] hh = DuelLink.h2h(duel);
        if (hh != null && hh[0] + hh[1] > 0) {
            String h = "§7" + tr("Direkte Duelle ", "Direct duels ") + "§f" + hh[0] + " : " + hh[1] + " §8· §7Elo §f" + hh[2] + " §8/ §f" + hh[3];
            Render.text(h, midx - Render.width(h) / 2f, y + 26, 0xffffffff, false);
        }
    }

    /**
     * Returns −1 for a null object, a missing key or a non-primitive value, the shared marker for
     * unknown.
     */
    private static double num(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : -1;
    }

    /** Three columns: key figures and missions, maps, time of day and levers. */
    private void analysis(Ranked.State s) {
        List<Ranked.Game> all = new ArrayList<>();
        for (Ranked.Season se : s.seasons) {
            all.addAll(se.games);
        }
        float top = py + 58;
        float bottom = py + ph - 12;
        float col = (pw - 24 - 16) / 3f;
        if (all.size() < 3) {
            Theme.box(px + 12, top, pw - 24, bottom - top, 10, Theme.card());
            Render.text("§7" + tr("Spiel noch ein paar Hypixel-Runden – ab 3 gewerteten Runden gibt es hier deine Analyse.", "Play a few more Hypixel games – your analysis appears after 3 rated games."), px + 22, top + 12, 0xffffffff, false);
            return;
        }
        int dsum = 0;
        int wins = 0;
        int bonus = 0;
        int shielded = 0;
        for (Ranked.Game g : all) {
            dsum += g.delta;
            wins += g.won ? 1 : 0;
            bonus += g.bonus;
            shielded += g.shielded ? 1 : 0;
        }
        float x0 = px + 12;
        Theme.box(x0, top, col, bottom - top, 10, Theme.card());
        Render.text(tr("Auf einen Blick", "At a glance"), x0 + 10, top + 8, 0xffffffff, false);
        String[][] kv = {
                {tr("Gewertete Runden", "Rated games"), "§f" + all.size()},
                {tr("Elo pro Runde (Schnitt)", "Avg Elo per game"), (dsum >= 0 ? "§g+" : "§h") + String.format(java.util.Locale.ROOT, "%.1f", (float) dsum / all.size())},
                {tr("Siegquote", "Win rate"), "§f" + Math.round(wins * 100f / all.size()) + " %"},
                {tr("Längste Siegesserie", "Longest win streak"), "§6" + s.bestStreak},
                {tr("Laufende Serie", "Current streak"), "§6" + s.streak},
                {tr("Elo aus Serien-Bonus", "Elo from streak bonus"), "§6+" + bonus},
                {tr("Rang-Schutz gehalten", "Rank shield saves"), "§b" + shielded + "×"},
        };
        for (int i = 0; i < kv.length; i++) {
            float ry = top + 26 + i * 15;
            Render.text("§7" + kv[i][0], x0 + 10, ry, 0xffffffff, false);
            Render.text(kv[i][1], x0 + col - 10 - Render.width(kv[i][1]), ry, 0xffffffff, false);
        }

        /* Weekly missions with progress bars. */
        float my0 = top + 26 + kv.length * 15 + 10;
        Render.text(tr("Wochen-Missionen", "Weekly missions") + " §8+" + 10 + " Elo", x0 + 10, my0, 0xffffffff, false);
        for (int i = 0; i < s.missions.size(); i++) {
            Ranked.Mission m = s.missions.get(i);
            float my = my0 + 15 + i * 24;
            String txt = (m.done ? "§g✔ §7" : "§f") + Render.trim(Lang.english() ? m.en : m.de, (int) col - 64);
            Render.text(txt, x0 + 10, my, 0xffffffff, false);
            String pr = (m.done ? "§g" : "§7") + m.progress + "/" + m.goal;
            Render.text(pr, x0 + col - 10 - Render.width(pr), my, 0xffffffff, false);
            Render.rounded(x0 + 10, my + 11, col - 20, 3, 1.5f, 0x22ffffff);
            Render.rounded(x0 + 10, my + 11, Math.max(3, (col - 20) * m.progress / m.goal), 3, 1.5f, m.done ? 0xff4ade80 : 0xff22b8e6);
        }

        /* Per map: game count and Elo sum. */
        Map<String, int[]> agg = new HashMap<>();
        for (Ranked.Game g : all) {
            String mp = g.map == null || g.map.isEmpty() ? "?" : Bedwars.cleanMapName(g.map);
            int[] v = agg.computeIfAbsent(mp, k -> new int[2]);
            v[0]++;
            v[1] += g.delta;
        }
        List<Map.Entry<String, int[]>> maps = new ArrayList<>();
        // Only maps with at least 2 games and a known name are ranked.
        for (Map.Entry<String, int[]> e : agg.entrySet()) {
            if (e.getValue()[0] >= 2 && !e.getKey().equals("?")) {
                maps.add(e);
            }
        }
        /* Sorted by average Elo per game, best first. */
        maps.sort((a, b) -> Float.compare((float) b.getValue()[1] / b.getValue()[0], (float) a.getValue()[1] / a.getValue()[0]));
        float x1 = x0 + col + 8;
        Theme.box(x1, top, col, bottom - top, 10, Theme.card());
        Render.text(tr("Deine Maps", "Your maps"), x1 + 10, top + 8, 0xffffffff, false);
        if (maps.size() < 2) {
            Render.text("§8" + tr("Ab 2 Runden pro Map", "From 2 games per map"), x1 + 10, top + 26, 0xffffffff, false);
        } else {
            /* Top half (at most 3) as strongest, the rest (at most 3) as weakest. */
            int pos = Math.min(3, maps.size() / 2 + maps.size() % 2);
            Render.text("§g" + tr("Hier holst du Elo", "Where you gain Elo"), x1 + 10, top + 26, 0xffffffff, false);
            for (int i = 0; i < pos; i++) {
                mapRow(maps.get(i), x1 + 10, top + 40 + i * 13, col - 20);
            }
            float nt = top + 48 + pos * 13;
            Render.text("§h" + tr("Am schwächsten", "Weakest"), x1 + 10, nt, 0xffffffff, false);
            for (int i = 0; i < Math.min(3, maps.size() - pos); i++) {
                mapRow(maps.get(maps.size() - 1 - i), x1 + 10, nt + 14 + i * 13, col - 20);
            }
        }
        /* Time of day: 6-12, 12-17, 17-22, night. */
        String[] fasii = {tr("Morgens", "Morning"), tr("Mittags", "Afternoon"), tr("Abends", "Evening"), tr("Nachts", "Night")};
        int[][] sum = new int[4][2];
        Calendar cal = Calendar.getInstance();
        for (Ranked.Game g : all) {
            cal.setTimeInMillis(g.id);
            int h = cal.get(Calendar.HOUR_OF_DAY);
            int f = h >= 6 && h < 12 ? 0 : h >= 12 && h < 17 ? 1 : h >= 17 && h < 22 ? 2 : 3;
            sum[f][0]++;
            sum[f][1] += g.delta;
        }
        float x2 = x1 + col + 8;
        Theme.box(x2, top, col, bottom - top, 10, Theme.card());
        Render.text(tr("Wann du am besten spielst", "When you play best"), x2 + 10, top + 8, 0xffffffff, false);
        // Bars scale to the largest absolute average, but never to less than 1. The best slot
        // needs at least 2 games, and ties keep the earlier slot because the comparison is strict.
        float peak = 1;
        int bestF = -1;
        for (int i = 0; i < 4; i++) {
            if (sum[i][0] > 0) {
                float avg = (float) sum[i][1] / sum[i][0];
                peak = Math.max(peak, Math.abs(avg));
                if (sum[i][0] >= 2 && (bestF < 0 || avg > (float) sum[bestF][1] / sum[bestF][0])) {
                    bestF = i;
                }
            }
        }
        float mid = x2 + col / 2f;
        float bh = 10;
        for (int i = 0; i < 4; i++) {
            float fy = top + 30 + i * 30;
            Render.text("§f" + fasii[i] + " §8" + sum[i][0] + tr(" Runden", " games"), x2 + 10, fy, 0xffffffff, false);
            /* Bar grows right for gains, left for losses. */
            Render.rect(mid, fy + 11, 1, bh, 0x33ffffff);
            if (sum[i][0] > 0) {
                float avg = (float) sum[i][1] / sum[i][0];
                // Half the column minus 30 is the full length; e.g. col = 180, avg −4 and peak 8
                // give 30 units to the left of the centre line.
                float len = (col / 2f - 30) * Math.abs(avg) / peak;
                Render.rounded(avg >= 0 ? mid + 1 : mid - len, fy + 11, Math.max(2, len), bh, 3, SignalColors.of(avg >= 0));
                String val = (avg >= 0 ? "§g+" : "§h") + String.format(java.util.Locale.ROOT, "%.1f", avg);
                // The value label sits on the opposite side of the centre from its bar.
                Render.text(val, avg >= 0 ? mid - 6 - Render.width(val) : mid + 6, fy + 12, 0xffffffff, false);
            }
        }
        if (bestF >= 0) {
            String bestTxt = "§7" + tr("Am stärksten: ", "Strongest: ") + "§g" + fasii[bestF];
            // Placed below the four rows, which take 4 × 30 = 120 units.
            Render.text(bestTxt, x2 + 10, top + 30 + 120 + 4, 0xffffffff, false);
        }

        /* Top three levers: Elo per game. */
        float hy = top + 30 + 120 + 22;
        Render.text(tr("Deine Hebel", "Your levers") + " §8" + tr("(Elo pro Runde)", "(Elo per game)"), x2 + 10, hy, 0xffffffff, false);
        // Each lever holds a German label, an English label and a Double; the first three in list
        // order are shown.
        List<Object[]> levers = Ranked.levers(s);
        for (int i = 0; i < Math.min(3, levers.size()); i++) {
            double v = (double) levers.get(i)[2];
            String val = (v >= 0 ? "§g+" : "§h") + String.format(java.util.Locale.ROOT, "%.1f", v);
            Render.text("§f" + (Lang.english() ? levers.get(i)[1] : levers.get(i)[0]), x2 + 10, hy + 14 + i * 12, 0xffffffff, false);
            Render.text(val, x2 + col - 10 - Render.width(val), hy + 14 + i * 12, 0xffffffff, false);
        }

        Render.text("§8" + tr("Schnitt-Elo je Runde, alle Runden", "Avg Elo per game, all games"), x2 + 10, bottom - 14, 0xffffffff, false);
    }

    /** One map line: name, average Elo and game count. */
    private static void mapRow(Map.Entry<String, int[]> e, float x, float y, float width) {
        float avg = (float) e.getValue()[1] / e.getValue()[0];
        String val = (avg >= 0 ? "§g+" : "§h") + String.format(java.util.Locale.ROOT, "%.1f", avg) + " §8(" + e.getValue()[0] + ")";
        String map = e.getKey();
        Render.text("§f" + Render.trim(map, (int) ((float) width - Render.width(val) - 8)), x, y, 0xffffffff, false);
        Render.text(val, x + width - Render.width(val), y, 0xffffffff, false);
    }

    /** Small emblem for lists. */
    private static void emblemSmall(float cx, float cy, int tier) {
        int col = Ranked.COLOR[tier];
        Render.triangle(cx, cy - 6, cx - 5, cy, cx + 5, cy, col);
        Render.triangle(cx - 5, cy, cx, cy + 6, cx + 5, cy, Render.mix(col, 0xff000000, .35f));
    }

    /**
     * Draws season cards newest first, then the rank ladder, then the rules overlay on top when
     * open.
     */
    private void seasons(Ranked.State s, int mx, int my) {
        float top = py + 58;
        Theme.box(px + 12, top, pw - 24, ph - 70, 10, Theme.card());
        Render.text(tr("Saisons und Belohnungen", "Seasons and rewards"), px + 22, top + 8, 0xffffffff, false);
        Render.text("§7" + tr("Am Saisonende gibt es XP für deinen höchsten Rang; ab Gold, Diamant und Ascendant je ein Abzeichen.", "At the end of a season you get XP for your peak rank; badges for Gold, Diamond and Ascendant."), px + 22, top + 22, 0xffffffff, false);
        Render.text("§7" + tr("Das Saison-Cape (Kosmetik → Capes) trägt Farbe und Wappen deines besten Rangs.", "The season cape (Cosmetics → Capes) shows the colour and emblem of your best rank."), px + 22, top + 33, 0xffffffff, false);

        float x = px + 22;
        float y = top + 52;
        float cardW = 112;
        float cardH = 120;
        int shown = 0;
        /* Newest season first; seasons without games are skipped, except the current one. */
        for (int i = s.seasons.size() - 1; i >= 0; i--) {
            Ranked.Season se = s.seasons.get(i);
            // Past seasons without games are skipped; the current one always gets a card.
            if (se.rounds == 0 && se != s.current()) continue;
            float cx = x + shown * (cardW + 8);
            // The first card that would overflow the right edge ends the row, so older seasons are
            // dropped.
            if (cx + cardW > px + pw - 14) break;
            boolean cur = se == s.current();
            Render.rounded(cx, y, cardW, cardH, 8, cur ? Render.withAlpha(Theme.accent(), 40) : 0x18ffffff);
            String nm = se.number == 0 ? tr("Vorsaison", "Pre-season") : tr("Saison ", "Season ") + se.number;
            Render.text("§f" + nm, cx + cardW / 2f - Render.width(nm) / 2f, y + 8, 0xffffffff, false);
            // Without data the emblem gets tier −1 and division 0, showing "?" and no pips.
            boolean has = se.rounds > 0 || (cur && s.placed());
            int emTier = has ? Ranked.tier(se.peak) : -1;
            int emDiv = has ? Ranked.division(se.peak) : 0;
            emblem(cx + cardW / 2f, y + 44, 13, emTier, emDiv);
            String pk = has ? Ranked.chatColor(emTier) + Ranked.rankName(se.peak) : "§7–";
            Render.text(pk, cx + cardW / 2f - Render.width(pk) / 2f, y + 72, 0xffffffff, false);
            String gm = "§8" + se.rounds + tr(" Runden · ", " rounds · ") + se.wins + tr(" Siege", " wins");
            Render.text(gm, cx + cardW / 2f - Render.width(gm) / 2f, y + 84, 0xffffffff, false);
            String rw;
            // The current season shows time left, season 0 a pre-season note, any other the XP for
            // its peak tier (clamped at 0).
            if (cur) rw = "§7" + tr("läuft · ", "live · ") + Ranked.daysLeft(se.ends() - System.currentTimeMillis());
            else if (se.number == 0) rw = "§8" + tr("vor Saison 1", "before season 1");
            else rw = "§b+" + Ranked.rewardXp(Math.max(0, emTier)) + " XP";
            Render.text(rw, cx + cardW / 2f - Render.width(rw) / 2f, y + 100, 0xffffffff, false);
            shown++;
        }

        /* Rank ladder with the floor of each tier. */
        float ly = y + cardH + 14;
        Render.text("§8" + tr("RÄNGE", "RANKS"), px + 22, ly, 0xffffffff, false);
        // Tiers share the width equally; tier 0 is labelled "< 1000" instead of a floor.
        float step = (float) (pw - 44) / Ranked.TIERS.length;
        for (int i = 0; i < Ranked.TIERS.length; i++) {
            float cx = px + 22 + step * i + step / 2f;
            emblemSmall(cx, ly + 22, i);
            String nm = Ranked.tierName(i);
            Render.text("§f" + nm, cx - Render.width(nm) / 2f, ly + 34, 0xffffffff, false);
            String fl = "§8" + (i == 0 ? "< 1000" : Ranked.FLOOR[i] + "+");
            Render.text(fl, cx - Render.width(fl) / 2f, ly + 45, 0xffffffff, false);
        }

        /* Rules toggle and its overlay panel. */
        String rl = "§b" + tr("So zählt Ranked", "How ranked works") + (rules ? " –" : " +");
        // Recorded every frame for the click handler; the sign shows whether a click will open or
        // close the panel.
        rulesBox = new float[] {px + pw - 24 - Render.width(rl), top + 6, Render.width(rl) + 4, 12};
        Render.text(rl, rulesBox[0], top + 8, 0xffffffff, false);
        if (rules) {
            List<String> lines = Ranked.rules();
            float rw = pw - 60;
            // Height is 16 plus 11 per rules line; drawn last so it covers the cards and ladder.
            float rh = 16 + lines.size() * 11;
            float rx = px + 30;
            float ry = top + 22;
            Render.shadow(rx, ry, rw, rh, 8, 10, 140);
            Render.rounded(rx, ry, rw, rh, 8, Render.withAlpha(Theme.bg(), 252));
            Render.outline(rx, ry, rw, rh, 8, 0x30ffffff);
            for (int i = 0; i < lines.size(); i++)
                Render.text(lines.get(i), rx + 10, ry + 8 + i * 11, 0xffffffff, false);
        }
    }
}
