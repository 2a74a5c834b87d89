/*
 * Acts as the Forge entry point of a client-only mod and wires its parts together in the three
 * lifecycle phases Forge fires in order: construct, preInit and init. construct installs bundled
 * resource packs. preInit settles and reads the data folder, hands each feature object to
 * ModuleManager, runs ModuleManager.initAll once and then reads ClientConfig. init attaches
 * long-lived listeners to SafeEvents, starts background checks, optionally loads test tools,
 * registers key bindings, hands command objects to Forge's client command handler and adds a
 * shutdown save. State is shared through the static registries these calls feed (ModuleManager,
 * SafeEvents, ClientConfig), so later steps rely on earlier ones, such as the lookup by id in init
 * finding a module registered in preInit.
 */
package de.dranetor.client;

import de.dranetor.client.ascy.TourScreen;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientCommand;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.HypixelLocation;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.ModulesIndex;
import de.dranetor.client.core.V4Commands;
import de.dranetor.client.gui.WelcomeScreen;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.AnticheatModule;
import de.dranetor.client.module.BedGuardModule;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.ClutchModule;
import de.dranetor.client.module.CoachModule;
import de.dranetor.client.module.FlagsModule;
import de.dranetor.client.module.FocusModule;
import de.dranetor.client.module.LobbyModule;
import de.dranetor.client.module.RivalenModule;
import de.dranetor.client.module.TabStatsModule;
import de.dranetor.client.module.TeamOverviewModule;
import de.dranetor.client.module.Updates;
import de.dranetor.client.module.VoidModule;
import de.dranetor.client.module.general.AfkCamera;
import de.dranetor.client.module.general.AtmosphereSky;
import de.dranetor.client.module.general.AutoGG;
import de.dranetor.client.module.general.AutoGL;
import de.dranetor.client.module.general.AutoGif;
import de.dranetor.client.module.general.BlockOverlay;
import de.dranetor.client.module.general.BowCharge;
import de.dranetor.client.module.general.Callouts;
import de.dranetor.client.module.general.ChatPeek;
import de.dranetor.client.module.general.ChatTimestamps;
import de.dranetor.client.module.general.CleanLook;
import de.dranetor.client.module.general.Compass;
import de.dranetor.client.module.general.Coords;
import de.dranetor.client.module.general.Cps;
import de.dranetor.client.module.general.Crosshair;
import de.dranetor.client.module.general.CustomCosmetics;
import de.dranetor.client.module.general.Emotes;
import de.dranetor.client.module.general.ErfolgeModule;
import de.dranetor.client.module.general.FlexItems;
import de.dranetor.client.module.general.Fps;
import de.dranetor.client.module.general.Freelook;
import de.dranetor.client.module.general.Fullbright;
import de.dranetor.client.module.general.GameSense;
import de.dranetor.client.module.general.Gamma;
import de.dranetor.client.module.general.Hitboxes;
import de.dranetor.client.module.general.ItemPhysics;
import de.dranetor.client.module.general.Jarvis;
import de.dranetor.client.module.general.KbTrainer;
import de.dranetor.client.module.general.KillEffects;
import de.dranetor.client.module.general.LevelHead;
import de.dranetor.client.module.general.LowHealth;
import de.dranetor.client.module.general.Markers;
import de.dranetor.client.module.general.Memory;
import de.dranetor.client.module.general.Mention;
import de.dranetor.client.module.general.MusicPlayer;
import de.dranetor.client.module.general.NameHider;
import de.dranetor.client.module.general.NickLookup;
import de.dranetor.client.module.general.NoFireOverlay;
import de.dranetor.client.module.general.NoWeather;
import de.dranetor.client.module.general.PackFolders;
import de.dranetor.client.module.general.Panorama;
import de.dranetor.client.module.general.Particles;
import de.dranetor.client.module.general.PartyCenter;
import de.dranetor.client.module.general.Ping;
import de.dranetor.client.module.general.PvpTiers;
import de.dranetor.client.module.general.QuickPlay;
import de.dranetor.client.module.general.RankTags;
import de.dranetor.client.module.general.RoundReportModule;
import de.dranetor.client.module.general.RoundSummary;
import de.dranetor.client.module.general.SensSwitch;
import de.dranetor.client.module.general.ServerTps;
import de.dranetor.client.module.general.SimPractice;
import de.dranetor.client.module.general.SmoothSneak;
import de.dranetor.client.module.general.Snaplock;
import de.dranetor.client.module.general.SoundLibrary;
import de.dranetor.client.module.general.Sprays;
import de.dranetor.client.module.general.StaffCommands;
import de.dranetor.client.module.general.StaticFov;
import de.dranetor.client.module.general.StatsPage;
import de.dranetor.client.module.general.StutterDoctor;
import de.dranetor.client.module.general.SwordCosmetics;
import de.dranetor.client.module.general.TeamOpacity;
import de.dranetor.client.module.general.Telemetry;
import de.dranetor.client.module.general.TimeChanger;
import de.dranetor.client.module.general.TntTimer;
import de.dranetor.client.module.general.ToggleSprint;
import de.dranetor.client.module.general.TrainingVoice;
import de.dranetor.client.module.general.Wardrobe;
import de.dranetor.client.module.general.WorldSky;
import de.dranetor.client.module.general.Zoom;
import de.dranetor.client.stats.config.Blacklist;

import java.io.File;

import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLConstructionEvent;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

/**
 * Haupt-Mod-Klasse. Reine Forge-/Registrierungslogik: lädt die Kern-Infrastruktur und registriert
 * alle Module. Einsprungpunkt wird von Forge über {@code @Mod} ermittelt.
 */
