/*
 * Runs a spectator camera for tournament casters. On a key press, number keys 1–8 pick a team
 * letter from "RBGYAWPS", and follow() points the view at the first tab-list player of that team
 * who is found in the world and not dead; key 0 calls resetCamera() to return to the own player. A
 * client tick handler starts the match clock on the first tick where the module is enabled on a
 * recognised server. It clears the clock and camera once either condition lapses, and returns the
 * view when the followed name vanishes. The two HUD panels read the shared static state
 * (startedAt, followName) through teamLines() and statusLines(), and an overlay handler paints a
 * green full-screen rectangle when chroma is on.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * Overlay für Caster der Ascend-Turniere: Zahlentasten 1–8 schalten die Kamera auf
 * einen lebenden Spieler des jeweiligen Teams, Taste 0 auf die eigene Kamera zurück.
 * Dazu ein Team-Panel (Bett/übrige Spieler) und eine Anzeige für Spielzeit und Kamera.
 *
 * <p>Nur auf Turnier-Servern aktiv (siehe {@link #isTournamentServer()}). Mit
 * {@code chroma} ersetzt ein grüner Hintergrund das Bild, damit OBS die Aufnahme
 * per Farbkey freistellen kann.
 */
public final class CasterOverlay extends Module {

    static final BoolSetting CHROMA = new BoolSetting("chroma",
            "Chroma-Key-Hintergrund (Grün)", false);
    /** Erzwingt die Turnier-Erkennung (Debug/Test, versteckt). */
    static final BoolSetting DEBUG_FORCE =
            (BoolSetting) new BoolSetting("debugForce", "Server-Erkennung erzwingen (Test)", false).hidden();

    /**
     * Name of the player the camera follows, or null for the own camera; set only by follow(),
     * cleared by resetCamera(), and read by statusLines() and onTick().
     */
    private static volatile String followName;
    /** Zeitpunkt des letzten Kamerawechsels (ms). */
    private static volatile long switchedAt;
    /**
     * Last constructed module, used only by debugSetEnabled() so the static test helpers can
     * toggle it; it stays null until the constructor has run.
     */
    private static CasterOverlay instance;

    public CasterOverlay() {
        super("casteroverlay", "Caster-Overlay",
                "Zuschauer-Kamera und Team-Panel für Ascends eigene Turniere – Zahlentasten 1–8 je Team, 0 = freie Kamera",
                Category.STREAMER);
        instance = this;
    }

    @Override
    public String icon() {
        return "camera";
    }

