/*
 * Draws the current lyric line as a caption floating in the sky ahead of the camera during the
 * world render pass. render() decides whether the scene qualifies and crossfades between lines,
 * calling enter() to swap in a new line and set its heading. layout() turns the shown text into
 * one or two centred rows of Word records, cached until text, font, display size, GUI scale or
 * style change. Each frame the words are drawn on a shallow parabola with outline, optional halo,
 * karaoke gleam and a star burst from stars(), and the GL state touched is saved first and
 * restored in a finally block.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.SmoothFont;
import de.dranetor.client.gui.menu.Design;

import java.nio.DoubleBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.Entity;
import net.minecraft.util.MathHelper;
import net.minecraftforge.client.event.RenderWorldLastEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * Lyric caption drawn into the sky in front of the camera, in one or two rows, using the style
 * selected by {@link MusicLyrics#SKY_STYLE}.
 */
final class SkyLyricsCaption {

   /**
    * Shared empty array, also passed to toArray in layout() to type the result.
    */
   private static final Word[] NO_WORDS = new Word[0];
   /**
    * Widest row in font units before layout() breaks the line into two rows or truncates the
    * second row.
    */
   private static final int MAX_WIDTH = 216;

   /**
    * One laid-out word, or a whole row when there are too many words: its position in caption
    * space, its width and its slice of the karaoke timeline.
    */
   private static final class Word {

      final String text;
      final float x, y, center, width;
      final int start, weight;
      /**
       * Glyph sample points as x,y pairs, filled by layout() only for the star styles and left
       * null otherwise.
       */
      float[] stars;

      Word(String text, float x, float y, float width, int start) {

         this.text = text;
         this.x = x;
         this.y = y;
         // Horizontal midpoint; render() and stars() use it both as the translation point and as
         // the parabola argument.
         this.center = x + width / 2F;
         this.width = width;
         this.start = start;
         // Karaoke weight is the code point count with a floor of 2, so a one-letter word still
         // gets a visible slot: "I" weighs 2 and "hello" weighs 5.
         this.weight = Math.max(2, text.codePointCount(0, text.length()));
      }
   }

   /**
    * displayed is the line currently shown; cachedText is the text that layout() last built words
    * from.
    */
   private String displayed = "", cachedText;
   /**
    * Fade level from 0 to 1; it must reach 0 before a new line is entered.
    */
   private float visibility;
   private float heading;
   private float progress;
   /**
    * Nano time of the previous frame; 0 means there was none, so the next delta is 0.
    */
   private long lastFrame;
   private long enteredAt;
   /**
    * False until enter() first sets heading after clear(); while false the camera yaw is taken
    * directly.
    */
   private boolean anchored;
   private WorldClient world;
   private MusicLyrics.Track track;
   private SmoothFont font;
   private Word[] words = NO_WORDS;
   /**
    * Sum of all word weights, i.e. the length of the karaoke timeline that progress is scaled
    * onto.
    */
   private int weight;
   /**
    * cachedStyle starts at -1, so the first layout counts as a style change and sets enteredAt.
    */
   private int displayWidth, displayHeight, guiScale, cachedStyle = -1;
   /**
    * Clip-plane buffers are reused for every word instead of being allocated each frame.
    */
   private final DoubleBuffer clipLeft = BufferUtils.createDoubleBuffer(4), clipRight = BufferUtils.createDoubleBuffer(4);

   /**
    * Resets fade and anchoring and forgets world and track; the cached layout stays and is rebuilt
    * only if the text differs.
    */
   void clear() {
      displayed = "";
      visibility = 0F;
      lastFrame = 0;
      anchored = false;
      world = null;
      track = null;
   }

