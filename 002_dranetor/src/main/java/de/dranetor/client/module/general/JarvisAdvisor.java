/*
 * Turns a live read of the local player's inventory, gear, scoreboard, team states and nearby
 * enemies into scored advice lines, and speaks at most one of them per decision. tick runs every
 * client tick: it resets all shared state when the world object changes, keeps a short ring of
 * situation snapshots, and calls trigger when resources pile up or things stay quiet; the chat and
 * death hooks call trigger too. trigger applies timing and priority gates and filters the options.
 * It then either speaks the top option at once or asks a chat model over HTTP on a daemon thread,
 * validates the reply and hands say back to the game thread. The static timestamps, SAID, EVENTS,
 * SNAPS, busy and generation are the state these calls share.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.stats.api.PlayerStats;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;

/**
 * The advisory brain: volunteers timely strategic advice JARVIS-style.
 *
 * <p>Reads the whole situation ({@link #situation}: resources, gear tiers, teams/beds/elimination,
 * visible enemies with armour, held items and FKDR, next scoreboard event), then measures it against
 * a small rulebook of context {@link #options facts} and the recent match {@link #EVENTS}. The rules
 * pick the most important true facts with correct numbers; with AI enabled, the local model only
 * chooses among those facts and may add one short spoken wording. Every model wording is validated
 * ({@link #trustworthy}); otherwise the fact's own text is spoken.</p>
 */
final class JarvisAdvisor {
	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private JarvisAdvisor() {}

	/** Minimum gap between two voluntary tips, per frequency setting (index 0/1/2). */
	private static final long[] GAP = {90_000L, 50_000L, 30_000L};
	/** Interval for situation-only "all is calm, here's your next move" advice. */
	private static final long[] CALM = {180_000L, 100_000L, 60_000L};
	/** A tip concept (upgrade, bed, warning target) stays blocked this long. */
	private static final long SAME_KEY_MS = 150_000L;

	/** "Diamond III in 5:30" / "Bed Gone in 9:21" / "Sudden Death in 7:00" / "Game End in ...". */
	private static final Pattern EVENT =
			Pattern.compile("(Diamond III|Diamond II|Emerald III|Emerald II|Bed Gone|Sudden Death|Game End) in (\\d+):(\\d{2})");

	/** Claims in spoken text we never support -> reject. */
	private static final String[] INVENTED = {
			"schild", "shield", "nächste runde", "nächsten runde", "next round", "next game",
			"nächstes spiel", "trank der heilung", "healing potion", "netherite", "elytra",
			"crossbow", "armbrust", "totem"
	};

	/** Recent match events ring, for the prompt's "what just happened". */
	private static final ArrayDeque<String[]> EVENTS = new ArrayDeque<>(); // [millis, text]
	/** Last time each trigger key produced a tip (same-situation gate, any source). */
	private static final Map<String, Long> SAID = new HashMap<>();
	/**
	 * Holds at most four situations, appended by tick about once a second while health is above
	 * zero. snapshotBefore reads them so death advice reflects the moments before the death. All
	 * access synchronizes on the deque itself.
	 */
	private static final ArrayDeque<Sit> SNAPS = new ArrayDeque<>();

	/**
	 * Status line text, written from both the game thread and the model thread, hence volatile.
	 */
	static volatile String status = "";
	/**
	 * Text of the option most recently passed to say.
	 */
	static volatile String lastTip = "";

	/**
	 * True while a model call thread runs; trigger returns early when set, so only one call is
	 * ever in flight. The thread clears it in its finally block.
	 */
	private static volatile boolean busy;
	/**
	 * lastTipAt is set in say and drives the GAP gate. lastAskAt is set as soon as trigger finds
	 * usable options, even if nothing gets spoken, and enforces a 15 s gap. lastCalmAt is reset
	 * whenever tick fires a calm prompt.
	 */
	private static volatile long lastTipAt, lastAskAt, lastCalmAt;
	/**
	 * Zero means no round has started in the current world; tick sets it on the first active
	 * in-game tick. describe uses it for the round time, and options uses it for the early-armour
	 * window.
	 */
	private static volatile long roundStart;
	/**
	 * Last time tick saw the player hurt or an enemy within 14 blocks. trigger reads it to stay
	 * silent during fights.
	 */
	private static long lastFight;
	/**
	 * Weighted resource score recorded at the last resource trigger or after a large drop; it is
	 * the baseline for the next resource trigger.
	 */
	private static int lastResScore;
	/**
	 * Last seen world object; an identity change is treated as a new round in tick.
	 */
	private static Object world;
	/** Bumped on round change so an in-flight call never speaks into a later round. */
	private static volatile int generation;

	/**
	 * Advice runs only when both the Jarvis switch and the AI_TIPS switch are on.
	 */
	static boolean active() { return Jarvis.ON.on() && Jarvis.AI_TIPS.on(); }
	/**
	 * The model is used only when the AI switch is on and JarvisMind reports it online; otherwise
	 * trigger speaks the top fact itself.
	 */
	private static boolean useAi() { return Jarvis.AI.on() && JarvisMind.online(); }
	/**
	 * Passes the German and the English variant to Jarvis.tr, which returns one of them.
	 */
	private static String tr(String de, String en) { return Jarvis.tr(de, en); }

	/* ------------------------------------------------------------------ */
	/* situation                                                           */
	/* ------------------------------------------------------------------ */

	static final class Enemy {
		/**
		 * dist is the rounded distance in blocks, and armor is a 0–4 tier from armorTier. fkdr
		 * stays -1 when no stats are available, and every reader tests for a value of at least 0
		 * before using it.
		 */
		String name; char team; int dist; int armor; String held; double fkdr = -1;
	}

	/** One coherent read of the match + player, as text and as raw numbers for the gates. */
	static final class Sit {
		/**
		 * Capture time in milliseconds; snapshotBefore compares it against a target time.
		 */
		long time;
		/**
		 * Prompt-ready multi-line description filled by describe.
		 */
		String text = "";
		/**
		 * armor and sword are tiers from 0 to 4 and index ARMOR and SWORD. health is rounded to
		 * whole points.
		 */
		int iron, gold, dia, em, armor, sword, blocks, gapples, pearls, fireballs, y, health;

		/**
		 * kb is set when any stick in the inventory has the enchantment checked in heldName. sharp
		 * tells whether the chosen best sword carries sharpness.
		 */
		boolean kb, sharp;
		/**
		 * ourBed defaults to true, so it stays true when no team entry has you set. bigTeams is
		 * true for one to four teams and picks the price column in cost.
		 */
		boolean ourBed = true, allBedsGone, bigTeams;
		/**
		 * nextEventSec stays -1 when no sidebar line matches EVENT.
		 */
		String nextEvent; int nextEventSec = -1;
		/**
		 * Filled nearest first, with at most five enemies within 60 blocks.
		 */
		final List<Enemy> enemies = new ArrayList<>();
		/** Teams whose bed still stands while all their players are dead. */
		final List<Character> openBeds = new ArrayList<>();
		/** teams down to their last member who hasn't got a bed */
		final List<Character> lastPlayer = new ArrayList<>();
	}

