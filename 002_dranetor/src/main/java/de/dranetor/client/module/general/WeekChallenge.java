package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Wochenwertung aus den Medaillen der Übungen: die aktuelle ISO-Woche summiert die beste
 * Medaille je Übung, die Stufen (10/20/30 Punkte → XP) gibt es einmal pro Woche.
 * Die Freunde-Rangliste erscheint nur mit Freunde-Server und geteilten Werten
 * (FriendsOnline.SHARE_STATS); ohne Teilen bleibt die Wochenwertung lokal.
 */
public final class WeekChallenge {
    /**
     * STEPS and STEP_XP are read by the same index, so threshold STEPS[i] pays STEP_XP[i]. The
     * stored "steps" counts how many thresholds this week has already paid out.
     */
    private static final int[] STEPS = {10, 20, 30}, STEP_XP = {40, 60, 100};

    private WeekChallenge() {
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /**
     * Uses the ISO week-based year, not the calendar year, so days at the turn of the year share
     * one id with their ISO week. The week number is not padded.
     */
    static String weekId() {
        LocalDate d = LocalDate.now();
        return d.get(IsoFields.WEEK_BASED_YEAR) + "-" + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    /** Server-Key der laufenden Woche. */
    static String serverKey() {
        // The key holds only the ISO week number and no year, so the same key comes back every
        // year.
        return "wochepkt" + LocalDate.now().get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    private static File file() {return ClientConfig.dataFile("wochenwertung.json");}

    /** Set by load() when the file exists but could not be read; save() then leaves it as it is. */
    private static boolean unreadable;

    /**
     * Returns the stored object only when its "week" matches the current weekId. A missing file, a
     * parse failure, a non-string week or an older week all give a fresh, empty object. That
     * object reaches disk only through save, and never over a file that failed to parse.
     */
    private static synchronized JsonObject load() {
        unreadable = false;
        try {
            File f = file();
            if (f.isFile()) {
                JsonElement e = new JsonParser().parse(JsonFiles.read(f));
                if (e.isJsonObject() && e.getAsJsonObject().has("week")
                        && e.getAsJsonObject().get("week").getAsString().equals(weekId()))
                    return e.getAsJsonObject(); // gleiche Woche: weiterführen
            }
        } catch (Exception e) {
            unreadable = true;
            BwLog.LOG.warn("Wochenwertung nicht lesbar: " + e);
        }
        JsonObject o = new JsonObject(); // neue Woche startet leer (auch der Punktespeicher)
        o.addProperty("week", weekId());
        o.add("medals", new JsonObject());
        o.addProperty("steps", 0);
        return o;
    }

    private static synchronized void save(JsonObject o) {
        if (unreadable) return;
        try {
            JsonFiles.writeAtomic(file(), o.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Wochenwertung nicht gespeichert: " + e);
        }
    }

    /**
     * Sum of the best medal value kept per drill. Every entry in "medals" must be an integer.
     */
    private static int points(JsonObject o) {
        int sum = 0;
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("medals").entrySet())
            sum += e.getValue().getAsInt();
        return sum;
    }

    /** Nach jedem fertigen Ergebnis: beste Medaille je Übung pflegen, ggf. Stufen einlösen. */
    static synchronized void onResult(String key, int medal) {
        if (medal <= 0) return;
        // Example: "sprint3" and "sprint12" both count as "sprint".
        String base = key.replaceAll("[0-9]+$", ""); // Varianten mit Ziffern-Endung zählen als eine Übung
        JsonObject o = load();
        JsonObject m = o.getAsJsonObject("medals");
        if (m.has(base) && m.get(base).getAsInt() >= medal) return; // nicht besser als die Woche: egal
        m.addProperty(base, medal);
        int pts = points(o), steps = o.get("steps").getAsInt();
        // One result can cross several thresholds at once. With steps 0 and pts rising from 8 to
        // 21, both 10 and 20 are paid and steps becomes 2. The length check stops at the last
        // threshold.
        while (steps < STEPS.length && pts >= STEPS[steps]) {
            Career.xp(STEP_XP[steps], tr("Wochenwertung ", "Weekly score ") + STEPS[steps]);
            String msg = "§6★ §f" + tr("Wochenwertung: " + STEPS[steps] + " Punkte! +" + STEP_XP[steps] + " XP",
                    "Weekly score: " + STEPS[steps] + " points! +" + STEP_XP[steps] + " XP");
            Minecraft mc = Minecraft.func_71410_x();
            // The message goes into a lambda that skips it if field_71439_g is null when it runs.
            mc.func_152344_a(() -> {
                if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component(msg));
            });
            steps++;
        }
        // Steps are stored together with the medal, so a threshold is paid only once per week.
        o.addProperty("steps", steps);
        save(o);
        // Runs after save, with the new total.
        DrillBoard.submit(serverKey(), pts, false);
    }

    private static void chat(String s) {
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_152344_a(() -> {
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component(s));
        });
    }

    /** Punktestand + Freunde-Rangliste im Chat. */
    public static void show() {
        JsonObject o = load();
        // next stays 0 once every threshold is reached, and 0 selects the "all steps done" text.
        int pts = points(o), next = 0;
        for (int s : STEPS)
            if (pts < s) {next = s;break;}
        chat("§8» §d" + tr("Medaillen-Wochenwertung", "Weekly medal score") + " §7(" + weekId() + ")");
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("medals").entrySet()) {
            int m = e.getValue().getAsInt();
            parts.add(TrainingCamp.medalColor(m) + Career.drillName(e.getKey()));
        }
        chat("§f" + pts + " " + tr("Punkte", "points") + (next > 0 ? " §8· §7" + tr("nächste Stufe bei ", "next step at ") + next
                : " §8· §g" + tr("alle Stufen geschafft", "all steps done")) + (parts.isEmpty() ? "" : " §8· " + String.join("§8, ", parts)));
        if (pts == 0) chat("§7" + tr("Hol dir in den Übungen Medaillen – pro Übung zählt die beste der Woche.",
                "Earn medals in the drills – the best one per drill counts each week."));
        // Freunde-Rangliste: nur mit Freigabe UND konfiguriertem Freunde-Server.
        String server = FriendsOnline.serverAddress(), token = FriendsOnline.TOKEN.get();
        // Without sharing enabled, a server address and a token, only the local score is shown.
        if (!FriendsOnline.SHARE_STATS.on() || server == null || server.isEmpty() || token.isEmpty()) {
            chat("§8" + tr("Mit Freunde-Server und „Meine Werte teilen“ siehst du hier auch deine Freunde.",
                    "With a friends server and “share my stats” your friends show up here too."));
            return;
        }
        // Resubmits the current total before the ranking is requested. A total of zero is not
        // sent.
        if (pts > 0) DrillBoard.submit(serverKey(), pts, false);
        String uuid = FriendsOnline.myUuid(Minecraft.func_71410_x());
        // The request runs on a daemon thread, so it never holds up the caller or keeps the JVM
        // alive.
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(600);
                JsonObject body = new JsonObject();
                body.addProperty("uuid", uuid);
                body.addProperty("token", token);
                JsonObject r = FriendsOnline.post(server, "/api/drills", body);
                boolean found = false;
                if (r.has("drills")) for (JsonElement d : r.getAsJsonArray("drills")) {
                    JsonObject dr = d.getAsJsonObject();
                    // Only the entry for this week's server key is shown. A row's rank is its
                    // position in "rows".
                    if (!dr.get("key").getAsString().equals(serverKey())) continue;
                    StringBuilder sb = new StringBuilder("§e" + tr("Freunde ", "Friends ") + "§8» ");
                    int rank = 0;
                    for (JsonElement row : dr.getAsJsonArray("rows")) {
                        JsonObject x = row.getAsJsonObject();
                        rank++;
                        boolean me = x.get("me").getAsBoolean();
                        sb.append(rank > 1 ? " §8· " : "").append(me ? "§g" : "§7").append(rank).append(". ")
                                .append(me ? tr("Du", "You") : x.get("name").getAsString()).append(" §f")
                                .append(Math.round(x.get("value").getAsDouble()));
                    }
                    chat(" " + sb);
                    found = true;
                }
                if (!found)
                    chat("§7" + tr("Noch keine Freunde mit Punkten diese Woche.", "No friends with points this week yet."));
            } catch (Exception e) {
                // Any failure, whether network or a missing field, ends up here and shows the
                // exception message in chat.
                chat("§h[Ascend] " + tr("Rangliste nicht geladen: ", "Ranking not loaded: ") + e.getMessage());
            }
        }, "Ascend-Wochenwertung");
        t.setDaemon(true);
        t.start();
    }
}
