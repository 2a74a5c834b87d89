/*
 * Builds the parallel clip tables for every emote and computes each clip's blend weight and pose.
 * IDS, NAMES (German), ENGLISH and DURATION share one index: the 18 built-in clips sit at 0 to 17,
 * the EmoteCollection clips come next, and eight more clips follow at the end. weight gives a
 * clip's fade-in and fade-out envelope at a given time. sample writes the clip's pose values into
 * a caller-supplied array and hands collection indices to EmoteCollection. A DURATION of zero
 * marks a clip that loops with no fade-out, and smooth is the easing curve used throughout.
 */
package de.dranetor.client.module.general;

import java.util.Arrays;

public final class EmoteAnimation {
   /**
    * All three name tables are concatenated in the same order, so one index names the same clip in
    * each; a new clip must go at the same position in IDS, NAMES, ENGLISH and the durations.
    */
   public static final String[] IDS = EmoteAnimation.append(
      EmoteAnimation.append(
         new String[]{
            "wave", "cheer", "dab", "salute", "clap", "facepalm", "tpose", "dance", "bow", "shrug", "thumbsup", "jumpingjack",
            "gg", "atelier_wave", "victory", "heart", "stretch", "sidestep"
         },
         EmoteCollection.IDS
      ),
      new String[]{
         "rank_star", "rank_crystal", "rank_phoenix", "rank_victory", "rank_orbit", "rank_ascend", "duo_highfive_host", "duo_highfive_guest"
      }
   );
   public static final String[] NAMES = EmoteAnimation.append(
      EmoteAnimation.append(
         new String[]{
            "Winken", "Jubeln", "Dab", "Salutieren", "Klatschen", "Facepalm", "T-Pose", "Tanzen", "Verbeugen", "Schulterzucken", "Daumen hoch",
            "Hampelmann", "Good Game", "Hey, du!", "Kleiner Triumph", "Herzgruß", "Strecken", "Seitenschritt"
         },
         EmoteCollection.DE
      ),
      new String[]{
         "Sternengruß",
         "Kristall-Fokus",
         "Phönix-Gruß",
         "Siegeswelle",
         "Orbit-Schritt",
         "Ascend-Aufstieg",
         "High Five · links",
         "High Five · rechts"
      }
   );
   public static final String[] ENGLISH = EmoteAnimation.append(
      EmoteAnimation.append(
         new String[]{
            "Wave", "Cheer", "Dab", "Salute", "Clap", "Facepalm", "T-pose", "Dance", "Bow", "Shrug", "Thumbs up", "Jumping jack",
            "Good Game", "Hey, you!", "Little triumph", "Heart greeting", "Stretch", "Side step"
         },
         EmoteCollection.EN
      ),
      new String[]{
         "Star greeting",
         "Crystal focus",
         "Phoenix greeting",
         "Victory wave",
         "Orbit step",
         "Ascend rise",
         "High five · left",
         "High five · right"
      }
   );
   /**
    * Must stay declared after IDS, because durations() reads IDS.length during static
    * initialization and would hit a null array if this line moved above it.
    */
   public static final float[] DURATION = EmoteAnimation.durations();

   /**
    * Returns a new array with first's elements followed by more's, e.g. lengths 3 and 2 give
    * length 5 with more at indices 3 and 4.
    */
   private static String[] append(String[] first, String[] more) {
      String[] all = Arrays.copyOf(first, first.length + more.length);
      System.arraycopy(more, 0, all, first.length, more.length);
      return all;
   }

   private static float[] durations() {
      // Starts from the 18 built-in durations padded with zeros to the full clip count; the zero
      // entries (tpose, dance, jumpingjack, sidestep) are looping clips.
      float[] v = Arrays.copyOf(
         new float[]{3.4F, 3.4F, 2.6F, 3.2F, 3.4F, 3.2F, 0.0F, 0.0F, 3.2F, 2.8F, 3.0F, 0.0F, 3.8F, 4.0F, 4.2F, 4.8F, 5.8F, 0.0F},
         EmoteAnimation.IDS.length
      );
      // Indices 18 to 67 take their durations from EmoteCollection by local index, so this layout
      // expects the collection to supply 50 clips and the trailing eight to start at 68.
      for (int i = 18; i < 68; i++) {
         v[i] = EmoteCollection.duration(i - 18);
      }
      // The six rank clips at 68 to 73 get fixed durations, and the two high-five halves at 74 and
      // 75 share 3.4 seconds.
      System.arraycopy(new float[]{3.6F, 3.8F, 4.0F, 4.0F, 4.4F, 4.6F}, 0, v, 68, 6);
      v[75] = v[74] = 3.4F;
      return v;
   }

