/*
 * Runs a timed frame-rate check and turns the result into reversible settings suggestions. start()
 * sets the shared running flag and clears SAMPLES. onTick then counts client END-phase ticks,
 * samples func_175610_ah() every 20 ticks and calls finish() after 300 ticks. finish() averages
 * the samples, builds the report lines shown in the result InfoSetting and derives up to five
 * Suggestion objects from the current GameSettings. applyAll() writes each old value as key=value
 * into the hidden BACKUP setting before running its setter, and undo() parses that string back
 * into the fields. Both then call finishSettings; all state is static, so every instance shares
 * one measurement.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudContext;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.GameSettings;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * "Performance-Doktor": measures the frame rate for ~15 seconds and produces
 * concrete, estimated-gain suggestions for graphics settings, all applied with
 * one click and reversible.
 */
public final class PerformanceDoctor extends Module {

    /**
     * 300 ticks at 20 ticks per second is 15 seconds; with one sample every 20 ticks a run
     * collects at most 15 readings.
     */
    private static final int DURATION_TICKS = 300; // 15 s
    /**
     * Matches "Chunk updates:" or "chunk updates:" plus optional whitespace; group 1 captures the
     * digits.
     */
    private static final Pattern CHUNK_UPDATES =
            Pattern.compile("[Cc]hunk updates:\\s*(\\d+)");

    /**
     * Holds the undo data as semicolon-separated key=value pairs, configured with maxLength(300)
     * and marked hidden; a non-empty value is what shows the Undo button.
     */
    static final TextSetting BACKUP = (TextSetting) new TextSetting("perfdoktorBackup", "Sicherung", "").maxLength(300).hidden();

    /**
     * Shared between the button callbacks, onTick and the label and visibility lambdas registered
     * in init.
     */
    private static volatile boolean running;
    private static volatile int tick;
    /**
     * Not synchronized: start() clears it, onTick appends to it, and finish reads it after running
     * has been reset.
     */
    private static final List<Integer> SAMPLES = new ArrayList<>();
    private static volatile String status = "";
    /**
     * reportLines and suggestions are replaced as whole lists rather than mutated, so readers get
     * either the old or the new list.
     */
    private static volatile List<String> reportLines = new ArrayList<String>();
    private static volatile List<Suggestion> suggestions = new ArrayList<Suggestion>();

    public PerformanceDoctor() {
        super("perfdoktor", "Performance-Doktor", "Misst 15 s und schlägt passende Grafik-Einstellungen vor", Category.LEISTUNG);
    }

    @Override public String icon() { return "gauge"; }

