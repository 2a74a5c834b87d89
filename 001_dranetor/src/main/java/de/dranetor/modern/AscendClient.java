/*
 * Acts as the Fabric client entry point. It builds every client module from one config directory,
 * registers most of them in a shared ModuleRegistry, and wires them to Fabric events for
 * lifecycle, screens, key bindings, HUD, chat, disconnect and shutdown. Bedwars round starts and
 * ends flow from BedwarsSession through RoundProgress into Ascy, the reward store and progression
 * evidence. Code anywhere can call the request* methods, which only set a flag or store a text.
 * The per-tick handler later turns each pending request into a screen, once field_1755 is null.
 * All module fields and the static instance stay null until onInitializeClient has run.
 */
package de.dranetor.modern;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.modern.ascy.AscyModule;
import de.dranetor.modern.ascy.AscyRenderer;
import de.dranetor.modern.ascy.AscyState;
import de.dranetor.modern.ascy.RoundProgress;
import de.dranetor.modern.coach.CoachModule;
import de.dranetor.modern.core.ClickCounter;
import de.dranetor.modern.core.HudModule;
import de.dranetor.modern.core.HudTextValues;
import de.dranetor.modern.core.ModernConfig;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ModuleRegistry;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.core.UiPreferences;
import de.dranetor.modern.cosmetic.CosmeticLayer;
import de.dranetor.modern.cosmetic.Emotes;
import de.dranetor.modern.cosmetic.RewardStore;
import de.dranetor.modern.cosmetic.Wardrobe;
import de.dranetor.modern.cosmetic.WorldCosmetics;
import de.dranetor.modern.events.EventModule;
import de.dranetor.modern.game.AnalyticsModule;
import de.dranetor.modern.game.BedwarsSession;
import de.dranetor.modern.game.ClientCommands;
import de.dranetor.modern.game.CompassModule;
import de.dranetor.modern.game.MatchModule;
import de.dranetor.modern.game.RivalModule;
import de.dranetor.modern.gui.AscendButton;
import de.dranetor.modern.gui.AscendScreen;
import de.dranetor.modern.gui.AscyScreen;
import de.dranetor.modern.gui.CoachScreen;
import de.dranetor.modern.gui.EmoteWheelScreen;
import de.dranetor.modern.gui.FriendsScreen;
import de.dranetor.modern.gui.HudEditorScreen;
import de.dranetor.modern.gui.MatchStatsScreen;
import de.dranetor.modern.gui.ModernHud;
import de.dranetor.modern.gui.PrivateSyncScreen;
import de.dranetor.modern.gui.ReplayBrowserScreen;
import de.dranetor.modern.gui.ShopScreen;
import de.dranetor.modern.gui.WardrobeScreen;
import de.dranetor.modern.replay.LegacyImporter;
import de.dranetor.modern.replay.ReplayModule;
import de.dranetor.modern.replay.ReplaySession;
import de.dranetor.modern.replay.ReplaySharing;
import de.dranetor.modern.shop.ShopCollection;
import de.dranetor.modern.social.FriendsConnection;
import de.dranetor.modern.social.StaffConnection;
import de.dranetor.modern.strategy.StrategyModule;
import de.dranetor.modern.sync.CosmeticSync;
import de.dranetor.modern.training.TrainingModule;
import de.dranetor.modern.utility.UtilityModule;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1269;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_442;
import net.minecraft.class_640;
import net.minecraft.class_8032;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric creates this class as a ClientModInitializer; until onInitializeClient runs, the getters
 * below return null for every module that is not built in a field initializer.
 */
public final class AscendClient implements ClientModInitializer {
	public static final Logger LOG = LoggerFactory.getLogger("Ascend");
	/**
	 * Set early in onInitializeClient, so get() returns null before initialization and this object
	 * afterwards.
	 */
	private static AscendClient instance;

