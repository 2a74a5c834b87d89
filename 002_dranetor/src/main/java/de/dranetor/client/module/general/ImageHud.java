/*
 * Lets the player pick a local PNG and shows it as a movable, scaled and faded HUD image. choose()
 * opens a file dialog and reads and checks the file on a worker thread. save() then runs on the
 * client thread: it writes a fresh copy under a random UUID name in the hud-images data folder and
 * stores only that name in FILE. Each client tick compares FILE with loaded and, when they differ,
 * reads the copy and registers it as a dynamic texture. The HUD element draws that texture.
 * clear() is the single reset of location, loaded and failed, so calling it makes the next tick
 * reload whatever FILE names.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.TitleFileDialog;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Local PNG overlay. The file is copied into the client data directory and only
 * a UUID filename is stored in persistent configuration.
 */
public final class ImageHud extends Module
{
    /**
     * Holds the module's enabled state through bindEnabled, so tick and shouldRender can read it
     * with ON.on().
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    static final TextSetting FILE = (TextSetting) new TextSetting("file", "Bilddatei", "").hidden(); // intentionally no path: a UUID name or empty

    /**
     * Requested on-screen width. width() can still shrink it so the drawn height never exceeds
     * 320.
     */
    static final SliderSetting WIDTH = new SliderSetting("width", "Bildbreite", 32, 320, 8, 128);

    static final SliderSetting ALPHA = new SliderSetting("alpha", "Deckkraft", 10, 100, 5, 100);

    /**
     * Texture handle of the loaded image, or null while nothing is loaded. shouldRender and render
     * branch on it.
     */
    private ResourceLocation location;

    /**
     * FILE value that tick last tried to load. A mismatch with FILE triggers a reload. Once a load
     * fails, the equal value also stops tick from retrying every tick.
     */
    private String loaded = "";

    /**
     * Pixel size of the loaded image. Both start at 1 so the aspect-ratio divisions in width() and
     * height() never divide by zero.
     */
    private int imageWidth = 1, imageHeight = 1;

    /**
     * Set when loading the stored file fails, and shown first by the status info line. Only
     * clear() resets it.
     */
    private boolean failed;

    public ImageHud()
    {
        super("imagehud", "Eigenes Bild im HUD",
                "Ein lokales PNG als frei platzierbares Bild oder Logo anzeigen", Category.HUD);
    }

    @Override
    public void init()
    {
        bindEnabled(ON::get, ON::set);
        add(FILE);
        add(WIDTH.suffix(" px"));
        add(ALPHA.suffix("%"));
        add(new ButtonSetting("import", "PNG auswählen", this::choose));
        // Forgets the chosen image and frees its texture at once. Saving the config persists the
        // empty name.
        add(new ButtonSetting("reset", "Bild ausblenden", () -> {
            FILE.set("");
            clear();
            ClientConfig.save();
        }));
        // The status line checks in order: a load failure, then an empty FILE, then the size
        // limits.
        add(new InfoSetting("status", "Bild",
                () -> Collections.singletonList(failed
                ? Lang.tr("Bild konnte nicht geladen werden", "Could not load image")
                : FILE.get().isEmpty()
                ? Lang.tr("Noch kein Bild ausgewählt", "No image selected")
                : Lang.tr("Lokales PNG · maximal 1024 × 1024", "Local PNG · up to 1024 × 1024"))).boxed());
        addHud(new HudElement("imagehud", "Eigenes Bild im HUD", .78f, .12f, 0, 0)
        {
            @Override public boolean shouldRender()
            {
                // Drawing also needs a loaded texture and a world, and it stays hidden while
                // PovCapture.cleanVisuals() is true.
                return ON.on() && location != null && Minecraft.func_71410_x()
                        .field_71441_e != null && !PovCapture.cleanVisuals();
            }

            @Override public int width(boolean p)
            {
                // The width is limited so the derived height stays at or below 320. For a 100×400
                // image with WIDTH 128, 320·100/400 = 80, so the width is 80 and height() gives
                // 80·400/100 = 320.
                return Math.max(1,
                        (int) Math.round(Math.min(WIDTH.value(), 320.0 * imageWidth / imageHeight)));
            }

            @Override public int height(boolean p)
            {
                // Keeps the image's aspect ratio from the width computed above, with at least 1
                // pixel.
                return Math.max(1, (int) Math.round(width(p) * (double) imageHeight / imageWidth));
            }

            @Override public void render(float x, float y, boolean p)
            {
                // Without a texture, a card labelled PNG is drawn at the same size instead of the
                // image.
                if (location == null)
                {
                    Theme.box(x, y, width(p), height(p), 4, Theme.card());
                    Render.text("PNG", x + 5, y + 5, 0xFFB3BFD1, false);
                    return;
                }
                // The matrix push here and the pop in finally keep the translation from leaking
                // into later HUD drawing, even if drawing throws.
                GlStateManager.func_179094_E();
                try
                {
                    GlStateManager.func_179109_b(x, y, 0);
                    // Blending is needed so the alpha set on the next lines actually fades the
                    // image.
                    GlStateManager.func_179147_l();
                    GlStateManager.func_179120_a(770, 771, 1, 0);
                    // Turns the percent into a colour alpha, e.g. ALPHA 60 gives 0.6.
                    GlStateManager.func_179131_c(1, 1, 1, (float) ALPHA.value() / 100f);
                    Minecraft.func_71410_x().func_110434_K().func_110577_a(location);
                    // Maps the whole texture (0..imageWidth, 0..imageHeight) onto the scaled width
                    // × height rectangle.
                    Gui.func_152125_a(0, 0, 0, 0, imageWidth, imageHeight, width(p), height(p),
                            imageWidth, imageHeight);
                }
                finally
                {
                    // Resets the colour to opaque white so later drawing isn't faded.
                    GlStateManager.func_179131_c(1, 1, 1, 1);
                    GlStateManager.func_179121_F();
                }
            }
        });
        SafeEvents.register(this);
    }

