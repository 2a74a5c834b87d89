// Stand-in for Mojang authlib: com.mojang.authlib.minecraft.MinecraftProfileTexture. Shell; its callers in this tree say what it holds.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
    public static class Type {
    }
}
