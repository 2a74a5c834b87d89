/*
 * Keeps a player's companion progress in the "progress" object of a Gson JSON tree and works out
 * unlocks from it. A fixed reward catalog is built once at class load from level milestones, path
 * mastery tiers, a dust shop and the story rewards from AscyJourney. unlocked checks each entry
 * against the stored highest level, per-path round counts, purchase flags or the journey chapter.
 * Reads treat a missing key as zero or empty, and writes go straight into the shared JSON object.
 * The weekly adventure is a small state machine over a choice, a week, a claimed flag and three
 * counters.
 */
package de.dranetor.client.ascy;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Progress with Ascy: levels, path mastery, dust shop, equipped cosmetics and weekly adventures.
 */
public final class AscyProgress
{
	/**
	 * Round thresholds for mastery tiers 1 to 4; masteryTier counts how many are reached, so 30
	 * rounds gives tier 2.
	 */
	public static final int[] MASTERY = {10, 25, 50, 100};
	/**
	 * Goal per adventure choice, matching how adventureRound counts: 5 rounds played, 3 beds, 2
	 * wins.
	 */
	public static final int[] ADVENTURE_GOALS = {5, 3, 2};
	/**
	 * Dust paid per surplus item, indexed by the kind passed to convertOverflow; 5 items of kind 2
	 * give 40 dust.
	 */
	public static final int[] DUST_VALUE = {1, 3, 8, 12};
	public static final int ADVENTURE_XP = 120;
	public static final int ADVENTURE_DUST = 30;
	/**
	 * Immutable catalog entry: level gates level rewards, path and tier gate mastery rewards, tier
	 * is also the chapter for story rewards, a cost above zero marks a shop item, style indexes
	 * line texts, and expression holds the pose number for poses and is 0 otherwise.
	 */
	public static final class Reward
	{
		public final String id, slot, de, en;
		public final int level, path, tier, style, cost, expression;

		Reward(String id, String slot, String de, String en, int level, int path, int tier,
			int style, int cost, int expression)
		{
			this.id = id; this.slot = slot; this.de = de; this.en = en; this.level = level;
			this.path = path; this.tier = tier; this.style = style; this.cost = cost;
			this.expression = expression;
		}
		public String name(boolean english) { return english ? en : de; }
	}

	/**
	 * Twenty-five lines, one for each level 5, 15, ... 245; line() reads entry style - 1, and
	 * LINES_EN must stay in the same order.
	 */
	private static final String[] LINES_DE = {
		"Kleine Schritte bringen uns auch zu den Sternen.", "Der nächste Ring gehört uns!",
		"Mit dir macht jede Runde Spaß.", "Unser eigenes kleines Universum wächst.",
		"Heute bauen wir Erinnerungen.", "Auch eine Niederlage ist Teil unserer Reise.",
		"Ein guter Plan beginnt mit einer kleinen Idee.", "Ich habe schon wieder Sternenstaub an den Händen.",
		"Zusammen leuchten wir heller.", "Mein Lieblingsplatz? Hier bei dir.",
		"Jeder Umweg hat seine eigene Aussicht.", "Unser Abenteuer hat viele Kapitel.",
		"Ein Ring voller Geschichten!", "Wir haben schon so viel zusammen gelernt.",
		"Heute bin ich besonders neugierig.", "Für eine gute Pause ist immer Platz.",
		"Ich sammle lieber Erinnerungen als Rekorde.", "Dein Spielstil steht mir gut.",
		"Ob Bett oder Brücke: Wir machen das zusammen.", "Die Sterne sehen von hier wunderbar aus.",
		"Ein kleines Funkeln für unsere Reise.", "Du spielst, ich bringe die gute Laune mit.",
		"Wir müssen nirgendwo schnell ankommen.", "Fast eine ganze Galaxie voller Geschichten.",
		"Eine Legende beginnt mit einem ersten Schritt."};
	private static final String[] LINES_EN = {
		"Small steps take us to the stars too.", "The next ring is ours!",
		"Every round is fun with you.", "Our own little universe is growing.",
		"Today we are making memories.", "A loss is part of our journey too.",
		"A good plan starts with a little idea.", "I have stardust on my hands again.",
		"Together we shine brighter.", "My favourite place? Right here with you.",
		"Every detour has its own view.", "Our adventure has many chapters.",
		"A ring full of stories!", "We have learned so much together.",
		"I feel especially curious today.", "There is always room for a good break.",
		"I prefer collecting memories to records.", "Your playstyle suits me.",
		"Bed or bridge: we do it together.", "The stars look wonderful from here.",
		"A little sparkle for our journey.", "You play, I bring the good mood.",
		"We do not have to rush anywhere.", "Almost a whole galaxy of stories.",
		"A legend starts with a first step."};