	/** Build the current situation. */
	static Sit situation(Minecraft mc) {
		// Builds a fresh Sit from the inventory, the sidebar, Bedwars.teams and the loaded
		// players, then renders it with describe.
		Sit s = new Sit();
		s.time = System.currentTimeMillis();
		EntityPlayer me = mc.field_71439_g;
		char myTeam = JarvisTactics.myTeam();
		Map<Character, Bedwars.TeamStatus> teams = Bedwars.teams(mc);
		// For example, 4 teams gives true and 8 teams gives false; an empty map gives false.
		s.bigTeams = teams.size() > 0 && teams.size() <= 4;

		s.iron = count(mc, Items.field_151042_j);
		s.gold = count(mc, Items.field_151043_k);
		s.dia = count(mc, Items.field_151045_i);
		s.em = count(mc, Items.field_151166_bC);
		s.armor = armorTier(me);
		s.health = Math.round(me.func_110143_aJ());
		s.y = (int) me.field_70163_u;
		// Walks the main inventory stacks and skips empty slots. The else-if chain means each
		// stack adds to at most one counter.
		for (ItemStack st : me.field_71071_by.field_70462_a) {
			if (st == null) continue;
			Item i = st.func_77973_b();
			int sw = swordTier(i);
			// The tier must be strictly higher to replace, so sharp comes from the first sword
			// found at the best tier.
			if (sw > s.sword) {
				s.sword = sw;
				s.sharp = EnchantmentHelper.func_77506_a(Enchantment.field_180314_l.field_77352_x, st) > 0;
			}
			// Block stacks are counted except the block that heldName reports as "TNT".
			if (i instanceof ItemBlock && i != Item.func_150898_a(Blocks.field_150335_W)) s.blocks += st.field_77994_a;
			else if (i == Items.field_151153_ao) s.gapples += st.field_77994_a;
			else if (i == Items.field_151079_bi) s.pearls += st.field_77994_a;
			else if (i == Items.field_151059_bz) s.fireballs += st.field_77994_a;
			else if (i == Items.field_151055_y && EnchantmentHelper.func_77506_a(Enchantment.field_180313_o.field_77352_x, st) > 0) s.kb = true;
		}

		// Colour codes (a § plus one character) are stripped before matching. If several lines
		// match, the last one wins. Example: "Bed Gone in 9:21" gives nextEvent "Bed Gone" and
		// nextEventSec 9*60+21 = 561.
		for (String l : Bedwars.sidebarLines(mc)) {
			Matcher m = EVENT.matcher(l.replaceAll("§.", ""));
			if (m.find()) {
				s.nextEvent = m.group(1);
				s.nextEventSec = Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
			}
		}

		// beds and eliminations per team
		boolean anyBed = false;
		// The own team only sets ourBed. Own and eliminated teams are kept out of the target
		// lists. A team whose bed stands while teamAllDead holds goes to openBeds; a bedless team
		// with exactly one alive goes to lastPlayer.
		for (Bedwars.TeamStatus t : teams.values()) {
			if (t.you) s.ourBed = t.bed;
			if (t.bed) anyBed = true;
			if (t.you || t.eliminated) continue;
			if (t.bed && Jarvis.TACTICS.teamAllDead(t.letter)) s.openBeds.add(t.letter);
			else if (!t.bed && t.alive == 1) s.lastPlayer.add(t.letter);
		}
		// With no teams known, this stays false, so an empty scoreboard never reads as the
		// endgame.
		s.allBedsGone = !teams.isEmpty() && !anyBed;

		// visible enemies, nearest first, max five
		List<EntityPlayer> players = new ArrayList<>(mc.field_71441_e.field_73010_i);
		// Sorting by distance from the player lets the loop below stop at the first player past 60
		// blocks.
		players.sort((a, b) -> Float.compare(me.func_70032_d(a), me.func_70032_d(b)));
		for (EntityPlayer p : players) {
			// Skips the player, players for which func_82150_aj is true, and everyone once five
			// enemies are collected. It uses continue rather than break, so the loop still runs
			// but adds nothing.
			if (p == me || p.func_82150_aj() || s.enemies.size() >= 5) continue;
			char t = JarvisTactics.teamOf(p.func_70005_c_());
			// Players whose team is unknown ('?') or the player's own team are not enemies.
			if (t == '?' || t == myTeam) continue;
			float d = me.func_70032_d(p);
			// The list is sorted ascending, so every later player is farther than 60 blocks as
			// well.
			if (d > 60) break;
			Enemy e = new Enemy();
			e.name = p.func_70005_c_();
			e.team = t;
			e.dist = Math.round(d);
			e.armor = armorTier(p);
			e.held = heldName(p.func_70694_bm());
			PlayerStats st = stats(p.func_70005_c_());
			// fkdr is filled only for stats that report isOk, otherwise it stays -1.
			if (st != null && st.isOk()) e.fkdr = st.fkdr();
			s.enemies.add(e);
		}
		s.text = describe(s, teams, myTeam);
		return s;
	}

	/**
	 * Renders the Sit as the [Situation] section of the prompt: mode and round time, the next
	 * event, own gear, resources, the team table, map history and the visible enemies.
	 */
	private static String describe(Sit s, Map<Character, Bedwars.TeamStatus> teams, char myTeam) {
		StringBuilder sb = new StringBuilder();
		// Round time is in whole minutes through integer division; for example 150000 ms gives 2.
		// It shows 0 before roundStart is set.
		sb.append("Mode: ").append(teams.size()).append(" teams. Round time: ")
				.append(roundStart == 0 ? 0 : (System.currentTimeMillis() - roundStart) / 60_000).append(" min\n");
		if (s.nextEvent != null)
			sb.append("Next event: ").append(s.nextEvent).append(" in ").append(s.nextEventSec).append(" s\n");
		// Indexes ARMOR and SWORD directly, which relies on the tier values staying within 0–4.
		sb.append("Player (team ").append(Jarvis.colorName(myTeam)).append("): health ").append(s.health)
				.append("/20, ").append(ARMOR[s.armor]).append(", ").append(SWORD[s.sword])
				.append(s.sharp ? " (sharpness)" : "").append('\n');
		sb.append("Resources: ").append(s.iron).append(" iron, ").append(s.gold).append(" gold, ")
				.append(s.dia).append(" diamonds, ").append(s.em).append(" emeralds. Items: ")
				.append(s.blocks).append(" blocks, ").append(s.gapples).append(" golden apples, ")
				.append(s.pearls).append(" pearls, ").append(s.fireballs).append(" fireballs")
				.append(s.kb ? ", KB stick" : "").append('\n');
		// Each team prints as, for example, "Red=bed,3 alive" or "Red=out". The alive count is
		// omitted when it is negative.
		sb.append("Teams:");
		for (Bedwars.TeamStatus t : teams.values())
			sb.append(' ').append(Jarvis.colorName(t.letter)).append(t.you ? "(player)" : "").append('=')
					.append(t.eliminated ? "out" : (t.bed ? "bed" : "NO bed")
							+ (t.alive >= 0 ? "," + t.alive + " alive" : ""));

		// Map history is looked up only when a map name is known.
		String map = StatsPage.currentMap();
		List<String> know = map.isEmpty() ? new ArrayList<>() : StatsBook.mapKnowledge(map, true);
		if (!know.isEmpty())
			sb.append("\nPlayer's history on map ").append(map).append(": ").append(String.join("; ", know));

		// Enemies are separated by "; ", or the line reads "none".
		sb.append("\nVisible enemies: ");
		if (s.enemies.isEmpty()) sb.append("none");
		for (Enemy e : s.enemies)
			sb.append(e.name).append(" (").append(Jarvis.colorName(e.team)).append(", ").append(e.dist)
					.append(" blocks, ").append(ARMOR[e.armor]).append(", holding ").append(e.held)
					.append(e.fkdr >= 0 ? String.format(Locale.ROOT, ", FKDR %.1f", e.fkdr) : "").append("); ");
		return sb.append('\n').toString();
	}

