/*
 * Keeps a player's reward progression in a "progress" JSON object inside a caller-supplied root,
 * reading and writing it directly so that the root holds the saved state. A static catalogue is
 * built once from level milestones, three mastery paths, dust-shop items and the journey's own
 * rewards. unlocked decides ownership from the highest level, the path round counts, purchase
 * flags or the journey chapter. Dust comes from converted overflow and weekly adventures and is
 * spent in buy. equip stores one reward id per slot. AscyJourney receives the same JSON object and
 * this instance.
 */
package de.dranetor.client.ascy;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AscyProgress {
    /**
     * Round counts a path needs for mastery tiers 1 to 4; masteryTier counts how many of them are
     * reached.
     */
    public static final int[] MASTERY = {10, 25, 50, 100};
    /**
     * Targets per adventure choice, as counted in adventureRound: 5 rounds for choice 0, 3 beds
     * for choice 1 and 2 wins for choice 2.
     */
    public static final int[] ADVENTURE_GOALS = {5, 3, 2};
    /**
     * Dust per unit of overflow, indexed by the overflow kind passed to convertOverflow.
     */
    public static final int[] DUST_VALUE = {1, 3, 8, 12};
    public static final int ADVENTURE_XP = 120;
    public static final int ADVENTURE_DUST = 30;

    /**
     * An immutable catalogue entry. level applies to level rewards, and path and tier apply to
     * mastery rewards; tier is also compared with the journey chapter for story rewards. A cost
     * above zero marks a dust purchase, style indexes the line text of level lines, and expression
     * holds a pose number or 0.
     */
    public static final class Reward {
        public final String id;
        public final String slot;
        public final String de;
        public final String en;
        public final int level;
        public final int path;
        public final int tier;
        public final int style;
        public final int cost;
        public final int expression;

        Reward(String id, String slot, String de, String en, int level, int path, int tier, int style, int cost, int expression) {
            this.id = id;
            this.slot = slot;
            this.de = de;
            this.en = en;
            this.level = level;
            this.path = path;
            this.tier = tier;
            this.style = style;
            this.cost = cost;
            this.expression = expression;
        }

        public String name(boolean english) {
            return english ? en : de;
        }
    }

    private static final String[] COLORS_DE = {"Morgenrot", "Ozean", "Flieder", "Smaragd", "Sonnenlicht", "Eis", "Sternennacht"};
    private static final String[] COLORS_EN = {"Dawn", "Ocean", "Lilac", "Emerald", "Sunlight", "Ice", "Starry night"};
    private static final String[] PATH_DE = {"", "Krieger", "Baumeister", "Stratege"};
    private static final String[] PATH_EN = {"", "Warrior", "Builder", "Strategist"};
    private static final String[] TIER_DE = {"", "Bronze", "Silber", "Gold", "Diamant"};
    private static final String[] TIER_EN = {"", "Bronze", "Silver", "Gold", "Diamond"};
    /**
     * Pose numbers for the six pose rewards, indexed by style - 1.
     */
    private static final int[] POSES = {6, 9, 18, 17, 20, 10};
    /**
     * Twenty-five lines, one for each odd milestone 5, 15, ..., 245, indexed by level / 10.
     */
    private static final String[] LINES_DE = {"Kleine Schritte bringen uns auch zu den Sternen.", "Der nächste Ring gehört uns!", "Mit dir macht jede Runde Spaß.", "Unser eigenes kleines Universum wächst.", "Heute bauen wir Erinnerungen.", "Auch eine Niederlage ist Teil unserer Reise.", "Ein guter Plan beginnt mit einer kleinen Idee.", "Ich habe schon wieder Sternenstaub an den Händen.", "Zusammen leuchten wir heller.", "Mein Lieblingsplatz? Hier bei dir.", "Jeder Umweg hat seine eigene Aussicht.", "Unser Abenteuer hat viele Kapitel.", "Ein Ring voller Geschichten!", "Wir haben schon so viel zusammen gelernt.", "Heute bin ich besonders neugierig.", "Für eine gute Pause ist immer Platz.", "Ich sammle lieber Erinnerungen als Rekorde.", "Dein Spielstil steht mir gut.", "Ob Bett oder Brücke: Wir machen das zusammen.", "Die Sterne sehen von hier wunderbar aus.", "Ein kleines Funkeln für unsere Reise.", "Du spielst, ich bringe die gute Laune mit.", "Wir müssen nirgendwo schnell ankommen.", "Fast eine ganze Galaxie voller Geschichten.", "Eine Legende beginnt mit einem ersten Schritt."};
    private static final String[] LINES_EN = {"Small steps take us to the stars too.", "The next ring is ours!", "Every round is fun with you.", "Our own little universe is growing.", "Today we are making memories.", "A loss is part of our journey too.", "A good plan starts with a little idea.", "I have stardust on my hands again.", "Together we shine brighter.", "My favourite place? Right here with you.", "Every detour has its own view.", "Our adventure has many chapters.", "A ring full of stories!", "We have learned so much together.", "I feel especially curious today.", "There is always room for a good break.", "I prefer collecting memories to records.", "Your playstyle suits me.", "Bed or bridge: we do it together.", "The stars look wonderful from here.", "A little sparkle for our journey.", "You play, I bring the good mood.", "We do not have to rush anywhere.", "Almost a whole galaxy of stories.", "A legend starts with a first step."};
    private static final List<Reward> REWARDS;

    static {
        // Level rewards are added first and in ascending level, which nextReward relies on.
        List<Reward> all = new ArrayList<Reward>();
        // Milestones every 5 levels up to 250 give 50 rewards: odd multiples of 5 unlock a spoken
        // line, and multiples of 10 cycle through ring, trail, hat and pose.
        for (int level = 5; level <= 250; level += 5) {
            if (level % 10 != 0) {
                // Level 35 gives n = 3, so it gets the fourth line and style 4; line later uses
                // style - 1 to find the same text again.
                int n = level / 10;
                all.add(new Reward("level_" + level, "line", "Spruch: " + LINES_DE[n], "Line: " + LINES_EN[n], level, 0, 0, n + 1, 0, 0));
            } else {
                // Level 40 gives n = 3, kind 3 and style 1, a pose named Wave with POSES[0] = 6.
                // Level 250 gives n = 24, kind 0 and style 7, the seventh colour ring. Styles stay
                // within the name arrays, since rings reach 7 and poses reach 6.
                int n = level / 10 - 1;
                int kind = n % 4;
                int style = n / 4 + 1;
                String slot = new String[]{"ring", "trail", "hat", "pose"}[kind];
                String de = kind == 0 ? COLORS_DE[style - 1] + "-Ring" : kind == 1 ? "Sternenschweif " + style : kind == 2 ? "Orbit-Krone " + style : "Pose: " + new String[]{"Winken", "High Five", "Daumen hoch", "Stark!", "Selfie", "Kartentrick"}[style - 1];
                String en = kind == 0 ? COLORS_EN[style - 1] + " ring" : kind == 1 ? "Star trail " + style : kind == 2 ? "Orbit crown " + style : "Pose: " + new String[]{"Wave", "High five", "Thumbs up", "Flex", "Selfie", "Card trick"}[style - 1];
                all.add(new Reward("level_" + level, slot, de, en, level, 0, 0, style, 0, kind == 3 ? POSES[style - 1] : 0));
            }
        }
        // Each of the three paths gets four tier rewards: the tier picks the slot, style is p + 7,
        // and expression is a fixed pose per path.
        for (int p = 1; p <= 3; p++) {
            for (int tier = 1; tier <= 4; tier++) {
                String slot = new String[]{"ring", "line", "pose", "trail"}[tier - 1];
                all.add(new Reward("path_" + p + "_" + tier, slot, PATH_DE[p] + ": " + TIER_DE[tier], PATH_EN[p] + ": " + TIER_EN[tier], 0, p, tier, p + 7, 0, p == 1 ? 22 : p == 2 ? 12 : 10));
            }
        }
        String[] slots = {"ring", "hat", "trail", "ring", "hat", "trail"};
        String[] namesDe = {"Polarlicht-Ring", "Staubkrone", "Kometenschweif", "Prisma-Ring", "Sternenkrone", "Galaxieschweif"};
        String[] namesEn = {"Aurora ring", "Dust crown", "Comet trail", "Prism ring", "Star crown", "Galaxy trail"};
        // Six shop items with styles 11 to 16 and costs of 40, 60, ..., 140 dust; their positive
        // cost makes unlocked depend on a purchase flag.
        for (int i = 0; i < slots.length; i++) all.add(new Reward("dust_" + i, slots[i], namesDe[i], namesEn[i], 0, 0, 0, 11 + i, 40 + i * 20, 0));
        all.addAll(AscyJourney.rewards());
        REWARDS = Collections.unmodifiableList(all);
    }

    /**
     * Aliases the progress object inside root and is also handed to the journey.
     */
    private final JsonObject data;
    private final AscyJourney journey;

    public AscyProgress(JsonObject root, int level) {
        // Creates the progress object on first use, so that later writes through data land in
        // root.
        if (!root.has("progress")) root.add("progress", new JsonObject());
        data = root.getAsJsonObject("progress");
        // Runs before the journey is created, so the stored highest level is already set when
        // AscyJourney receives the data.
        rememberLevel(level);
        journey = new AscyJourney(data, this);
    }

    public AscyJourney journey() {
        return journey;
    }

    public static List<Reward> rewards() {
        return REWARDS;
    }

    public static Reward find(String id) {
        // Linear search in catalogue order; an unknown id gives null.
        for (Reward r : REWARDS) if (r.id.equals(id)) return r;
        return null;
    }

    /**
     * Missing keys read as 0.
     */
    private int num(String key) {
        return data.has(key) ? data.get(key).getAsInt() : 0;
    }

    private void add(String key, int value) {
        // Negative values are ignored and the sum is done in long, so the counter saturates at
        // Integer.MAX_VALUE instead of wrapping.
        data.addProperty(key, (int) Math.min(Integer.MAX_VALUE, num(key) + (long) Math.max(0, value)));
    }

    public void rememberLevel(int level) {
        // Never lowers the stored value and never stores less than 1.
        data.addProperty("highestLevel", Math.max(1, Math.max(level, num("highestLevel"))));
    }

    public int highestLevel() {
        return num("highestLevel");
    }

    public int dust() {
        return num("dust");
    }

    /** Rechnet einen Überschuss nach seiner Art in Staub um und liefert den tatsächlichen Zuwachs. */
    public int convertOverflow(int kind, int amount) {
        // For kind 2 and amount 5 the gain is 5 * 8 = 40. The product is clamped in long and add
        // saturates, so near the cap the returned gain can be smaller than the product.
        if (kind < 0 || kind >= DUST_VALUE.length || amount <= 0) return 0;
        int before = dust();
        add("dust", (int) Math.min(Integer.MAX_VALUE, (long) amount * DUST_VALUE[kind]));
        return dust() - before;
    }

    public int masteryRounds(int path) {
        return path < 1 || path > 3 ? 0 : num("path" + path);
    }

    public int masteryTier(int path) {
        int tier = 0;
        // With 30 rounds the targets 10 and 25 are met, which gives tier 2; the result ranges from
        // 0 to 4.
        for (int target : MASTERY) if (masteryRounds(path) >= target) tier++;
        return tier;
    }

    public void pathRound(int path) {
        if (path >= 1 && path <= 3) add("path" + path, 1);
    }

    /**
     * The order of checks decides the rule: story rewards go by chapter, then priced rewards go by
     * their bought flag, then mastery rewards go by tier, and all the rest go by highest level.
     */
    public boolean unlocked(Reward r) {
        if (r == null) return false;
        if (AscyJourney.isStory(r)) return journey.chapter() >= r.tier;
        if (r.cost > 0) return data.has("bought_" + r.id);
        return r.path > 0 ? masteryTier(r.path) >= r.tier : highestLevel() >= r.level;
    }

    public boolean buy(String id) {
        Reward r = find(id);
        // Rejects unknown, free, owned or unaffordable rewards; choice rewards also need their
        // level reached and a non-empty journey choice for that level.
        if (r == null || r.cost <= 0 || unlocked(r) || dust() < r.cost
                || AscyJourney.isChoice(r) && (highestLevel() < r.level || journey.chosen(r.level).isEmpty())) return false;
        // Cannot go negative, because dust() >= cost was checked above.
        data.addProperty("dust", dust() - r.cost);
        data.addProperty("bought_" + r.id, true);
        return true;
    }

    /** Schaltet eine Belohnung ohne Staubkosten als gekauft frei. */
    void grantChoice(Reward r) {
        data.addProperty("bought_" + r.id, true);
    }

    public String personalityTitle(int path, boolean english) {
        return AscyJourney.personalityTitle(path, masteryTier(path), english);
    }

    public String personalityLine(int path, boolean english) {
        return AscyJourney.personalityLine(path, masteryTier(path), english);
    }

    public int personalityPose(int path) {
        return AscyJourney.personalityPose(path, masteryTier(path));
    }

    public String equipped(String slot) {
        return data.has("equip_" + slot) ? data.get("equip_" + slot).getAsString() : "";
    }

    public boolean equip(String id) {
        Reward r = find(id);
        // find gives null for an unknown id and unlocked(null) is false, so r is never null below.
        if (!unlocked(r)) return false;
        // Equipping the id that already fills its slot clears the slot, so repeated calls toggle
        // it.
        data.addProperty("equip_" + r.slot, id.equals(equipped(r.slot)) ? "" : id);
        return true;
    }

    public Reward nextReward(int level) {
        // Level rewards come first and in ascending order, so level 12 returns level_15; from
        // level 250 on, no built-in level reward qualifies.
        for (Reward r : REWARDS) if (r.id.startsWith("level_") && r.level > level) return r;
        return null;
    }

    public static int stars(int level) {
        // Levels 250 to 299 give one star, and 300 gives two.
        return level < 250 ? 0 : 1 + (level - 250) / 50;
    }

    public static int nextStarLevel(int level) {
        // At level 260 (one star) the next star comes at 300; long arithmetic keeps large star
        // counts from overflowing.
        return level < 250 ? 250 : (int) Math.min(Integer.MAX_VALUE, 250L + stars(level) * 50L);
    }

    public static String starTitle(int stars, boolean en) {
        String[] names = en ? new String[]{"Stargazer", "Star traveller", "Orbit keeper", "Galaxy guardian", "Cosmic legend"}
                : new String[]{"Sternengucker", "Sternenreisender", "Orbitwächter", "Galaxiehüter", "Kosmoslegende"};
        // Star counts above five reuse the last title, so 7 gives "Cosmic legend 7" in English.
        return stars <= 0 ? "" : names[Math.min(stars - 1, names.length - 1)] + " " + stars;
    }

    public static long week(long epochDay) {
        // Days -3 to 3 fall in week 0, and day 4 starts week 1. floorDiv puts day -4 in week -1
        // instead of rounding toward zero.
        return Math.floorDiv(epochDay + 3, 7);
    }

    public int chosenAdventure() {
        // -1 means that no adventure has been chosen yet.
        return data.has("adventureChoice") ? num("adventureChoice") : -1;
    }

    public boolean adventureClaimed() {
        return data.has("adventureClaimed") && data.get("adventureClaimed").getAsBoolean();
    }

    /** Alle drei Quests sind frei wählbar; nur der Abschluss ist für eine Spielwoche gesperrt. */
    public boolean adventureAvailable(long day) {
        return !data.has("adventureWeek") || !adventureClaimed() || week(day) > data.get("adventureWeek").getAsLong();
    }

    /**
     * Wählt ein Abenteuer. Nach einem Abschluss oder beim ersten Start beginnt
     * eine neue Spielwoche und alle Fortschrittszähler werden auf null gesetzt.
     */
    public boolean chooseAdventure(int choice, long day) {
        if (choice < 0 || choice > 2 || !adventureAvailable(day)) return false;
        // A new week starts only on the first choice or after a claim; switching the choice in
        // mid-week keeps all three counters.
        if (!data.has("adventureWeek") || adventureClaimed()) {
            data.addProperty("adventureWeek", week(day));
            data.addProperty("adventureClaimed", false);
            for (int i = 0; i < 3; i++) data.addProperty("adventure" + i, 0);
        }
        data.addProperty("adventureChoice", choice);
        return true;
    }

    public int adventureCount(int choice) {
        return choice < 0 || choice > 2 ? 0 : num("adventure" + choice);
    }

    public int adventureRound(boolean won, int beds, long day) {
        int choice = chosenAdventure();
        if (choice < 0 || adventureClaimed()) return 0;
        // Choice 0 counts every round, choice 1 counts the beds given (negative values count as
        // 0), and choice 2 counts only won rounds.
        int amount = choice == 0 ? 1 : choice == 1 ? Math.max(0, beds) : won ? 1 : 0;
        // Capped at the goal. Choice 1 at 2 with 2 beds stores min(3, 4) = 3 and completes.
        data.addProperty("adventure" + choice, Math.min(ADVENTURE_GOALS[choice], adventureCount(choice) + amount));
        if (adventureCount(choice) < ADVENTURE_GOALS[choice]) return 0;
        data.addProperty("adventureClaimed", true);
        // The max keeps the stored week from moving backwards, so adventureAvailable blocks the
        // rest of that week.
        data.addProperty("adventureWeek", Math.max(week(day), data.get("adventureWeek").getAsLong()));
        add("dust", ADVENTURE_DUST);
        // XP is returned only on the completing round; every other call returns 0.
        return ADVENTURE_XP;
    }

    public String line(Reward r, boolean en) {
        if (r == null || !"line".equals(r.slot)) return "";
        // The story line index is tier - 1.
        if (AscyJourney.isStory(r)) return AscyJourney.storyLine(r.tier - 1, en);
        // Level lines store style = n + 1, so style - 1 recovers the LINES index.
        if (r.path == 0) return en ? LINES_EN[r.style - 1] : LINES_DE[r.style - 1];
        // Path lines are indexed by path 1 to 3.
        return en ? new String[]{"", "We face the next challenge together.", "A good foundation supports every adventure.", "Every plan leaves room for a surprise."}[r.path]
                : new String[]{"", "Der nächsten Herausforderung stellen wir uns zusammen.", "Ein gutes Fundament trägt jedes Abenteuer.", "In jedem Plan ist Platz für eine Überraschung."}[r.path];
    }
}
