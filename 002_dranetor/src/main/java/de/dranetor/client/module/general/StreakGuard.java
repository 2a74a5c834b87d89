package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.gui.SignalText;

import java.util.ArrayList;
import java.util.List;

/**
 * Serien-Warnung bei schlechter Form: nach mehreren verlorenen Runden in
 * Folge (ab der dritten, dann jede zweite) kommt ein Hinweis auf eine Pause.
 */
public final class StreakGuard {

    /**
     * 3 hours, that is 10,800,000 ms.
     */
    private static final long SESSION_GAP_MS = 3L * 60 * 60_000L;
    private static final int FIRST = 3;

    private StreakGuard() {}

    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    /** Niederlagen am Ende der Liste; eine Pause oder ein Sieg brechen die Serie, simulierte Runden zaehlen nicht. */
    static int lossStreak(List<JsonObject> rounds) {
        // Simulated rounds are removed first, so they neither count toward a streak nor break one.
        List<JsonObject> real = new ArrayList<>();
        for (JsonObject o : rounds)
            if (!(o.has("sim") && o.get("sim").getAsBoolean())) real.add(o);
        int n = 0;
        // The list is walked from its end, newest first. The gap check starts only after the first
        // counted loss.
        long next = Long.MAX_VALUE;
        for (int i = real.size() - 1; i >= 0; i--) {
            JsonObject o = real.get(i);
            long t = o.has("time") ? o.get("time").getAsLong() : 0L;
            // A gap is measured between neighbouring counted rounds. A missing time counts as 0,
            // which ends the streak there unless it is the newest round.
            if (n > 0 && next - t > SESSION_GAP_MS) break;
            if (o.has("won") && o.get("won").getAsBoolean()) break; // Sieg brach die Serie
            n++;
            next = t;
        }
        return n;
    }

    static void afterRound(AiCoach.RoundLog r) {
        // Short losses do not trigger a warning but still count in lossStreak.
        if (r.sim || r.won || r.durationSec < 120) return;
        int n = lossStreak(RoundTrend.all());
        // Warns at 3, 5, 7 and so on.
        if (n < FIRST || n % 2 == 0) return; // ab der dritten jede zweite Niederlage
        String german = "\u00a7h" + n + " Niederlagen in Folge. \u00a77Trink etwas, mach 5 Minuten Pause"
                + " oder \u00fcbe kurz im Trainingslager (/client training) \u2013 danach l\u00e4uft es meist besser.";
        String en = "\u00a7h" + n + " losses in a row. \u00a77Grab a drink, take 5 minutes off"
                + " or warm up in the training camp (/client training) \u2013 it usually goes better afterwards.";
        RoundReport.send("serie", "\u00a7e", SignalText.component(tr(german, en)));
    }
}
