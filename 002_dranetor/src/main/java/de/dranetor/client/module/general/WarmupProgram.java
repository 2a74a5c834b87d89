/*
 * Summarises a finished warm-up as one line per station and posts a chat question with two
 * clickable answers, each of which runs the command that ends in respond(). The static openMinutes
 * links the two: finish() stores the run's length and respond() reads it to repeat the same
 * warm-up, then clears it so each question is answered once.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

/**
 * Abschluss des Aufwärm-Programms aus dem Fähigkeiten-Test: fasst den Lauf je Station zusammen und
 * fragt im Chat, wie es weitergeht – zu Hypixel oder noch eine Runde. Die Antwort kommt über
 * {@code /client warmup85 <antwort>}.
 */
public final class WarmupProgram {

    /** Stations a warm-up runs through; it stops after the fight. */
    private static final SkillAssessment.Station[] STATIONS = {
            SkillAssessment.Station.BRIDGE, SkillAssessment.Station.CLUTCH,
            SkillAssessment.Station.AIM, SkillAssessment.Station.FIGHT};

    /** Length of the finished warm-up whose question is still open; 0 = none. */
    private static int openMinutes;

    private WarmupProgram() {}

    /** Result lines of a finished warm-up, one per station; opens the follow-up question. */
    public static List<String> finish(int minutes, SkillAssessment.Result result) {
        List<String> lines = new ArrayList<>();
        // Lines follow STATIONS order, each the station label followed by result.detail for that
        // station.
        for (SkillAssessment.Station s : STATIONS) lines.add("§f" + s.label() + " §7" + result.detail(s));
        openMinutes = minutes;
        Career.warmUpDone();
        ask();
        return lines;
    }

    private static void ask() {
        Minecraft mc = Minecraft.func_71410_x();
        // With no player the question is not shown, but openMinutes stays set, so a typed answer
        // still works.
        if (mc.field_71439_g == null) return;
        ChatComponentText q = SignalText.component("§6[" + Lang.tr("Aufwärmen", "Warm-up") + "] §f"
                + Lang.tr("Wie geht's weiter? ", "What next? "));
        q.func_150257_a(option("§g[" + Lang.tr("Zu Hypixel", "To Hypixel") + "]", "hypixel"));
        q.func_150257_a(new ChatComponentText(" "));
        q.func_150257_a(option("§7[" + Lang.tr("Noch mal", "Again") + "]", "nochmal"));
        mc.field_71439_g.func_145747_a(q);
    }

    private static ChatComponentText option(String label, String answer) {
        ChatComponentText c = new ChatComponentText(label);
        // A click runs "/client warmup85 " plus the answer word, for example "/client warmup85
        // nochmal".
        c.func_150255_a(new ChatStyle().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client warmup85 " + answer)));
        return c;
    }

    private static void say(String msg) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component("§6[" + Lang.tr("Aufwärmen", "Warm-up") + "] §f" + msg));
    }

    /** Answer to the open question: go to Hypixel, or the same warm-up again. Each question takes one answer. */
    public static void respond(String answer) {
        int minutes = openMinutes;
        // 0 means no open question, including after an answer was already taken.
        if (minutes == 0) {
            say(Lang.tr("Gerade ist keine Frage offen.", "No question is open right now."));
            return;
        }
        // Lower-casing with Locale.ROOT lets "AGAIN" or "Go" match whatever the default locale is.
        switch (answer.toLowerCase(Locale.ROOT)) {
            case "hypixel": case "los": case "go":
                // Cleared before acting, so a second click on the same question only gets the
                // no-question reply.
                openMinutes = 0;
                WarmUp.connectHypixel();
                break;
            case "nochmal": case "again":
                openMinutes = 0;
                // The stored length starts a warm-up of the same minutes again.
                SkillAssessment.startWarmup(null, minutes);
                break;
            default:
                // An unknown word leaves the question open for another try.
                say(Lang.tr("Antworte mit hypixel oder nochmal.", "Answer with hypixel or again."));
        }
    }
}
