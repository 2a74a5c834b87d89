/*
 * Draws animated menu backgrounds built from up to four texture layers, or a user-chosen picture
 * that takes priority over them. Each frame, draw first tries the user picture, then derives a
 * theme path from the current mood and asks swap to make that path's textures current. Decoding
 * runs on a single background thread and only produces pixel arrays, while all texture creation
 * and deletion happens inside the drawing calls. The static fields hold this shared state between
 * frames, including the parallax offsets, and skyFraction and active report what the latest draw
 * call produced.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.MatchArt;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

/**
 * Ascend-Menühintergründe aus mehreren Bildebenen mit Maus-Parallaxe und Bewegung.
 */
final class MenuWallpaper {

    private static final String ROOT = "/assets/bwclient/textures/backgrounds/";
    private static final String PHOTO = "foto/";
    private static final String[] LAYERS = {"hinten.jpg", "mitte.png", "vorne.png"};
    private static final float IMAGE_WIDTH = 1920F;
    private static final float IMAGE_HEIGHT = 1080F;

    /**
     * Texture ids per slot, -1 meaning empty: 0 rear, 1 middle, 2 front, 3 the extra sun layer
     * that only the synthwave variant fills.
     */
    private static final int[] TEX = {-1, -1, -1, -1};
    /** Dauerhaft fehlende Pfade: pro Pfad nur ein Ladeversuch. */
    private static final Set<String> MISSING = new HashSet<>();

    /**
     * A single daemon thread runs one decode at a time and does not keep the JVM alive.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ascend-Hintergrund");
        t.setDaemon(true);
        return t;
    });

    /**
     * loaded is the path whose textures are in TEX; loading is the path the pending future was
     * started for, which may no longer be the wanted one.
     */
    private static String loaded, loading;
    private static Future<int[][]> pending;

    /** Zeitpunkt des Uploads, Ausgangspunkt für den langsamen Zoom. */
    private static long loadedAt;
    /**
     * Time spent creating and filling the textures in the last upload, exposed through
     * debugUploadNanos.
     */
    private static long uploadNanos;

    /**
     * Smoothed parallax offsets in the range -1 to 1, reset to zero on every new upload.
     */
    private static float parX;
    private static float parY;
    private static boolean drawnThisFrame;
    private static boolean paintingThisFrame;

    /**
     * Modification time 0 marks a missing file, for which no load is started.
     */
    private static File sourceFile;
    private static long sourceModified;
    private static CompletableFuture<BufferedImage> sourcePending;
    private static int sourceTex = -1;
    private static int sourceW;
    private static int sourceH;

    private static final long START_NANOS = System.nanoTime();

    private MenuWallpaper() {}

    /** Aktueller Themenschlüssel oder {@code null}. */
    private static String key() {
        Design.Mood mood = Design.mood();
        // Exclusive moods win over redesign and base; a base mood is lowercased and its umlauts
        // spelled out, so "Düster" becomes "duester", matching the keys in driftOf.
        if (mood.exclusive != null) {
            return "ex_" + mood.exKey;
        }
        if (!Design.redesign() || mood.base == null) {
            return null;
        }
        return mood.base.toLowerCase(Locale.ROOT).replace("ü", "ue").replace("ä", "ae").replace("ö", "oe");
    }

    /** Himmelsanteil des aktuell gezeichneten Hintergrundes. */
    static float skyFraction() {
        // A user picture yields 0 and a frame without any drawn background yields 0.27; otherwise
        // the prefixes are stripped so that "foto/exklusiv/mondwolf" is looked up as
        // "ex_mondwolf", and "_alt/" paths always fall to the default.
        if (paintingThisFrame) {
            return 0f;
        }
        if (!drawnThisFrame) {
            return 0.27f;
        }
        String name = loaded.startsWith(PHOTO) ? loaded.substring(PHOTO.length()) : loaded;
        return switch (name.startsWith("exklusiv/") ? "ex_" + name.substring("exklusiv/".length()) : name) {
            case "galaxie", "frost", "ex_mondwolf", "ex_sternenstaub" -> 0.36f;
            case "matrix", "kaffee", "tiefsee", "arena", "gold" -> 0.17f;
            default -> 0.24f;
        };
    }

