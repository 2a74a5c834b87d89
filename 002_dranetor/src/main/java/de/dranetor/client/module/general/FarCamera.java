/*
 * Replaces the outside camera distance with the DISTANCE setting under set conditions. The
 * module's enabled state is bound to the hidden ON flag, and init adds the slider and an info box.
 * distance is called with the game's own value and returns either that value or the slider value.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.Collections;

import net.minecraft.client.Minecraft;

public final class FarCamera extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting(
            "enabledState", "Aktiv", false).hidden();
    static final SliderSetting DISTANCE = new SliderSetting(
            "distance", "F5-Abstand", 1, 16, 0.5, 6);

    public FarCamera() {
        super("farcamera", "F5-Kameraabstand",
                "Die normale Außenkamera in eigenen Welten weiter herausziehen",
                Category.OPTIK);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(DISTANCE.suffix(" Blöcke"));
        add(new InfoSetting("scope", "Eigene Welt", () -> Collections.singletonList(Lang.tr(
                        "Nur integrierte Welten. Wände begrenzen die Kamera weiterhin.",
                        "Integrated worlds only. Walls still limit the camera."))).boxed());
    }

    /**
     * Returns the slider value only when ON is on, mc.field_71441_e is non-null, mc.func_71387_A()
     * is true and PovCapture.cleanVisuals() is false; in every other case it returns the given
     * vanilla value unchanged.
     */
    public static float distance(float vanilla) {
        Minecraft mc = Minecraft.func_71410_x();
        return ON.on() && mc.field_71441_e != null && mc.func_71387_A()
                && !PovCapture.cleanVisuals() ? (float) DISTANCE.value() : vanilla;
    }
}
