package de.dranetor.client.module.general;

import de.dranetor.client.core.Module;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.monster.EntityIronGolem;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.network.play.server.S29PacketSoundEffect;
import net.minecraft.scoreboard.IScoreObjectiveCriteria;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.WorldServer;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityInteractEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class BedwarsSim extends Module {
	static volatile State st = new State(Team.RED);
	private static volatile boolean running;
	private static int y0;
	private static final Set<BlockPos> MAP = new HashSet<>();
	private static final BlockPos[] BEDS = new BlockPos[8];
	private static final boolean[] BED_ALIVE = new boolean[8];
	private static final List<Team> ACTIVE = new ArrayList<>();

	static final class Gen {
		final double x, y, z;
		final int type; // 0 = forge
		final Team team; // owner for forges
		int ironT, goldT, emT, t;
		EntityArmorStand tierStand, timeStand, spin;

		Gen(double x, double y, double z, int type, Team team) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.type = type;
			this.team = team;
		}
	}

	private static final List<Gen> GENS = new ArrayList<>();
	private static final List<BlockPos> PENDING_TNT = new ArrayList<>();
	private static long gameTicks;
	private static int nextEvent;
	private static final List<String> BOARD = new ArrayList<>();

	static final class Slot {
		final Team team;
		final String name;
		final int role;
		final int rushRank;
		final int member;
		SimBot bot;
		long respawnAt = -1;
		boolean out;

		Slot(Team team, String name, int role, int rushRank, int member) {
			this.team = team;
			this.name = name;
			this.role = role;
			this.rushRank = rushRank;
			this.member = member;
		}
	}

	private static final List<Slot> SLOTS = new ArrayList<>();
	private static final boolean[] TEAM_OUT = new boolean[8];
	private static final List<Object[]> PENDING_TOWERS = new ArrayList<>();
	static volatile SimReport.Stats stats = new SimReport.Stats();
	private static final int[] EVENT_T;
	private static final String[] EVENT_N;

	private static Team bedTeam(BlockPos p) {
		for (Team t : ACTIVE) {
			BlockPos b = BEDS[t.ordinal()];
			// A squared distance of at most 2.1 covers both bed halves, including a diagonal
			// neighbour (squared distance 2).
			if (b != null && b.func_177951_i(p) <= 2.1)
				return t;
		}
		return null;
	}

	// clear every bed block around the bed position from the world and from MAP
	private static void breakBed(net.minecraft.world.World w, Team t) {
		BED_ALIVE[t.ordinal()] = false;
		BlockPos b = BEDS[t.ordinal()];
		BedDesignOwnBed.release(w, b);
		for (int dx = -1; dx <= 1; dx++)
			for (int dz = -1; dz <= 1; dz++) {
				BlockPos q = b.func_177982_a(dx, 0, dz);
				if (w.func_180495_p(q).func_177230_c() == Blocks.field_150324_C) {
					// Flag 2 sends the change to clients without notifying neighbouring blocks.
					w.func_180501_a(q, Blocks.field_150350_a.func_176223_P(), 2);
					MAP.remove(q);
				}
			}
	}

	private static void board(WorldServer w) {
		Scoreboard sb = w.func_96441_U();
		ScoreObjective o = sb.func_96518_b("bwsim");
		if (o == null) {
			o = sb.func_96535_a("bwsim", IScoreObjectiveCriteria.field_96641_b);
			o.func_96681_a("§e§lBED WARS");
			// Entries remembered for a previous objective no longer exist, so the list starts
			// over.
			BOARD.clear();
		}
		if (sb.func_96539_a(1) != o)
			sb.func_96530_a(1, o);
		List<String> lines = new ArrayList<>();
		lines.add("§7" + new java.text.SimpleDateFormat("MM/dd/yy", java.util.Locale.ROOT)
				.format(new java.util.Date()) + " §8sim");
		// Blank separators use different colour codes because scoreboard entries are keyed by
		// their text, and identical blank lines would merge into one.
		lines.add("§0");
		if (nextEvent < EVENT_T.length) {
			// EVENT_T is in seconds. For example, 125 seconds left shows "2:05".
			long left = Math.max(0, EVENT_T[nextEvent] - gameTicks / 20);
			lines.add("§f" + EVENT_N[nextEvent] + " in §a"
					+ (left / 60) + ":" + String.format(java.util.Locale.ROOT, "%02d", left % 60));
		}
		lines.add("§1");
		for (Team t : ACTIVE) {
			boolean mine = t == st.team;
			int i = t.ordinal(), n = alive(t);
			String status = BED_ALIVE[i]
					? "§a✔"
					: (n > 0 && !TEAM_OUT[i]) ? ("§a" + n) : "§c✘";
			lines.add(t.color + t.name.charAt(0) + " §f" + t.name + ": " + status + (mine ? " §7YOU" : ""));
		}
		// extra stats lines when few teams are active
		if (ACTIVE.size() <= 4) {
			lines.add("§2");
			lines.add("§fKills: §a" + st.kills);
			lines.add("§fFinal Kills: §a" + st.finals);
			lines.add("§fBeds Broken: §a" + st.beds);
		}
		lines.add("§3");
		lines.add("§eAscend");
		// Lines whose text changed, such as the countdown, would otherwise stay on the sidebar as
		// stale entries.
		for (String old : BOARD)
			if (!lines.contains(old))
				sb.func_178822_d(old, o);
		for (int i = 0; i < lines.size(); i++)
			sb.func_96529_a(lines.get(i), o).func_96647_c(lines.size() - i);
		BOARD.clear();
		BOARD.addAll(lines);
	}

	private static void removeBoard(WorldServer w) {
		Scoreboard sb = w.func_96441_U();
		ScoreObjective o = sb.func_96518_b("bwsim");
		if (o != null)
			sb.func_96519_k(o);
		// also remove the per-team scoreboard teams
		for (Team t : Team.values()) {
			ScorePlayerTeam pt = sb.func_96508_e("bwsim" + t.ordinal());
			if (pt != null)
				sb.func_96511_d(pt);
		}
		BOARD.clear();
	}

	private static boolean ours(net.minecraft.entity.Entity e) {
		java.util.UUID id = me();
		return running && e instanceof EntityPlayerMP && id != null && e.func_110124_au().equals(id);
	}

	@SubscribeEvent
	public void onDeath(LivingDeathEvent e) {
		if (!ours(e.entityLiving))
			return;
		// The player never really dies here. Health is refilled and die() handles the respawn.
		e.setCanceled(true); // handled by die() instead
		EntityPlayerMP sp = (EntityPlayerMP) e.entityLiving;
		sp.func_70606_j(sp.func_110138_aP());
		String type = e.source.func_76355_l();
		if (e.source.func_76346_g() instanceof SimBot)
			((SimBot) e.source.func_76346_g()).say(0, 0.3f);
		String cause = e.source.func_76346_g() instanceof SimBot
				? "were killed by " + e.source.func_76346_g().func_95999_t() + "§7." : "fall".equals(type)
						? "fell from a high place."
						: ("explosion".equals(type) || "explosion.player".equals(type))
								? "were blown up." : "died.";
		die(sp, cause);
	}

	// share a forge pickup with every teammate standing at the same forge
	static void forgeSplit(net.minecraft.entity.Entity taker, Team team, Item item, int n, double x, double z) {
		Gen forge = null;
		// Forges within 2.5 blocks horizontally (6.25 squared) match. If several match, the last
		// one in GENS wins.
		for (Gen g : GENS)
			if (g.type == 0 && g.team == team && (g.x - x) * (g.x - x) + (g.z - z) * (g.z - z) < 6.25d)
				forge = g;
		if (forge == null)
			return;
		for (Slot s : SLOTS) {
			SimBot b = s.bot;
			if (b != null && b != taker && !b.field_70128_L && b.team == team
					&& b.func_70092_e(forge.x, b.field_70163_u, forge.z) < 6.25d)
				b.gift(item, n);
		}
		EntityPlayerMP p = player();
		if (p != null && p != taker && team == st.team
				&& p.func_70092_e(forge.x, p.field_70163_u, forge.z) < 6.25d && !p.func_175149_v()
				&& p.field_71071_by.func_70441_a(new net.minecraft.item.ItemStack(item, n))) {
			p.field_71069_bz.func_75142_b();
			p.field_70170_p.func_72956_a(p, "random.pop", 0.2f, 1.4f + p.func_70681_au().nextFloat() * 0.4f);
		}
	}

	@SubscribeEvent
	public void onForgePickup(net.minecraftforge.event.entity.player.EntityItemPickupEvent e) {
		if (!ours(e.entityPlayer) || e.item == null)
			return;
		ItemStack s = e.item.func_92059_d();
		// Only iron and gold ingots are shared. Other pickups are left alone.
		if (s != null && (s.func_77973_b() == Items.field_151042_j || s.func_77973_b() == Items.field_151043_k))
			forgeSplit(e.entityPlayer, st.team, s.func_77973_b(), s.field_77994_a, e.item.field_70165_t, e.item.field_70161_v);
	}

	// shop NPCs cannot be damaged
	@SubscribeEvent
	public void onAttack(net.minecraftforge.event.entity.living.LivingAttackEvent e) {
		if (running && e.entityLiving.getEntityData().func_74764_b("bwshop"))
			e.setCanceled(true);
	}

	@SubscribeEvent
	public void onHurt(LivingHurtEvent e) {
		if (!ours(e.entityLiving))
			return;
		if (e.source.func_94541_c()) {
			// explosions deal a quarter of their damage to the player
			e.ammount *= 0.25f;
		}
		stats.dmgTaken += e.ammount;
	}

	@SubscribeEvent
	public void onBreak(BlockEvent.BreakEvent e) {
		if (!running || !(e.getPlayer() instanceof EntityPlayerMP) || !ours(e.getPlayer()))
			return;
		EntityPlayerMP sp = (EntityPlayerMP) e.getPlayer();
		if (e.state.func_177230_c() == Blocks.field_150324_C) {
			// Bed breaking is always cancelled. Beds are removed only through breakBed, which also
			// keeps MAP in step.
			e.setCanceled(true);
			Team t = bedTeam(e.pos);
			if (t == null)
				return;
			if (t == st.team) {
				SimShop.msg(sp, "§cYou can't destroy your own bed!");
				return;
			}
			breakBed(e.world, t);
			st.beds++;
			stats.beds++;
			SimShop.msg(sp, "");
			SimShop.msg(sp, "§f§lBED DESTRUCTION > " + t.color + t.name + " Bed §7was destroyed by "
					+ st.team.color + sp.func_70005_c_() + "§7!");
			SimShop.msg(sp, "");
			sp.field_71135_a
					.func_147359_a(
							new S29PacketSoundEffect("mob.enderdragon.growl", sp.field_70165_t, sp.field_70163_u,
									sp.field_70161_v, 1.0f, 1.0f));
			return;
		}
		// MAP holds the original map blocks, so only blocks placed during the game can be broken.
		if (MAP.contains(e.pos)) {
			e.setCanceled(true);
			SimShop.msg(sp, "§cYou can only break blocks placed by a player!");
		}
	}

	@SubscribeEvent
	public void onPlace(BlockEvent.PlaceEvent e) {
		if (!running || !ours(e.player))
			return;
		EntityPlayerMP sp = (EntityPlayerMP) e.player;
		// Blocks may be placed at most 25 above y0.
		if (e.pos.func_177956_o() > y0 + 25) {
			e.setCanceled(true);
			SimShop.msg(sp, "§cBuild height limit reached!");
			return;
		}
		if (nearGen(e.pos)) {
			e.setCanceled(true);
			SimShop.msg(sp, "§cYou can't place blocks here!");
			return;
		}
		stats.blocks++;
		ItemStack hand = e.itemInHand;
		if (hand != null && hand.func_77942_o()
				&& "tower".equals(hand.func_77978_p().func_74779_i("bwsimItem"))) {
			// the tower item is consumed here and built later from PENDING_TOWERS
			e.setCanceled(true);
			// Once the stack is used up the held slot is emptied, and the container sync pushes
			// the change to the client.
			if (--hand.field_77994_a <= 0)
				sp.field_71071_by.func_70299_a(sp.field_71071_by.field_70461_c, null);
			sp.field_71069_bz.func_75142_b();
			PENDING_TOWERS.add(new Object[] { e.pos, sp.func_174811_aO() });
			return;
		}
		if (e.placedBlock.func_177230_c() == Blocks.field_150335_W)
			PENDING_TNT.add(e.pos);
	}

	private static boolean fireballBoom;

	static boolean fireballExplosion() {
		return fireballBoom;
	}

	@SubscribeEvent
	public void onExplode(ExplosionEvent.Detonate e) {
		// Only the server world is handled, so each explosion is processed once.
		if (!running || e.world.field_72995_K)
			return;
		boost(e, fireballBoom, en -> en instanceof EntityPlayerMP && ours((EntityPlayer) en), true);
		// map blocks, end stone, glass and beds survive explosions
		java.util.Iterator<BlockPos> it = e.getAffectedBlocks().iterator();
		while (it.hasNext()) {
			BlockPos p = it.next();
			Block b = e.world.func_180495_p(p).func_177230_c();
			// End stone, glass and beds are also kept.
			if (MAP.contains(p) || b == Blocks.field_150399_cn || b == Blocks.field_150359_w
					|| b == Blocks.field_150324_C)
				it.remove();
		}
	}

	// horizontal and vertical push of the player's last explosion boost
	public static double[] lastBoost;

	// custom damage and knockback for the player and bots, taken out of the vanilla
	// explosion handling
	static void boost(ExplosionEvent.Detonate e, boolean fb,
			java.util.function.Predicate<net.minecraft.entity.Entity> isOwn, boolean bots) {
		net.minecraft.util.Vec3 c = e.explosion.getPosition();
		double radius = fb ? 3.5d : 4.5d, hMax = fb ? 1.7d : 1.25d, vMax = fb ? 1.35d : 1.75d;
		java.util.Iterator<net.minecraft.entity.Entity> it = e.getAffectedEntities().iterator();
		while (it.hasNext()) {
			net.minecraft.entity.Entity en = it.next();
			boolean me = isOwn.test(en);
			if (!me && !(bots && en instanceof SimBot))
				continue;
			// Removed before the radius check, so the player and bots never get vanilla explosion
			// damage or knockback, even when they are outside this radius.
			it.remove();
			double dx = en.field_70165_t - c.field_72450_a, dy = en.field_70163_u - c.field_72448_b,
					dz = en.field_70161_v - c.field_72449_c, d = Math.sqrt(dx * dx + dy * dy + dz * dz),
					hd = Math.sqrt(dx * dx + dz * dz);
			if (d > radius)
				continue;
			double k = 1d - d / radius;
			// Damage falls off with k = 1 - d/radius. A TNT blast at d = 0 gives (1 + 1) / 2 * 7 *
			// 8 + 1 = 57, and at d = 2.25 (k = 0.5) it gives 0.375 * 56 + 1 = 22. A fireball at d
			// = 0 gives 29. onHurt then quarters these for the player.
			float dmg = (float) ((k * k + k) / 2d * 7d * (fb ? 4 : 8) + 1d);
			en.func_70097_a(DamageSource.func_94539_a(e.explosion), dmg);
			// no horizontal push when standing almost directly above or below the blast
			double h = hd < 0.25d ? 0d
					: hMax * k * Math.min(1d, hd / Math.max(0.5d, d) * 1.3d), v = vMax * k * (dy >= -0.5d ? 1d : 0.35d);
			en.field_70159_w = en.field_70159_w * 0.3d + (hd < 0.25d ? 0d : dx / hd * h);
			en.field_70179_y = en.field_70179_y * 0.3d + (hd < 0.25d ? 0d : dz / hd * h);
			// Vertical velocity is only raised, never lowered, so a jump already in progress keeps
			// its speed.
			en.field_70181_x = Math.max(en.field_70181_x, v);
			en.field_70133_I = true;
			if (me) {
				((EntityPlayerMP) en).field_71135_a
						.func_147359_a(new S12PacketEntityVelocity(en));
				lastBoost = new double[] { h, v };
			}
		}
	}

	private static volatile long shopOpenedAt;

	// skip if a shop was opened less than 350 ms ago and is still open
	private static void openShopOnce(EntityPlayerMP sp, boolean upgrades) {
		long now = System.currentTimeMillis();
		// A single click can reach the server both through clickShop and through the interact or
		// attack events, and this window keeps the shop from opening twice.
		if (now - shopOpenedAt < 350 && sp.field_71070_bA instanceof SimShop.ShopContainer)
			return;
		shopOpenedAt = now;
		SimShop.open(sp, upgrades);
	}

	// a click on a villager asks the server to open its shop
	@SubscribeEvent
	public void onShopClick(MouseEvent e) {
		if (e.buttonstate && (e.button == 0 || e.button == 1) && clickShop())
			e.setCanceled(true);
	}

	public static boolean clickShop() {
		Minecraft mc = Minecraft.func_71410_x();
		if (!running || mc.field_71462_r != null || mc.field_71476_x == null
				|| !(mc.field_71476_x.field_72308_g instanceof EntityVillager) || server() == null)
			return false;
		// Only the entity id crosses to the server thread, where the entity is looked up again.
		int id = mc.field_71476_x.field_72308_g.func_145782_y();
		onServer(sp -> {
			net.minecraft.entity.Entity t = sp.field_70170_p.func_73045_a(id);
			if (t != null && t.getEntityData().func_74764_b("bwshop")
					&& sp.func_70068_e(t) < 36)
				openShopOnce(sp, t.getEntityData().func_74762_e("bwshop") == 1);
		});
		return true;
	}

	@SubscribeEvent
	public void onInteract(EntityInteractEvent e) {
		if (!running || !e.target.getEntityData().func_74764_b("bwshop"))
			return;
		e.setCanceled(true);
		if (ours(e.entityPlayer))
			openShopOnce((EntityPlayerMP) e.entityPlayer,
					e.target.getEntityData().func_74762_e("bwshop") == 1);
	}

	@SubscribeEvent
	public void onAttackNpc(AttackEntityEvent e) {
		// hits on a bot from farther than 3.15 blocks (eye to nearest box point) are dropped
		if (running && e.target instanceof SimBot && !e.entityPlayer.field_70170_p.field_72995_K
				&& ours(e.entityPlayer)) {
			EntityPlayer p = e.entityPlayer;
			// The box is grown by 0.1. The nearest point on it is found by clamping the eye
			// position to each axis.
			net.minecraft.util.AxisAlignedBB bb = e.target.func_174813_aQ().func_72314_b(0.1d, 0.1d, 0.1d);
			double ex = p.field_70165_t, ey = p.field_70163_u + p.func_70047_e(), ez = p.field_70161_v,
					nx = Math.max(bb.field_72340_a, Math.min(ex, bb.field_72336_d)),
					ny = Math.max(bb.field_72338_b, Math.min(ey, bb.field_72337_e)),
					nz = Math.max(bb.field_72339_c, Math.min(ez, bb.field_72334_f));
			double d = Math.sqrt((ex - nx) * (ex - nx) + (ey - ny) * (ey - ny) + (ez - nz) * (ez - nz));
			if (d > 3.15d) {
				e.setCanceled(true);
				reachMisses++;
				return;
			}
		}
		// This is reached both for non-bots and for bot hits within range, so shop NPCs are
		// handled either way.
		if (!running || !e.target.getEntityData().func_74764_b("bwshop"))
			return;
		e.setCanceled(true);
		if (ours(e.entityPlayer) && e.entityPlayer instanceof EntityPlayerMP)
			openShopOnce((EntityPlayerMP) e.entityPlayer,
					e.target.getEntityData().func_74762_e("bwshop") == 1);
	}

	@SubscribeEvent
	public void onUse(PlayerInteractEvent e) {
		if (!running || e.world.field_72995_K || !ours(e.entityPlayer))
			return;
		// Left clicks on blocks are left to normal block breaking.
		if (e.action == PlayerInteractEvent.Action.LEFT_CLICK_BLOCK)
			return;
		ItemStack held = e.entityPlayer.func_70694_bm();
		String special = held != null && held.func_77942_o() ? held.func_77978_p().func_74779_i("bwsimItem") : "";
		if ("golem".equals(special) && e.action == PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK) {
			e.setCanceled(true);
			EntityIronGolem g = new EntityIronGolem(e.world);
			g.func_70849_f(true); // player-created golem
			// The golem spawns on the side of the clicked face, or above the block when there is
			// no face.
			BlockPos at = e.pos.func_177972_a(e.face == null ? EnumFacing.UP : e.face);
			g.func_70012_b(at.func_177958_n() + 0.5, at.func_177956_o(), at.func_177952_p() + 0.5,
					e.entityPlayer.field_70177_z, 0);
			// 240 * 20 ticks is 240 seconds.
			helper(g, 240 * 20);
			if (--held.field_77994_a <= 0)
				e.entityPlayer.field_71071_by.func_70299_a(e.entityPlayer.field_71071_by.field_70461_c, null);
			((EntityPlayerMP) e.entityPlayer).field_71069_bz.func_75142_b();
			return;
		}
		if (held != null && held.func_77973_b() == Items.field_151059_bz) {
			// Cancelled so the vanilla fire-charge use does not also happen.
			e.setCanceled(true);
			EntityPlayerMP sp = (EntityPlayerMP) e.entityPlayer;
			net.minecraft.util.Vec3 look = sp.func_70040_Z();
			SimFireball fb = new SimFireball(sp.field_70170_p, sp, look);
			sp.field_70170_p.func_72838_d(fb);
			sp.field_70170_p.func_72956_a(sp, "mob.ghast.fireball", 1.0f, 1.0f);
			if (--held.field_77994_a <= 0)
				sp.field_71071_by.func_70299_a(sp.field_71071_by.field_70461_c, null);
			sp.field_71069_bz.func_75142_b();
			return;
		}
	}

	static int reachMisses;
}