	private static final List<Reward> REWARDS;
	static
	{
		List<Reward> all = new ArrayList<>();
		String[] colorsDe = {"Morgenrot", "Ozean", "Flieder", "Smaragd", "Sonnenlicht", "Eis", "Sternennacht"};
		String[] colorsEn = {"Dawn", "Ocean", "Lilac", "Emerald", "Sunlight", "Ice", "Starry night"};
		String[] pathDe = {"", "Krieger", "Baumeister", "Stratege"};
		String[] pathEn = {"", "Warrior", "Builder", "Strategist"};
		String[] tierDe = {"", "Bronze", "Silber", "Gold", "Diamant"};
		String[] tierEn = {"", "Bronze", "Silver", "Gold", "Diamond"};
		int[] poses = {6, 9, 18, 17, 20, 10};
		// Levels 5 to 250 in steps of 5 give 50 rewards: odd multiples of 5 unlock a line, and
		// multiples of 10 cycle through ring, trail, hat and pose.
		for (int level = 5; level <= 250; level += 5)
		{
			if (level % 10 != 0)
			{
				// Level 5 gives n 0 and level 245 gives n 24, the last line; style is n + 1, so
				// line() subtracts one.
				int n = level / 10;
				all.add(new Reward("level_" + level, "line", "Spruch: " + LINES_DE[n],
					"Line: " + LINES_EN[n], level, 0, 0, n + 1, 0, 0));
				continue;
			}
			// For levels 10 to 250, n runs from 0 to 24, so rings get styles 1 to 7 and poses get
			// 1 to 6, which fits the color and pose arrays; level 40 gives n 3, kind 3, style 1:
			// the wave pose with expression 6.
			int n = level / 10 - 1, kind = n % 4, style = n / 4 + 1;
			String slot = new String[] {"ring", "trail", "hat", "pose"}[kind];
			String deName = kind == 0 ? colorsDe[style - 1] + "-Ring"
				: kind == 1 ? "Sternenschweif " + style
				: kind == 2 ? "Orbit-Krone " + style
				: "Pose: " + new String[] {"Winken", "High Five", "Daumen hoch", "Stark!", "Selfie", "Kartentrick"}[style - 1];
			String en = kind == 0 ? colorsEn[style - 1] + " ring"
				: kind == 1 ? "Star trail " + style
				: kind == 2 ? "Orbit crown " + style
				: "Pose: " + new String[] {"Wave", "High five", "Thumbs up", "Flex", "Selfie", "Card trick"}[style - 1];
			all.add(new Reward("level_" + level, slot, deName, en, level, 0, 0, style, 0, kind == 3 ? poses[style - 1] : 0));
		}
		// Twelve mastery rewards, four tiers per path, with level 0, so unlocked judges them only
		// by masteryTier.
		for (int p = 1; p <= 3; p++) for (int tier = 1; tier <= 4; tier++)
		{
			String slot = new String[] {"ring", "line", "pose", "trail"}[tier - 1];
			all.add(new Reward("path_" + p + "_" + tier, slot, pathDe[p] + ": " + tierDe[tier],
				pathEn[p] + ": " + tierEn[tier], 0, p, tier, p + 7, 0, p == 1 ? 22 : p == 2 ? 12 : 10));
		}
		String[] slots = {"ring", "hat", "trail", "ring", "hat", "trail"};
		String[] namesDe = {"Polarlicht-Ring", "Staubkrone", "Kometenschweif", "Prisma-Ring", "Sternenkrone", "Galaxieschweif"};
		String[] namesEn = {"Aurora ring", "Dust crown", "Comet trail", "Prism ring", "Star crown", "Galaxy trail"};
		// Six shop items with costs 40, 60, ... 140 and styles 11 to 16.
		for (int i = 0; i < slots.length; i++) all.add(new Reward("dust_" + i, slots[i], namesDe[i], namesEn[i],
			0, 0, 0, 11 + i, 40 + i * 20, 0));
		all.addAll(AscyJourney.rewards());
		REWARDS = Collections.unmodifiableList(all);
	}

	public static List<Reward> rewards() { return REWARDS; }
	/**
	 * Linear scan returning the first entry with this id, or null when none matches.
	 */
	public static Reward find(String id) { for (Reward r : REWARDS) if (r.id.equals(id)) return r; return null; }