    /** Ob in diesem Frame ein Ascend-Hintergrund gezeichnet wurde. */
    static boolean active() {
        return drawnThisFrame;
    }

    /**
     * Zeichnet den eigenen Hintergrund eines Ascend-Themas. Liefert {@code false}, wenn die normale
     * Panoramaansicht übernehmen muss.
     */
    static boolean draw(float w, float h, boolean motion) {
        // The user picture is tried first; only when it has no texture does the theme path go
        // through swap.
        paintingThisFrame = drawPainting(w, h);
        drawnThisFrame = paintingThisFrame;
        if (paintingThisFrame) {
            return true;
        }
        String k = key();
        String wanted = path(k, motion);
        swap(wanted);
        // While the wanted textures are still loading or missing, false is returned and the
        // panorama is drawn instead.
        if (wanted == null || !wanted.equals(loaded)) {
            return false;
        }
        boolean alt = wanted.startsWith("_alt/");
        long now = System.nanoTime();
        float time = motion ? (now - START_NANOS) / 1_000_000_000f : 0f;

        // Each frame moves the offset 8 percent of the way toward the mouse target, so the layers
        // ease after the cursor instead of jumping.
        parX = motion ? parX + (mouseOffset(Ui.mx, w) - parX) * 0.08f : 0f;
        parY = motion ? parY + (mouseOffset(Ui.my, h) - parY) * 0.08f : 0f;
        // cover is the larger of the two ratios, so the 1920x1080 image always fills the screen:
        // at 1280x1024 cover is 1024/1080 ≈ 0.948, drawing 1820x1024 with ox = -270 and oy = 0.
        float cover = Math.max(w / IMAGE_WIDTH, h / IMAGE_HEIGHT), zoom = alt ? 1.04f
                : motion ? zoom((now - loadedAt) / 1_000_000_000f) : 1f, scale = cover * zoom;
        float drawW = IMAGE_WIDTH * scale, drawH = IMAGE_HEIGHT * scale;
        float ox = (w - drawW) / 2f, oy = (h - drawH) / 2f;

        Gfx.rect(0, 0, w, h, 0, 0xFF000000);
        // The rear shift is capped by the overflow -ox, so no edge can show; in the 1280x1024
        // example oy = 0 makes the vertical shift zero.
        float rearX = ox - parX * Math.min(-ox, 10f / Gfx.px);
        float rearY = oy - parY * Math.min(-oy, 10f / Gfx.px);
        layer(TEX[0], rearX, rearY, drawW, drawH, 1f);
        // Without motion only the rear and front layers are drawn, unscaled by zoom and without
        // drift.
        if (!motion) {
            layer(TEX[2], ox, oy, drawW, drawH, 1f);
        } else if (alt) {
            drawGag(k, w, h, time, scale, ox, oy, drawW, drawH);
        } else {
            boolean exclusive = k.startsWith("ex_");
            if (exclusive) {
                ExclusiveThemes.overlay(k, w, h, rearX, rearY, scale, time, true);
            }
            // The front layer keeps a fixed 4 percent margin instead of the pulsing zoom, leaving
            // room for its larger parallax shift.
            float frontScale = cover * 1.04f;
            float frontW = IMAGE_WIDTH * frontScale, frontH = IMAGE_HEIGHT * frontScale;
            float frontX = (w - frontW) / 2f - parX * 24f / Gfx.px;
            float frontY = (h - frontH) / 2f - parY * 24f / Gfx.px;
            if ("sakura".equals(k)) {
                frontX += GagEffects.wind(true);
                frontY += GagEffects.wind(false);
            }
            float[] d = exclusive ? ExclusiveThemes.drift(k) : driftOf(k);
            // The coffee front layer is left out while GagEffects reports the cup as empty.
            if (!"kaffee".equals(k) || !GagEffects.coffeeEmpty()) {
                drift(TEX[2], frontX, frontY, frontW, frontH,
                        time * d[0] * frontScale, time * d[1] * frontScale,
                        exclusive ? ExclusiveThemes.frontAlpha(k, time) : 1f);
            }
            // Exclusive themes paint an overlay between rear and front and a top pass after the
            // front layer.
            if (exclusive) {
                ExclusiveThemes.top(k, w, h, rearX, rearY, scale, time, true);
            }
        }
        drawnThisFrame = true;
        return true;
    }