    /**
     * Returns the English text when Lang.english() is true, else the German one, so every
     * user-facing string keeps both languages side by side.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /**
     * Ob der aktuelle Server ein Turnier-Server ist: Sidebar-Titel enthält
     * "Turnier"/"Tournament" oder eine Sidebar-Zeile "Ascend Turnier"/"Ascend Tournament".
     * {@link #DEBUG_FORCE} erzwingt die Erkennung (Test).
     */
    public static boolean isTournamentServer() {
        // The hidden debug flag short-circuits every other check, so the overlay activates even
        // without a world or a matching scoreboard.
        if (DEBUG_FORCE.on()) return true;
        Minecraft mc = Minecraft.func_71410_x();
        // Returns false when field_71441_e is null or func_71356_B() is true, before any address,
        // brand or scoreboard access.
        if (mc.field_71441_e == null || mc.func_71356_B()) return false;
        // Any RuntimeException from the address, brand or scoreboard lookups is swallowed and
        // reported as not a tournament server.
        try {
            if (mc.func_147104_D() != null && mc.func_147104_D().field_78845_b != null
                    && mc.func_147104_D().field_78845_b.toLowerCase(Locale.ROOT).contains("ascend")) {
                String brand = mc.field_71439_g == null ? null : mc.field_71439_g.func_142021_k();
                if (brand != null && brand.toLowerCase(Locale.ROOT).contains("ascend")) {
                    return sidebarMentionsTurnier(mc);
                }
            }
            return sidebarMentionsTurnier(mc);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Reads the objective in display slot 1; a case-insensitive match in its title is enough.
     * Otherwise each score entry is rendered through ScorePlayerTeam.func_96667_a with its team,
     * possibly null, and the lowercased line is searched for "ascend turnier" or "ascend
     * tournament".
     */
    private static boolean sidebarMentionsTurnier(Minecraft mc) {
        try {
            Scoreboard board = mc.field_71441_e.func_96441_U();
            ScoreObjective sidebar = board.func_96539_a(1);
            if (sidebar == null) return false;
            String title = sidebar.func_96678_d().toLowerCase(Locale.ROOT);
            if (title.contains("turnier") || title.contains("tournament")) return true;
            for (Score score : board.func_96534_i(sidebar)) {
                ScorePlayerTeam team = board.func_96509_i(score.func_96653_e());
                String line = ScorePlayerTeam.func_96667_a(team,
                        score.func_96653_e()).toLowerCase(Locale.ROOT);
                if (line.contains("ascend turnier") || line.contains("ascend tournament")) return true;
            }
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public void init() {
        add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
                "§7" + tr("Nur auf Ascends eigenem Turnier-Server verfügbar (nicht Hypixel).",
                        "Only available on Ascend's own tournament server (not Hypixel)."),
                "§7" + tr("Zahlentasten 1–8: Kamera auf einen lebenden Spieler des Teams. 0: eigene/freie Kamera.",
                        "Number keys 1–8: camera on a living player of that team. 0: your own/free camera."))).boxed());
        // This description is chosen by tr() once at init, unlike the info lines above, which
        // their supplier rebuilds on each call.
        add(CHROMA.desc(tr("Ersetzt das Bild durch eine grüne Fläche mit den Panels – als Fenster-/Vollbildaufnahme in OBS freistellbar",
                "Replaces the picture with a green surface carrying the panels – key it out as a window/fullscreen capture in OBS")));
        // The live lines come from teamLines(); the fixed list after them is sample content.
        // Visibility combines isEnabled() with isTournamentServer(), so the sidebar scan runs each
        // time that condition is queried.
        addHud(new TextHud("casterTeams", tr("Caster: Teams", "Caster: teams"), 0.02f, 0.3f, CasterOverlay::teamLines,
                () -> Arrays.asList("§c§lRot §7Bett ✓ §82", "§9§lBlau §7Bett ✗ §81 " + tr("übrig", "left")),
                () -> isEnabled() && isTournamentServer(), () -> -1, () -> true, () -> true));
        addHud(new TextHud("casterClock", tr("Caster: Zeit/Kamera", "Caster: time/camera"), 0.5f, 0.02f, CasterOverlay::statusLines,
                () -> Arrays.asList(tr("Zeit 04:12", "Time 04:12"), tr("Kamera: frei", "Camera: free")),
                () -> isEnabled() && isTournamentServer(), () -> -1, () -> true, () -> true));
        // Registration is what connects onTick, onKey and onOverlay to their events.
        SafeEvents.register(this);
    }

    /**
     * Builds one line per entry of Bedwars.teams(mc), in the map's iteration order. The letter's
     * position in "RBGYAWPS" indexes both parallel arrays, so all three must keep the same order.
     * For example, 'G' is index 2, which gives §a, "Grün" and the label "(3)", matching number key
     * 3.
     */
    private static List<String> teamLines() {
        List<String> lines = new ArrayList<>();
        Minecraft mc = Minecraft.func_71410_x();
        try {
            Map<Character, Bedwars.TeamStatus> teams = Bedwars.teams(mc);
            String[] colorCode = {"§c", "§9", "§a", "§e", "§b", "§f", "§d", "§7"};
            String[] names = {"Rot", "Blau", "Grün", "Gelb", "Aqua", "Weiß", "Pink", "Grau"};
            for (Bedwars.TeamStatus s : teams.values()) {
                int i = "RBGYAWPS".indexOf(s.letter);
                String color = i >= 0 ? colorCode[i] : "§7";
                // An unknown letter gives index -1, which yields grey, the raw letter as the name,
                // and the label "(0)".
                String name = i >= 0 ? names[i] : String.valueOf(s.letter);
                String bed = s.bed ? "§a" + tr("Bett ✓", "Bed ✓") : "§c✗";
                // Remaining players show only once the bed is gone and s.alive is not negative;
                // for example, a lost bed with alive 2 adds " §72 übrig".
                String alive = s.bed || s.alive < 0 ? "" : " §7" + s.alive + " " + tr("übrig", "left");
                String out = s.eliminated ? " §8(" + tr("raus", "out") + ")" : "";
                lines.add(color + "§l(" + (i + 1) + ") " + name + " §r" + bed + alive + out);
            }
        } catch (RuntimeException ignored) {
        }
        // A RuntimeException keeps any lines built before it; only a completely empty result is
        // replaced by the single placeholder line.
        if (lines.isEmpty()) lines.add("§7" + tr("Keine Team-Daten", "No team data"));
        return lines;
    }

    /** Beginn der Spielzeit (ms), 0 = nicht gestartet. */
    private static long startedAt;

    /**
     * Whole seconds since startedAt, shown as mm:ss. For example, 252 s gives 04:12. Minutes are
     * not wrapped into hours, so 3600 s shows 60:00.
     */
    private static List<String> statusLines() {
        List<String> lines = new ArrayList<>();
        long sec = startedAt == 0 ? 0 : (System.currentTimeMillis() - startedAt) / 1000;
        lines.add("§f" + tr("Spielzeit ", "Match time ") + String.format(Locale.ROOT, "%02d:%02d", sec / 60, sec % 60));
        lines.add(followName == null ? "§7" + tr("Kamera: frei", "Camera: free") : "§7" + tr("Kamera: ", "Camera: ") + "§f" + followName);
        return lines;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        // Only the END phase is handled, so the work runs once per client tick.
        if (e.phase != TickEvent.Phase.END) return;
        if (!isEnabled() || !isTournamentServer()) {
            // Modul aus oder kein Turnier-Server → Zustand zurücksetzen.
            if (startedAt != 0) {
                startedAt = 0;
                resetCamera(Minecraft.func_71410_x());
            }
            return;
        }
        // The clock starts on the first qualifying tick, not on any message from the server.
        if (startedAt == 0) startedAt = System.currentTimeMillis();
        // Gefolgter Spieler nicht mehr in der Welt → freie Kamera zurück.
        Minecraft mc = Minecraft.func_71410_x();
        // A null result from func_72924_a for the stored name sends the view back to the own
        // player.
        if (followName != null && mc.field_71441_e != null && mc.field_71441_e.func_72924_a(followName) == null) {
            resetCamera(mc);
        }
    }

    @SubscribeEvent
    public void onKey(InputEvent.KeyInputEvent e) {
        // Only key-down events act; releases also reach this handler.
        if (!isEnabled() || !isTournamentServer() || !Keyboard.getEventKeyState()) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Keys are ignored while field_71462_r is set or field_71439_g is null.
        if (mc.field_71462_r != null || mc.field_71439_g == null) return;
        int key = Keyboard.getEventKey();
        if (key == Keyboard.KEY_0) {
            resetCamera(mc);
            return;
        }
        // LWJGL numbers KEY_1 (2) through KEY_0 (11) consecutively, so keys 1–8 map to 0–7. KEY_9
        // gives 8 and fails the range check, and keys below KEY_1 go negative.
        int idx = key - Keyboard.KEY_1; // Tasten 1–8 → Team-Index 0–7
        if (idx < 0 || idx >= "RBGYAWPS".length()) return;
        follow(mc, "RBGYAWPS".charAt(idx));
    }

    /**
     * Follows the first tab-list entry whose Bedwars.teamOf letter matches and that func_72924_a
     * finds with field_70128_L false. When none qualifies, followName, switchedAt and the view
     * keep their previous values.
     */
    private static void follow(Minecraft mc, char letter) {
        // Ersten Spieler des Teams aus der Tab-Liste nehmen, der als lebende Entity geladen ist.
        EntityPlayer best = null;
        for (NetworkPlayerInfo info : mc.field_71439_g.field_71174_a.func_175106_d()) {
            if (Bedwars.teamOf(info) != letter) continue;
            String name = info.func_178845_a().getName();
            EntityPlayer player = mc.field_71441_e.func_72924_a(name);
            if (player != null && !player.field_70128_L) {
                best = player;
                break;
            }
        }
        if (best != null) {
            // The stored name is taken from the entity, so onTick's later lookup by that name uses
            // the same string.
            followName = best.func_70005_c_();
            switchedAt = System.currentTimeMillis();
            mc.func_175607_a(best);
        }
    }

    /**
     * Clears both camera fields and hands func_175607_a the own player. It is called by key 0, by
     * onTick when the module or server check lapses, and when the followed name is no longer
     * found.
     */
    private static void resetCamera(Minecraft mc) {
        followName = null;
        switchedAt = 0;
        mc.func_175607_a(mc.field_71439_g);
    }

    /** Chroma-Key: bei aktivem Setting grünen Hintergrund statt des Bildes. */
    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Pre e) {
        // Drawing only on the ALL pass paints the rectangle once per frame instead of once per HUD
        // element.
        if (e.type != RenderGameOverlayEvent.ElementType.ALL) return;
        if (!isEnabled() || !isTournamentServer() || !CHROMA.on()) return;
        Minecraft mc = Minecraft.func_71410_x();
        ScaledResolution sr = new ScaledResolution(mc);
        // Fills from 0,0 to the scaled width and height with opaque green (ARGB 0xFF00FF00).
        Render.rect(0.0F, 0.0F, sr.func_78326_a(), sr.func_78328_b(), 0xFF00FF00);
    }

