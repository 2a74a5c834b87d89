/*
 * Keeps a memory of played rounds that lasts across sessions, held in static fields: a capped list
 * of one-line round summaries, lesson lines, counts of death causes and killers, per-map played
 * and won counts, the total number of rounds and the number of early deaths. learn() folds each
 * evaluated round into these fields and saves them. It then renews the lessons, either through a
 * background HTTP generate request or from fixed statistical thresholds. The other entry points
 * call load() first, which reads the JSON file once per session, and save() rewrites the whole
 * state unless that file was found unreadable. forPrompt, briefingTip, lessons and rounds hand
 * this state to the coach, and status reports progress to the settings screen.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.JsonFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Das Jarvis-Gedächtnis. Hier hinein kommt alles, was über Spiele hinaus über den
 * Nutzer gelernt wird: Runden-Zusammenfassungen, Todesarten, Gegner und Karten mit
 * Siegquote, typische Fehler. Liegt in der gedaechtnis.json.
 *
 *  • Ist das Modell erreichbar, schreibt es die Lektionen nach jeder Runde fort.
 *  • Sonst werden die Lektionen nach jeder Runde aus der Statistik errechnet
 *    (siehe {@link #ruleLessons}).
 *  • Lektionen über Fragmente oder Bauzahlen werden beim Laden verworfen.
 */
final class JarvisMemory {
    /**
     * Never instantiated; the state lives in static fields shared by every caller and guarded by
     * the class monitor.
     */
    private JarvisMemory() {}

    /**
     * Cap on ROUNDS; when a 41st summary is added, learn removes the oldest entry at index 0.
     */
    private static final int MAX_ROUNDS = 40;
    /**
     * Cap on lessons from both sources, and also the limit quoted to the model in the prompt.
     */
    private static final int MAX_LESSONS = 8;

    /**
     * Oldest summary first; the rounds counter is not capped, so it can be larger than the size of
     * this list.
     */
    private static final List<String> ROUNDS = new ArrayList<>();
    /**
     * Always replaced as a whole by learn or reflect, never appended to one by one.
     */
    private static final List<String> LESSONS = new ArrayList<>();
    /** Todesart → Anzahl. */
    private static final Map<String, Integer> CAUSES = new LinkedHashMap<>();
    /** Karte → {gespielt, gewonnen}. */
    private static final Map<String, int[]> MAPS = new LinkedHashMap<>();
    /** Gegner → wie oft er dich getötet hat. */
    private static final Map<String, Integer> KILLERS = new HashMap<>();
    /**
     * Counts every learned round since the last forget, including rounds whose summaries were
     * dropped by the cap.
     */
    private static int rounds;
    /**
     * Counted per death, not per round, so one round with two early deaths adds 2.
     */
    private static int early; // Tode in den ersten 3 Min
    /**
     * Set once per session; forget() does not reset it, so the file is not read again afterwards.
     */
    private static boolean loaded;
    /** Set when the file exists but cannot be read; save() then leaves the file as it is. */
    private static boolean unreadable;

    /** Für die Anzeige in den Einstellungen: was Jarvis gerade tut. */
    static volatile String status = "";

    /**
     * Resolved on each call, so it follows whatever directory JarvisSetup.dir() returns at that
     * moment.
     */
    private static File file() {
        return new File(JarvisSetup.dir(), "gedaechtnis.json");
    }