    private static String path(String k, boolean menu) {
        // Gag variants apply only in motion mode, for matrix while it is red and for synthwave
        // while sunset is above zero.
        boolean alt = menu && ("matrix".equals(k) && GagEffects.matrixRed()
                || "synthwave".equals(k) && GagEffects.sunset() > 0f);
        String withAlt = k == null ? null : alt ? "_alt/" + k
                : k.startsWith("ex_") ? "exklusiv/" + k.substring(3) : k;
        // Style index 0 prefixes "foto/" so load also tries a user photo for the rear layer; gag
        // variants never get it, so "ex_mondwolf" becomes "foto/exklusiv/mondwolf" but an active
        // matrix gag stays "_alt/matrix".
        return withAlt != null && !alt && ClientModule.MENU_BG_STYLE.index() == 0
                ? PHOTO + withAlt : withAlt;
    }

    static boolean debugReady(boolean menu) {
        return Objects.equals(loaded, path(key(), menu));
    }

    private static float mouseOffset(float mouse, float extent) {
        // Maps the cursor from 0..extent to -1..1 and clamps it, so a quarter of the width gives
        // -0.5.
        return Math.max(-1f, Math.min(1f, mouse / extent * 2f - 1f));
    }

    /** Langsames Pendeln des Zooms zwischen 1,00 und 1,04 mit einer Periode von 80 Sekunden. */
    private static float zoom(float seconds) {
        // Since seconds count from the upload, the cosine term starts at 1 and the zoom at 1.00,
        // reaching 1.04 after 40 seconds.
        return 1.02f - 0.02f * (float) Math.cos(seconds * Math.PI / 40d);
    }

    /** Zeichnet die Gag-Varianten: rote Matrix und Synthwave-Sonnenuntergang. */
    private static void drawGag(String k, float w, float h, float time, float scale,
                                float ox, float oy, float drawW, float drawH) {
        // In the red matrix variant the middle and front layers scroll downward at 60 and 40 image
        // pixels per second, with stronger parallax on the front.
        if ("matrix".equals(k)) {
            drift(TEX[1], ox - parX * 12f, oy - parY * 12f, drawW, drawH, 0f, time * 60f * scale, 1f);
            drift(TEX[2], ox - parX * 24f, oy - parY * 24f, drawW, drawH, 0f, time * 40f * scale, 1f);
        } else {
            float midX = ox - parX * 12f, midY = oy - parY * 12f;
            // The sun is clipped to the upper 58 percent, the same band load used to split it from
            // the sky, and sinks by up to 30 percent of the image height as sunset grows.
            Gfx.pushClip(0, 0, w, h * 0.58f);
            layer(TEX[3], midX, midY + drawH * 0.30f * GagEffects.sunset(), drawW, drawH, 1f);
            Gfx.popClip();
            layer(TEX[1], midX, midY, drawW, drawH, 1f);
            drift(TEX[2], ox - parX * 24f, oy - parY * 24f, drawW, drawH,
                    time * 12f * scale, time * 2f * scale, 1f);
        }
    }

    /** Lädt das Bild des Benutzers neu, sobald sich Datei oder Änderungszeit geändert haben. */
    static void refreshArt() {
        File file = MatchArt.wallpaper();
        long modified = file.lastModified();
        // A new file or a changed timestamp deletes the old texture at once; the picture
        // disappears until the new load finishes.
        if (!file.equals(sourceFile) || modified != sourceModified) {
            sourceFile = file;
            sourceModified = modified;
            if (sourceTex >= 0) {
                TextureUtil.func_147942_a(sourceTex);
            }
            sourceTex = -1;
            sourcePending = modified == 0L ? null : MatchArt.loadWallpaper(file);
        }
    }

