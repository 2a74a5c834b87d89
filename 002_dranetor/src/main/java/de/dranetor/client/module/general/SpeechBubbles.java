/*
 * Shows recent public chat as bubbles above players, plus a small animated bar row for players
 * that TrainingVoice or FriendVoice report as speaking. chat parses each incoming message with
 * SpeechText and stores the wrapped text per player UUID with its arrival time. render draws that
 * bubble for each rendered player until it is older than the duration setting. Both handlers clear
 * the map when the world object changes, and onDisable clears it too.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudImageCache;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class SpeechBubbles extends Module {
	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

	private final SliderSetting duration = new SliderSetting("duration", "Anzeigedauer", 3, 20, 1, 6);

	private final SliderSetting range = new SliderSetting("range", "Entfernung", 4, 40, 2, 20);

	private final BoolSetting voice = new BoolSetting("voice", "Trainingssprecher anzeigen", true);

	/**
	 * Holds at most one bubble per player UUID; a newer message replaces the older one.
	 */
	private final Map<UUID, Bubble> bubbles = new HashMap<>();

	/**
	 * The world the stored bubbles belong to, compared only by identity.
	 */
	private Object world;

	public SpeechBubbles() {
		super("speechbubbles", "Sprechblasen", "Öffentlichen Chat und Trainingssprecher über Spielern anzeigen",
			Category.SOZIAL);
	}

	@Override
	public void init() {
		bindEnabled(ON::get, ON::set);
		add(duration.suffix(" s"));
		add(range.suffix(" m"));
		add(voice);
		SafeEvents.register(this);
	}

	/**
	 * LOWEST priority lets earlier handlers decide on cancellation first. Cancelled messages,
	 * event.type other than 0, and all messages while StreamerPrivacy is active are ignored.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void chat(ClientChatReceivedEvent event) {
		Minecraft mc = Minecraft.func_71410_x();
		if (!ON.on() || StreamerPrivacy.active() || event.type != 0 || event.isCanceled()
				|| event.message == null || mc.field_71441_e == null)
			return;
		if (world != mc.field_71441_e) { bubbles.clear(); world = mc.field_71441_e; }
		// The names of all loaded players are passed to SpeechText, so only senders present in
		// this world produce a bubble.
		Set<String> names = new HashSet<>();
		for (EntityPlayer player : mc.field_71441_e.field_73010_i)
			names.add(player.func_70005_c_());
		String[] parsed = SpeechText.parse(event.message.func_150260_c(), names);
		if (parsed == null) return;
		for (EntityPlayer player : mc.field_71441_e.field_73010_i)
			if (player.func_70005_c_().equals(parsed[0])) {
				// Text is wrapped at 150 by func_78271_c and cut to the first four lines. The
				// sublist is copied into a new ArrayList so the stored bubble does not keep a view
				// of the wrapped list.
				List<String> lines = mc.field_71466_p.func_78271_c(parsed[1], 150);
				bubbles.put(player.func_110124_au(), new Bubble(
					new ArrayList<>(lines.subList(0, Math.min(4, lines.size()))), System.currentTimeMillis()));
				break;
			}
	}

	/**
	 * Resetting world makes the next handler call treat the current world as new.
	 */
	@Override protected void onDisable() { bubbles.clear(); world = null; }

	@SubscribeEvent
	public void render(RenderPlayerEvent.Post event) {
		Minecraft mc = Minecraft.func_71410_x();
		EntityPlayer player = event.entityPlayer;
		// The world check runs before the enabled test, so stale bubbles are dropped even while
		// drawing is skipped.
		if (world != mc.field_71441_e) { bubbles.clear(); world = mc.field_71441_e; }
		// Range is compared squared against func_70068_e; range 20 allows squared distances up to
		// 400. The own player is skipped when field_74320_O is 0.
		if (!ON.on() || mc.field_71439_g == null || mc.field_71474_y.field_74319_N
				|| StreamerPrivacy.active() || player.func_82150_aj() || player.func_70093_af()
				|| player.func_70068_e(mc.field_71439_g) > range.value() * range.value()
				|| player == mc.field_71439_g && mc.field_71474_y.field_74320_O == 0 || PovCapture.cleanVisuals() || PhotoMode.active()) return;
		Bubble bubble = bubbles.get(player.func_110124_au());
		// Expiry happens lazily here: when duration is 6, a bubble older than 6000 ms is removed
		// on the next render of that player.
		if (bubble != null && System.currentTimeMillis() - bubble.at > duration.value() * 1000) {
			bubbles.remove(player.func_110124_au()); bubble = null;
		}
		boolean speaking = voice.on() && (TrainingVoice.speaking(player.func_110124_au())
				|| FriendVoice.speaking(player.func_110124_au()));
		// With no live bubble and no speaking, nothing is drawn. A speaking player without text
		// still gets an empty box with bars.
		if (bubble == null && !speaking) return;
		List<String> lines = bubble == null ? Collections.<String>emptyList() : bubble.lines;
		// Box width is the widest line but never below 36, which covers the 9 bars spanning -18 to
		// 16.
		int width = 36;
		for (String line : lines) width = Math.max(width, Render.widthGame(line));
		float s = .025f;
		// The height uses 11 per line, 13 for the bar row and 8 padding; two lines while speaking
		// give 22 + 13 + 8 = 43.
		int h = lines.size() * 11 + (speaking ? 13 : 0) + 8;
		// state.save is paired with state.restore in the finally block, next to the matrix push
		// and pop, so an exception while drawing still restores both.
		state.save();
		GlStateManager.func_179094_E();
		try {
			// The anchor sits .32 above the height from LevelHead.labelY, then turns toward the
			// camera using the render manager's two angles; the pitch sign flips when
			// field_74320_O is 2.
			GlStateManager.func_179137_b(event.x, event.y + LevelHead.labelY(player, 2) + .32, event.z);
			GlStateManager.func_179114_b(-mc.func_175598_ae().field_78735_i, 0, 1, 0);
			GlStateManager.func_179114_b(mc.func_175598_ae().field_78732_j * (mc.field_71474_y.field_74320_O == 2 ? -1 : 1), 1, 0, 0);
			// Scaling by .025 with x and y negated maps pixel units into world space with y
			// growing downward.
			GlStateManager.func_179152_a(-s, -s, s);
			GlStateManager.func_179140_f(); GlStateManager.func_179132_a(false); GlStateManager.func_179126_j();
			GlStateManager.func_179147_l(); GlStateManager.func_179120_a(770, 771, 1, 0);
			// The box spans y = -h to 0, so it grows upward from the anchor.
			Render.rect(-width / 2f - 5, -h, width + 10, h, Render.withAlpha(Theme.bg(), 225));
			int y = -h + 4;
			for (String line : lines) {
				Render.textWorld(line, -Render.widthGame(line) / 2f, y, 0xFFF4F6FB, false);
				y += 11;
			}
			if (speaking) for (int i = 0; i < 9; i++) {
				// Each bar's height runs from 3 to 10 by |sin(t/120 + i)|; the index shifts the
				// phase so the bars move out of step.
				float bh = 3 + (float) Math.abs(Math.sin(System.currentTimeMillis() / 120d + i)) * 7;
				Render.rect(-18 + i * 4, y + 10 - bh, 2, bh, Theme.accent());
			}
		} finally { GlStateManager.func_179121_F(); state.restore(); }
	}

	/**
	 * One stored message: its wrapped lines and the System.currentTimeMillis value at arrival,
	 * used for expiry.
	 */
	private static final class Bubble {
		final List<String> lines; final long at;
		Bubble(List<String> lines, long at) { this.lines = lines; this.at = at; }
	}

	private final HudImageCache.State state = new HudImageCache.State();
}
