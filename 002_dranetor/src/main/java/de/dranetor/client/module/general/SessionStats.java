package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Zeigt Siege, Niederlagen, Finals und Siegesserie <i>seit Spielstart</i> in der HUD.
 *
 * <p>Grundlage sind die {@link RoundHistory}-Einträge (keine eigene Scoreboard-Logik):
 * {@code w} (Win) und {@code f} (Finals). Ohne aktiven Runden-Verlauf gibt es also
 * nichts anzuzeigen.
 */
public final class SessionStats extends Module {

    /**
     * Hidden from the settings list. bindEnabled reads and writes the module's enabled state
     * through this setting.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /** Größe des Runden-Verlaufs bei Sitzungsbeginn (−1 = noch nicht gesetzt). */
    private static int startIndex = -1;

    public SessionStats() {
        super("sessionstats", "Session-Stats", "Siege, Niederlagen, Finals und Siegesserie seit Spielstart.", Category.HUD);
    }

    @Override
    public String icon() {
        return "stats";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("info", "Hinweis", () -> Collections.singletonList("§7Nutzt den Runden-Verlauf (Stats → Runden-Verlauf muss an sein).")));
        // Counting starts at the history size at init, so rounds recorded before this never enter
        // the session totals.
        startIndex = RoundHistory.history().size();
        addHud(new TextHud("sessionstats", "Session-Stats", 0.03f, 0.42f,
                SessionStats::lines,
                () -> Arrays.asList("§7Session §g4W §h2L", "§7Finals §f11 §7· WS §g3"),
                () -> ON.on(), () -> -1, () -> true, () -> true));
    }

    private static List<String> lines() {
        List<JsonObject> h = RoundHistory.history();
        // Falls noch kein Startpunkt gesetzt ist, beginnt die Sitzung beim aktuellen Stand.
        if (startIndex < 0) startIndex = h.size();
        // The list stays empty until a round is added after the start point. It is also empty if
        // the history is ever shorter than startIndex.
        if (h.size() <= startIndex)
            return Collections.emptyList();
        int w = 0, l = 0, f = 0, ws = 0;
        // Every entry must carry "w" and "f". ws counts only the unbroken run of wins at the end:
        // w, w, l, w, w gives 4W 1L and WS 2.
        for (int i = startIndex; i < h.size(); i++) {
            JsonObject o = h.get(i);
            if (o.get("w").getAsBoolean()) { w++; ws++; } else { l++; ws = 0; }
            f += o.get("f").getAsInt();
        }
        return Arrays.asList("§7Session §g" + w + "W §h" + l + "L",
                "§7Finals §f" + f + " §7· WS " + (ws > 0 ? "§g" : "§7") + ws);
    }
}
