// Stand-in start for Minecraft 1.8.9 with Forge (the game's net.minecraft.client.main.Main): does the host's part and no more.
// Started by the user, it first does launchwrapper's part: a LaunchClassLoader over the stand-ins and the mods of the class path,
// the coremods that a mod jar's manifest names (FMLCorePlugin; in a development class folder -Dfml.coreMods.load names them)
// created in it, their transformers in front of every class it loads; then it runs this class again through that loader.
// There it does the game's and FML's part: the game for the game folder, the @Mod class found in the mod's jar with its
// construction, pre-init (config folder <gameDir>/config) and init handlers, the title screen. Then it reads console lines from
// standard input until they end or "quit" (see USAGE) and shuts the game down, which runs the shutdown hooks (the client saves).
// Chat lines, what the player sends and drawn text go to standard output, the log (phases, patched classes, errors) to standard error.
// Usage: java -cp "client/target/client-<version>.jar:client/target/lib/*" net.minecraft.client.main.Main --gameDir <folder>
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.command.ICommand;
import net.minecraft.launchwrapper.LaunchClassLoader;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.S01PacketJoinGame;
import net.minecraft.network.play.server.S02PacketChat;
import net.minecraft.scoreboard.IScoreObjectiveCriteria;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.Session;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.ModContainer;
import net.minecraftforge.fml.common.event.FMLConstructionEvent;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

public final class Main {
    static final String USAGE = """
        /<command> [args]           typed into chat: a client command runs when one has that name, else it goes to the server
        chat <text>                 a chat line typed and sent to the server
        receive <text>              a chat message arriving from the server
        key <name>[+<name>...]      a key pressed and released, then one tick (a character, or RSHIFT, ESCAPE, RETURN, F1, ...);
                                    keys before it (LCONTROL+F) are held down meanwhile
        tick [n]                    n client ticks (default 1), each after the tasks handed to the game thread
        join <address> [player...]  joins a server: world, player, tab list (you and the named players; nick:<name> for a nicked one)
        sidebar <title>|<line>|...  the server shows this sidebar (highest line first)
        render [n]                  n frames (default 1) through the game's loop: world, HUD and open screen; the last one's texts with their positions
        focus on|off                the game window gains or loses the input focus
        click <text>                clicks the text drawn on the open screen (a button's label, or a link in a chat line), then one tick
        rclick <text>               right-clicks the text drawn on the open screen, then one tick
        quit                        quits the game (the client saves)""";
    private static final Logger LOG = LogManager.getLogger("FML");
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";

    /** The server's end of the joined connection, null when not connected. */
    private static NetworkManager server;

    private Main() { }

