/*
 * Holds one short-lived snapshot of the caller's friends, invites, badges, clan, role and arcade
 * scores taken from a server response, and builds score and rating rankings from it. Callers take
 * an epoch from scope or epoch, send their request, then pass the response to accept with that
 * epoch. Calling clear, or calling scope with a different key, bumps the epoch so that late
 * responses are dropped. Every getter takes the current time and returns empty values before any
 * snapshot is accepted or once it has expired. The fields are plain mutable state with no
 * synchronization.
 */
package de.dranetor.modern.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.modern.ascy.arcade.ArcadeStore;
import de.dranetor.modern.core.JsonStore;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Bounded, expiring friend snapshot taken from a server response. */
public final class FriendSession
{
        /**
         * The week is the arcade week, or the regen week when no arcade week was sent, and scores
         * holds only the games valid for that week. For friends that are not mutual, rating and
         * season are -1 and role is empty.
         */
        public record Friend(String name, boolean mutual, boolean online, String status, int week,
                Map<String, Integer> scores, int rating, int season, String role) {}
        /**
         * The state is open or accepted when parsed, and accepted or declined after answered.
         */
        public record Invite(String id, String name, String state) {}
        /**
         * The self flag marks the caller's own row.
         */
        public record Row(String name, int score, boolean self) {}

        /** Rating ranking of the caller and mutual friends rated in the same season. */
        public List<Row> league(String self, int rating, int season, long now)
        {
                ArrayList<Row> rows = new ArrayList<>();
                // The caller is ranked only with a rating of 0 or more, and friends with the
                // caller's name are skipped so the caller never appears twice.
                if (rating >= 0) rows.add(new Row(self, rating, true));
                for (Friend f : friends(now)) if (f.mutual && f.rating >= 0 && f.season == season
                        && !f.name.equalsIgnoreCase(self)) rows.add(new Row(f.name, f.rating, false));
                // Sorts by highest score first, with ties broken by name ignoring case: caller Zed
                // 1200, Bob 1300 and alice 1200 give Bob, alice, Zed.
                rows.sort(Comparator.comparingInt(Row::score).reversed()
                        .thenComparing(Row::name, String.CASE_INSENSITIVE_ORDER));
                return List.copyOf(rows);
        }

        /**
         * All three start empty and clear resets them; scope is the key the snapshot belongs to.
         */
        private String scope = "", account = "", role = "";
        private ClanData.Badge clan;
        /**
         * The epoch counts clears, and expires is 0 while there is no snapshot, which current
         * treats as expired.
         */
        private long epoch, expires;
        private int remoteWeek;
        /**
         * These hold the caller's own arcade week, weekly scores and best scores from the
         * response's arcade object.
         */
        private Map<String, Integer> remoteScores = Map.of(), remoteBest = Map.of();
        private List<Friend> friends = List.of();
        private List<Invite> invites = List.of();
        private List<String> badges = List.of();

        public ClanData.Badge clan(long now) { return current(now) ? clan : null; }
        public String role(long now) { return current(now) ? role : ""; }
        /** Server-authored role for the caller or a friend from the same fresh snapshot. */
        public String roleOf(String name, String self, long now)
        {
                // The caller's role comes from the top-level role field; anyone else's comes only
                // from the first mutual friend with that name, and is otherwise empty.
                if (name.equalsIgnoreCase(self)) return role(now);
                return friends(now).stream().filter(f -> f.mutual && f.name.equalsIgnoreCase(name))
                        .map(Friend::role).findFirst().orElse("");
        }

        /**
         * A new key wipes the snapshot and bumps the epoch, while the same key keeps both, so
         * repeated calls return the same epoch.
         */
        public long scope(String key) { if (!key.equals(scope)) { scope = key; clear(); } return epoch; }
        public void clear()
        {
                // Incrementing the epoch invalidates any epoch callers already hold, so accept and
                // answered then return false for requests sent earlier.
                epoch++; expires = 0; account = ""; role = ""; clan = null; friends = List.of(); invites = List.of();
                badges = List.of(); remoteWeek = 0; remoteScores = Map.of(); remoteBest = Map.of();
        }
        public long epoch() { return epoch; }
        boolean boundTo(String key) { return scope.equals(key); }
        /**
         * The now value must come from the same clock that was passed to accept when expires was
         * set.
         */
        public boolean current(long now) { return expires != 0 && now < expires; }
        public String account(long now) { return current(now) ? account : ""; }

        public List<Friend> friends(long now) { return current(now) ? friends : List.of(); }
        public List<Invite> invites(long now) { return current(now) ? invites : List.of(); }
        public List<String> badges(long now) { return current(now) ? badges : List.of(); }

