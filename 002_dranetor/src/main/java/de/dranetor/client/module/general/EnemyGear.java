/*
 * Collects, per enemy player name, the best armor, the last sword and the extras seen during a
 * Bedwars game, and shows them in a HUD grouped by team or listed per player. onTick samples
 * visible players every fifth tick into SEEN, and a new world object clears it. lines() builds the
 * HUD text from SEEN, and debugLines() strips its formatting codes. extras() hands one player's
 * bits to other classes of the package.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.stats.feature.TabHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Sammelt, was andere Teams an Ausrüstung gezeigt haben. Rein lokal, ohne API. */
public final class EnemyGear extends Module {
	/**
	 * Hidden setting that holds the enabled state, bound to the module toggle in init.
	 */
	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true)
			.hidden();
	static final BoolSetting NAMES = new BoolSetting("names",
			"Spieler einzeln zeigen", false);

	/** team(Buchstabe) | rüstungsstufe | schwertstufe | extras(Bit: Bogen,Fire,Pearl,TNT). */
	private static final Map<String, int[]> SEEN = new LinkedHashMap<>();
	/**
	 * World object of the last sample; only its identity is compared.
	 */
	private static Object world;

	/**
	 * Players never seen give 0, meaning no extras.
	 */
	static int extras(String player) {
		int[] s = SEEN.get(player);
		return s == null ? 0 : s[3];
	}

	public EnemyGear() {
		super("enemygear", "Gegner-Ausrüstung",
				"Rüstung, Schwert und Extras der anderen Teams – lohnt sich der Rush?",
				Category.HUD);
	}

	@Override
	public String icon() {
		return "shield";
	}

	@Override
	public void init() {
		bindEnabled(ON::get, ON::set);
		add(NAMES.desc("Statt je Team: jeden Spieler mit seiner Ausrüstung"));
		add(new InfoSetting("info", "Hinweis", () -> Arrays.asList(
				"§7Nur, was dein Client sieht: Spieler, die du nie gesehen hast,",
				"§7fehlen. Rüstung bleibt nach dem Tod, das Schwert nicht.")));
		addHud(new TextHud("enemygear", "Gegner-Ausrüstung", 0.22f, 0.61f,
				EnemyGear::lines,
				() -> Arrays.asList("§c§lR §fDiamant §8· §7Eisen-Schwert §6Feuerball",
						"§9§lB §fEisen §8· §7Stein-Schwert §dPerle",
						"§a§lG §fKetten"),
				() -> ON.on(), () -> -1, () -> true, () -> true));
		SafeEvents.register(this);
	}

	private static String tr(String de, String en) {
		return Lang.english() ? en : de;
	}

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent e) {
		Minecraft mc = Minecraft.func_71410_x();
		// Sampling only when the player's counter is a multiple of 5 limits the work to every
		// fifth tick.
		if (e.phase != TickEvent.Phase.END || !ON.on() || mc.field_71441_e == null
				|| mc.field_71439_g == null || mc.field_71439_g.field_70173_aa % 5 != 0) return;
		// The world check comes before inGame, so data is cleared on a world change even outside a
		// game.
		if (world != mc.field_71441_e) {
			world = mc.field_71441_e;
			SEEN.clear();
		}
		if (!Bedwars.inGame(mc)) return;
		for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
			// Skips teammates, entries TabHandler marks as NPCs, and players failing the other
			// state checks.
			if (!(p instanceof EntityOtherPlayerMP) || p.func_82150_aj() || p.func_175149_v()
					|| p.func_110143_aJ() <= 0 || Bedwars.isTeammate(mc, p)
					|| TabHandler.isNpc(p.func_110124_au(), p.func_70005_c_())) continue;
			// Gear holds armor in bits 0-2, sword in bits 3-5 and a held-item code in bits 6-9; g
			// = 348 gives armor 4, sword 3, held 5.
			int g = Replay3D.gear(p);
			// Rüstungsstufe ist 0 = keine bis 4 = Diamant.
			int armor = g & 7;
			int sword = g >> 3 & 7;
			int held = g >> 6 & 15;
			int[] s = SEEN.getOrDefault(p.func_70005_c_(), null);
			// 63 marks an unknown team; the lookup is retried on each sample until teamOf returns
			// another value.
			if (s == null) SEEN.put(p.func_70005_c_(), s = new int[] {63, 0, 0, 0});
			if (s[0] == 63 && mc.func_147114_u() != null) s[0] = Bedwars.teamOf(mc.func_147114_u()
					.func_175102_a(p.func_110124_au()));
			// Armor only rises and extras bits only accumulate, but any nonzero sword overwrites
			// the last one, so a lost sword is shown.
			s[1] = Math.max(s[1], armor);
			if (sword > 0) s[2] = sword;
			// Held codes 4, 5, 11 and 6 set extras bits 1, 2, 4 and 8.
			s[3] |= held == 4 ? 1 : held == 5 ? 2 : held == 11 ? 4 : held == 6 ? 8 : 0;
		}
	}

	/**
	 * The team letter's position selects the format code at the same position; unlisted letters
	 * fall back to gray.
	 */
	private static String color(char team) {
		int i = "RBGYAWPS".indexOf(team);
		return i < 0 ? "§7" : "§" + "c9aebfd8".charAt(i);
	}

	private static final String[] ARMOR = {"", "Leder", "Ketten", "Eisen", "Diamant"};
	private static final String[] SWORD = {"", "Holz", "Stein", "Eisen", "Diamant"};

	/**
	 * Armor 0 and 1 both print as dark gray leather, and a sword below 2 is left out; describe(4,
	 * 3, 2) in German gives "Diamant · Eisen-Schwert Feuerball".
	 */
	private static String describe(int armor, int sword, int extras) {
		StringBuilder b = new StringBuilder();
		b.append(armor > 1 ? "§f" + tr(ARMOR[armor], new String[] {"", "Leather", "Chain",
				"Iron", "Diamond"}[armor]) : "§8" + tr("Leder", "Leather"));
		if (sword > 1) b.append(" §8· §7").append(tr(SWORD[sword] + "-Schwert",
				new String[] {"", "Wood", "Stone", "Iron", "Diamond"}[sword] + " sword"));
		if ((extras & 2) != 0) b.append(" §6").append(tr("Feuerball", "Fireball"));
		if ((extras & 1) != 0) b.append(" §e").append(tr("Bogen", "Bow"));
		if ((extras & 4) != 0) b.append(" §d").append(tr("Perle", "Pearl"));
		if ((extras & 8) != 0) b.append(" §c TNT");
		return b.toString();
	}

	/** Die HUD-Zeilen ohne Formatcodes. */
	public static List<String> debugLines() {
		List<String> l = new ArrayList<>();
		for (String x : lines()) l.add(EnumChatFormatting.func_110646_a(x));
		return l;
	}

	/**
	 * Empty unless data exists and a game is running. Per-player mode ranks by armor*10+sword and
	 * shows at most 8 players: diamond armor with a stone sword scores 42 and beats iron armor
	 * with a diamond sword at 34.
	 */
	static List<String> lines() {
		Minecraft mc = Minecraft.func_71410_x();
		if (SEEN.isEmpty() || mc.field_71441_e == null || !Bedwars.inGame(mc))
			return Collections.emptyList();
		List<String> out = new ArrayList<>();
		if (NAMES.on()) {
			// Beste Ausrüstung zuerst.
			List<Map.Entry<String, int[]>> all = new ArrayList<>(SEEN.entrySet());
			all.sort((a, b) -> b.getValue()[1] * 10 + b.getValue()[2]
					- a.getValue()[1] * 10 - a.getValue()[2]);
			for (int i = 0; i < Math.min(8, all.size()); i++) {
				int[] s = all.get(i).getValue();
				out.add(color((char) s[0]) + all.get(i).getKey() + " "
						+ describe(s[1], s[2], s[3]));
			}
			return out;
		}
		// Teams come in letter order and each keeps the highest armor and sword plus all extras
		// bits of its players; unknown-team players follow the teams, capped at 5.
		Map<Character, int[]> teams = new TreeMap<>();
		List<String> unknown = new ArrayList<>();
		for (Map.Entry<String, int[]> en : SEEN.entrySet()) {
			int[] s = en.getValue();
			if (s[0] == 63) {
				if (unknown.size() < 5) unknown.add("§7" + en.getKey() + " " + describe(
						s[1], s[2], s[3]));
				continue;
			}
			int[] t = teams.computeIfAbsent((char) s[0], k -> new int[4]);
			t[0]++;
			t[1] = Math.max(t[1], s[1]);
			t[2] = Math.max(t[2], s[2]);
			t[3] |= s[3];
		}
		for (Map.Entry<Character, int[]> t : teams.entrySet()) {
			int[] s = t.getValue();
			String name = color(t.getKey()) + "§l" + t.getKey();
			out.add(name + " " + describe(s[1], s[2], s[3]));
		}
		out.addAll(unknown);
		return out;
	}
}
