/*
 * Runs a gravity course in the training world. start checks that no other activity is running and
 * enters the training world if needed. It then creates a Session, and prepare, handed to the
 * server, saves the player's game type, inventory, abilities and flight setting before geometry
 * queues the course blocks. Server ticks place those blocks in short batches and then feed the
 * player's position and contacts into GravityRules.Run, copying its results into volatile fields
 * that the client tick handlers and the HUD read. stop or a logout moves the session to closing,
 * and cleanup removes the placed blocks and restores the saved player state.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.ReplayOpen;
import de.dranetor.client.gui.Theme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/** Local gravity lab with moon, launch-pad and reverse-gravity courses inside the training world. */
public final class GravityLab {
	/**
	 * X and Z are the horizontal origin of the lab: put offsets every course block from them, and
	 * updateRun measures the player relative to them.
	 */
	static final int X = 1600;
	static final int Z = 1120;
	/**
	 * session is the running lab. closing holds a lab from stop or logout until cleanup ends, so
	 * active() stays true until the player's state has been put back.
	 */
	private static volatile Session session, closing;
	/**
	 * menuKey keeps the stop key's state from the previous client tick, so the menu opens only on
	 * the press edge.
	 */
	private static boolean registered, menuKey;

	/**
	 * Any mode other than MOON or PADS, including null, gets the floor-and-ceiling title.
	 */
	public static String title(GravityRules.Mode mode) {
		return mode == GravityRules.Mode.MOON ? tr("Mondschwerkraft", "Moon gravity")
				: mode == GravityRules.Mode.PADS ? tr("Sprungfelder", "Launch pads")
						: tr("Boden & Decke", "Floor & ceiling");
	}

	/**
	 * The constructor fills the fields taken from the client player. prepare sets world, y and the
	 * saved server-side state, and sync refreshes the volatile counters from run.
	 */
	static final class Session {
		final GravityRules.Mode mode;
		final UUID player;
		final World clientWorld;
		final MinecraftServer server;
		/**
		 * stop writes this snapshot back to the client player.
		 */
		final NBTTagCompound clientAbilities = new NBTTagCompound();
		final int clientSelectedSlot;
		final GravityRules.Run run;
		/**
		 * plan and states are parallel lists: entry i of states goes to position i of plan. blocks
		 * keeps every position actually written, so cleanup can remove a half-built course.
		 */
		final List<BlockPos> plan = new ArrayList<BlockPos>();
		final List<IBlockState> states = new ArrayList<IBlockState>();
		final Set<BlockPos> blocks = new HashSet<BlockPos>();
		volatile WorldServer world;
		/**
		 * direction starts at 1, which the HUD shows as downward, until sync copies
		 * run.direction().
		 */
		volatile int y, progress, padLaunches, ceilingTouches, airTicks, lastAirTicks, falls, direction = 1;
		volatile double maxRise;
		volatile boolean ready, finished, cleaned;
		boolean captured, oldAllowFlight;
		WorldSettings.GameType oldMode;
		NBTTagList inventory;
		NBTTagCompound abilities;
		/**
		 * writeIndex is the next plan entry to place, so building resumes where the previous tick
		 * stopped.
		 */
		int writeIndex, oldSelectedSlot;
		String[] hud;
		int hudWidth;
		/**
		 * nextHud is a System.nanoTime deadline after which hud rebuilds its lines.
		 */
		long nextHud;

		Session(final GravityRules.Mode mode, final Minecraft mc) {
			this.mode = mode;
			player = mc.field_71439_g.func_110124_au();
			clientWorld = mc.field_71441_e;
			server = mc.func_71401_C();
			run = new GravityRules.Run(mode);
			mc.field_71439_g.field_71075_bZ.func_75091_a(clientAbilities);
			clientSelectedSlot = mc.field_71439_g.field_71071_by.field_70461_c;
		}
	}

	private GravityLab() { }
	static String tr(final String de, final String en) { return Lang.english() ? en : de; }
	public static void register() { if (!registered) { registered = true; SafeEvents.register(new GravityLab()); } }
	public static void open(final GuiScreen parent) { Minecraft.func_71410_x().func_147108_a(new GravityLabScreen(parent)); }
	/**
	 * A lab waiting for cleanup still counts as active, so no new lab can start before the old
	 * state is restored.
	 */
	public static boolean active() { return session != null || closing != null; }
	public static GravityRules.Mode mode() { final Session lab = session; return lab == null ? null : lab.mode; }
	static Session state() { return session; }

