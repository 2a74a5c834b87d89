/*
 * Rebuilds a recorded moment of play as a small block box in a separate local world and lets the
 * player replay it against bot opponents, then scores the attempt. Scenes come from capture (a
 * live world) or legacy (recorded chunks and tracks); start launches the world, the client tick
 * calls retry once the player exists, and retry queues a reset on the server. The server tick
 * places the blocks in batches, the client tick waits until the client sees the player and
 * terrain, and a countdown then starts play. Per-tick rules for the scene kind, together with the
 * damage, death and block event handlers, end the attempt through finish, which records the review
 * and history. All state is static and shared between the client and server threads; the request
 * counter invalidates queued work from a superseded attempt.
 */
package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.BedRescueScreen;
import de.dranetor.client.gui.BridgeCheckScreen;
import de.dranetor.client.gui.IslandTacticsScreen;
import de.dranetor.client.gui.LootEscapeScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Replay3DScreen;
import de.dranetor.client.gui.ReplayOpen;
import de.dranetor.client.gui.ReplayPracticeScreen;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.menu.ThemeKit;
import de.dranetor.client.module.general.fake.FakePlayer;
import de.dranetor.client.module.general.fake.FakePlayers;
import de.dranetor.client.module.general.fake.PartnerBrain;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.entity.projectile.EntityFireball;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.S09PacketHeldItemChange;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldSettings.GameType;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/** Lets the player retry a moment of a 3D replay against the recorded terrain and opponents. */
public final class ReplayPractice {
  /**
   * Folder for plain replay scenes; worldName picks a different folder when a rescue, loot escape,
   * tactics or bridge check is attached.
   */
  public static final String WORLD = "ascend-replay-training";
  /**
   * R is the horizontal and V the vertical half-size of the copied box, so SIDE = 2*R+1 = 49 cells
   * per row and the grid holds 49*49*33 = 79,233 cells. Y is the height at which the scene origin
   * is rebuilt.
   */
  public static final int R = 24, V = 16, Y = 100, SIDE = 49;

  /**
   * Snapshot of one player's position, look, motion, stats and inventory, used for the practising
   * player and for every opponent; restore writes it back onto a server player.
   */
  public static final class Actor {
    public GameProfile profile;
    public double x, y, z, mx, my, mz;
    public float yaw, pitch, health = 20F, fall;
    public int food = 20, slot;
    public boolean ground;
    public final ItemStack[] items = new ItemStack[36];
    public final ItemStack[] armor = new ItemStack[4];
    public final List<PotionEffect> effects = new ArrayList<>();

    /**
     * Reads the 36 main slots and 4 armor slots through copy, and rebuilds each potion effect with
     * new PotionEffect.
     */
    public static Actor of(EntityPlayer p) {
      Actor a = new Actor();
      a.profile = p.func_146103_bH();
      a.x = p.field_70165_t;
      a.y = p.field_70163_u;
      a.z = p.field_70161_v;
      a.yaw = p.field_70177_z;
      a.pitch = p.field_70125_A;
      a.health = p.func_110143_aJ();
      a.ground = p.field_70122_E;
      a.mx = p.field_70159_w;
      a.my = p.field_70181_x;
      a.mz = p.field_70179_y;
      a.fall = p.field_70143_R;
      a.food = p.func_71024_bL().func_75116_a();
      a.slot = p.field_71071_by.field_70461_c;
      for (int i = 0; i < 36; i++) a.items[i] = copy(p.field_71071_by.field_70462_a[i]);
      for (int i = 0; i < 4; i++) a.armor[i] = copy(p.func_82169_q(i));
      for (PotionEffect e : p.func_70651_bq()) a.effects.add(new PotionEffect(e));
      return a;
    }
  }

  /**
   * Everything needed to rebuild and score one practice moment: actors, the block grid,
   * projectiles, and optional scene-kind objects that switch on their own rules.
   */
  public static final class Scene {
    public Actor self;
    public final List<Actor> foes = new ArrayList<>();
    public final List<NBTTagCompound> projectiles = new ArrayList<>();
    /**
     * Index is ((y+V)*SIDE + z+R)*SIDE + x+R for x, y, z relative to the origin, so x varies
     * fastest; the origin cell (0,0,0) is index 39,616. capture stores 0 where the source position
     * is not loaded.
     */
    public int[] blocks = new int[SIDE * SIDE * (2 * V + 1)];
    /**
     * Floor of self's position when the scene was made; blocks, actors and projectiles are shifted
     * by -ox, -oy+Y, -oz so the origin lands at (0, Y, 0).
     */
    public int ox, oy, oz;
    /**
     * An empty historyKey turns off adaptive bot levels and history recording; retry, finish and
     * nextDifficulty all test isEmpty.
     */
    public String historyKey = "", description;
    /**
     * When non-null, each of check, rescue, lootEscape and tactics selects the folder, the screen,
     * the tick rules and the event hooks for its kind of scene.
     */
    BridgeCheck.Run check;
    BedRescue rescue;
    LootEscape lootEscape;
    IslandTactics tactics;
    /**
     * Scene to return to after an exercise that was started from a finished bridge check;
     * standalone exercises have none and leave through back.
     */
    Scene bridgeReturn;
    boolean bridgeStandalone;
    int bridgeFixture;
    BridgeCheck.Reason bridgeOriginalReason;
    NBTTagCompound bridgeSavedSpot;
    BridgeCheck.PracticeSeries bridgeSeries = BridgeCheck.PracticeSeries.EMPTY;
    BridgeCheckAttempt bridgeAttempt;
    /**
     * An exercise is either linked back to a check or standalone; finish does not report such runs
     * to check.finish, and the HUD calls them unscored.
     */
    boolean bridgeExercise() {
      return bridgeReturn != null || bridgeStandalone;
    }
    /**
     * True only when the scene being returned to is itself an exercise.
     */
    boolean bridgeTransferExercise() {
      return bridgeReturn != null && bridgeReturn.bridgeExercise();
    }
    final TechniqueProof bridgeLanding = new TechniqueProof();
    /**
     * Written by finish on the server thread and read through bridgeFeedback(run), so it is
     * volatile.
     */
    volatile BridgeCheck.Feedback bridgeFeedback;
    net.minecraft.util.BlockPos goal;
    public Runnable replay;
    /**
     * Defaults to an already completed unknown baseline, so the client tick's isDone gate passes
     * at once unless a caller supplies a pending future.
     */
    public CompletableFuture<ReplayPracticeReview.Baseline> original = CompletableFuture.<ReplayPracticeReview.Baseline>completedFuture(ReplayPracticeReview.Baseline.unknown());
  }

