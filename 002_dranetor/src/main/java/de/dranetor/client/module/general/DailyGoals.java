/*
 * Counts today's wins, final kills and broken beds from the round history, compares them with
 * three slider goals and shows the progress as HUD lines. A client-tick handler runs on every 40th
 * player tick and compares the current goal state with the snapshot kept in done and day. It
 * announces each goal that has newly become reached, with a sound, and also triggers a separate
 * achievement when every set goal is met. The first check of a run or of a new day only records
 * the snapshot.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Tagesziele: eine kleine Checkliste für heute – x Siege, y Finals, z gebrochene Betten. Die
 *  Zahlen kommen aus der Runden-Historie (NewHelp). Ziele lassen sich auf 0 setzen (gibt es dann
 *  gar nicht). */
public final class DailyGoals extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    static final SliderSetting WINS = new SliderSetting("wins", "Ziel: Siege", 0, 20, 1, 3);
    static final SliderSetting FINALS = new SliderSetting("finals", "Ziel: Final Kills", 0, 60, 1, 10);
    static final SliderSetting BEDS = new SliderSetting("beds", "Ziel: Betten", 0, 20, 1, 3);
    static final BoolSetting HIDE_DONE = new BoolSetting("hideDone", "Ausblenden, wenn alles geschafft", false);

    /** Merker, welche Ziele beim letzten Prüfen schon erreicht waren */
    private boolean[] done;
    /**
     * Day string the done snapshot belongs to; when today's day differs, the snapshot is replaced
     * instead of compared.
     */
    private String day = "";

    public DailyGoals() {
        super("dailygoals", "Tagesziele",
                "Tagesziele für Siege, Finals und Betten mit Fortschritt im HUD", Category.FORTSCHRITT);
    }

    @Override public String icon() { return "checklist"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(WINS.desc("0 = kein Ziel")); add(FINALS.desc("0 = kein Ziel")); add(BEDS.desc("0 = kein Ziel"));
        add(HIDE_DONE);
        // Live content comes from lines(); the fixed sample lines serve only as a preview.
        addHud(new TextHud("dailygoals", "Tagesziele", 0.03f, 0.55f,
                DailyGoals::lines, () -> Arrays.asList("\u00a76\u00a7lTagesziele", "\u00a77Siege \u00a7f1/3 \u00a7e\u25b0\u25b0\u25b1\u25b1\u25b1\u25b1",
                        "\u00a77Finals \u00a7f10/10 \u00a7g\u25b0\u25b0\u25b0\u25b0\u25b0\u25b0 \u2714", "\u00a77Betten \u00a7f2/3 \u00a7e\u25b0\u25b0\u25b0\u25b0\u25b1\u25b1"),
                ON::on, () -> -1, () -> true, () -> true));
        // Without this registration onTick is never called.
        SafeEvents.register(this);
    }

    /** heute {wins, finals, beds} aus der Historie */
    static int[] today() {
        String d = NewHelp.today();
        int[] t = new int[3];
        for (JsonObject o : NewHelp.history()) {
            // History entries without a "t" timestamp, or from another day, are skipped. Index
            // order (wins, finals, beds) must match goals().
            if (!o.has("t") || !d.equals(NewHelp.day(o.get("t").getAsLong()))) continue;
            t[0] += NewHelp.won(o) ? 1 : 0;
            t[1] += NewHelp.i(o, "f"); t[2] += NewHelp.i(o, "b");
        }
        return t;
    }

    private static int[] goals() {
        // The cast truncates slider values; a goal of 0 means the goal is not set.
        return new int[]{(int) WINS.value(), (int) FINALS.value(), (int) BEDS.value()};
    }

    private static List<String> lines() {
        int[] t = today(), g = goals();
        String[] names = {OriginalExtras.tr("Siege", "Wins"), "Finals", OriginalExtras.tr("Betten", "Beds")};
        List<String> out = new ArrayList<>();
        boolean all = true;
        for (int i = 0; i < 3; i++) {
            // Unset goals produce no line and cannot make all false.
            if (g[i] <= 0) continue;
            boolean ok = t[i] >= g[i];
            all &= ok;
            // The shown count is capped while the bar gets the raw count: 5 wins with goal 3 shows
            // "3/3".
            out.add("\u00a77" + names[i] + " \u00a7f" + Math.min(t[i], g[i]) + "/" + g[i] + " "
                    + NewHelp.bar(t[i], g[i], 6) + (ok ? " \u00a7g\u2714" : ""));
        }
        // An empty list hides the HUD. That happens when no goal is set, or when all are done and
        // HIDE_DONE is on.
        if (out.isEmpty() || (all && HIDE_DONE.on())) return new ArrayList<>();
        out.add(0, all ? "\u00a7g\u00a7l" + OriginalExtras.tr("Tagesziele geschafft!", "Daily goals done!")
                : "\u00a76\u00a7l" + OriginalExtras.tr("Tagesziele", "Daily goals"));
        return out;
    }

    /** Meldet das Erreichen eines Ziels im Chat; der komplette Tag aller gesetzten Ziele ist ein
     *  eigener Erfolg. Geprüft nur alle 40 Ticks. */
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END || !ON.on() || mc.field_71439_g == null
                || mc.field_71439_g.field_70173_aa % 40 != 0) return;
        int[] t = today(), g = goals();
        boolean[] now = new boolean[3];
        for (int i = 0; i < 3; i++) now[i] = g[i] > 0 && t[i] >= g[i];
        String d = NewHelp.today();
        // The baseline is taken without announcing, so goals already met at start or at day change
        // are not reported again.
        if (done == null || !d.equals(day)) { done = now; day = d; return; }
        String[] names = {OriginalExtras.tr("Siege", "wins"), OriginalExtras.tr("Final Kills", "final kills"),
                OriginalExtras.tr("Betten", "beds")};
        boolean allNow = true, allBefore = true;
        // Unset goals count as met in both states. With goals 3/0/3, wins and beds reaching 3
        // makes allNow true.
        for (int i = 0; i < 3; i++) { allNow &= now[i] || g[i] <= 0; allBefore &= done[i] || g[i] <= 0; }
        // kompletter Tag gerade erreicht
        if (allNow && !allBefore) Erfolge.dailyGoalsDone();
        for (int i = 0; i < 3; i++) {
            if (now[i] && !done[i]) {
                OriginalExtras.chat("\u00a78\u00bb \u00a76\u00a7l\u2605 "
                        + OriginalExtras.tr("Tagesziel geschafft: ", "Daily goal reached: ") + "\u00a7f" + g[i]
                        + " " + names[i] + "!");
                NewHelp.sound("random.levelup", 1.2f);
            }
        }
        // Stores the state so each goal is announced only when it flips from unmet to met.
        done = now;
    }
}
