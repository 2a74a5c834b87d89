/*
 * Turns one simulator round's collected values into a 0–100 grade, a list of bilingual advice
 * strings and an evaluation screen. Stats is the shared record; score and tips only read it, and
 * Screen reads it on every frame, recomputing score and tips each time, so values that change
 * while the screen is open appear live. The times are seconds into the round; time formats them
 * for display and is also embedded in some tips.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiScreen;

/** Simulator-Statistik + Auswertungsbildschirm. */
final class SimReport {
    /**
     * Not instantiable; all use goes through the static helpers and nested types.
     */
    private SimReport() {}

    /** Gesammelte Werte einer Simulator-Runde (Zeiten in Sekunden, -1 = nie). */
    static final class Stats {
        /**
         * endAt defaults to 0 rather than -1, so a round with no end time gives 0 minutes, which
         * tips and the iron tile clamp to 1.
         */
        volatile long armorAt = -1, swordAt = -1, pickAt = -1, bedLostAt = -1, endAt;
        final int[] res = new int[4];                 // Eisen, Gold, Diamant, Smaragd
        volatile int kills, finals, deaths, voidDeaths, beds, buys, hitsDealt, hitsTaken,
                blocks;
        volatile int bedDefense = -1;                 // Bedwars: Blöcke ums Bett
        volatile float dmgDealt, dmgTaken;
        volatile int result;                          // 0 abgebrochen, 1 Sieg, 2 Niederlage
        String difficulty = "";
    }

    /**
     * Negative seconds (the -1 "never" marker) render as an en dash; otherwise m:ss, e.g. 125
     * gives "2:05".
     */
    static String time(long sec) {
        return sec < 0 ? "\u2013" : (sec / 60) + ":" + String.format(Locale.ROOT, "%02d", sec % 60);
    }

    /**
     * The base of 45, 10 or 20 depends on result, then capped bonuses are added and void deaths
     * subtracted. For example, a win with 2 finals, 3 kills, 1 bed, armor at 80 s, 30:10 hits and
     * 1 void death gives 45+18+4+8+7.5-4 = 78.5, which rounds to 79.
     */
    static int score(Stats s) {
        double sc = s.result == 1 ? 45 : s.result == 2 ? 10 : 20;
        sc += Math.min(20, s.finals * 6 + s.kills * 2);
        sc += Math.min(12, s.beds * 4);
        if (s.armorAt >= 0 && s.armorAt < 100) {
            sc += 8;           // erste Rüstung vor 1:40
        }
        // Guards the hit-ratio division; with no hits on either side this bonus is simply 0.
        if (s.hitsDealt + s.hitsTaken > 0) {
            sc += 10.0 * s.hitsDealt / (s.hitsDealt + s.hitsTaken);
        }
        // May push the score below 0; the final clamp then returns 0.
        sc -= s.voidDeaths * 4;
        return (int) Math.max(0, Math.min(100, Math.round(sc)));
    }

    private static String tr(String german, String english) {
        return Lang.english() ? english : german;
    }