        /** ISO week in Europe/Berlin, encoded as year * 100 + week. */
        public static int week(long millis)
        {
                // Berlin time decides when the week turns over, so a wall time just before
                // midnight on Sunday UTC already counts as the next week.
                LocalDate d = Instant.ofEpochMilli(millis).atZone(ZoneId.of("Europe/Berlin")).toLocalDate();
                // Uses the week-based year rather than the calendar year, so days near New Year
                // can fall in the neighbouring year; week 7 of week-based year y gives y*100+7.
                return d.get(IsoFields.WEEK_BASED_YEAR) * 100 + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        }

        /** Keeps only friends whose names were requested, each name once. */
        public boolean accept(long expected, JsonObject response, Set<String> requested, long now)
        {
                // A response for an older epoch is ignored rather than rejected.
                if (expected != epoch) return false;
                if (!JsonStore.bool(response, "ok") || !response.has("friends") || !response.get("friends").isJsonArray())
                        throw new IllegalArgumentException("Freunde-Antwort");
                JsonArray array = response.getAsJsonArray("friends");
                // More than 200 entries rejects the whole response, not just the excess.
                if (array.size() > 200) throw new IllegalArgumentException("Zu viele Freunde");
                ArrayList<Friend> parsed = new ArrayList<>();
                HashSet<String> names = new HashSet<>();
                for (JsonElement element : array)
                {
                        if (!element.isJsonObject()) continue;
                        JsonObject o = element.getAsJsonObject();
                        String name = JsonStore.text(o, "name", "");
                        String key = name.toLowerCase(Locale.ROOT);
                        // The requested set must hold lowercase names, because keys are lowercased
                        // before the lookup; the first entry for a name wins and later duplicates
                        // are skipped.
                        if (!name.matches("[A-Za-z0-9_]{1,16}") || !requested.contains(key) || !names.add(key)) continue;
                        // Online, status, scores, rating, season and role are kept only for mutual
                        // friends.
                        boolean mutual = JsonStore.bool(o, "mutual"), online = mutual && JsonStore.bool(o, "online");
                        JsonObject stats = JsonStore.object(o, "stats");
                        // A regen score counts only if its week matches the arcade week; without an arcade
                        // week the regen week is used instead.
                        LinkedHashMap<String, Integer> scores = new LinkedHashMap<>();
                        // A missing week falls back to the default 0 passed here, which stands for
                        // no week.
                        int arcadeWeek = JsonStore.integer(stats, "arcade_w", 0, 0, 999999);
                        int regenWeek = JsonStore.integer(stats, "regenw", 0, 0, 999999);
                        for (String game : ArcadeStore.KEYS)
                        {
                                int value = JsonStore.integer(stats,
                                        game.equals("regen") ? "regen" : "arcade_" + game, -1, 0, 100000);
                                // Tracing the cases: arcade_w W with regenw W keeps regen and
                                // every other score; arcade_w W with a different regenw V drops
                                // only regen; arcade_w 0 drops every non-regen score and keeps
                                // regen only if regenw is also 0.
                                if (mutual && value >= 0 && (game.equals("regen") ? regenWeek == arcadeWeek : arcadeWeek > 0)) scores.put(game, value);
                        }
                        // With arcade_w 0 and regenw V above 0, the loop kept nothing, so the
                        // friend takes week V with only the regen score. A friend left at week 0
                        // never equals a week() value, so rows never lists them.
                        if (arcadeWeek == 0 && regenWeek > 0)
                        {
                                arcadeWeek = regenWeek;
                                int regen = JsonStore.integer(stats, "regen", -1, 0, 100000);
                                if (mutual && regen >= 0) scores.put("regen", regen);
                        }
                        // The status is cleaned and cut to 80 chars only for online friends, and
                        // is otherwise empty.
                        parsed.add(new Friend(name, mutual, online, online ? plain(JsonStore.text(o, "status", ""), 80) : "",
                                arcadeWeek, Map.copyOf(scores), mutual ? JsonStore.integer(stats, "elo", -1, 0, 100000) : -1,
                                mutual ? JsonStore.integer(stats, "rseason", -1, 0, 100000) : -1,
                                mutual ? Roles.known(JsonStore.text(o, "role", "")) : ""));
                }
                String accountName = JsonStore.text(response, "account", "");
                // An empty account is allowed, but a malformed one fails the whole response.
                if (!accountName.isEmpty() && !accountName.matches("[A-Za-z0-9_]{3,20}")) throw new IllegalArgumentException("Handy-Konto");
                JsonObject arcade = JsonStore.object(response, "arcade"), social = JsonStore.object(response, "social");
                ArrayList<Invite> loadedInvites = new ArrayList<>();
                ArrayList<String> loadedBadges = new ArrayList<>();
                // Invites and badges are read only when social names the same non-empty account,
                // ignoring case; otherwise both stay empty.
                if (!accountName.isEmpty() && accountName.equalsIgnoreCase(JsonStore.text(social, "account", "")))
                {
                        HashSet<String> inviteIds = new HashSet<>();
                        JsonElement rawInvites = social.get("invites");
                        if (rawInvites != null && rawInvites.isJsonArray()) for (JsonElement element : rawInvites.getAsJsonArray())
                        {
                                // At most 100 invites are kept, because the limit is checked
                                // before each element is read.
                                if (loadedInvites.size() >= 100) break;
                                if (!element.isJsonObject()) continue;
                                JsonObject o = element.getAsJsonObject();
                                String id = JsonStore.text(o, "id", ""), state = JsonStore.text(o, "state", "");
                                // Only ids of 36 lowercase hex digits and dashes, with state open
                                // or accepted, are kept, and each id only once.
                                if (!id.matches("[a-f0-9-]{36}") || !Set.of("open", "accepted").contains(state)
                                        || !inviteIds.add(id)) continue;
                                loadedInvites.add(new Invite(id, plain(JsonStore.text(o, "name", "Ascend"), 64), state));
                        }
                        JsonElement rawBadges = social.get("badges");
                        if (rawBadges != null && rawBadges.isJsonArray()) for (JsonElement element : rawBadges.getAsJsonArray())
                        {
                                // At most 10 distinct badge ids are kept.
                                if (loadedBadges.size() >= 10) break;
                                if (!element.isJsonObject()) continue;
                                String id = JsonStore.text(element.getAsJsonObject(), "id", "");
                                if (id.matches("[a-f0-9-]{36}") && !loadedBadges.contains(id)) loadedBadges.add(id);
                        }
                }
                ClanData.Badge nextClan = ClanData.badge(response.get("clan"));
                // Nothing is assigned before this point, so a response rejected by the checks
                // above leaves the previous snapshot intact.
                friends = List.copyOf(parsed);
                account = accountName;
                role = Roles.known(JsonStore.text(response, "role", ""));
                clan = nextClan;
                invites = List.copyOf(loadedInvites);
                badges = List.copyOf(loadedBadges);
                remoteWeek = JsonStore.integer(arcade, "week", 0, 0, 999999);
                remoteScores = scores(JsonStore.object(arcade, "scores"));
                remoteBest = scores(JsonStore.object(arcade, "best"));
                // The snapshot stays current for 120,000,000,000 units of the clock that supplies
                // now.
                expires = now + 120_000_000_000L;
                return true;
        }

