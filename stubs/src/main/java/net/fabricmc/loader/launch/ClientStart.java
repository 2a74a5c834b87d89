// Stand-in start for the Fabric loader and the current Minecraft client: does the loader's and the game's part and no more.
// It reads fabric.mod.json from the class path (the client jar), sets up the stand-in game in a run folder, creates each client
// entrypoint and calls onInitializeClient, fires the client-started event, lets the command callbacks fill a brigadier dispatcher and
// opens the title screen. Then it reads console lines from standard input until it ends (see usage below); on the end, the
// client-stopping event runs. Mixins are not applied: only the real loader does that.
// Usage: java -cp "client/target/client-<version>.jar:client/target/lib/*" net.fabricmc.loader.launch.ClientStart <runDir> [playerName]
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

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
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatHud;
import net.minecraft.ServerInfo;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2598;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_442;
import net.minecraft.class_634;
import net.minecraft.class_7439;
import net.minecraft.class_8646;
import net.minecraft.class_9015;
import org.lwjgl.glfw.GLFW;

public final class ClientStart {
    static final String USAGE = """
        /<command> [args]           a command typed into chat (a client command when one has that name, else sent to the server)
        chat <text>                 a chat line typed and sent to the server
        receive <text>              a chat message arriving from the server
        key <name>                  a key pressed and released (a character, or ESCAPE, ENTER, RIGHT_SHIFT, GRAVE_ACCENT, F1, ...)
        tick [n]                    n client ticks (default 1), fewer when the client stops
        join <address> [player...]  joins a server: world, player, tab list (you and the named players)
        sidebar <title>|<line>|...  the server shows this sidebar (highest line first)
        leave                       leaves the server and opens the title screen
        render                      renders one frame: every text drawn, with its position
        click <text>                clicks the button of the open screen with this text
        quit                        stops the client""";

    /** The named keys (GLFW codes); a single character stands for its own key. */
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE),
        Map.entry("ENTER", GLFW.GLFW_KEY_ENTER), Map.entry("KP_ENTER", GLFW.GLFW_KEY_KP_ENTER), Map.entry("TAB", GLFW.GLFW_KEY_TAB),
        Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE), Map.entry("SPACE", GLFW.GLFW_KEY_SPACE), Map.entry("HOME", GLFW.GLFW_KEY_HOME),
        Map.entry("UP", GLFW.GLFW_KEY_UP), Map.entry("DOWN", GLFW.GLFW_KEY_DOWN), Map.entry("LEFT", GLFW.GLFW_KEY_LEFT),
        Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT), Map.entry("RIGHT_SHIFT", GLFW.GLFW_KEY_RIGHT_SHIFT),
        Map.entry("GRAVE_ACCENT", GLFW.GLFW_KEY_GRAVE_ACCENT), Map.entry("F1", GLFW.GLFW_KEY_F1), Map.entry("F2", GLFW.GLFW_KEY_F2));

    private ClientStart() { }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: ClientStart <runDir> [playerName]\n" + USAGE);
            return;
        }
        start(Path.of(args[0]), args.length > 1 ? args[1] : "Player", System.out);
        run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /** The loader's and the game's start: mods from fabric.mod.json, the game object, the client entrypoints, the title screen. */
    public static List<Object> start(Path runDir, String name, PrintStream out) throws Exception {
        ChatHud.printer = text -> out.println("[chat] " + text);
        class_332.printer = out::println;
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(runDir);
        Files.createDirectories(loader.getConfigDir());
        List<String> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(ClientStart.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (var in = url.openStream()) { mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject(); }
            loader.addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
            JsonObject points = mod.getAsJsonObject("entrypoints");
            if (points != null && points.has("client")) for (JsonElement point : points.getAsJsonArray("client"))
                entrypoints.add(point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString());
            out.println("Mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString() + " loaded (mixins are not applied)");
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_310 mc = new class_310(runDir.toFile(), new class_320(name, id, "0"), new GameProfile(id, name));
        List<Object> created = new ArrayList<>();
        for (String type : entrypoints) {
            ClientModInitializer entrypoint = (ClientModInitializer) Class.forName(type).getDeclaredConstructor().newInstance();
            entrypoint.onInitializeClient();
            created.add(entrypoint);
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        ClientCommandManager.activate();
        mc.method_1507(new class_442());
        return created;
    }

    /** Reads console lines until the input ends or the client stops, then fires the client-stopping event. */
    public static void run(BufferedReader in, PrintStream out) throws Exception {
        class_310 mc = class_310.method_1551();
        for (String line; mc.isRunning() && (line = in.readLine()) != null; ) {
            try {
                line(mc, line.strip(), out);
            } catch (RuntimeException e) {
                StringBuilder text = new StringBuilder("error: " + e);
                for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) text.append(" (cause: ").append(cause).append(')');
                out.println(text);
            }
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        out.println("Stopped");
    }

    private static void line(class_310 mc, String line, PrintStream out) {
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
            case "key" -> key(mc, rest);
            case "tick" -> { for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0 && mc.isRunning(); i--) mc.tick(); }
            case "join" -> join(mc, rest.split(" +"));
            case "sidebar" -> sidebar(mc, rest.split("\\|"), out);
            case "leave" -> mc.method_18096(new class_442(), false, true);
            case "render" -> mc.render(0, 0);
            case "click" -> click(mc, rest, out);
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

    /** A key goes down and up: to the open screen (with its character), else to the key bindings. */
    private static void key(class_310 mc, String name) {
        Integer code = name.length() == 1 ? Integer.valueOf(Character.toUpperCase(name.charAt(0))) : KEYS.get(name.toUpperCase());
        if (code == null) throw new IllegalArgumentException("unknown key " + name);
        if (mc.field_1755 != null) {
            mc.field_1755.method_25404(new class_11908(code, 0, 0));
            if (mc.field_1755 != null && name.length() == 1) mc.field_1755.method_25400(new class_11905(Character.toLowerCase(name.charAt(0)), 0));
        } else {
            class_304.onKey(code, true);
            class_304.onKey(code, false);
        }
    }

    /** Joins a server: its world with the local player; the tab list holds the player and the named others. */
    private static void join(class_310 mc, String[] args) {
        if (mc.method_1562() != null) mc.method_18096(null, false, true);
        mc.setCurrentServer(new ServerInfo(args[0]));
        class_634 handler = new class_634(mc, new class_2535(class_2598.field_11942), null);
        handler.method_11120(null);
        mc.method_1507(null);
        handler.list(mc.method_53462());
        for (int i = 1; i < args.length; i++)
            handler.list(new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + args[i]).getBytes(StandardCharsets.UTF_8)), args[i]));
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

    /** Clicks the middle of the open screen's button with this text (left button down and up). */
    private static void click(class_310 mc, String text, PrintStream out) {
        if (mc.field_1755 != null) for (class_364 child : mc.field_1755.method_25396()) {
            if (child instanceof class_339 button && button.method_25369().getString().strip().equalsIgnoreCase(text)) {
                class_11909 click = new class_11909(button.method_46426() + button.method_25368() / 2.0,
                    button.method_46427() + button.method_25364() / 2.0, new class_11910(0, 0));
                var screen = mc.field_1755;
                screen.method_25402(click, false);
                screen.method_25406(click);
                return;
            }
        }
        out.println("no button \"" + text + "\"" + (mc.field_1755 == null ? " (no screen open)" : ""));
    }
}
