/*
 * Runs four single-player island challenges inside the training world: an escape room, a rhythm
 * course, portal secret areas and a trickshot workshop. start and begin create a volatile Session
 * on the client and hand build to the integrated server. build finds a free height, queues every
 * block in a plan, and writes the plan in time-limited slices from serverTick before it equips and
 * teleports the player. During play, server event handlers check placing, breaking, clicks,
 * teleports, explosions and projectiles against the session, clientTick starts the rhythm clock,
 * and hud draws cached status lines. stop and logout clear the session first, then remove every
 * recorded block and label and give back the player's saved state.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.ReplayOpen;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.menu.Design;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.BlockButton;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.server.S09PacketHeldItemChange;
import net.minecraft.network.play.server.S21PacketChunkData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.EnderTeleportEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/** Separate integrated-server island experiences for escapes, movement and trickshots. */
public final class IslandAdventures {
  /**
   * Mode selects the build method, the tick handler, the loadout and the HUD text of a session.
   * TRICKSHOT is the only mode that starts in a build phase with CREATIVE game mode.
   */
  public enum Mode { ESCAPE, RHYTHM, SECRETS, TRICKSHOT }

  /**
   * X and Z are the world origin that every relative course coordinate is added to, so relative x
   * 0, z 0 is the block at 1280, 1120. menuKey holds the stop key state from the previous client
   * tick so that one press opens the menu once. optionsFailed blocks saving after a failed load.
   */
  private static final int X = 1280, Z = 1120; private static boolean registered, menuKey, optionsLoaded, optionsFailed;
  /**
   * bpm, offset, blueprint and music are the saved options. A Session copies them when it is
   * created, so changes made while a run is active apply only to the next run. When a ready
   * trickshot session ends, its edits replace blueprint.
   */
  static int bpm = 100, offset; static TrickshotCourse blueprint = TrickshotCourse.standard(); static File music;
  /**
   * session is the single active run, and null means none. It is read by client-side and
   * server-side handlers, hence volatile. AUDIO is shared by all runs and is stopped whenever a
   * session is dropped.
   */
  private static volatile Session session; private static final RhythmCourseMusic AUDIO = new RhythmCourseMusic();

  /**
   * Holds all state of one run; the client tick, the HUD and the server handlers all reach it
   * through session. The volatile fields, such as message, ready and finished, are written during
   * play and shown by the HUD. blocks and labels collect what cleanup must remove. pending,
   * pendingLabels, writes and afterBuild belong to the sliced build started by plan.
   */
  static final class Session {
    final Mode mode; final UUID player; final TrickshotCourse course; final RhythmCourse rhythm;
    final IslandAdventureRules escape = new IslandAdventureRules();
    final IslandTechniqueCourse[] escapeCourses = new IslandTechniqueCourse[3];
    final IslandTechniqueCourse[] portalCourses = new IslandTechniqueCourse[4];
    int techniques;
    /**
     * blocks holds every position this run wrote or accepted, for removal in cleanup. projectiles
     * holds entity ids of shots the player fired in the test phase, which tells this run's arrows,
     * pearls and fireballs apart from any others.
     */
    final Set<BlockPos> blocks = new HashSet<>(); final Set<Integer> projectiles = new HashSet<>();
    final TechniqueProof pearlLanding = new TechniqueProof(); Vec3 pearlDeparture, pearlArrival;
    /**
     * The pearlEvent fields only record what the last teleport event saw, including a text list of
     * every tracked projectile. Of the pearl fields, pearlDeparture and pearlArrival are the ones
     * pearlLanded reads.
     */
    boolean pearlTeleported; int pearlEvents, pearlEventMatch = -1; Vec3 pearlEventTarget, pearlEventPlayer; String pearlEventCandidates = "none";
    final List<Integer> labels = new ArrayList<>(); final List<BedwarsSim.SimFireball> fireballs = new ArrayList<>();
    /**
     * edits maps world positions to workshop changes in insertion order. place, breakBlock and
     * workshopSnapshot synchronize on this map while they use it.
     */
    final Map<BlockPos, TrickshotCourse.Edit> edits = new LinkedHashMap<>(); final File song;
    /**
     * y is the floor of the area the player is in now. In SECRETS it switches between areaFloors
     * entries on portal travel. area is 0 on the portal island and 1 to 3 in a secret area, and
     * discoveries is a bitmask of the areas visited.
     */
    volatile WorldServer world; volatile int y, area, discoveries, hits, shots;
    volatile boolean ready, finished, build, armed, preparing; volatile String message = "";
    /**
     * oldMode, inventory and oldInvulnerable are captured in build before the player is changed,
     * and cleanup restores them. portalUntil and clickUntil are System.nanoTime deadlines that
     * debounce portal use and clicks.
     */
    WorldSettings.GameType oldMode; NBTTagList inventory; boolean oldInvulnerable, rhythmAirborne; long portalUntil, clickUntil;
    /**
     * hudLines is cached with its width until nextHud. areaFloors and areaBuilt hold the floor and
     * built state per area, with index 0 being the starting area.
     */
    int lastPlate = -1; String[] hudLines; int hudWidth; long nextHud; final int[] areaFloors = new int[4];
    final boolean[] areaBuilt = new boolean[4]; final Map<BlockPos, IBlockState> pending = new LinkedHashMap<>();
    /**
     * writes walks pending in slices. buildY is the floor that put and label use while collecting
     * is true, independent of the player's current y.
     */
    final List<Runnable> pendingLabels = new ArrayList<>(); Iterator<Map.Entry<BlockPos, IBlockState>> writes;
    Runnable afterBuild; boolean collecting; int buildY; int writeCount; long buildStarted;
    /**
     * build starts true only for TRICKSHOT, so the workshop opens in its build phase.
     */
    Session(Mode m, UUID player) { mode = m; this.player = player; course = blueprint; rhythm = new RhythmCourse(bpm, offset); song = music; build = m == Mode.TRICKSHOT; }
  }

  /**
   * The only instance is the listener that register passes to SafeEvents.
   */
  private IslandAdventures() {}

  /**
   * Returns without marking itself loaded while ClientConfig.dir() is null, so a later call
   * retries. Every value is parsed into locals, and the fields are assigned only once the course
   * has parsed. A missing key or a bad value therefore leaves all the current values in place and
   * sets optionsFailed.
   */
  static void loadOptions() {
    if (optionsLoaded || ClientConfig.dir() == null) return; optionsLoaded = true; File f = ClientConfig.dataFile("island-adventure-options.json");
    if (!f.isFile()) return; try { JsonObject o = new JsonParser().parse(JsonFiles.read(f)).getAsJsonObject();
      // The RhythmCourse built here is discarded. It is created before any field changes, so
      // anything its constructor throws reaches the catch while bpm and offset are still
      // untouched.
      int loadedBpm = o.get("bpm").getAsInt(), loadedOffset = o.get("offset").getAsInt(); new RhythmCourse(loadedBpm, loadedOffset);
      TrickshotCourse loadedCourse = TrickshotCourse.parse(o.get("course").getAsString()); bpm = loadedBpm; offset = loadedOffset; blueprint = loadedCourse;
      // Only a bare name of 1 to 100 characters without a slash or backslash is accepted, so the
      // track is resolved directly inside rhythm/music. A missing, empty or nonexistent name
      // leaves music as it was.
      String trackName = o.has("music") ? o.get("music").getAsString() : ""; if (trackName.matches("[^/\\\\]{1,100}")) {
        File loadedMusic = new File(ClientConfig.dataFile("rhythm/music"), trackName); if (loadedMusic.isFile()) music = loadedMusic; }
    } catch (Exception ex) { optionsFailed = true; BwLog.LOG.info("Island adventure options not loaded: " + ex.getClass().getSimpleName()); }
  }
  /**
   * Music is saved by file name only and is looked up under rhythm/music when loading. A file
   * that could not be loaded is not written over.
   */
  static void saveOptions() { if (ClientConfig.dir() == null || optionsFailed) return; JsonObject o = new JsonObject(); o.addProperty("bpm", bpm); o.addProperty("offset", offset);
    // course is stored as the blueprint's code string, which loadOptions reads back with
    // TrickshotCourse.parse. A failed write is only logged.
    o.addProperty("course", blueprint.code()); o.addProperty("music", music == null ? "" : music.getName()); try { JsonFiles.writeAtomic(ClientConfig.dataFile("island-adventure-options.json"), o.toString()); } catch (IOException ex) { BwLog.LOG.warn("Island adventure options not saved", ex); } }

  /**
   * registered stops a second listener instance from being added, which would run every handler
   * twice. begin also calls this, so the handlers exist before the first session.
   */
  public static void register() { if (!registered) { registered = true; SafeEvents.register(new IslandAdventures()); } }
  public static void open(GuiScreen parent) { Minecraft.func_71410_x().func_147108_a(new IslandAdventureScreen(parent)); }
  /**
   * mode returns null when no run exists.
   */
  public static boolean active() { return session != null; } public static Mode mode() { return session == null ? null : session.mode; }
  static Session state() { return session; }
  /**
   * Returns the second argument when Lang.english() is true and the German first argument
   * otherwise.
   */
  private static String tr(String de, String en) { return Lang.english() ? en : de; }

  /**
   * Refuses to start during a card run or an unfinished drill, and silently ignores a start while
   * a session already exists. Outside the training world it first leaves the current server, opens
   * the training world, and calls begin from that callback.
   */
  public static void start(Mode mode) {
    if (RogueDraft.active()) { notice(tr("Beende zuerst deinen Karten-Durchlauf.", "End your card run first.")); return; }
    if (active()) return; if (TrainingWorld.active() && TrainingWorld.busy()) { notice(tr("Beende zuerst deine Übung.", "Finish your drill first.")); return; }
    if (TrainingWorld.active()) { begin(mode); } else ReplayOpen.leaveServer(Minecraft.func_71410_x().field_71462_r, () -> TrainingWorld.open(() -> begin(mode)));
  }

