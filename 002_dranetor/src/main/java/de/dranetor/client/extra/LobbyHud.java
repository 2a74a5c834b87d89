/*
 * Draws a background panel with an accent bar showing the lobby rating from LobbyRating: a level
 * line with average stats, and optionally the first listed threat. Width and height are derived
 * from the same line array render() uses, so the layout adapts to one or two lines; preview mode
 * uses fixed sample text.
 */
package de.dranetor.client.extra;

import de.dranetor.client.core.HudElement;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.module.LobbyModule;
import de.dranetor.client.stats.util.Fmt;

import net.minecraft.client.Minecraft;

public final class LobbyHud extends HudElement {

	public LobbyHud() {
		super("lobby", "Lobby-Einschätzung", 0.5f, 0.08f, 0, 0);
	}

	@Override
	public boolean shouldRender() {
		Minecraft mc = Minecraft.func_71410_x();
		// A negative level means there is nothing to show.
		return LobbyModule.ENABLED.on() && LobbyModule.HUD.on() && mc.field_71462_r == null
				&& LobbyRating.inWaitingLobby(mc) && LobbyRating.get().current().level >= 0;
	}

	@Override
	public boolean isEditable() {
		// Does not depend on the lobby state, so the element stays editable with its preview lines
		// outside a waiting lobby.
		return LobbyModule.ENABLED.on() && LobbyModule.HUD.on();
	}

	private static String[] lines(boolean preview) {
		if (preview)
			return new String[] {"§7Lobby: §cSchwer §8(Ø 3.42 FKDR, 6/8)", "§7Top: §cBeispiel §7(8.10)"};
		LobbyRating.Result r = LobbyRating.get().current();
		String a = "§7Lobby: " + LobbyRating.LEVEL_COL[r.level] + LobbyRating.LEVELS[r.level] + " §8(" +
				(r.starOnly ? "Ø " + Math.round(r.avgStar) + "✫" : "Ø " + Fmt.two(r.avgFkdr) + " FKDR, " + r.loaded + "/" + r.total) + ")";
		// Only the first threat is shown; with none, the second line is left out.
		String b = r.threats.isEmpty() ? "" : "§7Top: " + r.threats.get(0);
		return b.isEmpty() ? new String[] {a} : new String[] {a, b};
	}

	@Override
	public boolean hasBackground() {
		return true;
	}

	@Override
	public int width(boolean preview) {
		int w = 0;
		for (String l : lines(preview))
			w = Math.max(w, Render.width(l));
		// 7 px padding per side, matching the x + 7 text offset in render().
		return w + 14;
	}

	@Override
	public int height(boolean preview) {
		// 10 px per line plus 6, so two lines give 26.
		return lines(preview).length * 10 + 6;
	}

	@Override
	public void render(float x, float y, boolean preview) {
		String[] l = lines(preview);
		// h repeats height()'s formula and must change with it.
		int w = width(preview), h = l.length * 10 + 6;
		panel(x, y, w, h, Theme.r(5f), bg(0x96));
		Render.accentBar(x, y, w, h, Theme.r(5f), Theme.accent(), Theme.accent2());
		for (int i = 0; i < l.length; i++)
			Render.text(l[i], x + 7, y + 4 + i * 10, 0xFFFFFFFF, true);
	}
}
