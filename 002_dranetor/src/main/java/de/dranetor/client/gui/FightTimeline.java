/*
 * Builds a win/loss summary for replayed fights and draws each fight as a coloured bar on a time
 * lane. It also opens a detail panel for the selected fight, showing hits, W-taps, the distance
 * curve and health. draw stores the lane and panel geometry that click later hit-tests against, so
 * click only works after a draw. Fight times are shifted by offset into lane time, which runs from
 * 0 to the replay duration. Selecting a fight or clicking the panel graph reports a lane time
 * through the seek callback.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.ReplayCombat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleConsumer;

/** Interactive fight strip and combat inspector for replay review. */
public final class FightTimeline {
    private final List<ReplayCombat.Fight> fights;
    private final String summary;
    private final float roundTurn;
    private int selected = -1;
    private float selectedTurn;
    private String selectedReason, selectedTip;
    private float laneX, laneY, laneWidth, duration, offset, panelX, panelY, panelWidth;

    public FightTimeline(ReplayCombat data, float roundTurn) {
        // A null ReplayCombat gives no fights, a summary of 0 won, 0 lost and 0 inconclusive, and
        // an empty lane.
        fights = data == null ? Collections.emptyList() : data.fights();
        this.roundTurn = roundTurn;
        int won = 0, lost = 0;
        Map<String, Integer> reasons = new LinkedHashMap<>();
        for (ReplayCombat.Fight fight : fights) {
            if (fight.result() == 1) won++;
            else if (fight.result() == 2) {
                lost++;
                String reason = fight.reason();
                if (!reason.isEmpty()) reasons.merge(reason, 1, Integer::sum);
            }
        }
        // Picks the most common loss reason. Entries keep insertion order and Collections.max
        // keeps the first maximum it meets, so on a tie the reason seen first wins.
        String mainReason = reasons.isEmpty() ? "" : Collections.max(reasons.entrySet(),
                Map.Entry.comparingByValue()).getKey();
        // Results other than 1 and 2 count as inconclusive; for example, 6 fights with 3 won and 2
        // lost read "3 won · 2 lost · 1 inconclusive".
        summary = won + Lang.tr(" gewonnen", " won") + " · " + lost
                + Lang.tr(" verloren", " lost") + " · " + (fights.size() - won - lost)
                + Lang.tr(" abgebrochen", " inconclusive")
                + (mainReason.isEmpty() ? "" : " · " + mainReason);
    }

    public boolean showing() {
        return selected >= 0;
    }

    public void draw(float x, float y, float w, float total, float offset, float now,
                     int screenWidth, float panelBottom) {
        // Geometry is stored before the size check, so click sees the same zero width or duration
        // and ignores the lane.
        laneX = x;
        laneY = y;
        laneWidth = w;
        duration = total;
        this.offset = offset;
        if (w <= 0 || total <= 0) return;
        for (int i = 0; i < fights.size(); i++) {
            ReplayCombat.Fight fight = fights.get(i);
            // Skips fights that end before lane time 0 or start after total; click repeats the
            // same visibility test.
            if (fight.end() + offset < 0 || fight.start() + offset > total) continue;
            float start = lane(fight.start()), finish = lane(fight.end());
            // Bars are at least 3 px wide, so very short fights stay visible and clickable.
            Render.rect(start, y, Math.max(3, finish - start), 3,
                    i == selected ? Style.accText() : RoundMapView.teamColor(fight.team));
        }
        if (selected >= 0) drawFight(fights.get(selected), now - offset, screenWidth, panelBottom);
    }

    private float lane(float t) {
        // Maps a fight time to an x on the lane, clamped to its ends. For example, laneX 10, width
        // 200, duration 60, offset 0 and t 15 give 10 + 0.25 × 200 = 60.
        return laneX + Math.max(0, Math.min(1, (t + offset) / duration)) * laneWidth;
    }