        /**
         * Reads one score per known game and keeps those of 0 or more, leaving missing games out.
         */
        private static Map<String, Integer> scores(JsonObject object)
        {
                LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
                for (String game : ArcadeStore.KEYS)
                {
                        int score = JsonStore.integer(object, game, -1, 0, 100000);
                        if (score >= 0) values.put(game, score);
                }
                return Map.copyOf(values);
        }

        public int best(String game, int local, long now)
        {
                // For example, a local 40 and a remote best of 55 give 55, while an expired
                // snapshot returns 40. A game missing remotely counts as 0.
                return current(now) ? Math.max(local, remoteBest.getOrDefault(game, 0)) : local;
        }

        public List<Row> rows(String game, String self, int local, long wall, long now)
        {
                // Unknown game names throw before any row is built.
                if (!ArcadeStore.KEYS.contains(game)) throw new IllegalArgumentException("Spiel");
                // The wall value is a millisecond epoch time used only to pick the week, while now
                // only decides freshness.
                int w = week(wall);
                ArrayList<Row> rows = new ArrayList<>();
                // The caller always gets a row, which is raised by the remote score only when the
                // server week equals this week. For example, local 30 and remote 45 give 45, but a
                // remote score from another week leaves 30.
                rows.add(new Row(self, current(now) && remoteWeek == w
                        ? Math.max(local, remoteScores.getOrDefault(game, 0)) : local, true));
                for (Friend friend : friends(now))
                {
                        // Friends whose stored week is not this week are left out, along with any
                        // friend named like the caller.
                        if (friend.mutual && friend.week == w && friend.scores.containsKey(game)
                                && !friend.name.equalsIgnoreCase(self))
                                rows.add(new Row(friend.name, friend.scores.get(game), false));
                }
                rows.sort(Comparator.comparingInt(Row::score).reversed()
                        .thenComparing(Row::name, String.CASE_INSENSITIVE_ORDER));
                return List.copyOf(rows);
        }

        public boolean answered(long expected, String id, String state)
        {
                // Only the epoch and the new state are checked here; an expired snapshot is not.
                if (expected != epoch || !Set.of("accepted", "declined").contains(state)) return false;
                // Each invite with this id gets the new state; an unknown id changes nothing but
                // still returns true.
                invites = invites.stream().map(i -> i.id.equals(id) ? new Invite(i.id, i.name, state) : i).toList();
                return true;
        }

        public static String plain(String value, int max)
        {
                String clean = value.replaceAll("§.", "").replaceAll("[\\p{Cntrl}\\p{Cf}]", "").strip();
                // Cuts the cleaned text to at most max chars.
                return clean.substring(0, Math.min(max, clean.length()));
        }
}
