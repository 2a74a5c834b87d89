/*
 * Runs a falling-item catch game inside a GuiScreen, simulated and drawn from the render override:
 * while RUNNING each frame measures elapsed time, advances step (rain schedule, spawning, Ascy
 * movement, falling, catching, effect lifetimes) and then draws the arena, items, effects, HUD and
 * the ready or result card. Items, score pops and sparks live in fixed-size parallel arrays used
 * as pools, where an alive flag or a positive remaining time marks a used slot. The state moves
 * from READY to RUNNING through start and from RUNNING to OVER through over, which reports the
 * score to RessourcenRegen and loads the board. Picking a mode always returns to READY. Click
 * targets are rebuilt into hit every frame by the card drawing and read by the mouse handler, so a
 * click only lands on what the last frame drew.
 */
package de.dranetor.client.gui;

import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.ThemeKit;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.RessourcenRegen;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.lwjgl.input.Keyboard;

/**
Catch-the-rain minigame for the menu or lobby, with Ascy as the catcher.

Three modes (lives / 60-second time trial / chaos), a combo multiplier,
power-ups (magnet, shield, slow-mo, extra life), random emerald rains and
a little announcement banner. Leaving a running game ends the run and the
score counts.
 */
public final class RegenScreen extends GuiScreen {

   /* ---- playfield ----------------------------------------------- */

   private static final int MAX = 48, POPS = 16, SPARKS = 64, STARS = 40;

   /* item ids */
   private static final int TNT = 4, MAGNET = 5, SHIELD = 6, SLOW = 7,
      APPLE = 8;

   /**
    * Indexed by item type: 0 to 3 are scoring items, 4 is TNT and 5 to 8 are the power-ups, so TNT
    * and MAGNET split the range for the checks type < TNT (scoring) and type >= MAGNET (power-up).
    * GLOW uses the same index, while PLUS only covers 0 to 3.
    */
   private static final ItemStack[] STACKS = {
      new ItemStack(Items.field_151042_j), new ItemStack(Items.field_151043_k),
      new ItemStack(Items.field_151045_i), new ItemStack(Items.field_151166_bC),
      new ItemStack(Item.func_150898_a(Blocks.field_150335_W)),
      new ItemStack(Items.field_151111_aL), new ItemStack(Items.field_151030_Z),
      new ItemStack(Items.field_151113_aN), new ItemStack(Items.field_151153_ao)
   };
   /**
    * Glow colour per type; entry 0 is zero, which the item loop treats as no glow and catchItem
    * replaces with a light grey for pops and sparks.
    */
   private static final int[] GLOW =
      { 0, -868018, -9444363, -14498466, -1096636, -4692256, -10443270,
         -340971, -680437 };
   private static final String[] PLUS = { "+1", "+3", "+8", "+15" };

   /**
    * Game phases held in state; TIME_LIMIT is in seconds of run time t and only applies in mode 1.
    */
   private static final int READY = 0, RUNNING = 1, OVER = 2;
   private static final int LIVES = 3, TIME_LIMIT = 60;

   private final GuiScreen parent;
   private final AscyWidget ascy = new AscyWidget();

   /* ---- items / effects ----------------------------------------- */

   private final float[] ix = new float[MAX], iy = new float[MAX];
   /**
    * Per-slot fall speed and horizontal velocity in pixels per second; ixv only changes under the
    * magnet and is zeroed on each spawn.
    */
   private final float[] iv = new float[MAX], ixv = new float[MAX];
   /**
    * Index into STACKS and GLOW for each slot; slots with alive false are free for spawn to reuse.
    */
   private final int[] type = new int[MAX];
   private final boolean[] alive = new boolean[MAX];

   private final float[] popX = new float[POPS], popY = new float[POPS];
   /**
    * Seconds a pop stays visible; a slot with zero or less is free, and start zeroes all of them
    * so no pop outlives a run.
    */
   private final float[] popT = new float[POPS];
   private final String[] popS = new String[POPS];
   private final int[] popC = new int[POPS];

   private final float[] spX = new float[SPARKS], spY = new float[SPARKS];
   private final float[] spVx = new float[SPARKS],
      spVy = new float[SPARKS];
   /**
    * Seconds of spark life, set to 0.5 on emit; zero or less marks a free slot.
    */
   private final float[] spT = new float[SPARKS];
   private final int[] spC = new int[SPARKS];

   /* flat night-sky details */
   private final float[] starX = new float[STARS], starY = new float[STARS],
      starP = new float[STARS];

   /**
    * Shared by star placement, spawning, rain timing and power-up picks, so seeding it in
    * debugStart repeats the random draws of a run.
    */
   private final Random rng = new Random();
   private int state = READY;
   private int mode = 0;
   /**
    * Run counters; combo counts scoring catches since the last miss or unshielded TNT, and lives
    * only drops outside mode 1.
    */
   private int score, caught, combo, bestCombo, lives;
   /**
    * ax is Ascy's x in pixels; t is seconds since start; spawnIn counts down to the next spawn;
    * magnetT, slowT, rainT and bannerT are remaining seconds; nextRain is the absolute t of the
    * next rain.
    */
   private float ax, t, spawnIn, magnetT, slowT, rainT, nextRain, bannerT;
   private boolean shield;
   private String banner = "";
   private long last;
   /**
    * Minus one until the first frame of a run reads the mouse, so mouse follow only begins after
    * the cursor has actually moved.
    */
   private int lastMx = -1;
   private boolean follow;

   /**
    * Playfield rectangle, recomputed on every init so all drawing and physics follow the current
    * screen size.
    */
   private int fx, fy, fw, fh;
   private RessourcenRegen.Result result;
   private List<Object[]> board;
   /**
    * Five click rectangles rebuilt each frame: 0 to 2 are the mode pills, 3 is start or again, 4
    * is back. A null entry never matches in().
    */
   private final float[][] hit = new float[5][];
   /// Lets Ascy steer itself; set by the debug hooks.
   private boolean auto;

