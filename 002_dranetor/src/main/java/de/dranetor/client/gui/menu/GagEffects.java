/*
 * Draws and triggers the menu's hidden gags, while their timers live in GagState.SESSION. frame
 * must run once per frame before logo: it clears the logo-drawn flag, feeds mouse motion into the
 * Sakura wind, empties the coffee and sticks Ascy into a corner. The other methods read the
 * timestamps against the current time. Most gags run for a fixed window, checked with
 * GagState.active, and animations fall back to 0 or a still image when Design.animations() is off.
 */
package de.dranetor.client.gui.menu;

import de.dranetor.client.ascy.AscyPose;
import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.gui.DeveloperRoomScreen;
import de.dranetor.client.module.general.GagState;
import de.dranetor.client.module.general.Geheim;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/**
 * Die versteckten Gag-Effekte des Menues. Der Zustand liegt in {@link GagState#SESSION}, hier wird nur gezeichnet
 * und ausgeloest.
 */
public final class GagEffects {
	public static final GagState STATE = GagState.SESSION;

	/**
	 * -1 means "not yet happened". A lastMouseAt of -1 keeps the first frame from producing wind
	 * without an earlier mouse position.
	 */
	private static long lastMouseAt = -1, birthdayAt = -1, midnightAt = -1;
	private static float mouseX, mouseY, cornerX = 65, cornerY = 65;
	private static float logoX, logoY, logoSize;
	private static boolean logoDrawn;

	private GagEffects() {
	}

	static void search(String text) {
		long now = System.currentTimeMillis();
		// Only a timestamp equal to this call's now belongs to a gag this search just started, so
		// older gags get no second reaction.
		if (!STATE.search(text, Design.mood().base, now)) return;
		if (STATE.waveAt == now) AscyWidget.MENU.brain.show(6, 2000);
		if (STATE.matrixAt == now) UiSound.play("geheim_glitch");
	}

	/** Pro Frame: Wind per Mausbewegung in Sakura, leerer Kaffee, Ascy klebt beim Ziehen in eine Ecke. */
	static void frame(float mx, float my, float w, float h) {
		long now = System.currentTimeMillis();
		// Cleared every frame so clickLogo only accepts clicks while logo() has drawn the logo
		// since this call.
		logoDrawn = false;
		if ("Sakura".equals(Design.mood().base) && lastMouseAt >= 0 && Design.animations())
			STATE.wind(mx - mouseX, my - mouseY, now - lastMouseAt, now);
		// The position is stored even outside Sakura, so the next wind delta always covers just
		// one frame.
		mouseX = mx;
		mouseY = my;
		lastMouseAt = now;

		if (STATE.coffee("Kaffee".equals(Design.mood().base), now))
			AscyWidget.MENU.brain.say(Geheim.gag("kaffee_leer"), 5000);
		// Both coordinates must lie within 60 px of an edge, so only the four corners count.
		// STATE.stick decides whether the gag fires.
		if (AscyWidget.MENU.dragging() && (mx < 60 || mx > w - 60) && (my < 60 || my > h - 60)
				&& STATE.stick(now)) {
			// Snaps to 65 px from the nearer edges, e.g. mx=1250 with w=1280 gives cornerX=1215.
			cornerX = mx < w / 2f ? 65 : w - 65;
			cornerY = my < h / 2f ? 65 : h - 65;
			AscyWidget.MENU.brain.say(Geheim.gag("klebrig"), 3000);
		}
	}

	/** Ascy bleibt 1,5 s in der Ecke kleben und wackelt nach der ersten Sekunde um 8 px. */
	static float ascyX(float normal) {
		long now = System.currentTimeMillis();
		if (!GagState.active(STATE.stickyAt, 1500, now)) return normal;
		long elapsed = now - STATE.stickyAt;
		// sin(elapsed·0.05) repeats every ~126 ms, giving a fast ±8 px shake during the last half
		// second.
		return cornerX + (Design.animations() && elapsed > 1000
				? (float) Math.sin(elapsed * 0.05d) * 8f : 0f);
	}

	static float ascyY(float normal) {
		return GagState.active(STATE.stickyAt, 1500, System.currentTimeMillis()) ? cornerY : normal;
	}

	public static boolean coffeeEmpty() {
		return STATE.coffeeAtTriggered();
	}

	public static boolean matrixRed() {
		return "Matrix".equals(Design.mood().base)
				&& GagState.active(STATE.matrixAt, 3000, System.currentTimeMillis());
	}

	public static float sunset() {
		return Design.animations() ? GagState.sunset(STATE.sunAt, System.currentTimeMillis()) : 0f;
	}

