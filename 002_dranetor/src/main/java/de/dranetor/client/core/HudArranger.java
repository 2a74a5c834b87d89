/*
 * Positions the editable HUD elements of a list, then shifts any that collide with reserved screen
 * areas or with each other. preset puts elements into fixed spots by id: a status dock at the top
 * left, a left column with a second column beside it, centered top items, and two right-hand
 * stacks above and below the scoreboard band. It then calls arrange. arrange places elements from
 * the top left to the bottom right, moves each one to the nearest free spot that best finds, and
 * saves the config. declutter separately switches off a fixed set of modules. moveTo is always
 * given a horizontal center and a top edge.
 */
package de.dranetor.client.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.ScaledResolution;

/**
 * Ordnet die HUD-Elemente nach einem festen Layout an und schiebt überlappende Elemente an freie
 * Stellen.
 */
public final class HudArranger {

    private HudArranger() {
    }

    /**
     * Schaltet die eingeschalteten Module aus {@link #NOISE} ab, speichert die Konfiguration und
     * gibt die Zahl der abgeschalteten Module zurück.
     */
    public static int declutter() {
        // Ids without a module are skipped, as are modules that can't be toggled or are already
        // off. The config is saved even when the count is 0.
        int n = 0;
        for (String id : NOISE) {
            Module m = ModuleManager.byId(id);
            if (m != null && m.isToggleable() && m.isEnabled()) {
                m.setEnabled(false);
                n++;
            }
        }
        ClientConfig.save();
        return n;
    }

    // Module, die declutter() abschaltet
    private static final List<String> NOISE = Arrays.asList(
            "subtitles", "breaktime", "pickup", "invfull", "sessionstats", "timer",
            "clock", "memory", "servertps", "speed", "session", "resrate", "geninfo",
            "buyadvisor", "shopplanner", "targetadvisor", "gametimer", "bowcharge",
            "hotbarcheck", "packdisplay", "blockcounter", "buildstats", "coords",
            "focus", "lobby", "fallheight", "combattiming", "mapnotes", "lagnotice");

    // Reihenfolge der Elemente in den einzelnen Bereichen des Layouts
    private static final String[] LEFT = {"keystrokes", "sessionstats",
            "focus", "armor", "potions", "respawns", "bedguard", "dailygoals"};
    private static final String[] LEFT2 = {"statsoverlay", "teams",
            "mark85"};
    private static final String[] TOP = {"compass"};
    private static final String[] RIGHT_TOP = {"roundsummary", "killfeed", "timer",
            "gametimer", "jarvis_hud", "targetadvisor", "kilearning", "teamupgrades", "beddefense", "playlimit"};
    private static final String[] RIGHT_BOTTOM = {"resources",
            "utilcount", "geninfo", "shopplanner", "buildstats", "resrate"};

    /**
     * Einblendungen: sie werden in {@link #arrange} zuletzt platziert und reservieren keinen Platz
     * für andere Elemente.
     */
    private static final List<String> POPUPS = Arrays
            .asList("clutch", "kbtrainer", "coachCard", "coach", "combo", "comboholder_bar",
                    "comboholder_result", "toast", "lobby", "lagnotice", "trapalarm",
                    "voidwarn", "breaktime", "pickup", "invfull", "bridge", "rivalen",
                    "subtitles", "finaltargets", "bowcharge", "clutch_result", "announce");

    /** Oberkante des freizuhaltenden Bereichs am rechten Rand (Scoreboard). */
    private static float sidebarTop(float sh) {
        // Takes the larger of 22% of the height and 80 above the middle. A height of 240 gives
        // max(52.8, 40) = 52.8, and a height of 480 gives max(105.6, 160) = 160.
        return Math.max(sh * 0.22F, sh / 2.0F - 80);
    }

    /** Breite, Höhe und die zum Positionieren verwendete Breite eines Elements. */
    private static float[] size(HudElement h) {
        // The live size counts only for a visible element wider than 4; otherwise only the
        // scaledWidth(true) size is used. Index 2 is the width matching that choice, used for
        // centering.
        boolean real = h.shouldRender() && h.scaledWidth(false) > 4;
        return new float[] {
                Math.max(h.scaledWidth(true), real ? h.scaledWidth(false) : 0),
                Math.max(h.scaledHeight(true), real ? h.scaledHeight(false) : 0), h.scaledWidth(!real)};
    }

