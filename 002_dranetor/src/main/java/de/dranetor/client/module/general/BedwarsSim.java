/*
 * Runs a complete Bedwars round inside a singleplayer world, with bot opponents and bot teammates.
 * start() checks the settings on the client thread. It then hands one task to the integrated
 * server thread. That task lays out the teams, builds the map through the buffered block writer,
 * plans each team's bed defense, creates the bot seats and equips the player. While `running` is
 * true, onServerTick advances the clock, events, generators, respawns, traps and helpers, and the
 * Forge event handlers enforce the round's rules. Most state is static and shared by the client
 * thread, the server thread and the bot class, so nearly every call goes through the `running`
 * flag and the current `st`. stop() invalidates any pending start, writes the statistics once, and
 * schedules the teardown on the server thread.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.module.general.fake.FakePlayers;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.BlockLeaves;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.monster.EntityIronGolem;
import net.minecraft.entity.monster.EntitySilverfish;
import net.minecraft.entity.passive.EntityChicken;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityEgg;
import net.minecraft.entity.projectile.EntityFireball;
import net.minecraft.entity.projectile.EntityLargeFireball;
import net.minecraft.entity.projectile.EntitySnowball;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.network.play.server.S29PacketSoundEffect;
import net.minecraft.network.play.server.S45PacketTitle;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.scoreboard.IScoreObjectiveCriteria;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.GameRules;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityInteractEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Bedwars-Simulator mit Bots.
 * <p>
 * Bedwars-Simulator: baut Karte, Betten, Generatoren und Händler serverseitig auf.
 * <p>
 * Simulation module. All game state is static and shared across instances, so the event handlers
 * and the debug helpers all see the same current game.
 */
public final class BedwarsSim extends Module {

  /**
   * Each ordinal indexes the eight-slot per-team arrays (BEDS, BED_ALIVE, ANCHOR, FACE, DEF,
   * TEAM_OUT, ENEMY_TRAP, DEF_AT, DEF_STOCK), so the declaration order is part of the data.
   * layout() takes the first four or eight values as the playing teams, and the TEAM setting
   * indexes this same order. `color` is the chat and name prefix, `dye` supplies the wool, clay
   * and bed-defense metadata, and `rgb` tints the leather armor.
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

	// ===================== Spieler-Zustand =====================
	/** Spieler-Zustand – volatile, weil mehrere Threads mitlesen. */
	static final class State {
		/**
		 * Only the player's own team is tracked here. armor, pick, axe, prot, haste and forge are
		 * upgrade tiers read by equipArmor, tool, applyUpgrades and generators. The remaining
		 * counters feed the sidebar and debug output. `traps` is a FIFO of indices into TRAP_N:
		 * trapTick always takes entry 0, and the copy-on-write list lets other threads append
		 * while the server reads.
		 */
		final Team team;
		volatile int armor, pick, axe, prot, haste, forge, kills, finals, beds, deaths;
		volatile boolean shears, sharp, heal;
		final List<Integer> traps = new CopyOnWriteArrayList<>();
		State(Team team) { this.team = team; }
	}

  /**
   * The index follows Team.values(). With four teams start() reduces it modulo 4, so "Pink" (index
   * 6) plays as Green (index 2). On a real map it is reduced modulo that map's team count instead.
   */
  static final ModeSetting TEAM = new ModeSetting("simTeam", "Dein Team", new String[]{"Rot", "Blau", "Grün", "Gelb", "Türkis", "Weiß", "Pink", "Grau"}, "Rot");
    // -- Optionen --
    static final ModeSetting TEAMS = new ModeSetting("simTeams", "Teams", new String[]{"4 Teams", "8 Teams"}, "4 Teams");
  /**
   * Sets how many seats each team has. 4v4 only gives four per team on a four-team map; with eight
   * teams start() falls back to two.
   */
  static final ModeSetting MODE = new ModeSetting("simMode", "Modus", new String[]{"Solo", "Doppel", "4v4"}, "Solo");
  static final ModeSetting ALLY = new ModeSetting("simAlly", "Bot-Mitspieler", new String[]{"Verteidigen", "Angreifen", "Gemischt"}, "Gemischt");
  static final ModeSetting STYLE = new ModeSetting("simStyle", "Map-Stil", new String[]{"Klassisch", "Wüste", "Eis", "Nether"}, "Klassisch");
  /**
   * Indices 0–4 are the procedural kinds in MAP_N, 5 selects a recorded real map and 6 means
   * random. start() turns 6 into MAP_N.length, which mapParams reads as "draw a kind", and turns 5
   * into 0 whenever no real map can be used.
   */
  static final ModeSetting MAPK = new ModeSetting("simMap", "Map", new String[]{"Kompakt", "Archipel", "Festung", "Gigant", "Ring", "Hypixel (echt)", "Zufällig"}, "Kompakt");
    /** gewählte echte Hypixel-Map (Key) */
    static final TextSetting REAL_MAP = (TextSetting) new TextSetting("simRealMap", "Hypixel-Map", "").maxLength(40).hidden();
    /** optional: Name des Spielers, dessen Spielweise der Gegner nachahmt */
    static final TextSetting IMITATE = new TextSetting("simImitate", "Gegner spielt wie", "").maxLength(20);
    /** Seat whose bot imitates the configured player. */
    private static Slot imitateSlot;
	/** Die gerade geladene echte Map (null = generisch) und ihre Blöcke. */
	private static SimRealMaps.RealMap real;
  /**
   * The real map's blocks, stored column-wise. Row 0 holds x, row 1 y and row 2 z, all relative to
   * the map center and base height, and row 3 holds the packed block-state id. realLayout and
   * buildReal walk every index i across the four rows together.
   */
  private static int[][] realBlocks;

  /**
   * These are the vertical extents for the current build, used for the free-height search, the
   * stored origin string and later clearing. mapParams fixes them at 26 and 30; realParams derives
   * them from the real map's lowest and highest blocks.
   */
  private static int belowNow = 6;
  private static int aboveNow = 30;
    /** Inselform der realen Map als lokale (f, s)-Paare, in ein long gepackt. */
    private static final java.util.Set<Long> REAL_ISLAND = new java.util.HashSet<>();
  /**
   * Names of the procedural kinds. mapKind indexes into this list, and mapKind == MAP_N.length
   * marks a real map.
   */
  private static final String[] MAP_N = {"Kompakt", "Archipel", "Festung", "Gigant", "Ring"};

    // -- Simulierter Ping --
    static final SliderSetting PING = new SliderSetting("simPing", "Ping (ms)", 0, 300, 5, 0);
    // -- Spielgeschwindigkeit --
    static final ModeSetting SPEED = new ModeSetting("simSpeed", "Zeitablauf",
            new String[]{"Wie auf Hypixel", "Doppelt so schnell", "Vierfach"}, "Wie auf Hypixel");

	/** Wo die Karte liegt (x,y,z,Radius,unten,oben); außerhalb der Runde leer. */
	static final TextSetting ORIGIN = (TextSetting) new TextSetting("simOrigin", "Map", "").maxLength(60).hidden();
    /**
     * Replaced wholesale on every start, so the old round's counters never leak into the new one.
     * Several methods copy it into a local first, so one call works on a single State even if a
     * restart swaps it mid-way.
     */
    static volatile State st = new State(Team.RED);

  /**
   * This is the master switch. Nearly every event handler and tick checks it first, and it is set
   * inside the server task only after the guard has passed, so a cancelled start never marks the
   * game as running.
   */
  private static volatile boolean running;
	/** Token des nächsten Rogue-Drafts, oder 0. */
	private static volatile long nextDraft;
	/** Der Draft der laufenden Runde, oder 0. */
	private static volatile long draftRound;
	/** Wird bei jedem stop() erhöht; ein verzögerter Start mit altem Wert verfällt. */
	private static volatile long startRequest;
  /**
   * These hold the player's game mode and two game rules from before the first start of a chain of
   * rounds. start() fills them only when `fresh`, and stop() restores them and then nulls them.
   */
  private static WorldSettings.GameType previousMode;
  private static String prevDaylight;
  private static String prevMobs;
	// Mittelpunkt der Map und ihre Grundhöhe.
	private static int cx, cz, y0;
    /**
     * Every block placed through put(). onBreak refuses to break these blocks and onExplode keeps
     * explosions off them. bridgeToCut uses the set to tell the island edge apart from placed
     * bridges, and breakBed removes the bed blocks from it.
     */
    private static final Set<BlockPos> MAP = new HashSet<>();      // genau das, was wir gesetzt haben
  /**
   * The foot block of each team's bed, indexed by Team ordinal. bedTeam matches any bed block
   * within about 1.45 blocks of this foot.
   */
  private static final BlockPos[] BEDS = new BlockPos[8];
    private static final boolean[] BED_ALIVE = new boolean[8];
    /**
     * The teams present this round, in ordinal order. Loops over "all teams" go through this list
     * rather than Team.values(), so absent teams are never checked for beds or eliminated.
     */
    private static final List<Team> ACTIVE = new ArrayList<>();     // die Teams der aktuellen Karte

    /** Per-team origin of the island's local frame. */
    private static final int[][] ANCHOR = new int[8][2];
    /** Richtung von der Mitte nach au\u00dfen pro Team. */
    private static final int[][] FACE = new int[8][2];
    // Blockpalette der Karte
    private static IBlockState pBase;
  /**
   * The rest of the block palette. palette() refills all eight states for each round from the
   * STYLE setting, and they must be set before build() or buildReal() runs.
   */
  private static IBlockState pDirt;
  private static IBlockState pCenter;
  private static IBlockState pCenter2;
  private static IBlockState pRing;
  private static IBlockState pSpawn;
  private static IBlockState pPillar;
  private static IBlockState pSlab;
  /**
   * Holds the team forges (type 0, one per team), the diamond generators (type 2) and the emerald
   * generators (type 3). generators() drives each one every tick, and forgeSplit, nearGen and
   * onPlace use their positions.
   */
  private static final List<Gen> GENS = new ArrayList<>();
  /**
   * Eggs the player threw, so eggs() can lay wool under them. Thrown eggs are added in onJoin and
   * removed after 40 ticks, on death or when they fall below the map.
   */
  private static final List<EntityEgg> EGGS = new ArrayList<>();
  /**
   * Positions where the player placed TNT this tick. onServerTick swaps each one for primed TNT,
   * then empties the list.
   */
  private static final List<BlockPos> PENDING_TNT = new ArrayList<>();
  /**
   * `ticks` counts real server ticks and times the respawn countdown, trap cooldown, helper
   * lifetimes and round end. `gameTicks` advances by 1, 2 or 4 per tick depending on SPEED and
   * drives events, rush times, defense build times and bot respawns.
   */
  private static long ticks;
  private static long gameTicks;
    /**
     * The player's respawn moment in `ticks`, or -1 when no respawn is pending. playerAlive()
     * treats any value other than -1 as "not alive".
     */
    private static long respawnAt = -1;

  /**
   * Current generator tiers, raised by events(). nextEvent is the index of the next entry in
   * EVENT_T and EVENT_N, and equals their length once all events have fired.
   */
  private static int diaTier = 1;
  private static int emTier = 1;
  private static int nextEvent;
  /**
   * The sidebar lines written last time. board() removes any of them that no longer appear,
   * because each line is a separate score entry.
   */
  private static final List<String> BOARD = new ArrayList<>();
  /**
   * Remembers whether the shop container was open on the previous tick, so the inventory is
   * resynced exactly once when it closes.
   */
  private static boolean wasInShop;

    /**
     * `t` counts down server ticks to the next diamond or emerald drop, and the sidebar hologram
     * shows it rounded up to seconds. ironT, goldT and emT count up for team forges only. The
     * three stands are the hologram lines and the spinning display block created in holo().
     */
    static final class Gen {
        final double x, y, z;
        final int type;    // 0 Team-Generator, 2 Diamant, 3 Smaragd
        final Team team;   // nur bei Team-Generatoren
        int t;
        int ironT, goldT, emT;
        EntityArmorStand tierStand, timeStand, spin;
        Gen(double x, double y, double z, int type, Team team) {
            this.x = x; this.y = y; this.z = z; this.type = type; this.team = team;
        }
    }

	// ===================== Bot-Schwierigkeit =====================
	/** Aus / Leicht / Mittel / Schwer – oder „Automatisch", das nach der Wertung wählt. */
	static final ModeSetting DIFF = new ModeSetting("simBots", "Bots",
			new String[] { "Aus", "Leicht", "Mittel", "Schwer", "Automatisch" }, "Mittel");
  /**
   * Display names for levels 0–3. levelName clamps its input into this range, so the automatic
   * index 4 never reaches this list directly.
   */
  private static final String[] LEVELS = {"Aus", "Leicht", "Mittel", "Schwer"};

	/** Das Niveau dieser Runde. */
	private static volatile int roundLevel = 2;
	/** Wie stark die Bots in dieser Runde sind. */
	private static volatile float roundSkill = 1f;
	/** Ob das Niveau dieser Runde automatisch gewählt wurde. */
	private static volatile boolean roundAuto;
	/** Die Tages-Herausforderung der laufenden Runde, oder {@code null}. */
	static volatile SimChallenge.Def challenge;
	/** Vorgemerkt für den nächsten Spielstart. */
	static SimChallenge.Def nextChallenge;
	/** Vorgemerkt für den nächsten Spielstart. */
	static volatile String nextScenario;
	/** Das Szenario der laufenden Runde, oder {@code null}. */
	static volatile String scenario;

    /** Saved as "wins;losses;fastest win sec;best mark". */
    static final TextSetting BEST = (TextSetting) new TextSetting("simBest", "Bestwerte", "").maxLength(80).hidden();
  /**
   * Shuffled at every start, and seat k takes entry k. When a round has more seats than names, the
   * extra seats are called "Bot" plus the seat number.
   */
  private static final String[] BOT_NAMES = {"Kxlle", "BedBreaker", "xNoxi", "Fynn_09", "LuckyClutch", "Zapp3l",
    "Mxrlin", "Tobi_PvP", "Clutchy", "N1ghtfall", "Raik", "Sp4rk", "JonasYT", "Melo", "QuickPearl", "Vexo"};

    // -- Gegner und Mitspieler: role 1 = Rusher, sonst Verteidiger --
    static final class Slot {
        /**
         * `role` 1 means rusher and anything else means defender. `rushRank` is the order among
         * the rushers on the same side and staggers their first rush. `member` is the seat's index
         * inside its team and chooses the spawn column. `respawnAt` is in gameTicks (-1 when none
         * is pending), and `out` is set after a final kill so the seat never respawns.
         */
        final Team team;
        final String name;
        final int role;
        final int rushRank;
        final int member;
        SimBot bot;
        long respawnAt = -1;
        boolean out;
        Slot(Team team, String name, int role, int rushRank, int member) {
            this.team = team; this.name = name; this.role = role; this.rushRank = rushRank; this.member = member;
        }
    }

    /** All bot seats of the match. */
    private static final List<Slot> SLOTS = new ArrayList<>();
	/** Ausgeschiedene Teams. */
	private static final boolean[] TEAM_OUT = new boolean[8];
	/** Gegner-Teams mit einer Falle in der Basis. */
	private static final boolean[] ENEMY_TRAP = new boolean[8];
    /**
     * Measured in real `ticks`. trapTick sets it 300 ticks ahead after a trap fires, which gives
     * the 15 s gap at any game speed.
     */
    private static long trapReadyAt; // 15s cooldown between traps
    /** Helpers fighting on the player's side. */
    private static final List<EntityLiving> HELPERS = new ArrayList<>();
	/** Bedbug-Schneebälle. */
	private static final List<EntitySnowball> BUGS = new ArrayList<>();
	/** Noch ausstehende Türme. */
	private static final List<Object[]> PENDING_TOWERS = new ArrayList<>();
  /**
   * Indexed by the trap ids stored in State.traps. trapTick gives ids 0, 1 and 3 an effect, while
   * id 2 only triggers the alert message and a different sound.
   */
  static final String[] TRAP_N = {"It's a trap!", "Counter-Offensive Trap", "Alarm Trap", "Miner Fatigue Trap"};
	/** Wer den Spieler zuletzt getroffen hat, und wann. */
	private static String lastHitBy;
  /**
   * In gameTicks. Starting at -1000 keeps the void-death check (gameTicks - lastHitAt < 200) from
   * naming an attacker before the first hit.
   */
  private static long lastHitAt = -1000;
    /**
     * In real `ticks`, and -1 means no end is scheduled. endRound sets it once and onServerTick
     * finishes the round when it is reached.
     */
    private static long endAt = -1; // scenario end: write stats and stop once reached
	/** Eigene Zahlen dieser Runde, für den Auswertungs-Bildschirm. */
	static volatile SimReport.Stats stats = new SimReport.Stats();
  /**
   * 1 means win, 2 loss and 0 stopped without a result. finishStats and saveBest branch on these
   * values.
   */
  private static int endResult;
	/** Schon geschrieben? (Dann schreibt stop() nicht noch einmal.) */
	private static volatile boolean statsDone;
	/** Der Spieler ist ausgeschieden – nur noch Zuschauer. */
	private static volatile boolean playerOut;
  static final int BELOW = 6;
  static final int ABOVE = 30;
  static final int ROCK_BELOW = 26;
    /**
     * The half-width of the square that is built, held in chunks and cleared around the center.
     * mapParams and realParams raise it to cover the islands but never let it go below 66.
     */
    private static int radius = 66; // Bau-/R\u00e4umradius um die Mitte
    /** Island geometry. */
    private static int dist = 50, isF = 6, isS = 6;
  /**
   * The sideways shift that separates two teams sharing one axis in an eight-team layout.
   */
  private static int latOff = 22;
  /**
   * The island's extent behind the anchor, away from the middle. mapParams and realLayout
   * overwrite it.
   */
  private static int isB = 8;
  /**
   * diaD is the distance of the four diagonal diamond islands from the center along each axis, and
   * diaR is their shape radius.
   */
  private static int diaD = 30;
  private static int diaR = 3;
  /**
   * Indexes MAP_N; the value MAP_N.length marks a real map. islandShape, diaShape, buildMid,
   * islandDeco, diaDeco and stepIslands all switch on it.
   */
  private static volatile int mapKind;
  /**
   * The surface height of the diamond islands. For Ring it is 3 below y0, otherwise it equals y0.
   */
  private static int diaY;
  /**
   * Twelve random phases redrawn by mapParams. wobble reads them so that each round's rounded
   * shapes differ while staying consistent within one build.
   */
  private static final double[] PH = new double[12];
  /**
   * Decides whether Archipel's middle lobes and satellite islands lie on the axes or are turned by
   * 45 degrees.
   */
  private static boolean lobesOnAxes;
  /**
   * How many corner columns the Kompakt shape cuts away (0–2). realParams sets it to 0.
   */
  private static int chamfer;
    // -- Verteidigung: Block → Bauschicht (1 = innen) --
    private static final List<List<BlockPos>> DEF = new ArrayList<>();      // je Team die Verteidigungs-Bloecke
	/** Blockzustand je Verteidigungsblock. */
	private static final Map<BlockPos, IBlockState> DEF_STATE = new HashMap<>();
    /**
     * The shell number of each defense position around a bed, where 1 means touching the bed.
     * missingDefense builds inner shells first, and DEF_AT opens the shells over time.
     */
    private static final Map<BlockPos, Integer> DEF_LAYER = new HashMap<>();
    /** Build-Zeit je Team und Schicht (in Ticks). */
    private static final long[][] DEF_AT = new long[8][4];
	/** Material je Verteidigungsblock. */
	private static final Map<BlockPos, BedDefenses.Mat> DEF_MAT = new HashMap<>();
  /**
   * Material stock per team and per material. buyDefense adds a pack, defenseUsed removes one, and
   * missingDefense skips any position whose material has run out.
   */
  private static final int[][] DEF_STOCK = new int[8][BedDefenses.Mat.values().length];
    /**
     * EVENT_T holds event times in game seconds, with EVENT_N as the matching announcements. DIA_S
     * and EM_S are the fallback generator intervals by tier, indexed 1–3.
     */
    private static final int[] EVENT_T; // seconds
  private static final String[] EVENT_N;
  private static final int[] DIA_S;
  private static final int[] EM_S;
	/** Läuft gerade der Massen-Aufbau der Map? */
	private static boolean bulk;
  /**
   * TOUCHED holds the chunks fastSet wrote into, keyed by chunk coordinates. LIGHTS holds
   * positions whose block light must be recalculated. Both are emptied by flushFast.
   */
  private static final Map<Long, Chunk> TOUCHED;
  private static final List<BlockPos> LIGHTS;
  /**
   * A wall-clock time in milliseconds at which the client should reload its renderers, or 0 for
   * none. The server thread writes it, and the client tick reads and clears it, which is why it is
   * volatile.
   */
  private static volatile long reloadRenderAt;
  /**
   * Entities created during a bulk build. They join the world only in flushFast, after the chunk
   * data has been sent.
   */
  private static final List<Entity> LATER;
    /**
     * One entry per shop keeper: {villager entity, BlockPos, Float yaw, String name, Integer
     * kind}. keepShops replaces slot 0 whenever the keeper dies or leaves the world.
     */
    private static final List<Object[]> SHOPS;                           // {Händler, Standort, yaw, …, Shop-Typ}
    /**
     * True only for the duration of one explosion call. The fireball and debugBoom set it, and
     * onExplode passes it to boost() to pick the smaller fireball radius and stronger push.
     */
    private static boolean fireballBoom; // markiert die laufende Explosion als Fireball
	// horizontal and vertical push of the player's last explosion boost
	public static double[] lastBoost;
  /**
   * A wall-clock time in ms used by openShopOnce to ignore repeated open requests.
   */
  private static volatile long shopOpenedAt;
  /**
   * Counts player hits on bots dropped by the reach check in onAttackNpc. Only debug helpers read
   * or reset it.
   */
  static int reachMisses;
  /**
   * The last bridge-watch status, cleared at the start of debugWatchBridger.
   */
  public static volatile String debugBridger;

  static {
    // DEF needs one list per possible team, eight in all, because it is indexed by Team ordinal
    // even when only four teams play.
    for (int i = 0; i < 8; i++) {
      DEF.add(new ArrayList<>());
    }
    EVENT_T = new int[]{360, 720, 1080, 1440, 1800, 2400, 3000};
    EVENT_N = new String[]{"Diamond II", "Emerald II", "Diamond III", "Emerald III", "Bed Gone", "Sudden Death", "Game End"};
    // Index 0 is a placeholder: generator tiers run from 1 to 3, so only entries 1–3 are read. For
    // example, diamond tier 2 drops every 23 s when no measured value exists.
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
    // The measured-interval arrays have three entries, so tier - 1 is clamped into 0–2. A NaN
    // entry means nothing was measured and the fixed table is used instead (diamond tier 1 → 30 s,
    // emerald tier 3 → 35 s). A measured 3.4 s is rounded and raised to the 5 s floor.
    float m = (dia ? SimHumans.stats().dia : SimHumans.stats().em)[Math.max(0, Math.min(2, tier - 1))];
    return Float.isNaN(m) ? dia ? DIA_S[tier] : EM_S[tier] : Math.max(5, Math.round(m));
  }

