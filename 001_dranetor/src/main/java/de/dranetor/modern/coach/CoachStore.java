/*
 * Persists coaching reports per account in one JSON file, combat-coach.json, through JsonStore,
 * with `validate` supplied as the checker for the stored tree. Each account, keyed by a
 * 32-character lowercase hex owner, holds fight-id receipts, up to 120 reports, running totals and
 * per-tip counters. `add` changes all of these inside one `store.update` call, and the readers
 * `history`, `totals` and `tips` work from `store.snapshot()`. The limits `validate` enforces
 * mirror what `add` and `CoachReport.of` produce.
 */
package de.dranetor.modern.coach;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CoachStore {
    /**
     * One shared Gson instance serializes reports into rows and reads them back.
     */
    private static final Gson JSON = new Gson();
    private final JsonStore store;

    public CoachStore(Path directory) {
        this.store = new JsonStore(directory.resolve("combat-coach.json"), CoachStore::validate, 8 * 1024 * 1024);
    }

    /**
     * Throws IllegalArgumentException at the first violation; a missing version is accepted, but
     * one that is present must read as 1.
     */
    private static void validate(JsonObject root) {
        if (root.has("version") && JsonStore.integer(root, "version", -1, 1, 1) != 1)
            throw new IllegalArgumentException("Coach-Version");
        JsonStore.requireObject(root, "accounts");
        for (var account : JsonStore.object(root, "accounts").entrySet()) {
            // Account keys use the same 32-character lowercase hex rule that `reset` checks.
            if (!account.getKey().matches("[a-f0-9]{32}") || !account.getValue().isJsonObject())
                throw new IllegalArgumentException("Coach-Konto");
            JsonObject a = account.getValue().getAsJsonObject();
            JsonStore.requireObject(a, "totals", "tips");
            // Receipts are optional, capped at 4096 entries to match the limit `add` passes to
            // claim, and each must be a 36-character string of lowercase hex and dashes.
            if (a.has("receipts")) {
                if (!a.get("receipts").isJsonArray() || a.getAsJsonArray("receipts").size() > 4096)
                    throw new IllegalArgumentException("Coach-Belege");
                for (JsonElement id : a.getAsJsonArray("receipts"))
                    if (!id.isJsonPrimitive() || !id.getAsJsonPrimitive().isString() || !id.getAsString().matches("[a-f0-9-]{36}"))
                        throw new IllegalArgumentException("Coach-Beleg");
            }
            // Any counter in totals or tips that JsonStore.number reads below zero, including its
            // -1 fallback, is rejected.
            for (String key : List.of("totals", "tips"))
                for (var v : JsonStore.object(a, key).entrySet())
                    if (JsonStore.number(JsonStore.object(a, key), v.getKey(), -1) < 0)
                        throw new IllegalArgumentException("Coach-Zähler");
            // The limit of 120 reports matches the window `add` keeps: 119 older rows plus the new
            // one.
            if (a.has("reports")) {
                if (!a.get("reports").isJsonArray() || a.getAsJsonArray("reports").size() > 120)
                    throw new IllegalArgumentException("Coach-Verlauf");
                for (JsonElement row : a.getAsJsonArray("reports")) {
                    // Each row is rebuilt as a CoachReport and checked against bounds that `of`
                    // keeps, e.g. at most three findings, points 0..100, an A–E grade and an owner
                    // equal to the account key.
                    CoachReport report = JSON.fromJson(row, CoachReport.class);
                    if (report == null
                            || report.version != 1
                            || report.data == null || report.data.version != 1
                            || !account.getKey().equals(report.data.owner)
                            || report.data.fight == null || !report.data.fight.id.matches("[a-f0-9-]{36}")
                            || !Set.of("WIN", "LOSS", "OPEN", "OTHER").contains(report.data.fight.outcome)
                            || report.points < 0 || report.points > 100
                            || !Set.of("A", "B", "C", "D", "E").contains(report.grade)
                            || report.findings == null || report.findings.size() > 3
                            || report.findings.stream().anyMatch(Objects::isNull)
                            || report.strengths == null || report.strengths.size() > 8
                            || report.strengths.stream().anyMatch(Objects::isNull)
                            || report.quality == null
                            || report.data.fight.name == null
                            || report.data.fight.given < 0 || report.data.fight.taken < 0
                            || report.data.fight.clicks < 0 || report.data.fight.misses < 0
                            || report.data.fight.misses > report.data.fight.clicks
                            || report.findings.stream().anyMatch(f -> f.key() == null || f.title() == null
                            || f.evidence() == null || f.why() == null || f.how() == null
                            || !Double.isFinite(f.priority())))
                        throw new IllegalArgumentException("Coach-Bericht");
                }
            }
        }
    }

    public void add(CoachReport report) throws IOException {
        store.update(root -> {
            root.addProperty("version", 1);
            // The account object is keyed by the report owner and created on first use.
            JsonObject account = JsonStore.ensure(JsonStore.ensure(root, "accounts"), report.data.owner);
            // If claiming this fight id under receipts fails, the lambda returns before any report
            // row or counter changes.
            if (!JsonStore.claim(account, "receipts", report.data.fight.id, 4096)) return;
            JsonArray rows = account.has("reports") ? account.getAsJsonArray("reports") : new JsonArray();
            JsonArray next = new JsonArray();
            // Copies only the newest 119 rows: with 120 existing, copying starts at index 1 so
            // that adding the new row gives 120 again.
            for (int i = Math.max(0, rows.size() - 119); i < rows.size(); i++) next.add(rows.get(i));
            JsonObject row = JSON.toJsonTree(report).getAsJsonObject();
            // Drops the fight's events from the stored tree, so history keeps only the summary
            // counters.
            row.getAsJsonObject("data").getAsJsonObject("fight").remove("events");
            next.add(row);
            account.add("reports", next);
            JsonObject totals = JsonStore.ensure(account, "totals");
            add(totals, "fights", 1);
            // Outcome counters use lowercase keys: win, loss, open or other.
            add(totals, report.data.fight.outcome.toLowerCase(Locale.ROOT), 1);
            add(totals, "points", report.points);
            add(totals, "given", report.data.fight.given);
            add(totals, "taken", report.data.fight.taken);
            add(totals, "clicks", report.data.fight.clicks);
            add(totals, "misses", report.data.fight.misses);
            add(totals, "combos", report.data.fight.bestCombo);
            JsonObject tips = JsonStore.ensure(account, "tips");
            // Counts only the findings that survived truncation in `of`, so at most three tips per
            // fight.
            for (CoachReport.Finding finding : report.findings) add(tips, finding.key(), 1);
        });
    }

    /**
     * A missing key starts at 0, so the first call simply stores n.
     */
    private static void add(JsonObject data, String key, long n) {
        data.addProperty(key, JsonStore.number(data, key, 0) + n);
    }

    /**
     * Rows are appended oldest first, so the reversal returns the newest report first.
     */
    public List<CoachReport> history(String owner) {
        JsonObject account = JsonStore.object(JsonStore.object(store.snapshot(), "accounts"), owner);
        List<CoachReport> result = new ArrayList<>();
        if (account.has("reports"))
            for (JsonElement row : account.getAsJsonArray("reports"))
                result.add(JSON.fromJson(row, CoachReport.class));
        Collections.reverse(result);
        return result;
    }

    public JsonObject totals(String owner) {
        return JsonStore.object(JsonStore.object(JsonStore.object(store.snapshot(), "accounts"), owner), "totals");
    }

    /**
     * Ordered by count, highest first; the LinkedHashMap preserves that order for callers.
     */
    public Map<String, Long> tips(String owner) {
        Map<String, Long> result = new LinkedHashMap<>();
        JsonObject tips = JsonStore.object(JsonStore.object(JsonStore.object(store.snapshot(), "accounts"), owner), "tips");
        tips.entrySet().stream().sorted(Comparator.comparingDouble((Map.Entry<String, JsonElement> e) -> e.getValue().getAsDouble()).reversed())
                .forEach(e -> result.put(e.getKey(), e.getValue().getAsLong()));
        return result;
    }

    /**
     * Checks the owner format before writing, then removes the whole account, including reports,
     * totals, tips and receipts, in one update.
     */
    public void reset(String owner) throws IOException {
        if (!owner.matches("[a-f0-9]{32}")) throw new IllegalArgumentException("Coach-Konto");
        store.update(root -> JsonStore.ensure(root, "accounts").remove(owner));
    }

    public boolean writable() { return store.writable(); }
}
