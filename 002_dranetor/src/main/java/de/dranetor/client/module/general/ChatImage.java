/*
 * Turns one chat line into a PNG. A left press with Ctrl and Shift held in the chat screen takes
 * the line under the mouse from ChatCopy and passes it to save. save renders the image
 * synchronously through image. A daemon thread then writes the file, optionally puts the image on
 * the system clipboard, and posts a toast with the outcome to the game thread.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.PrivacyText;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.module.ChatCopy;
import de.dranetor.client.setting.BoolSetting;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.input.Mouse;

/** Strg + Umschalt + Linksklick auf eine Chatzeile speichert sie als PNG
 *  und kopiert das Bild auf Wunsch in die Zwischenablage. */
public final class ChatImage extends Module {
    public static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /**
     * Read once per save on the calling thread; the worker uses that captured value.
     */
    private static final BoolSetting CLIPBOARD = new BoolSetting("clipboard", "Bild zusätzlich kopieren", true);

    public ChatImage() {
        super("chatimage", "Chat als Bild", "Strg + Umschalt + Klick speichert die Nachricht als PNG", Category.CHAT);
    }

    @Override public void init() { bindEnabled(ON::get, ON::set); add(CLIPBOARD); SafeEvents.register(this); }

    /**
     * HIGHEST priority, so a hit on a line is consumed before HIGH handlers such as the
     * ChatFilters tab bar see the click.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void click(GuiScreenEvent.MouseInputEvent.Pre event) {
        // Releases, other buttons and clicks without both modifier checks passing go on untouched.
        if (!ON.on() || !(event.gui instanceof GuiChat) || !GuiScreen.func_146271_m() || !GuiScreen.func_146272_n()
            || Mouse.getEventButton() != 0 || !Mouse.getEventButtonState()) return;
        String text = ChatCopy.lineAtMouse(false);
        // Only a hit on a line cancels the event, so clicks on empty chat space behave normally.
        // save runs here on the event thread, which means an over-long message throws from image
        // before any thread starts.
        if (text != null) { save(text); event.setCanceled(true); }
    }

    /** Rendert den gefilterten Text ohne Formatierung, umgebrochen bei 960 px. */
    public static BufferedImage image(String input) {
        String text = EnumChatFormatting.func_110646_a(PrivacyText.filter(input));
        // The 4096 limit is checked after filtering and stripping, so it counts the characters
        // actually drawn.
        if (text == null || text.length() > 4096) throw new IllegalArgumentException("Message too long");
        // A 1×1 scratch image exists only to supply font metrics for wrapping.
        BufferedImage tester = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D measure = tester.createGraphics();
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 18);
        measure.setFont(font);
        FontMetrics metrics = measure.getFontMetrics();
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (char character : text.toCharArray()) {
            // Wraps character by character: a newline ends the line and is dropped, and a
            // character that would push the line past 960 px starts the next line. Words are not
            // kept together.
            if (character == '\n' || metrics.stringWidth(line.toString() + character) > 960) {
                lines.add(line.toString());
                line.setLength(0);
                if (character == '\n') continue;
            }
            line.append(character);
        }
        // The last line is always added, so empty text still yields one empty line and a
        // minimum-size image.
        lines.add(line.toString());
        measure.dispose();

        // Width is the widest line plus a 16 px margin on each side, at least 80 px; height is 25
        // px per line plus 28 px. Example: three lines give a height of 103 px, with baselines at
        // 30, 55 and 80.
        int width = 80;
        for (String value : lines) width = Math.max(width, metrics.stringWidth(value) + 32);
        BufferedImage image = new BufferedImage(width, lines.size() * 25 + 28, BufferedImage.TYPE_INT_ARGB);
        Graphics2D paint = image.createGraphics();
        // The theme background keeps its alpha, since the image is ARGB.
        paint.setColor(new Color(Theme.bg(), true));
        paint.fillRect(0, 0, image.getWidth(), image.getHeight());
        paint.setFont(font);
        paint.setColor(new Color(0xFFF4F6FB, true));
        paint.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int y = 30;
        for (String value : lines) { paint.drawString(value, 16, y); y += 25; }
        paint.dispose();
        return image;
    }

    /** Der Hintergrund-Thread schreibt und kopiert; erst dann startet er die
     *  Toast-Benachrichtigung auf dem Spielthread. */
    public static void save(String text) {
        boolean copy = CLIPBOARD.on();
        // Rendering happens before the thread starts, so the worker only does file and clipboard
        // work.
        BufferedImage rendered = image(text);
        Thread worker = new Thread(() -> {
            try {
                Path dir = new File(Minecraft.func_71410_x().field_71412_D,
                    "screenshots/ascend-chat").toPath();
                Files.createDirectories(dir);
                // createTempFile picks a unique chat-…png name in the folder, so repeated saves
                // never overwrite each other.
                Path file = Files.createTempFile(dir, "chat-", ".png");
                // ImageIO.write returns false when no PNG writer is found; throwing here routes
                // that case to the failure toast.
                if (!ImageIO.write(rendered, "PNG", file.toFile())) throw new IOException("PNG encoder");
                if (copy) {
                    try {
                        // A runtime exception from the clipboard is only logged; the file is
                        // already written, and the success toast still follows.
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                            new Transferable() {
                                public DataFlavor[] getTransferDataFlavors() {
                                    return new DataFlavor[] {
                                        DataFlavor.imageFlavor };
                                }
                                public boolean isDataFlavorSupported(DataFlavor flavor) {
                                    return DataFlavor.imageFlavor.equals(flavor);
                                }
                                public Object getTransferData(DataFlavor flavor)
                                    throws UnsupportedFlavorException {
                                    if (!isDataFlavorSupported(flavor)) throw
                                        new UnsupportedFlavorException(flavor);
                                    return rendered;
                                }
                            }, null);
                    } catch (RuntimeException unavailable) { BwLog.LOG.info("Chat PNG saved; clipboard unavailable"); }
                }
                // Toasts go through func_152344_a, so ToastHud is called from the game thread
                // rather than the worker.
                Minecraft.func_71410_x().func_152344_a(() -> ToastHud.notice(
                    Lang.tr("Chat-Bild gespeichert", "Chat image saved"), Theme.accent()));
            } catch (Exception error) {
                Minecraft.func_71410_x().func_152344_a(() -> ToastHud.notice(
                    Lang.tr("Chat-Bild konnte nicht gespeichert werden", "Could not save chat image"), 0xFFB3BFD1));
                BwLog.LOG.warn("Chat image export", error);
            }
        }, "Ascend-Chat-PNG");
        // Daemon, so a pending export does not keep the JVM running when the game exits.
        worker.setDaemon(true);
        worker.start();
    }
}
