package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import net.minecraft.client.Minecraft;

/**
 * Live-Test des Caster-Overlays: erzwingt die Turnier-Erkennung und simuliert
 * Zahlentasten-Drücke direkt am Modul, ohne echte Tastendrucke.
 *
 * <p>Schritte:
 * <ol>
 * <li>Erkennung AUS → kein Turnier-Server.</li>
 * <li>Erkennung AN + Modul AN.</li>
 * <li>Rot ohne Team-Spieler → Kamera folgt niemandem.</li>
 * <li>Screenshot "casteroverlay_an".</li>
 * <li>Reset-Press → Kamera zurück.</li>
 * <li>AUS + Erkennung AUS.</li>
 * </ol>
 */
public final class CasterOverlayTest {

    /**
     * Screenshot name, set at stage 3 and never cleared in this class.
     */
    public static String shot;

    private CasterOverlayTest() {
    }

    /**
     * Führt Schritt {@code stage} (0..5) aus und liefert den Abstand zum nächsten
     * Schritt bzw. −1 zum Beenden.
     */
    public static int step(Minecraft mc, int stage) {
        // Without a player, no stage runs and 20 is returned.
        if (mc.field_71439_g == null) return 20;
        switch (stage) {
            case 0: // Erkennung AUS → kein Turnierserver.
                CasterOverlay.debugForceServer(false);
                // Failures are only logged, and the sequence keeps going.
                if (CasterOverlay.isTournamentServer()) BwLog.LOG.info("Caster-Overlay-Test: FEHLER, Turnier-Server erkannt ohne erzwungene Kennung");
                return 5;
            case 1: // Erkennung AN + Modul AN.
                CasterOverlay.debugForceServer(true);
                if (!CasterOverlay.isTournamentServer()) BwLog.LOG.info("Caster-Overlay-Test: FEHLER, Turnier-Server trotz erzwungener Kennung nicht erkannt");
                CasterOverlay.debugSetEnabled(true);
                return 5;
            case 2: // Rot (Team-Index 0) ohne Team-Spieler → Kamera folgt niemandem.
                // Expects no red player to be loaded. Stages 0 and 1 never set a name, so a null
                // name means no follow happened.
                CasterOverlay.debugPress(mc, 0);
                if (CasterOverlay.debugFollowName() != null) BwLog.LOG.info("Caster-Overlay-Test: FEHLER, Kamera folgt einem Namen, obwohl kein Team-Spieler existiert");
                return 5;
            case 3: // Screenshot "Caster Overlay aktiv".
                shot = "casteroverlay_an";
                return 5;
            case 4: // Reset-Press → Kamera zurück auf sich.
                CasterOverlay.debugPress(mc, -1);
                if (CasterOverlay.debugFollowName() != null) BwLog.LOG.info("Caster-Overlay-Test: FEHLER, Kamera folgt noch jemandem nach Reset");
                if (mc.func_175606_aa() != mc.field_71439_g) BwLog.LOG.info("Caster-Overlay-Test: FEHLER, Kamera zeigt nach Reset nicht wieder auf den eigenen Spieler");
                return 5;
            case 5: // AUS + Erkennung AUS.
                // The module is switched off before the forced detection is dropped.
                CasterOverlay.debugSetEnabled(false);
                if (CasterOverlay.isTournamentServer()) { /* Ergebnis wird nicht ausgewertet */ }
                CasterOverlay.debugForceServer(false);
                return -1;
            default:
                return -1;
        }
    }
}
