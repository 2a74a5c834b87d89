package de.dranetor.client.module.general;
import de.dranetor.client.gui.EchtReplayScreen;
import de.dranetor.client.gui.FightTimeline;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;

public final class EchtReplayPlayer {

    private static EchtReplayPlayer cur;

    private final EchtReplay.Info info;
    private EntityOtherPlayerMP fake;

    /** Abspielzeit in Millisekunden. */
    long t;
    boolean paused;

    final CameraPath path = new CameraPath();
    boolean pathPlaying;
    /** Kamera-Korrekturen: Roll + FOV. */
    float roll;
    float fov;
    /** Kino-Look an/aus. */
    boolean cinema;
    /** Regie-Modus (CineDirector) an/aus. */
    boolean director;
    final CineDirector cine = new CineDirector();
    private VideoRender video;
    // ── Spielfilm ──
    private int reelIdx = -1;
    private final List<Object[]> reelMarks = new ArrayList<>();
    private String titleText;               // eingeblendeter Titel
    // ── Spaziergang: Halte einer Tour ──
    private List<JarvisReview.Stop> tour;
    private int tourIdx = -1;
    private boolean tourWaiting;            // wartet gerade am aktuellen Halt
    // ── Watch-Party ──
    private String partyCode;
    private boolean partyHost;              // dieser Client leitet die Party
    /**
     * volatile so a state written on another thread is seen here; debugParty reads it once into a
     * local so all printed fields come from one state.
     */
    private volatile WatchParty.State partyState;
    /** Klickflächen: {x, y, w, h, Runnable}. */
    private final List<Object[]> ui = new ArrayList<>();
    /** Lage des Zeitstrahls und der Keyframe-Zeile auf dem Bildschirm. */
    private float tlX;
    private float tlW = 1.0F;
    private float tlY;
    private float keyY;
    /** Zustand des laufenden Drags. */
    private int dragKey = -1, dragMode; private float dragStartX;
    private FightTimeline fightTimeline;
    /** Untere Grenze für Sprünge aus der Kampf-Zeitleiste. */
    private long firstReadyAt = -1L;