	private static void notice(final String text) {
		final EntityPlayer player = Minecraft.func_71410_x().field_71439_g;
		if (player != null) player.func_145747_a(new ChatComponentText(tr("[Schwerkraft] ", "[Gravity] ") + text));
	}

	/**
	 * A null mode or a running lab is ignored. Another activity only earns a notice. Outside the
	 * training world, the current server is left and begin runs as the callback once the training
	 * world is open.
	 */
	public static void start(final GravityRules.Mode mode) {
		if (mode == null || active()) return;
		if (RogueDraft.active() || ReplayPractice.active() || (TrainingWorld.active() && TrainingWorld.busy())) {
			notice(tr("Beende zuerst deine laufende Übung.", "End your current activity first.")); return;
		}
		if (TrainingWorld.active()) begin(mode);
		else ReplayOpen.leaveServer(Minecraft.func_71410_x().field_71462_r, () -> TrainingWorld.open(() -> begin(mode)));
	}
	/**
	 * The checks repeat because begin may run later as a callback, after the state has changed.
	 */
	private static void begin(final GravityRules.Mode mode) {
		final Minecraft mc = Minecraft.func_71410_x();
		if (active() || RogueDraft.active() || ReplayPractice.active() || !TrainingWorld.active() || TrainingWorld.busy()
				|| mc.field_71439_g == null || mc.func_71401_C() == null) return;
		register(); TrainingPlatforms.cancelFlight();
		// session is set before prepare is handed over, so prepare's session != lab check can
		// detect a stop made in between.
		final Session lab = new Session(mode, mc); session = lab; mc.func_147108_a(null);
		lab.server.func_152344_a(() -> prepare(lab));
	}

	private static void prepare(final Session lab) {
		final EntityPlayerMP player = lab.server.func_71203_ab().func_177451_a(lab.player);
		if (session != lab) return;
		// If the player is gone or not in a training world, stop is handed back to the client, and
		// only if this lab is still the current one.
		if (player == null || !TrainingWorld.isTrainingWorld(player.field_70170_p)) { Minecraft.func_71410_x().func_152344_a(() -> { if (session == lab) stop(); }); return; }
		try {
			lab.world = (WorldServer) player.field_70170_p;
			// REVERSE asks for a taller free range, 12 instead of 9, because its course reaches
			// offset 10.
			final int top = lab.mode == GravityRules.Mode.REVERSE ? 12 : 9;
			// load the chunks around the lab area
			for (int cx = (X >> 4) - 1; cx <= (X >> 4) + 2; cx++)
				for (int cz = (Z >> 4) - 1; cz <= (Z >> 4); cz++) lab.world.func_72964_e(cx, cz);
			// The searched rectangle, X-4..X+32 by Z-4..Z+4, covers the longest course (x offsets
			// -3..30, walls at z ±4). A negative result aborts through the catch below.
			lab.y = TrainingDrills.freeHeight(lab.world, X - 4, Z - 4,
					X + 32, Z + 4, 1, top, 100);
			if (lab.y < 0) throw new IllegalStateException("No unused gravity area");
			// Every old value is saved before anything changes. captured is set only after all of
			// them exist, so cleanup restores only a complete snapshot.
			lab.oldMode = player.field_71134_c.func_73081_b(); lab.inventory = player.field_71071_by.func_70442_a(new NBTTagList());
			lab.oldSelectedSlot = player.field_71071_by.field_70461_c; lab.abilities = new NBTTagCompound();
			player.field_71075_bZ.func_75091_a(lab.abilities); lab.oldAllowFlight = lab.server.func_71231_X();
			lab.captured = true; lab.server.func_71245_h(true); player.func_71033_a(WorldSettings.GameType.ADVENTURE);
			player.field_71071_by.func_174888_l(); player.field_71069_bz.func_75142_b(); player.field_71075_bZ.field_75101_c = false;
			player.field_71075_bZ.field_75100_b = false; player.field_71075_bZ.field_75102_a = true; player.func_71016_p();
			// geometry only fills plan; serverTick places the blocks later.
			geometry(lab);
		} catch (Throwable failure) {
			BwLog.LOG.error("Gravity lab could not prepare", failure);
			Minecraft.func_71410_x().func_152344_a(() -> { notice(tr("Labor konnte nicht starten.", "Could not start the lab.")); stop(); });
		}
	}

