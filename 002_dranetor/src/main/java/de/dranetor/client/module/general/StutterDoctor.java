package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

/**
 * Watches the frame times and, when the game visibly stutters, explains <em>why</em> and what
 * usually helps.
 *
 * <p>How it works: a stutter is a frame that is clearly longer than the recent median. For each such
 * spike we look at what the game was just doing: Java garbage collection / chunks being built /
 * many particles / lots of entities. The counts are kept per session, with a matching tip — and if
 * stutters pile up within a minute, one specific message with a tip is shown (at most every 5 minutes).
 */
public final class StutterDoctor extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting TIPS = new BoolSetting("tips", "Tipp bei vielen Rucklern", true);

    // cause indices
    static final int GC = 0;
    static final int CHUNKS = 1;
    static final int PARTICLES = 2;
    static final int ENTITIES = 3;
    static final int OTHER = 4;
    /**
     * All cause arrays are indexed by the constants above and must keep that order. COUNT and the
     * loops use the same 5 slots.
     */
    private static final String[] CAUSE_DE = {"Java-Speicherbereinigung", "Chunks laden/bauen",
            "viele Partikel", "viele Objekte", "unklar (Hintergrund/Windows)"};
    private static final String[] CAUSE_EN = {"Java garbage collection", "loading/building chunks",
            "many particles", "many entities", "unclear (background/Windows)"};
    private static final String[] TIP_DE = {
            "Im Launcher mehr Arbeitsspeicher geben (2,5–4 GB) – zu wenig RAM heißt häufige Speicherbereinigung.",
            "Render-Distanz auf 8–10 Chunks senken; in Lunar die Chunk-Optimierungen anlassen.",
            "Im FPS-Boost die Partikel-Grenze einschalten (z.B. 1500).",
            "Im FPS-Boost Items am Boden und Rüstungsständer begrenzen.",
            "Programme im Hintergrund schließen (Browser, Aufnahme), Energiesparplan „Höchstleistung“."};
    private static final String[] TIP_EN = {
            "Give more memory in the launcher (2.5–4 GB) – too little RAM means frequent garbage collection.",
            "Lower render distance to 8–10 chunks; keep Lunar's chunk optimisations on.",
            "Turn on the particle limit in FPS Boost (e.g. 1500).",
            "Limit ground items and armour stands in FPS Boost.",
            "Close background programs (browser, recording), power plan \"High performance\"."};

    // frame-time ring buffer
    private static final float[] FRAMES = new float[240];
    /**
     * Same length as FRAMES, so a copy of up to FRAMES.length samples always fits.
     */
    private static final float[] MEDIAN_SCRATCH = new float[FRAMES.length];
    private static final java.lang.management.GarbageCollectorMXBean[] GC_BEANS =
            java.lang.management.ManagementFactory.getGarbageCollectorMXBeans()
                    .toArray(new java.lang.management.GarbageCollectorMXBean[0]);
    // Median cached per frame count, so it is sorted at most once per new sample.
    private static int medianFrame = -1;
    private static float cachedMedian;
    private static int frameIdx;
    private static int frameCount;
    private static long lastFrame;
    private static long lastGcTime;
    private static long lastSpikeTip;
    private static long guiChangedAt;
    private static Object lastScreen;
    private static Object lastWorld;

    // chunk-build delta source
    private static int lastChunks;

    // session tallies + recent spikes (for the tip trigger)
    private static final int[] COUNT = new int[5];
    private static final java.util.List<long[]> RECENT = new java.util.ArrayList<>(); // {millis, cause}
    private static float lastSpikeMs;
    private static int lastCause = -1;

    public StutterDoctor() {
        super("stutter", "Ruckler-Detektor",
                "Erkennt Ruckler, sagt warum (Speicher, Chunks, Partikel …) und was hilft", Category.LEISTUNG);
    }

    @Override
    public String icon() {
        return "gauge";
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(TIPS.desc("Meldung mit Tipp, wenn es in kurzer Zeit oft ruckelt (höchstens alle 5 Minuten)"));
        add(new InfoSetting("report", "Diese Sitzung", StutterDoctor::report));
        // lastCause is kept, but with RECENT empty the HUD hides the "last" line until the next
        // spike.
        add(new ButtonSetting("reset", "Zählung zurücksetzen", () -> {
            java.util.Arrays.fill(COUNT, 0);
            RECENT.clear();
        }));

        addHud(new TextHud("stutter", "Ruckler-Detektor", 0.03f, 0.30f, StutterDoctor::lines,
                () -> java.util.Arrays.asList(
                        "§7Bildzeit §f6,9 ms §8· §7Ruckler §e2§7/Min",
                        "§8zuletzt: 48 ms – Chunks laden/bauen"),
                ON::on, () -> -1, () -> true, () -> true));

        SafeEvents.register(this);
    }

    private static long gcTime() {
        // getCollectionTime may report -1 when it is undefined — clamp so the sum is never negative.
        long t = 0L;
        for (java.lang.management.GarbageCollectorMXBean b : GC_BEANS) {
            t += Math.max(0L, b.getCollectionTime());
        }
        return t;
    }

    private static float median() {
        // The cache is keyed by frameCount, so it is invalidated exactly when a new sample is
        // written.
        if (medianFrame == frameCount) return cachedMedian;
        // The buffer fills from index 0, so before it wraps the first frameCount slots are exactly
        // the samples so far.
        int n = Math.min(frameCount, FRAMES.length);
        cachedMedian = medianOf(FRAMES, n, MEDIAN_SCRATCH);
        medianFrame = frameCount;
        return cachedMedian;
    }

    /**
     * Middle element of the first {@code n} samples, sorting a copy so the ring buffer keeps its order.
     */
    static float medianOf(float[] samples, int n, float[] scratch) {
        if (n == 0) return 0f;
        System.arraycopy(samples, 0, scratch, 0, n);
        java.util.Arrays.sort(scratch, 0, n);
        // For even n this is the upper middle element: n = 240 gives index 120.
        return scratch[n / 2];
    }

    // --- frame sampling + spike classification ----------------------------------------------

    @net.minecraftforge.fml.common.eventhandler.SubscribeEvent
    public void onFrame(net.minecraftforge.fml.common.gameevent.TickEvent.RenderTickEvent e) {
        if (e.phase != net.minecraftforge.fml.common.gameevent.TickEvent.Phase.START || !ON.on()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        long now = System.nanoTime();
        // Remember when the screen or world last changed; frames right after such a change are not counted.
        if (mc.field_71462_r != lastScreen || mc.field_71441_e != lastWorld) {
            lastScreen = mc.field_71462_r;
            lastWorld = mc.field_71441_e;
            guiChangedAt = now;
        }
        // The very first frame only primes the timestamp and the GC total; no duration is
        // recorded.
        if (lastFrame == 0L) {
            lastFrame = now;
            lastGcTime = gcTime();
            return;
        }
        float ms = (now - lastFrame) / 1_000_000f;
        lastFrame = now;

        long gc = gcTime();
        long gcDelta = gc - lastGcTime;
        lastGcTime = gc;

        // chunks the game built since the last frame, as a counter difference
        int chunks = net.minecraft.client.renderer.chunk.RenderChunk.field_178592_a;
        // A counter that went backwards is clamped to 0 instead of giving a negative delta.
        int chunkDelta = Math.max(0, chunks - lastChunks);
        lastChunks = chunks;

        // The median is only needed when the frame can be a spike at all (> 25 ms).
        float med = ms > 25f ? median() : 0f;
        // The median is taken before this frame is stored, so a spike never raises its own
        // baseline.
        FRAMES[frameIdx] = ms;
        frameIdx = (frameIdx + 1) % FRAMES.length;
        frameCount++;

        // Nothing is counted without a world or before ~60 frames give a usable median.
        if (mc.field_71441_e == null || frameCount < 60) return;
        // Skip the first 1.5 s after a screen/world change and frames while the window is not focused.
        if (now - guiChangedAt < 1_500_000_000L || !org.lwjgl.opengl.Display.isActive()) return;

        // A spike must exceed 25 ms and both 2.2× and +12 ms of the median. With a 16.7 ms median
        // the bar is max(36.7, 28.7) = 36.7 ms. With a 5 ms median the 25 ms floor decides.
        if (ms > 25f && ms > Math.max(med * 2.2f, med + 12f)) {
            int particles = 0;
            try {
                // Any parse failure leaves the count at 0, so the particle cause is then never
                // chosen.
                particles = Integer.parseInt(mc.field_71452_i.func_78869_b().trim());
            } catch (Exception ignored) {
            }
            int cause;
            // Causes are checked in order and the first match wins. GC wins when collection time
            // grew by at least 40% of the frame: for a 50 ms frame, 20 ms or more.
            if (gcDelta >= ms * 0.4f) {
                cause = GC;
            } else if (chunkDelta > 0) {
                cause = CHUNKS;
            } else if (particles > 2500) {
                cause = PARTICLES;
            } else if (mc.field_71441_e.field_72996_f.size() > 350) {
                cause = ENTITIES;
            } else {
                // Spikes that none of the measured work explains get their own bucket.
                cause = OTHER;
            }
            COUNT[cause]++;
            lastSpikeMs = ms;
            lastCause = cause;
            long t = System.currentTimeMillis();
            RECENT.add(new long[]{t, cause});
            // Entries older than a minute are pruned only when a spike is added, so readers must
            // still check the age.
            RECENT.removeIf(r -> t - r[0] > 60_000L);
            maybeTip(mc, t);
        }
    }

    private static void maybeTip(net.minecraft.client.Minecraft mc, long t) {
        // A tip needs at least 6 spikes within the last minute and at least 5 minutes (300,000 ms)
        // since the previous tip.
        if (!TIPS.on() || RECENT.size() < 6 || t - lastSpikeTip < 300_000L) return;
        // a storm: most frequent cause tipped
        int[] c = new int[5];
        for (long[] r : RECENT) c[(int) r[1]]++;
        int top = 0;
        // The comparison is strict, so ties go to the lower cause index.
        for (int i = 1; i < 5; i++) if (c[i] > c[top]) top = i;
        lastSpikeTip = t;
        String msg = tr("Es ruckelt oft (" + RECENT.size() + "×/Min.) – meist: " + CAUSE_DE[top] + ". " + TIP_DE[top],
                "Frequent stutters (" + RECENT.size() + "/min) – mostly: " + CAUSE_EN[top] + ". " + TIP_EN[top]);
        de.dranetor.client.gui.ToastHud.notice(msg, -680437);
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(SignalText
                    .component("§6[Ruckler] §7" + msg));
        }
    }

    // --- HUD + report -------------------------------------------------------------------------

    private static java.util.List<String> lines() {
        java.util.List<String> out = new java.util.ArrayList<>();
        long t = System.currentTimeMillis();
        int perMin = 0;
        // RECENT may hold stale entries between spikes, so the age is checked again here.
        for (long[] r : RECENT) if (t - r[0] < 60_000L) perMin++;
        // Formatted with a fixed locale, then the decimal point is swapped for a comma in German.
        out.add("§7" + tr("Bildzeit ", "Frame time ") + "§f" + String.format(java.util.Locale.ROOT, "%.1f", median()).replace('.', tr(",", ".").charAt(0)) + " ms"
                + " §8· §7" + tr("Ruckler ", "Stutters ")
                + (perMin >= 6 ? "§h" : perMin >= 2 ? "§e" : "§g") + perMin + "§7" + tr("/Min", "/min"));
        if (lastCause >= 0 && perMin > 0) {
            out.add("§8" + tr("zuletzt: ", "last: ") + Math.round(lastSpikeMs) + " ms – "
                    + (Lang.english() ? CAUSE_EN : CAUSE_DE)[lastCause]);
        }
        return out;
    }

    /** Command-ready session report (also shown in the settings tab). */
    static java.util.List<String> report() {
        java.util.List<String> out = new java.util.ArrayList<>();
        int total = 0;
        int top = -1;
        for (int i = 0; i < 5; i++) {
            total += COUNT[i];
            // Only causes with a non-zero count can win, and the earliest maximum is kept. top is
            // therefore valid whenever total > 0.
            if (COUNT[i] > 0 && (top < 0 || COUNT[i] > COUNT[top])) top = i;
        }
        if (total == 0) {
            out.add("§g" + tr("Noch keine Ruckler erkannt.", "No stutters detected yet."));
            return out;
        }
        out.add("§f" + total + tr(" Ruckler in dieser Sitzung", " stutters this session"));
        for (int i = 0; i < 5; i++) {
            if (COUNT[i] > 0) {
                out.add("§7• " + (Lang.english() ? CAUSE_EN : CAUSE_DE)[i] + ": §f" + COUNT[i]);
            }
        }
        out.add("§e" + tr("Tipp: ", "Tip: ") + (Lang.english() ? TIP_EN : TIP_DE)[top]);
        return out;
    }

    public static String debugReport() {
        return String.valueOf(report());
    }

    /** Counts one spike of {@code cause} as if it had been detected and returns the report. */
    public static String debugSpike(int cause) {
        // cause must be 0..4, otherwise the array access throws. This entry is not pruned like
        // detected spikes.
        COUNT[cause]++;
        lastCause = cause;
        lastSpikeMs = 61f;
        RECENT.add(new long[]{System.currentTimeMillis(), cause});
        return String.valueOf(report());
    }

    /** Chat command: the current diagnosis. */
    public static final class Command extends net.minecraft.command.CommandBase {
        public String func_71517_b() {
            return "ruckler";
        }

        public String func_71518_a(net.minecraft.command.ICommandSender s) {
            return "/ruckler";
        }

        public boolean func_71519_b(net.minecraft.command.ICommandSender s) {
            return true;
        }

        public void func_71515_b(net.minecraft.command.ICommandSender s, String[] a) {
            s.func_145747_a(SignalText.component(
                    "§6[Ruckler]"));
            for (String l : StutterDoctor.report()) {
                s.func_145747_a(SignalText.component(" " + l));
            }
        }
    }
}
