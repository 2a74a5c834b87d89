/*
 * Runs timed movement drills in a single-player world. begin resets the client-side timing state
 * and queues build on the server thread. build places the course blocks in a zone, records the
 * start (ax, ay, az), the finish (fx, fy, fz) and the waypoints, then calls reset to teleport and
 * equip the player. onTick runs on the client each tick and handles pauses, arrival at the start,
 * the start trigger, falls, bot pushes and waypoint tracking, then reports the time and calls
 * stop, which queues cleanup on the server thread. onPlace records the player's blocks, onHurt
 * cancels the player's fall damage, and all state lives in static fields shared by both threads.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.ReplayOpen;
import de.dranetor.client.module.general.fake.FakePlayer;
import de.dranetor.client.module.general.fake.FakePlayers;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Bewegungs-Trainings in der Einzelspieler-Trainingswelt. Die Strecken werden auf dem
 *  integrierten Server gebaut, die Zeit zaehlt ab der ersten Bewegung. */
public final class MovementTechniques extends Module {

	/** Richtung der Bridging-Laeufe. Bei "Halb-diagonal" geht der Weg zweimal vor
	 *  und einmal seitlich. */
	static final ModeSetting DIR = new ModeSetting("runDir", "Richtung",
			new String[] {"Gerade", "Halb-diagonal", "Diagonal"}, "Gerade");
	/**
	 * Each option is parsed with Integer.parseInt in build as the run length n. It is also
	 * appended to the RUN result key.
	 */
	static final ModeSetting DIST = new ModeSetting("runDist", "Strecke",
			new String[] {"25", "50", "80", "140"}, "50");

	/**
	 * Indexed by DIR.index(), so the order must match DIR's options; "Halb-diagonal" with distance
	 * "50" gives the key "laufh50".
	 */
	private static final String[] DIR_KEY = { "laufg", "laufh", "laufd" };

	/** Welche Technik gerade laeuft, mit Anzeigenamen. */
	enum Course {
		/**
		 * RUN is the only course whose title and result key depend on the DIR and DIST settings.
		 */
		RUN("Bridging-Lauf"),
		JUMPAROUND("Jump Around"),
		WALLRUN("Broken Wall Run"),
		BRIDGESTART("Bridge Start"),
		SAFETOWER("Safe Tower"),
		/**
		 * Not reachable from a button in init; it starts only through startReturnSprint, like
		 * CORNERBUILD.
		 */
		RETURNSPRINT("R\u00fcckweg-Sprint"),
		CORNERBUILD("Kurven-Bridge");

		/**
		 * Display text used by title: passed through Lang.t for every course except RUN.
		 */
		final String name;

		Course(String name) { this.name = name; }
	}

	/**
	 * Height of the finish above ay for SAFETOWER and the minimum number of recorded player blocks
	 * there. It also sets the top of the box that onPlace checks and clear empties (ay + TOWER_H +
	 * 4).
	 */
	private static final int TOWER_H = 15;
	/** Drei Wendepunkte fuer die Kurven-Bridge. */
	private static final int[][] CORNERS = { {7, 0}, {7, 7}, {14, 7} };

	/**
	 * Supplies the random waits before "Go!" and between bot pushes.
	 */
	private static final Random RNG = new Random();
	/** Volatile: werden vom Server-Thread (build/stop) und vom Client-Thread (onTick)
	 *  gemeinsam benutzt. */
	private static volatile Course course;
	/** Lauf-Ursprung. */
	private static volatile int ax, ay, az;
	/** Ziel-Plattform. */
	private static volatile int fx, fz, fy;
	/**
	 * Set in begin and used by every server-side task and event handler to find or match the
	 * training player.
	 */
	private static volatile java.util.UUID player;
	/**
	 * Not volatile: written in build and read in stop's task, and both run on the server thread.
	 */
	private static WorldSettings.GameType previousMode;
	/** Punkt, zu dem der Spieler nach dem Training zurueckkehrt. */
	private static volatile double[] backTo;

	/** Bloecke der Strecke – reset() laesst sie stehen, stop() raeumt sie weg. */
	private static final Set<BlockPos> TRACK = new HashSet<>();
	/** Wolle, die der Spieler selbst platziert hat. */
	private static final Set<BlockPos> PLAYER_BLOCKS = Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

	/** Wegpunkte fuer den Checkpoint-Check. */
	private static final java.util.List<BlockPos> ROUTE = new java.util.ArrayList<>();
	/**
	 * Index of the next ROUTE waypoint; waypoints are counted strictly in list order, one per tick
	 * at most.
	 */
	private static int routeStep;

	/**
	 * Non-null only during SAFETOWER. reset moves it back, and stop removes it and sets it to
	 * null.
	 */
	private static volatile FakePlayer bot;

	/** Zeit: Start = erster bewegter Tick; "Los!" laeuft auf eigener Zeitachse. */
	private static long startMs, goAt, nextPushAt, pausedAt;
	/**
	 * started stays false until the timer runs; goShown marks that "Go!" has already been shown
	 * for the current BRIDGESTART attempt.
	 */
	private static boolean started, goShown;
	/**
	 * Reset on every start and restart; its settle result, not the raw finish check, decides when
	 * onTick reports a result.
	 */
	private static final TechniqueProof LANDING = new TechniqueProof();
	/**
	 * False until the player stands at the start after a teleport; resetLater clears it so a
	 * restart waits for the new teleport.
	 */
	private static volatile boolean arrived;
	/**
	 * falls counts restarts within one run and is shown in the HUD and result; checkpoint counts
	 * reached turn points for CORNERBUILD and is 0 or 1 for RETURNSPRINT.
	 */
	private static int falls, checkpoint;
	/**
	 * Extra HUD line, hidden while empty.
	 */
	private static String status = "";
	/**
	 * Highest y seen in SAFETOWER; a drop of more than 2.5 below it while airborne counts as being
	 * knocked down.
	 */
	private static double towerMax;

