// Stand-in for Minecraft 1.8.9's net.minecraft.client.Minecraft: the game client object, plain, no game behind it.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import org.apache.logging.log4j.LogManager;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiGameOver;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.particle.EffectRenderer;
import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.DefaultResourcePack;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.ResourcePackRepository;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.EnumPacketDirection;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.IThreadListener;
import net.minecraft.util.MouseHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Session;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.Timer;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.client.GuiIngameForge;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

public class Minecraft implements IThreadListener {
    private static Minecraft theMinecraft;
    private static int debugFPS;

    private final Thread mcThread = Thread.currentThread();
    private final Queue<FutureTask<?>> field_152351_aB = new ArrayDeque<>();
    private final List<IResourcePack> field_110449_ao = new ArrayList<>();
    private Timer field_71428_T = new Timer(20.0F);
    private Entity field_175622_Z;
    private boolean field_71431_Q;
    private int field_71436_X = 854, field_71435_Y = 480;
    private final Session session;
    private ServerData field_71422_O;
    private IntegratedServer field_71437_Z;
    private boolean field_71455_al;
    private final DefaultResourcePack field_110450_ap = new DefaultResourcePack();
    private final SimpleReloadableResourceManager resourceManager = new SimpleReloadableResourceManager();
    private final ResourcePackRepository resourcePackRepository;
    private final TextureManager renderEngine = new TextureManager(resourceManager);
    private final net.minecraft.client.resources.SkinManager skinManager = new net.minecraft.client.resources.SkinManager();
    private final SoundHandler soundHandler = new SoundHandler();
    private final TextureMap textureMapBlocks = new TextureMap();
    private final RenderItem renderItem = new RenderItem();
    private final RenderManager renderManager = new RenderManager(renderEngine, renderItem);
    private final BlockRendererDispatcher blockRenderDispatcher = new BlockRendererDispatcher();
    private Framebuffer field_147124_at;
    private ItemRenderer field_175620_Y;
    private final MinecraftSessionService sessionService = new MinecraftSessionService();
    private int fpsCounter;
    private int framesToRun;
    private long debugUpdateTime = System.currentTimeMillis();

    public final File field_71412_D;
    public GameSettings field_71474_y;
    public FontRenderer field_71466_p;
    public GuiIngame field_71456_v;
    public GuiScreen field_71462_r;
    public EntityPlayerSP field_71439_g;
    public WorldClient field_71441_e;
    public PlayerControllerMP field_71442_b;
    public EntityRenderer field_71460_t;
    public RenderGlobal field_71438_f = new RenderGlobal();
    public EffectRenderer field_71452_i = new EffectRenderer();
    public MovingObjectPosition field_71476_x;
    public MouseHelper field_71417_B = new MouseHelper();
    public boolean field_71415_G;
    public volatile boolean field_71425_J = true;
    public int field_71443_c = 854;
    public int field_71440_d = 480;

    /** Sets up the one game object for the game folder; the start calls this once. */
    public Minecraft(File gameDir, Session session) {
        theMinecraft = this;
        this.field_71412_D = gameDir;
        this.session = session;
        this.field_71474_y = new GameSettings(this, gameDir);
        field_110449_ao.add(field_110450_ap);
        resourcePackRepository = new ResourcePackRepository(new File(gameDir, "resourcepacks"), field_110450_ap);
        resourceManager.func_110542_a(renderEngine);
        resourceManager.func_110542_a(soundHandler);
        renderEngine.func_110579_a(TextureMap.field_110575_b, textureMapBlocks);
        // The game does this loading in its start method after opening the display; here the
        // constructor does it all and opens no display.
        func_110436_a();
        this.field_71466_p = new FontRenderer(field_71474_y, new ResourceLocation("textures/font/ascii.png"), renderEngine, false);
        field_147124_at = new Framebuffer(field_71443_c, field_71440_d, true);
        field_175620_Y = new ItemRenderer(this);
        field_71460_t = new EntityRenderer(this, field_175620_Y);
        this.field_71456_v = new GuiIngameForge(this);
    }

    public static Minecraft func_71410_x() { return theMinecraft; }

    public static int func_175610_ah() { return debugFPS; }

