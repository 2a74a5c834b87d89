/*
 * Keeps a persistent career record for the player in one JSON object that is loaded lazily from
 * karriere.json: total XP and level, XP per day, drill results, simulator rating, the daily task
 * plan, the daily-drill streak and earned badges. Event entry points such as onDrill, onSim,
 * onRound, onChallenge and dailyDrillDone update counters and call progress to advance today's
 * plan. They award XP through xp, which announces level-ups and prestige stars and then runs
 * badges, and most of them end with save. The plan is rebuilt by plan whenever its stored day is
 * not today. A client tick handler announces it once per session after the player has been in the
 * world for a while. All methods share the static data object, and the synchronized ones lock on
 * the class.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Spielerkarriere: XP, Level und Abzeichen für alles, was im Mod passiert
 * (Trainings-Übungen, Simulator, Hypixel-Runden) plus ein täglich neu
 * gewürfelter Trainingsplan. Die Daten liegen in karriere.json.
 */
public final class Career extends Module {

	/**
	 * Read by coach(). Spoken messages need both this setting and Jarvis.ON to be on.
	 */
	static final BoolSetting COACH = new BoolSetting("careerCoach", "Jarvis als Coach", true);
	/**
	 * Gates only the chat listing in onTick. The plan is still built and marked as announced when
	 * this is off.
	 */
	static final BoolSetting PLAN_CHAT = new BoolSetting("careerChat", "Tagesplan beim Start im Chat", true);

	/** Auswahl an Übungen für den Tagesplan. */
	static final String[][] DRILLS = {
		{ "stairbridge", "Treppen-Bridge" }, { "ladderup", "Leiter-Aufstieg" },
		{ "precision", "Präzisionsbau" }, { "bridgerepair", "Brücken-Reparatur" },
		{ "toolrun", "Werkzeug-Parcours" }, { "reactbuild", "Reaktionsbau" },
		{ "slalom", "Slalom-Sprint" }, { "descent", "Abstiegs-Parcours" },
		{ "blockinbed", "Block-in am Bett" }, { "blockinj", "Block-in mit Sprungkraft" },
		{ "blockin", "Bett einbauen" }, { "bedbreak", "Bett abbauen" }, { "tower", "Turm bauen" },
		{ "diag", "Diagonal-Bridge" }, { "mlg", "Wasser-MLG" }, { "pearlwallclutch", "Pearl-Wand-Clutch" },
		{ "pearlclutch", "Pearl Clutch" }, { "pearlfireball", "Perlen-Feuerball-Clutch" }, { "pearl", "Perlen-Zielen" },
		{ "bowcombo", "Bogen-Combo" }, { "bow", "Bogen-Training" },
		{ "parkour", "Parkour-Strecke" }, { "trap", "Fallen-Ausbruch" }, { "tnt", "TNT-Sprung" },
		{ "selfblock", "Block-in" }, { "fireballclutch", "Fireball-Knockback-Clutch" },
		{ "fireball", "Feuerball-Sprung" }, { "speedclutch", "Speed Clutch" },
		{ "hitclutch", "Hit Block Clutch" }, { "highclutch", "High Block Clutch" },
		{ "wallclutch", "Wall Block Clutch" }, { "sideclutch", "Side Clutch" },
		{ "ladderblockclutch", "Leiter-Block-Clutch" }, { "ladderclutch", "Ladder Clutch" },
		{ "kbclutch", "Knockback Clutch" }, { "kbwall", "Knockback Wall Clutch" },
		{ "bladderclutch", "Bladder Clutch" }, { "waterclutch", "Water Bucket Clutch" },
		{ "dbladder", "Double Bladder Clutch" }, { "doubleclutch", "Double Block Clutch" }, { "extension", "Long Block Extension" }, { "bladderpillar", "Bladder Pillar" }, { "headhitter", "Head Hitter" },
		{ "kurvenbridge", "Kurven-Parcours" }, { "backfireball", "Rückwärts-Feuerball" },
		{ "doublefireball", "Doppel-Feuerball" }, { "kbdisplace", "Knockback Displacement" },
		{ "zestap", "Zestapping" }, { "woolkeys", "Wolle-Hotkeys" },
		{ "explosivinvis", "Explosiv-Invis" }, { "blockpvp", "Block-PvP" },
		{ "laufg", "Bridging-Lauf gerade" }, { "laufh", "Bridging-Lauf halb-diagonal" },
		{ "laufd", "Bridging-Lauf diagonal" }, { "jumparound", "Jump Around" },
		{ "wallrun", "Broken Wall Run" }, { "bridgestart", "Bridge Start" }, { "safetower", "Safe Tower" },
		{ "fighttech", "Kampfmodi · Technik" },
		{ "kampfmodus", "Kampfmodus" }, { "back", "Rückwärts-Bridge" },
		{ "straight", "Gerade Bridge" }, { "clutch", "Clutch-Training" } };

	/** Abzeichen: id, Name, Beschreibung, Farbe. */
	static final class Badge {
		/**
		 * The id is the key under which the award time is stored in the badges object, so changing
		 * an id makes an earned badge count as not earned.
		 */
		final String id, name, desc;
		final int color;

		Badge(final String id, final String name, final String desc, final int color) {
			this.id = id;
			this.name = name;
			this.desc = desc;
			this.color = color;
		}
	}

	/**
	 * Order matters: badges() pairs entry i with got[i], so adding, removing or moving a badge
	 * requires the same change at the same position in that boolean array. There are 49 entries
	 * and 49 conditions.
	 */
	static final List<Badge> BADGES = Arrays.asList(
		new Badge("lvl5", "Aufsteiger", "Level 5 erreicht", 0xFF60A5FA),
		new Badge("lvl10", "Stammspieler", "Level 10 erreicht", 0xFF3B82F6),
		new Badge("lvl20", "Veteran", "Level 20 erreicht", 0xFF8B5CF6),
		new Badge("plan1", "Fleißig", "Ersten Tagesplan komplett erledigt", 0xFF22C55E),
		new Badge("streak3", "Dranbleiber", "3 Tage hintereinander den Plan geschafft", 0xFFF59E0B),
		new Badge("streak7", "Eiserner Wille", "7 Tage hintereinander den Plan geschafft", 0xFFEF4444),
		new Badge("sim1", "Simulant", "Erste Simulator-Runde gespielt", 0xFF94A3B8),
		new Badge("simwin1", "Erster Sieg", "Simulator auf Leicht gewonnen", 0xFF4ADE80),
		new Badge("simwin2", "Ernst gemacht", "Simulator auf Mittel gewonnen", 0xFFFACC15),
		new Badge("simwin3", "Bot-Bezwinger", "Simulator auf Schwer gewonnen", 0xFFF97316),
		new Badge("simclean", "Unberührbar", "Simulator gewonnen, ohne zu sterben", 0xFF06B6D4),
		new Badge("simfast", "Speedrunner", "Simulator in unter 10 Minuten gewonnen", 0xFFEC4899),
		new Badge("drillall", "Allrounder", "Jede Trainings-Übung mindestens einmal geschafft",
			0xFF14B8A6),
		new Badge("drill50", "Trainingsmaschine", "50 Übungs-Versuche geschafft", 0xFF0EA5E9),
		new Badge("best10", "Rekordjäger", "10 neue Bestwerte aufgestellt", 0xFFE11D48),
		new Badge("hyp25", "Hypixel-Grinder", "25 Hypixel-Runden gespielt", 0xFFA855F7),
		new Badge("hypwin10", "Gewinner-Typ", "10 Hypixel-Runden gewonnen", 0xFFEAB308),
		new Badge("final50", "Final-Sammler", "50 Final Kills auf Hypixel", 0xFFDC2626),
		new Badge("chal1", "Herausforderer", "Erste Tages-Herausforderung geschafft", 0xFFF43F5E),
		new Badge("chal7", "Unbeugsam", "7 Tages-Herausforderungen geschafft", 0xFFB91C1C),
		new Badge("rating250", "Ebenbürtig", "Simulator-Wertung 250 erreicht", 0xFF7C3AED),
		new Badge("team1", "Teamplayer", "Erste Wochen-Challenge mit Freunden geschafft",
			0xFF10B981),
		new Badge("team4", "Eingeschworen", "4 Wochen-Challenges mit Freunden geschafft", 0xFF059669),
		new Badge("rankgold", "Goldrichtig", "Ranked: Gold erreicht", 0xFFFACC15),
		new Badge("rankdia", "Diamantklar", "Ranked: Diamant erreicht", 0xFF60A5FA),
		new Badge("rankasc", "Ascendant", "Ranked: den höchsten Rang erreicht", 0xFFF472B6),
		new Badge("streak5", "Heißgelaufen", "Ranked: 5 Siege in Folge", 0xFFF97316),
		new Badge("streak10", "Unaufhaltsam", "Ranked: 10 Siege in Folge", 0xFFDC2626),
		new Badge("week1", "Fokussiert", "Ein Wochenziel des KI-Coachs geschafft", 0xFF22B8E6),
		new Badge("week4", "Zielstrebig", "4 Wochenziele des KI-Coachs geschafft", 0xFF2F6FE0),
		new Badge("week10", "Unbeirrbar", "10 Wochenziele des KI-Coachs geschafft", 0xFF1E3A8A),
		new Badge("daily3", "Frühaufsteher", "3 Tage hintereinander die Tagesübung gespielt",
			0xFF38BDF8),
		new Badge("daily7", "Tag für Tag", "7 Tage hintereinander die Tagesübung gespielt",
			0xFF0EA5E9),
		new Badge("daily30", "Unermüdlich", "30 Tage hintereinander die Tagesübung gespielt",
			0xFF6366F1),
		new Badge("dailywin", "Tagessieger", "Eine Tagesübung als Bester aller Spieler beendet",
			0xFFFBBF24),
		new Badge("angeber", "Angeber", "Teile deine erste Stat-Karte", 0xFFEC4899),
		new Badge("ak_bett", "Bett sichern", "Akademie-Lektion „Bett sichern“ abgeschlossen", 0xFF4ADE80),
		new Badge("ak_bruecke", "Brückenbauer", "Akademie-Lektion „Brücken bauen“ abgeschlossen", 0xFF4ADE80),
		new Badge("ak_shop", "Einkäufer", "Akademie-Lektion „Ressourcen und Shop“ abgeschlossen", 0xFF4ADE80),
		new Badge("ak_upgrade", "Teamplayer", "Akademie-Lektion „Team-Upgrades“ abgeschlossen", 0xFF4ADE80),
		new Badge("ak_rush", "Taktiker", "Akademie-Lektion „Rush oder Verteidigen?“ abgeschlossen", 0xFF4ADE80),
		new Badge("ak_kampf", "Kämpfer", "Akademie-Lektion „Kämpfen mit Abstand“ abgeschlossen", 0xFF4ADE80),
		new Badge("ak_void", "Lebensretter", "Akademie-Lektion „Void-Rettung“ abgeschlossen", 0xFF4ADE80),
		new Badge("ak_endgame", "Vollender", "Akademie-Lektion „Endgame“ abgeschlossen", 0xFF4ADE80),
		new Badge("ak_absolvent", "Absolvent", "Alle acht Akademie-Lektionen abgeschlossen", 0xFFFACC15),
		new Badge("communityziel", "Gemeinschaft", "Bei einem erreichten Wochenziel der ganzen Community mitgeholfen", 0xFF22D3EE),
		new Badge("mentor", "Mentor", "Als Mentor einen Neuling bis zum gemeinsamen Ziel begleitet", 0xFFF2C14E),
		new Badge("schuetzling", "Schützling", "Mit deinem Mentor das gemeinsame Ziel geschafft", 0xFFB8C4D2),
		new Badge("ideengeber", "Ideengeber", "Eine Idee von dir wurde umgesetzt", 0xFFF2C14E));