    /** Zeichnet ein Bild des Benutzers mittig gefüllt in den Renderbereich. */
    private static boolean drawPainting(float w, float h) {
        // A finished future is consumed once and turned into a texture on the drawing thread; a
        // null image leaves sourceTex at -1 so the themed background is used.
        if (sourcePending != null && sourcePending.isDone()) {
            BufferedImage image = sourcePending.join();
            sourcePending = null;
            if (image != null) {
                sourceW = image.getWidth();
                sourceH = image.getHeight();
                sourceTex = TextureUtil.func_110989_a(TextureUtil.func_110996_a(), image, true, true);
            }
        }
        if (sourceTex < 0) {
            return false;
        }
        // Same cover fit as the themed layers, centred, so the picture is cropped rather than
        // letterboxed.
        float scale = Math.max(w / sourceW, h / sourceH);
        float drawW = sourceW * scale, drawH = sourceH * scale;
        layer(sourceTex, (w - drawW) / 2f, (h - drawH) / 2f, drawW, drawH, 1f);
        return true;
    }

    /** Drift der Vordergrundebene in Pixel pro Sekunde und Achse. */
    private static float[] driftOf(String k) {
        return switch (k) {
            case "sakura", "duester", "galaxie", "neon", "synthwave" -> SIDE;
            case "verspielt", "natur", "frost" -> DOWN;
            case "matrix" -> FAST_DOWN;
            case "tiefsee", "lava", "kaffee", "gold" -> UP;
            default -> SLOW;
        };
    }

    /**
     * Values are in image pixels per second and are multiplied by frontScale when used in draw.
     */
    private static final float[] SLOW = {5f, 0f}, DOWN = {4f, 14f}, UP = {0f, -12f},
            SIDE = {12f, 2f}, FAST_DOWN = {0f, 40f};

    /** Kachelt das Bild in beiden Achsen nahtlos, damit kontinuierliche Bewegung möglich bleibt. */
    private static void drift(int tex, float baseX, float baseY, float drawW, float drawH,
                              float offX, float offY, float alpha) {
        // Offsets wrap into one image size; a negative offset is moved into range, so offY = -30
        // with drawH = 1000 gives 970 and a second tile at -30 fills the gap above.
        float ox = offX % drawW, oy = offY % drawH;
        if (ox < 0f) ox += drawW;
        if (oy < 0f) oy += drawH;
        layer(tex, baseX + ox, baseY + oy, drawW, drawH, alpha);
        // Extra tiles are drawn only where the shifted image leaves a gap, at most four copies in
        // total.
        if (ox > 0.01f) layer(tex, baseX + ox - drawW, baseY + oy, drawW, drawH, alpha);
        if (oy > 0.01f) {
            layer(tex, baseX + ox, baseY + oy - drawH, drawW, drawH, alpha);
            if (ox > 0.01f) layer(tex, baseX + ox - drawW, baseY + oy - drawH, drawW, drawH, alpha);
        }
    }

