/*
 * Captures a 360° image from the current camera. A key, a module button or request() sets a flag,
 * and the next end-of-frame render handler renders six square 512 px views at a 90° field of view
 * by turning the camera. It reads each view back from GL, then restores camera, settings and
 * window size in a finally block. A daemon thread stitches the six faces into a 2048×1024
 * equirectangular PNG under screenshots/panorama and reports back in chat or with a toast. The
 * static flags requested, capturing and writing keep captures and saves from overlapping, and a
 * gallery screen lists the saved PNGs newest first.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.ChoiceScreen;
import de.dranetor.client.gui.PanoramaScreen;
import de.dranetor.client.gui.RoundButton;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.KeySetting;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** 360° capture into stitched PNG panoramas, with a gallery to view and import them. */
public final class Panorama extends Module {
    /**
     * Shared static binding: the captureKey setting wraps this instance and both input handlers
     * poll it.
     */
    public static final KeyBinding KEY = new KeyBinding("360°-Screenshot", 0, "Ascend");
    /**
     * requested is set by request() and consumed by the next render tick. capturing is true only
     * while the six faces render, and it also drives the 90° FOV override.
     */
    private static boolean requested, capturing;
    /**
     * Volatile because the writer thread clears it while request() reads it on another thread. It
     * is true from the end of a capture until the PNG is saved or the save fails.
     */
    private static volatile boolean writing;
    /**
     * Set only after a successful save, inside the task passed to func_152344_a.
     */
    private static File latest;

    public Panorama() {
        super("panorama", "360°-Screenshot", "Rundumbilder aufnehmen, ansehen und als PNG teilen", Category.ALLGEMEIN);
    }

    @Override
    public void init() {
        add(KeySetting.binding("captureKey", "360°-Screenshot aufnehmen", KEY));
        add(new ButtonSetting("capture", "360° aufnehmen", Panorama::request));
        add(new ButtonSetting("gallery", "360°-Bilder ansehen", Panorama::gallery));
        SafeEvents.register(this);
    }

