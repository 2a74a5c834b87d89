/*
 * Once per world, 200 in-game ticks after a Bedwars match is detected, takes a snapshot of the
 * other players in the tab list. It leaves out the local player, teammates, party members and any
 * UUID that is not version 4. The last eight snapshots are kept in a queue. For each player in the
 * newest snapshot, it counts how many consecutive snapshots, ending at the newest, contain them.
 * When that count reaches the configured number of games, it sends a chat warning and, optionally,
 * a sound.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Best-effort stream-sniper heuristic: warns when a player who is neither in your party nor on
 * your team has been in several consecutive games. Only version-4 UUIDs are counted.
 */
public final class SniperWarn extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting GAMES = new SliderSetting("games", "Warnen ab (Runden in Folge)", 2.0, 6.0, 1.0, 3.0);
    static final BoolSetting SOUND = new BoolSetting("sound", "Warnton", true);

    /**
     * The newest snapshot is at the tail. The queue is capped at 8, so a streak can never count
     * above 8.
     */
    private final ArrayDeque<Set<String>> games = new ArrayDeque<>();
    /**
     * Holds the last name seen for each UUID and is never pruned.
     */
    private final Map<String, String> names = new HashMap<>();
    /**
     * Last world seen, compared by reference only to detect that a new world was entered.
     */
    private Object world;
    private int inGameTicks;
    private boolean recorded;

    public SniperWarn() {
        super("sniperwarn", "Stream-Sniper-Warnung",
            "Warnt, wenn dir ein Spieler über mehrere Runden folgt.", Category.STREAMER);
    }

    @Override public String icon() { return "radar"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(GAMES.desc("Party-Mitglieder und Teamkameraden zählen nie als Sniper"));
        add(SOUND);
        PartyTracker.ensure();
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END || !ON.on() || mc.field_71439_g == null || mc.func_147114_u() == null) return;
        // A world change resets the per-match counter and allows one new snapshot.
        if (mc.field_71441_e != world) { world = mc.field_71441_e; inGameTicks = 0; recorded = false; }
        if (!Bedwars.inGame(mc)) return;
        // Record the player set once, well after joining (tab-list is complete by then).
        if (recorded || ++inGameTicks < 200) return;   // 10s into the match
        recorded = true;

        // When the local team comes back as '?', the teammate check is skipped for every player.
        char myTeam = Bedwars.teamOf(mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au()));
        Set<String> now = new HashSet<>();
        for (NetworkPlayerInfo i : mc.func_147114_u().func_175106_d()) {
            if (i.func_178845_a().getId() == null || i.func_178845_a().getId().version() != 4
                || i.func_178845_a().getId().equals(mc.field_71439_g.func_110124_au())) continue;
            if (myTeam != '?' && Bedwars.teamOf(i) == myTeam) continue; // teammate
            if (PartyTracker.inParty(i.func_178845_a().getName())) continue;
            String id = i.func_178845_a().getId().toString();
            now.add(id);
            names.put(id, i.func_178845_a().getName());
        }
        // Snapshots with fewer than two players are dropped, so they neither add to a streak nor
        // break one.
        if (now.size() < 2) { return; }
        games.addLast(now);
        while (games.size() > 8) games.removeFirst();

        int need = (int) GAMES.value();
        for (String id : now) {
            int streak = 0;
            // Walks from newest to oldest and stops at the first snapshot without the player.
            // Example: with need 3, a player in the last three snapshots but not the fourth gets
            // streak 3 and triggers a warning.
            for (Iterator<Set<String>> it = games.descendingIterator(); it.hasNext(); ) {
                if (it.next().contains(id)) streak++; else break;
            }
            // The warning repeats on every later snapshot for as long as the streak holds.
            if (streak >= need && !PartyTracker.inParty(names.get(id))) {
                OriginalExtras.chat("§8» §d§l◉ " + OriginalExtras.tr("Möglicher Stream-Sniper: ", "Possible stream sniper: ") + "§f" + names.get(id)
                    + " §7" + OriginalExtras.tr("war in deinen letzten ", "was in your last ") + streak + OriginalExtras.tr(" Runden", " games"));
                if (SOUND.on()) NewHelp.sound("note.bass", 0.6f);
            }
        }
    }
}
