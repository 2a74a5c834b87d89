package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * <b>Auswertung</b> der eigenen archivierten Runden: Sieg-/FKDR-Trend, Zeitverteilung, Todesursachen. Die
 * Auswertung entsteht im Hintergrund pro Archiv-Stand und wird gecacht.
 */
public final class StatsBook {

    /** Kennzahlen-Block (Gesamt, je Map, je Tag, je Stunde oder je Trend-Block). */
    public static final class Agg {
        /**
         * Running totals summed over every round added. The two duration fields are in seconds.
         */
        public int rounds, wins, kills, finals, beds, deaths, finalDeaths, scoreSum, durationSum;
        public final Map<String, Integer> causes = new LinkedHashMap<String, Integer>();
        /** Anzahl Tode je Killer. */
        public final Map<String, Integer> killers = new HashMap<String, Integer>();
        public int firstDeathSum, firstDeathN;  // Sekunden bis zum ersten Tod

        /**
         * Counts only the round totals. finalDeaths, causes, killers and first-death sums are
         * filled by the per-death loop in build.
         */
        void add(RoundArchive.Entry e) {
            rounds++; wins += e.won ? 1 : 0; kills += e.kills; finals += e.finals;
            beds += e.beds; deaths += e.deaths; scoreSum += e.score; durationSum += e.durationSec;
        }
        /**
         * Rounded percentage, 0 with no rounds. For example, 2 wins in 3 rounds gives 66.67, shown
         * as 67.
         */
        public int winPct() { return rounds == 0 ? 0 : Math.round(wins * 100f / rounds); }
        public double avg(int sum) { return rounds == 0 ? 0 : (double) sum / rounds; }
        public int avgScore() { return rounds == 0 ? 0 : Math.round((float) scoreSum / rounds); }
        /**
         * Zero final deaths divides by 1, so 7 finals and no final deaths give 7.0.
         */
        public double fkdr() { return finals / (double) Math.max(1, finalDeaths); }

        /** Summierte Sekunden bis zur ersten Rüstung — nur Runden mit Wert. */
        public int firstArmorSum, firstArmorN;
        /** Sekunden bis das eigene Bett fiel. Ohne Bettverlust zählt die Spieldauer. */
        public int bedHoldSum, bedHoldN;
        /** Tode im Void. */
        public int voidDeaths;
        /** Sekunden, die nach dem Bettverlust noch gelebt wurde. */
        public int survivedSum, survivedN;
        /** Sekunden bis zum ersten Gegner. */
        public int enemySum, enemyN;
        /** Summierte Sekunden in der Mitte. */
        public int midSum;
        /** Summierte Effizienz-Werte — nur Runden mit Wert. */
        public int effSum, effN;

        /**
         * A negative value means the round has no such value, so it is skipped and the matching N
         * is not raised. voidDeaths and midSec are always added.
         */
        void addPro(ProStats.Values v) {
            if (v.firstArmorSec >= 0) { firstArmorSum += v.firstArmorSec; firstArmorN++; }
            // Ohne Bettverlust gilt das Bett die ganze Runde als gehalten.
            if (v.bedLostSec >= 0) { bedHoldSum += v.bedLostSec; bedHoldN++; }
            else if (v.duration > 0) { bedHoldSum += v.duration; bedHoldN++; }
            voidDeaths += v.voidDeaths;
            if (v.survivedAfterBedSec >= 0) { survivedSum += v.survivedAfterBedSec; survivedN++; }
            if (v.firstEnemySec >= 0) { enemySum += v.firstEnemySec; enemyN++; }
            midSum += v.midSec;
            if (v.eff >= 0) { effSum += v.eff; effN++; }
        }
        /**
         * durationSum is in seconds. For example, 12 finals over 1800 s is 12 / 30 min, or 0.4 per
         * minute.
         */
        public double finalsPerMin() { return durationSum <= 0 ? 0 : finals / (durationSum / 60.0); }
        /** Anteil der Zeit in der Mitte in %. */
        public double midPct() { return durationSum <= 0 ? 0 : midSum * 100.0 / durationSum; }
        /** Anteil der Tode, die ins Leere führten, in %. */
        public double voidPct() { return deaths <= 0 ? 0 : voidDeaths * 100.0 / deaths; }

        public String topCause() { return top(causes); }
        public String topKiller() { return top(killers); }

        /**
         * Only counts above 0 win, and on a tie the first entry in iteration order is kept. That
         * is insertion order for causes; killers is a HashMap, so its tie order is unspecified.
         * Returns null for an empty map.
         */
        static String top(Map<String, Integer> m) {
            String best = null; int n = 0;
            for (Map.Entry<String, Integer> e : m.entrySet()) if (e.getValue() > n) { n = e.getValue(); best = e.getKey(); }
            return best;
        }
    }