	/**
	 * Indexed by the 0–4 tiers from armorTier and swordTier. heldName also returns SWORD entries
	 * as held names.
	 */
	private static final String[] ARMOR = {"no armor", "leather armor", "chain armor", "iron armor", "diamond armor"};
	private static final String[] SWORD = {"no sword", "wooden sword", "stone sword", "iron sword", "diamond sword"};

	/**
	 * The German array mirrors ARMOR index for index, and t must be 0–4.
	 */
	private static String armorDe(int t) {
		return tr(new String[]{"keine Rüstung", "Lederrüstung", "Kettenrüstung", "Eisenrüstung", "Diamantrüstung"}[t], ARMOR[t]);
	}

	/* ------------------------------------------------------------------ */
	/* the rulebook: what is true, important and concrete right now        */
	/* ------------------------------------------------------------------ */

	static final class Option {
		/**
		 * Takes the form "kind:subject" or a bare word. SAID, JarvisKnowledge.onTip and
		 * trustworthy (which uses the text after the first colon) all read it.
		 */
		final String key;     // situation-scoped key for the same-situation gate
		final String text;    // fact for the model / fallback speech line
		/**
		 * Higher scores are spoken first. trigger drops options below a minimum that depends on
		 * priority.
		 */
		final int score;

		Option(String key, int score, String text) {
			this.key = key; this.score = score; this.text = text;
		}
	}