    public static void main(String[] args) throws Exception {
        if (!(Main.class.getClassLoader() instanceof LaunchClassLoader)) {
            launch(args);
            return;
        }
        String dir = "";
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) dir = args[i + 1];
        // Without --username the name stays Player; Minecraft's Main defaults to Player followed
        // by a number taken from the system clock.
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--username")) username = args[i + 1];
        // Minecraft's Main falls back to the working folder when --gameDir is missing; here the
        // usage is printed and nothing starts.
        if (dir.isEmpty()) {
            System.out.println("usage: Main --gameDir <folder> [--username <name>], then console lines:\n" + USAGE);
            return;
        }
        start(new File(dir), System.out);
        run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        // The game's shutdown ends the process; the shutdown hooks run then.
        System.exit(0);
    }

    /** Launchwrapper's and FML's coremod part: the class loader, the coremods and their transformers, then main again through it. */
    private static void launch(String[] args) throws Exception {
        List<URL> sources = new ArrayList<>(List.of(Main.class.getProtectionDomain().getCodeSource().getLocation()));
        Set<String> coremods = new LinkedHashSet<>();
        for (String name : System.getProperty("fml.coreMods.load", "").split(",")) if (!name.isBlank()) coremods.add(name.strip());
        for (File source : modSources()) {
            sources.add(source.toURI().toURL());
            String plugin = manifest(source).getValue("FMLCorePlugin");
            if (plugin != null) coremods.add(plugin);
        }
        LaunchClassLoader loader = new LaunchClassLoader(sources.toArray(new URL[0]));
        loader.addClassLoaderExclusion("net.minecraftforge.fml.relauncher.");
        for (String name : coremods) {
            Class<?> type = Class.forName(name, true, loader);
            IFMLLoadingPlugin.TransformerExclusions exclusions = type.getAnnotation(IFMLLoadingPlugin.TransformerExclusions.class);
            if (exclusions != null) for (String prefix : exclusions.value()) loader.addTransformerExclusion(prefix);
            IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) type.getDeclaredConstructor().newInstance();
            // Only this key is given here, and it is always false. FML's loader also passes the
            // game folder, the coremod list and the coremod's own location.
            plugin.injectData(Map.of("runtimeDeobfuscationEnabled", false));
            String[] transformers = plugin.getASMTransformerClass();
            LOG.info("Coremod " + name + ": " + (transformers == null ? 0 : transformers.length) + " transformers");
            if (transformers != null) for (String transformer : transformers) loader.registerTransformer(transformer);
        }
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(Main.class.getName(), true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    /** The class path entries besides the stand-ins that hold mods: a jar whose manifest names a coremod or says it holds a mod, or a class folder. */
    static List<File> modSources() throws IOException {
        URL own = Main.class.getProtectionDomain().getCodeSource().getLocation();
        List<File> sources = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry).getAbsoluteFile();
            if (entry.isEmpty() || file.toURI().toURL().equals(own) || !file.exists()) continue;
            Attributes manifest = manifest(file);
            if (file.isDirectory() || manifest.getValue("FMLCorePlugin") != null || "true".equals(manifest.getValue("FMLCorePluginContainsFMLMod")))
                sources.add(file);
        }
        return sources;
    }

    private static Attributes manifest(File source) throws IOException {
        if (source.isDirectory()) return new Attributes();
        try (JarFile jar = new JarFile(source)) {
            Manifest manifest = jar.getManifest();
            return manifest == null ? new Attributes() : manifest.getMainAttributes();
        }
    }

    /** The player's name (the game's --username argument). */
    private static String username = "Player";

    /**
     * The game's and FML's start in this class loader: the game object for the folder, the mods' construction, pre-init and init,
     * the title screen. Chat lines and drawn text go to out. Returns the mod objects.
     */
    public static List<Object> start(File gameDir, PrintStream out) throws Exception {
        GuiNewChat.printer = text -> out.println("[chat] " + EnumChatFormatting.func_110646_a(text));
        EntityPlayerSP.printer = text -> out.println("[to server] " + text);
        FontRenderer.printer = out::println;
        File configDir = new File(gameDir, "config");
        Files.createDirectories(configDir.toPath());
        String name = username;
        // The access token is always "0", and the id is webservices.Players.account for the name
        // with its dashes removed. Minecraft's Main takes both from --accessToken and --uuid.
        Minecraft mc = new Minecraft(gameDir, new Session(name, webservices.Players.account(name).toString().replace("-", ""), "0"));
        List<Object> mods = new ArrayList<>();
        for (File source : modSources()) {
            for (String type : modClasses(source)) {
                Class<?> c = Class.forName(type);
                Mod mod = c.getAnnotation(Mod.class);
                if (mod == null) continue;
                Loader.instance().getIndexedModList().put(mod.modid(), new ModContainer(source));
                LOG.info("Found mod " + mod.modid() + " (" + mod.name() + " " + mod.version() + ", class " + type + ") in " + source);
                // FML fills a mod's @SidedProxy and @Mod.Instance fields before its handlers run;
                // nothing here does, so such fields keep whatever the mod's own code gives them.
                mods.add(c.getDeclaredConstructor().newInstance());
            }
        }
        phase(mods, new FMLConstructionEvent(), gameDir);
        mc.func_110436_a();
        phase(mods, new FMLPreInitializationEvent(configDir), gameDir);
        // The game makes its render manager after pre-init, and Forge puts the renderers registered so far into it.
        RenderingRegistry.loadEntityRenderers(mc.func_175598_ae(), mc.func_175598_ae().entityRenderMap);
        // After init, FML goes on with the post-init and load-complete events; neither is sent
        // here.
        phase(mods, new FMLInitializationEvent(), gameDir);
        // Forge reads the options again once the mods are loaded, for the key bindings they added.
        mc.field_71474_y.func_74300_a();
        mc.func_110436_a();
        mc.func_147108_a(new GuiMainMenu());
        LOG.info("Title screen: " + (mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getName()));
        return mods;
    }

    /** The names of the classes in the jar or folder that carry @Mod (their bytes name the annotation). */
    private static List<String> modClasses(File source) throws IOException {
        List<String> found = new ArrayList<>();
        // The byte search only preselects, and start keeps a class only when getAnnotation finds
        // @Mod on it; FML reads each class file with ASM instead.
        byte[] mark = MOD.getBytes(StandardCharsets.UTF_8);
        if (source.isDirectory()) {
            try (Stream<Path> files = Files.walk(source.toPath())) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator)
                    if (contains(Files.readAllBytes(file), mark))
                        found.add(source.toPath().relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""));
            }
        } else {
            try (JarFile jar = new JarFile(source)) {
                for (var entry : (Iterable<java.util.jar.JarEntry>) jar.stream()::iterator) {
                    if (!entry.getName().endsWith(".class")) continue;
                    try (var in = jar.getInputStream(entry)) {
                        if (contains(in.readAllBytes(), mark)) found.add(entry.getName().replace('/', '.').replaceAll("\\.class$", ""));
                    }
                }
            }
        }
        return found;
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++) if (bytes[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Hands the event to each mod's @Mod.EventHandler methods that take it, and logs what the phase added to the game. */
    private static void phase(List<Object> mods, Event event, File gameDir) throws Exception {
        String name = event.getClass().getSimpleName().replaceAll("^FML|Event$", "");
        Minecraft mc = Minecraft.func_71410_x();
        int listeners = MinecraftForge.EVENT_BUS.listenerCount();
        int keys = mc.field_71474_y.field_74324_K.length;
        Set<ICommand> commands = new LinkedHashSet<>(ClientCommandHandler.instance.func_71555_a().values());
        Map<File, Long> files = files(gameDir, new HashMap<>());
        LOG.info(name + " ...");
        for (Object mod : mods)
            for (Method m : mod.getClass().getMethods())
                if (m.isAnnotationPresent(Mod.EventHandler.class) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(mod, event);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception cause ? cause : e;
                    }
                }
        if (MinecraftForge.EVENT_BUS.listenerCount() > listeners)
            LOG.info(name + ": " + (MinecraftForge.EVENT_BUS.listenerCount() - listeners) + " event listeners registered");
        KeyBinding[] bindings = mc.field_71474_y.field_74324_K;
        if (bindings.length > keys) {
            List<String> names = new ArrayList<>();
            for (int i = keys; i < bindings.length; i++) names.add(bindings[i].func_151464_g() + " (" + Keyboard.getKeyName(bindings[i].func_151463_i()) + ")");
            LOG.info(name + ": " + names.size() + " key bindings: " + String.join(", ", names));
        }
        Set<String> names = new TreeSet<>();
        for (ICommand command : ClientCommandHandler.instance.func_71555_a().values())
            if (!commands.contains(command)) names.add("/" + command.func_71517_b());
        if (!names.isEmpty()) LOG.info(name + ": " + names.size() + " client commands: " + String.join(" ", names));
        List<String> written = new ArrayList<>();
        files(gameDir, new HashMap<>()).forEach((file, time) -> {
            if (!time.equals(files.get(file))) written.add(gameDir.toPath().relativize(file.toPath()).toString());
        });
        if (!written.isEmpty()) LOG.info(name + ": files written: " + String.join(", ", new TreeSet<>(written)));
    }

    /** The files under the folder with their modification times. */
    private static Map<File, Long> files(File dir, Map<File, Long> into) {
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) {
            if (file.isDirectory()) files(file, into);
            else into.put(file, file.lastModified());
        }
        return into;
    }

    /** Reads console lines until the input ends or the game stops; a failing line is logged and the next one read. */
    public static void run(BufferedReader in, PrintStream out) throws IOException {
        Minecraft mc = Minecraft.func_71410_x();
        for (String line; mc.field_71425_J && (line = in.readLine()) != null; ) {
            try {
                line(line.strip(), out);
            } catch (Exception | LinkageError e) {
                LOG.error("Console line \"" + line + "\" failed", e);
            }
        }
        if (server != null) server.func_150718_a(new ChatComponentText("Quitting"));
        mc.func_71403_a(null);
        out.println("Stopped");
    }

    /** One console line (see USAGE). */
    public static void line(String line, PrintStream out) throws IOException {
        Minecraft mc = Minecraft.func_71410_x();
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            chat(mc, line, out);
            return;
        }
        String word = line.split(" ", 2)[0], rest = line.substring(word.length()).strip();
        switch (word) {
            case "chat" -> chat(mc, rest, out);
            case "receive" -> {
                if (server == null) out.println("not connected");
                else server.func_179290_a(new S02PacketChat(new ChatComponentText(rest)));
            }
            case "key" -> key(mc, rest, out);
            case "tick" -> {
                // Main starts no game loop, so ticks come from console lines such as this one.
                // Scheduled tasks go before each tick, as Minecraft's own loop runs them before
                // its ticks, twenty a second.
                for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0 && mc.field_71425_J; i--) {
                    mc.runScheduledTasks();
                    mc.func_71407_l();
                }
            }
            case "join" -> join(mc, rest.split(" +"));
            case "sidebar" -> sidebar(mc, rest.split("\\|"), out);
            case "render" -> {
                out.println("[frame] " + (mc.field_71462_r == null ? "no screen" : "screen " + mc.field_71462_r.getClass().getName()));
                var printer = FontRenderer.printer;
                FontRenderer.printer = text -> { };
                try {
                    mc.runFrames((rest.isEmpty() ? 1 : Integer.parseInt(rest)) - 1);
                } finally {
                    FontRenderer.printer = printer;
                }
                mc.runFrames(1);
                if (mc.field_71441_e != null) out.println("[frame] fov " + String.format(java.util.Locale.ROOT, "%.1f", mc.field_71460_t.field_78535_ad));
            }
            // LWJGL's Display has no setter for this; its isActive only reports the window's
            // focus.
            case "focus" -> Display.setActive(!rest.equals("off"));
            case "click" -> click(mc, rest, 0, out);
            case "rclick" -> click(mc, rest, 1, out);
            case "quit" -> mc.func_71400_g();
            default -> {
                // While the integrated world runs, its server's end of the local connection sends the server's lines.
                var own = mc.func_71401_C() == null ? null : mc.func_71401_C().func_71203_ab().field_72404_b;
                NetworkManager to = own == null || own.isEmpty() ? server : own.get(0).field_71135_a.field_147371_a;
                if (!ServerLines.line(mc, to, word, rest, out) && !PlayerLines.line(mc, word, rest, out))
                    out.println(USAGE + "\n" + ServerLines.USAGE + "\n" + PlayerLines.USAGE);
            }
        }
    }

    /** The line goes into the chat input and Enter sends it: a client command runs, anything else goes to the server. */
    private static void chat(Minecraft mc, String line, PrintStream out) throws IOException {
        mc.func_147108_a(new GuiChat(line));
        // Keyboard.addEvent queues a key event by hand; LWJGL's Keyboard has no such method and
        // reads its keys from the window.
        Keyboard.addEvent(Keyboard.KEY_RETURN, '\r', true);
        Keyboard.addEvent(Keyboard.KEY_RETURN, '\r', false);
        mc.func_71407_l();
    }

    /** A key goes down and up, and one tick hands it to the open screen or to the key bindings. */
    private static void key(Minecraft mc, String name, PrintStream out) throws IOException {
        if (name.contains("+")) {
            int[] keys = PlayerLines.keys(name, out);
            if (keys == null) return;
            for (int i = 0; i < keys.length - 1; i++) Keyboard.addEvent(keys[i], (char) 0, true);
            key(mc, name.substring(name.lastIndexOf('+') + 1), out);
            for (int i = 0; i < keys.length - 1; i++) Keyboard.addEvent(keys[i], (char) 0, false);
            return;
        }
        int code = Keyboard.getKeyIndex(name.toUpperCase());
        if (code == Keyboard.KEY_NONE) {
            out.println("unknown key " + name);
            return;
        }
        char c = name.length() == 1 ? Character.toLowerCase(name.charAt(0)) : code == Keyboard.KEY_RETURN ? '\r' : code == Keyboard.KEY_SPACE ? ' ' : 0;
        Keyboard.addEvent(code, c, true);
        Keyboard.addEvent(code, c, false);
        mc.func_71407_l();
    }

    /**
     * Joins a server as its packets would: the two ends of a connection, the join packet that makes the world and the player,
     * the tab list (you and the named players) as the server writes it.
     */
    private static void join(Minecraft mc, String[] args) throws IOException {
        if (server != null) server.func_150718_a(new ChatComponentText("Joining another server"));
        // A single-player world is left first.
        mc.func_71403_a(null);
        mc.func_71351_a(new ServerData(args[0], args[0], false));
        // No handshake or login packets pass here: the join packet follows the connection at once,
        // where a Minecraft server sends it after login.
        server = mc.connectLocal(false);
        server.func_150719_a(new ConsoleServer(mc, server));
        server.func_179290_a(new S01PacketJoinGame(1, WorldSettings.GameType.SURVIVAL, false, 0, EnumDifficulty.NORMAL, 20, WorldType.field_77137_b, false));
        List<String> names = new ArrayList<>(List.of(args));
        names.set(0, mc.func_110432_I().func_111285_a());
        ServerLines.tab(mc, server, names);
        mc.func_147108_a(null);
    }

    /** The server's sidebar: the title, then the lines from top to bottom. */
    private static void sidebar(Minecraft mc, String[] parts, PrintStream out) {
        if (mc.field_71441_e == null) {
            out.println("not connected");
            return;
        }
        // The sidebar is written straight into the client world's scoreboard; a Minecraft server
        // would send objective, score and display-slot packets instead.
        Scoreboard board = mc.field_71441_e.func_96441_U();
        if (board.func_96518_b("sidebar") != null) board.func_96519_k(board.func_96518_b("sidebar"));
        ScoreObjective objective = board.func_96535_a("sidebar", IScoreObjectiveCriteria.field_96641_b);
        objective.func_96681_a(parts[0].strip());
        board.func_96530_a(1, objective);
        for (int i = 1; i < parts.length; i++) board.func_96529_a(parts[i].strip(), objective).func_96647_c(parts.length - i);
    }

    /** Clicks the middle of a text that the open screen draws (its frame drawn unseen), with the left button down and up, then one tick. */
    private static void click(Minecraft mc, String text, int button, PrintStream out) throws IOException {
        if (mc.field_71462_r == null) {
            out.println("no screen open");
            return;
        }
        List<String> drawn = new ArrayList<>();
        var printer = FontRenderer.printer;
        FontRenderer.printer = drawn::add;
        try {
            mc.runFrames(1);
        } finally {
            FontRenderer.printer = printer;
        }
        // A whole drawn text first; else a part of a drawn line (a link in a chat line) is clicked in its middle.
        for (int pass = 0; pass < 2; pass++) for (String entry : drawn) {
            int colon = entry.indexOf(": "), comma = entry.indexOf(',');
            String label = entry.substring(colon + 2);
            int at = pass == 0 ? 0 : label.indexOf(text);
            if (pass == 0 ? !EnumChatFormatting.func_110646_a(label).strip().equalsIgnoreCase(text) : at < 0 || text.isBlank()) continue;
            ScaledResolution res = new ScaledResolution(mc);
            int x = Integer.parseInt(entry.substring(0, comma)) + (pass == 0 ? mc.field_71466_p.func_78256_a(label) / 2
                    : mc.field_71466_p.func_78256_a(label.substring(0, at)) + mc.field_71466_p.func_78256_a(text) / 2);
            int y = Integer.parseInt(entry.substring(comma + 1, colon)) + 4;
            int windowX = x * mc.field_71443_c / res.func_78326_a(), windowY = mc.field_71440_d - 1 - y * mc.field_71440_d / res.func_78328_b();
            // Mouse.addEvent queues the press by hand; LWJGL's Mouse has no such method. Its
            // window coordinates count y from the bottom, which is why the y above is turned over
            // against the window height.
            Mouse.addEvent(button, true, windowX, windowY, 0);
            Mouse.addEvent(button, false, windowX, windowY, 0);
            mc.func_71407_l();
            return;
        }
        out.println("no text \"" + text + "\" on " + mc.field_71462_r.getClass().getSimpleName());
    }
}