  private static volatile Scene scene;
  /**
   * Generation counter that start, retry, closeScene and the client tick's drop path increment.
   * Queued tasks and the block build compare a saved ticket with it, so work from a superseded
   * attempt does nothing.
   */
  private static volatile int request;
  /**
   * Phases run in the order opening (world launching), building (server placing blocks), ready
   * (waiting for the client), countdown, playing, finished. fail sets finished with all the others
   * false.
   */
  private static volatile boolean opening, building, ready, playing, finished;
  private static volatile String status = "", hudText = "";
  /**
   * elapsed counts server ticks of the running attempt (400 = 20 s). countdown is set to 60 to
   * start, -1 while waiting on the client, and 0 otherwise. attempt counts rebuilds since start.
   */
  private static volatile int elapsed, countdown, attempt;
  /**
   * null means the fixed manual profile; otherwise it holds the adaptive level for this attempt.
   */
  private static volatile Integer botLevel;
  private static volatile PartnerBrain.Style botStyle;
  private static CompletableFuture<ReplayPracticeHistory.Snapshot> difficultyHistory;
  /**
   * Next grid index the server places; changedBlocks and changedCount collect the indices whose
   * placement call returned true.
   */
  private static int buildAt;
  /**
   * Ticket of the retry that armed the current build; the server tick builds only while it still
   * equals request.
   */
  private static volatile int buildingRequest = -1;
  private static int[] changedBlocks; private static int changedCount;
  /**
   * The changed indices after a build; terrainArrived checks each of them on the client before the
   * countdown may start.
   */
  private static volatile int[] expectedBlocks = new int[0];
  private static WorldServer world;
  private static final List<FakePlayer> bots = new ArrayList<>();
  private static long openedAt;
  private static ReplayPracticeReview.Attempt measured;
  private static volatile ReplayPracticeReview.Result review;
  private static ReplayPracticeHistory.Store historyStore;
  private static File historyFile;
  private static volatile CompletableFuture<ReplayPracticeHistory.Snapshot> history;
  private static boolean registered;

  private ReplayPractice() {}
  /**
   * Picks the English text when Lang.english() holds, else the German one.
   */
  private static String tr(String de, String en) { return Lang.english() ? en : de; }

  public static ItemStack copy(ItemStack s) { return s == null ? null : s.func_77946_l(); }

  /**
   * Rescue supplies its own folder; the other kinds use fixed names, checked in this order. retry,
   * the client tick, the server tick and closeScene compare it with the running server's folder,
   * so a scene acts only inside its own world.
   */
  private static String worldName() {
    Scene s = scene;
    if (s != null && s.rescue != null) return s.rescue.worldName();
    if (s != null && s.lootEscape != null) return "ascend-loot-escape";
    if (s != null && s.tactics != null) return "ascend-island-tactics";
    if (s != null && s.check != null) return "ascend-bridge-check";
    return WORLD;
  }
  /**
   * Uses the same kind order as worldName, falling back to the plain replay session screen.
   */
  private static GuiScreen sessionScreen() {
    Scene s = scene;
    if (s != null && s.rescue != null) return new BedRescueScreen(s.rescue);
    if (s != null && s.lootEscape != null) return new LootEscapeScreen(s.lootEscape);
    if (s != null && s.tactics != null) return new IslandTacticsScreen(s.tactics);
    if (s != null && s.check != null) return new BridgeCheckScreen(s.check);
    return new ReplayPracticeScreen.Session();
  }

  /**
   * Guard used by most bridge actions below: run must be the current scene's check and the attempt
   * must be finished.
   */
  public static boolean bridgeFinished(BridgeCheck.Run run) {
    return scene != null && scene.check == run && finished;
  }

  public static boolean bridgeExercise(BridgeCheck.Run run) {
    Scene current = scene;
    return current != null && current.check == run && current.bridgeExercise();
  }

  public static boolean bridgeStandaloneExercise(BridgeCheck.Run run) {
    Scene current = scene;
    return current != null && current.check == run && current.bridgeStandalone;
  }

  public static BridgeCheck.Reason bridgeTransferFocus(BridgeCheck.Run run) {
    Scene current = scene;
    return current != null && current.check == run && current.bridgeTransferExercise()
        ? current.bridgeOriginalReason
        : null;
  }

  /**
   * Transfer practice unlocks only after a finished run with a saved spot, feedback present and a
   * streak of at least three.
   */
  public static boolean canPracticeBridgeTransfer(BridgeCheck.Run run) {
    Scene current = scene;
    return current != null && current.check == run && finished
        && current.bridgeSavedSpot != null && current.bridgeFeedback != null
        && current.bridgeFeedback.series.streak >= 3;
  }

  public static void practiceBridgeTransfer(BridgeCheck.Run run) {
    if (canPracticeBridgeTransfer(run)) nextBridge(BridgeCheck.transferScene(scene));
  }

  public static BridgeCheck.Feedback bridgeFeedback(BridgeCheck.Run run) {
    Scene current = scene;
    return current != null && current.check == run ? current.bridgeFeedback : null;
  }

  /**
   * Inside an exercise this simply repeats it; after a scored check it starts the exercise carried
   * by the feedback with its series reset to empty.
   */
  public static void practiseBridge(BridgeCheck.Run run) {
    if (!bridgeFinished(run)) return;
    if (bridgeExercise(run)) {
      retry();
    } else if (scene.bridgeFeedback != null) {
      Scene exercise = scene.bridgeFeedback.exercise;
      exercise.bridgeSeries = BridgeCheck.PracticeSeries.EMPTY;
      nextBridge(exercise);
    }
  }

  /**
   * A linked exercise swaps back to its parent scene without reloading the world. nextBridge only
   * accepts scenes whose check is the current run, so worldName still names the same folder.
   */
  public static void returnFromBridgeExercise(BridgeCheck.Run run) {
    if (!bridgeFinished(run) || !bridgeExercise(run)) return;
    if (scene.bridgeStandalone) {
      back();
      return;
    }
    scene = scene.bridgeReturn;
    Minecraft.func_71410_x().func_147108_a(sessionScreen());
  }

  /**
   * Refuses when already inside an exercise, so this path cannot nest exercises. Setting
   * bridgeReturn first lets returnFromBridgeExercise come back to the current scene.
   */
  static boolean startBridgeHistoryExercise(Scene exercise) {
    if (!bridgeFinished(exercise.check) || bridgeExercise(exercise.check)) return false;
    exercise.bridgeReturn = scene;
    nextBridge(exercise);
    return true;
  }

  /**
   * next.check must equal the running check, which keeps the world folder unchanged so that
   * retry's folder test passes; retry then rebuilds the box from the new scene.
   */
  static void nextBridge(Scene next) {
    if (!bridgeFinished(next.check)) return;
    scene = next;
    retry();
  }

  public static boolean active() { return scene != null; }
  public static boolean playing() { return playing; }
  public static boolean finished() { return finished; }
  /**
   * Reports no opponents, manual difficulty, or the adaptive label of the level fixed for this
   * attempt.
   */
  public static String difficulty() { return scene != null && scene.foes.isEmpty()
      ? tr("Keine Gegner", "No opponents")
      : botLevel == null ? tr("Manuelle Stärke", "Manual difficulty")
      : tr("Automatisch: ", "Adaptive: ") + AdaptiveBotDifficulty.label(botLevel, Lang.english()); }
  /**
   * Level predicted for the next attempt; a history lookup that has not finished, or that failed,
   * counts as level 1.
   */
  public static String nextDifficulty() {
    if (scene == null || scene.foes.isEmpty() || scene.historyKey.isEmpty())
      return tr("Ohne automatische Wertung", "No adaptive scoring");
    ReplayPracticeHistory.Snapshot h = history != null && history.isDone() && !history.isCompletedExceptionally()
        ? history.getNow(null) : null;
    return !TrainingPartner.adaptive() ? tr("Nächster Versuch: manuell", "Next attempt: manual")
        : tr("Nächster Versuch: ", "Next attempt: ") + AdaptiveBotDifficulty.label(
        h == null ? 1 : h.nextBotLevel(), Lang.english());
  }
  public static int attempt() { return attempt; }
  public static String status() { return status; }
  public static ReplayPracticeReview.Result review() { return review; }
  public static CompletableFuture<ReplayPracticeHistory.Snapshot> history() { return history; }

