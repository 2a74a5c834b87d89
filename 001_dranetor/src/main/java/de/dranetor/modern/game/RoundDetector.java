/*
 * Turns scoreboard snapshots (observe), chat lines (message), titles, account changes and
 * disconnects into a round lifecycle, and hands each begun or finished RoundData to the started
 * and finished callbacks. observe parses teams, map and mode, and begins a round once a
 * non-waiting Bedwars board shows the player's team alive among at least two teams. A start
 * message within 3 s before that marks the round full; otherwise it is partial. A round ends by a
 * victory or defeat text, by the own team being eliminated after a final death, or by an abort on
 * world change, account change, disconnect or 5 s off the game board. The ended flag then blocks a
 * new round until a waiting lobby appears or 5 s pass away from an active board. identity must
 * have set a non-empty owner before any round can begin.
 */
package de.dranetor.modern.game;

import de.dranetor.client.rivalen.feature.KillParser;

import java.text.Normalizer;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RoundDetector {
    /**
     * eliminated holds when the bed is gone and alive is 0 or less; a check or cross state gives
     * alive -1.
     */
    public record Team(char letter, boolean bed, int alive, boolean eliminated, boolean own) {}
    public record Board(Object world, String title, List<String> lines, char ownTeam, boolean spectator) {}
    /**
     * Groups: optional team letter, colour name, state (check/cross mark or one to two digits) and
     * the rest of the line, which is searched for an own-team marker.
     */
    private static final Pattern TEAM = Pattern.compile("^(?:([RBGYAWPS])\\s+)?(Red|Blue|Green|Yellow|Aqua|White|Pink|Gray|Grey|Rot|Blau|Grün|Gelb|Weiß|Grau)\\s*:\\s*([✓✔✗✘❌]|\\d{1,2})(.*)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern OWN = Pattern.compile("\\b(YOU|DU|TOI|TÚ|TU|JIJ|TY|VOCÊ|VOCE)\\b");
    /**
     * Captures the destroyed team text and the destroyer's name of 1 to 16 word characters.
     */
    private static final Pattern BED = Pattern.compile("^(?:BED DESTRUCTION|BETT ZERSTÖRT|BETTZERSTÖRUNG)\\s*>\\s*(.+?)\\s+(?:was destroyed by|wurde zerstört von|wurde von)\\s+([A-Za-z0-9_]{1,16})(?: zerstört)?!$", Pattern.CASE_INSENSITIVE);
    private static final Set<String> START = Set.of("Protect your bed and destroy the enemy beds.", "Beschütze dein Bett und zerstöre die gegnerischen Betten.", "Beschütze dein Bett und zerstöre die Betten der Gegner.");
    private final Consumer<RoundData> started, finished;
    /**
     * Maps message text to its last arrival time, in insertion order so the oldest entry can be
     * evicted first.
     */
    private final LinkedHashMap<String, Long> recent = new LinkedHashMap<>();
    private final Set<String> destroyedBeds = new HashSet<>(), finalVictims = new HashSet<>();
    /**
     * Case-insensitive keys let chat names match known players regardless of case.
     */
    private final NavigableMap<String, UUID> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Board board = new Board(null, "", List.of(), '?', false);
    private Map<Character, Team> teams = Map.of();
    private RoundData current, last;
    private Object world;
    private String owner = "", self = "", map = "", mode = "";
    /**
     * -1 means the timestamp is unset.
     */
    private long pendingStart = -1, missingSince = -1, idleSince = -1;
    private boolean ended, waiting;
    public RoundDetector(Consumer<RoundData> started, Consumer<RoundData> finished) { this.started = started; this.finished = finished; }

    /**
     * Drops each § and the character after it, then NFKC-normalizes and strips; null becomes "".
     */
    public static String clean(String value) { return Normalizer.normalize(value == null ? "" : value.replaceAll("§.", ""), Normalizer.Form.NFKC).strip(); }
    /**
     * For example, "§lBed Wars" becomes "BEDWARS" and matches.
     */
    public static boolean bedwars(String title) { return clean(title).toUpperCase(Locale.ROOT).replace(" ", "").equals("BEDWARS"); }
    /**
     * Builds one Team per matching scoreboard line, keyed by letter. A later line with the same
     * letter replaces an earlier one.
     */
    public static Map<Character, Team> teams(List<String> lines, char mine) {
        Map<Character, Team> result = new LinkedHashMap<>();
        Set<Character> marked = new HashSet<>();
        // Without a letter prefix, the key comes from the colour name via letter.
        for (String raw : lines) { Matcher m = TEAM.matcher(clean(raw)); if (!m.matches()) continue; char key = m.group(1) == null ? letter(m.group(2)) : Character.toUpperCase(m.group(1).charAt(0));
            String state = m.group(3);
            boolean bed = state.equals("✓") || state.equals("✔");
            int alive = state.matches("\\d+") ? Integer.parseInt(state) : -1;
            if (OWN.matcher(m.group(4).toUpperCase(Locale.ROOT)).find()) marked.add(key);
            result.put(key, new Team(key, bed, alive, !bed && alive <= 0, key == mine || OWN.matcher(m.group(4).toUpperCase(Locale.ROOT)).find())); }
        // With exactly one marked line, that team is own. With none, the caller's mine letter
        // decides. With several, '?' leaves no team own.
        char own = marked.size() == 1 ? marked.iterator().next() : marked.isEmpty() ? mine : '?';
        // Overwrites the own flag set above with the single decision made from the markers.
        result.replaceAll((teamKey, t) -> new Team(t.letter(), t.bed(), t.alive(), t.eliminated(), teamKey == own));
        return Collections.unmodifiableMap(result); }
    /**
     * Gray, grey, grau and any name not listed map to 'S'.
     */
    private static char letter(String name) { return switch (name.toLowerCase(Locale.ROOT)) { case "red", "rot" -> 'R'; case "blue", "blau" -> 'B'; case "green", "grün" -> 'G'; case "yellow", "gelb" -> 'Y'; case "aqua" -> 'A'; case "white", "weiß" -> 'W'; case "pink" -> 'P'; default -> 'S'; }; }

    public void identity(String uuid, String name, long now) {
        // The first call with a non-empty uuid also lands here; abort does nothing if no round is
        // running.
        if (!owner.equals(uuid)) { abort(now, "Kontowechsel"); owner = uuid; self = name; players.clear(); ended = false; pendingStart = -1; }
        self = name;
    }
    /**
     * Once the merged map passes 256 names, it is rebuilt from known alone to keep it bounded.
     */
    public void players(Map<String, UUID> known) { players.putAll(known); if (players.size() > 256) { players.clear(); players.putAll(known); } }
    public void observe(Board next, long now) {
        // Worlds are compared by reference, so any new world object aborts the round and resets
        // map, mode and players.
        if (world != next.world) { abort(now, "Weltwechsel"); world = next.world; ended = false; pendingStart = -1; mode = ""; map = ""; players.clear(); }
        board = next; teams = bedwars(next.title) ? teams(next.lines, next.ownTeam) : Map.of();
        waiting = next.lines.stream().map(RoundDetector::clean).anyMatch(line -> line.matches("(?i)(Players|Spieler|Starting in|Startet in|Waiting|Warte auf).*"));
        // Reads "Map: X" or "Mode: X" style lines and keeps the text after the first colon.
        for (String raw : next.lines) { String s = clean(raw); if (s.matches("(?i)(Map|Karte|Carte|Mapa): .+")) map = s.substring(s.indexOf(':') + 1).strip(); if (s.matches("(?i)(Mode|Modus): .+")) mode = s.substring(s.indexOf(':') + 1).strip(); }
        if (current != null) {
            // Fills map or mode later if the board showed them only after the round began.
            if (current.map.isEmpty()) current.map = map; if (current.mode.isEmpty()) current.mode = mode;
            // Grants a 5 s grace: if the board first goes missing at 10,000, the abort comes at
            // the first observe at 15,000 or later.
            if (!bedwars(next.title) || waiting) { if (missingSince < 0) missingSince = now; if (now - missingSince >= 5_000) abort(now, "Runde verlassen"); } else missingSince = -1;
            // Loss is recorded only after the player's own final death and the own team showing
            // eliminated.
            if (current != null && current.finalDeath && teams.values().stream().anyMatch(t -> t.own() && t.eliminated())) finish("LOSS", "Team ausgeschieden", now);
        }
        if (!waiting && bedwars(next.title)) { idleSince = -1;
            boolean own = teams.values().stream().anyMatch(t -> t.own() && !t.eliminated());
            // The round counts as full only if a start message arrived at most 3 s earlier.
            if (current == null && !ended && own && teams.size() >= 2 && !next.spectator && !owner.isEmpty()) { boolean full = pendingStart >= 0 && now - pendingStart <= 3_000; begin(now, !full); }
            // An unused pendingStart expires after 3 s.
            if (pendingStart >= 0 && now - pendingStart > 3_000) pendingStart = -1; return; }
        if (idleSince < 0) idleSince = now;
        // Clearing ended here is what allows the next round to begin.
        if (current == null && (waiting || now - idleSince >= 5_000)) ended = false;
    }
    private void begin(long now, boolean partial) {
        current = new RoundData(); current.owner = owner; current.name = self; current.started = now; current.map = map; current.mode = mode; current.partial = partial;
        // Dedup state is per round, so it is emptied before the started callback.
        destroyedBeds.clear(); finalVictims.clear(); recent.clear(); missingSince = -1;
        current.event(now, partial ? "Laufende Runde beigetreten" : "Rundenstart bestätigt"); started.accept(current);
    }
    public KillParser.Kill message(String raw, long now) {
        String text = clean(raw);
        // A start message upgrades a round begun as partial within the last 3 s and notifies
        // started again. With no round, it sets pendingStart and re-runs observe on the last board
        // so the round begins as full at once.
        if (START.contains(text) && bedwars(board.title) && !board.spectator) {
            if (current != null && current.partial && now - current.started <= 3_000) { current.partial = false; current.event(now, "Startmeldung bestätigt"); started.accept(current); }
            else if (current == null && !ended) { pendingStart = now; observe(board, now); } return null; }
        // Any text containing a colon is ignored, as is anything without a running round or while
        // waiting.
        if (current == null || waiting || text.contains(":")) return null;
        if (text.equals("VICTORY!") || text.equals("SIEG!")) { title(text, now); return null; }
        if (text.equals("DEFEAT!") || text.equals("NIEDERLAGE!")) { title(text, now); return null; }
        // Repeats of the same text within 1,500 ms are dropped, and the stored time moves each
        // time. Lines at 1,000, 2,000 and 3,000 all compare to the one before, so only the first
        // counts.
        Long previous = recent.put(text, now); while (recent.size() > 128) recent.remove(recent.keySet().iterator().next());
        if (previous != null && now - previous < 1_500) return null;
        Matcher bed = BED.matcher(text);
        if (bed.matches() && bed.group(2).equalsIgnoreCase(self)) {
            String team = bed.group(1).toLowerCase(Locale.ROOT);
            // Only beds destroyed by this player count: once per team name and at most 7.
            if (destroyedBeds.add(team) && destroyedBeds.size() <= 7) { current.beds++; current.event(now, "Bett zerstört: " + bed.group(1)); } return null; }
        if ((text.startsWith("BED DESTRUCTION >") || text.startsWith("BETT ZERSTÖRT >")) && (text.contains("Your Bed") || text.contains("Dein Bett"))) current.ownBedLost = true;
        // Requires a name and a death-like verb at the start, and rejects social or party notices
        // that share that shape.
        boolean deathText = text.matches("(?i)^[A-Za-z0-9_]{1,16} (?:was|wurde|ist|got|fell|met|took|couldn't|didn't|has|tried|bit|tasted|went) .*") && !text.matches("(?i).*\\b(invited|invitation|friend request|party|guild|joined|connected|disconnected|eingeladen|Freundschaftsanfrage)\\b.*");
        // ceilingKey returns the stored spelling of the name, since containsKey already confirmed
        // a case-insensitive match.
        KillParser.Kill kill = deathText ? KillParser.parse(text, n -> players.containsKey(n) ? players.ceilingKey(n) : null) : null;
        if (kill != null) {
            // A final kill on the same victim is counted at most once per round.
            if (kill.finalKill && !finalVictims.add(kill.victim.toLowerCase(Locale.ROOT))) return null;
            if (kill.killer.equalsIgnoreCase(self)) { current.kills++; if (kill.finalKill) current.finals++; current.event(now, (kill.finalKill ? "Final: " : "Kill: ") + kill.victim); }
            if (kill.victim.equalsIgnoreCase(self)) death(kill.finalKill, now, text);
            return kill; }
        String prefix = self + " ";
        // Catches this player's deaths that name no killer, such as void falls.
        if (text.regionMatches(true, 0, prefix, 0, prefix.length()) && text.matches("(?i).+ (?:fell into the void|died|ist gestorben|fiel in die Leere|ist in die Leere gefallen)\\.(?: (?:FINAL KILL|FINALER KILL)!)?")) {
            death(text.endsWith("FINAL KILL!") || text.endsWith("FINALER KILL!"), now, text); return new KillParser.Kill(self, "", current.finalDeath); }
        return null;
    }
    /**
     * After a final death, further deaths are ignored.
     */
    private void death(boolean fin, long now, String text) { if (current.finalDeath) return; current.deaths++; if (fin) { current.finalDeaths++; current.finalDeath = true; } current.event(now, text); }
    /**
     * Upper-cases first, so "victory!" also matches.
     */
    public void title(String raw, long now) { if (current == null) return; String text = clean(raw).toUpperCase(Locale.ROOT); if (text.equals("VICTORY!") || text.equals("SIEG!")) finish("WIN", "Sieg bestätigt", now); else if (text.equals("DEFEAT!") || text.equals("NIEDERLAGE!")) finish("LOSS", "Niederlage bestätigt", now); }
    /**
     * ended is never before started. Setting the ended flag blocks a new round until observe
     * clears it.
     */
    private void finish(String outcome, String reason, long now) { if (current == null) return; var result = current; result.outcome = outcome; result.reason = reason; result.ended = Math.max(result.started, now); result.event(now, reason); current = null; last = result; ended = true; pendingStart = -1; finished.accept(result); }
    public void abort(long now, String reason) { finish("ABORTED", reason, now); }
    /**
     * Resets world and board so the next observe starts fresh.
     */
    public void disconnect(long now) { abort(now, "Verbindung beendet"); world = null; board = new Board(null, "", List.of(), '?', false); teams = Map.of(); players.clear(); pendingStart = -1; ended = false; }
    public RoundData current() { return current; } public RoundData last() { return last; } public Map<Character, Team> teams() { return teams; }
    /**
     * False once the player has had a final death or is spectating.
     */
    public boolean playing() { return current != null; } public boolean participating() { return current != null && !current.finalDeath && !board.spectator; }
    /**
     * Checks in order: running round, waiting lobby, just ended, Bedwars board, otherwise none.
     */
    public String phase() { return current != null ? "Runde läuft" : waiting ? "Wartelobby" : ended ? "Runde beendet" : bedwars(board.title) ? "Bedwars-Lobby" : "Keine Bedwars-Runde"; }
}