    /** Vollständige Auswertung der Historie. */
    public static final class Book {
        public final Agg all = new Agg();
        public final Map<String, Agg> maps = new LinkedHashMap<String, Agg>();
        /** [13] = heute … [0] = vor 13 Tagen. */
        public final Agg[] days = new Agg[14];
        /** Je Stunde des Tages (0–23). */
        public final Agg[] hours = new Agg[24];
        /** [29] = heute … [0] = vor 29 Tagen. */
        public final Agg[] proDays = new Agg[30];
        /** Aggregat über die Runden der letzten 30 Tage. */
        public final Agg pro30 = new Agg();
        /** Letzte 30 Runden chronologisch: Score + siegreich (int[]{score, won?1:0}). */
        public final List<int[]> recent = new ArrayList<int[]>();
        public int bestStreak, currentStreak;
        /** Trend in Blöcken von je {@link #blockSize} Runden (chronologisch) — nur eigene Mitschnitte. */
        public final java.util.List<Agg> blocks = new java.util.ArrayList<Agg>();
        /** Eigene Runden pro Trend-Block. */
        public int blockSize = 1;
        Book() {
            for (int i = 0; i < days.length; i++) days[i] = new Agg();
            for (int i = 0; i < hours.length; i++) hours[i] = new Agg();
            for (int i = 0; i < proDays.length; i++) proDays[i] = new Agg();
        }
        /**
         * Most rounds first. List.sort is stable, so maps with equal counts keep insertion order,
         * which is the order they first appear chronologically.
         */
        public List<Map.Entry<String, Agg>> mapsByRounds() {
            List<Map.Entry<String, Agg>> l = new ArrayList<Map.Entry<String, Agg>>(maps.entrySet());
            l.sort(new Comparator<Map.Entry<String, Agg>>() {
                @Override public int compare(Map.Entry<String, Agg> a, Map.Entry<String, Agg> b) {
                    return b.getValue().rounds - a.getValue().rounds;
                }
            });
            return l;
        }
    }

    /**
     * book is written before builtFor, so a reader that sees the new revision also sees its book.
     * building stops a second background build from starting.
     */
    private static volatile Book book;
    private static volatile int builtFor = -1;
    private static volatile boolean building;
    /** Todes-Details der JSON-Mitschnitte sind je Runde gecacht. */
    private static final Map<Long, List<String[]>> DEATHS = new HashMap<Long, List<String[]>>();

    private StatsBook() { }

    /** Cache-Getter, stößt bei Bedarf den Hintergrund-Aufbau an und liefert bis dahin den alten Stand (anfangs `null`). */
    public static Book get() {
        // Returns the previous book, or null before the first build, while a rebuild runs. Callers
        // must handle both.
        final List<RoundArchive.Entry> list = RoundArchive.list();
        if (book == null || builtFor != RoundArchive.revision()) {
            if (!building) {
                building = true;
                // Kopie für den Hintergrund-Thread.
                final List<RoundArchive.Entry> copy = new ArrayList<RoundArchive.Entry>(list);
                final int rev = RoundArchive.revision();
                Thread t = new Thread(new Runnable() {
                    @Override public void run() {
                        // On an exception builtFor stays old, so the next get starts another
                        // attempt. building is always reset in finally.
                        try { book = build(copy); builtFor = rev; }
                        catch (Exception e) { BwLog.LOG.warn("Statistik: Auswertung fehlgeschlagen", e); }
                        finally { building = false; }
                    }
                }, "BwClient-StatsBook");
                t.setDaemon(true); t.start();
            }
        }
        return book;
    }

    /** Sofortiges Bauen im aufrufenden Thread. */
    public static Book now() {
        // Builds synchronously without checking the building flag, so it can run at the same time
        // as a background build.
        List<RoundArchive.Entry> list = new ArrayList<RoundArchive.Entry>(RoundArchive.list());
        if (book == null || builtFor != RoundArchive.revision()) {
            book = build(list);
            builtFor = RoundArchive.revision();
        }
        return book;
    }