	/**
	 * Offsets are relative to the origin: with lab.y = 70, put(lab, 12, 10, 0, s) targets (1612,
	 * 80, 1120).
	 */
	private static void put(final Session lab, final int x, final int y, final int z, final IBlockState state) {
		lab.plan.add(new BlockPos(X + x, lab.y + y, Z + z)); lab.states.add(state);
	}
	/**
	 * Both ranges are inclusive: box(lab, -3, 3, 0, -3, 3, s) queues 49 entries.
	 */
	private static void box(final Session lab, final int x0, final int x1, final int y, final int z0, final int z1, final IBlockState state) {
		for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) put(lab, x, y, z, state);
	}
	/**
	 * Entries are placed in list order, so a later entry for the same position wins. The MOON
	 * centre 3x3 replaces the stone floor, and each pad centre replaces its pad ring. Floors must
	 * therefore be queued first.
	 */
	private static void geometry(final Session lab) {
		final IBlockState stone = Blocks.field_150417_aV.func_176223_P(), gold = Blocks.field_150340_R.func_176223_P();
		if (lab.mode == GravityRules.Mode.MOON) {
			box(lab, -3, 3, 0, -3, 3, stone); box(lab, -1, 1, 0, -1, 1, Blocks.field_150475_bE.func_176223_P());
			box(lab, 9, 15, 2, -3, 3, gold);
			for (int x = -3; x <= 3; x++) { put(lab, x, 1, -3, Blocks.field_150359_w.func_176223_P()); put(lab, x, 1, 3, Blocks.field_150359_w.func_176223_P()); }
		} else {
			// end is the last x offset (25 for PADS, 30 otherwise). The gold finish strip starts
			// at 23 or 26.
			final int end = lab.mode == GravityRules.Mode.PADS ? 25 : 30;
			box(lab, -3, end, 0, -3, 3, stone); box(lab, lab.mode == GravityRules.Mode.PADS ? 23 : 26, end, 0, -3, 3, gold);
			// Each pad centre uses the same block type that updateRun looks for under the player
			// before launching.
			if (lab.mode == GravityRules.Mode.PADS) for (final int x : GravityRules.PAD_X) { box(lab, x-1, x+1, 0, -1, 1, Blocks.field_150406_ce.func_176203_a(3)); put(lab, x, 0, 0, Blocks.field_150475_bE.func_176223_P()); }
			else {
				// The ceiling at offset 10 spans the whole course. Offsets 12..19 use the block
				// type that updateRun counts as a ceiling touch, and walls at z = ±4 fill offsets
				// 1..9.
				box(lab, -3, 30, 10, -3, 3, Blocks.field_150371_ca.func_176223_P()); box(lab, 12, 19, 10, -3, 3, Blocks.field_150475_bE.func_176223_P());
				for (int x = -3; x <= 30; x++) for (int y = 1; y < 10; y++) { put(lab, x, y, -4, Blocks.field_150359_w.func_176223_P()); put(lab, x, y, 4, Blocks.field_150359_w.func_176223_P()); }
				box(lab, 5, 8, 0, -3, 3, Blocks.field_150368_y.func_176223_P()); box(lab, 20, 23, 0, -3, 3, Blocks.field_150406_ce.func_176203_a(4));
			}
		}
	}
	/**
	 * At most 128 entries are placed per call, and the call stops early once 6 ms have passed. A
	 * long plan therefore spreads over several server ticks.
	 */
	private static void buildBatch(final Session lab, final EntityPlayerMP player) {
		final long until = System.nanoTime() + 6_000_000L;
		for (int count = 0; lab.writeIndex < lab.plan.size() && count++ < 128; ) {
			final BlockPos pos = lab.plan.get(lab.writeIndex); final IBlockState state = lab.states.get(lab.writeIndex++);
			lab.world.func_180501_a(pos, state, 2); lab.blocks.add(pos); if (System.nanoTime() >= until) return;
		}
		// ready is set only after arrive, so updateRun never sees the player outside the bounds
		// before the teleport.
		if (lab.writeIndex < lab.plan.size()) return; lab.plan.clear(); lab.states.clear(); arrive(lab, player); lab.ready = true;
		BwLog.LOG.info("Gravity lab ready: " + lab.mode + " / " + lab.blocks.size() + " blocks");
	}
	private static void arrive(final Session lab, final EntityPlayerMP player) {
		// Motion and fall distance are cleared, then the player is placed on the centre of the
		// start block, one above the floor, facing yaw -90.
		player.field_70179_y = player.field_70181_x = player.field_70159_w = 0; player.field_70143_R = 0;
		TrainingPlatforms.arrive(player, X + 0.5, lab.y + 1, Z + 0.5, -90F, 0F);
	}
	private static boolean realFloor(final Session lab, final EntityPlayerMP player) {
		// The field_70122_E flag alone is not enough: the player's box shifted 0.08 down must also
		// collide with something.
		return player.field_70122_E && !lab.world.func_72945_a(player, player.func_174813_aQ().func_72317_d(0, -0.08, 0)).isEmpty();
	}
	private static void updateRun(final Session lab, final EntityPlayerMP player) {
		// y is measured from the top of the floor layer, so standing on the floor gives y = 0.
		final double x = player.field_70165_t - X, y = player.field_70163_u - lab.y - 1, z = player.field_70161_v - Z;
		// The bounds extend a few blocks past the course. Leaving them, for example at y = -7.5 or
		// x = 39, counts a fall, resets run and returns the player to the start.
		if (y < -7 || y > 16 || x < -8 || x > 38 || Math.abs(z) > 8) { lab.falls++; lab.run.retry(); sync(lab); arrive(lab, player); return; }
		final boolean floor = realFloor(lab, player);
		if (lab.mode == GravityRules.Mode.PADS && floor) {
			final BlockPos under = new BlockPos(player.field_70165_t, player.field_70163_u - 0.1, player.field_70161_v);
			if (lab.world.func_180495_p(under).func_177230_c() == Blocks.field_150475_bE) {
				// fieldAt maps the relative position to a pad. Only a positive impulse launches,
				// and S12PacketEntityVelocity sends the new vertical speed to the client.
				final double impulse = lab.run.pad(GravityRules.fieldAt(x, z), true);
				if (impulse > 0) { player.field_70181_x = impulse; player.field_70143_R = 0; player.field_71135_a.func_147359_a(new S12PacketEntityVelocity(player)); }
			}
		}
		// A ceiling touch needs the ceiling block type above the player, the box top within 0.06
		// of the ceiling's underside at lab.y+10, and a collision when the box is shifted 0.08 up.
		final boolean ceiling = lab.world.func_180495_p(new BlockPos(player.field_70165_t, lab.y + 10, player.field_70161_v)).func_177230_c() == Blocks.field_150475_bE
				&& player.func_174813_aQ().field_72337_e >= lab.y + 9.94
				&& !lab.world.func_72945_a(player, player.func_174813_aQ().func_72317_d(0, 0.08, 0)).isEmpty();
		// Fall distance and the two ability fields are reset on every tick while the run is
		// observed.
		lab.run.observe(x, y, floor, ceiling); sync(lab); player.field_70143_R = 0; player.field_71075_bZ.field_75100_b = false; player.field_71075_bZ.field_75101_c = false;
	}
	/**
	 * The client handlers and the HUD read these copies instead of run.
	 */
	private static void sync(final Session lab) {
		lab.progress = lab.run.progress(); lab.direction = lab.run.direction(); lab.padLaunches = lab.run.launches();
		lab.ceilingTouches = lab.run.ceilingTouches(); lab.maxRise = lab.run.maxRise(); lab.airTicks = lab.run.airTicks();
		lab.lastAirTicks = lab.run.lastAirTicks(); lab.finished = lab.run.finished();
	}

	/**
	 * Nothing happens until prepare has set world, or while the player is in another world.
	 */
	@SubscribeEvent public void serverTick(final TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return; final Session lab = session;
		if (lab == null || lab.world == null) return; final EntityPlayerMP player = lab.server.func_71203_ab().func_177451_a(lab.player);
		if (session != lab || player == null || player.field_70170_p != lab.world || !TrainingWorld.isTrainingWorld(lab.world)) return;
		if (!lab.ready) buildBatch(lab, player); else updateRun(lab, player);
	}
	@SubscribeEvent public void playerTick(final TickEvent.PlayerTickEvent event) {
		// Only the lab's own client player, in the same client world and server, is changed, and
		// only after building is done.
		if (!event.player.field_70170_p.field_72995_K) return; final Session lab = session; final Minecraft mc = Minecraft.func_71410_x();
		if (lab == null || !lab.ready || event.player != mc.field_71439_g || mc.field_71441_e != lab.clientWorld || mc.func_71401_C() != lab.server || !lab.player.equals(event.player.func_110124_au())) return;
		final EntityPlayer player = event.player;
		// These absolute bounds match updateRun's relative limits: y between lab.y-7 and lab.y+17
		// equals relative y from -7 to 16.
		if (player.field_70165_t < X - 8 || player.field_70165_t > X + 38
				|| Math.abs(player.field_70161_v - Z) > 8 || player.field_70163_u < lab.y - 7 || player.field_70163_u > lab.y + 17) return;
		player.field_71075_bZ.field_75101_c = false; player.field_71075_bZ.field_75100_b = false;
		// The mode's gravity is applied to vertical speed only in the END phase, after the normal
		// movement update.
		player.field_70143_R = 0; if (event.phase == TickEvent.Phase.END) player.field_70181_x = GravityRules.afterVanilla(player.field_70181_x, GravityRules.gravity(lab.mode, lab.direction));
	}
	@SubscribeEvent public void clientTick(final TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return; final Minecraft mc = Minecraft.func_71410_x(); final Session lab = session;
		// A change of client world, player or server ends the lab.
		if (lab != null && (mc.field_71439_g == null || mc.field_71441_e != lab.clientWorld || mc.func_71401_C() != lab.server)) stop();
		final boolean key = lab != null && Keyboard.isKeyDown(TrainingDrills.STOP_KEY.key());
		// menuKey is stored on every tick, and is false when no lab runs. The menu opens on a
		// press only when no screen is showing.
		if (key && !menuKey && mc.field_71462_r == null) open(null); menuKey = key;
	}
	/**
	 * Clearing session first makes later calls return early. closing keeps active() true while
	 * cleanup runs on the server.
	 */
	public static void stop() {
		final Session lab = session; session = null; if (lab == null) return; closing = lab; final Minecraft mc = Minecraft.func_71410_x();
		// Client abilities and the selected slot come back at once, but only in the same world.
		if (mc.field_71441_e == lab.clientWorld && mc.field_71439_g != null) {
			mc.field_71439_g.field_71075_bZ.func_75095_b(lab.clientAbilities); mc.field_71439_g.field_71071_by.field_70461_c = lab.clientSelectedSlot;
			mc.field_71439_g.field_70179_y = mc.field_71439_g.field_70181_x = mc.field_71439_g.field_70159_w = 0; mc.field_71439_g.field_70143_R = 0;
		}
		lab.server.func_152344_a(() -> cleanup(lab, null, true));
	}
	private static void cleanup(final Session lab, final EntityPlayerMP departing, final boolean hub) {
		// cleaned stops a second cleanup, for example stop followed by a logout.
		if (lab.cleaned) return;
		try {
			if (lab.world != null) for (final BlockPos pos : lab.blocks) lab.world.func_175698_g(pos);
		} finally {
		try {
			if (lab.captured) {
				// The flight setting is restored even when the player can no longer be found.
				lab.server.func_71245_h(lab.oldAllowFlight); final EntityPlayerMP player = departing != null ? departing
						: lab.server.func_71203_ab().func_177451_a(lab.player);
				if (player != null) {
					if (lab.oldMode != null) player.func_71033_a(lab.oldMode);
					// Only stop passes hub = true; a logout restores the player without moving
					// them.
					if (hub && player.field_70170_p == lab.world) TrainingWorld.hub(player);
					// The inventory is cleared before the saved list is loaded, so no lab items
					// remain.
					player.field_71071_by.func_174888_l(); player.field_71071_by.func_70443_b(lab.inventory); player.field_71069_bz.func_75142_b();
					player.field_71071_by.field_70461_c = lab.oldSelectedSlot; player.field_71075_bZ.func_75095_b(lab.abilities);
					player.func_71016_p(); player.field_70179_y = player.field_70181_x = player.field_70159_w = 0; player.field_70143_R = 0;
				}
			}
		} finally { lab.cleaned = true; if (closing == lab) closing = null; }
		}
	}
	@SubscribeEvent public void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
		Session lab = session; if (!(event.player instanceof EntityPlayerMP)) return;
		// The running lab is tried first, then the one being closed, so a logout during cleanup
		// still restores the player.
		if (!matchesLogout(lab, event.player)) lab = closing; if (!matchesLogout(lab, event.player)) return;
		if (session == lab) session = null; closing = lab; cleanup(lab, (EntityPlayerMP) event.player, false);
	}

	/**
	 * Before prepare sets world, any training world counts as a match.
	 */
	private static boolean matchesLogout(final Session lab, final EntityPlayer player) {
		return lab != null && lab.player.equals(player.func_110124_au())
				&& (lab.world == null ? TrainingWorld.isTrainingWorld(player.field_70170_p) : player.field_70170_p == lab.world);
	}
	/**
	 * Block edits are cancelled only while session is set, not while a lab is closing.
	 */
	@SubscribeEvent public void breakBlock(final BlockEvent.BreakEvent event) { final Session lab = session; if (lab != null && event.world == lab.world && lab.player.equals(event.getPlayer().func_110124_au())) event.setCanceled(true); }
	@SubscribeEvent public void placeBlock(final BlockEvent.PlaceEvent event) { final Session lab = session; if (lab != null && event.world == lab.world && lab.player.equals(event.player.func_110124_au())) event.setCanceled(true); }
	@SubscribeEvent public void hud(final RenderGameOverlayEvent.Post event) {
		final Session lab = session; if (lab == null || event.type != RenderGameOverlayEvent.ElementType.ALL || Minecraft.func_71410_x().field_71462_r != null) return;
		// The panel is at most 420 wide and 16 less than the scaled width, and centred: a scaled
		// width of 300 gives width 284 and x = 8.
		final int width = Math.min(420, event.resolution.func_78326_a()-16), x=(event.resolution.func_78326_a()-width)/2; final long now=System.nanoTime();
		// Lines are rebuilt at most every 150 ms, or when the width changes.
		if (lab.hud == null || now >= lab.nextHud || lab.hudWidth != width) {
			final String status = !lab.ready ? tr("Labor wird vorbereitet …", "Preparing the lab …") : lab.finished ? tr("Geschafft! Im Menü zur Insel zurückkehren.", "Complete! Return to the island from the menu.")
					: lab.mode == GravityRules.Mode.MOON ? tr("Springe auf die höhere goldene Plattform.", "Jump onto the higher gold platform.")
					: lab.mode == GravityRules.Mode.PADS ? tr("Berühre die 3 grünen Felder, dann lande auf Gold.", "Touch the 3 green pads, then land on gold.")
					: lab.progress==0 ? tr("Ab Blau aufwärts fallen · berühre die grüne Decke.", "Fall upward after blue · touch the green ceiling.")
					: tr("Ab Gelb abwärts fallen · lande am goldenen Ende.", "Fall downward after yellow · land at the gold end.");
			// Locale.ROOT keeps a decimal point in the jump height in every locale. A negative
			// direction shows as upward.
			final String metric = lab.mode == GravityRules.Mode.MOON ? tr("Sprunghöhe ", "Jump height ")+String.format(Locale.ROOT,"%.2f",lab.maxRise)+tr(" Blöcke", " blocks")
					: lab.mode == GravityRules.Mode.PADS ? tr("Felder ", "Pads ")+lab.padLaunches+"/3" : tr("Richtung: ", "Direction: ")+(lab.direction<0?tr("Aufwärts","Upward"):tr("Abwärts","Downward"));
			lab.hud = new String[]{tr("Schwerkraft-Labor", "Gravity lab")+" · "+title(lab.mode),status,metric,tr("Rücktaste: Labor-Menü · Nur lokale Physik", "Backspace: lab menu · Local physics only")};
			// Each line is cut to width-20, leaving the 10-pixel padding used on both sides.
			for(int i=0;i<lab.hud.length;i++) lab.hud[i]=Render.trim(lab.hud[i],width-20); lab.hudWidth=width; lab.nextHud=now+150_000_000L;
		}
		// The panel height is 16 plus 12 per line: 64 for the four lines.
		Theme.box(x,8F,width,16+lab.hud.length*12,8F,Theme.card());
		for(int i=0;i<lab.hud.length;i++) Render.text(lab.hud[i],x+10,16+i*12,i==0?-723205:-4997167,false);
	}
}
