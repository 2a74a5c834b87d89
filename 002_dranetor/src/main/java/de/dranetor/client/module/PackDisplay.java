/*
 * Builds the resource-pack HUD lines: one labelled line per selected pack, or a single Default
 * line when the list is empty, plus a fixed sample line for the preview.
 */
package de.dranetor.client.module;

import de.dranetor.client.module.general.SimpleHudModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.ResourcePackRepository;

/** Shows the names of the currently selected resource packs. */
public final class PackDisplay extends SimpleHudModule {

	public PackDisplay() {
		super("packdisplay", "Pack-Anzeige", "Zeigt dein aktives Texturenpaket", false, 0.03f, 0.36f);
	}

	@Override
	protected List<String> lines() {
		List<String> out = new ArrayList<>();
		List<ResourcePackRepository.Entry> packs = Minecraft.func_71410_x().func_110438_M().func_110613_c();
		if (packs.isEmpty())
			out.add(label("Pack") + "Default");
		for (int i = packs.size() - 1; i >= 0; i--) // top-most selected pack first
			out.add(label("Pack") + packs.get(i).func_110515_d().replaceAll("(?i)\\.zip$", ""));
		return out;
	}

	@Override
	protected List<String> preview() {
		return Collections.singletonList(label("Pack") + "§bBlue 16x");
	}
}
