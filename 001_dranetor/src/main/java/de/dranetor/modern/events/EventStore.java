/*
 * Keeps each player's event progress in one JSON file through JsonStore, and gives it a validator
 * that bounds owners, events, days, rewards and receipts. The read methods (state, points, today,
 * opened, pending) work on deep copies of the snapshot. The write methods (advance, honor, door,
 * delivered) pass JsonStore.update a lambda that changes the live root. advance turns a match
 * receipt into points for each active, non-legacy definition, credits each receipt once per event,
 * caps credited rounds per day and then checks the daily task. Opened doors and finished tasks add
 * points, and benefits earned from points and doors are marked delivered by key.
 */
package de.dranetor.modern.events;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.LongSupplier;

public final class EventStore {
	private final JsonStore store;
	/**
	 * Current time in epoch milliseconds; activity checks, the current task and the day key are
	 * all derived from it.
	 */
	private final LongSupplier clock;
	public final List<EventRules.Definition> definitions;

	public EventStore(Path directory) {
		this(directory, EventRules.load(), System::currentTimeMillis);
	}

	public EventStore(Path directory, List<EventRules.Definition> definitions, LongSupplier clock) {
		this.definitions = List.copyOf(definitions);
		this.clock = clock;
		store = new JsonStore(directory.resolve("events-1.21.11.json"), EventStore::validate);
	}

	/**
	 * Any rule broken here throws, so the whole root is rejected rather than partly used.
	 */
	private static void validate(JsonObject root) {
		if (root.has("version") && JsonStore.integer(root, "version", -1, 1, 1) != 1)
			throw new IllegalArgumentException("Neueres Eventformat");
		JsonStore.requireObject(root, "owners");
		// At most 64 owners may be stored in one file.
		if (JsonStore.object(root, "owners").size() > 64)
			throw new IllegalArgumentException("Eventkontogrenze");
		for (Map.Entry<String, JsonElement> owner : JsonStore.object(root, "owners").entrySet()) {
			owner(owner.getKey());
			if (!owner.getValue().isJsonObject())
				throw new IllegalArgumentException("Eventkonto");
			for (Map.Entry<String, JsonElement> event : owner.getValue().getAsJsonObject().entrySet()) {
				// Event ids are 1 to 48 characters of lowercase letters, digits, underscore or
				// hyphen.
				if (!event.getKey().matches("[a-z0-9_-]{1,48}") || !event.getValue().isJsonObject())
					throw new IllegalArgumentException("Eventstand");
				JsonObject e = event.getValue().getAsJsonObject();
				JsonStore.requireObject(e, "days", "opened", "delivered");
				// The fallback is -1 only when points exists, so a present value that
				// JsonStore.integer cannot accept fails below, while an absent value reads as 0.
				int points = JsonStore.integer(e, "points", e.has("points") ? -1 : 0, 0, 10_000_000);
				if (points < 0)
					throw new IllegalArgumentException("Eventpunkte");
				for (String key : List.of("receipts"))
					if (e.has(key) && (!e.get(key).isJsonArray() || e.getAsJsonArray(key).size() > 4096))
						throw new IllegalArgumentException("Eventbelege");
				validateEvent(e);
			}
		}
	}

	/**
	 * Owners are 32 lowercase hex characters, the form AnalyticsModule.owner gives by stripping
	 * hyphens from a UUID.
	 */
	private static void owner(String owner) {
		if (!owner.matches("[a-f0-9]{32}"))
			throw new IllegalArgumentException("Eventkonto");
	}

	private static void validateEvent(JsonObject e) {
		for (Map.Entry<String, JsonElement> entry : JsonStore.object(e, "days").entrySet()) {
			// A key that is not an ISO date makes parse throw, which rejects the root.
			LocalDate.parse(entry.getKey());
			if (!entry.getValue().isJsonObject())
				throw new IllegalArgumentException("Eventtag");
			for (Map.Entry<String, JsonElement> metric : entry.getValue().getAsJsonObject().entrySet()) {
				// Only "done" is boolean; every other day metric must be an integer from 0 to
				// 10,000,000.
				if (metric.getKey().equals("done")) {
					if (!metric.getValue().isJsonPrimitive() || !metric.getValue().getAsJsonPrimitive().isBoolean())
						throw new IllegalArgumentException("Eventaufgabe");
				} else if (JsonStore.integer(entry.getValue().getAsJsonObject(), metric.getKey(), -1, 0, 10_000_000)
						< 0)
					throw new IllegalArgumentException("Eventmessung");
			}
		}
		for (String key : List.of("opened", "delivered")) {
			JsonObject map = JsonStore.object(e, key);
			if (map.size() > 200)
				throw new IllegalArgumentException("Eventbelohnungsgrenze");
			// Opened keys are door indexes such as "7"; delivered keys look like "pass-12" or
			// "door-3".
			for (Map.Entry<String, JsonElement> entry : map.entrySet())
				if (!entry.getKey().matches(key.equals("opened") ? "[0-9]{1,2}" : "(?:pass|door)-[0-9]{1,3}")
						|| !entry.getValue().isJsonPrimitive()
						|| !entry.getValue().getAsJsonPrimitive().isBoolean())
					throw new IllegalArgumentException("Eventbelohnung");
		}
		// Each receipt must parse as a UUID; a non-string element also throws.
		if (e.has("receipts"))
			for (JsonElement receipt : e.getAsJsonArray("receipts"))
				UUID.fromString(receipt.getAsString());
		if (JsonStore.object(e, "days").size() > 400)
			throw new IllegalArgumentException("Eventtagesgrenze");
	}

