/*
 * Turns a signed-in player's shop reply into a short-lived, read-only ownership snapshot that
 * checks each grant against local deadlines. parse validates identity, protocol and a confirmation
 * lifetime of at most two minutes. It then sorts each known item into one of three sets:
 * permanent, club (temporary) or rank. Lease lengths come from differences between server
 * timestamps and are added to the caller's local send time, so clock skew between client and
 * server does not matter. The query methods require the overall deadline before any set counts.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

final class ShopInventory {
    final String owner;
    final Set<String> permanent, temporary, rankItems;
    /**
     * Local nanosecond timestamps, on the same clock as sentAt and the now arguments; an item in a
     * set counts only while its matching deadline lies ahead.
     */
    final long deadline, clubDeadline, rankDeadline;
    final CosmeticRanks.Rank rank;
    final int paidMonths;

    private ShopInventory(String owner, Set<String> permanent, Set<String> temporary, Set<String> rankItems,
            long deadline, long clubDeadline, long rankDeadline, CosmeticRanks.Rank rank, int paidMonths) {
        this.owner = owner; this.permanent = Collections.unmodifiableSet(permanent);
        this.temporary = Collections.unmodifiableSet(temporary); this.rankItems = Collections.unmodifiableSet(rankItems);
        this.deadline = deadline; this.clubDeadline = clubDeadline;
        this.rankDeadline = rankDeadline; this.rank = rank; this.paidMonths = paidMonths;
    }
    /**
     * All deadlines are zero, so nothing is current or owned for any now at or past zero.
     */
    static ShopInventory empty() {
        return new ShopInventory("", Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), 0, 0, 0, null, 0);
    }

    /**
     * Throws IllegalArgumentException when the uuid is not 32 lowercase hex characters or differs
     * from the reply, when ok is false, when protocol is not 1, or when the lifetime is out of
     * range.
     */
    static ShopInventory parse(JsonObject o, String expectedUuid, long sentAt) {
        if (!expectedUuid.matches("[a-f0-9]{32}") || !expectedUuid.equals(o.get("uuid").getAsString())
                || !SharedLook.bool(o, "ok") || SharedLook.integer(o, "protocol", 0, 1, 1) != 1)
            throw new IllegalArgumentException("Shop identity/protocol");
        long serverNow = o.get("serverTime").getAsLong();
        long totalMillis = o.get("validUntil").getAsLong() - serverNow;
        if (totalMillis <= 0 || totalMillis > 120000L) throw new IllegalArgumentException("Shop confirmation lifetime");
        // Clamped into [0, totalMillis], so a club lease never outlives the confirmation and an
        // expired one becomes zero.
        long clubMillis = Math.max(0L, Math.min(totalMillis, o.get("clubUntil").getAsLong() - serverNow));
        if (!SharedLook.bool(o, "clubActive")) clubMillis = 0L;
        JsonObject rankJson = SharedLook.object(o, "cosmeticRank");
        CosmeticRanks.Rank rank = rankJson.has("id") && rankJson.get("id").isJsonPrimitive()
                && rankJson.getAsJsonPrimitive("id").isString()
                ? CosmeticRanks.get(rankJson.get("id").getAsString()) : null;
        long rankMillis = 0L;
        try {
            long rankUntil = rankJson.get("until").getAsLong();
            // Example: 90000 ms of lifetime and a rank running 30000 ms past serverTime gives
            // rankMillis 30000. A missing "until" or a subtraction overflow throws and is
            // swallowed, leaving the rank unset.
            rankMillis = rank == null || rankUntil <= serverNow ? 0
                    : Math.min(totalMillis, Math.subtractExact(rankUntil, serverNow));
        } catch (RuntimeException ignored) {
            // A missing or invalid rank expiry leaves the rank lease at zero.
        }
        if (rankMillis <= 0) rank = null;
        int paidMonths = SharedLook.integer(rankJson, "paidMonths", 0, 0, 12000);
        Set<String> permanent = new LinkedHashSet<>(), temporary = new LinkedHashSet<>(), rankItems = new LinkedHashSet<>();
        JsonArray items = SharedLook.array(o, "items");
        // Replies with more than 512 entries are rejected outright; entries that are not objects,
        // or whose id is not in the catalogue, are skipped.
        if (items.size() > 512) throw new IllegalArgumentException("Shop inventory size");
        for (JsonElement e : items) {
            if (!e.isJsonObject()) continue;
            JsonObject item = e.getAsJsonObject();
            String id = item.has("id") ? item.get("id").getAsString() : "";
            if (ShopItems.get(id) == null) continue;
            // A rank item is considered only when flagged rank. It becomes permanent only when
            // also flagged operator and permanent; otherwise it is kept only if the current rank
            // entitles it.
            if (CosmeticRanks.item(id) != null) {
                if (SharedLook.bool(item, "rank")) {
                    if (SharedLook.bool(item, "operator") && SharedLook.bool(item, "permanent")) permanent.add(id);
                    else if (CosmeticRanks.entitled(rank, CosmeticRanks.item(id), serverNow)) rankItems.add(id);
                }
            } else if (SharedLook.bool(item, "permanent")) permanent.add(id);
            else if (clubMillis > 0) temporary.add(id);
        }
        // Milliseconds times 1_000_000 gives nanoseconds. For example, 90000 ms puts deadline at
        // sentAt + 90_000_000_000.
        return new ShopInventory(expectedUuid, permanent, temporary, rankItems,
                sentAt + totalMillis * 1_000_000L, sentAt + clubMillis * 1_000_000L,
                sentAt + rankMillis * 1_000_000L, rank, paidMonths);
    }

    boolean current(long now) { return now < deadline; }
    boolean club(long now) { return current(now) && now < clubDeadline; }
    CosmeticRanks.Rank rank(long now) { return current(now) && now < rankDeadline ? rank : null; }
    /**
     * The club and rank sets count only while their own deadlines have not passed, as well as the
     * overall one.
     */
    boolean owns(String id, long now) {
        return current(now) && (permanent.contains(id) || (club(now) && temporary.contains(id))
                || (rank(now) != null && rankItems.contains(id)));
    }
}