  /**
   * Offers the current replay time plus one moment 3 s before each recorded death, preselecting
   * the death nearest to time. Example: time 40 with deaths at 12 s and 45 s gives deltas 28 and
   * 5, so entry 2 (the moment at 42,000 ms) is selected.
   */
  public static void legacy(GuiScreen parent, AiCoach.RoundLog round, Replay3D data, float time) {
    List<ReplayPracticeScreen.Moment> choices = new ArrayList<>();
    choices.add(new ReplayPracticeScreen.Moment((long) (time * 1000), tr("Aktuelle Stelle", "Current moment")));
    int selected = 0; float nearest = Float.MAX_VALUE;
    for (AiCoach.Death d : round.deaths) {
      choices.add(new ReplayPracticeScreen.Moment(d.sec * 1000L - 3_000L, tr("Tod", "Death") + " · " + d.sec + " s"));
      float delta = Math.abs(d.sec - time);
      if (delta < nearest) { nearest = delta; selected = choices.size() - 1; }
    }
    Minecraft mc = Minecraft.func_71410_x();
    mc.func_147108_a(new ReplayPracticeScreen(parent, choices, selected,
        tr("3D-Rekonstruktion: letzter Kartenstand, Standardinventar. Keine zeitgenaue Blockaufnahme.",
           "3D reconstruction: last terrain state, standard inventory. No timed block recording."),
        at -> {
          // Every rejection throws IllegalArgumentException with a translated message; the catch
          // shows it as a toast and leaves the chooser open.
          try {
            if (!data.textured) throw new IllegalArgumentException(tr(
                "Diese alte Aufnahme enthält keine Block-IDs.", "This old recording contains no block IDs."));
            // As used in this method, pt holds the position at indices 1 to 3, yaw and pitch at 4
            // and 5, and health at 7; a health of 0 or less is treated as no usable sample.
            float[] pt = Replay3D.at(data.self.pts, at / 1000F);
            if (pt == null || pt[7] <= 0F) throw new IllegalArgumentException(tr(
                "Keine Spieleraufnahme vor diesem Tod. Wähle eine andere Stelle.",
                "No player recording before this death. Choose another moment."));
            Actor self = legacyActor("ReplayYou", pt);
            Scene s = new Scene();
            s.self = self; s.ox = (int) Math.floor(self.x); s.oy = (int) Math.floor(self.y); s.oz = (int) Math.floor(self.z);
            s.description = round.map;
            // The key ties the history to the session value, a legacy-v1 round marker and the
            // chosen moment, so retries of the same moment share one history.
            s.historyKey = ReplayPracticeHistory.key(mc.func_110432_I().func_148255_b(), "legacy-v1:"
                + round.startMillis(), at);
            s.replay = () -> mc.func_147108_a(Replay3DScreen.at(null, round, time));
            List<Long> deaths = new ArrayList<>();
            for (AiCoach.Death d : round.deaths) deaths.add(d.sec * 1000L);
            // The boolean tells the baseline whether the review window ends exactly on a recorded
            // death.
            long end = ReplayPracticeReview.end(at, round.durationSec * 1000L, deaths);
            s.original = CompletableFuture.<ReplayPracticeReview.Baseline>completedFuture(
                ReplayPracticeReview.legacy(data.self.pts, at, end, deaths.contains(end)));
            // Chunk keys hold cx in the high 32 bits and cz in the low 32. Each pair packs local x
            // in bits 0 to 3, local z in bits 4 to 7 and y from bit 8, followed by a value whose
            // low 16 bits are kept. Example: pos 16,437 in chunk (2,-1) is x 37, z -13, y 64
            // before the origin is subtracted.
            int solid = 0;
            for (Map.Entry<Long, int[]> chunk : data.chunks.entrySet()) {
              int cx = (int) (chunk.getKey() >> 32), cz = (int) (long) chunk.getKey(); int[] blocks = chunk.getValue();
              for (int i = 0; i < blocks.length; i += 2) {
                int pos = blocks[i], x = (cx << 4) + (pos & 15) - s.ox, z = (cz << 4) + ((pos >> 4) & 15) - s.oz, y = (pos >> 8) - s.oy;
                // Cells outside the box are dropped; solid counts every entry kept.
                if (Math.abs(x) <= R && Math.abs(z) <= R && Math.abs(y) <= V) {
                  s.blocks[((y + V) * SIDE + z + R) * SIDE + x + R] = blocks[i + 1] & 0xFFFF; solid++; }
              }
            }
            if (solid == 0) throw new IllegalArgumentException(tr(
                "Keine aufgenommene Umgebung an dieser Stelle.", "No recorded terrain at this moment."));
            // Takes at most four opponents. It skips listed mates and, unless self's team is '?',
            // any track on self's team, and keeps only live tracks within 18 blocks horizontally
            // and 10 vertically at that moment.
            for (Replay3D.Track track : data.others.values()) {
              if (s.foes.size() == 4) break; if (round.mates.contains(track.name) || data.self.team != '?' && data.self.team == track.team) continue;
              float[] p = Replay3D.at(track.pts, at / 1000F);
              if (p != null && p[7] > 0 && Math.abs(p[1] - self.x) < 18 && Math.abs(p[3] - self.z) < 18 && Math.abs(p[2] - self.y) < 10) s.foes.add(legacyActor(track.name, p));
            }
            // start runs as the callback handed to ReplayOpen.leaveServer.
            ReplayOpen.leaveServer(parent, () -> start(s));
          } catch (IllegalArgumentException ex) {
            ToastHud.notice(ex.getMessage(), -1096636);
          }
        }));
  }

  /**
   * Legacy recordings have no inventory, so every actor gets the same fixed kit: items in slots 0
   * and 1 (a stack of 64 blocks in slot 1) and three armor pieces.
   */
  private static Actor legacyActor(String name, float[] p) {
    Actor a = new Actor(); a.profile = FakePlayers.profile(name); a.x = p[1]; a.y = p[2]; a.z = p[3];
    a.yaw = p[4]; a.pitch = p[5]; a.health = p[7]; a.items[0] = new ItemStack(Items.field_151052_q);
    a.items[1] = new ItemStack(Blocks.field_150325_L, 64); a.armor[0] = new ItemStack(Items.field_151021_T);
    a.armor[1] = new ItemStack(Items.field_151026_S); a.armor[2] = new ItemStack(Items.field_151027_R);
    return a;
  }

