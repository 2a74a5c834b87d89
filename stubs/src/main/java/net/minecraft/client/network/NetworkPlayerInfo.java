// Stand-in for Minecraft 1.8.9's net.minecraft.client.network.NetworkPlayerInfo: one tab-list entry. Skins are the default skin of the UUID (nothing is downloaded), no cape is downloaded.
package net.minecraft.client.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.WorldSettings;

/**
 * Keeps a tab-list entry's profile, game mode, ping and display name; unlike the game's class, it
 * offers no setters for game mode or ping, only the package fields.
 */
public class NetworkPlayerInfo {
    private final GameProfile profile;
    WorldSettings.GameType gameType;
    int responseTime;
    private IChatComponent displayName;
    private ResourceLocation field_178862_f;

    public NetworkPlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile func_178845_a() {
        return profile;
    }

    public WorldSettings.GameType func_178848_b() {
        return gameType;
    }

    public int func_178853_c() {
        return responseTime;
    }

    /** The team of this player on the current world's scoreboard. */
    public ScorePlayerTeam func_178850_i() {
        WorldClient world = Minecraft.func_71410_x().field_71441_e;
        return world == null ? null : world.func_96441_U().func_96509_i(profile.getName());
    }

    public IChatComponent func_178854_k() {
        return displayName;
    }

    public void func_178859_a(IChatComponent displayName) {
        this.displayName = displayName;
    }

    public ResourceLocation func_178837_g() {
        return DefaultPlayerSkin.func_177334_a(profile.getId());
    }

    /** The cape: none unless one is set. */
    public ResourceLocation func_178861_h() {
        return field_178862_f;
    }
}
