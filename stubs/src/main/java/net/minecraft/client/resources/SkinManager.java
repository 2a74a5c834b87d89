// Stand-in for Minecraft 1.8.9's net.minecraft.client.resources.SkinManager: the skin download through the session service.
// There is no sign-in and no texture server here, so no skin is ever available and the callback is not called.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.util.ResourceLocation;

public class SkinManager {
    public interface SkinAvailableCallback {
        void func_180521_a(MinecraftProfileTexture.Type type, ResourceLocation location, MinecraftProfileTexture texture);
    }

    public void func_152790_a(GameProfile profile, SkinAvailableCallback callback, boolean requireSecure) {}
}
