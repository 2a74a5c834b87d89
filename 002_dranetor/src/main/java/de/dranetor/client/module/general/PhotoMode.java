/*
 * Runs a single photo session on top of the replay that is currently playing, and keeps it in the
 * static field `cur`. Static getters hand its settings to render hooks and screens, and each one
 * returns a default when no session exists. `open` creates the session, `adjust` cycles settings
 * by button id, and `save` starts a three-frame countdown. `beforeFrame` enlarges the display when
 * the countdown starts, `afterFrame` draws the overlay and counts down to `capture`, and `capture`
 * reads the pixels, restores the size and writes the PNG on a daemon thread. `close` restores the
 * size, releases filter and focus resources and runs the player's restore callback.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Cinema;
import de.dranetor.client.gui.PhotoFilter;
import de.dranetor.client.gui.PhotoScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * State and orchestration for the replay photo mode: filters, frame, sticker and camera
 * settings, plus the high-resolution capture that is saved as PNG in the background.
 */
public final class PhotoMode {

    /**
     * Both arrays must keep the same length and order. `adjust` wraps `look` modulo
     * `LOOK_DE.length`, and each look index also becomes one bit of the `photo_filter_mask`
     * statistic, so the ten looks use bits 0 to 9.
     */
    public static final String[] LOOK_DE =
            {"Original", "Kino", "Warm", "Kalt", "Schwarz-Weiß", "Nacht", "Theme-Farben",
                    "Sepia", "Kräftig", "Pastell"};
    public static final String[] LOOK_EN =
            {"Original", "Cinema", "Warm", "Cool", "Black & white", "Night", "Theme colours",
                    "Sepia", "Vivid", "Pastel"};

    /**
     * The one live session. Null means photo mode is off.
     */
    private static PhotoMode cur;
    /**
     * Volatile because a worker thread's callback clears it. While it is true, `allowed` and
     * `busy` block a new session or capture, even after the session itself has closed.
     */
    private static volatile boolean writing;

    private final EchtReplayPlayer owner;
    /**
     * Callback returned by `beginPhoto`. `close` runs it exactly once, in its innermost finally.
     */
    private final Runnable restore;
    /**
     * The world present when the session opened. `valid` compares it with the current one, so
     * switching worlds ends the session.
     */
    private final Object world;
    private final AscyWidget ascy = new AscyWidget();

    /**
     * Index into the look arrays, 0 to 9.
     */
    private int look;
    private int blur;
    /**
     * 0 hides the sticker; 1, 2 and 3 select sticker expressions 1, 6 and 7 in `preview`.
     */
    private int sticker = 1;
    /**
     * Even values place the sticker on the left and odd values on the right; values below 2 place
     * it at the top. The default 3 means bottom right.
     */
    private int corner = 3;
    private int size;
    /**
     * Countdown set to 3 by `save`. Any value above zero makes `busy` true.
     */
    private int frames;
    private boolean vignette = true, frame = true, names;
    /**
     * Display size from before the photo resize. A positive `savedW` marks that `restoreSize`
     * still has work to do.
     */
    private int savedW, savedH;
    /**
     * Readback buffer, reallocated only when the byte count changes.
     */
    private ByteBuffer pixels;
    private String status = "", caption;
    private File last;
    private boolean filterFailed;
    private ScaledResolution resolution;
    /**
     * Cache key for `resolution`, so `preview` builds a new ScaledResolution only when the width,
     * height or scale field changes.
     */
    private int resolutionW = -1, resolutionH = -1, resolutionScale = -1;

    private PhotoMode(EchtReplayPlayer player) {
        owner = player;
        world = Minecraft.func_71410_x().field_71441_e;
        // The restore callback is taken here and is handed back only through `close`.
        restore = player.beginPhoto();
        caption = player.photoCaption();
        // Focus state is initialised and then cleared, so a new session starts without an earlier
        // target.
        ReplayFocus.init();
        ReplayFocus.clear();
        ascy.live = false;
        // Matches the default sticker value of 1, which `preview` maps to expression 1.
        ascy.forceExpr = 1;
    }

    public static boolean active() {
        return cur != null;
    }

