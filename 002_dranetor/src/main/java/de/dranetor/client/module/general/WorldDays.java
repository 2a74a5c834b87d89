/*
 * Shows the current day count of the open integrated world as a one-line HUD text. lines reads the
 * time from the server-side world, not the client world, and day turns that tick count into whole
 * 24000-tick days. Both the HUD's visibility check and lines itself require allowed, so the text
 * is empty whenever there is no integrated server, player or world.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.WorldServer;

public final class WorldDays extends Module {
  public WorldDays() {
    super("worlddays", "Welt-Tagezähler",
        "Den aktuellen Minecraft-Tag deiner eigenen Welt anzeigen", Category.HUD);
  }

  static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

  @Override
  public void init() {
    bindEnabled(ON::get, ON::set);
    add(new InfoSetting("scope", "Eigene Welt", () -> Collections.singletonList(Lang.tr(
        "Weltzeit deiner integrierten Einzelspielerwelt; unabhängig von Sitzungszeit und visueller Tageszeit.",
        "World time of your integrated singleplayer world; independent of session time and visual time."))).boxed());
    addHud(new TextHud("worlddays", "Welt-Tagezähler", 0.03f, 0.28f, WorldDays::lines,
        () -> Collections.singletonList(Lang.tr("Tag 127", "Day 127")),
        () -> ON.on() && allowed() && !PovCapture.cleanVisuals(), () -> -723205, () -> true, () -> true));
  }

  /**
   * Negative times give day 0; otherwise whole days are counted from 0, e.g. 3,059,999 / 24000 =
   * 127 (integer division), so the first 24000 ticks are day 0.
   */
  static long day(long time) {
    return time < 0 ? 0 : time / 24000L;
  }

  /**
   * All four must hold: func_71356_B true, a player and a world in the client fields, and a
   * non-null func_71401_C.
   */
  static boolean allowed() {
    Minecraft mc = Minecraft.func_71410_x();
    return mc.func_71356_B() && mc.field_71439_g != null && mc.field_71441_e != null && mc.func_71401_C() != null;
  }

  static List<String> lines() {
    Minecraft mc = Minecraft.func_71410_x();
    if (!allowed()) return Collections.emptyList();
    // The server world is looked up through func_71218_a with the value from the client world's
    // field_73011_w; a null result gives no lines instead of an error.
    WorldServer server = mc.func_71401_C().func_71218_a(mc.field_71441_e.field_73011_w.func_177502_q());
    return server == null ? Collections.emptyList()
        : Collections.singletonList(Lang.tr("Tag ", "Day ") + day(server.func_72820_D()));
  }
}
