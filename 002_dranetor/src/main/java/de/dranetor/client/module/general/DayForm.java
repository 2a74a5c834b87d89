/*
 * Groups the non-simulated rounds from RoundTrend.all() into four six-hour slots by the local
 * clock hour of each round's "time". It then prints every slot's win rate to the player's chat and
 * names the best slot among those with at least MIN rounds. Each text is picked in German or
 * English through tr, based on Lang.english().
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.util.Calendar;

import net.minecraft.client.Minecraft;

/**
 * „Tages-Form" — wertet echte Runden aus dem Verlauf nach Uhrzeit aus und nennt die beste Tageszeit.
 */
public final class DayForm {

    /**
     * A slot needs at least this many rounds to be named as the best time.
     */
    private static final int MIN = 5;

    private DayForm() {
    }

    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    private static int slot(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Integer division maps hours 0–5 to slot 0, 13 to slot 2 and 23 to slot 3, matching the
        // order of names in show().
        return c.get(Calendar.HOUR_OF_DAY) / 6;
    }

    public static void show() {
        String[] names = { tr("Nachts (0–6 Uhr)", "Night (0–6)"),
                tr("Morgens (6–12 Uhr)", "Morning (6–12)"),
                tr("Nachmittags (12–18 Uhr)", "Afternoon (12–18)"),
                tr("Abends (18–24 Uhr)", "Evening (18–24)") };
        int[] rounds = new int[4];
        int[] wins = new int[4];
        for (JsonObject o : RoundTrend.all()) { // nur echte Runden — Sim darf keine Statistik formen
            if (o.has("sim") && o.get("sim").getAsBoolean()) {
                continue;
            }
            // Entries lacking either "time" or "won" are not counted.
            if (o.has("time") && o.has("won")) {
                int s = slot(o.get("time").getAsLong());
                rounds[s]++;
                if (o.get("won").getAsBoolean()) {
                    wins[s]++;
                }
            }
        }
        Minecraft mc = Minecraft.func_71410_x();
        // The counting above runs first, but nothing is printed without a player.
        if (mc.field_71439_g == null) {
            return;
        }
        int best = -1;
        boolean any = false;
        for (int i = 0; i < 4; i++) {
            if (rounds[i] == 0) {
                continue;
            }
            any = true;
            // Rounded percentage: 2 wins in 3 rounds gives 67.
            int pct = Math.round(100f * wins[i] / rounds[i]);
            boolean enough = rounds[i] >= MIN;
            // The strict comparison keeps the earlier slot when two slots tie.
            if (enough && (best < 0 || pct > Math.round(100f * wins[best] / rounds[best]))) {
                best = i;
            }
            mc.field_71439_g.func_145747_a(SignalText.component("§8» §e" + names[i] + " §8– §f" + pct + " % "
                    + tr("Siege", "wins") + " §7(" + rounds[i] + (enough ? "" : tr(" Runden, noch zu wenig", " rounds, too few yet"))
                    + (enough ? tr(" Runden", " rounds") : "") + ")"));
        }
        // If slots have rounds but none reaches MIN, no best-time line is printed.
        if (!any) {
            mc.field_71439_g.func_145747_a(SignalText.component("§h[Ascend] "
                    + tr("Noch keine echten Runden im Verlauf.", "No real rounds in your history yet.")));
        } else if (best >= 0) {
            mc.field_71439_g.func_145747_a(SignalText.component("§g" + tr("Deine beste Zeit: ", "Your best time: ") + names[best]));
        }
    }
}