   private EmoteAnimation() {}

   /**
    * Clamps v to 0..1 and applies the quintic smootherstep 6v^5 - 15v^4 + 10v^3, whose slope is
    * zero at both ends; smooth(0.5) = 0.125 * (0.5 * -12 + 10) = 0.5. Inputs outside the range
    * saturate, so callers can pass raw ratios such as (d - time) / fade.
    */
   public static float smooth(float v) {
      v = Math.max(0.0F, Math.min(1.0F, v));
      return Math.max(0.0F, Math.min(1.0F, v * v * v * (v * (v * 6.0F - 15.0F) + 10.0F)));
   }

   /**
    * Returns 0 for an invalid clip or time, or once a finite clip has reached its duration;
    * otherwise it multiplies a fade-in by a fade-out that ends at the duration, and looping clips
    * skip the fade-out. Example: wave (clip 0, duration 3.4) at time 0.18 gives in = smooth(0.18 /
    * 0.36) = 0.5 and out = smooth(3.22 / 0.5) = 1, so the weight is 0.5.
    */
   public static float weight(int clip, float time, boolean reduced) {
      if (clip < 0 || clip >= EmoteAnimation.IDS.length || !Float.isFinite(time) || time < 0.0F) {
         return 0.0F;
      }
      float d = EmoteAnimation.DURATION[clip];
      if (d > 0.0F && time >= d) {
         return 0.0F;
      }
      // Fade-in lengths are 1.1 s for clip 17, 0.65 s for clips from 18 on, 0.7 s for 15 and 16,
      // and 0.36 s for the rest; clip 17 is tested first, so the 15-to-17 range only reaches 15
      // and 16.
      float in = EmoteAnimation.smooth(time / (clip == 17 ? 1.1F : (clip >= 18 ? 0.65F : (clip >= 15 && clip <= 17 ? 0.7F : 0.36F))));
      // Fade-out lengths are 0.7 s for clips from 18 on, 0.9 s for 15 to 17 and 0.5 s otherwise.
      float out = d <= 0.0F ? 1.0F : EmoteAnimation.smooth((d - time) / (clip >= 18 ? 0.7F : (clip >= 15 && clip <= 17 ? 0.9F : 0.5F)));
      return in * out;
   }

   /**
    * Multiplies clip 15's weight by the heart's own in and out ramps, while reduced motion keeps
    * only the clip weight. At time 1.0 the fade-in factor is smooth(0.35 / 0.7) = 0.5.
    */
   public static float heartVisibility(float time, boolean reduced) {
      if (!Float.isFinite(time) || time < 0.0F) {
         return 0.0F;
      }
      // The heart fades in after the gesture begins and fades out before the clip ends.
      return EmoteAnimation.weight(15, time, reduced) * (reduced ? 1.0F : EmoteAnimation.smooth((time - 0.65F) / 0.7F) * EmoteAnimation.smooth((4.1F - time) / 0.75F));
   }

   /**
    * Rises from 0 at 1.4 s to 1 at 2.2 s, holds 1 until 3.0 s and falls back to 0 at 3.8 s; sample
    * (clip 15) and EmoteHeart pass it the same time, so the pose and the heart move together.
    */
   static float heartPresent(float time) {
      return EmoteAnimation.smooth((time - 1.4F) / 0.8F) * EmoteAnimation.smooth((3.8F - time) / 0.8F);
   }

