/*
 * Adds a module that opens the statistics screen from a settings button, a key or a text command,
 * and shows a timed HUD card with the player's record on the current map. The tick handler notices
 * when the world object changes and clears the stored map. Later, once field_71439_g has
 * field_70173_aa above 40 and Bedwars.inGame holds, it reads the map name from the sidebar and
 * stamps shownAt. The static fields map and shownAt are shared with the HUD suppliers showCard and
 * cardLines, so the card can only appear after that tick has filled them. init registers the
 * instance with SafeEvents, which is what lets onTick receive events.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.StatsScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Statistik-Seite und Map-Wissen.
 * Die Seite (Button oder Keybind "Statistik-Seite") zeigt die Entwicklung als
 * Diagramme. Beim Start einer Runde blendet das Map-Wissen kurz die eigene
 * Bilanz auf dieser Map ein.
 */
public final class StatsPage extends Module {

    /**
     * Created with key code 0 and category "Ascend". onTick polls it in the END phase and opens
     * the page only when field_71462_r is null and field_71439_g is set.
     */
    public static final KeyBinding KEY = new KeyBinding("Statistik-Seite", 0, "Ascend");

    /**
     * Hidden from the settings list. init binds it as the module's enabled state, and showCard
     * checks it first.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting MAP_CARD = new BoolSetting("mapCard", "Map-Wissen zu Rundenbeginn", true);
    /**
     * showCard multiplies this value by 1000, so a value of 15 keeps the card visible for 15 000
     * ms after shownAt.
     */
    static final SliderSetting MAP_SECONDS = new SliderSetting("mapSeconds", "Anzeigedauer", 5.0, 40.0, 5.0, 15.0);

    /** Map der laufenden Runde (fuer die Map-Karte). */
    private static String map = "";
    /**
     * Wall-clock milliseconds at which the map was captured. It is static so the static showCard
     * can compare against it.
     */
    private static long shownAt;
    /**
     * Last world reference seen, compared by identity in onTick. The flag below makes the map
     * capture happen only once per world.
     */
    private Object world;
    private boolean checked;

    public StatsPage() {
        super("statspage", "Statistik-Seite", "Deine Entwicklung als Diagramme plus Map-Wissen", Category.STATS);
    }

    @Override
    public String icon() {
        return "stats";
    }

    @Override
    public void init() {
        // Stores the module's on/off state in the hidden ON setting, so toggling the module
        // changes what showCard reads.
        bindEnabled(ON::get, ON::set);
        add(new ButtonSetting("open", "Statistik \u00f6ffnen", StatsPage::open)
                .desc("Taste: Steuerung \u2192 \"Statistik-Seite\""));
        add(MAP_CARD.desc("Zum Rundenstart: deine Bilanz auf dieser Map"));
        add(MAP_SECONDS.suffix(" s").visibleIf(MAP_CARD::on).sub());
        // The HUD draws cardLines in game, preview in the editor, and uses showCard as its
        // visibility test.
        addHud(new TextHud("mapcard", "Map-Wissen", 0.5f, 0.22f,
                StatsPage::cardLines, StatsPage::preview,
                StatsPage::showCard, () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    public static void open() {
        Minecraft mc = Minecraft.func_71410_x();
        // The screen is built inside the lambda handed to func_152344_a, so open() can be called
        // from the button, the key or the command path. StatsScreen receives the current
        // field_71462_r.
        mc.func_152344_a(() -> mc.func_147108_a(new StatsScreen(mc.field_71462_r)));
    }

    /** Map aus der Bedwars-Sidebar. */
    static String currentMap() {
        for (String l : Bedwars.sidebarLines(Minecraft.func_71410_x())) {
            // Removes every section sign and the character after it before matching, e.g. "§fMap:
            // §aLighthouse" becomes "Map: Lighthouse" and returns "Lighthouse". When no line
            // matches, the empty string signals "no map" to all callers.
            String s = l.replaceAll("\u00a7.", "").trim();
            if (s.startsWith("Map: ")) return s.substring(5).trim();
        }
        return "";
    }

    private static boolean showCard() {
        // With the default of 15, the card shows while fewer than 15 000 ms have passed since
        // shownAt. It is hidden whenever map is empty or field_71462_r is non-null.
        return ON.on() && MAP_CARD.on() && !map.isEmpty()
                && System.currentTimeMillis() - shownAt < MAP_SECONDS.value() * 1000.0
                && Minecraft.func_71410_x().field_71462_r == null;
    }

    private static List<String> cardLines() {
        // An empty knowledge list yields no lines at all, so no heading is drawn for a map without
        // saved rounds.
        List<String> k = StatsBook.mapKnowledge(map, Lang.english());
        if (k.isEmpty()) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        out.add("\u00a7l" + map);
        for (String s : k) out.add("\u00a77" + s);
        return out;
    }

    private static List<String> preview() {
        // Fixed sample text for the HUD editor, independent of any stored statistics.
        return Arrays.asList(
                "\u00a7lLighthouse",
                "\u00a775 Runden hier, 60 % Siege (+15 zu deinem Schnitt)",
                "\u00a77Hier stirbst du meist durch: Void (4\u00d7)");
    }

    /** Sprachbefehle wie "zeige meine Statistik" oder "Map-Wissen". */
    static String command(String q) {
        // Lowercased with Locale.ROOT so matching does not depend on the default locale. The
        // statistics test runs first, so a query containing both "statistik" and "map" opens the
        // page. A null return means the query was not handled here.
        String l = q.toLowerCase(Locale.ROOT);
        if (l.contains("statistik") || l.contains("statistic")) {
            open();
            return Jarvis.tr("Hier ist deine Statistik.", "Here are your statistics.");
        }
        if (l.contains("map") && (l.contains("wie bin ich") || l.contains("wissen")
                || l.contains("how am i") || l.contains("know"))) {
            // Reads the sidebar afresh instead of using the map field, so the answer works even
            // before onTick has captured the map.
            String m = currentMap();
            if (m.isEmpty())
                return Jarvis.tr("Ich sehe gerade keine Map \u2013 frag mich in einer Runde.",
                        "I can't see a map right now \u2013 ask me during a game.");
            StatsBook.now();
            List<String> k = StatsBook.mapKnowledge(m, Jarvis.english());
            // Facts are joined with ". " and a final period is added, e.g. "Lighthouse: fact one.
            // fact two."
            return k.isEmpty()
                    ? Jarvis.tr("Auf " + m + " hast du noch keine gespeicherte Runde.",
                    "No saved rounds on " + m + " yet.")
                    : m + ": " + String.join(". ", k) + ".";
        }
        return null;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Everything below runs only in the END phase, so the key is polled and the world checked
        // once per tick, not twice.
        if (e.phase != TickEvent.Phase.END) return;
        if (KEY.func_151468_f() && mc.field_71462_r == null && mc.field_71439_g != null) open();
        // Map einer neuen Runde erkennen (kurz nach dem Betreten der Welt).
        if (mc.field_71441_e != world) {
            world = mc.field_71441_e;
            checked = false;
            map = "";
        }
        // Capture happens at most once per world. If currentMap returns empty at that moment, map
        // stays empty and the card stays hidden for that world, because checked is already true.
        if (!checked && mc.field_71439_g != null && mc.field_71439_g.field_70173_aa > 40
                && Bedwars.inGame(mc)) {
            checked = true;
            map = currentMap();
            StatsBook.get(); // Buch anstossen
            // Setting shownAt here starts the display window that showCard measures.
            shownAt = System.currentTimeMillis();
        }
    }
}
