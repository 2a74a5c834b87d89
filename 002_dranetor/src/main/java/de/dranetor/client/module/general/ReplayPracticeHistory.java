/*
 * Keeps a per-scene log of reviewed practice attempts in one JSON file and turns it into immutable
 * snapshots for display. Store loads the file lazily on its single background thread. It holds
 * every scene as a JsonObject with a running "total" and an "entries" array, and it appends, trims
 * and rewrites the whole file on each record call. Snapshot converts those entries back into Entry
 * objects and derives a Trend, the next bot level and Advice from them, using completed entries
 * only for trend and advice. Entry, Trend and Advice also build the German or English display
 * strings, chosen by an en flag.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.JsonFiles;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Progress of repeated practice: every reviewed attempt of a scene (replay practice, sparring,
 * bridge check) is kept per scene key, at most the last 40. From them come the trend of recent
 * against earlier completions, the next adaptive bot level and exercises for the defeats that
 * keep happening. Stopped attempts and the scene boundary count as attempts but not as
 * completions. A file that cannot be read is never overwritten; results then last the session.
 */
public final class ReplayPracticeHistory {
    /** Attempts kept per scene. */
    static final int KEEP = 40;
    /** Largest group of the trend and of the advice sample. */
    static final int GROUP = 5;

    /**
     * The class only holds static helpers and nested types and is never instantiated.
     */
    private ReplayPracticeHistory() {}

