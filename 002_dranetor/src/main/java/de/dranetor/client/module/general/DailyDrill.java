package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

/** Tagesübung: ein Tages-Code für alle Spieler. Jeder hat einen Versuch auf dieselbe Strecke;
 *  die Rangliste des Tages kommt vom Server ({@code /api/training/duel/<code>}). */
public final class DailyDrill {

    /** Reihenfolge der Strecken (LETTERS-Index). Tage werden modulo durchlaufen. */
    static final String[] LETTERS = {"S", "P", "D", "T", "F", "B", "E", "K", "R", "A"};
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    private DailyDrill() {}

    /** Deutscher Originaltext, außer im englischen Oberflächen-Modus. */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    private static void say(String m) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component(
                "\u00a78\u00bb \u00a7b[" + tr("Tages\u00fcbung", "Daily drill") + "] \u00a7r" + m));
    }

    /** Tag seit 1970 nach Berliner Zeit – so wechselt der Code weltweit im selben Moment. */
    static long epochDay() { return LocalDate.now(BERLIN).toEpochDay(); }

    static String day(long epochDay) { return LocalDate.ofEpochDay(epochDay).toString(); }

    /** Code für einen Tag: Strecken-Buchstabe plus fünf aus dem Tag abgeleitete Buchstaben. */
    static String code(long epochDay) {
        // floorMod keeps the index in 0..9 even for negative days. Day 20000, for example, gives
        // index 0 and starts the code with "S".
        StringBuilder c = new StringBuilder(LETTERS[Math.floorMod(epochDay, LETTERS.length)]);
        // The seed depends only on the day, so every client derives the same five letters for the
        // same Berlin day.
        Random r = new Random(epochDay * 1000003L + 17L);
        // nextInt(26) yields 0..25, so only 'A'..'Z' are appended; a code is always six capital
        // letters.
        for (int i = 0; i < 5; i++) c.append((char) ('A' + r.nextInt(26)));
        return c.toString();
    }

    /** Der heutige Tages-Code. */
    public static String todayCode() { return code(epochDay()); }

    /** Anzeigename der heutigen Strecke. */
    public static String drillName() {
        // d[1] holds the drill key and d[0] the text key; without a match the raw key is shown.
        String key = DrillDuel.drillKey(todayCode());
        for (String[] d : TrainingHub.drills()) if (d[1].equals(key)) return Lang.t(d[0]);
        return key;
    }

    /** Hat heute schon ein Versuch stattgefunden? */
    public static boolean playedToday() { return Career.dailyLast().equals(day(epochDay())); }

    /** Ergebnis von heute (oder -1). */
    public static double todayValue() { return playedToday() ? Career.dailyValue() : -1; }

    /** Das gespeicherte Ergebnis fertig formatiert (z.B. »102,35 s«). */
    public static String valueText() { return format(Career.dailyValue(), Career.dailyLower()); }

    /** Aktuelle Serie aufeinanderfolgender Tage. */
    public static int streak() { return Career.dailyStreak(); }

    /** »/client tagesuebung [rangliste]«. */
    public static void command(String arg) {
        // Matching ignores case and surrounding spaces; null, an empty string or any other word
        // starts the drill instead.
        if (arg != null && (arg.trim().equalsIgnoreCase("rangliste")
                || arg.trim().equalsIgnoreCase("ranking"))) { showResults(todayCode()); return; }
        start();
    }

    /** Startet heute – oder zeigt bei jedem weiteren Versuch die Rangliste. */
    public static void start() {
        // A second attempt never starts a run. It only repeats the stored result and shows the
        // ranking.
        if (playedToday()) {
            say("\u00a77" + tr("Heute schon gespielt", "Already played today")
                    + " \u00a78(" + format(Career.dailyValue(), Career.dailyLower()) + "\u00a78). \u00a77"
                    + tr("Morgen gibt es eine neue Strecke.", "Tomorrow brings a new course."));
            showResults(todayCode()); return;
        }
        say("\u00a7f" + drillName() + " \u00a78\u00b7 " + "\u00a77"
                + tr("gleiche Strecke f\u00fcr alle, ", "same course for everyone, ")
                + "\u00a7f" + tr("ein Versuch", "one attempt") + " \u00a78\u00b7 \u00a77"
                + tr("Serie ", "streak ") + "\u00a7e" + Career.dailyStreak());
        // Derselbe Start wie jedes andere Duell – nur mit dem festen Tages-Code.
        DrillDuel.beginDaily(todayCode());
    }

    /** Vom DrillDuel nach jeder Tagesübungs-Runde aufgerufen. Verbucht das Ergebnis und reicht es
     *  an die Tages-Rangliste weiter. */
    static void onResult(String code, double value, boolean lower) {
        // Muss genau zur laufenden Daily-Übung passen (Code UND Metrik) – sonst ignoriert.
        if (!DrillDuel.dailyResultPending(code) || !Double.isFinite(value)
                || (lower ? value <= 0 : value < 0) || lower != TrainingDrills.currentResultTimed()
                || TrainingDrills.currentResultKey().isEmpty()) return;
        // The day is read once so the code check and the booking below use the same day, even
        // across midnight.
        long ed = epochDay();
        // Nur das Ergebnis für den HEUTIGEN Code zählt – ist der Tag inzwischen umgesprungen, verfällt es.
        if (!code(ed).equals(code)) {
            say("\u00a77" + tr("Der Tag ist inzwischen vorbei \u2013 das Ergebnis z\u00e4hlt nicht mehr.",
                    "The day has ended meanwhile \u2013 the result no longer counts.")); return;
        }
        // A repeated call for the same day books nothing twice.
        if (playedToday()) return;
        // Returns the streak after booking, which is shown right away.
        int streak = Career.dailyDrillDone(day(ed), value, lower);
        say("\u00a7g\u2714 \u00a7f" + format(value, lower) + " \u00a78\u00b7 "
                + "\u00a77" + tr("Serie ", "streak ") + "\u00a7e" + streak
                + (streak == 1 ? tr(" Tag", " day") : tr(" Tage", " days")));
        // Without the board the result is still booked locally; only the submission and ranking
        // are skipped.
        if (!DrillBoard.ready()) {
            say("\u00a78" + tr("F\u00fcr die Tages-Rangliste: Freunde-Server und \u201eMeine Werte teilen\u201c einschalten.",
                    "For the daily ranking: turn on the friends server and \u201cshare my stats\u201d."));
            return;
        }
        // The board key is "duel" plus the lower-cased code, e.g. "SABCDE" becomes "duelsabcde".
        DrillBoard.submitDirect("duel" + code.toLowerCase(Locale.ROOT), value, lower);
        // Nach dem Absenden kurz warten, dann die Rangliste zeigen.
        final String c = code;
        // The delay gives the submission time to reach the server before the ranking is read. An
        // interrupt skips the ranking. As a daemon, the thread does not keep the game alive.
        Thread t = new Thread(() -> {
            try { Thread.sleep(1500); } catch (InterruptedException ignored) { return; }
            showResults(c);
        }, "Ascend-Tagesuebung");
        t.setDaemon(true); t.start();
    }

    /** Wert lesbar: Zeiten aufs Hundertstel, Punkte ganzzahlig. */
    static String format(double v, boolean lower) {
        // Locale.GERMANY writes a decimal comma: 102.3456 becomes "102,35 s". Points round to
        // whole numbers, so 7.5 becomes "8".
        return lower ? String.format(Locale.GERMANY, "%.2f s", v) : String.valueOf(Math.round(v));
    }

    private static JsonObject get(String path) throws Exception {
        String base = AscendWeb.base();
        // Null means no server is configured; callers treat null as nothing to show.
        if (base.isEmpty()) return null;
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Connect and read timeouts keep the background thread from hanging on a dead server.
        c.setConnectTimeout(5000); c.setReadTimeout(8000);
        c.setRequestProperty("User-Agent", "Ascend");
        try (InputStream in = c.getInputStream()) {
            // At most 64 KiB are read; the loop stops at end of stream or when the buffer is full.
            byte[] buf = new byte[65536]; int len = 0, n;
            while ((n = in.read(buf, len, buf.length - len)) > 0 && len < buf.length) len += n;
            JsonElement e = new JsonParser().parse(new String(buf, 0, len, StandardCharsets.UTF_8));
            // A JSON array or primitive also yields null.
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        }
    }

    /** Zeigt den aktuellen Stand der Tages-Rangliste im Chat – die Top 5 plus eigener Platz plus
     *  Link zur Rangliste im Browser. */
    static void showResults(String code) {
        // With no server configured, no thread is started at all.
        if (AscendWeb.base().isEmpty()) return;
        // Network access runs off the game thread; the chat output is scheduled back through
        // func_152344_a.
        Thread t = new Thread(() -> {
            try {
                JsonObject r = get("/api/training/duel/" + code);
                if (r == null || !r.has("rows")) return;
                boolean lower = r.get("lower").getAsBoolean();
                String me = Minecraft.func_71410_x().func_110432_I().func_111285_a();
                // Ranks are 1-based positions in the server's row order; total counts every row,
                // shown or not.
                int rank = 0, mine = 0, total = r.getAsJsonArray("rows").size();
                StringBuilder lines = new StringBuilder();
                for (JsonElement row : r.getAsJsonArray("rows")) {
                    JsonObject x = row.getAsJsonObject(); rank++;
                    // Rows are matched to the own session name without regard to case.
                    boolean isMe = x.get("name").getAsString().equalsIgnoreCase(me);
                    if (isMe) mine = rank;
                    // Rows past the fifth are skipped unless they are the player's own, so place
                    // 12 appears after the top 5.
                    if (rank > 5 && !isMe) continue; // nur Top 5 und der eigene Platz
                    lines.append(rank == 1 ? "\u00a76\ud83c\udfc6 " : "\u00a77" + rank + ". ")
                            .append(isMe ? "\u00a7g" : "\u00a7f")
                            .append(x.get("name").getAsString()).append(" \u00a78\u2013 \u00a7f")
                            .append(format(x.get("value").getAsDouble(), lower)).append('\n');
                }
                final String head = "\u00a7f" + tr("Rangliste heute", "Today's ranking") + " \u00a78(" + total
                        + tr(" Spieler", " players") + ")" + (mine > 0 ? " \u00a78\u00b7 \u00a77"
                        + tr("dein Platz ", "your place ") + "\u00a7e" + mine : "");
                final String body = lines.toString();
                final String link = AscendWeb.base() + "/training?tag=1";
                Minecraft.func_71410_x().func_152344_a(() -> {
                    say(head);
                    // The trailing newline leaves an empty last piece, which is skipped.
                    for (String l : body.split("\n")) if (!l.isEmpty()) say(l);
                    say("\u00a78" + tr("Im Browser: ", "In the browser: ") + link);
                });
            } catch (Exception e) {
                // Failures are only logged; the chat shows nothing.
                BwLog.LOG.info("Tages-Rangliste nicht geladen: " + e);
            }
        }, "Ascend-Tagesuebung");
        t.setDaemon(true); t.start();
    }

    /** Die Ankündigungszeile: heute noch offen oder mit eigenem Ergebnis abgehakt.
     *  Klick startet direkt. */
    static ChatComponentText announceLine() {
        boolean done = playedToday();
        ChatComponentText t = SignalText.component(
                "\u00a78\u00bb \u00a7b[" + tr("Tages\u00fcbung", "Daily drill")
                + "] \u00a7f" + drillName() + " \u00a78\u00b7 " + (done
                        ? "\u00a7g\u2714 " + format(Career.dailyValue(), Career.dailyLower())
                        : "\u00a77" + tr("gleiche Strecke f\u00fcr alle", "same course for everyone")
                                + " \u00a7e[" + tr("Spielen", "Play") + "]") + (Career.dailyStreak() > 0 ? " \u00a78\u00b7 \u00a77"
                        + tr("Serie ", "streak ") + "\u00a7e"
                        + Career.dailyStreak() : ""));
        // Only an open drill gets a click action; a finished one is display-only.
        if (!done) t.func_150255_a(new ChatStyle().func_150241_a(
                new ClickEvent(
                        ClickEvent.Action.RUN_COMMAND, "/client tagesuebung")));
        return t;
    }

    // ---------- Tagessieger-Prüfung ----------

    private static String checkedDay = "";

    /** Einmal pro Tag: wer gestern die Übung gewann, bekommt es gesagt. Liest die Rangliste von
     *  gestern vom Server; gemerkt wird der Gewinn-Tag, damit nichts doppelt kommt. */
    static void checkYesterday() {
        long ed = epochDay();
        String today = day(ed);
        // The check runs once per Berlin day and session. checkedDay is set before the request, so
        // a failed fetch is not retried that day.
        if (today.equals(checkedDay) || AscendWeb.base().isEmpty()) return;
        checkedDay = today;
        String yDay = day(ed - 1);
        // A win already announced for yesterday is not fetched again.
        if (Career.dailyWonDay().equals(yDay)) return;
        Thread t = new Thread(() -> {
            try {
                JsonObject r = get("/api/training/duel/" + code(ed - 1));
                // A board with a single entry does not count as a win.
                if (r == null || !r.has("rows") || r.getAsJsonArray("rows").size() < 2) return;
                String first = r.getAsJsonArray("rows").get(0).getAsJsonObject().get("name").getAsString();
                // The first row is taken as the winner, in server order.
                if (!first.equalsIgnoreCase(Minecraft.func_71410_x().func_110432_I().func_111285_a())) return;
                Minecraft.func_71410_x().func_152344_a(() -> {
                    say("\u00a76\ud83c\udfc6 " + tr("Du hast gestern die Tages\u00fcbung gewonnen!",
                            "You won yesterday's daily drill!"));
                    // The win day is stored after the message, so later sessions skip the check
                    // above.
                    Career.dailyWon(yDay);
                });
            } catch (Exception e) {
                BwLog.LOG.info("Tagessieger nicht gepr\u00fcft: " + e);
            }
        }, "Ascend-Tagesuebung");
        t.setDaemon(true); t.start();
    }

    // ---------- Diagnose ----------

    /** Simulierter Versuch für den heutigen Tag (nur zu Prüfzwecken): bucht das Ergebnis und
     *  meldet. Ein zweiter Versuch am selben Tag muss dabei wirkungslos bleiben – genau das
     *  bestätigt der Rückgabewert. */
    public static String debugResult(double value) {
        int before = Career.dailyStreak();
        int s = Career.dailyDrillDone(day(epochDay()), value, true);
        // The second booking, with a different value, must leave both the streak and the stored
        // value unchanged.
        int again = Career.dailyDrillDone(day(epochDay()), value + 1, true);
        boolean ok = playedToday() && s == before + 1 && again == s
                && Math.abs(Career.dailyValue() - value) < 1e-9;
        return (ok ? "OK" : "FEHLER") + " – Serie " + before + " → " + s
                + ", Wert " + valueText();
    }

    /** Simuliert »gestern gewonnen«. */
    public static void debugWon() { Career.dailyWon(day(epochDay() - 1)); }

    /** Die Ankündigungszeile selbst (nur zur Prüfung). */
    public static ChatComponentText debugAnnounce() { return announceLine(); }

    /** Prüft Codes ohne Server: stabil, täglich wechselnd und im gültigen Format; listet die
     *  Codes der nächsten sieben Tage. */
    public static String debugRun() {
        long ed = epochDay();
        boolean stable = code(ed).equals(code(ed)) && !code(ed).equals(code(ed + 1)) && DrillDuel.validCode(code(ed));
        StringBuilder week = new StringBuilder();
        for (int i = 0; i < 7; i++) week.append(code(ed + i)).append(' ');
        return (stable ? "OK" : "FEHLER")
                + " – heute " + code(ed) + " (" + drillName() + "), Woche: " + week.toString().trim();
    }
}