    public static boolean allowed() {
        EchtReplayPlayer player = EchtReplayPlayer.current();
        // Requires a current player that reports `photoReady` and no PNG write still running.
        return player != null && player.photoReady() && !writing;
    }

    /** Creates the mode from the currently playing replay and opens the controls. */
    public static boolean open() {
        // An existing session is reused, so pressing Escape or P in `key` only reopens the screen
        // and keeps every setting.
        if (cur == null) {
            if (!allowed())
                return false;
            cur = new PhotoMode(EchtReplayPlayer.current());
        }
        Minecraft.func_71410_x().func_147108_a(new PhotoScreen());
        return true;
    }

    public static boolean valid() {
        Minecraft mc = Minecraft.func_71410_x();
        // The session counts as valid only while the same player is current, the same world is
        // loaded and the player still reports `photoAllowed`. The hooks close it as soon as this
        // fails.
        return cur != null && cur.owner == EchtReplayPlayer.current()
                && cur.world == mc.field_71441_e && cur.owner.photoAllowed();
    }

    /** Ends photo mode, restores the display size and hands control back to the replay. */
    public static void close() {
        PhotoMode photo = cur;
        if (photo == null)
            return;
        // `cur` is cleared first, so the getters report photo mode as off during teardown and a
        // second `close` returns at once.
        cur = null;
        // The nested finally blocks make sure the restore callback and the buffer drop still run
        // if resizing or releasing throws.
        try {
            photo.restoreSize();
        } finally {
            try {
                PhotoFilter.release();
                ReplayFocus.clear();
                ReplayFocus.release();
            } finally {
                photo.restore.run();
                photo.pixels = null;
            }
        }
    }

    public static boolean hideName(Entity entity) {
        // Non-player entities are never hidden. With `names` off, every player name is hidden;
        // with it on, only players for whom `photoSelf` returns false are hidden.
        return cur != null && entity instanceof EntityPlayer
                && (!cur.names || !cur.owner.photoSelf(entity));
    }

    public static void key(int key) {
        if (cur == null)
            return;
        // Escape and P do not leave photo mode; they reopen the control screen on the existing
        // session.
        if (key == Keyboard.KEY_ESCAPE || key == Keyboard.KEY_P)
            open();
        else if (key == Keyboard.KEY_RETURN)
            save();
    }

    public static boolean playing() {
        return cur != null && !cur.owner.paused;
    }

    public static void playback() {
        // Pause toggling is ignored during a countdown or PNG write.
        if (cur != null && !busy())
            cur.owner.paused = !cur.owner.paused;
    }

    public static int look() {
        return cur == null ? 0 : cur.look;
    }

    public static int blur() {
        return cur == null ? 0 : cur.blur;
    }

    public static int size() {
        return cur == null ? 0 : cur.size;
    }

    public static int sticker() {
        return cur == null ? 0 : cur.sticker;
    }

    public static int corner() {
        return cur == null ? 0 : cur.corner;
    }

    public static boolean frame() {
        return cur != null && cur.frame;
    }

    public static boolean names() {
        return cur != null && cur.names;
    }

    public static boolean vignette() {
        return cur != null && cur.vignette;
    }

    public static boolean busy() {
        // Reads as `writing || (cur != null && frames > 0)`, so a running write keeps this true
        // with no session.
        return writing || cur != null && cur.frames > 0;
    }

    public static String status() {
        return cur == null ? "" : cur.status;
    }

    public static File last() {
        return cur == null ? null : cur.last;
    }

    public static float fov() {
        // 70 matches the value that reset id 13 restores.
        return cur == null ? 70f : cur.owner.fov;
    }

    public static float roll() {
        return cur == null ? 0f : cur.owner.roll;
    }

