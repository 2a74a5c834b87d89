/*
 * A HUD module whose text comes from a supplier. refresh() pulls the string, splits it into lines
 * through HudTextValues and caches them. lines() serves that cache, or a one-line preview in edit
 * mode. Each module also carries its own HudLayout, scale and background sliders, and display
 * toggles.
 */
package de.dranetor.modern.core;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.List;
import java.util.function.Supplier;

public class HudModule extends ModernModule {
	private final Supplier<String> source;
	private String text = ""; private String raw = ""; private boolean lastLabels = true; private List<String> lines = List.of();
	private final List<String> preview;
	public final HudLayout layout;
	public final SliderSetting scale;
	public final SliderSetting background;
	public final ToggleSetting box = add(new ToggleSetting("box", "Kasten", true));
	public final ToggleSetting shadow = add(new ToggleSetting("shadow", "Textschatten", true));
	public final ToggleSetting labels = add(new ToggleSetting("labels", "Beschriftung", true));
	public final ModeSetting color = add(new ModeSetting("color", "Wertfarbe", new String[]{"Weiß", "Akzent", "Grün", "Gelb", "Aqua", "Rot"}, "Weiß"));

	public HudModule(String id, String name, String description, boolean enabled, int index, Supplier<String> source) {
		// Stacks the default positions: index 0 sits at y 0.02 and index 2 at 0.02+2*0.055 = 0.13,
		// each at x 0.03.
		this(id, name, description, enabled, new HudLayout(0.03f, .02f + index*.055f, 0, 0), source);
	}
	protected HudModule(String id, String name, String description, boolean enabled, HudLayout position, Supplier<String> source) {
		super(id, name, description, Category.HUD, enabled);
		this.source = source;
		layout = position;
		scale = add(new SliderSetting("hud_"+id+"_scale", "HUD-Größe", 50.0, 200.0, 5.0, 100.0).suffix("%"));
		background = add(new SliderSetting("hud_"+id+"_bg", "HUD-Hintergrund", 0.0, 100.0, 5.0, 100.0).suffix("%"));
		preview = List.of(name + " · Vorschau");
	}
	public String text() { return text; }
	/**
	 * When the text is empty in edit mode, the preview line is shown so the element can still be
	 * placed.
	 */
	public List<String> lines(boolean edit) { return edit && lines.isEmpty() ? preview : lines; }
	/**
	 * Turns slider percent into a factor, e.g. 150 gives 1.5.
	 */
	public float scale() { return (float) scale.value()/100f; }
	/**
	 * Re-splits only when the source string or the labels toggle has changed since the last call;
	 * text joins the cached lines with newlines.
	 */
	public void refresh() { String value=source.get(); if(value.equals(raw)&&lastLabels==labels.on()) return; raw=value; lastLabels=labels.on(); lines=HudTextValues.lines(value,lastLabels); text=String.join("\n",lines); }
}
