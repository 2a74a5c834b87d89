/*
 * Shows the player's speed as one HUD line in blocks per second or km/h, smoothed across
 * successive calls to lines().
 */
package de.dranetor.client.module.general;

import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

public final class Speed extends SimpleHudModule {

	private final BoolSetting vertical =
		new BoolSetting("vertical", "Auch senkrecht", false);
	private final ModeSetting unit = new ModeSetting("unit", "Einheit",
		new String[] { "Blöcke/s", "km/h" }, "Blöcke/s");

	/**
	 * Smoothed value, kept between lines() calls.
	 */
	private double shown;

	public Speed() {
		super("speed", "Geschwindigkeit",
			"Wie schnell du dich bewegst", false, .03f, .3f);
	}

	@Override public String icon() { return "speed"; }

	@Override protected void extraSettings() {
		add(unit);
		add(vertical.desc("Fallen und Springen mitzählen"));
	}

	private String text(double bps) {
		boolean kmh = unit.index() == 1;
		// km/h is blocks per second times 3.6, shown with two decimals in German format, so 5.61
		// becomes 20,20 km/h.
		return label("Tempo") + String.format(Locale.GERMANY, "%.2f",
			kmh ? bps * 3.6 : bps) + (kmh ? " km/h" : " b/s");
	}

	@Override protected List<String> lines() {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g == null) return Collections.emptyList();
		double dx = mc.field_71439_g.field_70165_t
				- mc.field_71439_g.field_70142_S;
		double dz = mc.field_71439_g.field_70161_v
				- mc.field_71439_g.field_70136_U;
		double dy = vertical.on() ? mc.field_71439_g.field_70163_u
				- mc.field_71439_g.field_70137_T : 0;
		// Distance from the previous-position fields, times 20 ticks per second; dy counts only
		// when vertical is on.
		double bps = Math.sqrt(dx * dx + dy * dy + dz * dz) * 20;
		// Glättung der angezeigten Geschwindigkeit.
		shown += (bps - shown) * .15;
		// Each call moves shown 15% toward the new value; from 0 toward a steady 5 it shows 0.75,
		// then 1.39. Values under 0.01 print as 0.
		return Collections.singletonList(text(shown < 0.01 ? 0 : shown));
	}

	/**
	 * A fixed sample value, so the preview works without a player.
	 */
	@Override protected List<String> preview() {
		return Collections.singletonList(text(5.61));
	}
}
