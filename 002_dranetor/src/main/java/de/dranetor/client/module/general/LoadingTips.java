/*
 * Shows a random loading tip in a rounded box on the connecting screen, the world-loading screen
 * and the main menu, in German or English. Tips are read lazily from a bundled JSON resource.
 * onOpen picks a new tip through next, onDraw paints it with draw, and all choice state is static
 * and shared between these methods. With the reliable design, onInit captures a join screen's
 * buttons and onReliableLoading replaces that screen's drawing with ReliableScreens.loading. With
 * a 1 in 40 chance, as long as diary page 1 has not been found, that page is shown and marked
 * found instead of a tip.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.ReliableScreens;
import de.dranetor.client.module.ClientModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Lade-Tipps auf dem Verbindungs- und Welt-Ladescreen sowie im Hauptmenü. Mit einer Chance von 1/40
 * wird statt eines Tipps Tagebuch-Seite 1 gezeigt, solange sie noch nicht gefunden wurde.
 */
public final class LoadingTips {
    /**
     * Stays null until tips() first runs; after a failed load it is an empty list, so loading is
     * not retried.
     */
    private static List<String[]> tips; // [kategorie, de, en]
    private static final Random RNG = new Random();
    /**
     * current is -1 until a tip is chosen, and onDraw draws nothing until then; last lets next
     * avoid repeating the previous tip.
     */
    private static int current = -1, last = -1;
    private static long chosenAt;
    /** Aktueller Tipp ist gerade die Tagebuch-Seite 1. */
    private static boolean showingDiaryPage;
    /**
     * Captured only for join screens and cleared by onOpen when any other screen opens.
     */
    private GuiScreen loadingScreen;
    private List<GuiButton> loadingButtons = Collections.emptyList();

    @SubscribeEvent
    public void onInit(GuiScreenEvent.InitGuiEvent.Post event) {
        if (joinScreen(event.gui)) {
            loadingScreen = event.gui;
            loadingButtons = event.buttonList;
        }
    }

    /**
     * Runs at lowest priority and even when already cancelled, then cancels the event so the
     * normal drawing of the join screen is skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onReliableLoading(GuiScreenEvent.DrawScreenEvent.Pre event) {
        if (!Design.reliable() || !joinScreen(event.gui)) return;
        ReliableScreens.loading(event.gui,
                event.gui == loadingScreen ? loadingButtons : java.util.Collections.emptyList(),
                event.mouseX, event.mouseY, joinLabel(event.gui));
        event.setCanceled(true);
    }

    private static String joinLabel(GuiScreen screen) {
        return screen instanceof net.minecraft.client.multiplayer.GuiConnecting
                ? tr("Verbinden …", "Connecting …") : tr("Welt wird geladen …", "Loading world …");
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private static synchronized List<String[]> tips() {
        if (tips == null) {
            tips = new ArrayList<>();
            try (java.io.InputStream in =
                         LoadingTips.class.getResourceAsStream("/assets/bwclient/ladetipps.json")) {
                JsonObject o = new JsonParser().parse(new java.io.InputStreamReader(in,
                        java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                // A bad entry aborts the loop; entries already added are kept and the exception is
                // logged.
                for (JsonElement e : o.getAsJsonArray("tipps")) {
                    JsonObject t = e.getAsJsonObject();
                    tips.add(new String[]{t.get("kategorie").getAsString(),
                            t.get("de").getAsString(), t.get("en").getAsString()});
                }
            } catch (Exception e) {
                BwLog.LOG.warn("Ladetipps nicht geladen: " + e);
            }
        }
        return tips;
    }

    /** Wählt zufällig den nächsten Tipp, möglichst nicht denselben wie zuletzt; mit Chance 1/40
     *  stattdessen Tagebuch-Seite 1, solange sie nicht gefunden wurde. */
    static synchronized void next() {
        List<String[]> t = tips();
        if (t.isEmpty()) return;
        // Decided independently of the tip index, so a normal tip is still selected and draw can
        // fall back to it.
        showingDiaryPage = !Geheim.pageFound(1) && RNG.nextInt(40) == 0;
        int i = RNG.nextInt(t.size());
        if (t.size() > 1 && i == last)
            i = (i + 1 + RNG.nextInt(t.size() - 1)) % t.size();
        current = last = i;
        chosenAt = System.currentTimeMillis();
    }

    /** Die Tagebuch-Seite Nr. 1, oder null. */
    private static Geheim.Page diaryPage1() {
        for (Geheim.Page p : Geheim.pages()) if (p.nr == 1) return p;
        return null;
    }

    public static String label(String cat) {
        switch (cat) {
            case "tipp":   return tr("SPIELTIPP", "GAME TIP");
            case "ascend": return tr("ASCEND-FUNKTION", "ASCEND FEATURE");
            case "ascy":   return "ASCY";
            // Any unknown category falls back to this label.
            default:       return tr("WUSSTEST DU?", "DID YOU KNOW?");
        }
    }

    /** Verbindungs- oder Welt-Ladescreen. */
    private static boolean joinScreen(GuiScreen g) {
        return (g instanceof net.minecraft.client.multiplayer.GuiConnecting)
                || (Object) g instanceof net.minecraft.client.gui.GuiDownloadTerrain;
    }

