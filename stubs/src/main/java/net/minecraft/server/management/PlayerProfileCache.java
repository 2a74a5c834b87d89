// Stand-in for Minecraft 1.8.9's net.minecraft.server.management.PlayerProfileCache: profiles by name; without a profile service only those the server has seen.
package net.minecraft.server.management;

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

public class PlayerProfileCache {
    private final Map<String, GameProfile> byName = new HashMap<>();

    /**
     * Nothing is saved; 1.8.9 writes the cache to usercache.json.
     */
    public void func_152649_a(GameProfile profile) { byName.put(profile.getName().toLowerCase(java.util.Locale.ROOT), profile); }

    public GameProfile func_152655_a(String name) { return name == null ? null : byName.get(name.toLowerCase(java.util.Locale.ROOT)); }
}
