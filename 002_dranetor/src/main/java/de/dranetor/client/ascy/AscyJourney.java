/*
 * Tracks the companion's journey: one look chosen at each level milestone, a six-chapter story
 * whose goals are counted from feeding, rounds, choices and level, and titles, lines and poses by
 * personality and tier. Static tables and the static block build a fixed list of rewards that
 * cannot be changed; the static lookups return null, 0 or an empty string outside their index
 * ranges. Each instance reads and writes the "journey" object inside a JSON root it is given, and
 * asks AscyProgress for the highest level reached and for unlocks. Feeding and rounds come in
 * through fed and round, chapterProgress and chapterReady report progress, and claimChapter moves
 * to the next chapter and clears the counters.
 */
package de.dranetor.client.ascy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Meilenstein-Wahlen, Reisekapitel und Persönlichkeitstitel von Ascy. */
public final class AscyJourney {
    public static final int CHAPTERS = 6;
    /**
     * Level thresholds for the milestone choices, in rising order; milestone i uses COST[i] and
     * CHOICES[i]. choiceReward and chosen only accept these exact values, so 30 matches nothing.
     */
    private static final int[] MILESTONES = {25, 50, 100, 250};
    private static final int[] COST = {120, 200, 320, 500};
    /**
     * Goal per chapter, indexed by chapter(); the last entry, 50, matches the level cap in
     * chapterProgress case 5. Chapter 6 has no entry, and chapterGoal returns 0 for it.
     */
    private static final int[] GOAL = {3, 3, 2, 1, 5, 50};
    /**
     * Holds 24 rewards in this order: 12 milestone choices (4 milestones × 3 slots), 6 story
     * rewards, then 6 constellations.
     */
    private static final List<AscyProgress.Reward> REWARDS;
    private static final AscyProgress.Reward[][] CHOICES = new AscyProgress.Reward[4][3];
    private static final AscyProgress.Reward[] STORY = new AscyProgress.Reward[6];

    private static final String[] TITLES_DE = {"Ein kleiner Anfang", "Wege unter Sternen", "Neue Farben",
        "Unser eigener Orbit", "Weiter Horizont", "Ein Himmel voller Geschichten"};
    private static final String[] TITLES_EN = {"A little beginning", "Paths beneath stars", "New colours",
        "Our own orbit", "A wider horizon", "A sky full of stories"};
    private static final String[] TEXT_DE = {
        "Ascy entdeckt ein leeres Sternenbuch. Mit jedem kleinen Erlebnis füllt sich seine erste Seite. Wir haben Zeit.",
        "Auf der nächsten Seite zeichnet Ascy drei Wege. Jede gespielte Runde erzählt etwas anderes, ganz unabhängig vom Ergebnis.",
        "Zwischen den Seiten funkeln verschiedene Farben. Ascy möchte zwei Futtersorten kennenlernen und malt ihre Spuren ins Buch.",
        "Ein neuer Orbit lässt Platz für deinen Geschmack. Wähle einen Meilenstein-Look; alle anderen bleiben mit Sternenstaub erreichbar.",
        "Ascy faltet eine Karte mit viel freiem Platz. Fünf weitere Runden werden zu Erinnerungen. Eine Pause passt jederzeit dazwischen.",
        "Vom ersten Schritt bis zum Mond ist eine kleine Sammlung gewachsen. Dieses Buch bleibt bei uns; der Himmel hat Platz für weitere Geschichten."};
    private static final String[] TEXT_EN = {
        "Ascy discovers an empty star book. Each little experience fills its first page. We have time.",
        "On the next page Ascy draws three paths. Every completed round tells a different story, whatever the result.",
        "Different colours sparkle between the pages. Ascy wants to try two kinds of food and paints their trails in the book.",
        "A new orbit has room for your taste. Choose a milestone look; every other look remains earnable with stardust.",
        "Ascy folds a map with plenty of empty space. Five more rounds become memories. There is always room for a break.",
        "From the first step to the moon, a little collection has grown. This book stays with us; the sky has room for more stories."};
    private static final String[] TASK_DE = {"3 Futter geben", "3 echte Runden abschließen", "2 verschiedene Futtersorten geben",
        "Einen Meilenstein-Look wählen", "5 echte Runden abschließen", "Level 50 erreichen"};
    private static final String[] TASK_EN = {"Feed 3 items", "Complete 3 real rounds", "Feed 2 different food kinds",
        "Choose a milestone look", "Complete 5 real rounds", "Reach level 50"};
    private static final String[] STORY_LINES_DE = {
        "Für unsere Geschichte ist immer Zeit.", "Jeder Weg hat seine eigenen Sterne.",
        "Unsere Farben passen wunderbar zusammen.", "In unserem Orbit ist Platz für alle Ideen.",
        "Eine Pause gehört zu jeder guten Reise.", "Unser Buch bleibt offen für neue Geschichten."};
    private static final String[] STORY_LINES_EN = {
        "There is always time for our story.", "Every path has its own stars.",
        "Our colours go wonderfully together.", "Our orbit has room for every idea.",
        "A break belongs in every good journey.", "Our book stays open for new stories."};