    /**
     * Runs the checks in a fixed order, each adding at most one tip, so the order of the list
     * follows the order of the checks. If no check fires, a single praise line is returned, so the
     * list is never empty.
     */
    static List<String> tips(Stats s) {
        List<String> t = new ArrayList<>();
        // Integer division, so 119 s counts as 1 minute; the max keeps rounds under 60 s from
        // dividing by zero.
        long min = Math.max(1, s.endAt / 60);
        // A bedDefense of -1 means it was not measured and skips both bed tips; the thin-defense
        // tip also requires the bed to have been lost.
        if (s.bedDefense == 0) {
            t.add(tr("Dein Bett war unverteidigt \u2013 gleich am Anfang Wolle drauf, sp\u00e4ter Endstein/Holz als zweite Schicht.",
                    "Your bed was undefended \u2013 put wool on it right away, later end stone/wood as a second layer."));
        } else if (s.bedDefense > 0 && s.bedDefense < 8 && s.bedLostAt >= 0) {
            t.add(tr("Deine Bettverteidigung war d\u00fcnn (" + s.bedDefense + " Bl\u00f6cke) \u2013 mindestens eine volle Schicht rundum.",
                    "Your bed defense was thin (" + s.bedDefense + " blocks) \u2013 at least one full layer all around."));
        }
        // The tip for never buying armor only fires after 90 s. Otherwise armor bought later than
        // 120 s gets the late-armor tip.
        if (s.armorAt < 0 && s.endAt > 90) {
            t.add(tr("Du hast keine R\u00fcstung gekauft \u2013 Kettenr\u00fcstung (24 Eisen) lohnt sich fast immer zuerst.",
                    "You didn't buy armor \u2013 chainmail (24 iron) is almost always worth it first."));
        } else if (s.armorAt > 120) {
            t.add(tr("Erste R\u00fcstung erst bei " + time(s.armorAt) + " \u2013 schneller sammeln, ideal vor 1:30.",
                    "First armor only at " + time(s.armorAt) + " \u2013 collect faster, ideally before 1:30."));
        }
        if (s.swordAt < 0 && s.endAt > 120) {
            t.add(tr("Kein besseres Schwert \u2013 Steinschwert (10 Eisen) macht im Kampf viel aus.",
                    "No better sword \u2013 a stone sword (10 iron) makes a big difference in fights."));
        }
        if (s.pickAt < 0 && s.endAt > 180) {
            t.add(tr("Keine Spitzhacke \u2013 ohne Werkzeug kommst du kaum durch Bettverteidigungen.",
                    "No pickaxe \u2013 without tools you hardly get through bed defenses."));
        }
        if (s.voidDeaths >= 2) {
            t.add(tr(s.voidDeaths + "\u00d7 ins Void \u2013 beim Bridgen sneaken, im Kampf nicht mit dem R\u00fccken zum Rand stehen.",
                    s.voidDeaths + "\u00d7 into the void \u2013 sneak while bridging, don't fight with your back to the edge."));
        }
        // Needs more than 8 hits taken, so short rounds with a few hits do not trigger it; e.g. 12
        // taken against 7 dealt fires, since 12 > 10.5.
        if (s.hitsTaken > s.hitsDealt * 1.5 && s.hitsTaken > 8) {
            t.add(tr("Du wurdest \u00f6fter getroffen als du triffst \u2013 Gegner nicht anlaufen, auf den ersten Treffer warten (W-Tap).",
                    "You got hit more often than you hit \u2013 don't run into enemies, wait for the first hit (W-tap)."));
        }
        // Uses floating-point iron per minute, e.g. 60 iron over 240 s is 15 per minute, which is
        // below 20 and adds the tip.
        if (s.res[0] / (double) min < 20 && s.endAt > 120) {
            t.add(tr("Wenig Eisen pro Minute \u2013 zwischendurch an der Schmiede vorbeigehen und Iron Forge kaufen.",
                    "Little iron per minute \u2013 visit your forge in between and buy Iron Forge."));
        }
        if (s.res[2] == 0 && s.endAt > 240) {
            t.add(tr("Keine Diamanten geholt \u2013 Team-Upgrades (Sch\u00e4rfe, Schutz) sind gegen Rusher sehr stark.",
                    "No diamonds collected \u2013 team upgrades (Sharpness, Protection) are very strong against rushers."));
        }
        if (s.beds == 0 && s.endAt > 300 && s.result != 1) {
            t.add(tr("Kein Bett zerst\u00f6rt \u2013 ab Minute 3\u20135 selbst angreifen, statt nur zu verteidigen.",
                    "No bed destroyed \u2013 attack yourself from minute 3\u20135 instead of only defending."));
        }
        if (t.isEmpty()) {
            t.add(tr("Starke Runde! Probier die n\u00e4chste Schwierigkeitsstufe.", "Strong round! Try the next difficulty."));
        }
        return t;
    }

    /** Auswertungs-Ansicht (pausiert das Spiel nicht). */
    static final class Screen extends GuiScreen {
        private final Stats s;
        private final long opened = System.currentTimeMillis();

        Screen(Stats s) {
            this.s = s;
        }

