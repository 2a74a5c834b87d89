/*
 * Exposes the nick, smurf, sound and blacklist options as settings, each bound through getter and
 * setter lambdas directly to static ModConfig fields. Editing a setting therefore writes the
 * config value at once, and the module's enabled state is ModConfig.flagsEnabled itself.
 * Sub-options are shown only while their parent toggle is on, and both the sound choice and the
 * test button play a preview through FlagChecker.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BlacklistSetting;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.stats.config.ModConfig;
import de.dranetor.client.stats.feature.FlagChecker;

import java.util.Collections;

/**
 * Nick-, Smurf- und Blacklist-Erkennung (abschaltbar) plus die
 * Blacklist-Liste selbst. Blacklist-Flags bleiben immer aktiv, sobald das
 * Modul an ist – unabhängig von den Sub-Optionen.
 */
public final class FlagsModule extends Module {

    public FlagsModule() {
        super("flags", "Flags & Blacklist",
                "Warnt vor Nicks, Smurfs und Spielern auf deiner Blacklist", Category.STATS);
    }

    @Override
    public void init() {
        bindEnabled(() -> ModConfig.flagsEnabled, v -> ModConfig.flagsEnabled = v);
        add(new BoolSetting("flagNicks", "Nicks flaggen",
                () -> ModConfig.flagNicks, v -> ModConfig.flagNicks = v)
                .desc("Spieler ohne Hypixel-Daten gelten als genickt"));
        add(new BoolSetting("flagSmurfs", "Smurfs flaggen",
                () -> ModConfig.flagSmurfs, v -> ModConfig.flagSmurfs = v)
                .desc("Hohe FKDR bei niedrigem Level (mögl. Alt/Smurf)"));
        // Three smurf thresholds, visible only while smurf flagging is on: FKDR 0 to 30 in 0.1
        // steps, level and final kills 0 to 500 in steps of 1.
        add(new SliderSetting("smurfMinFkdr", "FKDR größer als", 0, 30, 0.1,
                () -> ModConfig.smurfMinFkdr, v -> ModConfig.smurfMinFkdr = v)
                .visibleIf(() -> ModConfig.flagSmurfs).sub());
        add(SliderSetting.ofInt("smurfMaxLevel", "Level kleiner als", 0, 500, 1,
                () -> ModConfig.smurfMaxLevel, v -> ModConfig.smurfMaxLevel = v)
                .visibleIf(() -> ModConfig.flagSmurfs).sub());
        add(SliderSetting.ofInt("smurfMinFinalKills", "Mindestens Final Kills", 0, 500, 1,
                () -> ModConfig.smurfMinFinalKills, v -> ModConfig.smurfMinFinalKills = v)
                .visibleIf(() -> ModConfig.flagSmurfs).sub());
        add(new BoolSetting("flagChat", "Chat-Nachricht",
                () -> ModConfig.flagChat, v -> ModConfig.flagChat = v));
        add(new BoolSetting("flagSound", "Sound",
                () -> ModConfig.flagSound, v -> ModConfig.flagSound = v)
                .desc("Auch für Hack-Alarme des Anticheats"));
        // Choices come from ModConfig.SOUNDS; picking one plays it at once through the same call
        // the test button uses.
        add(new ModeSetting("soundName", "Sound-Art", ModConfig.SOUNDS,
                () -> ModConfig.soundName, v -> ModConfig.soundName = v)
                .onChange(FlagChecker::playSound)
                .visibleIf(() -> ModConfig.flagSound).sub());
        // Volume runs 0 to 100 in steps of 5 and is displayed with a percent suffix.
        add(SliderSetting.ofInt("soundVolume", "Lautstärke", 0, 100, 5,
                () -> ModConfig.soundVolume, v -> ModConfig.soundVolume = v)
                .suffix("%").visibleIf(() -> ModConfig.flagSound).sub());
        // The test button has no visibility condition, so it stays shown even when sound is off.
        add(new ButtonSetting("soundTest", "Sound testen", FlagChecker::playSound));
        add(new InfoSetting("blHint", "Hinweis", () -> Collections.singletonList(
                "\u00a78Blacklist-Flags sind immer aktiv, solange das Modul an ist.")));
        // The list editor itself; like the hint above it, it carries no visibility condition.
        add(new BlacklistSetting("blacklist", "Blacklist"));
    }
}
