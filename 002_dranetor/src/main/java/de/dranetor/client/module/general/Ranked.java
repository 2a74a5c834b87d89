/*
 * Derives the whole ranked history by replaying every counting archived round through compute().
 * Elo, seasons, shields and weekly missions are never stored; only the pause, season goal, claimed
 * rewards and league places persist in ranked.json. get() caches the result, recomputes when the
 * archive revision, the day or the pending round changes, and then pays season rewards once
 * through rewards(). afterRound() injects the just-finished round as pending, so it is rated
 * before the archive stores it. The remaining methods read the State for the screens, chat, the
 * friends league and uploads.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.extra.LobbyRating;
import de.dranetor.client.gui.CustomMenus;
import de.dranetor.client.gui.RankedScreen;
import de.dranetor.client.gui.SeasonEndScreen;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.io.File;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Ranked: eine eigene Elo-Wertung aus deinen echten Bedwars-Runden (Rundenarchiv), von Bronze bis
 * Ascendant. Saisons dauern 28 Tage; die ersten fünf gewerteten Runden einer Saison sind
 * Platzierung, danach zählt jede Runde. Sieg oder Niederlage, deine Leistung, die Stärke der Lobby,
 * Serien, MVP, Platz und Wochen-Missionen ergeben die Elo einer Runde. Beim Saisonwechsel rückt die
 * Wertung zur Hälfte Richtung 1000, und der höchste Rang der alten Saison bringt Karriere-XP.
 */
public final class Ranked extends Module {

    // ---------------------------------------------------------------- Ränge

    public static final String[] TIERS = {"Bronze", "Silber", "Gold", "Platin", "Diamant", "Meister", "Ascendant"};
    /**
     * Same order and length as TIERS; tierName() bounds the index by TIERS.length for both.
     */
    public static final String[] TIERS_EN = {"Bronze", "Silver", "Gold", "Platinum", "Diamond", "Master", "Ascendant"};
    /** Lowest Elo of each tier. */
    public static final int[] FLOOR = {0, 1000, 1300, 1600, 1900, 2200, 2500};
    /**
     * Indexed by tier, like CHAT and REWARD_XP.
     */
    public static final int[] COLOR = {0xFFCD7F32, 0xFFC0C8D4, 0xFFFACC15, 0xFF5EEAD4, 0xFF60A5FA, 0xFFA855F7, 0xFFF472B6};
    private static final String[] CHAT = {"§6", "§7", "§e", "§b", "§9", "§5", "§d"};
    /** XP for the highest tier of a finished season. */
    private static final int[] REWARD_XP = {100, 150, 200, 300, 400, 550, 750};
    /** Bronze's divisions start here. */
    private static final int BRONZE_LOW = 800;
    /**
     * START is the first rating, the field strength in the expectation and the soft-reset target.
     * PLACEMENT is the number of rated games per season before a rank shows.
     */
    static final int START = 1000, PLACEMENT = 5;

