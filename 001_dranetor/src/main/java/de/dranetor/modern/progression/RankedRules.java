/*
 * Computes a player's ranked state by replaying their stored rounds in time order. compute()
 * filters and dedupes the rounds by id, which it treats as epoch milliseconds throughout. It then
 * walks every season from the earliest round up to now. Each round becomes a Game whose Elo is
 * built from twelve parts, in RESULT..PARTY order, and added to the rating. The rating carries
 * across seasons with a halfway reset. Weekly missions, the win streak, the daily first win and
 * the rank shield are state carried through the replay, so results depend on replaying from the
 * start. tier() and rankName() map a rating to its tier and division for display.
 */
package de.dranetor.modern.progression;

import de.dranetor.modern.social.Roles;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ranked rules of the modern client: an own Elo from the player's real Bedwars rounds, Bronze to
 * Ascendant, in seasons of 28 days. The first five rated rounds of a season are placement. The
 * tiers, seasons, missions and the Elo of a round follow the 1.8.9 part's Ranked; the parts of a
 * round are the twelve the progression screen lists.
 */
public final class RankedRules {
    public static final String[] TIERS = {"Bronze", "Silber", "Gold", "Platin", "Diamant", "Meister", "Ascendant"};
    /** Lowest Elo of each tier; Bronze's divisions start at 800. */
    private static final int[] FLOOR = {0, 1000, 1300, 1600, 1900, 2200, 2500};
    private static final int BRONZE_LOW = 800;
    /** XP for the highest tier of a finished season. */
    private static final int[] REWARD_XP = {100, 150, 200, 300, 400, 550, 750};
    private static final int START = 1000, PLACEMENT = 5;
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    /** Start of season 1 (Berlin, Monday 5 October 2026); before it lies the pre-season 0. */
    private static final long EPOCH = LocalDate.of(2026, 10, 5).atStartOfDay(BERLIN).toInstant().toEpochMilli();
    /**
     * SEASON_MS is 28 times DAY_MS.
     */
    private static final long SEASON_MS = 2_419_200_000L, DAY_MS = 86_400_000L;
    /** Part indices, in the order of the progression screen's labels. */
    private static final int RESULT = 0, PERFORMANCE = 1, LOBBY = 2, MVP = 3, FINALE = 4, STREAK = 5, FIRST_WIN = 6,
            MISSION = 7, SHIELD = 8, COMEBACK = 9, LEAVER = 10, PARTY = 11;
    /** {kind, German text, goal}. Three a week, picked by the week number. */
    private static final String[][] MISSIONS = {
            {"wins", "Gewinne %d Runden", "3"},
            {"beds", "Zerstöre %d Betten", "4"},
            {"finals", "Erziele %d Final Kills", "8"},
            {"games", "Spiele %d gewertete Runden", "6"},
            {"streak", "Gewinne %d Runden in Folge", "2"},
            {"mvp", "Sei %d-mal der Beste deines Teams", "2"}};

    private RankedRules() {}

    /** One recorded round; stored with Gson, so the field names are the JSON keys. */
    public static final class Entry {
        public long id;
        public String map = "";
        public String sharedBy = "";
        public boolean won, sim, unrated, mvp, crashed, abrupt, disconnect, party;
        public int kills, finals, beds, deaths, score, durationSec, place, teams;
        /** Measured lobby strength 0..1000, -1 = unknown. */
        public int lobby = -1;
    }

    /** One rated game of a season. */
    public static final class Game {
        public long id;
        public String map = "";
        public boolean won;
        public int delta, after;
        /** Elo parts in the order of the progression screen's labels. */
        public int[] parts = new int[12];
    }

    /** One season: its rated games and where the rating started and peaked. */
    public static final class Season {
        public int number, rounds, peak, unrated;
        /**
         * start is the rating when the season began and feeds goalXp. rated counts rated games
         * against PLACEMENT.
         */
        int start, rated;
        public final List<Game> games = new ArrayList<>();

        /**
         * Season n begins (n-1)*SEASON_MS after EPOCH. The pre-season 0 reports 0 and is finished
         * once EPOCH is reached.
         */
        public long begins() { return number <= 0 ? 0L : EPOCH + (number - 1) * SEASON_MS; }
        public boolean finished(long now) { return now >= (number <= 0 ? EPOCH : begins() + SEASON_MS); }
    }

