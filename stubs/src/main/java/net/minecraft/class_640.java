// Stand-in for the current Minecraft's net.minecraft.class_640 (intermediary name): a player list entry (profile, game mode, latency).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;
    private class_1934 gameMode = class_1934.field_9215;
    private int latency;

    public class_640(GameProfile profile, boolean secureChatEnforced) { this.profile = profile; }

    public GameProfile method_2966() { return profile; }
    public class_1934 method_2958() { return gameMode; }
    public int method_2959() { return latency; }
    protected void method_2963(class_1934 gameMode) { this.gameMode = gameMode; }
    protected void method_2970(int latency) { this.latency = latency; }
    /**
     * Always the id's default skin here; the game's entry gives the skin loaded from the profile
     * once it has been fetched.
     */
    public class_8685 method_52810() { return class_1068.method_4648(profile.id()); }

    /** The profile's name. */
    public String name() { return profile.name(); }
}