    /**
     * The game's loop: frame after frame while the game runs. The stand-in start asks for its frames by console lines
     * ({@link #runFrames}), so the loop ends when the frames asked for are drawn.
     */
    public void run() {
        try {
            // The game's run first starts the game and reports crashes; this loop does neither.
            while (field_71425_J && framesToRun > 0) {
                framesToRun--;
                func_71411_J();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stand-in plumbing for the start: draws this many frames through the game's loop; the ticks until now were the console's own. */
    public void runFrames(int frames) {
        field_71428_T.func_74275_a();
        framesToRun = frames;
        run();
    }

    /**
     * One frame: the tasks handed to the game thread, the ticks that are due, the world and HUD through the entity renderer between the
     * render tick events, the frame counter (frames of the last full second), the frame rate limit. A frame draws the state of the last
     * tick (partial tick 1).
     */
    public void func_71411_J() throws IOException {
        runScheduledTasks();
        field_71428_T.func_74275_a();
        for (int i = 0; i < field_71428_T.field_74280_b; i++) func_71407_l();
        // Fixed at 1 here, while the game takes it from its timer, so entities between ticks are
        // never interpolated.
        float partialTicks = 1.0F;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTicks));
        // The game also binds and shows its framebuffer, updates the display and stops on a close
        // request around this call; none of that happens here.
        field_71460_t.func_181560_a(partialTicks, System.nanoTime());
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTicks));
        fpsCounter++;
        while (System.currentTimeMillis() >= debugUpdateTime + 1000L) {
            debugFPS = fpsCounter;
            fpsCounter = 0;
            debugUpdateTime += 1000L;
        }
        int limit = field_71441_e == null && field_71462_r != null ? 30 : field_71474_y.field_74350_i;
        if (limit < GameSettings.Options.FRAMERATE_LIMIT.func_148267_f()) Display.sync(limit);
    }

    /** Switches between the window and full screen, keeping the window's size for the way back. */
    public void func_71352_k() {
        try {
            field_71431_Q = !field_71431_Q;
            field_71474_y.field_74353_u = field_71431_Q;
            if (field_71431_Q) {
                field_71436_X = field_71443_c;
                field_71435_Y = field_71440_d;
                Display.setDisplayMode(Display.getDesktopDisplayMode());
            } else {
                Display.setDisplayMode(new DisplayMode(field_71436_X, field_71435_Y));
            }
            Display.setFullscreen(field_71431_Q);
            func_71370_a(Display.getWidth(), Display.getHeight());
        } catch (Exception e) {
            LogManager.getLogger().error("Couldn't toggle fullscreen", e);
        }
    }

    /** The window's keys: full screen (F11) and the screenshot key, whose message goes to the chat. */
    public void func_152348_aa() {
        if (!Keyboard.getEventKeyState()) return;
        if (Keyboard.getEventKey() == Keyboard.KEY_F11) func_71352_k();
        else if (Keyboard.getEventKey() == field_71474_y.field_151447_Z.func_151463_i())
            field_71456_v.func_146158_b().func_146227_a(ScreenShotHelper.func_148260_a(field_71412_D, field_71443_c, field_71440_d, field_147124_at));
    }

    /** Whether the HUD shows (not hidden with F1). */
    public static boolean func_71382_s() { return theMinecraft == null || !theMinecraft.field_71474_y.field_74319_N; }

    /** One game tick between the client tick events: the overlay's clock, then input and update for the open screen, or key bindings without one. */
    public void func_71407_l() throws IOException {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        field_71456_v.func_73831_a();
        if (field_71462_r != null) {
            field_71462_r.func_146269_k();
            if (field_71462_r != null) field_71462_r.func_73876_c();
        } else {
            while (Keyboard.next()) {
                KeyBinding.func_74510_a(Keyboard.getEventKey(), Keyboard.getEventKeyState());
                if (Keyboard.getEventKeyState()) KeyBinding.func_74507_a(Keyboard.getEventKey());
                func_152348_aa();
                // Escape in a world opens the pause menu.
                if (Keyboard.getEventKeyState() && Keyboard.getEventKey() == Keyboard.KEY_ESCAPE && field_71441_e != null) func_147108_a(new GuiIngameMenu());
                // F5 turns the view: first person, from behind, from the front.
                if (field_71474_y.field_151457_aa.func_151468_f()) field_71474_y.field_74320_O = (field_71474_y.field_74320_O + 1) % 3;
                MinecraftForge.EVENT_BUS.post(new InputEvent.KeyInputEvent());
            }
            while (Mouse.next()) {
                // Forge's mouse event comes first; cancelled, the game ignores the input.
                if (MinecraftForge.EVENT_BUS.post(new MouseEvent(Mouse.getEventButton(), Mouse.getEventButtonState(), Mouse.getEventDWheel()))) continue;
                int button = Mouse.getEventButton();
                if (button >= 0) {
                    KeyBinding.func_74510_a(button - 100, Mouse.getEventButtonState());
                    if (Mouse.getEventButtonState()) KeyBinding.func_74507_a(button - 100);
                }
                MinecraftForge.EVENT_BUS.post(new InputEvent.MouseInputEvent());
            }
            // The chat and command keys open the chat.
            if (field_71462_r == null && field_71474_y.field_74310_D.func_151468_f()) func_147108_a(new GuiChat());
            if (field_71462_r == null && field_71474_y.field_74323_J.func_151468_f()) func_147108_a(new GuiChat("/"));
        }
        // The renderers' tick: the textures' animations, the camera and field of view, the held item, the particles.
        renderEngine.func_110550_d();
        if (field_71441_e != null) {
            field_71460_t.func_78464_a();
            field_175620_Y.func_78441_a();
            field_71452_i.func_78868_a();
        }
        // The hotbar keys select a slot, then clicks in the world: attack, then use; held attack goes on breaking the block.
        if (field_71462_r == null && field_71439_g != null) {
            for (int i = 0; i < 9; i++) if (field_71474_y.field_151456_ac[i].func_151468_f()) field_71439_g.field_71071_by.field_70461_c = i;
            // The drop key drops the held item (the whole stack with Ctrl).
            while (field_71474_y.field_74316_C.func_151468_f()) if (!field_71442_b.func_78747_a()) field_71439_g.func_71040_bB(GuiScreen.func_146271_m());
            field_71442_b.func_78750_j();
            // While the player uses an item, the clicks do nothing.
            boolean using = field_71439_g.func_71039_bw();
            while (field_71474_y.field_74312_F.func_151468_f()) if (!using) func_147116_af();
            while (field_71474_y.field_74313_G.func_151468_f()) if (!using) func_147121_ag();
            MovingObjectPosition hit = field_71476_x;
            if (field_71474_y.field_74312_F.func_151470_d() && hit != null && hit.field_72313_a == MovingObjectPosition.MovingObjectType.BLOCK)
                field_71442_b.func_180512_c(hit.func_178782_a(), hit.field_178784_b);
            else field_71442_b.func_78767_c();
        }
        // The world's entities update (the player tells the server where it is).
        if (field_71441_e != null) field_71441_e.func_72939_s();
        // The integrated server, which has no thread of its own here, ticks once with each game tick.
        if (field_71437_Z != null) field_71437_Z.func_71217_p();
        // The game also ticks the world itself, its sounds and its music, and it skips world
        // updates while paused; here nothing checks for a pause.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** A left click in the world: the player swings at what it looks at, attacking an entity or starting to break a block. */
    private void func_147116_af() {
        field_71439_g.func_71038_i();
        MovingObjectPosition hit = field_71476_x;
        if (hit == null) return;
        if (hit.field_72313_a == MovingObjectPosition.MovingObjectType.ENTITY) field_71442_b.func_78764_a(field_71439_g, hit.field_72308_g);
        else if (hit.field_72313_a == MovingObjectPosition.MovingObjectType.BLOCK && !field_71441_e.func_175623_d(hit.func_178782_a()))
            field_71442_b.func_180511_b(hit.func_178782_a(), hit.field_178784_b);
    }

    /**
     * A right click in the world: on an entity the player interacts with it; on a block Forge's interact event, then the held
     * item's use on it (an empty hand ends there); otherwise, or when that did nothing, Forge's interact event into the air, then the held item's use.
     */
    private void func_147121_ag() {
        MovingObjectPosition hit = field_71476_x;
        ItemStack held = field_71439_g.field_71071_by.func_70448_g();
        if (hit != null && hit.field_72313_a == MovingObjectPosition.MovingObjectType.ENTITY && field_71442_b.func_78768_b(field_71439_g, hit.field_72308_g)) return;
        if (hit != null && hit.field_72313_a == MovingObjectPosition.MovingObjectType.BLOCK && !field_71441_e.func_175623_d(hit.func_178782_a())) {
            BlockPos pos = hit.func_178782_a();
            if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(field_71439_g, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK, pos, hit.field_178784_b, field_71441_e))
                    && field_71442_b.func_178890_a(field_71439_g, field_71441_e, held, pos, hit.field_178784_b, hit.field_72307_f)) {
                field_71439_g.func_71038_i();
                if (held != null && held.field_77994_a == 0) field_71439_g.field_71071_by.func_70299_a(field_71439_g.field_71071_by.field_70461_c, null);
                return;
            }
            if (held == null) return;
        }
        if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(field_71439_g, PlayerInteractEvent.Action.RIGHT_CLICK_AIR, null, null, field_71441_e)) && held != null)
            field_71442_b.func_78769_a(field_71439_g, field_71441_e, held);
    }

    /** Opens the screen; null closes it, which shows the title screen without a world and the death screen for a dead player. GuiOpenEvent may replace the screen or keep the current one. */
    public void func_147108_a(GuiScreen screen) {
        if (screen == null && field_71441_e == null) screen = new GuiMainMenu();
        else if (screen == null && field_71439_g != null && field_71439_g.func_110143_aJ() <= 0.0F) screen = new GuiGameOver();
        GuiOpenEvent event = new GuiOpenEvent(screen);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        screen = event.gui;
        if (field_71462_r != null && screen != field_71462_r) field_71462_r.func_146281_b();
        field_71462_r = screen;
        if (screen != null) {
            ScaledResolution res = new ScaledResolution(this);
            screen.func_146280_a(this, res.func_78326_a(), res.func_78328_b());
            if (field_71415_G) KeyBinding.func_74506_a();
            field_71415_G = false;
        } else {
            // Taking the focus grabs the mouse: moves made while the screen was open turn nothing.
            if (!field_71415_G && field_71441_e != null) field_71417_B.func_74372_a();
            field_71415_G = field_71441_e != null;
        }
    }

    /** Stand-in plumbing for the start, which runs frames and ticks itself: the tasks handed to the game thread so far, as a frame begins with. */
    public void runScheduledTasks() {
        while (true) {
            FutureTask<?> task;
            synchronized (field_152351_aB) { task = field_152351_aB.poll(); }
            if (task == null) break;
            task.run();
        }
    }

    public <V> ListenableFuture<V> func_152343_a(Callable<V> task) {
        ListenableFutureTask<V> future = ListenableFutureTask.create(task);
        if (func_152345_ab()) future.run();
        else synchronized (field_152351_aB) { field_152351_aB.add(future); }
        return future;
    }

    public ListenableFuture<Object> func_152344_a(Runnable task) {
        return func_152343_a(() -> { task.run(); return null; });
    }

    public boolean func_152345_ab() { return Thread.currentThread() == mcThread; }

    /** Loads the client world, the one before unloading (Forge's world unload event); null leaves the world, which stops the integrated server. */
    public void func_71403_a(WorldClient world) {
        if (field_71441_e != null && field_71441_e != world) MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(field_71441_e));
        field_71441_e = world;
        field_71438_f.func_72732_a(world);
        if (world == null && field_71437_Z != null) {
            IntegratedServer server = field_71437_Z;
            field_71437_Z = null;
            field_71455_al = false;
            server.func_71263_m();
        }
        if (world == null) {
            if (func_147114_u() != null) func_147114_u().func_147296_c();
            field_71439_g = null;
            field_175622_Z = null;
        }
    }

    /** Gives the game the input focus again, closing any screen. */
    public void func_71381_h() {
        if (field_71462_r != null) func_147108_a(null);
        if (!field_71415_G) field_71417_B.func_74372_a();
        field_71415_G = true;
    }

    public Session func_110432_I() { return session; }
    public NetHandlerPlayClient func_147114_u() { return field_71439_g != null ? field_71439_g.field_71174_a : null; }
    /** The server joined last. */
    public ServerData func_147104_D() { return field_71422_O; }
    public void func_71351_a(ServerData data) { field_71422_O = data; }
    public IntegratedServer func_71401_C() { return field_71437_Z; }
    public boolean func_71356_B() { return field_71455_al && field_71437_Z != null; }
    public boolean func_71387_A() { return field_71455_al; }
    public boolean func_147113_T() { return func_71356_B() && field_71462_r != null && field_71462_r.func_73868_f(); }
    public boolean func_71372_G() { return field_71431_Q; }
    /** Whether the language needs the unicode font: no languages here, so never. */
    public boolean func_152349_b() { return false; }
    public Entity func_175606_aa() { return field_175622_Z; }
    public void func_175607_a(Entity entity) { field_175622_Z = entity; }
    public Framebuffer func_147110_a() { return field_147124_at; }
    public ItemRenderer func_175597_ag() { return field_175620_Y; }
    public RenderManager func_175598_ae() { return renderManager; }
    public RenderItem func_175599_af() { return renderItem; }
    public BlockRendererDispatcher func_175602_ab() { return blockRenderDispatcher; }
    public TextureManager func_110434_K() { return renderEngine; }
    public net.minecraft.client.resources.SkinManager func_152342_ad() { return skinManager; }
    public TextureMap func_147117_R() { return textureMapBlocks; }
    public IResourceManager func_110442_L() { return resourceManager; }
    public ResourcePackRepository func_110438_M() { return resourcePackRepository; }
    public SoundHandler func_147118_V() { return soundHandler; }
    public MinecraftSessionService func_152347_ac() { return sessionService; }

    /** Installs the built-in packs and then the selected resource packs, and reloads every listener. */
    public void func_110436_a() {
        List<IResourcePack> packs = new ArrayList<>(field_110449_ao);
        for (ResourcePackRepository.Entry entry : resourcePackRepository.func_110613_c()) packs.add(entry.getResourcePack());
        // The game also adds the server's resource pack when one is set, falls back to the default
        // packs if the reload fails, and reloads the world's renderers.
        resourceManager.reloadResources(packs);
    }

    public void func_175601_h() { }

    /**
     * Only clears the flag; the game's version also releases every pressed key binding and ungrabs
     * the mouse cursor.
     */
    public void func_71364_i() { field_71415_G = false; }

    /** Asks the game to stop: the start's loop ends when field_71425_J turns false. */
    public void func_71400_g() { field_71425_J = false; }

    public void func_71370_a(int width, int height) {
        field_71443_c = Math.max(1, width);
        field_71440_d = Math.max(1, height);
        // The framebuffer keeps its old size here; the game also resizes it to the new window.
        if (field_71462_r != null) {
            ScaledResolution res = new ScaledResolution(this);
            field_71462_r.func_175273_b(this, res.func_78326_a(), res.func_78328_b());
        }
    }

    /**
     * Launches a single-player world: leaves the current one, starts the integrated server on a new flat empty world, and joins
     * it over a local connection as the session's player, whom the server logs in and sends the join.
     */
    public void func_71371_a(String folder, String name, WorldSettings settings) {
        func_71403_a(null);
        field_71422_O = null;
        // The game loads this world from its saves folder and runs the server on a thread of its
        // own; here the server is built and started on the calling thread.
        field_71437_Z = new IntegratedServer(this, folder, name, settings);
        field_71437_Z.func_71197_b();
        field_71455_al = true;
        WorldServer world = field_71437_Z.func_71218_a(0);
        EntityPlayerMP player = new EntityPlayerMP(field_71437_Z, world, session.func_148256_e(), new ItemInWorldManager(world));
        player.func_71033_a(settings.func_77162_e());
        // The game connects through the handshake and login packets over a local channel; here the
        // server logs the player in directly on the joined ends.
        field_71437_Z.func_71203_ab().func_72355_a(connectLocal(true), player);
    }

    /**
     * Stand-in plumbing for whoever opens a game: the client's end of a connection with its play handler, joined to a new
     * server end, which it returns (see NetworkManager.connectLocal).
     */
    public NetworkManager connectLocal(boolean local) {
        NetworkManager client = new NetworkManager(EnumPacketDirection.CLIENTBOUND);
        client.func_150719_a(new NetHandlerPlayClient(this, null, client, session.func_148256_e()));
        NetworkManager server = new NetworkManager(EnumPacketDirection.SERVERBOUND);
        client.connectLocal(server, local);
        return server;
    }
}
