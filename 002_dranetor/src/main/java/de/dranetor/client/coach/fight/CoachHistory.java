/*
 * Keeps two in-memory lists of fight reports: the newest analyses of the session, capped at MAX,
 * and the fights since the last round summary. A tick handler checks every 20th client tick
 * whether the world object changed. If a Bedwars game was seen in the previous world, it
 * summarizes that round. The summary either posts one clickable entry to the round report while
 * that is open, or writes German chat lines, and then empties the round list. History access and
 * the summary lock on the singleton, while the tick fields are touched only by the tick handler.
 */
package de.dranetor.client.coach.fight;

import de.dranetor.client.coach.config.ModConfig;
import de.dranetor.client.coach.util.Chat;
import de.dranetor.client.coach.util.CoachLang;
import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.gui.SignalText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Kampf-Historie der Sitzung: haelt die letzten {@value #MAX} Analysen im RAM
 * und fasst nebenbei jede Bedwars-Runde zu einem kurzen Rundenrueckblick
 * zusammen. Alle Zugriffe laufen synchronized auf der History selbst.
 */
public final class CoachHistory {
    private CoachHistory() {
    }

    /**
     * Single shared instance, so every synchronized method locks the same object.
     */
    private static final CoachHistory INSTANCE = new CoachHistory();

    public static CoachHistory get() {
        return INSTANCE;
    }

    /** Hoechstzahl gespeicherter Analysen; aeltere fallen heraus. */
    private static final int MAX = 60;

    /**
     * Stored oldest first; add trims from the front.
     */
    private final List<Report> reports = new ArrayList<Report>();
    /** Kaempfe seit der letzten Rundenauswertung. */
    private final List<Report> round = new ArrayList<Report>();

    /**
     * Compared by identity to spot a world switch, which marks the end of a round.
     */
    private World lastWorld;
    private boolean wasInGame;
    private int tick;

    /** Alle gespeicherten Analysen, juengste zuerst. */
    public synchronized List<Report> all() {
        // Reverses a copy, so callers get newest first while the stored order stays intact.
        List<Report> l = new ArrayList<Report>(reports);
        Collections.reverse(l);
        return l;
    }

    /** Zuletzt gespeicherte Analyse oder null. */
    public synchronized Report last() {
        return reports.isEmpty() ? null : reports.get(reports.size() - 1);
    }

    /**
     * Each report goes into both lists, but only reports is capped, so round keeps growing until a
     * summary clears it.
     */
    synchronized void add(Report r) {
        reports.add(r);
        round.add(r);
        // Removes index 0, the oldest: with MAX 60, the 61st add drops the first report.
        while (reports.size() > MAX) {
            reports.remove(0);
        }
    }

    /** Leert die Historie und die Kaempfe der laufenden Runde. */
    public synchronized void clear() {
        reports.clear();
        round.clear();
    }

    // ---- Rundenchronik ------------------------------------------------------

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Through short-circuiting, tick only counts END phases; the work runs on counts 20, 40,
        // 60 and so on.
        if (event.phase != TickEvent.Phase.END || ++tick % 20 != 0) {
            return;
        }
        try {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71441_e == null) {
                return;
            }
            // The summary runs only if Bedwars.inGame was true at some check in the previous
            // world; the flag then starts over for the new one.
            if (mc.field_71441_e != lastWorld) {
                lastWorld = mc.field_71441_e;
                if (wasInGame) {
                    summarizeRound();
                }
                wasInGame = false;
            }
            if (Bedwars.inGame(mc)) {
                wasInGame = true;
            }
        } catch (Throwable ignored) {
        }
    }

    /** Fasst die abgelaufene Runde zusammen: Bilanz, Durchschnittsnote, haeufigster Tipp. */
    private synchronized void summarizeRound() {
        // An empty round produces no output.
        if (round.isEmpty()) {
            return;
        }
        // With the coach or summaries switched off, no statistics are built, but round is still
        // cleared below.
        if (ModConfig.enabled && ModConfig.roundSummary) {
            int wins = 0;
            int losses = 0;
            int pts = 0;
            final int[] tipCount = new int[Tip.values().length];
            for (Report r : round) {
                if (r.fight.result == Fight.Result.WIN) {
                    wins++;
                } else if (r.fight.result == Fight.Result.LOSS) {
                    losses++;
                }
                pts += r.points;
                for (Tip t : r.tips) {
                    tipCount[t.ordinal()]++;
                }
            }
            // Integer average: 170 points over 2 fights gives 85 and grade 0, while 168 gives 84
            // and grade 1; the index selects from GRADES and GRADE_COL.
            final int avg = pts / round.size();
            final int grade = avg >= 85 ? 0 : avg >= 70 ? 1 : avg >= 55 ? 2 : avg >= 40 ? 3 : 4;
            // Strict greater-than keeps the lowest ordinal on ties; with no tips counted, top
            // stays -1 and the tip text is left out.
            int top = -1;
            for (int i = 0; i < tipCount.length; i++) {
                if (tipCount[i] > 0 && (top < 0 || tipCount[i] > tipCount[top])) {
                    top = i;
                }
            }
            // Fights neither won nor lost; only the chat path shows them.
            final int open = round.size() - wins - losses;
            // Als Sammel-Eintrag in den Rundenrueckblick, wenn zusammengefasst wird —
            // sonst eigene Chat-Zeilen.
            if (RoundReport.open()) {
                ChatComponentText c = SignalText.component("\u00a7f" + round.size() + " \u00a77"
                        + (Lang.english() ? "fights" : "K\u00e4mpfe") + " \u00a78(\u00a7g" + wins + "\u00a78/\u00a7h" + losses + "\u00a78) \u00a77\u00b7 "
                        + (Lang.english() ? "grade " : "Note ")
                        + Report.GRADE_COL[grade] + "\u00a7l" + Report.GRADES[grade]
                        + (top >= 0 ? " \u00a7r\u00a77\u00b7 \u00a7e" + Tip.values()[top].title : ""));
                c.func_150255_a(new ChatStyle().func_150241_a(
                        new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/coach")));
                // Replacing the component discards its style, so the /coach click action is set
                // again.
                c = SignalText.component(CoachLang.t(c.func_150261_e()));
                c.func_150255_a(new ChatStyle().func_150241_a(
                        new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/coach")));
                // Clearing and returning here keeps the chat lines below from also being sent.
                RoundReport.post("coach", c);
                round.clear();
                return;
            }
            Chat.send("\u00a76[Coach] \u00a7r\u00a7fRunde vorbei: \u00a77"
                    + round.size() + " K\u00e4mpfe \u00a78(\u00a7g" + wins + " \u00a77gewonnen, "
                    + "\u00a7h" + losses + " \u00a77verloren"
                    + (open > 0 ? ", \u00a77" + open + " offen" : "") + "\u00a78) \u00a77\u00b7 "
                    + "\u00d8 Note " + Report.GRADE_COL[grade] + "\u00a7l" + Report.GRADES[grade]);
            if (top >= 0) {
                Chat.send("\u00a77  Woran du arbeiten kannst: \u00a7e"
                        + Tip.values()[top].title
                        + " \u00a78(Coach-Fenster: Taste K oder /coach)");
            }
        }
        round.clear();
    }
}
