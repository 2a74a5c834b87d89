// Stand-in for the current Minecraft's net.minecraft.class_3551 (intermediary name): the game's data fixer; it keeps data as it is.
package net.minecraft;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

public final class class_3551 {
    private static final DataFixer FIXER = new DataFixer() {
        // The game's fixer instead runs each schema step between the two versions.
        @Override public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) { return input; }
    };

    private class_3551() { }

    public static DataFixer method_15450() { return FIXER; }
}
