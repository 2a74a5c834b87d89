/*
 * Runs a step-by-step guided tour that is drawn over a live menu screen. The steps and their
 * optional highlight boxes are read once from a bundled JSON resource into two static lists that
 * share the same step index. Each frame, the drawing method lazily builds the background for the
 * current step, dims everything outside the highlight box, and lays out a speech bubble. It also
 * records the button rectangles that the mouse handler hit-tests afterwards, so clicks only
 * register once a frame has been drawn. Finishing the last step or skipping marks the tour state
 * "done" and switches to the parent screen or to an AkademieScreen.
 */
package de.dranetor.client.ascy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.gui.AkademieScreen;
import de.dranetor.client.gui.HubScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.RoundCenterScreen;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.module.ClientModule;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.GameSettings;

import org.lwjgl.input.Keyboard;

/**
 * Ascys Intro: führt durchs Menü. Ein Vollbild mit einem Menü im Hintergrund (Hub-,
 * Design- oder Runden-Menü, dazu die Ascy-Figur mit Sprechblase). Schritte + Texte kommen aus
 * {@code onboarding.json} (de/en).
 */
public final class TourScreen extends GuiScreen {

    /** Schritte: {id, bg, titel_de, text_de, btn_de, titel_en, text_en, btn_en}. */
    private static final List<String[]> STEPS = new ArrayList<>();
    /** Je Schritt optional die Hervorhebungs-Box {x1,y1,x2,y2}, sonst null. */
    private static final List<float[]> BOX = new ArrayList<>();
    /**
     * Screen shown again when the tour finishes; it is also handed to AkademieScreen as that
     * screen's parent.
     */
    private final GuiScreen parent;
    /** Hintergründe werden nur bei Bedarf erzeugt. 0=Haupt-Hub, 1=Design, 2=Runden-Menü. */
    private final GuiScreen[] bgs = new GuiScreen[3];
    /**
     * Figure drawn each frame, either large above the bubble or small inside it; next() triggers
     * its brain on every step change.
     */
    private final AscyWidget ascy = new AscyWidget();
    /**
     * Index into STEPS and BOX; next() and debugStep keep it between 0 and the last step.
     */
    private int step;
    /**
     * Start time of the current step, which drives the fade-in; debugStep sets it to 0 so the fade
     * is complete at once.
     */
    private long stepAt = System.currentTimeMillis();
    /** Klick-Flächen des aktuellen Frames (abgeleitet in draw, genutzt in click). */
    private float nx, ny, nw, nh, sx, sy, sw, sh;

