/*
 * After the screenshot key is pressed, waits a few ticks, then finds the newest PNG in the
 * screenshots folder written since the press and posts a chat line with clickable actions for it.
 * onKey arms the countdown in checkIn and records the time threshold in before; onTick counts down
 * and runs the lookup once. With the module off, only the enabled share and edit buttons appear.
 * With it on, the line offers edit, copy, open file, open folder and optional Discord buttons.
 * edit and copy take a file name like the one embedded in those chat commands.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.ScreenshotEditorScreen;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * Nach einem Screenshot eine Chat-Nachricht mit klickbaren Knöpfen zum Teilen, Bearbeiten,
 * Kopieren und Öffnen des Bildes.
 */
public final class ScreenshotHelper extends Module {

	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
	static final BoolSetting SHARE = new BoolSetting("share", "Discord-Knopf nach F2", true);
	static final BoolSetting EDIT = new BoolSetting("edit", "Bearbeiten-Knopf nach F2", true);

	/** Nach F2 so viele Ticks warten, dann nach der neu geschriebenen Datei suchen. */
	private int checkIn = -1;
	/**
	 * Set to 500 ms before the key press; only PNGs modified at or after this time count as the
	 * new screenshot, which leaves a margin for small differences between the clock and file
	 * timestamps.
	 */
	private long before;

	public ScreenshotHelper() {
		super("screenshothelper", "Screenshot-Helfer", "Nach F2: Screenshot per Klick in die Zwischenablage", Category.ALLGEMEIN);
	}

	@Override
	public String icon() { return "eye"; }

	@Override
	public void init() {
		bindEnabled(ON::get, ON::set);
		add(EDIT);
		add(new ButtonSetting("spatialCapture", "3D-Moment aufnehmen", SpatialPhotos::capture));
		add(new ButtonSetting("spatialGallery", "3D-Fotos ansehen", SpatialPhotos::gallery));
		add(new ButtonSetting("editLatest", "Letzten Screenshot bearbeiten", () -> edit("")));
		add(SHARE.desc("Nach jedem Screenshot: [In Discord teilen] im Chat", "(auch wenn der Helfer aus ist)"));
		add(new ButtonSetting("panoramaCapture", "360\u00b0 aufnehmen", Panorama::request));
		add(new ButtonSetting("panoramaGallery", "360\u00b0-Bilder ansehen", Panorama::gallery));
		SafeEvents.register(this);
	}

	private static File dir() { return new File(Minecraft.func_71410_x().field_71412_D, "screenshots"); }