    /** A weekly mission; each one finished adds 10 Elo. */
    public static final class Mission {
        public String de;
        public int goal, progress;
        public boolean done;
        int kind;
    }

    /** The whole ranked history of one owner. */
    public static final class State {
        public int rating = START, rated, streak, bestStreak, shield;
        public final List<Season> seasons = new ArrayList<>();
        public final List<Mission> missions = new ArrayList<>();

        /** Placement of the current season is done. */
        public boolean placed() { return rated >= PLACEMENT; }
        /**
         * Needs at least one season, which compute() always adds.
         */
        public Season current() { return seasons.get(seasons.size() - 1); }

        /** Newest game, or null. */
        public Game last() {
            // Walks back over seasons, so empty recent seasons are skipped in favour of the newest
            // one that has a game.
            for (int i = seasons.size() - 1; i >= 0; i--)
                if (!seasons.get(i).games.isEmpty()) return seasons.get(i).games.getLast();
            return null;
        }

        /** Highest tier reached in a placed season; -1 = none. */
        public int bestTier() {
            int best = -1;
            // Seasons that never finished placement don't count, whatever their peak.
            for (Season s : seasons) if (s.rated >= PLACEMENT) best = Math.max(best, tier(s.peak));
            return best;
        }
    }

    /** Tier of an Elo value, 0..6. */
    public static int tier(int rating) {
        // The scan goes from the top tier down, so the first floor reached is the tier. For
        // example, 1299 gives 1 and 1300 gives 2; anything below 1000 gives 0.
        for (int t = FLOOR.length - 1; t > 0; t--) if (rating >= FLOOR[t]) return t;
        return 0;
    }

    /** Tier name with its division, e.g. "Platin II"; the top tier has none. */
    public static String rankName(int rating) {
        int t = tier(rating);
        if (t >= FLOOR.length - 1) return TIERS[t];
        // Each tier below the top is cut into three divisions of its Elo range. For Platin the low
        // end is 1600 and the range is 300: below 1700 is III, below 1800 is II, and the rest is
        // I. Bronze uses 800 as its low end, so 850 is below 867 and gives III, and every rating
        // under 800 is also III.
        int low = t == 0 ? BRONZE_LOW : FLOOR[t], range = FLOOR[t + 1] - low;
        String division = rating < low + (int) Math.ceil(range / 3.0) ? "III" : rating < low + (int) Math.ceil(range * 2 / 3.0) ? "II" : "I";
        return TIERS[t] + " " + division;
    }

    /**
     * The tier is clamped to 0..6, so -1, meaning no placed season, still gets the Bronze XP.
     */
    public static int rewardXp(int tier) { return REWARD_XP[Math.max(0, Math.min(REWARD_XP.length - 1, tier))]; }

    /**
     * A negative goal means no goal and never counts as reached.
     */
    public static boolean goalReached(State s, int goal) { return goal >= 0 && s.placed() && tier(s.current().peak) >= goal; }

    /** XP for a season goal: more for higher goals and for goals far above the season's start. */
    public static int goalXp(State s, int goal) { return 40 + 30 * goal + 20 * Math.max(0, goal - tier(s.current().start)); }

    /** Season of a time: 0 before the first season, then one every 28 days. */
    public static int season(long now) { return now < EPOCH ? 0 : 1 + (int) ((now - EPOCH) / SEASON_MS); }

    /** Berlin calendar day of a time, as epoch day. */
    public static long dayOf(long now) { return Instant.ofEpochMilli(now).atZone(BERLIN).toLocalDate().toEpochDay(); }

    /** Elo effect of the lobby strength: harder lobbies give more for a win and cost less for a loss. */
    public static int lobbyElo(int lobby) { return lobby < 0 ? 0 : Math.max(-3, Math.min(5, Math.round((lobby - 200) / 60f))); }

    /**
     * The Monday of the Berlin week containing t, so every time in one week maps to the same epoch
     * day.
     */
    private static long weekOf(long t) { return Instant.ofEpochMilli(t).atZone(BERLIN).toLocalDate().with(DayOfWeek.MONDAY).toEpochDay(); }

