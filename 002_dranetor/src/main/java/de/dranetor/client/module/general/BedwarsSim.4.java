package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.TextSetting;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityEgg;
import net.minecraft.entity.projectile.EntitySnowball;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.GameRules;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;

public final class BedwarsSim extends Module {

	// ===================== Spieler-Zustand =====================
	/** Spieler-Zustand – volatile, weil mehrere Threads mitlesen. */
	static final class State {
		final Team team;
		volatile int armor, pick, axe, prot, haste, forge, kills, finals, beds, deaths;
		volatile boolean shears, sharp, heal;
		/**
		 * Copy-on-write, so other threads can iterate the traps while the server thread changes
		 * them.
		 */
		final List<Integer> traps = new CopyOnWriteArrayList<>();
		State(Team team) { this.team = team; }
	}

	static final ModeSetting TEAM = new ModeSetting("simTeam", "Dein Team",
			new String[] { "Rot", "Blau", "Grün", "Gelb", "Türkis", "Weiß", "Pink", "Grau" }, "Rot");
	static final ModeSetting TEAMS = new ModeSetting("simTeams", "Teams", new String[] { "4 Teams", "8 Teams" }, "4 Teams");
	static final ModeSetting MODE = new ModeSetting("simMode", "Modus", new String[] { "Solo", "Doppel", "4v4" }, "Solo");
	static final ModeSetting ALLY = new ModeSetting("simAlly", "Bot-Mitspieler",
			new String[] { "Verteidigen", "Angreifen", "Gemischt" }, "Gemischt");
	static final ModeSetting MAPK = new ModeSetting("simMap", "Map",
			new String[] { "Kompakt", "Archipel", "Festung", "Gigant", "Ring", "Hypixel (echt)", "Zufällig" }, "Kompakt");
	static final TextSetting REAL_MAP = (TextSetting) new TextSetting("simRealMap", "Hypixel-Map", "").maxLength(40)
			.hidden();
	private static Slot imitateSlot;
	/** Die gerade geladene echte Map (null = generisch) und ihre Blöcke. */
	private static SimRealMaps.RealMap real;
	private static int[][] realBlocks;
	private static int belowNow = 6;
	private static int aboveNow = 30;
	/** Generische Maps in Auswahl-Reihenfolge (ohne die echte „Hypixel"-Option). */
	private static final String[] MAP_N = { "Kompakt", "Archipel", "Festung", "Gigant", "Ring" };
	/** Wo die Karte liegt (x,y,z,Radius,unten,oben); außerhalb der Runde leer. */
	static final TextSetting ORIGIN = (TextSetting) new TextSetting("simOrigin", "Map", "").maxLength(60).hidden();

	static volatile State st = new State(Team.RED);
	private static volatile boolean running;
	/** Token des nächsten Rogue-Drafts, oder 0. */
	private static volatile long nextDraft;
	/** Der Draft der laufenden Runde, oder 0. */
	private static volatile long draftRound;
	/** Wird bei jedem stop() erhöht; ein verzögerter Start mit altem Wert verfällt. */
	private static volatile long startRequest;

	private static WorldSettings.GameType previousMode;
	private static String prevDaylight, prevMobs;
	// Mittelpunkt der Map und ihre Grundhöhe.
	private static int cx, cz, y0;
	// Gesetzte Blöcke der Map.
	private static final Set<BlockPos> MAP = new HashSet<>();
	private static final List<Team> ACTIVE = new ArrayList<>();
	private static final List<EntityEgg> EGGS = new ArrayList<>();
	private static final List<BlockPos> PENDING_TNT = new ArrayList<>();
	private static long ticks;
	private static long gameTicks;
	// -1 = kein Respawn ausstehend.
	private static long respawnAt = -1L;
	private static int diaTier = 1, emTier = 1, nextEvent;

