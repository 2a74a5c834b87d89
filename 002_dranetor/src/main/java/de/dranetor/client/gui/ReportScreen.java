/*
 * Shows a form for describing a problem. From it the player can write a local report through
 * BugReport, preview or send the text through AscendWeb, and then return to the parent screen. A
 * screenshot is read back from OpenGL once, on the first setup, and kept in shot. Three checkbox
 * flags decide whether that image goes into the saved file, whether the name is kept, and whether
 * Send is enabled. Setup computes px, py, pw and ph, which the hit tests, row helpers and drawing
 * all share, so setup must run before any input or draw.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.AscendWeb;
import de.dranetor.client.module.general.BugReport;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Bug report screen. Saves a local report file, or sends the report to the Ascend server
 * once the player has agreed.
 */
public final class ReportScreen extends GuiScreen {

	private final GuiScreen parent;
	/**
	 * Never null: the constructor turns a null preset into an empty string, so setup can hand it
	 * straight to the text field.
	 */
	private final String preset;

	private GuiTextField desc;
	/**
	 * Consent flag toggled by the bottom checkbox row; it mirrors the enabled state of the Send
	 * button, which setup and the click handler both keep in sync.
	 */
	private boolean agreed;
	private boolean screenshot;
	private boolean keepName;

	/**
	 * Guards the one-time capture so that a later setup pass does not replace shot with a frame
	 * read while this dialog is showing.
	 */
	private boolean captured;
	/**
	 * Null when the capture failed; drawing and clicks then keep the screenshot option disabled.
	 */
	private BufferedImage shot;

	private int px;
	private int py;
	private int pw;
	private int ph;

	public ReportScreen(GuiScreen parent) {
		this(parent, "");
	}

	/** @param preset pre-filled "what happened" line */
	public ReportScreen(GuiScreen parent, String preset) {
		this.parent = parent;
		this.preset = preset == null ? "" : preset;
	}

	private static String tr(String german, String en) {
		return Lang.english() ? en : german;
	}

	/**
	 * Lays out the window, capped at 420 by 290 and centred; with a 300-pixel-wide screen, pw is
	 * 280 and px is 10. Text already typed is carried into the new text field, so running setup
	 * again loses no input.
	 */
	@Override
	public void func_73866_w_() {
		if (!captured) {
			captured = true;
			shot = capture();
		}
		Keyboard.enableRepeatEvents(true);

		pw = Math.min(field_146294_l - 20, 420);
		ph = Math.min(field_146295_m - 16, 290);
		px = (field_146294_l - pw) / 2;
		py = (field_146295_m - ph) / 2;

		String old = desc == null ? preset : desc.func_146179_b();
		desc = new GuiTextField(0, field_146289_q, px + 16, py + 62, pw - 32, 20);
		desc.func_146203_f(250);
		desc.func_146180_a(old);
		desc.func_146195_b(true);

		field_146292_n.clear();

		int gap = 6;
		// Four equal buttons with three 6-pixel gaps inside a 16-pixel margin on each side; for pw
		// 420 this gives bw = (420 - 32 - 18) / 4 = 92.
		int bw = (pw - 32 - 3 * gap) / 4;
		int by = py + ph - 28;
		// The add order fixes list indices 0 to 3 as Cancel, Send, Preview and Save, whatever
		// their positions on screen; the click handler reads index 1 and the Return key reads
		// index 3, so this order must not change.
		field_146292_n.add(new RoundButton(0, px + 16 + bw + gap, by, bw, 20, tr("Abbrechen", "Cancel")));
		GuiButton send = new RoundButton(1, px + 16 + 2 * (bw + gap), by, bw, 20, tr("Senden", "Send"));
		send.field_146124_l = agreed;
		field_146292_n.add(send);
		field_146292_n.add(new RoundButton(2, px + 16, by, bw, 20, tr("Vorschau", "Preview")));
		field_146292_n.add(new RoundButton(3, px + 16 + 3 * (bw + gap), by, bw, 20, "§l" + tr("Speichern", "Save file")));
	}