    public static boolean capturing() { return capturing; }
    public static File directory() {
        return new File(Minecraft.func_71410_x().field_71412_D, "screenshots/panorama");
    }
    /**
     * Refuses with a toast while there is no world or camera, while a capture or save is pending,
     * or while PhotoMode or VideoRender is active. Otherwise it flags the request and passes null
     * to func_147108_a, the call the gallery uses to show a screen.
     */
    public static void request() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.func_175606_aa() == null || writing
                || requested || capturing || PhotoMode.active() || VideoRender.active())
            ToastHud.notice(Lang.tr("Zur Aufnahme eine Welt öffnen und andere Exporte beenden.",
                    "Open a world and finish other exports before capturing."), 0xFFB3BFD1);
        else { requested = true; mc.func_147108_a(null); }
    }
    public static void gallery() {
        MenuOpener.openNextTick(new PanoramaGallery(Minecraft.func_71410_x().field_71462_r));
    }

    @SubscribeEvent
    public void key(InputEvent.KeyInputEvent event) {
        // The keyboard and mouse events both poll the same key, so a mouse button can be bound.
        // Nothing fires while field_71462_r is set.
        if (Minecraft.func_71410_x().field_71462_r == null && KEY.func_151468_f()) request();
    }

    @SubscribeEvent
    public void mouse(InputEvent.MouseInputEvent event) {
        if (Minecraft.func_71410_x().field_71462_r == null && KEY.func_151468_f()) request();
    }

    /**
     * LOWEST priority makes this run after other FOV handlers, so its 90° wins. On a square
     * viewport, 90° makes each face cover exactly one cube side.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void fov(EntityViewRenderEvent.FOVModifier event) {
        if (capturing) event.setFOV(90.0F);
    }

    @SubscribeEvent
    public void render(TickEvent.RenderTickEvent event) {
        // Acts once per request, at the end of a render tick. The flag is cleared before the
        // checks below, so a request is dropped silently if a screen is open or the world or
        // camera is gone.
        if (event.phase != TickEvent.Phase.END || !requested || capturing) return;
        requested = false;
        Minecraft mc = Minecraft.func_71410_x();
        Entity camera = mc.func_175606_aa();
        if (mc.field_71441_e == null || camera == null || mc.field_71462_r != null) return;

        // Snapshot of the world, window size, the three game settings changed below and the
        // camera's current and previous rotation; the finally block puts all of them back.
        Object world = mc.field_71441_e; int width = mc.field_71443_c, height = mc.field_71440_d,
                view = mc.field_71474_y.field_74320_O; boolean hud = mc.field_71474_y.field_74319_N,
                bob = mc.field_71474_y.field_74336_f;
        float yaw = camera.field_70177_z, pitch = camera.field_70125_A, previousYaw = camera.field_70126_B,
                previousPitch = camera.field_70127_C;
        BufferedImage[] faces = new BufferedImage[6];
        // One reusable buffer of 512 × 512 pixels × 4 bytes = 1,048,576 bytes, cleared before each
        // read.
        ByteBuffer pixels = BufferUtils.createByteBuffer(512 * 512 * 4);
        try {
            capturing = true;
            mc.field_71474_y.field_74319_N = true;
            mc.field_71474_y.field_74336_f = false;
            mc.field_71474_y.field_74320_O = 0;
            resize(mc, 512, 512);
            for (int face = 0; face < 6; face++) {
                // Faces 0 to 3 look level at yaw 0, 90, 180 and 270. Face 4 uses pitch -90 and
                // face 5 pitch 90, both at yaw 0. The previous-rotation fields get the same
                // values. Example: face 2 gives yaw 180, pitch 0.
                camera.field_70177_z = camera.field_70126_B = face < 4 ? face * 90 : 0;
                camera.field_70125_A = camera.field_70127_C = face == 4 ? -90 : face == 5 ? 90 : 0;
                mc.func_147110_a().func_147610_a(true);
                mc.field_71460_t.func_78471_a(event.renderTickTime, System.nanoTime());
                pixels.clear();
                // GL rows run bottom-up; they are flipped into the top-down image.
                GL11.glReadPixels(0, 0, 512, 512, 0x1908, 0x1401, pixels);
                BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 512; y++)
                    for (int x = 0; x < 512; x++) {
                        // Image row y comes from GL row 511 - y. For y = 0 the read starts at byte
                        // (511·512 + x)·4. The first three bytes of each 4-byte pixel become the
                        // high, middle and low bytes of the RGB int.
                        int at = ((511 - y) * 512 + x) * 4;
                        image.setRGB(x, y, ((pixels.get(at) & 255) << 16) | ((pixels.get(at + 1) & 255) << 8)
                                | (pixels.get(at + 2) & 255));
                    }
                faces[face] = image;
            }
        } catch (Throwable e) {
            BwLog.LOG.warn("Panorama capture failed", e);
            ToastHud.notice(Lang.tr("360°-Aufnahme fehlgeschlagen", "360° capture failed"), 0xFFB3BFD1);
            return;
        } finally {
            camera.field_70177_z = yaw; camera.field_70125_A = pitch;
            camera.field_70126_B = previousYaw; camera.field_70127_C = previousPitch;
            mc.field_71474_y.field_74319_N = hud; mc.field_71474_y.field_74336_f = bob;
            mc.field_71474_y.field_74320_O = view; capturing = false; resize(mc, width, height);
            // The extra render with the restored settings runs only if the world object is still
            // the one captured in.
            if (mc.field_71441_e == world)
                mc.field_71460_t.func_78471_a(event.renderTickTime, System.nanoTime());
        }

        // Set on this thread before the writer starts, so request() refuses new captures until the
        // save ends.
        writing = true;
        Thread writer = new Thread(() -> {
            Path temporary = null;
            try {
                // Stitching and PNG encoding run on the writer thread; after capture, the render
                // thread does not touch faces again.
                BufferedImage panorama = PanoramaImage.stitch(faces, 2048);
                Path folder = directory().toPath();
                Files.createDirectories(folder);
                // The PNG is written to a .tmp file in the same folder and only then moved to a
                // random UUID name. This way the gallery's .png filter never lists a half-written
                // file.
                temporary = Files.createTempFile(folder, ".panorama-", ".tmp");
                if (!ImageIO.write(panorama, "png", temporary.toFile()))
                    throw new IOException("PNG writer missing");
                File output = folder.resolve("Panorama-" + UUID.randomUUID() + ".png").toFile();
                Files.move(temporary, output.toPath());
                // The [View] part runs /client panorama when clicked. No chat message is sent when
                // field_71439_g is null, but latest is still set.
                mc.func_152344_a(() -> {
                    latest = output;
                    if (mc.field_71439_g != null) {
                        ChatComponentText message = SignalText.component(Lang.tr("§b360°-Bild gespeichert · ", "§b360° image saved · "));
                        ChatComponentText action = SignalText.component(Lang.tr("[Ansehen]", "[View]"));
                        action.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/client panorama"));
                        mc.field_71439_g.func_145747_a(message.func_150257_a(action));
                    }
                });
            } catch (Exception e) {
                BwLog.LOG.warn("Panorama save failed", e);
                mc.func_152344_a(() -> ToastHud.notice(Lang.tr("360°-Bild konnte nicht gespeichert werden", "Could not save 360° image"), 0xFFB3BFD1));
            } finally {
                // Always clears writing. After a successful move the temp path no longer exists,
                // so the delete only matters when the write or the move failed.
                writing = false; if (temporary != null) try { Files.deleteIfExists(temporary); } catch (Exception ignored) { }
            }
        }, "Ascend-Panorama");
        // Daemon thread, so an unfinished save does not keep the JVM from exiting.
        writer.setDaemon(true); writer.start();
    }

    /**
     * Applies a size in this order: the stored dimensions, the framebuffer from func_147110_a,
     * field_71460_t, then the GL viewport. It is called with 512×512 before the faces and with the
     * saved size in finally.
     */
    private static void resize(Minecraft mc, int width, int height) {
        mc.field_71443_c = width; mc.field_71440_d = height;
        mc.func_147110_a().func_147613_a(width, height);
        mc.field_71460_t.func_147704_a(width, height);
        mc.func_147110_a().func_147610_a(true);
        GL11.glViewport(0, 0, width, height);
    }

    private static final class PanoramaGallery extends ChoiceScreen {
        PanoramaGallery(GuiScreen parent) {
            super(parent, Lang.tr("360°-Bilder", "360° images"),
                    Lang.tr("PNG-Dateien teilen · Zum Umschauen öffnen", "Share PNG files · Open to look around"));
        }
        @Override protected void collect() {
            // listFiles returns null when the folder does not exist or cannot be read, which
            // leaves the list empty.
            File[] files = Panorama.directory().listFiles((dir, name) -> name.endsWith(".png"));
            if (files == null) return;
            // Newest first by last-modified time; each row opens a PanoramaScreen for its file,
            // with this gallery as parent.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files)
                all.add(new Row(file.getName(), Lang.tr("Ziehen zum Umschauen", "Drag to look around"),
                        () -> field_146297_k.func_147108_a(new PanoramaScreen(this, file))));
        }
        @Override protected void extraButtons() {
            field_146292_n.add(new RoundButton(10, x + 114, y + h - 32, 110, 20,
                    Lang.tr("PNG importieren", "Import PNG")));
        }
        /**
         * Only the extra button with id 10 is handled here; it starts the PNG import.
         */
        @Override protected void extraAction(int id) { if (id == 10) PanoramaScreen.importImage(this); }
    }
}