	// ===================== Bot-Schwierigkeit =====================
	/** Aus / Leicht / Mittel / Schwer – oder „Automatisch", das nach der Wertung wählt. */
	static final ModeSetting DIFF = new ModeSetting("simBots", "Bots",
			new String[] { "Aus", "Leicht", "Mittel", "Schwer", "Automatisch" }, "Mittel");
	/** Das Niveau dieser Runde. */
	private static volatile int roundLevel = 2;
	/** Wie stark die Bots in dieser Runde sind. */
	private static volatile float roundSkill = 1f;
	/** Ob das Niveau dieser Runde automatisch gewählt wurde. */
	private static volatile boolean roundAuto;
	/** Die Tages-Herausforderung der laufenden Runde, oder {@code null}. */
	static volatile SimChallenge.Def challenge;
	/** Vorgemerkt für den nächsten Spielstart. */
	static SimChallenge.Def nextChallenge;
	/** Vorgemerkt für den nächsten Spielstart. */
	static volatile String nextScenario;
	/** Das Szenario der laufenden Runde, oder {@code null}. */
	static volatile String scenario;
	// Bot-Namen (nur Anzeige).
	private static final String[] BOT_NAMES = { "Kxlle", "BedBreaker", "xNoxi", "Fynn_09", "LuckyClutch", "Zapp3l",
			"Mxrlin", "Tobi_PvP", "Clutchy", "N1ghtfall", "Raik", "Sp4rk", "JonasYT", "Melo", "QuickPearl", "Vexo" };


	private static final List<Slot> SLOTS = new ArrayList<>();
	/** Ausgeschiedene Teams. */
	private static final boolean[] TEAM_OUT = new boolean[8];
	/** Gegner-Teams mit einer Falle in der Basis. */
	private static final boolean[] ENEMY_TRAP = new boolean[8];
	private static long trapReadyAt;
	private static final List<EntityLiving> HELPERS = new ArrayList<>();
	/** Bedbug-Schneebälle. */
	private static final List<EntitySnowball> BUGS = new ArrayList<>();
	/** Noch ausstehende Türme. */
	private static final List<Object[]> PENDING_TOWERS = new ArrayList<>();
	/** Wer den Spieler zuletzt getroffen hat, und wann. */
	private static String lastHitBy;
	private static long lastHitAt = -1000L;
	/** -1 = kein Rundenende geplant. */
	private static long endAt = -1L;
	/** Eigene Zahlen dieser Runde, für den Auswertungs-Bildschirm. */
	static volatile SimReport.Stats stats = new SimReport.Stats();
	/** Schon geschrieben? (Dann schreibt stop() nicht noch einmal.) */
	private static volatile boolean statsDone;
	/** Der Spieler ist ausgeschieden – nur noch Zuschauer. */
	private static volatile boolean playerOut;
	/** Halbe Kantenlänge der Map. */
	private static int radius = 66;
	/** Bett-Verteidigungen. */
	private static final List<List<BlockPos>> DEF = new ArrayList<>();
	/** Blockzustand je Verteidigungsblock. */
	private static final Map<BlockPos, IBlockState> DEF_STATE = new HashMap<>();
	/** Schicht je Verteidigungsblock. */
	private static final Map<BlockPos, Integer> DEF_LAYER = new HashMap<>();
	/** Material je Verteidigungsblock. */
	private static final Map<BlockPos, BedDefenses.Mat> DEF_MAT = new HashMap<>();
	/** Material-Vorrat je Team. */
	private static final int[][] DEF_STOCK = new int[8][BedDefenses.Mat.values().length];
	/** Läuft gerade der Massen-Aufbau der Map? */
	private static boolean bulk;

	private static final List<Object[]> SHOPS;