    private static final String[][] PERSONAL_DE = {
        {"Mutiger Funke", "Fairer Mitstreiter", "Ruhiger Beschützer", "Verlässlicher Kämpfer", "Sternenwächter"},
        {"Neugieriger Baumeister", "Fundamentfreund", "Brückenbauer", "Kreativer Wegbereiter", "Orbitarchitekt"},
        {"Kleiner Denker", "Aufmerksamer Planer", "Umsichtiger Tüftler", "Gelassener Stratege", "Sternenkartograf"},
    };
    private static final String[][] PERSONAL_EN = {
        {"Brave spark", "Fair teammate", "Calm protector", "Dependable warrior", "Star guardian"},
        {"Curious builder", "Foundation friend", "Bridge builder", "Creative pathfinder", "Orbit architect"},
        {"Little thinker", "Attentive planner", "Thoughtful tinkerer", "Relaxed strategist", "Star cartographer"},
    };
    private static final String[][] PERSONAL_LINES_DE = {
        {"Wir gehen die nächste Herausforderung gemeinsam an.", "Fair gespielt ist schon ein guter Anfang.",
            "Ich halte zu unserem Team, auch nach einer Niederlage.", "Mut heißt auch, rechtzeitig eine Pause zu machen.",
            "Wir kennen unseren Weg. Für einen fairen Händedruck bleibt immer Zeit."},
        {"Aus einer kleinen Idee kann eine schöne Brücke werden.", "Ein gutes Fundament trägt auch eine neue Idee.",
            "Unsere Brücken verbinden Wege und Menschen.", "Wir können stolz auf unsere Ideen sein, ohne uns zu beeilen.",
            "Jeder Bau erzählt etwas von uns. Der nächste kann warten, wenn wir eine Pause brauchen."},
        {"In jedem Plan ist Platz für eine Überraschung.", "Erst schauen, dann gemeinsam entscheiden.",
            "Ein guter Plan lässt unseren Mitspielern Raum.", "Wir haben viel gelernt. Auch ohne perfekten Plan geht die Reise weiter.",
            "Unsere Sternenkarte kennt viele Wege. Keiner davon verlangt, dass wir heute weiterspielen."},
    };
    private static final String[][] PERSONAL_LINES_EN = {
        {"We face the next challenge together.", "Fair play is already a good beginning.",
            "I stand by our team, even after a loss.", "Courage also means taking a break when we need one.",
            "We know our path. There is always time for a fair handshake."},
        {"A little idea can become a lovely bridge.", "A good foundation supports a new idea too.",
            "Our bridges connect paths and people.", "We can be proud of our ideas without rushing.",
            "Every build tells our story. The next can wait when we need a break."},
        {"Every plan leaves room for a surprise.", "Look first, then decide together.",
            "A good plan leaves room for our teammates.", "We have learned a lot. The journey continues even without a perfect plan.",
            "Our star map knows many paths. None of them asks us to keep playing today."},
    };
    private static final int[][] PERSONAL_POSES = {
        {6, 9, 12, 17, 22},
        {6, 18, 12, 9, 18},
        {6, 16, 10, 18, 10},
    };