   public RegenScreen(GuiScreen parent) {
      this.parent = parent;
      // Stars keep normalized coordinates, with y limited to the top 70 percent and a phase in 0
      // to about 2π for twinkling, so they scale with the playfield at draw time.
      for (int i = 0; i < STARS; i++) {
         starX[i] = this.rng.nextFloat();
         starY[i] = this.rng.nextFloat() * 0.7f;
         starP[i] = this.rng.nextFloat() * 6.28f;
      }
   }

   private static String tr(String german, String en) {
      return Lang.tr(german, en);
   }

   public static void open(GuiScreen parent) {
      Minecraft mc = Minecraft.func_71410_x();
      // Refuses to open during a Bedwars game and shows a toast instead; otherwise hands a new
      // screen to the same call leave uses to return.
      if (Bedwars.inGame(mc)) {
         ToastHud.notice(tr("Minispiele gibt es nur im Menü oder in der Lobby",
            "Minigames are only available in the menu or lobby"), 0xFFFFE08A);
         return;
      }
      mc.func_147108_a(new RegenScreen(parent));
   }

   private static String modeName(int m) {
      return m == 1 ? tr("Zeitrennen", "Time trial")
         : (m == 2 ? "Chaos" : tr("Klassisch", "Classic"));
   }

   private static String modeDesc(int m) {
      return m == 1
         ? tr("60 Sekunden – TNT kostet 10 Punkte statt eines Lebens",
            "60 seconds – TNT costs 10 points instead of a life")
         : (m == 2
            ? tr("Schneller, mehr Edelsteine, mehr TNT", "Faster, more gems, more TNT")
            : tr("3 Leben – das Tempo steigt langsam",
               "3 lives – the pace slowly picks up"));
   }

   /**
    * True when Design.motion is at or below 0.01; the draw code then freezes sway, clouds, star
    * twinkle and pulses and skips the rain tint.
    */
   private static boolean calm() {
      return Design.motion() <= 0.01f;
   }

   public boolean func_73868_f() {
      return false;
   }

   public void func_73866_w_() {
      // Field width is the screen width minus 40, at most 460, with the height capped at 290.
      // Example: 854×480 gives fw 460, fh 290, fx (854 − 460) / 2 = 197 and fy (480 − 290) / 2 + 6
      // = 101.
      this.fw = Math.min(this.field_146294_l - 40, 460);
      this.fh = Math.min(this.field_146295_m - 40, 290);
      this.fx = (this.field_146294_l - this.fw) / 2;
      this.fy = (this.field_146295_m - this.fh) / 2 + 6;
      // Only centres Ascy while ax is still zero, so a later resize keeps its position; step
      // clamps it back inside the new field.
      if (this.ax == 0.0f) {
         this.ax = this.fx + this.fw / 2.0f;
      }
      // Clearing the list leaves no widgets, so every click is routed through hit in the mouse
      // handler.
      this.field_146292_n.clear();
   }

   private void leave() {
      // Ending the run first keeps an abandoned game counted through over before the parent screen
      // is shown.
      if (this.state == RUNNING) {
         over(); // the run still counts
      }
      this.field_146297_k.func_147108_a(this.parent);
   }

   @Override
   protected void func_73869_a(char c, int key) throws IOException {
      // Key code 1 always leaves; 57 starts a run from READY or OVER; codes 2 to 4 pick modes 0 to
      // 2 (key − 2), matching the numbered pills, and are ignored while a run is active.
      if (key == 1) {
         leave();
      } else if (key == 57 && this.state != RUNNING) {
         start();
      } else if (this.state != RUNNING && key >= 2 && key <= 4) {
         this.mode = key - 2;
         this.state = READY;
         UiSound.play("ui_klick");
      }
   }

   /**
    * Takes r as {x, y, width, height}; the left and top edges are inside and the right and bottom
    * edges are not.
    */
   private static boolean in(float[] r, int x, int y) {
      return r != null && x >= r[0] && x < r[0] + r[2] && y >= r[1]
         && y < r[1] + r[3];
   }

   @Override
   protected void func_73864_a(int mx, int my, int button) throws IOException {
      // Mode pills are checked before the buttons and return after a match; nothing reacts to the
      // right button or while a run is active.
      super.func_73864_a(mx, my, button);
      if (button != 0 || this.state == RUNNING) {
         return;
      }
      for (int m = 0; m < 3; m++) {
         if (in(this.hit[m], mx, my)) {
            this.mode = m;
            this.state = READY;
            UiSound.play("ui_klick");
            return;
         }
      }
      if (in(this.hit[3], mx, my)) {
         start();
      } else if (in(this.hit[4], mx, my)) {
         leave();
      }
   }

   /* ---- logic --------------------------------------------------- */

   private void start() {
      // Resets every run counter, timer and effect pool so nothing leaks from an earlier run;
      // mode, ax and lastMx are kept. The first rain is scheduled at t 35 to 50.
      this.state = RUNNING;
      this.score = this.combo = this.caught = this.bestCombo = 0;
      this.lives = LIVES;
      this.t = this.magnetT = this.slowT = this.rainT = 0;
      this.nextRain = 35f + this.rng.nextFloat() * 15f;
      this.bannerT = 0;
      this.shield = false;
      this.follow = false;
      // The first item falls after half a second; later gaps come from step.
      this.spawnIn = 0.5f;
      Arrays.fill(this.alive, false);
      Arrays.fill(this.spT, 0);
      Arrays.fill(this.popT, 0);
      this.last = System.nanoTime();
      this.result = null;
      this.ascy.brain.show(1, 800);
      UiSound.play("ui_klick");
   }