	/** Startet eine Simulator-Runde im gewählten Team-Modus. */
	private static void start(boolean mapsReady) {
		// stop() macht diesen Start ungültig.
		long request = startRequest, draftToken = nextDraft;
		Minecraft mc = Minecraft.func_71410_x();
		MinecraftServer srv = server();
		mc.func_147108_a(null);
		if (srv == null || mc.field_71439_g == null) {
			if (draftToken != 0) RogueDraft.stopped(draftToken);
			if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(new ChatComponentText(
				"\u00a7c[Simulator] " + tr("Nur im Einzelspieler verf\u00fcgbar.", "Singleplayer only.")));
			return;
		}
		// Laufende Trainings beenden.
		if (TrainingDrills.running() || TrainingArena.running()) TrainingDrills.stopAll();
		// Für die Prüfung im Server-Thread festhalten.
		final UUID id = me();
		final WorldClient clientWorld = mc.field_71441_e;
		// Nur beim ersten Start die alten Spielregeln sichern.
		final boolean fresh = !running;
		// Der Schwierigkeitsgrad DIESER Runde: fest gewählt, oder nach der Wertung.
		final boolean au = auto();
		final int lvl = au ? Career.autoLevel() : DIFF.index();
		// Fixed choice: Aus and Leicht give skill 0, Mittel gives 1, Schwer gives 2.
		final float skl = au ? Career.autoSkill() : Math.max(0, lvl - 1);
		// Herausforderung und Szenario nur ohne Draft.
		final SimChallenge.Def ch = draftToken == 0 ? nextChallenge : null;
		nextChallenge = null;
		final String sc = draftToken == 0 ? nextScenario : null;
		nextScenario = null;
		if (ch != null) mc.field_71439_g.func_145747_a(new ChatComponentText(
			"\u00a76\u00a7l\u2694 " + tr("Tages-Herausforderung: ", "Daily challenge: ")
				+ "\u00a7f" + SimChallenge.text(ch)));
		if (au) mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a77[Simulator] "
			+ tr("Bots automatisch: ", "Bots automatic: ") + "\u00a7f" + Lang.t(levelName(lvl))
			+ " \u00a78(" + tr("Wertung ", "rating ") + (int) Career.rating() + ")"));
		// Reading starts only on the first call. The deferred restart passes mapsReady = true.
		if (draftToken == 0 && MAPK.index() == 5 && sc == null && !mapsReady) SimRealMaps.loadAsync();
		if (draftToken == 0 && MAPK.index() == 5 && SimRealMaps.loading() && sc == null) {
			// Noch am Einlesen: nach dem Laden von selbst neu starten.
			mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a7e[Simulator] "
				+ tr("Hypixel-Maps werden eingelesen \u2013 startet gleich von selbst \u2026",
					"Reading Hypixel maps \u2013 starts by itself in a moment \u2026")));
			SimRealMaps.whenLoaded(() -> Minecraft.func_71410_x().func_152344_a(() -> {
				// Runs later, after the maps have loaded. stop() increments startRequest, so a
				// stop in the meantime makes this comparison fail and the deferred start is
				// dropped. Passing true keeps the restart from calling loadAsync again.
				if (request == startRequest) start(true);
			}));
			return;
		}
		// Echte Hypixel-Map gewählt UND vorhanden? (sonst generisch weiter)
		SimRealMaps.RealMap rm = draftToken == 0 && MAPK.index() == 5 && sc == null
			? SimRealMaps.pick(REAL_MAP.get(), new Random()) : null;
		int[][] rb = rm == null ? null : SimRealMaps.loadBlocks(rm);
		// The real map was chosen but has no blocks. rm is dropped, and mk (0) builds Kompakt
		// instead.
		if (draftToken == 0 && MAPK.index() == 5 && rb == null && sc == null) {
			rm = null;
			mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a7e[Simulator] "
				+ (SimRealMaps.loading()
					? tr("Die Hypixel-Maps werden noch eingelesen \u2013 diese Runde auf Kompakt.",
						"Hypixel maps are still loading \u2013 this round on Kompakt.")
					: tr("Noch keine echte Hypixel-Map \u2013 spiel ein paar Runden auf Hypixel. Diese Runde auf Kompakt.",
						"No real Hypixel map yet \u2013 play a few rounds on Hypixel. This round on Kompakt."))));
		}
		final SimRealMaps.RealMap realMap = rm;
		// Dein Team: bei echter Map auf deren Team-Zahl gemappt, sonst nach der Team-Zahl der Einstellung.
		final Team team;
		// The chosen team is wrapped into the team count. On a 4-team real map, index 6 becomes 6
		// % 4 = 2. With the "4 Teams" setting, index 5 becomes 1.
		if (realMap != null) team = Team.values()[TEAM.index() % realMap.teams];
		else team = Team.values()[TEAMS.index() == 1 ? TEAM.index() : (TEAM.index() % 4)];
		// Die alte Map wird im Server-Thread abgeräumt.
		final String oldOrigin = ORIGIN.get();
		// Map index for mapParams. Index 6 ("Zufällig") becomes MAP_N.length (5), one past the
		// generic names. Index 5 (Hypixel) and any draft or scenario become 0, so a missing real
		// map falls back to Kompakt.
		final int mk = draftToken == 0 && sc == null
			? (MAPK.index() == 6 ? MAP_N.length : (MAPK.index() == 5 ? 0 : MAPK.index())) : 0;
		final boolean eight = sc == null && (realMap != null ? realMap.teams == 8 : TEAMS.index() == 1);
		SimLag.install(mc);
		SimHumans.loadAsync(); SimDefenses.loadAsync(); RivalPatterns.loadAsync(); imitateSlot = null;
		// The token is used up here. The task below holds its own copy in draftToken.
		nextDraft = 0;
		srv.func_152344_a(() -> {
			EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
			// Guard: Spielstand gewechselt, kein Server-Spieler, gestoppt oder ein anderes Lern-Modul
			// aktiv → abbrechen. cx/cz/y0 werden erst nach dieser Prüfung gesetzt.
			if (sp == null || request != startRequest || IslandAdventures.active() || GravityLab.active() || ActiveLearning.active()
					|| Minecraft.func_71410_x().field_71441_e != clientWorld
					|| (draftToken != 0 && !RogueDraft.validStart(draftToken, sp))) {
				if (draftToken != 0) RogueDraft.stopped(draftToken);
				return;
			}
			WorldServer w = (WorldServer) sp.field_70170_p;
			BedDesignOwnBed.clear();
			// Alte Map abräumen.
			if (!oldOrigin.isEmpty()) clearAt(w, oldOrigin);
			if (fresh) {
				previousMode = sp.field_71134_c.func_73081_b();
				GameRules gr = w.func_82736_K();
				prevDaylight = gr.func_82767_a("doDaylightCycle");
				prevMobs = gr.func_82767_a("doMobSpawning");
			}
			// Map in ein freies Feld der Trainings-Welt legen.
			int[] at = TrainingWorld.zone(TrainingWorld.SIM, (int) Math.floor(sp.field_70165_t),
				(int) Math.floor(sp.field_70161_v));
			cx = at[0];
			cz = at[1];
			real = realMap; realBlocks = rb;
			if (realMap != null) realParams(realMap); else mapParams(mk, eight);
			int y = TrainingDrills.freeHeight(w, cx - radius, cz - radius, cx + radius, cz + radius,
				belowNow, aboveNow, (int) TrainingArena.HEIGHT.value());
			// freeHeight gave no positive height, so the arena height is used, capped at 200.
			y0 = y > 0 ? y : Math.min(200, (int) TrainingArena.HEIGHT.value());
			// Wo die Karte steht.
			String origin = cx + "," + y0 + "," + cz + "," + radius + "," + belowNow + "," + aboveNow;
			// ORIGIN is set on the client thread, like every other ORIGIN write.
			Minecraft.func_71410_x().func_152344_a(() -> ORIGIN.set(origin));
			GameRules gr = w.func_82736_K();
			gr.func_82764_b("doDaylightCycle", "false");
			gr.func_82764_b("doMobSpawning", "false");
			// 6000 ticks is noon. The daylight cycle is switched off above, so the time stays
			// there.
			w.func_72877_b(6000L);
			// Kein Regen, kein Gewitter.
			w.func_72912_H().func_76084_b(false);
			w.func_72912_H().func_76069_a(false);
			w.func_72912_H().func_76080_g(72000);

			// The round's state and settings are published before running is set. A thread that
			// sees running == true therefore already sees the new State, level, challenge,
			// scenario and draft token.
			st = new State(team);
			roundLevel = lvl; roundSkill = skl; roundAuto = au;
			challenge = ch;
			scenario = sc;
			draftRound = draftToken;
			running = true;
			long tb = System.nanoTime();
			SHOPS.clear();
			SimChunks.hold(w, cx, cz, radius + 8);
			widenTracking(w);
			layout();
			palette();
			bulk = true;
			if (real != null) {
				buildReal(w);
			} else build(w);
			// layout() fills ACTIVE. The player's team can be missing from it, and then no bed is
			// claimed.
			if (ACTIVE.contains(team)) {
				// Eigenes Bett übernehmen.
				BedDesignOwnBed.claim(clientWorld, w, bed(team));
			}
			flushFast(w);
			BwLog.LOG
					.info("[Simulator] Map " + mapName() + " gebaut: " + MAP.size() + " Blöcke in "
							+ (System.nanoTime() - tb) / 1_000_000L + " ms");
			// These counters and lists are reset only after build() and layout(). DEF and the
			// DEF_* maps must be empty before defendBed() refills them below.
			gameTicks = 0L; ticks = 0L; respawnAt = -1L; emTier = 1; diaTier = 1; nextEvent = 0;
			EGGS.clear(); PENDING_TNT.clear();
			stats = new SimReport.Stats(); statsDone = false; playerOut = false;
			endAt = -1L; lastHitAt = -1000L; lastHitBy = null;
			SLOTS.clear(); HELPERS.clear(); BUGS.clear(); PENDING_TOWERS.clear();
			Arrays.fill(TEAM_OUT, false);
			Arrays.fill(ENEMY_TRAP, false);
			for (List<BlockPos> l : DEF) l.clear();
			DEF_STATE.clear(); DEF_LAYER.clear(); DEF_MAT.clear(); for (int[] s : DEF_STOCK) Arrays.fill(s, 0);
			trapReadyAt = 0;
			// Szenario: mindestens Mittel.
			int diff = sc != null ? Math.max(2, lvl) : lvl;
			// Teamgröße nach Modus; im Szenario immer zwei.
			int size = sc != null ? 2 : (MODE.index() == 0 ? 1 : MODE.index() == 1 ? 2 : (ACTIVE.size() == 8 ? 2 : 4));
			boolean rushTeam = false;
			// Bei 8 Teams greifen mehr Gegner an.
			int rushers = ACTIVE.size() == 8 ? diff * 2 : diff;
			List<String> names = new ArrayList<>(Arrays.asList(BOT_NAMES));
			Collections.shuffle(names);
			int k = 0, enemyIdx = 0, rank = 0, allyRank = 0;
			for (Team t : ACTIVE) {
				boolean mine = t == team;
				// The player fills one slot of their own team. With "Aus" (diff 0), enemy teams
				// get no bots.
				int members = mine ? size - 1 : (diff == 0 ? 0 : size);
				if (sc != null) {
					// Szenario: nur ein gegnerisches Team, mit zwei Angreifern.
					members = (!mine && !rushTeam) ? 2 : 0;
					rushTeam |= members > 0;
				}
				for (int m = 0; m < members; m++) {
					// Role 1 attacks and role 0 defends. Allies follow ALLY, and "Gemischt"
					// alternates starting with a defender. An enemy's first bot attacks only while
					// enemyIdx < rushers; further bots alternate, odd positions defending.
					int role = sc != null ? 1
						: mine ? (ALLY.index() == 0 ? 0 : ALLY.index() == 1 ? 1 : (m % 2 == 0 ? 0 : 1))
						: (m == 0 ? (enemyIdx < rushers ? 1 : 0) : (m % 2 == 1 ? 0 : 1));
					// Attackers are ranked separately for allies and enemies. Defenders always get
					// rank 0.
					int r = role == 1 ? (mine ? allyRank++ : rank++) : 0;
					// Once the shuffled names run out, numbered names are used.
					String n = k < names.size() ? names.get(k) : ("Bot" + (k + 1));
					k++;
					SLOTS.add(new Slot(t, n, role, r, m));
				}
				if (!mine && members > 0) {
					// Gegner verteidigen ihr Bett je nach Schwierigkeit.
					defendBed(w, t, diff - 1 + 1);
					// Ab Schwer hat der Gegner eine Falle.
					ENEMY_TRAP[t.ordinal()] = diff >= 3;
					// Only enemy teams that actually got bots count toward rushers.
					enemyIdx++;
				} else if (mine && members > 0) defendBed(w, t, 1); // eigenes Bett: eine Schicht
			}
			// Bots are spawned only after every slot exists.
			for (Slot s : SLOTS) spawnBot(w, s);
			// Überlebensmodus, Enderkiste leeren.
			sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
			sp.func_71005_bN().func_174888_l();
			spawn(sp);
			// Der Rogue-Lauf gibt seine Ausrüstung.
			if (draftToken != 0) RogueDraft.loadout(draftToken, sp);
			if (sc != null) {
				// Szenario-Ausrüstung: Schwert und Blöcke (Wolle in Teamfarbe).
				sp.field_71071_by.func_70441_a(new ItemStack(Items.field_151052_q));
				sp.field_71071_by.func_70441_a(new ItemStack(Blocks.field_150325_L,
					64, team.dye.func_176765_a()));
				sp.field_71071_by.func_70441_a(new ItemStack(Blocks.field_150377_bs, 24));
				sp.field_71071_by.func_70441_a(new ItemStack(Blocks.field_150344_f, 16));
				sp.field_71069_bz.func_75142_b();
			}
			// Scoreboard neu aufbauen.
			removeBoard(w);
			board(w);
			// Willkommen + Anleitung (wie im Spiel)
			title(sp, "§e§lBED WARS", "§7Simulator · Team " + team.color + team.name);
			SimShop.msg(sp, "\u00a7a\u00a7l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
			SimShop.msg(sp, "                      §f§lBed Wars");
			SimShop.msg(sp, "§e§l  Protect your bed and destroy the enemy beds.");
			SimShop.msg(sp, "§e§l   Upgrade yourself and your team by collecting");
			SimShop.msg(sp, "§e§l Iron, Gold, Emerald and Diamond from generators");
			SimShop.msg(sp, "§e§l          to access powerful upgrades.");
			SimShop.msg(sp, "\u00a7a\u00a7l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
		});
	}

	/** Beendet die Runde, räumt die Map ab und stellt den Spieler wieder her. */
	public static void stop() {
		AcademyPractice.onTrainerStopped("simulator");
		// Ein noch ausstehender Start verfällt.
		startRequest += 1L;
		nextDraft = 0;
		long stoppedDraft = draftRound;
		MinecraftServer srv = server();
		UUID id = me();
		// statsDone makes sure finishStats runs at most once per round.
		if (running && !statsDone) {
			statsDone = true;
			finishStats(0);
		}
		// Auswertung nur für Runden ohne Draft, die lange genug liefen.
		if (running && stoppedDraft == 0 && stats.endAt >= 30L) {
			SimReport.Stats s = stats;
			Minecraft.func_71410_x()
					.func_152344_a(() -> Minecraft.func_71410_x().func_147108_a(new SimReport.Screen(s)));
		}
		// running is cleared even when there is no server below, so a later start() counts as
		// fresh.
		running = false;
		draftRound = 0;
		BedDesignOwnBed.clear();
		// Without a server or player only the draft is released. The map, the game rules and
		// ORIGIN stay as they are.
		if (srv == null || id == null) {
			if (stoppedDraft != 0) RogueDraft.stopped(stoppedDraft);
			return;
		}
		// ORIGIN is read before it is cleared, because the server task still needs the old
		// location.
		String origin = ORIGIN.get();
		Minecraft.func_71410_x().func_152344_a(() -> ORIGIN.set(""));
		srv.func_152344_a(() -> {
			// Dimension 0 is the overworld.
			WorldServer w = srv.func_71218_a(0);
			removeBoard(w);
			long tc = System.nanoTime();
			clearAt(w, origin);
			SimChunks.release();
			SHOPS.clear();
			BwLog.LOG.info("[Simulator] aufgeräumt in " + (System.nanoTime() - tc) / 1_000_000L + " ms");
			GameRules gr = w.func_82736_K();
			// Rules are restored only if a fresh start saved them.
			if (prevDaylight != null) {
				gr.func_82764_b("doDaylightCycle", prevDaylight);
				gr.func_82764_b("doMobSpawning", prevMobs);
			}
			EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
			if (sp != null) {
				// Closes any open container, so no item stays in it when the inventory is cleared.
				if (sp.field_71070_bA != sp.field_71069_bz) sp.func_71053_j();
				sp.field_71071_by.func_174888_l();
				sp.func_71005_bN().func_174888_l();
				sp.func_70674_bp();
				if (previousMode != null) sp.func_71033_a(previousMode);
				// Auf den Boden in der Mitte der alten Map setzen.
				BlockPos ground = w.func_175672_r(new BlockPos(cx, 0, cz));
				tp(sp, cx + 0.5, ground.func_177956_o() + 0.1, cz + 0.5, sp.field_70177_z);
				sp.field_71069_bz.func_75142_b();
			}
			// Cleared so that the next fresh start saves the mode and rules again.
			previousMode = null;
			prevMobs = null;
			prevDaylight = null;
			MAP.clear();
			GENS.clear();
			SLOTS.clear();
			HELPERS.clear();
			if (stoppedDraft != 0) RogueDraft.stopped(stoppedDraft);
		});
	}
}