  /**
   * Repeats the card-run check and checks the training world, player, integrated server and idle
   * state again, because it may run later as a callback after the world has opened. The session is
   * created here, any screen is closed, and build is handed to the integrated server through
   * func_152344_a.
   */
  private static void begin(Mode mode) {
    if (RogueDraft.active()) { notice(tr("Beende zuerst deinen Karten-Durchlauf.", "End your card run first.")); return; }
    Minecraft mc = Minecraft.func_71410_x();
    if (!TrainingWorld.active() || mc.field_71439_g == null || mc.func_71401_C() == null || TrainingWorld.busy()) return;
    register(); TrainingPlatforms.cancelFlight(); Session s = new Session(mode, mc.field_71439_g.func_110124_au()); session = s; s.message = tr("Welt wird vorbereitet …", "Preparing the world …"); mc.func_147108_a(null);
    mc.func_71401_C().func_152344_a(() -> build(s));
  }

  /**
   * Returns without effect when the session was replaced in the meantime, when the player is not
   * found, or when the player is not in the training world.
   */
  private static void build(Session s) {
    MinecraftServer srv = MinecraftServer.func_71276_C(); EntityPlayerMP sp = srv == null ? null : srv.func_71203_ab().func_177451_a(s.player);
    if (session != s || sp == null || !TrainingWorld.isTrainingWorld(sp.field_70170_p)) return; WorldServer w = (WorldServer) sp.field_70170_p;
    // Each array holds x0, x1, z0, z1 and the clear height above, relative to X and Z. ESCAPE, for
    // example, spans x -3 to 51 and z -8 to 8, which matches the walls buildEscape draws. Any
    // throwable in this try is logged and schedules a chat notice and stop on the client.
    try { s.world = w; int[] area = s.mode == Mode.SECRETS ? new int[]{-15, 15, -17, 15, 6}
        : s.mode == Mode.RHYTHM ? new int[]{-2, 53, -2, 2, 4}
          : s.mode == Mode.ESCAPE ? new int[]{-3, 51, -8, 8, 6} : new int[]{-5, 52, -16, 16, 21};
      int floor = freeArea(w, area[0], area[1], area[2], area[3], area[4]);
      // A negative floor means no free space and aborts the start. The floor found becomes y and
      // areaFloors[0]; in SECRETS the three portal areas get their own floors later, in
      // portalTravel.
      if (floor < 0) throw new IllegalStateException("No unused island adventure area"); s.y = floor; s.areaFloors[0] = floor; s.areaBuilt[0] = true; s.oldMode = sp.field_71134_c.func_73081_b();
      // The inventory is saved as an NBT list before it is cleared, so cleanup can hand it back
      // together with the game mode and the flag saved as oldInvulnerable.
      s.oldInvulnerable = sp.field_71075_bZ.field_75102_a; s.inventory = sp.field_71071_by.func_70442_a(new NBTTagList());
      sp.field_71071_by.func_174888_l(); sp.func_71033_a(s.mode == Mode.TRICKSHOT ? WorldSettings.GameType.CREATIVE : WorldSettings.GameType.SURVIVAL);
      // plan collects the geometry now and defers the writes. The second lambda runs after the
      // last slice and checks again that session, world and player still match. Only then does it
      // equip the player, send the rhythm chunks, teleport the player to the start tile and set
      // ready.
      sp.field_71075_bZ.field_75102_a = true; sp.func_71016_p(); plan(s, floor, () -> { if (s.mode == Mode.ESCAPE) buildEscape(s);
        else if (s.mode == Mode.RHYTHM) buildRhythm(s); else if (s.mode == Mode.SECRETS) buildSecrets(s); else buildWorkshop(s); }, () -> {
          if (session != s || sp.field_70170_p != s.world || !s.player.equals(sp.func_110124_au())) return;
          equip(s, sp); if (s.mode == Mode.RHYTHM) deliverRhythmChunks(s, sp); teleport(s, sp, 0, 0); s.ready = true; s.message = ""; });
    } catch (Throwable ex) { BwLog.LOG.error("Island adventure could not start", ex); Minecraft.func_71410_x().func_152344_a(() -> { notice(tr("Abenteuer konnte nicht starten.", "Could not start adventure.")); stop(); }); }
  }
  /**
   * Calls func_72964_e for every chunk column the area overlaps before asking
   * TrainingDrills.freeHeight for a floor; callers treat a negative result as no space. For
   * ESCAPE, x 1277 to 1331 and z 1112 to 1128 give chunk columns 79 to 83 by 69 to 70.
   */
  private static int freeArea(WorldServer w, int x0, int x1, int z0, int z1, int above) {
    for (int cx = (X + x0) >> 4; cx <= (X + x1) >> 4; cx++) for (int cz = (Z + z0) >> 4; cz <= (Z + z1) >> 4; cz++) w.func_72964_e(cx, cz);
    return TrainingDrills.freeHeight(w, X + x0, Z + z0, X + x1, Z + z1, 1, above, 100);
  }
  /**
   * Runs geometry with collecting set, so put and label only queue into pending and pendingLabels
   * at buildY. The finally clears the flag even if geometry throws. pending is a LinkedHashMap, so
   * a later put on the same position, such as a bridge gap cleared after the floor, replaces the
   * earlier state but keeps the position's first place in the write order.
   */
  private static void plan(Session s, int floor, Runnable geometry, Runnable complete) { s.preparing = true; s.buildY = floor; s.buildStarted = System.nanoTime();
    s.writeCount = 0; s.pending.clear(); s.pendingLabels.clear(); s.collecting = true; try { geometry.run(); } finally { s.collecting = false; }
    s.writes = s.pending.entrySet().iterator(); s.afterBuild = complete; }
  /**
   * Called once per server tick while preparing. Each call processes at most 128 entries and
   * returns early after 6 ms, so a plan of 2000 blocks needs at least 16 ticks. Positions already
   * in the planned state are skipped and are neither recorded nor counted.
   */
  private static void writePlanned(Session s) { long deadline = System.nanoTime() + 6_000_000L; int n = 0;
    while (s.writes.hasNext() && n++ < 128) { Map.Entry<BlockPos, IBlockState> e = s.writes.next();
      if (!s.world.func_180495_p(e.getKey()).equals(e.getValue())) { s.world.func_180501_a(e.getKey(), e.getValue(), 2); s.blocks.add(e.getKey()); s.writeCount++; }
      if (System.nanoTime() >= deadline) return; }
    // Labels are spawned only after every block exists. afterBuild is cleared before it runs, so
    // the completion cannot fire twice.
    if (s.writes.hasNext()) return; for (Runnable label : s.pendingLabels) label.run(); s.pending.clear(); s.pendingLabels.clear(); s.writes = null; s.preparing = false;
    BwLog.LOG.info("Island preparation " + s.mode + ": " + s.writeCount + " blocks in " + ((System.nanoTime() - s.buildStarted) / 1_000_000L) + " ms");
    Runnable complete = s.afterBuild; s.afterBuild = null; complete.run(); }
  /**
   * y is relative to buildY while a plan is being collected and to the current floor otherwise.
   * Direct writes, such as door, are recorded in blocks at once.
   */
  private static void put(Session s, int x, int y, int z, IBlockState block) {
    BlockPos pos = new BlockPos(X + x, (s.collecting ? s.buildY : s.y) + y, Z + z);
    if (s.collecting) s.pending.put(pos, block); else { s.world.func_180501_a(pos, block, 2); s.blocks.add(pos); }
  }
  /**
   * Bounds are inclusive on all three axes, so box(s, 16, 16, 1, 3, -1, 1, ...) covers 1 × 3 × 3 =
   * 9 blocks.
   */
  private static void box(Session s, int x0, int x1, int y0, int y1, int z0, int z1, IBlockState block) {
    for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) put(s, x, y, z, block); }
  /**
   * While collecting, the floor is captured now, so a label queued for a portal area sits relative
   * to that area's floor even after y changes.
   */
  private static void label(Session s, double x, double y, double z, String name) {
    if (s.collecting) { int floor = s.buildY; s.pendingLabels.add(() -> spawnLabel(s, x, floor + y, z, name)); } else spawnLabel(s, x, s.y + y, z, name); }
  /**
   * tag is filled by func_70109_d, four boolean flags are set on it, and it is applied with
   * func_70020_e. The entity id is kept in labels so that cleanup can remove the stand.
   */
  private static void spawnLabel(Session s, double x, double worldY, double z, String name) {
    EntityArmorStand stand = new EntityArmorStand(s.world); NBTTagCompound tag = new NBTTagCompound(); stand.func_70109_d(tag);
    tag.func_74757_a("Invisible", true); tag.func_74757_a("NoGravity", true); tag.func_74757_a("Marker", true); tag.func_74757_a("Invulnerable", true);
    stand.func_70020_e(tag); stand.func_70107_b(X + x, worldY, Z + z); stand.func_96094_a(name); stand.func_174805_g(true);
    s.world.func_72838_d(stand); s.labels.add(stand.func_145782_y()); }

  /**
   * Lays a floor and two side walls, then cross walls at x 16, 32 and 48, each with a 3 × 3
   * opening filled with a block that door later clears. Room 0 holds three buttons at x 5, 8 and
   * 11. Room 1 has one button at x 25, z 6, behind the row at z 4. Room 2 has three plates. Escape
   * course slots 0 and 1 are the bridge and ladder techniques; slot 2 tracks jumps from the origin
   * and adds no blocks.
   */
  private static void buildEscape(Session s) {
    box(s, -3, 51, 0, 0, -8, 8, Blocks.field_150417_aV.func_176223_P());
    box(s, -3, 51, 1, 5, -8, -8, Blocks.field_150406_ce.func_176203_a(9)); box(s, -3, 51, 1, 5, 8, 8, Blocks.field_150406_ce.func_176203_a(9));
    box(s, -3, -3, 1, 5, -8, 8, Blocks.field_150417_aV.func_176223_P());
    for (int wall : new int[]{16, 32, 48}) {
      box(s, wall, wall, 1, 5, -8, 8, Blocks.field_150417_aV.func_176223_P()); box(s, wall, wall, 1, 3, -1, 1, Blocks.field_150411_aY.func_176223_P());
      put(s, wall - 2, 4, 0, Blocks.field_150426_aN.func_176223_P());
    }
    // colors gives the meta value of the block under each button. interact maps button x 5, 8 and
    // 11 to indexes 0, 1 and 2 through (x - 5) / 3.
    int[] colors = {14, 5, 11}; for (int i = 0; i < 3; i++) { put(s, 5 + i * 3, 1, -5, Blocks.field_150325_L.func_176203_a(colors[i]));
      put(s, 5 + i * 3, 2, -5, Blocks.field_150430_aB.func_176223_P().func_177226_a(BlockButton.field_176585_a, EnumFacing.UP)); }
    label(s, 8, 4, -5, tr("Blau → Rot → Grün", "Blue → Red → Green"));
    box(s, 24, 26, 1, 3, 4, 4, Blocks.field_150342_X.func_176223_P()); put(s, 25, 1, 6, Blocks.field_150417_aV.func_176223_P());
    put(s, 25, 2, 6, Blocks.field_150430_aB.func_176223_P().func_177226_a(BlockButton.field_176585_a, EnumFacing.UP)); label(s, 23, 4, 1, tr("Such hinter den Büchern", "Look behind the books"));
    IBlockState[] plates = {Blocks.field_150475_bE.func_176223_P(), Blocks.field_150340_R.func_176223_P(), Blocks.field_150484_ah.func_176223_P()};
    // Plate i sits at x 37 + 4i, on z 3, -3 and 3 in turn.
    for (int i = 0; i < 3; i++) put(s, 37 + i * 4, 0, i == 1 ? -3 : 3, plates[i]);
    label(s, 40, 4, 0, tr("Gold → Diamant → Smaragd", "Gold → Diamond → Emerald")); box(s, 49, 51, 0, 0, -2, 2, Blocks.field_150340_R.func_176223_P());
    s.escapeCourses[0] = new IslandTechniqueCourse(IslandTechniqueCourse.Kind.BRIDGE, new BlockPos(X + 11, s.y, Z)); s.escapeCourses[1] = new IslandTechniqueCourse(IslandTechniqueCourse.Kind.LADDER, new BlockPos(X + 28, s.y, Z)); s.escapeCourses[2] = new IslandTechniqueCourse(IslandTechniqueCourse.Kind.JUMPS, new BlockPos(X, s.y, Z));
    buildTechnique(s, s.escapeCourses[0]); buildTechnique(s, s.escapeCourses[1]);
    // Two hurdles at x 39 and 43 span z -7 to 7 at a height of one block, between the plates.
    for (int hurdle : new int[]{39, 43}) box(s, hurdle, hurdle, 1, 1, -7, 7, Blocks.field_150417_aV.func_176223_P());
    label(s, 12, 4, 0, tr("Baue die Lücke · lande vor der Tür", "Bridge the gap · land before the door")); label(s, 28, 5, 0, tr("Drei eigene Leitern · bis auf den Absatz", "Three own ladders · climb onto the ledge"));
  }
  /**
   * Course origins are absolute, so subtracting 1280 and 1120 gives put coordinates again. BRIDGE
   * clears three columns after the origin and sets the goal block on the fourth. For the escape
   * course at x 11 it clears x 12 to 14 across z -7 to 7 and sets x 15, just before the wall at
   * 16. LADDER puts a three-high column with the goal on top beside it. HEADHITTER puts three
   * floor blocks at x + 2, x + 4 and x + 6, a two-high stack at heights 2 and 3 one row over, and
   * the goal at x + 8.
   */
  private static void buildTechnique(Session s, IslandTechniqueCourse course) {
    int x = course.origin.func_177958_n() - 1280, z = course.origin.func_177952_p() - 1120;
    if (course.kind == IslandTechniqueCourse.Kind.BRIDGE) { box(s, x + 1, x + 3, 0, 0, z - (s.mode == Mode.ESCAPE ? 7 : 1), z + (s.mode == Mode.ESCAPE ? 7 : 1), Blocks.field_150350_a.func_176223_P()); put(s, x + 4, 0, z, Blocks.field_150340_R.func_176223_P()); }
    else if (course.kind == IslandTechniqueCourse.Kind.LADDER) { box(s, x, x, 1, 3, z, z, Blocks.field_150417_aV.func_176223_P()); put(s, x + 1, 3, z, Blocks.field_150340_R.func_176223_P()); }
    else if (course.kind == IslandTechniqueCourse.Kind.HEADHITTER) {
      for (int i = 0; i < 3; i++) { put(s, x + 2 + i * 2, 0, z, Blocks.field_150368_y.func_176223_P()); put(s, x + 2 + i * 2, 2, z + 1, Blocks.field_150417_aV.func_176223_P()); put(s, x + 2 + i * 2, 3, z + 1, Blocks.field_150417_aV.func_176223_P()); }
      put(s, x + 8, 0, z, Blocks.field_150340_R.func_176223_P()); }
  }
  /**
   * The guard repeats the session, world, player and training-world checks. An S21PacketChunkData
   * with mask 65535 is sent for each of the ten chunk columns 79 to 83 by 69 to 70, the ones
   * covered by the rhythm layout from x -2 to 53 and z -2 to 2.
   */
  private static void deliverRhythmChunks(Session s, EntityPlayerMP player) {
    if (session != s || s.mode != Mode.RHYTHM || s.world != player.field_70170_p || !s.player.equals(player.func_110124_au()) || !TrainingWorld.isTrainingWorld(s.world)) return;
    int delivered = 0;
    for (int cx = (X >> 4) - 1; cx <= (X >> 4) + 3; cx++) for (int cz = (Z >> 4) - 1; cz <= (Z >> 4); cz++) {
      player.field_71135_a.func_147359_a(new S21PacketChunkData(s.world.func_72964_e(cx, cz), true, 65535)); delivered++; }
    BwLog.LOG.info("Rhythm course: delivered " + delivered + " complete server chunks before arrival");
  }
  /**
   * The rhythm clock starts only when this returns true. It checks the same ten columns in the
   * client world, then compares the client blocks with the layout from buildRhythm. That covers
   * the 5 × 5 start, all twelve 3 × 3 platforms with holes and two free blocks above each, and the
   * 4 × 5 finish. Any mismatch returns false, and clientTick asks again on the next tick.
   */
  static boolean rhythmClientReady(Session s, Minecraft mc) {
    if (session != s || s.mode != Mode.RHYTHM || !s.ready || s.preparing || mc.field_71441_e == null || mc.field_71439_g == null || !s.player.equals(mc.field_71439_g.func_110124_au())) return false;
    for (int cx = (X >> 4) - 1; cx <= (X >> 4) + 3; cx++) for (int cz = (Z >> 4) - 1; cz <= (Z >> 4); cz++) {
      if (!mc.field_71441_e.func_175668_a(new BlockPos(cx << 4, s.y, cz << 4), false)) return false;
      Chunk chunk = mc.field_71441_e.func_72964_e(cx, cz); if (chunk.func_76621_g() || !chunk.func_177410_o() || chunk.field_76635_g != cx || chunk.field_76647_h != cz) return false; }
    for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) if (mc.field_71441_e.func_180495_p(new BlockPos(X + x, s.y, Z + z)).func_177230_c() != Blocks.field_150475_bE) return false;
    // i % 4 == 0 selects platforms 4, 8 and 12 at x 16, 32 and 48, which use meta 4 and have an
    // empty centre; the rest use meta 9.
    for (int i = 1; i <= 12; i++) { IBlockState expected = Blocks.field_150406_ce.func_176203_a(i % 4 == 0 ? 4 : 9);
      for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) { BlockPos pos = new BlockPos(X + i * 4 + dx, s.y, Z + dz);
        boolean hole = i % 4 == 0 && dx == 0 && dz == 0; if (hole ? !mc.field_71441_e.func_175623_d(pos) : !mc.field_71441_e.func_180495_p(pos).equals(expected)) return false;
        if (!mc.field_71441_e.func_175623_d(pos.func_177984_a()) || !mc.field_71441_e.func_175623_d(pos.func_177981_b(2))) return false; } }
    for (int x = 50; x <= 53; x++) for (int z = -2; z <= 2; z++)
      if (mc.field_71441_e.func_180495_p(new BlockPos(X + x, s.y, Z + z)).func_177230_c() != Blocks.field_150340_R) return false;
    return true;
  }

  /**
   * Platform i is centred at x = 4i, so the twelve platforms run from x 4 to 48 with one-block
   * gaps, and the finish covers x 50 to 53. Platforms 4, 8 and 12 get an empty centre and the
   * label asking for a block; the others show their number.
   */
  private static void buildRhythm(Session s) {
    box(s, -2, 2, 0, 0, -2, 2, Blocks.field_150475_bE.func_176223_P());
    for (int i = 1; i <= 12; i++) { int x = i * 4; box(s, x - 1, x + 1, 0, 0, -1, 1, Blocks.field_150406_ce.func_176203_a(i % 4 == 0 ? 4 : 9));
      if (i % 4 == 0) put(s, x, 0, 0, Blocks.field_150350_a.func_176223_P());
      label(s, x + 0.5, 2, -2, i % 4 == 0 ? tr("Block setzen", "Place a block") : String.valueOf(i)); }
    box(s, 50, 53, 0, 0, -2, 2, Blocks.field_150340_R.func_176223_P());
  }

  /**
   * Builds an arch centred on x, z: a 3 × 3 coloured base, four-high side columns at x ± 2, a top
   * row at height 5 and the title above. portalTravel treats standing within 1.5 blocks above the
   * base's centre tile as using the arch.
   */
  private static void portal(Session s, int x, int z, int color, String title) {
    box(s, x - 1, x + 1, 0, 0, z - 1, z + 1, Blocks.field_150406_ce.func_176203_a(color)); box(s, x - 2, x - 2, 1, 4, z, z, Blocks.field_150343_Z.func_176223_P());
    box(s, x + 2, x + 2, 1, 4, z, z, Blocks.field_150343_Z.func_176223_P()); box(s, x - 2, x + 2, 5, 5, z, z, Blocks.field_150426_aN.func_176223_P());
    label(s, x + 0.5, 5.6, z + 0.5, title);
  }

  /**
   * The three arches at (9, 8), (-9, 8) and (0, -12) must match the positions hard-coded in
   * portalTravel, whose index order turns them into areas 1, 2 and 3.
   */
  private static void buildSecrets(Session s) {
    box(s, -15, 15, 0, 0, -17, 15, Blocks.field_150349_c.func_176223_P()); portal(s, 9, 8, 3, "?"); portal(s, -9, 8, 7, "?"); portal(s, 0, -12, 12, "?");
    box(s, 5, 6, 1, 3, 5, 10, Blocks.field_150362_t.func_176223_P()); box(s, -6, -5, 1, 3, 5, 10, Blocks.field_150348_b.func_176223_P());
    box(s, -4, -2, 1, 3, -9, -8, Blocks.field_150342_X.func_176223_P());
  }
  /**
   * Area n is centred at x = 80n relative to X, so the areas sit at 80, 160 and 240 and, with
   * radii of at most 12, overlap neither the island nor each other. The floor comes from
   * portalTravel through plan.
   */
  private static void buildSecretArea(Session s, int area) {
    int cx = area * 80, radius = area == 1 ? 10 : 12;
    box(s, cx - radius, cx + radius, 0, 0, -radius, radius, area == 1 ? Blocks.field_180397_cI.func_176223_P() : area == 2 ? Blocks.field_150377_bs.func_176223_P() : Blocks.field_150348_b.func_176223_P());
    if (area == 1) {
      // Points with 49 < d <= 100 form a shell between radius 7 and 10 above the floor, and the
      // band 64 < d <= 81 inside it uses the second block. For example x 0, y 9, z 0 gives d 81
      // and the second block, while y 10 gives 100 and the first.
      for (int x = -10; x <= 10; x++) for (int y = 1; y <= 10; y++) for (int z = -10; z <= 10; z++) { int d = x * x + y * y + z * z;
        if (d > 49 && d <= 100) put(s, cx + x, y, z, d > 64 && d <= 81 ? Blocks.field_150355_j.func_176223_P() : Blocks.field_150359_w.func_176223_P()); }
    } else if (area == 2) {
      box(s, cx - 6, cx + 6, 1, 5, -6, -6, Blocks.field_150371_ca.func_176223_P()); box(s, cx - 6, cx + 6, 1, 5, 6, 6, Blocks.field_150371_ca.func_176223_P());
      box(s, cx - 6, cx - 6, 1, 5, -6, 6, Blocks.field_150359_w.func_176223_P()); box(s, cx + 6, cx + 6, 1, 5, -6, 6, Blocks.field_150359_w.func_176223_P());
      box(s, cx - 6, cx + 6, 6, 6, -6, 6, Blocks.field_150399_cn.func_176203_a(11)); box(s, cx + 8, cx + 10, 1, 2, -7, -5, Blocks.field_150402_ci.func_176223_P());
    } else {
      box(s, cx - 11, cx + 11, 1, 6, -10, -6, Blocks.field_150348_b.func_176223_P()); box(s, cx - 11, cx + 11, 1, 6, 6, 10, Blocks.field_150348_b.func_176223_P());
      // Frames stand at x -9, -3, 3 and 9.
      box(s, cx - 11, cx + 11, 7, 7, -10, 10, Blocks.field_150348_b.func_176223_P()); for (int x = -9; x <= 9; x += 6) {
        box(s, cx + x, cx + x, 1, 5, -5, -5, Blocks.field_150364_r.func_176223_P()); box(s, cx + x, cx + x, 1, 5, 5, 5, Blocks.field_150364_r.func_176223_P());
        box(s, cx + x, cx + x, 6, 6, -5, 5, Blocks.field_150344_f.func_176223_P()); put(s, cx + x, 5, -4, Blocks.field_150426_aN.func_176223_P()); }
      for (int x = -10; x <= 10; x++) put(s, cx + x, 1, 3, Blocks.field_150448_aq.func_176223_P()); put(s, cx + 10, 1, -4, Blocks.field_150482_ag.func_176223_P());
    }
    // The return arch at cx - 4 is three blocks from the arrival point cx - 1 that enterArea uses,
    // so it lies outside the 1.5-block trigger radius.
    portal(s, cx - 4, 0, 5, tr("Zurück", "Return")); label(s, cx + 3, 4, 0, areaName(area));
    IslandTechniqueCourse.Kind techniqueKind = area == 1 ? IslandTechniqueCourse.Kind.LADDER : area == 2 ? IslandTechniqueCourse.Kind.BRIDGE : IslandTechniqueCourse.Kind.HEADHITTER;
    // Area 1 gets a ladder course shifted by 3 in x, area 2 a bridge and area 3 a head-hitter,
    // each built and stored under its area index.
    s.portalCourses[area] = new IslandTechniqueCourse(techniqueKind, new BlockPos(X + cx + (area == 1 ? 3 : 0), s.y, Z)); buildTechnique(s, s.portalCourses[area]);
    label(s, cx + 1, 5, -2, area == 1 ? tr("Leiteraufstieg: drei eigene Leitern", "Ladder ascent: three own ladders") : area == 2 ? tr("Brücke: drei eigene Blöcke bis Gold", "Bridge: three own blocks to gold") : tr("Head Hitter: drei eigene Decken nutzen", "Head hitter: use three own ceilings"));
  }

  /**
   * Every position comes from the session's course: a start square of half-width platform, a 7 × 7
   * goal at distance, height and offset, and a 1 × 5 × 5 target wall one block beyond it for every
   * weapon except 1. Stored edits are applied last, so they override the generated blocks, and
   * they are indexed by world position for further editing.
   */
  private static void buildWorkshop(Session s) {
    TrickshotCourse c = s.course; box(s, -c.platform, c.platform, 0, 0, -c.platform, c.platform, Blocks.field_150417_aV.func_176223_P());
    box(s, c.distance - 3, c.distance + 3, c.height, c.height, c.offset - 3, c.offset + 3, Blocks.field_150340_R.func_176223_P());
    if (c.weapon != 1) box(s, c.distance + 1, c.distance + 1, c.height + 1, c.height + 5, c.offset - 2, c.offset + 2, Blocks.field_150325_L.func_176203_a(14));
    // Obstacle 1 is a wall at mid = distance / 2 with a 3 × 2 window at heights 3 and 4. Obstacle
    // 2 is two frames at mid ± 3, drawn only on their borders. Obstacle 3 is pillars every 6
    // blocks from x 8 that switch side: x 8 at z -2 to -1, x 14 at z 1 to 2, x 20 at z -2 to -1.
    int mid = c.distance / 2; if (c.obstacle == 1) { box(s, mid, mid, 0, 7, -5, 5, Blocks.field_150417_aV.func_176223_P()); box(s, mid, mid, 3, 4, -1, 1, Blocks.field_150350_a.func_176223_P()); }
    else if (c.obstacle == 2) { for (int x : new int[]{mid - 3, mid + 3}) for (int y = 1; y <= 7; y++) for (int z = -3; z <= 3; z++) if (y == 1 || y == 7 || Math.abs(z) == 3) put(s, x, y, z, Blocks.field_150371_ca.func_176223_P()); }
    else if (c.obstacle == 3) { for (int x = 8; x < c.distance - 4; x += 6) box(s, x, x + 1, 0, 5, x % 12 == 8 ? -2 : 1, x % 12 == 8 ? -1 : 2, Blocks.field_150417_aV.func_176223_P()); }
    label(s, c.distance + 0.5, c.height + 6, c.offset + 0.5, tr("Ziel", "Target")); for (TrickshotCourse.Edit e : c.edits) { put(s, e.x, e.y, e.z, editBlock(e)); s.edits.put(new BlockPos(X + e.x, s.y + e.y, Z + e.z), e); }
  }
  /**
   * Kind 0 is an erasure and kinds 1 and 2 are fixed blocks; any other kind is the coloured block
   * with its stored colour. These match the kinds that place and breakBlock record.
   */
  private static IBlockState editBlock(TrickshotCourse.Edit e) { return e.kind == 0 ? Blocks.field_150350_a.func_176223_P() : e.kind == 1 ? Blocks.field_150417_aV.func_176223_P() : e.kind == 2 ? Blocks.field_150359_w.func_176223_P() : Blocks.field_150325_L.func_176203_a(e.color); }

  /**
   * Builds a new course from the session's settings and a copy of the current edits, taken under
   * the edits lock shared with place and breakBlock.
   */
  private static TrickshotCourse workshopSnapshot(Session s) {
    TrickshotCourse c = s.course;
    synchronized (s.edits) { return new TrickshotCourse(c.distance, c.height, c.offset, c.obstacle, c.platform, c.weapon, new ArrayList<>(s.edits.values())); }
  }
  /**
   * Returns the live workshop during a trickshot session and the saved blueprint otherwise.
   */
  static String workshopCode() { Session s = session; return s != null && s.mode == Mode.TRICKSHOT ? workshopSnapshot(s).code() : blueprint.code(); }

  /**
   * Clears the inventory, selects slot 0 and sends that slot to the client with
   * S09PacketHeldItemChange. RHYTHM gets 64 of one block, and ESCAPE and SECRETS get 24 blocks and
   * 12 of a second item. The workshop build phase gets three stacks of 64. In test phase the
   * player gets the weapon item: for weapon 0 one item plus 64 of a second in slot 9, and 16 items
   * for the others.
   */
  private static void equip(Session s, EntityPlayerMP sp) {
    sp.field_71071_by.func_174888_l(); sp.field_71071_by.field_70461_c = 0; sp.field_71135_a.func_147359_a(new S09PacketHeldItemChange(0));
    if (s.mode == Mode.RHYTHM) sp.field_71071_by.func_70299_a(0, new ItemStack(Blocks.field_150325_L, 64, 5));
    if (s.mode == Mode.ESCAPE || s.mode == Mode.SECRETS) { sp.field_71071_by.func_70299_a(0, new ItemStack(Blocks.field_150325_L, 24, 5)); sp.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150468_ap, 12)); }
    if (s.mode == Mode.TRICKSHOT) {
      if (s.build) { sp.field_71071_by.func_70299_a(0, new ItemStack(Blocks.field_150417_aV, 64)); sp.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150359_w, 64)); sp.field_71071_by.func_70299_a(2, new ItemStack(Blocks.field_150325_L, 64, 5)); }
      else { sp.field_71071_by.func_70299_a(0, new ItemStack(s.course.weapon == 0 ? Items.field_151031_f : s.course.weapon == 1 ? Items.field_151079_bi : Items.field_151059_bz, s.course.weapon == 0 ? 1 : 16));
        if (s.course.weapon == 0) sp.field_71071_by.func_70299_a(9, new ItemStack(Items.field_151032_g, 64)); }
    }
    sp.field_71069_bz.func_75142_b();
  }
  /**
   * Resets four fields on the player and calls func_70066_B before TrainingPlatforms.arrive puts
   * the player on the centre of the tile at relative x, z, one block above the current floor.
   */
  private static void teleport(Session s, EntityPlayerMP sp, int x, int z) { sp.field_70179_y = 0; sp.field_70181_x = 0; sp.field_70159_w = 0; sp.field_70143_R = 0; sp.func_70066_B(); TrainingPlatforms.arrive(sp, X + x + 0.5, s.y + 1, Z + z + 0.5, -90, 0); }

  /**
   * session is cleared before anything else, so every handler sees no run from this point. A ready
   * trickshot session first saves its edits as the new blueprint. Removal and restoring happen in
   * cleanup, queued on the integrated server; without a server nothing is restored.
   */
  public static void stop() {
    Session s = session; session = null; AUDIO.stop(); if (s == null) return;
    if (s.mode == Mode.TRICKSHOT && s.ready) { blueprint = workshopSnapshot(s); saveOptions(); }
    Minecraft mc = Minecraft.func_71410_x(); MinecraftServer srv = mc.func_71401_C(); if (srv == null) return;
    srv.func_152344_a(() -> cleanup(s, srv));
  }
  /**
   * Skipped when no world was assigned or the world is no longer the training world. Calls
   * func_175698_g on every recorded block and func_70106_y on the labels and tracked projectiles,
   * using a copy of the entity list. Only if the player is still in that world does it restore
   * game mode, flag and inventory and send the player to the hub.
   */
  private static void cleanup(Session s, MinecraftServer srv) {
    if (s.world == null || !TrainingWorld.isTrainingWorld(s.world)) return; for (BlockPos p : s.blocks) s.world.func_175698_g(p);
    for (int id : s.labels) { Entity e = s.world.func_73045_a(id); if (e != null) e.func_70106_y(); }
    for (Object item : new ArrayList<>(s.world.field_72996_f)) if (item instanceof Entity && s.projectiles.contains(((Entity) item).func_145782_y())) ((Entity) item).func_70106_y();
    EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(s.player); if (sp != null && sp.field_70170_p == s.world) {
      if (s.oldMode != null) sp.func_71033_a(s.oldMode); sp.field_71075_bZ.field_75102_a = s.oldInvulnerable; sp.func_71016_p();
      if (s.inventory != null) { sp.field_71071_by.func_174888_l(); sp.field_71071_by.func_70443_b(s.inventory); sp.field_71069_bz.func_75142_b(); } TrainingWorld.hub(sp);
    }
  }
  /**
   * Acts only when the run's own player leaves from the session's world. Unlike stop, it calls
   * cleanup directly instead of queuing it.
   */
  @SubscribeEvent public void logout(PlayerEvent.PlayerLoggedOutEvent event) { Session s = session; if (s == null || !(event.player instanceof EntityPlayerMP) || event.player.field_70170_p != s.world || !s.player.equals(event.player.func_110124_au())) return;
    session = null; AUDIO.stop(); if (s.mode == Mode.TRICKSHOT && s.ready) { blueprint = workshopSnapshot(s); saveOptions(); }
    MinecraftServer srv = MinecraftServer.func_71276_C(); if (srv != null) cleanup(s, srv); }

  /**
   * Works only for a ready trickshot session. On the server it calls func_70106_y on the tracked
   * projectiles and resets all pearl and shot state, so nothing from the old phase can count. It
   * then flips build, clears armed and finished, sets the matching game mode, re-equips the player
   * and returns them to the start.
   */
  static void toggleWorkshop() { Session s = session; if (s == null || s.mode != Mode.TRICKSHOT || !s.ready) return; MinecraftServer srv = Minecraft.func_71410_x().func_71401_C(); if (srv == null) return;
    srv.func_152344_a(() -> { EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(s.player); if (!valid(s, sp)) return; for (int id : s.projectiles) { Entity projectile = s.world.func_73045_a(id); if (projectile != null) projectile.func_70106_y(); } s.projectiles.clear(); s.fireballs.clear(); s.pearlArrival = null; s.pearlDeparture = null; s.pearlTeleported = false; s.pearlLanding.reset(0, 0, false); s.pearlEvents = 0; s.pearlEventMatch = -1; s.pearlEventPlayer = null; s.pearlEventTarget = null; s.pearlEventCandidates = "none"; s.build = !s.build; s.armed = false; s.finished = false; s.message = ""; sp.func_71033_a(s.build ? WorldSettings.GameType.CREATIVE : WorldSettings.GameType.SURVIVAL); sp.field_71075_bZ.field_75102_a = true; sp.func_71016_p(); equip(s, sp); teleport(s, sp, 0, 0); }); }
  /**
   * Each server handler checks this before acting. The session must still be current and ready,
   * and the player must be the run's player, in the run's world, with that world being the
   * training world.
   */
  private static boolean valid(Session s, EntityPlayer p) { return session == s && p != null && s.ready && s.world == p.field_70170_p && TrainingWorld.isTrainingWorld(p.field_70170_p) && s.player.equals(p.func_110124_au()); }
  /**
   * Matches the trickshot area reserved in build: x -5 to 52, 0 to 20 above the floor and z -16 to
   * 16, all relative to X, y and Z.
   */
  private static boolean inside(Session s, BlockPos p) { return p.func_177958_n() >= X - 5 && p.func_177958_n() <= X + 52 && p.func_177956_o() >= s.y && p.func_177956_o() <= s.y + 20 && p.func_177952_p() >= Z - 16 && p.func_177952_p() <= Z + 16; }
  /**
   * Does nothing while there is no client player.
   */
  private static void notice(String text) { Minecraft mc = Minecraft.func_71410_x(); if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(new ChatComponentText("[Ascend] " + text)); }
  /**
   * Areas 1 to 3 have their own names; 0 and any other value give the island name.
   */
  static String areaName(int area) { return area == 1 ? tr("Unterwasserkuppel", "Underwater dome") : area == 2 ? tr("Mondstation", "Moon station") : area == 3 ? tr("Verlassene Mine", "Abandoned mine") : tr("Verborgene Portale", "Hidden portals"); }

  /**
   * When the player, the training world or the integrated server is gone, the session is only
   * dropped and the music stopped. The stop key opens the adventure menu only on the tick it goes
   * down, and only while no screen is open. A rhythm run starts its clock when the player is
   * within 0.8 blocks of the start tile centre on each axis and rhythmClientReady passes. The
   * music keeps playing while the session stays current and unfinished.
   */
  @SubscribeEvent public void clientTick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return; Session s = session; Minecraft mc = Minecraft.func_71410_x();
    if (s == null) return; if (mc.field_71439_g == null || !TrainingWorld.active() || mc.func_71401_C() == null) { session = null; AUDIO.stop(); return; }
    boolean stop = Keyboard.isKeyDown(TrainingDrills.STOP_KEY.key()); if (stop && !menuKey && mc.field_71462_r == null) open(null); menuKey = stop;
    if (s.mode == Mode.RHYTHM && s.ready && !s.preparing && !s.rhythm.started() && mc.field_71462_r == null
        && Math.abs(mc.field_71439_g.field_70165_t - (X + 0.5D)) < 0.8D && Math.abs(mc.field_71439_g.field_70161_v - (Z + 0.5D)) < 0.8D
        && Math.abs(mc.field_71439_g.field_70163_u - (s.y + 1D)) < 0.8D && rhythmClientReady(s, mc)) {
      BwLog.LOG.info("Rhythm course: client has all real route chunks, twelve exact platforms, holes and headroom before clock start");
      s.rhythm.start(System.nanoTime());
      if (s.song != null) AUDIO.play(s.song, () -> session == s && !s.finished, s.rhythm.beatNanos() * 3L);
    }
  }

  /**
   * While preparing, a tick only writes the next slice of the plan. Play ticks need a ready, valid
   * session; the mode then picks the handler, and the workshop checks shots only in test phase
   * before a hit.
   */
  @SubscribeEvent public void serverTick(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return; Session s = session; MinecraftServer srv = MinecraftServer.func_71276_C(); if (s == null || srv == null) return;
    EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(s.player);
    if (s.preparing && sp != null && sp.field_70170_p == s.world && session == s) { writePlanned(s); return; }
    if (!s.ready || !valid(s, sp)) return;
    // Falling more than 5 blocks below the floor respawns the player. In a portal area the respawn
    // is at the arrival point n * 80 - 1, for example x 159 in area 2.
    if (sp.field_70163_u < s.y - 5) { teleport(s, sp, s.mode == Mode.SECRETS ? s.area * 80 + (s.area > 0 ? -1 : 0) : 0, 0); s.rhythmAirborne = false; return; }
    if (s.mode == Mode.ESCAPE) tickEscape(s, sp); else if (s.mode == Mode.SECRETS) tickPortals(s, sp); else if (s.mode == Mode.RHYTHM) tickRhythm(s, sp); else if (!s.build && !s.finished) tickProjectiles(s, sp);
  }

  /**
   * Uses the world time from func_82737_E as the sample tick.
   */
  private static void tickEscape(Session s, EntityPlayerMP sp) { sampleEscape(s, sp, s.world.func_82737_E()); }
  /**
   * Technique courses open in order: course r is sampled once the puzzle room has passed r and the
   * previous course is complete. Finishing it opens the door at 16 for r 0 or 32 for r 1. In room
   * 2 each newly counted jump presses button 1, 2 and then 0, and a press that returns true opens
   * the door at 48. The run ends once field_70122_E is true past X + 49, where the final floor
   * begins.
   */
  static void sampleEscape(Session s, EntityPlayerMP sp, long tick) {
    for (int r = 0; r < 2; r++) if (s.escape.room() > r && (r == 0 || s.escapeCourses[r - 1].complete())) {
      s.escapeCourses[r].sample(sp, tick); if (s.escapeCourses[r].complete()) door(s, (r + 1) * 16); }
    if (s.escape.room() == 2 && s.escapeCourses[1].complete()) { IslandTechniqueCourse jumps = s.escapeCourses[2]; int before = jumps.jumps(); jumps.sample(sp, tick);
      if (jumps.jumps() > before && s.escape.press(new int[]{1, 2, 0}[before])) door(s, 48); }
    if (s.escape.complete() && s.escapeCourses[2].complete() && sp.field_70122_E && sp.field_70165_t > X + 49D) { s.finished = true; s.message =
      tr("Entkommen! Rätsel und Bewegung geschafft.", "Escaped! Puzzles and movement completed."); }
  }
  /**
   * Replaces the opening in the wall at x with air right away and records the positions for
   * cleanup.
   */
  private static void door(Session s, int x) { box(s, x, x, 1, 3, -1, 1, Blocks.field_150350_a.func_176223_P()); }

  private static void tickPortals(Session s, EntityPlayerMP sp) {
    samplePortal(s, sp, s.world.func_82737_E());
    portalTravel(s, sp);
  }
  /**
   * Sets bit area - 1 of techniques when the current area's course completes, so area 3 sets the
   * value 4.
   */
  static void samplePortal(Session s, EntityPlayerMP sp, long tick) {
    if (s.area > 0) { IslandTechniqueCourse course = s.portalCourses[s.area]; if (course != null) { course.sample(sp, tick); if (course.complete()) s.techniques |= 1 << (s.area - 1); } }
  }
  /**
   * Travel is blocked for 2 seconds after any portal use. On the island, standing within 1.5
   * blocks above an arch enters its area. The first visit searches a free height and builds the
   * area through plan, entering only after the last slice; while that plan runs serverTick only
   * writes blocks, so the arch cannot start a second plan. With no free space, a message shows and
   * retries wait 2 seconds. In an area, the return arch sends the player back to the island floor.
   */
  private static void portalTravel(Session s, EntityPlayerMP sp) {
    long now = System.nanoTime(); if (now < s.portalUntil) return;
    if (s.area == 0) { int[][] p = {{9, 8}, {-9, 8}, {0, -12}}; for (int i = 0; i < p.length; i++) if (sp.func_70092_e(X + p[i][0] + 0.5, s.y + 1, Z + p[i][1] + 0.5) < 1.5*1.5) { int area = i + 1;
      if (!s.areaBuilt[area]) { int cx = area * 80, floor = freeArea(s.world, cx - 12, cx + 12, -12, 12, area == 1 ? 11 : 8);
        if (floor < 0) { s.message = tr("Kein freier Platz für dieses Portal.", "No unused space for this portal."); s.portalUntil = now + 2_000_000_000L; return; }
        s.message = tr("Portal wird vorbereitet …", "Preparing the portal …"); plan(s, floor, () -> buildSecretArea(s, area), () -> { s.areaBuilt[area] = true; s.areaFloors[area] = floor; enterArea(s, sp, area); }); return; }
      enterArea(s, sp, area); return; } return; }
    if (sp.func_70092_e(X + (s.area * 80) - 4 + 0.5, s.y + 1, Z + 0.5) < 1.5*1.5) { s.area = 0; s.y = s.areaFloors[0]; s.portalUntil = now + 2_000_000_000L; teleport(s, sp, 0, 0); s.message = ""; }
  }
  /**
   * Switches y to the area floor before teleport, so the teleport and the fall check both use it,
   * and re-equips the player.
   */
  private static void enterArea(Session s, EntityPlayerMP sp, int area) { s.area = area; s.y = s.areaFloors[area]; s.discoveries |= 1 << (area - 1); s.portalUntil = System.nanoTime() + 2_000_000_000L; equip(s, sp); teleport(s, sp, area * 80 - 1, 0); s.message = areaName(area); }

  /**
   * Waits until the client has started the clock. A positive result from tick clears
   * rhythmAirborne, which is set while field_70122_E is false and field_70181_x is above 0.05. A
   * jump is judged when field_70122_E is true again within 1.5 blocks of platform i = next() + 1,
   * centred at x 4i + 0.5; for next() 2 that is x 12.5.
   */
  private static void tickRhythm(Session s, EntityPlayerMP sp) {
    if (!s.rhythm.started() || s.finished) return; if (s.rhythm.tick(System.nanoTime()) > 0) s.rhythmAirborne = false; if (s.rhythm.complete()) { rhythmFinished(s); return; }
    if (!sp.field_70122_E && sp.field_70181_x > 0.05) s.rhythmAirborne = true; int i = s.rhythm.next() + 1;
    if (!s.rhythm.placement() && s.rhythmAirborne && sp.field_70122_E && sp.func_70092_e(X + i * 4 + 0.5, s.y + 1, Z + 0.5) < 1.5*1.5) { s.rhythm.judge(false, System.nanoTime()); s.rhythmAirborne = false; rhythmFinished(s); }
  }
  /**
   * Acts only once the course reports complete, then shows the points out of 1200 and the misses
   * and stops the music.
   */
  private static void rhythmFinished(Session s) { if (!s.rhythm.complete()) return; s.finished = true; s.message = tr("Lauf beendet: ", "Run ended: ") + s.rhythm.points() + "/1200 · " + s.rhythm.misses() + tr(" verpasst", " missed"); AUDIO.stop(); }

  /**
   * Pearl hits are checked through pearlLanded. For arrows, each tracked live arrow shot by the
   * player is tested along its segment from the previous to the current position against a sphere
   * of radius 1.7. The sphere is centred on the target wall at x distance + 1, height + 3, z
   * offset + 0.5; with distance 30 and height 5 that is X + 31, y + 8. On the first hit the arrow
   * gets func_70106_y.
   */
  private static void tickProjectiles(Session s, EntityPlayerMP sp) {
    if (s.course.weapon == 1 && pearlLanded(s, sp, (int) s.world.func_82737_E())) hit(s); if (s.course.weapon != 0) return;
    for (Object o : s.world.field_72996_f) if (o instanceof EntityArrow && !((EntityArrow) o).field_70128_L && s.projectiles.contains(((EntityArrow) o).func_145782_y()) && ((EntityArrow) o).field_70250_c != null && s.player.equals(((EntityArrow) o).field_70250_c.func_110124_au())
      && TrickshotCourse.segmentHits(((EntityArrow) o).field_70169_q, ((EntityArrow) o).field_70167_r, ((EntityArrow) o).field_70166_s, ((EntityArrow) o).field_70165_t, ((EntityArrow) o).field_70163_u, ((EntityArrow) o).field_70161_v, X + s.course.distance + 1, s.y + s.course.height + 3, Z + s.course.offset + 0.5, 1.7)) { ((EntityArrow) o).func_70106_y(); hit(s); break; }
  }
  /**
   * The recorded teleport is confirmed once the player is within 0.5 blocks of the arrival point
   * and the pearl moved them more than one block. pearlLanding.settle then receives true while
   * field_70122_E is true, the block 0.05 below the player is the goal block, and the player is
   * within 2 blocks of the goal centre.
   */
  private static boolean pearlLanded(Session s, EntityPlayerMP player, int sampleTick) {
    if (s.pearlArrival != null && s.pearlDeparture != null && player.func_70092_e(s.pearlArrival.field_72450_a, s.pearlArrival.field_72448_b, s.pearlArrival.field_72449_c) < 0.25D
        && s.pearlDeparture.func_72436_e(s.pearlArrival) > 1D) { s.pearlTeleported = true; s.pearlDeparture = null; s.pearlArrival = null; }
    BlockPos supportCandidate = new BlockPos(player.field_70165_t, player.field_70163_u - 0.05D, player.field_70161_v);
    return s.pearlLanding.settle(sampleTick, s.pearlTeleported && player.field_70122_E && player.field_70170_p.func_180495_p(supportCandidate).func_177230_c() == Blocks.field_150340_R
      && player.func_70092_e(X + s.course.distance + 0.5, s.y + s.course.height + 1, Z + s.course.offset + 0.5) < 2D*2D);
  }
  /**
   * Runs at lowest priority and ignores events that are already cancelled. Every event is noted in
   * the pearlEvent fields. It is accepted only when a tracked live pearl of the player lies within
   * 0.1 blocks of the target, and then the departure and arrival points are stored.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST) public void pearlTeleport(EnderTeleportEvent event) {
    Session s = session; if (s == null || s.mode != Mode.TRICKSHOT || s.course.weapon != 1 || s.build || s.finished || event.isCanceled()
        || !(event.entityLiving instanceof EntityPlayer) || event.entityLiving.field_70170_p.field_72995_K || !valid(s, (EntityPlayer) event.entityLiving)) return;
    s.pearlEvents++; s.pearlEventMatch = -1; s.pearlEventTarget = new Vec3(event.targetX, event.targetY, event.targetZ);
    s.pearlEventPlayer = event.entityLiving.func_174791_d(); StringBuilder candidates = new StringBuilder();
    for (int id : s.projectiles) {
      Entity e = s.world.func_73045_a(id); candidates.append(id).append(':');
      if (e == null) candidates.append("missing");
      else candidates.append(e.getClass().getSimpleName()).append(" dead=").append(e.field_70128_L).append(" pos=").append(e.func_174791_d())
        .append(" delta2=").append(e.func_70092_e(event.targetX, event.targetY, event.targetZ));
      candidates.append(';'); s.pearlEventCandidates = candidates.toString();
      if (e instanceof EntityEnderPearl && !e.field_70128_L && ((EntityEnderPearl) e).func_85052_h() != null
          && s.player.equals(((EntityEnderPearl) e).func_85052_h().func_110124_au())
          && e.func_70092_e(event.targetX, event.targetY, event.targetZ) < 0.01D) {
        s.pearlEventMatch = id; s.pearlDeparture = event.entityLiving.func_174791_d();
        s.pearlArrival = new Vec3(event.targetX, event.targetY, event.targetZ); return;
      } }
  }
  /**
   * A test run counts at most one hit, because finished stays set until toggleWorkshop clears it.
   */
  private static void hit(Session s) { if (!s.finished) { s.finished = true; s.hits++; s.message =
    tr("Ziel getroffen! Im Menü erneut testen oder weiterbauen.", "Target hit! Test again or keep building from the menu."); } }

  /**
   * Left clicks on blocks are ignored. In ESCAPE a right click on a puzzle button is cancelled and
   * pressed at most once per 150 ms; the room 1 button works only after the bridge course. In the
   * workshop test with weapon 2, using the held item spawns a tracked fireball along the look
   * vector at most once per 300 ms and uses up one item.
   */
  @SubscribeEvent public void interact(PlayerInteractEvent event) { Session s = session; if (s == null || event.world.field_72995_K || !valid(s, event.entityPlayer) || event.action == PlayerInteractEvent.Action.LEFT_CLICK_BLOCK) return;
    if (s.mode == Mode.ESCAPE && event.action == PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK) {
      int x = event.pos.func_177958_n() - X, y = event.pos.func_177956_o() - s.y, z = event.pos.func_177952_p() - Z;
      // In room 0, x 8, y 2, z -5 gives (8 - 5) / 3 = 1. Any other block gives -1, and the click
      // passes through unchanged.
      int b = s.escape.room() == 0 && y == 2 && z == -5 && x >= 5 && x <= 11 && (x - 5) % 3 == 0 ? (x - 5) / 3 : s.escape.room() == 1 && x == 25 && y == 2 && z == 6 ? 0 : -1;
      if (b >= 0) { event.setCanceled(true); if (System.nanoTime() < s.clickUntil) return; s.clickUntil = System.nanoTime() + 150_000_000L; if (s.escape.room() == 0 || s.escapeCourses[0].complete()) s.escape.press(b); }
    } else if (s.mode == Mode.TRICKSHOT && !s.build && !s.finished && s.course.weapon == 2) { ItemStack held = event.entityPlayer.func_70694_bm(); if (held == null || held.func_77973_b() != Items.field_151059_bz) return; event.setCanceled(true);
      if (System.nanoTime() < s.clickUntil) { return; } s.clickUntil = System.nanoTime() + 300_000_000L;
      BedwarsSim.SimFireball ball = new BedwarsSim.SimFireball(s.world, event.entityPlayer, event.entityPlayer.func_70040_Z()); s.fireballs.add(ball); s.world.func_72838_d(ball);
      if (--held.field_77994_a == 0) event.entityPlayer.field_71071_by.func_70299_a(event.entityPlayer.field_71071_by.field_70461_c, null); event.entityPlayer.field_71069_bz.func_75142_b(); } }

  /**
   * Runs at lowest priority and returns on events already cancelled. In ESCAPE and SECRETS only
   * blocks a technique course accepts may be placed. In the workshop build phase three block types
   * inside the area are kept as edits, capped at 96 positions, though existing positions can still
   * change. In RHYTHM only the expected block in the next hole counts, and only if placement() is
   * true and judge accepts it. Everything else is cancelled.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST) public void place(BlockEvent.PlaceEvent event) { Session s = session; if (s == null || event.world.field_72995_K || !valid(s, event.player)) return;
    if (event.isCanceled()) return;
    if (s.mode == Mode.ESCAPE || s.mode == Mode.SECRETS) { boolean accepted = false; if (!s.finished && s.ready && !s.preparing) {
        // Bridge and ladder courses are both offered the block once the room allows them, so one
        // placement may count for either.
        if (s.mode == Mode.ESCAPE) for (int r = 0; r < 2; r++) { if (s.escape.room() >= r && (r == 0 || s.escapeCourses[0].complete())) accepted |= s.escapeCourses[r].placement(event.pos, event.placedBlock.func_177230_c()); }
        else if (s.area > 0) accepted = s.portalCourses[s.area].placement(event.pos, event.placedBlock.func_177230_c()); }
      if (accepted) s.blocks.add(event.pos); else event.setCanceled(true); return; }
    if (s.mode == Mode.TRICKSHOT && s.build && inside(s, event.pos)) {
      int kind = event.placedBlock.func_177230_c() == Blocks.field_150417_aV ? 1 : event.placedBlock.func_177230_c() == Blocks.field_150359_w ? 2
        : event.placedBlock.func_177230_c() == Blocks.field_150325_L ? 3 : -1;
      synchronized (s.edits) { if (kind < 0 || s.edits.size() >= 96 && !s.edits.containsKey(event.pos)) { event.setCanceled(true); return; }
        s.edits.put(event.pos, new TrickshotCourse.Edit(event.pos.func_177958_n() - X, event.pos.func_177956_o() - s.y, event.pos.func_177952_p() - Z, kind, kind == 3 ? Blocks.field_150325_L.func_176201_c(event.placedBlock) : 0)); }
      s.blocks.add(event.pos);
    } else if (s.mode == Mode.RHYTHM && !s.finished && event.pos.equals(new BlockPos(X + (s.rhythm.next() + 1) * 4, s.y, Z))
        && event.placedBlock.func_177230_c() == Blocks.field_150325_L && s.rhythm.placement() && s.rhythm.judge(true, System.nanoTime())) {
      s.blocks.add(event.pos); s.rhythmAirborne = false; rhythmFinished(s);
    } else event.setCanceled(true); }
  /**
   * Breaking is allowed only in the workshop build phase inside the area. Each break is stored as
   * a kind 0 edit under the same 96-position cap, and every other break by the run's player is
   * cancelled.
   */
  @SubscribeEvent public void breakBlock(BlockEvent.BreakEvent event) { Session s = session; if (s == null || event.world.field_72995_K || !valid(s, event.getPlayer())) return;
    if (s.mode == Mode.TRICKSHOT && s.build && inside(s, event.pos)) synchronized (s.edits) { if (s.edits.size() >= 96 && !s.edits.containsKey(event.pos)) { event.setCanceled(true); return; }
      s.edits.put(event.pos, new TrickshotCourse.Edit(event.pos.func_177958_n() - X, event.pos.func_177956_o() - s.y, event.pos.func_177952_p() - Z, 0, 0)); }
    else event.setCanceled(true); }
  /**
   * In test phase, records the id of each joining entity of the selected weapon type owned by the
   * player, sets armed and counts a shot. Other entities and cancelled joins are ignored.
   */
  @SubscribeEvent public void projectile(EntityJoinWorldEvent event) { Session s = session; if (s == null || !s.ready || s.mode != Mode.TRICKSHOT || s.build || event.world != s.world || event.world.field_72995_K) return; Entity owner = event.entity instanceof EntityArrow ? ((EntityArrow) event.entity).field_70250_c : event.entity instanceof EntityEnderPearl ? ((EntityEnderPearl) event.entity).func_85052_h() : event.entity instanceof BedwarsSim.SimFireball ? ((BedwarsSim.SimFireball) event.entity).field_70235_a : null; boolean selected = s.course.weapon == 0 && event.entity instanceof EntityArrow || s.course.weapon == 1 && event.entity instanceof EntityEnderPearl || s.course.weapon == 2 && event.entity instanceof BedwarsSim.SimFireball; if (!event.isCanceled() && !s.finished && selected && owner != null && s.player.equals(owner.func_110124_au())) { s.projectiles.add(event.entity.func_145782_y()); s.armed = true; s.shots++; } }
  /**
   * Ignores any explosion that is not within 0.1 blocks of a tracked fireball of the player. For
   * the player's fireball it empties the affected block and entity lists, so the blast changes
   * nothing. It counts a hit when the blast is within the square root of 10, about 3.16 blocks, of
   * the target wall centre.
   */
  @SubscribeEvent public void explosion(ExplosionEvent.Detonate event) {
    Session s = session; if (s == null || s.mode != Mode.TRICKSHOT || event.world != s.world || event.world.field_72995_K) return;
    Vec3 pos = event.explosion.getPosition(); if (s.course.weapon != 2 || s.build || s.finished || !BedwarsSim.fireballExplosion()) return;
    boolean identified = false; for (BedwarsSim.SimFireball ball : s.fireballs) if (s.projectiles.contains(ball.func_145782_y()) && ball.field_70235_a != null && s.player.equals(ball.field_70235_a.func_110124_au()) && ball.func_70092_e(pos.field_72450_a, pos.field_72448_b, pos.field_72449_c) < 0.01D) { identified = true; break; }
    if (!identified) return; event.getAffectedBlocks().clear(); event.getAffectedEntities().clear();
    double x = pos.field_72450_a - (X + s.course.distance + 1), y = pos.field_72448_b - (s.y + s.course.height + 3), z = pos.field_72449_c - (Z + s.course.offset + 0.5);
    if (s.course.weapon == 2 && !s.build && !s.finished && x * x + y * y + z * z < 10D) hit(s);
  }

  /**
   * Draws nothing while a screen is open. The width is at most 420 and leaves 8 pixels on each
   * side. Lines are rebuilt at most every 150 ms or when the width changes, and the box is 12
   * pixels per line plus 16, so five lines give 76. During a rhythm run with animations on, a bar
   * fills with the fraction of the current beat.
   */
  @SubscribeEvent public void hud(RenderGameOverlayEvent.Post event) { Session s = session; if (s == null || event.type != RenderGameOverlayEvent.ElementType.ALL || Minecraft.func_71410_x().field_71462_r != null) return;
    int width = Math.min(420, event.resolution.func_78326_a() - 16), x = (event.resolution.func_78326_a() - width) / 2;
    long now = System.nanoTime(); if (s.hudLines == null || now >= s.nextHud || s.hudWidth != width) {
      s.hudLines = hudLines(s, width); s.nextHud = now + 150_000_000L; s.hudWidth = width; }
    int height = s.hudLines.length * 12 + 16;
    Theme.box(x, 8, width, height, 8, Theme.card());
    for (int i = 0; i < s.hudLines.length; i++) Render.text(s.hudLines[i], x + 10, 16 + i * 12, i == 0 ? 0xFFF4F6FB : 0xFFB3BFD1, false);
    if (s.mode == Mode.RHYTHM && s.ready && !s.finished && Design.animations()) { double beat = s.rhythm.beat(now); float progress = (float) (beat - Math.floor(beat));
      Render.rect(x + 10, 8 + height - 4, (width - 20) * progress, 2, Theme.accent()); } }
  /**
   * Builds the title, the status lines and the menu hint, each trimmed to width - 20.
   */
  private static String[] hudLines(Session s, int width) {
    List<String> lines = new ArrayList<>(); lines.add(title(s.mode) + (s.mode == Mode.TRICKSHOT ? (s.build ? tr(" · Bauphase", " · Build") : tr(" · Test", " · Test")) : ""));
    if (!s.ready || s.preparing) lines.add(s.message.isEmpty() ? tr("Welt wird vorbereitet …", "Preparing the world …") : s.message);
    else if (s.finished) lines.add(s.message);
    else if (s.mode == Mode.ESCAPE) { int room = s.escape.room(); for (int i = 0; i < 3; i++) if (s.escapeCourses[i] != null && !s.escapeCourses[i].complete()) { room = Math.min(room, i); break; }
      boolean solved = s.escape.room() > room;
      lines.add(room >= 3 ? tr("Alle Türen offen – finde den Ausgang.", "All doors open – reach the exit.")
        : tr("Raum ", "Room ") + (room + 1) + "/3 · " + (solved ? tr("Rätsel gelöst · Technik fehlt",
          "Puzzle solved · technique pending") : s.escape.progress() + (room == 1 ? "/1" : "/3")));
      lines.add(solved && room == 0 ? tr("Drei Wollblöcke über die Lücke · vor der Tür landen.",
          "Bridge the gap with three wool blocks · land before the door.")
          : solved && room == 1 ? tr("Drei eigene Leitern setzen, erklimmen und oben landen.",
            "Place and climb three own ladders · land on top.") : room == 0 ? tr("Blaue, rote, grüne Taste – in dieser Reihenfolge.", "Blue, red, green button – in that order.")
          : room == 1 ? tr("Suche den Schalter hinter den Bücherregalen.", "Find the switch behind the bookshelves.")
          : room == 2 ? tr("Auf Gold, Diamant, Smaragd springen und jeweils sicher landen.",
            "Jump onto gold, diamond, emerald · land safely each time.")
          : tr("Das letzte Tor ist offen.", "The final gate is open."));
    } else if (s.mode == Mode.RHYTHM) { lines.add(s.rhythm.bpm() + " BPM · " + s.rhythm.next() + "/12 · " + s.rhythm.points() + "/1200 · " + tr("Ziel alle 2 Beats", "Target every 2 beats")); lines.add(s.rhythm.placement() ? tr("Nächstes Ziel: Wollblock in das gelbe Loch setzen.", "Next: place wool into the yellow gap.") : tr("Nächstes Ziel: auf die nächste Plattform springen.", "Next: jump onto the next platform."));
      // A negative beat is the countdown, rounded up, so -2.3 shows 3. After that the next target
      // beat is (next + 1) * 2.
      lines.add(tr("Letztes Timing: ", "Last timing: ") + Math.round(s.rhythm.lastErrorMs()) + " ms · " + s.rhythm.offset() + " ms Offset"); double beat = s.rhythm.beat(System.nanoTime());
      lines.add(beat < 0 ? tr("Start in ", "Starting in ") + (int) Math.ceil(-beat) : "Beat " + (int) Math.floor(beat) + tr(" · nächstes Ziel bei ", " · next target at ") + ((s.rhythm.next() + 1) * 2));
    } else if (s.mode == Mode.SECRETS) {
      // Both counts are bitCount over the bitmasks set by samplePortal and enterArea.
      lines.add(tr("Techniken geschafft: ", "Techniques completed: ") + Integer.bitCount(s.techniques) + "/3");
      lines.add(areaName(s.area) + " · " + Integer.bitCount(s.discoveries) + "/3");
      lines.add(s.area == 0 ? tr("Suche die drei leuchtenden Bögen hinter den Kulissen.", "Find three glowing arches behind the scenery.") : tr("Grüner Bogen: zurück zur Portalinsel.", "Green arch: return to the portal island."));
      if (s.area > 0) { IslandTechniqueCourse course = s.portalCourses[s.area];
        lines.add(course.complete() ? tr("Technik geschafft!", "Technique completed!") : s.area == 1 ? tr("Drei eigene Leitern erklimmen · oben auf Gold landen.", "Climb three own ladders · land on gold above.") : s.area == 2 ? tr("Drei eigene Brückenblöcke · auf Gold landen.", "Three own bridge blocks · land on gold.") : tr("Drei Wolldecken über Lapis bauen und anspringen · dann Gold.", "Build three wool ceilings above lapis and jump into them · then gold.")); }
    } else { lines.add(s.build ? tr("Baue Hindernisse im Bereich um Start und Ziel.", "Build obstacles between the start and target.") : tr("Triff die rote Zielscheibe bzw. lande auf Gold.", "Hit the red target or land on gold.")); lines.add(tr("Treffer: ", "Hits: ") + s.hits + tr(" · Würfe: ", " · Shots: ") + s.shots); }
    // Each line is trimmed to the box width minus its 10-pixel margins.
    lines.add(tr("Rücktaste: Abenteuer-Menü", "Backspace: adventure menu")); String[] out = new String[lines.size()]; for (int i = 0; i < out.length; i++) out[i] = Render.trim(lines.get(i), width - 20); return out; }
  /**
   * Any mode other than the first three gets the workshop title.
   */
  public static String title(Mode mode) { return mode == Mode.ESCAPE ? tr("Insel-Escape-Room", "Island escape room") : mode == Mode.RHYTHM ? tr("Rhythmus-Parcours", "Rhythm course") : mode == Mode.SECRETS ? tr("Geheime Inselwelten", "Secret island worlds") : tr("Trickshot-Werkstatt", "Trickshot workshop"); }
}