    /** Hauptmenü (Vanilla oder eigenes). */
    private static boolean startScreen(GuiScreen g) {
        return g instanceof net.minecraft.client.gui.GuiMainMenu
                || g instanceof de.dranetor.client.gui.CustomMenus.MainMenu;
    }

    @SubscribeEvent
    public void onOpen(net.minecraftforge.client.event.GuiOpenEvent e) {
        // A null gui is not a join screen, so closing a screen also clears the captured state and
        // releases the reliable loading screen.
        if (!joinScreen(e.gui)) {
            loadingScreen = null;
            loadingButtons = java.util.Collections.emptyList();
            ReliableScreens.releaseLoading();
        }
        if (!ClientModule.LOADING_TIPS.on() || e.gui == null) return;
        // Im Hauptmenü immer ein neuer Tipp; auf Ladescreens nur, wenn noch keiner gewählt wurde,
        // der alte älter als 30 s ist oder gerade kein Verbindungsscreen offen ist.
        if (startScreen(e.gui) || (joinScreen(e.gui) && (current < 0
                || System.currentTimeMillis() - chosenAt > 30_000
                || !(net.minecraft.client.Minecraft.func_71410_x().field_71462_r
                        instanceof net.minecraft.client.multiplayer.GuiConnecting))))
            next();
    }

    @SubscribeEvent
    public void onDraw(net.minecraftforge.client.event.GuiScreenEvent.DrawScreenEvent.Post e) {
        // Join screens in the reliable design are drawn by onReliableLoading.
        if (Design.reliable() && joinScreen(e.gui)) return;
        if (!ClientModule.LOADING_TIPS.on() || current < 0) return;
        if (!joinScreen(e.gui) && !startScreen(e.gui)) return;
        draw(e.gui.field_146294_l, e.gui.field_146295_m, joinScreen(e.gui));
    }

    /** Zeichnet den Tipp als abgerundete Box: auf Ladescreens bei 72 % der Höhe, sonst unten mittig. */
    static void draw(int w, int h, boolean join) {
        String text;
        String lab;
        if (showingDiaryPage) {
            // Die Geheim-Chance zeigt Ascy-Seite 1 statt eines Spieltipps.
            Geheim.Page p = diaryPage1();
            if (p != null) {
                text = p.text();
                lab = tr("ASCYS TAGEBUCH", "ASCY'S DIARY");
                // Called on every draw while the page is shown, not only once.
                Geheim.findPage(1); // Seite als gefunden markieren
            } else {
                // Seite fehlt: normalen Tipp zeigen.
                showingDiaryPage = false;
                String[] t = tips().get(current);
                text = (Lang.english() ? t[2] : t[1]).replace("{erfolge}", String.valueOf(Erfolge.all().size()));
                lab = label(t[0]);
            }
        } else {
            String[] t = tips().get(current);
            text = (Lang.english() ? t[2] : t[1]).replace("{erfolge}", String.valueOf(Erfolge.all().size()));
            lab = label(t[0]);
        }
        // Text wraps at 40 px less than the screen width, capped at 360; for example w = 300 gives
        // 260.
        int maxW = Math.min(w - 40, 360);
        java.util.List<String> lines = Render.font().func_78271_c(text, maxW);
        float boxW = 0;
        for (String l : lines) boxW = Math.max(boxW, Render.width(l));
        // The 24 px adds 12 px on each side, which matches the text offset at x + 12.
        boxW = Math.max(boxW, Render.width("§l" + lab)) + 24;
        // 22 px header plus 10 px per line plus 4 px bottom padding, so 3 lines give a height of
        // 56.
        float boxH = 22 + lines.size() * 10 + 4;
        float x = (w - boxW) / 2f;
        float y = join ? h * 0.72f : h - boxH - 26f;
        Render.rounded(x, y, boxW, boxH, 8f, Render.withAlpha(Theme.bg(), join ? 220 : 200));
        Render.rounded(x, y + 8f, 2.5f, boxH - 16f, 1.25f, Theme.accent());
        Render.text("§l" + lab, x + 12f, y + 7f, Theme.accent(), false);
        for (int i = 0; i < lines.size(); i++)
            Render.text(lines.get(i), x + 12f, y + 20f + i * 10, 0xFFE5E7EB, false);
    }

    /** Nur zum Testen: den Tipp #i sofort setzen. */
    public static void debugSet(int i) {
        tips();
        // The index is clamped to the list, so -5 becomes 0 and 99 with 10 tips becomes 9.
        current = last = Math.max(0, Math.min(tips().size() - 1, i));
        chosenAt = System.currentTimeMillis();
    }

    /** Nur zum Testen: 200× wählen und zählen, wie oft derselbe Tipp direkt wiederkam. */
    public static String debugRepeat() {
        int same = 0;
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int k = 0; k < 200; k++) {
            int before = current;
            next();
            // If the list is empty, next changes nothing, so all 200 rounds count as repeats.
            if (current == before) same++;
            seen.add(current);
        }
        return tips().size() + " Tipps, 200× gewählt: " + same + "× doppelt, "
                + seen.size() + " verschiedene";
    }
}
