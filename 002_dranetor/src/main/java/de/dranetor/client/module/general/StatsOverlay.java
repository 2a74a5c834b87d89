/*
 * Shows a table of the other players' stats in the tab list, ranked by threat. showNow decides
 * visibility from the chosen mode and, while doing so, tracks when a round started. rows turns
 * each tab entry into a Row of display strings, gives it a numeric sort key, sorts descending and
 * trims the list to the row limit. The Overlay HUD element calls rows again for shouldRender,
 * width, height and render, so each call rebuilds the list. The shared pending flag is reset and
 * set by every rows call and read afterwards for the header.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.feature.TabHandler;
import de.dranetor.client.stats.feature.TabOverlay;
import de.dranetor.client.stats.util.Fmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;

import org.lwjgl.input.Keyboard;

/**
 * <b>Stats-Overlay mit Stern, FKDR, WLR und WS</b> für alle Spieler, sortiert nach Gefahr.
 * Mitspieler stehen unten, markierte Spieler (⚠) oben.
 */
public final class StatsOverlay extends Module {
    /**
     * Hidden from the settings list; init binds it as the module's enabled state, and the HUD
     * element checks it before drawing.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /** Wann das Overlay sichtbar ist (siehe {@link #showNow}). */
    static final ModeSetting WHEN = new ModeSetting("when", "Anzeigen",
            new String[]{"Lobby + Spielstart", "Immer", "Nur mit Tab-Taste"}, "Lobby + Spielstart");
    /** Wie lange nach Rundenstart das Overlay im Modus „Lobby + Spielstart" stehen bleibt. */
    private static final long BACKGROUND_MS = 60_000L;
    /** Maximale Anzahl Zeilen. */
    static final SliderSetting ROWS = new SliderSetting("rows", "Max. Spieler", 4, 16, 1, 12);

    /** Erkennungs-Helfer für die Wartelobby — anhand der Sidebar-Zeilen. */
    private static boolean pregame(Minecraft mc) {
        // Inside a running round this is false even though the sidebar may still match; the
        // waiting lobby is recognised only by a sidebar line starting with one of the three
        // prefixes.
        if (!Bedwars.isBedwars(mc) || Bedwars.inGame(mc)) return false;
        for (String l : Bedwars.sidebarLines(mc))
            if (l.startsWith("Map:") || l.startsWith("Players:") || l.startsWith("Spieler:")) return true;
        return false;
    }

    /** Zeitpunkt des ersten "in Runde"-Ticks — Start der Frist (siehe {@link #BACKGROUND_MS}). */
    private static long gameStart = -1;
    /**
     * Holds the inGame value from the previous showNow call, so the round start is caught only on
     * the false-to-true edge.
     */
    private static boolean wasInGame;
    /** Stats noch nicht vollständig geladen — der Kopf zeigt dann „lädt…". */
    static boolean pending;

    public StatsOverlay() {
        super("statsoverlay", "Stats-Overlay",
                "Alle Spieler mit Stern, FKDR, WLR und WS, nach Gefahr sortiert", Category.STATS);
    }
    @Override public String icon() { return "stats"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(WHEN.desc("Lobby + Spielstart: Wartelobby, erste Minute und bei gedrücktem Tab",
                "Immer: Wartelobby und ganze Runde", "Nie in der Hauptlobby"));
        add(ROWS);
        addHud(new Overlay());
    }

    /** Eine Zeile, schon in Anzeige-Strings übersetzt. */
    static final class Row {
        String star = "§8-", name, fkdr = "§8-", wlr = "§8-", ws = "§8-", tag = "";
        double sort;
        /** Im eigenen Team (gleiche Teamfarbe) — wird anders angezeigt. */
        boolean mate;
    }

