// Part of the replacement for the client's own server (see FriendsServer): duels between Ascend players (challenge, accept,
// decline, result, head-to-head) with a duel Elo. The players learn of a duel by messages in their inbox (the account routes'
// /api/invite, which the beat hands on): "[DUEL] id", "[DUELOK] id", "[DUELNO] id", "[DUELRES] win|loss delta elo record",
// "[DUELDISPUTE] id".
package friendsserver;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import friendsserver.SharingStore.Refused;

import static friendsserver.SharingStore.caller;
import static friendsserver.SharingStore.child;
import static friendsserver.SharingStore.jsonBody;
import static friendsserver.SharingStore.ok;
import static friendsserver.SharingStore.query;
import static friendsserver.SharingStore.send;
import static friendsserver.SharingStore.text;

final class SharingDuels {
    /** A challenge stays open 15 minutes; a result that the opponent doesn't answer counts after 10. */
    static final long OPEN_MS = 15 * 60_000L, CONFIRM_MS = 10 * 60_000L;
    static final int START_ELO = 1000, K = 32;
    private final SharingStore store;

    SharingDuels(SharingStore store) { this.store = store; }

    /** /api/duel/challenge|accept|decline|result (POST, the caller proven by the body) and /api/duel/h2h?a=&b= (GET). */
    void handle(HttpExchange ex, String op) throws Exception {
        JsonObject duels = store.json("duels");
        settleOverdue(ex, duels);
        if (op.equals("h2h")) {
            h2h(ex);
            return;
        }
        JsonObject b = jsonBody(ex, 4096);
        String who = caller(ex, b);
        JsonObject players = store.players(), a = new JsonObject();
        switch (op) {
            case "challenge" -> {
                String to = byName(players, text(b, "to"));
                if (to == null || to.equals(who)) throw new Refused(404, "unknown player");
                int open = 0;
                for (Map.Entry<String, JsonElement> e : duels.entrySet()) {
                    JsonObject d = e.getValue().getAsJsonObject();
                    if (text(d, "a").equals(who) && text(d, "state").equals("open") && !expired(d)) open++;
                }
                if (open >= 3) throw new Refused(429, "too many open challenges");
                String id = SharingStore.code(duels, 8);
                JsonObject d = child(duels, id);
                d.addProperty("a", who);
                d.addProperty("b", to);
                d.addProperty("state", "open");
                d.addProperty("at", System.currentTimeMillis());
                store.deliver(ex, who, to, "[DUEL] " + id);
                a.addProperty("id", id);
                a.addProperty("to", store.name(to));
            }
            case "accept", "decline" -> {
                JsonObject d = duel(duels, text(b, "id"));
                if (d == null || !text(d, "b").equals(who) || !text(d, "state").equals("open") || expired(d)) throw new Refused(404, "no open duel");
                boolean accept = op.equals("accept");
                d.addProperty("state", accept ? "running" : "declined");
                store.deliver(ex, who, text(d, "a"), (accept ? "[DUELOK] " : "[DUELNO] ") + text(b, "id"));
                a.addProperty("opponent", store.name(text(d, "a")));
            }
            case "result" -> {
                JsonObject d = duel(duels, text(b, "id"));
                if (d == null || !text(d, "state").equals("running") || (!text(d, "a").equals(who) && !text(d, "b").equals(who)))
                    throw new Refused(404, "no running duel");
                String winner = text(b, "winner");
                String w = store.name(text(d, "a")).equalsIgnoreCase(winner) ? text(d, "a")
                        : store.name(text(d, "b")).equalsIgnoreCase(winner) ? text(d, "b") : null;
                if (w == null) throw new Refused(400, "winner");
                JsonObject reports = child(d, "reports");
                reports.addProperty(who, w);
                if (reports.size() == 1) {
                    d.addProperty("reportedAt", System.currentTimeMillis());
                    a.addProperty("state", "accepted");
                } else {
                    String other = text(d, "a").equals(who) ? text(d, "b") : text(d, "a");
                    if (text(reports, other).equals(w)) settle(ex, d, w);
                    else {
                        d.addProperty("state", "dispute");
                        store.deliver(ex, who, other, "[DUELDISPUTE] " + text(b, "id"));
                        store.deliver(ex, other, who, "[DUELDISPUTE] " + text(b, "id"));
                    }
                    a.addProperty("state", text(d, "state"));
                }
            }
            default -> throw new Refused(404, "not found");
        }
        store.save("duels");
        JsonObject answer = ok();
        for (Map.Entry<String, JsonElement> e : a.entrySet()) answer.add(e.getKey(), e.getValue());
        send(ex, 200, answer);
    }