	/**
	 * Every fact that is currently true and worth saying, scored by importance. Death context
	 * adds death-related facts, which score high.
	 */
	private static List<Option> options(Sit s, Death death) {
		// Gathers every applicable fact with live shop prices, boosts facts tied to strong
		// personal win effects, drops keys spoken within SAME_KEY_MS, and sorts by score.
		List<Option> o = new ArrayList<>();

		// Death facts are added first. Because the sort below is stable, they also win ties
		// against later facts.
		if (death != null) deathOptions(o, s, death);

		// upgrades with live prices
		boolean big = s.bigTeams;
		// Each price comes from the shop table, with the hard-coded number used when the table
		// gives no digits.
		int diaArmor = cost("Permanent Diamond Armor", big, 6), ironArmor = cost("Permanent Iron Armor", big, 12);
		int chain = cost("Permanent Chain Armor", big, 24);
		int stoneSword = cost("Stone Sword", big, 10), ironSword = cost("Iron Sword", big, 7);
		int diaSword = cost("Diamond Sword", big, big ? 3 : 4);
		int wool = cost("Wool", big, 4), gapple = cost("Golden Apple", big, 3), pearl = cost("Ender Pearl", big, 4);
		// Only the best affordable armour step is offered, with diamond tried first. Example:
		// armour tier 2, 3 emeralds and 15 gold with iron armour at 12 offers iron armour only.
		if (s.armor < 4 && s.em >= diaArmor) {
			o.add(new Option("buy:diaArmor", 9, tr("Du hast " + s.em + " Smaragde – hol dir Diamantrüstung für " + diaArmor + ".",
					"You have " + s.em + " emeralds – get diamond armour for " + diaArmor + ".")));
		} else if (s.armor < 3 && s.gold >= ironArmor) {
			o.add(new Option("buy:ironArmor", 8, tr("Mit " + s.gold + " Gold geht Eisenrüstung für " + ironArmor + " – das bringt dir gerade am meisten.",
					"With " + s.gold + " gold you can buy iron armour for " + ironArmor + " – that's your biggest upgrade.")));
		} else if (s.armor < 2 && s.iron >= chain) {
			o.add(new Option("buy:chain", 7, tr("Du hast " + s.iron + " Eisen – Kettenrüstung kostet " + chain + ".",
					"You have " + s.iron + " iron – chain armour costs " + chain + ".")));
		}
		// Iron needed for chain armour is reserved first whenever chain is also affordable.
		// Example: 30 iron, chain 24 and stone sword 10 leaves 6, so no sword tip.
		if (s.sword < 2 && s.iron >= stoneSword && s.iron - (s.armor < 2 && s.iron >= chain ? chain : 0) >= stoneSword) {
			o.add(new Option("buy:stoneSword", 6, tr("Hol dir ein Steinschwert für " + stoneSword + " Eisen, du hast noch " + s.iron + ".",
					"Grab a stone sword for " + stoneSword + " iron, you have " + s.iron + ".")));
		} else if (s.sword < 3 && s.gold >= ironSword && (s.armor >= 3 || s.gold >= ironSword + ironArmor)) {
			o.add(new Option("buy:ironSword", 6, tr("Eisenschwert kostet " + ironSword + " Gold – du hast " + s.gold + ".",
					"An iron sword costs " + ironSword + " gold – you have " + s.gold + ".")));
		} else if (s.sword < 4 && s.armor >= 4 && s.em >= diaSword) {
			o.add(new Option("buy:diaSword", 6, tr("Diamantschwert für " + diaSword + " Smaragde – du hast " + s.em + ".",
					"Diamond sword for " + diaSword + " emeralds – you have " + s.em + ".")));
		}
		// Scores 7 when fewer than 8 blocks are left (for example 5), otherwise 4.
		if (s.blocks < 16 && s.iron >= wool) {
			o.add(new Option("buy:blocks", s.blocks < 8 ? 7 : 4,
					tr("Nur noch " + s.blocks + " Blöcke – nimm Wolle mit, 16 Stück für " + wool + " Eisen.",
							"Only " + s.blocks + " blocks left – take wool, 16 for " + wool + " iron.")));
		}
		// team upgrades
		int sharpCost = cost("Sharpened Swords", big, big ? 8 : 4), protCost = cost("Reinforced Armor", big, big ? 5 : 2);
		// Protection is offered only when sharpness is already on the sword or diamonds fall short
		// of the sharpness price.
		if (!s.sharp && s.dia >= sharpCost) {
			o.add(new Option("buy:sharp", 6, tr("Du hast " + s.dia + " Diamanten – Schärfe fürs ganze Team kostet " + sharpCost + ".",
					"You have " + s.dia + " diamonds – sharpness for the team costs " + sharpCost + ".")));
		} else if (s.dia >= protCost) {
			o.add(new Option("buy:prot", 5, tr(s.dia + " Diamanten reichen für Rüstungsschutz im Team-Shop.",
					s.dia + " diamonds are enough for protection in the team shop.")));
		}
		// The golden apple is suggested only with iron armour or better and none carried.
		if (s.gapples == 0 && s.gold >= gapple && s.armor >= 3) {
			o.add(new Option("buy:gapple", 4, tr("Nimm einen Goldapfel für " + gapple + " Gold mit – rettet dir enge Kämpfe.",
					"Take a golden apple for " + gapple + " gold – it wins close fights.")));
		}
		// The escape pearl is suggested only with diamond armour and none carried.
		if (s.pearls == 0 && s.em >= pearl && s.armor >= 4) {
			o.add(new Option("buy:pearl", 3, tr("Mit " + s.em + " Smaragden geht auch eine Enderperle zur Rettung.",
					"With " + s.em + " emeralds you can carry an escape pearl.")));
		}

		// undefended beds / teams down to their last player
		for (char t : s.openBeds)
			o.add(new Option("bed:" + t, 9, tr("Team " + Jarvis.colorName(t) + " ist komplett tot und hat noch ein Bett – jetzt hin!",
					"Team " + Jarvis.colorName(t) + " is fully dead with a bed standing – go now!")));
		// Scores lower than open beds, because finishing such a team still needs a fight.
		for (char t : s.lastPlayer)
			o.add(new Option("last:" + t, 4, tr("Team " + Jarvis.colorName(t) + " hat nur noch einen Spieler ohne Bett – ein Final Kill und sie sind raus.",
					"Team " + Jarvis.colorName(t) + " has one player and no bed – one final kill and they're out.")));

		// visible threats
		for (Enemy e : s.enemies) {
			// Enemies are nearest first, so the first one past 30 blocks ends the threat scan.
			if (e.dist > 30) break;
			// An unknown FKDR (-1) never counts as strong.
			boolean stronger = e.armor > s.armor || (e.fkdr >= 5);
			// A KB stick within 20 blocks takes precedence. A holder between 20 and 30 blocks
			// falls through to the strength and weakness checks.
			if ("KB stick".equals(e.held) && e.dist < 20) {
				o.add(new Option("kb:" + e.name, 8, tr(e.name + " hat einen Knockback-Stick in der Hand – weg vom Rand, nicht auf der Brücke kämpfen.",
						e.name + " is holding a knockback stick – stay away from edges and bridges.")));
			} else if (stronger) {
				o.add(new Option("strong:" + e.name, e.dist < 15 ? 8 : 6, tr(e.name + " ist " + e.dist + " Blöcke weg mit " + armorDe(e.armor)
						+ (e.fkdr >= 5 ? String.format(Locale.ROOT, " und FKDR %.1f", e.fkdr) : "") + " – nicht allein reinlaufen.",
						e.name + " is " + e.dist + " blocks away with " + ARMOR[e.armor]
						+ (e.fkdr >= 5 ? String.format(Locale.ROOT, " and FKDR %.1f", e.fkdr) : "") + " – don't take him alone.")));
			} else if (e.armor < s.armor && (e.fkdr < 0 || e.fkdr < 2)) {
				o.add(new Option("weak:" + e.name, 5, tr(e.name + " hat nur " + armorDe(e.armor) + " – den kannst du dir holen.",
						e.name + " only has " + ARMOR[e.armor] + " – you can take him.")));
			}
		}

		// match clock / events
		if (s.nextEvent != null && s.nextEventSec > 0 && s.nextEventSec <= 60)
			if (s.nextEvent.startsWith("Diamond") || s.nextEvent.startsWith("Emerald")) {
				// Generator speed-up tips cover only the last minute before a Diamond or Emerald
				// event.
				boolean d = s.nextEvent.startsWith("Diamond");
				o.add(new Option("ev:" + s.nextEvent, 3, tr((d ? "Diamant" : "Smaragd") + "-Generatoren werden in " + s.nextEventSec + " Sekunden schneller – guter Moment, sie zu holen.",
						(d ? "Diamond" : "Emerald") + " generators speed up in " + s.nextEventSec + " seconds – good time to take them.")));
			}
		// Warns 45 s or less before beds vanish, and only while the player's own bed still stands.
		if (s.nextEvent != null && s.nextEventSec > 0 && s.nextEventSec <= 45 && s.nextEvent.equals("Bed Gone") && s.ourBed)
			o.add(new Option("ev:bedgone", 7, tr("In " + s.nextEventSec + " Sekunden werden alle Betten zerstört – danach ist jeder Tod endgültig. Jetzt aufrüsten, Goldäpfel einpacken.",
					"In " + s.nextEventSec + " seconds all beds get destroyed – after that every death is final. Gear up now and pack golden apples.")));
		// Sudden death warns 45 s or less ahead whatever the bed state.
		if (s.nextEvent != null && s.nextEventSec > 0 && s.nextEventSec <= 45 && s.nextEvent.equals("Sudden Death"))
			o.add(new Option("ev:sudden", 7, tr("In " + s.nextEventSec + " Sekunden kommt Sudden Death – Drachen greifen alle an. Weg von offenen Brücken, Blöcke über dir setzen.",
					"Sudden death in " + s.nextEventSec + " seconds – dragons attack everyone. Get off open bridges, place blocks above you.")));

		// situational reminders
		if (!s.ourBed && !s.allBedsGone)
			o.add(new Option("nobed", 5, tr("Ohne Bett ist jeder Tod endgültig – erst aufrüsten, dann nur Kämpfe mit Vorteil.",
					"Without a bed every death is final – upgrade first, then only take fights you're favoured in.")));
		// The fixed threshold here is 3 gold, not the looked-up golden apple price.
		if (s.allBedsGone && s.gapples == 0 && s.gold >= 3)
			o.add(new Option("endgame:gapple", 6, tr("Alle Betten sind weg – nimm Goldäpfel mit, du hast " + s.gold + " Gold.",
					"All beds are gone – carry golden apples, you have " + s.gold + " gold.")));

		// personal statistics: append the win effect of the matching habit where it is large
		long sinceStart = roundStart == 0 ? 0 : System.currentTimeMillis() - roundStart;
		// Maps some keys to JarvisKnowledge feature names. Armour tips count as earlyArmor only in
		// the first 180 s, and since sinceStart is 0 before roundStart is set, also then. Only
		// effects of magnitude 15 or more change anything. Example: effect -22 on buy:ironArmor
		// appends " For you: 22% fewer wins when this happens." and raises the score from 8 to 9.
		for (int i = 0; i < o.size(); i++) {
			Option x = o.get(i);
			String feature = x.key.equals("buy:chain") || x.key.equals("buy:ironArmor")
					? (sinceStart < 180_000L ? "earlyArmor" : null)
					: x.key.equals("death:unspent") ? "unspentDeath"
					: x.key.equals("death:void") ? "voidDeath"
					: x.key.equals("buy:stoneSword") || x.key.equals("buy:ironSword") ? "earlySword" : null;
			Integer eff = feature == null ? null : JarvisKnowledge.effect(feature);
			if (eff == null || Math.abs(eff) < 15) continue;
			String why = tr(" Bei dir: " + Math.abs(eff) + " % " + (eff > 0 ? "mehr" : "weniger") + " Siege, wenn das passiert.",
					" For you: " + Math.abs(eff) + "% " + (eff > 0 ? "more" : "fewer") + " wins when this happens.");
			o.set(i, new Option(x.key, x.score + 1, x.text + why));
		}
		// drop facts we already had the same conversation about
		long now = System.currentTimeMillis();
		// Example: a key spoken 100 s ago is removed, while one spoken 160 s ago is kept.
		o.removeIf(x -> SAID.containsKey(x.key) && now - SAID.get(x.key) < SAME_KEY_MS);
		// Descending by score; List.sort is stable, so equal scores keep insertion order.
		o.sort((a, b) -> b.score - a.score);
		return o;
	}