    /**
     * Only entries without sharedBy count. Entry ids serve both as the chronological sort key and
     * as the timestamp in milliseconds.
     */
    private static Book build(List<RoundArchive.Entry> list) {
        Book b = new Book();
        // Geteilte Runden werden nicht mit in die eigenen Zahlen eingerechnet.
        List<RoundArchive.Entry> own = new ArrayList<RoundArchive.Entry>();
        for (RoundArchive.Entry e : list) if (e.sharedBy == null || e.sharedBy.isEmpty()) own.add(e);
        own.sort((x, y) -> Long.compare(x.id, y.id)); // chronologisch für Streak/Trend
        Calendar today = Calendar.getInstance();
        int streak = 0, index = 0;
        // ~12 Blöcke für den Trend, je ≥5 Runden.
        b.blockSize = Math.max(5, (own.size() + 11) / 12);
        // blockSize is at least 5 and otherwise ceil(n/12). 100 rounds give (100+11)/12 = 9 per
        // block; 30 rounds give 5 per block, which makes 6 blocks.
        for (RoundArchive.Entry e : own) {
            int bi = index++ / b.blockSize;
            while (b.blocks.size() <= bi) b.blocks.add(new Agg());
            // Each element is {cause, killer, seconds as a string, "1"/"0" final}, in file order.
            List<String[]> deaths = deaths(e.id); // {cause, killer, t, fin}
            Calendar c = Calendar.getInstance(); c.setTimeInMillis(e.id);
            // Days ago as the difference of local calendar dates. Rounds in the future or outside the
            // windows get a negative or large value and skip the day buckets.
            int ago = (int) ChronoUnit.DAYS.between(c.toInstant().atZone(c.getTimeZone().toZoneId()).toLocalDate(),
                    today.toInstant().atZone(today.getTimeZone().toZoneId()).toLocalDate());
            Agg map = null;
            if (e.map != null && !e.map.isEmpty()) {
                map = b.maps.get(e.map);
                if (map == null) b.maps.put(e.map, map = new Agg());
            }
            // A null slot is skipped. That happens with no map name, or when the round is outside
            // the 14-day window.
            Agg[] targets = {
                    b.all,
                    map,
                    (ago >= 0 && ago < 14) ? b.days[13 - ago] : null,
                    b.hours[c.get(Calendar.HOUR_OF_DAY)],
                    b.blocks.get(bi),
            };
            // Death details are merged into each target separately, so every bucket gets its own
            // causes and killers.
            for (Agg a : targets) {
                if (a == null) continue;
                a.add(e);
                boolean first = true;
                for (String[] d : deaths) {
                    a.causes.merge(d[0],1, Integer::sum);
                    if (d[1] != null && !d[1].isEmpty()) a.killers.merge(d[1],1, Integer::sum);
                    if ("1".equals(d[3])) a.finalDeaths++;
                    // Only the first death in the file counts. If its seconds value does not
                    // parse, that round adds nothing to the first-death average.
                    if (first) {
                        first = false;
                        try { a.firstDeathSum += Integer.parseInt(d[2]); a.firstDeathN++; }
                        catch (NumberFormatException ignored) { }
                    }
                }
            }
            // Pro-Aggregat der letzten 30 Tage
            if (ago >= 0 && ago < 30) {
                // The 30-day aggregates receive add and addPro only, so their causes, killers and
                // finalDeaths stay empty.
                ProStats.Values pro = RoundArchive.proStats(e.id);
                b.pro30.add(e); b.pro30.addPro(pro);
                b.proDays[29 - ago].add(e); b.proDays[29 - ago].addPro(pro);
            }
            // Any loss resets the streak to 0. After the loop, streak holds the wins at the end of
            // the list.
            streak = e.won ? streak + 1 : 0;
            b.bestStreak = Math.max(b.bestStreak, streak);
            b.recent.add(new int[]{e.score, e.won ? 1 : 0});
        }
        // The trailing block is dropped only if more than two blocks exist and it holds less than
        // half a block. For example, 100 rounds in blocks of 9 leave 1 round in block 12; since
        // 1×2 < 9, 11 blocks remain. recent is then cut to the last 30 by removing from the front.
        b.currentStreak = streak;
        // Letzten Block unter halber Blockgröße für den Trend nicht separat führen.
        if (b.blocks.size() > 2 && b.blocks.get(b.blocks.size() - 1).rounds * 2 < b.blockSize)
            b.blocks.remove(b.blocks.size() - 1);
        while (b.recent.size() > 30) b.recent.remove(0);
        return b;
    }

