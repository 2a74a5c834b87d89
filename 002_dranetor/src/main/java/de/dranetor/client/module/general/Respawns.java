/*
 * Reads Bedwars kill messages from chat to keep a respawn deadline for each killed player, sets
 * aside players lost to a final kill and reports enemy teams whose remaining members are all dead.
 * onChat fills dead and out. onTick expires deadlines, clears all state on a world change or
 * outside a game, and plays a sound once when a team becomes empty. emptyTeams joins this state
 * with the tab list, and lines turns its result and the dead list into HUD text.
 */
package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.rivalen.util.Tab;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Respawn countdowns from Bedwars kill messages, plus alerts for enemy teams that are completely dead. */
public final class Respawns extends Module {
	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
	static final SliderSetting DELAY = new SliderSetting("delay", "Respawn-Zeit", 3, 10, .5, 5);
	static final SliderSetting MAX = new SliderSetting("max", "Höchstens anzeigen", 2, 8, 1, 5);
	static final BoolSetting TEAM_EMPTY = new BoolSetting("teamEmpty", "Leere Teams melden", true);
	static final BoolSetting SOUND = new BoolSetting("sound", "Ton bei leerem Team", true);
	static final BoolSetting OWN_TEAM = new BoolSetting("ownTeam", "Eigenes Team zeigen", true);

	/**
	 * Maps name to respawn time in epoch milliseconds, in insertion order, so the HUD lists
	 * players in the order of their latest death.
	 */
	private final Map<String, Long> dead = new LinkedHashMap<>();
	/**
	 * Names removed by a final kill; they stay out of team counts until the world changes.
	 */
	private final Set<String> out = new HashSet<>();
	/**
	 * Teams already announced as empty, so the sound plays once for each stretch in which a team
	 * stays empty.
	 */
	private final Set<Character> announced = new HashSet<>();
	/**
	 * Compared by identity each tick to detect a world change.
	 */
	private Object world;

	public Respawns() { super("respawns", "Respawn-Tracker", "Wer tot ist, wann er respawnt und welches Team leer ist.", Category.KAMPF); }
	@Override public String icon() { return "clock"; }

	@Override
	public void init() {
		bindEnabled(ON::get, ON::set);
		add(DELAY.suffix(" s").desc("Respawn-Zeit auf Hypixel (Standard 5 s)"));
		add(MAX.desc("Max. tote Spieler in der Liste"));
		add(TEAM_EMPTY.desc("Hinweis, wenn ein Gegner-Team gerade komplett tot ist"));
		add(SOUND.visibleIf(TEAM_EMPTY::on).sub());
		add(OWN_TEAM.desc("Auch deine eigenen Mitspieler auflisten"));
		addHud(new TextHud("respawns", "Respawn-Tracker", .03f, .45f, this::lines, this::preview, ON::on, () -> -1, () -> true, () -> true));
		SafeEvents.register(this);
	}

	private static char team(String name) {
		Minecraft mc = Minecraft.func_71410_x();
		// '?' marks an unknown team, and emptyTeams skips players whose team is '?'.
		if (mc.func_147114_u() == null) return '?';
		NetworkPlayerInfo info = mc.func_147114_u().func_175104_a(name);
		return Bedwars.teamOf(info);
	}

	private static char ownTeam() {
		Minecraft mc = Minecraft.func_71410_x();
		return mc.field_71439_g == null ? '?' : team(mc.field_71439_g.func_70005_c_());
	}

