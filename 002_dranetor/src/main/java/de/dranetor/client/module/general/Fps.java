/*
 * Shows the current frame rate as a single HUD line through SimpleHudModule, with a fixed 144 in
 * the preview.
 */
package de.dranetor.client.module.general;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;

public final class Fps extends SimpleHudModule {
    public Fps() {
        super("fps", "FPS-Anzeige", "Bilder pro Sekunde", true, 0.03f, 0.02f);
    }

    @Override protected List<String> lines() {
        return Collections.singletonList(label("FPS") + Minecraft.func_175610_ah());
    }

    @Override protected List<String> preview() {
        return Collections.singletonList(label("FPS") + "144");
    }
}
