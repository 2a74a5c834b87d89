/*
 * Holds fifty emote clips as parallel arrays of ids, German names, English names and one numeric
 * row per clip, and turns a clip index and a time into an 18-angle pose. Callers look up names by
 * index in IDS, DE and EN, ask duration or cycleSeconds for timing, and call sample each frame
 * with an array of at least 18 floats. Nothing here changes after class load, so every method is
 * static. An index out of range gives neutral results instead of an exception.
 */
package de.dranetor.client.module.general;

import java.util.Arrays;

/**
 * The emote collection: clips 18–67 of {@link EmoteAnimation}, addressed here by their own index
 * 0–49. Plain Java, so both parts of the client share it.
 *
 * <p>Every clip is a base pose plus sine motions. A pose has 18 channels, three angles (x, y, z in
 * radians) for head, body, right arm, left arm, right leg and left leg, in that order.
 */
public final class EmoteCollection {
   /**
    * Stable ids of the clips; the position in this array is the clip index used by duration,
    * cycleSeconds and sample, and DE and EN at the same position hold its display names, so all
    * four arrays must keep the same length and order.
    */
   public static final String[] IDS = {
      "point", "flex", "curtsy", "heart_send", "heart_hands", "floss", "wave_both", "headbang", "confused", "ponder",
      "laugh", "cry", "surprised", "blowkiss", "yawn", "lookout", "nod", "speechless", "headshake", "wish",
      "magic", "stomp", "twist", "heartbeat", "armcircles", "robot", "chicken", "crowdwave", "disco", "sway",
      "march", "sidestretch", "slowclap", "comeon", "fistpump", "lookaround", "whistle", "shy", "party", "guitar",
      "drums", "boxing", "gaming", "archer", "weights", "tightrope", "skate", "meditate", "flashlight", "sleep"
   };
   /**
    * German display names, one per IDS entry, in the same order.
    */
   public static final String[] DE = {
      "Zeigen", "Muskeln", "Knicks", "Herz senden", "Herzhände", "Floss", "Beidhändig winken", "Headbangen", "Hä?", "Grübeln",
      "Lachen", "Weinen", "Überrascht", "Kusshand", "Gähnen", "Ausschau", "Nicken", "Sprachlos", "Kopfschütteln", "Sternenwunsch",
      "Zauberei", "Stampfen", "Twist", "Herzklopfen", "Armkreisen", "Roboter", "Hühnertanz", "La-Ola", "Disco", "Schunkeln",
      "Marschieren", "Seitdehnung", "Langsamer Applaus", "Komm doch", "Faust hoch", "Umschauen", "Pfeifen", "Schüchtern", "Party", "Gitarre",
      "Schlagzeug", "Boxen", "Zocken", "Bogenschütze", "Gewichtheben", "Seiltanz", "Skaten", "Meditieren", "Taschenlampe", "Schlafen"
   };
   /**
    * English display names, one per IDS entry, in the same order.
    */
   public static final String[] EN = {
      "Point", "Flex", "Curtsy", "Send heart", "Heart hands", "Floss", "Two-hand wave", "Headbang", "Huh?", "Ponder",
      "Laugh", "Cry", "Surprised", "Blow a kiss", "Yawn", "Lookout", "Nod", "Speechless", "Head shake", "Star wish",
      "Magic", "Stomp", "Twist", "Heartbeat", "Arm circles", "Robot", "Chicken dance", "Crowd wave", "Disco", "Sway",
      "March", "Side stretch", "Slow clap", "Come on", "Fist pump", "Look around", "Whistle", "Shy", "Party", "Guitar",
      "Drums", "Boxing", "Gaming", "Archer", "Weightlifting", "Tightrope", "Skate", "Meditate", "Flashlight", "Sleep"
   };

