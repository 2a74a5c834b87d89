// Stand-in for the current Minecraft's net.minecraft.class_742 (intermediary name): a player as the client sees it, with its skin: the one
// its player list entry gives (a mixin target there), else the default skin for its id.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {
    protected class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    public class_8685 method_52814() {
        class_634 handler = class_310.method_1551().method_1562();
        class_640 entry = handler == null ? null : handler.method_2871(method_7334().id());
        return entry != null ? entry.method_52810() : class_1068.method_4648(method_7334().id());
    }
}
