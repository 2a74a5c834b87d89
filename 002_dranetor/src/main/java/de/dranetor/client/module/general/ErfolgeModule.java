/*
 * Menu module for achievements. Its description is built from the current number of Erfolge
 * definitions. init adds a live status line, a button that opens ErfolgeScreen and the toast
 * toggle, then registers the Erfolge and ErfolgeDetect event handlers.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.ErfolgeScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Collections;

import net.minecraft.client.Minecraft;

/** Fortschritt: Erfolge, die mit dem Spielen mitwachsen. */
public final class ErfolgeModule extends Module {

    /**
     * Public and static so code outside the module can check whether the unlock toast is switched
     * on.
     */
    public static final BoolSetting TOAST = new BoolSetting(
            "toast", "Einblendung beim Freischalten", true);

    public ErfolgeModule() {
        super("erfolge", "Erfolge",
                Erfolge.all().size() + " Erfolge in 16 Bereichen – von der ersten Runde bis zu geheimen",
                Category.FORTSCHRITT);
    }

    @Override
    public String icon() {
        return "trophy";
    }

    @Override
    public void init() {
        // The supplier re-reads Erfolge.hubLine each time the line is shown, so the status stays
        // current.
        add(new InfoSetting("status", "Stand", () -> Collections.singletonList("§f" + Erfolge.hubLine())));
        // The screen that is open at click time is handed to ErfolgeScreen.
        add(new ButtonSetting("open", "Erfolge öffnen",
                () -> Minecraft.func_71410_x().func_147108_a(
                        new ErfolgeScreen(Minecraft.func_71410_x().field_71462_r))));
        add(TOAST.desc("Kurz oben rechts: Icon, „Erfolg freigeschaltet“ und Name"));
        // The handlers are registered only inside init, so detection and reporting start once the
        // module has been initialised.
        SafeEvents.register(new Erfolge());
        SafeEvents.register(new ErfolgeDetect());
    }
}