   /**
    * Reached from a lost last life, the time limit, leave, a Bedwars game starting or debugOver;
    * the result and board it stores are what overCard reads.
    */
   private void over() {
      this.state = OVER;
      this.result = RessourcenRegen.finish(this.score, this.mode);
      this.board = RessourcenRegen.friendsWeek();
      this.ascy.brain.show(this.result.record ? 7 : 5, 2500);
      UiSound.play(this.result.record ? "level_up" : "ui_klick");
   }

   @Override
   public void func_73876_c() {
      // When a Bedwars game is detected, a running game is ended so its score counts, and then
      // null is passed to the screen-setting call.
      if (Bedwars.inGame(this.field_146297_k)) {
         if (this.state == RUNNING) {
            over();
         }
         this.field_146297_k.func_147108_a(null);
      }
   }

   /**
    * Rain overrides everything with only types 3 and 2 (60 to 40). Otherwise 3.5 percent of spawns
    * are power-ups; within those, 30 percent magnet, 25 shield, 25 slow and the last 20 an extra
    * life, which mode 1 turns into a magnet, making magnet 50 percent there.
    */
   private int pickType() {
      boolean chaos = this.mode == 2;
      double r = this.rng.nextDouble();
      if (this.rainT > 0) { // emerald rain
         return r < 0.60 ? 3 : 2;
      }
      if (r < 0.035) { // power-ups stay rare
         double p = this.rng.nextDouble();
         return p < 0.3 ? MAGNET : p < 0.55 ? SHIELD : p < 0.8 ? SLOW
            : this.mode == 1 ? MAGNET : APPLE;
      }
      // A second draw picks the normal item. Classic at t 0: TNT below 0.15, type 3 below 0.19,
      // type 2 below 0.29, type 1 below 0.53, else type 0. TNT odds reach their 0.28 cap near t 87
      // s (chaos 0.32 near t 67 s).
      r = this.rng.nextDouble();
      double tnt = Math.min(chaos ? 0.32 : 0.28,
         (chaos ? 0.22 : 0.15) + this.t * 0.0015);
      double emerald = chaos ? 0.08 : 0.04;
      double diamond = chaos ? 0.18 : 0.10;
      return r < tnt ? TNT
         : r < tnt + emerald ? 3
            : r < tnt + emerald + diamond ? 2
               : r < tnt + emerald + diamond + 0.24 ? 1 : 0;
   }

   private void spawn() {
      // Takes the first free slot; if all MAX slots are alive the spawn is dropped without notice.
      for (int i = 0; i < MAX; i++) {
         if (!this.alive[i]) {
            this.type[i] = pickType();
            this.ix[i] = this.fx + 16 + this.rng.nextFloat() * (this.fw - 32);
            this.iy[i] = this.fy + 30;
            // Fall speed grows with run time. Classic at t 20 gives 130 to 160 px/s; chaos
            // multiplies that by 1.4.
            this.iv[i] = (this.mode == 2 ? 1.4f : 1f)
               * (80 + this.t * 2.5f + this.rng.nextFloat() * 30);
            this.ixv[i] = 0;
            this.alive[i] = true;
            return;
         }
      }
   }

   /**
    * Fills the first free pop slot for 0.9 s; when all POPS slots are busy the pop is dropped.
    */
   private void pop(float x, float y, String s, int c) {
      for (int i = 0; i < POPS; i++) {
         if (this.popT[i] <= 0) {
            this.popX[i] = x;
            this.popY[i] = y;
            this.popS[i] = s;
            this.popC[i] = c;
            this.popT[i] = 0.9f;
            return;
         }
      }
   }

   /**
    * Emits up to seven sparks in random directions at 40 to 100 px/s, biased 40 px/s upward; fewer
    * are emitted when the pool is nearly full.
    */
   private void sparks(float x, float y, int c) {
      int n = 0;
      for (int i = 0; i < SPARKS && n < 7; i++) {
         if (this.spT[i] <= 0) {
            double a = this.rng.nextDouble() * Math.PI * 2;
            float v = 40 + this.rng.nextFloat() * 60;
            this.spX[i] = x;
            this.spY[i] = y;
            this.spVx[i] = (float) Math.cos(a) * v;
            this.spVy[i] = (float) Math.sin(a) * v - 40;
            this.spC[i] = c;
            this.spT[i] = 0.5f;
            n++;
         }
      }
   }

   private void setBanner(String s) {
      this.banner = s;
      this.bannerT = 2f;
   }

   /**
    * Grows by one for every ten combo: combo 9 gives 1, 10 gives 2, 25 gives 3 and 30 or more
    * stays at 4.
    */
   private int multiplier() {
      return Math.min(4, 1 + this.combo / 10);
   }