	/**
	 * Checks the owner, stamps version 1 and creates owners/owner/id as needed, returning the live
	 * object so the caller's changes land in the root being updated.
	 */
	private static JsonObject event(JsonObject root, String owner, String id) {
		owner(owner);
		root.addProperty("version", 1);
		return JsonStore.ensure(JsonStore.ensure(JsonStore.ensure(root, "owners"), owner), id);
	}

	public JsonObject snapshot() {
		return store.snapshot();
	}

	public boolean writable() {
		return store.writable();
	}

	public JsonObject state(String owner, String id) {
		owner(owner);
		// The deep copy means that changes made by callers never reach the snapshot tree.
		return JsonStore.object(JsonStore.object(JsonStore.object(store.snapshot(), "owners"), owner), id).deepCopy();
	}

	public int points(String owner, String id) {
		return JsonStore.integer(state(owner, id), "points", 0, 0, 10_000_000);
	}

	public JsonObject today(String owner, String id) {
		// The day key is the ISO date for the current clock value, matching the keys written by
		// advance.
		return JsonStore.object(JsonStore.object(state(owner, id), "days"),
				EventRules.date(clock.getAsLong()).toString()).deepCopy();
	}

	public Set<Integer> opened(String owner, String id) {
		TreeSet<Integer> values = new TreeSet<>();
		// Non-numeric keys are skipped through the NumberFormatException, and only entries set to
		// true count.
		for (Map.Entry<String, JsonElement> entry : JsonStore.object(state(owner, id), "opened").entrySet())
			try {
				if (JsonStore.bool(JsonStore.object(state(owner, id), "opened"), entry.getKey()))
					values.add(Integer.parseInt(entry.getKey()));
			} catch (NumberFormatException ignored) {
			}
		return Set.copyOf(values);
	}

	public void advance(String owner, String receipt, Map<String, Integer> metrics, boolean training)
			throws IOException {
		// The receipt must be a UUID, and each metric must be a known name with a value from 0 to
		// 10,000.
		owner(owner);
		UUID.fromString(receipt);
		for (Map.Entry<String, Integer> entry : metrics.entrySet())
			if (!Set.of("rounds", "beds", "finals", "wins", "friendRounds", "bridge", "training", "invisBed", "gold",
					"bedIntact", "streak").contains(entry.getKey())
					|| entry.getValue() < 0 || entry.getValue() > 10_000)
				throw new IllegalArgumentException("Eventmessung");
		long now = clock.getAsLong();
		// Each active definition without a "legacy" flag gets its own update.
		for (EventRules.Definition def : definitions)
			if (def.active(now) && !def.raw().has("legacy"))
				store.update(root -> {
					JsonObject e = event(root, owner, def.id());
					// each receipt is credited only once per event
					if (!JsonStore.claim(e, "receipts", receipt, 4096))
						return;
					JsonObject day = JsonStore.ensure(JsonStore.ensure(e, "days"),
							EventRules.date(now).toString());
					// Training and normal rounds have separate daily counters, capped by default
					// at 3 and 5.
					String cap = training ? "creditedTraining" : "creditedRounds";
					int used = JsonStore.integer(day, cap, 0, 0, 10_000);
					if (used < def.value(training ? "maxTrainingPerDay" : "maxRoundsPerDay", training ? 3 : 5)) {
						// With default values, a round with 2 beds, 1 final and 1 win gives 1 +
						// 2*2 + 1*1 + 1*4 = 10 points, and a training round gives 1.
						int added = training ? def.value("training", 1)
								: def.value("round", 1)
										+ metrics.getOrDefault("beds", 0) * def.value("bed", 2)
										+ metrics.getOrDefault("finals", 0) * def.value("final", 1)
										+ metrics.getOrDefault("wins", 0) * def.value("win", 4);
						addPoints(e, added);
						day.addProperty(cap, used + 1);
					}
					// Metrics are recorded even after the daily cap; bridge, gold and streak keep
					// the day's best, and the others add up in long arithmetic, capped at
					// 10,000,000.
					for (Map.Entry<String, Integer> entry : metrics.entrySet())
						day.addProperty(entry.getKey(), Set.of("bridge", "gold", "streak").contains(entry.getKey())
								? Math.max(JsonStore.integer(day, entry.getKey(), 0, 0, 10_000_000), entry.getValue())
								: Math.min(10_000_000, (long) JsonStore.integer(day, entry.getKey(), 0, 0, 10_000_000)
								+ entry.getValue()));
					// Runs after the metrics are written, so a round can finish the daily task it
					// counts toward.
					complete(def, e, day, now);
				});
	}