	private final JsonObject data; private final AscyJourney journey;

	/**
	 * Creates the progress object if it is absent and keeps a reference to it, so every write
	 * lands in the caller's root; the level is recorded before the journey is built on the same
	 * data.
	 */
	public AscyProgress(JsonObject root, int level)
	{
		if (!root.has("progress")) root.add("progress", new JsonObject());
		data = root.getAsJsonObject("progress"); rememberLevel(level); journey = new AscyJourney(data, this);
	}
	public AscyJourney journey() { return journey; }

	private int num(String key) { return data.has(key) ? data.get(key).getAsInt() : 0; }
	/**
	 * Negative values add nothing, and the long sum stops at Integer.MAX_VALUE instead of
	 * wrapping.
	 */
	private void add(String key, int value)
	{ data.addProperty(key, (int) Math.min(Integer.MAX_VALUE, (long) num(key) + Math.max(0, value))); }
	public void rememberLevel(int level)
	{ data.addProperty("highestLevel", Math.max(1, Math.max(level, num("highestLevel")))); }
	public int highestLevel() { return num("highestLevel"); }
	public int dust() { return num("dust"); }
	/** Converts surplus items of the given kind into dust and returns the dust gained. */
	public int convertOverflow(int kind, int amount)
	{
		if (kind < 0 || kind >= DUST_VALUE.length || amount <= 0) return 0;
		int before = dust();
		add("dust", (int) Math.min(Integer.MAX_VALUE, (long) amount * DUST_VALUE[kind]));
		// Returns the real gain after capping, which can be less than amount times value when dust
		// is near Integer.MAX_VALUE.
		return dust() - before;
	}
	public int masteryRounds(int path) { return path >= 1 && path <= 3 ? num("path" + path) : 0; }
	public int masteryTier(int path) { int tier = 0; for (int target : MASTERY) if (masteryRounds(path) >= target) tier++; return tier; }
	public void pathRound(int path) { if (path >= 1 && path <= 3) add("path" + path, 1); }

	public boolean unlocked(Reward r)
	{
		if (r == null) return false;
		// Order matters: story rewards are judged by chapter, shop items by their purchase flag,
		// path rewards by mastery tier and the rest by highest level.
		if (AscyJourney.isStory(r)) return journey.chapter() >= r.tier;
		if (r.cost > 0) return data.has("bought_" + r.id);
		return r.path > 0 ? masteryTier(r.path) >= r.tier : highestLevel() >= r.level;
	}
	/** Spends dust to unlock a shop reward. */
	public boolean buy(String id)
	{
		Reward r = find(id);
		// Unknown ids, non-shop items, owned items and too little dust all fail without changing
		// anything.
		if (r == null || r.cost <= 0 || unlocked(r) || dust() < r.cost) return false;
		// Choice rewards also need their level reached and a non-empty journey.chosen result for
		// that level.
		if (AscyJourney.isChoice(r) && (highestLevel() < r.level || journey.chosen(r.level).isEmpty())) return false;
		// Subtracts directly because add ignores negative values; the dust check above keeps the
		// result non-negative.
		data.addProperty("dust", dust() - r.cost);
		data.addProperty("bought_" + r.id, true);
		return true;
	}
	/** Marks the reward as owned without spending dust. */
	void grantChoice(Reward r) { data.addProperty("bought_" + r.id, true); }
	public String personalityTitle(int path, boolean english)
	{ return AscyJourney.personalityTitle(path, masteryTier(path), english); }
	public String personalityLine(int path, boolean english)
	{ return AscyJourney.personalityLine(path, masteryTier(path), english); }
	public int personalityPose(int path) { return AscyJourney.personalityPose(path, masteryTier(path)); }
	public String equipped(String slot) { return data.has("equip_" + slot) ? data.get("equip_" + slot).getAsString() : ""; }
	public boolean equip(String id)
	{
		// An unknown id gives null, which unlocked rejects before r.slot is read.
		Reward r = find(id); if (!unlocked(r)) return false;
		// Equipping the item already in its slot clears the slot, so repeated calls toggle.
		data.addProperty("equip_" + r.slot, id.equals(equipped(r.slot)) ? "" : id); return true;
	}
	public Reward nextReward(int level)
	{ for (Reward r : REWARDS) if (r.id.startsWith("level_") && r.level > level) return r; return null; }
	/** The first star comes at level 250, then one more every 50 levels. */
	public static int stars(int level) { return level < 250 ? 0 : 1 + (level - 250) / 50; }
	public static int nextStarLevel(int level)
	{ return level < 250 ? 250 : (int) Math.min(Integer.MAX_VALUE, 250L + stars(level) * 50L); }
	public static String starTitle(int stars, boolean en)
	{
		String[] names = en
			? new String[] {"Stargazer", "Star traveller", "Orbit keeper", "Galaxy guardian", "Cosmic legend"}
			: new String[] {"Sternengucker", "Sternenreisender", "Orbitwächter", "Galaxiehüter", "Kosmoslegende"};
		// Counts past five reuse the last name, so 7 stars gives "Cosmic legend 7"; zero or less
		// gives an empty title.
		return stars <= 0 ? "" : names[Math.min(stars - 1, names.length - 1)] + " " + stars;
	}

