package de.dranetor.client.module.general;

import de.dranetor.client.ascy.AscyWeather;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.WeatherCityScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Arrays;
import java.util.Collections;

import net.minecraft.client.Minecraft;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * „Echter Himmel": Uhrzeit, Mondphase und Wetter der gewählten Stadt, nur auf dem eigenen Bildschirm.
 *
 * <ul>
 *   <li><b>Uhrzeit &amp; Mondphase</b> – {@link SkyClock} rechnet die echte Zeit in Weltzeit um.</li>
 *   <li><b>Wetter</b> – Open-Meteo (siehe {@link AscyWeather}). Regnet es dort, regnet es hier;
 *       Schnee und Gewitter ebenso.</li>
 * </ul>
 *
 * <p>Zeit und Wetter werden nur für das laufende Bild gesetzt und danach wiederhergestellt.
 */
public final class WorldSky extends Module {

	public WorldSky() {
		super("worldsky", "Echter Himmel", "Uhrzeit, Mondphase und Wetter deiner gewählten Stadt – nur bei dir",
				Category.OPTIK);
	}

	/**
	 * Hidden setting that holds the on/off state; init() binds it as the module's enabled flag.
	 */
	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

	static final BoolSetting CLOCK = new BoolSetting("clock", "Echte Uhrzeit & Mondphase", true);
	static final BoolSetting WEATHER = new BoolSetting("weather", "Wetter der gewählten Stadt", true);

	/** Die Welt, deren Zeit und Wetter wir im aktuellen Bild verändert haben. */
	private World drawn;
	/**
	 * World time saved before this frame's change. restore() writes it back.
	 */
	private long time;
	private final float[] previous = new float[4];

	/** Zustand für {@link #temperature}/{@link #precipitationAllowed} – nur gesetzt, solange hier echtes Wetter läuft. */
	private static boolean snow, precipitation;

	@Override
	public void init() {
		bindEnabled(ON::get, ON::set);
		add(CLOCK);
		add(WEATHER);
		add(new ButtonSetting("city", "Stadt wählen", () -> Minecraft.func_71410_x()
				.func_147108_a(new WeatherCityScreen(Minecraft.func_71410_x().field_71462_r))));
		add(new InfoSetting("source", "Wetter", () -> Arrays.asList(
				AscyWeather.hasCity() ? AscyWeather.city() : Lang.tr("Zuerst eine Stadt wählen", "Choose a city first"),
				Lang.tr("Wetter: Open-Meteo · nur die gewählte Stadt wird abgefragt.", "Weather: Open-Meteo · only your chosen city is queried.")
		)).boxed());
		add(new InfoSetting("forecast", "Status", () -> Collections.singletonList(
				AscyWeather.freshForecast()
						? Lang.tr("Aktuelle Wetterdaten vorhanden.", "Current weather data available.")
						: Lang.tr("Warte auf Wetterdaten; der bisherige Himmel bleibt.", "Waiting for weather data; keeping the existing sky.")
		)));
		SafeEvents.register(this);
	}

	/** Holt im Spieltick bei Bedarf neue Wetterdaten, solange eine Welt geladen ist. */
	@SubscribeEvent
	public void tick(TickEvent.ClientTickEvent event) {
		if (event.phase == TickEvent.Phase.END && ON.on() && Minecraft.func_71410_x().field_71441_e != null)
			AscyWeather.fetchIfNeeded(true);
	}

	/**
	 * Setzt zu Beginn jedes Bilds Zeit und Wetter der Oberwelt; am Ende des Bilds
	 * wird alles wiederhergestellt.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void frame(TickEvent.RenderTickEvent event) {
		if (event.phase == TickEvent.Phase.END) {
			restore();
			return;
		}
		// Undo any change still active from the last frame before reading the world again.
		// Otherwise the changed time and weather would be saved as the originals.
		restore();
		Minecraft mc = Minecraft.func_71410_x();
		// Only the dimension with id 0 is changed, and only with a chosen city and fresh forecast
		// data. Otherwise the existing sky stays.
		if (!ON.on() || mc.field_71441_e == null || mc.field_71441_e.field_73011_w.func_177502_q() != 0
				|| !AscyWeather.hasCity() || !AscyWeather.freshForecast())
			return;

		// Remember which world was changed, so restore() still reaches it after the module is
		// turned off or the world is swapped.
		drawn = mc.field_71441_e;
		time = drawn.func_72820_D();
		// Regen- und Gewitterstärke sichern, damit restore() sie zurücksetzen kann.
		previous[0] = drawn.field_73003_n;
		previous[1] = drawn.field_73004_o;
		previous[2] = drawn.field_73018_p;
		previous[3] = drawn.field_73017_q;

		if (CLOCK.on())
			drawn.func_72877_b(SkyClock.ticks(System.currentTimeMillis(), AscyWeather.utcOffsetSeconds()));
		// Weather is skipped while NoWeather.ON is on, so that module's setting wins.
		if (WEATHER.on() && !NoWeather.ON.on()) {
			int kind = AscyWeather.category();
			// Kind 5 counts as snow, kinds 4, 5 and 6 count as precipitation, and only kind 6 gets
			// the second value set to 1. Every other kind sets both to 0.
			snow = kind == 5;
			precipitation = kind == 4 || snow || kind == 6;
			drawn.func_72894_k(precipitation ? 1f : 0f);
			drawn.func_147442_i(kind == 6 ? 1f : 0f);
		}
	}

	/** Temperatur für das Wetter-Zeichnen: bei echtem Schnee kalt, bei echtem Regen mild, sonst unverändert. */
	public static float temperature(float original) {
		// Snow is only checked when precipitation is set. Snow gives -0.5, rain gives 0.8, and
		// with no real weather the caller's value passes through.
		return precipitation ? snow ? -0.5f : 0.8f : original;
	}

	/** Erlaubt Niederschlag, solange hier echtes Regen- oder Schneewetter läuft. */
	public static boolean precipitationAllowed(boolean original) {
		return precipitation || original;
	}

	/** Zeit und Wetter der Welt zurücksetzen, auf der wir gerade zeichnen – egal, ob das Modul gerade noch an ist. */
	private void restore() {
		// Clear the static flags first so temperature() and precipitationAllowed() fall back to
		// the original values, even when no world was changed.
		precipitation = snow = false;
		if (drawn == null) return;
		drawn.func_72877_b(time);
		drawn.field_73003_n = previous[0];
		drawn.field_73004_o = previous[1];
		drawn.field_73018_p = previous[2];
		drawn.field_73017_q = previous[3];
		// Clearing drawn makes a second restore() in the same frame do nothing.
		drawn = null;
	}

	@Override
	protected void onDisable() {
		restore(); // greifen wir gar nicht mehr ein, muss die Weltzeit auch wieder stimmen
	}
}