    /**
     * Feeds the cps HUD line and is cleared on every disconnect.
     */
    private final ClickCounter clicks = new ClickCounter();
    /**
     * Modules added here are registered with the config, started on CLIENT_STARTED and stopped on
     * CLIENT_STOPPING; staff and importer bypass it and are closed by name in the stopping
     * handler.
     */
    private final ModuleRegistry registry = new ModuleRegistry();
private TrainingModule training;
private StrategyModule strategy;
private de.dranetor.modern.game.RivalModule rivals;
private de.dranetor.modern.utility.UtilityModule utility;
    private de.dranetor.modern.social.ClanModule clans;
    private EventModule events;
    private AnalyticsModule analytics;
    private de.dranetor.modern.core.HudProfiles hudProfiles;
	private de.dranetor.modern.replay.VideoToolModule videoTool;
	private de.dranetor.modern.replay.ReplaySharing sharing;
	private de.dranetor.modern.replay.LegacyImporter importer;

    public de.dranetor.modern.social.ClanModule clans() { return clans; }

    public EventModule events() { return events; }

    public AnalyticsModule analytics() { return analytics; }

    public de.dranetor.modern.core.HudProfiles hudProfiles() { return hudProfiles; }

    /**
     * Hands the current field_1755 to the new screen, as the other open* methods do, and switches
     * at once rather than waiting for a tick.
     */
    public void openHudProfiles() {
        var mc = class_310.method_1551();
        mc.method_1507(new de.dranetor.modern.gui.HudProfilesScreen(this, mc.field_1755));
    }

	public de.dranetor.modern.replay.VideoToolModule videoTool() { return videoTool; }

	public UtilityModule utility() { return utility; }

public RivalModule rivals() { return rivals; }

	public StrategyModule strategy() { return strategy; }

public LegacyImporter importer() { return importer; }

public ReplaySharing sharing() { return sharing; }

	public TrainingModule training() { return training; }

	/**
	 * The chosen drill goes straight into the TrainingScreen constructor together with the current
	 * field_1755.
	 */
	public void openTraining(de.dranetor.modern.training.TrainingRules.Drill drill) {
        var mc = class_310.method_1551();
        mc.method_1507(new de.dranetor.modern.gui.TrainingScreen(this, mc.field_1755, drill));
    }
    private final UiPreferences preferences = new UiPreferences();
    private final BedwarsSession bedwars = new BedwarsSession();
    private ModernConfig config;
    private de.dranetor.modern.replay.ReplayModule replay;
    /**
     * Each *Requested flag below stays true until tick sees field_1755 as null, then is cleared
     * before the screen opens, so one request opens one screen.
     */
    private boolean replaysRequested;
    private CoachModule coach;
    private boolean coachRequested;
public ReplayModule replay() { return replay; }
/**
 * Use requestReplays from contexts where a screen is still open; openReplays switches immediately.
 */
public void requestReplays() { replaysRequested = true; }
public void openReplays() {
    var mc = class_310.method_1551();
    mc.method_1507(new ReplayBrowserScreen(this, mc.field_1755));
}
public CoachModule coach() { return coach; }
public void requestCoach() { coachRequested = true; }
public void openCoach() { class_310.method_1551().method_1507(new CoachScreen(this, class_310.method_1551().field_1755)); }
private boolean betaRequested;
/**
 * Null means no pending report; otherwise the text waits here until tick passes it to a
 * TesterScreen.
 */
private String reportRequested;
public void requestBeta() { betaRequested = true; }
/**
 * A second call before the next free tick overwrites the earlier text, and passing null withdraws
 * the request.
 */
public void requestReport(String text) { reportRequested = text; }
public de.dranetor.modern.social.StaffConnection staff() { return staff; }
private boolean staffRequested;
public void requestStaff() { staffRequested = true; }
public void openStaff() {
    var mc = class_310.method_1551();
    mc.method_1507(new de.dranetor.modern.gui.StaffScreen(this, mc.field_1755));
}
public de.dranetor.modern.social.RoleModule roles() { return roles; }
public de.dranetor.modern.lobby.LobbyModule lobby() { return lobby; }
public de.dranetor.modern.jarvis.JarvisModule jarvis() { return jarvis; }
private boolean jarvisRequested;
public void requestJarvis() { jarvisRequested = true; }
public void openJarvis() {
    var mc = class_310.method_1551();
    mc.method_1507(new de.dranetor.modern.gui.JarvisScreen(this, mc.field_1755));
}
public de.dranetor.modern.progression.ProgressionModule progression() { return progression; }
public void openProgression() {
    var mc = class_310.method_1551();
    mc.method_1507(new de.dranetor.modern.gui.ProgressionScreen(this, mc.field_1755));
}
/**
 * Returns 0 when the detector has no current round; otherwise the bed count of that round.
 */
public int roundBeds() { return bedwars.detector().current() == null ? 0 : bedwars.detector().current().beds; }
public FriendsConnection friends() { return friends; }
public void openFriends() {
    var mc = class_310.method_1551();
    mc.method_1507(new FriendsScreen(this, mc.field_1755, 0));
}
public void openPrivateSync() {
    var mc = class_310.method_1551();
    mc.method_1507(new PrivateSyncScreen(this, mc.field_1755));
}
public ShopCollection shop() { return shop; }
public void openShop() {
    var mc = class_310.method_1551();
    mc.method_1507(new ShopScreen(this, mc.field_1755));
}
public void roundTitle(String title) { bedwars.title(title); }
public boolean roundRunning() { return bedwars.playing(); }
private boolean statisticsRequested;
public void requestStatistics() { statisticsRequested = true; }
public void openStatistics() { class_310.method_1551().method_1507(new MatchStatsScreen(this, class_310.method_1551().field_1755)); }
public AscyModule ascy() { return ascy; }
public RewardStore rewards() { return rewards; }
public CosmeticSync sync() { return sync; }
public void requestAscy() { ascyRequested = true; }
/**
 * Unlike most open methods here, the screen change is wrapped in mc.execute instead of calling
 * method_1507 directly; openWardrobe does the same.
 */
public void openAscy() { var mc = class_310.method_1551(); mc.execute(() -> mc.method_1507(new AscyScreen(this, mc.field_1755))); }
public void requestWardrobe() { wardrobeRequested = true; }
    private final Emotes emotes = new Emotes();
    private class_304 menu;
    private class_304 wheel;
private class_304 jarvisKey;
private class_304 coachKey;
    /**
     * Incremented only at the end of a full tick, so ticks spent in training or replay do not
     * advance the periodic saves.
     */
    private int ticks;
private RewardStore rewards;
/**
 * Created in onInitializeClient; begun on each round start and completed or reset on each round
 * end.
 */
private RoundProgress roundProgress;
private CosmeticSync sync;
private ShopCollection shop;
private de.dranetor.modern.social.FriendsConnection friends;
private de.dranetor.modern.progression.ProgressionModule progression;
private de.dranetor.modern.social.RoleModule roles;
private de.dranetor.modern.lobby.LobbyModule lobby;
private de.dranetor.modern.jarvis.JarvisModule jarvis;
private StaffConnection staff;
private WorldCosmetics worldCosmetics;
    private AscyModule ascy;
    private Wardrobe wardrobe;
    private boolean wardrobeRequested;
    private boolean ascyRequested;
    private boolean menuRequested;
    private boolean hudRequested;
    /**
     * Flips to true once, on the first render of a class_442 or class_8032 screen, and is never
     * reset.
     */
    private boolean startScreenReady;

