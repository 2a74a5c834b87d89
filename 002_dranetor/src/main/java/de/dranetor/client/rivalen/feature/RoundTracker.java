package de.dranetor.client.rivalen.feature;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.rivalen.RivalenMod;
import de.dranetor.client.rivalen.config.ModConfig;
import de.dranetor.client.rivalen.data.ObsType;
import de.dranetor.client.rivalen.data.Rival;
import de.dranetor.client.rivalen.data.RivalStore;
import de.dranetor.client.rivalen.util.Chat;
import de.dranetor.client.rivalen.util.Tab;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Zählt Runden, merkt sich Beobachtungen pro Gegner und Runde und verkündet Rivalen im Chat.
 */
public final class RoundTracker {

    private static final RoundTracker INSTANCE = new RoundTracker();
    public static RoundTracker get() { return INSTANCE; }

    /** Wartezeit nach einem Weltwechsel, bevor gemeldet wird. */
    private static final int ANNOUNCE_DELAY_TICKS = 100;
    private static final int SAVE_TICKS = 100;
    /** Außerhalb einer Runde wird nur bis zu dieser Tab-Größe gemeldet. */
    private static final int MAX_TAB_FOR_ANNOUNCE = 24;

    private final RivalStore store = RivalStore.get();

    private WorldClient lastWorld;
    private int tick, worldTicks;
    private boolean inGameNow, worldWasGame, worldWasBedwars, announcedOnce;
    private String roundKey;

    /** UUIDs, die in DIESER Runde schon gezählt wurden. */
    private final Set<UUID> counted = new HashSet<UUID>();
    /** UUIDs, die in dieser Runde im Spiel-Tab standen (für nachträglich angelegte Rivalen). */
    private final Set<UUID> inGamePlayers = new HashSet<UUID>();
    /** Beobachtungen PRO PERSON und Runde: was genau X in DIESER Runde gezeigt hat. */
    private final Map<UUID, EnumSet<ObsType>> roundObs = new HashMap<UUID, EnumSet<ObsType>>();
    /** Wer schon im Chat gemeldet wurde. */
    private final Set<UUID> announced = new HashSet<UUID>();

    private RoundTracker() {}

