/*
 * Builds a fixed summary of how strong a lobby is, then turns it into one German status line. of()
 * walks the player list once. It splits the other players into those with usable looked-up stats
 * and those known only by the star seen in chat. It then picks a level that indexes LEVELS, from
 * the FKDR average or, when no stats exist, from the star average. line() reads the stored fields
 * back and chooses one of three texts by level and loaded.
 */
package de.dranetor.modern.lobby;

import de.dranetor.client.stats.api.PlayerStats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

/**
 * One look at the lobby: its players and the strength estimated from their FKDR and stars, as the
 * 1.8.9 part's lobby rating does it. level -1 means no data yet.
 */
public record LobbySnapshot(List<Player> players, int level, double fkdr, double star, int loaded, int total,
                            List<String> threats) {
    /** A lobby player; team is the tab prefix letter ('?' unknown), star the level seen in chat. */
    public record Player(UUID id, String name, char team, Integer star) {}

    public static final String[] LEVELS = {"Leicht", "Mittel", "Schwer", "Extrem"};

    /**
     * The compact constructor copies both lists, so a snapshot keeps the lobby as it was when
     * built even if the caller later edits its own list.
     */
    public LobbySnapshot { players = List.copyOf(players); threats = List.copyOf(threats); }

    /**
     * Every player but self counts. Players with usable stats give the FKDR average and the
     * threats; stars fill in where stats are missing. Average FKDR from 1.5 is "Mittel", from 3
     * "Schwer", from 6 "Extrem"; three players with FKDR 4 or 500 stars make it at least "Schwer".
     */
    public static LobbySnapshot of(List<Player> players, UUID self, Function<UUID, PlayerStats> lookup) {
        List<PlayerStats> ok = new ArrayList<>();
        double starSum = 0;
        int starN = 0, total = 0;
        for (Player p : players) {
            // The own player counts neither towards total nor towards any average.
            if (p.id().equals(self)) continue;
            total++;
            PlayerStats s = lookup.apply(p.id());
            // A player with stats adds their stats level to the star average. A failed or missing
            // lookup falls back to the chat star. A player with neither still raises total but
            // adds nothing to any average.
            if (s != null && s.isOk()) { ok.add(s); starSum += s.level; starN++; }
            else if (p.star() != null) { starSum += p.star(); starN++; }
        }
        double star = starN == 0 ? 0 : starSum / starN;
        if (ok.isEmpty()) {
            // Without any stats the star average decides alone. For example, stars 200 and 400
            // average 300, which gives level 2 "Schwer". With no stars and no stats the level is
            // -1.
            int level = starN == 0 ? -1 : star < 100 ? 0 : star < 250 ? 1 : star < 500 ? 2 : 3;
            return new LobbySnapshot(players, level, 0, star, 0, total, List.of());
        }
        double fkdr = ok.stream().mapToDouble(PlayerStats::fkdr).average().orElse(0);
        // Example: FKDRs 1, 2 and 4 average 2.33, which is level 1. Only one of them reaches 4, so
        // the rule on the next line leaves the level at 1.
        int level = fkdr < 1.5 ? 0 : fkdr < 3 ? 1 : fkdr < 6 ? 2 : 3;
        if (ok.stream().filter(s -> s.fkdr() >= 4 || s.level >= 500).count() >= 3) level = Math.max(level, 2);
        // The three strongest players with FKDR 2 or more, strongest first.
        List<String> threats = ok.stream().filter(s -> s.fkdr() >= 2).sorted(Comparator.comparingDouble(PlayerStats::fkdr).reversed())
            .limit(3).map(s -> s.name + " (" + String.format(Locale.ROOT, "%.2f", s.fkdr()) + ")").toList();
        return new LobbySnapshot(players, level, fkdr, star, ok.size(), total, threats);
    }

    /** The text the HUD and Jarvis show. */
    public String line() {
        if (level < 0) return "Lobby: noch keine Daten";
        // loaded is 0 with a level of 0 or more only when stars alone were known, so no FKDR
        // average is shown.
        if (loaded == 0) return "Lobby " + LEVELS[level] + " · nur Sterne: Ø " + Math.round(star) + "✫";
        return "Lobby " + LEVELS[level] + " · Ø FKDR " + String.format(Locale.ROOT, "%.2f", fkdr) + " · Ø "
            + Math.round(star) + "✫ · " + loaded + "/" + total + " geladen";
    }
}
