/*
 * Shows the GravityLab activity screen: it lets the player pick a mode and start it, or, while an
 * activity runs, shows its status with Continue and End buttons. The buttons are rebuilt from the
 * current GravityLab session on each init, and a tick refresh keeps the Continue button's enabled
 * state in step with session readiness.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.RoundButton;
import de.dranetor.client.gui.Theme;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Auswahl- und Statusbildschirm für GravityLab. */
public final class GravityLabScreen extends GuiScreen {
	/**
	 * The selection defaults to MOON, but init replaces it with the running session's mode, so
	 * reopening the screen during an activity shows that mode.
	 */
	private final GuiScreen parent; private GravityRules.Mode selected = GravityRules.Mode.MOON;
	private int x, y, w;
	public GravityLabScreen(GuiScreen parent) { this.parent = parent; }
	@Override public void func_73866_w_() {
		// The panel is at most 420 wide with an 8-pixel margin each side, and is centred for its
		// fixed height of 214.
		w = Math.min(420, this.field_146294_l - 16); x = (this.field_146294_l - w)/2; y = (this.field_146295_m - 214)/2;
		field_146292_n.clear();
		GravityLab.Session s = GravityLab.state(); if (s != null) selected = s.mode;
		// Mode buttons appear only when no activity is active; their ids are 10 plus the mode
		// ordinal, matching the 10 to 12 range handled in the click code, and the selected mode
		// gets a marker prefix.
		if (!GravityLab.active()) for (int i = 0; i < GravityRules.Mode.values().length; i++) field_146292_n.add(new RoundButton(10 + i, x+14, y+43+i*25, w-28, 20, (selected == GravityRules.Mode.values()[i] ? "› " : "") + GravityLab.title(GravityRules.Mode.values()[i])));
		// The widths split the row as 14 + bw + 6 + bw + 14 = w; for w = 420, bw is 193 and the
		// second button starts at x+213. While active, Continue stays disabled until the session
		// reports ready.
		int bh = 20, bw = (w-34)/2; GuiButton start = new RoundButton(1, x+14, y+180, bw, bh, GravityLab.active() ? GravityLab.tr("Weiter", "Continue") : GravityLab.tr("Starten", "Start")); start.field_146124_l = !GravityLab.active() || (s != null && s.ready); field_146292_n.add(start);
		field_146292_n.add(new RoundButton(2, x+20+bw, y+180, bw, bh, GravityLab.active() ? GravityLab.tr("Beenden", "End activity") : GravityLab.tr("Zurück", "Back")));
	}
	/**
	 * Disabled buttons are ignored, so an unready Continue does nothing.
	 */
	@Override protected void func_146284_a(GuiButton b) { if (!b.field_146124_l) return;
		// Init is rerun so the marker moves to the newly chosen mode.
		if (b.field_146127_k >= 10 && b.field_146127_k <= 12) { selected = GravityRules.Mode.values()[b.field_146127_k-10]; func_73866_w_(); }
		else if (b.field_146127_k == 1) { if (GravityLab.active()) field_146297_k.func_147108_a(null); else GravityLab.start(selected); }
		else if (b.field_146127_k == 2) { GravityLab.stop(); field_146297_k.func_147108_a(parent); }
	}
	/**
	 * Readiness can change after init, so each tick re-enables Continue once the session is ready.
	 */
	@Override public void func_73876_c() { for (GuiButton b : field_146292_n) if (b.field_146127_k == 1 && GravityLab.active()) { GravityLab.Session s = GravityLab.state(); b.field_146124_l = s != null && s.ready; } }
	/**
	 * Key code 1 (Escape) closes to the game while active, otherwise it returns to the parent
	 * screen.
	 */
	@Override protected void func_73869_a(char c, int k) throws IOException { if (k == 1) field_146297_k.func_147108_a(GravityLab.active() ? null : parent); else super.func_73869_a(c,k); }
	@Override public boolean func_73868_f() { return false; }
	@Override public void func_73863_a(int mx, int my, float pt) {
		Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D); Theme.window(x, y, w, 214.0F, 12.0F, 245); Theme.title(GravityLab.tr("Schwerkraft-Labor", "Gravity lab"), x+14, y+14, 1.25F);
		GravityLab.Session s = GravityLab.state();
		if (GravityLab.active()) {
			Render.text(GravityLab.title(selected), x+14, y+49, 0xFFF4F6FB, false);
			// The checks run in order: no session reads as closing, then not ready, then finished,
			// then the ongoing message; the text wraps at the panel's inner width with 13 pixels
			// per line.
			String status = s == null ? GravityLab.tr("Labor wird beendet …", "Closing the lab …") : !s.ready ? GravityLab.tr("Die lokale Strecke wird vorbereitet …", "Preparing the local course …") : s.finished ? GravityLab.tr("Geschafft! Kehre zur Insel zurück, wann du möchtest.", "Complete! Return to the island whenever you like.") : GravityLab.tr("Deine Übung bleibt aktiv, bis du sie beendest.", "Your activity stays active until you end it."); int yy = y+76; for (String line : Render.wrap(status, w-28)) { Render.text(line, x+14, yy, 0xFFB3BFD1, false); yy += 13; }
			Render.text(Render.trim(GravityLab.tr("Rücktaste öffnet dieses Menü.", "Backspace opens this menu."), w-28), x+14, y+133, 0xFFB3BFD1, false);
		} else {
			// Any mode other than MOON and PADS falls through to the REVERSE text.
			String desc = selected == GravityRules.Mode.MOON ? GravityLab.tr("Höher springen und auf Gold landen.", "Jump higher and land on gold.") : selected == GravityRules.Mode.PADS ? GravityLab.tr("Drei grüne Felder berühren und die Landung steuern.", "Touch three green pads and control your landing.") : GravityLab.tr("Aufwärts zur Decke, danach zurück zum Boden.", "Fall up to the ceiling, then back to the floor.");
			Render.text(Render.trim(desc, w-28), x+14, y+124, 0xFFB3BFD1, false); Render.text(Render.trim(GravityLab.tr("Nur lokale Physik · Kamera bleibt aufrecht.", "Local physics only · Camera stays upright."), w-28), x+14, y+143, 0xFFB3BFD1, false); Render.text(Render.trim(GravityLab.tr("Dein Tempo zählt. Pausen sind jederzeit möglich.", "Go at your own pace. Take a break whenever you like."), w-28), x+14, y+158, 0xFFB3BFD1, false);
		}
		// The superclass draws the buttons last, so they sit on top of the window.
		super.func_73863_a(mx, my, pt);
	}
}