    public Emotes emotes() { return emotes; }

    public Wardrobe wardrobe() { return wardrobe; }

    public void openWardrobe() {
        var mc = class_310.method_1551();
        mc.execute(() -> mc.method_1507(new WardrobeScreen(this, mc.field_1755)));
    }

    /**
     * Package-private, so only code in this package can read the start-screen flag.
     */
    boolean startScreenReady() { return startScreenReady; }

    public static AscendClient get() { return instance; }

    public ClickCounter clicks() { return clicks; }

    public ModernConfig config() { return config; }

    /**
     * add() uses the size of this list as the index of the next HudModule, so call order fixes
     * those indices.
     */
    public List<HudModule> modules() { return registry.hud(); }

    public ModuleRegistry registry() { return registry; }

    public UiPreferences preferences() { return preferences; }

    public BedwarsSession bedwars() { return bedwars; }

    public void requestMenu() { menuRequested = true; }

    public void requestHudEditor() { hudRequested = true; }

    @Override
    public void onInitializeClient() {
        // Initialization refuses to run when ascend.smokeTest is set but ascend.quietTest is not.
        if (Boolean.getBoolean("ascend.smokeTest") && !Boolean.getBoolean("ascend.quietTest")) {
            throw new IllegalStateException("Automated tests require the quiet Java 21 test agent");
        }
        // Set before any module is built, so get() already returns this object while the modules
        // below are constructed.
        instance = this;
        MenuTheme.update("Ozean", false);
        // Every store below (config, profiles, wardrobe, rewards, Ascy state, friends,
        // progression, coach, replay and others) keeps its files under this one directory.
        Path directory = FabricLoader.getInstance().getConfigDir().resolve("ascend-1.21.11");
        config = new ModernConfig(directory);
		hudProfiles = new de.dranetor.modern.core.HudProfiles(directory);
		// Coach statistics load from coach-stats.json in the same directory, before any module
		// that might read them exists.
		de.dranetor.client.coach.stats.CoachStats.load(directory.resolve("coach-stats.json").toFile());
        // Runs before all other modules, so the basic HUD lines take the first indices.
        registerHud();
        // The reduced-motion and accent lambdas are evaluated on each call, so later preference or
        // theme changes reach the wardrobe without rebuilding it.
        wardrobe = new Wardrobe(registry, config, directory, this::openWardrobe,
            () -> preferences.reducedMotion.on(), () -> MenuTheme.acc);
        rewards = new RewardStore(directory);
        wardrobe.rewards(rewards);
        // An IOException from AscyState aborts initialization as an IllegalStateException; the
        // client does not continue without Ascy storage.
        try {
            ascy = registry.add(new AscyModule(new AscyState(directory), rewards, this::openAscy));
        } catch (java.io.IOException e) { throw new IllegalStateException("Ascy-Speicher nicht verfügbar", e); }
        // sync must exist before ascy.shared receives its method reference on the next line.
        sync = registry.add(new CosmeticSync(this));
        ascy.shared(sync::ascy);
        shop = registry.add(new ShopCollection(this));
        friends = registry.add(new de.dranetor.modern.social.FriendsConnection(this, directory));
		clans = registry.add(new de.dranetor.modern.social.ClanModule(this));
        progression = registry.add(new de.dranetor.modern.progression.ProgressionModule(this, directory));
        roles = registry.add(new de.dranetor.modern.social.RoleModule(this));
        lobby = registry.add(new de.dranetor.modern.lobby.LobbyModule(this));
        jarvis = registry.add(new de.dranetor.modern.jarvis.JarvisModule(this));
        // Placed after friends is built, because the method reference is bound to that instance.
        wardrobe.confirmedRole(friends::confirmedRole);
// Not added to the registry, so the config never registers it and registry start and stop skip it.
staff = new de.dranetor.modern.social.StaffConnection(this);
        // A second line appears only when the preview is non-empty, e.g. rank line "Gold" with
        // preview "+12" gives "Gold\n+12", and with an empty preview just "Gold".
        add("rankedhud", "Ranked-HUD", "Eigener Rang und aktuelle Elo-Vorschau", false,
            () -> progression.rankLine() + (progression.preview().isEmpty() ? "" : "\n" + progression.preview()));
add("lobbyhud", "Lobby-HUD", "Beobachtete Lobby-Stärke", false, () -> lobby.line());
add("jarvishud", "Jarvis-Ansage", "Letzte Jarvis-Antwort", false, () -> jarvis.hud());
        wardrobe.shop(shop);
        // On each completed round, Ascy state is updated first, then the completion and reward
        // records, then the report. The reaction key is "sieg" or "niederlage", and show(7, 5_000)
        // is called only on a win.
        roundProgress = new RoundProgress((receipt, won, beds, finals, streak) -> {
            ascy.state.afterRound(receipt, won, beds, finals, streak);
            ascy.completed(receipt, won, beds, finals);
            rewards.round(receipt, won, beds, finals);
            ascy.report();
            ascy.react(won ? "sieg" : "niederlage");
            if (won) ascy.show(7, 5_000);
        });
        // The first callback runs at round start and the second at round end.
        bedwars.initialize(directory,
            round -> {
                // Records the round id together with the finals count at the start of the round.
                roundProgress.begin(round.id, bedwars.finals());
                ascy.roundStarted(round.started, round.map);
            },
            round -> {
                // Coach and strategy are created further down this method, so the null checks
                // cover a round ending before they exist.
                if (coach != null) coach.roundFinished(round);
                if (strategy != null) strategy.roundFinished(round);
            try {
                // Only a decided, non-partial round whose outcome equals "WIN" counts as won.
                // Undecided or partial rounds discard the pending progress and both evidence
                // trackers.
                if (round.decided() && !round.partial) roundProgress.complete(round.id, round.outcome.equals("WIN"),
                    round.beds, round.finals);
                else {
                    roundProgress.reset(); ascy.evidence.reset(); progression.evidence.reset();
                }
            } catch (java.io.IOException failure) {
                // A failed save clears the same state as an undecided round, so nothing
                // half-recorded carries into the next round; the failure is only logged.
                roundProgress.reset(); ascy.evidence.reset(); progression.evidence.reset();
                LOG.warn("Rundenfortschritt nicht gespeichert: {}", failure.getMessage());
            }
            });
        coach = registry.add(new CoachModule(this, directory));
        // BedwarsSession was initialized before the coach existed, so the coach is attached
        // afterwards.
        bedwars.coach(coach);
		strategy = registry.add(new de.dranetor.modern.strategy.StrategyModule(this, directory));
        events = registry.add(new EventModule(this, directory));
        analytics = registry.add(new AnalyticsModule(this));
        registry.add(new MatchModule(this));
        replay = registry.add(new de.dranetor.modern.replay.ReplayModule(this, directory));
		videoTool = registry.add(new de.dranetor.modern.replay.VideoToolModule(directory));
		training = registry.add(new TrainingModule(this, directory));
sharing = registry.add(new de.dranetor.modern.replay.ReplaySharing(this));
importer = new de.dranetor.modern.replay.LegacyImporter(this);
        // Only attacks where method_8608 is true and the attacker is field_1724 are forwarded to
        // bedwars. The callback always returns the same class_1269 constant, whatever the target.
        AttackEntityCallback.EVENT.register((player, level, hand, target, hit) -> {
            if (level.method_8608() && player == class_310.method_1551().field_1724) bedwars.attack(class_310.method_1551(), target);
            return class_1269.field_5811;
        });
        CosmeticLayer.register();
        worldCosmetics = new WorldCosmetics(this);
        rivals = registry.add(new RivalModule(this, directory));
        utility = registry.add(new UtilityModule(this));
        registry.add(emotes);
        registry.add(preferences);
        // Runs after the last registry.add in this method, so each module added above is
        // registered with the config.
        for (ModernModule module : registry.all()) config.register(module);

        // Modules start only after the client has started. The daily progression binding is
        // skipped in smoke tests, and its save failures and those of the start reward are logged
        // without stopping startup.
        ClientLifecycleEvents.CLIENT_STARTED.register(mc -> {
            registry.all().forEach(ModernModule::start);
            ascy.startSession();
            if (!Boolean.getBoolean("ascend.smokeTest")) try {
                progression.bindDaily();
            } catch (java.io.IOException e) { LOG.warn("Karriere-XP nicht gespeichert"); }
            try { rewards.report("client_start", 1); ascy.report(); } catch (java.io.IOException e) {
                LOG.warn("Fortschritt nicht gespeichert: {}", e.getMessage());
            }
        });
        ClientCommands.register(this);

        // Runs on every screen initialization. A new render listener is attached each time, but
        // the startScreenReady flag lets only the first render log the ready marker.
        ScreenEvents.AFTER_INIT.register((mc, screen, width, height) -> {
            if (screen instanceof class_442
                || screen instanceof class_8032) {
                ScreenEvents.afterRender(screen).register((current, g, x, y, delta) -> {
                    if (!startScreenReady) {
                        startScreenReady = true;
                        // The marker names "main-menu" for class_442 and "onboarding" for
                        // class_8032.
                        LOG.info("ASCEND_START_SCREEN_READY {}", screen instanceof class_442 ? "main-menu" : "onboarding");
                    }
                });
            }
            if (screen instanceof class_442) {
                // Both 90-pixel buttons sit at y 6 from the right edge, e.g. at width 854 the
                // Ascend button starts at x 756 and the Ascy button at 658, leaving an 8-pixel
                // gap.
                Screens.getButtons(screen).add(new AscendButton(width - 98, 6, 90, 20,
                    class_2561.method_43470("Ascend"), b -> mc.method_1507(new AscendScreen(this, screen))));
                Screens.getButtons(screen).add(new AscendButton(width - 196, 6, 90, 20,
                    class_2561.method_43470("Ascy"), b -> openAscy()));
                ScreenEvents.afterRender(screen).register((current, g, x, y, delta) -> {
                    if (ascy.isEnabled() && ascy.menu.on()) {
                        // Re-evaluated every frame, e.g. a size value of 150 gives (int)(96 * 150
                        // / 100) = 144. The preview box then ends 12 pixels from the right edge
                        // and 24 from the bottom.
                        int size = (int) (96 * ascy.size.value() / 100);
                        AscyScreen.preview(g, this, width - size - 12, height - size - 24,
                            width - 12, height - 24, 155);
                    }
                });
            }
        });

        // All four key bindings share this category; the GLFW codes are only their defaults.
        class_304.class_11900 category = class_304.class_11900.method_74698(class_2960.method_60655("bwclient", "ascend"));
        menu = KeyBindingHelper.registerKeyBinding(new class_304("key.bwclient.menu", class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_RIGHT_SHIFT, category));
        coachKey = KeyBindingHelper.registerKeyBinding(new class_304("key.bwclient.coach", class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_K, category));
        jarvisKey = KeyBindingHelper.registerKeyBinding(new class_304("key.bwclient.jarvis", class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_GRAVE_ACCENT, category));
        wheel = KeyBindingHelper.registerKeyBinding(new class_304("key.bwclient.emotes", class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_B, category));
        // The HUD element is appended after the existing ones, so it draws on top of them.
        HudElementRegistry.addLast(class_2960.method_60655("bwclient", "hud"), ModernHud::render);
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);

