/*
 * Client module that cannot be toggled and holds display options: theme mode, color palette,
 * reduced motion, HUD visibility under F3 and focus mode. Its static block registers five themes
 * and then the ThemeCatalog set before any instance exists. As a result, the palette choices read
 * from MenuTheme.names() at construction include all of them. updatePalette() pushes either an
 * event palette or the user's stored choice to MenuTheme.
 */
package de.dranetor.modern.core;

import de.dranetor.client.core.Category;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.modern.AscendClient;

/** Persistente Anzeige-Optionen. */
public final class UiPreferences extends ModernModule {
    /**
     * Same ARGB packing as ThemeCatalog: alpha is rounded into the top byte, and the components
     * must stay within 0..255.
     */
    private static int rgba(int r,int g,int b,double a) { return ((int)Math.round(a*255)<<24)|r<<16|g<<8|b; }
    public final ModeSetting themeMode = add(new ModeSetting("themeMode", "Theme-Modus", new String[]{"Farben","Komplettes Design"}, "Farben"));
    /**
     * Choices are the theme names registered at the moment this field initializes; the default is
     * Ozean.
     */
    public final ModeSetting palette = add(new ModeSetting("palette","Farbschema", de.dranetor.client.gui.menu.MenuTheme.names(),"Ozean"));
    public final ToggleSetting reducedMotion = add(new ToggleSetting("reduceMotion","Bewegung reduzieren",false));
    public final ToggleSetting showInDebug = add(new ToggleSetting("debugHud","HUD bei F3 zeigen",false));
    public final ToggleSetting focus = add(new ToggleSetting("focus","Fokusmodus",false));
    static {
        MenuTheme.register(new MenuTheme("Kaffee",-2841741,-7643596,-15462388,-14739438,-14016231,-12635867,-3623522,-11912403,-793648,rgba(212,163,115,.20),rgba(212,163,115,.10),rgba(24,19,14,.97)));
        MenuTheme.register(new MenuTheme("Matrix",-14498466,-15368131,-16644604,-16314102,-15984112,-15454180,-8405099,-14992859,-4458544,rgba(34,197,94,.30),rgba(34,197,94,.10),rgba(3,9,5,.97)));
        MenuTheme.register(new MenuTheme("Galaxie",-7635969,-1541639,-16119784,-15462361,-14804936,-13621160,-4936486,-12963229,-1452545,rgba(139,123,255,.30),rgba(232,121,249,.14),rgba(13,10,30,.95)));
        MenuTheme.register(new MenuTheme("Tiefsee",-14501658,-13668384,-16313569,-15852242,-15390659,-14599595,-6309681,-14006944,-4199945,rgba(34,184,230,.28),rgba(34,184,230,.13),rgba(9,20,33,.95)));
        MenuTheme.register(new MenuTheme("Minimal",-8615264,-11840153,-15592940,-15066595,-14474457,-13882319,-6184534,-12632250,-1776409,rgba(124,138,160,.10),rgba(255,255,255,.05),rgba(20,20,22,.98)));
        ThemeCatalog.register();
    }
    /**
     * The keybind is hidden and excluded from saving, and a button setting opens the HUD profiles
     * screen.
     */
    public UiPreferences() { super("client", "Menü & Design", "Farbschema, Barrierefreiheit und HUD-Profile", Category.CLIENT, true); keybind.hidden().noSave(); add(new ButtonSetting("profiles", "HUD-Profile öffnen", () -> AscendClient.get().openHudProfiles())); }
    @Override public boolean toggleable() { return false; }
    /**
     * A palette supplied by the client's events takes precedence over the stored choice. If the
     * client or its event source is missing, the stored palette is used. Either one is applied
     * with animation unless reduced motion is on.
     */
    public void updatePalette() { AscendClient client = AscendClient.get(); de.dranetor.client.gui.menu.MenuTheme event = client != null && client.events() != null ? client.events().palette() : null; if (event != null) de.dranetor.client.gui.menu.MenuTheme.update(event, !reducedMotion.on()); else de.dranetor.client.gui.menu.MenuTheme.update(palette.get(), !reducedMotion.on()); }
}
