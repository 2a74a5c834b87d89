/*
 * Renders the current time, and optionally the short weekday and date, as HUD text lines; the live
 * lines and the settings preview format the same current moment.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class Clock extends SimpleHudModule {
    private final ModeSetting format = new ModeSetting("format", "Format", new String[] { "14:05", "14:05:32", "2:05 PM" }, "14:05");
    private final BoolSetting date = new BoolSetting("date", "Datum zeigen", false);
    public Clock() { super("clock", "Uhrzeit", "Aktuelle Uhrzeit (optional mit Datum)", false, .96f, .02f); }
    @Override public String icon() { return "clock"; }
    @Override protected void extraSettings() { add(format); add(date.desc("Zusätzlich Wochentag und Datum")); }
    private List<String> text(Date d) {
    // Indexes 0 and 1 give 24-hour patterns and any other index the 12-hour one, so 14:05:32 shows
    // as 14:05, 14:05:32 or 2:05 PM; the English locale fixes the AM/PM text.
    String pt = format.index() == 0 ? "HH:mm" : format.index() == 1 ? "HH:mm:ss" : "h:mm a";
    String t = label("Uhr") + new SimpleDateFormat(pt, Locale.ENGLISH).format(d);
    if (!date.on()) return Collections.singletonList(t);
    return Arrays.asList(t, label("Datum") + new SimpleDateFormat("EE, dd.MM.", Locale.GERMANY).format(d));
    }
    @Override protected List<String> lines() { return text(new Date()); }
    @Override protected List<String> preview() { return text(new Date()); }
}