        @Override
        public void func_73863_a(int mx, int my, float pt) {
            // Fades the backdrop in over 250 ms, ramping alpha from 0 to 170.
            float in = Math.min(1f, (System.currentTimeMillis() - opened) / 250f);
            Render.rect(0, 0, field_146294_l, field_146295_m, Render.withAlpha(0xFF05070D, (int) (170 * in)));

            // The panel caps at 460×300 but shrinks to keep a 20/15 px margin on small windows.
            float pw = Math.min(460, field_146294_l - 40);
            float ph = Math.min(300, field_146295_m - 30);
            float px = (field_146294_l - pw) / 2f, py = (field_146295_m - ph) / 2f;
            Style.frame(px, py, pw, ph, 30);

            // Any result other than 1 or 2 is shown as aborted.
            String res = s.result == 1 ? "\u00a7g\u00a7l" + Lang.t("Sieg")
                    : s.result == 2 ? "\u00a7h\u00a7l" + Lang.t("Niederlage")
                            : "\u00a77\u00a7l" + Lang.t("Abgebrochen");
            Render.text("\u00a7l" + Lang.t("Simulator-Auswertung") + " \u00a78\u00b7 " + Lang.t(s.difficulty),
                    px + 14, py + 11, -1, false);
            String r = res + " \u00a78\u00b7 " + time(s.endAt);
            // Right-aligns the result by subtracting its text width from the panel's inner right
            // edge.
            Render.text(r, px + pw - 14 - Render.width(r), py + 11, -1, false);

            // 4x2 Kacheln
            String[][] tiles = {
                    { "Note", score(s) + "/100" },
                    { "Kills / Finals", s.kills + " / " + s.finals },
                    { "Tode", s.deaths + (s.voidDeaths > 0 ? " \u00a78(" + s.voidDeaths + " Void)" : "") },
                    { "Betten", String.valueOf(s.beds) },
                    { "Eisen / Min", String.valueOf(s.res[0] / Math.max(1, s.endAt / 60)) },
                    { "Gold \u00b7 Dia \u00b7 Sma", s.res[1] + " \u00b7 " + s.res[2] + " \u00b7 " + s.res[3] },
                    { "Treffer", s.hitsDealt + " : " + s.hitsTaken },
                    { "Schaden", Math.round(s.dmgDealt) + " : " + Math.round(s.dmgTaken) } };
            int cols = 4;
            // Tile width is the inner width (pw minus 28 padding) minus three gaps, split four
            // ways; at pw 460 that is (460-28-18)/4 = 103.5.
            float gap = 6, tw = (pw - 28 - gap * (cols - 1)) / cols, th = 34;
            for (int i = 0; i < tiles.length; i++) {
                // i % cols picks the column and i / cols picks the row, so the eight tiles fill
                // two rows.
                float tx = px + 14 + (i % cols) * (tw + gap), ty = py + 40 + (i / cols) * (th + gap);
                Style.card(tx, ty, tw, th, 0);
                Render.text("\u00a78" + Lang.t(tiles[i][0]), tx + 7, ty + 6, -1, false);
                Render.textScaled("\u00a7f" + tiles[i][1], tx + 7, ty + 17, 1.15f, -1);
            }

            // Starts just below the two tile rows, which reuse the same th and gap.
            float ly = py + 40 + 2 * (th + gap) + 4;
            Render.text("\u00a77" + Lang.t("R\u00fcstung") + " \u00a7f" + time(s.armorAt)
                    + "  \u00a77" + Lang.t("Schwert") + " \u00a7f" + time(s.swordAt)
                    + "  \u00a77" + Lang.t("Spitzhacke") + " \u00a7f" + time(s.pickAt)
                    + "  \u00a77" + Lang.t("K\u00e4ufe") + " \u00a7f" + s.buys + "  \u00a77"
                    + Lang.t("Bl\u00f6cke") + " \u00a7f" + s.blocks, px + 14, ly, -1, false);
            ly += 16;
            Render.text("\u00a7l" + Lang.t("Tipps"), px + 14, ly, -1, false);
            ly += 13;
            for (String tip : tips(s)) {
                // Each tip is wrapped to pw-40 pixels. The break only leaves the current tip's
                // loop, but every later tip hits the same check on its first line, so nothing is
                // drawn below the limit.
                for (String line : field_146289_q.func_78271_c(tip, (int) pw - 40)) {
                    // The limit sits 10 px above the footer drawn at ph-16, so tips never overlap
                    // it.
                    if (ly > py + ph - 26) {
                        break;
                    }
                    Render.text("\u00a77" + line, px + 22, ly, -1, false);
                    ly += 11;
                }
                ly += 3;
            }
            Render.text("\u00a78" + Lang.t("Esc schlie\u00dfen"), px + 14, py + ph - 16, -1, false);
            // Lets the base class draw its own elements on top of the panel.
            super.func_73863_a(mx, my, pt);
        }

        @Override
        public boolean func_73868_f() {
            // Returning false keeps the game running behind the evaluation.
            return false;
        }
    }
}
