/*
 * Registers the season-event module. Its icon and its status line both ask GameEvents again on
 * every call, so nothing is cached here and the module always reflects the running or the next
 * event. The button opens GameEventScreen for a running event and EventCalendarScreen otherwise,
 * and passes mc.field_71462_r as the screen to return to. The shared DECO toggle is added with its
 * two description lines.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.EventCalendarScreen;
import de.dranetor.client.gui.GameEventScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/** Einstellungen und Stand der Saison-Events aus {@link GameEvents}. */
public final class GameEventsModule extends Module {

    /** Saisondeko im Menü (EventDeco) während eines laufenden Events. */
    public static final BoolSetting DECO = new BoolSetting("deco", "Deko im Menü", true);

    public GameEventsModule() {
        super("events", "Saison-Events", "Event-Pass, Tagesaufgaben, Adventskalender und Belohnungen", Category.FORTSCHRITT);
    }

    @Override public String icon() {
        GameEvents.Def d = GameEvents.current();
        return d != null ? d.icon() : "star";
    }

    @Override public void init() {
        // status is passed as a method reference, so the info setting holds the supplier rather
        // than a list built once at init.
        add(new InfoSetting("status", "Stand", GameEventsModule::status));
        add(new ButtonSetting("open", "Event-Seite öffnen", () -> {
            Minecraft mc = Minecraft.func_71410_x();
            GameEvents.Def d = GameEvents.current();
            // Without a running event the calendar shows what is coming.
            mc.func_147108_a(d != null ? new GameEventScreen(mc.field_71462_r, d) : new EventCalendarScreen(mc.field_71462_r));
        }));
        add(DECO.desc("Schnee, Logo-Schmuck und Event-Band im Menü – nur während eines Events",
                "„Bewegung reduzieren“ hält den Schnee an"));
    }

    /** Running event with its pass line, else the next one. */
    static List<String> status() {
        // Always returns at least one line: two for a running event (banner and hub line),
        // otherwise one for the next event with its range, or a "no event planned" line when
        // GameEvents.next() is null.
        List<String> out = new ArrayList<>();
        GameEvents.Def d = GameEvents.current();
        if (d != null) {
            out.add("§f" + GameEvents.banner(d));
            out.add("§7" + GameEvents.hubLine(d));
        } else {
            GameEvents.Def n = GameEvents.next();
            out.add(n == null ? "§7" + Lang.tr("Gerade kein Event geplant", "No event planned right now")
                    : "§7" + Lang.tr("Nächstes Event: ", "Next event: ") + n.name() + " §8· " + GameEvents.range(n));
        }
        return out;
    }
}
