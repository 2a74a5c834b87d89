/*
 * Keeps per-account training results in one JSON file. save folds each result into counters, best
 * times, medals, career XP and a bounded history inside a single store update, while the readers
 * work on snapshots. validate is handed to the JsonStore and checks the same shapes that save
 * produces: 32-hex account keys, medals from 0 to 3 and at most 200 history entries.
 */
package de.dranetor.modern.training;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.dranetor.modern.core.JsonStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/** Liest und schreibt die 1.21.11-Trainingsform. */
public final class TrainingStore {
	private final JsonStore store;

	public TrainingStore(Path directory) {
		store = new JsonStore(directory.resolve("training-1.21.11.json"), TrainingStore::validate);
	}

	private static final Gson JSON = new Gson();

	private static void validate(JsonObject root) {
		// A missing schema is accepted, but any present value other than 1 rejects the whole file.
		if (root.has("schema") && JsonStore.integer(root, "schema", -1, 1, 1) != 1) throw new IllegalArgumentException("Trainingsversion");
		JsonStore.requireObject(root, "accounts");
		for (var account : JsonStore.object(root, "accounts").entrySet()) {
			if (!account.getKey().matches("[a-f0-9]{32}") || !account.getValue().isJsonObject()) throw new IllegalArgumentException("Trainingskonto");
			var value = account.getValue().getAsJsonObject();
			JsonStore.requireObject(value, "bests", "medals");
			if (value.has("careerIssued") && JsonStore.integer(value, "careerIssued", -1, 0, Integer.MAX_VALUE) < 0) throw new IllegalArgumentException("Trainings-XP");
			for (var medal : JsonStore.object(value, "medals").entrySet()) {
				// valueOf throws for a medal key that names no Drill, so an unknown drill also
				// rejects the file.
				TrainingRules.Drill.valueOf(medal.getKey());
				if (JsonStore.integer(JsonStore.object(value, "medals"), medal.getKey(), -1, 0, 3) < 0) throw new IllegalArgumentException("Trainingsmedaille");
			}
			if (value.has("history")) {
				if (!value.get("history").isJsonArray() || value.getAsJsonArray("history").size() > 200) throw new IllegalArgumentException("Trainingsverlauf");
				for (var entry : value.getAsJsonArray("history")) {
					var result = JSON.fromJson(entry, TrainingRules.Result.class);
					// Each history entry must belong to the account it is stored under.
					if (!result.owner().equals(account.getKey())) throw new IllegalArgumentException("Trainingszuordnung");
				}
			}
		}
	}

	public boolean writable() { return store.writable(); }

	public void save(TrainingRules.Result result) throws java.io.IOException {
		store.update(root -> {
			root.addProperty("schema", 1);
			var account = JsonStore.ensure(JsonStore.ensure(root, "accounts"), result.owner());
			// When claiming the result id under receipts fails, the update returns before any
			// counter is touched, so that result changes nothing.
			if (!JsonStore.claim(account, "receipts", result.id(), 512)) return;
			account.addProperty("attempts", JsonStore.number(account, "attempts", 0D) + 1);
			if (result.success()) account.addProperty("successes", JsonStore.number(account, "successes", 0D) + 1);
			var bests = JsonStore.ensure(account, "bests");
			// Using Double.MAX_VALUE as the default means the first successful time always becomes
			// the best.
			double current = JsonStore.number(bests, result.drill(), Double.MAX_VALUE);
			if (result.success() && result.elapsed() < current) bests.addProperty(result.drill(), result.elapsed());
			int medal = TrainingRules.medal(result);
			var medals = JsonStore.ensure(account, "medals");
			// Medals only ever rise: a stored 3 stays 3 after a later run that earns 1.
			medals.addProperty(result.drill(), Math.max(medal, JsonStore.number(medals, result.drill(), 0D)));
			// A successful run earns 15 XP plus 10 per medal, for example 45 for medal 3. The
			// total is clamped at Integer.MAX_VALUE so that the integer check in validate still
			// holds.
			if (result.success()) account.addProperty("careerIssued", Math.min((double) Integer.MAX_VALUE, JsonStore.number(account, "careerIssued", 0D) + 15.0 + medal * 10));
			var old = account.has("history") ? account.getAsJsonArray("history") : new JsonArray();
			var next = new JsonArray();
			// Copies at most the newest 199 old entries. With 200 stored, copying starts at index
			// 1, and the new result brings the total back to 200, the limit validate enforces.
			for (int i = Math.max(0, old.size() - 200 + 1); i < old.size(); i++) next.add(old.get(i));
			next.add(JSON.toJsonTree(result));
			account.add("history", next);
		});
	}

	public List<TrainingRules.Result> history(String owner) {
		var account = JsonStore.object(JsonStore.object(store.snapshot(), "accounts"), owner);
		var out = new java.util.ArrayList<TrainingRules.Result>();
		if (account.has("history")) for (var item : account.getAsJsonArray("history")) out.add(JSON.fromJson(item, TrainingRules.Result.class));
		// Reversing the stored order puts the newest result first.
		java.util.Collections.reverse(out); return out;
	}

	public long best(String owner, TrainingRules.Drill drill) {
		var account = JsonStore.object(JsonStore.object(store.snapshot(), "accounts"), owner);
		// A drill with no successful run reports 0.
		return (long) JsonStore.number(JsonStore.object(account, "bests"), drill.name(), 0);
	}
	public int medal(String owner, TrainingRules.Drill drill) {
		var account = JsonStore.object(JsonStore.object(store.snapshot(), "accounts"), owner);
		return JsonStore.integer(JsonStore.object(account, "medals"), drill.name(), 0, 0, 3);
	}

	/** Liefert nur gespeicherte Karriere-XP. */
	public int careerTotal(String owner) { return JsonStore.integer(JsonStore.object(JsonStore.object(store.snapshot(), "accounts"), owner), "careerIssued", 0, 0, Integer.MAX_VALUE); }
	/**
	 * Derives a name-based UUID from a fixed prefix plus the owner, so the same owner always gets
	 * the same source id.
	 */
	public String careerSource(String owner) {
		if (!owner.matches("[a-f0-9]{32}")) throw new IllegalArgumentException("Trainingskonto");
		return UUID.nameUUIDFromBytes(("ascend-modern-training:" + owner).getBytes(StandardCharsets.UTF_8)).toString();
	}
}
