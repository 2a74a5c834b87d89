// Stand-in for the authlib class com.mojang.authlib.minecraft.MinecraftProfileTexture: a skin or cape texture with its metadata.
package com.mojang.authlib.minecraft;

import java.util.Map;

public class MinecraftProfileTexture {
    public enum Type { SKIN, CAPE }

    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        // The url is dropped in this stub, whereas authlib keeps it for getUrl.
        this.metadata = metadata;
    }

    public String getMetadata(String key) { return metadata == null ? null : metadata.get(key); }
}