   void render(RenderWorldLastEvent event, String line, float position, MusicLyrics.Track currentTrack) {

      Minecraft mc = Minecraft.func_71410_x();
      Entity camera = mc.func_175606_aa();
      // Draws only with a camera entity, a loaded world whose dimension check returns 0 and the
      // two option fields in the tested states; otherwise it resets and skips the frame.
      if (camera == null || mc.field_71441_e == null || mc.field_71441_e.field_73011_w.func_177502_q() != 0 || mc.field_71474_y.field_74319_N || mc.field_71474_y.field_74320_O != 0) {
         clear();
         return;
      }

      // A world or track switch drops the old line at once instead of fading it out.
      if (this.world != mc.field_71441_e || this.track != currentTrack) {
         clear();
         this.world = mc.field_71441_e;
         this.track = currentTrack;
      }

      long now = System.nanoTime();
      // Frame time in seconds, capped at 0.1 s so a stall does not jump the fades; a 16 ms frame
      // gives 0.016.
      float delta = lastFrame == 0 ? 0F : Math.min(0.1F, (now - lastFrame) / 1000000000F);
      lastFrame = now;

      // Yaw is interpolated using the wrapped difference, so crossing ±180° does not spin the
      // caption the long way round.
      float cameraYaw = camera.field_70126_B + MathHelper.func_76142_g(camera.field_70177_z - camera.field_70126_B) * event.partialTicks;

      boolean animate = Design.animations();
      if (!animate) {
         // Animations off: hard cut between lines, no crossfade.
         if (!line.equals(this.displayed)) {
            enter(line, cameraYaw, now);
         }
         this.visibility = line.isEmpty() ? 0F : 1F;
         this.progress = position;
      } else if (!line.equals(this.displayed)) {
         // The old line fades out over 0.22 s, and the new one is entered only once it is fully
         // gone, so text never swaps while visible.
         this.visibility = Math.max(0F, this.visibility - delta / 0.22F);
         if (this.visibility == 0F) {
            enter(line, cameraYaw, now);
            this.progress = position;
         }
      } else if (!this.displayed.isEmpty()) {
         // Fades in over 0.48 s; at 0.016 s per frame that is about 0.033 per frame, roughly 30
         // frames.
         this.visibility = Math.min(1F, this.visibility + delta / 0.48F);
         this.progress = position;
      }
      // Below 2 % visibility nothing is drawn and layout() is not run.
      if (this.visibility <= 0.02F || this.displayed.isEmpty()) {
         return;
      }

      // The caption follows the camera yaw; while animating it trails behind by at most 8°.
      float wrongWay = MathHelper.func_76142_g(cameraYaw - this.heading);
      // The remaining gap shrinks by exp(-10·delta) per frame, about 15 % for a 16 ms frame, and
      // is clamped to ±8°; without animations the gap is 0 and the caption locks to the camera.
      heading = cameraYaw - Math.max(-8F, Math.min(8F, animate ? wrongWay * (float)Math.exp(-delta * 10F) : 0F));
      float opacity = this.visibility;

      // Save the GL state this pass changes so it can be restored afterwards.
      final boolean savedDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
      final boolean savedAlphaTest = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
      final boolean savedBlend = GL11.glIsEnabled(GL11.GL_BLEND);
      final boolean savedTexture2D = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
      final int savedTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
      final int savedBlendSrc = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
      final int savedBlendDst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
      final int savedBlendSrcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
      final int savedBlendDstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
      GlStateManager.func_179094_E();
      GL11.glPushAttrib(
          GL11.GL_CURRENT_BIT | GL11.GL_POINT_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_VIEWPORT_BIT
              | GL11.GL_TRANSFORM_BIT | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_TEXTURE_BIT);
      try {
         // layout() runs inside the try, so the matrix and attributes are popped even if measuring
         // throws.
         layout();

         double arc = Math.toRadians(heading);
         // Placed 38 units out along the heading and 8.2 above the eye offset, then turned to face
         // back along the heading and tipped 12.2° about x.
         GlStateManager.func_179137_b(-Math.sin(arc) * 38D, camera.func_70047_e() + 8.2D, Math.cos(arc) * 38D);
         GlStateManager.func_179114_b(-heading, 0F, 1F, 0F);
         GlStateManager.func_179114_b(12.2F, 1F, 0F, 0F);
         // Negative x and y scale flips the font's y-down screen coordinates into world space at
         // 0.205 units per font unit.
         GlStateManager.func_179152_a(-0.205F, -0.205F, 0.205F);
         // Depth writes are off, so the overlapping outline and halo copies do not hide each
         // other, while the LEQUAL depth test still hides the caption behind nearer geometry.
         GlStateManager.func_179132_a(false);
         GL11.glEnable(GL11.GL_DEPTH_TEST);
         GL11.glDepthFunc(GL11.GL_LEQUAL);
         GL11.glDisable(GL11.GL_LIGHTING);
         GL11.glDisable(GL11.GL_FOG);
         GL11.glDisable(GL11.GL_CULL_FACE);

         // Colours blend between their night and day tones with the sky's daylight.
         float day = AtmosphereSky.captionDaylight(mc.field_71441_e, event.partialTicks);
         int style = MusicLyrics.SKY_STYLE.index();
         // Style index to effects: 0 gel and gleam, 1 gel, 2 stars, 3 gleam, 4 bow, 5 all four.
         boolean gel = style == 0 || style == 1 || style == 5;
         boolean moonGleam = style == 0 || style == 3 || style == 5;
         boolean bow = style == 4 || style == 5;
         boolean stars = style == 2 || style == 5;
         int mat = Render.mix(-985606, -722692, day);
         int mark = Render.mix(-4069388, -2822665, day);
         // Caret on the weight timeline: progress 0.5 with a total weight of 20 puts it at 10.
         float caret = Math.max(0F, Math.min(1F, progress)) * weight;
         float eventAge = (now - enteredAt) / 1000000000F;

         // Stars are drawn only in the first 0.85 s after a line enters, the point where stars()
         // has faded them to zero.
         if (stars && animate && eventAge < 0.85F) {
            stars(eventAge, opacity, mc.field_71440_d, bow);
         }

         for (Word word : words) {
            // Words fade in from left to right, each over 0.38 s.
            float reveal = animate ? smooth((eventAge - (108F + word.center) * 0.0007F) / 0.38F) : 1F;
            // Triangle peaking at the word's timeline midpoint and reaching 0 at weight+2 away:
            // start 4, weight 4 and caret 6 give 1, caret 9 gives 1 − 3/6 = 0.5.
            float karaoke = MusicLyrics.KARAOKE.on()
                   ? Math.max(0F, 1F - Math.abs(caret - (word.start + word.weight / 2F)) / (word.weight + 2))
                   : 0F;
            // Fraction of the word already passed by the caret, used to place the gleam band.
            float traversed = Math.max(0F, Math.min(1F, (caret - word.start) / word.weight));
            float ch = karaoke;
            float alpha = opacity * reveal;
            int face = Render.mix(mat, mark, 0.22F + 0.28F * ch);

            // Words sit on a parabola; the arc styles also tilt each word along the local slope.
            if (bow) {
               // Bow styles tint the face towards a fixed colour, more strongly while the caption
               // is fading.
               face = Render.mix(face, -668759, (1F - visibility) * 0.6F + 0.12F);
            }
            float arcBend = bow ? 0.0005F : 0.00013F;
            GlStateManager.func_179094_E();
            try {
               // The baseline shifts by centre² × arcBend: centre 100 with the bow bend 0.0005
               // moves the word 5 units.
               GlStateManager.func_179109_b(word.center, word.y + word.center * word.center * arcBend, 0F);
               if (bow) {
                  // Tilt is atan of the parabola's slope 2·bend·centre, so each word lies along
                  // the curve.
                  GlStateManager.func_179114_b((float)Math.toDegrees(Math.atan(2F * arcBend * word.center)), 0F, 0F, 1F);
               }
               float base = -word.width / 2F;
               if (gel) {
                  // Faint offset copies form a soft halo around the word.
                  draw(word.text, base - 1.4F, -0.6F, mark, 26F * alpha);
                  draw(word.text, base + 1.4F, 0.6F, mark, 26F * alpha);
                  draw(word.text, base, -1.1F, mat, 22F * alpha);
                  draw(word.text, base, 1.1F, mat, 22F * alpha);
               }

               // Dark outline, slightly heavier below.
               draw(word.text, base - 0.55F, 0F, -15456968, 132F * alpha);
               draw(word.text, base + 0.55F, 0F, -15456968, 132F * alpha);
               draw(word.text, base, -0.55F, -15456968, 132F * alpha);
               draw(word.text, base, 0.65F, -15456968, 160F * alpha);

               // With stars, the body brightens while the stars gather.
               float spelled = stars && animate ? 0.6F + 0.4F * smooth(eventAge / 0.65F) : 1F;
               // Body alpha reaches 248 at the karaoke peak, scaled down by spelled while stars
               // gather.
               draw(word.text, base, 0F, face, (224F + 24F * ch) * alpha * spelled);

               if (moonGleam && ch > 0.05F) {
                  // Bright gleam clipped to a narrow band at the karaoke position.
                  float traversedX = base + word.width * traversed;
                  clipLeft.clear();
                  // Plane (1,0,0,−(t−2.3)) keeps x ≥ t−2.3 and the next keeps x ≤ t+2.3, a band
                  // 4.6 units wide around the caret; both are set under the word's matrix, so they
                  // move with it.
                  clipLeft.put(1D).put(0D).put(0D).put(-(traversedX - 2.3F)).flip();
                  clipRight.clear();
                  clipRight.put(-1D).put(0D).put(0D).put(traversedX + 2.3F).flip();
                  GL11.glClipPlane(GL11.GL_CLIP_PLANE0, clipLeft);
                  GL11.glClipPlane(GL11.GL_CLIP_PLANE1, clipRight);
                  GL11.glEnable(GL11.GL_CLIP_PLANE0);
                  GL11.glEnable(GL11.GL_CLIP_PLANE1);
                  try {
                     draw(word.text, base - 0.4F, 0F, mark, 45F * alpha);
                     draw(word.text, base + 0.4F, 0F, mark, 45F * alpha);
                     draw(word.text, base, 0F, 0xFFFFFFFF, 255F * alpha);
                  } finally {
                     // Disabled in finally so later words and later rendering are not clipped.
                     GL11.glDisable(GL11.GL_CLIP_PLANE0);
                     GL11.glDisable(GL11.GL_CLIP_PLANE1);
                  }
               }
            } finally {
               GlStateManager.func_179121_F();
            }
         }
      } finally {
         GlStateManager.func_179132_a(savedDepthMask);
         GL11.glPopAttrib();
         GlStateManager.func_179144_i(savedTexture);
         GlStateManager.func_179120_a(savedBlendSrc, savedBlendDst, savedBlendSrcA, savedBlendDstA);
         if (savedBlend) GlStateManager.func_179147_l(); else GlStateManager.func_179084_k();
         if (savedTexture2D) GlStateManager.func_179098_w(); else GlStateManager.func_179090_x();
         if (savedAlphaTest) GlStateManager.func_179141_d(); else GlStateManager.func_179118_c();
         GlStateManager.func_179117_G();
         GlStateManager.func_179121_F();
      }
   }

