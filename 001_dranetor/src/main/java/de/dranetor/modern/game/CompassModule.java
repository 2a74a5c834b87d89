/*
 * Defines the compass HUD module with its id, labels, default layout at the horizontal centre 1%
 * from the top, an empty text supplier and a "degrees" toggle that starts on.
 */
package de.dranetor.modern.game;

import de.dranetor.modern.core.HudLayout;
import de.dranetor.modern.core.HudModule;
import de.dranetor.modern.core.ToggleSetting;

public final class CompassModule extends HudModule {

    public final ToggleSetting degrees = add(new ToggleSetting("degrees", "Gradzahl zeigen", true));

    public CompassModule() {
        super("compass", "Kompass-Leiste", "Himmelsrichtungen als Leiste oben am Bildschirm",
                false, new HudLayout(0.5F, 0.01F, 0, 0), () -> "");
        // Four inherited settings are hidden and marked noSave, leaving degrees as the module's
        // own option.
        labels.hidden().noSave();
        color.hidden().noSave();
        shadow.hidden().noSave();
        box.hidden().noSave();
    }
}