    private static List<Mission> missions(long week) {
        List<Mission> out = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            Mission m = new Mission();
            // Steps of 2 over six kinds always give three different kinds, either all even or all
            // odd indices. For example, week 20000 gives 2, 4 and 0: finals, streak and wins.
            m.kind = (int) Math.floorMod(week + 2L * k, (long) MISSIONS.length);
            m.goal = Integer.parseInt(MISSIONS[m.kind][2]);
            m.de = String.format(MISSIONS[m.kind][1], m.goal);
            out.add(m);
        }
        return out;
    }

    /** Counts one rated game towards the week's missions; returns how many it finished. */
    private static int count(List<Mission> week, Entry e, int streak) {
        int finished = 0;
        for (Mission m : week) {
            if (m.done) continue;
            String kind = MISSIONS[m.kind][0];
            int add = switch (kind) { case "wins" -> e.won ? 1 : 0; case "beds" -> e.beds; case "finals" -> e.finals;
                case "games" -> 1; case "mvp" -> e.mvp ? 1 : 0; default -> 0; };
            // A streak mission takes the best current streak rather than adding, while the others
            // add this game's amount.
            m.progress = kind.equals("streak") ? Math.max(m.progress, streak) : m.progress + add;
            // Progress is capped at the goal. A done mission is skipped later, so each mission
            // finishes at most once.
            if (m.progress >= m.goal) { m.progress = m.goal; m.done = true; finished++; }
        }
        return finished;
    }

    private static int sum(int[] p) { int s = 0; for (int v : p) s += v; return s; }

    /**
     * Replays the history in start order. Simulated, shared and crashed rounds and rounds after
     * now don't count, paused rounds are listed as unrated, every other round gets its Elo.
     * pending is a round not yet stored; it replaces a stored round with the same id.
     */
    public static State compute(List<Entry> history, Entry pending, long now) {
        Map<Long, Entry> byId = new LinkedHashMap<>();
        // Within history the first entry with an id wins. A pending round replaces it and isn't
        // held to the id <= now limit.
        for (Entry e : history) if (counts(e) && e.id <= now) byId.putIfAbsent(e.id, e);
        if (pending != null && counts(pending)) byId.put(pending.id, pending);
        List<Entry> rounds = new ArrayList<>(byId.values());
        rounds.sort((a, b) -> Long.compare(a.id, b.id));
        State s = new State();
        int floor = Roles.ratingFloor();
        // Replay starts at the older of the first round's season and now's season, so seasons
        // without rounds in between still get created and reset.
        int first = rounds.isEmpty() ? season(now) : Math.min(season(rounds.getFirst().id), season(now));
        Season cur = null;
        long week = Long.MIN_VALUE, winDay = Long.MIN_VALUE;
        List<Mission> weekMissions = new ArrayList<>();
        int ri = 0, topTier = -1, losses = 0;
        for (int n = first; n <= season(now); n++) {
            // A new season moves the rating halfway towards 1000.
            if (cur != null) s.rating = Math.max(floor, Math.round((s.rating + START) / 2f));
            cur = new Season();
            cur.number = n;
            cur.start = cur.peak = s.rating;
            s.seasons.add(cur);
            // Shields and the tier reached this season don't carry into a new season.
            s.shield = 0;
            topTier = -1;
            // rounds is sorted by id, so each season takes a run of consecutive rounds, and ri
            // carries on into the next season.
            for (; ri < rounds.size() && season(rounds.get(ri).id) == n; ri++) {
                Entry e = rounds.get(ri);
                // Unrated rounds only count. They don't touch streak, losses, missions or the
                // first-win day.
                if (e.unrated) { cur.unrated++; continue; }
                if (weekOf(e.id) != week) { week = weekOf(e.id); weekMissions = missions(week); }
                Game g = new Game();
                g.id = e.id;
                g.map = e.map == null ? "" : e.map;
                g.won = e.won;
                int[] p = g.parts;
                // Expected score against a fixed 1000 opponent. At 1000 it is 0.5, so a win gives
                // 16 and a loss -16. At 1400 it is about 0.91, so a win gives 3 and a loss -29.
                double expected = 1.0 / (1.0 + Math.pow(10, (START - s.rating) / 400.0));
                p[RESULT] = (int) Math.round(32 * ((e.won ? 1 : 0) - expected));
                // Example: 2 kills, 1 final, 1 bed, 1 death and score 70 give 2 + 2 + 3 - 1 + 2 =
                // 8, inside the clamp of -5..10.
                p[PERFORMANCE] = Math.max(-5, Math.min(10, e.kills + 2 * e.finals + 3 * e.beds - e.deaths + Math.round((e.score - 50) / 10f)));
                // A win gains at least 2, a loss costs at least 2.
                int base = p[RESULT] + p[PERFORMANCE];
                // The correction goes into PERFORMANCE. A win with RESULT 3 and PERFORMANCE -5 has
                // a base of -2, so PERFORMANCE rises by 4.
                if (e.won && base < 2) p[PERFORMANCE] += 2 - base;
                if (!e.won && base > -2) p[PERFORMANCE] += -2 - base;
                // A loss on a good final place costs less: second of eight keeps half of the loss off.
                if (!e.won && e.teams > 1 && e.place > 1 && e.place <= e.teams)
                    p[RESULT] += Math.round(-(p[RESULT] + p[PERFORMANCE]) * (1f - (e.place - 1f) / (e.teams - 1f)) * 0.5f);
                if (!e.won && e.abrupt) p[RESULT] -= 5;
                // On a loss the lobby part is halved with integer division, so 5 becomes 2 and -3
                // becomes -1.
                p[LOBBY] = e.won ? lobbyElo(e.lobby) : lobbyElo(e.lobby) / 2;
                if (e.mvp) p[MVP] = e.won ? 3 : 2;
                // s.streak still holds the wins before this one: 2 gives 2, 3 gives 4, and 4 or
                // more give 6.
                if (e.won && s.streak >= 2) p[STREAK] = Math.min(6, 2 * (s.streak - 1));
                // winDay changes only on a win, so only the first win of each Berlin day gets the
                // 5.
                if (e.won && dayOf(e.id) != winDay) { p[FIRST_WIN] = 5; winDay = dayOf(e.id); }
                if (e.won && losses >= 2) p[COMEBACK] = 3;
                if (!e.won && e.disconnect) p[LEAVER] = -sum(p) / 2;
                // A loss never turns into a gain through the bonuses above.
                if (!e.won && sum(p) > -1) p[PERFORMANCE] -= sum(p) + 1;
                // A won party round gains a quarter less; the last three days of a season add a quarter.
                if (e.won && e.party && sum(p) > 0) p[PARTY] = -Math.round(sum(p) * 0.25f);
                // This runs after the party cut, so the finale quarter is taken from the already
                // reduced sum. Season 0 has no end and never gets it.
                if (cur.number >= 1 && cur.begins() + SEASON_MS - e.id <= 3 * DAY_MS && sum(p) > 0) p[FINALE] = Math.round(sum(p) * 0.25f);
                // The streak is updated before count(), so a streak mission sees this win.
                s.streak = e.won ? s.streak + 1 : 0;
                losses = e.won ? 0 : losses + 1;
                p[MISSION] = 10 * count(weekMissions, e, s.streak);
                int next = s.rating + sum(p);
                // The rank shield holds the tier floor after a promotion, a few losses long.
                int tierFloor = FLOOR[tier(s.rating)];
                // cur.rated counts the games before this one, so shields apply from the sixth
                // rated game of the season.
                if (cur.rated >= PLACEMENT && next < tierFloor && s.shield > 0) {
                    p[SHIELD] = tierFloor - next;
                    s.shield--;
                    next = tierFloor;
                }
                // When the role floor lifts next, delta is larger than the sum of the parts.
                g.delta = Math.max(floor, next) - s.rating;
                s.rating += g.delta;
                g.after = s.rating;
                cur.games.add(g);
                cur.rounds++;
                cur.rated++;
                cur.peak = Math.max(cur.peak, s.rating);
                s.bestStreak = Math.max(s.bestStreak, s.streak);
                // Reaching a higher tier than before this season arms three shields.
                if (cur.rated >= PLACEMENT) {
                    int t = tier(s.rating);
                    // The first placed game only records its tier. A later game in a higher tier
                    // arms three shields, which the block above spends one loss at a time.
                    if (topTier >= 0 && t > topTier) s.shield = 3;
                    topTier = Math.max(topTier, t);
                }
            }
        }
        // cur is always set, because the season loop runs at least once.
        s.rated = cur.rated;
        // Missions last counted in an earlier week are replaced by fresh ones for this week, with
        // no progress.
        s.missions.addAll(weekOf(now) == week ? weekMissions : missions(weekOf(now)));
        return s;
    }

    /**
     * A round counts unless it is simulated, shared by someone (a non-empty sharedBy) or crashed.
     */
    private static boolean counts(Entry e) { return !e.sim && (e.sharedBy == null || e.sharedBy.isEmpty()) && !e.crashed; }
}