    private static HudElement find(List<HudElement> l, String id) {
        for (HudElement h : l) {
            // Non-editable elements count as absent, so preset leaves them in place and moves on
            // to the next id.
            if (h.id.equals(id) && h.isEditable()) {
                return h;
            }
        }
        return null;
    }

    /** Setzt das Standardlayout und löst danach Überlappungen mit {@link #arrange} auf. */
    public static void preset(List<HudElement> elements, ScaledResolution res) {
        float sw = res.func_78326_a(), sh = res.func_78328_b(), gap = 4;
        // untere Grenze der linken Spalten
        float limit = sh - 48 - 96;
        HudElement dock = find(elements, "statusdock");
        float top = 4;
        if (dock != null) {
            // The dock sits at 3,3, and the columns then start 6 below its bottom edge.
            dock.moveTo(res, 3 + size(dock)[2] / 2.0F, 3);
            top = 3 + size(dock)[1] + 6;
        }
        float x = 4, y = top, colW = 0;
        for (String id : LEFT) {
            HudElement h = find(elements, id);
            if (h == null) {
                continue;
            }
            float[] s = size(h);
            // The column ends at the first element that crosses the limit. Later, possibly smaller
            // entries are not tried.
            if (y + s[1] > limit) {
                break;
            }
            h.moveTo(res, x + s[2] / 2.0F, y);
            y += s[1] + gap;
            colW = Math.max(colW, s[0]);
        }
        float yt = 2, topMinX = sw, topBottom = 0;
        // ragt die Leiste bis in die Mitte, rücken die oberen Elemente darunter
        if (dock != null && 3 + size(dock)[0] > sw / 2.0F - 90) {
            // At a width of 427 the threshold is 123.5, so a dock 130 wide triggers this, and the
            // top row starts 3 below the dock.
            yt = top - 3;
        }
        for (String id : TOP) {
            HudElement h = find(elements, id);
            if (h == null) {
                continue;
            }
            float[] s = size(h);
            h.moveTo(res, sw / 2.0F, yt);
            // Popups among the top items are placed but don't widen the area the second column
            // must avoid.
            if (!POPUPS.contains(id)) {
                topMinX = Math.min(topMinX, sw / 2.0F - s[0] / 2.0F);
                topBottom = yt + s[1] + gap;
            }
            yt += s[1] + gap + 2;
        }
        // zweite Spalte neben der ersten
        float x2 = x + colW + 10;
        float y2 = Math.max(top, 40);
        for (String id : LEFT2) {
            HudElement h = find(elements, id);
            if (h == null) {
                continue;
            }
            float[] s = size(h);
            // An element that would reach the left edge of the top items drops below them instead.
            if (x2 + s[0] > topMinX) {
                y2 = Math.max(y2, topBottom);
            }
            if (y2 + s[1] > limit) {
                break;
            }
            h.moveTo(res, x2 + s[2] / 2.0F, y2);
            y2 += s[1] + gap;
        }
        float yr = 4;
        for (String id : RIGHT_TOP) {
            HudElement h = find(elements, id);
            if (h == null) {
                continue;
            }
            float[] s = size(h);
            // The stack grows downward from 4 and stops before the scoreboard band begins at
            // sidebarTop.
            if (yr + s[1] > sidebarTop(sh)) {
                break;
            }
            h.moveTo(res, sw - 4 - s[0] + s[2] / 2.0F, yr);
            yr += s[1] + gap;
        }
        // von unten nach oben stapeln
        float yb = sh - 6;
        for (String id : RIGHT_BOTTOM) {
            HudElement h = find(elements, id);
            if (h == null) {
                continue;
            }
            float[] s = size(h);
            yb -= s[1];
            // The band ends at sh - sidebarTop, so at a height of 240 this stack may only use
            // 187.2 to 234.
            if (yb < sh - sidebarTop(sh)) {
                break;
            }
            h.moveTo(res, sw - 4 - s[0] + s[2] / 2.0F, yb);
            yb -= gap;
        }
        arrange(elements, res);
    }

    private static boolean overlaps(float[] a, float[] b) {
        // Rectangles are [x, y, width, height]. All tests are strict, so edges that only touch
        // don't overlap.
        return a[0] < b[0] + b[2]
                && b[0] < a[0] + a[2]
                && a[1] < b[1] + b[3]
                && b[1] < a[1] + a[3];
    }

