/*
 * Adds a boxed info panel showing FPS, used and maximum heap memory, and the per-frame drawing
 * cost of HUD elements, read from HudContext.costs() as name/microsecond pairs.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudContext;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.InfoSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/** Shows how much time each HUD element costs per frame, plus the overall FPS/RAM.
 *  The measurement itself lives in {@link de.dranetor.client.core.HudContext}. */
public final class PerfMonitor extends Module {
	public PerfMonitor() { super("perfmonitor", "Leistungs-Monitor", "Zeigt, wie viel Zeit pro Bild jede HUD-Anzeige kostet.", Category.LEISTUNG); }

	@Override public String icon() { return "gauge"; }

	@Override
	public void init() {
		add(new InfoSetting("costs", "Messung", () -> {
			List<String> out = new ArrayList<>();
			Runtime rt = Runtime.getRuntime();
			// Dividing by 1048576 turns bytes into whole MB, truncating; used is total minus free
			// heap.
			long used = (rt.totalMemory() - rt.freeMemory()) / 1048576L, max = rt.maxMemory() / 1048576L;
			out.add("§7FPS §f" + Minecraft.func_175610_ah() + " §7· RAM §f" + used + "/" + max + " MB");
			List<Object[]> c = HudContext.costs();
			double total = 0;
			// Each entry is read as {name, Double microseconds}; the sum covers every entry, not
			// only the eight listed, and prints in ms, e.g. 1500 µs shows as 1.50.
			for (Object[] o : c) total += (Double) o[1];
			out.add("§7" + QolModules.tr("Alle HUD-Anzeigen zusammen: ", "All HUD elements together: ") + "§f" + String.format(Locale.ROOT, "%.2f", total / 1000) + " ms "
					+ QolModules.tr("pro Bild", "per frame"));
			for (int i = 0; i < Math.min(8, c.size()); i++) {
				double us = (Double) c.get(i)[1];
				// Above 300 µs and above 100 µs get warning colours; only the first eight entries
				// appear, in the order costs() returns them.
				String col = us > 300 ? "§h" : (us > 100 ? "§e" : "§g");
				out.add(col + String.format(Locale.ROOT, "%6.0f µs ", us) + "§f" + c.get(i)[0]);
			}
			out.add("§8" + QolModules.tr("Gemessen werden die HUD-Anzeigen (Zeichnen). Im Spiel offen lassen, dann aktualisiert es sich.",
					"Measures the HUD elements (drawing). Keep it open in game and it updates."));
			return out;
		}).boxed());
	}
}
