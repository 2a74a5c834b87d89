package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.SafeEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Merkt sich das EIGENE Bett: in den ersten Sekunden eines Spiels wird das nächste
 * Bett in der Umgebung des Spielers gesucht.
 */
public final class OwnBed {
  private static final OwnBed INSTANCE = new OwnBed();
  private static boolean registered;

  private BlockPos bed;
  private BlockPos other;
  private World world;
  private long gameStart = -1;
  private boolean wasInGame;

  private OwnBed() {
  }

  /**
   * Subscribes for tick events once, on first use of any accessor.
   */
  private static OwnBed instance() {
    if (!registered) {
      registered = true;
      SafeEvents.register(INSTANCE);
    }
    return INSTANCE;
  }

  /** Das eigene Bett — null, solange keins gefunden wurde. */
  public static BlockPos get() {
    return instance().bed;
  }

  /** Die andere Betthälfte — null, wenn keine gefunden wurde. */
  public static BlockPos other() {
    return instance().other;
  }

  /** Steht am gemerkten Platz noch ein Bett? */
  public static boolean standing() {
    Minecraft mc = Minecraft.func_71410_x();
    BlockPos b = get();
    // False when no bed was found or no world is loaded.
    return b != null && mc.field_71441_e != null
        && mc.field_71441_e.func_180495_p(b).func_177230_c() == Blocks.field_150324_C;
  }

  @SubscribeEvent
  public void onTick(TickEvent.ClientTickEvent event) {
    Minecraft mc = Minecraft.func_71410_x();
    if (event.phase != TickEvent.Phase.END || mc.field_71441_e == null || mc.field_71439_g == null) {
      return;
    }
    boolean in = Bedwars.inGame(mc);
    // Weltwechsel oder neuer Spielbeginn: Bett neu suchen.
    if (mc.field_71441_e != world || (in && !wasInGame)) {
      world = mc.field_71441_e;
      bed = null;
      other = null;
      gameStart = in ? System.currentTimeMillis() : -1;
    }
    wasInGame = in;
    // Searches only in game, before a bed is found, within 20 s of game start, and on every 10th
    // tick.
    if (!in || bed != null || gameStart < 0 || System.currentTimeMillis() - gameStart > 20000
        || mc.field_71439_g.field_70173_aa % 10 != 0) {
      return;
    }
    // Das NÄCHSTE Bett in der Umgebung gilt als das eigene.
    BlockPos p = new BlockPos(mc.field_71439_g);
    double best = Double.MAX_VALUE;
    // Each attempt checks 49 × 49 × 13 = 31,213 blocks around the player.
    for (int x = -24; x <= 24; x++) {
      for (int z = -24; z <= 24; z++) {
        for (int y = -6; y <= 6; y++) {
          BlockPos b = p.func_177982_a(x, y, z);
          if (mc.field_71441_e.func_180495_p(b).func_177230_c() != Blocks.field_150324_C) {
            continue;
          }
          double d = b.func_177951_i(p);
          // Strict less-than keeps the first bed found among equally near ones.
          if (d < best) {
            best = d;
            bed = b;
          }
        }
      }
    }
    if (bed == null) {
      return;
    }
    // Andere Betthälfte: erster waagrechter Nachbar, der ebenfalls ein Bett ist.
    for (EnumFacing f : EnumFacing.field_176754_o) {
      if (mc.field_71441_e.func_180495_p(bed.func_177972_a(f)).func_177230_c() == Blocks.field_150324_C) {
        other = bed.func_177972_a(f);
        break;
      }
    }
  }
}