    /** Entscheidet je nach Modus, ob das Overlay gerade sichtbar ist. */
    private static boolean showNow(Minecraft mc) {
        if (TabOverlay.debugShow) {
            return true;   // Debug: Overlay immer anzeigen
        }
        boolean in = Bedwars.inGame(mc);
        // Before any round gameStart is -1, so the elapsed time is huge and the one-minute window
        // is closed. Example: the round starts at 1000 ms; at 60999 ms the window is still open;
        // at 61000 the difference is 60000, which is not below BACKGROUND_MS.
        if (in && !wasInGame) gameStart = System.currentTimeMillis();
        wasInGame = in;
        boolean tab = Keyboard.isKeyDown(mc.field_71474_y.field_74321_H.func_151463_i())
                && mc.field_71462_r == null;
        // Index 0 and any unknown index fall to the default branch; the tab condition needs the
        // key held and the second field null.
        switch (WHEN.index()) {
            case 1: return in || pregame(mc);  // Immer: Warte-Lobby + ganze Runde
            case 2: return tab && (in || pregame(mc));
            default: // Lobby + Spielstart: Wartelobby, dann nur kurz nach Rundenstart
                return pregame(mc) || (in && (tab || System.currentTimeMillis() - gameStart < BACKGROUND_MS));
        }
    }