    public static void adjust(int id) {
        PhotoMode photo = cur;
        // Settings are frozen while busy, so a capture in progress uses the values it started
        // with.
        if (photo == null || busy())
            return;
        switch (id) {
        case 1:
            // Wraps around: look 9 goes to 10 % 10 = 0.
            photo.look = (photo.look + 1) % LOOK_DE.length;
            break;
        case 2:
            photo.blur = (photo.blur + 1) % 3;
            break;
        case 3:
            photo.vignette = !photo.vignette;
            break;
        case 4:
            photo.sticker = (photo.sticker + 1) % 4;
            break;
        case 5:
            photo.corner = (photo.corner + 1) % 4;
            break;
        case 6:
            photo.frame = !photo.frame;
            break;
        case 7:
            photo.names = !photo.names;
            break;
        case 8:
            photo.size = (photo.size + 1) % 3;
            break;
        case 9:
            // FOV moves in steps of 5 between 15 and 120. Starting from 70, id 9 gives 65; at 15
            // it stays at 15.
            photo.owner.fov = Math.max(15f, photo.owner.fov - 5f);
            break;
        case 10:
            photo.owner.fov = Math.min(120f, photo.owner.fov + 5f);
            break;
        case 11:
            // Roll moves in steps of 5, clamped to -180 through 180.
            photo.owner.roll = Math.max(-180f, photo.owner.roll - 5f);
            break;
        case 12:
            photo.owner.roll = Math.min(180f, photo.owner.roll + 5f);
            break;
        case 13:
            photo.owner.roll = 0f;
            photo.owner.fov = 70f;
            break;
        // Unknown ids change nothing.
        default:
            break;
        }
    }

    // ── Render hooks ───────────────────────────────────────────────────────

    public static void beforeFrame() {
        PhotoMode photo = cur;
        if (photo == null)
            return;
        // An invalid session is closed here before any frame is drawn.
        if (!valid()) {
            close();
            return;
        }
        // When the capture countdown starts, switch the display to the photo size so the
        // following frames render at that resolution.
        if (photo.frames == 3) {
            Minecraft mc = Minecraft.func_71410_x();
            // The current width and height are stored, and the positive `savedW` then lets
            // `restoreSize` undo the resize.
            photo.savedW = mc.field_71443_c;
            photo.savedH = mc.field_71440_d;
            try {
                resize(PhotoImage.renderWidth(photo.size), PhotoImage.renderHeight(photo.size));
            }
            catch (Throwable e) {
                // A failed resize resets the countdown, restores the size and reopens the screen.
                photo.fail(e);
            }
        }
    }

    public static void preview(float pt) {
        PhotoMode photo = cur;
        if (photo == null || !valid())
            return;
        Minecraft mc = Minecraft.func_71410_x();
        try {
            // After one failure the filter is skipped for the rest of this session. A new session
            // starts with `filterFailed` false.
            if (!photo.filterFailed)
                PhotoFilter.apply(pt, photo.look, photo.blur, photo.vignette);
        }
        catch (Exception e) {
            photo.filterFailed = true;
            photo.status = tr("Filter nicht verfügbar – Fotomodus schließen und erneut öffnen",
                            "Filter unavailable – close and reopen photo mode");
            // Filter resources are released right away, and the stored status explains why.
            PhotoFilter.release();
            BwLog.LOG.warn("Photo filter unavailable", e);
        }
        mc.field_71460_t.func_78478_c();
        if (photo.resolution == null || photo.resolutionW != mc.field_71443_c
                || photo.resolutionH != mc.field_71440_d
                || photo.resolutionScale != mc.field_71474_y.field_74335_Z) {
            photo.resolutionW = mc.field_71443_c;
            photo.resolutionH = mc.field_71440_d;
            photo.resolutionScale = mc.field_71474_y.field_74335_Z;
            photo.resolution = new ScaledResolution(mc);
        }
        // Width and height in scaled GUI units, which every overlay position below uses.
        float w = photo.resolution.func_78326_a(), h = photo.resolution.func_78328_b();

        if (photo.frame) {
            // The border is h/120 thick but at least 2; for example, h = 480 gives 4. A 27-unit
            // caption strip is then drawn along the bottom, with the text 17 units above the lower
            // edge.
            float thick = Math.max(2f, h / 120f);
            Render.rect(0f, 0f, w, thick, Theme.accent());
            Render.rect(0f, h - thick, w, thick, Theme.accent());
            Render.rect(0f, 0f, thick, h, Theme.accent());
            Render.rect(w - thick, 0f, thick, h, Theme.accent());
            Render.rect(0f, h - 27f, w, 27f, Render.withAlpha(Theme.bg(), 225));
            Render.text(photo.caption, 12f, h - 17f, 0xFFF4F6FB, false);
        }

        if (photo.sticker > 0) {
            // The sticker is 24% of the shorter side, with a padding of 12% of that but at least
            // 18. For 854×480, s = 115.2 and pad = 18, so the centre sits 75.6 from the chosen
            // edges.
            float s = Math.min(w, h) * 0.24f, pad = Math.max(18f, s * 0.12f);
            photo.ascy.forceExpr = photo.sticker == 1 ? 1 : photo.sticker == 2 ? 6 : 7;
            photo.ascy.draw(photo.corner % 2 == 0 ? pad + s / 2f : w - pad - s / 2f,
                    photo.corner < 2 ? pad + s / 2f : h - pad - s / 2f
                            - (photo.frame ? 25 : 0),
                    s, -10000f, -10000f, false);
        }
    }

