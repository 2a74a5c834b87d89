// Stand-in start for the Fabric loader and the current Minecraft client: does the loader's and the game's part and no more.
// It runs the game through the loader's class loader (KnotClassLoader), which applies the mixin configs of the mods with the Mixin library,
// reads fabric.mod.json from the class path (the client jar), sets up the stand-in game in a run folder, creates each client
// entrypoint and calls onInitializeClient, fires the client-started event, lets the command callbacks fill a brigadier dispatcher and
// opens the title screen. Then it reads console lines from standard input until it ends (see usage below); on the end, the
// client-stopping event runs.
// Usage: java -cp "client/target/client-<version>.jar:client/target/lib/*" net.fabricmc.loader.launch.ClientStart <runDir> [playerName]
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.datafixers.util.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.launch.knot.KnotClassLoader;
import net.minecraft.ChatHud;
import net.minecraft.ServerInfo;
import net.minecraft.class_10264;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2598;
import net.minecraft.class_2604;
import net.minecraft.class_2716;
import net.minecraft.class_2668;
import net.minecraft.class_266;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_2744;
import net.minecraft.class_274;
import net.minecraft.class_2761;
import net.minecraft.class_2783;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_364;
import net.minecraft.class_3675;
import net.minecraft.class_442;
import net.minecraft.class_5900;
import net.minecraft.class_5904;
import net.minecraft.class_634;
import net.minecraft.class_7439;
import net.minecraft.class_8143;
import net.minecraft.class_8646;
import net.minecraft.class_9015;
import org.spongepowered.asm.mixin.MixinEnvironment;

public final class ClientStart {
    static final String USAGE = """
        /<command> [args]           a command typed into chat (a client command when one has that name, else sent to the server)
        chat <text>                 a chat line typed and sent to the server
        receive <text>              a chat message arriving from the server
        title <text>                the server shows this title
        actionbar <text>            the server shows this text above the hotbar
        weather clear|rain|thunder  the server changes the weather
        entity <name> <x> <y> <z> [yaw pitch]
                                    a player appears there (listed first when the list lacks it), or moves there (you too);
                                    the name tnt: a primed TNT appears there, with the game's fuse (4 s)
        remove <name>               the player leaves the world
        equip <name> <slot> <item> [count]
                                    a player's equipment (slot: mainhand, offhand, head, chest, legs, feet; item: its field name)
        damage <victim> [attacker]  the server says the victim took damage: a melee hit by the attacker, else from nowhere
        sound <id> [weather|ambient|master [delay]]
                                    the server plays this sound (printed as [sound] <id> unless the client keeps it from playing),
                                    or the client plays it so many ticks later
        slot <n> <item> [count] [damage]
                                    your inventory's slot n (0-8 the hotbar, 9-35 the rest) holds this stack (E opens the inventory)
        effect <name> <seconds> [amplifier]
                                    the server gives you an effect (speed, invisibility, ...) for so many seconds (-1: endless), at
                                    this amplifier (0, the first level, by default)
        team <name> <color> <player...>
                                    the server's scoreboard team: its prefix the colour's letter (R, B, G, Y, A, W, P, S), these players in it
        time <ticks>                the server's clock runs so many ticks, in real time at 20 a second, and sends its time every 20 ticks
        key <name>                  a key pressed and released (a character, or ESCAPE, ENTER, RIGHT_SHIFT, F3, KEYPAD_1, ...); on an
                                    open screen a printable key types its character
        type <text>                 the text typed into the open screen, character by character (case kept)
        state portal <0..1>|water on|off|fire <ticks>
                                    your player stands so far in a nether portal, in water or not, or burns for so many ticks
        hold <key> <ticks>          a key held down for so many client ticks, then a frame (as render), then released
        tick [n]                    n client ticks (default 1), fewer when the client stops
        run <seconds>               the game's loop in real time: a client tick every 50 ms, each with a frame (its text not printed)
        join <address> [player...]  joins a server: world, player, tab list (you and the named players)
        sidebar <title>|<line>|...  the server shows this sidebar (highest line first)
        leave                       leaves the server and opens the title screen
        render                      renders one frame: every text drawn, with its position (in a world then its field of view)
        click [text]                clicks the open screen's button with this text; without text the left button clicks where the
                                    cursor or the crosshair is; in the world "click right" clicks the right button
        use [left] [ticks]          in the world the right button (or the left one) held down for so many client ticks (default 1), then
                                    a frame (as render), then released: right uses the held item or places a held block where the
                                    crosshair is (a bow draws while held), left attacks and breaks the block the crosshair is on
        drag <x> <y> <x2> <y2>      on the open screen: the left button pressed at x y, moved to x2 y2 and released there
        hover <x> <y>               the cursor moves there (the next frame draws what the screen shows under it)
        scroll <lines>              the mouse wheel turns (negative: down) on the open screen at the cursor
        quit                        stops the client""";