	public MovementTechniques() {
		// The module is a TRAINING entry and isToggleable returns false, so it has no on/off
		// state; each drill is started from a button.
		super("bewegungstechniken", "Bewegungs-Techniken",
			"Bridging-L\u00e4ufe bis 140 Bl\u00f6cke, Jump Around, Broken Wall Run, Bridge Start, Safe Tower, Bed Burrow",
			Category.TRAINING);
	}

	@Override public String icon() { return "speed"; }
	@Override public boolean isToggleable() { return false; }
	/**
	 * Picks the English text when Lang.english() is true and the German text otherwise.
	 */
	private static String tr(String de, String en) { return Lang.english() ? en : de; }

	/**
	 * Builds the settings page: one section and start button per drill, a stop button, and a HUD
	 * shown only while a course runs.
	 */
	@Override public void init() {
		add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
			"\u00a77Die Zeit l\u00e4uft ab deinem ersten Schritt. Ziel ist die goldene Plattform.",
			"\u00a77Absturz = zur\u00fcck zum Start, die Zeit l\u00e4uft neu.")).boxed());

		add(new SectionSetting("secRun", "Bridging-Lauf"));
		add(DIR.desc("Halb-diagonal: zwei Bl\u00f6cke vor, einer zur Seite"));
		add(DIST.desc("Bl\u00f6cke bis zur goldenen Plattform"));
		add(new ButtonSetting("run", "Bridging-Lauf starten", () -> start(Course.RUN))
			.desc("So schnell wie m\u00f6glich bis zur goldenen Plattform"));

		add(new SectionSetting("secJump", "Jump Around"));
		add(new ButtonSetting("jumparound", "Jump Around starten", () -> start(Course.JUMPAROUND))
			.desc("8 Mauerst\u00fccke auf einem schmalen Weg \u2013 spring jeweils um die Ecke (Neo)"));

		add(new SectionSetting("secWall", "Broken Wall Run"));
		add(new ButtonSetting("wallrun", "Broken Wall Run starten", () -> start(Course.WALLRUN))
			.desc("Lauf \u00fcber Mauerst\u00fccke mit L\u00fccken und Versatz"));

		add(new SectionSetting("secStart", "Bridge Start"));
		add(new ButtonSetting("bridgestart", "Bridge Start starten", () -> start(Course.BRIDGESTART))
			.desc("Auf \u201eLos!\u201c von der Insel 5 Bl\u00f6cke ins Leere bridgen \u2013 z\u00e4hlt jede Zehntelsekunde"));

		add(new SectionSetting("secTower", "Safe Tower"));
		add(new ButtonSetting("safetower", "Safe Tower starten", () -> start(Course.SAFETOWER))
			.desc("15 Bl\u00f6cke hochbauen, w\u00e4hrend ein Bot dich mit R\u00fccksto\u00df runterholen will"));

		add(new SectionSetting("secBurrow", "Bed Burrow"));
		add(new ButtonSetting("bedburrow", "Bed Burrow starten", () -> {
			// The mode is set before start so the delegated drill runs in the variant at the
			// opponent's bed; this drill is not one of this module's own courses.
			de.dranetor.client.module.general.TrainingDrills.SB_MODE.set("Am gegnerischen Bett");
			de.dranetor.client.module.general.TrainingDrills.start(de.dranetor.client.module.general.TrainingDrills.Drill.SELFBLOCK);
		}).desc("In die Bettverteidigung einbauen und das Bett abbauen"));

		// Visible only while a course is active, and it calls the same stop as the stop key and a
		// finished run.
		add(new ButtonSetting("stop", "\u00dcbung beenden", MovementTechniques::stop).visibleIf(() -> course != null));

		// Waehrend einer Bewegungs-Uebung sichtbar (oben mittig).
		addHud(new TextHud("bewegungstechniken", "Bewegungs-Techniken", 0.5f, 0.06f, MovementTechniques::hudLines,
			() -> Arrays.asList("\u00a7l\u00a76Bridging-Lauf \u00a7750 Gerade", "\u00a77Zeit \u00a7f8,4 s"),
			() -> course != null, () -> -1, () -> true, () -> true));
		// onPlace, onTick and onHurt are instance event handlers, so this instance is handed to
		// SafeEvents here.
		SafeEvents.register(this);
	}

	private static net.minecraft.server.MinecraftServer server() {
		Minecraft mc = Minecraft.func_71410_x();
		// Returns null when the first check fails; begin, stop and onTick all treat null as
		// meaning no course can run.
		return mc.func_71356_B() ? mc.func_71401_C() : null;
	}

	private static void chat(String m) {
		Minecraft mc = Minecraft.func_71410_x();
		// Does nothing when there is no client player, such as just after leaving a world.
		if (mc.field_71439_g != null)
			mc.field_71439_g.func_145747_a(de.dranetor.client.gui.SignalText.component("\u00a76[Bewegung] \u00a7f" + m));
	}

	/**
	 * Result key passed to TrainingDrills.reportExternal. RUN keys combine direction and distance
	 * so that each variant is reported on its own key, and the default branch covers SAFETOWER.
	 */
	static String key(Course c) {
		switch (c) {
			case RUN: return DIR_KEY[DIR.index()] + DIST.get();
			case JUMPAROUND: return "jumparound";
			case WALLRUN: return "wallrun";
			case BRIDGESTART: return "bridgestart";
			case RETURNSPRINT: return "returnsprint";
			case CORNERBUILD: return "cornerbuild";
			default: return "safetower";
		}
	}

	private static String title(Course c) {
		// A straight 50-block run gives "Bridging-Lauf 50 Gerade", built from untranslated setting
		// values; the other courses get Lang.t of their name.
		return c == Course.RUN ? c.name + " " + DIST.get() + " " + DIR.get() : Lang.t(c.name);
	}

	public static void startReturnSprint() { startIslandCourse(Course.RETURNSPRINT); }
	public static void startCornerBuild() { startIslandCourse(Course.CORNERBUILD); }

	private static void startIslandCourse(Course c) {
		// Inside the training world, begin is called directly unless another drill is busy.
		// Otherwise the player leaves the current server and begin runs as the callback once the
		// training world has opened.
		if (TrainingWorld.active()) {
			if (!TrainingWorld.busy()) begin(c);
			else chat(tr("Beende zuerst deine \u00dcbung.", "Finish your drill first."));
			return;
		}
		Minecraft mc = Minecraft.func_71410_x();
		ReplayOpen.leaveServer(mc.field_71462_r, () -> TrainingWorld.open(() -> begin(c)));
	}

	public static void start(Course c) {
		// LANDING is cleared before the world check so a pending settle from an earlier run cannot
		// finish the new one.
		LANDING.reset(0, 0, false);
		TrainingCamp.inWorld(() -> begin(c));
	}

	/** Setzt den Zustand zurueck und laesst den Parcours auf dem Server bauen. */
	static void begin(Course c) {
		HotbarMemory.module(c.name().toLowerCase());
		Minecraft mc = Minecraft.func_71410_x();
		net.minecraft.server.MinecraftServer srv = server();
		// The open screen is closed before the server check, so it also closes when begin then
		// returns early.
		mc.func_147108_a(null);
		if (srv == null || mc.field_71439_g == null) return;
		// stop queues its cleanup on the server thread before build is queued below. The old area,
		// still at the old ax/az, is therefore cleared before build overwrites those fields.
		if (course != null) stop();
		player = mc.field_71439_g.func_110124_au();
		course = c;
		goShown = false;
		started = false;
		arrived = false;
		pausedAt = 0;
		startMs = 0;
		checkpoint = 0;
		falls = 0;
		towerMax = 0;
		// Initial wait of 2500 to 3999 ms. For BRIDGESTART onTick replaces it once the player
		// arrives at the start.
		goAt = System.currentTimeMillis() + 2500 + RNG.nextInt(1500);
		status = c == Course.BRIDGESTART ? tr("Warte auf \u201eLos!\u201c", "Wait for \u201cGo!\u201d") : tr("Los, sobald du bereit bist", "Go when ready");
		// Block placement and teleporting happen on the server thread; the client only waits for
		// arrival in onTick.
		srv.func_152344_a(MovementTechniques::build);
		chat("\u00a76" + title(c));
	}

	private static void build() {
		net.minecraft.server.MinecraftServer srv = net.minecraft.server.MinecraftServer.func_71276_C();
		net.minecraft.entity.player.EntityPlayerMP sp = srv == null ? null
			: srv.func_71203_ab().func_177451_a(player);
		// course is read once, so a stop that runs in between makes build return without placing
		// anything.
		Course c = course;
		if (sp == null || c == null) return;
		WorldServer w = (WorldServer) sp.field_70170_p;
		// Game mode and position are saved here so stop can restore them after the drill.
		previousMode = sp.field_71134_c.func_73081_b();
		backTo = new double[] { sp.field_70165_t, sp.field_70163_u, sp.field_70161_v };

		// Eigener Bereich auf der Welt.
		int[] at = TrainingWorld.zone(new int[] {-320, -320},
			(int) Math.floor(sp.field_70165_t), (int) Math.floor(sp.field_70161_v));
		ax = at[0]; az = at[1];
		// The search box reaches from 8 blocks behind the start to 150 ahead and 104 to each side,
		// enough for a 140-block straight run. A result of 0 or less falls back to the arena
		// height, capped at 200.
		int y = TrainingDrills.freeHeight(w, ax - 8, az - 104, ax + 150, az + 104, 12, 24,
			(int) TrainingArena.HEIGHT.value());
			ay = y > 0 ? y : Math.min(200, (int) TrainingArena.HEIGHT.value());
		TRACK.clear();
		PLAYER_BLOCKS.clear();
		ROUTE.clear();
		routeStep = 0;
		IBlockState stone = Blocks.field_150406_ce.func_176203_a(9);
		IBlockState gold = Blocks.field_150340_R.func_176223_P();

		// A 3x3 start pad (radius 1) at height ay, present for every course.
		pad(w, ax, az, 1, stone); // Start
		// The finish height equals the start height except in SAFETOWER, which raises fy below.
		fy = ay;
		switch (c) {
			case RUN: {
				// For n = 50: straight gives dx 50, dz 0; half-diagonal gives dz = round(50 /
				// 2.236) = 22 and dx = 44; diagonal gives dx = dz = round(50 / 1.414) = 35.
				int n = Integer.parseInt(DIST.get());
				int dx = n, dz = 0;
				if (DIR.index() == 1) { // halb-diagonal: 2 vor, 1 seitlich
					dz = (int) Math.round(n / Math.sqrt(5));
					dx = 2 * dz;
				} else if (DIR.index() == 2) { // diagonal: gleich viel ueber beide Achsen
					dx = dz = (int) Math.round(n / Math.sqrt(2));
				}
				fx = ax + dx;
				fz = az + dz;
				pad(w, fx, fz, 1, gold);
				// Waypoints at a quarter, half and three quarters of the way, using integer
				// division. For dx 44, dz 22 they are (11, 5), (22, 11) and (33, 16) from the
				// start, with no blocks there, so the player must bridge across them.
				for (int part = 1; part <= 3; part++)
					ROUTE.add(new BlockPos(ax + dx * part / 4, ay, az + dz * part / 4));
				break;
			}
			case JUMPAROUND: {
				// 8 Mauerstuecke auf einem schmalen Weg.
				for (int x = 1; x <= 33; x++) {
					put(w, new BlockPos(ax + x, ay, az), stone);
					if (x % 4 == 0) {
						for (int i = 1; i <= 3; i++)
							put(w, new BlockPos(ax + x, ay + i, az), stone);
						ROUTE.add(new BlockPos(ax + x + 1, ay, az));
					}
				}
				// x = 34 and 35 stay open, so the gap before the gold pad must be crossed.
				fx = ax + 36;
				fz = az;
				pad(w, fx, fz, 1, gold);
				break;
			}
			case WALLRUN: {
				// Mauerstuecke von 2 bis 4 Bloecken Laenge – mit Luecken und seitlichem Versatz.
				int x = ax + 2, z = az;
				// The fixed seed makes the layout the same every run.
				Random r = new Random(7);
				for (int seg = 0; seg < 10; seg++) {
					// Each segment is 2 to 4 blocks long and 3 blocks tall, topped at ay. The next
					// segment starts after a gap of 1 or 2 blocks and shifts -1, 0 or +1 in z; the
					// waypoint is the last block of each segment.
					int len = 2 + r.nextInt(3);
					for (int i = 0; i < len; i++)
						for (int h = -2; h <= 0; h++) put(w, new BlockPos(x + i, ay + h, z), stone); // 3 hoch
					ROUTE.add(new BlockPos(x + len - 1, ay, z));
					x += len + 1 + r.nextInt(2);
					z += r.nextInt(3) - 1;
				}
				fx = x + 2;
				fz = z;
				pad(w, fx, fz, 1, gold);
				break;
			}
			case BRIDGESTART: {
				// Insel: 5x5 Boden.
				pad(w, ax, az, 2, stone);
				fx = ax + 7; // 5 Bloecke ins Leere hinter der Insel-Kante
				fz = az;
				break;
			}
			case RETURNSPRINT: {
				int z = az;
				// A single block of a different type marks the start, which is also the goal on
				// the way back.
				put(w, new BlockPos(ax, ay, az), Blocks.field_150475_bE.func_176223_P());
				for (int x = 1; x <= 23; x++) {
					put(w, new BlockPos(ax + x, ay, z), stone);
					// At x = 8 the path steps sideways to az+4, and at x = 16 it steps back to az,
					// placing every block it passes.
					if (x == 8 || x == 16) {
						int target = x == 8 ? az + 4 : az;
						while (z != target) {
							z += Integer.signum(target - z);
							put(w, new BlockPos(ax + x, ay, z), stone);
						}
					}
				}
				fx = ax + 24;
				fz = az;
				pad(w, fx, fz, 1, gold);
				// Nine waypoints: out along the dog-leg to the gold pad at (24, 0), then back the
				// same way to the start at (0, 0).
				for (int[] point : new int[][] { {8,4},{16,4},{16,0},{24,0},{16,0},{16,4},{8,4},{8,0},{0,0} })
					ROUTE.add(new BlockPos(ax + point[0], ay, az + point[1]));
				break;
			}
			case CORNERBUILD: {
				// Drei Wendepunkt-Plattformen, die der Reihe nach erreicht werden muessen.
				for (int[] corner : CORNERS) pad(w, ax + corner[0], az + corner[1], 1,
					Blocks.field_150475_bE.func_176223_P());
				fx = ax + 14;
				fz = az + 14;
				pad(w, fx, fz, 1, gold);
				break;
			}
			default: { // SAFETOWER
				fx = ax;
				fz = az;
				// The finish is TOWER_H blocks above the start, straight up.
				fy = ay + TOWER_H;
				bot = FakePlayers.spawn(w, "Tower-Gegner", ax - 3.5, ay + 1, az + 0.5, -90f);
				// Stock mit Rueckstoss fuer den Bot.
				net.minecraft.item.ItemStack stick = new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151055_y);
				// Level 1 of the enchantment field_180313_o is added to the stick, which the
				// existing comment describes as knockback.
				stick.func_77966_a(net.minecraft.enchantment.Enchantment.field_180313_o, 1);
				bot.func_70062_b(0, stick);
				// Startplattform fuer den Bot.
				for (int x = -5; x <= -3; x++)
					for (int z = -1; z <= 1; z++)
						put(w, new BlockPos(ax + x, ay, az + z), stone);
			}
		}

		// Survival mode is set before reset, which then equips the player and teleports them to
		// the start.
		sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
		reset(sp);
	}

	private static void pad(WorldServer w, int cx, int cz, int r, IBlockState s) {
		// Places a (2r+1) by (2r+1) square at height ay, so radius 1 gives 3x3; ay must already be
		// set.
		for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) put(w, new BlockPos(cx + x, ay, cz + z), s);
	}

	private static void put(WorldServer w, BlockPos p, IBlockState s) {
		// Flag 2 is passed to the world's block setter. Every block is added to TRACK so that
		// reset's clear keeps it and only stop's clear removes it.
		w.func_180501_a(p, s, 2);
		TRACK.add(p);
	}

	/** Beim Bridge Start darf vor "Los!" nicht gebaut werden; gezaehlt wird nur
	 *  Wolle, die der Spieler im Uebungsbereich setzt. */
	@SubscribeEvent
	public void onPlace(net.minecraftforge.event.world.BlockEvent.PlaceEvent e) {
		if (course == null) return;
		// Same box as clear: 6 blocks beyond start and finish horizontally, from ay-3 to
		// ay+TOWER_H+4.
		boolean inBox = e.pos.func_177958_n() >= Math.min(ax, fx) - 6 && e.pos.func_177958_n() <= Math.max(ax, fx) + 6
			&& e.pos.func_177952_p() >= Math.min(az, fz) - 6 && e.pos.func_177952_p() <= Math.max(az, fz) + 6
			&& e.pos.func_177956_o() >= ay - 3 && e.pos.func_177956_o() <= ay + TOWER_H + 4;
		if (!inBox) return;
		// Before "Go!" the player's server-side placements are cancelled. Client-side events just
		// return, so no block is recorded either way.
		if (course == Course.BRIDGESTART && !started) {
			if (!e.world.field_72995_K && e.player.func_110124_au().equals(player))
				e.setCanceled(true);
			return;
		}
		// Only uncancelled server-side placements by the training player, using the block type
		// reset hands out, are recorded. The set is compared against later in techniqueReady.
		if (course != null && !e.world.field_72995_K && !e.isCanceled()
				&& e.player.func_110124_au().equals(player)
				&& e.placedBlock.func_177230_c() == Blocks.field_150325_L) {
			PLAYER_BLOCKS.add(e.pos);
		}
	}

	/** Setzt alles zurueck und schickt den Spieler zum Start. Gleichzeitig auch der
	 *  Absturz-Neustart – die Zeit laeuft dann neu. */
	private static void reset(net.minecraft.entity.player.EntityPlayerMP sp) {
		WorldServer w = (WorldServer) sp.field_70170_p;
		// Removes everything in the box that is not part of TRACK, such as the player's bridges,
		// while the course itself stays.
		clear(w, false);
		PLAYER_BLOCKS.clear();
		routeStep = 0;
		checkpoint = 0;
		LANDING.reset(0, 0, false);
		sp.field_71071_by.func_174888_l();
		// Nine hotbar stacks of 64 of the counted block type, skipped for RETURNSPRINT, where the
		// player runs without building.
		for (int i = 0; i < 9 && course != Course.RETURNSPRINT; i++)
			sp.field_71071_by.func_70299_a(i, new net.minecraft.item.ItemStack(Blocks.field_150325_L, 64, 1));
		sp.field_71071_by.field_70461_c = 0;
		sp.field_71069_bz.func_75142_b();
		sp.func_70606_j(sp.func_110138_aP());
		sp.field_70143_R = 0f;
		sp.field_70179_y = 0;
		sp.field_70181_x = 0;
		sp.field_70159_w = 0;
		// Faces from start toward finish: a straight run has atan2(0, 50) = 0°, so yaw is -90 and
		// the player looks along +x; a diagonal run gives 45 - 90 = -45.
		float yaw = (float) (Math.toDegrees(Math.atan2(fz - az, fx - ax)) - 90);
		if (course == Course.SAFETOWER) yaw = 90f; // schaut zum Bot
		// Bridging courses get a steep pitch of 60, the others 10.
		sp.field_71135_a.func_147364_a(ax + 0.5, ay + 1, az + 0.5, yaw, course == Course.RUN || course == Course.BRIDGESTART ? 60 : 10);
		FakePlayer b = bot;
		// The bot returns to its platform three blocks behind the start and its queued actions
		// stop, so it cannot attack during the restart.
		if (b != null) {
			b.func_70634_a(ax - 3.5, ay + 1, az + 0.5);
			b.actions.stopAll();
		}
	}

	/** Raeumt den Uebungsbereich: ohne all nur Bloecke ausserhalb der Strecke, mit all alles. */
	private static void clear(WorldServer w, boolean all) {
		// With all false only untracked blocks go; stop passes true and removes the course as
		// well. For a 140-block straight run the box spans 153 by 13 columns over 23 heights.
		int x0 = Math.min(ax, fx) - 6, x1 = Math.max(ax, fx) + 6;
		int z0 = Math.min(az, fz) - 6, z1 = Math.max(az, fz) + 6;
		for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) for (int y = ay - 3; y <= ay + TOWER_H + 4; y++) {
			BlockPos p = new BlockPos(x, y, z);
			if (!all && TRACK.contains(p)) continue;
			if (!w.func_175623_d(p)) w.func_175698_g(p);
		}
	}

	static boolean active() { return course != null; }

	public static void stop() {
		if (course == null) return;
		// course is cleared at once on the calling thread, so onTick, onPlace and onHurt stop
		// acting before the server task runs.
		course = null;
		net.minecraft.server.MinecraftServer srv = server();
		if (srv == null) return;
		// The player's id is captured before the task is queued, so the cleanup works on this
		// run's player.
		java.util.UUID id = player;
		srv.func_152344_a(() -> {
			FakePlayer b = bot;
			bot = null;
			if (b != null) FakePlayers.remove(b);
			net.minecraft.entity.player.EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
			// The course stands in the player's world, where build() placed it.
			WorldServer w = sp != null ? (WorldServer) sp.field_70170_p : srv.func_71218_a(0);
			clear(w, true);
			TRACK.clear();
			if (sp != null) {
				if (previousMode != null) sp.func_71033_a(previousMode);
				sp.field_71071_by.func_174888_l();
				sp.field_71069_bz.func_75142_b();
				sp.func_70606_j(sp.func_110138_aP());
				sp.field_70143_R = 0f;
				// In the training world the player returns to its hub; elsewhere they return to
				// the position saved in build.
				if (TrainingWorld.isTrainingWorld(w)) TrainingWorld.hub(sp);
				// Sonst zurueck zum Ausgangspunkt.
				else if (backTo != null) sp.field_71135_a.func_147364_a(backTo[0], backTo[1], backTo[2],
					sp.field_70177_z, 10f);
			}
			backTo = null;
			previousMode = null;
		});
	}

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent e) {
		Minecraft mc = Minecraft.func_71410_x();
		Course c = course;
		// Only the END phase of each client tick is handled.
		if (e.phase != TickEvent.Phase.END || c == null) return;
		net.minecraft.server.MinecraftServer srv = server();
		// When the world or server is gone, course is dropped without cleanup, since there is no
		// server to run it on.
		if (mc.field_71439_g == null || srv == null) {
			course = null; // Server weg
			return;
		}
		// Stop-Taste = "ich gebe auf".
		int stopKey = de.dranetor.client.module.general.TrainingDrills.STOP_KEY.key();
		// The stop key counts only while no screen is open, so typing in chat or a menu does not
		// cancel.
		if (stopKey > 0 && org.lwjgl.input.Keyboard.isKeyDown(stopKey) && mc.field_71462_r == null) {
			chat("\u00a77" + tr("Abgebrochen.", "Cancelled."));
			stop();
			return;
		}
		// Waehrend einer Pause friert die Zeit ein.
		long now = System.currentTimeMillis();
		// While paused, pausedAt keeps the first paused moment. On resume all deadlines move by
		// the paused span, so a 4000 ms pause after the start adds 4000 to startMs and the shown
		// time skips it.
		boolean frozen = mc.func_147113_T() || de.dranetor.client.module.general.TrainingDrills.isPaused();
		if (frozen) {
			if (pausedAt == 0) pausedAt = now;
			return;
		} else if (pausedAt != 0) {
			long p = now - pausedAt;
			goAt += p;
			nextPushAt += p;
			if (startMs > 0) startMs += p; // die Pause zaehlt nicht mit
			pausedAt = 0;
		}
		double x = mc.field_71439_g.field_70165_t, y = mc.field_71439_g.field_70163_u, z = mc.field_71439_g.field_70161_v;

		// Warte, bis der Spieler am Start angekommen ist.
		if (!arrived) {
			// Within 1.5 blocks of the start position (ax+0.5, ay+1, az+0.5) on every axis. This
			// waits out the teleport queued on the server.
			arrived = Math.abs(x - (ax + 0.5)) < 1.5 && Math.abs(z - (az + 0.5)) < 1.5 && Math.abs(y - (ay + 1)) < 1.5;
			if (arrived && c == Course.BRIDGESTART)
				goAt = now + 2000 + RNG.nextInt(1500);
			return;
		}

		// Bridge Start: "Los!" nach zufaelliger Wartezeit.
		if (!started) {
			if (c == Course.BRIDGESTART) {
				if (now >= goAt && !goShown) {
					goShown = true;
					started = true;
					startMs = now;
					// The first call clears the title before the "Go!" title is shown for 20
					// ticks.
					mc.field_71456_v.func_175178_a(null, null, 0, 20, 5);
						mc.field_71456_v.func_175178_a(de.dranetor.client.gui.SignalText.nativeText(
						"\u00a7g\u00a7l" + tr("Los!", "Go!")), null, 0, 20, 5);
					mc.field_71439_g.func_85030_a("note.pling", 1, 1.6f);
					status = "";
				}
				return;
			}
			// Sobald sich der Spieler bewegt, startet die Zeit und der Bot schlaegt zu.
			double moved = Math.abs(x - (ax + 0.5)) + Math.abs(z - (az + 0.5))
				+ (c == Course.SAFETOWER ? (y - (ay + 1)) : 0);
			if (moved > 0.3) {
				started = true;
				startMs = now;
				// The first bot push comes 1500 ms after the timer starts.
				nextPushAt = now + 1500;
				status = "";
			}
			return;
		}

		// Absturz: zurueck zum Start, Zeit laeuft neu.
		if (y < ay - 3 && !(c == Course.SAFETOWER && y > ay - 1)) {
			// A fall ends the attempt: counters and the start state are reset, and resetLater
			// teleports the player back while the course stays in place.
			falls++;
			checkpoint = 0;
			started = false;
			goShown = false;
			goAt = now + 2000 + RNG.nextInt(1500);
			status = "\u00a7h" + tr("Abgest\u00fcrzt \u2013 neuer Versuch", "Fell \u2013 try again");
			mc.field_71439_g.func_85030_a("note.bass", 0.7f, 0.6f);
			resetLater(srv);
			return;
		}

		// Safe Tower: der Bot stellt sich regelmaessig auf Hoehe des Spielers und schlaegt zu.
		if (c == Course.SAFETOWER && now >= nextPushAt) {
			// The next push comes 1500 to 2499 ms later.
			nextPushAt = now + 1500 + RNG.nextInt(1000);
			java.util.UUID id = player;
			srv.func_152344_a(() -> {
				FakePlayer b = bot;
				net.minecraft.entity.player.EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
				if (b == null || sp == null) return;
				// Block unter dem Bot setzen, damit er auf Spielerhoehe steht.
				BlockPos under = new BlockPos(ax - 3, Math.floor(sp.field_70163_u) - 1, az);
				if (b.field_70170_p.func_175623_d(under)) {
					b.field_70170_p.func_180501_a(under, Blocks.field_150406_ce.func_176203_a(9), 2);
					TRACK.add(under);
				}
				// The bot stands one block beside the tower column at the player's height, turns
				// to the player's upper body and attacks once.
				b.func_70634_a(ax - 2.5, Math.floor(sp.field_70163_u), az + 0.5);
				b.actions.lookAt(sp.field_70165_t, sp.field_70163_u + 1.2, sp.field_70161_v);
				b.actions.once(de.dranetor.client.module.general.fake.ActionPack.Type.ATTACK);
			});
		}

		// Wegpunkte mitzaehlen.
		observeRoute(mc.field_71439_g);

		boolean done;
		switch (c) {
			case BRIDGESTART:
				// BRIDGESTART finishes on the ground at or past x = ax+7, at platform height or
				// above.
				done = mc.field_71439_g.field_70122_E && x >= fx && y >= ay + 0.9;
				break;
			case RETURNSPRINT:
				// Reaching the gold pad sets checkpoint 1; only then does standing on the start
				// pad finish the run.
				if (checkpoint == 0 && onPad(mc, fx, fz, 1)) checkpoint = 1;
				done = checkpoint == 1 && onPad(mc, ax, az, 1);
				break;
			case CORNERBUILD:
				done = checkpoint == CORNERS.length && onPad(mc, fx, fz, 1);
				break;
			case SAFETOWER:
				// Finishes on the ground at least TOWER_H + 1 above ay; with ay 64 that needs y ≥
				// 79.99.
				done = mc.field_71439_g.field_70122_E && y >= fy + 1 - 0.01;
				// Airborne and more than 2.5 below the highest y reached counts as knocked down;
				// towerMax restarts at the standing height for the next try.
				if (!mc.field_71439_g.field_70122_E && y < towerMax - 2.5) { falls++; started = false; status = "\u00a7h" + tr("Runtergesto\u00dfen \u2013 neuer Versuch", "Knocked down \u2013 try again"); resetLater(srv); towerMax = ay + 1; return; }
				towerMax = Math.max(towerMax, y);
				break;
			default:
				// RUN, JUMPAROUND and WALLRUN finish on the ground within 1.6 blocks of the gold
				// pad centre, at platform height or above.
				done = mc.field_71439_g.field_70122_E && Math.abs(x - (fx + 0.5)) <= 1.6
					&& Math.abs(z - (fz + 0.5)) <= 1.6 && y >= ay + 0.9;
		}
		// The result counts only when LANDING settles on the finish check combined with
		// techniqueReady. Locale.GERMANY formats 8.4 seconds as "8,40 s".
		if (LANDING.settle(mc.field_71439_g.field_70173_aa, done && techniqueReady(mc.field_71439_g))) {
			double secs = (now - startMs) / 1000.0;
			Course t = c;
			chat(title(t) + ": \u00a7f"
				+ String.format(java.util.Locale.GERMANY, "%.2f s", secs)
				+ (falls > 0 ? " \u00a77(" + falls + tr(" Abst\u00fcrze)", " falls)") : ""));
			// Ergebnis melden.
			de.dranetor.client.module.general.TrainingDrills.reportExternal(key(t), secs, true);
			stop();
		}
	}

	private static boolean onPad(Minecraft mc, int x, int z, int radius) {
		// The feet block is taken 0.05 below the player so it is the block they stand on; radius 1
		// accepts any block of a 3x3 pad at height ay.
		BlockPos feet = new BlockPos(mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u - 0.05, mc.field_71439_g.field_70161_v);
		return mc.field_71439_g.field_70122_E && feet.func_177956_o() == ay
			&& Math.abs(feet.func_177958_n() - x) <= radius
			&& Math.abs(feet.func_177952_p() - z) <= radius;
	}

	/** Schaltet die Parcours-Wegpunkte live mit. Gezaehlt wird nur, wenn der Spieler
	 *  auf einem Block steht. */
	private static void observeRoute(EntityPlayer actor) {
		// Nothing is counted in the air, so jumping over a waypoint does not reach it.
		if (!actor.field_70122_E) return;
		// Turn points must be reached in the order of CORNERS: within 1.4 blocks of the pad
		// centre, within 0.3 of standing height, with a block underfoot.
		if (course == Course.CORNERBUILD && checkpoint < CORNERS.length) {
			int[] corner = CORNERS[checkpoint];
			if (Math.abs(actor.field_70165_t - ax - corner[0] - 0.5) <= 1.4
				&& Math.abs(actor.field_70161_v - az - corner[1] - 0.5) <= 1.4
				&& Math.abs(actor.field_70163_u - ay - 1) < 0.3
				&& !actor.field_70170_p.func_175623_d(new BlockPos(actor.field_70165_t,
					actor.field_70163_u - 0.05, actor.field_70161_v)))
				checkpoint++;
		}
		// Uses the same rules as the turn points, with a wider 1.6 tolerance.
		if (routeStep >= ROUTE.size()) return;
		BlockPos point = ROUTE.get(routeStep);
		if (Math.abs(actor.field_70165_t - point.func_177958_n() - 0.5) <= 1.6
			&& Math.abs(actor.field_70161_v - point.func_177952_p() - 0.5) <= 1.6
			&& Math.abs(actor.field_70163_u - point.func_177956_o() - 1) < 0.3
			&& !actor.field_70170_p.func_175623_d(new BlockPos(actor.field_70165_t,
				actor.field_70163_u - 0.05, actor.field_70161_v)))
			routeStep++;
	}

	private static boolean techniqueReady(EntityPlayer actor) {
		// Checked only on the ground, after done is already true in onTick.
		if (course == null || !actor.field_70122_E) return false;
		if (course == Course.BRIDGESTART) {
			// Each of the five columns ax+3..ax+7 needs at least one recorded player block still
			// standing at height ay, somewhere between z-2 and z+2.
			for (int x = 3; x <= 7; x++) {
				boolean built = false;
				for (int z = -2; z <= 2; z++) {
					BlockPos block = new BlockPos(ax + x, ay, az + z);
					if (PLAYER_BLOCKS.contains(block) && actor.field_70170_p.func_180495_p(block)
						.func_177230_c() == Blocks.field_150325_L) built = true;
				}
				if (!built) return false;
			}
			return true;
		}
		if (course == Course.SAFETOWER) {
			BlockPos support = new BlockPos(actor.field_70165_t, actor.field_70163_u - 0.05,
				actor.field_70161_v);
			// Needs at least TOWER_H recorded blocks, a position within 1.6 of the tower column,
			// and standing on a recorded player block of the counted type.
			return PLAYER_BLOCKS.size() >= TOWER_H && Math.abs(actor.field_70165_t - ax - 0.5) <= 1.6
				&& Math.abs(actor.field_70161_v - az - 0.5) <= 1.6 && PLAYER_BLOCKS.contains(support)
				&& actor.field_70170_p.func_180495_p(support).func_177230_c() == Blocks.field_150325_L;
		}
		if (course == Course.CORNERBUILD)
			return checkpoint == CORNERS.length && PLAYER_BLOCKS.size() >= CORNERS.length + 1;
		// The other courses need every waypoint; RUN also needs at least 3 placed blocks, while
		// JUMPAROUND, WALLRUN and RETURNSPRINT need no blocks.
		return routeStep == ROUTE.size() && (course != Course.RUN || PLAYER_BLOCKS.size() >= 3);
	}

	/** Setzt den Spieler auf dem Server-Thread zum Start zurueck. */
	private static void resetLater(net.minecraft.server.MinecraftServer srv) {
		// The client-side part runs at once, so onTick waits for arrival again.
		LANDING.reset(0, 0, false);
		arrived = false;
		java.util.UUID id = player;
		srv.func_152344_a(() -> {
			net.minecraft.entity.player.EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
			// Skipped when stop ran in between, so a finished or cancelled course is not rebuilt
			// onto the player.
			if (sp != null && course != null) reset(sp);
		});
	}

	/** Kein Fallschaden fuer den Spieler waehrend einer Uebung. */
	@SubscribeEvent
	public void onHurt(LivingHurtEvent e) {
		// Only server-side damage to the training player from the fall damage source is cancelled.
		if (course != null && !e.entityLiving.field_70170_p.field_72995_K
			&& e.entityLiving.func_110124_au().equals(player)
			&& e.source == net.minecraft.util.DamageSource.field_76379_h)
			e.setCanceled(true);
	}

	private static List<String> hudLines() {
		Course c = course;
		java.util.List<String> l = new java.util.ArrayList<>();
		if (c == null) return l;
		l.add("\u00a7l\u00a76" + title(c));
		// Seconds since startMs with one decimal and a comma, "0,0" before the timer starts, plus
		// the number of falls once there is one.
		l.add("\u00a77" + tr("Zeit ", "Time ") + "\u00a7f"
			+ (started ? String.format(java.util.Locale.GERMANY, "%.1f", (System.currentTimeMillis() - startMs) / 1000.0) : "0,0")
			+ " s" + (falls > 0 ? " \u00a78\u00b7 \u00a7h" + falls + "\u00d7" : ""));
		if (c == Course.RETURNSPRINT)
			l.add(checkpoint == 0 ? tr("Zur Goldplattform", "Reach the gold platform")
				: tr("Zur\u00fcck zum Start", "Return to the start"));
		else if (c == Course.CORNERBUILD)
			l.add(tr("Wendepunkte ", "Turn points ") + checkpoint + "/" + CORNERS.length);
		if (!status.isEmpty()) l.add(status);
		return l;
	}

	/** Diagnosezugriff, ohne Modulinterna dauerhaft freizugeben. */
	static String debugState() {
		// The regex removes each section sign and the code character after it, so the status is
		// shown without formatting codes.
		return (course == null ? "-" : title(course)) + " gestartet " + started
			+ " Abst\u00fcrze " + falls + " | " + status.replaceAll("\u00a7.", "");
	}

	/**
	 * The order is finish x, y, z and then start x, y, z.
	 */
	static int[] debugFinish() { return new int[] { fx, fy, fz, ax, ay, az }; }
}
