/*
 * Rewrites player-list entries with stats text and keeps per-world bookkeeping for them. On every
 * fifth end-phase client tick it reconciles chat-revealed lobby players, then for each real entry
 * takes cached stats (queuing a fetch when automatic lookups apply), applies star fallbacks, nick
 * matches and a single flag check, and installs its own ChatComponentText. ownComponents and
 * ownTexts remember what it installed, so a server update can be told apart from its own by
 * reference, and serverNames keeps the server component to put back. Chat events feed
 * LobbyChatPlayers, whose names are resolved to UUIDs on one daemon thread and written back on the
 * main thread, guarded by a generation counter.
 */
package de.dranetor.client.stats.feature;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.module.general.CheatMemory;
import de.dranetor.client.module.general.NickLookup;
import de.dranetor.client.module.general.fake.FakePlayers;
import de.dranetor.client.stats.api.MojangApi;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.api.StatsManager;
import de.dranetor.client.stats.config.ModConfig;
import de.dranetor.client.stats.util.Chat;
import de.dranetor.client.stats.util.TabFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Singleton; all maps and flags are touched from the client thread, and only lobbyGeneration is
 * also read from the lookup thread.
 */
public final class TabHandler {
    private static final TabHandler INSTANCE = new TabHandler();

    /** A valid Minecraft username. */
    private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9_]{1,16}$");
    /** 10 lowercase alphanumeric chars, e.g. Hypixel NPCs. */
    private static final Pattern NPC_NAME = Pattern.compile("^[a-z0-9]{10}$");
    /** Waiting-lobby player counter line, English or German. */
    private static final Pattern WAITING_PLAYERS = Pattern.compile("(?i)(?:Players|Spieler)\\s*:\\s*\\d+\\s*/\\s*\\d+.*");
    /**
     * A player must have been in the tab this long before being flag-checked; firstSeen supplies
     * the start time.
     */
    private static final long SETTLE_MS = 3_000L;

    private final StatsManager stats = StatsManager.get();
    private final FlagChecker flags = new FlagChecker();
    private final LobbyChatPlayers lobbyChat = new LobbyChatPlayers();
    private WorldClient lobbyWorld;
    private long lastWaitingAt;
    /**
     * Volatile because the lookup thread compares it; each resetLobby increments it, so lookups
     * started before a reset drop their results.
     */
    private volatile long lobbyGeneration;
    /**
     * One thread, so name lookups run one at a time; a daemon thread does not keep the JVM alive.
     */
    private final ExecutorService chatProfiles = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Ascend-LobbyChat");
        thread.setDaemon(true);
        return thread;
    });

    /** UUIDs already flag-checked in the current world. */
    private final Set<UUID> checked = new HashSet<>();
    /** When each player was first seen in the tab. */
    private final Map<UUID, Long> firstSeen = new HashMap<>();

    /** OUR last tab component per player - lets us tell if Hypixel updated it. */
    private final Map<UUID, IChatComponent> ownComponents = new HashMap<>();
    /**
     * Text of the component last installed per player, so apply can skip rebuilding when nothing
     * changed.
     */
    private final Map<UUID, String> ownTexts = new HashMap<>();

    /** Server-provided display name per player, put back when our component is removed. */
    private final Map<UUID, IChatComponent> serverNames = new HashMap<>();
    /**
     * Stats finally displayed per player; rebuilt each update and pruned to players still present.
     */
    private final Map<UUID, PlayerStats> shown = new HashMap<>();
    /**
     * Last seen value of ModConfig.tabColumns, used to detect a switch between updates.
     */
    private boolean columns = false;

    private WorldClient lastWorld;
    /** Whether the missing-API-key hint was already sent. */
    private boolean keyHintShown = false;

    /**
     * Counts end-phase ticks so update runs only on every fifth one.
     */
    private int tick = 0;

    private TabHandler() {
    }

    public static TabHandler get() {
        return INSTANCE;
    }

    /** Opens the menu on the next client tick. */
    public void openMenuNextTick() {
        MenuOpener.openNextTick();
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Without these, the lobby state is cleared with no world attached and nothing else runs.
        if (mc.field_71441_e == null || mc.field_71439_g == null || mc.func_147114_u() == null) {
            resetLobby(null);
            return;
        }

        // New world/match: forget the per-world state.
        if (mc.field_71441_e != lastWorld) {
            lastWorld = mc.field_71441_e;
            StatsManager.get().dropQueued();
            checked.clear();
            firstSeen.clear();
            flags.reset();
            ownComponents.clear();
            ownTexts.clear();
            serverNames.clear();
            shown.clear();

            // keyHintShown is never reset, so this hint appears at most once per instance.
            if (!keyHintShown && ModConfig.apiKey.isEmpty() && !ModConfig.keylessStats) {
                keyHintShown = true;
                // Without a key only the star is shown; tell the user once.
                Chat.send("§6[Stats] §r§eKein API-Key gesetzt – es wird nur der Stern angezeigt (aus Chat/Tab). "
                        + "Key setzen im Menü: §f/client §eoder §fRechts-Shift§e.");
            }
        }

        if (++tick % 5 != 0) return;
        update(mc);
    }

    private void update(Minecraft mc) {
        // auto is decided once per update from the count of non-NPC entries.
        Collection<NetworkPlayerInfo> infos = mc.func_147114_u().func_175106_d();
        // Reconcile chat-revealed lobby players on every update.
        if (reconcileLobby(mc, infos)) resolveChatPlayers(mc);
        boolean auto = isAutoContext(mc, realPlayers(infos));
        UUID self = mc.field_71439_g.func_146103_bH().getId();
        long now = System.currentTimeMillis();
        Set<UUID> present = new HashSet<>();

        boolean cols = ModConfig.tabColumns;
        if (cols != columns) {
            columns = cols;
            // Switching to column mode: put the server names back.
            if (cols) restoreAll();
        }

        for (NetworkPlayerInfo info : infos) {
            GameProfile profile = info.func_178845_a();
            UUID id = profile.getId();
            String name = profile.getName();
            if (id == null || name == null) continue;
            boolean anonymous = LobbyChatPlayers.anonymous(name, originalServerName(info));
            // Entries are kept when the name is valid or the entry is anonymous, and never when
            // NPC-shaped; present collects the kept ids for pruning at the end.
            if ((!VALID_NAME.matcher(name).matches() && !anonymous) || isNpc(id, name)) continue;
            present.add(id);

            Long seen = firstSeen.get(id);
            // On first sighting settled is false, so flag checks wait SETTLE_MS.
            if (seen == null) { seen = now; firstSeen.put(id, now); }
            boolean settled = now - seen >= SETTLE_MS;

            LobbyChatPlayers.Player chatPlayer = lobbyChat.get(id);
            // A chat-revealed player uses its resolved uuid and name; uuid stays null until
            // resolution succeeds, which leaves st null here.
            UUID statsId = chatPlayer == null ? id : chatPlayer.uuid;
            String statsName = chatPlayer == null ? name : chatPlayer.name;
            // An anonymous entry with no chat match gets no stats at all.
            PlayerStats st = statsId == null || anonymous && chatPlayer == null
                    ? null : stats.getCached(statsId);
            // Queue a fetch when nothing is cached yet.
            if (st == null && auto && ModConfig.displayEnabled && statsId != null
                    && (!anonymous || chatPlayer != null)) {
                stats.request(statsId, statsName, false, null);
                st = stats.getCached(statsId);
            }
            if (chatPlayer != null) {
                // Chat-revealed players: fall back to the known star when there are no stats.
                Integer star = StarTracker.get().getStar(statsName);
                // The star replaces stats only when there are none or the fetch ended in ERROR.
                if (star != null && (st == null || st.status == PlayerStats.Status.ERROR)) {
                    st = PlayerStats.starOnly(statsName, star);
                }
            } else if (!anonymous) st = withStarFallback(info, id, name, st);

            // Runs once per player per world, never for the local player, and only when stats
            // exist or fetching is unavailable. checked is filled before the check, so a failing
            // check is not repeated.
            if (!anonymous && auto && settled && ModConfig.flagsEnabled
                    && !id.equals(self)
                    && !checked.contains(id)
                    && (st != null || !stats.canFetch())) { // need stats first (or no fetching)
                checked.add(id);
                flags.check(id, name, st);
            }

            // Version 1 UUIDs: use the stats of a matched nick, if any.
            if (!anonymous && auto && ModConfig.displayEnabled && id.version() == 1) {
                PlayerStats match = NickLookup.matchedStats(id);
                if (match != null) st = match;
            }

            // shown mirrors the final result, so a player whose stats vanish stops being reported.
            if (st != null) shown.put(id, st); else shown.remove(id);

            // With display off no entry keeps our component; in column mode only chat-revealed
            // players do. The server name is put back only if the entry still holds our exact
            // object, so a newer server component is left alone.
            if (!ModConfig.displayEnabled || (cols && chatPlayer == null)) {
                if (ownComponents.containsKey(id)) {
                    // Remove our component and put the server name back.
                    if (info.func_178854_k() == ownComponents.get(id)) {
                        info.func_178859_a(serverNames.get(id));
                    }
                    ownComponents.remove(id);
                    ownTexts.remove(id);
                }
                continue;
            }
            apply(info, id, name, st);
        }
        // Pruning means a player who leaves and returns waits SETTLE_MS again.
        firstSeen.keySet().retainAll(present);

        // No API key -> hint once per world about players missing from the free database
        if (mc.field_71441_e != hintWorld) { hintWorld = mc.field_71441_e; hinted = false; }
        if (!hinted && !stats.hasKey()) {
            int missing = 0;
            for (PlayerStats s : shown.values()) {
                if (s != null && s.notInCache()) missing++;
            }

            // Needs at least two such players, e.g. one missing player sends nothing.
            if (missing >= 2) {
                hinted = true;
                Chat.send("§8» §7" + missing + (Lang.english()
                        ? " players aren't in the free stats database (shown as §8–§7). With your own Hypixel API key you see everyone: §e/stats key <KEY>"
                        : " Spieler fehlen in der kostenlosen Stats-Datenbank (§8–§7). Mit eigenem Hypixel-API-Key siehst du alle: §e/stats key <KEY>"));
            }
        }

        shown.keySet().retainAll(present); // forget players who have left
    }
    /**
     * Returns -1 when this is not a Bed Wars lobby (display off, a non-Bed Wars title, or team
     * lines), 1 for a waiting lobby, 0 when undecided. Example: title "BED WARS" with a line
     * "Players: 3/8" gives 1; a "Map:" line alone gives 1 only outside a game.
     */
    private int lobbyState(Minecraft mc) {
        if (!ModConfig.displayEnabled) return -1;
        String title = Bedwars.sidebarTitle(mc);
        if (title.isEmpty()) return 0;
        if (!title.toUpperCase(java.util.Locale.ROOT).contains("BED WARS")) return -1;

        boolean map = false;
        for (String line : Bedwars.sidebarLines(mc)) {
            String plain = EnumChatFormatting.func_110646_a(line).trim();
            if (WAITING_PLAYERS.matcher(plain).matches()) return 1;
            if (plain.startsWith("Map:") || plain.startsWith("Karte:")) map = true;
        }
        // A team in the sidebar means the match is running.
        if (!Bedwars.teams(mc).isEmpty()) return -1;
        return map && !Bedwars.inGame(mc) ? 1 : 0;
    }

    /**
     * Incrementing the generation invalidates every lookup still in flight.
     */
    private void resetLobby(WorldClient world) {
        lobbyChat.clear();
        lobbyWorld = world;
        lastWaitingAt = 0L;
        lobbyGeneration++;
    }

    /**
     * Returns true while a waiting signal was seen within the last 2000 ms. Example: state 1 at
     * 10000 sets lastWaitingAt; state 0 at 11500 is still grace; at 12000 grace ends and
     * resetLobby clears lobbyChat and zeroes lastWaitingAt, so later undecided updates do not
     * reset again.
     */
    private boolean reconcileLobby(Minecraft mc, Collection<NetworkPlayerInfo> infos) {
        // A world change resets before anything else is compared.
        if (lobbyWorld != mc.field_71441_e) resetLobby(mc.field_71441_e);

        long now = System.currentTimeMillis();
        int state = lobbyState(mc);
        boolean grace;
        if (state < 0) {
            resetLobby(mc.field_71441_e);
            return false;
        } else {
            if (state > 0) lastWaitingAt = now;
            grace = lastWaitingAt != 0L && now - lastWaitingAt < 2_000L;
            if (!grace && lastWaitingAt != 0L) resetLobby(mc.field_71441_e);
        }

        List<UUID> anonymous = new ArrayList<>();
        List<String> visible = new ArrayList<>();
        lobbyEntries(mc, infos, anonymous, visible);
        // Outside grace no anonymous ids are offered, so no new assignments can form.
        lobbyChat.reconcile(grace ? anonymous : Collections.emptyList(), visible);
        return grace;
    }

    /**
     * Fills the two out-lists: visible always starts with the local player's name, and the local
     * player is never counted as anonymous. Sorting gives the anonymous ids an order independent
     * of tab iteration.
     */
    private void lobbyEntries(Minecraft mc, Collection<NetworkPlayerInfo> infos,
            List<UUID> anonymous, List<String> visible) {
        visible.add(mc.field_71439_g.func_70005_c_());
        for (NetworkPlayerInfo info : infos) {
            GameProfile profile = info.func_178845_a();
            if (profile.getId() == null || profile.getName() == null
                    || isNpc(profile.getId(), profile.getName())) continue;
            if (!profile.getId().equals(mc.field_71439_g.func_110124_au())
                    && LobbyChatPlayers.anonymous(profile.getName(), originalServerName(info))) {
                anonymous.add(profile.getId());
            } else {
                visible.add(profile.getName());
            }
        }
        Collections.sort(anonymous);
    }

    /** High priority so lobby chat players are known before normal-priority chat handlers run. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onChat(ClientChatReceivedEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        byte rawType = event.type;
        // Type 2 messages, a null message or a missing world, player or handler end the handler.
        if (rawType == 2 || event.message == null || mc.field_71441_e == null
                || mc.field_71439_g == null || mc.func_147114_u() == null) return;
        boolean grace = reconcileLobby(mc, mc.func_147114_u().func_175106_d());
        // reconcileLobby may have reset the lobby; a non-lobby state stops here before observing
        // the message.
        if (lobbyState(mc) < 0) return;
        List<UUID> anonymous = new ArrayList<>();
        List<String> visible = new ArrayList<>();
        lobbyEntries(mc, mc.func_147114_u().func_175106_d(), anonymous, visible);
        // The message is observed as plain text against the same tab snapshot shape reconcile
        // uses.
        lobbyChat.observe(event.message.func_150260_c(),
                grace ? anonymous : Collections.emptyList(), visible);
        if (grace) resolveChatPlayers(mc);
    }

    /**
     * Each assigned player gets at most three attempts; resolved, in-flight, exhausted or
     * backing-off players are skipped. A completed lookup ends retries, while an IOException waits
     * 1000 ms times the attempt count, e.g. 1 s after the first failure and 2 s after the second.
     */
    private void resolveChatPlayers(Minecraft mc) {
        long now = System.currentTimeMillis();
        WorldClient requestWorld = mc.field_71441_e;
        for (LobbyChatPlayers.Player player : lobbyChat.assigned()) {
            if (player.uuid != null || player.resolving || player.attempts >= 3
                    || now < player.nextAttemptAt) continue;
            player.resolving = true;
            player.attempts++;
            long generation = lobbyGeneration;
            // The generation is checked before the lookup and again on the main thread, together
            // with the world and membership, so a result never lands in a lobby that was reset
            // meanwhile.
            chatProfiles.execute(() -> {
                if (generation != lobbyGeneration) return;
                try {
                    MojangApi.Profile profile = MojangApi.lookup(player.name);
                    Chat.runOnMain(() -> {
                        if (generation != lobbyGeneration || mc.field_71441_e != requestWorld
                                || !lobbyChat.contains(player)) return;
                        player.resolving = false;
                        player.attempts = 3;
                        // Only a version 4 UUID whose name matches case-insensitively is accepted;
                        // anything else leaves uuid null with no retries left.
                        if (profile != null && profile.uuid.version() == 4
                                && profile.name.equalsIgnoreCase(player.name)) {
                            player.uuid = profile.uuid;
                            stats.request(profile.uuid, player.name, true, null);
                        }
                    });
                } catch (IOException ignored) {
                    Chat.runOnMain(() -> {
                        if (generation != lobbyGeneration || mc.field_71441_e != requestWorld
                                || !lobbyChat.contains(player)) return;
                        player.resolving = false;
                        player.nextAttemptAt = System.currentTimeMillis() + 1_000L * player.attempts;
                    });
                }
            });
        }
    }

    /**
     * Feeds StarTracker the server text: the current component if it is not ours, else the
     * team-formatted name. A star replaces stats only when there are none and fetching is
     * impossible, or the fetch ended in ERROR; null while fetching is possible stays null.
     */
    private PlayerStats withStarFallback(NetworkPlayerInfo info, UUID id, String name,
                                         PlayerStats st) {
        IChatComponent current = info.func_178854_k();
        String server = current != null && current != ownComponents.get(id)
                ? current.func_150254_d()
                : ScorePlayerTeam.func_96667_a(info.func_178850_i(), name);
        StarTracker.get().readTab(name, server);
        boolean noData = st == null ? !stats.canFetch() : st.status == PlayerStats.Status.ERROR;
        if (!noData) return st;
        Integer star = StarTracker.get().getStar(name);
        return star != null ? PlayerStats.starOnly(name, star) : st;
    }

    /**
     * Builds the entry text from the server name, or a white chat name for chat-revealed players,
     * plus the CheatMemory tag for others. The early return keeps the installed object when it is
     * still in place and the text is unchanged, so no new component is created every update.
     */
    private void apply(NetworkPlayerInfo info, UUID id, String name, PlayerStats st) {
        IChatComponent current = info.func_178854_k();
        IChatComponent own = ownComponents.get(id);
        // Any component that is not our own object is taken as the newest server name.
        if (current != null && current != own) serverNames.put(id, current);
        IChatComponent server = serverNames.get(id);
        String base = server != null ? server.func_150254_d()
                : ScorePlayerTeam.func_96667_a(info.func_178850_i(), name);
        LobbyChatPlayers.Player chatPlayer = lobbyChat.get(id);
        if (chatPlayer != null) base = "§f" + chatPlayer.name;

        String prefix = chatPlayer == null ? CheatMemory.tag(id, name) : "";
        String text = SignalText.nativeText(prefix + TabFormat.entry(
                base, st, isFlagged(id, name), isPending(id)));
        if (current == own && own != null && text.equals(ownTexts.get(id))) return;

        IChatComponent comp = new ChatComponentText(text);
        info.func_178859_a(comp);
        ownComponents.put(id, comp);
        ownTexts.put(id, text);
    }

    /** Debug-only: show this stats line in the tab, replacing the live data. */
    public void debugPut(UUID id, PlayerStats st) { debug.put(id, st); }
    private final Map<UUID, PlayerStats> debug = new HashMap<>();
    private Object hintWorld;
    private boolean hinted;

    /**
     * Chat-revealed players report no tab stats here.
     */
    public PlayerStats shownStats(UUID id) {
        return lobbyChat.get(id) == null ? tabStats(id) : null;
    }

    public PlayerStats tabStats(UUID id) {
        PlayerStats d = debug.get(id);
        return d != null ? d : shown.get(id);
    }

    /**
     * Chat-revealed players are never reported as flagged.
     */
    public boolean isFlagged(UUID id, String name) {
        return lobbyChat.get(id) == null && flags.isFlagged(id, name);
    }

    /**
     * A chat-revealed player counts as pending while its lookup runs, or while stats for its
     * resolved uuid are pending.
     */
    public boolean isPending(UUID id) {
        LobbyChatPlayers.Player player = lobbyChat.get(id);
        return player == null ? stats.isPending(id)
                : player.resolving || player.uuid != null && stats.isPending(player.uuid);
    }

    /**
     * Chat-revealed players get their chat name in white instead of the server text.
     */
    public String serverName(NetworkPlayerInfo info) {
        LobbyChatPlayers.Player player = lobbyChat.get(info.func_178845_a().getId());
        return player == null ? originalServerName(info) : "§f" + player.name;
    }

    public boolean isChatReplacement(UUID id) { return lobbyChat.get(id) != null; }

    /**
     * Prefers a current component that is not ours, then the stored server component, then the
     * team-formatted profile name.
     */
    private String originalServerName(NetworkPlayerInfo info) {
        UUID id = info.func_178845_a().getId();
        IChatComponent current = info.func_178854_k();
        if (current != null && current != ownComponents.get(id)) return current.func_150254_d();
        IChatComponent server = id == null ? null : serverNames.get(id);
        return server != null ? server.func_150254_d()
                : ScorePlayerTeam.func_96667_a(info.func_178850_i(), info.func_178845_a().getName());
    }
    /** Restore every original display name. */
    public void restoreAll() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.func_147114_u() != null) {
            for (NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
                UUID id = info.func_178845_a().getId();
                if (id != null && ownComponents.containsKey(id)
                        && info.func_178854_k() == ownComponents.get(id)) {
                    info.func_178859_a(serverNames.get(id));
                }
            }
        }
        ownComponents.clear(); ownTexts.clear();
    }

    /** Let a player be re-checked during the next tab refresh. */
    public void recheck(String name) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.func_147114_u() == null) return;
        NetworkPlayerInfo info = mc.func_147114_u().func_175104_a(name);
        if (info != null) checked.remove(info.func_178845_a().getId());
    }

    public FlagChecker flags() {
        return flags;
    }

    /** Fake players and NPC-shaped tab entries. */
    public static boolean isNpc(UUID id, String name) {
        if (id != null && FakePlayers.isFake(id)) return true;
        // NPCs: version 2 UUID + 10 lowercase alphanumeric chars.
        return id != null && name != null && id.version() == 2 && NPC_NAME.matcher(name).matches();
    }

    /** Whether automatic lookups apply right now. */
    public boolean isAutoContext(Minecraft mc) {
        return mc.func_147114_u() != null
                && isAutoContext(mc, realPlayers(mc.func_147114_u().func_175106_d()));
    }

    /** Count tab entries that can belong to a real player, not NPCs. */
    private static int realPlayers(Collection<NetworkPlayerInfo> infos) {
        int n = 0;
        for (NetworkPlayerInfo i : infos) {
            GameProfile p = i.func_178845_a();
            if (p != null && p.getId() != null && !isNpc(p.getId(), p.getName())) n++;
        }
        return n;
    }

    /**
     * Whether proactive lookups start right away. A Bed Wars game or a sidebar with
     * "Players:"/"Map:" lines ignores the player limit.
     */
    private boolean isAutoContext(Minecraft mc, int players) {
        boolean bedwarsLobby = Bedwars.inGame(mc);
        for (String l : Bedwars.sidebarLines(mc)) {
            // Removes each § together with the character after it before comparing prefixes.
            String t = l.replaceAll("§.", "").trim();
            if (t.startsWith("Players:") || t.startsWith("Map:")
                    || t.startsWith("Spieler:") || t.startsWith("Karte:")) {
                bedwarsLobby = true;
            }
        }
        if (!bedwarsLobby && ModConfig.maxPlayersForAuto > 0
                && players > ModConfig.maxPlayersForAuto) return false;

        if (!ModConfig.onlyInBedwars) return true;
        ScoreObjective obj = mc.field_71441_e.func_96441_U().func_96539_a(1);
        if (obj == null) return false;
        String title = EnumChatFormatting.func_110646_a(obj.func_96678_d());
        return title != null && title.toUpperCase(java.util.Locale.ROOT).contains("BED WARS");
    }

    /**
     * Returns the first case-insensitive match, or null when the handler is missing or no entry
     * matches.
     */
    public GameProfile findInTab(String name) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.func_147114_u() == null) return null;
        for (NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
            GameProfile p = info.func_178845_a();
            if (p.getName() != null && p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** Valid player names currently in the tab. */
    public Collection<String> tabNames() {
        // A set, so duplicate names collapse; the name check is case-sensitive only in what it
        // keeps, not in matching.
        Set<String> names = new HashSet<>();
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.func_147114_u() != null) {
            for (NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
                String n = info.func_178845_a().getName();
                if (n != null && VALID_NAME.matcher(n).matches()) names.add(n);
            }
        }
        return names;
    }
}