    /** The equipment slots by name. */
    private static final Map<String, String> SLOTS = Map.of("mainhand", "field_6173", "offhand", "field_6171", "feet", "field_6166",
        "legs", "field_6172", "chest", "field_6174", "head", "field_6169");
    /** The sound categories by name. */
    private static final Map<String, String> CATEGORIES = Map.of("weather", "field_15252", "ambient", "field_15256", "master", "MASTER");
    /** The last id given to an entity the console made appear. */
    private static int entityId = 1000;

    private ClientStart() { }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: ClientStart <runDir> [playerName]\n" + USAGE);
            return;
        }
        if (!(ClientStart.class.getClassLoader() instanceof KnotClassLoader)) {
            KnotClassLoader knot = new KnotClassLoader(ClientStart.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(knot);
            knot.loadClass(ClientStart.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        start(Path.of(args[0]), args.length > 1 ? args[1] : "Player", System.out);
        run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /** The loader's and the game's start: mods from fabric.mod.json, the game object, the client entrypoints, the title screen. */
    public static List<Object> start(Path runDir, String name, PrintStream out) throws Exception {
        if (!(ClientStart.class.getClassLoader() instanceof KnotClassLoader knot))
            throw new IllegalStateException("the game must load through KnotClassLoader: start with main, or make it the system class loader");
        knot.mixinConfigs();
        // Applies every mixin now, as the classes load: a mixin whose target or member is missing fails the start.
        MixinEnvironment.getCurrentEnvironment().audit();
        ChatHud.printer = text -> out.println("[chat] " + text);
        class_332.printer = out::println;
        class_1144.printer = out::println;
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(runDir);
        Files.createDirectories(loader.getConfigDir());
        List<String> entrypoints = new ArrayList<>();
        // Every fabric.mod.json on the class path is loaded here, with no check of its
        // dependencies or its environment field. The Fabric loader refuses to start on a missing
        // dependency and leaves server-only mods out of a client.
        for (URL url : Collections.list(ClientStart.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (var in = url.openStream()) { mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject(); }
            loader.addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
            JsonObject points = mod.getAsJsonObject("entrypoints");
            // Only the client entrypoints are read here. The Fabric loader also runs each mod's
            // main entrypoints, before the client ones.
            if (points != null && points.has("client")) for (JsonElement point : points.getAsJsonArray("client"))
                entrypoints.add(point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString());
            out.println("Mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString() + " loaded"
                + (mod.has("mixins") ? " with mixins " + mod.get("mixins") : ""));
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_310 mc = new class_310(runDir.toFile(), new class_320(name, id, "0"), new GameProfile(id, name));
        List<Object> created = new ArrayList<>();
        for (String type : entrypoints) {
            // Each value is taken as the name of a class with a no-argument constructor. The
            // Fabric loader also accepts Class::member references and language adapters.
            ClientModInitializer entrypoint = (ClientModInitializer) Class.forName(type).getDeclaredConstructor().newInstance();
            entrypoint.onInitializeClient();
            created.add(entrypoint);
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        // Client commands are registered once here, at start. Fabric API builds the client command
        // dispatcher anew for each server joined.
        ClientCommandManager.activate();
        mc.method_1507(new class_442());
        return created;
    }

    /** Reads console lines until the input ends or the client stops, then fires the client-stopping event. */
    public static void run(BufferedReader in, PrintStream out) throws Exception {
        class_310 mc = class_310.method_1551();
        for (String line; mc.isRunning() && (line = in.readLine()) != null; ) {
            try {
                line(line.strip(), out);
            } catch (RuntimeException e) {
                StringBuilder text = new StringBuilder("error: " + e);
                for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) text.append(" (cause: ").append(cause).append(')');
                out.println(text);
            }
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        out.println("Stopped");
    }

    /** One console line (see USAGE). */
    public static void line(String line, PrintStream out) {
        class_310 mc = class_310.method_1551();
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            command(mc, line, out);
            return;
        }
        String word = line.split(" ", 2)[0], rest = line.substring(word.length()).strip();
        switch (word) {
            case "chat" -> out.println("[to server] " + rest);
            case "receive" -> {
                if (mc.method_1562() == null) out.println("not connected");
                else mc.method_1562().method_43596(new class_7439(class_2561.method_43470(rest), false));
            }
            case "title" -> {
                if (mc.method_1562() == null) out.println("not connected");
                else mc.method_1562().method_34083(new class_5904(class_2561.method_43470(rest)));
            }
            case "time" -> time(mc, Integer.parseInt(rest), out);
            case "actionbar", "weather", "entity", "remove", "equip", "damage", "slot", "sound", "effect", "team" -> {
                if (mc.method_1562() == null) out.println("not connected");
                else server(mc, mc.method_1562(), word, rest.split(" +"));
            }
            case "key" -> key(mc, rest);
            case "type" -> rest.codePoints().forEach(c -> mc.field_1774.method_1457(mc.method_22683().method_4490(), new class_11905(c, 0)));
            case "state" -> state(mc, rest.split(" +"), out);
            case "hold" -> hold(mc, rest.split(" +"), out);
            case "tick" -> { for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0 && mc.isRunning(); i--) mc.tick(); }
            case "run" -> loop(mc, Double.parseDouble(rest));
            case "join" -> join(mc, rest.split(" +"));
            case "sidebar" -> sidebar(mc, rest.split("\\|"), out);
            case "leave" -> mc.method_18096(new class_442(), false, true);
            case "render" -> render(mc, out);
            case "click" -> click(mc, rest, out);
            case "use" -> use(mc, rest.split(" +"), out);
            case "scroll" -> mc.field_1729.method_1598(mc.method_22683().method_4490(), 0, Double.parseDouble(rest));
            case "drag", "hover" -> {
                String[] at = rest.split(" +");
                long window = mc.method_22683().method_4490();
                mc.field_1729.method_1600(window, Double.parseDouble(at[0]), Double.parseDouble(at[1]));
                if (word.equals("drag")) {
                    mc.field_1729.method_1601(window, new class_11910(0, 0), 1);
                    mc.field_1729.method_1600(window, Double.parseDouble(at[2]), Double.parseDouble(at[3]));
                    mc.field_1729.method_1601(window, new class_11910(0, 0), 0);
                }
            }
            case "quit" -> mc.method_1592();
            default -> out.println(USAGE);
        }
    }

    /** A typed command: run by the client when a client command has its name, else it goes to the server. */
    private static void command(class_310 mc, String line, PrintStream out) {
        CommandDispatcher<FabricClientCommandSource> dispatcher = ClientCommandManager.getActiveDispatcher();
        String name = line.substring(1).split(" ", 2)[0];
        if (dispatcher != null && dispatcher.getRoot().getChild(name) != null) ClientCommandManager.execute(line);
        else {
            if (mc.method_1562() != null) mc.method_1562().method_45730(line.substring(1));
            out.println("[to server] " + line);
        }
    }

    /** A key goes down and up through the keyboard handler; an open screen gets its character between. */
    private static void key(class_310 mc, String name) {
        int code = keyCode(name);
        long window = mc.method_22683().method_4490();
        boolean screen = mc.field_1755 != null;
        mc.field_1774.method_1466(window, 1, new class_11908(code, 0, 0));
        // A printable key (its GLFW code below 256 is its unshifted character) types that character; a one-character name keeps its case.
        if (screen && (name.length() == 1 || code < 256))
            mc.field_1774.method_1457(window, new class_11905(name.length() == 1 ? name.charAt(0) : Character.toLowerCase(code), 0));
        mc.field_1774.method_1466(window, 0, new class_11908(code, 0, 0));
    }

    /** A key held down over client ticks, with a frame drawn before it is let go. */
    private static void hold(class_310 mc, String[] args, PrintStream out) {
        int code = keyCode(args[0]);
        long window = mc.method_22683().method_4490();
        held(mc, Integer.parseInt(args[1]), action -> mc.field_1774.method_1466(window, action, new class_11908(code, 0, 0)), out);
    }

    /** A mouse button held down in the world over client ticks, with a frame drawn before it is let go: the right one, or the left. */
    private static void use(class_310 mc, String[] args, PrintStream out) {
        String ticks = args[args.length - 1];
        class_11910 button = new class_11910(args[0].equals("left") ? 0 : 1, 0);
        long window = mc.method_22683().method_4490();
        held(mc, ticks.isEmpty() || ticks.equals("left") ? 1 : Integer.parseInt(ticks), action -> mc.field_1729.method_1601(window, button, action), out);
    }

    /** Pressed (1), so many client ticks, a frame drawn, then let go (0). */
    private static void held(class_310 mc, int ticks, IntConsumer press, PrintStream out) {
        press.accept(1);
        for (int i = ticks; i > 0 && mc.isRunning(); i--) mc.tick();
        render(mc, out);
        press.accept(0);
    }

    /** The game's loop for so many seconds of real time, or until the client stops: a tick every 50 ms, each followed by a frame
     * whose text is not printed. */
    private static void loop(class_310 mc, double seconds) {
        var printer = class_332.printer;
        class_332.printer = null;
        try {
            long end = System.nanoTime() + (long) (seconds * 1e9), next = System.nanoTime();
            while (mc.isRunning() && System.nanoTime() < end) {
                mc.tick();
                mc.render(0, 0);
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            class_332.printer = printer;
        }
    }

    /** One frame; in a world its field of view after the text drawn. */
    private static void render(class_310 mc, PrintStream out) {
        mc.render(0, 0);
        if (mc.field_1687 != null) out.println("[frame] fov " + String.format(Locale.ROOT, "%.1f", mc.field_1773.fov()));
    }

    /** The GLFW code of a key by its name in the game (x, f3, right.shift), written in either case, with _ for the dots; a character
     * stands for its key (its upper case is the GLFW code: / 47, a 65). */
    private static int keyCode(String name) {
        int code = name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : class_3675.code(name.toLowerCase(Locale.ROOT).replace('_', '.'));
        if (code < 0) throw new IllegalArgumentException("unknown key " + name);
        return code;
    }

    /** What the server sends: each through the play handler, as its packet. */
    private static void server(class_310 mc, class_634 handler, String word, String[] args) {
        switch (word) {
            case "actionbar" -> handler.method_43596(new class_7439(class_2561.method_43470(String.join(" ", args)), true));
            case "weather" -> {
                boolean rain = !args[0].equals("clear"), thunder = args[0].equals("thunder");
                handler.gameState(new class_2668(rain ? class_2668.field_25646 : class_2668.field_25647, 0));
                handler.gameState(new class_2668(class_2668.field_25652, rain ? 1 : 0));
                handler.gameState(new class_2668(class_2668.field_25653, thunder ? 1 : 0));
            }
            case "entity" -> {
                double x = Double.parseDouble(args[1]), y = Double.parseDouble(args[2]), z = Double.parseDouble(args[3]);
                float yaw = args.length > 5 ? Float.parseFloat(args[4]) : 0, pitch = args.length > 5 ? Float.parseFloat(args[5]) : 0;
                if (args[0].equals("tnt")) {
                    handler.onEntitySpawn(new class_2604(++entityId, UUID.randomUUID(), x, y, z, 0, 0, class_1299.field_6063, 0, class_243.field_1353, 0));
                    return;
                }
                class_1657 player = find(mc, args[0]);
                if (player != null) {
                    handler.onEntityPosition(new class_10264(player.method_5628(), x, y, z, yaw, pitch, true));
                    return;
                }
                if (handler.method_2874(args[0]) == null) handler.list(new GameProfile(webservices.Players.account(args[0]), args[0]));
                handler.onEntitySpawn(new class_2604(++entityId, handler.method_2874(args[0]).method_2966().id(), x, y, z, pitch, yaw, class_1299.field_6097, 0,
                    class_243.field_1353, yaw));
            }
            case "remove" -> handler.onEntitiesRemoved(new class_2716(List.of(player(mc, args[0]).method_5628())));
            case "equip" -> handler.onEquipment(new class_2744(player(mc, args[0]).method_5628(), List.of(Pair.of(
                class_1304.valueOf(SLOTS.get(args[1])), new class_1799(item(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 1)))));
            case "damage" -> {
                class_1657 victim = player(mc, args[0]);
                var sources = mc.field_1687.method_48963();
                handler.method_49034(new class_8143(victim, args.length > 1 ? sources.method_48802(player(mc, args[1])) : sources.method_48827()));
            }
            case "sound" -> {
                String[] id = args[0].contains(":") ? args[0].split(":", 2) : new String[] {"minecraft", args[0]};
                class_1109 sound = new class_1109(class_3414.method_47908(class_2960.method_60655(id[0], id[1])),
                    class_3419.valueOf(CATEGORIES.get(args.length > 1 ? args[1] : "master")), 1, 1);
                if (args.length > 2) mc.method_1483().method_4872(sound, Integer.parseInt(args[2]));
                else handler.sound(sound);
            }
            case "slot" -> {
                class_1799 stack = new class_1799(item(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 1);
                if (args.length > 3) stack.method_7974(Integer.parseInt(args[3]));
                handler.inventory(Integer.parseInt(args[0]), stack);
            }
            case "effect" -> new class_2783(mc.field_1724.method_5628(), "effect.minecraft." + args[0], args.length > 2 ? Integer.parseInt(args[2]) : 0,
                Math.max(-1, Integer.parseInt(args[1]) * 20)).method_65081(handler);
            case "team" -> {
                class_268 team = new class_269().method_1171(args[0]);
                team.method_1138(class_2561.method_43470(args[1]));
                team.method_1204().addAll(List.of(args).subList(2, args.length));
                new class_5900(team, true).method_65081(handler);
            }
            default -> throw new IllegalArgumentException(word);
        }
    }

    /** The player of this name in the world; an error when there is none. */
    private static class_1657 player(class_310 mc, String name) {
        class_1657 player = find(mc, name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " in the world");
        return player;
    }

    /** The player of this name in the world, or null. */
    private static class_1657 find(class_310 mc, String name) {
        for (class_1657 player : mc.field_1687.method_18456()) if (player.method_5477().getString().equals(name)) return player;
        return null;
    }

    /** The item with this field name (field_8091 ...). */
    private static class_1792 item(String name) {
        try {
            return (class_1792) class_1802.class.getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no item " + name);
        }
    }

    /** The server's clock runs: a tick every 50 ms on a fixed schedule, each with its time packet every 20 ticks (and at once), then a
     * client tick. */
    private static void time(class_310 mc, int ticks, PrintStream out) {
        if (mc.method_1562() == null) {
            out.println("not connected");
            return;
        }
        long start = mc.field_1687.method_75260(), day = mc.field_1687.method_8532(), next = System.nanoTime();
        for (int i = 0; i <= ticks && mc.isRunning() && mc.method_1562() != null; i++) {
            if (i > 0) {
                try {
                    next += 50_000_000L;
                    long wait = next - System.nanoTime();
                    if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            if (i % 20 == 0) mc.method_1562().method_11079(new class_2761(start + i, day + i, true));
            if (i > 0) mc.tick();
        }
    }

    /** Your player's state: how far in a nether portal (its overlay), in water or not, burning for so many ticks. */
    private static void state(class_310 mc, String[] args, PrintStream out) {
        if (mc.field_1724 == null) {
            out.println("not connected");
            return;
        }
        switch (args[0]) {
            case "portal" -> mc.field_1724.portal = Float.parseFloat(args[1]);
            case "water" -> mc.field_1724.inWater = args[1].equals("on");
            case "fire" -> mc.field_1724.method_20803(Integer.parseInt(args[1]));
            default -> throw new IllegalArgumentException("no state " + args[0]);
        }
    }

    /** Joins a server: its world with the local player; the tab list holds the player and the named others (accounts with
     * version-4 ids, as the game's servers give them). */
    private static void join(class_310 mc, String[] args) {
        if (mc.method_1562() != null) mc.method_18096(null, false, true);
        mc.setCurrentServer(new ServerInfo(args[0]));
        class_634 handler = new class_634(mc, new class_2535(class_2598.field_11942), null);
        handler.method_11120(null);
        mc.method_1507(null);
        handler.list(mc.method_53462());
        // Real accounts have the (version 4) ids the game's servers give; nick:<name> is a nicked player, whose id is not of version 4.
        for (int i = 1; i < args.length; i++)
            handler.list(new GameProfile(webservices.Players.joined(args[i]), args[i].startsWith("nick:") ? args[i].substring(5) : args[i]));
    }

    /** The server's sidebar: the title, then the lines from top to bottom. */
    private static void sidebar(class_310 mc, String[] parts, PrintStream out) {
        if (mc.field_1687 == null) {
            out.println("not connected");
            return;
        }
        class_269 board = mc.field_1687.method_8428();
        class_266 old = board.method_1189(class_8646.field_45157);
        if (old != null) board.method_1194(old);
        class_266 objective = board.method_1168("sidebar", class_274.field_1468, class_2561.method_43470(parts[0].strip()),
            class_274.class_275.field_1472, false, null);
        board.method_1158(class_8646.field_45157, objective);
        for (int i = 1; i < parts.length; i++) board.method_1180(class_9015.method_55422(parts[i].strip()), objective).method_55410(parts.length - i);
    }

    /** The left button pressed and released through the mouse handler: on the middle of the open screen's button with this text,
     * or (no text) where the cursor or the crosshair is; in the world "right" clicks the right button. */
    private static void click(class_310 mc, String text, PrintStream out) {
        long window = mc.method_22683().method_4490();
        int side = mc.field_1755 == null && text.equals("right") ? 1 : 0;
        if (!text.isEmpty() && side == 0) {
            class_339 target = null;
            if (mc.field_1755 != null) for (class_364 child : mc.field_1755.method_25396())
                if (target == null && child instanceof class_339 button && button.method_25369().getString().strip().equalsIgnoreCase(text)) target = button;
            if (target == null) {
                out.println("no button \"" + text + "\"" + (mc.field_1755 == null ? " (no screen open)" : ""));
                return;
            }
            mc.field_1729.method_1600(window, target.method_46426() + target.method_25368() / 2.0, target.method_46427() + target.method_25364() / 2.0);
        }
        mc.field_1729.method_1601(window, new class_11910(side, 0), 1);
        mc.field_1729.method_1601(window, new class_11910(side, 0), 0);
    }
}
