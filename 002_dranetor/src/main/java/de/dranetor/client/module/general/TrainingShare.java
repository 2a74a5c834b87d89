/*
 * Lets a player open their training island, or through startWorld an ordinary singleplayer world,
 * to invited friends by way of a room kept on the friends server, and lets those friends join such
 * a room. start and join send their requests from daemon threads and finish on the client thread.
 * Both stamp their work with the generation counter; stop increments it, so replies that arrive
 * late are dropped. All state is static and shared by the settings buttons, the practice command,
 * the client tick handler and the server-side login and player-tick handlers. The host opens a
 * loopback listener on the integrated server and hands its port to a TrainingTunnel, while a guest
 * gets a local port from its tunnel and connects to that.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.ChoiceScreen;
import de.dranetor.client.gui.FriendActionScreen;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import io.netty.channel.ChannelFuture;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.GuiConnecting;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.event.ClickEvent;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

public final class TrainingShare extends Module {
    /**
     * Tunnel for the current room, or null when no room is open; stop closes it, and the client
     * tick calls stop once the tunnel reports it is closed.
     */
    private static volatile TrainingTunnel tunnel;
    /**
     * Room code from the friends server; an empty string means no session, and most checks test
     * this instead of a separate flag.
     */
    private static volatile String room = "";
    private static volatile String status = "";
    /**
     * starting blocks a second start or join while one is pending; host marks the side that
     * created the room; general marks a plain world room rather than the training island and
     * selects the world-room endpoint.
     */
    private static volatile boolean starting, host, general;
    /**
     * Account UUID and friends-server address captured when a session begins; the client tick
     * stops sharing as soon as either differs from the current value.
     */
    private static String owner = "", service = "";
    private static IntegratedServer trainingServer;
    private static ChannelFuture endpoint;
    private static int port;
    /**
     * Incremented by start, join and stop; an async result whose captured value no longer equals
     * this belongs to a cancelled or replaced attempt.
     */
    private static long generation;
    /**
     * First client world a guest sees after connecting; if a different world appears later, the
     * guest has left and the tick handler stops.
     */
    private static Object guestWorld;
    /**
     * Lets place build the practice blocks only once per session; stop resets it.
     */
    private static boolean practiceReady;
    /**
     * Undashed UUIDs allowed in, filled by successful invites and by the tunnel callback; it is
     * written from worker threads and read on the server thread, hence the concurrent backing map.
     */
    private static final Set<String> invited = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public TrainingShare() {
        super("trainingshare", "Training mit Freunden", "Deine Trainingsinsel privat öffnen und Freunde einladen", Category.SOZIAL);
    }

    public static boolean hosting() { return host && !room.isEmpty(); }
    public static boolean worldHosting() { return hosting() && general; }
    public static boolean worldActive() { return general && !room.isEmpty(); }
    public static String status() { return status; }
    /**
     * For a guest, this compares the current client world by identity with guestWorld, so it is
     * true only in the world captured after joining; world rooms never count.
     */
    public static boolean active() {
        Minecraft mc = Minecraft.func_71410_x();
        return !general && !room.isEmpty() && mc.field_71441_e != null && (host ? TrainingWorld.active() : guestWorld == mc.field_71441_e);
    }
    public static boolean admitted(UUID uuid) {
        // owner and invited hold UUIDs without hyphens, so the id is normalised the same way
        // before the lookup.
        String id = uuid.toString().replace("-", "");
        return hosting() && (id.equals(owner) || invited.contains(id));
    }

    @Override
    public void init() {
        add(new InfoSetting("status", "Trainingsfreigabe", () -> Collections.singletonList(
                status.isEmpty() ? Lang.tr("Noch keine gemeinsame Insel geöffnet.", "No shared island open yet.") : status)).boxed());
        add(new ButtonSetting("host", "Insel öffnen", TrainingShare::start));
        add(new ButtonSetting("invite", "Freunde einladen", () -> inviteScreen(Minecraft.func_71410_x().field_71462_r)));
        add(new ButtonSetting("stop", "Freigabe beenden", TrainingShare::stop));
        add(new ButtonSetting("voice", "Trainings-Sprachchat",
                () -> MenuOpener.openNextTick(ModMenu.forModuleSection("trainingvoice", "voice", Minecraft.func_71410_x().field_71462_r))));
        add(new InfoSetting("practiceInfo", "Gemeinsames Training", () -> Collections.singletonList(Lang.tr(
                "Freies Brücken-, Clutch- und Kampftraining; Solo-Wertungen bleiben getrennt.",
                "Free bridge, clutch and combat practice; solo scores stay separate."))).boxed());
        // One button per area; "hub" gets its label from the fallback branch of areaName.
        for (String area : new String[] {"bridge", "clutch", "combat", "hub"})
            add(new ButtonSetting("area" + area, areaName(area), () -> practice(area)));
        // Registers the login, tick and rescue handlers of this instance.
        SafeEvents.register(this);
    }

    public static void open(GuiScreen parent) {
        MenuOpener.openNextTick(ModMenu.forModuleSection("trainingshare", "", parent));
    }

    public static void inviteScreen(GuiScreen parent) {
        // The invite screen is shown only for a hosted, open room; otherwise a hint appears and
        // the module's own section opens.
        if (host && !room.isEmpty()) Minecraft.func_71410_x().func_147108_a(new FriendActionScreen(parent,
                general ? Lang.tr("In die Welt einladen", "Invite to world") : Lang.tr("Zum Training einladen", "Invite to training"),
                TrainingShare::invite));
        else {
            notice(Lang.tr("Öffne zuerst die gemeinsame Trainingsinsel.",
                    "Open the shared training island first."));
            open(parent);
        }
    }

    /**
     * Reads general at the moment of the call, so general must already be set for the session
     * before this runs.
     */
    private static TrainingTunnel.Api api(final String uuid, final String server, final String token) {
        return api(uuid, server, token, general);
    }

    private static TrainingTunnel.Api api(final String uuid, final String server, final String token,
                                          final boolean world) {
        // Every request body gets the account UUID and token added, and world chooses the
        // world-room or training-room path.
        return body -> {
            body.addProperty("uuid", uuid);
            body.addProperty("token", token);
            return FriendsOnline.post(server, world ? "/api/world-room" : "/api/training-room", body);
        };
    }
    private static JsonObject body(String op, String code) {
        JsonObject input = new JsonObject();
        input.addProperty("op", op);
        input.addProperty("room", code);
        return input;
    }
    private static void notice(String text) {
        // The status is written at once for the info setting; the toast is queued onto the client
        // thread because notice is also called from worker threads.
        status = text; Minecraft.func_71410_x().func_152344_a(() -> ToastHud.notice(text, 0xFFB3BFD1));
    }
    private static void async(final String name, final Runnable job) {
        // Daemon threads, so a pending request does not keep the JVM running.
        Thread thread = new Thread(job, "Ascend-Training-" + name); thread.setDaemon(true); thread.start();
    }

    public static void startWorld() {
        Minecraft mc = Minecraft.func_71410_x();
        // Requires a loaded world backed by an integrated server that is not the training world.
        if (mc.field_71441_e == null || mc.func_71401_C() == null || TrainingWorld.active())
            notice(Lang.tr("Öffne zuerst deine eigene Einzelspielerwelt.",
                    "Open your own singleplayer world first."));
        else start(true);
    }

    public static void start() { start(false); }
    private static void start(final boolean world) {
        final Minecraft mc = Minecraft.func_71410_x();
        // Ignores the call while a start is pending or a room already exists.
        if (starting || !room.isEmpty()) return;
        // Island sharing requires being in no world or in the training world.
        if (!world && mc.field_71441_e != null && !TrainingWorld.active()) {
            notice(Lang.tr("Verlasse zuerst die aktuelle Welt.", "Leave the current world first."));
            return;
        }
        if (FriendsOnline.serverAddress().isEmpty()) {
            notice(Lang.tr("Kein Freunde-Server eingetragen.", "No friends server configured."));
            return;
        }
        // Outside the training world, start is passed to TrainingWorld.open as a callback, so this
        // method runs again from there.
        if (!world && !TrainingWorld.active()) {
            TrainingWorld.open(TrainingShare::start);
            return;
        }
        // Set before the async part because the three-argument api overload reads it on the worker
        // thread.
        general = world;
        // Refuses when the integrated server is already open to LAN.
        if (mc.func_71401_C().func_71344_c()) {
            notice(Lang.tr("Die Insel ist bereits im LAN geöffnet. Verlasse sie und öffne sie erneut für eine private Einladung.",
                    "This island is already open to LAN. Leave and reopen it for a private invitation."));
            return;
        }
        if (!world && TrainingWorld.busy()) {
            notice(Lang.tr("Beende zuerst deine laufende Übung.",
                    "Finish the current drill first."));
            return;
        }
        // Captured so the client-thread step can detect that the integrated server was swapped
        // while the request was running.
        final IntegratedServer expectedServer = mc.func_71401_C();
        starting = true; owner = FriendsOnline.myUuid(mc); service = FriendsOnline.serverAddress();
        final long request = ++generation;
        // Snapshot values for the worker thread, so later changes to the statics don't alter this
        // request.
        final String uuid = owner, server = service, token = FriendsOnline.ensureToken();
        async("Create", () -> {
            String code = "";
            try {
                final TrainingTunnel.Api api = api(uuid, server, token);
                // A blocking call on the worker thread; any failure here ends in the outer catch.
                code = api.call(body("create", "")).get("room").getAsString();
                final String created = code;
                // The rest runs on the client thread, because it touches the integrated server and
                // the client state.
                mc.func_152344_a(() -> {
                    try {
                        // If stop or another start ran in the meantime, the room just created is
                        // closed in the background and nothing else is set up.
                        if (request != generation) {
                            async("Cancel", () -> { try { api.call(body("close", created)); } catch (Exception ignored) {} });
                            return;
                        }
                        // Throws if the account, the friends server or the world changed while
                        // waiting, so the catch below undoes the partial setup.
                        if (!uuid.equals(FriendsOnline.myUuid(mc)) || !server.equals(FriendsOnline.serverAddress())
                                || (!world && !TrainingWorld.active()) || mc.func_71401_C() != expectedServer)
                            throw new IllegalStateException("World changed");
                        trainingServer = mc.func_71401_C();
                        if (!world)
                            ((ServerCommandManager) trainingServer.func_71187_D()).func_71560_a(new PracticeCommand());
                        // Reserve a free loopback port, then release it for the private listener
                        try (ServerSocket reservation = new ServerSocket(0, 1,
                                InetAddress.getByName("127.0.0.1"))) {
                            // Port 0 lets the operating system pick a free port; the socket closes
                            // at the end of the try, so the port is free again for the listener.
                            port = reservation.getLocalPort();
                        }
                        // Asks the server's network system to listen on this loopback address and
                        // port; findEndpoint then finds that channel so stop can close it.
                        trainingServer.func_147137_ag().func_151265_a(
                                InetAddress.getByName("127.0.0.1"), port);
                        endpoint = findEndpoint(trainingServer, port);
                        if (endpoint == null) throw new IllegalStateException("No private listener");
                        // Mark the integrated server as public so remote players are accepted
                        ReflectionHelper.setPrivateValue(IntegratedServer.class, trainingServer, true, "isPublic", "field_71345_q");
                        // room and host are set only after the listener exists, so hosting() stays
                        // false during setup.
                        room = created; host = true;
                        // invited::add is passed to the tunnel, so the tunnel can add UUIDs to the
                        // allowed set.
                        tunnel = new TrainingTunnel(api, created); tunnel.host(port, invited::add);
                        starting = false;
                        notice(world
                                ? Lang.tr("Welt privat geöffnet. Lade jetzt Freunde ein.",
                                "World opened privately. Invite your friends now.")
                                : Lang.tr("Trainingsinsel geöffnet. Lade jetzt Freunde ein.",
                                "Training island open. Invite your friends now."));
                        inviteScreen(mc.field_71462_r);
                    } catch (Exception failure) {
                        // stop removes the listener, the public flag and the server reference. If
                        // room is still empty, stop sends no close request, which is why the room
                        // is closed explicitly here.
                        starting = false; stop();
                        async("Cancel", () -> { try { api.call(body("close", created)); } catch (Exception ignored) {} });
                        notice(Lang.tr("Trainingsfreigabe konnte nicht geöffnet werden.",
                                "Could not open training sharing."));
                    }
                });
            } catch (Exception failure) {
                // Reports the error only if this attempt is still current; a cancelled attempt
                // leaves starting as stop left it.
                if (request == generation) {
                    starting = false;
                    notice(Lang.tr("Trainingsfreigabe nicht verfügbar. Server, Verbindung und Anmeldung prüfen.",
                            "Training sharing unavailable. Check server, connection and sign-in."));
                }
            }
        });
    }

    private static String areaName(String area) {
        // Any value other than the three named areas, including "hub", gets the return-to-island
        // label.
        return area.equals("bridge") ? Lang.tr("Brücken üben", "Bridge practice")
                : area.equals("clutch") ? Lang.tr("Clutches üben", "Clutch practice")
                : area.equals("combat") ? Lang.tr("Kampf üben", "Combat practice")
                : Lang.tr("Zur Insel", "Return to island");
    }

    private static void practice(final String area) {
        Minecraft mc = Minecraft.func_71410_x();
        // Does nothing without a room or a client player.
        if (room.isEmpty() || mc.field_71439_g == null) return;
        // The host is placed directly, looked up by UUID on the integrated server thread; a guest
        // sends the practice command to the host's server instead.
        if (host && trainingServer != null) {
            final UUID uuid = mc.field_71439_g.func_110124_au();
            trainingServer.func_152344_a(() -> {
                EntityPlayerMP player = trainingServer.func_71203_ab().func_177451_a(uuid);
                if (player != null) place(player, area);
            });
        }
        else mc.field_71439_g.func_71165_d("/ascendpractice " + area);
        // Closes the current screen so the player sees the placement.
        mc.func_147108_a(null);
    }

    private static void place(EntityPlayerMP player, String area) {
        // Acts only on the host side and only for players in the training world.
        if (host && TrainingWorld.isTrainingWorld(player.field_70170_p)) {
        String uuid = player.func_110124_au().toString().replace("-", "");
        // The same admission rule as admitted: the owner or an invited UUID.
        if (!uuid.equals(owner) && !invited.contains(uuid)) return;
        if (area.equals("hub")) { TrainingWorld.hub(player); return; }
        WorldServer world = player.func_71121_q();
        int x = 1800, z = 1800, y = 105;
        // Builds a 25 by 25 floor at y 105 centred on 1800,1800 (dx and dz from -12 to 12), and
        // uses a different block state for a 7-wide strip (dx -3 to 3) across the half with dz <
        // 0. For example, 1797,105,1799 is in the strip, but 1796,105,1799 is not.
        if (!practiceReady) {
            for (int dx = -12; dx <= 12; dx++) for (int dz = -12; dz <= 12; dz++) {
                boolean gap = dx >= -3 && dx <= 3 && dz < 0;
                world.func_180501_a(new BlockPos(x + dx, y, z + dz),
                        (gap ? Blocks.field_150350_a : Blocks.field_150371_ca).func_176223_P(), 2);
            }
            // A column from y 106 to 114 at 1810,1810, plus one block at 1809,114,1810 that the
            // clutch spawn stands on.
            for (int dy = 1; dy <= 9; dy++)
                world.func_180501_a(new BlockPos(x + 10, y + dy, z + 10), Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(new BlockPos(x + 9, y + 9, z + 10), Blocks.field_150348_b.func_176223_P(), 2);
            practiceReady = true;
        }
        // Switches to survival; the next lines reset the player's values and inventory and give
        // out the area's items, with one extra item for combat.
        player.func_71033_a(WorldSettings.GameType.SURVIVAL);
        player.func_70606_j(player.func_110138_aP()); player.func_71024_bL().func_75114_a(20); player.field_70143_R = 0F;
        player.field_71071_by.func_174888_l(); player.field_71071_by.func_70441_a(new ItemStack(Blocks.field_150325_L, 64));
        player.field_71071_by.func_70441_a(new ItemStack(Items.field_151035_b));
        if (area.equals("combat")) player.field_71071_by.func_70441_a(new ItemStack(Items.field_151041_m));
        // Clutch puts the player at 1809.5,115,1810.5 on top of the block at 1809,114,1810. Bridge
        // puts them at 1792.5,106,1793.5 beside the strip. Combat puts the owner at x 1795 and
        // everyone else at x 1805, with z 1806.5.
        if (area.equals("clutch")) player.func_70634_a(x + 9.5, y + 10, z + 10.5);
        else player.func_70634_a(x + (area.equals("bridge") ? -7.5 : uuid.equals(owner) ? -5 : 5), y + 1,
                z + (area.equals("bridge") ? -6.5 : 6.5));
        }
    }

    private static final class PracticeCommand extends CommandBase {
        @Override public String func_71517_b() { return "ascendpractice"; }
        @Override public String func_71518_a(ICommandSender sender) { return "/ascendpractice bridge|clutch|combat|hub"; }
        @Override public int func_82362_a() { return 0; }
        /**
         * Ignores any sender that isn't a server player and any argument outside the four areas;
         * place performs the admission check.
         */
        @Override public void func_71515_b(ICommandSender sender, String[] args) {
            if (sender instanceof EntityPlayerMP && args.length == 1
                    && Arrays.asList("bridge", "clutch", "combat", "hub").contains(args[0]))
                place((EntityPlayerMP) sender, args[0]);
        }
    }

    // Finds the network system's listener bound to the given port
    @SuppressWarnings("unchecked")
    private static ChannelFuture findEndpoint(IntegratedServer server, int port) throws Exception {
        // The listener field is found by its List type, not by name, so every List field of the
        // network system is scanned.
        for (Field field : server.func_147137_ag().getClass().getDeclaredFields()) {
            if (!List.class.isAssignableFrom(field.getType())) continue;
            field.setAccessible(true);
            List<?> list = (List<?>) field.get(server.func_147137_ag());
            // The list is locked while iterating because the server may change it at the same
            // time.
            synchronized (list) {
                for (Object value : list) {
                    if (!(value instanceof ChannelFuture)) continue;
                    ChannelFuture future = (ChannelFuture) value;
                    SocketAddress address = future.channel().localAddress();
                    if (address instanceof InetSocketAddress && ((InetSocketAddress) address).getPort() == port)
                        return future;
                }
            }
        }
        // No list held a listener on the port; start treats this as a failure.
        return null;
    }

    private static void invite(final String name) {
        // Snapshot taken before the check so the worker thread uses the room as it was when the
        // invite was made.
        final String code = room, uuid = owner, server = service, token = FriendsOnline.ensureToken();
        if (!host || code.isEmpty()) return;
        async("Invite", () -> {
            try {
                JsonObject input = body("invite", code); input.addProperty("to", name);
                JsonObject response = api(uuid, server, token).call(input);
                // Drops the result if the room changed or closed while the request was running.
                if (!code.equals(room)) return;
                // Stores the target UUID from the response, so the login handler admits that
                // player.
                invited.add(response.get("target").getAsString());
                notice(Lang.tr("Einladung gesendet an ", "Invitation sent to ") + name);
            } catch (Exception failure) {
                notice(Lang.tr("Freund konnte nicht eingeladen werden.",
                        "Could not invite friend."));
            }
        });
    }

    public static boolean receive(final String name, final String text) {
        final boolean world = text.startsWith("[WORLD] ");
        // Returns false only for text with neither prefix, so other handlers still see it;
        // malformed codes or a missing player are consumed silently.
        if (!world && !text.startsWith("[TRAINING] ")) return false;
        // 8 and 11 are the prefix lengths including the trailing space, so "[WORLD] abcdefghijkl"
        // yields "abcdefghijkl".
        final String code = text.substring(world ? 8 : 11).trim();
        if (!code.matches("[A-Za-z0-9_-]{12}")) return true;
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return true;
        ChatComponentText message = SignalText.component("§b[" + Lang.tr("Training", "Training") + "] §f" + name + " · ");
        ChatComponentText join = SignalText.component("[" + Lang.tr(
                "Einladung ansehen", "Review invitation") + "]");
        // Clicking runs the client command worldjoin or trainingjoin with the code, which leads to
        // review.
        join.func_150256_b().func_150241_a(new ClickEvent(
                ClickEvent.Action.RUN_COMMAND,
                "/client " + (world ? "worldjoin " : "trainingjoin ") + code));
        mc.field_71439_g.func_145747_a(message.func_150257_a(join));
        return true;
    }

    public static void review(String code) { review(code, false); }
    public static void reviewWorld(String code) { review(code, true); }

    private static void review(final String code, final boolean world) {
        // Checked again because the code arrives here through a typed command.
        if (!code.matches("[A-Za-z0-9_-]{12}")) return;
        MenuOpener.openNextTick(new ChoiceScreen(Minecraft.func_71410_x().field_71462_r,
                world ? Lang.tr("Welt-Einladung", "World invitation")
                : Lang.tr("Gemeinsames Training", "Shared training"),
                Lang.tr("Beim Beitritt verlässt du deine aktuelle Welt.", "Joining leaves your current world.")) {
            // The single row joins only after the player confirms, since joining leaves the
            // current world.
            @Override protected void collect() { all.add(new Row(world
                    ? Lang.tr("Welt beitreten", "Join world")
                    : Lang.tr("Trainingsinsel beitreten", "Join training island"),
                    Lang.tr("Nur für eingeladene Freunde · Gastgeber muss online bleiben",
                    "Invited friends only · Host must stay online"), () -> TrainingShare.join(code, world))); }
        });
    }

    private static void join(final String code, final boolean world) {
        final Minecraft mc = Minecraft.func_71410_x();
        // A host can't join another room without stopping first.
        if (starting || host) return;
        // stop clears any earlier guest session before general and starting are set for this one.
        stop(); general = world; starting = true; owner = FriendsOnline.myUuid(mc); service = FriendsOnline.serverAddress();
        final long request = ++generation;
        final String uuid = owner, server = service, token = FriendsOnline.ensureToken();
        async("Join", () -> {
            try {
                final TrainingTunnel.Api api = api(uuid, server, token);
                JsonObject response = api.call(body("join", code));
                final TrainingTunnel next = new TrainingTunnel(api, code);
                // The tunnel returns the local port that the client then connects to.
                final int local = next.guest(response.get("peer").getAsString());
                mc.func_152344_a(() -> {
                    // A stale attempt, or a changed account or server, closes the unused tunnel;
                    // starting is cleared only if this attempt is still the current one.
                    if (request != generation || !uuid.equals(FriendsOnline.myUuid(mc))
                            || !server.equals(FriendsOnline.serverAddress())) {
                        next.close(); if (request == generation) starting = false; return;
                    }
                    // Unloads the training world, then connects through the tunnel's local port
                    // with the main menu as the parent screen.
                    TrainingWorld.unloadWorld(); room = code; tunnel = next; host = false; starting = false;
                    mc.func_147108_a(new GuiConnecting(new GuiMainMenu(), mc,
                            new ServerData(Lang.tr("Gemeinsames Training", "Shared training"),
                                    "127.0.0.1:" + local, false)));
                    notice(Lang.tr("Verbinde zur Trainingsinsel …",
                            "Connecting to training island …"));
                });
            } catch (Exception failure) {
                if (request == generation) { starting = false;
                    notice(Lang.tr("Einladung abgelaufen oder Gastgeber nicht erreichbar.",
                            "Invitation expired or host unavailable."));
                }
            }
        });
    }

    public static void stop() {
        // Values are captured before the reset so the background request can still name the old
        // room.
        final String code = room, uuid = owner, server = service, token = FriendsOnline.TOKEN.get();
        final boolean wasHost = host; final boolean wasGeneral = general;
        // Incrementing generation makes any pending start or join discard its result.
        ++generation; room = ""; host = false; starting = false; guestWorld = null; practiceReady = false; invited.clear();
        if (tunnel != null) { tunnel.close(); tunnel = null; }
        TrainingVoice.trainingStopped();
        if (endpoint != null) { endpoint.channel().close(); endpoint = null; }
        if (trainingServer != null) {
            // Reverts the public flag that start set; errors are ignored so the rest of the
            // cleanup still runs.
            try { ReflectionHelper.setPrivateValue(IntegratedServer.class, trainingServer, false,
                "isPublic", "field_71345_q"); } catch (Exception ignored) {}
            trainingServer = null;
        }
        // A host closes the room and a guest leaves it, using the endpoint that matches the old
        // room type.
        if (!code.isEmpty()) async("Stop", () -> {
            try { api(uuid, server, token, wasGeneral).call(body(wasHost ? "close" : "leave", code)); }
            catch (Exception ignored) {}
        });
        // Writes the status directly, without a toast.
        status = Lang.tr("Freigabe beendet.", "Sharing ended.");
    }

    /**
     * Lowest priority, so this runs after other handlers of the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Only the host checks logins, and for island rooms only logins into the training world.
        if (!host || !(event.player instanceof EntityPlayerMP)
                || (!general && !TrainingWorld.isTrainingWorld(event.player.field_70170_p))) return;
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        String uuid = player.func_110124_au().toString().replace("-", "");
        // The owner's UUID is allowed only over a connection that passes the channel check; any
        // other connection using it is disconnected with the remote-join message.
        if (uuid.equals(owner)) {
            if (!player.field_71135_a.field_147371_a.func_150731_c())
                player.field_71135_a.func_147360_c("The host identity cannot join remotely");
            return;
        }
        // Anyone neither the owner nor invited is disconnected.
        if (!invited.contains(uuid)) { player.field_71135_a.func_147360_c("Private training invitation required"); return; }
        // World-room guests keep their normal spawn; island guests are sent to the hub in survival
        // with a starting kit.
        if (general) return;
        TrainingWorld.hub(player); player.func_71033_a(WorldSettings.GameType.SURVIVAL);
        player.field_71071_by.func_70441_a(new ItemStack(Blocks.field_150325_L, 64));
        player.field_71071_by.func_70441_a(new ItemStack(Items.field_151035_b));
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at the end phase, and only while a room exists.
        if (event.phase != TickEvent.Phase.END || room.isEmpty()) return;
        Minecraft mc = Minecraft.func_71410_x();
        // A guest records the first world that appears after connecting.
        if (!host && guestWorld == null && mc.field_71441_e != null) guestWorld = mc.field_71441_e;
        // Stops when the account or friends server changed, the tunnel closed, the host left the
        // training world or its integrated server changed, or the guest changed world or reached
        // the disconnected screen.
        if (!owner.equals(FriendsOnline.myUuid(mc)) || !service.equals(FriendsOnline.serverAddress())
                || (tunnel != null && tunnel.isClosed()) || (host && ((!general && !TrainingWorld.active())
                || trainingServer != mc.func_71401_C())) || (!host && ((guestWorld != null
                && guestWorld != mc.field_71441_e) || mc.field_71462_r instanceof GuiDisconnected))) stop();
    }

    @SubscribeEvent
    public void rescue(TickEvent.PlayerTickEvent event) {
        // Host side of island rooms only, for players in the training world.
        if (event.phase == TickEvent.Phase.END && !general && hosting() && event.player instanceof EntityPlayerMP
                && TrainingWorld.isTrainingWorld(event.player.field_70170_p)) {
            EntityPlayerMP player = (EntityPlayerMP) event.player;
            String uuid = player.func_110124_au().toString().replace("-", "");
            // The owner is not rescued; only invited players are.
            if (!invited.contains(uuid)) return;
            // Any invited player below y 70 is sent back to the hub, with fall distance cleared so
            // the teleport causes no damage.
            if (player.field_70163_u < 70) { player.field_70143_R = 0; TrainingWorld.hub(player); }
            // Every 20 ticks of the player's tick counter, this value is refreshed to 20.
            if (player.field_70173_aa % 20 == 0) player.func_71024_bL().func_75114_a(20);
        }
    }
}