   /** Shows a new line; re-anchors the heading when first shown or after the camera turned more than 50°. */
   private void enter(String line, float cameraYaw, long now) {
      this.displayed = line;
      this.enteredAt = now;
      // Empty lines keep the previous heading, so a gap between lines does not move the caption.
      if (!line.isEmpty() && (!this.anchored || Math.abs(MathHelper.func_76142_g(cameraYaw - this.heading)) > 50F)) {
         this.heading = cameraYaw;
         this.anchored = true;
      }
   }

   private float width(String text) {
      // Falls back to the game's font renderer when no caption font is set, matching draw().
      return font == null ? Minecraft.func_71410_x().field_71466_p.func_78256_a(text) : font.width(text);
   }

   /**
    * Returns the longest code-point prefix end whose width fits within max, measuring each growing
    * prefix; 0 if even the first character is too wide.
    */
   private int fittingEnd(String text, float max) {
      int end = 0;
      while (end < text.length()) {
         int next = text.offsetByCodePoints(end, 1);
         if (width(text.substring(0, next)) > max) {
            break;
         }
         end = next;
      }
      return end;
   }

   /** Measures, breaks and lays out both rows; rebuilt only when line, font, viewport or style change. */
   private void layout() {
      Minecraft mc = Minecraft.func_71410_x();
      SmoothFont current = SmoothFont.captions(MusicLyrics.HANDWRITING.on());
      // Skips the rebuild when text, font, display size, GUI scale and style all match the cached
      // values.
      if (displayed.equals(cachedText) && font == current
             && displayWidth == mc.field_71443_c && displayHeight == mc.field_71440_d
             && guiScale == mc.field_71474_y.field_74335_Z && cachedStyle == MusicLyrics.SKY_STYLE.index()) {
         return;
      }
      cachedText = displayed;
      font = current;
      // A style change restarts the reveal.
      if (cachedStyle != MusicLyrics.SKY_STYLE.index()) {
         enteredAt = System.nanoTime();
      }
      cachedStyle = MusicLyrics.SKY_STYLE.index();
      displayWidth = mc.field_71443_c;
      displayHeight = mc.field_71440_d;
      guiScale = mc.field_71474_y.field_74335_Z;

      // Drops a 5-character tag prefix so the tag is not shown.
      String spoken = displayed.startsWith("[KI] ") || displayed.startsWith("[AI] ")
             ? displayed.substring(5) : displayed;
      // Removes § formatting codes with the character after each, and collapses runs of
      // whitespace.
      spoken = spoken.replaceAll("§.", "").replaceAll("\\s+", " ").trim();

      String upper = spoken, lower = "";
      if (width(spoken) > MAX_WIDTH) {
         // One break, its position chosen for balance: the first row must fit the width, and the
         // size difference is penalised at 15 % so roughly equal rows win.
         int seam = -1;
         float best = Float.MAX_VALUE;
         for (int space = spoken.indexOf(' '); space >= 0; space = spoken.indexOf(' ', space + 1)) {
            float head = width(spoken.substring(0, space));
            float tail = width(spoken.substring(space + 1));
            // Head 180 and tail 120 cost 180 + 9 = 189, while 150 and 150 cost 150, so the
            // balanced split wins.
            float cost = Math.max(head, tail) + Math.abs(head - tail) * 0.15F;
            if (head <= MAX_WIDTH && cost < best) {
               best = cost;
               seam = space;
            }
         }
         // No space gave a fitting first row, so the split falls on the last character that fits.
         if (seam < 1) {
            seam = fittingEnd(spoken, MAX_WIDTH); // no fitting space — hard break on a character boundary
         }
         upper = spoken.substring(0, seam).trim();
         lower = spoken.substring(seam).trim();
         if (width(lower) > MAX_WIDTH) { // truncate the second row with an ellipsis
            // The ellipsis width is reserved first so the truncated row plus "…" still fits.
            lower = lower.substring(0, fittingEnd(lower, MAX_WIDTH - width("…"))).trim() + "…";
         }
      }

      List<Word> placed = new ArrayList<>();
      weight = 0;
      // A single row sits at y 0; two rows sit at −7 and +7.
      row(placed, upper, lower.isEmpty() ? 0F : -7F);
      if (!lower.isEmpty()) {
         row(placed, lower, 7F);
      }

      // Too many words: lay out each row as a single word instead.
      if (placed.size() > 24) {
         placed.clear();
         weight = 0;
         Word merged = new Word(upper, -width(upper) / 2F, lower.isEmpty() ? 0F : -7F, width(upper), 0);
         placed.add(merged);
         weight = merged.weight;
         if (!lower.isEmpty()) {
            Word tail = new Word(lower, -width(lower) / 2F, 7F, width(lower), weight);
            placed.add(tail);
            weight += tail.weight;
         }
      }

      words = placed.toArray(NO_WORDS);

      // Sample star points only for the styles that draw stars (2 and 5).
      if ((cachedStyle == 2 || cachedStyle == 5) && font != null) {
         for (Word word : words) {
            // 256 points per word when there are at most two words, including the merged case,
            // otherwise 32.
            word.stars = font.captionPoints(word.text, words.length <= 2 ? 256 : 32);
         }
      }
   }

