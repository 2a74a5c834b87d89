/*
 * Paints the title-screen background each frame: option 0 draws nothing, options 1 to 3 paint a
 * procedural mountain landscape, and option 4 shows a chosen image or video decoded through
 * TitleMedia into a DynamicTexture, falling back to landscape preset 1 while no texture exists.
 * draw drives everything: it advances a shared animation clock, calls update to rebuild or poll
 * the media when settings change, then layers blur, a darkening veil and two edge gradients.
 * Decoder lookup runs on a daemon thread guarded by decoderChecked and decoderReady, and retry and
 * prepareFile reset those flags so a later update rebuilds the media.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.TitleBlur;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.VideoRender;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

public final class TitleBackground {

    private static TitleMedia media;
    private static DynamicTexture texture;
    /**
     * mode holds the option drawn last frame; -1 makes the next option-4 update rebuild.
     */
    private static int texW, texH, mode = -1;
    /**
     * Decode size and texture limit the current media was built with; a change in any of them
     * triggers a rebuild.
     */
    private static int vw, vh, limit;
    private static String path = "";
    /**
     * Written by the lookup thread, hence volatile; it may stay null after lookup ends.
     */
    private static volatile String decoder;
    private static boolean playing, decoderChecked, waitingForSupport;
    private static volatile boolean decoderReady;
    /**
     * clock is animation time in nanoseconds, advanced only while motion is on.
     */
    private static long lastNanos, clock;
    /**
     * Path of a video handed to prepareFile; if lookup then finds no decoder, update starts one
     * download for it.
     */
    private static String automaticSupportFile;

    /**
     * Three ridge layers, back to front, each holding 16 heights as fractions of screen height,
     * spanning 15 equal segments.
     */
    private static final float[][] RIDGES = {{0.58f, 0.47f, 0.54f, 0.34f, 0.45f, 0.29f, 0.43f, 0.38f, 0.51f, 0.35f, 0.47f, 0.56f, 0.42f, 0.52f, 0.48f, 0.62f},
            {0.75f, 0.68f, 0.72f, 0.55f, 0.65f, 0.58f, 0.70f, 0.62f, 0.68f, 0.56f, 0.64f, 0.70f, 0.60f, 0.69f, 0.65f, 0.78f},
            {0.92f, 0.87f, 0.90f, 0.78f, 0.86f, 0.73f, 0.80f, 0.76f, 0.85f, 0.79f, 0.87f, 0.82f, 0.88f, 0.78f, 0.86f, 0.94f}};

    private TitleBackground() {
    }

    /**
     * Motion needs the motion toggle plus either the media option 4 or design animations.
     */
    public static boolean moving() {
        return ClientModule.MAIN_BACKGROUND_MOTION.on() && (ClientModule.MAIN_BACKGROUND.index() == 4 || Design.animations());
    }

    public static boolean draw(int w, int h) {
        int option = ClientModule.MAIN_BACKGROUND.index();
        // Returns false only here, after freeing media, blur and clock state.
        if (option == 0) {
            close();
            return false;
        }
        long now = System.nanoTime();
        boolean motion = moving();
        // Skipped right after close (lastNanos is 0) so the idle gap is not counted; each step is
        // capped at 100 ms, so a 2 s stall adds only 0.1 s.
        if (lastNanos != 0L && motion)
            clock += Math.min(now - lastNanos, 100_000_000L);
        lastNanos = now;
        float t = clock / 1_000_000_000f;

        if (option == 4) {
            update(motion);
            if (texture == null)
                landscape(w, h, 1, t);
            else
                cover(texture.func_110552_b(), texW, texH, w, h);
        } else {
            // Leaving option 4 frees any decoder and texture.
            releaseMedia();
            landscape(w, h, option, t);
        }

        TitleBlur.draw(w, h, (float) ClientModule.MAIN_BACKGROUND_BLUR.value());
        // Light 100 gives alpha 0, no darkening; light 25 gives round(255 * 0.75) = 191, shifted
        // into the alpha byte of black.
        int veil = (int) Math.round(255.0 * (1.0 - ClientModule.MAIN_BACKGROUND_LIGHT.value() / 100.0));
        Render.rect(0, 0, w, h, veil << 24);
        Render.gradientV(0, 0, w, h * 0.28f, 0x65000000, 0x00000000);
        Render.gradientV(0, h * 0.65f, w, h * 0.35f, 0x00000000, 0xb0000000);
        // Recorded so update treats switching into option 4 as a change.
        mode = option;
        return true;
    }

    private static void update(boolean motion) {
        Minecraft mc = Minecraft.func_71410_x();
        String file = ClientModule.MAIN_BACKGROUND_FILE.get();
        if (waitingForSupport && !VideoRender.downloadingFfmpeg())
            retry();
        // When lookup for a prepared file ends without a decoder, one download starts; clearing
        // automaticSupportFile stops repeats.
        if (decoderReady && file.equals(automaticSupportFile)) {
            automaticSupportFile = null;
            if (decoder == null) {
                waitingForSupport = true;
                VideoRender.downloadFfmpeg(null);
            }
        }
        int limitEdge = ClientModule.MAIN_BACKGROUND_QUALITY.index() == 0 ? 1920 : 3840;
        int textureLimit = Math.min(4096, GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE));
        // The decode size fits the window within limitEdge wide and limitEdge * 9/16 tall, never
        // upscaled. A 2560x1440 window at quality 0 gets scale min(0.75, 0.75) = 0.75, so
        // 1920x1080.
        double scale = Math.min(1, Math.min(limitEdge / (double) Math.max(1, mc.field_71443_c),
                limitEdge * 9.0 / 16 / Math.max(1, mc.field_71440_d)));
        // Rounded down to an even number, at least 2.
        int decodeW = Math.max(2, (int) (mc.field_71443_c * scale) / 2 * 2);
        int decodeH = Math.max(2, (int) (mc.field_71440_d * scale) / 2 * 2);
        boolean changed = mode != 4
                || media == null && !file.isEmpty() || !path.equals(file) || playing != motion
                || vw != decodeW || vh != decodeH || limit != textureLimit;
        if (changed) {
            releaseMedia();
            path = file;
            playing = motion;
            vw = decodeW;
            vh = decodeH;
            limit = textureLimit;
            if (!file.isEmpty()) {
                File source = new File(file);
                // Non-image files need a decoder; until lookup is done with no download pending,
                // lookup starts and media stays null, so the media == null check retries next
                // frame.
                if (!TitleMedia.image(source) && (!decoderReady || waitingForSupport)) {
                    findDecoder();
                    return;
                }
                media = new TitleMedia(source, decoder, decodeW, decodeH, textureLimit, motion);
                media.start();
            }
        }
        if (media == null)
            return;
        // On error the texture is dropped so draw falls back to the landscape, while media is kept
        // so status can report the error.
        if (media.error() != null && texture != null) {
            texture.func_147631_c();
            texture = null;
        }
        TitleMedia.Frame frame = media.poll();
        // With no new frame the previous texture keeps showing.
        if (frame == null)
            return;
        try {
            // The texture is reallocated only when the frame size differs from the current one.
            if (texture == null || texW != frame.width || texH != frame.height) {
                if (texture != null)
                    texture.func_147631_c();
                texture = new DynamicTexture(frame.width, frame.height);
                texW = frame.width;
                texH = frame.height;
            }
            System.arraycopy(frame.pixels, 0, texture.func_110565_c(), 0, frame.pixels.length);
            texture.func_110564_a();
            GlStateManager.func_179144_i(texture.func_110552_b());
            // Linear filtering keeps the scaled image smooth when cover stretches it.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        } finally {
            // In finally so the frame goes back to the media even if the upload throws.
            media.recycle(frame);
        }
    }

    /**
     * At most one lookup per reset; decoderReady is set in finally, so it becomes true even when
     * the lookup throws.
     */
    public static void findDecoder() {
        if (decoderChecked)
            return;
        decoderChecked = true;
        Thread thread = new Thread(() -> {
            try {
                decoder = VideoRender.ffmpeg();
            } finally {
                decoderReady = true;
            }
        }, "Ascend-TitleDecoder");
        thread.setDaemon(true);
        thread.start();
    }

    public static boolean videoReady() {
        return decoderReady && decoder != null;
    }

    /**
     * Only existing, supported, non-image files are remembered; retry then restarts lookup and
     * forces a rebuild.
     */
    public static void prepareFile(File file) {
        automaticSupportFile = !TitleMedia.image(file)
                && TitleMedia.supported(file) && file.isFile() ? file.getAbsolutePath() : null;
        retry();
    }

    public static void retry() {
        waitingForSupport = false;
        decoderChecked = false;
        decoderReady = false;
        findDecoder();
        releaseMedia();
        // Together with releaseMedia this makes the next option-4 update rebuild from scratch.
        mode = -1;
    }

    public static String status() {
        // Messages are checked in priority order: pending setup, other options, no file, errors,
        // loading, then size.
        if (waitingForSupport)
            return tr("Videounterst\u00fctzung wird eingerichtet \u2026 ", "Setting up video support \u2026 ")
                    + (VideoRender.downloadState() == null ? "" : VideoRender.downloadState());
        if (ClientModule.MAIN_BACKGROUND.index() != 4)
            return tr("In jeder Aufl\u00f6sung scharf \u00b7 Bewegung optional",
                    "Sharp at every resolution \u00b7 optional motion");
        if (path.isEmpty())
            return tr("W\u00e4hle ein Bild oder Video von deinem Computer.",
                    "Choose an image or video from your computer.");
        String error = media == null ? null : media.error();
        // This error code asks the user to set up video support instead of reporting a bad file.
        if ("ffmpeg".equals(error))
            return tr("F\u00fcr Videos zuerst Videounterst\u00fctzung einrichten.",
                    "Set up video support to play videos.");
        if (error != null)
            return tr("Datei nicht lesbar. Ascend-Hintergrund wird angezeigt.",
                    "Cannot read file. Showing the Ascend background.");
        return texture == null ? tr("Hintergrund wird geladen \u2026", "Loading background \u2026")
                : texW + " \u00d7 " + texH + (playing && !TitleMedia.image(new File(path))
                ? tr(" \u00b7 animiert", " \u00b7 animated")
                : tr(" \u00b7 Standbild", " \u00b7 still"));
    }

    private static String tr(String german, String english) {
        return Lang.english() ? english : german;
    }

    private static void landscape(float w, float h, int preset, float t) {
        // Preset 3 gets a night palette with stars, preset 2 a lighter one; every other preset
        // uses the default palette.
        int top = preset == 3 ? 0xff070d20 : preset == 2 ? 0xff243a52 : 0xff101d32;
        int bottom = preset == 3 ? 0xff26324c : preset == 2 ? 0xff9aa9b5 : 0xff576f82;
        Render.gradientV(0, 0, w, h, top, bottom);
        Render.circle(w * 0.79f, h * 0.25f, h * 0.045f, preset == 3 ? 0xffdbe4ea : 0xffe2dbcc);
        if (preset == 3)
            for (int i = 0; i < 65; i++) {
                // Multiplying i and taking the remainder spreads 65 stars over the upper 58% of
                // the screen, at the same spots every frame.
                float x = i * 137.3f % 997 / 997 * w;
                float y = i * 73.9f % 499 / 499 * h * 0.58f;
                // Alpha swings between 45 and 135, each star at its own phase, which makes the
                // stars twinkle.
                Render.circle(x, y, i % 4 == 0 ? 0.8f : 0.45f, Render.withAlpha(0xffe6eaf1, 90 + (int) (45 * Math.sin(t * 0.3f + i))));
            }
        for (int layer = 0; layer < RIDGES.length; layer++) {
            // Layer depths are 0.4, 0.63 and 0.86.
            float depth = 0.4f + layer * 0.23f;
            int color = Render.mix(bottom, top, depth);
            float[] ridge = RIDGES[layer];
            for (int i = 0; i < ridge.length - 1; i++) {
                float x1 = w * (i / 15f), x2 = w * ((i + 1) / 15f);
                float y1 = h * ridge[i], y2 = h * ridge[i + 1];
                // Two triangles per segment fill from the ridge line down to the bottom edge.
                Render.triangle(x1, y1, x2, y2, x1, h, color);
                Render.triangle(x2, y2, x2, h, x1, h, color);
            }
            // The night preset draws haze only behind the rearmost layer.
            if (preset != 3 || layer == 0) {
                float offset = (float) Math.sin(t / (20f + layer * 8)) * w * 0.04f;
                float haze = h * (0.55f + layer * 0.16f) + (float) Math.sin(t / 14f + layer) * h * 0.012f;
                Render.gradientV(offset - w * 0.1f, haze, w * 1.2f, h * 0.13f, 0x00000000, Render.withAlpha(bottom, preset == 2 ? 65 : 30));
                Render.gradientV(offset - w * 0.1f, haze + h * 0.13f, w * 1.2f, h * 0.08f, Render.withAlpha(bottom, preset == 2 ? 65 : 30), 0x00000000);
            }
        }
        if (preset == 1)
            for (int i = 0; i < 18; i++) {
                // The % 1 wraps particles back to the left edge as they drift right.
                float x = (i * 0.173f + t * 0.0015f) % 1 * w;
                float y = h * (0.25f + (i * 0.317f + t * 0.002f) % 0.65f);
                Render.circle(x, y, 0.7f, 0x507daebf);
            }
    }

    private static void cover(int texture, int iw, int ih, float w, float h) {
        // Scales to cover the screen and crops centered. A 1920x1080 texture on 960x720 gives
        // scale max(0.5, 0.667) = 0.667, visibleU = 960 / 1280 = 0.75 and uStart = 0.125.
        float scale = Math.max(w / iw, h / ih);
        float visibleU = w / (iw * scale), visibleV = h / (ih * scale);
        float uStart = (1 - visibleU) / 2, vStart = (1 - visibleV) / 2;
        GlStateManager.func_179098_w();
        GlStateManager.func_179131_c(1, 1, 1, 1);
        GlStateManager.func_179144_i(texture);
        Tessellator tessellator = Tessellator.func_178181_a();
        WorldRenderer buffer = tessellator.func_178180_c();
        // Mode 7 is GL_QUADS: one textured quad over the whole screen.
        buffer.func_181668_a(7, DefaultVertexFormats.field_181707_g);
        buffer.func_181662_b(0, h, 0).func_181673_a(uStart, vStart + visibleV).func_181675_d();
        buffer.func_181662_b(w, h, 0).func_181673_a(uStart + visibleU, vStart + visibleV).func_181675_d();
        buffer.func_181662_b(w, 0, 0).func_181673_a(uStart + visibleU, vStart).func_181675_d();
        buffer.func_181662_b(0, 0, 0).func_181673_a(uStart, vStart).func_181675_d();
        tessellator.func_78381_a();
    }

    private static void releaseMedia() {
        if (media != null)
            media.close();
        media = null;
        if (texture != null)
            texture.func_147631_c();
        texture = null;
    }

    /**
     * Resetting lastNanos keeps the clock from jumping by the idle time when drawing resumes.
     */
    public static void close() {
        releaseMedia();
        TitleBlur.close();
        mode = -1;
        lastNanos = 0L;
    }

    static long decodedFrames() {
        // Zero when no media is loaded.
        return media == null ? 0 : media.frames();
    }

    static boolean hasTexture() {
        return texture != null;
    }

}
