/*
 * Shows an arcade hub that opens only outside a game: a centred panel with four game cards in a
 * 2×2 grid, a back button, Ascy's widget and three bottom buttons for the leaderboard, chess and
 * extra games. Card index 0–3 is shared by ICONS, KEYS, name, desc, best and play, so these must
 * stay in the same order. The card and back-button rectangles are recomputed on each draw and read
 * by mouse clicks, so hit testing always uses the last drawn layout. The screen refuses to open,
 * and closes itself, while Bedwars reports a running game. Init also reports the lowest best score
 * to the achievements.
 */
package de.dranetor.client.gui;

import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.ThemeKit;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.Erfolge;
import de.dranetor.client.module.general.RessourcenRegen;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * <b>Ascy-Spielhalle</b> – die kleine Arcade im Menü und in der Lobby:
 * vier Minispiele samt Bestwerten und Futter für Ascy.
 */
public final class SpielhalleScreen extends GuiScreen {

	/**
	 * Icon per card index; index 1 is a block item with damage value 1, the others are plain
	 * items.
	 */
	private static final ItemStack[] ICONS = { new ItemStack(Items.field_151045_i),
			new ItemStack(Item.func_150898_a(Blocks.field_150325_L), 1, 1),
			new ItemStack(Items.field_151104_aV), new ItemStack(Items.field_151059_bz) };
	/**
	 * Score key per card; best() reads only entries 1–3, because index 0 takes the resource-rain
	 * best directly.
	 */
	private static final String[] KEYS = { "regen", "bruecke", "bett", "sprung" };

	private final GuiScreen parent;
	private final AscyWidget ascy = new AscyWidget();
	/**
	 * One rectangle per card as {x, y, width, height}, written by the draw method and read by
	 * mouse clicks; all zeros before the first draw.
	 */
	private final float[][] cards = new float[4][4];
	/**
	 * Back-button rectangle returned by ArcadeScreen.button while drawing; it stays null until the
	 * first frame has been drawn.
	 */
	private float[] back;
	/**
	 * Panel position and size, set in init and used by the draw method.
	 */
	private int px, py, pw, ph;

	public SpielhalleScreen(GuiScreen parent) {
		this.parent = parent;
	}

	private static String tr(String de, String en) {
		return Lang.tr(de, en);
	}

	/** Öffnet die Spielhalle nur außerhalb des Spiels. */
	public static void open(GuiScreen parent) {
		Minecraft mc = Minecraft.func_71410_x();
		// In a game only a toast appears and the current screen stays; otherwise a new arcade
		// replaces it, keeping parent as the target for Back and Escape.
		if (Bedwars.inGame(mc)) {
			ToastHud.notice(tr("Minispiele gibt es nur im Menü oder in der Lobby",
					"Minigames are only available in the menu or lobby"), 0xFFFFE08A);
		} else {
			mc.func_147108_a(new SpielhalleScreen(parent));
		}
	}

	private static String name(int i) {
		switch (i) {
			case 0: return tr("Ressourcen-Regen", "Resource rain");
			case 1: return tr("Brückenbauer", "Bridge builder");
			case 2: return tr("Bettwächter", "Bed guard");
			default: return tr("Ascy-Sprung", "Ascy jump");
		}
	}

	private static String desc(int i) {
		switch (i) {
			case 0: return tr("Fang Ressourcen, weich dem TNT aus – 3 Modi",
					"Catch resources, dodge TNT – 3 modes");
			case 1: return tr("Halten, loslassen, rüber – triff die Mitte",
					"Hold, release, cross – hit the centre");
			case 2: return tr("Klick die Angreifer weg, bevor sie dein Bett erreichen",
					"Click the attackers before they reach your bed");
			default: return tr("Spring über Lücken und Feuerbälle", "Jump over gaps and fireballs");
		}
	}

	private static int best(int i) {
		// Index 0 clamps the resource-rain best to at least 0; the draw code treats any value of 0
		// or less as not played yet.
		return i == 0 ? Math.max(RessourcenRegen.best(), 0) : RessourcenRegen.bestOf(KEYS[i]);
	}

	/**
	 * Returning false keeps the game running while the arcade is open.
	 */
	@Override
	public boolean func_73868_f() { return false; }

