// Stand-in for the current Minecraft's net.minecraft.class_745 (intermediary name): another player in the client's world.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_745 extends class_742 {
    public class_745(class_638 world, GameProfile profile) { super(world, profile); }
}
