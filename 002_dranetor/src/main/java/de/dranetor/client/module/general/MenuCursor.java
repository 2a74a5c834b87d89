/*
 * Replaces the system mouse cursor with a drawn or imported image while a menu screen is open.
 * Imports and the editor save the image in a cursor folder and record its name and hotspot in
 * hidden settings, and changed() then saves the config and discards any built cursors. Each render
 * tick rebuilds LWJGL cursors when the name or hotspot differ from what was loaded, installs them
 * while the pointer is in the window and picks the animation frame by elapsed time. It restores
 * the earlier cursor when the menu closes, the mouse is grabbed or the module is off.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.CursorEditorScreen;
import de.dranetor.client.gui.CursorImage;
import de.dranetor.client.gui.ImageEdits;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.TextSetting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Cursor;
import org.lwjgl.input.Mouse;

public final class MenuCursor extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /**
     * File name inside the cursor folder; empty selects the built-in arrow.
     */
    private static final TextSetting FILE = (TextSetting) new TextSetting("file", "Cursor-Datei", "").hidden();
    private static final TextSetting HOT = (TextSetting) new TextSetting("hotspot", "Klickpunkt", "0,0").hidden();
    /**
     * Last constructed module, so the static import and save paths can drop its built cursors.
     */
    private static MenuCursor instance;
    private Cursor[] cursors;
    private Cursor previous;
    private CursorImage image;
    private boolean owned;
    /**
     * Set by any error in tick; only the reset button and changed() clear it, so no retry happens
     * before then.
     */
    private boolean failed;
    /**
     * FILE + "/" + HOT of the cursors now built; a mismatch forces a rebuild.
     */
    private String loaded = "";
    private long began;
    private int frame = -1;

    public MenuCursor() {
        super("menucursor", "Eigener Menücursor", "Mauszeiger zeichnen oder PNG, CUR und ANI importieren", Category.OPTIK);
        instance = this;
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(FILE);
        add(HOT);
        add(new ButtonSetting("editor", "Cursor zeichnen / importieren", () ->
                Minecraft.func_71410_x().func_147108_a(new CursorEditorScreen(Minecraft.func_71410_x().field_71462_r))));
        add(new ButtonSetting("reset", "Standardcursor wiederherstellen", () -> {
            FILE.set("");
            HOT.set("0,0");
            ClientConfig.save();
            release();
            this.loaded = "";
            this.failed = false;
        }));
        SafeEvents.register(this);
    }

    /**
     * Uses HOT instead of the file's own hotspot only when it is two integers inside the first
     * frame, so "40,2" on a 32x32 image keeps the file's hotspot. A bad name, an unreadable file
     * or a non-numeric HOT returns the default arrow.
     */
    public static CursorImage currentImage() {
        try {
            CursorImage image = FILE.get().isEmpty() ? defaultImage() : CursorImage.read(file(FILE.get()));
            if (FILE.get().isEmpty()) return image;
            String[] hot = HOT.get().split(",");
            if (hot.length != 2) return image;
            int hx = Integer.parseInt(hot[0]), hy = Integer.parseInt(hot[1]);
            return hx < 0 || hy < 0 || hx >= image.frames.get(0).getWidth() || hy >= image.frames.get(0).getHeight()
                    ? image : new CursorImage(image.frames, image.delays, hx, hy);
        } catch (IOException | NumberFormatException e) {
            return defaultImage();
        }
    }

    /**
     * Accepts only letters, digits and hyphens plus one of three extensions, so a stored name can
     * hold no path separator.
     */
    private static File file(String name) throws IOException {
        if (!name.matches("[a-zA-Z0-9-]+\\.(png|cur|ani)")) throw new IOException("Cursor filename");
        return ClientConfig.dataFile("cursor/" + name);
    }

    /**
     * A 32x32 white arrow outlined in black, one frame of 100 ms, with hotspot (1,1) at its tip.
     */
    public static CursorImage defaultImage() {
        BufferedImage png = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = png.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillPolygon(new int[]{1, 1, 15, 9, 12, 8, 5}, new int[]{1, 23, 16, 15, 24, 26, 17}, 7);
            g.setColor(Color.BLACK);
            g.drawPolygon(new int[]{1, 1, 15, 9, 12, 8, 5}, new int[]{1, 23, 16, 15, 24, 26, 17}, 7);
        } finally {
            g.dispose();
        }
        return new CursorImage(Collections.singletonList(png), new int[]{100}, 1, 1);
    }

    /**
     * Decoding first means an unreadable source throws before anything is written. The random UUID
     * name passes file()'s pattern. CUR and ANI files are copied byte for byte, while any other
     * format is re-encoded as PNG from its first frame only.
     */
    public static void importFile(File source) throws IOException {
        CursorImage decoded = CursorImage.read(source);
        String lower = source.getName().toLowerCase(Locale.ROOT);
        String ext = lower.endsWith(".ani") ? "ani" : lower.endsWith(".cur") ? "cur" : "png";
        String name = UUID.randomUUID() + "." + ext;
        File target = file(name);
        Files.createDirectories(target.toPath().getParent());
        if (ext.equals("png")) {
            try (OutputStream output = Files.newOutputStream(target.toPath())) {
                ImageIO.write(decoded.frames.get(0), "PNG", output);
            }
        } else Files.copy(source.toPath(), target.toPath());
        FILE.set(name);
        HOT.set(decoded.hotX + "," + decoded.hotY);
        changed();
    }

    /**
     * Rejects images wider or taller than 64 pixels, or a hotspot outside the image, before
     * writing anything.
     */
    public static void saveImage(BufferedImage png, int hotX, int hotY) throws IOException {
        if (hotX < 0 || hotY < 0 || hotX >= png.getWidth() || hotY >= png.getHeight()
                || png.getWidth() > 64 || png.getHeight() > 64) throw new IOException("Cursor dimensions/hotspot");
        File saved = ImageEdits.saveNew(png, ClientConfig.dataFile("cursor"), "cursor");
        FILE.set(saved.getName());
        HOT.set(hotX + "," + hotY);
        changed();
    }

    /**
     * Drops the module's cursors and clears failed, so the next render tick rebuilds from the new
     * settings.
     */
    private static void changed() {
        ClientConfig.save();
        if (instance != null) {
            instance.release();
            instance.loaded = "";
            instance.failed = false;
        }
    }

    /**
     * Hands the native cursor back only if this module set one, then destroys every built cursor;
     * a failed restore is logged and the state is cleared anyway.
     */
    private void release() {
        try {
            if (owned && Mouse.isCreated()) Mouse.setNativeCursor(previous);
        } catch (Exception e) {
            BwLog.LOG.warn("Menu cursor restore failed", e);
        }
        owned = false;
        previous = null;
        frame = -1;
        if (cursors != null) for (Cursor cursor : cursors) if (cursor != null) cursor.destroy();
        cursors = null;
        image = null;
    }

    @Override
    protected void onDisable() {
        release();
    }

    @SubscribeEvent
    public void tick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !Mouse.isCreated()) return;
        Minecraft mc = Minecraft.func_71410_x();
        // When the module is off, no menu is open or the mouse is grabbed, the old cursor is
        // restored but the built cursors are kept, so reopening a menu needs no rebuild.
        if (!ON.on() || mc.field_71462_r == null || Mouse.isGrabbed()) {
            if (owned) {
                try {
                    Mouse.setNativeCursor(previous);
                } catch (Exception ignored) {
                }
                owned = false;
                previous = null;
                this.frame = -1;
            }
            return;
        }
        if (failed) return;
        try {
            if (cursors == null || !loaded.equals(FILE.get() + "/" + HOT.get())) {
                release();
                image = currentImage();
                cursors = new Cursor[image.frames.size()];
                int side = 1, min = Cursor.getMinCursorSize();
                // Smallest power of two covering every frame and the display minimum; frames of
                // 20x30 with a minimum of 16 give side 32.
                for (BufferedImage png : image.frames) while (side < Math.max(png.getWidth(), png.getHeight()) || side < min) side *= 2;
                if (side > Cursor.getMaxCursorSize()) throw new IOException("Cursor not supported by this display");
                String[] point = HOT.get().split(",");
                // The hotspot is clamped into the square; a HOT without two parts uses the image's
                // own, and a non-numeric part throws into the failure path.
                int hx = Math.min(side - 1, Math.max(0, point.length == 2 ? Integer.parseInt(point[0]) : image.hotX));
                int hy = Math.min(side - 1, Math.max(0, point.length == 2 ? Integer.parseInt(point[1]) : image.hotY));
                for (int f = 0; f < cursors.length; f++) {
                    BufferedImage png = image.frames.get(f);
                    IntBuffer pixels = BufferUtils.createIntBuffer(side * side);
                    // Rows are written bottom-up, with 0 beyond the frame, and the hotspot's y is
                    // flipped to match; with side 32 and a frame 20 high, rows 0 to 11 stay 0 and
                    // row 12 reads image row 19.
                    for (int y = 0; y < side; y++) for (int x = 0; x < side; x++)
                        pixels.put(x < png.getWidth() && side - y - 1 < png.getHeight()
                                ? png.getRGB(x, side - y - 1) : 0);
                    pixels.flip();
                    cursors[f] = new Cursor(side, side, hx, side - hy - 1, 1, pixels, null);
                }
                loaded = FILE.get() + "/" + HOT.get();
                began = System.currentTimeMillis();
            }
            // Outside the window the earlier cursor is restored; it is taken over again when the
            // pointer returns.
            if (!Mouse.isInsideWindow()) {
                if (owned) {
                    Mouse.setNativeCursor(previous);
                    owned = false;
                    previous = null;
                    this.frame = -1;
                }
                return;
            }
            // The cursor in place is captured once per takeover, so restoring returns the one from
            // before the takeover.
            if (!owned) {
                previous = Mouse.getNativeCursor();
                owned = true;
            }
            // Frame is chosen by elapsed time modulo the sum of delays: delays 100,100,200 make a
            // 400 ms cycle, and at 250 ms subtracting 100 twice leaves 50, below 200, so frame 2.
            // Max(1, cycle) keeps all-zero delays from dividing by zero.
            long cycle = 0;
            for (int delay : image.delays) cycle += delay;
            long time = (System.currentTimeMillis() - began) % Math.max(1, cycle);
            int selected = 0;
            while (selected + 1 < image.delays.length && time >= image.delays[selected])
                time -= image.delays[selected++];
            if (frame != selected) {
                Mouse.setNativeCursor(cursors[selected]);
                frame = selected;
            }
        } catch (Exception e) {
            release();
            failed = true;
            ToastHud.notice(Lang.tr("Eigener Cursor nicht verfügbar. Standardcursor bleibt aktiv.",
                    "Custom cursor unavailable. Standard cursor remains active."), 0xffb3bfd1);
            BwLog.LOG.warn("Custom cursor unavailable", e);
        }
    }
}
