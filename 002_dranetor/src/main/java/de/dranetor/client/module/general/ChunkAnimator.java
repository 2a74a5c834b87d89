/*
 * Slides render chunks up into place after they move to a new position. position() stores an Entry
 * whenever a chunk's position differs from the recorded one, and render() then translates it
 * vertically with a cubic ease-out until DURATION milliseconds after its first draw. The entries
 * live in a static weak map that is cleared on a world change, when the module is off or disabled,
 * or under reduced motion.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.util.BlockPos;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class ChunkAnimator extends Module {

  static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
  static final SliderSetting DURATION = new SliderSetting("duration", "Dauer", 150d, 1500d, 50d, 500d);
  static final SliderSetting DISTANCE = new SliderSetting("distance", "Gleithöhe", 1d, 16d, 1d, 6d);

  static final class Entry {
    final BlockPos position;
    /**
     * Stays 0 until render() first draws the chunk, so timing starts at first appearance, not at
     * positioning.
     */
    long began;

    Entry(BlockPos p) {
      position = p;
    }
  }

  /**
   * Weak keys let an entry vanish once its RenderChunk is no longer referenced elsewhere.
   */
  private static final Map<RenderChunk, Entry> ENTRIES = new WeakHashMap<RenderChunk, Entry>();
  private static Object world;

  public ChunkAnimator() {
    super("chunkanimator", "Animierte Chunks", "Neu geladene Landschaft sanft ins Bild gleiten lassen",
      Category.OPTIK);
  }

  @Override
  public void init() {
    bindEnabled(ON::get, ON::set);
    add(DURATION.suffix(" ms"));
    add(DISTANCE.suffix(" Blöcke"));
    SafeEvents.register(this);
  }

  @Override
  protected void onDisable() {
    ENTRIES.clear();
    world = null;
  }

  @SubscribeEvent
  public void tick(TickEvent.ClientTickEvent event) {
    // Bei Weltwechsel, Deaktivierung oder reduzierter Bewegung alle Einträge verwerfen.
    if (event.phase != TickEvent.Phase.END) return;
    if (!ON.on() || ChunkAnimator.world != Minecraft.func_71410_x().field_71441_e
      || Accessibility.REDUCE_MOTION.on()) {
      ENTRIES.clear();
      ChunkAnimator.world = Minecraft.func_71410_x().field_71441_e;
    }
  }

  // Cubic ease-out. Negative values mean below the final position.
  static double offset(long elapsed, double duration, double distance) {
    double linear = Math.max(0, Math.min(1, elapsed / duration));
    return -distance * (1 - linear) * (1 - linear) * (1 - linear);
  }

  public static void position(RenderChunk chunk) {
    if (!ON.on() || Accessibility.REDUCE_MOTION.on() || Minecraft.func_71410_x().field_71441_e == null)
      return;
    if (world != Minecraft.func_71410_x().field_71441_e) {
      ENTRIES.clear();
      world = Minecraft.func_71410_x().field_71441_e;
    }
    // Cap the map size: cleared completely once it gets too large.
    if (ENTRIES.size() >= 8192) ENTRIES.clear();
    Entry old = ENTRIES.get(chunk);
    // A chunk reused at another position gets a fresh Entry, which restarts its animation.
    if (old == null || !old.position.equals(chunk.func_178568_j()))
      ENTRIES.put(chunk, new Entry(chunk.func_178568_j()));
  }

  public static void render(RenderChunk chunk) {
    if (!ON.on() || Accessibility.REDUCE_MOTION.on() || PovCapture.cleanVisuals()) return;
    Entry entry = ENTRIES.get(chunk);
    if (entry == null || !entry.position.equals(chunk.func_178568_j())) return;
    long now = System.nanoTime();
    if (entry.began == 0) entry.began = now;
    // Nanoseconds become milliseconds; from the full duration on no translation is applied,
    // matching an offset of 0.
    long elapsed = (now - entry.began) / 1_000_000L;
    if (elapsed < DURATION.value())
      GlStateManager.func_179137_b(0.0, offset(elapsed, DURATION.value(), DISTANCE.value()), 0.0);
  }
}
