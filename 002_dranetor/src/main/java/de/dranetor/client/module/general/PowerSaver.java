/*
 * Lowers Minecraft's frame limit while the window is inactive, and puts the earlier limit back
 * when focus returns or the module is switched off. The check runs at the end of each client tick.
 * saved holds the overridden limit, and -1 means nothing is overridden, so the limit is captured
 * once on entering the background and restored once on leaving it.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.Display;

/** Senkt das FPS-Limit, solange das Fenster im Hintergrund ist. */
public final class PowerSaver extends Module {
  /**
   * Hidden setting that holds the module's on/off state, tied to the module in init().
   */
  static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
  static final SliderSetting FPS = new SliderSetting("fps", "FPS im Hintergrund", 5, 60, 5, 15);

  private int saved = -1;

  public PowerSaver() {
    super("powersaver", "Akku-Sparmodus", "Weniger FPS, solange Minecraft im Hintergrund ist",
        Category.LEISTUNG);
  }

  @Override public String icon() {
    return "gauge";
  }

  @Override public void init() {
    bindEnabled(ON::get, ON::set);
    add(FPS);
    SafeEvents.register(this);
  }

  @SubscribeEvent
  public void onTick(TickEvent.ClientTickEvent e) {
    Minecraft mc = Minecraft.func_71410_x();
    if (e.phase != TickEvent.Phase.END) return;
    // Switching the module off while in the background counts as foreground here, so the saved
    // limit is still restored.
    boolean background = ON.on() && !Display.isActive();
    if (background && saved < 0) {
      saved = mc.field_71474_y.field_74350_i;
      mc.field_71474_y.field_74350_i = (int) FPS.value();
    } else if (!background && saved >= 0) {
      mc.field_71474_y.field_74350_i = saved; // gespeichertes Limit wiederherstellen
      saved = -1;
    }
  }
}