	/** Price from CoachWissen's shop table, or the fallback if it has no number. */
	private static int cost(String item, boolean big, int fallback) {
		// Takes the first run of digits in the price text, so "12 gold" gives 12. With no digits
		// the fallback is used.
		Matcher matcher = Pattern.compile("(\\d+)").matcher(CoachWissen.price(item, big, ""));
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : fallback;
	}

	/** A death's context — including what was about to kill you. */
	static final class Death {
		/**
		 * killer is null for a void or fall death. killerArmor and killerFkdr stay -1 when
		 * unknown, so the comparisons in deathOptions skip them.
		 */
		String killer; int killerArmor = -1; String killerHeld; double killerFkdr = -1; int enemiesNear;
	}

	/**
	 * Adds death-specific facts. A death without a killer yields only the void fact and returns
	 * early.
	 */
	private static void deathOptions(List<Option> o, Sit now, Death d) {
		String k = d.killer;
		if (k == null) {
			o.add(new Option("death:void", 9, now.blocks < 16
					? tr("Runtergefallen mit nur " + now.blocks + " Blöcken – nimm mehr Wolle mit und bau an Kanten seitlich ab.",
					"You fell with only " + now.blocks + " blocks – carry more wool and secure the edges.")
					: tr("In die Leere gefallen – bridge langsamer und setz Blöcke seitlich als Geländer.",
					"You fell into the void – bridge slower and place side blocks as a railing.")));
			return;
		}
		// && binds before ||, so any one armour tier paired with enough of its currency qualifies.
		// Example: tier 1 with 30 iron meets the iron threshold of 24. The thresholds are fixed,
		// not shop prices.
		boolean unspent = now.armor < 3 && now.gold >= 12 || now.armor < 2 && now.iron >= 24
				|| now.armor < 4 && now.em >= 6;
		if (unspent) {
			o.add(new Option("death:unspent", 10, tr("Du hattest noch " + resText(now) + " dabei – erst Rüstung kaufen, dann raus.",
					"You still carried " + resText(now) + " – buy armour first, then go out.")));
		}
		// The KB and fireball cases share one fact; the blocks advice is added only below 16
		// blocks.
		if ("KB stick".equals(d.killerHeld) || "fireball".equals(d.killerHeld)) {
			o.add(new Option("death:kb", 9, tr(k + " hatte " + ("fireball".equals(d.killerHeld) ? "Feuerbälle" : "einen Knockback-Stick")
					+ " – kämpf weg vom Rand" + (now.blocks < 16 ? " und nimm mehr als " + now.blocks + " Blöcke mit." : "."),
					k + " had " + ("fireball".equals(d.killerHeld) ? "fireballs" : "a knockback stick")
					+ " – fight away from edges" + (now.blocks < 16 ? " and carry more than " + now.blocks + " blocks." : "."))));
		}
		// The count comes from onMyDeath: snapshot enemies within 12 blocks.
		if (d.enemiesNear >= 2) {
			o.add(new Option("death:outnumbered", 8, tr("Du warst gegen " + d.enemiesNear + " Gegner gleichzeitig – solche Kämpfe meiden, zurückziehen und auf Hilfe warten.",
					"You fought " + d.enemiesNear + " enemies at once – avoid that, back off and wait for help.")));
		}
		// An unknown killerArmor of -1 never exceeds a tier of 0 or more, so the fact is skipped.
		if (d.killerArmor > now.armor) {
			o.add(new Option("death:gear", 8, tr(k + " hatte " + armorDe(d.killerArmor) + ", du " + armorDe(now.armor) + " – rüste auf, bevor du ihn wieder angreifst.",
					k + " had " + ARMOR[d.killerArmor] + ", you " + ARMOR[now.armor] + " – upgrade before fighting him again.")));
		}
		if (d.killerFkdr >= 5) {
			o.add(new Option("death:strong", 7, tr(String.format(Locale.ROOT, "%s hat FKDR %.1f – nicht allein angreifen, nur mit Mitspieler oder Goldapfel.", k, d.killerFkdr),
					String.format(Locale.ROOT, "%s has FKDR %.1f – don't duel him alone, bring a teammate or a golden apple.", k, d.killerFkdr))));
		}
		// now is the pre-death snapshot when one exists, so this is the health shortly before
		// dying.
		if (now.health > 0 && now.health <= 8) {
			o.add(new Option("death:lowhp", 6, tr("Du warst schon auf " + now.health + " Leben – bei unter vier Herzen früher zurückziehen.",
					"You were already on " + now.health + " health – retreat earlier below four hearts.")));
		}
	}

	/**
	 * Joins the non-zero resources, emeralds first. Example: 0 emeralds, 14 gold and 30 iron gives
	 * "14 gold and 30 iron".
	 */
	private static String resText(Sit s) {
		List<String> p = new ArrayList<>();
		if (s.em > 0) p.add(s.em + tr(" Smaragde", " emeralds"));
		if (s.gold > 0) p.add(s.gold + tr(" Gold", " gold"));
		if (s.iron > 0) p.add(s.iron + tr(" Eisen", " iron"));
		return String.join(tr(" und ", " and "), p);
	}

	/* ------------------------------------------------------------------ */
	/* events, hooks                                                       */
	/* ------------------------------------------------------------------ */

	/** Record a match event (from listener hooks) for the prompt's "what just happened". */
	static void event(String text) {
		// Keeps the 14 newest entries with the time as a decimal string, which buildPrompt parses
		// back. Every access to EVENTS synchronizes on it.
		synchronized (EVENTS) {
			EVENTS.addLast(new String[]{String.valueOf(System.currentTimeMillis()), text});
			while (EVENTS.size() > 14) EVENTS.removeFirst();
		}
	}

	/**
	 * Matches fixed chat prefixes and phrases. Each match records an event, and most also call
	 * trigger; losing your own bed uses priority 3, which skips the timing gates. Base traps and
	 * final kills only record events.
	 */
	static void onChat(String m, String me) {
		if (m.startsWith("BED DESTRUCTION >")) {
			boolean ours = m.contains("Your Bed");
			event(ours ? "OUR bed was destroyed" : m.replace("BED DESTRUCTION > ", "Bed destroyed: "));
			trigger(ours ? "Our bed was just destroyed." : "An enemy bed was just destroyed.", ours ? 3 : 1, null);
		} else if (m.startsWith("TEAM ELIMINATED >")) {
			event(m.replace("TEAM ELIMINATED > ", "Eliminated: "));
			trigger("A team was just eliminated.", 1, null);
		} else if (m.contains("Trap was set off")) {
			event("Our base trap was triggered – enemy in our base");
		} else if (m.contains("Generators have been upgraded to Tier")) {
			event(m);
			trigger("Generators were just upgraded.", 1, null);
		} else if (m.contains("All beds have been destroyed")) {
			event("All beds destroyed – every death is final");
			trigger("All beds are gone now.", 2, null);
		} else if (m.contains("FINAL KILL!") && m.contains(me)) {
			event("Final kill: " + m.replace(" FINAL KILL!", ""));
		}
	}

