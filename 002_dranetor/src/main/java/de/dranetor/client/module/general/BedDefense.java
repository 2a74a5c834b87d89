/*
 * Every tenth client tick, while the module is on and the player is within NEAR blocks of their
 * bed (or of a point set through debugAt), the bed's surroundings are rescanned. scan counts
 * filled and empty cells in each Manhattan-distance layer and collects gap positions, and breach
 * runs a shortest-path search for the cheapest mining route to the bed. Both write into instance
 * lists that lines turns into HUD text and onWorldRender draws as red gap boxes and an orange
 * route. The near flag set by onTick gates both readers, so nothing shows until a qualifying tick
 * has filled the lists.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/**
 * Scans the protective blocks around the player's own bed and shows layer states plus gaps and the weakest breach
 * route.
 */
public final class BedDefense extends Module
{
	/**
	 * Hidden setting that stores the on/off state; init binds it to the module's enabled switch.
	 */
	static final BoolSetting ON    = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
	static final SliderSetting LAYERS  = new SliderSetting("layers", "Schichten prüfen", 1, 4, 1, 3);
	static final SliderSetting NEAR    = new SliderSetting("near", "Anzeigen bis", 4, 16, 2, 12);
	static final BoolSetting MARK      = new BoolSetting("mark", "Lücken markieren", true);
	/**
	 * Only layers whose distance d is at most this value add positions to gaps in scan; the
	 * setting is shown only while MARK is on.
	 */
	static final SliderSetting MARK_LAYERS = new SliderSetting("markLayers", "Lücken bis Schicht", 1, 4, 1, 2);
	static final BoolSetting BREACH    = new BoolSetting("breach", "Schwächste Stelle zeigen", true);

	/**
	 * Set by the constructor so the static debugAt can read the latest HUD lines and route length.
	 */
	private static BedDefense instance;
	/**
	 * When debugA is non-null it replaces the detected bed in onTick and skips the standing and
	 * in-game checks; debugB is then the second bed cell and may be null.
	 */
	private static BlockPos debugA;
	private static BlockPos debugB;

	/**
	 * kind matches rows by block identity and uses only the label column; two blocks share each of
	 * the Ton and Glas labels, so scan merges their counts.
	 */
	private static final Object[][] STRENGTH = {
			{ Blocks.field_150343_Z, "Obsidian", 6 },
			{ Blocks.field_150377_bs, "Endstein", 5 },
			{ Blocks.field_150344_f, "Holz", 4 },
			{ Blocks.field_150406_ce, "Ton", 3 },
			{ Blocks.field_150405_ch, "Ton", 3 },
			{ Blocks.field_150399_cn, "Glas", 2 },
			{ Blocks.field_150359_w, "Glas", 2 },
			{ Blocks.field_150325_L, "Wolle", 1 }
	};

	/**
	 * One {total, empty} pair per layer, where index 0 is layer 1; layerMain holds that layer's
	 * most frequent label at the same index.
	 */
	private final List<int[]> layerStats = new ArrayList<>();
	private final List<String> layerMain = new ArrayList<>();
	private final List<BlockPos> gaps = new ArrayList<>();
	private boolean near;
	private final List<BlockPos> breachPath = new ArrayList<>();
	/**
	 * A value of -1 means BREACH is off or no route was found, and lines then skips the whole
	 * breach section.
	 */
	private int breachTicks = -1;
	private String breachSide = "", breachTip = "", breachWay = "";

	public BedDefense()
	{
		super("beddefense", "Bett-Verteidigung", "Prüft die Schutzschichten um dein Bett und markiert Lücken",
				Category.WELT);
		instance = this;
	}

	@Override public String icon() { return "shield"; }