    @Override
    public void init() {
        add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
                "§7Miss 15 Sekunden lang, am besten im Hub oder einer Runde.",
                "§7Danach siehst du eine Ampel und bis zu 5 Vorschläge – „Alle anwenden“ setzt sie auf einmal,",
                "§7„Rückgängig“ holt deine alten Werte zurück.")).boxed());
        // The supplier re-evaluates the label; while running it counts down whole seconds, e.g.
        // tick 130 gives (300 - 130) / 20 = 8 s, and Math.max keeps it at 0.
        add(new ButtonSetting("check", tr("Leistung prüfen", "Check performance"), PerformanceDoctor::start)
                .label(() -> running
                        ? tr("Läuft … ", "Running … ") + (Math.max(0, DURATION_TICKS - tick) / 20) + " s"
                        : tr("Leistung prüfen", "Check performance")));

        add(new SectionSetting("secResult", tr("Ergebnis", "Result")));
        add(new InfoSetting("result", tr("Messung", "Measurement"), () -> reportLines).boxed());
        // Visible only while finish() has left suggestions; applyAll empties the list so the
        // button hides after use.
        add(new ButtonSetting("applyAll", tr("Alle anwenden", "Apply all"), PerformanceDoctor::applyAll)
                .visibleIf(() -> !suggestions.isEmpty()));
        add(new ButtonSetting("undo", tr("Rückgängig", "Undo"), PerformanceDoctor::undo)
                .visibleIf(() -> !BACKUP.get().isEmpty()));
        add(BACKUP);

        // Registers the instance so onTick receives client tick events.
        SafeEvents.register(this);
    }

    /** German or English text depending on the language setting. */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private static void start() {
        // Ignores clicks during a run so the tick counter and samples are not reset midway.
        if (running) return;
        running = true;
        tick = 0;
        SAMPLES.clear();
        status = tr("Miss …", "Measuring …");
        // A placeholder report until finish replaces it; suggestions from an earlier run are not
        // cleared here.
        reportLines = Collections.singletonList("§e"
                + tr("Miss 15 Sekunden …", "Measuring for 15 seconds …"));
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        // Only END-phase ticks count, so each client tick advances the counter once.
        if (!running || e.phase != TickEvent.Phase.END) return;
        tick++;
        // Samples at ticks 20, 40, … 300; readings of 0 or less are dropped so they do not pull
        // the average down.
        if (tick % 20 == 0) {
            int fps = Minecraft.func_175610_ah();
            if (fps > 0) SAMPLES.add(fps);
        }
        // Clearing running first stops further ticks from counting before the report is built.
        if (tick >= DURATION_TICKS) {
            running = false;
            finish();
        }
    }

    // ---- result + suggestions ----

    static void debugFinish(int[] fakeFps) {
        SAMPLES.clear();
        for (int f : fakeFps) SAMPLES.add(f);
        finish();
    }

    private static void finish() {
        Minecraft mc = Minecraft.func_71410_x();
        GameSettings s = mc.field_71474_y;

        // With no samples avg is 0, which gives the weak rating and, in buildSuggestions, no
        // suggestions.
        double avg = SAMPLES.isEmpty() ? 0 : mean(SAMPLES);
        // Thresholds: 100 and above is good, 50 up to below 100 is ok, below 50 is weak; e.g. an
        // average of 39 is weak.
        String ampel = avg >= 100 ? "§g+" : avg >= 50 ? "§i!" : "§hx";
        String ampelText = avg >= 100 ? tr("Gut", "Good") : avg >= 50 ? tr("Geht so", "OK") : tr("Schwach", "Weak");

        // maxMemory bytes divided by 1048576 gives whole megabytes, truncated.
        long ramMb = Runtime.getRuntime().maxMemory() / 1048576L;
        // glGetString needs a current GL context and can return null, which is printed as a dash.
        String gpu = GL11.glGetString(GL11.GL_RENDERER);
        // -1 means the renderer text was unavailable or unparsable and is printed as a dash.
        int chunkUpdates = chunkUpdates(mc);
        boolean redesign = Design.redesign();

        List<String> out = new ArrayList<>();
        out.add(ampel + " §f" + ampelText + " §8(Ø " + Math.round(avg) + " FPS)");
        out.add("§7" + tr("Render-Distanz: ", "Render distance: ") + "§f" + s.field_151451_c
                + " §8· §7" + tr("Partikel: ", "Particles: ") + "§f" + particleName(s.field_74362_aa)
                + " §8· §7VSync: §f" + (s.field_74352_v ? tr("an", "on") : tr("aus", "off")));
        out.add("§7" + tr("Grafik: ", "Graphics: ") + "§f" + (s.field_74347_j ? tr("Schön", "Fancy") : tr("Schnell", "Fast"))
                + " §8· §7" + tr("Chunk-Updates: ", "Chunk updates: ") + "§f" + (chunkUpdates < 0 ? "–" : String.valueOf(chunkUpdates)));
        out.add("§7" + tr("Zugewiesener Speicher: ", "Assigned memory: ") + "§f" + ramMb
                + " MB §8· §7" + tr("Grafikkarte: ", "GPU: ") + "§f" + (gpu == null ? "–" : gpu));
        out.add("§7" + tr("Design: ", "Design: ") + "§f" + (redesign ? tr("Komplettes Design", "Full design") : tr("Nur Farben", "Colors only")));

        // heavy HUD modules from the cost measurement
        List<Object[]> costs = HudContext.costs();
        List<String> heavy = new ArrayList<>();
        for (Object[] c : costs) {
            double us = (Double) c[1];
            // Each entry is read as [String name, Double microseconds]; only the first three above
            // 100 µs, in the order costs() returns them, are listed.
            if (us > 100 && heavy.size() < 3) heavy.add((String) c[0] + " §8(" + String.format(Locale.ROOT, "%.0f µs", us) + ")");
        }
        out.add("§7" + tr("Module mit hohem Aufwand: ", "Heavy modules: ") + (heavy.isEmpty()
                ? "§g" + tr("keine auffällig", "none noticeable")
                : "§e" + String.join("§7, §e", heavy)));

        // build suggestions
        List<Suggestion> sug = buildSuggestions(s, avg);
        out.add("");
        if (sug.isEmpty()) {
            out.add("§g" + tr("Keine Vorschläge – deine Einstellungen passen schon gut.", "No suggestions – your settings already fit well."));
        } else {
            out.add("§f" + tr("Vorschläge:", "Suggestions:"));
            for (Suggestion x : sug) out.add("§7• " + x.line);
        }
        // Report and suggestions are published only after both are fully built.
        reportLines = out;
        suggestions = sug;
        status = "";
        BwLog.LOG.info("Performance-Doktor: Ø " + Math.round(avg) + " FPS, " + sug.size() + " Vorschläge");
    }

    private static double mean(List<Integer> l) {
        double s = 0;
        for (int v : l) s += v;
        // Returns 0 for an empty list, so no division by zero occurs.
        return l.isEmpty() ? 0 : s / l.size();
    }

    private static String particleName(int p) {
        // 0 maps to all, 1 to fewer and every other value to minimal.
        return p == 0 ? tr("alle", "all") : p == 1 ? tr("weniger", "fewer") : tr("minimal", "minimal");
    }

    /** "Chunk updates: N" out of the debug string, -1 when not available. */
    private static int chunkUpdates(Minecraft mc) {
        // Any exception from the renderer text or the parse yields -1 instead of aborting finish,
        // e.g. a digit run too long for an int.
        try {
            if (mc.field_71438_f == null) return -1;
            Matcher m = CHUNK_UPDATES.matcher(mc.field_71438_f.func_72735_c());
            return m.find() ? Integer.parseInt(m.group(1)) : -1;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Pairs a backup entry (key and value before) with the display line and the setter that
     * applyAll runs.
     */
    private static final class Suggestion {
        final String key;       // backup key
        final String oldValue;  // value before
        final String line;      // display text incl. estimated gain
        final Runnable apply;
        Suggestion(String key, String oldValue, String line, Runnable apply) {
            this.key = key; this.oldValue = oldValue; this.line = line; this.apply = apply;
        }
    }

    private static List<Suggestion> buildSuggestions(GameSettings s, double avg) {
        List<Suggestion> out = new ArrayList<Suggestion>();
        // An average of 0 means no valid samples; at 120 or more nothing is suggested.
        if (avg <= 0 || avg >= 120) return out; // no data or already comfortable

        // render distance: ~4 % per chunk (capped); never below 8
        if (s.field_151451_c > 10) {
            // Drops six chunks but not below 8: 16 becomes 10, while 12 and 11 both become 8.
            int target = Math.max(8, s.field_151451_c - 6);
            // About 4 % of the average per chunk removed, limited to 50 %; e.g. avg 39 and 16 → 10
            // gives 6 × 0.04 = 0.24 and 39 × 0.24 = 9.36, shown as +9 FPS.
            int gain = (int) Math.round(avg * Math.min(0.5, (s.field_151451_c - target) * 0.04));
            int from = s.field_151451_c;
            out.add(new Suggestion("rd", String.valueOf(from),
                    tr("Render-Distanz ", "Render distance ") + from + " → " + target + ": "
                    + tr("ca. +", "approx. +") + gain + " FPS",
                    () -> s.field_151451_c = target));
        }
        // Each later check adds at most one entry and requires out.size() < 5; gains are fixed
        // shares of avg, here 39 × 0.12 = 4.68, shown as +5.
        if (s.field_74347_j && out.size() < 5) {
            int gain = (int) Math.round(avg * 0.12);
            out.add(new Suggestion("fancy", "true",
                    tr("Grafik „Schön“ → „Schnell“: ca. +", "Graphics “Fancy” → “Fast”: approx. +") + gain + " FPS",
                    () -> s.field_74347_j = false));
        }
        // Any value other than 2 counts as not minimal; the old number is kept for undo, e.g. 39 ×
        // 0.06 = 2.34, shown as +2.
        if (s.field_74362_aa != 2 && out.size() < 5) {
            int gain = (int) Math.round(avg * 0.06);
            out.add(new Suggestion("particles", String.valueOf(s.field_74362_aa),
                    tr("Partikel auf „Minimal“: ca. +", "Particles to “Minimal”: approx. +") + gain + " FPS",
                    () -> s.field_74362_aa = 2));
        }
        if (s.field_74345_l != 0 && out.size() < 5) {
            int gain = (int) Math.round(avg * 0.04);
            out.add(new Suggestion("clouds", String.valueOf(s.field_74345_l),
                    tr("Wolken aus: ca. +", "Clouds off: approx. +") + gain + " FPS",
                    () -> s.field_74345_l = 0));
        }
        if (s.field_181151_V && out.size() < 5) {
            int gain = (int) Math.round(avg * 0.04);
            out.add(new Suggestion("shadows", "true",
                    tr("Schatten aus: ca. +", "Shadows off: approx. +") + gain + " FPS",
                    () -> s.field_181151_V = false));
        }
        if (s.field_74348_k != 0 && out.size() < 5) {
            int gain = (int) Math.round(avg * 0.03);
            out.add(new Suggestion("ao", String.valueOf(s.field_74348_k),
                    tr("Weiches Licht aus: ca. +", "Smooth lighting off: approx. +") + gain + " FPS",
                    () -> s.field_74348_k = 0));
        }
        // VSync is offered only below an average of 60 and carries no FPS estimate.
        if (s.field_74352_v && avg < 60 && out.size() < 5) {
            out.add(new Suggestion("vsync", "true",
                    tr("VSync aus: löst die Bildrate vom Monitor",
                    "VSync off: uncaps the frame rate from your monitor"),
                    () -> s.field_74352_v = false));
        }
        return out.size() > 5 ? out.subList(0, 5) : out;
    }

    private static void applyAll() {
        // Returns when no suggestions remain, so a second click writes no further backup entries.
        if (suggestions.isEmpty()) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Appends to any existing backup instead of replacing it.
        StringBuilder b = new StringBuilder(BACKUP.get() == null ? "" : BACKUP.get());
        for (Suggestion x : suggestions) {
            // The separator goes before every entry but the first, giving e.g. rd=16;fancy=true.
            if (b.length() > 0) b.append(';');
            b.append(x.key).append('=').append(x.oldValue);
            // The old value is recorded before the setter changes the field.
            x.apply.run();
        }
        BACKUP.set(b.toString());
        BACKUP.syncDraft();
        // Pushes the changed fields through finishSettings once, after all setters have run.
        finishSettings(mc);
        // Emptied so the Apply all button hides until the next measurement.
        suggestions = new ArrayList<Suggestion>();
        BwLog.LOG.info("Performance-Doktor: Vorschläge angewendet (" + b + ")");
    }

    private static void undo() {
        String backup = BACKUP.get();
        if (backup == null || backup.isEmpty()) return;
        Minecraft mc = Minecraft.func_71410_x();
        GameSettings s = mc.field_71474_y;
        // Entries are applied left to right; a part without '=' or with an empty key (eq <= 0) is
        // skipped.
        for (String part : backup.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String key = part.substring(0, eq);
            String val = part.substring(eq + 1);
            try {
                // Unknown keys are ignored; a malformed number skips only that entry, and
                // Boolean.parseBoolean turns anything but "true" (any case) into false.
                switch (key) {
                    case "rd":        s.field_151451_c = Integer.parseInt(val); break;
                    case "fancy":     s.field_74347_j = Boolean.parseBoolean(val); break;
                    case "particles": s.field_74362_aa = Integer.parseInt(val); break;
                    case "clouds":    s.field_74345_l = Integer.parseInt(val); break;
                    case "shadows":   s.field_181151_V = Boolean.parseBoolean(val); break;
                    case "ao":        s.field_74348_k = Integer.parseInt(val); break;
                    case "vsync":     s.field_74352_v = Boolean.parseBoolean(val); break;
                    default: break;
                }
            } catch (NumberFormatException ignored) {}
        }
        // The backup is cleared even if some entries failed to parse, which hides the Undo button.
        BACKUP.set("");
        BACKUP.syncDraft();
        finishSettings(mc);
        BwLog.LOG.info("Performance-Doktor: zurückgesetzt");
    }

    /**
     * Applies the vsync flag to the LWJGL Display, calls func_72712_a on the renderer when it
     * exists, then func_74303_b on the settings; any Throwable is logged and not rethrown to the
     * button.
     */
    private static void finishSettings(Minecraft mc) {
        try {
            Display.setVSyncEnabled(mc.field_71474_y.field_74352_v);
            if (mc.field_71438_f != null) mc.field_71438_f.func_72712_a();
            mc.field_71474_y.func_74303_b();
        } catch (Throwable t) {
            BwLog.LOG.error("Performance-Doktor: Einstellungen konnten nicht übernommen werden", t);
        }
    }

    // ---- test hooks ----
    static boolean debugHasSuggestions() { return !suggestions.isEmpty(); }
    static boolean debugHasBackup() { return !BACKUP.get().isEmpty(); }
    /**
     * These package-private hooks let PerformanceDoctorTest drive applyAll and undo directly
     * instead of through the buttons.
     */
    static void debugApplyAll() { applyAll(); }
    static void debugUndo() { undo(); }
}
