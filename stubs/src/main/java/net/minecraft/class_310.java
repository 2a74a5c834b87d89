// Stand-in for the current Minecraft's net.minecraft.class_310 (intermediary name): the game client object, plain, no game behind it.
// The start creates it with its run folder, then drives it with tick() and render(); player and world stay null until a world is joined.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

public class class_310 implements Executor {
    private static class_310 instance;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    /** When each frame of the last real second was drawn (System.nanoTime). */
    private final ConcurrentLinkedDeque<Long> frames = new ConcurrentLinkedDeque<>();
    private final Thread thread = Thread.currentThread();
    private final class_320 session;
    private final GameProfile profile;
    private final Window window = new Window();
    private final class_1144 soundManager = new class_1144();
    private final class_1060 textureManager = new class_1060();
    private final ResourcePackManager resourcePackManager = new ResourcePackManager();
    private final TutorialManager tutorialManager = new TutorialManager();
    private final IntegratedServerLoader serverLoader = new IntegratedServerLoader();
    private final DebugHud debugHud = new DebugHud();
    private final Framebuffer framebuffer = new Framebuffer();
    private final ApiServices apiServices = new ApiServices(new com.mojang.authlib.minecraft.MinecraftSessionService());
    public final File field_1697;
    public final GameOptions field_1690 = new GameOptions();
    public final class_327 field_1772 = new class_327();
    public final class_329 field_1705 = new class_329();
    public final class_309 field_1774 = new class_309();
    public final class_312 field_1729 = new class_312();
    public final class_757 field_1773 = new class_757();
    public final WorldRenderer field_1769 = new WorldRenderer();
    public class_437 field_1755;
    public class_746 field_1724;
    public class_638 field_1687;
    public ClientInteractionManager field_1761;
    public Object field_1765;
    private class_634 networkHandler;
    private ServerInfo currentServer;
    private class_1297 cameraEntity;
    private boolean running = true;
    private class_1132 integratedServer;

    /** Creates the one game object for the given run folder, with the player's session and profile. */
    public class_310(File runDirectory, class_320 session, GameProfile profile) {
        field_1697 = runDirectory;
        this.session = session;
        this.profile = profile;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    /** Opens the screen (null: none): the old one is removed, the new one initialised at the window size. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.init(this, window.method_4486(), window.method_4502());
    }

    /** One client tick for the start: queued tasks, the sound manager's tick, the screen's tick, then the end-of-tick callbacks. */
    public void tick() {
        runTasks();
        soundManager.tick();
        // The integrated server ticks here on the client thread, once per client tick; in
        // Minecraft it runs on a server thread of its own.
        if (integratedServer != null) integratedServer.tick();
        tickWorld();
        if (field_1755 != null) field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame for the start: the queued tasks, then the game renderer's frame (world, HUD, the open screen with the cursor where
     * the mouse handler has it, which the arguments no longer set); text drawn goes to class_332.printer. */
    public void render(int mouseX, int mouseY) {
        runTasks();
        frames.add(System.nanoTime());
        method_47599(); // forgets the frames older than a second
        field_1773.method_3192(() -> 0f, true);
    }

    /** The world's tick and its entities' ticks, in a world, then what the crosshair is on; the inventory key opens the
     * inventory, the perspective key (F5) turns to the next perspective. */
    private void tickWorld() {
        if (field_1687 == null) return;
        field_1687.method_8441(() -> true);
        field_1687.method_18116();
        field_1773.method_3190(1);
        while (field_1690.field_1822.method_1436()) if (field_1724 != null && field_1755 == null) method_1507(new class_490(field_1724));
        while (field_1690.field_1824.method_1436())
            field_1690.method_31043(class_5498.values()[(field_1690.method_31044().ordinal() + 1) % class_5498.values().length]);
    }

    @Override public void execute(Runnable task) { tasks.add(task); }

    private void runTasks() { for (Runnable task; (task = tasks.poll()) != null; ) task.run(); }

    public boolean method_18854() { return Thread.currentThread() == thread; }
    public void method_1592() { running = false; }
    /** False once a stop was asked for. */
    public boolean isRunning() { return running; }
    public Window method_22683() { return window; }
    public class_1144 method_1483() { return soundManager; }
    public class_1060 method_1531() { return textureManager; }
    public ResourcePackManager method_1520() { return resourcePackManager; }
    public TutorialManager method_1577() { return tutorialManager; }
    public IntegratedServerLoader method_41735() { return serverLoader; }
    public DebugHud method_53526() { return debugHud; }
    public Framebuffer method_1522() { return framebuffer; }
    public ApiServices method_73361() { return apiServices; }
    public class_320 method_1548() { return session; }
    public GameProfile method_53462() { return profile; }
    public class_634 method_1562() { return networkHandler; }
    /** The integrated server of the world created on this machine (null: none). */
    public MinecraftServer method_1576() { return integratedServer; }

    /** The integrated server for a created world starts; it ticks with the client until the world is left. */
    void startServer(class_1132 server) { integratedServer = server; }
    public ServerInfo method_1558() { return currentServer; }
    public boolean method_1496() { return false; }
    public boolean method_1493() { return false; }
    public boolean method_1569() { return true; }
    /** The frames drawn in the last real second; older ones are forgotten. */
    public int method_47599() {
        for (Long first; (first = frames.peekFirst()) != null && System.nanoTime() - first > 1_000_000_000L; ) frames.remove(first);
        return frames.size();
    }
    public Object method_18506() { return null; }
    public void method_1504(class_1297 entity) { cameraEntity = entity; }
    class_1297 cameraEntity() { return cameraEntity != null ? cameraEntity : field_1724; }
    public void method_1481(class_638 world) { field_1687 = world; }

    /** Set by the start: the server the client is connected to (null: none or single player). */
    public void setCurrentServer(ServerInfo server) { currentServer = server; }

    /** A world was joined through the handler: world, player and interaction manager are set, client commands become active. */
    void join(class_634 handler, class_638 world, class_746 player) {
        networkHandler = handler;
        field_1687 = world;
        field_1724 = player;
        field_1761 = new ClientInteractionManager();
        ClientCommandManager.activate();
    }

    /** Leaves the world (and the server) and opens the given screen. */
    public void method_18096(class_437 screen, boolean transferring, boolean stopSound) {
        if (networkHandler != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(networkHandler, this);
        if (integratedServer != null) integratedServer.stop();
        integratedServer = null;
        field_1687 = null;
        field_1724 = null;
        field_1761 = null;
        networkHandler = null;
        currentServer = null;
        cameraEntity = null;
        method_1507(screen);
    }

    /** Leaves the world with a reason and opens the title screen. */
    public void method_73360(class_5250 reason) { method_18096(new class_442(), false, true); }
}