    private static JsonObject duel(JsonObject duels, String id) {
        return duels.has(id) ? duels.getAsJsonObject(id) : null;
    }

    private static boolean expired(JsonObject d) {
        return System.currentTimeMillis() - d.get("at").getAsLong() > OPEN_MS;
    }

    static String byName(JsonObject players, String name) {
        for (Map.Entry<String, JsonElement> e : players.entrySet())
            if (!name.isEmpty() && text(e.getValue().getAsJsonObject(), "name").equalsIgnoreCase(name)) return e.getKey();
        return null;
    }

    /** A single result that the opponent left unanswered for 10 minutes counts. */
    private void settleOverdue(HttpExchange ex, JsonObject duels) throws Exception {
        boolean changed = false;
        for (Map.Entry<String, JsonElement> e : duels.entrySet()) {
            JsonObject d = e.getValue().getAsJsonObject();
            if (text(d, "state").equals("running") && d.has("reportedAt") && System.currentTimeMillis() - d.get("reportedAt").getAsLong() > CONFIRM_MS) {
                settle(ex, d, d.getAsJsonObject("reports").entrySet().iterator().next().getValue().getAsString());
                changed = true;
            }
        }
        if (changed) store.save("duels");
    }

    private int elo(String uuid) {
        JsonObject elo = store.json("duelelo");
        return elo.has(uuid) ? elo.get(uuid).getAsInt() : START_ELO;
    }

    /** The duel counts: both get the Elo change (expected score by the Elo formula, K 32) and their record against each other. */
    private void settle(HttpExchange ex, JsonObject d, String winner) throws Exception {
        d.addProperty("state", "done");
        d.addProperty("winner", winner);
        String loser = text(d, "a").equals(winner) ? text(d, "b") : text(d, "a");
        int ew = elo(winner), el = elo(loser);
        int delta = (int) Math.round(K * (1 - 1 / (1 + Math.pow(10, (el - ew) / 400.0))));
        store.json("duelelo").addProperty(winner, ew + delta);
        store.json("duelelo").addProperty(loser, el - delta);
        store.save("duelelo");
        int[] w = record(winner, loser);
        store.deliver(ex, loser, winner, "[DUELRES] win " + delta + " " + (ew + delta) + " " + w[0] + "-" + w[1]);
        store.deliver(ex, winner, loser, "[DUELRES] loss " + delta + " " + (el - delta) + " " + w[1] + "-" + w[0]);
    }

    /** The wins of a against b and of b against a. */
    private int[] record(String a, String b) {
        int[] r = new int[2];
        for (Map.Entry<String, JsonElement> e : store.json("duels").entrySet()) {
            JsonObject d = e.getValue().getAsJsonObject();
            boolean pair = (text(d, "a").equals(a) && text(d, "b").equals(b)) || (text(d, "a").equals(b) && text(d, "b").equals(a));
            if (pair && text(d, "state").equals("done")) r[text(d, "winner").equals(a) ? 0 : 1]++;
        }
        return r;
    }

    /** GET ?a=name&b=name: {"a","b"} the wins of each against the other, {"eloA","eloB"} their duel Elo. */
    private void h2h(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        JsonObject players = store.players();
        String a = byName(players, q.getOrDefault("a", "")), b = byName(players, q.getOrDefault("b", ""));
        if (a == null || b == null) throw new Refused(404, "unknown player");
        int[] r = record(a, b);
        JsonObject o = ok();
        o.addProperty("a", r[0]);
        o.addProperty("b", r[1]);
        o.addProperty("eloA", elo(a));
        o.addProperty("eloB", elo(b));
        send(ex, 200, o);
    }
}
