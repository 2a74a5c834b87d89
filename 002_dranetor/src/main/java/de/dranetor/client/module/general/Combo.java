/*
 * Builds combo-counter HUD lines from the HitTracker instance: the player's own combo count and,
 * optionally, the count of hits taken in a row. hideZero and min decide when a line is hidden, and
 * preview shows fixed sample values.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Zaehlt Treffer in Folge – eigene (und auf Wunsch die gegnerische) Combo. */
public final class Combo extends SimpleHudModule {

    /**
     * Threshold in hits; only consulted while hideZero is on.
     */
    private final SliderSetting min = new SliderSetting("min", "Anzeigen ab", 1, 5, 1, 2);
    private final BoolSetting hideZero = new BoolSetting("hideZero", "Ohne Combo ausblenden", true);
    private final BoolSetting taken = new BoolSetting("taken", "Combo gegen dich zeigen", true);

    public Combo() { super("combo", "Combo-Zähler", "Treffer in Folge – deine und die des Gegners", false, 0.40f, 0.56f); }

    @Override public String icon() { return "fist"; }

    @Override protected void extraSettings() {
        add(min.suffix(" Treffer").desc("Erst ab so vielen Treffern in Folge anzeigen").visibleIf(hideZero::on));
        add(hideZero.desc("Nichts anzeigen, solange keine Combo läuft"));
        add(taken.desc("Rote Zeile: wie oft der Gegner dich in Folge trifft"));
        // Fetches the HitTracker instance during settings setup and discards it; lines() fetches
        // it again on each call.
        HitTracker.get();
    }

    /**
     * 5 or more gets §6 and an exclamation mark, 3 to 4 gets §e, lower counts get no color code.
     */
    private String text(int c) { String col = c >= 5 ? "§6" : c >= 3 ? "§e" : ""; return label("Combo") + col + c + (c >= 5 ? "!" : ""); }
    private String takenText(int c) { return label("Gegen dich") + (c >= 4 ? "§4§l" : "§h") + c; }

    @Override protected List<String> lines() {
        HitTracker t = HitTracker.get();
        List<String> out = new ArrayList<>();
        int c = t.combo();
        // With hideZero off the own line always shows, even at 0; with it on, c must reach min,
        // e.g. min 2 hides a single hit.
        if (!hideZero.on() || c >= min.value()) out.add(text(c));
        int tc = t.takenCombo();
        // With hideZero on, the same min applies; otherwise any positive count shows, so unlike
        // the own line a zero never appears.
        if (taken.on() && (hideZero.on() ? tc >= min.value() : tc > 0)) out.add(takenText(tc));
        return out;
    }

    @Override protected List<String> preview() {
        // Fixed counts 4 and 2; the taken line is left out when that setting is off.
        return taken.on() ? Arrays.asList(text(4), takenText(2)) : Collections.singletonList(text(4));
    }
}