	/**
	 * Reads either the framebuffer texture or the screen pixels, depending on the OpenGlHelper
	 * check. Any Throwable is turned into a null image instead of breaking the screen.
	 */
	private BufferedImage capture() {
		try {
			Framebuffer fb = field_146297_k.func_147110_a();
			boolean tex = OpenGlHelper.func_148822_b();
			int w = tex ? fb.field_147622_a : field_146297_k.field_71443_c;
			int h = tex ? fb.field_147620_b : field_146297_k.field_71440_d;
			IntBuffer buf = BufferUtils.createIntBuffer(w * h);
			// Byte alignment 1 keeps rows tightly packed, so row y starts at offset y * w in the
			// buffer.
			GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
			if (tex) {
				GlStateManager.func_179144_i(fb.field_147617_g);
				// BGRA with the reversed 8_8_8_8 packing yields one int per pixel in the same
				// layout that a TYPE_INT_RGB BufferedImage reads.
				GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, buf);
			} else {
				GL11.glReadPixels(0, 0, w, h, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, buf);
			}
			int[] px = new int[w * h];
			buf.get(px);
			// The texture can be larger than the display, so the image is clipped to the display
			// size while the source rows keep their full stride w.
			int iw = Math.min(w, field_146297_k.field_71443_c);
			int ih = Math.min(h, field_146297_k.field_71440_d);
			BufferedImage img = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
			// GL rows start at the bottom, so they are written flipped
			for (int y = 0; y < ih; y++) {
				// For ih 480, GL row 0 becomes image row 479.
				img.setRGB(0, ih - 1 - y, iw, 1, px, y * w, w);
			}
			return img;
		} catch (Throwable e) {
			return null;
		}
	}

	@Override
	public void func_146281_b() {
		Keyboard.enableRepeatEvents(false);
	}

	/**
	 * Preview is the only action that leaves the screen open. Save and a consented Send fall
	 * through to the parent, and so does Cancel (id 0), which matches no branch.
	 */
	@Override
	protected void func_146284_a(GuiButton button) {
		// Preview keeps this screen open.
		if (button.field_146127_k == 2) {
			AscendWeb.previewReport(desc.func_146179_b().trim());
			return;
		}
		// Save writes the report to a file.
		if (button.field_146127_k == 3) {
			BugReport.create(desc.func_146179_b().trim(), screenshot ? shot : null, keepName);
		}
		if (button.field_146127_k == 1) {
			// Send without consent stays on the screen and sends nothing, even if the disabled
			// button is bypassed.
			if (!agreed) {
				return;
			}
			AscendWeb.sendReport(desc.func_146179_b().trim());
		}
		field_146297_k.func_147108_a(parent);
	}

	/**
	 * The three option rows are measured up from the window bottom: screenshot 84 and name 70
	 * pixels above it, then consent 22 pixels lower, leaving room for the divider.
	 */
	private int shotY() {
		return py + ph - 84;
	}

	private int nameY() {
		return py + ph - 70;
	}

	private int boxY() {
		return py + ph - 48;
	}

	/**
	 * Each hit band runs from 2 pixels above the row to 11 below it; rows 14 apart therefore never
	 * overlap.
	 */
	private boolean onRow(int mouseX, int mouseY, int y) {
		return mouseX >= px + 14 && mouseX <= px + pw - 14 && mouseY >= y - 2 && mouseY <= y + 11;
	}

	@Override
	protected void func_73869_a(char typedChar, int key) throws IOException {
		if (key == Keyboard.KEY_ESCAPE) {
			field_146297_k.func_147108_a(parent);
		} else if (key == Keyboard.KEY_RETURN) {
			// Return runs the Save action through list index 3, which also closes the screen;
			// Escape leaves without writing anything.
			func_146284_a(field_146292_n.get(3));
		} else {
			desc.func_146201_a(typedChar, key);
		}
	}

	/**
	 * Buttons and the text field see the click first, then only a left click toggles at most one
	 * option, checked in the order consent, screenshot, name.
	 */
	@Override
	protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
		super.func_73864_a(mouseX, mouseY, button);
		desc.func_146192_a(mouseX, mouseY, button);
		if (button != 0) {
			return;
		}
		if (onRow(mouseX, mouseY, boxY())) {
			agreed = !agreed;
			// Keeps the Send button in step with consent.
			field_146292_n.get(1).field_146124_l = agreed;
		} else if (onRow(mouseX, mouseY, shotY()) && shot != null) {
			screenshot = !screenshot;
		} else if (onRow(mouseX, mouseY, nameY())) {
			keepName = !keepName;
		}
	}

	@Override
	public void func_73876_c() {
		desc.func_146178_a();
	}

	/**
	 * Hover highlighting is shown only for enabled rows.
	 */
	private void box(int mouseX, int mouseY, int y, boolean on, boolean enabled, String label) {
		Theme.checkbox(px + 16, y, on, enabled && onRow(mouseX, mouseY, y), enabled, label);
	}

	@Override
	public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
		Theme.backdrop(field_146294_l, field_146295_m, -1442511091);
		Theme.window(px, py, pw, ph, 12.0f, 245);

		Theme.title(tr("Fehler melden", "Report a problem"), px + 16, py + 14, 1.3f);

		Render.text(tr("Was ist passiert? (optional, z.B. \"Absturz beim Betreten von Hypixel\")",
				"What happened? (optional, e.g. \"crash when joining Hypixel\")"), px + 16, py + 38, -4997167, false);
		Render.rounded(px + 14, py + 60, pw - 28, 24, 6, 587202559);
		desc.func_146194_f();

		// --- what the saved file contains
		int y = py + 92;
		Render.text("§f" + tr("„Speichern“ legt eine Datei an. Sie enthält:", "“Save file” creates a file. It contains:"), px + 16, y, -1, false);
		// The listed contents follow the current screenshot and name flags, so the preview changes
		// as soon as a checkbox is toggled.
		List<String> items = BugReport.contents(screenshot, keepName);
		for (String s : items) {
			y += 11;
			Render.text("• " + Render.trim(s, pw - 44), px + 22, y, -4997167, false);
		}
		Render.text(tr("Nichts wird hochgeladen. Schick die Datei im Discord in #bug-reports.",
				"Nothing is uploaded. Send the file in #bug-reports on Discord."), px + 16, y + 14, -4997167, false);

		// --- options
		box(mouseX, mouseY, shotY(), screenshot, shot != null, tr("Screenshot anhängen", "Attach screenshot"));
		box(mouseX, mouseY, nameY(), keepName, true, tr("Namen drinlassen", "Keep my name"));

		// Thin divider 7 pixels above the consent row separates it from the file options.
		Render.rect(px + 16, boxY() - 7, pw - 32, 1, 587202559);
		box(mouseX, mouseY, boxY(), agreed, true,
				tr("Einverstanden, Log und Systeminfos an den Ascend-Server zu senden",
						"I agree to send log and system info to the Ascend server"));

		// Called last so the buttons are drawn on top of the window.
		super.func_73863_a(mouseX, mouseY, partialTicks);
	}
}
