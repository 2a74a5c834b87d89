/*
 * Switches the LWJGL display between an undecorated window that covers one monitor and the normal
 * modes, either exclusive fullscreen or the saved window. toggle is the entry point that
 * BorderlessTransformer places at the start of Minecraft.toggleFullscreen. It returns false to let
 * the original method run. The tick handler and refreshMonitor call change again so the mode
 * follows the BORDERLESS module and the target monitor. Static fields hold the windowed bounds,
 * the resizability and the previous undecorated property from the first activation, and leaving
 * borderless restores them.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.ClientModule;

import java.awt.Rectangle;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/**
 * Randloses Vollbild: die Fensterdekoration wird per System-Property abgeschaltet
 * und das Fenster auf den Zielmonitor gelegt.
 */
public final class BorderlessFullscreen
{
	/**
	 * Set to "true" while borderless is applied; restoreDecoration puts back whatever value was
	 * there before.
	 */
	private static final String UNDECORATED = "org.lwjgl.opengl.Window.undecorated";
	private static boolean active;
	/**
	 * Bounds to return to when leaving borderless; null until the first activation.
	 */
	private static Rectangle window;
	private static boolean resizable;
	/**
	 * Previous value of UNDECORATED; null means it was unset, so restoreDecoration clears the
	 * property instead of setting it.
	 */
	private static String decoration;

	public static boolean active()
	{
		return active;
	}

	/**
	 * Re-applies borderless, so the window is sized and placed again for the current target
	 * monitor; does nothing when not active.
	 */
	public static void refreshMonitor(final Minecraft mc)
	{
		if (active)
			change(mc, true);
	}

	/**
	 * Returning true makes the patched toggleFullscreen return at once. When inactive it declines
	 * if the module is off or func_71372_G() is already true. When active it always handles the
	 * call: with func_71372_G() true it calls change(mc, false) and returns to the saved window.
	 */
	public static boolean toggle(final Minecraft mc)
	{
		if (!active && (!ClientModule.BORDERLESS.on() || mc.func_71372_G()))
			return false;
		change(mc, !mc.func_71372_G());
		return true;
	}

	/**
	 * Runs at the end of a client tick. If active differs from the module setting, change(mc,
	 * true) runs: switching the module on enters borderless, and switching it off lands in
	 * exclusive fullscreen through the else branch.
	 */
	@SubscribeEvent
	public void tick(final TickEvent.ClientTickEvent event)
	{
		if (event.phase == TickEvent.Phase.END && Display.isCreated() && Minecraft.func_71410_x().func_71372_G()
				&& active != ClientModule.BORDERLESS.on())
			change(Minecraft.func_71410_x(), true);
	}