    private void choose()
    {
        // The screen open when the dialog starts. The chosen image is saved only if that same
        // screen is still open when the worker finishes.
        GuiScreen parent = Minecraft.func_71410_x().field_71462_r;
        // The filter offers only names ending in .png, ignoring case.
        TitleFileDialog.open("", Lang.tr("HUD-Bild auswählen", "Choose HUD image"), (d, name) -> name
                .toLowerCase(Locale.ROOT).endsWith(".png")).whenComplete((file, ex) -> {
                    // Without a file nothing happens, including when the dialog completes with an
                    // exception.
                    if (file == null) return;
                    // Decoding runs on this worker. Saving and config changes are handed to
                    // func_152344_a so they don't run on the worker.
                    Thread worker = new Thread(() -> {
                        try
                        {
                            BufferedImage image = read(file);
                            Minecraft.func_71410_x().func_152344_a(() -> {
                                if (Minecraft.func_71410_x().field_71462_r
                                        != parent) return;
                                try
                                {
                                    save(image);
                                    ClientConfig.save();
                                }
                                catch (IOException saveFailed)
                                {
                                    ToastHud.notice(Lang.tr("Bild konnte nicht gespeichert werden",
                                            "Could not save image"), 0xFFB3BFD1);
                                }
                            });
                        }
                        catch (IOException rejected)
                        {
                            // Any read failure gets the same toast, naming the size, dimension and
                            // format limits.
                            Minecraft.func_71410_x().func_152344_a(() -> ToastHud.notice(
                                    Lang.tr("PNG bis 1024 × 1024 und 4 MB wählen",
                                            "Choose a PNG up to 1024 × 1024 and 4 MB"),
                                    0xFFB3BFD1));
                        }
                    }, "Ascend-HUD-Image");
                    // As a daemon thread, it cannot keep the JVM running.
                    worker.setDaemon(true);
                    worker.start();
                });
    }

    // File size and image dimensions are checked before decoding so the
    // texture stays bounded.
    static BufferedImage read(File file) throws IOException
    {
        // 4194304 bytes is 4 × 1024 × 1024, the 4 MB limit named in the toast.
        if (!file.isFile() || file.length() > 4194304L) throw new IOException("Image size");
        try (ImageInputStream input = ImageIO.createImageInputStream(file))
        {
            if (input == null) throw new IOException("Image input");
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            // With no reader for the stream, the file is no image format ImageIO knows.
            if (!readers.hasNext()) throw new IOException("PNG required");
            ImageReader reader = readers.next();
            try
            {
                reader.setInput(input);
                // Checks the format name of the reader ImageIO picked for the stream, so a non-PNG
                // image with a .png name is rejected.
                if (!reader.getFormatName().equalsIgnoreCase("png"))
                    throw new IOException("PNG required");
                // The size comes from the header, so an oversized image fails before any pixels
                // are decoded.
                int w = reader.getWidth(0), h = reader.getHeight(0);
                if (w < 1 || h < 1 || w > 1024 || h > 1024) throw new IOException(
                        "Image dimensions");
                BufferedImage result = reader.read(0);
                if (result == null) throw new IOException("Image decode");
                return result;
            }
            finally
            {
                // The reader is disposed on every path, and the stream is closed by
                // try-with-resources.
                reader.dispose();
            }
        }
    }

    /**
     * Re-encodes the decoded image as a new PNG, so FILE never holds a user path. clear() empties
     * loaded, and the next tick loads the new file.
     */
    void save(BufferedImage image) throws IOException
    {
        File folder = ClientConfig.dataFile("hud-images");
        Files.createDirectories(folder.toPath());
        // A random UUID plus ".png" is 40 characters and matches the name pattern tick requires.
        File target = new File(folder, UUID.randomUUID() + ".png");
        if (!ImageIO.write(image, "PNG", target)) throw new IOException("PNG writer");
        FILE.set(target.getName());
        clear();
    }

    private void clear()
    {
        // Releases the texture from the texture manager before dropping the handle, so a reload
        // does not leave the old one behind.
        if (location != null) Minecraft.func_71410_x().func_110434_K()
                .func_147645_c(location);
        location = null;
        loaded = "";
        failed = false;
    }

    @Override
    protected void onDisable()
    {
        clear();
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent e)
    {
        // Loading is done once per tick, in the END phase only.
        if (e.phase != TickEvent.Phase.END) return;
        if (!ON.on())
        {
            // Turning the module off frees the texture right away instead of keeping it around.
            if (location != null) clear();
            return;
        }
        // Returns early when nothing changed, including after a failed load of the same name.
        if (FILE.get().equals(loaded)) return;
        // Sets loaded before trying, so a failure below is not retried every tick.
        clear();
        loaded = FILE.get();
        if (loaded.isEmpty()) return;
        try
        {
            // Only UUID-shaped names are read, so the stored value cannot point outside
            // hud-images; "../x.png" fails here.
            if (!loaded.matches("[a-f0-9-]{36}\\.png")) throw new IOException("Image filename");
            BufferedImage image =
                    read(ClientConfig.dataFile("hud-images/" + loaded));
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            // Registers the image as a new dynamic texture and keeps the returned location for
            // drawing.
            location = Minecraft.func_71410_x().func_110434_K().func_110578_a("ascend-hud-image",
                    new DynamicTexture(image));
        }
        catch (IOException ignored)
        {
            // The status line now reports the failure. location stays null, so nothing is drawn.
            failed = true;
        }
    }
}
