/*
 * Plays a camera path over a replay and exports a time range as a silent video. key(), remove()
 * and preview() edit and play the CameraTrack, and tick() moves the player along the sampled path,
 * driving the field of view through a lease that is released whenever no path drives the camera.
 * export() creates a VideoEncoder, pauses and seeks to from. From then on, each afterRender() call
 * advances one step: wait for the seek and renderer to settle, mark the next render for capture,
 * turn the screenshot into RGB bytes, hand them to the encoder and seek to the next frame time.
 * train() copies the blocks around the recorded player into a training scene and closes the
 * session.
 */
package de.dranetor.modern.replay;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.training.TrainingRules;
import de.dranetor.modern.utility.OptionLease;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_638;

public final class ReplayStudio implements AutoCloseable {
    private final ReplaySession session;
    private final class_310 mc;
    public final CameraTrack camera;
    /**
     * captureNext delays the capture by one render so that frame is drawn with controls hidden.
     * inFlight guards a screenshot whose callback has not run yet.
     */
    private boolean pathPlaying, exporting, inFlight, captureNext;
    /**
     * Number of afterRender calls with a ready renderer since the last seek.
     */
    private int settle;
    /**
     * Index of the next frame to capture. It is compared with total to decide when the encoder is
     * finished.
     */
    private int frame;
    private int total;
    /**
     * Even dimensions of the framebuffer taken at export start. Every capture is read at exactly
     * this size.
     */
    private int width;
    private int height;
    private final int fps = 30;
    /**
     * Lease over the field-of-view option. tick() applies path values through it, and it is
     * released whenever no path drives the camera and on close().
     */
    private final OptionLease<Integer> fov;

    /**
     * Export range in recording time, initially the whole recording. startHere() and endHere()
     * keep from <= to.
     */
    private long from;
    private long to;
    private VideoEncoder encoder;
    private byte[] staged;
    private String status = "Kamerapunkte setzen oder Video exportieren";
    private float roll;

    public ReplayStudio(ReplaySession session, class_310 mc) {
        this.session = session;
        this.mc = mc;
        fov = new OptionLease<>(
                () -> mc.field_1690.method_41808().method_41753(),
                value -> mc.field_1690.method_41808().method_41748(value));
        // Camera keys are stored next to the recording, in a file named after its header id plus
        // .camera.json.
        camera = new CameraTrack(session.info.file().resolveSibling(session.info.header().id() + ".camera.json"),
                session.clock.duration());
        from = 0;
        to = session.clock.duration();
        if (!camera.writable()) status = "Kameradatei nicht lesbar; Original bleibt erhalten";
    }

    public boolean exporting() { return exporting; }
    /** Während ein Exportbild aufgenommen wird, sollen keine Bedienelemente gezeichnet werden. */
    public boolean hidingControlsForCapture() { return exporting && captureNext; }
    public boolean pathPlaying() { return pathPlaying; }
    public String status() { return status; }
    public float roll() { return roll; }
    public long from() { return from; }
    public long to() { return to; }
    /**
     * Moving one bound past the other drags the other bound along, so the range never becomes
     * negative.
     */
    public void startHere() { from = session.clock.position(); if (to < from) to = from; }
    public void endHere() { to = session.clock.position(); if (from > to) from = to; }
    /**
     * Roll accumulates in degrees and is clamped to -180..180. For example, 170 plus 20 gives 180.
     */
    public void roll(float change) { roll = Math.clamp(roll + change, -180f, 180f); }

    /**
     * Stores the player's position, yaw, pitch, the current roll and the field of view as a key at
     * the clock position. A CameraTrack exception message becomes the status.
     */
    public void key() {
        if (mc.field_1724 == null || exporting) return;
        try {
            camera.add(session.clock.position(), mc.field_1724.method_23317(), mc.field_1724.method_23318(),
                    mc.field_1724.method_23321(), mc.field_1724.method_36454(), mc.field_1724.method_36455(), roll,
                    mc.field_1690.method_41808().method_41753());
            status = "Kamerapunkt gespeichert";
        } catch (Exception e) { status = e.getMessage(); }
    }

