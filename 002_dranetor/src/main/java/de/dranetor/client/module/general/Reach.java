/*
 * Shows the distance of the player's last hit, in blocks, as a HUD line. The distance and its time
 * come from the shared HitTracker, and the hide slider removes the line once that many seconds
 * pass without a new hit.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.setting.SliderSetting;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Trefferreichweite: Distanz des letzten Treffers, gemessen von {@link HitTracker}.
 */
public final class Reach extends SimpleHudModule {

    /** Nach so vielen Sekunden ohne Treffer verschwindet der Wert (0 = nie). */
    private final SliderSetting hide = new SliderSetting("hide",
            "Ausblenden nach", 0, 10, 1, 3);

    public Reach() {
        super("reach", "Trefferreichweite", "Abstand deines letzten Treffers in Blöcken",
                false, 0.60f, 0.56f);
    }

    @Override
    public String icon() {
        return "target";
    }

    @Override
    protected void extraSettings() {
        // Slider values below 1 display as "nie" and turn hiding off.
        add(hide.format(v -> v < 1 ? "nie" : Math.round(v) + " s")
                .desc("Wie lange der letzte Wert sichtbar bleibt"));
        // Tracker schon beim Einrichten anlegen.
        HitTracker.get();
    }

    private String text(double r) {
        return label(Lang.tr("Trefferreichweite", "Hit reach"))
                + String.format(Locale.GERMANY, "%.2f", r);
    }

    @Override
    protected List<String> lines() {
        HitTracker t = HitTracker.get();
        // A negative reach means no hit has been recorded yet.
        if (t.lastReach() < 0) return Collections.emptyList();
        // With hide at 3, a hit from 3500 ms ago is past the 3000 ms limit and the line
        // disappears.
        if (hide.value() >= 1
                && System.currentTimeMillis() - t.lastReachAt() > hide.value() * 1000.0) {
            return Collections.emptyList();
        }
        return Collections.singletonList(text(t.lastReach()));
    }

    @Override
    protected List<String> preview() {
        return Collections.singletonList(text(2.87));
    }
}
