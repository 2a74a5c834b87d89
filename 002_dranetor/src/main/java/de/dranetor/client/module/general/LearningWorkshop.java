/*
 * Opens a menu of six practice tools plus a Back button. Button ids 10–15 open ActiveLearning,
 * LearningReplay or LearningBenchmarkScreen, each given this screen as its parent so it can return
 * here. Id 1 and the Escape key restore the screen that opened the menu. tr chooses English or
 * German text through Lang.english().
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.RoundButton;
import de.dranetor.client.gui.Theme;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Entry point for local active-practice tools. */
public final class LearningWorkshop {
	private LearningWorkshop() { }

	/**
	 * The German text comes first and the English second.
	 */
	static String tr(String de, String en) { return Lang.english() ? en : de; }

	public static void open(GuiScreen parent) {
		Minecraft.func_71410_x().func_147108_a(new Screen(parent));
	}

	static final class Screen extends GuiScreen {
		private final GuiScreen parent;
		private int x, y, w;

		Screen(GuiScreen parent) { this.parent = parent; }

		/**
		 * The panel is up to 420 px wide but always 16 px narrower than the screen, and it is
		 * centred in a 254 px height. The button list is cleared first because this runs again on
		 * every re-layout. The six tool buttons sit 25 px apart from y+43 down to y+168, leaving
		 * room for the footer text at y+201 above Back at y+221.
		 */
		@Override public void func_73866_w_() {
			w = Math.min(420, field_146294_l - 16);
			x = (field_146294_l - w) / 2;
			y = (field_146295_m - 254) / 2;
			field_146292_n.clear();
			String[] n = {
					LearningWorkshop.tr("Spiegelgegner", "Mirror opponent"),
					LearningWorkshop.tr("Überblicks-Quiz", "Overview quiz"),
					LearningWorkshop.tr("Hilfen abbauen", "Fade the guides"),
					LearningWorkshop.tr("Multitasking-Parcours", "Multitasking course"),
					LearningWorkshop.tr("Siege unter der Lupe", "Wins under the lens"),
					LearningWorkshop.tr("Vorher & Nachher", "Before & after")
			};
			for (int i = 0; i < n.length; i++)
				field_146292_n.add(new RoundButton(10 + i, x + 14, y + 43 + i * 25,
						w - 28, 20, n[i]));
			field_146292_n.add(new RoundButton(1, x + 14, y + 221, w - 28, 20,
					LearningWorkshop.tr("Zurück", "Back")));
		}

		@Override protected void func_146284_a(GuiButton b) {
			// Clicks on disabled buttons are ignored.
			if (!b.field_146124_l) return;
			switch (b.field_146127_k) {
				case 10: ActiveLearning.openMirror(this); break;
				case 11: LearningReplay.openOverview(this); break;
				case 12: ActiveLearning.openFade(this); break;
				case 13: ActiveLearning.openDual(this); break;
				case 14: LearningReplay.openRisk(this); break;
				case 15: field_146297_k.func_147108_a(new LearningBenchmarkScreen(this)); break;
				case 1: field_146297_k.func_147108_a(parent); break;
			}
		}

		@Override protected void func_73869_a(char c, int k) throws java.io.IOException {
			// Key code 1 is Escape, which returns to the parent. Other keys fall through to the
			// default handling.
			if (k == 1) field_146297_k.func_147108_a(parent);
			else super.func_73869_a(c, k);
		}

		@Override public boolean func_73868_f() { return true; }

		/**
		 * Draws the backdrop, window, title and footer first, then super draws the buttons on top.
		 */
		@Override public void func_73863_a(int mx, int my, float pt) {
			Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
			Theme.window(x, y, w, 254, 12, 245);
			Theme.title(LearningWorkshop.tr("Lernwerkstatt", "Learning workshop"), x + 14, y + 14, 1.25f);
			Render.text(Render.trim(LearningWorkshop.tr("In deinem Tempo · Aufnahmen bleiben auf deinem PC",
					"Your pace · Recordings stay on your PC"), w - 28), x + 14, y + 201, 0xFFB3BFD1, false);
			super.func_73863_a(mx, my, pt);
		}
	}
}
