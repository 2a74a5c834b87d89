// Stand-in for the current Minecraft's net.minecraft.class_746 (intermediary name): the local player; its messages go to the HUD.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    /** How far the player is into a nether portal, 0..1 (its overlay's strength). */
    public float portal;
    public class_746(class_638 world, GameProfile profile) { super(world, profile); }

    public void method_7353(class_2561 message, boolean overlay) {
        class_329 hud = class_310.method_1551().field_1705;
        if (overlay) hud.method_1758(message, false);
        else hud.method_1743().method_1812(message);
    }
}
