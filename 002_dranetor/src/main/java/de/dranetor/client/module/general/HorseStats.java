/*
 * Shows the speed and an estimated jump height of the horse the player rides or, failing that, the
 * horse under the crosshair, as a two-line HUD element. horse() picks the entity, lines() reads
 * its movement speed attribute and jump strength, and jump() turns the strength into blocks
 * through a cubic fit. The HUD hides itself when the module is off, no horse is found or
 * PovCapture.cleanVisuals() is true.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.passive.EntityHorse;

/** Speed and estimated jump height of the ridden or targeted horse; jump values are approximate. */
public final class HorseStats extends Module {

  static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

  public HorseStats() {
    super("horsestats", "Pferdewerte", "Tempo und geschätzte Sprunghöhe deines Pferdes sehen",
        Category.HUD);
  }

  @Override
  public void init() {
    bindEnabled(ON::get, ON::set);
    addHud(new TextHud("horsestats", "Pferdewerte", 0.03f, 0.34f, HorseStats::lines,
        () -> Arrays.asList("9.7 b/s", "~3.2 " + Lang.tr("Blöcke", "blocks")),
        () -> ON.on() && horse() != null && !PovCapture.cleanVisuals(), () -> 0xFFF4F6FB,
        () -> true, () -> true));
  }

  /** Horse jump peak height from jump strength (polynomial fit; approximate). */
  static double jump(double strength) {
    // Cubic in strength, floored at zero because the constant term makes small strengths negative:
    // strength 0 gives -0.34 and so 0, while strength 0.7 gives about 2.89, shown as "~2.9".
    return Math.max(0, -0.1817584952 * strength * strength * strength
        + 3.689713992 * strength * strength + 2.128599134 * strength - 0.343930367);
  }

  private static EntityHorse horse() {
    Minecraft mc = Minecraft.func_71410_x();
    if (mc.field_71439_g == null) {
      return null;
    }
    // The ridden horse wins over the targeted one, so looking at another horse while mounted still
    // shows your own.
    if (mc.field_71439_g.field_70154_o instanceof EntityHorse) {
      return (EntityHorse) mc.field_71439_g.field_70154_o;
    }
    if (mc.field_71476_x != null && mc.field_71476_x.field_72308_g instanceof EntityHorse) {
      return (EntityHorse) mc.field_71476_x.field_72308_g;
    }
    return null;
  }

  static List<String> lines() {
    EntityHorse h = horse();
    if (h == null) {
      return Collections.emptyList();
    }
    // The speed attribute times 43.17037 gives the "b/s" figure, e.g. 0.225 becomes 9.71 and shows
    // as "9.7 b/s"; Locale.ROOT keeps the dot as decimal separator.
    return Arrays.asList(String.format(Locale.ROOT, "%.1f b/s",
        h.func_110148_a(SharedMonsterAttributes.field_111263_d).func_111126_e() * 43.17037),
        String.format(Locale.ROOT, "~%.1f %s", jump(h.func_110215_cj()),
            Lang.tr("Blöcke", "blocks")));
  }
}
