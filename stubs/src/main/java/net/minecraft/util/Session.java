// Stand-in for Minecraft 1.8.9's net.minecraft.util.Session: the signed-in account's name, id and token, as the start hands them in.
package net.minecraft.util;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class Session {
    private final String username;
    private final String playerID;
    private final String token;

    public Session(String username, String playerID, String token) {
        this.username = username;
        this.playerID = playerID;
        this.token = token;
    }

    public String func_111285_a() { return username; }
    public String func_148255_b() { return playerID; }
    public String func_148254_d() { return token; }

    public GameProfile func_148256_e() {
        UUID id = null;
        if (playerID != null) {
            String s = playerID.replace("-", "");
            // Here, 32 characters that are not hex make this throw; Minecraft catches that failure
            // and gives the profile a null id.
            if (s.length() == 32)
                id = UUID.fromString(s.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
        }
        return new GameProfile(id, username);
    }
}
