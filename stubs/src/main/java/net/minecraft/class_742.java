// Stand-in for the current Minecraft's net.minecraft.class_742 (intermediary name): a player as the client sees it, with its skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {
    private final class_8685 skin;

    protected class_742(class_638 world, GameProfile profile) {
        super(world, profile);
        skin = class_1068.method_4648(profile.id());
    }

    public class_8685 method_52814() { return skin; }
}
