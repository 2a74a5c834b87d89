/*
 * Runs a scripted check of PerformanceDoctor one step per call, chosen by idx, and returns a
 * number to the caller, -1 after the last step. It returns 20 without acting while
 * mc.field_71439_g is null. Step 0 forces settings and feeds fixed samples, step 1 sets shot, and
 * steps 2 and 3 check apply and undo, logging OK or FEHLER. Step 4 closes the screen.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.menu.ModMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.GameSettings;

public final class PerformanceDoctorTest {

    /**
     * Public, so the caller can read the name set in step 1.
     */
    public static String shot;

    private PerformanceDoctorTest() {}

    public static int step(Minecraft mc, int idx) {
        if (mc.field_71439_g == null) return 20;
        GameSettings s = mc.field_71474_y;
        switch (idx) {
            case 0: {
                // messy settings so there is something to suggest
                s.field_151451_c = 16;
                s.field_74347_j = true;
                s.field_74362_aa = 0;
                s.field_74345_l = 2;
                s.field_181151_V = true;
                s.field_74348_k = 0;
                // The mean is (38 + 40 + 36 + 42 + 39) / 5 = 39, so exactly five suggestions come
                // out: render distance 16 → 10, fancy, particles, clouds and shadows; ao is
                // already 0, and vsync is cut by the limit of five.
                PerformanceDoctor.debugFinish(new int[]{38, 40, 36, 42, 39});
                boolean okMeasure = PerformanceDoctor.debugHasSuggestions();
                BwLog.LOG.info("Performance-Doktor-Test Messung mit Vorschlägen: " + (okMeasure ? "OK" : "FEHLER"));
                mc.func_147108_a(ModMenu.debug("start", 0, null, "perfdoktor"));
                return 15;
            }
            case 1: shot = "perfdoktor_ergebnis"; return 5;
            case 2: {
                PerformanceDoctor.debugApplyAll();
                // Render distance only has to fall below 16, since its target is computed (10
                // here).
                boolean okApplied = s.field_151451_c < 16 && !s.field_74347_j
                        && s.field_74362_aa == 2 && s.field_74345_l == 0 && !s.field_181151_V
                        && PerformanceDoctor.debugHasBackup();
                BwLog.LOG.info("Performance-Doktor-Test Alle anwenden: " + (okApplied ? "OK" : "FEHLER"));
                return 10;
            }
            case 3: {
                PerformanceDoctor.debugUndo();
                // Undo must restore exactly the values forced in step 0 and leave the backup
                // empty.
                boolean okUndo = s.field_151451_c == 16 && s.field_74347_j && s.field_74362_aa == 0
                        && s.field_74345_l == 2 && s.field_181151_V && !PerformanceDoctor.debugHasBackup();
                BwLog.LOG.info("Performance-Doktor-Test Rückgängig: " + (okUndo ? "OK" : "FEHLER"));
                return 10;
            }
            case 4: mc.func_147108_a(null); return -1;
            default: return -1;
        }
    }
}