    /** Start of season 1 (Berlin, Monday 5 October 2026); before it lies the pre-season 0. */
    public static final long EPOCH = LocalDate.of(2026, 10, 5).atStartOfDay(ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli();
    /**
     * 28 × 86,400,000 ms = 2,419,200,000 ms. Seasons advance in these fixed steps from EPOCH,
     * independent of clock changes.
     */
    static final long SEASON_MS = 2_419_200_000L, DAY_MS = 86_400_000L;
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");

    /** Global place and field size, from the friends server. */
    public static volatile int globalPlace, globalOf;

    public Ranked() {
        super("ranked", "Ranked", "Eigene Wertung aus deinen Runden – Bronze bis Ascendant, Saisons, Liga mit Freunden",
                Category.FORTSCHRITT);
    }

    @Override public String icon() {
        return "trophy";
    }

    @Override public void init() {
        // The supplier is read each time the setting is shown, so the line follows the current
        // state.
        add(new InfoSetting("status", "Stand", () -> Collections.singletonList(statusLine())));
        add(new ButtonSetting("open", "Ranked öffnen", () -> {
            Minecraft mc = Minecraft.func_71410_x();
            // The current screen is passed to the ranked screen as its parent.
            mc.func_147108_a(new RankedScreen(mc.field_71462_r));
        }));
        // Registration is what delivers GuiOpenEvent to onOpen.
        SafeEvents.register(this);
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private static String statusLine() {
        State s = get();
        if (s == null) return tr("Deine Runden werden gewertet …", "Rating your rounds …");
        // During placement the count is capped for display, e.g. "Placement 3/5".
        return s.placed() ? rankName(s.rating) + " · " + s.rating + " Elo" + (paused() ? tr(" · pausiert", " · paused") : "")
                : tr("Platzierung ", "Placement ") + Math.min(PLACEMENT, s.rated) + "/" + PLACEMENT;
    }

    /** Tier of an Elo value, 0..6. */
    public static int tier(int rating) {
        // Scans from the top: 1650 fails 2500, 2200 and 1900 and meets 1600, giving 3. Anything
        // below 1000, negatives included, is tier 0.
        for (int t = FLOOR.length - 1; t > 0; t--) if (rating >= FLOOR[t]) return t;
        return 0;
    }

    public static String tierName(int tier) {
        // -1 shows a dash; values above the top tier show the top tier.
        if (tier < 0) return "–";
        return (Lang.english() ? TIERS_EN : TIERS)[Math.min(tier, TIERS.length - 1)];
    }

    public static String chatColor(int tier) {
        return tier < 0 ? "§8" : CHAT[Math.min(tier, CHAT.length - 1)];
    }

    private static int low(int tier) {
        // Bronze's divisions and progress are measured from 800 rather than its floor 0, over
        // 800..1000.
        return tier == 0 ? BRONZE_LOW : FLOOR[tier];
    }

    /** Division 3 (lowest) to 1 within a tier; 0 in the top tier. */
    public static int division(int rating) {
        int t = tier(rating);
        if (t >= FLOOR.length - 1) return 0;
        // Gold: lo 1300, range 300, cuts at 1400 and 1500, so 1399 is III, 1450 II, 1500 I.
        // Bronze: lo 800, range 200, cuts at 800 + ceil(66.7) = 867 and 800 + ceil(133.3) = 934;
        // every rating below 867, including below 800, is III.
        int lo = low(t), range = FLOOR[t + 1] - lo;
        if (rating < lo + (int) Math.ceil(range / 3.0)) return 3;
        return rating < lo + (int) Math.ceil(range * 2 / 3.0) ? 2 : 1;
    }

    /** Tier name with its division, e.g. "Platin II". */
    public static String rankName(int rating) {
        int d = division(rating);
        // Index 0 of the numerals is unused, so divisions 1..3 index it directly.
        return tierName(tier(rating)) + (d == 0 ? "" : " " + new String[] {"", "I", "II", "III"}[d]);
    }

    /** How far through its tier a rating is, 0..1; in the top tier 500 Elo above its floor are full. */
    public static float progress(int rating) {
        int t = tier(rating);
        // Gold 1450 gives (1450 - 1300) / 300 = 0.5, and Ascendant 2750 gives 250 / 500 = 0.5.
        // Bronze below 800 goes negative and is clamped to 0.
        float p = t >= FLOOR.length - 1 ? (rating - FLOOR[t]) / 500f : (rating - low(t)) / (float) (FLOOR[t + 1] - low(t));
        return Math.max(0f, Math.min(1f, p));
    }

    public static int rewardXp(int tier) {
        // Out-of-range tiers are clamped, so -1 pays the Bronze reward.
        return REWARD_XP[Math.max(0, Math.min(REWARD_XP.length - 1, tier))];
    }

    // ---------------------------------------------------------------- Saisons

    /** Season of a time: 0 before {@link #EPOCH}, then one every 28 days. */
    public static int season(long t) {
        // E.g. 30 days after EPOCH gives 1 + 30 / 28 = 2 by integer division.
        return t < EPOCH ? 0 : 1 + (int) ((t - EPOCH) / SEASON_MS);
    }

    public static int currentSeason() {
        return season(System.currentTimeMillis());
    }

    static long seasonBegins(int n) {
        // Season 0 spans from time 0 up to EPOCH.
        return n <= 0 ? 0L : EPOCH + (n - 1) * SEASON_MS;
    }

    static long seasonEnds(int n) {
        return n <= 0 ? EPOCH : seasonBegins(n) + SEASON_MS;
    }

    /** A new season moves the rating halfway towards 1000. */
    public static int softReset(int rating) {
        // Rounds half up: 1800 → 1400, 1601 → round(1300.5) = 1301, 600 → 800. Never below
        // Roles.ratingFloor().
        return Math.max(Roles.ratingFloor(), Math.round((rating + START) / 2f));
    }

    /** Time left as "12 Tage" or "5 Std.". */
    public static String daysLeft(long ms) {
        // Whole days are truncated, so 2.9 days read as 2 days. Under a day the hours are
        // truncated but shown as at least 1, so 20 minutes read as "1 h".
        if (ms <= 0) return tr("endet jetzt", "ending now");
        long days = ms / DAY_MS;
        if (days >= 1) return days + (Lang.english() ? (days == 1 ? " day" : " days") : (days == 1 ? " Tag" : " Tage"));
        return Math.max(1, ms / 3_600_000L) + tr(" Std.", " h");
    }

    /** The last three days of a season add a quarter to every gain. */
    static boolean finale(long t) {
        int n = season(t);
        // True while at most three days remain in a numbered season; season 0 never has a finale.
        // compute() applies it to a round's start time.
        return n >= 1 && seasonEnds(n) - t <= 3 * DAY_MS;
    }

    public static boolean finaleNow() {
        return finale(System.currentTimeMillis());
    }

    // ---------------------------------------------------------------- Daten

    /** One game of a season. */
    public static final class Game {
        /**
         * id is the round's start time, the same value that sorts the replay and picks season and
         * week.
         */
        public long id;
        public String map = "";
        public boolean won, shielded;
        /**
         * delta is the change actually applied, after shield and rating floor; bonus copies the
         * streak part.
         */
        public int delta, after, bonus, kills, finals, beds, deaths;
        /** Elo parts in {@link #PARTS} order. */
        public int[] parts = new int[PARTS_DE.length];
    }

    /** One season: its rated games and where the rating started, peaked and ended. */
    public static final class Season {
        /**
         * start, peak and end are ratings. compute() raises rounds and rated together for each
         * rated game, while unrated counts paused rounds.
         */
        public int number, rounds, wins, peak, start, end, bestStreak, rated, unrated;
        public final List<Game> games = new ArrayList<>();

        public long begins() { return seasonBegins(number); }
        public long ends() { return seasonEnds(number); }
        public boolean finished() { return System.currentTimeMillis() >= ends(); }
        /**
         * Placement status of this season only, from its own rated count.
         */
        boolean placed() { return rated >= PLACEMENT; }
    }

    /** A weekly mission; done missions add 10 Elo. */
    public static final class Mission {
        public String de, en;
        /**
         * progress never exceeds goal; count() caps it when the mission is done.
         */
        public int goal, progress;
        public boolean done;
        /** Row of {@link #MISSIONS}. */
        int kind;
    }

    /** The whole ranked history. */
    public static final class State {
        /**
         * rating is the rating after the last replayed game, rated is copied from the current
         * season at the end of compute(), and shield is the number of protected losses left this
         * season.
         */
        public int rating = START, rated, streak, bestStreak, shield;
        public final List<Season> seasons = new ArrayList<>();
        public final List<Mission> missions = new ArrayList<>();

        /** Placement of the current season is done. */
        public boolean placed() { return rated >= PLACEMENT; }
        /**
         * Never empty after compute(), which always creates at least the season of now.
         */
        public Season current() { return seasons.get(seasons.size() - 1); }

        /** Newest game, or null. */
        public Game last() {
            // Searches back through seasons, so with no game this season it returns the last game
            // of an earlier one.
            for (int i = seasons.size() - 1; i >= 0; i--)
                if (!seasons.get(i).games.isEmpty()) return seasons.get(i).games.get(seasons.get(i).games.size() - 1);
            return null;
        }

        /** Highest tier reached in a placed season; -1 = none. */
        public int bestTier() {
            int best = -1;
            // peak starts at the season's opening rating, so a placed season counts its soft-reset
            // start even if every game after it lowered the rating.
            for (Season s : seasons) if (s.placed()) best = Math.max(best, tier(s.peak));
            return best;
        }
    }

    /** A row of the friends league. */
    public static final class LeagueRow {
        public String name;
        /** -1 = no rank this season. */
        public int rating;
        public boolean me;
        /** Places moved since yesterday, up is positive. */
        public int move;
    }

    // ---------------------------------------------------------------- Elo einer Runde

    static final String[] PARTS_DE = {"Ergebnis", "Leistung", "Lobby", "Endplatz", "Siegesserie", "MVP", "Platzierung",
            "Saison-Finale", "Rang-Schutz", "Wochen-Mission", "Mitspieler weg", "Vorzeitig verlassen"};
    /**
     * Both label arrays are indexed by the part constants below and must keep their order and the
     * length of Game.parts.
     */
    static final String[] PARTS_EN = {"Result", "Performance", "Lobby", "Final place", "Win streak", "MVP", "Placement",
            "Season finale", "Rank shield", "Weekly mission", "Teammate left", "Left early"};
    /**
     * Part indices into Game.parts; sum() adds all of them to give a round's raw change.
     */
    static final int RESULT = 0, PERFORMANCE = 1, LOBBY = 2, PLACE = 3, STREAK = 4, MVP = 5, PLACEMENT_PART = 6,
            FINALE = 7, SHIELD = 8, MISSION = 9, DISCONNECT = 10, ABRUPT = 11;

    /**
     * Elo change of a plain round: an Elo expectation against a 1000 field (K 32), plus the
     * performance (kills, finals, beds, deaths and the coach score around 50), doubled during
     * placement. A win gains at least 2, a loss costs at least 2.
     */
    public static int delta(int rating, boolean won, int kills, int finals, int beds, int deaths, int score, boolean placement) {
        // Only the base parts are filled here; lobby, place, streak and the other parts come only
        // from compute().
        int[] p = new int[PARTS_DE.length];
        base(p, rating, won, kills, finals, beds, deaths, score, placement);
        return sum(p);
    }

    private static void base(int[] p, int rating, boolean won, int kills, int finals, int beds, int deaths, int score, boolean placement) {
        // Expected score against a 1000 field: 0.5 at 1000, and at 1400 it is 1 / (1 + 10^-1) ≈
        // 0.909.
        double expected = 1.0 / (1.0 + Math.pow(10, (START - rating) / 400.0));
        // At 1000 a win gives round(32 · 0.5) = 16 and a loss -16. At 1400 a win gives round(2.9)
        // = 3 and a loss round(-29.1) = -29.
        p[RESULT] = (int) Math.round(32 * ((won ? 1 : 0) - expected));
        // E.g. 3 kills, 1 final, 1 bed, 2 deaths and score 70: 3 + 2 + 3 - 2 + 2 = 8, then clamped
        // to -5..10.
        int perf = kills + 2 * finals + 3 * beds - deaths + Math.round((score - 50) / 10f);
        p[PERFORMANCE] = Math.max(-5, Math.min(10, perf));
        int sum = p[RESULT] + p[PERFORMANCE];
        // The top-up goes into PERFORMANCE, which can then leave its -5..10 range: a win at 1400
        // (3) with perf -5 sums to -2, so PERFORMANCE becomes -1 and the total reaches the minimum
        // of 2.
        if (won && sum < 2) p[PERFORMANCE] += 2 - sum;
        // A loss at 600 with perf 10: RESULT is round(-2.9) = -3 and the sum 7, so PERFORMANCE
        // becomes 1 and the total -2.
        if (!won && sum > -2) p[PERFORMANCE] += -2 - sum;
        // Placement repeats result plus performance as a separate part, doubling the round; the
        // copy is taken before compute() adds lobby and the other parts.
        if (placement) p[PLACEMENT_PART] = p[RESULT] + p[PERFORMANCE];
    }

    private static int sum(int[] p) {
        int s = 0;
        for (int v : p) s += v;
        return s;
    }

    /** Elo effect of the lobby's average star: harder lobbies give more for a win and cost less for a loss. */
    static int lobbyElo(int lobby) {
        // -1 (unknown) gives 0. An average star of 320 gives round(2) = 2, 500 gives 5 (the cap),
        // 0 gives round(-3.33) = -3.
        return lobby < 0 ? 0 : Math.max(-3, Math.min(5, Math.round((lobby - 200) / 60f)));
    }

    // ---------------------------------------------------------------- Wochen-Missionen

    /** {kind, German text, English text, goal}. Three a week, picked by the week number. */
    private static final String[][] MISSIONS = {
            {"wins", "Gewinne %d Runden", "Win %d games", "3"},
            {"beds", "Zerstöre %d Betten", "Destroy %d beds", "4"},
            {"finals", "Erziele %d Final Kills", "Get %d final kills", "8"},
            {"games", "Spiele %d gewertete Runden", "Play %d rated games", "6"},
            {"streak", "Gewinne %d Runden in Folge", "Win %d games in a row", "2"},
            {"mvp", "Sei %d-mal der Beste deines Teams", "Be your team's best %d times", "2"}};

    static long weekOf(long t) {
        // Epoch day of the Monday of the Berlin week that contains t; compute() uses it to switch
        // mission sets and as their seed.
        LocalDate d = Instant.ofEpochMilli(t).atZone(BERLIN).toLocalDate();
        return d.with(DayOfWeek.MONDAY).toEpochDay();
    }

    private static List<Mission> missions(long week) {
        List<Mission> out = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            // Rows week, week + 2 and week + 4 modulo 6, so a week gets three distinct rows of one
            // parity: week key 7 gives rows 1, 3 and 5. floorMod keeps negative keys in range.
            String[] m = MISSIONS[(int) Math.floorMod(week + 2L * k, (long) MISSIONS.length)];
            Mission mi = new Mission();
            mi.kind = (int) Math.floorMod(week + 2L * k, (long) MISSIONS.length);
            mi.goal = Integer.parseInt(m[3]);
            mi.de = String.format(m[1], mi.goal);
            mi.en = String.format(m[2], mi.goal);
            out.add(mi);
        }
        return out;
    }

    /** Counts one rated game towards the week's missions; returns how many missions it finished. */
    private static int count(List<Mission> week, Game g, int streak, boolean mvp) {
        // Done missions are skipped, so progress stops at the goal and a mission pays only once.
        int finished = 0;
        for (Mission m : week) {
            if (m.done) continue;
            String kind = MISSIONS[m.kind][0];
            // Streak missions add nothing here; unknown kinds add 0.
            int add = kind.equals("wins") ? (g.won ? 1 : 0) : kind.equals("beds") ? g.beds : kind.equals("finals") ? g.finals
                    : kind.equals("games") ? 1 : kind.equals("mvp") ? (mvp ? 1 : 0) : 0;
            // A streak mission takes the best win streak seen this week, so two wins in a row
            // finish a goal of 2 even after earlier losses. Other kinds add up.
            m.progress = kind.equals("streak") ? Math.max(m.progress, streak) : m.progress + add;
            if (m.progress >= m.goal) {
                m.progress = m.goal;
                m.done = true;
                finished++;
            }
        }
        return finished;
    }

    // ---------------------------------------------------------------- Berechnung

    /** Whether an archived round takes part in Ranked at all. */
    static boolean counts(RoundArchive.Entry e) {
        // Simulated, shared and crashed rounds are left out entirely, not even listed as unrated.
        return !e.sim && e.sharedBy.isEmpty() && !e.crashed;
    }

    /**
     * Replays the whole history in start order. Rounds that don't count are skipped, paused rounds
     * are listed as unrated, every other round gets its Elo. {@code pending} is a round not yet in
     * the archive (it replaces an archived round with the same id).
     */
    public static State compute(List<RoundArchive.Entry> history, RoundArchive.Entry pending, long now) {
        // putIfAbsent keeps the first archived entry of each id and ignores rounds stamped after
        // now. The pending round then replaces an archived one with the same id.
        Map<Long, RoundArchive.Entry> byId = new LinkedHashMap<>();
        for (RoundArchive.Entry e : history) if (counts(e) && e.id <= now) byId.putIfAbsent(e.id, e);
        if (pending != null && counts(pending)) byId.put(pending.id, pending);
        List<RoundArchive.Entry> rounds = new ArrayList<>(byId.values());
        rounds.sort((a, b) -> Long.compare(a.id, b.id));

        State s = new State();
        int floor = Roles.ratingFloor();
        // min keeps the first season no later than the season of now, even for a pending round
        // stamped ahead of now.
        int first = rounds.isEmpty() ? season(now) : Math.min(season(rounds.get(0).id), season(now));
        Season cur = null;
        int topTierThisSeason = -1;
        long week = Long.MIN_VALUE;
        List<Mission> weekMissions = new ArrayList<>();
        int ri = 0;
        // Every season from first to now is created, empty ones included, so each skipped season
        // applies one more soft reset: 1800 across two empty seasons becomes 1400 and then 1200.
        for (int n = first; n <= season(now); n++) {
            if (cur != null) s.rating = softReset(s.rating);
            cur = new Season();
            cur.number = n;
            cur.start = cur.peak = cur.end = s.rating;
            s.seasons.add(cur);
            // Shields never carry over into a new season.
            s.shield = 0;
            topTierThisSeason = -1;
            // rounds is sorted by id, so one index ri walks them across all seasons.
            for (; ri < rounds.size() && season(rounds.get(ri).id) == n; ri++) {
                RoundArchive.Entry e = rounds.get(ri);
                // Paused rounds change neither rating, streak nor missions; they are only counted.
                if (e.unrated) {
                    cur.unrated++;
                    continue;
                }
                // Missions switch only when the week changes, not at a season border, so progress
                // carries across a border within the same week.
                if (weekOf(e.id) != week) {
                    week = weekOf(e.id);
                    weekMissions = missions(week);
                }
                Game g = new Game();
                g.id = e.id;
                g.map = e.map == null ? "" : e.map;
                g.won = e.won;
                g.kills = e.kills;
                g.finals = e.finals;
                g.beds = e.beds;
                g.deaths = e.deaths;
                int[] p = g.parts;
                // Placement is decided by games already rated this season, so the first PLACEMENT
                // games of every season count double.
                base(p, s.rating, e.won, e.kills, e.finals, e.beds, e.deaths, e.score, cur.rated < PLACEMENT);
                // A loss gets half the lobby part, truncated toward zero: 5 becomes 2, -3 becomes
                // -1.
                p[LOBBY] = e.won ? lobbyElo(e.lobby) : lobbyElo(e.lobby) / 2;
                // Softens a loss that did not end last: with 4 teams and place 2 the factor is 1 -
                // 1/3, and half of that comes back, so 18 lost gives round(18 · 0.667 · 0.5) = 6.
                // Last place gets 0.
                if (!e.won && e.teams > 1 && e.place > 1 && e.place <= e.teams)
                    p[PLACE] = Math.round(-(p[RESULT] + p[PERFORMANCE]) * (1f - (e.place - 1f) / (e.teams - 1f)) * 0.5f);
                // s.streak still counts the wins before this one: the third win in a row gives 2,
                // the fourth 4, from the fifth on 6.
                if (e.won && s.streak >= 2) p[STREAK] = Math.min(6, 2 * (s.streak - 1));
                if (e.mvp) p[MVP] = e.won ? 3 : 2;
                // Halves the loss so far: -20 gets +10. Integer division truncates, so -15 gets +7
                // and becomes -8.
                if (!e.won && e.disconnect) p[DISCONNECT] = -(sum(p)) / 2;
                if (!e.won && e.abrupt) p[ABRUPT] = -5;
                // A loss never turns into a gain through the bonuses above.
                if (!e.won && sum(p) > -1) p[PERFORMANCE] -= sum(p) + 1;
                // Finale boosts only gains, over all parts set so far: +20 gives +5. Missions and
                // shield come later and are not boosted.
                if (finale(e.id) && sum(p) > 0) p[FINALE] = Math.round(sum(p) * 0.25f);
                // The streak is updated before count(), so a streak mission already sees this win.
                s.streak = e.won ? s.streak + 1 : 0;
                // 10 Elo for each mission this game finished.
                p[MISSION] = 10 * count(weekMissions, g, s.streak, e.mvp);
                int next = s.rating + sum(p);
                // The rank shield holds the tier floor after a promotion, a few losses long.
                int tierFloor = FLOOR[tier(s.rating)];
                // Only after placement, while shields remain and when this game would fall below
                // the tier's floor; the shortfall is recorded as the SHIELD part.
                if (cur.placed() && next < tierFloor && s.shield > 0) {
                    p[SHIELD] = tierFloor - next;
                    s.shield--;
                    g.shielded = true;
                    next = tierFloor;
                }
                // Roles.ratingFloor() overrides everything else, so at the bottom g.delta can
                // differ from sum(p); g.delta is the change actually applied.
                g.delta = Math.max(floor, next) - s.rating;
                g.bonus = p[STREAK];
                s.rating += g.delta;
                g.after = s.rating;
                cur.games.add(g);
                cur.rounds++;
                cur.rated++;
                cur.wins += g.won ? 1 : 0;
                cur.peak = Math.max(cur.peak, s.rating);
                cur.end = s.rating;
                s.bestStreak = Math.max(s.bestStreak, s.streak);
                cur.bestStreak = Math.max(cur.bestStreak, s.streak);
                // Reaching a higher tier than before this season arms three shields.
                if (cur.placed()) {
                    int t = tier(s.rating);
                    // topTierThisSeason is -1 until the first placed game sets it, so the tier
                    // held when placement ends never arms shields; only a later rise above the
                    // best tier seen does.
                    if (topTierThisSeason >= 0 && t > topTierThisSeason) s.shield = 3;
                    topTierThisSeason = Math.max(topTierThisSeason, t);
                }
            }
        }
        // After the loop cur is the season of now, so State.placed() reflects the current season
        // only.
        s.rated = cur.rated;
        long thisWeek = weekOf(now);
        // The replayed missions are reused when the last rated game fell in this week; otherwise
        // the week starts with fresh missions at zero progress.
        s.missions.addAll(thisWeek == week ? weekMissions : missions(thisWeek));
        return s;
    }

    // ---------------------------------------------------------------- Zustand

    private static State state;
    /**
     * Together with stateDay and statePending, the cache keys that decide whether get() must
     * recompute.
     */
    private static int stateRevision = Integer.MIN_VALUE;
    private static long stateDay = Long.MIN_VALUE;
    /**
     * pending is a finished round not yet in the archive. statePending is the one the cached state
     * was built with, compared by identity.
     */
    private static RoundArchive.Entry pending, statePending;
    private static JsonObject data;
    /** Set when the file exists but cannot be read; save() then leaves the file as it is. */
    private static boolean unreadable;
    /**
     * Set by rewards() and taken, once, by onOpen().
     */
    private static Season seasonEndPending;

    /** The ranked state from the round archive, recomputed when the archive or the day changes. */
    public static synchronized State get() {
        long now = System.currentTimeMillis();
        // The pending round stays until the archive holds it.
        if (pending != null) for (RoundArchive.Entry e : RoundArchive.list()) if (e.id == pending.id) { pending = null; break; }
        // Also recomputes on each new UTC day (now / DAY_MS), so season and week borders take
        // effect without new rounds, and after refresh() has cleared the state.
        if (state == null || stateRevision != RoundArchive.revision() || stateDay != now / DAY_MS || statePending != pending) {
            try {
                state = compute(RoundArchive.list(), pending, now);
                stateRevision = RoundArchive.revision();
                stateDay = now / DAY_MS;
                statePending = pending;
                // Runs after every recompute; the stored claim keys keep each reward to a single
                // payment.
                rewards(state, now);
            } catch (RuntimeException e) {
                BwLog.LOG.warn("Ranked nicht berechnet: " + e);
                // On failure the previous state, possibly null, is returned and the cache keys
                // stay old, so the next call tries again.
                return state;
            }
        }
        return state;
    }

    /** Forces a new computation on the next {@link #get()}. */
    public static synchronized void refresh() {
        state = null;
    }

    public static int currentRating() {
        State s = get();
        // -1 before placement in the current season.
        return s != null && s.placed() ? s.rating : -1;
    }

    public static int bestTier() {
        State s = get();
        return s == null ? -1 : s.bestTier();
    }

    public static int bestStreak() {
        State s = get();
        return s == null ? 0 : s.bestStreak;
    }

    private static File file() {
        return ClientConfig.dataFile("ranked.json");
    }

    /** Stored ranked data: pause, season goal, claimed rewards, league places, role. */
    public static synchronized JsonObject data() {
        if (data == null) {
            data = new JsonObject();
            try {
                File f = file();
                // Read once per run; a failed parse leaves an empty object and sets unreadable.
                if (f.isFile()) data = new JsonParser().parse(JsonFiles.read(f)).getAsJsonObject();
            } catch (Exception e) {
                BwLog.LOG.warn("Ranked-Daten nicht lesbar: " + e);
                unreadable = true;
            }
        }
        return data;
    }

    public static synchronized void save() {
        JsonObject d = data();
        // data() runs first so that unreadable is known before deciding whether to write.
        if (unreadable) return;
        try {
            JsonFiles.writeAtomic(file(), d.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Ranked-Daten nicht gespeichert: " + e);
        }
    }

    private static JsonObject object(String key) {
        JsonElement e = data().get(key);
        // A missing or non-object entry is replaced by an empty object in memory only; callers
        // save when needed.
        if (e == null || !e.isJsonObject()) {
            data().add(key, new JsonObject());
            e = data().get(key);
        }
        return e.getAsJsonObject();
    }

    /**
     * Pays each finished season's tier XP and each reached season goal once, and queues the
     * season-end screen for the next title menu.
     */
    private static void rewards(State s, long now) {
        // Maps season number to the tier already paid for it.
        JsonObject claimed = object("claimed");
        boolean changed = false;
        for (Season se : s.seasons) {
            String key = String.valueOf(se.number);
            // Skips season 0, seasons not over at now, seasons without rated games and seasons
            // already claimed.
            if (se.number < 1 || now < se.ends() || se.rounds == 0 || claimed.has(key)) continue;
            int t = tier(se.peak);
            claimed.addProperty(key, t);
            // Pays by the season's peak even if placement was never finished.
            Career.xp(rewardXp(t), "Saison " + se.number + " · " + tierName(t));
            // With several unclaimed seasons only the last one in the loop is kept for the screen.
            seasonEndPending = se;
            changed = true;
        }
        int g = goal();
        // One key per season, so a goal pays once per season even if it is changed after being
        // reached.
        String done = "goalDone" + currentSeason();
        // goal() is -1 unless a goal was set for the current season.
        if (g >= 0 && goalReached(s, g) && !data().has(done)) {
            data().addProperty(done, g);
            Career.xp(goalXp(s, g), "Saisonziel " + tierName(g));
            changed = true;
        }
        if (changed) save();
    }

    /** The season-end screen goes in front of the next title menu. */
    @SubscribeEvent public void onOpen(GuiOpenEvent event) {
        Season se = seasonEndPending;
        // Only one of the two title menus is replaced, and only while the checked client field is
        // null; otherwise the screen stays queued.
        if (se == null || Minecraft.func_71410_x().field_71441_e != null
                || !(event.gui instanceof GuiMainMenu || event.gui instanceof CustomMenus.MainMenu)) return;
        seasonEndPending = null;
        // The season-end screen receives the menu it replaces.
        event.gui = new SeasonEndScreen(event.gui, se);
    }

    // ---------------------------------------------------------------- Pause und Runde

    public static boolean paused() {
        JsonElement e = data().get("pause");
        // A missing or non-primitive entry means not paused.
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static synchronized void setPause(boolean on) {
        data().addProperty("pause", on);
        save();
    }

    /** A round is being recorded right now. */
    public static boolean roundRunning() {
        return AiCoach.currentRound() != null;
    }

    /** Switches the pause; refused (false) while a round runs. */
    public static boolean togglePause() {
        // Refused while AiCoach has a current round.
        if (roundRunning()) return false;
        setPause(!paused());
        return true;
    }

    /** The friends server's stored pause wins, but never in the middle of a round. */
    public static void setPauseFromServer(boolean want) {
        // Also skipped during a round; no save when nothing changes.
        if (!roundRunning() && want != paused()) setPause(want);
    }

    /** Lobby strength for the round record: average star of the waiting lobby, -1 unknown. */
    public static int lobbyNow() {
        LobbyRating.Result r = LobbyRating.get().current();
        // Unknown without a result, or when the level is negative and the result is not star-only
        // (&& binds before ||). Known values are clamped to 0..1000.
        if (r == null || r.level < 0 && !r.starOnly) return -1;
        return (int) Math.max(0, Math.min(1000, Math.round(r.avgStar)));
    }

    /** A finished round: rated at once, before the archive has stored it, and reported. */
    static void afterRound(AiCoach.RoundLog r) {
        // Simulated rounds would fail counts() anyway; returning early also sends no report.
        if (r.sim) return;
        RoundArchive.Entry e = new RoundArchive.Entry();
        e.id = r.start;
        e.map = r.map == null ? "" : r.map;
        e.won = r.won;
        e.kills = r.kills;
        e.finals = r.finals;
        e.beds = r.beds;
        // deaths is a list here and is stored as its size.
        e.deaths = r.deaths.size();
        e.score = r.score;
        e.durationSec = r.durationSec;
        e.lobby = r.lobby;
        e.unrated = r.unrated;
        e.mvp = AiCoach.bestOfTeam(r);
        e.place = r.place;
        e.teams = r.teams;
        e.abrupt = r.abrupt;
        e.disconnect = r.disconnectMate;
        e.party = AiCoach.partyMate(r);
        // The state is read before pending is set, so the chat line can compare old and new rating
        // and tier.
        State before = get();
        int oldRating = before == null ? START : before.rating;
        synchronized (Ranked.class) {
            // Setting pending makes the next get() recompute with this round included.
            pending = e;
        }
        State s = get();
        // get() can stay null when computing failed; then no report is sent.
        if (s == null) return;
        String line;
        if (e.unrated) line = "§7" + tr("Runde nicht gewertet (Pause)", "Game not rated (paused)");
        else {
            Game g = s.last();
            // Normally the last game's delta; without any game the rating difference is shown.
            int d = g == null ? s.rating - oldRating : g.delta;
            // A promotion mark appears only after placement, when the new tier is higher than the
            // old one.
            line = (d >= 0 ? "§g+" : "§h") + d + " Elo §8→ " + chatColor(tier(s.rating))
                    + (s.placed() ? rankName(s.rating) + " §7(" + s.rating + ")" : tr("Platzierung ", "Placement ") + s.rated + "/" + PLACEMENT)
                    + (s.placed() && tier(s.rating) > tier(oldRating) ? " §6▲ " + tr("Aufstieg!", "Promoted!") : "");
        }
        RoundReport.send("ranked", "§8» §d[Ranked] §r", SignalText.component(line));
    }

    // ---------------------------------------------------------------- Ziele und Prognosen

    /** Season goal tier, -1 = none for this season. */
    public static int goal() {
        JsonObject g = object("goal");
        // The goal is stored with its season number, so a goal from an earlier season reads as -1.
        if (!g.has("season") || g.get("season").getAsInt() != currentSeason()) return -1;
        return g.has("tier") ? g.get("tier").getAsInt() : -1;
    }

    /** Next goal: the tiers above the current one in turn, then none. */
    public static synchronized void cycleGoal() {
        State s = get();
        // At Gold (tier 2) with no goal, min is 3, so the goal becomes Platin; further presses
        // give 4, 5, 6, then 7, which lies past the tiers and stores -1, and the next press starts
        // over at min. A stored goal at or below the current tier jumps up to min.
        int min = s == null ? 0 : tier(s.rating) + 1, g = goal();
        int next = g < 0 ? min : g + 1;
        JsonObject o = new JsonObject();
        o.addProperty("season", currentSeason());
        o.addProperty("tier", next < TIERS.length && min < TIERS.length ? Math.max(next, min) : -1);
        data().add("goal", o);
        save();
    }

    public static boolean goalReached(State s, int goal) {
        // Needs placement and uses the current season's peak, so dropping below the goal later
        // still counts.
        return goal >= 0 && s.placed() && tier(s.current().peak) >= goal;
    }

    /** XP for a season goal: more for higher goals and for goals far above the season's start. */
    public static int goalXp(State s, int goal) {
        // E.g. goal Diamant (4) in a season that started in Gold (2): 40 + 120 + 40 = 200.
        int climb = Math.max(0, goal - tier(s.current().start));
        return 40 + 30 * goal + 20 * climb;
    }

    /** Elo per remaining day still needed for the goal. */
    public static int goalPerDay(State s, int goal) {
        // Days left are rounded up and at least 1: 2.5 days count as 3.
        long days = Math.max(1, (s.current().ends() - System.currentTimeMillis() + DAY_MS - 1) / DAY_MS);
        // Missing Elo to the goal tier's floor per day, rounded up, and 0 once past it: 150
        // missing over 3 days gives 50.
        return (int) Math.ceil(Math.max(0, FLOOR[goal] - s.rating) / (double) days);
    }

    /** Sum of the last five deltas and how many games that is. */
    public static int[] form(State s) {
        int sum = 0, n = 0;
        // Walks back from the newest game across seasons until five games or the history run out.
        for (int i = s.seasons.size() - 1; i >= 0 && n < 5; i--) {
            List<Game> gs = s.seasons.get(i).games;
            for (int k = gs.size() - 1; k >= 0 && n < 5; k--, n++) sum += gs.get(k).delta;
        }
        return new int[] {sum, n};
    }

    /** Expected Elo at the season's end at the current pace; -1 below three games. */
    public static int forecast(State s) {
        Season cur = s.current();
        // Requires three games and placement; placement games are still part of the pace.
        if (cur.rounds < 3 || !s.placed()) return -1;
        long now = System.currentTimeMillis();
        // At least one elapsed day, so the first hours of a season do not inflate the pace.
        double daysGone = Math.max(1, (now - cur.begins()) / (double) DAY_MS);
        double daysLeft = Math.max(0, (cur.ends() - now) / (double) DAY_MS);
        // Net change per elapsed day: +120 over 6 days with 10 days left predicts rating + 200,
        // never below the rating floor.
        double perDay = (cur.end - cur.start) / daysGone;
        return Math.max(Roles.ratingFloor(), (int) Math.round(s.rating + perDay * daysLeft));
    }

    /** Typical gain of a win for this player: mean gain of this season's wins, else a plain win. */
    private static int winGain(State s) {
        int sum = 0, n = 0;
        for (Game g : s.current().games) if (g.won) { sum += g.delta; n++; }
        // The fallback is a plain win with 1 kill, 1 final and 1 death at score 50, i.e. perf 2,
        // which at 1000 gives 16 + 2 = 18. The mean truncates, and the minimum of 1 keeps
        // winsToTier from dividing by zero.
        return Math.max(1, n >= 2 ? sum / n : delta(s.rating, true, 1, 1, 0, 1, 50, false));
    }

    /** Wins to the next tier and that tier, or null when there is none or placement runs. */
    public static int[] winsToTier(State s) {
        if (s == null || !s.placed()) return null;
        int t = tier(s.rating);
        if (t >= FLOOR.length - 1) return null;
        // E.g. 1550 with a typical win of 18: (1600 - 1550) / 18 = 2.78, rounded up to 3 wins to
        // tier 3.
        return new int[] {(int) Math.ceil((FLOOR[t + 1] - s.rating) / (double) winGain(s)), t + 1};
    }

    public static String winsToTierLine(State s) {
        int[] w = winsToTier(s);
        if (w == null) return null;
        return "~" + w[0] + (Lang.english() ? (w[0] == 1 ? " win to " : " wins to ") : (w[0] == 1 ? " Sieg bis " : " Siege bis "))
                + tierName(w[1]);
    }

    /** A warning in place of the next-rank line, or null. */
    public static String warnLine(State s) {
        if (paused()) return tr("Wertung pausiert – Runden zählen nicht", "Rating paused – games don't count");
        if (!s.placed()) return null;
        int t = tier(s.rating);
        // Warns above Bronze when no shield is left and the rating is less than 15 over the floor,
        // e.g. 1610 in Platin.
        if (t > 0 && s.shield == 0 && s.rating - FLOOR[t] < 15)
            return tr("Abstieg nach ", "Demotion to ") + tierName(t - 1) + tr(" droht", " is close");
        return null;
    }

    // ---------------------------------------------------------------- Auswertung

    /** Parts of a game's Elo change as {label, value}; zero parts are left out. */
    public static List<Object[]> breakdown(Game g) {
        List<Object[]> out = new ArrayList<>();
        // Zero parts are left out, so the list can be empty when everything cancelled to nothing.
        for (int i = 0; i < g.parts.length; i++)
            if (g.parts[i] != 0) out.add(new Object[] {(Lang.english() ? PARTS_EN : PARTS_DE)[i], g.parts[i]});
        return out;
    }

    /** Best map of these games by mean Elo, from two games on: {map, "+12"}; null without one. */
    public static String[] bestMap(List<Game> games) {
        Map<String, int[]> agg = new HashMap<>();
        for (Game g : games) {
            // Games without a map name are not grouped.
            if (g.map == null || g.map.isEmpty()) continue;
            int[] v = agg.computeIfAbsent(g.map, k -> new int[2]);
            v[0]++;
            v[1] += g.delta;
        }
        String best = null;
        float mean = 0;
        for (Map.Entry<String, int[]> e : agg.entrySet()) {
            if (e.getValue()[0] < 2) continue;
            float m = e.getValue()[1] / (float) e.getValue()[0];
            // Ties keep whichever map comes first in HashMap order, which is unspecified.
            if (best == null || m > mean) { best = e.getKey(); mean = m; }
        }
        if (best == null) return null;
        int r = Math.round(mean);
        return new String[] {best, (r >= 0 ? "+" : "") + r};
    }

    /**
     * What moves your Elo: mean Elo per game with a trait minus without it, each as
     * {German, English, value}, biggest first; a trait needs two games on each side.
     */
    public static List<Object[]> levers(State s) {
        List<Game> all = new ArrayList<>();
        for (Season se : s.seasons) all.addAll(se.games);
        // The third element selects the test in the loop below.
        Object[][] traits = {
                {"Bett zerstört", "Bed destroyed", 0}, {"2+ Final Kills", "2+ final kills", 1},
                {"Höchstens 1 Tod", "At most 1 death", 2}, {"5+ Kills", "5+ kills", 3}};
        List<Object[]> out = new ArrayList<>();
        for (Object[] t : traits) {
            int which = (int) t[2], with = 0, without = 0, sumWith = 0, sumWithout = 0;
            for (Game g : all) {
                boolean has = which == 0 ? g.beds > 0 : which == 1 ? g.finals >= 2 : which == 2 ? g.deaths <= 1 : g.kills >= 5;
                if (has) { with++; sumWith += g.delta; } else { without++; sumWithout += g.delta; }
            }
            // Difference of the means: games with a bed averaging +12 and games without averaging
            // -4 give 16.
            if (with >= 2 && without >= 2)
                out.add(new Object[] {t[0], t[1], sumWith / (double) with - sumWithout / (double) without});
        }
        // Largest first, so traits that cost Elo end up last.
        out.sort((a, b) -> Double.compare((double) b[2], (double) a[2]));
        return out;
    }

    /** The rules as lines for the ranked screen. */
    public static List<String> rules() {
        boolean en = Lang.english();
        // Only PLACEMENT is filled in from the code; the other numbers in these lines are literals
        // and must be changed together with the rules they describe.
        return Arrays.asList(
                en ? "§fEvery real Bed Wars game on a server counts; simulator, shared and crashed games don't."
                        : "§fJede echte Bedwars-Runde auf einem Server zählt; Simulator, geteilte und abgestürzte Runden nicht.",
                en ? "§7Win or loss against a 1000 field, plus kills, finals, beds, deaths and your coach score."
                        : "§7Sieg oder Niederlage gegen ein 1000er-Feld, dazu Kills, Finals, Betten, Tode und deine Coach-Note.",
                en ? "§7The first " + PLACEMENT + " games of a season are placement and count double."
                        : "§7Die ersten " + PLACEMENT + " Runden einer Saison sind Platzierung und zählen doppelt.",
                en ? "§7Strong lobbies give more, a good final place and a teammate leaving cost less."
                        : "§7Starke Lobbys bringen mehr, ein guter Endplatz und ein gegangener Mitspieler kosten weniger.",
                en ? "§7Win streaks add up to +6, MVP +3, weekly missions +10 each."
                        : "§7Siegesserien bringen bis +6, MVP +3, jede Wochen-Mission +10.",
                en ? "§7After a promotion, a rank shield holds your new tier for three losses."
                        : "§7Nach einem Aufstieg hält ein Rang-Schutz deinen neuen Rang drei Niederlagen lang.",
                en ? "§7The last three days of a season add 25% to every gain."
                        : "§7In den letzten drei Tagen einer Saison gibt es 25 % mehr auf jeden Gewinn.",
                en ? "§7Seasons last 28 days; then your Elo moves halfway towards 1000."
                        : "§7Saisons dauern 28 Tage; danach rückt deine Elo zur Hälfte Richtung 1000.",
                en ? "§7Pause: from the next game on, games don't count." : "§7Pause: ab der nächsten Runde zählen Runden nicht.");
    }

    // ---------------------------------------------------------------- Liga

    /** Friends with an Elo of the current season, and you, best first; unrated last. */
    public static List<LeagueRow> league() {
        Minecraft mc = Minecraft.func_71410_x();
        // The current account name, matched case-insensitively against friend names in the
        // overload.
        String me = mc.func_110432_I().func_111285_a();
        State s = get();
        // Shows -1, and so sorts last, while you are still in placement.
        return league(me, s != null && s.placed() ? s.rating : -1, FriendsOnline.friendStats());
    }

    static synchronized List<LeagueRow> league(String me, int myRating, Map<String, JsonObject> friends) {
        List<LeagueRow> rows = new ArrayList<>();
        LeagueRow mine = new LeagueRow();
        mine.name = me;
        mine.rating = myRating;
        mine.me = true;
        rows.add(mine);
        int season = currentSeason();
        for (Map.Entry<String, JsonObject> e : friends.entrySet()) {
            // Your own name in the friends map is skipped, so you appear only once.
            if (e.getKey().equalsIgnoreCase(me)) continue;
            JsonObject o = e.getValue();
            LeagueRow r = new LeagueRow();
            r.name = e.getKey();
            // A friend's elo counts when it carries no rseason or this season's; Elo from older
            // seasons becomes -1.
            r.rating = o.has("elo") && (!o.has("rseason") || o.get("rseason").getAsInt() == season) ? (int) o.get("elo").getAsDouble() : -1;
            rows.add(r);
        }
        // Highest rating first, ties by name ignoring case; -1 rows end up after all rated ones.
        rows.sort((a, b) -> a.rating != b.rating ? Integer.compare(b.rating, a.rating) : a.name.compareToIgnoreCase(b.name));
        // Places of yesterday: the last places seen before today.
        String today = LocalDate.now(BERLIN).toString();
        // Today's places are read from storage, so a restart during the day keeps the table.
        JsonObject places = object("ligaHeute");
        // On the first call of a new Berlin day today's places become yesterday's and a fresh
        // table starts; a missing ligaTag counts as a new day.
        if (!today.equals(data().has("ligaTag") ? data().get("ligaTag").getAsString() : "")) {
            data().add("ligaGestern", places);
            places = new JsonObject();
            data().add("ligaHeute", places);
            data().addProperty("ligaTag", today);
        }
        JsonObject yesterday = object("ligaGestern");
        int place = 0;
        boolean changed = false;
        for (LeagueRow r : rows) {
            // Unrated rows take no place and get no move.
            if (r.rating < 0) continue;
            place++;
            // Yesterday's place minus today's: 4th yesterday and 2nd now gives +2.
            if (yesterday.has(r.name)) r.move = yesterday.get(r.name).getAsInt() - place;
            // Only changed places are written, and save() runs only if at least one changed.
            if (!places.has(r.name) || places.get(r.name).getAsInt() != place) {
                places.addProperty(r.name, place);
                changed = true;
            }
        }
        if (changed) save();
        return rows;
    }

    /** Your place among rated friends and their number; null while you have no rank. */
    public static int[] leagueRank(State s) {
        if (!s.placed()) return null;
        int place = 0, total = 0;
        for (LeagueRow r : league()) {
            if (r.rating < 0) continue;
            total++;
            // Your place among rated rows only; 0 means you are not among them.
            if (r.me) place = total;
        }
        return place == 0 ? null : new int[] {place, total};
    }

    /** Friends who were above you at the last check. */
    private static Set<String> above;

    /** After a heartbeat: tells you when a friend has just overtaken you in the league. */
    public static void checkRival() {
        State s = get();
        if (s == null || !s.placed()) return;
        Set<String> now = new HashSet<>();
        // Only friends with a strictly higher rating count as above you.
        for (LeagueRow r : league()) if (!r.me && r.rating > s.rating) now.add(r.name);
        Set<String> before = above;
        above = now;
        // The first check after startup only records the set, so friends already above raise no
        // message.
        if (before == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Names new to the set since the last check are the ones that overtook you.
        for (String name : now)
            if (!before.contains(name) && mc.field_71439_g != null)
                mc.field_71439_g.func_145747_a(SignalText.component("§8» §d[Ranked] §f" + name
                        + tr(" hat dich in der Liga überholt.", " has overtaken you in the league.")));
    }

    // ---------------------------------------------------------------- Teilen

    /** Own Elo for friends, only once placed. */
    public static void addStats(JsonObject o) {
        State s = get();
        // Nothing is shared before placement, so friends see no Elo during it.
        if (s == null || !s.placed()) return;
        o.addProperty("elo", s.rating);
        // The season number lets league() on the receiving side drop Elo from older seasons.
        o.addProperty("rseason", s.current().number);
    }

    /** Extra profile fields next to rank and seasons. */
    public static void addWebFields(JsonObject f, State s) {
        f.addProperty("bestTier", s.bestTier());
        f.addProperty("bestStreak", s.bestStreak);
        int done = 0;
        // Counts only this week's done missions.
        for (Mission m : s.missions) done += m.done ? 1 : 0;
        f.addProperty("missions", done);
    }

    /** Saves the season card and shares it in #clips on the Ascend Discord. */
    public static void shareCard() {
        String base = AscendWeb.base(), token = FriendsOnline.TOKEN.get();
        State s = get();
        // Without a round this season the card is only saved locally, with no message.
        if (s == null || s.current().rounds == 0) {
            StatCards.season();
            return;
        }
        // Without a server base or token the card stays local and the player is told.
        if (base.isEmpty() || token.isEmpty()) {
            StatCards.season();
            say("§h" + tr("Kein Ascend-Server eingetragen – die Karte liegt nur lokal.", "No Ascend server set – the card is only saved locally."));
            return;
        }
        File dir = ClientConfig.dataFile("karten");
        // since is taken a second before the card is requested, so only files written afterwards
        // match; the newest matching file wins.
        long since = System.currentTimeMillis() - 1000L;
        String uuid = FriendsOnline.myUuid(Minecraft.func_71410_x());
        StatCards.season();
        // A separate thread, so waiting for the card and the upload do not block the caller.
        Thread t = new Thread(() -> {
            try {
                // The card is drawn on a worker of its own; wait up to 15 s for the new file.
                File card = null;
                // 60 checks 250 ms apart give the 15 s limit.
                for (int i = 0; i < 60 && card == null; i++) {
                    Thread.sleep(250);
                    File[] fs = dir.listFiles((d, n) -> n.endsWith("_saison.png"));
                    // A missing directory returns null and is treated as no card yet.
                    if (fs != null) for (File f : fs) if (f.lastModified() >= since && (card == null || f.lastModified() > card.lastModified())) card = f;
                }
                if (card == null) throw new java.io.IOException("Saisonkarte fehlt");
                byte[] jpg = AscendWeb.toJpg(card);
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(base + "/api/share?uuid="
                        + java.net.URLEncoder.encode(uuid, "UTF-8") + "&token=" + java.net.URLEncoder.encode(token, "UTF-8")).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(30000);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "image/jpeg");
                // The exact body length is declared up front, so the image is streamed without
                // buffering.
                c.setFixedLengthStreamingMode(jpg.length);
                try (java.io.OutputStream os = c.getOutputStream()) { os.write(jpg); }
                int code = c.getResponseCode();
                c.disconnect();
                // Only HTTP 200 counts as shared; any other code is shown in the failure message.
                say(code == 200 ? "§g" + tr("Saisonkarte in #clips geteilt.", "Season card shared in #clips.")
                        : "§h" + tr("Teilen fehlgeschlagen (HTTP " + code + ").", "Sharing failed (HTTP " + code + ")."));
            } catch (Exception ex) {
                say("§h" + tr("Teilen fehlgeschlagen – Server nicht erreichbar.", "Sharing failed – server not reachable."));
                BwLog.LOG.info("Ranked: Saisonkarte nicht geteilt: " + ex);
            }
        }, "Ascend-Rangkarte");
        // A daemon thread does not keep the game running if the upload hangs.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Called both from the upload worker and directly from shareCard().
     */
    private static void say(String msg) {
        Minecraft mc = Minecraft.func_71410_x();
        // The message goes out inside a task handed to the client, and the player is checked only
        // when that task runs.
        mc.func_152344_a(() -> {
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component("§8» §d[Ranked] §r" + msg));
        });
    }
}
