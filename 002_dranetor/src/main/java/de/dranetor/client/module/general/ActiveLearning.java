/*
 * Runs five short training activities in the training world, each as one Session held in a static
 * field. start checks that nothing else is running, leaves the current server if needed and opens
 * the training world; begin then creates the Session and hands prepare to the server, which
 * snapshots the player, equips them and queues a block plan. serverTick writes that plan in
 * bounded batches before finishBuild spawns the bot or labels and moves the player in. Once
 * clientTick sees the player over the built floor, the tick, placement and attack handlers score
 * the run through ActiveLearningRules and TechniqueProof, and sync copies the scores into fields
 * the HUD reads. stop or a logout moves the session into closing, and cleanup removes what was
 * built, restores the captured player state and reports a Result to any listener.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.ReplayOpen;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.module.general.fake.ActionPack;
import de.dranetor.client.module.general.fake.FakePlayer;
import de.dranetor.client.module.general.fake.FakePlayers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.server.S09PacketHeldItemChange;
import net.minecraft.potion.Potion;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * Short learning activities in the training world: recording a movement profile, a mirror opponent,
 * fading placement guides, a multitasking course and a precision measurement run.
 */
public final class ActiveLearning {

	/**
	 * Mode decides the course shape in geometry, the loadout in prepare and which handlers score.
	 * RECORD and MIRROR share the glass arena; FADE and MEASURE share the gap course.
	 */
	public enum Mode { RECORD, MIRROR, FADE, DUAL, MEASURE }
	/** Aggregate result of one run. */
	public static final class Result {
		public final long seed;
		public final int attempts;
		public final int successes;
		public final int errors;
		public final int activeTicks;
		/**
		 * Every Result built in this class passes 0 here, both in rejected and in cleanup.
		 */
		public final int assistLevel;
		/**
		 * cleanup sets this only when the session finished and the precision rules also report
		 * finished; a rejected start always reports false.
		 */
		public final boolean completed;
		Result(long seed, int attempts, int successes, int errors, int activeTicks, int assistLevel,
				boolean completed) {
			this.seed = seed;
			this.attempts = attempts;
			this.successes = successes;
			this.errors = errors;
			this.activeTicks = activeTicks;
			this.assistLevel = assistLevel;
			this.completed = completed;
		}
	}
	/**
	 * Both rejected starts and cleanup invoke this through a task posted to the client Minecraft
	 * object, not directly from the caller.
	 */
	public interface TrialListener { void finished(Result result); }

	/**
	 * The horizontal origin of every course. geometry offsets, precisionTarget, label and the
	 * bounds check in serverTick are all relative to it; the height comes per session from
	 * freeHeight.
	 */
	static final int X = 1920, Z = 1120;
	/**
	 * session is the running activity. closing holds a session that stop or logout has detached
	 * but whose cleanup has not finished, so active() stays true until restoration is done and a
	 * new start cannot overlap it.
	 */
	private static volatile Session session;
	private static volatile Session closing;
	/**
	 * registered keeps the handler from being registered twice. menuKey holds the stop key state
	 * from the previous client tick, so the menu opens only on a fresh press.
	 */
	private static boolean registered, menuKey;

	/**
	 * All state of one run. The volatile fields are written by the server-side handlers and read
	 * by the client tick and HUD handlers.
	 */
	static final class Session {
		final Mode mode; final long seed; final UUID player; final World clientWorld; final MinecraftServer server;
		final TrialListener listener; final MirrorProfile mirror;
		final MirrorProfile.Recorder recorder = new MirrorProfile.Recorder();

		/**
		 * A client-side snapshot taken in the constructor, so stop can put abilities and slot back
		 * at once, apart from the server-side snapshot taken in prepare.
		 */
		final NBTTagCompound clientAbilities = new NBTTagCompound();
		final int clientSlot;
		/**
		 * plan and states are parallel lists, where states[i] is the block for plan[i]. serverTick
		 * consumes both through writeIndex and clears them once done. blocks collects every
		 * written block and every accepted placement so cleanup can remove them.
		 */
		final List<BlockPos> plan = new ArrayList<>();
		final List<IBlockState> states = new ArrayList<>();
		final Set<BlockPos> blocks = new HashSet<>();
		/**
		 * Entity ids of the armor-stand labels; cleanup removes all of them, and marker removes
		 * the FADE marker early.
		 */
		final Set<Integer> labels = new HashSet<>();
		/**
		 * Constructed with true only in FADE mode. It scores FADE and MEASURE placements, and
		 * cleanup builds the Result from it in every mode.
		 */
		final ActiveLearningRules.Precision precision;
		final ActiveLearningRules.Dual dual = new ActiveLearningRules.Dual();
		/**
		 * Used by the DUAL goal check and by MEASURE crossings; measureCrossing resets it after
		 * each counted target.
		 */
		final TechniqueProof landing = new TechniqueProof();

		/**
		 * ready is set once the plan is built, arrived once the client sees the player over the
		 * course floor, and finished once the run is scored. cleaned makes cleanup run only once.
		 */
		volatile WorldServer world; volatile FakePlayer bot; volatile boolean ready, arrived, finished, cleaned, recordingSaved;
		/**
		 * Most of these are copies of the rule objects' counters, refreshed by sync, so the HUD
		 * reads plain values.
		 */
		volatile int y, activeTicks, correct, errors, assist, bridge, looks, slots, cue, attentionErrors,
				recordSamples, recordAttacks, ownHits, botHits;
		volatile String message = "";

		/**
		 * lastPlayerHit and lastBotHit start at -100 so the first hit passes the 10-tick gap in
		 * attack. marker -1 means no FADE marker exists. shownTarget -1 forces marker to redraw.
		 */
		int writeIndex, selected, lastPlayerHit = -100, lastBotHit = -100, marker = -1, shownTarget = -1;
		/**
		 * The three tick counters count consecutive ticks in attention. checkedSlot -1 makes the
		 * first slot seen for a cue count as a change. crossed counts the MEASURE targets the
		 * player has stood on.
		 */
		int lookTicks, slotTicks, wrongLookTicks, checkedSlot = -1, crossed;
		/**
		 * captured is set only after the whole server snapshot is taken, so cleanup restores
		 * nothing if prepare failed before that point.
		 */
		boolean captured; WorldSettings.GameType oldMode; NBTTagCompound abilities, food; float health; NBTTagList inventory;
		/**
		 * hud caches the drawn lines until nextHud passes or the width changes. random is seeded
		 * from seed, so the mirror side choices repeat for the same seed.
		 */
		String[] hud; long nextHud; int hudWidth; final Random random; float botSide;