  /**
   * Rejects a dead self, non-finite coordinates or a y outside 1 to 250. It then copies every cell
   * of the box in grid order (x fastest, then z, then y), so n matches the index formula of
   * Scene.blocks.
   */
  public static Scene capture(World source, Actor self, List<Actor> foes, String description, Runnable replay) {
    if (self == null || self.health <= 0 || !Double.isFinite(self.x) || !Double.isFinite(self.y) || !Double.isFinite(self.z) || self.y < 1 || self.y > 250)
      throw new IllegalArgumentException(tr("Wähle eine Stelle vor deinem Tod.", "Choose a moment before your death."));
    Scene s = new Scene(); s.self = self; s.description = description; s.replay = replay;
    s.ox = (int) Math.floor(self.x); s.oy = (int) Math.floor(self.y); s.oz = (int) Math.floor(self.z);
    int n = 0, solid = 0;
    for (int y = -V; y <= V; y++) for (int z = -R; z <= R; z++) for (int x = -R; x <= R; x++) {
      net.minecraft.util.BlockPos p = new net.minecraft.util.BlockPos(s.ox + x, s.oy + y, s.oz + z);
      int state = source.func_175667_e(p) ? Block.func_176210_f(source.func_180495_p(p)) : 0; s.blocks[n++] = state; if (state != 0) solid++; }
    // A box with only zero states means nothing around the player was recorded, so the moment is
    // refused.
    if (solid == 0) throw new IllegalArgumentException(tr(
        "Hier fehlen aufgenommene Weltblöcke. Wähle eine frühere Stelle.",
        "No recorded terrain here. Choose an earlier moment."));
    // Uses the same limits as legacy: up to four live foes, kept in list order, within 18 blocks
    // horizontally and 10 vertically.
    for (Actor a : foes) if (s.foes.size() < 4 && a.health > 0 && Math.abs(a.x - self.x) < 18 && Math.abs(a.z - self.z) < 18 && Math.abs(a.y - self.y) < 10) s.foes.add(a);
    // Fireballs, primed TNT, arrows and pearls inside the box are stored as NBT; an entity is
    // added only when its write call returns true.
    for (net.minecraft.entity.Entity entity : source.field_72996_f) {
      if ((entity instanceof EntityFireball || entity instanceof EntityTNTPrimed
        || entity instanceof EntityArrow || entity instanceof EntityEnderPearl) && !(Math.abs(entity.field_70165_t - s.ox) > R)
        && !(Math.abs(entity.field_70161_v - s.oz) > R) && !(Math.abs(entity.field_70163_u - s.oy) > V)) {
        NBTTagCompound tag = new NBTTagCompound();
        if (entity.func_70039_c(tag)) s.projectiles.add(tag);
      }
    }
    return s;
  }

  /**
   * Refuses while ActiveLearning is active. Otherwise it launches a fresh local world in the
   * folder from worldName and shows the session screen; the box is built later, once the client
   * tick sees the world and calls retry.
   */
  public static void start(Scene s) {
    if (ActiveLearning.active()) {
      ToastHud.notice(tr("Beende zuerst deine laufende Übung.", "End your current activity first."), -1096636); return; }
    if (!registered) { registered = true; SafeEvents.register(new ReplayPractice()); }
    Minecraft mc = Minecraft.func_71410_x(); ++request;
    // The history store is reopened only when the resolved path changes, and the old store is
    // closed first.
    File file = new File(mc.field_71412_D, "config/ascend/replay-practice-history.json").getAbsoluteFile();
    if (!file.equals(historyFile)) { if (historyStore != null) historyStore.close(); historyFile = file; historyStore = new ReplayPracticeHistory.Store(file); }
    // Clearing world keeps the server tick idle until retry's server task assigns the new world.
    scene = s; opening = true; finished = false; playing = ready = building = false; world = null;
    review = null; measured = null; history = null; attempt = 0; openedAt = System.currentTimeMillis();
    status = tr("Trainingskopie wird geöffnet …", "Opening practice copy …");
    TrainingWorld.unloadWorld();
    WorldSettings ws = new WorldSettings(new Random().nextLong(), GameType.SPECTATOR, false, false, WorldType.field_77138_c);
    ws.func_82750_a("3;minecraft:air;1;");
    // Bed rescue uses a fixed title only when defending, a bridge check its own title and a loot
    // escape its description; launching then uses worldName, which has already seen the new scene.
    String title = s.rescue != null ? (s.rescue.defending() ? "Ascend Bed Rescue" : s.description)
      : s.check == null ? "Ascend Replay Training" : "Ascend Bridge Check";
    mc.func_71371_a(worldName(), s.lootEscape == null ? title : s.description, ws); mc.func_147108_a(sessionScreen());
  }

  /**
   * Does nothing while building or opening, without an integrated server, or when another folder
   * is loaded. The client part resets the attempt state and shows the session screen; the queued
   * server part clears the old bots and entities, fixes the game rules and arms the block build.
   */
  public static void retry() {
    Minecraft mc = Minecraft.func_71410_x(); MinecraftServer srv = mc.func_71401_C();
    if (scene == null || building || opening || srv == null || !worldName().equals(srv.func_71270_I())) return;
    int ticket = ++request; finished = ready = playing = false; building = true; countdown = 0;
    openedAt = System.currentTimeMillis(); review = null; measured = null; history = null; botLevel = null; scene.bridgeFeedback = null;
    // Starting the lookup here lets it run during the build; the client tick waits for it before
    // choosing a bot level.
    difficultyHistory = scene.historyKey.isEmpty() ? null : historyStore.snapshot(scene.historyKey);
    status = tr("Szene wird zurückgesetzt …", "Resetting scene …"); mc.func_147108_a(sessionScreen());
    srv.func_152344_a(() -> {
      // Drops the task if another start, retry or close happened after it was queued.
      if (ticket != request || scene == null) return;
      EntityPlayerMP sp = player(srv); if (sp == null) { fail("Spieler fehlt"); return; }
      world = (WorldServer) sp.field_70170_p;
      for (FakePlayer b : new ArrayList<>(bots)) FakePlayers.remove(b); bots.clear();
      // Every entity that is not a player is passed to func_70106_y; the loops run over copies of
      // the bot and entity lists.
      for (net.minecraft.entity.Entity e : new ArrayList<>(world.field_72996_f)) if (!(e instanceof EntityPlayer)) e.func_70106_y();
      sp.func_71033_a(GameType.SPECTATOR); world.func_82736_K().func_82764_b("doMobSpawning", "false");
      world.func_82736_K().func_82764_b("doDaylightCycle", "false"); world.func_82736_K().func_82764_b("doFireTick", "false"); world.func_72877_b(6000L);
      // Every scene kind except plain replay gets NORMAL difficulty and naturalRegeneration off.
      if (scene.check != null || scene.rescue != null || scene.lootEscape != null || scene.tactics != null) {
        world.func_72912_H().func_176144_a(EnumDifficulty.NORMAL); world.func_82736_K().func_82764_b("naturalRegeneration", "false"); }
      // changedBlocks is sized to the whole grid because any cell may change; setting
      // buildingRequest last lets the server tick start the build.
      buildAt = 0; ++attempt; changedBlocks = new int[scene.blocks.length]; changedCount = 0; buildingRequest = ticket;
    });
  }

  /**
   * Looks up the server player whose id matches the client player's; returns null while no client
   * player exists.
   */
  private static EntityPlayerMP player(MinecraftServer srv) { Minecraft mc = Minecraft.func_71410_x();
    return mc.field_71439_g == null ? null : srv.func_71203_ab().func_177451_a(mc.field_71439_g.func_110124_au()); }

  /**
   * Clears the inventory, then writes the slots, keeps the held slot in the hotbar (0 to 8), and
   * replaces the effects. Health is clamped between 1 and the maximum, so 0.5 becomes 1 and 30
   * with a maximum of 20 becomes 20. The player is placed relative to the origin, raised by 100
   * (the same value as Y), and motion and fall distance are zeroed; the countdown path puts the
   * recorded motion back afterwards.
   */
  private static void restore(EntityPlayerMP p, Actor a, Scene s) {
    p.field_71071_by.func_174888_l();
    for (int i = 0; i < 36; i++) p.field_71071_by.field_70462_a[i] = copy(a.items[i]);
    for (int i = 0; i < 4; i++) p.field_71071_by.field_70460_b[i] = copy(a.armor[i]);
    p.field_71071_by.field_70461_c = Math.max(0, Math.min(8, a.slot));
    p.func_70674_bp(); for (PotionEffect e : a.effects) p.func_70690_d(new PotionEffect(e)); p.func_70066_B();
    p.func_70606_j(Math.max(1, Math.min(p.func_110138_aP(), a.health))); p.func_71024_bL().func_75114_a(a.food); p.func_71024_bL().func_75119_b(0);
    p.func_71033_a(GameType.SURVIVAL); p.field_71135_a.func_147364_a(a.x - s.ox, a.y - s.oy + 100, a.z - s.oz, a.yaw, a.pitch); p.field_70179_y = 0; p.field_70181_x = 0; p.field_70159_w = 0; p.field_70143_R = 0;
    // Syncs the inventory and the held slot to the client after the direct array writes.
    p.field_71071_by.func_70296_d(); p.field_71069_bz.func_75142_b(); p.func_71120_a(p.field_71069_bz);
    p.field_71135_a.func_147359_a(new S09PacketHeldItemChange(p.field_71071_by.field_70461_c));
  }

