/*
 * Heads-up display line showing left clicks per second and, when the right setting is on, right
 * clicks after a grey separator. Live values come from Clicks; the editor preview uses fixed
 * numbers.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Clicks;
import de.dranetor.client.setting.BoolSetting;

import java.util.Collections;
import java.util.List;

/** Shows the player's clicks per second. */
public final class Cps extends SimpleHudModule {
    private final BoolSetting right = new BoolSetting("right", "Rechtsklick zeigen", true);

    public Cps() {
        super("cps", "CPS-Anzeige", "Klicks pro Sekunde (links | rechts)", true, .03F, .06F);
    }

    @Override
    protected void extraSettings() {
        add(right.desc("Zusätzlich die Rechtsklicks pro Sekunde"));
    }

    private String text(final int l, final int r) {
        // The § codes are Minecraft formatting: §8 greys the separator and §r resets it, giving
        // e.g. "CPS9 | 4" after the label prefix.
        return label("CPS") + l + (right.on() ? " §8| §r" + r : "");
    }

    @Override
    protected List<String> lines() {
        return Collections.singletonList(text(Clicks.get().left(), Clicks.get().right()));
    }

    @Override
    protected List<String> preview() {
        // Fixed sample values so the preview looks the same whatever the player is doing.
        return Collections.singletonList(text(9, 4));
    }
}
