/*
 * Drives a step-by-step check of the menu music. A caller passes step numbers to step, which
 * performs one action, compares MenuMusic's reported track key or playing flag with the expected
 * value, logs a FEHLER line on a mismatch and returns the delay in ticks before the next step, or
 * -1 when the run is done. The steps change shared state (the Design mood, custom themes, the two
 * ClientModule music switches and the open screen). Later steps set that state back, and step 7
 * ends with both switches on.
 */
package de.dranetor.client.core;

import de.dranetor.client.gui.menu.CustomThemes;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.Minecraft;

/**
 * Probelauf der Menü-Musik.
 *
 * Fährt die wichtigsten Zustände Schritt für Schritt ab, mit Wartezeit
 * zwischen den Schritten, und meldet Abweichungen im Log.
 */
public final class MenuMusicTest {
    private MenuMusicTest() {}

    /** Name für einen Screenshot, den ein Testschritt anfordert. */
    public static String shot;

    /**
     * Führt einen Schritt des Menü-Musik-Tests aus.
     *
     * @param g laufende Nummer des Schritts
     * @return Verzögerung bis zum folgenden Schritt in Tick, -1 wenn fertig
     */
    public static int step(Minecraft mc, int g) {
        // Until mc.field_71439_g is set, step g does nothing and asks for a 20-tick wait.
        if (mc.field_71439_g == null) return 20;
        switch (g) {
            case 0: {   // reine Dekodierung
                boolean loaded = MenuMusic.debugLoad("standard");
                // A failure is only logged. Both branches return 5, so the sequence continues even
                // when decoding fails.
                if (!loaded) { BwLog.LOG.info("Menü-Musik-Test: FEHLER, standard.ogg nicht dekodierbar"); return 5; }
                return 5;
            }
            case 1: {   // musikalisches Thema -> Stück
                // MOODS[1] must map to the track key 'duester'. The mood is then reset to MOODS[0]
                // so later steps start from the standard theme.
                Design.applyMood(Design.MOODS[1]);      // Düster
                String key = MenuMusic.keyForCurrentTheme();
                if (!"duester".equals(key))
                    BwLog.LOG.info("Menü-Musik-Test: FEHLER, Track für Düster ist '" + key + "' statt 'duester'");
                Design.applyMood(Design.MOODS[0]);      // zurück auf Standard
                return 5;
            }
            case 2: {   // eigenes Thema: Regel "gleiche Basis, gleiche Musik"
                CustomThemes.Spec s = CustomThemes.byName("Menü-Musik-Test");
                // A leftover theme with this name from an earlier run is reused. If create returns
                // null, the whole check is skipped and the step still returns 5.
                if (s == null) { s = CustomThemes.create(); if (s != null) s.name = "Menü-Musik-Test"; }
                if (s != null) {
                    // Picks the index of the mood named Lava. With several matches the last one
                    // wins, and with none, base keeps its prior value.
                    for (int i = 0; i < Design.MOODS.length; i++)
                        if ("Lava".equals(Design.MOODS[i].name)) s.base = i;
                    // The order is kept: base is set first, then changed is called, and only then
                    // is the theme applied with applyCustom.
                    s.changed();
                    Design.applyCustom(s);
                    String key = MenuMusic.keyForCurrentTheme();
                    if (!"lava".equals(key))
                        BwLog.LOG.info("Menü-Musik-Test: FEHLER, eigenes Theme auf Lava-Basis nutzt Track '" + key + "' statt 'lava'");
                    // The test theme is removed and the standard mood reapplied, so nothing from
                    // this step persists.
                    CustomThemes.remove(s);
                    Design.applyMood(Design.MOODS[0]);
                }
                return 5;
            }
            case 3:
                // With both switches on, the test expects music only while a screen is open. Step
                // 4 checks that against the settings screen opened here.
                ClientModule.MENU_MUSIC.set(true);
                ClientModule.MENU_MUSIC_MENU_ONLY.set(true);
                mc.func_147108_a(ModMenu.debug("group", 0, null, "client")); // Einstellungen
                return 10;   // etwas mehr Zeit zum Öffnen
            case 4:
                // onTick runs twice here, giving MenuMusic two updates before debugCurrentKey is
                // read.
                MenuMusic.onTick();
                MenuMusic.onTick();
                if (!"standard".equals(MenuMusic.debugCurrentKey)) {
                    BwLog.LOG.info("Menü-Musik-Test: Lädt noch, warte …");
                    // While debugCurrentKey is not yet 'standard', the step waits 30 ticks and
                    // skips both the playing check and the screenshot request.
                    return 30;
                }
                if (!MenuMusic.debugPlaying)
                    BwLog.LOG.info("Menü-Musik-Test: FEHLER, Musik läuft nicht, obwohl Menü offen und an");
                // shot is set only here. It carries the screenshot name for this step out of this
                // class.
                shot = "menumusik_einstellungen";
                return 5;
            case 5:
                // Passing null to func_147108_a is followed by a tick with menu-only still on,
                // after which playback is expected to have stopped.
                mc.func_147108_a(null);
                MenuMusic.onTick();
                if (MenuMusic.debugPlaying)
                    BwLog.LOG.info("Menü-Musik-Test: FEHLER, Musik läuft weiter, obwohl kein Fenster offen und 'nur im Menü' an");
                return 5;
            case 6:
                ClientModule.MENU_MUSIC_MENU_ONLY.set(false);
                MenuMusic.onTick();
                if (!MenuMusic.debugPlaying)
                    BwLog.LOG.info("Menü-Musik-Test: FEHLER, Musik läuft nicht im Hub, obwohl 'nur im Menü' aus ist");
                return 5;
            case 7:
                ClientModule.MENU_MUSIC.set(false);
                MenuMusic.onTick();
                if (MenuMusic.debugPlaying)
                    BwLog.LOG.info("Menü-Musik-Test: FEHLER, Musik läuft weiter, obwohl ausgeschaltet");
                // Both switches end true whatever they held before step 3, and a last onTick
                // applies that before -1 ends the run.
                ClientModule.MENU_MUSIC.set(true);          // Vorzustand wiederherstellen
                ClientModule.MENU_MUSIC_MENU_ONLY.set(true);
                MenuMusic.onTick();
                return -1;   // fertig
            default:
                return -1;
        }
    }
}