   /**
    * Overwrites p with the clip's pose at time, and every entry the clip does not set stays 0;
    * invalid input leaves p all zero. The built-in branches write indices up to 17, so p must be
    * at least 18 long.
    */
   public static void sample(int clip, float time, boolean reduced, float[] p) {
      Arrays.fill(p, 0.0F);
      if (clip < 0 || clip >= EmoteAnimation.IDS.length || !Float.isFinite(time) || time < 0.0F) {
         return;
      }
      // Collection clips are delegated by local index, e.g. clip 20 becomes EmoteCollection index
      // 2.
      if (clip >= 18 && clip < 68) {
         EmoteCollection.sample(clip - 18, time, reduced, p);
         return;
      }
      // Reduced motion freezes the pose at a fixed time: 1.8 s for 15 to 17 and 1.15 s otherwise.
      // Otherwise the other clips begin moving only after their 0.36 s fade-in, while 15 to 17 use
      // raw time, which keeps clip 15 in step with heartPresent and EmoteHeart.
      float t = reduced ? ((clip >= 15 && clip <= 17) ? 1.8F : 1.15F) : Math.max(0.0F, time - ((clip >= 15 && clip <= 17) ? 0.0F : 0.36F));
      // s is a shared oscillator for the branches that read it, and a is reassigned in each branch
      // as its amplitude or envelope.
      float s = (float) Math.sin(t * 5.2D), a;
      switch (clip) {
         // Clip 13 reuses the wave pose, then overrides p[1] and adds p[9].
         case 0, 13 -> {
            p[8] = 2.62F + (float) Math.sin(t * 6.8D) * 0.22F;
            p[6] = -0.18F;
            p[1] = -0.12F;
            p[2] = -0.055F;
            p[5] = -0.035F;
            p[11] = -0.06F;
            if (clip == 13) {
               p[1] = -0.18F + (float) Math.sin(t * 2.0F) * 0.08F;
               p[9] = -0.15F;
            }
         }
         case 1, 14 -> {
            // Clip 14 eases into the same raised pose over 0.7 s of t, while clip 1 starts fully
            // raised.
            a = clip == 14 ? EmoteAnimation.smooth(t / 0.7F) : 1.0F;
            p[6] = p[9] = -2.72F * a;
            p[8] = 0.42F * a;
            p[11] = -0.42F * a;
            p[0] = -0.16F * a;
            p[3] = -0.045F * a;
            if (clip == 14) {
               p[4] = 0.1F * a;
            }
            // Reduced motion leaves out the s-driven sway terms.
            if (!reduced) {
               p[8] += s * 0.065F * a;
               p[11] -= s * 0.065F * a;
               p[2] = s * 0.025F;
            }
         }
         case 2 -> {
            a = reduced ? 1.0F : 1.0F + 0.025F * (float) Math.sin(t * 3.0F);
            p[6] = -0.65F * a;
            p[8] = 2.18F;
            p[9] = -1.95F;
            p[10] = 0.95F;
            p[0] = 0.38F;
            p[1] = 0.55F;
            p[4] = -0.12F;
            p[5] = 0.08F;
         }
         case 3 -> {
            p[6] = -2.48F;
            p[7] = -0.62F;
            p[8] = 0.15F;
            p[0] = -0.07F + 0.08F * (float) Math.sin(t * 2.4D);
            p[9] = 0.06F;
            p[12] = -0.045F;
            p[15] = 0.045F;
         }
         case 4 -> {
            // (1 - cos) / 2 oscillates between 0 and 1 and starts at 0, so the pose opens from its
            // rest values at t = 0.
            a = (1.0F - (float) Math.cos(t * 6.4F)) * 0.5F;
            p[9] = p[6] = -1.34F;
            p[7] = -0.1F - a * 0.38F;
            p[10] = 0.1F + a * 0.38F;
            p[0] = 0.08F + a * 0.035F;
            p[3] = a * 0.035F;
            p[12] = p[15] = -0.025F * a;
         }
         case 5 -> {
            p[6] = -2.3F;
            p[7] = -0.6F;
            p[0] = 0.35F;
            p[1] = -0.1F;
            p[2] = 0.055F;
            p[3] = 0.045F;
            p[5] = 0.025F;
            p[9] = 0.08F;
         }
         case 6 -> {
            // A fixed pose of plus and minus pi/2 with no time dependence, matching this clip's
            // zero (looping) duration.
            p[8] = 1.5707963F;
            p[11] = -1.5707963F;
         }
         case 7 -> {
            p[6] = -1.3F + s * 0.48F;
            p[9] = -1.3F - s * 0.48F;
            p[8] = 0.4F + s * 0.08F;
            p[11] = -0.4F + s * 0.08F;
            p[12] = s * 0.3F;
            p[15] = -s * 0.3F;
            p[14] = 0.05F;
            p[17] = -0.05F;
            p[1] = -s * 0.1F;
            p[2] = s * 0.07F;
            p[4] = s * 0.16F;
            p[5] = -s * 0.07F;
         }
         case 8 -> {
            // The envelope reaches 1 after 0.55 s of t and returns to 0 at t = 2.4, i.e. time
            // 2.76, before the 3.2 s duration ends the clip.
            a = EmoteAnimation.smooth(t / 0.55F) * EmoteAnimation.smooth((2.4F - t) / 0.55F);
            p[0] = 0.38F * a;
            p[3] = 0.24F * a;
            p[6] = p[9] = 0.32F * a;
            p[8] = 0.07F;
            p[11] = -0.07F;
         }
         case 9 -> {
            p[9] = p[6] = -0.6F;
            p[7] = 0.48F;
            p[10] = -0.48F;
            p[8] = 0.7F;
            p[11] = -0.7F;
            p[2] = -0.11F;
            p[1] = 0.06F * (float) Math.sin(t * 2.4D);
            p[5] = 0.025F;
         }
         case 10 -> {
            p[6] = -1.66F;
            p[7] = -0.25F;
            p[8] = 0.05F;
            p[0] = -0.1F + 0.06F * (float) Math.sin(t * 2.8D);
            p[4] = -0.06F;
            p[9] = 0.07F;
         }
         case 11 -> {
            a = (1.0F - (float) Math.cos(t * 4.6F)) * 0.5F;
            p[8] = 0.12F + a * 2.55F;
            // Mirrored entries are copied with the opposite sign so both sides stay symmetric.
            p[11] = -p[8];
            p[14] = 0.03F + a * 0.28F;
            p[17] = -p[14];
            p[0] = -0.045F * a;
            p[3] = 0.025F * a;
         }
         case 12 -> {
            // The envelope returns to 0 at t = 2.85 (time 3.21), before the 3.8 s duration.
            a = EmoteAnimation.smooth(t / 0.65F) * EmoteAnimation.smooth((2.85F - t) / 0.7F);
            p[6] = p[9] = -0.95F * a;
            p[7] = -0.28F * a;
            p[10] = 0.28F * a;
            p[8] = 0.18F * a;
            p[11] = -0.18F * a;
            p[0] = 0.2F * a;
            p[3] = 0.12F * a;
         }
         case 15 -> {
            // Runs on raw time, so the pose is full from 1.05 s to 3.35 s and zero at 4.45 s,
            // ahead of the 4.8 s duration; present then shifts the pose while the heart is held
            // out.
            a = EmoteAnimation.smooth(t / 1.05F) * EmoteAnimation.smooth((4.45F - t) / 1.1F);
            float present = EmoteAnimation.heartPresent(t);
            p[6] = p[9] = (-1.25F - 0.24F * present) * a;
            p[7] = (-0.64F + 0.08F * present) * a;
            p[10] = (0.64F - 0.08F * present) * a;
            p[8] = 0.1F * a;
            p[11] = -0.1F * a;
            p[0] = (0.08F + 0.04F * present) * a;
            p[2] = -0.055F * a;
            p[3] = -0.025F * a;
         }
         case 16 -> {
            // Slow 1.45 s ramps on raw time reach zero at 5.35 s, before the 5.8 s duration.
            a = EmoteAnimation.smooth(t / 1.45F) * EmoteAnimation.smooth((5.35F - t) / 1.45F);
            p[6] = p[9] = -2.8F * a;
            p[8] = 0.36F * a;
            p[11] = -0.36F * a;
            p[0] = -0.18F * a;
            p[3] = -0.055F * a;
            p[4] = (float) Math.sin(t * 0.95F) * 0.07F * a;
            p[1] = -p[4] * 0.4F;
            p[12] = 0.025F * a;
            p[15] = -0.025F * a;
         }
         case 17 -> {
            a = (float) Math.sin(t * 2.6F);
            // o lags a by 0.15 rad, so the entries driven by o trail those driven by a.
            float o = (float) Math.sin(t * 2.6F - 0.15F);
            p[12] = a * 0.27F;
            p[15] = -a * 0.27F;
            p[14] = 0.085F;
            p[17] = -0.085F;
            p[6] = -0.38F - o * 0.24F;
            p[9] = -0.38F + o * 0.24F;
            p[8] = 0.16F;
            p[11] = -0.16F;
            p[4] = a * 0.11F;
            p[5] = -a * 0.045F;
            p[1] = -a * 0.09F;
            p[2] = a * 0.025F;
         }
         case 68 -> {
            // Rank clips 68, 69, 71 and 73 ease in over t and then hold, leaving the fade-out to
            // weight.
            a = EmoteAnimation.smooth(t / 0.7F);
            p[6] = -2.15F * a;
            p[8] = 0.64F * a;
            p[9] = -0.8F * a;
            p[11] = -0.27F * a;
            p[1] = -0.16F * a;
            p[0] = -0.09F * a;
            if (!reduced) {
               p[7] = (float) Math.sin(t * 2.4D) * 0.19F * a;
               p[3] = (float) Math.sin(t * 1.2D) * 0.025F * a;
            }
         }
         case 69 -> {
            a = EmoteAnimation.smooth(t / 0.7F);
            p[6] = p[9] = -1.3F * a;
            p[7] = -0.46F * a;
            p[10] = 0.46F * a;
            p[0] = 0.16F * a;
            p[8] = (0.18F + (reduced ? 0.0F : (float) Math.sin(t * 2.1D) * 0.075F)) * a;
            p[11] = -p[8];
            p[3] = -0.035F * a;
         }
         case 70 -> {
            // Under reduced motion the oscillator is pinned at 0.72, so the pose does not move.
            a = reduced ? 0.72F : (float) (0.5D - 0.5D * Math.cos(t * 2.4D));
            p[8] = (0.74F + a * 0.78F) * EmoteAnimation.smooth(t / 0.6F);
            p[11] = -p[8];
            p[6] = p[9] = -0.33F;
            p[0] = -0.11F;
            p[3] = -0.04F;
            if (!reduced) {
               p[2] = (float) Math.sin(t * 1.2D) * 0.025F;
            }
         }
         case 71 -> {
            a = EmoteAnimation.smooth(t / 0.7F);
            p[6] = -2.5F * a;
            p[9] = -2.05F * a;
            p[8] = (0.48F + (reduced ? 0.0F : (float) Math.sin(t * 2.8D) * 0.18F)) * a;
            p[11] = -0.59F * a;
            p[0] = -0.09F * a;
            p[5] = reduced ? 0.0F : (float) Math.sin(t * 1.6D) * 0.028F * a;
         }
         case 72 -> {
            a = reduced ? 0.35F : (float) Math.sin(t * 2.6F);
            p[6] = -1.15F + a * 0.44F;
            p[9] = -1.15F - a * 0.44F;
            p[8] = 0.48F;
            p[11] = -0.48F;
            p[12] = a * 0.25F;
            p[15] = -a * 0.25F;
            p[4] = a * 0.085F;
            p[2] = a * 0.05F;
            p[13] = -0.035F * a;
            p[16] = 0.035F * a;
         }
         case 73 -> {
            a = EmoteAnimation.smooth(t / 1.65F);
            p[6] = p[9] = -0.35F - a * 2.15F;
            p[8] = 0.18F + a * 0.4F;
            p[11] = -p[8];
            p[0] = -0.18F * a;
            p[3] = -0.065F * a;
            if (!reduced) {
               p[1] = (float) Math.sin(t * 1.6D) * 0.075F * a;
               p[5] = (float) Math.sin(t * 1.6D) * 0.025F * a;
            }
         }
         case 74, 75 -> {
            // Both high-five halves share one envelope and differ only in which entry gets -pi/2;
            // the envelope reaches 0 at t = 2.7 (time 3.06), inside their 3.4 s duration.
            a = EmoteAnimation.smooth(t / 0.85F) * EmoteAnimation.smooth((2.7F - t) / 0.85F);
            if (clip == 74) {
               p[6] = -1.5707964F * a;
            } else {
               p[9] = -1.5707964F * a;
            }
            p[0] = -0.07F * a;
         }
         default -> {
         }
      }
   }
}
