package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.projectile.EntityEgg;
import net.minecraft.entity.projectile.EntitySnowball;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.util.BlockPos;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class BedwarsSim extends Module {

  /**
   * The declaration order must match the options of TEAM, which are listed in the same order.
   * GREEN uses LIME dye and AQUA uses CYAN dye.
   */
  enum Team {
    RED("Red", "§c", EnumDyeColor.RED, 0xB02626),
    BLUE("Blue", "§9", EnumDyeColor.BLUE, 0x3C44AA),
    GREEN("Green", "§a", EnumDyeColor.LIME, 0x80C71F),
    YELLOW("Yellow", "§e", EnumDyeColor.YELLOW, 0xFED83D),
    AQUA("Aqua", "§b", EnumDyeColor.CYAN, 0x169C9C),
    WHITE("White", "§f", EnumDyeColor.WHITE, 0xF9FFFE),
    PINK("Pink", "§d", EnumDyeColor.PINK, 0xF38BAA),
    GRAY("Gray", "§8", EnumDyeColor.GRAY, 0x474F52);

    final String name;
    final String color;
    final EnumDyeColor dye;
    final int rgb;

    Team(String name, String color, EnumDyeColor dye, int rgb) {
      this.name = name;
      this.color = color;
      this.dye = dye;
      this.rgb = rgb;
    }
  }

  /**
   * Volatile fields and a copy-on-write trap list let another thread read a team's state without
   * locking. Iterating the traps never fails while an entry is added or removed.
   */
  static final class State {
    final Team team;
    volatile int armor;
    volatile int pick;
    volatile int axe;
    volatile int prot;
    volatile int haste;
    volatile int forge;
    volatile int kills;
    volatile int finals;
    volatile int beds;
    volatile int deaths;
    volatile boolean shears;
    volatile boolean sharp;
    volatile boolean heal;
    final List<Integer> traps = new CopyOnWriteArrayList<>();

    State(Team team) {
      this.team = team;
    }
  }

  /**
   * The option order mirrors the Team enum: Rot is RED and Grau is GRAY.
   */
  static final ModeSetting TEAM = new ModeSetting("simTeam", "Dein Team", new String[]{"Rot", "Blau", "Grün", "Gelb", "Türkis", "Weiß", "Pink", "Grau"}, "Rot");
  static final ModeSetting TEAMS = new ModeSetting("simTeams", "Teams", new String[]{"4 Teams", "8 Teams"}, "4 Teams");
  static final ModeSetting MODE = new ModeSetting("simMode", "Modus", new String[]{"Solo", "Doppel", "4v4"}, "Solo");
  static final ModeSetting ALLY = new ModeSetting("simAlly", "Bot-Mitspieler", new String[]{"Verteidigen", "Angreifen", "Gemischt"}, "Gemischt");
  static final ModeSetting STYLE = new ModeSetting("simStyle", "Map-Stil", new String[]{"Klassisch", "Wüste", "Eis", "Nether"}, "Klassisch");
  /**
   * Index 5 is the real Hypixel maps and is checked by the settings below. Index 6 picks a random
   * map.
   */
  static final ModeSetting MAPK = new ModeSetting("simMap", "Map", new String[]{"Kompakt", "Archipel", "Festung", "Gigant", "Ring", "Hypixel (echt)", "Zufällig"}, "Kompakt");
  static final TextSetting REAL_MAP = (TextSetting) new TextSetting("simRealMap", "Hypixel-Map", "").maxLength(40).hidden();
  static final TextSetting IMITATE = new TextSetting("simImitate", "Gegner spielt wie", "").maxLength(20);
  private static Slot imitateSlot;
  private static SimRealMaps.RealMap real;
  private static int[][] realBlocks;

  /**
   * These start equal to BELOW and ABOVE.
   */
  private static int belowNow = 6;
  private static int aboveNow = 30;
  private static final Set<Long> REAL_ISLAND = new HashSet<>();
  /**
   * Names only for the five generated layouts, MAPK indices 0..4. The real and random options are
   * not included.
   */
  private static final String[] MAP_N = {"Kompakt", "Archipel", "Festung", "Gigant", "Ring"};

  static final SliderSetting PING = new SliderSetting("simPing", "Ping (ms)", 0, 300, 5, 0);
  static final ModeSetting SPEED = new ModeSetting("simSpeed", "Zeitablauf",
    new String[]{"Wie auf Hypixel", "Doppelt so schnell", "Vierfach"}, "Wie auf Hypixel");

  static final TextSetting ORIGIN = (TextSetting) new TextSetting("simOrigin", "Map", "").maxLength(60).hidden();
  /**
   * The whole State object is replaced rather than cleared, so readers see either the old team's
   * state or the new one.
   */
  static volatile State st = new State(Team.RED);

  private static volatile boolean running;
  private static volatile long nextDraft;
  private static volatile long draftRound;
  private static volatile long startRequest;
  private static WorldSettings.GameType previousMode;
  private static String prevDaylight;
  private static String prevMobs;
  private static int cx;
  private static int cz;
  private static int y0;
  private static final Set<BlockPos> MAP = new HashSet<>();
  /**
   * Eight slots, the most teams a round can have. BED_ALIVE, TEAM_OUT and the per-team DEF arrays
   * use the same size.
   */
  private static final BlockPos[] BEDS = new BlockPos[8];
  private static final boolean[] BED_ALIVE = new boolean[8];
  private static final List<Team> ACTIVE = new ArrayList<>();

  private static final int[][] ANCHOR = new int[8][2];
  private static final int[][] FACE = new int[8][2];
  private static IBlockState pBase;
  private static IBlockState pDirt;
  private static IBlockState pCenter;
  private static IBlockState pCenter2;
  private static IBlockState pRing;
  private static IBlockState pSpawn;
  private static IBlockState pPillar;
  private static IBlockState pSlab;
  private static final List<Gen> GENS = new ArrayList<>();
  private static final List<EntityEgg> EGGS = new ArrayList<>();
  private static final List<BlockPos> PENDING_TNT = new ArrayList<>();
  private static long ticks;
  private static long gameTicks;
  private static long respawnAt = -1;

  private static int diaTier = 1;
  private static int emTier = 1;
  private static int nextEvent;
  private static final List<String> BOARD = new ArrayList<>();
  private static boolean wasInShop;

  static final class Gen {
    final double x;
    final double y;
    final double z;
    final int type;
    final Team team;
    int ironT;
    int goldT;
    int emT;
    int t;
    EntityArmorStand tierStand;
    EntityArmorStand timeStand;
    EntityArmorStand spin;

    Gen(double x, double y, double z, int type, Team team) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.type = type;
      this.team = team;
    }
  }

  /**
   * Index 4, "Automatisch", has no entry in LEVELS and is detected by auto().
   */
  static final ModeSetting DIFF = new ModeSetting("simBots", "Bots",
    new String[]{"Aus", "Leicht", "Mittel", "Schwer", "Automatisch"}, "Mittel");
  private static final String[] LEVELS = {"Aus", "Leicht", "Mittel", "Schwer"};

  private static volatile int roundLevel = 2;
  private static volatile float roundSkill = 1.0f;
  private static volatile boolean roundAuto;
  static volatile SimChallenge.Def challenge;
  static SimChallenge.Def nextChallenge;
  static volatile String nextScenario;
  static volatile String scenario;

  static final TextSetting BEST = (TextSetting) new TextSetting("simBest", "Bestwerte", "").maxLength(80).hidden();
  /**
   * 16 names, as many as the players in 8 teams of two or 4 teams of four.
   */
  private static final String[] BOT_NAMES = {"Kxlle", "BedBreaker", "xNoxi", "Fynn_09", "LuckyClutch", "Zapp3l",
    "Mxrlin", "Tobi_PvP", "Clutchy", "N1ghtfall", "Raik", "Sp4rk", "JonasYT", "Melo", "QuickPearl", "Vexo"};

  static final class Slot {
    final Team team;
    final String name;
    final int role;
    final int rushRank;
    final int member;
    SimBot bot;
    long respawnAt = -1;
    boolean out;

    Slot(Team team, String name, int role, int rushRank, int member) {
      this.team = team;
      this.name = name;
      this.role = role;
      this.rushRank = rushRank;
      this.member = member;
    }
  }

  private static final List<Slot> SLOTS = new ArrayList<>();
  private static final boolean[] TEAM_OUT = new boolean[8];
  private static final boolean[] ENEMY_TRAP = new boolean[8];
  private static long trapReadyAt;
  private static final List<EntityLiving> HELPERS = new ArrayList<>();
  private static final List<EntitySnowball> BUGS = new ArrayList<>();
  private static final List<Object[]> PENDING_TOWERS = new ArrayList<>();
  static final String[] TRAP_N = {"It's a trap!", "Counter-Offensive Trap", "Alarm Trap", "Miner Fatigue Trap"};
  private static String lastHitBy;
  private static long lastHitAt = -1000;
  private static long endAt = -1;
  static volatile SimReport.Stats stats = new SimReport.Stats();
  private static int endResult;
  private static volatile boolean statsDone;
  private static volatile boolean playerOut;
  static final int BELOW = 6;
  static final int ABOVE = 30;
  static final int ROCK_BELOW = 26;
  private static int radius = 66;
  private static int dist = 50;
  private static int latOff = 22;
  private static int isF = 6;
  private static int isB = 8;
  private static int isS = 6;
  private static int diaD = 30;
  private static int diaR = 3;
  private static volatile int mapKind;
  private static int diaY;
  private static final double[] PH = new double[12];
  private static boolean lobesOnAxes;
  private static int chamfer;
  private static final List<List<BlockPos>> DEF = new ArrayList<>();
  private static final Map<BlockPos, IBlockState> DEF_STATE = new HashMap<>();
  private static final Map<BlockPos, Integer> DEF_LAYER = new HashMap<>();
  private static final long[][] DEF_AT = new long[8][4];
  private static final Map<BlockPos, BedDefenses.Mat> DEF_MAT = new HashMap<>();
  /**
   * One stock counter per material for each of the eight teams.
   */
  private static final int[][] DEF_STOCK = new int[8][BedDefenses.Mat.values().length];
  private static final int[] EVENT_T;
  private static final String[] EVENT_N;
  private static final int[] DIA_S;
  private static final int[] EM_S;
  private static boolean bulk;
  private static final Map<Long, Chunk> TOUCHED;
  private static final List<BlockPos> LIGHTS;
  private static volatile long reloadRenderAt;
  private static final List<Entity> LATER;
  private static final List<Object[]> SHOPS;
  private static boolean fireballBoom;
  public static double[] lastBoost;
  private static volatile long shopOpenedAt;
  static int reachMisses;
  public static volatile String debugBridger;

  static {
    // One defense list per possible team, so all eight exist before any round starts.
    for (int i = 0; i < 8; i++) {
      DEF.add(new ArrayList<>());
    }
    // EVENT_T and EVENT_N are parallel arrays of seven entries. The times are seconds: 360 s is
    // Diamond II after 6 minutes, and 3000 s is the game end.
    EVENT_T = new int[]{360, 720, 1080, 1440, 1800, 2400, 3000};
    EVENT_N = new String[]{"Diamond II", "Emerald II", "Diamond III", "Emerald III", "Bed Gone", "Sudden Death", "Game End"};
    // Generator intervals in seconds per tier. Index 0 is an unused 0 so that tiers 1..3 index
    // directly, e.g. emerald tier 3 is 35 s.
    DIA_S = new int[]{0, 30, 23, 12};
    EM_S = new int[]{0, 65, 50, 35};
    TOUCHED = new HashMap<>();
    LIGHTS = new ArrayList<>();
    LATER = new ArrayList<>();
    SHOPS = new ArrayList<>();
    lastBoost = new double[]{0.0, 0.0};
    debugBridger = "";
  }

  // Generator interval in seconds: learned from recorded rounds, else the fixed table
  static int genSec(boolean dia, int tier) {
    // Learned intervals are indexed by tier 1..3 clamped to 0..2. NaN means no recorded value, so
    // the fixed table is used instead, indexed by the raw tier; that table's slot 0 is 0, so
    // callers must pass tier 1..3. A learned value is rounded and floored at 5 s, e.g. 23.4 gives
    // 23 and 3.2 gives 5. Without data, diamond tier 2 gives 23.
    float m = (dia ? SimHumans.stats().dia : SimHumans.stats().em)[Math.max(0, Math.min(2, tier - 1))];
    return Float.isNaN(m) ? dia ? DIA_S[tier] : EM_S[tier] : Math.max(5, Math.round(m));
  }

  public BedwarsSim() {
    super("bedwarssim", "Bedwars-Simulator", "Komplette Bedwars-Runde im Einzelspieler: Map, Shop, Generatoren", Category.TRAINING);
  }

  @Override
  public String icon() {
    return "target";
  }

  @Override
  public boolean isToggleable() {
    return false;
  }

  @Override
  public void init() {
    RogueDraft.register();
    // The lines come from a supplier, so the record shown reflects the current best values each
    // time they are read.
    add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
      "§7" + tr("Erstelle eine Einzelspieler-Welt (am besten flach) und starte den Simulator.", "Create a singleplayer world (flat works best) and start the simulator."),
      "§7" + tr("4 oder 8 Teams, Solo bis 4v4 mit Bot-Mitspielern, Shop, Upgrades und Fallen wie auf Hypixel.", "4 or 8 teams, solo to 4v4 with bot teammates, shop, upgrades and traps like on Hypixel."),
      "§7" + tr("Shop: Villager anklicken · Beenden: ", "Shop: click a villager · stop: ") + TrainingDrills.keyLabel(TrainingDrills.STOP_KEY) + tr(" oder Esc-Menü", " or Esc menu"),
      "§7" + tr("Bilanz: ", "Record: ") + bestText()
    )).boxed());
    add(DIFF.desc("Leicht: ein Bot rusht spät, wenig Verteidigung", "Mittel: zwei Rusher, 2 Schichten am Bett", "Schwer: alle drei rushen früh, klicken schnell, weichen aus, 3 Schichten", "Automatisch: passt sich deiner Simulator-Wertung aus der Karriere an"));
    add(new InfoSetting("simHumansInfo", "Verhalten echter Spieler", () -> Arrays.asList(
      "§7" + tr("Bots kämpfen, springen und rushen wie die Spieler in deinen aufgenommenen Runden.", "Bots fight, jump and rush like the players in your recorded rounds."),
      "§f" + SimHumans.summary()
    )).boxed().visibleIf(() -> DIFF.index() > 0));
    add(new ButtonSetting("simHumansRebuild", "Aufnahmen neu einlesen", SimHumans::rebuild)
      .desc("Neue Runden kommen beim Simulator-Start auch von allein dazu")
      .visibleIf(() -> DIFF.index() > 0));
    add(new InfoSetting("simChallengeInfo", "Tages-Herausforderung", BedwarsSim::challengeLines).boxed());
    add(new ButtonSetting("simChallenge", "Tages-Herausforderung starten", SimChallenge::startToday)
      .desc("Setzt die nötigen Einstellungen und startet die Runde", "Geschafft: +150 XP in der Karriere"));
    add(TEAMS.desc("4 Teams (wie 4v4) oder 8 Teams (wie Solo/Doppel auf Hypixel)"));
    add(MODE.desc("Spieler pro Team – deine Mitspieler sind Bots", "4v4 nur mit 4 Teams"));
    add(ALLY.desc("Was deine Bot-Mitspieler machen: dein Bett schützen, angreifen oder beides")
      .visibleIf(() -> MODE.index() > 0));
    add(MAPK.desc("Kompakt: kleine Map wie bisher",
      "Archipel: runde Inseln, Mitte wie eine Blüte mit zweiter Ebene",
      "Festung: eckige Inseln mit Mauern, Burg-Mitte mit Zinnen, Toren und Türmen",
      "Gigant: riesig, Kreuz-Inseln, Mitte mit drei Ebenen",
      "Ring: Mitte ist ein Ring um das Void, Smaragde schweben darüber, Diamanten liegen tiefer",
      "Hypixel (echt): Maps, auf denen du auf Hypixel gespielt hast – aus deinen Aufnahmen nachgebaut",
      "Zufällig: jede Runde eine andere · Ränder und Schmuck ändern sich jede Runde etwas"));
    add(new InfoSetting("simRealInfo", "Echte Hypixel-Maps", BedwarsSim::realMapLines).boxed()
      .visibleIf(() -> MAPK.index() == 5));
    add(new ButtonSetting("simRealNext", "Andere Hypixel-Map", () -> REAL_MAP.set(SimRealMaps.next(REAL_MAP.get())))
      .desc("Der Reihe nach durch alle Maps, danach wieder zufällig").visibleIf(() -> MAPK.index() == 5 && !SimRealMaps.maps().isEmpty()));
    add(new ButtonSetting("simRealRebuild", "Aufnahmen neu einlesen (Maps)", SimRealMaps::rebuild)
      .desc("Neue Hypixel-Runden kommen beim Start auch von allein dazu").visibleIf(() -> MAPK.index() == 5));
    add(IMITATE.desc("Name eines Spielers aus deinen Aufnahmen: ein Gegner-Rusher spielt wie er",
      "(Rush-Zeit, Angriffslust, Feuerbälle, Rüstung) · \"ich\" = wie du · leer = aus"));
    add(new ButtonSetting("simImitateRandom", "Zufälliger Spieler aus deinen Aufnahmen", () -> {
      List<String> n = RivalPatterns.topNames(30);
      // With no names loaded yet, the first press only starts loading and picks nobody. A later
      // press picks from the loaded list.
      if (n.isEmpty()) RivalPatterns.loadAsync();
      else { IMITATE.set(n.get(new Random().nextInt(n.size()))); IMITATE.syncDraft(); }
    }).desc("Einer der Spieler, die du am längsten gesehen hast"));
    add(new ButtonSetting("simImitateSelf", "Gegen dich selbst", () -> { IMITATE.set("ich"); IMITATE.syncDraft(); })
      .desc("Ein Gegner spielt wie du in deinen Aufnahmen – so siehst du deine Gewohnheiten von außen"));
    add(STYLE.desc("Aussehen der Map: Stein, Sandstein, Eis oder Nether"));
    add(PING.desc("Spielt sich wie mit Verbindung zu einem Server: deine Schläge und Blöcke kommen später an",
      "z.B. 120 für Hypixel aus Deutschland · 0 = aus"));
    add(TEAM.desc("Auf welcher Insel du startest"));
    add(SPEED.desc("Wie schnell Diamant II, Smaragd II … freigeschaltet werden",
      "Hypixel: Diamant II nach 6 Minuten"));
    add(new ButtonSetting("simStart", "Simulator starten", BedwarsSim::start)
      .desc("Baut die Map hoch über dir (es wird nichts abgerissen)"));
    add(new ButtonSetting("simStop", "Simulator beenden", BedwarsSim::stop).visibleIf(() -> running));
    add(new ButtonSetting("simReport", "Letzte Auswertung",
      () -> Minecraft.func_71410_x().func_147108_a(new SimReport.Screen(stats)))
      .visibleIf(() -> stats.endAt > 0));
    add(ORIGIN);
    add(REAL_MAP);
    add(BEST);
    addHud(new TextHud("bwsim", "Bedwars-Simulator", 0.5f, 0.08f,
      BedwarsSim::hudLines,
      () -> Arrays.asList("§lBedwars-Simulator", "§8Rücktaste Beenden · Villager = Shop"),
      () -> running, () -> -1, () -> true, () -> true));
    // The CanUpdate handler in this class only receives events once this registration has run.
    SafeEvents.register(this);
  }

  static boolean running() {
    return running;
  }

  public static void registerEntities(Object mod) {
    SimChunks.register(mod);
  }

  @SubscribeEvent
  public void onCanUpdate(EntityEvent.CanUpdate e) {
    // Bots are forced to update while a round runs, so they keep moving in places where the world
    // would otherwise not tick them. Other entities keep their usual setting.
    if (running && e.entity instanceof SimBot) e.canUpdate = true;
  }

  static long gameTick() {
    return gameTicks;
  }

  static int y0() {
    return y0;
  }

  static boolean auto() {
    return DIFF.index() == 4;
  }

  static int level() {
    // While a round runs, the stored round level is used instead of the live setting, so changing
    // the menu mid-round has no effect. Otherwise "Automatisch" defers to Career and the other
    // options use their index 0..3.
    return running ? roundLevel : auto() ? Career.autoLevel() : DIFF.index();
  }

  static float skill() {
    // Outside a round the skill is the setting index minus one, floored at 0: Aus and Leicht give
    // 0, Mittel 1 and Schwer 2.
    return running ? roundSkill : auto() ? Career.autoSkill() : Math.max(0, DIFF.index() - 1);
  }

  static String levelName(int lvl) {
    // Clamped to 0..3 because LEVELS has no entry for "Automatisch". Out-of-range values read as
    // Aus or Schwer.
    return LEVELS[Math.max(0, Math.min(3, lvl))];
  }

  static int difficulty() {
    // Aus and Leicht both map to 0, Mittel to 1 and Schwer to 2, and "Automatisch" resolves
    // through level() first.
    return Math.max(0, level() - 1);
  }

  private static List<String> challengeLines() {
    SimChallenge.Def d = SimChallenge.today();
    List<String> out = new ArrayList<>();
    out.add("§6⚔ §f" + SimChallenge.text(d));
    out.add(Career.challengeDoneToday()
      ? "§a✔ " + tr("Heute schon geschafft – morgen kommt eine neue", "Done today – a new one tomorrow")
      : "§7" + tr("+150 XP · Regeln gelten nur in dieser Runde", "+150 XP · rules only apply to this round"));
    out.add("§7" + tr("Simulator-Wertung ", "Simulator rating ") + "§f" + (int) Career.rating()
      + " §8· §7" + tr("Automatisch spielt ", "Automatic plays ") + "§f" + Lang.t(levelName(Career.autoLevel())));
    return out;
  }

  static boolean sharpBots() {
    // Only on the hardest level, and only after 9600 game ticks, which is 8 minutes at 20 ticks
    // per second.
    return difficulty() == 2 && gameTicks > 9600;
  }

  static final int HOLD_SEC = 150;

}
