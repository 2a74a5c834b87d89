/*
 * Drives a fixed sequence of checks on the creator badge, one step per call, with g selecting the
 * step. Each step returns a number to the caller, and -1 marks the end. Failed checks are only
 * logged and never stop the sequence. The public shot field carries a screenshot name for other
 * code to pick up.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.PlayerCardScreen;

import java.util.Arrays;
import java.util.Collections;

import net.minecraft.client.Minecraft;

/**
 * Schrittweiser Test des Creator-Abzeichens:
 *   0. Abzeichen 'creator' vorhanden, Farbe #FF4D6A.
 *   1. Freischalten: Abzeichen erscheint in own() und shown().
 *   2. Spielerkarte öffnen.
 *   3. Screenshot "creator_abzeichen" anfordern.
 *   4. Karte schließen, Einladungsinfo ausgeben, Abzeichen wieder entfernen.
 */
public final class CreatorProgramTest {
    public static String shot;

    private CreatorProgramTest() {
    }

    public static int step(final Minecraft mc, final int g) {
        // Without a player no step runs and 20 is returned; the step index is left for the caller
        // to repeat.
        if (mc.field_71439_g == null)
            return 20;
        switch (g) {
            case 0:
                // Compared with full alpha, so #FF4D6A must be stored as 0xffff4d6a.
                StatusBadges.Def d = StatusBadges.def("creator");
                if (d == null)
                    BwLog.LOG.info("Creator-Test: FEHLER, Abzeichen 'creator' nicht gefunden");
                else if (d.color != 0xffff4d6a)
                    BwLog.LOG.info("Creator-Test: FEHLER, Farbe ist " + Integer.toHexString(d.color)
                            + " statt #FF4D6A");
                return 5;
            case 1:
                // Unlocks the badge through the debug setter with "creator" in both lists, then
                // checks that own and shown each report it.
                StatusBadges.debugSet(Collections.singletonList("creator"),
                        Collections.singletonList("creator"));
                if (!StatusBadges.own().contains("creator")
                        || !StatusBadges.shown().contains("creator"))
                    BwLog.LOG.info("Creator-Test: FEHLER, Abzeichen nach Freischaltung nicht in own()/shown()");
                return 5;
            case 2:
                // The 15 returned here, the largest of the steps, gives the card screen time
                // before the screenshot request.
                mc.func_147108_a(new PlayerCardScreen(null));
                return 15;
            case 3:
                shot = "creator_abzeichen";
                return 5;
            case 4:
                mc.func_147108_a(null);
                // Caught so that the badge reset below still runs if the invite output throws.
                try {
                    FriendsOnline.inviteInfo(false);
                } catch (final Exception e) {
                    BwLog.LOG.info("Creator-Test: FEHLER, Einladungslink-Chatausgabe wirft " + e);
                }
                // Empty lists undo the unlock from step 1.
                StatusBadges.debugSet(Arrays.<String>asList(), Arrays.<String>asList());
                return -1;
            default:
                return -1;
        }
    }
}