    /** Zeilen für das aktuelle Tab bauen, gruppiert und sortiert. */
    static List<Row> rows(Minecraft mc, boolean preview) {
        List<Row> out = new ArrayList<Row>();
        // Reset first so the flag only reflects this build; any row whose stats are still loading
        // sets it again.
        pending = false;
        // Preview returns three fixed rows without reading the tab list, so pending stays false
        // there.
        if (preview) {
            String[][] demo = {
                    {"§6[845✫]", "§cSweaty_Pro", "§c9.20", "§62.70", "§c15", "§4SWEAT"},
                    {"§b[312✫]", "§9Bridger", "§e3.10", "§f1.20", "§f4", ""},
                    {"§7[12✫]", "§aNeuling", "§70.30", "§70.20", "§70", ""},
            };
            for (String[] d : demo) { Row r = new Row(); r.star = d[0]; r.name = d[1];
                r.fkdr = d[2]; r.wlr = d[3]; r.ws = d[4]; r.tag = d[5]; out.add(r); }
            return out;
        }
        // Without a connection or player the list is empty, which makes shouldRender false.
        if (mc.func_147114_u() == null || mc.field_71439_g == null) return out;
        for (NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
            UUID id = info.func_178845_a().getId();
            String name = info.func_178845_a().getName();
            if (id == null || name == null) continue;
            if (TabHandler.isNpc(id, name)) continue;
            if (id.equals(mc.field_71439_g.func_110124_au())) continue; // nicht das eigene Ich
            Row r = new Row();
            char team = Bedwars.teamOf(info);
            r.name = ((team == '?' ? "§f" : Bedwars.teamColor(team)) + name);
            // eigenes Team erkennen
            NetworkPlayerInfo self = mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au());
            // If the own team is unknown ('?'), no row counts as a mate, even one whose team is
            // also '?'.
            char own = Bedwars.teamOf(self);
            r.mate = own != '?' && own == team;
            // Sort keys: nicked 50, loaded stats their FKDR, star-only -1, loading -2. Any other
            // status keeps 0 and the dash cells.
            PlayerStats s = TabHandler.get().shownStats(id);
            if (s != null && s.status == PlayerStats.Status.NICKED) {
                r.tag = "§cNICK"; r.sort = 50;
            } else if (s != null && s.isOk()) {
                r.star = Fmt.star(s.level); r.fkdr = Fmt.fkdr(s);
                r.wlr = Fmt.wlr(s); r.ws = Fmt.ws(s); r.sort = s.fkdr();
                // The smurf check wins over sweat: level 80 with FKDR 9 gets SMURF, not SWEAT.
                if (s.level < 100 && s.fkdr() >= 5) r.tag = "§4SMURF";
                else if (s.fkdr() >= 8) r.tag = "§4SWEAT";
            } else if (s != null && s.status == PlayerStats.Status.STAR_ONLY) {
                r.star = Fmt.star(s.level); r.sort = -1;
            } else if (TabHandler.get().isPending(id) || s == null) {
                // Stats laden noch
                r.ws = r.wlr = r.fkdr = "§7…"; r.sort = -2; pending = true;
            }
            // A flag adds 100 on top of the base key; a flagged loading player gets 98, so it
            // ranks above every unflagged row with an FKDR of 98 or less.
            if (TabHandler.get().isFlagged(id, name)) { r.tag = "§4⚠ " + r.tag; r.sort += 100; }
            // Subtracting 1000 puts mates below all others: a flagged mate with FKDR 9.2 ends at
            // 109.2 - 1000 = -890.8.
            if (r.mate) r.sort -= 1000; // eigenes Team immer ganz unten
            out.add(r);
        }
        // Descending order, highest key at the top.
        Collections.sort(out, (a, b) -> Double.compare(b.sort, a.sort));
        // Cuts to the slider value; the result is a subList view over the freshly built list.
        return out.size() > ROWS.value() ? out.subList(0, (int) ROWS.value()) : out;
    }

    /** Die Stats-Tabelle als HUD-Element. */
    static final class Overlay extends HudElement {
        Overlay() { super("statsoverlay", "Stats-Overlay", 0.17f, 0.30f, 0, 0); }
        @Override public boolean shouldRender() {
            Minecraft mc = Minecraft.func_71410_x();
            // Hidden when no row exists, so an empty lobby draws no panel.
            return ON.on() && showNow(mc) && !rows(mc, false).isEmpty();
        }
        @Override public boolean isEditable() { return ON.on(); }
        @Override public boolean hasBackground() { return true; }

        /**
         * One width per column: star, name, FKDR, WLR, WS, tag. Header labels set the minimum, and
         * the loading label widens the tag column only while pending.
         */
        private static int[] widths(List<Row> rows) {
            int[] w = {Render.width("Lvl"),
                    Render.width(ProPlayerModules.tr("Spieler", "Player")), Render.width("FKDR"),
                    Render.width("WLR"), Render.width("WS"),
                    pending ? Render.width(ProPlayerModules.tr("lädt…", "loading…")) : 0};
            for (Row r : rows) {
                w[0] = Math.max(w[0], Render.width(r.star)); w[1] = Math.max(w[1], Render.width(r.name));
                w[2] = Math.max(w[2], Render.width(r.fkdr)); w[3] = Math.max(w[3], Render.width(r.wlr));
                w[4] = Math.max(w[4], Render.width(r.ws)); w[5] = Math.max(w[5], Render.width(r.tag));
            }
            return w;
        }

        @Override public int width(boolean preview) {
            int[] w = widths(rows(Minecraft.func_71410_x(), preview));
            // Six 8-pixel gaps, matching the step in cells after each column, plus 4 for the panel
            // edge.
            return w[0] + w[1] + w[2] + w[3] + w[4] + w[5] + 6 * 8 + 4;
        }
        @Override public int height(boolean preview) {
            List<Row> rows = rows(Minecraft.func_71410_x(), preview);
            // One 10-pixel line per row plus the header plus 6 padding; three rows give 46.
            return (rows.size() + 1) * 10 + 6; // Zeilen + Header
        }

        @Override public void render(float x, float y, boolean preview) {
            // The widths come from this same row list, so the columns line up with the text being
            // drawn.
            List<Row> rows = rows(Minecraft.func_71410_x(), preview);
            int[] w = widths(rows);
            panel(x, y, width(preview), height(preview), 4, bg(150));
            float ty = y + 4;
            String[] head = {"Lvl", ProPlayerModules.tr("Spieler", "Player"), "FKDR",
                    "WLR", "WS",
                    pending ? "§7" + ProPlayerModules.tr("lädt…", "loading…") : ""};
            cells(head, w, x + 6, ty, 0xFFAAAAAA);
            ty += 10;
            for (Row r : rows) {
                // Mates use an alpha of 0x90 so they stand apart from the fully opaque rows.
                cells(new String[]{r.star, r.name, r.fkdr, r.wlr, r.ws, r.tag}, w, x + 6, ty,
                        r.mate ? 0x90FFFFFF : 0xFFFFFFFF); // eigenes Team: halbtransparent, klar unterscheidbar
                ty += 10;
            }
        }

        private static void cells(String[] c, int[] w, float x, float y, int color) {
            for (int i = 0; i < c.length; i++) {
                // Name and tag are left-aligned; the numeric columns are right-aligned. Example:
                // w[i]=30 and text width 12 draws the text at x+18.
                boolean right = i != 1 && i != 5;
                Render.text(c[i], right ? x + w[i] - Render.width(c[i]) : x, y, color, true);
                x += w[i] + 8;
            }
        }
    }
}
