/*
 * Draws a full-screen holographic panel for the Jarvis assistant and routes keyboard and mouse
 * input to it. The layout is computed once into px, py, pw, ph and the input field, and both the
 * render pass and the click handler reuse those coordinates, so the mic button and chips are
 * hit-tested against the same boxes they were drawn in. Each frame first recolours the shared
 * static palette from JarvisUltra. It then draws the backdrop, reactor, status lines, vitals, the
 * chat log read from Jarvis.LOG, the chips and the input, all under a fade-in alpha. Typed text,
 * chip commands and the mic all go to Jarvis, which fills the log the panel reads back.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.Jarvis;
import de.dranetor.client.module.general.JarvisUltra;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * The Jarvis holographic panel: an HUD with an animated reactor core, live
 * vitals, a chat log and quick-action chips.
 */
public final class JarvisScreen extends GuiScreen {

	// --- palette: background/text/widgets react to Mark 85 mode ---
	private static int CYAN = 0xFF_38BDF8;
	private static int C2 = 0xFF_7DD3FC;
	private static int C3 = 0xFF_BAE6FD;
	private static int TXT = 0xFF_E0F2FE;
	private static int BG1 = 0xFF_020617;
	private static int BG2 = 0xFF_04223A;
	private static int PANEL = 0xEE_06121C;

	/**
	 * Overwrites all seven static colours on each call, so they follow JarvisUltra.on() from frame
	 * to frame; because they are static, anything drawing with them before a call still sees the
	 * previous mode's values.
	 */
	private static void palette() {
		if (JarvisUltra.on()) {
			CYAN = 0xFF_EF4444; C2 = 0xFF_FBBF24; C3 = 0xFF_FDE68A; TXT = 0xFF_FFF1E6;
			BG1 = 0xFF_0C0202; BG2 = 0xFF_3A0A04; PANEL = 0xEE_170505;
		} else {
			CYAN = 0xFF_38BDF8; C2 = 0xFF_7DD3FC; C3 = 0xFF_BAE6FD; TXT = 0xFF_E0F2FE;
			BG1 = 0xFF_020617; BG2 = 0xFF_04223A; PANEL = 0xEE_06121C;
		}
	}

	/** Language-aware label: German normally, English in EN mode. */
	private static String tr(String de, String en) {
		// Both strings are evaluated by every caller and only the choice is deferred, so a
		// language switch shows up on the next frame.
		return Lang.english() ? en : de;
	}

	/**
	 * Creation time of the screen; the animation time t and the 0.35 s fade-in are measured from
	 * it, so reopening the screen restarts them.
	 */
	private final long opened = System.currentTimeMillis();
	private RoundButton.Field input;
	/**
	 * Pixel offset of the chat log from its bottom, where 0 shows the newest lines; it is clamped
	 * to 0..maxScroll by the wheel handler and again in drawLog.
	 */
	private int scroll;
	/**
	 * Recomputed by drawLog every frame as content height minus view height, never below 0.
	 */
	private int maxScroll;
	/**
	 * Hit boxes of the chips drawn in the last frame, each {x, y, width, command} as Float, Float,
	 * Float, String; drawChips rebuilds them and the click handler reads them, so a click before
	 * the first frame finds none.
	 */
	private final List<Object[]> chips = new ArrayList<>();

	private int px, py, pw, ph;

	@Override
	public boolean func_73868_f() {
		return false;
	}