    private void drawFight(ReplayCombat.Fight fight, float now, int width, float bottom) {
        // The panel is at most 460 wide, keeps 8 px margins, is centred, and its bottom sits on
        // panelBottom; click reuses these values.
        panelWidth = Math.min(width - 16, 460);
        panelX = (width - panelWidth) / 2;
        panelY = bottom - 124;
        Theme.window(panelX, panelY, panelWidth, 124, 9, 0xF4);
        int text = (int) panelWidth - 20;
        float x = panelX + 10, x2 = panelX + panelWidth - 10;
        Render.circle(x + 3, panelY + 13, 3, RoundMapView.teamColor(fight.team));
        String result = fight.result() == 1 ? Lang.tr("Gewonnen", "Won")
                : fight.result() == 2 ? Lang.tr("Verloren", "Lost")
                : Lang.tr("Abgebrochen", "Inconclusive");
        String label = Lang.tr("Kampf ", "Fight ") + (selected + 1) + "/" + fights.size() + " · " + result;
        // The label leaves 59 px on the right for the back, next and close symbols, which click
        // tests at fixed offsets from x2.
        Render.text(Render.trim(label, text - 59), x + 10, panelY + 9, Style.accText(), false);
        Render.text("‹     ›     ×", x2 - 49, panelY + 9, 0xFFB3BFD1, false);
        Render.text(Render.trim(summary, text), x, panelY + 22, 0xFFB3BFD1, false);
        Render.text(Render.trim(Lang.tr("Oben eigene Treffer · unten Gegentreffer · | W-Tap · — Abstand",
                "Your hits above · hits taken below · | W-tap · — Distance"), text), x, panelY + 35, 0xFFB3BFD1, false);

        // span is at least half a second, so a zero-length fight does not divide by zero.
        float start = fight.start(), span = Math.max(.5F, fight.end() - start);
        float x0 = x, x1 = x2, mid = panelY + 64;
        Render.line(x0, mid, x1, mid, 1, Theme.hairline());
        // Assumes every fight has at least one sample. current falls back to the first sample when
        // now is before all of them.
        ReplayCombat.Sample current = fight.samples().get(0);
        float px = x0, py = mid;
        int enemyColor = RoundMapView.teamColor(fight.team);
        for (ReplayCombat.Sample sample : fight.samples()) {
            float tx = x0 + (x1 - x0) * (sample.at - start) / span;
            // Distance is capped at 10 and rises 2 px per unit: 0 is drawn at mid + 10, and 10 or
            // more at mid - 10.
            float ty = mid + 10 - Math.min(10, sample.distance) * 2;
            if (tx > px) Render.line(px, py, tx, ty, 1, 0xFFB3BFD1);
            px = tx;
            py = ty;
            // Bit 1 marks an own hit above the line, bit 2 a hit taken below it in the team
            // colour, and bit 4 a W-tap tick, matching the legend line.
            if ((sample.flags & 1) != 0) Render.circle(tx, mid - 13, 2.5F, Style.accText());
            if ((sample.flags & 2) != 0) Render.circle(tx, mid + 14, 2.5F, enemyColor);
            if ((sample.flags & 4) != 0) Render.rect(tx - 1, mid - 5, 2, 7, Style.accText());
            if (sample.at <= now) current = sample;
        }
        // A star marks the combo turn or round turning point chosen in select, but only when it is
        // not before the fight start.
        if (selectedTurn >= start) {
            float tx = x0 + (x1 - x0) * (selectedTurn - start) / span;
            Render.textCentered("★", tx, mid - 22, Style.accText());
        }
        // The playhead is clamped to the fight span, so it rests on an edge while playback is
        // outside the fight.
        float ex = x0 + (x1 - x0) * Math.max(0, Math.min(span, now - start)) / span;
        Render.rect(ex, mid - 10, 1, 23, 0xFFB3BFD1);
        // Health is stored in half-hearts, so 13 shows as 6.5 hearts, or as 6,5 with the German
        // locale.
        String health = String.format(Lang.english() ? Locale.ENGLISH : Locale.GERMAN, "%.1f", current.health / 2F)
                + Lang.tr(" Herzen · Rüstung ", " hearts · Armour ") + current.armor + "/20"
                + (selectedReason.isEmpty() ? "" : " · " + selectedReason);
        Render.text(Render.trim(health, text), x, panelY + 90, 0xFFB3BFD1, false);
        Render.text(Render.trim(selectedTip, text), x, panelY + 105, 0xFFB3BFD1, false);
    }