    public void remove(int index) {
        if (exporting) return;
        try { camera.remove(index); status = "Kamerapunkt entfernt"; }
        catch (Exception e) { status = e.getMessage(); }
    }

    public void preview() {
        if (exporting) return;
        // Toggles path playback. Starting frees the camera, seeks to the path start and unpauses.
        // Stopping resets roll to 0.
        if (!camera.path.playable()) { status = "Mindestens zwei Kamerapunkte setzen"; return; }
        pathPlaying = !pathPlaying;
        if (pathPlaying) {
            session.free();
            session.seek((long)camera.path.start());
            session.clock.paused(false);
        } else roll = 0;
    }

    public void tick() {
        // Drives the camera only while previewing, or while exporting with a playable path, and
        // only when a player exists. Otherwise it releases the FOV lease.
        if (!pathPlaying && (!exporting || !camera.path.playable()) || mc.field_1724 == null) {
            fov.release();
            return;
        }
        double[] point = camera.path.sample(session.clock.position());
        // A null sample skips this tick without releasing the lease.
        if (point == null) return;
        session.free();
        mc.field_1724.method_5808(point[0], point[1], point[2], (float)point[3], (float)point[4]);
        mc.field_1724.method_22862();
        // Sample layout is x, y, z, yaw, pitch, roll, field of view. The FOV is rounded and
        // clamped to 30..110, so 27.6 becomes 30.
        roll = (float)point[5];
        fov.apply(Math.clamp(Math.round(point[6]), 30, 110));
    }