   /**
    * Float copies of pi and pi/2 used in CLIPS as phases and base angles; a phase of HALF starts a
    * sine at its peak, a phase of -HALF at its trough.
    */
   private static final float PI = (float) Math.PI, HALF = PI / 2f;

   /**
    * One row per clip: duration in seconds (0 = loop), motion period in seconds, then groups of
    * five: channel, base angle, amplitude, harmonic and phase of the sine over the period.
    */
   private static final float[][] CLIPS = {
      {3.0f, 3.0f, 6, -1.55f, .05f, 2, 0, 7, -.12f, 0, 0, 0, 1, -.1f, 0, 0, 0, 4, -.1f, 0, 0, 0},
      {3.4f, 1.2f, 6, -.3f, 0, 0, 0, 8, 1.45f, .1f, 1, 0, 9, -.3f, 0, 0, 0, 11, -1.45f, .1f, 1, 0, 3, .1f, 0, 0, 0},
      {3.2f, 3.2f, 3, .2f, .2f, 1, -HALF, 12, .25f, 0, 0, 0, 15, -.35f, 0, 0, 0, 8, .25f, 0, 0, 0, 11, -.25f, 0, 0, 0},
      {4.0f, 4.0f, 6, -1.75f, .25f, 1, -HALF, 9, -1.75f, .25f, 1, -HALF, 7, -.45f, 0, 0, 0, 10, .45f, 0, 0, 0, 0, -.1f, 0, 0, 0},
      {3.6f, 3.6f, 6, -1.45f, 0, 0, 0, 9, -1.45f, 0, 0, 0, 7, -.6f, 0, 0, 0, 10, .6f, 0, 0, 0, 0, .08f, 0, 0, 0, 2, .06f, .04f, 2, 0},
      {0, .9f, 8, 0, .6f, 1, 0, 11, 0, .6f, 1, 0, 6, 0, .35f, 2, 0, 9, 0, .35f, 2, PI, 5, 0, -.08f, 1, 0, 14, 0, .08f, 1, 0, 17, 0, .08f, 1, 0},
      {3.4f, .9f, 8, 2.5f, .25f, 1, 0, 11, -2.5f, .25f, 1, 0, 0, -.15f, 0, 0, 0},
      {0, .6f, 0, .25f, .35f, 1, 0, 3, .08f, .06f, 1, 0, 6, -.5f, .1f, 1, 0, 9, -.5f, .1f, 1, 0},
      {3.8f, 1.6f, 2, .25f, .05f, 1, 0, 1, .1f, 0, 0, 0, 6, -2.2f, 0, 0, 0, 7, -.7f, 0, 0, 0, 8, .3f, .08f, 2, 0},
      {4.2f, 2.0f, 6, -1.9f, 0, 0, 0, 7, -.75f, 0, 0, 0, 9, -.55f, 0, 0, 0, 10, .7f, 0, 0, 0, 0, .15f, 0, 0, 0, 1, .15f, .12f, 1, 0},
      {3.4f, .5f, 0, -.3f, .08f, 1, 0, 3, -.08f, .05f, 1, 0, 6, -.45f, 0, 0, 0, 9, -.45f, 0, 0, 0, 8, .25f, 0, 0, 0, 11, -.25f, 0, 0, 0},
      {4.4f, 1.1f, 0, .35f, .04f, 2, 0, 6, -2.3f, 0, 0, 0, 9, -2.3f, 0, 0, 0, 7, -.55f, 0, 0, 0, 10, .55f, 0, 0, 0, 3, .12f, .03f, 1, 0},
      {3.0f, 3.0f, 0, -.2f, 0, 0, 0, 6, -.6f, 0, 0, 0, 9, -.6f, 0, 0, 0, 8, .9f, 0, 0, 0, 11, -.9f, 0, 0, 0, 3, -.12f, 0, 0, 0},
      {3.6f, 3.6f, 6, -2.2f, .55f, 1, -HALF, 7, -.4f, 0, 0, 0, 0, -.08f, 0, 0, 0},
      {4.0f, 4.0f, 6, -2.6f, .2f, 1, -HALF, 9, -2.6f, .2f, 1, -HALF, 8, .5f, 0, 0, 0, 11, -.5f, 0, 0, 0, 0, -.35f, 0, 0, 0, 3, -.08f, 0, 0, 0},
      {0, 2.4f, 6, -2.05f, 0, 0, 0, 9, -2.05f, 0, 0, 0, 7, -.45f, 0, 0, 0, 10, .45f, 0, 0, 0, 1, 0, .35f, 1, 0, 4, 0, .2f, 1, 0},
      {2.6f, .7f, 0, .12f, .22f, 1, 0},
      {3.4f, 3.4f, 6, -.25f, 0, 0, 0, 9, -.25f, 0, 0, 0, 8, .3f, 0, 0, 0, 11, -.3f, 0, 0, 0, 0, .05f, 0, 0, 0},
      {2.6f, .6f, 1, 0, .45f, 1, 0},
      {4.4f, 4.4f, 6, -2.1f, 0, 0, 0, 9, -2.1f, 0, 0, 0, 7, -.35f, 0, 0, 0, 10, .35f, 0, 0, 0, 0, -.25f, 0, 0, 0},
      {0, 1.8f, 6, -1.6f, .4f, 1, 0, 8, .3f, .3f, 1, HALF, 9, -.5f, 0, 0, 0, 0, -.1f, 0, 0, 0},
      {3.2f, .8f, 12, 0, .35f, 1, 0, 15, 0, .35f, 1, PI, 6, 0, .3f, 1, PI, 9, 0, .3f, 1, 0, 3, .1f, 0, 0, 0},
      {0, .8f, 4, 0, .6f, 1, 0, 1, 0, .6f, 1, 0, 8, .6f, 0, 0, 0, 11, -.6f, 0, 0, 0},
      {3.8f, .55f, 6, -1.2f, 0, 0, 0, 7, -.55f, 0, 0, 0, 9, -1.2f, 0, 0, 0, 10, .55f, 0, 0, 0, 3, .04f, .03f, 1, 0, 0, .1f, 0, 0, 0},
      {0, 1.0f, 6, -HALF, HALF, 1, 0, 9, -HALF, HALF, 1, 0, 8, .3f, 0, 0, 0, 11, -.3f, 0, 0, 0},
      {0, 1.6f, 6, -HALF, .4f, 1, 0, 9, -HALF, .4f, 1, PI, 1, 0, .3f, 1, 0, 12, 0, .15f, 1, 0, 15, 0, .15f, 1, PI},
      {0, .8f, 6, .15f, 0, 0, 0, 9, .15f, 0, 0, 0, 8, .7f, .35f, 2, 0, 11, -.7f, .35f, 2, 0, 0, .1f, .15f, 2, 0, 3, .15f, 0, 0, 0},
      {3.8f, 3.8f, 6, -1.4f, 1.3f, 1, HALF, 9, -1.4f, 1.3f, 1, HALF, 3, -.1f, 0, 0, 0},
      {0, 1.2f, 6, -2.6f, .3f, 1, 0, 8, .5f, .5f, 1, 0, 9, -.2f, 0, 0, 0, 11, -.3f, .2f, 1, 0, 4, 0, .15f, 1, 0, 14, 0, .06f, 1, 0},
      {0, 1.6f, 5, 0, .12f, 1, 0, 2, 0, .12f, 1, 0, 8, .35f, .1f, 1, 0, 11, -.35f, .1f, 1, 0},
      {0, 1.0f, 12, 0, .6f, 1, 0, 15, 0, .6f, 1, PI, 6, 0, .5f, 1, PI, 9, 0, .5f, 1, 0},
      {4.6f, 4.6f, 6, -2.9f, 0, 0, 0, 11, -.4f, 0, 0, 0, 5, 0, .25f, 1, 0, 2, 0, .15f, 1, 0},
      {4.0f, 1.1f, 6, -1.3f, 0, 0, 0, 9, -1.3f, 0, 0, 0, 7, -.25f, .25f, 1, 0, 10, .25f, -.25f, 1, 0, 0, .05f, 0, 0, 0},
      {3.2f, .7f, 6, -1.5f, 0, 0, 0, 9, -1.5f, 0, 0, 0, 8, .2f, .25f, 1, 0, 11, -.2f, .25f, 1, PI, 3, -.12f, 0, 0, 0, 0, -.1f, 0, 0, 0},
      {3.0f, .8f, 6, -2.2f, .45f, 1, 0, 8, .15f, 0, 0, 0, 0, -.15f, 0, 0, 0},
      {3.6f, 3.6f, 1, 0, .6f, 1, 0, 0, -.05f, 0, 0, 0, 4, 0, .12f, 1, 0},
      {0, 2.0f, 6, -.2f, 0, 0, 0, 9, -.2f, 0, 0, 0, 8, .15f, 0, 0, 0, 11, -.15f, 0, 0, 0, 1, 0, .1f, 1, 0, 2, 0, .08f, 2, 0, 12, 0, .08f, 2, 0},
      {3.6f, 1.8f, 0, .3f, 0, 0, 0, 1, -.25f, .05f, 1, 0, 6, -.2f, 0, 0, 0, 9, -.2f, 0, 0, 0, 7, -.5f, 0, 0, 0, 10, .5f, 0, 0, 0, 12, 0, .1f, 1, 0},
      {4.0f, .8f, 0, -.15f, 0, 0, 0, 6, -2.5f, .2f, 1, 0, 8, .3f, 0, 0, 0, 9, -.3f, 0, 0, 0, 12, 0, .1f, 1, 0, 15, 0, .1f, 1, PI},
      {0, .5f, 6, -.9f, .25f, 1, 0, 7, -.35f, 0, 0, 0, 9, -1.2f, 0, 0, 0, 10, .6f, 0, 0, 0, 0, .2f, .1f, 1, 0, 3, .1f, 0, 0, 0},
      {0, .45f, 6, -1.1f, .35f, 1, 0, 9, -1.1f, .35f, 1, PI, 7, -.2f, 0, 0, 0, 10, .2f, 0, 0, 0, 0, .1f, .08f, 2, 0},
      {0, .7f, 6, -1.35f, .35f, 1, 0, 9, -1.35f, .35f, 1, PI, 7, -.3f, 0, 0, 0, 10, .3f, 0, 0, 0, 3, .1f, 0, 0, 0, 4, 0, .12f, 1, 0},
      {0, .35f, 6, -.95f, .04f, 1, 0, 9, -.95f, .04f, 1, HALF, 7, -.3f, 0, 0, 0, 10, .3f, 0, 0, 0, 0, .25f, 0, 0, 0, 3, .08f, 0, 0, 0},
      {3.6f, 3.6f, 9, -HALF, 0, 0, 0, 10, .1f, 0, 0, 0, 6, -HALF, 0, 0, 0, 7, -.45f, .1f, 1, 0, 1, .25f, 0, 0, 0},
      {0, 1.6f, 6, -2.1f, .55f, 1, 0, 9, -2.1f, .55f, 1, 0, 8, .35f, 0, 0, 0, 11, -.35f, 0, 0, 0, 3, 0, .04f, 1, 0},
      {0, 2.2f, 8, 1.45f, .1f, 1, 0, 11, -1.45f, .1f, 1, 0, 5, 0, .1f, 1, 0, 14, 0, .05f, 1, PI, 17, 0, .05f, 1, PI},
      {0, 1.6f, 3, .12f, 0, 0, 0, 4, .5f, 0, 0, 0, 1, -.4f, 0, 0, 0, 8, .5f, .15f, 1, 0, 11, -.5f, .15f, 1, 0, 5, 0, .06f, 1, 0},
      {0, 4.0f, 12, -1.45f, 0, 0, 0, 14, .35f, 0, 0, 0, 15, -1.45f, 0, 0, 0, 17, -.35f, 0, 0, 0, 6, -.6f, 0, 0, 0, 9, -.6f, 0, 0, 0,
         8, .3f, 0, 0, 0, 11, -.3f, 0, 0, 0, 0, .1f, .05f, 1, 0},
      {0, 3.0f, 6, -HALF, 0, 0, 0, 7, 0, .35f, 1, 0, 1, 0, .3f, 1, 0},
      {0, 3.2f, 0, .45f, .05f, 1, 0, 2, .2f, 0, 0, 0, 6, -.1f, 0, 0, 0, 9, -.1f, 0, 0, 0, 3, .08f, .02f, 1, 0},
   };