  /**
   * Acts only while playing. Lethal endings sample health 0, and time is at least 0.05 s, so 30
   * ticks give 1.5 s and 0 ticks give 0.05 s. The scene-kind hooks run next; then the bots stop,
   * the player becomes a spectator and the client reopens the session screen.
   */
  private static void finish(String text, ReplayPracticeReview.End end) {
    if (!playing) return; EntityPlayerMP p = player(MinecraftServer.func_71276_C());
    if (p != null && measured != null) {
      float time = Math.max(0.05F, elapsed / 20F);
      measured.sample(time, end == ReplayPracticeReview.End.DEATH || end == ReplayPracticeReview.End.VOID
        || end == ReplayPracticeReview.End.FALL || end == ReplayPracticeReview.End.EXPLOSION ? 0 : p.func_110143_aJ());
      // Uses the original baseline only if it has completed; otherwise it falls back to unknown.
      review = measured.finish(scene.original.getNow(ReplayPracticeReview.Baseline.unknown()), time, end);
      if (!scene.historyKey.isEmpty()) history = historyStore.record(scene.historyKey, review, botLevel);
    }
    Scene completed = scene;
    if (completed.tactics != null) completed.tactics.finish(world, end, elapsed);
    // Expects bot 0 to exist, as in a rescue scene.
    if (completed.rescue != null) completed.rescue.finish(world, bots.get(0), p, end, elapsed);
    if (completed.lootEscape != null) completed.lootEscape.finish(p, end, elapsed, measured == null ? 0 : measured.taken);
    if (completed.check != null) {
      // Bridge feedback comes from the attempt tracker; exercises do not report back to the check.
      completed.bridgeFeedback = completed.bridgeAttempt.finish(end);
      if (!completed.bridgeExercise()) completed.check.finish(end, completed);
    }
    playing = false; finished = true; status = text; for (FakePlayer b : bots) { b.brain = null; b.actions.stopAll(); }
    if (p != null) p.func_71033_a(GameType.SPECTATOR);
    // Queued on the client; skipped if the scene was closed or retried meanwhile.
    Minecraft.func_71410_x().func_152344_a(() -> { if (scene != null && finished) Minecraft.func_71410_x().func_147108_a(sessionScreen()); });
  }

  /**
   * The saved ticket makes the queued task end only the attempt that was current when the key was
   * pressed.
   */
  public static void endAttempt() { MinecraftServer srv = Minecraft.func_71410_x().func_71401_C();
    if (!playing || srv == null) return; int ticket = request;
    srv.func_152344_a(() -> { if (ticket == request && playing) finish(tr("Versuch ausgewertet.", "Attempt reviewed."), ReplayPracticeReview.End.MANUAL); }); }

  /**
   * Logs the reason and sets finished so that retry and back stay available; bridge and loot
   * scenes get the shorter message without the replay option.
   */
  private static void fail(String text) {
    BwLog.LOG.warn("Replay-Training: " + text); opening = building = playing = ready = false; finished = true;
    status = scene != null && (scene.check != null || scene.lootEscape != null)
      ? tr("Aufbau fehlgeschlagen. Erneut versuchen.", "Setup failed. Try again.")
      : tr("Aufbau fehlgeschlagen. Erneut versuchen oder zum Replay zurück.", "Setup failed. Retry or return to the replay."); }
  /**
   * closeScene clears scene, so the replay callback is read first and run afterwards.
   */
  public static void back() { Scene s = scene; closeScene(); if (s != null && s.replay != null) s.replay.run(); }

  /**
   * Follows up a finished attempt: an empty key retries the same scene, the known training keys
   * close the scene and open the matching training route. Any other key is rejected.
   */
  public static boolean practiceSuggestion(String key) {
    if (!finished || scene == null || key == null) return false;
    if (key.isEmpty()) { retry(); return true; }
    if (!key.equals("clutch") && !key.equals("descent") && !key.equals("selfblock")) return false;
    closeScene();
    TrainingWorld.open(() -> TrainingHub.start(key));
    return true;
  }

  /**
   * Tells AcademyPractice which rescue trainer stopped, and bumps request to void pending tasks.
   * The folder is read before scene is cleared, because worldName falls back to WORLD once scene
   * is null. The world is unloaded only if the server still runs that folder.
   */
  private static void closeScene() {
    if (scene != null && scene.rescue != null) AcademyPractice.onTrainerStopped(scene.rescue.rush()
      ? "rushshop" : scene.rescue.lastLife() ? "lastlife" : "bedrescue");
    String folder = worldName(); ++request; scene = null; finished = playing = ready = building = opening = false;
    review = null; measured = null; history = null;
    Minecraft mc = Minecraft.func_71410_x(); if (mc.func_71387_A() && folder.equals(mc.func_71401_C().func_71270_I())) TrainingWorld.unloadWorld();
    world = null; bots.clear(); }

  /**
   * Runs at the end of each client tick while a scene exists.
   */
  @SubscribeEvent public void client(TickEvent.ClientTickEvent e) {
    if (e.phase != TickEvent.Phase.END || scene == null) return; Minecraft mc = Minecraft.func_71410_x(); MinecraftServer srv = mc.func_71401_C();
    if (opening) {
      // Allows 60 s from start for the world to come up.
      if (System.currentTimeMillis() - openedAt > 60_000) { fail("Welt-Start Timeout"); return; }
      // Waits until the client player's field_70173_aa exceeds 30 before building, then hands over
      // to retry.
      if (srv != null && worldName().equals(srv.func_71270_I()) && mc.field_71439_g != null && mc.field_71439_g.field_70173_aa > 30) { opening = false; retry(); }
      return;
    }
    // When the server is gone or runs another folder, the scene is dropped without unloading or
    // any message.
    if (srv == null || !worldName().equals(srv.func_71270_I())) { request++; scene = null; finished = playing = ready = building = false; world = null; bots.clear(); return; }
    if (building || ready) {
      // Measured from openedAt, which retry resets, so the 45 s cover both the build and the wait
      // for the client.
      if (System.currentTimeMillis() - openedAt > 45_000) { fail("Szenen-Aufbau Timeout"); return; }
      // Start gate: the client player is within 1 block on each axis of the restored spot (self
      // minus origin, y plus 100), every changed block is visible, the baseline is done and the
      // history lookup is done.
      if (ready && mc.field_71439_g != null && Math.abs(mc.field_71439_g.field_70165_t - (scene.self.x - scene.ox)) < 1
        && Math.abs(mc.field_71439_g.field_70163_u - (scene.self.y - scene.oy + 100)) < 1
        && Math.abs(mc.field_71439_g.field_70161_v - (scene.self.z - scene.oz)) < 1 && terrainArrived(mc)
        && scene.original.isDone() && (difficultyHistory == null || difficultyHistory.isDone())) {
        // A failed lookup counts as none, which gives level 1.
        ReplayPracticeHistory.Snapshot h = difficultyHistory != null && !difficultyHistory.isCompletedExceptionally() ? difficultyHistory.getNow(null) : null;
        botLevel = TrainingPartner.adaptive() && !scene.foes.isEmpty() && !scene.historyKey.isEmpty()
          ? Integer.valueOf(h == null ? 1 : h.nextBotLevel()) : null;
        // Scene kinds override the defaults in order: check, rescue, loot escape and tactics each
        // force level 1 with a fixed style, and a rescue picks DEFENSIVE when rush() holds and
        // RUSH otherwise.
        botStyle = scene.check == null ? TrainingPartner.botStyle() : PartnerBrain.Style.BALANCED;
        if (scene.check != null) botLevel = Integer.valueOf(1);
        if (scene.rescue != null) { botLevel = 1; botStyle = scene.rescue.rush()
            ? PartnerBrain.Style.DEFENSIVE : PartnerBrain.Style.RUSH; }
        if (scene.lootEscape != null) { botLevel = 1; botStyle = PartnerBrain.Style.RUSH; }
        if (scene.tactics != null) { botLevel = 1; botStyle = PartnerBrain.Style.BALANCED; }
        // 60 server ticks give a 3 s countdown.
        ready = false; countdown = 60;
      }
    }
  }

