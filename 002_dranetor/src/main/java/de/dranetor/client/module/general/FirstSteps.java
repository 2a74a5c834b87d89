/*
 * Derives the first-steps progress from which drills TrainingHub reports as played. Nothing is
 * cached, so count, next and complete re-check all five drills on each call. startNext launches
 * the first unplayed drill in STEPS order. onResult grants a 150 XP bonus once all are done,
 * guarded by a persisted flag.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import net.minecraft.client.Minecraft;

/** Erste Schritte der Karriere: fünf Pflicht-Übungen. */
public final class FirstSteps {
    // Pflicht-Übungen in Reihenfolge: Fortschritts-Key → Spiel-Key → Titel [de/en].
    private static final String[][] STEPS = {
        {"straight", "straight", "Gerade Bridge", "Straight bridge"},
        {"tower", "tower", "Turm bauen", "Build a tower"},
        {"kampf", "kampf", "Kampf-Training", "Combat drill"},
        {"ziele", "ziele", "Ziel-Trainer", "Target trainer"},
        {"wechsel", "wechsel", "Schnellwechsel", "Quick switch"}
    };

    private FirstSteps() {
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private static boolean done(int i) {
        String key = STEPS[i][0];
        // Der Kampf-Schritt gilt auch durch die Varianten kampfl/kampfs als erledigt.
        return key.equals("kampf")
            ? TrainingHub.played("kampfl") || TrainingHub.played("kampf") || TrainingHub.played("kampfs")
            : TrainingHub.played(key);
    }

    public static int total() {
        return STEPS.length;
    }

    public static int count() {
        int n = 0;
        // Order does not matter: playing the fourth drill before the first still raises the count
        // by one.
        for (int i = 0; i < STEPS.length; i++) n += done(i) ? 1 : 0;
        return n;
    }

    public static boolean complete() {
        return count() >= STEPS.length;
    }

    /** Index der nächsten offenen Übung, -1 wenn alles erledigt ist. */
    public static int next() {
        for (int i = 0; i < STEPS.length; i++) if (!done(i)) return i;
        return -1;
    }

    /**
     * i must be a valid index; the -1 from next has to be checked first, since STEPS[-1] throws.
     */
    public static String title(int i) {
        return Lang.english() ? STEPS[i][3] : STEPS[i][2];
    }

    /** Startet die nächste offene Übung. */
    public static void startNext() {
        int i = next();
        if (i < 0) return;
        // Kampf-Schritt startet in Stufe 0.
        if (STEPS[i][1].equals("kampf")) {
            TrainingHub.setCombatLevel(0);
        }
        // Starts the drill by its game key, the second column, not the progress key.
        TrainingHub.start(STEPS[i][1]);
    }

    /** Bei erstmaligem Komplett-Abschluss +150 XP. */
    static void onResult() {
        // Returns early until all five drills count as done.
        if (!complete()) return;
        JsonObject flags = Career.obj("flags");
        if (flags.has("firststeps")) return;
        // The flag is set and persisted before the XP is granted, so any later call returns at the
        // check above.
        flags.addProperty("firststeps", 1);
        Career.persist();
        Career.xp(150, tr("Erste Schritte geschafft", "First steps done"));
        Minecraft mc = Minecraft.func_71410_x();
        // The chat line needs a player, but the flag and the XP are recorded even without one.
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(SignalText.component(
                "§8» §g[" + tr("Training", "Training") + "] §r"
                    + tr("Alle fünf ersten Schritte geschafft – das Fundament steht! Im Trainingslager warten die nächsten Übungen und dein Trainingsplan.",
                    "All five first steps done – the foundation is laid! The next drills and your training plan wait in the training camp.")));
        }
    }
}
