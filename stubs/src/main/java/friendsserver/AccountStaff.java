// Part of the replacement for the client's own server (see FriendsServer): staff actions, status badges, rank benefits, the
// community wishes, the showcase and mentoring. A special rank comes only from the server's records: roles.json in the data
// folder ({"<uuid or name>": "mod"}), which an operator edits and an admin's "role" action writes. Staff levels: mod 1,
// admin 2, ascend 3; creator and tester are ranks without staff rights.
package friendsserver;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import friendsserver.AccountRoutes.Refused;
import friendsserver.AccountRoutes.Request;

final class AccountStaff {
    private AccountStaff() { }

    private static final Set<String> ROLES = Set.of("ascend", "admin", "mod", "creator", "tester", "vip");

    static void register(HttpServer http) {
        AccountRoutes.route(http, "/api/staff/", AccountStaff::staff);
        AccountRoutes.route(http, "/api/rank-benefits", r -> {
            r.player();
            // Rank benefits belong to a paid rank; the shop grants none.
            throw new Refused(403, "rank");
        });
        AccountRoutes.route(http, "/api/wish/", AccountStaff::wish);
        AccountRoutes.route(http, "/api/showcase/", AccountStaff::showcase);
        AccountRoutes.route(http, "/api/mentor/", AccountStaff::mentor);
    }

    static int level(String role) {
        return switch (role) {
            case "mod" -> 1;
            case "admin" -> 2;
            case "ascend" -> 3;
            default -> 0;
        };
    }

    /** The level an action needs (creator: the creator rank or staff). */
    private static int needs(String op) {
        return switch (op) {
            case "who", "badges" -> 0;
            case "creator", "online", "info", "warn", "hide", "unhide" -> 1;
            default -> 2;
        };
    }

