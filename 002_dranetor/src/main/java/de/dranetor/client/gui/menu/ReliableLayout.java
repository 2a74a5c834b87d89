/*
 * Draws the "Reliable" start page each frame: a header with navigation, a numbered category list
 * with a hover marker, an animated logo and clickable coin, a row of quick module toggles and a
 * search field. Each call measures and clamps its own frame time, which drives the eased marker,
 * the coin spin and ring, and the logo motion. Hit regions are registered through StartLayouts and
 * Ui while drawing, so drawing and input use the same coordinates. A different Host resets the
 * logo intro, the coin and the marker fade, and preview draws a static thumbnail.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.ClientModule;

import java.util.List;

final class ReliableLayout implements StartLayout {
    private static final int WHITE = 0xFFF2F2F2;
    private static final int GREY = 0xFFAAAAAA;
    private static final int LINE = 0xFF292929;
    private static final int GREEN = 0xFF8FCA9B;
    /**
     * Page indices shown in the header, paired by position with HEADER_X; entry 0 is page 0, which
     * is always drawn highlighted.
     */
    private static final int[] HEADER = {0, 7, 8};
    private static final float[] HEADER_X = {850, 940, 1030};

    private static String tr(String de, String en) { return Lang.tr(de, en); }

    private final ReliableLogo logo = new ReliableLogo();
    private Host lastHost;
    private long previous;
    /**
     * Seconds since the last coin click; starting at 2, past the 0.9 s window, keeps the coin
     * still and the ring hidden.
     */
    private float coinElapsed = 2f;
    /**
     * Y of the marker beside the category list, eased toward the hovered row; it keeps its last
     * position while fading out.
     */
    private float categoryY = 305f;
    private float categoryAlpha;

    @Override
    public void page(Host host) {
        boolean animate = host.animations() && ClientModule.MENU_BG_ANIM.on();
        long now = System.nanoTime();
        // The first frame gets dt 0, and long gaps are capped at 0.05 s so easing cannot overshoot
        // after a stall.
        float dt = previous == 0L ? 0f : Math.min(0.05f, (now - previous) / 1_000_000_000f);
        previous = now;
        // Switching to another host restarts the logo intro and clears coin and marker state, so
        // the page starts fresh.
        if (lastHost != host) {
            logo.restart(animate);
            lastHost = host;
            coinElapsed = 2f;
            categoryAlpha = 0f;
        }
        if (animate) coinElapsed += dt;
        StartLayouts.count();
        UiFont.face("sans");
        Gfx.rect(0, 0, 1280, 720, 0, MenuTheme.bg0);
        header(host);

        StartLayouts.text("HYPIXEL GUILD   [R]", 64, 135, 14, false, GREY);
        StartLayouts.text("Reliable", 59, 227, 80, false, WHITE);
        StartLayouts.text(tr("Bereiche", "Categories"), 64, 271, 14, false, GREY);
        int hovered = -1;
        for (int i = 0; i < StartLayouts.GROUPS.length; i++) {
            float y = 290 + i * 36;
            boolean over = Ui.over(60, y, 470, 36);
            if (over) hovered = i;
            StartLayouts.text("0" + (i + 1), 64, y + 25, 12, false, 0xFF858585);
            StartLayouts.text(Lang.t(StartLayouts.GROUPS[i].title), over ? 105 : 100, y + 26, 22, false, over ? WHITE : 0xFFB9B9B9);
            StartLayouts.groupHit(host, i, 60, y, 470, 36);
        }
        // Smoothing factor that does not depend on frame rate; at 60 fps with motion 1 it is 1 -
        // e^-0.3 ≈ 0.26 per frame, and 1 (an instant jump) with animations off.
        float ease = host.animations() ? 1f - (float) Math.exp(-18f * dt * Design.motion()) : 1f;
        // Target 299 + 36·i centers the 18-tall bar in row i; row 2 spans 362 to 398, so the bar
        // sits at 371 to 389.
        if (hovered >= 0) categoryY += ((299 + hovered * 36) - categoryY) * ease;
        categoryAlpha += ((hovered >= 0 ? 1f : 0f) - categoryAlpha) * ease;
        Gfx.rect(88, categoryY, 1.5f, 18, 0, MenuTheme.alpha(WHITE, Math.round(categoryAlpha * 255f)));
        StartLayouts.text(tr("Dein Setup. Dein Stil.", "Your setup. Your style."), 64, 535, 14, false, GREY);

        logo.draw(690, 112, 480, 410, animate, Ui.mx, Ui.my);
        coin(1084, 510f, 42, animate);
        StartLayouts.text("don't forget the", 1134, 527, 12, false, GREY);
        StartLayouts.text("jerpcoins.", 1134, 546, 15, false, GREEN);
        // Expanding ring after a click: over 0.9 s the radius grows from 23 to 38 while alpha
        // drops from 210 to 0; at 0.45 s it is radius 30.5, alpha 105.
        if (coinElapsed < 0.9f) {
            float k = coinElapsed / 0.9f;
            StartLayouts.ring(1105, 531, 23 + k * 15, 1.2f, MenuTheme.alpha(GREEN, Math.round((1f - k) * 210f)));
        }
        // coinElapsed is reset only while animating, so with animation off a click starts neither
        // spin nor ring.
        Ui.Hit coin = Ui.hit(1078, 505, 142, 50, () -> { if (animate) coinElapsed = 0f; });
        coin.tooltip = "don't forget the jerpcoins.";

        Gfx.rect(64, 565, 1152, 1, 0, LINE);
        StartLayouts.text(tr("Schnellschalter", "Quick toggles"), 64, 590, 14, false, GREY);
        StartLayouts.textR(StartLayouts.active + " / " + StartLayouts.total + tr(" aktiv", " active"), 1216, 590, 14, false, GREY);
        List<Module> quick = host.quick();
        // Columns sit 195 apart, and StartLayouts.six bounds how many entries are drawn.
        for (int i = 0; i < StartLayouts.six(quick); i++) {
            Module q = quick.get(i);
            float x = 64 + i * 195;
            boolean over = StartLayouts.quickHit(host, q, x - 4, 602, 183, 43);
            StartLayouts.text(UiFont.ellipsize(StartLayouts.name(q), 15, false, 132), x, 630, 15, false,
                    q.isEnabled() || over ? WHITE : GREY);
            // Switch track and knob: the knob sits at x+155 when off and x+167 when on.
            Gfx.rect(x + 151, 616, 27, 14, 2, q.isEnabled() ? 0xFFE1E1E1 : 0xFF363636);
            Gfx.rect(x + (q.isEnabled() ? 167 : 155), 620, 6, 6, 1, q.isEnabled() ? 0xFF303030 : GREY);
        }
        Gfx.rect(64, 660, 1152, 1, 0, LINE);
        Gfx.circle(70, 690, 5, 0xFF101010);
        StartLayouts.ring(70, 690, 5, 1, GREY);
        Gfx.line(74, 694, 78, 698, 1, GREY);
        // Shows a localized placeholder while the query is empty.
        String search = host.search().isEmpty() ? tr("Suchen", "Search") : host.search();
        StartLayouts.text(UiFont.ellipsize(search, 15, false, 340), 90, 697, 15, false, host.searchFocused() ? WHITE : GREY);
        StartLayouts.searchHit(host, 60, 674, 380, 36);
        StartLayouts.textR("RELIABLE", 1216, 697, 12, false, 0xFF858585);
    }

    private static void header(Host host) {
        StartLayouts.text("ASCEND", 64, 52, 15, false, WHITE);
        StartLayouts.text("/", 150, 52, 15, false, 0xFF777777);
        StartLayouts.text("RELIABLE", 176, 52, 15, false, WHITE);
        // The underline follows the hovered header entry and falls back to the first entry when
        // none is hovered.
        int selected = 0;
        for (int i = 0; i < HEADER.length; i++) {
            int page = HEADER[i];
            boolean over = Ui.over(HEADER_X[i] - 8, 27, 80, 34);
            if (over) selected = i;
            StartLayouts.text(StartLayouts.nav(page), HEADER_X[i], 52, 15, false,
                    page == 0 || over ? WHITE : GREY);
            StartLayouts.navHit(host, page, HEADER_X[i] - 8, 27, 80, 34);
        }
        // Passing host as the owner makes the underline snap instead of slide when the host
        // changes.
        ReliableNavigation.draw(host, HEADER_X[selected], 73,
                UiFont.width(StartLayouts.nav(HEADER[selected]), 15, false));

        Ui.icon("camera", 1144, 33, 20f, Ui.over(1134, 23, 40, 40) ? WHITE : GREY);
        Ui.Hit screens = Ui.hit(1134, 23, 40, 40, de.dranetor.client.gui.menu.ReliableScreens::openStudio);
        screens.tooltip = tr("Screenshot-Modus \u00b7 F2 Foto \u00b7 Leertaste Pause \u00b7 H Hilfe \u00b7 Esc zur\u00fcck",
                "Screenshot mode \u00b7 F2 photo \u00b7 Space pause \u00b7 H help \u00b7 Esc back");
        // Same condition as in page, evaluated again; the icon shows pause bars while playing and
        // a play triangle otherwise.
        boolean playing = host.animations() && ClientModule.MENU_BG_ANIM.on();
        StartLayouts.ring(1200, 43, 16, 1, 0xFF444444);
        if (playing) {
            Gfx.line(1196, 38, 1196, 48, 1.4f, WHITE);
            Gfx.line(1203, 38, 1203, 48, 1.4f, WHITE);
        } else {
            Gfx.line(1197, 37, 1197, 49, 1.2f, WHITE);
            Gfx.line(1197, 37, 1206, 43, 1.2f, WHITE);
            Gfx.line(1206, 43, 1197, 49, 1.2f, WHITE);
        }
        // Flips the MENU_BG_ANIM setting, which both page and header read on the next frame.
        Ui.Hit pause = Ui.hit(1180, 23, 40, 40,
                () -> ClientModule.MENU_BG_ANIM.set(!ClientModule.MENU_BG_ANIM.on()));
        pause.tooltip = playing ? tr("Animation pausieren", "Pause animation") : tr("Animation abspielen", "Play animation");
        Gfx.rect(64, 83, 1152, 1, 0, LINE);
    }

    private void coin(float x, float y, int size, boolean animate) {
        // Negative k is clamped to 0, and once k reaches 1 the angle returns to 0. For example, k
        // 0.5 gives 1 - 0.5³ = 0.875, which is 315°.
        float k = coinElapsed / 0.9f;
        // ease-out cubic spin over the first 0.9 seconds after a click
        float progress = k < 1f ? 1f - (float) Math.pow(1f - Math.max(0f, k), 3) : 0f;
        ReliableScreens.coin(x, y, size, progress * 360f);
    }

    @Override
    public void preview(Design.Mood mood, float x, float y, float w, float h) {
        // Static thumbnail drawn in the given mood's colors instead of MenuTheme; four short rules
        // suggest the category list, and the logo uses its fixed preview pose.
        Gfx.rect(x, y, w, h, 2f, mood.bg0());
        UiFont.face("sans");
        UiFont.draw("Reliable", x + 10f, y + 12f, Math.min(22f, h * 0.2f), false, mood.text());
        for (int i = 0; i < 4; i++) Gfx.rect(x + 11f, y + h * 0.43f + i * h * 0.095f, w * 0.26f, 1.5f, 0, mood.muted());
        logo.preview(x + w * 0.48f, y + 6, w * 0.48f, h - 10);
        Gfx.circle(x + w - 12f, y + h - 12f, 2.5f, GREEN);
    }
}
