package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

/**
 * Duell beim Training: eine Übung, ein gemeinsamer Code als Seed, ein Versuch. Wer mit
 * {@code /client duell <übung>} startet, erzeugt einen 6-Buchstaben-Code; Freunde spielen ihn mit
 * {@code /client duell CODE}. Das Ergebnis wird unter {@code duel<code>} gemeldet; die Rangliste
 * liefert der Server.
 */
public final class DrillDuel {

    /** Code-Buchstabe je Übung; nur diese Übungen haben ein Duell. */
    private static final String[][] DRILLS = {
            {"S", "straight"}, {"B", "back"}, {"D", "diag"}, {"T", "tower"},
            {"P", "parkour"},  {"F", "pearl"},{"E", "selfblock"}, {"A", "trap"},
            {"K", "blockin"},  {"R", "bedbreak"} };

    /** Der laufende Code; leer = kein Duell. */
    private static String code = "";
    /**
     * Set by begin, beginDaily and debugBegin. end and debugEnd clear it but keep code, so the
     * result command still finds the last duel.
     */
    private static boolean active;
    /**
     * True once a result was accepted; onResult takes at most one result per started duel.
     */
    private static boolean sent;
    /** Tageswertung statt freiem Duell; das Ergebnis geht an {@link DailyDrill}. */
    private static boolean daily;
    /** Aus = Ergebnis nicht an den Server melden (Testpfad). */
    private static boolean reportResults = true;
    private static long acceptedResults;