	/**
	 * Stored as a number capped at 1E07; for example 9,999,998 + 5 is stored as 10,000,000.
	 */
	private static void addPoints(JsonObject e, int n) {
		e.addProperty("points", Math.min(1E07, JsonStore.number(e, "points", 0.0) + n));
	}

	/**
	 * Honor tasks are skipped here and finish only through honor; the done flag limits the daily
	 * bonus to one per day.
	 */
	private static void complete(EventRules.Definition def, JsonObject e, JsonObject day, long now) {
		EventRules.Task task = def.task(now);
		if (task != null && !task.metric().equals("honor") && !JsonStore.bool(day, "done")
				&& JsonStore.number(day, task.metric(), 0.0) >= task.target()) {
			day.addProperty("done", true);
			addPoints(e, def.value("daily", 5));
		}
	}

	/**
	 * Returns false for an unknown or inactive definition, a missing or non-honor task, or a day
	 * already done.
	 */
	public boolean honor(String owner, EventRules.Definition def) throws IOException {
		long now = clock.getAsLong();
		EventRules.Task task = def.task(now);
		if (!definitions.contains(def) || !def.active(now) || task == null || !task.metric().equals("honor")
				|| JsonStore.bool(today(owner, def.id()), "done"))
			return false;
		store.update(root -> {
			JsonObject e = event(root, owner, def.id());
			JsonObject day = JsonStore.ensure(JsonStore.ensure(e, "days"), EventRules.date(now).toString());
			// Checked again inside the update because the day may have changed since the read
			// above.
			if (!JsonStore.bool(day, "done")) {
				day.addProperty("done", true);
				day.addProperty("honor", 1);
				addPoints(e, def.value("daily", 5));
			}
		});
		return true;
	}

	public boolean door(String owner, EventRules.Definition def, int index) throws IOException {
		// The index must lie below the doors available now and must not already be open.
		if (!definitions.contains(def) || index < 0 || index >= def.availableDoors(clock.getAsLong())
				|| opened(owner, def.id()).contains(index))
			return false;
		store.update(root -> {
			JsonObject e = event(root, owner, def.id());
			JsonObject opened = JsonStore.ensure(e, "opened");
			// A repeated open inside the same update changes nothing.
			if (JsonStore.bool(opened, String.valueOf(index)))
				return;
			opened.addProperty(String.valueOf(index), true);
			// Looks the benefit up with zero points and only this door; if none matches,
			// orElseThrow fails the update.
			EventRules.Benefit benefit = def.benefits(0, Set.of(index)).stream()
					.filter(b -> b.key().equals("door-" + index)).findFirst().orElseThrow();
			// Point benefits are credited at once, and other types are left for pending and
			// delivered.
			if (benefit.type().equals("points"))
				addPoints(e, benefit.amount());
		});
		return true;
	}

	/**
	 * Lists benefits earned by the current points and open doors whose keys are not yet marked
	 * delivered.
	 */
	public List<EventRules.Benefit> pending(String owner, EventRules.Definition def) {
		JsonObject delivered = JsonStore.object(state(owner, def.id()), "delivered");
		return def.benefits(points(owner, def.id()), opened(owner, def.id())).stream()
				.filter(b -> !JsonStore.bool(delivered, b.key())).toList();
	}

	/**
	 * Builds a name-based UUID from owner, event id and benefit key, so the same benefit always
	 * yields the same receipt.
	 */
	public String receipt(String owner, EventRules.Definition def, EventRules.Benefit b) {
		return UUID.nameUUIDFromBytes((owner + ":" + def.id() + ":" + b.key()).getBytes(StandardCharsets.UTF_8))
				.toString();
	}

	public void delivered(String owner, EventRules.Definition def, EventRules.Benefit benefit) throws IOException {
		// Benefits that are not pending, including ones already delivered, are ignored.
		if (!pending(owner, def).contains(benefit))
			return;
		store.update(root -> JsonStore.ensure(event(root, owner, def.id()), "delivered")
				.addProperty(benefit.key(), true));
	}
}