	@SubscribeEvent
	public void onKey(InputEvent.KeyInputEvent e) {
		Minecraft mc = Minecraft.func_71410_x();
		// Any one of the three flags arms the check, so the share and edit buttons work even with
		// the helper off. Only a key press counts, not a release, and only for the key bound in
		// the game-settings binding field_151447_Z.
		if ((ON.on() || SHARE.on() || EDIT.on()) && Keyboard.getEventKeyState()
				&& Keyboard.getEventKey() == mc.field_71474_y.field_151447_Z.func_151463_i()) {
			before = System.currentTimeMillis() - 500;
			// Arms a countdown of 10 end-of-tick events before the folder is scanned.
			checkIn = 10;
		}
	}

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent e) {
		if (e.phase != TickEvent.Phase.END || checkIn < 0) return;
		// The pre-decrement runs the lookup on the tenth end-of-tick event after the press, when
		// the counter reaches 0.
		if (--checkIn > 0) return;
		// Disarms the countdown until the next key press.
		checkIn = -1;
		File newest = null;
		File[] fs = dir().listFiles();
		// listFiles returns null if the folder cannot be listed, in which case nothing is found.
		// Otherwise the PNG with the latest modification time at or after before wins.
		if (fs != null) for (File f : fs)
			if (f.getName().endsWith(".png") && f.lastModified() >= before
					&& (newest == null || f.lastModified() > newest.lastModified())) newest = f;
		// If no new PNG turned up within the countdown, no chat line is posted.
		if (newest == null) return;
		if (!ON.on()) {
			// Helper-Aktivierung und Discord-Knopf sind getrennt konfigurierbar.
			ChatComponentText msg = SignalText.component("\u00a78\u00bb \u00a77Screenshot: ");
			if (SHARE.on()) msg.func_150257_a(GeneralExtras.link("\u00a7d[" + GeneralExtras.tr("In Discord teilen", "Share to Discord") + "]",
					"/client teilen " + newest.getName()));
			if (EDIT.on()) msg.func_150257_a(GeneralExtras.link(" \u00a7b[" + GeneralExtras.tr("Bearbeiten", "Edit") + "]",
					"/client shotedit " + newest.getName()));
			GeneralExtras.chat(msg);
			return;
		}
		ChatComponentText msg = SignalText.component("\u00a78\u00bb \u00a77Screenshot: ");
		if (EDIT.on()) msg.func_150257_a(GeneralExtras.link("\u00a7b[" + GeneralExtras.tr("Bearbeiten", "Edit") + "] ", "/client shotedit " + newest.getName()));
		msg.func_150257_a(GeneralExtras.link("\u00a7g[" + GeneralExtras.tr("Kopieren", "Copy") + "]", "/client shotcopy " + newest.getName()));
		msg.func_150257_a(SignalText.component(" "));
		ChatComponentText open = SignalText.component("\u00a7b[" + GeneralExtras.tr("\u00d6ffnen", "Open") + "]");
		// The open-file click action takes the absolute path of the screenshot.
		open.func_150255_a(new ChatStyle().func_150241_a(new ClickEvent(
				ClickEvent.Action.OPEN_FILE, newest.getAbsolutePath())));
		msg.func_150257_a(open);
		msg.func_150257_a(SignalText.component(" "));
		ChatComponentText folder = SignalText.component("\u00a7e[" + GeneralExtras.tr("Ordner", "Folder") + "]");
		folder.func_150255_a(new ChatStyle().func_150241_a(new ClickEvent(
				ClickEvent.Action.OPEN_FILE, dir().getAbsolutePath())));
		msg.func_150257_a(folder);
		// The Discord button is added last and reuses the same share command as the branch for a
		// disabled module.
		if (SHARE.on()) { msg.func_150257_a(SignalText.component(" ")); msg.func_150257_a(GeneralExtras.link("\u00a7d[Discord]", "/client teilen " + newest.getName())); }
		GeneralExtras.chat(msg);
	}

	/** Öffnet den genannten oder, bei leerem Namen, den neuesten Screenshot im Bildeditor. */
	public static void edit(String name) {
		// Only the last path element of the name is kept, so "../x.png" resolves to "x.png" inside
		// the screenshots folder.
		File file = name.isEmpty() ? null : new File(dir(), new File(name).getName());
		// With an empty name, the regular PNG file with the latest modification time in the folder
		// is used.
		if (name.isEmpty()) {
			File[] files = dir().listFiles();
			if (files != null) for (File candidate : files)
				if (candidate.isFile() && candidate.getName().endsWith(".png")
						&& (file == null || candidate.lastModified() > file.lastModified()))
					file = candidate;
		}
		// Covers both an empty folder and a named file that does not exist.
		if (file == null || !file.isFile()) {
			GeneralExtras.chat(GeneralExtras.tr("Noch kein Screenshot vorhanden.", "No screenshot available yet."));
			return;
		}
		// The screen that is open now is passed to the editor, and the editor is opened on the
		// next tick.
		MenuOpener.openNextTick(new ScreenshotEditorScreen(
				Minecraft.func_71410_x().field_71462_r, file));
	}

	public static void copy(String name) {
		// Like edit, keeps only the last path element of the name.
		File f = new File(dir(), new File(name).getName());
		try {
			final BufferedImage img = ImageIO.read(f);
			// The clipboard gets a transferable that offers only the image flavor and returns the
			// image read above; no clipboard owner is registered.
			Toolkit.getDefaultToolkit().getSystemClipboard()
					.setContents(new Transferable() {
						public DataFlavor[] getTransferDataFlavors() {
							return new DataFlavor[] { DataFlavor.imageFlavor }; }
						public boolean isDataFlavorSupported(DataFlavor flavor) {
							return DataFlavor.imageFlavor.equals(flavor); }
						public Object getTransferData(DataFlavor flavor) { return img; }
					}, null);
			GeneralExtras.chat("\u00a78\u00bb \u00a7g"
					+ GeneralExtras.tr("Screenshot in der Zwischenablage \u2013 mit Strg+V einf\u00fcgen.",
							"Screenshot copied \u2013 paste with Ctrl+V."));
		} catch (Exception e) {
			// Any exception, such as a read failure, ends in the same chat message plus a logged
			// warning.
			GeneralExtras.chat("\u00a7h" + GeneralExtras.tr("Kopieren fehlgeschlagen.", "Copying failed."));
			BwLog.LOG.warn("Screenshot kopieren fehlgeschlagen", e);
		}
	}
}
