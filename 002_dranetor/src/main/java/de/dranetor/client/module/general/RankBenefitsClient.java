/*
 * Fetches the player's rank benefits from a server endpoint and caches them as a View for display.
 * update builds an identity key from server, uuid and token, and drops the cache whenever that key
 * changes. When idle and past the retry time it posts a "status" request; vote and syncDiscord
 * send other actions through the same request path. Posts run one at a time on a background daemon
 * thread, and their outcome is applied inside a minecraft.func_152344_a callback that clears busy
 * and discards replies whose identity no longer matches. view() hands out the cache only while its
 * rank id matches ShopCosmetics.rank() and its deadline has not passed; otherwise message()
 * supplies status text.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;

public final class RankBenefitsClient {
    /**
     * A single worker serializes the posts, and the daemon flag keeps it from holding the JVM
     * open.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ascend-rank-benefits");
        t.setDaemon(true);
        return t;
    });

    private static String identity = "";
    private static String error = "";
    private static View view;
    private static boolean busy;
    /**
     * deadline is the nanoTime at which the cached view expires. next is the earliest nanoTime for
     * the next automatic status request.
     */
    private static long deadline;
    private static long next;

    private RankBenefitsClient() {}

    public static final class View {
        /**
         * Fields default to empty strings and empty arrays, so missing JSON keys leave them
         * non-null.
         */
        public String rank = "", role = "", discord = "", example = "", release = "";
        public String poll = "", pollId = "", choice = "";
        public int discount, earlyDays;
        public boolean linked, configured, canVote, available;
        public String[] optionIds = new String[0], optionLabels = new String[0];
    }

    private static String str(JsonObject o, String k) {
        // Returns "" for a missing key and for object, array or JSON-null values.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }
    private static long num(JsonObject o, String k) {
        // Any failure, including a missing key or a non-numeric value, yields 0.
        try { return o.get(k).getAsLong(); } catch (Exception e) { return 0; }
    }
    private static boolean yes(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
    }
    /**
     * The German locale uses a decimal comma, so 1999 becomes "19,99 €".
     */
    private static String euro(long cents) { return String.format(Locale.GERMANY, "%.2f €", cents / 100.0); }
    private static JsonObject obj(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }
    private static View parse(JsonObject data) {
        // Rejects any reply without "ok": true. The exception lands in request's catch block.
        if (!yes(data, "ok")) throw new IllegalArgumentException("Unconfirmed benefits");
        View v = new View();
        v.rank = str(obj(data, "rank"), "id");
        v.discount = (int) num(data, "discountPercent");
        v.earlyDays = (int) num(data, "earlyDays");
        JsonObject discord = obj(data, "discord");
        v.role = str(discord, "role");
        v.discord = str(discord, "state");
        v.linked = yes(discord, "linked");
        v.configured = yes(discord, "configured");
        JsonObject price = obj(data, "example");
        // Example: price 2000 and amount 1600 give "20,00 € > 16,00 €".
        v.example = euro(num(price, "price")) + " > " + euro(num(price, "amount"));
        v.release = "Noch kein Cosmetic angekündigt";
        // Only the first release is read. publicAt is treated as epoch milliseconds.
        if (data.has("releases")) for (JsonElement n : data.getAsJsonArray("releases")) {
            JsonObject r = n.getAsJsonObject();
            v.available = yes(r, "available");
            v.release = str(r, "name") + " · " + (v.available ? "verfügbar"
                    : "ab " + new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(num(r, "publicAt"))));
            break;
        }
        v.poll = "Noch keine Abstimmung gestartet";
        // Only the first poll is read, and each option label gets its vote count appended.
        if (data.has("polls")) for (JsonElement n : data.getAsJsonArray("polls")) {
            JsonObject p = n.getAsJsonObject();
            v.poll = str(p, "question");
            v.pollId = str(p, "id");
            v.choice = str(p, "choice");
            v.canVote = yes(p, "eligible");
            JsonArray options = p.getAsJsonArray("options");
            v.optionIds = new String[options.size()];
            v.optionLabels = new String[options.size()];
            for (int i = 0; i < options.size(); i++) {
                JsonObject o = options.get(i).getAsJsonObject();
                v.optionIds[i] = str(o, "id");
                v.optionLabels[i] = str(o, "label") + " · " + num(o, "votes");
            }
            break;
        }
        return v;
    }
    private static String current() { return FriendsOnline.SERVER.get() + ":" + FriendsOnline.myUuid(Minecraft.func_71410_x()) + ":" + FriendsOnline.TOKEN.get(); }
    /**
     * Triggers update first. Returns null when no data is cached, when the cached rank differs
     * from the current one, or when the deadline has passed.
     */
    public static View view() { update(); CosmeticRanks.Rank rank = ShopCosmetics.rank(); return view != null && rank != null && view.rank.equals(rank.id) && System.nanoTime() < deadline ? view : null; }
    /**
     * The busy text takes priority, and the loading text appears only while no error is stored.
     */
    public static String message() { return busy ? "Rangvorteile werden bestätigt …" : error.isEmpty() ? "Rangvorteile werden geladen …" : error; }
    /**
     * Zeroing next lets the idle check pass at once. The call still does nothing while a request
     * is in flight.
     */
    public static void refresh() { next = 0L; update(); }

    public static void update() {
        String now = current();
        if (!now.equals(identity)) {
            identity = now;
            view = null;
            next = deadline = 0L;
            error = "";
        }
        // An automatic status request is sent only when idle, when the retry time has passed and
        // when a rank is known.
        if (!busy && System.nanoTime() >= next && ShopCosmetics.rank() != null) request("status", null, null);
    }
    public static void vote(String poll, String option) { request("vote", poll, option); }
    public static void syncDiscord() { request("discord-sync", null, null); }
    private static void request(String action, String poll, String option) {
        // Returns without a request when busy, when no server or player is present, or when the
        // token is shorter than 16 characters.
        if (busy) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        String server = SharedCosmetics.server(FriendsOnline.SERVER.get());
        if (server == null || minecraft.field_71439_g == null || FriendsOnline.TOKEN.get().length() < 16) return;
        String request = current();
        long started = System.nanoTime();
        identity = request;
        busy = true;
        // Any request, including a vote, pushes the next automatic status check 30 s out, whatever
        // the outcome.
        next = started + 30_000_000_000L;
        JsonObject body = new JsonObject();
        body.addProperty("uuid", FriendsOnline.myUuid(minecraft));
        body.addProperty("token", FriendsOnline.TOKEN.get());
        body.addProperty("action", action);
        if (poll != null) body.addProperty("poll", poll);
        if (option != null) body.addProperty("option", option);
        IO.execute(() -> {
            try {
                JsonObject response = FriendsOnline.post(server, "/api/rank-benefits", body);
                View parsed = parse(response);
                // The remaining rank time is clamped to 0 to 120000 and later multiplied by
                // 1_000_000 to get nanoseconds, so it is read as milliseconds. Example: until -
                // serverTime = 300000 is clamped to 120000, giving a 120 s cache.
                long wait = Math.min(120_000L, Math.max(0L, num(obj(response, "rank"), "until") - num(response, "serverTime")));
                minecraft.func_152344_a(() -> {
                    // busy is cleared before the identity check, so a stale reply still unblocks
                    // later requests.
                    busy = false;
                    if (!current().equals(request)) return;
                    view = parsed;
                    // The deadline counts from when the request started, not from when the reply
                    // arrived.
                    deadline = started + wait * 1_000_000L;
                    error = "";
                });
            } catch (Exception ignored) {
                minecraft.func_152344_a(() -> {
                    // On any failure the cache and its deadline are cleared and a retry hint is
                    // stored as the error.
                    busy = false;
                    if (!current().equals(request)) return;
                    view = null;
                    deadline = 0L;
                    error = "Nicht bestätigt · bitte erneut laden";
                });
            }
        });
    }
}