	/** Windimpuls, der zwei Sekunden an- und abschwillt; ohne Animationen 0. */
	public static float wind(boolean horizontal) {
		long now = System.currentTimeMillis();
		if (!Design.animations() || !GagState.active(STATE.windAt, 2000, now)) return 0f;
		// t runs 0..1 over two seconds, and sin(t·π) peaks at t=0.5, giving full strength at 1000
		// ms.
		float t = (now - STATE.windAt) / 2000f;
		return (horizontal ? STATE.windX : STATE.windY) * (float) Math.sin(t * Math.PI);
	}

	static void sunHit(float x, float y, float r) {
		// The box is 2r wide but only r tall, from y-r to y, so just the upper half of the sun is
		// clickable.
		Ui.hit(x - r, y - r, r * 2, r, () -> {
			if (STATE.sunClick(System.currentTimeMillis())) UiSound.play("geheim_synth");
		});
	}

	static void versionHit(float x, float y, float w, float h) {
		Ui.hit(x, y, w, h, () -> {
			if (GuiScreen.func_146272_n())
				MenuOpener.openNextTick(new DeveloperRoomScreen(Minecraft.func_71410_x().field_71462_r));
		});
	}

	/** Merkt sich die Logo-Flaeche fuer Klicks; nach einem Logo-Klick fallen zwei Winkel ins Logo. */
	static void logo(float x, float y, float size) {
		logoDrawn = true;
		logoX = x;
		logoY = y;
		logoSize = size;
		// Bounds are recorded before this early return, so the logo stays clickable when no
		// animation runs.
		if (!GagState.active(STATE.logoAt, 2400, System.currentTimeMillis())) return;
		float t = (System.currentTimeMillis() - STATE.logoAt) / 2400f;
		Gfx.rect(x, y, size, size, size * .32f, MenuTheme.bg0);
		for (int i = 0; i < 2; i++) {
			// |sin(3πt)| bounces three times while (1-t) shrinks them, e.g. at t=1/6 the drop is
			// 22·5/6 ≈ 18 px.
			float fall = Design.animations()
					? (float) Math.abs(Math.sin(t * Math.PI * 3)) * (1 - t) * 22f : 0f;
			float cy = y + size * (.32f + i * .28f) + fall;
			Gfx.line(x + size * .22f, cy + size * .12f, x + size * .5f, cy - size * .12f, 3f, MenuTheme.acc);
			Gfx.line(x + size * .5f, cy - size * .12f, x + size * .78f, cy + size * .12f, 3f, MenuTheme.acc);
		}
	}

	static boolean clickLogo(float x, float y) {
		// The edges are inclusive. Returning true tells the caller the click was taken by the
		// logo.
		if (!logoDrawn || x < logoX || x > logoX + logoSize || y < logoY || y > logoY + logoSize) return false;
		STATE.logoClick(System.currentTimeMillis());
		return true;
	}

	/** Startet das Konfetti. */
	static void birthday() {
		birthdayAt = System.currentTimeMillis();
	}

	/** Laesst Ascys Ring zwei Sekunden lang zurueckdrehen. */
	public static void midnight() {
		midnightAt = System.currentTimeMillis();
		AscyWidget.MENU.brain.show(3, 2000);
	}

	/** Passt Ascys Pose fuer die gerade aktiven Gags an. */
	public static void pose(AscyPose pose, boolean menu) {
		pose.emptyCup = menu && coffeeEmpty() && "Kaffee".equals(Design.mood().base);
		long now = System.currentTimeMillis();
		if (menu && GagState.active(STATE.waveAt, 2000, now)) {
			pose.lookX = -1;
			pose.lookY = .5f;
			pose.yaw = -45;
		}
		if (menu && Design.animations() && GagState.active(midnightAt, 2000, now))
			pose.ringSpin -= (now - midnightAt) * .18f;
	}

	static void confetti(float w, float h) {
		long now = System.currentTimeMillis();
		if (!Design.animations() || !GagState.active(birthdayAt, 2000, now)) return;
		float t = (now - birthdayAt) / 2000f;
		for (int i = 0; i < 28; i++) {
			// Multiplying by 73 modulo 1000 scatters the 28 pieces across the width, e.g. i=14
			// gives 0.022·w. The i%5·40 term staggers them in five rows falling at the same speed.
			float x = ((i * 73) % 1000) / 1000f * w;
			Gfx.rect(x, t * h - i % 5 * 40, 4, 7, 1, i % 2 == 0 ? MenuTheme.acc : MenuTheme.soft);
		}
	}
}