    // ===== Test-Zugriff (nur de.dranetor.client.module.general.CasterOverlayTest) =====

    /** Erzwingt die Turnier-Erkennung (Debug/Test). */
    static void debugForceServer(boolean on) {
        DEBUG_FORCE.set(on);
    }

    /** Schaltet die Modul-Instanz an oder aus (Test). */
    static void debugSetEnabled(boolean on) {
        if (instance != null) instance.setEnabled(on);
    }

    /**
     * Simuliert einen Zahlentasten-Druck: {@code teamIndex} 0–7 steht für
     * Rot/Blau/Grün/Gelb/Aqua/Weiß/Pink/Grau, jeder Negativwert für Kamera-Zurücksetzen.
     */
    static void debugPress(Minecraft mc, int teamIndex) {
        // Negative indices reset, and 0–7 pick a team as keys 1–8 do; 8 or more throws
        // StringIndexOutOfBoundsException from charAt.
        if (teamIndex < 0) resetCamera(mc);
        else follow(mc, "RBGYAWPS".charAt(teamIndex));
    }

    /**
     * Read-only access to the camera state for the test; debugSwitchedAt below does the same for
     * the switch time.
     */
    static String debugFollowName() { return followName; }

    static long debugSwitchedAt() { return switchedAt; }
}