		/**
		 * Runs in begin and reads the client player. mirror takes the static profile as it is at
		 * that moment, so a profile saved later does not change a running session.
		 */
		Session(Mode mode, long seed, TrialListener listener, Minecraft mc) {
			this.mode = mode;
			this.seed = seed;
			this.listener = listener;
			this.mirror = profile;
			this.player = mc.field_71439_g.func_110124_au();
			this.clientWorld = mc.field_71441_e;
			this.server = mc.func_71401_C();
			mc.field_71439_g.field_71075_bZ.func_75091_a(clientAbilities);
			this.clientSlot = mc.field_71439_g.field_71071_by.field_70461_c;
			this.precision = new ActiveLearningRules.Precision(mode == Mode.FADE);
			this.random = new Random(seed);
			landing.reset(0, 0, false);
		}
	}

	private ActiveLearning() {}

	/**
	 * Picks the text on each call, so HUD lines follow a language switch at their next rebuild.
	 */
	static String tr(String de, String en) { return Lang.english() ? en : de; }

	public static void register() {
		if (!registered) { registered = true; SafeEvents.register(new ActiveLearning()); }
	}

	/**
	 * True while a run is live and also while a closed session still awaits cleanup.
	 */
	public static boolean active() { return session != null || closing != null; }
	static Session state() { return session; }

	/**
	 * Loads the profile before the screen opens. loadProfile returns early once it has already
	 * read the current data file.
	 */
	public static void openMirror(GuiScreen parent) {
		loadProfile();
		Minecraft.func_71410_x().func_147108_a(new ActiveLearningScreen(parent, Mode.MIRROR));
	}

	public static void openFade(GuiScreen parent) {
		Minecraft.func_71410_x().func_147108_a(new ActiveLearningScreen(parent, Mode.FADE));
	}

	public static void openDual(GuiScreen parent) {
		Minecraft.func_71410_x().func_147108_a(new ActiveLearningScreen(parent, Mode.DUAL));
	}

	public static void open(GuiScreen parent, Mode mode) {
		Minecraft.func_71410_x().func_147108_a(new ActiveLearningScreen(parent, mode));
	}

	public static String title(Mode mode) {
		return mode == Mode.RECORD ? tr("Bewegungsprofil aufnehmen", "Record movement profile") :
				(mode == Mode.MIRROR ? tr("Spiegelgegner", "Mirror opponent") :
				(mode == Mode.FADE ? tr("Hilfen abbauen", "Fade the guides") :
				(mode == Mode.DUAL ? tr("Multitasking-Parcours", "Multitasking course") :
				tr("Präzisions-Messlauf", "Precision measurement"))));
	}

	/**
	 * Both accessors go through loadProfile, so they return null until a valid profile file
	 * exists.
	 */
	public static boolean hasProfile() { loadProfile(); return profile != null; }
	public static MirrorProfile profile() { loadProfile(); return profile; }

	private static MirrorProfile profile;
	private static File profileFile;

	/**
	 * Caches by path and returns early when the data file equals the last one chosen. A new path
	 * clears profile first, so a missing file, a file over 4096 bytes, a schema other than 1 or
	 * any parse failure leaves profile null. An exception is only logged by its class name.
	 */
	private static void loadProfile() {
		if (ClientConfig.dir() == null) return;
		File file = ClientConfig.dataFile("learning-mirror-profile-v1.json");
		if (file.equals(profileFile)) return;
		profileFile = file; profile = null;
		if (!file.isFile() || file.length() > 4096) return;
		try {
			JsonObject j = new JsonParser().parse(JsonFiles.read(file)).getAsJsonObject();
			if (j.get("schema").getAsInt() != 1) return;
			profile = new MirrorProfile(j.get("samples").getAsInt(),
					j.get("moving").getAsInt(), j.get("strafe").getAsInt(), j.get("left").getAsInt(),
					j.get("sprint").getAsInt(), j.get("switch").getAsInt(), j.get("attack").getAsInt());
		} catch (Exception e) { BwLog.LOG.info("Mirror profile not loaded: " + e.getClass().getSimpleName()); }
	}

	/**
	 * Writes to profileFile, the path loadProfile last chose. profile is replaced only after the
	 * write succeeds, so memory and disk hold the same values. The boolean drives the RECORD
	 * result message in clientTick.
	 */
	private static boolean saveProfile(MirrorProfile value) {
		JsonObject j = new JsonObject();
		j.addProperty("schema", 1); j.addProperty("samples", value.samples);
		j.addProperty("moving", value.moving); j.addProperty("strafe", value.strafePercent);
		j.addProperty("left", value.leftPercent); j.addProperty("sprint", value.sprintPercent);
		j.addProperty("switch", value.switchTicks); j.addProperty("attack", value.attackTicks);
		try { JsonFiles.writeAtomic(profileFile, j.toString()); profile = value; return true; }
		catch (Exception e) { BwLog.LOG.warn("Mirror profile not saved", e); return false; }
	}

	/**
	 * Does nothing when there is no client player.
	 */
	private static void notice(String text) {
		EntityPlayer p = Minecraft.func_71410_x().field_71439_g; if (p != null)
			p.func_145747_a(new ChatComponentText(text));
	}

	/**
	 * Non-measure runs always use the same seed, so the session Random and every
	 * ActiveLearningRules.side call get the same input on each start.
	 */
	public static void start(Mode mode) { start(mode, 20903L, null); }
	public static void startMeasure(long seed, TrialListener callback) { start(Mode.MEASURE, seed, callback); }

	/**
	 * A start while another session is active, or with a null mode, is reported to the callback as
	 * a zero Result. A MIRROR start without a saved profile only posts a chat notice and returns.
	 */
	private static void start(Mode mode, long seed, TrialListener callback) {
		loadProfile();
		if (mode == null || active()) { rejected(seed, callback); return; }
		if (mode == Mode.MIRROR && profile == null) {
			notice(tr("Nimm zuerst dein eigenes Bewegungsprofil auf.",
					"Record your own movement profile first.")); return; }
		if (RogueDraft.active() || ReplayPractice.active() || SkillAssessment.active()
				|| (TrainingWorld.active() && TrainingWorld.busy())) {
			notice(tr("Beende zuerst deine laufende Übung.", "End your current activity first."));
			rejected(seed, callback); return;
		}
		// Outside the training world, the current server is left first. Inside that callback
		// active() is checked again, because another start may have begun in the meantime; only
		// then does the training world open and begin run.
		if (!TrainingWorld.active()) {
			ReplayOpen.leaveServer(Minecraft.func_71410_x().field_71462_r, () -> {
				if (active() || RogueDraft.active()) { rejected(seed, callback); return; }
				TrainingWorld.open(() -> begin(mode, seed, callback));
			});
		} else begin(mode, seed, callback);
	}