   /**
    * Only falling and spawning use timeScale; the timers, magnet pull and effects run at full
    * speed during slow motion.
    */
   private void step(float dt, int mx) {
      this.t += dt;
      float timeScale = this.slowT > 0 ? 0.5f : 1f;
      this.magnetT = Math.max(0, this.magnetT - dt);
      this.slowT = Math.max(0, this.slowT - dt);
      this.bannerT = Math.max(0, this.bannerT - dt);

      /* emerald rain */
      if (this.rainT > 0) {
         // nextRain is set from the moment a rain starts, so rains begin 40 to 60 s apart and last
         // 4 s. In mode 1 the first comes at 35 to 50 s, so at most one falls within the 60 s.
         this.rainT -= dt;
      } else if (this.t >= this.nextRain) {
         this.rainT = 4f;
         this.nextRain = this.t + 40f + this.rng.nextFloat() * 20f;
         setBanner(tr("Smaragd-Regen!", "Emerald rain!"));
         UiSound.play("benachrichtigung");
      }

      // Checked before spawning and moving so a finished time trial stops at once without a last
      // catch.
      if (this.mode == 1 && this.t >= TIME_LIMIT) {
         over();
         return;
      }

      /* spawning – chaos is faster, rain is dense */
      this.spawnIn -= dt * timeScale;
      // Base gap 0.70 s shrinks by 0.01 s per second of run time to a floor of 0.20 s at t 50, is
      // cut to 70 percent in chaos and to 0.12 s during rain, then jittered to 70–130 percent.
      // Example: classic t 0 gives 0.49 to 0.91 s.
      if (this.spawnIn <= 0) {
         spawn();
         float base = this.rainT > 0 ? 0.12f
            : Math.max(0.20f, 0.70f - this.t * 0.010f)
               * (this.mode == 2 ? 0.7f : 1f);
         this.spawnIn = base * (0.7f + this.rng.nextFloat() * 0.6f);
      }

      /* Ascy moves toward the lowest interesting item, or follows input. */
      float speed = 300f * dt;
      if (this.auto) {
         float target = this.ax, bestY = -1;
         for (int i = 0; i < MAX; i++) {
            if (this.alive[i] && this.type[i] != TNT && this.iy[i] > bestY
               && this.iy[i] < this.fy + this.fh - 40) {
               bestY = this.iy[i];
               target = this.ix[i];
            }
         }
         this.ax += Math.max(-speed, Math.min(speed, target - this.ax));
      } else if (Keyboard.isKeyDown(Keyboard.KEY_A) || Keyboard.isKeyDown(Keyboard.KEY_LEFT)) {
         this.ax -= speed;
         this.follow = false;
      } else if (Keyboard.isKeyDown(Keyboard.KEY_D) || Keyboard.isKeyDown(Keyboard.KEY_RIGHT)) {
         this.ax += speed;
         this.follow = false;
      } else if (this.follow || mx != this.lastMx && this.lastMx >= 0) {
         this.follow = true;
         // Closes a share of the gap each frame: at dt 0.016 it covers about 29 percent of the
         // distance to the cursor; at dt 0.056 or more it jumps straight there.
         this.ax += (mx - this.ax) * Math.min(1f, dt * 18f);
      }
      this.lastMx = mx;
      // Keeps Ascy's centre at least 20 px inside each side.
      this.ax = Math.max(this.fx + 20, Math.min(this.fx + this.fw - 20, this.ax));

      /* items + magnet fall, and catching. */
      float catchTop = this.fy + this.fh - 62;
      // An item is caught when its move this frame reaches the band from 62 to 26 px above the
      // field bottom while within 22 px of Ascy; the before check keeps an item that was already
      // past the band from being caught.
      float catchBottom = this.fy + this.fh - 26;
      float ground = this.fy + this.fh - 16;
      for (int i = 0; i < MAX; i++) {
         if (!this.alive[i]) {
            continue;
         }
         // The magnet only pulls scoring items within 140 px; the pull builds up velocity at 260
         // px/s² and nothing damps it, so an item can swing past Ascy and back.
         if (this.magnetT > 0 && this.type[i] < TNT
            && Math.abs(this.ix[i] - this.ax) < 140) {
            this.ixv[i] += Math.signum(this.ax - this.ix[i]) * 260f * dt;
            this.ix[i] += this.ixv[i] * dt;
         }
         float before = this.iy[i];
         this.iy[i] += this.iv[i] * dt * timeScale;
         if (this.iy[i] >= catchTop && before < catchBottom
            && Math.abs(this.ix[i] - this.ax) < 22) {
            this.alive[i] = false;
            catchItem(i);
            // catchItem may end the run on the last life; returning stops the rest of the frame
            // from changing a finished game.
            if (this.state != RUNNING) {
               return;
            }
         } else if (this.iy[i] > ground) {
            this.alive[i] = false;
            // Only missed scoring items break the combo; dropped TNT and power-ups do not.
            if (this.type[i] < TNT) {
               this.combo = 0; // a miss resets the combo
            }
         }
      }

      for (int i = 0; i < POPS; i++) {
         if (this.popT[i] > 0) {
            this.popT[i] -= dt;
            this.popY[i] -= 26 * dt;
         }
      }
      for (int i = 0; i < SPARKS; i++) {
         if (this.spT[i] > 0) {
            this.spT[i] -= dt;
            this.spX[i] += this.spVx[i] * dt;
            this.spY[i] += this.spVy[i] * dt;
            // Sparks fall under a gravity of 240 px/s² while pops rise at a steady 26 px/s.
            this.spVy[i] += 240 * dt;
         }
      }
   }

