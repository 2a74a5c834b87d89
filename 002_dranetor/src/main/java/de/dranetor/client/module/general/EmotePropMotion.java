/*
 * Times the prop visuals of the collection clips (18 to 67): which clips have one, a 0-to-1
 * progress phase and an opacity. Clips out of range and invalid times give 0.
 */
package de.dranetor.client.module.general;

/** Timing of the prop visuals for the collection emote clips. */
final class EmotePropMotion {
   private EmotePropMotion() { }

   static boolean hasVisual(int clip) {
      return switch (clip) {
         case 21, 22, 26, 27, 29, 30, 31, 33, 35, 37, 38, 41, 43, 46, 54, 56, 57, 58, 59, 60, 61, 62, 63, 64, 66, 67 -> true;
         default -> false;
      };
   }

   static float phase(int clip, float time, boolean reduced) {
      if (clip < 18 || clip >= 68 || !Float.isFinite(time) || time < 0.0F) return 0.0F;
      if (reduced) return 0.35F;
      float period = EmoteCollection.cycleSeconds(clip - 18);
      float t = Math.max(0.0F, time - 0.36F);
      // Looping clips repeat the phase each cycle, while finite clips ramp to 1 over period - 0.86
      // s and then hold. For example, a looping clip with period 2 at time 2.36 gives t = 2.0 and
      // phase 0.
      return EmoteAnimation.DURATION[clip] == 0.0F ? (t % period) / period : Math.min(1.0F, t / (period - 0.86F));
   }

   static float alpha(int clip, float time, boolean reduced) {
      if (clip < 18 || clip >= 68 || !Float.isFinite(time) || time < 0.0F) return 0.0F;
      // Props follow the clip weight and also fade in from 0.55 s over 0.4 s.
      return EmoteAnimation.weight(clip, time, reduced) * EmoteAnimation.smooth((time - 0.55F) / 0.4F);
   }

   // Clips whose prop is held in the hands.
   static boolean occupiesHands(int clip) {
      return clip == 33 || clip == 57 || clip == 58 || clip == 59 || clip == 61 || clip == 62 || clip == 66;
   }
}