    public TourScreen(GuiScreen parent) {
        this.parent = parent;
        // Has no effect once STEPS holds data, so every instance shares the steps loaded by the
        // first one.
        load();
    }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /**
     * Synchronized and guarded by the empty check, so the lists are filled at most once on
     * success. After a failure they stay empty and the next construction tries again.
     */
    private static synchronized void load() {
        if (!STEPS.isEmpty()) return;
        // A missing resource gives a null stream, and the reader constructor then throws into the
        // catch below.
        try (InputStream in = TourScreen.class.getResourceAsStream("/assets/bwclient/onboarding.json")) {
            JsonObject root = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("schritte")) {
                JsonObject o = e.getAsJsonObject();
                JsonObject de = o.getAsJsonObject("de"), en = o.getAsJsonObject("en");
                STEPS.add(new String[]{o.get("id").getAsString(), o.get("hintergrund").getAsString(),
                        de.get("titel").getAsString(), de.get("text").getAsString(), de.get("knopf").getAsString(),
                        en.get("titel").getAsString(), en.get("text").getAsString(), en.get("knopf").getAsString()});
                // Every step adds exactly one BOX entry, null when "hervorheben" is not an array,
                // so BOX.get(step) lines up with STEPS.get(step).
                if (o.get("hervorheben").isJsonArray()) {
                    float[] b = new float[4];
                    // Only the first four numbers are read; their unit depends on the background
                    // (see box()).
                    for (int i = 0; i < 4; i++) b[i] = o.getAsJsonArray("hervorheben").get(i).getAsFloat();
                    BOX.add(b);
                } else {
                    BOX.add(null);
                }
            }
        } catch (Exception e) { BwLog.LOG.warn("Tour nicht geladen: " + e); }
    }

    /** Steht die Tour noch aus? */
    public static boolean pending() { return "pending".equals(ClientModule.TOUR_STATE.get()); }

    /** Setzt den Tour-Status einmalig, solange er noch leer ist: neu installiert → ausstehend, sonst fertig. */
    public static void initState(boolean freshInstall) {
        // Only writes while the state is empty, so later calls never overwrite "pending" or
        // "done".
        if (ClientModule.TOUR_STATE.get().isEmpty())
            ClientModule.TOUR_STATE.set(freshInstall ? "pending" : "done");
    }

    /**
     * Shared exit for Escape, Skip, an empty step list and a last step whose id is not "akademie".
     */
    private void finish() {
        ClientModule.TOUR_STATE.set("done");
        field_146297_k.func_147108_a(parent);
    }

    /** Tour gilt als fertig (erscheint nie wieder), dann zur Akademie. */
    private void finishToAkademie() {
        ClientModule.TOUR_STATE.set("done");
        field_146297_k.func_147108_a(new AkademieScreen(parent));
    }

    @Override public boolean func_73868_f() { return false; }

    @Override public void func_73866_w_() {
        // Passes the current size only to backgrounds already built; unbuilt ones receive it when
        // background() first creates them.
        for (GuiScreen b : bgs) if (b != null) b.func_146280_a(field_146297_k, field_146294_l, field_146295_m);
    }

    /** Liefert (und erzeugt bei Bedarf) den Hintergrund des aktuellen Schritts. */
    private GuiScreen background() {
        String bg = STEPS.get(step)[1];
        // Picks a slot by prefix: "design…" gives 1, "runden…" gives 2, and anything else,
        // including "hub…", gives 0.
        int i = bg.startsWith("design") ? 1 : bg.startsWith("runden") ? 2 : 0;
        if (bgs[i] == null) {
            // The round and hub menus get this screen as their parent, while the design slot comes
            // from ModMenu.debugDesign(1).
            bgs[i] = i == 1 ? ModMenu.debugDesign(1) : i == 2 ? new RoundCenterScreen(this) : new HubScreen(this);
            bgs[i].func_146280_a(field_146297_k, field_146294_l, field_146295_m);
        }
        return bgs[i];
    }

    /** Hervorhebungs-Box in Bildschirmkoordinaten oder null. Hubs = Karten in Skalierfläche → live skaliert. */
    private float[] box() {
        float[] b = BOX.get(step);
        if (b == null) return null;
        // Non-hub boxes are stored in a 1280×720 frame; on a 640×360 screen, x1=320 becomes
        // 320/1280*640=160.
        if (!STEPS.get(step)[1].startsWith("hub")) {       // feste 1280×720 → auf die echte Größe
            return new float[]{b[0] / 1280 * field_146294_l, b[1] / 720 * field_146295_m,
                    b[2] / 1280 * field_146294_l, b[3] / 720 * field_146295_m};
        }
        // Hub boxes follow a centred panel of at most 640×370, shrunk by 20/16 px on small
        // screens.
        float pw = Math.min(field_146294_l - 20, 640), ph = Math.min(field_146295_m - 16, 370);
        float px = (field_146294_l - pw) / 2, py = (field_146295_m - ph) / 2;
        // Halves each coordinate, shifts it by 10/8, and maps 620×344 onto the panel. For example,
        // with width 854 the panel is 640 wide and px=107, so b[0]=120 gives 107+(60-10)/620*640 ≈
        // 158.6.
        return new float[]{px + (b[0] / 2 - 10) / 620 * pw, py + (b[1] / 2 - 8) / 344 * ph,
                px + (b[2] / 2 - 10) / 620 * pw, py + (b[3] / 2 - 8) / 344 * ph};
    }

    @Override protected void func_73869_a(char c, int key) {
        // Escape leaves the tour from any step, including the last one where Skip is hidden.
        if (key == Keyboard.KEY_ESCAPE) { UiSound.play("menue_zu"); finish(); }
        else if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_SPACE || key == Keyboard.KEY_RIGHT) next();
    }

    private void next() {
        // On the last step the tour ends; the step id decides whether it goes to the academy or
        // back to the parent.
        if (step >= STEPS.size() - 1) {
            UiSound.play("level_up");
            // Letzter Schritt "akademie" → weiter in die Akademie.
            if ("akademie".equals(STEPS.get(step)[0])) finishToAkademie();
            else finish();
        } else {
            // Resetting stepAt restarts the 220 ms fade-in for the new step.
            step++; stepAt = System.currentTimeMillis(); UiSound.play("tab_wechsel");
            // The first argument is 1 only when the new step is the last, otherwise 0.
            ascy.brain.show(step == STEPS.size() - 1 ? 1 : 0, 1500L);
        }
    }

    @Override protected void func_73864_a(int mx, int my, int key) {
        // Only key 0 is handled; every other key value is ignored.
        if (key != 0) return;
        // Uses the rectangles from the last frame; before any frame they are all zero, so no
        // position matches.
        if (mx >= nx && mx < nx + nw && my >= ny && my < ny + nh) next();
        else if (mx >= sx && mx < sx + sw && my >= sy && my < sy + sh && step < STEPS.size() - 1) {
            // Skip is refused on the last step, which matches draw setting sw to 0 there.
            UiSound.play("menue_zu"); finish();              // Überspringen
        }
    }

    @Override public void func_73863_a(int mx, int my, float pt) {
        // An empty list means loading failed, so the tour ends at once instead of STEPS.get(step)
        // throwing.
        if (STEPS.isEmpty()) { finish(); return; }
        boolean motion = ClientModule.ANIMATIONS.on();
        // The fade ramps from 0 to 1 over 220 ms; at 110 ms it is 0.5 and the bubble sits
        // (1-0.5)*8=4 px lower.
        float fade = motion ? Math.min(1f, (System.currentTimeMillis() - stepAt) / 220f) : 1f;

        // Hintergrund: das echte (gebaute) Menü dieses Schritts, ohne Spiel
        GuiScreen bg = background();
        // Coordinates off screen keep the background from showing hover states under the overlay.
        bg.func_73863_a(-100, -100, pt);                  // Maus "weg" → keine Hover-Effekte

        String[] s = STEPS.get(step);
        boolean en = Lang.english();
        String title = en ? s[5] : s[2];
        String text = en ? s[6] : s[3];
        // Replaces the placeholder with the display name of the key bound to MenuOpener.HUB_KEY.
        text = text.replace("{menu_key}", GameSettings.func_74298_c(MenuOpener.HUB_KEY.func_151463_i()));
        String btnLabel = en ? s[7] : s[4];
        float[] hb = box();
        int dim = 0xC8050810;                               // Abdunkelung der Umgebung

        // ── Hervorhebung: ringsum abdunkeln, Rahmen um die Box ──────────────
        if (hb == null) {
            Render.rect(0, 0, field_146294_l, field_146295_m, dim);
        } else {
            // Four strips cover everything except the box: top and bottom span the full width, and
            // left and right only span the box rows, so no strip overlaps another.
            Render.rect(0, 0, field_146294_l, hb[1], dim);                       // oben
            Render.rect(0, hb[3], field_146294_l, field_146295_m - hb[3], dim);  // unten
            Render.rect(0, hb[1], hb[0], hb[3] - hb[1], dim);                    // links
            Render.rect(hb[2], hb[1], field_146294_l - hb[2], hb[3] - hb[1], dim); // rechts
            int acc = Theme.accent();
            // A 2 px accent frame drawn just outside the box, so the highlighted area stays fully
            // visible.
            Render.rect(hb[0] - 2, hb[1] - 2, hb[2] - hb[0] + 4, 2, acc);        // Rahmen
            Render.rect(hb[0] - 2, hb[3], hb[2] - hb[0] + 4, 2, acc);
            Render.rect(hb[0] - 2, hb[1], 2, hb[3] - hb[1], acc);
            Render.rect(hb[2], hb[1], 2, hb[3] - hb[1], acc);
        }

        // ── Sprechblase ─────────────────────────────────────────────────────────
        boolean big = hb == null;
        float bw = Math.min(field_146294_l - 24, 300);
        float pad = 12;
        FontRenderer fr = Render.font();
        float ascyW = big ? 0 : 52;                         // Platz für die kleine Ascy-Figur links
        // The wrap width leaves room for padding on both sides and, when a box exists, for the 52
        // px figure.
        List<String> lines = fr.func_78271_c(text, (int) (bw - pad * 2 - ascyW));
        // Height = 30 for the title area, 10 per line, and 34 for the dots and buttons; for
        // example, 3 lines give 94.
        float bh = 30 + lines.size() * 10 + 34;

        float bx, by;
        // Without a box the bubble is centred at 56 % of the height, leaving space for the large
        // figure above it.
        if (big) { bx = (field_146294_l - bw) / 2; by = field_146295_m * 0.56f; }   // ohne Box: Mitte unten
        else if (field_146294_l - hb[2] > bw + 14) {        // Platz rechts der Box → seitlich
            // Centres the bubble vertically on the box, clamped so it stays at least 10 px inside
            // the top and bottom edges.
            bx = hb[2] + 10; by = Math.max(10, Math.min(field_146295_m - bh - 10, (hb[1] + hb[3]) / 2 - bh / 2));
        } else {                                            // sonst unter die Box
            // Below the box but never lower than 10 px above the screen bottom, so on short
            // screens it may overlap the box.
            bx = (field_146294_l - bw) / 2; by = Math.min(field_146295_m - bh - 10, hb[3] + 14);
        }
        by += (1f - fade) * 8f;                              // dezentes Einschweben

        Render.shadow(bx, by, bw, bh, 10, 16, 120);
        Render.rounded(bx, by, bw, bh, 10, Render.withAlpha(Theme.bg(), 250));
        Render.rounded(bx, by, bw, bh, 10, Render.withAlpha(Theme.accent(), 18));

        float tx = bx + pad + ascyW;
        Render.textScaledShadow("\u00a7l" + title, tx, by + pad, 1.1f, 0xFFFFFFFF);
        for (int i = 0; i < lines.size(); i++)              // Text normal (nur der Titel ist fett)
            Render.text("§7" + lines.get(i), tx, by + pad + 18 + i * 10, 0xFFFFFFFF, false);

        // Schritt-Punkte
        float dy = by + bh - 18;
        // One dot per step, 9 px apart; the current step's dot is larger and uses the accent
        // colour.
        for (int i = 0; i < STEPS.size(); i++) {
            Render.circle(tx + 4 + i * 9, dy + 4, i == step ? 3.0f : 2.2f,
                    i == step ? Theme.accent() : 0xFF4B5563);
        }
        // Buttons (rechts unten)
        nw = Render.width(btnLabel) + 22; nh = 18;
        // These fields are read by the mouse handler; the next button sits right-aligned, 26 px
        // above the bubble's bottom edge.
        nx = bx + bw - pad - nw; ny = by + bh - 26;
        boolean nhov = mx >= nx && mx < nx + nw && my >= ny && my < ny + nh;
        Render.rounded(nx, ny, nw, nh, 9, nhov ? Theme.accent2() : Theme.accent());
        Render.textCentered("\u00a7l" + btnLabel, nx + nw / 2, ny + 5, 0xFFFFFFFF);
        String skip = tr("Überspringen", "Skip");
        sw = Render.width(skip) + 8; sh = 18;
        // Skip is placed 10 px to the left of the next button on the same row.
        sx = nx - sw - 10; sy = ny;
        // On the last step Skip is not drawn, and sw=0 leaves it no clickable area.
        if (step < STEPS.size() - 1) {
            boolean shov = mx >= sx && mx < sx + sw && my >= sy && my < sy + sh;
            Render.text((shov ? "§f" : "§8") + skip, sx + 4, sy + 5, 0xFFFFFFFF, false);
        } else sw = 0;

        // ── Ascy-Figur ──────────────────────────────────────────────────────────
        if (big)                                           // groß über der Sprechblase (frei vorm Menü)
            ascy.draw(field_146294_l / 2f, by - Math.min(90, field_146295_m * 0.20f),
                    Math.min(220, field_146295_m * 0.42f), mx, my, motion);
        else                                               // klein neben dem Text in der Sprechblase
            ascy.draw(bx + pad + 22, by + pad + 22, 54, mx, my, motion);
    }

    /** Debug: springt auf einen Schritt. */
    public void debugStep(int s) { this.step = Math.max(0, Math.min(STEPS.size() - 1, s)); this.stepAt = 0; }
}