    /** Wird nach jeder ausgewerteten Runde aufgerufen. */
    static synchronized void learn(AiCoach.RoundLog r, String report) {
        // With learning switched off, nothing is loaded, counted or saved.
        if (!Jarvis.LEARN.on()) return;
        // Loads before changing anything, so the stored totals grow instead of being overwritten
        // by this round alone.
        load();
        rounds++;

        StringBuilder sb = new StringBuilder();
        // Durations are truncated to whole minutes: 754 s gives "12 min". A null or empty map name
        // is shown as "?".
        sb.append(new SimpleDateFormat("dd.MM. HH:mm", Locale.ROOT).format(new Date(r.startMillis()))).append(" ")
                .append(r.map != null && !r.map.isEmpty() ? r.map : "?").append(": ")
                .append(r.won ? "WIN" : "LOSS").append(", ").append(r.durationSec / 60).append(" min, ")
                .append(r.kills).append(" kills, ").append(r.finals).append(" final kills, ")
                .append(r.beds).append(" beds broken, grade ").append(AiCoach.grade(r.score));

        List<String> causes = new ArrayList<>();
        // Each death is both described for the summary and counted into CAUSES, KILLERS and early;
        // sec 125 is written as "2:05".
        for (AiCoach.Death d : r.deaths) {
            causes.add(d.cause + (d.killer != null ? " by " + d.killer : "")
                    + " at " + d.sec / 60 + ":" + String.format(Locale.ROOT, "%02d", d.sec % 60)
                    + (d.finalDeath ? " (final)" : ""));
            CAUSES.merge(d.cause, 1, Integer::sum);
            if (d.killer != null) KILLERS.merge(d.killer, 1, Integer::sum);
            if (d.sec < 180) early++;
        }
        if (!causes.isEmpty()) sb.append("; deaths: ").append(String.join(", ", causes));
        // A negative firstArmorSec means no armour was bought in that round.
        if (r.firstArmorSec >= 0)
            sb.append("; first armor at ").append(r.firstArmorSec / 60).append(":")
                    .append(String.format(Locale.ROOT, "%02d", r.firstArmorSec % 60));
        else sb.append("; never bought armor");

        // At most three entries, taken from the report's mistakes section.
        List<String> mistakes = mistakes(report);
        if (!mistakes.isEmpty()) sb.append("; mistakes: ").append(String.join(" | ", mistakes));

        // Rounds without a map name count towards rounds but not towards any map.
        if (r.map != null && !r.map.isEmpty()) {
            int[] m = MAPS.get(r.map);
            // Index 0 holds rounds played and index 1 holds rounds won.
            if (m == null) MAPS.put(r.map, m = new int[2]);
            m[0]++;
            if (r.won) m[1]++;
        }

        String summary = sb.toString();
        ROUNDS.add(summary);
        while (ROUNDS.size() > MAX_ROUNDS) ROUNDS.remove(0);
        // Saved before the lessons are renewed, so the round is kept even if the model call later
        // fails.
        save();

        status = "\u00a7g" + rounds + Jarvis.tr(" Runden gelernt", " rounds learned");

        // With the model, lessons change only later and only if the reply yields lessons; without
        // it, rule lessons replace them at once.
        if (Jarvis.AI.on() && JarvisMind.online()) {
            // Das Modell schreibt die Lektionen im Hintergrund fort.
            Thread t = new Thread(() -> reflect(summary), "BwClient-JarvisLearn");
            t.setDaemon(true);
            t.start();
        } else {
            synchronized (JarvisMemory.class) {
                LESSONS.clear();
                LESSONS.addAll(ruleLessons());
                save();
            }
        }
    }

    /** Die "Fehler"-Liste aus dem Rundenbericht herauslesen. */
    private static List<String> mistakes(String report) {
        List<String> out = new ArrayList<>();
        boolean in = false;
        // Removes each '§' and the character after it, so colour codes do not break the exact
        // heading match.
        for (String l : report.replaceAll("\u00a7.", "").split("\n")) {
            String t = l.trim();
            // The section starts at a line that is exactly "Fehler" or "Mistakes"; a heading with
            // text after it is not recognised.
            if (t.equals("Fehler") || t.equals("Mistakes")) {
                in = true;
                continue;
            }
            if (!in) continue;
            // Ends at the first line after the heading that does not start with '-', so a blank
            // line ends the list.
            if (!t.startsWith("-")) break;
            // "- Bett nicht verteidigt" becomes "Bett nicht verteidigt".
            out.add(t.substring(1).trim());
            if (out.size() >= 3) break;
        }
        return out;
    }