    static {
        List<AscyProgress.Reward> all = new ArrayList<AscyProgress.Reward>();
        String[][] de = {{"Sonnenkringel", "Orbit-Kappe", "Funkenpfad"}, {"Mondbogen", "Sternenreif", "Mondsichel-Spur"},
            {"Doppelstern", "Kometenkrone", "Nebelschweif"}, {"Galaxiering", "Nova-Krone", "Sternenmeer"}};
        String[][] en = {{"Sun loop", "Orbit cap", "Spark trail"}, {"Moon arc", "Star circlet", "Crescent trail"},
            {"Double star", "Comet crown", "Nebula trail"}, {"Galaxy ring", "Nova crown", "Sea of stars"}};
        String[] slots = {"ring", "hat", "trail"};
        // Gives each milestone one reward per slot, with the id "choice_<milestone>_<option>"; for
        // example m = 1, i = 2 gives "choice_50_2" in the trail slot at cost 200. isChoice and
        // chosen rely on this id format.
        for (int m = 0; m < MILESTONES.length; m++) for (int i = 0; i < 3; i++) {
            CHOICES[m][i] = new AscyProgress.Reward("choice_" + MILESTONES[m] + "_" + i, slots[i], de[m][i], en[m][i],
                MILESTONES[m], 0, 0, 17 + m * 3 + i, COST[m], 0);
            all.add(CHOICES[m][i]);
        }
        // Story rewards are indexed by chapter and reached through storyReward; the ring slot
        // appears twice, at chapters 3 and 5.
        String[] slot = {"line", "trail", "hat", "ring", "pose", "ring"};
        String[] de2 = {"Spruch: Unser Sternenbuch", "Seitenfunken", "Farbkompass", "Geschichtenring", "Pose: Gemeinsam", "Bücherhimmel"};
        String[] en2 = {"Line: Our star book", "Page sparks", "Colour compass", "Story ring", "Pose: Together", "Book sky"};
        for (int i = 0; i < 6; i++) {
            STORY[i] = new AscyProgress.Reward("story_" + (i + 1), slot[i], de2[i], en2[i],
                0, 0, i + 1, i == 5 ? 29 : 29 + i, 0, i == 4 ? 18 : 0);
            all.add(STORY[i]);
        }
        String[] cons = {"Kompass", "Drachen", "Blüte", "Wächter", "Spirale", "Galaxie"};
        String[] cons2 = {"Compass", "Dragon", "Blossom", "Guardian", "Spiral", "Galaxy"};
        // Constellations are told apart by their slot, not their id, and get the values 250, 300,
        // … 500 as i goes from 0 to 5.
        for (int i = 0; i < 6; i++)
            all.add(new AscyProgress.Reward("constellation_" + (i + 1), "constellation", cons[i], cons2[i], 250 + i * 50, 0, 0, i + 1, 0, 0));
        REWARDS = Collections.unmodifiableList(all);
    }

    public static int milestoneCount() { return MILESTONES.length; }
    public static int milestone(int i) { return i >= 0 && i < MILESTONES.length ? MILESTONES[i] : 0; }
    public static List<AscyProgress.Reward> rewards() { return REWARDS; }
    public static boolean isChoice(AscyProgress.Reward r) { return r != null && r.id.startsWith("choice_"); }
    public static boolean isStory(AscyProgress.Reward r) { return r != null && r.id.startsWith("story_"); }
    public static boolean isConstellation(AscyProgress.Reward r) { return r != null && "constellation".equals(r.slot); }
    public static AscyProgress.Reward choiceReward(int milestone, int option) {
        for (int m = 0; m < MILESTONES.length; m++) if (MILESTONES[m] == milestone && option >= 0 && option < 3) return CHOICES[m][option];
        return null;
    }

