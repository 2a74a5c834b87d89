/*
 * Plays one of the named emote clips for the local player, tracked by a clip index and a start
 * time taken from System.nanoTime. play() stops any current clip, advances the serial, records the
 * current world, and may switch the camera perspective, remembering the one it replaced.
 * snapshot() gives the elapsed seconds for rendering. tick() ends playback when the module is
 * disabled, the world changes, the clip duration has elapsed, or the player dies, is a spectator,
 * or moves while stopOnMove is on. stopPlayback() restores the camera only if the perspective
 * still has the value play() set.
 */
package de.dranetor.modern.cosmetic;

import de.dranetor.client.core.Category;
import de.dranetor.client.module.general.EmoteAnimation;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.class_310;
import net.minecraft.class_5498;

/** Selectable emote playback for the local player. */
public final class Emotes extends ModernModule {
	/**
	 * Indices into this array are the clip numbers used with EmoteAnimation.DURATION.
	 */
	public static final String[] NAMES = {"Winken", "Jubeln", "Dab", "Salutieren", "Klatschen",
			"Facepalm", "T-Pose", "Tanzen", "Verbeugen", "Schulterzucken", "Daumen hoch",
			"Hampelmann", "Good Game", "Hey, du!", "Kleiner Triumph"};

	public record Playback(int clip, float time, boolean reducedMotion) {}

	public static final RenderStateDataKey<Playback> PLAYBACK =
			RenderStateDataKey.create(() -> "Ascend emote");

	public final ToggleSetting stopOnMove = add(new ToggleSetting("stopOnMove", "Bei Bewegung abbrechen", true));
	public final ToggleSetting autoView = add(new ToggleSetting("autoView", "Automatisch 3. Person", true));
	public final ModeSetting selection = add(new ModeSetting("emote", "Emote", NAMES, NAMES[0]));

	public static long renderedPoses;
	/**
	 * A clip of -1 means nothing is playing.
	 */
	private int clip = -1, serial; private long started; private class_5498 savedCamera;
	public int serial() { return serial; }
	private Object world;

	public Emotes() {
		super("emotes", "Emotes", "Lokale Spieleranimationen in Spiel und Garderobe", Category.KOSMETIK, true);
		add(new ButtonSetting("play", "Abspielen", () -> play(selection.index())));
		add(new ButtonSetting("stop", "Beenden", this::stopPlayback));
	}

	public void play(int index) {
		if (index < 0 || index >= NAMES.length || !isEnabled()) return;
		stopPlayback();
		// The serial wraps to 0 instead of overflowing.
		serial = serial == Integer.MAX_VALUE ? 0 : serial + 1;
		clip = index; started = System.nanoTime();
		// The world is compared by reference in tick(), so a world change ends the emote.
		class_310 mc = class_310.method_1551(); world = mc.field_1687;
		if (mc.field_1724 != null && autoView.on() && mc.field_1690.method_31044() == class_5498.field_26664) {
			savedCamera = class_5498.field_26664;
			mc.field_1690.method_31043(class_5498.field_26665);
		}
	}

	public Playback snapshot(boolean reduced) {
		// Elapsed nanoseconds become seconds, e.g. 1.5e9 gives 1.5.
		return clip < 0 ? null : new Playback(clip, (System.nanoTime() - started) / 1_000_000_000F, reduced);
	}

	public void stopPlayback() {
		clip = -1;
		class_310 mc = class_310.method_1551();
		if (savedCamera != null) {
			// The saved camera is restored only if it was not changed in the meantime, and it is
			// forgotten either way.
			if (mc.field_1690.method_31044() == class_5498.field_26665)
				mc.field_1690.method_31043(savedCamera);
			savedCamera = null;
		}
	}

	public void tick(class_310 mc) {
		if (clip < 0) return;
		float time = (System.nanoTime() - started) / 1_000_000_000F;
		// A non-positive duration lets the clip run until something else stops it.
		if (!isEnabled() || world != mc.field_1687 || (EmoteAnimation.DURATION[clip] > 0
				&& time >= EmoteAnimation.DURATION[clip])) {
			stopPlayback(); return;
		}
		if (mc.field_1724 != null && (mc.field_1724.method_29504() || mc.field_1724.method_7325()
				|| stopOnMove.on() && (mc.field_1690.field_1894.method_1434() || mc.field_1690.field_1881.method_1434()
				|| mc.field_1690.field_1913.method_1434() || mc.field_1690.field_1849.method_1434()
				|| mc.field_1690.field_1903.method_1434()
				|| Math.hypot(mc.field_1724.method_23317() - mc.field_1724.field_6038,
						mc.field_1724.method_23321() - mc.field_1724.field_5989) > 0.035))) {
			stopPlayback();
		}
	}

	@Override protected void onDisable() { stopPlayback(); }
}