    public boolean click(int x, int y, DoubleConsumer seek) {
        // Any click inside an open panel is consumed and returns true, even on empty space.
        if (selected >= 0 && x >= panelX && x <= panelX + panelWidth
                && y >= panelY && y <= panelY + 124) {
            float x2 = panelX + panelWidth - 10;
            // Header controls use the rightmost 52 px: the last 13 px close the panel, the 19 px
            // before them step forward, and the first 20 px step back.
            if (y <= panelY + 21 && x >= x2 - 52) {
                if (x >= x2 - 13) selected = -1;
                else {
                    int direction = x < x2 - 32 ? -1 : 1;
                    // Stepping skips fights outside the visible lane window and stops at either
                    // end without wrapping. If no fight qualifies, the selection stays as it is.
                    for (int id = selected + direction; id >= 0 && id < fights.size(); id += direction) {
                        ReplayCombat.Fight fight = fights.get(id);
                        if (fight.end() + offset < 0 || fight.start() + offset > duration) continue;
                        select(id, seek);
                        break;
                    }
                }
            } else if (y >= panelY + 46 && y <= panelY + 83) {
                ReplayCombat.Fight fight = fights.get(selected);
                // The x position within the panel's inner width picks a fraction of the fight,
                // which is converted to lane time and clamped to 0..duration. For example, halfway
                // through a fight from 20 to 30 with offset 5 seeks to 30.
                float progress = Math.max(0, Math.min(1, (x - panelX - 10) / (panelWidth - 20)));
                seek.accept(Math.max(0, Math.min(duration, fight.start() + offset
                        + progress * (fight.end() - fight.start()))));
            }
            return true;
        }
        // Outside the panel, only a band from 1 px above to 4 px below the lane top counts as a
        // hit.
        if (y < laneY - 1 || y > laneY + 4 || laneWidth <= 0 || duration <= 0) return false;
        int id = -1;
        float distance = Float.MAX_VALUE;
        for (int index = 0; index < fights.size(); index++) {
            ReplayCombat.Fight fight = fights.get(index);
            if (fight.end() + offset < 0 || fight.start() + offset > duration) continue;
            float start = lane(fight.start()), end = Math.max(start + 3, lane(fight.end()));
            // Among bars whose span, widened by 3 px on each side, contains x, the bar whose start
            // is nearest x wins, which settles overlapping fights.
            if (x >= start - 3 && x <= end + 3 && Math.abs(x - start) < distance) {
                id = index;
                distance = Math.abs(x - start);
            }
        }
        if (id < 0) return false;
        select(id, seek);
        return true;
    }

    private void select(int id, DoubleConsumer seek) {
        selected = id;
        ReplayCombat.Fight fight = fights.get(id);
        selectedTurn = fight.comboTurn();
        selectedReason = fight.reason();
        selectedTip = fight.tip();
        // A negative combo turn means none was recorded. In that case the round turning point is
        // used if it falls inside this fight, together with its own reason.
        if (selectedTurn < 0 && roundTurn >= fight.start() && roundTurn <= fight.end()) {
            selectedTurn = roundTurn;
            selectedReason = Lang.tr("Wendepunkt der Runde", "Round turning point");
        }
        // Selecting a fight jumps playback to its start in lane time, clamped to the replay.
        seek.accept(Math.max(0, Math.min(duration, fight.start() + offset)));
    }
}
