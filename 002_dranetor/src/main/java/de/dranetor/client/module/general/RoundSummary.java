/*
 * Tracks the player's kills, finals, beds and deaths for the current round and presents them in
 * two ways: a live text HUD fed by lines(), and a chat summary built by print() at round end. The
 * hidden ON setting is bound as the module's enabled state, and CHAT, HUD and DEATHS decide which
 * parts appear. lines(), current() and print() all read the shared
 * BedwarsModules.RoundStats.INSTANCE, and lines() and current() yield nothing while no round is
 * running. print() is the round-end step: it marks the summary done and records history before any
 * chat output is considered.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Runden-Bilanz: zeigt Kills, Finals, Betten und (optional) Tode der laufenden Runde im HUD
 * und meldet die Bilanz am Rundenende im Chat.
 */
public final class RoundSummary extends Module {
    /**
     * Hidden from the settings list and wired to the module toggle in init(); the HUD visibility
     * supplier and print() both check it, so turning the module off hides the HUD and silences
     * chat.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting CHAT = new BoolSetting("chat", "Zusammenfassung im Chat", true);
    static final BoolSetting HUD = new BoolSetting("hud", "Zähler im HUD", true);
    static final BoolSetting DEATHS = new BoolSetting("deaths", "Tode zeigen", true);

    public RoundSummary() {
        super("roundsummary", "Runden-Bilanz", "Deine Kills, Finals und Betten der Runde", Category.STATS);
    }

    @Override
    public String icon() {
        return "stats";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(CHAT.desc("Bilanz am Rundenende im Chat (nur für dich)"));
        add(HUD.desc("Laufender Zähler während der Runde", "(Position im HUD-Editor)"));
        add(DEATHS.desc("Auch die eigenen Tode mitzählen"));
        // The HUD shows only when ON and HUD are both on; the editor preview uses fixed sample
        // counts (5 kills, 2 finals, 1 bed, 3 deaths) so there are lines to lay out while no round
        // runs.
        addHud(new TextHud("roundsummary", "Runden-Bilanz", 0.96f, 0.45f,
                RoundSummary::lines, () -> text(5, 2, 1, 3),
                () -> ON.on() && HUD.on(), () -> -1, () -> true, () -> true));
        // Rundenzähler anlegen
        BedwarsModules.RoundStats.get();
    }

    /** HUD-Vorschau (Editor) bzw. Live-Zeilen. */
    private static List<String> text(int k, int f, int b, int d) {
        // The list is mutable so the deaths line can be appended; the final part is added only
        // when f > 0, e.g. k=5, f=2 gives "Kills 5 (2 final)" and f=0 gives just "Kills 5", and
        // the bed line gets trailing spaces while Geheim.crownVisible() is true.
        List<String> out = new ArrayList<>(Arrays.asList(
                "\u00a77Kills \u00a7r" + k + (f > 0 ? " \u00a78(\u00a7c" + f + " final\u00a78)" : ""),
                "\u00a77Betten \u00a7r" + b + (Geheim.crownVisible() ? "      " : "")));
        // DEATHS is read on every call, so both preview and live HUD drop the third line as soon
        // as the setting is turned off.
        if (DEATHS.on()) out.add("\u00a77Tode \u00a7r" + d);
        return out;
    }

    /** Live-HUD-Zeilen: nur während der Runde. */
    private static List<String> lines() {
        BedwarsModules.RoundStats s = BedwarsModules.RoundStats.INSTANCE;
        // An empty list rather than null between rounds, so the HUD simply draws nothing.
        if (!s.running()) return Collections.emptyList();
        return text(s.kills, s.finals, s.beds, s.deaths);
    }

    /** Live-Werte {k, f, b, d}, solange die Runde läuft, sonst null. */
    public static int[] current() {
        BedwarsModules.RoundStats s = BedwarsModules.RoundStats.INSTANCE;
        // Order is kills, finals, beds, deaths in a new array each call; callers must handle null
        // when no round is running.
        return s.running() ? new int[]{s.kills, s.finals, s.beds, s.deaths} : null;
    }

    /** Rundenende: Bilanz in den Verlauf schreiben und an den Rundenbericht melden. */
    static void print() {
        BedwarsModules.RoundStats s = BedwarsModules.RoundStats.INSTANCE;
        // Set before any early return, so the round counts as summarised even when chat output is
        // suppressed.
        s.summaryDone = true;
        // A negative start means no round start was recorded; no report is opened then, but the
        // history entry below is still written.
        if (s.start >= 0) RoundReport.begin(); // Rundenbericht nur bei echter Runde
        RoundHistory.record(s.kills, s.finals, s.beds, s.deaths, s.start);
        Minecraft mc = Minecraft.func_71410_x();
        // Chat output needs ON and CHAT, a non-null field_71439_g and a recorded start; otherwise
        // the method ends after recording history.
        if (!ON.on() || !CHAT.on() || mc.field_71439_g == null || s.start < 0) return;
        // Whole seconds since start, e.g. 754,321 ms gives 754 s, shown as 12:34 by the %d:%02d
        // format below.
        int sec = (int) ((System.currentTimeMillis() - s.start) / 1000);
        // With zero deaths the ratio is just the kill count, avoiding a division by zero;
        // otherwise one decimal in the default locale, e.g. 7 kills and 2 deaths give 3.5.
        String kd = s.deaths == 0 ? String.valueOf(s.kills)
                : String.format("%.1f", s.kills / (double) s.deaths);
        // Singular words are used only when a count is exactly 1; the deaths segment, including
        // the K/D value, is added only while DEATHS is on.
        RoundReport.send("runde", "\u00a78» \u00a7f" + (Lang.english() ? "Your game" : "Deine Runde")
                        + " \u00a78· ",
                SignalText.component("\u00a77"
                        + String.format("%d:%02d", sec / 60, sec % 60)
                        + "  \u00a7f" + s.kills + " \u00a77Kills  \u00a7c" + s.finals + " \u00a77Finals  \u00a7e"
                        + s.beds + " \u00a77" + (Lang.english() ? (s.beds == 1 ? "bed" : "beds") : (s.beds == 1 ? "Bett" : "Betten"))
                        + (DEATHS.on() ? "  \u00a7f" + s.deaths + " \u00a77"
                                + (Lang.english() ? (s.deaths == 1 ? "death" : "deaths") : (s.deaths == 1 ? "Tod" : "Tode"))
                                + "  \u00a78(K/D " + kd + ")" : "")));
        // Rundenleistung (Leistungs-Messer)
        String perf = PerfWatch.roundLine();
        // A null line from PerfWatch means no performance entry; otherwise it is sent as a
        // separate report entry after the round line.
        if (perf != null)
            RoundReport.send("leistung", "\u00a78» \u00a7g" + (Lang.english() ? "Performance" : "Leistung")
                            + " \u00a78· ",
                    SignalText.component(perf));
    }
}
