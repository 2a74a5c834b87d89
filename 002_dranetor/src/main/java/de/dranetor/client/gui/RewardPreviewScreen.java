/*
 * Shows a timed preview of one reward in a centred window and returns to the parent on Back or
 * Escape. The constructor keeps the reward only when it can be previewed and is not a locked
 * secret; otherwise only the title and the Back button are drawn. Setup starts the timer and plays
 * any sound once, and drawing compares the elapsed time against that start to choose between the
 * animation and the finished message.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.module.general.ProfileRewardCatalog;
import de.dranetor.client.module.general.ProfileRewards;
import de.dranetor.client.module.general.RewardCapes;
import de.dranetor.client.module.general.RewardCosmetics;
import de.dranetor.client.module.general.RewardEffects;
import de.dranetor.client.module.general.RewardVisuals;
import de.dranetor.client.module.general.Rewards;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;

/**
 * Short preview of one reward. Secret rewards are only shown once unlocked.
 */
public final class RewardPreviewScreen extends GuiScreen {

	private final GuiScreen parent;
	private final Rewards.Reward reward;
	/**
	 * Negative means the preview has not started yet; setup sets it once.
	 */
	private long started = -1;
	private int x, y, w, h;
	/**
	 * Wrapped unlock text built during setup; it stays empty while no reward is shown.
	 */
	private List<String> conditionLines = Collections.emptyList();
	private String title, name, ended;

	public RewardPreviewScreen(GuiScreen parent, Rewards.Reward reward) {
		this.parent = parent;
		// A rejected reward becomes null here, and every later step checks reward for null before
		// using it.
		this.reward = reward != null && RewardCosmetics.previewType(reward.type)
				&& (!reward.secret || reward.unlocked()) ? reward : null;
	}

	private String tr(String german, String en) {
		return Lang.english() ? en : german;
	}

	@Override
	public boolean func_73868_f() {
		return false;
	}

	@Override
	public void func_73866_w_() {
		// Window is capped at 480 by 280 and keeps a 12-pixel margin on smaller screens.
		w = Math.min(480, field_146294_l - 24);
		h = Math.min(280, field_146295_m - 24);
		x = (field_146294_l - w) / 2;
		y = (field_146295_m - h) / 2;
		field_146292_n.clear();
		field_146292_n.add(new RoundButton(0, x + w - 80, y + 10, 68, 20, tr("Zurück", "Back")));
		title = tr("Vorschau · 5 Sekunden", "Preview · 5 seconds");
		ended = tr("Vorschau beendet", "Preview finished");
		if (reward != null) {
			name = reward.name();
			// A reward with no source shows "?" instead of a title.
			String source = reward.source() == null ? "?" : reward.source().title();
			// Wrapped to the window's inner width so long source titles fill several lines.
			conditionLines = field_146289_q.func_78271_c(tr("Freischalten mit: ", "Unlock with: ") + source,
					w - 32);
		}
		// Start the timer and play the sample only on the first init, not on resize.
		if (started < 0) {
			started = System.currentTimeMillis();
			// Sound rewards play their own sample. Other rewards play a UI sound only when they
			// are neither handled by ProfileRewardCatalog nor capes, so those two kinds stay
			// silent.
			if (reward != null && "sound".equals(reward.type)) ProfileRewards.sample(reward.id());
			else if (reward != null && !ProfileRewardCatalog.supports(reward.type) && !"cape".equals(reward.type))
				UiSound.play(RewardCosmetics.sound(reward.id()));
		}
	}

	@Override
	protected void func_146284_a(GuiButton button) {
		if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
	}

	@Override
	protected void func_73869_a(char typedChar, int key) throws IOException {
		if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
	}

	@Override
	public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
		Theme.backdrop(field_146294_l, field_146295_m, -1442511091);
		Theme.window(x, y, w, h, 12.0f, 245);
		Theme.title(title, x + 16, y + 16, 1.2f);
		if (reward != null) {
			Render.text(name, x + 16, y + 46, -1, false);
			long now = System.currentTimeMillis();
			long age = now - started;
			boolean moving = RewardEffects.motion();
			// The preview window is 5000 ms with motion on and 900 ms with it off, measured from
			// the start time set during setup.
			if (RewardCosmetics.active(started, now, moving ? 5000L : 900L)) {
				if (ProfileRewardCatalog.supports(reward.type)) {
					// The catalog preview receives the age in milliseconds, while RewardVisuals
					// below receives it in seconds.
					ProfileRewards.preview(reward.id(), x + 16, y + 66, w - 32, h - 124, age);
				} else if ("cape".equals(reward.type)) {
					ResourceLocation texture = RewardCapes.texture(reward.id(), now, moving);
					field_146297_k.func_110434_K().func_110577_a(texture);
					GlStateManager.func_179131_c(1, 1, 1, 1);
					// A 60-pixel-wide image is centred by starting 30 pixels left of the window
					// middle.
					Gui.func_152125_a(x + w / 2 - 30, y + 72, 1, 1, 10, 16, 60, 96, 64, 32);
				} else {
					RewardVisuals.draw(reward.id(), x + w / 2f, y + h / 2f, 110, age / 1000f, moving);
				}
			} else {
				// Centred by subtracting half the text width from the window middle.
				Render.text(ended, x + w / 2f - Render.width(ended) / 2, y + h / 2f, -4997167, false);
			}
			// Unlock lines start 48 pixels above the window bottom, 11 pixels apart.
			int yy = y + h - 48;
			for (String line : conditionLines) {
				Render.text(line, x + 16, yy, -4997167, false);
				yy += 11;
			}
		}
		super.func_73863_a(mouseX, mouseY, partialTicks);
	}
}