	@Override
	public void func_73866_w_() {
		// Niedrigster Bestwert aller vier Spiele für den Arcade-Erfolg.
		int low = Integer.MAX_VALUE;
		for (int i = 0; i < KEYS.length; i++) {
			low = Math.min(low, best(i));
		}
		// Sent on every init with the lowest of the four bests, e.g. bests 40, 0, 12 and 7 report
		// 0.
		Erfolge.report("arcade_all_over", low);
		// The panel keeps a 12 px margin on each side, is capped at 520×300 and is centred; e.g. a
		// screen width of 480 gives pw 456 and px 12.
		pw = Math.min(field_146294_l - 24, 520);
		ph = Math.min(field_146295_m - 24, 300);
		px = (field_146294_l - pw) / 2;
		py = (field_146295_m - ph) / 2;
		field_146292_n.clear();
		// Three equal buttons with 14 px outer margins and 5 px gaps; pw 456 gives bw (456 − 38) /
		// 3 = 139.
		int bw = (pw - 38) / 3;
		field_146292_n.add(new RoundButton(70, px + 14, py + ph - 30, bw, 20,
				tr("Bestwerte", "Weekly bests")));
		field_146292_n.add(new RoundButton(71, px + 19 + bw, py + ph - 30, bw, 20,
				tr("5 \u00b7 Schach", "5 \u00b7 Chess")));
		field_146292_n.add(new RoundButton(72, px + 24 + bw * 2, py + ph - 30, bw, 20,
				tr("6 \u00b7 Mehr Spiele", "6 \u00b7 More games")));
	}

	@Override
	protected void func_146284_a(GuiButton button) {
		if (button.field_146127_k == 70) {
			field_146297_k.func_147108_a(new ArcadeLeaderboardScreen(this));
		} else if (button.field_146127_k == 71) {
			field_146297_k.func_147108_a(new ResourceChessScreen(this));
		} else if (button.field_146127_k == 72) {
			field_146297_k.func_147108_a(new ExtraArcadeScreen(this));
		}
	}

	@Override
	public void func_73876_c() {
		// Die Spielhalle gibt es nur außerhalb des Spiels – sobald ein Spiel
		// läuft, schließt sich der Screen.
		if (Bedwars.inGame(field_146297_k)) {
			// Passing null closes the GUI instead of returning to parent.
			field_146297_k.func_147108_a(null);
		}
	}

	private void play(int i) {
		UiSound.play("ui_klick");
		field_146297_k.func_147108_a(i == 0 ? new RegenScreen(this)
				: i == 1 ? new BrueckeScreen(this)
				: i == 2 ? new BettScreen(this) : new SprungScreen(this));
	}

	@Override
	protected void func_73869_a(char typedChar, int key) throws IOException {
		// Key codes follow LWJGL: 1 is Escape, 2–5 are number keys 1–4 that start cards 0–3, and 6
		// and 7 are keys 5 and 6, matching the chess and more-games labels.
		if (key == 1) {
			field_146297_k.func_147108_a(parent);
		} else if (key >= 2 && key <= 5) {
			play(key - 2);
		} else if (key == 7) {
			field_146297_k.func_147108_a(new ExtraArcadeScreen(this));
		} else if (key == 6) {
			field_146297_k.func_147108_a(new ResourceChessScreen(this));
		}
	}

	@Override
	protected void func_73864_a(int mx, int my, int button) throws IOException {
		// Super handles the bottom buttons first; card and back hits are then checked only for the
		// left button.
		super.func_73864_a(mx, my, button);
		if (button != 0) {
			return;
		}
		for (int i = 0; i < 4; i++) {
			// The first card whose last drawn rectangle contains the click starts its game and
			// ends the check.
			if (ArcadeScreen.in(cards[i], mx, my)) {
				play(i);
				return;
			}
		}
		if (ArcadeScreen.in(back, mx, my)) {
			field_146297_k.func_147108_a(parent);
		}
	}

