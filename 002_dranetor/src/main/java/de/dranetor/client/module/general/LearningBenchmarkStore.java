/*
 * Persists the saved baseline, the comparison made against it, and the baseline before that, in
 * one JSON file with schema 1. Loading checks every series again through the same Parameters,
 * Trial and Series.add rules, and any failure leaves all three empty. baseline and comparison each
 * build the whole document, write it atomically and only then update the fields, so memory changes
 * only after a successful write. A new baseline discards the comparison; a comparison keeps the
 * baseline and the previous one.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;

import java.io.File;
import java.io.IOException;

/** Isolated local schema for baseline and comparison series. */
final class LearningBenchmarkStore {
    /**
     * Package-visible so the screen can read the saved series directly; null means nothing is
     * stored.
     */
    LearningBenchmark.Series before, after, previous;
    private final File file;

    LearningBenchmarkStore(File file) { this.file = file; load(); }

    /**
     * Each call builds a new store and reads the file again.
     */
    static LearningBenchmarkStore current() {
        return new LearningBenchmarkStore(ClientConfig.dataFile(
                "learning-benchmark-cross-hotbar-v2.json"));
    }

    private void load() {
        // A missing file or one above 64 KiB leaves everything null without an error.
        if (!file.isFile() || file.length() > 65536L) return;
        try {
            JsonObject root = new JsonParser().parse(JsonFiles.read(file)).getAsJsonObject();
            if (root.get("schema").getAsInt() != 1) return;
            before = read(root.get("before")); after = read(root.get("after"));
            previous = read(root.get("previous"));
            // A stored comparison that does not match the stored baseline is dropped, while the
            // baseline itself stays.
            if (!LearningBenchmark.comparable(before, after)) after = null;
        } catch (RuntimeException | IOException failure) {
            before = after = previous = null;
            BwLog.LOG.info("Learning benchmark not loaded: " + failure.getClass().getSimpleName());
        }
    }

    /**
     * The written file holds the new baseline and the replaced one as previous; the older previous
     * and any comparison are left out, and memory matches this only after the write succeeds.
     */
    void baseline(LearningBenchmark.Series series) throws IOException {
        if (series == null || !series.complete())
            throw new IllegalArgumentException("incomplete baseline");
        JsonObject next = new JsonObject();
        next.addProperty("schema", 1); next.add("before", write(series));
        if (before != null) next.add("previous", write(before));
        JsonFiles.writeAtomic(file, next.toString());
        previous = before; before = series; after = null;
    }

    /**
     * The comparison must be complete and use the same Parameters as the saved baseline; the
     * baseline and previous are written again unchanged.
     */
    void comparison(LearningBenchmark.Series series) throws IOException {
        if (!LearningBenchmark.comparable(before, series))
            throw new IllegalArgumentException("unmatched comparison");
        JsonObject next = new JsonObject(); next.addProperty("schema", 1);
        next.add("before", write(before)); next.add("after", write(series));
        if (previous != null) next.add("previous", write(previous));
        JsonFiles.writeAtomic(file, next.toString());
        after = series;
    }

    /**
     * Trial assistance and completed are not stored; read restores them from the series Parameters
     * and as true.
     */
    static JsonObject write(LearningBenchmark.Series series) {
        JsonObject out = new JsonObject();
        out.addProperty("course", series.parameters.course);
        out.addProperty("inputs", series.parameters.inputs);
        out.addProperty("assistance", series.parameters.assistance);
        JsonArray trials = new JsonArray();
        for (LearningBenchmark.Trial t : series.trials()) {
            JsonObject trial = new JsonObject();
            trial.addProperty("seed", t.seed); trial.addProperty("attempts", t.attempts);
            trial.addProperty("successes", t.successes); trial.addProperty("errors", t.errors);
            trial.addProperty("activeTicks", t.activeTicks); trials.add(trial);
        }
        out.add("trials", trials);
        return out;
    }

    /**
     * Absent or JSON-null input gives null. Anything else must pass the same checks as a live
     * series, with exactly RUNS trials whose seeds are SEED, SEED + 1 and SEED + 2 in order. Each
     * trial needs 12 successes and some ticks; any failure throws to load.
     */
    static LearningBenchmark.Series read(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        JsonObject data = element.getAsJsonObject();
        LearningBenchmark.Parameters p = new LearningBenchmark.Parameters(
                data.get("course").getAsString(), data.get("inputs").getAsString(),
                data.get("assistance").getAsInt());
        // Only the benchmark course may enter the comparison.
        if (!LearningBenchmark.COURSE.equals(p.course))
            throw new IllegalArgumentException("unknown benchmark course");
        JsonArray list = data.getAsJsonArray("trials");
        if (list.size() != LearningBenchmark.RUNS)
            throw new IllegalArgumentException("trial count");
        LearningBenchmark.Series series = new LearningBenchmark.Series(p);
        for (JsonElement item : list) {
            JsonObject t = item.getAsJsonObject();
            LearningBenchmark.Trial trial = new LearningBenchmark.Trial(
                    t.get("seed").getAsLong(), t.get("attempts").getAsInt(),
                    t.get("successes").getAsInt(), t.get("errors").getAsInt(),
                    t.get("activeTicks").getAsInt(), p.assistance, true);
            if (series.add(trial, p) != LearningBenchmark.Rejected.NONE)
                throw new IllegalArgumentException("invalid benchmark trial");
        }
        return series;
    }
}