    public boolean isInGame() { return inGameNow; }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so update runs once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        try {
            update();
        } catch (Exception e) {
            RivalenMod.LOG.error("Fehler im RoundTracker", e);
        }
    }

    private void update() {
        Minecraft mc = Minecraft.func_71410_x();
        tick++;
        if (tick % SAVE_TICKS == 0) store.saveIfDirty();

        // Without a world, player or connection, this counts as a switch to no world once, and
        // then the tick is skipped.
        if (mc.field_71441_e == null || mc.field_71439_g == null || mc.func_147114_u() == null) {
            if (lastWorld != null) onWorldChange(null);
            return;
        }
        if (mc.field_71441_e != lastWorld) onWorldChange(mc.field_71441_e);
        worldTicks++;

        // Everything below runs only every 20th tick. Saving and world-change detection above run
        // every tick.
        if (tick % 20 != 0) return;
        // inGameNow is reset here so observe drops observations while the mod is inactive.
        if (!Tab.isActive(mc)) { inGameNow = false; return; } // nicht aktiv: nichts mitschreiben
        if (Tab.isBedwarsSidebar(mc)) worldWasBedwars = true;
        inGameNow = Tab.isInGame(mc);
        if (inGameNow) { worldWasGame = true; updateRoundKey(mc); countPlayers(mc); }
        // worldTicks counts from the last world change, so nothing is announced during the first
        // 100 ticks in a world.
        if (ModConfig.announceRivals && worldTicks >= ANNOUNCE_DELAY_TICKS) announce(mc);
    }

    /** Welt gewechselt: Meldungen bleiben nur erhalten, wenn die alte Welt eine BedWars-Lobby ohne Spiel war. */
    private void onWorldChange(WorldClient world) {
        store.saveIfDirty();
        // Announcements are kept only after leaving a BedWars world where no round was seen, so
        // names already reported are not repeated on the way into the game. Any other switch
        // clears them.
        if (!worldWasBedwars || worldWasGame) {
            announced.clear(); // nächste Runde darf neu melden
        }
        lastWorld = world;
        worldTicks = 0;
        inGameNow = false;
        worldWasGame = false;
        worldWasBedwars = false;
        announcedOnce = false;
    }

    /** Runden-ID: Serverkennung, Fallback Weltobjekt. */
    private void updateRoundKey(Minecraft mc) {
        String id = Tab.serverId(mc);
        // Without a server id in the sidebar, the key falls back to the world object's identity,
        // so a new world starts a new round. A changed key clears all per-round sets.
        String key = id != null ? "srv:" + id : "world:" + System.identityHashCode(mc.field_71441_e);
        if (!key.equals(roundKey)) {
            roundKey = key;
            counted.clear();
            inGamePlayers.clear();
            roundObs.clear();
        }
    }

    /** Rundenzähler für bekannte Gegner hochzählen. */
    private void countPlayers(Minecraft mc) {
        UUID self = mc.field_71439_g.func_146103_bH().getId();
        long now = System.currentTimeMillis();
        for (NetworkPlayerInfo info : Tab.players(mc)) {
            GameProfile p = info.func_178845_a();
            UUID id = p.getId();
            if (id.equals(self)) continue;
            inGamePlayers.add(id);
            Rival r = store.get(id);
            if (r == null) continue;

            if (!p.getName().equals(r.name)) { r.name = p.getName(); store.markDirty(); }
            // counted.add is false for repeats, so rounds grows at most once per round key even
            // though this runs every 20 ticks.
            if (counted.add(id)) {
                r.rounds++;
                r.lastSeen = now;
                store.markDirty();
            }
        }
    }

    // ── Anlegen & Beobachten ───────────────────────────────────────────────

    /** Holt einen Rivalen ODER legt ihn neu an. */
    public Rival getOrCreate(UUID id, String name) {
        Rival r = store.get(id);
        if (r != null) {
            if (name != null && !name.equals(r.name)) { r.name = name; store.markDirty(); }
            return r;
        }
        r = store.create(id, name);
        // In DIESER Runde schon im Spiel gewesen, aber noch ungezählt:
        if (inGamePlayers.contains(id) && counted.add(id)) r.rounds++;
        // …und dann schreiben wir ihm mit, was er diese Runde schon gezeigt hat:
        EnumSet<ObsType> obs = roundObs.get(id);
        if (obs != null) for (ObsType t : obs) r.addSeen(t);
        store.markDirty();
        return r;
    }

    /** Notiert eine Beobachtung – nur innerhalb einer aktiven Runde. */
    public void observe(UUID id, ObsType type) {
        // Observations of players without a rival are still kept in roundObs, so getOrCreate can
        // apply them later in the same round.
        if (!inGameNow) return;
        EnumSet<ObsType> set = roundObs.get(id);
        if (set == null) { set = EnumSet.noneOf(ObsType.class); roundObs.put(id, set); }
        if (!set.add(type)) return; // diese Art haben wir in dieser Runde schon
        Rival r = store.get(id);
        if (r != null) { r.addSeen(type); store.markDirty(); }
    }

    // ── Neue Rivalen melden ────────────────────────────────────────────────

    /** Sobald in dieser Runde ein Rivale vorkommt, schreibt der Client ins Chatfenster. */
    private void announce(Minecraft mc) {
        // Outside a round, announce only when the tab list is small: at most 24 raw entries, NPCs
        // included.
        if (!inGameNow && Tab.size(mc) > MAX_TAB_FOR_ANNOUNCE) return;

        UUID self = mc.field_71439_g.func_146103_bH().getId();
        List<Object[]> found = new ArrayList<Object[]>(); // {uuid, name, rival}
        for (NetworkPlayerInfo info : Tab.players(mc)) {
            UUID id = info.func_178845_a().getId();
            if (id.equals(self) || announced.contains(id)) continue;
            Rival r = store.get(id);
            if (r == null || !r.hasHistory()) continue;
            found.add(new Object[]{id, info.func_178845_a().getName(), r});
        }
        if (found.isEmpty()) return;

        // nach Kategorie sortiert, innerhalb einer Kategorie die meisten Kämpfe zuerst
        found.sort((a, b) -> {
            Rival ra = (Rival) a[2], rb = (Rival) b[2];
            int ca = ra.category().ordinal(), cb = rb.category().ordinal();
            return ca != cb ? Integer.compare(ca, cb)
                    : Integer.compare(rb.fights(), ra.fights());
        });

        StringBuilder sb = new StringBuilder(Chat.PREFIX)
                .append(announcedOnce ? "§7Neu dabei: " : "§7Rivalen in dieser Runde: ");
        for (int i = 0; i < found.size(); i++) {
            Object[] f = found.get(i);
            Rival r = (Rival) f[2];
            // Each UUID is marked as it is listed, so later calls in the same world list only
            // newcomers, under the second heading once announcedOnce is set.
            announced.add((UUID) f[0]);
            if (i > 0) sb.append("§7, ");
            sb.append(entry((String) f[1], r));
        }
        announcedOnce = true;
        Chat.send(sb.toString());
    }

    /** Ein Rivale als Name in Kategoriefarbe + Bilanz, bei Nemesis mit Kennzeichnung. */
    static String entry(String name, Rival r) {
        Rival.Category c = r.category();
        String score = r.kills + ":" + r.deaths;
        // For example, kills 2 and deaths 7 give the score "2:7".
        return c.color + name + " §7(" + (c == Rival.Category.NEMESIS ? "Nemesis " : "") + score + ")";
    }
}
