package de.dranetor.client.gui.menu;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.module.general.ThemeShare;

import net.minecraft.client.Minecraft;

/**
 * Scripted check of the Theme-Studio: opens the design menu, creates one demo
 * theme, requests screenshots, and logs the results of the background, contrast
 * and code round-trip checks.
 */
public final class ThemeStudioTest {
	private ThemeStudioTest() {}

	/** Screenshot name requested by the step that just ran. */
	public static String shot;

	/** Stage machine; returns the next delay, or -1 to stop. */
	public static int step(Minecraft mc, int stage) {
		// No player yet: wait 20 without running the stage.
		if (mc.field_71439_g == null) return 20;
		switch (stage) {
			case 0:
				mc.func_147108_a(ModMenu.debugDesign(1));
				return 10;
			case 1:
				shot = "themestudio_uebersicht";
				return 5;
			case 2: { // create the demo theme
				CustomThemes.Spec s = CustomThemes.create();
				// On null the run goes on; stage 4 then logs that the theme was not found.
				if (s == null) {
					BwLog.LOG.info("Theme-Studio-Test: anlegen fehlgeschlagen (10er-Limit schon erreicht?)");
					return 5;
				}
				s.name = "Theme-Studio-Test";
				// bg is one-based; stage 4 reads it as BG_NAMES[bg - 1].
				s.bg = 6; // expected to be "fireflies" in stage 4
				// Notified after the field edits and before applying, so the shown theme uses the
				// new values.
				s.changed();
				Design.applyCustom(s); // show the demo theme for the screenshot
				return 10;
			}
			case 3:
				shot = "themestudio_editor"; // studio with the demo theme
				return 5;
			case 4:
				// Checks on the stored theme: background choice, contrast fix,
				// and the exported code importing back unchanged.
				{
					CustomThemes.Spec s = CustomThemes.byName("Theme-Studio-Test");
					if (s == null) {
						BwLog.LOG.info("Theme-Studio-Test: FEHLER, Theme nicht gefunden");
						return 5;
					}
					boolean bgOk = "fireflies".equals(CustomThemes.BG_NAMES[s.bg - 1]);
					// Taken before fixContrast so the log can show what was corrected.
					String warnBefore = CustomThemes.contrastWarning(s, false);
					CustomThemes.fixContrast(s);
					String warnAfter = CustomThemes.contrastWarning(s, false);
					String code = CustomThemes.code(s);
					CustomThemes.Spec roundTrip = CustomThemes.importCode(code);
					boolean codeOk = roundTrip != null && roundTrip.hue1 == s.hue1 && roundTrip.bg == s.bg;
					// Both the imported copy and the demo are removed so neither stays in the
					// theme list.
					if (roundTrip != null) CustomThemes.remove(roundTrip);
					CustomThemes.remove(s);
					Design.applyMood(Design.MOODS[0]); // restore the default look
					BwLog.LOG.info("Theme-Studio-Test: Hintergrund-Wahl " + (bgOk ? "OK" : "FEHLER")
						+ ", Kontrast-Wächter " + (warnAfter == null ? "OK (lesbar)" : "FEHLER: " + warnAfter)
						+ (warnBefore != null ? " (vorher: " + warnBefore + ")" : "")
						+ ", Code hin-und-zurück (ASC1-) " + (codeOk ? "OK" : "FEHLER"));
					return 5;
				}
			case 5: // gallery code round trip and the 10-theme limit
				BwLog.LOG.info("Theme-Studio-Test (Galerie-Code ASC-T, ohne Netzwerk) + 10er-Limit: " + ThemeShare.debugRoundTrip());
				return 5;
			case 6:
				// Closes the menu and ends the run.
				mc.func_147108_a(null);
				return -1;
			default:
				return -1;
		}
	}
}