	/** Our own death: capture context NOW (enemies still near) and advise for the next life. */
	static void onMyDeath(String killer, boolean fin) {
		// Runs at death time so the snapshot from 1.2 s earlier still shows who stood nearby.
		Minecraft mc = Minecraft.func_71410_x();
		Death d = new Death();
		d.killer = killer;
		Sit before = snapshotBefore(System.currentTimeMillis() - 1200); // what was about to kill you
		// The killer's armour and held item come from the live entity when it is loaded, and the
		// FKDR comes from tab-list stats.
		if (killer != null) {
			EntityPlayer k = mc.field_71441_e == null ? null : mc.field_71441_e.func_72924_a(killer);
			if (k != null) {
				d.killerArmor = armorTier(k);
				d.killerHeld = heldName(k.func_70694_bm());
			}
			PlayerStats st = stats(killer);
			if (st != null && st.isOk()) d.killerFkdr = st.fkdr();
		}
		if (before != null) {
			for (Enemy e : before.enemies) {
				if (e.dist <= 12) d.enemiesNear++;
				// Snapshot data fills in the killer's gear only when the live lookup found
				// nothing.
				if (killer != null && e.name.equalsIgnoreCase(killer) && d.killerArmor < 0) {
					d.killerArmor = e.armor;
					d.killerHeld = e.held;
				}
			}
		}
		// JarvisKnowledge.onMyDeath runs for every death, final or not; a final death then gets no
		// tip.
		JarvisKnowledge.onMyDeath();
		event("The player DIED" + (fin ? " (final)" : "") + (killer == null ? " (void/fall)" : ", killed by " + killer));
		if (!fin) trigger("The player just died. Pick the most likely reason for the death and what "
				+ "to do in the next life (respawn in 5 s).", 3, d);
	}

	/** Main tick: situation snapshots for death context + resource/calm prompts. */
	static void tick(Minecraft mc) {
		// A new world object resets all round state before the active check, so disabling advice
		// mid-round cannot carry data over. Bumping generation makes any running model thread drop
		// its answer.
		if (mc.field_71441_e != world) {
			world = mc.field_71441_e;
			synchronized (EVENTS) { EVENTS.clear(); }
			synchronized (SNAPS) { SNAPS.clear(); }
			SAID.clear();
			roundStart = 0;
			lastResScore = 0;
			generation++;
		}
		// Nothing below runs unless advice is on, a game is running and the player exists.
		if (!active() || !Bedwars.inGame(mc) || mc.field_71439_g == null) return;
		long now = System.currentTimeMillis();
		// First active tick of a round: starts the round clock and calm timer, and preloads the
		// model.
		if (roundStart == 0) {
			roundStart = now;
			lastCalmAt = now; // calm timer starts counting at game start
			if (Jarvis.AI.on()) warmUp();
		}
		// A fight is recorded when the player's field_70737_aN is positive or any enemy is within
		// 14 blocks.
		if (mc.field_71439_g.field_70737_aN > 0 || nearestEnemy(mc) < 14) lastFight = now;

		// one snapshot a second feeds the death-time context (~4 s history)
		if (mc.field_71439_g.field_70173_aa % 20 == 0 && mc.field_71439_g.func_110143_aJ() > 0) {
			// Snapshots are taken only while health is above zero, so the newest entries before a
			// death are not a dead state.
			Sit s = situation(mc);
			synchronized (SNAPS) {
				SNAPS.addLast(s);
				while (SNAPS.size() > 4) SNAPS.removeFirst();
			}
		}

		if (mc.field_71439_g.field_70173_aa % 40 != 0) return; // everything below: once per two seconds
		// resources piling up
		int score = count(mc, Items.field_151042_j) + count(mc, Items.field_151043_k) * 3
				+ count(mc, Items.field_151045_i) * 8 + count(mc, Items.field_151166_bC) * 12;
		// Weights are 1 per iron, 3 per gold, 8 per diamond and 12 per emerald. Example: 20 iron,
		// 4 gold and 1 diamond scores 40 and triggers if the baseline is 10 or less. The next
		// trigger then needs 70, and a drop below 20 resets the baseline downward.
		if (score >= 40 && score >= lastResScore + 30) {
			lastResScore = score;
			trigger("The player is carrying a lot of resources.", 1, null);
		} else if (score < lastResScore - 20) {
			lastResScore = score;
		}
		// calm moment periodic strategy tip
		if (now - lastCalmAt > (JarvisUltra.on() ? 45_000L : CALM[Jarvis.TIP_FREQ.index()]) && now - lastFight > 8000) {
			// lastCalmAt resets even if trigger then stays silent, so calm prompts keep their
			// rhythm. The interval is 45 s in JarvisUltra mode, otherwise it comes from CALM.
			lastCalmAt = now;
			trigger("Calm moment – the single most valuable next move.", 0, null);
		}
	}