    /** Zeichnet eine Textur als Rechteck mit der angegebenen Deckkraft. */
    private static void layer(int tex, float x, float y, float w, float h, float alpha) {
        // Empty slots and layers whose combined opacity rounds below 2 of 255 are skipped without
        // touching GL state.
        if (tex < 0) return;
        int a = Math.round(255f * alpha * Gfx.alpha);
        if (a < 2) return;
        GlStateManager.func_179098_w();
        GlStateManager.func_179147_l();
        GlStateManager.func_179118_c();
        // Blending uses source alpha for colour and adds alpha, so the vertex alpha a controls how
        // strongly the texture covers what is below.
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager.func_179144_i(tex);
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer b = t.func_178180_c();
        b.func_181668_a(7, DefaultVertexFormats.field_181709_i);
        // Four vertices at the rectangle's corners with texture coordinates 0 to 1 stretch the
        // whole texture over the rectangle, tinted white with alpha a.
        b.func_181662_b(x, y + h, 0).func_181673_a(0, 1).func_181669_b(255, 255, 255, a).func_181675_d();
        b.func_181662_b(x + w, y + h, 0).func_181673_a(1, 1).func_181669_b(255, 255, 255, a).func_181675_d();
        b.func_181662_b(x + w, y, 0).func_181673_a(1, 0).func_181669_b(255, 255, 255, a).func_181675_d();
        b.func_181662_b(x, y, 0).func_181673_a(0, 0).func_181669_b(255, 255, 255, a).func_181675_d();
        t.func_78381_a();
        GlStateManager.func_179141_d();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    private static void swap(String path) {
        // Textures of another path are deleted before anything else, so a theme change shows the
        // panorama until the new layers are uploaded.
        if (loaded != null && !loaded.equals(path)) {
            free();
            loaded = null;
        }
        if (pending != null && pending.isDone()) {
            try {
                int[][] px = pending.get();
                // A missing rear layer marks the path as permanently missing; a result for a path
                // that is no longer wanted is dropped and never uploaded.
                if (px[0] == null) {
                    MISSING.add(loading);
                } else if (loading.equals(path)) {
                    long start = System.nanoTime();
                    // Only slots with pixels get textures, so themes without a middle layer keep
                    // TEX[1] at -1.
                    for (int i = 0; i < px.length; i++) {
                        if (px[i] != null) {
                            TEX[i] = TextureUtil.func_110996_a();
                            TextureUtil.func_110991_a(TEX[i], 1920, 1080);
                            GlStateManager.func_179144_i(TEX[i]);
                            TextureUtil.func_147955_a(new int[][]{px[i]}, 1920, 1080, 0, 0, true, true);
                        }
                    }
                    loaded = path;
                    loadedAt = System.nanoTime();
                    uploadNanos = loadedAt - start;
                    parX = parY = 0f;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                MISSING.add(loading);
                BwLog.LOG.warn("Menü-Hintergrund " + loading + " nicht ladbar", e.getCause());
            } finally {
                // Clearing pending here lets the check below start the wanted path in the same
                // call.
                pending = null;
            }
        }
        // Only one decode runs at a time, and paths in MISSING are not tried again.
        if (path != null && !path.equals(loaded) && pending == null && !MISSING.contains(path)) {
            loading = path;
            pending = LOADER.submit(() -> load(path));
        }
    }

    private static int[][] load(String path) {
        BufferedImage[] images = new BufferedImage[TEX.length];
        // In photo style the user's JPEG for the theme named by the last path segment replaces the
        // bundled rear image; if it is absent or rejected, the loop loads the bundled one.
        if (path.startsWith(PHOTO)) {
            path = path.substring(PHOTO.length());
            String theme = path.substring(path.lastIndexOf('/') + 1);
            images[0] = loadPhoto(ClientConfig.dataFile("wallpapers/foto/" + theme + "/hinten.jpg"));
        }
        for (int i = 0; i < LAYERS.length; i++) {
            // The middle layer is read only for "_alt/" variants; normal themes use rear and front
            // only.
            if (images[i] != null || i == 1 && !path.startsWith("_alt/")) {
                continue;
            }
            try (InputStream in = MenuWallpaper.class.getResourceAsStream(ROOT + path + "/" + LAYERS[i])) {
                if (in != null) {
                    images[i] = ImageIO.read(in);
                }
            } catch (Exception e) {
                BwLog.LOG.warn("Menü-Hintergrund " + path + "/" + LAYERS[i] + " nicht ladbar", e);
            }
        }
        if ("_alt/matrix".equals(path)) {
            for (int i = 1; i <= 2; i++) {
                BufferedImage source = images[i];
                if (source == null) {
                    continue;
                }
                BufferedImage red = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
                for (int x = 0; x < source.getHeight(); x++) {
                    for (int y = 0; y < source.getWidth(); y++) {
                        // Moves the green channel into red and keeps a fifth of it for green and
                        // blue, so 0xFF00C800 becomes 0xFFC82828 with alpha unchanged.
                        int pixel = source.getRGB(y, x), green = pixel >>> 8 & 255;
                        red.setRGB(y, x, pixel & 0xFF000000 | green << 16 | green / 5 << 8 | green / 5);
                    }
                }
                images[i] = red;
            }
        } else if ("_alt/synthwave".equals(path) && images[1] != null) {
            BufferedImage source = images[1];
            BufferedImage sky = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB),
                    sun = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < source.getHeight(); y++) {
                for (int x = 0; x < source.getWidth(); x++) {
                    int pixel = source.getRGB(x, y), r = pixel >>> 16 & 255,
                            g = pixel >>> 8 & 255, b = pixel & 255;
                    // Sonnenpixel: im oberen Bildteil, Rot herrscht deutlich vor.
                    boolean dawnSun = y < source.getHeight() * 0.58f
                            && r > b * 1.15f && r > g * 1.10f && g > 45;
                    (dawnSun ? sun : sky).setRGB(x, y, pixel);
                }
            }
            images[1] = sky;
            images[3] = sun;
        }
        int[][] pixels = new int[images.length][];
        for (int i = 0; i < images.length; i++) {
            // Images of any other size are dropped without a warning and their slots stay empty.
            if (images[i] != null && images[i].getWidth() == IMAGE_WIDTH && images[i].getHeight() == IMAGE_HEIGHT) {
                pixels[i] = images[i].getRGB(0, 0, 1920, 1080, null, 0, 1920);
            }
        }
        return pixels;
    }

