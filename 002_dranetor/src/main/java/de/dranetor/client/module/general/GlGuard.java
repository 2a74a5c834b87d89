/*
 * Tracks the OpenGL modelview and projection matrix stack depths across each render frame, counts
 * leftover matrices and can pop them, and sends one chat report after a fixed number of frames.
 * onFrameStart runs at highest priority and records the start depths and the smallest depths seen
 * so far. onFrameEnd runs at lowest priority, compares the depths with those start values, checks
 * glGetError for stack overflow or underflow, and then calls selfTest. All state is static and
 * shared; SOURCES is read and written while synchronized on itself, and blame fills it while lines
 * and summary read it.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/**
 * Sucht nach dem Grafikfehler "Stack overflow": Prüft pro Bild, ob Modelview- und
 * Projektionsstapel wieder auf ihrem Startstand stehen, repariert liegengebliebene
 * Matrizen, führt einen kurzen Selbsttest nach Updates durch und meldet das
 * Ergebnis im Chat.
 */
public final class GlGuard extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting REPAIR = new BoolSetting("repair", "Automatisch reparieren", true);
    static final BoolSetting REPORT = new BoolSetting("report", "Selbsttest nach Updates melden", true);
    /**
     * Stores the version string; once it matches, selfTest marks the test done without counting
     * frames.
     */
    static final TextSetting TESTED = (TextSetting) new TextSetting("tested", "Getestete Version", "").maxLength(20).hidden();

    /**
     * -1 means no frame start has been recorded yet, so onFrameEnd does nothing until onFrameStart
     * has run once.
     */
    private static int startModel = -1, startProj = -1;
    /** Kleinster beobachteter Stand, getrennt pro Stapel. */
    private static int baseModel = -1, baseProj = -1;
    /**
     * Counts consecutive frame starts whose leak is exactly 1; any other leak resets it.
     */
    private static int steady;
    private static long frames, repairs, glErrors, testFrames;
    /**
     * Insertion order keeps sources in the order they were first blamed for display in lines and
     * summary.
     */
    private static final Map<String, Integer> SOURCES = new LinkedHashMap<>();
    private static boolean testDone;

    public GlGuard() {
        super("glguard", "Grafik-Wächter", "Findet und repariert Grafikfehler wie \"Stack overflow\"",
                Category.LEISTUNG);
    }

    @Override public String icon() { return "shield"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(REPAIR.desc("Räumt übrigen Grafik-Zustand nach jedem Bild auf"));
        add(REPORT.desc("Kurzer Test nach jedem Update, Ergebnis im Chat"));
        // The info box calls lines to build its text, so it shows the current counters each time
        // it is drawn.
        add(new InfoSetting("state", "Zustand", this::lines).boxed());
        add(TESTED);
        SafeEvents.register(this);
    }

    private List<String> lines() {
        List<String> out = new ArrayList<>();
        out.add(repairs == 0 && glErrors == 0
                ? "§gAlles sauber §8(" + frames + " Bilder geprüft)"
                : "§e" + repairs + " Reparaturen, " + glErrors + " GL-Fehler §8(" + frames + " Bilder)");
        synchronized (SOURCES) {
            for (Map.Entry<String, Integer> e : SOURCES.entrySet()) out.add("§7• " + e.getKey() + " §8×" + e.getValue());
        }
        return out;
    }

    /** Meldet eine Quelle, die den Matrizenstapel offen hinterlassen hat. */
    public static void blame(String source) {
        synchronized (SOURCES) {
            Integer old = SOURCES.get(source);
            // A new source starts at 1 and each later blame adds one, so the map holds per-source
            // counts.
            SOURCES.put(source, old == null ? 1 : old + 1);
        }
        // The log warning is written only when this source's count is 1, which is on its first
        // report.
        if (SOURCES.get(source) == 1) BwLog.LOG.warn("Grafik-Wächter: " + source + " räumt den Matrix-Stapel nicht auf");
    }

    /** Kurzfassung der Zähler und Quellen in einer Zeile. */
    public static String summary() {
        synchronized (SOURCES) {
            return repairs + " Reparaturen, " + glErrors + " GL-Fehler, Quellen " + SOURCES;
        }
    }

    public static boolean active() { return ON.on(); }
    /**
     * Reads only the modelview stack; the projection depth is queried separately where needed.
     */
    public static int depth() { return GL11.glGetInteger(GL11.GL_MODELVIEW_STACK_DEPTH); }

    /** Poppt den angegebenen Matrixstapel bis auf die Zieltiefe herunter, stellt den
     *  vorherigen Matrixmodus wieder her und gibt die Zahl der Pops zurück. */
    public static int popTo(int matrix, int stackQuery, int target) {
        // Example: stack depth 5 and target 3 give extra 2, so two pops. A depth at or below the
        // target returns 0 without touching the matrix mode.
        int extra = GL11.glGetInteger(stackQuery) - target;
        if (extra <= 0) return 0;
        // The current matrix mode is saved and restored so the caller's mode is unchanged after
        // popping.
        int mode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        GL11.glMatrixMode(matrix);
        int popped = 0;
        for (int i = extra; i > 0; i--) { GL11.glPopMatrix(); popped++; }
        GL11.glMatrixMode(mode);
        return popped;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onFrameStart(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START || !ON.on()) return;
        startModel = depth();
        startProj = GL11.glGetInteger(GL11.GL_PROJECTION_STACK_DEPTH);
        // The baselines only ever fall, except when the steady rule below raises them.
        if (baseModel < 0 || startModel < baseModel) baseModel = startModel;
        if (baseProj  < 0 || startProj  < baseProj)  baseProj  = startProj;
        // Bleibt der Stapel über 600 Bilder um genau eins erhöht, wird das als neuer
        // Normalstand anerkannt.
        int leak = Math.max(startModel - baseModel, startProj - baseProj);
        // Example: baseline 2 and start 3 for 601 frames in a row gives leak 1 each time. On the
        // 601st frame steady exceeds 600, 3 becomes the baseline and steady resets.
        if (leak == 1 && ++steady > 600) { baseModel = startModel; baseProj = startProj; steady = 0; }
        else if (leak != 1) steady = 0;
        // A leak of 2 or more is popped back to the baselines. The start depths are then read
        // again so the end-of-frame check measures against the repaired state.
        if (leak >= 2) {
            blame("Zwischen zwei Bildern (+" + leak + ")");
            if (REPAIR.on()) {
                repairs += popTo(GL11.GL_MODELVIEW, GL11.GL_MODELVIEW_STACK_DEPTH, baseModel);
                repairs += popTo(GL11.GL_PROJECTION, GL11.GL_PROJECTION_STACK_DEPTH, baseProj);
                startModel = depth();
                startProj = GL11.glGetInteger(GL11.GL_PROJECTION_STACK_DEPTH);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onFrameEnd(TickEvent.RenderTickEvent e) {
        // The startModel check skips END events until a START has recorded depths.
        if (e.phase != TickEvent.Phase.END || !ON.on() || startModel < 0) return;
        frames++;
        int extraModel = depth() - startModel;
        int extraProj = GL11.glGetInteger(GL11.GL_PROJECTION_STACK_DEPTH) - startProj;
        if (extraModel > 0 || extraProj > 0) {
            // When both stacks grew, the label names only the modelview growth.
            blame(extraModel > 0 ? "Bild-Ende (Modelview +" + extraModel + ")"
                                 : "Bild-Ende (Projektion +" + extraProj + ")");
            if (REPAIR.on()) {
                // Pops back to this frame's start depths, not the baselines, so only growth within
                // the frame is removed.
                repairs += popTo(GL11.GL_MODELVIEW, GL11.GL_MODELVIEW_STACK_DEPTH, startModel);
                repairs += popTo(GL11.GL_PROJECTION, GL11.GL_PROJECTION_STACK_DEPTH, startProj);
            }
        }
        int err = GL11.glGetError();
        // Only stack overflow and underflow are counted; any other error code read here is dropped
        // without counting.
        if (err == GL11.GL_STACK_OVERFLOW || err == GL11.GL_STACK_UNDERFLOW) {
            glErrors++;
            blame(err == GL11.GL_STACK_OVERFLOW ? "GL Stack overflow" : "GL Stack underflow");
        }
        selfTest();
    }

    /** Selbsttest nach Updates: nach 1800 Bildern im Spiel wird das Ergebnis im Chat gemeldet. */
    private static void selfTest() {
        Minecraft mc = Minecraft.func_71410_x();
        if (testDone || !REPORT.on() || mc.field_71439_g == null) return;
        // Before the first counted frame, counting waits while field_71462_r is set. Once counting
        // has begun, it continues regardless.
        if (mc.field_71462_r != null && testFrames == 0) return;   // Menü abwarten
        if ("9.47.319".equals(TESTED.get())) { testDone = true; return; }
        // The report comes after 1800 frames counted by this method.
        if (++testFrames < 1800) return;
        testDone = true;
        // The version is stored before the message is sent, so later sessions with the same value
        // skip the test.
        TESTED.set("9.47.319");
        String msg;
        synchronized (SOURCES) {
            msg = SOURCES.isEmpty()
                    ? "§gSelbsttest 9.47.319: Grafik einwandfrei ✔"
                    : "§eSelbsttest 9.47.319: " + SOURCES.size()
                      + " Grafikproblem(e) gefunden und repariert – Details unter Leistung → Grafik-Wächter";
        }
        mc.field_71439_g.func_145747_a(SignalText.component("§8» " + msg));
    }
}