	/**
	 * Decide whether a moment of priority {@code prio} (0=calm .. 3=must, e.g. your own death)
	 * warrants a spoken tip right now; build the prompt, ask the model, say. Never interrupts an
	 * active call.
	 */
	static void trigger(String reason, int prio, Death death) {
		// Priority runs from 0 (calm) to 3 (must speak). Returns without effect while a model call
		// is busy.
		Minecraft mc = Minecraft.func_71410_x();
		if (!active() || busy || mc.field_71439_g == null || !Bedwars.inGame(mc)) return;
		long now = System.currentTimeMillis();
		// priority 3 skips the timing gates; everything else needs quiet
		if (prio < 3) {
			// Example: at frequency index 1 with the last tip 40 s ago, 40 s is under 50 s, so
			// nothing happens. A question asked under 15 s ago also blocks.
			if (now - lastTipAt < (JarvisUltra.on() ? 22_000L : GAP[Jarvis.TIP_FREQ.index()]) || now - lastAskAt < 15_000) return;
			if (now - lastFight < 6000) return; // never coach a fight that is still running
		}
		// A death reads the snapshot 1.2 s back, and falls back to a fresh read when the ring is
		// empty.
		Sit s = death != null ? snapshotBefore(now - 1200) : situation(mc);
		if (s == null) s = situation(mc);
		List<Option> opts = options(s, death);
		// Minimum score is 5 for calm, 4 for priority 1 and 1 for priorities 2 and 3. Example: a
		// calm moment with only the pearl tip (score 3) ends with "nothing important".
		int min = prio == 0 ? 5 : prio == 1 ? 4 : 1;
		opts.removeIf(x -> x.score < min);
		if (opts.isEmpty()) {
			status = "\u00a77" + tr("nichts Wichtiges zu sagen", "nothing important to say");
			return;
		}
		while (opts.size() > 5) opts.remove(opts.size() - 1); // at most five options
		// Set before speaking or asking, so the 15 s gate also spaces out tips given without AI.
		lastAskAt = now;

		// Without AI, the fact is spoken synchronously on the calling thread.
		if (!useAi()) { // without AI, speak the top fact directly
			say(opts.get(0), "\u00a7g" + tr("Hinweis (ohne KI)", "tip (no AI)"));
			return;
		}
		// The prompt and generation are captured on this thread, before the worker starts.
		String prompt = buildPrompt(reason, s, opts, now);
		int gen = generation;
		boolean dead = death != null;
		busy = true;
		status = "\u00a7e" + tr("denkt nach …", "thinking …");
		// Worker thread: asks the model, drops stale answers, parses the JSON pick and wording,
		// and schedules say. Any failure falls back to option 1.
		Thread t = new Thread(() -> {
			try {
				String raw = chat(prompt);
				// Elapsed time in tenths of a second, for example 3456 ms gives 34 and then 3.4.
				double took = (System.currentTimeMillis() - now) / 100 / 10.0;
				// A round change while waiting means these options belong to an old round.
				if (gen != generation) { status = "\u00a77" + tr("Runde vorbei", "round over"); return; }
				// Death advice is discarded after 12 s and other advice after 20 s; non-death
				// advice is also discarded if a fight began in the last 3 s.
				if (System.currentTimeMillis() - now > (dead ? 12_000 : 20_000)
						|| (!dead && System.currentTimeMillis() - lastFight < 3000)) {
					status = "\u00a77" + tr("verworfen: Lage hat sich geändert", "discarded: situation changed") + " \u00a78(" + took + " s)";
					return;
				}
				Option pick = null;
				String text = null;
				try {
					JsonObject o = new JsonParser().parse(raw.trim()).getAsJsonObject();
					// A missing pick means 1. Pick 0 is honoured only outside death, and
					// out-of-range picks are clamped. Example: 7 with 3 options gives the third,
					// and -2 gives the first.
					int n = o.has("pick") ? o.get("pick").getAsInt() : 1;
					if (n == 0 && !dead) {
						status = "\u00a77" + tr("KI: nichts Wichtiges", "AI: nothing important") + " \u00a78(" + took + " s)";
						return;
					}
					pick = opts.get(Math.max(1, Math.min(opts.size(), n)) - 1);
					text = o.has("say") ? o.get("say").getAsString().replace("*", "").trim() : null;
				} catch (Exception e) { /* model broke the format -> speak the top fact */ }
				// pick stays null when parsing failed before it was assigned.
				if (pick == null) pick = opts.get(0);
				// the model may only re-word the chosen fact — anything with new numbers/items is dropped
				boolean own = text != null && trustworthy(text, pick);
				// A new Option keeps the chosen key and score but carries the text actually
				// spoken, so lastTip shows that wording.
				Option fp = pick;
				String ft = own ? text : pick.text;
				String st = "\u00a7g" + tr("Hinweis nach ", "tip after ") + took + " s" + (own ? "" : " \u00a78(" + tr("geprüfter Satz", "checked wording") + ")");
				// Hands say to func_152344_a, matching its requirement to run on the game thread.
				Minecraft.func_71410_x().func_152344_a(() -> say(new Option(fp.key, fp.score, ft), st));
			} catch (Exception e) {
				Minecraft.func_71410_x().func_152344_a(() ->
						say(opts.get(0), "\u00a7e" + tr("KI nicht erreichbar – Hinweis ohne KI", "AI unreachable – tip without AI")));
				BwLog.LOG.info("Jarvis-Lage: " + e);
			} finally {
				// Cleared on every exit path, including the early returns, so later triggers are
				// not locked out.
				busy = false;
			}
		}, "BwClient-JarvisAdvisor");
		// A daemon thread, so a hanging call does not keep the JVM running.
		t.setDaemon(true);
		t.start();
	}

	/** Speak a chosen fact — runs on the game thread. */
	private static void say(Option o, String st) {
		// Stamps lastTipAt for the GAP gate and SAID for the per-key gate, then records and speaks
		// the text.
		long now = System.currentTimeMillis();
		lastTipAt = now;
		SAID.put(o.key, now);
		lastTip = o.text;
		status = st;
		JarvisKnowledge.onTip(o.key);
		Jarvis.say(o.text);
	}

	/**
	 * All-or-nothing validation of a model wording against its fact: the model shall re-word the
	 * callout, not improve it. Rejects numbers the fact lacks, words from {@link #INVENTED}, or a
	 * wording that drops the subject the fact names.
	 */
	private static boolean trustworthy(String text, Option pick) {
		// Accepts 1–200 characters. Phrases from INVENTED are matched as lowercase substrings.
		if (text.isEmpty() || text.length() > 200) return false;
		String low = text.toLowerCase(Locale.ROOT);
		for (String w : INVENTED) if (low.contains(w)) return false;
		// Every number in the wording must appear in the fact, also with a comma read as a dot.
		// Example: "6,5" matches a fact with "FKDR 6.5", while "20 blocks" against a fact with 16
		// is rejected.
		Matcher m = Pattern.compile("\\d+(?:[.,]\\d+)?").matcher(text);
		while (m.find())
			if (!pick.text.contains(m.group().replace(',', '.'))
					&& !pick.text.contains(m.group())) return false;
		// if the fact names its subject (e.g. a player), the wording must keep it
		String subject = pick.key.substring(pick.key.indexOf(':') + 1);
		// For a key like strong:<name>, the name must stay in the wording. Subjects under 3
		// characters are exempt, such as a team letter in bed:R. Keys without a colon use the
		// whole key, which the fact text does not contain, so they pass.
		return subject.length() < 3 || !pick.text.contains(subject) || text.contains(subject);
	}

	/* ------------------------------------------------------------------ */
	/* model prompt / call                                                 */
	/* ------------------------------------------------------------------ */

	private static String buildPrompt(String reason, Sit s, List<Option> opts, long now) {
		// Builds the user message in sections: the reason, the situation, events from the last 90
		// s, up to three stored lessons, knowledge about visible enemies, and the numbered
		// options.
		StringBuilder sb = new StringBuilder();
		sb.append("[Moment]\n").append(reason).append("\n\n[Situation]\n").append(s.text).append("\n[Last minute]\n");
		synchronized (EVENTS) {
			int n = 0;
			for (String[] e : EVENTS) {
				long ago = (now - Long.parseLong(e[0])) / 1000;
				// Older entries stay in the ring but are left out of the prompt.
				if (ago > 90) continue; // only the last 90 s
				sb.append("- ").append(ago).append(" s ago: ").append(e[1]).append('\n');
				n++;
			}
			if (n == 0) sb.append("- nothing special\n");
		}
		// Lessons are included only when LEARN is on, and at most three are shown.
		List<String> lessons = Jarvis.LEARN.on() ? JarvisMemory.lessons() : new ArrayList<>();
		if (!lessons.isEmpty()) {
			sb.append("\n[Known weaknesses of this player]\n");
			for (int i = 0; i < Math.min(3, lessons.size()); i++) sb.append("- ").append(lessons.get(i)).append('\n');
		}
		List<String> names = new ArrayList<>();
		for (Enemy e : s.enemies) names.add(e.name);
		// Visible enemy names let JarvisKnowledge add what it holds about them.
		sb.append(JarvisKnowledge.forPrompt(names));
		sb.append("\n[Checked options – pick ONE]\n");
		// Options are numbered from 1, matching the pick-minus-one index that trigger uses.
		for (int i = 0; i < opts.size(); i++) sb.append(i + 1).append(") ").append(opts.get(i).text).append('\n');
		return sb.toString();
	}