  public BedwarsSim() {
    // TRAINING places the module in the training category. It runs on buttons rather than a
    // toggle, which is why isToggleable returns false.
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
    // The draft feature is registered before the settings are added.
    RogueDraft.register();
    // The info box lines are produced by a supplier, so the record line from bestText() is read
    // again every time the box is drawn, not once at init.
    add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
      "§7" + tr("Erstelle eine Einzelspieler-Welt (am besten flach) und starte den Simulator.", "Create a singleplayer world (flat works best) and start the simulator."),
      "§7" + tr("4 oder 8 Teams, Solo bis 4v4 mit Bot-Mitspielern, Shop, Upgrades und Fallen wie auf Hypixel.", "4 or 8 teams, solo to 4v4 with bot teammates, shop, upgrades and traps like on Hypixel."),
      "§7" + tr("Shop: Villager anklicken · Beenden: ", "Shop: click a villager · stop: ") + TrainingDrills.keyLabel(TrainingDrills.STOP_KEY) + tr(" oder Esc-Menü", " or Esc menu"),
      "§7" + tr("Bilanz: ", "Record: ") + bestText()
    )).boxed());
    // Index 4 is "Automatisch". level() and skill() then ask Career rather than using the index
    // itself.
    add(DIFF.desc("Leicht: ein Bot rusht spät, wenig Verteidigung", "Mittel: zwei Rusher, 2 Schichten am Bett", "Schwer: alle drei rushen früh, klicken schnell, weichen aus, 3 Schichten", "Automatisch: passt sich deiner Simulator-Wertung aus der Karriere an"));
    add(new InfoSetting("simHumansInfo", "Verhalten echter Spieler", () -> Arrays.asList(
      "§7" + tr("Bots kämpfen, springen und rushen wie die Spieler in deinen aufgenommenen Runden.", "Bots fight, jump and rush like the players in your recorded rounds."),
      "§f" + SimHumans.summary()
    )).boxed().visibleIf(() -> DIFF.index() > 0));
    add(new ButtonSetting("simHumansRebuild", "Aufnahmen neu einlesen", SimHumans::rebuild)
      .desc("Neue Runden kommen beim Simulator-Start auch von allein dazu")
      .visibleIf(() -> DIFF.index() > 0));
    // The challenge button fills in the settings it needs itself and then starts a round, so it
    // does not depend on the options below it.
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
    // Each press stores the next map key in REAL_MAP. start() passes that key to SimRealMaps.pick,
    // so the choice applies to the next start.
    add(new ButtonSetting("simRealNext", "Andere Hypixel-Map", () -> REAL_MAP.set(SimRealMaps.next(REAL_MAP.get())))
      .desc("Der Reihe nach durch alle Maps, danach wieder zufällig").visibleIf(() -> MAPK.index() == 5 && !SimRealMaps.maps().isEmpty()));
    add(new ButtonSetting("simRealRebuild", "Aufnahmen neu einlesen (Maps)", SimRealMaps::rebuild)
      .desc("Neue Hypixel-Runden kommen beim Start auch von allein dazu").visibleIf(() -> MAPK.index() == 5));
    add(IMITATE.desc("Name eines Spielers aus deinen Aufnahmen: ein Gegner-Rusher spielt wie er",
      "(Rush-Zeit, Angriffslust, Feuerbälle, Rüstung) · \"ich\" = wie du · leer = aus"));
    // The names come from recordings that may not be loaded yet. In that case the first press only
    // starts the load and picks nothing, so a later press is needed.
    add(new ButtonSetting("simImitateRandom", "Zufälliger Spieler aus deinen Aufnahmen", () -> {
      List<String> n = RivalPatterns.topNames(30);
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
    // The start button calls the public start(), which refuses to run while another training mode
    // is active.
    add(new ButtonSetting("simStart", "Simulator starten", BedwarsSim::start)
      .desc("Baut die Map hoch über dir (es wird nichts abgerissen)"));
    add(new ButtonSetting("simStop", "Simulator beenden", BedwarsSim::stop).visibleIf(() -> running));
    // The report button only shows after at least one round has filled stats.endAt, and it reopens
    // the screen for that last round.
    add(new ButtonSetting("simReport", "Letzte Auswertung",
      () -> Minecraft.func_71410_x().func_147108_a(new SimReport.Screen(stats)))
      .visibleIf(() -> stats.endAt > 0));
    // ORIGIN, REAL_MAP and BEST are hidden settings, added so they are saved with the module:
    // ORIGIN lets the next start or stop clear a leftover map, and BEST keeps the record between
    // sessions.
    add(ORIGIN);
    add(REAL_MAP);
    add(BEST);
    // The HUD supplier returns an empty list when not running, and the visibility supplier also
    // depends on `running`, so the overlay disappears as soon as stop() clears the flag.
    addHud(new TextHud("bwsim", "Bedwars-Simulator", 0.5f, 0.08f,
      BedwarsSim::hudLines,
      () -> Arrays.asList("§lBedwars-Simulator", "§8Rücktaste Beenden · Villager = Shop"),
      () -> running, () -> -1, () -> true, () -> true));
    // Registers this instance with the event bus, so every @SubscribeEvent method below starts
    // receiving events from here on.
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
    // Sets canUpdate on every SimBot while a round runs. Forge otherwise only updates entities
    // near players, so this keeps bots far from the player rushing and building.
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
    // While running, the value fixed at start time is used, so changing the setting mid-round has
    // no effect until the next round. Otherwise: Automatisch asks Career, and a fixed choice
    // returns its index (0 Aus to 3 Schwer).
    return running ? roundLevel : auto() ? Career.autoLevel() : DIFF.index();
  }

  static float skill() {
    // Outside a round a fixed choice maps Aus and Leicht to skill 0, Mittel to 1 and Schwer to 2.
    // Bot code interpolates between these points.
    return running ? roundSkill : auto() ? Career.autoSkill() : Math.max(0, DIFF.index() - 1);
  }

  static String levelName(int lvl) {
    return LEVELS[Math.max(0, Math.min(3, lvl))];
  }

  static int difficulty() {
    // Turns levels 1–3 into 0–2, with Aus also giving 0. sharpBots compares against 2, which is
    // Schwer.
    return Math.max(0, level() - 1);
  }

  private static List<String> challengeLines() {
    // Builds the lines of the challenge info box: today's task, whether it is already done, and
    // the current rating with the level Automatisch would pick.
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
    // 9600 game ticks is 480 game seconds. From then on Schwer bots count as sharpened, which
    // happens earlier in real time at the faster speed settings.
    return difficulty() == 2 && gameTicks > 9600;
  }

  /**
   * The scenario hold time in seconds. scenarioTick counts down from the same 150.
   */
  static final int HOLD_SEC = 150;

    /** Spaltenform: welche Spalten (f, s) zur Fläche gehören. */
    interface Cols { boolean in(int f, int s); }

    static EntityPlayerMP player() {
        // Looks up the server-side entity of the local player by UUID. This returns null outside
        // singleplayer or before the player has joined the integrated server.
        MinecraftServer srv = server();
        UUID id = me();
        return srv == null || id == null ? null : srv.func_71203_ab().func_177451_a(id);
    }

    static boolean playerAlive() {
        EntityPlayerMP p = player();
        // False during the respawn countdown (respawnAt is not -1) and while in spectator after a
        // death, so bots and traps ignore a dead player.
        return p != null && respawnAt < 0 && p.field_71134_c.func_73081_b() == WorldSettings.GameType.SURVIVAL;
    }

    /** Nearest enemy of the bot within range of the given point, or null. */
    static EntityLivingBase nearestFoe(SimBot me, BlockPos around, double range) {
        // bd starts at range squared so that one squared-distance comparison both applies the
        // range limit and keeps the closest candidate.
        EntityLivingBase best = null;
        double bd = range * range;
        double ax = around.func_177958_n() + 0.5, ay = around.func_177956_o(), az = around.func_177952_p() + 0.5;
        EntityPlayerMP p = player();
        // The player is a target only for bots of other teams and only while alive. The helper
        // loop below uses the same rule, because helpers fight for the player's team.
        if (me.team != st.team && p != null && playerAlive()) {
            double d = p.func_70092_e(ax, ay, az);
            if (d < bd) { bd = d; best = p; }
        }
        for (Slot s : SLOTS) {
            SimBot o = s.bot;
            // Skips empty seats, dead bots and bots of the bot's own team, so teammates never
            // target each other.
            if (o == null || o.field_70128_L || o.team == me.team) continue;
            double d = o.func_70092_e(ax, ay, az);
            if (d < bd) { bd = d; best = o; }
        }
        if (me.team != st.team) {
            for (EntityLiving h : HELPERS) {
                if (h.field_70128_L) continue;
                double d = h.func_70092_e(ax, ay, az);
                if (d < bd) { bd = d; best = h; }
            }
        }
        return best;
    }

    static int alive(Team t) {
        // The player counts as one member of their team until eliminated. A seat counts until its
        // final kill, even while waiting to respawn.
        int n = (t == st.team && !playerOut) ? 1 : 0;
        for (Slot s : SLOTS) if (s.team == t && !s.out) n++;
        return n;
    }

    private static boolean hasMembers(Team t) {
        // The player's team always has members. Other teams have none when no seats were created
        // for them, which happens with bots off and for all but one enemy team in a scenario;
        // teamCheck and checkWin skip such teams.
        if (t == st.team) return true;
        for (Slot s : SLOTS) if (s.team == t) return true;
        return false;
    }

    /** Team whose bed the bot should attack, or null. */
    static Team pickTarget(SimBot me) {
        // The candidates are teams other than the bot's own that still have a bed and at least one
        // living member.
        List<Team> c = new ArrayList<>();
        for (Team t : ACTIVE)
            if (t != me.team && BED_ALIVE[t.ordinal()] && alive(t) > 0) c.add(t);
        if (c.isEmpty()) return null;
        // Enemy bots pick the player's team 60% of the time when it is a candidate, which is why
        // rushes tend to arrive at the player's bed. Otherwise the nearest remaining bed wins,
        // measured from the bot to the foot block.
        if (me.team != st.team && c.contains(st.team) && me.func_70681_au().nextFloat() < 0.6f)
            return st.team;
        Team best = null;
        double bd = Double.MAX_VALUE;
        for (Team t : c) {
            double d = me.func_174818_b(BEDS[t.ordinal()]);
            if (d < bd) { bd = d; best = t; }
        }
        return best;
    }

    static BlockPos bed(Team t) {
        return BED_ALIVE[t.ordinal()] ? BEDS[t.ordinal()] : null;
    }

    /** Wartepunkt auf der eigenen Insel fuer Verteidiger bzw. Rusher. */
    static BlockPos homeSpot(Team t, boolean defender) {
        // Defenders wait at f = -1, three blocks to the side; rushers wait further back at f = -5,
        // one block to the side. Both stand one block above the island surface.
        return defender ? local(t, -1, y0 + 1, 3) : local(t, -5, y0 + 1, 1);
    }

    /** Point at the island's side edge for leaving the island from the given position. */
    static BlockPos exitSpot(Team t, double x, double z) {
        // First converts the world position into the island's local frame by inverting local(): f
        // is the distance toward the middle and s the sideways offset. For example, with FACE (0,
        // 1) and the anchor at (0, 50), the position (2, 47) becomes f = 3, s = 2.
        int[] d = dir(t);
        int[] a = ANCHOR[t.ordinal()];
        double lx = x - (a[0] + 0.5), lz = z - (a[1] + 0.5);
        double f = -(d[0] * lx + d[1] * lz), s = d[1] * lx - d[0] * lz;
        int fi = (int) Math.max(0, Math.round(f));
        // edge is one column inside the widest row at this f that is solid on both sides, and side
        // takes the sign of s. If the bot is not yet at that edge it walks sideways along the same
        // f; if it already is, it goes two blocks past the island's front edge instead.
        int edge = sideAt(fi) - 1;
        int side = s < 0 ? -edge : edge;
        if (Math.abs(s) < edge - 0.4) return local(t, fi, y0 + 1, side);
        return local(t, isF + 2, y0 + 1, side);
    }

    private static int sideAt(int f) {
        // Scans from isS + 3 inward and returns the first s where both (f, s) and (f, -s) lie on
        // the island. When no such s exists down to 3, the answer is 3.
        Cols in = islandShape();
        for (int s = isS + 3; s > 2; s--)
            if (in.in(f, s) && in.in(f, -s)) return s;
        return 3;
    }

    static BlockPos islandCenter(Team t) {
        // Used as "home" by the trap checks (within 9 blocks), by bridgeToCut and by debug
        // helpers.
        return local(t, -1, y0 + 1, 0);
    }

    static boolean isMapBlock(BlockPos p) {
        return MAP.contains(p);
    }

    /** Naechste fehlende Verteidigungsposition am eigenen Bett, oder null. */
    static BlockPos missingDefense(SimBot b) {
        // Returns null once the bed is gone, so bots stop rebuilding a defense that no longer
        // protects anything.
        Team t = b.team;
        if (!BED_ALIVE[t.ordinal()]) return null;
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (BlockPos q : DEF.get(t.ordinal())) {
            // Erst nach der Build-Zeit der Schicht und nur mit Material auf Lager.
            Integer layer = DEF_LAYER.get(q);
            // Positions without a stored layer count as layer 1. Layers above 3 use the layer-3
            // build time because DEF_AT has only four slots.
            int l = layer == null ? 1 : layer;
            if (gameTicks < DEF_AT[t.ordinal()][Math.min(3, l)]) continue;
            BedDefenses.Mat mat = DEF_MAT.get(q);
            if (mat != null && DEF_STOCK[t.ordinal()][mat.ordinal()] <= 0) continue;
            // Also skips positions the bot itself has given up on, positions already filled, and
            // positions with any living entity inside the block, so a block is never placed into a
            // player or bot.
            if (b.skipsDefense(q)) continue;
            if (!b.field_70170_p.func_175623_d(q)) continue;
            if (!b.field_70170_p.func_72872_a(EntityLivingBase.class,
                    new AxisAlignedBB(q, q.func_177982_a(1, 1, 1))).isEmpty()) continue;
            // Innere Lagen zuerst.
            double d = b.func_174818_b(q) + l * 400;
            if (d < bd) { bd = d; best = q; }
        }
        return best;
    }

    /**
     * Block einer fremden Bruecke nahe der eigenen Insel, die der Bot abbauen soll, oder null.
     * Liefert den Block unter dem Gegner, wenn er in Reichweite ist, sonst den inselnahen Anfang der Bruecke.
     */
    static BlockPos bridgeToCut(SimBot b, EntityLivingBase foe) {
        // Only a foe standing 1.5 to 22 blocks beyond the island radius, measured horizontally
        // from the island center, and within 2.5 blocks of the island's walking height, counts as
        // being on a bridge.
        World w = b.field_70170_p;
        BlockPos c = islandCenter(b.team);
        double fx = foe.field_70165_t - c.func_177958_n() - 0.5, fz = foe.field_70161_v - c.func_177952_p() - 0.5;
        double fd = Math.sqrt(fx * fx + fz * fz), ir = islandRadius();
        if (fd < ir + 1.5 || fd > ir + 22 || Math.abs(foe.field_70163_u - (y0 + 1)) > 2.5) return null; // gleiche Insel oder zu weit
        // If the block under the foe is solid, is not a map block and lies within 4.4 blocks of
        // the bot (4.4² = 19.36), the bot can cut it right away.
        BlockPos under = new BlockPos(foe.field_70165_t, foe.field_70163_u - 0.5, foe.field_70161_v);
        if (!w.func_175623_d(under) && !MAP.contains(under) && b.func_70092_e(
                        under.func_177958_n() + 0.5, under.func_177956_o() + 0.5, under.func_177952_p() + 0.5) < 19.360000000000003) return under;
        // Vom Gegner zur Insel laufen; der letzte Block vor dem Inselrand ist der Anfang der Bruecke.
        BlockPos root = null;
        // Steps half a block at a time from the foe toward the island at the surface height. An
        // air gap resets root, and reaching a map block ends the walk, so root ends up as the
        // island-side end of the last unbroken run of placed blocks.
        for (double k = 0; k < fd; k += 0.5) {
            BlockPos q = new BlockPos(foe.field_70165_t - fx / fd * k, y0, foe.field_70161_v - fz / fd * k);
            if (MAP.contains(q)) break; // Inselrand erreicht
            if (w.func_175623_d(q)) root = null; else root = q;
        }
        if (root == null) return null;
        IBlockState s = w.func_180495_p(root);
        // A wool root in the bot's own team color belongs to its own team's bridge and is left
        // alone.
        if (s.func_177230_c() == Blocks.field_150325_L
                && s.func_177230_c().func_176201_c(s) == b.team.dye.func_176765_a()) return null; // eigene Bruecke
        return root;
    }

    /** The player hit a bot. */
    static void onPlayerHit(SimBot bot, float dmg) {
        // Only counts hits and damage for the round report; the damage itself is applied
        // elsewhere.
        stats.hitsDealt++;
        stats.dmgDealt += dmg;
    }

    /** A bot hit the player. */
    static void onBotHit(SimBot bot, float dmg) {
        stats.hitsTaken++;
        // Remembers the attacker's name and the game tick, so a void death within the next 200
        // game ticks credits this bot.
        lastHitBy = bot.func_95999_t();
        lastHitAt = gameTicks;
    }

    /** Sekunden bis zum ersten Rush, nach Skill und Rang gestaffelt. */
    private static int rushTime(int diff, int rank) {
        // The first rush time comes from recorded human rush times, scaled by a factor that
        // shrinks with skill and capped by a second skill-dependent limit (120/75/45 s). Each
        // later rank adds `gap` seconds on top of the capped value, plus 0–11 random seconds. For
        // example, with a 26 s gap and eight teams the gap becomes 15.6 s, so rank 2 adds 31.2 s.
        float sk = skill();
        float first = SimHumans.rushAt((float) SimBot.lerp(sk, 1.0, 0.6, 0.25)) * (float) SimBot.lerp(sk, 2.2, 1.3, 1.0);
        float gap = (float) SimBot.lerp(sk, 40.0, 26.0, 16.0) * (ACTIVE.size() == 8 ? 0.6f : 1f);
        return Math.round(Math.min(first, (float) SimBot.lerp(sk, 120.0, 75.0, 45.0))
                + rank * gap + new Random().nextInt(12));
    }

    private static void spawnBot(WorldServer w, Slot s) {
        // Imitation goes to an enemy rusher only, and only to the first such seat that spawns:
        // once imitateSlot is set, only that seat imitates again after a respawn. The "ich"
        // setting shows the clone under a fixed name.
        Team t = s.team;
        String shown = s.name;
        double[] prof = IMITATE.get().trim().isEmpty() ? null
                : RivalPatterns.profile(IMITATE.get().trim());
        boolean imitate = prof != null && t != st.team && s.role == 1
                && (imitateSlot == null || imitateSlot == s);
        if (imitate) {
            imitateSlot = s;
            shown = RivalPatterns.isSelf(IMITATE.get()) ? "Dein_Klon" : IMITATE.get().trim();
        }
        // member % 3 - 1 spreads seats over three columns (s = -1, 0, 1), so a fourth member
        // shares the first member's column.
        BlockPos p = local(t, -2, y0 + 1, s.member % 3 - 1);
        SimBot b = SimBot.create(w, shown, p.func_177958_n() + 0.5, p.func_177956_o(), p.func_177952_p() + 0.5, yawToCenter(t));
        b.team = t;
        b.role = s.role;
        if (imitate) b.imitate(shown, prof);
        // The visible name starts with the team color and the team's initial followed by a space.
        // botChat and other code cut at that first space to get the bare name.
        b.func_96094_a(t.color + t.name.charAt(0) + " " + t.color + shown);
        b.joinTeam();
        tag(b);
        if (b.role == 1) {
            // Allied rushers go at 60 s plus 40 s per rank; enemies use rushTime. Both are
            // converted to ticks and stretched by 2 - pAggro. An ally of rank 1 with pAggro 1
            // leaves after 100 s, or 2000 game ticks.
            long first = (long) ((t == st.team ? 60 + 40L * s.rushRank
                    : rushTime(level(), s.rushRank)) * 20L * (2.0f - b.pAggro));
            // Imitation: Rush-Zeitpunkt aus dem gemessenen Profil.
            if (b.imitates != null && prof[3] > 0) first = (long) (prof[2] / prof[3] * 20);
            // Fruehestens 15 s nach jetzt.
            b.rushAt = Math.max(first, gameTicks + 300);
            // Szenario: frueh rushen.
            if (scenario != null) b.rushAt = gameTicks < 20 ? (22 + 4L * s.rushRank) * 20L : gameTicks + 160;
        }
        // Setting the seat's bot marks the seat as occupied, which botTick and onBotDeath rely on
        // to find it again.
        s.bot = b;
    }

    /**
     * Plant die Verteidigung um das Bett des Teams: Positionen, Material und Build-Zeiten je Schicht.
     */
    private static void defendBed(WorldServer w, Team t, int layers) {
        // Draws one build time per shell, in ticks. For shell 1 that is the skill-dependent base
        // (22/14/8 s) plus 0–7 random seconds, times 20. Shells 2 and 3 open much later.
        Random r = new Random();
        float sk = skill();
        long[] at = DEF_AT[t.ordinal()];
        at[1] = (long) ((SimBot.lerp(sk, 22.0, 14, 8) + r.nextInt(8)) * 20L); // Schicht 1
        at[2] = (long) ((SimBot.lerp(sk, 150.0, 100, 70) + r.nextInt(30)) * 20L); // Schicht 2
        at[3] = (long) ((SimBot.lerp(sk, 260.0, 190, 140) + r.nextInt(40)) * 20L); // Schicht 3
        // Meist eine Variante aus SimDefenses, sonst eine zufaellige mit passender Schichtzahl.
        BedDefenses.Variant v = r.nextFloat() < 0.75f ? SimDefenses.pick(r, layers) : null;
        for (int tries = 0; tries < 300 && v == null; tries++) {
            BedDefenses.Variant c = BedDefenses.get(1 + r.nextInt(100));
            if (c.layers.length == layers) v = c;
        }
        if (v == null) return;
        BwLog.LOG.info("[Simulator] Verteidigung " + t + ": " + v.name() + (v.number > 1000 ? " (echt)" : ""));
        BlockPos foot = BEDS[t.ordinal()];
        int[] d = dir(t);
        // (hdx, hdz) is the head's offset from the foot. The head sits one block further toward
        // the middle, which is -FACE.
        int hdx = -d[0], hdz = -d[1];
        // Shell n is every position with Manhattan distance exactly n from the nearer bed half,
        // with dy ≥ 0. Nothing is planned below the bed, and positions already solid or already
        // planned are skipped.
        for (int n = 1; n <= layers; n++) {
            for (int dx = -n - 1; dx <= n + 1; dx++)
                for (int dz = -n - 1; dz <= n + 1; dz++)
                    for (int dy = 0; dy <= n; dy++) {
                    // Abstand zum naechsten der beiden Bettbloecke.
                    int dist = Math.min(Math.abs(dx) + Math.abs(dz) + dy,
                            Math.abs(dx - hdx) + Math.abs(dz - hdz) + dy);
                    BlockPos q = foot.func_177982_a(dx, dy, dz);
                    if (dist != n || !w.func_175623_d(q) || DEF_STATE.containsKey(q)) continue;
                    // The variant's layer pattern picks the material for each offset; dy + 1 is
                    // passed because the pattern counts heights from 1. The state is stored now
                    // and placed later by bots through defenseState.
                    BedDefenses.Mat mat = v.layers[n - 1].at(dx, dy + 1, dz, v.seed);
                    DEF_STATE.put(q, mat.state(t.dye));
                    DEF_MAT.put(q, mat);
                    DEF_LAYER.put(q, n);
                    DEF.get(t.ordinal()).add(q);
                }
        }
    }

    /** Material, von dem dem Team mehr fehlt als auf Lager ist, oder null. */
    static BedDefenses.Mat defenseNeed(Team t, int maxLayer) {
        // Looks up world 0 of the server. Without a server or without a bed there is nothing to
        // buy.
        if (!BED_ALIVE[t.ordinal()]) return null;
        WorldServer w = server() == null ? null : server().func_71218_a(0);
        if (w == null) return null;
        int[] missing = new int[BedDefenses.Mat.values().length];
        // Counts the empty positions of each material up to maxLayer whose build time has passed.
        // The first material, in enum order, whose shortage exceeds the team's stock is returned
        // for buying.
        for (BlockPos q : DEF.get(t.ordinal())) {
            Integer layer = DEF_LAYER.get(q);
            int l = layer == null ? 1 : layer;
            BedDefenses.Mat mat = DEF_MAT.get(q);
            if (mat == null || l > maxLayer) continue;
            if (gameTicks < DEF_AT[t.ordinal()][Math.min(3, l)]) continue;
            if (w.func_175623_d(q)) missing[mat.ordinal()]++;
        }
        for (BedDefenses.Mat m : BedDefenses.Mat.values())
            if (missing[m.ordinal()] > DEF_STOCK[t.ordinal()][m.ordinal()]) return m;
        return null;
    }

    /** Kauft eine Packung des Materials. */
    static void buyDefense(Team t, BedDefenses.Mat m) {
        // The pack size is looked up by material ordinal, so it depends on the enum's order: 16
        // for the first two materials, 12 for the third, 16 for the fourth and 4 for the last two.
        int[] pack = {16, 16, 12, 16, 4, 4};
        DEF_STOCK[t.ordinal()][m.ordinal()] += pack[m.ordinal()];
    }

    /** Verbraucht 1 Material aus dem Bestand (nicht unter 0). */
    static void defenseUsed(BlockPos q, Team t) {
        // Positions with no planned material cost nothing, and the stock never drops below 0.
        BedDefenses.Mat mat = DEF_MAT.get(q);
        if (mat != null) DEF_STOCK[t.ordinal()][mat.ordinal()] =
                Math.max(0, DEF_STOCK[t.ordinal()][mat.ordinal()] - 1);
    }

    /** Standplatz am Shop. */
    static BlockPos shopStand(Team t) {
        // The spot two blocks toward the item shop keeper (at s = -4) from the spawn line.
        return local(t, -2, y0 + 1, -3);
    }

    /** Platz am Generator. */
    static BlockPos forgeSpot(Team t) {
        return local(t, -6, y0 + 1, 0);
    }

    static IBlockState defenseState(BlockPos q, Team t) {
        // Positions outside the plan fall back to wool in the team's dye.
        IBlockState s = DEF_STATE.get(q);
        return s != null ? s : Blocks.field_150325_L.func_176203_a(t.dye.func_176765_a());
    }

    /** Ob alle Positionen der innersten Schicht stehen. */
    static boolean innerDefenseDone(Team t) {
        // No bed and no world both count as done, so callers move on instead of waiting forever.
        if (!BED_ALIVE[t.ordinal()]) return true;
        WorldServer w = server() == null ? null : server().func_71218_a(0);
        if (w == null) return true;
        for (BlockPos q : DEF.get(t.ordinal())) {
            Integer l = DEF_LAYER.get(q);
            // Only layer-1 positions are checked, along with positions without a stored layer,
            // which count as layer 1.
            if (l != null && l != 1) continue;
            if (w.func_175623_d(q)) return false;
        }
        return true;
    }

    /** Anzahl der Bloecke direkt am Bett. */
    private static int defenseAround(World w, Team t) {
        // Counts solid non-bed blocks at distance 1 from either bed half, at bed height and one
        // above. For a two-block bed that is at most eight positions: six around the sides and two
        // on top. The report stores this as the bed's defense.
        BlockPos foot = BEDS[t.ordinal()];
        int[] d = dir(t);
        int n = 0;
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = 0; dy <= 1; dy++) {
                    int dist = Math.min(Math.abs(dx) + Math.abs(dz) + dy,
                                    Math.abs(dx + d[0]) + Math.abs(dz + d[1]) + dy);
                    BlockPos q = foot.func_177982_a(dx, dy, dz);
                    if (dist != 1 || w.func_175623_d(q)) continue;
                    if (w.func_180495_p(q).func_177230_c() == Blocks.field_150324_C) continue; // das Bett selbst
                    n++;
                }
        return n;
    }

    static void onBotDeath(SimBot bot, DamageSource cause) {
        // Ignores deaths outside a round, and deaths of bots not created for a seat.
        if (!running || bot.team == null) return;
        // Seat of the dead bot.
        Slot slot = null;
        for (Slot s : SLOTS) if (s.bot == bot) slot = s;
        if (slot == null) return;
        slot.bot = null;
        Team t = bot.team;
        int i = t.ordinal();
        EntityPlayerMP sp = player();
        // The void damage source marks a fall-out death, which gets its own message and credit
        // rules.
        boolean voidDeath = cause == DamageSource.field_76380_i;
        // Void-Tod zaehlt fuer den letzten Angreifer der letzten 10 s.
        long recent = gameTicks - 200;
        // A void death counts for the player if the player's last hit was within 200 game ticks
        // and no later than the last bot attack. For example, a player hit at tick 1000, a bot hit
        // at 1050 and death at 1100 credit the bot, not the player.
        boolean byPlayer = SimBot.human(cause.func_76346_g())
                || (voidDeath && bot.lastHitByPlayer > recent && bot.lastHitByPlayer >= bot.lastAttackerTick);
        // Credit goes to a killer bot or tagged helper directly. For a void death, credit goes to
        // the last bot attacker if that attack came within 200 game ticks.
        String byBot = cause.func_76346_g() instanceof SimBot ? cause.func_76346_g().func_95999_t()
                : (cause.func_76346_g() != null && cause.func_76346_g().getEntityData().func_74764_b("bwsimUntil"))
                ? cause.func_76346_g().func_95999_t()
                : (voidDeath && bot.lastAttacker != null && bot.lastAttackerTick > recent) ? bot.lastAttacker : null;
        // A bot dying after its bed is gone is a final kill: the seat is marked out instead of
        // getting a respawn.
        boolean fin = !BED_ALIVE[i];
        String name = bot.func_95999_t();
        String killer = byPlayer && sp != null ? st.team.color + sp.func_70005_c_() : byBot;
        String how = voidDeath
                ? (killer != null ? "was knocked into the void by" : "fell into the void.")
                : (killer != null ? "was killed by" : "died.");
        if (sp != null) {
            SimShop.msg(sp, name + " \u00a77" + how
                    + (killer != null ? " " + killer + "\u00a77." : "")
                    + (fin ? " \u00a7b\u00a7lFINAL KILL!" : ""));
            if (byPlayer) {
                bot.say(1, 0.2f);
                // Kills by the player count and pay out.
                if (fin) { st.finals++; stats.finals++; } else { st.kills++; stats.kills++; }
                Random r = new Random();
                int iron = 4 + r.nextInt(20), gold = r.nextInt(5);
                sp.field_71071_by.func_70441_a(new ItemStack(Items.field_151042_j, iron));
                if (gold > 0) sp.field_71071_by.func_70441_a(new ItemStack(Items.field_151043_k, gold));
                sp.field_71069_bz.func_75142_b();
                SimShop.msg(sp, "\u00a7f+" + iron + " Iron" + (gold > 0 ? " \u00a76+" + gold + " Gold" : ""));
                SimShop.sound(sp, "random.orb", 1f);
            }
        }
        if (fin) {
            slot.out = true;
            teamCheck(t);
        } else {
            // The seat respawns after 100 game ticks: 5 s at normal speed, 1.25 s at the fastest.
            slot.respawnAt = gameTicks + 100;
        }
    }

    private static void teamCheck(Team t) {
        int i = t.ordinal();
        // A team is eliminated only once: its bed is gone, no member is left and it had members to
        // begin with. Teams that never had seats are never announced.
        if (TEAM_OUT[i] || BED_ALIVE[i] || alive(t) > 0 || !hasMembers(t)) return;
        TEAM_OUT[i] = true;
        EntityPlayerMP sp = player();
        if (sp != null) {
            SimShop.msg(sp, "");
            SimShop.msg(sp, "\u00a7f\u00a7lTEAM ELIMINATED > " + t.color + t.name + " Team \u00a7chas been eliminated!");
            SimShop.msg(sp, "");
        }
        checkWin();
    }

    private static void checkWin() {
        // Returns at the first enemy team that has members and is not out. If no enemy ever had
        // members (bots off), there is no victory, so a round without rivals only ends by time or
        // stop.
        boolean anyEnemy = false;
        for (Team t : ACTIVE) {
            if (t == st.team) continue;
            if (hasMembers(t)) { anyEnemy = true; if (!TEAM_OUT[t.ordinal()]) return; }
        }
        if (!anyEnemy) return; // no rivals at all → no victory screen
        EntityPlayerMP sp = player();
        if (sp != null) {
            title(sp, "\u00a76\u00a7lVICTORY!", "\u00a77" + tr("Alle Teams ausgeschaltet", "All teams eliminated"));
            SimShop.sound(sp, "mob.enderdragon.end", 1f);
        }
        // The result goes through endRound, which ignores it if another result was already
        // scheduled.
        endRound(1);
    }

    /** Countdown of the 2:30 rush scenario; holding the bed until zero wins the round. */
    private static void scenarioTick(EntityPlayerMP sp) {
        // The countdown uses game seconds, so the speed setting shortens the hold.
        int left = 150 - (int) (gameTicks / 20);
        // gameTicks grows by 1, 2 or 4 per tick, so exactly one tick in each game second has
        // gameTicks % 20 below that step. At step 4, for example, only the tick that lands on a
        // multiple of 20 passes, and each message is sent once.
        if (gameTicks % 20 < (SPEED.index() == 0 ? 1 : SPEED.index() == 1 ? 2 : 4)) {
            if (left == 149) {
                title(sp, "\u00a7c\u00a7l2er-Rush!",
                        "\u00a77" + tr("Halte dein Bett 2:" + String.format(Locale.ROOT, "%02d", 30) + " Minuten", "Hold your bed for 2:" + String.format(Locale.ROOT, "%02d", 30)));
                SimShop.msg(sp, "\u00a7e" + tr("Baue dein Bett ein \u2013 zwei Gegner kommen gleich gemeinsam!", "Defend your bed \u2013 two enemies are coming together!"));
            } else if (left > 0 && (left % 30 == 0 || left <= 5)) {
                SimShop.msg(sp, "\u00a7e" + tr("Noch ", "") + left + tr(" Sekunden halten!", " seconds to go!"));
            }
        }
        // Reaching zero with the bed still standing wins. endRound ignores any later win or loss.
        if (left <= 0 && BED_ALIVE[st.team.ordinal()]) {
            title(sp, "\u00a7a\u00a7l" + tr("BETT GEHALTEN!", "BED HELD!"), "\u00a77" + tr("Der 2er-Rush ist abgewehrt", "The 2-player rush is defeated"));
            SimShop.sound(sp, "mob.enderdragon.end", 1F);
            endRound(1);
        }
    }

    /** Chat line from a bot, prefixed with its team. */
    static void botChat(SimBot bot, String text) {
        EntityPlayerMP sp = player();
        if (sp == null || bot.team == null) return;
        String n = bot.func_95999_t();
        // Cuts off the color and team initial before the first space. A null name becomes "Bot",
        // and a name without a space is kept whole.
        n = n == null ? "Bot" : n.substring(n.indexOf(' ') + 1);
        SimShop.msg(sp, bot.team.color + "[" + bot.team.name.toUpperCase(Locale.ROOT) + "] " + n + "\u00a7f: " + text);
    }

    /** Called by a bot that destroyed the bed at the given position. */
    static void botBreaksBed(SimBot bot, BlockPos pos) {
        EntityPlayerMP sp = player();
        Team victim = bedTeam(pos);
        // Ignores positions that are not a bed, the bot's own bed, beds already gone, and calls
        // without a player present.
        if (sp == null || victim == null || victim == bot.team || !BED_ALIVE[victim.ordinal()]) return;
        if (victim == st.team) {
            // For the player's own bed, the surrounding blocks are measured before breakBed
            // removes anything, so the report sees the defense that was actually breached.
            stats.bedDefense = defenseAround(sp.field_70170_p, st.team);
            stats.bedLostAt = gameTicks / 20;
        }
        breakBed(sp.field_70170_p, victim);
        // Blank lines around the announcement.
        SimShop.msg(sp, "");
        if (victim == st.team) {
            SimShop.msg(sp, "\u00a7f\u00a7lBED DESTRUCTION > \u00a77Your Bed was destroyed by " + bot.func_95999_t() + "\u00a77!");
            bot.say(2, .4F);
            title(sp, "\u00a7c\u00a7lBED DESTROYED!", "\u00a7fYou will no longer respawn!");
            SimShop.sound(sp, "mob.wither.death", 1F);
        } else {
            SimShop.msg(sp, "\u00a7f\u00a7lBED DESTRUCTION > " + victim.color + victim.name + " Bed \u00a77was destroyed by " + bot.func_95999_t() + "\u00a77!");
            SimShop.sound(sp, "mob.enderdragon.growl", 1F);
        }
        SimShop.msg(sp, "");
        // Losing a bed can eliminate a team whose members are all out already.
        teamCheck(victim);
        // In the rush scenario, losing the own bed ends the round as a loss at once.
        if (scenario != null && victim == st.team) endRound(2);
    }

    /** Schedules the round end 100 ticks later; only the first result counts. */
    private static void endRound(int result) {
        // Only the first call counts, so a win scheduled during the 100-tick delay cannot be
        // overwritten by a later loss, or the reverse.
        if (endAt >= 0) return;
        endResult = result;
        endAt = ticks + 100L;
    }

    /** Completes the round statistics and reports the result. */
    private static void finishStats(int result) {
        // Works on the captured stats object, so a new round that replaces `stats` cannot mix
        // values into this report.
        SimReport.Stats s = stats;
        s.result = result;
        s.endAt = gameTicks / 20;
        s.difficulty = levelName(roundLevel);
        // Draft rounds report only to the draft and never touch the record, career or challenge.
        if (draftRound != 0) {
            RogueDraft.result(draftRound, result);
            return;
        }
        // Bed was never lost: measure its defense now.
        if (s.bedDefense < 0 && BEDS[st.team.ordinal()] != null) {
            MinecraftServer srv = server();
            if (srv != null) s.bedDefense = defenseAround(srv.func_71218_a(0), st.team);
        }
        int score = SimReport.score(s);
        int diff = roundLevel;
        boolean au = roundAuto;
        SimChallenge.Def ch = challenge;
        String sc = scenario;
        // Scenario results go to the training camp on the client thread and are kept out of the
        // record and the career.
        if (sc != null) {
            // Scenarios report to the training camp instead of the career.
            Minecraft.func_71410_x().func_152344_a(() -> TrainingCamp.rushDone(result, s.deaths, s.kills, (int) s.endAt));
            return;
        }
        // Bests and career are updated on the client thread.
        Minecraft.func_71410_x().func_152344_a(() -> {
            saveBest(result, s.endAt, score);
            Career.onSim(s, diff, au);
            if (ch != null) Career.onChallenge(ch, s);
        });
    }

    /** Records the round in the saved personal bests. */
    private static void saveBest(int result, long sec, int score) {
        // Wins update the fastest time, with 0 meaning no win yet. Losses are counted too. A
        // stopped round (result 0) changes neither count but can still raise the best mark.
        long[] b = best();
        if (result == 1) {
            b[0]++;
            if (b[2] == 0 || sec < b[2]) b[2] = sec;
        } else if (result == 2) b[1]++;
        b[3] = Math.max(b[3], score);
        // Written in the "wins;losses;fastest;best" format that best() reads back.
        BEST.set(b[0] + ";" + b[1] + ";" + b[2] + ";" + b[3]);
    }

    /** {wins, losses, fastest win sec, best mark}. */
    private static long[] best() {
        // Missing or malformed fields stay 0, so a corrupt or shorter value still yields four
        // numbers.
        long[] b = new long[4];
        String[] p = BEST.get().split(";");
        for (int i = 0; i < p.length && i < 4; i++) {
            try {
                b[i] = Long.parseLong(p[i].trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return b;
    }

    private static String bestText() {
        long[] b = best();
        // With no finished round on record, a placeholder line is shown instead of zeros.
        if (b[0] + b[1] == 0) return "\u00a78" + tr("noch keine Runde", "no round yet");
        return "\u00a7f" + b[0] + tr(" Siege\u00a77, \u00a7f", " wins\u00a77, \u00a7f") + b[1] + tr(" Niederlagen", " losses")
                + (b[2] > 0 ? tr("\u00a77, schnellster Sieg \u00a7f", "\u00a77, fastest win \u00a7f") + SimReport.time(b[2]) : "")
                + "\u00a77, beste Note \u00a7f" + b[3];
    }

    private static MinecraftServer server() {
        Minecraft mc = Minecraft.func_71410_x();
        // Returns the integrated server only in singleplayer, so every server-side path below is a
        // no-op on a remote server.
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }

    private static UUID me() {
        Minecraft mc = Minecraft.func_71410_x();
        // The local client player's UUID, used to find the matching server-side player.
        return mc.field_71439_g == null ? null : mc.field_71439_g.func_110124_au();
    }

    /** Starts a normal round unless another training mode is active. */
    public static void start() {
        // Another training mode being active blocks the start outright with a chat message and no
        // state change.
        if (IslandAdventures.active() || GravityLab.active() || ActiveLearning.active()) {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(new ChatComponentText(
                    tr("Beende zuerst dein Insel-Abenteuer oder Schwerkraft-Labor.",
                            "End your island adventure or gravity lab first.")));
            return;
        }
        // A running draft round is replaced by the normal round.
        if (draftRound != 0 && running) stop();
        RogueDraft.normalStart();
        nextDraft = 0L;
        // Raising startRequest makes any delayed start still waiting on real maps stale, so only
        // this start proceeds.
        startRequest++;
        start(false);
    }

    /** Starts a draft round if none is running and the token is valid. */
    static boolean startDraft(long token) {
        // Draft starts need the training world, no running round and a token that RogueDraft
        // accepts for the current player.
        if (running || !TrainingWorld.active() || !RogueDraft.validStart(token, player())) return false;
        nextDraft = token;
        startRequest++;
        start(false);
        return true;
    }

	/** Startet eine Simulator-Runde im gewählten Team-Modus. */
	private static void start(boolean mapsReady) {
		// stop() macht diesen Start ungültig.
		long request = startRequest, draftToken = nextDraft;
		// request and draftToken are read before anything else. The server task and the reload
		// callback compare their captured copies with the current values to detect a stop or a
		// newer start in between.
		Minecraft mc = Minecraft.func_71410_x();
		MinecraftServer srv = server();
		// Closes any open screen (such as the settings menu) so the round starts in game.
		mc.func_147108_a(null);
		// Without an integrated server or a client player the round cannot be built. A pending
		// draft is told it stopped so it does not wait forever.
		if (srv == null || mc.field_71439_g == null) {
			if (draftToken != 0) RogueDraft.stopped(draftToken);
			if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(new ChatComponentText(
				"\u00a7c[Simulator] " + tr("Nur im Einzelspieler verf\u00fcgbar.", "Singleplayer only.")));
			return;
		}
		// Laufende Trainings beenden.
		if (TrainingDrills.running() || TrainingArena.running()) TrainingDrills.stopAll();
		// Für die Prüfung im Server-Thread festhalten.
		final UUID id = me();
		final WorldClient clientWorld = mc.field_71441_e;
		// Nur beim ersten Start die alten Spielregeln sichern.
		final boolean fresh = !running;
		// Der Schwierigkeitsgrad DIESER Runde: fest gewählt, oder nach der Wertung.
		final boolean au = auto();
		// Level, skill and the automatic flag are fixed here and copied into the round fields
		// later, so the whole round runs at one difficulty.
		final int lvl = au ? Career.autoLevel() : DIFF.index();
		final float skl = au ? Career.autoSkill() : Math.max(0, lvl - 1);
		// Herausforderung und Szenario nur ohne Draft.
		final SimChallenge.Def ch = draftToken == 0 ? nextChallenge : null;
		// The queued challenge and scenario are taken and cleared at once, so they apply to
		// exactly one start, and draft rounds discard them.
		nextChallenge = null;
		final String sc = draftToken == 0 ? nextScenario : null;
		nextScenario = null;
		if (ch != null) mc.field_71439_g.func_145747_a(new ChatComponentText(
			"\u00a76\u00a7l\u2694 " + tr("Tages-Herausforderung: ", "Daily challenge: ")
				+ "\u00a7f" + SimChallenge.text(ch)));
		if (au) mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a77[Simulator] "
			+ tr("Bots automatisch: ", "Bots automatic: ") + "\u00a7f" + Lang.t(levelName(lvl))
			+ " \u00a78(" + tr("Wertung ", "rating ") + (int) Career.rating() + ")"));
		// The first attempt starts loading the real maps. A restart after loading passes mapsReady
		// so the load is not triggered again.
		if (draftToken == 0 && MAPK.index() == 5 && sc == null && !mapsReady) SimRealMaps.loadAsync();
		// While the maps are still loading, this call ends here. The callback restarts on the
		// client thread only if no stop or other start has raised startRequest in between.
		if (draftToken == 0 && MAPK.index() == 5 && SimRealMaps.loading() && sc == null) {
			// Noch am Einlesen: nach dem Laden von selbst neu starten.
			mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a7e[Simulator] "
				+ tr("Hypixel-Maps werden eingelesen \u2013 startet gleich von selbst \u2026",
					"Reading Hypixel maps \u2013 starts by itself in a moment \u2026")));
			SimRealMaps.whenLoaded(() -> Minecraft.func_71410_x().func_152344_a(() -> {
				if (request == startRequest) start(true);
			}));
			return;
		}
		// Echte Hypixel-Map gewählt UND vorhanden? (sonst generisch weiter)
		SimRealMaps.RealMap rm = draftToken == 0 && MAPK.index() == 5 && sc == null
			? SimRealMaps.pick(REAL_MAP.get(), new Random()) : null;
		// Loading the stored blocks can fail or return nothing. In that case the round falls back
		// to a procedural map and the chat says why.
		int[][] rb = rm == null ? null : SimRealMaps.loadBlocks(rm);
		if (draftToken == 0 && MAPK.index() == 5 && rb == null && sc == null) {
			rm = null;
			mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a7e[Simulator] "
				+ (SimRealMaps.loading()
					? tr("Die Hypixel-Maps werden noch eingelesen \u2013 diese Runde auf Kompakt.",
						"Hypixel maps are still loading \u2013 this round on Kompakt.")
					: tr("Noch keine echte Hypixel-Map \u2013 spiel ein paar Runden auf Hypixel. Diese Runde auf Kompakt.",
						"No real Hypixel map yet \u2013 play a few rounds on Hypixel. This round on Kompakt."))));
		}
		// A final copy, because the server task below captures it.
		final SimRealMaps.RealMap realMap = rm;
		// Dein Team: bei echter Map auf deren Team-Zahl gemappt, sonst nach der Team-Zahl der Einstellung.
		final Team team;
		// On a real map the chosen team is reduced modulo that map's team count. Otherwise it is
		// reduced modulo 4 unless eight teams are set, so Gray (index 7) on four teams becomes
		// Yellow (index 3).
		if (realMap != null) team = Team.values()[TEAM.index() % realMap.teams];
		else team = Team.values()[TEAMS.index() == 1 ? TEAM.index() : (TEAM.index() % 4)];
		// Die alte Map wird im Server-Thread abgeräumt.
		final String oldOrigin = ORIGIN.get();
		// Drafts and scenarios always use kind 0 (Kompakt). A real-map choice also maps to 0 here,
		// because the real path uses realParams instead.
		final int mk = draftToken == 0 && sc == null
			? (MAPK.index() == 6 ? MAP_N.length : (MAPK.index() == 5 ? 0 : MAPK.index())) : 0;
		// Scenarios always use four teams; real maps bring their own team count.
		final boolean eight = sc == null && (realMap != null ? realMap.teams == 8 : TEAMS.index() == 1);
		// Installs the simulated-latency handler before the round, so the Ping setting applies
		// from the first tick.
		SimLag.install(mc);
		// Bot data loads in the background and is read later by the bots. imitateSlot is cleared
		// so the imitation is reassigned to a seat of the new round.
		SimHumans.loadAsync(); SimDefenses.loadAsync(); RivalPatterns.loadAsync(); imitateSlot = null;
		// The draft token is consumed here, so a second start does not reuse it.
		nextDraft = 0;
		// Everything below touches the world, so it runs as one task on the server thread, after
		// the client-side checks above.
		srv.func_152344_a(() -> {
			// The player is looked up by UUID again on the server thread, because the client may
			// have left in the meantime.
			EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
			// Guard: Spielstand gewechselt, kein Server-Spieler, gestoppt oder ein anderes Lern-Modul
			// aktiv → abbrechen. cx/cz/y0 werden erst nach dieser Prüfung gesetzt.
			if (sp == null || request != startRequest || IslandAdventures.active() || GravityLab.active() || ActiveLearning.active()
					|| Minecraft.func_71410_x().field_71441_e != clientWorld
					|| (draftToken != 0 && !RogueDraft.validStart(draftToken, sp))) {
				// A rejected draft start is reported back so the draft is not left hanging.
				if (draftToken != 0) RogueDraft.stopped(draftToken);
				return;
			}
			// The map is built in the player's current world. stop() later clears it in the same
			// world.
			WorldServer w = (WorldServer) sp.field_70170_p;
			// Any bed design claimed by a previous round is released before building.
			BedDesignOwnBed.clear();
			// Alte Map abräumen.
			if (!oldOrigin.isEmpty()) clearAt(w, oldOrigin);
			// Only the first start of a chain saves the mode and rules; a restart inside a running
			// round keeps the values saved before the first one.
			if (fresh) {
				previousMode = sp.field_71134_c.func_73081_b();
				GameRules gr = w.func_82736_K();
				prevDaylight = gr.func_82767_a("doDaylightCycle");
				prevMobs = gr.func_82767_a("doMobSpawning");
			}
			// Map in ein freies Feld der Trainings-Welt legen.
			int[] at = TrainingWorld.zone(TrainingWorld.SIM, (int) Math.floor(sp.field_70165_t),
				(int) Math.floor(sp.field_70161_v));
			// The map center comes from the training world's zone for the simulator near the
			// player. cx and cz are only set after the guard has passed.
			cx = at[0];
			cz = at[1];
			// real and realBlocks must be set before layout(), because layout() branches on `real`
			// and realLayout reads realBlocks.
			real = realMap; realBlocks = rb;
			if (realMap != null) realParams(realMap); else mapParams(mk, eight);
			// Searches for a height where the whole square, radius blocks around the center and
			// from belowNow under to aboveNow over, is free. If none is found, the configured
			// arena height capped at 200 is used.
			int y = TrainingDrills.freeHeight(w, cx - radius, cz - radius, cx + radius, cz + radius,
				belowNow, aboveNow, (int) TrainingArena.HEIGHT.value());
			y0 = y > 0 ? y : Math.min(200, (int) TrainingArena.HEIGHT.value());
			// Wo die Karte steht.
			String origin = cx + "," + y0 + "," + cz + "," + radius + "," + belowNow + "," + aboveNow;
			// The origin is stored on the client thread in the format "x,y0,z,radius,below,above".
			// clearAt parses exactly that format on the next start or stop.
			Minecraft.func_71410_x().func_152344_a(() -> ORIGIN.set(origin));
			GameRules gr = w.func_82736_K();
			gr.func_82764_b("doDaylightCycle", "false");
			gr.func_82764_b("doMobSpawning", "false");
			// Daylight and mob spawning are switched off, and the time is fixed at 6000.
			w.func_72877_b(6000L);
			// Kein Regen, kein Gewitter.
			w.func_72912_H().func_76084_b(false);
			w.func_72912_H().func_76069_a(false);
			// Weather is switched off for 72000 ticks.
			w.func_72912_H().func_76080_g(72000);

			// The new State replaces the old one before any bot or build code runs, so everything
			// below sees the right team.
			st = new State(team);
			roundLevel = lvl; roundSkill = skl; roundAuto = au;
			challenge = ch;
			scenario = sc;
			draftRound = draftToken;
			// Set before building, so event handlers reacting to entities spawned during the build
			// already treat the round as running.
			running = true;
			long tb = System.nanoTime();
			SHOPS.clear();
			// Keeps the chunks around the map loaded for the whole round, with 8 blocks of margin.
			SimChunks.hold(w, cx, cz, radius + 8);
			// Bots far from the player stay visible only if the entity tracker reaches that far.
			widenTracking(w);
			// layout() must run before building, since local() depends on ANCHOR and FACE.
			// palette() must run before it because put() writes pBase and the other palette
			// states.
			layout();
			palette();
			// With bulk set, put() and spawnLater() only buffer their work until flushFast.
			bulk = true;
			if (real != null) {
				buildReal(w);
			} else build(w);
			// The player's own bed design is applied only when the chosen team is actually on this
			// map.
			if (ACTIVE.contains(team)) {
				// Eigenes Bett übernehmen.
				BedDesignOwnBed.claim(clientWorld, w, bed(team));
			}
			// Writes lighting and chunk data to clients and then spawns the buffered keepers and
			// holograms.
			flushFast(w);
			BwLog.LOG
					.info("[Simulator] Map " + mapName() + " gebaut: " + MAP.size() + " Blöcke in "
							+ (System.nanoTime() - tb) / 1_000_000L + " ms");
			// The round counters are reset after the build, so build time does not count as game
			// time.
			gameTicks = 0L; ticks = 0L; respawnAt = -1L; emTier = 1; diaTier = 1; nextEvent = 0;
			EGGS.clear(); PENDING_TNT.clear();
			stats = new SimReport.Stats(); statsDone = false; playerOut = false;
			endAt = -1L; lastHitAt = -1000L; lastHitBy = null;
			SLOTS.clear(); HELPERS.clear(); BUGS.clear(); PENDING_TOWERS.clear();
			Arrays.fill(TEAM_OUT, false);
			Arrays.fill(ENEMY_TRAP, false);
			// The old defense plan is cleared before defendBed below, which skips positions
			// already present in DEF_STATE.
			for (List<BlockPos> l : DEF) l.clear();
			DEF_STATE.clear(); DEF_LAYER.clear(); DEF_MAT.clear(); for (int[] s : DEF_STOCK) Arrays.fill(s, 0);
			trapReadyAt = 0;
			// Szenario: mindestens Mittel.
			int diff = sc != null ? Math.max(2, lvl) : lvl;
			// Teamgröße nach Modus; im Szenario immer zwei.
			int size = sc != null ? 2 : (MODE.index() == 0 ? 1 : MODE.index() == 1 ? 2 : (ACTIVE.size() == 8 ? 2 : 4));
			// In a scenario, only the first enemy team in ACTIVE order gets seats.
			boolean rushTeam = false;
			// Bei 8 Teams greifen mehr Gegner an.
			int rushers = ACTIVE.size() == 8 ? diff * 2 : diff;
			// Example for Mittel, four teams and Doppel with the player on Red: Red gets one ally,
			// and Blue, Green and Yellow get two bots each. rushers is 2, so Blue's and Green's
			// first members rush (ranks 0 and 1) while Yellow's first member defends, as does
			// every second member.
			List<String> names = new ArrayList<>(Arrays.asList(BOT_NAMES));
			Collections.shuffle(names);
			int k = 0, enemyIdx = 0, rank = 0, allyRank = 0;
			for (Team t : ACTIVE) {
				boolean mine = t == team;
				// The player fills one seat of their own team. With bots off, enemy teams stay
				// empty.
				int members = mine ? size - 1 : (diff == 0 ? 0 : size);
				if (sc != null) {
					// Szenario: nur ein gegnerisches Team, mit zwei Angreifern.
					members = (!mine && !rushTeam) ? 2 : 0;
					// Marks that the scenario's one enemy team has been given its two seats.
					rushTeam |= members > 0;
				}
				for (int m = 0; m < members; m++) {
					// Allies follow ALLY: defend, attack, or mixed, where even members defend and
					// odd members attack. Enemies: member 0 rushes on the first `rushers` enemy
					// teams, odd members defend and other even members rush.
					int role = sc != null ? 1
						: mine ? (ALLY.index() == 0 ? 0 : ALLY.index() == 1 ? 1 : (m % 2 == 0 ? 0 : 1))
						: (m == 0 ? (enemyIdx < rushers ? 1 : 0) : (m % 2 == 1 ? 0 : 1));
					// Allies and enemies have separate rank counters, so both sides start
					// staggering at rank 0.
					int r = role == 1 ? (mine ? allyRank++ : rank++) : 0;
					// Seats beyond the name list are named "Bot" plus their number.
					String n = k < names.size() ? names.get(k) : ("Bot" + (k + 1));
					k++;
					SLOTS.add(new Slot(t, n, role, r, m));
				}
				// Enemy teams with seats plan as many defense layers as the difficulty number, and
				// from Schwer on they also get a trap. The player's team plans one layer only when
				// it has bot allies.
				if (!mine && members > 0) {
					// Gegner verteidigen ihr Bett je nach Schwierigkeit.
					defendBed(w, t, diff - 1 + 1);
					// Ab Schwer hat der Gegner eine Falle.
					ENEMY_TRAP[t.ordinal()] = diff >= 3;
					// enemyIdx counts enemy teams that have seats, which limits how many enemy
					// first members rush.
					enemyIdx++;
				} else if (mine && members > 0) defendBed(w, t, 1); // eigenes Bett: eine Schicht
			}
			// Bots spawn after all seats exist, so spawnBot sees the final rush ranks and
			// imitateSlot has one candidate order.
			for (Slot s : SLOTS) spawnBot(w, s);
			// Überlebensmodus, Enderkiste leeren.
			sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
			// Clears the player's ender chest for the round.
			sp.func_71005_bN().func_174888_l();
			// spawn() clears the inventory and gives the starting gear from the new State.
			spawn(sp);
			// Der Rogue-Lauf gibt seine Ausrüstung.
			if (draftToken != 0) RogueDraft.loadout(draftToken, sp);
			// The scenario adds a sword, team-colored wool and two other block stacks on top of
			// the normal spawn gear, then syncs the inventory.
			if (sc != null) {
				// Szenario-Ausrüstung: Schwert und Blöcke (Wolle in Teamfarbe).
				sp.field_71071_by.func_70441_a(new ItemStack(Items.field_151052_q));
				sp.field_71071_by.func_70441_a(new ItemStack(Blocks.field_150325_L,
					64, team.dye.func_176765_a()));
				sp.field_71071_by.func_70441_a(new ItemStack(Blocks.field_150377_bs, 24));
				sp.field_71071_by.func_70441_a(new ItemStack(Blocks.field_150344_f, 16));
				sp.field_71069_bz.func_75142_b();
			}
			// Scoreboard neu aufbauen.
			removeBoard(w);
			// The sidebar is removed and built again so no objective from an earlier round
			// remains.
			board(w);
			// Willkommen + Anleitung (wie im Spiel)
			title(sp, "§e§lBED WARS", "§7Simulator · Team " + team.color + team.name);
			// The welcome banner is sent to chat.
			SimShop.msg(sp, "\u00a7a\u00a7l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
			SimShop.msg(sp, "                      §f§lBed Wars");
			SimShop.msg(sp, "§e§l  Protect your bed and destroy the enemy beds.");
			SimShop.msg(sp, "§e§l   Upgrade yourself and your team by collecting");
			SimShop.msg(sp, "§e§l Iron, Gold, Emerald and Diamond from generators");
			SimShop.msg(sp, "§e§l          to access powerful upgrades.");
			SimShop.msg(sp, "\u00a7a\u00a7l\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac");
		});
	}

	/** Beendet die Runde, räumt die Map ab und stellt den Spieler wieder her. */
	public static void stop() {
		// Notifies the practice system that the simulator stopped.
		AcademyPractice.onTrainerStopped("simulator");
		// Ein noch ausstehender Start verfällt.
		startRequest += 1L;
		// Any draft token not yet used is dropped. stoppedDraft keeps the running one for the
		// callback at the end.
		nextDraft = 0;
		long stoppedDraft = draftRound;
		MinecraftServer srv = server();
		UUID id = me();
		// Writes the statistics once, as result 0, unless the round end already wrote them.
		if (running && !statsDone) {
			statsDone = true;
			finishStats(0);
		}
		// Auswertung nur für Runden ohne Draft, die lange genug liefen.
		if (running && stoppedDraft == 0 && stats.endAt >= 30L) {
			// The report opens on the client thread, and only for non-draft rounds that lasted at
			// least 30 game seconds.
			SimReport.Stats s = stats;
			Minecraft.func_71410_x()
					.func_152344_a(() -> Minecraft.func_71410_x().func_147108_a(new SimReport.Screen(s)));
		}
		// running goes false before the world cleanup, so the tick and event handlers stop acting
		// on the round right away.
		running = false;
		draftRound = 0;
		BedDesignOwnBed.clear();
		// Without a server or player nothing in the world can be cleaned up. The draft still gets
		// its stop notice.
		if (srv == null || id == null) {
			if (stoppedDraft != 0) RogueDraft.stopped(stoppedDraft);
			return;
		}
		// The origin is captured before ORIGIN is cleared, and the server task clears the map at
		// that origin.
		String origin = ORIGIN.get();
		Minecraft.func_71410_x().func_152344_a(() -> ORIGIN.set(""));
		srv.func_152344_a(() -> {
			// The player may have left; the cleanup still runs in world 0 in that case.
			EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
			// The map stands in the player's world, where start() built it.
			WorldServer w = sp != null ? (WorldServer) sp.field_70170_p : srv.func_71218_a(0);
			// Sidebar first, then all blocks and entities in the map area, then the chunk hold is
			// released and the shop list dropped.
			removeBoard(w);
			long tc = System.nanoTime();
			clearAt(w, origin);
			SimChunks.release();
			SHOPS.clear();
			BwLog.LOG.info("[Simulator] aufgeräumt in " + (System.nanoTime() - tc) / 1_000_000L + " ms");
			GameRules gr = w.func_82736_K();
			// The rules are restored only if they were saved, i.e. after a start that passed the
			// guard.
			if (prevDaylight != null) {
				gr.func_82764_b("doDaylightCycle", prevDaylight);
				gr.func_82764_b("doMobSpawning", prevMobs);
			}
			if (sp != null) {
				// Any open container is closed before the inventory and ender chest are cleared,
				// so no simulator item stays behind.
				if (sp.field_71070_bA != sp.field_71069_bz) sp.func_71053_j();
				sp.field_71071_by.func_174888_l();
				sp.func_71005_bN().func_174888_l();
				sp.func_70674_bp();
				// The saved game mode is restored if one was saved.
				if (previousMode != null) sp.func_71033_a(previousMode);
				// Auf den Boden in der Mitte der alten Map setzen.
				BlockPos ground = w.func_175672_r(new BlockPos(cx, 0, cz));
				// The player is set down on the ground at the old map center, with the same yaw.
				tp(sp, cx + 0.5, ground.func_177956_o() + 0.1, cz + 0.5, sp.field_70177_z);
				sp.field_71069_bz.func_75142_b();
			}
			// The saved mode and rules are cleared so the next first start saves them again.
			previousMode = null;
			prevMobs = null;
			prevDaylight = null;
			// Cleared last, after clearAt has used the current geometry.
			MAP.clear();
			GENS.clear();
			SLOTS.clear();
			HELPERS.clear();
			// The draft learns the round stopped only after the world is clean.
			if (stoppedDraft != 0) RogueDraft.stopped(stoppedDraft);
		});
	}

    /* Ma\u00dfe je Map-Typ: [dist, latOff, isF, isB, isS, flanke4, flanke8, dia]. */
    private static void mapParams(int k, boolean eight) {
        // One row per procedural kind, indexed by mapKind.
        int[][] meß = {
                /* Kompakt  */ {50, 22, 6, 8, 6, 30, 42, 3},
                /* Archipel */ {72, 30, 7, 9, 8, 46, 58, 5},
                /* Festung  */ {64, 28, 7, 9, 7, 40, 52, 4},
                /* Gigant   */ {88, 36, 8, 10, 9, 58, 72, 6},
                /* Ring     */ {62, 28, 7, 9, 7, 38, 50, 4}
        };
        // Kinds at or past MAP_N.length are drawn at random at every build.
        java.util.Random rnd = new java.util.Random();
        // Ab MAP_N.length: zuf\u00e4lliger Typ, bei jedem Aufbau neu gezogen.
        if (k >= MAP_N.length) k = rnd.nextInt(MAP_N.length);
        // New shape phases, lobe orientation and Kompakt corner cut for each build, so shapes vary
        // between rounds.
        for (int i = 0; i < PH.length; i++) PH[i] = rnd.nextDouble() * Math.PI * 2;
        lobesOnAxes = rnd.nextBoolean();
        chamfer = rnd.nextInt(3);
        // The kind is clamped to the table, so an out-of-range value falls back to the nearest
        // row.
        int[] m = meß[Math.max(0, Math.min(meß.length - 1, k))];
        mapKind = Math.max(0, Math.min(MAP_N.length - 1, k));
        // Clearing `real` keeps islandShape and mapName on the procedural path.
        real = null; // Umschalten = prozedural neu
        // Procedural maps reserve 26 blocks below and 30 above the base height.
        belowNow = 26; aboveNow = 30;
        dist = m[0]; latOff = m[1]; isF = m[2]; isB = m[3]; isS = m[4];
        // The diamond distance depends on the team count: for Kompakt, 30 with four teams and 42
        // with eight.
        diaD = eight ? m[6] : m[5]; diaR = m[7];
        // The radius covers the farthest island plus a margin, with 66 as the minimum. Gigant
        // gives 88 + 10 + 6 = 104, while Kompakt's 64 is raised to 66.
        radius = Math.max(66, dist + isB + 6);
    }

    /** Halbe Insel-Breite f\u00fcr die Messung (Mitte \u00b1 dieser Betrag). */
    static double islandRadius() { return Math.max(isS, isF) + 1.5; }

    private static void layout() {
        // ACTIVE is rebuilt for each build, so the team set follows the TEAMS setting or the real
        // map.
        ACTIVE.clear();
        // Reale Maps legen die Teams selbst an.
        if (real != null) { realLayout(); return; }
        // With four teams each team gets its own axis. With eight teams, teams i and i + 1 share
        // axis i / 2: Red and Blue both face +z, shifted -latOff and +latOff to the side.
        int n = TEAMS.index() == 1 ? 8 : 4;
        int[][] dirs = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
        for (int i = 0; i < n; i++) {
            Team t = Team.values()[i];
            ACTIVE.add(t);
            int[] k = dirs[n == 4 ? i : i / 2];
            // Bei 8 Teams teilen sich je zwei Teams eine Achse, seitlich versetzt.
            int off = n == 4 ? 0 : (i % 2 == 0 ? -latOff : latOff);
            FACE[i] = k;
            // The anchor is dist out along the axis, plus the sideways shift. For Kompakt with
            // eight teams, Red's anchor is (cx - 22, cz + 50).
            ANCHOR[i] = new int[] {cx + k[0] * dist + k[1] * off,
                                   cz + k[1] * dist - k[0] * off};
        }
    }

    /** Blockpalette je nach Map-Stil. */
    private static void palette() {
        // Each style sets all eight palette states. Any index not matched by 1–3 gets the default
        // (Klassisch) set.
        switch (STYLE.index()) {
            case 1:
                pBase = Blocks.field_150322_A.func_176223_P(); pDirt = Blocks.field_150354_m.func_176223_P();
                pCenter = Blocks.field_150322_A.func_176203_a(2); pCenter2 = Blocks.field_150322_A.func_176203_a(1);
                pRing = Blocks.field_180395_cM.func_176223_P(); pSpawn = Blocks.field_150344_f.func_176203_a(4);
                pPillar = Blocks.field_150322_A.func_176203_a(1); pSlab = Blocks.field_150333_U.func_176203_a(1); break;
            case 2:
                pBase = Blocks.field_150403_cj.func_176223_P(); pDirt = Blocks.field_150433_aE.func_176223_P();
                pCenter = Blocks.field_150433_aE.func_176223_P(); pCenter2 = Blocks.field_150403_cj.func_176223_P();
                pRing = Blocks.field_150371_ca.func_176223_P(); pSpawn = Blocks.field_150344_f.func_176203_a(2);
                pPillar = Blocks.field_150403_cj.func_176223_P(); pSlab = Blocks.field_150333_U.func_176203_a(7); break;
            case 3:
                pBase = Blocks.field_150424_aL.func_176223_P(); pDirt = Blocks.field_150425_aM.func_176223_P();
                pCenter = Blocks.field_150385_bj.func_176223_P(); pCenter2 = Blocks.field_150424_aL.func_176223_P();
                pRing = Blocks.field_150371_ca.func_176223_P(); pSpawn = Blocks.field_150344_f.func_176203_a(5);
                pPillar = Blocks.field_150385_bj.func_176223_P(); pSlab = Blocks.field_150333_U.func_176203_a(6); break;
            default:
                pBase = Blocks.field_150348_b.func_176223_P(); pDirt = Blocks.field_150346_d.func_176223_P();
                pCenter = Blocks.field_150417_aV.func_176223_P(); pCenter2 = Blocks.field_150417_aV.func_176203_a(1);
                pRing = Blocks.field_150371_ca.func_176223_P(); pSpawn = Blocks.field_150344_f.func_176203_a(1);
                pPillar = Blocks.field_150371_ca.func_176203_a(2);
                pSlab = Blocks.field_150333_U.func_176203_a(5);
        }
    }

    /** Richtung des Teams von der Mitte nach au\u00dfen. */
    private static int[] dir(Team t) { return FACE[t.ordinal()]; }

    /** vorn = Bl\u00f6cke zur Mitte, links = Bl\u00f6cke seitlich. */
    private static net.minecraft.util.BlockPos local(Team t, int vorn, int y, int links) {
        // Turns local coordinates into world positions. Positive vorn moves against FACE, toward
        // the middle, and links moves sideways. With FACE (0, 1) and anchor (0, 50), local(t, 2,
        // y, 3) gives (3, y, 48).
        int[] k = FACE[t.ordinal()];
        int[] a = ANCHOR[t.ordinal()];
        return new net.minecraft.util.BlockPos(
                a[0] - k[0] * vorn + k[1] * links, y, a[1] - k[1] * vorn - k[0] * links);
    }

    /**
     * Returns the yaw that faces against FACE, toward the map center. FACE (0, 1) gives atan2(0,
     * -1) = 180 degrees.
     */
    private static float yawToCenter(Team t) {
        int[] k = dir(t);
        // Minecraft yaw 0 faces +z, so the x component goes first and -z second in atan2.
        return (float) Math.toDegrees(Math.atan2(k[0], -k[1]));
    }

    /** L\u00f6scht ein fr\u00fcher gebautes Minispiel: alle Bl\u00f6cke im Bereich, eigene Entit\u00e4ten
       und dort liegengebliebene Reste. */
    private static void clearAt(net.minecraft.world.WorldServer world, String xyzr) {
        // Parses "x,y,z[,radius[,below,above]]". Fewer than three fields, or unparsable
        // coordinates, clear nothing. Below and above are only read when all six fields are
        // present.
        String[] s = xyzr.split(",");
        if (s.length < 3) return;
        final int x, y, z; int r;
        try {
            x = Integer.parseInt(s[0].trim());
            y = Integer.parseInt(s[1].trim());
            z = Integer.parseInt(s[2].trim());
            r = s.length >= 4 ? parseOr(s[3], 66) : 66;
        } catch (NumberFormatException ignore) { return; }
        // Six blocks of margin around the stored radius.
        r += 6; // komplette Insel inkl. Rand
        int below = s.length >= 6 ? parseOr(s[4], 6) : 6;
        int above = s.length >= 6 ? parseOr(s[5], 30) : 30;
        net.minecraft.util.AxisAlignedBB zone = new net.minecraft.util.AxisAlignedBB(
                x - r, y - Math.max(40, below + 10), z - r, x + r + 1, y + above + 8, z + r + 1);
        // Iterates over a copy, because removing entities changes the world's list.
        for (net.minecraft.entity.Entity e : new java.util.ArrayList<>(world.field_72996_f)) {
            // Everything tagged by this class is removed wherever it is. Untagged items, arrows,
            // TNT, fireballs and chickens go only inside the zone.
            if (e.getEntityData().func_74767_n("bwsim")) { e.func_70106_y(); continue; } // alle EIGENEN
            // Im Bereich liegengebliebene Items, Pfeile, TNT, Feuerb\u00e4lle und H\u00fchner fallen weg.
            boolean junk = zone.func_72318_a(new net.minecraft.util.Vec3(e.field_70165_t, e.field_70163_u, e.field_70161_v))
                    && (e instanceof net.minecraft.entity.item.EntityItem
                    || e instanceof net.minecraft.entity.projectile.EntityArrow
                    || e instanceof net.minecraft.entity.item.EntityTNTPrimed
                    || e instanceof net.minecraft.entity.projectile.EntityLargeFireball
                    || e instanceof net.minecraft.entity.passive.EntityChicken);
            if (junk) e.func_70106_y();
        }
        net.minecraft.util.BlockPos.MutableBlockPos q = new net.minecraft.util.BlockPos.MutableBlockPos();
        net.minecraft.block.state.IBlockState AIR = Blocks.field_150350_a.func_176223_P();
        // Clearing goes through fastSet in bulk mode, the same buffered path as building, and is
        // sent out by flushFast.
        bulk = true; // gepuffert r\u00e4umen wie beim Bau
        // The cleared block range is kept within world heights 1–255, with a few blocks of margin
        // beyond the stored extents.
        int y0 = Math.max(1, y - below - 4), y1 = Math.min(255, y + above + 6);
        for (int gx = x - r; gx <= x + r; gx++) {
            for (int gz = z - r; gz <= z + r; gz++) {
                q.func_181079_c(gx, y, gz);
                // Chunk laden, falls er noch nicht geladen ist.
                if (!world.func_175667_e(q)) world.func_72863_F().func_73154_d(gx >> 4, gz >> 4);
                for (int gy = y0; gy <= y1; gy++) {
                    q.func_181079_c(gx, gy, gz);
                    // Only non-air blocks are written, which skips the empty sections of the
                    // volume.
                    if (world.func_180495_p(q).func_177230_c() != Blocks.field_150350_a)
                        fastSet(world, new net.minecraft.util.BlockPos(gx, gy, gz), AIR);
                }
            }
        }
        flushFast(world);
    }
    private static int parseOr(String s, int d) {
        // Falls back to the given default for any unparsable field.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return d; }
    }

    /** Anzeigename der aktuellen Map. */
    static String mapName() {
        // Real maps show their own name; procedural kinds are clamped into MAP_N.
        if (mapKind == MAP_N.length && real != null) return real.name();
        return MAP_N[Math.max(0, Math.min(MAP_N.length - 1, mapKind))];
    }

    /** Setzt einen Block direkt oder gepuffert im Massensatz und merkt ihn in MAP. */
    private static void put(net.minecraft.world.World world, net.minecraft.util.BlockPos p, net.minecraft.block.state.IBlockState s) {
        // Every put() position joins MAP, whether it was written directly or buffered, so the
        // protection covers the whole build.
        if (bulk) fastSet(world, p, s); else world.func_180501_a(p, s, 2);
        MAP.add(p);
    }

    /**
     * Schneller Massen-Setzer: schreibt direkt in den Chunk-Block-Speicher statt \u00fcber den
     * normalen Setz-Pfad der Welt. Licht und Chunk-Versand folgen am Ende gesammelt in flushFast.
     */
    private static void fastSet(net.minecraft.world.World world, net.minecraft.util.BlockPos p, net.minecraft.block.state.IBlockState s) {
        // Writes straight into the chunk's block storage. The world's normal set path is used only
        // for positions outside 0–255 and for blocks with tile entities, old or new.
        net.minecraft.block.Block b = s.func_177230_c();
        // TileEntity-Bl\u00f6cke oder au\u00dferhalb der Welth\u00f6he: normaler Pfad.
        if (p.func_177956_o() < 0 || p.func_177956_o() > 255 || b.hasTileEntity(s)
                || world.func_180495_p(p).func_177230_c().hasTileEntity(world.func_180495_p(p))) {
            world.func_180501_a(p, s, 2); return;
        }
        net.minecraft.world.chunk.Chunk c = world.func_175726_f(p);
        net.minecraft.world.chunk.storage.ExtendedBlockStorage[] arr = c.func_76587_i();
        int si = p.func_177956_o() >> 4;
        // An empty 16-block section is created only when a non-air block goes into it. Writing air
        // into a missing section is skipped.
        if (arr[si] == null) {
            if (b == Blocks.field_150350_a) return; // Luft in leerer Scheibe: nichts zu tun
            // The new section gets sky light unless the world has no sky.
            arr[si] = new net.minecraft.world.chunk.storage.ExtendedBlockStorage(si << 4, !world.field_73011_w.func_177495_o());
        }
        int lx = p.func_177958_n() & 15, ly = p.func_177956_o() & 15, lz = p.func_177952_p() & 15;
        // If the old block gave light, or the new one does, the position is queued for relighting,
        // so removed light sources do not leave glowing air.
        if (arr[si].func_150819_a(lx, ly, lz).func_149750_m() > 0) LIGHTS.add(p); // altes Licht zur\u00fccksetzen
        arr[si].func_177484_a(lx, ly, lz, s);
        // The chunk is remembered so flushFast can rebuild its data and resend it.
        TOUCHED.put(net.minecraft.world.ChunkCoordIntPair.func_77272_a(c.field_76635_g, c.field_76647_h), c);
        if (b.func_149750_m() > 0) LIGHTS.add(p);
    }

    /** Licht neu berechnen, Chunks an die Spieler senden, vorgemerkte Entit\u00e4ten spawnen. */
    private static void flushFast(net.minecraft.world.WorldServer world) {
        // Bulk ends first, so the entity spawns at the end take the normal path.
        bulk = false;
        for (net.minecraft.world.chunk.Chunk c : TOUCHED.values()) {
            // Chunk-Daten nach dem Massensatz auffrischen.
            c.func_76603_b();
            c.func_76630_e();
        }
        // Blocklicht an den gemerkten Stellen neu berechnen.
        for (net.minecraft.util.BlockPos lp : LIGHTS)
            world.func_180500_c(net.minecraft.world.EnumSkyBlock.BLOCK, lp);
        // Each touched chunk is sent whole to every player watching it, because the direct writes
        // sent no block updates.
        for (net.minecraft.entity.player.EntityPlayerMP pl : world.func_73046_m().func_71203_ab().field_72404_b)
            for (net.minecraft.world.chunk.Chunk c : TOUCHED.values())
                if (world.func_73040_p().func_72694_a(pl, c.field_76635_g, c.field_76647_h))
                    pl.field_71135_a.func_147359_a(new net.minecraft.network.play.server.S21PacketChunkData(c, true, 0xFFFF));
        TOUCHED.clear();
        LIGHTS.clear();
        // Client-Renderer nach kurzer Verz\u00f6gerung neu laden.
        reloadRenderAt = System.currentTimeMillis() + 1500;
        // The buffered entities join only now, after their chunks exist on the client.
        for (net.minecraft.entity.Entity e : LATER) world.func_72838_d(e);
        LATER.clear();
    }


    /** Tracking-Weite des EntityTrackers per Reflection auf die Sichtweite anheben. */
    private static void widenTracking(net.minecraft.world.WorldServer world) {
        // The tracking threshold is raised to the server's view distance, if it is lower. Any
        // failure is only logged, and the round runs with the default range.
        try {
            int range = world.func_73046_m().func_71203_ab().func_72372_a();
            java.lang.reflect.Field f = net.minecraftforge.fml.relauncher.ReflectionHelper.findField(
                    net.minecraft.entity.EntityTracker.class, "maxTrackingDistanceThreshold", "field_72792_d");
            if (f.getInt(world.func_73039_n()) < range) f.setInt(world.func_73039_n(), range);
        } catch (Throwable t) {
            de.dranetor.client.core.BwLog.LOG.warn("[Simulator] \u00dcbertragungsweite nicht angepasst: " + t);
        }
    }

    /** Client-Seite: Renderer neu laden. Nur aktiv, wenn gepuffert wurde. */
    @net.minecraftforge.fml.common.eventhandler.SubscribeEvent
    public void onClientTickRender(net.minecraftforge.fml.common.gameevent.TickEvent.ClientTickEvent e) {
        // Runs once per scheduled reload, at the end of the client tick. The flag is cleared
        // before the reload, so it happens only once.
        if (e.phase != net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END
                || reloadRenderAt == 0 || System.currentTimeMillis() < reloadRenderAt) return;
        reloadRenderAt = 0;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        // Renderer und Welt m\u00fcssen vorhanden sein
        if (mc.field_71438_f != null && mc.field_71441_e != null) mc.field_71438_f.func_72712_a();
    }

    /** W\u00e4hrend des Massensatzes wird die Entit\u00e4t erst in flushFast gespawnt. */
    private static void spawnLater(net.minecraft.world.WorldServer world, net.minecraft.entity.Entity e) {
        // During a build the entity is buffered, so it joins after the blocks are sent.
        if (bulk) LATER.add(e); else world.func_72838_d(e);
    }

    /** Wobble, deterministisch aus Winkel und den Zufallsphasen PH. */
    private static double wobble(double a, int freq, int seed) {
        // Three harmonics with weights 1, 1/2 and 1/3. Their sum stays within about ±1.83, so
        // dividing by 1.83 keeps the result within about ±1. Each seed reads its own phases from
        // PH, giving stable wavy edges per build.
        double w = 0;
        for (int k = 1; k <= 3; k++)
            w += Math.sin(a * freq * k + PH[(seed * 3 + k) % PH.length]) / k;
        return w / 1.83;
    }

    /** Abstand vom Plattenrand nach innen (1 = Randblock), h\u00f6chstens max + 1. */
    private static int edgeDist(Cols in, int f, int s, int max) {
        // Grows square rings around (f, s) and returns the first ring distance that reaches a
        // column outside the shape. A border column returns 1; a column with no outside column
        // within `max` returns max + 1.
        for (int d = 1; d <= max; d++)
            for (int k = -d; k <= d; k++)
                if (!in.in(f + k, s - d) || !in.in(f + k, s + d)
                        || !in.in(f - d, s + k) || !in.in(f + d, s + k)) return d;
        return max + 1;
    }

    /** Bildet lokale Koordinaten auf Weltpositionen ab. */
    private interface At { net.minecraft.util.BlockPos at(int x, int y, int z); }
    /** Liefert den Oberfl\u00e4chenblock f\u00fcr eine Spalte und ihren Randabstand. */
    private interface Top { net.minecraft.block.state.IBlockState at(int f, int s, int edge); }

    /** Legt eine Inselplatte: Oberfl\u00e4che aus top, darunter Boden, Stein und Felsunterseite. */
    private static void plate(net.minecraft.world.World world, At at, int f0, int f1, int s0, int s1, int y, int depth,
                              Cols in, Top top) {
        // For each shape column: surface block, then `depth` layers of fill (dirt at the third,
        // base stone elsewhere), then a tapering rock underside whose length FloatingRock derives
        // from the edge distance.
        for (int f = f0; f <= f1; f++)
            for (int s = s0; s <= s1; s++) {
                if (!in.in(f, s)) continue;
                int d = edgeDist(in, f, s, 14);
                // The surface block sees the edge distance capped at depth + 1, so callers can
                // tell the border (1) from the interior.
                put(world, at.at(f, y, s), top.at(f, s, Math.min(d, depth + 1)));
                net.minecraft.util.BlockPos c = at.at(f, y, s);
                // The rock underside is limited to belowNow - 2, so it stays inside the area
                // clearAt removes.
                int total = FloatingRock.depth(d, depth, c.func_177958_n(), c.func_177952_p(), belowNow - 2);
                for (int k = 1; k <= total; k++)
                    put(world, at.at(f, y - k, s), k > depth
                            ? FloatingRock.rock(c.func_177958_n(), y - k, c.func_177952_p(), k, depth, total)
                            : k == 3 ? pDirt : pBase);
                // Randspalten k\u00f6nnen unten Moos bekommen
                net.minecraft.block.state.IBlockState moss = d == 1 ? FloatingRock.moss(c.func_177958_n(), c.func_177952_p()) : null;
                // Moss replaces the second layer under border columns, overwriting the fill block
                // placed there.
                if (moss != null) put(world, at.at(f, y - 2, s), moss);
            }
    }

    /**
     * The spawn platform rectangle (f -8 to 4, |s| ≤ 5). Real, Archipel and Gigant islands always
     * include it, so spawn, forge, shops and bed stand on solid ground.
     */
    private static boolean core(int f, int s) { return f >= -8 && f <= 4 && Math.abs(s) <= 5; }

    /** Form der Team-Inseln je Map-Typ, in lokalen (f, s)-Koordinaten. */
    static Cols islandShape() {
        // Real maps use the flood-filled island shape, stored in team 0's local frame and reused
        // for every team through local().
        if (real != null) return (f, s) -> core(f, s)
                || REAL_ISLAND.contains(((long) f << 32) ^ (s & 0xffffffffL));
        // shift moves the center between front and back extents, a is the half-length along f, bb
        // the half-width. With isF 6 and isB 8: shift -1, a 7.5.
        double shift = (isF - isB) / 2.0, a = (isF + isB) / 2.0 + 0.5, bb = isS + 0.5;
        switch (mapKind) {
            case 1: // Archipel: gewellte Ellipse
                return (f, s) -> {
                    double u = (f - shift) / a, v = s / bb;
                    // The wavy ellipse's radius varies by up to about 16%, with the phase seeded
                    // per build.
                    return core(f, s) || u * u + v * v <= 1.0 + 0.16 * wobble(Math.atan2(v, u), 1, 0);
                };
            case 2: // Festung: Rechteck mit abgeschr\u00e4gten Ecken
                // The corner test adds the distance to the side edge and to the front or back
                // edge. Columns where that sum is below 3 are cut, so each corner loses a small
                // triangle.
                return (f, s) -> f >= -isB && f <= isF && Math.abs(s) <= isS
                        && isS - Math.abs(s) + Math.min(f + isB, isF - f) >= 3;
            case 3: // Gigant: Kreuz aus zwei Platten
                // The union of the spawn core, a long narrow plate and a wider short plate, which
                // together form a cross.
                return (f, s) -> core(f, s)
                        || (f >= -isB && f <= isF && Math.abs(s) <= isS - 3)
                        || (f >= -isB + 2 && f <= isF - 3 && Math.abs(s) <= isS);
            case 4: // Ring: Rechteck mit abgerundeten Ecken
                return (f, s) -> {
                    // Corner rounding with a radius of about 3.08 (the square root of 9.5) applied
                    // to the rectangle.
                    if (f < -isB || f > isF || Math.abs(s) > isS) return false;
                    double df = Math.max(0, Math.abs(f - shift) - (a - 3.5)),
                           ds = Math.max(0, Math.abs(s) - (isS - 3));
                    return df * df + ds * ds <= 9.5;
                };
            default: // Kompakt: Rechteck mit zuf\u00e4llig abgeschr\u00e4gten Ecken
                // With chamfer 0 this is the full rectangle; 1 and 2 cut triangles of growing size
                // from each corner.
                return (f, s) -> f >= -isB && f <= isF && Math.abs(s) <= isS
                        && isS - Math.abs(s) + Math.min(f + isB, isF - f) >= chamfer;
        }
    }

    /** Form der Diamant-Inseln je Map-Typ. */
    private static Cols diaShape() {
        // Shapes are in the diamond island's own coordinates, centered on the generator.
        int r = diaR;
        switch (mapKind) {
            case 1: return (x, z) -> x * x + z * z <= (r + 0.5) * (r + 0.5)
                    * (1 + 0.25 * wobble(Math.atan2(z, x), 1, 1)); // wellige Rundung
            case 2: return (x, z) -> Math.abs(x) <= r && Math.abs(z) <= r; // eckig
            case 3: return (x, z) -> Math.abs(x) + Math.abs(z) <= r + 2; // rautenf\u00f6rmig
            case 4: return (x, z) -> x * x + z * z <= (r + 0.5) * (r + 0.5); // rund
            // Kompakt: a square of radius diaR missing only its four corner columns.
            default: return (x, z) -> Math.abs(x) <= r && Math.abs(z) <= r && (Math.abs(x) != r || Math.abs(z) != r);
        }
    }

    private static void build(WorldServer w) {
        // MAP and GENS are reset so the new build alone defines the protected blocks and
        // generators.
        MAP.clear();
        GENS.clear();
        diaY = mapKind == 4 ? y0 - 3 : y0;   // Ring: die Diamantinseln liegen tiefer
        IBlockState bricks = pCenter;
        Cols isl = islandShape();
        // Archipel and Gigant get four fill layers under their surfaces, the others three.
        int depth = mapKind == 1 || mapKind == 3 ? 4 : 3;   // Archipel und Gigant: tiefere Sockel
        for (Team t : ACTIVE) {
            IBlockState clay = Blocks.field_150406_ce.func_176203_a(t.dye.func_176765_a());
            IBlockState wool = Blocks.field_150325_L.func_176203_a(t.dye.func_176765_a());
            // Each island is a plate one column larger than its extents, so the shape decides the
            // outline. Border columns are the team's wool and interior columns its clay.
            plate(w, (a, y, b) -> local(t, a, y, b), -isB - 1, isF + 1, -isS - 1, isS + 1,
                    y0, depth, isl, (a, b, d) -> d == 1 ? wool : clay);
            // Eigene Insel aus dem Editor, sonst die Standard-Deko
            if (!TrainingCamp.ownIsland()
                    || !IslandEditor.place(TrainingCamp.islandSlot(), t.dye.func_176765_a(),
                    (f, y, s, state) -> put(w, local(t, f, y0 + y, s), state))) {
                // Without an own island from the editor, or when placing it fails, the standard
                // decoration for this map kind is used.
                islandDeco(w, t, isl);
            }
            // Spawn, forge, bed and shops go on last, so they overwrite any decoration in their
            // spots.
            teamBase(w, t, bricks);
        }
        // Diamantinseln auf den vier Diagonalen
        Cols dia = diaShape();
        int[][] diag = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        for (int[] q : diag) {
            // One diamond island per diagonal quadrant. `at` mirrors the local offsets by the
            // quadrant's signs.
            int ix = cx + q[0] * diaD, iz = cz + q[1] * diaD, sx = q[0], sz = q[1];
            int big = diaR + 3;
            At at = (a, y, b) -> new BlockPos(ix + a * sx, y, iz + b * sz);
            // The generator column at the center gets the block the diamond hologram shows, and
            // the rest alternate in a checkerboard.
            plate(w, at, -big, big, -big, big, diaY, mapKind == 1 ? 3 : 2, dia,
                (a, b, d) -> a == 0 && b == 0 ? Blocks.field_150484_ah.func_176223_P()
                : (a + b) % 2 == 0 ? pBase : pCenter2);
            if (mapKind == 1) {   // Archipel: kleine Nebeninsel neben jeder Diamantinsel
                int off = diaR + 4;
                boolean left = lobesOnAxes;
                // The satellite island sits diaR + 4 blocks off, along a or b depending on
                // lobesOnAxes.
                At sat = (a, y, b) -> at.at(left ? a + off : a, y, left ? b : b + off);
                plate(w, sat, -3, 3, -3, 3, diaY, 2, (a, b) -> a * a + b * b <= 5,
                        (a, b, d) -> d == 1 ? pRing : pCenter2);
            }
            // The diamond generator floats 1.1 blocks above the island surface.
            Gen g = new Gen(ix + 0.5, diaY + 1.1, iz + 0.5, 2, null);
            holo(w, g);
            GENS.add(g);
            diaDeco(w, ix, iz, dia);
        }
        buildMid(w);
        stepIslands(w);
        // All generators start their first countdown at tier 1, after the middle has added the
        // emerald generators.
        for (Gen g : GENS) g.t = genSec(g.type == 2, 1) * 20; // Startzeit auf Stufe 1
    }

    /** Spawn-Insel eines Teams: Spawnfläche, Schmiede, Truhen, Bett und Händler in lokalen Koordinaten. */
    private static void teamBase(WorldServer w, Team t, IBlockState bricks) {
        // The spawn floor is a 4 × 5 patch at f -4 to -1, where spawn() and the bots appear.
        for (int f = -4; f <= -1; f++) for (int s = -2; s <= 2; s++) put(w, local(t, f, y0, s), pSpawn);
        // Schmiede: Sockel mit Eisenblock in der Mitte
        for (int f = -7; f <= -5; f++) for (int s = -1; s <= 1; s++) {
            put(w, local(t, f, y0, s), f == -6 && s == 0 ? Blocks.field_150339_S.func_176223_P() : bricks);
        }
        put(w, local(t, -7, y0 + 1, -2), Blocks.field_150333_U.func_176203_a(5));
        put(w, local(t, -7, y0 + 1, 2), Blocks.field_150333_U.func_176203_a(5));
        BlockPos g = local(t, -6, y0 + 1, 0);
        // The team forge generator drops from 0.1 above the center block.
        GENS.add(new Gen(g.func_177958_n() + 0.5, g.func_177956_o() + 0.1, g.func_177952_p() + 0.5, 0, t));
        put(w, local(t, -4, y0 + 1, -3), Blocks.field_150486_ae.func_176223_P());
        put(w, local(t, -4, y0 + 1, 3), Blocks.field_150477_bB.func_176223_P());
        // Bett zeigt entgegen der Blickrichtung des Teams
        int[] d = dir(t);
        // The bed faces against FACE, toward the middle. Its foot is at f = 2 and its head one
        // block further in, at f = 3.
        EnumFacing face = EnumFacing.func_176737_a(-d[0], 0.0F, -d[1]);
        BlockPos foot = local(t, 2, y0 + 1, 0), head = local(t, 3, y0 + 1, 0);
        put(w, foot, Blocks.field_150324_C.func_176223_P().func_177226_a(BlockBed.field_176387_N, face)
                .func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.FOOT));
        put(w, head, Blocks.field_150324_C.func_176223_P().func_177226_a(BlockBed.field_176387_N, face)
                .func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.HEAD));
        // BEDS keeps the foot, which bedTeam, defendBed and defenseAround all measure from.
        BEDS[t.ordinal()] = foot;
        BED_ALIVE[t.ordinal()] = true;
        // The item shop stands at s = -4 and the upgrade shop at s = +4, both at f = -2 and both
        // facing the spawn line between them.
        BlockPos shop = local(t, -2, y0 + 1, -4), up = local(t, -2, y0 + 1, 4);
        villager(w, shop, yawToward(shop, local(t, -2, y0 + 1, 0)), "\u00a7bITEM SHOP", 0);
        villager(w, up, yawToward(up, local(t, -2, y0 + 1, 0)), "\u00a7bTEAM UPGRADES", 1);
    }

    // ---------------------------------------- Echte Karten aus der Bibliothek

    private static long colKey(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    private static void realParams(SimRealMaps.RealMap m) {
        // mapKind = MAP_N.length marks a real map for mapName and the shape switches, while their
        // default branches still build what a real map does not bring itself.
        mapKind = MAP_N.length;   // eigene Kartenart hinter den Formen aus MAP_N
        double d = 0;
        // dist is the mean spawn distance from the center, and the diamonds are placed at half of
        // it.
        for (int[] q : m.spawns) d += Math.hypot(q[0], q[1]) / m.spawns.length;
        dist = (int) Math.round(d);
        latOff = 0;
        diaD = (int) Math.round(d * 0.5);   // Diamant nach Mitte: die Hälfte des Spawnabstands
        diaR = 3;
        chamfer = 0;
        radius = Math.max(66, m.extent + 6);
        // Vertical extents come from the map's lowest and highest blocks, with small margins, and
        // never go below 6 and 30.
        belowNow = Math.max(6, -m.minY + 2);
        aboveNow = Math.max(30, m.maxY + 4);
    }

    /** Teams, Anker und Inselform einer echten Karte. */
    private static void realLayout() {
        SimRealMaps.RealMap m = real;
        int[][] b = realBlocks;
        // Bodenspalten der Karte (relative Höhe -1 bis 0)
        Set<Long> floor = new HashSet<>();
        for (int i = 0; i < b[0].length; i++) {
            if (b[1][i] >= -1 && b[1][i] <= 0) floor.add(colKey(b[0][i], b[2][i]));
        }
        for (int i = 0; i < m.teams; i++) {
            Team t = Team.values()[i];
            ACTIVE.add(t);
            int[] sp = m.spawns[i];
            // Spawn entries 2 and 3 give the team's outward direction, which becomes FACE.
            int[] d = {sp[2], sp[3]};
            FACE[i] = d;
            // Anker so verschieben, dass die Spawnplatte möglichst viel Boden deckt; bei Gleichstand die kleinste Verschiebung
            int best = 0, bc = -1;
            // Tries anchor shifts of -4 to 4 and counts the spawn-core columns that land on map
            // floor. The best count wins, and on a tie the smaller shift.
            for (int sh = -4; sh <= 4; sh++) {
                int ax = sp[0] - d[0] * (3 + sh), az = sp[1] - d[1] * (3 + sh);
                int c = 0;
                for (int f = -8; f <= 4; f++) for (int s = -5; s <= 5; s++) {
                    if (floor.contains(colKey(ax - d[0] * f + d[1] * s, az - d[1] * f - d[0] * s))) c++;
                }
                if (c > bc || c == bc && Math.abs(sh) < Math.abs(best)) { bc = c; best = sh; }
            }
            // ANCHOR stores world coordinates: the map center plus the chosen offset.
            ANCHOR[i] = new int[] {cx + sp[0] - d[0] * (3 + best), cz + sp[1] - d[1] * (3 + best)};
        }
        // Inselform: Flood ab dem Spawn über Bodenspalten, höchstens 30 Blöcke weit, in lokalen Koordinaten
        REAL_ISLAND.clear();
        int[] sp = m.spawns[0], a = ANCHOR[0], d = FACE[0];
        ArrayDeque<int[]> q = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        q.add(new int[] {sp[0], sp[1]});
        seen.add(colKey(sp[0], sp[1]));
        int maxF = 4, minF = -8, maxS = 5;
        while (!q.isEmpty()) {
            int[] c = q.poll();
            // Each reached column is converted into team 0's local (f, s) frame with the same
            // projection as exitSpot, and packed like colKey.
            int dx = cx + c[0] - a[0], dz = cz + c[1] - a[1];
            int f = -(d[0] * dx + d[1] * dz), s = d[1] * dx - d[0] * dz;
            REAL_ISLAND.add(((long) f << 32) ^ (s & 0xFFFFFFFFL));
            maxF = Math.max(maxF, f);
            minF = Math.min(minF, f);
            maxS = Math.max(maxS, Math.abs(s));
            for (int[] n : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = c[0] + n[0], nz = c[1] + n[1];
                long k = colKey(nx, nz);
                // Floor columns are followed four-way, up to 30 blocks from the spawn.
                if (floor.contains(k) && !seen.contains(k) && Math.hypot(nx - sp[0], nz - sp[1]) <= 30) {
                    seen.add(k);
                    q.add(new int[] {nx, nz});
                }
            }
        }
        // The island extents grow to what the fill reached, but no further than 20 forward, 24
        // back and 20 sideways.
        isF = Math.min(20, maxF);
        isB = Math.min(24, -minF);
        isS = Math.min(20, maxS);
    }

    /** Baut eine echte Karte aus den gespeicherten Blöcken auf. */
    private static void buildReal(WorldServer w) {
        MAP.clear();
        GENS.clear();
        diaY = y0;
        int[][] b = realBlocks;
        // Spalten der Spawnplattformen: dort nur den Boden der Karte übernehmen und sein Material zählen
        Set<Long> core = new HashSet<>();
        // Spawn-core columns of every team, in world coordinates. On these, only the map's floor
        // is copied over.
        for (Team t : ACTIVE) for (int f = -8; f <= 4; f++) for (int s = -5; s <= 5; s++) {
            BlockPos q = local(t, f, y0, s);
            core.add(colKey(q.func_177958_n(), q.func_177952_p()));
        }
        Map<Integer, Integer> fill = new HashMap<>();
        Set<Long> floorDone = new HashSet<>();
        IBlockState water = Blocks.field_150399_cn.func_176203_a(3);
        IBlockState lava = Blocks.field_150406_ce.func_176203_a(1);
        for (int i = 0; i < b[0].length; i++) {
            int x = cx + b[0][i], y = y0 + b[1][i], z = cz + b[2][i];
            // Blocks outside world heights 1–255 are dropped.
            if (y < 1 || y > 255) continue;
            long c = colKey(x, z);
            boolean inCore = core.contains(c);
            // Within the core, map blocks at height 1 or above are skipped, so nothing of the map
            // stands on the spawn platforms.
            if (inCore && b[1][i] >= 1) continue;
            IBlockState st = Block.func_176220_d(b[3][i]);
            Block bl = st.func_177230_c();
            if (bl == Blocks.field_150350_a) continue;
            // Flüssigkeiten durch feste Ersatzblöcke darstellen, damit nichts fließt
            if (bl.func_149688_o() == Material.field_151586_h) st = water;
            else if (bl.func_149688_o() == Material.field_151587_i) st = lava;
            put(w, new BlockPos(x, y, z), st);
            // Core floor blocks at height 0 are counted by state id, so the most common one can
            // fill gaps.
            if (inCore && b[1][i] == 0) {
                floorDone.add(c);
                Integer n = fill.get(b[3][i]);
                fill.put(b[3][i], n == null ? 1 : n + 1);
            }
        }
        // The filler is the most frequent full block among the core floors, or pBase if none was
        // counted.
        IBlockState filler = pBase;   // häufigster solider Bodenblock der Plattformen
        int fn = 0;
        for (var e : fill.entrySet()) {
            IBlockState st = Block.func_176220_d(e.getKey());
            if (e.getValue() > fn && st.func_177230_c().func_149662_c()) { fn = e.getValue(); filler = st; }
        }
        // Core columns without a floor at height 0 get the filler, plus a base block underneath if
        // that is air.
        for (long c : core) {
            if (floorDone.contains(c)) continue;
            int x = (int) (c >> 32), z = (int) c;
            put(w, new BlockPos(x, y0, z), filler);
            if (w.func_175623_d(new BlockPos(x, y0 - 1, z))) put(w, new BlockPos(x, y0 - 1, z), pBase);
        }
        // Beds, forges and shops go on top of the copied floor, using the procedural team base.
        for (Team t : ACTIVE) teamBase(w, t, pCenter);
        // Diamond and emerald generators sit 1.1 above the positions stored with the map.
        for (int[] q : real.diamonds) {
            Gen g = new Gen(cx + q[0] + 0.5, y0 + q[1] + 1.1, cz + q[2] + 0.5, 2, null);
            holo(w, g);
            GENS.add(g);
        }
        for (int[] q : real.emeralds) {
            Gen g = new Gen(cx + q[0] + 0.5, y0 + q[1] + 1.1, cz + q[2] + 0.5, 3, null);
            holo(w, g);
            GENS.add(g);
        }
        for (Gen g : GENS) g.t = genSec(g.type == 2, 1) * 20;
    }

    /** Beschreibungszeilen zu den echten Karten und zur gewählten nächsten Karte. */
    private static List<String> realMapLines() {
        List<String> l = new ArrayList<>();
        l.add("\u00a77" + SimRealMaps.summary());
        if (!SimRealMaps.maps().isEmpty()) {
            // Gewählte Karte per exaktem Schlüssel suchen; kein Treffer heißt zufällig
            SimRealMaps.RealMap m = null;
            // The key must match exactly; no match means the next round picks a real map at
            // random.
            for (SimRealMaps.RealMap x : SimRealMaps.maps()) if (x.key.equals(REAL_MAP.get())) m = x;
            l.add("\u00a7f" + tr("N\u00e4chste Runde: ", "Next round: ") + "\u00a7e"
                    + (m == null ? tr("zuf\u00e4llig", "random") : m.describe()));
        }
        l.add("\u00a78" + tr("Inseln, Mitte und Deko wie auf Hypixel \u2013 Bett, Schmiede und H\u00e4ndler setzt der Simulator.",
                "Islands, middle and decoration like on Hypixel \u2013 bed, forge and shops are placed by the simulator."));
        return l;
    }

    /** Baut die Mitte je Kartenform: Grundfläche, Etagen mit Aufgängen, Smaragdgeneratoren und Pfeiler. */
    private static void buildMid(WorldServer w) {
        // r holds the radii and lv the heights of the middle's tiers, from the ground floor up.
        int[] r, lv;
        switch (mapKind) {
            case 1 -> { r = new int[] {11, 6}; lv = new int[] {0, 3}; }
            case 2 -> { r = new int[] {13, 7, 3}; lv = new int[] {0, 2, 4}; }
            case 3 -> { r = new int[] {20, 12, 6}; lv = new int[] {0, 3, 6}; }
            case 4 -> { r = new int[] {15}; lv = new int[] {0}; }
            default -> { r = new int[] {10}; lv = new int[] {0}; }
        }
        int big = r[0];
        boolean square = mapKind == 2;          // Festung: eckige Etagen
        // rot turns Archipel's lobes by 45 degrees unless lobesOnAxes is set.
        final double rot = lobesOnAxes ? 0 : Math.PI / 4;
        Cols base = switch (mapKind) {
            case 1 -> (a, b) -> {
                double ang = Math.atan2(b, a);
                // Archipel: a wavy disc, plus four round lobes of radius about 5.5 (30 squared)
                // just outside its rim.
                if (a * a + b * b <= big * big * (1 + 0.12 * wobble(ang, 4, 2))) return true;
                // vier Ausbuchtungen rund um die Mitte
                for (int k = 0; k < 4; k++) {
                    double ag = rot + k * Math.PI / 2;
                    double lx = Math.cos(ag) * (big + 2), lz = Math.sin(ag) * (big + 2);
                    if ((a - lx) * (a - lx) + (b - lz) * (b - lz) <= 30) return true;
                }
                return false;
            };
            case 2 -> (a, b) -> Math.max(Math.abs(a), Math.abs(b)) <= big;
            case 3 -> (a, b) -> a * a + b * b <= big * big * (1 + 0.07 * wobble(Math.atan2(b, a), 4, 3));
            case 4 -> (a, b) -> {
                double d2 = a * a + b * b;
                double ang = Math.atan2(b, a);
                // Ring: a wavy disc minus a wavy hole of radius about 9, so the middle is open to
                // the void.
                return d2 <= big * big * (1 + 0.10 * wobble(ang, 4, 4))
                    && d2 >= 9 * 9 * (1 + 0.15 * wobble(ang, 4, 5));     // Ring: Loch in der Mitte
            };
            default -> (a, b) -> a * a + b * b <= big * big + 4;
        };
        int reach = big + 8;
        // The ground plate reaches 8 blocks past the base radius. Its rim is pRing and its inside
        // a checkerboard.
        plate(w, (a, y, b) -> new BlockPos(cx + a, y, cz + b), -reach, reach, -reach, reach, y0,
                mapKind == 3 ? 4 : 3, base,
                (a, b, d) -> d == 1 ? pRing : (a + b) % 2 == 0 ? pCenter : pCenter2);
        int[][] axes = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int i = 1; i < r.length; i++) {
            // Each upper tier fills its columns from the tier below up to its own height. The top
            // layer shows the rim and checkerboard, the layers under it are base stone.
            int ri = r[i], h = lv[i], low = lv[i - 1];
            Cols tier = square ? (a, b) -> Math.max(Math.abs(a), Math.abs(b)) <= ri
                                : (a, b) -> a * a + b * b <= ri * ri + 2;
            for (int dx = -ri - 1; dx <= ri + 1; dx++)
                for (int dz = -ri - 1; dz <= ri + 1; dz++) {
                    if (!tier.in(dx, dz)) continue;
                    // Rim columns are those with an outside neighbor in the surrounding ring.
                    boolean rim = edgeDist(tier, dx, dz, 1) == 1;   // Rand der Etage
                    for (int y = low + 1; y <= h; y++) {
                        IBlockState s = y < h ? pBase : rim ? pRing : (dx + dz) % 2 == 0 ? pCenter : pCenter2;
                        put(w, new BlockPos(cx + dx, y0 + y, cz + dz), s);
                    }
                }
            // Aufgänge entlang der Achsen in halben Stufen, drei Blöcke breit
            for (int[] a : axes) {
                // Stairs drop half a block per step outward from the tier edge, three blocks wide
                // on every axis. Example with tier height 3 on the ground floor: step 0 ends in a
                // slab at 3, then full at 3, slab at 2, full at 2, slab at 1, and the walk stops
                // once the surface would reach the floor.
                for (int k = 0; ; k++) {
                    // surf is the walking height of step k; full is its whole-block part. A half
                    // step is topped with a slab.
                    double surf = h + 1 - 0.5 * (k + 1);
                    if (surf <= low + 1) break;
                    int far = ri + 1 + k;
                    int full = (int) Math.floor(surf);
                    for (int s = -1; s <= 1; s++) {
                        int x = cx + a[0] * far + (a[1] != 0 ? s : 0), z = cz + a[1] * far + (a[0] != 0 ? s : 0);
                        for (int y = low + 1; y < full; y++)
                            put(w, new BlockPos(x, y0 + y, z), y == full - 1 ? pCenter : pBase);
                        if (surf > full) put(w, new BlockPos(x, y0 + full, z), pSlab);
                    }
                }
            }
        }
        // The emerald generators sit on the top tier, whose radius limits their spread.
        int top = lv[lv.length - 1], rt = r[r.length - 1];
        // Ring: erhöhte Plattform in der Mitte trägt die Smaragdgeneratoren
        if (mapKind == 4) {
            // Ring has no upper tiers, so a small raised platform 5 blocks above the ground
            // carries the emerald generators.
            top = 5; rt = 3;
            plate(w, (a, y, b) -> new BlockPos(cx + a, y, cz + b), -4, 4, -4, 4, y0 + top, 2,
                    (a, b) -> a * a + b * b <= 11,
                    (a, b, d) -> d == 1 ? pRing : pCenter);
        }
        // Smaragdgeneratoren auf der obersten Etage: vier bei acht Teams oder Gigant, sonst zwei
        int e = Math.min(4, rt - 1);
        int[][] ems = ACTIVE.size() == 8 || mapKind == 3
                ? new int[][] {{e, 0}, {-e, 0}, {0, e}, {0, -e}} : new int[][] {{e, 0}, {-e, 0}};
        for (int[] q : ems) {
            int ex = cx + q[0], ez = cz + q[1];
            // A block is placed under each emerald generator.
            put(w, new BlockPos(ex, y0 + top, ez), Blocks.field_150475_bE.func_176223_P());
            Gen g = new Gen(ex + 0.5, y0 + top + 1.1, ez + 0.5, 3, null);
            holo(w, g);
            GENS.add(g);
        }
        // Festung gets walls and towers instead of pillars.
        if (mapKind == 2) { fortressMid(w, big); return; }
        // Pfeiler mit Leuchtstein auf den Diagonalen
        int pd = mapKind == 0 ? 6 : (int) ((big - 2) / 1.41);
        for (int[] q : new int[][] {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}}) {
            int px = q[0] * pd, pz = q[1] * pd;
            if (!base.in(px, pz)) continue;   // nur auf der Grundfläche
            for (int h = 1; h <= 3; h++)
                put(w, new BlockPos(cx + px, y0 + h, cz + pz),
                        h == 3 ? Blocks.field_150426_aN.func_176223_P() : pPillar);
        }
    }

    private static void fortressMid(WorldServer w, int big) {
        // Walls run along all four edges of the square middle, skipping the three-block gates on
        // the axes. The height alternates between 2 and 1 by parity, giving battlements.
        for (int i = -big; i <= big; i++) {
            for (int[] q : new int[][]{{i, -big}, {i, big}, {-big, i}, {big, i}}) {
                int x = q[0], z = q[1];
                if (Math.abs(x) <= 1 || Math.abs(z) <= 1) continue;
                int hgt = (i & 1) == 0 ? 2 : 1;
                for (int h = 1; h <= hgt; h++) put(w, new BlockPos(cx + x, y0 + h, cz + z), pCenter);
            }
        }
        // Towers are 2 × 2 and 6 high at each corner, with a light block on the outermost column's
        // top.
        for (int[] q : new int[][]{{1, 1}, {-1, 1}, {1, -1}, {-1, -1}}) {
            for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++)
                for (int h = 1; h <= 6; h++) {
                    IBlockState s = h == 6 && dx == 0 && dz == 0 ? Blocks.field_150426_aN.func_176223_P() : pPillar;
                    put(w, new BlockPos(cx + q[0] * (big - dx), y0 + h, cz + q[1] * (big - dz)), s);
                }
        }
        // Each gate gets a five-wide lintel at height 4, with three-high pillars at its ends.
        for (int[] dir : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
            for (int wd = -2; wd <= 2; wd++) {
                int x = cx + dir[0] * big + (dir[1] != 0 ? wd : 0), z = cz + dir[1] * big + (dir[0] != 0 ? wd : 0);
                put(w, new BlockPos(x, y0 + 4, z), Math.abs(wd) == 2 ? pPillar : pSlab);
                if (Math.abs(wd) == 2) for (int h = 1; h <= 3; h++) put(w, new BlockPos(x, y0 + h, z), pPillar);
            }
    }

    private static void stepIslands(WorldServer w) {
        // Only Archipel and Gigant have stepping islands.
        if (mapKind != 1 && mapKind != 3) return;
        int big = mapKind == 1 ? 14 : 20;
        List<int[]> spots = new ArrayList<>();
        // Diagonal stepping islands sit halfway between the diamond islands and 70% of the
        // middle's radius. Archipel with four teams gives (46 + 9) / 2 = 27.
        int m = (diaD + (int) (big * 0.7)) / 2;
        for (int[] q : new int[][]{{1, 1}, {-1, 1}, {1, -1}, {-1, -1}}) spots.add(new int[]{cx + q[0] * m, cz + q[1] * m});
        // With four teams there are also islands on the axes, halfway between the island fronts
        // and the middle.
        if (ACTIVE.size() == 4) {
            int a = (dist - isF + big) / 2;
            for (int[] q : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) spots.add(new int[]{cx + q[0] * a, cz + q[1] * a});
        }
        for (int[] s : spots) {
            // Each spot gets its own wobble seed from 6 to 9, so neighboring stepping islands
            // differ in outline.
            int sx = s[0], sz = s[1], salt = 6 + spots.indexOf(s) % 4;
            Cols in = mapKind == 1
                    ? (x, z) -> x * x + z * z <= 6.5 * (1 + 0.3 * wobble(Math.atan2(z, x), 1, salt))
                    : (x, z) -> Math.abs(x) <= 2 && Math.abs(z) <= 2 && (Math.abs(x) != 2 || Math.abs(z) != 2);
            plate(w, (dx, y, dz) -> new BlockPos(sx + dx, y, sz + dz), -4, 4, -4, 4, y0, 2, in,
                    (dx, dz, depth) -> dx == 0 && dz == 0 ? Blocks.field_150426_aN.func_176223_P() : pCenter2);
        }
    }

    /** Decorates a team island per map kind; positions go through {@link #local} so they turn with the island. */
    private static void islandDeco(WorldServer w, Team t, Cols isl) {
        if (mapKind == 1) {
            // Archipel trees: the trunk is 3–5 blocks, taken from the first random phase. One tree
            // stands on each side at the back edge, if the shape reaches there.
            int trunk = 3 + (int) (PH[0] * 10) % 3;
            for (int side : new int[]{-1, 1}) {
                int f = -isB + 3, s = side * (sideAt(f) - 1);
                if (!isl.in(f, s)) continue;
                BlockPos base = local(t, f, y0 + 1, s);
                IBlockState log = Blocks.field_150364_r.func_176223_P();
                IBlockState leaves = Blocks.field_150362_t.func_176223_P().func_177226_a(BlockLeaves.field_176237_a, false);
                for (int h = 0; h < trunk; h++) put(w, base.func_177981_b(h), log);
                for (int y = trunk - 2; y <= trunk; y++) {
                    int rr = y == trunk ? 1 : 2;
                    for (int dx = -rr; dx <= rr; dx++) for (int dz = -rr; dz <= rr; dz++) {
                        BlockPos q = base.func_177982_a(dx, y, dz);
                        // Leaves skip the trunk column except on the top layer, and skip the
                        // corners of the 5 × 5 layers. Existing blocks are never replaced.
                        if ((dx != 0 || dz != 0 || y == trunk) && (Math.abs(dx) != 2 || Math.abs(dz) != 2)
                                && w.func_175623_d(q)) put(w, q, leaves);
                    }
                }
            }
        } else if (mapKind == 2) {
            // Festung: a back wall along the last row, with five-high towers at both ends and
            // windows at height 2 every third column.
            int f = -isB, last = isS;
            while (last > 0 && !isl.in(f, last)) last--;
            for (int s = -last; s <= last; s++) {
                boolean tower = Math.abs(s) == last;
                int hgt = tower ? 5 : 3;
                for (int h = 1; h <= hgt; h++) {
                    IBlockState state = tower && h == hgt
                            ? Blocks.field_150426_aN.func_176223_P()
                            : !tower && h == 2 && Math.abs(s) % 3 == 1
                            ? Blocks.field_150410_aZ.func_176223_P() : pCenter;
                    put(w, local(t, f, y0 + h, s), state);
                }
            }
        } else if (mapKind == 3) {
            for (int side : new int[]{-1, 1}) {
                // Gigant: two fence posts with lamps near the island front, four columns in from
                // the sides.
                BlockPos base = local(t, isF - 1, y0 + 1, side * (isS - 4));
                put(w, base, Blocks.field_180407_aO.func_176223_P());
                put(w, base.func_177984_a(), Blocks.field_180407_aO.func_176223_P());
                put(w, base.func_177981_b(2), Blocks.field_150426_aN.func_176223_P());
            }
        } else if (mapKind == 4) {
            for (int s = -3; s <= 3; s++) {
                // Ring: a row of leaves along the back edge, except in the three middle columns.
                int f = -isB + 1;
                if (isl.in(f, s) && Math.abs(s) > 1) put(w, local(t, f, y0 + 1, s),
                        Blocks.field_150362_t.func_176223_P().func_177226_a(BlockLeaves.field_176237_a, false));
            }
        }
    }

    /** Corner posts on a diamond island, plus a slab roof on map kind 1. */
    private static void diaDeco(WorldServer w, int ix, int iz, Cols dia) {
        // Kompakt and Ring islands stay bare.
        if (mapKind == 0 || mapKind == 4) return;
        // The corner post distance is chosen so the posts fall inside each kind's shape; posts
        // outside it are skipped.
        int c = mapKind == 1 ? (int) Math.round((diaR - 1) / 1.41) : mapKind == 3 ? 2 : diaR - 1;
        for (int[] q : new int[][]{{1, 1}, {-1, 1}, {1, -1}, {-1, -1}}) {
            if (!dia.in(q[0] * c, q[1] * c)) continue;
            int hgt = mapKind == 1 ? 4 : 3;
            for (int h = 1; h <= hgt; h++) put(w, new BlockPos(ix + q[0] * c, diaY + h, iz + q[1] * c),
                    mapKind != 2
                            ? h == hgt && mapKind == 3 ? Blocks.field_150426_aN.func_176223_P() : Blocks.field_180407_aO.func_176223_P()
                            : h == hgt ? Blocks.field_150426_aN.func_176223_P() : pPillar);
        }
        // Archipel gets a slab roof at height 5 over the posts.
        if (mapKind == 1) for (int dx = -c; dx <= c; dx++) for (int dz = -c; dz <= c; dz++)
            put(w, new BlockPos(ix + dx, diaY + 5, iz + dz), Blocks.field_150376_bx.func_176223_P());
    }

    /** Yaw that faces from one block toward another. */
    private static float yawToward(BlockPos from, BlockPos to) {
        // Returns the yaw facing from one block to another, with the same convention as
        // yawToCenter: yaw 0 faces +z.
        return (float) Math.toDegrees(Math.atan2(-(to.func_177958_n() - from.func_177958_n()),
                to.func_177952_p() - from.func_177952_p()));
    }

    private static void tag(Entity e) {
        // clearAt removes everything with this tag, and onJoin refuses it outside a round.
        e.getEntityData().func_74757_a("bwsim", true);
    }

    private static void villager(WorldServer w, BlockPos p, float yaw, String name, int kind) {
        // The SHOPS entry keeps what spawnKeeper needs to recreate the keeper, plus a marker stand
        // carrying the click hint.
        SHOPS.add(new Object[]{spawnKeeper(w, p, yaw, name, kind), p, yaw, name, kind});
        spawnLater(w, stand(w, p.func_177958_n() + 0.5, p.func_177956_o() + 0.25, p.func_177952_p() + 0.5, "\u00A7e\u00A7lRIGHT CLICK"));
    }

    private static void keepShops(WorldServer w) {
        for (Object[] s : SHOPS) {
            EntityVillager v = (EntityVillager) s[0];
            BlockPos p = (BlockPos) s[1];
            float yaw = (Float) s[2];
            // A dead keeper, or one in another world, is replaced at its stored spot, and the
            // entry then points to the new one.
            if (v.field_70128_L || v.field_70170_p != w) {
                s[0] = spawnKeeper(w, p, yaw, (String) s[3], (Integer) s[4]);
                continue;
            }
            double x = p.func_177958_n() + 0.5, z = p.func_177952_p() + 0.5;
            // Any drift or motion puts the keeper back on its block center with motion cleared.
            // The velocity flag makes the server send the change.
            if (Math.abs(v.field_70165_t - x) > 0.01 || Math.abs(v.field_70161_v - z) > 0.01
                    || Math.abs(v.field_70163_u - p.func_177956_o()) > 0.01
                    || v.field_70159_w != 0 || v.field_70179_y != 0) {
                v.func_70012_b(x, p.func_177956_o(), z, yaw, 0);
                v.field_70179_y = v.field_70181_x = v.field_70159_w = 0;
                v.field_70133_I = true;
            }
            // Body and head always face the stored yaw, and fire is cleared every tick.
            v.field_70759_as = v.field_70761_aq = yaw;
            v.func_70066_B();
        }
    }

    private static EntityVillager spawnKeeper(WorldServer w, BlockPos p, float yaw, String name, int kind) {
        // The profession is 0 for the item shop and 3 for upgrades.
        EntityVillager v = new EntityVillager(w, kind == 0 ? 0 : 3); // profession 0 for kind 0, else 3
        NBTTagCompound n = new NBTTagCompound();
        // The entity is written to NBT, the flags are set there, and the NBT is read back, because
        // the keeper's flags are stored only in its NBT.
        v.func_70109_d(n);
        n.func_74774_a("NoAI", (byte) 1);
        n.func_74774_a("Silent", (byte) 1);
        n.func_74757_a("Invulnerable", true);
        n.func_74757_a("PersistenceRequired", true);
        v.func_70020_e(n);
        v.func_70012_b(p.func_177958_n() + 0.5, p.func_177956_o(), p.func_177952_p() + 0.5, yaw, 0);
        v.field_70759_as = v.field_70761_aq = yaw;
        v.func_96094_a(name);
        v.func_174805_g(true);
        tag(v);
        // `bwshop` marks it as a shop keeper for the click and attack handlers. The value chooses
        // item shop (0) or upgrades (1).
        v.getEntityData().func_74768_a("bwshop", kind);
        spawnLater(w, v);
        return v;
    }

    private static EntityArmorStand stand(WorldServer w, double x, double y, double z, String name) {
        // An invisible, weightless marker stand is created the same NBT way, and optionally shows
        // a name.
        EntityArmorStand a = new EntityArmorStand(w);
        NBTTagCompound n = new NBTTagCompound();
        a.func_70109_d(n);
        n.func_74757_a("Invulnerable", true);
        n.func_74774_a("NoGravity", (byte) 1);
        n.func_74774_a("Invisible", (byte) 1);
        n.func_74774_a("Marker", (byte) 1);
        a.func_70020_e(n);
        a.func_70107_b(x, y, z);
        if (name != null) {
            a.func_96094_a(name);
            a.func_174805_g(true);
        }
        tag(a);
        return a;
    }

    private static void holo(WorldServer w, Gen g) {
        // Three text lines float above the generator, with the tier at the top and the countdown
        // at the bottom.
        boolean dia = g.type == 2;
        EntityArmorStand name = stand(w, g.x, g.y + 3.3, g.z, dia ? "\u00A7b\u00A7lDiamond" : "\u00A72\u00A7lEmerald");
        g.tierStand = stand(w, g.x, g.y + 3.6, g.z, "\u00A7eTier \u00A7cI");
        g.timeStand = stand(w, g.x, g.y + 3.0, g.z, "\u00A7eSpawns in \u00A7c" + genSec(dia, 1) + " \u00A7eseconds");
        // The unnamed stand wears the generator's block in slot 4. generators() spins and bobs it
        // every tick.
        g.spin = stand(w, g.x, g.y + 0.5, g.z, null);
        g.spin.func_70062_b(4, new ItemStack(dia ? Blocks.field_150484_ah : Blocks.field_150475_bE));
        spawnLater(w, name);
        spawnLater(w, g.tierStand);
        spawnLater(w, g.timeStand);
        spawnLater(w, g.spin);
    }

    static ItemStack tool(boolean pick, int tier) {
        // The tier indexes SimShop's pick or axe arrays, and the item is made unbreakable.
        ItemStack s = SimShop.unbreakable(new ItemStack((pick ? SimShop.PICKS : SimShop.AXES)[tier]));
        // Enchantment level by tier: picks 0, 1, 2, 3, 3; axes 0, 1, 1, 2, 3.
        int[] eff = pick ? new int[]{0, 1, 2, 3, 3} : new int[]{0, 1, 1, 2, 3};
        s.func_77966_a(Enchantment.field_77349_p, eff[tier]);
        // A tier-3 pick gets a second enchantment at level 2. The axe gets the sharpness
        // enchantment only with the team upgrade.
        if (pick && tier == 3) s.func_77966_a(Enchantment.field_180314_l, 2);
        if (!pick && st.sharp) s.func_77966_a(Enchantment.field_180314_l, 1);
        return s;
    }

    private static ItemStack leather(Item item, Team t) {
        ItemStack s = SimShop.unbreakable(new ItemStack(item));
        ((ItemArmor) item).func_82813_b(s, t.rgb);
        return s;
    }

    static void equipArmor(EntityPlayerMP sp) {
        State s = st;
        // Each row holds a tier's legs and boots. Row 0 is never read, because tier 0 uses dyed
        // leather.
        Item[][] tiers = {
                {Items.field_151026_S, Items.field_151021_T},
                {Items.field_151022_W, Items.field_151029_X},
                {Items.field_151165_aa, Items.field_151167_ab},
                {Items.field_151173_ae, Items.field_151175_af}};
        // The armor slots run from boots (0) to helmet (3). Helmet and chest stay team leather at
        // every tier; only legs and boots change.
        ItemStack[] armor = {
                s.armor == 0 ? leather(Items.field_151021_T, s.team) : SimShop.unbreakable(new ItemStack(tiers[s.armor][1])),
                s.armor == 0 ? leather(Items.field_151026_S, s.team) : SimShop.unbreakable(new ItemStack(tiers[s.armor][0])),
                leather(Items.field_151027_R, s.team),
                leather(Items.field_151024_Q, s.team)};
        for (int i = 0; i < 4; i++) {
            // Protection goes on all four pieces at the team's level.
            if (s.prot > 0) armor[i].func_77966_a(Enchantment.field_180310_c, s.prot);
            sp.field_71071_by.field_70460_b[i] = armor[i];
        }
        sp.field_71069_bz.func_75142_b();
    }

    static void applyUpgrades(EntityPlayerMP sp) {
        State s = st;
        // Sharpness is added only to weapons that lack it, so reapplying never raises the level.
        if (s.sharp) for (ItemStack i : sp.field_71071_by.field_70462_a)
            if (SimShop.isWeapon(i) && EnchantmentHelperShim.level(i, Enchantment.field_180314_l) == 0)
                i.func_77966_a(Enchantment.field_180314_l, 1);
        equipArmor(sp);
        // The old effect is removed first, so a new haste tier replaces the old one instead of
        // keeping the higher amplifier.
        sp.func_82170_o(Potion.field_76422_e.field_76415_H);
        if (s.haste > 0)
            sp.func_70690_d(new PotionEffect(Potion.field_76422_e.field_76415_H, 288_000, s.haste - 1, false, false));
        sp.field_71069_bz.func_75142_b();
    }

    private static final class EnchantmentHelperShim {
        static int level(ItemStack s, Enchantment e) {
            return EnchantmentHelper.func_77506_a(e.field_77352_x, s);
        }
    }

    private static void spawn(EntityPlayerMP sp) {
        State s = st;
        // The inventory is cleared and refilled from State. Bought items do not survive a respawn;
        // tools come back at their current tier.
        sp.field_71071_by.func_174888_l();
        ItemStack sword = SimShop.unbreakable(new ItemStack(Items.field_151041_m));
        if (s.sharp) sword.func_77966_a(Enchantment.field_180314_l, 1);
        sp.field_71071_by.func_70299_a(0, sword);
        if (s.pick > 0) sp.field_71071_by.func_70441_a(tool(true, s.pick));
        if (s.axe > 0) sp.field_71071_by.func_70441_a(tool(false, s.axe));
        if (s.shears) sp.field_71071_by.func_70441_a(SimShop.unbreakable(new ItemStack(Items.field_151097_aZ)));
        sp.func_70674_bp();
        applyUpgrades(sp);
        // Health and food are filled, fire is cleared, then the player is moved to the spawn floor
        // facing the middle.
        sp.func_70606_j(sp.func_110138_aP());
        sp.func_71024_bL().func_75122_a(20, 20f);
        sp.func_70066_B();
        BlockPos p = local(s.team, -2, y0 + 1, 0);
        tp(sp, p.func_177958_n() + 0.5, p.func_177956_o(), p.func_177952_p() + 0.5, yawToCenter(s.team));
    }

    // ---- the human: you ----

    private static void die(EntityPlayerMP sp, String cause) {
        // Picks and axes lose one tier per death but never drop below tier 1.
        State s = st;
        s.deaths++;
        if (s.pick > 1) s.pick--;
        if (s.axe > 1) s.axe--;
        if (sp.field_71070_bA != sp.field_71069_bz) sp.func_71053_j();
        // The cursor stack and crafting grid are cleared before the inventory, so nothing survives
        // the death in either.
        sp.field_71071_by.func_70437_b(null);
        ((ContainerPlayer) sp.field_71069_bz).field_75181_e.func_174888_l();
        sp.field_71071_by.func_174888_l();
        sp.func_70674_bp();
        sp.func_70606_j(sp.func_110138_aP());
        sp.func_70066_B();
        // The container is resent so the client sees the emptied inventory.
        sp.func_71120_a(sp.field_71069_bz);
        sp.func_71113_k();
        // A death after the own bed is gone is final: the player stays a spectator and the round
        // is lost.
        boolean fin = !BED_ALIVE[s.team.ordinal()];
        stats.deaths++;
        if (cause.contains("void")) stats.voidDeaths++;
        SimShop.msg(sp, s.team.color + "You " + "\u00A77" + cause + (fin ? " \u00A7b\u00A7lFINAL KILL!" : ""));
        // Spectator mode and a spot 18 blocks above the middle while waiting.
        sp.func_71033_a(WorldSettings.GameType.SPECTATOR);
        tp(sp, cx + 0.5, y0 + 18, cz + 0.5, sp.field_70177_z);
        if (fin) {
            title(sp, "\u00A7c\u00A7lGAME OVER!", "\u00A77You are now a spectator");
            respawnAt = -1;
            playerOut = true;
            teamCheck(st.team);
            endRound(2);
        } else {
            title(sp, "\u00A7c\u00A7lYOU DIED!", "\u00A7eYou will respawn in \u00A7c5 \u00A7eseconds!");
            // Respawn comes 100 real ticks later, so the 5 s wait holds at every game speed.
            respawnAt = ticks + 100;
        }
    }

    private static void title(EntityPlayerMP sp, String title, String sub) {
        // The timing packet comes first, then subtitle, then title, because the title packet is
        // the one that displays both.
        sp.field_71135_a.func_147359_a(new S45PacketTitle(5, 50, 10));
        sp.field_71135_a.func_147359_a(new S45PacketTitle(S45PacketTitle.Type.SUBTITLE, new ChatComponentText(sub)));
        sp.field_71135_a.func_147359_a(new S45PacketTitle(S45PacketTitle.Type.TITLE, new ChatComponentText(title)));
    }

    private static void tp(EntityPlayerMP sp, double x, double y, double z, float yaw) {
        // Fall distance and motion are reset before the position packet, so the move cannot cause
        // fall damage or carry momentum.
        sp.field_70143_R = 0;
        sp.field_70179_y = sp.field_70181_x = sp.field_70159_w = 0;
        sp.field_71135_a.func_147364_a(x, y, z, yaw, 0);
    }

    /** Purchase / pickup hooks for the report. */
    static void onPurchase(String what) { SimReport.Stats s = stats; long sec = gameTicks / 20; s.buys++;
        // Records the first game second of each purchase kind: armor, sword and pickaxe. Upgrade
        // purchases whose names start with "Reinforced" or "Sharpened" are not counted as first
        // buys.
        if (s.armorAt < 0 && what.contains("Armor") && !what.startsWith("Reinforced")) s.armorAt = sec;
        if (s.swordAt < 0 && what.contains("Sword") && !what.startsWith("Sharpened")) s.swordAt = sec;
        if (s.pickAt < 0 && what.contains("Pickaxe")) s.pickAt = sec; }
    /**
     * Bots are barred from pickup events. Only the player's resource pickups are counted, by stack
     * size and resource index.
     */
    @SubscribeEvent public void onPickup(net.minecraftforge.event.entity.player.EntityItemPickupEvent e) {
        if (e.entityPlayer instanceof SimBot) { e.setCanceled(true); return; }
        if (!running || !ours(e.entityPlayer)) return; ItemStack s = e.item.func_92059_d();
        for (int r = 0; r < 4; r++) if (s.func_77973_b() == SimShop.RES_ITEM[r]) stats.res[r] += s.field_77994_a; }

    // ================= loop =================

    private static void botTick(WorldServer w) {
        // Bots that died outside onBotDeath, which would have cleared the seat, are noticed here
        // and given the 100 game-tick respawn. Out seats are skipped.
        for (Slot s : SLOTS) { if (s.out) continue;
            if (s.bot != null && s.bot.field_70128_L) { s.bot = null; s.respawnAt = gameTicks + 100; } // died -> 5s
            // Once the respawn time passes, the seat gets a fresh bot through spawnBot.
            if (s.bot == null && s.respawnAt >= 0 && gameTicks >= s.respawnAt) { s.respawnAt = -1; spawnBot(w, s); } }
    }

    private static void trapTick(EntityPlayerMP sp) {
        BlockPos home = islandCenter(st.team);
        // Only the player's base has traps. The first living enemy bot within 9 blocks of the
        // island center triggers the oldest queued trap.
        if (!st.traps.isEmpty() && ticks >= trapReadyAt) { // the first enemy bot inside YOUR base (15s CD)
            SimBot b = null; for (Slot s : SLOTS) { SimBot x = s.bot; if (x != null && !x.field_70128_L && x.team != st.team && x.func_174818_b(home) < 81) { b = x; break; } }
            // The trap is removed from the queue and the next one is armed 300 ticks later.
            if (b != null) { int trap = st.traps.remove(0); trapReadyAt = ticks + 300;
                // effects + messages
                switch (trap) {
                    case 0: b.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76440_q.field_76415_H, 8 * 20, 0));
                            b.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76421_d.field_76415_H, 8 * 20, 0)); break; // "!": blind+slowed
                    case 3: b.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76419_f.field_76415_H, 10 * 20, 0)); break; // mining fatigue
                    // Trap 1 helps the player instead, with two effects for 15 s, but only if the
                    // player is within 25 blocks of home.
                    case 1: if (sp.func_174818_b(home) < 625) { sp.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76424_c.field_76415_H, 15 * 20, 0));
                            sp.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76430_j.field_76415_H, 15 * 20, 1)); } break;
                }
                title(sp, "\u00a7c\u00a7lTRAP TRIGGERED!", "\u00a7fYour " + TRAP_N[trap] + " has been set off!");
                SimShop.msg(sp, "\u00a7c\u00a7lTRAP TRIGGERED! \u00a77" + TRAP_N[trap] + " \u2013 " + b.func_95999_t() + " \u00a77" + tr("ist in deiner Basis!", "is in your base!"));
                SimShop.sound(sp, trap == 2 ? "note.pling" : "mob.endermen.portal", trap == 2 ? 2f : 1f);
            }
        }
        // The checks on enemy traps run only for a living player.
        if (!playerAlive()) return; // walking into an enemy trap (Blindness + Slowness)
        for (Team t : ACTIVE) { int i = t.ordinal(); if (!ENEMY_TRAP[i]) continue;
            // Each enemy trap fires once, the first time the player comes within 9 blocks of that
            // team's island center.
            if (sp.func_174818_b(islandCenter(t)) < 81) { ENEMY_TRAP[i] = false;
                sp.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76440_q.field_76415_H, 8 * 20, 0));
                sp.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76421_d.field_76415_H, 8 * 20, 0));
                SimShop.msg(sp, tr("\u00a7cDu bist in die Falle von " + t.color + t.name + " \u00a7cgelaufen!", "\u00a7cYou walked into " + t.color + t.name + "\u00a7c's trap!")); } }
    }

    // ================= helpers, bedbugs and pop-up towers =================
    private static void helper(EntityLiving e, long life) { // Dream Defender / Bedbug: effect bound to own team, despawn
        // The helper's lifetime is stored as an absolute `ticks` value. helperTick removes it
        // after that, and onTarget treats the tag as "is a sim helper".
        tag(e); e.getEntityData().func_74772_a("bwsimUntil", ticks + life);
        e.func_96094_a(st.team.color + (e instanceof EntityIronGolem ? "Dream Defender" : "Bedbug"));
        e.func_174805_g(true); HELPERS.add(e); e.field_70170_p.func_72838_d(e); }

    /**
     * Helpers are dropped once dead or expired. The rest target the nearest enemy bot within 20
     * blocks (400 squared).
     */
    private static void helperTick(WorldServer w) {
        for (Iterator<EntityLiving> it = HELPERS.iterator(); it.hasNext(); ) { EntityLiving h = it.next();
            if (h.field_70128_L || ticks > h.getEntityData().func_74763_f("bwsimUntil")) { h.func_70106_y(); it.remove(); continue; }
            SimBot target = null; double bd = 400; // 20 blocks
            for (Slot s2 : SLOTS) { if (s2.bot != null && !s2.bot.field_70128_L && s2.bot.team != st.team && s2.bot.func_70068_e(h) < bd) { bd = s2.bot.func_70068_e(h); target = s2.bot; } }
            if (target == null) continue;
            h.func_70624_b(target);
            // Bedbugs also walk to their target and deal 2 damage every 10 ticks while within 1.8
            // blocks (3.24 squared).
            if (h instanceof EntitySilverfish) { h.func_70661_as().func_75497_a(target, 1.2D);
                if (bd < 3.24 && ticks % 10 == 0) target.func_70097_a(DamageSource.func_76358_a(h), 2); } // Bedbug: 1 heart every 10 ticks
        }
        for (Iterator<EntitySnowball> it = BUGS.iterator(); it.hasNext(); ) { EntitySnowball s = it.next();
            // A thrown bedbug snowball that has landed above y0 - 20 turns into a silverfish
            // helper for 300 ticks.
            if (s.field_70128_L) { it.remove(); if (s.field_70163_u > y0 - 20) { EntitySilverfish f = new EntitySilverfish(w);
                f.func_70012_b(s.field_70165_t, s.field_70163_u, s.field_70161_v, 0, 0); helper(f, 300); } } }
        // Towers queued by onPlace are built here, and the queue is emptied.
        for (Object[] t : PENDING_TOWERS) popupTower(w, (BlockPos) t[0], (net.minecraft.util.EnumFacing) t[1]); PENDING_TOWERS.clear();
    }

    private static void popupTower(WorldServer w, BlockPos c, net.minecraft.util.EnumFacing front) {
        IBlockState wool = net.minecraft.init.Blocks.field_150325_L.func_176203_a(st.team.dye.func_176765_a());
        // The tower is a hollow 3 × 3 wool ring, 6 high. The front gets a two-high doorway, blocks
        // above y0 + 25 are left out and solid blocks are never replaced.
        for (int y = 0; y <= 5; y++) { for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (dx == 0 && dz == 0) continue; BlockPos q = c.func_177982_a(dx, y, dz);
            boolean door = y <= 1 && dx == front.func_82601_c() && dz == front.func_82599_e(); // two-block doorway on the front side
            if (!door && w.func_175623_d(q) && q.func_177956_o() <= y0 + 25) w.func_180501_a(q, wool, 3); }
          // A ladder runs up the inside in the center column for five blocks, facing the front.
          BlockPos l = c.func_177981_b(y); if (y < 5 && w.func_175623_d(l)) // ladder on the inside
            w.func_180501_a(l, net.minecraft.init.Blocks.field_150468_ap.func_176223_P().func_177226_a(net.minecraft.block.BlockLadder.field_176382_a, front), 3); }
        w.func_72908_a(c.func_177958_n() + 0.5, c.func_177956_o() + 1, c.func_177952_p() + 0.5, "dig.cloth", 1, 1);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        // Runs at the end of each server tick, and only during a round with the player present on
        // the server.
        if (e.phase != TickEvent.Phase.END || !running) return;
        MinecraftServer srv = server(); UUID id = me(); if (srv == null || id == null) return;
        EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
        if (sp == null) return;
        WorldServer w = (WorldServer) sp.field_70170_p;

        ticks++;
        // The draft is told about the tick before the game clock moves, with the real tick count.
        if (draftRound != 0) { RogueDraft.serverTick(draftRound, sp, ticks, playerAlive()); }
        gameTicks += SPEED.index() == 0 ? 1 : SPEED.index() == 1 ? 2 : 4; // time speed for events/generators
        // When the scheduled end arrives, the statistics are written once and stop runs on the
        // client thread. Nothing else is done this tick.
        if (endAt >= 0 && ticks >= endAt) {
            if (!statsDone) { statsDone = true; finishStats(endResult); }
            endAt = -1;
            Minecraft.func_71410_x().func_152344_a(BedwarsSim::stop);
            return; }
        // The scenario countdown stops once an end is scheduled.
        if (scenario != null && endAt < 0) scenarioTick(sp);
        events(w, sp);
        keepShops(w);
        generators(w);
        botTick(w);
        helperTick(w);
        if (ticks % 5 == 0) trapTick(sp);

        // Placed TNT is swapped for primed TNT with a 52-tick fuse. Positions where the block is
        // already gone are skipped.
        for (BlockPos p : PENDING_TNT) { if (w.func_180495_p(p).func_177230_c() == net.minecraft.init.Blocks.field_150335_W) { // 52-tick fuse
            w.func_175698_g(p); EntityTNTPrimed tnt = new EntityTNTPrimed(w, p.func_177958_n() + 0.5, p.func_177956_o(), p.func_177952_p() + 0.5, sp);
            tnt.field_70516_a = 52; w.func_72838_d(tnt); w.func_72956_a(tnt, "game.tnt.primed", 1, 1);
        } }
        PENDING_TNT.clear();

        // thrown eggs lay wool under themselves while flying
        eggs(w);

        // after leaving the shop container, resync the player's inventory
        boolean inShop = sp.field_71070_bA instanceof SimShop.ShopContainer;
        // Leaving the shop resyncs the whole inventory once.
        if (wasInShop && !inShop) sp.func_71120_a(sp.field_71069_bz);
        wasInShop = inShop;

        // death / respawn / void
        if (respawnAt > 0) {
            long left = respawnAt - ticks;
            // At the end of the countdown the player returns in survival with fresh gear. Each
            // whole second shows the remaining time.
            if (left <= 0) { respawnAt = -1; sp.func_71033_a(net.minecraft.world.WorldSettings.GameType.SURVIVAL); spawn(sp); title(sp, "\u00a7a\u00a7lRESPAWNED!", ""); }
            else if (left % 20 == 0) title(sp, "\u00a7c\u00a7lYOU DIED!", "\u00a7eYou will respawn in \u00a7c" + (left / 20) + " \u00a7eseconds!");
        } else {
            EntityPlayerMP p = sp;
            // Falling more than 30 blocks below the base in survival is a death. If the player was
            // hit within 200 game ticks, the last hitter is named.
            if (p.field_71134_c.func_73081_b() == net.minecraft.world.WorldSettings.GameType.SURVIVAL && p.field_70163_u < y0 - 30) {
                die(p, gameTicks - lastHitAt < 200 && lastHitBy != null ? "were knocked into the void by " + lastHitBy + "\u00a77." : "fell into the void.");
            }
        }

        if (ticks % 20 == 0) {
            // Once a second: food is topped up if not full, and with the heal upgrade the player
            // regenerates within 18 blocks of home.
            if (sp.func_71024_bL().func_75116_a() < 20) sp.func_71024_bL().func_75122_a(20, 5);
            BlockPos home = local(st.team, 0, y0, 0);
            if (st.heal && sp.func_174818_b(home) < 18 * 18)
                sp.func_70690_d(new net.minecraft.potion.PotionEffect(net.minecraft.potion.Potion.field_76428_l.field_76415_H, 60, 0, true, false));
            // The sidebar is refreshed once per second.
            board(w);
        }
    }

    private static void events(WorldServer w, EntityPlayerMP sp) {
        // The next event is due when its time in game seconds is reached; times are compared in
        // game ticks. Diamond II at 360 s comes after 7200 game ticks, which is 3 real minutes at
        // double speed.
        if (nextEvent >= EVENT_T.length || gameTicks < EVENT_T[nextEvent] * 20L) return;
        switch (nextEvent) {
            case 0: diaTier = 2; SimShop.msg(sp, "\u00a7bDiamond Generators \u00a7ehave been upgraded to Tier \u00a7c" + SimShop.ROMAN[2]); break;
            case 1: emTier = 2; SimShop.msg(sp, "\u00a72Emerald Generators \u00a7ehave been upgraded to Tier \u00a7c" + SimShop.ROMAN[2]); break;
            case 2: diaTier = 3; SimShop.msg(sp, "\u00a7bDiamond Generators \u00a7ehave been upgraded to Tier \u00a7c" + SimShop.ROMAN[3]); break;
            case 3: emTier = 3; SimShop.msg(sp, "\u00a72Emerald Generators \u00a7ehave been upgraded to Tier \u00a7c" + SimShop.ROMAN[3]); break;
            // At "Bed Gone" every remaining bed is destroyed at once.
            case 4:
                for (Team t : ACTIVE) if (BED_ALIVE[t.ordinal()]) breakBed(w, t);
                title(sp, "\u00a7c\u00a7lBED DESTROYED!", "\u00a7fAll beds have been destroyed!");
                SimShop.msg(sp, "\u00a7c\u00a7lAll beds have been destroyed!");
                break;
            case 5: SimShop.msg(sp, "\u00a7c\u00a7lSUDDEN DEATH! \u00a77" + tr("(im Simulator ohne Drachen)", "(no dragons in the simulator)")); break;
            // The last event ends the round through stop(), which writes the statistics as result
            // 0.
            default:
                title(sp, "\u00a76\u00a7lGAME OVER", "\u00a77" + tr("Simulator beendet", "Simulator ended"));
                SimShop.msg(sp, "\u00a76[Simulator] \u00a7f" + tr("Die Runde ist vorbei.", "The round is over."));
                Minecraft.func_71410_x().func_152344_a(BedwarsSim::stop);
                break;
        }
        sp.field_71135_a.func_147359_a(new net.minecraft.network.play.server.S29PacketSoundEffect("note.pling", sp.field_70165_t, sp.field_70163_u, sp.field_70161_v, 1f, 1f));
        nextEvent++;
    }

    /**
     * A measured interval in seconds becomes ticks, with a floor of 0.25 s. NaN uses the fallback.
     */
    private static double genTicks(float measured, double fallbackSec) { return (Float.isNaN(measured) ? fallbackSec : Math.max(0.25, measured)) * 20; }

    private static void generators(WorldServer w) {
        // The forge multiplier: tier 0 is 1×, tier 1 is 1.5×, tiers 2–3 are 2× and tier 4 and
        // above 3×. Only the player's forge uses it.
        double mult = st.forge == 0 ? 1.0 : st.forge == 1 ? 1.5 : st.forge <= 3 ? 2.0 : 3.0;
        // iron/gold rates: measured values when available, otherwise the fallback seconds
        SimHumans.Stats hs = SimHumans.stats(); int mode = ACTIVE.size() == 8 ? 0 : 1; // 8 teams -> mode 0, else mode 1
        double ironT = genTicks(hs.iron[mode], 1), goldT = genTicks(hs.gold[mode], 6);
        for (Gen g : GENS) {
            if (g.type == 0) {
                double m = g.team == st.team ? mult : 1.0;
                // Each forge counts its own ticks. With the 1 s fallback (20 ticks) and forge tier
                // 1, iron drops every 14th tick, once the counter reaches 13.3.
                if (++g.ironT >= ironT / m) { g.ironT = 0; drop(w, g, Items.field_151042_j, 48); }
                if (++g.goldT >= goldT / m) { g.goldT = 0; drop(w, g, Items.field_151043_k, 12); }
                // From forge tier 3 on, the player's forge also drops an emerald every 1200 ticks.
                if (g.team == st.team && st.forge >= 3 && ++g.emT >= 1200) { g.emT = 0; drop(w, g, Items.field_151166_bC, 2); } // forge level 3+: emeralds on the island
                continue;
            }
            boolean dia = g.type == 2;
            int tier = dia ? diaTier : emTier;
            // Diamond and emerald timers count server ticks and reload at the current tier's
            // interval. SPEED changes when tiers rise, not how fast the countdown runs.
            if (--g.t <= 0) {
                g.t = genSec(dia, tier) * 20;
                drop(w, g, dia ? Items.field_151045_i : Items.field_151166_bC, dia ? 4 : 2);
            }
            if (g.spin != null) { g.spin.field_70177_z = (g.spin.field_70177_z + 9) % 360; // spin and bob the display
                g.spin.func_70080_a(g.x, g.y + 0.5 + Math.sin(ticks / 12.0) * 0.12, g.z, g.spin.field_70177_z, 0); }
            if (ticks % 10 == 0 && g.timeStand != null) {
                g.tierStand.func_96094_a("\u00a7eTier \u00a7c" + SimShop.ROMAN[tier]);
                // The countdown line shows whole seconds rounded up, and never less than 1.
                g.timeStand.func_96094_a("\u00a7eSpawns in \u00a7c" + Math.max(1, (g.t + 19) / 20) + " \u00a7eseconds");
            }
        }
    }

    /** Spawns an item next to the gen, capped so idle resources don't pile up. */
    private static void drop(WorldServer w, Gen g, net.minecraft.item.Item item, int cap) {
        // Counts the same item near the generator, 1.5 blocks sideways and from 1 below to 2
        // above. Nothing drops while that count is at or over the cap.
        int have = 0;
        for (EntityItem ei : w.func_72872_a(EntityItem.class, new AxisAlignedBB(g.x - 1.5, g.y - 1, g.z - 1.5, g.x + 1.5, g.y + 2, g.z + 1.5)))
            if (ei.func_92059_d().func_77973_b() == item) have += ei.func_92059_d().field_77994_a;
        if (have >= cap) return;
        EntityItem ei = new EntityItem(w, g.x, g.y, g.z, new ItemStack(item));
        // The item spawns without motion, so it stays on the generator instead of scattering.
        ei.field_70179_y = 0; ei.field_70181_x = 0; ei.field_70159_w = 0;
        w.func_72838_d(ei);
    }

    /** Thrown eggs place wool below their flight path for up to 40 ticks. */
    private static void eggs(WorldServer w) {
        // Wool in the player's team color.
        IBlockState wool = net.minecraft.init.Blocks.field_150325_L.func_176203_a(st.team.dye.func_176765_a());
        for (Iterator<EntityEgg> it = EGGS.iterator(); it.hasNext(); ) { EntityEgg egg = it.next();
            // Eggs are dropped from tracking after 40 ticks, when dead, or below y0 - 25.
            if (egg.field_70128_L || egg.field_70173_aa > 40 || egg.field_70163_u < y0 - 25) { it.remove(); continue; }
            if (egg.field_70173_aa < 2) continue; // skip the first ticks after the throw
            // Wool goes 2.2 blocks below the egg plus two neighboring positions, giving a path
            // wide enough to walk on. It goes only into air, no higher than y0 + 25 and not near
            // generators.
            BlockPos base = new BlockPos(egg.field_70165_t, egg.field_70163_u - 2.2, egg.field_70161_v);
            for (BlockPos p : new BlockPos[]{base, base.func_177974_f(), base.func_177968_d()})
                if (w.func_175623_d(p) && p.func_177956_o() <= y0 + 25 && !nearGen(p)) w.func_180501_a(p, wool, 3);
        }
    }

    private static boolean nearGen(BlockPos p) {
        // Within 2 blocks sideways of a generator and from 1.5 below to 3 above it. Placement is
        // blocked there, so generators stay reachable.
        for (Gen g : GENS) if (Math.abs(p.func_177958_n() + .5 - g.x) < 2 && Math.abs(p.func_177952_p() + .5 - g.z) < 2
                && p.func_177956_o() >= g.y - 1.5 && p.func_177956_o() <= g.y + 3) return true;
        return false;
    }

	private static Team bedTeam(BlockPos p) {
		for (Team t : ACTIVE) {
			BlockPos b = BEDS[t.ordinal()];
			// Any position within about 1.45 blocks (2.1 squared) of a foot matches. That covers
			// the head one block away and the diagonal neighbors.
			if (b != null && b.func_177951_i(p) <= 2.1)
				return t;
		}
		return null;
	}

	// clear every bed block around the bed position from the world and from MAP
	private static void breakBed(net.minecraft.world.World w, Team t) {
		// The bed counts as gone before any block is removed, so concurrent checks already see the
		// team as bedless.
		BED_ALIVE[t.ordinal()] = false;
		BlockPos b = BEDS[t.ordinal()];
		// Releases the bed design at this bed before removing the blocks.
		BedDesignOwnBed.release(w, b);
		// Removes every bed block in the 3 × 3 at foot level, and removes them from MAP too.
		for (int dx = -1; dx <= 1; dx++)
			for (int dz = -1; dz <= 1; dz++) {
				BlockPos q = b.func_177982_a(dx, 0, dz);
				if (w.func_180495_p(q).func_177230_c() == Blocks.field_150324_C) {
					w.func_180501_a(q, Blocks.field_150350_a.func_176223_P(), 2);
					MAP.remove(q);
				}
			}
	}

	private static void board(WorldServer w) {
		// The objective is created once per world and shown in sidebar slot 1. A fresh objective
		// starts with no lines to remove.
		Scoreboard sb = w.func_96441_U();
		ScoreObjective o = sb.func_96518_b("bwsim");
		if (o == null) {
			o = sb.func_96535_a("bwsim", IScoreObjectiveCriteria.field_96641_b);
			o.func_96681_a("§e§lBED WARS");
			BOARD.clear();
		}
		if (sb.func_96539_a(1) != o)
			sb.func_96530_a(1, o);
		List<String> lines = new ArrayList<>();
		lines.add("§7" + new java.text.SimpleDateFormat("MM/dd/yy", java.util.Locale.ROOT)
				.format(new java.util.Date()) + " §8sim");
		// Every sidebar line is a score name and must be unique, so empty lines use different
		// color codes.
		lines.add("§0");
		// The next event's countdown in game time, as minutes and seconds.
		if (nextEvent < EVENT_T.length) {
			long left = Math.max(0, EVENT_T[nextEvent] - gameTicks / 20);
			lines.add("§f" + EVENT_N[nextEvent] + " in §a"
					+ (left / 60) + ":" + String.format(java.util.Locale.ROOT, "%02d", left % 60));
		}
		lines.add("§1");
		for (Team t : ACTIVE) {
			boolean mine = t == st.team;
			int i = t.ordinal(), n = alive(t);
			// A team shows a check while its bed stands, its member count while bedless but alive,
			// and a cross once out.
			String status = BED_ALIVE[i]
					? "§a✔"
					: (n > 0 && !TEAM_OUT[i]) ? ("§a" + n) : "§c✘";
			lines.add(t.color + t.name.charAt(0) + " §f" + t.name + ": " + status + (mine ? " §7YOU" : ""));
		}
		// extra stats lines when few teams are active
		if (ACTIVE.size() <= 4) {
			lines.add("§2");
			lines.add("§fKills: §a" + st.kills);
			lines.add("§fFinal Kills: §a" + st.finals);
			lines.add("§fBeds Broken: §a" + st.beds);
		}
		lines.add("§3");
		lines.add("§eAscend");
		// Old lines that no longer appear are removed. The remaining lines get descending scores,
		// so the sidebar keeps the list order.
		for (String old : BOARD)
			if (!lines.contains(old))
				sb.func_178822_d(old, o);
		for (int i = 0; i < lines.size(); i++)
			sb.func_96529_a(lines.get(i), o).func_96647_c(lines.size() - i);
		BOARD.clear();
		BOARD.addAll(lines);
	}

	private static void removeBoard(WorldServer w) {
		// Removes the objective and any per-team scoreboard teams named "bwsim" plus the ordinal.
		Scoreboard sb = w.func_96441_U();
		ScoreObjective o = sb.func_96518_b("bwsim");
		if (o != null)
			sb.func_96519_k(o);
		// also remove the per-team scoreboard teams
		for (Team t : Team.values()) {
			ScorePlayerTeam pt = sb.func_96508_e("bwsim" + t.ordinal());
			if (pt != null)
				sb.func_96511_d(pt);
		}
		BOARD.clear();
	}

	private static boolean ours(net.minecraft.entity.Entity e) {
		// True only during a round and only for the server-side entity of the local player.
		java.util.UUID id = me();
		return running && e instanceof EntityPlayerMP && id != null && e.func_110124_au().equals(id);
	}

	@SubscribeEvent
	public void onDeath(LivingDeathEvent e) {
		// Only the local player's deaths are handled; everything else dies normally.
		if (!ours(e.entityLiving))
			return;
		// The death is cancelled and the health refilled, so the game's death screen never appears
		// and die() takes over.
		e.setCanceled(true); // handled by die() instead
		EntityPlayerMP sp = (EntityPlayerMP) e.entityLiving;
		sp.func_70606_j(sp.func_110138_aP());
		String type = e.source.func_76355_l();
		if (e.source.func_76346_g() instanceof SimBot)
			((SimBot) e.source.func_76346_g()).say(0, 0.3f);
		// The message names a killer bot, a fall, or an explosion; all else is "died."
		String cause = e.source.func_76346_g() instanceof SimBot
				? "were killed by " + e.source.func_76346_g().func_95999_t() + "§7." : "fall".equals(type)
						? "fell from a high place."
						: ("explosion".equals(type) || "explosion.player".equals(type))
								? "were blown up." : "died.";
		die(sp, cause);
	}

	// share a forge pickup with every teammate standing at the same forge
	static void forgeSplit(net.minecraft.entity.Entity taker, Team team, Item item, int n, double x, double z) {
		// Finds this team's forge within 2.5 blocks of where the item was (6.25 squared).
		Gen forge = null;
		for (Gen g : GENS)
			if (g.type == 0 && g.team == team && (g.x - x) * (g.x - x) + (g.z - z) * (g.z - z) < 6.25d)
				forge = g;
		if (forge == null)
			return;
		// Each teammate bot standing at that forge gets the same amount again, except the one that
		// picked it up.
		for (Slot s : SLOTS) {
			SimBot b = s.bot;
			if (b != null && b != taker && !b.field_70128_L && b.team == team
					&& b.func_70092_e(forge.x, b.field_70163_u, forge.z) < 6.25d)
				b.gift(item, n);
		}
		EntityPlayerMP p = player();
		// The player gets a copy when a teammate picked it up at their forge, the player is at the
		// forge and not a spectator, and the inventory had room.
		if (p != null && p != taker && team == st.team
				&& p.func_70092_e(forge.x, p.field_70163_u, forge.z) < 6.25d && !p.func_175149_v()
				&& p.field_71071_by.func_70441_a(new net.minecraft.item.ItemStack(item, n))) {
			p.field_71069_bz.func_75142_b();
			p.field_70170_p.func_72956_a(p, "random.pop", 0.2f, 1.4f + p.func_70681_au().nextFloat() * 0.4f);
		}
	}

	@SubscribeEvent
	public void onForgePickup(net.minecraftforge.event.entity.player.EntityItemPickupEvent e) {
		if (!ours(e.entityPlayer) || e.item == null)
			return;
		ItemStack s = e.item.func_92059_d();
		// Iron and gold the player picks up are shared with teammates at the forge, using the
		// item's position.
		if (s != null && (s.func_77973_b() == Items.field_151042_j || s.func_77973_b() == Items.field_151043_k))
			forgeSplit(e.entityPlayer, st.team, s.func_77973_b(), s.field_77994_a, e.item.field_70165_t, e.item.field_70161_v);
	}

	// shop NPCs cannot be damaged
	@SubscribeEvent
	public void onAttack(net.minecraftforge.event.entity.living.LivingAttackEvent e) {
		// Keepers are invulnerable through NBT already; this also blocks the attack event itself.
		if (running && e.entityLiving.getEntityData().func_74764_b("bwshop"))
			e.setCanceled(true);
	}

	@SubscribeEvent
	public void onHurt(LivingHurtEvent e) {
		if (!ours(e.entityLiving))
			return;
		// Explosion damage to the player is cut to a quarter. boost() applies its own explosion
		// damage through this path, so point-blank TNT's 57 becomes about 14.
		if (e.source.func_94541_c()) {
			// explosions deal a quarter of their damage to the player
			e.ammount *= 0.25f;
		}
		// The reduced damage is what the report counts.
		stats.dmgTaken += e.ammount;
	}

	@SubscribeEvent
	public void onBreak(BlockEvent.BreakEvent e) {
		if (!running || !(e.getPlayer() instanceof EntityPlayerMP) || !ours(e.getPlayer()))
			return;
		EntityPlayerMP sp = (EntityPlayerMP) e.getPlayer();
		// Breaking a bed never goes through the game: the event is cancelled, and breakBed removes
		// enemy beds. The own bed refuses with a message.
		if (e.state.func_177230_c() == Blocks.field_150324_C) {
			e.setCanceled(true);
			Team t = bedTeam(e.pos);
			if (t == null)
				return;
			if (t == st.team) {
				SimShop.msg(sp, "§cYou can't destroy your own bed!");
				return;
			}
			breakBed(e.world, t);
			// Counts the bed for both the sidebar and the report.
			st.beds++;
			stats.beds++;
			SimShop.msg(sp, "");
			SimShop.msg(sp, "§f§lBED DESTRUCTION > " + t.color + t.name + " Bed §7was destroyed by "
					+ st.team.color + sp.func_70005_c_() + "§7!");
			SimShop.msg(sp, "");
			sp.field_71135_a
					.func_147359_a(
							new S29PacketSoundEffect("mob.enderdragon.growl", sp.field_70165_t, sp.field_70163_u,
									sp.field_70161_v, 1.0f, 1.0f));
			return;
		}
		// Original map blocks cannot be broken, while placed blocks can.
		if (MAP.contains(e.pos)) {
			e.setCanceled(true);
			SimShop.msg(sp, "§cYou can only break blocks placed by a player!");
		}
	}

	@SubscribeEvent
	public void onPlace(BlockEvent.PlaceEvent e) {
		if (!running || !ours(e.player))
			return;
		EntityPlayerMP sp = (EntityPlayerMP) e.player;
		// Blocks above y0 + 25 or near a generator are refused, matching the limits of eggs and
		// towers.
		if (e.pos.func_177956_o() > y0 + 25) {
			e.setCanceled(true);
			SimShop.msg(sp, "§cBuild height limit reached!");
			return;
		}
		if (nearGen(e.pos)) {
			e.setCanceled(true);
			SimShop.msg(sp, "§cYou can't place blocks here!");
			return;
		}
		// Counts every accepted placement.
		stats.blocks++;
		ItemStack hand = e.itemInHand;
		// A tower item is consumed here but not placed: its position and facing go into
		// PENDING_TOWERS for the next tick.
		if (hand != null && hand.func_77942_o()
				&& "tower".equals(hand.func_77978_p().func_74779_i("bwsimItem"))) {
			// the tower item is consumed here and built later from PENDING_TOWERS
			e.setCanceled(true);
			if (--hand.field_77994_a <= 0)
				sp.field_71071_by.func_70299_a(sp.field_71071_by.field_70461_c, null);
			sp.field_71069_bz.func_75142_b();
			PENDING_TOWERS.add(new Object[] { e.pos, sp.func_174811_aO() });
			return;
		}
		// TNT is noted so onServerTick can prime it.
		if (e.placedBlock.func_177230_c() == Blocks.field_150335_W)
			PENDING_TNT.add(e.pos);
	}

	static boolean fireballExplosion() {
		return fireballBoom;
	}

	@SubscribeEvent
	public void onExplode(ExplosionEvent.Detonate e) {
		// Runs only on the server during a round.
		if (!running || e.world.field_72995_K)
			return;
		// Player and bots get boost's own knockback and are removed from the game's explosion
		// handling.
		boost(e, fireballBoom, en -> en instanceof EntityPlayerMP && ours((EntityPlayer) en), true);
		// map blocks, end stone, glass and beds survive explosions
		java.util.Iterator<BlockPos> it = e.getAffectedBlocks().iterator();
		while (it.hasNext()) {
			BlockPos p = it.next();
			Block b = e.world.func_180495_p(p).func_177230_c();
			// Map blocks, beds and a few blast-resistant blocks are removed from the explosion's
			// block list, so only placed blocks break.
			if (MAP.contains(p) || b == Blocks.field_150377_bs || b == Blocks.field_150399_cn || b == Blocks.field_150359_w
					|| b == Blocks.field_150324_C)
				it.remove();
		}
	}

	// custom damage and knockback for the player and bots, taken out of the vanilla
	// explosion handling
	static void boost(ExplosionEvent.Detonate e, boolean fb,
			java.util.function.Predicate<net.minecraft.entity.Entity> isOwn, boolean bots) {
		// A fireball has a 3.5 radius with stronger sideways and weaker upward push; otherwise the
		// radius is 4.5.
		net.minecraft.util.Vec3 c = e.explosion.getPosition();
		double radius = fb ? 3.5d : 4.5d, hMax = fb ? 1.7d : 1.25d, vMax = fb ? 1.35d : 1.75d;
		java.util.Iterator<net.minecraft.entity.Entity> it = e.getAffectedEntities().iterator();
		while (it.hasNext()) {
			net.minecraft.entity.Entity en = it.next();
			// Only the own player, and bots if asked for, are handled here. All handled entities
			// leave the list, so the game does not hurt or push them again.
			boolean me = isOwn.test(en);
			if (!me && !(bots && en instanceof SimBot))
				continue;
			it.remove();
			double dx = en.field_70165_t - c.field_72450_a, dy = en.field_70163_u - c.field_72448_b,
					dz = en.field_70161_v - c.field_72449_c, d = Math.sqrt(dx * dx + dy * dy + dz * dz),
					hd = Math.sqrt(dx * dx + dz * dz);
			if (d > radius)
				continue;
			// k falls linearly from 1 at the center to 0 at the radius. Damage is (k² + k) / 2 × 7
			// × (4 for fireballs, 8 otherwise) + 1. A fireball at half the radius (k = 0.5) deals
			// 0.375 × 28 + 1 = 11.5.
			double k = 1d - d / radius;
			float dmg = (float) ((k * k + k) / 2d * 7d * (fb ? 4 : 8) + 1d);
			en.func_70097_a(DamageSource.func_94539_a(e.explosion), dmg);
			// no horizontal push when standing almost directly above or below the blast
			double h = hd < 0.25d ? 0d
					: hMax * k * Math.min(1d, hd / Math.max(0.5d, d) * 1.3d), v = vMax * k * (dy >= -0.5d ? 1d : 0.35d);
			// 30% of the old horizontal motion is kept; the upward motion is never lowered.
			en.field_70159_w = en.field_70159_w * 0.3d + (hd < 0.25d ? 0d : dx / hd * h);
			en.field_70179_y = en.field_70179_y * 0.3d + (hd < 0.25d ? 0d : dz / hd * h);
			en.field_70181_x = Math.max(en.field_70181_x, v);
			en.field_70133_I = true;
			// The player gets the velocity right away, and the push is stored for lastBoost.
			if (me) {
				((EntityPlayerMP) en).field_71135_a
						.func_147359_a(new S12PacketEntityVelocity(en));
				lastBoost = new double[] { h, v };
			}
		}
	}

	// skip if a shop was opened less than 350 ms ago and is still open
	private static void openShopOnce(EntityPlayerMP sp, boolean upgrades) {
		// Within 350 ms of the last open, a still-open shop is not opened again. This avoids
		// double opens from the click and interact paths.
		long now = System.currentTimeMillis();
		if (now - shopOpenedAt < 350 && sp.field_71070_bA instanceof SimShop.ShopContainer)
			return;
		shopOpenedAt = now;
		SimShop.open(sp, upgrades);
	}

	// a click on a villager asks the server to open its shop
	@SubscribeEvent
	public void onShopClick(MouseEvent e) {
		// A mouse click that opens a shop is cancelled, so it does not also hit or use.
		if (e.buttonstate && (e.button == 0 || e.button == 1) && clickShop())
			e.setCanceled(true);
	}

	public static boolean clickShop() {
		Minecraft mc = Minecraft.func_71410_x();
		// Client side: a villager under the crosshair, no screen open, and a round on an
		// integrated server.
		if (!running || mc.field_71462_r != null || mc.field_71476_x == null
				|| !(mc.field_71476_x.field_72308_g instanceof EntityVillager) || server() == null)
			return false;
		// The entity id goes to the server thread, which checks it is a keeper within 6 blocks (36
		// squared) before opening.
		int id = mc.field_71476_x.field_72308_g.func_145782_y();
		onServer(sp -> {
			net.minecraft.entity.Entity t = sp.field_70170_p.func_73045_a(id);
			if (t != null && t.getEntityData().func_74764_b("bwshop")
					&& sp.func_70068_e(t) < 36)
				openShopOnce(sp, t.getEntityData().func_74762_e("bwshop") == 1);
		});
		return true;
	}

	@SubscribeEvent
	public void onInteract(EntityInteractEvent e) {
		// Clicking a keeper never trades. The event is cancelled, and for the own player the shop
		// opens.
		if (!running || !e.target.getEntityData().func_74764_b("bwshop"))
			return;
		e.setCanceled(true);
		if (ours(e.entityPlayer))
			openShopOnce((EntityPlayerMP) e.entityPlayer,
					e.target.getEntityData().func_74762_e("bwshop") == 1);
	}

	@SubscribeEvent
	public void onAttackNpc(AttackEntityEvent e) {
		// hits on a bot from farther than 3.15 blocks (eye to nearest box point) are dropped
		if (running && e.target instanceof SimBot && !e.entityPlayer.field_70170_p.field_72995_K
				&& ours(e.entityPlayer)) {
			EntityPlayer p = e.entityPlayer;
			net.minecraft.util.AxisAlignedBB bb = e.target.func_174813_aQ().func_72314_b(0.1d, 0.1d, 0.1d);
			double ex = p.field_70165_t, ey = p.field_70163_u + p.func_70047_e(), ez = p.field_70161_v,
					nx = Math.max(bb.field_72340_a, Math.min(ex, bb.field_72336_d)),
					ny = Math.max(bb.field_72338_b, Math.min(ey, bb.field_72337_e)),
					nz = Math.max(bb.field_72339_c, Math.min(ez, bb.field_72334_f));
			double d = Math.sqrt((ex - nx) * (ex - nx) + (ey - ny) * (ey - ny) + (ez - nz) * (ez - nz));
			if (d > 3.15d) {
				e.setCanceled(true);
				reachMisses++;
				return;
			}
		}
		// Hitting a keeper opens its shop instead of attacking.
		if (!running || !e.target.getEntityData().func_74764_b("bwshop"))
			return;
		e.setCanceled(true);
		if (ours(e.entityPlayer) && e.entityPlayer instanceof EntityPlayerMP)
			openShopOnce((EntityPlayerMP) e.entityPlayer,
					e.target.getEntityData().func_74762_e("bwshop") == 1);
	}

	@SubscribeEvent
	public void onUse(PlayerInteractEvent e) {
		if (!running || e.world.field_72995_K || !ours(e.entityPlayer))
			return;
		// Left clicks on blocks are left to the game.
		if (e.action == PlayerInteractEvent.Action.LEFT_CLICK_BLOCK)
			return;
		ItemStack held = e.entityPlayer.func_70694_bm();
		// Special items carry a "bwsimItem" string in their NBT; plain items give an empty string.
		String special = held != null && held.func_77942_o() ? held.func_77978_p().func_74779_i("bwsimItem") : "";
		// The golem item spawns a player-made golem on the clicked face, as a helper for 240 s
		// (4800 ticks).
		if ("golem".equals(special) && e.action == PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK) {
			e.setCanceled(true);
			EntityIronGolem g = new EntityIronGolem(e.world);
			g.func_70849_f(true); // player-created golem
			BlockPos at = e.pos.func_177972_a(e.face == null ? EnumFacing.UP : e.face);
			g.func_70012_b(at.func_177958_n() + 0.5, at.func_177956_o(), at.func_177952_p() + 0.5,
					e.entityPlayer.field_70177_z, 0);
			helper(g, 240 * 20);
			if (--held.field_77994_a <= 0)
				e.entityPlayer.field_71071_by.func_70299_a(e.entityPlayer.field_71071_by.field_70461_c, null);
			((EntityPlayerMP) e.entityPlayer).field_71069_bz.func_75142_b();
			return;
		}
		// That held item type throws a SimFireball along the view, and one is used up.
		if (held != null && held.func_77973_b() == Items.field_151059_bz) {
			e.setCanceled(true);
			EntityPlayerMP sp = (EntityPlayerMP) e.entityPlayer;
			net.minecraft.util.Vec3 look = sp.func_70040_Z();
			SimFireball fb = new SimFireball(sp.field_70170_p, sp, look);
			sp.field_70170_p.func_72838_d(fb);
			sp.field_70170_p.func_72956_a(sp, "mob.ghast.fireball", 1.0f, 1.0f);
			if (--held.field_77994_a <= 0)
				sp.field_71071_by.func_70299_a(sp.field_71071_by.field_70461_c, null);
			sp.field_71069_bz.func_75142_b();
			return;
		}
	}

    @SubscribeEvent public void onJoin(EntityJoinWorldEvent e) {
        // On the client, the rival data starts loading once when the own player joins.
        if (e.world.field_72995_K) {
            // Rival-Patterns einmalig im Hintergrund laden, sobald der eigene Spieler die Welt betritt
            if (e.entity == Minecraft.func_71410_x().field_71439_g && !RivalPatterns.loaded())
                RivalPatterns.loadAsync();
            return;
        }
        if (!running) {
            // Outside a round, tagged leftovers are not loaded back in.
            if (e.entity.getEntityData().func_74767_n("bwsim")) e.setCanceled(true); // tote Reste nicht nachladen
            return;
        }

        // The player's snowballs become bedbugs and the player's eggs lay bridges. Chickens within
        // 40 blocks of the map height are refused, which stops hatched eggs.
        if (e.entity instanceof EntitySnowball && ours(((EntitySnowball)e.entity).func_85052_h()))
            BUGS.add((EntitySnowball)e.entity);
        else if (e.entity instanceof EntityEgg && ours(((EntityEgg)e.entity).func_85052_h()))
            EGGS.add((EntityEgg)e.entity);
        else if (e.entity instanceof EntityChicken && Math.abs(e.entity.field_70163_u - y0) < 40)
            // keine Hühner in der Nähe der Map
            e.setCanceled(true);
    }

    /** Sim-Mobs greifen weder Menschen noch Bots des Spielerteams noch andere Sim-Mobs an. */
    @SubscribeEvent public void onTarget(LivingSetAttackTargetEvent e) {
        // Sim helpers drop targets that are the player, bots of the player's team, or other
        // helpers, so helpers only attack enemy bots.
        if (running && e.target != null && !e.entityLiving.field_70170_p.field_72995_K
                && e.entityLiving.getEntityData().func_74764_b("bwsimUntil")) {
            if (SimBot.human(e.target) || e.target instanceof SimBot && ((SimBot) e.target).team == st.team
                    || e.target.getEntityData().func_74764_b("bwsimUntil"))
                ((EntityLiving) e.entityLiving).func_70624_b(null);
        }
    }

    /** Feuerball der Bots; seine Explosion ist als Fireball markiert. */
    static final class SimFireball extends EntityLargeFireball {
        SimFireball(World w, EntityLivingBase shooter, Vec3 look) {
            super(w);
            // The shooter is stored so the impact can skip it and credit it for damage.
            this.field_70235_a = shooter;
            this.func_70105_a(1.0f, 1.0f);
            // 1,2 Blöcke vor dem Schützen auf Augenhöhe spawnen
            this.func_70012_b(shooter.field_70165_t + look.field_72450_a * 1.2,
                    shooter.field_70163_u + shooter.func_70047_e() - 0.4 + look.field_72448_b * 1.2,
                    shooter.field_70161_v + look.field_72449_c * 1.2, shooter.field_70177_z, shooter.field_70125_A);
            // No initial motion; the acceleration of 0.1 times the view direction alone moves the
            // fireball.
            this.field_70179_y = 0;
            this.field_70181_x = 0;
            this.field_70159_w = 0;
            // Beschleunigung entlang der Blickrichtung
            this.field_70232_b = look.field_72450_a * 0.1;
            this.field_70233_c = look.field_72448_b * 0.1;
            this.field_70230_d = look.field_72449_c * 0.1;
        }
        @Override protected void func_70227_a(MovingObjectPosition mop) {
            // Impacts are handled only on the server.
            if (this.field_70170_p.field_72995_K) return;
            // A direct hit deals 3 damage to anything but the shooter.
            if (mop.field_72308_g != null && mop.field_72308_g != this.field_70235_a)
                mop.field_72308_g.func_70097_a(DamageSource.func_76362_a(this, this.field_70235_a), 3f);
            // The flag is set only for this explosion and reset in finally even if the explosion
            // throws, so later explosions are not treated as fireballs.
            fireballBoom = true;        // Explosion als Fireball markieren
            try { this.field_70170_p.func_72885_a(this, this.field_70165_t, this.field_70163_u, this.field_70161_v, 2.0f, false, true); }
            finally { fireballBoom = false; }
            this.func_70106_y();
        }
    }

    /*──────────────────────────── Entwickler-Befehle ────────────────────────────*/

    /** Führt die Aufgabe im Server-Thread mit dem eigenen Spieler aus, falls es ihn dort gibt. */
    private static void onServer(Consumer<EntityPlayerMP> task) {
        // Runs the task on the server thread with the player from there. Without a server or
        // player the task is dropped.
        MinecraftServer srv = server();
        UUID id = me();
        if (srv == null || id == null) return;
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null) task.accept(sp);
        });
    }

    /** Shop-Test: öffnen, optional kaufen, in eine Kategorie, offen lassen.
     *  rich=true → vorher Ressourcen ins Inventar (für Kauf-Tests). */
    public static void debugShop(boolean upgrades, int cat, boolean rich, String... buy) {
        // Optionally gives resources first, then opens the shop. Each "upN" clicks slot N; other
        // names buy the named offer. The shop is left open on category `cat`.
        onServer(sp -> {
            if (rich) {
                int[] n = { 64, 32, 12, 16 };
                for (int r = 0; r < 4; r++) sp.field_71071_by.func_70441_a(new ItemStack(SimShop.RES_ITEM[r], n[r]));
            }
            SimShop.open(sp, upgrades);
            if (sp.field_71070_bA instanceof SimShop.ShopContainer) {
                SimShop.ShopContainer c = (SimShop.ShopContainer)sp.field_71070_bA;
                for (String b : buy) {
                    if (b.startsWith("up")) c.func_75144_a(Integer.parseInt(b.substring(2)), 0, 0, sp);
                    else SimShop.buy(sp, SimShop.offer(b));
                }
                c.cat = cat;
                c.refresh();
                c.func_75142_b();
            }
        });
    }

    /** Offenes Fenster des Spielers schließen. */
    public static void debugClose() {
        // Closes the player's open container.
        onServer(EntityPlayerMP::func_71053_j);
    }

    /** Spieler relativ zur Kartenmitte teleportieren. */
    public static void debugTp(final double dx, final double dy, final double dz,
                               final float yaw, final float pitch) {
        // Teleports relative to the map center and one block above the base.
        onServer(sp -> sp.field_71135_a.func_147364_a(
                cx + 0.5 + dx, y0 + 1 + dy, cz + 0.5 + dz, yaw, pitch));
    }

    /** Duell-Setup: Godmode an/aus; bei an Survival, Spieler an die eigene Basis und einen
     *  gegnerischen Bot geheilt vor ihn setzen. */
    public static void debugDuel(boolean on) {
        // Turns god mode on or off. When on: survival, a spot in the base, and an enemy rusher,
        // healed and placed two blocks in front of the bed side, if one is alive.
        onServer(sp -> {
            sp.field_71075_bZ.field_75102_a = on;
            sp.func_71016_p();
            if (!on) return;
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            BlockPos me = local(st.team, -1, y0 + 1, 0);
            BlockPos front = local(st.team, 2, y0 + 1, 2);
            if (sp.func_174818_b(me) > 9.0)
                sp.field_71135_a.func_147364_a(me.func_177958_n() + .5, me.func_177956_o(), me.func_177952_p() + .5,
                        yawToCenter(st.team), 0f);
            Slot s = debugEnemy(false);
            if (s != null && s.bot != null) {
                s.bot.func_70606_j(s.bot.func_110138_aP());
                if (s.bot.func_70068_e(sp) > 25.0)
                    s.bot.func_70634_a(front.func_177958_n() + .5, front.func_177956_o(), front.func_177952_p() + .5);
            }
        });
    }

    /** Ressourcen ins Inventar legen. */
    public static void debugRich() {
        // The same resource amounts as the rich shop test.
        onServer(sp -> {
            int[] n = { 64, 32, 12, 16 };
            for (int r = 0; r < 4; r++) sp.field_71071_by.func_70441_a(new ItemStack(SimShop.RES_ITEM[r], n[r]));
            sp.field_71069_bz.func_75142_b();
        });
    }

    /** Echte Map mit der Nummer wählen; false, solange die Maps noch nicht geladen sind oder keine passt. */
    public static boolean debugRealMap(int number) {
        // Starts loading when no maps are known yet and returns false; a later call can then
        // select the map.
        if (SimRealMaps.maps().isEmpty()) {
            if (!SimRealMaps.loading()) SimRealMaps.loadAsync();
            return false;
        }
        for (SimRealMaps.RealMap m : SimRealMaps.maps()) {
            if (m.number == number) {
                REAL_MAP.set(m.key);
                return true;
            }
        }
        return false;
    }

    /** Spieler vor den nächsten Händler der Art teleportieren, Blick auf ihn. */
    public static void debugGoToShop(int kind) {
        // Puts the player 2.6 blocks in front of the nearest keeper of this kind, facing it.
        onServer(sp -> {
            Object[] best = null;
            double bd = 1E9;
            for (Object[] s : SHOPS) {
                BlockPos p = (BlockPos) s[1];
                double d = sp.func_174818_b(p);
                if ((Integer) s[4] == kind && d < bd) {
                    bd = d;
                    best = s;
                }
            }
            if (best == null) return;
            BlockPos p = (BlockPos) best[1];
            float yaw = (Float) best[2];
            double x = p.func_177958_n() + 0.5 - Math.sin(Math.toRadians(yaw)) * 2.6;
            double z = p.func_177952_p() + 0.5 + Math.cos(Math.toRadians(yaw)) * 2.6;
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            sp.field_71135_a.func_147364_a(x, p.func_177956_o(), z, yaw + 180f, 15f);
        });
    }

    /** Spieler in der eigenen Basis mit Blick zum Shop aufstellen. */
    public static void debugLookAtShop() {
        // In survival in the own base, looking at the item shop.
        onServer(sp -> {
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            BlockPos at = local(st.team, -2, y0 + 1, 1);
            BlockPos shop = local(st.team, -2, y0 + 1, -4);
            sp.field_71135_a.func_147364_a(at.func_177958_n() + .5, at.func_177956_o(), at.func_177952_p() + .5,
                    yawToward(at, shop), 10f);
        });
    }

    /** Godmode an/aus. */
    public static void debugGod(final boolean on) {
        // Switches god mode.
        onServer(sp -> { sp.field_71075_bZ.field_75102_a = on; sp.func_71016_p(); });
    }

    /** Glasblock hoch über der Map setzen und den Spieler daraufstellen. */
    public static void debugBoomStand() {
        // A glass block 25 above the base and 30 toward +z, with the player standing on it.
        onServer(sp -> {
            BlockPos b = new BlockPos(cx, y0 + 25, cz + 30);
            sp.field_70170_p.func_175656_a(b, Blocks.field_150359_w.func_176223_P());
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            sp.field_71135_a.func_147364_a(b.func_177958_n() + 0.5, b.func_177956_o() + 1,
                    b.func_177952_p() + 0.5, 180F, 30F);
        });
    }

    /** Diagnose: geworfene Feuerbälle und wie viele die lebenden Bots noch haben. */
    public static String debugFireballs() {
        // Counts fireballs still held by living bots.
        int have = 0;
        for (Slot s : SLOTS) if (s.bot != null && !s.bot.field_70128_L) have += s.bot.fireballs;
        return SimBot.nFireball + " (noch " + have + " in den Taschen)";
    }

    /** Gibt dem letzten lebenden gegnerischen Bot mindestens 4 Feuerbälle und setzt den Spieler
     *  unverwundbar und fliegend 12 Blöcke vor ihn, mit Blick auf den Bot. */
    public static void debugFireballDuel() {
        // The last living enemy bot in seat order gets at least 4 fireballs. The player then
        // hovers, invulnerable, 12 blocks in front of it, facing it.
        onServer(sp -> {
            for (int i = SLOTS.size() - 1; i >= 0; i--) {
                SimBot b = SLOTS.get(i).bot;
                if (b == null || b.field_70128_L || b.team == st.team) continue;
                b.fireballs = Math.max(b.fireballs, 4);
                sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
                sp.field_71075_bZ.field_75102_a = true;   // unverwundbar
                sp.field_71075_bZ.field_75101_c = true;   // darf fliegen
                sp.field_71075_bZ.field_75100_b = true;   // fliegt
                sp.func_71016_p();
                float yaw = b.field_70177_z;
                double x = b.field_70165_t - Math.sin(Math.toRadians(yaw)) * 12;
                double z = b.field_70161_v + Math.cos(Math.toRadians(yaw)) * 12;
                sp.field_71135_a.func_147364_a(x, b.field_70163_u + 2, z, yaw + 180, 5f);
                return;
            }
        });
    }

    /** Sprungtest: jeder lebende Bot bekommt 6 Feuerbälle, 2 TNT und mindestens 48 Blöcke. */
    public static void debugGiveJump() {
        // Every living bot gets 6 fireballs, 2 TNT and at least 48 blocks.
        onServer(sp -> {
            for (Slot s : SLOTS) if (s.bot != null && !s.bot.field_70128_L) {
                s.bot.fireballs = 6;
                s.bot.tnt = 2;
                s.bot.blocks = Math.max(s.bot.blocks, 48);
            }
        });
    }

    /** Diagnose: Zähler für Würfe und Sprünge der Bots. */
    public static String debugJumps() {
        return "Wuerfe " + SimBot.nFireball + ", Feuerball-Spruenge " + SimBot.nFbJump
                + " (gelandet " + SimBot.nFbLand + "), TNT " + SimBot.nTnt;
    }

    /** Spieler festlegen, dessen Spielweise der Gegner nachahmt. */
    public static void debugImitate(String name) { IMITATE.set(name); }

    /** Diagnose: wie viele Feuerbälle fliegen gerade in der Client-Welt? */
    public static int debugFireballsInAir() {
        // Counts fireballs in the client world; this needs a client world.
        int n = 0;
        for (Entity e : Minecraft.func_71410_x().field_71441_e.field_72996_f)
            if (e instanceof EntityFireball) n++;
        return n;
    }

    /** Diagnose: Explosion am Spieler (fireball=true → kleine Fireball-Explosion knapp hinter ihm,
     *  sonst stärkere Explosion unter ihm). */
    public static void debugBoom(boolean fireball) {
        // A fireball-sized blast 0.7 behind the player, or a power-4 blast under the feet, flagged
        // like a real fireball.
        onServer(sp -> {
            float yaw = sp.field_70177_z * (float)Math.PI / 180f;
            double fx = -Math.sin(yaw), fz = Math.cos(yaw);
            double x = sp.field_70165_t - (fireball ? fx * 0.7 : 0);  // nahe hinter dem Spieler
            double z = sp.field_70161_v - (fireball ? fz * 0.7 : 0);  // ... aber außerhalb der Hitbox
            double y = sp.field_70163_u - (fireball ? 0.1 : 0.6);
            fireballBoom = fireball;
            try { sp.field_70170_p.func_72885_a(null, x, y, z, fireball ? 2f : 4f, false, true); }
            finally { fireballBoom = false; }
        });
    }

    /** Diagnose-Dump der Händler im aktuellen Spiel (geplant / lebend / in der Welt / Client-seitig) */
    public static String debugShops() {
        // Counts planned keepers, living ones, ones in world 0 and villagers on the client.
        StringBuilder sb = new StringBuilder("Haendler geplant " + SHOPS.size());
        WorldServer w = server() == null ? null : server().func_71218_a(0);
        int alive = 0, inWorld = 0;
        for (Object[] o : SHOPS) {
            EntityVillager v = (EntityVillager)o[0];
            alive += v.field_70128_L ? 0 : 1;
            inWorld += (w != null && w.field_72996_f.contains(v)) ? 1 : 0;
        }
        int client = 0;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e != null)
            for (Object e : mc.field_71441_e.field_72996_f) client += (e instanceof EntityVillager) ? 1 : 0;
        return sb.append(", lebend ").append(alive).append(", in der Welt ").append(inWorld).append(", im Client ").append(client).toString();
    }

    /** Combat-Statistik: Treffer und Fehlschläge wegen Reichweite */
    public static String debugHitStats() {
        // Reports hits, reach misses and the ping setting.
        return "Treffer " + stats.hitsDealt + ", daneben (Reichweite) " + reachMisses
                + ", Ping-Einstellung " + (int)PING.value() + " ms";
    }

    /**
     * Resets both hit counters.
     */
    public static void debugResetHits() { stats.hitsDealt = 0; reachMisses = 0; }

    /** Stößt das Laden der echten Maps an; true, sobald nichts mehr lädt. */
    public static boolean debugRealReady() {
        // Makes sure the maps load and reports whether loading has finished.
        SimRealMaps.ensureLoaded();
        return !SimRealMaps.loading();
    }

    /** Testhilfe: n-te echte Map mit der Teamzahl wählen und in die Einstellung übernehmen. */
    public static String debugPickReal(int teams, int n) {
        // Selects the n-th map with that team count, counting from 0.
        for (SimRealMaps.RealMap m : SimRealMaps.maps()) {
            if (m.teams == teams && n-- == 0) {
                REAL_MAP.set(m.key);
                return m.describe() + " (" + m.key + ")";
            }
        }
        return "keine Map mit " + teams + " Teams (" + SimRealMaps.summary() + ")";
    }

    /** Testhilfe: Map + Ping in einem Rutsch setzen */
    public static void debugMap(String map, int ping) { MAPK.set(map); PING.setClamped(ping); }

    /** Testhilfe: Spieler als Zuschauer über die Kartenmitte setzen */
    public static void debugView(double dy, double dz, float pitch) {
        // Spectator above the middle.
        onServer(sp -> {
            sp.func_71033_a(WorldSettings.GameType.SPECTATOR);
            sp.field_71135_a.func_147364_a(cx + 0.5, y0 + 1 + dy, cz + 0.5 + dz, 0f, pitch);
        });
    }

    /** Testhilfe: zurück in den Survival-Modus */
    public static void debugSurvival() {
        // Back to survival.
        onServer(sp -> sp.func_71033_a(WorldSettings.GameType.SURVIVAL));
    }

    /** Testhilfe: Seitenleiste, wie der Client sie sieht: Titel + alle Zeilen (Name=Punkte). */
    public static String debugBoardClient() {
        // Reads the sidebar from the client world and lists its title and every line with its
        // score.
        Minecraft mc = Minecraft.func_71410_x();
        World w = mc.field_71441_e;
        Scoreboard sb = w.func_96441_U();
        ScoreObjective o = sb.func_96539_a(1);
        if (o == null)
            return "keine Seitenleiste (Objectives: " + sb.func_96514_c().size() + ")";
        StringBuilder s = new StringBuilder(o.func_96679_b() + ":");
        for (Score sc : sb.func_96534_i(o))
            s.append(" [").append(sc.func_96653_e()).append('=').append(sc.func_96652_c()).append(']');
        return s.toString();
    }

    /** Testhilfe: Zählerstände der Bots lesen */
    public static String debugBotCounts() {
        // One line with the bots' counters, held chunks and the human-data summary.
        return "Bruecke " + SimBot.nBridge + ", Hochbau " + SimBot.nTower + ", Goldaepfel " + SimBot.nGapple
                + ", Krits " + SimBot.nCrit + ", Chat " + SimBot.nChat
                + ", Clutch " + SimBot.nClutch + ", Bruecke-weg " + SimBot.nCut + ", geflickt " + SimBot.nRepair
                + ", eingebaut " + SimBot.nCover + ", Wand " + SimBot.nWall + " | " + SimBot.speedReport()
                + " | Kaeufe " + SimBot.nBuy + ", aufgesammelt " + SimBot.nPickup + ", davon rueckwaerts " + SimBot.nBackBridge
                + ", Bridge-Stuerze " + SimBot.nBridgeFall + ", Szenen-Ticks " + SimBot.nScene
                + ", Sprint-Spruenge " + SimBot.nRunJump + ", Umwege " + SimBot.nDetour
                + ", Chunks " + SimChunks.held() + " | " + SimHumans.summary();
    }

    /** Erster lebender gegnerischer Slot mit passender Rolle (Verteidiger oder nicht), sonst irgendein lebender Gegner */
    private static Slot debugEnemy(boolean defender) {
        // With defender true, returns the first living enemy defender; with false, the first
        // living enemy that is not a defender. If none matches, any living enemy is returned, or
        // null.
        Slot any = null;
        for (Slot s : SLOTS)
            if (s.team != st.team && s.bot != null && !s.bot.field_70128_L) {
                if ((s.role == 0) == defender) return s;
                any = any == null ? s : any;
            }
        return any;
    }

    /** Randtest: einen gegnerischen Bot an den Inselrand setzen und mit Schwung nach außen stoßen. */
    public static void debugKnockOff() {
        // Puts an enemy bot at its island's side edge and pushes it outward, so knockback off the
        // edge can be watched.
        onServer(sp -> {
            Slot s = debugEnemy(false);
            if (s == null) return;
            Team t = s.team;
            int side = sideAt(-1);
            BlockPos p = local(t, -1, y0 + 1, side);
            BlockPos out = local(t, -1, y0 + 1, side + 5);
            double dx = out.func_177958_n() - p.func_177958_n(), dz = out.func_177952_p() - p.func_177952_p();
            double l = Math.sqrt(dx * dx + dz * dz);
            SimBot b = s.bot;
            b.func_70634_a(p.func_177958_n() + .5, p.func_177956_o(), p.func_177952_p() + .5);
            b.field_70159_w = dx / l * 0.42;   // horizontaler Stoß nach außen
            b.field_70179_y = dz / l * 0.42;
            b.field_70181_x = 0.36;
            b.field_70133_I = true;
            b.field_70122_E = false;
        });
    }

    /** Brückenangriff-Test: Brücke in der eigenen Wollfarbe vor die Insel eines gegnerischen
     *  Verteidigers legen und den Spieler darauf setzen. */
    public static void debugBridgeAttack() {
        // A 16-block wool bridge in the player's color leads toward an enemy defender's island,
        // with the player placed on it.
        onServer(sp -> {
            Slot s = debugEnemy(true);
            if (s == null) return;
            Team t = s.team;
            // Brücke aus Wolle vor der gegnerischen Insel
            IBlockState wool = Blocks.field_150325_L.func_176203_a(st.team.dye.func_176765_a());
            for (int f = isF + 1; f <= isF + 16; f++)
                ((WorldServer)sp.field_70170_p).func_180501_a(local(t, f, y0, 0), wool, 3);
            // Spieler auf die Brücke, Blick zur gegnerischen Insel
            BlockPos at = local(t, isF + 10, y0 + 1, 0);
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            sp.field_71135_a.func_147364_a(at.func_177958_n() + .5, at.func_177956_o(), at.func_177952_p() + .5,
                    yawToCenter(t) + 180, 20f);
        });
    }

    /** Verteidigungstest: bis zu 3 Verteidigungsblöcke auf Betthöhe abbauen und den Spieler als Zuschauer über das Bett setzen */
    public static void debugBreakDefense() {
        // Removes up to three solid defense blocks at bed height and watches from above as a
        // spectator.
        onServer(sp -> {
            Slot s = debugEnemy(true);
            if (s == null) return;
            List<BlockPos> d = DEF.get(s.team.ordinal());
            int n = 0;
            for (BlockPos q : d) if (n < 3 && !sp.field_70170_p.func_175623_d(q) && q.func_177956_o() == y0 + 1) { sp.field_70170_p.func_175698_g(q); n++; }
            BlockPos bed = BEDS[s.team.ordinal()];
            sp.func_71033_a(WorldSettings.GameType.SPECTATOR);
            sp.field_71135_a.func_147364_a(bed.func_177958_n() + .5, bed.func_177956_o() + 7, bed.func_177952_p() - 5.5, 0f, 50f);
        });
    }

    // ---------- Debug-Werkzeuge ----------

    /** Setzt einen gegnerischen Rusher vor dein Bett und dich als Zuschauer darueber. */
    public static void debugRusherAtBed() {
        // Kills the player's bot allies into the void and delays their respawn by 60 game seconds,
        // then sends an enemy rusher straight to the player's bed.
        onServer(sp -> {
            Slot b = debugEnemy(false);
            if (b == null) return;
            for (Slot s : SLOTS) if (s.team == st.team && s.bot != null) {
                s.bot.func_70097_a(DamageSource.field_76380_i, 1000);
                s.respawnAt = gameTicks + 60 * 20;
            }
            SimBot bot = b.bot;
            bot.rushAt = 0;
            bot.targetTeam = st.team;
            BlockPos insel = local(st.team, 6, y0 + 1, 0);
            bot.func_70634_a(insel.func_177958_n() + 0.5, insel.func_177956_o(), insel.func_177952_p() + 0.5);
            BlockPos bed = BEDS[st.team.ordinal()];
            sp.func_71033_a(WorldSettings.GameType.SPECTATOR);
            sp.field_71135_a.func_147364_a(bed.func_177958_n() + 6.5, bed.func_177956_o() + 5,
                    bed.func_177952_p() + 6.5, 135, 35);
        });
    }

    /** Setzt einen gegnerischen Verteidiger mit 5 HP auf seinen Platz und dich vor ihn. */
    public static void debugLowHp() {
        onServer(sp -> {
            Slot b = debugEnemy(true);
            if (b == null) return;
            // Sets the clock to at least 2000 game ticks, then puts a 5-health enemy defender at
            // its post with the player just outside.
            gameTicks = Math.max(gameTicks, 2000);
            SimBot bot = b.bot;
            bot.func_70606_j(5);
            // auf den Verteidiger-Platz setzen
            BlockPos home = homeSpot(b.team, true);
            BlockPos draussen = local(b.team, -3, y0 + 1, 1);
            bot.func_70634_a(home.func_177958_n() + 0.5, home.func_177956_o(), home.func_177952_p() + 0.5);
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            sp.field_71135_a.func_147364_a(draussen.func_177958_n() + 0.5, draussen.func_177956_o(),
                    draussen.func_177952_p() + 0.5, yawToward(draussen, home), 5);
        });
    }

    public static String debugPlayerY() {
        // The player's height relative to the base, plus the death count.
        EntityPlayerMP p = player();
        return p == null ? "-"
                : String.format(Locale.ROOT, "Spieler Y %.1f, Tode %d",
                p.field_70163_u - y0, stats.deaths);
    }

    /** Gemeldeter Ping, Zustand des Lag-Handlers und Map-Daten. */
    public static String debugPingInfo() {
        // Reports the reported ping, whether the lag handler is installed, and the map figures.
        Minecraft mc = Minecraft.func_71410_x();
        NetworkPlayerInfo info = mc.func_147114_u() == null ? null
                : mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au());
        return "ping=" + (info == null ? -1 : info.func_178853_c())
                + " ms, handler=" + SimLag.installed(mc)
                + ", map=" + mapName() + ", radius=" + radius + ", bloecke=" + MAP.size()
                + ", gens=" + GENS.size();
    }

    public static void debugHome() {
        onServer(sp -> {
            // Takes the player to the forge area, facing the middle.
            BlockPos home = local(st.team, -7, y0 + 2, 0);
            sp.field_71135_a.func_147364_a(home.func_177958_n() + 0.5, home.func_177956_o(),
                    home.func_177952_p() + 0.5, yawToCenter(st.team), 20);
        });
    }

    public static void debugBreak() {
        // Tries to break a map floor block, the own bed and the next team's bed through the
        // player's block breaking, then logs what is still standing.
        onServer(sp -> {
            WorldServer w = (WorldServer) sp.field_70170_p;
            // Boden, eigenes und gegnerisches Bett abbauen und protokollieren, was noch steht
            BlockPos floor = local(st.team, 0, y0, 0);
            // The enemy is the team after the player's in ACTIVE order, wrapping around.
            Team enemy = ACTIVE.get((ACTIVE.indexOf(st.team) + 1) % ACTIVE.size());
            sp.field_71134_c.func_180237_b(floor);
            sp.field_71134_c.func_180237_b(BEDS[st.team.ordinal()]);
            sp.field_71134_c.func_180237_b(BEDS[enemy.ordinal()]);
            boolean eigenesBettLebt = w.func_180495_p(BEDS[st.team.ordinal()]).func_177230_c() == Blocks.field_150324_C;
            boolean fremdesBettLebt = w.func_180495_p(BEDS[enemy.ordinal()]).func_177230_c() == Blocks.field_150324_C;
            BwLog.LOG.info("[SimTest] Abbauen: Map-Block " + (w.func_175623_d(floor) ? "WEG" : "steht")
                    + ", eigenes Bett " + (eigenesBettLebt ? "steht" : "WEG")
                    + ", " + enemy.name + "-Bett " + (fremdesBettLebt ? "STEHT NOCH" : "zerst\u00f6rt")
                    + " (Betten zerst\u00f6rt: " + st.beds + ")");
        });
    }

    public static String debugBots() {
        // One line per seat with role, state, distance, height, health and bed, followed by
        // helpers, traps and the fake players seen on the client.
        StringBuilder sb = new StringBuilder("Spielzeit " + (gameTicks / 20) + " s");
        EntityPlayerMP p = player();
        for (Slot s : SLOTS) {
            SimBot b = s.bot;
            sb.append(" | ").append(s.team.name).append(s.team == st.team ? " Mitspieler" : "")
                    .append(s.role == 1 ? " Rusher" : " Verteidiger")
                    .append(s.out ? " RAUS"
                            : b == null ? " tot"
                            : String.format(Locale.ROOT, " %.0f m, Y %.0f, HP %.0f",
                            p == null ? -1 : b.func_70032_d(p),
                            b.field_70163_u - y0, b.func_110143_aJ()))
                    .append(BED_ALIVE[s.team.ordinal()] ? " Bett\u2714" : " Bett\u2718")
                    .append(b == null ? "" : " [" + b.dbg + "]");
        }
        sb.append(" | Helfer ").append(HELPERS.size()).append(", Fallen ").append(st.traps);
        // was der Client von den Fake-Spielern sieht
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e != null && mc.field_71439_g != null) {
            sb.append(" | Client:");
            for (Entity e : mc.field_71441_e.field_72996_f) {
                if (e instanceof EntityOtherPlayerMP
                        && FakePlayers.isFake(e.func_110124_au())) {
                    sb.append(String.format(Locale.ROOT, " %s %.0f m unsichtbar=%b",
                            e.getClass().getSimpleName(), e.func_70032_d(mc.field_71439_g),
                            e.func_82150_aj()));
                }
            }
        }
        sb.append(" | Dein Bett ").append(BED_ALIVE[st.team.ordinal()] ? "\u2714" : "\u2718")
                .append(", Tode ")
                .append(stats.deaths).append(", Treffer ")
                .append(stats.hitsTaken);
        return sb.toString();
    }

    /** Zuschauer-Modus hoch ueber einem gegnerischen Rusher. */
    public static void debugSpectateRusher() {
        // Spectator 12 blocks above the first enemy rusher that has a bot.
        onServer(sp -> {
            for (Slot s : SLOTS) {
                if (s.bot == null || s.team == st.team || s.role != 1) continue;
                sp.func_71033_a(WorldSettings.GameType.SPECTATOR);
                sp.field_71135_a.func_147364_a(s.bot.field_70165_t, s.bot.field_70163_u + 12,
                        s.bot.field_70161_v, 0, 60);
                return;
            }
        });
    }

    /** Stellt dich vier Bloecke vor einen gegnerischen Bot, auf gleicher Hoehe
     *  und mit Blick auf ihn. */
    public static void debugBotInFront() {
        // Four blocks in front of the last enemy bot in seat order, facing it.
        onServer(sp -> {
            for (int i = SLOTS.size() - 1; i >= 0; i--) {
                SimBot b = SLOTS.get(i).bot;
                if (b == null || b.team == st.team) continue;
                float yaw = b.field_70177_z;
                double a = Math.toRadians(yaw);
                double x = b.field_70165_t - Math.sin(a) * 4.0;
                double z = b.field_70161_v + Math.cos(a) * 4.0;
                sp.field_71135_a.func_147364_a(x, b.field_70163_u, z, yaw + 180, 5);
                return;
            }
        });
    }

    /** Wie weit die Verteidigungen gebaut sind, je Team gesamt und innen. */
    public static String debugDefense() {
        // Per team: built versus planned defense blocks, overall and for the inner layer.
        StringBuilder sb = new StringBuilder("Spielzeit " + (gameTicks / 20) + " s:");
        WorldServer w = server() == null ? null : server().func_71218_a(0);
        for (Team t : ACTIVE) {
            List<BlockPos> d = DEF.get(t.ordinal());
            if (d.isEmpty() || w == null) continue;
            int all = 0, built = 0, in = 0, inBuilt = 0;
            for (BlockPos q : d) {
                boolean b = !w.func_175623_d(q);
                Integer l = DEF_LAYER.get(q);
                all++;
                built += b ? 1 : 0;
                if (l != null && l == 1) {
                    in++;
                    inBuilt += b ? 1 : 0;
                }
            }
            sb.append(' ').append(t.name).append(' ').append(built).append('/').append(all)
                    .append(" (innen ").append(inBuilt).append('/').append(in).append(')');
        }
        return sb.toString();
    }

    /** Zeigt dir einen gegnerischen Bot beim Brueckenbauen von der Seite und
     *  meldet seinen Zustand (null, wenn keiner baut). */
    public static void debugWatchBridger(Consumer<String> warte) {
        // Finds the first enemy bot that is building a bridge and watches it from the side as a
        // spectator. The callback gets null when no bot is building.
        debugBridger = "";
        onServer(sp -> {
            SimBot b = null;
            String info = null;
            for (Slot s : SLOTS) {
                String i = s.bot != null && !s.bot.field_70128_L ? s.bot.bridgeInfo() : null;
                if (i != null && s.bot.team != st.team) { b = s.bot; info = i; break; }
            }
            if (b == null) { warte.accept(null); return; }
            // von der Seite (90 Grad zur Kopfrichtung)
            float yaw = b.field_70759_as + 90f;
            double a = Math.toRadians(yaw);
            double x = b.field_70165_t - Math.sin(a) * 4.5;
            double z = b.field_70161_v + Math.cos(a) * 4.5;
            sp.func_71033_a(WorldSettings.GameType.SPECTATOR);
            sp.field_71135_a.func_147364_a(x, b.field_70163_u + 0.6, z, yaw + 180, 12);
            warte.accept(b.func_70005_c_() + " " + info);
        });
    }

    /** Zeigt den Rundenbericht mit Beispielwerten. */
    public static void debugReport() {
        // Opens the report with fixed sample values.
        SimReport.Stats s = new SimReport.Stats();
        s.result = 2; s.endAt = 412L;
        s.kills = 2; s.finals = 1; s.deaths = 3;
        s.voidDeaths = 2; s.armorAt = 150L;
        s.hitsDealt = 14; s.hitsTaken = 26;
        s.bedDefense = 0; s.res[0] = 90;
        s.difficulty = "Mittel";
        Minecraft.func_71410_x().func_147108_a(new SimReport.Screen(s));
    }

    /** Bot-Stufe und Zeitablauf direkt setzen. */
    public static void debugSetup(String bots, String zeit) {
        // Sets the bot level and speed settings by name.
        DIFF.set(bots);
        SPEED.set(zeit);
    }

    /** Startet die Aufgabe mit dieser Id sofort. */
    public static void debugChallenge(String id) {
        // Starts the challenge with that id, if any.
        for (SimChallenge.Def d : SimChallenge.ALL) if (d.id.equals(id)) SimChallenge.start(d);
    }

    /** Beendet die Runde mit Ergebnis 1. */
    public static void debugWin() {
        // Schedules a win through the normal round end.
        onServer(sp -> endRound(1));
    }

    public static void debugCareer() {
        // Opens the career screen.
        Minecraft.func_71410_x().func_147108_a(new CareerScreen(null));
    }

    public static String debugAuto() {
        // Reports this round's fixed level, skill and automatic flag next to the rating and
        // today's challenge.
        return "stufe=" + levelName(roundLevel) + " skill=" + roundSkill
                + " auto=" + roundAuto + " wertung=" + (int) Career.rating()
                + " heute=" + SimChallenge.today().id + " geschafft=" + Career.challengeDoneToday()
                + " chal=" + (challenge == null ? "-" : challenge.id);
    }

    /** Teams, Modus und Map-Stil direkt setzen. */
    public static void debugMode(String teams, String modus, String stil) {
        // Sets team count, mode and style by name.
        TEAMS.set(teams);
        MODE.set(modus);
        STYLE.set(stil);
    }

    /** Legt zwei Fallen, setzt einen Gegner auf deine Insel, stellt einen Golem
     *  als Helfer auf und baut einen Turm. */
    public static void debugTrapsAndHelpers() {
        // Queues traps 0 and 3, moves the first enemy bot 3 blocks from the player's home, adds a
        // golem helper for 1200 ticks and builds a tower in the base.
        onServer(sp -> {
            st.traps.add(0); st.traps.add(3);
            for (Slot s : SLOTS) {
                if (s.bot != null && s.team != st.team) {
                    BlockPos h = islandCenter(st.team);
                    s.bot.func_70634_a(h.func_177958_n() + 0.5, h.func_177956_o(), h.func_177952_p() + 3.5);
                    break;
                }
            }
            EntityIronGolem g = new EntityIronGolem(sp.field_70170_p);
            g.func_70012_b(sp.field_70165_t + 2.0, sp.field_70163_u, sp.field_70161_v, 0, 0);
            helper(g, 1200);

            // einen Turm in deiner Basis aufstellen
            popupTower((WorldServer) sp.field_70170_p, local(st.team, 4, y0 + 1, -4), EnumFacing.NORTH);
        });
    }

    /**
     * 34 below the base, which is past the 30-block void line.
     */
    public static void debugVoid() {
        onServer(sp -> sp.field_71135_a.func_147364_a(sp.field_70165_t, y0 - 34,
                sp.field_70161_v, sp.field_70177_z, 0));
    }

    // ---------- Dein Spieler: Ruestung, Sachen, Spielmodus ----------
    public static String debugInfo() {
        // Upgrade tiers, the client inventory and the game mode in one line.
        Minecraft mc = Minecraft.func_71410_x();
        StringBuilder sb = new StringBuilder();
        sb.append("R\u00fcstung ").append(st.armor)
                .append(" Spitzhacke ").append(st.pick)
                .append(" Axt ").append(st.axe)
                .append(" Sch\u00e4rfe ").append(st.sharp)
                .append(" Schutz ").append(st.prot)
                .append(" Schmiede ").append(st.forge)
                .append(" Tode ").append(st.deaths)
                .append(" | Inventar:");
        if (mc.field_71439_g != null) {
            for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a) if (s != null)
                sb.append(' ').append(s.field_77994_a).append('x').append(s.func_82833_r());
            for (ItemStack s : mc.field_71439_g.field_71071_by.field_70460_b) if (s != null)
                sb.append(" [").append(s.func_82833_r()).append(']');
            sb.append(" | Modus ").append(mc.field_71442_b.func_178889_l());
        }
        return sb.toString();
    }

    /** Was im Bereich der Map an Bloecken, Sim-Entities und Scoreboard noch uebrig ist. */
    public static String debugLeftover() {
        // Counts non-air blocks in the map area of world 0, from belowNow under the base to 30
        // above, along with live tagged entities and whether the sidebar objective is still there.
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        if (srv == null) return "kein Server";
        WorldServer w = srv.func_71218_a(0);
        int blocks = 0;
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int x = cx - radius; x <= cx + radius; x++)
            for (int z = cz - radius; z <= cz + radius; z++)
                for (int y = y0 - belowNow; y <= y0 + 30; y++) {
                    q.func_181079_c(x, y, z);
                    if (w.func_180495_p(q).func_177230_c() != Blocks.field_150350_a) blocks++;
                }
        int ents = 0;
        for (Entity e : new ArrayList<>(w.field_72996_f))
            if (e.getEntityData().func_74767_n("bwsim") && !e.field_70128_L) ents++;
        return blocks + " Bl\u00f6cke, " + ents + " Sim-Entities, Scoreboard "
                + (w.func_96441_U().func_96518_b("bwsim") != null ? "noch da" : "weg")
                + (mc.field_71439_g != null ? ", Spieler Y " + (int) mc.field_71439_g.field_70163_u : "");
    }

    // ---------- Anzeige ----------
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /**
     * The HUD is empty outside a round.
     */
    private static List<String> hudLines() {
        if (!running) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        out.add("§lBedwars-Simulator §8· " + st.team.color + st.team.name);
        out.add("§8" + TrainingDrills.keyLabel(TrainingDrills.STOP_KEY)
                + tr(" Beenden · Villager = Shop · Bots: ", " stop · villager = shop · bots: ")
                + Lang.t(levelName(roundLevel)) + (roundAuto ? " (auto)" : ""));
        // The map and ping line appears only with a ping set, and notes when the lag handler is
        // not active.
        if (PING.value() > 0) {
            out.add("§8Map " + Lang.t(mapName())
                    + " · Ping §f" + (int) PING.value() + " ms"
                    + (SimLag.installed(Minecraft.func_71410_x()) ? ""
                    : " §c(" + tr("nicht aktiv", "not active") + ")"));
        }
        // die aktuelle Aufgabe
        if (challenge != null) {
            out.add("§6⚔ §7" + SimChallenge.text(challenge));
        }
        // The respawn line shows whole seconds rounded up from the real-tick countdown.
        if (respawnAt > 0) out.add("§cRespawn " + tr("in ", "in ") + Math.max(0,
                (respawnAt - ticks) / 20 + 1) + " s");
        return out;
    }

}
