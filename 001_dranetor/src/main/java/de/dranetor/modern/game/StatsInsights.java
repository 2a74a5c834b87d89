/*
 * Aggregates one owner's round history into an immutable Summary: totals, per-day win counts for
 * the last 14 calendar days with rounds, and per-map-and-mode rows. compute rejects more than 200
 * rounds or an owner that is not 32 lowercase hex characters. Rounds of other owners and repeated
 * ids are skipped. Rounds that are undecided, partial or badly timed are counted as excluded.
 */
package de.dranetor.modern.game;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Bounded, immutable statistics projections of the round history. */
public final class StatsInsights {
    /**
     * NaN when there are no rounds; for example, 3 wins in 4 rounds gives 75.0.
     */
    public record Day(String date, int rounds, int wins) { public double percent() { return rounds == 0 ? Double.NaN : wins * 100d / rounds; } }
    public record MapRow(String name, String mode, int rounds, int wins, long beds, long finals, long deaths, long seconds) { public double percent() { return rounds == 0 ? Double.NaN : wins * 100d / rounds; } }
    public record Summary(int rounds, int wins, int excluded, long kills, long deaths, long finals, long finalDeaths, long beds, long clicks, long aimed, long hits, long seconds, int bestCombo, List<Day> days, List<MapRow> maps) {
        public double percent() { return rounds == 0 ? Double.NaN : wins * 100d / rounds; } }
    public static Summary compute(List<RoundData> history, String owner) {
        if (history.size() > 200 || !owner.matches("[a-f0-9]{32}")) throw new IllegalArgumentException("Statistikbereich");
        HashSet<String> unique = new HashSet<>();
        TreeMap<String, int[]> days = new TreeMap<>();
        HashMap<String, List<RoundData>> maps = new HashMap<>();
        List<RoundData> accepted = new ArrayList<>();
        int wins = 0, excluded = 0, combo = 0; long kills = 0, deaths = 0, finals = 0, finalDeaths = 0, beds = 0, clicks = 0, aimed = 0, hits = 0, seconds = 0;
        for (RoundData round : history) {
            // Foreign and duplicate rounds are skipped without counting as excluded.
            if (!owner.equals(round.owner) || !unique.add(round.id)) continue;
            // Excludes aborted or running rounds, partial joins, a missing start and an end before
            // the start.
            if (!round.decided() || round.partial || round.started <= 0 || round.ended < round.started) { excluded++; continue; }
            accepted.add(round); boolean won = round.outcome.equals("WIN"); if (won) wins++;
            kills += round.kills; deaths += round.deaths; finals += round.finals; finalDeaths += round.finalDeaths; beds += round.beds;
            // Hits by aim are clicks minus misses, floored at 0; for example, 10 clicks and 12
            // misses gives 0.
            clicks += round.clicks; aimed += Math.max(0, round.clicks - round.misses); hits += round.hitsGiven; seconds += round.seconds();
            // bestCombo is the single highest value over every fight of every accepted round.
            for (var fight : round.fights) combo = Math.max(combo, fight.bestCombo);
            // Days are Berlin calendar dates in ISO form, so the TreeMap orders them
            // chronologically.
            String day = Instant.ofEpochMilli(round.started).atZone(ZoneId.of("Europe/Berlin")).toLocalDate().toString();
            int[] counts = days.computeIfAbsent(day, k -> new int[2]); counts[0]++; if (won) counts[1]++;
            // Groups by stripped, lower-cased map and mode joined by a newline. Rounds with a
            // blank map still count in the totals but get no map row.
            if (!round.map.isBlank()) maps.computeIfAbsent(round.map.strip().toLowerCase(Locale.ROOT) + "\n" + round.mode.strip().toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(round);
        }
        ArrayList<Day> dayRows = new ArrayList<>();
        for (var entry : days.entrySet()) dayRows.add(new Day(entry.getKey(), entry.getValue()[0], entry.getValue()[1]));
        // Keeps only the latest 14 days; with 20 days, entries 6 to 19 remain.
        if (dayRows.size() > 14) dayRows = new ArrayList<>(dayRows.subList(dayRows.size() - 14, dayRows.size()));
        ArrayList<MapRow> mapRows = new ArrayList<>();
        // The display name and mode come from the first round in the group, keeping its original
        // case.
        for (List<RoundData> rows : maps.values()) { RoundData first = rows.getFirst(); mapRows.add(new MapRow(first.map.strip(), first.mode.strip(), rows.size(),
                (int)rows.stream().filter(r -> r.outcome.equals("WIN")).count(), rows.stream().mapToLong(r -> r.beds).sum(), rows.stream().mapToLong(r -> r.finals).sum(),
                rows.stream().mapToLong(r -> r.deaths).sum(), rows.stream().mapToLong(RoundData::seconds).sum())); }
        // Most-played first, then alphabetical by name and mode for a stable order.
        mapRows.sort(Comparator.comparingInt(MapRow::rounds).reversed().thenComparing(MapRow::name).thenComparing(MapRow::mode));
        return new Summary(accepted.size(), wins, excluded, kills, deaths, finals, finalDeaths, beds, clicks, aimed, hits, seconds, combo, List.copyOf(dayRows), List.copyOf(mapRows));
    }
    /**
     * Returns "—" for a zero denominator, otherwise two decimals in the root locale; for example,
     * 7 and 3 give "2.33".
     */
    public static String ratio(long numerator, long denominator) { return denominator == 0 ? "—" : String.format(java.util.Locale.ROOT, "%.2f", (double)numerator / denominator); }
    private StatsInsights() {}
}