	@Override
	public void init()
	{
		bindEnabled(ON::get, ON::set);
		add(LAYERS.desc("Wie viele Schichten rund ums Bett ausgewertet werden"));
		add(NEAR.suffix(" Blöcke").desc("Anzeige nur in der Nähe deines Betts"));
		add(MARK.desc("Rote Kästen an Stellen, an denen noch ein Block fehlt"));
		add(MARK_LAYERS.visibleIf(MARK::on).sub());
		add(BREACH.desc("Rechnet aus, wo Gegner am schnellsten zu deinem Bett durchkommen, und markiert den Weg"
				+ " orange"));
		addHud(new TextHud("beddefense", "Bett-Verteidigung", 0.97f, 0.20f, this::lines, this::preview,
				() -> ON.on() && near, () -> -1, () -> true, () -> true));
		OwnBed.get();
		SafeEvents.register(this);
	}

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent event)
	{
		Minecraft mc = Minecraft.func_71410_x();
		// Work continues only when the player's counter divides by 10, so the scan and search run
		// on every tenth tick rather than every tick.
		if (event.phase != TickEvent.Phase.END || mc.field_71439_g == null || mc.field_71439_g.field_70173_aa % 10 != 0) return;
		BlockPos bed = debugA != null ? debugA : OwnBed.get();
		// The check compares against the squared NEAR value, so NEAR 12 accepts anything up to
		// 144.
		near = ON.on() && bed != null && (debugA != null || (OwnBed.standing() && Bedwars.inGame(mc)))
				&& mc.field_71439_g.func_174818_b(bed) <= NEAR.value() * NEAR.value();
		// When near turns false the lists keep their old contents, but the HUD supplier and
		// onWorldRender both check near first.
		if (near)
		{
			BlockPos other = debugA != null ? debugB : OwnBed.other();
			scan(mc, bed, other);
			breach(mc, bed, other);
		}
	}

	/**
	 * Dijkstra über die Umgebung des Betts: Jeder Block kostet seine Abbauzeit. Start sind die Außenseiten und das
	 * Dach des Suchraums, Ziel sind Zellen, die direkt an das Bett grenzen.
	 */
	private void breach(Minecraft mc, BlockPos a, BlockPos b)
	{
		breachPath.clear();
		breachTicks = -1; breachSide = ""; breachTip = ""; breachWay = "";
		if (!BREACH.on()) return;
		// The search box reaches r = LAYERS + 2 sideways and from bed level up to r above it, with
		// nothing below. For example, LAYERS 3 gives r 5, s 11, h 6 and n = 726 cells, indexed as
		// i = x + z*s + y*s*s with x and z shifted by r.
		int r = (int) LAYERS.value() + 2;
		int s = 2 * r + 1, h = r + 1;
		int n = s * s * h;
		int[] cost = new int[n], dist = new int[n], prev = new int[n];
		boolean[] bed = new boolean[n], goal = new boolean[n];
		Block[] kinds = new Block[n];
		for (int i = 0; i < n; i++)
		{
			int x = i % s - r, z = i / s % s - r, y = i / (s * s);
			BlockPos p = a.func_177982_a(x, y, z);
			Block bl = mc.field_71441_e.func_180495_p(p).func_177230_c();
			kinds[i] = bl;
			bed[i] = bl == Blocks.field_150324_C;
			// A cost of -1 marks a cell the search may never enter.
			cost[i] = bed[i] ? -1 : ticks(mc, bl, p); // Bettzellen sind nicht begehbar
			dist[i] = Integer.MAX_VALUE;
			prev[i] = -1;
		}
		for (int i = 0; i < n; i++)
		{
			if (bed[i]) continue;
			int x = i % s, z = i / s % s, y = i / (s * s);
			// Ziel: Zelle grenzt direkt an das Bett
			goal[i] = (y > 0 && bed[i - s * s]) || (x > 0 && bed[i - 1]) || (x < s - 1 && bed[i + 1])
					|| (z > 0 && bed[i - s]) || (z < s - 1 && bed[i + s]);
		}
		PriorityQueue<int[]> q = new PriorityQueue<>(64, (u, v) -> Integer.compare(u[0], v[0]));
		for (int i = 0; i < n; i++)
		{
			int x = i % s, z = i / s % s, y = i / (s * s);
			// Sources are all enterable cells on the four side faces or the top layer, each seeded
			// with its own cost because entering a cell means mining it.
			if ((x == 0 || z == 0 || x == s - 1 || z == s - 1 || y == h - 1) && cost[i] >= 0)
			{
				dist[i] = cost[i];
				q.add(new int[] { cost[i], i });
			}
		}
		int end = -1;
		int[][] dirs = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 0, 1 }, { 0, 0, -1 }, { 0, 1, 0 }, { 0, -1, 0 } };
		while (!q.isEmpty())
		{
			int[] cur = q.poll();
			int i = cur[1];
			// Stale queue entries are skipped when a cheaper distance was already recorded after
			// they were added.
			if (cur[0] > dist[i]) continue;
			// Costs are never negative, so the first goal polled has the lowest total cost, and
			// that total includes the goal cell's own cost.
			if (goal[i]) { end = i; break; }
			int x = i % s, z = i / s % s, y = i / (s * s);
			for (int[] d : dirs)
			{
				int nx = x + d[0], ny = y + d[1], nz = z + d[2];
				if (nx < 0 || nz < 0 || ny < 0 || nx >= s || nz >= s || ny >= h) continue;
				int j = nx + nz * s + ny * s * s;
				// The strict comparison keeps the first predecessor found when costs tie.
				if (cost[j] < 0 || dist[i] + cost[j] >= dist[j]) continue;
				dist[j] = dist[i] + cost[j];
				prev[j] = i;
				q.add(new int[] { dist[j], j });
			}
		}
		// With no reachable goal, for example when no bed block is in the box, breachTicks stays
		// -1 and the path stays empty.
		if (end < 0) return;
		breachTicks = dist[end];
		boolean onlyWool = true, any = false, obsidian = false;
		List<String> way = new ArrayList<>();
		int i = end;
		// Rückwärts vom Ziel laufen; start endet auf der Eintrittsstelle am Rand
		int start = end;
		// The walk follows prev until reaching a source, whose prev is -1, so start ends on the
		// entry cell. Zero-cost cells are left out. breachPath runs from the bed outward, while
		// way.add(0, …) makes the text read from the outside in.
		while (i >= 0)
		{
			start = i;
			if (cost[i] > 0)
			{
				// Index back to offset: x is i % s - r, y is the layer, and z is the middle digit
				// minus r.
				breachPath.add(a.func_177982_a(i % s - r, i / (s * s), i / s % s - r));
				any = true;
				onlyWool &= kinds[i] == Blocks.field_150325_L;
				obsidian |= kinds[i] == Blocks.field_150343_Z;
				way.add(0, kind(kinds[i]));
			}
			i = prev[i];
		}
		// Liegt irgendwo direkt am Bett Obsidian?
		boolean obsNear = false;
		// This checks every goal cell, not just those on the route, so the tip can point at
		// obsidian the route went around.
		for (int k = 0; k < n; k++) obsNear |= goal[k] && kinds[k] == Blocks.field_150343_Z;
		breachWay = String.join(" → ", way);
		// Seite grob aus dem Eintrittspunkt ableiten
		double cx = b == null ? 0 : (b.func_177958_n() - a.func_177958_n()) / 2.0, cz = b == null ? 0 : (b.func_177952_p() - a.func_177952_p()) / 2.0;
		double dx = start % s - r - cx, dz = start / s % s - r - cz;
		// An entry counts as "oben" only on the top layer and strictly inside the border, so a
		// top-edge cell is reported as a side.
		boolean top = start / (s * s) == h - 1 && Math.abs(dx) < r && Math.abs(dz) < r;
		// The larger of |dx| and |dz| picks the axis, with +x as east and +z as south; for example
		// dx -5 and dz 2 gives Westen.
		breachSide = top ? "oben" : Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? "Osten" : "Westen") : (dz > 0 ? "Süden" : "Norden");
		// The first matching condition wins. For example, 30 ticks with no obsidian on the route
		// but obsidian next to the bed selects the obsidian-gap tip.
		breachTip = !any ? "Bett ist offen – sofort zubauen!"
				: onlyWool ? "Nur Wolle im Weg – außen Holz oder Endstein herum"
				: breachTicks < 20 ? "Unter 1 s – eine Schicht Endstein außen hilft"
				: !obsidian && obsNear ? "Lücke im Obsidian – dort nachbessern"
				: !obsidian && breachTicks < 45 ? "Mehr Schutz: Obsidian direkt ums Bett"
				: "Stark – hier braucht man lange";
	}

	/** Grobe Abbauzeit in Spieltakten. */
	private static int ticks(Minecraft mc, Block bl, BlockPos p)
	{
		Material m = bl.func_149688_o();
		// These materials cost 0, so the search passes through them for free.
		if (m == Material.field_151579_a || m.func_76224_d() || m == Material.field_151585_k
				|| m == Material.field_151582_l || m == Material.field_151593_r)
			return 0;
		float hard = bl.func_176195_g(mc.field_71441_e, p);
		// A negative hardness gives a very large cost, so such cells are used only when no other
		// route exists.
		if (hard < 0) return 100000; // unzerstörbar
		float speed = bl == Blocks.field_150325_L ? 5 : bl == Blocks.field_150343_Z  ? 8
				   : m == Material.field_151575_d || m == Material.field_151576_e ? 6
				   : 1;
		// Cost is ceil(hardness × 30 / speed), at least 1; for example hardness 2 with speed 6
		// gives 10 ticks.
		return Math.max(1, (int) Math.ceil(hard * 30 / speed));
	}

	public static BlockPos[] debugBed() { return new BlockPos[] { debugA, debugB }; }

	public static String debugAt(BlockPos a, BlockPos b)
	{
		debugA = a; debugB = b;
		// The returned text comes from the last completed scan; the new point is first scanned on
		// the next qualifying tick. Passing null for a brings back normal bed detection but leaves
		// ON unchanged.
		if (a != null) ON.set(true); // Modul einschalten, damit der gesetzte Punkt gescannt wird
		return instance == null ? "" : String.join(" | ", instance.lines())
				+ " | Weg " + instance.breachPath.size();
	}

	private void scan(Minecraft mc, BlockPos a, BlockPos b)
	{
		int n = (int) LAYERS.value();
		layerStats.clear(); layerMain.clear(); gaps.clear();
		for (int d = 1; d <= n; d++)
		{
			int total = 0, air = 0;
			Map<String, Integer> kinds = new LinkedHashMap<>();
			// Layer d gathers cells whose smaller Manhattan distance to either bed half is exactly
			// d; the extra block on x and z leaves room for the second half, one block from a.
			for (int x = -d - 1; x <= d + 1; x++) for (int z = -d - 1; z <= d + 1; z++) for (int y = 0; y <= d; y++)
			{
				BlockPos p = a.func_177982_a(x, y, z);
				int da = dist(p, a), db = b == null ? Integer.MAX_VALUE : dist(p, b);
				// Bed cells have distance 0 and are never counted, because d starts at 1.
				if (Math.min(da, db) != d) continue;
				total++;
				Block bl = mc.field_71441_e.func_180495_p(p).func_177230_c();
				// Liquid counts as an empty cell, just like air.
				if (bl.func_149688_o() == Material.field_151579_a || bl.func_149688_o().func_76224_d())
				{
					air++;
					if (d <= MARK_LAYERS.value()) gaps.add(p);
					continue;
				}
				String key = kind(bl);
				kinds.put(key, (kinds.containsKey(key) ? kinds.get(key) : 0) + 1);
			}
			String main = "–";
			int best = 0;
			// The strict comparison keeps the earliest-seen label on ties; a layer with no solid
			// blocks keeps "–".
			for (Map.Entry<String, Integer> en : kinds.entrySet()) if (en.getValue() > best) { best = en.getValue(); main = en.getKey(); }
			layerStats.add(new int[] { total, air });
			layerMain.add(main);
		}
	}

	private static int dist(BlockPos p, BlockPos q)
	{
		return Math.abs(p.func_177958_n() - q.func_177958_n()) + Math.abs(p.func_177956_o() - q.func_177956_o()) + Math.abs(p.func_177952_p() - q.func_177952_p());
	}

	private static String kind(Block b)
	{
		for (Object[] row : STRENGTH) if (row[0] == b) return (String) row[1];
		return "Sonstiges";
	}

	private List<String> lines()
	{
		List<String> out = new ArrayList<>();
		// Until the first scan the HUD gets an empty list.
		if (layerStats.isEmpty()) return out;
		int totalGaps = 0;
		for (int i = 0; i < layerStats.size(); i++)
		{
			int[] st = layerStats.get(i);
			int filled = st[0] - st[1];
			totalGaps += st[1];
			// Three colour codes: one for a full layer, one for a layer with nothing filled, and
			// one for a partly filled layer.
			String col = st[1] == 0 ? "§g" : filled == 0 ? "§h" : "§i";
			out.add("§7Schicht " + (i + 1) + " §f" + layerMain.get(i) + " " + col + filled + "/" + st[0]
					+ (st[1] > 0 ? " §8(" + st[1] + (st[1] == 1 ? " Lücke)" : " Lücken)") : " §g✔"));
		}
		if (breachTicks >= 0)
		{
			// Thresholds fall at 20 and 50 ticks. Seconds are ticks / 20 with a German decimal
			// comma, so 24 ticks shows "~1,2 s".
			String col = breachTicks < 20 ? "§h" : breachTicks < 50 ? "§i" : "§g";
			out.add("§7Schwächste Stelle " + col + "~" + String.format(Locale.GERMAN, "%.1f",
					breachTicks / 20f) + " s §8(" + breachSide + ")");
			if (!breachWay.isEmpty()) out.add("§8Weg: §7" + breachWay);
			out.add("§8» §7" + breachTip);
		}
		// The header is inserted last because it depends on totalGaps; it reads "ungeschützt" when
		// every cell of layer 1 is empty.
		out.add(0, totalGaps == 0 ? "§g§lBett gut geschützt"
				: layerStats.get(0)[0] == layerStats.get(0)[1] ? "§h§lBett ungeschützt!" : "§i§lBett-Verteidigung");
		return out;
	}

	/**
	 * Fixed sample text for the HUD editor preview, independent of any scan.
	 */
	private List<String> preview() {
		return Arrays.asList("§i§lBett-Verteidigung", "§7Schicht 1 §fEndstein §g8/8 §g✔",
				"§7Schicht 2 §fHolz §i11/14 §8(3 Lücken)", "§7Schicht 3 §fWolle §i16/22 §8(6 Lücken)",
				"§7Schwächste Stelle §i~1,2 s §8(Norden)", "§8Weg: §7Wolle → Holz → Endstein",
				"§8» §7Mehr Schutz: Obsidian direkt ums Bett");
	}

	@SubscribeEvent
	public void onWorldRender(RenderWorldLastEvent event)
	{
		if (PovCapture.cleanVisuals()) return;
		Minecraft mc = Minecraft.func_71410_x();
		if (!ON.on() || !near || mc.field_71439_g == null) return;
		// Return early when there is nothing to draw, so the GL state is left untouched.
		if ((!MARK.on() || gaps.isEmpty()) && breachPath.isEmpty()) return;
		EntityPlayer p = mc.field_71439_g;
		float pt = event.partialTicks;
		// Interpolated player position; the box corners are given relative to it so they line up
		// with the camera.
		double px = p.field_70142_S + (p.field_70165_t - p.field_70142_S) * pt;
		double py = p.field_70137_T + (p.field_70163_u - p.field_70137_T) * pt;
		double pz = p.field_70136_U + (p.field_70161_v - p.field_70136_U) * pt;
		// pulse runs from 0.4 to 1.0 with a period of about 1.26 s, so alpha swings between 80 and
		// 200.
		float pulse = 0.7f + 0.3f * (float) Math.sin(System.currentTimeMillis() / 200.0);
		GlStateManager.func_179094_E();
		GlStateManager.func_179090_x();
		GlStateManager.func_179140_f();
		GlStateManager.func_179147_l();
		GlStateManager.func_179120_a(770, 771, 1, 0);
		// Depth writes are turned off so the translucent lines do not hide one another.
		GlStateManager.func_179132_a(false);
		GL11.glLineWidth(1.5f);
		Tessellator tession = Tessellator.func_178181_a();
		WorldRenderer w = tession.func_178180_c();
		w.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
		int alpha = (int) (200 * pulse); // gesamte Alpha einmal pro Frame berechnen
		if (MARK.on()) for (BlockPos g : gaps) box(w, g, 0.15, px, py, pz, 255, 70, 70, alpha); // Lücken rot
		// The buffer is drawn even when MARK is off and holds no vertices.
		tession.func_78381_a();
		if (!breachPath.isEmpty())
		{
			// The depth test is off for the route so it shows through blocks; it is turned back on
			// after drawing.
			GlStateManager.func_179097_i();
			GL11.glLineWidth(2.5f);
			w.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
			for (BlockPos g : breachPath) box(w, g, 0.08, px, py, pz, 255, 150, 30, alpha); // Angriffsweg orange
			tession.func_78381_a();
			GlStateManager.func_179126_j();
		}
		// Restores line width, depth writes, blending, texture, the matrix stack and white colour
		// for later renderers.
		GL11.glLineWidth(2.0f);
		GlStateManager.func_179132_a(true);
		GlStateManager.func_179084_k();
		GlStateManager.func_179098_w();
		GlStateManager.func_179121_F();
		GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
	}

	private static void box(WorldRenderer w, BlockPos p, double inset, double px, double py, double pz,
							int r, int g, int b, int a)
	{
		double x1 = p.func_177958_n() + inset - px, y1 = p.func_177956_o() + inset - py, z1 = p.func_177952_p() + inset - pz;
		double x2 = p.func_177958_n() + 1 - inset - px, y2 = p.func_177956_o() + 1 - inset - py, z2 = p.func_177952_p() + 1 - inset - pz;
		// The twelve edges of the inset cube, each given as start and end points for a GL_LINES
		// pair.
		double[][] e = { {x1,y1,z1,x2,y1,z1},{x1,y1,z2,x2,y1,z2},{x1,y2,z1,x2,y2,z1},{x1,y2,z2,x2,y2,z2},
				{x1,y1,z1,x1,y1,z2},{x2,y1,z1,x2,y1,z2},{x1,y2,z1,x1,y2,z2},{x2,y2,z1,x2,y2,z2},
				{x1,y1,z1,x1,y2,z1},{x2,y1,z1,x2,y2,z1},{x1,y1,z2,x1,y2,z2},{x2,y1,z2,x2,y2,z2} };
		for (double[] v : e)
		{
			w.func_181662_b(v[0], v[1], v[2]).func_181669_b(r, g, b, a).func_181675_d();
			w.func_181662_b(v[3], v[4], v[5]).func_181669_b(r, g, b, a).func_181675_d();
		}
	}
}