	@Override
	public void func_73866_w_() {
		Keyboard.enableRepeatEvents(true);
		// The panel is capped at 620 by 330 with at least a 10 pixel margin; on a 400 by 300
		// screen it becomes 380 by 280 at (10, 10).
		pw = Math.min(this.field_146294_l - 20, 620);
		ph = Math.min(this.field_146295_m - 20, 330);
		px = (this.field_146294_l - pw) / 2;
		py = (this.field_146295_m - ph) / 2;
		int lx = px + 190;
		// The field starts 190 pixels into the panel, right of the divider at 180, and ends at pw
		// - 36, leaving room for the 22 pixel mic button at pw - 32.
		input = new RoundButton.Field(0, this.field_146289_q, lx, py + ph - 30, pw - 226, 20);
		input.func_146203_f(160);
		input.func_146195_b(true);
		// Greets only while the log is empty, so reopening keeps the conversation without a
		// repeated greeting; the name from Jarvis.sir() is added only when it is non-empty.
		if (Jarvis.LOG.isEmpty()) {
			Jarvis.say(tr("Wie kann ich helfen", "How may I help")
					+ (Jarvis.sir().isEmpty() ? "?" : ", " + Jarvis.sir() + "?"), false);
		}
	}

	@Override
	public void func_146281_b() {
		// Turns off the key repeat that was switched on during layout.
		Keyboard.enableRepeatEvents(false);
	}

