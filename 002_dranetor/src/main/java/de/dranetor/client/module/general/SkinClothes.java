/*
 * Registers a module with the id "skinclothes" in Category.OPTIK whose init adds two settings: a
 * button that opens SkinLayersScreen and a boxed info entry.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.SkinLayersScreen;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Collections;

import net.minecraft.client.Minecraft;

/** Eigene Skin-Bildebenen kombinieren, ansehen und exportieren. */
public final class SkinClothes extends Module {

    public SkinClothes() {
        super("skinclothes", "Skin-Kleidung",
            "Eigene Skin-Bildebenen kombinieren, ansehen und als PNG exportieren",
            Category.OPTIK);
    }

    @Override
    public void init() {
        // The button builds a new SkinLayersScreen from the current field_71462_r on each press
        // and hands it to func_147108_a.
        add(new ButtonSetting("editor", "Skin-Garderobe öffnen",
            () -> Minecraft.func_71410_x()
                .func_147108_a(new SkinLayersScreen(Minecraft.func_71410_x().field_71462_r))));
        // The text is picked through Lang.tr from a German and an English variant, each time
        // wrapped in a one-element list.
        add(new InfoSetting("export", "Eigene Skin-Bilder",
            () -> java.util.Collections.singletonList(Lang.tr(
                "64×64-PNGs, bis zu acht Ebenen. Export danach als Minecraft-Skin verwenden.",
                "64×64 PNGs, up to eight layers. Use the export as your Minecraft skin."))).boxed());
    }
}
