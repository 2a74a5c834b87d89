/*
 * Declares the settings of a full-screen filter module: a hidden enabled flag, a choice among five
 * effects, and a saturation strength slider. FILES holds one shader name for each EFFECT option,
 * in the same order. The strength slider is shown only while the first option is selected.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

/**
 * Bildfilter fürs ganze Spiel: fünf Shader-Effekte, deren Dateinamen in {@link #FILES} stehen.
 */
public final class ScreenEffects extends Module {

	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
	public static final ModeSetting EFFECT = new ModeSetting("effect", "Effekt",
			new String[] { "Kr\u00e4ftige Farben", "Kantengl\u00e4ttung", "Schwarz-Wei\u00df", "Retro", "Comic" }, "Kr\u00e4ftige Farben");
	/** Stärke der Farb-Sättigung (nur bei &quot;Kräftige Farben&quot;). */
	static final SliderSetting STRENGTH = new SliderSetting("strength", "St\u00e4rke", 10, 90, 5, 50);

	/**
	 * Five names, one for each EFFECT option; the position in this array matches the option's
	 * position in EFFECT.
	 */
	static final String[] FILES = { "color_convolve", "fxaa", "desaturate", "bits", "art" };

	public ScreenEffects() {
		super("screenfx", "Bildfilter", "Kr\u00e4ftige Farben, Kantengl\u00e4ttung, Schwarz-Wei\u00df, Retro und Comic", Category.OPTIK);
	}

	@Override
	public String icon() { return "eye"; }

	@Override
	public void init() {
		bindEnabled(ON::get, ON::set);
		add(EFFECT.desc("Kr\u00e4ftige Farben: h\u00f6here S\u00e4ttigung", "Kantengl\u00e4ttung: glattere Kanten (FXAA)",
				"Schwarz-Wei\u00df", "Retro: grobe Pixel", "Comic: Zeichentrick-Optik"));
		// The slider's visibility is tied to option index 0, so reordering the EFFECT options
		// changes which effect shows it.
		add(STRENGTH.suffix("%").desc("F\u00fcr kr\u00e4ftige Farben").visibleIf(() -> EFFECT.index() == 0));
	}
}