	@SubscribeEvent
	public void onChat(ClientChatReceivedEvent event) {
		Minecraft mc = Minecraft.func_71410_x();
		// Type 2 is the action bar, which is not treated as a kill message.
		if (!ON.on() || event.type == 2 || event.message == null || mc.field_71439_g == null || !Bedwars.inGame(mc)) return;
		String plain = EnumChatFormatting.func_110646_a(event.message.func_150260_c());
		// The resolver maps a name in the message to the local player's own name, or otherwise to
		// the tab-list profile name, and to null when neither matches.
		KillParser.Kill k = KillParser.parse(plain, name -> {
			if (Tab.isSelf(mc, name)) return mc.field_71439_g.func_70005_c_();
			GameProfile p = Tab.find(mc, name);
			return p != null ? p.getName() : null;
		});
		if (k == null) return;
		// A normal kill sets now + DELAY seconds (5 gives now + 5000 ms). Removing before putting
		// moves a player killed again to the end of the order.
		if (k.finalKill) { out.add(k.victim); dead.remove(k.victim); }
		else { dead.remove(k.victim); dead.put(k.victim, System.currentTimeMillis() + (long) (DELAY.value() * 1000)); }
	}

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent event) {
		Minecraft mc = Minecraft.func_71410_x();
		if (event.phase != TickEvent.Phase.END) return;
		// While not in a game this clears the state on every tick, so nothing carries over into
		// the next round.
		if (mc.field_71441_e != world || !Bedwars.inGame(mc)) { world = mc.field_71441_e; dead.clear(); out.clear(); announced.clear(); return; }
		long now = System.currentTimeMillis();
		// Removing an expired deadline counts that player as alive again.
		dead.values().removeIf(t -> t <= now);
		if (!ON.on() || !TEAM_EMPTY.on()) return;
		Set<Character> empty = emptyTeams().keySet();
		// announced.add is true only the first time a team is seen empty, and retainAll then
		// forgets teams no longer empty so they can be announced again.
		for (char t : empty) if (announced.add(t) && SOUND.on()) TeamModules.sound("note.pling", .8f, 1.6f);
		announced.retainAll(empty);
	}

	private Map<Character, Double> emptyTeams() {
		Minecraft mc = Minecraft.func_71410_x();
		Map<Character, Double> outMap = new LinkedHashMap<>();
		if (mc.func_147114_u() == null) return outMap;
		Map<Character, Integer> alive = new HashMap<>();
		Map<Character, Long> firstBack = new HashMap<>();
		for (NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
			char t = Bedwars.teamOf(info); String name = info.func_178845_a().getName();
			// Players finally killed or with an unknown team are not counted, so a team whose
			// survivors are all waiting to respawn counts as empty.
			if (t == '?' || out.contains(name)) continue;
			Long back = dead.get(name);
			// Dead members register the team with zero alive and keep its earliest respawn time.
			if (back == null) alive.put(t, alive.containsKey(t) ? alive.get(t) + 1 : 1);
			else { alive.putIfAbsent(t, 0); firstBack.merge(t, back, Math::min); }
		}
		char own = ownTeam(); long now = System.currentTimeMillis();
		// A team is reported only with nobody alive, when it is not the player's own team and when
		// at least one member awaits a respawn. A team lost entirely to final kills never appears.
		// The value is seconds until the first return: 3200 ms gives 3.2.
		for (Map.Entry<Character, Integer> e : alive.entrySet()) if (e.getValue() == 0 && e.getKey() != own && firstBack.containsKey(e.getKey())) outMap.put(e.getKey(), (firstBack.get(e.getKey()) - now) / 1000.0);
		return outMap;
	}

	private List<String> lines() {
		Minecraft mc = Minecraft.func_71410_x(); if (!Bedwars.inGame(mc)) return Collections.emptyList(); List<String> l = new ArrayList<>();
		for (Map.Entry<Character, Double> e : emptyTeams().entrySet()) l.add(Bedwars.teamColor(e.getKey()) + "§l" + Bedwars.teamName(e.getKey()) + " ist leer! §7(" + String.format(Locale.GERMANY, "%.1f", Math.max(0, e.getValue())) + " s)");
		char own = ownTeam(); long now = System.currentTimeMillis(); int shown = 0;
		// shown counts only listed players, so skipped own-team members use no MAX slot. The
		// German locale prints a decimal comma, as in 3,2 s.
		for (Map.Entry<String, Long> e : dead.entrySet()) { char t = team(e.getKey()); if (!OWN_TEAM.on() && t == own) continue; if (shown++ >= MAX.value()) break; l.add(Bedwars.teamColor(t) + e.getKey() + " §7" + String.format(Locale.GERMANY, "%.1f", (e.getValue() - now) / 1000.0) + " s"); }
		return l;
	}

	private List<String> preview() { return Arrays.asList("§9§lBlau ist leer! §7(3,2 s)", "§9Steve §73,2 s", "§cAlex §71,4 s"); }
}