	@Override
	protected void func_73869_a(char c, int key) throws IOException {
		// the Jarvis hotkey or '^' closes the screen again while the input is empty
		boolean caret = key == Jarvis.KEY.func_151463_i() || key == Keyboard.KEY_CIRCUMFLEX || c == '^';
		// Escape always closes; the hotkey or caret closes only when the field is empty, otherwise
		// the key falls through and is typed into the field.
		if (key == Keyboard.KEY_ESCAPE || (caret && input.func_146179_b().isEmpty())) {
			field_146297_k.func_147108_a(null);
			return;
		}
		// The talk key is likewise taken only when the field is empty; otherwise it reaches the
		// field as a normal key.
		if (key == Jarvis.TALK.func_151463_i() && input.func_146179_b().isEmpty()) {
			Jarvis.talkKeyInScreen();
			return;
		}
		if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
			send(input.func_146179_b());
			return;
		}
		input.func_146201_a(c, key);
	}

	private void send(String s) {
		// Blank or whitespace-only text is dropped and the field is left as is; otherwise the
		// field is cleared and the log jumps back to the newest lines before the question goes to
		// Jarvis.
		if (s == null || s.trim().isEmpty()) return;
		input.func_146180_a("");
		scroll = 0;
		Jarvis.ask(s);
	}

	@Override
	protected void func_73864_a(int mx, int my, int button) throws IOException {
		super.func_73864_a(mx, my, button);
		input.func_146192_a(mx, my, button);
		// mic button right of the input
		float micX = px + pw - 32, micY = py + ph - 30;
		// Same 22 by 20 box as drawn in the render pass; a hit starts listening and skips the chip
		// test.
		if (mx >= micX && mx < micX + 22 && my >= micY && my < micY + 20) {
			Jarvis.listen();
			return;
		}
		// Chips are tested in draw order against last frame's boxes, each 14 pixels tall; the
		// first match sends its command text.
		for (Object[] ch : chips) {
			float x = (float) ch[0], y = (float) ch[1], w = (float) ch[2];
			if (mx >= x && mx < x + w && my >= y && my < y + 14) {
				send((String) ch[3]);
				return;
			}
		}
	}

	@Override
	public void func_146274_d() throws IOException {
		super.func_146274_d();
		int w = Mouse.getEventDWheel();
		// Only the sign of the wheel delta is used, so each event moves 20 pixels; a positive
		// value raises scroll and reveals older lines.
		if (w != 0) scroll = Math.max(0, Math.min(maxScroll, scroll + Integer.signum(w) * 20));
	}

	@Override
	public void func_73876_c() {
		input.func_146178_a();
	}

	@Override
	public void func_73863_a(int mx, int my, float pt) {
		// Must run before anything is drawn, since every helper below reads the static colours.
		palette();
		boolean ultra = JarvisUltra.on();
		float t = (System.currentTimeMillis() - opened) / 1000f;
		// Rises linearly from 0 to 1 over the first 0.35 s; at t = 0.175 it is 0.5, giving
		// backdrop alphas of 85 and 100.
		float in = Math.min(1f, t / 0.35f);

		// --- backdrop: gradient + grid + moving scan line ---
		Render.gradientV(0, 0, this.field_146294_l, this.field_146295_m, Render.withAlpha(BG1, (int) (170 * in)), Render.withAlpha(BG2, (int) (200 * in)));
		for (int gx = 0; gx < this.field_146294_l; gx += 24)
			Render.rect(gx, 0, 0.5f, this.field_146295_m, Render.withAlpha(CYAN, 10));
		for (int gy = 0; gy < this.field_146295_m; gy += 24)
			Render.rect(0, gy, this.field_146294_l, 0.5f, Render.withAlpha(CYAN, 10));
		// The scan band moves down 60 pixels per second and wraps at the screen height; it is
		// drawn ending at scan, transparent at its top edge.
		float scan = (t * 60f) % this.field_146295_m;
		Render.gradientV(0, scan - 20, this.field_146294_l, 20, Render.withAlpha(CYAN, 0), Render.withAlpha(CYAN, 22));

		// Render.alpha is global, so it is set to the fade-in only for the panel and restored in
		// finally, keeping an exception from leaving later drawing faded.
		float old = Render.alpha;
		Render.alpha = in;
		try {
			// === panel ===
			Render.glow(px, py, pw, ph, 10f, 10, CYAN, 60);
			Render.rounded(px, py, pw, ph, 10f, Render.withAlpha(CYAN, 110));
			Render.rounded(px + 1, py + 1, pw - 2, ph - 2, 9f, PANEL);

			// left: reactor
			boolean speaking = System.currentTimeMillis() - lastAt() < 2500;
			boolean listening = Jarvis.isListening();
			float cx = px + 92, cy = py + 112;
			// Energy speeds the reactor's spin and pulse: 2.4 while listening, 1.6 within 2.5 s of
			// the last announcement, else 1.
			reactor(cx, cy, 56f, t, listening ? 2.4f : (speaking ? 1.6f : 1f));

			// mark 85: outer telemetry rings + tick ring + orbital sweep + HUD corners
			if (ultra) {
				ultraRings(cx, cy, t);
				corners(px, py, pw, ph);
			}

			// listening ripples
			if (listening) {
				for (int i = 0; i < 3; i++) {
					// Three ripples share one cycle, each a third out of phase; phase 0..1 grows
					// the radius from 58 to 84 and fades alpha from 180 to 0, so at t = 0.5 the
					// first has phase 0.6, radius 73.6 and alpha 72.
					float ph2 = (t * 1.2f + i / 3f) % 1f;
					arc(cx, cy, 58 + ph2 * 26, 59.5f + ph2 * 26, 0, 6.2831855f,
							Render.withAlpha(CYAN, (int) (180 * (1 - ph2))));
				}
			}

			// title under the core — Mark 85 shows its own title with an occasional glitch offset
			if (ultra) {
				// True when a counter that steps 9 times per second is a multiple of 11, about one
				// ninth of a second in every 11/9 s; the cyan copy is then shifted left and the
				// main title right.
				boolean glitch = ((int) (t * 9f) % 11 == 0);
				if (glitch) Render.centered("\u00a7l M A R K   8 5", cx - 1.5f, py + 186,
						Render.withAlpha(0xFF_22D3EE, 160));
				Render.centered("\u00a7l M A R K   8 5", cx + (glitch ? 1.5f : 0), py + 186, TXT);
				Render.centered("\u00a78" + tr("Protokoll Hausparty \u00b7 Kampfmodus",
						"House Party Protocol \u00b7 combat mode"), cx, py + 198, -1);
			} else {
				Render.centered("\u00a7l J . A . R . V . I . S .", cx, py + 186, TXT);
				Render.centered("\u00a78Just A Rather Very Intelligent System", cx, py + 198, -1);
			}
			// Priority is listening, then transcribing, thinking, speaking, and online last.
			String status = listening ? "\u00a7b" + tr("h\u00F6rt zu", "listening") + dots(t)
					: Jarvis.isTranscribing() ? "\u00a7b" + tr("versteht", "transcribing") + dots(t)
					: Jarvis.isThinking() ? "\u00a7e" + tr("denkt nach", "thinking") + dots(t)
					: speaking ? "\u00a7b" + tr("spricht", "speaking") + dots(t) : "\u00a7g" + tr("online", "online");
			Render.centered("\u00a77Status: " + status, cx, py + 214, -1);
			String voice = Jarvis.voiceOn() ? tr("Stimme an", "Voice on") : tr("Stimme aus", "Voice off");
			if (ultra) Render.centered("\u00a78" + voice + " \u00b7 " + tr("Caps = sprechen", "Caps = talk"), cx, py + 226, -1);
			else {
				Render.centered("\u00a78" + voice + " \u00b7 ESC", cx, py + 226, -1);
				Render.centered("\u00a78" + tr("Feststelltaste = sprechen", "Caps Lock = talk"), cx, py + 238, -1);
			}

			// vitals HUD — in Mark 85 these become combat telemetry
			if (ultra) {
				// Readiness of 80 or more is good, 50 to 79 warn, below 50 bad; the bar is 150
				// pixels at 100, so 65 draws 97.5 pixels in the warn colour.
				int r = JarvisUltra.readiness();
				hudLine(px + 18, py + ph - 84, tr("Bereitschaft", "Readiness"),
						(r >= 80 ? "\u00a7g" : r >= 50 ? "\u00a7i" : "\u00a7h") + r + " %");
				Render.rect(px + 18, py + ph - 73, 150 * r / 100.0f, 1.5f,
						r >= 80 ? SignalColors.good() : r >= 50 ? SignalColors.warn() : SignalColors.bad());
				hudLine(px + 18, py + ph - 70, tr("Killserie", "Kill streak"),
						JarvisUltra.streak + " \u00a78(" + tr("beste ", "best ") + JarvisUltra.bestStreak + ")");
				hudLine(px + 18, py + ph - 56, tr("Rache-Ziel", "Revenge"),
						JarvisUltra.target.isEmpty() ? "\u00a78\u2013" : "\u00a7h" + JarvisUltra.target);
			} else {
				hudLine(px + 18, py + ph - 70, "FPS", String.valueOf(Minecraft.func_175610_ah()));
				hudLine(px + 18, py + ph - 56, tr("Uhr", "Time"), new SimpleDateFormat("HH:mm:ss").format(new Date()));
			}
			// Shows a dash when field_71439_g is null, otherwise the rounded value over 20.
			hudLine(px + 18, py + ph - 42, tr("Leben", "Health"),
					field_146297_k.field_71439_g == null ? "\u2013" : Math.round(field_146297_k.field_71439_g.func_110143_aJ()) + " / 20");

			// divider
			Render.rect(px + 180, py + 14, 0.5f, ph - 28, Render.withAlpha(CYAN, 70));

			// === chat log ===
			drawLog(px + 190, py + 14, pw - 200, ph - 74, mx, my);

			// quick chips
			drawChips(px + 190, py + ph - 50, pw - 200, mx, my);

			// input + mic
			input.func_146194_f();
			// Same formula as the click handler; the two must stay in step or clicks will miss the
			// drawn button.
			float micX = px + pw - 32, micY = py + ph - 30;
			boolean micHov = mx >= micX && mx < micX + 22 && my >= micY && my < micY + 20;
			Render.rounded(micX, micY, 22, 20, 10f,
					listening ? CYAN : (micHov ? Render.withAlpha(CYAN, 140) : Render.withAlpha(CYAN, 60)));
			Icons.draw("mic", micX + 6, micY + 5, 10, listening || micHov ? 0xFF_06121C : C3);
			// Placeholder over an empty field; the Enter hint is shown only when func_146206_l()
			// is true.
			if (input.func_146179_b().isEmpty() && !input.func_146206_l())
				Render.text("\u00a78" + tr("Frag Jarvis \u2026", "Ask Jarvis \u2026"), input.field_146209_f + 6, input.field_146210_g + 6, -1, false);
			else if (input.func_146179_b().isEmpty())
				Render.text("\u00a78" + tr("Frag Jarvis \u2026 (Enter)", "Ask Jarvis \u2026 (Enter)"), input.field_146209_f + 6, input.field_146210_g + 6, -1, false);
		} finally {
			Render.alpha = old;
		}
		super.func_73863_a(mx, my, pt);

		// boot sequence during the first 3.6s after Mark 85's boot time
		long boot = System.currentTimeMillis() - JarvisUltra.bootAt;
		// Drawn last, on top of everything, for 3.6 s after JarvisUltra.bootAt, independent of
		// when the screen was opened.
		if (ultra && boot < 3600) bootSequence(boot / 1000f);
	}

	// --- Mark 85 layers ---

	private static void ultraRings(float cx, float cy, float t) {
		// segmented telemetry ring, slowly rotating
		for (int i = 0; i < 4; i++) {
			// Four 0.9 rad arcs a quarter turn apart, turning backwards at 0.35 rad per second.
			float a0 = -t * 0.35f + i * 1.5707964f;
			arc(cx, cy, 66f, 68f, a0, a0 + 0.9f, Render.withAlpha(C2, 200));
		}
		// outer tick ring
		for (int i = 0; i < 36; i++) {
			// 36 ticks every 10 degrees; every third one is longer, reaching radius 77 instead of
			// 74.5.
			float a = i * 0.17453292f + t * 0.1f;
			arc(cx, cy, 72f, i % 3 == 0 ? 77f : 74.5f, a - 0.012f, a + 0.012f,
					Render.withAlpha(CYAN, 150));
		}
		// orbital sweep wedge
		float sweep = t * 2.2f;
		arc(cx, cy, 20f, 64f, sweep, sweep + 0.5f, Render.withAlpha(CYAN, 35));
	}

	/** HUD-style corner brackets framing the panel. */
	private static void corners(float x, float y, float w, float h) {
		// Each corner gets an 18 by 2 and a 2 by 18 bar sitting 4 pixels outside the panel, in
		// amber in both modes.
		int c = Render.withAlpha(0xFF_FBBF24, 230);
		float l = 18f, th = 2f;
		Render.rect(x - 4, y - 4, l, th, c);
		Render.rect(x - 4, y - 4, th, l, c);
		Render.rect(x + w + 4 - l, y - 4, l, th, c);
		Render.rect(x + w + 4 - th, y - 4, th, l, c);
		Render.rect(x - 4, y + h + 4 - th, l, th, c);
		Render.rect(x - 4, y + h + 4 - l, th, l, c);
		Render.rect(x + w + 4 - l, y + h + 4 - th, l, th, c);
		Render.rect(x + w + 4 - th, y + h + 4 - l, th, l, c);
	}

	/** One-shot ~3.6s boot overlay: wipe, expanding rings, reactor ignition, typed title. */
	private void bootSequence(float s) {
		// Full strength for 3 s, then falls linearly to 0 at 3.6 s; at s = 3.3 it is 0.5.
		float fade = s > 3.0f ? (3.6f - s) / 0.6f : 1f;
		Render.rect(0, 0, this.field_146294_l, this.field_146295_m, Render.withAlpha(0xFF_050000, (int) (215 * fade)));
		float cx = this.field_146294_l / 2f, cy = this.field_146295_m / 2f - 10f;
		// expanding rings
		for (int i = 0; i < 4; i++) {
			// Four rings cycle 0.9 times per second, a quarter cycle apart, growing from radius 20
			// by up to 45% of the larger screen side while fading out.
			float p = ((s * 0.9f + i * 0.25f) % 1f);
			float r = 20f + p * Math.max(this.field_146294_l, this.field_146295_m) * 0.45f;
			arc(cx, cy, r, r + 2f, 0, 6.2831855f, Render.withAlpha(0xFF_EF4444, (int) (200 * (1 - p) * fade)));
		}
		// reactor ignition
		float old = Render.alpha;
		// Global alpha is swapped only around the reactor so it fades with the overlay.
		Render.alpha = fade;
		reactor(cx, cy, 34f + Math.min(1f, s) * 10f, s * 3f, 2.5f);
		Render.alpha = old;
		// typed title
		String l1 = tr("PROTOKOLL HAUSPARTY", "HOUSE PARTY PROTOCOL");
		// Types 14 characters per second, so at s = 1.0 the first 14 show; the underscore blinks
		// in 1/8 s steps until the text is complete.
		int shown = Math.min(l1.length(), (int) (s * 14f));
		Render.centered("\u00a7l" + l1.substring(0, shown)
				+ (shown < l1.length() && ((int) (s * 8f)) % 2 == 0 ? "_" : ""),
				cx, cy + 58f, Render.withAlpha(0xFF_FDE68A, (int) (255 * fade)));
		// Each later line fades in over a third of a second once its start time passes, scaled by
		// the overall fade.
		if (s > 1.6f) {
			Render.centered("\u00a7c\u00a7lMARK 85 ONLINE", cx, cy + 74f,
					Render.withAlpha(0xFF_FFFFFF, (int) (255 * fade * Math.min(1f, (s - 1.6f) * 3f))));
		}
		if (s > 2.1f) {
			Render.centered("\u00a77" + tr("Kampfbereitschaft \u00b7 Rache-Ziel \u00b7 Killserien \u00b7 Turbo-Lagebeurteilung",
					"Readiness \u00b7 revenge target \u00b7 kill streaks \u00b7 turbo tactics"), cx, cy + 88f,
					Render.withAlpha(0xFF_FFFFFF, (int) (255 * fade * Math.min(1f, (s - 2.1f) * 3f))));
		}
	}

	private static long lastAt() {
		// time of Jarvis' last announcement
		return Jarvis.lastAnnouncement();
	}

	private static String dots(float t) {
		// Cycles through 0 to 3 dots, stepping 2.5 times per second; at t = 1.3 it shows three.
		return "...".substring(0, ((int) (t * 2.5f)) % 4);
	}

	private static void hudLine(float x, float y, String k, String v) {
		Render.text("\u00a78" + k, x, y, -1, false);
		// The value is right-aligned to a 150 pixel column, with a thin underline 10 pixels below
		// the row.
		Render.text(v, x + 150 - Render.width(v), y, C2, false);
		Render.rect(x, y + 10, 150, 0.5f, Render.withAlpha(CYAN, 40));
	}

	private void drawLog(int x, int y, int w, int h, int mx, int my) {
		// Copies Jarvis.LOG so iteration uses a fixed snapshot; each entry is read as {sender,
		// text}, and sender "jarvis" marks the assistant's side.
		List<String[]> log = new ArrayList<>(Jarvis.LOG);
		// expand into wrapped visual lines
		List<Object[]> lines = new ArrayList<>(); // [text, isJarvis, first]
		for (String[] m : log) {
			boolean j = "jarvis".equals(m[0]);
			List<String> wrapped = wrap(m[1], w - 30);
			for (int i = 0; i < wrapped.size(); i++)
				lines.add(new Object[] {wrapped.get(i), j, i == 0});
			// A blank spacer after every message, counted in the scroll height.
			lines.add(new Object[] {"", j, false});
		}
		int lh = 11;
		int total = lines.size() * lh;
		// Content is anchored at the bottom: 30 lines (330 px) in a 250 px view give maxScroll 80,
		// and at scroll 0 the first line starts at y - 80 so only the newest lines are visible.
		maxScroll = Math.max(0, total - h);
		scroll = Math.min(scroll, maxScroll);
		Render.pushScissor(x, y, w, h);
		float yy = y + h - total + scroll;
		for (Object[] l : lines) {
			// Lines wholly outside the view are skipped; the scissor clips partly visible ones at
			// the edges.
			if (yy > y - lh && yy < y + h) {
				String s = (String) l[0];
				boolean j = (boolean) l[1];
				boolean first = (boolean) l[2];
				if (!s.isEmpty()) {
					// Jarvis lines sit on the left with a dot on a message's first line; other
					// lines are right-aligned grey with a bar on the first line.
					if (j) {
						if (first) Render.circle(x + 4, yy + 4, 2.2f, CYAN);
						Render.text(s, x + 12, yy, TXT, false);
					} else {
						float tw = Render.width(s);
						Render.text("\u00a77" + s, x + w - 6 - tw, yy, -1, false);
						if (first) Render.rect(x + w - 2, yy, 1.5f, 9, Render.withAlpha(-1, 90));
					}
				}
			}
			yy += lh;
		}
		Render.popScissor();
		// The top fade is drawn only when content overflows the view.
		if (total > h) Render.gradientV(x, y, w, 10, PANEL, 0); // top fade mask
	}

	/**
	 * Greedy wrap on single spaces: a word goes to a new line when adding it would exceed w, but a
	 * word wider than w alone stays unbroken on its own line; empty text yields no lines, leaving
	 * just the spacer.
	 */
	private static List<String> wrap(String text, int w) {
		List<String> out = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ")) {
			String tryLine = line.length() == 0 ? word : line + " " + word;
			if (Render.width(tryLine) > w && line.length() > 0) {
				out.add(line.toString());
				line = new StringBuilder(word);
			} else line = new StringBuilder(tryLine);
		}
		if (line.length() > 0) out.add(line.toString());
		return out;
	}

	private void drawChips(int x, int y, int w, int mx, int my) {
		chips.clear();
		// quick commands; Mark 85 swaps in combat-focused ones
		String[][] list = {
				{"Status", "status"},
				{tr("Gefahr?", "Threats?"), tr("wer ist gef\u00E4hrlich", "who is dangerous")},
				{tr("Wen angreifen?", "Target?"), tr("wen soll ich angreifen", "who should i attack")},
				{tr("Was kaufen?", "Buy?"), tr("was soll ich kaufen", "what should i buy")},
				{tr("Wer ist tot?", "Who's dead?"), tr("wer ist tot", "who is dead")},
				{"Cheater?", "cheater"},
				{"Event", tr("wann kommt diamant", "when is diamond")},
				{tr("Hilfe", "Help"), tr("hilfe", "help")},
		};
		// Mark 85 replaces the whole list with six combat-oriented commands.
		if (JarvisUltra.on()) list = new String[][] {
				{tr("Bereitschaft", "Readiness"), tr("kampfbereitschaft", "readiness")},
				{tr("Rache-Ziel", "Revenge"), tr("rache ziel", "revenge target")},
				{tr("Wen angreifen?", "Target?"), tr("wen soll ich angreifen", "who should i attack")},
				{tr("Was kaufen?", "Buy?"), tr("was soll ich kaufen", "what should i buy")},
				{tr("Gefahr?", "Threats?"), tr("wer ist gef\u00E4hrlich", "who is dangerous")},
				{"Status", "status"},
		};
		float cx = x;
		for (String[] c : list) {
			float cw = Render.width(c[0]) + 12;
			// Chips run left to right with 4 pixel gaps, and the first that would overflow stops
			// the row, so later chips are neither drawn nor clickable.
			if (cx + cw > x + w) break;
			boolean hov = mx >= cx && mx < cx + cw && my >= y && my < y + 14;
			Render.rounded(cx, y, cw, 14, 7f, hov ? Render.withAlpha(CYAN, 120) : Render.withAlpha(CYAN, 45));
			Render.text(c[0], cx + 6, y + 3.5f, hov ? -1 : C3, false);
			// Stores the box exactly as drawn; y is boxed as Float so the click handler's casts
			// succeed.
			chips.add(new Object[] {cx, (float) y, cw, c[1]});
			cx += cw + 4;
		}
	}

	// --- the reactor ---

	public static void reactor(float cx, float cy, float r, float t, float energy) {
		// Refreshes the palette itself because it is public and may be called outside this
		// screen's render pass.
		palette();
		// Oscillates between 0 and 1, with its frequency scaled by energy.
		float pulse = 0.5f + 0.5f * (float) Math.sin(t * 3.2f * energy);
		// glow halos
		for (int i = 4; i >= 1; i--) {
			// Four halos from radius 1.03r down to 0.67r, largest first; alpha is 6 to 11 times
			// energy, so energy 2.5 at full pulse gives 27.
			Render.circle(cx, cy, r * (0.55f + i * 0.12f),
					Render.withAlpha(CYAN, (int) ((6 + 5 * pulse) * energy)));
		}
		// segmented outer ring, rotating
		int seg = 12;
		for (int i = 0; i < seg; i++) {
			// Twelve segments, each covering 62% of its 30 degree slot.
			float a0 = t * 0.6f * energy + i * (float) (Math.PI * 2 / seg);
			float gap = 0.62f;
			arc(cx, cy, r * 0.86f, r, a0, a0 + (float) (Math.PI * 2 / seg) * gap,
					Render.withAlpha(CYAN, 200));
		}
		// mid dashed ring (counter rotation)
		for (int i = 0; i < 3; i++) {
			// Three 1.6 rad dashes a third of a turn apart, turning against the outer ring.
			float a0 = -t * 1.1f * energy + i * 2.0943952f;
			arc(cx, cy, r * 0.66f, r * 0.74f, a0, a0 + 1.6f, Render.withAlpha(C2, 220));
		}
		// inner ring
		arc(cx, cy, r * 0.52f, r * 0.545f, 0, 6.2831855f, Render.withAlpha(CYAN, 160));
		// triangle core, spinning
		float k = r * 0.36f;
		for (int i = 0; i < 3; i++) {
			// Three 0.9 rad blades a third of a turn apart, the first centred straight up at -pi/2
			// because screen y grows downward.
			float a = -t * 0.4f + i * 2.0943952f - 1.5707964f;
			arc(cx, cy, k * 0.55f, k, a - 0.45f, a + 0.45f, Render.withAlpha(C3, 230));
		}
		// pulsing core
		Render.circle(cx, cy, k * 0.48f, Render.mix(C3, -1, pulse));
		Render.circle(cx, cy, k * 0.3f, -1);
	}

	/** Filled annulus segment drawn as a triangle strip. */
	public static void arc(float cx, float cy, float r0, float r1, float a0, float a1, int color) {
		// Colour passes through Render.fade before its channels are split, and arcs with alpha
		// below 2 are not drawn at all.
		color = Render.fade(color, 1);
		int a = color >>> 24, rr = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
		if (a < 2) return;
		// About one step per 2.5 pixels of outer arc length, at least 6; a full ring of radius 56
		// gets 140 steps.
		int steps = Math.max(6, (int) (Math.abs(a1 - a0) * r1 / 2.5f));
		GlStateManager.func_179147_l();
		GlStateManager.func_179090_x();
		GlStateManager.func_179129_p();
		GlStateManager.func_179120_a(770, 771, 1, 0);
		Tessellator tes = Tessellator.func_178181_a();
		WorldRenderer wr = tes.func_178180_c();
		wr.func_181668_a(5, DefaultVertexFormats.field_181706_f);
		for (int i = 0; i <= steps; i++) {
			double ang = a0 + (a1 - a0) * i / steps;
			double c = Math.cos(ang), s = Math.sin(ang);
			// Outer then inner vertex per step, so consecutive pairs form the strip; steps + 1
			// pairs cover both ends of the arc.
			wr.func_181662_b(cx + c * r1, cy + s * r1, 0).func_181669_b(rr, g, b, a).func_181675_d();
			wr.func_181662_b(cx + c * r0, cy + s * r0, 0).func_181669_b(rr, g, b, a).func_181675_d();
		}
		tes.func_78381_a();
		GlStateManager.func_179098_w();
		GlStateManager.func_179089_o();
		GlStateManager.func_179131_c(1, 1, 1, 1);
	}
}