	/**
	 * The Result is posted as a client task rather than delivered directly, so the listener never
	 * runs inside the start call.
	 */
	private static void rejected(long seed, TrialListener callback) {
		if (callback != null) Minecraft.func_71410_x().func_152344_a(() ->
				callback.finished(new Result(seed, 0, 0, 0, 0, 0, false)));
	}

	/**
	 * Every precondition is checked again, because begin can run after the asynchronous world
	 * opening. It also needs a client player and an integrated server for which the final server
	 * check is false.
	 */
	private static void begin(Mode mode, long seed, TrialListener callback) {
		Minecraft mc = Minecraft.func_71410_x();
		if (active() || RogueDraft.active() || ReplayPractice.active() || SkillAssessment.active()
				|| !TrainingWorld.active() || TrainingWorld.busy() || mc.field_71439_g == null
				|| mc.func_71401_C() == null || mc.func_71401_C().func_71344_c()) {
			rejected(seed, callback); return; }
		register();
		TrainingPlatforms.cancelFlight();
		// session is published before prepare runs, so active() blocks any further start while the
		// course is built. Passing null closes the open screen.
		Session s = new Session(mode, seed, callback, mc); session = s; mc.func_147108_a(null);
		s.server.func_152344_a(() -> prepare(s));
	}

