// Stand-in for the current Minecraft's net.minecraft.class_8792 (intermediary name): what the server knows of a connected client (plain data).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public record class_8792(GameProfile profile, boolean transferred) {
    public static class_8792 method_53824(GameProfile profile, boolean transferred) { return new class_8792(profile, transferred); }
}
