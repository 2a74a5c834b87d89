package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.gui.HudEditorScreen;

import net.minecraft.client.Minecraft;

/**
 * Selbsttest für HUD-Code: Screenshot des HUD-Editors, Roundtrip ohne
 * Netzwerk und der Sperr-Pfad für ein gesperrtes Modul.
 */
public final class HudShareTest {

    private HudShareTest() {}

    /** Name des anzufertigenden Screenshots. */
    public static String shot;

    /** Ein Schritt; gibt die Wartezeit in Ticks zurück, -1 = fertig. */
    public static int step(Minecraft mc, int g) {
        if (mc.field_71439_g == null) return 20;
        switch (g) {
            case 0:
                mc.func_147108_a(new HudEditorScreen(null));
                return 10;
            case 1:
                // Only sets the screenshot name; the 5-tick wait follows.
                shot = "hudcode_editor";
                return 5;
            case 2: {
                String res = HudShare.debugRoundTrip();
                BwLog.LOG.info("HUD-Code-Test (ohne Netzwerk): " + res);
                return 5;
            }
            case 3: {
                // Sperr-Pfad: ein gesperrtes Modul (IronHud) wird per Code
                // „eingeschaltet“ – es muss aus bleiben. Läuft ohne Server;
                // der Debug-Schalter im ServerGuard simuliert die Sperre, den
                // Originalzustand stellt der Test danach wieder her.
                Module red = ModuleManager.byId("ironhud");
                boolean before = red != null && red.isEnabled();
                // The module starts from off, so an "on" from the code would be visible as a
                // change.
                if (red != null && red.enabledSetting() != null) red.setEnabled(false);
                JsonObject root = new JsonObject();
                JsonObject mods = new JsonObject();
                mods.addProperty("ironhud", true);
                root.add("hudModules", mods);
                // Boolean, not boolean: the previous value, including null, is restored unchanged
                // in finally.
                Boolean oldForce = ServerGuard.debugForce;
                ServerGuard.debugForce = true;
                boolean ok;
                try {
                    HudShare.apply(root);
                    // gesperrt → das Modul bleibt AUS
                    ok = red == null || !red.isEnabled();
                } catch (Exception e) {
                    ok = false;
                } finally {
                    // Runs even if apply() throws, so the forced lock and the module state never
                    // outlive the test.
                    ServerGuard.debugForce = oldForce;
                    if (red != null && red.enabledSetting() != null) red.setEnabled(before);
                }
                BwLog.LOG.info("HUD-Code-Test gesperrtes Modul (Hypixel): "
                        + (ok ? "OK" : "FEHLER"));
                return 5;
            }
            case 4:
                mc.func_147108_a(null);
                return -1;
            default:
                return -1;
        }
    }
}
