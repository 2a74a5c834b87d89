// Stand-in for the current Minecraft's net.minecraft.class_1068 (intermediary name): the default skins, picked by the player id.
package net.minecraft;

import java.util.UUID;

public final class class_1068 {
    /**
     * Two skins; Minecraft chooses among many more.
     */
    private static final String[] SKINS = { "steve", "alex" };

    private class_1068() { }

    public static class_8685 method_4648(UUID id) {
        return new class_8685(class_2960.method_60655("minecraft", "textures/entity/player/" + SKINS[Math.floorMod(id.hashCode(), SKINS.length)] + ".png"));
    }
}