	/**
	 * The whole career record, null until the first data() call. Other methods mutate this object
	 * in place, and nothing reaches disk until save() runs.
	 */
	private static JsonObject data;
	/** Set when the file exists but cannot be read; save() then leaves the file as it is. */
	private static boolean unreadable;
	/**
	 * Per-process flag so that onTick does its work only once after the first world entry. The
	 * plan's own announced property limits the chat listing to once per day, even across restarts.
	 */
	private static boolean announced;
	/**
	 * Raw level at which the displayed level stops rising and prestige stars begin.
	 */
	public static final int PRESTIGE_LEVEL = 250;
	/**
	 * Number of levels per prestige star above PRESTIGE_LEVEL.
	 */
	private static final int PRESTIGE_STEP = 250;
	/**
	 * Highest number of prestige stars that can be shown.
	 */
	public static final int PRESTIGE_MAX = 10;

	public Career() {
		super("career", "Karriere", "XP, Level, Abzeichen und ein täglicher Trainingsplan",
			Category.TRAINING);
	}

	@Override
	public String icon() {
		return "stats";
	}

	@Override
	public boolean isToggleable() {
		return false; // Sammelt nur Daten, im Spiel sichtbar ist eigentlich nichts
	}

	/**
	 * The new-plan button hides itself once today's plan carries the rerolled flag. obj("plan")
	 * creates an empty plan object if none exists yet. Registering with SafeEvents is what lets
	 * onTick receive client ticks.
	 */
	@Override
	public void init() {
		add(new InfoSetting("careerInfo", "Stand", Career::infoLines).boxed());
		add(new ButtonSetting("careerOpen", "Karriere öffnen",
			() -> Minecraft.func_71410_x().func_147108_a(new CareerScreen(null)))
				.desc("Level, Tagesplan, Abzeichen und Diagramme"));
		add(COACH.desc("Jarvis sagt den Tagesplan an und meldet erledigte Aufgaben"));
		add(PLAN_CHAT.desc("Beim Betreten einer Welt einmal am Tag"));
		// plan(true) counts as a reroll only when the stored plan is already today's. Otherwise it
		// simply builds today's first plan without setting the rerolled flag.
		add(new ButtonSetting("careerNewPlan", "Neuen Tagesplan würfeln", () -> {
			plan(true);
			Minecraft.func_71410_x().func_147108_a(new CareerScreen(null));
		}).desc("Einmal am Tag möglich, wenn dir der Plan nicht passt")
			.visibleIf(() -> !obj("plan").has("rerolled")));
		SafeEvents.register(this);
	}

	// Datenbank

	private static java.io.File file() {
		// The file location comes from ClientConfig.dataFile. data() and save() both resolve it on
		// every call.
		return ClientConfig.dataFile("karriere.json");
	}

	static synchronized JsonObject data() {
		// Loaded lazily on first use. A missing or unreadable file leaves an empty object and logs
		// a warning. An unreadable file is never written over.
		if(data == null) {
			// The empty object is assigned before the try, so a parse failure or a non-object root
			// (getAsJsonObject throws) still leaves data as an empty object.
			data = new JsonObject();
			try {
				// A missing file is not an error: unreadable stays false, and the first save()
				// creates the file.
				if(file().isFile())
					data = new JsonParser().parse(JsonFiles.read(file())).getAsJsonObject();
			}catch(final Exception e) {
				BwLog.LOG.warn("Karriere nicht lesbar: " + e);
				unreadable = true;
			}
		}
		return data;
	}

	private static synchronized void save() {
		// data() is called first so that the unreadable flag is settled before it is checked, even
		// if nothing has been loaded yet.
		final JsonObject d = data();
		if(unreadable) return;
		try {
			// Write failures are only logged. The in-memory data stays as it is, and the next
			// save() tries again with the full object.
			JsonFiles.writeAtomic(file(), d.toString());
		}catch(final Exception e) {
			BwLog.LOG.warn("Karriere nicht gespeichert", e);
		}
	}

	// Konsole

	public static void practice(final String key) {
		CoachWeek.practice(key);
	}

	public static void debugWeek() {
		CoachWeek.debugSeed();
	}

	public static void debugWeekChoose() {
		CoachWeek.debugChoose();
	}

	public static void debugWeekSkip() {
		CoachWeek.debugSkip();
	}

	/**
	 * With a choice, the skip words in either spelling or English skip the week. Any other text is
	 * looked up as a focus in lower case, and unknown text changes nothing. In every case the
	 * coach lines are printed afterwards.
	 */
	public static void focusInfo(final String choice) {
		if(choice != null) {
			if(choice.equalsIgnoreCase("ueberspringen") || choice.equalsIgnoreCase("überspringen") || choice.equalsIgnoreCase("skip"))
				CoachWeek.skip();
			else {
				final CoachWeek.Focus f = CoachWeek.Focus.of(choice.toLowerCase(Locale.ROOT));
				if(f != null) CoachWeek.choose(f);
			}
		}
		final JsonObject w = CoachWeek.week();
		for(final String l : CoachWeek.lines())
			RoundReport.send("fokus", "§8» §d[Coach] §r", SignalText.component(l));
		// A chosen focus shows its practice hint. Otherwise proposals are shown, but only when the
		// week has proposals and was not skipped.
		if(w.has("focus")) CoachWeek.sendPractice(CoachWeek.Focus.of(w.get("focus").getAsString()));
		else if(w.has("proposals") && !w.has("skipped")) CoachWeek.sendProposals(w);
	}
	/**
	 * Same as focusInfo(null): prints the week's state without changing it.
	 */
	public static void focusInfo() { focusInfo(null); }

	// Zugriff für andere Klassen im Paket

	static void persist() {
		save();
	}

	/**
	 * A missing key, or one holding a non-object value, is replaced by an empty object. The
	 * returned object is live inside data, so callers write into it directly and changes persist
	 * on the next save().
	 */
	static JsonObject obj(final String key) {
		final JsonObject d = data();
		if(!d.has(key) || !d.get(key).isJsonObject()) d.add(key, new JsonObject());
		return d.getAsJsonObject(key);
	}

	/**
	 * A missing key counts as 0. A stored value that is not numeric makes getAsInt throw.
	 */
	static int num(final String key) {
		final JsonObject d = data();
		return d.has(key) ? d.get(key).getAsInt() : 0;
	}

	/**
	 * A read-modify-write with no lock of its own. It is only atomic when the caller holds the
	 * class lock.
	 */
	private static void inc(final String key, final int by) {
		data().addProperty(key, num(key) + by);
	}