        // Returning false hides the message. During a replay every game message is hidden; during
        // training all are shown, but none reach bedwars or Ascy.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (ReplaySession.active()) return false;
            if (training.active()) return true;
            // Overlay messages skip bedwars parsing; the rivalen flag is read fresh for each
            // message.
            if (!overlay) bedwars.message(class_310.method_1551(), message.getString(), config.enabled("rivalen"));
            // Chatzeilen, die Ascy als Ortsangabe erkennt, werden ausgeblendet
            return overlay || !ascy.location(message.getString());
        });
        // Uses the same replay and training conditions as above, so neither mode feeds Ascy,
        // progression, lobby or Jarvis.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay && !ReplaySession.active() && !training.active()) {
                ascy.message(message.getString());
                progression.message(message.getString());
                lobby.message(message.getString());
                jarvis.message(message.getString());
            }
        });
        // Clears per-connection state on disconnect, so clicks and round state do not carry over
        // to the next server; pending rival changes are saved here too.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> {
            if (replay != null) replay.disconnect();
            clicks.clear();
            bedwars.reset();
            de.dranetor.client.rivalen.data.RivalStore.get().saveIfDirty();
        });
        // Named modules close first, then the registry stops all modules, then the remaining
        // connections close. The config is saved after every module has stopped, and the rival
        // store is saved last.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            videoTool.close();
