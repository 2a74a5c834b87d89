/*
 * Runs a scripted in-game self-test as a step machine. The caller passes a step number g to step,
 * which performs one action and returns how long to wait before the next step, -2 to go on at
 * once, or -1 when finished. The run first opens the training world and waits for it. If the
 * system property ascend.platformControls is set it runs controls; otherwise it goes through five
 * camera views, the STAND stations, gate and return-field travel per category, fast travel, four
 * training types and the travel menu. Each assertion becomes an "INSELTEST OK/FEHLER" log line,
 * and screenshots are requested by setting the static shot field.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.TrainingScreen;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;

/**
 * Selbsttest für den Trainingsbereich: prüft Teleports, Trainingsstart und Beendigung gegen die
 * erwarteten Koordinaten. Ergebnis steht als "INSELTEST OK/FEHLER" im Log.
 */
public final class PlatformTest {
  /** Name des als Nächstes anzufertigenden Screenshots. */
  public static String shot;

  private PlatformTest() {}

  /**
   * Failures are only logged and never thrown, so a failing check does not stop the sequence.
   */
  private static void check(String name, boolean pass) {
    BwLog.LOG.info("INSELTEST " + (pass ? "OK " : "FEHLER ") + name);
  }

  /**
   * Asserts three things after a training was started: TrainingWorld.busy() is true, the effect
   * for Potion.field_76424_c is absent or its func_76458_c value is not 6, and the inventory array
   * holds at least one non-null slot.
   */
  private static void checkTraining(Minecraft mc, String name) {
    check(name + " wird als aktiv erkannt", TrainingWorld.busy());
    PotionEffect effect = mc.field_71439_g.func_70660_b(Potion.field_76424_c);
    check(name + " ohne Hub-Tempo", effect == null || effect.func_76458_c() != 6);
    boolean items = false;
    // items becomes true as soon as any slot is non-null; an all-null array fails the check.
    for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a) {
      items |= s != null;
    }
    check(name + " behaelt Trainingsitems", items);
  }

  /**
   * Station keys visited in order by the stand-on phase. Each key takes two steps, so the length
   * of this array decides where every later phase begins.
   */
  private static final String[] STAND = {
    "sparring",
    "simulator",
    "kbclutch",
    "kampf",
    "ziele",
    "verteidigung",
    "wechsel",
    "lauf",
    "menu"};

  /**
   * Führt Schritt {@code g} aus.
   * Rückgabewerte: `-1` Ende, `-2` sofort fortfahren, sonst Wartezeit bis zum nächsten Schritt.
   */
  public static int step(Minecraft mc, int g) {
    if (g == 0) {
      TrainingWorld.open(null);
      return 200;
    }
    // Steps 1 to 29 poll every 40 until the training world is active and
    // mc.field_71439_g.field_70173_aa has reached 60. On success two option fields are set and -2
    // is returned, meaning continue immediately.
    if (g < 30) {
      if (TrainingWorld.active() && mc.field_71439_g != null && mc.field_71439_g.field_70173_aa >= 60) {
        mc.field_71474_y.field_151451_c = 16;
        mc.field_71474_y.field_74345_l = 0;
        return -2;
      }
      return 40;
    }
    // Rebases g so the next phase counts from 0; the same subtraction follows each phase.
    g -= 30;
    // Boolean.getBoolean reads a JVM system property, so -Dascend.platformControls=true replaces
    // the rest of the run with the controls sequence.
    if (Boolean.getBoolean("ascend.platformControls")) {
      return controls(mc, g);
    }
    // Each row holds x, y and z, then two values passed as the last two arguments of debugView.
    // Rows pair with vnames by index.
    double[][] vpos = {
      {110.5, 150, 140.5, 142, 15},
      {168.5, 160, 60.5, 180, 50},
      {0.5, 160, -228.5, 0, 50},
      {-168.5, 160, 60.5, 180, 50},
      {0.5, 160, 228.5, 180, 50}};
    String[] vnames = {"tempel", "kampf", "clutch", "bridge", "bedwars"};
    // Even steps set the view and wait 260; odd steps name the screenshot and wait 5. Example: g=3
    // gives i=1 and odd, so shot becomes "plattform_kampf".
    if (g < vpos.length * 2) {
      int i = g / 2;
      if (g % 2 == 0) {
        mc.field_71474_y.field_74319_N = true;
        TrainingWorld.debugView(
            vpos[i][0], vpos[i][1], vpos[i][2], (float) vpos[i][3], (float) vpos[i][4]);
        return 260;
      }
      shot = "plattform_" + vnames[i];
      return 5;
    }
    g -= vpos.length * 2;
    // Nine stations times two steps make 18 steps: stand on the station, wait 60, then log its
    // debugHover text and request a screenshot.
    if (g < STAND.length * 2) {
      int i = g / 2;
      if (g % 2 == 0) {
        mc.field_71474_y.field_74319_N = false;
        mc.field_71439_g.field_71075_bZ.field_75100_b = false;
        TrainingWorld.debugStandOn(STAND[i]);
        return 60;
      }
      BwLog.LOG.info("PLATTFORM " + STAND[i] + ": " + TrainingPlatforms.debugHover());
      shot = "plattform_tafel_" + STAND[i];
      return 5;
    }
    // From here g counts from 0 again. Steps 15 to 30 go to the category block, the switch takes 0
    // to 14 and 31 to 32, and any other value ends the run.
    g -= STAND.length * 2;
    // Je Kategorie: Tor hinein, danach Rückkehrfeld.
    if (g >= 15 && g < 31) {
      // Four phases for each of four categories. cat+1 skips the first Cat constant. Example: g=22
      // gives cat 1 and ph 3, so Cat.values()[2] is checked at the return field.
      int cat = (g - 15) / 4;
      int ph = (g - 15) % 4;
      TrainingPlatforms.Cat c = TrainingPlatforms.Cat.values()[cat + 1];
      // Phases 0 and 2 close any screen and trigger travel, with true as the second argument in
      // phase 2. Phases 1 and 3 check that the position is within 1 block of the target.
      if (ph == 0 || ph == 2) {
        mc.func_147108_a(null);
        TrainingPlatforms.debugTravelTrigger(c, ph == 2);
        return 45;
      }
      // The gate target lies 8 times (dx, dz) back from the category centre, plus 0.5 for the
      // block centre. For example cx 160 and dx 1 give 152.5. The return field is fixed at (0.5,
      // 5.5).
      double tx = ph == 1 ? c.cx() - c.dx * 8 + 0.5 : 0.5;
      double tz = ph == 1 ? c.cz() - c.dz * 8 + 0.5 : 5.5;
      check(
          c.name() + (ph == 1 ? " Tor" : " Rueckkehrfeld"),
          Math.abs(mc.field_71439_g.field_70165_t - tx) < 1 && Math.abs(mc.field_71439_g.field_70161_v - tz) < 1);
      return 10;
    }
    switch (g) {
      case 0:
        // Jumps from pad 6 and logs the state 20 later. Then field_75100_b is cleared and, 120
        // later, the position is logged against elements 2 and 3 of pad 6.
        TrainingPlatforms.debugJump(6);
        return 20;
      case 1:
        BwLog.LOG.info(
            "PLATTFORM Sprungfeld: am Boden "
                + mc.field_71439_g.field_70122_E
                + ", fliegt "
                + mc.field_71439_g.field_71075_bZ.field_75100_b
                + ", y "
                + mc.field_71439_g.field_70163_u
                + ", busy "
                + TrainingWorld.busy());
        mc.field_71439_g.field_71075_bZ.field_75100_b = false;
        return 120;
      case 2:
        {
          int[] pad = TrainingPlatforms.JUMP_PADS.get(6);
          BwLog.LOG.info(
              "PLATTFORM Sprung: x="
                  + (int) mc.field_71439_g.field_70165_t
                  + " y="
                  + (int) mc.field_71439_g.field_70163_u
                  + " z="
                  + (int) mc.field_71439_g.field_70161_v
                  + " Ziel "
                  + pad[2]
                  + ","
                  + pad[3]);
          shot = "plattform_sprung";
          return 10;
        }
      case 3:
        // Fast travel to KAMPF is checked at (160.5, 0.5) one step later, then travel to HALL is
        // checked at (0.5, 5.5).
        TrainingPlatforms.travelTo("KAMPF");
        return 50;
      case 4:
        check(
            "Schnellreise Kampf",
            Math.abs(mc.field_71439_g.field_70165_t - 160.5) < 1 && Math.abs(mc.field_71439_g.field_70161_v - 0.5) < 1);
        TrainingPlatforms.travelTo("HALL");
        return 50;
      case 5:
        check(
            "Rueckkehr Halle",
            Math.abs(mc.field_71439_g.field_70165_t - 0.5) < 1 && Math.abs(mc.field_71439_g.field_70161_v - 5.5) < 1);
        // Cases 5 to 12 pair a start (wait 60) with a check and stop (wait 50). Every training is
        // therefore stopped before case 13 asserts that none is busy.
        ClutchTechniques.start(ClutchTechniques.Tech.SIDE);
        return 60;
      case 6:
        checkTraining(mc, "Clutch");
        ClutchTechniques.stop();
        return 50;
      case 7:
        MovementTechniques.start(MovementTechniques.Course.JUMPAROUND);
        return 60;
      case 8:
        checkTraining(mc, "Bewegung");
        MovementTechniques.stop();
        return 50;
      case 9:
        SkillDrills.start(SkillDrills.Ex.WOOLKEYS);
        return 60;
      case 10:
        checkTraining(mc, "Skill");
        SkillDrills.stop();
        return 50;
      case 11:
        FightModes.start(FightModes.Mode.FLAT);
        return 60;
      case 12:
        checkTraining(mc, "Kampfmodus");
        FightModes.stop();
        return 50;
      case 13:
        check("Alle Trainings beendet", !TrainingWorld.busy());
        // Sets an option field and opens TrainingScreen; case 14 then names its screenshot.
        mc.field_71474_y.field_74335_Z = 1;
        mc.func_147108_a(new TrainingScreen(null));
        return 40;
      case 14:
        shot = "plattform_schnellreise_menue";
        return 5;
      // Sprungfeld ohne Animation.
      case 31:
        // Animations are off only for this jump and are turned on again in case 32 after the check
        // against the pad target block centre.
        ClientModule.ANIMATIONS.set(false);
        TrainingPlatforms.debugJump(6);
        return 60;
      case 32:
        {
          int[] pad = TrainingPlatforms.JUMP_PADS.get(6);
          check(
              "Sprungfeld ohne Animation",
              Math.abs(mc.field_71439_g.field_70165_t - (pad[2] + 0.5)) < 1
                  && Math.abs(mc.field_71439_g.field_70161_v - (pad[3] + 0.5)) < 1);
          ClientModule.ANIMATIONS.set(true);
          return 10;
        }
      default:
        // Closes any screen and sets option fields back before returning -1 to end the run.
        mc.func_147108_a(null);
        mc.field_71474_y.field_74319_N = false;
        mc.field_71474_y.field_74345_l = 2;
        return -1;
    }
  }

  // --- Steuerungstest: Pfeile der Tafel prüfen (ascend.platformControls) ---
  private static int controls(Minecraft mc, int g) {
    switch (g) {
      case 0:
        TrainingWorld.debugStandOn("menu");
        return 120;
      case 1:
        shot = "plattform_tafel_menu";
        // Invokes the click handler of the next arrow directly with the argument 1, as a click
        // would.
        TrainingPlatforms.byKey("menu").next.click.accept(1);
        return 120;
      case 2:
        // Ankunft gegen die Station des Ziels prüfen, dazu den Blick zur Tafel.
        TrainingPlatforms.Ex to = TrainingPlatforms.byKey("erste");
        BwLog.LOG.info(
            "INSELNAV Ankunft "
                + mc.field_71439_g.field_70165_t
                + ","
                + mc.field_71439_g.field_70163_u
                + ","
                + mc.field_71439_g.field_70161_v
                + " Blick "
                + mc.field_71439_g.field_70177_z
                + ","
                + mc.field_71439_g.field_70125_A
                + " Ziel "
                + to.x
                + ","
                + to.z);
        // The tolerance here is 0.5 rather than 1, so the player must stand within half a block of
        // the station block centre.
        check(
            "Naechste Station",
            Math.abs(mc.field_71439_g.field_70165_t - to.x - 0.5) < 0.5
                && Math.abs(mc.field_71439_g.field_70161_v - to.z - 0.5) < 0.5);
        // Expects mc.field_71439_g.field_70125_A to be within 1 of -12.
        check("Blick zur Tafel", Math.abs(mc.field_71439_g.field_70125_A + 12) < 1);
        TrainingPlatforms.byKey("erste").previous.click.accept(1);
        return 120;
      case 3:
        {
          TrainingPlatforms.Ex back = TrainingPlatforms.byKey("menu");
          check(
              "Vorherige Station",
              Math.abs(mc.field_71439_g.field_70165_t - back.x - 0.5) < 0.5
                  && Math.abs(mc.field_71439_g.field_70161_v - back.z - 0.5) < 0.5);
          ClientModule.THEME_MODE.set(
              ClientModule.THEME_MODE.options[0]);
          Design.applyMood(
              Design.MOODS[0]); // Standard
          mc.field_71474_y.field_74335_Z = 1;
          mc.func_147108_a(new TrainingScreen(null));
          return 120;
        }
      case 4:
        shot = "plattform_menue_standard";
        return 5;
      case 5:
        ClientModule.THEME_MODE.set(
            ClientModule.THEME_MODE.options[1]);
        // Applies every mood named "Matrix"; if none exists, the previous mood stays.
        for (Design.Mood m : Design.MOODS) {
          if (m.name.equals("Matrix")) {
            Design.applyMood(m);
          }
        }
        return 120;
      case 6:
        shot = "plattform_menue_matrix";
        return 5;
      default:
        mc.func_147108_a(null);
        return -1;
    }
  }
}
