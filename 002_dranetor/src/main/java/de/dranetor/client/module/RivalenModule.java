/*
 * Backs the rival-memory settings page directly with static fields of the rivalen ModConfig
 * through getter and setter lambdas, so the module holds no values of its own. Init also adds the
 * rival HUD element and a live tally of stored rivals. It registers four feature listeners and a
 * shutdown hook that saves the rival store if it has unsaved changes.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.rivalen.config.ModConfig;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;

/** Rivalen-Gedächtnis: merkt sich Bilanz und Spielweise deiner Gegner. */
public final class RivalenModule extends Module {
  public RivalenModule() {
    super("rivalen", "Rivalen-Gedächtnis", "Merkt sich Bilanz und Spielweise deiner Gegner", Category.KAMPF);
  }

  @Override
  public void init() {
    // The module's on/off state is read from and written to ModConfig.enabled.
    bindEnabled(() -> ModConfig.enabled, v -> ModConfig.enabled = v);
    add(new BoolSetting("onlyInBedwars", "Nur in Bedwars", () -> ModConfig.onlyInBedwars,
        v -> ModConfig.onlyInBedwars = v).desc("Nur in Bedwars-Runden aktiv"));
    add(new BoolSetting("showHud", "HUD-Anzeige", () -> ModConfig.showHud, v -> ModConfig.showHud = v)
        .desc("Bilanz beim Anvisieren bekannter Gegner", "(Position im HUD-Editor)"));
    // Angle from 1 to 12 degrees in steps of 0.5; this slider and the next two only show while the
    // HUD display is on.
    add(new SliderSetting("aimAngle", "Anvisier-Genauigkeit", 1, 12, 0.5,
        () -> ModConfig.aimAngle, v -> ModConfig.aimAngle = v).suffix("°")
        .desc("Wie genau du auf einen Spieler schauen musst", "kleiner = genauer zielen nötig")
        .visibleIf(() -> ModConfig.showHud).sub());
    add(SliderSetting.ofInt("aimRange", "Anvisier-Reichweite", 8, 64, 1,
        () -> ModConfig.aimRange, v -> ModConfig.aimRange = v).suffix(" Bl.")
        .visibleIf(() -> ModConfig.showHud).sub());
    // Stored in tenths of a second, 0 to 50; the German locale formats a value of 25 as "2,5 s".
    add(SliderSetting.ofInt("holdTenths", "Anzeige-Dauer", 0, 50, 1,
        () -> ModConfig.holdTenths, v -> ModConfig.holdTenths = v)
        .format(v -> String.format(java.util.Locale.GERMANY, "%.1f s", v / 10.0))
        .desc("Anzeigedauer nach dem Wegschauen").visibleIf(() -> ModConfig.showHud).sub());
    add(new BoolSetting("announceRivals", "Rivalen ankündigen", () -> ModConfig.announceRivals,
        v -> ModConfig.announceRivals = v).desc("Bei Rundenstart bekannte Rivalen im Chat auflisten"));
    add(new BoolSetting("trackItems", "Items beobachten", () -> ModConfig.trackItems,
        v -> ModConfig.trackItems = v).desc("Feuerkugeln, TNT, Bogen ... der Gegner merken"));
    // Counts every stored rival in the total, but only NEMESIS and OPFER get their own counts,
    // e.g. 5 rivals with 2 NEMESIS and 1 OPFER read "5 | Nemesis 2 | Opfer 1".
    add(new InfoSetting("count", "Gespeichert", () -> {
      int all = 0, nem = 0, opf = 0;
      for (de.dranetor.client.rivalen.data.Rival r : de.dranetor.client.rivalen.data.RivalStore.get().all().values()) {
        all++;
        if (r.category() == de.dranetor.client.rivalen.data.Rival.Category.NEMESIS) nem++;
        else if (r.category() == de.dranetor.client.rivalen.data.Rival.Category.OPFER) opf++;
      }
      return java.util.Collections.singletonList(
          "§7Gespeichert: §f" + all + " §8| §cNemesis " + nem + " §8| §aOpfer " + opf + " §8| §7Befehl: §e/rival");
    }));

    addHud(new de.dranetor.client.rivalen.feature.RivalHudElement());
    // Listener global registrieren – egal ob das Modul schon aktiv ist.
    SafeEvents.register(de.dranetor.client.rivalen.feature.KillTracker.get());
    SafeEvents.register(de.dranetor.client.rivalen.feature.RoundTracker.get());
    SafeEvents.register(de.dranetor.client.rivalen.feature.Observer.get());
    SafeEvents.register(de.dranetor.client.rivalen.feature.RivalHud.get());
    // When the JVM shuts down, a thread named "Rivalen-Save" calls saveIfDirty on the rival store.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> de.dranetor.client.rivalen.data.RivalStore.get().saveIfDirty(), "Rivalen-Save"));
  }

}