clans.close();
utility.close();
rivals.close();
strategy.close();
			importer.close();
sharing.close();
			training.close(); replay.close(); bedwars.close(); coach.close();
            registry.all().forEach(ModernModule::stop);
            sync.close(); shop.close(); ascy.close(); friends.close(); lobby.close(); jarvis.close(); staff.close();
AscyRenderer.clear();
            de.dranetor.modern.cosmetic.CosmeticLayer.clear();
            config.save();
            de.dranetor.client.rivalen.data.RivalStore.get().saveIfDirty();
        });
        // The count is the size of registry.hud() at the end of initialization.
        LOG.info("Ascend 1.21.11: Plattform geladen, {} HUD-Module. Vollportierung noch in Arbeit.", modules().size());
    }

    /**
     * Each client tick runs the always-on modules first, then returns early in training or replay.
     * Otherwise it serves pending requests and keys, ticks the game modules, rechecks replay,
     * ticks the world and social modules, then Ascy, the HUD and the periodic saves.
     */
    private void tick(class_310 mc) {
        // These five calls run on every tick, even in training or replay.
        training.clientTick(); sharing.tick(); importer.tick();
utility.tick(mc);
        clans.tick();
        // While training, the request flags are left untouched, so requests made during a drill
        // open their screens only after it ends.
        if (training.active()) {
            strategy.suspend();
            replay.tick(mc); registry.refreshHud(); SmokeTest.tick(mc, this); return;
        }
        // The replay branch matches the training branch but skips registry.refreshHud.
        if (ReplaySession.active()) {
            strategy.suspend();
            replay.tick(mc); SmokeTest.tick(mc, this); return;
        }
        // Each pending request waits while field_1755 is non-null and opens on the first tick
        // where it is null.
        if (replaysRequested && mc.field_1755 == null) { replaysRequested = false; openReplays(); }
        if (coachRequested && mc.field_1755 == null) { coachRequested = false; openCoach(); }
        while (coachKey.method_1436()) if (mc.field_1755 == null && mc.field_1724 != null) openCoach();

        if (statisticsRequested && mc.field_1755 == null) { statisticsRequested = false; openStatistics(); }

        if (reportRequested != null && mc.field_1755 == null) {
            // The text is copied and the field cleared before the screen is built, so a request
            // made afterwards is kept for a later tick.
            String description = reportRequested; reportRequested = null;
            mc.method_1507(new de.dranetor.modern.gui.TesterScreen(this, null, false, description));
        }
        if (betaRequested && mc.field_1755 == null) {
            betaRequested = false;
            mc.method_1507(new de.dranetor.modern.gui.TesterScreen(this, null, true, ""));
        }
        if (staffRequested && mc.field_1755 == null) { staffRequested = false; openStaff(); }
        if (jarvisRequested && mc.field_1755 == null) { jarvisRequested = false; openJarvis(); }
        if (ascyRequested && mc.field_1755 == null) { ascyRequested = false; openAscy(); }
        if (wardrobeRequested && mc.field_1755 == null) { wardrobeRequested = false; openWardrobe(); }
        // These screens get null instead of field_1755 because field_1755 has just been checked to
        // be null.
        if (hudRequested && mc.field_1755 == null) { hudRequested = false; mc.method_1507(new HudEditorScreen(this, null)); }
        if (menuRequested && mc.field_1755 == null) { menuRequested = false; mc.method_1507(new AscendScreen(this, null)); }
        while (jarvisKey.method_1436()) {
            if (mc.field_1755 == null) openJarvis();
        }
        while (wheel.method_1436()) {
            if (mc.field_1755 == null) mc.method_1507(new EmoteWheelScreen(this, null));
        }
        // The menu key toggles: with no screen it opens AscendScreen, on an AscendScreen it calls
        // method_25419, and on any other screen it does nothing.
        while (menu.method_1436()) {
            if (mc.field_1755 == null) mc.method_1507(new AscendScreen(this, null));
            else if (mc.field_1755 instanceof AscendScreen) mc.field_1755.method_25419();
        }
        rivals.tick(mc); bedwars.tick(mc); coach.tick(mc); strategy.tick(mc); analytics.tick(); replay.tick(mc);
        // Checked again because the replay.tick call above can make a replay session active in
        // this same tick; the cosmetic, social and Ascy ticks are then skipped.
        if (ReplaySession.active()) { SmokeTest.tick(mc, this); return; }
        worldCosmetics.tick(mc); emotes.tick(mc); sync.tick(mc); shop.tick(mc); lobby.tick(mc); progression.tick(mc); friends.tick(mc); jarvis.tick(mc); events.tick();
		
        // Ascy is told whether a round is currently being tracked by RoundProgress.
        ascy.tick(roundProgress.running());
        ascy.worldTick(mc);
        registry.refreshHud();
        // The rival store is saved every 100 counted ticks and Ascy state decays every 1200. Both
        // use the value incremented on this line, so every twelfth save tick is also a decay tick.
        if (++ticks % 100 == 0) de.dranetor.client.rivalen.data.RivalStore.get().saveIfDirty();
        // A failed decay save is only logged, and the next attempt comes 1200 ticks later.
        if (ticks % 1200 == 0) try { ascy.state.decay(); } catch (java.io.IOException e) {
            LOG.warn("Ascy nicht gespeichert: {}", e.getMessage());
        }
        SmokeTest.tick(mc, this);
    }

    /**
     * The index is the current HUD count, e.g. fps gets 0 and cps gets 1, so reordering these
     * calls changes the indices.
     */
    private HudModule add(String id, String name, String description, boolean enabled,
                          java.util.function.Supplier<String> text) {
        return registry.add(new HudModule(id, name, description, enabled, modules().size(), text));
    }

    private void registerHud() {
        var mc = class_310.method_1551();
        add("fps", "FPS-Anzeige", "Bilder pro Sekunde", true, () -> "FPS  " + mc.method_47599());
        ToggleSetting right = new ToggleSetting("right", "Rechtsklick zeigen", true);
        add("cps", "CPS-Anzeige", "Klicks pro Sekunde (links | rechts)", true,
            () -> "CPS  " + clicks.left() + (right.on() ? " | " + clicks.right() : "")).add(right);
        // Shows "—" when method_1562 or field_1724 is null, or when the lookup finds no entry.
        add("ping", "Ping", "Verbindung zum Server", true, () -> {
            class_640 info = mc.method_1562() == null || mc.field_1724 == null
                ? null : mc.method_1562().method_2871(mc.field_1724.method_5667());
            return "Ping  " + (info == null ? "—" : info.method_2959() + " ms");
        });
        ToggleSetting direction = new ToggleSetting("direction", "Himmelsrichtung", true);
        ToggleSetting oneLine = new ToggleSetting("oneLine", "Einzeilig", false);
        // Returns an empty line when field_1724 is null; both toggles are read on each render and
        // attached to this module below.
        HudModule coords = add("coords", "Koordinaten", "X/Y/Z und Blickrichtung", false,
            () -> mc.field_1724 == null ? ""
            : HudTextValues.coordinates(mc.field_1724.method_23317(), mc.field_1724.method_5829().field_1322,
            mc.field_1724.method_23321(), mc.field_1724.method_36454(), oneLine.on(), direction.on()));
        coords.add(direction);
        coords.add(oneLine);
        add("memory", "Arbeitsspeicher", "Belegter Java-Arbeitsspeicher", false, () -> {
            Runtime r = Runtime.getRuntime();
            // Integer division by 1048576 floors to whole MiB, e.g. total 2048 MiB, free 512 MiB
            // and max 4096 MiB give "RAM  1536 / 4096 MB".
            return "RAM  " + (r.totalMemory() - r.freeMemory()) / 1048576 + " / " + r.maxMemory() / 1048576 + " MB";
        });
        registry.add(new CompassModule());
        // The speed is the horizontal hypot between the current X/Z and field_6038/field_5989,
        // times 20. For example, differences of 0.2 and 0.15 give 0.25 × 20 = "Tempo  5.0 B/s".
        // Locale.ROOT keeps a decimal point in every locale.
        add("speed", "Geschwindigkeit", "Blöcke pro Sekunde", false,
            () -> mc.field_1724 == null ? ""
            : String.format(java.util.Locale.ROOT, "Tempo  %.1f B/s",
            Math.hypot(mc.field_1724.method_23317() - mc.field_1724.field_6038, mc.field_1724.method_23321() - mc.field_1724.field_5989) * 20));
        // Each of the four movement keys shows its letter or "·", and jump adds "SPRUNG" only
        // while held.
        add("keystrokes", "Keystrokes", "Gedrückte Bewegungstasten", true,
            () -> "Tasten  " + (mc.field_1690.field_1894.method_1434() ? "W " : "· ")
                + (mc.field_1690.field_1913.method_1434() ? "A " : "· ")
                + (mc.field_1690.field_1881.method_1434() ? "S " : "· ")
                + (mc.field_1690.field_1849.method_1434() ? "D " : "· ")
                + (mc.field_1690.field_1903.method_1434() ? "SPRUNG" : ""));
        // Empty while bedwars is not active, so the line disappears outside a match.
        add("session", "Sitzung", "Eigene Kills und Tode in Bedwars", true,
            () -> bedwars.active() ? "Sitzung  " + bedwars.kills() + " K / " + bedwars.deaths() + " T / "
            + bedwars.finals() + " FK" : "");
        // The sample labels only name the choices; the index of the selected one, 0 for the
        // default "14:05", is passed to HudTextValues.clock.
        ModeSetting timeFormat = new ModeSetting("format", "Format",
            new String[] { "14:05", "14:05:32", "2:05 PM" }, "14:05");
        ToggleSetting date = new ToggleSetting("date", "Datum zeigen", false);
        // Reads the current time in the system default zone on every render.
        HudModule clock = add("clock", "Uhrzeit", "Aktuelle Uhrzeit mit optionalem Datum", false,
            () -> HudTextValues.clock(java.time.ZonedDateTime.now(), timeFormat.index(), date.on()));
        clock.add(timeFormat);
        clock.add(date);
    }
}