   private void catchItem(int i) {
      int k = this.type[i];
      // Pops and sparks spawn at a fixed height 70 px above the bottom, at the item's x, not where
      // it was caught.
      float y = this.fy + this.fh - 70;
      if (k == TNT) {
         // A shielded TNT returns before the combo reset, so the combo survives.
         if (this.shield) { // the shield blocks one explosion
            this.shield = false;
            pop(this.ix[i], y, tr("Schild!", "Shield!"), 0xFF60A5FA);
            sparks(this.ix[i], y + 20, 0xFF60A5FA);
            return;
         }
         this.combo = 0;
         this.ascy.brain.show(4, 600);
         UiSound.play("fehler");
         sparks(this.ix[i], y + 20, 0xFFEF4444);
         // In mode 1 TNT costs 10 points, floored at zero, and lives are untouched; in the other
         // modes it costs a life and ends the run at zero.
         if (this.mode == 1) {
            this.score = Math.max(0, this.score - 10);
            pop(this.ix[i], y, "-10", 0xFFEF4444);
         } else {
            this.lives--;
            pop(this.ix[i], y, "-1", 0xFFEF4444);
            if (this.lives <= 0) {
               over();
            }
         }
         return;
      }
      if (k >= MAGNET) { // power-ups
         UiSound.play("benachrichtigung");
         sparks(this.ix[i], y + 20, GLOW[k]);
         this.ascy.brain.show(1, 700);
         if (k == MAGNET) {
            this.magnetT = 6f;
            pop(this.ix[i], y, tr("Magnet!", "Magnet!"), GLOW[k]);
         } else if (k == SHIELD) {
            this.shield = true;
            pop(this.ix[i], y, tr("Schild!", "Shield!"), GLOW[k]);
         } else if (k == SLOW) {
            this.slowT = 5f;
            pop(this.ix[i], y, tr("Zeitlupe!", "Slow motion!"), GLOW[k]);
         } else {
            // An extra life caps at four; the HUD draws a fourth circle only then.
            this.lives = Math.min(4, this.lives + 1);
            pop(this.ix[i], y, tr("+1 Leben", "+1 life"), GLOW[k]);
         }
         return;
      }
      this.combo++;
      this.bestCombo = Math.max(this.bestCombo, this.combo);
      int m = multiplier();
      // The added amount comes from RessourcenRegen.POINTS, while the pop label comes from PLUS.
      // Example: the tenth catch of type 2 in a row has multiplier 2, adds POINTS[2] × 2 and shows
      // "+8 ×2".
      this.score += RessourcenRegen.POINTS[k] * m;
      this.caught++;
      pop(this.ix[i], y, m > 1 ? PLUS[k] + " ×" + m : PLUS[k],
         k == 0 ? 0xFFE5E7EB : GLOW[k]);
      sparks(this.ix[i], y + 20, k == 0 ? 0xFFE5E7EB : GLOW[k]);
      if (k >= 2) {
         this.ascy.brain.show(1, 500);
      }
      // The banner fires as the combo crosses each multiplier step, showing the new value (×2, ×3,
      // ×4).
      if (this.combo == 10 || this.combo == 20 || this.combo == 30) {
         setBanner(tr("Kombo ×", "Combo ×") + multiplier());
         UiSound.play("level_up");
      }
   }

   /* ---- rendering ----------------------------------------------- */

   @Override
   public void func_73863_a(int mx, int my, float pt) {
      // Only a running game advances; dt is capped at 0.05 s so a stall, such as a 2 s pause,
      // moves the game by at most 0.05 s.
      if (this.state == RUNNING) {
         long now = System.nanoTime();
         float dt = Math.min(0.05f, (now - this.last) / 1_000_000_000f);
         this.last = now;
         step(dt, mx);
      }
      // Animation clock in seconds that wraps every 100 s; it drives twinkle, sway, pulses and
      // clouds, even when no game is running.
      float sec = (System.currentTimeMillis() % 100000L) / 1000f;
      boolean calm = calm();
      Design.Mood md = Design.mood();
      int acc = md.acc() | 0xFF000000;
      int skyTop = Render.mix(0xFF0B1020, (md.acc2() | 0xFF000000), 0.18f);
      int skyBottom = Render.mix(md.bg1() | 0xFF000000, 0xFF05070D, 0.35f);
      Render.rect(0, 0, this.field_146294_l, this.field_146295_m, 0xB005070D);

      boolean themed = ThemeKit.on();
      if (themed) {
         ThemeKit.backdrop(this.field_146294_l, this.field_146295_m);
         ThemeKit.frame(this.fx, this.fy, this.fw, this.fh, 0);
      } else {
         /* night-sky arena with a dark base strip carrying a single accent. */
         Render.shadow(this.fx, this.fy, this.fw, this.fh, 14, 18, 130);
         int groundCol = Render.mix(skyBottom, acc, 0.14f);
         Render.rounded(this.fx, this.fy, this.fw, 40, 14, skyTop);
         Render.pushScissor(this.fx, this.fy + this.fh - 16, this.fw, 16);
         Render.rounded(this.fx, this.fy + this.fh - 40, this.fw, 40, 14,
            groundCol);
         Render.popScissor();
         Render.pushScissor(this.fx, this.fy + 14, this.fw, this.fh - 30);
         Render.gradientV(this.fx, this.fy + 14, this.fw, this.fh - 30,
            skyTop, skyBottom);
         Render.popScissor();
      }
      /// The sky details render clipped to the playfield.
      Render.pushScissor(this.fx, this.fy, this.fw, this.fh);
      /// The sky details are skipped in the themed arena.
      for (int i = 0; i < STARS && !themed; i++) {
         float tw = calm ? 0.6f : 0.4f + 0.4f * (float) Math.sin(sec * 1.7f + starP[i]);
         Render.circle(this.fx + starX[i] * this.fw,
            this.fy + 34 + starY[i] * (this.fh - 80),
            i % 7 == 0 ? 1.4f : 0.9f, Render.withAlpha(0xFFFFFFFF, (int) (200 * tw)));
      }
      // The clouds are skipped in the themed arena.
      for (int c = 0; c < 3 && !themed; c++) {
         // Each cloud drifts at 6, 9 or 12 px/s and wraps over fw + 140, shifted 70 px left so it
         // enters and leaves beyond the edges. Example: cloud 1 at sec 10 with fw 460 sits at (170
         // + 90) mod 600 − 70 = 190 px from fx.
         float cx = this.fx + (c * 170 + (calm ? 0 : sec * (6 + c * 3))) % (this.fw + 140) - 70;
         float cy = this.fy + 60 + c * 34;
         int cc = Render.withAlpha(0xFFFFFFFF, 12);
         Render.circle(cx, cy, 18, cc);
         Render.circle(cx + 20, cy + 4, 14, cc);
         Render.circle(cx - 18, cy + 5, 12, cc);
      }
      Render.rect(this.fx, this.fy + this.fh - 16, this.fw, 1, Render.withAlpha(acc, 120));

      // During rain the whole field pulses with a tint whose alpha swings between 8 and 28.
      if (this.rainT > 0 && !calm) {
         Render.rounded(this.fx, this.fy, this.fw, this.fh, 14,
            Render.withAlpha(0xFF22C55E,
               (int) (18 + 10 * Math.sin(sec * 8))));
      }

      /* items with a colored glow so they are distinguishable in the block
       * mass; TNT and power-ups pulse. */
      for (int i = 0; i < MAX; i++) {
         // Sway is applied only when drawing, so the catch test in step uses the unswayed x.
         if (!this.alive[i]) {
            continue;
         }
         float sway = calm ? 0 : (float) Math.sin(sec * 2.4f + i) * 2.5f;
         int g = GLOW[this.type[i]];
         if (g != 0) {
            // TNT and power-ups pulse their glow radius between 70 and 100 percent of 15 px;
            // power-up glows are drawn stronger (alpha 70 against 40).
            float pulse = this.type[i] >= TNT && !calm
               ? 0.7f + 0.3f * (float) Math.sin(sec * 6 + i) : 1f;
            Render.circle(this.ix[i] + sway, this.iy[i], 15f * pulse,
               Render.withAlpha(g, this.type[i] >= MAGNET ? 70 : 40));
         }
         item(STACKS[this.type[i]], this.ix[i] + sway - 10,
            this.iy[i] - 10, 1.25f, 1f);
      }
      for (int i = 0; i < SPARKS; i++) {
         if (this.spT[i] > 0) {
            Render.circle(this.spX[i], this.spY[i], 1.6f,
               Render.withAlpha(this.spC[i], (int) (255 * Math.min(1f, this.spT[i] * 2f))));
         }
      }
      /* floating score pops */
      for (int i = 0; i < POPS; i++) {
         if (this.popT[i] > 0) {
            // Fades over the last 0.625 s of the 0.9 s life; sparks fade over their whole 0.5 s.
            int a = (int) (255 * Math.min(1f, this.popT[i] * 1.6f));
            Render.text("§l" + this.popS[i],
               this.popX[i] - Render.width("§l" + this.popS[i]) / 2f,
               this.popY[i], Render.withAlpha(this.popC[i], a), true);
         }
      }

      Render.popScissor(); /* playfield sky details */
      float ay = this.fy + this.fh - 40;
      if (this.shield) { // shield bubble around Ascy
         Render.circle(this.ax, ay, 34, Render.withAlpha(0xFF60A5FA, 26));
         Render.circle(this.ax, ay, 30, Render.withAlpha(0xFF60A5FA, 22));
      }
      boolean motion = ClientModule.ANIMATIONS.on();
      this.ascy.draw(this.ax, ay, 62, this.ax, ay - 90, motion);

      hud();
      // The banner shows for 2 s and fades over its last two thirds of a second; it is hidden
      // outside a running game.
      if (this.bannerT > 0 && this.state == RUNNING) {
         int a = (int) (255 * Math.min(1f, this.bannerT * 1.5f));
         float bw = Render.width("§l" + this.banner) * 1.6f;
         Render.textScaledShadow("§l" + this.banner,
            this.fx + this.fw / 2f - bw / 2f, this.fy + this.fh * 0.38f,
            1.6f, Render.withAlpha(0xFFFFFFFF, a));
      }

      // Cleared before the cards redraw so buttons from a card that is no longer shown cannot be
      // clicked.
      for (int i = 0; i < this.hit.length; i++) {
         this.hit[i] = null;
      }
      if (this.state == READY) {
         readyCard(mx, my, acc);
      } else if (this.state == OVER && this.result != null) {
         overCard(mx, my, acc);
      }
      super.func_73863_a(mx, my, pt);
   }