	/**
	 * With fullscreen true and the module on, it enters or refreshes borderless; otherwise it goes
	 * to exclusive fullscreen or to the saved window. Both paths then update Minecraft's flags,
	 * size and vsync.
	 */
	private static void change(final Minecraft mc, final boolean fullscreen)
	{
		try {
			if (fullscreen && ClientModule.BORDERLESS.on()) {
				// State is captured only on first activation, so a refresh while active does not
				// overwrite the windowed bounds with the monitor-sized ones.
				if (!active) {
					DisplayMonitors.remember();
					// A windowed start saves the live window and also writes its size into
					// tempDisplayWidth/Height. Otherwise those fields supply the size, clamped to
					// at least 1 pixel.
					if (!mc.func_71372_G()) {
						window = new Rectangle(Display.getX(), Display.getY(),
								Display.getWidth(), Display.getHeight());
						ReflectionHelper.setPrivateValue(Minecraft.class, mc,
								window.width, new String[] {"tempDisplayWidth", "field_71436_X"});
						ReflectionHelper.setPrivateValue(Minecraft.class, mc,
								window.height, new String[] {"tempDisplayHeight", "field_71435_Y"});
					} else {
						final int width = ReflectionHelper.getPrivateValue(Minecraft.class, mc,
								new String[] {"tempDisplayWidth", "field_71436_X"});
						final int height = ReflectionHelper.getPrivateValue(Minecraft.class, mc,
								new String[] {"tempDisplayHeight", "field_71435_Y"});
						window = new Rectangle(Display.getX(), Display.getY(),
								Math.max(1, width), Math.max(1, height));
					}
					resizable = Display.isResizable();
					decoration = System.getProperty(UNDECORATED);
				}
				final Rectangle monitor = DisplayMonitors.target(window);
				// Example: target monitor (1920,0,1920,1080) gives a 1920x1080 undecorated,
				// non-resizable window placed at x=1920, y=0.
				System.setProperty(UNDECORATED, "true");
				Display.setResizable(false);
				Display.setDisplayMode(new DisplayMode(monitor.width, monitor.height));
				Display.setFullscreen(false);
				Display.setLocation(monitor.x, monitor.y);
				active = true;
			} else {
				restoreDecoration();
				Display.setResizable(resizable);
				if (fullscreen) {
					Display.setDisplayMode(Display.getDesktopDisplayMode());
					Display.setFullscreen(true);
				} else {
					// DisplayMonitors.restore may adjust the saved bounds; the result is kept for
					// the next switch.
					window = DisplayMonitors.restore(window);
					Display.setDisplayMode(new DisplayMode(window.width, window.height));
					Display.setFullscreen(false);
					Display.setLocation(window.x, window.y);
				}
				active = false;
			}
			// Both branches end here, so Minecraft's fullscreen state always matches the requested
			// mode before the resize call.
			setFullscreen(mc, fullscreen);
			mc.func_71370_a(Display.getWidth(), Display.getHeight());
			Display.setVSyncEnabled(mc.field_71474_y.field_74352_v);
			mc.func_175601_h();
		} catch (Exception failure) {
			BwLog.LOG.error("Randloses Vollbild konnte nicht umgeschaltet werden", failure);
			restoreDecoration();
			ClientModule.BORDERLESS.set(false);
			active = false;
			try {
				Display.setResizable(resizable);
				// window is null if the failure happened before any bounds were captured; then
				// only resizability and flags are reset.
				if (window != null) {
					window = DisplayMonitors.restore(window);
					Display.setDisplayMode(new DisplayMode(window.width, window.height));
					Display.setFullscreen(false);
					Display.setLocation(window.x, window.y);
				}
				setFullscreen(mc, false);
				mc.func_71370_a(Display.getWidth(), Display.getHeight());
			} catch (Exception recovery) {
				BwLog.LOG.error("Fenstermodus konnte nicht wiederhergestellt werden", recovery);
			}
		}
	}

	/**
	 * Keeps the private field fullscreen (or field_71431_Q) and mc.field_71474_y.field_74353_u in
	 * step with the requested mode.
	 */
	private static void setFullscreen(final Minecraft mc, final boolean fullscreen)
	{
		ReflectionHelper.setPrivateValue(Minecraft.class, mc, fullscreen,
				new String[] {"fullscreen", "field_71431_Q"});
		mc.field_71474_y.field_74353_u = fullscreen;
	}

	private static void restoreDecoration()
	{
		if (decoration == null)
			System.clearProperty(UNDECORATED);
		else
			System.setProperty(UNDECORATED, decoration);
	}

	/**
	 * Picks the screen with the largest overlap; equal overlaps go to the smaller squared centre
	 * distance. Example: window (1800,0,400,300), A(0,0,1920,1080) overlaps 120*300=36000 and
	 * B(1920,0,1920,1080) overlaps 280*300=84000, so B wins. An empty array throws.
	 */
	static Rectangle monitorFor(final Rectangle bounds, final Rectangle[] screens)
	{
		if (screens.length == 0)
			throw new IllegalArgumentException("No monitors");
		Rectangle best = screens[0];
		// Starting at -1 lets a screen with zero overlap win, so with no overlap at all the
		// nearest centre decides.
		long largest = -1L;
		double nearest = Double.MAX_VALUE;
		for (final Rectangle screen : screens) {
			final Rectangle intersection = screen.intersection(bounds);
			// Disjoint rectangles give a negative intersection width or height, which is clamped
			// to 0; the long product cannot overflow.
			final long area = (long) Math.max(0, intersection.width)
					* Math.max(0, intersection.height);
			final double distance = Math.pow(screen.getCenterX() - bounds.getCenterX(), 2)
					+ Math.pow(screen.getCenterY() - bounds.getCenterY(), 2);
			if (area > largest || (area == largest && distance < nearest)) {
				best = screen;
				largest = area;
				nearest = distance;
			}
		}
		// Returns a copy, so callers can change the result without touching the array entry.
		return new Rectangle(best);
	}
}
