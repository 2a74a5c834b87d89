/*
 * Gives the local player's own player-info entry the session account's skin and model, fetched
 * once per session profile and shared by both getters. skin and model each call current, which
 * returns the cached Account only when several client-state checks pass, ServerGuard.isHypixel is
 * true, replay playback is off and the profile id in info equals the player entity's id. In every
 * other case the caller's original value is kept.
 */
package de.dranetor.client.core;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import de.dranetor.client.module.general.EchtReplayPlayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Session;

/** Uses the session account's own skin for player info matching the local player's UUID on Hypixel. */
public final class OwnSkin {
	private static Session session;
	private static Account account;

	private OwnSkin() {
	}

	public static ResourceLocation skin(ResourceLocation original, NetworkPlayerInfo info) {
		Account own = current(info);
		return own == null || own.skin == null ? original : own.skin;
	}

	public static String model(String original, NetworkPlayerInfo info) {
		Account own = current(info);
		// The loaded skin, not the model, is tested, so skin and model switch over together; model
		// is written before the volatile skin, so a reader that sees the skin also sees its model.
		return own == null || own.skin == null ? original : own.model;
	}

	private static Account current(NetworkPlayerInfo info) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g == null || mc.field_71441_e == null || mc.func_147114_u() == null || mc.func_71356_B()
				|| !ServerGuard.isHypixel() || EchtReplayPlayer.playing() || info == null
				|| !mc.field_71439_g.func_110124_au().equals(info.func_178845_a().getId()))
			return null;
		// Compared by identity: a new session object discards the old Account and any skin it
		// loaded.
		if (session != mc.func_110432_I()) {
			session = mc.func_110432_I();
			account = new Account(session.func_148256_e());
		}
		Account requested = account;
		long now = System.currentTimeMillis();
		// A profile with no id, or with a version-0 id, never requests a skin.
		if (requested.profile.getId() == null || requested.profile.getId().version() == 0)
			return null;
		if (requested.skin == null && now >= requested.retryAt) {
			// The retry time is set before the request, so while no skin has arrived, a new
			// request goes out at most once every 60 s.
			requested.retryAt = now + 60_000L;
			mc.func_152342_ad().func_152790_a(requested.profile, (type, location, texture) -> {
				// Ignored if the session changed in the meantime; model metadata "slim" gives
				// "slim", and any other value, including none, gives "default".
				if (account == requested && type == MinecraftProfileTexture.Type.SKIN) {
					requested.model = "slim".equals(texture.getMetadata("model")) ? "slim" : "default";
					requested.skin = location;
				}
			}, false);
		}
		return requested;
	}

	private static final class Account {
		final GameProfile profile;
		volatile ResourceLocation skin;
		String model = "default";
		long retryAt;

		Account(GameProfile profile) {
			this.profile = profile;
		}
	}
}