   /** One flat translucent pill -- the shared HUD chrome. */
   static void pill(float x, float y, float w, float h) {
      // Package-private and static so other screens can share the pill; the plain version is a
      // fully rounded translucent bar with radius h / 2.
      if (ThemeKit.on()) {
         ThemeKit.pill(x, y, w, h);
         return;
      }
      Render.rounded(x, y, w, h, h / 2, Render.withAlpha(0xFF05070D, 150));
   }

   private void hud() {
      /* the score is the centerpiece – one calm pill, no competing badges. */
      String sc = String.valueOf(this.score);
      // The pill width follows the text drawn at 1.5 scale plus 26 px padding; the text is centred
      // with 0.75 × its width, half the scaled width.
      float sw = Render.width("§l" + sc) * 1.5f + 26;
      pill(this.fx + this.fw / 2f - sw / 2f, this.fy + 8, sw, 22);
      Render.textScaledShadow("§l" + sc,
         this.fx + this.fw / 2f - Render.width("§l" + sc) * 0.75f,
         this.fy + 12, 1.5f, 0xFFFFFFFF);
      if (this.combo >= 5 && this.state == RUNNING) {
         String cb = "§e" + tr("Kombo ", "Combo ") + this.combo + (multiplier() > 1
            ? " §6×" + multiplier() : "");
         Render.text(cb, this.fx + this.fw / 2f - Render.width(cb) / 2f,
            this.fy + 34, 0xFFFFFFFF, true);
      }

      /* left: lives or time remaining. */
      if (this.mode == 1) {
         // Shows whole seconds left, rounded up and never below zero: at t 12.3 it reads 48 s.
         String tl = "§f" + Math.max(0, (int) Math.ceil(TIME_LIMIT - this.t))
            + " s";
         pill(this.fx + 8, this.fy + 8, Render.width(tl) + 16, 18);
         Render.text(tl, this.fx + 16, this.fy + 13, 0xFFFFFFFF, false);
      } else {
         // At least three circles are drawn so lost lives stay visible as faded slots; a fourth
         // appears only after an extra life.
         int shown = Math.max(LIVES, this.lives);

         pill(this.fx + 8, this.fy + 8, 12 + shown * 12, 18);
         for (int i = 0; i < shown; i++) {
            Render.circle(this.fx + 18 + i * 12, this.fy + 17, 4,
               i < this.lives ? 0xFFEF4444 : 0x40FFFFFF);
         }
      }
      /* right: mode + record. */
      String r = "§7" + modeName(this.mode) + " §8· §7" + tr("Rekord ", "Best ") + "§f"
            + RessourcenRegen.best(this.mode);
      float rw = Render.width(r) + 16;
      pill(this.fx + this.fw - 8 - rw, this.fy + 8, rw, 18);
      Render.text(r, this.fx + this.fw - rw, this.fy + 13, 0xFFFFFFFF,
         false);

      /* active power-ups as small timed chips. */
      float py = this.fy + 30;
      // Chip bars show the remaining share of each effect, so the divisors must match the 6 s and
      // 5 s set in catchItem; the shield chip stays full until it is used.
      if (this.magnetT > 0) {
         power(MAGNET, this.magnetT / 6f, py);
         py += 20;
      }
      if (this.slowT > 0) {
         power(SLOW, this.slowT / 5f, py);
         py += 20;
      }
      if (this.shield) {
         power(SHIELD, 1f, py);
      }
   }

