/*
 * Immutable snapshot of a server-confirmed collection: permanent ids, club-only ids, and two
 * System.nanoTime deadlines. parse() checks a response against the expected account and protocol.
 * It turns the server's lease lengths into local deadlines counted from the send time; only time
 * differences on the server clock are used, so offset between server and client clocks does not
 * matter. The query methods compare a given nanoTime against these deadlines.
 */
package de.dranetor.modern.shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.modern.core.JsonStore;

import java.util.HashSet;
import java.util.Set;

public record ShopInventory(Set<String> permanent, Set<String> temporary, long deadline, long clubDeadline) {
    public ShopInventory {
        permanent = Set.copyOf(permanent);
        temporary = Set.copyOf(temporary);
    }

    /**
     * Long.MIN_VALUE deadlines make current() and club() false for every now.
     */
    public static ShopInventory empty() {
        return new ShopInventory(Set.of(), Set.of(), Long.MIN_VALUE, Long.MIN_VALUE);
    }

    public static ShopInventory parse(JsonObject input, String owner, long sent) {
        // owner must be 32 lowercase hex characters, equal to "uuid", with ok true and protocol
        // exactly 1.
        if (!owner.matches("[a-f0-9]{32}") || !owner.equals(JsonStore.text(input, "uuid", ""))
                || !JsonStore.bool(input, "ok")
                || JsonStore.number(input, "protocol", 0.0) != 1.0)
            throw new IllegalArgumentException("Sammlung gehört nicht zu diesem Konto");
        long server = integer(input, "serverTime"), until = integer(input, "validUntil");
        // Lease in milliseconds. For example, serverTime 1000 and validUntil 61000 give 60000 ms,
        // so the deadline is sent + 60e9 ns. Overflow throws ArithmeticException.
        long lease = Math.subtractExact(until, server);
        if (lease <= 0 || lease > 120_000)
            throw new IllegalArgumentException("Ungültige Bestätigungsdauer");
        // Club time is clamped to 0..lease; an inactive club gives 0, which puts clubDeadline at
        // sent, so club() is false.
        long club = JsonStore.bool(input, "clubActive")
                ? Math.max(0, Math.min(lease, Math.subtractExact(integer(input, "clubUntil"), server))) : 0;
        if (!input.has("items") || !input.get("items").isJsonArray() || input.getAsJsonArray("items").size() > 32)
            throw new IllegalArgumentException("Ungültige Sammlung");
        Set<String> permanent = new HashSet<>(), temporary = new HashSet<>();
        // Non-object entries and unknown ids are skipped rather than rejected.
        for (JsonElement raw : input.getAsJsonArray("items")) {
            if (!raw.isJsonObject())
                continue;
            JsonObject item = raw.getAsJsonObject();
            String id = JsonStore.text(item, "id", "");
            if (ShopItems.get(id) == null)
                continue;
            if (JsonStore.bool(item, "permanent"))
                permanent.add(id);
            else if (club > 0)
                temporary.add(id);
        }
        // lease is at most 120_000, so lease * 1_000_000 cannot overflow; addExact guards the
        // addition to sent.
        return new ShopInventory(permanent, temporary, Math.addExact(sent, lease * 1_000_000L),
                Math.addExact(sent, club * 1_000_000L));
    }

    private static long integer(JsonObject input, String key) {
        JsonElement value = input.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Ungültige Serverzeit");
        }
        // longValueExact rejects fractions such as 1.5 and values out of long range with
        // ArithmeticException.
        return value.getAsBigDecimal().longValueExact();
    }

    public boolean current(long now) { return now < deadline; }
    public boolean club(long now) { return current(now) && now < clubDeadline; }
    public boolean owns(String id, long now) { return current(now) && (permanent.contains(id) || club(now) && temporary.contains(id)); }
}