    public static void afterFrame(float pt) {
        PhotoMode photo = cur;
        if (photo == null)
            return;
        if (!valid()) {
            close();
            return;
        }
        // The overlay is drawn here only while no screen is open, and `save` clears the screen for
        // that reason.
        if (Minecraft.func_71410_x().field_71462_r == null)
            preview(pt);
        // `save` sets 3, `beforeFrame` resizes while it still reads 3, and `capture` runs on the
        // third decrement, after frames rendered at the photo size.
        if (photo.frames > 0 && --photo.frames == 0)
            photo.capture();
    }

    // ── Capture and external encoding ──────────────────────────────────────

    public static boolean save() {
        PhotoMode photo = cur;
        // A capture needs a valid, idle session with a working filter. Each early return leaves a
        // status text explaining why.
        if (photo == null || !valid() || busy() || photo.filterFailed)
            return false;
        if (ReplayFocus.enabled() && !ReplayFocus.available()) {
            photo.status = tr("Fokusziel nicht sichtbar oder Tiefendaten nicht verfügbar.",
                            "Focus target not visible or depth data unavailable.");
            return false;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // The photo size must fit within both the texture limit and the renderbuffer limit,
        // whichever is smaller.
        int maxSide = Math.min(GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE),
                GL11.glGetInteger(GL30.GL_MAX_RENDERBUFFER_SIZE));
        if (!OpenGlHelper.func_148822_b()
                        || !PhotoImage.supported(photo.size, maxSide)) {
            photo.status = tr("Diese Größe wird von der Grafikkarte nicht unterstützt",
                            "This size is not supported by the graphics card");
            return false;
        }
        photo.status = tr("Foto wird gerendert …", "Rendering photo …");
        photo.frames = 3;
        // Closing the screen lets the hooks render the countdown frames with the overlay.
        mc.func_147108_a(null);
        return true;
    }