   private void power(int k, float left, float y) {
      float x = this.fx + this.fw - 64;
      pill(x, y, 56, 16);
      item(STACKS[k], x + 3, y, 0.95f, 1f);
      Render.rounded(x + 22, y + 6, 28, 4, 2, 0x30FFFFFF);
      // The bar never shrinks below 4 px so an almost expired effect stays visible.
      Render.rounded(x + 22, y + 6, Math.max(4, 28 * left), 4, 2, GLOW[k]);
   }

   /** Draws a centered interaction card and returns its top edge. */
   private float card(float w, float h) {
      // Centred in the playfield and raised 10 px; both the themed and plain paths return the same
      // top edge for the caller's layout.
      float x = this.fx + (this.fw - w) / 2f, y = this.fy + (this.fh - h) / 2f - 10;
      if (ThemeKit.on()) {
         ThemeKit.dialog(x, y, w, h);
         return y;
      }
      Render.shadow(x, y, w, h, 10, 12, 140);
      Render.rounded(x, y, w, h, 10,
         Render.withAlpha(Theme.bg(), 242));
      Render.outline(x, y, w, h, 10, 0x26FFFFFF);
      return y;
   }

   /** The shared button; returns its hit rectangle. */
   static float[] button(String label, float cx, float y, float w,
      boolean primary, int acc, int mx, int my) {
      // The hit rectangle is always 20 px high and centred on cx; with a theme active the drawing
      // and the returned rectangle come from ArcadeScreen.button.
      float[] r = { cx - w / 2, y, w, 20 };
      boolean hov = in(r, mx, my);
      if (ThemeKit.on()) {
         return ArcadeScreen.button(label, cx, y, w, primary, acc, mx, my);
      }
      Render.rounded(r[0], r[1], r[2], r[3], 10, primary
         ? (hov ? Render.mix(acc, 0xFFFFFFFF, 0.15f) : acc)
         : (hov ? 0x30FFFFFF : 0x18FFFFFF));
      int tc = primary ? Design.readable(0xFFFFFFFF, acc) : 0xFFFFFFFF;
      Render.text(label, cx - Render.width(label) / 2f, y + 6, tc, false);
      return r;
   }

   /**
    * Fills hit 0 to 4 each frame it is drawn, so mode pills and buttons are only clickable in
    * READY.
    */
   private void readyCard(int mx, int my, int acc) {
      String l2 = "§8" + tr("1 · 3 · 8 · 15 Punkte    Magnet · Schild · Zeitlupe · Leben",
         "1 · 3 · 8 · 15 points    magnet · shield · slow-mo · life");
      String l3 = "§8" + tr("A/D, Pfeile oder Maus · Futter für Ascy noch ",
         "A/D, arrows or mouse · food for Ascy ")
         + RessourcenRegen.rewardsLeft() + tr("× heute", "× left today");
      float w = 300, h = 162, cx = this.fx + this.fw / 2f;
      /// The themed card grows to fit its widest line so nothing clips off the edges.
      if (ThemeKit.on()) {
         w = Math.min(this.fw - 20, Math.max(w,
            Math.max(Render.width(l2), Render.width(l3)) + 24));
      }
      float y = card(w, h);
      ArcadeScreen.heading(tr("Ressourcen-Regen", "Resource rain"), cx, y + 10, 1.3f);

      // Three pills share the card width minus 40 px with 6 px gaps. With w 300 each is about 86.7
      // px wide, starting 14 px in, and the last ends 14 px before the right edge.
      float pw = (w - 40) / 3;
      for (int m = 0; m < 3; m++) {
         float[] r = { this.fx + (this.fw - w) / 2f + 14 + m * (pw + 6),
            y + 32, pw, 18 };
         boolean sel = m == this.mode;
         boolean hov = in(r, mx, my);
         String l = (m + 1) + " " + modeName(m);
         if (ThemeKit.on()) {
            if (sel) {
               ThemeKit.action(r[0], r[1], r[2], r[3], l, hov);
            } else {
               ThemeKit.button(r[0], r[1], r[2], r[3], l,
                  hov ? 1f : 0f, true);
            }
            this.hit[m] = r;
         } else {
            Render.rounded(r[0], r[1], r[2], r[3], 9,
               sel ? Render.withAlpha(acc, 200) : (hov ? 0x30FFFFFF : 0x18FFFFFF));
            Render.text(l, r[0] + r[2] / 2 - Render.width(l) / 2f, r[1] + 5,
               sel ? Design.readable(0xFFFFFFFF, acc) : 0xFFDDDDDD, false);
            this.hit[m] = r;
         }
      }

      Render.text("§7" + modeDesc(this.mode), cx - Render.width("§7" + modeDesc(this.mode)) / 2f, y + 56, 0xFFFFFFFF, false);
      String rec = "§8" + tr("Rekord in diesem Modus: ", "Best in this mode: ") + "§f" + RessourcenRegen.best(this.mode);
      Render.text(rec, cx - Render.width(rec) / 2f, y + 68, 0xFFFFFFFF, false);

      /* legend of the catchable items */
      float lx = cx - 88 - 2;
      // Scoring items take slots 0 to 3 and power-ups slots 4 to 7 with an extra 8 px gap;
      // starting at cx − 90, the row ends near cx + 88 for a 16 px icon.
      for (int k = 0; k < 4; k++) {
         item(STACKS[k], lx + k * 22, y + 84, 1f, 1f);
      }
      for (int k = MAGNET; k <= APPLE; k++) {
         item(STACKS[k], lx + (k - 1) * 22 + 8, y + 84, 1f, 1f);
      }
      Render.text(l2, cx - Render.width(l2) / 2f, y + 104, 0xFFFFFFFF,
         false);
      Render.text(l3, cx - Render.width(l3) / 2f, y + 116, 0xFFFFFFFF,
         false);

      this.hit[3] = button(tr("Start (Leertaste)", "Start (space)"),
         cx - 50, y + h - 30, 110, true, acc, mx, my);
      this.hit[4] = button(tr("Zurück", "Back"), cx + 66,
         y + h - 30, 70, false, acc, mx, my);
   }

