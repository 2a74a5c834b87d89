/*
 * Keeps a per-bridge record of scored attempt outcomes, saved spots and practice counts in one
 * file of Base64 text holding an NBT compound. Each of the four fixtures has a series compound
 * under its index. A series holds the last 40 outcome names, one checkpoint per failure reason and
 * practice progress per reason. record and recordPractice load the whole file, change one series
 * and rewrite it, while view loads the file once and builds Stats for every fixture. load and
 * attempts check the structure first, and view turns any read failure into an unavailable View
 * instead of throwing.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.JsonFiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

/** Persists compact attempt history without storing the full world. */
public final class BridgeCheckHistory {
    /**
     * Outcomes kept per fixture: record drops the oldest beyond this number, and attempts refuses
     * longer stored lists.
     */
    private static final int KEEP = 40;
    /**
     * 2 << 20 is 2,097,152, the cap on the encoded text; it is checked on write and against the
     * file length on load.
     */
    private static final int MAX_FILE = 2 << 20;
    public static final int FIXTURES = 4;

    private BridgeCheckHistory() {
    }

    /**
     * Names the reason to practise, with its count within the sample and its saved progress.
     * checkpoint is null when no spot was saved for that reason, which is what canPractise
     * reports.
     */
    public static final class Recommendation {
        public final BridgeCheck.Reason reason;
        public final int count;
        public final int sample;
        public final BridgeCheck.PracticeSeries progress;
        final NBTTagCompound checkpoint;

        private Recommendation(BridgeCheck.Reason reason, int count, int sample, NBTTagCompound checkpoint,
                BridgeCheck.PracticeSeries progress) {
            this.reason = reason;
            this.count = count;
            this.sample = sample;
            this.checkpoint = checkpoint;
            this.progress = progress;
        }

        public boolean canPractise() {
            return checkpoint != null;
        }
    }

    public static final class Stats {
        public final int earlierSize, recentSize, retained;
        public final Recommendation recommendation;
        private final int[] earlier = new int[BridgeCheck.Reason.values().length];
        private final int[] recent = new int[earlier.length];

        /**
         * Splits the retained outcomes into two equal windows at the end of the list. With 7
         * outcomes earlierSize is 3, so earlier covers indices 1..3 and recent covers 4..6. With
         * 12, both windows are 5, covering 2..6 and 7..11. With fewer than 4 outcomes there is no
         * earlier window, and recent holds them all.
         */
        private Stats(List<BridgeCheck.Reason> attempts, NBTTagCompound series) {
            retained = attempts.size();
            earlierSize = retained >= 4 ? Math.min(5, retained / 2) : 0;
            recentSize = earlierSize == 0 ? retained : earlierSize;
            for (int index = retained - earlierSize - recentSize; index < retained - recentSize; index++)
                earlier[attempts.get(index).ordinal()]++;
            for (int index = retained - recentSize; index < retained; index++) recent[attempts.get(index).ordinal()]++;

            // The recommendation looks at the last five outcomes, or at all of them if there are
            // fewer.
            int sample = Math.min(5, retained);
            int[] counts = new int[earlier.length];
            for (int index = retained - sample; index < retained; index++) counts[attempts.get(index).ordinal()]++;
            BridgeCheck.Reason best = null;
            // Scanning newest first with a strict greater-than sends ties to the more recent
            // reason. With A, B, A, B, GOAL as the last five, the scan skips GOAL and takes B with
            // 2, and A with 2 does not replace it. If every sampled outcome is GOAL, or there are
            // none, there is no recommendation.
            for (int index = retained - 1; index >= retained - sample; index--) {
                BridgeCheck.Reason reason = attempts.get(index);
                if (reason != BridgeCheck.Reason.GOAL && (best == null || counts[reason.ordinal()] > counts[best.ordinal()]))
                    best = reason;
            }
            // A missing Spots or Practice compound reads as empty, which yields a null checkpoint
            // and EMPTY progress.
            NBTTagCompound checkpoints = series.func_74775_l("Spots");
            recommendation = best == null ? null : new Recommendation(best, counts[best.ordinal()], sample,
                    checkpoints.func_150297_b(best.name(), 10) ? checkpoints.func_74775_l(best.name()) : null,
                    practiceProgress(series.func_74775_l("Practice"), best.name()));
        }