	/**
	 * Defines the reply contract that trigger parses, a JSON object with pick and say. The
	 * language instruction and the pick-0 allowance match trigger's handling.
	 */
	private static String system() {
		boolean en = Jarvis.english();
		return "You are J.A.R.V.I.S., coaching a Hypixel Bed Wars player through an earpiece during the game. "
				+ "You get the live situation and a numbered list of checked options (all facts and prices in them are "
				+ "correct). The options are sorted by importance (1 = most important by the rules). Pick the ONE option "
				+ "that matters most right now – usually 1, unless the moment, recent events or the player's known "
				+ "weaknesses clearly make another one more useful. Then say it in natural spoken "
				+ (en ? "British English" : "German with 'du'")
				+ ", max 20 words. Keep every number and player name exactly as in the option. Do not add items, prices "
				+ "or facts that are not in the option. Only for a calm moment you may answer pick 0 if no option is "
				+ "worth interrupting the player. "
				+ (JarvisUltra.on() ? "MARK 85 combat mode is active: sound sharp, confident and tactical, like a battle computer – short, punchy. " : "")
				+ "Answer ONLY with JSON: {\"pick\": <number>, \"say\": \"<sentence>\"}";
	}

	/**
	 * Sends one non-streaming chat request with the system and user messages. temperature 0.3 and
	 * num_predict 90 keep replies short and steady. Returns message.content, the JSON that trigger
	 * parses.
	 */
	private static String chat(String prompt) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("model", JarvisMind.model());
		body.addProperty("stream", false);
		body.addProperty("format", "json");
		body.addProperty("keep_alive", "30m");
		JsonObject opts = new JsonObject();
		opts.addProperty("temperature", 0.3);
		opts.addProperty("num_predict", 90);
		body.add("options", opts);
		JsonArray msgs = new JsonArray();
		msgs.add(msg("system", system()));
		msgs.add(msg("user", prompt));
		body.add("messages", msgs);
		// The 20 s read timeout matches the 20 s discard window in trigger.
		String res = post("/api/chat", body.toString(), 20_000);
		JsonObject o = new JsonParser().parse(res).getAsJsonObject();
		// An "error" field becomes an exception, so trigger falls back to the top fact.
		if (o.has("error")) throw new IllegalStateException(o.get("error").getAsString());
		return o.getAsJsonObject("message").get("content").getAsString();
	}

	/** Loads the model at round start, before the first real call. */
	private static void warmUp() {
		// Sends a request with only the model and keep_alive, on a daemon thread. Failures are
		// ignored because only later calls matter.
		Thread t = new Thread(() -> {
			try {
				JsonObject body = new JsonObject();
				body.addProperty("model", JarvisMind.model());
				body.addProperty("keep_alive", "30m");
				post("/api/generate", body.toString(), 60_000); // empty prompt loads only
			} catch (Exception ignored) { }
		}, "BwClient-JarvisWarmUp");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Walks oldest to newest and keeps the newest snapshot at or before the target time, or the
	 * oldest when none is that old. Returns null when empty. Example: snapshots 3.5, 2.5, 1.5 and
	 * 0.5 s old with a 1.2 s target give the 1.5 s one.
	 */
	private static Sit snapshotBefore(long time) {
		synchronized (SNAPS) {
			Sit best = null;
			for (Sit s : SNAPS) { if (s.time <= time || best == null) best = s; }
			return best;
		}
	}

	/* ------------------------------------------------------------------ */
	/* helpers                                                             */
	/* ------------------------------------------------------------------ */

	private static int armorTier(EntityPlayer p) {
		// Tier comes from the armour material of the stack returned by func_82169_q(1). Without an
		// armour item there, any stack from func_82169_q(2) counts as tier 1, and otherwise 0.
		ItemStack legs = p.func_82169_q(1);
		if (legs != null && legs.func_77973_b() instanceof ItemArmor) switch (((ItemArmor) legs.func_77973_b()).func_82812_d()) {
			case DIAMOND: return 4;
			case IRON: return 3;
			case CHAIN: return 2;
			default: return 1; // leather
		}
		return p.func_82169_q(2) != null ? 1 : 0;
	}

	/**
	 * Maps four specific items to tiers 4 down to 1 and everything else to 0, matching the SWORD
	 * indices.
	 */
	private static int swordTier(Item i) {
		return i == Items.field_151048_u ? 4 : i == Items.field_151040_l ? 3 : i == Items.field_151052_q ? 2
				: i == Items.field_151041_m ? 1 : 0;
	}

	/**
	 * The returned strings are compared elsewhere: "KB stick" and "fireball" drive threat and
	 * death facts. The enchanted-stick check must come first. Unknown items fall back to their
	 * display name with colour codes removed.
	 */
	private static String heldName(ItemStack s) {
		if (s == null) return "nothing";
		Item i = s.func_77973_b();
		if (i == Items.field_151055_y && EnchantmentHelper.func_77506_a(Enchantment.field_180313_o.field_77352_x, s) > 0) return "KB stick";
		int sw = swordTier(i);
		if (sw > 0) return SWORD[sw];
		if (i == Items.field_151031_f) return "bow";
		if (i == Items.field_151059_bz) return "fireball";
		if (i == Items.field_151079_bi) return "ender pearl";
		if (i == Item.func_150898_a(Blocks.field_150335_W)) return "TNT";
		if (i instanceof ItemBlock) return "blocks";
		return s.func_82833_r().replaceAll("§.", "");
	}

	/**
	 * Returns Float.MAX_VALUE when no enemy is loaded, so the fight check in tick fails.
	 */
	private static float nearestEnemy(Minecraft mc) {
		float best = Float.MAX_VALUE;
		char mine = JarvisTactics.myTeam();
		for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
			if (p == mc.field_71439_g || p.func_82150_aj()) continue;
			char t = JarvisTactics.teamOf(p.func_70005_c_());
			if (t != '?' && t != mine) best = Math.min(best, mc.field_71439_g.func_70032_d(p));
		}
		return best;
	}

	private static int count(Minecraft mc, Item item) {
		return JarvisTactics.count(mc, item);
	}

	/**
	 * Finds the tab-list entry by name and looks up stats by the id of func_178845_a(). Returns
	 * null without a connection or without an entry.
	 */
	private static PlayerStats stats(String name) {
		Minecraft mc = Minecraft.func_71410_x();
		NetworkPlayerInfo i = mc.func_147114_u() == null ? null : mc.func_147114_u().func_175104_a(name);
		return i == null ? null : Jarvis.stats(i.func_178845_a().getId());
	}

	/**
	 * Builds one chat message object with a role and content.
	 */
	private static JsonObject msg(String role, String content) {
		JsonObject o = new JsonObject();
		o.addProperty("role", role);
		o.addProperty("content", content);
		return o;
	}

	/**
	 * A trailing slash on the configured base is removed before the path is appended, so the two
	 * join with a single slash. Connecting times out after 3 s and reading after the given
	 * timeout. Status 400 or above throws, and response lines are joined without newlines, which
	 * leaves JSON unchanged.
	 */
	private static String post(String path, String json, int timeout) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(
				AiCoach.URL_SETTING.get().trim().replaceAll("/$", "") + path).openConnection();
		c.setConnectTimeout(3000);
		c.setReadTimeout(timeout);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		if (c.getResponseCode() >= 400) throw new IllegalStateException("HTTP " + c.getResponseCode());
		StringBuilder sb = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
			String l;
			while ((l = r.readLine()) != null) sb.append(l);
		}
		return sb.toString();
	}
}