@Mod(modid = BwClient.MODID, name = BwClient.NAME, version = BwClient.VERSION, clientSideOnly = true,
    acceptedMinecraftVersions = "[1.8.9]")
public class BwClient {

    public static final String MODID = "bwclient";
    public static final String NAME = "Ascend";
    /**
     * VERSION is used twice, in the annotation and in the log line at the end of init, so changing
     * it here changes both.
     */
    public static final String VERSION = "9.47.319";

    /**
     * Frühest-Hook (Konstruktion) – installiert die eigenen Ressourcen-Pakete vor pre-init.
     */
    @Mod.EventHandler
    public void construct(FMLConstructionEvent event) {
        // Forge fires construction before preInit, so the packs these four calls install exist
        // before any module below is created. The four installers run one after another with no
        // try block around them, so an exception from one skips the rest and leaves this handler.
        de.dranetor.client.core.WidgetsPack.install();
        de.dranetor.client.module.general.SoundPacks.installResources();
        de.dranetor.client.module.general.BedDesignPack.install();
        de.dranetor.client.gui.ProfileRoomMaterials.install();
    }

    /**
     * Order inside preInit matters. Jar cleanup and the timing start come first, then the data
     * folder is settled and its files are read, then modules are created, registered and
     * initialised. ClientConfig is read only after initAll, so module initialisation happens
     * before any config value has been loaded.
     */
    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Runs first in preInit, before any data file is touched or any module is constructed.
        Updates.cleanupOldJars();
        // Opens a bracket that preInitEnd closes as the last call of this method. An exception
        // anywhere between the two skips preInitEnd.
        de.dranetor.client.core.StartupStats.preInitStart();
        // configDir is Forge's mod configuration folder. It goes to ClientConfig.migrateDir to
        // obtain the data folder dir, and it is used again directly by ClientConfig.init further
        // down, not dir.
        File configDir = event.getModConfigurationDirectory();
        // Datenordner migrieren, danach die Rohdateien übernehmen
        File dir = ClientConfig.migrateDir(configDir);
        // Migration gets both the old config folder and the new data folder. It must run before
        // the three loads below, which read only from dir, so that each store sees files already
        // carried over. How a missing file is treated on a fresh install is up to each load
        // method.
        de.dranetor.client.core.Migration.migrateDataFiles(configDir, dir);
        // Fills three stores from fixed file names inside dir: a blacklist, the rival store
        // reached through the object RivalStore.get() returns, and coach statistics. All three
        // loads finish before the first module is constructed.
        Blacklist.load(new File(dir, "blacklist.json"));
        de.dranetor.client.rivalen.data.RivalStore.get().load(new File(dir, "rivalen.json"));
        de.dranetor.client.coach.stats.CoachStats.load(new File(dir, "coach-stats.json"));