        public int earlier(BridgeCheck.Reason reason) { return earlier[reason.ordinal()]; }
        public int recent(BridgeCheck.Reason reason) { return recent[reason.ordinal()]; }
    }

    /**
     * available is false when the file could not be read, and bridge is only usable while it is
     * true.
     */
    public static final class View {
        public final boolean available;
        private final Stats[] bridges;

        private View(Stats[] bridges) {
            this.bridges = bridges;
            available = bridges != null;
        }

        public Stats bridge(int fixture) { return bridges[fixture]; }
    }

    /**
     * A missing series reads as an empty compound, which gives zero counts and no recommendation.
     */
    static View view(File file) {
        try {
            NBTTagCompound data = load(file);
            Stats[] bridges = new Stats[FIXTURES];
            for (int index = 0; index < bridges.length; index++) {
                NBTTagCompound series = data.func_74775_l(Integer.toString(index));
                bridges[index] = new Stats(attempts(series), series);
            }
            return new View(bridges);
        } catch (IOException | RuntimeException e) {
            return new View(null);
        }
    }

    static void record(File file, int fixture, BridgeCheck.Reason reason, NBTTagCompound checkpoint) throws IOException {
        // STOP, EDGE and null outcomes, and fixtures outside 0..3, are ignored without touching
        // the file.
        if (!scored(reason) || fixture < 0 || fixture >= FIXTURES) return;
        NBTTagCompound data = load(file);
        String key = Integer.toString(fixture);
        // An absent series comes back as a new detached compound, which is why both it and Spots
        // are put back into their parents before writing.
        NBTTagCompound series = data.func_74775_l(key);
        List<BridgeCheck.Reason> list = attempts(series);
        list.add(reason);
        // Keeps only the newest 40 by removing one entry from the front for each new one.
        if (list.size() > KEEP) list.remove(0);

        NBTTagList stored = new NBTTagList();
        for (BridgeCheck.Reason value : list) stored.func_74742_a(new NBTTagString(value.name()));
        series.func_74782_a("Attempts", stored);

        NBTTagCompound spots = series.func_74775_l("Spots");
        // Only failures that come with a checkpoint store a spot; a GOAL or a null checkpoint
        // leaves the saved spots unchanged.
        if (checkpoint != null && reason != BridgeCheck.Reason.GOAL) {
            // A different spot for the same reason clears that reason's practice counts, because
            // they belonged to the old spot; an equal spot keeps them. When Practice is absent,
            // the removal hits a detached compound, which has nothing to clear anyway.
            if (!checkpoint.equals(spots.func_74781_a(reason.name())))
                series.func_74775_l("Practice").func_82580_o(reason.name());
            spots.func_74782_a(reason.name(), checkpoint);
        }
        series.func_74782_a("Spots", spots);
        data.func_74782_a(key, series);
        write(file, data);
    }

    /**
     * Counts a practice run from a saved spot toward that reason's progress and returns the
     * resulting totals.
     */
    static BridgeCheck.PracticeSeries recordPractice(File file, int fixture, BridgeCheck.Reason original,
            NBTTagCompound checkpoint, BridgeCheck.Reason outcome) throws IOException {
        NBTTagCompound data = load(file);
        NBTTagCompound series = data.func_74775_l(Integer.toString(fixture));
        String key = original.name();
        // Returns null when the practised checkpoint no longer matches the saved spot, for example
        // after record replaced it, so runs from an old spot are not counted.
        if (!checkpoint.equals(series.func_74775_l("Spots").func_74781_a(key))) return null;

        NBTTagCompound practice = series.func_74775_l("Practice");
        BridgeCheck.PracticeSeries current = practiceProgress(practice, key);
        // Runs that did not complete, or counts already at Integer.MAX_VALUE, return the current
        // progress without writing; the cap keeps the attempt count from overflowing.
        if (!outcome.completed() || current.attempts == Integer.MAX_VALUE) return current;

        BridgeCheck.PracticeSeries updated = current.add(original, outcome);
        // Stored as {attempts, goals, repeated}, the order practiceProgress reads back.
        practice.func_74783_a(key, new int[]{updated.attempts, updated.goals, updated.repeated});
        series.func_74782_a("Practice", practice);
        write(file, data);
        return updated;
    }