    /**
     * Takes a 25 by 25 column, 17-layer area (y -4..12) around the recorded player's entity. It
     * keeps the states whose method_26215() is false, keyed by offset with y raised by one, and
     * closes the session before opening training.
     */
    public void train() {
        if (exporting || mc.field_1687 == null) return;
        class_638 source = mc.field_1687;
        class_1297 actor = source.method_8469(session.info.header().selfId());
        if (actor == null) { status = "Keine eigene Figur in dieser Szene"; return; }
        class_2338 center = actor.method_24515();
        Map<class_2338, class_2680> blocks = new HashMap<>();
        for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) for (int y = -4; y <= 12; y++) {
            class_2338 pos = center.method_10069(x, y, z);
            class_2680 state = source.method_8320(pos);
            if (!state.method_26215()) blocks.put(new class_2338(x, y + 1, z), state);
        }
        AscendClient client = AscendClient.get();
        client.training().scene(blocks);
        session.close();
        client.openTraining(TrainingRules.Drill.REPLAY);
    }

    public void export() {
        if (exporting) return;
        if (AscendClient.get().sharing().connected()) { status = "Vor dem Videoexport das gemeinsame Replay verlassen"; return; }
        if (to <= from) { status = "Ein Video braucht einen Bereich mit positiver Dauer"; return; }
        // & ~1 rounds each side down to an even number, which VideoEncoder requires. For example,
        // 1921 becomes 1920.
        width = mc.method_1522().field_1482 & ~1;
        height = mc.method_1522().field_1481 & ~1;
        try {
        encoder = new VideoEncoder(ffmpeg(), mc.field_1697.toPath().resolve("config/ascend-1.21.11/exports"), width, height, fps);
        // Frames are ceil(range ms × 30 / 1000), capped at one hour of frames plus one (108001).
        // For example, 0 to 10000 ms gives 300.
        total = (int)Math.min(60 * 30 * 60L + 1L, Math.ceil((to - from) * (long)fps / 1000.0));
        frame = 0; settle = 0; inFlight = false; captureNext = false; staged = null; exporting = true;
            // The clock stays paused for the whole export; afterRender() advances it by seeking
            // frame by frame.
            session.clock.paused(true); session.seek(from); mc.method_1483().method_4881();
            status = "Video wird gerendert …";
        } catch (Exception e) { status = "Video nicht gestartet: " + e.getMessage(); }
    }

    public void afterRender() {
        if (!exporting) return;
        // Once the encoder's result completes, whether normally, by failure or by cancel, the
        // export state is reset and the outcome is shown.
        if (encoder.result().isDone()) {
            try { status = "Video gespeichert: " + encoder.result().join().getFileName(); }
            catch (Exception e) { status = "Video nicht abgeschlossen; Teil-Datei bleibt erhalten"; }
            exporting = false; staged = null;
            return;
        }
        try {
            // A staged frame is offered again on every call until the queue accepts it. Only then
            // does frame advance and the clock seek to from + frame × 1000/30 ms, capped at to;
            // for example, frame 45 seeks to from + 1500.
            if (staged != null) {
                if (!encoder.offer(staged)) return;
                staged = null;
                frame++;
                // After the last frame, finish() queues the end marker, and later calls only wait
                // for the result.
                if (frame >= total) { encoder.finish(); status = "Video wird abgeschlossen …"; return; }
                session.seek(Math.min(to, from + Math.round(frame * 1000.0 / fps)));
                settle = 0;
            }
            // Capture waits until no screenshot is pending, no seek is running and method_3281()
            // is true. A false result restarts settling.
            if (frame >= total || inFlight || session.seeking()) return;
            if (!mc.field_1769.method_3281()) { settle = 0; return; }
            if (!captureNext) {
                // Waits 20 ready calls before the first frame and 3 after each later seek. It then
                // needs one more call with captureNext set, so that frame is rendered with
                // controls hidden.
                if (++settle < (frame == 0 ? 20 : 3)) return;
                captureNext = true;
                return;
            }
            captureNext = false;
            // The callback may run later. inFlight blocks further captures until its finally block
            // clears it.
            inFlight = true;
            // Framebuffer auslesen und als RGB-Bytes für den Encoder bereitlegen.
            class_318.method_1663(mc.method_1522(), image -> {
                try {
                    if (!exporting) return;
                    // A smaller image means the window shrank and fails the export. A larger image
                    // is read only in its top-left width × height.
                    if (image.method_4307() < width || image.method_4323() < height)
                        throw new IllegalStateException("Fenstergröße während des Exports geändert");
                    byte[] rgb = new byte[width * height * 3];
                    int at = 0;
                    for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                        // Bits 16-23, 8-15 and 0-7 of each pixel are written in that order,
                        // matching the rgb24 layout the encoder is told to expect.
                        int pixel = image.method_61940(x, y);
                        rgb[at++] = (byte)(pixel >> 16); rgb[at++] = (byte)(pixel >> 8); rgb[at++] = (byte)pixel;
                    }
                    staged = rgb;
                } catch (Exception failure) {
                    cancel();
                    status = "Video nicht abgeschlossen: " + failure.getMessage();
                } finally {
                    image.close();
                    inFlight = false;
                }
            });
            status = "Video · Bild " + frame + " / " + total + " · ohne Ton";
        } catch (Exception e) {
            cancel();
            status = "Video nicht abgeschlossen: " + e.getMessage();
        }
    }

    /**
     * Stops the encoder and leaves the clock paused. frame, settle and inFlight are reset by the
     * next export() instead.
     */
    public void cancel() {
        if (encoder != null) encoder.cancel();
        exporting = false; captureNext = false; staged = null; session.clock.paused(true);
        status = "Videoexport abgebrochen; Teil-Datei bleibt erhalten";
    }

    /**
     * Path of the FFmpeg executable supplied by the client's video tool. It may throw IOException,
     * which export() reports.
     */
    public static String ffmpeg() throws IOException { return AscendClient.get().videoTool().executable(); }

    /**
     * Cancels an unfinished encoder, releases the FOV lease and ends export mode.
     */
    @Override public void close() {
        if (encoder != null) encoder.close();
        fov.release();
        exporting = false;
    }
}