  /**
   * Acts only when the running server has this scene's folder and func_71218_a(0) is the world
   * stored by retry.
   */
  @SubscribeEvent public void server(TickEvent.ServerTickEvent e) {
    if (e.phase != TickEvent.Phase.END || scene == null || world == null) return; MinecraftServer srv = MinecraftServer.func_71276_C();
    if (srv == null || !worldName().equals(srv.func_71270_I()) || srv.func_71218_a(0) != world) return;
    try {
      Scene s = scene; EntityPlayerMP p = player(srv); if (p == null) return;
      if (building) {
        if (buildingRequest != request) return;
        // Places 4096 cells per tick, so the 79,233 cells take 20 ticks: 19 full batches plus
        // 1,409.
        int end = Math.min(s.blocks.length, buildAt + 4096);
        while (buildAt < end) {
          // Inverse of the grid index, centred on (0, Y, 0): index 39,616 gives (0, 100, 0).
          int x = (buildAt % SIDE) - R, z = ((buildAt / SIDE) % SIDE) - R, y = buildAt / (SIDE * SIDE) - V + Y;
          // Only indices whose placement call returns true are recorded for terrainArrived.
          if (world.func_180501_a(new net.minecraft.util.BlockPos(x, y, z), Block.func_176220_d(s.blocks[buildAt]), 2)) changedBlocks[changedCount++] = buildAt;
          buildAt++;
        }
        // After the last cell, the player and the bots are restored as spectators. Bots are added
        // in foes order, so bots.get(i) pairs with foes.get(i). countdown -1 keeps the countdown
        // branch closed until the client tick sets 60.
        if (buildAt == s.blocks.length) {
          restore(p, s.self, s); p.func_71033_a(GameType.SPECTATOR);
          for (Actor a : s.foes) { FakePlayer b = FakePlayers.spawn(world, a.profile, a.x - s.ox, a.y - s.oy + Y, a.z - s.oz, a.yaw); restore(b, a, s); b.func_71033_a(GameType.SPECTATOR); bots.add(b); }
          expectedBlocks = Arrays.copyOf(changedBlocks, changedCount); countdown = -1; building = false; ready = true; status = tr("Warte auf die Trainingswelt …", "Waiting for the practice world …");
        }
        return;
      }
      if (countdown > 0 && !playing && !finished) {
        // Seconds are rounded up: countdown 60 shows 3, 41 shows 3, 40 shows 2 and 1 shows 1.
        status = tr("Start in ", "Starting in ") + ((countdown + 19) / 20) + " …"; countdown--;
        if (countdown == 0) {
          // Restoring again at zero undoes any drift while waiting. The recorded motion, fall
          // distance and ground flag are then applied and the velocity is sent, so the attempt
          // keeps the original momentum.
          restore(p, s.self, s); p.field_70159_w = s.self.mx; p.field_70181_x = s.self.my; p.field_70179_y = s.self.mz; p.field_70143_R = s.self.fall; p.field_70122_E = s.self.ground;
          p.field_71135_a.func_147359_a(new S12PacketEntityVelocity(p));
          if (s.tactics != null) s.tactics.reset(attempt);
          for (int i = 0; i < bots.size(); i++) {
            FakePlayer b = bots.get(i); Actor a = s.foes.get(i);
            activateBot(b, a, s, p);
          }
          for (NBTTagCompound tag : s.projectiles) {
            // Each stored projectile is rebuilt from its tag, shifted into the rebuilt frame and
            // spawned; null results are skipped.
            net.minecraft.entity.Entity entity = EntityList.func_75615_a((NBTTagCompound) tag.func_74737_b(), world);
            if (entity != null) { entity.func_70107_b(entity.field_70165_t - s.ox, entity.field_70163_u - s.oy + Y, entity.field_70161_v - s.oz); world.func_72838_d(entity); }
          }
          // A fresh review tracker starts with a health sample at time 0.
          elapsed = 0; measured = new ReplayPracticeReview.Attempt(); if (s.rescue != null) s.rescue.reset(bots.get(0), p);
          if (s.lootEscape != null) s.lootEscape.reset(); measured.sample(0, p.func_110143_aJ());
          if (s.check != null) { s.bridgeLanding.reset(0, 0, false); s.bridgeAttempt = new BridgeCheckAttempt(s); s.bridgeAttempt.observe(p, bots, elapsed); }
          playing = true; status = tr("20 Sekunden überleben · R: auswerten · M: Menü", "Survive 20 seconds · R: review · M: menu");
          // Closes the session screens only if this attempt is still current and playing.
          final int ticket = request;
          Minecraft.func_71410_x().func_152344_a(() -> {
            GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
            if (ticket == request && playing && (screen instanceof ReplayPracticeScreen.Session
              || screen instanceof BridgeCheckScreen || screen instanceof BedRescueScreen || screen instanceof LootEscapeScreen || screen instanceof IslandTacticsScreen))
              Minecraft.func_71410_x().func_147108_a(null);
          });
        }
        return;
      }
      // From here on the attempt runs: elapsed advances and health is sampled every tick.
      if (!playing) return; elapsed++; measured.sample(elapsed / 20F, p.func_110143_aJ());
      if (s.tactics != null) {
        // The HUD text is refreshed on the first tick and then every 10 ticks to limit string
        // building.
        if (elapsed == 1 || elapsed % 10 == 0) hudText = s.tactics.hud(elapsed);
        ReplayPracticeReview.End outcome = s.tactics.tick(world, p, bots, elapsed);
        if (outcome != null) finish(s.description, outcome);
        return;
      }
      if (s.rescue != null) {
        FakePlayer bot = bots.get(0);
        ReplayPracticeReview.End outcome = s.rescue.outcome(world, bot, p, elapsed);
        if (outcome != null) finish(s.description, outcome);
        else if (s.rescue.defending() && s.rescue.takeReturn(p)) restore(p, s.self, s);
        else if (s.rescue.returnBot(elapsed)) {
          // The bot is replaced in slot 0, so later ticks and activateBot see the revived one.
          if (world.field_72996_f.contains(bot)) FakePlayers.remove(bot);
          Actor a = BedRescue.botAtBed(s.foes.get(0));
          FakePlayer revived = FakePlayers.spawn(world, a.profile, a.x, a.y, a.z, a.yaw);
          bots.set(0, revived); activateBot(revived, a, s, p);
        }
        // Remaining time is rounded up: 30 s at elapsed 20 gives (600 - 20 + 19) / 20 = 29 s.
        if (elapsed == 1 || elapsed % 20 == 0) hudText = s.description + " · "
          + Math.max(0, (s.rescue.seconds() * 20 - elapsed + 19) / 20) + " s"
          + s.rescue.objective(elapsed) + " · M: " + tr("Menü", "Menu");
        return;
      }
      if (s.lootEscape != null) {
        int carried = LootEscape.carried(p);
        if (elapsed == 1 || elapsed % 10 == 0) hudText = s.lootEscape.hud(elapsed, carried);
        ReplayPracticeReview.End outcome = s.lootEscape.outcome(p, elapsed, carried);
        if (outcome != null) finish(s.description, outcome);
        return;
      }
      if (s.check != null) {
        s.bridgeAttempt.observe(p, bots, elapsed);
        if (elapsed == 1 || elapsed % 20 == 0) hudText = (s.bridgeExercise()
            ? tr("Übung ohne Wertung", "Unscored practice") : s.check.title()) + " · "
            + tr("Goldblock erreichen", "Reach the gold block") + " · " + Math.max(0, (400 - elapsed) / 20) + " s";
        // Checks run in order: void below Y-18 (82), death, goal reached, then 400 ticks.
        if (p.field_70163_u < Y - 18) finish(tr("Ins Leere gefallen", "Fell into the void"), ReplayPracticeReview.End.VOID);
        else if (p.func_110143_aJ() <= 0) finish(tr("Besiegt", "Defeated"), ReplayPracticeReview.End.DEATH);
        else if (BridgeCheck.reached(p, s.goal, s.bridgeLanding, (int) world.func_82737_E()))
          finish(tr("Ziel sicher erreicht", "Goal reached safely"), ReplayPracticeReview.End.WIN);
        else if (elapsed >= 400) finish(tr("Zeit abgelaufen", "Time expired"), ReplayPracticeReview.End.SURVIVED);
        return;
      }
      if (elapsed == 1 || elapsed % 20 == 0) hudText = tr("Replay-Training", "Replay practice") + " · " + difficulty() + " · " + (elapsed / 20) + "/20 s · R: "
        + tr("Auswerten", "Review") + " · M: " + tr("Menü", "Menu");
      // Plain replay checks run in order: void or death, then leaving the box interior (|x| or |z|
      // above 22, or y above 118), then 20 s survived, then a win once every bot is dead or below
      // the void line. With no bots the win check never fires.
      if (p.field_70163_u < Y - 18 || p.func_110143_aJ() <= 0) finish(tr("Versuch beendet – probiere eine andere Entscheidung.", "Attempt ended — try a different decision."), p.field_70163_u < Y - 18 ? ReplayPracticeReview.End.VOID : ReplayPracticeReview.End.DEATH);
      else if (Math.abs(p.field_70165_t) > R - 2 || Math.abs(p.field_70161_v) > R - 2 || p.field_70163_u > Y + 18) finish(tr("Rand der aufgenommenen Szene erreicht.", "Reached the edge of the recorded scene."), ReplayPracticeReview.End.EDGE);
      else if (elapsed >= 400) finish(tr("Geschafft: 20 Sekunden überlebt!", "Success: survived 20 seconds!"), ReplayPracticeReview.End.SURVIVED);
      else if (!bots.isEmpty() && bots.stream().allMatch(b -> b.func_110143_aJ() <= 0 || b.field_70163_u < Y - 18)) finish(tr("Geschafft: Gegner besiegt!", "Success: opponents defeated!"), ReplayPracticeReview.End.WIN);
    } catch (RuntimeException ex) { BwLog.LOG.warn("Replay-Training", ex); fail(ex.toString()); }
  }

