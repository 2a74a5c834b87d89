// Stand-in for the current Minecraft's net.minecraft.class_3580 (intermediary name): the old numeric block ids and their states; the table is
// game data that is not here, so every id gives an empty state compound.
package net.minecraft;

import com.mojang.serialization.Dynamic;

public final class class_3580 {
    private class_3580() { }

    public static Dynamic<class_2520> method_15594(int oldId) { return new Dynamic<>(class_2509.field_11560, new class_2487()); }
}