    /** {cause, killer, t, fin} je Tod aus dem JSON-Mitschnitt einer Runde (gecacht; ohne Datei: leer). */
    private static List<String[]> deaths(long id) {
        // Lookup and insert lock separately, so two threads may both read the same file. Both
        // results are equivalent.
        synchronized (DEATHS) { List<String[]> hit = DEATHS.get(id); if (hit != null) return hit; }
        List<String[]> out = new ArrayList<String[]>();
        File f = new File(ClientConfig.dataFile("runden"), id + ".json.gz");
        if (f.isFile()) {
            try (Reader rd = new InputStreamReader(new GZIPInputStream(new FileInputStream(f)),
                    StandardCharsets.UTF_8)) {
                // If parsing fails partway, the deaths read so far are kept. Missing fields
                // default to "?", null killer, "0" seconds and "0" final.
                JsonObject o = new JsonParser().parse(rd).getAsJsonObject();
                if (o.has("deaths")) {
                    for (JsonElement el : o.getAsJsonArray("deaths")) {
                        JsonObject d = el.getAsJsonObject();
                        out.add(new String[]{
                                d.has("c") ? d.get("c").getAsString() : "?",
                                d.has("k") ? d.get("k").getAsString() : null,
                                d.has("s") ? d.get("s").getAsString() : "0",
                                d.has("f") && d.get("f").getAsBoolean() ? "1" : "0",
                        });
                    }
                }
            } catch (Exception e) { BwLog.LOG.info("Statistik: Runde " + id + " ohne Tode lesbar: " + e); }
        }
        // Empty results are cached too, so a missing or unreadable file is never retried for this
        // id.
        synchronized (DEATHS) { DEATHS.put(id, out); }
        return out;
    }

    /**
     * Map-Erfahrung fürs Lobby-Briefing. Nur eigene Mitschnitte zählen in die Kennzahlen.
     * @return Zeilen für den Briefing-Absatz, leer ohne Erfahrung
     */
    public static java.util.List<String> mapKnowledge(String map, boolean en) {
        // Uses the cached book and never blocks. Before the first build finishes, this returns an
        // empty list.
        Book b = get();  // beim allerersten Aufruf noch ohne Auswertung
        if (b == null || map == null) return Collections.emptyList();
        Agg m = null;
        // The map name is matched case-insensitively. If several keys match, the last one wins.
        for (java.util.Map.Entry<String, Agg> e : b.maps.entrySet())
            if (e.getKey().equalsIgnoreCase(map)) m = e.getValue();
        java.util.List<String> out = new java.util.ArrayList<String>();
        if (m == null || m.rounds == 0) return out;

        // The difference is shown only with at least 3 rounds and 10 or more points. For example,
        // 60 % here against 45 % overall shows "+15". A negative diff already carries its minus
        // sign.
        int diff = m.winPct() - b.all.winPct();
        out.add(en ? m.rounds + " rounds here, " + m.winPct() + "% wins"
                  + (m.rounds >= 3 && Math.abs(diff) >= 10
                        ? " (" + (diff > 0 ? "+" : "") + diff + " vs. your average)" : "")
             : m.rounds + (m.rounds == 1 ? " Runde hier, " : " Runden hier, ") + m.winPct() + " % Siege"
                  + (m.rounds >= 3 && Math.abs(diff) >= 10
                        ? " (" + (diff > 0 ? "+" : "") + diff + " zu deinem Schnitt)" : ""));

        String cause = m.topCause();
        // Unboxing is safe here because topCause only returns keys present in causes.
        int causeN = cause == null ? 0 : m.causes.get(cause);
        if (cause != null && causeN >= 2) // erst ab zwei Toden derselben Ursache
            out.add(en ? "You die here mostly by: " + cause + " (" + causeN + "×)"
                       : "Hier stirbst du meist durch: " + cause + " (" + causeN + "×)");

        if (m.firstDeathN >= 2) { // erst ab zwei Runden mit Tod
            // Integer average in seconds, shown as m:ss. For example, 205 s gives 3:25.
            int s = m.firstDeathSum / m.firstDeathN;
            out.add(en ? "First death on average after " + s / 60 + ":"
                          + String.format("%02d", s % 60) + ""
                       : "Erster Tod im Schnitt nach " + s / 60 + ":"
                          + String.format("%02d", s % 60) + " min");
        }
        String killer = m.topKiller();
        if (killer != null && m.killers.get(killer) >= 2)
            out.add(en ? "Killed you most here: " + killer : "Hat dich hier am öftesten getötet: " + killer);
        if (m.rounds >= 2) // Ø-Leistung auf der Map
            out.add(String.format(en ? "Per round: %.1f kills, %.1f finals, %.1f beds"
                                     : "Pro Runde: %.1f Kills, %.1f Finals, %.1f Betten",
                    m.avg(m.kills), m.avg(m.finals), m.avg(m.beds)));
        out.addAll(MapTips.lines(map, en));
        out.addAll(DefenseStats.lines(map, en));
        return out;
    }
}
