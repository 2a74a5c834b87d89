// Stand-in for the current Minecraft's net.minecraft.class_1208 (intermediary name): the kinds of data the data fixer knows.
package net.minecraft;

import com.mojang.datafixers.DSL;

public final class class_1208 {
    public static final DSL.TypeReference field_5720 = () -> "block_state";

    private class_1208() { }
}