    /**
     * Sucht in wachsenden Ringen um {@code p} die erste Stelle, an der ein Rechteck der Größe
     * {@code w} x {@code hh} auf dem Schirm liegt und nichts aus {@code taken} überlappt. Ohne
     * Treffer bleibt die alte Position.
     */
    private static float[] best(float sw, float sh, float w, float hh, float[] p,
            List<float[]> taken) {
        // Rings grow in steps of 4 up to radius 396. r = 0 tests p itself and r = 4 tests the 8
        // grid points around it. A spot must keep 1 unit from each screen edge.
        for (int r = 0; r < 400; r += 4) {
            for (int dx = -r; dx <= r; dx += 4) {
                for (int dy = -r; dy <= r; dy += 4) {
                    // nur Punkte auf dem Rand des Rings
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != r) {
                        continue;
                    }
                    float x = p[0] + dx, y = p[1] + dy;
                    if (x < 1 || y < 1 || x + w > sw - 1 || y + hh > sh - 1) {
                        continue;
                    }
                    float[] rect = {x, y, w, hh};
                    boolean free = true;
                    for (float[] t : taken) {
                        if (overlaps(rect, t)) {
                            free = false;
                            break;
                        }
                    }
                    if (free) {
                        return rect;
                    }
                }
            }
        }
        return new float[] {p[0], p[1], w, hh};
    }

    public static void arrange(List<HudElement> elements, ScaledResolution res) {
        float sw = res.func_78326_a(), sh = res.func_78328_b();
        // freizuhaltende Bereiche: Fadenkreuz, Hotbar, Scoreboard, Chat
        List<float[]> taken = new ArrayList<>();
        // The four bands reserve 80x52 around the center, 192x52 at the bottom middle, a 130-wide
        // strip on the right from sidebarTop to sh - sidebarTop, and 324x92 ending 48 above the
        // bottom.
        taken.add(new float[] {sw / 2 - 40, sh / 2 - 26, 80, 52});
        taken.add(new float[] {sw / 2 - 96, sh - 52, 192, 52});
        taken.add(new float[] {sw - 130, sidebarTop(sh), 130, sh - 2 * sidebarTop(sh)});
        taken.add(new float[] {0, sh - 48 - 92, 324, 92});
        // von oben links nach unten rechts
        List<HudElement> order = new ArrayList<>(elements);
        order.sort(
                (a, b) -> {
                    float[] pa = a.topLeft(res, true), pb = b.topLeft(res, true);
                    // Weighting y twice makes height dominate. An element at 100,10 (key 120) is
                    // placed before one at 10,60 (key 130).
                    return Float.compare(pa[1] * 2 + pa[0], pb[1] * 2 + pb[0]);
                });
        List<HudElement> popups = new ArrayList<>();
        for (HudElement h : order) {
            if (POPUPS.contains(h.id)) {
                popups.add(h);
            }
        }
        order.removeAll(popups);
        // Non-popups now come first, and fixed counts them. Popup spots are never added to taken,
        // so popups avoid the others but may overlap each other.
        int fixed = order.size();
        order.addAll(popups);
        for (int gi = 0; gi < order.size(); gi++) {
            HudElement h = order.get(gi);
            // Non-editable elements and chat are neither moved nor reserved.
            if (!h.isEditable() || h.id.equals("chat")) {
                continue;
            }
            boolean real = h.shouldRender() && h.scaledWidth(false) > 4;
            float[] p = h.topLeft(res, !real);
            // Every box gets at least 10x9 plus a margin of 2, so even an empty element claims
            // space.
            float w = Math.max(10, Math.max(h.scaledWidth(true), real ? h.scaledWidth(false) : 0)) + 2;
            float hh = Math.max(9, Math.max(h.scaledHeight(true), real ? h.scaledHeight(false) : 0)) + 2;
            float[] best = best(sw, sh, w, hh, p, taken);
            if (best[0] != p[0] || best[1] != p[1]) {
                // Only a changed spot is written back, with the left edge converted to the center
                // moveTo expects.
                h.moveTo(res, best[0] + h.scaledWidth(!real) / 2.0F, best[1]);
            }
            if (gi < fixed) {
                taken.add(best);
            }
        }
        ClientConfig.save();
    }
}