    /**
     * File-safe key of a scene for one account: a hash of the account value, the scene tag and
     * the start time, so neither leaks into file names.
     */
    public static String key(String account, String tag, long start) {
        try {
            // The newlines keep neighbouring parts from merging, so account "x1" with tag ""
            // hashes differently from account "x" with tag "1".
            byte[] h = MessageDigest.getInstance("SHA-256").digest(
                    (account + "\n" + tag + "\n" + start).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            // Only the first 16 of the 32 digest bytes are used, giving 32 lowercase hex
            // characters; Locale.ROOT keeps the digits ASCII.
            for (int i = 0; i < 16; i++) s.append(String.format(Locale.ROOT, "%02x", h[i]));
            return s.toString();
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this wraps a checked exception that is
            // not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    /** Outcome category: 0 won or survived, 1 fight, 2 void, 3 fall, 4 explosion; -1 not completed. */
    static int category(ReplayPracticeReview.End end) {
        // The category indexes the five-slot count arrays of Trend and suggestions and the label
        // tables. Any End value not listed here maps to -1, and completed() then leaves that entry
        // out of trend and advice.
        switch (end) {
            case WIN: case SURVIVED: return 0;
            case DEATH: return 1;
            case VOID: return 2;
            case FALL: return 3;
            case EXPLOSION: return 4;
            default: return -1;
        }
    }

    /** Name of an outcome category. */
    public static String label(int category, boolean en) {
        String[] de = {"Gemeistert", "Im Kampf verloren", "Ins Leere gefallen", "Fallschaden", "Explosion"};
        String[] eng = {"Mastered", "Lost the fight", "Fell into the void", "Fall damage", "Explosion"};
        // Precondition: category must be 0..4. With -1 the array access throws, so call this only
        // for completed entries.
        return (en ? eng : de)[category];
    }

    /** The outcome of an entry as in the review, with the bot level when there was one. */
    public static String outcome(Entry e, boolean en) {
        // Finishes a fresh Attempt against an unknown baseline with the stored seconds and end, so
        // the text comes from the review's own outcome wording; only outcome(en) of that result is
        // used.
        String text = new ReplayPracticeReview.Attempt().finish(ReplayPracticeReview.Baseline.unknown(), e.seconds, e.end)
                .outcome(en);
        // The bot level is appended after a middle dot only when one was recorded.
        return e.botLevel == null ? text : text + " · " + AdaptiveBotDifficulty.label(e.botLevel, en);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark in German too; for example, 12.345f becomes
     * "12.3".
     */
    private static String num(float n) { return String.format(Locale.ROOT, "%.1f", n); }

    /** One reviewed attempt. */
    public static final class Entry {
        /**
         * The number is the scene's running total at record time, so it keeps counting past
         * trimmed entries: the 41st attempt has number 41 although only 40 are kept.
         */
        public final int number;
        public final ReplayPracticeReview.End end;
        /**
         * Null when the attempt had no bot; json() writes "bot" only when it is present.
         */
        public final Integer botLevel;
        /**
         * seconds is the time alive. window and lost are the compared health window in seconds and
         * the HP lost in it, and they are shown only when comparable is true.
         */
        public final float seconds, window, lost;
        public final boolean dead, comparable;

        Entry(int number, ReplayPracticeReview.End end, Integer botLevel, float seconds, boolean dead,
              boolean comparable, float window, float lost) {
            this.number = number;
            this.end = end;
            this.botLevel = botLevel;
            this.seconds = seconds;
            this.dead = dead;
            this.comparable = comparable;
            this.window = window;
            this.lost = lost;
        }

        /** Stopped attempts and the scene boundary are not completions. */
        public boolean completed() { return category(end) >= 0; }

        /** Time alive; "≥" when the attempt did not end in a defeat. */
        public String alive() { return (dead ? "" : "≥ ") + num(seconds) + " s"; }

        /** HP lost in the compared window, or a dash without comparable values. */
        public String health() { return comparable ? num(lost) + " / " + num(window) + " s" : "—"; }

        /**
         * These short keys are the file format that of() reads back. Renaming one makes existing
         * files fail to parse, and load then drops the whole file.
         */
        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("n", number);
            // The end is stored by constant name, so renaming a constant of End makes older files
            // fail in valueOf.
            o.addProperty("end", end.name());
            if (botLevel != null) o.addProperty("bot", botLevel);
            o.addProperty("s", seconds);
            o.addProperty("dead", dead);
            o.addProperty("cmp", comparable);
            o.addProperty("w", window);
            o.addProperty("lost", lost);
            return o;
        }

        /**
         * Every key except "bot" is required. A missing key or an unknown end name throws, which
         * is how load detects an unreadable file.
         */
        static Entry of(JsonObject o) {
            return new Entry(o.get("n").getAsInt(), ReplayPracticeReview.End.valueOf(o.get("end").getAsString()),
                    o.has("bot") ? Integer.valueOf(o.get("bot").getAsInt()) : null, o.get("s").getAsFloat(),
                    o.get("dead").getAsBoolean(), o.get("cmp").getAsBoolean(), o.get("w").getAsFloat(),
                    o.get("lost").getAsFloat());
        }
    }

    /** Outcome counts of the latest completions against the ones before, in equal groups. */
    public static final class Trend {
        /**
         * group is half the completions, capped at GROUP. For example, 7 completions give group 3:
         * recent uses indices 6, 5 and 4, earlier uses 3, 2 and 1, and index 0 is ignored. With 10
         * or more completions only the last 10 count.
         */
        public final int group;
        /**
         * Per-category counts indexed by category(). Only completed entries are passed in, so the
         * index is never -1.
         */
        public final int[] earlier = new int[5], recent = new int[5];

        Trend(List<Entry> completed) {
            group = Math.min(GROUP, completed.size() / 2);
            int n = completed.size();
            for (int i = 0; i < group; i++) {
                // Walks back from the newest entry. The earlier slice is the group entries just
                // before the recent slice, so the two halves are equal in size and never overlap.
                recent[category(completed.get(n - 1 - i).end)]++;
                earlier[category(completed.get(n - 1 - group - i).end)]++;
            }
        }

        public String summary(boolean en) {
            // A group below two skips the comparison; for example, 3 completions give group 1.
            if (group < 2) return en ? "Too few completions for a comparison yet." : "Noch zu wenige Abschlüsse für einen Vergleich.";
            // Only the mastered counts (category 0) decide the verdict; the other categories stay
            // in the arrays for callers.
            int r = recent[0], e = earlier[0];
            String counts = r + (en ? " of " : " von ") + group + (en ? " mastered recently, " : " zuletzt gemeistert, ")
                    + e + (en ? " before." : " davor.");
            if (r > e) return counts + (en ? " You are improving." : " Du wirst besser.");
            if (r < e) return counts + (en ? " Fewer than before – slow down and repeat the start." : " Weniger als davor – ruhiger angehen und den Start wiederholen.");
            return counts + (en ? " Steady." : " Gleichbleibend.");
        }
    }

    /** An exercise for a defeat that keeps happening; an empty drill repeats the scene. */
    public static final class Advice {
        /**
         * Identifiers for fight, void and fall defeats. Explosions (category 4) get the empty
         * drill.
         */
        public final String drill;
        /**
         * category is always 1..4 because suggestions never creates advice for category 0. count
         * is how often that category occurred among the sample completions.
         */
        final int category, count, sample;

        Advice(int category, int count, int sample) {
            this.category = category;
            this.count = count;
            this.sample = sample;
            this.drill = category == 1 ? "selfblock" : category == 2 ? "clutch" : category == 3 ? "descent" : "";
        }

        public String title(boolean en) {
            // Index 0 is empty because mastered attempts never receive advice.
            String[] de = {"", "Nahkampf überstehen", "Nicht ins Leere fallen", "Sicher absteigen", "Explosionen ausweichen"};
            String[] eng = {"", "Survive close combat", "Stay out of the void", "Descend safely", "Avoid explosions"};
            return (en ? eng : de)[category];
        }

        public String reason(boolean en) {
            // For example, count 3, sample 5 and category 2 with en give "3 of the last 5
            // completions: Fell into the void".
            return count + (en ? " of the last " : " der letzten ") + sample + (en ? " completions: " : " Abschlüsse: ")
                    + label(category, en);
        }

        public String goal(boolean en) {
            // Explosions (category 4) fall through to the default text.
            switch (category) {
                case 1: return en ? "Block-in: wall yourself in within three seconds, then repeat the scene and leave the fight in time."
                        : "Block-in: in drei Sekunden rundum zubauen, dann die Szene wiederholen und den Kampf rechtzeitig verlassen.";
                case 2: return en ? "Clutch training: after a hit, place a block under you at once."
                        : "Clutch-Training: nach einem Treffer sofort einen Block unter dich setzen.";
                case 3: return en ? "Descent course: go down in short steps without fall damage."
                        : "Abstiegs-Parcours: in kurzen Stufen nach unten, ohne Fallschaden.";
                default: return en ? "Repeat the scene and keep your distance from fireballs and TNT."
                        : "Wiederhole die Szene und halte Abstand zu Feuerbällen und TNT.";
            }
        }
    }

    /** The history of one scene at one moment. */
    public static final class Snapshot {
        /** Attempts ever recorded for the scene, including those no longer kept. */
        public final int total;
        /**
         * A copy wrapped as unmodifiable, so callers on other threads can read it while the store
         * keeps changing its JSON.
         */
        public final List<Entry> entries;
        /** False when the file could not be read or written; results then last the session. */
        public final boolean durable;

        Snapshot(int total, List<Entry> entries, boolean durable) {
            this.total = total;
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.durable = durable;
        }

        /**
         * Rebuilt on every call, oldest first, so trend and suggestions see completions in
         * recording order.
         */
        private List<Entry> completed() {
            List<Entry> out = new ArrayList<>();
            for (Entry e : entries) if (e.completed()) out.add(e);
            return out;
        }

        public Trend trend() { return new Trend(completed()); }

        /**
         * AdaptiveBotDifficulty receives all kept entries, including attempts that were not
         * completed.
         */
        public int nextBotLevel() { return AdaptiveBotDifficulty.next(entries); }

        /** Completions the advice is drawn from: the latest, at most five. */
        public int recentSample() { return Math.min(GROUP, completed().size()); }

        /** Up to three exercises, most frequent defeat first; none below three completions. */
        public List<Advice> suggestions() {
            List<Entry> done = completed();
            int sample = recentSample();
            List<Advice> out = new ArrayList<>();
            // Fewer than three completions yield an empty list.
            if (sample < 3) return out;
            int[] count = new int[5];
            // Counts only the last sample completions; for example, 8 completions and sample 5 use
            // indices 3 to 7.
            for (int i = done.size() - sample; i < done.size(); i++) count[category(done.get(i).end)]++;
            // Starts at 1 so that mastered attempts never produce advice; a defeat seen even once
            // qualifies.
            for (int c = 1; c < 5; c++) if (count[c] > 0) out.add(new Advice(c, count[c], sample));
            // List.sort is stable, so equal counts keep ascending category order: fight 2, void 2,
            // fall 1 gives fight, void, fall.
            out.sort((a, b) -> b.count - a.count);
            // Copies the sublist so the result does not stay a view of out.
            return out.size() > 3 ? new ArrayList<>(out.subList(0, 3)) : out;
        }
    }

    /** The history file; all reads and writes run in order on one background thread. */
    public static final class Store implements Closeable {
        private final File file;
        /**
         * One daemon thread runs every task, which serialises access to scenes and durable even
         * though neither is synchronised. Being a daemon, it does not keep the JVM alive.
         */
        private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Ascend-PracticeHistory");
            t.setDaemon(true);
            return t;
        });
        /**
         * Null until the first load on the io thread. It maps each scene key to its JsonObject,
         * which is changed in place and then written out whole.
         */
        private Map<String, JsonObject> scenes;
        /**
         * Turns false after a failed read or write and never turns back.
         */
        private boolean durable = true;

        public Store(File file) { this.file = file; }

        public CompletableFuture<Snapshot> snapshot(String key) {
            // Queued behind any earlier record, so the snapshot already includes attempts recorded
            // before it.
            return CompletableFuture.supplyAsync(() -> snapshotNow(key), io);
        }

        /** Adds a reviewed attempt and returns the scene's history with it. */
        public CompletableFuture<Snapshot> record(String key, ReplayPracticeReview.Result r, Integer botLevel) {
            return CompletableFuture.supplyAsync(() -> {
                JsonObject scene = scene(key);
                // total counts every attempt ever recorded, so the new number is the previous
                // total plus one.
                int number = scene.get("total").getAsInt() + 1;
                scene.addProperty("total", number);
                JsonArray entries = scene.getAsJsonArray("entries");
                entries.add(new Entry(number, r.end, botLevel, r.seconds, r.dead(), r.comparableHealth(),
                        r.window, r.afterLoss).json());
                while (entries.size() > KEEP) entries.remove(0);
                // Writing before building the snapshot means the snapshot's durable flag already
                // reflects a failed write.
                write();
                return snapshotNow(key);
            }, io);
        }

        private Snapshot snapshotNow(String key) {
            JsonObject scene = scene(key);
            List<Entry> list = new ArrayList<>();
            // Entries are parsed fresh from the JSON on every call.
            for (JsonElement e : scene.getAsJsonArray("entries")) list.add(Entry.of(e.getAsJsonObject()));
            return new Snapshot(scene.get("total").getAsInt(), list, durable);
        }

        private JsonObject scene(String key) {
            load();
            // An unknown key gets an empty scene in memory. Because write stores every scene, a
            // scene created only by a snapshot call reaches the file with the next record of any
            // scene.
            return scenes.computeIfAbsent(key, k -> {
                JsonObject o = new JsonObject();
                o.addProperty("total", 0);
                o.add("entries", new JsonArray());
                return o;
            });
        }

        private void load() {
            // Loads at most once per Store. A failed load leaves an empty map rather than null, so
            // it is never retried.
            if (scenes != null) return;
            scenes = new HashMap<>();
            // A missing file is an empty history that stays durable.
            if (!file.isFile()) return;
            try {
                // The root must be an object with a "scenes" object; anything else throws into the
                // catch below.
                JsonObject root = new JsonParser().parse(JsonFiles.read(file)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("scenes").entrySet()) {
                    JsonObject scene = e.getValue().getAsJsonObject();
                    // Every entry must read, or the file counts as unreadable.
                    for (JsonElement x : scene.getAsJsonArray("entries")) Entry.of(x.getAsJsonObject());
                    // Evaluated only to throw when "total" is missing or not a number.
                    scene.get("total").getAsInt();
                    scenes.put(e.getKey(), scene);
                }
            } catch (Exception e) {
                BwLog.LOG.warn("Trainingsverlauf nicht lesbar, nur diese Sitzung: " + e);
                // Drops scenes that were already accepted, so a partly valid file yields an empty
                // history rather than a mix. durable=false then keeps write from replacing the
                // file.
                scenes.clear();
                durable = false;
            }
        }

        private void write() {
            // When not durable, changes stay in memory for the session.
            if (!durable) return;
            JsonObject all = new JsonObject();
            for (Map.Entry<String, JsonObject> e : scenes.entrySet()) all.add(e.getKey(), e.getValue());
            JsonObject root = new JsonObject();
            // The version is written, but load does not check it.
            root.addProperty("version", 1);
            root.add("scenes", all);
            try {
                JsonFiles.writeAtomic(file, root.toString());
            } catch (Exception e) {
                BwLog.LOG.warn("Trainingsverlauf nicht gespeichert: " + e);
                // Later records keep their data in memory and skip writing.
                durable = false;
            }
        }

        /** Finishes queued writes, then stops the thread. */
        @Override
        public void close() {
            // shutdown lets queued tasks finish but rejects new ones, so snapshot or record called
            // after close throw RejectedExecutionException; close does not wait for the queue.
            io.shutdown();
        }
    }
}