	/**
	 * The local calendar day as yyyy-MM-dd. It serves as the key for the days, challenges and plan
	 * records, so a new day starts at local midnight.
	 */
	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
	}

	// Level

	/** XP, die von diesem Level zum nächsten nötig sind. */
	static int need(final int level) {
		// Grows by 75 per level: level 1 needs 150, level 2 needs 225, level 10 needs 825.
		return 150 + 75 * (level - 1);
	}

	/**
	 * Aktuelles Level, XP im Level, XP bis zum Aufstieg.
	 *
	 * @return {level, xpImLevel, need}
	 */
	static int[] level() {
		// Walks up from level 1, subtracting each level's requirement. For example, 400 XP minus
		// 150 leaves 250, minus 225 leaves 25, and 25 is below need(3)=300, so the result is {3,
		// 25, 300}. Cost is linear in the level.
		int xp = num("xp");
		int lvl = 1;
		while(xp >= need(lvl)) {
			xp -= need(lvl);
			lvl++;
		}
		return new int[] { lvl, xp, need(lvl) };
	}

	static String title(final int lvl) {
		// Uses the raw level, so every level from 30 upward, including prestige levels, shows the
		// top title.
		return lvl >= 30 ? "Legende"
			: lvl >= 20 ? "Clutch-König"
			: lvl >= 15 ? "Bett-Brecher"
			: lvl >= 10 ? "Rusher"
			: lvl >= 5 ? "Bridger"
			: "Neuling";
	}

	/**
	 * Indexed by star minus one, for stars 1 to 10.
	 */
	private static final String[] PRESTIGE_NAME = {
			"Bronze", "Silber", "Gold", "Platin", "Saphir",
			"Smaragd", "Rubin", "Amethyst", "Obsidian", "Regenbogen" };
	/**
	 * ARGB colours indexed by star minus one. Star 10 is coloured by the hue cycle in
	 * prestigeColor instead.
	 */
	private static final int[] PRESTIGE_COLOR = {
			0xFFCD7F32, 0xFFC0C0C0, 0xFFFFD700, 0xFFE5E4E2, 0xFF2B6CB0,
			0xFF2F9E6E, 0xFFD6336C, 0xFF9966CC, 0xFF3B3B45, 0xFFFFFFFF };
	/** Chat-Farben je Stern; Stern 10 wird bunt geschrieben. */
	private static final String[] PRESTIGE_CODE = {
			"§6", "§7", "§e", "§f", "§9", "§a", "§c", "§d", "§8", null };

	/** Angezeigtes Level, gedeckelt bei 250. */
	public static int displayLevel(final int rawLevel) {
		// Caps the displayed level at 250, the same value as PRESTIGE_LEVEL.
		return Math.min(rawLevel, 250);
	}

	public static int displayLevel() {
		return displayLevel(level()[0]);
	}

	/** Prestige-Sterne: einer je 250 Level über Level 250, höchstens 10. */
	public static int prestigeStars(final int rawLevel) {
		// Integer division means that raw levels 251 to 499 still give 0 stars, 500 gives 1, 750
		// gives 2, and 3000 would give 11, which is capped at 10.
		return rawLevel <= 250 ? 0 : Math.min(10, (rawLevel - 250) / 250);
	}

	public static int prestigeStars() {
		return prestigeStars(level()[0]);
	}

	/** Name des Sterns oder leer. */
	public static String prestigeName(final int star) {
		// Values outside 1 to 10, including 0 for no prestige, return an empty string.
		return star >= 1 && star <= 10 ? PRESTIGE_NAME[star - 1] : "";
	}

	/**
	 * Farbe des Sterns; Stern 10 läuft alle 4 Sekunden einmal durch den Farbkreis.
	 */
	public static int prestigeColor(final int star, final long nowMs) {
		if(star < 1 || star > 10) return 0xFFFFFFFF;
		if(star < 10) return PRESTIGE_COLOR[star - 1];
		// Maps the time within a 4000 ms cycle onto a hue from 0 to 1. For example, nowMs ending
		// at 1000 gives hue 0.25.
		final float h = (nowMs % 4000L) / 4000f;
		return 0xFF000000 | hsvToRgb(h);
	}

	/**
	 * Hue-only HSV conversion with saturation and value fixed at 1. The hue is split into six
	 * sectors, f is the position inside the sector, and q and t ramp down and up. For example,
	 * h=0.25 gives sector 1 with f=0.5, so r=0.5, g=1, b=0, which is 0x7FFF00.
	 */
	private static int hsvToRgb(final float h) {
		final float i = (float)Math.floor(h * 6f);
		final float f = h * 6f - i, p = 0f, q = 1f - f, t = f;
		final float r, g, b;
		// h is below 1, so the sector is 0 to 5, and the default branch handles sector 5.
		switch((int)i % 6) {
			case 0: r = 1f; g = t; b = p; break;
			case 1: r = q; g = 1f; b = p; break;
			case 2: r = p; g = 1f; b = t; break;
			case 3: r = p; g = q; b = 1f; break;
			case 4: r = t; g = p; b = 1f; break;
			default: r = 1f; g = p; b = q;
		}
		// Each channel is truncated to 0 to 255 and packed as RGB. The caller adds the alpha byte.
		return ((int)(r * 255) << 16) | ((int)(g * 255) << 8) | (int)(b * 255);
	}

	/** "✦n" in der Chat-Farbe des Sterns, bei Stern 10 bunt, sonst leer. */
	public static String prestigeTag(final int star) {
		if(star < 1 || star > 10) return "";
		// Star 10 becomes "✦10" with each of its three characters in a different colour. The other
		// stars use one fixed chat colour code.
		return star == 10 ? rainbow("✦" + star) : PRESTIGE_CODE[star - 1] + "✦" + star;
	}

	/**
	 * Seven colour codes used in turn, one per character.
	 */
	private static final String[] PRESTIGE_RAINBOW = { "§c", "§6", "§e", "§a", "§b", "§d", "§5" };

	/**
	 * Prefixes every char of the string with the next colour code, wrapping after seven. It works
	 * per UTF-16 char, which is fine for ✦ because it is a single char.
	 */
	private static String rainbow(final String s) {
		final StringBuilder sb = new StringBuilder();
		for(int i = 0; i < s.length(); i++)
			sb.append(PRESTIGE_RAINBOW[i % PRESTIGE_RAINBOW.length]).append(s.charAt(i));
		return sb.toString();
	}

	/** Ab Stern 5. */
	public static boolean prestigeAura() {
		// Recomputes the level from XP on every call, so it is true from a raw level of 1500 (five
		// stars) upward.
		return prestigeStars() >= 5;
	}

	/** Test: setzt die XP so, dass genau dieses Level erreicht ist. */
	public static void debugSetLevel(final int lvl) {
		// Sums the requirements of all levels below the target. For lvl 3 that is 150+225=375 XP,
		// and level() then returns {3, 0, 300}. This writes XP directly, so no level-up messages,
		// day totals or badge checks happen.
		int xp = 0;
		for(int l = 1; l < lvl; l++) xp += need(l);
		data().addProperty("xp", xp);
		save();
	}

	/** Test: echtes Level, angezeigtes Level, Sterne, Aura und Stern-Tag. */
	public static String debugState() {
		// Reports the raw and capped level side by side, which shows where the display cap and the
		// stars begin.
		final int raw = level()[0];
		final int star = prestigeStars(raw);
		return "level=" + raw + " anzeige=" + displayLevel(raw) + " sterne=" + star
			+ " aura=" + prestigeAura() + " tag=" + prestigeTag(star);
	}

	/**
	 * Unlike debugSetLevel, this goes through xp(), so it adds to the day total and triggers
	 * messages and badges. Nothing is saved here.
	 */
	public static void debugXp(final int amount, final String why) {
		xp(amount, why);
	}

	// XP vergeben

	static void xp(final int amount, final String why) {
		// Zero or negative amounts are ignored, so XP never decreases through this path. xp() does
		// not save; its callers do.
		if(amount <= 0) return;
		final int before = level()[0];
		inc("xp", amount);
		// Also adds the gain to today's entry in the days object, which holds XP per calendar day.
		final JsonObject days = obj("days");
		String t = today();
		days.addProperty(t, (days.has(t) ? days.get(t).getAsInt() : 0) + amount);
		final int after = level()[0];
		// When RoundReport.xp returns false, the gain is shown as a chat line instead.
		if(!RoundReport.xp(amount, localize(why)))
			chat("§b+" + amount + " XP §8· §7" + localize(why));
		final int beforeDisplay = displayLevel(before);
		final int afterDisplay = displayLevel(after);
		// Compared on display levels, so no level-up announcements occur beyond 250. Above that,
		// only the star loop below reports progress.
		if(afterDisplay > beforeDisplay) {
			RoundReport.send("xp", "§8» §d[Karriere] §r",
				SignalText.component("§6§l⬆ Level " + afterDisplay + " §e" + Lang.t(title(after))));
			ToastHud.notice("Level " + afterDisplay + " – " + title(after), 0xFFFACC15);
			coach(tr("Level " + afterDisplay + " erreicht, Sir. Neuer Rang: " + title(after) + ".", "Level " + afterDisplay + " reached, sir. New rank: " + Lang.t(title(after)) + "."));
			NewHelp.sound("random.levelup", 1F);
		}
		final int beforeStars = prestigeStars(before);
		final int afterStars = prestigeStars(after);
		// Announces every star crossed by this one gain. For example, a jump from raw level 499 to
		// 1000 announces stars 1 and 2 one after the other.
		for(int s = beforeStars + 1; s <= afterStars; s++) {
			String name = Lang.t(prestigeName(s));
			RoundReport.send("xp", "§8» §d[Karriere] §r",
				SignalText.component("§6§l✦ " + tr("Prestige! Stern ", "Prestige! Star ") + s + " §e" + name));
			ToastHud.notice(tr("Prestige-Stern ", "Prestige star ") + s + " – " + name, 0xFFF59E0B);
			coach(tr("Prestige erreicht, Sir: Stern " + s + ", " + name + ".", "Prestige reached, sir: star " + s + ", " + name + "."));
			NewHelp.sound("random.levelup", 1F);
		}
		// Runs last so that badges see the new level. xp never calls progress, so progress can
		// safely call xp without recursion.
		badges();
	}

	/** Übung geschafft: Verlauf (ein Wert je Tag, der bessere zählt), Zähler, Tagesplan, XP. */
	static synchronized void onDrill(final String key, final double value, final boolean lowerBetter, final boolean newBest) {
		inc("drills", 1);
		TrainingPlan.onDrill(key);
		final JsonObject done = obj("drillsDone");
		final String base = base(key);
		// drillsDone counts attempts per base name. makeTasks uses it to find rarely practised
		// drills, and badges() uses it for the all-round badge.
		done.addProperty(base, (done.has(base) ? done.get(base).getAsInt() : 0) + 1);
		final JsonObject res = obj("results");
		final JsonArray a = res.has(key) ? res.getAsJsonArray(key) : new JsonArray();
		final String t = today();
		final JsonArray last = a.size() > 0 ? a.get(a.size() - 1).getAsJsonArray() : null;
		// Each history entry is a [day, value] array. If the newest entry is from today, it is
		// replaced instead of a new one being appended, so there is at most one value per day.
		final boolean sameDay = last != null && last.get(0).getAsString().equals(t);
		final double keep = sameDay ? last.get(1).getAsDouble() : value;
		// On the same day the better value is kept. With lowerBetter, a stored 7.0 followed by 6.5
		// gives 6.5, while a following 7.2 keeps 7.0. A new day simply takes the new value.
		final double v = !sameDay ? value : lowerBetter ? Math.min(keep, value) : Math.max(keep, value);
		// höchstens 60 Tage im Verlauf behalten
		final JsonArray out = new JsonArray();
		// When today's entry is being replaced, it is excluded from the copy. At most 59 older
		// entries are copied, and with the new entry appended the history holds at most 60.
		final int end = sameDay ? a.size() - 1 : a.size();
		for(int i = Math.max(0, end - 59); i < end; i++) out.add(a.get(i));
		final JsonArray n = new JsonArray();
		n.add(new JsonPrimitive(t));
		n.add(new JsonPrimitive(v));
		out.add(n);
		res.add(key, out);
		// Stores the direction per key so that readers of results know whether lower values are
		// better.
		obj("lower").addProperty(key, lowerBetter);
		if(newBest) inc("bests", 1);
		// Advances drill tasks by the base name. A new best also advances best tasks for the same
		// base.
		progress("drill", base, 1);
		if(newBest) progress("best", base, 1);
		// A new best gives 25 XP and an ordinary attempt gives 10.
		xp(newBest ? 25 : 10, drillName(base) + (newBest ? " – neuer Bestwert" : ""));
		save();
	}

	// Simulator

	static synchronized void onSim(final SimReport.Stats s, final int diffIndex, final boolean auto) {
		// The rating is updated before the snapshot is written, and rate() reads the old rating
		// itself.
		inc("sims", 1);
		rate(s, diffIndex, auto);
		// This snapshot of the last round is what makeTasks reads to derive weakness tasks the
		// next time a plan is built.
		final JsonObject last = new JsonObject();
		last.addProperty("void", s.voidDeaths);
		last.addProperty("armorAt", s.armorAt);
		last.addProperty("hitsDealt", s.hitsDealt);
		last.addProperty("hitsTaken", s.hitsTaken);
		last.addProperty("bedDefense", s.bedDefense);
		last.addProperty("result", s.result);
		last.addProperty("diff", diffIndex);
		data().add("lastSim", last);
		// result 1 is a win. Wins are counted per difficulty, and the clean and fast flags are set
		// only on winning rounds with no deaths or with endAt below 600.
		if(s.result == 1) {
			final JsonObject wins = obj("simWins");
			final String k = String.valueOf(diffIndex);
			wins.addProperty(k, (wins.has(k) ? wins.get(k).getAsInt() : 0) + 1);
			if(s.deaths == 0) data().addProperty("simClean", true);
			if(s.endAt < 600) data().addProperty("simFast", true);
		}
		progress("simround", "", 1);
		if(s.result == 1) {
			progress("simwin", String.valueOf(diffIndex), 1);
			// ein Sieg zählt auch für die leichteren Stufen
			for(int d = 1; d < diffIndex; d++) progress("simwin", String.valueOf(d), 1);
		}
		// Rounds that end before endAt 120 never count as void-free, even with no void deaths.
		if(s.voidDeaths <= 1 && s.endAt >= 120) progress("simnovoid", "", 1);
		// A negative armorAt means no armour was bought, so it never counts.
		if(s.armorAt >= 0 && s.armorAt <= 90) progress("simarmor", "", 1);
		if(s.finals + s.kills > 0) progress("simkills", "", s.finals + s.kills);
		// Difficulty up to 1 multiplies by 1.0, difficulty 2 by 1.5, and 3 or higher by 2.0.
		final double mult = diffIndex <= 1 ? 1.0 : diffIndex == 2 ? 1.5 : 2.0;
		// Half the round score plus a 50 bonus for a win, then multiplied. For example, score 120
		// with a win on difficulty 2 gives (60+50)*1.5 = 165 XP.
		final int gain = (int)Math.round((SimReport.score(s) / 2.0 + (s.result == 1 ? 50 : 0)) * mult);
		xp(gain, "Simulator-Runde" + (s.result == 1 ? " gewonnen" : ""));
		save();
	}

	static synchronized double rating() {
		final JsonObject d = data();
		// A player without a stored rating starts at 100, which makes autoLevel 2.
		return d.has("simRating") ? d.get("simRating").getAsDouble() : 100;
	}

	static int autoLevel() {
		final double r = rating();
		// A rating below 100 plays level 1, 100 to 199 plays level 2, and 200 or more plays level
		// 3.
		return r < 100 ? 1 : r < 200 ? 2 : 3;
	}

	static float autoSkill() {
		// A linear mapping clamped to 0..2. A rating of 50 or less gives 0, 100 gives 0.5, and 250
		// or more gives 2.
		return (float)Math.max(0, Math.min(2, (rating() - 50) / 100));
	}

	/** Simulator-Wertung (0 bis 300) nach einer entschiedenen Runde anpassen. */
	private static void rate(final SimReport.Stats s, final int diffIndex, final boolean auto) {
		// Undecided rounds (result 0) and rounds without a difficulty index leave the rating
		// unchanged.
		if(diffIndex < 1 || s.result == 0) return;
		final double before = rating();
		double r = before;
		// Automatic rounds move the rating step by step: a win gives +20, plus 10 without deaths
		// and 5 when endAt is below 600, and any other decided result gives -15.
		if(auto) r += s.result == 1 ? 20 + (s.deaths == 0 ? 10 : 0) + (s.endAt < 600 ? 5 : 0) : -15;
		else if(s.result == 1) r = Math.max(r, (diffIndex - 1) * 100 + 60);
		else r = Math.min(r, diffIndex * 100 - 20);
		r = Math.max(0, Math.min(300, r));
		data().addProperty("simRating", r);
		// Reports every automatic round, but a manual round only when the whole-number rating
		// actually changed.
		if(auto || (int)r != (int)before) {
			final int delta = (int)Math.round(r - before);
			chat("§7" + tr("Simulator-Wertung ", "Simulator rating ") + "§f" + (int)r + " §8("
				+ (delta >= 0 ? "+" : "") + delta + ") §8· §7"
				+ tr("Automatisch spielt jetzt ", "Automatic now plays ") + "§f"
				+ Lang.t(BedwarsSim.levelName(autoLevel())));
		}
	}

	static boolean challengeDoneToday() {
		// True when the challenges object has an entry keyed by today's date.
		return obj("challenges").has(today());
	}

	/** Tages-Herausforderung im Simulator; XP gibt es einmal am Tag. */
	static synchronized void onChallenge(final SimChallenge.Def d, final SimReport.Stats s) {
		// Failures are only reported for decided rounds, so an unfinished round stays silent.
		if(!SimChallenge.met(d, s)) {
			if(s.result != 0)
				chat("§h✘ " + tr("Herausforderung nicht geschafft: ", "Challenge failed: ") + "§7" + SimChallenge.text(d));
			return;
		}
		// A repeat success on the same day gets a message but no XP or count, because the
		// challenge is keyed by date.
		if(challengeDoneToday()) {
			chat("§g✔ " + tr("Herausforderung wieder geschafft (XP gibt's einmal am Tag)", "Challenge done again (XP once per day)"));
			return;
		}
		// Stores the challenge id under today's date. This is what challengeDoneToday checks.
		obj("challenges").addProperty(today(), d.id);
		inc("challengesDone", 1);
		chat("§6§l⚔ " + tr("Herausforderung geschafft! ", "Challenge complete! ") + "§f" + SimChallenge.text(d));
		ToastHud.notice("Herausforderung geschafft!", 0xFFF43F5E);
		NewHelp.sound("random.levelup", 1F);
		coach(tr("Tages-Herausforderung gemeistert, Sir. Respekt.", "Daily challenge mastered, sir. Impressive."));
		xp(150, "Tages-Herausforderung");
		save();
	}

	// Hypixel

	static synchronized void onRound(final int kills, final int finals, final int beds, final int deaths, final boolean won) {
		// kills affect only the XP, while finals, beds and wins also feed counters and plan tasks.
		inc("rounds", 1);
		inc("finals", finals);
		if(won) inc("wins", 1);
		progress("hypround", "", 1);
		if(finals > 0) progress("hypfinal", "", finals);
		if(beds > 0) progress("hypbed", "", beds);
		if(won) progress("hypwin", "", 1);
		// 5 base XP plus 2 per kill, 5 per final, 8 per bed and 30 for a win. For example, 4
		// kills, 2 finals, 1 bed and a win give 5+8+10+8+30 = 61.
		xp(5 + kills * 2 + finals * 5 + beds * 8 + (won ? 30 : 0), "Hypixel-Runde" + (won ? " gewonnen" : ""));
		save();
	}

	// Trainings-Übungen

	/** Schlüssel → Grundname (stairbridge3 → stairbridge). */
	static String base(final String key) {
		// Matches by prefix in DRILLS order, so longer ids must stay ahead of shorter ids they
		// start with. "blockinbed" and "blockinj" come before "blockin", and "pearlclutch" before
		// "pearl", so that "pearlclutch2" maps to pearlclutch.
		for(final String[] d : DRILLS)
			if(key.startsWith(d[0])) return d[0];
		// Keys matching no listed id just lose their trailing digits, for example "kampfl3"
		// becomes "kampfl".
		return key.replaceAll("\\d+$", "");
	}

	static String drillName(final String base) {
		// Names for bases outside DRILLS are checked first, and fighttech gets an English variant.
		// Anything else unknown is returned as the base itself.
		if(base.equals("fighttech")) return Lang.english() ? "Fight modes · technique" : "Kampfmodi · Technik";
		if(base.equals("shopsprint") || base.equals("shopsprintpriority")) return "Shop-Speedrun";
		if(base.equals("kampfmodusbank")) return Lang.english() ? "Resource Collect · bank safely" : "Resource Collect · sicher heimbringen";
		if(base.equals("kampf") || base.equals("kampfl") || base.equals("kampfs")) return "Kampf-Training" + (base.equals("kampfl") ? " (leicht)" : base.equals("kampfs") ? " (schwer)" : "");
		if(base.equals("verteidigung")) return "Bett-Verteidigung";
		if(base.equals("defend")) return "Bett-Verteidigung";
		if(base.equals("wechsel")) return "Schnellwechsel";
		if(base.equals("ziele")) return "Ziel-Trainer";
		for(final String[] d : DRILLS)
			if(d[0].equals(base)) return d[1];
		return base;
	}

	// Tagesplan

	static synchronized JsonObject plan(final boolean reroll) {
		// Returns the stored plan as long as it belongs to today and no reroll was asked for.
		final JsonObject p = obj("plan");
		final String t = today();
		if(!reroll && p.has("day") && p.get("day").getAsString().equals(t)) return p;
		// A reroll only counts when the stored plan is today's. Otherwise this call builds the
		// day's first plan.
		final boolean rerolled = reroll && p.has("day") && p.get("day").getAsString().equals(t);
		// Neuer Tag: Streak prüfen (gestern alles geschafft?)
		if(!rerolled && p.has("day")) {
			final String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
				.format(new Date(System.currentTimeMillis() - 86_400_000L));
			// The plan streak survives only if the previous plan was yesterday's and was
			// completed. "Yesterday" is the current time minus 24 hours, formatted as a date.
			if(!p.get("day").getAsString().equals(yesterday) || !p.has("complete"))
				data().addProperty("streak", 0);
		}
		final JsonObject np = new JsonObject();
		np.addProperty("day", t);
		if(rerolled) np.addProperty("rerolled", true);
		// A reroll carries over the completion flag, so a plan finished before rerolling cannot
		// pay the completion bonus a second time.
		if(rerolled && p.has("complete")) np.addProperty("complete", true);
		final JsonArray tasks = new JsonArray();
		// The seed depends only on the date, plus 7 for a reroll, so random choices repeat for the
		// same day. The tasks themselves can still differ, because makeTasks also reads the
		// current data.
		for(final JsonObject task : makeTasks(new java.util.Random(t.hashCode() * 31L + (rerolled ? 7 : 0))))
			tasks.add(task);
		np.add("tasks", tasks);
		data().add("plan", np);
		save();
		return np;
	}

	/**
	 * Builds one plan task. progress() matches on kind and arg, where an empty arg matches any
	 * arg, and counts up from 0 to target.
	 */
	private static JsonObject task(final String kind, final String arg, final int target,
			final int xp, final String text, final String why) {
		final JsonObject o = new JsonObject();
		o.addProperty("kind", kind);
		o.addProperty("arg", arg);
		o.addProperty("target", target);
		o.addProperty("progress", 0);
		o.addProperty("xp", xp);
		o.addProperty("text", text);
		o.addProperty("why", why);
		return o;
	}

	/** Baut 3 Aufgaben: eine nach Schwäche, eine aus dem Übungs-Pool, eine aus Hypixel, Simulator oder Tagesübung. */
	private static List<JsonObject> makeTasks(final java.util.Random r) {
		final List<JsonObject> weak = new ArrayList<>();
		final JsonObject last = data().has("lastSim") ? data().getAsJsonObject("lastSim") : null;
		if(last != null) {
			// Two or more void deaths in the last round add two candidates, a void-free round and
			// water MLG practice.
			if(last.get("void").getAsInt() >= 2) {
				weak.add(task("simnovoid", "", 1, 60, "Simulator-Runde mit höchstens 1 Void-Tod", "Zuletzt " + last.get("void").getAsInt() + "× ins Void gefallen"));
				weak.add(task("drill", "mlg", 3, 40, "Wasser-MLG: 3× gerettet", "Gegen Void-Tode"));
			}
			final long armor = last.get("armorAt").getAsLong();
			// Armour never bought (negative) or bought after 120 suggests buying armour earlier.
			if(armor < 0 || armor > 120)
				weak.add(task("simarmor", "", 1, 50, "Im Simulator vor 1:30 Rüstung kaufen",
					"Zuletzt " + (armor < 0 ? "gar keine" : "erst bei " + SimReport.time(armor)) + " Rüstung"));
			final int hd = last.get("hitsDealt").getAsInt(), ht = last.get("hitsTaken").getAsInt();
			// For example, 10 hits dealt and 16 taken qualifies, since 16 > 15 and 16 > 8. 8 taken
			// against 5 dealt does not, because of the minimum of more than 8.
			if(ht > hd * 1.5 && ht > 8)
				weak.add(task("simkills", "", 3, 60, "Im Simulator 3 Bots ausschalten", "Du wurdest öfter getroffen, als du getroffen hast"));
			final int def = last.get("bedDefense").getAsInt();
			// A bed defence value of 0 to 5 counts as weak. Negative values are skipped.
			if(def >= 0 && def < 6) weak.add(task("drill", "blockin", 3, 40, "Bett einbauen: 3× geschafft", "Dein Bett war zuletzt kaum verteidigt"));
			final int diff = last.get("diff").getAsInt();
			// After a win below the top difficulty, the next difficulty is proposed. The name
			// table is indexed by difficulty, with an empty entry at 0.
			if(last.get("result").getAsInt() == 1 && diff < 3)
				weak.add(task("simwin", String.valueOf(diff + 1), 1, 80,
					"Simulator auf " + (new String[] { "", "Leicht", "Mittel", "Schwer" })[diff + 1] + " gewinnen", "Die letzte Stufe hast du geschafft"));
		}
		// Hypixel-History
		final List<JsonObject> hist = RoundHistory.history();
		// At least 5 Hypixel rounds are needed, and only the last 15 are averaged. Missing d or f
		// fields count as 0.
		if(hist.size() >= 5) {
			int deaths = 0, finals = 0;
			final List<JsonObject> recent = hist.subList(Math.max(0, hist.size() - 15), hist.size());
			for(final JsonObject o : recent) {
				deaths += o.has("d") ? o.get("d").getAsInt() : 0;
				finals += o.has("f") ? o.get("f").getAsInt() : 0;
			}
			if((double)deaths / recent.size() > 2.5)
				weak.add(task("drill", "diag", 2, 40, "Diagonal-Bridge: 2× geschafft", "Viele Tode in deinen letzten Hypixel-Runden"));
			// For example, 7 finals over 10 rounds averages 0.7, which adds the bed-breaking task.
			if((double)finals / recent.size() < 0.8)
				weak.add(task("drill", "bedbreak", 3, 40, "Bett abbauen: 3× geschafft", "Wenige Final Kills – erst Betten holen"));
		}
		// Schwächen aus Datenbank und Aufnahmen haben Vorrang
		final List<JsonObject> strong = databaseTasks();
		if(weak.isEmpty() && strong.isEmpty())
			weak.add(task("simround", "", 1, 50, "Eine Runde im Bedwars-Simulator spielen", "Noch keine Schwäche bekannt – erst mal spielen"));

		final List<JsonObject> out = new ArrayList<>();
		// Candidates from databaseTasks replace the local weaknesses entirely. One entry is chosen
		// with the seeded random.
		out.add((strong.isEmpty() ? weak : strong).get(r.nextInt(strong.isEmpty() ? weak.size() : strong.size())));
		// Pool-Übung: eine, die er bisher selten gemacht hat
		final JsonObject done = obj("drillsDone");
		final List<String[]> drills = new ArrayList<>(Arrays.asList(DRILLS));
		// Shuffling before the search makes ties random: the scan only switches to a drill with
		// strictly fewer completions, so the earliest least-done drill in shuffled order wins.
		java.util.Collections.shuffle(drills, r);
		String[] pick = drills.get(0);
		for(final String[] d : drills) {
			int n = done.has(d[0]) ? done.get(d[0]).getAsInt() : 0;
			int m = done.has(pick[0]) ? done.get(pick[0]).getAsInt() : 0;
			// The scan does not switch to a drill whose id equals the first task's arg.
			if(n < m && !d[0].equals(out.get(0).get("arg").getAsString())) pick = d;
		}
		// Drills done at least 5 times ask for a new best instead of plain repetitions.
		final boolean best = done.has(pick[0]) && done.get(pick[0]).getAsInt() >= 5;
		out.add(best ? task("best", pick[0], 1, 60, pick[1] + ": neuen Bestwert aufstellen", "Lange nicht mehr gesteigert")
			: task("drill", pick[0], 2, 40, pick[1] + ": 2× geschafft", "Hast du bisher selten geübt"));
		// Dritte Aufgabe: zufällig, aber nicht dieselbe Art wie die erste
		final JsonObject[] real = {
			task("hypround", "", 2, 40, "2 Runden auf Hypixel spielen", "Training im echten Spiel anwenden"),
			task("hypfinal", "", 3, 60, "3 Final Kills auf Hypixel", "Kampf unter echten Bedingungen"),
			task("hypbed", "", 1, 50, "Ein Bett auf Hypixel zerstören", "Angreifen üben"),
			task("simround", "", 1, 50, "Eine Simulator-Runde spielen", "Komplette Runde am Stück"),
			task("daily", "", 1, 40, "Die Tagesübung spielen", "Gleiche Strecke wie alle anderen") };
		// If the random pick has the same kind as the first task, the next entry is taken,
		// wrapping to the start. All five entries have different kinds, so the result always
		// differs in kind.
		final JsonObject third = real[r.nextInt(real.length)];
		if(!third.get("kind").getAsString().equals(out.get(0).get("kind").getAsString()))
			out.add(third);
		else
			out.add(real[(Arrays.asList(real).indexOf(third) + 1) % real.length]);
		return out;
	}

	/** Schwächen aus Datenbank und Aufnahmen, als normale Tagesaufgaben. */
	private static List<JsonObject> databaseTasks() {
		// Looks only at the last two StatsBook blocks and sums their death causes and first-death
		// timings.
		final List<JsonObject> out = new ArrayList<>();
		final StatsBook.Book b = StatsBook.get();
		if(b != null && b.blocks.size() >= 1) {
			final java.util.Map<String, Integer> causes = new java.util.HashMap<>();
			int deaths = 0, firstSum = 0, firstN = 0;
			for(int i = Math.max(0, b.blocks.size() - 2); i < b.blocks.size(); i++) {
				final StatsBook.Agg a = b.blocks.get(i);
				for(final java.util.Map.Entry<String, Integer> e : a.causes.entrySet()) {
					causes.merge(e.getKey(), e.getValue(), Integer::sum);
					deaths += e.getValue();
				}
				firstSum += a.firstDeathSum;
				firstN += a.firstDeathN;
			}
			// Cause shares are computed only from 8 deaths upward. Integer percentages are used,
			// so 7 void deaths out of 20 gives 35 and qualifies.
			if(deaths >= 8) {
				final int voids = causes.getOrDefault("Void", 0);
				// Melee deaths are counted under both the German and the English cause label.
				final int melee = causes.getOrDefault("Nahkampf", 0) + causes.getOrDefault("Melee", 0);
				final int boom = causes.getOrDefault("Explosion", 0);
				final String of = " von " + deaths + " Toden zuletzt";
				if(voids * 100 / deaths >= 35) {
					out.add(task("drill", "mlg", 3, 50, "Wasser-MLG: 3× gerettet", voids + of + " im Void"));
					out.add(task("drill", "diag", 2, 50, "Diagonal-Bridge: 2× geschafft", voids + of + " im Void – sicherer bridgen"));
				}
				if(boom * 100 / deaths >= 20)
					out.add(task("drill", "fireball", 2, 50, "Feuerball-Sprung: 2× geschafft", boom + of + " durch Feuerbälle/TNT – Rückstoß kennenlernen"));
				if(melee * 100 / deaths >= 55)
					out.add(task("simkills", "", 3, 60, "Im Simulator 3 Bots ausschalten", melee + of + " im Nahkampf"));
			}
			// Needs at least 5 first-death samples, and the average is integer-divided before it
			// is compared with 90.
			if(firstN >= 5 && firstSum / firstN < 90)
				out.add(task("simarmor", "", 1, 50, "Im Simulator vor 1:30 Rüstung kaufen",
					"Dein erster Tod kommt im Schnitt schon nach " + SimReport.time(firstSum / firstN)));
		}
		final double[] armor = RivalPatterns.armorVsOthers();
		// Index 0 is the player's armour time and index 1 that of others. The player must be more
		// than 20 behind before the armour task is added.
		if(armor != null && armor[0] > armor[1] + 20)
			out.add(task("simarmor", "", 1, 50, "Im Simulator vor 1:30 Rüstung kaufen",
				"Du trägst Kettenrüstung nach " + SimReport.time((long)armor[0]) + ", die Spieler in deinen Aufnahmen nach " + SimReport.time((long)armor[1])));
		return out;
	}

	/** Fortschritt einer Aufgabe; bei Erfolg: Meldung, XP, Serie. */
	private static void progress(final String kind, final String arg, final int by) {
		// CoachWeek gets every event, whether or not today's plan has a matching task.
		CoachWeek.progress(kind, arg);
		// May build and save a new plan if the day has changed since the last call.
		final JsonObject p = plan(false);
		final JsonArray tasks = p.getAsJsonArray("tasks");
		boolean all = true;
		for(final com.google.gson.JsonElement el : tasks) {
			final JsonObject t = el.getAsJsonObject();
			final boolean match = t.get("kind").getAsString().equals(kind)
				&& (t.get("arg").getAsString().isEmpty() || t.get("arg").getAsString().equals(arg));
			final int target = t.get("target").getAsInt();
			int prog = t.get("progress").getAsInt();
			if(match && prog < target) {
				// Progress is capped at the target, so a large by value cannot overshoot. For
				// example, 5 finals against a target of 3 stores 3.
				prog = Math.min(target, prog + by);
				t.addProperty("progress", prog);
				if(prog >= target) {
					RoundReport.send("plan", "§8» §d[Karriere] §r",
						SignalText.component("§g✔ §f" + localize(t.get("text").getAsString())));
					ToastHud.notice("Aufgabe erledigt: " + t.get("text").getAsString(), 0xFF22C55E);
					// Each finished task pays its own XP through xp(), which also runs the badge
					// check.
					xp(t.get("xp").getAsInt(), "Tagesplan");
					int left = 0;
					for(final com.google.gson.JsonElement e2 : tasks)
						if(e2.getAsJsonObject().get("progress").getAsInt() < e2.getAsJsonObject().get("target").getAsInt()) left++;
					coach(left == 0
						? tr("Tagesplan erledigt, Sir. Hervorragende Arbeit.", "Daily plan complete, sir. Excellent work.")
						: tr("Aufgabe erledigt. Noch " + (left == 1 ? "eine" : left) + " für heute.", "Task done. " + left + " more for today."));
				}
			}
			// Checked for every task, matched or not, so all becomes true only when every task has
			// reached its target.
			if(t.get("progress").getAsInt() < target) all = false;
		}
		// The complete flag makes the 100 XP bonus, the plan counter and the streak increment
		// happen once per plan. For example, a streak of 2 becomes 3 and the reason reads "Serie 3
		// Tage". Saving is left to the caller.
		if(all && !p.has("complete")) {
			p.addProperty("complete", true);
			inc("plans", 1);
			inc("streak", 1);
			xp(100, "Tagesplan komplett" + (num("streak") > 1 ? " · Serie " + num("streak") + " Tage" : ""));
		}
	}

	// Tagesübung

	private static String dstr(final String k) {
		// Missing fields come back as an empty string.
		final JsonObject d = obj("daily");
		return d.has(k) ? d.get(k).getAsString() : "";
	}

	/** Letzter Tag, an dem die Tagesübung gespielt wurde, oder leer. */
	static synchronized String dailyLast() { return dstr("last"); }
	/** Wert der letzten Tagesübung oder -1. */
	static synchronized double dailyValue() {
		final JsonObject d = obj("daily");
		return d.has("value") ? d.get("value").getAsDouble() : -1;
	}
	/** Ob bei der letzten Tagesübung weniger besser ist. */
	static synchronized boolean dailyLower() {
		final JsonObject d = obj("daily");
		// Defaults to true when no daily drill has been stored yet.
		return !d.has("lower") || d.get("lower").getAsBoolean();
	}
	/** Tag des letzten Tagessiegs oder leer. */
	static synchronized String dailyWonDay() { return dstr("wonDay"); }

	/** Aktuelle Serie; 0, wenn weder heute noch gestern gespielt wurde. */
	static synchronized int dailyStreak() {
		final String last = dstr("last");
		final long ed = DailyDrill.epochDay();
		// A stored streak is only valid while the last play was today or yesterday. Day strings
		// come from DailyDrill, so a gap of more than one day reads as 0.
		if(!last.equals(DailyDrill.day(ed)) && !last.equals(DailyDrill.day(ed - 1))) return 0;
		final JsonObject d = obj("daily");
		return d.has("streak") ? d.get("streak").getAsInt() : 0;
	}

	private static int dailyBest() {
		final JsonObject d = obj("daily");
		return d.has("best") ? d.get("best").getAsInt() : 0;
	}

	/** Tagesübung gespielt; zählt einmal pro Tag und gibt die Serie zurück. */
	static synchronized int dailyDrillDone(final String day, final double value, final boolean lower) {
		final JsonObject d = obj("daily");
		// A second play on the same day changes nothing and just reports the current streak.
		if(day.equals(dstr("last"))) return dailyStreak();
		// Must run before last is overwritten. If last was yesterday with streak 4, this gives 5.
		// If the last play was older, dailyStreak is 0 and the new streak is 1.
		int streak = dailyStreak() + 1;
		d.addProperty("last", day);
		d.addProperty("value", value);
		d.addProperty("lower", lower);
		d.addProperty("streak", streak);
		// The best streak only grows. The daily3, daily7 and daily30 badges read it.
		d.addProperty("best", Math.max(streak, dailyBest()));
		inc("dailyDone", 1);
		progress("daily", "", 1);
		xp(60, "Tagesübung" + (streak > 1 ? " · Serie " + streak + " Tage" : ""));
		badges();
		save();
		return streak;
	}

	/** Tagessieg, zählt einmal pro Tag. */
	static synchronized void dailyWon(final String day) {
		// Only the first win reported for a given day counts.
		if(day.equals(dstr("wonDay"))) return;
		obj("daily").addProperty("wonDay", day);
		inc("dailyWins", 1);
		xp(150, "Tagessieger");
		badges();
		save();
	}

	/** Aufwärmen gibt einmal am Tag XP. */
	static synchronized void warmUpDone() {
		final String t = today();
		// Allows one warm-up reward per local calendar day.
		if(t.equals(data().has("warmUpDay") ? data().get("warmUpDay").getAsString() : "")) return;
		data().addProperty("warmUpDay", t);
		xp(40, "Aufwärmen");
		save();
	}

	/** Wochen-Challenge mit Freunden geschafft. */
	static synchronized void teamChallengeDone() {
		// Every call counts. There is no per-week check here.
		data().addProperty("teamChallenges", num("teamChallenges") + 1);
		xp(200, "Wochen-Challenge");
		badges();
		save();
	}

	/** Entfernt einmalig Rang-Abzeichen, die über dem echten besten Rang liegen. */
	static synchronized void fixRankBadges() {
		// A one-time cleanup guarded by rankBadgesFixed. The flag is set before the loop, so it
		// runs only once.
		if(data().has("rankBadgesFixed")) return;
		data().addProperty("rankBadgesFixed", true);
		// The tier thresholds are the same as those used in badges() for the three rank badges.
		final String[][] rank = { { "rankgold", "2" }, { "rankdia", "4" }, { "rankasc", "6" } };
		for(final String[] r : rank)
			if(has(r[0]) && Ranked.bestTier() < Integer.parseInt(r[1])) {
				obj("badges").remove(r[0]);
				BwLog.LOG.info("Karriere: Abzeichen " + r[0] + " entfernt (echter Rang darunter)");
			}
		save();
	}

	/**
	 * Lets other classes trigger a badge check and persist any new awards.
	 */
	static synchronized void checkBadges() {
		badges();
		save();
	}

	/** Öffnet die Karriere-Seite. */
	public static void open(final net.minecraft.client.gui.GuiScreen parent) {
		// Opens the career screen on top of the given parent screen.
		Minecraft.func_71410_x().func_147108_a(new CareerScreen(parent));
	}

	/** Eine Stat-Karte wurde geteilt. */
	public static void statCardShared() {
		// Counts every shared card. The first one earns the angeber badge.
		inc("statCards", 1);
		badges();
		save();
	}

	/** Kurzprofil: Level, Prestige, Titel und Abzeichen. */
	public static final class Profile {
		/**
		 * level is the capped display level, and prestige is the star count from the raw level.
		 */
		public int level, badgeCount, badgeTotal, prestige;
		public String title;
		/** Abzeichen, neueste zuerst. */
		public final List<String> badgeNames = new ArrayList<>();
		public final List<Integer> badgeColors = new ArrayList<>();
	}

	public static Profile profile() {
		Profile p = new Profile();
		// The title comes from the raw level, the level field from the capped one.
		final int raw = level()[0];
		p.level = displayLevel(raw);
		p.prestige = prestigeStars(raw);
		p.title = Lang.t(title(raw));
		// Eigene Abzeichen, neueste zuerst
		final JsonObject got = obj("badges");
		List<Badge> own = new ArrayList<>();
		for(Badge b : BADGES) if(got.has(b.id)) own.add(b);
		// Stored values are award times in milliseconds, so sorting them in descending order puts
		// the newest badge first.
		own.sort((x, y) -> Long.compare(got.get(y.id).getAsLong(), got.get(x.id).getAsLong()));
		for(Badge b : own) {
			p.badgeNames.add(Lang.t(b.name));
			p.badgeColors.add(b.color);
		}
		p.badgeCount = own.size();
		// The total is the size of the full catalogue, not just the badges earned.
		p.badgeTotal = BADGES.size();
		return p;
	}

	// Abzeichen

	static boolean has(final String id) {
		// True once the badge id has an award time in the badges object.
		return obj("badges").has(id);
	}

	/** Prüft alle Abzeichen; got[i] gehört zu BADGES[i]. */
	private static void badges() {
		// Each condition is evaluated in BADGES order. Badges already earned are never removed
		// here, even if their condition no longer holds.
		final int lvl = level()[0];
		final JsonObject wins = obj("simWins"), done = obj("drillsDone");
		int types = 0;
		// Counts how many listed drill ids have at least one recorded completion.
		for(final String[] d : DRILLS) if(done.has(d[0])) types++;
		final boolean[] got = {
			lvl >= 5, lvl >= 10, lvl >= 20,
			num("plans") >= 1, num("streak") >= 3, num("streak") >= 7,
			num("sims") >= 1, wins.has("1") || wins.has("2") || wins.has("3"),
			wins.has("2") || wins.has("3"), wins.has("3"), data().has("simClean"), data().has("simFast"),
			types >= 10, num("drills") >= 50, num("bests") >= 10,
			num("rounds") >= 25, num("wins") >= 10, num("finals") >= 50,
			num("challengesDone") >= 1, num("challengesDone") >= 7, rating() >= 250,
			num("teamChallenges") >= 1, num("teamChallenges") >= 4,
			Ranked.bestTier() >= 2, Ranked.bestTier() >= 4, Ranked.bestTier() >= 6,
			Ranked.bestStreak() >= 5, Ranked.bestStreak() >= 10,
			num("weeksDone") >= 1, num("weeksDone") >= 4, num("weeksDone") >= 10,
			dailyBest() >= 3, dailyBest() >= 7, dailyBest() >= 30, num("dailyWins") >= 1,
			num("statCards") >= 1,
			Akademie.isDone("bett"), Akademie.isDone("bruecke"), Akademie.isDone("shop"),
			Akademie.isDone("upgrade"), Akademie.isDone("rush"), Akademie.isDone("kampf"),
			Akademie.isDone("void"), Akademie.isDone("endgame"), Akademie.allDone(),
			CommunityGoal.helpedOnce(), Mentoring.mentorGoalDone(), Mentoring.menteeGoalDone(), Wishes.ideaDone() };
		// Bounded by both lengths, so a mismatch between the list and the array silently leaves
		// the extra badges unchecked.
		for(int i = 0; i < BADGES.size() && i < got.length; i++) {
			final Badge b = BADGES.get(i);
			if(got[i] && !has(b.id)) {
				// Stores the current time as the award time, which profile() uses for ordering.
				obj("badges").addProperty(b.id, System.currentTimeMillis());
				chat("§6§l✦ " + tr("Abzeichen: ", "Badge: ") + "§e§l" + Lang.t(b.name) + " §7– " + Lang.t(b.desc));
				ToastHud.notice("Abzeichen: " + b.name, 0xFFF59E0B);
				coach(tr("Neues Abzeichen, Sir: " + b.name + ".", "New badge, sir: " + Lang.t(b.name) + "."));
			}
		}
	}

	/** Deutsch oder Englisch, je nach eingestellter Sprache. */
	private static String tr(final String german, final String english) {
		// Picks the English text when Lang reports English, otherwise the German one.
		return Lang.english() ? english : german;
	}
	/**
	 * Does nothing in German. In English it rebuilds known German templates around their variable
	 * part, for example "Wasser-MLG: 3× geschafft" becomes Lang.t("Wasser-MLG") + ": done 3×".
	 * Anything else is passed whole to Lang.t. The patterns are compiled on every call.
	 */
	static String localize(final String s) {
		if(!Lang.english() || s == null) return s;
		java.util.regex.Matcher m;
		if((m = java.util.regex.Pattern.compile("(.+): (\\d+)× geschafft").matcher(s)).matches())
			return Lang.t(m.group(1)) + ": done " + m.group(2) + "×";
		if((m = java.util.regex.Pattern.compile("(.+): neuen Bestwert aufstellen").matcher(s)).matches())
			return Lang.t(m.group(1)) + ": set a new best";
		if((m = java.util.regex.Pattern.compile("Simulator auf (\\w+) gewinnen").matcher(s)).matches())
			return "Win the simulator on " + Lang.t(m.group(1));
		if((m = java.util.regex.Pattern.compile("Zuletzt (\\d+)× ins Void gefallen").matcher(s)).matches())
			return "Fell into the void " + m.group(1) + "× last time";
		if((m = java.util.regex.Pattern.compile("(.+) – neuer Bestwert").matcher(s)).matches())
			return Lang.t(m.group(1)) + " – new best";
		if((m = java.util.regex.Pattern.compile("Tagesübung · Serie (\\d+) Tage").matcher(s)).matches())
			return "Daily drill · streak " + m.group(1) + " days";
		if((m = java.util.regex.Pattern.compile("Tagesplan komplett · Serie (\\d+) Tage").matcher(s)).matches())
			return "Daily plan complete · streak " + m.group(1) + " days";
		if((m = java.util.regex.Pattern.compile("Zuletzt erst bei (.+) Rüstung").matcher(s)).matches())
			return "Last time armor only at " + m.group(1);
		return Lang.t(s);
	}

	// Hilfen

	private static void chat(final String m) {
		final Minecraft mc = Minecraft.func_71410_x();
		// Messages are dropped when no player exists, for example on the main menu.
		if(mc.field_71439_g != null) RoundReport.send("karriere", "§8» §d[Karriere] §r", SignalText.component(m));
	}

	private static void coach(final String text) {
		// Speaks only when both the career coach setting and Jarvis itself are on.
		if(COACH.on() && Jarvis.ON.on()) Jarvis.say(text);
	}

	// Tagesplan einmal nach dem Betreten einer Welt ansagen
	@SubscribeEvent
	public void onTick(final net.minecraftforge.fml.common.gameevent.TickEvent.ClientTickEvent e) {
		final Minecraft mc = Minecraft.func_71410_x();
		// Waits for the END phase, runs only once per process, and only when a player exists and
		// its field_70173_aa value is at least 100.
		if(e.phase != net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END || announced
			|| mc.field_71439_g == null || mc.field_71439_g.field_70173_aa < 100) return;
		// Set before any further work, so even an early return does not repeat these steps in this
		// session.
		announced = true;
		// Runs before the plan is read.
		DailyDrill.checkYesterday();
		final JsonObject p = plan(false);
		// The per-plan flag makes the listing happen once per day. It is saved before the
		// PLAN_CHAT check, so turning chat off still marks the day as announced.
		if(p.has("announced")) return;
		p.addProperty("announced", true);
		save();
		if(!PLAN_CHAT.on()) return;
		final int[] l = level();
		final String prestige = prestigeStars(l[0]) > 0 ? " " + prestigeTag(prestigeStars(l[0])) : "";
		chat("§f" + tr("Tagesplan", "Daily plan") + " §8· Level " + displayLevel(l[0]) + prestige + " " + Lang.t(title(l[0]))
			+ (num("streak") > 0 ? tr(" · Serie " + num("streak") + " Tage", " · streak " + num("streak") + " days") : ""));
		final List<String> spoken = new ArrayList<>();
		int i = 1;
		// Lists each task with its reason and XP, and collects the localized texts so the coach
		// can read the plan aloud in the same order.
		for(final com.google.gson.JsonElement el : p.getAsJsonArray("tasks")) {
			final JsonObject t = el.getAsJsonObject();
			chat("§7" + (i++) + ". §f" + localize(t.get("text").getAsString())
				+ " §8(" + localize(t.get("why").getAsString()) + ") §b+" + t.get("xp").getAsInt() + " XP");
			spoken.add(localize(t.get("text").getAsString()));
		}
		// The daily drill line is sent directly to the player, not through chat().
		if(mc.field_71439_g != null) mc.field_71439_g.func_145747_a(DailyDrill.announceLine());
		coach(tr("Guten Tag, Sir. Ihr Trainingsplan für heute: ",
			"Good day, sir. Your training plan for today: ") + String.join(". ", spoken) + ".");
		// CoachWeek's announcement always comes after the plan.
		CoachWeek.announce();
	}

	// Anzeige

	private static List<String> infoLines() {
		final int[] l = level();
		final int star = prestigeStars(l[0]);
		final List<String> out = new ArrayList<>();
		out.add("§fLevel " + displayLevel(l[0]) + (star > 0 ? " " + prestigeTag(star) : "") + " §e" + title(l[0]) + " §8· §7" + l[1] + "/" + l[2] + " XP");
		// The badge count is the number of entries in the badges object.
		out.add("§7Abzeichen §f" + obj("badges").entrySet().size() + "/" + BADGES.size() + " §8· §7Serie §f" + num("streak") + " Tage");
		out.add("§7Simulator-Wertung §f" + (int)rating() + " §8· §6⚔ §7" + SimChallenge.text(SimChallenge.today())
			+ (challengeDoneToday() ? " §g✔" : ""));
		final JsonObject p = plan(false);
		for(final com.google.gson.JsonElement el : p.getAsJsonArray("tasks")) {
			final JsonObject t = el.getAsJsonObject();
			final boolean ok = t.get("progress").getAsInt() >= t.get("target").getAsInt();
			out.add((ok ? "§g✔ " : "§8☐ ") + "§7" + t.get("text").getAsString()
				+ " §8" + t.get("progress").getAsInt() + "/" + t.get("target").getAsInt());
		}
		return out;
	}

	// Test

	public static void debugSeed() {
		// Fills in sample data: nine days of tower20 history up to yesterday, then calls the real
		// handlers so that XP, plan progress and badges follow the normal paths.
		final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		// Verlauf der letzten Tage für das Diagramm
		final JsonArray a = new JsonArray();
		final JsonObject days = obj("days");
		// The fixed seed makes the sample values the same on every run.
		final java.util.Random r = new java.util.Random(5);
		for(int i = 9; i >= 1; i--) {
			final String d = f.format(new Date(System.currentTimeMillis() - i * 86_400_000L));
			final JsonArray p = new JsonArray();
			p.add(new JsonPrimitive(d));
			// Values fall by 0.35 per day plus up to 0.6 of noise. The oldest day (i=9) starts
			// between 9.5 and 10.1, and yesterday (i=1) lies between 6.7 and 7.3.
			p.add(new JsonPrimitive(9.5 - (9 - i) * 0.35 + r.nextDouble() * 0.6));
			a.add(p);
			days.addProperty(d, 40 + r.nextInt(160));
		}
		obj("results").add("tower20", a);
		obj("lower").addProperty("tower20", true);
		// The history ends yesterday, so this appends a new entry for today.
		onDrill("tower20", 6.1, true, true);
		onDrill("blockin2", 7.4, true, false);
		// Simulator-Runde
		final SimReport.Stats s = new SimReport.Stats();
		s.result = 1; s.endAt = 540; s.kills = 3; s.finals = 3; s.armorAt = 70;
		s.hitsDealt = 20; s.hitsTaken = 12; s.voidDeaths = 2; s.deaths = 2;
		onSim(s, 2, false);
		// Hypixel-Runde
		onRound(4, 2, 1, 1, true);
		Minecraft.func_71410_x().func_147108_a(new CareerScreen(null));
	}

	public static void debugNextChart() {
		// Does nothing unless the career screen is currently open.
		if(Minecraft.func_71410_x().field_71462_r instanceof CareerScreen)
			((CareerScreen)Minecraft.func_71410_x().field_71462_r).nextChart();
	}

	public static Map<String, Integer> debugCounts() {
		// A LinkedHashMap keeps the keys in the listed order for output.
		final Map<String, Integer> m = new LinkedHashMap<>();
		for(final String k : new String[] { "xp", "drills", "sims", "rounds", "bests", "plans", "streak" })
			m.put(k, num(k));
		m.put("badges", obj("badges").entrySet().size());
		return m;
	}
}
