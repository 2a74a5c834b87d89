/*
 * Keeps the strongest highlight of each finished round in a static queue trimmed to three. The
 * queued moments play when the main menu or server list opens without a world. afterRound scores
 * highlights with BestMoments.weight and adds the best one if it meets the threshold chosen in
 * MIN. onGui first tries to turn every entry that has a matching EchtReplay recording into a clip
 * via EchtReplayPlayer; otherwise it takes the first entry and replaces the opening screen with a
 * 3D replay. Entries are Object arrays {round start millis, moment in seconds, weight, title}.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.CustomMenus;
import de.dranetor.client.gui.Replay3DScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiMultiplayer;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Merkt sich den besten Moment jeder Runde und spielt ihn als Clip ab,
 * sobald nach dem Verlassen des Servers das Hauptmenü geöffnet wird.
 */
public final class AutoGif extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState",
            "Aktiv", true).hidden();
    static final BoolSetting VIDEO = new BoolSetting("video",
            "Als echtes Video (1:1-Replay)", true);
    static final ModeSetting FORMAT = new ModeSetting("format", "Format",
            new String[]{"Querformat (YouTube)", "Hochformat (Shorts/TikTok)"},
            "Querformat (YouTube)");
    static final BoolSetting SHARE = new BoolSetting("share",
            "Automatisch auf Ascend teilen", false);
    static final ModeSetting MIN = new ModeSetting("min", "Ab welchem Moment",
            new String[]{"Clutch oder Mehrfach-Kill", "Nur Triple-Kill und mehr"},
            "Clutch oder Mehrfach-Kill");

    /** Wartende Clips: {Rundenstart, Zeitpunkt, Gewicht, Titel}. */
    private static final List<Object[]> QUEUE = Collections.synchronizedList(new ArrayList<>());

    public AutoGif() {
        super("autogif", "Auto-Video",
                "Dein bester Moment jeder Runde als Video (1:1-Replay) – automatisch, wenn du Hypixel verlässt",
                Category.STREAMER);
    }

    @Override public String icon() { return "star"; }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(MIN.desc("Clutch (mit wenig Herzen überlebt), Rettung, Doppel-Kill oder besser – oder nur die ganz großen Momente"));
        add(VIDEO.desc("Aus der echten Aufnahme mit Kino-Kamera, Musik und Zeitlupe (MP4 in Videos/Ascend). Ohne echte Aufnahme: GIF"));
        add(FORMAT.desc("Hochformat = 1080×1920 für YouTube Shorts und TikTok").visibleIf(VIDEO::on));
        add(SHARE.desc("Lädt den Clip auf dein Ascend-Profil (öffentliches Profil nötig)").visibleIf(VIDEO::on));
        add(new InfoSetting("queue", "Wartende Clips", () -> {
            List<String> l = new ArrayList<>();
            synchronized (QUEUE) {
                for (Object[] q : QUEUE) l.add("§7• §f" + q[3]);
            }
            if (l.isEmpty()) l.add("§7" + tr("keine – der nächste starke Moment kommt hier hinein",
                    "none – your next big moment lands here"));
            l.add("§8" + tr("Gespeichert in screenshots/ascend-clips",
                    "Saved to screenshots/ascend-clips"));
            return l;
        }));
        SafeEvents.register(this);
    }

    /** Reiht den stärksten Moment einer beendeten Runde ein, wenn er stark genug ist. */
    static void afterRound(AiCoach.RoundLog r) {
        // Simulated rounds and rounds without replay data are never queued.
        if (!ON.on() || r.sim || r.replay == null || r.replay.isEmpty()) return;
        ReplayHighlights.Highlight best = null;
        int bw = 0;
        // Only a strictly higher weight replaces the current best, so on ties the first highlight
        // wins and weights of 0 or less never qualify.
        for (ReplayHighlights.Highlight h : ReplayHighlights.find(r, r.replay)) {
            int w = BestMoments.weight(h.kind, h.title);
            if (w > bw) { bw = w; best = h; }
        }
        // A best weight of 70 is queued with the first option (needs 55) but dropped with "Nur
        // Triple-Kill und mehr" (needs 85).
        int need = MIN.index() == 1 ? 85 : 55;   // Mindestgewicht je nach Einstellung
        if (best == null || bw < need) return;
        String map = r.map == null ? "" : Bedwars.cleanMapName(r.map);
        QUEUE.add(new Object[]{r.startMillis(), best.at, bw, best.title + (map.isEmpty() ? "" : " · " + map)});
        // nur die drei besten Momente behalten
        synchronized (QUEUE) {
            // The queue is sorted descending by weight, then the tail is cut: weights 90, 60, 85,
            // 70 leave 90, 85, 70.
            QUEUE.sort((a, b) -> ((Integer) b[2]) - ((Integer) a[2]));
            while (QUEUE.size() > 3) QUEUE.remove(QUEUE.size() - 1);
        }
    }

    /** Verwirft alle wartenden Clips. */
    public static void skipAll() { QUEUE.clear(); }

    /**
     * Wird ohne Welt das Hauptmenü oder die Serverliste geöffnet, starten die
     * wartenden Clips: als echtes Video-Replay, wenn möglich, sonst der
     * nächste Clip im 3D-Replay.
     */
    @SubscribeEvent
    public void onGui(GuiOpenEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Nothing happens while mc.field_71441_e is set, while the queue is empty or when no
        // screen is opening.
        if (!ON.on() || QUEUE.isEmpty() || mc.field_71441_e != null || e.gui == null) return;
        boolean menu = e.gui instanceof GuiMainMenu
                || e.gui instanceof GuiMultiplayer
                || e.gui instanceof CustomMenus.MainMenu;
        if (!menu) return;

        if (VIDEO.on() && VideoRender.ffmpeg() != null && !EchtReplayPlayer.playing()) {
            List<Object[]> clips = new ArrayList<>();
            synchronized (QUEUE) {
                Iterator<Object[]> it = QUEUE.iterator();
                while (it.hasNext()) {
                    Object[] q = it.next();
                    // Entries without a recording for their round stay queued for the 3D fallback;
                    // the others are removed here.
                    EchtReplay.Info info = EchtReplay.forRound((Long) q[0]);
                    if (info == null) continue;
                    // This is the offset into the recording, clamped at 0. Round start 100_000,
                    // moment 12.5 s and recording start 105_000 give 112_500 - 105_000 = 7_500 ms.
                    long ms = Math.max(0, (Long) q[0] + (long) ((float) q[1] * 1000) - info.start);
                    clips.add(new Object[]{info, ms, q[3]});
                    it.remove();
                }
            }
            if (!clips.isEmpty()) {
                // The static render flags are set before the playback task is handed to
                // mc.func_152343_a.
                VideoRender.vertical = FORMAT.index() == 1;
                VideoRender.share = SHARE.on();
                mc.func_152343_a(() -> EchtReplayPlayer.startClips(clips));
                // e.gui bleibt der vorgesehene Bildschirm
                return;
            }
        }

        // The entry is removed before loading, so one whose archive cannot be loaded is dropped
        // and the menu opens unchanged.
        Object[] q = QUEUE.remove(0);
        RoundArchive.Loaded l = RoundArchive.load((Long) q[0]);
        if (l == null || l.round == null) return;
        e.gui = Replay3DScreen.clipAuto(e.gui, l.round, (Float) q[1]);
    }

    /** Reiht einen Moment manuell ein. */
    public static void debugQueue(long round, float at, String title) {
        // The entry is appended with a fixed weight of 90 and without sorting or trimming, so the
        // queue can exceed three entries until the next afterRound.
        QUEUE.add(new Object[]{round, at, 90, title});
    }
}