	/**
	 * Runs as a server task. It returns if another session replaced this one, and stops on the
	 * client when the player is missing or not in the training world. Any exception is logged and
	 * stops the run through a client task; captured is set only after the snapshot, so cleanup
	 * restores exactly what was taken.
	 */
	private static void prepare(final Session s) {
		EntityPlayerMP p = s.server.func_71203_ab().func_177451_a(s.player);
		if (session != s) return;
		if (p == null || !TrainingWorld.isTrainingWorld(p.field_70170_p)) {
			Minecraft.func_71410_x().func_152344_a(() -> { if (session == s) stop(); }); return;
		}
		try {
			s.world = (WorldServer) p.field_70170_p;
			// MEASURE runs refuse to start under any of these three effects, or when either
			// ability value differs. serverTick repeats the same test every tick, so gaining an
			// effect mid-run also ends it.
			if (s.mode == Mode.MEASURE && (p.func_70644_a(Potion.field_76424_c)
					|| p.func_70644_a(Potion.field_76421_d)
					|| p.func_70644_a(Potion.field_76430_j)
					|| Math.abs(p.field_71075_bZ.func_75094_b() - 0.1F) > 0.0001F
					|| p.field_71075_bZ.field_75100_b)) {
				s.message = tr("Messlauf braucht normale Bewegung ohne Effekte.",
						"Measurement needs normal movement without effects.");
				Minecraft.func_71410_x().func_152344_a(() -> { if (session == s) stop(); });
				return; }
			for (int cx = 119; cx <= 121; cx++) for (int cz = 69; cz <= 70; cz++) s.world.func_72964_e(cx, cz);
			// Find a free height for the whole course area.
			s.y = TrainingDrills.freeHeight(s.world, X - 10, Z - 9, X + 30, Z + 9, 1, 7, 100);
			// freeHeight returns a negative value when it finds no height; the throw sends the
			// failure to the catch below, which stops the session.
			if (s.y < 0) throw new IllegalStateException("No learning area");
			// The game mode, inventory, selected slot, abilities, food and health are copied
			// before anything changes, and cleanup restores them in this same set.
			s.oldMode = p.field_71134_c.func_73081_b();
			s.inventory = p.field_71071_by.func_70442_a(new NBTTagList());
			s.selected = p.field_71071_by.field_70461_c;
			s.abilities = new NBTTagCompound(); p.field_71075_bZ.func_75091_a(s.abilities);
			s.food = new NBTTagCompound(); p.func_71024_bL().func_75117_b(s.food);
			s.health = p.func_110143_aJ();
			s.captured = true;
			p.func_71033_a(WorldSettings.GameType.SURVIVAL);
			p.field_71075_bZ.field_75100_b = false; p.field_71075_bZ.field_75101_c = false;
			p.field_71075_bZ.field_75102_a = s.mode != Mode.RECORD && s.mode != Mode.MIRROR;
			p.func_71016_p(); p.field_71071_by.func_174888_l();
			// RECORD and MIRROR get one item in slot 0. The other modes get 64 wool in slot 0 plus
			// two tools in slots 1 and 2, which the DUAL cues ask the player to select.
			if (s.mode == Mode.RECORD || s.mode == Mode.MIRROR) {
				p.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151041_m));
			} else {
				p.field_71071_by.func_70299_a(0, new ItemStack(Blocks.field_150325_L, 64, 5));
				p.field_71071_by.func_70299_a(1, new ItemStack(Items.field_151041_m));
				p.field_71071_by.func_70299_a(2, new ItemStack(Items.field_151035_b));
			}
			// MEASURE overwrites slots 0–2 with 32 wool each, of metadata 0, 5 and 10. placement
			// demands slot correct % 3, so the player cycles through the three stacks.
			if (s.mode == Mode.MEASURE) for (int i = 0; i < 3; i++) p.field_71071_by.func_70299_a(i,
					new ItemStack(Blocks.field_150325_L, 32, i * 5));
			// Selects slot 0 on the server and sends the held-item packet, so the client shows the
			// same slot.
			p.field_71071_by.field_70461_c = 0; p.field_71069_bz.func_75142_b();
			p.field_71135_a.func_147359_a(new S09PacketHeldItemChange(0));
			geometry(s);
		} catch (Throwable failure) {
			BwLog.LOG.error("Learning course failed", failure);
			Minecraft.func_71410_x().func_152344_a(() -> { if (session == s) {
				notice(tr("Übung konnte nicht starten.", "Could not start practice.")); stop(); } });
		}
	}

	/**
	 * Queues one block at a position relative to X, the session height and Z. For example put(s,
	 * 3, 0, 1, …) queues (1923, s.y, 1121).
	 */
	private static void put(Session s, int x, int y, int z, IBlockState state) {
		s.plan.add(new BlockPos(X + x, s.y + y, Z + z)); s.states.add(state);
	}

	/**
	 * Fills the inclusive rectangle at relative height 0.
	 */
	private static void floor(Session s, int x0, int x1, int z0, int z1, IBlockState state) {
		for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) put(s, x, 0, z, state);
	}

	/**
	 * The arena is a 15 by 13 floor walled with glass four high at z ±7 and x ±8. DUAL builds a
	 * start pad at x −3..0, a goal pad at x 13..16, and cue blocks at x 1, 4, 7 and 10 on both z
	 * ±5. The gap course is a floor from x −2 to 28, 7 wide; its twelve entries at x 3, 5 … 25
	 * come after the floor in the plan, so serverTick writes them over the floor there.
	 */
	private static void geometry(Session s) {
		IBlockState stone = Blocks.field_150417_aV.func_176223_P();
		if (s.mode == Mode.RECORD || s.mode == Mode.MIRROR) {
			floor(s, -7, 7, -6, 6, stone);
			for (int y = 1; y <= 4; y++) { for (int x = -8; x <= 8; x++) {
				put(s, x, y, -7, Blocks.field_150359_w.func_176223_P());
				put(s, x, y, 7, Blocks.field_150359_w.func_176223_P()); }
			for (int z = -6; z <= 6; z++) { put(s, -8, y, z, Blocks.field_150359_w.func_176223_P());
				put(s, 8, y, z, Blocks.field_150359_w.func_176223_P()); } }
		} else if (s.mode == Mode.DUAL) {
			floor(s, -3, 0, -2, 2, stone); floor(s, 13, 16, -2, 2, Blocks.field_150340_R.func_176223_P());
			// The x offsets 1 + 3c line up with the labels at 1.5 + 3c in finishBuild and with the
			// look target in attention.
			for (int c = 0; c < 4; c++) for (int z : new int[] { -5, 5 }) put(s, 1 + c * 3, 0, z, Blocks.field_150368_y.func_176223_P());
		} else {
			floor(s, -2, 28, -3, 3, stone);
			for (int i = 0; i < 12; i++) put(s, 3 + i * 2, 0, ActiveLearningRules.side(s.seed, i), Blocks.field_150350_a.func_176223_P());
		}
	}

	/**
	 * Builds an armor stand and round-trips it through NBT: the state is written out, four flags
	 * are set and the stand reads it back. In FADE mode the newest label becomes the marker that
	 * marker later removes.
	 */
	private static void label(Session s, double x, double y, double z, String name) {
		EntityArmorStand e = new EntityArmorStand(s.world); NBTTagCompound n = new NBTTagCompound();
		e.func_70109_d(n); n.func_74757_a("Invisible", true); n.func_74757_a("NoGravity", true);
		n.func_74757_a("Marker", true); n.func_74757_a("Invulnerable", true); e.func_70020_e(n);
		e.func_70107_b(X + x, s.y + y, Z + z); e.func_96094_a(name); e.func_174805_g(true);
		s.world.func_72838_d(e); s.labels.add(Integer.valueOf(e.func_145782_y()));
		if (s.mode == Mode.FADE) s.marker = e.func_145782_y();
	}

	/**
	 * RECORD and MIRROR spawn a bot at X + 4.5, eight blocks from the player's arrival at X − 3.5.
	 * Only MIRROR attaches mirrorBrain. DUAL places eight colour labels above the cue blocks.
	 * ready is set last, so serverTick switches from building to play only after everything is in
	 * place.
	 */
	private static void finishBuild(Session s, EntityPlayerMP p) {
		if (s.mode == Mode.RECORD || s.mode == Mode.MIRROR) {
			s.bot = FakePlayers.spawn(s.world, s.mode == Mode.RECORD ? "Ascy Aufnahme" : "Dein Rhythmus", X + 4.5, s.y + 1, Z + 0.5, 90);
			s.bot.field_71075_bZ.field_75102_a = false; s.bot.actions.attackBlocks = false;
			s.bot.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151041_m));
			if (s.mode == Mode.MIRROR) s.bot.brain = () -> mirrorBrain(s);
		} else if (s.mode == Mode.DUAL) for (int c = 0; c < 4; c++) {
			label(s, 1.5 + c * 3, 2.4, -4.5, "\u00a7c" + tr("ROT", "RED"));
			label(s, 1.5 + c * 3, 2.4, 5.5, "\u00a79" + tr("BLAU", "BLUE"));
		}
		TrainingPlatforms.arrive(p, X + (s.mode == Mode.MIRROR || s.mode == Mode.RECORD ? -3.5 : -0.5), s.y + 1, Z + 0.5, -90, 10);
		s.ready = true; sync(s);
	}

	/** Drives the mirror bot from the recorded movement profile. */
	private static void mirrorBrain(Session s) {
		// Stops all bot actions whenever the run is not live: paused, not yet arrived, finished or
		// replaced.
		FakePlayer b = s.bot; EntityPlayerMP p = s.server.func_71203_ab().func_177451_a(s.player);
		if (b == null || p == null || session != s || s.finished || !s.arrived
				|| Minecraft.func_71410_x().func_147113_T()) { if (b != null) b.actions.stopAll(); return; }
		MirrorProfile m = s.mirror;
		// A new strafe side is drawn every switchTicks active ticks. With leftPercent 30 it is 1
		// with 30% chance, and −1 otherwise.
		if (s.activeTicks % m.switchTicks == 0) s.botSide = s.random.nextInt(100) < m.leftPercent ? 1 : -1;
		b.actions.lookAt(p.field_70165_t, p.field_70163_u + p.func_70047_e(), p.field_70161_v);
		b.actions.reach = 3;
		b.actions.attackBlocks = false;
		// Compares squared distance with 2.3² = 5.29, so the bot walks forward at 0.8 until it is
		// within 2.3 blocks, then creeps at 0.1.
		b.actions.forward = b.func_70068_e(p) > 2.3 * 2.3 ? .8F : .1F;
		// Uses the position in each 100-tick cycle. With strafePercent 25 the bot strafes during
		// ticks 0–24 of every hundred; sprinting works the same way.
		b.actions.strafe = s.activeTicks % 100 < m.strafePercent ? s.botSide : 0;
		b.actions.sprint = s.activeTicks % 100 < m.sprintPercent;
		if (s.activeTicks % m.attackTicks == 0) b.actions.once(ActionPack.Type.ATTACK);
	}

	/**
	 * Only the END phase counts, and only while the session player is in the session world.
	 */
	@SubscribeEvent public void serverTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		final Session s = session; if (s == null || s.world == null) return;
		EntityPlayerMP p = s.server.func_71203_ab().func_177451_a(s.player);
		if (p == null || p.field_70170_p != s.world || session != s) return;
		if (!s.ready) {
			// Writes at most 128 blocks per tick and stops early after about 6 ms, so a large plan
			// spreads over several ticks. When the last entry is written, the lists are cleared
			// and finishBuild runs once.
			int count = 0; long until = System.nanoTime() + 6_000_000L;
			while (s.writeIndex < s.plan.size() && count++ < 128) {
				BlockPos pos = s.plan.get(s.writeIndex); s.world.func_180501_a(pos, s.states.get(s.writeIndex++), 2); s.blocks.add(pos);
				if (System.nanoTime() >= until) return; }
			if (s.writeIndex == s.plan.size()) { s.plan.clear(); s.states.clear(); finishBuild(s, p); }
			return; }
		// Active ticks count only after arrival, while unfinished and unpaused. At 24000 the run
		// stops through a client task.
		if (!s.arrived || s.finished || Minecraft.func_71410_x().func_147113_T()) return;
		if (++s.activeTicks >= 24000) { s.message = tr("Zeitlimit erreicht. Starte einen frischen Versuch.",
				"Time limit reached. Start a fresh attempt."); Minecraft.func_71410_x().func_152344_a(() -> { if (session == s) stop(); }); return; }
		if (s.mode == Mode.MEASURE && (p.func_70644_a(Potion.field_76424_c)
			|| p.func_70644_a(Potion.field_76421_d)
			|| p.func_70644_a(Potion.field_76430_j)
			|| Math.abs(p.field_71075_bZ.func_75094_b() - 0.1F) > 0.0001F
			|| p.field_71075_bZ.field_75100_b)) {
			s.message = tr("Bewegungseffekt: Messlauf nicht vergleichbar.",
					"Movement effect: measurement is not comparable.");
			Minecraft.func_71410_x().func_152344_a(() -> { if (session == s) stop(); }); return; }
		// Leaving the box (height s.y − 5 to s.y + 8, x from X − 10 to X + 32, |z − Z| over 9)
		// counts as a fall. retryFade removes any FADE blocks whose targets the fall rolled back.
		// Motion and fall distance are cleared before the player is moved back to the start.
		if (p.field_70163_u < s.y - 5 || p.field_70163_u > s.y + 8 || p.field_70165_t < X - 10 || p.field_70165_t > X + 32 || Math.abs(p.field_70161_v - Z) > 9) {
			if (s.mode == Mode.DUAL) s.dual.fall(); else {
				int before = s.precision.correct(); s.precision.fall(); retryFade(s, before); } sync(s); p.field_70179_y = 0; p.field_70181_x = 0; p.field_70159_w = 0; p.field_70143_R = 0;
			TrainingPlatforms.arrive(p, X - .5, s.y + 1, Z + .5, -90, 5); return; }
		if (s.mode == Mode.DUAL) attention(s, p);
		// DUAL completes when TechniqueProof.settle accepts the result of dual.finished, which is
		// fed whether the player stands on the goal pad block past X + 13.
		if (s.mode == Mode.DUAL && s.landing.settle(s.activeTicks,
				s.dual.finished(p.field_70122_E && p.field_70165_t >= X + 13
				&& s.world.func_180495_p(new BlockPos(p.field_70165_t, p.field_70163_u - .1, p.field_70161_v)).func_177230_c() == Blocks.field_150340_R)))
			complete(s);
		if (s.mode == Mode.FADE) marker(s);
		if (s.mode == Mode.MEASURE) measureCrossing(s, p);
	}

	/**
	 * Target i lies at x = X + 3 + 2i, at floor height, on the side chosen for i; for example
	 * target 4 is at x 1931.
	 */
	static BlockPos precisionTarget(Session s, int target) {
		return new BlockPos(X + 3 + target * 2, s.y, Z + ActiveLearningRules.side(s.seed, target));
	}

	/**
	 * FADE only. Removes the placed blocks between the new and the old correct count; if correct
	 * drops from 7 to 5, targets 5 and 6 are cleared. Resetting shownTarget makes marker redraw.
	 */
	private static void retryFade(Session s, int before) {
		if (s.mode != Mode.FADE) return;
		for (int target = s.precision.correct(); target < before; target++)
			s.world.func_175698_g(precisionTarget(s, target));
		s.shownTarget = -1;
	}

	static void measureCrossing(Session s, EntityPlayerMP p) { measureCrossing(s, p, s.activeTicks); }

	/**
	 * Only targets already placed can be crossed (crossed < correct). The block 0.05 below the
	 * feet must be that target and must be wool, and settle must accept the landing. crossed then
	 * advances, landing resets, and the twelfth crossing completes the run.
	 */
	static void measureCrossing(Session s, EntityPlayerMP p, int tick) {
		if (s.crossed >= s.precision.correct()) return;
		BlockPos target = precisionTarget(s, s.crossed);
		if (s.landing.settle(tick, p.field_70122_E && new BlockPos(p.field_70165_t, p.field_70163_u - .05, p.field_70161_v)
				.equals(target) && s.world.func_180495_p(target).func_177230_c() == Blocks.field_150325_L)) {
			s.crossed++; s.landing.reset(0, 0, false); if (s.crossed == 12) complete(s); }
	}

	/**
	 * Redraws only when the correct count changed. The old marker is always removed; a new one
	 * appears only while assistance is 2 and the course is unfinished, 1.5 above the next target.
	 */
	private static void marker(Session s) {
		if (s.shownTarget == s.precision.correct()) return;
		s.shownTarget = s.precision.correct();
		if (s.marker >= 0) { Entity e = s.world.func_73045_a(s.marker); if (e != null) e.func_70106_y(); s.labels.remove(Integer.valueOf(s.marker)); s.marker = -1; }
		if (s.precision.assistance() == 2 && !s.precision.finished()) {
			label(s, 3.5 + s.precision.correct() * 2, 1.5, ActiveLearningRules.side(s.seed, s.precision.correct()) + 0.5,
					tr("Nächstes Feld", "Next target")); }
	}

	/**
	 * Cue c asks for slot 1 when c is even and slot 2 when odd, and for the label on side(seed,
	 * c). A dot product above 0.94 with no block in the way means looking within about 20 degrees.
	 * Three such ticks call look, three on the opposite label call wrong, and two ticks holding
	 * the wanted slot call select.
	 */
	private static void attention(Session s, EntityPlayerMP p) {
		if (!s.dual.cueActive()) return; int c = s.dual.cues();
		int wantedSlot = 1 + c % 2, wantedSide = ActiveLearningRules.side(s.seed, c);
		Vec3 eye = new Vec3(p.field_70165_t, p.field_70163_u + p.func_70047_e(), p.field_70161_v);
		Vec3 look = p.func_70040_Z();
		Vec3 target = new Vec3(X + c * 3 + 1.5, s.y + 2.4, Z + (wantedSide < 0 ? -4.5 : 5.5));
		boolean sees = look.func_72430_b(target.func_178788_d(eye).func_72432_b()) > .94 && s.world.func_72933_a(eye, target) == null;
		if (sees) { if (++s.lookTicks == 3) s.dual.look(); } else s.lookTicks = 0;
		Vec3 other = new Vec3(target.field_72450_a, target.field_72448_b, Z + (wantedSide < 0 ? 5.5 : -4.5));
		boolean wrongLook = look.func_72430_b(other.func_178788_d(eye).func_72432_b()) > .94 && s.world.func_72933_a(eye, other) == null;
		// Each later step checks cues() == c again, because an earlier call in this tick may have
		// advanced the cue; the old cue must not be scored twice.
		if (wrongLook && s.dual.cues() == c) { if (++s.wrongLookTicks == 3) s.dual.wrong(); } else s.wrongLookTicks = 0;
		if (s.dual.cues() == c) {
			if (p.field_71071_by.field_70461_c == wantedSlot) { if (++s.slotTicks == 2) s.dual.select(); } else s.slotTicks = 0;
			if (s.dual.cues() == c && p.field_71071_by.field_70461_c != s.checkedSlot) {
				s.checkedSlot = p.field_71071_by.field_70461_c;
				// Each change to a slot other than 0 or the wanted one counts as one error;
				// holding it does not add more.
				if (s.checkedSlot != 0 && s.checkedSlot != wantedSlot) s.dual.wrong(); }
		}
		// After the cue advances, every counter resets, so progress never carries over to the next
		// cue.
		if (s.dual.cues() != c) { s.wrongLookTicks = 0; s.slotTicks = 0; s.lookTicks = 0; s.checkedSlot = -1; }
		sync(s);
	}

	/**
	 * Acts on the server side only; RECORD and MIRROR cancel every placement. In the other modes
	 * any placement before arrival, while paused or after the finish is cancelled.
	 */
	@SubscribeEvent public void placement(BlockEvent.PlaceEvent event) {
		Session s = session; if (!valid(s, event.player) || event.world.field_72995_K) return;
		if (s.mode == Mode.FADE || s.mode == Mode.MEASURE || s.mode == Mode.DUAL) {
			if (!s.ready || !s.arrived || s.finished || Minecraft.func_71410_x().func_147113_T()) { event.setCanceled(true); return; }
			int x = event.pos.func_177958_n() - X; int y = event.pos.func_177956_o() - s.y; int z = event.pos.func_177952_p() - Z;
			boolean wool = event.placedBlock.func_177230_c() == Blocks.field_150325_L;
			// MEASURE accepts a block only after every placed target has been crossed and with
			// slot correct % 3 held. A wrong slot is scored as a failed place; merely placing too
			// early is cancelled without a score.
			if (s.mode == Mode.MEASURE && (s.crossed != s.precision.correct()
					|| event.player.field_71071_by.field_70461_c != s.correct % 3)) {
				if (event.player.field_71071_by.field_70461_c != s.correct % 3) { s.precision.place(-1, false); sync(s); }
				event.setCanceled(true); return; }
			int before = s.precision.correct();
			// DUAL bridge blocks at relative y 0 and z 0 map to index x − 1. Precision targets map
			// relative (3 + 2i, 0, side(seed, i)) with i below 12 to index i, so (9, 0, side(seed,
			// 3)) becomes 3. Any other spot passes −1.
			boolean accepted = s.mode == Mode.DUAL
					? s.dual.place(y == 0 && z == 0 ? x - 1 : -1, wool)
					: s.precision.place(y == 0 && x >= 3 && (x - 3) % 2 == 0 && (x - 3) / 2 < 12
						&& z == ActiveLearningRules.side(s.seed, (x - 3) / 2) ? (x - 3) / 2 : -1, wool);
			// Rejected blocks are cancelled and may roll back FADE progress; accepted ones are
			// recorded for cleanup.
			if (!accepted) { event.setCanceled(true); retryFade(s, before); }
			else s.blocks.add(event.pos);
			sync(s);
			if (s.mode == Mode.FADE && s.precision.finished()) complete(s);
		} else { event.setCanceled(true); }
	}

	/**
	 * Stops the session player from breaking any block in the session world.
	 */
	@SubscribeEvent public void breaking(BlockEvent.BreakEvent event) { if (valid(session, event.getPlayer())) event.setCanceled(true); }

	private static boolean valid(Session s, EntityPlayer p) {
		return s != null && p != null && p.field_70170_p == s.world && s.player.equals(p.func_110124_au());
	}

	/**
	 * Any attack on the bot or the session player in the course world is cancelled. A hit is
	 * scored only when it is direct, comes from a living source and TrainingContact.reachable
	 * accepts it for distance 3. Each direction has a 10-tick gap, and MIRROR ends when either
	 * side reaches 5.
	 */
	@SubscribeEvent public void attack(LivingAttackEvent event) {
		final Session s = session; if (s == null || !s.ready || s.world == null || event.entityLiving.field_70170_p != s.world) return;
		Entity source = event.source.func_76346_g();
		boolean hitBot = event.entityLiving == s.bot && source != null && source.func_110124_au().equals(s.player);
		boolean hitPlayer = event.entityLiving.func_110124_au().equals(s.player) && source == s.bot;
		boolean participant = event.entityLiving == s.bot || event.entityLiving.func_110124_au().equals(s.player);
		if (participant) event.setCanceled(true);
		if (!hitBot && !hitPlayer) return;
		if (s.finished || !s.arrived || Minecraft.func_71410_x().func_147113_T()
				|| event.source.func_76364_f() != source || !(source instanceof EntityLivingBase)
				|| !TrainingContact.reachable((EntityLivingBase) source,
				event.entityLiving, 3)) return;
		if (hitBot && s.activeTicks - s.lastPlayerHit >= 10) { s.lastPlayerHit = s.activeTicks;
			if (s.mode == Mode.RECORD) s.recordAttacks++; else if (s.mode == Mode.MIRROR) s.ownHits++; }
		if (hitPlayer && s.mode == Mode.MIRROR && s.activeTicks - s.lastBotHit >= 10) {
			s.lastBotHit = s.activeTicks; s.botHits++; }
		if (s.mode == Mode.MIRROR && (s.ownHits >= 5 || s.botHits >= 5)) complete(s);
	}

	/**
	 * DUAL copies the course counters; every other mode copies the precision counters. That is
	 * also why errors means bridge errors in DUAL.
	 */
	private static void sync(Session s) {
		if (s.mode == Mode.DUAL) { s.bridge = s.dual.bridge(); s.cue = s.dual.cues();
			s.looks = s.dual.looks(); s.slots = s.dual.slots(); s.attentionErrors = s.dual.attentionErrors();
			s.errors = s.dual.bridgeErrors(); }
		else { s.correct = s.precision.correct(); s.errors = s.precision.errors(); s.assist = s.precision.assistance(); }
	}

	/**
	 * MEASURE stops right away through a client task. Other modes stay in the world with their
	 * message until the player leaves through the menu. RECORD sets its own message in clientTick,
	 * and MIRROR keeps the default ended text.
	 */
	private static void complete(Session s) {
		s.finished = true;
		if (s.mode == Mode.DUAL) s.message = tr("Geschafft! Brückenfehler: ", "Complete! Bridge errors: ") + s.errors
				+ tr(" · Signalfehler: ", " · Attention errors: ") + s.attentionErrors;
		else if (s.mode == Mode.FADE) s.message = tr("Ohne Hilfe geschafft! Richtige Felder: 12 · Fehler: ",
				"Finished without guides! Correct targets: 12 · Errors: ") + s.errors;
		if (s.bot != null) s.bot.actions.stopAll();
		if (s.mode == Mode.MEASURE) Minecraft.func_71410_x().func_152344_a(() -> { if (session == s) stop(); });
	}

	/**
	 * Stops the session once the client world, the player or the server differs from the one
	 * captured at start.
	 */
	@SubscribeEvent public void clientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.func_71410_x(); final Session s = session;
		if (s != null && (mc.field_71441_e != s.clientWorld || mc.field_71439_g == null || mc.func_71401_C() != s.server)) { stop(); return; }
		// Arrival needs the player's x within X − 9 to X + 30, and the block at course height
		// below the player must fail the client world check.
		if (s != null && s.ready && !s.arrived && mc.field_71439_g.field_70165_t >= X - 9
				&& mc.field_71439_g.field_70165_t <= X + 30
				&& !mc.field_71441_e.func_175623_d(new BlockPos(mc.field_71439_g.field_70165_t, s.y, mc.field_71439_g.field_70161_v)))
			s.arrived = true;
		// One sample per unpaused client tick. At 400 samples the recorder finishes with the
		// counted attacks; a null profile only sets a retry message, and otherwise the profile is
		// saved.
		if (s != null && s.arrived && !s.finished && s.mode == Mode.RECORD && !mc.func_147113_T()) {
			s.recorder.sample(mc.field_71439_g.field_71158_b.field_78900_b, mc.field_71439_g.field_71158_b.field_78902_a,
					mc.field_71439_g.func_70051_ag()); s.recordSamples = s.recorder.samples();
			if (s.recordSamples == 400) {
				MirrorProfile learned = s.recorder.finish(s.recordAttacks); s.finished = true;
				if (learned == null) s.message = tr("Bewege dich und lande mindestens fünf Kontakte. Versuche es erneut.",
						"Move and land at least five contacts. Try again.");
				else { s.recordingSaved = saveProfile(learned);
					s.message = s.recordingSaved ? tr("Dein gemessener Rhythmus ist gespeichert.", "Your measured rhythm is saved.")
						: tr("Profil konnte nicht gespeichert werden. Versuche es erneut.",
						"Could not save the profile. Try again."); } }
		}
		// Opens the menu only on the tick the stop key goes down and while no screen is open.
		boolean key = s != null && Keyboard.isKeyDown(TrainingDrills.STOP_KEY.key());
		if (key && !menuKey && mc.field_71462_r == null) open(null, s.mode);
		menuKey = key;
	}

	/**
	 * The swap into closing happens under the class lock, so a racing stop or logout cannot take
	 * the same session twice. Client abilities, slot and motion are restored at once; the server
	 * part goes to cleanup with a hub move.
	 */
	public static void stop() {
		Session s; synchronized (ActiveLearning.class) { s = session; if (s == null) return; closing = s; session = null; }
		final Session local = s; Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71441_e == local.clientWorld && mc.field_71439_g != null) {
			mc.field_71439_g.field_71075_bZ.func_75095_b(local.clientAbilities); mc.field_71439_g.field_71071_by.field_70461_c = local.clientSlot;
			mc.field_71439_g.field_70179_y = 0; mc.field_71439_g.field_70181_x = 0; mc.field_71439_g.field_70159_w = 0; mc.field_71439_g.field_70143_R = 0;
		}
		local.server.func_152344_a(() -> cleanup(local, null, true));
	}

	/**
	 * Runs once per session. The nested finally blocks restore the player even if removing blocks
	 * fails, and they clear closing and notify the listener even if the restore fails. The hub
	 * move happens only when requested and while the player is still in the course world.
	 */
	private static void cleanup(Session s, EntityPlayerMP departing, boolean hub) {
		if (s.cleaned) return;
		try {
			if (s.bot != null) { s.bot.brain = null; FakePlayers.remove(s.bot); }
			if (s.world != null) {
				for (int id : s.labels.toArray(new Integer[0])) { Entity e = s.world.func_73045_a(id); if (e != null) e.func_70106_y(); }
				for (BlockPos pos : s.blocks) s.world.func_175698_g(pos);
			}
		} finally {
			try {
				if (s.captured) {
					EntityPlayerMP p = departing != null ? departing :
							s.server.func_71203_ab().func_177451_a(s.player);
					if (p != null) {
						p.func_71033_a(s.oldMode);
						if (hub && p.field_70170_p == s.world) TrainingWorld.hub(p);
						p.field_71071_by.func_174888_l(); p.field_71071_by.func_70443_b(s.inventory);
						p.field_71071_by.field_70461_c = s.selected; p.field_71069_bz.func_75142_b();
						p.field_71135_a.func_147359_a(new S09PacketHeldItemChange(s.selected));
						p.field_71075_bZ.func_75095_b(s.abilities); p.func_71016_p();
						if (s.food != null) p.func_71024_bL().func_75112_a(s.food);
						p.func_70606_j(s.health); p.field_70179_y = 0; p.field_70181_x = 0; p.field_70159_w = 0; p.field_70143_R = 0;
					}
				}
			} finally {
				s.cleaned = true;
				synchronized (ActiveLearning.class) { if (closing == s) closing = null; }
				if (s.listener != null) {
					// attempts, successes and errors come from the precision rules in every mode,
					// so a DUAL session reports those counters rather than the dual ones.
					Result result = new Result(s.seed, s.precision.attempts(), s.precision.correct(),
							s.precision.errors(), s.activeTicks, 0, s.finished && s.precision.finished());
					Minecraft.func_71410_x().func_152344_a(() -> s.listener.finished(result));
				}
			}
		}
	}
	/**
	 * Matches either the running or the closing session, only for its player leaving from the
	 * course world. The session is detached under the lock and cleaned at once with the departing
	 * player, without a hub move.
	 */
	@SubscribeEvent public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.player instanceof EntityPlayerMP)) return;
		final Session s; synchronized (ActiveLearning.class) {
			s = session == null ? closing : session; if (s == null || !s.player.equals(event.player.func_110124_au())
				|| event.player.field_70170_p != s.world) return; closing = s; if (session == s) session = null; }
		cleanup(s, (EntityPlayerMP) event.player, false);
	}

	/**
	 * Draws only in the full overlay pass with no screen open. The width is the screen width minus
	 * 16, capped at 430, and the panel is centred.
	 */
	@SubscribeEvent public void hud(RenderGameOverlayEvent.Post event) {
		final Session s = session; Minecraft mc = Minecraft.func_71410_x();
		if (s == null || event.type != RenderGameOverlayEvent.ElementType.ALL || mc.field_71462_r != null) return;
		int width = Math.min(430, event.resolution.func_78326_a() - 16), x = (event.resolution.func_78326_a() - width) / 2;
		// Text is rebuilt at most every 150 ms or when the width changes; DUAL adds a fourth line
		// with both error counts.
		if (s.hud == null || System.nanoTime() >= s.nextHud || width != s.hudWidth) {
			String detail = !s.ready ? tr("Strecke wird vorbereitet …", "Preparing the course …")
				: (s.finished ? (s.message.isEmpty() ? tr("Übung beendet. Im Menü zurückkehren.",
					"Practice ended. Return from the menu.") : s.message)
				: (s.mode == Mode.RECORD ? tr("Aufnahme ", "Recording ") + s.recordSamples + "/400 · "
					+ tr("Kontakte ", "Contacts ") + s.recordAttacks + "/5"
					: (s.mode == Mode.MIRROR ? tr("Saubere Kontakte: Du ", "Clean contacts: You ") + s.ownHits
						+ " / " + s.botHits + " Ascy" : (s.mode == Mode.DUAL
						? tr("Brücke ", "Bridge ") + s.bridge + "/12 · " + tr("Blicke ", "Looks ")
							+ s.looks + "/4 · " + tr("Slots ", "Slots ") + s.slots + "/4"
						: tr("Felder ", "Targets ") + s.correct + "/12 · " + tr("Fehler ", "Errors ")
							+ s.errors))));
			String hint = tr("Rücktaste: Menü · Pausen sind jederzeit möglich",
					"Backspace: menu · Take a break whenever you like");
			if (!s.finished && s.ready) {
				// min(11, correct) keeps the side lookup inside the twelve targets even after the
				// last one.
				if (s.mode == Mode.FADE) hint = s.assist == 2 ? tr("Folge der Zielmarkierung.", "Follow the target marker.")
						: (s.assist == 1 ? tr("Nächstes Feld: ", "Next target: ") + (ActiveLearningRules.side(s.seed, Math.min(11, s.correct)) < 0 ? tr("links", "left") : tr("rechts", "right"))
						: tr("Ohne Zielhilfe: Fülle die übrigen Lücken.", "No target guides: fill the remaining gaps."));
				// The slot shown is 1-based. With correct 4 the required index is 4 % 3 = 1, shown
				// as slot 2.
				if (s.mode == Mode.MEASURE) hint = s.crossed < s.correct ? tr("Stelle dich sicher auf deinen letzten Block.", "Stand safely on your last block.") : tr("Wolle auf Platz ", "Wool in slot ") + (1 + s.correct % 3) + tr(" · setzen und überqueren", " · place and cross");
				if (s.mode == Mode.DUAL && s.cue < 4) hint = tr("Signal ", "Signal ") + (ActiveLearningRules.side(s.seed, s.cue) < 0 ? tr("ROT", "RED") : tr("BLAU", "BLUE"))
						+ " · " + (s.cue % 2 == 0 ? tr("Schwert wählen", "Select sword") : tr("Spitzhacke wählen", "Select pickaxe"));
			}
			s.hud = s.mode == Mode.DUAL ? new String[] { title(s.mode), detail, hint,
				tr("Brückenfehler ", "Bridge errors ") + s.errors + tr(" · Signalfehler ", " · Attention errors ")
				+ s.attentionErrors } : new String[] { title(s.mode), detail, hint };
			// Each line is trimmed to 20 pixels less than the panel width, leaving a 10-pixel
			// margin on each side.
			for (int i = 0; i < s.hud.length; i++) s.hud[i] = Render.trim(s.hud[i], width - 20);
			s.nextHud = System.nanoTime() + 150_000_000L; s.hudWidth = width; }
		Theme.box(x, 8, width, s.hud.length * 12 + 16, 8, Theme.card());
		for (int i = 0; i < s.hud.length; i++) Render.text(s.hud[i], x + 10, 16 + i * 12, i == 0 ? 0xFFF4F6FB : 0xFFB3BFD1, false);
	}
}