    /**
     * A missing key reads as an empty array, so absent progress becomes EMPTY, and so do malformed
     * triples. goals may not exceed attempts minus repeated: {10, 4, 3} passes because 4 ≤ 7,
     * while {5, 4, 2} fails because 4 > 3.
     */
    private static BridgeCheck.PracticeSeries practiceProgress(NBTTagCompound practice, String key) {
        int[] values = practice.func_74759_k(key);
        if (values.length != 3 || values[0] < 0 || values[1] < 0 || values[2] < 0
                || values[1] > values[0] - values[2])
            return BridgeCheck.PracticeSeries.EMPTY;
        return new BridgeCheck.PracticeSeries(values[0], values[1], values[2]);
    }

    /**
     * Serialises into a byte buffer first so the size cap is checked before anything reaches the
     * file; the text is then handed to JsonFiles.writeAtomic.
     */
    private static void write(File file, NBTTagCompound data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            CompressedStreamTools.func_74800_a(data, out);
        }
        String encoded = Base64.getEncoder().encodeToString(bytes.toByteArray());
        if (encoded.length() > MAX_FILE) throw new IOException("Bridge history is too large");
        JsonFiles.writeAtomic(file, encoded);
    }

    /**
     * Only scored outcomes are stored: STOP and EDGE never enter the history, and attempts treats
     * them as invalid when found in a file.
     */
    private static boolean scored(BridgeCheck.Reason reason) {
        return reason != null && reason != BridgeCheck.Reason.STOP && reason != BridgeCheck.Reason.EDGE;
    }

    private static NBTTagCompound load(File file) throws IOException {
        // A missing file becomes a fresh version 1 compound, so first use needs no setup.
        if (!file.exists()) {
            NBTTagCompound empty = new NBTTagCompound();
            empty.func_74768_a("Version", 1);
            return empty;
        }
        if (file.length() > MAX_FILE) throw new IOException("Bridge history is too large");
        byte[] bytes = Base64.getDecoder().decode(JsonFiles.read(file));
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // The size tracker stops reading past 4 MiB of NBT data.
            NBTTagCompound data = CompressedStreamTools.func_152456_a(
                    in, new NBTSizeTracker(4L * (1 << 20)));
            // A wrong version, or any bytes left after the compound, rejects the file.
            if (data.func_74762_e("Version") != 1 || in.read() != -1)
                throw new IOException("Unknown bridge history");
            // Each fixture key, if present, must be a compound with valid attempts; otherwise a
            // later getCompoundTag call would quietly hand back an empty compound in its place.
            for (int index = 0; index < FIXTURES; index++) {
                String key = Integer.toString(index);
                if (data.func_74764_b(key) && !data.func_150297_b(key, 10))
                    throw new IOException("Invalid bridge series");
                attempts(data.func_74775_l(key));
            }
            return data;
        }
    }

    private static List<BridgeCheck.Reason> attempts(NBTTagCompound series) throws IOException {
        // Tag type 10 is compound, 9 is list and 8 is string.
        if (series.func_74764_b("Spots") && !series.func_150297_b("Spots", 10))
            throw new IOException("Invalid saved spots");
        if (series.func_74764_b("Attempts") && !series.func_150297_b("Attempts", 9))
            throw new IOException("Invalid bridge attempts");
        NBTTagList tags = series.func_150295_c("Attempts", 8);
        // A list of another element type reads back empty, so the sizes must match.
        if (series.func_74764_b("Attempts")
                && ((NBTTagList) series.func_74781_a("Attempts")).func_74745_c() != tags.func_74745_c())
            throw new IOException("Invalid bridge attempt type");
        if (tags.func_74745_c() > KEEP) throw new IOException("Too many bridge attempts");
        List<BridgeCheck.Reason> values = new ArrayList<>(tags.func_74745_c());
        for (int index = 0; index < tags.func_74745_c(); index++) {
            // valueOf throws IllegalArgumentException for an unknown name; view catches it, while
            // record and recordPractice let it propagate.
            BridgeCheck.Reason reason = BridgeCheck.Reason.valueOf(tags.func_150307_f(index));
            if (!scored(reason)) throw new IOException("Invalid rated outcome");
            values.add(reason);
        }
        return values;
    }
}