	/**
	 * Days -3 to 3 map to week 0 and day 4 to week 1, so with epoch day 0 a Thursday, weeks start
	 * on Mondays; floorDiv keeps negative days in lower weeks.
	 */
	public static long week(long epochDay) { return Math.floorDiv(epochDay + 3, 7); }
	/** -1 until a weekly adventure is chosen. */
	public int chosenAdventure() { return data.has("adventureChoice") ? num("adventureChoice") : -1; }
	public boolean adventureClaimed() { return data.has("adventureClaimed") && data.get("adventureClaimed").getAsBoolean(); }
	public boolean adventureAvailable(long day)
	{ return !data.has("adventureWeek") || !adventureClaimed() || week(day) > data.get("adventureWeek").getAsLong(); }
	/** Selects the weekly adventure; starting a new week resets all adventure counters. */
	public boolean chooseAdventure(int choice, long day)
	{
		if (choice < 0 || choice > 2 || !adventureAvailable(day)) return false;
		// Counters and week reset only on a first start or after a claim; switching choice
		// mid-adventure keeps the counts and the stored week.
		if (!data.has("adventureWeek") || adventureClaimed())
		{
			data.addProperty("adventureWeek", week(day)); data.addProperty("adventureClaimed", false);
			for (int i = 0; i < 3; i++) data.addProperty("adventure" + i, 0);
		}
		data.addProperty("adventureChoice", choice); return true;
	}
	public int adventureCount(int choice) { return choice >= 0 && choice <= 2 ? num("adventure" + choice) : 0; }
	/** Advances the chosen adventure; returns the xp reward once when its goal is reached, otherwise 0. */
	public int adventureRound(boolean won, int beds, long day)
	{
		// Rounds count nothing without a choice or after the claim, so the reward pays out once
		// per adventure.
		int choice = chosenAdventure(); if (choice < 0 || adventureClaimed()) return 0;
		// Choice 0 counts every round, choice 1 the beds given (negatives as 0), and choice 2 only
		// wins.
		int amount = choice == 0 ? 1 : choice == 1 ? Math.max(0, beds) : won ? 1 : 0;
		// Capped at the goal: for choice 1 with 2 beds counted and 2 more, min(3, 4) gives 3, and
		// the reward follows.
		data.addProperty("adventure" + choice, Math.min(ADVENTURE_GOALS[choice], adventureCount(choice) + amount));
		if (adventureCount(choice) < ADVENTURE_GOALS[choice]) return 0;
		data.addProperty("adventureClaimed", true);
		// Keeps the later week, so adventureAvailable stays false until a newer week.
		data.addProperty("adventureWeek", Math.max(week(day), data.get("adventureWeek").getAsLong()));
		add("dust", ADVENTURE_DUST);
		return ADVENTURE_XP;
	}

	public String line(Reward r, boolean en)
	{
		if (r == null || !"line".equals(r.slot)) return "";
		if (AscyJourney.isStory(r)) return AscyJourney.storyLine(r.tier - 1, en);
		// Level lines use style - 1 to undo the n + 1 from the build; path lines are indexed by
		// path, and entry 0 is never read.
		if (r.path == 0) return (en ? LINES_EN : LINES_DE)[r.style - 1];
		return en ? new String[] {"", "We face the next challenge together.", "A good foundation supports every adventure.", "Every plan leaves room for a surprise."}[r.path]
			: new String[] {"", "Der nächsten Herausforderung stellen wir uns zusammen.", "Ein gutes Fundament trägt jedes Abenteuer.", "In jedem Plan ist Platz für eine Überraschung."}[r.path];
	}
}