    private static JsonObject staff(Request r) {
        String uuid = r.player(), op = r.path.substring("/api/staff/".length());
        JsonObject players = AccountRoutes.players(), me = players.getAsJsonObject(uuid), out = new JsonObject();
        String role = AccountRoutes.role(uuid, me);
        if (op.equals("badges")) {
            // The showcase of up to three owned badges.
            JsonArray shown = new JsonArray();
            for (String id : r.text("shown").split(","))
                if (AccountStore.array(me, "badges").contains(new JsonPrimitive(id)) && shown.size() < 3) shown.add(id);
            me.add("shown", shown);
            AccountRoutes.store.write("players.json", players);
            out.add("sbadges", AccountStore.array(me, "badges"));
            out.add("sshown", shown);
            return out;
        }
        if (!Set.of("who", "creator", "online", "info", "warn", "hide", "unhide", "stats", "role", "badge", "mentorban", "mentorunban",
                "announce", "wishlist", "wishdo", "showlist", "showdo").contains(op)) return null;
        if (op.equals("creator") ? !role.equals("creator") && level(role) < 1 : level(role) < needs(op)) throw new Refused(403, "role");
        String target = r.body.has("target") ? AccountRoutes.byName(players, r.text("target")) : null;
        if (r.body.has("target") && target == null) throw new Refused(404, "unknown");
        JsonObject t = target == null ? null : players.getAsJsonObject(target);
        long now = System.currentTimeMillis();
        if (t != null) out.addProperty("name", AccountStore.text(t, "name"));
        switch (op) {
            case "who" -> {
                JsonObject stats = AccountStore.object(t, "stats"), clan = AccountClans.clanOf(target, t);
                out.addProperty("elo", stats.has("elo") ? AccountStore.number(stats, "elo") : -1);
                out.addProperty("rank", AccountStore.text(stats, "rank"));
                out.addProperty("role", AccountRoutes.role(target, t));
                out.addProperty("clan", clan == null ? "" : AccountStore.text(clan, "tag"));
                out.addProperty("refs", referred(players, target, true).size());
                out.addProperty("profile", false);
            }
            case "creator" -> {
                JsonObject invites = new JsonObject();
                JsonArray list = new JsonArray();
                int ok = 0;
                for (String id : referred(players, uuid, false)) {
                    JsonObject p = players.getAsJsonObject(id), row = new JsonObject();
                    int rounds = AccountStore.object(p, "rounds").size();
                    row.addProperty("name", AccountStore.text(p, "name"));
                    row.addProperty("rounds", rounds);
                    row.addProperty("ok", rounds >= 3);
                    row.addProperty("active", now - AccountStore.number(p, "seen") < 7L * 24 * 3600 * 1000);
                    list.add(row);
                    if (rounds >= 3) ok++;
                }
                invites.add("list", list);
                invites.addProperty("ok", ok);
                invites.addProperty("wait", list.size() - ok);
                invites.addProperty("need", 3);
                out.add("invites", invites);
            }
            case "online" -> {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonElement> e : players.entrySet()) {
                    JsonObject p = e.getValue().getAsJsonObject(), row = new JsonObject();
                    if (!AccountRoutes.online(p)) continue;
                    row.addProperty("name", AccountStore.text(p, "name"));
                    row.addProperty("role", AccountRoutes.role(e.getKey(), p));
                    row.addProperty("version", AccountStore.text(p, "version"));
                    row.addProperty("status", AccountStore.text(p, "status"));
                    list.add(row);
                }
                out.add("players", list);
            }
            case "info" -> {
                JsonObject stats = AccountStore.object(t, "stats");
                JsonArray warnings = AccountStore.array(t, "warnings");
                out.addProperty("uuid", target);
                out.addProperty("role", AccountRoutes.role(target, t));
                out.addProperty("online", AccountRoutes.online(t));
                out.addProperty("lastSeen", AccountStore.number(t, "seen"));
                out.addProperty("version", AccountStore.text(t, "version"));
                out.addProperty("status", AccountRoutes.online(t) ? AccountStore.text(t, "status") : "");
                out.addProperty("elo", stats.has("elo") ? AccountStore.number(stats, "elo") : -1);
                out.addProperty("rounds", AccountStore.object(t, "rounds").keySet().stream().mapToLong(Long::parseLong)
                        .filter(s -> now - s < 14L * 24 * 3600 * 1000).count());
                out.addProperty("hidden", AccountStore.bool(t, "hidden"));
                out.addProperty("joined", AccountStore.number(t, "joined"));
                String refBy = AccountStore.text(t, "refBy");
                out.addProperty("refBy", refBy.isEmpty() || !players.has(refBy) ? "" : AccountStore.text(players.getAsJsonObject(refBy), "name"));
                out.addProperty("warnings", warnings.size());
                out.addProperty("lastWarn", warnings.isEmpty() ? "" : AccountStore.text(warnings.get(warnings.size() - 1).getAsJsonObject(), "text"));
            }
            case "warn", "hide", "unhide", "role", "badge", "mentorban", "mentorunban" -> {
                if (target.equals(uuid) && op.equals("role")) throw new Refused(403, "self");
                // Only players of a lower staff level.
                if (level(AccountRoutes.role(target, t)) >= level(role)) throw new Refused(403, "rank");
                switch (op) {
                    case "warn" -> {
                        if (r.text("text").isBlank()) throw new Refused(400, "text");
                        JsonObject w = new JsonObject();
                        w.addProperty("text", r.text("text"));
                        w.addProperty("by", AccountStore.text(me, "name"));
                        w.addProperty("at", now);
                        AccountStore.array(t, "warnings").add(w);
                        AccountRoutes.deliver(t, "Ascend", "[WARN] " + AccountStore.text(me, "name") + "|" + r.text("text"));
                        out.addProperty("count", AccountStore.array(t, "warnings").size());
                    }
                    case "hide", "unhide" -> t.addProperty("hidden", op.equals("hide"));
                    case "role" -> {
                        String next = r.text("role").toLowerCase(Locale.ROOT);
                        if (!next.equals("none") && !ROLES.contains(next)) throw new Refused(400, "role name");
                        if (level(next) >= 2 && level(role) < 3) throw new Refused(403, "rank");
                        JsonObject roles = AccountRoutes.store.read("roles.json");
                        roles.entrySet().removeIf(e -> e.getKey().equals(target) || e.getKey().equalsIgnoreCase(AccountStore.text(t, "name")));
                        if (!next.equals("none")) roles.addProperty(target, next);
                        AccountRoutes.store.write("roles.json", roles);
                        AccountRoutes.deliver(t, "Ascend", "[ROLE] " + next);
                        out.addProperty("role", next.equals("none") ? "" : next);
                    }
                    case "badge" -> {
                        JsonArray badges = AccountStore.array(t, "badges");
                        JsonPrimitive id = new JsonPrimitive(r.text("badge"));
                        boolean on = AccountStore.bool(r.body, "on");
                        badges.remove(id);
                        if (on) badges.add(id);
                        else AccountStore.array(t, "shown").remove(id);
                        out.addProperty("badge", r.text("badge"));
                        out.addProperty("on", on);
                    }
                    default -> t.addProperty("mentorBanned", op.equals("mentorban"));
                }
                if (op.equals("mentorban")) {
                    // A ban ends all his links.
                    for (Map.Entry<String, JsonElement> e : players.entrySet()) {
                        JsonObject p = e.getValue().getAsJsonObject();
                        if (target.equals(AccountStore.text(p, "mentor"))) p.remove("mentor");
                    }
                    t.remove("mentorFocus");
                }
            }
            case "announce" -> {
                if (r.text("text").isBlank()) throw new Refused(400, "text");
                int count = 0;
                for (Map.Entry<String, JsonElement> e : players.entrySet()) if (AccountRoutes.online(e.getValue().getAsJsonObject())) {
                    AccountRoutes.deliver(e.getValue().getAsJsonObject(), "Ascend", "[ANNOUNCE] " + AccountStore.text(me, "name") + "|" + r.text("text"));
                    count++;
                }
                out.addProperty("count", count);
            }
            case "stats" -> {
                int online = 0, today = 0, accounts = 0, hidden = 0, refs = 0, rounds = 0;
                long midnight = LocalDate.now(AccountRoutes.BERLIN).atStartOfDay(AccountRoutes.BERLIN).toInstant().toEpochMilli();
                for (Map.Entry<String, JsonElement> e : players.entrySet()) {
                    JsonObject p = e.getValue().getAsJsonObject();
                    if (AccountRoutes.online(p)) online++;
                    if (AccountStore.number(p, "seen") >= midnight) today++;
                    if (!AccountStore.text(p, "account").isEmpty()) accounts++;
                    if (AccountStore.bool(p, "hidden")) hidden++;
                    if (!AccountStore.text(p, "refBy").isEmpty() && AccountStore.object(p, "rounds").size() >= 3) refs++;
                    rounds += (int) AccountStore.object(p, "rounds").keySet().stream().mapToLong(Long::parseLong)
                            .filter(s -> now - s < 14L * 24 * 3600 * 1000).count();
                }
                out.addProperty("online", online);
                out.addProperty("today", today);
                out.addProperty("players", players.size());
                out.addProperty("profiles", 0);
                out.addProperty("accounts", accounts);
                out.addProperty("clans", AccountRoutes.store.read("clans.json").size());
                out.addProperty("rounds", rounds);
                out.addProperty("replays", 0);
                out.addProperty("refs", refs);
                out.addProperty("roles", AccountRoutes.store.read("roles.json").size());
                out.addProperty("hidden", hidden);
            }
            case "wishlist" -> {
                JsonArray open = new JsonArray();
                int visible = 0;
                for (JsonElement e : AccountStore.array(AccountRoutes.store.read("wishes.json"), "wishes")) {
                    JsonObject w = e.getAsJsonObject();
                    if (AccountStore.text(w, "status").equals("pending")) open.add(w);
                    else if (!AccountStore.text(w, "status").equals("rejected") && !w.has("merged")) visible++;
                }
                out.add("open", open);
                out.addProperty("visible", visible);
            }
            case "wishdo" -> wishdo(r, out);
            case "showlist" -> {
                JsonArray subs = new JsonArray();
                for (JsonElement e : AccountStore.array(AccountRoutes.store.read("showcase.json"), "subs")) subs.add(e);
                out.add("subs", subs);
            }
            default -> showdo(r, players, out);
        }
        AccountRoutes.store.write("players.json", players);
        return out;
    }

    /** The players the player brought (only those with three rounds when counted). */
    private static List<String> referred(JsonObject players, String uuid, boolean counted) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : players.entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            if (uuid.equals(AccountStore.text(p, "refBy")) && (!counted || AccountStore.object(p, "rounds").size() >= 3)) out.add(e.getKey());
        }
        return out;
    }

    private static JsonObject byId(JsonArray list, long id) {
        for (JsonElement e : list) if (AccountStore.number(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        throw new Refused(404, "unknown");
    }

    /** ok: public; no: declined with a reason; status: neu, geplant, arbeit, fertig; merge: votes go to the target. */
    private static void wishdo(Request r, JsonObject out) {
        JsonObject data = AccountRoutes.store.read("wishes.json");
        JsonArray wishes = AccountStore.array(data, "wishes");
        JsonObject w = byId(wishes, AccountStore.number(r.body, "id"));
        String act = r.text("act"), status = AccountStore.text(w, "status"), text = r.text("text").trim();
        switch (act) {
            case "ok" -> {
                if (!status.equals("pending")) throw new Refused(409, "state");
                w.addProperty("status", "neu");
            }
            case "no" -> {
                if (!status.equals("pending") && !status.equals("neu")) throw new Refused(409, "state");
                if (text.isEmpty()) throw new Refused(400, "text");
                w.addProperty("status", "rejected");
                w.addProperty("reason", text);
            }
            case "status" -> {
                if (!Set.of("neu", "geplant", "arbeit", "fertig").contains(text)) throw new Refused(400, "act");
                if (status.equals("pending") || status.equals("rejected")) throw new Refused(409, "state");
                w.addProperty("status", text);
            }
            case "merge" -> {
                if (!text.matches("[0-9]{1,6}")) throw new Refused(400, "act");
                JsonObject into = byId(wishes, Long.parseLong(text));
                if (into == w) throw new Refused(409, "state");
                for (JsonElement v : AccountStore.array(w, "voters")) if (!AccountStore.array(into, "voters").contains(v)) AccountStore.array(into, "voters").add(v);
                w.addProperty("merged", into.get("id").getAsLong());
                w.addProperty("status", "rejected");
                w.addProperty("reason", "#" + text);
            }
            default -> throw new Refused(400, "act");
        }
        AccountRoutes.store.write("wishes.json", data);
        out.addProperty("id", w.get("id").getAsLong());
        out.addProperty("status", AccountStore.text(w, "status"));
    }

    /** win / reject a submission; player: the player of the month; publish: badges for the winners; text: the Discord text. */
    private static void showdo(Request r, JsonObject players, JsonObject out) {
        JsonObject data = AccountRoutes.store.read("showcase.json");
        JsonArray subs = AccountStore.array(data, "subs");
        String act = r.text("act"), month = r.text("text").isEmpty() ? YearMonth.now(AccountRoutes.BERLIN).toString() : r.text("text");
        switch (act) {
            case "win", "reject" -> {
                JsonObject s = byId(subs, AccountStore.number(r.body, "id"));
                s.addProperty("status", act.equals("win") ? "won" : "no");
                out.addProperty("id", s.get("id").getAsLong());
                out.addProperty("status", AccountStore.text(s, "status"));
            }
            case "player" -> {
                String[] parts = r.text("text").split(" ", 2);
                String id = AccountRoutes.byName(players, parts[0]);
                if (id == null) throw new Refused(404, "unknown");
                boolean submitted = false;
                for (JsonElement e : subs) submitted |= id.equals(AccountStore.text(e.getAsJsonObject(), "uuid"))
                        && AccountStore.text(e.getAsJsonObject(), "month").equals(YearMonth.now(AccountRoutes.BERLIN).toString())
                        && !AccountStore.text(e.getAsJsonObject(), "status").equals("no");
                if (!submitted) throw new Refused(409, "notsub");
                JsonObject player = AccountStore.object(AccountStore.object(data, "players"), YearMonth.now(AccountRoutes.BERLIN).toString());
                player.addProperty("uuid", id);
                player.addProperty("text", parts.length > 1 ? parts[1] : "");
                out.addProperty("name", AccountStore.text(players.getAsJsonObject(id), "name"));
            }
            case "publish", "text" -> {
                List<JsonObject> won = new ArrayList<>();
                for (JsonElement e : subs)
                    if (AccountStore.text(e.getAsJsonObject(), "month").equals(month) && AccountStore.text(e.getAsJsonObject(), "status").equals("won")) won.add(e.getAsJsonObject());
                JsonObject pick = AccountStore.object(AccountStore.object(data, "players"), month);
                if (won.isEmpty() && !pick.has("uuid")) throw new Refused(409, "empty");
                out.addProperty("month", month);
                if (act.equals("publish")) {
                    // Each winner, and the player of the month, gets the month's badge.
                    List<String> people = new ArrayList<>();
                    won.forEach(s -> people.add(AccountStore.text(s, "uuid")));
                    if (pick.has("uuid")) people.add(AccountStore.text(pick, "uuid"));
                    JsonPrimitive badge = new JsonPrimitive("spieler_monat_" + month.replace("-", "_"));
                    for (String id : people.stream().distinct().toList()) if (players.has(id)) {
                        JsonArray badges = AccountStore.array(players.getAsJsonObject(id), "badges");
                        if (!badges.contains(badge)) badges.add(badge);
                    }
                    AccountStore.object(data, "published").addProperty(month, true);
                    out.addProperty("people", people.stream().distinct().count());
                } else {
                    StringBuilder text = new StringBuilder("Ascend Showcase " + month);
                    for (JsonObject s : won) text.append("\n- ").append(AccountStore.text(s, "name")).append(": ").append(AccountStore.text(s, "title"));
                    if (pick.has("uuid")) text.append("\nSpieler des Monats: ").append(AccountStore.text(players.getAsJsonObject(AccountStore.text(pick, "uuid")), "name"));
                    out.addProperty("text", text.toString());
                }
            }
            default -> throw new Refused(400, "act");
        }
        AccountRoutes.store.write("showcase.json", data);
    }

    /** list (public wishes, own ones, how many are left this week), vote (once per wish, again to take back), submit. */
    private static JsonObject wish(Request r) {
        String uuid = r.player(), op = r.path.substring("/api/wish/".length());
        JsonObject data = AccountRoutes.store.read("wishes.json"), players = AccountRoutes.players(), out = new JsonObject();
        JsonArray wishes = AccountStore.array(data, "wishes");
        String week = AccountRoutes.week(System.currentTimeMillis());
        switch (op) {
            case "list" -> { }
            case "vote" -> {
                JsonObject w = byId(wishes, AccountStore.number(r.body, "id"));
                if (AccountStore.text(w, "status").equals("pending") || AccountStore.text(w, "status").equals("rejected")) throw new Refused(409, "state");
                JsonArray voters = AccountStore.array(w, "voters");
                if (!voters.remove(new JsonPrimitive(uuid))) voters.add(uuid);
            }
            case "submit" -> {
                String title = r.text("title").trim(), text = r.text("text").trim();
                if (title.length() < 3 || text.length() < 10 || title.length() > 80 || text.length() > 1000) throw new Refused(400, "fields");
                if ((title + " " + text).matches("(?is).*(https?://|www\\.).*")) throw new Refused(400, "links");
                int mine = 0, pending = 0;
                for (JsonElement e : wishes) {
                    JsonObject w = e.getAsJsonObject();
                    if (AccountStore.text(w, "title").equalsIgnoreCase(title)) throw new Refused(409, "duplicate");
                    if (uuid.equals(AccountStore.text(w, "uuid")) && week.equals(AccountStore.text(w, "week"))) mine++;
                    if (AccountStore.text(w, "status").equals("pending")) pending++;
                }
                if (mine >= 3) throw new Refused(429, "limit");
                if (pending >= 200) throw new Refused(429, "busy");
                JsonObject w = new JsonObject();
                w.addProperty("id", AccountStore.number(data, "next") + 1);
                data.addProperty("next", w.get("id").getAsLong());
                w.addProperty("uuid", uuid);
                w.addProperty("name", AccountStore.text(players.getAsJsonObject(uuid), "name"));
                w.addProperty("title", title);
                w.addProperty("text", text);
                w.addProperty("status", "pending");
                w.addProperty("week", week);
                wishes.add(w);
            }
            default -> { return null; }
        }
        AccountRoutes.store.write("wishes.json", data);
        JsonArray mine = new JsonArray(), open = new JsonArray();
        int used = 0, done = 0;
        for (JsonElement e : wishes) {
            JsonObject w = e.getAsJsonObject(), row = new JsonObject();
            boolean own = uuid.equals(AccountStore.text(w, "uuid"));
            if (w.has("merged") && !own) continue;
            for (String k : new String[] {"id", "title", "text", "status", "reason"}) if (w.has(k)) row.add(k, w.get(k));
            row.addProperty("votes", AccountStore.array(w, "voters").size());
            row.addProperty("voted", AccountStore.array(w, "voters").contains(new JsonPrimitive(uuid)));
            if (own) {
                mine.add(row);
                if (week.equals(AccountStore.text(w, "week"))) used++;
                if (AccountStore.text(w, "status").equals("fertig")) done++;
            } else if (!AccountStore.text(w, "status").equals("pending") && !AccountStore.text(w, "status").equals("rejected")) open.add(row);
        }
        List<JsonElement> sorted = new ArrayList<>(open.asList());
        sorted.sort(Comparator.comparingInt((JsonElement e) -> -e.getAsJsonObject().get("votes").getAsInt()));
        JsonArray wishesOut = new JsonArray();
        sorted.forEach(wishesOut::add);
        out.add("mine", mine);
        out.add("wishes", wishesOut);
        out.addProperty("left", Math.max(0, 3 - used));
        out.addProperty("max", 3);
        out.addProperty("ideasDone", done);
        return out;
    }

    /** list (own submissions of the month), candidates, submit (with consent), withdraw. */
    private static JsonObject showcase(Request r) {
        String uuid = r.player(), op = r.path.substring("/api/showcase/".length()), month = YearMonth.now(AccountRoutes.BERLIN).toString();
        JsonObject data = AccountRoutes.store.read("showcase.json"), out = new JsonObject();
        JsonArray subs = AccountStore.array(data, "subs");
        switch (op) {
            case "list" -> { }
            case "candidates" -> {
                // What the player shared under his name (HUD, theme and clip codes) is kept by the sharing routes; none is offered here.
                out.add("items", new JsonArray());
                return out;
            }
            case "submit" -> {
                if (!AccountStore.bool(r.body, "consent")) throw new Refused(400, "consent");
                if (!AccountStore.bool(r.body, "names")) throw new Refused(400, "names");
                if (r.text("note").matches("(?is).*(https?://|www\\.).*")) throw new Refused(400, "links");
                int count = 0;
                for (JsonElement e : subs) {
                    JsonObject s = e.getAsJsonObject();
                    if (!uuid.equals(AccountStore.text(s, "uuid")) || !month.equals(AccountStore.text(s, "month"))) continue;
                    if (AccountStore.text(s, "ref").equals(r.text("ref"))) throw new Refused(409, "duplicate");
                    if (AccountStore.text(s, "kind").equals(r.text("kind"))) throw new Refused(409, "kindlimit");
                    count++;
                }
                if (count >= 3) throw new Refused(429, "limit");
                JsonObject s = new JsonObject();
                s.addProperty("id", AccountStore.number(data, "next") + 1);
                data.addProperty("next", s.get("id").getAsLong());
                s.addProperty("uuid", uuid);
                s.addProperty("name", AccountStore.text(AccountRoutes.players().getAsJsonObject(uuid), "name"));
                s.addProperty("month", month);
                for (String k : new String[] {"kind", "ref", "note"}) s.addProperty(k, r.text(k));
                s.addProperty("title", r.text("kind") + " " + r.text("ref"));
                s.addProperty("status", "open");
                subs.add(s);
            }
            case "withdraw" -> {
                JsonObject s = byId(subs, AccountStore.number(r.body, "id"));
                if (!uuid.equals(AccountStore.text(s, "uuid"))) throw new Refused(403, "notyours");
                subs.remove(s);
            }
            default -> { return null; }
        }
        AccountRoutes.store.write("showcase.json", data);
        JsonArray mine = new JsonArray();
        for (JsonElement e : subs)
            if (uuid.equals(AccountStore.text(e.getAsJsonObject(), "uuid")) && month.equals(AccountStore.text(e.getAsJsonObject(), "month"))) mine.add(e);
        out.add("mine", mine);
        out.addProperty("month", month);
        out.addProperty("max", 3);
        return out;
    }

    /**
     * Mentoring: players with 500 rounds and at least Platinum (1600) list themselves as mentors; newcomers under 50 rounds ask
     * one, who takes up to three. Wins together count towards the goal of five. Rounds and rating are what the client reports.
     */
    private static JsonObject mentor(Request r) {
        String uuid = r.player(), op = r.path.substring("/api/mentor/".length());
        JsonObject players = AccountRoutes.players(), me = players.getAsJsonObject(uuid), out = new JsonObject();
        long rounds = AccountStore.number(r.body, "rounds"), elo = AccountStore.number(r.body, "elo");
        me.addProperty("mentorRounds", rounds);
        boolean eligible = rounds >= 500 && elo >= 1600, newbie = rounds < 50, banned = AccountStore.bool(me, "mentorBanned");
        String other = r.body.has("name") ? AccountRoutes.byName(players, r.text("name")) : null;
        switch (op) {
            case "state", "list" -> { }
            case "register" -> {
                if (banned) throw new Refused(403, "banned");
                if (!eligible) throw new Refused(403, "requirements");
                me.addProperty("mentorFocus", r.text("focus"));
            }
            case "unregister" -> me.remove("mentorFocus");
            case "request" -> {
                if (!newbie) throw new Refused(403, "notnew");
                if (me.has("mentor")) throw new Refused(409, "hasmentor");
                if (me.has("mentorAsk")) throw new Refused(409, "pending");
                if (other == null || !players.getAsJsonObject(other).has("mentorFocus")) throw new Refused(404, "unknown");
                if (mentees(players, other).size() >= 3) throw new Refused(409, "full");
                me.addProperty("mentorAsk", other);
            }
            case "cancel" -> me.remove("mentorAsk");
            case "answer" -> {
                if (other == null || !uuid.equals(AccountStore.text(players.getAsJsonObject(other), "mentorAsk"))) throw new Refused(404, "unknown");
                JsonObject asker = players.getAsJsonObject(other);
                asker.remove("mentorAsk");
                if (AccountStore.bool(r.body, "accept")) {
                    if (mentees(players, uuid).size() >= 3) throw new Refused(409, "full");
                    asker.addProperty("mentor", uuid);
                    asker.addProperty("mentorWins", 0);
                }
            }
            case "end" -> {
                if (other == null) throw new Refused(404, "unknown");
                if (uuid.equals(AccountStore.text(players.getAsJsonObject(other), "mentor"))) players.getAsJsonObject(other).remove("mentor");
                if (other.equals(AccountStore.text(me, "mentor"))) me.remove("mentor");
            }
            case "report" -> {
                if (other == null) throw new Refused(404, "unknown");
                String today = LocalDate.now(AccountRoutes.BERLIN).toString();
                JsonObject reports = AccountRoutes.store.read("mentor-reports.json");
                JsonArray list = AccountStore.array(reports, "reports");
                long mine = list.asList().stream().filter(e -> uuid.equals(AccountStore.text(e.getAsJsonObject(), "from"))
                        && today.equals(AccountStore.text(e.getAsJsonObject(), "day"))).count();
                if (mine >= 3) throw new Refused(429, "limit");
                JsonObject report = new JsonObject();
                report.addProperty("from", uuid);
                report.addProperty("about", other);
                report.addProperty("reason", r.text("reason"));
                report.addProperty("day", today);
                list.add(report);
                AccountRoutes.store.write("mentor-reports.json", reports);
            }
            case "win" -> {
                JsonObject mentor = players.has(AccountStore.text(me, "mentor")) ? players.getAsJsonObject(AccountStore.text(me, "mentor")) : null;
                boolean together = false;
                for (JsonElement m : AccountStore.array(r.body, "mates")) together |= mentor != null && m.getAsString().equalsIgnoreCase(AccountStore.text(mentor, "name"));
                out.addProperty("counted", together);
                if (together) {
                    me.addProperty("mentorWins", AccountStore.number(me, "mentorWins") + 1);
                    out.addProperty("wins", AccountStore.number(me, "mentorWins"));
                }
            }
            default -> { return null; }
        }
        AccountRoutes.store.write("players.json", players);
        out.addProperty("rounds", rounds);
        out.addProperty("tier", elo < 1000 ? 0 : elo < 1300 ? 1 : elo < 1600 ? 2 : elo < 1900 ? 3 : elo < 2200 ? 4 : elo < 2500 ? 5 : 6);
        out.addProperty("eligible", eligible);
        out.addProperty("newbie", newbie);
        out.addProperty("banned", banned);
        out.addProperty("listed", me.has("mentorFocus"));
        out.addProperty("focus", AccountStore.text(me, "mentorFocus"));
        if (players.has(AccountStore.text(me, "mentor"))) out.add("mentor", link(players, AccountStore.text(me, "mentor"), me));
        JsonArray mentees = new JsonArray(), requests = new JsonArray(), mentors = new JsonArray();
        for (String id : mentees(players, uuid)) mentees.add(link(players, id, players.getAsJsonObject(id)));
        int mentorGoals = 0;
        for (String id : mentees(players, uuid)) if (AccountStore.number(players.getAsJsonObject(id), "mentorWins") >= 5) mentorGoals++;
        for (Map.Entry<String, JsonElement> e : players.entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            if (uuid.equals(AccountStore.text(p, "mentorAsk"))) requests.add(link(players, e.getKey(), p));
            if (p.has("mentorFocus") && !AccountStore.bool(p, "mentorBanned") && !e.getKey().equals(uuid)) mentors.add(link(players, e.getKey(), null));
        }
        out.add("mentees", mentees);
        out.add("requests", requests);
        out.add("mentors", mentors);
        String ask = AccountStore.text(me, "mentorAsk");
        out.addProperty("outgoing", players.has(ask) ? AccountStore.text(players.getAsJsonObject(ask), "name") : "");
        out.addProperty("mentorGoals", mentorGoals);
        out.addProperty("menteeGoals", AccountStore.number(me, "mentorWins") >= 5 ? 1 : 0);
        return out;
    }

    private static List<String> mentees(JsonObject players, String mentor) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : players.entrySet())
            if (mentor.equals(AccountStore.text(e.getValue().getAsJsonObject(), "mentor"))) out.add(e.getKey());
        return out;
    }

    /** A row of the mentoring screen: the player, his focus, the wins of the pair (mentee's record), his mentees, online. */
    private static JsonObject link(JsonObject players, String id, JsonObject pair) {
        JsonObject p = players.getAsJsonObject(id), row = new JsonObject();
        row.addProperty("name", AccountStore.text(p, "name"));
        row.addProperty("focus", AccountStore.text(p, "mentorFocus"));
        long wins = pair == null ? 0 : AccountStore.number(pair, "mentorWins");
        row.addProperty("wins", wins);
        row.addProperty("done", wins >= 5);
        row.addProperty("mentees", mentees(players, id).size());
        row.addProperty("online", AccountRoutes.online(p));
        return row;
    }
}
