package de.dranetor.client.ascy;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.Minecraft;

/** Wettertest ohne internet: das menue wird nacheinander mit fest vorgegebenem
 *  regen, schnee, nebel, gewitter, warmer sonne und nacht gezeigt.
 */
public final class AscyWeatherTest {

    private AscyWeatherTest() { }

    /** name der aufnahme fuer den aktuellen schritt. */
    public static String shot;

    /**
     * Fuehrt den Test per Frame aus.
     *  0  menue ohne stadt oeffnen, dann regen erzwingen
     *  gerade schritte setzen das naechste wetter, ungerade die aufnahme
     *  12 zurueck ins spiel
     */
    public static int step(Minecraft mc, int g) {
        // nothing runs until a player exists.
        if (mc.field_71439_g == null) return 20;
        switch (g) {
            case 0:
                // clearCity wipes the stored place, and the following menuTick must do nothing and
                // throw nothing without a place.
                AscyWeather.clearCity();
                AscyWeather.menuTick();
                BwLog.LOG.info("AscyWetter-Test: ohne Stadt kein Fehler OK");
                AscyModule.WEATHER_ON.set(true);
                // from here on the forced weather replaces network and stored place.
                AscyWeather.debugForce(AscyWeather.RAIN, 12, true);
                ClientModule.THEME_MODE.set(ClientModule.THEME_MODE.options[0]);
                Design.applyMood(Design.MOODS[0]);
                mc.func_147108_a(ModMenu.debug("start", 0, null, null));
                return 30;
            case 1:
                shot = "ascywetter_regen"; return 5;
            case 2:
                AscyWeather.debugForce(AscyWeather.SNOW, -2, true); return 15;
            case 3:
                shot = "ascywetter_schnee"; return 5;
            case 4:
                AscyWeather.debugForce(AscyWeather.FOG, 9, true); return 15;
            case 5:
                shot = "ascywetter_nebel"; return 5;
            case 6:
                AscyWeather.debugForce(AscyWeather.THUNDER, 16, true); return 15;
            case 7:
                shot = "ascywetter_gewitter"; return 5;
            case 8:
                // clear, day and 28 degrees is above 25, so situation() gives sonnig.
                AscyWeather.debugForce(AscyWeather.CLEAR, 28, true); return 15;
            case 9:
                shot = "ascywetter_sonnig"; return 5;
            case 10:
                // clear at night with 10 degrees is not warmSunny, so situation() falls through to
                // nacht.
                AscyWeather.debugForce(AscyWeather.CLEAR, 10, false); return 15;
            case 11:
                shot = "ascywetter_nacht"; return 5;
            case 12:
                // the override is lifted before the module goes off.
                AscyWeather.debugReset();
                AscyModule.WEATHER_ON.set(false);
                mc.func_147108_a(null); // zurueck ins spiel
                return -1;
            default:
                return -1;
        }
    }
}