    private void capture() {
        Minecraft mc = Minecraft.func_71410_x();
        try {
            // Both checks are repeated because the filter or focus target can fail during the
            // countdown. Throwing sends control to `fail`.
            if (filterFailed)
                throw new IllegalStateException("Photo colour/depth filter failed");
            if (ReplayFocus.enabled() && !ReplayFocus.available())
                throw new IllegalStateException("Photo colour/depth filter failed");
            int w = mc.field_71443_c, h = mc.field_71440_d;
            // multiplyExact throws ArithmeticException on int overflow, which `fail` handles. For
            // example, 3840×2160×4 = 33,177,600 bytes.
            int bytes = Math.multiplyExact(Math.multiplyExact(w, h), 4);
            if (pixels == null || pixels.capacity() != bytes)
                pixels = BufferUtils.createByteBuffer(bytes);
            pixels.clear();
            mc.func_147110_a().func_147610_a(false);
            // An alignment of 1 keeps rows tightly packed for the read, and it is put back to 4
            // afterwards.
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
            if (GL11.glGetError() != GL11.GL_NO_ERROR)
                throw new IllegalStateException("Photo readback failed");

            BufferedImage raw = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int[] rgb = ((DataBufferInt) raw.getRaster().getDataBuffer()).getData();
            // GL rows run bottom-up, so image row y reads source row h-1-y and the alpha byte is
            // dropped. For w = h = 2, pixel (x=1, y=0) reads from byte ((1)*2+1)*4 = 12.
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int i = ((h - 1 - y) * w + x) * 4;
                    rgb[y * w + x] = (pixels.get(i) & 255) << 16 | (pixels.get(i + 1) & 255) << 8
                                    | pixels.get(i + 2) & 255;
                }

            BufferedImage result = PhotoImage.downsample(raw, size);
            raw.flush();
            RankMedia.photo(result);
            // Values are copied into locals so the worker and its callback use the state at
            // capture time, even if settings change or the session ends.
            boolean withAscy = sticker > 0;
            int savedLook = look;
            Object account = mc.func_110432_I();
            File folder = new File(mc.field_71412_D, "screenshots/fotomodus");
            // Set before the thread starts, so `busy` and `allowed` block another capture at once.
            writing = true;
            status = tr("PNG wird gespeichert …", "Saving PNG …");
            Thread worker = new Thread(() -> {
                File file;
                Exception error = null;
                try {
                    file = PhotoImage.save(result, folder);
                }
                catch (Exception ex) {
                    file = null;
                    error = ex;
                }
                finally {
                    // The image is flushed whether or not the save succeeded.
                    result.flush();
                }
                final File saved = file;
                final Exception failure = error;
                // The outcome is handed back through `func_152344_a`; that callback clears
                // `writing` and reports the result.
                mc.func_152344_a(() -> {
                    writing = false;
                    if (saved != null) {
                        // Statistics are recorded only if the account object is still the one
                        // captured before the write.
                        if (mc.func_110432_I() == account) {
                            if (withAscy)
                                Erfolge.add("ascy_screenshots", 1.0);
                            Double old = Erfolge.value("photo_filter_mask");
                            // The used look is ORed into a bitmask. For example, an old value of 5
                            // (bits 0 and 2) with look 3 gives 13, and bitCount 3 goes into
                            // `photo_distinct_filters`.
                            int mask = (old == null ? 0 : old.intValue()) | (1 << savedLook);
                            Erfolge.set("photo_filter_mask", mask);
                            Erfolge.max("photo_distinct_filters", Integer.bitCount(mask));
                            Erfolge.save();
                        }
                        // Only a session that is still current gets `last` and the status;
                        // otherwise the result is just logged.
                        if (cur == this) {
                            last = saved;
                            status = tr("Gespeichert: ", "Saved: ") + saved.getName();
                        }
                        BwLog.LOG.info("Photo PNG saved: " + saved.getName());
                    }
                    else {
                        if (cur == this)
                            status = tr("Speichern fehlgeschlagen – erneut versuchen",
                                            "Save failed – try again");
                        BwLog.LOG.warn("Photo save failed", failure);
                    }
                });
            }, "Ascend-Photo-PNG");
            // A daemon thread does not keep the JVM running while the PNG is written.
            worker.setDaemon(true);
            worker.start();
        }
        catch (Throwable e) {
            fail(e);
        }
        finally {
            // Runs after success or failure. A second call after `fail` does nothing because
            // `savedW` is already 0.
            restoreSize();
            if (cur == this && valid())
                mc.func_147108_a(new PhotoScreen());
        }
    }

    private void fail(Throwable error) {
        // Zeroing the countdown ends `busy` for this session, so settings and saving work again.
        frames = 0;
        status = tr("Foto fehlgeschlagen – kleinere Größe wählen",
                        "Photo failed – choose a smaller size");
        BwLog.LOG.warn("Photo capture failed", error);
        restoreSize();
        if (cur == this)
            Minecraft.func_71410_x().func_147108_a(new PhotoScreen());
    }

    private void restoreSize() {
        if (savedW > 0) {
            int w = savedW, h = savedH;
            // Cleared before resizing, so a repeated call, or one after `resize` throws, does not
            // resize again.
            savedW = 0;
            resize(w, h);
        }
    }

    private static void resize(int w, int h) {
        Minecraft mc = Minecraft.func_71410_x();
        // PhotoFilter and Cinema are released before the size fields and the framebuffer are
        // changed to the new width and height.
        PhotoFilter.release();
        Cinema.release();
        mc.field_71443_c = w;
        mc.field_71440_d = h;
        mc.func_147110_a().func_147613_a(w, h);
        mc.field_71460_t.func_147704_a(w, h);
    }

    public static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }
}
