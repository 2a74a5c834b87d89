/*
 * Draws a fixed 190×38 card for the most recent fight report that fades in, holds and fades out
 * over ModConfig.cardSeconds. show() stores the report and its start time in static fields, so
 * every instance draws the same card. progress() turns the elapsed time into a fraction of the
 * display time, which decides visibility in shouldRender and drives the fade and the shrinking bar
 * in render. Preview mode uses fixed sample values and p = 0.5, so it needs no report.
 */
package de.dranetor.client.coach.hud;

import de.dranetor.client.coach.config.ModConfig;
import de.dranetor.client.coach.fight.Report;
import de.dranetor.client.coach.util.CoachLang;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;

import net.minecraft.client.Minecraft;

/**
 * Kurzbilanz direkt nach dem Kampf: Note, Fortschrittsbalken und der
 * wichtigste Tipp. Wer mehr will, drückt K für das ausführliche Fenster.
 */
public final class CoachCard extends HudElement {

    private static final int W = 190;
    private static final int H = 38;

    private static Report report;
    private static long shownAt;

    public CoachCard() {
        super("coachCard", "Kampf-Coach: Auswertung", 0.5f, 0.62f, 0, 0);
    }

    /** Zeigt die Karte für den gegebenen Bericht ab jetzt. */
    public static void show(Report r) {
        report = r;
        shownAt = System.currentTimeMillis();
    }

    private static float progress() {
        // The divisor is at least 1 s, so a cardSeconds of 0 or below cannot divide by zero; with
        // 5 s, 4500 ms elapsed gives p = 0.9.
        return (System.currentTimeMillis() - shownAt) / (Math.max(1, ModConfig.cardSeconds) * 1000f);
    }

    @Override
    public boolean shouldRender() {
        // report is null until the first show(), and the card disappears once p reaches 1.
        return ModConfig.enabled && ModConfig.showCard && report != null && progress() < 1f
                && Minecraft.func_71410_x().field_71462_r == null;
    }

    @Override
    public boolean isEditable() {
        return ModConfig.enabled && ModConfig.showCard;
    }

    @Override
    public boolean hasBackground() {
        return true;
    }

    @Override
    public int width(boolean preview) {
        return W;
    }

    @Override
    public int height(boolean preview) {
        return H;
    }

    @Override
    public void render(float x, float y, boolean preview) {
        float p = preview ? 0.5f : progress();
        // Fades in over the first 6 % and out over the last 15 % of the time: p = 0.03 gives a =
        // 0.5, and p = 0.9 gives a = 0.667.
        float a = p < 0.06f ? p / 0.06f : (p > 0.85f ? (1f - p) / 0.15f : 1f);
        float old = Render.alpha;
        // The clamp keeps the alpha in 0..1 even when p has run past 1.
        Render.alpha = old * Math.max(0f, Math.min(1f, a));
        try {
            // grade later indexes Report.GRADES, so it must be a valid index there.
            int grade = preview ? 1 : report.grade;
            String name = preview ? "Beispiel" : report.fight.opponentName;
            String result = preview ? "§gGewonnen" : report.fight.result.label;
            // Uses the first finding's tip title, or with no findings a praise line for grade 0 or
            // 1 and a neutral line otherwise.
            String tip = preview ? "Sprint zwischen Schlägen neu starten"
                    : (report.findings.isEmpty() ? (grade <= 1 ? "Starker Kampf – weiter so!" : "Keine klaren Fehler")
                    : report.findings.get(0).tip.title);

            panel(x, y, W, H, Theme.r(6f), bg(215));
            int col = gradeColor(grade);
            // Großes Badge
            Render.rounded(x + 5, y + 5, 28, 28, Theme.r(5f), Render.withAlpha(col, 60));
            Render.textScaled("§l" + Report.GRADES[grade], x + 12.5f, y + 10.5f, 2f, col);
            // Text
            Render.text("§7vs §f" + Render.trim(CoachLang.t(name), 90) + " §8· " + CoachLang.t(result), x + 39, y + 6, -1, true);
            Render.text("§e" + Render.trim(CoachLang.t(tip), 144), x + 39, y + 16, -1, true);
            Render.text("§8" + CoachLang.t("Details: Taste K"), x + 39, y + 26, -1, false);
            // Fortschrittsbalken
            Render.rect(x + 39, y + H - 3, (W - 45) * (1f - Math.min(1f, p)), 1f, Render.withAlpha(col, 150));
        } finally {
            // Restores the shared Render.alpha even if drawing throws, so later elements are not
            // drawn faded.
            Render.alpha = old;
        }
    }

    /** Ampelfarbe der Note. */
    public static int gradeColor(int grade) {
        // Grades 0 to 3 each get their own colour; any other value, including negative ones, falls
        // to the default.
        switch (grade) {
            case 0:
                return 0xFF4ADE80;
            case 1:
                return 0xFF22C55E;
            case 2:
                return 0xFFFACC15;
            case 3:
                return 0xFFF97316;
            default:
                return 0xFFEF4444;
        }
    }
}