  /**
   * Uses the fixed profile when botLevel is null, otherwise an adaptive profile for that level.
   * Bridge checks seed Random with 5200 plus the fixture, so one fixture repeats the same bot
   * randomness. The bounds array is -23, 23, -23, 23, 99.
   */
  private static void activateBot(FakePlayer bot, Actor actor, Scene s, EntityPlayerMP player) {
    restore(bot, actor, s); PartnerBrain.Profile profile = botLevel == null ? TrainingPartner.fixedProfile()
      : new PartnerBrain.Profile(); if (botLevel != null) TrainingPartner.adaptiveProfile(profile, botLevel);
    Random random = s.check == null ? new Random() : new Random(5200 + s.bridgeFixture);
    PartnerBrain combat = new PartnerBrain(bot, profile, () -> player,
      new double[] {-R + 1, R - 1, -R + 1, R - 1, Y - 1}, true, botStyle, random);
    // A rescue wraps the combat brain, and tactics replaces it with its own brain given the bot's
    // index.
    bot.brain = s.rescue == null ? combat : s.rescue.attack(world, bot, player, combat);
    if (s.tactics != null) bot.brain = s.tactics.brain(world, bot, player, combat, bots.indexOf(bot));
  }
  /**
   * The client world must have the player's position loaded, and every expected index must show
   * the same block as the grid; only the block is compared, not the full state.
   */
  private static boolean terrainArrived(Minecraft mc) { if (mc.field_71441_e == null || mc.field_71439_g == null || !mc.field_71441_e.func_175667_e(new net.minecraft.util.BlockPos(mc.field_71439_g))) return false;
    for (int i : expectedBlocks) { net.minecraft.util.BlockPos p = new net.minecraft.util.BlockPos(i % SIDE - R, i / (SIDE * SIDE) - V + Y, (i / SIDE) % SIDE - R);
      if (!mc.field_71441_e.func_175667_e(p) || mc.field_71441_e.func_180495_p(p).func_177230_c() != Block.func_176220_d(scene.blocks[i]).func_177230_c()) return false; }
    return true; }