    /** Lässt das Modell die Lektionen fortschreiben. Läuft im Hintergrund. */
    private static void reflect(String newest) {
        // Runs on a daemon thread; any failure (network, HTTP error, a reply that is not JSON, no
        // "response") only ends up in status and the log.
        try {
            status = "\u00a7e" + Jarvis.tr("lernt \u2026", "learning \u2026");
            StringBuilder p = new StringBuilder();
            p.append("You are the memory of J.A.R.V.I.S., an AI coach for a Hypixel Bed Wars player. ")
                    .append("Update the list of lessons about THIS player's habits, strengths and weaknesses. ")
                    .append("Write at most ").append(MAX_LESSONS).append(" short lines, each one concrete and actionable, ")
                    .append("in ").append(Jarvis.english() ? "English" : "German (use 'du')").append(". ")
                    .append("Only use facts from the data. No intro, no numbering, one lesson per line.\n\n");
            // Copies the state into the prompt while holding the lock, and sends the request only
            // after releasing it, so learn and the getters are not blocked during the network
            // call.
            synchronized (JarvisMemory.class) {
                p.append("Current lessons:\n").append(LESSONS.isEmpty() ? "(none yet)" : String.join("\n", LESSONS)).append("\n\n");
                p.append("Statistics: ").append(statsLine()).append("\n\nRecent rounds:\n");
                // At most the last eight summaries, e.g. entries 32 to 39 of 40.
                int from = Math.max(0, ROUNDS.size() - 8);
                for (int i = from; i < ROUNDS.size(); i++) p.append("- ").append(ROUNDS.get(i)).append('\n');
            }
            p.append("\nNewest round:\n").append(newest);

            JsonObject body = new JsonObject();
            body.addProperty("model", JarvisMind.model());
            // stream false asks for a single JSON object instead of a sequence of chunks.
            body.addProperty("stream", false);
            body.addProperty("prompt", p.toString());
            JsonObject opts = new JsonObject();
            opts.addProperty("temperature", 0.3);
            opts.addProperty("num_predict", 300);
            body.add("options", opts);

            HttpURLConnection c = (HttpURLConnection)
                    new URL(AiCoach.URL_SETTING.get().trim().replaceAll("/$", "") + "/api/generate").openConnection();
            c.setConnectTimeout(3000);
            // The connect timeout is 3 s, while generating a reply is allowed up to 120 s.
            c.setReadTimeout(120000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            String res = new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
            String text = new JsonParser().parse(res).getAsJsonObject().get("response").getAsString();

            List<String> lessons = new ArrayList<>();
            for (String l : text.split("\n")) {
                // Strips leading bullets, digits, dots, parentheses and whitespace, then bold
                // markers: "2) **Buy armour first**" becomes "Buy armour first".
                String t = l.replaceAll("^[\\s\\-*\u2022\\d.)]+", "").replace("**", "").trim();
                // Drops heading lines that end with a colon and intro lines in either language.
                if (t.endsWith(":") || t.toLowerCase(Locale.ROOT).startsWith("hier sind")
                        || t.toLowerCase(Locale.ROOT).startsWith("here are")) continue;
                // Lines of eight characters or fewer are dropped, and anything past MAX_LESSONS is
                // ignored.
                if (t.length() > 8 && lessons.size() < MAX_LESSONS) lessons.add(t);
            }
            // An empty result keeps the previous lessons instead of erasing them.
            if (!lessons.isEmpty()) {
                synchronized (JarvisMemory.class) {
                    LESSONS.clear();
                    LESSONS.addAll(lessons);
                    save();
                }
            }
            status = "\u00a7g" + rounds + Jarvis.tr(" Runden gelernt", " rounds learned")
                    + " \u00b7 " + LESSONS.size() + Jarvis.tr(" Lektionen", " lessons");
        } catch (Exception e) {
            status = "\u00a7h" + Jarvis.tr("Lernen fehlgeschlagen: ", "Learning failed: ") + e.getMessage();
            BwLog.LOG.warn("Jarvis-Gedächtnis: " + e);
        }
    }

    /**
     * Reads until read() returns 0 or -1, then closes the stream; the caller does not close it
     * again.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        in.close();
        return b.toByteArray();
    }

    private static String statsLine() {
        StringBuilder sb = new StringBuilder();
        sb.append(rounds).append(" rounds analysed");
        // Written in Map.toString form, such as "{void=3, sword=1}", in the order in which causes
        // were first seen.
        if (!CAUSES.isEmpty()) sb.append("; death causes: ").append(CAUSES);
        if (early > 0) sb.append("; deaths in first 3 minutes: ").append(early);
        List<String> maps = new ArrayList<>();
        for (Map.Entry<String, int[]> e : MAPS.entrySet())
            maps.add(e.getKey() + " " + e.getValue()[1] + "/" + e.getValue()[0] + " wins");
        if (!maps.isEmpty()) sb.append("; maps: ").append(String.join(", ", maps));
        String nem = nemesis();
        if (nem != null) sb.append("; killed most often by ").append(nem);
        return sb.toString();
    }

    private static String nemesis() {
        String best = null;
        // Starting at 1 with a strict comparison means that a killer needs at least two kills. On
        // a tie, whichever entry the HashMap yields first is kept.
        int n = 1;
        for (Map.Entry<String, Integer> e : KILLERS.entrySet())
            if (e.getValue() > n) {
                n = e.getValue();
                // Three kills give "Name (3x)".
                best = e.getKey() + " (" + n + "x)";
            }
        return best;
    }

    /**
     * Lektionen, die aus den Statistiken folgen. Ohne Modell ersetzen sie die
     * Lektionen nach jeder Runde.
     */
    private static List<String> ruleLessons() {
        List<String> out = new ArrayList<>();
        int deaths = 0;
        // Total deaths across all causes, used as the denominator below.
        for (int v : CAUSES.values()) deaths += v;
        for (Map.Entry<String, Integer> e : CAUSES.entrySet()) {
            // Needs at least four deaths and an integer share of at least 35 %: 3 of 8 gives 37
            // and qualifies, 2 of 6 gives 33 and does not.
            if (deaths >= 4 && e.getValue() * 100 / deaths >= 35)
                out.add(Jarvis.tr("Du stirbst oft durch " + e.getKey() + " (" + (e.getValue() * 100 / deaths)
                                + " % deiner Tode) – darauf achten.",
                        "You often die from " + e.getKey() + " (" + (e.getValue() * 100 / deaths) + "% of deaths) – watch out."));
        }
        // With 5 rounds and 3 early deaths, 6 >= 5 holds, so the early-death lesson is added.
        if (rounds >= 3 && early * 2 >= rounds)
            out.add(Jarvis.tr("Du stirbst oft in den ersten 3 Minuten – erst Rüstung kaufen, dann rushen.",
                    "You often die in the first 3 minutes – buy armour first, then rush."));
        String nem = nemesis();
        if (nem != null)
            out.add(Jarvis.tr("Am häufigsten getötet hat dich " + nem + ".", "Killed you most often: " + nem + "."));
        for (Map.Entry<String, int[]> e : MAPS.entrySet()) {
            int[] m = e.getValue();
            // At least three rounds on the map and at least 60 % won: 2/3 gives 66 and qualifies.
            // Otherwise, zero wins in three or more rounds gives the warning.
            if (m[0] >= 3 && m[1] * 100 / m[0] >= 60)
                out.add(Jarvis.tr("Auf " + e.getKey() + " gewinnst du oft (" + m[1] + "/" + m[0] + ").",
                        "You win a lot on " + e.getKey() + " (" + m[1] + "/" + m[0] + ")."));
            else if (m[0] >= 3 && m[1] == 0)
                out.add(Jarvis.tr("Auf " + e.getKey() + " hast du noch nie gewonnen – dort vorsichtiger spielen.",
                        "You've never won on " + e.getKey() + " – play safer there."));
        }
        // Order of priority: causes, early deaths, nemesis, maps; anything past eight is cut off.
        return out.subList(0, Math.min(MAX_LESSONS, out.size()));
    }

    /** Das Gedächtnis für den Coach-Prompt. */
    static synchronized String forPrompt() {
        load();
        // Adds nothing to the prompt until at least one round has been learned.
        if (rounds == 0) return "";
        StringBuilder sb = new StringBuilder("\n\nWhat you have learned about the user from past games (use it, mention it when relevant):\n");
        for (String l : LESSONS) sb.append("- ").append(l).append('\n');
        sb.append("Statistics: ").append(statsLine()).append('\n');
        // The last four summaries at most.
        int from = Math.max(0, ROUNDS.size() - 4);
        if (from < ROUNDS.size()) {
            sb.append("Last rounds:\n");
            for (int i = from; i < ROUNDS.size(); i++) sb.append("- ").append(ROUNDS.get(i)).append('\n');
        }
        return sb.toString();
    }

    /**
     * Von der Startkarte der aktuellen Runde aus: ein Tipp für genau diese Karte, falls
     * bekannt – sonst die rotierende Lektion. null wenn nichts gelernt ist.
     */
    static synchronized String briefingTip(String map) {
        load();
        if (LESSONS.isEmpty()) return null;
        if (map != null && !map.isEmpty())
            for (String l : LESSONS) if (l.toLowerCase(Locale.ROOT).contains(map.toLowerCase(Locale.ROOT))) return l;
        // The index advances every 600 000 ms (10 min), so with 3 lessons each one is shown for
        // ten minutes in turn.
        return LESSONS.get((int) ((System.currentTimeMillis() / 600_000) % LESSONS.size()));
    }

    /** Die gelernten Lektionen. */
    static synchronized List<String> lessons() {
        load();
        // A copy, so callers can neither change nor concurrently iterate the shared list.
        return new ArrayList<>(LESSONS);
    }

    /** Wie viele Runden gelernt sind. */
    static synchronized int rounds() {
        load();
        return rounds;
    }

    /** Alles vergessen. */
    static synchronized void forget() {
        ROUNDS.clear();
        LESSONS.clear();
        CAUSES.clear();
        MAPS.clear();
        KILLERS.clear();
        rounds = 0;
        early = 0;
        // Saving the empty state clears the file as well, even an unreadable one.
        unreadable = false;
        // Writes the empty collections and zero counters to the file.
        save();
        status = "\u00a77" + Jarvis.tr("Gedächtnis gelöscht", "Memory cleared");
    }

    private static synchronized void load() {
        // Runs at most once per session, no matter whether it succeeded.
        if (loaded) return;
        // Set before reading, so a broken file is tried only once per session. Whatever was read
        // up to an error stays in memory, but the broken file is never written over.
        loaded = true;
        try {
            // A missing file is not an error: the state stays empty and saving stays allowed.
            if (!file().isFile()) return;
            JsonObject o = new JsonParser().parse(JsonFiles.read(file())).getAsJsonObject();
            rounds = o.has("rounds") ? o.get("rounds").getAsInt() : 0;
            early = o.has("early") ? o.get("early").getAsInt() : 0;
            // Every one of the five collections must be present, since iterating a missing one
            // throws and the file is then treated as unreadable.
            for (JsonElement e : o.getAsJsonArray("summaries"))
                ROUNDS.add(e.getAsString().replaceAll("(\\d+)K/(\\d+)F/(\\d+)B", "$1 kills, $2 final kills, $3 beds broken"));
            for (JsonElement e : o.getAsJsonArray("lessons")) {
                String l = e.getAsString();
                // Lektionen über Fragmente oder Bauzahlen fliegen beim Laden raus.
                if (l.toLowerCase(Locale.ROOT).matches(".*(fragment|building count|build count).*")) continue;
                LESSONS.add(l);
            }
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("causes").entrySet())
                CAUSES.put(e.getKey(), e.getValue().getAsInt());
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("killers").entrySet())
                KILLERS.put(e.getKey(), e.getValue().getAsInt());
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("maps").entrySet()) {
                JsonArray a = e.getValue().getAsJsonArray();
                // Read as [played, won], matching the order in which save() writes it.
                MAPS.put(e.getKey(), new int[] { a.get(0).getAsInt(), a.get(1).getAsInt() });
            }
            status = "\u00a7g" + rounds + Jarvis.tr(" Runden gelernt", " rounds learned")
                    + " \u00b7 " + LESSONS.size() + Jarvis.tr(" Lektionen", " lessons");
        } catch (Exception e) {
            BwLog.LOG.warn("Jarvis-Gedächtnis nicht lesbar: " + e);
            // Blocks every later save in this session, so the file is not replaced by partial
            // state; only forget() lifts this.
            unreadable = true;
        }
    }

    private static synchronized void save() {
        // Nothing is written while the file is marked unreadable, not even after learn adds a
        // round.
        if (unreadable) return;
        JsonObject o = new JsonObject();
        o.addProperty("rounds", rounds);
        o.addProperty("early", early);
        JsonArray s = new JsonArray();
        for (String r : ROUNDS) s.add(new JsonPrimitive(r));
        o.add("summaries", s);
        JsonArray l = new JsonArray();
        for (String r : LESSONS) l.add(new JsonPrimitive(r));
        o.add("lessons", l);
        JsonObject c = new JsonObject();
        for (Map.Entry<String, Integer> e : CAUSES.entrySet()) c.addProperty(e.getKey(), e.getValue());
        o.add("causes", c);
        JsonObject k = new JsonObject();
        for (Map.Entry<String, Integer> e : KILLERS.entrySet()) k.addProperty(e.getKey(), e.getValue());
        o.add("killers", k);
        JsonObject m = new JsonObject();
        for (Map.Entry<String, int[]> e : MAPS.entrySet()) {
            JsonArray a = new JsonArray();
            a.add(new JsonPrimitive(e.getValue()[0]));
            a.add(new JsonPrimitive(e.getValue()[1]));
            m.add(e.getKey(), a);
        }
        o.add("maps", m);
        try {
            // Failures are only logged; the in-memory state is kept and written again on the next
            // save.
            JsonFiles.writeAtomic(file(), o.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Jarvis-Gedächtnis nicht gespeichert", e);
        }
    }
}