    private final JsonObject data;
    private final AscyProgress progress;

    /**
     * Replaces a "journey" entry that is missing or not an object with an empty one, so data is
     * never null. Writes go into the shared root, so saving the root also saves the journey.
     */
    AscyJourney(JsonObject root, AscyProgress progress) {
        if (!root.has("journey") || !root.get("journey").isJsonObject()) root.add("journey", new JsonObject());
        data = root.getAsJsonObject("journey");
        this.progress = progress;
    }

    /** Liest eine gespeicherte Zahl; nur endliche, positive Ganzzahlen zählen, alles andere ist 0. */
    private int num(String key) {
        JsonElement e = data.get(key);
        // Missing keys, strings, booleans and nested values all read as 0, so a fresh or damaged
        // entry restarts that counter.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return 0;
        double number = e.getAsDouble();
        // Examples: 3.0 gives 3; 2.5, -1, 0, NaN and infinity give 0; 1e12 is clamped to
        // Integer.MAX_VALUE instead of overflowing in the cast.
        if (Double.isNaN(number) || Double.isInfinite(number) || number <= 0.0 || number % 1.0 != 0.0) return 0;
        return number >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) number;
    }

    /**
     * Returns the stored id only if it still names one of this milestone's three choices, the
     * highest level has reached the milestone, and progress reports that reward as unlocked. Any
     * other stored value, or a missing one, gives "", which choiceAvailable treats as not chosen
     * yet.
     */
    public String chosen(int milestone) {
        JsonElement e = data.get("choice_" + milestone);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return "";
        String id = e.getAsString();
        for (int i = 0; i < 3; i++) {
            AscyProgress.Reward r = choiceReward(milestone, i);
            if (r != null && r.id.equals(id) && progress.highestLevel() >= milestone && progress.unlocked(r)) return id;
        }
        return "";
    }
    /**
     * Takes the lower of the passed level and the highest recorded level, so both must reach the
     * milestone. The first check rejects values that are not milestones.
     */
    public boolean choiceAvailable(int milestone, int level) { return choiceReward(milestone, 0) != null && Math.min(level, progress.highestLevel()) >= milestone && chosen(milestone).isEmpty(); }
    public boolean choose(AscyProgress.Reward reward, int level) {
        if (reward == null) return false;
        // Looks the reward up again by id, so only the entry held in the reward table is checked
        // and granted, never the object the caller passed.
        AscyProgress.Reward canonical = AscyProgress.find(reward.id);
        // Rejects a reward that is already unlocked, so one bought with stardust cannot be taken
        // as the free pick; choiceAvailable then allows only one pick per milestone.
        if (!isChoice(canonical) || progress.unlocked(canonical) || !choiceAvailable(canonical.level, level)) return false;
        // The grant has to come before the record, because chosen() only counts a stored id once
        // progress reports it unlocked.
        progress.grantChoice(canonical);
        data.addProperty("choice_" + canonical.level, canonical.id);
        return true;
    }

    /**
     * Stored values above CHAPTERS read as chapter 0. Chapter 6 means the book is finished: its
     * goal is 0 and chapterReady stays false.
     */
    public int chapter() { int n = num("chapter"); return n <= CHAPTERS ? n : 0; }
    public int chapterGoal() { return chapter() < CHAPTERS ? GOAL[chapter()] : 0; }
    public int chapterProgress(int level) {
        switch (chapter()) {
            case 0: case 1: case 4: return Math.min(chapterGoal(), num("count"));
            // Chapter 2 counts the distinct food kinds set in the low four bits, up to 2; for
            // example, a mask of 0b1001 gives 2, so the chapter is ready.
            case 2: return Math.min(2, Integer.bitCount(num("foodMask") & 0b1111));
            // Any milestone with a valid pick completes chapter 3, whichever chapter that pick was
            // made in.
            case 3: for (int m : MILESTONES) if (!chosen(m).isEmpty()) return 1; return 0;
            // Uses the lower of the passed level and the highest recorded level, capped at the
            // chapter's goal of 50.
            case 5: return Math.min(50, Math.min(level, progress.highestLevel()));
            default: return 0;
        }
    }
    public boolean chapterReady(int level) { return chapter() < CHAPTERS && chapterProgress(level) >= chapterGoal(); }
    /**
     * Resets count and foodMask so the next chapter starts from 0. This matters because chapters 1
     * and 4 both read the same count key.
     */
    public boolean claimChapter(int level) {
        if (!chapterReady(level)) return false;
        data.addProperty("chapter", chapter() + 1);
        data.addProperty("count", 0);
        data.addProperty("foodMask", 0);
        return true;
    }
    public void fed(int kind) {
        // Only kinds 0 to 3 are counted, which fits the four-bit mask read in chapterProgress;
        // other values are ignored.
        if (kind < 0 || kind > 3) return;
        // Only chapter 0 counts feeding, capped at its goal of 3. In chapter 2 the same kind given
        // twice sets the same bit, so only distinct kinds add up. Other chapters ignore feeding.
        if (chapter() == 0) data.addProperty("count", Math.min(3, Math.min(3, num("count")) + 1));
        else if (chapter() == 2) data.addProperty("foodMask", num("foodMask") | (1 << kind));
    }
    public void round() {
        // Counts a finished round only in chapters 1 and 4, capped at that chapter's goal (3 or
        // 5). Reading count through min also clamps a stored value above the goal.
        if (chapter() == 1 || chapter() == 4) data.addProperty("count", Math.min(chapterGoal(), Math.min(chapterGoal(), num("count")) + 1));
    }
    public static AscyProgress.Reward storyReward(int chapter) { return chapter >= 0 && chapter < 6 ? STORY[chapter] : null; }
    public static String title(int c, boolean en) { return c >= 0 && c < 6 ? (en ? TITLES_EN : TITLES_DE)[c] : ""; }
    public static String text(int c, boolean en) { return c >= 0 && c < 6 ? (en ? TEXT_EN : TEXT_DE)[c] : ""; }
    public static String task(int c, boolean en) { return c >= 0 && c < 6 ? (en ? TASK_EN : TASK_DE)[c] : ""; }
    public static String storyLine(int c, boolean en) { return c >= 0 && c < STORY_LINES_DE.length ? (en ? STORY_LINES_EN : STORY_LINES_DE)[c] : ""; }
    /**
     * Clamps a level to a tier from 0 to 4 for the personality tables; for example, 7 gives 4 and
     * -2 gives 0.
     */
    private static int tier(int level) { return Math.max(0, Math.min(4, level)); }

    /**
     * Personality is one-based, from 1 to 3, and selects a row; 0 or any value above 3 gives "".
     */
    public static String personalityTitle(int personality, int level, boolean en) {
        return personality < 1 || personality > PERSONAL_DE.length ? "" : (en ? PERSONAL_EN : PERSONAL_DE)[personality - 1][tier(level)];
    }

    public static String personalityLine(int personality, int level, boolean en) {
        return personality < 1 || personality > PERSONAL_LINES_DE.length ? "" : (en ? PERSONAL_LINES_EN : PERSONAL_LINES_DE)[personality - 1][tier(level)];
    }

    /**
     * Uses the same row and tier index as the title and line lookups, and returns 0 when the
     * personality is out of range.
     */
    public static int personalityPose(int personality, int level) {
        return personality < 1 || personality > PERSONAL_POSES.length ? 0 : PERSONAL_POSES[personality - 1][tier(level)];
    }
}