    private DrillDuel() {}
    private static String tr(String de, String en) { return Lang.english() ? en : de; }
    private static void say(String m) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(SignalText.component("\u00a78\u00bb \u00a76[" + tr("Duell", "Duel") + "] \u00a7r" + m));
    }

    public static boolean active() { return active; }
    public static boolean supports(String drillKey) { return letterOf(drillKey) != null; }

    /** Sechs Großbuchstaben, der erste steht für eine bekannte Übung. */
    public static boolean validCode(String c) { return c != null && c.matches("[A-Z]{6}") && drillOf(c) != null; }
    /** Seed aus den Zufallsbuchstaben des Codes (ohne den Übungsbuchstaben). */
    static long seed() {
        // Index 0, the drill letter, is skipped, so codes differing only in their drill letter
        // share a seed. For "SABCDE": 7*31+65=282, then 8808, 273115, 8466633, 262465692. An empty
        // code gives 7.
        long s = 7;
        for (int i = 1; i < code.length(); i++) s = s * 31 + code.charAt(i);
        return s;
    }
    /** Übungsschlüssel zum Code; null bei leerem Code. */
    static String drillKey(String c) { return c == null || c.isEmpty() ? null : drillOf(c); }

    private static String drillOf(String c) {
        // Needs a non-empty string; callers check length or emptiness first.
        for (String[] d : DRILLS) if (d[0].equals(c.substring(0, 1))) return d[1];
        return null;
    }
    private static String letterOf(String drill) {
        for (String[] d : DRILLS) if (d[1].equals(drill)) return d[0];
        return null;
    }

    /** {@code /client duell <übung>|<code>|ergebnis}. */
    public static void command(String arg) {
        if (arg == null || arg.isEmpty()) { help(); return; }
        String a = arg.trim();
        // Shows the last code's results even after the duel ended, because end never clears code.
        if (a.equalsIgnoreCase("ergebnis") || a.equalsIgnoreCase("result")) { showResults(code); return; }
        // schon ein Code? direkt starten
        String up = a.toUpperCase(Locale.ROOT);
        // Codes are matched before drill names, so any six-letter word starting with a known drill
        // letter is taken as a code.
        if (up.matches("[A-Z]{6}") && drillOf(up) != null) { begin(up); return; }
        // sonst ein Drillname: einen Code erzeugen und diesen Seed starten
        String drill = a.toLowerCase(Locale.ROOT);
        String letter = letterOf(drill);
        if (letter == null) {
            say("\u00a7h" + tr("Unbekannt. \u00dcbungen: ", "Unknown. Drills: ")
                    + "straight, back, diag, tower, parkour, pearl, selfblock, trap, blockin, bedbreak");
            return;
        }
        StringBuilder c = new StringBuilder(letter);
        Random r = new Random();
        // Five random letters after the drill letter give 26^5 = 11,881,376 codes per drill.
        for (int i = 0; i < 5; i++) c.append((char) ('A' + r.nextInt(26)));
        begin(c.toString());
    }

    private static void help() {
        say("\u00a77" + tr("Gleiche Strecke, ein Versuch, Freunde vergleichen: ", "Same course, one attempt, compare with friends: ") + "\u00a7f/client duell <" + tr("\u00dcbung", "drill") + ">");
        say("\u00a78" + tr("\u00dcbungen: straight, back, diag, tower, parkour, pearl, selfblock, trap, blockin, bedbreak. "
                + "Mit einem Code von einem Freund: /client duell CODE", "Drills: straight, back, diag, tower, parkour, pearl, selfblock, trap, blockin, bedbreak. "
                + "With a friend's code: /client duell CODE"));
    }

    /** Startet das Duell für {@code c}: Code setzen, Code anzeigen, die Übung fahren. */
    private static void begin(String c) {
        String drillKey = drillOf(c);
        TrainingDrills.Drill d = null;
        for (TrainingDrills.Drill x : TrainingDrills.Drill.values())
            if (!x.key.isEmpty() && x.key.equals(drillKey)) d = x;
        if (d == null) { say("\u00a7h" + tr("Diese \u00dcbung gibt es nicht mehr.", "This drill no longer exists.")); return; }
        // Checked before any state changes, so a refused start leaves the previous duel's state
        // untouched.
        if (!DrillBoard.ready()) {
            say("\u00a7h" + tr("F\u00fcr Duelle braucht es den Freunde-Server und \u201eMeine Werte zum Vergleich teilen\u201c (Modul Freunde online).",
                    "Duels need the friends server and \u201cshare my stats\u201d (module Friends online)."));
            return;
        }
        // Every start resets sent and daily, so a result from an earlier duel cannot block or
        // redirect this one.
        code = c; active = true; sent = false; daily = false; reportResults = true;
        TrainingDrills.Drill drill = d;
        // Code ins Clipboard + gut sichtbar - den teilt der Spieler mit dem Freund.
        try { Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(c), null); } catch (Exception ignored) {}
        // Der Hinweis ist anklickbar: Klick trägt /client duell <code> ins Chat-Feld.
        ChatComponentText t = SignalText.component("\u00a78\u00bb \u00a76["
                + tr("Duell", "Duel") + "] \u00a7r" + tr("Dein Code: ", "Your code: ")
                + "\u00a7e\u00a7l" + c + " \u00a77(" + tr("kopiert", "copied") + ") \u00a78\u2013 ");
        ChatComponentText how = SignalText.component("\u00a77"
                + tr("Freunde spielen ihn mit ", "Friends play it with ") + "\u00a7f/client duell " + c);
        how.func_150255_a(new ChatStyle().func_150241_a(
                new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                        "/client duell " + c)));
        if (Minecraft.func_71410_x().field_71439_g != null)
            Minecraft.func_71410_x().field_71439_g.func_145747_a(t.func_150257_a(how));
        say("\u00a7f" + tr("Du hast einen Versuch \u2013 viel Erfolg!", "You have one attempt \u2013 good luck!"));
        TrainingCamp.inWorld(() -> TrainingDrills.start(drill));
    }

    /** Startet den Versuch der Tageswertung. */
    static void beginDaily(String c) {
        String drillKey = drillOf(c);
        TrainingDrills.Drill found = null;
        for (TrainingDrills.Drill x : TrainingDrills.Drill.values())
            if (!x.key.isEmpty() && x.key.equals(drillKey)) found = x;
        if (found == null) { say("\u00a7h" + tr("Diese \u00dcbung gibt es nicht mehr.", "This drill no longer exists.")); return; }
        // Unlike begin, there is no sharing check and no code message; the result is handed to
        // DailyDrill.
        code = c; active = true; sent = false; daily = true; reportResults = true;
        TrainingDrills.Drill d = found;
        TrainingCamp.inWorld(() -> TrainingDrills.start(d));
    }

    /** Testpfad: startet den Code ohne Prüfungen und ohne Meldung an den Server. */
    public static void debugBegin(String c) {
        // reportResults=false keeps onResult from sending anything, but the result still counts as
        // accepted.
        code = c; active = true; sent = false; daily = false; reportResults = false;
        TrainingDrills.Drill found = null;
        for (TrainingDrills.Drill x : TrainingDrills.Drill.values())
            if (!x.key.isEmpty() && x.key.equals(drillOf(c))) found = x;
        TrainingDrills.Drill d = found;
        TrainingCamp.inWorld(() -> TrainingDrills.start(d));
    }

    /** Testende: Duell aus, Übung stoppen. */
    public static void debugEnd() {
        active = false;
        TrainingDrills.stopForTest();
    }

    /** Nur der gerade laufende, übereinstimmende Versuch zählt, und nur einmal. */
    static void onResult(String key, double value, boolean lowerBetter) {
        // A result counts only for the running duel's drill and result key, with a matching timed
        // flag. Timed values must be above 0, while scores may be 0; submitDirect still sends
        // nothing for a 0.
        if (!active || sent || !validCode(code) || key == null || !Double.isFinite(value)
                || !drillOf(code).equals(TrainingDrills.currentDrill().key)
                || !key.equals(TrainingDrills.currentResultKey())
                || lowerBetter != TrainingDrills.currentResultTimed()
                || (lowerBetter ? value <= 0 : value < 0)) return;
        acceptedResults++;
        // Marked before handing off, so a later result is ignored even if reporting fails.
        sent = true;
        if (daily) {          // Tageswertung übernimmt DailyDrill
            // daily is cleared even if DailyDrill throws, which ends dailyResultPending for this
            // code.
            try { DailyDrill.onResult(code, value, lowerBetter); } finally { daily = false; }
            return;
        }
        if (!reportResults) return;
        // For example, code "SABCDE" reports under "duelsabcde"; DrillBoard.show hides these keys.
        String duelKey = "duel" + code.toLowerCase(Locale.ROOT);
        DrillBoard.submitDirect(duelKey, value, lowerBetter);
        say("\u00a7f" + tr("Ergebnis abgeschickt. ", "Result sent. ")
                + "\u00a77" + tr("Ergebnisse der Freunde: ", "Friends' results: ") + "\u00a7f/client duell ergebnis");
        // Ergebnisse kurz darauf im Chat zeigen.
        String c = code;
        Thread t = new Thread(() -> {
            try { Thread.sleep(1500); } catch (InterruptedException ignored) { return; }   // der soeben gemeldete Wert muss serverseitig stehen
            showResults(c);
        }, "Ascend-Duell");
        t.setDaemon(true);
        t.start();
    }

    /** Nur Tests: Zahl der angenommenen Ergebnisse. */
    static long debugAcceptedResults() { return acceptedResults; }

    /** Ob das Tagesergebnis für diesen Code angenommen wurde und noch verarbeitet wird. */
    static boolean dailyResultPending(String expectedCode) {
        return active && sent && daily && code.equals(expectedCode);
    }

    /** Beendet das Duell-Tracking. */
    static void end() { active = false; daily = false; }

    /** Web-Link zu den Duell-Ergebnissen; leer ohne Server oder Code. */
    static String webLink(String c) {
        String s = AscendWeb.base();
        return s.isEmpty() || c == null || c.isEmpty() ? "" : s + "/training?duell=" + c;
    }

    /**
     * Zeigt die Duell-Ergebnisse der Freunde im Chat.
     * In {@link #command(String)} und {@link #onResult(String, double, boolean)}.
     */
    static void showResults(String c) {
        if (c == null || c.isEmpty()) { say("\u00a77" + tr("Noch kein Duell gespielt.", "No duel played yet.")); return; }
        String duelKey = "duel" + c.toLowerCase(Locale.ROOT);
        Thread t = new Thread(() -> {
            try {
                JsonObject r = DrillBoard.drills();
                boolean any = false;
                // A null reply, or one without "drills", leads to the no-results message.
                if (r != null && r.has("drills")) for (JsonElement d : r.getAsJsonArray("drills")) {
                    JsonObject o = d.getAsJsonObject();
                    if (!o.get("key").getAsString().equals(duelKey)) continue;
                    boolean lower = o.get("lower").getAsBoolean();
                    int rank = 0;
                    for (JsonElement row : o.getAsJsonArray("rows")) {
                        JsonObject x = row.getAsJsonObject();
                        rank++;
                        boolean me = x.get("me").getAsBoolean();
                        double v = x.get("value").getAsDouble();
                        // Rank 1 gets a trophy. Timed values show two decimals here but one on the
                        // drill board.
                        String line = (rank == 1 ? "\u00a76\ud83c\udfc6 " : "\u00a77" + rank + ". ")
                                + (me ? "\u00a7g" : "\u00a7f") + (me ? tr("Du", "You") : x.get("name").getAsString())
                                + " \u00a78\u2013 \u00a7f" + (lower
                                ? String.format(Locale.GERMANY, "%.2f s", v)
                                : String.valueOf(Math.round(v)));
                        Minecraft.func_71410_x().func_152344_a(() -> say(line));
                        any = true;
                    }
                }
                String link = webLink(c);
                if (!link.isEmpty())
                    Minecraft.func_71410_x().func_152344_a(() -> say("\u00a78"
                            + tr("Alle Ergebnisse im Browser: ", "All results in the browser: ") + link));
                // A duel entry without rows counts as no results. The browser link, if any, is
                // queued first.
                if (!any) Minecraft.func_71410_x().func_152344_a(() -> say("\u00a77"
                        + tr("Noch keine Ergebnisse von Freunden \u2013 sie erscheinen, sobald ein gegenseitiger Freund den Code gespielt hat.",
                        "No friend results yet \u2013 they appear once a mutual friend has played the code.")));
            } catch (Exception e) {
                BwLog.LOG.info("Duell-Ergebnisse nicht geladen: " + e);
                Minecraft.func_71410_x().func_152344_a(() -> say("\u00a7h" + tr("Ergebnisse nicht geladen.", "Results not loaded.")));
            }
        }, "Ascend-Duell");
        t.setDaemon(true);
        t.start();
    }
}
