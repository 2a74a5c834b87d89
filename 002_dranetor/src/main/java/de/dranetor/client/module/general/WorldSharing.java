/*
 * Settings page for sharing the open singleplayer world with friends; it has no events or enabled
 * state of its own and forwards every action to TrainingShare. The status line is computed each
 * time it is shown, so it follows worldActive and status as they change. Invite only acts while
 * worldHosting is true and stop only while worldActive is true, so pressing either at other times
 * does nothing; start calls startWorld with no check here.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Collections;

import net.minecraft.client.Minecraft;

/** Discoverable world-sharing entry that delegates to the existing private host/guest system. */
public final class WorldSharing extends Module {
  public WorldSharing() {
    super("worldsharing", "Eigene Welt mit Freunden",
        "Die geöffnete Einzelspielerwelt privat für eingeladene Freunde öffnen", Category.SOZIAL);
  }

  @Override
  public void init() {
    add(new InfoSetting("status", "Weltfreigabe", () -> Collections.singletonList(
        TrainingShare.worldActive() ? TrainingShare.status() : Lang.tr(
            "Keine eigene Welt freigegeben.", "No world shared."))).boxed());
    add(new ButtonSetting("start", "Diese Welt privat öffnen", TrainingShare::startWorld));
    add(new ButtonSetting("invite", "Freunde einladen", () -> {
      if (TrainingShare.worldHosting())
        TrainingShare.inviteScreen(Minecraft.func_71410_x().field_71462_r);
    }));
    add(new ButtonSetting("stop", "Weltfreigabe beenden", () -> {
      if (TrainingShare.worldActive()) TrainingShare.stop();
    }));
    add(new InfoSetting("help", "Gemeinsam spielen", () -> Collections.singletonList(Lang.tr(
        "Einzelspielerwelt vorher öffnen. Nur gegenseitige Freunde; Gastgeber bleibt online. Gleiche Mods nötig. Die Welt speichert normale Spieländerungen.",
        "Open your singleplayer world first. Mutual friends only; host stays online. Matching mods required. The world saves normal gameplay changes."))).boxed());
  }
}
