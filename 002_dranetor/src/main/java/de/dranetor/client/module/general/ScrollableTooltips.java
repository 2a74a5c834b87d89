/*
 * Draws item tooltips that do not fit on the current screen as a clipped, scrollable box. draw
 * returns true when it has drawn the box and false to leave the tooltip unhandled. Static fields
 * share state between draw and the event handlers: the screen and text hash the scroll position
 * belongs to, the current and maximum offset, and the time of the last draw. The wheel handler
 * scrolls and cancels the event only within 500 ms of a draw on the same screen. Opening another
 * screen or disabling the module clears that state.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/** Long item tooltips scroll with the wheel when they exceed the screen area. */
public final class ScrollableTooltips extends Module {
	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
	/**
	 * identity is the hash of the tooltip lines the offset belongs to; shown is the time of the
	 * last draw, and 0 disables wheel capture.
	 */
	private static Object screen; private static int identity, offset, maxOffset; private static long shown;
	public ScrollableTooltips() { super("scrolltooltips", "Scrollbare Tooltips", "Lange Item-Beschreibungen mit dem Mausrad vollst\u00e4ndig lesen", Category.ALLGEMEIN); }
	@Override public void init() { bindEnabled(ON::get, ON::set); SafeEvents.register(this); }
	@SubscribeEvent
	public void wheel(GuiScreenEvent.MouseInputEvent.Pre event) {
		int wheel = Mouse.getEventDWheel();
		if (ON.on() && wheel != 0 && event.gui == screen && System.currentTimeMillis() - shown < 500) {
			// Each wheel event moves 27 pixels, upward for a positive delta, clamped to the range
			// 0 to maxOffset.
			offset = Math.max(0, Math.min(maxOffset, offset + (wheel > 0 ? -27 : 27)));
			// Cancelling the event keeps the screen underneath from handling the same wheel
			// movement.
			event.setCanceled(true);
		}
	}
	@Override protected void onDisable() { screen = null; shown = 0; offset = 0; }
	@SubscribeEvent
	public void closed(GuiOpenEvent event) {
		// Opening any screen other than the tracked one resets the tracking, so the offset does
		// not carry over.
		if (event.gui != screen) { screen = null; shown = 0; offset = 0; }
	}

	public static boolean draw(List<String> text, int mx, int my, FontRenderer font) {
		Minecraft mc = Minecraft.func_71410_x();
		if (!ON.on() || mc.field_71462_r == null || text == null || text.isEmpty()
				|| text.size() > 512 || font == null) return false;
		// Null or overlong lines fall back to the vanilla tooltip.
		int availableWidth = Math.max(32, mc.field_71462_r.field_146294_l - 40);
		// Leaves a 40-pixel margin; below 36 pixels the box would be too small and the vanilla
		// tooltip is used instead.
		int availableHeight = mc.field_71462_r.field_146295_m - 40;
		if (availableHeight < 36) return false;
		int wide = 0;
		for (String line : text) {
			if (line == null || line.length() > 8192) return false;
			wide = Math.max(wide, font.func_78256_a(line));
		}
		// Tooltips that already fit fall back to vanilla drawing: 10 lines at a font height of 9
		// need 98 pixels. Clearing shown also stops wheel capture.
		if (text.size() * font.field_78288_b + 8 <= availableHeight && wide <= availableWidth) { shown = 0; return false; }
		int hash = text.hashCode();
		// A new screen or different tooltip text starts again from the top.
		if (screen != mc.field_71462_r || hash != identity) { offset = 0; screen = mc.field_71462_r; identity = hash; }
		// The box is at least 120 pixels wide but never wider than the available width.
		int width = Math.min(availableWidth, Math.max(120, wide)), height = availableHeight;
		List<String> wrapped = new ArrayList<>();
		// Lines are wrapped to the box width minus 16 pixels of padding, and wrapping stops once
		// more than 1024 wrapped lines exist.
		for (String line : text) { wrapped.addAll(font.func_78271_c(line, width - 16)); if (wrapped.size() > 1024) break; }
		// The viewport is height - 24 pixels. Example: 60 wrapped lines at 9 pixels give 540, so
		// in a 300-pixel box the maximum offset is 540 - 276 = 264.
		maxOffset = Math.max(0, wrapped.size() * font.field_78288_b - (height - 24));
		offset = Math.min(offset, maxOffset);
		shown = System.currentTimeMillis();
		// Placed 12 pixels right of the cursor, then clamped so the box keeps a 12-pixel margin to
		// the screen edges.
		int x = Math.max(12, Math.min(mc.field_71462_r.field_146294_l - width - 12, mx + 12));
		int y = Math.max(12, Math.min(mc.field_71462_r.field_146295_m - height - 12, my - 12));
		// Draw on top of everything with lighting and depth test off, restoring all GL state afterwards.
		GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
		GlStateManager.func_179094_E();
		try {
			// Moves the drawing forward in depth so the box appears above items that are already
			// rendered.
			GlStateManager.func_179109_b(0.0F, 0.0F, 500.0F);
			GlStateManager.func_179140_f();
			GlStateManager.func_179097_i();
			Theme.box(x - 4, y - 4, width + 8, height + 8, 4, Theme.card());
			// Clips the text to the box minus an 18-pixel strip at the bottom that holds the
			// scroll hint.
			Render.pushScissor(x, y, width, height - 18);
			try {
				int at = y - offset;
				// Only lines that overlap the visible area are drawn; the rest just advance the y
				// position.
				for (String line : wrapped) { if (at + font.field_78288_b >= y && at < y + height - 18) font.func_175063_a(line, x + 4, at, -723205); at += font.field_78288_b; }
			} finally { Render.popScissor(); }
			Render.text(Lang.tr("Mausrad: scrollen", "Mouse wheel: scroll"), x + 4, y + height - 12, -4997167, false);
			// The thumb is placed at y + (height - 24) * offset / (maxOffset + 1); the + 1 keeps
			// it just inside the track at the maximum offset.
			if (maxOffset > 0) Render.rect(x + width - 3, y + (float) (height - 24) * offset / (maxOffset + 1), 2, 8, Theme.accent());
		} finally {
			// Restores the matrix and then the attributes, the reverse of the order in which they
			// were pushed.
			GlStateManager.func_179121_F();
			GL11.glPopAttrib();
		}
		return true;
	}
}