    /**
     * Pauses first, then seeks no earlier than firstReadyAt. At its default of -1 this adds no
     * bound beyond the requested time. The controls screen opens only with a world and player
     * present and only if it is not already showing.
     */
    private void seekFight(double seconds) {
        paused = true;
        seek(Math.max(firstReadyAt, Math.round(seconds * 1000.0)));
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e != null && mc.field_71439_g != null
                && !(mc.field_71462_r instanceof EchtReplayScreen.Controls)) {
            mc.func_147108_a(new EchtReplayScreen.Controls());
        }
    }

    /** Klick im Player. Liefert true, wenn etwas getroffen wurde. */
    public boolean click(int mx, int my, int button) {
        // Kampf-Zeitleiste: Klick springt zur Stelle
        if (button == 0 && fightTimeline != null
                && fightTimeline.click(mx, my, this::seekFight)) return true;
        // Plan-Modus: Keyframe per Klick greifen + per Drag in der Zeit verschieben
        if (my >= keyY - 1 && my <= keyY + 11 && mx >= tlX - 4 && mx <= tlX + tlW + 4) {
            int hit = -1;
            for (int i = 0; i < path.size(); i++) {
                // Maps the key time onto the bar; Math.max(1, …) avoids a division by zero on a
                // zero-length recording. Example: tlW 200, key at 5000 ms, duration 20000 → kx =
                // tlX + 50.
                float kx = tlX + (float) (tlW * path.keys.get(i)[0] / Math.max(1L, info.duration));
                // The loop does not stop at the first hit, so when keys lie within 5 px of each
                // other the one with the highest index is taken.
                if (Math.abs(mx - kx) <= 5) hit = i;
            }
            // A right click on a key removes it instead of selecting it.
            if (hit >= 0 && button == 1) { path.remove(hit); return true; }
            if (hit >= 0) {
                path.selected = hit;
                // dragStartX is kept to tell a click from a drag in drag() and release().
                dragKey = hit; dragMode = 2; dragStartX = mx;
                return true;
            }
            seek((long) (((float) (mx - tlX) / tlW) * info.duration)); return true;
        }
        if (my >= tlY - 6 && my <= tlY + 11 && mx >= tlX - 4 && mx <= tlX + tlW + 4) {
            // Mode 1 makes release() seek once more to the final pointer position.
            dragMode = 1; // Abspiel-Playhead
            // The fraction is clamped to 0..1, so the 4 px margin beside the bar snaps to start or
            // end. Example: mx = tlX + 50, tlW 200, duration 20000 → 5000 ms.
            seek((long) (Math.max(0, Math.min(1, (float) (mx - tlX) / tlW)) * info.duration));
            return true;
        }
        // Walks the areas backwards so the last registered, drawn on top, wins over those beneath
        // it.
        for (int i = ui.size() - 1; i >= 0; i--) {   // oberstes zuerst
            Object[] u = ui.get(i);
            float x = (Float) u[0], y = (Float) u[1], w = (Float) u[2], h = (Float) u[3];
            if (mx >= x && mx < x + w && my >= y && my < y + h) {
                ((Runnable) u[4]).run();
                return true;
            }
        }
        return false;
    }

    public void drag(int mx, int my) {
        // Time only moves after more than 2 px of travel, so a plain click does not shift the key.
        if (dragMode == 2 && dragKey >= 0 && Math.abs(mx - dragStartX) > 2) {
            path.moveTime(dragKey, Math.max(0, Math.min(1, (float) (mx - tlX) / tlW)) * info.duration);
            // moveTime may re-sort the keys, so the dragged key is followed through the selection
            // index.
            dragKey = path.selected; // Sortierung kann Index ändern
        }
    }

    public void release(int mx, int my) {
        if (dragMode == 1) seek((long) (Math.max(0, Math.min(1, (float) (mx - tlX) / tlW)) * info.duration));
        else if (dragMode == 2 && dragKey >= 0 && Math.abs(mx - dragStartX) <= 2) jumpToKey(dragKey);
        // Reset after every release, whatever the mode was.
        dragMode = 0; dragKey = -1;
    }

    // ── Debug-API ───────────────────────────────────────────────────

    public static void debugStart(File f) {
        // Every entry whose file matches is started, not just the first.
        for (EchtReplay.Info i : EchtReplay.list()) if (i.file.equals(f)) start(i);
    }

    public static String debugPath() {
        EchtReplayPlayer p = cur;
        if (p == null || p.fake == null) return "kein Replay";
        // Replaces any existing path. Five points at 0°, 70° … 280° around the player, 2 blocks
        // above, 2 s apart starting at the current time.
        p.path.clear();
        for (int i = 0; i < 5; i++) {
            double a = Math.toRadians(i * 70);
            // Punkte auf einem Kreis (Radius 7) um den Spieler, Blick jeweils zum Spieler
            double x = p.fake.field_70165_t - Math.sin(a) * 7, z = p.fake.field_70161_v + Math.cos(a) * 7;
            double yaw = Math.toDegrees(Math.atan2(-(p.fake.field_70165_t - x), p.fake.field_70161_v - z));
            p.path.add(p.t + i * 2000, x, p.fake.field_70163_u + 2, z, yaw, 15, i == 2 ? 8 : 0, 0, 1);
        }
        return p.path.size() + " Punkte";
    }

    public static void debugCinema(boolean cinema, boolean director) {
        EchtReplayPlayer p = cur; if (p == null) return;
        p.setCinema(cinema);
        // toggleDirector flips the flag, so it is called only when the wanted state differs.
        if (p.director != director) p.toggleDirector();
        p.paused = false;
    }

    public static String debugState() {
        EchtReplayPlayer p = cur; if (p == null) return "kein Replay";
        return "t=" + p.t + " tour=" + p.tourIdx + (p.tour == null ? "" : "/" + p.tour.size() + (p.tourWaiting ? " wartet" : ""))
            + " film=" + p.reelIdx + "/" + p.reelMarks.size() + " titel=" + p.titleText
            + " kino=" + p.cinema + " regie=" + p.director
            + " shot=" + p.cine.shotName(false) + " fahrt=" + p.pathPlaying + " punkte=" + p.path.size()
            + " video=" + (p.video != null ? p.video.frames() + " Bilder" : "-") + " fov=" + p.fov + " roll=" + p.roll;
    }

    public static void debugReel() { EchtReplayPlayer p = cur; if (p != null) p.startReel(); }

    public static String debugTour() {
        List<EchtReplay.Info> all = EchtReplay.list();
        // Two marks are needed because the loop reads marks 0 and 1.
        if (all.isEmpty() || all.get(0).marks.size() < 2) return "keine Aufnahme mit Momenten";
        EchtReplay.Info i = all.get(0);
        List<JarvisReview.Stop> st = new ArrayList<>();
        for (int k = 0; k < 2; k++) {
            // Marks store milliseconds, stops take seconds: 90500 ms → 90.5.
            long ms = (Long) i.marks.get(k)[0];
            st.add(new JarvisReview.Stop(ms / 1000f, "Tod " + (k + 1) + ": " + i.marks.get(k)[2],
                "Hier standest du zu offen auf der Brücke. Nächstes Mal vorher einen Block hinter dich setzen"
                    + " oder zurückweichen, bevor der Gegner da ist.", ""));
        }
        startTour(i, st, 0, false, 0L);
        return st.size() + " Halte";
    }

    /** Test-Clip aus der ersten Aufnahme abspielen. */
    public static boolean debugClips() {
        List<EchtReplay.Info> all = EchtReplay.list();
        if (all.isEmpty() || all.get(0).marks.isEmpty()) return false;
        EchtReplay.Info i = all.get(0);
        List<Object[]> items = new ArrayList<>();
        items.add(new Object[] { i, i.marks.get(0)[0], "Test-Clip " + i.marks.get(0)[2] });
        return startClips(items);
    }

    /** Watch-Party prüfen: aktuellen Stand (Server-Zeit der Party) als Text. */
    public static String debugParty() {
        EchtReplayPlayer p = cur; if (p == null) return "kein Replay";
        WatchParty.State s = p.partyState;
        return "code=" + p.partyCode + " host=" + p.partyHost + " t=" + p.t
            + (s == null ? " (kein Stand)" : " server-t=" + s.t + " pause=" + s.paused
                + " dabei=" + s.members + " markierungen=" + s.pings.size());
    }

    /** Für das laufende Replay eine Party eröffnen. */
    public static void debugHost() {
        if (cur != null) cur.hostParty();
    }

    /** Markierung in der laufenden Party setzen. */
    public static void debugPing(double x, double y, double z) {
        if (cur != null && cur.partyCode != null) cur.partyPing();
    }

    /** Reaktion in der laufenden Party senden. */
    public static String debugReact() {
        if (cur != null && cur.partyCode != null) {
            cur.partyReact();
            return "gesendet";
        }
        return "keine Party";
    }

    /** Dem Host folgen an/aus; liefert den neuen Zustand. */
    public static boolean debugFollowToggle() {
        if (cur == null) return false;
        // Toggles even without a running party.
        cur.followHost = !cur.followHost;
        return cur.followHost;
    }

    /** Spieler in die laufende Party einladen. */
    public static void debugInvite(String name) {
        if (cur != null && cur.partyCode != null) WatchParty.invite(cur.partyCode, name, ok -> {});
    }

    /** Monatsrückblick als Replay: Startzeile. */
    public static String debugMonthly() { return startMonthly(); }

    /** Fehler-Coach als Replay: Startzeile. */
    public static String debugCoach() { return startCoach(); }

    /** Montage aus dem Recorder starten. */
    public static boolean debugMontage(int n) { return startMontage(n); }

    /** Film rendern (60 fps). */
    public static boolean debugRender(int mode, int seconds) {
        EchtReplayPlayer p = cur;
        return p != null && p.startRender(mode, seconds, 60);
    }
}