    /**
     * Lädt ein JPEG nur, wenn es genau 1920px × 1080px groß und unbeschädigt ist.
     */
    private static BufferedImage loadPhoto(File file) {
        if (!file.isFile()) {
            return null;
        }
        // The warning listener catches decoder warnings that read(0) survives, so partly broken
        // files are still rejected.
        ImageReader reader = ImageIO.getImageReadersByFormatName("JPEG").next();
        final boolean[] damaged = {false};
        reader.addIIOReadWarningListener((source, message) -> damaged[0] = true);
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            if (in != null) {
                reader.setInput(in, true, true);
                // The size is read from the header before decoding, so a wrong size costs no full
                // decode.
                if (reader.getWidth(0) == IMAGE_WIDTH && reader.getHeight(0) == IMAGE_HEIGHT) {
                    BufferedImage photo = reader.read(0);
                    if (!damaged[0]) {
                        return photo;
                    }
                    BwLog.LOG.warn("Menü-Foto " + file + ": unvollständiges oder beschädigtes JPEG");
                    return null;
                }
            }
            // Reached when no stream could be opened or the size does not match.
            BwLog.LOG.warn("Menü-Foto " + file + ": JPEG mit " + (int) IMAGE_WIDTH + " x "
                    + (int) IMAGE_HEIGHT + " erwartet");
        } catch (IOException | RuntimeException e) {
            BwLog.LOG.warn("Menü-Foto " + file + " nicht ladbar: " + e);
        } finally {
            // The reader is disposed in every case, including after returning a photo.
            reader.dispose();
        }
        return null;
    }

    private static void free() {
        for (int i = 0; i < TEX.length; i++) {
            if (TEX[i] >= 0) {
                TextureUtil.func_147942_a(TEX[i]);
                TEX[i] = -1;
            }
        }
    }

    /** Testmessdaten: Dauer des letzten Uploads sowie Anzahl aktuell geladener Hintergrundtexturen. */
    static long debugUploadNanos() {
        return uploadNanos;
    }

    static int debugTextures() {
        // Counts occupied slots, 0 to 4, the fourth only for the synthwave sun.
        int n = 0;
        for (int t : TEX) {
            n += t >= 0 ? 1 : 0;
        }
        return n;
    }
}