   /** Draws the sampled glyph points as stars that gather into the words and then fade out. */
   private void stars(float age, float opacity, int screenHeight, boolean arc) {

      // Stars gather over 0.6 s and fade from 0.4 s over 0.45 s, reaching zero at 0.85 s.
      float reveal = smooth(age / 0.6F);
      float fade   = 1F - smooth((age - 0.4F) / 0.45F);

      GlStateManager.func_179090_x();
      GlStateManager.func_179147_l();
      // Standard alpha blending for the colour channels (GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA).
      GlStateManager.func_179120_a(770, 771, 1, 0);
      GlStateManager.func_179118_c();
      // Point size follows screen height, clamped to 1.8–4: 1080 pixels gives 3.
      GL11.glPointSize(Math.max(1.8F, Math.min(4F, screenHeight / 360F)));
      GL11.glBegin(GL11.GL_POINTS);
      for (int i = 0; i < words.length; i++) {
         Word word = words[i];
         if (word.stars == null) {
            continue;
         }

         float bend = arc ? 0.0005F : 0.00013F;
         float baseline = word.y + word.center * word.center * bend;
         double tilt = arc ? Math.atan(2F * bend * word.center) : 0D;
         float cosTilt = (float)Math.cos(tilt), sinTilt = (float)Math.sin(tilt);
         for (int point = 0; point < word.stars.length; point += 2) {
            // The seed depends only on word index and point, so each star's scatter direction
            // stays fixed from frame to frame and only shrinks as reveal grows, from 4 units down
            // to 0.
            float seed = (i + 1) * 17 + point * 2.41F;
            float spread = (1F - reveal) * 4F;
            float x = word.stars[point] - word.width / 2F + (float)Math.sin(seed) * spread;
            float y = word.stars[point + 1] + (float)Math.cos(seed * 1.7F) * spread;
            GL11.glColor4f(0.8F, 0.94F, 1F, opacity * fade * (0.65F + 0.35F * reveal));
            // Rotates by the tilt and shifts onto the parabola, matching the transform render()
            // applies to the word text.
            GL11.glVertex3f(word.center + cosTilt * x - sinTilt * y, baseline + sinTilt * x + cosTilt * y, -0.01F);
         }
      }
      GL11.glEnd();
      GlStateManager.func_179098_w();
   }

   private void row(List<Word> placed, String line, float baseline) {
      // The row is centred by starting at −width/2; each word's start is the running weight, so
      // weight must be reset before the first row.
      float x = -width(line) / 2F;
      float space = width(" ");
      for (String token : line.split(" ")) {
         if (!token.isEmpty()) {
            float w = width(token);
            Word word = new Word(token, x, baseline, w, weight);
            placed.add(word);
            weight += word.weight;
            x += w + space;
         }
      }
   }

   private void draw(String text, float x, float y, int rgb, float alpha) {
      // Alpha is on a 0–255 scale; copies rounding below 4 are skipped entirely.
      int traced = Math.round(alpha);
      if (traced < 4) {
         return;
      }
      rgb = Render.withAlpha(rgb, traced);
      if (font == null) {
         Minecraft.func_71410_x().field_71466_p.func_175065_a(text, x, y, rgb, false);
      } else {
         font.draw(text, x, y, rgb, false);
      }
   }

   /**
    * Smoothstep on a clamped input: 0.5 gives 0.5 and 0.25 gives 0.15625.
    */
   private static float smooth(float t) {
      t = Math.max(0F, Math.min(1F, t));
      return t * t * (3F - 2F * t);
   }
}