  /**
   * Runs at LOWEST so earlier cancellations are seen. Direct hits (attacker equal to the immediate
   * source) from a non-bot player out of reach 3 are cancelled; other damage counts as player hits
   * on bots or as hits taken from bots.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST) public void hurt(LivingHurtEvent e) {
    if (!playing || e.isCanceled() || e.entityLiving.field_70170_p != world || !(e.entityLiving instanceof EntityPlayerMP)) return;
    if (e.source.func_76346_g() instanceof EntityPlayerMP && !bots.contains(e.source.func_76346_g()) && e.source.func_76346_g() == e.source.func_76364_f()
      && !TrainingContact.reachable((EntityPlayerMP) e.source.func_76346_g(), e.entityLiving, 3)) { e.setCanceled(true); return; }
    if (e.ammount > 0 && measured != null) { if (bots.contains(e.entityLiving) && e.source.func_76346_g() instanceof EntityPlayerMP && !bots.contains(e.source.func_76346_g())) { measured.hits++; if (scene.tactics != null) scene.tactics.hit(false); }
      if (!bots.contains(e.entityLiving) && bots.contains(e.source.func_76346_g())) { measured.taken++; if (scene.check != null) scene.bridgeAttempt.botHit((EntityPlayerMP) e.entityLiving, bots, elapsed); } }
    if (scene.tactics != null && e.ammount > 0 && !bots.contains(e.entityLiving)) scene.tactics.hit(true);
  }
  /**
   * Applies the same reach limit of 3 when the player attacks a bot.
   */
  @SubscribeEvent public void melee(AttackEntityEvent e) { if (playing && e.entityPlayer.field_70170_p == world && e.entityPlayer instanceof EntityPlayerMP
    && !bots.contains(e.entityPlayer) && bots.contains(e.target) && !TrainingContact.reachable((EntityPlayerMP) e.entityPlayer, e.target, 3)) e.setCanceled(true); }
  /**
   * Only deaths of non-bot server players during play are handled.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST) public void died(LivingDeathEvent e) {
    if (!playing || e.entityLiving.field_70170_p != world || !(e.entityLiving instanceof EntityPlayerMP) || bots.contains(e.entityLiving)) return;
    if (scene.rescue != null && scene.rescue.defending()) {
      // While defending in a rescue, death is cancelled at 1 health and a return is queued; the
      // server tick then restores the player.
      e.setCanceled(true); e.entityLiving.func_70606_j(1); e.entityLiving.field_70725_aQ = 0;
      scene.rescue.queueReturn(); return;
    }
    // An explosion flag gives EXPLOSION, a "fall" damage type gives FALL, and anything else gives
    // DEATH.
    ReplayPracticeReview.End reason = e.source.func_94541_c() ? ReplayPracticeReview.End.EXPLOSION
      : "fall".equals(e.source.func_76355_l()) ? ReplayPracticeReview.End.FALL : ReplayPracticeReview.End.DEATH;
    e.setCanceled(true); finish(scene.check != null ? tr("Besiegt", "Defeated")
      : tr("Versuch beendet – nochmal ab derselben Stelle.", "Attempt ended — retry from the same moment."), reason);
    // Health is set back to 1 after finish, so the player stays alive as a spectator.
    e.entityLiving.func_70606_j(1); e.entityLiving.field_70725_aQ = 0;
  }

  /**
   * Reacts only while no screen is open. In bridge checks R does not retry.
   */
  @SubscribeEvent public void key(InputEvent.KeyInputEvent e) {
    if (!active() || !Keyboard.getEventKeyState() || Minecraft.func_71410_x().field_71462_r != null) return;
    if (Keyboard.getEventKey() == Keyboard.KEY_R) { if (playing) endAttempt(); else if (finished && scene.check == null) retry(); }
    if (Keyboard.getEventKey() == Keyboard.KEY_M) Minecraft.func_71410_x().func_147108_a(sessionScreen());
  }
  /**
   * Replaces the pause menu with the session screen while a scene is active.
   */
  @SubscribeEvent public void menu(GuiOpenEvent e) { if (active() && e.gui instanceof GuiIngameMenu) e.gui = sessionScreen(); }

  /**
   * Server side only; left-clicks on blocks are ignored.
   */
  @SubscribeEvent public void use(PlayerInteractEvent e) {
    if (!playing || e.world != world || e.world.field_72995_K || e.action == PlayerInteractEvent.Action.LEFT_CLICK_BLOCK) return;
    // In tactics scenes, right-clicking a field_150324_C block is cancelled.
    if (scene.tactics != null && e.action == PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK
      && world.func_180495_p(e.pos).func_177230_c() == Blocks.field_150324_C) { e.setCanceled(true); return; }
    ItemStack held = e.entityPlayer.func_70694_bm();
    // Items.field_151059_bz acts as a launcher: the normal use is cancelled, a SimFireball flies
    // along the look vector, and the stack shrinks by one, clearing the slot when it reaches zero.
    if (held != null && held.func_77973_b() == Items.field_151059_bz) {
      e.setCanceled(true); world.func_72838_d(new BedwarsSim.SimFireball(world, e.entityPlayer, e.entityPlayer.func_70040_Z()));
      world.func_72956_a(e.entityPlayer, "mob.ghast.fireball", 1, 1); if (--held.field_77994_a <= 0) e.entityPlayer.field_71071_by.func_70299_a(e.entityPlayer.field_71071_by.field_70461_c, null);
      e.entityPlayer.field_71069_bz.func_75142_b();
    }
  }
  /**
   * Tactics may veto a break or record it. Rescue and loot scenes protect their blocks, and the
   * bridge attempt is told of every edit, even cancelled ones.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST) public void breakBlock(BlockEvent.BreakEvent e) {
    if (!playing || e.world != world) return;
    if (scene.tactics != null) {
      if (!scene.tactics.canBreak(e.pos, e.getPlayer())) e.setCanceled(true);
      else if (!e.isCanceled()) scene.tactics.broken(e.pos, e.getPlayer());
    }
    if (scene.rescue != null && scene.rescue.protectedBlock(e.pos)) e.setCanceled(true);
    if (scene.lootEscape != null && scene.lootEscape.protectedBlock(e.pos)) e.setCanceled(true);
    if (scene.check != null) scene.bridgeAttempt.edited(e.pos);
  }
  /**
   * Tactics records non-bot placements, the bridge attempt sees every edit, and non-bot placements
   * count toward measured.blocks.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST) public void place(BlockEvent.PlaceEvent e) {
    if (playing && e.world == world && !e.world.field_72995_K && !e.isCanceled() && scene.tactics != null
      && !bots.contains(e.player)) scene.tactics.placed(e.pos);
    if (playing && e.world == world && scene.check != null) scene.bridgeAttempt.edited(e.pos);
    if (playing && e.world == world && !e.world.field_72995_K && !bots.contains(e.player) && measured != null) measured.blocks++;
    if (playing && e.world == world && !e.world.field_72995_K && e.placedBlock.func_177230_c() == Blocks.field_150335_W) {
      // A placed field_150335_W block is swapped on the next server task for a primed TNT entity
      // with field_70516_a 52, but only if the block is still there and the attempt is unchanged.
      final int ticket = request;
      MinecraftServer.func_71276_C().func_152344_a(() -> {
        if (ticket != request || !playing || e.world != world || e.world.func_180495_p(e.pos).func_177230_c() != Blocks.field_150335_W) return;
        e.world.func_175698_g(e.pos);
        EntityTNTPrimed tnt = new EntityTNTPrimed(e.world, e.pos.func_177958_n() + .5, e.pos.func_177956_o(), e.pos.func_177952_p() + .5, e.player);
        tnt.field_70516_a = 52; e.world.func_72838_d(tnt);
      });
    }
  }
  /**
   * Removes blocks that the scene kind protects, plus field_150324_C for tactics and bed blocks
   * while attacking in a rescue, then applies BedwarsSim.boost to server players.
   */
  @SubscribeEvent public void explosion(ExplosionEvent.Detonate e) {
    if (!playing || e.world != world || e.world.field_72995_K) return;
    if (scene.tactics != null) e.getAffectedBlocks().removeIf(p -> scene.tactics.protectedBlock(p)
      || world.func_180495_p(p).func_177230_c() == Blocks.field_150324_C);
    if (scene.rescue != null && !scene.rescue.defending()) e.getAffectedBlocks().removeIf(p -> BedRescue.bedBlock(p) || scene.rescue.protectedBlock(p));
    BedwarsSim.boost(e, BedwarsSim.fireballExplosion(), entity -> entity instanceof EntityPlayerMP, false);
  }

  /**
   * Draws hudText only while playing with no screen open, in a pill 16 wider than the text,
   * centred at the top.
   */
  @SubscribeEvent public void overlay(RenderGameOverlayEvent.Post e) {
    Minecraft mc = Minecraft.func_71410_x(); if (!playing || e.type != RenderGameOverlayEvent.ElementType.ALL || mc.field_71462_r != null) return;
    String text = hudText; float x = e.resolution.func_78326_a() / 2F, w = Render.width(text) + 16; ThemeKit.pill(x - w / 2, 5, w, 20);
    Render.centered(text, x, 11, 0xFFB3BFD1); }
}