   private void overCard(int mx, int my, int acc) {
      // At most five board rows are shown, and the card grows 11 px per row from 132 px.
      int rows = Math.min(5, this.board == null ? 0 : this.board.size());
      float w = 280, h = 132 + rows * 11, y = card(w, h);
      float cx = this.fx + this.fw / 2f;
      ArcadeScreen.heading(this.result.score + " " + tr("Punkte", "points"), cx, y + 10, 1.4f);
      String sub = this.result.record ? "§6§l" + tr("Neuer Rekord!", "New best!")
         : "§7" + modeName(this.mode) + " · " + tr("Rekord ", "best ")
            + RessourcenRegen.best(this.mode);
      Render.text(sub, cx - Render.width(sub) / 2f, y + 28, 0xFFFFFFFF,
         false);
      String st = "§7" + this.caught + tr(" gefangen · beste Kombo ", " caught · best combo ")
            + this.bestCombo;
      Render.text(st, cx - Render.width(st) / 2f, y + 40, 0xFFFFFFFF,
         false);
      // A food value of 2 or 0 names a reward; any other value reads as no reward at zero points
      // or as the daily limit otherwise.
      String food = this.result.food == 2
         ? "§a" + tr("+1 Diamant für Ascy", "+1 diamond for Ascy")
         : this.result.food == 0 ? "§a" + tr("+1 Eisen für Ascy", "+1 iron for Ascy")
            : this.result.score == 0 ? "§8" + tr("Keine Belohnung", "No reward")
               : "§8" + tr("Tageslimit erreicht – heute kein " + "Futter mehr", "Daily limit reached – no more food today");
      Render.text(food, cx - Render.width(food) / 2f, y + 52, 0xFFFFFFFF,
         false);

      String head = "§8" + tr("WOCHEN-RANGLISTE", "WEEKLY LEADERBOARD");
      Render.text(head, cx - Render.width(head) / 2f, y + 70, 0xFFFFFFFF, false);
      for (int i = 0; i < rows; i++) {
         Object[] b = this.board.get(i);
         // Each row prints entries 0 and 1, with the Boolean in entry 2 switching the line to
         // yellow.
         String l = ((Boolean) b[2] ? "§e" : "§f") + (i + 1) + ". "
            + b[0] + " §7" + b[1];
         Render.text(l, cx - Render.width(l) / 2f, y + 82 + i * 11,
            0xFFFFFFFF, false);
      }

      this.hit[3] = button(tr("Nochmal", "Again"), cx - 50, y + h - 30, 90, true, acc, mx, my);
      this.hit[4] = button(tr("Zurück", "Back"), cx + 56, y + h - 30, 70, false, acc, mx, my);
   }

   /** One 3D item icon. */
   private void item(ItemStack s, float x, float y, float scale, float alpha) {
      // The item is rendered at the origin after translating and scaling, so x, y and scale act as
      // a transform rather than renderer arguments.
      GlStateManager.func_179094_E();
      GlStateManager.func_179109_b(x, y, 0);
      GlStateManager.func_179152_a(scale, scale, 1);
      GlStateManager.func_179131_c(1, 1, 1, alpha);
      RenderHelper.func_74520_c();
      this.field_146297_k.func_175599_af().func_180450_b(s, 0, 0);
      RenderHelper.func_74518_a();
      GlStateManager.func_179097_i();
      GlStateManager.func_179147_l();
      GlStateManager.func_179121_F();
   }

   /* ---- debug hooks: seeded runs with Ascy steering itself ------- */

   public void debugStart(long seed) {
      // Starts a seeded run in mode 0 with Ascy steering itself.
      debugStart(seed, 0);
   }

   public void debugStart(long seed, int m) {
      // Seeding before start makes the rain time and item picks repeat; dt still comes from the
      // clock, so frame timing can differ between runs.
      this.rng.setSeed(seed);
      this.auto = true;
      this.mode = m;
      start();
   }

   /** Test hook: activates every power-up and a rain at once. */
   public void debugPowers() {
      // Sets the timers to the same durations catchItem uses, and combo 12 gives the HUD a ×2
      // multiplier to show.
      this.magnetT = 6f;
      this.slowT = 5f;
      this.shield = true;
      this.rainT = 4f;
      setBanner(tr("Smaragd-Regen!", "Emerald rain!"));
      this.combo = 12;
   }

   public RessourcenRegen.Result debugOver(int points) {
      // Ends the game with the given score whatever the state, so the returned result reflects
      // that score and the current mode.
      this.score = points;
      over();
      return this.result;
   }

   public void debugMode(int m) {
      // Returns to READY like a mode pick, but without the click sound.
      this.mode = m;
      this.state = READY;
   }

   public int debugScore() {
      return this.score;
   }

   public boolean debugRunning() {
      return this.state == RUNNING;
   }
}
