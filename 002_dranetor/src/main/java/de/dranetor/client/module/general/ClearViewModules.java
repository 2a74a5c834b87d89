/*
 * Bundles several display modules in the OPTIK category, and each keeps its on/off state in a
 * hidden BoolSetting. Four of them cancel one overlay type in a Forge render event while they are
 * on. The other two act on each END client tick: while on, they overwrite a client option,
 * capturing its prior value the first time. On the first tick after being switched off, they write
 * that value back. Every module's init binds its enabled state to the setting and passes the
 * module to SafeEvents.register so its @SubscribeEvent methods are hooked up.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderBlockOverlayEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Sichtverbesserung: Overlays unterdrücken und visuelle Details reduzieren. */
public final class ClearViewModules {

	/**
	 * The private constructor prevents instances; only the nested module classes are used.
	 */
	private ClearViewModules() {}

	/** Einfaches Sichtmodul: {@code id} = Einstellungs-ID, registriert sich mit GUI-Icon {@code eye} im {@code OPTIK}-Panel. */
	abstract static class Simple extends Module {

		/** Gespeicherter Ein/Aus-Zustand, in der GUI versteckt. */
		final BoolSetting on = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

		/**
		 * Every subclass ends up in Category.OPTIK, so all of these modules share one panel.
		 */
		Simple(String id, String name, String desc) {
			super(id, name, desc, Category.OPTIK);
		}

		@Override
		public String icon() {
			return "eye";
		}

		@Override
		public void init() {
			// Ties the module's enabled state to the hidden setting, so toggling the module reads
			// and writes the persisted flag.
			bindEnabled(on::get, on::set);
			// Subclasses inherit this registration, so their event methods only receive events
			// once init has run.
			SafeEvents.register(this);
		}

	}

	/** Keinen Kürbis-Overlay über dem Gesichtsfeld haben. */
	public static final class NoPumpkin extends Simple {

		public NoPumpkin() {
			super("nopumpkin", "Kürbis-Overlay aus", "Mit Kürbis auf dem Kopf trotzdem freie Sicht");
		}

		@SubscribeEvent
		public void onOverlay(RenderGameOverlayEvent.Pre e) {
			// Cancelling the Pre event for HELMET skips only that element for this frame, and the
			// check repeats on every frame.
			if (on.on() && e.type == RenderGameOverlayEvent.ElementType.HELMET)
				e.setCanceled(true);
		}

	}

	/** Keine Wasser-Textur vor den Augen unter Wasser. */
	public static final class NoWaterOverlay extends Simple {

		public NoWaterOverlay() {
			super("nowateroverlay", "Wasser-Overlay aus", "Keine Wasser-Textur vor den Augen unter Wasser");
		}

		@SubscribeEvent
		public void onBlockOverlay(RenderBlockOverlayEvent e) {
			// NoBlockOverlay listens to the same event type, and each module cancels only its own
			// overlay type, so the two work independently.
			if (on.on() && e.overlayType == RenderBlockOverlayEvent.OverlayType.WATER)
				e.setCanceled(true);
		}

	}

	/** Keine Block-Textur im Bild, wenn der Kopf im Block steckt. */
	public static final class NoBlockOverlay extends Simple {

		public NoBlockOverlay() {
			super("noblockoverlay", "Erstickungs-Overlay aus", "Keine Block-Textur im Bild, wenn dein Kopf in einem Block steckt");
		}

		@SubscribeEvent
		public void onBlockOverlay(RenderBlockOverlayEvent e) {
			// Only the BLOCK overlay is cancelled, so the water and other block overlays still
			// render.
			if (on.on() && e.overlayType == RenderBlockOverlayEvent.OverlayType.BLOCK)
				e.setCanceled(true);
		}

	}

	/** Kein Portal-Effekt im Gesichtsfeld. */
	public static final class NoPortalOverlay extends Simple {

		public NoPortalOverlay() {
			super("noportal", "Portal-Effekt aus", "Kein lila Wabern im Bild, wenn du in einem Portal stehst");
		}

		@SubscribeEvent
		public void onOverlay(RenderGameOverlayEvent.Pre e) {
			// PORTAL is the only element skipped; all other HUD elements pass through.
			if (on.on() && e.type == RenderGameOverlayEvent.ElementType.PORTAL)
				e.setCanceled(true);
		}

	}

	/** Schatten unter Spielern und Items weg; der ursprüngliche Wert wird beim Ausschalten wiederhergestellt. */
	public static final class NoShadows extends Simple {

		/**
		 * Null means the module is not intervening; a non-null value is the option's value from
		 * just before the module first forced it.
		 */
		private Boolean saved;

		public NoShadows() {
			super("noshadows", "Schatten aus", "Keine Schatten unter Spielern und Items, mehr FPS");
		}

		@SubscribeEvent
		public void onTick(TickEvent.ClientTickEvent e) {
			Minecraft mc = Minecraft.func_71410_x();
			// Acting only in the END phase means the option is touched once per tick rather than
			// once for each phase.
			if (e.phase != TickEvent.Phase.END)
				return;
			if (on.on()) {
				// Capturing only while saved is null keeps later ticks from replacing the original
				// value with the forced false.
				if (saved == null)
					saved = mc.field_71474_y.field_181151_V;
				mc.field_71474_y.field_181151_V = false;
			} else if (saved != null) {
				mc.field_71474_y.field_181151_V = saved;
				saved = null;
			}
		}

	}

	/** Wolken-Stufe frei wählbar; {@code saved} hält den ursprünglichen Wert, solange das Modul eingreift,
	    und ist {@code null}, wenn nicht eingegriffen wird. */
	public static final class NoClouds extends Simple {

		/**
		 * The array order sets the index written to the option, so "Aus" gives 0, "Schnell" gives
		 * 1 and "Fancy" gives 2. "Aus" is the default.
		 */
		private static final String[] MODES = { "Aus", "Schnell", "Fancy" };
		private final ModeSetting mode = (ModeSetting) new ModeSetting("quality", "Wolken", MODES, MODES[0])
				.desc("Aus: keine Wolken, mehr FPS",
						"Schnell: flache Wolken, etwas mehr FPS",
						"Fancy: volle Wolken wie Standard");
		private Integer saved;

		public NoClouds() {
			super("noclouds", "Wolken", "Lege selbst fest, wie die Wolken am Himmel aussehen");
		}

		@Override public void init() {
			// super.init runs first so the binding and event registration also apply to this
			// module, and then the mode setting is added.
			super.init();  add(mode);
		}

		@SubscribeEvent
		public void onTick(TickEvent.ClientTickEvent e) {
			Minecraft mc = Minecraft.func_71410_x();
			if (e.phase != TickEvent.Phase.END)
				return;
			if (on.on()) {
				if (saved == null)
					saved = mc.field_71474_y.field_74345_l;
				// The chosen index is written on every tick while on; picking "Fancy", for
				// example, writes 2 until the module is switched off and the saved value returns.
				mc.field_71474_y.field_74345_l = mode.index();
			} else if (saved != null) {
				mc.field_71474_y.field_74345_l = saved;
				saved = null;
			}
		}

	}

}