        // Module registrieren
        ModuleManager.register(new TabStatsModule());
        // Each register call passes one module constructed right on that line. The sequence has no
        // conditions, so every module listed here is created and registered on every start, and
        // every constructor runs before ModuleManager.initAll and before ClientConfig.init.
        ModuleManager.register(new NickLookup());
        ModuleManager.register(new FlagsModule());
        ModuleManager.register(new LobbyModule());
        ModuleManager.register(new AnticheatModule());
        ModuleManager.register(new CoachModule());
        ModuleManager.register(new ClutchModule());
        ModuleManager.register(new FocusModule());
        // Classes written with their full package name and imported ones both go to the same
        // register method. The spelling makes no difference to registration.
        ModuleManager.register(new de.dranetor.client.module.general.BridgeHelper());
        // FallHeight is a nested class of AwarenessModules and is registered on its own, like a
        // top-level module.
        ModuleManager.register(new de.dranetor.client.module.general.AwarenessModules.FallHeight());
        ModuleManager.register(new TeamOverviewModule());
        ModuleManager.register(new RivalenModule());
        ModuleManager.register(new VoidModule());
        ModuleManager.register(new BedGuardModule());
        ModuleManager.register(new de.dranetor.client.module.general.BedCompass());
        ModuleManager.register(new de.dranetor.client.module.general.BuildLimit());
        ModuleManager.register(new de.dranetor.client.module.general.NoBuildZones());
        ModuleManager.register(new de.dranetor.client.module.general.BedDefense());
        ModuleManager.register(new de.dranetor.client.module.general.KillCam());
        ModuleManager.register(new de.dranetor.client.module.general.EnemyUpgrades());
        ModuleManager.register(new de.dranetor.client.module.general.Ranked());
        ModuleManager.register(new de.dranetor.client.module.general.TrainingCamp());
        ModuleManager.register(new de.dranetor.client.module.general.Jarvis2());
        ModuleManager.register(new de.dranetor.client.module.general.TeamLink());
        ModuleManager.register(new de.dranetor.client.module.general.AscendWeb());
        ModuleManager.register(new de.dranetor.client.module.general.Respawns());
        ModuleManager.register(new de.dranetor.client.module.general.Callouts());
        ModuleManager.register(new de.dranetor.client.module.general.KillFeed());
        ModuleManager.register(new de.dranetor.client.module.general.DeathRecap());
        ModuleManager.register(new de.dranetor.client.module.general.BuyAdvisor());
        ModuleManager.register(new de.dranetor.client.module.general.ChatCleaner());
        ModuleManager.register(new de.dranetor.client.module.general.SensSwitch());
        ModuleManager.register(new de.dranetor.client.module.general.Snaplock());
        ModuleManager.register(new de.dranetor.client.module.general.Session());
        ModuleManager.register(new KillEffects());
        ModuleManager.register(new de.dranetor.client.module.general.HalloweenModule());
        ModuleManager.register(new de.dranetor.client.module.general.GameEventsModule());
        ModuleManager.register(new ErfolgeModule());
        ModuleManager.register(new de.dranetor.client.ascy.AscyModule());
        ModuleManager.register(new RoundSummary());
        ModuleManager.register(new RoundReportModule());
        ModuleManager.register(new RankTags());
        ModuleManager.register(new GameSense());
        ModuleManager.register(new KbTrainer());
        ModuleManager.register(new LevelHead());
        ModuleManager.register(new Fps());       // FPS-Anzeige
        ModuleManager.register(new Cps());       // Klicks-pro-Sekunde-Zähler
        ModuleManager.register(new Ping());          // Netzwerk-Ping
        ModuleManager.register(new Coords());        // Koordinaten
        ModuleManager.register(new ServerTps());     // Server-TPS
        ModuleManager.register(new Memory());        // RAM-Auslastung
        ModuleManager.register(new Compass());
        ModuleManager.register(new BowCharge());     // Bogen-Ladeanzeige
        ModuleManager.register(new TntTimer());
        ModuleManager.register(new de.dranetor.client.module.general.DropGuard());
        ModuleManager.register(new de.dranetor.client.module.general.TeamUpgrades());
        ModuleManager.register(new de.dranetor.client.module.general.InventoryFull());
        ModuleManager.register(new de.dranetor.client.module.general.InventoryMouse());
        ModuleManager.register(new de.dranetor.client.module.general.InventoryTools());
        ModuleManager.register(new de.dranetor.client.module.general.InventoryOverlay());
        ModuleManager.register(new de.dranetor.client.module.general.InteractiveTab());
        ModuleManager.register(new de.dranetor.client.module.general.ScrollableTooltips());
        ModuleManager.register(new de.dranetor.client.module.general.ActionBarOverlay());
        ModuleManager.register(new de.dranetor.client.module.general.WorldMinimap());
        ModuleManager.register(new de.dranetor.client.module.general.SoundMixer());
        ModuleManager.register(new de.dranetor.client.module.general.ChunkAnimator());
        ModuleManager.register(new de.dranetor.client.module.general.ProjectileTrails());
        ModuleManager.register(new de.dranetor.client.module.general.GlintColor());
        ModuleManager.register(new de.dranetor.client.module.general.LandingRings());
        ModuleManager.register(new de.dranetor.client.module.general.KeySounds());
        ModuleManager.register(new de.dranetor.client.module.general.FoodPreview());
        ModuleManager.register(new de.dranetor.client.module.general.ImageHud());
        ModuleManager.register(new de.dranetor.client.module.general.WorldDays());
        ModuleManager.register(new de.dranetor.client.module.general.Rearview());
        ModuleManager.register(new de.dranetor.client.module.general.BowZoom());
        ModuleManager.register(new de.dranetor.client.module.general.Breadcrumbs());
        ModuleManager.register(new de.dranetor.client.module.general.JointAnimations());
        ModuleManager.register(new de.dranetor.client.module.general.ChunkBorders());
        ModuleManager.register(new de.dranetor.client.module.general.HorseStats());
        ModuleManager.register(new de.dranetor.client.module.general.FlatItems());
        ModuleManager.register(new de.dranetor.client.module.general.FarCamera());
        ModuleManager.register(new de.dranetor.client.module.general.MatchLeaveGuard());
        ModuleManager.register(new de.dranetor.client.module.general.ServerHud());
        ModuleManager.register(new de.dranetor.client.module.general.ServerListBackups());
        ModuleManager.register(new de.dranetor.client.module.general.ChatFilters());
        ModuleManager.register(new de.dranetor.client.module.general.ChatHeads());
        ModuleManager.register(new de.dranetor.client.module.general.ChatImage());
        ModuleManager.register(new de.dranetor.client.module.general.CalmNightVision());
        ModuleManager.register(new de.dranetor.client.module.general.CrashRecovery());
        ModuleManager.register(new PvpTiers());
        ModuleManager.register(new de.dranetor.client.module.general.LightOverlay());
        ModuleManager.register(new de.dranetor.client.module.general.FriendChat());
        ModuleManager.register(new de.dranetor.client.module.general.WorldSharing());
        ModuleManager.register(new de.dranetor.client.module.general.FriendVoice());
        ModuleManager.register(new de.dranetor.client.module.general.SkinRelief());
        ModuleManager.register(new de.dranetor.client.module.general.SpatialPhotos());
        ModuleManager.register(new de.dranetor.client.module.general.BreakTime());
        ModuleManager.register(new de.dranetor.client.module.general.ResourceRate());
        ModuleManager.register(new de.dranetor.client.module.general.FinalTargets());
        ModuleManager.register(new de.dranetor.client.module.general.InvisNotice());
        ModuleManager.register(new de.dranetor.client.module.general.TrapAlarm());
        ModuleManager.register(new de.dranetor.client.module.general.TargetAdvisor());
        ModuleManager.register(new de.dranetor.client.module.general.CombatTiming());
        ModuleManager.register(new de.dranetor.client.module.general.ShopHelper());
        ModuleManager.register(new de.dranetor.client.module.general.HotbarCheck());
        ModuleManager.register(new de.dranetor.client.module.general.RoundHistory());
        ModuleManager.register(new de.dranetor.client.module.general.PartyStats());
        ModuleManager.register(new de.dranetor.client.module.general.Emotes());
        ModuleManager.register(new de.dranetor.client.module.general.SharedCosmetics());
        ModuleManager.register(new de.dranetor.client.module.general.Sprays());
        ModuleManager.register(new de.dranetor.client.module.Profiles());
        ModuleManager.register(new de.dranetor.client.module.ModrinthMods());
        ModuleManager.register(new de.dranetor.client.module.HypixelSafe());
        ModuleManager.register(new de.dranetor.client.module.general.LagNotice());
        ModuleManager.register(new de.dranetor.client.module.general.ComboHolder());
        ModuleManager.register(new de.dranetor.client.module.general.NetworkTweaks());
        ModuleManager.register(new de.dranetor.client.module.general.PcOptimizer());
        ModuleManager.register(new de.dranetor.client.module.Updates());
        ModuleManager.register(new de.dranetor.client.module.DiscordStatus());
        ModuleManager.register(new de.dranetor.client.module.ChatCopy());
        ModuleManager.register(new de.dranetor.client.module.PackDisplay());
        ModuleManager.register(new de.dranetor.client.module.general.ThreatWarning());
        ModuleManager.register(new de.dranetor.client.module.general.MapNotes());
        ModuleManager.register(new de.dranetor.client.module.general.DeathAnalysis());
        ModuleManager.register(new de.dranetor.client.module.general.PickupPopup());
        ModuleManager.register(new de.dranetor.client.module.general.ChatMacros());
        ModuleManager.register(new de.dranetor.client.module.general.VictoryParty());
        ModuleManager.register(new de.dranetor.client.module.general.AiCoach());
        // BingoProgress and WeeklyMontage are not registered as modules. Their static init methods
        // are called at this point in the sequence, after every module above has already been
        // constructed and registered.
        de.dranetor.client.module.general.BingoProgress.init();
        de.dranetor.client.module.general.WeeklyMontage.init();
        ModuleManager.register(new de.dranetor.client.module.general.ScreenEffects());
        // ImageFx.modules() supplies a group of Module instances, and the loop registers them one
        // by one, so each joins ModuleManager exactly like a single registration. An empty group
        // registers nothing.
        for (de.dranetor.client.core.Module m : de.dranetor.client.module.general.ImageFx.modules()) {
            ModuleManager.register(m);
        }
        // The ImageFx Engine goes to SafeEvents instead of ModuleManager, so it is an event
        // listener that stands outside the module set initialised by initAll.
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.module.general.ImageFx.Engine());
        ModuleManager.register(new de.dranetor.client.module.general.CalmSprint());
        // Same pattern as ImageFx: a static factory returns a group of modules, and each one is
        // registered individually.
        for (de.dranetor.client.core.Module m : de.dranetor.client.module.general.CleanVisuals.modules()) {
            ModuleManager.register(m);
        }
        ModuleManager.register(new de.dranetor.client.module.general.ItemView());
        ModuleManager.register(new de.dranetor.client.module.general.Fog());
        ModuleManager.register(new de.dranetor.client.module.general.NoFog());
        ModuleManager.register(new de.dranetor.client.module.general.Trail());
        ModuleManager.register(new de.dranetor.client.module.general.OwnNametag());
        ModuleManager.register(new de.dranetor.client.module.general.NoHurtCam());
        ModuleManager.register(new de.dranetor.client.module.general.LiveCoach());
        ModuleManager.register(new de.dranetor.client.module.general.BedTags());
        ModuleManager.register(new de.dranetor.client.module.general.Capes());
        ModuleManager.register(new de.dranetor.client.module.general.Wings());
        ModuleManager.register(new de.dranetor.client.module.general.Halo());
        ModuleManager.register(new de.dranetor.client.module.general.BackItem());
        ModuleManager.register(new de.dranetor.client.module.general.SwordCosmetics());
        ModuleManager.register(new de.dranetor.client.module.general.FlexItems());
        ModuleManager.register(new de.dranetor.client.module.general.Tail());
        ModuleManager.register(new de.dranetor.client.module.general.Orbit());
        ModuleManager.register(new de.dranetor.client.module.general.Footprints());
        ModuleManager.register(new de.dranetor.client.module.general.Hats());
        ModuleManager.register(new de.dranetor.client.module.general.Pets());
        ModuleManager.register(new de.dranetor.client.module.general.Aura());
        ModuleManager.register(new de.dranetor.client.module.general.Wardrobe());
        ModuleManager.register(new de.dranetor.client.module.general.StatsPage());
        ModuleManager.register(new de.dranetor.client.module.general.PartyCenter());
        ModuleManager.register(new de.dranetor.client.module.general.TrainingArena());
        ModuleManager.register(new de.dranetor.client.module.general.TrainingDrills());
        ModuleManager.register(new de.dranetor.client.module.general.BedwarsSim());
        // BedwarsSim registers its entities in a separate static call and receives this mod
        // instance. The call comes right after the module's own registration and stays inside
        // preInit.
        de.dranetor.client.module.general.BedwarsSim.registerEntities(this);
        ModuleManager.register(new de.dranetor.client.module.general.Career());
        ModuleManager.register(new de.dranetor.client.module.general.ScreenshotHelper());
        ModuleManager.register(new de.dranetor.client.module.general.PhoneHud());
        ModuleManager.register(new de.dranetor.client.module.general.SpeechBubbles());
        ModuleManager.register(new de.dranetor.client.module.general.MouseMotionHud());
        ModuleManager.register(new de.dranetor.client.module.general.MenuCursor());
        ModuleManager.register(new de.dranetor.client.module.general.StreamerPrivacy());
        ModuleManager.register(new de.dranetor.client.module.general.EnderChestMemory());
        ModuleManager.register(new de.dranetor.client.module.general.BuildBlueprints());
        ModuleManager.register(new de.dranetor.client.module.general.SkinClothes());
        ModuleManager.register(new de.dranetor.client.module.general.Panorama());
        ModuleManager.register(new de.dranetor.client.module.general.TrainingShare());
        ModuleManager.register(new de.dranetor.client.module.general.TrainingVoice());
        ModuleManager.register(new de.dranetor.client.module.general.WordFilter());
        ModuleManager.register(new de.dranetor.client.module.general.Friends());
        ModuleManager.register(new de.dranetor.client.module.general.FriendsOnline());
        ModuleManager.register(new de.dranetor.client.module.general.AfkWarning());
        ModuleManager.register(new de.dranetor.client.module.general.SoundFilter());
        ModuleManager.register(new de.dranetor.client.module.general.PartyInvite());
        ModuleManager.register(new de.dranetor.client.module.general.QuickPlay());
        ModuleManager.register(new de.dranetor.client.module.general.PowerSaver());
        ModuleManager.register(new de.dranetor.client.module.general.BetterTooltips());
        ModuleManager.register(new de.dranetor.client.module.general.Timer());
        ModuleManager.register(new de.dranetor.client.module.general.ChatTranslator());
        ModuleManager.register(new de.dranetor.client.module.general.CommandSuggest());
        ModuleManager.register(new de.dranetor.client.module.general.ChatTabs());
        ModuleManager.register(new de.dranetor.client.module.general.ChatPeek());
        ModuleManager.register(new de.dranetor.client.module.general.ChatSearch());
        ModuleManager.register(new de.dranetor.client.module.general.InfiniteChat());
        ModuleManager.register(new de.dranetor.client.module.general.BuildStats());
        ModuleManager.register(new de.dranetor.client.module.general.GeneratorInfo());
        ModuleManager.register(new de.dranetor.client.module.general.EnemyGear());
        ModuleManager.register(new de.dranetor.client.module.general.RushWarning());
        ModuleManager.register(new de.dranetor.client.module.general.LobbyThreats());
        ModuleManager.register(new de.dranetor.client.module.general.LiveBests());
        ModuleManager.register(new CleanLook());
        ModuleManager.register(new StutterDoctor());
        ModuleManager.register(new AutoGif());
        ModuleManager.register(new de.dranetor.client.module.general.AscendClips());
        ModuleManager.register(new de.dranetor.client.module.general.EchtReplay());
        ModuleManager.register(new CustomCosmetics());
        ModuleManager.register(new AtmosphereSky());
        ModuleManager.register(new de.dranetor.client.module.general.MusicPlayer());
        ModuleManager.register(new de.dranetor.client.module.general.WeeklyGoals());

        ModuleManager.register(new de.dranetor.client.module.general.SessionRecap());
        ModuleManager.register(new de.dranetor.client.module.general.GearCompare());
        ModuleManager.register(new de.dranetor.client.module.general.Markers());
        ModuleManager.register(new de.dranetor.client.module.general.PlayerNotes());
        ModuleManager.register(new de.dranetor.client.module.general.CheatMemory());
        ModuleManager.register(new de.dranetor.client.module.general.Jarvis());
        ModuleManager.register(new de.dranetor.client.module.general.IronHud());
        ModuleManager.register(new de.dranetor.client.module.general.TeamMarkers());
        ModuleManager.register(new de.dranetor.client.module.general.KiLearning());
        ModuleManager.register(new de.dranetor.client.module.general.SmoothPack());
        ModuleManager.register(new de.dranetor.client.module.general.ChatPosition());
        ModuleManager.register(new de.dranetor.client.module.general.GlGuard());
        ModuleManager.register(new de.dranetor.client.module.general.DailyGoals());
        ModuleManager.register(new de.dranetor.client.module.general.Achievements());
        ModuleManager.register(new de.dranetor.client.module.general.PersonalBests());
        ModuleManager.register(new de.dranetor.client.module.general.EyeBreak());
        ModuleManager.register(new de.dranetor.client.module.general.Hydrate());
        ModuleManager.register(new de.dranetor.client.module.general.PlayLimit());
        ModuleManager.register(new de.dranetor.client.module.general.HideServerId());
        ModuleManager.register(new de.dranetor.client.module.general.SniperWarn());
        ModuleManager.register(new de.dranetor.client.module.general.ObsExport());
        ModuleManager.register(new de.dranetor.client.module.general.StreamOverlay());
        ModuleManager.register(new de.dranetor.client.module.general.CasterOverlay());
        ModuleManager.register(new de.dranetor.client.module.general.AutoClip());
        ModuleManager.register(new de.dranetor.client.module.general.HitSound());
        ModuleManager.register(new de.dranetor.client.module.general.Revenge());
        ModuleManager.register(new de.dranetor.client.module.general.SessionStats());
        ModuleManager.register(new de.dranetor.client.module.TexturePacks());
        ModuleManager.register(new de.dranetor.client.module.general.TexturePackRotator());
        // The ClearViewModules entries are six nested classes of one holder, each registered as
        // its own module.
        ModuleManager.register(new de.dranetor.client.module.general.ClearViewModules.NoPumpkin());
        ModuleManager.register(new de.dranetor.client.module.general.ClearViewModules.NoWaterOverlay());
        ModuleManager.register(new de.dranetor.client.module.general.ClearViewModules.NoBlockOverlay());
        ModuleManager.register(new de.dranetor.client.module.general.ClearViewModules.NoPortalOverlay());
        ModuleManager.register(new de.dranetor.client.module.general.ClearViewModules.NoShadows());
        ModuleManager.register(new de.dranetor.client.module.general.ClearViewModules.NoClouds());
        ModuleManager.register(new de.dranetor.client.module.HudProfiles());
        ModuleManager.register(new de.dranetor.client.module.KeyConflicts());
        ModuleManager.register(new de.dranetor.client.module.PerfMonitor());
        ModuleManager.register(new de.dranetor.client.module.CrashGuard());
        ModuleManager.register(new de.dranetor.client.module.Transparency());
        ModuleManager.register(new de.dranetor.client.module.Changelog());
        ModuleManager.register(new de.dranetor.client.module.Colorblind());
        ModuleManager.register(new de.dranetor.client.module.SoundSubtitles());
        ModuleManager.register(new de.dranetor.client.module.general.StatsOverlay());
        ModuleManager.register(new de.dranetor.client.module.general.TabPing());
        ModuleManager.register(new de.dranetor.client.module.general.UtilityCounter());
        ModuleManager.register(new de.dranetor.client.module.general.HitMarker());
        ModuleManager.register(new de.dranetor.client.module.general.HitGlow());
        ModuleManager.register(new de.dranetor.client.module.general.PlayAgain());
        ModuleManager.register(new de.dranetor.client.module.general.Keystrokes());
        ModuleManager.register(new de.dranetor.client.module.general.Armor());
        ModuleManager.register(new de.dranetor.client.module.general.Potions());
        ModuleManager.register(new de.dranetor.client.module.general.Resources());
        ModuleManager.register(new de.dranetor.client.module.general.Clock());
        ModuleManager.register(new de.dranetor.client.module.general.Speed());
        ModuleManager.register(new de.dranetor.client.module.general.Combo());
        ModuleManager.register(new de.dranetor.client.module.general.HitAccuracy());
        ModuleManager.register(new de.dranetor.client.module.general.DuelsLive());
        ModuleManager.register(new de.dranetor.client.module.general.SkyWarsRanked());
        ModuleManager.register(new de.dranetor.client.module.general.AiDuel());
        ModuleManager.register(new de.dranetor.client.module.general.ReactionTime());
        ModuleManager.register(new de.dranetor.client.module.general.DamageNumbers());
        ModuleManager.register(new de.dranetor.client.module.general.Reach());             // Block-Reichweite (Reach)
        ModuleManager.register(new de.dranetor.client.module.general.GameTimer());
        ModuleManager.register(new de.dranetor.client.module.general.ShopPlanner());
        ModuleManager.register(new de.dranetor.client.module.general.BlockCounter());
        ModuleManager.register(new ToggleSprint());
        ModuleManager.register(new Zoom());
        ModuleManager.register(new Freelook());
        ModuleManager.register(new Fullbright());
        ModuleManager.register(new Gamma());
        ModuleManager.register(new Crosshair());
        ModuleManager.register(new BlockOverlay());
        ModuleManager.register(new ChatTimestamps());
        ModuleManager.register(new AutoGL());
        ModuleManager.register(new AutoGG());
        ModuleManager.register(new NameHider());
        ModuleManager.register(new Mention());
        ModuleManager.register(new ItemPhysics());
        ModuleManager.register(new SmoothSneak());
        ModuleManager.register(new TeamOpacity());
        ModuleManager.register(new Particles());
        ModuleManager.register(new StaticFov());
        ModuleManager.register(new NoFireOverlay());
        ModuleManager.register(new TimeChanger());
        ModuleManager.register(new WorldSky());
        ModuleManager.register(new AfkCamera());
        ModuleManager.register(new PackFolders());
        ModuleManager.register(new SoundLibrary());
        ModuleManager.register(new NoWeather());
        ModuleManager.register(new Hitboxes());
        ModuleManager.register(new LowHealth());
        ModuleManager.register(new de.dranetor.client.module.general.OldAnimations());
        ModuleManager.register(new de.dranetor.client.module.general.PerformanceModules.FpsBoost());
        ModuleManager.register(new de.dranetor.client.module.general.PerformanceDoctor());
        ModuleManager.register(new de.dranetor.client.module.general.TrainingPartner());
        ModuleManager.register(new de.dranetor.client.module.general.ClutchTechniques());
        ModuleManager.register(new de.dranetor.client.module.general.SkillDrills());
        ModuleManager.register(new de.dranetor.client.module.general.Ausbildung());
        ModuleManager.register(new de.dranetor.client.module.general.MovementTechniques());
        ModuleManager.register(new de.dranetor.client.module.general.FightModes());
        // ClientModule and Accessibility are the last two registrations before initAll.
        // ClientModule is used again statically after ClientConfig.init, for migrateDesign.
        ModuleManager.register(new ClientModule());
        ModuleManager.register(new Accessibility());

        // Runs once, after the final register call, so the complete set registered above is
        // present when it runs. New registrations belong above this line to be part of that set.
        ModuleManager.initAll();

        // Reads configuration from configDir, the Forge folder, rather than the migrated dir. It
        // must precede migrateDesign and both freshInstall() queries below, which rely on the
        // values read here.
        ClientConfig.init(configDir);
        ClientModule.migrateDesign();               // die Designs erst nach dem Einlesen
        // freshInstall() is asked twice after ClientConfig.init, and the answers go to TourScreen
        // and WelcomeScreen, so both screens start from the same first-start flag.
        TourScreen.initState(ClientConfig.freshInstall());
        WelcomeScreen.initState(ClientConfig.freshInstall());
        // Writes the module index after config and screen state are set. Only the closing timing
        // call follows.
        ModulesIndex.write();
        de.dranetor.client.core.StartupStats.preInitEnd();
    }

    /**
     * Forge runs init after preInit, so ModuleManager is fully populated by now. This phase
     * registers listeners, starts the crash-check thread and the stall watchdog, handles optional
     * test tools, registers keys and commands, adds a save hook and logs.
     */
    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        // initStart and initEnd bracket this phase, like the preInit pair. A StartupStats instance
        // is also registered as a listener right after the bracket opens.
        de.dranetor.client.core.StartupStats.initStart();
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.core.StartupStats());
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.core.MenuOpener());
        // Called before the GuiScaleLock listener is registered a few lines below, so the restore
        // step happens before that listener is attached.
        de.dranetor.client.core.GuiScaleLock.restoreAfterCrash();
        // Absturzschutz im Hintergrund prüfen
        File mcDir0 = net.minecraft.client.Minecraft.func_71410_x().field_71412_D;
        // mcDir0 is captured by the lambda, and the check runs on its own named thread, so the
        // file work does not hold up init. The name makes the thread easy to pick out in thread
        // dumps.
        Thread crashCheck = new Thread(() -> de.dranetor.client.module.general.RoundArchive.checkCrashProtection(mcDir0),
            "Ascend-Absturzschutz");
        crashCheck.setDaemon(true); // blockiert nie das Spielende
        // start() returns at once and init goes on while the check may still be running, so
        // nothing later in init can depend on its outcome.
        crashCheck.start();
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.core.GuiScaleLock());
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.gui.menu.StartIntro.Opener());
        // StallWatchdog needs two separate steps: an instance is registered as an event listener,
        // and the static start method is then called. Registering alone does not call start.
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.core.StallWatchdog());
        de.dranetor.client.core.StallWatchdog.start();
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.core.HudManager());
        // WelcomeScreen's state was already set in preInit from freshInstall, before this opener
        // listener existed.
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.gui.WelcomeScreen.Opener());
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.module.general.ReturnWelcome.TickHook());
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.module.general.DuelLink());
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.gui.CustomMenus.Opener());
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.module.general.LoadingTips());
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.gui.menu.ReliablePackBinding());
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.gui.menu.ReliableSky());
        // These four features register themselves through their own static register methods
        // instead of being passed to SafeEvents here.
        de.dranetor.client.module.general.ProfileRewards.register();
        de.dranetor.client.module.general.IslandAdventures.register();
        de.dranetor.client.module.general.GravityLab.register();
        de.dranetor.client.module.general.ActiveLearning.register();
        de.dranetor.client.core.SafeEvents.register(new Telemetry());
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.module.general.fake.FakePlayers());
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.gui.CustomMenus.PauseButton());
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.gui.CustomInventory());
        de.dranetor.client.core.SafeEvents.register(new de.dranetor.client.core.Keybinds());
        // Clicks is registered through the object Clicks.get() returns, not through a newly
        // constructed instance.
        de.dranetor.client.core.SafeEvents.register(de.dranetor.client.core.Clicks.get());
        de.dranetor.client.core.SafeEvents.register(new HypixelLocation());

        // Test-Werkzeuge nur außerhalb echter Spielordner und nur mit bwdebug.txt
        net.minecraft.client.Minecraft mcDbg = net.minecraft.client.Minecraft.func_71410_x();
        // Turns the game directory's absolute path into forward slashes and lower case with
        // Locale.ROOT, so neither Windows separators nor default-locale case rules affect the
        // match. It then looks for a folder segment named .bwclient or .ascend. Example:
        // C:\Users\p\.Ascend\game becomes c:/users/p/.ascend/game, which contains /.ascend/, so
        // realGame is true. The pattern needs a slash on both sides, so the matching folder must
        // have something below it in the path.
        boolean realGame = mcDbg.field_71412_D.getAbsolutePath().replace('\\', '/').toLowerCase(java.util.Locale.ROOT).contains("/.bwclient/")
            || mcDbg.field_71412_D.getAbsolutePath().replace('\\', '/').toLowerCase(java.util.Locale.ROOT).contains("/.ascend/");
        // Inside such a folder, any bwdebug.txt is deleted and neither test tool is tried.
        // File.delete simply returns false when the file is absent.
        if (realGame) {
            new File(mcDbg.field_71412_D, "bwdebug.txt").delete();
        } else if (new File(mcDbg.field_71412_D, "bwdebug.txt").isFile()
            && !devTool("de.dranetor.client.core.AcTest", mcDbg)) {
            // Reached only outside those folders, when bwdebug.txt is a regular file and devTool
            // returned false for AcTest: its class was absent, its requested check said no, or it
            // failed. Because of the &&, AcTest is not even tried when bwdebug.txt is missing, and
            // DebugShot is tried only when AcTest did not start.
            devTool("de.dranetor.client.core.DebugShot", mcDbg);
        }

        // Tastenkürzel
        ClientRegistry.registerKeyBinding(de.dranetor.client.core.MenuOpener.MENU_KEY);
        // Each key constant is a static field on its class, passed to Forge's ClientRegistry
        // during init. These registrations do not go through any module instance.
        ClientRegistry.registerKeyBinding(ChatPeek.KEY);
        ClientRegistry.registerKeyBinding(TrainingVoice.KEY);
        ClientRegistry.registerKeyBinding(Panorama.KEY);
        ClientRegistry.registerKeyBinding(de.dranetor.client.core.MenuOpener.PROFILE_KEY);
        ClientRegistry.registerKeyBinding(de.dranetor.client.core.MenuOpener.HUB_KEY);
        ClientRegistry.registerKeyBinding(Jarvis.KEY);
        ClientRegistry.registerKeyBinding(Jarvis.TALK);
        ClientRegistry.registerKeyBinding(MusicPlayer.KEY_TOGGLE);
        ClientRegistry.registerKeyBinding(MusicPlayer.KEY_NEXT);
        ClientRegistry.registerKeyBinding(MusicPlayer.KEY_PREV);
        ClientRegistry.registerKeyBinding(Wardrobe.KEY);
        ClientRegistry.registerKeyBinding(SwordCosmetics.INSPECT_KEY);
        ClientRegistry.registerKeyBinding(FlexItems.KEY);
        ClientRegistry.registerKeyBinding(FlexItems.ACTION_KEY);
        // Between key registrations, the module that ModuleManager.byId returns for "swords" is
        // handed straight to SafeEvents. The lookup can find it only because preInit has already
        // registered all modules.
        de.dranetor.client.core.SafeEvents.register(ModuleManager.byId("swords"));
        ClientRegistry.registerKeyBinding(StatsPage.KEY);
        ClientRegistry.registerKeyBinding(PartyCenter.KEY);
        ClientRegistry.registerKeyBinding(de.dranetor.client.module.CoachModule.OPEN_KEY);
        ClientRegistry.registerKeyBinding(Zoom.KEY);
        ClientRegistry.registerKeyBinding(Freelook.KEY);
        ClientRegistry.registerKeyBinding(Callouts.KEY);
        ClientRegistry.registerKeyBinding(SensSwitch.KEY);
        ClientRegistry.registerKeyBinding(Snaplock.KEY);
        ClientRegistry.registerKeyBinding(Emotes.KEY);
        ClientRegistry.registerKeyBinding(Sprays.KEY);
        ClientRegistry.registerKeyBinding(QuickPlay.KEY);
        ClientRegistry.registerKeyBinding(Markers.KEY);
        ClientRegistry.registerKeyBinding(de.dranetor.client.module.HudProfiles.FOCUS_KEY);
        ClientRegistry.registerKeyBinding(de.dranetor.client.module.HudProfiles.RECORDING_KEY);
        ClientRegistry.registerKeyBinding(de.dranetor.client.module.general.AscendClips.KEY);

        // Fifteen command objects, one per line, are passed to Forge's client-side command handler
        // instance. Some are nested Command classes of features and others come from separate
        // command packages.
        ClientCommandHandler.instance.func_71560_a(new ClientCommand());
        ClientCommandHandler.instance.func_71560_a(new StaffCommands.Command());
        ClientCommandHandler.instance.func_71560_a(new V4Commands.Runden());
        ClientCommandHandler.instance.func_71560_a(new V4Commands.Rueckblick());
        ClientCommandHandler.instance.func_71560_a(new SimPractice.Command());
        ClientCommandHandler.instance.func_71560_a(new StutterDoctor.Command());
        ClientCommandHandler.instance.func_71560_a(new V4Commands.JarvisCmd());
        ClientCommandHandler.instance.func_71560_a(new V4Commands.Profil());
        ClientCommandHandler.instance.func_71560_a(new de.dranetor.client.module.general.AiTools.KiCommand());
        ClientCommandHandler.instance.func_71560_a(new de.dranetor.client.module.general.Timer.Command());
        ClientCommandHandler.instance.func_71560_a(new de.dranetor.client.module.general.PlayerNotes.Command());
        ClientCommandHandler.instance.func_71560_a(new de.dranetor.client.stats.command.StatsCommand());
        ClientCommandHandler.instance.func_71560_a(new de.dranetor.client.coach.command.CoachCommand());
        ClientCommandHandler.instance.func_71560_a(new de.dranetor.client.rivalen.command.RivalCommand());
        ClientCommandHandler.instance.func_71560_a(new de.dranetor.client.voidwarn.command.VoidCommand());
        // Beim regulären Spielende speichern
        Runtime.getRuntime().addShutdownHook(new Thread(ClientConfig::save, "BwClient-Save"));
        // The save hook registered just above runs ClientConfig.save on its own thread, named
        // BwClient-Save, when the JVM shuts down. It exists only once init has reached that line.
        // The call chain in this try is wrapped so that a RuntimeException from it is swallowed
        // and cannot abort init. Checked exceptions and Errors are not caught here.
        try {
            net.minecraft.client.Minecraft.func_71410_x().func_147118_V().func_147690_c();
        } catch (RuntimeException ignored) {
        }
        // Reaching this log line means no exception escaped any registration above it. NAME and
        // VERSION are joined into the message.
        BwLog.LOG.info(NAME + " " + VERSION + " geladen – Menü mit Rechts-Shift oder /client");
        // Closes the bracket opened by initStart at the top of init.
        de.dranetor.client.core.StartupStats.initEnd();
    }

    /**
     * Lädt ein optionales Test-Werkzeug per Reflexion und registriert es, wenn es angefordert wird.
     * Ein fehlendes Werkzeug ist still; ein defektes Werkzeug bricht den Start nicht ab.
     */
    private static boolean devTool(String cls, net.minecraft.client.Minecraft mc) {
        // Class.forName looks the tool up by its fully qualified name. A missing class throws
        // ClassNotFoundException, which gives a silent false, the normal result when the class is
        // not on the classpath.
        try {
            Class<?> c = Class.forName(cls);
            // requested must be a public static method that takes a Minecraft, because getMethod
            // finds only public methods and invoke gets null as its target. The Boolean cast
            // unboxes the result. False returns false before anything is constructed. A null or
            // non-Boolean result throws and lands in the generic catch below.
            if (!(Boolean) c.getMethod("requested", net.minecraft.client.Minecraft.class).invoke(null, mc)) {
                return false;
            }
            // The tool needs a public no-argument constructor, and the new instance goes directly
            // to SafeEvents. Returning true tells the caller in init not to try the next tool.
            de.dranetor.client.core.SafeEvents.register(c.getConstructor().newInstance());
            return true;
        } catch (ClassNotFoundException e) {
            // Kept apart from the generic catch so that an absent tool produces no log output.
            return false;
        } catch (Exception e) {
            // Any other failure is logged as a warning and treated as not started, so init
            // continues. This covers a missing requested method, an instance method or a
            // non-Boolean result, and an exception inside requested or the constructor, which
            // arrives wrapped as InvocationTargetException.
            de.dranetor.client.core.BwLog.LOG.warn("Test-Werkzeug " + cls + " nicht startbar: " + e);
            return false;
        }
    }
}