   /**
    * The constructor is private, so no instance is ever made and all access goes through the
    * static members.
    */
   private EmoteCollection() {}

   /** Length of clip {@code i} in seconds; 0 for a looping clip. */
   public static float duration(int i) {
      // Reads column 0 of the row; an index out of range also answers 0, the same value a looping
      // clip gives.
      return i < 0 || i >= CLIPS.length ? 0f : CLIPS[i][0];
   }

   /** Seconds of one motion cycle; for a finite clip its whole length. */
   public static float cycleSeconds(int i) {
      // An index out of range answers 1 s, not 0. Example: flex (clip 1) has duration 3.4 and
      // period 1.2, so its cycle is 3.4 s and the motion repeats almost three times inside it;
      // floss (clip 5) has duration 0, so its cycle is its 0.9 s period.
      if (i < 0 || i >= CLIPS.length) return 1f;
      return CLIPS[i][0] > 0f ? CLIPS[i][0] : CLIPS[i][1];
   }

   /**
    * Writes the pose of clip {@code clip} at {@code time} seconds into {@code parts18}. Like the
    * built-in gestures, the motion runs 0.36 s behind the clip time, and reduced motion freezes it
    * at 1.15 s. Channels the clip does not use stay 0, as does everything on invalid input.
    */
   public static void sample(int clip, float time, boolean reduced, float[] parts18) {
      // Clears all 18 channels first, because the loop below adds to channels instead of
      // assigning; without this a reused array would pile the new pose onto the previous frame's
      // values.
      Arrays.fill(parts18, 0f);
      // Unknown clips and negative, NaN or infinite times return the all-zero pose.
      if (clip < 0 || clip >= CLIPS.length || !Float.isFinite(time) || time < 0f) return;
      float[] row = CLIPS[clip];
      // Reduced motion ignores the time, so the pose is a still frame at 1.15 s; otherwise the max
      // clamp holds the pose of t = 0 for the first 0.36 s.
      float t = reduced ? 1.15f : Math.max(0f, time - 0.36f);
      // Converts seconds into radians of one period: turn reaches 2π after row[1] seconds.
      // Example: nod (clip 16, period 0.7) at time 0.535 s gives t = 0.175 and turn = 2π·0.175/0.7
      // = π/2.
      float turn = 2f * PI * t / row[1];
      // Walks the groups of five after the two header values; the k + 4 bound stops before a
      // trailing incomplete group instead of reading past the row.
      for (int k = 2; k + 4 < row.length; k += 5) {
         int ch = (int) row[k];
         // Adds base + amplitude·sin(turn·harmonic + phase). A group with amplitude 0 is a fixed
         // angle, and two groups on one channel sum. Continuing the nod example: channel 0 gets
         // 0.12 + 0.22·sin(π/2) = 0.34 rad.
         parts18[ch] += row[k + 1] + row[k + 2] * (float) Math.sin(turn * row[k + 3] + row[k + 4]);
      }
   }
}
