package de.dranetor.client.ascy;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.WeatherCityScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;

/**
 * Ascy – der Begleiter-Planet. Eintrag mit Schalter, Im-Menü-Schalter,
 * Größe und den Einstellungen fürs Spiel und das Wetter.
 */
public final class AscyModule extends Module
{

	/** Ascy an/aus – alle anderen Einstellungen hängen an diesem Schalter. */
	public static final BoolSetting ON = new BoolSetting("ascyOn", "Ascy", true);
	/** Ascy im Hauptmenü unten rechts. */
	public static final BoolSetting MENU = new BoolSetting("menu", "Im Menü", true);
	/** Größe im Menü in Prozent (70..160). */
	public static final SliderSetting SIZE = new SliderSetting("size", "Größe im Menü", 70, 160, 5, 100);
	/** Ascy im Spiel schweben lassen (F5). */
	public static final ModeSetting INGAME = new ModeSetting("ingame", "Ascy im Spiel", new String[] {"Aus", "Immer"}, "Immer");
	/** Sprüche im Spiel (kleine Einblendung). */
	public static final BoolSetting LINES = new BoolSetting("lines", "Sprüche", true);
	/** "Mach eine Pause"-Vorschlag nach langer Sitzung. */
	public static final BoolSetting PAUSE = new BoolSetting("pauseHint", "Pausen-Hinweis", true);
	/** Ascy jung halten. */
	public static final BoolSetting YOUNG = new BoolSetting("ascyJungHalten", "Ascy jung halten", false);
	/** Echtes Wetter über Open-Meteo – Regen, Schnee, Gewitter, Nebel, Sonne, Nacht. */
	public static final BoolSetting WEATHER_ON = new BoolSetting("echtesWetter", "Echtes Wetter", false);

	public AscyModule()
	{
		// The id "ascy" and the KOSMETIK category place this entry in the module list.
		super("ascy", "Ascy", "Dein Begleiter: ein kleiner Planet, den du drehen, anklicken und füttern kannst", Category.KOSMETIK);
	}

	@Override
	public String icon()
	{
		return "sparkle";
	}

	@Override
	public void init()
	{
		add(ON.desc("Ascy an oder aus"));
		// The screen open at click time is handed to the Ascy window.
		add(new ButtonSetting("window", "Ascy-Fenster öffnen", () -> Minecraft.func_71410_x()
				.func_147108_a(new AscyScreen(Minecraft.func_71410_x().field_71462_r))).visibleIf(ON::on));
		add(MENU.desc("Ascy unten rechts im Menü (Standard-Aufbau)",
				"Ziehen dreht ihn, Klick freut ihn").visibleIf(ON::on));
		// Shown only under the same condition that inMenu() checks.
		add(SIZE.suffix("%").visibleIf(() -> ON.on() && MENU.on()).sub());
		add(INGAME.desc("Dein aktueller Ascy schwebt neben dir (F5)", "In der Garderobe direkt anlegen oder ablegen").visibleIf(ON::on));
		add(LINES.desc("Ascy sagt im Spiel ab und zu etwas (kleine Einblendung)").visibleIf(ON::on));
		// The second text is shown as an extra line of description.
		add(PAUSE.desc("Nach 2 Stunden am Stück schlägt Ascy einmal eine kurze Pause vor", "Nie während einer Runde").visibleIf(ON::on));
		add(YOUNG.visibleIf(ON::on));
		// The second text tells the user that the city is sent to Open-Meteo.
		add(WEATHER_ON.desc("Das Menü zeigt das echte Wetter an deinem Ort (Regen, Schnee, Gewitter, Nebel, Sonne, Nacht); Ascy passt sich an",
				"Für das Wetter wird deine Stadt an Open-Meteo geschickt – gespeichert wird nur Breite/Länge, grob gerundet, kein GPS").visibleIf(ON::on));
		// The label is a supplier, so it shows the city saved at the moment of drawing.
		add(new ButtonSetting("wetterOrt", "Ort wählen",
				() -> Minecraft.func_71410_x().func_147108_a(new WeatherCityScreen(Minecraft.func_71410_x().field_71462_r)))
				.label(() -> AscyWeather.hasCity() ? "Ort: " + AscyWeather.city() : "Ort wählen")
				.visibleIf(() -> ON.on() && WEATHER_ON.on()).sub());
		// The in-game handler is registered in init, not in the constructor. Its events go through
		// SafeEvents.
		SafeEvents.register(new AscyIngame());
	}

	/**
	 * Soll Ascy im Standard-Menü erscheinen?
	 */
	public static boolean inMenu()
	{
		// Only ON and MENU matter here; the in-game mode and the other switches are not checked.
		return ON.on() && MENU.on();
	}
}
