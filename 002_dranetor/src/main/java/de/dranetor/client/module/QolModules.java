package de.dranetor.client.module;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import net.minecraft.client.Minecraft;

/** Gemeinsame Hilfsfunktionen für die Quality-of-Life-Module. */
public final class QolModules {
  private QolModules() {}


  /** Wählt je nach Spracheinstellung den deutschen oder englischen Text. */
  static String tr(String de1, String en) {
    return Lang.english() ? en : de1; }

  static void chat(String s) {
    Minecraft mc = Minecraft.func_71410_x();
    // The message is dropped while this field is null, and it is not queued for later.
    if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component(s));
  }

  /** Schaltet die Module aus {@code on} an und die aus {@code off} aus; {@code on} hat Vorrang. */
  static void setModules(java.util.List<String> on, java.util.List<String> off) {
    for (de.dranetor.client.core.Module m : de.dranetor.client.core.ModuleManager.all()) {
      // Modules without an enabled setting are never switched.
      if (m.enabledSetting() == null) continue;
      // The "on" list is checked first, so it wins over "off". Modules in neither list are left
      // unchanged.
      if (on.contains(m.id)) m.setEnabled(true);
      else if (off.contains(m.id)) m.setEnabled(false);
    }
  }

}
