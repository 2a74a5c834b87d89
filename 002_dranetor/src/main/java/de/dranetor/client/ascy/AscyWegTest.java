/*
 * Offline test that runs one step per call. Step 0 feeds made-up round signatures into AscyState
 * and compares AscyPath.suggestion with the expected path, checks that two cycle() calls move the
 * path from 0 to 2, and verifies the profile field. Later even steps set a path and progress
 * through AscyState.debugSet and check the profile again, while odd steps only name the shot. Path
 * results are logged, but checkProfile throws AssertionError on a mismatch.
 */
package de.dranetor.client.ascy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.AscendWeb;
import de.dranetor.client.module.general.ProfileCard;

import net.minecraft.client.Minecraft;

/** Weg-tests ohne echte runde: prueft die wegerkennung aus rundensignaturen,
 *  den wegwechsel per cycle(), das profilfeld und zeigt jeden weg im ascy-screen.
 */
public final class AscyWegTest {

    private AscyWegTest() { }

    /** name der aufnahme fuer den aktuellen schritt. */
    public static String shot;

    /**
     * Adds n identical rounds with the same three values. Callers clear the rounds first so
     * earlier signatures do not mix in.
     */
    private static void feed(int n, float k, float b, float s) {
        for (int i = 0; i < n; i++) AscyState.addPathRound(k, b, s);
    }
    /**
     * Logs the expected and detected path names and returns whether they match. A mismatch is
     * logged as FEHLER but does not stop the test.
     */
    private static boolean check(String label, int expect) {
        int got = AscyPath.suggestion();
        boolean ok = got == expect;
        BwLog.LOG.info("AscyWeg-Test " + label + ": erwartet " + AscyPath.name(expect)
                + ", erkannt " + AscyPath.name(got) + (ok ? " OK" : " FEHLER"));
        return ok;
    }
    /** profilfeld "ascy" endet auf den weg und fehlt bei eingeschraenkter sichtbarkeit. */
    private static void checkProfile(int expected) {
        // At visibility 0 the field must split into exactly 15 colon-separated parts, with the
        // path number last. split with -1 keeps trailing empty parts, so empty fields still count
        // toward the 15.
        ProfileCard.setVisibility("ascy", 0);
        JsonObject profile = new JsonParser().parse(AscendWeb.debugFields()).getAsJsonObject();
        String[] parts = profile.get("ascy").getAsString().split(":", -1);
        if (parts.length != 15 || Integer.parseInt(parts[14]) != expected)
            throw new AssertionError("Ascy path profile suffix");
        // Visibilities 1 and 2 must each remove the field entirely. The reset to 0 afterwards
        // restores the setting that the next call starts from.
        for (int visibility = 1; visibility <= 2; visibility++) {
            ProfileCard.setVisibility("ascy", visibility);
            profile = new JsonParser().parse(AscendWeb.debugFields()).getAsJsonObject();
            if (profile.has("ascy")) throw new AssertionError("Private Ascy leaked to public profile");
        }
        ProfileCard.setVisibility("ascy", 0);
        BwLog.LOG.info("AscyWeg-Test Profil: Weg " + expected + ", privat und nur Freunde verborgen OK");
    }

    /**
     * Fuehrt den Test per Frame aus.
     *  0  erkennung Krieger / Baumeister / Stratege, wechsel per cycle(), screen oeffnen
     *  1  Krieger Stufe 4   3 Baumeister Stufe 4   5 Stratege Stufe 3   7 Stratege mit aura
     *  8  zuruecksetzen und schliessen
     */
    public static int step(Minecraft mc, int g) {
        // Does nothing and returns 20 while mc.field_71439_g is null.
        if (mc.field_71439_g == null) return 20;
        switch (g) {
            case 0:
                // krieger-signatur
                AscyState.debugClearPathRounds();
                // Ten rounds with only the first value at 8 must give path 1. Only the second
                // value at 8 must give path 2, and only the third value at 10 must give path 3.
                feed(10, 8, 0, 0);
                check("Krieger", 1);
                // baumeister-signatur
                AscyState.debugClearPathRounds();
                feed(10, 0, 8, 0);
                check("Baumeister", 2);
                // strategen-signatur
                AscyState.debugClearPathRounds();
                feed(10, 0, 0, 10);
                check("Stratege", 3);
                // gewaehlten weg ueber cycle() wechseln.
                AscyState.debugClearPathRounds();
                // Starting from path 0, the check requires two cycle() calls to land on path 2.
                AscyState.setPath(0);
                AscyPath.cycle();
                AscyPath.cycle();
                boolean cycleOk = AscyState.path() == 2;
                BwLog.LOG.info("AscyWeg-Test Wechsel: nach 2x cycle() = " + AscyPath.name(AscyState.path())
                        + (cycleOk ? " OK" : " FEHLER"));
                // Path 1 and these debugSet values set up what the step-1 shot records.
                // checkProfile(1) then confirms the profile reports the same path.
                AscyState.setPath(1);
                AscyState.debugSet(100, 100, 6000, 0, 0, 0, 0);
                ClientModule.THEME_MODE.set(ClientModule.THEME_MODE.options[0]);
                Design.applyMood(Design.MOODS[0]);
                checkProfile(1);
                mc.func_147108_a(new AscyScreen(null));
                return 30;
            case 1:
                shot = "ascyweg_krieger_stufe4"; return 5;
            case 2:
                AscyState.setPath(2);
                AscyState.debugSet(100, 100, 6000, 0, 0, 0, 0);
                checkProfile(2);
                return 15;
            case 3:
                shot = "ascyweg_baumeister_stufe4"; return 5;
            case 4:
                AscyState.setPath(3);
                AscyState.debugSet(100, 100, 3000, 0, 0, 0, 0);
                checkProfile(3);
                return 15;
            case 5:
                shot = "ascyweg_stratege_stufe3"; return 5;
            case 6:
                // Compared with step 4, only the third debugSet value changes and the path stays
                // 3. This is the state the step-7 aura shot records.
                AscyState.debugSet(100, 100, 15000, 0, 0, 0, 0);
                return 15;
            case 7:
                shot = "ascyweg_stratege_stufe5_aura"; return 5;
            case 8:
                AscyState.debugSet(100, 100, 1500, 0, 0, 0, 0);
                // checkProfile here expects suffix 0 with the state left by this debugSet call,
                // before the screen is closed.
                checkProfile(0);
                mc.func_147108_a(null);
                return -1;
            default:
                return -1;
        }
    }
}