	@Override
	public void func_73863_a(int mx, int my, float pt) {
		Design.Mood md = Design.mood();
		// OR-ing 0xFF000000 forces full opacity on the mood colours.
		int acc = md.acc() | 0xFF000000;
		int top = Render.mix(0xFF0B1020, md.acc2() | 0xFF000000, 0.18F);
		int bottom = Render.mix(md.bg1() | 0xFF000000, 0xFF05070D, 0.35F);
		// Dims the whole screen behind the panel before either theme path draws.
		Render.rect(0, 0, field_146294_l, field_146295_m, 0xB005070D);
		boolean themed = ThemeKit.on();
		if (themed) {
			ThemeKit.backdrop(field_146294_l, field_146295_m);
			ThemeKit.frame(px, py, pw, ph, 0F);
			ThemeKit.title(tr("Ascy-Spielhalle", "Ascy arcade"), px + 18, py + 16, 1.5F);
		} else {
			Render.shadow(px, py, pw, ph, 14, 18, 130);
			Render.rounded(px, py, pw, ph, 14, bottom);
			Render.rounded(px, py, pw, 40, 14, top);
			// The gradient is clipped 14 px inside the top and bottom edges, leaving the rounded
			// ends drawn just before it.
			Render.pushScissor(px, py + 14, pw, ph - 28);
			Render.gradientV(px, py + 14, pw, ph - 28, top, bottom);
			Render.popScissor();
			Render.textScaledShadow("\u00a7l" + tr("Ascy-Spielhalle", "Ascy arcade"), px + 18, py + 16, 1.5F, 0xFFFFFFFF);
		}
		String sub = "\u00a77" + tr("Futter für Ascy heute noch ", "Food for Ascy today: ")
				+ "\u00a7f" + RessourcenRegen.rewardsLeft() + "\u00d7 \u00a78\u00b7 "
				+ tr("nur im Menü und in der Lobby", "only in the menu and lobby");
		Render.text(sub, px + 18, py + 34, 0xFFFFFFFF, false);
		back = ArcadeScreen.button(tr("Zurück", "Back"), px + pw - 52, py + 14, 70, false, acc, mx, my);
		boolean motion = ClientModule.ANIMATIONS.on();
		ascy.draw(px + pw - 130, py + 34, 46, mx, my, motion);
		// 2×2 grid below the header with 10 px gaps; pw 520 and ph 300 give cw (520 − 42) / 2 =
		// 239 and ch (300 − 116) / 2 = 92.
		float gx = px + 16, gy = py + 62, cw = (pw - 32 - 10) / 2f, ch = (ph - 62 - 44 - 10) / 2f;
		for (int i = 0; i < 4; i++) {
			// Column is i % 2 and row is i / 2, so card 2 starts the second row.
			float x = gx + (i % 2) * (cw + 10), y = gy + (i / 2) * (ch + 10);
			cards[i][0] = x;
			cards[i][1] = y;
			cards[i][2] = cw;
			cards[i][3] = ch;
			boolean hov = ArcadeScreen.in(cards[i], mx, my);
			if (themed) {
				ThemeKit.card(x, y, cw, ch, 10, hov ? 1F : 0F);
			} else {
				Render.rounded(x, y, cw, ch, 10, hov ? Render.withAlpha(0xFFFFFFFF, 28) : Render.withAlpha(0xFF05070D, 120));
				if (hov) {
					Render.outline(x, y, cw, ch, 10, Render.withAlpha(acc, 200));
				}
			}
			// Icon in einem weichen Medaillon.
			Render.circle(x + 30, y + ch / 2, 20, Render.withAlpha(acc, 50));
			item(ICONS[i], x + 18, y + ch / 2 - 12, 1.5F);
			Render.text("\u00a7f\u00a7l" + name(i), x + 60, y + ch / 2 - 22, 0xFFFFFFFF, false);
			// The description wraps to the card width minus the 60 px text indent and padding, and
			// only its first two lines are drawn.
			List<String> d = Render.wrap(desc(i), (int) cw - 72);
			for (int l = 0; l < Math.min(2, d.size()); l++) {
				Render.text("\u00a77" + d.get(l), x + 60, y + ch / 2 - 9 + l * 10, 0xFFFFFFFF, false);
			}
			int b = best(i);
			String rec = b > 0
					? "\u00a78" + tr("Rekord ", "Best ") + "\u00a7f" + b
					: "\u00a78" + tr("Noch nicht gespielt", "Not played yet");
			Render.text(rec, x + 60, y + ch / 2 + 15, 0xFFFFFFFF, false);
			// The corner hint shows i + 1, matching number keys 1–4 in the key handler.
			String k = "\u00a78" + (i + 1);
			Render.text(k, x + cw - 12, y + 8, 0xFFFFFFFF, false);
		}
		// Super draws the bottom buttons last, on top of the cards.
		super.func_73863_a(mx, my, pt);
	}

	/** Baut ein Minispiel (Brücke, Bett oder sonst Sprung) frisch auf. */
	public ArcadeScreen debugGame(int i) {
		// Unlike play, index 0 builds a jump game, not resource rain, and no click sound plays.
		return i == 1 ? new BrueckeScreen(this) : i == 2 ? new BettScreen(this) : new SprungScreen(this);
	}

	private void item(ItemStack s, float x, float y, float scale) {
		// Pushes the matrix so translation and scale apply only to this icon, renders it with GUI
		// item lighting, then turns lighting off, leaves depth testing off and blending on for the
		// flat drawing that follows, and pops.
		GlStateManager.func_179094_E();
		GlStateManager.func_179109_b(x, y, 0);
		GlStateManager.func_179152_a(scale, scale, 1);
		GlStateManager.func_179131_c(1, 1, 1, 1);
		RenderHelper.func_74520_c();
		field_146297_k.func_175599_af().func_180450_b(s, 0, 0);
		RenderHelper.func_74518_a();
		GlStateManager.func_179097_i();
		GlStateManager.func_179147_l();
		GlStateManager.func_179121_F();
	}
}
